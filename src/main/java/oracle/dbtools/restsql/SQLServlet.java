/*
 * Serves the REST-enabled SQL endpoint: GET reports database and runtime metadata as JSON, and
 * POST runs a submitted script. Every request first passes service, which rejects it when the
 * active flag read at construction is false. A POST is checked for a body and content type, then
 * parsed into a Script by a JSON or text recognizer chosen from the content type. The script is
 * validated and handed to SQLExecutor, which writes results through a JSON response writer. The
 * connection, configuration and logger all come from the injected SQLDependencies shared by these
 * steps.
 */
package oracle.dbtools.restsql;

import jakarta.inject.Inject;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.jdbc.JDBCConnections;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Accepts;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.security.annotations.TransportPolicy;
import oracle.dbtools.rest.script.InputRecognizer;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.SQLProcess;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.restsql.input.JSONRecognizer;
import oracle.dbtools.restsql.input.TextRecognizer;
import oracle.dbtools.restsql.response.JSONSQLWriter;
import oracle.dbtools.restsql.response.SQLResponseWriter;
import oracle.dbtools.restsql.runner.SQLExecutor;

@Dispatches( @PathTemplate(value = "/_/sql", transport = TransportPolicy.SECURE) )
@Provides
@Accepts({ "application/sql", "application/json" })
public class SQLServlet extends HttpServlet
{

	public static final TranslatableMessage ERROR_CONTENT_TYPE_NOT_ACCEPTED = //
		new TranslatableMessage(SQLMessages.ContentTypeNotAccepted);

    private static final String JSON_CONTENT_TYPE = ContentTypes.JSON.mediaType();
    private static final long serialVersionUID = -3850591690081091221L;
    private static final String SQL_CONTENT_TYPE = ContentTypes.SQL.mediaType();
    private final SQLDependencies sqlDeps;
    // Final and set once in the constructor, so changing the setting does not affect a servlet
    // instance that already exists.
    private final boolean active;

    @Inject
    SQLServlet(final SQLDependencies sqlDeps)
    {
        this.sqlDeps = sqlDeps;
        // The default "false" means that, when the setting is absent, the service is disabled.
        active = PrimitiveTypes.valueOf(
        		sqlDeps.conf.get("restEnabledSql.active", "false"), Boolean.class);
    }

