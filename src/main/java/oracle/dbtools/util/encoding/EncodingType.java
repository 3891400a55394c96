package oracle.dbtools.util.encoding;

/**
 * The encodings that {@link EncodingFactory} makes encoders for.
 */
public enum EncodingType {
    /**
     * Base64, RFC 4648.
     */
    ENCODING_BASE64
}
