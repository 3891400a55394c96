/*
 * Serves HTTP endpoints that start database Data Pump export and import jobs from a JSON request
 * body. A GET goes first to a resource-module delegate built from an XML module, and anything the
 * delegate does not handle, plus every POST, falls through to the standard HttpServlet dispatch. A
 * POST is parsed into a DataPumpRequest, and its operation is fixed by the matched path template
 * or, on the jobs path, taken from the body. The review methods then validate that one request
 * object and fill in its directory, credential, job name, file names and filter expressions. The
 * filled request renders a script that runs on the single shared connection, and the reply is 201
 * with a forward header naming the new job's URI.
 */
package oracle.dbtools.dbapi.datapump;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.di.DependencyNotAvailableException;
import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.tash.TashTemplate;
import oracle.dbtools.common.tash.TashTemplates;
import oracle.dbtools.common.util.SQLScripts;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BelongsTo;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.IntroducedSince;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegate;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegates;

/**
 * Three routes map here: the jobs collection accepts GET and POST, while the export and import
 * templates are unpaginated and accept POST only.
 */
@Provides
@Dispatches({ @PathTemplate(name = "datapumpJobs", value = "/database/datapump/jobs/", methods = { "GET", "POST" }),
		@PathTemplate(name = "datapumpExport", value = "/database/datapump/export", pagination = PaginationStrategy.NOT_PAGINATED, methods = "POST"),
		@PathTemplate(name = "datapumpImport", value = "/database/datapump/import", pagination = PaginationStrategy.NOT_PAGINATED, methods = "POST") })
@BelongsTo("ords-db-api")
@IntroducedSince(value = "19.2.0")
public class DataPumpServlet extends HttpServlet {

	private static final long serialVersionUID = 4091003572675629012L;

	// The one connection used for every validation query, for script execution and for the schema
	// lookup that builds the job URI.
	private final Connection conn;
	private final PathTemplates pathTemplates;
	private final Log log;
	private final TashTemplates tashTemplates;
	private final IOStreams streams;
	private final ObjectMapper jsonMapper;
	private final ResourceModuleDelegate delegate;

	// Script templates loaded once from the classpath; doScript reads a fresh input stream from
	// them on each request.
	private final Resource exportTashResource;
	private final Resource importTashResource;

	// DATAPUMP_REST_EXPORT_20230323045307
	private final DateTimeFormatter jobNameDateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	// 2023-03-23-04_53_07
	private final DateTimeFormatter fileNameDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH_mm_ss"); 

	private static final String DATA_PUMP_EXPORT_TASH = "oracle/dbtools/dbapi/datapump/datapump_export.tash";
	private static final String DATA_PUMP_IMPORT_TASH = "oracle/dbtools/dbapi/datapump/datapump_import.tash";
	private static final String DATA_PUMP_XML_RESOURCE_MODULE = "META-INF/modules/dbapi/sections/datapump/datapump.xml";

	// doOperation matches the body's operation against these exact strings, so a lowercase
	// "export" is rejected as invalid.
	private static final String EXPORT_OPERATION="EXPORT";
	private static final String IMPORT_OPERATION="IMPORT";
	
	public static final String URI = "/database/datapump/";

	@Inject
	public DataPumpServlet(PathTemplates pathTemplates, @Optional Connection defaultConnection,
			@Optional @Named("admin") Connection adminConnection, Log log, ResourceModuleDelegates resourceModules,
			TashTemplates tashTemplates, IOStreams streams, ClassLoaderResources classLoaderResources,
			ObjectMapper jsonMapper) {
		// Construction fails unless at least one connection is injected; when both are present,
		// the default connection is used and the admin one is ignored.
		if (defaultConnection == null && adminConnection == null) {
			throw DependencyNotAvailableException.notAvailable(DataPumpServlet.class);
		}
		conn = defaultConnection == null ? adminConnection : defaultConnection;
		this.pathTemplates = pathTemplates;
		this.log = log;
		this.tashTemplates = tashTemplates;
		JsonFactory jsonFactory = new JsonFactory();
		this.jsonMapper = jsonMapper;

		// If the XML module cannot be read, the servlet cannot be built at all, because the
		// IOException becomes an InternalServerException.
		try {
			delegate = resourceModules.using(new String[] { DATA_PUMP_XML_RESOURCE_MODULE });
		} catch (IOException ex) {
			throw new InternalServerException(ex, new Reason[0]);
		}
		this.exportTashResource = classLoaderResources.get(DATA_PUMP_EXPORT_TASH);
		this.importTashResource = classLoaderResources.get(DATA_PUMP_IMPORT_TASH);
		this.streams = streams;
	}

