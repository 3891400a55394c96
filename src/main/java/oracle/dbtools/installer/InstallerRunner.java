/*
 * Runs a configured list of SQL scripts against one database connection, reading each script from
 * class loader resources under "db/". executeScripts builds the resource lookup once and then
 * walks the list in order. For each script it opens the content through getScriptContents and
 * passes it to executeSQLScript. That method builds a fresh ScriptRunnerContext, writes a header
 * line and runs the parsed commands one at a time. The first command that flags an error raises an
 * IOException, which also stops every later script, since nothing in the loop catches it.
 */
package oracle.dbtools.installer;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptParser;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunner;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.WrapListenBufferOutputStream;

public class InstallerRunner {
    private final InstallerLog installerLog;
    private final Scripts scripts;

    public InstallerRunner(InstallerLog installerLog, Scripts scripts) {
        this.installerLog = installerLog;
        this.scripts = scripts;
    }

    /**
     * Run the configured SQL scripts.
     *
     * @param clResources Class loader resources holding the SQL scripts.
     * @param conn   Connection to administrative account.
     * @param bos Buffer output for SQL*Plus messages, normally to a log file.
     * @throws Exception
     */
    public void executeScripts(ClassLoaderResources clResources, Connection conn, BufferedOutputStream bos) throws Exception {
        List<Scripts.ScriptInfo> scriptList = scripts.getScripts();
        if (!NullOrEmpty.nullOrEmpty(scriptList)) {
            String teamFolder = scripts.getFolder();
            // One wrapper is created for all scripts, so their output goes in list order into the
            // same bos.
            WrapListenBufferOutputStream wrapBos = new WrapListenBufferOutputStream(bos, null);
            wrapBos.setRemoveForcePrint(true);

            // Entry names built by getScriptEntryName are looked up under the "db/" base, so
            // folder "x/" and name "a.sql" refer to "db/x/a.sql".
            Resources resources = ResourcesContainer
                    .builder(clResources)
                    .base("db/")
                    .build();

            for (Scripts.ScriptInfo scriptDetail : scriptList) {
                // getScriptContents may return null; try-with-resources accepts a null resource
                // and skips closing it, and executeSQLScript then receives null content.
                try (InputStream content = getScriptContents(resources, teamFolder, scriptDetail)) {
                    executeSQLScript(conn, content, wrapBos, scriptDetail);
                }
            }
        }
    }

    /**
     * A missing resource root or a missing entry is logged as severe and answered with null
     * instead of an exception.
     */
    private InputStream getScriptContents(Resources resources, String teamFolder, Scripts.ScriptInfo scriptDetail) throws IOException {
        final String entryName = getScriptEntryName(teamFolder, scriptDetail);

        if (resources != null) {
            Resource resource = resources.get(entryName);
            if (resource != null) {
                return resource.inputStream();
            }
            installerLog.log().severe("Plugin local resource file missing: " + entryName);
        } else {
            installerLog.log().severe("No installer script root defined.");
        }
        return null;
    }

    /**
     * Execute a single SQL script file.
     *
     * @param conn              Connection to administrative account.
     * @param content           Content of the SQL script.
     * @param bos               Buffered data output.
     * @param scriptDetail      Script details.
     * @throws Exception
     */
    private void executeSQLScript(Connection conn,
                                  InputStream content, BufferedOutputStream bos, Scripts.ScriptInfo scriptDetail) throws Exception {
        ScriptRunnerContext scriptContext = new ScriptRunnerContext();

        // A new context per script means a script without args does not inherit the argument map
        // of an earlier script.
        initScriptContext(scriptContext, scriptDetail);
        scriptContext.setOutputStreamWrapper(bos);
        scriptContext.setCurrentConnection(conn);
        // With no log file, the runner is told its output goes to standard output.
        if (installerLog.getLogFile() == null)
            scriptContext.putProperty("script.runner.using.systemout", true);
        displayScriptInfo(scriptDetail.getName(), scriptContext.getMap(), bos);

        ScriptRunner runner = new ScriptRunner(conn, bos, scriptContext);
        ScriptParser parser = new ScriptParser(content);
        ISQLCommand sqlcmd = null;
        // After each command the output is flushed, so that command's messages reach bos before
        // the "sqldev.error" flag is checked.
        while ((sqlcmd = parser.next()) != null) {
            runner.run(sqlcmd);
            bos.flush();
            Boolean error = (Boolean) scriptContext.getProperty("sqldev.error");
            if (error != null && error.equals(Boolean.TRUE)) {
                String errCode = (String) scriptContext.getProperty("sqldev.last.err.message.forsqlcode");
                String errMsg = (String) scriptContext.getProperty("sqldev.last.err.message");
                // Code and message are each added with a trailing newline only when present: code
                // "C" and message "M" give "C\nM\n", and both null give "".
                String err = (errCode != null ? errCode + "\n" : "") + (errMsg != null ? errMsg + "\n" : "");
                String logFileName = installerLog.getLogFile() != null ? installerLog.getLogFile().getAbsolutePath() : "";
                // The message names the script, the error text and the absolute log path, or an
                // empty path when no log file is set.
                String msg = InstallerMessages.format("ERRORRUNSCRIPT", scriptDetail.getName(), err, logFileName);
                throw new IOException(msg);
            }
        }
        // The description is shown only after every command of the script ran without a flagged
        // error.
        if (!NullOrEmpty.nullOrEmpty(scriptDetail.getNLSDescription()))
            displayNLSDescription(scriptDetail.getNLSDescription());
    }

