/*
 * The public load() sets up a response writer and a ReadService, then hands the reader to the
 * inner Load. Load reads each row, converts the texts with value(), number(), timestamp() and
 * formatter(), and inserts them in JDBC batches, keeping counts and error lines. The reader must
 * be opened and started before Load.run, and Load.respond is called afterwards even when run
 * threw, so the counts up to the failure are still printed. Load is an inner class and reads the
 * connection, names and load parameters of its LoadAPI.
 */
package oracle.dbtools.data.loadservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.data.readservice.DataFormatException;
import oracle.dbtools.data.readservice.ReadParmsAPI;
import oracle.dbtools.data.readservice.ReadService;
import oracle.dbtools.data.readservice.ReadServiceDelimited;

/**
 * Loads the rows of an input into a table: the rows are read by a {@link ReadService}, their text
 * values turned into the types of the table's columns, and inserted through JDBC batches. The
 * response says how many rows were processed and which were in error:
 *
 * <pre>
 * #INFO Number of rows processed: 3
 * #INFO Number of rows in error: 1
 * #INFO Last row processed in final committed batch: 3
 * #ERROR Row 2: ...
 * WARNING: Processed with errors
 * </pre>
 */
public class LoadAPI {

    /**
     * When no load parameters are given, parameters built for the JDBC_BATCH service method are
     * used. When no logger is given, the logger named after this class is used.
     */
    private LoadAPI(Builder b) {
        this.conn = b.conn;
        this.schemaName = b.schemaName;
        this.objectName = b.objectName;
        this.input = b.input;
        this.output = b.output;
        this.loadParms = b.loadParms != null ? b.loadParms : new LoadParmsAPI.Builder(LoadParmsAPI.SERVICE_METHOD.JDBC_BATCH).build();
        this.readParms = b.readParms;
        this.logger = b.logger != null ? b.logger : Logger.getLogger(LoadAPI.class.getName());
    }

    /**
     * Loads the rows and writes the response. The rows of each batch are committed every
     * {@link LoadParmsAPI#getBatchesPerCommit()} batches and at the end.
     *
     * @return how the load ended
     */
    public ExitCode load() {
        final PrintWriter out;
        try {
            // If the response encoding is not supported the load ends with FAILURE before any row
            // is read, and no response is written.
            out = new PrintWriter(new OutputStreamWriter(output, loadParms.getResponseEncoding()));
        } catch (IOException e) {
            logger.log(Level.WARNING, e.getMessage(), e);
            return ExitCode.FAILURE;
        }
        // The delimited reader is used unless the read parameters name another read service
        // builder.
        final ReadService.Builder readBuilder = readParms != null && readParms.getReadServiceBuilder() != null
                ? readParms.getReadServiceBuilder()
                : ReadServiceDelimited.builder();
        // The reader gets only the load's locale as its response locale.
        final ReadService reader = readBuilder.inputStream(input).parms(readParms).responseLocales(Collections.singleton(loadParms.getLocale())).build();
        final Load load = new Load(out);
        ExitCode exitCode;
        try {
            reader.open();
            reader.start();
            exitCode = load.run(reader);
        } catch (SQLException | DataFormatException | RuntimeException e) {
            logger.log(Level.FINE, e.getMessage(), e);
            load.fail(e.getMessage());
            exitCode = ExitCode.FAILURE;
        } finally {
            // The reader is closed even when the load failed.
            reader.close();
        }
        // The response is written after the reader is closed, and flushed here because the writer
        // wraps the caller's stream, which is left open.
        load.respond(exitCode);
        out.flush();
        return exitCode;
    }

    /**
     * Builds a {@link LoadAPI}.
     */
    public static class Builder {

        /**
         * @param conn the connection
         * @param schemaName the owner of the table
         * @param objectName the table
         * @param input the rows
         * @param output receives the response
         */
        public Builder(Connection conn, String schemaName, String objectName, InputStream input, OutputStream output) {
            // The connection, the table's owner and name, and both streams are required here. The
            // optional parameters and logger are set with the chained setters below before
            // build().
            this.conn = conn;
            this.schemaName = schemaName;
            this.objectName = objectName;
            this.input = input;
            this.output = output;
        }

