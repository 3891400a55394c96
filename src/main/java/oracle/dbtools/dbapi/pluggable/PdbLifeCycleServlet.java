/*
 * Serves the pluggable-database collection URI. GET requests go first to a resource module loaded
 * from an XML definition, and only GETs it declines, and all POSTs, reach the standard HttpServlet
 * dispatch. A POST body is bound with Jackson to a PdbCreationRequest and rendered through a tash
 * template into a SQL script. The script is then either returned as JSON (dry run) or executed on
 * the CDB connection in sqlDeps. That same connection is reused to look up the job owner, which
 * goes into the scheduler job link returned in the location header.
 */
package oracle.dbtools.dbapi.pluggable;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.tash.TashTemplate;
import oracle.dbtools.common.tash.TashTemplates;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.dbapi.connections.CDBSQLDependencies;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BelongsTo;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.IntroducedSince;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegate;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegates;
import oracle.dbtools.rest.script.SQLDependencies;

@Dispatches(
    @PathTemplate(
        value = PdbLifeCycleServlet.URI,
        methods= {javax.ws.rs.HttpMethod.GET, javax.ws.rs.HttpMethod.POST}
    )
)
@BelongsTo("ords-db-api")
@IntroducedSince("24.1.0")
@Provides(HttpServlet.class)
public class PdbLifeCycleServlet extends HttpServlet {
    /**
     * Servlet URI
     */
    public static final String URI = "/database/pdbs/";

    // Built once in the constructor from the module named by getXMLResources; it answers GET
    // requests that the module defines.
    public final ResourceModuleDelegate delegate;
    protected final SQLDependencies sqlDeps;
    private final Log log;
    protected final PathTemplates pathTemplates;
    private final Resource createPdbTashResource;
    private final TashTemplates tashTemplates;
    private final ObjectMapper jsonMapper;
    private final IOStreams streams;
    private static final String CREATE_PDB_TASH = "oracle/dbtools/dbapi/pluggable/dbms_create_pdb_job.tash";
    // The current user becomes the owner half of the "owner,job" key in the job link built by
    // buildJobLink.
    private static final String SQL_CURRENT_USER = "SELECT sys_context('USERENV', 'CURRENT_USER') FROM dual";

    
    @Inject
    public PdbLifeCycleServlet(PathTemplates pathTemplates, CDBSQLDependencies sqlDeps,
                               ResourceModuleDelegates resourceModules,
                               ClassLoaderResources classLoaderResources, IOStreams streams,
                               TashTemplates tashTemplates, ObjectMapper jsonMapper, Log log) {
        this.pathTemplates = pathTemplates;
        this.sqlDeps = sqlDeps;
        try {
            // The XML module is read during construction, so a missing or unreadable module fails
            // servlet creation with InternalServerException.
            this.delegate = resourceModules.using(getXMLResources());
        } catch (IOException e) {
            throw new InternalServerException(e);
        }
        this.log = log;
        this.tashTemplates = tashTemplates;
        this.jsonMapper = jsonMapper;
        // Only the resource handle is kept here; its text is read again on every POST in
        // generateScriptFromTash.
        this.createPdbTashResource = classLoaderResources.get(CREATE_PDB_TASH);
        this.streams = streams;
    }
    
    
    @Override
    public void service(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
        if (!(req instanceof HttpServletRequest)) {
            throw new ServletException("non-HTTP request or response");
        } else {
            HttpServletRequest request = (HttpServletRequest)req;
            // The && short-circuits, so the delegate is consulted only for GET. A false result,
            // meaning the delegate did not handle the request, or any POST falls through to
            // HttpServlet dispatch and so reaches doPost.
            boolean isDelegatedToResourceModule = request.getMethod().equals("GET") &&
                                                    this.delegate.service(req, resp);
            if (!isDelegatedToResourceModule) {
                super.service(req, resp);
            }
            
        }
    }

    // Called from the constructor, so an override runs before any subclass fields are assigned.
    public String getXMLResources() {
        return "META-INF/modules/dbapi/sections/pluggable_database/database.pdbs.xml";
    }
    
