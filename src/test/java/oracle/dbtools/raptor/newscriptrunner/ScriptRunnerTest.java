package oracle.dbtools.raptor.newscriptrunner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Scripts run by the script runner on the embedded database through the stand-in driver: WHENEVER
 * SQLERROR, and the substitution variables of DEFINE, prompts and the SET options that rule them.
 */
class ScriptRunnerTest {

    private static Connection conn;

    private final ScriptRunnerContext ctx = new ScriptRunnerContext();

    @BeforeAll
    static void connect() throws Exception {
        conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/scriptrunnertest");
    }

    @AfterAll
    static void close() throws Exception {
        conn.close();
    }

    private String run(String script) throws IOException {
        return Scripts.run(ctx, conn, script);
    }

    @Test
    void wheneverSqlErrorExitsWithTheErrorCode() throws Exception {
        String out = run("insert into sr_missing values (0);\nprompt goes on\n"
                + "whenever sqlerror exit sql.sqlcode\ninsert into sr_missing values (1);\nprompt not reached");
        assertTrue(out.contains("goes on"), out);
        assertTrue(out.contains("Error starting at line : 4"), out);
        assertFalse(out.contains("not reached"), out);
        assertTrue(ctx.getExited());
        assertEquals(30000, ctx.getProperty(ScriptRunnerContext.EXIT_INT));
    }

    @Test
    void substitutesDefinedAndPromptedVariables() throws Exception {
        List<String> prompts = new ArrayList<>();
        ctx.setSubstitutionFieldProvider((context, prompt, hide) -> {
            prompts.add(prompt);
            return "answer";
        });
        String out = run("create table sr_sub (name varchar(20));\ndefine who = 'gamma'\n"
                + "insert into sr_sub values ('&who');\nprompt &who and &who..x\n"
                + "prompt &&kept / &kept / &once &once\nset escape #\nset escape on\nprompt \\&who\n"
                + "set define ^\nprompt ^who &who\nset define on\nset concat +\nprompt &who+x &who.x");
        assertTrue(out.contains("old:   1: insert into sr_sub values ('&who')\nnew:   1: insert into sr_sub values ('gamma')"), out);
        assertTrue(out.contains("gamma and gamma.x\n"), out);
        assertTrue(out.contains("answer / answer / answer answer\n"), out);
        assertTrue(out.contains("\n&who\n"), out);
        assertTrue(out.contains("\ngamma &who\n"), out);
        assertTrue(out.contains("\ngammax gamma.x\n"), out);
        assertEquals(List.of("Enter value for kept: ", "Enter value for once: ", "Enter value for once: "), prompts);
    }
}
