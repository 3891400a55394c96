// Stand-in for the vendor JDBC driver's OracleType: only the members this program calls.
package oracle.jdbc;

import java.sql.SQLType;

/**
 * The driver's SQL types, each with its type code from {@link OracleTypes}.
 */
public enum OracleType implements SQLType {

    /**
     * Only a few of the driver's types are here.
     */
    CHAR(OracleTypes.CHAR),
    VARCHAR2(OracleTypes.VARCHAR),
    CLOB(OracleTypes.CLOB),
    BLOB(OracleTypes.BLOB),
    NUMBER(OracleTypes.NUMBER),
    BINARY_DOUBLE(OracleTypes.BINARY_DOUBLE),
    RAW(OracleTypes.RAW),
    JSON(OracleTypes.JSON),
    TIMESTAMP_WITH_TIME_ZONE(OracleTypes.TIMESTAMPTZ);

    private final int code;

    OracleType(int code) {
        this.code = code;
    }

    @Override
    public String getName() {
        return name();
    }

    @Override
    public String getVendor() {
        return "oracle.jdbc";
    }

    @Override
    public Integer getVendorTypeNumber() {
        return code;
    }
}