    /**
     * creates job to create a new pdb
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Stays null when the body is the JSON literal null, because Jackson's readValue returns
        // null for it; the check below turns that into a 400.
        PdbCreationRequest pdbRequest = null;
        
        try {
            
            pdbRequest = jsonMapper.readValue(req.getInputStream(), PdbCreationRequest.class);
            
        } catch (Exception e) {
            // A BadRequestException raised while binding the payload arrives wrapped as the cause.
            // It is rethrown unchanged so its specific reason survives; every other failure
            // becomes the generic bad request.
            Throwable cause = e.getCause();
            if (cause != null && cause instanceof BadRequestException) {
                BadRequestException badRequest = (BadRequestException) cause;
                throw badRequest;
            }

            // throwBadRequest always throws, so execution never reaches the null check after a
            // failed read.
            throwBadRequest(e);
            
        }
        
        if (pdbRequest == null) {
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class,
                                                                                     "ParameterIsRequired",
                                                                                     "Invalid request parameters", "PDB payload")));

            
        }

        resp.setStatus(HttpServletResponse.SC_OK);
        Resource pdbResource =  createPdbTashResource;

        String createPdbSql = generateScriptFromTash(pdbResource, pdbRequest);
        // Collapses each run of newlines into one, e.g. "a\n\n\nb" becomes "a\nb", dropping blank
        // lines left by the rendered template.
        createPdbSql = createPdbSql.replaceAll("\\n+", "\n");
       
        // getJobName must be non-null here; otherwise toUpperCase throws NullPointerException, as
        // it also would in buildJobLink.
        log.fine("jobname:" + pdbRequest.getJobName().toUpperCase());
        
        // The link is built before the dry-run check, so the owner query runs even when nothing is
        // executed.
        String jobLink = buildJobLink(req, pdbRequest.getJobName());
        log.info("jobLink :" + jobLink);
        // A dry run returns the rendered SQL as {"response": script} and skips execution and the
        // location header.
        if (pdbRequest.isDryrun()) {
        	sendJsonResponse(resp, createPdbSql);
        	return;
        }
        // A failure here becomes a 400 before the location header is set.
        executeCreatePdbQuery(pdbRequest, createPdbSql);
        resp.setHeader("location", jobLink);
        // When job status is requested, the internal forward header is set to the job link instead
        // of writing a body. Otherwise a fixed JSON acknowledgement is written.
        if (pdbRequest.getJobStatus()) {
            InternalHeaders.FORWARD.set(resp, jobLink);
        } else {
        	sendJsonResponse(resp, "Request accepted."); 
        }
    }


    // Binds at most one parameter, at position 1. The admin password wins if present, the keystore
    // password is used only when it is absent, and with neither set nothing is bound before
    // execute.
    protected void executeCreatePdbQuery(PdbCreationRequest pdbRequest, String createPdbSql) {
        try {
            CallableStatement createPluggable = sqlDeps.conn.prepareCall(createPdbSql);
            if (pdbRequest.getAdminPassword() != null) {
                createPluggable.setString(1, pdbRequest.getAdminPassword());
            } else if (pdbRequest.getKeystorePassword() != null) {
                createPluggable.setString(1, pdbRequest.getKeystorePassword());
            }
            createPluggable.execute();

        } catch (SQLException e) {
            // A SQLException becomes a 400 whose reason carries the driver message.
            throwBadRequest(e);
        }
    }

    // build job location link
    private String buildJobLink(HttpServletRequest req, String jobName) {
            
            // Swaps the last "/pdbs/" segment for "/scheduler/jobs/". For example
            // ".../database/pdbs/" becomes ".../database/scheduler/jobs/OWNER,JOB1", matching the
            // job-item template of the scheduler servlet. If the location lacks "/pdbs/",
            // lastIndexOf returns -1 and substring throws.
            UriRequest uri = UriRequest.uriRequest(req);
            String absoluteLocation = uri.getAbsoluteLocation();

            int pdsindex = absoluteLocation.lastIndexOf("/pdbs/");
            StringBuffer jobLink = new StringBuffer(absoluteLocation.substring(0, pdsindex));
            jobLink.append("/scheduler/jobs/");

            // When the owner lookup returns null, the link stops at the jobs collection with no
            // item key.
            String jobOwner = getJobOwner();
            if (jobOwner != null) {
                jobLink.append(jobOwner);
                jobLink.append(",");
                jobLink.append(jobName);
            }
            return jobLink.toString();
        }

    // Always throws after logging the message and the stack trace. The exception message is passed
    // into the 400 reason.
    private void throwBadRequest(Exception e) {

        log.severe("error : " + e.getMessage());
        log.severe(e);

        throw new BadRequestException(Reason.reason("request", new TranslatableMessage(
                DBAPIMessages.class, "ERROR_PROCESSING_REQUEST", "Invalid request parameters", e.getMessage())));

    }
    // Writes a one-property object {"response": value} as JSON and flushes it. A new
    // JSONStreamsProvider is created on each call.
    private void sendJsonResponse(HttpServletResponse response, String value) throws IOException {
        response.setContentType(ContentTypes.JSON.mediaType());
        JSONStreams jsonStreams = new JSONStreamsProvider();
        JSONWriter jsonWriter = jsonStreams.jsonWriter(response.getOutputStream());
        jsonWriter.startObject();
        jsonWriter.property("response", value);
        jsonWriter.endObject();
        jsonWriter.flush();
    }
    // Reads and compiles the template text on every call, then renders it with the request object
    // as the model. An IOException while reading becomes a 500.
    protected String generateScriptFromTash(final Resource resource, final Object request) {
        try {
            final String scriptTash = streams.asString(resource.inputStream());
            final TashTemplate template = tashTemplates.template(scriptTash, null);
            final String script = template.render(request);
            log.finer("Generate script to run..." + System.lineSeparator() + script);

            return script;
        } catch (IOException e) {
            throw new InternalServerException(e);
        }
    }

    // Returns the first column of the first row, or null when there is no row or the query fails;
    // a failure is logged, not thrown.
    protected String getJobOwner() {
        try (PreparedStatement stmt = sqlDeps.conn.prepareStatement(SQL_CURRENT_USER); ResultSet rs = stmt.executeQuery()) {
            if (rs.next()) {
                return rs.getString(1);
            }
        } catch(SQLException e) {
            log.severe("cannot retrieve database owner info");
            log.severe(e.getMessage());
        }

        return null;
     }
}
