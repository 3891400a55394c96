/*
 * Keeps the modeler's settings in one shared, sorted map from string keys to string values. The
 * values cover the relative folder name for each kind of model object, display names, date
 * patterns, XML output options and class names of objects to create. The constructor fills the
 * defaults through initMap, and get, put and loadStringValues read or change entries afterwards.
 * Three static formatters are built from the default date patterns while the class loads, and they
 * serve timeToString and stringToTime. getObject turns a prefixed key into a new object of the
 * class its value names, and createDefaultFile, writeMap and main write the map out through
 * inherited storage methods.
 */
package oracle.dbtools.crest.model;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import oracle.dbtools.crest.model.persistence.ConfigurationFileLoader;
import oracle.dbtools.crest.util.logging.Logger;

/**
 * Reading and writing the map is left to the inherited ConfigurationFileLoader methods loadProps,
 * storeMap and writePropertyFile. This class supplies the keys, the defaults and the lookups.
 */
public class MDConfiguration extends ConfigurationFileLoader implements Serializable {


	//---- Property names/keys for pathes and filenames
    public static final String PATH_BASE_FILE = "defaultFilePath";

    // Base folder for the properties
    public static final String PATH_BASE_PROPERTIES = "defaultPropertiesPath";

    /**
     * Each PATH_ key maps in initMap to a short folder name. The old and new storage keys are kept
     * apart, so "storage" and "phys" can both be looked up.
     */
    public static final String PATH_OLD_REL_STORAGE = "oldstoragePath";

    // -- General Design Model Objects Properties --------------------------------------------------------------------------

    public static final String PATH_REL_STORAGE = "storagePath";

    public static final String PATH_REL_ENTITY = "entityPath";
    public static final String PATH_REL_RELATION = "relationPath";
    public static final String PATH_REL_INHERITANCE = "inheritancePath";
    public static final String PATH_REL_ARC = "arcPath";
    public static final String PATH_REL_NOTE = "notePath";

    public static final String PATH_REL_DOMAIN = "domainPath";
    public static final String PATH_RDBMS_SITES_REL_DOMAIN = "rdbmsSitePath";
    public static final String PATH_REL_LOGICAL_TYPE = "logtypePath";
    public static final String PATH_TYPES = "typesPath";;

    public static final String PATH_REL_TABLE = "tablePath";
    public static final String PATH_REL_FKEY = "fkeyPath";
    public static final String PATH_DF_PROCESS = "processPath";
    public static final String PATH_DF_AGENT = "agentPath";
    public static final String PATH_DF_STORE = "storePath";
    public static final String PATH_DF_FLOW = "flowPath";
    public static final String PATH_DF_EVENT = "eventPath";
    public static final String PATH_DF_EXT_DATA = "extDataPath";
    public static final String PATH_DF_REC_STRUCTURE = "recordStructurePath";
    public static final String PATH_DF_INFOSTRUCTURE = "infoStructurePath";
    public static final String PATH_DF_ROLE = "rolePath";

    public static final String PATH_REL_TABLEVIEW = "tableViewPath";
    public static final String PATH_REL_INDEX = "indexPath";

    // multidimensional model
    public static final String PATH_MD_CUBE = "cubePath";
    public static final String PATH_MD_SLICE = "slicePath";
    public static final String PATH_MD_SQLTOAW = "sqltoawPath";
    public static final String PATH_MD_DIMENSION = "dimensionPath";
    public static final String PATH_MD_HIERARCHY = "hierarchyPath";
    public static final String PATH_MD_LEVEL = "levelPath";
    public static final String PATH_MD_ROLLUPLINK = "rolluplinkPath";
    public static final String PATH_MD_RAGGEDHLINK = "raggedhlinkPath";
    public static final String PATH_MD_MEASURE = "measurePath";
    public static final String PATH_MD_LINK = "linkPath";
    public static final String PATH_MD_SEL_CRITERIA = "selcriteriaPath";
    public static final String PATH_MD_FE_JOINS = "feJoinsPath";
    public static final String PATH_MD_MEASUREFOLDER = "measureFolderPath";

