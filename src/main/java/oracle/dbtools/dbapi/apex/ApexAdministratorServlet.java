/*
 * Exposes administrative endpoints for APEX applications: export an application as SQL (GET, or
 * POST with selected components), import an uploaded file into a workspace (PUT), and remove an
 * application (DELETE). Plain GETs without an export_format parameter go to a resource module
 * loaded from XML. Every other request first passes an APEX release check (22.1 or newer) and is
 * then dispatched to the doXxx handlers. Each handler reads path parameters from the matched
 * template, builds a request object, renders a tash template with it into a script, and runs that
 * script on the connection in sqlDeps with positional bindings that must line up with the rendered
 * script. Database and I/O failures are reported as 400 responses.
 */
package oracle.dbtools.dbapi.apex;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Types;
import java.time.Duration;
import java.time.Instant;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.tash.TashTemplate;
import oracle.dbtools.common.tash.TashTemplates;
import oracle.dbtools.common.ucp.JDBCTypes;
import oracle.dbtools.common.utils.Version;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.dbapi.connections.PDBSQLDependencies;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BelongsTo;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.IntroducedSince;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegate;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegates;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.util.Pair;
import oracle.jdbc.OracleConnection;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * The export template accepts GET and POST on one application; the workspace template accepts PUT
 * for import and DELETE for removal.
 */
@Dispatches({
		@PathTemplate(name = ApexAdministratorServlet.EXPORT, value = ApexAdministratorServlet.EXPORT_URI, methods = { "GET", "POST" }),

		@PathTemplate(name = ApexAdministratorServlet.IMPORT_WITH_APPID, value = "/apex/workspaces/:workspace_name/applications/:application_id", methods = { "PUT", "DELETE" })})

@BelongsTo(value = "ords-db-api")
@IntroducedSince(value = "23.1.0")
@Provides({HttpServlet.class})
public class ApexAdministratorServlet extends HttpServlet {

	// Serves GET requests that carry no export_format parameter; built once in the constructor
	// from the module path returned by getXMLResources.
	public final ResourceModuleDelegate delegate;

	// Supplies the database connection used by every statement below; statements are closed here
	// but the connection is not.
	protected final SQLDependencies sqlDeps;

	// Resolves which path template matched, so the handlers can read application_id and
	// workspace_name.
	protected final PathTemplates pathTemplates;

	private final ObjectMapper jsonMapper;

	// Template sources for the export, import and delete scripts; they are read and rendered again
	// on every request.
	private final Resource exportTashResource;
	private final Resource importTashResource;
	private final Resource deleteTashResource;

	private final IOStreams streams;

	private final TashTemplates tashTemplates;

	private final Log log;

	public static final String URI = "/apex/";
	public static final String EXPORT_URI = "/apex/applications/:application_id";
	public static final String WORKSPACES_URI = "/apex/workspaces/";
	public static final String IMPORT_WITH_APPID_URI = "/apex/workspaces/:workspace_name/applications/:application_id";

	public static final String EXPORT = "export";

	public static final String IMPORT_WITH_APPID = "importWithAppId";

	private static final String APEX_XML_RESOURCE_MODULE = "META-INF/modules/dbapi/sections/apex/apex_application.xml";

	private static final String APEX_EXPORT_TASH = "oracle/dbtools/dbapi/apex/apex_export.tash";
	private static final String APEX_IMPORT_TASH = "oracle/dbtools/dbapi/apex/apex_import.tash";
	private static final String APEX_DELTE_TASH = "oracle/dbtools/dbapi/apex/apex_delete.tash";

	@Inject
	public ApexAdministratorServlet(PathTemplates pathTemplates, PDBSQLDependencies sqlDeps,
			ResourceModuleDelegates resourceModules, ClassLoaderResources classLoaderResources,
			IOStreams streams, TashTemplates tashTemplates, ObjectMapper jsonMapper, Log log) {
		this.pathTemplates = pathTemplates;
		this.sqlDeps = sqlDeps;
		try {
			// A failure to load the module makes construction fail with an internal server error
			// rather than leaving the servlet without a delegate.
			this.delegate = resourceModules.using(getXMLResources());
		} catch (IOException e) {
			throw new InternalServerException(e, new Reason[0]);
		}
		this.log = log;
		this.tashTemplates = tashTemplates;
		this.jsonMapper = jsonMapper;
		this.exportTashResource = classLoaderResources.get(APEX_EXPORT_TASH);
		this.importTashResource = classLoaderResources.get(APEX_IMPORT_TASH);
		this.deleteTashResource = classLoaderResources.get(APEX_DELTE_TASH);
		this.streams = streams;
	}

