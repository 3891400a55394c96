package oracle.dbtools.sdw.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.installer.plugin.SDWProvider;

/**
 * The installer's question which features to enable, as the installer gets it from the services:
 * answered from standard input, the current settings choosing the proposed answer.
 */
class SDWInstallerPluginTest {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private Map<String, String> answer(String input, Map<String, String> settings) throws Exception {
        out.reset();
        PrintStream stream = new PrintStream(out, true, StandardCharsets.UTF_8);
        Services.Builder builder = ApplicationContext.using(getClass().getClassLoader());
        builder.set(SystemState.class, SystemState.using(new StringReader(input), stream, stream));
        try (Services services = builder.build()) {
            return services.acquire(SDWProvider.class).getAdditionalFeature(settings);
        }
    }

    private String proposed(Map<String, String> settings) throws Exception {
        Map<String, String> chosen = answer("\n", settings);
        String prompt = out.toString(StandardCharsets.UTF_8);
        return prompt.substring(prompt.lastIndexOf("Choose [") + 8, prompt.lastIndexOf("]")) + " " + chosen.get("feature.sdw")
            + chosen.get("restEnabledSql.active") + chosen.get("database.api.enabled");
    }

    @Test
    void theChosenOptionGivesItsSettingsAndAnInvalidAnswerIsAskedAgain() throws Exception {
        assertEquals(Map.of("feature.sdw", "false", "restEnabledSql.active", "false", "database.api.enabled", "true"), answer("4\n", Map.of()));
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("[1] The database actions, REST-enabled SQL and the database API"), out.toString());
        assertEquals(Map.of("feature.sdw", "false", "restEnabledSql.active", "true", "database.api.enabled", "true"), answer("6\n2\n", Map.of()));
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("Invalid value. Try again."), out.toString());
    }

    @Test
    void theProposedOptionFollowsTheCurrentSettings() throws Exception {
        assertEquals("1 truetruetrue", proposed(Map.of()));
        assertEquals("2 falsetruetrue", proposed(Map.of("feature.sdw", "false", "restEnabledSql.active", "true", "database.api.enabled", "TRUE")));
        assertEquals("3 falsetruefalse", proposed(Map.of("feature-rest-enabled-sql", "true")));
        assertEquals("4 falsefalsetrue", proposed(Map.of("database.api.enabled", "true")));
        // the installer's own option names come first: the settings' names are then not read
        assertEquals("5 falsefalsefalse", proposed(Map.of("feature-sdw", "true", "feature-db-api", "false", "restEnabledSql.active", "true")));
    }
}
