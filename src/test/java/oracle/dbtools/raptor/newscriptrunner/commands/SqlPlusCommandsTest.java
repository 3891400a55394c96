/*
 * Shares one connection, opened before all tests and closed after them. Each test sends a script
 * of several lines to SQLScripts.execute and searches the console text it returns. The DDL test
 * names al_emp, which the alias test creates, but only in commands that stop at argument checks.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.common.util.SQLScripts;

/**
 * ALIAS, SHOW JAVA and the arguments of DDL, run in scripts as SQL*Plus commands by
 * {@link SQLScripts}; REST-enabled SQL's refusal of SHOW JAVA is in SQLServletTest.
 */
class SqlPlusCommandsTest {

    private static Connection conn;

    @BeforeAll
    static void connect() throws Exception {
        conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/sqlpluscommandstest");
    }

    @AfterAll
    static void close() throws Exception {
        conn.close();
    }

    @Test
    void aliasRunsItsQueryWithTheWordsAsBinds() throws Exception {
        String out = SQLScripts.execute(conn, "create table al_emp (id int, name varchar(10));\n"
                + "insert into al_emp values (1, 'one');\ninsert into al_emp values (2, 'two');\n"
                + "alias al_byid=select name from al_emp where id = :id or (id = :other and :id is not null) order by 1;\n"
                + "al_byid 2 1\nalias list al_byid\nalias drop al_byid\nal_byid 2\n");
        assertTrue(out.contains("Alias al_byid defined"), out);
        assertTrue(out.contains("NAME\n----\none\ntwo\n"), out);
        assertTrue(out.contains("al_byid\n\nselect name from al_emp where id = :id"), out);
        assertTrue(out.contains("Alias al_byid dropped"), out);
        assertTrue(out.contains("Error starting at line : 8 in command -\nal_byid 2\nError report -\nUnknown Command"), out);
    }

    @Test
    void showJavaPrintsTheRuntime() throws Exception {
        String out = SQLScripts.execute(conn, "show java");
        assertTrue(out.startsWith("Java Detail\n-----------\n"), out);
        // The reported java.version must equal the test JVM's own property.
        assertTrue(out.contains("java.version= " + System.getProperty("java.version") + "\n"), out);
    }

    @Test
    void ddlChecksItsArgumentsBeforeAskingTheDatabase() throws Exception {
        // The output must open with the usage line and the missing-file-name message, and close
        // with the usage line.
        String out = SQLScripts.execute(conn, "ddl\nddl al_emp save\nddl al_emp table save a b c\n");
        String usage = "Usage: DDL [schema.]object [type] [SAVE filename]\n";
        assertTrue(out.startsWith(usage + "No file name specified for SAVE option.\n"), out);
        assertTrue(out.endsWith(usage), out);
    }
}
