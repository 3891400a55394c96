package oracle.dbtools.raptor.datatypes.util;

/**
 * The text of a value, and whether it had to be cut short to a length limit.
 */
public final class StringValue implements CharSequence {

    /**
     * Text that was not cut short.
     */
    public StringValue(String value) {
        this(value, false);
    }

    /**
     * truncated only records that the text was cut to a limit. The text is kept as given.
     */
    public StringValue(String value, boolean truncated) {
        this.value = value;
        this.truncated = truncated;
    }

    /**
     * Every CharSequence method reads the wrapped text.
     */
    @Override
    public char charAt(int index) {
        return value.charAt(index);
    }

    @Override
    public int length() {
        return value.length();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return value.subSequence(start, end);
    }

    @Override
    public String toString() {
        return value;
    }

    private final boolean truncated;
    private final String value;
}