        public LoadAPI build() {
            return new LoadAPI(this);
        }

        public Builder loadParms(LoadParmsAPI loadParms) {
            this.loadParms = loadParms;
            return this;
        }

        public Builder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public Builder readParms(ReadParmsAPI readParms) {
            this.readParms = readParms;
            return this;
        }

        private final Connection conn;
        private final InputStream input;
        private LoadParmsAPI loadParms;
        private Logger logger;
        private final String objectName;
        private final OutputStream output;
        private ReadParmsAPI readParms;
        private final String schemaName;
    }

    /**
     * One run of the load, and what it has counted.
     */
    private final class Load {

        /**
         * Holds the state of a single run: counts, pending batch rows, error lines and the
         * prepared insert. Because of that a Load is not reused.
         */
        Load(PrintWriter out) {
            this.out = out;
        }

        ExitCode run(ReadService reader) throws SQLException, DataFormatException {
            // Both parts are quoted, so the owner and table names are used exactly as given, case
            // included.
            final String table = identifier(schemaName) + "." + identifier(objectName);
            final List<String> columns = new ArrayList<>();
            for (String name : reader.getColumnNames()) {
                // Each input column name is mapped to a table column and then quoted. The order of
                // the reader's columns fixes the order of the bind parameters and of the types
                // array.
                columns.add(identifier(column(name)));
            }
            final String columnList = String.join(", ", columns);
            // types[i] is the SQL type of the i-th listed column, read before any rows are deleted
            // or inserted.
            final int[] types = types(table, columnList);
            // The delete or truncate runs under the caller's auto-commit setting, before
            // auto-commit is turned off below.
            deleteRows(table);
            final boolean autoCommit = conn.getAutoCommit();
            // Auto-commit is turned off so rows are committed only by commit(). The finally block
            // restores the caller's setting.
            conn.setAutoCommit(false);
            try (PreparedStatement insert = conn.prepareStatement("insert into " + table + " (" + columnList + ") values ("
                    + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")")) {
                this.insert = insert;
                // This prefix, without placeholders, is used only to build the SQL form of rows
                // shown in the response.
                this.sql = "insert into " + table + " (" + columnList + ") values ";
                // Once the error limit is passed no more rows are read, so processed counts only
                // the rows read up to that point.
                while (reader.hasMoreRows() && !tooManyErrors()) {
                    // Row numbers start at 1 and count every row read, including rows in error.
                    final int row = ++processed;
                    final Object[] text;
                    try {
                        text = reader.readline();
                    } catch (DataFormatException e) {
                        // A row the reader cannot parse is recorded without its text, since there
                        // is none.
                        error(row, e.getMessage(), null);
                        continue;
                    }
                    try {
                        final Object[] values = values(text, types);
                        bind(values);
                        insert.addBatch();
                        // The row is kept until its batch runs, so executeBatch can bind it again
                        // if the driver refuses the batch.
                        pending.add(new Pending(row, text, values));
                    } catch (IllegalArgumentException | SQLException e) {
                        error(row, e.getMessage(), text);
                        continue;
                    }
                    // pending holds only rows that converted, so rows in error do not count toward
                    // the batch size. For example, with 100 batch rows and 5 batches per commit, a
                    // commit follows every 500 good rows.
                    if (pending.size() >= loadParms.getBatchRows()) {
                        executeBatch();
                        if (++batches % loadParms.getBatchesPerCommit() == 0) {
                            commit();
                        }
                    }
                }
                // Runs the last partial batch and commits whatever is left, which also sets
                // lastCommitted to the final count.
                executeBatch();
                commit();
            } catch (SQLException | RuntimeException e) {
                // Only the rows since the last commit are rolled back, since earlier commits
                // stand. The exception is rethrown so load() records it.
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(autoCommit);
            }
            // Too many errors wins over any other outcome. For example, with a limit of 10, an
            // 11th row error makes the result FAILURE even though the good rows were committed.
            return tooManyErrors() ? ExitCode.FAILURE : errors.isEmpty() ? ExitCode.SUCCESS : ExitCode.WARNING;
        }

