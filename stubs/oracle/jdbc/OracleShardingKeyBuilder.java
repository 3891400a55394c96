// Stand-in for the vendor JDBC driver's OracleShardingKeyBuilder: only the members this program calls.
package oracle.jdbc;

import java.sql.ShardingKeyBuilder;

/**
 * The driver's builder of sharding keys.
 */
public interface OracleShardingKeyBuilder extends ShardingKeyBuilder {
}
