/*
 * Checks LocalConfigStructure's view of a config folder as the program fills it. The folder starts
 * empty, counts as globally configured after one global setting, and counts as fully configured
 * only once the default pool has a setting. getPools maps each folder under databases to whether
 * it holds a pool.xml.
 */
package oracle.dbtools.common.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.Program;
import oracle.dbtools.conf.ConfigurationContext;

/**
 * The layout of a configuration folder as config set writes it: global/settings.xml and
 * databases/<pool>/pool.xml, read back by the program's configuration.
 */
class LocalConfigStructureTest {

    @TempDir
    Path config;

    @Test
    void folderIsConfiguredOnceItHoldsGlobalSettingsAndAPool() throws Exception {
        assertFalse(LocalConfigStructure.isGlobalConfigured(config));
        assertEquals(Map.of(), LocalConfigStructure.getPools(config));

        Program program = new Program(config).config("", "set", "--global", "standalone.http.port", "8080");
        assertTrue(LocalConfigStructure.isGlobalConfigured(config));
        assertFalse(LocalConfigStructure.isConfigured(config));

        // A pool folder holding only pool.xml.bak shows the file name must match exactly; this
        // folder alone does not count as a configured pool.
        Files.createDirectories(config.resolve("databases/other"));
        Files.createFile(config.resolve("databases/other/pool.xml.bak"));
        assertFalse(LocalConfigStructure.isPoolConfigured(config));
        // Without --global the setting goes to the pool named default, which creates
        // databases/default/pool.xml.
        program.config("", "set", "db.username", "ORDS_PUBLIC_USER");
        assertTrue(LocalConfigStructure.isConfigured(config));
        assertEquals(Map.of("default", true, "other", false), LocalConfigStructure.getPools(config));

        assertTrue(Files.readString(config.resolve("global/settings.xml")).contains("<entry key=\"standalone.http.port\">8080</entry>"));
        // Reading the value back through ConfigurationContext shows the program's own loader
        // understands the file that config set wrote.
        assertEquals("8080", ConfigurationContext.builder().using(config).build().globalSettings().get("standalone.http.port"));
    }
}
