package oracle.dbtools.crest.model.design;

import oracle.dbtools.crest.model.ElementSet;
import oracle.dbtools.crest.model.ModelObject;

public class DesignObjectSet extends ModelObject implements ElementSet {
}
