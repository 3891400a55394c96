package oracle.dbtools.arbori;

/**
 * An Arbori program failed while it was evaluated: a method or action it calls threw.
 */
public class ScriptException extends Exception {
	private static final long serialVersionUID = 1L;

	public ScriptException(String message) {
		super(message);
	}

	/**
	 * Keeps what the method or action threw as the cause, for stack traces.
	 */
	public ScriptException(String message, Throwable cause) {
		super(message, cause);
	}
}
