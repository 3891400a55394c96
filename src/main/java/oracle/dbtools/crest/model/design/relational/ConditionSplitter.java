package oracle.dbtools.crest.model.design.relational;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits SQL conditions at the top level, outside parentheses and string literals.
 */
public final class ConditionSplitter {

    private ConditionSplitter() {
    }

    /**
     * Splits at the separator ("," or a keyword such as "OR", matched as a whole word, any case).
     */
    public static List<String> splitTopLevel(String text, String separator) {
        List<String> parts = new ArrayList<String>();
        // Keyword separators must stand as whole words, so "OR" does not split "COLOR" or "ORDER".
        // A comma needs no word boundary.
        boolean word = Character.isLetter(separator.charAt(0));
        int depth = 0;
        boolean inQuote = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A doubled quote, as in 'it''s', toggles twice and stays inside the literal.
            if (c == '\'') {
                inQuote = !inQuote;
            } else if (!inQuote && c == '(') {
                depth++;
            } else if (!inQuote && c == ')') {
                depth--;
            } else if (!inQuote && depth == 0 && text.regionMatches(true, i, separator, 0, separator.length())) {
                boolean before = i == 0 || !word || !isIdentifierChar(text.charAt(i - 1));
                int end = i + separator.length();
                boolean after = end >= text.length() || !word || !isIdentifierChar(text.charAt(end));
                if (before && after) {
                    parts.add(text.substring(start, i));
                    start = end;
                    // This resumes the scan right after the separator.
                    i = end - 1;
                }
            }
        }
        // The last part is always added. Text without a separator comes back as a one-element
        // list.
        parts.add(text.substring(start));
        return parts;
    }

    /**
     * Removes parentheses that enclose the whole text.
     */
    public static String stripParentheses(String text) {
        String t = text.trim();
        // The closingOf test keeps "(a) OR (b)" unchanged, while "((a OR b))" becomes "a OR b".
        while (t.startsWith("(") && t.endsWith(")") && closingOf(t, 0) == t.length() - 1) {
            t = t.substring(1, t.length() - 1).trim();
        }
        return t;
    }

    private static boolean isIdentifierChar(char c) {
        // These are the identifier characters afterColumn also treats as part of a name.
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }

    /**
     * Returns the index of the parenthesis closing the one at open, or -1 when it is never closed.
     */
    private static int closingOf(String text, int open) {
        int depth = 0;
        boolean inQuote = false;
        for (int i = open; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                inQuote = !inQuote;
            } else if (!inQuote && c == '(') {
                depth++;
            } else if (!inQuote && c == ')') {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The text after the column name at the start of the condition, trimmed; null when the
     * condition does not start with the column (plain or in double quotes).
     */
    public static String afterColumn(String condition, String column) {
        String c = condition.trim();
        String quoted = "\"" + column + "\"";
        // A quoted name must match exactly; a plain name matches ignoring case.
        if (c.startsWith(quoted)) {
            return c.substring(quoted.length()).trim();
        }
        // The next character must not continue an identifier, so column ID does not match "IDX =
        // 1".
        if (c.regionMatches(true, 0, column, 0, column.length())
                && (c.length() == column.length() || !Character.isLetterOrDigit(c.charAt(column.length()))
                        && c.charAt(column.length()) != '_' && c.charAt(column.length()) != '$' && c.charAt(column.length()) != '#')) {
            return c.substring(column.length()).trim();
        }
        return null;
    }

    /**
     * A string literal without its quotes ('' becomes '); other values as they are.
     */
    public static String unquote(String value) {
        // The length test leaves a lone quote as it is.
        if (value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
            return value.substring(1, value.length() - 1).replace("''", "'");
        }
        return value;
    }
}
