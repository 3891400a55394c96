package oracle.schema.analysis.readers;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a reader. The cells stand at the index of their column, so cells[i] is column i and
 * unused positions are null; the last cell number is one past the last cell.
 */
public class ReaderRow {

    /**
     * Public, so callers may read or replace the array directly. Its length is one past the
     * highest column index given.
     */
    public ReaderCell[] cells;
    private final long rowNum;
    private int firstCellNum = -1;

    /**
     * Cells at columns 2 and 5 give an array of length 6, first cell 2, last cell number 6 and 4
     * fields. Null list entries are skipped, and an empty list gives a zero-length array.
     */
    public ReaderRow(List<ReaderCell> cellList, long rowNum) {
        this.rowNum = rowNum;
        int length = 0;
        for (ReaderCell cell : cellList) {
            if (cell != null) {
                length = Math.max(length, cell.getColumnIndex() + 1);
            }
        }
        cells = new ReaderCell[length];
        for (ReaderCell cell : cellList) {
            if (cell != null) {
                // When two cells share a column index, the later one in the list is kept.
                cells[cell.getColumnIndex()] = cell;
                if (firstCellNum < 0 || cell.getColumnIndex() < firstCellNum) {
                    firstCellNum = cell.getColumnIndex();
                }
            }
        }
    }

    public long getRowNum() {
        return rowNum;
    }

    /**
     * Index of the first cell, -1 for a row without cells.
     */
    public int getFirstCellNum() {
        return firstCellNum;
    }

    /**
     * One past the index of the last cell, -1 for a row without cells.
     */
    public int getLastCellNum() {
        return firstCellNum < 0 ? -1 : cells.length;
    }

    public ReaderCell getCell(int index) {
        return index >= 0 && index < cells.length ? cells[index] : null;
    }

    /**
     * The cell at the index, or null when it is missing or blank.
     */
    public ReaderCell getCellBlankAsNull(int index) {
        ReaderCell cell = getCell(index);
        return isReal(cell) ? cell : null;
    }

    /**
     * Number of columns from the first to the last cell.
     */
    public int getNumberOfFields() {
        // Blank and missing positions between the first and last cell are counted too.
        return firstCellNum < 0 ? 0 : cells.length - firstCellNum;
    }

    /**
     * Number of columns from the first to the last cell holding a value.
     */
    public int getNumberOfHeaderFields() {
        int first = -1;
        int last = -1;
        for (int i = 0; i < cells.length; i++) {
            if (isReal(cells[i])) {
                if (first < 0) {
                    first = i;
                }
                last = i;
            }
        }
        return first < 0 ? 0 : last - first + 1;
    }

    /**
     * Number of cells holding a value.
     */
    public int getNumberOfRealCells() {
        int count = 0;
        for (ReaderCell cell : cells) {
            if (isReal(cell)) {
                count++;
            }
        }
        return count;
    }

    public boolean isEmpty() {
        return getNumberOfRealCells() == 0;
    }

    /**
     * The texts of the cells by column index, "" where there is no value.
     */
    public ArrayList<String> getTextList() {
        // The list has one entry per array slot, so gaps before the first cell also give "".
        ArrayList<String> texts = new ArrayList<String>(cells.length);
        for (ReaderCell cell : cells) {
            texts.add(isReal(cell) ? cell.getValue() : "");
        }
        return texts;
    }

    private static boolean isReal(ReaderCell cell) {
        // Text made only of whitespace counts as no value.
        return cell != null && cell.getValue() != null && !cell.getValue().trim().isEmpty();
    }
}
