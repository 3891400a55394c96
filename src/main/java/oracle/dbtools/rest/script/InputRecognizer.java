package oracle.dbtools.rest.script;

import oracle.dbtools.rest.script.model.Script;

/**
 * Reads a {@link Script} from some input, such as a JSON, SQL or XML document.
 */
public interface InputRecognizer {

	/**
	 * @return the script read from the input
	 * @throws InputRecognitionException if the input is not a script
	 */
	Script getScript() throws InputRecognitionException;
}
