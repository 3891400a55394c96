package oracle.dbtools.http;

/**
 * Response headers that may occur only once in a response: a later value replaces an earlier one
 * instead of being added beside it.
 */
public enum UniqueHttpResponseHeader {
    /**
     * Only the names listed here replace an earlier value. Any other header is treated as one that
     * may repeat.
     */
    CACHE_CONTROL("Cache-Control"),
    CONTENT_DISPOSITION("Content-Disposition"),
    CONTENT_ENCODING("Content-Encoding"),
    CONTENT_LENGTH("Content-Length"),
    CONTENT_LOCATION("Content-Location"),
    CONTENT_TYPE("Content-Type"),
    DATE("Date"),
    ETAG("ETag"),
    EXPIRES("Expires"),
    LAST_MODIFIED("Last-Modified"),
    LOCATION("Location"),
    RETRY_AFTER("Retry-After"),
    SERVER("Server");

    private final String text;

    private UniqueHttpResponseHeader(String text) {
        this.text = text;
    }

    /**
     * @param name a header name, in any case
     * @return the unique header of that name, or null if the header may occur several times
     */
    public static UniqueHttpResponseHeader from(String name) {
        if (name == null) {
            return null;
        }
        for (UniqueHttpResponseHeader header : values()) {
            // The name is trimmed before comparing, so " ETag " matches. A null name gives null,
            // the same answer as for a repeatable header.
            if (header.text.equalsIgnoreCase(name.trim())) {
                return header;
            }
        }
        return null;
    }

    public String text() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
