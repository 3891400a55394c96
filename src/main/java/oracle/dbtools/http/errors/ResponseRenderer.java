/*
 * Writes an HTTP response for a request. With no error it restores the headers of the normal
 * response; with a Throwable it produces an error response. A Builder collects the log, timestamp,
 * request id, format, tracing settings and error, and the constructor maps the error once through
 * the shared mapper into a ServletResponseException. service() resets the uncommitted response and
 * copies back the headers that must survive. It then calls the mapped exception's service() and,
 * if that wrote no body, picks an HTML, JSON or GraphQL renderer. Each renderer reads the status
 * already on the response and the outer instance's fields, and builds its whole body in memory so
 * Content-Length is set before any bytes are written.
 */
package oracle.dbtools.http.errors;

import jakarta.json.Json;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonWriter;
import jakarta.json.JsonWriterFactory;
import jakarta.json.stream.JsonGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.errors.Problem;
import oracle.dbtools.common.headers.HttpHeaderValue;
import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.http.HttpErrorCodes;
import oracle.dbtools.common.identifiers.RequestIdentifier;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.locale.LocalePreference;
import oracle.dbtools.common.locale.LocalePreferences;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Template;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.Throwables;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.http.CustomHttpHeader;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.HttpStatusCode;
import oracle.dbtools.http.entities.Entities;
import oracle.dbtools.http.entities.EntityHeaders;
import oracle.dbtools.http.servlet.HasServletResponse;
import oracle.dbtools.http.servlet.ServletResponseState;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.errors.ProductErrorMessage;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.logging.Log;

//
// Generates a servlet response
//
public class ResponseRenderer implements HasServletResponse {
	/**
	 * Null when there is no error; then nothing is mapped, and the status left on the response
	 * alone decides what is rendered.
	 */
	private final ServletResponseException error;
	/**
	 * Given to ExternalErrorPages to look up a status and locale specific HTML template before the
	 * bundled one is used.
	 */
	private final Path externalErrorsFolder;
	private final ErrorResponseFormat format;
	private final boolean isPlsqlGatewayCall;
	private final boolean isGraphQLResponse;
	private final Log log;
	private final RequestIdentifier requestId;
	private final Instant timestamp;
	/**
	 * Collected log text, shown only when tracing is enabled; may be null.
	 */
	private final CharSequence trace;
	private final TracingStatus tracing;

	// Prefer to use a builder to construct a ResponseRenderer
	private ResponseRenderer(final Log log, final ErrorResponseFormat format, final boolean isPlsqlGatewayCall,
			final TracingStatus tracing, final Path externalErrorsFolder, final Instant timestamp,
			final RequestIdentifier requestId, final CharSequence trace, final Throwable error,
			final boolean isGraphQLResponse) {
		super();
		this.log = log;
		this.format = format;
		this.isPlsqlGatewayCall = isPlsqlGatewayCall;
		this.tracing = tracing;
		this.externalErrorsFolder = externalErrorsFolder;
		this.timestamp = timestamp;
		this.requestId = requestId;
		this.trace = trace;
		this.isGraphQLResponse = isGraphQLResponse;
		// Mapping here means every later use sees a ServletResponseException or null. The mapper
		// returns an error that already is one unchanged, so modify().build() does not wrap it a
		// second time.
		this.error = error == null ? null : ERROR_MAPPER.mapError(error);
	}

	//
	// Returns a builder based on this ResponseRenderer. Can be used as:
	// ResponseRenderer original = ...;
	// ResponseRenderer modified = original.modify().error(ex).otherValues(...).build();
	//
	public Builder modify() {
		// Hands the already mapped error back to the builder; building again keeps it as is
		// because mapping returns ServletResponseException instances unchanged.
		return new Builder(log, timestamp, requestId).format(format).isPlsqlGatewayCall(isPlsqlGatewayCall)
				.trace(trace).tracing(tracing).error(error).externalErrorsFolder(externalErrorsFolder)
				.isGraphQLResponse(isGraphQLResponse);
	}

