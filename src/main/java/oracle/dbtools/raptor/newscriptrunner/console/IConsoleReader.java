package oracle.dbtools.raptor.newscriptrunner.console;

/**
 * The console a command-line session reads its commands from; the script runner only holds it for
 * the console that sets it.
 */
public interface IConsoleReader {
}
