package oracle.dbtools.common.functions;

/**
 * The outcome of computing a value that may fail.
 */
public enum Validity {
    /** The value was computed */
    VALID,
    /** Computing the value failed */
    INVALID,
    /** There is no such value to compute */
    NOT_PRESENT;

    /**
     * @return {@code true} unless {@link #NOT_PRESENT}.
     */
    public boolean isPresent() {
        // INVALID counts as present: the value exists but could not be computed.
        return this != NOT_PRESENT;
    }

    /**
     * @return {@code true} for {@link #VALID}.
     */
    public boolean isValid() {
        return this == VALID;
    }
}
