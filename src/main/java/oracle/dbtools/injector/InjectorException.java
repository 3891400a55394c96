package oracle.dbtools.injector;

import oracle.dbtools.injector.impl.InjectorMessages;

/**
 * Reports a failure of an {@link Injector}: a service without provider, a cyclic dependency, or an
 * instance that could not be created. The reason is the key of the message in
 * {@link InjectorMessages}.
 */
public class InjectorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String reason;

    /**
     * Creates an exception with the message of a reason.
     *
     * @param reason the key of the message in {@link InjectorMessages}
     * @param cause the cause, may be null
     * @param arguments the arguments of the message
     */
    public InjectorException(String reason, Throwable cause, Object... arguments) {
        // The message is formatted once, here. The key is kept apart so that hasReason compares
        // keys, not message text.
        super(InjectorMessages.format(reason, arguments), cause);
        this.reason = reason;
    }

    /**
     * Indicates whether this failure, or a failure that caused it, is a cyclic dependency.
     *
     * @return true when a cyclic dependency caused the failure
     */
    public boolean isCyclicDependency() {
        // This also matches when the cyclic dependency was reported by an InjectorException
        // further down the cause chain.
        return hasReason(InjectorMessages.CYCLIC_DEPENDENCY);
    }

    /**
     * Indicates whether this failure, or a failure that caused it, is a service without provider.
     *
     * @return true when a missing dependency caused the failure
     */
    public boolean isMissingDependency() {
        // Any of the three missing-provider keys counts, at any depth of the cause chain.
        return hasReason(InjectorMessages.NO_PROVIDER_FOUND)
            || hasReason(InjectorMessages.NO_PROVIDER_FOUND_FOR_SITE)
            || hasReason(InjectorMessages.NO_PROVIDER_FOUND_UNRESOLVED_CHILD_DEPENDENCIES);
    }

    /**
     * The reason of this failure.
     *
     * @return the key of the message in {@link InjectorMessages}
     */
    public String reason() {
        return reason;
    }

    private boolean hasReason(String key) {
        // Walks the cause chain from this exception. Causes that are not an InjectorException are
        // passed over but not skipped past, so an unrelated wrapper in between does not hide a
        // match.
        for (Throwable t = this; t != null; t = t.getCause()) {
            if (t instanceof InjectorException && key.equals(((InjectorException) t).reason)) {
                return true;
            }
            // Stops on a cause that returns itself, so such a chain cannot loop forever.
            if (t.getCause() == t) {
                break;
            }
        }
        return false;
    }
}