    /**
     * Initialize the SQL*Plus environment for a script
     *
     * @param scriptCtx SQL*Plus context
     * @param scriptDetail Script details.
     */
    private void initScriptContext(ScriptRunnerContext scriptCtx, Scripts.ScriptInfo scriptDetail) {
        scriptCtx.setSqlError(4);

        // Static setter, so it applies at class level rather than only to scriptCtx.
        ScriptRunnerContext.setOutputEncoding("UTF-8");

        scriptCtx.setVerify(false);
        scriptCtx.setSubstitutionOn(false);

        List<String> args = scriptDetail.getArgs();
        if (!NullOrEmpty.nullOrEmpty(args)) {
            Map<String, String> argMap = new HashMap<String, String>();
            for (int i = 0; i < args.size(); i++) {
                // Arguments become positional keys counted from 1: ["a", "b"] gives {"1": "a",
                // "2": "b"}.
                argMap.put(Integer.toString(i + 1), args.get(i));
            }
            scriptCtx.setMap(argMap);
        }
    }

    /**
     * Format and display a description associated with a set of SQL statements.
     *
     * @param nlsKey
     */
    private void displayNLSDescription(String nlsKey) {
        if (!NullOrEmpty.nullOrEmpty(nlsKey)) {
            final String msg = InstallerMessages.getString(nlsKey);
            displayScriptMessage(msg);
        }
    }

    /**
     * Format and display a script message.
     *
     * @param msg
     */
    private void displayScriptMessage(String msg) {
        // The "DOTS_3" text and a space are placed before the message, which then goes to the
        // installer log rather than to bos.
        String scriptMsg = InstallerMessages.getString("DOTS_3") + " " + msg;
        installerLog.log(scriptMsg);
    }

    /**
     * Write information about a script before it is run.
     *
     * @param name  File name of script.
     * @param argMap  Substitution parameters for script file.
     * @param bos Buffer output to write the information to.
     * @throws IOException
     */
    private void displayScriptInfo(String name, Map<String, String> argMap, BufferedOutputStream bos) throws IOException {
        // The header is encoded as UTF-8, the same encoding set for script output in
        // initScriptContext.
        final String msg = "[*** script: " + name + "] \n";
        bos.write(msg.getBytes("UTF-8"));
    }

    /**
     * A script's own file path takes priority over the team folder. Both are joined to the name
     * with no separator added, so path "up/" and name "a.sql" give "up/a.sql".
     */
    private String getScriptEntryName(String teamFolder, Scripts.ScriptInfo scriptDetails) {
        if (!NullOrEmpty.nullOrEmpty(scriptDetails.getFilePath())) {
            return scriptDetails.getFilePath() + scriptDetails.getName();
        } else {
            return teamFolder + scriptDetails.getName();
        }
    }

    /**
     * Only stores the log and script list; build creates the runner from them.
     */
    public static Builder builder(InstallerLog installerLog, Scripts scripts) throws IOException {
        return new Builder(installerLog, scripts);
    }

    public static class Builder {
        private final InstallerLog installerLog;
        private final Scripts scripts;

        Builder(InstallerLog installerLog, Scripts scripts) {
            this.installerLog = installerLog;
            this.scripts = scripts;
        }

        public InstallerRunner build() throws Exception {
            return new InstallerRunner(installerLog, scripts);
        }
    }
}
