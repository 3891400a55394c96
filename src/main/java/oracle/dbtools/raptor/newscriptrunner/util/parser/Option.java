package oracle.dbtools.raptor.newscriptrunner.util.parser;

/**
 * An option of a command, typed as {@code -NAME value}, or as {@code -NAME} alone for a flag.
 */
public interface Option<T> extends Attribute<T> {

	boolean isFlag();
}