	@Override
	public boolean service(final ServletRequest req, final ServletResponse resp)
			throws ServletException, IOException {
		// The casts assume an HTTP servlet container; any other request or response type fails
		// here with ClassCastException.
		final HttpServletRequest request = (HttpServletRequest) req;
		final HttpServletResponse response = (HttpServletResponse) resp;
		final ResponseFlusher flusher = new ResponseFlusher(log, request);
		// A committed response can no longer change status or headers, so only an uncommitted one
		// is rebuilt here.
		if (!response.isCommitted()) {
			try {
				// preserve required headers -- default all headers if no error
				final EntityHeaders existingHeaders = preserveHeaders(response);
				response.reset(); // reset: clear headers, status code, buffer, but not committed status
				// reset() dropped these headers as well, so they are added back before the
				// exception or a renderer sets anything else.
				for (final Map.Entry<? extends CharSequence, String> entry : existingHeaders.entries()) {
					final String header = entry.getKey().toString();
					final String value = entry.getValue();
					response.addHeader(header, value);
				}
				// A null error goes straight to the method and status checks. A true result from
				// the exception means it produced the body itself, so it is flushed and no
				// renderer runs.
				final boolean hasBody = error == null ? false : error.service(request, response);
				if (hasBody) {
					flusher.flushBuffer(response);
					return true;
				}
				final String method = request.getMethod();
				// HEAD and OPTIONS never get a body, only an explicit zero Content-Length; the
				// status and headers are flushed.
				if (HttpMethod.HEAD.equals(method) || HttpMethod.OPTIONS.equals(method)) {
					response.setContentLength(0);
					flusher.flushBuffer(response);
					return false;
				}
				// Read back from the response, so the value set by the exception's service(), or
				// the one left after reset, decides whether a body is rendered.
				final int status = response.getStatus();
				if (HttpStatusCode.hasBody(status)) {
					// The format held by this renderer (AUTO unless the builder set another) is
					// resolved against the request.
					final ErrorResponseFormat format = this.format.choose(request);					
					// The GraphQL flag wins over whatever format the request resolved to.
					if (ErrorResponseFormat.GRAPHQL == format|| isGraphQLResponse) {
						final GraphQLRenderer renderer = new GraphQLRenderer();
						renderer.render(request, response);
					} else if (ErrorResponseFormat.JSON == format) {
						final JSONRenderer renderer = new JSONRenderer();
						renderer.render(request, response);
					} else {
						final HTMLRenderer renderer = new HTMLRenderer();
						renderer.render(request, response);
					}
				}
				flusher.flushBuffer(response);
				// True is returned even when the status allows no body, as long as the flush
				// completed.
				return true;
			} catch (IOException e) {
				// flushing/writing error occurred, eg broken pipe
				flusher.handleIOException(response, e);
				// Returns false after the flusher has handled the failed write.
				return false;
			}
		} else if (error != null) {
			final String message = "Could not generate servlet response from: " + error
					+ " because response was already committed";
			// A BadRequestException is logged at fine level; any other error is logged as severe.
			// Both are then rethrown.
			if (error instanceof BadRequestException) {
				log.fine(message);
				log.fine(error);
			} else {
				log.severe(message);
				log.severe(error);
			}
			// Wrapping the error in a ServletException passes it to the container, since it can no
			// longer be written into this response.
			throw new ServletException(error);
		} else { // error == null
			return false;
		}
	}

	// Determines whether headers from the current response need to be
	// preserved in an error response. If there was no error, they need to
	// be preserved. In case of an error we only preserve the relative
	// context path, which is needed to determine the correct redirect URI in
	// error responses.
	private EntityHeaders preserveHeaders(final HttpServletResponse response) {
		if (error == null) {
			return headers(response);
		} else {
			final EntityHeaders.Builder headers = Entities.headers();
			// With an error, only the internal context path survives. Example: content type and
			// custom headers from the failed response are dropped, while the context path set by
			// an earlier stage is kept for redirect resolution.
			final String contextPathValue = InternalHeaders.CONTEXT_PATH.get(response);
			if (contextPathValue != null) {
				headers.add(InternalHeaders.CONTEXT_PATH.toString(), contextPathValue);
			}
			return headers.build();
		}
	}

	private EntityHeaders headers(HttpServletResponse response) {
		final EntityHeaders.Builder headers = Entities.headers();
		// Only a ServletResponseState exposes its header names and values. Any other response type
		// yields an empty set, so even without an error no headers are restored.
		if (response instanceof ServletResponseState) {
			final ServletResponseState state = ((ServletResponseState) response);
			for (final String header : state.getHeaderNames()) {
				for (final String value : state.getHeaders(header)) {
					headers.add(header, value);
				}
			}
		}
		return headers.build();
	}

	private int status(final HttpServletResponse response) {
		return response.getStatus();
	}

