package oracle.dbtools.crest.model.design.relational;

import oracle.dbtools.crest.model.design.AbstractView;

public class TableView extends AbstractView {
}