    public static final String PATH_REL_SCHEMA = "schemaPath";
    //datatypes
    public static final String   PATH_DT_DISTINCT_TYPE                  = "distincttypePath";
    public static final String   PATH_DT_STRUCTURED_TYPE                = "structuredtypePath";
    public static final String   PATH_DT_COLLECTION_TYPE                = "collectiontypePath";

    //BIPartyDocument
    public static final String 	PATH_BI_DOCUMENT							= "docPath";
    public static final String 	PATH_BI_PARTY								= "partyPath";
	public static final String 	PATH_BI_CONTACT								= "contactPath";
	public static final String 	PATH_BI_PHONE 								= "phonePath";
	public static final String 	PATH_BI_EMAIL								= "emailPath";
	public static final String 	PATH_BI_LOCATION 							= "locationPath";
	public static final String 	PATH_BI_URL 								= "urlPath";

    public static final	String	APPLICATION_NAME							= "appName";

	public static final	String	DATEONLY_FORMAT								= "dateonlyformat";
	public static final	String	TIMESTAMP_FORMAT							= "dateformat";
	public static final	String	TIMESTAMP_FORMAT_TZ							= "dateformatTZ";

	public static final	String	NAME_PHYS_DESIGN							= "namePhysDesign";
	public static final	String	NAME_LOG_DESIGN							    = "nameLogDesign";
	public static final	String	NAME_DF_DESIGN								= "nameDFDesign";

	public static final String  TYPE_SYSTEM_OUT =  "enable.system.out";


	public static final String TEST_WRITE_TIMEOUT = "test.write.timeout";

	public static final String XML_DOCUMENTTYPE = "xml.documenttype";
	public static final String XML_PRETTY_PRINT = "xml.prettyprint";

	public static final String PATH_REL_RDBMSTYPES = "knownRdbmsTypes";
	public static final String OBJECT_ETL4ALL_INTEGRATION_MANAGER = "object.atl4allintegrationmanager";
	public static final String OBJECT_WORDMAPPER = "object.wordmapper";
	public static final String PREFIX_OBJECT = "object.";
	public static final String PREFIX_PLUGIN = "plugin.";

    /**
     * This initializer must stay above the formatter fields. Static fields initialize in textual
     * order, so if the formatters came first, assigning null here would drop the instance they had
     * just created, and a second instance would be built later.
     */
    private static MDConfiguration instance = null;

    /**
     * A TreeMap keeps keys in ascending order, and getNamesStartingWith relies on that order. A
     * key with no entry reads back as null from get.
     */
    private Map stringMap = new TreeMap();
    /**
     * Filled only by putObject and loadObjectValues.
     */
    private Map classNameMap = new TreeMap();



    /**
     * The pattern comes from the built-in defaults, because getDefaultInstance runs here during
     * class loading, before any values can be loaded. A later put or loadStringValues on a date
     * key does not change these formatters.
     */
    public static final SimpleDateFormat DATEONLY_FORMATTER = new SimpleDateFormat(getDefaultInstance().get(DATEONLY_FORMAT));

    public static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat(getDefaultInstance().get(TIMESTAMP_FORMAT));

    /**
     * Shared by timeToString and stringToTime. Those methods set this formatter's time zone before
     * each use, so a zone set by one call carries over until the next call sets it again.
     */
    public static final SimpleDateFormat DATE_FORMATTER_TZ = new SimpleDateFormat(getDefaultInstance().get(TIMESTAMP_FORMAT_TZ));


    private static final Logger LOGGER      =   new Logger(MDConfiguration.class);






    /**
     * Private, so outside this class only getDefaultInstance hands out an instance. main and the
     * static initializers are inside the class and can still reach it.
     */
    private MDConfiguration() {
        super();
        initMap();
    }

