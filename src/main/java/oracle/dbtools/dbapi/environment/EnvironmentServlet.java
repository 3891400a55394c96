/*
 * Serves GET requests for the environment entry point and its DBCA index, each answered with a
 * JSON object whose items array holds one self link per child resource, followed by self and
 * describedby links for the response itself. doGet matches the request against the three templates
 * declared below, opens one JsonGenerator on the response writer and hands it, with the request
 * URI, to getEnvironment or getDbca. Both helpers build their items with writePlaceholder, which
 * resolves a relative child path against the request URI. The generator is closed by doGet, not by
 * the helpers.
 */
package oracle.dbtools.dbapi.environment;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.common.hyperlinks.Hyperlinks;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.dbapi.UnixOnlyHttpServlet;
import oracle.dbtools.dbapi.util.ApiUtils;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BelongsTo;
import oracle.dbtools.plugin.api.http.annotations.DisabledBy;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.IntroducedSince;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.VersionedPlugins;

/**
 * Servlet listing the links to the environment resources.
 * Supported endpoints:
 * <ul>
 *    <li>/environment/</li>
 *    <li>/environment/dbca/</li>
 *    <li>/environment/homes/{homeName}/dbca/</li>
 * </ul>
 *
 */
@Dispatches({
	// Template names here are the strings doGet switches on, so renaming one needs the matching
	// case changed too; both DBCA templates lead to the same listing.
	@PathTemplate( name = "environment", value = "/environment/", pagination = PaginationStrategy.NOT_PAGINATED,
			methods = "GET"),
	@PathTemplate( name = "defaultHomeDBCA", value = "/environment/dbca/", pagination = PaginationStrategy.NOT_PAGINATED,
	methods = "GET"),
	@PathTemplate( name = "oracleHomeDBCA", value = "/environment/homes/:homeName/dbca/", pagination = PaginationStrategy.NOT_PAGINATED,
	methods = "GET"),
})

@Provides(HttpServlet.class)
@BelongsTo("ords-db-api")
@DisabledBy("database.api.management.services.disabled")
@IntroducedSince("19.2.0")
public class EnvironmentServlet extends UnixOnlyHttpServlet {

	/**
	 * Service to transform Java objects to JSON.
	 */
	private final ObjectMapper jsonMapper;

	/**
	 * Factory used to create {@link JsonGenerator}s for constructing JSON
	 * documents by writing individual events such as "write field name";
	 */
	private final JsonFactory jsonFactory = new JsonFactory();

	/**
	 * Path matcher to first determine which path template was
	 * matched in the request
	 */
	private final PathTemplates pathTemplates;

	// Passed to ApiUtils.getDescribedByLink to build the describedby link of each response.
	private final VersionedPlugins versionedPlugins;

	private static final long serialVersionUID = -2359727830325305239L;

	@Inject
	public EnvironmentServlet(
			final PathTemplates pathTemplates,
			final VersionedPlugins versionedPlugins,
			final ObjectMapper jsonMapper
			) {
		this.jsonMapper = jsonMapper;
		this.pathTemplates = pathTemplates;
		this.versionedPlugins = versionedPlugins;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// The generator wraps the response writer before the template is matched, so it exists
		// even on the default branch, where nothing is written; closing it at the end of the block
		// flushes what the helpers wrote.
		try (final JsonGenerator json = jsonFactory.createGenerator(resp.getWriter())
				;)
		{
			PathTemplateMatch uriTemplate = pathTemplates.matchedTemplate(req);

			final UriRequest uri = UriRequest.uriRequest(req);

			// A template name not listed below falls to default and leaves the body empty.
			switch ( uriTemplate.name() ) {
			case "environment": // "/environment/"

				getEnvironment(req, resp, uri, json);

				break;
			case "defaultHomeDBCA":  // "/environment/dbca/"
				getDbca(req, resp, uri, json);
				break;

			// No per-home data is read here: this listing differs from the default-home one only
			// because its links resolve against the longer request URI, so
			// /environment/homes/h1/dbca/ gives /environment/homes/h1/dbca/jobs/.
			case "oracleHomeDBCA":  // "/environment/homes/:homeName/dbca/"
				getDbca(req, resp, uri, json);
				break;


			default:
				break;
			}
		} // auto-closing resources
	}

	// IOExceptions from the generator are rethrown as InternalServerException, which needs no
	// throws clause here and so is unchecked.
	private void getDbca(HttpServletRequest req, HttpServletResponse resp, UriRequest uri, JsonGenerator json) {

        resp.setContentType(ContentTypes.JSON.mediaType());

        try {
            json.writeStartObject();
            {
                json.writeArrayFieldStart("items");
                {
                    writePlaceholder(json, uri, "jobs/");
                    writePlaceholder(json, uri, "templates/");
                }
                json.writeEndArray();

                // The set is serialised into the still-open object, after the items array.
                final HyperlinkSet.Builder olinks = Hyperlinks.setBuilder();
                olinks.add("self",
                                        uri.getURI());
                olinks.add("describedby", ApiUtils.getDescribedByLink(req, versionedPlugins));
                jsonMapper.writeValue(json, olinks.build());
            }
            json.writeEndObject();
        } catch (IOException e) {
           throw new InternalServerException(e);
        }
}


	// For /environment/ the items resolve to /environment/databases/, /environment/dbca/ and
	// /environment/homes/; the trailing slash on the request URI keeps resolve from dropping its
	// last segment.
	private void getEnvironment(HttpServletRequest req, HttpServletResponse resp, UriRequest uri, JsonGenerator json) {

        resp.setContentType(ContentTypes.JSON.mediaType());

        try {
            json.writeStartObject();
            {
                json.writeArrayFieldStart("items");
                {
                    writePlaceholder(json, uri, "databases/");
                    writePlaceholder(json, uri, "dbca/");
                    writePlaceholder(json, uri, "homes/");
                }
                json.writeEndArray();

                final HyperlinkSet.Builder olinks = Hyperlinks.setBuilder();
                olinks.add("self",
                                        uri.getURI());
                olinks.add("describedby", ApiUtils.getDescribedByLink(req, versionedPlugins));
                jsonMapper.writeValue(json, olinks.build());
            }
            json.writeEndObject();
        } catch (IOException e) {
           throw new InternalServerException(e);
        }

	}


    // Emits one item object holding only a self link, so it must be called inside an open array.
    // The placeholder is resolved against the request URI, so it must be relative and end with a
    // slash to address a collection.
    private void writePlaceholder(final JsonGenerator json,
            final UriRequest uri,
            final String placeholder) throws IOException {
        json.writeStartObject();
        {
            final HyperlinkSet.Builder olinks = Hyperlinks.setBuilder();
            olinks.add("self",
                                 uri.getURI().resolve(placeholder));
            jsonMapper.writeValue(json,
                                  olinks.build());
        }
        json.writeEndObject();
    }

}
