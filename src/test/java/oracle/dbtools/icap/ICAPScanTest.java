/*
 * Each test makes a scanner from a fresh LogRecorder and a configuration naming a host and port,
 * and points it at a LocalICAPServer that either scans or gives a fixed reply, or at a port where
 * nothing listens. The tests check that scanStream returns readable content for clean input and
 * throws InfectedFileException naming the threat for the test virus. They also check that it
 * throws ICAPUnavailableException when no ICAP answer comes, and returns the very same stream when
 * no server is configured.
 */
package oracle.dbtools.icap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.logging.LogRecorder;
import oracle.dbtools.conf.ConfigurationMap;

/**
 * The virus scan of uploaded files, as the gateway asks for it, against an ICAP server on this
 * machine.
 */
class ICAPScanTest {

    private static final byte[] CLEAN = "an ordinary uploaded file".getBytes(StandardCharsets.US_ASCII);

    /**
     * Only the host and port are set; the host is localhost because the servers below listen on
     * the loopback address.
     */
    private static ICAPScan scan(int port) {
        return new ICAPScan(new LogRecorder(), ConfigurationMap.from(Map.of("icap.server", "localhost", "icap.port", Integer.toString(port))));
    }

    @Test
    void cleanContentPassesAndTheTestVirusIsRefused() throws IOException {
        // A null reply makes the local server scan what it receives instead of answering with
        // fixed text.
        try (LocalICAPServer icap = new LocalICAPServer(null)) {
            try (InputStream scanned = scan(icap.port()).scanStream(new ByteArrayInputStream(CLEAN))) {
                // After a clean verdict, the stream scanStream returns must yield the original
                // bytes unchanged.
                assertArrayEquals(CLEAN, scanned.readAllBytes());
            }
            InfectedFileException infected = assertThrows(InfectedFileException.class,
                () -> scan(icap.port()).scanStream(new ByteArrayInputStream(LocalICAPServer.EICAR)));
            assertEquals("EICAR-Test-File", infected.threat());
        }
    }

    @Test
    void serverThatCannotBeReachedOrAnswersNoICAPIsUnavailable() throws IOException {
        // Binds a free loopback port and closes the socket at once, leaving a port that refuses
        // connections.
        int closed;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        assertThrows(ICAPUnavailableException.class, () -> scan(closed).scanStream(new ByteArrayInputStream(CLEAN)));
        // A server that answers with an HTTP status line instead of an ICAP one counts as
        // unavailable, just like one that cannot be reached.
        try (LocalICAPServer web = new LocalICAPServer("HTTP/1.1 404 Not Found\r\n\r\n")) {
            assertThrows(ICAPUnavailableException.class, () -> scan(web.port()).scanStream(new ByteArrayInputStream(CLEAN)));
        }
    }

    @Test
    void withoutAServerNothingIsScanned() throws IOException {
        InputStream upload = new ByteArrayInputStream(LocalICAPServer.EICAR);
        // An empty configuration names no server, so the upload comes back as the same object,
        // unscanned, even though it holds the test virus.
        assertSame(upload, new ICAPScan(new LogRecorder(), ConfigurationMap.empty()).scanStream(upload));
    }
}
