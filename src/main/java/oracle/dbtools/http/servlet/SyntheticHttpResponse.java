package oracle.dbtools.http.servlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.http.entities.Entities;
import oracle.dbtools.http.entities.EntityHeaders;

/**
 * A response held in memory, for requests dispatched inside the server: its status, headers and
 * body can be read once the request is served.
 */
public class SyntheticHttpResponse extends NormalizedServletResponse {

    private final MemoryResponse memory;

    SyntheticHttpResponse(HttpServletRequest request, ContentTypes contentTypes) {
        // Keeps the body, so getBodyStream() has something to answer.
        this(request, contentTypes, true);
    }

    /**
     * @param request the request answered
     * @param contentTypes content types of paths
     * @param keepBody whether the body is kept, or discarded as it is written
     */
    protected SyntheticHttpResponse(HttpServletRequest request, ContentTypes contentTypes, boolean keepBody) {
        this(request, contentTypes, new MemoryResponse(keepBody));
    }

    private SyntheticHttpResponse(HttpServletRequest request, ContentTypes contentTypes, MemoryResponse memory) {
        super(request, contentTypes, memory);
        this.memory = memory;
    }

    /**
     * @return the body written so far
     * @throws IOException if the buffered text cannot be flushed
     */
    public InputStream getBodyStream() throws IOException {
        // Flushing first makes text still buffered by a writer reach the body before it is copied.
        flushBuffer();
        // Each call copies the body as it is now; bytes written later are not in the returned
        // stream.
        return new ByteArrayInputStream(memory.body.toByteArray());
    }

    /**
     * @return the headers set on the response, without the internal ones (such as the status)
     */
    public EntityHeaders getHeaders() {
        EntityHeaders.Builder headers = Entities.headers();
        for (String name : getHeaderNames()) {
            // Headers for which InternalHeaders.isInternalHeader(...) is true stay out; all values
            // of the others are kept.
            if (!InternalHeaders.isInternalHeader(name)) {
                for (String value : getHeaders(name)) {
                    headers.add(name, value);
                }
            }
        }
        return headers.build();
    }

    /**
     * Keeps, or discards, what a normalized response writes.
     */
    private static final class MemoryResponse implements HttpServletResponseDelegate {

        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private boolean committed;
        /**
         * Fixed at construction; when false the body stays empty and getBodyStream() answers an
         * empty stream.
         */
        private final boolean keepBody;

        private MemoryResponse(boolean keepBody) {
            this.keepBody = keepBody;
        }

        @Override
        public void addHeader(String name, String value) {
            // the headers are read from the normalized response itself
        }

        @Override
        public void flushBuffer() {
            // Flushing commits the response even when nothing was written.
            committed = true;
        }

        @Override
        public int getBufferSize() {
            return -1;
        }

        @Override
        public ServletOutputStream getOutputStream(int bufferSize) {
            return new ServletOutputStream() {

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setWriteListener(WriteListener writeListener) {
                    try {
                        // Writes never block, so the listener may write at once.
                        writeListener.onWritePossible();
                    } catch (IOException e) {
                        writeListener.onError(e);
                    }
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    // Any write commits, also when keepBody is false and the bytes are dropped.
                    committed = true;
                    if (keepBody) {
                        body.write(b, off, len);
                    }
                }

                @Override
                public void write(int b) {
                    committed = true;
                    if (keepBody) {
                        body.write(b);
                    }
                }
            };
        }

        @Override
        public boolean isCommitted() {
            return committed;
        }

        @Override
        public void reset() {
            // reset() also uncommits, unlike resetBuffer(), which empties the body and leaves
            // committed as it was.
            body.reset();
            committed = false;
        }

        @Override
        public void resetBuffer() {
            body.reset();
        }

        @Override
        public void setStatus(int status) {
            // the status is read from the normalized response itself
        }
    }
}
