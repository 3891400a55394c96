/*
 * Renders one database row as a JSON item response. generate reads the first row and builds self,
 * edit, describedby and collection links from the row and the request URI. It then sets the JSON
 * content type and an optional ETag header, and writes the row's columns through a JSON item
 * writer. Instances are made only by the nested Builder, which gathers flags and field names and
 * fixes them into immutable sets on build; modify seeds a new Builder from an existing instance,
 * so a change always produces a new object.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.common.hyperlinks.Hyperlinks;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.etags.EntityTagBuilder;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.objects.ImmutableBean;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;

/**
 * JDBC item resource implementation.
 * <p>
 * <em>Immutable</em>, thread-safe.
 * </p>
 */
class JDBCItemResourceImpl extends JDBCResourceImpl implements JDBCItemResource, ImmutableBean {

	/**
	 * Private so that Builder.build is the only way in; every setting except deps is held by the
	 * superclass.
	 */
	private JDBCItemResourceImpl(Dependencies deps, boolean editable, boolean hasMetadata, boolean includeKeyFields,
			Set<String> ignoreFields, Set<String> keyFields, ItemFilter itemFilter, boolean includeLinks,
			String parent, String resourceBundle, boolean mapItemToRootObject) {
		super(editable, hasMetadata, includeKeyFields, keyFields, ignoreFields, itemFilter, includeLinks, parent,
				resourceBundle, mapItemToRootObject);
		this.deps = deps;
	}

	/**
	 * Generate the JDBC resource response.
	 */
	@Override
	public void generate(HttpServletRequest request, HttpServletResponse response, ResultSet rs) throws IOException {
		try {

			// Only the first row is read and any further rows are ignored; an empty result set
			// throws before any header or body is written.
			boolean hasNext = rs.next();
			if (!hasNext) {
				throw new JDBCItemDoesNotExistException();
			}

			UriRequest uri = UriRequest.uriRequest(request);
			FieldMetadata fields = fieldMetadata(rs);

			ResourceHyperlinks hyperlinks = new ResourceHyperlinks(uri, deps.ids, fields, apiDescription(request));
			ItemFilter itemFilter = itemFilter();

			// self can be null; then self, edit and describedby are all left out, but the
			// collection link is still added.
			String self = hyperlinks.itemSelfLink(rs);
			String collection = parent(uri);
			HyperlinkSet.Builder links = Hyperlinks.setBuilder();
			if (self != null) {
				links.add("self", self);
				if (editable()) {
					links.add("edit", self);
				}
				if (hasMetadata()) {
					links.add("describedby", hyperlinks.metadata());
				}
			}
			links.add("collection", collection);

			// The content type is set before getWriter is obtained, since a servlet writer takes
			// its character encoding from the content type at that moment.
			response.setContentType(ContentTypes.JSON.mediaType());

			try {
				// The ETag column is optional: a SQLException here, such as when the query has no
				// such column, is swallowed so the item still renders, and a null value simply
				// sends no header.
				String etag = rs.getString(JDBCResource.ETAG_KEY);
				if (etag != null) {
					response.setHeader("ETag", new EntityTagBuilder().digest(false).append(etag).build().toString());
				}
			} catch (SQLException e) {
				// OK there is no entity tag
			}

			Appendable out = response.getWriter();

			JSONWriter json = deps.json.jsonWriter(out);
			JSONItemWriter writer = new JSONItemWriter(deps, uri, json, resourceBundle(request));

			// Columns named in fields.ignored() are left out of the item map and so never reach
			// the JSON output.
			Map<String, Object> item = deps.resultSets.columns(rs, fields.ignored());

			writer.writeItem(item, links.build(),
					JSONItemWriter.Options.builder().itemFilter(itemFilter).mapItemToRootObject(mapItemToRootObject())
							.build());

		} catch (SQLException e) {
			// SQL failures from reading the row are turned into the resource generator's error
			// type and thrown; IOExceptions from the writer pass through unchanged.
			throw ResourceGeneratorErrors.getInstance().handle(e);
		}
	}

	@Override
	public Builder modify() {
		// Seeds a builder from this instance; this instance stays unchanged and building yields a
		// new one.
		return builder(deps, this);
	}

	/**
	 * Create a builder.
	 * 
	 * @param deps dependencies
	 * 
	 * @return a builder
	 */
	static Builder builder(Dependencies deps) {
		return new Builder(deps);
	}

