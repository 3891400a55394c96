package oracle.dbtools.util.encoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

/**
 * Encodes binary data as text.
 */
public interface Encoding {

    /**
     * Encodes all the data of a stream.
     *
     * @param in the data, read to its end
     * @param out receives the text
     * @throws EncodingException if the data can't be encoded
     * @throws IOException if the stream can't be read or the text written
     */
    void encode(InputStream in, Writer out) throws EncodingException, IOException;

    /**
     * Encodes data.
     *
     * @param data the data
     * @return the text
     * @throws EncodingException if the data can't be encoded
     * @throws IOException if the text can't be written
     */
    String encodeToString(byte[] data) throws EncodingException, IOException;

    /**
     * @return the kind of text written
     */
    MimeType getMimeType();
}