	private UriRequest uriRequest(final ServletRequest req, final ServletResponse resp) {
		final HttpServletRequest request = ((HttpServletRequest) req);
		final HttpServletResponse response = ((HttpServletResponse) resp);
		final UriRequest uri = UriRequest.uriRequest(request);
		// When the internal context path header is present, it replaces the request's context
		// path, so sign-in redirects resolve against it.
		if (response instanceof ServletResponseState) {
			final String contextPath = InternalHeaders.CONTEXT_PATH.get(response);
			if (contextPath != null) {
				return uri.modify().contextPath(contextPath).build();
			}
		}
		return uri;
	}

	//
	// Items needed for implementing the different response marshallers
	//
	private class HTMLRenderer {
		/**
		 * May return null for a status or locale without an external page; errorTemplate then
		 * falls back to the bundled error.html.
		 */
		private final ExternalErrorPages externalErrorPages;

		/**
		 * Placeholder names filled into the error and debug templates.
		 */
		private static final String DEBUG = "debug";
		private static final String LOG = "log";
		private static final String PRODUCT_ERROR_CODE = "productErrorCode";
		private static final String REASONS = "reasons";
		private static final String REQUEST_ID = "requestId";
		private static final String STACK_TRACE = "stackTrace";
		private static final String STATUS_CODE = "statusCode";
		private static final String STATUS_MESSAGE = "statusMessage";
		private static final String TIME_STAMP = "timeStamp";
		private static final String UNAUTHORIZED = "unauthorized";

		private HTMLRenderer() {
			this.externalErrorPages = new ExternalErrorPages(ResponseRenderer.this.log, externalErrorsFolder);
		}

		void render(final HttpServletRequest request, final HttpServletResponse response)
				throws IOException {
			final int status = ResponseRenderer.this.status(response);
			final UriRequest uri = uriRequest(request, response);
			// Sign-in is offered only when an error exists and it is not a
			// PlainUnauthorizedException.
			final boolean supportsSignIn = supportsSignIn(error);
			final LocalePreference localePreference = LocalePreferences.INSTANCE.preference(request);
			// The reason header is added before the template check, so it is sent even when no
			// HTML body follows.
			renderErrorReason(localePreference, response);
			final Template errorTemplate = errorTemplate(status, localePreference);
			// Without a template, or when the status allows no body, only headers are sent.
			if (HttpStatusCode.hasBody(status) && (errorTemplate != null)) {
				response.setContentType(ContentTypes.HTML.mediaType());
				final String reasons = reasons(localePreference,
						error == null ? Iterables.<oracle.dbtools.common.errors.Reason> empty()
								: ResponseRenderer.this.error.reasons());
				final String unauthorized = unauthorized(localePreference, uri, status, supportsSignIn);
				final String timeStamp = ResponseRenderer.this.timestamp.toString();
				final String requestId = ResponseRenderer.this.requestId.toString();
				// With no error, the problem is derived from the status code alone; otherwise it
				// comes from the mapped error. In both cases it is stamped with this request's id.
				final Problem.Instance problem = error == null
						? HttpErrorCodes.of(status).asProblem(ResponseRenderer.this.requestId)
						: ResponseRenderer.this.error.problem().with(ResponseRenderer.this.requestId);
				// A missing product id becomes an empty string so the template placeholder still
				// receives a value.
				final String productErrorCode = problem.id() == null ? "" : problem.id().toString();
				// On standalone debug trace will not exist. Setting empty trace to be consistent with behavior when nothing has been logged
				final String trace = ResponseRenderer.this.trace == null ? "" : ResponseRenderer.this.trace.toString();	
				final String debug = debug(localePreference, trace, error);
				final String html = errorTemplate.encode(
						STATUS_CODE, Integer.toString(status),
						STATUS_MESSAGE, HttpStatusCode.message(status),
						TIME_STAMP, timeStamp,
						REQUEST_ID, requestId,
						PRODUCT_ERROR_CODE, productErrorCode,
						REASONS, reasons,
						UNAUTHORIZED, unauthorized,
						DEBUG, debug
				);
				writeHtml(html, response, problem);
			}
		}

		private String debug(final LocalePreference localePreference, final String traceLog, final Throwable error)
				throws IOException {
			// With tracing disabled, the debug block is empty, so neither log text nor stack trace
			// reaches the page.
			if (TracingStatus.ENABLED == tracing) {
				final Template debugTemplate = debugTemplate(localePreference);
				// Both the stack trace and the trace log are HTML-escaped before insertion,
				// because they can contain markup characters.
				final String stackTrace = error == null ? "" : escapeHtml(Throwables.stackTrace(error));
				final String html = debugTemplate.encode(
						LOG, escapeHtml(traceLog), 
						STACK_TRACE, stackTrace);
				return html;
			} else {
				return "";
			}
		}

