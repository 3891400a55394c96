/*
 * Models a web URI as separate scheme, opaque part, host, port, path, query and fragment, and
 * creates instances only through the nested Builder, which parse, the from factories, modify and
 * resolve all feed. parse splits text by hand with the two find helpers, whose TokenSearch results
 * carry slice bounds and the next start index, then hands the pieces to a Builder that normalizes
 * each one. render joins components back into the canonical ASCII form kept in each instance.
 * Components never change after construction; decoded forms and the java.net.URI view are computed
 * on first request and cached in transient fields.
 */
package oracle.dbtools.common.uri;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.URIs;

/**
 * Represents a World Wide Web URI.
 */
@SuppressWarnings("javadoc")
public class WebURI
{
    /**
     * Separator between scheme and authority; parse searches for it to detect a hierarchical URI,
     * and render writes it after the scheme whenever no opaque part is set.
     */
    private static final String AUTHORITY = "://";
    /**
     * Shared instance for the current-folder path; parse returns this same object when the whole
     * text equals its path, and resolve uses it to leave a plain folder base unchanged.
     */
    private static final WebURI CURRENT_FOLDER;

    static {
        CURRENT_FOLDER = builder().rawPath(URIPath.currentFolder())
                                  .build();
    }

    /**
     * Each thread gets its own decoder because a CharsetDecoder keeps state between calls; REPLACE
     * makes malformed or unmappable percent-encoded bytes come out as replacement characters
     * instead of raising an exception.
     */
    private static final ThreadLocal<CharsetDecoder> PER_THREAD_DECODER = ThreadLocal.withInitial(() -> Text.defaultCharset()
                                                                                                             .newDecoder()
                                                                                                             .onMalformedInput(CodingErrorAction.REPLACE)
                                                                                                             .onUnmappableCharacter(CodingErrorAction.REPLACE));

    /**
     * Setters compare with the current value and flag a change only when it differs, so a Builder
     * from modify that receives identical values builds the original instance back. Setting an
     * opaque part clears host, port, path and query, and setting a host, path or query clears the
     * opaque part, so the two forms never coexist. Call scheme and host before port, since port is
     * ignored while either is null.
     */
    @SuppressWarnings("null")
    public static class Builder
    {
        /**
         * Instance this Builder was seeded from, or null for a fresh one; build returns it
         * unchanged when nothing was modified.
         */
        private final WebURI existing;
        private int port;

        /**
         * Text kept as getInput; when null, build renders it from the components.
         */
        private String input;
        private String scheme;
        private boolean modified;
        private String opaque;
        private String host;
        private URIPath path;
        private String query;
        private String fragment;

        /**
         * A fresh Builder starts with port -1 and every component null; a seeded one copies each
         * component but not the input, so a modified copy gets freshly rendered input text.
         */
        private Builder(WebURI existing)
        {
            this.existing = existing;
            modified = false;
            if (existing == null) {
                this.port = INVALID_PORT;
            } else {
                input = null;
                scheme = existing.scheme;
                opaque = existing.opaque;
                host = existing.host;
                port = existing.port;
                path = existing.path;
                query = existing.query;
                fragment = existing.fragment;
            }
        }

        /**
         * Returns the seeded instance when no setter changed anything. Otherwise the input text is
         * chosen first, then the host is trimmed, and the trimmed host is what the constructor
         * uses for the ASCII form, the hash and equals.
         */
        public WebURI build()
        {
            if (existing != null && !modified) {
                return existing;
            }

            String input = this.input == null ? render(scheme, opaque, host, port, path, query, fragment) : this.input;
            if (host != null) {
                host = host.trim();
            }

            WebURI uri = new WebURI(input, scheme, opaque, host, port, path, query, fragment);
            return uri;
        }

        /**
         * The normalizing setters run the value through its WebURIElement and then defer to the
         * matching raw setter, which does the change tracking.
         */
        public Builder fragment(String fragment)
        {
            String normalized = WebURIElement.FRAGMENT.normalize(fragment);
            return rawFragment(normalized);
        }

