package oracle.dbtools.installer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.xml.JAXP;
import oracle.dbtools.security.PasswordGenerator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the list of scripts a team runs for one kind of work. A team's folder under {@code db/}
 * holds one file per kind of work, named after it ({@code install.xml}, {@code uninstall.xml},
 * {@code change_password.xml}, ...):
 *
 * <pre>
 * &lt;scripts&gt;
 *   &lt;script name="install.sql" description="MESSAGE_KEY"&gt;
 *     &lt;arg param="schema.name"/&gt;
 *     &lt;arg value="literal"/&gt;
 *   &lt;/script&gt;
 * &lt;/scripts&gt;
 * </pre>
 *
 * A script may name its own folder with {@code path} (relative to {@code db/}, ending in "/").
 * An argument takes the value of an install parameter ({@code param}) or a literal
 * ({@code value}). A parameter holding an encoded password ("@" followed by the encoded text) is
 * decoded; the password {@value #GENERATE} is replaced by a generated one.
 */
public class ScriptXML {
    private static final String DB_FOLDER = "db/";
    private static final String GENERATE = "<<GENERATE>>";
    private static final String XML_EXT = ".xml";

    private ScriptXML() {
    }

    public static Scripts getInstallScripts(ClassLoaderResources resources, String team, Map<String, String> params,
            boolean installCommonUserOnly) throws IOException {
        // The install_common list is read instead of install when only the common user is being
        // installed, so for team "core" that is db/core/install_common.xml.
        return scripts(resources, team, installCommonUserOnly ? "install_common" : "install", params, false);
    }

    /**
     * @return the upgrade scripts of the folder, or null when the folder has no common scripts and
     *         those are asked for
     */
    public static Scripts getUpgradeScripts(ClassLoaderResources resources, String teamPath, Map<String, String> params,
            boolean common) throws IOException {
        // Only the common upgrade lists may be absent as null. Callers of the plain upgrade list
        // always get a Scripts, which is empty when the file is missing.
        return scripts(resources, teamPath, common ? "upgrade_common" : "upgrade", params, common);
    }

    public static Scripts getMigrationScripts(ClassLoaderResources resources, String team, Map<String, String> params) throws IOException {
        return scripts(resources, team, "migrate.apex.rest", params, false);
    }

    public static Scripts getConfiguredScripts(ClassLoaderResources resources, String team, Map<String, String> params) throws IOException {
        return scripts(resources, team, "configure.gateway", params, false);
    }

    public static Scripts getRemoveConfiguredScripts(ClassLoaderResources resources, String team, Map<String, String> params) throws IOException {
        return scripts(resources, team, "remove.gateway", params, false);
    }

    public static Scripts getUninstallScripts(ClassLoaderResources resources, String team, Map<String, String> params) throws IOException {
        return scripts(resources, team, "uninstall", params, false);
    }

    public static Scripts getValidateScripts(ClassLoaderResources resources, String team, Map<String, String> params) throws IOException {
        return scripts(resources, team, "validate", params, false);
    }

    public static Scripts getChangePasswordScripts(ClassLoaderResources resources, String team, Map<String, String> params) throws IOException {
        return scripts(resources, team, "change.password", params, false);
    }

    public static Scripts getExportOrImportScripts(ClassLoaderResources resources, String team, Map<String, String> params,
            String processType) throws IOException {
        return scripts(resources, team, processType, params, false);
    }

    public static Scripts getAdbScripts(ClassLoaderResources resources, String team, Map<String, String> params) throws IOException {
        return scripts(resources, team, "adb", params, false);
    }

    /**
     * Reads the scripts of a list file under {@code db/}. The element names the script files
     * relative to {@code db/} ({@code folder} and {@code path} end in "/").
     *
     * @param resources   where the list file is looked up
     * @param folder      the folder of the list, relative to {@code db/}
     * @param processType the kind of work; its list file is named after it, "." becoming "_"
     * @param params      the install parameters the arguments take their values from
     * @param nullIfAbsent whether a missing list file gives null rather than no scripts
     */
    static Scripts scripts(ClassLoaderResources resources, String folder, String processType, Map<String, String> params,
            boolean nullIfAbsent) throws IOException {
        // "core" and "core/" give the same lookup, and the folder handed to Scripts always ends in
        // "/".
        String teamFolder = folder.endsWith("/") ? folder : folder + "/";
        // For example, team "core" with kind "change.password" is looked up as
        // db/core/change_password.xml.
        Resource resource = resources.get(DB_FOLDER + teamFolder + processType.replace('.', '_') + XML_EXT);
        if (resource == null) {
            // A missing list is not an error. Callers either get an empty list to loop over or,
            // when asked, null so they can tell the file was absent.
            return nullIfAbsent ? null : new Scripts(teamFolder, new ArrayList<Scripts.ScriptInfo>());
        }
        return new Scripts(teamFolder, scriptList(read(resource).getDocumentElement(), params));
    }

    static List<Scripts.ScriptInfo> scriptList(Element parent, Map<String, String> params) {
        List<Scripts.ScriptInfo> scripts = new ArrayList<Scripts.ScriptInfo>();
        // Scripts are matched at any depth below the root and kept in document order. That order
        // is the order they run.
        NodeList scriptElements = parent.getElementsByTagName("script");
        for (int i = 0; i < scriptElements.getLength(); i++) {
            Element script = (Element) scriptElements.item(i);
            List<String> args = new ArrayList<String>();
            // Args are matched at any depth under the script, in document order. Each one's
            // position gives its number, so the first arg is &1.
            NodeList argElements = script.getElementsByTagName("arg");
            for (int j = 0; j < argElements.getLength(); j++) {
                args.add(argValue((Element) argElements.item(j), params));
            }
            scripts.add(new Scripts.ScriptInfo(script.getAttribute("name"), attribute(script, "path"),
                    attribute(script, "description"), args));
        }
        return scripts;
    }

    static Document read(Resource resource) throws IOException {
        try (InputStream content = resource.inputStream()) {
            return JAXP.instance().documentBuilder().parse(content);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(InstallerMessages.format("ERRORSCRIPTINFO", resource.toString()), e);
        }
    }

    private static String argValue(Element arg, Map<String, String> params) {
        // A literal value wins when an arg has both attributes. An empty value attribute still
        // counts as a literal.
        if (arg.hasAttribute("value")) {
            return arg.getAttribute("value");
        }
        String value = params.get(arg.getAttribute("param"));
        // An unknown or absent parameter gives an empty argument rather than dropping it, so the
        // later arguments keep their positions.
        if (value == null) {
            return "";
        }
        // Decoding happens before the generate check, so an encoded GENERATE marker also yields a
        // generated password.
        if (value.startsWith("@")) {
            value = Passwords.comingIn(value.substring(1));
        }
        if (GENERATE.equals(value)) {
            // The parameter name is passed to the generator along with the request.
            value = String.valueOf(PasswordGenerator.generateADWCPassword(arg.getAttribute("param")));
        }
        return value;
    }

    private static String attribute(Element element, String name) {
        String value = element.getAttribute(name);
        // An absent attribute and an empty one both become null, because getAttribute returns ""
        // for a missing attribute.
        return NullOrEmpty.nullOrEmpty(value) ? null : value;
    }
}
