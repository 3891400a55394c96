/*
 * Models the URI of an HTTP request as an immutable WebURI plus the servlet context path, and
 * derives servlet-style values from them: request URI, request URL, path info, server port, origin
 * and query parameters. Instances come from uriRequest, which prefers a UriRequest bound as a
 * request attribute, or from factories taking a URI and context path. Changes go through Builder:
 * modify copies the URI into a mutable URIState, and each setter marks the builder modified. build
 * returns the original instance when nothing changed, or constructs a new one from the reassembled
 * URI.
 */
package oracle.dbtools.http.servlet;

import java.net.URI;
import java.util.Objects;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.uri.ContextPath;
import oracle.dbtools.common.uri.ContextPaths;
import oracle.dbtools.common.uri.WebURI;
import oracle.dbtools.common.uri.WebURIElement;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.RequestPathSegments;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.plugin.api.collections.MultiMap;

public final class UriRequest
{
    /**
     * Holds the UriRequest it started from and a URIState with the scheme, host, port, the path
     * below the context path and the decoded query parameters. The modified flag decides whether
     * build must construct a new instance.
     */
    public static class Builder
    {
        /**
         * Every parameter method marks the builder modified even when the call changes nothing, so
         * build then returns a new instance.
         */
        public Builder addParameter(String name, String value)
        {
            state().queryParameters.add(name, value);
            modified();
            return this;
        }

        public UriRequest build()
        {
            // A modified builder reassembles the URI from state, and the constructor again checks
            // that the path starts with the context path.
            if (existing == null || modified) {
                return new UriRequest(state.url(), state.contextPath.path());
            }

            return existing;
        }

        public Builder clearParameters()
        {
            state().queryParameters.clear();
            modified();
            return this;
        }

        /**
         * A null argument selects the root context. The path below the new context is stored
         * through path before the context is switched, because url joins the context path with
         * that path. Going through path also clears the query parameters and keeps only a query
         * present in the computed text.
         */
        public Builder contextPath(String contextPath)
        {
            ContextPath ctx = contextPath == null ? CONTEXT_PATHS.root() : CONTEXT_PATHS.contextPath(contextPath);
            URI requestUri = state().url().toURI();
            URI newContextPath = ctx.uri(requestUri);
            String newPath = URIs.relativeTo(newContextPath, requestUri);

            // When no relative path results and the argument equals the raw request path, the path
            // is reset; path("") stores "/" because a leading slash is always added. In any other
            // null case the old path is kept.
            if (newPath == null) {
                if (contextPath.equals(requestUri.getRawPath())) {
                    path("");
                }
            }
            else {
                path("/" + newPath);
            }

            state().contextPath = ctx;
            modified();

            return this;
        }

        /**
         * The query parameters are cleared first, then refilled from any text after the first '?'.
         * For example, path("a/b?x=1&y=2") stores "/a/b" with parameters x=1 and y=2, while
         * path("a/b") stores "/a/b" with no parameters.
         */
        public Builder path(String rawPath)
        {
            state().queryParameters.clear();
            int questionMark = rawPath.indexOf('?');
            String path = rawPath;

            if (questionMark != -1) {
                path = rawPath.substring(0, questionMark);
                String queryString = rawPath.substring(questionMark + 1);
                MultiMap<String, String> queryParameters = FORM_DATA.parse(true, queryString);
                state().queryParameters.add(queryParameters);
            }

            if (!path.startsWith("/")) {
                path = "/" + path;
            }

            state().path(path);
            modified();

            return this;
        }

        /**
         * Unlike path, this URL-encodes its argument, adds no leading slash and leaves the query
         * parameters as they were.
         */
        public Builder pathInfo(String pathInfo)
        {
            String path = URLEncoding.encodePath(pathInfo);
            state().path(path);
            modified();
            return this;
        }

        public Builder removeParameter(String name)
        {
            state().queryParameters.remove(name);
            modified();
            return this;
        }

        public Builder setParameter(String name, String value)
        {
            state().queryParameters.set(name, value);
            modified();
            return this;
        }

        protected Builder(UriRequest existing)
        {
            Objects.requireNonNull(existing);
            this.existing = existing;
            state = new URIState(existing.uri, existing.contextPath);
        }

