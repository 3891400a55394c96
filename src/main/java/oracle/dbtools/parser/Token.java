/*
 * Kinds of lexical token, from comments and quoted strings to whitespace, identifiers and
 * commands.
 */
package oracle.dbtools.parser;

public enum Token {
	COMMENT, LINE_COMMENT, QUOTED_STRING, DQUOTED_STRING, BQUOTED_STRING, 
	WS, DIGITS, OPERATION, IDENTIFIER, AUXILIARY, REGEXP,
	MACRO_SKIP, SQLPLUSLINECONTINUE_SKIP, DBTOOLS_COMMAND, SQLPLUS_COMMAND,
	INCOMPLETE,UNKNOWN
}
