/*
 * Collects every parameter of one servlet request into a single case-insensitive multimap, for
 * later binding. `parameters` gathers values in a fixed order: route or query values, configured
 * headers, the body (only for non-read methods), bind values from a `q` filter, then pagination
 * values. It then pins the current user and coerces values to their declared types. The nested
 * `Builder` records per-route settings and freezes them into an immutable parser. `Dependencies`
 * carries the shared collaborators, built once by the provider and reused by every builder and
 * parser.
 */
package oracle.dbtools.rest.requests;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import oracle.dbtools.common.immutables.ImmutableList;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.FormFields;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.cookies.HttpCookieHeaders;
import oracle.dbtools.http.dispatch.HasRoutePattern;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternMatch;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.json.marshal.JSONParameterUnmarshalEventHandler;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.servlet.EntityTag;
import oracle.dbtools.plugin.api.servlet.EntityTags;
import oracle.dbtools.query.filtering.ClauseBuilder;
import oracle.dbtools.query.filtering.impl.FilterSyntaxException;
import oracle.dbtools.query.filtering.impl.FilteredSQLQuery;
import oracle.dbtools.rest.RestServicesMessages;
import oracle.dbtools.rest.requests.marshal.JSONPayloadUnmarshalEventHandler;
import oracle.dbtools.rest.requests.marshal.JSONPayloadUnmarshalEventHandlerImpl;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;

import org.eclipse.jetty.server.MultiPartFormInputStream;

public class RequestParametersParserImpl implements RequestParametersParser {
    private final Dependencies deps;
    private final RoutePattern pattern;
    private final Map<String, String> headers;
	private final Map<String, Class<?>> parameterTypes;
	private final RequestBodyParsing requestBodyParsing;

	private final String filterStmt;
	private final PaginationMetadata pagination;
	/**
	 * Payload reader for JSON bodies, built with its own stream provider and this parser's
	 * unmarshal handler builder; `jsonPayload` reads through it rather than through `deps.json`.
	 */
	private final JSONPayload JSON;
	private final ParameterFiltering parameterFiltering;
	private final ObjectMapper mapper;
	private final String qbeJSONColumnName;

	private RequestParametersParserImpl(final Dependencies deps, final RoutePattern pattern,
			final Map<String, String> headers, final Map<String, String> uriAliasing,
			final Map<String, Class<?>> parameterTypes, final RequestBodyParsing requestBodyParsing,
			final String filterStmt,
			final PaginationMetadata pagination,
			final JSONPayloadUnmarshalEventHandler.Builder unmarshalHanderBuilder, String qbeJSONColumnName) {
		super();
		this.deps = deps;
		this.pattern = pattern;
		this.headers = headers;
		this.parameterTypes = parameterTypes;
		this.requestBodyParsing = requestBodyParsing;
		this.filterStmt = filterStmt;
		this.pagination = pagination;
		this.JSON = new JSONPayload(new JSONStreamsProvider(), Immutables.maps(), unmarshalHanderBuilder);
		this.mapper = new ObjectMapper();
		// The aliasing map goes into `ParameterFiltering`, which renames or filters both the URI
		// parameters and the body fields before they are merged.
		this.parameterFiltering = new ParameterFiltering(uriAliasing);
		this.qbeJSONColumnName = qbeJSONColumnName;
	}

	@Override
    public MultiMap<String,?> parameters(final HttpServletRequest request) throws IOException {
    	// Later sources are appended to earlier ones under the same case-insensitive name, so a
    	// name such as `id` given in both query and body yields two values.
    	final ImmutableMultiMap.Builder<String, Object> parameters = Immutables.multiMaps().caseInsensitiveBuilder();

		// URI parameters
		final MultiMap<String, ?> uriParameters = uriParameters(request);
		parameters.add(uriParameters);

		// Header parameters
		final MultiMap<String, ?> headerParameters = headerParameters(request);
		parameters.add(headerParameters);

		// Body parameters
		if (!isRead(request)) {
			final MultiMap<String, ?> bodyParameters = bodyParameters(request);
			parameters.add(bodyParameters);
		}

		// Filter parameters
		final Map<String, ?> filterParameters = filterParameters(request);
		parameters.add(filterParameters);

		// Pagination parameters
		final Map<String, ?> paginationParameters = paginationParameters(request);
		parameters.add(paginationParameters);

		// Container-specified user
		final String currentUser = request.getRemoteUser();
		// The current-user entry is removed or overwritten here, so a value supplied under that
		// name by the query, headers or body never reaches the result; only `getRemoteUser` can
		// supply it.
		if (currentUser == null)
			parameters.remove(CURRENT_USER);
		else
			parameters.set(CURRENT_USER, currentUser);

    	// Type coercion runs last so that it covers values from every source, including the
    	// current user.
    	return coerceTypes(parameters.build());
    }

