package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;

/**
 * Bound JDBC resource.
 */
public interface JDBCResource {
	/**
	 * JDBC resource ID key.
	 */
	String ID_KEY = "$.id";

	/**
	 * JDBC resource ETag key.
	 */
	String ETAG_KEY = "$.etag";
	
	/**
	 * Return resource generator metadata for the chosen JDBC resource.
	 * 
	 * @param chosenResource chosen JDBC resource
	 * 
	 * @return resource generator metadata for the chosen JDBC resource
	 * 
	 * @see JDBCResources#generatorMetadata(JDBCChosenResource)
	 */
	ResourceGeneratorMetadata generatorMetadata(JDBCChosenResource chosenResource);
}
