package oracle.dbtools.common.functions;

/**
 * Thrown to pass on a value that is {@link Validity#NOT_PRESENT}, for example so that a cache does
 * not keep it.
 */
public class NotPresentException extends Exception {
    public NotPresentException(final MaybeValid<?> value) {
        // The cause is the value's error, so a stack trace shows why it is not present.
        super(value.error());
        this.value = value;
    }

    /**
     * @return the value that is not present.
     */
    @SuppressWarnings("unchecked")
    public <T> MaybeValid<T> value() {
        return (MaybeValid<T>) value;
    }

    private static final long serialVersionUID = 1L;

    /**
     * Not serialized, so after deserialization value() returns null.
     */
    private final transient MaybeValid<?> value;
}
