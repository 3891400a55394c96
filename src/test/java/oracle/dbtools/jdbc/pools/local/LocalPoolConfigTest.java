/*
 * Runs the config command the way the command line dispatches it. The output is captured, and each
 * exit status is read through an onExit callback. Tests set, list, inspect and delete pool and
 * global settings. They store secrets in the pool and global wallets, and add and remove users in
 * global/credentials. The tests check both the printed output and the files the command writes.
 * Some tests use this class's run(); others use Program.run(), which returns the output and the
 * exit status together.
 */
package oracle.dbtools.jdbc.pools.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import oracle.dbtools.common.install.InstallConstants;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.CommandLine;
import oracle.dbtools.cmdline.CommandLineInterface.ExitStatus;
import oracle.dbtools.cmdline.Program;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.entrypoint.SystemState;

/**
 * The config command, dispatched by name through the command line, over a configuration folder
 * given with --config: pool.xml, global/settings.xml, the wallets and global/credentials.
 */
class LocalPoolConfigTest {

    /**
     * The folder is fresh for each test and is passed to every run as --config.
     */
    @TempDir
    Path config;

    /**
     * Each run overwrites this value, so it always holds the outcome of the most recent run,
     * including any error it raised.
     */
    private final AtomicReference<ExitStatus> exit = new AtomicReference<>();

    /** Runs the command line with the given standard input; the output, from the line after the banner. */
    private String run(String stdin, String... args) throws Exception {
        // Standard output and standard error share one stream, so error text appears in the
        // returned string as well.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stream = new PrintStream(out, true, StandardCharsets.UTF_8);
        // The args are prefixed with "--config <folder>". For example, ("config","get","x")
        // becomes ("--config", folder, "config", "get", "x").
        String[] all = new String[args.length + 2];
        all[0] = "--config";
        all[1] = config.toString();
        System.arraycopy(args, 0, all, 2, args.length);
        SystemState system = SystemState.using(new StringReader(stdin), stream, stream, all);
        // The exit callback records the status instead of ending the JVM.
        CommandLine.using(system).services(ApplicationContext.using(getClass().getClassLoader())).onExit(exit::set).build().execute(all);
        String text = out.toString(StandardCharsets.UTF_8);
        // Everything up to and including the first place the folder path is printed (in the
        // banner) is dropped, so a get returns just its value.
        return text.substring(text.indexOf(config.toString()) + config.toString().length()).trim();
    }

    @Test
    void setThenGetAPoolSetting() throws Exception {
        // Without --db-pool, the setting goes to the default pool's pool.xml as an entry element.
        run("", "config", "set", "db.servicename", "sales");
        assertEquals(0, exit.get().status(), () -> exit.get().error().toString());
        assertTrue(Files.readString(config.resolve("databases/default/pool.xml")).contains("<entry key=\"db.servicename\">sales</entry>"));
        assertEquals("sales", run("", "config", "get", "db.servicename"));
    }

    @Test
    void poolAndGlobalSettingsAreListedByTheirSourceAndDeleted() throws Exception {
        // The username goes to pool hr, and the port goes to global/settings.xml.
        run("", "config", "--db-pool", "hr", "set", "db.username", "HR");
        run("", "config", "set", "--global", "standalone.http.port", "8088");
        assertTrue(Files.readString(config.resolve("global/settings.xml")).contains("<entry key=\"standalone.http.port\">8088</entry>"));
        String list = run("", "config", "--db-pool", "hr", "list");
        // The pattern uses (?s) to span lines. The listing for pool hr shows its own setting with
        // source Pool and the global setting with source Global.
        assertTrue(list.matches("(?s).*db\\.username +HR +Pool.*standalone\\.http\\.port +8088 +Global.*"), list);
        // info shows the global value 8088 alongside the default 8080.
        assertTrue(run("", "config", "info", "standalone.http.port").matches("(?s).*Value: 8088.*Default: 8080.*Global: Yes.*"));

        // After the delete succeeds, get fails, and the exit status carries a
        // SettingNotFoundException.
        run("", "config", "--db-pool", "hr", "delete", "db.username");
        assertEquals(0, exit.get().status());
        run("", "config", "--db-pool", "hr", "get", "db.username");
        assertEquals(SettingNotFoundException.class, exit.get().error().get().getClass());
    }

