/*
 * Builds DDL text by asking DBMS_METADATA for each object through SQL on the given connection, one
 * object at a time. Each public method first sets the session transform parameters from the
 * options, then appends each object's DDL, followed by the comments and grants of tables and
 * views, to one StringBuilder. An object that fails adds an "--ERROR" line and the loop goes on. A
 * failure outside a single object stops the run, and the text built so far is returned with the
 * error line appended.
 */
package oracle.dbtools.crest.imports.metadata.oracle;

import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.crest.model.UpdatableStatus;
import oracle.dbtools.crest.util.logging.Logger;

/**
 * DDL of database objects as the database itself writes it (DBMS_METADATA), for single objects,
 * lists of tables and views, or whole schemas. The options map (see PARAM_LIST) chooses the kinds
 * of objects and the clauses.
 */
public class DBMS_MD_DDL_Extractor implements DDLOptions {

	/**
	 * The option keys; each maps to a Boolean in the options map.
	 */
	public static final List<String> PARAM_LIST = new ArrayList<String>();

	/**
	 * The name of the request parameter of each option key (the key itself when absent).
	 */
	public static final Map<String, String> PARAM_NAMES = new LinkedHashMap<String, String>();

	/**
	 * Kinds of schema objects in the order their DDL is written, each with its option key.
	 */
	private static final Map<String, String> SCHEMA_OBJECT_TYPES = new LinkedHashMap<String, String>();

	static {
		// The order here is the order of PARAM_LIST and, through the loop below, of PARAM_NAMES.
		Collections.addAll(PARAM_LIST, OPT_TABLES, OPT_VIEWS, OPT_INDEXES, OPT_TRIGGERS, OPT_CONSTRAINTS, OPT_MVIEWS,
				OPT_MVLOGS, OPT_TYPES, OPT_SEQUENCES, OPT_SYNONYMS, OPT_PUBLIC_SYNONYMS, OPT_PACKAGES, OPT_PROCEDURES,
				OPT_FUNCTIONS, OPT_CLUSTERS, OPT_DIMENSIONS, OPT_OBJECT_GRANTS, OPT_PARTITIONS, OPT_COMMENTS, OPT_STORAGE,
				OPT_TABLESPACE, OPT_LOGGING, OPT_SHOW_SCHEMA, OPT_PROMPT);
		// Each option's request parameter name is the key itself.
		for (String p : PARAM_LIST) {
			PARAM_NAMES.put(p, p);
		}

		// Insertion order matters: getSchemaDDL walks this LinkedHashMap in order, so types,
		// sequences and clusters come before the tables that use them, and indexes follow tables.
		SCHEMA_OBJECT_TYPES.put("TYPE", OPT_TYPES);
		SCHEMA_OBJECT_TYPES.put("SEQUENCE", OPT_SEQUENCES);
		SCHEMA_OBJECT_TYPES.put("CLUSTER", OPT_CLUSTERS);
		SCHEMA_OBJECT_TYPES.put("TABLE", OPT_TABLES);
		SCHEMA_OBJECT_TYPES.put("VIEW", OPT_VIEWS);
		SCHEMA_OBJECT_TYPES.put("MATERIALIZED VIEW", OPT_MVIEWS);
		SCHEMA_OBJECT_TYPES.put("MATERIALIZED VIEW LOG", OPT_MVLOGS);
		SCHEMA_OBJECT_TYPES.put("INDEX", OPT_INDEXES);
		SCHEMA_OBJECT_TYPES.put("DIMENSION", OPT_DIMENSIONS);
		SCHEMA_OBJECT_TYPES.put("SYNONYM", OPT_SYNONYMS);
		SCHEMA_OBJECT_TYPES.put("FUNCTION", OPT_FUNCTIONS);
		SCHEMA_OBJECT_TYPES.put("PROCEDURE", OPT_PROCEDURES);
		SCHEMA_OBJECT_TYPES.put("PACKAGE", OPT_PACKAGES);
		SCHEMA_OBJECT_TYPES.put("TRIGGER", OPT_TRIGGERS);
	}