	@Override
	public Class<?> parameterType(final String parameterName) {
		return this.parameterTypes.get(parameterName);
	}

    private MultiMap<String,?> uriParameters(final HttpServletRequest request){
    		// Uses the builder's pattern if one was set, otherwise the pattern of the dispatch
    		// score on the request.
    		final RoutePattern pattern = pattern(request);
    		final MultiMap<String,?> uriParams;
    		// Without any pattern, only query-string parameters are available; with one, the
    		// match's parameters are used.
    		if (pattern == null)
    			uriParams = UriRequest.uriRequest(request).getQueryParameters();
    		else {
    			final RoutePatternMatch match = pattern.matches(request);
    			uriParams = match.parameters();
    		}
    		return parameterFiltering.filter(uriParams).build();
    }

	private RoutePattern pattern(final HttpServletRequest request) {
		RoutePattern pattern = this.pattern;
		if (pattern == null) {
			// A missing attribute or a score that does not implement `HasRoutePattern` leaves the
			// result null.
			final DispatchScore score = (DispatchScore) request.getAttribute("oracle.dbtools.http.servlet.dispatch.score");
			if (score instanceof HasRoutePattern)
				pattern = ((HasRoutePattern)score).pattern();
		}
		return pattern;
	}

	/**
	 * Picks one body strategy from the content type and the parsing mode. Form data under
	 * AUTOMATIC or JSON becomes fields. A JSON body under AUTOMATIC is parsed into fields.
	 * Multipart bodies are split into text fields and file binds in any mode. Every other case
	 * binds the body as a whole through `requestBodyParsing.bind`. Form data under another mode
	 * falls through to the multipart check and then to the whole-body bind.
	 */
	private MultiMap<String, ?> bodyParameters(final HttpServletRequest request) throws IOException {
    	final boolean isForm = isFormData(request);
    	final boolean isMultipart = isMultipart(request);
		final boolean isJson = isJson(request);

		Map<String,Object> fields = null;
		Map<String,Object> bodyBinds = null;
		// Starts empty so that the final branch, which yields only binds, still hands the filter a
		// map.
		fields = Immutables.maps().empty();
		if (isForm && (requestBodyParsing == RequestBodyParsing.AUTOMATIC || requestBodyParsing == RequestBodyParsing.JSON)){
			fields = requestBodyParsing == RequestBodyParsing.JSON ? (fields = fieldsAsJsonBind(formFields(request))) : formFields(request);
		} else if (isJson && requestBodyParsing == RequestBodyParsing.AUTOMATIC) {
			fields = jsonPayload(request);
		} else if (isMultipart) {
			Map<String,Object> multipartFields = new LinkedHashMap<>();
			Map<String,Object> files = new LinkedHashMap<>();
			final MultiPartFormInputStream multipartForm = new MultiPartFormInputStream(request.getInputStream(), request.getContentType(), null, null);
			for(final Part part : multipartForm.getParts()){
				// A part counts as a file only when its name, submitted file name and content type
				// are all present; for example, a part with a file name but no content type is
				// read as a text field.
				final boolean isFile = null != part.getName() && null != part.getSubmittedFileName() && null != part.getContentType();
				if( !isFile) {
					final String name = part.getName();
					String value = null;
					try (InputStream text = part.getInputStream()) {
						value = StreamCopy.string(text);
					}
					// Parts whose text comes back null are dropped rather than bound as null.
					if (null != value)
						multipartFields.put(name,value);
				} else {
					files.putAll(requestBodyParsing.bind(part));
				}
			}
			// Under JSON mode the text fields collapse into one JSON string, while file parts stay
			// as separate binds.
			fields = requestBodyParsing == RequestBodyParsing.JSON ? (fields = fieldsAsJsonBind(multipartFields)) : multipartFields;
			bodyBinds = files;
		} else{
			bodyBinds = requestBodyParsing.bind(request);
		}

        // The content type is set after filtering, and binds are set after that. A bind therefore
        // replaces any same-named field, and the content-type entry is present even when the
        // header is absent.
        ImmutableMultiMap.Builder<String,Object> parameters = parameterFiltering.filter(fields);
		parameters.set(ImplicitParameter.CONTENT_TYPE.parameterName(), request.getContentType());
		
		if (bodyBinds != null){
			for (Map.Entry<String, Object> bind : bodyBinds.entrySet()) {
				parameters.set(bind.getKey(), bind.getValue());
			}
		}
        return parameters.build();
	}

