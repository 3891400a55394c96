package oracle.dbtools.rest.resource;

/**
 * The shape of a resource generated from the rows of a query.
 */
public enum ResourceType {
	/**
	 * The rows as a collection of items.
	 */
	COLLECTION,
	/**
	 * The first row as one item.
	 */
	ITEM
}
