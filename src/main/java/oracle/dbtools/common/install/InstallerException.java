package oracle.dbtools.common.install;

/**
 * Signals that an install, upgrade or uninstall step failed.
 */
public class InstallerException extends RuntimeException {

    /**
     * Creates an exception with a message.
     *
     * @param message the message.
     */
    public InstallerException(final String message) {
        super(message);
    }

    /**
     * Creates an exception with the failure that caused it.
     *
     * @param cause the cause.
     */
    public InstallerException(final Throwable cause) {
        // The message is taken from the cause, as RuntimeException(Throwable) does.
        super(cause);
    }

    private static final long serialVersionUID = 1L;
}
