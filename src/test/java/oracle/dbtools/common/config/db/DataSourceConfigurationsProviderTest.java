package oracle.dbtools.common.config.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * The legacy layout of pool settings: defaults.xml, overridden by conf/&lt;pool&gt;.xml for the
 * PL/SQL gateway pool and conf/&lt;pool&gt;_&lt;suffix&gt;.xml for the pools of the other kinds.
 */
class DataSourceConfigurationsProviderTest {

    @TempDir
    Path folder;

    private void save(String file, String... settings) throws Exception {
        Properties properties = new Properties();
        for (int i = 0; i < settings.length; i += 2) {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        Files.createDirectories(folder.resolve(file).getParent());
        try (OutputStream out = Files.newOutputStream(folder.resolve(file))) {
            properties.storeToXML(out, null);
        }
    }

    @Test
    void fileNamesGiveThePoolsAndTheirSettingsOverrideTheDefaults() throws Exception {
        save("defaults.xml", "db.servicename", "orcl", "jdbc.MaxLimit", "5");
        save("conf/apex.xml", "db.username", "APEX_PUBLIC_USER");
        save("conf/apex_pu.xml", "db.username", "ORDS_PUBLIC_USER");
        save("conf/my_pool_al.xml", "db.username", "APEX_LISTENER");
        save("conf/my_pool_rt.xml", "db.username", "APEX_REST_PUBLIC_USER", "jdbc.MaxLimit", "20");
        DataSourceConfigurationsProvider confs = new DataSourceConfigurationsProvider(FallbackLog.log(), IOStreamsProvider.getInstance(),
            false, null, folder, true);

        Set<String> ids = new HashSet<>();
        confs.dataSourceIdentifiers().forEach(id -> ids.add(id.toString()));
        assertEquals(Set.of("apex:type=PLSQL", "apex:type=ORDS_PUBLIC_USER", "my_pool:type=APEX_LISTENER", "my_pool:type=APEX_REST_PUBLIC_USER"), ids);

        Configuration rest = confs.conf(DataSourceIdentifier.builder("my_pool").poolType(PoolType.APEX_REST_PUBLIC_USER).build());
        assertEquals("APEX_REST_PUBLIC_USER", rest.get("db.username"));
        assertEquals("20", rest.get("jdbc.MaxLimit"));
        assertEquals("orcl", rest.get("db.servicename"));
        Configuration gateway = confs.conf(DataSourceIdentifier.builder("apex").poolType(PoolType.PLSQL).service("sales").build());
        assertEquals("APEX_PUBLIC_USER", gateway.get("db.username"));
        assertEquals("sales", gateway.get("db.servicename"));
        assertEquals("5", gateway.get("jdbc.MaxLimit"));
        assertNull(confs.conf(DataSourceIdentifier.builder("nopool").build()));
    }
}
