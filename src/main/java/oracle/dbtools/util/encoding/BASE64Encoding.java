package oracle.dbtools.util.encoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 encoding (RFC 4648). The stream form encodes as it reads, so large data is never held
 * whole.
 */
public class BASE64Encoding implements Encoding {

    BASE64Encoding(MimeType mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public void encode(InputStream in, final Writer out) throws EncodingException, IOException {
        // Base64 text is ASCII, so each byte written by the encoder is one character
        final OutputStream chars = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // Base64 output bytes are all ASCII, so each byte value equals the character
                // written.
                out.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Decoding as US-ASCII loses nothing, since the encoder writes only ASCII bytes.
                out.write(new String(b, off, len, StandardCharsets.US_ASCII));
            }
        };
        // Closing the wrapping stream writes the final padding, but must leave the writer open
        final OutputStream encoder = Base64.getEncoder().wrap(chars);
        try {
            // 3072 is a multiple of 3, so a full buffer encodes to whole 4-character groups: 3072
            // bytes become 4096 characters.
            final byte[] buffer = new byte[BUFFER_SIZE];
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                encoder.write(buffer, 0, read);
            }
        } finally {
            encoder.close();
        }
    }

    @Override
    public String encodeToString(byte[] data) throws EncodingException, IOException {
        // Null is rejected with a checked exception rather than the NullPointerException that
        // Base64 would throw.
        if (data == null) {
            throw new EncodingException("No data to encode", null);
        }
        // The basic encoder adds padding but no line breaks; for example, the bytes 1, 2, 3 give
        // "AQID".
        return Base64.getEncoder().encodeToString(data);
    }

    @Override
    public MimeType getMimeType() {
        return mimeType;
    }

    private final MimeType mimeType;

    private static final int BUFFER_SIZE = 3 * 1024;
}