	private static final Logger LOGGER = new Logger(DBMS_MD_DDL_Extractor.class);

	/**
	 * DDL of the listed tables and views ("schema.name" each), or of all tables and views of the
	 * schemas when schemas are given.
	 */
	public String getDDL(Connection conn, List<String> schemas, List<String> tables, List<String> views, Map options) {
		StringBuilder sb = new StringBuilder();
		try {
			// Runs before any get_ddl call, because the transform parameters only apply to DDL
			// fetched after they are set in the session.
			setTransformParams(conn, options);
			if (schemas != null) {
				for (String schema : schemas) {
					// For schemas, tables are written with no option check; views are written
					// unless the views option is false.
					for (String name : getObjectNames(conn, schema, "TABLE")) {
						appendObjectDDL(conn, sb, "TABLE", schema, name, options);
					}
					if (isSet(options, OPT_VIEWS, true)) {
						for (String name : getObjectNames(conn, schema, "VIEW")) {
							appendObjectDDL(conn, sb, "VIEW", schema, name, options);
						}
					}
				}
			} else {
				// Used only when schemas is null; a null list of tables or views adds nothing.
				appendListDDL(conn, sb, "TABLE", tables, options);
				appendListDDL(conn, sb, "VIEW", views, options);
			}
		} catch (Exception e) {
			LOGGER.error("DBMS_MD_DDL_Extractor.getDDL():", e);
			sb.append("--ERROR ").append(e.getMessage()).append('\n');
		}
		return sb.toString();
	}

	public String getSchemaDDL(Connection conn, List<String> schemas, Map options, UpdatableStatus status) {
		return getSchemaDDL(conn, schemas, options, false, status);
	}

