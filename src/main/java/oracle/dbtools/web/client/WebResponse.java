/*
 * Holds one HTTP response to a WebRequest: the status code, an optional reason, multi-valued
 * headers and a body stream that has not been read yet. The entity version is worked out once in
 * the constructor from the ETag and Last-Modified headers. The body can be taken as the raw stream
 * or read once through bodyAsString, which closes it. toString renders only the status line and
 * the headers, never the body.
 */
package oracle.dbtools.web.client;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.headers.HasHttpEntityVersion;
import oracle.dbtools.common.headers.HttpEntityVersion;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.io.IOStreams;

/**
 * Model of a web response.
 */
@SuppressWarnings("javadoc")
public class WebResponse implements HasHttpEntityVersion {

    public InputStream body() {
        return body;
    }

    /**
     * Body as a string.  This method is provided in place of {@code body()} since it closes
     * {@link #body()} upon completion.
     */
    public String bodyAsString() throws IOException {
        // Try-with-resources closes the shared body field, so the body can be read only once, and
        // a later body() call returns the closed stream.
        try (InputStream body = this.body) {
            return STREAMS.asString(body);
        }
    }

    @Override
    public HttpEntityVersion entityVersion() {
        return entityVersion;
    }

    public String header(CharSequence name) {
        return headers.get(name);
    }

    public Set<String> headerNames() {
        return headers.keySet();
    }

    /**
     * Associated HTTP reason or <code>null</code>.
     */
    public String reason() {
        return this.reason;
    }

    public WebRequest request() {
        return request;
    }

    public int status() {
        return status;
    }

    @SuppressWarnings("boxing")
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(WebRequest.HTTP_VERSION);
        b.append(WebRequest.SP);
        b.append(status());
        b.append(WebRequest.SP);
        String reason = reason();
        // With a null reason the status line still ends with the separator space before CRLF.
        if (reason != null) {
            b.append(reason);
        }
        b.append(WebRequest.CRLF);
        // Writes one "name: value" line per entry returned by entries().
        for (Map.Entry<String, String> header : headers.entries()) {
            b.append(header.getKey());
            b.append(WebRequest.HEADER_DELIMITER).append(WebRequest.SP);
            b.append(header.getValue());
            b.append(WebRequest.CRLF);
        }
        // The empty line ends the header block, as in HTTP message framing.
        b.append(WebRequest.CRLF);
        return b.toString();
    }

    protected WebResponse(WebRequest request, int statusCode, String statusReason,
            MultiMap<String, String> headers, InputStream body) {
        super();
        this.request = request;
        this.status = statusCode;
        this.reason = statusReason;
        this.headers = headers;
        this.body = body;
        // This runs after the fields are set and is derived only from the headers argument.
        this.entityVersion = entityVersion(headers);
    }

    /**
     * The ETag is kept as given, and Last-Modified is parsed as an RFC 1123 date into an Instant.
     * A missing or unparseable date gives null, and null headers give a null ETag and a null date.
     */
    private static HttpEntityVersion entityVersion(MultiMap<String, String> headers) {
        final String lastModifiedText = headers == null ? null : headers.get("Last-Modified");
        Instant lastModified = null;
        if (lastModifiedText != null) {
            try {
                lastModified = ZonedDateTime.parse(lastModifiedText, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
            } catch (DateTimeParseException e) {
                // date not in RFC 1123 form: treat as absent
            }
        }
        final String etag = headers == null ? null : headers.get("ETag");
        return new HttpEntityVersion(etag, lastModified);
    }

    /**
     * Shared by every instance to read a body stream into a string.
     */
    private static final IOStreams STREAMS = IOStreamsProvider.getInstance();
    private final InputStream body;
    private final HttpEntityVersion entityVersion;
    private final MultiMap<String, String> headers;
    private final String reason;
    private final WebRequest request;
    private final int status;
}
