package oracle.dbtools.rest.script;

/**
 * The input of a script could not be read as a script: the input is not valid.
 */
public class InputRecognitionException extends IllegalArgumentException {

	/**
	 * Unchecked because it extends IllegalArgumentException, so recognizers and their callers need
	 * not declare it.
	 */
	public InputRecognitionException(String message) {
		super(message);
	}

	public InputRecognitionException(String message, Throwable cause) {
		super(message, cause);
	}

	public InputRecognitionException(Throwable cause) {
		super(cause);
	}

	private static final long serialVersionUID = 4452817207711409781L;
}
