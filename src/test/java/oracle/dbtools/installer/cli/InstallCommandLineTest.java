/*
 * run builds a command line over a SystemState whose standard input is the given text and whose
 * output and error both write into one buffer. It puts the test's configuration folder before the
 * arguments, records the exit status through onExit and returns what was printed. error asserts
 * that the last run exited with 1 and returns its error. Some steps use Program instead,
 * configuring or running over the same folder. The tests cover a configuration-only install,
 * silent and interactive installs and uninstalls that fail at the database, and option validation.
 */
package oracle.dbtools.installer.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.CommandLine;
import oracle.dbtools.cmdline.CommandLineInterface.ExitStatus;
import oracle.dbtools.cmdline.Program;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.entrypoint.SystemState;

/**
 * The install and uninstall commands as the command line runs them, over a configuration folder of
 * their own, the database being the stand-in's, answers and passwords coming from standard input.
 */
class InstallCommandLineTest {

    /**
     * An instance field, so each test gets a new folder and starts without any settings.
     */
    @TempDir
    Path config;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Holds the status of the latest run only; each run overwrites it, so error always reads the
     * most recent command.
     */
    private final AtomicReference<ExitStatus> exit = new AtomicReference<>();

    private String run(String input, String... command) throws Exception {
        // The buffer is shared by all runs in a test, so it is emptied first and the returned text
        // covers this run alone.
        out.reset();
        String[] args = Stream.concat(Stream.of("--config", config.toString()), Stream.of(command)).toArray(String[]::new);
        // Autoflush is on, so every line printed reaches the buffer before it is read back.
        PrintStream stream = new PrintStream(out, true, StandardCharsets.UTF_8);
        SystemState system = SystemState.using(new StringReader(input), stream, stream, args);
        CommandLine.using(system)
            .services(ApplicationContext.using(getClass().getClassLoader()))
            .onExit(exit::set)
            .build()
            .execute(args);
        return out.toString(StandardCharsets.UTF_8);
    }

    private Throwable error() {
        // Fails unless the last run ended with status 1; the Optional get then throws if that
        // status carried no error.
        assertEquals(1, exit.get().status());
        return exit.get().error().get();
    }

    @Test
    void configOnlyInstallWritesTheSettingsAndThePoolWithItsPasswordInTheWallet() throws Exception {
        // --password-stdin takes the password from the first input line, secret.
        String text = run("secret\n", "install", "--config-only", "--db-hostname", "localhost", "--db-port", "1521",
            "--db-servicename", "installconf", "--db-user", "APP_USER", "--password-stdin");
        assertEquals(0, exit.get().status(), text);
        String pool = Files.readString(config.resolve("databases/default/pool.xml"));
        assertTrue(pool.contains("<entry key=\"db.servicename\">installconf</entry>"), pool);
        assertTrue(pool.contains("<entry key=\"db.username\">APP_USER</entry>"), pool);
        // The password must not appear in pool.xml; it is expected in the wallet file instead,
        // checked only by that file's size.
        assertFalse(pool.contains("secret"), pool);
        assertTrue(Files.size(config.resolve("databases/default/wallet/cwallet.sso")) > 0);
        assertTrue(Files.exists(config.resolve("global/settings.xml")));
        // The printed text includes the serve command for this very folder.
        assertTrue(text.contains("--config " + config + " serve"), text);
    }

    @Test
    void silentInstallConnectsAsTheAdministratorAndStopsAtTheFirstDatabaseError() throws Exception {
        // Without --config-only the install connects to the database, and it prints the password
        // prompt even though the password comes from standard input.
        String text = run("secret\n", "install", "--db-hostname", "localhost", "--db-port", "1521", "--db-servicename", "installfull",
            "--admin-user", "SYS", "--password-stdin");
        assertTrue(text.contains("Enter the password of SYS"), text);
        // The database error reaches the exit status as the cause of an InstallerException.
        assertInstanceOf(SQLException.class, assertInstanceOf(InstallerException.class, error()).getCause());
        // Stopping at that error leaves no global settings behind.
        assertFalse(Files.exists(config.resolve("global/settings.xml")));

        // the emulator's administrator signs in with its role, as the database's does, and its first
        // login makes the database: the install goes on to the host's PL/SQL (CdbPdbInfo's block)
        Program.Run sysdba = new Program(config).run("secret\n", "install", "--db-custom-url", "jdbc:emulator:installsys", "--admin-user", "SYS AS SYSDBA",
            "--password-stdin");
        // This step runs through Program, so its exit and output come from the returned Run, not
        // from the fields that run fills.
        Throwable cause = assertInstanceOf(InstallerException.class, sysdba.exit().error().get()).getCause();
        assertInstanceOf(SQLSyntaxErrorException.class, cause, sysdba.out());
        // The message names c_in_serviceName, showing the install got as far as that PL/SQL block.
        assertTrue(cause.getMessage().contains("c_in_serviceName"), cause.getMessage());
    }