	@Override
	public void service(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
		if (!(req instanceof HttpServletRequest)) {
			throw new ServletException("non-HTTP request or response");
		}
		HttpServletRequest httpRequest = (HttpServletRequest) req;

		// The && short-circuits, so only GET requests reach the delegate; a GET it declines still
		// goes to super.service like any other method.
		boolean isDelegatedToResourceModule = httpRequest.getMethod().equals("GET") && delegate.service(req, resp);

		if (!isDelegatedToResourceModule) {
			super.service(req, resp);
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		PathTemplateMatch uriTemplate = matchedTemplate(req);
		UriRequest uri = UriRequest.uriRequest(req);

		DataPumpRequest dataPumpRequest = new DataPumpRequest();

		// InvalidFormatException is a subclass of JsonProcessingException, so it must be caught
		// first; both produce the same 400, while other stream IOExceptions are rethrown
		// unchanged.
		try {
			dataPumpRequest = jsonMapper.readValue(req.getInputStream(), DataPumpRequest.class);
		} catch (InvalidFormatException e) {
			log.finest(e);
			throw new BadRequestException(e, Reason.reason("request", new TranslatableMessage(DBAPIMessages.class,
					"InvalidFormatException", "Invalid request parameters")));
		} catch (JsonProcessingException e) {
			log.finest(e);
			throw new BadRequestException(e, Reason.reason("request", new TranslatableMessage(DBAPIMessages.class,
					"InvalidFormatException", "Invalid request parameters")));
		} catch (IOException e) {
			log.finest(e);
			throw e;
		}

		log.fine("DataPumpServlet pathTemplate: " + uriTemplate.name());
		// The export and import routes force the operation and ignore any operation in the body;
		// the jobs collection route leaves the choice to the body through doOperation.
		switch (uriTemplate.name()) {
		case "datapumpExport" : 
			dataPumpRequest.setOperation(EXPORT_OPERATION);
			doExport(req, resp, uri, dataPumpRequest, uriTemplate);
			break;
		case "datapumpImport" : 
			dataPumpRequest.setOperation(IMPORT_OPERATION);
			doImport(req, resp, uri, dataPumpRequest, uriTemplate);
			break;
		default : 
			doOperation(req, resp, uri, dataPumpRequest, uriTemplate);
			break;
		}
	
	}

	// Renders the template with the reviewed request as its model, so every field the review steps
	// set must already be in place. A run counts as successful only when its trimmed output is
	// exactly the one completion line. Any other output, including null, is still accepted if a
	// job with the generated name now exists for the current user; only when neither holds is the
	// request answered with 400.
	protected void doScript(final Resource resource, final DataPumpRequest dataPumpRequest) {

		try {
			String scriptTash = streams.asString(resource.inputStream());
			TashTemplate template = tashTemplates.template(scriptTash, null);
			String script = template.render(dataPumpRequest);

			log.finer("DataPumpServlet script to run..." + System.lineSeparator() + script);
			String result=runScript(script);
			if (result == null || !result.trim().equals("PL/SQL procedure successfully completed.")) {
				if (!userJobExists(dataPumpRequest.getJobName())) {
					log.finer("DataPumpServlet script was not successful..." + System.lineSeparator() + result);
					throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "DataPumpJobInvalidDefinition","Invalid request parameters")));
				}
			}
		} catch (IOException ex) {
			throw new InternalServerException(ex, new Reason[0]);
		}

	}
	
	// Looks only in the current user's job view, binding the one named placeholder by position 1;
	// an SQLException is logged and treated as "no job", which makes doScript answer 400.
	private boolean userJobExists(final String jobName) {
		final String verifyStmt = "select 1 from user_datapump_jobs WHERE job_name = :job_name";
		try (PreparedStatement ps = conn.prepareStatement(verifyStmt)) {
			ps.setString(1, jobName);
			try (ResultSet rs = ps.executeQuery();){
				if (rs.next()) {
					return true;
				}
			}
		} catch (SQLException e) {
			log.finer(e);
		}
		return false;
	}

	// Protected, so a subclass can replace template matching without touching the dispatch in
	// doPost.
	protected PathTemplateMatch matchedTemplate(HttpServletRequest req) {
		return pathTemplates.matchedTemplate(req);
	}

	// Returns the text output of the script run; doScript compares it against the completion line.
	protected String runScript(final String script) throws IOException {
		return SQLScripts.execute(conn, script);
	}

	// Writes only the status and the forward header, with no body; an SQLException from reading
	// the schema becomes a 500.
	protected void sendResponse(HttpServletResponse resp, UriRequest uri, DataPumpRequest dataPumpRequest,
			PathTemplateMatch uriTemplate) {
		try {
			URI jobItemURI = dataPumpJobItemURI(uri, dataPumpRequest, uriTemplate);
			resp.setStatus(HttpURLConnection.HTTP_CREATED);
			InternalHeaders.FORWARD.set(resp, jobItemURI.toString());
		} catch (SQLException e) {
			throw new InternalServerException(e, new Reason[0]);
		}

	}

	// Resolving "./jobs/" against a path without a trailing slash replaces its last segment, so a
	// POST to .../database/datapump/export yields .../database/datapump/jobs/. The jobs route
	// already ends in jobs/, so its own URI is used. With schema HR and job DATAPUMP_REST_EXPORT_
	// plus fourteen timestamp digits, the result is .../jobs/HR,DATAPUMP_REST_EXPORT_<digits>/.
	private URI dataPumpJobItemURI(UriRequest uri, DataPumpRequest dataPumpRequest, PathTemplateMatch uriTemplate)
			throws SQLException {
		URI jobCollectionsURI = null;
		switch (uriTemplate.name()) {
		case "datapumpExport" :
			jobCollectionsURI = uri.getURI().resolve("./jobs/");
			break;
		case "datapumpImport" :
			jobCollectionsURI = uri.getURI().resolve("./jobs/");
			break;
		default :
			jobCollectionsURI = uri.getURI();
			break;
		}

		return jobCollectionsURI.resolve((this.conn.getSchema() + ","+dataPumpRequest.getJobName()) + "/");
	}

	private void doExport(HttpServletRequest req, HttpServletResponse resp, UriRequest uri,
			DataPumpRequest dataPumpRequest, PathTemplateMatch uriTemplate) {
		log.fine("DataPumpServlet doExport: " + dataPumpRequest);
		// Review must come before the script, because the template reads fields that the review
		// steps set, such as the job name, the file names and the file directory and type.
		reviewExportRequest(dataPumpRequest);
		doScript(exportTashResource, dataPumpRequest);
		sendResponse(resp, uri, dataPumpRequest, uriTemplate);
	}

	private void doImport(HttpServletRequest req, HttpServletResponse resp, UriRequest uri,
			DataPumpRequest dataPumpRequest, PathTemplateMatch uriTemplate) {
		log.fine("DataPumpServlet doImport: " + dataPumpRequest);
		reviewImportRequest(dataPumpRequest);
		doScript(importTashResource, dataPumpRequest);
		sendResponse(resp, uri, dataPumpRequest, uriTemplate);
	}

	private void doOperation(HttpServletRequest req, HttpServletResponse resp, UriRequest uri,
			DataPumpRequest dataPumpRequest, PathTemplateMatch uriTemplate) {
		// A switch on a null String throws NullPointerException, so a missing operation is turned
		// into a 400 here first.
		if (dataPumpRequest.operation == null) {
			throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class,
					"OperationParameterRequired", "Invalid request parameters")));
		}
		switch (dataPumpRequest.operation) {
		case EXPORT_OPERATION:
			doExport(req, resp, uri, dataPumpRequest, uriTemplate);
			break;
		case IMPORT_OPERATION:
			doImport(req, resp, uri, dataPumpRequest, uriTemplate);
			break;
		default:
			throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class,
					"OperationParameterInvalid", "Invalid request parameters")));
		}

	}

	// The credential must exist for the current user and be enabled. dbms_assert rejects names
	// that are not simple SQL names with a database error, which lands in the SQLException branch
	// and gives the same 400 as "not found". Because this runs after reviewDataPumpDir, a valid
	// credential overwrites the directory's file-dir and file-type values with its own name and
	// type "5".
	private void reviewCredentialName(DataPumpRequest dataPumpRequest) {
		if (dataPumpRequest.getCredentialName() != null) {
			final String verifyStmt = "select 1 from user_credentials where credential_name = sys.dbms_assert.simple_sql_name(:credential_name) and upper(enabled) = 'TRUE'";
			try (PreparedStatement ps = conn.prepareStatement(verifyStmt);) {
				ps.setString(1, dataPumpRequest.getCredentialName());
				try (ResultSet rs = ps.executeQuery();) {
					if (rs.next()) {
						dataPumpRequest.setAddFileDir(dataPumpRequest.getCredentialName());
						dataPumpRequest.setAddFileType("5");
					} else {
						throw new BadRequestException(Reason.reason("request",
								new TranslatableMessage(DBAPIMessages.class,
										"DataPumpCredentialsParameterInvalid", "Invalid request parameters")));
					}
				}

			} catch (SQLException e) {
				log.finer(e);
				throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class,
						"DataPumpCredentialsParameterInvalid", "Invalid request parameters")));
			}
		}
	}

	// Accepts any directory visible to the user; an invalid name raises an error through
	// dbms_assert and is reported the same way as an unknown directory. On success it sets the
	// file directory to this name with type "1".
	private void reviewDataPumpDir(DataPumpRequest dataPumpRequest) {
		if (dataPumpRequest.getDataPumpDir() != null) {
			final String verifyStmt = "select 1 from all_directories where directory_name = sys.dbms_assert.simple_sql_name(:datapump_dir)";
			try (PreparedStatement ps = conn.prepareStatement(verifyStmt);) {
				ps.setString(1, dataPumpRequest.getDataPumpDir());
				try (ResultSet rs = ps.executeQuery();) {
					if (rs.next()) {
						dataPumpRequest.setAddFileDir(dataPumpRequest.getDataPumpDir());
						dataPumpRequest.setAddFileType("1");
					} else {
						throw new BadRequestException(Reason.reason("request",
								new TranslatableMessage(DBAPIMessages.class,
										"DataPumpDirectoryParameterInvalid", "Invalid request parameters")));
					}
				}

			} catch (SQLException e) {
				log.finer(e);
				throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class,
						"DataPumpDirectoryParameterInvalid", "Invalid request parameters")));
			}
		}
	}

	// The job name and the file names take separate now() calls with different patterns, so across
	// a second boundary they can differ by one second. reviewFilter runs last because it converts
	// the job mode with valueOf and appends expressions that reviewExpressions has already passed
	// over.
	private void reviewExportRequest(DataPumpRequest dataPumpRequest) {
		reviewDataPumpDir(dataPumpRequest);
		reviewJobMode(dataPumpRequest);
		reviewThreads(dataPumpRequest);
		reviewExpressions(dataPumpRequest);
		reviewCredentialName(dataPumpRequest);
		String jobNameTimestamp = LocalDateTime.now().format(jobNameDateTimeFormatter);
		dataPumpRequest.setJobName("DATAPUMP_REST_EXPORT_" + jobNameTimestamp);
		String fileNameTimestamp = LocalDateTime.now().format(fileNameDateTimeFormatter);
		reviewFileName(dataPumpRequest, fileNameTimestamp);
		dataPumpRequest.setLogFileName("EXPDAT-" + fileNameTimestamp + ".LOG");
		reviewFilter(dataPumpRequest);
	}

	private void reviewExpressions(DataPumpRequest dataPumpRequest) {
		// Each user-supplied expression in the three lists is escaped in place before the lists
		// are rendered into the script.
		for (MetadataFilterExpression filter : dataPumpRequest.nameExpressions) {
			filter.setExpression(escapeExpression(filter));
		}
		for (MetadataFilterExpression filter : dataPumpRequest.schemaExpressions) {
			filter.setExpression(escapeExpression(filter));
		}
		for (MetadataFilterExpression filter : dataPumpRequest.tablespaceExpressions) {
			filter.setExpression(escapeExpression(filter));
		}
	}

	private String escapeExpression(MetadataFilterExpression filter) {
		if(filter.expression == null){
			throw new BadRequestException(Reason.reason("request",
					new TranslatableMessage(DBAPIMessages.class, "MISSING_REQUIRED_PARAMETER","Invalid request parameters", new Object[] {"expression"})));
		}
		// Collapsing doubled quotes first and then doubling every quote makes raw and pre-escaped
		// input end the same: both O'Brien and O''Brien become O''Brien.
		return filter.expression.replaceAll("''", "'").replaceAll("'","''");
	}

	private void reviewFileName(DataPumpRequest dataPumpRequest, String timestamp) {
		if (dataPumpRequest.getOperation().equals(IMPORT_OPERATION) && dataPumpRequest.getFileName() == null) {
			throw new BadRequestException(Reason.reason("request",
					new TranslatableMessage(DBAPIMessages.class,
							"DataPumpImportFileNameParameterRequired", "Invalid request parameters")));
		} else if (dataPumpRequest.getOperation().equals(EXPORT_OPERATION) && dataPumpRequest.getCredentialName() != null && dataPumpRequest.getFileName() == null) {
			throw new BadRequestException(Reason.reason("request",
					new TranslatableMessage(DBAPIMessages.class,
											"DataPumpExportWithCredentialsFileNameParameterRequired", "Invalid request parameters")));
		} else if (dataPumpRequest.getOperation().equals(EXPORT_OPERATION) && dataPumpRequest.getCredentialName() != null) {
			// The case-insensitive prefix check runs first, and the URL parse then rejects strings
			// that have the prefix but are still malformed.
			if (!dataPumpRequest.getFileName().toLowerCase().startsWith("https://")) {
				throw new BadRequestException(Reason.reason("request",
						new TranslatableMessage(DBAPIMessages.class,
												"DataPumpExportWithCredentialsFileNameInvalid", "Invalid request parameters")));
			} else {
				try {
					new URL(dataPumpRequest.getFileName());
				} catch (MalformedURLException e) {
					throw new BadRequestException(Reason.reason("request",
							new TranslatableMessage(DBAPIMessages.class,
													"DataPumpExportWithCredentialsFileNameInvalid", "Invalid request parameters")));
					
				}
			}
		} else if (dataPumpRequest.getOperation().equals(EXPORT_OPERATION) && dataPumpRequest.getFileName() == null) {
			// The %U stays in the name as literal text; only the timestamp is filled in here.
			dataPumpRequest.setFileName("EXPDAT%U-" + timestamp + ".DMP");
		}
	}

	// FULL mode forbids a filter string and needs nothing more. Every other mode needs either a
	// filter string or at least one expression in the name, schema or tablespace lists, or the
	// request gets a 400.
	private void reviewFilter(DataPumpRequest dataPumpRequest) {
		DataPumpJobMode jobMode = DataPumpJobMode.valueOf(dataPumpRequest.getJobMode());
		if(jobMode == DataPumpJobMode.FULL && dataPumpRequest.filter != null) {
				throw new BadRequestException(Reason.reason("request",
						new TranslatableMessage(DBAPIMessages.class, 
								"DataPumpFilterParameterInvalid", "Invalid request parameters")));
		} 
		if (jobMode == DataPumpJobMode.FULL)
			return;

		if (dataPumpRequest.filter == null) {
			if (dataPumpRequest.nameExpressions.isEmpty() && dataPumpRequest.schemaExpressions.isEmpty() && dataPumpRequest.tablespaceExpressions.isEmpty()) {
				throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class,
						"DataPumpFilterParameterInvalid", "Invalid request parameters")));
			}
		} else {
			// StringTokenizer skips empty tokens, so an empty filter or one such as ",,," has no
			// tokens and is rejected, while "A,,B" yields two names.
			StringTokenizer tokenizer = new StringTokenizer(dataPumpRequest.filter, ",");

			if (!tokenizer.hasMoreTokens()) {
				throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class,
						"DataPumpFilterParameterInvalid", "Invalid request parameters")));
			}

			StringBuffer metadataExpr = new StringBuffer();

			// Builds an IN list with trimmed tokens: " HR, SCOTT " becomes IN(''HR'',''SCOTT''),
			// and a token O'X becomes ''O''''X''. The quotes come out already doubled, the same
			// form escapeExpression produces, because these expressions are added after that step
			// and are not escaped again.
			metadataExpr.append("IN(");
			int fieldsCounter = 0;
			while (tokenizer.hasMoreTokens()) {
				if (fieldsCounter > 0)
					metadataExpr.append(",");
				metadataExpr.append("''");
				metadataExpr.append(tokenizer.nextToken().trim().replace("'", "''''"));
				metadataExpr.append("''");
				fieldsCounter++;
			}
			metadataExpr.append(")");

			// The generated list goes only into the expression list that matches the job mode.
			if (jobMode == DataPumpJobMode.SCHEMA) {
				MetadataFilterExpression mfe = new MetadataFilterExpression();
				mfe.expression = metadataExpr.toString();
				dataPumpRequest.getSchemaExpressions().add(mfe);
			}
			if (jobMode == DataPumpJobMode.TABLE) {
				MetadataFilterExpression mfe = new MetadataFilterExpression();
				mfe.expression = metadataExpr.toString();
				dataPumpRequest.getNameExpressions().add(mfe);
			}
			if (jobMode == DataPumpJobMode.TABLESPACE) {
				MetadataFilterExpression mfe = new MetadataFilterExpression();
				mfe.expression = metadataExpr.toString();
				dataPumpRequest.getTablespaceExpressions().add(mfe);
			}
		}
	}

	// Same checks and naming as export, but with the IMPORT job prefix and the IMPDAT log name,
	// and with no reviewFilter step, so a filter string is not turned into expressions here.
	private void reviewImportRequest(DataPumpRequest dataPumpRequest) {
		reviewDataPumpDir(dataPumpRequest);
		reviewJobMode(dataPumpRequest);
		reviewThreads(dataPumpRequest);
		reviewExpressions(dataPumpRequest);
		reviewCredentialName(dataPumpRequest);
		String jobNameTimestamp = LocalDateTime.now().format(jobNameDateTimeFormatter);
		dataPumpRequest.setJobName("DATAPUMP_REST_IMPORT_" + jobNameTimestamp);
		String fileNameTimestamp = LocalDateTime.now().format(fileNameDateTimeFormatter);
		reviewFileName(dataPumpRequest, fileNameTimestamp);
		dataPumpRequest.setLogFileName("IMPDAT-" + fileNameTimestamp + ".LOG");
	}

	// A null mode passes; otherwise the name must match an enum constant exactly, including case,
	// or valueOf's IllegalArgumentException becomes a 400.
	private void reviewJobMode(DataPumpRequest dataPumpRequest) {
		if (dataPumpRequest.getJobMode() != null) {
			try {
				DataPumpJobMode.valueOf(dataPumpRequest.getJobMode());
			} catch (IllegalArgumentException e) {
				throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class,
						"DataPumpJobModeParameterInvalid", "Invalid request parameters")));
			}
		}
	}

	private void reviewThreads(DataPumpRequest dataPumpRequest) {
		// Threads may be absent; a given value must be at least 1, so 0 and negative numbers are
		// rejected.
		if (dataPumpRequest.threads != null && dataPumpRequest.threads < 1) {
			throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class,
					"DataPumpThreadsParameterInvalid", "Invalid request parameters")));
		}

	}
}
