/*
 * Runs a SQL script against the given connection and returns everything the script runner wrote,
 * as text. Both public methods use constructScriptRunnerContext to bind a context to a buffered
 * stream over an in-memory byte buffer. They then parse the script and run its commands one at a
 * time, in order. executeWithResponse also stops after the first command that sets the
 * "sqldev.error" property and reports success or failure together with the output gathered so far.
 */
package oracle.dbtools.common.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptParser;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunner;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class SQLScripts {
    public static String execute(Connection conn, String script)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        BufferedOutputStream out = new BufferedOutputStream(bytes);
        try {
            ScriptRunnerContext scriptContext = constructScriptRunnerContext(conn, out);

            ScriptRunner runner = new ScriptRunner(conn, out, scriptContext);
            ScriptParser parser = new ScriptParser(script);
            runner.setOut(scriptContext.getOutputStream());

            ISQLCommand sqlcmd = null;
            while ((sqlcmd = parser.next()) != null) {
                runner.run(sqlcmd);
            }
        } finally {
            out.close();
        }
        return Text.toString(bytes.toByteArray());
    }

    public static Pair<Boolean, String> executeWithResponse(Connection conn, String script)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BufferedOutputStream out = new BufferedOutputStream(bytes)) {
            ScriptRunnerContext scriptContext = constructScriptRunnerContext(conn, out);

            ScriptRunner runner = new ScriptRunner(conn, out, scriptContext);
            ScriptParser parser = new ScriptParser(script);
            scriptContext.setOutputStreamWrapper(out);
            runner.setOut(scriptContext.getOutputStream());

            ISQLCommand sqlcmd = null;
            while ((sqlcmd = parser.next()) != null) {
                runner.run(sqlcmd);
                // The flag is read after every command, and a missing or false value lets the loop
                // go on to the next command.
                Boolean hasErrors = (Boolean) scriptContext.getProperties().get("sqldev.error");
                if (hasErrors != null && hasErrors) {
                    // The return value is built before try-with-resources closes the stream, so
                    // without this flush output still held in the buffer would be left out of the
                    // result.
                    out.flush();
                    return new Pair<>(false, Text.toString(bytes.toByteArray()));
                }
            }
        }
        return new Pair<>(true, Text.toString(bytes.toByteArray()));
    }
    
    private static ScriptRunnerContext constructScriptRunnerContext(Connection conn, BufferedOutputStream out) {
        ScriptRunnerContext scriptContext = new ScriptRunnerContext();
        ScriptRunnerContext.setOutputEncoding("UTF-8");
        scriptContext.setVerify(false);
        scriptContext.putProperty("script.runner.using.systemout", true);
        scriptContext.setSubstitutionOn(false);
        scriptContext.consumerRuning(true);
        // set correct output stream
        scriptContext.setOutputStreamWrapper(out);
        scriptContext.setCurrentConnection(conn);
        return scriptContext;
    }
}
