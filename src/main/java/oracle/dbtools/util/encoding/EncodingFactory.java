package oracle.dbtools.util.encoding;

/**
 * Makes the encoder for an encoding.
 */
public final class EncodingFactory {

    private EncodingFactory() {
    }

    /**
     * The encoder for an encoding.
     *
     * @param type the encoding
     * @param mimeType the kind of text to write
     * @return the encoder
     */
    public static Encoding getEncoder(EncodingType type, MimeType mimeType) {
        switch (type) {
        case ENCODING_BASE64:
            return new BASE64Encoding(mimeType);
        default:
            // Any type other than ENCODING_BASE64 is rejected here; a null type throws
            // NullPointerException at the switch.
            throw new IllegalArgumentException(String.valueOf(type));
        }
    }
}
