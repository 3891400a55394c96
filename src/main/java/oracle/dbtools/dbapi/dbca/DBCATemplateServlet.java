package oracle.dbtools.dbapi.dbca;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;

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
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BelongsTo;
import oracle.dbtools.plugin.api.http.annotations.DisabledBy;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.IntroducedSince;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.VersionedPlugins;

/**
 * The API for an environment's DBCA templates.
 *
 */
@Dispatches({
    // The route names here must match the case labels in doGet. Any route not listed there gets an
    // empty response.
    @PathTemplate(name = "environmentTemplates", value = "/environment/dbca/templates/", methods = "GET", pagination = PaginationStrategy.NOT_PAGINATED),
    @PathTemplate(name = "homeTemplates", value = "/environment/homes/:homeName/dbca/templates/", methods = "GET", pagination = PaginationStrategy.NOT_PAGINATED),
    @PathTemplate(name = "environmentTemplateFile", value = "/environment/dbca/templates/:filename", methods = "GET", pagination = PaginationStrategy.NOT_PAGINATED),
    @PathTemplate(name = "homeTemplateFile", value = "/environment/homes/:homeName/dbca/templates/:filename", methods = "GET", pagination = PaginationStrategy.NOT_PAGINATED) })
@Provides(HttpServlet.class)
@BelongsTo("ords-db-api")
@DisabledBy("database.api.management.services.disabled")
@IntroducedSince("19.2.0")
public class DBCATemplateServlet extends UnixOnlyHttpServlet {

    /**
     * A URI that captures a DBCA template file name in the current
     * environment.
     */
    public static final String URI_ENVTEMPLATE_FILE = "/environment/dbca/templates/:filename";
    /**
     * A URI that exposes a collection of DBCA templates in the
     * current environment.
     */
    public static final String URI_ENVTEMPLATES = "/environment/dbca/templates/";
    /**
     * A URI that captures a DBCA template file name in an identified Oracle
     * Home.
     */
    public static final String URI_HOMETEMPLATE_FILE = "/environment/homes/:homeName/dbca/templates/:filename";
    /**
     * A URI that exposes a collection of DBCA templates in an
     * identified Oracle Home.
     */
    public static final String URI_HOMETEMPLATES = "/environment/homes/:homeName/dbca/templates/";

    private static final String ASSISTANTS_DIR = "assistants";
    // This directory name is also a literal segment of every route above.
    private static final String DBCA_DIR = "dbca"; // NOSONAR
    // This name is used both as the path parameter for the file routes and as the JSON field name
    // of each listed item.
    private static final String FILENAME_PARAM = "filename"; // NOSONAR
    private static final String FILESIZE_PARAM = "size";
    private static final String FILEUPDATED_PARAM = "updated";
    private static final long serialVersionUID = 6653352135090067011L;
    private static final String TEMPLATES_DIR = "templates";
    // This glob is matched against bare entry names by the directory stream. It differs from the
    // full-path glob used when serving a single file.
    private static final String TEMPLATES_FILE_GLOB = "*.{dbc,dbt}";

    private final JsonFactory jsonFactory;
    private final ObjectMapper jsonMapper;
    private final Log log;
    private final OracleBase oracleBase;

    private final PathTemplates pathTemplates;
    private final IOStreams streams;
    private final VersionedPlugins versionedPlugins;

    /**
     * Construct a new DBCATemplateServlet.
     *
     * @param log             a logger
     * @param pathTemplates   a registry of templates configured in the
     *                        database management plug-in.
     * @param oracleBase      the environment's ORACLE_BASE directory
     * @param versionedPlugins all loaded versions of plugins
     * @param streams         a utility for copying template file content to a
     *                        servlet output stream
     * @param jsonMapper      a preconfigured object mapper
     */
    @Inject
    public DBCATemplateServlet(Log log,
                               PathTemplates pathTemplates,
                               OracleBase oracleBase,
                               VersionedPlugins versionedPlugins,
                               IOStreams streams,
                               ObjectMapper jsonMapper) {
        this.log = log;
        this.pathTemplates = pathTemplates;
        this.oracleBase = oracleBase;
        this.versionedPlugins = versionedPlugins;
        this.streams = streams;
        // A separate factory provides the streaming generator. The injected mapper only serializes
        // the hyperlink sets into it.
        this.jsonFactory = new JsonFactory();
        this.jsonMapper = jsonMapper;
    }