        /**
         * Scheme, host and port mark the builder modified only when the normalized value differs
         * from the current one.
         */
        Builder host(String host)
        {
            String existing = state().host;
            String normalized = WebURIElement.HOST.normalize(host);

            if (!Objects.equals(existing, normalized)) {
                state().host = normalized;
                modified();
            }

            return this;
        }

        boolean isModified()
        {
            return modified;
        }

        String path()
        {
            return this.state().path;
        }

        /**
         * The port is normalized against the scheme currently held in state, so when changing
         * both, set the scheme first.
         */
        Builder port(int port)
        {
            int existing = this.state().port;
            int normalized = WebURI.normalize(state().scheme, port);

            if (existing != normalized) {
                state().port = normalized;
                modified();
            }

            return this;
        }

        Builder scheme(String scheme)
        {
            String existing = state().scheme;
            String normalized = WebURIElement.SCHEME.normalize(scheme);

            if (!Objects.equals(existing, normalized)) {
                state().scheme = normalized;
                modified();
            }

            return this;
        }

        protected URIState state()
        {
            return this.state;
        }

        private void modified()
        {
            this.modified = true;
        }

        private final UriRequest existing;
        private boolean modified;
        private final URIState state;
    }

    /**
     * A null context path is treated as the root "". The decoded URI path must begin with the
     * context path: path /ords/x with context /ords passes, while /other/x throws
     * IllegalArgumentException whose message is the context path.
     */
    private UriRequest(WebURI uri, String contextPath)
    {
        if (contextPath == null) {
            contextPath = "";
        }

        ContextPath ctx = CONTEXT_PATHS.contextPath(contextPath);

        if (!uri.getPath().startsWith(ctx.path())) {
            throw new IllegalArgumentException(contextPath);
        }

        this.uri = uri;
        this.contextPath = ctx;
        // This call must come last, because rawPath() reads the uri and contextPath fields
        // assigned just above.
        rawPath = rawPath();
    }

    public String getAbsoluteLocation()
    {
        return this.uri.toASCIIString();
    }

    public URI getBaseURI()
    {
        URI base = this.baseURI().toURI();
        return base;
    }

    public String getContextPath()
    {
        return this.contextPath.path();
    }

    public URI getContextPathURI()
    {
        return this.contextPathURI().toURI();
    }

    public String getFirstPathSegment()
    {
        String path = getRawPathInfo();
        return RequestPathSegments.firstSegment(path);
    }

    public String getLocalName()
    {
        return this.uri.getHost();
    }

    public int getLocalPort()
    {
        return this.uri.getPort();
    }

    public String getOrigin()
    {
        StringBuilder b = new StringBuilder();
        b.append(this.uri.getScheme());
        b.append("://");
        b.append(this.uri.getHost());
        int port = this.uri.getPort();

        if (port > -1 && port != 80 && port != 443) {
            b.append(':');
            b.append(port);
        }

        return b.toString();
    }

    /**
     * With context /ords and raw path /ords/a%20b, this returns the decoded "/a b"; when nothing
     * remains below the context path it returns null.
     */
    public String getPathInfo()
    {
        String pathInfo = this.rawPath;

        if (NullOrEmpty.nullOrEmpty(pathInfo)) {
            return null;
        }

        return URLEncoding.decode(pathInfo);
    }

    public MultiMap<String, String> getQueryParameters()
    {
        return getQueryParameters(true);
    }

    /**
     * The raw query is parsed again on every call. Passing false for decode keeps percent escapes
     * exactly as they appear.
     */
    public MultiMap<String, String> getQueryParameters(boolean decode)
    {
        return FORM_DATA.parse(decode, getQueryString());
    }

    public String getQueryString()
    {
        return uri.getRawQuery();
    }

    public String getRawPathInfo()
    {
        return this.rawPath;
    }

    public String getRequestURI()
    {
        String rawPath = uri.getRawPath();

        if (rawPath.isEmpty()) {
            return "/";
        }

        return rawPath;
    }

    /**
     * Uses the same port rules as getOrigin, followed by the raw path; the query string is not
     * included.
     */
    public StringBuffer getRequestURL()
    {
        StringBuffer b = new StringBuffer();
        b.append(uri.getScheme());
        b.append("://");
        b.append(uri.getHost());
        int port = uri.getPort();

        if (port > -1 && port != 80 && port != 443) {
            b.append(':');
            b.append(port);
        }

        b.append(uri.getRawPath());
        return b;
    }

