package oracle.dbtools.sdw.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.Program;

/**
 * The interactive installer's question which features to enable, answered from standard input:
 * an invalid answer is asked again, the chosen option gives its settings and is proposed when the
 * question comes again.
 */
class SDWInstallerPluginTest {

    @TempDir
    Path config;

    @Test
    void theChosenOptionGivesItsSettingsAndIsProposedAgain() throws Exception {
        // the connection's four questions taken as proposed, then the features chosen twice, then accepted
        Program.Run run = new Program(config).run("\n\n\n\n4\n6\n2\n4\n\nA\n", "install", "--interactive", "--config-only");
        assertEquals(0, run.status(), run.err());
        String out = run.out();
        assertTrue(out.contains("[1] The database actions, REST-enabled SQL and the database API\n"), out);
        // The first question proposes option 1.
        assertTrue(out.contains("Choose [1]: Invalid value. Try again."), out);
        // When the question comes again it proposes option 2, the one chosen before.
        assertTrue(out.contains("Choose [2]: "), out);
        // Option 2 turns off the database actions but keeps REST-enabled SQL and the database API.
        assertTrue(out.contains("feature.sdw was set to: false") && out.contains("restEnabledSql.active was set to: true")
            && out.contains("database.api.enabled was set to: true"), out);
    }
}
