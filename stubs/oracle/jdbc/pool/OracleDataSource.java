// Stand-in for the vendor JDBC driver's pool.OracleDataSource: only the members this program calls.
package oracle.jdbc.pool;

/**
 * The driver's data source under its older package name.
 */
public class OracleDataSource extends oracle.jdbc.datasource.impl.OracleDataSource {

    public OracleDataSource() {
    }
}
