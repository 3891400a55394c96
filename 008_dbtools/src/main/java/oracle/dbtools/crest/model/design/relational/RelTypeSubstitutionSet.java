package oracle.dbtools.crest.model.design.relational;

import oracle.dbtools.crest.model.TypeSubstitutionSet;

public class RelTypeSubstitutionSet extends TypeSubstitutionSet {
}
