// Stand-in for the application server's RmiDataSource: only the members this program calls.
package weblogic.jdbc.common.internal;

import javax.sql.DataSource;

/**
 * A data source that the application server binds in JNDI for one of its connection pools.
 */
public interface RmiDataSource extends DataSource {

    /**
     * The name of the server's pool behind this data source.
     */
    String getPoolName();
}