    @Test
    void invalidOptionsAreRefusedWithEachReason() throws Exception {
        // Several conflicts at once: a host name with a TNS alias, both a service name and a SID,
        // and two contradicting pluggable database options.
        String text = run("", "install", "--db-hostname", "h", "--db-tns-alias", "x", "--db-servicename", "a", "--db-sid", "b",
            "--pdb-open-readwrite-all", "--pdb-skip-closed", "--password-stdin");
        // The exit error keeps a general heading, while every reason is printed, not just the
        // first.
        assertTrue(error().getMessage().startsWith("Invalid options."));
        assertTrue(text.contains("The connection options are of different types") && text.contains("Give either the service name or the SID")
            && text.contains("The pluggable database options contradict each other."), text);
        text = run("", "install", "--db-user", "SYS", "--gateway-mode", "direct", "--password-stdin");
        assertTrue(text.contains("The database user SYS can not be used in direct mode."), text);
        // -i selects interactive mode, which rejects these two options.
        text = run("", "install", "-i", "--password-stdin", "--admin-user", "SYS");
        assertTrue(text.contains("These options can not be given in interactive mode: --password-stdin, --admin-user"), text);
        // Called only for its exit status, since repair and adb together are refused.
        run("", "install", "repair", "adb");
        assertTrue(error().getMessage().startsWith("Cannot have both arguments repair and adb"));
    }

    @Test
    void interactiveConfigOnlyListsTheFeaturesOfAPoolWhoseFlagsMatchNoChoice() throws Exception {
        // sdw on, REST-enabled SQL off: a mix that no choice of the features option names
        new Program(config).config("", "set", "db.connectionType", "basic").config("", "set", "db.hostname", "localhost")
            .config("", "set", "db.port", "1521").config("", "set", "db.servicename", "mixedfeatures")
            .config("", "set", "--global", "feature.sdw", "true").config("", "set", "restEnabledSql.active", "false");
        // Each newline accepts the default of one prompt.
        String text = run("\n\n", "install", "-i", "--config-only");
        assertTrue(text.contains("[4] Features:"), text);
    }

    @Test
    void silentUninstallNeedsTheAdministrator() throws Exception {
        // Refused before any database work because --admin-user is missing.
        run("secret\n", "uninstall", "--db-hostname", "localhost", "--db-port", "1521", "--db-servicename", "uninstall", "--password-stdin");
        assertEquals("The administrator user and password are needed to uninstall: give --admin-user.", error().getMessage());
    }

    @Test
    void interactiveUninstallAsksForTheConnectionAndTheAdministrator() throws Exception {
        // basic connection, host, port and service name: the defaults but the service; then the administrator
        String text = run("\n\n\nuninstprompts\nSYS\nsecret\n", "uninstall");
        // The host prompt shows localhost as its default, which the first empty lines accept.
        assertTrue(text.contains("interactive uninstall") && text.contains("Enter the database host name: [localhost]"), text);
        // SYS is used with the SYSDBA role added, as the printed connection line shows.
        assertTrue(text.contains("Connecting as SYS AS SYSDBA to jdbc:oracle:thin:@//localhost:1521/uninstprompts"), text);
        assertInstanceOf(SQLException.class, assertInstanceOf(InstallerException.class, error()).getCause());

        // The same answers without the user and password lines run out of input, so the error is
        // an EOFException.
        run("\n\n\nuninstprompts\n", "uninstall");
        assertInstanceOf(EOFException.class, error());
    }
}
