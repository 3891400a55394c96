package oracle.dbtools.raptor.newscriptrunner.commands;

/**
 * The title below each page of query output (BTITLE).
 */
public class BottomTitle {
}
