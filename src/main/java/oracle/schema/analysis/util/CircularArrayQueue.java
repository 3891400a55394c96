package oracle.schema.analysis.util;

import java.util.HashSet;
import java.util.Set;

import oracle.schema.analysis.readers.ReaderCell;
import oracle.schema.analysis.readers.ReaderRow;

/**
 * A fixed-size ring of rows read ahead of the analysis. Rows are added at the end and taken from
 * the start; a cursor walks the buffered rows without removing them (peekStart, peekNext,
 * peekEnd, peekPrev).
 */
public class CircularArrayQueue {
    private final ReaderRow[] rows;
    private int start = 0;
    private int size = 0;
    /**
     * A logical index counted from start, -1 before the first row; a logical index keeps it on the
     * same row when get() moves start.
     */
    private int cursor = -1;

    public CircularArrayQueue(int capacity) {
        // A capacity of 0 makes the buffer always full, so add always returns false.
        rows = new ReaderRow[capacity];
    }

    public boolean full() {
        return size == rows.length;
    }

    public int size() {
        return size;
    }

    /**
     * Appends a row; returns false when the buffer is full.
     */
    public boolean add(ReaderRow row) {
        if (full()) {
            return false;
        }
        // The end wraps: start 3, size 2 and capacity 4 give slot 1.
        rows[(start + size) % rows.length] = row;
        size++;
        return true;
    }

    /**
     * Takes the first row out of the buffer, or null when it is empty.
     */
    public ReaderRow get() {
        if (size == 0) {
            return null;
        }
        ReaderRow row = rows[start];
        // Cleared so the ring keeps no reference to a row it handed out.
        rows[start] = null;
        start = (start + 1) % rows.length;
        size--;
        // The cursor follows its row as start moves; a cursor on the taken row becomes -1.
        if (cursor >= 0) {
            cursor--;
        }
        return row;
    }

    public ReaderRow peekStart() {
        cursor = 0;
        return at(cursor);
    }

    public ReaderRow peekEnd() {
        // On an empty buffer the cursor becomes -1 and null is returned.
        cursor = size - 1;
        return at(cursor);
    }

    public ReaderRow peekNext() {
        // Stops at size, one past the last row, where null is returned; peekPrev from there gives
        // the last row again.
        if (cursor < size) {
            cursor++;
        }
        return at(cursor);
    }

    public ReaderRow peekPrev() {
        if (cursor >= 0) {
            cursor--;
        }
        return at(cursor);
    }

    /**
     * The texts of a column in the buffered rows numbered from firstRow to lastRow.
     */
    public Set<String> getColumnSet(int columnIndex, long firstRow, long lastRow) {
        Set<String> values = new HashSet<String>();
        for (int i = 0; i < size; i++) {
            ReaderRow row = at(i);
            // Rows outside the number range are skipped; values are trimmed, blanks dropped, and
            // duplicates collapse.
            if (row != null && row.getRowNum() >= firstRow && row.getRowNum() <= lastRow) {
                ReaderCell cell = row.getCell(columnIndex);
                if (cell != null && cell.getValue() != null && !cell.getValue().trim().isEmpty()) {
                    values.add(cell.getValue().trim());
                }
            }
        }
        return values;
    }

    private ReaderRow at(int index) {
        if (index < 0 || index >= size) {
            return null;
        }
        return rows[(start + index) % rows.length];
    }
}
