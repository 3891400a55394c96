package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import oracle.dbtools.common.hyperlinks.Hyperlink;
import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.json.JSONSettings;
import oracle.dbtools.json.marshal.JSONDataValueMarshalHandler;
import oracle.dbtools.json.objects.JSONObjectsProvider;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.json.objects.JSONNode;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.rest.resource.jdbc.writer.JSONDefaultWriter;
import oracle.dbtools.rest.resource.jdbc.writer.JSONItemWriterPlugin;
import oracle.sql.json.OracleJsonValue;

/**
 * Writes items, rows by column alias, as JSON objects. Columns are classified by their alias
 * (see {@link ColumnClassification}): a column named {@code $rel} becomes a link with that
 * relation, {@code ${}rel} a templated link, {@code {}name} a property holding the column's JSON
 * text as JSON, {@code $title[id]} the title of the link named {@code [id]}; every other column is
 * a property holding the value. Data values are written through their JSON marshalling, other
 * values through the writer plugins.
 */
public class JSONItemWriter {

	/**
	 * How an item is written.
	 */
	public static class Options {

		private Options(Builder builder) {
			this.itemFilter = builder.itemFilter;
			this.mapItemToRootObject = builder.mapItemToRootObject;
		}

		public static Builder builder() {
			return new Builder();
		}

		public ItemFilter itemFilter() {
			return itemFilter;
		}

		/**
		 * @return true when the item is one JSON document whose members become the item's members
		 */
		public boolean mapItemToRootObject() {
			return mapItemToRootObject;
		}

		public static class Builder {

			public Options build() {
				return new Options(this);
			}

			public Builder itemFilter(ItemFilter itemFilter) {
				this.itemFilter = itemFilter;
				return this;
			}

			public Builder mapItemToRootObject(boolean mapItemToRootObject) {
				this.mapItemToRootObject = mapItemToRootObject;
				return this;
			}

			private ItemFilter itemFilter;
			private boolean mapItemToRootObject;
		}

		/**
		 * No item filter and no root mapping.
		 */
		public static final Options DEFAULT = builder().build();

		private final ItemFilter itemFilter;
		private final boolean mapItemToRootObject;
	}

	/**
	 * @param deps           the services
	 * @param uri            the request, against which relative link targets are resolved
	 * @param json           the writer
	 * @param resourceBundle the resource bundle of titles, null when there is none
	 */
	public JSONItemWriter(Dependencies deps, UriRequest uri, JSONWriter json, String resourceBundle) {
		this.deps = deps;
		this.uri = uri;
		this.json = json;
		this.resourceBundle = resourceBundle;
		this.plugins = new ArrayList<>();
		// The default writer is the only plugin. It gets this writer's context, so the rows it
		// writes go back through writeItem.
		this.plugins.add(new JSONDefaultWriter(new Context()));
	}

	/**
	 * Writes an item as an object: its properties, then its links.
	 *
	 * @param item    the values by alias
	 * @param links   the links of the item, null for none
	 * @param options how to write
	 */
	public void writeItem(Map<String, Object> item, HyperlinkSet links, Options options) throws SQLException {
		List<Link> itemLinks = new ArrayList<>();
		if (links != null) {
			for (Hyperlink link : links) {
				// Links passed in have no title identifier, so they never take a title from a
				// column.
				itemLinks.add(new Link(link.rel(), link.href(), link.mediaType(), link.templated(), null));
			}
		}
		// Titles are gathered while the columns are read and applied only after the loop, so a
		// $title column may come before or after its link column.
		Map<String, String> titles = new HashMap<>();
		ItemFilter filter = options.itemFilter();
		json.startObject();
		for (Map.Entry<String, Object> column : item.entrySet()) {
			String name = column.getKey();
			Object value = column.getValue();
			ColumnClassification classification = ColumnClassification.classify(name);
			if (classification.isHyperlink()) {
				String href = hyperlinkValue(value);
				// A value no plugin can turn into an href is dropped. A null value is dropped
				// silently; anything else is logged at fine level.
				if (href != null) {
					// Templated hrefs are written as given; others are resolved against the
					// request.
					itemLinks.add(new Link(classification.name(),
							classification.isTemplated() ? href : uri.resolveLocation(href), null,
							classification.isTemplated(), classification.targetAttributeIdentifier()));
				} else if (value != null) {
					deps.log.fine("Can't convert column of type: " + value.getClass().getName()
							+ " to a hyperlink named: " + classification.name());
				}
			} else if (classification.isTargetAttribute()) {
				titles.put(classification.targetAttributeIdentifier(), value == null ? null : value.toString());
			} else if (filter == null || filter.includes(classification.isJson() ? classification.name() : name)) {
				if (classification.isJson()) {
					json.propertyName(classification.name());
					writeJSONText(value);
				} else if (options.mapItemToRootObject() && isJSONObject(value)) {
					writeMembers(value);
				} else {
					json.propertyName(name);
					writeValue(value);
				}
			}
		}
		// The links property is written only when there is at least one link, and always after all
		// properties.
		if (!itemLinks.isEmpty()) {
			json.propertyName("links");
			json.startArray();
			for (Link link : itemLinks) {
				// A link takes its title from the $title column with its identifier. A link
				// without an identifier, or with no matching column, gets no title.
				link.write(json, link.identifier == null ? null : titles.get(link.identifier));
			}
			json.endArray();
		}
		json.endObject();
	}

