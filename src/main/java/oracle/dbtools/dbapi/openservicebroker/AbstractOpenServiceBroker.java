/*
 * Serves the open service broker endpoints for the database of one pool. GET renders the catalog
 * from a class path template, filled with tokens built from the URL-safe Base64 of the pool
 * identifier. PUT reads a ProvisioningRequest from the body, takes its instance id from the path
 * and hands it to the subclass's provision. DELETE maps the same id through instanceName and drops
 * the pluggable database or user of that name. When excludePool is set, every method answers 404.
 * All SQL runs on the one connection given to the constructor, which handlers reach through
 * connection().
 */
package oracle.dbtools.dbapi.openservicebroker;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.tash.TashTemplates;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

/**
 * The open service broker API (version 2) over the database of a pool: its catalog of services,
 * provisioning a service instance (PUT) and deprovisioning it (DELETE). What an instance is, and
 * the catalog, are up to the subclass.
 */
public abstract class AbstractOpenServiceBroker extends HttpServlet {
    private static final long serialVersionUID = 1L;
    /**
     * The path parameter that carries the instance id; it is also named as the faulty field when
     * the id is missing.
     */
    private static final String INSTANCE_ID = "instance_id";

    protected final transient Log log;
    protected final transient PathTemplates pathTemplates;
    protected final transient ClassLoaderResources classLoaderResources;
    protected final transient ObjectMapper jsonMapper;
    protected final transient URLMappingTargetIdentifier targetIdentifier;
    protected final transient TashTemplates tashTemplates;
    protected final transient IOStreams streams;
    protected final transient Connection conn;
    /**
     * When true, every request is answered with 404, which keeps this pool out of the broker.
     */
    protected final boolean excludePool;

    protected AbstractOpenServiceBroker(Log log, PathTemplates pathTemplates, ClassLoaderResources classLoaderResources,
            ObjectMapper jsonMapper, URLMappingTargetIdentifier targetIdentifier, TashTemplates tashTemplates,
            IOStreams streams, Connection conn, boolean excludePool) {
        this.log = log;
        this.pathTemplates = pathTemplates;
        this.classLoaderResources = classLoaderResources;
        this.jsonMapper = jsonMapper;
        this.targetIdentifier = targetIdentifier;
        this.tashTemplates = tashTemplates;
        this.streams = streams;
        this.conn = conn;
        this.excludePool = excludePool;
    }

    /**
     * Creates the service instance and answers the request.
     */
    protected abstract void provision(ProvisioningRequest provisioningRequest, HttpServletResponse resp);

    /**
     * @return the class path resource of the catalog template
     */
    protected abstract String staticCatalogPath();

    /**
     * @return the values the catalog template is filled with, by name
     */
    protected abstract Map<String, String> tokens(String encodedPoolIdentifier);

    /**
     * @return the connection the instances are created on
     */
    public Connection connection() {
        return conn;
    }

    /**
     * @return the log
     */
    public Log log() {
        return log;
    }

    /**
     * @param instanceId the id the platform gave the instance
     * @return the database name of the instance: "OSB_" and the id's letters and digits, upper
     *         case, at most 30 characters
     */
    public static String instanceName(String instanceId) {
        // Example: id "a1b2-c3d4" loses its hyphen, giving "OSB_A1B2C3D4". Locale.ROOT keeps the
        // upper-casing the same whatever the server's locale. DELETE and the handlers' provision
        // both derive the name here, so one id always maps to the same database object.
        String name = "OSB_" + instanceId.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
        // A 36-character id holding 32 letters and digits gives 36 characters with the prefix, cut
        // to 30. Only 26 characters of the id are kept, so two ids that share those 26 map to the
        // same name.
        return name.length() > 30 ? name.substring(0, 30) : name;
    }

    /**
     * Answers with the given status and an empty JSON object, as the API does.
     */
    public static void emptyResponse(HttpServletResponse resp, int status) {
        // An IOException from the writer becomes an InternalServerException, so callers need not
        // declare it.
        try {
            resp.setStatus(status);
            resp.setContentType(ContentTypes.JSON.mediaType());
            resp.getWriter().write("{}");
        } catch (IOException e) {
            throw new InternalServerException(e);
        }
    }

