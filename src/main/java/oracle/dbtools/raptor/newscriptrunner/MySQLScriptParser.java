package oracle.dbtools.raptor.newscriptrunner;

import java.io.IOException;
import java.io.Reader;

/**
 * Splits a MySQL script into its statements: each ends at the delimiter, ';' until a DELIMITER
 * line names another; '#', '--' and block comments are skipped. There are no SQL*Plus commands
 * and no '/' lines.
 */
public class MySQLScriptParser extends ScriptParser {

	public MySQLScriptParser(Reader reader) throws IOException {
		// The true flag switches the base parser to MySQL rules. The reader is read to its end and
		// closed here.
		super(readLinesChecked(reader), true);
	}
}
