/*
 * Holds the modeler's options as plain fields with built-in defaults, each read and written
 * through a bean getter and setter. loadSettings parses an XML file. It passes each root
 * attribute, and each element that has a value attribute, to setOption. setOption uses reflection
 * to find the public one-argument setter named after the option, then either parses the text as a
 * boolean or passes it on as a string. Because matching goes by setter name, the setter names are
 * the keys a settings file uses. Each instance keeps its own options; only the logger is static.
 */
package oracle.dbtools.crest.util.options;

import java.io.File;
import java.lang.reflect.Method;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.dbtools.crest.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The modeler's options for import, DDL generation, compare and reports. Every option has a
 * default; loadSettings reads a settings file over them.
 */
public class Settings {
    /**
     * Import options: the ten from importTables to importCommentsInRDBMS default to true, while
     * the synonym, database link and JSON data guide options default to false.
     */
    private boolean importTables = true;
    private boolean importIndexes = true;
    private boolean importConstraints = true;
    private boolean importMViews = true;
    private boolean importMVLogs = true;
    private boolean importPartitions = true;
    private boolean importTriggers = true;
    private boolean importSpatialProperties = true;
    private boolean importObjectTypes = true;
    private boolean importCommentsInRDBMS = true;
    private boolean importSynonyms = false;
    private boolean importPublicSynonyms = false;
    private boolean importDB_Links = false;
    private boolean importPublicDB_Links = false;
    private boolean importJSON_DataGuide = false;
    private boolean importColumnDetails = true;
    private boolean importColumnsOnly = false;
    private boolean importSecondaryTables = true;
    private boolean scanForUsedStructuredTypes = true;
    private boolean checkForExternalTable = false;
    private boolean replaceSystemNamesDuringImport = false;
    /**
     * DDL output options. Once a file names one of these, any value except true (in any case)
     * turns it off, so value="yes" switches off includeSchemaInDDL even though it defaults on.
     */
    private boolean includeSchemaInDDL = true;
    private boolean includeEncryptionInDDL = false;
    private boolean includeStorageInDDL = true;
    private boolean includeTablespaceInDDL = true;
    private boolean includeLoggingInDDL = true;
    private boolean includeDefaultSettingsInDDL = true;
    private boolean includePromptInDDL = false;
    private boolean includeRedactionInDDL = false;
    private boolean includeTSDPInDDL = false;
    private boolean includeSupplementalLogInDDL = false;
    private boolean includeSystemNames = false;
    private boolean useQuotedIdentifiers = false;
    private boolean showByteCharInDDL = true;
    private boolean generateCommentsInRDBMS = true;
    private boolean generateInlineColumnCC = false;
    private boolean generateFKNoneTransferableTriggers = true;
    /**
     * Parts of the storage clause in DDL: all eleven, from buffer pool to pct used, default to
     * true, and each has its own getter and setter.
     */
    private boolean includeBufferPoolInDDL = true;
    private boolean includeFreeListGroupsInDDL = true;
    private boolean includeFreeListsInDDL = true;
    private boolean includeInitialExtentInDDL = true;
    private boolean includeInitransInDDL = true;
    private boolean includeMaxExtentsInDDL = true;
    private boolean includeMinExtentsInDDL = true;
    private boolean includeNextExtentInDDL = true;
    private boolean includePctFreeInDDL = true;
    private boolean includePctIncreaseInDDL = true;
    private boolean includePctUsedInDDL = true;
    /**
     * Foreign key options; both default to false.
     */
    private boolean keepFKNamesSynchronized = false;
    private boolean allowSimilarTypesFK = false;
    /**
     * Compare options; all six default to true.
     */
    private boolean caseSensitiveNamesInCompare = true;
    private boolean includePhysicalPropertiesInCompare = true;
    private boolean includeStoragePropertiesInCompare = true;
    private boolean useColumnsOrderPropertyInCompare = true;
    private boolean useDBSyncSourceConnection = true;
    private boolean useDataTypeKindInCompare = true;
    /**
     * Report options; only usePageBreaksInReports defaults to false.
     */
    private boolean embedDiagramsInReports = true;
    private boolean embedMainDiagramInReports = true;
    private boolean generateHTMLReportTOCInSeparateFile = true;
    private boolean includeSelectStatementInViewReport = true;
    private boolean usePageBreaksInReports = false;
    /**
     * Text options are stored exactly as given; nothing in this class substitutes the braced parts
     * of the trigger name pattern.
     */
    private String defaultOracleTriggerName = "{table}_{column}_TRG";
    private String defaultOracleIdentityDDL = "IDENTITY_CLAUSE";
    private String defaultSystemTypesPath = "";
    private String reportsCompanyName = "";

