package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.pagination.PaginationState;

/**
 * Writes the rows of a result set as a JSON collection: a page of items, whether more follow, and
 * the links of the collection.
 */
public interface JDBCCollectionResource {

	/**
	 * @param rs    the result set, before its first row
	 * @param state the page to write
	 */
	void generate(HttpServletRequest request, HttpServletResponse response, ResultSet rs, PaginationState state)
			throws IOException;

	/**
	 * Not thread-safe.
	 */
	interface Builder {
		JDBCCollectionResource build();

		/**
		 * @param createHyperLinks true when each item gets its self link
		 */
		Builder createHyperLinks(boolean createHyperLinks);

		/**
		 * URI of the metadata describing the items; null leaves it to the metadata catalog.
		 */
		Builder describedBy(String describedBy);

		/**
		 * True adds an edit link to the collection, the same URI as self.
		 */
		Builder editable(boolean editable);

		/**
		 * True adds a describedby link to the collection.
		 */
		Builder hasMetadata(boolean hasMetadata);

		/**
		 * Calls add to the fields already given; they never replace them.
		 */
		Builder ignoreFields(Iterable<String> fields);

		Builder ignoreFields(String... fields);

		Builder includeKeyFields(boolean includeKeyFields);

		/**
		 * @param includeLinks true when the collection gets its links
		 */
		Builder includeLinks(boolean includeLinks);

		/**
		 * @param includeResultSetMetadata true when the columns of the result set are described
		 */
		Builder includeResultSetMetadata(boolean includeResultSetMetadata);

		Builder keyFields(Iterable<String> fields);

		Builder keyFields(String... fields);

		Builder mapItemToRootObject(boolean mapItemToRootObject);

		/**
		 * @param pageSize the number of items of a page when no pagination state gives it; 0 for
		 *                 the state alone
		 */
		Builder pageSize(long pageSize);

		/**
		 * Name of the bundle the titles of the items are read from; null for none.
		 */
		Builder resourceBundle(String resourceBundle);
	}
}
