package oracle.dbtools.raptor.format;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * A formatter that follows the settings of the script runner context it writes for.
 */
public interface IContextAwareFormatter {

	/**
	 * Gives the formatter the context whose settings it reads.
	 */
	void setContext(ScriptRunnerContext ctx);
}
