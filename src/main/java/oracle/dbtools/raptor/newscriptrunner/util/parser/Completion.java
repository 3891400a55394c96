package oracle.dbtools.raptor.newscriptrunner.util.parser;

/**
 * A possible completion of an unfinished command: what to show and what to put in its place.
 */
public interface Completion {

	String getDisplayValue();

	String getReplacementValue();
}
