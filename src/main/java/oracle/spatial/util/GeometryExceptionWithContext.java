package oracle.spatial.util;

/**
 * A geometry could not be read or made; the message says where in its input.
 */
public class GeometryExceptionWithContext extends Exception {

    /**
     * The message alone carries the context; no cause is kept.
     */
    public GeometryExceptionWithContext(String message) {
        super(message);
    }

    private static final long serialVersionUID = 1L;
}
