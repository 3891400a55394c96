/*
 * Serves the DBCA jobs of an Oracle home, reading each job from the directories JobUtils finds
 * under the Oracle base and streaming JSON through a Jackson generator. Every request first
 * resolves the matched path template and the Oracle home it names. A GET then branches on the
 * template name between one job and the list of jobs, and both forms write a job's fields through
 * writeJob. A POST reads a JobRequest, accepts only a delete, and hands it to the
 * JobRequestHandler, whose returned id becomes the new job's URL.
 */
package oracle.dbtools.dbapi.dbca;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.environment.OracleBase;
import oracle.dbtools.common.environment.OracleHome;
import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.common.hyperlinks.Hyperlinks;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.dbapi.UnixOnlyHttpServlet;
import oracle.dbtools.dbapi.util.ApiUtils;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BelongsTo;
import oracle.dbtools.plugin.api.http.annotations.DisabledBy;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.IntroducedSince;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.VersionedPlugins;

/**
 * The API for the DBCA jobs of an Oracle home: lists them, shows one, and starts a job that
 * deletes a database (jobs that create one are started by posting to the databases of the home).
 */
@Dispatches({
    // The template names are what doGet switches on: the two item names pick the single-job branch
    // and every other name falls to the list branch. Only the two collection templates accept
    // POST.
    @PathTemplate(name = "environmentJobs", value = "/environment/dbca/jobs/", methods = {"GET", "POST"}, pagination = PaginationStrategy.NOT_PAGINATED),
    @PathTemplate(name = "homeJobs", value = "/environment/homes/:homeName/dbca/jobs/", methods = {"GET", "POST"}, pagination = PaginationStrategy.NOT_PAGINATED),
    @PathTemplate(name = "environmentJob", value = "/environment/dbca/jobs/:jobId/", methods = "GET", pagination = PaginationStrategy.NOT_PAGINATED),
    @PathTemplate(name = "homeJob", value = "/environment/homes/:homeName/dbca/jobs/:jobId/", methods = "GET", pagination = PaginationStrategy.NOT_PAGINATED) })
@Provides(HttpServlet.class)
@BelongsTo("ords-db-api")
@DisabledBy("database.api.management.services.disabled")
@IntroducedSince("19.2.0")
public class DBCAJobServlet extends UnixOnlyHttpServlet {
    // Must match the ":jobId" segment of the item templates, since it is the key the job id is
    // read by from the match parameters.
    private static final String JOB_ID_PARAM = "jobId";
    private static final long serialVersionUID = 1L;

    private final JsonFactory jsonFactory;
    private final JobRequestHandler jobRequestHandler;
    private final ObjectMapper jsonMapper;
    private final Log log;
    private final OracleBase oracleBase;
    private final PathTemplates pathTemplates;
    private final VersionedPlugins versionedPlugins;

