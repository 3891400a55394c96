/*
 * Changes the open state of one pluggable database through POST on its status path. The
 * resource-module delegate sees each request first, and only the requests it declines reach
 * doPost. doPost reads the JSON body, overlays the path's pdb_name, and has PDBScriptGenerator
 * build a change-state statement from the name, state and option. That statement is wrapped in a
 * JSON definition holding the statement text and three VARCHAR2 binds. When getScript is true the
 * definition is returned unexecuted; otherwise it becomes the body of a rebuilt request, is parsed
 * into a Script and is run by SQLExecutor, which writes a JSON result.
 */
package oracle.dbtools.dbapi.dba.pdb;

import jakarta.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.dbapi.connections.CDBSQLDependencies;
import oracle.dbtools.dbapi.dba.pdb.utils.CharUtils;
import oracle.dbtools.dbapi.dba.pdb.utils.PDBNameValidator;
import oracle.dbtools.dbapi.dba.pdb.utils.PDBScriptGenerator;
import oracle.dbtools.dbapi.dba.pdb.utils.PDBState;
import oracle.dbtools.dbapi.dba.pdb.utils.PDBStateOption;
import oracle.dbtools.dbapi.queryutils.CDBQueryBase;
import oracle.dbtools.dbapi.util.JSONRequestParameters;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.UnsupportedMediaTypeException;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BelongsTo;
import oracle.dbtools.plugin.api.http.annotations.DisabledBy;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegate;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegates;
import oracle.dbtools.rest.script.InputRecognitionException;
import oracle.dbtools.rest.script.model.ResponseFormat;
import oracle.dbtools.rest.script.model.ResponseFormatImpl;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.restsql.input.JSONRecognizer;
import oracle.dbtools.restsql.response.JSONSQLWriter;
import oracle.dbtools.restsql.response.SQLResponseWriter;
import oracle.dbtools.restsql.runner.SQLExecutor;

@Dispatches(@PathTemplate(value = ModifyPDBServlet.URI, methods = {"GET", "POST"}))
@Provides(HttpServlet.class)
@BelongsTo("ords-db-api")
@DisabledBy("database.api.management.services.disabled")
public class ModifyPDBServlet extends CDBQueryBase {
    // Loaded in the constructor from the pluggable-database module descriptor; service asks it
    // first whether it takes the request.
    private final ResourceModuleDelegate delegate;
    private final JSONRequestParameters jsonParams;
    private final HttpRequests requests;
    // Supplies the connection used by the script generator, and the logger and context used when
    // the script runs.
    private final CDBSQLDependencies sqlDeps;

    
    // :pdb_name is the path placeholder, and getBinds returns its value under the key pdb_name,
    // which is PDB_NAME_BIND.
    public final static String URI = "/database/pdbs/:pdb_name/status";
   
    
    // Body keys: getScript asks for the definition instead of running it, modifyOption names the
    // PDBStateOption, and state names the PDBState.
    private final static String GET_SCRIPT = "getScript";
    private final static String OPTION = "modifyOption";
    private final static String PDB_NAME_BIND = "pdb_name";
	private static final long serialVersionUID = -6329335681243656217L;
	private static final String STATE = "state";
    
    
    @Inject
	ModifyPDBServlet(PathTemplates pathTemplates,
			JSONRequestParameters jsonParams, CDBSQLDependencies sqlDeps, HttpRequests requests,
			RoutePatterns routes, ResourceModuleDelegates resourceModules) {
		super(sqlDeps, requests, pathTemplates);
		this.jsonParams = jsonParams;
		this.sqlDeps = sqlDeps;
		this.requests = requests;
		// If the descriptor cannot be read, construction fails with InternalServerException and no
		// instance is created.
		try {
            delegate = resourceModules.using(new String[]{ "META-INF/modules/dbapi/sections/pluggable_database/database.pdbs.xml"});
        } catch (IOException e) {
            throw new InternalServerException(e);
        }

	}
    
    @Override
    public void service(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
        // Standard HttpServlet dispatch, and with it doPost, runs only when the delegate returns
        // false.
        if (!delegate.service(req ,resp)) {
            super.service(req, resp);
        }
    }
    
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
    	resp.getWriter();
        
