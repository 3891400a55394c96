package oracle.dbtools.crest.model.design;

import oracle.dbtools.crest.model.design.relational.FKContainer;

public abstract class AbstractView extends FKContainer {
}
