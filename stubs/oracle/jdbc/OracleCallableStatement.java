// Stand-in for the vendor JDBC driver's OracleCallableStatement: only the members this program calls.
package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.BFILE;
import oracle.sql.Datum;
import oracle.sql.STRUCT;

/**
 * A callable statement of the driver.
 */
public interface OracleCallableStatement extends CallableStatement, OraclePreparedStatement {

    BFILE getBFILE(int parameterIndex) throws SQLException;

    /**
     * The OUT parameter as the Datum of its type.
     */
    Datum getOracleObject(int parameterIndex) throws SQLException;

    /**
     * The OUT parameter of type {@link OracleTypes#CURSOR} as a result set.
     */
    ResultSet getCursor(int parameterIndex) throws SQLException;

    STRUCT getSTRUCT(int parameterIndex) throws SQLException;
}