		private Template debugTemplate(final LocalePreference localePreference) throws IOException {
			return template("debug.html");
		}

		private Template errorTemplate(final int status, final LocalePreference localePreference) throws IOException {
			Template template = externalErrorPages.template(status, localePreference);
			if (template == null) {
				template = template("error.html");
			}
			return template;
		}

		private String escapeHtml(final String text) {
			return Text.escapeHtml(text);
		}

		private String normalizeNewlines(final String value) {
			// Substitute as following:
			// 1. Pattern: \r\n, Replace: space
			// 2. Pattern: \n, Replace: space
			String normalized = value.replace("\r\n", " ");
			// Runs after the CRLF pass, so "a\r\nb" becomes "a b" with one space rather than two;
			// a lone carriage return is kept.
			normalized = normalized.replace('\n', ' ');
			return normalized;
		}

		private String reasons(final LocalePreference localePreference,
				final Iterable<? extends oracle.dbtools.common.errors.Reason> reasons) throws IOException {
			final Template reasonTemplate = reasonTemplate(localePreference);
			// Output is escaped and safe. There is no way to inject anything meaningful.
			final StringBuilder reasonsText = new StringBuilder();
			// Each reason fills reason.html once with its escaped target and localized text; an
			// empty iterable yields an empty string.
			for (final oracle.dbtools.common.errors.Reason reason : reasons) {
				reasonsText.append(reasonTemplate.encode(
						"target", escapeHtml(reason.target()), 
						"reason", escapeHtml(reason.toString(localePreference))));
			}
			// Output is escaped and safe. There is no way to inject anything meaningful.
			final String reasonsHtml = reasonsText.toString();
			return reasonsHtml;
		}

		private Template reasonTemplate(final LocalePreference localePreference) throws IOException {
			return template("reason.html");
		}

		//
		// Translates the error's reasons into an error reason header
		//
		private void renderErrorReason(final LocalePreference localePreference,
				final HttpServletResponse response) {
			Iterator<oracle.dbtools.common.errors.Reason> reasons;
			if (error == null) {
				reasons = Iterators.empty();
			} else {
				reasons = error.reasons().iterator();
			}
			// No header is added when there are no reasons.
			if (reasons.hasNext()) {
				final List<HttpHeaderValue> allErrors = new ArrayList<HttpHeaderValue>();
				while (reasons.hasNext()) {
					// A fresh builder for each reason yields one header value per reason; the
					// values are later joined with ", ".
					HttpHeaderValue.Builder errors = HttpHeaderValue.builder();
					final oracle.dbtools.common.errors.Reason reason = reasons.next();
					String error = reason.target();

					// Reasons without a target are skipped, description included. Example: targets
					// "pool" and "" produce a single value, carrying error=pool.
					if (!NullOrEmpty.nullOrEmpty(error)) {
						errors.parameter("error", error);
						// Header values cannot contain line breaks, so newlines in the localized
						// text become spaces; an empty result leaves out error_description.
						String description = normalizeNewlines(reason.toString(localePreference));
						if (!NullOrEmpty.nullOrEmpty(description)) {
							errors.extendedParameter("error_description", description);
						}
						allErrors.add(errors.build());
					}
				}
				response.addHeader(CustomHttpHeader.ERROR_REASON.text(), Iterables.join(allErrors, ", "));
			}
		}

		private boolean supportsSignIn(final ServletResponseException error) {
			return (error != null) && !(error instanceof PlainUnauthorizedException);
		}

		/**
		 * The relative name resolves against this class's package, and the template is read from
		 * the resource on every call; try-with-resources closes the stream.
		 */
		private Template template(final String path) throws IOException {
			try (InputStream in = getClass().getResourceAsStream(path)) {
				final String text = IOStreamsProvider.getInstance().asString(in);
				final Template template = new Template(text);
				return template;
			}
		}

