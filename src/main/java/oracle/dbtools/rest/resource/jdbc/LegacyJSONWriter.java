/*
 * Writes one row as a JSON object: an optional self link written as a uri property, columns whose
 * names start with $ as link objects holding a $ref resolved against the request URI, and other
 * supported columns as property values. Rows come either as ready maps or from a ResultSet through
 * LegacyResultSets, and a nested ResultSet value is written as an array of objects, one per row.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Writes a JDBC {@link ResultSet} to {@link JSONWriter}, but where the
 * column-name begins with "{@code $}", it writes a link object holding a
 * {@code $ref} property instead.
 *
 */

class LegacyJSONWriter {
	private final JSONWriter json;
	private final Log log;
	private final LegacyResultSets resultSets;
	private final UriRequest uri;

	/**
	 *
	 * @param json
	 *            the JSONWriter to write the items.
	 */
	public LegacyJSONWriter(Log log, JSONWriter json, UriRequest uri, LegacyResultSets resultSets) {
		this.log = log;
		this.json = json;
		this.uri = uri;
		this.resultSets = resultSets;
	}

	void writeItem(Map<String, Object> item, String self) throws SQLException {
		json.startObject();
		if (self != null) {
			writeLinks("self", self);
		}
		for (Map.Entry<String, Object> column : item.entrySet()) {
			String name = column.getKey();
			Object value = column.getValue();
			// Link columns need a value that can serve as a relative path; for example a column
			// named $orders with value 42 has 42 resolved against the request URI and is written
			// as orders with that $ref. Other types are logged and omitted.
			DataType type = DataType.datatype(value);
			String rel = isHyperlink(name);
			if (rel != null) {
				String relPath = null;
				switch (type) {
				case NUMBER:
				case BOOLEAN:
				case TEXT:
					relPath = value.toString();
					break;
				case TIMESTAMP:
					relPath = Timestamps.toString((Timestamp) value);
					break;
				default:
					this.log.fine("Can't convert column of type: " + type + " to a hyperlink named: " + rel);
					break;
				}
				if (relPath != null) {
					String absUri = this.uri.resolveLocation(relPath);
					writeLinks(rel, absUri);
				}
			} else if (DataType.UNSUPPORTED == type) {
				// Unsupported values in ordinary columns are skipped with a log entry rather than
				// written as null.
				this.log.fine("Ignoring column: " + name + " of unsupported type: " + value.getClass().getName());
			} else {
				writeValue(name, value);
			}
		}
		json.endObject();
	}

	void writeItem(ResultSet rs, Set<String> ignored, String self) throws SQLException {
		Map<String, Object> item = this.resultSets.columns(rs, ignored);

		writeItem(item, self);
	}

	/**
	 * Arguments are read as rel, href pairs; a rel of self is renamed to uri, and a pair with
	 * either part null writes nothing.
	 */
	void writeLinks(String... linkPairs) {
		for (int i = 0; i < linkPairs.length; i++) {
			String rel = linkPairs[i];
			if ("self".equals(rel)) {
				rel = "uri";
			}
			String href = linkPairs[++i];
			if (rel != null && href != null) {
				this.json.propertyName(rel);
				json.startObject();
				this.json.property("$ref", href);
				this.json.endObject();
			}
		}
	}

	private String isHyperlink(String name) {
		// The names $.id, $.etag and those starting with $.id. keep their leading $ and are
		// written as ordinary values; any other $ name becomes a link whose rel drops the first
		// character.
		if (name != null && name.startsWith("$") && !name.equals("$.id") && !name.startsWith("$.id.")
				&& !name.equals("$.etag")) {
			return name.substring(1);
		}

		return null;
	}

	private void writeNestedItems(ResultSet rs) throws SQLException {
		json.startArray();
		while (rs.next()) {
			Map<String, Object> row = this.resultSets.columns(rs);
			// Nested rows are written without a self link.
			writeItem(row, null);
		}
		json.endArray();
	}

	private void writeValue(String name, Object value) throws SQLException {
		DataType type = DataType.datatype(value);
		this.json.propertyName(name);
		switch (type) {
		case NUMBER:
			this.json.value((Number) value);
			break;
		case BOOLEAN:
			this.json.value((Boolean) value);
			break;
		case TEXT:
			this.json.value((CharSequence) value);
			break;
		case TIMESTAMP:
			this.json.value(Timestamps.toString((Timestamp) value));
			break;
		case NULL:
			this.json.nullValue();
			break;
		case READER:
			// The reader is closed after streaming, whether or not reading succeeded.
			try (Reader r = (Reader) value) {
				this.json.value(r);
			} catch (IOException e) {
				// unreadable content is skipped
			}
			break;
		case RESULT_SET:
			// The nested result set is closed once all its rows have been written.
			try (ResultSet nested = (ResultSet) value) {
				writeNestedItems(nested);
			}
			break;
		default:
			this.json.nullValue();
		}
	}
}
