package oracle.dbtools.common.stmt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The named binds of a SQL statement or PL/SQL block: each <code>:name</code> (or
 * <code>:"name"</code>, or <code>:1</code>) outside string literals, quoted identifiers and
 * comments. <code>:=</code> is an assignment, not a bind. {@link #convert()} gives the text with
 * each bind replaced by a JDBC <code>?</code> marker, so the n-th name of {@link #parameters()}
 * is bound at position n.
 */
public class NamedBinds {

    private final String converted;
    private final List<String> parameters;
    private final String text;

    public NamedBinds(final CharSequence text) {
        this.text = text.toString();
        final List<String> parameters = new ArrayList<>();
        final StringBuilder converted = new StringBuilder(this.text.length());
        final String s = this.text;
        final int length = s.length();
        int i = 0;
        while (i < length) {
            final char c = s.charAt(i);
            // The 'q' must not follow an identifier character, so "xq'a'" is not a q-literal; its
            // quote starts an ordinary literal.
            if (c == '\'' || ((c == 'q' || c == 'Q') && i + 2 < length && s.charAt(i + 1) == '\'' && !identifierPart(previous(s, i)))) {
                // Literals are copied unchanged, so a ":name" inside one is never a bind.
                final int end = endOfLiteral(s, i);
                converted.append(s, i, end);
                i = end;
            } else if (c == '"') {
                // An unterminated quoted identifier runs to the end of the text.
                final int close = s.indexOf('"', i + 1);
                final int end = close < 0 ? length : close + 1;
                converted.append(s, i, end);
                i = end;
            } else if (c == '-' && i + 1 < length && s.charAt(i + 1) == '-') {
                final int newline = s.indexOf('\n', i);
                // The line comment stops before the newline, which the last branch then copies.
                final int end = newline < 0 ? length : newline;
                converted.append(s, i, end);
                i = end;
            } else if (c == '/' && i + 1 < length && s.charAt(i + 1) == '*') {
                final int close = s.indexOf("*/", i + 2);
                final int end = close < 0 ? length : close + 2;
                converted.append(s, i, end);
                i = end;
            } else if (c == ':' && i + 1 < length && bindStart(s.charAt(i + 1)) && previous(s, i) != ':') {
                // Example: "where a = :x and b = :x" gives "where a = ? and b = ?" and parameters
                // [x, x].
                final int end = endOfName(s, i + 1);
                parameters.add(s.substring(i + 1, end));
                converted.append('?');
                i = end;
            } else {
                converted.append(c);
                ++i;
            }
        }
        this.parameters = Collections.unmodifiableList(parameters);
        this.converted = converted.toString();
    }

    /**
     * @return the text with each bind replaced by <code>?</code>.
     */
    public String convert() {
        return converted;
    }

    /**
     * @return the names of the binds in the order they occur, a name once for each occurrence.
     *         Quoted names keep their quotes.
     */
    public List<String> parameters() {
        return parameters;
    }

    @Override
    public String toString() {
        return text;
    }

    private static boolean bindStart(final char c) {
        return Character.isLetterOrDigit(c) || c == '"' || c == '_';
    }

    private static int endOfLiteral(final String s, final int start) {
        final int length = s.length();
        if (s.charAt(start) != '\'') {
            // q'<delimiter> ... <closing delimiter>'
            final char open = s.charAt(start + 2);
            // Brackets close with their partner, any other delimiter with itself: "q'[it's]'" ends
            // just after "]'".
            final char close = open == '[' ? ']' : open == '{' ? '}' : open == '(' ? ')' : open == '<' ? '>' : open;
            final int end = s.indexOf(String.valueOf(close) + '\'', start + 3);
            return end < 0 ? length : end + 2;
        }
        int i = start + 1;
        while (i < length) {
            if (s.charAt(i) == '\'') {
                // A doubled quote is an escaped quote inside the literal, not its end.
                if (i + 1 < length && s.charAt(i + 1) == '\'') {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            ++i;
        }
        return length;
    }

    private static int endOfName(final String s, final int start) {
        if (s.charAt(start) == '"') {
            final int close = s.indexOf('"', start + 1);
            return close < 0 ? s.length() : close + 1;
        }
        int i = start;
        while (i < s.length() && identifierPart(s.charAt(i))) {
            ++i;
        }
        return i;
    }

    private static boolean identifierPart(final char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }

    private static char previous(final String s, final int i) {
        // The start of text counts as a space, so a bind or q-literal at position 0 is recognized.
        return i == 0 ? ' ' : s.charAt(i - 1);
    }
}
