/*
 * Lists Oracle homes and the databases inside them as JSON, and accepts POSTs that start a
 * database creation job. doGet matches the request to one of six templates and routes it to a
 * collection or item writer, each of which opens its own JsonGenerator on the response and uses
 * writeDatabase or writeOracleHome to emit objects with hyperlinks. The home is resolved from the
 * matched template by ApiUtils.oracleHome. Databases are the files named spfile<name>.ora in the
 * home's dbs or database directory, as listed by spfiles; a database's name comes from the file
 * name and its CDB or NON_CDB type from a line inside the file.
 */
package oracle.dbtools.dbapi.environment;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.URI;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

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
import oracle.dbtools.dbapi.dbca.JobRequest;
import oracle.dbtools.dbapi.dbca.JobRequestHandler;
import oracle.dbtools.dbapi.util.ApiUtils;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.errors.BadRequestException;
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
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.VersionedPlugins;

/**
 * Servlet to query Oracle homes and the databases associated with these.
 * <p>
 * Supports the following endpoints:
 * <ul>
 * <li>/environment/databases/</li>
 * <li>/environment/databases/:databaseName</li>
 * <li>/environment/homes/</li>
 * <li>/environment/homes/:homeName/</li>
 * <li>/environment/homes/:homeName/databases/</li>
 * <li>/environment/homes/:homeName/databases/:databaseName</li>
 * </ul>
 * <p>
 * Databases are found by the spfiles in the database directory of the Oracle home.
 */
@Provides(HttpServlet.class)
@Dispatches({@PathTemplate(name = "homeCollection", value = "/environment/homes/", pagination = PaginationStrategy.NOT_PAGINATED, methods = "GET"),
        @PathTemplate(name = "homeItem", value = "/environment/homes/:homeName/", pagination = PaginationStrategy.NOT_PAGINATED, methods = "GET"),
        @PathTemplate(name = "databasesCollection", value = "/environment/homes/:homeName/databases/", pagination = PaginationStrategy.NOT_PAGINATED,
                      methods = {"GET", "POST"}),
        @PathTemplate(name = "databasesItem", value = "/environment/homes/:homeName/databases/:databaseName", pagination = PaginationStrategy.NOT_PAGINATED,
                      methods = "GET"),
        @PathTemplate(name = "defaulHomeDatabasesCollection", value = "/environment/databases/", pagination = PaginationStrategy.NOT_PAGINATED,
                      methods = {"GET", "POST"}),
        @PathTemplate(name = "defaulHomeDatabasesItem", value = "/environment/databases/:databaseName",
                      pagination = PaginationStrategy.NOT_PAGINATED, methods = "GET")})
@BelongsTo("ords-db-api")
@IntroducedSince("19.2.0")
@DisabledBy("database.api.management.services.disabled")
public class OracleHomesServlet extends UnixOnlyHttpServlet {

    // Receives the parsed create-database request in doPost and returns the job id used to build
    // the Location header.
    private final JobRequestHandler jobRequestHandler;

    /**
     * Factory used to create {@link JsonGenerator}s for constructing JSON documents by writing individual
     * events such as "write field name";
     */
    private final JsonFactory jsonFactory;

    /**
     * Service to transform Java objects to JSON.
     */
    private final ObjectMapper jsonMapper;

    // Used only for fine-level tracing of template names, homes and matched spfiles.
    private final Log log;

    /**
     * Gives access to the Oracle homes, i.e. directories on the
     * file system that represent an Oracle product installation, and the database
     * installations found in them.
     */
    private final OracleBase oracleBase;

    /**
     * Path matcher to first determine which path template was
     * matched in the request, i.e. <em>homes</em> or <em>homes/:homeName</em>
     */
    private final PathTemplates pathTemplates;

    // Source for the describedby links built by ApiUtils.getDescribedByLink.
    private final VersionedPlugins versionedPlugins;

    // Template parameter key filled from the :databaseName segment of the two item templates.
    private static final String PARAMETER_DB_NAME = "databaseName";

    private static final long serialVersionUID = 4996224524044132527L;

    /**
     * The spfile filename prefix
     */
    private static final String SPFILE_PREFIX = "spfile";

    /**
     * The spfile filename suffix
     */
    private static final String SPFILE_SUFFIX = ".ora";

    // Compared with System.lineSeparator() to recognise a Windows host, which decides the
    // directory name in getDatabaseDirectory.
    private static final String WINDOWS_LINE_SEPARATER = "\r\n";

