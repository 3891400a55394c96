package oracle.dbtools.http.servlet;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * A {@link ServletInputStream} that reads from a plain input stream, read blocking.
 */
final class ServletInStream extends ServletInputStream {

    private boolean finished;
    private final InputStream in;

    private ServletInStream(InputStream in) {
        this.in = in;
    }

    /**
     * @param in a stream
     * @return the stream itself if it is a servlet stream, else a servlet stream reading it
     */
    static ServletInputStream servletStream(InputStream in) {
        if (in instanceof ServletInputStream) {
            // An existing servlet stream is returned as it is, keeping its own listener handling.
            return (ServletInputStream) in;
        }
        return new ServletInStream(in);
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    @Override
    public boolean isFinished() {
        // Stays false until a read returns -1, even on an empty stream.
        return finished;
    }

    @Override
    public boolean isReady() {
        // Reads block rather than fail, so the stream always reports ready.
        return true;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b == -1) {
            finished = true;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int read = in.read(b, off, len);
        if (read == -1) {
            finished = true;
        }
        return read;
    }

    /**
     * The stream is read blocking, so the listener is told at once that data is available, and
     * that all of it was read when the stream is at its end.
     */
    @Override
    public void setReadListener(ReadListener readListener) {
        try {
            if (finished) {
                readListener.onAllDataRead();
            } else {
                readListener.onDataAvailable();
            }
        } catch (IOException e) {
            // An IOException thrown by the listener itself is handed back to its onError.
            readListener.onError(e);
        }
    }
}
