package oracle.dbtools.common.util;

/**
 * Encodes bytes as Base64 text and back. The safe form uses the URL and file name safe alphabet
 * ({@code -} and {@code _} in place of {@code +} and {@code /}) without padding, so it can be put
 * in URLs and cookies as is.
 */
public abstract class Base64 {
    private Base64() {
        /* prevent instantiation */
    }

    /**
     * @return the bytes decoded from the Base64 text.
     * @throws IllegalArgumentException when the text is not Base64
     */
    public static byte[] base64ToByteArray(final String text) {
        // The basic decoder rejects '-', '_' and line breaks.
        return java.util.Base64.getDecoder().decode(text);
    }

    /**
     * @return the bytes encoded as Base64 text.
     */
    public static String byteArrayToBase64(final byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * @return the bytes encoded as safe Base64 text.
     */
    public static String byteArrayToSafeBase64(final byte[] bytes) {
        // No padding: 5 bytes give 7 characters, not 8 ending in '='.
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * @return the bytes decoded from the safe Base64 text (padded or not).
     * @throws IllegalArgumentException when the text is not safe Base64
     */
    public static byte[] safeBase64ToByteArray(final String text) {
        // The URL decoder takes padding or none, and rejects '+' and '/'.
        return java.util.Base64.getUrlDecoder().decode(text);
    }
}
