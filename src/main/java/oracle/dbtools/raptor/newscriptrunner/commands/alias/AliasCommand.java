/*
 * Runs and manages the aliases held by Aliases. handleEvent sends an ALIAS command to manage,
 * which defines, lists, drops, saves or loads aliases. Any other command is split into words, and
 * when its first word names an alias, run binds the remaining words to the alias's query and runs
 * each of its statements on the connection. run puts its binds into the context's variable map and
 * restores what was there before, even when a statement fails, so a caller's binds of the same
 * name survive the call.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.alias;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptParser;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunner;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;

/**
 * ALIAS [LIST [name] | name=query | DROP name | SAVE [file] | LOAD [file]] manages the aliases of
 * {@link Aliases}; a command whose first word is an alias runs the alias's query, the following
 * words giving its binds in order. A bind without a word is NULL when the alias says so, else it
 * is asked for.
 */
public class AliasCommand extends CommandListener {

	@Override
	public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		String text = cmd.getSql().trim();
		if (cmd.getStmtSubType() == SQLCommand.StmtSubType.G_S_ALIAS) {
			manage(ctx, text);
			return true;
		}
		// An empty command, or one whose first word is no alias, gives false, which marks it as
		// not handled here.
		List<String> words = words(text);
		if (words.isEmpty()) {
			return false;
		}
		Aliases aliases = Aliases.getInstance();
		Alias alias = aliases.get(words.get(0));
		if (alias == null) {
			// The word as typed is tried first, so "Tables" finds an alias named Tables before one
			// named tables.
			alias = aliases.get(words.get(0).toLowerCase(Locale.US));
		}
		if (alias == null) {
			return false;
		}
		run(conn, ctx, alias, words.subList(1, words.size()));
		return true;
	}

	@Override
	public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}

	@Override
	public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}

	private void manage(ScriptRunnerContext ctx, String text) {
		Aliases aliases = Aliases.getInstance();
		// Drops the first five characters, the word ALIAS, so "ALIAS t=select 1" leaves "t=select
		// 1". A command of five characters or fewer leaves an empty rest, which has no words and
		// so lists the aliases.
		String rest = text.length() > 5 ? text.substring(5).trim() : "";
		int equals = rest.indexOf('=');
		List<String> words = words(rest);
		String first = words.isEmpty() ? "" : words.get(0).toUpperCase(Locale.US);
		// A definition needs text before the first '=' made only of letters, digits, _, $, # and
		// -. "LIST x=1" fails this because of the blank and falls through to the LIST branch.
		if (equals > 0 && rest.substring(0, equals).trim().matches("[A-Za-z0-9_$#-]+")) {
			String name = rest.substring(0, equals).trim();
			String query = rest.substring(equals + 1).trim();
			if (query.endsWith(";")) {
				query = query.substring(0, query.length() - 1).trim();
			}
			List<Bind> binds = new ArrayList<Bind>();
			// Each distinct bind is recorded as an IN VARCHAR2 bind with no value; values are
			// given only when the alias runs.
			for (String bindName : bindNames(query)) {
				binds.add(new Bind(bindName, "VARCHAR2", "no_prompt", null, "", Bind.Mode.IN));
			}
			aliases.add(name, query, null, false, null, binds);
			SQLPLUSUtil.report(ctx, MessageFormat.format(Messages.getString("AliasCommand.defined"), name));
		} else if (words.isEmpty() || first.equals("LIST") && words.size() == 1) {
			for (String name : aliases.getAliases()) {
				ctx.write(name + "\n");
			}
		} else if (first.equals("LIST")) {
			// Unlike handleEvent, this lookup uses the name exactly as typed, with no lower-case
			// retry.
			Alias alias = aliases.get(words.get(1));
			if (alias == null) {
				SQLPLUSUtil.report(ctx, MessageFormat.format(Messages.getString("Aliases.1"), words.get(1)));
			} else {
				ctx.write(alias.getName() + "\n" + (alias.getDescription() == null ? "" : alias.getDescription() + "\n")
						+ "\n" + alias.getQuery().getSql() + "\n");
			}
		} else if (first.equals("DROP") && words.size() > 1) {
			SQLPLUSUtil.report(ctx, aliases.drop(words.get(1)));
		} else if (first.equals("SAVE")) {
			SQLPLUSUtil.report(ctx, aliases.save(words.size() > 1 ? words.get(1) : null));
		} else if (first.equals("LOAD")) {
			SQLPLUSUtil.report(ctx, aliases.load(words.size() > 1 ? words.get(1) : null));
		} else {
			SQLPLUSUtil.report(ctx, Messages.getString("AliasCommand.usage"));
		}
	}

	private void run(Connection conn, ScriptRunnerContext ctx, Alias alias, List<String> arguments) {
		// Binds are found again from the stored SQL, not taken from the Binds recorded at
		// definition.
		List<String> names = bindNames(alias.getQuery().getSql());
		Map<String, Bind> varMap = ctx.getVarMap();
		if (varMap == null) {
			varMap = new LinkedHashMap<String, Bind>();
			ctx.setVarMap(varMap);
		}
		Map<String, Bind> saved = new HashMap<String, Bind>();
		try {
			for (int i = 0; i < names.size(); i++) {
				// Keys are upper case. Because bindNames drops case-insensitive duplicates, each
				// key appears once, so saved holds the value from before this call and never one
				// this loop put.
				String key = names.get(i).toUpperCase(Locale.US);
				// Take the query "... where a = :a and b = :b" run as "t 5": A gets 5, and B is
				// asked for, or is NULL when the alias has nullDefaults. Words past the last bind
				// are ignored.
				String value = i < arguments.size() ? arguments.get(i) : null;
				if (value == null && !alias.isNullDefaults()) {
					value = ctx.getSubstitutionFieldProvider().getPromptedField(ctx, "Enter value for " + names.get(i) + ": ", false);
				}
				// A name that had no bind is saved as null, which the finally block turns into a
				// removal.
				saved.put(key, varMap.get(key));
				varMap.put(key, new Bind(key, "VARCHAR2", "no_prompt", value, "", Bind.Mode.IN));
			}
			// The alias SQL is parsed into statements, each run by a new ScriptRunner that shares
			// this context and its output stream.
			ScriptParser parser = new ScriptParser(alias.getQuery().getSql());
			ScriptRunner runner = new ScriptRunner(conn, ctx.getOutputStream(), ctx);
			ISQLCommand cmd;
			while ((cmd = parser.next()) != null) {
				runner.run(cmd);
			}
		} finally {
			for (Map.Entry<String, Bind> entry : saved.entrySet()) {
				if (entry.getValue() == null) {
					varMap.remove(entry.getKey());
				} else {
					varMap.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/**
	 * The names of the binds of the query, each once, in order.
	 */
	private static List<String> bindNames(String sql) {
		List<String> all = new ArrayList<String>();
		// Only the names that toJdbcSql adds to all are used; the SQL it returns is dropped.
		DBUtil.toJdbcSql(sql, all);
		List<String> names = new ArrayList<String>();
		for (String name : all) {
			boolean seen = false;
			for (String known : names) {
				// The comparison ignores case, so :a and :A count once, keeping the spelling seen
				// first.
				seen |= known.equalsIgnoreCase(name);
			}
			if (!seen) {
				names.add(name);
			}
		}
		return names;
	}

	private static List<String> words(String text) {
		List<String> words = new ArrayList<String>();
		for (String word : text.trim().split("\\s+")) {
			if (!word.isEmpty()) {
				// Quotes are stripped after splitting on blanks, so 'abc' gives abc, but 'a b'
				// gives the two words 'a and b'. A lone ' stays as it is.
				words.add(word.length() > 1 && word.startsWith("'") && word.endsWith("'") ? word.substring(1, word.length() - 1) : word);
			}
		}
		return words;
	}
}
