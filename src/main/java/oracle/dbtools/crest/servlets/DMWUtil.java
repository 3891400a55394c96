/*
 * Serves the web data modeler's requests. It reads which database objects and which import options
 * a request wants, from query parameters or a JSON body, and imports those objects into a fresh
 * in-memory Design through DBMExtractionHandlerOracle. It then streams the result back as JSON
 * details, generated DDL, an HTML report or a paged collection listing. Most entry points follow
 * the same order: getDesign, then processOptions into the design's Settings, then
 * getObjectToImport, then checkForExternalTables, then handler.generateDesign, and finally a
 * writer or transformer. Separate paths find foreign-key neighbours of tables through dictionary
 * queries, build DDL for edited objects and execute DDL scripts.
 */
package oracle.dbtools.crest.servlets;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReaderFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.crest.exports.ddl.DDLFileMaker;
import oracle.dbtools.crest.exports.ddl.SQLAnalyzer;
import oracle.dbtools.crest.imports.Token;
import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.imports.metadata.Dependencies;
import oracle.dbtools.crest.imports.metadata.DiagramProcessor;
import oracle.dbtools.crest.imports.metadata.SDWObjectDDL;
import oracle.dbtools.crest.imports.metadata.oracle.DBMExtractionHandlerOracle;
import oracle.dbtools.crest.imports.metadata.oracle.DBMS_MD_DDL_Extractor;
import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.Label;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.relational.TableSet;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.StorageDesignOracle;
import oracle.dbtools.crest.model.metadata.JSONObjToStreamTransformer;
import oracle.dbtools.crest.model.metadata.JSONToObjectTransformer;
import oracle.dbtools.crest.model.metadata.MDTransformationManager;
import oracle.dbtools.crest.model.metadata.MetaFileLoader;
import oracle.dbtools.crest.model.metadata.XMLTransformationManager;
import oracle.dbtools.crest.model.persistence.LogicalDataTypesReader;
import oracle.dbtools.crest.swingui.wizards.reports.ReportsGenerator;
import oracle.dbtools.crest.swingui.wizards.reports.StandardReportTemplate;
import oracle.dbtools.crest.util.logging.ImportLogger;
import oracle.dbtools.crest.util.options.Settings;
import oracle.dbtools.crest.util.string.StringUtilities;
import oracle.dbtools.rest.script.InputRecognitionException;
import oracle.dbtools.rest.script.InputRecognizer;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.ResponseFormat;
import oracle.dbtools.rest.script.model.ResponseFormatImpl;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.restsql.input.TextRecognizer;
import oracle.dbtools.restsql.response.JSONSQLWriter;
import oracle.dbtools.restsql.response.SQLResponseWriter;
import oracle.dbtools.restsql.runner.SQLExecutor;

/**
 * Holds only static members and one nested helper class. Each entry point takes an open Connection
 * plus the servlet request and response, and writes its output straight to the response. Most of
 * them log failures rather than throw them.
 */
@SuppressWarnings("unused")
public class DMWUtil {

    public static String CT_HTML = "text/html";

    public static String CT_CSS = "text/css";

    public static String CT_JSON = "application/json";

    /**
     * JSON content type with an explicit UTF-8 charset. executeDDL uses it, and so does
     * getEditedObjectDDL when it reports check-constraint errors for an apply request.
     */
    public static String CT_JSON_UTF8 = "application/json;charset=UTF-8";

    /**
     * Plain-text type with UTF-8, set on DDL responses and on the "not supported" messages from
     * the dependency methods.
     */
    public static String CT_TEXT = "text/plain;charset=UTF-8";

    public static String diagramPath = "/_sdw/modeler/diagrams";
    public static String metaDetailsCPath = "/_sdw/modeler/metadata_cp/details";
    public static String metaDDL_CPath = "/_sdw/modeler/metadata_cp/ddl";
    public static String metaDBMS_MD_DDL_CPath = "/_sdw/modeler/metadata_cp/mdddl";
    public static String metaReportCPath = "/_sdw/modeler/metadata_cp/report";

    /**
     * Before building a design, returnDetails, returnDDL, returnReport, returnDependenciesDetails
     * and processCollectionElements each assign this to the static Design.dmInternalsDistDir.
     */
    public static String webPath = "/WEB-INF/datamodeler";

    /**
     * Property name that the JSON transformers skip unless physical properties were requested. It
     * is added to the skip list or removed from it on each call.
     */
    public static String PHYS_PROPS = "physicalProperties";

    /**
     * Property name that both JSON transform methods always add to the skip list, so it never
     * appears in their output.
     */
    public static String LOCATIONS_AS_STRING = "locationsAsString";

    /**
     * Default page size for collection listings. Pagination links leave out the limit parameter
     * when the limit equals this value.
     */
    static int DEF_LIMIT = 20;
    
    /**
     * Maps an option key to the request parameter name that carries it. processDBMS_MD_Options
     * uses a key unchanged when it has no entry here.
     */
    public static final Map<String, String> PARAM_NAMES = DBMS_MD_DDL_Extractor.PARAM_NAMES;

    /**
     * Flag names. Each one is read both as a request parameter or JSON key and as the key of the
     * options map that processOptions applies to Settings.
     */
    static String FL_MODEL_DEF_ONLY = "basicDefinitionsOnly";
    static String FL_OBJECT_TYPES = "types";
    static String FL_PARTITIONS = "partitions";
    static String FL_TRIGGERS = "triggers";
    static String FL_SPATIAL = "spatial";
    static String FL_COMMENTS_RDBMS = "comments";
    static String FL_INCLUDE_DEFAULTS = "includeDefaultSettings";
    static String FL_STORAGE_DETAILS = "storage";
    static String FL_COLUMNS_ONLY = "columnsonly";
    static String FL_OBJECT_GRANTS = "obj_grants";
    static String FL_CONSTRAINTS = "constraints";

    /**
     * Flag names for object kinds and DDL-form choices. Several share their text with the
     * collection names below, so "tables" and "views" are both a flag and a collection.
     */
    static String FL_TABLES = "tables";
    static String FL_VIEWS = "views";
    static String FL_MVIEWS = "mviews";
    static String FL_MV_NN_NOTNULL_CONSRAINT = "mvnnconst";
    static String FL_MVLOGS = "mvlogs";
    static String FL_PROC = "proc";
    static String FL_FUNC = "func";
    static String FL_PACK = "pack";
    static String FL_SEQ = "seq";
    static String FL_SYN = "syn";
    static String FL_PSYN = "psyn";
    static String FL_DIM = "dim";
    static String FL_CLUST = "clust";
    static String FL_INDEXES = "indexes";
    static String FL_BYTESIZE = "bytesize";
    static String FL_FORM_OPTIONS = "formOptions";
    static String FL_INCL_SCHEMA = "showschema";
    static String FL_ALL_DEPENDENT = "all_dependent";
    static String FL_SYSTEM_GEN_NAMES = "systemNames";
    static String FL_USE_DBMETADATA_DDL = "useDBMetadataDDL";
    static String FL_QUOTED_IDENTIFIERS = "quoted";

    /**
     * Collection names as they appear in request paths, which are the keys of cmap. The upper-case
     * constants are dictionary object-type names handed to the extraction handler.
     */
    final static String TABLES = "tables"; // stands for tables and external tables
    final static String MVIEWS = "mviews";
    final static String MVIEW_LOGS = "mview_logs";
    final static String VIEWS = "views";
    final static String TYPES = "types";
    final static String SEQUENCES = "sequences";
    final static String PACKAGES = "packages";
    final static String SYNONYMS = "synonyms";
    final static String PROCEDURES = "procedures";
    final static String DB_LINKS = "db_links";
    final static String DB_LINK = "DB_LINK";
    final static String P_DB_LINKS = "public_db_links";
    final static String P_DB_LINK = "PUBLIC_DB_LINK";
    final static String FUNCTIONS = "functions";
    final static String CLUSTERS = "clusters";
    final static String CLUST = "clust";
    final static String DIMENSIONS = "dimensions";
    final static String DIM = "dim";
    final static String INDEXES = "indexes";
    final static String INDEX = "INDEX";
    final static String TRIGGER = "TRIGGER";
    final static String TRIGGERS = "triggers";
    final static String TABLE = "TABLE";
    final static String PSYNONYMS = "public_synonyms";
    final static String MATERIALIZED_VIEWS = "materialized_views";
    final static String MATERIALIZED_VIEW = "MATERIALIZED_VIEW";
    final static String PACKAGE = "PACKAGE";
    final static String FUNCTION = "FUNCTION";
    final static String MATERIALIZED_VIEW_LOG = "MATERIALIZED_VIEW_LOG";
    final static String PROCEDURE = "PROCEDURE";
    final static String SYNONYM = "SYNONYM";
    
    /**
     * Pseudo-collection that processCollectionElements answers with the table handler's
     * key-provider listing, before any object lookup runs.
     */
    final static String KEY_PROVIDERS = "key_providers";

    /**
     * One reader factory with an empty configuration, shared by every method that parses a JSON
     * request body.
     */
    private static final JsonReaderFactory JSON = Json.createReaderFactory(Collections.<String, Object>emptyMap());

    /**
     * Maps a collection name to a dictionary object type. Keys are case-sensitive. Some types have
     * more than one key: synonyms and public_synonyms both give SYNONYM, db_links and
     * public_db_links both give DB_LINK, and clust and dim are short aliases for clusters and
     * dimensions.
     */
    static Map<String, String> cmap = new TreeMap<String, String>();

    /**
     * Both lists are filled once in the static block below. The collections list holds every
     * collection name that may be followed by an element name.
     */
    static List<String> ns_collections = new ArrayList<String>(); // non schema collections e.g. links
    static List<String> collections = new ArrayList<String>(); // can accept /elemet

