package oracle.dbtools.common.stmt;

import java.util.Locale;

import oracle.dbtools.raptor.datatypes.BindingMode;

/**
 * The direction of a statement parameter.
 */
public enum ParameterAccess {
    /** A value passed into the statement. */
    IN(BindingMode.IN),
    /** A value the statement passes back. */
    OUT(BindingMode.OUT),
    /** A value passed in and passed back. */
    INOUT(BindingMode.IN_OUT);

    private final BindingMode mode;

    private ParameterAccess(final BindingMode mode) {
        this.mode = mode;
    }

    /**
     * @return the binding mode of the direction.
     */
    public BindingMode asBindingMode() {
        return mode;
    }

    /**
     * @return true for IN and INOUT.
     */
    public boolean isInbound() {
        return mode.isInbound();
    }

    /**
     * @return true for OUT and INOUT.
     */
    public boolean isOutbound() {
        return mode.isOutbound();
    }

    /**
     * @param mode a binding mode, may be null.
     * @return the direction of the mode; IN for null.
     */
    public static ParameterAccess value(final BindingMode mode) {
        if (mode == null) {
            return IN;
        }
        // Every effective mode other than OUT and IN_OUT maps to IN.
        switch (mode.getEffectiveMode()) {
        case OUT:
            return OUT;
        case IN_OUT:
            return INOUT;
        default:
            return IN;
        }
    }

    /**
     * @param text "IN", "OUT" or "INOUT" (also "IN_OUT" or "IN OUT"), in any case; null gives IN.
     * @return the direction.
     * @throws IllegalArgumentException for any other text.
     */
    public static ParameterAccess value(final String text) {
        if (text == null) {
            return IN;
        }
        final String name = text.trim().toUpperCase(Locale.ROOT).replace("_", "").replace(" ", "");
        return valueOf(name);
    }
}
