/*
 * Handles SHOW by taking the word after SHOW, lower-cased, and looking for a registered show with
 * that alias. The first match runs unless the runner's restricted level forbids that show's class,
 * and no match reports an unknown option. Every path returns true except a run show, whose own
 * result is returned.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.show;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerDbArb;
import oracle.dbtools.raptor.newscriptrunner.commands.Messages;
import oracle.dbtools.raptor.newscriptrunner.restricted.RunnerRestrictedLevel;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;

/**
 * SHOW what: hands the command to the {@link IShowCommand} whose alias is the word after SHOW.
 * One marked {@code Restricted} is refused when the runner is restricted to its level.
 */
public class ShowCommand extends CommandListener {

	/**
	 * Only ShowJava is registered, so a new SHOW option is reachable only once it is added to this
	 * list.
	 */
	private final List<IShowCommand> shows = Arrays.<IShowCommand>asList(new ShowJava());

	@Override
	public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		String[] words = cmd.getSql().trim().split("\\s+");
		// Plain SHOW gives an empty word, which matches no alias and is reported as unknown; "show
		// JAVA x" splits into show, JAVA and x and looks up java.
		String what = words.length > 1 ? words[1].toLowerCase(Locale.US) : "";
		for (IShowCommand show : shows) {
			for (String alias : show.getShowAliases()) {
				if (alias.equals(what)) {
					if (RunnerRestrictedLevel.isRestricted(ctx.getRestrictedLevel(), RunnerRestrictedLevel.levelOf(show.getClass()))) {
						SQLPLUSUtil.report(ctx, MessageFormat.format(ScriptRunnerDbArb.getString("RESTRICTED_COMMAND"), "show " + what));
						return true;
					}
					return show.handleShow(conn, ctx, cmd);
				}
			}
		}
		SQLPLUSUtil.report(ctx, MessageFormat.format(Messages.getString("UNKNOWN_SHOW_OPTION"), what));
		return true;
	}

	@Override
	public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}

	@Override
	public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}
}