    /**
     * Invoked by ORDS to service any <code>GET</code>
     * requests.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        final PathTemplateMatch match = this.pathTemplates.matchedTemplate(req);
        // Any other template name leaves the response untouched: no body and the default status.
        switch (match.name()) {
        case "environmentTemplateFile":
        case "homeTemplateFile":
            resp.setContentType(ContentTypes.XML.mediaType());
            getTemplateFile(resp, match);
            break;
        case "environmentTemplates":
        case "homeTemplates":
            // Try-with-resources closes the generator, which flushes the JSON to the response
            // writer even when getTemplates throws.
            try (JsonGenerator json = this.jsonFactory.createGenerator(resp.getWriter())) {
                resp.setContentType(ContentTypes.JSON.mediaType());
                getTemplates(req, match, json);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Invoked by <code>doGet</code> to send the content of
     * the identified DBCA template to the servlet's output stream.
     *
     * @param resp  the HTTP Servlet response.
     * @param match the URI template match.
     */
    private void getTemplateFile(HttpServletResponse resp, PathTemplateMatch match) {

        // identify the templates directory
        final OracleHome oracleHome = ApiUtils.oracleHome(this.oracleBase, match);
        final Path templatesDirectory = getTemplatesDirectory(oracleHome);

        // obtain details of the requested file and validate
        final Path templateFile = templatesDirectory.resolve(match.parameters().get(FILENAME_PARAM));

        // A missing file and a path outside the directory both give 404, so a caller cannot tell
        // them apart.
        if (!Files.exists(templateFile)) {
            throw new NotFoundException();
        }

        // Resolving a name containing a separator or an absolute path yields a parent that differs
        // from the templates directory. For example, "../x.dbc" has parent "templates/..", which
        // does not compare equal because Path.equals does not normalize.
        if (templateFile.getParent() == null || !templateFile.getParent().equals(templatesDirectory)) {
            // only files directly inside the templates directory are served
            throw new NotFoundException();
        }

        // "**" crosses directory boundaries, so this glob matches the whole absolute path.
        // "*.{dbc,dbt}" would only match a path consisting of a single name.
        final PathMatcher templateFileExtensionMatcher = templatesDirectory.getFileSystem()
                                                                           .getPathMatcher("glob:**.{dbc,dbt}");

        if (!templateFileExtensionMatcher.matches(templateFile)) {
            throw new NotFoundException();
        }

        // copy the file content to the servlet's output stream
        try (InputStream fileStream = Files.newInputStream(templateFile)) {
            this.streams.copy(fileStream, resp.getOutputStream());
        } catch (IOException exception) {
            // A read failure is reported as 404. Bytes already copied stay in the response.
            throw new NotFoundException(exception);
        }

    }

    /**
     * Invoked by <code>doGet</code> to send details of the
     * available DBCA templates to the servlet's <code>Writer</code>.
     *
     * @param req   the HTTP Servlet request.
     * @param match the URI template match.
     * @param json  a JSON generator writing to the servlet's <code>Writer</code>.
     * @throws IOException if an I/O error occurs
     */
    private void getTemplates(HttpServletRequest req, PathTemplateMatch match, JsonGenerator json) throws IOException {

        final UriRequest uri = UriRequest.uriRequest(req);

        // identify the templates directory
        final OracleHome oracleHome = ApiUtils.oracleHome(this.oracleBase, match);
        final Path templatesDirectory = getTemplatesDirectory(oracleHome);

        // obtain details of matching files
        json.writeStartObject();
        json.writeArrayFieldStart("items");
        // The glob filters by file name only, and iteration order is unspecified. Errors raised
        // while iterating arrive as DirectoryIteratorException, and both kinds of failure become
        // 500.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(templatesDirectory, TEMPLATES_FILE_GLOB)) {
            for (Path entry : stream) {
                json.writeStartObject();
                json.writeStringField(FILENAME_PARAM, entry.getFileName().toString());
                json.writeNumberField(FILESIZE_PARAM, Files.size(entry));
                // The update time is written as an ISO-8601 UTC instant string.
                json.writeStringField(FILEUPDATED_PARAM, Files.getLastModifiedTime(entry).toInstant().toString());
                final HyperlinkSet.Builder hlinks = Hyperlinks.setBuilder();
                // The request URI ends with "/", so resolve appends the name. For example,
                // ".../dbca/templates/" plus "x.dbc" gives ".../dbca/templates/x.dbc".
                hlinks.add("self", uri.getURI().resolve(entry.getFileName().toString()));
                // The links are written into the item object while it is still open, so this must
                // come before writeEndObject.
                this.jsonMapper.writeValue(json, hlinks.build());
                json.writeEndObject();
            }
        } catch (DirectoryIteratorException | IOException exception) {
            throw new InternalServerException(exception);
        }
        json.writeEndArray();
        final HyperlinkSet.Builder hlinks = Hyperlinks.setBuilder();
        hlinks.add("self", uri.getURI());
        hlinks.add("describedby", ApiUtils.getDescribedByLink(req,this.versionedPlugins));
        // The collection links follow the closed "items" array inside the outer object.
        this.jsonMapper.writeValue(json, hlinks.build());
        json.writeEndObject();

    }

    /**
     * Invoked by <code>doGet</code> by path requests to get path to
     * DBCA templates.
     *
     * @param oracleHome the path and configuration of the Oracle Home
     * @return path to DBCA templates
     */
    private Path getTemplatesDirectory(OracleHome oracleHome) {
        // Templates are always looked up at <home>/assistants/dbca/templates.
        final Path templatesDirectory = oracleHome.path()
                                                  .resolve(ASSISTANTS_DIR)
                                                  .resolve(DBCA_DIR)
                                                  .resolve(TEMPLATES_DIR);
        // A missing templates directory answers 403, not 404, for both the listing and the
        // single-file routes.
        if (!Files.isDirectory(templatesDirectory)) {
            this.log.fine("TemplateServlet can not find templates in " + templatesDirectory);
            throw new ForbiddenException(Reason.reason("request",
                    new TranslatableMessage(DBAPIMessages.class, "DBCATemplatesDirectoryMissing",
                            "Invalid request parameters", new Object[0])));
        }
        return templatesDirectory;
    }

}
