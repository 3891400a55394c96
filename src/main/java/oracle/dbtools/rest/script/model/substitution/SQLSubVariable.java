package oracle.dbtools.rest.script.model.substitution;

/**
 * A substitution variable of a script: a value put into the text of its statements where the
 * statements name it as {@code &name}, where a value cannot be bound.
 */
public interface SQLSubVariable {

	/**
	 * The name as it follows the & in the statement text.
	 */
	String getName();

	/**
	 * @return the text put in place of the variable
	 */
	String getValue();
}
