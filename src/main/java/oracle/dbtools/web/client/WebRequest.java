package oracle.dbtools.web.client;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Level;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.tracing.OrdsTracer;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;

@SuppressWarnings("javadoc")
public class WebRequest implements Callable<WebResponse> {

    @Override
    public WebResponse call() throws IOException {
        boolean trace = client.log().isLoggable(Level.FINEST);
        WebRequest traceRequest = null;
        WebResponse traceResponse = null;
        
        Span span = OrdsTracer.tracer().spanBuilder("web-request").setAttribute("http.url", requestUri.toString())
                .setAttribute("http.method", method).startSpan();
        try (Scope scope = span.makeCurrent()) {

            URL url = requestUri.toURL();
            final HttpURLConnection conn;
            conn = (HttpURLConnection) url.openConnection();

            // Setup
            if (connectionTimeout() != null) {
                conn.setConnectTimeout(Long.valueOf(connectionTimeout().toMillis()).intValue());
            }
            if (readTimeout() != null) {
                conn.setReadTimeout(Long.valueOf(readTimeout().toMillis()).intValue());
            }
            if (conn instanceof HttpsURLConnection && client.disableTLSVerification()) {
                disableTLSVerification((HttpsURLConnection)conn);
            }
            conn.setRequestMethod(method);

            // Headers
            for (Map.Entry<String, String> header : this.headers.entries()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            final String userAgent = Version.INSTANCE.getProductName() + "/" + Version.INSTANCE.getVersion();
            conn.setRequestProperty("User-Agent", userAgent);

            // Body
            InputStream requestBody = body;
            if (trace) {
                byte[] traceRequestBody = STREAMS.asByteArray(requestBody);
                requestBody = STREAMS.asInputStream(traceRequestBody);
                traceRequest = modify().body(STREAMS.asInputStream(traceRequestBody)).build();
            }
            if (hasRequestBody(method) && !STREAMS.isEmptyStream(requestBody)) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    STREAMS.copy(requestBody, out);
                }
            }

            // Invoke
            conn.connect();

            // Response
            final int statusCode = statusCode(conn);
            final Map<String, List<String>> rawHeaders = conn.getHeaderFields();
            final String statusReason = statusReason(conn);
            InputStream responseBody = isError(statusCode) ? conn.getErrorStream() : conn.getInputStream();
            ImmutableMultiMap.Builder<String, String> hdrs = Immutables.multiMaps().builder();
            for (Map.Entry<String, List<String>> hdr : rawHeaders.entrySet()) {
                String name = hdr.getKey();
                if (name != null) {
                    List<String> values = hdr.getValue();
                    for (String value : values) {
                        hdrs.add(name, value);
                    }
                }
            }

            // Build Request and Response
            WebRequest request = modify().body(STREAMS.emptyStream()).build(); // request body has already been sent
            MultiMap<String, String> responseHeaders = Immutables.multiMaps().caseInsensitive(hdrs.build());
            if (trace) {
                byte[] traceResponseBody = STREAMS.asByteArray(responseBody);
                responseBody = STREAMS.asInputStream(traceResponseBody);
                traceResponse = new WebResponse(traceRequest, statusCode, statusReason, responseHeaders,
                        STREAMS.asInputStream(traceResponseBody));
            }
            WebResponse response = new WebResponse(request, statusCode, statusReason, responseHeaders, responseBody);

            return response;
        } catch (Throwable t) {
            OrdsTracer.recordSpanError(span, t);
            throw t;
        } finally {
            span.end();
            if (trace) {
                trace(traceRequest, traceResponse);
            }
        }

    }

    /**
     * Timeout on the request.
     */
    public TimeDuration connectionTimeout() {
        return this.connectionTimeout;
    }

    /**
     * Timeout on the request.
     */
    public TimeDuration readTimeout() {
        return this.readTimeout;
    }

    /**
     * Client that executed this request.
     */
    public WebClient client() {
        return this.client;
    }

    /**
     * Correlation ID for this request.
     */
    public String ecid() {
        final String value = this.headers.get(ECID_REQUEST_HEADER);
        return value;
    }

    /**
     * Value for the named header.
     * @param header {@code CharSequence} header name.
     * @return <code>null</code> if the request contains no such header; otherwise the header value.
     */
    public String header(CharSequence header) {

        return this.headers.get(header.toString());
    }

    /**
     * Request method.
     */
    public String method() {
        return method;
    }

    /**
     * Start a new request builder with the attributes of this request.
     */
    public WebRequest.Builder modify() {
        return new Builder()
                .client(client)
                .method(method)
                .requestUri(requestUri)
                .headers(headers)
                .body(body)
                .connectionTimeout(connectionTimeout)
                .readTimeout(readTimeout);
    }

    /**
     * Target of this request.
     */
    public URI requestUri() {
        return this.requestUri;
    }

    @SuppressWarnings("boxing")
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(method == null ? GET : method);
        b.append(SP);
        String requestTarget = requestUri.getRawPath();
        b.append(NullOrEmpty.nullOrEmpty(requestTarget) ? SLASH : requestTarget);
        b.append(SP);
        b.append(HTTP_VERSION);
        b.append(CRLF);
        b.append(HOST);
        b.append(HEADER_DELIMITER);
        b.append(SP);
        String hostHeader = this.headers.get(HOST);
        if (hostHeader == null) {
            String host = requestUri.getHost();
            b.append(host);
            int port = requestUri.getPort();
            if (port != 80 && port != 443 && port != -1) {
                b.append(HEADER_DELIMITER);
                b.append(port);
            }
        } else {
            b.append(hostHeader);
        }
        b.append(CRLF);
        for (Map.Entry<String, String> header : headers.entries()) {
            b.append(header.getKey());
            b.append(HEADER_DELIMITER).append(SP);
            b.append(header.getValue());
            b.append(CRLF);
        }
        b.append(CRLF);
        return b.toString();
    }

    protected WebRequest(WebClient client, String method, URI requestUri, MultiMap<String, String> headers,
            InputStream body, TimeDuration connectionTimeout, TimeDuration readTimeout) {
        super();
        this.client = client;
        this.method = method;
        this.requestUri = requestUri;
        this.headers = headers;
        this.body = body;
        this.connectionTimeout = connectionTimeout;
        this.readTimeout = readTimeout;
    }

    private void disableTLSVerification(HttpsURLConnection conn) throws IOException {
        try {
            SSLContext sc = SSLContext.getInstance("SSL"); 
            sc.init(null, ALL_TRUSTING_TRUST_MANAGER, new SecureRandom()); 
            SSLSocketFactory sslSocketFactory = sc.getSocketFactory();
            conn.setSSLSocketFactory(sslSocketFactory);
            conn.setHostnameVerifier(ALL_TRUSTING_HOSTNAME_VERIFIER);
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            throw new IOException(e);
        } 
    }

    private boolean hasRequestBody(CharSequence method) {
        String text = method.toString();
        return "POST".equalsIgnoreCase(text) || "PUT".equals(text) || "PATCH".equals(text);
    }

    private boolean isError(int statusCode) {
        return statusCode >= 400 && statusCode <= 599;
    }

    private int statusCode(HttpURLConnection conn) throws IOException {
        try {
            return conn.getResponseCode();
        } catch (FileNotFoundException e) {
            return HttpURLConnection.HTTP_NOT_FOUND;
        } catch (SocketTimeoutException e) {
            throw e;
        } catch (IOException e) {
            return conn.getResponseCode(); // try this one more then
        }
    }

    private String statusReason(HttpURLConnection conn) throws IOException {
        try {
            return conn.getResponseMessage();
        } catch (FileNotFoundException e) {
            return "Not Found";
        }
    }

    private void trace(WebRequest traceRequest, WebResponse traceResponse) {
        Log log = client().log();
        try {
            StringBuilder trace = new StringBuilder();
            trace.append("\n---\n");
            if (traceRequest == null) {
                trace.append("No Trace Request");
            } else {
                trace.append(traceRequest.toString());
                String requestContentType = traceRequest.header("Content-Type");
                if (ContentTypes.isTextual(requestContentType)) {
                    trace.append(STREAMS.asString(traceRequest.body));
                }
            }
            trace.append("\n---\n");
            if (traceResponse == null) {
                trace.append("No Trace Response");
            } else {
                trace.append(traceResponse.toString());
                String responseContentType = traceResponse.header("Content-Type");
                if (ContentTypes.isTextual(responseContentType)) {
                    trace.append(STREAMS.asString(traceResponse.body()));
                }
            }
            log.finest(trace.toString());
        } catch (IOException e) {
            log.fine(e);
        }
    }

    static Builder request(WebClient client, URI requestUri) {
        return new Builder()
                .client(client)
                .requestUri(requestUri);
    }

    /**
     * Builder to create {@code WebRequest}s that are then made.
     */
    public static class Builder implements Callable<WebResponse> {

        /**
         * Request body; <code>null</code> means an empty body.
         */
        public Builder body(InputStream body) {
            if (body == null) {
                this.body = STREAMS.emptyStream();
            } else {
                this.body = body;
            }
            return this;
        }

        /**
         * Build the {@code WebRequest}.
         * @return <code>WebRequest</code> to execute.
         */
        public WebRequest build() throws IOException {
            return client.prepare(this)._build();
        }

        @Override
        public WebResponse call() throws IOException {
            WebRequest request = build();
            return request.call();
        }

        /**
         * Clear headers.
         */
        public WebRequest.Builder clearHeaders() {
            this.headers.clear();
            return this;
        }

        /**
         * Client that will manage the building and creation of this request.
         * @param client instance that creates the request.
         * @return this {@code WebRequest.Builder}.
         */
        public WebRequest.Builder client(WebClient client) {
            this.client = client;
            return this;
        }

        /**
         * Timeout on the request.
         */
        public WebRequest.Builder connectionTimeout(TimeDuration connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        /**
         * Correlation ID for this request.
         */
        public WebRequest.Builder ecid(CharSequence ecid) {
            this.headers.set(ECID_REQUEST_HEADER, ecid.toString());
            return this;
        }

        /**
         * Headers to add to this request.
         */
        public WebRequest.Builder headers(MultiMap<String, String> headers) {
            this.headers.add(headers);
            return this;
        }

        /**
         * Request method.
         */
        public WebRequest.Builder method(CharSequence method) {
            if (NullOrEmpty.nullOrEmpty(method)) {
                this.method = GET;
            } else {
                this.method = method.toString().toUpperCase();
            }
            return this;
        }

        /**
         * Timeout on the request.
         */
        public WebRequest.Builder readTimeout(TimeDuration readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        /**
         * Target of this request.
         */
        public WebRequest.Builder requestUri(URI requestUri) {
            this.requestUri = requestUri;
            return this;
        }

        /**
         * Set the named header.
         * @param name {@code CharSequence} header name
         * @param value {@code CharSequence} header value or <code>null</code> to remove the header.
         * @return this {@code WebRequest.Builder}.
         */
        public WebRequest.Builder setHeader(CharSequence name, CharSequence value) {
            if (value == null) {
                this.headers.remove(name.toString());
            } else {
                this.headers.set(name.toString(), value.toString());
            }
            return this;
        }

        @Override
        public String toString() {
            return _build().toString();
        }

        protected Builder() {
            this.headers = Immutables.multiMaps().builder();
        }

        private WebRequest _build() {
            ImmutableMultiMap<String, String> headers = Immutables.multiMaps()
                    .caseInsensitive(this.headers.build());
            return new WebRequest(client, method, requestUri, headers, body, connectionTimeout, readTimeout);
        }

        private TimeDuration connectionTimeout = TimeDuration.parse(CONNECTION_TIMEOUT_DEFAULT);
        private TimeDuration readTimeout = TimeDuration.parse(READ_TIMEOUT_DEFAULT);
        private InputStream body = STREAMS.emptyStream();
        private WebClient client;
        private final ImmutableMultiMap.Builder<String, String> headers;
        private String method = GET;
        private URI requestUri;

        private static final String READ_TIMEOUT_DEFAULT = "2m";
        private static final String CONNECTION_TIMEOUT_DEFAULT = "30s";
    }

    // Handle HTTPS URLs with self signed certs, no verification
    private static final HostnameVerifier ALL_TRUSTING_HOSTNAME_VERIFIER = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };
    private static final TrustManager[] ALL_TRUSTING_TRUST_MANAGER = new TrustManager[] {
        new X509TrustManager() {
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return null;
            }
            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }
            public void checkServerTrusted(X509Certificate[] certs, String authType) {
            }
        }
    };

    static final String CRLF = "\r\n";
    static final char HEADER_DELIMITER = ':';
    static final String HTTP_VERSION = "HTTP/1.1";
    static final char SP = ' '; // space

    private static final String ECID_REQUEST_HEADER= "Request-Id";
    private static final String GET= "GET";
    private static final String HOST = "Host";
    private static final char SLASH= '/';
    private static final IOStreams STREAMS = IOStreamsProvider.getInstance();

    private final InputStream body;
    private final WebClient client;
    private final TimeDuration connectionTimeout;
    private final MultiMap<String,String> headers;
    private final String method;
    private final TimeDuration readTimeout;
    private final URI requestUri;
}
