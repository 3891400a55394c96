/*
 * Wraps one ReaderInterface and forwards each call to it unchanged, adding no state of its own.
 * Only part of the interface is exposed. The rest, such as getQuery, is reached through
 * getExcelReaderInternal.
 */
package oracle.schema.analysis.readers;

import java.util.ArrayList;

import oracle.schema.analysis.core.SaxExcelAnalysis;
import oracle.schema.analysis.core.SaxExcelStatistics;
import oracle.schema.analysis.util.UnstructCellRangeAddress;

/**
 * One face for every kind of reader, so that the scanners read sheets, text files and queries
 * alike.
 */
public class UnifiedReader {

    /**
     * Set once and never checked for null, so every forwarded call needs a non-null reader.
     */
    private final ReaderInterface reader;

    public UnifiedReader(ReaderInterface reader) {
        this.reader = reader;
    }

    /**
     * Gives access to the interface members not forwarded here.
     */
    public ReaderInterface getExcelReaderInternal() {
        return reader;
    }

    public ReaderType getReaderType() {
        return reader.getReaderType();
    }

    public ReaderRow getNextRow() {
        return reader.getNextRow();
    }

    public ReaderRow getHeaderRow() {
        return reader.getHeaderRow();
    }

    public long getRowCount() {
        return reader.getRowCount();
    }

    public long getNumberOfRowsInCurrentSheet() {
        return reader.getNumberOfRowsInCurrentSheet();
    }

    public long getRealUniqCount(String columnName) {
        return reader.getRealUniqCount(columnName);
    }

    public String[] getColumnType() {
        return reader.getColumnType();
    }

    public String getSheetName() {
        return reader.getSheetName();
    }

    public SaxExcelStatistics getStatistics() {
        return reader.getStatistics();
    }

    public SaxExcelAnalysis getSaxExcelAnalysis() {
        return reader.getSaxExcelAnalysis();
    }

    public ArrayList<UnstructCellRangeAddress> getMergedRegions() {
        return reader.getMergedRegions();
    }

    public int getNumMergedRegions() {
        return reader.getNumMergedRegions();
    }

    /**
     * Any exception of the wrapped reader passes through to the caller.
     */
    public void finish() throws Exception {
        reader.finish();
    }
}
