package oracle.dbtools.raptor.newscriptrunner.commands.show;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * One thing SHOW can show, such as SHOW JAVA.
 */
public interface IShowCommand {

	/**
	 * The words after SHOW that select it, lower case.
	 */
	String[] getShowAliases();

	/**
	 * Its result becomes the result of ShowCommand.handleEvent for the SHOW command.
	 */
	boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

	boolean needsDatabase();

	/**
	 * True when SHOW ALL includes it.
	 */
	boolean inShowAll();
}
