/*
 * Holds the schemas of one relational model and makes new ones tied to this set's design part.
 * createSchemaObject casts the inherited createElement result for the given id to SchemaObject.
 */
package oracle.dbtools.crest.model.design.relational;

import oracle.dbtools.crest.model.ModelObject;
import oracle.dbtools.crest.model.design.DesignObjectSet;

/**
 * The schemas of a relational model.
 */
public class SchemaObjectSet extends DesignObjectSet {

    public SchemaObjectSet(RelationalDesign designPart) {
        super(designPart);
        setElementDescriptor(SchemaObject.class);
    }

    public SchemaObject createSchemaObject(String id) {
        return (SchemaObject) createElement(id);
    }

    @Override
    protected ModelObject createNewElement() {
        return new SchemaObject(getDesignPart());
    }
}
