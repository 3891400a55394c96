package oracle.dbtools.common.errors;

import java.util.Locale;
import java.util.Objects;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * One reason of an error: what it concerns (the target, for example a parameter name) and why.
 */
public class Reason implements Translatable {

    /**
     * This is protected so subclasses can add to a reason. Outside code uses of.
     */
    protected Reason(final String target, final Translatable message) {
        this.target = target;
        this.message = message;
    }

    /**
     * Creates a reason.
     *
     * @param target  what the reason concerns.
     * @param message why.
     * @return the {@link Reason}.
     */
    public static Reason of(final String target, final Translatable message) {
        return new Reason(target, message);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // This compares exact classes, so a subclass instance never equals a plain Reason with the
        // same target and message.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        final Reason other = (Reason) obj;
        return Objects.equals(target, other.target) && Objects.equals(message, other.message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(target, message);
    }

    /**
     * Why.
     *
     * @return the message.
     */
    public Translatable message() {
        return message;
    }

    /**
     * What the reason concerns.
     *
     * @return the target.
     */
    public String target() {
        return target;
    }

    @Override
    public String toString() {
        // The target is not part of the text. A reason with no message prints as an empty string.
        return message == null ? "" : message.toString();
    }

    @Override
    public String toString(final Iterable<Locale> locales) {
        return message == null ? "" : message.toString(locales);
    }

    private final Translatable message;
    private final String target;
}
