package oracle.spatial.esapi;

/**
 * Cleans values on their way between a request, the database and a response: text loses the
 * control characters that no text, JSON or header value may carry.
 */
public class DataValidator {

    private DataValidator() {
    }

    /**
     * The text without its control characters, other than tab, carriage return and line feed.
     *
     * @param allowNull whether null is a valid value, returned as null
     * @throws IllegalArgumentException for null when it is not allowed
     */
    public static String sanitize(String value, boolean allowNull) {
        if (value == null) {
            if (allowNull) {
                return null;
            }
            throw new IllegalArgumentException("A value is required");
        }
        // The builder is made only at the first control character, so text without any comes back
        // as the same instance.
        StringBuilder clean = null;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // isISOControl is true for U+0000 to U+001F and U+007F to U+009F. Tab, carriage return
            // and line feed are kept.
            boolean control = Character.isISOControl(c) && c != '\t' && c != '\r' && c != '\n';
            if (control && clean == null) {
                // Everything before i was kept, so it is copied in one step. From here the loop
                // appends only kept characters.
                clean = new StringBuilder(value.length()).append(value, 0, i);
            } else if (!control && clean != null) {
                clean.append(c);
            }
        }
        return clean == null ? value : clean.toString();
    }

    /**
     * Binary data, such as an image, is written as it is: it is never read as text or markup.
     *
     * @return the data
     */
    public static byte[] sanitize(byte[] data) {
        return data;
    }
}
