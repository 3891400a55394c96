package oracle.dbtools.crest.model.design.relational;

import oracle.dbtools.crest.model.design.KeyObject;

public class Index extends KeyObject {
}