        /**
         * Stores the normalized host only when it differs. Clearing the host also clears the port,
         * since render writes a port only after a host.
         */
        public Builder host(String host)
        {
            String normalized = WebURIElement.HOST.normalize(host);
            if (!Objects.equals(this.host, normalized)) {
                this.host = normalized;

                if (normalized == null) {
                    port = INVALID_PORT;
                } else {
                    // Mutually exclusive with HOST
                    opaque = null;
                }

                modified();
            }

            return this;
        }

        public Builder opaque(String opaque)
        {
            String normalized = WebURIElement.SCHEME_SPECIFIC_PART.normalize(opaque);
            return rawOpaque(normalized);
        }

        public Builder path(String path)
        {
            String normalized = WebURIElement.PATH.normalize(path);
            return rawPath(normalized);
        }

        /**
         * Drops a scheme's default port through normalize, e.g. scheme https with 443 stores -1
         * while 8443 is kept. The call has no effect unless both scheme and host are already set,
         * so a port given first is lost.
         */
        public Builder port(int port)
        {
            if (scheme != null && host != null) {
                int normalized = normalize(scheme, port);
                if (this.port != normalized) {
                    this.port = normalized;
                    modified();
                }
            }

            return this;
        }

        public Builder query(String query)
        {
            String normalized = WebURIElement.QUERY.normalize(query);
            return rawQuery(normalized);
        }

        public Builder rawFragment(String rawFragment)
        {
            if (!Objects.equals(fragment, rawFragment)) {
                fragment = rawFragment;
                modified();
            }

            return this;
        }

        /**
         * Takes the scheme-specific part as given; a non-null value removes host, port, path and
         * query, while null leaves them untouched.
         */
        public Builder rawOpaque(String rawOpaque)
        {
            if (!Objects.equals(opaque, rawOpaque)) {
                opaque = rawOpaque;

                if (opaque != null) {
                    // Mutually exclusive
                    host = null;
                    port = INVALID_PORT;
                    path = null;
                    query = null;
                }

                modified();
            }

            return this;
        }

        /**
         * Fixes only the path's form, not its characters: with a host and no path it yields an
         * empty path, and with a scheme a non-empty path lacking a leading slash gets one.
         */
        public Builder rawPath(String rawPath)
        {
            URIPath normalized = normalizePath(rawPath);
            return rawPath(normalized);
        }

        public Builder rawQuery(String rawQuery)
        {
            if (!Objects.equals(query, rawQuery)) {
                query = rawQuery;
                if (rawQuery != null) {
                    // Mutually exclusive with opaque
                    opaque = null;
                }
                modified();
            }

            return this;
        }

        /**
         * Clearing the scheme also clears the host, and host(null) in turn resets the port,
         * because render writes the authority only after a scheme.
         */
        public Builder scheme(String scheme)
        {
            String normalized = WebURIElement.SCHEME.normalize(scheme);
            if (!Objects.equals(this.scheme, normalized)) {
                this.scheme = normalized;
                if (normalized == null) {
                    host(null); // reset port as well
                }
                modified();
            }

            return this;
        }

        /**
         * Builds a WebURI on each call, so the result is that instance's percent-decoded text, not
         * its ASCII form.
         */
        @Override
        public String toString()
        {
            return build().toString();
        }

        /**
         * Used by parse and the from factories: the given text becomes getInput verbatim and
         * suppresses rendering in build. It does not mark the Builder modified, so on a seeded
         * Builder with no other change build still returns the existing instance.
         */
        Builder input(String input)
        {
            this.input = input;
            return this;
        }

        Builder rawPath(URIPath rawPath)
        {
            if (!Objects.equals(path, rawPath)) {
                path = rawPath;
                if (rawPath != null) {
                    // Mutually exclusive with opaque
                    opaque = null;
                }
                modified();
            }

            return this;
        }

        /**
         * Copies the components of a java.net.URI: opaque ones such as mailto:x carry only scheme,
         * scheme-specific part and fragment, hierarchical ones the rest. Raw forms keep percent
         * escapes intact, getPort's -1 for an absent port passes straight through, and the input
         * becomes the URI's ASCII form so getInput reflects the source URI.
         */
        Builder uri(URI uri)
        {
            if (uri.isOpaque()) {
                this.scheme(uri.getScheme()).rawOpaque(uri.getRawSchemeSpecificPart()).rawFragment(uri.getRawFragment());
            } else {
                this.scheme(uri.getScheme())
                    .host(uri.getHost())
                    .port(uri.getPort())
                    .rawPath(uri.getRawPath())
                    .rawQuery(uri.getRawQuery())
                    .rawFragment(uri.getRawFragment());
            }

            input = uri.toASCIIString();

            return this;
        }