    /**
     * Reads the options from a settings file. Each element below the root names an option by its
     * tag, or by a "name" attribute, and gives the value in a "value" attribute; attributes of the
     * root element are read the same way. Options the file does not name keep their values. A
     * missing or unreadable file changes nothing.
     */
    public void loadSettings(File file) {
        // A null file, or one that is not a regular file (a folder, say), returns before any
        // parsing and keeps every current value.
        if (file == null || !file.isFile()) {
            return;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Entity references stay as reference nodes in the tree instead of being replaced by
            // their text.
            factory.setExpandEntityReferences(false);
            // The whole file is parsed before any option is set, so a malformed file leaves every
            // option as it was.
            Document doc = factory.newDocumentBuilder().parse(file);
            Element root = doc.getDocumentElement();
            // Root attributes are applied first, so an element naming the same option overrides
            // them: a root attribute importTables="false" with a child <importTables
            // value="true"/> ends with true.
            NamedNodeMap attributes = root.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attr = attributes.item(i);
                setOption(attr.getNodeName(), attr.getNodeValue());
            }
            // The "*" wildcard returns every descendant element in document order, not only direct
            // children. Options may therefore sit inside grouping elements, and an option named
            // twice takes its last value.
            NodeList children = root.getElementsByTagName("*");
            for (int i = 0; i < children.getLength(); i++) {
                Element elm = (Element) children.item(i);
                // A name attribute wins over the tag, so <option name="includeSchemaInDDL"
                // value="false"/> sets includeSchemaInDDL.
                String name = elm.hasAttribute("name") ? elm.getAttribute("name") : elm.getTagName();
                // Elements without a value attribute, such as grouping elements, set nothing.
                if (elm.hasAttribute("value")) {
                    setOption(name, elm.getAttribute("value"));
                }
            }
        } catch (Exception e) {
            // Any failure to parse or read the file is logged here and not passed to the caller.
            LOGGER.error("Can not read settings file " + file, e);
        }
    }

    /**
     * Sets the option through its setter; unknown names are ignored.
     */
    private void setOption(String name, String value) {
        // Returns early for an empty name, which would make the charAt(0) call below throw
        // StringIndexOutOfBoundsException; a name="" attribute can produce one.
        if (name == null || name.isEmpty()) {
            return;
        }
        // Only the first letter is upper-cased: importTables becomes setImportTables, but
        // IMPORTTABLES becomes setIMPORTTABLES and matches nothing, so keys are case-sensitive
        // after their first letter.
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        // getMethods lists only public methods, inherited ones included, so only public setters
        // can be reached from a file.
        for (Method m : Settings.class.getMethods()) {
            if (m.getName().equals(setter) && m.getParameterCount() == 1) {
                try {
                    if (m.getParameterTypes()[0] == boolean.class) {
                        // parseBoolean gives true only for "true" in any case, after trimming: "
                        // TRUE " gives true, while "1", "yes" or "" give false.
                        m.invoke(this, Boolean.parseBoolean(value.trim()));
                    } else if (m.getParameterTypes()[0] == String.class) {
                        // String options get the attribute text untrimmed, so surrounding spaces
                        // are kept.
                        m.invoke(this, value);
                    }
                } catch (ReflectiveOperationException e) {
                    // A failed invoke is logged here; the option keeps its old value, and
                    // loadSettings goes on with the next name.
                    LOGGER.error("Can not set option " + name, e);
                }
                // Stops at the first method with the setter's name and one parameter; if that
                // parameter is neither boolean nor String, nothing is set.
                return;
            }
        }
    }

    public boolean isImportTables() {
        return importTables;
    }

    /**
     * Like every public setter with one boolean or String parameter, this one can be set from a
     * settings file, here under the key importTables; renaming the setter changes that key.
     */
    public void setImportTables(boolean importTables) {
        this.importTables = importTables;
    }

    public boolean isImportIndexes() {
        return importIndexes;
    }

    public void setImportIndexes(boolean importIndexes) {
        this.importIndexes = importIndexes;
    }

    public boolean isImportConstraints() {
        return importConstraints;
    }

    public void setImportConstraints(boolean importConstraints) {
        this.importConstraints = importConstraints;
    }

    public boolean isImportMViews() {
        return importMViews;
    }

    public void setImportMViews(boolean importMViews) {
        this.importMViews = importMViews;
    }

    /**
     * A settings file sets this under the key importMVLogs.
     */
    public void setImportMVLogs(boolean importMVLogs) {
        this.importMVLogs = importMVLogs;
    }

    public boolean isImportPartitions() {
        return importPartitions;
    }

    public void setImportPartitions(boolean importPartitions) {
        this.importPartitions = importPartitions;
    }

    public boolean isImportTriggers() {
        return importTriggers;
    }

    public void setImportTriggers(boolean importTriggers) {
        this.importTriggers = importTriggers;
    }

    public boolean isImportSpatialProperties() {
        return importSpatialProperties;
    }

    public void setImportSpatialProperties(boolean importSpatialProperties) {
        this.importSpatialProperties = importSpatialProperties;
    }

    public void setImportObjectTypes(boolean importObjectTypes) {
        this.importObjectTypes = importObjectTypes;
    }

    public boolean isImportCommentsInRDBMS() {
        return importCommentsInRDBMS;
    }

    public void setImportCommentsInRDBMS(boolean importCommentsInRDBMS) {
        this.importCommentsInRDBMS = importCommentsInRDBMS;
    }

    public void setImportSynonyms(boolean importSynonyms) {
        this.importSynonyms = importSynonyms;
    }

    public void setImportPublicSynonyms(boolean importPublicSynonyms) {
        this.importPublicSynonyms = importPublicSynonyms;
    }

    /**
     * The underscore stays in the key: a file sets this option as importDB_Links.
     */
    public void setImportDB_Links(boolean importDB_Links) {
        this.importDB_Links = importDB_Links;
    }

    public void setImportPublicDB_Links(boolean importPublicDB_Links) {
        this.importPublicDB_Links = importPublicDB_Links;
    }

    public boolean isImportJSON_DataGuide() {
        return importJSON_DataGuide;
    }

    /**
     * The key is importJSON_DataGuide, with its capitals and underscore matched exactly.
     */
    public void setImportJSON_DataGuide(boolean importJSON_DataGuide) {
        this.importJSON_DataGuide = importJSON_DataGuide;
    }

    public void setImportColumnDetails(boolean importColumnDetails) {
        this.importColumnDetails = importColumnDetails;
    }

    public boolean isImportColumnsOnly() {
        return importColumnsOnly;
    }

    public void setImportColumnsOnly(boolean importColumnsOnly) {
        this.importColumnsOnly = importColumnsOnly;
    }

    public boolean isImportSecondaryTables() {
        return importSecondaryTables;
    }

    public void setImportSecondaryTables(boolean importSecondaryTables) {
        this.importSecondaryTables = importSecondaryTables;
    }

    public boolean isScanForUsedStructuredTypes() {
        return scanForUsedStructuredTypes;
    }

    public void setScanForUsedStructuredTypes(boolean scanForUsedStructuredTypes) {
        this.scanForUsedStructuredTypes = scanForUsedStructuredTypes;
    }

    public boolean isCheckForExternalTable() {
        return checkForExternalTable;
    }

    public void setCheckForExternalTable(boolean checkForExternalTable) {
        this.checkForExternalTable = checkForExternalTable;
    }

    public boolean isReplaceSystemNamesDuringImport() {
        return replaceSystemNamesDuringImport;
    }

    public void setReplaceSystemNamesDuringImport(boolean replaceSystemNamesDuringImport) {
        this.replaceSystemNamesDuringImport = replaceSystemNamesDuringImport;
    }

    public boolean isIncludeSchemaInDDL() {
        return includeSchemaInDDL;
    }

    public void setIncludeSchemaInDDL(boolean includeSchemaInDDL) {
        this.includeSchemaInDDL = includeSchemaInDDL;
    }

    /**
     * Whether column encryption clauses are imported and generated.
     */
    public boolean isIncludeEncryptionInDDL() {
        return includeEncryptionInDDL;
    }

    public void setIncludeEncryptionInDDL(boolean includeEncryptionInDDL) {
        this.includeEncryptionInDDL = includeEncryptionInDDL;
    }

    public boolean isIncludeStorageInDDL() {
        return includeStorageInDDL;
    }

    public void setIncludeStorageInDDL(boolean includeStorageInDDL) {
        this.includeStorageInDDL = includeStorageInDDL;
    }

    public boolean isIncludeTablespaceInDDL() {
        return includeTablespaceInDDL;
    }

    public void setIncludeTablespaceInDDL(boolean includeTablespaceInDDL) {
        this.includeTablespaceInDDL = includeTablespaceInDDL;
    }

    public boolean isIncludeLoggingInDDL() {
        return includeLoggingInDDL;
    }

    public void setIncludeLoggingInDDL(boolean includeLoggingInDDL) {
        this.includeLoggingInDDL = includeLoggingInDDL;
    }

    public boolean isIncludeDefaultSettingsInDDL() {
        return includeDefaultSettingsInDDL;
    }

    public void setIncludeDefaultSettingsInDDL(boolean includeDefaultSettingsInDDL) {
        this.includeDefaultSettingsInDDL = includeDefaultSettingsInDDL;
    }

    public boolean isIncludePromptInDDL() {
        return includePromptInDDL;
    }

    public void setIncludePromptInDDL(boolean includePromptInDDL) {
        this.includePromptInDDL = includePromptInDDL;
    }

    public boolean isIncludeRedactionInDDL() {
        return includeRedactionInDDL;
    }

    public void setIncludeRedactionInDDL(boolean includeRedactionInDDL) {
        this.includeRedactionInDDL = includeRedactionInDDL;
    }

    /**
     * The key is includeTSDPInDDL; only its first letter may differ in case, so the capitals in
     * the middle must match.
     */
    public void setIncludeTSDPInDDL(boolean includeTSDPInDDL) {
        this.includeTSDPInDDL = includeTSDPInDDL;
    }

    public boolean isIncludeSupplementalLogInDDL() {
        return includeSupplementalLogInDDL;
    }

    public void setIncludeSupplementalLogInDDL(boolean includeSupplementalLogInDDL) {
        this.includeSupplementalLogInDDL = includeSupplementalLogInDDL;
    }

    public boolean isIncludeSystemNames() {
        return includeSystemNames;
    }

    public void setIncludeSystemNames(boolean includeSystemNames) {
        this.includeSystemNames = includeSystemNames;
    }

    public void setUseQuotedIdentifiers(boolean useQuotedIdentifiers) {
        this.useQuotedIdentifiers = useQuotedIdentifiers;
    }

    /**
     * The file key is showByteCharInDDL; this option defaults to true.
     */
    public void setShowByteCharInDDL(boolean showByteCharInDDL) {
        this.showByteCharInDDL = showByteCharInDDL;
    }

    public boolean isGenerateCommentsInRDBMS() {
        return generateCommentsInRDBMS;
    }

    public void setGenerateCommentsInRDBMS(boolean generateCommentsInRDBMS) {
        this.generateCommentsInRDBMS = generateCommentsInRDBMS;
    }

    public boolean isGenerateInlineColumnCC() {
        return generateInlineColumnCC;
    }

    public void setGenerateInlineColumnCC(boolean generateInlineColumnCC) {
        this.generateInlineColumnCC = generateInlineColumnCC;
    }

    public void setGenerateFKNoneTransferableTriggers(boolean generateFKNoneTransferableTriggers) {
        this.generateFKNoneTransferableTriggers = generateFKNoneTransferableTriggers;
    }

    public boolean isIncludeBufferPoolInDDL() {
        return includeBufferPoolInDDL;
    }

    public void setIncludeBufferPoolInDDL(boolean includeBufferPoolInDDL) {
        this.includeBufferPoolInDDL = includeBufferPoolInDDL;
    }

    public boolean isIncludeFreeListGroupsInDDL() {
        return includeFreeListGroupsInDDL;
    }

    public void setIncludeFreeListGroupsInDDL(boolean includeFreeListGroupsInDDL) {
        this.includeFreeListGroupsInDDL = includeFreeListGroupsInDDL;
    }

    public boolean isIncludeFreeListsInDDL() {
        return includeFreeListsInDDL;
    }

    public void setIncludeFreeListsInDDL(boolean includeFreeListsInDDL) {
        this.includeFreeListsInDDL = includeFreeListsInDDL;
    }

    public boolean isIncludeInitialExtentInDDL() {
        return includeInitialExtentInDDL;
    }

    public void setIncludeInitialExtentInDDL(boolean includeInitialExtentInDDL) {
        this.includeInitialExtentInDDL = includeInitialExtentInDDL;
    }

    public boolean isIncludeInitransInDDL() {
        return includeInitransInDDL;
    }

    public void setIncludeInitransInDDL(boolean includeInitransInDDL) {
        this.includeInitransInDDL = includeInitransInDDL;
    }

    public boolean isIncludeMaxExtentsInDDL() {
        return includeMaxExtentsInDDL;
    }

    public void setIncludeMaxExtentsInDDL(boolean includeMaxExtentsInDDL) {
        this.includeMaxExtentsInDDL = includeMaxExtentsInDDL;
    }

    public boolean isIncludeMinExtentsInDDL() {
        return includeMinExtentsInDDL;
    }

    public void setIncludeMinExtentsInDDL(boolean includeMinExtentsInDDL) {
        this.includeMinExtentsInDDL = includeMinExtentsInDDL;
    }

    public boolean isIncludeNextExtentInDDL() {
        return includeNextExtentInDDL;
    }

    public void setIncludeNextExtentInDDL(boolean includeNextExtentInDDL) {
        this.includeNextExtentInDDL = includeNextExtentInDDL;
    }

    public boolean isIncludePctFreeInDDL() {
        return includePctFreeInDDL;
    }

    public void setIncludePctFreeInDDL(boolean includePctFreeInDDL) {
        this.includePctFreeInDDL = includePctFreeInDDL;
    }

    public boolean isIncludePctIncreaseInDDL() {
        return includePctIncreaseInDDL;
    }

    public void setIncludePctIncreaseInDDL(boolean includePctIncreaseInDDL) {
        this.includePctIncreaseInDDL = includePctIncreaseInDDL;
    }

    public boolean isIncludePctUsedInDDL() {
        return includePctUsedInDDL;
    }

    public void setIncludePctUsedInDDL(boolean includePctUsedInDDL) {
        this.includePctUsedInDDL = includePctUsedInDDL;
    }

    public boolean isKeepFKNamesSynchronized() {
        return keepFKNamesSynchronized;
    }

    /**
     * A file value of true turns this on; any other value leaves it off, its default.
     */
    public void setKeepFKNamesSynchronized(boolean keepFKNamesSynchronized) {
        this.keepFKNamesSynchronized = keepFKNamesSynchronized;
    }

    public boolean isAllowSimilarTypesFK() {
        return allowSimilarTypesFK;
    }

    public void setAllowSimilarTypesFK(boolean allowSimilarTypesFK) {
        this.allowSimilarTypesFK = allowSimilarTypesFK;
    }

    public void setCaseSensitiveNamesInCompare(boolean caseSensitiveNamesInCompare) {
        this.caseSensitiveNamesInCompare = caseSensitiveNamesInCompare;
    }

    public void setIncludePhysicalPropertiesInCompare(boolean includePhysicalPropertiesInCompare) {
        this.includePhysicalPropertiesInCompare = includePhysicalPropertiesInCompare;
    }

    public void setIncludeStoragePropertiesInCompare(boolean includeStoragePropertiesInCompare) {
        this.includeStoragePropertiesInCompare = includeStoragePropertiesInCompare;
    }

    public void setUseColumnsOrderPropertyInCompare(boolean useColumnsOrderPropertyInCompare) {
        this.useColumnsOrderPropertyInCompare = useColumnsOrderPropertyInCompare;
    }

    public void setUseDBSyncSourceConnection(boolean useDBSyncSourceConnection) {
        this.useDBSyncSourceConnection = useDBSyncSourceConnection;
    }

    public void setUseDataTypeKindInCompare(boolean useDataTypeKindInCompare) {
        this.useDataTypeKindInCompare = useDataTypeKindInCompare;
    }

    public boolean isEmbedDiagramsInReports() {
        return embedDiagramsInReports;
    }

    public void setEmbedDiagramsInReports(boolean embedDiagramsInReports) {
        this.embedDiagramsInReports = embedDiagramsInReports;
    }

    public boolean isEmbedMainDiagramInReports() {
        return embedMainDiagramInReports;
    }

    public void setEmbedMainDiagramInReports(boolean embedMainDiagramInReports) {
        this.embedMainDiagramInReports = embedMainDiagramInReports;
    }

    public boolean isGenerateHTMLReportTOCInSeparateFile() {
        return generateHTMLReportTOCInSeparateFile;
    }

    /**
     * Defaults to true, so this stays on unless a file sets it to false.
     */
    public void setGenerateHTMLReportTOCInSeparateFile(boolean generateHTMLReportTOCInSeparateFile) {
        this.generateHTMLReportTOCInSeparateFile = generateHTMLReportTOCInSeparateFile;
    }

    public boolean isIncludeSelectStatementInViewReport() {
        return includeSelectStatementInViewReport;
    }

    public void setIncludeSelectStatementInViewReport(boolean includeSelectStatementInViewReport) {
        this.includeSelectStatementInViewReport = includeSelectStatementInViewReport;
    }

    public boolean isUsePageBreaksInReports() {
        return usePageBreaksInReports;
    }

    public void setUsePageBreaksInReports(boolean usePageBreaksInReports) {
        this.usePageBreaksInReports = usePageBreaksInReports;
    }

    public String getDefaultOracleTriggerName() {
        return defaultOracleTriggerName;
    }

    /**
     * Stores the text as given; a file that sets this replaces the braced default pattern
     * completely.
     */
    public void setDefaultOracleTriggerName(String defaultOracleTriggerName) {
        this.defaultOracleTriggerName = defaultOracleTriggerName;
    }

    public void setDefaultOracleIdentityDDL(String defaultOracleIdentityDDL) {
        this.defaultOracleIdentityDDL = defaultOracleIdentityDDL;
    }

    public String getDefaultSystemTypesPath() {
        return defaultSystemTypesPath;
    }

    public void setDefaultSystemTypesPath(String defaultSystemTypesPath) {
        // A path set from a file keeps any leading or trailing spaces, because string options are
        // not trimmed.
        this.defaultSystemTypesPath = defaultSystemTypesPath;
    }

    public String getReportsCompanyName() {
        return reportsCompanyName;
    }

    public void setReportsCompanyName(String reportsCompanyName) {
        // A file can clear this with value="", which the setter stores as it is.
        this.reportsCompanyName = reportsCompanyName;
    }

    /**
     * Although declared last, this static field is set when the class is initialized, before any
     * instance method can log through it.
     */
    private static final Logger LOGGER = new Logger(Settings.class);
}
