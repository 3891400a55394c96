package oracle.dbtools.raptor.newscriptrunner;

/**
 * Changes the text written to the spool file.
 */
public interface IGetSpoolFilterProvider {

	/**
	 * Returns the text to write in place of the text given.
	 */
	String filter(ScriptRunnerContext ctx, String text);
}
