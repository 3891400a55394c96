package oracle.dbtools.crest.swingui.wizards.reports;

/**
 * A column of a section of a custom report: the property it shows, its title, its width (percent
 * of the table, 0 for an equal share of what is left) and its sort position ("" for none).
 */
public class ReportColumn {

    private final String propertyName;
    private final String columnName;
    private final int columnSize;
    private final String columnOrder;

    /**
     * Values are stored as given; the size is not checked against the 0 to 100 range.
     */
    public ReportColumn(String propertyName, String columnName, int columnSize, String columnOrder) {
        this.propertyName = propertyName;
        this.columnName = columnName;
        this.columnSize = columnSize;
        // A null sort position is stored as "", so getColumnOrder never returns null.
        this.columnOrder = columnOrder == null ? "" : columnOrder; //$NON-NLS-1$
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getColumnName() {
        return columnName;
    }

    public int getColumnSize() {
        return columnSize;
    }

    public String getColumnOrder() {
        return columnOrder;
    }
}
