/*
 * Binds HTTP request values to JDBC calls and queries on one connection, taken when the instance
 * is built, and maps call results back to response headers and values. The parameters method
 * builds a request parser from the metadata's parameter declarations and collects the parsed
 * values, gathering array-typed ones into Object arrays; call and query bind that map to
 * statements from JDBCResourceStatements. The queryStatement method adds a query-by-example filter
 * from the q request parameter and then pagination. The outboundParameters method reads non-IN
 * parameters, including implicit outbound ones the statement needs, from the call results. The
 * generatorMetadata method asks each injected JDBCResource in turn and keeps the first non-null
 * answer.
 */
package oracle.dbtools.rest.resource.jdbc;

import jakarta.inject.Inject;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.immutables.Maps;
import oracle.dbtools.common.immutables.MultiMaps;
import oracle.dbtools.common.jdbc.datatype.GeneratedIdentity;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.query.filtering.ClauseBuilder;
import oracle.dbtools.query.filtering.impl.FilterSyntaxException;
import oracle.dbtools.query.filtering.impl.FilteredSQLQuery;
import oracle.dbtools.rest.requests.ImplicitParameter;
import oracle.dbtools.rest.requests.RequestBodyParsing;
import oracle.dbtools.rest.requests.RequestFileParameter;
import oracle.dbtools.rest.requests.RequestParameters;
import oracle.dbtools.rest.requests.RequestParametersParser;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorConnections;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.jdbc.marshal.JSONDBUnmarshalEventHandler;
import oracle.dbtools.rest.resource.jdbc.marshal.JSONDBUnmarshalEventHandlerImpl;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;

@Provides
public class JDBCResourcesProvider implements JDBCResources {
	private final ClauseBuilder clauseBuilder;
	/**
	 * Taken once from the generator connections in the constructor and shared by every call and
	 * query this instance creates.
	 */
	private final Connection conn;
	private final JDBCStatements jdbc;
	private final Iterable<JDBCResource> jdbcResources;
	private final Maps maps;
	private final MultiMaps multiMaps;
	private final JDBCPagination pagination;
	private final RequestParameters requests;
	private final JDBCResourceStatements stmts;

	@Inject
	public JDBCResourcesProvider(final ResourceGeneratorConnections connections, JDBCStatements jdbc,
			RequestParameters requests, JDBCResourceStatements stmts, JDBCPagination pagination,
			ClauseBuilder clauseBuilder, Iterable<JDBCResource> jdbcResources) {
		this.conn = connections.getConnection();
		this.jdbc = jdbc;
		this.stmts = stmts;
		this.requests = requests;
		this.maps = Immutables.maps();
		this.multiMaps = Immutables.multiMaps();
		this.pagination = pagination;
		this.clauseBuilder = clauseBuilder;
		this.jdbcResources = jdbcResources;
	}

	@Override
	public BindableCall call(ResourceGeneratorMetadata metadata, HttpServletRequest request)
			throws SQLException, IOException {
		ImmutableMap<String, Object> parameters = parameters(metadata, request);

		return call(metadata, request, parameters);
	}

	@Override
	public BindableCall call(ResourceGeneratorMetadata metadata, HttpServletRequest request, ImmutableMap<String, Object> parameters)
			throws SQLException, IOException {
		Statement stmt = stmts.call(metadata);
		BindableCall call = null;
		// A RequestFileParameter value means the request carried an uploaded file, so the plain
		// call is wrapped in BindableCallWithORDSFileUpload on the same connection; otherwise the
		// plain call is used as is.
		boolean hasFileParameters = parameters.values().stream()
				.anyMatch(e -> (e instanceof RequestFileParameter));
		if(hasFileParameters) {
			call = new BindableCallWithORDSFileUpload(jdbc.call(conn, stmt),conn);
		}else {
			call = jdbc.call(conn, stmt);
		}
		// Binding happens here for both branches, so the caller receives a call with every parsed
		// parameter already bound.
		call.bind(parameters);

		return call;
	}

	@Override
	public ResourceGeneratorMetadata generatorMetadata(JDBCChosenResource chosenResource) {
		ResourceGeneratorMetadata metadata = null;
		// The first JDBCResource that returns non-null metadata wins, so the order of the injected
		// resources decides which one handles a resource that several could describe.
		for (JDBCResource jdbcResource : this.jdbcResources) {
			metadata = jdbcResource.generatorMetadata(chosenResource);
			if (metadata != null) {
				break;
			}
		}
		// No resource recognized the choice; this surfaces as an IllegalStateException rather than
		// a null return.
		if (metadata == null) {
			throw new IllegalStateException("Could not generate metadata for: " + chosenResource);
		}

		return metadata;
	}