    /**
     * The catalog of the services, unless the pool is left out of the broker.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (excludePool) {
            throw new NotFoundException();
        }
        Resource catalog = classLoaderResources.get(staticCatalogPath());
        // A catalog resource that cannot be found answers 404 rather than an error.
        if (catalog == null) {
            throw new NotFoundException();
        }
        String template = streams.asString(catalog.inputStream());
        // URL-safe Base64 without padding keeps the service and plan ids built from it to letters,
        // digits, '-' and '_'. String.valueOf turns a null identifier into the text "null".
        String encoded = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(String.valueOf(targetIdentifier).getBytes(StandardCharsets.UTF_8));
        resp.setContentType(ContentTypes.JSON.mediaType());
        resp.getWriter().write(tashTemplates.template(template, staticCatalogPath()).render(tokens(encoded)));
    }

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (excludePool) {
            throw new NotFoundException();
        }
        ProvisioningRequest provisioningRequest;
        try {
            // A JsonMappingException, such as a wrong type for a field, becomes a 400 with the
            // invalid-format message. Any other IOException from reading leaves doPut as it is
            // declared.
            provisioningRequest = jsonMapper.readValue(req.getInputStream(), ProvisioningRequest.class);
        } catch (JsonMappingException e) {
            throw new BadRequestException(e, Reason.reason("request", new TranslatableMessage(DBAPIMessages.class,
                    DBAPIMessages.InvalidFormatException, "Invalid request parameters")));
        }
        // Set after reading, so the id from the path replaces any instanceId the body carried.
        provisioningRequest.setInstanceId(instanceId(req));
        provision(provisioningRequest, resp);
    }

    /**
     * Drops the pluggable database or the user of the instance; 410 when there is none.
     */
    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (excludePool) {
            throw new NotFoundException();
        }
        String name = instanceName(instanceId(req));
        try {
            // The pluggable database is looked for first; a name found in v$pdbs is never checked
            // against all_users.
            if (exists("select count(*) from v$pdbs where name = ?", name)) {
                // The pluggable database is closed on every instance before the drop. Quoting
                // matches the upper-case name exactly; instanceName yields only letters, digits
                // and '_'.
                execute("alter pluggable database \"" + name + "\" close immediate instances=all");
                execute("drop pluggable database \"" + name + "\" including datafiles");
            } else if (exists("select count(*) from all_users where username = ?", name)) {
                // cascade drops the user's objects along with the user.
                execute("drop user \"" + name + "\" cascade");
            } else {
                // Neither object exists, so the answer is 410 Gone; the return skips the 200
                // below.
                emptyResponse(resp, HttpServletResponse.SC_GONE);
                return;
            }
        } catch (SQLException e) {
            // If the close succeeded but the drop failed, the pluggable database stays closed and
            // the request answers 500.
            throw new InternalServerException(e);
        }
        emptyResponse(resp, HttpServletResponse.SC_OK);
    }

    private String instanceId(HttpServletRequest req) {
        PathTemplateMatch match = pathTemplates.matchedTemplate(req);
        // No matched template and no parameter both end in the same 400 as an empty id.
        String instanceId = match == null ? null : match.parameters().get(INSTANCE_ID);
        if (instanceId == null || instanceId.isEmpty()) {
            throw new BadRequestException(Reason.reason(INSTANCE_ID, new TranslatableMessage(DBAPIMessages.class,
                    DBAPIMessages.ParameterIsRequired, "Invalid request parameters", INSTANCE_ID)));
        }
        return instanceId;
    }

    private boolean exists(String query, String name) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(query)) {
            stmt.setString(1, name);
            try (ResultSet rs = stmt.executeQuery()) {
                // count(*) yields one row; a count above zero means the name exists.
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    /**
     * The statements built here are DDL, whose object names cannot be bound as parameters;
     * try-with-resources closes each Statement.
     */
    private void execute(String sql) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        }
    }
}
