/*
 * Reads the installer's script descriptions from the class path through one ClassLoaderResources
 * that both tests share. The first test maps each kind of work to the ScriptXML method that lists
 * its scripts, then checks that every listed file exists and that its message key resolves. The
 * second passes install parameters, including two passwords encoded with Passwords.goingOut and
 * prefixed with @, and reads back the arguments of the first install script.
 */
package oracle.dbtools.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.reflect.ClassLoaderResourcesProvider;
import oracle.dbtools.common.util.Passwords;

/**
 * The scripts the installer runs for each kind of work: the teams of db/team_order.xml, in order,
 * and each team's list of scripts with the values of their arguments.
 */
class ScriptXMLTest {

    private final ClassLoaderResources resources = new ClassLoaderResourcesProvider();

    /**
     * One shape for all the ScriptXML getters, so method references and a lambda can sit in one
     * map; install needs the lambda to fix its extra boolean to false.
     */
    interface ScriptList {
        Scripts of(ClassLoaderResources resources, String team, Map<String, String> params) throws IOException;
    }

    @Test
    void everyKindOfWorkRunsScriptsThatShipWithTheirMessages() throws IOException {
        Map<String, ScriptList> works = Map.of("install", (r, team, p) -> ScriptXML.getInstallScripts(r, team, p, false),
            "uninstall", ScriptXML::getUninstallScripts, "validate", ScriptXML::getValidateScripts,
            "change.password", ScriptXML::getChangePasswordScripts, "configure.gateway", ScriptXML::getConfiguredScripts,
            "remove.gateway", ScriptXML::getRemoveConfiguredScripts, "adb", ScriptXML::getAdbScripts);
        // Map.of gives no fixed iteration order, so every assertion carries the work name as its
        // message to tell failures apart.
        for (Map.Entry<String, ScriptList> work : works.entrySet()) {
            List<String> teams = TeamOrder.getTeamOrderList(resources, work.getKey());
            // Every work listed here is expected to run the core team and no other.
            assertEquals(List.of("core"), teams, work.getKey());
            Scripts scripts = work.getValue().of(resources, teams.get(0), Map.of());
            assertFalse(scripts.getScripts().isEmpty(), work.getKey());
            for (Scripts.ScriptInfo script : scripts.getScripts()) {
                // A script with its own file path is looked up there, otherwise in the folder of
                // the whole list; folder and name are joined under db/ with no separator added, so
                // the separator has to come from one of the two values.
                String folder = script.getFilePath() == null ? scripts.getFolder() : script.getFilePath();
                assertNotNull(resources.get("db/" + folder + script.getName()), folder + script.getName());
                // The test treats a text starting with ! as an unresolved key, so every key that
                // is set must resolve; scripts without a key pass.
                assertTrue(script.getNLSDescription() == null || !InstallerMessages.getString(script.getNLSDescription()).startsWith("!"),
                    script.getNLSDescription());
            }
        }
        // A work with no teams yields an empty list, not null.
        assertTrue(TeamOrder.getTeamOrderList(resources, "migrate.apex.rest").isEmpty());
    }

    @Test
    void argumentsTakeTheInstallParametersWithPasswordsDecodedOrGenerated() throws IOException {
        // The ords password is "<<GENERATE>>" and the public one is a literal, so argument 1 is
        // generated while argument 5 must come back as given.
        Map<String, String> params = Map.of("schema.name", "ORDS_METADATA", "ords.schema.password", "@" + Passwords.goingOut("<<GENERATE>>"),
            "user.public.password", "@" + Passwords.goingOut("Public_1"), "product.version", "1.0.0");
        List<String> args = ScriptXML.getInstallScripts(resources, "core", params, false).getScripts().get(0).getArgs();
        assertEquals("ORDS_METADATA", args.get(0));
        String generated = args.get(1);
        // The generated password must be at least 12 characters long, start with a letter and
        // contain a digit, an upper case letter and a lower case letter.
        assertTrue(generated.length() >= 12 && Character.isLetter(generated.charAt(0)) && generated.chars().anyMatch(Character::isDigit)
            && generated.chars().anyMatch(Character::isUpperCase) && generated.chars().anyMatch(Character::isLowerCase), generated);
        // The third argument gets no value from these parameters and comes out as an empty string,
        // not null.
        assertEquals("", args.get(2));
        // The public password comes back decoded from its @ form.
        assertEquals("Public_1", args.get(5));
        assertEquals("1.0.0", args.get(8));
        // a folder without common upgrade scripts has none, rather than an empty list
        assertNull(ScriptXML.getUpgradeScripts(resources, "core", params, true));
    }
}
