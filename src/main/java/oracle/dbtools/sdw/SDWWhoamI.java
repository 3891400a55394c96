/*
 * Answers GET requests with a JSON object describing the caller and the database session: the
 * authenticated user name, whether that user holds the SQL Administrator role, the ORDS schema and
 * URL mapping, ORDS product and schema versions, database version and container status, cloud
 * service and the servlet context path. doGet gathers each value in turn through the injected
 * connection, using helper methods for the admin check, the database information and single-value
 * queries, then passes everything to generateJSONResponse. Failures of required lookups become
 * InternalServerException, while optional lookups fall back to empty strings.
 */
package oracle.dbtools.sdw;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.servlet.HttpServletRequestPrincipal;
import oracle.dbtools.json.JSONBuilder;
import oracle.dbtools.json.JSONFormatter;
import oracle.dbtools.json.JSONOptions;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Served under this path only to principals holding the ResourceModules privilege, and only when
 * the feature.sdw setting enables it.
 */
@Dispatches(@PathTemplate(value="/_sdw/_services/whoami/", requiresPrivilege="oracle.dbtools.auth.privileges.builtin.ResourceModules"))
@EnabledBy("feature.sdw")
@Provides
@Priority(5)
public class SDWWhoamI extends HttpServlet {

	private static final long serialVersionUID = 324325728483841L;

	/**
	 * Property names of the JSON object built in generateJSONResponse.
	 */
	private static final String USER = "username";
	private static final String SCHEMA = "schema";
	private static final String PATTERN = "url-mapping";
	private static final String ORDS_VERSION = "ords-version";
	private static final String ORDS_SCHEMA_PRESENT = "ords-schema-present";
	private static final String ORDS_SCHEMA_VERSION = "ords-schema-version";
	private static final String DB_MAJOR_VERSION = "db-major-version";
	private static final String DB_MINOR_VERSION = "db-minor-version";
	private static final String DB_IS_CDB = "db-is-cdb";
	private static final String USER_ADMIN = "user-admin";
	private static final String CLOUD_SERVICE = "cloud-service";
	private static final String CONTEXT_NAME = "ords-context-name";
	
	/**
	 * Injected connection shared by every query in doGet and the helpers; statements and result
	 * sets are closed by try-with-resources, but the connection itself is never closed here.
	 */
	private final Connection conn;
	private final Log log;
	
	@Inject
    SDWWhoamI(Connection conn, Log log) {
		this.conn = conn;
		this.log = log;
	}
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// These empty-string and false defaults remain in the response when a lookup finds no row
		// or an optional query fails.
		String currentUser = "";
		String currentSchema = "";
		String schemaPattern = "";
		String ordsVersion = Version.INSTANCE.getVersion();
		String ordsSchemaVersion = "";
		String cloudService = "";
		Boolean ordsSchemaPresent = false;
		int DBMajorVersion;
		int DBMinorVersion;
		String contextName;
		
		// Without a principal the username stays an empty string.
		if (req != null && req.getUserPrincipal() != null) {
			currentUser = req.getUserPrincipal().getName();
		}

		Boolean isAdmin = isUserAdmin(req);

		try (
			PreparedStatement currentSchemaStmt = conn.prepareStatement("select PARSING_SCHEMA, PATTERN from ORDS_METADATA.USER_ORDS_SCHEMAS");
			ResultSet currentSchemaRS = currentSchemaStmt.executeQuery();) {

			// Only the first row of USER_ORDS_SCHEMAS is reported; with no row, schema and pattern
			// stay empty.
			boolean hasNext = currentSchemaRS.next();
			
			if (hasNext) {
				currentSchema = currentSchemaRS.getString("PARSING_SCHEMA");
				schemaPattern = currentSchemaRS.getString("PATTERN");
			}
		} catch (SQLException e) {
			// ORA-00942: ORDS metadata view not accessible, fall back to the current database user
			if (e.getErrorCode() == 942)
			try (
				PreparedStatement currentSchemaStmt = conn.prepareStatement("select sys_context('USERENV', 'CURRENT_USER') as CURRENT_USER from dual");
				ResultSet currentSchemaRS = currentSchemaStmt.executeQuery();) {

				// In this fallback url-mapping stays empty and schema becomes the session's
				// current user.
				boolean hasNext = currentSchemaRS.next();
				
				if (hasNext) {
					currentSchema = currentSchemaRS.getString("CURRENT_USER");
				}
			} catch (SQLException f) {
				throw new InternalServerException(f);
			}
			else {
				// Any SQL error other than 942 aborts the request.
				throw new InternalServerException(e);
			}
		}

		Boolean isCdb;
		try {
			// The container check and major version come from the helper, while the minor version
			// is read from the same connection metadata.
			Pair<Boolean, Integer> result = getDatabaseInformation(conn);
			isCdb = result.first();
			DBMajorVersion = result.second();
			DBMinorVersion = conn.getMetaData().getDatabaseMinorVersion();
		} catch (SQLException e) {
			throw new InternalServerException(e);
		} 
		
		try {
			// Boolean.valueOf is true only for the text TRUE in any case, so a missing
			// ORDS_PUBLIC_USER row, returned by getProperty as "", yields false.
			ordsSchemaPresent = Boolean.valueOf(getProperty(conn, "select 'TRUE' as ORDS_PRESENT from SYS.ALL_USERS where username = 'ORDS_PUBLIC_USER'"));
		} catch (SQLException e) {
			throw new InternalServerException(e);
		} 
		
		try {
			// Optional lookup: on failure cloud-service stays "" and the request continues.
			cloudService = getProperty(conn, "SELECT SYS_CONTEXT('USERENV','CLOUD_SERVICE') FROM DUAL");
		} catch (SQLException ex) {
			log.finest("SDWWhoamI - Cannot determine if in CLOUD_SERVICE.");
		} 
		
