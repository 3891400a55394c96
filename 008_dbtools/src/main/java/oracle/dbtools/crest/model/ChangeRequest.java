package oracle.dbtools.crest.model;

import oracle.dbtools.crest.model.design.DesignObject;

public class ChangeRequest extends DesignObject {
}
