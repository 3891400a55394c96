/*
 * Creates the database user HR, starts serve with the MongoDB listener on a free port and JDBC
 * authentication enabled, then talks to the listener over TLS by hand. Each command is encoded as
 * BSON and framed as an OP_MSG with its own request id, and the body of the reply is read back
 * after its id and opcode are checked. The checks run in order on one socket: hello succeeds, a
 * find before any login fails with code 13, a wrong password fails with 18, and the right password
 * gets past the password check and then fails with a database-not-available message.
 */
package oracle.ml.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bson.BsonBinaryWriter;
import org.bson.BsonDocument;
import org.bson.RawBsonDocument;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.codecs.EncoderContext;
import org.bson.io.BasicOutputBuffer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.Program;

/**
 * The MongoDB wire protocol listener that serve starts with mongo.enabled, spoken to with OP_MSG
 * over TLS: it finds the pool through the services the web application registers, and checks
 * logins against the pool's database.
 */
class MongoConnectionFactoryTest {

    @TempDir
    Path config;

    @Test
    void loginsAreCheckedAgainstThePoolsDatabase() throws Exception {
        // the database holds its user and password
        try (Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@//localhost/mongosvc", "hr", "hrpass");
             Statement stmt = conn.createStatement()) {
            // Creates the user through Derby's system procedure, so the logins below have a
            // password to be checked against.
            stmt.execute("call syscs_util.syscs_create_user('HR', 'hrpass')");
        }
        // Derby reports a successful shutdown of a single database as an SQLException with state
        // 08006, so this assertion confirms the shutdown took place.
        assertEquals("08006", assertThrows(SQLException.class,
            () -> DriverManager.getConnection("jdbc:derby:MONGOSVC;shutdown=true", "hr", "hrpass")).getSQLState());
        int port;
        // The socket is closed at once, which leaves for mongo.port a port that was free a moment
        // earlier.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Program program = new Program(config);
        program.run("", "config", "set", "db.servicename", "mongosvc");
        program.run("", "config", "set", "db.username", "HR");
        program.run("hrpass\n", "config", "secret", "--password-stdin", "db.password");
        program.run("", "config", "set", "jdbc.auth.enabled", "true");
        program.run("", "config", "set", "mongo.enabled", "true");
        program.run("", "config", "set", "mongo.port", Integer.toString(port));
        try (Program.Server server = program.serve(); Socket socket = tls().createSocket("localhost", port)) {
            // A 30-second read timeout makes the test fail instead of hanging if a reply never
            // arrives.
            socket.setSoTimeout(30000);
            BsonDocument hello = call(socket, 1, "{hello: 1, $db: 'admin'}");
            assertEquals(1.0, hello.getNumber("ok").doubleValue(), hello.toJson());
            assertEquals(13, call(socket, 2, "{find: 'emp', $db: 'hr'}").getInt32("code").getValue());

            BsonDocument refused = call(socket, 3, login("HR", "wrong"));
            assertEquals(18, refused.getInt32("code").getValue(), refused.toJson());
            // the password is right; the schema check that follows is the host's PL/SQL
            BsonDocument checked = call(socket, 4, login("HR", "hrpass"));
            assertTrue(checked.getString("errmsg").getValue().startsWith("The database is not available"), checked.toJson());
        }
    }

    /** The server's certificate is its own, self-signed. */
    private static javax.net.SocketFactory tls() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String type) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } }, null);
        return context.getSocketFactory();
    }

    private static String login(String user, String password) {
        // The PLAIN payload is an empty authorization identity, then the user and the password,
        // each preceded by a zero byte, all Base64 encoded.
        String plain = Base64.getEncoder().encodeToString(("\0" + user + "\0" + password).getBytes(StandardCharsets.UTF_8));
        return "{saslStart: 1, mechanism: 'PLAIN', payload: {$binary: {base64: '" + plain + "', subType: '00'}}, $db: 'hr'}";
    }

    /** Sends the command as an OP_MSG (2013) and reads the body of the reply to it. */
    private static BsonDocument call(Socket socket, int id, String command) throws IOException {
        BasicOutputBuffer buffer = new BasicOutputBuffer();
        new BsonDocumentCodec().encode(new BsonBinaryWriter(buffer), BsonDocument.parse(command), EncoderContext.builder().build());
        byte[] body = buffer.toByteArray();
        // The header is 21 bytes: four 4-byte integers (length, request id, response-to, opcode),
        // 4 bytes of flags, and one section-kind byte of 0 for a single body document.
        ByteBuffer out = ByteBuffer.allocate(21 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(21 + body.length).putInt(id).putInt(0).putInt(2013).putInt(0).put((byte) 0).put(body);
        socket.getOutputStream().write(out.array());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // readInt reads big-endian, so the bytes are reversed to get the little-endian length. The
        // 4 length bytes have already been consumed, which leaves length minus 4 to read.
        byte[] reply = new byte[Integer.reverseBytes(in.readInt()) - 4];
        in.readFully(reply);
        ByteBuffer header = ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN);
        // Offsets count from the end of the length field: request id at 0, response-to at 4 (which
        // must match the id sent), opcode at 8, flags at 12, section kind at 16, and the body from
        // 17.
        assertEquals(id, header.getInt(4));
        assertEquals(2013, header.getInt(8));
        return new RawBsonDocument(reply, 17, reply.length - 17);
    }
}