		private String unauthorized(final LocalePreference localePreference, UriRequest uri, final int status,
				final boolean supportsSignIn) throws IOException {
			// Only a 401 response with sign-in support gets a redirect link; every other case
			// contributes an empty string.
			if ((401 == status) && supportsSignIn) {
				final Template unauthorized = template("unauthorized.html");
				final StringBuilder redirect = new StringBuilder();
				redirect.append(uri.resolveLocation("^/sign-in/"));
				redirect.append("?r=");
				String path = uri.getPathInfo();
				// The leading slash is dropped before encoding, so a path of /hr/emp is passed as
				// hr/emp.
				if (path.startsWith("/")) {
					path = path.substring(1);
				}
				redirect.append(URLEncoding.encode(path));
				String queryString = uri.getQueryString();
				// The question mark and the query are both encoded, so the whole original target
				// stays inside the r parameter. Example: /hr/emp with query a=1 gives r= followed
				// by the encoded hr/emp, the encoded ? and the encoded a=1.
				if (queryString != null) {
					// encode needed for eg hash
					redirect.append(URLEncoding.encode("?"));
					redirect.append(URLEncoding.encode(queryString));
				}
				return unauthorized.encode("redirect", redirect.toString());
			} else {
				return "";
			}
		}

		//
		// Finalizers that write response bodies according to desired format
		//
		private void writeHtml(final String html, final HttpServletResponse response, final Problem.Instance problem)
				throws IOException {
			// Content-Length is taken from the encoded byte count, not the character count, so
			// multi-byte characters are measured correctly.
			final byte[] bytes = Text.getBytes(html);
			response.setContentType(ContentTypes.HTML.mediaType());
			response.setContentLength(bytes.length);
			// getOutputStream throws IllegalStateException if a writer was already obtained; that
			// case is logged as a warning instead of propagating.
			try {
				response.getOutputStream().write(bytes);
			} catch (IllegalStateException ex) {
				logIllegalStateException(ex, problem != null ? problem.toString() : "");
			}
		}
	}

	/**
	 * Logged at warning level, with the exception and a description of the error response that was
	 * lost.
	 */
	private void logIllegalStateException(IllegalStateException ex, String errorInfo) {
		StringBuilder msg = new StringBuilder();
		msg.append("IllegalStateException reported when attempting to write an error response. Exception message:");
		msg.append(ex);
		msg.append(". Error response that could not be written: ");
		msg.append(errorInfo);
		this.log.warning(msg.toString());
	}

	private class JSONRenderer {

		/**
		 * Member names used in the emitted problem object.
		 */
		private static final String ACTION = "action";
		private static final String CAUSE = "cause";
		private static final String CODE = "code";
		private static final String DIAGNOSTIC_TRACE = "diagnosticTrace";
		private static final String ID = "o:errorCode";
		private static final String INSTANCE = "instance";
		private static final String MESSAGE = "message";
		private static final String STACK_TRACE = "stackTrace";
		private static final String TITLE = "title";
		private static final String TYPE = "type";

		void render(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
			final int status = ResponseRenderer.this.status(response);
			final LocalePreference localePreference = LocalePreferences.INSTANCE.preference(request);
			final Problem.Instance problem = error == null
					? HttpErrorCodes.of(status).asProblem(ResponseRenderer.this.requestId)
					: ResponseRenderer.this.error.problem().with(ResponseRenderer.this.requestId);
			final Translatable message = problem.message();
			final Translatable title = problem.title();
			final Translatable cause = problem.cause();
			final Translatable action = problem.action();
			final ProductErrorMessage.Identifier id = problem.id();
			// Output is escaped and safe. There is no way to inject anything meaningful.
			final JsonObjectBuilder json = JSON_BUILDER.createObjectBuilder()
					.add(CODE, problem.code());
			// The title is written only when it is non-null and differs from the message, so a
			// title equal to the message appears once.
			if (!Objects.equals(message, title)) {
				if (title != null) {
					json.add(TITLE, title.toString(localePreference));
				}
			}
			json.add(MESSAGE, message.toString(localePreference));
			if (id != null) {
				json.add(ID, id.toString());
			}
			if (cause != null) {
				json.add(CAUSE, cause.toString(localePreference));
			}
			if (action != null) {
				json.add(ACTION, action.toString(localePreference));
			}
			// The problem type and the instance URI are written as ASCII URI strings.
			json.add(TYPE, problem.problem().type().toASCIIString())
					.add(INSTANCE, problem.uri().toASCIIString());
			// Diagnostics need both tracing enabled and collected trace text; the stack trace also
			// needs an error. Tracing without trace text adds nothing.
			if ((TracingStatus.ENABLED == tracing) && (ResponseRenderer.this.trace != null)) {
				json.add(DIAGNOSTIC_TRACE, ResponseRenderer.this.trace.toString());
				if (error != null) {
					final String stackTrace = Throwables.stackTrace(error);
					json.add(STACK_TRACE, stackTrace);
				}
			}
			// Serializing into a byte buffer first gives the exact Content-Length before anything
			// reaches the response; the shared writer factory pretty-prints the output.
			try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					JsonWriter jsonWriter = JSON.createWriter(bytes, Text.defaultCharset())) {
				jsonWriter.write(json.build());
				final byte[] payload = bytes.toByteArray();
				setContentType(response);
				response.setContentLength(payload.length);
				// Output is escaped and safe. There is no way to inject anything meaningful.
				try {
					response.getOutputStream().write(payload);
				} catch (IllegalStateException ex) {
					logIllegalStateException(ex, problem != null ? problem.toString() : "");
				}
			}
		};

