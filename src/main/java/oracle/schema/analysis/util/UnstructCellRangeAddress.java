package oracle.schema.analysis.util;

/**
 * A rectangle of merged cells in a sheet, by 0-based first and last row and column.
 */
public class UnstructCellRangeAddress {
    private final int firstRow;
    private final int lastRow;
    private final int firstColumn;
    private final int lastColumn;

    /**
     * Rows come before columns in the argument order. Bounds are stored as given, and nothing
     * checks that first is not after last.
     */
    public UnstructCellRangeAddress(int firstRow, int lastRow, int firstColumn, int lastColumn) {
        this.firstRow = firstRow;
        this.lastRow = lastRow;
        this.firstColumn = firstColumn;
        this.lastColumn = lastColumn;
    }

    public int getFirstRow() {
        return firstRow;
    }

    public int getLastRow() {
        return lastRow;
    }

    public int getFirstColumn() {
        return firstColumn;
    }

    public int getLastColumn() {
        return lastColumn;
    }
}
