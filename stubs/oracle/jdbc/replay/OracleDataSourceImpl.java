// Stand-in for the vendor JDBC driver's replay data source: only the members this program calls.
package oracle.jdbc.replay;

/**
 * The data source whose connections replay their work after an outage of the database server. The
 * embedded database has no outages to replay over, so its connections are the driver's plain ones.
 */
public class OracleDataSourceImpl extends oracle.jdbc.datasource.impl.OracleDataSource {

    public OracleDataSourceImpl() {
    }
}