    public String getScheme()
    {
        return this.uri.getScheme();
    }

    public String getServerName()
    {
        return this.uri.getHost();
    }

    /**
     * An absent port (-1) becomes 443 for the exact scheme "https" and 80 for any other scheme.
     */
    public int getServerPort()
    {
        int port = this.uri.getPort();

        if (port == -1) {
            if ("https".equals(this.uri.getScheme())) {
                return 443;
            }

            return 80;
        }

        return port;
    }

    public URI getURI()
    {
        return this.uri().toURI();
    }

    public boolean isSecure()
    {
        // The comparison ignores case, so a scheme of HTTPS also counts as secure.
        return "https".equalsIgnoreCase(this.uri.getScheme());
    }

    public Builder modify()
    {
        return new Builder(this);
    }

    public String resolveLocation(String location)
    {
        WebURI absoluteLocation = null;

        if (location.startsWith("^/")) {
            String relative = location.substring(2);
            String normalized = normalize(relative);
            absoluteLocation = contextPath().resolve(normalized);
        }
        else {
            String normalized = normalize(location);
            absoluteLocation = baseURI().resolve(normalized);
        }

        String resolved = absoluteLocation.toASCIIString();
        return resolved;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("UriRequest [uri=");
        builder.append(uri);
        builder.append(", contextPath=");
        builder.append(contextPath);
        builder.append("]");
        return builder.toString();
    }

    public WebURI uri()
    {
        return this.uri;
    }

    WebURI baseURI()
    {
        if (baseURI == null) {
            WebURI base = uri;

            if (!base.isOpaque() && (base.getPath() == null || base.getPath().isEmpty())) {
                base = base.resolve("/");
            }

            baseURI = base.resolve("./");
        }

        return baseURI;
    }

    WebURI contextPathURI()
    {
        defineContextPathURI();
        return contextPathURI;
    }

    /**
     * A trailing slash is added so relative references resolve inside the context, except when the
     * request path is exactly the context path. The raw path is set, and the query and fragment
     * are removed; the result is rebuilt on each call.
     */
    private WebURI contextPath()
    {
        String uriPath = uri.getPath();
        String path = getContextPath() + "/";

        if (uriPath == null || uriPath.equals(getContextPath())) {
            path = getContextPath();
        }

        WebURI contextPath = uri.modify().rawPath(path).rawQuery(null).rawFragment(null).build();
        return contextPath;
    }

    /**
     * Applies the same slash rule as contextPath(), but uses the decoded path setter, clears only
     * the query and caches the result.
     */
    private void defineContextPathURI()
    {
        if (contextPathURI == null) {
            String uriPath = uri.getPath();
            String path = getContextPath() + "/";

            if (uriPath == null || uriPath.equals(getContextPath())) {
                path = getContextPath();
            }

            contextPathURI = uri.modify().path(path).query(null).build();
        }
    }

    // Escapes spaces (as '+' in the query, '%20' elsewhere) and doubled '#' characters
    private String normalize(String location)
    {
        boolean inQueryString = false;
        StringBuilder b = new StringBuilder(location.length() * 2);

        for (int i = 0; i < location.length(); i++) {
            int c = location.charAt(i);

            // Once a '?' has been seen, every later space is treated as part of the query, even
            // after a '#'.
            if (c == '?') {
                inQueryString = true;
            }

            if (c == ' ') {
                if (inQueryString) {
                    b.append('+');
                }
                else {
                    b.append("%20");
                }
            }
            else if (c == '#') {
                // Only a pair of '#' is escaped, both characters at once, and the loop then skips
                // the second one. For example, a##b becomes a%23%23b, while a#b stays unchanged.
                if (i < location.length() - 1) {
                    int nextChar = location.charAt(i + 1);

                    if (nextChar == '#') {
                        b.append("%23");
                        b.append("%23");
                        i++;
                    }
                    else {
                        b.append((char)c);
                    }
                }
                else {
                    b.append((char)c);
                }
            }
            else {
                b.append((char)c);
            }
        }

        return b.toString();
    }