	/**
	 * Writes the links of a collection as a {@code links} property.
	 */
	public void writeLinks(HyperlinkSet links) {
		json.propertyName("links");
		json.startArray();
		for (Hyperlink link : links) {
			new Link(link.rel(), link.href(), link.mediaType(), link.templated(), null).write(json, null);
		}
		json.endArray();
	}

	/**
	 * Writes a value: a data value by its JSON marshalling, a JSON value of the database as JSON,
	 * any other value by the first plugin that supports it, else null.
	 */
	public void writeValue(Object value) throws SQLException {
		// Data values and database JSON values are handled before the plugins. A value that
		// nothing supports is written as JSON null instead of failing.
		if (value instanceof DataValue) {
			new JSONDataValueMarshalHandler(json, JSONSettings.legacySdoGeometryGen(deps.conf)).marshal((DataValue) value, null);
			return;
		}
		if (value instanceof OracleJsonValue) {
			writeJSONText(value.toString());
			return;
		}
		for (JSONItemWriterPlugin plugin : plugins) {
			if (plugin.isSupportedValue(value)) {
				plugin.writeValue(value);
				return;
			}
		}
		json.nullValue();
	}

	/**
	 * @return the resource bundle of titles, null when there is none
	 */
	public String resourceBundle() {
		return resourceBundle;
	}

	private String hyperlinkValue(Object value) {
		for (JSONItemWriterPlugin plugin : plugins) {
			if (plugin.isSupportedHyperlinkValue(value)) {
				return plugin.getHyperlinkValue(value);
			}
		}
		return null;
	}

	/**
	 * Only a quick check, not a parse: text counts as an object when it starts with "{" after
	 * trimming.
	 */
	private static boolean isJSONObject(Object value) {
		return value instanceof OracleJsonValue || value instanceof CharSequence && value.toString().trim().startsWith("{");
	}

	private void writeJSONText(Object value) throws SQLException {
		String text = jsonText(value);
		if (text == null) {
			json.nullValue();
			return;
		}
		// Blank text, and text the reader gives no node for, is written as a JSON string.
		// Otherwise the parsed node is written as JSON.
		JSONNode node = text.trim().isEmpty() ? null : OBJECTS.read(text);
		if (node == null) {
			json.value(text);
		} else {
			OBJECTS.write(json, node);
		}
	}

	/**
	 * JSON that is not an object writes nothing, so the item gets no members from this column.
	 */
	private void writeMembers(Object value) throws SQLException {
		JSONNode node = OBJECTS.read(jsonText(value));
		if (node instanceof JSONObject) {
			JSONObject object = (JSONObject) node;
			for (String property : object.propertyNames()) {
				json.propertyName(property);
				OBJECTS.write(json, object.get(property));
			}
		}
	}

	/**
	 * A Reader is read fully and closed here, so it can be consumed only once. Read failures are
	 * rethrown as SQLException.
	 */
	private static String jsonText(Object value) throws SQLException {
		if (value == null) {
			return null;
		} else if (value instanceof Reader) {
			try (Reader r = (Reader) value) {
				return IOUtils.toString(r);
			} catch (IOException e) {
				throw new SQLException(e);
			}
		}
		return value.toString();
	}

	/**
	 * A link of an item, with the identifier of the column giving its title.
	 */
	private static class Link {
		Link(String rel, String href, String mediaType, boolean templated, String identifier) {
			this.rel = rel;
			this.href = href;
			this.mediaType = mediaType;
			this.templated = templated;
			this.identifier = identifier;
		}

		void write(JSONWriter json, String title) {
			json.startObject();
			json.property("rel", rel);
			json.property("href", href);
			if (mediaType != null) {
				json.property("mediaType", mediaType);
			}
			if (title != null) {
				json.property("title", title);
			}
			if (templated) {
				json.propertyName("templated");
				json.value(Boolean.TRUE);
			}
			json.endObject();
		}

		private final String href;
		private final String identifier;
		private final String mediaType;
		private final String rel;
		private final boolean templated;
	}

	/**
	 * The context of the plugins of this writer.
	 */
	private class Context implements JSONItemWriterPlugin.Context {

		@Override
		public Dependencies getDependencies() {
			return deps;
		}

		@Override
		public JSONWriter getJSONWriter() {
			return json;
		}

		@Override
		public void writeItem(Map<String, Object> row) throws SQLException {
			// Rows written through the context are copied and written with default options and no
			// links.
			JSONItemWriter.this.writeItem(new LinkedHashMap<>(row), null, Options.DEFAULT);
		}
	}

	private static final JSONObjectsProvider OBJECTS = new JSONObjectsProvider();

	private final Dependencies deps;
	private final JSONWriter json;
	private final List<JSONItemWriterPlugin> plugins;
	private final String resourceBundle;
	private final UriRequest uri;
}
