package oracle.dbtools.raptor.newscriptrunner;

/**
 * Splits a script into its commands.
 */
public interface IScriptParser {

	/**
	 * The next command of the script, or null at its end.
	 */
	ISQLCommand next();
}