    // All collaborators are injected; the JsonFactory is created here and shared by every request
    // handled by this instance.
    @Inject
    public OracleHomesServlet(final PathTemplates pathTemplates,
            final OracleBase oracleBase,
            final VersionedPlugins versionedPlugins,
            final Log log,
            final JobRequestHandler jobRequestHandler,
            final ObjectMapper jsonMapper) {
        this.pathTemplates = pathTemplates;
        this.oracleBase = oracleBase;
        this.versionedPlugins = versionedPlugins;
        this.log = log;
        this.jsonFactory = new JsonFactory();
        this.jsonMapper = jsonMapper;
        this.jobRequestHandler = jobRequestHandler;
    }

    @Override
    protected void doGet(HttpServletRequest req,
            HttpServletResponse resp) throws ServletException, IOException {

        // Matched before any output is written; the name decides the branch below and must equal
        // the @Dispatches names exactly, spelling included.
        final PathTemplateMatch uriTemplate = pathTemplates.matchedTemplate(req);

        UriRequest uri = UriRequest.uriRequest(req);
        log.fine("OracleHomesServlet pathTemplate: " + uriTemplate.name());

        switch (uriTemplate.name()) {
            case "homeCollection": // "/environment/homes/"
                getOracleHomeCollection(req, resp, uri, uriTemplate);
                break;
            case "homeItem": // "/environment/homes/:name"
                getOracleHomeItem(req, resp, uri, uriTemplate);
                break;
            case "databasesCollection": // "/environment/homes/:name/databases/"
                getDatabaseCollection(req, resp, uri, uriTemplate);
                break;
            case "defaulHomeDatabasesCollection": // "/environment/databases/"
                getDatabaseCollection(req, resp, uri, uriTemplate);
                break;
            case "databasesItem": // "/environment/homes/:name/databases/name"
                getDatabaseItem(req, resp, uri, uriTemplate);
                break;
            case "defaulHomeDatabasesItem": // "/environment/databases/name"
                getDatabaseItem(req, resp, uri, uriTemplate);
                break;
            // Any other template name falls back to the home collection listing.
            default:
                getOracleHomeCollection(req, resp, uri, uriTemplate);
				break;
        }
    }

	// Reached for POST on either database collection template. The home is resolved from the path
	// before the body is read, and the body is then bound to JobRequest. A value of the wrong type
	// raises InvalidFormatException, answered as a bad request; other read or mapping failures
	// propagate as IOException. No body is written on success.
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		final PathTemplateMatch uriTemplate = pathTemplates.matchedTemplate(req);
		final OracleHome oracleHome = ApiUtils.oracleHome(oracleBase, uriTemplate);