    @Inject
    public DBCAJobServlet(Log log, PathTemplates pathTemplates, OracleBase oracleBase, VersionedPlugins versionedPlugins,
            JobRequestHandler jobRequestHandler, ObjectMapper jsonMapper) {
        this.log = log;
        this.pathTemplates = pathTemplates;
        this.oracleBase = oracleBase;
        this.versionedPlugins = versionedPlugins;
        this.jobRequestHandler = jobRequestHandler;
        this.jsonMapper = jsonMapper;
        // The factory is built here rather than injected; it only creates the generators that
        // stream onto the response writer, while jsonMapper serializes the link sets inside them.
        this.jsonFactory = new JsonFactory();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        final PathTemplateMatch match = this.pathTemplates.matchedTemplate(req);
        // Resolved once from the match, so the environment-level and home-level templates run
        // through the same code below.
        final OracleHome oracleHome = ApiUtils.oracleHome(this.oracleBase, match);
        final UriRequest uri = UriRequest.uriRequest(req);
        resp.setContentType(ContentTypes.JSON.mediaType());
        switch (match.name()) {
        case "environmentJob":
        case "homeJob":
            String jobId = match.parameters().get(JOB_ID_PARAM);
            JobStatus status = JobUtils.getJobStatus(JobUtils.jobPath(this.oracleBase, oracleHome, jobId, false), this.jsonMapper);
            // Closing the generator at the end of the block flushes the JSON and, by Jackson's
            // default, also closes the response writer, so nothing can be written to the response
            // after it.
            try (JsonGenerator json = this.jsonFactory.createGenerator(resp.getWriter())) {
                json.writeStartObject();
                writeJob(json, jobId, status);
                final HyperlinkSet.Builder hlinks = Hyperlinks.setBuilder();
                hlinks.add("self", uri.getURI());
                // Resolving "../" against the item URL gives the list: .../dbca/jobs/42/ becomes
                // .../dbca/jobs/. This relies on the item URL ending in "/", as the templates do.
                hlinks.add("collection", uri.getURI().resolve("../"));
                hlinks.add("describedby", ApiUtils.getDescribedByLink(req, this.versionedPlugins));
                this.jsonMapper.writeValue(json, hlinks.build());
                json.writeEndObject();
            }
            break;
        default:
            try (JsonGenerator json = this.jsonFactory.createGenerator(resp.getWriter())) {
                json.writeStartObject();
                json.writeArrayFieldStart("items");
                // Each directory found for the home is one job, and the directory's own name is
                // the job id; items appear in the order jobDirectories returns them.
                for (Path jobPath : JobUtils.jobDirectories(JobUtils.jobDirectoryPath(this.oracleBase, oracleHome), this.log)) {
                    String id = jobPath.getFileName().toString();
                    json.writeStartObject();
                    writeJob(json, id, JobUtils.getJobStatus(jobPath, this.jsonMapper));
                    final HyperlinkSet.Builder hlinks = Hyperlinks.setBuilder();
                    // Resolving id + "/" against the list URL, which ends in "/", gives each
                    // item's URL: .../dbca/jobs/ with "42/" becomes .../dbca/jobs/42/.
                    hlinks.add("self", uri.getURI().resolve(id + "/"));
                    this.jsonMapper.writeValue(json, hlinks.build());
                    json.writeEndObject();
                }
                json.writeEndArray();
                // The list's own links are written after the items array, inside the same
                // top-level object.
                final HyperlinkSet.Builder hlinks = Hyperlinks.setBuilder();
                hlinks.add("self", uri.getURI());
                hlinks.add("describedby", ApiUtils.getDescribedByLink(req, this.versionedPlugins));
                this.jsonMapper.writeValue(json, hlinks.build());
                json.writeEndObject();
            }
            break;
        }
    }

    /**
     * Starts a job that deletes a database; answers 202 with the job's location.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        final PathTemplateMatch match = this.pathTemplates.matchedTemplate(req);
        final OracleHome oracleHome = ApiUtils.oracleHome(this.oracleBase, match);
        JobRequest jobRequest;
        try {
            // Only InvalidFormatException, such as an operation value that is neither CREATE nor
            // DELETE, becomes a 400 here; other read failures leave the method as IOException,
            // which Jackson's exceptions extend.
            jobRequest = this.jsonMapper.readValue(req.getInputStream(), JobRequest.class);
        } catch (InvalidFormatException e) {
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class,
                    DBAPIMessages.InvalidFormatException, "Invalid request parameters")));
        }
        // A missing operation is null and fails this test just as CREATE does, so both a body with
        // {"operation":"CREATE"} and one with no operation get a 400.
        if (jobRequest.getOperation() != JobRequest.Operation.DELETE) {
            throw new BadRequestException(Reason.reason("operation", new TranslatableMessage(DBAPIMessages.class,
                    DBAPIMessages.DBCAOperationParameterInvalid, "Invalid request parameters")));
        }
        // The handler starts the job and returns its id. The response has no body, only 202 and a
        // Location made by resolving id + "/" against the request URL: .../homes/h1/dbca/jobs/
        // with id 42 gives .../homes/h1/dbca/jobs/42/.
        final String jobId = this.jobRequestHandler.submitDeleteDatabaseJob(oracleHome, jobRequest);
        URI jobItemURL = UriRequest.uriRequest(req).getURI().resolve(jobId + "/");
        resp.setStatus(HttpServletResponse.SC_ACCEPTED);
        resp.setHeader(HttpHeader.LOCATION.text(), jobItemURL.toString());
    }

    /**
     * Writes the fields of a job into the open object: its id and its status, without passwords.
     */
    private void writeJob(JsonGenerator json, String jobId, JobStatus status) throws IOException {
        json.writeStringField("id", jobId);
        json.writeFieldName("status");
        // JobUtils serializes the status to a JSON string, which is written verbatim as the field
        // value, so the generator neither escapes nor checks it.
        json.writeRawValue(JobUtils.toJSON(status, this.jsonMapper));
    }
}
