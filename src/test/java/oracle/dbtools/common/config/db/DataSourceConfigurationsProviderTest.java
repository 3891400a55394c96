/*
 * Tests pool configuration read from a temporary folder laid out as the class comment describes.
 * save writes each settings file as Properties XML, and a DataSourceConfigurationsProvider built
 * over the folder lists the pools and merges each pool's settings over the defaults. The wallet
 * test sends one pool's password through DatabasePoolsConfigurationUpdates to the provider's own
 * Updater, then reads the wallet file back. The last test drives the command line Program and its
 * server against a Derby database that checks passwords.
 */
package oracle.dbtools.common.config.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.Program;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.DataSourceConfigurationUpdates;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.common.zip.ZipBuilder;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.rest.ConfigurationSerializer;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * The legacy layout of pool settings: defaults.xml, overridden by conf/&lt;pool&gt;.xml for the
 * PL/SQL gateway pool and conf/&lt;pool&gt;_&lt;suffix&gt;.xml for the pools of the other kinds.
 */
class DataSourceConfigurationsProviderTest {

    /**
     * JUnit gives each test a new directory, so files written by one test never reach another.
     */
    @TempDir
    Path folder;

    /**
     * settings alternate key, value, key, value; an odd count throws
     * ArrayIndexOutOfBoundsException at settings[i + 1].
     */
    private void save(String file, String... settings) throws Exception {
        Properties properties = new Properties();
        for (int i = 0; i < settings.length; i += 2) {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        // Creates folders such as conf/ before the file is opened.
        Files.createDirectories(folder.resolve(file).getParent());
        try (OutputStream out = Files.newOutputStream(folder.resolve(file))) {
            properties.storeToXML(out, null);
        }
    }

    @Test
    void fileNamesGiveThePoolsAndTheirSettingsOverrideTheDefaults() throws Exception {
        // The name of each file under conf gives the pool and its kind. apex.xml becomes
        // apex:type=PLSQL, and the suffixes _pu, _al and _rt give ORDS_PUBLIC_USER, APEX_LISTENER
        // and APEX_REST_PUBLIC_USER.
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
        // The pool file's 20 overrides the default 5, while db.servicename, which the pool file
        // lacks, comes from defaults.xml.
        assertEquals("20", rest.get("jdbc.MaxLimit"));
        assertEquals("orcl", rest.get("db.servicename"));
        // The service given in the identifier replaces the default "orcl" as db.servicename, while
        // jdbc.MaxLimit keeps its default of 5.
        Configuration gateway = confs.conf(DataSourceIdentifier.builder("apex").poolType(PoolType.PLSQL).service("sales").build());
        assertEquals("APEX_PUBLIC_USER", gateway.get("db.username"));
        assertEquals("sales", gateway.get("db.servicename"));
        assertEquals("5", gateway.get("jdbc.MaxLimit"));
        // A pool with no file of its own gives null, not the defaults.
        assertNull(confs.conf(DataSourceIdentifier.builder("nopool").build()));
    }

    /** A session that stores one pool's password into the wallet keeps the passwords the wallet already held. */
    @Test
    void storingAPoolsPasswordKeepsThoseInTheWallet() throws Exception {
        // The wallet is switched on in defaults.xml, and the wallet file is written first so that
        // it already holds a db.password.
        save("defaults.xml", "conf.use.wallet", "true", "db.username", "HR");
        Path walletFile = folder.resolve("global/wallet/cwallet.sso");
        Files.createDirectories(walletFile.getParent());
        try (OutputStream out = Files.newOutputStream(walletFile)) {
            Wallet.builder().set("db.password", "hrpass".toCharArray()).build().write(out);
        }
        DataSourceConfigurationsProvider confs = new DataSourceConfigurationsProvider(FallbackLog.log(), IOStreamsProvider.getInstance(),
            true, null, folder, false);
        // retrieveConfiguration does nothing; startUpdate wraps the provider's own Updater, so
        // every store or remove lands in the files under folder.
        ConfigurationSerializer serializer = new ConfigurationSerializer() {
            public void retrieveConfiguration(ZipBuilder zip) {
            }

            public Updater startUpdate() {
                DataSourceConfigurationsProvider.Updater files = confs.startUpdate();
                return new Updater() {
                    public void finish() {
                        files.finish();
                    }

                    public boolean removeConfigurationResource(String name) throws IOException {
                        return files.removeConfigurationResource(name);
                    }

                    public boolean storeConfigurationResource(String name, InputStream content) throws IOException {
                        return files.storeConfigurationResource(name, content);
                    }
                };
            }
        };
        DataSourceIdentifier apex = DataSourceIdentifier.builder("apex").poolType(PoolType.PLSQL).build();
        // Closing the updater at the end of the try comes before the wallet is read below.
        try (DataSourceConfigurationUpdates.Updater updater = new DatabasePoolsConfigurationUpdates(confs, serializer, folder).start(confs.defaults())) {
            updater.store(apex, ConfigurationMap.from(Map.of("db.username", "APEX_PUBLIC_USER", "db.password", "apexpw")));
        }
        Wallet wallet = Wallet.read(walletFile);
        // The pool's secret is keyed by its identifier followed by "|db.password", while the
        // earlier secret stays under the bare key.
        assertEquals("apexpw", new String(wallet.getSecret(apex + "|db.password")));
        assertEquals("hrpass", new String(wallet.getSecret("db.password")));
    }

    /** The pool's and its administrator's passwords, kept in its wallet, open their sessions of a database that checks them. */
    @Test
    void theAdministratorsPasswordInTheWalletOpensItsSessions() throws Exception {
        // In Derby, creating a user for the database owner, here HR, turns on password checking
        // for the database.
        try (Connection conn = DriverManager.getConnection("jdbc:derby:ADMINPW;create=true", "HR", "hrpass"); Statement stmt = conn.createStatement()) {
            stmt.execute("call syscs_util.syscs_create_user('HR', 'hrpass')");
            stmt.execute("call syscs_util.syscs_create_user('HRADMIN', 'adminpw')");
        }
        // A Derby shutdown reports success by throwing SQLException; the database then reopens
        // with its users in force.
        assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:derby:ADMINPW;shutdown=true", "HR", "hrpass"));
        Program program = new Program(folder);
        // The service name matches the Derby database created above, and the administrator user is
        // the second user created there.
        for (String setting : new String[] {"jdbc.connectionFactory=emulator", "db.hostname=localhost", "db.servicename=adminpw", "db.username=HR",
            "db.adminUser=HRADMIN"}) {
            // Each setting is split at its first '=' into a name and a value.
            program.run("", "config", "set", setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        }
        // The first argument is the text fed to standard input, so each secret is read from there
        // and not from the command line.
        program.run("hrpass\n", "config", "secret", "--password-stdin", "db.password");
        program.run("adminpw\n", "config", "secret", "--password-stdin", "db.adminUser.password");
        program.run("", "config", "set", "--global", "database.api.enabled", "true");
        // Adds the dba user whose credentials "dba:dba" authenticate the request below.
        program.run("dba\n", "config", "user", "add", "--password-stdin", "dba", "SQL Administrator");
        try (Program.Server server = program.serve()) {
            // the administrator's session reaches the database: a refused one answers 503
            HttpResponse<String> provisioned = server.send(Program.Server.basic(server.request("/ords/_/db-api/stable/openservicebroker/v2/service_instances/i-1")
                .header("Content-Type", "application/json").PUT(BodyPublishers.ofString("{\"parameters\":{\"password\":\"Secret123\"}}")), "dba:dba"));
            assertNotEquals(503, provisioned.statusCode(), provisioned.body());
        }
    }
}
