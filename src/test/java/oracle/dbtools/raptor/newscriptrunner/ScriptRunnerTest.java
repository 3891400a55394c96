package oracle.dbtools.raptor.newscriptrunner;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
 * Scripts run by the script runner on the embedded database through the stand-in driver: their
 * substitution variables, defined or asked for.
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
    void substitutesDefinedAndPromptedVariables() throws Exception {
        List<String> prompts = new ArrayList<>();
        ctx.setSubstitutionFieldProvider((context, prompt, hide) -> {
            prompts.add(prompt);
            return "answer";
        });
        ctx.getMap().put("WHO", "gamma");
        String out = run("create table sr_sub (name varchar(20));\ninsert into sr_sub values ('&who');\n"
                + "insert into sr_sub values ('&&kept');\ninsert into sr_sub values ('&kept');\n"
                + "insert into sr_sub values ('&once&once');\ninsert into sr_sub values ('&who..x');\n"
                + "select name from sr_sub order by 1;");
        assertTrue(out.contains("old:   1: insert into sr_sub values ('&who')\nnew:   1: insert into sr_sub values ('gamma')"), out);
        assertTrue(out.contains("NAME\n------------\nanswer\nanswer\nansweranswer\ngamma\ngamma.x\n"), out);
        assertEquals(List.of("Enter value for kept: ", "Enter value for once: ", "Enter value for once: "), prompts);
    }
}
