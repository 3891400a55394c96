package oracle.dbtools.common.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.conf.ConfigurationContext;

/**
 * The layout of a configuration folder: global/settings.xml and databases/<pool>/pool.xml, written
 * as configuration files and read back by the program's configuration.
 */
class LocalConfigStructureTest {

    @TempDir
    Path config;

    @Test
    void folderIsConfiguredOnceItHoldsGlobalSettingsAndAPool() throws Exception {
        assertFalse(LocalConfigStructure.isGlobalConfigured(config));
        assertEquals(Map.of(), LocalConfigStructure.getPools(config));

        Properties global = new Properties();
        global.setProperty("standalone.http.port", "8080");
        Files.createDirectories(config.resolve("global"));
        ConfigFiles.save(global, config.resolve("global/settings.xml"));
        assertTrue(LocalConfigStructure.isGlobalConfigured(config));
        assertFalse(LocalConfigStructure.isConfigured(config));

        Files.createDirectories(config.resolve("databases/default"));
        Files.createDirectories(config.resolve("databases/other"));
        Files.createFile(config.resolve("databases/other/pool.xml.bak"));
        assertFalse(LocalConfigStructure.isPoolConfigured(config));
        Properties pool = new Properties();
        pool.setProperty("db.username", "ORDS_PUBLIC_USER");
        ConfigFiles.save(pool, config.resolve("databases/default/pool.xml"));
        assertTrue(LocalConfigStructure.isConfigured(config));
        assertEquals(Map.of("default", true, "other", false), LocalConfigStructure.getPools(config));

        assertTrue(Files.readString(config.resolve("global/settings.xml")).contains("<entry key=\"standalone.http.port\">8080</entry>"));
        assertEquals("8080", ConfigurationContext.builder().using(config).build().globalSettings().get("standalone.http.port"));
        Properties read = new Properties();
        ConfigFiles.load(read, config.resolve("databases/default/pool.xml"));
        assertEquals(pool, read);
    }

    @Test
    void filesNotNamedXmlHoldPropertiesText() throws Exception {
        Properties props = new Properties();
        props.setProperty("key", "välue with = and :");
        Path file = config.resolve("url-mapping.properties");
        ConfigFiles.save(props, file);
        assertFalse(Files.readString(file).contains("<entry"));
        Properties read = new Properties();
        ConfigFiles.load(read, file);
        assertEquals(props, read);
    }
}
