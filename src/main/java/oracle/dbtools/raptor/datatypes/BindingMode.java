package oracle.dbtools.raptor.datatypes;

/**
 * The direction a value is bound in.
 */
public enum BindingMode {
    IN,
    OUT,
    IN_OUT,
    /**
     * The value a function returns.
     */
    RETURN;

    /**
     * @return how the binding is made: a {@link #RETURN} value is bound as {@link #OUT}
     */
    public BindingMode getEffectiveMode() {
        return this == RETURN ? OUT : this;
    }

    /**
     * @return whether a value is passed in
     */
    public boolean isInbound() {
        // Going through the effective mode makes RETURN outbound only: a return value is
        // registered, never set.
        final BindingMode mode = getEffectiveMode();
        return mode == IN || mode == IN_OUT;
    }

    /**
     * @return whether a value is passed out
     */
    public boolean isOutbound() {
        // IN_OUT is both inbound and outbound, so bind sets it and registers it.
        final BindingMode mode = getEffectiveMode();
        return mode == OUT || mode == IN_OUT;
    }
}
