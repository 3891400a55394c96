/*
 * Discovers the Oracle homes on this machine by parsing a central inventory XML file, and records
 * an Oracle base directory. The constructor picks the inventory from ORACLE_BASE when that
 * variable is set. Otherwise it walks upward from ORACLE_HOME to guess a base, and falls back to
 * the platform default location (ProgramFiles on Windows, /etc/oraInst.loc elsewhere). Each HOME
 * element becomes an OracleHome stored in a map keyed by path. Parse, I/O, number-format and
 * null-pointer failures during discovery are logged at fine level, not thrown, so path() may be
 * null and oracleHomes() may be empty.
 */
package oracle.dbtools.common.environment;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@Provides
public class OracleBaseImpl implements OracleBase {
    private final Log log;

    private final Path oracleBasePath;

    /**
     * Filled only through add(OracleHome), which keeps the first home seen for a path. Being a
     * HashMap, oracleHomes() returns its live values view in no defined order.
     */
    private final Map<Path, OracleHome> oracleHomes = new HashMap<>();

    /**
     * Element and attribute names read from each entry of inventory.xml.
     */
    private final static String HOME_NODE = "HOME";
    private final static String LOC_ATTRIBUTE = "LOC";
    private final static String NAME_ATTRIBUTE = "NAME";

    /**
     * Inventory location relative to an Oracle base directory.
     */
    private final static String ORACLE_BASE_CENTRAL_INVENTORY_FILE_NAME = "oraInventory/ContentsXML/inventory.xml";
    /**
     * Inventory location relative to the inventory_loc directory named in /etc/oraInst.loc.
     */
    private final static String ORAINST_BASE_CENTRAL_INVENTORY_FILE_NAME = "ContentsXML/inventory.xml";
    /**
     * Inventory location relative to the ProgramFiles directory on Windows.
     */
    private final static String WINDOWS_CENTRAL_INVENTORY_FILE_NAME = "Oracle\\Inventory\\ContentsXML\\inventory.xml";
    /**
     * Compared with System.lineSeparator() to decide whether the Windows lookup applies.
     */
    private final static String WINDOWS_LINE_SEPARATER = "\r\n";

    @Inject
    public OracleBaseImpl(Log log) {
        // Reads the real process environment; the other constructor accepts any map of variables.
        this(System.getenv(), log);
    }

    /**
     * Example: with ORACLE_BASE=/u01/app/oracle, homes come from
     * /u01/app/oracle/oraInventory/ContentsXML/inventory.xml, and path() is /u01/app/oracle even
     * when that inventory is missing. If a parse or I/O exception escapes, path() stays null.
     */
    public OracleBaseImpl(Map<String, String> environmentVariables, Log log) {
        this.log = log;

        String oracleBase = environmentVariables.get("ORACLE_BASE");
        log.fine("ORACLE_BASE: " + oracleBase);
        Path pathCandidate = null;
        try {
            if (null != oracleBase) {
                try {
                    add(oracleBase, environmentVariables);
                    pathCandidate = getPath(oracleBase);
                } catch (ParserConfigurationException | SAXException | IOException e) {
                    log.fine(e);
                }
            } else {
                String oracleHome = environmentVariables.get("ORACLE_HOME");
                if (null != oracleHome) {
                    try {
                        // This home only supplies a path for the base search. It is not put in the
                        // map, so it appears in oracleHomes() only if an inventory lists it.
                        OracleHome defaultOracleHome = createOracleHome(getPath(oracleHome), "ORACLE_HOME", true);
                        // Try to get/guess the Oracle Base
                        String obFromHome = getOracleBasePath(defaultOracleHome.path());

                        // obFromHome may be null here. add then goes straight to the platform
                        // default inventory location.
                        add(obFromHome, environmentVariables);
                        if (null != obFromHome) {
                            pathCandidate = getPath(obFromHome);
                        }
                    } catch (NumberFormatException e) {
                        log.fine("Unable to determine the product version number for Oracle Home: " + oracleHome);
                    } catch (ParserConfigurationException | SAXException | IOException e) {
                        log.fine(e);
                    }
                }

            }
        } catch (NullPointerException npe) {
            this.log.fine(npe);
        }
        // Assigned once, after discovery finishes.
        oracleBasePath = pathCandidate;
    }

    @Override
    public Collection<OracleHome> oracleHomes() {
        return oracleHomes.values();
    }

    @Override
    public Path path() {
        return oracleBasePath;
    }

    /**
     * Every string-to-path conversion in this class goes through this protected method, so a
     * subclass can change how paths are built.
     */
    protected Path getPath(final String filepath) {
        return Paths.get(filepath);
    }

    private void add(final Map<String, String> environmentVariables) throws ParserConfigurationException, SAXException, IOException {
        // A CRLF separator is taken to mean Windows. If ProgramFiles is set but that directory
        // does not exist, nothing is logged.
        if (System.lineSeparator().equals(WINDOWS_LINE_SEPARATER)) {
            String envVarProgramFiles = environmentVariables.get("ProgramFiles");
            if (envVarProgramFiles == null) {
                log.fine("Can not find the Central Inventory in the default Windows location. The ProgramFiles environment variable is not set.");
            } else {
                Path programFilesDir = getPath(envVarProgramFiles);
                if (Files.exists(programFilesDir)) {
                    Path inventoryXML = programFilesDir.resolve(WINDOWS_CENTRAL_INVENTORY_FILE_NAME);
                    if (Files.exists(inventoryXML)) {
                        add(environmentVariables, inventoryXML);
                    } else {
                        log.fine("Can not find the Central Inventory in the default Windows location." +
                                " This file does not exist: " + inventoryXML);
                    }
                }
            }
        } else {
            final Path oraInst = getPath("/etc/oraInst.loc");
            if (Files.exists(oraInst)) {
                // /etc/oraInst.loc is read as a Java properties file, and only its inventory_loc
                // key is used.
                try (InputStream oraInstInputStream = Files.newInputStream(oraInst)) {
                    Properties prop = new Properties();
                    prop.load(oraInstInputStream);

                    String invLocationProperty = prop.getProperty("inventory_loc");
                    if (null != invLocationProperty) {
                        Path inventory_loc = getPath(invLocationProperty);
                        if (null != inventory_loc && Files.exists(inventory_loc)) {
                            Path inventoryXML = inventory_loc.resolve(ORAINST_BASE_CENTRAL_INVENTORY_FILE_NAME);
                            if (Files.exists(inventoryXML)) {
                                add(environmentVariables, inventoryXML);
                            } else {
                                log.fine("Can not find the Central Inventory as specific in /etc/oraInst.loc." +
                                        " This file does not exist: " + inventoryXML);
                            }
                        }
                    }
                }
            }
        }
    }