    /**
     * Called from the constructor, so every instance starts with these defaults. A subclass
     * overriding it would run before its own fields are set.
     */
    protected void initMap() {
        stringMap.put(PATH_REL_DOMAIN, "domains");
        stringMap.put(PATH_RDBMS_SITES_REL_DOMAIN,"rdbms");
        // Two keys map to the same "rdbms" folder, so a lookup by either key gives the same name.
        stringMap.put(PATH_REL_RDBMSTYPES,"rdbms");
        stringMap.put(PATH_OLD_REL_STORAGE, "storage");
        stringMap.put(PATH_REL_STORAGE, "phys");
        stringMap.put(PATH_REL_LOGICAL_TYPE,"logtypes");
        stringMap.put(PATH_TYPES,"types");
        stringMap.put(PATH_REL_ENTITY, "entity");
        stringMap.put(PATH_REL_ARC, "arc");
        stringMap.put(PATH_REL_NOTE, "note");
        stringMap.put(PATH_REL_TABLE, "table");
        stringMap.put(PATH_REL_FKEY, "foreignkey");
        stringMap.put(PATH_REL_TABLEVIEW, "view");
        stringMap.put(PATH_REL_INDEX, "index");
        stringMap.put(PATH_REL_RELATION, "relation");
        stringMap.put(PATH_REL_INHERITANCE, "inheritance");
        stringMap.put(PATH_DF_PROCESS, "process");
        stringMap.put(PATH_DF_AGENT, "agent");
        stringMap.put(PATH_DF_STORE, "store");
        stringMap.put(PATH_DF_FLOW, "flow");
        stringMap.put(PATH_DF_EVENT, "event");
        stringMap.put(PATH_DF_EXT_DATA, "extdata");
        stringMap.put(PATH_DF_REC_STRUCTURE, "recordstructure");
        stringMap.put(PATH_DF_INFOSTRUCTURE, "infostructure");
        stringMap.put(PATH_DF_ROLE, "role");
        stringMap.put(PATH_MD_CUBE, "cube");
        stringMap.put(PATH_MD_SLICE, "slice");
        stringMap.put(PATH_MD_SQLTOAW, "sqltoaw");
        stringMap.put(PATH_MD_DIMENSION, "dimension");
        stringMap.put(PATH_MD_HIERARCHY, "hierarchy");
        stringMap.put(PATH_MD_LEVEL, "level");
        stringMap.put(PATH_MD_MEASURE, "measure");
        stringMap.put(PATH_MD_LINK, "link");
        stringMap.put(PATH_MD_ROLLUPLINK, "rolluplink");
        stringMap.put(PATH_MD_RAGGEDHLINK, "rhlink");
        stringMap.put(PATH_MD_SEL_CRITERIA, "selcriteria");
        stringMap.put(PATH_MD_FE_JOINS, "fejoins");
        stringMap.put(PATH_MD_MEASUREFOLDER, "measurefolder");

        stringMap.put(PATH_DT_DISTINCT_TYPE, "distincttype");
        stringMap.put(PATH_DT_STRUCTURED_TYPE, "structuredtype");
        stringMap.put(PATH_DT_COLLECTION_TYPE, "collectiontype");

        stringMap.put(PATH_BI_DOCUMENT, "document");
        stringMap.put(PATH_BI_PARTY, "party");
        stringMap.put(PATH_BI_CONTACT, "contact");
        stringMap.put(PATH_BI_PHONE, "phone");
        stringMap.put(PATH_BI_EMAIL, "email");
        stringMap.put(PATH_BI_LOCATION, "location");
        stringMap.put(PATH_BI_URL, "url");

        this.stringMap.put(APPLICATION_NAME, "Oracle SQL Developer Data Modeler");
		this.stringMap.put(DATEONLY_FORMAT, "yyyy-MM-dd");
		this.stringMap.put(TIMESTAMP_FORMAT, "yyyy-MM-dd HH:mm:ss");
		this.stringMap.put(TIMESTAMP_FORMAT_TZ, "yyyy-MM-dd HH:mm:ss zzz");

		stringMap.put(NAME_LOG_DESIGN, "Logical");
		stringMap.put(NAME_PHYS_DESIGN, "Relational");
		stringMap.put(NAME_DF_DESIGN, "DataFlow");

        this.stringMap.put(TYPE_SYSTEM_OUT, "enable");
        // Kept as a complete XML declaration string rather than separate version and encoding
        // settings.
        this.stringMap.put(XML_DOCUMENTTYPE, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        this.stringMap.put(XML_PRETTY_PRINT, "true");
		// This is the only default class entry. Its key has the "object." prefix, which getObject
		// requires.
		this.stringMap.put(OBJECT_WORDMAPPER,"oracle.dbtools.crest.model.design.WordMapper");

    }

    /**
     * Creates the instance on the first call and returns that same object on later calls. The
     * first call normally happens while the static formatters are initialized.
     */
    public static MDConfiguration getDefaultInstance() {
        if (instance == null) {
            instance = new MDConfiguration();
        }
        return instance;
    }

    /**
     * Hands the outside values and this instance's string map to the inherited loadProps.
     * Afterwards the entries are visible through get and getObject.
     */
    public void loadStringValues(Map values) {
        loadProps(values, stringMap);
    }

    /**
     * Same delegation as loadStringValues, but the target is classNameMap.
     */
    public void loadObjectValues(Map values) {
        loadProps(values, classNameMap);
    }

    /**
     * Returns null for an unknown key instead of throwing, so callers must handle a missing value.
     */
    public String get(String name) {
        return (String)stringMap.get(name);
    }

    public void put(String key, String name) {
        stringMap.put(key, name);
    }

    public static String timeToString(long value) {
        return timeToString(value, null);
    }

    /**
     * Formats with the zoned pattern and writes the zone's short name at the end. A null zone uses
     * the JVM default. An unrecognized zone ID is read by TimeZone.getTimeZone as GMT.
     */
    public static String timeToString(long value, String zone) {
        if(zone != null) {
            DATE_FORMATTER_TZ.setTimeZone(TimeZone.getTimeZone(zone));
        } else {
            DATE_FORMATTER_TZ.setTimeZone(TimeZone.getDefault());
        }
        return DATE_FORMATTER_TZ.format(new Date(value));
    }

    public static long stringToTime(String value) {
        return stringToTime(value, null);
    }

    /**
     * Tries the zoned pattern first. If that fails, it tries the pattern without a zone. If both
     * fail, it logs the error and returns 0, which is the same result as a string that parses to
     * the epoch.
     */
    public static long stringToTime(String value, String zone) {
        // The zone is reset on every call because parsing text that carries a zone can leave that
        // zone on the formatter's calendar. Without the reset, the next call would use whatever
        // zone the previous input set.
        if(zone != null) {
            DATE_FORMATTER_TZ.setTimeZone(TimeZone.getTimeZone(zone));
        } else {
            DATE_FORMATTER_TZ.setTimeZone(TimeZone.getDefault());
        }
        try {
            return DATE_FORMATTER_TZ.parse(value).getTime();
        } catch (ParseException x) {
            // fall back to the format without a time zone
            try {
                // A string with no zone fails the first parse and is read here in the given zone.
                // The same text read with "GMT+2" gives a value 7,200,000 ms smaller than with
                // "GMT".
                if(zone != null) {
                    DATE_FORMATTER.setTimeZone(TimeZone.getTimeZone(zone));
                } else {
                    DATE_FORMATTER.setTimeZone(TimeZone.getDefault());
                }
                return DATE_FORMATTER.parse(value).getTime();
            } catch (ParseException e) {
                // Only the second ParseException is logged. The first one is swallowed because the
                // fallback handles it.
                LOGGER.error("", e);
            }
        }

        return 0;
    }


    /**
     * Writes to classNameMap, not to the string map that get and put use.
     */
    public void putObject(String name, String qualifiedClassName) {
        classNameMap.put(name, qualifiedClassName);
    }

    /**
     * Looks the class name up in the string map and creates a fresh object on every call. The
     * prefix check runs before the missing-value check, so a key without the prefix throws even if
     * it has a value.
     */
    public Object getObject(String name) {
        String className = (String)stringMap.get(name);

        StringBuffer buffer = new StringBuffer();
        // For example, "object.wordmapper" passes this check, but "wordmapper" does not.
        if(!name.startsWith(PREFIX_OBJECT) && !name.startsWith(PREFIX_PLUGIN)) {
            buffer.append("Property should start with: ");
            buffer.append(PREFIX_OBJECT);
            buffer.append(" or ");
            buffer.append(PREFIX_PLUGIN);
            throw new RuntimeException(buffer.toString());
        }
        if(className == null) {
            buffer.append("Can not load object in MDConfiguration");
            buffer.append("MDConfiguration.getObject() no configuration for <");
            buffer.append(name);
            buffer.append(">");
            throw new RuntimeException(buffer.toString());
        }

        try {
            // Needs a public no-argument constructor. Each failure below only adds to the message,
            // and the single throw at the end turns every case into a RuntimeException.
            Class c = Class.forName(className);
            Object object = c.getConstructor().newInstance();
            return object;
        } catch (ClassNotFoundException e) {
            buffer.append("Can not find class named: <");
            buffer.append(className);
            buffer.append("> for MDConfiguration.getObject(), property: ");
            buffer.append(name);
            buffer.append(". Probably not in classpath.");
        } catch (InstantiationException e) {
            buffer.append("MDConfiguration.getObject() can not instantiate abstract class or interface: <");
            buffer.append(className);
            buffer.append(">.");
        } catch (IllegalAccessException e) {
            buffer.append("Class is not public or default constructor is not accessible for MDConfiguration.getObject() in <");
            buffer.append(className);
            buffer.append(">.");
        } catch (IllegalArgumentException e) {
            buffer.append(className);
            buffer.append(e.getMessage());
        } catch (InvocationTargetException e) {
            buffer.append(className);
            buffer.append(e.getMessage());
        } catch (NoSuchMethodException e) {
            buffer.append(className);
            buffer.append(e.getMessage());
        } catch (SecurityException e) {
            buffer.append(className);
            buffer.append(e.getMessage());
        }
        // Reached only when one of the catches has run, since a successful creation returns inside
        // the try block.
        throw new RuntimeException(buffer.toString());
    }

    /**
     * createNewFile simply returns false when the file already exists, so the map is still handed
     * to storeMap for that existing file. Any failure is logged and not rethrown.
     */
    protected void createDefaultFile(File directory) {
        File configFile = new File(directory, "modelconfig.properties");
        try {
            configFile.createNewFile();
            storeMap(stringMap, configFile);
        } catch (Exception e) {
            LOGGER.error("", e);
        }
    }

    /**
     * With only the defaults loaded, no key starts with "plugin.", so the iterator is empty until
     * loaded or put values add such keys.
     */
    public Iterator getPluginNames() {
        return getNamesStartingWith(PREFIX_PLUGIN);
    }

    /**
     * Copies the matching keys into a new list, so the returned iterator is unaffected by later
     * changes to the map. The keys come in the map's ascending key order.
     */
    protected Iterator getNamesStartingWith(String prefix) {
        Iterator it = stringMap.keySet().iterator();
        List list = new LinkedList();
        String key;
        while(it.hasNext()) {
            key = (String)it.next();
            if(key.startsWith(prefix)) {
                list.add(key);
            }
        }
        return list.iterator();
    }

    /**
     * An IOException is logged and not passed on, so the caller cannot tell whether the write
     * succeeded.
     */
    public void writeMap(Writer out) {
        try {
            storeMap(stringMap, out);
        } catch (IOException e) {
            LOGGER.error("MDConfiguration.writeMap(Writer)", e);
        }
    }

	 /**
	  * Builds its own instance instead of the shared one, so only the initMap defaults are written
	  * out by the inherited writePropertyFile.
	  */
	 public static void main(String[] args) {

        MDConfiguration inst = new MDConfiguration();

        inst.writePropertyFile();

	 }







}
