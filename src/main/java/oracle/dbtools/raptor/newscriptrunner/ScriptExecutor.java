package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a whole script, command after command, until it ends or a command exits.
 */
public class ScriptExecutor implements Runnable {

	private final InputStream in;
	private Connection conn;
	private ScriptRunnerContext ctx;
	private BufferedOutputStream out;
	private String directory;

	public ScriptExecutor(InputStream in, Connection conn) {
		this.in = in;
		this.conn = conn;
	}

	public void setOut(BufferedOutputStream out) {
		this.out = out;
	}

	public void setScriptRunnerContext(ScriptRunnerContext ctx) {
		this.ctx = ctx;
	}

	/**
	 * The context the script runs in; a new one when none was set.
	 */
	public ScriptRunnerContext getScriptRunnerContext() {
		// Created once and kept, so later calls and run share the same context.
		if (ctx == null) {
			ctx = new ScriptRunnerContext();
		}
		return ctx;
	}

	/**
	 * The folder of the script, where @@ looks for the scripts it runs.
	 */
	public void setDirectory(String directory) {
		this.directory = directory;
	}

	@Override
	public void run() {
		ScriptRunnerContext context = getScriptRunnerContext();
		// Saved so that the folder set below is undone after the run, even when the run fails.
		URL lastUrl = context.getLastUrl();
		if (directory != null) {
			try {
				context.setLastUrl(new File(directory).toURI().toURL());
			} catch (MalformedURLException e) {
				// A bad folder is logged, and the run goes on with the earlier base.
				Logger.getLogger(getClass().getName()).log(Level.WARNING, directory, e);
			}
		}
		try {
			ScriptParser parser = new ScriptParser(in);
			// Output goes to the stream set on this executor, otherwise to the context's stream.
			ScriptRunner runner = new ScriptRunner(conn, out != null ? out : context.getOutputStream(), context);
			ISQLCommand cmd;
			// Checked before each command is read, so an exit stops the run before the next
			// command.
			while (!context.getExited() && (cmd = parser.next()) != null) {
				runner.run(cmd);
			}
			// Keeps the context's connection as it stands after the last command.
			conn = context.getCurrentConnection();
		} catch (IOException e) {
			// A failure to read the script is written to the output instead of being thrown.
			context.write(e.getLocalizedMessage() + "\n");
		} finally {
			if (directory != null) {
				context.setLastUrl(lastUrl);
			}
		}
	}
}
