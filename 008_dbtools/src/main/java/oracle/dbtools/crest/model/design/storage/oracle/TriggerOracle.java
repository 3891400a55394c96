package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.Trigger;

public class TriggerOracle extends Trigger {
}
