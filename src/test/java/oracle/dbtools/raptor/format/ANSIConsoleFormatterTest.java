package oracle.dbtools.raptor.format;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.util.SQLScripts;

/**
 * Query results of a script in the ANSI console format: columns as wide as their widest value,
 * numbers to the right.
 */
class ANSIConsoleFormatterTest {

    @Test
    void printsAlignedColumns() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/ansiconsoletest")) {
            String out = SQLScripts.execute(conn, "create table f_emp (id int, name varchar(20), sal numeric(7,2));\n"
                    + "insert into f_emp values (1, 'alpha', 10.5);\ninsert into f_emp values (2, 'beta', null);\n"
                    + "insert into f_emp values (3, 'a much longer name', 1234.25);\nselect * from f_emp order by id;\n");
            // Widths come from the widest entry: NAME is 18 for "a much longer name", and SAL is 7
            // for "1234.25". A null prints nothing, so the beta line ends at its name. 10.5 shows
            // the scale of numeric(7,2) as 10.50.
            assertTrue(out.contains("\nID NAME                   SAL\n-- ------------------ -------\n"
                    + "1  alpha                10.50\n2  beta\n3  a much longer name 1234.25\n"), out);
        }
    }
}