    static {
        // A collection missing from this map yields a null object type. processTableDependencies
        // then refuses the request, while processCollectionElements passes the null type on to the
        // handler.
        cmap.put(TABLES, TABLE);
        cmap.put(MVIEWS, MATERIALIZED_VIEW);
        cmap.put(VIEWS, "VIEW");
        cmap.put(TYPES, "OBJECT");
        cmap.put(SEQUENCES, "SEQUENCE");
        cmap.put(PROCEDURES, PROCEDURE);
        cmap.put(FUNCTIONS, FUNCTION);
        cmap.put(PACKAGES, PACKAGE);
        cmap.put(TRIGGERS, TRIGGER);
        cmap.put(SYNONYMS, "SYNONYM");
        cmap.put(PSYNONYMS, "SYNONYM");

        cmap.put(CLUSTERS, "CLUSTER");
        cmap.put(CLUST, "CLUSTER");
        cmap.put(DIMENSIONS, "DIMENSION");
        cmap.put(DIM, "DIMENSION");
        cmap.put(INDEXES, INDEX);

        cmap.put(DB_LINKS, DB_LINK);
        cmap.put(P_DB_LINKS, DB_LINK);
        cmap.put(MVIEW_LOGS, MATERIALIZED_VIEW_LOG);

        // Seventeen collection names are registered here. The short aliases clust and dim, the
        // mviews alias for materialized views, and key_providers are not among them.
        collections.add(TABLES);
        collections.add(VIEWS);
        collections.add(MVIEWS);
        collections.add(MVIEW_LOGS);
        collections.add(TYPES);
        collections.add(INDEXES);
        collections.add(SEQUENCES);
        collections.add(PROCEDURES);
        collections.add(FUNCTIONS);
        collections.add(PACKAGES);
        collections.add(TRIGGERS);
        collections.add(SYNONYMS);
        collections.add(PSYNONYMS);

        collections.add(DB_LINKS);
        collections.add(P_DB_LINKS);
        collections.add(DIMENSIONS);
        collections.add(CLUSTERS);

        // Database links are the only collection marked as not belonging to a schema.
        ns_collections.add(DB_LINKS);
    }

    /**
     * Returns true for true, yes, y, on or t, compared without case, and false for anything else,
     * including null and the empty string. For example "Y" gives true while "1" and "no" give
     * false.
     */
    static boolean getBoolean(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        boolean bval = false;
        try {
            bval = "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "y".equalsIgnoreCase(value)
                            || "on".equalsIgnoreCase(value) || "t".equalsIgnoreCase(value);
        } catch (Exception e) {
        }
        return bval;
    }

    /**
     * Returns def only when the value is null or empty. Any other text that is not true, yes, y or
     * on gives false even when def is true, so getBoolean("x", true) is false and getBoolean("",
     * true) is true. Unlike the one-argument form, "t" is not accepted.
     */
    public static boolean getBoolean(String value, boolean def) {
        if (value == null || value.isEmpty()) {
            return def;
        }
        boolean bval = def;
        try {
            bval = "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "y".equalsIgnoreCase(value)
                            || "on".equalsIgnoreCase(value);
        } catch (Exception e) {
        }
        return bval;
    }

    /**
     * Fills the options map from the request when the map is empty, then copies the flags into
     * settings when settings is given. A null map is replaced by a local one, so the flags still
     * reach settings but the caller gets no map back.
     */
    static void processOptions(Map<String, Boolean> options,
                    HttpServletRequest request, Settings settings) {

        if (options == null) {
            options = new Hashtable<String, Boolean>();
        }
        
        // A map that already holds entries, such as the one processJSONReqDetails returns, is
        // applied as it is and the request parameters are ignored.
        if (options.isEmpty()) {
            boolean bval = false;
            String value = request.getParameter(FL_MODEL_DEF_ONLY);
            bval =  getBoolean(value);
            options.put(FL_MODEL_DEF_ONLY, bval);

            value = request.getParameter(FL_OBJECT_TYPES);
            bval =  getBoolean(value);
            options.put(FL_OBJECT_TYPES, bval);

            value = request.getParameter(FL_PARTITIONS);
            bval =  getBoolean(value);
            options.put(FL_PARTITIONS, bval);

            // Indexes, constraints and views default to true when their parameter is absent. Every
            // other flag in this block defaults to false.
            value = request.getParameter(FL_INDEXES);
            bval =  getBoolean(value, true);
            options.put(FL_INDEXES, bval);

            value = request.getParameter(FL_CONSTRAINTS);
            bval =  getBoolean(value, true);
            options.put(FL_CONSTRAINTS, bval);

            value = request.getParameter(FL_VIEWS);
            bval =  getBoolean(value, true);
            options.put(FL_VIEWS, bval);

            value = request.getParameter(FL_TRIGGERS);
            bval =  getBoolean(value);
            options.put(FL_TRIGGERS, bval);

            value = request.getParameter(FL_SPATIAL);
            bval =  getBoolean(value);
            options.put(FL_SPATIAL, bval);

            value = request.getParameter(FL_STORAGE_DETAILS);
            bval =  getBoolean(value);
            options.put(FL_STORAGE_DETAILS, bval);

            value = request.getParameter(FL_COLUMNS_ONLY);
            bval =  getBoolean(value);
            options.put(FL_COLUMNS_ONLY, bval);

            value = request.getParameter(FL_OBJECT_GRANTS);
            bval =  getBoolean(value);
            options.put(FL_OBJECT_GRANTS, bval);

            value = request.getParameter(FL_SYSTEM_GEN_NAMES);
            bval =  getBoolean(value);
            options.put(FL_SYSTEM_GEN_NAMES, bval);

            value = request.getParameter(FL_COMMENTS_RDBMS);
            bval =  getBoolean(value);
            options.put(FL_COMMENTS_RDBMS, bval);

            value = request.getParameter(FL_QUOTED_IDENTIFIERS);
            bval =  getBoolean(value);
            options.put(FL_QUOTED_IDENTIFIERS, bval);

            // incl schema
            value = request.getParameter(FL_INCL_SCHEMA);
            bval =  getBoolean(value);
            options.put(FL_INCL_SCHEMA, bval);
        }

        // A null settings argument only fills the map, which is how returnDBMS_MD_DDL uses this
        // method.
        if (settings != null) {
            Boolean val = options.get(FL_MODEL_DEF_ONLY);
            // Basic-definitions mode switches off a fixed set of import and DDL settings. It also
            // ignores the partition, type, trigger, spatial, storage, columns-only and system-name
            // flags, which the else branch would otherwise apply.
            if (val != null && val) {
                settings.setImportPartitions(false);
                settings.setImportSecondaryTables(false);
                settings.setImportColumnDetails(false);
                settings.setImportSpatialProperties(false);
                settings.setImportTriggers(false);
                settings.setScanForUsedStructuredTypes(false);
                settings.setIncludeDefaultSettingsInDDL(false);
                settings.setIncludeStorageInDDL(false);
                settings.setIncludeTablespaceInDDL(false);
                settings.setIncludeLoggingInDDL(false);
                settings.setImportCommentsInRDBMS(false);

            } else {
                // Each flag changes settings only when its key is in the map. A JSON request in
                // basic-definitions mode stores none of these keys, so the design's defaults stay.
                val = options.get(FL_PARTITIONS);
                if (val != null) {
                    settings.setImportPartitions(val);
                }
                // One flag drives both importing object types and scanning for structured types in
                // use.
                val = options.get(FL_OBJECT_TYPES);
                if (val != null) {
                    settings.setImportObjectTypes(val);
                    settings.setScanForUsedStructuredTypes(val);
                }

                val = options.get(FL_TRIGGERS);
                if (val != null) {
                    settings.setImportTriggers(val);
                }
                val = options.get(FL_SPATIAL);
                if (val != null) {
                    settings.setImportSpatialProperties(val);
                }
                val = options.get(FL_STORAGE_DETAILS);
                if (val != null) {
                    settings.setIncludeStorageInDDL(val);
                }
                val = options.get(FL_COLUMNS_ONLY);
                if (val != null) {
                    settings.setImportColumnsOnly(val);
                }
                val = options.get(FL_SYSTEM_GEN_NAMES);
                if (val != null) {
                    settings.setIncludeSystemNames(val);
                }
            }
            // Comment, quoted-identifier and schema flags are applied in both modes. The comments
            // flag runs after the branch, so in basic-definitions mode a present comments key can
            // turn comment import back on. Example: when the map is filled from the request,
            // comments=true sets ImportCommentsInRDBMS false and then true again.
            val = options.get(FL_COMMENTS_RDBMS);
            if (val != null) {
                settings.setGenerateCommentsInRDBMS(val);
                settings.setImportCommentsInRDBMS(val);
            }
            val = options.get(FL_QUOTED_IDENTIFIERS);
            if (val != null) {
                settings.setUseQuotedIdentifiers(val);
            }
            val = options.get(FL_INCL_SCHEMA);
            if (val != null) {
                settings.setIncludeSchemaInDDL(val);
            }
        }
    }

    /**
     * Fills the options map for DBMS_METADATA-based DDL. def is the value used for any listed
     * parameter that is absent. With no formOptions parameter it stays true, so an omitted option
     * counts as on. With formOptions=true it becomes false, so only the options actually sent are
     * on.
     */
    static void processDBMS_MD_Options(Map options, HttpServletRequest request,
                    List<String> param_list) {
        boolean def = true; // used when the selection form is used
        boolean frm = false;
        String val = request.getParameter(FL_FORM_OPTIONS);// form based selection used
        if (val != null) {
            frm = DMWUtil.getBoolean(val);
            def = !frm;
        }
        if (options == null) {
            options = new Hashtable<String, Boolean>();
        }
        // As in processOptions, only an empty map is filled, and a null argument is replaced by a
        // local map the caller never sees.
        if (options.isEmpty()) {

            // formOptions is stored only when the request sent it.
            if (val != null) {
                options.put(FL_FORM_OPTIONS, frm);
            }

            // The not-null-constraint option for materialized views defaults to false, whatever
            // def is.
            val = request.getParameter(FL_MV_NN_NOTNULL_CONSRAINT);// used form non null consraints for mviews
            if (val != null) {
                options.put(FL_MV_NN_NOTNULL_CONSRAINT, DMWUtil.getBoolean(val));
            } else {
                options.put(FL_MV_NN_NOTNULL_CONSRAINT, false);
            }

            // Both the request lookup and the map key use the mapped parameter name. Example: a
            // key without a PARAM_NAMES entry is read from a request parameter of the same name.
            for (String par : param_list) {
                String par_name = PARAM_NAMES.get(par);
                if (par_name == null) {
                    par_name = par;
                }
                String value = request.getParameter(par_name);
                boolean bval = DMWUtil.getBoolean(value, def);
                options.put(par_name, bval);
            }
        }
    }