        /**
         * Returned for a missing path under a host, so such a URI gets a non-null path and
         * isOpaque does not report it as opaque.
         */
        private static final URIPath EMPTY = URIPath.from("");

        private Builder modified()
        {
            modified = true;
            return this;
        }

        /**
         * Example with scheme http and no host: a raw path "a/b" becomes "/a/b". Without a scheme
         * the text is passed to URIPath.from unchanged.
         */
        private URIPath normalizePath(String rawPath)
        {
            boolean isAbsolute = scheme != null;
            boolean hasAuthority = host != null;

            if (rawPath == null && hasAuthority) {
                return EMPTY;
            }

            if (hasAuthority && rawPath == null) {
                return EMPTY;
            }

            if (isAbsolute && !rawPath.startsWith("/") && !rawPath.isEmpty()) {
                StringBuilder b = new StringBuilder(rawPath.length() + 1);
                b.append('/');
                b.append(rawPath);
                return URIPath.from(b);
            }

            return URIPath.from(rawPath);
        }
    }

    /**
     * Result of a find call: start and end bound the slice before the match or stop character.
     * right throws StringIndexOutOfBoundsException when nextStart is -1.
     */
    private static class TokenSearch
    {
        private final boolean isMatch;
        final String text;
        final int start;
        final int end;

        /**
         * Index after the match, or the stop character's own index so the next search sees it, or
         * -1 when that position is at or past the end of the text.
         */
        final int nextStart;

        TokenSearch(boolean isMatch, String text, int start, int end, int nextStart)
        {
            this.isMatch = isMatch;
            this.text = text;
            this.start = start;
            this.end = end;
            this.nextStart = nextStart;
        }

        boolean isMatch()
        {
            return isMatch;
        }

        String left()
        {
            return text.substring(start, end);
        }

        @SuppressWarnings("null")
        String right()
        {
            return text.substring(nextStart);
        }
    }

    /**
     * Marker for an absent port; parse also compares TokenSearch.nextStart against it, since both
     * use -1.
     */
    private static final int INVALID_PORT = -1;

    public static Builder builder()
    {
        return new Builder(null);
    }

    /**
     * Parses with normalization; a null text throws NullPointerException from toString.
     */
    public static WebURI from(CharSequence text) {
        return parse(text.toString());
    }

    /**
     * Takes scheme, server name, port, request URI and query string from the servlet request; the
     * fragment is always null. The input text is rendered with the raw port, so it can show :443
     * for https while toASCIIString omits that default port.
     */
    public static WebURI from(HttpServletRequest request)
    {
        Objects.requireNonNull(request);

        final String scheme = request.getScheme();
        final String host = request.getServerName();
        final int port = request.getServerPort();
        final URIPath path = URIPath.from(request.getRequestURI());
        final String query = request.getQueryString();
        final String fragment = null;

        String input = render(scheme, null, host, port, path, query, fragment);
        WebURI requestURI = builder().input(input)
                                     .scheme(scheme)
                                     .host(host)
                                     .port(port)
                                     .path(path.toString())
                                     .query(query)
                                     .build();
        return requestURI;
    }

    /**
     * Goes through Builder.uri, so the URI's ASCII text becomes the input.
     */
    public static WebURI from(URI uri)
    {
        Objects.requireNonNull(uri);
        return builder().uri(uri)
                                 .build();
    }

    /**
     * Normalize the specified port for the given scheme.
     *
     * @param scheme
     *            the scheme
     * @param port
     *            the specified port
     *
     * @return the specified port, or <code>-1</code> if it is a scheme's default port or the scheme is <code>null</code>
     */
    public static int normalize(String scheme, int port)
    {
        if (scheme == null) {
            return INVALID_PORT;
        }

        // Only http and https have default ports here; any other scheme keeps its port, e.g. ftp
        // with 21 stays 21.
        switch (scheme) {
        case "http":
            return 80 == port ? INVALID_PORT : port;

        case "https":
            return 443 == port ? INVALID_PORT : port;

        default:
            return port;
        }
    }

