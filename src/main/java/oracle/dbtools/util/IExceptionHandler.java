package oracle.dbtools.util;

/**
 * Handler of exceptions that a script run hands on to its host.
 */
public interface IExceptionHandler {
}
