package oracle.dbtools.crest.model.design.storage;

import oracle.dbtools.crest.model.ModelIDObjectSet;

public class RDBMSSiteSet extends ModelIDObjectSet {
}
