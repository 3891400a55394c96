/*
 * Handles the SPOOL command. With no argument it reports the current spool file, and with OFF or
 * OUT it closes it. Otherwise it closes any open spool, then opens the named file in the context's
 * encoding. The writer and the path are stored as context properties; WrapListenBufferOutputStream
 * reads them on every write.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * SPOOL file [CREATE|REPLACE|APPEND] | OFF: while spooling, the output of the script also goes to
 * the file. A file name without an extension gets the SUFFIX setting ("sql") replaced by "lst".
 */
public class SetSpool extends CommandListener {

	@Override
	public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		String[] words = cmd.getSql().trim().split("\\s+");
		if (words.length < 2) {
			Object name = ctx.getProperty(ScriptRunnerContext.SPOOLOUTFILENAME);
			ctx.write((name == null ? Messages.getString("SPOOL_NOT_SPOOLING") : MessageFormat.format(Messages.getString("SPOOL_CURRENT"), name)) + "\n");
			return true;
		}
		String target = words[1];
		if (target.equalsIgnoreCase("OFF") || target.equalsIgnoreCase("OUT")) {
			stopSpool(ctx);
			return true;
		}
		// Any third word starting with "APP" appends; any other third word, CREATE and REPLACE
		// included, overwrites the file.
		boolean append = words.length > 2 && words[2].toUpperCase(Locale.US).startsWith("APP");
		if (target.startsWith("\"") && target.endsWith("\"") && target.length() > 1) {
			target = target.substring(1, target.length() - 1);
		}
		// Only the last path element is checked, so "dir.v2/report" becomes "dir.v2/report.lst".
		if (new File(target).getName().indexOf('.') < 0) {
			target = target + ".lst";
		}
		// The old spool is closed before the open, so if the open fails, nothing is spooled.
		stopSpool(ctx);
		try {
			File file = new File(ctx.prependCD(target));
			Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, append), ctx.getEncoding()));
			// Storing the writer under this key starts spooling: each write to the output stream
			// is copied to it.
			ctx.putProperty(ScriptRunnerContext.SPOOLOUTBUFFER, writer);
			ctx.putProperty(ScriptRunnerContext.SPOOLOUTFILENAME, file.getPath());
		} catch (IOException e) {
			ctx.write(MessageFormat.format(Messages.getString("SPOOL_OPEN_FAILED"), target) + "\n");
		}
		return true;
	}

	@Override
	public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}

	@Override
	public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}

	/**
	 * Closes the spool file, if one is open.
	 */
	public void stopSpool(ScriptRunnerContext ctx) {
		// Both keys are removed before the close, so later writes to the output stream never reach
		// the closed writer.
		Object spool = ctx.removeProperty(ScriptRunnerContext.SPOOLOUTBUFFER);
		ctx.removeProperty(ScriptRunnerContext.SPOOLOUTFILENAME);
		if (spool instanceof Writer) {
			try {
				((Writer) spool).close();
			} catch (IOException e) {
				Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getLocalizedMessage(), e);
			}
		}
	}
}
