package oracle.schema.analysis.core;

import java.util.Arrays;

import oracle.schema.analysis.readers.ReaderRow;

/**
 * Counts the rows read by their width (the number of columns from the first to the last cell)
 * and by their number of cells holding a value, and keeps for each width the leftmost first cell
 * and the rightmost last cell of the rows of that width. The analysis takes the most common width
 * as the width of the report.
 */
public class SaxExcelStatistics {

    /**
     * All four arrays are indexed by width or cell count and always keep one length, so an index
     * made valid by ensureSize is valid in each.
     */
    private int[] rowCellCountStatistics = new int[16];
    private int[] rowCellActualCountStatistics = new int[16];
    private long[] rowCellFirstStatistics = new long[16];
    private long[] rowCellLastStatistics = new long[16];

    /**
     * Rows with a negative first cell are ignored. For example, first cell 2 and last cell 7 give
     * width 5, and 6 is stored as the last cell.
     */
    public synchronized void addRowStatistics(ReaderRow row) {
        if (row == null || row.getFirstCellNum() < 0) {
            return;
        }
        int width = row.getLastCellNum() - row.getFirstCellNum();
        int real = row.getNumberOfRealCells();
        ensureSize(Math.max(width, real) + 1);
        // A zero count marks a width not yet seen, so its first row sets the leftmost cell even
        // though the slot holds 0. This test must run before the count is raised below.
        if (rowCellCountStatistics[width] == 0 || row.getFirstCellNum() < rowCellFirstStatistics[width]) {
            rowCellFirstStatistics[width] = row.getFirstCellNum();
        }
        rowCellLastStatistics[width] = Math.max(rowCellLastStatistics[width], row.getLastCellNum() - 1);
        rowCellCountStatistics[width]++;
        rowCellActualCountStatistics[real]++;
    }

    public int[] getRowCellCountStatistics() {
        return rowCellCountStatistics;
    }

    public int[] getRowCellActualCountStatistics() {
        return rowCellActualCountStatistics;
    }

    public long[] getRowCellFirstStatistics() {
        return rowCellFirstStatistics;
    }

    public long[] getRowCellLastStatistics() {
        return rowCellLastStatistics;
    }

    /**
     * Grows to the larger of size and double the length. For example, length 16 and size 20 give
     * 32, and size 40 gives 40.
     */
    private void ensureSize(int size) {
        if (size > rowCellCountStatistics.length) {
            int length = Math.max(size, rowCellCountStatistics.length * 2);
            rowCellCountStatistics = Arrays.copyOf(rowCellCountStatistics, length);
            rowCellActualCountStatistics = Arrays.copyOf(rowCellActualCountStatistics, length);
            rowCellFirstStatistics = Arrays.copyOf(rowCellFirstStatistics, length);
            rowCellLastStatistics = Arrays.copyOf(rowCellLastStatistics, length);
        }
    }
}
