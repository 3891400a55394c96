package oracle.dbtools.crest.swingui.logical;

public class DPVLogical extends oracle.dbtools.crest.swingui.DesignPartView {
}
