package oracle.dbtools.data.loadservice;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * How rows are loaded into a table: in batches, with what limit of rows in error, reading dates
 * and numbers how, and answering in what form.
 */
public class LoadParmsAPI {

    /**
     * How rows are written to the table.
     */
    public enum SERVICE_METHOD {
        /**
         * Inserted through JDBC batches.
         */
        JDBC_BATCH
    }

    /**
     * What is done with the rows in the table before loading.
     */
    public enum DELETE_ROWS {
        /**
         * They are kept.
         */
        FALSE,
        /**
         * They are deleted.
         */
        TRUE,
        /**
         * The table is truncated.
         */
        TRUNCATE
    }

    /**
     * How rows in error are given in the response.
     */
    public enum RESPONSE_FORMAT {
        /**
         * As the values read.
         */
        RESPONSE_RAW,
        /**
         * As INSERT statements.
         */
        RESPONSE_SQL
    }

    /**
     * The map is copied into a LinkedHashMap. Later changes to the caller's map are not seen, and
     * its order is kept for the case-insensitive lookup of column names. A null map throws
     * NullPointerException here.
     */
    private LoadParmsAPI(Builder b) {
        this.batchRows = b.batchRows;
        this.batchesPerCommit = b.batchesPerCommit;
        this.dateFormat = b.dateFormat;
        this.deleteRows = b.deleteRows;
        this.errors = b.errors;
        this.errorsMax = b.errorsMax;
        this.locale = b.locale;
        this.mapColumnNames = Collections.unmodifiableMap(new LinkedHashMap<>(b.mapColumnNames));
        this.responseEncoding = b.responseEncoding;
        this.responseFormat = b.responseFormat;
        this.serviceMethod = b.serviceMethod;
        this.timestampFormat = b.timestampFormat;
        this.timestampTZFormat = b.timestampTZFormat;
    }

    /**
     * Rows added to a JDBC batch before it is run.
     */
    public int getBatchRows() {
        return batchRows;
    }

    /**
     * Batches run between commits. LoadAPI divides the batch count by it, so it must not be 0.
     */
    public int getBatchesPerCommit() {
        return batchesPerCommit;
    }

    /**
     * @return the format model of DATE values, for example {@code YYYY-MM-DD HH24:MI:SS}
     */
    public String getDateFormat() {
        return dateFormat;
    }

    /**
     * Applied after the column types are checked and before any row is loaded.
     */
    public DELETE_ROWS getDeleteRows() {
        return deleteRows;
    }

    /**
     * @return the rows in error after which the load stops, -1 for no limit
     */
    public int getErrors() {
        // When both this and errorsMax are set, the lower of the two applies.
        return errors;
    }

    /**
     * @return the most rows in error any load may have, -1 for no limit
     */
    public int getErrorsMax() {
        return errorsMax;
    }

    /**
     * @return the locale numbers are read in
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * @return the names of columns by the names they are given in the input
     */
    public Map<String, String> getMapColumnNames() {
        return mapColumnNames;
    }

    /**
     * A charset name the JVM does not know makes the load fail before any response is written.
     */
    public String getResponseEncoding() {
        return responseEncoding;
    }

    public RESPONSE_FORMAT getResponseFormat() {
        return responseFormat;
    }

    /**
     * @return the format model of TIMESTAMP values, null to read them with the date format
     */
    public String getTimestampFormat() {
        return timestampFormat;
    }

    /**
     * @return the format model of TIMESTAMP WITH TIME ZONE values, null to read them with the
     *         timestamp format
     */
    public String getTimestampTZFormat() {
        return timestampTZFormat;
    }

    /**
     * Builds {@link LoadParmsAPI}s. By default 50 rows make a batch, 10 batches a commit, there is
     * no limit of rows in error, rows in the table are kept, and rows in error are given raw, in
     * UTF-8.
     */
    public static class Builder {

        public Builder(SERVICE_METHOD serviceMethod) {
            this.serviceMethod = serviceMethod;
        }

        public Builder batchRows(int batchRows) {
            this.batchRows = batchRows;
            return this;
        }

        public Builder batchesPerCommit(int batchesPerCommit) {
            this.batchesPerCommit = batchesPerCommit;
            return this;
        }

        public LoadParmsAPI build() {
            return new LoadParmsAPI(this);
        }

        public Builder dateFormat(String dateFormat) {
            this.dateFormat = dateFormat;
            return this;
        }

        public Builder deleteRows(DELETE_ROWS deleteRows) {
            this.deleteRows = deleteRows;
            return this;
        }

        public Builder errors(int errors) {
            this.errors = errors;
            return this;
        }

        public Builder errorsMax(int errorsMax) {
            this.errorsMax = errorsMax;
            return this;
        }

        public Builder locale(Locale locale) {
            this.locale = locale;
            return this;
        }

        public Builder mapColumnNames(Map<String, String> mapColumnNames) {
            this.mapColumnNames = mapColumnNames;
            return this;
        }

        public Builder responseEncoding(String responseEncoding) {
            this.responseEncoding = responseEncoding;
            return this;
        }

        public Builder responseFormat(RESPONSE_FORMAT responseFormat) {
            this.responseFormat = responseFormat;
            return this;
        }

        public Builder timestampFormat(String timestampFormat) {
            this.timestampFormat = timestampFormat;
            return this;
        }

        public Builder timestampTZFormat(String timestampTZFormat) {
            this.timestampTZFormat = timestampTZFormat;
            return this;
        }

        /**
         * With these defaults, 500 batched rows are committed at a time.
         */
        private int batchRows = 50;
        private int batchesPerCommit = 10;
        /**
         * Also used for TIMESTAMP and TIMESTAMP WITH TIME ZONE columns while their own formats are
         * null.
         */
        private String dateFormat = "YYYY-MM-DD";
        private DELETE_ROWS deleteRows = DELETE_ROWS.FALSE;
        /**
         * With both at -1, a load never stops for rows in error.
         */
        private int errors = -1;
        private int errorsMax = -1;
        /**
         * The JVM's default locale at the time the builder is made.
         */
        private Locale locale = Locale.getDefault();
        private Map<String, String> mapColumnNames = Collections.emptyMap();
        private String responseEncoding = "UTF-8";
        private RESPONSE_FORMAT responseFormat = RESPONSE_FORMAT.RESPONSE_RAW;
        private final SERVICE_METHOD serviceMethod;
        private String timestampFormat;
        private String timestampTZFormat;
    }

    private final int batchRows;
    private final int batchesPerCommit;
    private final String dateFormat;
    private final DELETE_ROWS deleteRows;
    private final int errors;
    private final int errorsMax;
    private final Locale locale;
    private final Map<String, String> mapColumnNames;
    private final String responseEncoding;
    private final RESPONSE_FORMAT responseFormat;
    private final SERVICE_METHOD serviceMethod;
    private final String timestampFormat;
    private final String timestampTZFormat;
}
