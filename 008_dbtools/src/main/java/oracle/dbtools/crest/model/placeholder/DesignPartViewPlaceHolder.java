package oracle.dbtools.crest.model.placeholder;

import oracle.dbtools.crest.model.design.DesignObject;

public class DesignPartViewPlaceHolder extends DesignObject {
}
