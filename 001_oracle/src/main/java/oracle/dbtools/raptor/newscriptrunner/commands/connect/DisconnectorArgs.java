package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * What a connector type needs to end a connection.
 */
public class DisconnectorArgs {

	private final Connection connection;
	private final ScriptRunnerContext ctx;
	private final ISQLCommand cmd;

	private DisconnectorArgs(Connection connection, ScriptRunnerContext ctx, ISQLCommand cmd) {
		this.connection = connection;
		this.ctx = ctx;
		this.cmd = cmd;
	}

	public static DisconnectorArgs create(Connection connection, ScriptRunnerContext ctx, ISQLCommand cmd) {
		return new DisconnectorArgs(connection, ctx, cmd);
	}

	public Connection getConnection() {
		return connection;
	}

	public ScriptRunnerContext getScriptRunnerContext() {
		return ctx;
	}
}