	/**
	 * DDL of every object of the schemas of the kinds the options select, kinds in dependency
	 * order (types and sequences first, code last).
	 */
	public String getSchemaDDL(Connection conn, List<String> schemas, Map options, boolean separateMV, UpdatableStatus status) {
		StringBuilder sb = new StringBuilder();
		try {
			setTransformParams(conn, options);
			for (String schema : schemas) {
				for (Map.Entry<String, String> kind : SCHEMA_OBJECT_TYPES.entrySet()) {
					if (!isSet(options, kind.getValue(), false)) {
						continue;
					}
					if (status != null) {
						// A cancel returns "" and throws away the DDL already built, not a partial
						// text.
						if (status.isCancelled()) {
							return "";
						}
						status.updateStatus("DDL of " + kind.getKey().toLowerCase() + " objects of " + schema);
					}
					for (String name : getObjectNames(conn, schema, kind.getKey())) {
						appendObjectDDL(conn, sb, kind.getKey(), schema, name, options);
					}
				}
			}
			// Public synonyms come after all schemas. They are found by the schema they point to
			// and written with PUBLIC as their owner.
			if (isSet(options, OPT_PUBLIC_SYNONYMS, false)) {
				for (String schema : schemas) {
					for (String name : getPublicSynonymsFor(conn, schema)) {
						appendObjectDDL(conn, sb, "SYNONYM", "PUBLIC", name, options);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("DBMS_MD_DDL_Extractor.getSchemaDDL():", e);
			sb.append("--ERROR ").append(e.getMessage()).append('\n');
		}
		return sb.toString();
	}

	/**
	 * DDL of one object; a text starting with "--ERROR" when the database cannot give it.
	 */
	public String getDDLforSingleObject(Connection conn, String type, String schema, String name, Map options) {
		StringBuilder sb = new StringBuilder();
		try {
			setTransformParams(conn, options);
			// Unlike appendObjectDDL, no PROMPT line and no newline go between the object's DDL
			// and its dependent DDL.
			sb.append(getMetadataDDL(conn, toMetadataType(type), schema, name));
			appendDependentDDL(conn, sb, toMetadataType(type), schema, name, options);
		} catch (Exception e) {
			return "--ERROR " + e.getMessage();
		}
		return sb.toString();
	}

	private void appendListDDL(Connection conn, StringBuilder sb, String type, List<String> names, Map options) {
		if (names == null) {
			return;
		}
		for (String longName : names) {
			// Splits at the first dot: "HR.EMP" gives HR and EMP, "HR.A.B" gives HR and "A.B".
			// Names with no dot or a leading dot are skipped.
			int ind = longName.indexOf('.');
			if (ind > 0) {
				appendObjectDDL(conn, sb, type, longName.substring(0, ind), longName.substring(ind + 1), options);
			}
		}
	}

	private void appendObjectDDL(Connection conn, StringBuilder sb, String type, String schema, String name, Map options) {
		String mdType = toMetadataType(type);
		try {
			if (isSet(options, OPT_PROMPT, false)) {
				sb.append("PROMPT ").append(type).append(' ').append(schema).append('.').append(name).append('\n');
			}
			sb.append(getMetadataDDL(conn, mdType, schema, name)).append('\n');
			// The error line names the object, so the rest of a long run stays usable.
			appendDependentDDL(conn, sb, mdType, schema, name, options);
		} catch (Exception e) {
			sb.append("--ERROR ").append(type).append(' ').append(schema).append('.').append(name).append(": ")
					.append(e.getMessage()).append('\n');
		}
	}

	/**
	 * Comments and object grants of tables and views, as the options ask.
	 */
	private void appendDependentDDL(Connection conn, StringBuilder sb, String mdType, String schema, String name, Map options) {
		// Only TABLE, VIEW and MATERIALIZED_VIEW, already converted by toMetadataType, get
		// comments and grants.
		if (!"TABLE".equals(mdType) && !"VIEW".equals(mdType) && !"MATERIALIZED_VIEW".equals(mdType)) {
			return;
		}
		if (isSet(options, OPT_COMMENTS, false)) {
			appendDependent(conn, sb, "COMMENT", schema, name);
		}
		if (isSet(options, OPT_OBJECT_GRANTS, false)) {
			appendDependent(conn, sb, "OBJECT_GRANT", schema, name);
		}
	}

	private void appendDependent(Connection conn, StringBuilder sb, String dependentType, String schema, String name) {
		// get_dependent_ddl takes the dependent type, then the base object name, then its schema.
		try (PreparedStatement ps = conn.prepareStatement("select dbms_metadata.get_dependent_ddl(?, ?, ?) from dual")) {
			ps.setString(1, dependentType);
			ps.setString(2, name);
			ps.setString(3, schema);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					sb.append(readText(rs)).append('\n');
				}
			}
		} catch (Exception e) {
			// an object without comments or grants makes the database raise an error: nothing to add
		}
	}

	private static String getMetadataDDL(Connection conn, String mdType, String schema, String name) throws Exception {
		// get_ddl takes the object type, then the name, then the schema; no row gives "".
		try (PreparedStatement ps = conn.prepareStatement("select dbms_metadata.get_ddl(?, ?, ?) from dual")) {
			ps.setString(1, mdType);
			ps.setString(2, name);
			ps.setString(3, schema);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? readText(rs) : "";
			}
		}
	}

	private static String readText(ResultSet rs) throws Exception {
		Object value = rs.getObject(1);
		if (value instanceof Clob) {
			Clob clob = (Clob) value;
			// Clob positions start at 1; the length is cast to int, so the whole text is read as
			// one string.
			return clob.getSubString(1, (int) clob.length()).trim();
		}
		return value == null ? "" : value.toString().trim();
	}

