/*
 * Sorts a Java value from a JDBC result or bind into one broad category. The checks run in a fixed
 * order and the first match wins. Null becomes NULL. The Oracle timestamp classes,
 * java.sql.Timestamp and java.sql.Date all become TIMESTAMP. Any class not tested becomes
 * UNSUPPORTED, not an exception.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.io.Reader;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.Timestamp;

import oracle.jdbc.OracleBfile;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;
import oracle.xdb.XMLType;

public enum DataType {
    BOOLEAN,
    NULL,
    NUMBER,
    READER,
    RESULT_SET,
    TEXT,
    TIMESTAMP,
    ROWID,
    BYTE_ARRAY,
    XML,
    BFILE,
    UNSUPPORTED;

    public static DataType datatype(Object value) {
        // Null is checked first, so none of the instanceof tests below are reached for a missing
        // value.
        if (value == null) {
            return NULL;
        } else if (value instanceof CharSequence) {
            return TEXT;
        } else if (value instanceof Number) {
            return NUMBER;
        } else if (value instanceof Timestamp
            || TIMESTAMP.class.isInstance(value)
            || TIMESTAMPTZ.class.isInstance(value)
            || TIMESTAMPLTZ.class.isInstance(value)
            || Date.class.isInstance(value)) {
            // Several distinct JDBC and Oracle date-time representations fall into this single
            // category.
            return TIMESTAMP;
        } else if (value instanceof ResultSet) {
            return RESULT_SET;
        } else if (value instanceof Reader) {
            return READER;
        } else if (value instanceof Boolean) {
            return BOOLEAN;
        } else if (value instanceof RowId) {
            return ROWID;
        } else if (value instanceof byte[]) {
            return BYTE_ARRAY;
        } else if (value instanceof XMLType) {
            return XML;
        } else if (value instanceof OracleBfile) {
            return BFILE;
        } else {
            // Anything unmatched, for example a java.util.Date that is not a java.sql.Date, ends
            // here.
            return UNSUPPORTED;
        }
    }
}
