package oracle.dbtools.dbapi.dba.pdb.utils;

/**
 * Conversions of the request properties, which are held as character arrays so that secrets can
 * be cleared.
 */
public final class CharUtils {

    private CharUtils() {
    }

    /**
     * @param chars the characters, or null
     * @return the characters as a String, or null when there are none
     */
    public static String chrAtoString(char[] chars) {
        // String.valueOf copies the characters, so clearing the array afterwards leaves the String
        // unchanged.
        return chars == null ? null : String.valueOf(chars);
    }
}
