package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.util.SQLScripts;

/**
 * CONNECT in a script: the database named by an easy-connect spec or a JDBC URL becomes the one
 * the following statements run on, through the stand-in driver; a failed CONNECT leaves none.
 */
class ConnectCommandTest {

    /**
     * CONNECT switches the script's connection, and a failed CONNECT leaves the script with no
     * connection at all.
     */
    @Test
    void connectSwitchesTheConnectionOfTheScript() throws Exception {
        // The script runs with no starting connection. The first CONNECT opens one as scott, and
        // the second switches to app.
        String out = SQLScripts.execute(null, "connect scott/tiger@localhost:1521/connecttest\n"
                + "create table ct (x int);\ninsert into ct values (7);\nselect x from ct;\n"
                + "connect -verbose app/secret@jdbc:oracle:thin:@localhost:1521/connecttest\n"
                + "select x from scott.ct;\nselect x from ct;\n"
                + "connect nobody/x@jdbc:nosuchdriver:foo\nselect x from scott.ct;\n");
        assertTrue(out.startsWith("Connected.\n"), out);
        assertTrue(out.contains("X\n-\n7\n"), out);
        // With -verbose the user, a masked password and the URL are printed.
        assertTrue(out.contains("USER=app\nPASSWORD=******\nURL=jdbc:oracle:thin:@localhost:1521/connecttest\n"), out);
        // The password must not appear anywhere in the output, not even in an echoed command.
        assertFalse(out.contains("secret"), out);
        assertTrue(out.contains("Error starting at line : 7"), out);
        assertTrue(out.contains("Table/View 'CT' does not exist"), out);
        assertTrue(out.contains("Connection failed"), out);
        assertTrue(out.contains("Error starting at line : 9 in command -\nselect x from scott.ct\nError report -\nSP2-0640: Not connected"), out);
    }
}
