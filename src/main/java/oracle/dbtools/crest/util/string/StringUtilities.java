package oracle.dbtools.crest.util.string;

import oracle.dbtools.json.JSONEncoder;

/**
 * String helpers of the modeler: escaping of XML attribute and JSON string values, labeled
 * comment blocks and trimming.
 */
public class StringUtilities {

    private static final String LABEL_START = "<<"; //NOT !10n
    private static final String LABEL_END = "<</>>"; //NOT !10n

    private StringUtilities() {
    }

    /**
     * Escapes the five XML special characters, so the value can stand in an attribute.
     */
    public static String encodeAttributeValue(String value) {
        if (value == null) {
            return null;
        }
        // Sixteen extra chars leave room for a few entities before the builder has to grow.
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&apos;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Reverses encodeAttributeValue. Unknown entities are left as they are.
     */
    public static String decodeAttributeValue(String value) {
        // Without an ampersand there is no entity, so the same instance is returned.
        if (value == null || value.indexOf('&') < 0) {
            return value;
        }
        // &amp; is replaced last, so "&amp;lt;" becomes the text "&lt;" and not "<".
        return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    /**
     * Escapes the value for use inside a JSON string literal (without the surrounding quotes).
     */
    public static String encodeAttributeValueJSON(String value) {
        return value == null ? null : JSONEncoder.encode(value).toString();
    }

    /**
     * Reverses the JSON string escapes. A backslash before an unknown character is dropped.
     */
    public static String decodeAttributeValueJSON(String value) {
        // No backslash means no escape, so the input is returned as it is.
        if (value == null || value.indexOf('\\') < 0) {
            return value;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A backslash as the last character has nothing to escape and is kept.
            if (c != '\\' || i == value.length() - 1) {
                sb.append(c);
                continue;
            }
            // Quote, backslash and slash reach the default branch and come out as themselves.
            char n = value.charAt(++i);
            switch (n) {
            case 'n':
                sb.append('\n');
                break;
            case 'r':
                sb.append('\r');
                break;
            case 't':
                sb.append('\t');
                break;
            case 'b':
                sb.append('\b');
                break;
            case 'f':
                sb.append('\f');
                break;
            case 'u':
                if (i + 4 < value.length()) {
                    try {
                        sb.append((char) Integer.parseInt(value.substring(i + 1, i + 5), 16));
                        i += 4;
                        break;
                    } catch (NumberFormatException e) {
                        // not an escape; keep the text
                    }
                }
                // If the text is too short or not hex, the backslash is dropped and the u and the
                // following text are kept.
                sb.append(n);
                break;
            default:
                sb.append(n);
            }
        }
        return sb.toString();
    }

    /**
     * Doubles single quotes, so the name can stand in a SQL string literal.
     */
    public static String fixSingleQuoteInName(String name) {
        if (name == null) {
            return null;
        }
        // Example: it's becomes it''s.
        return name.replace("'", "''");
    }

    public static String labeledStart(String label) {
        return LABEL_START + label + ">>"; //NOT !10n
    }

    public static String labeledEnd() {
        return LABEL_END;
    }

    /**
     * The comment wrapped between the start marker of the label and the end marker.
     */
    public static String labeledComment(String label, String comment) {
        // Example: label a and comment x give <<a>>x<</>>.
        return labeledStart(label) + comment + labeledEnd();
    }

    /**
     * Removes every block that runs from start through the next end (both included). A start
     * without a following end is kept.
     */
    public static String removeAllBetween(String text, String start, String end) {
        if (text == null) {
            return null;
        }
        String result = text;
        int from = result.indexOf(start);
        while (from > -1) {
            // The end search starts past the start marker, so a start and end that overlap do not
            // count as a block.
            int to = result.indexOf(end, from + start.length());
            if (to < 0) {
                break;
            }
            result = result.substring(0, from) + result.substring(to + end.length());
            // The search restarts at the beginning, since the cut can join text into a new start
            // marker.
            from = result.indexOf(start);
        }
        return result;
    }

    public static String ltrim(String text) {
        if (text == null) {
            return null;
        }
        int i = 0;
        // Character.isWhitespace decides here, unlike String.trim, which strips every char up to
        // the space.
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        return text.substring(i);
    }

    public static String rtrim(String text) {
        if (text == null) {
            return null;
        }
        int i = text.length();
        while (i > 0 && Character.isWhitespace(text.charAt(i - 1))) {
            i--;
        }
        return text.substring(0, i);
    }
}
