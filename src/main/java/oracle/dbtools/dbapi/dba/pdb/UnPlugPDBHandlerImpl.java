/*
 * Handles a request to unplug a pluggable database. It validates the request properties, has a
 * script generator build the unplug statement, and wraps that statement with its bind variables in
 * a JSON payload. When getScript is true, the payload itself is written back to the client.
 * Otherwise the payload replaces the request body and is parsed and run by the REST SQL script
 * executor, which writes a JSON result. handle stores the SQL dependencies in a field that the
 * later steps read, so it must set that field before building or executing anything.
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

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.dbapi.dba.pdb.utils.CharUtils;
import oracle.dbtools.dbapi.dba.pdb.utils.Filename;
import oracle.dbtools.dbapi.dba.pdb.utils.PDBNameValidator;
import oracle.dbtools.dbapi.dba.pdb.utils.PDBScriptGenerator;
import oracle.dbtools.dbapi.dba.pdb.utils.PasswordValidator;
import oracle.dbtools.dbapi.dba.pdb.utils.XMLFilename;
import oracle.dbtools.http.errors.BadRequestException;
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
public class UnPlugPDBHandlerImpl extends PDBHandlerBase implements UnplugPDBHandler {
  
  // Fields
  private SQLDependencies mutatedSqlDeps;
  /**
   * Used to derive a copy of the incoming request whose body is replaced by the generated JSON
   * payload.
   */
  private final HttpRequests requests;
  
  // Literals
  private static final String GET_SCRIPT = "getScript";
  
  /**
   * Keys looked up in plainProperties. pdb_name and xmlFileName must be present, while the three
   * TDE keys are read only when tdeExport parses as true.
   */
  private static final String PDB_NAME_BIND = "pdb_name";
  private static final String TDE_EXPORT = "tdeExport";
  private static final String TDE_KEYSTORE_PATH = "tdeKeystorePath";
  private static final String TDE_PASS = "tdePassword";
  private static final String TDE_SECRET = "tdeSecret";
  private static final String XML_FILENAME = "xmlFileName";
    
  @Inject
  UnPlugPDBHandlerImpl(HttpRequests requests) {
    this.requests = requests;
  }

  @Override
  public void handle(HttpServletRequest req, HttpServletResponse resp, Map<String, char[]> plainProperties, SQLDependencies mSqlDeps) throws IOException {
    // Must be assigned first, because createRestSQLDefinition takes its connection and
    // executeUnplugPDB uses it to parse, write and log.
    mutatedSqlDeps = mSqlDeps;

    // Retrieve parameters from request.
    String statement = "";
    try {
      // Build the SQL statement from the HTTP request contents.
      statement = createRestSQLDefinition(plainProperties);
    } catch (SQLException e) {
      // Only SQL failures while generating the statement become a server error; the
      // BadRequestException from validateParameters is not caught here and propagates as a client
      // error.
      throw new InternalServerException(e, new Reason[0]);
    }

    // Boolean.valueOf yields true only for the text true in any letter case, so any other value
    // runs the statement instead of returning it.
    if (Boolean.valueOf(CharUtils.chrAtoString(plainProperties.get(GET_SCRIPT)))) {
      // The unplug PDB command is only built and not executed.
      resp.setContentType(ContentTypes.JSON.mediaType());
      ServletOutputStream os = resp.getOutputStream();
      // The body is the JSON payload (statementText plus binds), not an execution result.
      os.print(statement);
      os.flush();
    } else {
      // Execute the unplug PDB command.
      executeUnplugPDB(req, resp, statement);      
    }
  }

  /**
   * Returns a JSON object of the form {"statementText": stmt, "binds": [...]}, the request shape
   * that JSONRecognizer parses in executeUnplugPDB.
   */
  private String createRestSQLDefinition(Map<String, char[]> plainProperties) throws IOException, SQLException {
    // Validate the request parameters.
    validateParameters(plainProperties);

    // Retrieve parameters from request.
    PDBNameValidator pdbName = new PDBNameValidator(CharUtils.chrAtoString(plainProperties.get(PDB_NAME_BIND)), PDB_NAME_BIND);
    XMLFilename xmlFilename = new XMLFilename(CharUtils.chrAtoString(plainProperties.get(XML_FILENAME)));
    // When this is false, the three TDE holders below stay null and are still passed on to the
    // generator and to addBinds.
    boolean tdeExport = Boolean.valueOf(CharUtils.chrAtoString(plainProperties.get(TDE_EXPORT)));
    PasswordValidator tdePassword = null;
    Filename tdeKeystorePath = null;
    PasswordValidator tdeSecret = null;
    if (tdeExport) {
      tdePassword = new PasswordValidator(plainProperties.get(TDE_PASS), TDE_PASS);
      tdeKeystorePath = new Filename(CharUtils.chrAtoString(plainProperties.get(TDE_KEYSTORE_PATH)));
      tdeSecret = new PasswordValidator(plainProperties.get(TDE_SECRET), TDE_SECRET);
    }

    // Generate the statement text.
    PDBScriptGenerator generator = new PDBScriptGenerator(mutatedSqlDeps.conn, true);
    String stmt = generator.getUnplugPDBScript(pdbName, xmlFilename, tdeExport, tdePassword, tdeKeystorePath, tdeSecret);

    // Create the JSON payload to the handler with the statement text included.
    JSONStreams jsonStreams = new JSONStreamsProvider();
    // The JSON is buffered in memory so that it can be returned as a string and later turned back
    // into a request body.
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    JSONWriter jsonWriter = jsonStreams.jsonWriter(bos);
    jsonWriter.startObject();
    
    // Set statementText property.
    jsonWriter.propertyName("statementText"); 
    jsonWriter.value(stmt);
    
    // Add the bind variables.
    addBinds(jsonWriter, pdbName, xmlFilename, tdeExport, tdePassword, tdeKeystorePath, tdeSecret);
    
    jsonWriter.endObject();
    // Flushing pushes any buffered writer output into bos before its contents are read.
    jsonWriter.flush();
    // toString decodes the buffered bytes with the platform default charset.
    return bos.toString();
  }

  private void executeUnplugPDB(HttpServletRequest req, HttpServletResponse resp, String statements) throws IOException {
    // The payload replaces the original body so the recognizer reads a REST SQL request instead of
    // the client's unplug properties.
    HttpServletRequestBuilder builder = requests.modify(req);
    builder.body(StreamCopy.toInputStream(statements));
    HttpServletRequest mutatedRequest = builder.build();
    
    // Create a Script object from the HTTP request.
    Script script = null;
    try {
      JSONRecognizer recognizer = new JSONRecognizer(mutatedRequest.getReader(), mutatedSqlDeps, mutatedRequest);
      script = recognizer.getScript();
    } catch (InputRecognitionException e) {
      // Recognition failures are rethrown unchecked, because handle declares only IOException.
      throw new RuntimeException(e);
    }
    
    // Set up the SQL response writer.
resp.setContentType(ContentTypes.JSON.mediaType());
// Binds, metadata, statement information and statement text are all turned off, so the result does
// not repeat the statement or its bound values, which can include the TDE password and secret.
ResponseFormat responseFormat = new ResponseFormatImpl.Builder()
                                            .setBinds(false)
                                            .setResultSetMetaData(false)
                                            .setStatementInformation(false)
                                            .setStatementText(false)
                                            .build();
    // The writer receives the original request, not the mutated one; only script recognition reads
    // the rebuilt body.
    SQLResponseWriter writer = new JSONSQLWriter(req, resp, mutatedSqlDeps, responseFormat);
    
    // Setup Execution Context
    SQLExecutor sqlExecutor = new SQLExecutor(mutatedSqlDeps);
    
    // Execute the unplug PDB statement.
    mutatedSqlDeps.log.finest("Attempting to unplug a pdb");
    // Results, including any execution errors, are written to resp through the JSON writer set up
    // above.
    sqlExecutor.executeScript(script, writer, req, resp);
    mutatedSqlDeps.log.finest("Unplug PDB statement executed");
  }
  
  /**
   * Only the presence of each key is checked. A key mapped to an empty or null value passes here
   * and is left to the validator classes in createRestSQLDefinition.
   */
  private void validateParameters(Map<String, char[]> plainProperties) {
    if (!plainProperties.containsKey(PDB_NAME_BIND)) {
      throw new BadRequestException(new Reason[] { Reason.reason("request",
          new TranslatableMessage(DBAPIMessages.class, "PDBNameRequired", "Invalid request parameters")) });
    }
    if (!plainProperties.containsKey(XML_FILENAME)) {
      throw new BadRequestException(new Reason[] { Reason.reason("request",
          new TranslatableMessage(DBAPIMessages.class, "XMLFilenameRequired", "Invalid request parameters")) });
    }
  }
  
  /**
   * All five bind entries are written regardless of tdeExport. When tdeExport is false, the TDE
   * password, keystore path and secret arguments are null.
   */
  private void addBinds(JSONWriter jsonWriter, PDBNameValidator pdbName, XMLFilename xmlFilename, boolean tdeExport, PasswordValidator tdePassword, Filename tdeKeystorePath, PasswordValidator tdeSecret) {
    // Build the bind variable JSON.
    jsonWriter.propertyName("binds");
    jsonWriter.startArray();

    addBindString(jsonWriter, getBindDefinition(":g__pdbName"), pdbName, "VARCHAR2");
    addBindString(jsonWriter, getBindDefinition(":g__xmlFilename"), xmlFilename, "VARCHAR2");
    // Password binds go through addBindPassword rather than addBindString, keeping the secret
    // values on a separate path from plain strings.
    addBindPassword(jsonWriter, getBindDefinition(":g__tdePassword"), tdePassword, "VARCHAR2");
    addBindString(jsonWriter, getBindDefinition(":g__tdeKeystorePath"), tdeKeystorePath, "VARCHAR2");
    addBindPassword(jsonWriter, getBindDefinition(":g__tdeSecret"), tdeSecret, "VARCHAR2");
    
    jsonWriter.endArray();
  }
}
