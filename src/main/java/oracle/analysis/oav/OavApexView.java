/*
 * Bean with no logic naming a view by owner and name and listing its expanded columns.
 */
package oracle.analysis.oav;

import java.util.ArrayList;

/**
 * A view over a source table whose columns expand dates into time levels.
 */
public class OavApexView {
    private String viewOwner;
    private String viewName;
    /**
     * Typed as ArrayList, not List, in both getter and setter, so callers must pass an ArrayList;
     * null until set.
     */
    private ArrayList<OavApexViewColumn> columns;

    public OavApexView() {}

    public String getViewOwner() {
        return viewOwner;
    }

    public void setViewOwner(String viewOwner) {
        this.viewOwner = viewOwner;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public ArrayList<OavApexViewColumn> getColumns() {
        return columns;
    }

    public void setColumns(ArrayList<OavApexViewColumn> columns) {
        this.columns = columns;
    }
}