	@Override
	public void service(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
		if (!(req instanceof HttpServletRequest)) {
			throw new ServletException("non-HTTP request or response");
		}
		HttpServletRequest request = (HttpServletRequest) req;
		// The && chain short-circuits, so the delegate is consulted only for GETs without
		// export_format; if it reports that it did not handle the request, the request falls
		// through to the version check and doGet.
		boolean isDelegatedToResourceModule = request.getMethod().equals("GET") && request.getParameter("export_format") == null
				&& delegate.service(req, resp);
		if (!isDelegatedToResourceModule) {
			// Runs before any handler, so an unsupported or unreadable APEX release rejects
			// import, export and delete alike with 400.
			checkApexVersion();
			super.service(req, resp);
		}
	}

	private void checkApexVersion() {
		try {
			String apex = getApexVersion();
			// Hyphens are removed before parsing; for example "23.2.0" passes the check below,
			// while "21.2.0" compares below "22.1" and is rejected.
			String cleanversion = apex.replaceAll("-", "");

			Version source = new Version(cleanversion);
			if (source.compareTo(new Version("22.1")) < 0) {
				log.info("apex version:" + apex);
				throw new BadRequestException(new Reason[] { Reason.reason("request",
						new TranslatableMessage(DBAPIMessages.class, "ApexVersionInvalid",
								"Invalid request parameters", new Object[0])) });

			}
			return;
		} catch (SQLException e) {
			throw new BadRequestException(new Reason[] { Reason.reason("request", new TranslatableMessage(
					DBAPIMessages.class, "ERROR_PROCESSING_REQUEST", "Invalid request parameters",
					new Object[] { e.getMessage() })) });
		}
	}

	// The constructor hands this path to the resource module delegates, so it decides which module
	// serves plain GETs.
	public String getXMLResources() {

		return APEX_XML_RESOURCE_MODULE;
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
		PathTemplateMatch uriTemplate = pathTemplates.matchedTemplate(req);
		MultiMap<String, String> params = uriTemplate.parameters();
		// No component list is passed, so getExportStmt leaves position 16 unbound for GET
		// exports.
		ApexExportAppRequest apexExportRequest = ApexExportAppRequest.buildApexExportRequest(params, null);

		String exportSql = generateScriptFromTash(exportTashResource, apexExportRequest);

		executeExport(resp, apexExportRequest, exportSql);
	}

	protected void doPut(HttpServletRequest req, HttpServletResponse resp) {
		PathTemplateMatch uriTemplate = pathTemplates.matchedTemplate(req);
		MultiMap<String, String> params = uriTemplate.parameters();
		String workspace = params.get("workspace_name");
		String applicationId = params.get("application_id");
		ApexImportAppRequest apexImportRequest = new ApexImportAppRequest.Builder().setWorkspaceName(workspace)
				.setApplicationId(applicationId).setFileType(req.getContentType()).build();
		String importSql = generateScriptFromTash(importTashResource, apexImportRequest);

		importFile(req, apexImportRequest, importSql);
		// The status is set only after importFile returns; any failure there throws before 201 is
		// sent.
		resp.setStatus(HttpServletResponse.SC_CREATED);

		UriRequest uri = UriRequest.uriRequest(req);
		String originalURL = uri.getAbsoluteLocation();
		// With an application id, the forward target is that application's export URL; otherwise
		// the request's own URL is forwarded.
		if (applicationId != null) {
			String newURI = extractGetApplicationURL(applicationId, originalURL);
			InternalHeaders.FORWARD.set(resp, newURI);
		} else {
			InternalHeaders.FORWARD.set(resp, originalURL);
		}
	}

