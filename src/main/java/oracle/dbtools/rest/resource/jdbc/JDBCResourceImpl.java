package oracle.dbtools.rest.resource.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.servlet.UriRequest;

/**
 * The settings shared by the item and collection resources.
 * <p>
 * <em>Immutable</em>.
 * </p>
 */
abstract class JDBCResourceImpl {

	JDBCResourceImpl(boolean editable, boolean hasMetadata, boolean includeKeyFields, Set<String> keyFields,
			Set<String> ignoreFields, ItemFilter itemFilter, boolean includeLinks, String parent, String resourceBundle,
			boolean mapItemToRootObject) {
		this.editable = editable;
		this.hasMetadata = hasMetadata;
		this.includeKeyFields = includeKeyFields;
		this.keyFields = keyFields;
		this.ignoreFields = ignoreFields;
		this.itemFilter = itemFilter;
		this.includeLinks = includeLinks;
		this.parent = parent;
		this.resourceBundle = resourceBundle;
		this.mapItemToRootObject = mapItemToRootObject;
	}

	boolean editable() {
		return editable;
	}

	boolean hasMetadata() {
		return hasMetadata;
	}

	Set<String> ignoreFields() {
		return ignoreFields;
	}

	boolean includeKeyFields() {
		return includeKeyFields;
	}

	boolean includeLinks() {
		return includeLinks;
	}

	ItemFilter itemFilter() {
		return itemFilter;
	}

	Set<String> keyFields() {
		return keyFields;
	}

	boolean mapItemToRootObject() {
		return mapItemToRootObject;
	}

	String parent() {
		return parent;
	}

	String resourceBundle() {
		return resourceBundle;
	}

	/**
	 * @return the resource bundle the titles of the items are read from, null when there is none
	 */
	String resourceBundle(HttpServletRequest request) {
		return resourceBundle;
	}

	/**
	 * @return the URI of the metadata describing the items, null to use the metadata catalog
	 */
	String apiDescription(HttpServletRequest request) {
		return null;
	}

	/**
	 * Called once per result set, since the columns come from that result set's metadata.
	 */
	FieldMetadata fieldMetadata(ResultSet rs) throws SQLException {
		return new FieldMetadata(rs.getMetaData(), keyFields, ignoreFields, includeKeyFields);
	}

	/**
	 * @return the URI of the collection of the item requested: the parent given, else the folder
	 *         the item's URI is in
	 */
	String parent(UriRequest uri) {
		// A relative parent is resolved against the item's URI.
		return uri.resolveLocation(parent != null ? parent : ".");
	}

	private final boolean editable;
	private final boolean hasMetadata;
	private final Set<String> ignoreFields;
	private final boolean includeKeyFields;
	private final boolean includeLinks;
	private final ItemFilter itemFilter;
	private final Set<String> keyFields;
	private final boolean mapItemToRootObject;
	private final String parent;
	private final String resourceBundle;
}
