package oracle.dbtools.installer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.common.install.VersionFormat;
import oracle.dbtools.common.install.VersionNumber;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The steps of an upgrade from an installed schema version, read from
 * {@code db/upgrade/upgrade_versions.xml}: the scripts run first, the folders of each later version
 * (each holding the {@code upgrade.xml} of one team), the scripts that record a version once its
 * folders have run, and the scripts run last.
 *
 * <pre>
 * &lt;upgrade-versions&gt;
 *   &lt;initial folder="core/"&gt;&lt;script name="..."/&gt;&lt;/initial&gt;
 *   &lt;version number="24.2.0"&gt;&lt;folder&gt;upgrade/24.2.0/core/&lt;/folder&gt;&lt;/version&gt;
 *   &lt;update-version folder="core/"&gt;&lt;script name="..."&gt;&lt;arg/&gt;&lt;arg/&gt;&lt;/script&gt;&lt;/update-version&gt;
 *   &lt;final folder="core/"&gt;&lt;script name="..."/&gt;&lt;/final&gt;
 * &lt;/upgrade-versions&gt;
 * </pre>
 */
public class UpgradeVersionsXML {
    private static final String UPGRADE_VERSIONS = "db/upgrade/upgrade_versions.xml";

    private final Scripts initialScripts;
    private final Map<String, List<String>> versionFolders;
    private final Scripts updateVersionScripts;
    private final Scripts finalScripts;

    private UpgradeVersionsXML(Scripts initialScripts, Map<String, List<String>> versionFolders,
            Scripts updateVersionScripts, Scripts finalScripts) {
        this.initialScripts = initialScripts;
        this.versionFolders = versionFolders;
        this.updateVersionScripts = updateVersionScripts;
        this.finalScripts = finalScripts;
    }

    /**
     * @param resources     where the file is looked up
     * @param params        the install parameters the scripts' arguments take their values from
     * @param schemaVersion the version of the installed schema
     * @return the steps of the upgrade from that version
     * @throws IOException if the file is missing or can't be read
     */
    public static UpgradeVersionsXML getUpgradeVersions(ClassLoaderResources resources, Map<String, String> params,
            String schemaVersion) throws IOException {
        Resource resource = resources.get(UPGRADE_VERSIONS);
        if (resource == null) {
            // Unlike the script lists, the upgrade file is required, since an upgrade has no steps
            // without it.
            throw new IOException(InstallerMessages.format("ERRORSCRIPTINFO", UPGRADE_VERSIONS));
        }
        Element root = ScriptXML.read(resource).getDocumentElement();

        // Later versions only, in version order
        Map<VersionNumber, String> numbers = new TreeMap<VersionNumber, String>();
        // Filled last from numbers, so it iterates in version order with the version text as key.
        Map<String, List<String>> folders = new LinkedHashMap<String, List<String>>();
        NodeList versions = root.getElementsByTagName("version");
        // Keyed by the version text as written. A number repeated in the file keeps its first
        // place but takes the folders of its last occurrence.
        Map<String, List<String>> all = new LinkedHashMap<String, List<String>>();
        for (int i = 0; i < versions.getLength(); i++) {
            Element version = (Element) versions.item(i);
            String number = version.getAttribute("number");
            // Only versions later than the installed schema version are kept, so an upgrade from
            // 24.1.0 skips a 24.1.0 entry.
            if (VersionFormat.isEarlierVersion(schemaVersion, number)) {
                List<String> teamFolders = new ArrayList<String>();
                NodeList folderElements = version.getElementsByTagName("folder");
                for (int j = 0; j < folderElements.getLength(); j++) {
                    teamFolders.add(folderElements.item(j).getTextContent().trim());
                }
                // Keyed by the parsed number, so the order follows VersionNumber and not file
                // order. A file listing 24.2.0 before 23.4.0 still gives 23.4.0 first.
                numbers.put(VersionNumber.parse(number), number);
                all.put(number, teamFolders);
            }
        }
        for (String number : numbers.values()) {
            folders.put(number, all.get(number));
        }
        return new UpgradeVersionsXML(scripts(root, "initial", params), folders, scripts(root, "update-version", params),
                scripts(root, "final", params));
    }

    /**
     * @return the scripts run before the version folders
     */
    public Scripts getInitialScripts() {
        return initialScripts;
    }

    /**
     * @return for each version later than the installed one, in version order, the folders of the
     *         teams' upgrade scripts
     */
    public Map<String, List<String>> getVersionFolders() {
        return versionFolders;
    }

    /**
     * @return the scripts that record a version once its folders have run; the first script's
     *         first two arguments are the state and the version
     */
    public Scripts getUpdateVersionScripts() {
        return updateVersionScripts;
    }

    /**
     * @return the scripts run after the version folders
     */
    public Scripts getFinalScripts() {
        return finalScripts;
    }

    private static Scripts scripts(Element root, String name, Map<String, String> params) {
        NodeList elements = root.getElementsByTagName(name);
        // A missing section gives an empty list with folder "", so callers never get null here.
        if (elements.getLength() == 0) {
            return new Scripts("", new ArrayList<Scripts.ScriptInfo>());
        }
        // Only the first element of that name is read, matched at any depth. Any further sections
        // of the same name are ignored.
        Element element = (Element) elements.item(0);
        // A missing folder attribute gives "".
        String folder = element.getAttribute("folder");
        return new Scripts(folder, ScriptXML.scriptList(element, params));
    }
}
