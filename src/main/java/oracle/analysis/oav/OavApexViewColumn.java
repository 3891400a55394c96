package oracle.analysis.oav;

import java.util.ArrayList;

/**
 * A date column of an expansion view and the levels it expands into.
 */
public class OavApexViewColumn {
    private String sourceColumn;
    /**
     * Filled in DAY, MONTH, YEAR order, which is the reverse of the hierarchy's level order.
     */
    private ArrayList<OavApexViewExpansion> expansion;

    public OavApexViewColumn() {}

    public String getSourceColumn() {
        return sourceColumn;
    }

    public void setSourceColumn(String sourceColumn) {
        this.sourceColumn = sourceColumn;
    }

    public ArrayList<OavApexViewExpansion> getExpansion() {
        return expansion;
    }

    public void setExpansion(ArrayList<OavApexViewExpansion> expansion) {
        this.expansion = expansion;
    }
}