	// Rebuilds the URL without the workspace segment. For
	// ".../apex/workspaces/DEV/applications/100", workspaceIndex points at "/apex/workspaces/",
	// and the cut keeps five more characters, "/apex". It then appends from "/applications/100",
	// giving ".../apex/applications/100", which is the export path.
	private String extractGetApplicationURL(String applicationId, String originalURL) {
		int workspaceIndex = originalURL.indexOf(WORKSPACES_URI);
		int applicationIndex = originalURL.indexOf("/applications/" + applicationId);
		return originalURL.substring(0, workspaceIndex + WORKSPACES_URI.indexOf("workspaces") - 1)
				+ originalURL.substring(applicationIndex);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		PathTemplateMatch uriTemplate = pathTemplates.matchedTemplate(req);
		MultiMap<String, String> params = uriTemplate.parameters();

		ApexExportAppRequest apexExportRequestComponents = null;
		try {
			// Only the components field of the body is used; any parse failure leaves the value
			// null and is reported as the missing-components error below.
			apexExportRequestComponents = jsonMapper.readValue(req.getInputStream(), ApexExportAppRequest.class);
		} catch (Exception e) {
		}

		if (apexExportRequestComponents == null || apexExportRequestComponents.getComponents() == null
				|| apexExportRequestComponents.getComponents().length == 0) {
			throw new BadRequestException(new Reason[] { Reason.reason("request", new TranslatableMessage(
					DBAPIMessages.class, "ParameterIsRequired", "Invalid request parameters",
					new Object[] { "components" })) });
		}
		// The export request is rebuilt from the path parameters plus the components taken from
		// the body.
		ApexExportAppRequest apexExportRequest = ApexExportAppRequest.buildApexExportRequest(params,
				apexExportRequestComponents.getComponents());
		resp.setStatus(HttpServletResponse.SC_OK);
		String exportSql = generateScriptFromTash(exportTashResource, apexExportRequest);

		executeExport(resp, apexExportRequest, exportSql);
	}

	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) {
		PathTemplateMatch uriTemplate = pathTemplates.matchedTemplate(req);
		MultiMap<String, String> params = uriTemplate.parameters();
		String workspace = params.get("workspace_name");
		String applicationId = params.get("application_id");
		// The generic builder is enough because delete needs only the workspace and id; a
		// non-numeric id is rejected there with 400.
		ApexApplicationRequest apexDeleteRequest = new ApexApplicationRequest.Builder<>().setWorkspaceName(workspace)
				.setApplicationId(applicationId).build();

		String deleteSql = generateScriptFromTash(deleteTashResource, apexDeleteRequest);
		deleteApplication(apexDeleteRequest, deleteSql);
		// 204 is sent whatever execute returned; a failing script throws before this line.
		resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
	}

	// The positions bound depend on whether an id is present. Positions 1 and 2 both receive the
	// workspace name, and 3 receives the id when given. The upload blob follows at 3 or 4, and a
	// zip upload binds the same blob again at 4 or 5. Example: id 100 with a zip gives workspace,
	// workspace, 100, blob, blob. The rendered import script must declare its placeholders in this
	// exact order.
	protected void importFile(HttpServletRequest request, ApexImportAppRequest apexImportRequest, String importSql) {
		Instant start = Instant.now();
		try (ServletInputStream importdata = request.getInputStream();) {
			// The whole body is held in memory before it is copied into a temporary blob.
			byte[] importdataBytes = importdata.readAllBytes();
			// An empty body is rejected before any database work.
			if (importdataBytes.length < 1) {
				throw new BadRequestException(new Reason[] { Reason.reason("request", new TranslatableMessage(
						DBAPIMessages.class, "ERROR_PROCESSING_REQUEST", "Invalid request parameters",
						new Object[] { "file is empty" })) });
			}

			try (CallableStatement importStmt = sqlDeps.conn.prepareCall(importSql)) {
				importStmt.setString(1, apexImportRequest.getWorkspaceName());
				importStmt.setString(2, apexImportRequest.getWorkspaceName());
				String applicationId = apexImportRequest.getApplicationId();
				if (applicationId != null) {
					importStmt.setBigDecimal(3, new BigDecimal(applicationId));
				}

				Blob impprtDataBlob = sqlDeps.conn.createBlob();
				impprtDataBlob.setBytes(1, importdataBytes);
				importStmt.setBlob(applicationId == null ? 3 : 4, impprtDataBlob);

				if (apexImportRequest.isZipFileType()) {
					importStmt.setBlob(applicationId == null ? 4 : 5, impprtDataBlob);
				}
				importStmt.execute();
			} catch (SQLException e) {
				log.info(e.getMessage());
				throw new BadRequestException(new Reason[] { Reason.reason("request", new TranslatableMessage(
						DBAPIMessages.class, "ERROR_PROCESSING_REQUEST", "Invalid request parameters",
						new Object[] { e.getMessage() })) });
			}

		} catch (IOException e) {
			log.info(e.getMessage());
			throw new BadRequestException(new Reason[] { Reason.reason("request", new TranslatableMessage(
					DBAPIMessages.class, "ERROR_PROCESSING_REQUEST", "Invalid request parameters",
					new Object[] { e.getMessage() })) });
		} finally {
			// Elapsed time is logged at fine level on success and on failure alike.
			Instant finish = Instant.now();
			log.fine("import file takes:" + Duration.between(start, finish).toMillis());
		}
	}

	// Runs the export script, reads output parameter 1 as an array of records, and turns each
	// record into a file through getSqlFile. With split set, the files are streamed as a zip named
	// after the application id. Otherwise they are written as application/sql, with the record
	// name as the attachment filename.
	protected void executeExport(HttpServletResponse response, ApexExportAppRequest apexExportRequest,
			String exportSql) {
		String contentType = "application/sql";
		try (CallableStatement statement = getExportStmt(exportSql, apexExportRequest)) {
			statement.execute();
			Array l_arr = (Array) statement.getObject(1);
			Object[] l_result = (Object[]) l_arr.getArray();

			// The split flag both selects the zip response here and is sent to the database as
			// text at position 4.
			if (apexExportRequest.getSplit().getValue()) {
				contentType = "application/x-zip-compressed";
				response.setContentType(contentType);

				response.addHeader("Content-Disposition",
						"attachment; filename=" + apexExportRequest.getApplicationId() + ".zip");
				// Closing the zip stream finishes the archive on the response output stream.
				try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(response.getOutputStream())) {

					for (Object l_tmp : l_result) {
						Pair<String, String> sqlInfo = getSqlFile(l_tmp);

						ZipArchiveEntry entry = new ZipArchiveEntry(sqlInfo.second());
						zos.putArchiveEntry(entry);
						zos.write((sqlInfo.first()).getBytes(StandardCharsets.UTF_8));
					}
					zos.closeArchiveEntry();

				} catch (IOException e) {
					log.fine(e);
					throw new BadRequestException(new Reason[] { Reason.reason("request",
							new TranslatableMessage(DBAPIMessages.class, "ERROR_PROCESSING_REQUEST",
									"Invalid request parameters", new Object[] { e.getMessage() })) });
				}
			} else {
				// The content type and Content-Disposition are set from each record before the
				// writer is obtained.
				for (Object l_tmp : l_result) {
					Pair<String, String> sqlInfo = getSqlFile(l_tmp);
					response.setContentType(contentType);
					response.setHeader("Content-Disposition", "attachment; filename=" + sqlInfo.second());

					try (PrintWriter writer = response.getWriter()) {
						writer.write(sqlInfo.first());
						writer.flush();
					} catch (IOException e) {
						throw new BadRequestException(new Reason[] { Reason.reason("request",
								new TranslatableMessage(DBAPIMessages.class, "ERROR_PROCESSING_REQUEST",
										"Invalid request parameters", new Object[] { e.getMessage() })) });
					}

				}
			}
		} catch (SQLException e) {
			// SQL errors from executing the script or reading the array become 400 with the driver
			// message.
			throw new BadRequestException(new Reason[] { Reason.reason("request", new TranslatableMessage(
					DBAPIMessages.class, "ERROR_PROCESSING_REQUEST", "Invalid request parameters",
					new Object[] { e.getMessage() })) });
		}
	}

	// Each element is a database record whose first attribute is the file name and whose second is
	// a CLOB holding the script. The pair is returned as (content, name), so first() is the body
	// and second() is the name.
	private Pair<String, String> getSqlFile(Object l_tmp) throws SQLException {
		Struct l_rec = (Struct) l_tmp;
		String l_name = (String) l_rec.getAttributes()[0];
		Clob l_contents = (Clob) l_rec.getAttributes()[1];
		log.fine("export file length = " + l_contents.length());
		// CLOB offsets are one-based, and the length is narrowed to int for getSubString.
		String sqlcontent = l_contents.getSubString(1, (int) l_contents.length());
		return new Pair<>(sqlcontent, l_name);
	}

	// Binds the workspace name at 1 and, when present, the numeric id at 2, so the rendered delete
	// script must follow that order. Returns the result of execute, which is true only when the
	// first result is a result set; doDelete ignores it.
	protected boolean deleteApplication(ApexApplicationRequest apexRequest, String deleteSql) {
		try(CallableStatement call = sqlDeps.conn.prepareCall(deleteSql) ) {
			call.setString(1, apexRequest.getWorkspaceName());

			String applicationId = apexRequest.getApplicationId();
			if (applicationId != null) {
				call.setBigDecimal(2, new BigDecimal(applicationId));
			}
			return call.execute();

		} catch (SQLException e) {
			throw new BadRequestException(new Reason[] { Reason.reason("request", new TranslatableMessage(
					DBAPIMessages.class, "ERROR_PROCESSING_REQUEST", "Invalid request parameters",
					new Object[] { e.getMessage() })) });
		}
	}

	// Reads the template text, compiles it and renders it against the request object, so the
	// generated SQL and the bindings the caller sets must agree. The rendered script is logged at
	// finer level. An unreadable template gives a 500, unlike the 400 used for database errors.
	protected String generateScriptFromTash(Resource resource, Object request) {
		try {
			String scriptTash = streams.asString(resource.inputStream());
			TashTemplate template = tashTemplates.template(scriptTash,null);
			String script = template.render(request);
			log.finer("Generate script to run..." + System.lineSeparator() + script);
			return script;
		} catch (IOException e) {
			throw new InternalServerException(e, new Reason[0]);
		}
	}

	// The caller owns the returned statement and must close it. Flags are bound as their toString
	// text. Position 14 is bound exactly as the request holds it.
	private CallableStatement getExportStmt(String p_stmt, ApexExportAppRequest apexExportRequest) throws SQLException {
		log.fine(p_stmt.replace("\n", "\n  "));
		CallableStatement exportStmt = sqlDeps.conn.prepareCall(p_stmt);
		// Output 1 is registered with the database collection type name so that getObject returns
		// a java.sql.Array of records.
		exportStmt.registerOutParameter(1, Types.ARRAY, "PUBLIC.APEX_T_EXPORT_FILES");
		exportStmt.setBigDecimal(2, new BigDecimal(apexExportRequest.getApplicationId()));
		exportStmt.setString(3, apexExportRequest.getExportType());
		exportStmt.setString(4, apexExportRequest.getSplit().toString());
		exportStmt.setString(5, apexExportRequest.getWithDate().toString());
		exportStmt.setString(6, apexExportRequest.getWithIrPublicReports().toString());
		exportStmt.setString(7, apexExportRequest.getWithIrPrivateReports().toString());
		exportStmt.setString(8, apexExportRequest.getWithIrNotifications().toString());
		exportStmt.setString(9, apexExportRequest.getWithTranslations().toString());
		exportStmt.setString(10, apexExportRequest.getWithPkgAppMapping().toString());
		exportStmt.setString(11, apexExportRequest.getWithOriginalIds().toString());
		exportStmt.setString(12, apexExportRequest.getWithNoSubscriptions().toString());
		exportStmt.setString(13, apexExportRequest.getWithComments().toString());
		exportStmt.setString(14, apexExportRequest.getWithSupportingObjects());
		exportStmt.setString(15, apexExportRequest.getWithAclAssignments().toString());

		// The connection is unwrapped to Oracle's interface because createOracleArray takes the
		// database collection type name.
		OracleConnection oracleConnection = JDBCTypes.downcast(sqlDeps.conn, OracleConnection.class);
		// Position 16 is bound only when components were given; otherwise it stays unbound.
		if (apexExportRequest.getComponents() != null && apexExportRequest.getComponents().length > 0) {
			Array componentsArray = oracleConnection.createOracleArray("PUBLIC.APEX_T_VARCHAR2",
					apexExportRequest.getComponents());

			exportStmt.setArray(16, componentsArray);
		}

		return exportStmt;
	}

	// Reads the first row of apex_release. Having no row counts as an invalid APEX version (400),
	// while SQL errors propagate to checkApexVersion.
	protected String getApexVersion() throws SQLException {
		String sqlProc = "select version_no from apex_release";
	
		try (PreparedStatement stmt = sqlDeps.conn.prepareStatement(sqlProc)){
			try(ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					return rs.getString(1);
				}else {
					throw new BadRequestException(new Reason[] { Reason.reason("request",
							new TranslatableMessage(DBAPIMessages.class, "ApexVersionInvalid", "Invalid request parameters", new Object[0]))});
				}
			}
		}

	}

}