    private String rawPath()
    {
        String requestPath = uri.getRawPath();
        String contextPath = URLEncoding.encodePath(getContextPath());
        // The context path is encoded before its length is taken, because requestPath is raw.
        // Context "/my app" encodes to "/my%20app", nine characters, which matches the raw prefix.
        String pathInfo = requestPath.substring(contextPath.length());

        if (pathInfo.isEmpty()) {
            return "";
        }

        return pathInfo;
    }

    public static Builder builder(HttpServletRequest request)
    {
        UriRequest existing = uriRequest(request);
        return existing.modify();
    }

    public static Builder builder(UriRequest existing)
    {
        return new Builder(existing);
    }

    /**
     * A UriRequest stored under URI_REQUEST_ATTRIBUTE takes precedence over what the request
     * itself reports. A value of another type stored there fails the cast with ClassCastException.
     */
    public static UriRequest uriRequest(HttpServletRequest request)
    {
        UriRequest bound = (UriRequest)request.getAttribute(URI_REQUEST_ATTRIBUTE);

        if (bound == null) {
            UriRequest existing = new UriRequest(WebURI.from(request), request.getContextPath());
            return existing;
        }

        return bound;
    }

    public static UriRequest uriRequest(ServletRequest request)
    {
        // A request that is not an HttpServletRequest fails the cast with ClassCastException.
        return uriRequest((HttpServletRequest)request);
    }

    public static UriRequest uriRequest(URI uri, String contextPath)
    {
        return new UriRequest(WebURI.from(uri), contextPath);
    }

    public static UriRequest uriRequest(WebURI uri, String contextPath)
    {
        return new UriRequest(uri, contextPath);
    }

    /**
     * The class's fully qualified name, used as the attribute under which uriRequest looks for a
     * bound instance.
     */
    public static final String URI_REQUEST_ATTRIBUTE = UriRequest.class.getName();

    private static final ContextPaths CONTEXT_PATHS = new ContextPaths();

    private static final FormData FORM_DATA = new FormData();

    private final ContextPath contextPath;
    private transient WebURI baseURI;
    private transient WebURI contextPathURI;
    private final String rawPath;
    private final WebURI uri;

    /**
     * Mutable parts of a URI being rebuilt; the path excludes the context path, and the query
     * parameters are held decoded.
     */
    private static class URIState
    {
        URIState(WebURI url, ContextPath contextPath)
        {
            this.existing = url;
            this.scheme = url.getScheme();
            this.host = url.getHost();
            this.port = url.getPort();
            // Cuts the raw path by the length of the context path: raw /ords/a/b with context
            // /ords stores /a/b.
            this.path = url.getRawPath().substring(contextPath.path().length());
            String query = url.getRawQuery();
            this.queryParameters = Immutables.multiMaps().builder();

            if (query != null) {
                this.queryParameters.add(FORM_DATA.parse(true, query));
            }

            this.contextPath = contextPath;
        }

        @Override
        public String toString()
        {
            return url().toString();
        }

        public WebURI url()
        {
            String contextPath = this.contextPath.path();
            String path = this.path == null ? "" : this.path;
            StringBuilder absolutePath = new StringBuilder(contextPath.length() + path.length());
            absolutePath.append(contextPath);
            absolutePath.append(path);
            String absPath = absolutePath.toString();

            // No parameters means no query at all rather than an empty one, so the rebuilt URI
            // carries no bare '?'.
            String query = queryParameters.isEmpty() ? null : FORM_DATA.encode(queryParameters.build());

            // When every part matches the starting URI, that same WebURI instance is returned
            // instead of building a new one.
            if (Objects.equals(existing.getScheme(), scheme) && Objects.equals(existing.getHost(), host) && existing.getPort() == port &&
                Objects.equals(existing.getPath(), absPath) && Objects.equals(existing.getRawQuery(), query)) {
                return existing;
            }

            WebURI url =
                existing.modify().scheme(scheme).host(host).port(port).path(absolutePath.toString()).query(query)
                    .build();

            return url;
        }

        void path(String path)
        {
            this.path = path;
        }
        private ContextPath contextPath;
        private final WebURI existing;
        private String scheme;
        private String host;
        private int port;
        private String path;
        private final ImmutableMultiMap.Builder<String, String> queryParameters;
    }
}
