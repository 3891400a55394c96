/*
 * Describes an installed Oracle Home, read once at construction; the getters just return the fixed
 * fields. topComponent parses the home's comps.xml with external entities and XInclude turned off.
 * It picks the COMP element named oracle.server if there is one, else the first COMP. That
 * element's VER gives the version, and its name tells whether this is a database home. orabasetab
 * is then scanned for a line naming this home as read-only, and only such a line moves the Oracle
 * Base Home away from the home folder.
 */
package oracle.dbtools.common.environment;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.dbtools.common.install.VersionNumber;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * An Oracle Home on this machine. Its release and components are read from the home's local
 * inventory ({@code inventory/ContentsXML/comps.xml}); whether it is read-only, and where its
 * Oracle Base Home is, from {@code install/orabasetab}.
 */
public class LocalOracleHomeImpl implements OracleHome {

    /**
     * Reads the home.
     *
     * @param path      the folder of the home.
     * @param name      the name of the home.
     * @param isDefault whether this is the home named by ORACLE_HOME.
     * @throws IOException           if the home's inventory can't be read.
     * @throws NumberFormatException if the release in the inventory is not a version number.
     */
    public LocalOracleHomeImpl(final Path path, final String name, final Boolean isDefault) throws IOException {
        this.path = path;
        this.name = name;
        // Boolean.TRUE.equals turns a null flag into false.
        this.isDefault = Boolean.TRUE.equals(isDefault);

        // An unreadable or unparsable inventory, or one with no COMP element, ends construction
        // with an IOException.
        final Element topComponent = topComponent(path.resolve(COMPONENTS_FILE));
        this.version = VersionNumber.parse(topComponent.getAttribute(VERSION_ATTRIBUTE));
        // This is true only when some COMP is named oracle.server, because topComponent returns
        // that element ahead of any other.
        this.isDatabaseHome = SERVER_COMPONENT.equals(topComponent.getAttribute(NAME_ATTRIBUTE));

        // These defaults stand when orabasetab is absent or has no matching read-only line: the
        // base home is the home itself, and the home is writable.
        Path baseHome = path;
        boolean readOnly = false;
        final Path orabasetab = path.resolve(ORABASETAB_FILE);
        if (Files.isRegularFile(orabasetab)) {
            final List<String> lines = Files.readAllLines(orabasetab, StandardCharsets.UTF_8);
            for (final String line : lines) {
                // The "#" test runs on the untrimmed line, so only lines starting exactly with "#"
                // count as comments.
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // ORACLE_HOME:ORACLE_BASE:HOME_NAME:READ_ONLY(Y|N):
                final String[] fields = line.split(":");
                // A line matches only if it has at least four fields, the first names this home,
                // and the fourth is Y in either case; the first such line wins. For example,
                // "/opt/oh:/opt/base:H1:Y:" read for home /opt/oh gives base home
                // /opt/base/homes/H1.
                if (fields.length >= 4 && samePath(path, fields[0]) && "Y".equalsIgnoreCase(fields[3].trim())) {
                    readOnly = true;
                    // Building the path through the home's own file system keeps it the same Path
                    // type as the home.
                    baseHome = path.getFileSystem().getPath(fields[1], HOMES_FOLDER, fields[2]);
                    break;
                }
            }
        }
        this.isReadOnlyHome = readOnly;
        this.oracleBaseHome = baseHome;
    }

    @Override
    public boolean isDatabaseHome() {
        return isDatabaseHome;
    }

    @Override
    public boolean isDefault() {
        return isDefault;
    }

    @Override
    public boolean isReadOnlyHome() {
        return isReadOnlyHome;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public Path oracleBaseHome() {
        return oracleBaseHome;
    }

    @Override
    public Path path() {
        return path;
    }

    @Override
    public String toString() {
        return "LocalOracleHomeImpl [name=" + name + ", path=" + path + ", version=" + version + ", default="
                + isDefault + ", readOnly=" + isReadOnlyHome + "]";
    }

    @Override
    public VersionNumber version() {
        return version;
    }

    /**
     * The top level component of the home: the database server if installed, else the first.
     */
    private static Element topComponent(final Path componentsFile) throws IOException {
        try (InputStream in = Files.newInputStream(componentsFile)) {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            final DocumentBuilder builder = factory.newDocumentBuilder();
            final Document doc = builder.parse(in);
            // getElementsByTagName searches all descendants in document order, not just the root's
            // children.
            final NodeList components = doc.getDocumentElement().getElementsByTagName(COMPONENT_ELEMENT);
            Element first = null;
            for (int i = 0; i < components.getLength(); i++) {
                final Node node = components.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    final Element component = (Element) node;
                    // The server component is returned as soon as it is found, even if other
                    // components come before it.
                    if (SERVER_COMPONENT.equals(component.getAttribute(NAME_ATTRIBUTE))) {
                        return component;
                    }
                    if (first == null) {
                        first = component;
                    }
                }
            }
            if (first == null) {
                throw new IOException("No component in " + componentsFile);
            }
            return first;
        } catch (ParserConfigurationException | SAXException e) {
            // Parser failures become IOException, with the file name as message, to match the
            // constructor's declared exception.
            throw new IOException(componentsFile.toString(), e);
        }
    }

    private static boolean samePath(final Path path, final String other) {
        // normalize removes "." and ".." segments but does not resolve links, and a relative entry
        // never equals an absolute home path.
        final Path otherPath = path.getFileSystem().getPath(other.trim());
        return path.normalize().equals(otherPath.normalize());
    }

    private static final String COMPONENT_ELEMENT = "COMP";
    private static final String COMPONENTS_FILE = "inventory/ContentsXML/comps.xml";
    /**
     * Together with the ORACLE_BASE and HOME_NAME fields, this folder forms
     * ORACLE_BASE/homes/HOME_NAME for read-only homes.
     */
    private static final String HOMES_FOLDER = "homes";
    private static final String NAME_ATTRIBUTE = "NAME";
    private static final String ORABASETAB_FILE = "install/orabasetab";
    private static final String SERVER_COMPONENT = "oracle.server";
    private static final String VERSION_ATTRIBUTE = "VER";

    private final boolean isDatabaseHome;
    private final boolean isDefault;
    private final boolean isReadOnlyHome;
    private final String name;
    private final Path oracleBaseHome;
    private final Path path;
    private final VersionNumber version;
}