        void fail(String message) {
            // The key Integer.MAX_VALUE sorts after every row number in the TreeMap, so the
            // whole-load message is printed last. It does not add to rowsInError.
            errors.computeIfAbsent(Integer.MAX_VALUE, row -> new ArrayList<>()).add("#ERROR " + message);
            failed = true;
        }

        /**
         * Prints the three counts, then every error line in row order, then a summary line
         * matching the exit code. The failed flag decides which of the two FAILURE texts is shown.
         */
        void respond(ExitCode exitCode) {
            out.println("#INFO Number of rows processed: " + processed);
            out.println("#INFO Number of rows in error: " + rowsInError);
            out.println("#INFO Last row processed in final committed batch: " + lastCommitted);
            for (List<String> error : errors.values()) {
                for (String line : error) {
                    out.println(line);
                }
            }
            switch (exitCode) {
            case SUCCESS:
                out.println("SUCCESS: Processed without errors");
                break;
            case WARNING:
                out.println("WARNING: Processed with errors");
                break;
            default:
                out.println(failed ? "FAILURE: The load failed" : "FAILURE: Too many rows in error");
                break;
            }
        }

        private void bind(Object[] values) throws SQLException {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters start at 1, so value i goes to parameter i + 1.
                insert.setObject(i + 1, values[i]);
            }
        }