	/**
	 * The session transform parameters of DBMS_METADATA for the options.
	 */
	private static void setTransformParams(Connection conn, Map options) throws Exception {
		StringBuilder block = new StringBuilder("begin\n");
		appendParam(block, "SQLTERMINATOR", true);
		appendParam(block, "PRETTY", true);
		// SEGMENT_ATTRIBUTES is on when any of storage, tablespace or logging is asked for,
		// because the storage and tablespace clauses sit within the segment attributes.
		appendParam(block, "SEGMENT_ATTRIBUTES", isSet(options, OPT_STORAGE, false) || isSet(options, OPT_TABLESPACE, false)
				|| isSet(options, OPT_LOGGING, false));
		appendParam(block, "STORAGE", isSet(options, OPT_STORAGE, false));
		appendParam(block, "TABLESPACE", isSet(options, OPT_TABLESPACE, false));
		// Constraints and partitions default to true when the option is absent; the other clauses
		// default to false.
		appendParam(block, "CONSTRAINTS", isSet(options, OPT_CONSTRAINTS, true));
		appendParam(block, "REF_CONSTRAINTS", isSet(options, OPT_CONSTRAINTS, true));
		appendParam(block, "PARTITIONING", isSet(options, OPT_PARTITIONS, true));
		block.append("end;");
		CallableStatement cs = null;
		try {
			// All parameters are sent in one anonymous PL/SQL block, in a single round trip.
			cs = conn.prepareCall(block.toString());
			cs.execute();
		} finally {
			Closeables.close(cs);
		}
	}

	private static void appendParam(StringBuilder block, String name, boolean value) {
		// Appends, for PRETTY: "
		// dbms_metadata.set_transform_param(dbms_metadata.session_transform, 'PRETTY', true);".
		block.append(" dbms_metadata.set_transform_param(dbms_metadata.session_transform, '").append(name).append("', ")
				.append(value ? "true" : "false").append(");\n");
	}

	private static List<String> getObjectNames(Connection conn, String schema, String objectType) throws Exception {
		List<String> names = new ArrayList<String>();
		// system generated objects (index of a constraint, LOB segments) come with their table
		String sql = "select object_name from all_objects where owner = ? and object_type = ? and generated = 'N'"
				+ " and object_name not like 'BIN$%' order by object_name";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, schema);
			ps.setString(2, objectType);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					names.add(rs.getString(1));
				}
			}
		}
		return names;
	}

	private static List<String> getPublicSynonymsFor(Connection conn, String schema) throws Exception {
		List<String> names = new ArrayList<String>();
		try (PreparedStatement ps = conn.prepareStatement(
				"select synonym_name from all_synonyms where owner = 'PUBLIC' and table_owner = ? order by synonym_name")) {
			ps.setString(1, schema);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					names.add(rs.getString(1));
				}
			}
		}
		return names;
	}

	/**
	 * The object type name DBMS_METADATA uses: words joined by '_', collections' names in the
	 * singular (tables gives TABLE).
	 */
	static String toMetadataType(String type) {
		// Example: "materialized views" becomes "MATERIALIZED_VIEWS", then "MATERIALIZED_VIEW";
		// "public synonyms" becomes "SYNONYM".
		String t = type.trim().toUpperCase().replace(' ', '_');
		switch (t) {
		case "TABLES":
			return "TABLE";
		case "VIEWS":
			return "VIEW";
		case "MVIEWS":
		case "MATERIALIZED_VIEWS":
			return "MATERIALIZED_VIEW";
		case "MVIEW_LOGS":
			return "MATERIALIZED_VIEW_LOG";
		case "OBJECT":
		case "TYPES":
			return "TYPE";
		case "INDEXES":
			return "INDEX";
		case "SEQUENCES":
			return "SEQUENCE";
		case "SYNONYMS":
		case "PUBLIC_SYNONYMS":
			return "SYNONYM";
		case "PROCEDURES":
			return "PROCEDURE";
		case "FUNCTIONS":
			return "FUNCTION";
		case "PACKAGES":
			return "PACKAGE";
		case "TRIGGERS":
			return "TRIGGER";
		case "DB_LINKS":
		case "PUBLIC_DB_LINKS":
			return "DB_LINK";
		// Singular names pass through joined with '_': "MATERIALIZED VIEW LOG" gives
		// "MATERIALIZED_VIEW_LOG".
		default:
			return t;
		}
	}

	private static boolean isSet(Map options, String key, boolean def) {
		Object val = options == null ? null : options.get(key);
		// Only a Boolean value counts; a missing key, a null map or a value such as the string
		// "true" gives the default.
		return val instanceof Boolean ? (Boolean) val : def;
	}
}