		try {
			// Tries the ORDS_UTIL, ORDS and ORDS_ADMIN packages in that order; the first that
			// answers wins, and if all three fail ords-schema-version stays "".
			ordsSchemaVersion = getProperty(conn, "SELECT ORDS_METADATA.ORDS_UTIL.INSTALLED_VERSION FROM DUAL");
		} catch  (SQLException e) {
			try {
				ordsSchemaVersion = getProperty(conn, "SELECT ORDS_METADATA.ORDS.INSTALLED_VERSION FROM DUAL");
			} catch  (SQLException ex) {
				try {
					ordsSchemaVersion = getProperty(conn, "SELECT ORDS_METADATA.ORDS_ADMIN.INSTALLED_VERSION FROM DUAL");
				} catch  (SQLException exx) {
					log.finest("SDWWhoamI - Unable to obtain the ORDS installed version from ORDS_ADMIN.INSTALLED_VERSION.");
				}
			}
		} 

		// For example, an application deployed under /ords reports "/ords", while the root context
		// reports "".
		contextName = req.getServletContext().getContextPath();

		String payload = generateJSONResponse(currentUser, currentSchema, schemaPattern, ordsVersion, ordsSchemaVersion, ordsSchemaPresent, DBMajorVersion, DBMinorVersion, isCdb, isAdmin, cloudService, contextName);
		try {
			resp.setContentType(ContentTypes.JSON.toString());
			resp.getWriter().print(payload);
			// Write errors after rendering surface as InternalServerException.
			resp.flushBuffer();
		} catch (IOException e) {
			throw new InternalServerException(e);
		}
	}

	/**
	 * Returns true only when the request principal is a RoleBasedPrincipal in the SQL
	 * Administrator role; a principal of another type raises ClassCastException, which is logged,
	 * and the result stays false.
	 */
	private Boolean isUserAdmin(HttpServletRequest req) {

		RoleBasedPrincipal pr = null;
		Boolean isAdmin = false;

		try {
			pr = HttpServletRequestPrincipal.roleBasedPrincipal(req);
		} catch (ClassCastException e) {
			log.warning("SDW - Failed to determine if the user is admin. Principal is not and instance of RoleBasedPrincipal");
			log.warning(e);
		}

		if (pr != null) {
			isAdmin = pr.isUserInRole("SQL Administrator");
		}

		return isAdmin;
	}

	/**
	 * Returns whether the session is in the root container, paired with the database major
	 * version. Metadata failures are wrapped as InternalServerException, while errors from the
	 * container query reach doGet as SQLException.
	 */
	private Pair<Boolean, Integer> getDatabaseInformation (Connection conn) throws SQLException{

		Boolean result = false;
		Integer dbMajorVersion = 0;

		try {
			dbMajorVersion = conn.getMetaData().getDatabaseMajorVersion();
		} catch (SQLException e) {
			throw new InternalServerException(e);
		}

		// Releases before 12 have no containers, so the query is skipped; for example major
		// version 11 gives (false, 11), 19 connected to CDB$ROOT gives (true, 19), and 19 in a
		// pluggable database gives (false, 19).
		if (dbMajorVersion >= 12) {
			try (
					PreparedStatement stmt = conn.prepareStatement("select SYS_CONTEXT('USERENV', 'CON_NAME') NAME, SYS_CONTEXT('USERENV', 'CON_ID') con_id FROM DUAL");
					ResultSet rs = stmt.executeQuery();) {
				
				if (rs.next()) {
					String container = rs.getString(1);
					if ("CDB$ROOT".equals(container)) {
						result = true;
					}
				}
			} catch (SQLException ex) {
				throw ex;
			}
		} 
		
		return Pair.pair(result, dbMajorVersion);
	}

	/**
	 * Returns the first column of the first row as a string, or "" when there is no row or the
	 * value is SQL NULL; SQL errors reach the caller, which decides whether they are fatal.
	 */
	private String getProperty(Connection conn, String query) throws SQLException{

		String result = "";

		try (
			PreparedStatement stmt = conn.prepareStatement(query);
        	ResultSet rs = stmt.executeQuery();) {
        	if (rs.next()) {
        		if (rs.getString(1) != null) {
        			result = rs.getString(1);
        		}	    
			}	
		} catch (SQLException e) {
			throw e;
		}

		return result;
	}

	private String generateJSONResponse(String currentUser, String schema, String pattern, 
		String ordsVersion, String ordsSchemaVersion, Boolean ordsSchemaPresent, int majorVersion, 
		int minorVersion, Boolean isCDB, Boolean isAdmin, String cloudService, String contextName) {
		
		// Builds one flat object whose keys appear in this order.
		JSONBuilder json = JSONBuilder.o(JSONOptions.DEFAULT_JSON_OPTIONS)
			.p(USER, currentUser)
			.p(SCHEMA, schema)
			.p(PATTERN, pattern)
			.p(ORDS_VERSION, ordsVersion)
			.p(ORDS_SCHEMA_PRESENT, ordsSchemaPresent)
			.p(ORDS_SCHEMA_VERSION, ordsSchemaVersion)
			.p(DB_MAJOR_VERSION, majorVersion)
			.p(DB_MINOR_VERSION, minorVersion)
			.p(DB_IS_CDB, isCDB)
			.p(USER_ADMIN, isAdmin)
			.p(CLOUD_SERVICE, cloudService)
			.p(CONTEXT_NAME, contextName);

		StringWriter text = new StringWriter(); 
		// Renders into an in-memory buffer with the builder's own options so doGet can write the
		// finished text in one call.
		JSONBuilder.render(new JSONFormatter(text), json.options(), json.build()); 
	
		return text.toString();
	}

}
