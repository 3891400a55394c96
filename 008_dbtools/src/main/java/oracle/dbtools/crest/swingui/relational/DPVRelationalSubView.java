package oracle.dbtools.crest.swingui.relational;

public class DPVRelationalSubView extends DPVRelational {
}
