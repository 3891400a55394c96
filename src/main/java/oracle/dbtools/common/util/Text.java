package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Recipes for working with text. Text is encoded as UTF-8 throughout, whatever the platform's
 * default encoding.
 */
public abstract class Text {
    private Text() {
        /* prevent instantiation */
    }

    /**
     * Splits comma delimited text into its entries, each trimmed of surrounding white space. Blank
     * entries are dropped; {@code null} text gives no entries. For example {@code "a, b,,c "}
     * gives {@code [a, b, c]}.
     */
    public static String[] commaDelimited(final String text) {
        return delimited(text, ',');
    }

    /**
     * @return the charset used to encode and decode text: UTF-8.
     */
    public static Charset defaultCharset() {
        return StandardCharsets.UTF_8;
    }

    /**
     * @return the name of the charset used to encode and decode text: {@code "UTF-8"}.
     */
    public static String defaultEncoding() {
        return defaultCharset().name();
    }

    /**
     * Escapes the characters that are significant in HTML ({@code & < > " '}) as character
     * references, so the text displays as is. {@code null} stays {@code null}.
     */
    public static String escapeHtml(final String text) {
        return escape(text, true);
    }

    /**
     * Escapes the characters that start HTML markup ({@code & < >}) but leaves the quote
     * characters, which Markdown text uses as is. {@code null} stays {@code null}.
     */
    public static String escapeHtmlKeepMarkdown(final String text) {
        return escape(text, false);
    }

    /**
     * @return the text encoded as UTF-8.
     */
    public static byte[] getBytes(final String text) {
        return text.getBytes(defaultCharset());
    }

    /**
     * Loads the text of a resource that lies beside the class (see
     * {@link Class#getResourceAsStream(String)}), decoded as UTF-8.
     *
     * @throws IllegalStateException when the resource does not exist or cannot be read
     */
    public static String load(final Class<?> type, final String resource) {
        // The stream is closed on every path; try-with-resources skips the close when it is null.
        try (InputStream in = type.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("Resource not found: " + resource + " beside " + type.getName());
            }
            return StreamCopy.string(in);
        } catch (IOException e) {
            // A read failure surfaces unchecked, as UncheckedIOException.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return a reader decoding the stream as UTF-8.
     */
    public static Reader reader(final InputStream stream) {
        return new InputStreamReader(stream, defaultCharset());
    }

    /**
     * Splits white space delimited text into its entries. {@code null} text gives no entries. For
     * example {@code " a  b c"} gives {@code [a, b, c]}.
     */
    public static String[] spaceDelimited(final String text) {
        if (text == null) {
            return new String[0];
        }
        final String trimmed = text.trim();
        // Trimming first keeps split from giving a leading empty entry: " a" alone would split
        // into ["", "a"].
        return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
    }

    /**
     * @return the text without the suffix when it ends with it, otherwise the text unchanged.
     */
    public static String stripSuffix(final String text, final String suffix) {
        // A null text is returned as it is, but the suffix must not be null. For example
        // stripSuffix("a.json", ".json") gives "a".
        if (text != null && text.endsWith(suffix)) {
            return text.substring(0, text.length() - suffix.length());
        }
        return text;
    }

    /**
     * @return the bytes decoded as UTF-8.
     */
    public static String toString(final byte[] bytes) {
        // Malformed UTF-8 is decoded to the replacement character rather than failing.
        return new String(bytes, defaultCharset());
    }

    /**
     * Removes every leading and trailing occurrence of the character. For example
     * {@code trim("//a/b/", '/')} gives {@code "a/b"}.
     */
    public static String trim(final String text, final char c) {
        int start = 0;
        int end = text.length();
        while (start < end && text.charAt(start) == c) {
            ++start;
        }
        // end > start keeps the two scans from crossing, so text made only of c gives "".
        while (end > start && text.charAt(end - 1) == c) {
            --end;
        }
        return text.substring(start, end);
    }

    private static String[] delimited(final String text, final char delimiter) {
        final List<String> entries = new ArrayList<>();
        if (text != null) {
            int start = 0;
            // <= so the text after the last delimiter is read too. An empty text or a trailing
            // comma yields an empty entry, which is then dropped.
            while (start <= text.length()) {
                int end = text.indexOf(delimiter, start);
                if (end == -1) {
                    end = text.length();
                }
                final String entry = text.substring(start, end).trim();
                if (!entry.isEmpty()) {
                    entries.add(entry);
                }
                // Skips the delimiter. Past the end this leaves start at length + 1, which stops
                // the loop.
                start = end + 1;
            }
        }
        return entries.toArray(new String[entries.size()]);
    }

    private static String escape(final String text, final boolean quotes) {
        if (text == null) {
            return null;
        }
        // Leaves room for a few character references before the builder has to grow.
        final StringBuilder b = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); ++i) {
            final char c = text.charAt(i);
            // A single pass over the input, so the '&' of an inserted reference is never escaped
            // again: "a<b" gives "a&lt;b".
            switch (c) {
            case '&':
                b.append("&amp;");
                break;
            case '<':
                b.append("&lt;");
                break;
            case '>':
                b.append("&gt;");
                break;
            case '"':
                b.append(quotes ? "&quot;" : "\"");
                break;
            case '\'':
                b.append(quotes ? "&#39;" : "'");
                break;
            default:
                b.append(c);
            }
        }
        return b.toString();
    }
}
