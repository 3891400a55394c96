package oracle.dbtools.crest.imports;

/**
 * Small helpers for the names and text pieces met while importing: quoted identifiers, the text
 * after a marker, the first word of a text and the text between brackets.
 */
public class Token {

    private Token() {
    }

    /**
     * The name as the dictionary stores it: a quoted identifier loses its quotes (and a doubled
     * quote inside becomes one), any other name is returned unchanged. Example: "\"My Tab\"" gives
     * "My Tab", "EMP" gives "EMP".
     */
    public static String getName(String name) {
        if (name == null) {
            return null;
        }
        String s = name.trim();
        // A lone quote is too short to count as a quoted name.
        if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
            // Example: "\"a\"\"b\"" gives a"b.
            return s.substring(1, s.length() - 1).replace("\"\"", "\""); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Unquoted input is returned as given, untrimmed, so " EMP " stays " EMP ".
        return name;
    }

    /**
     * Drops the double quotes around the text, if it has them.
     */
    public static String removeQuotes(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
            return s.substring(1, s.length() - 1);
        }
        return text;
    }

    /**
     * The text between the first double quote and the next one; text that does not start with a
     * quote is returned unchanged.
     */
    public static String getValBetweenDoubleQuotes(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        if (s.startsWith("\"")) { //$NON-NLS-1$
            int end = s.indexOf('"', 1);
            // An unclosed quote gives the rest after it, so "\"abc" gives abc.
            return end < 0 ? s.substring(1) : s.substring(1, end);
        }
        return text;
    }

    /**
     * The text between the first opening bracket and its matching closing bracket, or null when
     * the text has no opening bracket.
     */
    public static String getValBetweenBrackets(String text) {
        return getValBetweenBrackets(text, 1);
    }

    /**
     * The text between the n-th opening bracket (counting from 1) and the bracket that closes it,
     * or null when there is no such bracket. An unclosed bracket gives the rest of the text.
     */
    public static String getValBetweenBrackets(String text, int n) {
        if (text == null) {
            return null;
        }
        int start = -1;
        for (int i = 0, found = 0; i < text.length(); i++) {
            // The count only moves on '('. Example: "f(a)(b)" with n = 2 starts at index 4 and
            // gives "b".
            if (text.charAt(i) == '(' && ++found == n) {
                start = i;
                break;
            }
        }
        if (start < 0) {
            return null;
        }
        int depth = 0;
        // Nested brackets stay inside the result, so "(a(b)c)" gives "a(b)c".
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
                if (depth == 0) {
                    return text.substring(start + 1, i);
                }
            }
        }
        return text.substring(start + 1);
    }

    /**
     * The text before the first opening bracket, trimmed; the whole text when it has none.
     */
    public static String getValBeforeBrackets(String text) {
        if (text == null) {
            return null;
        }
        int ind = text.indexOf('(');
        return (ind < 0 ? text : text.substring(0, ind)).trim();
    }

    /**
     * The text after the first occurrence of the marker, or null when the marker is not found.
     */
    public static String getStringAfter(String text, String marker) {
        if (text == null || marker == null) {
            return null;
        }
        int ind = text.indexOf(marker);
        if (ind < 0) {
            return null;
        }
        return text.substring(ind + marker.length());
    }

    /**
     * The first word of the text: leading blanks are skipped and the word ends at the next blank
     * or comma. A quoted word is kept whole, with its quotes. Null for null or blank text.
     */
    public static String getFirstToken(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        if (s.isEmpty()) {
            return null;
        }
        if (s.charAt(0) == '"') {
            int end = s.indexOf('"', 1);
            // An unclosed quote returns the whole trimmed text.
            return end < 0 ? s : s.substring(0, end + 1);
        }
        int i = 0;
        while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != ',') {
            i++;
        }
        return s.substring(0, i);
    }

    /**
     * The first name in the text: the text between the open and close characters when the name
     * starts with the open character, otherwise the first run of identifier characters.
     */
    public static String getFirstName(String text, char open, char close) {
        if (text == null) {
            return null;
        }
        int i = 0;
        // Skips blanks, commas and other characters that can neither start a name nor open a
        // quoted one.
        while (i < text.length() && text.charAt(i) != open && !isNameChar(text.charAt(i))) {
            i++;
        }
        if (i >= text.length()) {
            return null;
        }
        if (text.charAt(i) == open) {
            int end = text.indexOf(close, i + 1);
            return end < 0 ? text.substring(i + 1) : text.substring(i + 1, end);
        }
        int start = i;
        while (i < text.length() && isNameChar(text.charAt(i))) {
            i++;
        }
        return text.substring(start, i);
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }

    /**
     * Replaces every occurrence of the literal text, not a pattern.
     */
    public static String replaceAll(String text, String from, String to) {
        // An empty search text would match between every character, so the text is returned
        // unchanged instead.
        if (text == null || from == null || from.isEmpty()) {
            return text;
        }
        // A null replacement deletes the matches.
        return text.replace(from, to == null ? "" : to); //$NON-NLS-1$
    }
}
