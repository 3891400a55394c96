package oracle.schema.analysis.readers;

import java.util.ArrayList;

import oracle.schema.analysis.core.SaxExcelAnalysis;
import oracle.schema.analysis.core.SaxExcelStatistics;
import oracle.schema.analysis.util.UnstructCellRangeAddress;

/**
 * A source of rows for the table analysis: a sheet of a workbook, a text file or a query. The
 * first row handed out is the header.
 */
public interface ReaderInterface {

    /**
     * UnifiedReader forwards only some of these methods. The others are reached through its
     * getExcelReaderInternal.
     */
    ReaderRow getNextRow();

    ReaderRow peekNextRow();

    ReaderRow getHeaderRow();

    long getLastRowNumber();

    long getLastValidRowNumber();

    long getRowCount();

    long getNumberOfRowsInCurrentSheet();

    /**
     * The exact number of distinct values of a column.
     */
    long getRealUniqCount(String columnName);

    /**
     * Declared to throw any Exception, so every caller must catch it or pass it on.
     */
    void finish() throws Exception;

    ReaderType getReaderType();

    String getPath();

    String getQuery();

    String getTableName();

    /**
     * Column names by 1-based column id, before columns were left out.
     */
    String[] getAllColumnName();

    /**
     * Database type names by 1-based column id.
     */
    String[] getColumnType();

    String getSheetName();

    ArrayList<String> getSheetNames();

    ArrayList<Boolean> getSheetHiddenStatuses();

    boolean getNextSheet();

    String getSpecificSheet();

    void setSpecificSheet(String sheet);

    String getSheetRange();

    SaxExcelStatistics getStatistics();

    SaxExcelAnalysis getSaxExcelAnalysis();

    int[] getStyleStatistics();

    int[] getWidthMergeCount();

    int[] getRowCellCountStatistics();

    long[] getRowCellFirstStatistics();

    long[] getRowCellLastStatistics();

    ArrayList<UnstructCellRangeAddress> getMergedRegions();

    int getNumMergedRegions();

    boolean getAvoidAmbiguousDates();

    void setAvoidAmbiguousDates(boolean flag);

    void setReadMetadataOnly(boolean readOnlyMetadata);

    void setDebug(boolean debugState);

    long getExecuteQueryExecutionTime();

    long getTotalExecutionTime();
}
