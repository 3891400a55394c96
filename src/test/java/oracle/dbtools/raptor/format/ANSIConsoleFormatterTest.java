package oracle.dbtools.raptor.format;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.Scripts;

/**
 * Query results in the ANSI console format: columns as wide as their widest value, numbers to the
 * right, the text of the null setting for nulls, the heading again on every page.
 */
class ANSIConsoleFormatterTest {

    @Test
    void printsAlignedColumnsPageByPage() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/ansiconsoletest")) {
            ScriptRunnerContext ctx = new ScriptRunnerContext();
            ctx.putProperty(ScriptRunnerContext.SETNULL, "(null)");
            String out = Scripts.run(ctx, conn, "create table f_emp (id int, name varchar(20), sal numeric(7,2));\n"
                    + "insert into f_emp values (1, 'alpha', 10.5);\ninsert into f_emp values (2, 'beta', null);\n"
                    + "insert into f_emp values (3, 'a much longer name', 1234.25);\nselect * from f_emp order by id;\n");
            ctx.putProperty(ScriptRunnerContext.SETPAGESIZE, 2);
            out += Scripts.run(ctx, conn, "select * from f_emp order by id;\n");
            assertTrue(out.contains("\nID NAME                   SAL\n-- ------------------ -------\n"
                    + "1  alpha                10.50\n2  beta                (null)\n3  a much longer name 1234.25\n"), out);
            assertTrue(out.contains("\nID NAME     SAL\n-- ----- ------\n1  alpha  10.50\n2  beta  (null)\n\n"
                    + "ID NAME                   SAL\n-- ------------------ -------\n3  a much longer name 1234.25\n"), out);
        }
    }
}
