/*
 * Opens a fresh connection and OracleDatabaseImpl before each test and runs document store
 * operations on them. The first test follows a collection through its life: create, insert with a
 * generated key, find by key, a replace guarded by version, remove and count. The second gives
 * collection metadata that makes the client supply keys, stores content in a CLOB and versions by
 * SHA-256, then checks key order, reuse of a name, rejected metadata and a read-only collection.
 */
package oracle.soda.rdbms.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.jdbc.OracleConnection;
import oracle.json.common.JsonFactoryProvider;
import oracle.json.common.MetricsCollector;
import oracle.json.util.ByteArray;
import oracle.soda.OracleCollection;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.soda.rdbms.impl.cache.DescriptorCache;

/**
 * The document store library on a schema of the database's stand-in.
 */
class OracleDatabaseImplTest {

    private OracleConnection conn;
    private OracleDatabaseImpl db;

    @BeforeEach
    void open() throws Exception {
        conn = OracleEmulator.connect("jdbc:emulator:sodalib", "SODA", "soda");
        db = new OracleDatabaseImpl(conn, new DescriptorCache(), new MetricsCollector(), new JsonFactoryProvider(), false);
    }

    @AfterEach
    void close() throws Exception {
        conn.close();
    }

    @Test
    void createInsertFindAndRemove() throws Exception {
        OracleCollection emp = db.createCollection("emp");
        assertTrue(db.admin().getCollectionNames().contains("emp"));
        OracleDocument inserted = emp.insertAndGet(db.createDocumentFromString("{\"name\":\"Ann\"}"));
        // Generated keys are 32 upper-case hexadecimal characters.
        assertTrue(inserted.getKey().matches("[0-9A-F]{32}"), inserted.getKey());

        OracleDocument found = db.openCollection("emp").find().key(inserted.getKey()).getOne();
        assertEquals("{\"name\":\"Ann\"}", found.getContentAsString());
        // A document read back carries the same version as the one insertAndGet returned.
        assertEquals(inserted.getVersion(), found.getVersion());

        // a replace names the version it replaces: a stale one changes nothing
        assertFalse(emp.find().key(inserted.getKey()).version("0").replaceOne(db.createDocumentFromString("{}")));
        // With the current version, the replace succeeds and returns the new document, whose
        // version differs from the old one.
        OracleDocument replaced = emp.find().key(inserted.getKey()).version(inserted.getVersion())
            .replaceOneAndGet(db.createDocumentFromString("{\"name\":\"Bo\"}"));
        assertNotEquals(inserted.getVersion(), replaced.getVersion());

        // remove returns the number of documents removed, here 1; afterwards the key finds nothing
        // and the collection is empty.
        assertEquals(1, emp.find().key(inserted.getKey()).remove());
        assertNull(emp.find().key(inserted.getKey()).getOne());
        assertEquals(0, emp.find().count());
    }

    @Test
    void metadataDecidesKeysVersionsAndWrites() throws Exception {
        // The key is a VARCHAR2 of up to 64 characters that the client supplies; the content goes
        // to column DOC and the version to V.
        String metadata = "{\"keyColumn\":{\"name\":\"ID\",\"sqlType\":\"VARCHAR2\",\"maxLength\":64,\"assignmentMethod\":\"CLIENT\"},"
            + "\"contentColumn\":{\"name\":\"DOC\",\"sqlType\":\"CLOB\"},\"versionColumn\":{\"name\":\"V\",\"method\":\"SHA256\"}}";
        OracleCollection keyed = db.createCollection("keyed", metadata, "NEW");
        // With assignmentMethod CLIENT, a document without a key is rejected.
        assertThrows(OracleException.class, () -> keyed.insert(db.createDocumentFromString("{\"a\":1}")));
        // The documents are inserted as k3, k1, k2, so the paged read below shows key order rather
        // than insertion order.
        for (String key : List.of("k3", "k1", "k2")) {
            keyed.insert(db.createDocumentFromString(key, "{\"a\":1}"));
        }
        // The SHA256 version equals ByteArray.rawToHex of the SHA-256 digest of the content's
        // UTF-8 bytes.
        byte[] sha = MessageDigest.getInstance("SHA-256").digest("{\"a\":1}".getBytes(StandardCharsets.UTF_8));
        assertEquals(ByteArray.rawToHex(sha), keyed.find().key("k1").getOne().getVersion());
        // paged reads go in key order
        assertEquals("k2", keyed.find().skip(1).limit(1).getOne().getKey());

        // the same name again: the same collection with no metadata, an error with other metadata
        assertEquals("DOC", ((OracleCollectionImpl) db.createCollection("keyed")).getOptions().getContentColumnName());
        assertThrows(OracleException.class, () -> db.createCollection("keyed", "{\"readOnly\":true}", "NEW"));
        // A DATE key column is refused when creating the new collection "bad".
        assertThrows(OracleException.class, () -> db.createCollection("bad", "{\"keyColumn\":{\"sqlType\":\"DATE\"}}", "NEW"));

        // readOnly blocks both inserts and removes, and each attempt throws OracleException.
        OracleCollection readOnly = db.createCollection("frozen", "{\"readOnly\":true}", "NEW");
        assertThrows(OracleException.class, () -> readOnly.insert(db.createDocumentFromString("{}")));
        assertThrows(OracleException.class, () -> readOnly.find().remove());
    }
}