    private void add(final Map<String, String> environmentVariables, final Path oraCentralInventoryPath) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities from the inventory file
        dbFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setXIncludeAware(false);
        dbFactory.setExpandEntityReferences(false);
        // Features are set before the builder is created, so they apply to this parse.
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        try (InputStream inventoryXML = Files.newInputStream(oraCentralInventoryPath)) {
            Document doc = dBuilder.parse(inventoryXML);
            // Matches HOME elements at any depth under the root, in document order.
            NodeList homeList = doc.getDocumentElement().getElementsByTagName(HOME_NODE);
            add(homeList, environmentVariables);
        }
    }

    private void add(final NodeList homeList, final Map<String, String> environmentVariables) {
        for (int count = 0; count < homeList.getLength(); count++) {
            Node homeNode = homeList.item(count);

            if (homeNode.getNodeType() == Node.ELEMENT_NODE && homeNode.getNodeName().equals(HOME_NODE)) {
                // getNamedItem returns null for a missing attribute. The resulting
                // NullPointerException is not caught in this loop, so it ends reading this
                // inventory.
                String oracleHomeName = homeNode.getAttributes().getNamedItem(NAME_ATTRIBUTE).getNodeValue();
                String oracleHomePath = homeNode.getAttributes().getNamedItem(LOC_ATTRIBUTE).getNodeValue();
                log.fine("OracleBaseImpl add(NodeList, Map<String, String> evaluating node "+oracleHomeName+" "+oracleHomePath);
                // Exact string comparison with no normalisation. For example, LOC /u01/db/home1
                // does not match ORACLE_HOME /u01/db/home1/, so that home is not marked default.
                Boolean isDefault = oracleHomePath.equals(environmentVariables.get("ORACLE_HOME"));
                try {
                    add(createOracleHome(getPath(oracleHomePath), oracleHomeName, isDefault));
                } catch (NumberFormatException e) {
                    log.fine("Unable to determine the product version number for Oracle Home: " + oracleHomePath);
                } catch (IOException e) {
                    log.fine(e);
                }
            }
        }
    }

    /**
     * Protected factory, so a subclass can supply a different home. The constructor's IOException
     * and NumberFormatException are handled by the callers.
     */
    protected LocalOracleHomeImpl createOracleHome(final Path oracleHomePath, final String oracleHomeName, final Boolean isDefault) throws IOException {
        return new LocalOracleHomeImpl(oracleHomePath, oracleHomeName, isDefault);
    }

    private void add(final OracleHome oracleHome) {
        // Duplicate paths are ignored, so the first inventory entry for a path decides its name
        // and default flag.
        if (!oracleHomes.containsKey(oracleHome.path())) {
            log.fine("Adding an Oracle Home to the list: " + oracleHome);
            oracleHomes.put(oracleHome.path(), oracleHome);
        }
    }

    /**
     * A null base means no inventory path is known, so the platform default location is tried. An
     * existing directory without an inventory, or a missing base, is logged and also falls back to
     * that default.
     */
    private void add(final String oracleBase, final Map<String, String> environmentVariables) throws ParserConfigurationException, SAXException, IOException {

        if (null == oracleBase) {
            add(environmentVariables);
        } else {
            Path oracleBasePath = getPath(oracleBase);
            if (oracleBasePath != null && Files.exists(oracleBasePath) && Files.isDirectory(oracleBasePath)) {

                Path oraCentralInventoryPath = oracleBasePath.resolve(ORACLE_BASE_CENTRAL_INVENTORY_FILE_NAME);
                if (Files.exists(oraCentralInventoryPath)) {
                    add(environmentVariables, oraCentralInventoryPath);
                } else {
                    log.fine("Can not find the Central Inventory in the Oracle Base. " +
                            "This file does not exist: " + oraCentralInventoryPath);
                    add(environmentVariables);
                }
            } else {
                log.fine("Oracle Base " + oracleBase + " does not exist.");
                add(environmentVariables);
            }
        }
    }


    /**
     * Try to guess the Oracle Base. The Central Inventory is saved within the Oracle Base.
     */
    private String getOracleBasePath(Path path) {
        // Example: from /u01/app/oracle/product/19c/dbhome_1 it checks dbhome_1, then 19c, then
        // product, then /u01/app/oracle. It returns the first directory holding
        // oraInventory/ContentsXML/inventory.xml, and null once getParent() is null.
        if (Files.exists(path.resolve(ORACLE_BASE_CENTRAL_INVENTORY_FILE_NAME))) {
            return path.toString();
        } else if (path.getParent() != null && Files.exists(path.getParent())) {
            return getOracleBasePath(path.getParent());
        } else {
            return null;
        }
    }


}
