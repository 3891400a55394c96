package oracle.dbtools.installer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The order in which the teams run their scripts for each kind of work, read from
 * {@code db/team_order.xml}:
 *
 * <pre>
 * &lt;team-order&gt;
 *   &lt;process name="install"&gt;
 *     &lt;team&gt;core&lt;/team&gt;
 *   &lt;/process&gt;
 * &lt;/team-order&gt;
 * </pre>
 */
public class TeamOrder {
    private static final String TEAM_ORDER = "db/team_order.xml";

    private TeamOrder() {
    }

    /**
     * @param resources   where {@code db/team_order.xml} is looked up
     * @param processType the kind of work, such as "install" or "change.password"
     * @return the teams, in the order they run; empty when none runs for this work
     * @throws IOException if the file can't be read
     */
    public static List<String> getTeamOrderList(ClassLoaderResources resources, String processType) throws IOException {
        List<String> teams = new ArrayList<String>();
        Resource resource = resources.get(TEAM_ORDER);
        // A missing order file gives no teams rather than an error.
        if (resource == null) {
            return teams;
        }
        NodeList processes = ScriptXML.read(resource).getDocumentElement().getElementsByTagName("process");
        for (int i = 0; i < processes.getLength(); i++) {
            Element process = (Element) processes.item(i);
            // The process name must match the kind of work exactly, with its dots, so
            // "change.password" does not match "change_password". Every matching process element
            // adds its teams in turn.
            if (processType.equals(process.getAttribute("name"))) {
                NodeList teamElements = process.getElementsByTagName("team");
                for (int j = 0; j < teamElements.getLength(); j++) {
                    // Team names are trimmed so that whitespace and line breaks in the XML do not
                    // become part of the folder name.
                    teams.add(teamElements.item(j).getTextContent().trim());
                }
            }
        }
        return teams;
    }
}
