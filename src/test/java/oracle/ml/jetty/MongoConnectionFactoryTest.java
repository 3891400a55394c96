package oracle.ml.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.bson.BsonBinaryWriter;
import org.bson.BsonDocument;
import org.bson.RawBsonDocument;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.codecs.EncoderContext;
import org.bson.io.BasicOutputBuffer;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.junit.jupiter.api.Test;

/**
 * The MongoDB wire protocol listener on a port of this machine, spoken to with OP_MSG over a socket.
 */
class MongoConnectionFactoryTest {

    @Test
    void helloIsAnsweredAndCommandsNeedALogin() throws Exception {
        Server server = new Server();
        server.setHandler(new DefaultHandler());
        ServerConnector connector = new ServerConnector(server, -1, -1, new ConnectionFactory[0]);
        connector.setHost("localhost");
        connector.setPort(0);
        // the functions the web application registers as external services: one schema, SODA/soda
        Map<String, Object> services = Map.of(
            "supplier", (Function<String, Function<String, Connection>>) host -> user -> null,
            "enumerator", (Function<String, Iterable<String>>) host -> List.of("SODA"),
            "authenticator", (Function<String, BiFunction<String, char[], Boolean>>) host ->
                (user, password) -> "SODA".equals(user) && "soda".equals(new String(password)));
        MongoConnectionFactory factory = new MongoConnectionFactory(new Properties(),
            new MongoExternalTenantManager(services), connector);
        connector.addConnectionFactory(factory);
        server.addConnector(connector);
        factory.initializeMonitorThreads();
        server.start();
        try (Socket socket = new Socket("localhost", connector.getLocalPort())) {
            socket.setSoTimeout(30000);
            BsonDocument hello = call(socket, 1, "{hello: 1, $db: 'admin'}");
            assertEquals(1.0, hello.getNumber("ok").doubleValue(), hello.toJson());
            assertEquals(true, hello.getBoolean("isWritablePrimary").getValue());

            BsonDocument find = call(socket, 2, "{find: 'emp', $db: 'soda'}");
            assertEquals(0.0, find.getNumber("ok").doubleValue(), find.toJson());
            assertEquals(13, find.getInt32("code").getValue());

            BsonDocument refused = call(socket, 3, login("SODA", "wrong"));
            assertEquals(18, refused.getInt32("code").getValue(), refused.toJson());
            BsonDocument accepted = call(socket, 4, login("SODA", "soda"));
            assertEquals(1.0, accepted.getNumber("ok").doubleValue(), accepted.toJson());
            assertEquals(true, accepted.getBoolean("done").getValue());
        } finally {
            server.stop();
        }
    }

    private static String login(String user, String password) {
        String plain = Base64.getEncoder().encodeToString(("\0" + user + "\0" + password).getBytes(StandardCharsets.UTF_8));
        return "{saslStart: 1, mechanism: 'PLAIN', payload: {$binary: {base64: '" + plain + "', subType: '00'}}, $db: 'soda'}";
    }

    /** Sends the command as an OP_MSG (2013) and reads the body of the reply to it. */
    private static BsonDocument call(Socket socket, int id, String command) throws IOException {
        BasicOutputBuffer buffer = new BasicOutputBuffer();
        new BsonDocumentCodec().encode(new BsonBinaryWriter(buffer), BsonDocument.parse(command), EncoderContext.builder().build());
        byte[] body = buffer.toByteArray();
        ByteBuffer out = ByteBuffer.allocate(21 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(21 + body.length).putInt(id).putInt(0).putInt(2013).putInt(0).put((byte) 0).put(body);
        socket.getOutputStream().write(out.array());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] reply = new byte[Integer.reverseBytes(in.readInt()) - 4];
        in.readFully(reply);
        ByteBuffer header = ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(id, header.getInt(4));
        assertEquals(2013, header.getInt(8));
        return new RawBsonDocument(reply, 17, reply.length - 17);
    }
}