	/**
	 * Rebuilds the map entry by entry and keeps the order. Only names with a type registered
	 * through `Builder.parameterType` are converted. For example, if `id` is declared as an
	 * integer type and the value `"abc"` cannot be converted, the `IllegalArgumentException`
	 * becomes a bad request naming `id`.
	 */
	private MultiMap<String,?> coerceTypes(final ImmutableMultiMap<String, Object> parameters) {
		final ImmutableMultiMap.Builder<String, Object> coerced = Immutables.multiMaps().caseInsensitiveBuilder();
		for (Map.Entry<String, Object> entry : parameters.entries()) {
			final String name = entry.getKey();
			Object value = entry.getValue();
			final Class<?> type = parameterType(name);
			if (type != null) {
				try {
					value = PrimitiveTypes.valueOf(value, type);
				} catch (IllegalArgumentException e) {
					throw new BadRequestException(e, Reason.reason(REQUEST,
							RestServicesMessages.from("INVALID_REQUEST_PARAMETER_VALUE", name, e.getMessage())));
				}
			}
			coerced.add(name, value);
		}

		return coerced.build();
	}

	/**
	 * Filter bind values are produced only when the request has a `q` parameter and a filter
	 * statement was configured. Otherwise the result is an empty map.
	 */
	private Map<String, ?> filterParameters(final HttpServletRequest request) {
		Map<String, Object> filterParameters = Immutables.maps().empty();
		final String jsonFilter = request.getParameter("q");
		if (jsonFilter != null && filterStmt != null) {
			try {
				final FilteredSQLQuery filteredQuery;
				// A configured QBE column switches to the JSON-column variant of the filter query.
				if (qbeJSONColumnName == null) {
					filteredQuery = this.deps.filters.filterQuery(jsonFilter);
				} else {
					filteredQuery = this.deps.filters.jsonFilterQuery(jsonFilter,qbeJSONColumnName);
				}
				filterParameters = filteredQuery.values();
			} catch (FilterSyntaxException e) {
				// Malformed filter syntax is reported as a bad request with no reason entries
				// attached.
				throw new BadRequestException(e, new Reason[0]);
			}
		}
		return filterParameters;
	}
	
	/**
	 * Keeps one value per field name, the one `FormFields.get` returns.
	 */
	private Map<String, Object> formFields(final HttpServletRequest request) {
		final FormFields fields = new FormFields(request);
		ImmutableMap.Builder<String, Object> results = Immutables.maps().builder();
		for (String name : fields) {
			final String value = fields.get(name);
			results.add(name, value);
		}
		return results.build();
	}

	/**
	 * Serialises the whole field map with Jackson into one JSON object, for example fields `a=1`,
	 * `b=2` become the text `{"a":"1","b":"2"}`. It then returns a one-entry map holding that text
	 * under the BODY_JSON implicit parameter name.
	 */
	private Map<String,Object> fieldsAsJsonBind(final Map<String, Object> fields) throws JsonProcessingException {
		final StringBuilder jsonFields = new StringBuilder(this.mapper.writeValueAsString(fields)); 
    	ImmutableMap.Builder<String,Object> results = Immutables.maps().builder();
		results.add(ImplicitParameter.BODY_JSON.parameterName(), jsonFields);
    	return results.build();
	}

