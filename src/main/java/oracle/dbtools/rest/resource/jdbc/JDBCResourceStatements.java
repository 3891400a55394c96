package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;

/**
 * The statements of the handlers of resources: their source with their parameters.
 */
public interface JDBCResourceStatements {

	/**
	 * @return the source as a call: a PL/SQL block or a DML statement
	 */
	Statement call(ResourceGeneratorMetadata metadata);

	/**
	 * @return the source as a query
	 */
	Statement query(ResourceGeneratorMetadata metadata);
}
