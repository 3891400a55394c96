/*
 * Builds CommandLine over a SystemState with empty input and one stream for both outputs, then
 * checks the printed text and the exit status handed to onExit. Each run appends to the same out
 * buffer, so run returns everything printed so far by this test instance. The last test also goes
 * through Program, which puts --config before the arguments.
 */
package oracle.dbtools.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.CommandLineInterface.ExitStatus;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.entrypoint.SystemState;

/**
 * The command line as main starts it: the services the providers file lists, one request per call.
 */
class CommandLineTest {

    @TempDir
    Path config;

    /**
     * JUnit makes a new instance for each test, so this buffer and the exit status start empty
     * every time.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final AtomicReference<ExitStatus> exit = new AtomicReference<>();

    private String run(String... args) throws Exception {
        PrintStream stream = new PrintStream(out, true, StandardCharsets.UTF_8);
        SystemState system = SystemState.using(new StringReader(""), stream, stream, args);
        // onExit stores the exit status instead of ending the process, so it can be read once
        // execute returns.
        CommandLine.using(system)
            .services(ApplicationContext.using(getClass().getClassLoader()))
            .onExit(exit::set)
            .build()
            .execute(args);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void helpListsTheOptions() throws Exception {
        String text = run("--help");
        // The status is 0 for help and version and 1 for an unknown command.
        assertEquals(0, exit.get().status());
        assertTrue(text.contains("Usage:"), text);
        assertTrue(text.contains("--version"), text);
    }

    @Test
    void versionPrintsTheVersionNumber() throws Exception {
        String text = run("--version");
        assertEquals(0, exit.get().status());
        assertTrue(text.contains("1.0.0.100.01.01"), text);
    }

    @Test
    void unknownCommandIsAnError() throws Exception {
        run("nosuchcommand");
        assertEquals(1, exit.get().status());
        // The error's localized message must name both the problem and the word that was typed.
        String message = exit.get().error().get().getLocalizedMessage();
        assertTrue(message.contains("Unknown command") && message.contains("nosuchcommand"), message);
        // a subcommand's hint names the command it belongs to
        message = new Program(config).run("", "config", "frob").exit().error().get().getLocalizedMessage();
        assertTrue(message.contains("config frob") && message.contains("config --help\""), message);
    }
}
