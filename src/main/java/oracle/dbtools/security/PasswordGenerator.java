package oracle.dbtools.security;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Generates passwords for the database users the installer creates. A password meets the rules of
 * the autonomous database, the strictest the installer meets: 12 to 30 characters, with upper and
 * lower case letters and digits, no double quote, and not holding the user's name.
 */
public final class PasswordGenerator {
    /**
     * The sets leave out I, O, l, o, 0 and 1.
     */
    private static final String UPPER = "ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final String LOWER = "abcdefghijkmnpqrstuvwxyz";
    private static final String DIGITS = "23456789";
    private static final String SPECIAL = "#_";
    /**
     * 58 characters in all: 24 upper, 24 lower, 8 digits and 2 specials.
     */
    private static final String ALL = UPPER + LOWER + DIGITS + SPECIAL;
    private static final int LENGTH = 30;
    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordGenerator() {
    }

    /**
     * @param user the name of the user the password is for
     * @return a new password for the user: it starts with a letter, holds at least one upper case
     *         letter, one lower case letter, one digit and one of "#" and "_", and does not hold the
     *         user's name
     */
    public static char[] generateADWCPassword(String user) {
        final String name = user == null ? "" : user.toUpperCase(Locale.ROOT);
        while (true) {
            char[] password = new char[LENGTH];
            // Position 0 is drawn from letters only, and the shuffle below never moves it, so
            // every password starts with a letter.
            password[0] = pick(UPPER + LOWER);
            password[1] = pick(UPPER);
            password[2] = pick(LOWER);
            password[3] = pick(DIGITS);
            password[4] = pick(SPECIAL);
            for (int i = 5; i < LENGTH; i++) {
                password[i] = pick(ALL);
            }
            // Shuffle all but the leading letter
            for (int i = LENGTH - 1; i > 1; i--) {
                // j runs from 1 to i, so index 0 stays out of the Fisher-Yates shuffle. For i =
                // 29, j is 1 to 29.
                int j = 1 + RANDOM.nextInt(i);
                char c = password[i];
                password[i] = password[j];
                password[j] = c;
            }
            // Both sides are compared in upper case, so user scott rejects a password holding
            // "ScOtT". A rejected password is discarded and the loop builds a new one. A null or
            // empty user accepts the first password built.
            if (name.isEmpty() || !new String(password).toUpperCase(Locale.ROOT).contains(name)) {
                return password;
            }
        }
    }

    private static char pick(String characters) {
        return characters.charAt(RANDOM.nextInt(characters.length()));
    }
}
