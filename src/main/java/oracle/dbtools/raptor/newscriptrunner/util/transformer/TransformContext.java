/*
 * Collects errors and completion candidates, and says whether completions are wanted.
 */
package oracle.dbtools.raptor.newscriptrunner.util.transformer;

public interface TransformContext {
	void addError(String error);
	void addCompletion(String completion);
	boolean requiresCompletions();
}
