package oracle.dbtools.http.servlet;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

/**
 * The operations a {@link NormalizedServletResponse} leaves to the response it writes to.
 */
public interface HttpServletResponseDelegate {

    void addHeader(String name, String value);

    void flushBuffer() throws IOException;

    int getBufferSize();

    /**
     * @param bufferSize the size of the buffer the stream should have, -1 for the default
     * @return the stream of the body
     */
    ServletOutputStream getOutputStream(int bufferSize) throws IOException;

    /**
     * ContainerResponse checks this before changing the buffer size, which the servlet API does
     * not allow once the response is committed.
     */
    boolean isCommitted();

    void reset();

    void resetBuffer();

    void setStatus(int status);
}
