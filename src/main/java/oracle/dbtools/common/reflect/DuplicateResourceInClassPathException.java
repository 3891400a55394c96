package oracle.dbtools.common.reflect;

/**
 * Reports a resource found more than once on the class path, where exactly one copy is expected.
 */
public class DuplicateResourceInClassPathException extends Exception {

    private static final long serialVersionUID = 1L;

    public DuplicateResourceInClassPathException(String path) {
        // The message names only the path, not where the copies were found.
        super("More than one copy of the resource is on the class path: " + path);
    }
}