	@Override
	public CallResults outboundParameters(ResourceGeneratorMetadata metadata, BindableCallResults results) {
		ImmutableMap.Builder<String, Object> params = maps.builder();
		ImmutableMultiMap.Builder<String, String> headers = multiMaps.builder();

		// Implicit outbound parameters the statement requires are added to the declared ones, so
		// their values are read even when the metadata never listed them.
		ResourceGeneratorMetadata withImplicits = withImplicitOutboundParameters(metadata, results.call().statement());
		for (ResourceGeneratorParameter parameter : withImplicits.parameters()) {
			// OUT and INOUT parameters are read back, since IN parameters carry no result; a null
			// result is dropped, so it adds no header and no value.
			if (ParameterAccess.IN != parameter.access()) {
				Object value = results.get(parameter.name(), parameter.type());
				if (value != null) {
					String alias = withImplicits.getAlias(parameter);
					// HEADER parameters go to the response headers as strings under their alias;
					// every other kind goes into the value map under its alias.
					if (ResourceGeneratorParameter.Kind.HEADER == parameter.kind()) {
						headers.add(alias, PrimitiveTypes.string(value));
					} else {
						params.add(alias, value);
					}
				}
			}
		}

		return new CallResultsImpl(headers.build(), params.build());
	}

	private ResourceGeneratorMetadata withImplicitOutboundParameters(ResourceGeneratorMetadata metadata,
			Statement stmt) {
		// Tracks whether any implicit parameter was added, so the original metadata instance is
		// returned when every implicit parameter name is already used.
		boolean changed = false;
		ResourceGeneratorMetadata.Builder<?> modified = metadata.modify();
		for (ResourceGeneratorParameter implicitParameter : ImplicitParameter.outbound(stmt)) {
			if (!metadata.uses(implicitParameter.name())) {
				modified.add(implicitParameter);
				changed = true;
			}
		}

		return changed ? modified.build() : metadata;
	}

	@Override
	public ImmutableMap<String, Object> parameters(ResourceGeneratorMetadata metadata, HttpServletRequest request)
			throws IOException {
		Iterable<? extends ResourceGeneratorParameter> resourceParameters = metadata.parameters();

		JSONDBUnmarshalEventHandler.Builder parameterHander = JSONDBUnmarshalEventHandlerImpl.builder();
		ImmutableMap.Builder<String, oracle.dbtools.raptor.datatypes.DataType> datatypeMap = this.maps.builder();

		// The parser is configured from the metadata before any parameter mapping: body parsing
		// mode from the call statement, the URI pattern, the statement text used for filtering,
		// and pagination.
		RequestParametersParser.Builder parser = this.requests.requestParser();
		parser.requestBodyParsing(requestBodyParsing(metadata));
		parser.pattern(metadata.pattern());
		parser.filterStatement(metadata.content().text());
		parser.pagination(metadata.pagination());
		Set<String> arrayParameters = new HashSet<>();
		for (ResourceGeneratorParameter parameter : resourceParameters) {
			ParameterAccess access = parameter.access();
			// Only IN and INOUT parameters are read from the request; each is reachable by its
			// alias, from a header for HEADER kinds and through URI aliasing otherwise.
			if (ParameterAccess.IN == access || ParameterAccess.INOUT == access) {
				String alias = metadata.getAlias(parameter);
				if (ResourceGeneratorParameter.Kind.HEADER == parameter.kind()) {
					parser.header(alias, parameter.name());
				} else {
					parser.uriAliasing(alias, parameter.name());
				}
				// Declared datatypes are keyed by alias, not bind name, and the finished map is
				// handed to the JSON unmarshal handler.
				if (parameter.datatype() != null) {
					datatypeMap.add(alias, parameter.datatype());
				}
				Class<?> type = parameter.type();
				// For an array type the parser gets the component type, and the name is recorded
				// so that all request values for it are collected below; for example a String[]
				// parameter receiving two values binds as a two-element Object[].
				if (type.isArray()) {
					parser.parameterType(parameter.name(), type.getComponentType());
					arrayParameters.add(parameter.name());
				} else {
					parser.parameterType(parameter.name(), type);
				}
			} else {
				// generated identity values can be referenced through their URI alias
				if (GeneratedIdentity.class == parameter.logicalType()) {
					parser.uriAliasing(metadata.getAlias(parameter), parameter.name());
				}
			}
		}
		// The implied payload property name is the alias of the metadata's implied root parameter,
		// or null when there is none.
		parser.impliedPayloadPropertyName(getImpliedPayloadPropertyName(metadata));
		parser.qbeJSONColumnName(getQBEJSONColumnName(metadata));
		parameterHander.dataTypeMap(datatypeMap.build());
		parser.add(parameterHander);
		RequestParametersParser requestParser = parser.build();

		MultiMap<String, ?> params = requestParser.parameters(request);
		ImmutableMap.Builder<String, Object> parameters = this.maps.builder();
		// A name counts as an array when the parser reports an array type or when it was recorded
		// above; any other name binds to the single value the multimap returns for it.
		for (String parameterName : params.keySet()) {
			Class<?> type = requestParser.parameterType(parameterName);
			if ((type != null && type.isArray()) || arrayParameters.contains(parameterName)) {
				Collection<?> values = params.values(parameterName);
				Object[] array = values.toArray(new Object[values.size()]);
				parameters.add(parameterName, (Object) array);
			} else {
				parameters.add(parameterName, (Object) params.get(parameterName));
			}
		}

		return parameters.build();
	}

