package oracle.dbtools.raptor.newscriptrunner.util.parser;

/**
 * Identifies a type, option or parameter of a command grammar. Its toString is the key of the
 * values of a parsed command; enums implementing it use their constant names.
 */
public interface Id {
}
