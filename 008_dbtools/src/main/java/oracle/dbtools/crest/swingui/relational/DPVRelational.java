package oracle.dbtools.crest.swingui.relational;

public class DPVRelational extends oracle.dbtools.crest.swingui.DesignPartView {
}
