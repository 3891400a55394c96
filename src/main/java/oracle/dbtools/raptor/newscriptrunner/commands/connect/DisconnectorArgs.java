package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * What a connector type is given to end a connection. No connector type of this runner reads it.
 */
public class DisconnectorArgs {

	/**
	 * Instances come only from create, which keeps none of its arguments.
	 */
	private DisconnectorArgs() {
	}

	public static DisconnectorArgs create(Connection connection, ScriptRunnerContext ctx, ISQLCommand cmd) {
		return new DisconnectorArgs();
	}
}