    /**
     * Builds an empty Design with logical types recreated and a relational design added and
     * selected. PK-change propagation is off, and the importing and loading flags are on.
     * allDetails=false turns partitions, triggers, the structured-type scan and spatial off.
     * allDetails=true turns partitions and the type scan on and takes triggers and spatial from
     * the arguments. Secondary tables are off in both cases.
     */
    static Design getDesign(boolean allDetails, boolean triggers, boolean spatial) {
        Design des = new Design();
        LogicalDataTypesReader lr = new LogicalDataTypesReader();
        lr.recreateLogicalTypes(des);
        RelationalDesign relModel = des.addRelationalDesign();
        des.setRelationalDesign(relModel);
        des.setPropagatePKChahges(false);
        des.setImporting(true);
        des.setLoading(true);

        Settings s = des.getSettings();
        if (!allDetails) {
            s.setImportPartitions(false);
            s.setImportTriggers(false);
            s.setScanForUsedStructuredTypes(false);
            s.setImportSpatialProperties(false);
            s.setImportSecondaryTables(false);
        } else {
            s.setImportPartitions(true);
            s.setImportTriggers(triggers);
            s.setScanForUsedStructuredTypes(true);
            s.setImportSpatialProperties(spatial);
            s.setImportSecondaryTables(false);
        }
        return des;
    }

    /**
     * Parses the request body as one JSON object. It appends the strings of its "tables", "views"
     * and "ext_tables" arrays to the caller's lists and returns an options map built from boolean
     * keys. It returns null only when the input stream cannot be obtained. A body that is not a
     * JSON object makes the reader throw, and this method does not catch that.
     */
    static Map processJSONReqDetails(List<String> tables, List<String> views, List<String> ext_tables,
                    HttpServletRequest request, Logger log) {
        Map<String, Boolean> options = null;

        ServletInputStream is = null;
        try {
            is = request.getInputStream();
        } catch (IOException e) {
            logError(log, "processJSONReqDetails() ", e);
        }
        if (is != null) {
            options = new Hashtable<String, Boolean>();
            JsonObject jo = JSON.createReader(is).readObject();
            JsonArray ja = jo.getJsonArray(TABLES);
            if (ja != null) {
                for (int i = 0; i < ja.size(); i++) {
                    String str = ja.getString(i);
                    tables.add(str);
                }
            }
            ja = jo.getJsonArray(VIEWS);
            if (ja != null) {
                for (int i = 0; i < ja.size(); i++) {
                    String str = ja.getString(i);
                    views.add(str);
                }
            }

            ja = jo.getJsonArray("ext_tables");
            if (ja != null) {
                for (int i = 0; i < ja.size(); i++) {
                    String str = ja.getString(i);
                    ext_tables.add(str);
                }
            }
            // A missing key reads as false. When basicDefinitionsOnly is true, only that flag,
            // quoted and useDBMetadataDDL are stored, so processOptions then leaves the other
            // settings unchanged.
            boolean mo = jo.getBoolean(FL_MODEL_DEF_ONLY, false);
            options.put(FL_MODEL_DEF_ONLY, mo);
            if (!mo) {
                boolean value;
                value = jo.getBoolean(FL_OBJECT_TYPES, false);
                options.put(FL_OBJECT_TYPES, value);

                value = jo.getBoolean(FL_PARTITIONS, false);
                options.put(FL_PARTITIONS, value);
                value = jo.getBoolean(FL_TRIGGERS, false);
                options.put(FL_TRIGGERS, value);

                value = jo.getBoolean(FL_SPATIAL, false);
                options.put(FL_SPATIAL, value);
                value = jo.getBoolean(FL_STORAGE_DETAILS, false);
                options.put(FL_STORAGE_DETAILS, value);

                value = jo.getBoolean(FL_SYSTEM_GEN_NAMES, false);
                options.put(FL_SYSTEM_GEN_NAMES, value);
                value = jo.getBoolean(FL_COMMENTS_RDBMS, false);
                options.put(FL_COMMENTS_RDBMS, value);
            }
            boolean value = jo.getBoolean(FL_QUOTED_IDENTIFIERS, false);
            options.put(FL_QUOTED_IDENTIFIERS, value);
            value = jo.getBoolean(FL_USE_DBMETADATA_DDL, false);
            options.put(FL_USE_DBMETADATA_DDL, value);
        }
        return options;
    }

    // -----------------------------------------------------------
    public static void logError(Logger log, String message, Throwable exception) {
        if (log != null) { // if null, nothing to log to
            log.log(Level.SEVERE, "DMWPlugin: " + message, exception);
        }
    }

    // -----------------------------------------------------------
    static List<DBObject> getDBobjects(String[] objs, String type) {
        List<DBObject> list = new ArrayList<DBObject>();

        if (objs != null) {
            for (String s : objs) {
                int ind = s.indexOf('.');
                if (ind > 0) {
                    String schema = s.substring(0, ind);
                    schema = Token.getName(schema);
                    String name = s.substring(ind + 1);
                    name = Token.getName(name);
                    list.add(new DBObject(true, name, type, schema));
                }
            }
        }
        return list;
    }

    // -----------------------------------------------------------
    static List<DBObject> getObjectToImport(Connection conn, HttpServletRequest request,
                    DBMExtractionHandlerOracle handler, List<String> tables, List<String> views, List<String> ext_tables, boolean skipViews,
                    Logger log) {
        List<DBObject> objects = new ArrayList<DBObject>();

        String[] jtables = null;
        String[] jviews = null;
        String[] jext_tables = null;
        // Converting to arrays lets a null list and an empty list be treated the same in the tests
        // below.
        if (tables != null) {
            jtables = tables.toArray(new String[] {});
        }
        if (views != null) {
            jviews = views.toArray(new String[] {});
        }
        if (ext_tables != null) {
            jext_tables = ext_tables.toArray(new String[] {});
        }
        // The substring test also matches content types with a charset suffix, such as
        // application/json;charset=UTF-8.
        if (request.getMethod().equalsIgnoreCase("POST") && request.getContentType().indexOf(CT_JSON) > -1) {
            objects.addAll(getDBobjects(jtables, TABLE));
            objects.addAll(getDBobjects(jext_tables, "EXTERNAL TABLE"));
            if (!skipViews) {
                objects.addAll(getDBobjects(jviews, "VIEW"));
            }
        } else if ((jtables == null || jtables.length <= 0) && (jext_tables == null || jext_tables.length <= 0)
                        && (skipViews || jviews == null || jviews.length <= 0)) {
            // Schema parameters take precedence. The "all" values are read only when no schema
            // parameter is present.
            String[] sch = request.getParameterValues("schema");
            if (sch == null) {
                sch = request.getParameterValues("all");//catch all schema they are not necessarily same as connect user
            }
            if (sch != null) {
                boolean vproc = true;
                boolean tproc = true;

                String rviews = request.getParameter("views");
                if (rviews == null) {
                    rviews = request.getParameter("VIEWS");
                }
                if (rviews != null) {
                    if ("NO".equalsIgnoreCase(rviews)) {
                        vproc = false;
                    }
                }
                // The views flag comes from this call alone. Absent means true, while "NO" and any
                // other value outside true, yes, y and on give false. The upper-case parameter
                // names are tried only when the lower-case ones are missing.
                vproc = getBoolean(rviews, true);

                rviews = request.getParameter("tables");
                if (rviews == null) {
                    rviews = request.getParameter("TABLES");
                }
                tproc = getBoolean(rviews, true);

                // Each schema name becomes a schema-level DBObject, and the handler lists every
                // table and view of those schemas.
                List list = new ArrayList();
                for (String s : sch) {
                    // should be schema
                    list.add(new DBObject(true, s));
                }
                // A failure is logged, and the objects added before it are kept.
                try {
                    if (tproc) {
                        objects.addAll(handler.getDBObjects(conn, list, TABLE));
                    }
                    if (vproc && !skipViews) {
                        objects.addAll(handler.getDBObjects(conn, list, "VIEW"));
                    }
                } catch (Exception e) {
                    logError(log, "getObjectToImport() ", e);
                }

            } else { // objects listed in the request parameters

                // Names taken from request parameters are also appended to the caller's lists, so
                // the caller ends up with the names that were actually used.
                String[] rtables = request.getParameterValues("table");
                if (rtables == null) {
                    rtables = request.getParameterValues("TABLE");
                }
                if (rtables != null) {
                    tables.addAll(Arrays.asList(rtables));
                }
                objects.addAll(getDBobjects(rtables, TABLE));

                rtables = request.getParameterValues("ext_table");
                if (rtables == null) {
                    rtables = request.getParameterValues("EXT_TABLE");
                }
                if (rtables != null) {
                    ext_tables.addAll(Arrays.asList(rtables));
                }
                objects.addAll(getDBobjects(rtables, "EXTERNAL TABLE"));

                if (!skipViews) {
                    String[] pviews = request.getParameterValues("view");
                    if (pviews == null) {
                        pviews = request.getParameterValues("VIEW");
                    }
                    if (pviews != null) {
                        views.addAll(Arrays.asList(pviews));
                    }
                    objects.addAll(getDBobjects(pviews, "VIEW"));
                }
            }
        } else {
         // Given names are used even when the request is not a JSON POST, as long as at least one
         // list is non-empty.
         objects.addAll(getDBobjects(jtables, TABLE));
         objects.addAll(getDBobjects(jext_tables, "EXTERNAL TABLE"));
         if (!skipViews) {
             objects.addAll(getDBobjects(jviews, "VIEW"));
    		}
        }
        return objects;
    }
    
