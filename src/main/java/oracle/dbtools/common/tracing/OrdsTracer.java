/*
 * Static holder for one OpenTelemetry Tracer, taken from the global tracer provider under the name
 * "ords" and the program's version. It also defines shared span names and attribute keys.
 * recordSpanError sets a span's status to ERROR and attaches the throwable as an exception event.
 */
package oracle.dbtools.common.tracing;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;

import oracle.dbtools.common.version.Version;

/**
 * Utilities for working with the Tracing API.
 * 
 * This class uses the global OpenTelemetry instance.
 * 
 */
public final class OrdsTracer {

	public static final String SPAN_REQUEST = "request";
	public static final String SPAN_URL_MAPPING = "url-mapping";
	public static final String SPAN_DISPATCH = "dispatch";
	public static final String SPAN_GET_CONNECTION = "get-connection";
	public static final String SPAN_WEB_REQUEST = "web-request";
	public static final String SPAN_POOL_SETUP = "pool-setup";

	public static final String ECID = "ords.ecid";
	public static final String TENANT_ID = "ords.tenantid";
	public static final String DBPOOL_ID = "ords.poolid";
	public static final String REQUEST_URI = "ords.request-uri";
	
	public static final String HTTP_URL = "http.url";
	public static final String HTTP_METHOD = "http.method";
	
	private OrdsTracer() {

	}

	public static Tracer tracer() {
		return tracer;
	}

	public static void recordSpanError(Span span, Throwable t) {
		span.setStatus(StatusCode.ERROR);
		span.recordException(t);
	}

	/**
	 * Resolved once when the class is initialised, so tracer() returns this same instance on every
	 * call.
	 */
	private static Tracer tracer = GlobalOpenTelemetry.getTracerProvider().get("ords", Version.INSTANCE.getVersion());

}