		JobRequest jobRequest;
		try {
			jobRequest = jsonMapper.readValue(req.getInputStream(), JobRequest.class);
			final String jobId = jobRequestHandler.submitCreateDatabaseJob(oracleHome, jobRequest);
			sendCreateJobItemResponse(resp, UriRequest.uriRequest(req), jobId);
		} catch (InvalidFormatException e) {
			throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class,"InvalidFormatException",
															"Invalid request parameters")));
		}
	}

	// Answers 202 Accepted with a Location header. From /environment/homes/h1/databases/ with job
	// id 42, ../dbca/jobs/ gives /environment/homes/h1/dbca/jobs/, and the item URL is
	// /environment/homes/h1/dbca/jobs/42/; from /environment/databases/ it is
	// /environment/dbca/jobs/42/.
	private void sendCreateJobItemResponse(HttpServletResponse resp, UriRequest uri,
			String jobId) {
		URI jobCollectionURL = uri.getURI().resolve("../dbca/jobs/");
		URI jobItemURL = jobCollectionURL.resolve(jobId+"/");
		resp.setStatus(HttpServletResponse.SC_ACCEPTED);
		resp.setHeader(HttpHeader.LOCATION.text(), jobItemURL.toString());

	}

	/**
	 * Returns the lines in the specified spfile, read byte by byte and split
	 * on the platform line separator.
	 *
	 * @param spfile
	 *            the full path of the spfile
	 * @return the lines
	 * @throws IOException
	 */
	protected List<String> spfileLines(Path spfile) throws IOException {
		// Each byte is cast to a char on its own, so only single-byte characters come through
		// unchanged. A line is closed when that one char equals the whole platform separator, and
		// text after the last separator is not added. An empty file gives an empty list.
		List<String> lines = new ArrayList<String>();
		byte[] bytes = Files.readAllBytes(spfile);
		StringBuffer line = new StringBuffer();
		for (byte fileByte : bytes) {
			char fileChar = (char) fileByte;
			if (System.lineSeparator().equals(String.valueOf(fileChar))) {
				lines.add(line.toString());
				line = new StringBuffer();
			} else {
				line.append(fileChar);
			}
		}
		return lines;
	}

    // When isItem is true, writes self, describedby and collection links for a single-database
    // response; when false, writes only a self link, for use inside a collection's items. The
    // whole spfile is read on every call, so a collection listing reads each spfile once.
    protected void writeDatabase(final HttpServletRequest req,
            final UriRequest uri,
            final JsonGenerator json,
            final Path spfile,
            boolean isItem) throws IOException, JsonGenerationException, JsonMappingException {

        String databaseName = getDatabaseName(spfile);

        json.writeStartObject();
        {
            json.writeStringField("name",
                                  databaseName);

            // A container database is recognised only when some line equals this text exactly;
            // different case, extra spacing or a false value gives NON_CDB.
            boolean isContainer = spfileLines(spfile).contains("*.enable_pluggable_database=true");

            json.writeStringField("type",
                                  isContainer ? "CDB" : "NON_CDB");

            HyperlinkSet.Builder links = Hyperlinks.setBuilder();
            if (isItem) {
                links.add("self",
                                         uri.getURI());
                links.add("describedby", ApiUtils.getDescribedByLink(req, versionedPlugins));
                // For /environment/databases/C001, resolving "." drops the last segment and gives
                // the collection /environment/databases/.
                links.add("collection",
                                         uri.getURI().resolve("."));

            } else {
                // Resolved against the collection URI, which ends in a slash:
                // /environment/databases/ plus C001 gives /environment/databases/C001.
                links.add("self",
                                         uri.getURI().resolve(databaseName));
            }
            jsonMapper.writeValue(json,
                                  links.build());
        }
        json.writeEndObject();

    }

    // Strips the fixed prefix and suffix: spfileC001.ora has length 14, so substring(6, 10)
    // returns C001. Relies on the file having matched spfile*.ora in spfiles; the case of the file
    // name is kept.
    private String getDatabaseName(final Path spfile) {
        final int fileNameLength = spfile.getFileName().toString().length();
        final String databaseName =
            spfile.getFileName().toString().substring(SPFILE_PREFIX.length(),
                                                      fileNameLength - SPFILE_SUFFIX.length());
        return databaseName;
    }

    // When expanded is true, as for the single-home response, self is the request URI and
    // collection is its parent, so /environment/homes/h1/ resolves ../ to /environment/homes/.
    // Otherwise self is the home name plus a slash, resolved against the collection URI, which
    // gives /environment/homes/h1/.
    protected void writeOracleHome(final HttpServletRequest req,
            final UriRequest uri,
            final JsonGenerator json,
            final OracleHome home,
            final boolean expanded) throws IOException, JsonGenerationException, JsonMappingException {
        json.writeStartObject();
        {
            json.writeStringField("name",
                                  home.name());
            json.writeStringField("version",
                                  home.version().toString());
            json.writeBooleanField("default",
                                   home.isDefault());
            json.writeBooleanField("read_only_home",
                                   home.isReadOnlyHome());

            HyperlinkSet.Builder links = Hyperlinks.setBuilder();
            if (expanded) {
                links.add("self",
                                         uri.getURI());
                links.add("describedby", ApiUtils.getDescribedByLink(req, versionedPlugins));
                links.add("collection",
                                         uri.getURI().resolve("../"));
            } else {
                links.add("self",
                                         uri.getURI().resolve(home.name() + "/"));
            }
            jsonMapper.writeValue(json,
                                  links.build());
        }
        json.writeEndObject();

    }

    /**
     * The spfile for database C001 is stored in the following filepath of the home: /u01/app/oracle/dbs/spfileC001.ora
     *
     * @param home the Oracle Home
     *
     * @return the directory holding the spfiles
     */

    private Path getDatabaseDirectory(OracleHome home) {
        // On a host whose line separator is \r\n the spfiles are looked up under database, and
        // elsewhere under dbs, both below oracleBaseHome.
        if (System.lineSeparator().equals(WINDOWS_LINE_SEPARATER)) {
            return home.oracleBaseHome().resolve("database");
        }
        return home.oracleBaseHome().resolve("dbs");
    }

    // spfiles runs before the generator opens, so a failure while reading the directory is thrown
    // before any output. Items follow directory iteration order, which DirectoryStream does not
    // fix.
    private void getDatabaseCollection(HttpServletRequest req,
            HttpServletResponse resp,
            UriRequest uri,
            final PathTemplateMatch uriTemplate) {

        final List<Path> spfiles = spfiles(uriTemplate);

        try (JsonGenerator json = jsonFactory.createGenerator(resp.getWriter())) {

            resp.setContentType(ContentTypes.JSON.mediaType());

            json.writeStartObject();
            {
                json.writeArrayFieldStart("items");
                for (final Path spfile : spfiles) {
                    writeDatabase(req, uri, json, spfile, false);
                }
                json.writeEndArray();

                HyperlinkSet.Builder links = Hyperlinks.setBuilder();
                links.add("self",
                                         uri.getURI());
                links.add("describedby", ApiUtils.getDescribedByLink(req, versionedPlugins));
                jsonMapper.writeValue(json,
                                      links.build());
            }
            json.writeEndObject();
        } catch (IOException e) {
           throw new InternalServerException(e);
        }
    }


    // spfile throws NotFoundException when no file matches, before any response content is
    // written.
    private void getDatabaseItem(HttpServletRequest req,
            HttpServletResponse resp,
            UriRequest uri,
            final PathTemplateMatch uriTemplate) throws JsonGenerationException, JsonMappingException, IOException {

        final Path spfilePath = spfile(uriTemplate);

        resp.setContentType(ContentTypes.JSON.mediaType());

        try (JsonGenerator json = jsonFactory.createGenerator(resp.getWriter())) {
            writeDatabase(req, uri, json, spfilePath, true);
        }
    }


    // Only homes whose isDatabaseHome is true are listed; the others are skipped but still logged.
    private void getOracleHomeCollection(HttpServletRequest req,
            HttpServletResponse resp,
            UriRequest uri,
            final PathTemplateMatch uriTemplate) {

        try (JsonGenerator json = jsonFactory.createGenerator(resp.getWriter())) {

            resp.setContentType(ContentTypes.JSON.mediaType());

            json.writeStartObject();
            {
                json.writeArrayFieldStart("items");
                for (final OracleHome home : oracleBase.oracleHomes()) {
                    log.fine("OracleHomesServlet getOracleHomeCollection  " + home);
                    if (home.isDatabaseHome()) {
                        writeOracleHome(req, uri, json, home, false);
                    }
                }
                json.writeEndArray();

                HyperlinkSet.Builder links = Hyperlinks.setBuilder();
                links.add("self", uri.getURI());
                links.add("describedby", ApiUtils.getDescribedByLink(req, versionedPlugins));
                jsonMapper.writeValue(json,
                                      links.build());
            }
            json.writeEndObject();
         } catch (IOException e) {
         	throw new InternalServerException(e);
         }

    }

    // Writes the single home named in the path in expanded form, with self, describedby and
    // collection links.
    private void getOracleHomeItem(HttpServletRequest req,
            HttpServletResponse resp,
            UriRequest uri,
            final PathTemplateMatch uriTemplate) throws JsonGenerationException, JsonMappingException, IOException {

        OracleHome oracleHome = ApiUtils.oracleHome(oracleBase, uriTemplate);

        resp.setContentType(ContentTypes.JSON.mediaType());

        try (JsonGenerator json = jsonFactory.createGenerator(resp.getWriter())) {
            writeOracleHome(req, uri, json, oracleHome, true);
        }

    }


    // Compares case-insensitively, so a request for c001 finds spfileC001.ora, and the first match
    // in iteration order wins. Without the parameter, or with no match, NotFoundException is
    // thrown, so callers never receive null.
    private Path spfile(PathTemplateMatch uriTemplate) {
        Path matched = null;
        if (uriTemplate.parameters().containsKey(PARAMETER_DB_NAME)) {
            for (Path spfile : spfiles(uriTemplate)) {
                if (spfile.getFileName().toString().equalsIgnoreCase(SPFILE_PREFIX +
                                                                     uriTemplate.parameters().get(PARAMETER_DB_NAME) +
                                                                     SPFILE_SUFFIX)) {
                    log.fine("OracleHomesServlet spfile found " + spfile);
                    matched = spfile;
                    break;
                }
            }
        }
        if (null == matched) {
            throw new NotFoundException(Reason.reason("ERROR", new TranslatableMessage(DBAPIMessages.class,
                                                                                "NoDatabaseFound", "")));
        }
        return matched;
    }

    // Returns an empty list when the home cannot be resolved or its database directory does not
    // exist, so the collection then shows no items rather than failing. The glob spfile*.ora
    // selects the files, and iteration errors become InternalServerException.
    private List<Path> spfiles(PathTemplateMatch uriTemplate) {
    	List<Path> result = new ArrayList<>();
        OracleHome oracleHome = ApiUtils.oracleHome(oracleBase, uriTemplate);
        if (oracleHome != null) {
	        final Path databaseDirectory = getDatabaseDirectory(oracleHome);
	        if (Files.exists(databaseDirectory)) {
	        	try (DirectoryStream<Path> stream = Files.newDirectoryStream(databaseDirectory, SPFILE_PREFIX + "*.ora")) {
		        	for (Path entry: stream) {
		        		result.add(entry);
		        	}
		        } catch (DirectoryIteratorException | IOException e) {
		        	throw new InternalServerException(e);
		        }
	        }
        }
        return result;
    }

}
