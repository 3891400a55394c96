// Stand-in for the vendor JDBC driver's OracleParameterMetaData: only the members this program calls.
package oracle.jdbc;

import java.sql.ParameterMetaData;

/**
 * Parameter metadata of the driver.
 */
public interface OracleParameterMetaData extends ParameterMetaData {
}
