package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes the first row of a result set as one JSON item, with its links.
 */
public interface JDBCItemResource {

	/**
	 * @param rs the result set, before its first row
	 * @throws JDBCItemDoesNotExistException if the result set has no row
	 */
	void generate(HttpServletRequest request, HttpServletResponse response, ResultSet rs) throws IOException;

	/**
	 * Returns a builder seeded with this resource's settings; building from it leaves this
	 * resource unchanged.
	 */
	Builder modify();

	/**
	 * Not thread-safe.
	 */
	interface Builder {
		JDBCItemResource build();

		Builder editable(boolean editable);

		Builder hasMetadata(boolean hasMetadata);

		Builder ignoreFields(Iterable<String> fields);

		Builder ignoreFields(String... fields);

		Builder includeKeyFields(boolean includeKeyFields);

		Builder itemFilter(ItemFilter itemFilter);

		Builder keyFields(Iterable<String> fields);

		Builder keyFields(String... fields);

		Builder mapItemToRootObject(boolean mapItemToRootObject);

		/**
		 * Path of the collection link, resolved against the item URI; null means the item's
		 * folder.
		 */
		Builder parent(String path);

		Builder resourceBundle(String resourceBundle);
	}
}
