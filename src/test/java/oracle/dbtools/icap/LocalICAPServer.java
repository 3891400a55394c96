package oracle.dbtools.icap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * An ICAP server on this machine that finds one threat, the EICAR test string, in what it is sent
 * to scan (RESPMOD), or that gives one fixed reply to every request.
 */
public final class LocalICAPServer implements AutoCloseable {

    public static final byte[] EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*"
        .getBytes(StandardCharsets.US_ASCII);

    private final ServerSocket server;
    private final String reply;

    /**
     * @param reply the reply to every request, or null to scan
     */
    public LocalICAPServer(String reply) throws IOException {
        // Port 0 picks a free port; binding to loopback keeps the server unreachable from other
        // machines.
        this.server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        this.reply = reply;
        Thread responder = new Thread(this::respond);
        // A daemon thread, so a server left unclosed does not keep the JVM from exiting.
        responder.setDaemon(true);
        responder.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Reads a request up to its last chunk, then answers. */
    private void respond() {
        // Handles one connection at a time and answers each once before closing its socket.
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                // Checks for the zero-length last chunk before each read, so it stops without
                // waiting for bytes that never come. It also stops at end of stream. ISO-8859-1
                // maps each byte to one char.
                for (int b; !request.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n0\r\n\r\n") && (b = in.read()) >= 0;) {
                    request.write(b);
                }
                // Sends the fixed reply if one was given. Otherwise it sends 200 with an infection
                // header when the body holds the test string, and 204 when it does not.
                String answer = reply != null ? reply
                    : request.toString(StandardCharsets.ISO_8859_1).contains("EICAR-STANDARD-ANTIVIRUS-TEST-FILE")
                        ? "ICAP/1.0 200 OK\r\nX-Infection-Found: Type=0; Resolution=2; Threat=EICAR-Test-File;\r\n\r\n"
                        : "ICAP/1.0 204 No Content\r\n\r\n";
                socket.getOutputStream().write(answer.getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) {
                // closed, or the client went away
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Closing the socket makes accept throw and the loop then sees isClosed, which ends the
        // responder thread.
        server.close();
    }
}
