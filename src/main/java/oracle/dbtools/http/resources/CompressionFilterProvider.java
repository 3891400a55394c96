/*
 * Writes a response body from an input stream, gzip-compressing it only when the request's
 * Accept-Encoding header mentions gzip and the content type is one of a short allowlist
 * (JavaScript and CSS). writeContent chooses the path, sets Content-Encoding before any body bytes
 * are written, and reports back whether compression was applied. Both paths consume and close the
 * input stream. Failures while compressing are logged and rethrown as InternalServerException,
 * while the plain path lets IOException propagate.
 */
package oracle.dbtools.http.resources;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class CompressionFilterProvider implements CompressionFilter {

  @Inject
  public CompressionFilterProvider(
      Log log,
      IOStreams streams
  ) {
    this.log = log;
    this.streams = streams;
  }

  @Override
  public boolean writeContent(HttpServletRequest req, HttpServletResponse resp,
                             InputStream uncompressedContent, ContentType contentType,
                              Boolean closeOutStream) throws IOException {
    // Returned to the caller, so it only becomes true once the gzip path has written the whole
    // body.
    boolean wasResultCompressed = false; // Default to not compressed (flag returned)
    boolean supportsGzip = false;
    boolean supportsDeflate = false;
    // Decided from the content type alone; a null content type is never compressed.
    boolean canBeCompressed = canBeCompressed(contentType);
    String acceptEncoding = req.getHeader("Accept-Encoding");

    if (acceptEncoding != null && acceptEncoding.contains("gzip")) {
      supportsGzip = true;
    }

    // Both the client and the content type must allow gzip; any other combination falls through to
    // a plain copy.
    if (supportsGzip && canBeCompressed) {
      try {
        // The header has to go out before the gzip stream writes its own header bytes, because
        // headers cannot change once the response is committed.
        setEncoding(resp, "gzip");
        // Output Compressed Stream
        GZIPOutputStream gzipStream = new GZIPOutputStream(resp.getOutputStream());
        writeGZIP(uncompressedContent, gzipStream, closeOutStream);
        //  Indicate GZIP compression serviced
        wasResultCompressed = true;
      } catch (IOException e) {
        logThrowable(e);
        // The failure is logged first, so the cause is recorded even though the caller only sees a
        // server error.
        throw new InternalServerException(e);
      }
    }
    else {
      // We were not able to compress, so write uncompressed content
      writeUncompressed(uncompressedContent, resp, closeOutStream);
    }

    return wasResultCompressed;
  }

  private void setEncoding(HttpServletResponse resp, String type) {
    resp.setHeader("Content-Encoding", type);
  }

  private void logThrowable(Throwable t) {
    // With no logger the failure is still rethrown, just not recorded.
    if (log != null) {
      log.severe("GZIP compression failed for a static resource.");
      log.severe(t);
    }
  }

  /**
   * Copies in 8 KiB chunks; the try-with-resources closes the input stream even if a read or write
   * fails.
   */
  private void writeGZIP(InputStream in, GZIPOutputStream out, Boolean closeOutStream) throws IOException {
    final byte[] buff = new byte[8192];
    int bytesRead = -1;
    try (InputStream byteStream = in;) {
      while ((bytesRead = byteStream.read(buff)) != -1) {
        out.write(buff, 0, bytesRead);
      }
    }
    // finish writes the gzip trailer without closing the servlet stream; without it the client
    // gets a truncated, undecodable body.
    out.finish();
  }

  private void writeUncompressed(InputStream uncompressedContent, HttpServletResponse response, Boolean closeOutStream) throws IOException {
    final ServletOutputStream out = response.getOutputStream();
    try (InputStream content = uncompressedContent){
      streams.copy(content, out);
      // flushBuffer commits the response, and it runs only when the caller asks for it.
      if (closeOutStream) {
        response.flushBuffer();
      }
    }
  }

  private boolean canBeCompressed(ContentType contentType) {
    boolean canBeCompressed = false;
    // This is an exact string comparison, so the content type's string form must equal one of the
    // listed values.
    if (contentType != null && ALLOWED_COMPRESSION.contains(contentType.toString())) {
      canBeCompressed = true;
    }
    return canBeCompressed;
  }

  private final transient IOStreams streams;
  private static final List<String> ALLOWED_COMPRESSION = Arrays.asList("application/javascript","text/css");
  private final Log log;
}
