package oracle.dbtools.crest.model;

import oracle.dbtools.crest.model.design.DesignObject;

public class TypeSubstitution extends DesignObject {
}
