package oracle.dbtools.icap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import oracle.dbtools.common.logging.LogRecorder;
import oracle.dbtools.conf.ConfigurationMap;

/**
 * The virus scan of uploaded files, as the gateway asks for it, against an ICAP server on this
 * machine that finds the EICAR test string.
 */
class ICAPScanTest {

    private static final byte[] CLEAN = "an ordinary uploaded file".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*".getBytes(StandardCharsets.US_ASCII);

    private ServerSocket server;
    private volatile String answer;

    @BeforeEach
    void start() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread responder = new Thread(this::respond);
        responder.setDaemon(true);
        responder.start();
    }

    @AfterEach
    void stop() throws IOException {
        server.close();
    }

    /** Reads a RESPMOD request up to its last chunk, then answers infected or clean (204). */
    private void respond() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                for (int b; !request.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n0\r\n\r\n") && (b = in.read()) >= 0;) {
                    request.write(b);
                }
                String text = request.toString(StandardCharsets.ISO_8859_1);
                String reply = answer != null ? answer : text.contains("EICAR-STANDARD-ANTIVIRUS-TEST-FILE")
                    ? "ICAP/1.0 200 OK\r\nX-Infection-Found: Type=0; Resolution=2; Threat=EICAR-Test-File;\r\n\r\n"
                    : "ICAP/1.0 204 No Content\r\n\r\n";
                socket.getOutputStream().write(reply.getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private ICAPScan scan(int port) {
        return new ICAPScan(new LogRecorder(), ConfigurationMap.from(Map.of("icap.server", "localhost", "icap.port", Integer.toString(port))));
    }

    @Test
    void cleanContentPassesAndTheTestVirusIsRefused() throws IOException {
        try (InputStream scanned = scan(server.getLocalPort()).scanStream(new ByteArrayInputStream(CLEAN))) {
            assertArrayEquals(CLEAN, scanned.readAllBytes());
        }
        InfectedFileException infected = assertThrows(InfectedFileException.class,
            () -> scan(server.getLocalPort()).scanStream(new ByteArrayInputStream(EICAR)));
        assertEquals("EICAR-Test-File", infected.threat());
    }

    @Test
    void serverThatCannotBeReachedOrAnswersNoICAPIsUnavailable() throws IOException {
        int closed;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        assertThrows(ICAPUnavailableException.class, () -> scan(closed).scanStream(new ByteArrayInputStream(CLEAN)));
        answer = "HTTP/1.1 404 Not Found\r\n\r\n";
        assertThrows(ICAPUnavailableException.class, () -> scan(server.getLocalPort()).scanStream(new ByteArrayInputStream(CLEAN)));
    }

    @Test
    void withoutAServerNothingIsScanned() throws IOException {
        InputStream upload = new ByteArrayInputStream(EICAR);
        assertSame(upload, new ICAPScan(new LogRecorder(), ConfigurationMap.empty()).scanStream(upload));
    }
}