    /**
     * Walks the configured header-to-parameter mapping; each mapping may add several values, one
     * per occurrence of the header.
     */
    private MultiMap<String,?> headerParameters(final HttpServletRequest request){
    	final ImmutableMultiMap.Builder<String,Object> parameters = Immutables.multiMaps().builder();
    	for (final Map.Entry<String, String> header : headers.entrySet()) {
    		final String headerName = header.getKey();
    		final String parameterName = header.getValue();
    		try {
	    		// Names that `HttpHeader` does not recognise make `getEnum` throw
	    		// `IllegalArgumentException`. The empty catch below absorbs it, so such headers
	    		// are copied verbatim.
	    		final HttpHeader httpHeader = HttpHeader.getEnum(headerName);
	    		switch (httpHeader) {
	    		case IF_MATCH:
	    		case ETAG:
	    		case IF_NONE_MATCH:
	    			// Entity-tag headers are parsed, and only the tag's value is bound. The
	    			// `continue` then skips the raw copy, so nothing is bound when parsing returns
	    			// null.
	    			final String etagText = request.getHeader(headerName);
	    			try {
		    			final EntityTag etag = this.deps.entityTags.parse(etagText);
		    			if (etag != null)
			    			parameters.add(parameterName, etag.value());
		    			continue;
	    			} catch (IllegalStateException e) {
	    				throw new BadRequestException(e,
	    						Reason.reason(REQUEST, RestServicesMessages.from("INVALID_ETAG_HEADER_FORMAT", headerName, etagText)));
	    			}
				default:
					break;
	    		}
    		} catch (IllegalArgumentException e) {}
			// Cookie headers pass each value through the request's `HttpCookieHeaders` service
			// before binding; other headers are bound as sent.
			HttpCookieHeaders cookieHeaders = HttpHeader.COOKIE.matches(headerName)
					? ServletRequests.getInstance().services(request).acquire(HttpCookieHeaders.class)
					: null;

    		final Enumeration<String> values = request.getHeaders(headerName);
    		while (values.hasMoreElements()) {
    			final String next = values.nextElement();
    			final Object obj = cookieHeaders == null ? next : cookieHeaders.filter(next);
				parameters.add(parameterName, obj);
    		}
    	}
    	return parameters.build();
    }

	private boolean isFormData(final HttpServletRequest request) {
		final ContentType requestContentType = requestContentType(request);
		return ContentTypes.FORM_DATA.matches(requestContentType);
	}

	private boolean isMultipart(final HttpServletRequest request) {
		final ContentType requestContentType = requestContentType(request);
		return ContentType.isMultipart(requestContentType);
	}

	private boolean isJson(final HttpServletRequest request) {
		final ContentType requestContentType = requestContentType(request);
		// A request with no content type is never treated as JSON.
		return requestContentType != null
				&& requestContentType.matches(ContentTypes.JSON, ContentTypes.JSON_MERGE_PATCH);
	}

	private boolean isRead(final HttpServletRequest request) {
		final String method = request.getMethod();
		return HttpMethod.isRead(method);
	}

	private Map<String,Object> jsonPayload(final HttpServletRequest request) throws IOException {
		final ServletInputStream body = request.getInputStream();
		// The body stream is closed in `finally` so that it is released even when JSON parsing
		// fails.
		try {
			return this.JSON.read(body);
		} finally {
			body.close();
		}
	}
    
    private Map<String, ?> paginationParameters(final HttpServletRequest request){
		// Pagination values are added only when pagination metadata exists and its strategy is not
		// NOT_PAGINATED.
		if (this.pagination != null && PaginationStrategy.NOT_PAGINATED != this.pagination.type())
			return deps.pagination.paginationParameters(this.pagination, request);
		return Immutables.maps().empty();
	}

    private ContentType requestContentType(final HttpServletRequest request) {
		return ContentType.contentType(request.getContentType());
	}

	private static final String CURRENT_USER = ImplicitParameter.CURRENT_USER.parameterName();
	private static final String REQUEST = "request";

	/**
	 * Collaborators shared by every parser the provider creates. `json` wraps the injected streams
	 * here, while each parser builds its own `JSONPayload` for body reading.
	 */
	static class Dependencies {
    	final JSONPayload json;
    	final ClauseBuilder filters;
    	final JDBCPagination pagination;
    	final EntityTags entityTags;

