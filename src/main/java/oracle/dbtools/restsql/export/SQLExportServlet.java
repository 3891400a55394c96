/*
 * Serves authenticated POSTs to the SQL export path by running a submitted script and streaming
 * its query results back as a file download. service rejects every request with
 * service-unavailable unless the restEnabledSql.active setting, read once in the constructor, is
 * true. doPost accepts only form-encoded posts and hands them to executePOST. executePOST turns
 * the "data" form parameter into a Script. getFormatter then builds a ResultsFormatter from that
 * script's export details and points it at the response. The formatter, wrapped in an
 * ExportSQLWriter, receives the results while SQLExecutor runs the script.
 */
package oracle.dbtools.restsql.export;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Accepts;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.security.annotations.TransportPolicy;
import oracle.dbtools.raptor.format.FormatRegistry;
import oracle.dbtools.raptor.format.IResultFormatter;
import oracle.dbtools.raptor.format.ResultsFormatter;
import oracle.dbtools.rest.script.InputRecognizer;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.ExportDetails;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.restsql.SQLMessages;
import oracle.dbtools.restsql.input.JSONRecognizer;
import oracle.dbtools.restsql.input.TextRecognizer;
import oracle.dbtools.restsql.response.ExportSQLWriter;
import oracle.dbtools.restsql.response.SQLResponseWriter;
import oracle.dbtools.restsql.runner.SQLExecutor;
import oracle.dbtools.restsql.util.StringUtil;
import oracle.dbtools.restsql.util.VersionUtil;

/**
 * Supports exports of query result to various formats
 */
@Dispatches(value={@PathTemplate(value="/_/sql/export", transport=TransportPolicy.SECURE)})
@Provides
@Accepts("application/x-www-form-urlencoded")
@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.Authenticated")
public class SQLExportServlet extends HttpServlet  {
	private static final long serialVersionUID = -3850591690081091221L;
	private final SQLDependencies sqlDeps;
	// Fixed at construction, so a change to the setting only takes effect when a new servlet
	// instance is built.
	private final boolean active;

