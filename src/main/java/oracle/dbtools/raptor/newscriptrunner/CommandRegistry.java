package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.LockManager;
import oracle.dbtools.raptor.newscriptrunner.commands.DDLCommand;
import oracle.dbtools.raptor.newscriptrunner.commands.SetSpool;
import oracle.dbtools.raptor.newscriptrunner.commands.alias.AliasCommand;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectCommand;
import oracle.dbtools.raptor.newscriptrunner.commands.show.ShowCommand;
import oracle.dbtools.raptor.newscriptrunner.restricted.RunnerRestrictedLevel;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtSubType;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;

/**
 * The command listeners of the script runner. A listener is registered for the subtype of
 * command it runs, or for all commands (subtype null); the runner hands each command to the
 * listeners of its subtype, then to those of all commands, until one handles it.
 */
public class CommandRegistry {

	/**
	 * Holds the listeners for each subtype. EnumMap is not thread-safe, so every read and write
	 * goes through the synchronized methods.
	 */
	private static final Map<StmtSubType, List<CommandListener>> LISTENERS = new EnumMap<StmtSubType, List<CommandListener>>(StmtSubType.class);

	/**
	 * Holds the listeners for every command. They are asked after the listeners of the command's
	 * own subtype.
	 */
	private static final List<CommandListener> ALL_COMMANDS = new CopyOnWriteArrayList<CommandListener>();

	static {
		addListener(new ShowCommand(), StmtSubType.G_S_SHOW);
		addListener(new ConnectCommand(), StmtSubType.G_S_CONNECT);
		addListener(new DDLCommand(), StmtSubType.G_S_DDL);
		addListener(new SetSpool(), StmtSubType.G_S_SPOOL);
		// One instance is registered twice, for ALIAS and for all commands. For an ALIAS command
		// it therefore appears twice in the list.
		AliasCommand alias = new AliasCommand();
		addListener(alias, StmtSubType.G_S_ALIAS);
		addListener(alias, null);
	}

	private CommandRegistry() {
	}

	/**
	 * Registers a listener for the commands of the subtype, or for all commands when the subtype
	 * is null.
	 */
	public static synchronized void addListener(CommandListener listener, StmtSubType subType) {
		if (subType == null) {
			ALL_COMMANDS.add(listener);
		} else {
			List<CommandListener> listeners = LISTENERS.get(subType);
			if (listeners == null) {
				listeners = new CopyOnWriteArrayList<CommandListener>();
				LISTENERS.put(subType, listeners);
			}
			// Duplicates are not checked, so a listener added twice is asked twice.
			listeners.add(listener);
		}
	}

	private static synchronized List<CommandListener> listenersFor(ISQLCommand cmd) {
		// Returns a fresh copy, so the listeners run outside the lock and a listener added
		// meanwhile does not change a pass that is running.
		List<CommandListener> result = new ArrayList<CommandListener>();
		// A null command gets only the all-command listeners.
		List<CommandListener> listeners = cmd == null ? null : LISTENERS.get(cmd.getStmtSubType());
		if (listeners != null) {
			result.addAll(listeners);
		}
		result.addAll(ALL_COMMANDS);
		return result;
	}

	/**
	 * Hands the command to its listeners until one handles it. A listener marked Restricted at
	 * the level the runner is restricted to does not run; that is reported.
	 *
	 * @return true when a listener handled the command
	 */
	public static boolean fireListeners(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		for (CommandListener listener : listenersFor(cmd)) {
			// The first restricted listener ends the pass and counts as handled. No later listener
			// runs.
			if (RunnerRestrictedLevel.isRestricted(ctx.getRestrictedLevel(), RunnerRestrictedLevel.levelOf(listener.getClass()))) {
				SQLPLUSUtil.report(ctx, MessageFormat.format(ScriptRunnerDbArb.getString("RESTRICTED_COMMAND"), cmd.getSql()));
				return true;
			}
			if (listener.handleEvent(conn, ctx, cmd)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Every listener gets the event; there is no early stop as in fireListeners.
	 */
	public static void fireBeginListeners(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		for (CommandListener listener : listenersFor(cmd)) {
			listener.beginEvent(conn, ctx, cmd);
		}
	}

	public static void fireEndListeners(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		for (CommandListener listener : listenersFor(cmd)) {
			listener.endEvent(conn, ctx, cmd);
		}
	}

	/**
	 * Forgets what was kept for the connection: its statement helper and its lock.
	 */
	public static void clearCaches(Connection conn, ScriptRunnerContext ctx) {
		// Nothing is kept for a null connection, so nothing is cleared.
		if (conn != null) {
			DBUtil.clearCache(conn);
			LockManager.forget(conn);
		}
	}
}