    /**
     * Parse the specified URI text, normalizing it.
     * <p>
     * See {@link #parse(String, boolean)} if normalization is not desired.
     * </p>
     *
     * @param text
     *            the URI String
     */
    public static WebURI parse(String text) {
        return parse(text, true);
    }

    /**
     * Parse the specified URI text. If <code>normalize</code> is <code>true</code>, the URI
     * elements are normalized, otherwise they are taken as they are.
     *
     * @param text
     *            a URI
     * @param normalize
     *            if <code>true</code> normalizes the URI during parsing, otherwise does not
     */
    @SuppressWarnings("null")
    public static WebURI parse(String text, boolean normalize)
    {
        // Text equal to the current-folder path returns the shared constant instead of a new
        // instance.
        if (CURRENT_FOLDER.path.toString()
                               .equals(text)) {
            return CURRENT_FOLDER;
        }

        String host = null;
        int port = INVALID_PORT;

        String path = null;
        String query = null;
        String fragment = null;

        String scheme = null;
        String opaque = null;
        int start = 0;

        // attempt to parse as hierarchical
        final TokenSearch authorityIndex = find(text, start, AUTHORITY, new char[] {'/', '?', '#'});

        if (authorityIndex.isMatch()) {
            scheme = authorityIndex.left();
            start = authorityIndex.nextStart;
            if (start == INVALID_PORT) {
                throw new IllegalArgumentException(text);
            }

            // The authority runs to the first '/', or to a '?' or '#' that comes first; in the
            // example it is "h" and nextStart points just past the slash, so the path is read
            // without its leading slash.
            final TokenSearch authorityDelimiter = find(text, start, '/', new char[] {'?', '#'});
            String authority = authorityDelimiter.left();

            int from = 0;
            // For an IPv6 literal the port search starts at the closing bracket so the colons
            // inside it are skipped: "[::1]:8080" gives host "[::1]" and port 8080.
            if (authority.startsWith("[")) {
                int endOfIPLiteral = authority.indexOf(']');
                if (endOfIPLiteral == INVALID_PORT) {
                    host = authority;
                } else {
                    from = endOfIPLiteral;
                }
            }

            // The host is everything before the colon found; a port that is not a decimal number
            // makes Integer.valueOf throw NumberFormatException, and without a colon the port
            // stays -1.
            final TokenSearch portDelimiter = find(authority, from, ':');
            host = portDelimiter.isMatch ? authority.substring(0, portDelimiter.end) : authority;
            port = portDelimiter.isMatch() ? Integer.valueOf(portDelimiter.right())
                                                    .intValue()
                                           : INVALID_PORT;

            start = authorityDelimiter.nextStart;
            if (start != INVALID_PORT) {
                // In the example the '?' sits at index 12, so path is "a/b" and scanning resumes
                // at 13; when no '?' comes before '#', start stays put and the '#' search below
                // re-reads the path.
                final TokenSearch queryDelimiter = find(text, start, '?', '#');
                path = queryDelimiter.left();
                if (queryDelimiter.isMatch()) {
                    start = queryDelimiter.nextStart;
                }
                if (start != INVALID_PORT) {
                    final TokenSearch fragmentDelimiter = find(text, start, '#');
                    // A matching '#' ends the query if one started, otherwise the path. A '#' at
                    // the very end yields an empty fragment, while a '?' at the very end leaves
                    // the query null because start becomes -1.
                    if (fragmentDelimiter.isMatch()) {
                        if (queryDelimiter.isMatch) {
                            query = fragmentDelimiter.left();
                        } else {
                            path = fragmentDelimiter.left();
                        }
                        fragment = fragmentDelimiter.nextStart == INVALID_PORT ? "" : fragmentDelimiter.right();
                    } else if (queryDelimiter.isMatch()) {
                        query = queryDelimiter.right();
                    }
                }
            }

            if (authorityDelimiter.isMatch()) {
                if (path == null) {
                    path = "/";
                } else if (!path.startsWith("/")) {
                    path = "/" + path;
                }
            }

        } else {
            // Non-hierarchical: a scheme followed by an opaque part
            TokenSearch schemeDelimiter = find(text, 0, ':', new char[] {'/', '?', '#'});

            // A ':' before any '/', '?' or '#' marks a scheme with an opaque part: "mailto:a@b#x"
            // yields scheme "mailto", opaque "a@b" and fragment "x"; no query is split off here.
            if (schemeDelimiter.isMatch()) {

                // All we need now is to split it in opaque
                scheme = schemeDelimiter.left();
                final String right = schemeDelimiter.right();

                // Find fragment
                TokenSearch fragmentDelimiter = find(right, 0, '#');
                opaque = fragmentDelimiter.left();
                if (fragmentDelimiter.isMatch) {
                    fragment = fragmentDelimiter.nextStart == INVALID_PORT ? "" : fragmentDelimiter.right();
                }

            } else {
                // Neither hierarchical nor non-hierarchical, so just needs to be split
                start = 0;

                // Relative reference: "a/b?x#y" gives path "a/b", query "x" and fragment "y"; text
                // without any delimiter becomes the whole path.
                final TokenSearch queryDelimiter = find(text, start, '?', '#');
                path = queryDelimiter.left();
                if (queryDelimiter.isMatch()) {
                    start = queryDelimiter.nextStart;
                }

                if (start < 0) {
                    // Keep initial values, path with query only
                } else {
                    final TokenSearch fragmentDelimiter = find(text, start, '#');
                    if (fragmentDelimiter.isMatch()) {
                        if (queryDelimiter.isMatch) {
                            query = fragmentDelimiter.left();
                        } else {
                            path = fragmentDelimiter.left();
                        }
                        fragment = fragmentDelimiter.nextStart == INVALID_PORT ? "" : fragmentDelimiter.right();
                    } else if (queryDelimiter.isMatch()) {
                        query = queryDelimiter.right();
                    }
                }
            }
        }

        // Hierarchical and relative results go through the element normalizers unless normalize is
        // false; scheme and host come before port because port is dropped until both are set.
        if (opaque == null) {

            if (normalize) {
                return builder().input(text)
                                .scheme(scheme)
                                .host(host)
                                .port(port)
                                .path(path)
                                .query(query)
                                .fragment(fragment)
                                .build();

            }
            return builder().input(text)
                            .scheme(scheme)
                            .host(host)
                            .port(port)
                            .rawPath(path)
                            .rawQuery(query)
                            .rawFragment(fragment)
                            .build();
        }

        // Opaque results set only scheme, opaque part and fragment, so path stays null and
        // isOpaque is true.
        if (normalize) {
            return builder().input(text)
                            .scheme(scheme)
                            .opaque(opaque)
                            .fragment(fragment)
                            .build();

        }
        return builder().input(text)
                        .scheme(scheme)
                        .opaque(opaque)
                        .rawFragment(fragment)
                        .build();
    }

