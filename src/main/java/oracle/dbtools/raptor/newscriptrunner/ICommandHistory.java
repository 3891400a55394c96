package oracle.dbtools.raptor.newscriptrunner;

/**
 * The history of commands a console session keeps.
 */
public interface ICommandHistory {

	/**
	 * True when the history is switched off for the session.
	 */
	boolean isDisabled();
}
