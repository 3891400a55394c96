package oracle.dbtools.common.util;

/**
 * Encodes bytes as hexadecimal text, two lower case digits a byte.
 */
public abstract class Hex {
    private Hex() {
        /* prevent instantiation */
    }

    /**
     * @return the bytes as hexadecimal text, for example {@code {1, -1}} gives {@code "01ff"}.
     */
    public static String encode(final byte[] bytes) {
        final char[] text = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; ++i) {
            // Example: byte -1 is 0xff. The shift keeps the sign, so the mask trims the high
            // nibble to 15 before the lookup.
            text[i * 2] = DIGITS[(bytes[i] >> 4) & 0xf];
            text[i * 2 + 1] = DIGITS[bytes[i] & 0xf];
        }
        return new String(text);
    }

    /**
     * @return the bytes given as hexadecimal text (of either case).
     * @throws IllegalArgumentException when the text is not hexadecimal
     */
    public static byte[] decode(final CharSequence text) {
        // Checked first so that a trailing lone digit is not silently dropped.
        if (text.length() % 2 == 1) {
            throw new IllegalArgumentException("Odd number of hexadecimal digits");
        }
        final byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; ++i) {
            // Example: "1F" gives (1 << 4) | 15 = 31.
            bytes[i] = (byte) ((digit(text.charAt(i * 2)) << 4) | digit(text.charAt(i * 2 + 1)));
        }
        return bytes;
    }

    private static int digit(final char c) {
        // Character.digit accepts both upper and lower case and answers -1 for a character that is
        // not a hexadecimal digit.
        final int digit = Character.digit(c, 16);
        if (digit == -1) {
            throw new IllegalArgumentException("Not a hexadecimal digit: " + c);
        }
        return digit;
    }

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();
}
