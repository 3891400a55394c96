package oracle.dbtools.crest.model.design.relational;

import oracle.dbtools.crest.model.TypeSubstitutionSet;

/**
 * The type substitutions of a relational model.
 */
public class RelTypeSubstitutionSet extends TypeSubstitutionSet {

    public RelTypeSubstitutionSet(RelationalDesign designPart) {
        // All behaviour comes from TypeSubstitutionSet; this only ties it to a relational model.
        super(designPart);
    }
}
