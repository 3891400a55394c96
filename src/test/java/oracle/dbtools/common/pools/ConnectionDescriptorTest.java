/*
 * Opens emulator sessions with OracleEmulator.connect, builds a ConnectionDescriptor from each
 * with optional pool settings, and checks the flags it reports and its toString summary. schema
 * narrows a pool descriptor by a DataSourceIdentifier's schema, container or service, which gives
 * a new descriptor with its own flags. A Derby database reached directly yields the shared
 * nonOracle descriptor.
 */
package oracle.dbtools.common.pools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.conf.ConfigurationMap;

/**
 * What a pool learns of its connections, asked of sessions of the database's stand-in, and how a
 * request's data source narrows it.
 */
class ConnectionDescriptorTest {

    /**
     * The password is always secret. The session closes before the descriptor is returned, and the
     * assertions use the descriptor afterwards.
     */
    private static ConnectionDescriptor describe(String url, String user, ConfigurationMap conf) throws Exception {
        try (Connection conn = OracleEmulator.connect(url, user, "secret")) {
            return ConnectionDescriptor.descriptor(conn, conf);
        }
    }

    @Test
    void nonContainerSessionOfThePublicUserProxiesAndResolvesSchemas() throws Exception {
        // ords_public_user on a non-container service counts as the public user, which can proxy
        // to and resolve schemas but cannot switch containers or look up metadata.
        ConnectionDescriptor pool = describe("jdbc:emulator:descsvc", "ords_public_user", ConfigurationMap.empty());
        assertEquals("ConnectionDescriptor [oracleType=NON_CONTAINER, schema=ORDS_PUBLIC_USER, type=EMULATOR]", pool.toString());
        assertTrue(pool.isPublicUser() && pool.supportsSchemaProxy() && pool.supportsSchemaResolution());
        assertFalse(pool.supportsContainerSwitch() || pool.supportsMetadataLookup());
        assertEquals("DBA", pool.defaultDBARole());

        // Narrowing to HR drops public-user status and proxying and turns on metadata lookup.
        ConnectionDescriptor hr = pool.schema(DataSourceIdentifier.builder("x").schema("HR").build());
        assertEquals("ConnectionDescriptor [oracleType=NON_CONTAINER, schema=HR, type=EMULATOR]", hr.toString());
        assertFalse(hr.isPublicUser() || hr.supportsSchemaProxy());
        assertTrue(hr.supportsMetadataLookup());
        // Any other user is not the public user, and null settings are accepted here.
        assertFalse(describe("jdbc:emulator:descsvc", "scott", null).isPublicUser());
    }

    @Test
    void rootContainerSessionSwitchesUnlessServicesAreSuffixed() throws Exception {
        // A root container session can switch containers but cannot resolve schemas, and its
        // default DBA role is CDB_DBA.
        ConnectionDescriptor root = describe("jdbc:emulator:desccdb?container=cdb$root", "ords_public_user", ConfigurationMap.empty());
        assertTrue(root.isCDB() && root.supportsContainerSwitch());
        assertFalse(root.supportsSchemaResolution());
        assertEquals("CDB_DBA", root.defaultDBARole());

        // A container alone gives a PDB descriptor named PDB1 that no longer switches; adding a
        // service drops the container from the summary, as the next toString shows.
        ConnectionDescriptor pdb = root.schema(DataSourceIdentifier.builder("x").container("PDB1").build());
        assertEquals("ConnectionDescriptor [container=PDB1, oracleType=PDB, schema=ORDS_PUBLIC_USER, type=EMULATOR]", pdb.toString());
        assertFalse(pdb.supportsContainerSwitch());
        assertTrue(pdb.supportsSchemaResolution());
        assertEquals("PDB_DBA", pdb.defaultDBARole());
        ConnectionDescriptor service = root.schema(DataSourceIdentifier.builder("x").service("sales").container("PDB1").build());
        assertEquals("ConnectionDescriptor [oracleType=PDB, schema=ORDS_PUBLIC_USER, type=EMULATOR]", service.toString());

        // With db.serviceNameSuffix set, the same root session no longer supports container
        // switches.
        ConfigurationMap suffixed = ConfigurationMap.builder().add("db.serviceNameSuffix", ".example.com").build();
        assertFalse(describe("jdbc:emulator:desccdb?container=cdb$root", "ords_public_user", suffixed).supportsContainerSwitch());
    }

    @Test
    void otherDatabasesAreNotOracle() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:derby:memory:descother;create=true")) {
            // The same instance comes back for each non-Oracle connection, so identity comparison
            // holds.
            assertSame(ConnectionDescriptor.nonOracle(), ConnectionDescriptor.descriptor(conn, null));
            assertFalse(ConnectionDescriptor.nonOracle().supportsSchemaProxy() || ConnectionDescriptor.nonOracle().isCDB());
        }
    }
}
