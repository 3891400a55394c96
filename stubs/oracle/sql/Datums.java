// Part of the stand-in for the vendor JDBC driver's oracle.sql package: turns the plain JDBC values
// of the embedded database into Datums.
package oracle.sql;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Timestamp;
import java.time.OffsetDateTime;

import oracle.jdbc.OracleConnection;

/**
 * Maps a value read through JDBC to the Datum of its column type.
 */
public final class Datums {

    private Datums() {
    }

    /**
     * The Datum for a JDBC value; null stays null and a Datum is returned as it is.
     *
     * @throws SQLException for a value of no database column type
     */
    public static Datum datum(Object value, OracleConnection connection) throws SQLException {
        if (value == null || value instanceof Datum) {
            return (Datum) value;
        } else if (value instanceof String) {
            return new CHAR((String) value, CHAR.DEFAULT_CHARSET);
        } else if (value instanceof Double) {
            return new BINARY_DOUBLE((Double) value);
        } else if (value instanceof Float) {
            return new BINARY_FLOAT((Float) value);
        } else if (value instanceof BigDecimal) {
            return new NUMBER((BigDecimal) value);
        } else if (value instanceof Number) {
            return new NUMBER((Number) value);
        } else if (value instanceof Boolean) {
            return new NUMBER(((Boolean) value) ? 1 : 0);
        } else if (value instanceof Timestamp) {
            return new TIMESTAMP((Timestamp) value);
        } else if (value instanceof java.sql.Date) {
            return new DATE(new Timestamp(((java.sql.Date) value).getTime()));
        } else if (value instanceof java.sql.Time) {
            return new DATE(new Timestamp(((java.sql.Time) value).getTime()));
        } else if (value instanceof OffsetDateTime) {
            return new TIMESTAMPTZ((OffsetDateTime) value);
        } else if (value instanceof byte[]) {
            return new RAW((byte[]) value);
        } else if (value instanceof Clob) {
            return new CLOB((Clob) value);
        } else if (value instanceof Blob) {
            return new BLOB((Blob) value);
        } else if (value instanceof RowId) {
            return new ROWID((RowId) value);
        } else if (value instanceof java.sql.Ref) {
            return new REF((java.sql.Ref) value);
        } else if (value instanceof Array) {
            return new ARRAY((Array) value);
        } else if (value instanceof Struct) {
            return new STRUCT((Struct) value, connection);
        }
        throw new SQLException("No database type for a value of " + value.getClass().getName());
    }
}
