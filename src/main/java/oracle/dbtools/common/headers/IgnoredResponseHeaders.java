package oracle.dbtools.common.headers;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/**
 * The response headers that a gateway does not pass on from the content it relays: the
 * hop-by-hop headers of RFC 7230, which concern one connection only and which the server sets
 * itself.
 */
public final class IgnoredResponseHeaders {
    private IgnoredResponseHeaders() {
        // The case-insensitive order makes contains ignore case, so "transfer-encoding" is ignored
        // too.
        names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        names.addAll(Arrays.asList("Connection", "Keep-Alive", "Proxy-Authenticate", "Proxy-Authorization", "TE",
                "Trailer", "Transfer-Encoding", "Upgrade"));
    }

    /**
     * @return the shared instance.
     */
    public static IgnoredResponseHeaders getInstance() {
        return INSTANCE;
    }

    /**
     * @return {@code true} when a header of the name (in any case) is not passed on.
     */
    public boolean isIgnored(final String name) {
        // Surrounding whitespace is trimmed; a null name is never ignored.
        return name != null && names.contains(name.trim());
    }

    private static final IgnoredResponseHeaders INSTANCE = new IgnoredResponseHeaders();

    /**
     * Filled once in the constructor and never changed afterwards.
     */
    private final Set<String> names;
}
