/*
 * Before each test, builds a fake Oracle Base in a temporary folder: a central inventory listing a
 * database home and a client home, a comps.xml in each home naming its component and version, and
 * an orabasetab only in the database home. Each test passes OracleBaseImpl a map in place of the
 * process environment and checks the base path and homes it finds. homes indexes those homes by
 * name.
 */
package oracle.dbtools.common.environment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.di.FallbackLog;

/**
 * Oracle Homes found from the environment in a fake Oracle Base: its Central Inventory, each
 * home's inventory and orabasetab.
 */
class OracleBaseImplTest {

    @TempDir
    Path base;

    /**
     * Both homes lie under base and are set again before each test.
     */
    private Path dbHome;
    private Path clientHome;

    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /**
     * Builds a minimal comps.xml with one top-level component; the tests expect oracle.server to
     * mark a database home and oracle.client not to, and VER gives the home's version.
     */
    private static String comps(String name, String version) {
        return "<PRD_LIST><TL_LIST><COMP NAME=\"" + name + "\" VER=\"" + version + "\"/></TL_LIST></PRD_LIST>";
    }

    @BeforeEach
    void oracleBase() throws IOException {
        dbHome = base.resolve("product/19c/dbhome_1");
        clientHome = base.resolve("product/19c/client_1");
        write(base.resolve("oraInventory/ContentsXML/inventory.xml"), "<INVENTORY><HOME_LIST>"
            + "<HOME NAME=\"OraDB19Home1\" LOC=\"" + dbHome + "\" IDX=\"1\"/>"
            + "<HOME NAME=\"OraClient19Home1\" LOC=\"" + clientHome + "\" IDX=\"2\"/>"
            + "</HOME_LIST></INVENTORY>");
        write(dbHome.resolve("inventory/ContentsXML/comps.xml"), comps("oracle.server", "19.3.0.0.0"));
        // The orabasetab line gives the home path, base path, home name and Y. With this file the
        // test expects the database home to be read-only, with its base home under
        // base/homes/<name>, while the client home has no such file and keeps its own path.
        write(dbHome.resolve("install/orabasetab"), "#orabasetab\n" + dbHome + ":" + base + ":OraDB19Home1:Y:\n");
        write(clientHome.resolve("inventory/ContentsXML/comps.xml"), comps("oracle.client", "19.0.0.0.0"));
    }

    /**
     * Keys homes by name, so a repeated name would keep only the last one.
     */
    private static Map<String, OracleHome> homes(OracleBase oracleBase) {
        Map<String, OracleHome> homes = new HashMap<>();
        for (OracleHome home : oracleBase.oracleHomes()) {
            homes.put(home.name(), home);
        }
        return homes;
    }

    @Test
    void homesOfTheCentralInventoryInOracleBase() {
        // ORACLE_HOME points at the database home, which the test expects to be the default home.
        OracleBase oracleBase = new OracleBaseImpl(Map.of("ORACLE_BASE", base.toString(), "ORACLE_HOME", dbHome.toString()),
            FallbackLog.log());
        assertEquals(base, oracleBase.path());
        Map<String, OracleHome> homes = homes(oracleBase);
        assertEquals(2, homes.size());

        OracleHome db = homes.get("OraDB19Home1");
        assertTrue(db.isDefault() && db.isDatabaseHome() && db.isReadOnlyHome());
        assertEquals("19.3.0.0.0", db.version().toString());
        assertEquals(base.resolve("homes/OraDB19Home1"), db.oracleBaseHome());

        OracleHome client = homes.get("OraClient19Home1");
        assertFalse(client.isDefault() || client.isDatabaseHome() || client.isReadOnlyHome());
        assertEquals(clientHome, client.oracleBaseHome());
    }

    @Test
    void oracleBaseIsFoundAboveOracleHome() {
        // Only ORACLE_HOME is given, yet the base is still expected to be the temporary folder,
        // found above the home, with both inventory homes listed.
        OracleBase oracleBase = new OracleBaseImpl(Map.of("ORACLE_HOME", dbHome.toString()), FallbackLog.log());
        assertEquals(base, oracleBase.path());
        assertEquals(homes(oracleBase).keySet(), Set.of("OraDB19Home1", "OraClient19Home1"));
        assertTrue(homes(oracleBase).get("OraDB19Home1").isDefault());
    }
}