    /**
     * Value of one hexadecimal digit in either case, e.g. 'b' and 'B' both give 11; any other
     * character throws IllegalStateException, which aborts decoding of a malformed escape.
     */
    private static int decode(char c)
    {
        if ((c >= '0') && (c <= '9'))
            return c - '0';
        if ((c >= 'a') && (c <= 'f'))
            return c - 'a' + 10;
        if ((c >= 'A') && (c <= 'F'))
            return c - 'A' + 10;
        throw new IllegalStateException();
    }

    /**
     * Joins two hex digits into one byte, high digit first: '2' and 'F' give 0x2F.
     */
    private static byte decode(char c1, char c2)
    {
        return (byte)(((decode(c1) & 0xf) << 4) | ((decode(c2) & 0xf) << 0));
    }

    /**
     * Scans from from for match, stopping early at any stop character. On a match nextStart is the
     * index after it; on a stop character isMatch is false and nextStart is the stop character
     * itself. E.g. find("x?y#z", 0, '?', '#') gives left "x" and right "y#z", while find("x#z", 0,
     * '?', '#') gives left "x" and right "#z".
     */
    private static TokenSearch find(String text, int from, char match, char... stopCharacters)
    {
        int length = text.length();
        for (int i = from; i < length; i++) {
            char c = text.charAt(i);
            if (match == c) {
                int nextStart = i + 1;
                return new TokenSearch(true, text, from, i, nextStart >= length ? -1 : nextStart);
            }

            for (char stopCharacter : stopCharacters) {
                if (stopCharacter == c) {
                    int nextStart = i;
                    return new TokenSearch(false, text, from, i, nextStart >= length ? -1 : nextStart);
                }
            }

        }
        return new TokenSearch(false, text, from, length, INVALID_PORT);
    }

