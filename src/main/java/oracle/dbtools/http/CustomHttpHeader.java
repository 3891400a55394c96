package oracle.dbtools.http;

/**
 * Headers of the product's own, not defined by the HTTP specifications. Like {@link HttpHeader}
 * each constant can be passed wherever a header name is expected.
 */
public enum CustomHttpHeader implements CharSequence {
    /** The APEX session a request belongs to */
    APEX_SESSION("Apex-Session"),
    /** Why a request failed, as error and error_description parameters */
    ERROR_REASON("Error-Reason");

    private final String text;

    private CustomHttpHeader(String text) {
        this.text = text;
    }

    /**
     * The CharSequence methods read the header text, so a constant can stand wherever a header
     * name is taken.
     */
    @Override
    public char charAt(int index) {
        return text.charAt(index);
    }

    @Override
    public int length() {
        return text.length();
    }

    /**
     * @param name a header name
     * @return true if the name is this header's, ignoring case
     */
    public boolean matches(CharSequence name) {
        // A null name gives false rather than an exception.
        return name != null && text.equalsIgnoreCase(name.toString());
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return text.subSequence(start, end);
    }

    public String text() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
