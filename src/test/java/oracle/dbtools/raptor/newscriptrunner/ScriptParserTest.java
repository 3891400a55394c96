/*
 * Feeds whole scripts to ScriptParser and MySQLScriptParser and compares the commands each one
 * yields. split renders each command as its statement subtype, its one-based start line and its
 * SQL text. The expected lists show terminators stripped from the SQL, and leading comments and
 * REM lines dropped. A line holding only a slash ends a block.
 */
package oracle.dbtools.raptor.newscriptrunner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * How scripts are split into commands: terminators outside literals and comments, blocks ended by
 * a slash, SQL*Plus commands by their line.
 */
class ScriptParserTest {

    /**
     * Pulls commands until next returns null, which drains the parser. getStartLine counts from
     * zero, hence the + 1: a statement on the script's first line shows as 1.
     */
    private static List<String> split(IScriptParser parser) {
        List<String> commands = new ArrayList<>();
        for (ISQLCommand cmd = parser.next(); cmd != null; cmd = parser.next()) {
            commands.add(cmd.getStmtSubType() + " " + (cmd.getStartLine() + 1) + ": " + cmd.getSql());
        }
        return commands;
    }

    @Test
    void semicolonsInLiteralsAndCommentsDoNotEndAStatement() {
        assertEquals(List.of("G_S_SELECT 3: select 'a;b', \"c;d\" from dual",
                "G_S_SELECT 3: select q'[x;y]' from dual",
                "G_S_SELECT 4: select 1 -- not the end;\nfrom /* nor; this */ dual",
                "G_S_INSERT 7: insert into t\n  values ('it''s;')"),
                split(new ScriptParser("-- comment;\n/* block\n comment; */ select 'a;b', \"c;d\" from dual; select q'[x;y]' from dual;\n"
                        + "select 1 -- not the end;\nfrom /* nor; this */ dual;\nREM remark;\ninsert into t\n  values ('it''s;')\n/\n")));
    }

    @Test
    void blocksEndAtASlashWhichAlsoRunsTheLastStatementAgain() {
        assertEquals(List.of("G_S_CREATE_PLSQL 1: create or replace package p as\n  procedure x;\nend;",
                "G_S_CREATE_PLSQL 5: create or replace package p as\n  procedure x;\nend;",
                "G_S_CREATE 6: create or replace view v as select 1 x from dual",
                "G_S_BEGIN 7: begin\n  y := 4 / 2;\nend;",
                "G_S_DECLARE 11: declare n int; begin null; end;"),
                split(new ScriptParser("create or replace package p as\n  procedure x;\nend;\n/\n/\n"
                        + "create or replace view v as select 1 x from dual;\nbegin\n  y := 4 / 2;\nend;\n/\n"
                        + "declare n int; begin null; end;")));
    }

    @Test
    void sqlPlusCommandsTakeTheirLine() throws Exception {
        // Expected forms: set drops its semicolon, and exec is wrapped as BEGIN … END;. prompt
        // continues onto the next line after its trailing hyphen and keeps its semicolon. conn and
        // @ take their line without any terminator, @ being reported as START, and an unrecognised
        // line becomes G_S_UNKNOWN.
        assertEquals(List.of("G_S_SET 1: set echo on", "G_S_SET_TRANSACTION 2: set transaction read only",
                "G_S_EXECUTE 3: BEGIN p(1, 2); END;", "G_S_PROMPT 4: prompt a b;", "G_S_CONNECT 6: conn scott/tiger@db",
                "G_S_START 7: @other.sql arg", "G_S_UNKNOWN 8: bogus command"),
                split(new ScriptParser("set echo on;\nset transaction read only;\nexec p(1, 2);\nprompt a -\nb;\n"
                        + "conn scott/tiger@db\n@other.sql arg\nbogus command")));
        assertEquals(List.of("G_S_SELECT 1: select 1", "G_S_SELECT 1: select 'a;'", "G_S_CREATE 3: create procedure p() begin select 1; end"),
                split(new MySQLScriptParser(new StringReader("select 1; select 'a;'; # c\nDELIMITER //\n"
                        + "create procedure p() begin select 1; end //\ndelimiter ;"))));
    }

    @Test
    void describeTakesItsLineWithoutASemicolon() {
        assertEquals(List.of("G_S_SELECT 1: desc emp", "G_S_SELECT 2: select 1 from dual"),
                split(new ScriptParser("desc emp\nselect 1 from dual;")));
    }
}