    /**
     * Same scan for a multi-character token, compared only where its first character occurs and
     * enough text remains; nextStart skips the whole token. match must not be empty, since
     * charAt(0) would throw.
     */
    private static TokenSearch find(String text, int from, String match, char... stopCharacters)
    {
        final int matchLength = match.length();
        final int length = text.length();
        char firstChar = match.charAt(0);
        for (int i = from; i < length; i++) {
            char c = text.charAt(i);
            if ((firstChar == c) && ((i + matchLength) <= length) && match.equals(text.substring(i, i + matchLength))) {
                int nextStart = i + matchLength;
                return new TokenSearch(true, text, from, i, nextStart >= length ? -1 : nextStart);
            }

            for (char stopCharacter : stopCharacters) {
                if (stopCharacter == c) {
                    int nextStart = i;
                    return new TokenSearch(false, text, from, i, nextStart >= length ? -1 : nextStart);
                }
            }
        }
        return new TokenSearch(false, text, from, length, INVALID_PORT);
    }

    /**
     * Render the specified values into a <code>String</code>.
     *
     * @param scheme
     *            the scheme
     * @param opaque
     *            the opaque part
     * @param host
     *            the host
     * @param port
     *            the port
     * @param path
     *            the path
     * @param query
     *            the query
     * @param fragment
     *            the fragment
     *
     * @return the rendered String
     */
    private static String render(String scheme, String opaque, String host, int port, URIPath path, String query, String fragment)
    {
        StringBuilder b = new StringBuilder();

        if (scheme != null) {
            b.append(scheme);
        }

        // No checks!! trust Builder
        if (opaque != null) {
            // Opaque
            b.append(':');
            b.append(opaque);
        } else {
            if (scheme != null) {
                b.append(AUTHORITY);
                if (host != null) {
                    b.append(host);
                    if (port != INVALID_PORT) {
                        b.append(':');
                        b.append(Integer.toString(port));
                    }
                }

                boolean hasPath = path != null && !path.isEmpty();
                // Check for path
                if (host != null && hasPath && !path.isAbsolute()) {
                    b.append('/');
                }

            }

            if (path != null) {
                b.append(path);
            }

            if (query != null) {
                b.append('?');
                b.append(query);
            }
        }

        if (fragment != null) {
            b.append('#');
            b.append(fragment);
        }

        return b.toString();
    }

    /**
     * Canonical text rendered from the components; toASCIIString returns it, toURI parses it and
     * toString decodes it.
     */
    private final String ascii;

    private transient String decoded;

    /**
     * Parse failure cached by defineURI; once set, toURI rethrows it and no new parse is tried.
     */
    private transient URISyntaxException error;

    private transient String decodedFragment;

    private transient String decodedPath;

    private transient String decodedQuery;

    private final transient String fragment;

    /**
     * Computed once from the components only, so the input text plays no part in hashing or
     * equals.
     */
    private final transient int hashCode;

    private final transient String host;

    /**
     * Text the instance was created from, or the rendered form when none was given; for parsed
     * URIs it can differ from ascii.
     */
    private final String input;
    private final transient String opaque;
    private final transient URIPath path;
    private final transient int port;
    private final transient String query;
    private final transient String scheme;
    /**
     * java.net.URI view of ascii, created on the first toURI or isValid call.
     */
    private transient URI uri;

