package oracle.dbtools.raptor.newscriptrunner.commands;

/**
 * The title above each page of query output (TTITLE).
 */
public class TopTitle {
}