	@Inject
	SQLExportServlet(SQLDependencies sqlDeps) {
		this.sqlDeps = sqlDeps;
		boolean on = false;
		// The configuration default "false" means a missing key leaves the service disabled; the
		// cast unboxes the parsed Boolean.
		on=(boolean)PrimitiveTypes.valueOf(sqlDeps.conf.get("restEnabledSql.active", "false"), Boolean.class);
		active = on;
	}
	
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
       // Checked before super.service dispatches, so a disabled service rejects every HTTP method,
       // not just POST.
       if(!active) {
    	   sqlDeps.log.warning("rest sql export service not active");
            throw new ServiceUnavailableException(Reason.reason(
                REQUEST, ERROR_SERVICE_DISABLED));
        }
        super.service(req,resp);
    }

    @RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.ResourceModules")
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.getWriter();
    	// A prefix match, so "application/x-www-form-urlencoded; charset=UTF-8" is accepted too.
    	if (req.getContentType().startsWith(FORM_CONTENT_TYPE)) {
    		sqlDeps.log.finest("restsql POST requested with contentType=" + req.getContentType() );
    		executePOST(req,resp);
    		return;
    	} else
    	{
    		sqlDeps.log.warning("rest sql export POST requested with wrong content type " + req.getContentType());
            // A wrong content type is reported as service unavailable rather than as a bad
            // request.
            throw new ServiceUnavailableException(Reason.reason(
                REQUEST, ERROR_CONTENT_TYPE_NOT_ACCEPTED));
    	} 
    }

    private void executePOST(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
            throws IOException, ServletException {
        Script script=null;
        InputRecognizer inputRecognizer=null;
        try {
			// Requests arriving from doPost are always form posts, so this first branch is the one
			// taken. The script text then comes from the "data" parameter, not from the request
			// body.
			if (httpRequest.getContentType().startsWith(ContentTypes.JSON.mediaType())
					|| httpRequest.getContentType().startsWith(FORM_CONTENT_TYPE)) {
				inputRecognizer = new JSONRecognizer(StringUtil.toBufferedReader(httpRequest.getParameter("data")),sqlDeps,httpRequest,true);
			} else if(httpRequest.getContentType().startsWith(POST_REQUEST_CONTENT_TYPE_SQL)) {
				inputRecognizer = new TextRecognizer(httpRequest.getReader(),sqlDeps);
			} else {
	    		sqlDeps.log.warning("rest sql export POST requested with wrong content type " + httpRequest.getContentType());
	            throw new ServiceUnavailableException(Reason.reason(
	                REQUEST, ERROR_CONTENT_TYPE_NOT_ACCEPTED));
		    }
			script = inputRecognizer.getScript();
        } catch(Throwable t) {
			throw new BadRequestException(t, Reason.reason(REQUEST, BAD_REQUEST));
		}
        // Built before the headers are set, because the MIME type and file extension come from the
        // chosen formatter.
        IResultFormatter formatter = getFormatter(script,httpResponse);
        httpResponse.setContentType(formatter.getMimeType());
        // For example, a formatter whose extension is "csv" makes the browser save the download as
        // export.csv.
        httpResponse.setHeader("Content-Disposition","attachment; filename=export." + formatter.getExt());
        SQLResponseWriter writer = new ExportSQLWriter(formatter,sqlDeps);
        SQLExecutor sqlExecutor = new SQLExecutor(sqlDeps);
        sqlDeps.log.finest("restsql attempt to execute script");
        // Results reach the response through the writer, which passes them to the formatter
        // configured in getFormatter.
        sqlExecutor.executeScript(script, writer,httpRequest,httpResponse);
        sqlDeps.log.finest("restsql script executed");
    }
    
    private IResultFormatter getFormatter(Script script,HttpServletResponse resp) throws ServletException, IOException {
        // Only the export details of the first entry nested in the script are used. An empty
        // script makes Iterator.next throw NoSuchElementException.
        ExportDetails exportDetails = script.iterator().next().iterator().next().getExportDetails();
        ResultsFormatter formatter = null;
        try {
        	// A failed lookup or a failed cast becomes a ServletException that names the requested
        	// format.
        	formatter = (ResultsFormatter) FormatRegistry.getFormatter(exportDetails.format());
		} catch (Exception e) {
            throw new ServletException("formatter not found for " + exportDetails.format());
		}
        // Called before any option is applied; the remaining setters copy each export detail onto
        // the formatter.
        formatter.startExport();
        formatter.isHeader(exportDetails.header());
        formatter.setDelimiter(exportDetails.delimiter());
        formatter.setEnclosureLeft(exportDetails.leftEnclosure());
        formatter.setEnclosureRight(exportDetails.rightEnclosure());
        formatter.isSeparateDataFile(exportDetails.separateDataFile());
        formatter.setEncode(exportDetails.encoding());
        formatter.isDeployCloud(exportDetails.isDeployCloud());
        formatter.setLineTerminator(exportDetails.lineTerminator());
        formatter.setOutputStream(resp.getOutputStream());
        formatter.setTableName(exportDetails.tableName());
        // Query, data-name and commit options are applied only when the formatter reports support
        // for them; otherwise they are ignored.
        if (formatter.isQuerySupported()) {
            formatter.setQueryName(exportDetails.queryName());
            formatter.isQuerySaved(exportDetails.isQuerySaved());
        }
        if (formatter.isDataNameSupported())
            formatter.setDataName(exportDetails.dataName());
        if (formatter.isCommitSupported()) {
            formatter.isCommit(exportDetails.isInsertCommit());
            // rowInterval is unboxed here, so it must be present whenever the formatter supports
            // commits.
            formatter.setCommitRows(exportDetails.rowInterval().intValue());
        }
        // For uncompressed exports the response writer is attached as well. Compressed exports
        // keep only the output stream set above.
        if (!exportDetails.isCompressed()) {
        	formatter.setOutWriter(resp.getWriter());
        	formatter.setOutputStream(resp.getOutputStream());
        }
        // Any nonzero result from validateOptions rejects the request before any script is run.
        int formatterAction = formatter.validateOptions();
		if(formatterAction != 0)
            throw new ServletException("formatter options not valid");
        return formatter;
    }
    
    // Used as the reason key for every error response raised by this servlet.
    private static final String REQUEST = "request";
	private static final TranslatableMessage BAD_REQUEST = new TranslatableMessage("BadRequest");
	private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";
	private static final String POST_REQUEST_CONTENT_TYPE_SQL = "application/sql";
	public static final TranslatableMessage ERROR_CONTENT_TYPE_NOT_ACCEPTED = 
		new TranslatableMessage("ContentTypeNotAccepted");
	// The message arguments name the setting key, "defaults" and the product name, which is read
	// once when the class loads.
	private static final TranslatableMessage ERROR_SERVICE_DISABLED = new TranslatableMessage(
			SQLMessages.class, "DisabledServletNotAvailable", "",
			new Object[] { "restEnabledSql.active", "defaults",
					VersionUtil.getVersion().getProductName() });

}