 // -----------------------------------------------------------
    static List<DBObject> getObjectToImport(Connection conn, HttpServletRequest request,
                    DBMExtractionHandlerOracle handler, String[] jtables, String[] jviews, String[] jext_tables, Logger log) {

        List<String> tables = new ArrayList<String>();
        if (jtables != null) {
            tables.addAll(Arrays.asList(jtables));
        }
        List<String> views = new ArrayList<String>();
        if (jviews != null) {
            views.addAll(Arrays.asList(jviews));
        }
        List<String> ext_tables = new ArrayList<String>();
        if (jext_tables != null) {
            ext_tables.addAll(Arrays.asList(jext_tables));
        }
        return getObjectToImport(conn, request, handler, tables, views, ext_tables, false, log);
    }
    
    // -----------------------------------------------------------

    static List<DBObject> getDBObjects(List<Hlp> tables) {
        List<DBObject> list = new ArrayList<DBObject>();
        for (Hlp item : tables) {
            String type = item.type;
            if (type == null) {
                type = TABLE;
            }
            list.add(new DBObject(true, item.name, type, item.schema));
        }
        return list;
    }

    /**
     * Re-types TABLE objects that the dictionary lists as external tables to "EXTERNAL TABLE",
     * querying once per table with one prepared statement. Objects of other types are not touched.
     * An error is logged and ends the loop at the failing object, and the statement is closed in
     * finally.
     */
    static void checkForExternalTables(Connection conn, List<DBObject> objects, boolean dbaUser, Logger log) {

        PreparedStatement statement_ext = null;
        try {
            if (statement_ext == null) {
                // DBA users query the DBA view, and other users query the ALL view, which only
                // shows tables they can access.
                String sql = "select 1 from " + (dbaUser ? "DBA_EXTERNAL_TABLES" : "ALL_EXTERNAL_TABLES")
                                + " WHERE owner = ? AND table_name = ?";
                statement_ext = conn.prepareStatement(sql);
            }
            for (DBObject dbo : objects) {
                if (dbo.getType().equalsIgnoreCase(TABLE)) {
                    statement_ext.setString(1, dbo.getSchema());
                    statement_ext.setString(2, dbo.getName());
                    try (ResultSet rs_ext = statement_ext.executeQuery();) {
                        if (rs_ext != null) {
                            if (rs_ext.next()) {
                                dbo.setType("EXTERNAL TABLE");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logError(log, "checkForExternalTables() ", e);
        } finally {
            if (statement_ext != null) {
                try {
                    statement_ext.close();
                } catch (SQLException e) {
                }
            }
        }
    }

    /**
     * Writes the model objects as UTF-8 JSON using the stream transformer registered for Table.
     * The skip list always hides locationsAsString, and it hides physicalProperties unless
     * physProps is true. When no matching transformer is registered, nothing is written, although
     * the writer is still flushed.
     */
    static void transformObjectsToJson(HttpServletResponse response, List<List> objects, List<String> types, boolean physProps,
                    Logger log) {
        try {
            OutputStreamWriter osw = new OutputStreamWriter(response.getOutputStream(), "UTF-8");

            MDTransformationManager trMan = XMLTransformationManager.getInstance().getMDTransformationManager();
            MDTransformationManager.TrObjects trs = trMan.getTransformersFor(Table.class);
            if (trs != null) {
                if (trs.getFromObjectToJsonStreamTransformer() != null
                                && trs.getFromObjectToJsonStreamTransformer() instanceof JSONObjToStreamTransformer) {
                    // The default list is copied so that the additions and removals below never
                    // change the shared static list.
                    List<String> list = new ArrayList<String>(JSONObjToStreamTransformer.POPERTIES_TO_SKIP);
                    if (!physProps) {
                        if (!list.contains(PHYS_PROPS)) {
                            list.add(PHYS_PROPS);
                        }
                    } else {
                        list.remove(PHYS_PROPS);
                    }
                    list.add(LOCATIONS_AS_STRING);
                    ((JSONObjToStreamTransformer) trs.getFromObjectToJsonStreamTransformer()).transformFromListOfObjects(objects, types,
                                    osw, false, list);
                }
            }

            // The writer buffers, so this flush pushes the JSON out. The writer is not closed,
            // which leaves the response stream open.
            osw.flush();

        } catch (Exception e) {
            logError(log, "transformObjectsToJson() ", e);
        }
    }

    /**
     * Writes one object as JSON using the transformer registered for its runtime class, with the
     * same skip-list rules as the list form. When the object's design is in columns-only mode,
     * default values and the source-object, use and objectType properties are left out, and the
     * same flag is passed as skipClassName.
     */
    static void transformObjectToJson(HttpServletResponse response, Object object, String type, boolean physProps, Logger log) {
        try {
            OutputStreamWriter osw = new OutputStreamWriter(response.getOutputStream(), "UTF-8");

            MDTransformationManager trMan = XMLTransformationManager.getInstance().getMDTransformationManager();
            MDTransformationManager.TrObjects tr = trMan.getTransformersFor(object.getClass());
            if (tr != null) {
                if (tr.getFromObjectToJsonStreamTransformer() != null
                                && tr.getFromObjectToJsonStreamTransformer() instanceof JSONObjToStreamTransformer) {
                    List list = new ArrayList(JSONObjToStreamTransformer.POPERTIES_TO_SKIP);
                    if (!physProps) {
                        if (!list.contains(PHYS_PROPS)) {
                            list.add(PHYS_PROPS);
                        }
                    } else {
                        list.remove(PHYS_PROPS);
                    }
                    list.add(LOCATIONS_AS_STRING);
                    JSONObjToStreamTransformer xmltr = (JSONObjToStreamTransformer) tr.getFromObjectToJsonStreamTransformer();
                    
                    // The transformer comes from the shared manager, so its skipDefaults setting
                    // is saved here and restored in finally for later callers.
                    boolean skipDefaults = xmltr.isSkipDefaults();
                    
                    try {
                        boolean skipClassName = ((ModelIDObject)object).getDesign().getSettings().isImportColumnsOnly();
                        
                        if(object instanceof ModelIDObject && skipClassName) {
	                        xmltr.setSkipDefaults(true);
	                        
	                        list.add("sourceObjSchema");
	                        list.add("sourceObjName");
	                        list.add("use");
	                        list.add("objectType");
	                        
                        }
                        xmltr.transformFromObject(object, null, osw, false,skipClassName, list, true);
                    }
                    finally {
                    	xmltr.setSkipDefaults(skipDefaults);
                    }
                }
            }

            osw.flush();

        } catch (Exception e) {
            logError(log, "transformObjectsToJson() ", e);
        }
    }

    /**
     * Imports the requested tables and views with a minimal design and returns them as JSON under
     * "items". Request options are applied on top of getDesign's minimal settings.
     */
    static void returnDetails(Connection conn, HttpServletRequest request, HttpServletResponse response, String[] jtables,
                    String[] jviews, String[] jext_tables, Logger log) {
        Design.dmInternalsDistDir = webPath;
        MetaFileLoader.DMWEB = true;

        Design des = getDesign(false, false, false);
        boolean physProps = false;

        String phys = request.getParameter("physical");
        // Only "true", in any case, enables physical properties. Other true-like values such as
        // yes are not accepted here.
        if (phys != null && "true".equalsIgnoreCase(phys)) {
            physProps = true;
        }
        RelationalDesign relModel = des.getRelationalDesign();

        Map<String, Boolean> options = new Hashtable<String, Boolean>();
        // Request options are applied before the defaults below, which hold where the request
        // names no partitions or comments.
        processOptions(options, request, des.getSettings());
        // we need all partitions if physical properties are asked .
        if (physProps && request.getParameter(FL_PARTITIONS) == null) {
            // Partitions are part of the physical properties, so they are imported unless the
            // request set the partitions flag itself.
            des.getSettings().setImportPartitions(true);
        }
        if (request.getParameter(FL_COMMENTS_RDBMS) == null) {
            des.getSettings().setImportCommentsInRDBMS(true);// table comment is displayed in details
        }

        // The handler must be initialised on the connection before it can report the RDBMS site.
        DBMExtractionHandlerOracle handler = new DBMExtractionHandlerOracle(des);
        handler.init(conn);
        relModel.setSelectedRDBMSSite(handler.getRDBMSSite());

        StorageDesign sd = relModel.getStorageDesign();
        // The storage design is opened before import, so storage details have a place to go.
        sd.openStorageDesign();

        List objects = getObjectToImport(conn, request, handler, jtables, jviews, jext_tables, log);

        checkForExternalTables(conn, objects, handler.dbaUser, log);

        // An import failure is logged and whatever was imported is still returned.
        ImportLogger importLog = new ImportLogger();
        try {
            handler.generateDesign(conn, objects, importLog);
        } catch (Exception e) {
            logError(log, "returnDetails() ", e);
        }

        List<String> types = new ArrayList<String>();
        List<List> list2 = new ArrayList<List>();

        // One list holds the tables followed by the views, and the single type label "items" names
        // that list in the JSON.
        List l1 = new ArrayList();
        relModel.getTableSet().addAllElementsTo(l1);
        relModel.getTableViewSet().addAllElementsTo(l1);
        list2.add(l1);
        types.add("items"); // aliases
        transformObjectsToJson(response, list2, types, physProps, log);
    }

    /**
     * Imports the requested objects with full detail and writes the DDL generated by DDLFileMaker
     * as plain text, gzip-compressed when the client accepts it. options may come in already
     * filled, from a JSON body, in which case request parameters are ignored.
     */
    static void returnDDL(Connection conn, HttpServletRequest request, HttpServletResponse response, String[] jtables,
                    String[] jviews, String[] jext_tables, Map options, Logger log) {
        long start = System.currentTimeMillis();
        Design.dmInternalsDistDir = webPath;
        MetaFileLoader.DMWEB = true;

        Design des = getDesign(true, false, false);
        RelationalDesign relModel = des.getRelationalDesign();

        if (options == null) {
            options = new Hashtable<String, Boolean>();
        }
        processOptions(options, request, des.getSettings());

        DBMExtractionHandlerOracle handler = new DBMExtractionHandlerOracle(des);
        handler.init(conn);
        relModel.setSelectedRDBMSSite(handler.getRDBMSSite());

        // This cast needs the relational design's storage design to be the Oracle kind. DDL
        // generation for tables needs it opened.
        StorageDesignOracle sd = (StorageDesignOracle) relModel.getStorageDesign();// --get NPE if absent-set for table generation
        sd.openStorageDesign();

        List objects = getObjectToImport(conn, request, handler, jtables, jviews, jext_tables, log);
        checkForExternalTables(conn, objects, handler.dbaUser, log);

        ImportLogger importLog = new ImportLogger();
        try {
        	// JSON data-guide import is turned off before generation.
        	des.getSettings().setImportJSON_DataGuide(false);
            handler.generateDesign(conn, objects, importLog);
        } catch (Exception e) {
            logError(log, "returnDDL() ", e);
        }
        DDLFileMaker ddlFileMaker = new DDLFileMaker(des);
        // Users, roles and tablespaces are unmarked so the DDL script leaves them out.
        sd.clearMarkGenerateForUsersAndRoles();// users and roles need separate handling
        sd.clearMarkGenerateForTablespaces();// tablespaces need separate handling
        ddlFileMaker.setStorageDesign(sd);
        ddlFileMaker.generateDDLContent();

        long end = System.currentTimeMillis();

        // Compression is chosen when "gzip" appears anywhere in Accept-Encoding.
        String encoding = request.getHeader("Accept-Encoding");
        response.setContentType(CT_TEXT);

        String val = request.getParameter("timing");
        boolean timing = DMWUtil.getBoolean(val, false);

        if (encoding != null && encoding.indexOf("gzip") >= 0) {
            response.setHeader("Content-Encoding", "gzip");
            try {
                OutputStream o = response.getOutputStream();

                GZIPOutputStream gz = new GZIPOutputStream(o);

                if (timing) {
                    // Elapsed time is whole seconds from integer division, so 2500 ms prints
                    // "time: 2".
                    gz.write(("time: " + (end - start) / 1000 + "\n").getBytes(Charset.forName("UTF-8")));
                }

                gz.write(ddlFileMaker.getContent().getBytes(Charset.forName("UTF-8")));

                // finish writes the gzip trailer without closing the response stream.
                gz.finish();

            } catch (IOException e) {
                logError(log, "returnDDL() ", e);
            }
        } else {
            try {
                if (timing) {
                    response.getWriter().println("time: " + (end - start) / 1000);
                }
                response.getWriter().print(ddlFileMaker.getContent());
            } catch (IOException e) {
                logError(log, "returnDDL() ", e);
            }
        }
    }

    // ------------------------------------------------------------
    static void returnDBMS_MD_DDL(Connection conn, HttpServletRequest request, HttpServletResponse response, List<String> tables,
                    List<String> views, List<String> ext_tables, Map options, Logger log) {
        List<String> schemas = getSchemasToImport(request);

        if (options == null) {
            options = new Hashtable<String, Boolean>();
        }
        processOptions(options, request, null);

        // Without schema parameters, external table names are merged into the caller's table list,
        // which this call therefore changes.
        if (schemas == null) {
            tables.addAll(ext_tables);
        }
        DBMS_MD_DDL_Extractor extr = new DBMS_MD_DDL_Extractor();

        long start = System.currentTimeMillis();
        String ddl = extr.getDDL(conn, schemas, tables, views, options);

        long end = System.currentTimeMillis();

        String encoding = request.getHeader("Accept-Encoding");
        response.setContentType(CT_TEXT);
        String val = request.getParameter("timing");
        boolean timing = DMWUtil.getBoolean(val, false);

        if (encoding != null && encoding.indexOf("gzip") >= 0) {
            response.setHeader("Content-Encoding", "gzip");
            try {
                OutputStream o = response.getOutputStream();

                GZIPOutputStream gz = new GZIPOutputStream(o);

                if (timing) {
                    gz.write(("time: " + (end - start) / 1000 + "\n").getBytes());
                }
                gz.write(ddl.getBytes());

                gz.finish();

            } catch (IOException e) {
                logError(log, "returnDBMS_MD_DDL() ", e);
            }
        } else {
            try {
                if (timing) {
                    response.getWriter().println("time: " + (end - start) / 1000);
                }
                response.getWriter().print(ddl);
            } catch (IOException e) {
                logError(log, "returnDBMS_MD_DDL() ", e);
            }
        }
    }

    /**
     * Collects schema names from "all" and then "schema" parameters, URL-decoding each one as
     * UTF-8. Example: all=HR&schema=SCOTT gives [HR, SCOTT]. It returns null rather than an empty
     * list when neither parameter is present, and returnDBMS_MD_DDL checks for that null.
     */
    static List<String> getSchemasToImport(HttpServletRequest request) {
        List<String> list = null;
        String[] sch = request.getParameterValues("all");
        if (sch != null) {
            list = new ArrayList<String>();
            for (String name : sch) {
                try {
                    name = URLDecoder.decode(name, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                list.add(name);
            }
        }
        sch = request.getParameterValues("schema");
        if (sch != null) {
            if (list == null) {
                list = new ArrayList<String>();
            }
            for (String name : sch) {
                try {
                    name = URLDecoder.decode(name, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                list.add(name);
            }
        }

        return list;
    }

    // --------------------------------------------------------------------------------

    public static void returnSchemaReport(Connection conn, HttpServletRequest request, HttpServletResponse response, String schema) {
        String val = request.getParameter("diagram");
        boolean inclDiagram = DMWUtil.getBoolean(val, true);
        val = request.getParameter("toc");
        boolean inclTOC = DMWUtil.getBoolean(val, true);
        val = request.getParameter("tables");
        boolean inclTables = DMWUtil.getBoolean(val, true);
        val = request.getParameter("views");
        boolean inclViews = DMWUtil.getBoolean(val, false);
        val = request.getParameter("comments");
        boolean inclComments = DMWUtil.getBoolean(val, true);

        val = request.getParameter("dmwdef");
        boolean dmwdef = DMWUtil.getBoolean(val, true);
        response.setContentType(CT_HTML);
        try {
            DiagramProcessor.returnSchemaReport(conn, response.getOutputStream(), inclTOC, inclTables, inclViews, dmwdef, inclDiagram,
                            inclComments, schema);
        } catch (IOException e) {
            oracle.dbtools.crest.util.logging.Logger.error(e);
        }
    }
    
    
    // -----------------------------------------------------------
    static void returnReport(Connection conn, HttpServletRequest request, HttpServletResponse response, List<String> tables, List<String> views, List<String> ext_tables, Logger log) {
        Design.dmInternalsDistDir = webPath;
        MetaFileLoader.DMWEB = true;

        Design des = getDesign(false, false, false);
        RelationalDesign relModel = des.getRelationalDesign();

        des.getSettings().setImportColumnDetails(false);
        des.getSettings().setImportCommentsInRDBMS(true); // table comment is displayed in details and report
        DBMExtractionHandlerOracle handler = new DBMExtractionHandlerOracle(des);
        handler.init(conn);
        relModel.setSelectedRDBMSSite(handler.getRDBMSSite());

        StorageDesign sd = relModel.getStorageDesign();
        sd.openStorageDesign();

        List objects = getObjectToImport(conn, request, handler, tables, views, ext_tables, false, log);

        ImportLogger importLog = new ImportLogger();
        try {
            handler.generateDesign(conn, objects, importLog);
        } catch (Exception e) {
            logError(log, "returnReport() ",e);
        }


        response.setContentType("text/html");
        try {
            // Enables descriptions, quantitative info, columns, column comments, constraints,
            // foreign keys in both directions, and indexes.
            StandardReportTemplate srt = new StandardReportTemplate(" ", null, "0", true);
            srt.setUseDescriptionInfo(true);
            srt.setUseQuantitativeInfo(true);
            srt.setUseTableColumns(true);
            srt.setUseTableColumnsComments(true);
            srt.setUseTableConstraints(true);
            srt.setUseTableFKReferredFrom(true);
            srt.setUseTableFKReferringTo(true);
            srt.setUseTableIndexes(true);
            HashMap<String, Object> extraParams = new HashMap<String, Object>();
            extraParams.put("out_format", "HTML");
            extraParams.put("reportCustomFilenName", "all_tables" + System.currentTimeMillis());
            extraParams.put("reportCaption", " ");
            extraParams.put("reportCustomFilenName", "all_tables" + System.currentTimeMillis());
            extraParams.put("report_template", srt);
            

            String val = request.getParameter("diagram");
            boolean inclDiagram = DMWUtil.getBoolean(val, true);
            
            val = request.getParameter("toc");
            boolean inclTOC = DMWUtil.getBoolean(val, true);

            val = request.getParameter("tables");
            boolean inclTables = DMWUtil.getBoolean(val, true);

            val = request.getParameter("views");
            boolean inclViews = DMWUtil.getBoolean(val, true);

            val = request.getParameter("dmwdef");
            boolean dmwdef = DMWUtil.getBoolean(val, true);
            
            
            ReportsGenerator g = new ReportsGenerator();
            extraParams.put("cssFiles", "osddm_main.css");
            extraParams.put("addTables", inclTables);
            extraParams.put("addViews", inclViews);

            List list = new ArrayList();
            relModel.getTableSet().addAllElementsTo(list);

            // A non-empty view list switches the report to the Label type and adds the views after
            // the tables. Otherwise the report covers tables only.
            if (views != null && views.size() > 0) {
                // add tables and views
                relModel.getTableViewSet().addAllElementsTo(list);
                g.createReport(Label.class, relModel, list, extraParams, response.getOutputStream(), null, inclTOC, dmwdef, null);

            } else {
                g.createReport(Table.class, relModel, list, extraParams, response.getOutputStream(), null, inclTOC, dmwdef, null);
            }
        } catch (IOException e) {
            logError(log, "returnReport() ", e);
        }
    }

    // ----------------------------------------------------------------------------------
    public static class Hlp {
        String schema;
        String name;
        String type;

        Hlp(String schema, String name) {
            this.schema = schema;
            this.name = name;
        }

        @Override
        public String toString() {
            return getLongName();
        }

        /**
         * Gives "SCHEMA.NAME", the key used to remove duplicates in sets and maps. No quoting is
         * applied, and a null schema gives "null.NAME".
         */
        public String getLongName() {
            return this.schema + "." + this.name;
        }
    }

    // ----------------------------------------------------------------------------------
    static void processTableDependenciesStarSchema(Connection conn, HttpServletRequest request, HttpServletResponse response, String schema,
                    String collection, String item, Logger log) {
        String objtype = cmap.get(collection);
        if (objtype == null || !(TABLES.equals(collection) || VIEWS.equals(collection))) { // only tables and views
            try {
                response.setContentType(CT_TEXT);
                response.getWriter().append("DMWeb - dependencies for ").append(collection).append(" are not supported ")
                                .append(request.getContextPath() + "---" + request.getRequestURL());
            } catch (IOException e) {
                logError(log, "processTableDependenciesStarSchema() ", e);
            }
            return;
        }
        if (item != null && !item.isEmpty()) { // single item
            try {
                OutputStream os = response.getOutputStream();
                BufferedWriter osw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                Dependencies.processTableDependenciesStarSchema(conn, osw, schema, item);
            } catch (IOException e) {
                logError(log, "processTableDependenciesStarSchema() ", e);
            }
        }
    }

    /**
     * Looks up dependencies for a single item, with no preset object list.
     */
    static void processTableDependencies(Connection conn, HttpServletRequest request, HttpServletResponse response, String schema,
                    String collection, String item, Logger log) {
        processTableDependencies(conn, request, response, schema, collection, item, log, null);
    }

    // ----------------------------------------------------------------------------------
    static void processTableDependencies(Connection conn, HttpServletRequest request, HttpServletResponse response, String schema,
                    String collection, String item, Logger log, List<Hlp> objects) {
        String objtype = cmap.get(collection);

        List<Hlp> items = null;

        if (objects != null && objects.size() != 0) {
            items = new ArrayList(objects);
        } else {
            // Without a preset list, only the "tables" collection is accepted.
            if (objtype == null || !(TABLES.equals(collection))) { // only tables
                try {
                    response.setContentType(CT_TEXT);
                    response.getWriter().append("DMWeb - dependencies for ").append(collection).append(" are not supported ")
                                    .append(request.getContextPath() + "---" + request.getRequestURL());
                } catch (IOException e) {
                    logError(log, "processTableDependencies() ", e);
                }
                return;
            }

            items = new ArrayList<Hlp>();

            if (item != null && !item.isEmpty()) { // single item
                items.add(new Hlp(schema, item));
            }
        }

        // When no starting table exists, nothing at all is written to the response.
        if (items.size() > 0) {
            List<Hlp> list = new ArrayList<Hlp>();
            StringBuilder sb = new StringBuilder();
            // constr_join pairs each foreign key with the table of the constraint it references.
            // The first branch returns tables that reference the given table. The second returns
            // tables the given table references. The union removes duplicate rows.
            sb.append("with constr_join as \n");
            sb.append("  ( \n");
            sb.append("    select a.owner, \n");
            sb.append("      a.table_name, \n");
            sb.append("      a.CONSTRAINT_NAME, \n");
            sb.append("      a.R_OWNER, \n");
            sb.append("      a.R_CONSTRAINT_NAME, \n");
            sb.append("      B.TABLE_NAME as R_Table_name \n");
            sb.append("    from ALL_CONSTRAINTS a, \n");
            sb.append("      ALL_CONSTRAINTS b \n");
            sb.append("    where A.R_OWNER = B.OWNER \n");
            sb.append("      and A.R_CONSTRAINT_NAME = B.CONSTRAINT_NAME \n");
            sb.append("  ) \n");
            sb.append("select owner, \n");
            sb.append("  table_name \n");
            sb.append("from constr_join b \n");
            sb.append("where b.R_OWNER = ? \n");
            sb.append("  and B.R_TABLE_NAME = ? \n");
            sb.append("union \n");
            sb.append("select R_OWNER, \n");
            sb.append("  R_TABLE_NAME \n");
            sb.append("from constr_join a \n");
            sb.append("where a.owner = ? \n");
            sb.append("  and a.table_name = ?");

            String sql = sb.toString();
            HashSet<String> set = new HashSet<String>();
            // The counter rises for every row returned while it is at most 100, duplicates
            // included. Once it passes 100, further related rows are read but ignored. The
            // starting tables are always added and are not counted.
            int count = 1; // caps the number of related objects collected
            try (PreparedStatement ps = conn.prepareStatement(sql); ) {
                for (Hlp ihlp : items) {
                    // Only the starting entries are queried, so neighbours of neighbours are not
                    // followed. A starting entry already seen as a neighbour of an earlier one is
                    // not queried again.
                    if (!set.contains(ihlp.getLongName())) {
                        set.add(ihlp.getLongName());
                        list.add(ihlp);
                        ps.setString(1, ihlp.schema);
                        ps.setString(2, ihlp.name);
                        ps.setString(3, ihlp.schema);
                        ps.setString(4, ihlp.name);

                        try (ResultSet rs = ps.executeQuery();) {
                            if (rs != null) {
                                while (rs.next()) {
                                    String sch = rs.getString(1);
                                    String name = rs.getString(2);
                                    Hlp hlp = new Hlp(sch, name);
                                    if (count <= 100) {
                                        if (!set.contains(hlp.getLongName())) {
                                            list.add(hlp);
                                            set.add(hlp.getLongName());
                                        }
                                        count++;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                // On an SQL error, the tables collected so far are still imported and returned.
                logError(log, "processTableDependencies() ", e);
            }

            try {
                List<DBObject> nobjects = getDBObjects(list);
                returnDependenciesDetails(conn, request, response, nobjects, log);
            } catch (Exception e) {
                logError(log, "processTableDependencies() ", e);
            }

        }
    }

    // ------------------------------------------------------------
    static void returnDependenciesDetails(Connection conn, HttpServletRequest request, HttpServletResponse response, List<DBObject> objects,
                    Logger log) {
        {
            Design.dmInternalsDistDir = webPath;
            MetaFileLoader.DMWEB = true;

            Design des = getDesign(false, false, false);
            boolean physProps = false;// do not expose

            RelationalDesign relModel = des.getRelationalDesign();
            DBMExtractionHandlerOracle handler = new DBMExtractionHandlerOracle(des);
            handler.init(conn);
            checkForExternalTables(conn, objects, handler.dbaUser, log);
            relModel.setSelectedRDBMSSite(handler.getRDBMSSite());

            StorageDesign sd = relModel.getStorageDesign();
            sd.openStorageDesign();

            ImportLogger importLog = new ImportLogger();
            try {
                handler.generateDesign(conn, objects, importLog);
            } catch (Exception e) {
                logError(log, "returnDependenciesDetails() ", e);
            }
            TableSet ts = relModel.getTableSet();
            List<String> types = new ArrayList<String>();
            List<List> list2 = new ArrayList<List>();
            List l1 = new ArrayList();
            ts.addAllElementsTo(l1);
            list2.add(l1);

            types.add("items"); // aliases

            // A size mismatch means some objects were not imported as tables. Example: 3 objects
            // yield 2 tables, so the one without a matching table is imported again as a VIEW.
            if (ts.size() != objects.size()) { // there are views
                List views = new ArrayList();
                for (DBObject dbo : objects) {
                    Table table = ts.getBySchemaAndName(dbo.getSchema(), dbo.getName());
                    if (table == null) {
                        views.add(new DBObject(true, dbo.getName(), "VIEW", dbo.getSchema()));
                    }
                }
                if (views.size() > 0) {
                    try {
                        handler.generateDesign(conn, views, importLog);
                    } catch (Exception e) {
                        logError(log, "returnDependenciesDetails() ", e);
                    }

                    // l1 is the same list already placed in list2, so the views added here appear
                    // in the JSON.
                    relModel.getTableViewSet().addAllElementsTo(l1);
                }
            }

            transformObjectsToJson(response, list2, types, false, log);
        }
    }

    // ----
    static String getCollectionPaginationLinks(String baseURL, int countOfObjects, int offset, int limit, String param, String schema,
                    String collType, boolean queryBasedLinks) {
        String url = baseURL;
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        // In query-based links, the trailing slash removed above is put back.
        if (queryBasedLinks && !url.endsWith("/")) {
            // for query items we need to add /
            url = url + "/";
        }
        String firstURL = url;
        String pl_url = url;
        if (param != null && !param.isEmpty()) {
            url = url + "?" + param + "&";
            pl_url = pl_url + "?" + param;
        } else {
            url = url + "?";
        }
        // In query-based links, schema and collection are added as query parameters, but only when
        // both are non-empty.
        if (queryBasedLinks && schema != null && !schema.isEmpty() && collType != null && !collType.isEmpty()) {
            url = url + "schema=" + schema + "&collection=" + collType + "&";
            if (!pl_url.endsWith("&")) {
                pl_url = pl_url + "?";
            }
            pl_url = pl_url + "schema=" + schema + "&collection=" + collType;
        }
        int count = countOfObjects;

        // "links": [
        // {"rel": "next","href": "http://www.example.com/demo/ords/hr/employees/?limit=3&offset=3"},
        // {"rel": "prev","href": "http://www.example.com/demo/ords/hr/employees/?offset=0&limit=3"}
        // {"rel": "first","href":"http://www.example.com/demo/ords/hr/employees/?limit=3"}],

        boolean lcomma = false;
        boolean first = true;

        String res = "";
        // The first link appears only when the offset is past the first page.
        if (offset > 0) {
            res = res + "{\"rel\":\"first\",";

            if (limit == DEF_LIMIT) {
                res = res + "\"href\":\"" + pl_url + "\"}";
            } else {
                res = res + "\"href\":\"" + url + "limit=" + limit + "\"}";
            }

            lcomma = true;
        }

        // A limit of zero or less gives neither a prev nor a next link.
        if (limit > 0) {
            if (offset - limit >= 0) {
                if (lcomma) {
                    res = res + ",";
                }

                int prev = offset - limit;

                res = res + "{\"rel\":\"" + "prev" + "\",";

                if (limit == DEF_LIMIT) {
                    res = res + "\"href\":\"" + url + "offset=" + prev + "\"" + "}";
                } else {
                    res = res + "\"href\":\"" + url + "offset=" + prev + "&limit=" + limit + "\"}";
                }

                lcomma = true;
            }

            // A next link is added whenever the page is full. An exactly full last page therefore
            // still links to an empty next page.
            if (count >= limit) {
                if (lcomma) {
                    res = res + ",";
                }
                int next = offset + limit;

                res = res + "{\"rel\":\"" + "next" + "\",";

                if (limit == DEF_LIMIT) {
                    res = res + "\"href\":\"" + url + "offset=" + next + "\"" + "}";
                } else {
                    res = res + "\"href\":\"" + url + "offset=" + next + "&limit=" + limit + "\"}";
                }
                lcomma = true;
            }
        }
        return res;
    }

    /**
     * Returns DDL for a new or changed object described by the JSON body. A supported type is
     * required. For tables, check constraints are validated first, and when they fail the errors
     * are written to the response and an empty string is returned. With both schema and name the
     * result is comparison DDL, otherwise create DDL. Failures return "--error".
     */
    public static String getEditedObjectDDL(Connection conn, HttpServletRequest request, HttpServletResponse response, Logger log) {
        String type = request.getParameter("type");
        if (!SDWObjectDDL.isSupportedType(type)) {
            return "object type " + (type != null ? type : "") + " is not supported";
        }
        String schema = request.getParameter("schema");
        if (schema != null) {
            // A quoted identifier keeps its case once the quotes are removed, while an unquoted
            // one is upper-cased. Examples: "\"MixedCase\"" gives MixedCase, and hr gives HR.
            // Backslash-escaped quotes are removed the same way.
            if (schema.startsWith("\"") && schema.endsWith("\"")) {
                schema = schema.substring(1, schema.length() - 1);
            } else if (schema.startsWith("\\\"") && schema.endsWith("\\\"")) {
                schema = schema.substring(2, schema.length() - 2);
            } else {
                schema = schema.toUpperCase();
            }
        }

        String name = request.getParameter("name");
        if (name != null) {
            if (name.startsWith("\"") && name.endsWith("\"")) {
                name = name.substring(1, name.length() - 1);
            } else if (name.startsWith("\\\"") && name.endsWith("\\\"")) {
                name = name.substring(2, name.length() - 2);
            } else {
                name = name.toUpperCase();
            }
        }

        MetaFileLoader.DMWEB = true;

        InputStream is = null;
        try {
            is = request.getInputStream();
        } catch (IOException e) {

            e.printStackTrace();
        }
        if (is != null) {
            try {
                JsonObject jdoc = JSON.createReader(is).readObject();// encoding is UTF-8

                String ddl = "";

                String apply = request.getParameter("apply");

                boolean execute = DMWUtil.getBoolean(apply, false);
                String error = "";

                if (type != null && TABLE.equalsIgnoreCase(type)) {// still table
                    // apply=true reports constraint errors as JSON, and any other value reports
                    // them as plain text.
                    if (execute) {
                        error = oracle.dbtools.crest.servlets.CheckConstraintValidator.getWrongCheckConstraintsAsJSON(jdoc);
                        if (!error.isEmpty()) {
                            response.setContentType(CT_JSON_UTF8);

                            response.getWriter().print(error);
                        }
                    } else {
                        error = oracle.dbtools.crest.servlets.CheckConstraintValidator.getWrongCheckConstraintsAsText(jdoc);
                        if (!error.isEmpty()) {
                            response.setContentType(CT_TEXT);
                            response.getWriter().print(error);
                        }
                    }
                }
                // When errors were written, ddl stays empty, so the caller receives an empty
                // string.
                if (error.isEmpty()) {

                    if (schema != null && !schema.isEmpty() && name != null && !name.isEmpty()) {
                        ddl = SDWObjectDDL.getCompareObjectDDL(conn, type.toLowerCase(), jdoc, schema, name);
                    } else {
                        ddl = SDWObjectDDL.getNewObjectDDL(conn, type.toLowerCase(), jdoc);
                    }
                }
                return ddl.trim();
            } catch (Exception e) {
                logError(log, " getEditedObjectDDL() - parse of JSON", e);
                return ("--" + "error");
            }
        }
        return ("--" + "error");
    }

    /**
     * Turns the SQL text into a script model and runs it with SQLExecutor. The outcome is written
     * as JSON that includes binds, result-set metadata, statement information and statement text.
     * A recognition error is rethrown unchecked. Any other failure while building the script is
     * logged, and execution still proceeds.
     */
    public static void executeDDL(HttpServletRequest httpRequest, HttpServletResponse httpResponse, String sql, Logger log,
                    SQLDependencies sqlDeps) throws IOException {

        httpResponse.getWriter();
        Script script = null;
        BufferedReader sr = new BufferedReader(new StringReader(sql));
        InputRecognizer inputRecognizer = null;

        try {
            inputRecognizer = new TextRecognizer(sr, sqlDeps);
            script = inputRecognizer.getScript();
        } catch (InputRecognitionException e) {
            throw new RuntimeException(e);
        } catch (Throwable t) {
            logError(log, "error in building the model of DDL script ", t);
        }

        ResponseFormat format;

        httpResponse.setContentType(CT_JSON_UTF8);

        format = new ResponseFormatImpl.Builder().setBinds(true).setResultSetMetaData(true).setStatementInformation(true)
                        .setStatementText(true).build();
        SQLResponseWriter writer1 = new JSONSQLWriter(httpRequest, httpResponse, sqlDeps, format);

        SQLExecutor sqlExecutor = new SQLExecutor(sqlDeps);
        sqlExecutor.executeScript(script, writer1, httpRequest, httpResponse);
    }

    // ----
    static void osddmw_metadata_ddlparse(Connection conn, HttpServletRequest request, HttpServletResponse response, Logger log) {
        String sql = "";
        String schema = null;//decode
        InputStream is = null;
        String type = null;
        try {
            is = request.getInputStream();
        } catch (IOException e) {
            logError(log, " parseColumns() - error in input stream", e);
        }
        if (is != null) {
            try {
                JsonObject jdoc = JSON.createReader(is).readObject();// encoding is UTF-8
                sql = JSONToObjectTransformer.getDecodedString(jdoc, "query");
                schema = JSONToObjectTransformer.getDecodedString(jdoc, "schema");
                if (schema != null) {
                    // The schema goes through a second, attribute-level JSON decode after the
                    // string decode above.
                    schema = StringUtilities.decodeAttributeValueJSON(schema);//and should decode schema
                }
                
            } catch (Exception e) {
                logError(log, " parseColumns() - parse of JSON", e);
            }
        }
        if (sql != null && !sql.isEmpty()) {
            String dep = request.getParameter("type");
            if (dep != null && "dependencies".equalsIgnoreCase(dep)) { //parse the statement and return dependencies
                // The collection argument is not checked on this path, because
                // processQueryDependencies always passes a non-empty object list.
                processQueryDependencies(conn, request, response, schema, "teables", sql, log);
            } else {
                String res = SDWObjectDDL.parseColumns(conn, sql, schema);
                try {
                    response.getWriter().append(res);
                } catch (IOException e) {
                    logError(log, " parseColumns() - returning of JSON", e);
                }
            }
        }
    }

    // ----------------------------------------------------------------------------------
    static void processQueryDependencies(Connection conn, HttpServletRequest request, HttpServletResponse response, String schema,
                    String collection, String query, Logger log) {
        // get list of tables to dependent the query
        try {
            List<Hlp> list = getTablesList(conn, query, schema);
            if (list.size() > 0) {
                Map<String, Hlp> nameMap = new HashMap<String, Hlp>();
                for (Hlp hlp : list) {
                    // The map keeps the first entry for each "SCHEMA.NAME". A repeated reference
                    // stays in the list with its type unset, and getDBObjects later treats it as a
                    // table.
                    if (!nameMap.containsKey(hlp.getLongName())) {
                        nameMap.put(hlp.getLongName(), hlp);
                    }
                }
                // we need to get the object type VIEW/TABLE for each item -- this info should go into the Hlp object
                getObjectType(conn, nameMap, list, false);
                // list now contains the tables list
                processTableDependencies(conn, request, response, schema, collection, null, log, list);
            }
        } catch (Exception e) {
            if (log != null) {
                log.log(Level.SEVERE, "Error in processing of Query details", e);
            }

            try {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
            } catch (IOException e1) {
                if (log != null) {
                    log.log(Level.SEVERE, "Error in send error of Query details", e);
                }
            }
        }
    }

    /**
     * Lists the tables a query references, leaving out DUAL. A qualified owner is upper-cased,
     * while an unqualified table takes the given schema as is. Example: "select * from hr.emp,
     * dept" with schema SCOTT gives HR.EMP and SCOTT.DEPT.
     */
    static List<Hlp> getTablesList(Connection conn, String query, String schema) {
        List<Hlp> list = new ArrayList<Hlp>();
        List<SQLAnalyzer.PDescriptor> tables = SQLAnalyzer.getTables(query);
        for (SQLAnalyzer.PDescriptor pd : tables) {
            if (!"DUAL".equalsIgnoreCase(pd.name)) {
                String owner = null;
                if (pd.schema != null) {
                    owner = pd.schema.toUpperCase();
                } else {
                    owner = schema;
                }
                Hlp nh = new Hlp(owner, pd.name.toUpperCase());
                list.add(nh);
            }
        }
        return list;
    }

    // doubles single quotes so the value stays inside its SQL string literal
    private static String sqlLiteral(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Builds a row-value list such as (('HR','EMP'),('HR','DEPT')) for an IN test on owner and
     * name. Its callers here pass non-empty lists.
     */
    static String getInClause(List<Hlp> helps) {
        String res = null;
        for (Hlp oh : helps) {
            if (res == null) {
                res = "((\'" + sqlLiteral(oh.schema) + "\'," + "\'" + sqlLiteral(oh.name) + "\')";
            } else {
                res = res + ",(" + "\'" + sqlLiteral(oh.schema) + "\'," + "\'" + sqlLiteral(oh.name) + "\')";
            }
        }
        res = res + ")";
        return res;
    }

    /**
     * Fills in each entry's object type in one round trip. A function declared in the WITH clause
     * concatenates rows of the form "owner,name,type,status!!!" into one CLOB. The split on "!!!"
     * and "," then finds the entry by "owner.name". Example: "HR,EMP_V,VIEW,VALID!!!" sets
     * HR.EMP_V to VIEW. When one name matches several types, the last row wins. On failure the
     * stack trace is printed and types stay unset.
     */
    static void getObjectType(Connection conn, Map<String, Hlp> nameMap, List<Hlp> helps, boolean dba) {
        String sql = "with function f1 return clob is\n" + "cl1 clob;\n"
                        + "cursor ss is  \n      select owner||','|| object_name||','|| object_type||','||status||'!!!' as res from "
                        + (dba ? "SYS.DBA_OBJECTS" : "SYS.ALL_OBJECTS") + "  \n       where (owner,object_name) in ";

        String sql2 = "\nBEGIN\n    CL1 := '';\n    FOR SR IN SS LOOP\n        IF CL1 is null THEN\n            CL1 := SR.res;\n        ELSE\n            CL1 := CL1 ||  SR.res;\n        END IF;\n    END LOOP;\n    RETURN CL1;\n"
                        + "END;\n" + "select f1 from dual";

        // Packages are left out of the lookup, and the semicolon ends the cursor declaration
        // before the function body.
        sql = sql + getInClause(helps) + " \n and object_type <> 'PACKAGE' ;" + sql2;

        try (PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                String value = null;
                try {
                    Clob clob = rs.getClob(1);
                    if (clob != null) {
                        value = clob.getSubString(1, (int) clob.length());
                        if (value != null && !value.isEmpty()) {
                            String[] vals = value.split("!!!");
                            for (String val : vals) {
                                String[] parts = val.split(",");
                                Hlp oh = nameMap.get(parts[0] + "." + parts[1]);
                                if (oh != null) {
                                    oh.type = parts[2];
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (SQLException e) {

            e.printStackTrace();
        }

    }

    /**
     * Returns the model objects for one collection name. Tables and mviews both read the table
     * set, synonyms and public synonyms share one set, and an unknown name gives an empty list.
     */
    static List getObjectsByType(RelationalDesign rd, StorageDesignOracle sd, String type) {
        List list = new ArrayList();
        switch (type) {
            case TABLES:
            case MVIEWS:
                rd.getTableSet().addAllElementsTo(list);
                return list;
            case VIEWS:
                rd.getTableViewSet().addAllElementsTo(list);
                return list;
            case TYPES:
                rd.getDesign().getDataTypesDesign().getStructuredTypeSet().addAllElementsTo(list);
                rd.getDesign().getDataTypesDesign().getCollectionTypeSet().addAllElementsTo(list);
                return list;
            case INDEXES:
                // all
                rd.getGlobalIndexSet().addAllElementsTo(list);
                return list;
            case MVIEW_LOGS:
                sd.getMaterializedViewLogSet().addAllElementsTo(list);
                return list;

            case PROCEDURES:
                sd.getStoredProcedureSet().addAllElementsTo(list);
                return list;
            case FUNCTIONS:
                sd.getFunctionSet().addAllElementsTo(list);
                return list;
            case PACKAGES:
                sd.getPackageSet().addAllElementsTo(list);
                return list;
            case SEQUENCES:
                sd.getSequenceSet().addAllElementsTo(list);
                return list;
            case PSYNONYMS:
            case SYNONYMS:
                sd.getSynonymSet().addAllElementsTo(list);
                return list;
            case CLUSTERS:
                sd.getClusterSet().addAllElementsTo(list);
                return list;
            case DIMENSIONS:
                sd.getDimensionSet().addAllElementsTo(list);
                return list;
            default:
                return list;
        }
    }

    /**
     * Lists one collection of a schema as paged JSON. The collection type chooses which synonym
     * and database-link import flags are on. limit and offset come from the request. Indexes,
     * triggers, tables and materialized views each have their own handler call, and every other
     * type goes through getDBObjects with the cmap type.
     */
    static void processCollectionElements(Connection conn, HttpServletRequest request, HttpServletResponse response, String schema,
                    String collType, boolean queryBasedLinks, Logger log) {
        String objtype = cmap.get(collType);

        Design.dmInternalsDistDir = webPath;
        MetaFileLoader.DMWEB = true;

        Design des = getDesign(false, false, false);
        Settings s = des.getSettings();
        if (PSYNONYMS.equalsIgnoreCase(collType)) {
            s.setImportPublicSynonyms(true);
            s.setImportSynonyms(false);
        } else if (SYNONYMS.equalsIgnoreCase(collType)) {
            s.setImportPublicSynonyms(false);
            s.setImportSynonyms(true);
        } else {
            s.setImportPublicSynonyms(false);
            s.setImportSynonyms(false);
        }

        if (P_DB_LINKS.equalsIgnoreCase(collType)) {
            s.setImportPublicDB_Links(true);
            s.setImportDB_Links(false);
        } else if (DB_LINKS.equalsIgnoreCase(collType)) {
            s.setImportPublicDB_Links(false);
            s.setImportDB_Links(true);
        } else {
            s.setImportPublicDB_Links(false);
            s.setImportDB_Links(false);
        }
        // page ...
        int limit = DEF_LIMIT, offset = 0;
        String lim = request.getParameter("limit");
        // An unparsable limit or offset is logged and the default stays. For example, limit=abc
        // keeps 20.
        if (lim != null && !lim.isEmpty()) {
            try {
                limit = Integer.valueOf(lim);
            } catch (Exception e) {
                logError(log, "processCollectionElements() ", e);
            }
        }

        String offs = request.getParameter("offset");
        if (offs != null && !offs.isEmpty()) {
            try {
                offset = Integer.valueOf(offs);
            } catch (Exception e) {
                logError(log, "processCollectionElements() ", e);
            }
        }

        // -------------
        DBMExtractionHandlerOracle handler = new DBMExtractionHandlerOracle(des);
        // Limit and offset are set on the handler before init.
        handler.setLimit(limit);
        handler.setOffset(offset);
        handler.init(conn);

        handler.getMOHObjects();

        // Key providers are answered with the table handler's raw result, and the method returns
        // without paging.
        if (DMWUtil.KEY_PROVIDERS.equalsIgnoreCase(collType)) {
            try {
                String res = handler.getTableHandler().getKey_Providers(conn, schema);
                response.getWriter().append(res);
            } catch (IOException e) {
                logError(log, "processCollectionElements()." + DMWUtil.KEY_PROVIDERS + " ", e);
            }
            return;
        }

        List schemas = new ArrayList();
        schemas.add(new DBObject(true, schema));

        List objects = null;
        try {
            if (INDEX.equalsIgnoreCase(objtype)) {
                objects = handler.getTableHandler().getIndexes(conn, schema);

            } else if (TRIGGER.equalsIgnoreCase(objtype)) {
                objects = handler.getTableHandler().getTriggers(conn, schema);

            } else if (TABLE.equalsIgnoreCase(objtype)) { // only tables are returned --external not covered
                s.setImportMViews(false);
                s.setImportTables(true);
                objects = handler.getTables(conn, schemas);
            } else if (MATERIALIZED_VIEW.equalsIgnoreCase(objtype)) { // only mviews
                s.setImportMViews(true);
                s.setImportTables(false);
                objects = handler.getMViews(conn, schemas);
            } else {
                objects = handler.getDBObjects(conn, schemas, objtype);
            }
        } catch (Exception e) {
            logError(log, "processCollectionElements() ", e);
        }
        if (objects != null) {
            processCollectionElementsResult(conn, request, response, schema, collType, objects, offset, limit, queryBasedLinks, log);
        }
    }

    /**
     * Builds the collection response by string concatenation: items, then offset, limit, count and
     * links. Items come from SchemaUtil.getDBOPresentation, whose first flag controls comma
     * placement. Count is the number of objects on this page. Links come from
     * SchemaUtil.getCollectionPaginationLinks using the request URL without its trailing slash.
     */
    static void processCollectionElementsResult(Connection conn, HttpServletRequest request, HttpServletResponse response, String schema,
                    String collType, List objects, int offset, int limit, boolean queryBasedLinks, Logger log) {
        String url = request.getRequestURL().toString();
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        int count = objects.size();

        boolean lcomma = false;
        boolean first = true;
        String res = "{\"items\":[";

        for (Object obj : objects) {
            DBObject dbo = (DBObject) obj;
            res = res + SchemaUtil.getDBOPresentation(dbo, first, url, schema, collType, queryBasedLinks, log);
            if (first) {
                first = false;
            }
        }
        res = res + "]";
        res = res + ",\"offset\":" + offset;
        res = res + ",\"limit\":" + limit;
        res = res + ",\"count\":" + count;
        res = res + ",\"offset\":" + offset;
        res = res + ",\"links\":[";

        res = res + SchemaUtil.getCollectionPaginationLinks(url, objects.size(), offset, limit, null, schema, collType, queryBasedLinks);
        res = res + "]";

        res = res + "}";
        try {
            response.getWriter().append(res);
        } catch (IOException e) {
            logError(log, "processCollectionElementsResult() ", e);
        }
    }
}