    	Map<String, char[]> plainProperties = null;
        // A prefix match accepts the JSON media type even with a charset suffix; any other content
        // type ends in UnsupportedMediaTypeException.
        if (req.getContentType().startsWith(ContentTypes.JSON.mediaType())) {
            plainProperties = jsonParams.extractParameters(req);
            // Path binds are written after the body fields, so the pdb_name in the URL replaces
            // any pdb_name sent in the body.
            Map<String, Object> uriBinds =  super.getBinds(req);
            for (String key : uriBinds.keySet()) {
            	plainProperties.put(key, ((String) uriBinds.get(key)).toCharArray());
            }
            String statement = "";
            try {
				statement = createRestSQLDefinition(plainProperties);
            } catch (SQLException e) {
                throw new InternalServerException(e);
			} 
            
            // Boolean.valueOf is true only for the text true, in any letter case; a missing
            // getScript gives null, hence false, and the statement is executed.
            if (Boolean.valueOf(CharUtils.chrAtoString(plainProperties.get(GET_SCRIPT)))) {
            	resp.setContentType(ContentTypes.JSON.mediaType());
            	ServletOutputStream os = resp.getOutputStream();
                // The definition goes out as JSON without running, so a caller can inspect the
                // statement and its binds first.
                os.print(statement);
                os.flush();
            } else {
            	executeModifyPDB(req, resp, statement);
            }
        } else {
            throw new UnsupportedMediaTypeException();
        }
      
    }
    
    private String createRestSQLDefinition(Map<String, char[]> plainProperties) throws IOException, SQLException {
        // Only the presence of state and modifyOption is checked here; their values are checked by
        // the enum lookups below.
        validateParameters(plainProperties);
        PDBNameValidator pdbName = new PDBNameValidator(CharUtils.chrAtoString(plainProperties.get(PDB_NAME_BIND)), PDB_NAME_BIND);
        // Enum valueOf is case-sensitive: the text must match a PDBState constant name exactly, or
        // IllegalArgumentException is thrown.
        PDBState targetState = PDBState.valueOf(CharUtils.chrAtoString(plainProperties.get(STATE)));
        String rawOption = CharUtils.chrAtoString(plainProperties.get(OPTION));
        if(rawOption!=null) {
        	// Spaces become underscores, so an option sent as "A B" matches a constant named A_B.
        	rawOption = rawOption.replace(" ", "_");
        }
        PDBStateOption option = PDBStateOption.valueOf(rawOption);
        PDBScriptGenerator generator = new PDBScriptGenerator(sqlDeps.conn, true);
        String stmt = generator.getChangePDBStateScript(pdbName, targetState, option);
      
        // Builds {"statementText": stmt, "binds": [three bind objects]}; the same text is either
        // returned to the client or handed to JSONRecognizer in executeModifyPDB.
        JSONStreams jsonStreams = new JSONStreamsProvider();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        JSONWriter jsonWriter = jsonStreams.jsonWriter(bos);
        jsonWriter.startObject();
            jsonWriter.propertyName("statementText");
            jsonWriter.value(stmt);
            jsonWriter.propertyName("binds");
            jsonWriter.startArray();
                // Stripping the colon turns ":g__pdbName" into the bind name "g__pdbName"; each
                // value is the toString form of the validated name, state or option.
                addBind(jsonWriter, ":g__pdbName".replace(":", ""), pdbName.toString(), "VARCHAR2");
                addBind(jsonWriter, ":g__targetState".replace(":", ""), targetState.toString(), "VARCHAR2");
                addBind(jsonWriter, ":g__option".replace(":", ""), option.toString(), "VARCHAR2");
            jsonWriter.endArray();
        jsonWriter.endObject();
        jsonWriter.flush();
        return bos.toString();
    }
   
    // Swaps the request body for the generated definition so JSONRecognizer can read it as a
    // script, then runs that script and writes the outcome to resp.
    private void executeModifyPDB(HttpServletRequest req, HttpServletResponse resp, String statements) throws IOException {
    	HttpServletRequestBuilder builder = this.requests.modify(req);
        builder.body(StreamCopy.toInputStream(statements));
        HttpServletRequest mutatedRequest = builder.build();
        Script script = null;
		try {
            // The reader comes from mutatedRequest, so it sees the generated definition, not the
            // client's original body.
            JSONRecognizer recognizer = new JSONRecognizer(mutatedRequest.getReader(), sqlDeps, mutatedRequest);
            script = recognizer.getScript();
        } catch (InputRecognitionException e) {
            // A definition that cannot be recognized surfaces as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
        
        // initialize the response writer and executor
        resp.setContentType(ContentTypes.JSON.mediaType());
        // Binds, result-set metadata, statement information and statement text are all turned off,
        // so the generated SQL is not echoed in the response.
        ResponseFormat responseFormat = (new ResponseFormatImpl.Builder()).setBinds(false).setResultSetMetaData(false).setStatementInformation(false).setStatementText(false).build();
        // The writer and executor use the original req and resp; only the parser reads the rebuilt
        // request.
        SQLResponseWriter writer = new JSONSQLWriter(req, resp, sqlDeps, responseFormat);
        SQLExecutor sqlExecutor = new SQLExecutor(this.sqlDeps);
        // now execute the statements
        sqlDeps.log.finest("Attempting to modify a pdb");
        sqlExecutor.executeScript(script, writer, req, resp);
        sqlDeps.log.finest("Modify PDB statement executed");
    }
    
    // Writes one element of the binds array as an object with name, value and data_type.
    private void addBind(JSONWriter jsonWriter, String bindName, String bindValue, String bindType) {
        jsonWriter.startObject();
        jsonWriter.property("name", bindName);
        jsonWriter.property("value", bindValue);
        jsonWriter.property("data_type", bindType);
        jsonWriter.endObject();
    }
    
    // Checks key presence only, so a key mapped to null still passes; pdb_name is not checked here
    // because it is filled in from the path binds.
    private void validateParameters(Map<String, char[]> plainProperties) {
        if (!plainProperties.containsKey(STATE)) {
            throw new BadRequestException(Reason.reason("request",
                    new TranslatableMessage(DBAPIMessages.class, "StateRequired", "Invalid request parameters")));
        }
        if (!plainProperties.containsKey(OPTION)) {
            throw new BadRequestException(Reason.reason("request",
                    new TranslatableMessage(DBAPIMessages.class, "OptionRequired", "Invalid request parameters")));
        }
    }
       
}
