package oracle.dbtools.http.servlet;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.headers.HttpHeaderValue;
import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.ContentDisposition;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.HttpStatusCode;
import oracle.dbtools.http.entities.Entities;
import oracle.dbtools.http.entities.EntityHeader;
import oracle.dbtools.http.entities.EntityHeaders;

import org.graalvm.polyglot.HostAccess;

/**
 * Implementation of a servlet response that is more consistent in its
 * behavior than the default implementation when it is combined with a custom
 * delegate.
 * <p>The benefits of using this class include the following:
 * <ul>
 *  <li>The normalized response reports whether error responses still
 *      require a body</li>
 *  <li>Both byte-oriented and character-oriented writes to the body stream
 *      are tracked to determine whether a body has been provided
 *      on the response</li>
 *  <li>A proper content-type header will be set on the response if it is not
 *      already specified in the response</li>
 *  <li>Location headers will be rewritten such that they are absolute URIs
 *      suitable for inter-servlet-context requests</li>
 * </ul>
 * @see HttpServletResponseDelegate
 */
public class NormalizedServletResponse
        implements HttpServletResponse, ServletResponseState {    
    
    /**
     * Constructs an instance of {@code NormalizedServletResponse}.
     * @param servletRequest Servlet request associated with this response.
     * @param contentTypes Content-type factory used for establishing content
     * types on this response.
     * @param delegate Delegate responsible for the actual servlet response
     * operations that cannot be sufficiently encapsulated by this class.
     */
    NormalizedServletResponse(
            HttpServletRequest servletRequest, ContentTypes contentTypes, HttpServletResponseDelegate delegate) {
        request = servletRequest;
        uri = UriRequest.uriRequest(servletRequest);
        this.contentTypes = contentTypes;
        this.delegate = delegate;
        // The buffer size is read from the delegate once here. setBufferSize only changes this
        // copy, which is used when the output stream is first created.
        bufferSize = delegate.getBufferSize();
        listeners = new ArrayList<>();
    }
    
    @Override
    public ServletResponseState addListener(ServletResponseListener listener) {
        listeners.add(listener);
        return this;
    }
    
    /*
     * ServletResponse methods that are handled locally
     */
    
    @Override
    public final void addCookie(Cookie cookie) {
        HttpHeaderValue.Builder builder = HttpHeaderValue.builder();
        builder.unquotedParameter(cookie.getName(), cookie.getValue());
        if(cookie.getDomain() != null) {
            builder.unquotedParameter("Domain",cookie.getDomain());
        }
        if(cookie.getPath() != null) {
            builder.unquotedParameter("Path",cookie.getPath());
        }
        int age = cookie.getMaxAge();
        // A negative max age, -1 by default on the servlet Cookie class, means a session cookie,
        // so no Max-Age attribute is written. A max age of zero is written.
        if( age > -1) {
            builder.unquotedParameter("Max-Age",PrimitiveTypes.string(cookie.getMaxAge()));
        }
        if(cookie.getSecure()) {
            builder.noValueParameter("Secure");
        }
        if(cookie.isHttpOnly()) {
            builder.noValueParameter("HttpOnly");
        }
        addHeader(HttpHeader.SET_COOKIE.text(),builder.toString());
    }

    @Override
    public final void addDateHeader(String name, long date) {
        addHeader(name, fromDate(date));
    }

    @Override
    public final void addHeader(String name, String value) {
        // Content-Type and Content-Length go through their setters, so they replace any earlier
        // value instead of accumulating. Content-Type also keeps the existing charset this way.
        if(HttpHeader.CONTENT_TYPE.matches(name)) {
            setContentType(value);
        } else if(HttpHeader.CONTENT_LENGTH.matches(name)) {
            setContentLength(PrimitiveTypes.valueOf(value, Integer.class));
        } else {
            headers.add(name, value);
        }
    }

    @Override
    public final void addIntHeader(String name, int value) {
        addHeader(name, PrimitiveTypes.string(value));
    }
    
    @Override
    public final boolean containsHeader(String name) {
        EntityHeader header = headers.build().header(name);
    	return header != null;
    }

    @Deprecated
    @Override
    public final String encodeRedirectUrl(String url) {
        return encodeRedirectURL(url);
    }

    @Override
    public final String encodeRedirectURL(String url) {
        return encodeURL(url);
    }

    @Override
    public final String encodeUrl(String url) {
        return encodeURL(url);
    }

    @Override
    public final String encodeURL(String url) {
        return url;
    }

    @Override
    public final void flushBuffer() throws IOException {
        // The writer is flushed first so its buffered characters reach the body stream before that
        // stream is flushed.
        if(writer != null) {
            writer.flush();
        }
        // When a body stream exists, its flush pushes the headers before the data, so no separate
        // header flush is needed.
        if(output == null) {    // Only flush the headers if the body is not available to flush 
            flushHeaders();
        } else {
            output.flush();
        }
        delegate.flushBuffer();
    }
    
    @Override
    public final int getBufferSize() {
        return bufferSize;
    }

    @Override
    public final String getCharacterEncoding() {
        // This is null when there is no Content-Type or when it has no charset parameter.
        String result = null;
        String mediaType = getContentType();
        if(mediaType != null) {
            ContentType contentType = ContentType.contentType(mediaType);
            result = contentType.parameter("charset");
        }
        return result;
    }
    
    @Override
    public final String getContentType() {
        return getHeader(HttpHeader.CONTENT_TYPE.text());
    }

    @Override
    public final String getHeader(String name) {
        EntityHeader header = headers.build().header(name);
        if(header == null) {
            return null; 
        }
        return header.value();
    }

    @Override
    public final Collection<String> getHeaderNames() {
        return headers.build().headerNames();
    }

    @Override
    public final Collection<String> getHeaders(String name) {
        List<String> eligible = new ArrayList<>();
        EntityHeader header = headers.build().header(name);
        if(header != null) {
            Iterables.add(eligible, header.values());
        }
        return eligible;
    }

    /**
     * Obtain the locale associated with this response.
     * <p>This implementation of servlet response does not support localized
     * responses.</p>
     * @return This method always returns null. 
     */
    @Deprecated
    @Override
    public final Locale getLocale() {
        Unimplemented.unimplemented();
        return null;
    }
    
    /**
     * Obtains the output stream associated with this servlet response.
     * <p>A normalized servlet response implementation ensures that multiple
     * invocations of this method return the same output stream instance.</p>
     * @return Servlet output stream that writes data to the body of this
     * servlet response.
     * @throws IOException If the delegate experiences an error creating a
     * servlet output stream.
     */
    @Override
    public final ServletOutputStream getOutputStream() throws IOException {
        if(output == null) {
            ServletOutputStream tmp;
            // The stream is created once, with the buffer size current at that moment. A later
            // setBufferSize has no effect on it.
            tmp = delegate.getOutputStream(bufferSize);
            output = new NormalizedOutputStream(tmp); 
        }
        return output;
    }
    
    /**
     * Obtains the current status code of this response.
     * @return The status code of this response. If no status code has been
     * set then this method will return the default value of 200. 
     */
    @Override
    public final int getStatus() {
        return status(headers.build());
    }

    @Override
    public final PrintWriter getWriter() throws IOException {
        // The charset only matters when the writer is first created. Later Content-Type changes do
        // not re-encode an existing writer.
        String encoding = getCharacterEncoding();
        if ( encoding == null ) { 
            encoding = Text.defaultEncoding();
        }
        if (writer == null ) {
            // A stream handed out by getOutputStream before any writer rules out a writer, so byte
            // and character output are not mixed on that path.
            if ( output != null ) { 
                throw new IllegalStateException(); 
            }
            OutputStreamWriter osw = new OutputStreamWriter(getOutputStream(), encoding);
            writer = new NormalizedPrintWriter(osw);
        }
        return writer;
    }
    
    @Override
    public final boolean isCommitted() {
        // This reports committed only after this class has pushed its headers to the delegate. A
        // commit inside the delegate alone is not enough.
        return headersFlushed && delegate.isCommitted();
    }
    
    /**
     * Return the request with which this response is associated.
     * <p>The returned request is the same request object used to originally
     * create this response.</p>
     * @return Servlet request associated with this response.
     */
    public HttpServletRequest request() {
        return request;
    }
    
    /**
     * Indicates whether or not a response body is expected.
     * <p>This servlet response uses HTTP methods and status codes to determine
     * whether a response body is required. A body is required only for
     * error status codes that permit a body, when the method is neither HEAD
     * nor OPTIONS and no body has been written yet.</p>
     * @return True if the response server must include a response body; false
     * if a response body may be optional or omitted.
     */
    public final boolean requiresResponseBody() {
        String method = request.getMethod();
        // The committed headers are used instead of the raw builder so listener filtering applies.
        // This call also fixes the cached header snapshot that a later flush will send.
        EntityHeaders headers = committedHeaders(); // Use this to force filtration
        int status = status(headers);
        boolean expectBody = !HttpMethod.HEAD.equals(method)
        && !HttpMethod.OPTIONS.equals(method)
        && HttpStatusCode.isError(status);
        // This is true for a GET with an error status that permits a body and nothing written. It
        // is false after one non-empty write, and always false for HEAD or OPTIONS.
        boolean result = HttpStatusCode.hasBody(status) && expectBody && ! hasBody;
        return result;
    }

    @Override
    public final void reset() {
        // This also drops the cached filtered headers and the flushed flag, so listeners run again
        // and headers are sent again on the next commit.
        headers = Entities.headers();
        headersFlushed = false;
        hasBody = false;
        output = null;
        writer = null;
        committedHeaders = null;
        delegate.reset();
    }

    @Override
    public final void resetBuffer() {
        // Headers and status are kept. Only the stream references are dropped, so the next
        // getOutputStream or getWriter asks the delegate for a new stream.
        hasBody = false;
        output = null;
        writer = null;
        delegate.resetBuffer();
    }

    @Override
    public final void sendError(int sc) throws IOException {
        // Only the status changes here. No body is written and nothing is committed;
        // requiresResponseBody tells the caller whether a body is still needed.
        setStatus(sc);
    }

    @Override
    public final void sendError(int sc, String msg) throws IOException {
        // The message is dropped.
        sendError(sc);
    }

    @Override
    public final void sendRedirect(String location) throws IOException {
        // The Location is stored as given. It is made absolute only when the headers are flushed.
        setHeader(HttpHeader.LOCATION.text(), location);
        setStatus(SC_MOVED_TEMPORARILY); 
    }

    @Override
    public final void setBufferSize(int size) {
        bufferSize = size; 
    }

    /**
     * Specify the character encoding for this servlet response.
     * <p>This method is ultimately deprecated and null values are ignored.
     * The character encoding/charset parameter is
     * set on the content-type header. If no content-type header has been
     * set the content-type will be set to "text/plain" with the requested
     * character encoding.</p>
     * @param charset Character encoding associated with this servlet response.
     */
    @Deprecated
    @Override
    public final void setCharacterEncoding(String charset) {
        if(charset == null) {
            return;
        }
        String contentType = getContentType();
        if(contentType == null) {
            contentType = "text/plain";
        }
        ContentType mediaType = ContentType.contentType(contentType);
        mediaType = mediaType.addParameter("charset", charset);
        setHeader(HttpHeader.CONTENT_TYPE.text(), mediaType.mediaType());
    }

    @Override
    public final void setContentLength(int len) {
        setHeader(HttpHeader.CONTENT_LENGTH.text(),PrimitiveTypes.string(len));
    }

    /**
     * This version of setContentLength keeps the full long length.
     */
    @Override
    public final void setContentLengthLong(long l) {
        setHeader(HttpHeader.CONTENT_LENGTH.text(), Long.toString(l));
    }
    
    @HostAccess.Export
    @Override
    public final void setContentType(String type) {
        // Any charset already on the current Content-Type is carried over. For example, a current
        // "text/html; charset=UTF-8" followed by the new type "application/json" gives
        // application/json with a charset=UTF-8 parameter.
        ContentType contentType = ContentType.contentType(type);
        String charset = getCharacterEncoding();
        if(charset != null) {
            contentType = contentType.addParameter("charset", charset);
        }
        setHeader(HttpHeader.CONTENT_TYPE.text(), contentType.mediaType());
    }
    
    @Override
    public final void setDateHeader(String name, long date) {
        setHeader(name, fromDate(date));
    }

    @Override
    public final void setHeader(String name, String value) {
        headers.set(name, value);
    }

    @Override
    public final void setIntHeader(String name, int value) {
        setHeader(name, PrimitiveTypes.string(value));
    }

    /**
     * Set the locale for this servlet response.
     * <p>This implementation does <em>not</em> support {@code Locale}.</p>
     * @param loc Ignored. Normalized servlet response does not support the
     * native {@code Locale} class.
     */
    @Deprecated
    @Override
    public final void setLocale(Locale loc) {
    	Unimplemented.unimplemented();
    }

    @HostAccess.Export
    @Override
    public final void setStatus(int sc) {
        // The status is kept as an internal header beside the others, not sent to the delegate.
        // status() reads it back and flushStatus sends it when headers are flushed.
        InternalHeaders.STATUS_CODE.set(this,Integer.toString(sc));
    }

    /**
     * Ignores the deprecated variant of this method that includes the
     * message and just sets the status code.
     */
    @Deprecated
    @Override
    public final void setStatus(int sc, String sm) {
        setStatus(sc);
    }
    
    /**
     * Obtains a textual view of this response's status line and headers.
     * <p>The content-type, content-disposition and location headers are
     * shown in their normalized form.</p>
     * @return Response representation.
     */
    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        // This works on the raw, unfiltered headers and leaves the committed-header cache alone,
        // so it can be called at any point without fixing the snapshot.
        EntityHeaders committed = headers.build();
        EntityHeaders.Builder responseHeaders = committed.modify();
        int status = status(committed);
        builder.append("HTTP/1.1 ");
        builder.append(status);
        builder.append(' ');
        builder.append(HttpStatusCode.message(status));
        builder.append('\n');
        /* 
         * If we have a content-type, then formally add this as a header
         * because it will make more sense to anyone trying to debug.
         */
        String contentType = determineContentType(committed);
        if ( !unknown(contentType) ) {
            responseHeaders.set(HttpHeader.CONTENT_TYPE, contentType);
        }
        /*
         * Normalize the content-disposition header, if it exists.
         */
        String contentDisposition = null;
        EntityHeader cd = committed.header(HttpHeader.CONTENT_DISPOSITION);
        if(!NullOrEmpty.nullOrEmpty(cd)) {
            contentDisposition = cd.value();
        }
        if( contentDisposition != null ) {
            CharSequence normalized = ContentDisposition.normalize(contentDisposition);
            responseHeaders.set(HttpHeader.CONTENT_DISPOSITION, normalized.toString()); 
        }
        
        /* Normalize the Location header */
        EntityHeader loc = committed.header(HttpHeader.LOCATION);
        if( loc != null) {
            String locationText;
            URI locationUri = null;
            String initial = loc.value();
            // A leading slash is stripped and the rest is resolved against the context path URI,
            // so "/a/b" ends up beneath the context path rather than at the host root. Other
            // values resolve against the base URI.
            if(initial.startsWith("/")) {
                initial = initial.substring(1);
                locationUri = URIs.resolve(uri.getContextPathURI(), initial); 
            } else {
                locationUri = URIs.resolve(uri.getBaseURI(), initial);
            }
            locationText = locationUri.toASCIIString();
            responseHeaders.set(HttpHeader.LOCATION, locationText);
        }
        
        /* Flush the HTTP headers to the string representation */
        builder.append(responseHeaders.build());
        return builder.toString(); 
    }
    
    /**
     * Obtain the delegate that makes actual calls to the underlying servlet
     * response.
     * @return Delegate responsible for this collaborative response
     * implementation.
     */
    protected HttpServletResponseDelegate delegate() {
        return delegate;
    }
    
    private String determineContentType(EntityHeaders committed) {
        String contentType = getContentType();
        if(contentType == null) {
            // Try to derive a Content Type
            String path = uri.getPathInfo();
            // A type is inferred only when none was set and the status permits a body. The
            // Location target takes precedence over the request path info.
            if( HttpStatusCode.hasBody(status(committed)) ) { // Some codes do not have response bodies
                String location = location(committed); 
                if( location != null ) {
                    contentType = contentTypes.contentTypeForPath(location).mediaType();
                } else if(!NullOrEmpty.nullOrEmpty(path)) {
                    contentType = contentTypes.contentTypeForPath(path).mediaType();
                }
            }
        }
        return contentType;
    }
    
    private EntityHeaders filter(HttpServletRequest request, EntityHeaders headers) {
        // Listeners run in reverse registration order, so the last one added sees the headers
        // first. A listener returning null leaves the headers as they were.
        for(ServletResponseListener listener : Iterables.reverse(listeners)) {
            EntityHeaders filtered = listener.onCommitHeaders(request, headers);
            if(filtered != null) {
                headers = filtered;
            }
        }
        return headers;
    }

    private void flushContentDisposition(EntityHeaders committed) {
        String contentDisposition = null;
        EntityHeader cd = committed.header(HttpHeader.CONTENT_DISPOSITION);
        if(!NullOrEmpty.nullOrEmpty(cd)) {
            contentDisposition = cd.value();
        }
        if( contentDisposition != null ) {
            CharSequence normalized = ContentDisposition.normalize(contentDisposition);
            delegate.addHeader(HttpHeader.CONTENT_DISPOSITION.text(), normalized.toString()); 
        }
    }

    private void flushContentType(String contentType) {
        // Null or content/unknown means no type was determined, and then no Content-Type header is
        // sent.
        if ( !unknown(contentType) ) {
            delegate.addHeader(HttpHeader.CONTENT_TYPE.text(), contentType);
        }
    }
    
    /**
     * Runs at most once until reset() clears the flag. Content-Type, Content-Disposition and
     * Location are sent by their own steps and skipped by flushHttpHeaders, so each reaches the
     * delegate once. The status is taken from the listener-filtered headers.
     */
    private void flushHeaders() throws IOException {
        if ( !headersFlushed ) {
            EntityHeaders committed = committedHeaders();
            String contentType = determineContentType(committed);
            flushContentType(contentType);
            flushContentDisposition(committed);
            flushHttpHeaders(committed);
            flushLocation(committed);
            flushStatus(committed);
            headersFlushed = true;
        }
    }
    
    private int status(EntityHeaders committed) {
        int status = 200;    // Default to OK status
        EntityHeader internalStatus = committed.header(InternalHeaders.STATUS_CODE);
        if(internalStatus != null) {
            status = PrimitiveTypes.valueOf(internalStatus.value(),Integer.class);
        }
        return status;
    }
    
    private void flushHttpHeaders(EntityHeaders committed) {
        for ( Map.Entry<? extends CharSequence,String> header : committed.entries() ) {
            String name = header.getKey().toString();
            // Internal headers, such as the stored status code, are never passed to the delegate
            // as ordinary headers.
            if ( !internalHeader(name) ) {
                if( handledIndividually(name) ) {
                    continue;
                }
                String value = header.getValue();
                delegate.addHeader(name, value);
            }
        }
    }

    private void flushLocation(EntityHeaders committed) {
        EntityHeader loc = committed.header(HttpHeader.LOCATION);
        if( loc != null) {
            String absoluteLocation;
            String initial = loc.value();
            absoluteLocation = uri.resolveLocation(initial);
            delegate.addHeader(HttpHeader.LOCATION.text(), absoluteLocation);
        }
    }

    private void flushStatus(EntityHeaders committed) {
        int status = status(committed); // Obtain the intended status
        delegate.setStatus(status);
    }
    
    private String fromDate(long date) {
        synchronized(RFC_822_FORMAT) {
            return RFC_822_FORMAT.format(new Date(date));
        }
    }

    private boolean internalHeader(String name) {
        return InternalHeaders.isInternalHeader(name);
    }
    
    /**
     * Listeners run on the first call only and the result is cached. Header changes made
     * afterwards are not seen by requiresResponseBody or flushHeaders until reset() clears the
     * cache.
     */
    private EntityHeaders committedHeaders() { 
        if(committedHeaders == null ) {
            EntityHeaders committed = headers.build();
            committed = filter(request, committed);
            committedHeaders = committed;
        }
        return committedHeaders;
    }

    private String location(EntityHeaders committed) {
        EntityHeader location = committed.header(HttpHeader.LOCATION);
        return location == null ? null: location.value();
    }
    
    private boolean unknown(String mediaType) {
        return null == mediaType || "content/unknown".equals(mediaType);
    }

    private static boolean handledIndividually(CharSequence name) {
        for(HttpHeader header : HANDLED_INDIVIDUALLY) {
            if( header.matches(name)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Implementation of output stream within a servlet response.
     * <p>A normalized output stream is a per-response implementation that
     * is attached to access to the servlet response body. It keeps track of
     * whether body content was written and ensures that the response headers
     * are flushed before any data reaches the target stream.</p>
     */
    private final class NormalizedOutputStream extends ServletOutputStream  {
    
        /**
         * Constructs an instance of {@code NormalizedOutputStream}.
         * @param target Output stream target object to which operations are
         * delegated.
         */
        private NormalizedOutputStream (ServletOutputStream target) {
            this.target = target;
        }
        
        @Override
        public void close() throws IOException {
            // Flushing first means that closing a stream with no body written still sends the
            // headers.
            flush();
            target.close();
        }

        @Override
        public void flush() throws IOException {
            flushHeaders();
            target.flush();
        }

        @Override
        public boolean isReady() {
            return target.isReady();
        }

        @Override
        public void setWriteListener(WriteListener writeListener) {
            target.setWriteListener(writeListener);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            flushHeaders();
            target.write(b, off, len);
            // A zero-length write still flushes the headers but does not count as body content.
            if(len > 0) {
                hasBody = true;
            }
        }
        
        /**
         * Writes a single byte into this stream after first flushing all of
         * the headers associated with this response.
         * @param b Raw byte to add to the response body.
         * @throws IOException If an error occurs when writing to the underlying
         * output stream.
         */
        @Override
        public void write(int b) throws IOException {
            // The headers always go out before the first byte reaches the target.
            flushHeaders();
            target.write(b);
            hasBody = true;
        }
            

        private final ServletOutputStream target;
        
    }
    
    /**
     * Print writer that records whether output has been written to the
     * stream.
     */
    private final class NormalizedPrintWriter extends PrintWriter {

        /**
         * Constructs an instance of {@code NormalizedPrintWriter}.
         * <p>This constructor is exclusively invoked by the containing
         * servlet response.</p>
         * @param stream Character output stream to which text is written.
         */
        public NormalizedPrintWriter(Writer stream) {
            super(stream);
        }
        
        @Override
        public void write(char[] buf, int off, int len) {
            // The body is marked as present as soon as characters reach the writer. This can
            // happen before the encoded bytes arrive at the output stream and trigger the header
            // flush.
            super.write(buf,off,len);
            if(len > 0 ) {
                hasBody = true;
            }
        }

        @Override
        public void write(int c) {
            super.write(c);
            hasBody = true;
        }
    
        @Override
        public void write(String s, int off, int len) {
            super.write(s,off,len);
            if(len > 0) {
                hasBody = true;
            }
        }
        
    }
    
    private int bufferSize = -1;
    private final ContentTypes contentTypes;
    private final HttpServletResponseDelegate delegate;
    private boolean hasBody = false;
    private transient EntityHeaders committedHeaders = null;
    private EntityHeaders.Builder headers = Entities.headers();
    private boolean headersFlushed = false;
    private final List<ServletResponseListener> listeners;
    private ServletOutputStream output;
    private final HttpServletRequest request;
    private final UriRequest uri;
    private PrintWriter writer;
    
    /**
     * These headers are sent by dedicated steps in flushHeaders and are therefore skipped by
     * flushHttpHeaders.
     */
    private static final List<HttpHeader> HANDLED_INDIVIDUALLY = 
            Arrays.asList(HttpHeader.CONTENT_DISPOSITION, HttpHeader.CONTENT_TYPE, HttpHeader.LOCATION);

    /**
     * Locale.US keeps day and month names in English whatever the default locale is. Dates are
     * written in GMT, as HTTP requires.
     */
    private static final DateFormat RFC_822_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",Locale.US);
    static {
        RFC_822_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

}
