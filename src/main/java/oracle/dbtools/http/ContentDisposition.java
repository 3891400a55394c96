package oracle.dbtools.http;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.headers.HttpHeaderValue;
import oracle.dbtools.common.headers.QuotedStringValue;

/**
 * Writes Content-Disposition header values that every user agent reads the same way: a file name
 * that is not plain ASCII is given as an RFC 6266 {@code filename*} parameter, with an ASCII
 * {@code filename} beside it for older agents.
 */
public final class ContentDisposition {

    private ContentDisposition() {
    }

    /**
     * Sets a Content-Disposition header that asks the user agent to save the body as a file.
     *
     * @param response the response
     * @param fileName the name of the file
     */
    public static void contentDispositionAttachmentHeader(HttpServletResponse response, String fileName) {
        HttpHeaderValue.Builder value = HttpHeaderValue.builder().noValueParameter(ATTACHMENT);
        fileName(value, fileName);
        response.setHeader(HttpHeader.CONTENT_DISPOSITION.text(), value.toString());
    }

    /**
     * Rewrites a Content-Disposition value so that its file name is given in the forms above. The
     * disposition type and the other parameters are kept as they are. For example
     * {@code attachment; filename=résumé.pdf} becomes
     * {@code attachment; filename="r_sum_.pdf"; filename*=UTF-8''r%C3%A9sum%C3%A9.pdf}.
     *
     * @param contentDisposition the header value
     * @return the normalized value
     */
    public static CharSequence normalize(CharSequence contentDisposition) {
        // A null value throws here, from toString; surrounding blanks are dropped before
        // splitting.
        String text = contentDisposition.toString().trim();
        String[] parts = split(text);
        HttpHeaderValue.Builder value = HttpHeaderValue.builder();
        String fileName = null;
        boolean extended = false;
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            if (part.isEmpty()) {
                continue;
            }
            int equals = part.indexOf('=');
            // The first part is the disposition type and is kept bare even if it holds '='. A
            // later part with no '=' is kept bare as well.
            if (i == 0 || equals == -1) {
                value.noValueParameter(part);
                continue;
            }
            String name = part.substring(0, equals).trim();
            String parameter = part.substring(equals + 1).trim();
            if (FILENAME_EXTENDED.equalsIgnoreCase(name)) {
                // already in the extended form, kept as given
                extended = true;
                value.unquotedParameter(name, parameter);
            } else if (FILENAME.equalsIgnoreCase(name)) {
                // The file name is held back and written after the loop, so it comes after every
                // other parameter. If filename appears more than once, the last one wins.
                fileName = unquote(parameter);
            } else {
                value.unquotedParameter(name, parameter);
            }
        }
        if (fileName != null) {
            if (extended) {
                // With a filename* already given, only the ASCII fallback is added, so no second
                // filename* is written.
                value.parameter(FILENAME, ascii(fileName));
            } else {
                fileName(value, fileName);
            }
        }
        return value.toString();
    }

    private static String ascii(String fileName) {
        StringBuilder ascii = new StringBuilder(fileName.length());
        for (int i = 0; i < fileName.length(); i++) {
            char c = fileName.charAt(i);
            // Anything outside printable ASCII, 0x20 to 0x7e, becomes '_' per UTF-16 char, so the
            // length is unchanged. "résumé.pdf" gives "r_sum_.pdf", and a character outside the
            // BMP becomes "__".
            ascii.append(c >= 0x20 && c < 0x7f ? c : '_');
        }
        return ascii.toString();
    }

    private static void fileName(HttpHeaderValue.Builder value, String fileName) {
        String ascii = ascii(fileName);
        value.parameter(FILENAME, ascii);
        // The extended form is added only when at least one character was replaced.
        if (!ascii.equals(fileName)) {
            value.extendedParameter(FILENAME, fileName);
        }
    }

    /**
     * Splits at the semicolons that are not inside a quoted string.
     */
    private static String[] split(String text) {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A quote right after a backslash does not open or close a quoted string, so an
            // escaped quote keeps the semicolons after it in the same part.
            if (c == '"' && (i == 0 || text.charAt(i - 1) != '\\')) {
                quoted = !quoted;
            }
            if (c == ';' && !quoted) {
                parts.add(part.toString());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        // The last part is added even when empty, so a trailing semicolon or an empty text yields
        // an empty part, which normalize skips.
        parts.add(part.toString());
        return parts.toArray(new String[parts.size()]);
    }

    private static String unquote(String value) {
        return QuotedStringValue.decode(value).content().toString();
    }

    private static final String ATTACHMENT = "attachment";
    private static final String FILENAME = "filename";
    private static final String FILENAME_EXTENDED = "filename*";
}
