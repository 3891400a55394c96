package oracle.dbtools.rest.resource.jdbc;

/**
 * Chooses which fields of an item are written.
 */
public interface ItemFilter {

	/**
	 * @param field the name of the field, as written
	 * @return true when the field is written
	 */
	boolean includes(String field);
}
