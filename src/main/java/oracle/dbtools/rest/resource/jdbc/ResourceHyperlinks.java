package oracle.dbtools.rest.resource.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.rest.resource.ResourceIdentifiers;

/**
 * The hyperlinks of the items of a resource: the URI of each item, made of the URI of its
 * collection and the identifier of the item, and the URI of the metadata describing the items.
 */
class ResourceHyperlinks {

	/**
	 * @param uri         the URI of the request
	 * @param ids         the encoding of item identifiers
	 * @param fields      the columns of the items
	 * @param describedBy the URI of the metadata describing the items, null to use the metadata
	 *                    catalog of the collection
	 */
	ResourceHyperlinks(UriRequest uri, ResourceIdentifiers ids, FieldMetadata fields, String describedBy) {
		this.uri = uri;
		this.ids = ids;
		this.fields = fields;
		this.describedBy = describedBy;
	}

	/**
	 * @param rs the result set, on the row of an item of the collection requested
	 * @return the URI of the item, null when the row has nothing identifying it
	 */
	String collectionItemLink(ResultSet rs) throws SQLException {
		// An id is only resolved when the row yields one. Without it there is no link at all
		// rather than a link to the collection.
		String id = identifier(rs);
		return id == null ? null : uri.resolveLocation(id);
	}

	/**
	 * @param rs the result set, on the row of the item requested
	 * @return the URI of the item, null when the row has nothing identifying it
	 */
	String itemSelfLink(ResultSet rs) throws SQLException {
		// A self link is made exactly as a link from the collection is made.
		return collectionItemLink(rs);
	}

	/**
	 * @return the URI of the metadata describing the items
	 */
	String metadata() {
		// An explicit describedBy takes priority and is resolved against the request URI.
		if (!NullOrEmpty.nullOrEmpty(describedBy)) {
			return uri.resolveLocation(describedBy);
		}
		// the collection /ords/hr/emp/ is described by /ords/hr/metadata-catalog/emp/
		String collection = uri.resolveLocation(".");
		// The trailing slash is dropped so that lastIndexOf finds the slash before the collection
		// name, not the one after it.
		String path = collection.endsWith("/") ? collection.substring(0, collection.length() - 1) : collection;
		int slash = path.lastIndexOf('/');
		// With no slash there is no parent to put the catalog under, so the collection URI itself
		// is returned.
		if (slash < 0) {
			return collection;
		}
		return path.substring(0, slash) + "/" + METADATA_CATALOG + path.substring(slash) + "/";
	}

	private String identifier(ResultSet rs) throws SQLException {
		// A single id column takes priority over the key columns. A null id there means the item
		// has no link.
		if (fields.id() != null) {
			Object id = rs.getObject(fields.id());
			return id == null ? null : ids.encode(java.util.Collections.singletonList(id));
		}
		// Neither an id column nor keys means the items cannot be addressed.
		if (fields.keys().isEmpty()) {
			return null;
		}
		List<Object> values = new ArrayList<>();
		// Key values are encoded in the order fields.keys() gives. A null key value is still
		// added, unlike the id column case.
		for (String key : fields.keys()) {
			values.add(rs.getObject(key));
		}
		return ids.encode(values);
	}

	static final String METADATA_CATALOG = "metadata-catalog";

	private final String describedBy;
	private final FieldMetadata fields;
	private final ResourceIdentifiers ids;
	private final UriRequest uri;
}
