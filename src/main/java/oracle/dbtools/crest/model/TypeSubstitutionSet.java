/*
 * Holds a design part's type substitutions; createTypeSubstitution casts whatever createElement
 * returns, and the override below supplies each new TypeSubstitution bound to this set's design
 * part.
 */
package oracle.dbtools.crest.model;

import oracle.dbtools.crest.model.design.DesignObjectSet;
import oracle.dbtools.crest.model.design.DesignPart;

/**
 * The type substitutions of a design part.
 */
public class TypeSubstitutionSet extends DesignObjectSet {

    public TypeSubstitutionSet(DesignPart designPart) {
        super(designPart);
        setElementDescriptor(TypeSubstitution.class);
    }

    public TypeSubstitution createTypeSubstitution(String id) {
        // A null from createElement casts to null, so callers must check the result.
        return (TypeSubstitution) createElement(id);
    }

    @Override
    protected ModelObject createNewElement() {
        return new TypeSubstitution(getDesignPart());
    }
}
