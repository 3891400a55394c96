package oracle.dbtools.crest.model.design.relational;

import oracle.dbtools.crest.model.design.DesignObjectSet;

public class GlobalIndexSet extends DesignObjectSet {
}
