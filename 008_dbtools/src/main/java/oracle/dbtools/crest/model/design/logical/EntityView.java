package oracle.dbtools.crest.model.design.logical;

import oracle.dbtools.crest.model.design.AbstractView;

public class EntityView extends AbstractView {
}
