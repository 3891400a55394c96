package oracle.dbtools.common.uri;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The path of a URI, in its raw (percent-encoded) form. Instances are immutable.
 */
public final class URIPath {
    private URIPath(final String path) {
        this.path = path;
    }

    /**
     * @return the path {@code ./}, which denotes the current folder.
     */
    public static URIPath currentFolder() {
        return CURRENT_FOLDER;
    }

    /**
     * @return the path of the text, or {@code null} for {@code null}.
     */
    public static URIPath from(final CharSequence path) {
        // The text is copied with toString once, so later changes to a mutable CharSequence do not
        // affect the path.
        return path == null ? null : new URIPath(path.toString());
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof URIPath && path.equals(((URIPath) obj).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    /**
     * @return {@code true} when the path starts with {@code /}.
     */
    public boolean isAbsolute() {
        return path.startsWith(SEPARATOR);
    }

    /**
     * @return {@code true} when the path is empty.
     */
    public boolean isEmpty() {
        return path.isEmpty();
    }

    /**
     * @return {@code true} when the path denotes a folder: it ends with {@code /}.
     */
    public boolean isFolder() {
        return path.endsWith(SEPARATOR);
    }

    /**
     * Resolves a path against this one as RFC 3986 (5.2) does: an empty path gives this path, an
     * absolute path is taken as it is, a relative path replaces the last segment of this path; the
     * {@code .} and {@code ..} segments of the result are then removed. For example {@code b/../c}
     * against {@code /a/x} gives {@code /a/c}.
     */
    public URIPath resolve(final URIPath relative) {
        // Null is treated like the empty path, and this instance is returned.
        if (relative == null || relative.isEmpty()) {
            return this;
        }
        final String merged;
        if (relative.isAbsolute()) {
            merged = relative.path;
        } else if (path.isEmpty()) {
            // An empty base gives the relative path a leading slash: "a" against "" gives "/a".
            merged = SEPARATOR + relative.path;
        } else {
            // Everything up to and including the last slash is kept: "b" against "/a/x" gives
            // "/a/b". With no slash in the base, lastIndexOf gives -1 and only the relative path
            // remains.
            merged = path.substring(0, path.lastIndexOf('/') + 1) + relative.path;
        }
        return new URIPath(removeDotSegments(merged));
    }

    @Override
    public String toString() {
        return path;
    }

    /* RFC 3986 5.2.4 */
    private static String removeDotSegments(final String path) {
        final boolean absolute = path.startsWith(SEPARATOR);
        final Deque<String> output = new ArrayDeque<>();
        // The limit -1 keeps trailing empty strings, so "a/" splits into "a" and "". The trailing
        // slash survives as an empty last segment.
        final String[] segments = path.split(SEPARATOR, -1);
        // For an absolute path this skips the empty string that comes before the leading slash.
        final int start = absolute ? 1 : 0;
        boolean folder = false;
        for (int i = start; i < segments.length; ++i) {
            final String segment = segments[i];
            final boolean last = i == segments.length - 1;
            if (".".equals(segment)) {
                // A trailing "." or ".." marks the result as a folder: "/a/b/.." gives "/a/".
                folder = last;
            } else if ("..".equals(segment)) {
                // A ".." with nothing left to remove is dropped, so "/../a" gives "/a".
                if (!output.isEmpty()) {
                    output.removeLast();
                }
                folder = last;
            } else {
                output.addLast(segment);
                folder = false;
            }
        }
        final StringBuilder b = new StringBuilder(path.length());
        if (absolute) {
            b.append(SEPARATOR);
        }
        b.append(String.join(SEPARATOR, output));
        // The slash is added only when the result does not already end in one. An empty relative
        // result gains none.
        if (folder && b.length() > 0 && b.charAt(b.length() - 1) != '/') {
            b.append(SEPARATOR);
        }
        return b.toString();
    }

    private static final String SEPARATOR = "/";
    private static final URIPath CURRENT_FOLDER = new URIPath("./");

    private final String path;
}