	/**
	 * Create a builder seeded with values from the provided JDBC item resource.
	 * 
	 * @param deps     dependencies
	 * @param existing existing JDBC item resource
	 * 
	 * @return a builder seeded with values from the provided JDBC item resource
	 */
	static Builder builder(Dependencies deps, JDBCItemResource existing) {
		return new Builder(deps, existing);
	}

	/**
	 * JDBC item resource builder.
	 * <p>
	 * Not thread-safe.
	 * </p>
	 */
	static class Builder implements JDBCItemResource.Builder {

		Builder(Dependencies deps) {
			this.deps = deps;
		}

		Builder(Dependencies deps, JDBCItemResource existing) {
			this(deps);
			// The cast requires existing to be a JDBCResourceImpl, otherwise ClassCastException.
			// Item filter, parent and mapItemToRootObject are copied along with the other values.
			JDBCResourceImpl impl = (JDBCResourceImpl) existing;
			editable = impl.editable();
			itemFilter = impl.itemFilter();
			parent = impl.parent();
			mapItemToRootObject = impl.mapItemToRootObject();
			hasMetadata = impl.hasMetadata();
			ignoreFields.add(impl.ignoreFields());
			includeKeyFields = impl.includeKeyFields();
			keyFields.add(impl.keyFields());
			resourceBundle(impl.resourceBundle());
		}

		@Override
		public JDBCItemResource build() {
			// Each call creates a new instance; includeLinks is always true because the builder
			// field is final and has no setter.
			return new JDBCItemResourceImpl(deps, editable, hasMetadata, includeKeyFields, ignoreFields.build(),
					keyFields.build(), itemFilter, includeLinks, parent, resourceBundle, mapItemToRootObject);
		}

		@Override
		public Builder editable(boolean editable) {
			this.editable = editable;
			return this;
		}

		@Override
		public Builder hasMetadata(boolean hasMetadata) {
			this.hasMetadata = hasMetadata;
			return this;
		}

		@Override
		public Builder ignoreFields(Iterable<String> fields) {
			// Adds to the names already gathered rather than replacing them, unlike the scalar
			// setters; the seeding constructor adds its names the same way.
			ignoreFields.add(fields);
			return this;
		}

		@Override
		public Builder ignoreFields(String... fields) {
			return ignoreFields(Iterables.iterable(fields));
		}

		@Override
		public Builder includeKeyFields(boolean includeKeyFields) {
			this.includeKeyFields = includeKeyFields;
			return this;
		}

		@Override
		public Builder itemFilter(ItemFilter itemFilter) {
			this.itemFilter = itemFilter;
			return this;
		}

		@Override
		public Builder keyFields(Iterable<String> fields) {
			keyFields.add(fields);
			return this;
		}

		@Override
		public Builder keyFields(String... fields) {
			return keyFields(Iterables.iterable(fields));
		}

		@Override
		public Builder parent(String path) {
			parent = path;
			return this;
		}

		@Override
		public Builder resourceBundle(String resourceBundle) {
			this.resourceBundle = resourceBundle;
			return this;
		}
		
		@Override
		public Builder mapItemToRootObject(boolean mapItemToRootObject) {
			this.mapItemToRootObject = mapItemToRootObject;
			return this;
		}

		/**
		 * Prints only the class name in brackets, not any of the builder's settings.
		 */
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("JDBCItemResourceImpl [");
			builder.append("]");
			return builder.toString();
		}

		/**
		 * Defaults are editable, with metadata and key fields included, and not mapped to the root
		 * object; itemFilter, parent and resourceBundle stay null unless set.
		 */
		private boolean editable = true;
		private boolean hasMetadata = true;
		private final ImmutableSet.Builder<String> ignoreFields = Immutables.sets().builder();
		private boolean includeKeyFields = true;
		private final boolean includeLinks = true;
		private ItemFilter itemFilter;
		private final ImmutableSet.Builder<String> keyFields = Immutables.sets().builder();

		private String parent;
		private String resourceBundle;
		private final Dependencies deps;
		private boolean mapItemToRootObject;
	}

	/**
	 * Transient, so Java serialization leaves it out and a deserialized instance has deps as null.
	 */
	private final transient Dependencies deps;

}