    /**
     * Respond to a GET with database and environment metadata
     */
    @Override
    @RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.ResourceModules")
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
	        resp.setContentType(JSON_CONTENT_TYPE);
	        // Any SQLException from the metadata calls skips the rest of the body and becomes a
	        // service-unavailable error below.
	        DatabaseMetaData metadata = sqlDeps.conn.getMetaData();
	        JSONStreams jsonStreams = new JSONStreamsProvider();
	        JSONWriter jsonWriter = jsonStreams.jsonWriter(resp.getOutputStream());
	        jsonWriter.startObject();
	        jsonWriter.property("database_product_name", metadata.getDatabaseProductName());
	        jsonWriter.property("database_product_version", metadata.getDatabaseProductVersion());
	        jsonWriter.propertyName("database_major_version");
	        jsonWriter.value(metadata.getDatabaseMajorVersion());
	        jsonWriter.propertyName("database_minor_version");
	        jsonWriter.value(metadata.getDatabaseMinorVersion());
	        // Nested "env" object holding the server's default time zone ID and the product
	        // version.
	        jsonWriter.propertyName("env");
	        jsonWriter.startObject();
	        jsonWriter.propertyName("defaultTimeZone");
	        jsonWriter.value(TimeZone.getDefault().getID());
	        jsonWriter.propertyName("ordsVersion");
	        jsonWriter.value(Version.INSTANCE.getVersion());
	        jsonWriter.endObject();
	        jsonWriter.endObject();
	        // Pushes buffered JSON to the response stream; the writer is not closed here.
	        jsonWriter.flush();
		} catch (SQLException e) {
			// A database failure is reported as the service being unavailable rather than as a
			// client error.
			throw new ServiceUnavailableException(e);
		}
    }

    /**
     * handle attempts to run SQL
     */
    @Override
    @RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.ResourceModules")
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Rejects a missing body or a missing content type before anything is parsed.
        validateRequest(req);
        resp.getWriter();
        sqlDeps.log.fine("restsql POST requested with contentType=" + req.getContentType());
        executePOST(req, resp);
    }

    @Override
    protected void service(HttpServletRequest req,
            HttpServletResponse resp) throws ServletException, IOException {
        // Checked before dispatch, so a disabled service rejects every HTTP method, not only GET
        // and POST.
        if (!active) {
            sqlDeps.log.warning("restsql service not active");
            throw new SQLServletDisabledException();
        }
        super.service(req, resp);
    }

    /**
     * @param req The servlet request (with reader which reads the incoming sql script)
     * @param resp The servlet response (with stream by which we write the results)
     */
    private void executePOST(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        // parse the request body into a script, as JSON or as plain SQL depending on the content type
        Script script = null;
        InputRecognizer inputRecognizer = null;
        // try-with-resources closes the body reader once the script is built, before validation
        // and execution.
        try (BufferedReader requestBody = req.getReader())
        {
        	String contentType = req.getContentType();
        	// validateRequest has already ruled out a null content type. The startsWith check also
        	// matches "application/json; charset=UTF-8". Every other type, including
        	// application/sql, goes to the text recognizer.
        	if (contentType.startsWith(JSON_CONTENT_TYPE))
        	{
        		inputRecognizer = new JSONRecognizer(requestBody, sqlDeps, req, false);
        	}
        	else
        	{
        		inputRecognizer = new TextRecognizer(requestBody, sqlDeps);
        	}
            script = inputRecognizer.getScript();
        }
        catch (Throwable t)
        {
            // Catches Throwable, so any failure while reading or recognizing the body, runtime
            // errors included, is reported as a script parse error.
            throw new SQLServletParseScriptException(t);
        }
        validateScript(req.getContentType(), script);
        resp.setContentType(JSON_CONTENT_TYPE);
        // The response format is taken from the parsed script, so a JSON request can choose it.
        SQLResponseWriter writer = new JSONSQLWriter(req, resp, sqlDeps, script.getResponseFormat());
        SQLExecutor sqlExecutor = new SQLExecutor(sqlDeps);
        sqlDeps.log.finest("restsql attempt to execute script");
        sqlExecutor.executeScript(script, writer, req, resp);
        sqlDeps.log.finest("restsql script executed");
    }

    private void validateRequest(HttpServletRequest req)
    throws BadRequestException {
        try {
            // A null reader means there is no body to parse. An IOException while obtaining the
            // reader is reported separately.
            if (req.getReader()==null) {
                throw new SQLServletBadRequestException(SQLServletError.REQUEST_BODY_MISSING);
            }
        } catch (IOException ioe) {
            throw new SQLServletBadRequestException(SQLServletError.ERROR_READING_REQUEST_BODY,
                    ioe);
        }
        if (req.getContentType()== null) {
            throw new SQLServletBadRequestException(SQLServletError.CONTENT_TYPE_MISSING);
        }
        req.getContentLength();
    }

	private void validateScript(String contentType, Script script) {
		if (contentType.startsWith(JSON_CONTENT_TYPE)) {// JSON request
			// No validation yet
		}
		// For plain SQL, any statement whose trimmed text starts with "{" is rejected, for example
		// a JSON body sent as application/sql.
		if (contentType.startsWith(SQL_CONTENT_TYPE)) {// Plain SQL
			// Check if the body starts with JSON
			for (SQLProcess process : script) {
				for (SQLRequest request : process) {
					for (String sql : request.getSQLs()) {
						if (sql.trim().startsWith("{")) {
							throw new SQLServletBadRequestException(SQLServletError.SQL_SCRIPT_STARTS_WITH_JSON);
						}
					}
				}
			}
		}
		try {
			// The client-command check runs only against a MySQL connection. If detecting the
			// database fails, the error is logged and the script proceeds without that check.
			if (JDBCConnections.isMySQL(sqlDeps.conn)) {
				validateMySqlScript(script);
			}
		} catch (SQLException e) {
			sqlDeps.log.fine(e);
			// We should not return a Bad Request here.
		}
	}

	// Client commands that are rejected when a script line consists of one of them, or starts with
	// one of them followed by ";" or a space.
	private static final String[] MYSQL_CLIENT_COMMANDS = {
		"help", "quit", "status",
		"js", "py", "sql",
		"connect", "reconnect", "disconnect",
		"source",
		"warnings", "nowarnings",
		"history", "rehash", "option", "watch", "edit", "pager", "nopager", "system"};
	
	// Splits each statement on the platform line separator, then trims and lowercases each line
	// before comparing. "SOURCE x.sql" becomes "source x.sql" and is rejected, and "status;" is
	// rejected. "sources" passes, as does "sql_mode", because the character after the command is
	// neither ";" nor a space.
	private void validateMySqlScript(Script script) {
		for (SQLProcess process : script) {
			for (SQLRequest request : process) {
				for (String sql : request.getSQLs()) {
					for (String sqlLine : sql.split(System.lineSeparator())) {
						String sqlLineLowercase = sqlLine.trim().toLowerCase();
						for (String forbiddenMySQLClientCommand : MYSQL_CLIENT_COMMANDS) {
							if (sqlLineLowercase.startsWith(forbiddenMySQLClientCommand)) {
								if (sqlLineLowercase.equals(forbiddenMySQLClientCommand)) {
									throw new SQLServletForbiddenCommandException(forbiddenMySQLClientCommand);
								} else if (sqlLineLowercase.length() > forbiddenMySQLClientCommand.length()) {
									// Requiring ";" or a space after the prefix keeps longer words
									// that begin with a command name, such as "options", from
									// being rejected.
									if (sqlLineLowercase.startsWith(forbiddenMySQLClientCommand + ";") || sqlLineLowercase.startsWith(forbiddenMySQLClientCommand + " ")) {
										throw new SQLServletForbiddenCommandException(forbiddenMySQLClientCommand);
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
}
