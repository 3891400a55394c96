package oracle.dbtools.crest.model;

import oracle.dbtools.crest.model.design.DesignObjectSet;

public class TypeSubstitutionSet extends DesignObjectSet {
}
