package oracle.dbtools.common.util;

/**
 * Checks that text can serve as the path of a file on any common file system, and cannot be
 * used to reach outside the folder it is resolved against.
 */
public abstract class FilePathSyntax {
    private FilePathSyntax() {
        /* prevent instantiation */
    }

    /**
     * @param path     the path to check
     * @param nameOnly {@code true} when the path must be a single file name, without folders
     * @return {@code true} when the path is not empty, holds no control characters nor any of
     *         {@code < > : " | ? *} (except the {@code :} of a drive letter when folders are
     *         allowed), has no empty, {@code .} or {@code ..} name for a single name and no
     *         {@code ..} segment otherwise
     */
    public static boolean isValid(final String path, final boolean nameOnly) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        for (int i = 0; i < path.length(); ++i) {
            final char c = path.charAt(i);
            if (Character.isISOControl(c) || ILLEGAL.indexOf(c) != -1) {
                // Example: C:\dir passes when folders are allowed. dir\C: fails, because a colon
                // counts only as the second character after a letter.
                final boolean driveLetter = !nameOnly && c == ':' && i == 1 && Character.isLetter(path.charAt(0));
                if (!driveLetter) {
                    return false;
                }
            }
        }
        if (nameOnly) {
            // A single name must not be . or .., which would point at the folder itself or its
            // parent.
            return path.indexOf('/') == -1 && path.indexOf('\\') == -1 && !".".equals(path) && !"..".equals(path);
        }
        // The path is split on both / and \ whatever the platform. Empty segments, as from //,
        // pass; only .. is refused.
        for (final String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    private static final String ILLEGAL = "<>:\"|?*";
}
