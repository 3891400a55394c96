package oracle.dbtools.common.util;

/**
 * Converts passwords to and from the form they are kept in within configuration files (where the
 * value is then written after an {@code @}). The form is the hexadecimal text of the password's
 * UTF-8 bytes: it keeps passwords from being read at a glance and from breaking the file's
 * syntax, it is not encryption (wallets are for that).
 */
public abstract class Passwords {
    private Passwords() {
        /* prevent instantiation */
    }

    /**
     * @return the password decoded from its stored form.
     * @throws IllegalArgumentException when the text is not a stored password
     */
    public static String comingIn(final String stored) {
        return Text.toString(Hex.decode(stored));
    }

    /**
     * @return the stored form of the password.
     */
    public static String goingOut(final char[] password) {
        // The String built here gives the same stored form as passing the same text as a String.
        return goingOut(new String(password));
    }

    /**
     * @return the stored form of the password.
     */
    public static String goingOut(final String password) {
        // Each byte becomes two hex digits, so "ab" (bytes 0x61, 0x62) is stored as four digits,
        // and a password of n UTF-8 bytes as 2n.
        return Hex.encode(Text.getBytes(password));
    }
}
