/*
 * Declares the writer that turns the outbound parameters of a call into one JSON response. Its
 * fluent builder gathers the editability flag, the metadata flag, key fields and ignored fields
 * before build creates the writer.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes the outbound parameters of a call as one JSON item.
 */
public interface JDBCCallableItemResource {

	/**
	 * Writing happens straight to the response, so failures of the output stream surface as
	 * IOException.
	 */
	void generate(HttpServletRequest request, HttpServletResponse response, ParameterResult results)
			throws IOException;

	/**
	 * Not thread-safe.
	 */
	interface Builder {
		JDBCCallableItemResource build();

		Builder editable(boolean editable);

		Builder hasMetadata(boolean hasMetadata);

		Builder ignoreFields(Iterable<String> fields);

		Builder ignoreFields(String... fields);

		Builder includeKeyFields(boolean includeKeyFields);

		Builder keyFields(Iterable<String> fields);

		Builder keyFields(String... fields);
	}
}