        /**
         * An exact match in the column name map wins, then a match ignoring case, then the name
         * itself. For example, with no mapping, "empno" becomes "EMPNO" while "First Name" is kept
         * as it is. The result is quoted later, so this decides the case used.
         */
        private String column(String name) {
            final Map<String, String> names = loadParms.getMapColumnNames();
            final String mapped = names.get(name);
            if (mapped != null) {
                return mapped;
            }
            for (Map.Entry<String, String> entry : names.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(name)) {
                    return entry.getValue();
                }
            }
            // an unquoted name stands for its upper case
            return SIMPLE_NAME.matcher(name).matches() ? name.toUpperCase(Locale.ROOT) : name;
        }

        private void commit() throws SQLException {
            conn.commit();
            // Called only right after executeBatch, when nothing is pending, so every processed
            // row is either inserted or recorded as an error.
            lastCommitted = processed;
        }

        private void deleteRows(String table) throws SQLException {
            final String sql;
            // Only TRUE and TRUNCATE remove rows; any other setting leaves the table as it is.
            switch (loadParms.getDeleteRows()) {
            case TRUE:
                sql = "delete from " + table;
                break;
            case TRUNCATE:
                sql = "truncate table " + table;
                break;
            default:
                return;
            }
            try (Statement stmt = conn.createStatement()) {
                stmt.execute(sql);
            }
        }

        private void error(int row, String message, Object[] text) {
            // Counts once per call. A row can be counted only once, because after an error it is
            // either skipped or already out of the batch.
            rowsInError++;
            final List<String> error = errors.computeIfAbsent(row, r -> new ArrayList<>());
            error.add("#ERROR Row " + row + ": " + message);
            if (text != null) {
                // The row's text is shown as an insert statement or as a quoted line, as the
                // response format asks.
                error.add(loadParms.getResponseFormat() == LoadParmsAPI.RESPONSE_FORMAT.RESPONSE_SQL ? sql(text) : raw(text));
            }
        }

        /**
         * Runs the pending batch; when the driver refuses rows, those not done are run one by
         * one, so that each row in error is known.
         */
        private void executeBatch() throws SQLException {
            if (pending.isEmpty()) {
                return;
            }
            int done;
            try {
                // On success every pending row counts as inserted.
                insert.executeBatch();
                done = pending.size();
            } catch (BatchUpdateException e) {
                // The batch is cleared first so the single-row executions below do not resend it.
                insert.clearBatch();
                done = 0;
                // Leading update counts up to the first EXECUTE_FAILED count as inserted. For
                // example, with 5 pending rows and counts [1, 1, EXECUTE_FAILED], done is 2, and
                // rows 3 to 5 are run one at a time. A driver that returns no counts gives done 0,
                // so every row is retried.
                for (int count : e.getUpdateCounts()) {
                    if (count == Statement.EXECUTE_FAILED) {
                        break;
                    }
                    done++;
                }
                for (Pending row : pending.subList(done, pending.size())) {
                    try {
                        bind(row.values);
                        insert.executeUpdate();
                    } catch (SQLException rowError) {
                        // Only the rows whose single insert fails become errors; the others stay
                        // inserted in the open transaction.
                        error(row.row, rowError.getMessage(), row.text);
                    }
                }
            }
            pending.clear();
        }

        /**
         * Forms a comma-separated line: each value is quoted with inner quotes doubled, and a null
         * becomes an empty field. For example, a, b"c, null gives "a","b""c", followed by an empty
         * last field.
         */
        private String raw(Object[] text) {
            final StringBuilder b = new StringBuilder();
            for (int i = 0; i < text.length; i++) {
                if (i > 0) {
                    b.append(',');
                }
                if (text[i] != null) {
                    b.append('"').append(text[i].toString().replace("\"", "\"\"")).append('"');
                }
            }
            return b.toString();
        }

        /**
         * Appends a values list to the insert prefix, quoting each text with single quotes doubled
         * and writing NULL for null. For example, O'Hara and null give ('O''Hara', NULL);.
         */
        private String sql(Object[] text) {
            final StringBuilder b = new StringBuilder(sql).append('(');
            for (int i = 0; i < text.length; i++) {
                if (i > 0) {
                    b.append(", ");
                }
                b.append(text[i] == null ? "NULL" : "'" + text[i].toString().replace("'", "''") + "'");
            }
            return b.append(");").toString();
        }

        private boolean tooManyErrors() {
            // A negative limit means no limit, so errors alone never stop the load.
            final int limit = limit(loadParms.getErrors(), loadParms.getErrorsMax());
            return limit >= 0 && rowsInError > limit;
        }

        private int[] types(String table, String columnList) throws SQLException {
            try (Statement stmt = conn.createStatement();
                    ResultSet rs = stmt.executeQuery("select " + columnList + " from " + table + " where 1 = 0")) {
                final ResultSetMetaData metadata = rs.getMetaData();
                final int[] types = new int[metadata.getColumnCount()];
                for (int i = 0; i < types.length; i++) {
                    types[i] = metadata.getColumnType(i + 1);
                }
                return types;
            }
        }

        private Object[] values(Object[] text, int[] types) {
            // A row with too few or too many values fails as a whole. run catches this as a row
            // error.
            if (text.length != types.length) {
                throw new IllegalArgumentException("Expected " + types.length + " values but got " + text.length);
            }
            final Object[] values = new Object[text.length];
            for (int i = 0; i < text.length; i++) {
                // A null text stays null and is bound as a SQL null, whatever the column type.
                values[i] = text[i] == null ? null : value(text[i].toString(), types[i]);
            }
            return values;
        }

        private boolean failed;
        private PreparedStatement insert;
        private int lastCommitted;
        private final PrintWriter out;
        private final List<Pending> pending = new ArrayList<>();
        private int processed;
        private int rowsInError;
        private String sql;
        /**
         * Counts executed batches, used only to decide when to commit.
         */
        private int batches;
        /**
         * The lines of each row in error, by row; a failure of the whole load comes last.
         */
        private final Map<Integer, List<String>> errors = new TreeMap<>();
    }

    /**
     * A row added to the batch that has not run yet.
     */
    private static final class Pending {
        Pending(int row, Object[] text, Object[] values) {
            this.row = row;
            this.text = text;
            this.values = values;
        }

        /**
         * The text is kept for the response, and the values are kept to bind the row again.
         */
        final int row;
        final Object[] text;
        final Object[] values;
    }

    /**
     * The value of a text for a column of a type: numbers in the locale, dates and timestamps in
     * their format model, or else in ISO 8601; other text is given to the database as it is.
     */
    private Object value(String text, int type) {
        switch (type) {
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.INTEGER:
        case Types.SMALLINT:
        case Types.TINYINT:
        case Types.BIGINT:
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
            // Every numeric SQL type is loaded as a BigDecimal.
            return number(text);
        case Types.DATE:
            return timestamp(text, loadParms.getDateFormat());
        case Types.TIMESTAMP:
            // A missing timestamp format falls back to the date format, and below a missing
            // time-zone format falls back to the timestamp and then the date format.
            return timestamp(text, loadParms.getTimestampFormat() != null ? loadParms.getTimestampFormat() : loadParms.getDateFormat());
        case Types.TIMESTAMP_WITH_TIMEZONE:
        case TIMESTAMPTZ:
            return timestamp(text, loadParms.getTimestampTZFormat() != null ? loadParms.getTimestampTZFormat()
                    : loadParms.getTimestampFormat() != null ? loadParms.getTimestampFormat() : loadParms.getDateFormat());
        case Types.BOOLEAN:
        case Types.BIT:
            // Only true or false, ignoring case and surrounding spaces, are accepted; "1", "yes"
            // and the like fail the row.
            if ("true".equalsIgnoreCase(text.trim()) || "false".equalsIgnoreCase(text.trim())) {
                return Boolean.valueOf(text.trim());
            }
            throw new IllegalArgumentException("Not a boolean: " + text);
        default:
            // Text for any other type is bound unchanged, and the database converts or rejects it.
            return text;
        }
    }

    private BigDecimal number(String text) {
        // setParseBigDecimal keeps every digit instead of rounding through a double.
        final NumberFormat format = NumberFormat.getInstance(loadParms.getLocale());
        if (format instanceof DecimalFormat) {
            ((DecimalFormat) format).setParseBigDecimal(true);
        }
        final String trimmed = text.trim();
        final ParsePosition position = new ParsePosition(0);
        final Number number = format.parse(trimmed, position);
        // The locale parse must consume the whole trimmed text. For example, "12abc" stops at
        // position 2 of 5, so plain notation is tried next, which also fails, and the row is in
        // error.
        if (number == null || position.getIndex() != trimmed.length()) {
            // also the plain notation, whatever the locale
            try {
                return new BigDecimal(trimmed);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Not a number: " + text, e);
            }
        }
        // Formats that are not a DecimalFormat may return another Number, which is converted
        // through its text.
        return number instanceof BigDecimal ? (BigDecimal) number : new BigDecimal(number.toString());
    }

    private Timestamp timestamp(String text, String formatModel) {
        final String trimmed = text.trim();
        try {
            // parseBest tries the zoned, offset, local date-time and date results in that order. A
            // date alone becomes midnight of that day.
            final TemporalAccessor parsed = formatter(formatModel).parseBest(trimmed, ZonedDateTime::from, OffsetDateTime::from,
                    LocalDateTime::from, LocalDate::from);
            if (parsed instanceof ZonedDateTime) {
                return Timestamp.from(((ZonedDateTime) parsed).toInstant());
            } else if (parsed instanceof OffsetDateTime) {
                return Timestamp.from(((OffsetDateTime) parsed).toInstant());
            } else if (parsed instanceof LocalDateTime) {
                return Timestamp.valueOf((LocalDateTime) parsed);
            }
            return Timestamp.valueOf(((LocalDate) parsed).atStartOfDay());
        } catch (DateTimeParseException | IllegalArgumentException e) {
            // also ISO 8601
            try {
                return Timestamp.from(OffsetDateTime.parse(trimmed).toInstant());
            } catch (DateTimeParseException notIso) {
                try {
                    return Timestamp.valueOf(LocalDateTime.parse(trimmed));
                } catch (DateTimeParseException notLocal) {
                    throw new IllegalArgumentException("Not a date in the format: " + formatModel + ": " + text, e);
                }
            }
        }
    }

    /**
     * The formatter of a format model of the database: {@code YYYY-MM-DD HH24:MI:SS.FF TZH:TZM}.
     */
    private DateTimeFormatter formatter(String formatModel) {
        final DateTimeFormatterBuilder b = new DateTimeFormatterBuilder().parseCaseInsensitive();
        final Matcher element = FORMAT_ELEMENT.matcher(formatModel);
        // at walks the model. At each position either an element starts exactly there, or one
        // non-alphanumeric character is taken as a literal.
        int at = 0;
        while (at < formatModel.length()) {
            // find(at) can match later in the model, so the start is checked to be at this
            // position.
            if (!element.find(at) || element.start() != at) {
                final char c = formatModel.charAt(at++);
                if (Character.isLetterOrDigit(c)) {
                    // A letter or digit that starts no known element is an error rather than a
                    // literal.
                    throw new IllegalArgumentException("Unknown format element at: " + formatModel.substring(at - 1));
                }
                b.appendLiteral(c);
                continue;
            }
            final String e = element.group().toUpperCase(Locale.ROOT);
            at = element.end();
            if (e.startsWith("\"")) {
                // Quoted text is copied without its quotes, in its own case.
                b.appendLiteral(element.group().substring(1, element.group().length() - 1));
            } else if (e.startsWith("FF")) {
                // FF alone reads up to 9 fraction digits, and FF3 reads 1 to 3. The fraction has
                // no decimal point of its own, so the model must contain the point.
                final int digits = e.length() > 2 ? Integer.parseInt(e.substring(2)) : 9;
                b.appendFraction(ChronoField.NANO_OF_SECOND, 1, digits, false);
            } else {
                // The element is upper-cased so it matches the keys of JAVA_PATTERNS whatever case
                // the model uses.
                b.appendPattern(JAVA_PATTERNS.get(e));
            }
        }
        // The locale decides the month and day names matched by MON, MONTH, DY and DAY.
        return b.toFormatter(loadParms.getLocale());
    }

    private static String identifier(String name) {
        // Inner double quotes are doubled. For example, a"b becomes "a""b".
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    private static int limit(int errors, int errorsMax) {
        // A negative value means that limit is not set. For example, errors 10 and errorsMax -1
        // give 10, while errors 10 and errorsMax 5 give 5.
        if (errors < 0) {
            return errorsMax;
        }
        return errorsMax < 0 ? errors : Math.min(errors, errorsMax);
    }

    private static Map<String, String> javaPatterns() {
        final Map<String, String> patterns = new HashMap<>();
        // Keys are upper case because formatter looks elements up after upper-casing them. Both AM
        // and PM map to the same am/pm field.
        patterns.put("YYYY", "uuuu");
        patterns.put("RRRR", "uuuu");
        patterns.put("YY", "uu");
        patterns.put("RR", "uu");
        patterns.put("MONTH", "MMMM");
        patterns.put("MON", "MMM");
        patterns.put("MM", "MM");
        patterns.put("DDD", "DDD");
        patterns.put("DD", "dd");
        patterns.put("DAY", "EEEE");
        patterns.put("DY", "EEE");
        patterns.put("HH24", "HH");
        patterns.put("HH12", "hh");
        patterns.put("HH", "hh");
        patterns.put("MI", "mm");
        patterns.put("SS", "ss");
        patterns.put("AM", "a");
        patterns.put("PM", "a");
        patterns.put("TZH:TZM", "xxx");
        patterns.put("TZH", "x");
        patterns.put("TZR", "VV");
        return Collections.unmodifiableMap(patterns);
    }

    private final Connection conn;
    private final InputStream input;
    private final LoadParmsAPI loadParms;
    private final Logger logger;
    private final String objectName;
    private final OutputStream output;
    private final ReadParmsAPI readParms;
    private final String schemaName;

    /**
     * Longer elements are listed before their prefixes (MONTH before MON, DDD before DD, HH24
     * before HH, TZH:TZM before TZH). The regex takes the first alternative that matches, so this
     * makes the longer element win.
     */
    private static final Pattern FORMAT_ELEMENT = Pattern.compile(
            "\"[^\"]*\"|YYYY|RRRR|YY|RR|MONTH|MON|MM|DDD|DD|DAY|DY|HH24|HH12|HH|MI|SS|FF[1-9]?|AM|PM|TZH:TZM|TZH|TZR",
            Pattern.CASE_INSENSITIVE);
    private static final Map<String, String> JAVA_PATTERNS = javaPatterns();
    /**
     * Only a name of this form is upper-cased by column(); any other name is quoted in its own
     * case.
     */
    private static final Pattern SIMPLE_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*");
    /**
     * The driver's code for TIMESTAMP WITH TIME ZONE.
     */
    private static final int TIMESTAMPTZ = -101;
}
