/*
 * Loads the system logical data types and the native types they map to from an XML types file,
 * once per process, into two static unmodifiable lists that the synchronized getters hand out and
 * recreateLogicalTypes copies into a design. The first call of either getter runs load. load opens
 * the file from the modeler folder or from the class path, builds one LogicalDatatype per
 * logicaltype element and one NativeDBType per element nested in it, and always sets both lists at
 * the end. A failed read therefore leaves empty or partial lists and is not tried again.
 */
package oracle.dbtools.crest.model.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.dbtools.crest.model.MDConfiguration;
import oracle.dbtools.crest.model.datatype.NativeDBType;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.LogicalDatatype;
import oracle.dbtools.crest.model.design.LogicalDatatypeSet;
import oracle.dbtools.crest.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the logical types and their native types from types/types.xml of the modeler folder
 * (Design.dmInternalsDistDir), or from datamodeler/types/types.xml on the class path when the
 * folder has none. The types are read once and shared by all designs.
 */
public class LogicalDataTypesReader {

    public static final String TYPES_FILE = "types.xml"; //NOT !10n
    private static final String TYPES_RESOURCE = "datamodeler/types/" + TYPES_FILE; //NOT !10n

    /**
     * Both lists are set together by load and stay null until the first getter call; after that
     * they are unmodifiable, so callers cannot change the shared types.
     */
    private static List<LogicalDatatype> systemTypes;
    private static List<NativeDBType> systemNativeTypes;

    /**
     * Adds the system logical types the design does not have yet to its logical type set.
     */
    public void recreateLogicalTypes(Design design) {
        // A system type is added only when getLogTypeByName finds no type of that name in the set,
        // so a design type with the same name is kept whatever its id.
        LogicalDatatypeSet set = design.getLogicalDatatypeSet();
        for (LogicalDatatype lt : getSystemTypes()) {
            if (set.getLogTypeByName(lt.getName()) == null) {
                set.add(lt);
            }
        }
    }

    /**
     * The first caller of either getter runs load, which fills both lists, so the other getter
     * then finds its list already set and does not load again.
     */
    public static synchronized List<LogicalDatatype> getSystemTypes() {
        if (systemTypes == null) {
            load();
        }
        return systemTypes;
    }

    public static synchronized List<NativeDBType> getSystemNativeTypes() {
        if (systemNativeTypes == null) {
            load();
        }
        return systemNativeTypes;
    }

    /**
     * Builds into local lists and publishes them only after the try block. A failure part way
     * leaves the types read before it, and a missing file or failed parse is logged.
     */
    private static void load() {
        List<LogicalDatatype> types = new ArrayList<LogicalDatatype>();
        List<NativeDBType> natives = new ArrayList<NativeDBType>();
        try (InputStream is = openTypesFile()) {
            if (is != null) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Entity references are left unexpanded while parsing.
                factory.setExpandEntityReferences(false);
                Document doc = factory.newDocumentBuilder().parse(is);
                NodeList ltNodes = doc.getDocumentElement().getElementsByTagName("logicaltype"); //NOT !10n
                for (int i = 0; i < ltNodes.getLength(); i++) {
                    Element ltElm = (Element) ltNodes.item(i);
                    LogicalDatatype lt = new LogicalDatatype(ltElm.getAttribute("id"), ltElm.getAttribute("name")); //NOT !10n
                    // getElementsByTagName("*") returns every descendant element, not only direct
                    // children, so each nested element becomes a native type of this logical type.
                    NodeList children = ltElm.getElementsByTagName("*");
                    for (int j = 0; j < children.getLength(); j++) {
                        Element elm = (Element) children.item(j);
                        // A mapping element names its native type in its native attribute, and any
                        // other element uses its name attribute; for example, a mapping with
                        // native="Y" gives the native name Y.
                        String nativeName = "mapping".equals(elm.getTagName()) ? elm.getAttribute("native") : elm.getAttribute("name"); //NOT !10n
                        // Boolean.parseBoolean gives true only for the text "true" in any case; a
                        // missing attribute reads as an empty string and so gives false.
                        NativeDBType nt = new NativeDBType(elm.getAttribute("rdbms"), nativeName, lt, //NOT !10n
                                Boolean.parseBoolean(elm.getAttribute("size")), Boolean.parseBoolean(elm.getAttribute("precision")), //NOT !10n
                                Boolean.parseBoolean(elm.getAttribute("scale"))); //NOT !10n
                        lt.addNativeType(nt);
                        natives.add(nt);
                    }
                    types.add(lt);
                }
            } else {
                LOGGER.error("No logical types file found");
            }
        } catch (Exception e) {
            LOGGER.error("Can not read the logical types", e);
        }
        // Assigned even after an error, so the getters then see non-null lists and never call load
        // again.
        systemTypes = Collections.unmodifiableList(types);
        systemNativeTypes = Collections.unmodifiableList(natives);
    }

    /**
     * The PATH_TYPES folder under dmInternalsDistDir is tried first. The class path resource is
     * used only when dmInternalsDistDir is null or the file is not a regular file, and
     * getResourceAsStream gives null when that resource is absent too.
     */
    private static InputStream openTypesFile() throws IOException {
        if (Design.dmInternalsDistDir != null) {
            File file = new File(new File(Design.dmInternalsDistDir, MDConfiguration.getDefaultInstance().get(MDConfiguration.PATH_TYPES)),
                    TYPES_FILE);
            if (file.isFile()) {
                return new FileInputStream(file);
            }
        }
        return LogicalDataTypesReader.class.getClassLoader().getResourceAsStream(TYPES_RESOURCE);
    }

    private static final Logger LOGGER = new Logger(LogicalDataTypesReader.class);
}
