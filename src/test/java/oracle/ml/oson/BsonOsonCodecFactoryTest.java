/*
 * Loads a document into the codec twice, once as a parsed BSON document and once as UTF-8 text.
 * After setting the key K1, it checks that the string or bytes read back carry K1 as _id. The
 * second load already holds _id K0, and the expected K1 shows the new key replacing it after
 * setRemoveKey(true).
 */
package oracle.ml.oson;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.bson.BsonDocument;
import org.junit.jupiter.api.Test;

import oracle.json.common.DocumentCodec;

/**
 * A key set on the codec is put into the document whichever form is asked for next.
 */
class BsonOsonCodecFactoryTest {

    @Test
    void newKeyIsInTheTextOfTheDocument() {
        DocumentCodec<BsonDocument> codec = new BsonOsonCodecFactory().getCodec();
        codec.loadDocument(BsonDocument.parse("{\"name\": \"EMP\"}"));
        codec.setNewKey("K1", false);
        assertEquals("K1", BsonDocument.parse(codec.getString()).getString("_id").getValue());

        codec.loadUnicode("{\"_id\": \"K0\", \"name\": \"EMP\"}".getBytes(StandardCharsets.UTF_8));
        codec.setRemoveKey(true);
        codec.setNewKey("K1", false);
        assertEquals("K1", BsonDocument.parse(new String(codec.getUnicode(), StandardCharsets.UTF_8)).getString("_id").getValue());
    }
}