		Dependencies(final JSONStreams json,
				final ClauseBuilder filters,
				final JDBCPagination pagination,
				final EntityTags entityTags) {
			super();
			this.json = new JSONPayload(json, Immutables.maps());
			this.filters = filters;
			this.pagination = pagination;
			this.entityTags = entityTags;
		}
    }

	/**
	 * Mutable per-route configuration; each setter returns the builder for chaining. Unset values
	 * stay null: no pattern means a lookup on the request's dispatch score, and no filter
	 * statement means `q` is ignored. No pagination means no pagination values, and no QBE column
	 * means the plain filter query.
	 */
	static class Builder implements RequestParametersParser.Builder {
		private final transient Dependencies deps;
		private RoutePattern pattern;
		private RequestBodyParsing parseBody;
		private PaginationMetadata pagination;
		private String filterStmt;
		private final ImmutableMap.Builder<String, String> headers;
		private final ImmutableMap.Builder<String, Class<?>> parameterTypes;
		private final ImmutableList.Builder<JSONParameterUnmarshalEventHandler.Builder> parameterHandlerBuilders;
		private final ImmutableMap.Builder<String, String> uriAliasing;
		private String impliedPayloadPropertyName;
		private String qbeJSONColumnName;

		Builder(final Dependencies deps) {
			super();
			this.deps = deps;
			this.headers = Immutables.maps().builder();
			this.parameterTypes = Immutables.maps().builder();
			this.parameterHandlerBuilders = Immutables.lists().builder();
			this.uriAliasing = Immutables.maps().builder();
			this.impliedPayloadPropertyName = null;
		}

		@Override
		public RequestParametersParserImpl.Builder add(JSONParameterUnmarshalEventHandler.Builder parameterHander) {
			this.parameterHandlerBuilders.add(parameterHander);
			return this;
		}
	
		@Override
		public RequestParametersParser build(){
			final Map<String, String> uriAliasing = this.uriAliasing.build();
			// The collected parameter handler builders and the implied payload property name are
			// folded into one unmarshal builder. The constructor passes that builder to the
			// parser's `JSONPayload`.
			final JSONPayloadUnmarshalEventHandlerImpl.Builder unmarshalEventBuilder = JSONPayloadUnmarshalEventHandlerImpl.builder()
			                                                                                                               .parameterHandlerBuilders(this.parameterHandlerBuilders.build());
			unmarshalEventBuilder.impliedPayloadPropertyName(this.impliedPayloadPropertyName);
			// The collection builders are built here, so changes made to this builder after
			// `build` are not reflected in the returned parser.
			return new RequestParametersParserImpl(this.deps, this.pattern, this.headers.build(), uriAliasing, this.parameterTypes.build(),
					this.parseBody, this.filterStmt, this.pagination,
			                                                                                                               unmarshalEventBuilder, this.qbeJSONColumnName);
		}

		@Override
		public RequestParametersParserImpl.Builder filterStatement(String filterStatement) {
			this.filterStmt = filterStatement;
			return this;
		}

		@Override
		public RequestParametersParserImpl.Builder header(CharSequence header, String parameterName) {
			this.headers.add(header.toString(), parameterName);
			return this;
		}

		@Override
		public RequestParametersParserImpl.Builder pagination(PaginationMetadata pagination) {
			this.pagination = pagination;
			return this;
		}

		@Override
		public RequestParametersParserImpl.Builder parameterType(String parameterName, Class<?> type) {
			this.parameterTypes.add(parameterName, type);
			return this;
		}

		@Override
		public RequestParametersParserImpl.Builder requestBodyParsing(RequestBodyParsing requestBodyParsing) {
			this.parseBody = requestBodyParsing;
			return this;
		}
		
		@Override
		public RequestParametersParserImpl.Builder pattern(RoutePattern pattern) {
			this.pattern = pattern;
			return this;
		}

		@Override
		public RequestParametersParserImpl.Builder uriAliasing(CharSequence aliasing, String name) {
			this.uriAliasing.add(aliasing.toString(),name);
			return this;
		}

		@Override
		public Builder impliedPayloadPropertyName(String impliedPayloadPropertyName) {
			this.impliedPayloadPropertyName = impliedPayloadPropertyName;
			return this;
		}

		@Override
		public Builder qbeJSONColumnName(String qbeJSONColumnName) {
			this.qbeJSONColumnName = qbeJSONColumnName;
			return this;
		}
	}

}
