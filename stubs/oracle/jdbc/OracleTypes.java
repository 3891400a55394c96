// Stand-in for the vendor JDBC driver's OracleTypes: only the members this program calls.
package oracle.jdbc;

import java.sql.Types;

/**
 * Type codes of the driver: the java.sql.Types code where JDBC has the type, and the driver's own
 * code for types JDBC lacks.
 */
public class OracleTypes {

    public static final int ARRAY = Types.ARRAY;

    public static final int BLOB = Types.BLOB;

    public static final int CHAR = Types.CHAR;

    public static final int CLOB = Types.CLOB;

    public static final int DECIMAL = Types.DECIMAL;

    public static final int DOUBLE = Types.DOUBLE;

    public static final int INTEGER = Types.INTEGER;

    public static final int NUMBER = Types.NUMERIC;

    public static final int RAW = Types.VARBINARY;

    public static final int STRUCT = Types.STRUCT;

    public static final int VARCHAR = Types.VARCHAR;

    // The stand-in's own codes for the types JDBC lacks, apart from every java.sql.Types code.

    public static final int CURSOR = 10001;

    public static final int BFILE = 10002;

    public static final int TIMESTAMPTZ = 10003;

    public static final int BINARY_FLOAT = 10004;

    public static final int BINARY_DOUBLE = 10005;

    /** The code SQLStageBuilder binds JSON values with (it writes the number itself). */
    public static final int JSON = 2016;

    protected OracleTypes() {
    }
}
