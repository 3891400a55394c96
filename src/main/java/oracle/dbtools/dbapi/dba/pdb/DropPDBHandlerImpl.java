/*
 * Builds a JSON document with the statementText and binds for a PDB drop script from pdb_name and
 * an optional action, then either returns it or executes it. handle sets the shared
 * SQLDependencies field first, because the generator uses its connection and the executor its
 * logger. A SQLException raised while generating the script becomes an InternalServerException.
 * When execution runs, the generated JSON is fed back through a rebuilt request, parsed by
 * JSONRecognizer, and run by SQLExecutor.
 */
package oracle.dbtools.dbapi.dba.pdb;

import jakarta.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.dbapi.dba.pdb.utils.CharUtils;
import oracle.dbtools.dbapi.dba.pdb.utils.DatafileAction;
import oracle.dbtools.dbapi.dba.pdb.utils.PDBNameValidator;
import oracle.dbtools.dbapi.dba.pdb.utils.PDBScriptGenerator;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.script.InputRecognitionException;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.ResponseFormat;
import oracle.dbtools.rest.script.model.ResponseFormatImpl;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.restsql.input.JSONRecognizer;
import oracle.dbtools.restsql.response.JSONSQLWriter;
import oracle.dbtools.restsql.response.SQLResponseWriter;
import oracle.dbtools.restsql.runner.SQLExecutor;

@Provides
public class DropPDBHandlerImpl extends PDBHandlerBase implements DropPDBHandler {
    /**
     * Set by handle on each call and read by createRestSQLDefinition and executeDropPDB; there is
     * no constructor that presets it.
     */
    private SQLDependencies mutatedSqlDeps;
    private final HttpRequests requests;
     
    private static final String PDB_NAME_BIND = "pdb_name";
    private static final String ACTION_BIND = "action";
    private static final String GET_SCRIPT = "getScript";
    

    @Inject
    DropPDBHandlerImpl(HttpRequests requests) {
        this.requests = requests;
    }

    @Override
    public void handle(HttpServletRequest req, HttpServletResponse resp, Map<String, char[]> plainProperties, SQLDependencies mSqlDeps) throws IOException {
        mutatedSqlDeps = mSqlDeps;
        // Initialised so the variable is definitely assigned after the try block; the catch always
        // throws, so the empty string is never used.
        String statement = "";
        try {
            statement = createRestSQLDefinition(plainProperties);
        } catch (SQLException e) {
              // Generator SQL errors are reported as a server error with no reasons attached.
              throw new InternalServerException(e, new Reason[0]);
        }

        // Only text equal to "true", ignoring case, returns the script; anything else runs the
        // drop.
        if(Boolean.valueOf(CharUtils.chrAtoString(plainProperties.get(GET_SCRIPT)))){
            resp.setContentType(ContentTypes.JSON.mediaType());
            ServletOutputStream os = resp.getOutputStream();
            os.print(statement);
            os.flush();
        } else {
            executeDropPDB(req, resp, statement);
        }
    }

    private void executeDropPDB(final HttpServletRequest req, final HttpServletResponse resp, final String statements) throws IOException {
        HttpServletRequestBuilder builder = requests.modify(req);
        // Only the body is replaced here; the content type of the incoming request is kept as it
        // is.
        builder.body(StreamCopy.toInputStream(statements));
        HttpServletRequest mutatedRequest = builder.build();
        Script script = null;
        try {
            JSONRecognizer recognizer = new JSONRecognizer(mutatedRequest.getReader(), mutatedSqlDeps, mutatedRequest);
            script = recognizer.getScript();
        } catch (InputRecognitionException e) {
            throw new RuntimeException(e);
        }

        resp.setContentType(ContentTypes.JSON.mediaType());
        // Every response section is turned off, so the execution output includes no binds,
        // metadata, statement information or statement text.
        ResponseFormat responseFormat = new ResponseFormatImpl.Builder()
                .setBinds(false)
                .setResultSetMetaData(false)
                .setStatementInformation(false)
                .setStatementText(false)
                .build();
        SQLResponseWriter writer = new JSONSQLWriter(req, resp, mutatedSqlDeps, responseFormat);
        SQLExecutor sqlExecutor = new SQLExecutor(mutatedSqlDeps);
        mutatedSqlDeps.log.finest("Attempting to drop a pdb");
        sqlExecutor.executeScript(script, writer, req, resp);
        mutatedSqlDeps.log.finest("Drop PDB statement executed");
    }

    /**
     * Creates the drop pdb statement
     *
     * @param plainProperties
     * @return the restSQLRepresentation as a String
     * @throws IOException
     * @throws SQLException 
     */
    private String createRestSQLDefinition(Map<String, char[]> plainProperties) throws IOException, SQLException {      
        PDBNameValidator pdbName = new PDBNameValidator(CharUtils.chrAtoString(plainProperties.get(PDB_NAME_BIND)), PDB_NAME_BIND);

        DatafileAction action;
        // With no action key the datafiles default to KEEP. Otherwise Enum.valueOf needs the exact
        // constant name: "KEEP" works, while "keep" throws IllegalArgumentException.
        if(!plainProperties.containsKey(ACTION_BIND)) {
            action = DatafileAction.KEEP;
        } else{
            action =  DatafileAction.valueOf(CharUtils.chrAtoString(plainProperties.get(ACTION_BIND)));
        }

        // true asks the generator for a bind-based script, matching the binds written by addBinds
        // below.
        PDBScriptGenerator generator = new PDBScriptGenerator(mutatedSqlDeps.conn, true);

        String stmt = generator.getDropPDBScript(pdbName, action);

        JSONStreams jsonStreams = new JSONStreamsProvider();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        JSONWriter jsonWriter = jsonStreams.jsonWriter(bos);
        jsonWriter.startObject();
        jsonWriter.propertyName("statementText");
        jsonWriter.value(stmt);

        addBinds(jsonWriter, pdbName, action);

        jsonWriter.endObject();
        jsonWriter.flush();
        return bos.toString();
    }

    /**
     * Writes exactly two VARCHAR2 binds, the PDB name and then the datafile action, both through
     * addBindString.
     */
    private void addBinds(JSONWriter jsonWriter, PDBNameValidator pdbName, DatafileAction datafileAction) {
        jsonWriter.propertyName("binds");
        jsonWriter.startArray();
        
        addBindString(jsonWriter, getBindDefinition(":g__pdbName"), pdbName, "VARCHAR2");
        addBindString(jsonWriter, getBindDefinition(":g__datafileAction"), datafileAction, "VARCHAR2");
        jsonWriter.endArray();
    }

}
