package oracle.dbtools.raptor.newscriptrunner.commands;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerDbArb;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;

/**
 * @file [args], @@file [args] and STA[RT] file [args]: runs a script file in the same context.
 * A name without an extension gets the SUFFIX setting; @@ looks in the folder of the script that
 * runs it. The arguments are the substitution variables 1, 2 and so on while the file runs.
 * Scripts nest at most 20 deep.
 */
public class StartCommand extends CommandListener {

	private static final int MAX_DEPTH = 20;

	@Override
	public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		String text = cmd.getSql().trim();
		boolean nested = text.startsWith("@@");
		String rest;
		if (nested) {
			rest = text.substring(2);
		} else if (text.startsWith("@")) {
			rest = text.substring(1);
		} else {
			int space = text.indexOf(' ');
			rest = space < 0 ? "" : text.substring(space + 1);
		}
		List<String> words = words(rest.trim());
		if (words.isEmpty()) {
			SQLPLUSUtil.report(ctx, MessageFormat.format(Messages.getString("START_NOT_FOUND"), ""));
			return true;
		}
		String name = words.get(0);
		if (new File(name).getName().indexOf('.') < 0) {
			Object suffix = ctx.getProperty(ScriptRunnerContext.SUFFIX);
			if (suffix != null && !suffix.toString().isEmpty()) {
				name = name + '.' + suffix;
			}
		}
		File file = new File(name);
		if (!file.isAbsolute()) {
			String folder = nested ? ctx.getLastDirName() : null;
			file = folder != null ? new File(folder, name) : new File(ctx.prependCD(name));
		}
		if (!file.isFile()) {
			SQLPLUSUtil.report(ctx, MessageFormat.format(Messages.getString("START_NOT_FOUND"), name));
			return true;
		}
		Integer depth = (Integer) ctx.getProperty(ScriptRunnerContext.SCRIPT_DEPTH);
		int current = depth == null ? 0 : depth.intValue();
		if (current >= MAX_DEPTH) {
			SQLPLUSUtil.report(ctx, ctx.isSQLPlusClassic() ? ScriptRunnerDbArb.getString("MAX_NEST_CLASSIC")
					: ScriptRunnerContext.lineErr(cmd.getStartLine() + 1, cmd.getSQLOrig(), ScriptRunnerDbArb.getString("MAX_NEST"), ctx));
			return true;
		}
		Map<String, String> saved = new HashMap<String, String>();
		for (int i = 1; i < words.size(); i++) {
			String key = Integer.toString(i);
			saved.put(key, ctx.getMap().get(key));
			ctx.getMap().put(key, words.get(i));
		}
		URL lastUrl = ctx.getLastUrl();
		String sourceRef = ctx.getSourceRef();
		boolean topLevel = ctx.getTopLevel();
		try (InputStream in = new FileInputStream(file)) {
			ctx.putProperty(ScriptRunnerContext.SCRIPT_DEPTH, current + 1);
			ctx.setTopLevel(false);
			ctx.setLastUrl(file.toURI().toURL());
			ctx.setSourceRef(file.getPath());
			ScriptExecutor executor = new ScriptExecutor(in, ctx.getCurrentConnection());
			executor.setScriptRunnerContext(ctx);
			executor.setOut(ctx.getOutputStream());
			executor.run();
		} catch (IOException e) {
			SQLPLUSUtil.report(ctx, MessageFormat.format(Messages.getString("START_NOT_FOUND"), file.getPath()));
		} finally {
			ctx.putProperty(ScriptRunnerContext.SCRIPT_DEPTH, current);
			ctx.setTopLevel(topLevel);
			ctx.setLastUrl(lastUrl);
			ctx.setSourceRef(sourceRef);
			for (Map.Entry<String, String> entry : saved.entrySet()) {
				if (entry.getValue() == null) {
					ctx.getMap().remove(entry.getKey());
				} else {
					ctx.getMap().put(entry.getKey(), entry.getValue());
				}
			}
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
	 * The words of the text; a word in double or single quotes may hold spaces.
	 */
	private static List<String> words(String text) {
		List<String> words = new ArrayList<String>();
		int pos = 0;
		while (pos < text.length()) {
			char c = text.charAt(pos);
			if (Character.isWhitespace(c)) {
				pos++;
			} else if (c == '"' || c == '\'') {
				int end = text.indexOf(c, pos + 1);
				if (end < 0) {
					end = text.length();
				}
				words.add(text.substring(pos + 1, end));
				pos = end + 1;
			} else {
				int end = pos;
				while (end < text.length() && !Character.isWhitespace(text.charAt(end))) {
					end++;
				}
				words.add(text.substring(pos, end));
				pos = end;
			}
		}
		return words;
	}
}
