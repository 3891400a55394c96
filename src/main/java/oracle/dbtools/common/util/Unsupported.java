package oracle.dbtools.common.util;

/**
 * Refuses an operation that is not supported.
 */
public abstract class Unsupported {
    private Unsupported() {
        /* prevent instantiation */
    }

    /**
     * @throws UnsupportedOperationException always
     */
    public static void unsupported() {
        // Never returns normally; every call throws.
        throw new UnsupportedOperationException();
    }
}
