package oracle.dbtools.ords.embed.http;

import java.util.Locale;

/**
 * The name of an HTTP header. Header names are case-insensitive: names that differ only in case
 * are equal, and a name keeps the spelling it was made with.
 */
public final class HeaderName implements CharSequence, Comparable<HeaderName> {

    private final String key;
    private final String name;

    private HeaderName(String name) {
        this.name = name;
        // Locale.ROOT keeps the key independent of the default locale, where lower-casing 'I' can
        // differ.
        this.key = name.toLowerCase(Locale.ROOT);
    }

    /**
     * @param name a header name
     * @return the name, the same instance when the name is already a HeaderName
     */
    public static HeaderName from(CharSequence name) {
        if (name instanceof HeaderName) {
            return (HeaderName) name;
        }
        // Surrounding whitespace is trimmed, so " Accept " and "accept" are equal. A null name
        // throws NullPointerException.
        return new HeaderName(name.toString().trim());
    }

    @Override
    public char charAt(int index) {
        return name.charAt(index);
    }

    @Override
    public int compareTo(HeaderName other) {
        // Ordered by the lower-case key, consistent with equals.
        return key.compareTo(other.key);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HeaderName)) {
            return false;
        }
        return key.equals(((HeaderName) obj).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public int length() {
        return name.length();
    }

    /**
     * @param other a header name
     * @return true if the names are equal, ignoring case
     */
    public boolean matches(CharSequence other) {
        // The other side is trimmed too, and it need not be a HeaderName.
        return other != null && name.equalsIgnoreCase(other.toString().trim());
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return name.subSequence(start, end);
    }

    @Override
    public String toString() {
        return name;
    }
}
