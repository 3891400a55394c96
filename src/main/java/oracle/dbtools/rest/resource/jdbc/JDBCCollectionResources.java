package oracle.dbtools.rest.resource.jdbc;

/**
 * Makes the builders of the JSON resources of results.
 */
public interface JDBCCollectionResources {

	JDBCCallableItemResource.Builder callItem();

	/**
	 * Builder of the resource that writes a page of rows.
	 */
	JDBCCollectionResource.Builder collection();

	JDBCItemResource.Builder item();
}
