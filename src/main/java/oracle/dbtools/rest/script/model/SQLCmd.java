package oracle.dbtools.rest.script.model;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;

/**
 * One statement of a {@link SQLRequest} as the script parser gave it, with its position among the
 * statements of the request.
 */
public interface SQLCmd {

	/**
	 * The statement exactly as the parser gave it; its position is given separately.
	 */
	ISQLCommand getSQLCommand();

	/**
	 * @return the position of the statement in its request, counting from 1
	 */
	int getStmtCount();
}
