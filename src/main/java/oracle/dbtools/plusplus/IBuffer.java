package oracle.dbtools.plusplus;

/**
 * The SQL*Plus buffer of a console session: the lines of the last command entered. The script
 * runner only holds it for the console that sets it.
 */
public interface IBuffer {
}
