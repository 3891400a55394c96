package oracle.dbtools.common;

/**
 * Signals a failure that the program can't work around, such as a missing class path resource or
 * an IO error reading one.
 */
public class UnrecoverableException extends RuntimeException {

    private UnrecoverableException(final Throwable cause) {
        // The cause's own message is reused, so getMessage does not prefix it with the cause's
        // class name. A null cause gives a null message.
        super(cause == null ? null : cause.getMessage(), cause);
    }

    /**
     * Wraps the cause, unless it is already an {@link UnrecoverableException}.
     *
     * @param cause the failure.
     * @return the exception to throw.
     */
    public static UnrecoverableException unrecoverable(final Throwable cause) {
        // An existing UnrecoverableException is returned as it is, so repeated wrapping never
        // nests.
        if (cause instanceof UnrecoverableException) {
            return (UnrecoverableException) cause;
        }
        return new UnrecoverableException(cause);
    }

    private static final long serialVersionUID = 1L;
}