	@Override
	public BindableQuery query(ResourceGeneratorMetadata metadata, HttpServletRequest request)
			throws SQLException, IOException {
		// The filtered and paginated statement is created first, then the parsed request
		// parameters are bound to it on the shared connection.
		Statement stmt = queryStatement(metadata, request);
		ImmutableMap<String, Object> parameters = parameters(metadata, request);
		BindableQuery query = jdbc.query(conn, stmt);
		query.bind(parameters);

		return query;
	}

	@Override
	public Statement queryStatement(ResourceGeneratorMetadata metadata, HttpServletRequest request) {
		Statement stmt = stmts.query(metadata);

		String jsonFilter = request.getParameter("q");
		// When the statement itself binds a parameter named q, it receives the raw filter text, so
		// the query-by-example rewrite runs only when the request has q and the statement does not
		// use it.
		boolean usesQueryParameter = stmt.usesParameter("q");
		String qbeColumnName = getQBEJSONColumnName(metadata);
		if (jsonFilter != null && !usesQueryParameter) {
			try {
				// When getQBEJSONColumnName finds a single JSON column the filter is built against
				// that column; otherwise the plain filter query is used.
				FilteredSQLQuery filteredQuery = qbeColumnName == null ? clauseBuilder.filterQuery(jsonFilter)
						: clauseBuilder.jsonFilterQuery(jsonFilter, qbeColumnName);

				Statement.Builder filtered = stmt.modify().content(filteredQuery.filterQuery(stmt.text()));
				// Each value produced by the filter becomes a declared statement parameter, typed
				// by its runtime class or left untyped when the value is null.
				for (Map.Entry<String, Object> parameter : filteredQuery.values().entrySet()) {
					String name = parameter.getKey();
					Object value = parameter.getValue();
					if (value == null) {
						filtered.parameter(name);
					} else {
						filtered.parameter(name, value.getClass());
					}
				}
				stmt = filtered.build();
			} catch (FilterSyntaxException e) {
				// A malformed filter is reported as a BadRequestException instead of propagating
				// the syntax exception.
				throw new BadRequestException(e);
			}
		}
		// Pagination runs after filtering, so it wraps the filtered statement, and it also runs
		// when no filter was given.
		stmt = this.pagination.paginate(stmt, metadata.pagination());

		return stmt;

	}

	private String getImpliedPayloadPropertyName(ResourceGeneratorMetadata metadata) {
		ResourceGeneratorParameter impliedRootParameter = metadata.impliedRootParameter();
		return (impliedRootParameter != null ? metadata.getAlias(impliedRootParameter) : null);
	}

	private String getQBEJSONColumnName(ResourceGeneratorMetadata metadata) {
		if (metadata instanceof JDBCTabularGeneratorMetadata) {
			JDBCTabularGeneratorMetadata tabularMetadata = (JDBCTabularGeneratorMetadata) metadata;
			JDBCTabularGeneratorMetadata.Column qbeJSONColumn = null;
			for (JDBCTabularGeneratorMetadata.Column column : tabularMetadata.columns()) {
				// Columns listed in ignoredFields and columns without a datatype never qualify.
				if (!tabularMetadata.ignoredFields().contains(column.name()) && (column.datatype() != null)
						&& (column.datatype().getDataTypeString() == "JSON")) {
					// A second match clears the choice and stops the scan, so a name is returned
					// only when exactly one column qualifies; zero or two or more matches give
					// null.
					if (qbeJSONColumn != null) {
						qbeJSONColumn = null;
						// 2 or more JSON columns, so no single column can be chosen.
						break;
					} else {
						qbeJSONColumn = column;
					}
				}
			}
			return qbeJSONColumn != null ? qbeJSONColumn.name() : null;
		}

		return null;
	}

	private RequestBodyParsing requestBodyParsing(ResourceGeneratorMetadata metadata) {
		// Body parsing is decided from the call statement for this metadata, even when the request
		// is served as a query.
		Statement stmt = stmts.call(metadata);

		return RequestBodyParsing.requestBodyParsing(stmt);
	}

	/**
	 * Outbound results of a call, split into response headers and other values, each keyed by
	 * alias.
	 */
	public interface CallResults extends ParameterResult {
		ImmutableMultiMap<String, String> headers();

		@Override
		ImmutableMap<String, Object> parameters();
	}

	/**
	 * Holds the two maps built by outboundParameters as they were passed in.
	 */
	private static class CallResultsImpl implements CallResults {
		private final ImmutableMultiMap<String, String> headers;
		private final ImmutableMap<String, Object> parameters;

		public CallResultsImpl(ImmutableMultiMap<String, String> headers, ImmutableMap<String, Object> parameters) {
			super();
			this.headers = headers;
			this.parameters = parameters;
		}

		@Override
		public ImmutableMultiMap<String, String> headers() {
			return this.headers;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("CallResultsImpl [headers=");
			builder.append(this.headers);
			builder.append(", parameters=");
			builder.append(this.parameters);
			builder.append("]");
			return builder.toString();
		}

		@Override
		public ImmutableMap<String, Object> parameters() {
			return this.parameters;
		}
	}

}
