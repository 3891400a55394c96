package oracle.dbtools.json;

import java.io.IOException;
import java.nio.CharBuffer;

/**
 * Escapes text for use inside a JSON string (RFC 8259): quotation marks,
 * reverse solidi and control characters are escaped. The surrounding quotes
 * are not added.
 */
public final class JSONEncoder {

    private JSONEncoder() {
    }

    /**
     * Escapes text.
     *
     * @param text the text
     *
     * @return the escaped text
     */
    public static CharSequence encode(CharSequence text) {
        // The 16 spare characters leave room for a few escapes before the builder has to grow.
        final StringBuilder encoded = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
            case '"':
                encoded.append("\\\"");
                break;
            case '\\':
                encoded.append("\\\\");
                break;
            case '\b':
                encoded.append("\\b");
                break;
            case '\f':
                encoded.append("\\f");
                break;
            case '\n':
                encoded.append("\\n");
                break;
            case '\r':
                encoded.append("\\r");
                break;
            case '\t':
                encoded.append("\\t");
                break;
            default:
                if (c < 0x20) {
                    encoded.append(String.format("\\u%04x", (int) c));
                } else {
                    encoded.append(c);
                }
            }
        }
        // The builder itself is returned, not a String; empty text gives an empty builder.
        return encoded;
    }

    /**
     * Reads all characters of a source and escapes them.
     *
     * @param source the source
     *
     * @return the escaped text
     */
    static CharSequence encode(Readable source) {
        final StringBuilder text = new StringBuilder();
        final CharBuffer buffer = CharBuffer.allocate(BUFFER_SIZE);
        try {
            // Only -1 ends the loop; a read of zero characters just loops again.
            while (source.read(buffer) != -1) {
                // flip exposes the characters just read to append, and clear readies the whole
                // buffer for the next read.
                buffer.flip();
                text.append(buffer);
                buffer.clear();
            }
        } catch (IOException e) {
            throw JSONIOExceptionImpl.wrap(e);
        }
        return encode(text);
    }

    /**
     * 8 << 10 is 8192 characters per read.
     */
    private static final int BUFFER_SIZE = 8 << 10;
}
