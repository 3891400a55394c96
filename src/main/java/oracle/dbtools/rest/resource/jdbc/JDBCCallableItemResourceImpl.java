/*
 * Writes the outbound parameters of a call as one JSON object. Each parameter not named in the
 * ignored fields becomes a property. A ResultSet value becomes an array with one item per row,
 * written through JSONItemWriter; any other value is written as a single value. The builder
 * collects flags and the key and ignored field sets, and build hands them to the JDBCResourceImpl
 * constructor. SQL errors raised while reading cursors are converted by the shared generator error
 * handler.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;

/**
 * JDBC callable item resource implementation: writes the outbound parameters of a call as one
 * object, a cursor parameter as an array of its rows.
 * <p>
 * <em>Immutable</em>, thread-safe.
 * </p>
 */
class JDBCCallableItemResourceImpl extends JDBCResourceImpl implements JDBCCallableItemResource {

	private JDBCCallableItemResourceImpl(Builder b) {
		// The set builders are built here, fixing the fields gathered so far. The remaining
		// superclass arguments are passed as null or false because this builder sets nothing for
		// them.
		super(b.editable, b.hasMetadata, b.includeKeyFields, b.keyFields.build(), b.ignoreFields.build(), null, false,
				null, null, false);
		this.deps = b.deps;
	}

	@Override
	public void generate(HttpServletRequest request, HttpServletResponse response, ParameterResult results)
			throws IOException {
		try {
			response.setContentType(ContentTypes.JSON.mediaType());
			JSONWriter json = deps.json.jsonWriter(response.getWriter());
			JSONItemWriter writer = new JSONItemWriter(deps, UriRequest.uriRequest(request), json, null);
			json.startObject();
			for (Map.Entry<String, Object> parameter : results.parameters().entrySet()) {
				// A parameter named in the ignored fields is skipped before its name is written,
				// so no dangling property name is left in the object.
				if (ignoreFields().contains(parameter.getKey())) {
					continue;
				}
				json.propertyName(parameter.getKey());
				Object value = parameter.getValue();
				if (value instanceof ResultSet) {
					// Try-with-resources closes the cursor once its rows are written, even when
					// writing fails part way. Each row becomes one item with no links and default
					// options.
					try (ResultSet rs = (ResultSet) value) {
						json.startArray();
						while (rs.next()) {
							writer.writeItem(deps.resultSets.columns(rs), null, JSONItemWriter.Options.DEFAULT);
						}
						json.endArray();
					}
				} else {
					// Non-cursor values go straight to the writer, which picks their JSON form.
					writer.writeValue(value);
				}
			}
			json.endObject();
			json.flush();
		} catch (SQLException e) {
			// SQL failures are converted by the shared handler and thrown from here, instead of
			// escaping as SQLException.
			throw ResourceGeneratorErrors.getInstance().handle(e);
		}
	}

	/**
	 * Not thread-safe.
	 */
	static class Builder implements JDBCCallableItemResource.Builder {

		Builder(Dependencies deps) {
			this.deps = deps;
		}

		@Override
		public JDBCCallableItemResource build() {
			return new JDBCCallableItemResourceImpl(this);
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
		public Builder keyFields(Iterable<String> fields) {
			keyFields.add(fields);
			return this;
		}

		@Override
		public Builder keyFields(String... fields) {
			return keyFields(Iterables.iterable(fields));
		}

		private final Dependencies deps;
		/**
		 * New builders default to editable, with metadata and key fields included; both field sets
		 * start empty.
		 */
		private boolean editable = true;
		private boolean hasMetadata = true;
		private final ImmutableSet.Builder<String> ignoreFields = Immutables.sets().builder();
		private boolean includeKeyFields = true;
		private final ImmutableSet.Builder<String> keyFields = Immutables.sets().builder();
	}

	private final transient Dependencies deps;
}
