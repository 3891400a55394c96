package oracle.dbtools.auth;

import javax.security.auth.callback.Callback;

/**
 * Asks for the value of a header of the request.
 */
public class HeaderCallback implements Callback {

    /**
     * Stored as a String, so later changes to a mutable CharSequence don't alter it; a null name
     * throws.
     */
    public HeaderCallback(final CharSequence name) {
        this.name = name.toString();
    }

    /**
     * The name of the header.
     *
     * @return the name.
     */
    public String getName() {
        return name;
    }

    /**
     * The value of the header.
     *
     * @return the value, null if the request has no such header.
     */
    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    private final String name;
    /**
     * Null until a handler sets it; stays null if the request has no such header.
     */
    private String value;
}
