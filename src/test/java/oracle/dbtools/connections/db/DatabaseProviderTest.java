/*
 * Builds DatabaseProvider instances from Properties and checks what getReference saves and how a
 * provider connects. The reference helper builds a provider named mine with a given
 * ReferenceWorker. It maps the saved pairs by key, so a test can look up user, customUrl or
 * password directly.
 */
package oracle.dbtools.connections.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import oracle.dbtools.connections.ReferencePair;
import oracle.dbtools.connections.security.ReferenceWorker;
import oracle.dbtools.connections.security.SecureReferencePair;

/**
 * The reference a provider saves: its plain properties as they are, its password encrypted by the
 * reference worker, and only when the password is to be saved.
 */
class DatabaseProviderTest {

    /**
     * savePassword is the text true or false, stored as given in the property.
     */
    private static Map<String, ReferencePair<?>> reference(String savePassword, ReferenceWorker<char[]> worker) {
        Properties props = new Properties();
        props.setProperty(DatabaseProvider.CUSTOM_URL_CLASS_REFTYPE, "jdbc:oracle:thin:@localhost:1521/databaseprovidertest");
        props.setProperty("user", "scott");
        props.setProperty("password", "tiger");
        props.setProperty(DatabaseProvider.SAVE_PASSWORD_CLASS_REFTYPE, savePassword);
        DatabaseProvider provider = DatabaseProvider.builder("mine", DatabaseProvider.createFromProperties(props)).worker(worker).build();
        // Collectors.toMap throws if two pairs share a key, so this also checks that each key is
        // saved only once.
        return provider.getReference().getValues().stream().collect(Collectors.toMap(ReferencePair::getKey, Function.identity()));
    }

    @SuppressWarnings("unchecked")
    @Test
    void savesThePasswordEncryptedForTheKeyOnly() {
        // The key text given to the worker decides who can decrypt the saved password.
        ReferenceWorker<char[]> worker = ReferenceWorker.createDefaultWorker("a key");
        Map<String, ReferencePair<?>> saved = reference("true", worker);
        assertEquals("scott", saved.get("user").getValue());
        assertEquals("jdbc:oracle:thin:@localhost:1521/databaseprovidertest", saved.get("customUrl").getValue());
        // The password pair holds a secure value, not plain text, so it is cast to
        // SecureReferencePair.
        SecureReferencePair<char[]> password = (SecureReferencePair<char[]>) saved.get("password");
        assertNotEquals("tiger", new String(password.getValue().getValue()));
        // Decrypting takes the same worker and the provider name mine.
        assertEquals("tiger", new String(worker.decrypt(password, "mine")));
        // A worker made with another key gets null, not a wrong password.
        assertNull(ReferenceWorker.createDefaultWorker("another key").decrypt(password, "mine"));

        // When savePassword is false, the reference has no password pair at all.
        assertNull(reference("false", worker).get("password"));
    }

    @Test
    void connectsWithoutASubtypeThroughItsCustomUrl() throws Exception {
        Properties props = new Properties();
        // The URL alone chooses the driver here, and create=true makes the in-memory database on
        // the first connect.
        props.setProperty(DatabaseProvider.CUSTOM_URL_CLASS_REFTYPE, "jdbc:derby:memory:databaseprovidertest;create=true");
        props.setProperty("user", "scott");
        props.setProperty("password", "tiger");
        try (Connection conn = DatabaseProvider.createFromProperties(props).getConnection()) {
            assertTrue(conn.isValid(5));
        }
    }
}