    private WebURI(String input, String scheme, String opaque, String host, int port, URIPath path, String query,
            String fragment)
    {
        this.scheme = scheme;
        this.opaque = opaque;
        this.host = host;
        this.port = port;
        this.path = path;
        this.query = query;
        this.fragment = fragment;

        this.ascii = render(scheme, opaque, host, port, path, query, fragment);
        this.input = input == null ? ascii : input;

        this.hashCode = Objects.hash(scheme, opaque, host, port, path, query, fragment);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof WebURI)) {
            return false;
        }

        WebURI other = (WebURI)obj;

        return this.hashCode == other.hashCode
                && Objects.equals(scheme, other.scheme)
                && Objects.equals(opaque, other.opaque)
                && Objects.equals(host, other.host)
                && port == other.port
                && Objects.equals(path, other.path)
                && Objects.equals(query, other.query)
                && Objects.equals(fragment, other.fragment);
    }

    /**
     * Percent-decodes the raw fragment on first call and caches it; returns null when there is no
     * fragment, and an empty fragment stays empty.
     */
    public String getFragment()
    {
        if (decodedFragment == null && fragment != null) {
            decodedFragment = decode(fragment);
        }
        return decodedFragment;
    }

    public String getHost()
    {
        return host;
    }

    public String getInput()
    {
        return input;
    }

    /**
     * The cache holds only non-null results, so a URI without a path returns null on every call.
     */
    public String getPath()
    {
        if (decodedPath == null && path != null) {
            decodedPath = decode(path.toString());
        }
        return decodedPath;
    }

    public int getPort()
    {
        return port;
    }

    public String getQuery()
    {
        if (decodedQuery == null && query != null) {
            decodedQuery = decode(query);
        }
        return decodedQuery;
    }

    public String getRawFragment()
    {
        return fragment;
    }

    public String getRawPath()
    {
        return path == null ? null : path.toString();
    }

    public String getRawQuery()
    {
        return query;
    }

    /**
     * Opaque URIs return their stored part and scheme-less ones their path, or "" without one;
     * other absolute URIs take the value from java.net.URI, so canonical text it rejects makes
     * this throw IllegalURIException.
     */
    public String getRawSchemeSpecificPart()
                    throws URIs.IllegalURIException
    {
        if (opaque == null) {
            if (scheme == null) {
                if (path == null) {
                    return "";
                }
                return path.toString();
            }
            return toURI().getRawSchemeSpecificPart();
        }

        return opaque;
    }

    public String getScheme()
    {
        return scheme;
    }

    /**
     * Decodes the raw part; an exception from the raw getter passes through.
     */
    public String getSchemeSpecificPart()
    {
        return decode(getRawSchemeSpecificPart());
    }

    @Override
    public int hashCode()
    {
        return hashCode;
    }

    public boolean isAbsolute()
    {
        return scheme != null;
    }

    /**
     * Decided by the missing path alone, so a relative reference with a path is not opaque and an
     * absolute URI built with rawOpaque is.
     */
    public boolean isOpaque()
    {
        // intentionally not "scheme == null"
        return path == null;
    }

    /**
     * True when java.net.URI accepts the canonical text; the outcome is cached, so repeated calls
     * parse at most once.
     */
    public boolean isValid()
    {
        defineURI();
        return uri != null;
    }

    /**
     * Seeds a Builder with this instance's components; if no setter changes a value, build returns
     * this same object.
     */
    public Builder modify()
    {
        return new Builder(this);
    }

    /**
     * Resolve the specified URI as relative to this URI.
     *
     * @param uri
     *            the URI to resolve
     *
     * @return the resolved URI
     */

    public WebURI resolve(String uri)
    {
        // Parses the text with normalization before resolving.
        WebURI asURI = from(uri);
        WebURI resolved = resolve(asURI);
        return resolved;
    }

    /**
     * Resolve the specified URI as relative to this URI.
     *
     * @param uri
     *            the URI to resolve
     *
     * @return the resolved URI
     */

    public WebURI resolve(WebURI uri)
    {
        WebURI child = uri;
        WebURI base = this;

        // Nothing is merged when either side is opaque: the reference is returned as given.
        if (child.isOpaque() || base.isOpaque()) {
            return child;
        }

        // The current folder resolves to a plain folder base unchanged
        if (CURRENT_FOLDER.equals(uri)
                && isPlainFolder(base)) {
            return base;
        }

        // Fragment-only reference: keep the base, replacing its fragment
        if (child.scheme == null && child.host == null && child.path.isEmpty() && child.fragment != null && child.query == null) {
            if (base.fragment != null) {
                if (child.fragment.equals(base.fragment)) {
                    return base;
                }
            }

            WebURI ru = modify().rawFragment(child.getRawFragment())
                                .build();
            return ru;
        }

        // An absolute reference replaces the base entirely, even when it has no host.
        if (child.isAbsolute()) {
            return child;
        }

        Builder ru = modify().rawQuery(child.getRawQuery())
                             .rawFragment(child.getRawFragment());
        URIPath cp = child.path == null ? URIPath.from("") : child.path;

        // Let's use the resolve method that deals with the ..
        if (cp.isEmpty() || !cp.isAbsolute()) {
            // An empty or relative reference path is resolved against the base path by URIPath; an
            // absolute one replaces it.
            URIPath resolved = base.path.resolve(cp);
            ru.rawPath(resolved);
        } else {
            ru.rawPath(cp);
        }

        WebURI resolved = ru.build();
        // When the merged result equals the reference, the reference instance is returned so its
        // own input text is kept.
        if (uri.equals(resolved)) {
            return uri;
        }

        return resolved;
    }

    public String toASCIIString()
    {
        return ascii;
    }

    @Override
    public String toString()
    {
        // Percent-decodes the canonical text once and caches it; escapes inside an IPv6 literal's
        // brackets are left as they are.
        if (decoded == null) {
            decoded = decode(ascii);
        }
        return decoded;
    }

    /**
     * When the canonical text does not parse, the cached syntax error is wrapped by
     * URIs.illegalUri and thrown, on this and every later call.
     */
    public URI toURI()
                    throws URIs.IllegalURIException
    {
        defineURI();
        if (uri == null) {
            throw URIs.illegalUri(error);
        }
        return uri;
    }

    /**
     * Text without '%' is returned as is; each run of consecutive escapes is collected into bytes
     * and decoded together, so a character encoded as several bytes comes back whole. A '%'
     * between '[' and ']' is copied literally, and a '%' not followed by two hex digits throws.
     */
    private String decode(String s)
    {
        if (s == null)
            return s;

        int n = s.length();
        if (n == 0)
            return s;

        if (s.indexOf(0x25) < 0)
            return s;

        StringBuilder sb = new StringBuilder(n);

        // A buffer as long as the text is enough, because each collected byte consumes three input
        // characters.
        ByteBuffer bb = ByteBuffer.allocate(n);
        CharBuffer cb = CharBuffer.allocate(n);

        CharsetDecoder dec = PER_THREAD_DECODER.get()
                                               .reset();

        // c is read ahead: each branch advances i and loads the next character itself, so the loop
        // header only checks the bound.
        char c = s.charAt(0);
        boolean betweenBrackets = false;
        for (int i = 0; i < n;) {
            assert c == s.charAt(i);
            // Once '[' is seen, escapes are copied literally until the next ']'.
            if (c == '[') {
                betweenBrackets = true;
            } else if (betweenBrackets && c == ']') {
                betweenBrackets = false;
            }
            if ((c == '%') && !betweenBrackets) {
                bb.clear();
                // Collects a run such as "%2F%2F" into bb; the loop ends at the end of the text or
                // at the first character that is not '%', which is then already in c for the next
                // pass.
                for (;;) {
                    assert (n - i >= 2);
                    bb.put(decode(s.charAt(++i), s.charAt(++i)));
                    if (++i >= n)
                        break;

                    c = s.charAt(i);
                    if (c != '%')
                        break;
                }
                bb.flip();
                cb.clear();

                // The decoder is reset for each run and told its input ends here, so a run that
                // stops inside a multi-byte character becomes a replacement character instead of
                // carrying over to the next run.
                dec.reset();
                CoderResult cr = dec.decode(bb, cb, true);
                assert cr.isUnderflow();
                cr = dec.flush(cb);
                assert cr.isUnderflow();

                sb.append(cb.flip()
                            .toString());
            } else {
                sb.append(c);
                if (++i >= n)
                    break;
                c = s.charAt(i);
            }
        }
        return sb.toString();
    }

    /**
     * Tries the parse only while neither a URI nor an error is cached, so each instance parses its
     * canonical text at most once.
     */
    private void defineURI()
    {
        if ((uri == null) && (error == null)) {
            try {
                uri = new URI(ascii);
            } catch (URISyntaxException e) {
                error = e;
            }
        }
    }

    /**
     * A plain folder is an absolute folder path with no query and no fragment; only such a base
     * comes back unchanged for the current-folder reference.
     */
    private boolean isPlainFolder(WebURI uri)
    {
        return uri.path != null && uri.path.isAbsolute() && uri.path.isFolder() && uri.query == null && uri.fragment == null;
    }
}