		/**
		 * Problem JSON media type; GraphQLRenderer overrides only this method.
		 */
		protected void setContentType(final HttpServletResponse response) {
			response.setContentType(ContentTypes.PROBLEM_JSON.mediaType());
		}
	};

	private class GraphQLRenderer extends JSONRenderer {

		/**
		 * Produces the same body as JSONRenderer; only the content type differs, through the
		 * overridden setContentType.
		 */
		@Override
		void render(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
			super.render(request, response);
		};

		@Override
		protected void setContentType(final HttpServletResponse response) {
			response.setContentType(ContentTypes.GRAPHQL.mediaType());
		}
	};

	//
	// Shared instance so that errors are mapped consistently across requests
	//
	private static final ServletResponseExceptionMapper ERROR_MAPPER = new ServletResponseExceptionMapper();

	/**
	 * Log, timestamp and request id are required; a null for any of them makes the Builder
	 * constructor throw NullPointerException.
	 */
	public static Builder builder(final Log log, final Instant timestamp, final RequestIdentifier requestId) {
		return new Builder(log, timestamp, requestId);
	}

	public static class Builder {
		/**
		 * Package-visible flags, both false unless set.
		 */
		boolean isPlsqlGatewayCall;
		boolean isGraphQLResponse;
		private Throwable error;
		private Path externalErrorsFolder;
		private ErrorResponseFormat format;
		private final Log log;
		private final RequestIdentifier requestId;
		private final Instant timestamp;
		private CharSequence trace;
		private TracingStatus tracing;

		private Builder(final Log log, final Instant timestamp, final RequestIdentifier requestId) {
			super();
			Objects.requireNonNull(log);
			Objects.requireNonNull(timestamp);
			Objects.requireNonNull(requestId);
			this.log = log;
			this.timestamp = timestamp;
			this.requestId = requestId;
			// Defaults are AUTO format and disabled tracing; error, external folder and trace stay
			// null until set.
			this.format = ErrorResponseFormat.AUTO;
			this.tracing = TracingStatus.DISABLED;
		}

		/**
		 * Each call creates a new renderer and maps the error again. Builder state is kept, so one
		 * builder can produce several renderers.
		 */
		public ResponseRenderer build() {
			return new ResponseRenderer(this.log, this.format, this.isPlsqlGatewayCall, this.tracing,
					this.externalErrorsFolder, this.timestamp, this.requestId, this.trace, this.error, this.isGraphQLResponse);
		}

		/**
		 * A null error builds a renderer that restores the existing headers instead of producing
		 * an error response.
		 */
		public Builder error(final Throwable error) {
			this.error = error;
			return this;
		}

		public Builder externalErrorsFolder(final Path externalErrorsFolder) {
			this.externalErrorsFolder = externalErrorsFolder;
			return this;
		}

		public Builder format(final ErrorResponseFormat format) {
			this.format = format;
			return this;
		}

		public Builder isPlsqlGatewayCall(final boolean isPlsqlGatewayCall) {
			this.isPlsqlGatewayCall = isPlsqlGatewayCall;
			return this;
		}
		
		public Builder isGraphQLResponse(final boolean isGraphQLResponse) {
			this.isGraphQLResponse = isGraphQLResponse;
			return this;
		}
			
		public Builder trace(final CharSequence trace) {
			this.trace = trace;
			return this;
		}

		public Builder tracing(final TracingStatus tracing) {
			this.tracing = tracing;
			return this;
		}
	}

	// use static instance to ensure efficient reuse of pretty printing configuration
	private static final JsonWriterFactory JSON = Json
			.createWriterFactory(Immutables.maps().builder().add(JsonGenerator.PRETTY_PRINTING, true).build());
	// use static instance to ensure efficient reuse of builder configuration
	private static final JsonBuilderFactory JSON_BUILDER = Json.createBuilderFactory(Collections.emptyMap());
}
