package oracle.dbtools.common.util;

import java.io.Serializable;

/**
 * Base for value types that are also text: the {@link CharSequence} methods work on the text
 * given to the constructor, which is also what {@link #toString()} returns. Two instances are
 * equal when they are of the same class and have the same text.
 */
public abstract class CharSequenceMixin implements CharSequence, Serializable {
    protected CharSequenceMixin(final CharSequence text) {
        // The text is turned into a String once. Later changes to a mutable sequence such as a
        // StringBuilder do not show in this value.
        this.text = text.toString();
    }

    @Override
    public char charAt(final int index) {
        return text.charAt(index);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing exact classes rather than using instanceof keeps equals symmetric. Two
        // different subclasses with the same text are never equal.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        return text.equals(((CharSequenceMixin) obj).text);
    }

    @Override
    public int hashCode() {
        // Uses the same text as equals, so equal instances always share a hash code.
        return text.hashCode();
    }

    @Override
    public int length() {
        return text.length();
    }

    @Override
    public CharSequence subSequence(final int start, final int end) {
        return text.subSequence(start, end);
    }

    @Override
    public String toString() {
        return text;
    }

    private static final long serialVersionUID = 1L;

    private final String text;
}
