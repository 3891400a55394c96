package oracle.dbtools.http.resources;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentType;

/**
 * Writes the body of a static resource, compressed when the client accepts it.
 */
public interface CompressionFilter {

    /**
     * @param req the request
     * @param resp the response
     * @param uncompressedContent the body, closed when written
     * @param contentType the type of the body
     * @param closeOutStream whether the response is finished when the body is written
     * @return true if the body was written compressed
     */
    boolean writeContent(HttpServletRequest req, HttpServletResponse resp, InputStream uncompressedContent,
        ContentType contentType, Boolean closeOutStream) throws IOException;
}
