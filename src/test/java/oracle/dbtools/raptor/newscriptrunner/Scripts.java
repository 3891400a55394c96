package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

/**
 * Runs a script as the program's callers do: parsed into commands, each run in the context, the
 * output returned as text.
 */
public final class Scripts {

    private Scripts() {
    }

    public static String run(ScriptRunnerContext ctx, Connection conn, String script) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        BufferedOutputStream out = new BufferedOutputStream(bytes);
        ScriptRunner runner = new ScriptRunner(conn, out, ctx);
        runner.setOut(out);
        ScriptParser parser = new ScriptParser(script);
        for (ISQLCommand cmd = parser.next(); cmd != null; cmd = parser.next()) {
            runner.run(cmd);
        }
        out.flush();
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