    @Test
    void secretsAreKeptInTheWalletsAndShownOnlyWhenAskedFor() throws Exception {
        // The password is read as one line from standard input. It is written to the pool's wallet
        // and printed as six asterisks unless --secret is given.
        run("tiger\n", "config", "--db-pool", "hr", "secret", "--password-stdin", "db.password");
        assertTrue(Files.exists(config.resolve("databases/hr/wallet/cwallet.sso")));
        assertEquals("******", run("", "config", "--db-pool", "hr", "get", "db.password"));
        assertEquals("tiger", run("", "config", "--db-pool", "hr", "get", "--secret", "db.password"));
        // The CDB admin password must be accepted as a known setting and masked in the same way.
        String cdbAdmin = run("lion\n", "config", "--db-pool", "hr", "secret", "--password-stdin", "db.cdb.adminUser.password");
        assertTrue(!cdbAdmin.contains("not known") && "******".equals(run("", "config", "--db-pool", "hr", "get", "db.cdb.adminUser.password")), cdbAdmin);

        // A global secret named with a '|' is stored in the global wallet and can be deleted like
        // any other setting.
        run("lion\n", "config", "secret", "--global", "--password-stdin", "sales|db.password");
        assertTrue(Files.exists(config.resolve("global/wallet/cwallet.sso")));
        assertEquals("lion", run("", "config", "get", "--global", "--secret", "sales|db.password"));
        run("", "config", "delete", "--global", "sales|db.password");
        run("", "config", "get", "--global", "--secret", "sales|db.password");
        assertEquals(SettingNotFoundException.class, exit.get().error().get().getClass());
    }

    @Test
    void theDatabasePasswordOfAPoolWithAHostIsReadBackFromItsUsersCredential() throws Exception {
        // This test uses Program.run(). The value is checked to be the last thing printed,
        // followed by the line separator.
        Program program = new Program(config);
        program.run("", "config", "set", "db.hostname", "localhost");
        program.run("", "config", "set", "db.servicename", "sales");
        program.run("", "config", "set", "db.username", "HR");
        program.run("tiger\n", "config", "secret", "--password-stdin", "db.password");
        assertTrue(program.run("", "config", "get", "--secret", "db.password").out().endsWith("tiger" + System.lineSeparator()));
        String list = program.run("", "config", "list").out();
        // The listing shows the password's source as "Pool Wallet".
        assertTrue(list.matches("(?s).*db\\.password +Pool Wallet.*"), list);
    }

    @Test
    void theSettingsTheCodeReadsAreKnownDescribedAndAskedFor() throws Exception {
        Program program = new Program(config);
        String set = program.run("", "config", "set", "jdbc.connectionFactory", "emulator").out();
        // Setting jdbc.connectionFactory must print no "not known" warning.
        assertTrue(set.contains("was set to: emulator") && !set.contains("not known"), set);
        String info = program.run("", "config", "info").out();
        // The pattern rejects any word character directly before "Description", so every
        // description label must stand apart from the text before it.
        assertTrue(info.contains("jdbc.connectionFactory") && !info.matches("(?s).*\\w+Description\\b.*"), info);
        // the end of the input answers no prompt, a secret's neither
        assertEquals(EOFException.class, program.run("", "config", "secret", "--password-stdin", "db.password").exit().error().get().getClass());
    }

    @Test
    void usersAreAddedWithTheirRolesListedAndRemoved() throws Exception {
        // Several roles are given as one comma-separated argument.
        run("tiger\n", "config", "user", "add", "--password-stdin", "scott", InstallConstants.ORDS_SQLDEV_ROLE + ",RESTful Services");
        run("lion\n", "config", "user", "add", "--password-stdin", "ann", "Listener Administrator");
        String credentials = Files.readString(config.resolve("global/credentials"));
        // The file holds scott's entry as a PBKDF2WithHmacSHA256 hash, and the plain password
        // appears nowhere in it.
        assertTrue(credentials.contains("scott={PBKDF2WithHmacSHA256}") && !credentials.contains("tiger"), credentials);
        // get prints the roles joined with ", ".
        assertTrue(run("", "config", "user", "get", "scott").matches("(?s).*scott +" + InstallConstants.ORDS_SQLDEV_ROLE + ", RESTful Services.*"));

        // After delete, only ann and her role remain in the list.
        run("", "config", "user", "delete", "scott");
        String users = run("", "config", "user", "list");
        assertTrue(users.contains("ann") && users.contains("Listener Administrator") && !users.contains("scott"), users);
    }
}
