/*
 * Turns the request properties into a JSON document with a statementText and a binds array for the
 * PDB creation script, then either returns that document as-is or runs it. handle stores the given
 * SQLDependencies in a field first, because createRestSQLDefinition uses its connection and
 * executePDBCreation uses its logger and executor. When getScript is "true", the JSON is written
 * to the response unchanged. Otherwise the JSON becomes the body of a rebuilt request,
 * JSONRecognizer parses it into a Script, and SQLExecutor runs the Script, writing results as
 * JSON.
 */
package oracle.dbtools.dbapi.dba.pdb;

import jakarta.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.dbapi.dba.pdb.utils.CharUtils;
import oracle.dbtools.dbapi.dba.pdb.utils.FileNameConversion;
import oracle.dbtools.dbapi.dba.pdb.utils.PDBNameValidator;
import oracle.dbtools.dbapi.dba.pdb.utils.PDBScriptGenerator;
import oracle.dbtools.dbapi.dba.pdb.utils.PasswordValidator;
import oracle.dbtools.dbapi.dba.pdb.utils.SchemaNameValidator;
import oracle.dbtools.dbapi.dba.pdb.utils.StorageSize;
import oracle.dbtools.dbapi.util.ParameterValidateHelper;
import oracle.dbtools.http.errors.BadRequestException;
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
public class CreatePDBHandlerImpl extends PDBHandlerBase implements CreatePDBHandler {
    /**
     * Holds the dependencies for the current call; it is read by createRestSQLDefinition and
     * executePDBCreation, so it must be set (by handle or the second constructor) before either
     * runs.
     */
    private SQLDependencies mutatedSqlDeps;
    private final HttpRequests requests;
     
    /**
     * Keys looked up in plainProperties; each value arrives as a char array and is turned into
     * text with CharUtils.chrAtoString before use.
     */
    private static final String PDB_NAME_BIND = "pdb_name";
    private static final String ADMIN_USERNAME = "adminName";
    private static final String ADMIN_PASSWORD = "adminPwd";
    private static final String FILENAME_CONVERSION = "fileNameConversions";
    private static final String UNLIMITED_STORAGE = "unlimitedStorage";
    private static final String REUSE_TEMP_FILE = "reuseTempFile";
    private static final String TOTAL_SIZE = "totalSize";
    private static final String TEMP_SIZE = "tempSize";
    private static final String TDE_PASS = "tdePassword";
    private static final String GET_SCRIPT = "getScript";

    @Inject
    CreatePDBHandlerImpl(HttpRequests requests) {
        this.requests = requests;
    }

    /**
     * Presets the dependencies, so createRestSQLDefinition can be called directly without going
     * through handle.
     */
    CreatePDBHandlerImpl(HttpRequests requests, SQLDependencies mSqlDeps) {
        this.requests = requests;
        this.mutatedSqlDeps = mSqlDeps;
    }

    @Override
    public void handle(HttpServletRequest req, HttpServletResponse resp, Map<String, char[]> plainProperties, SQLDependencies mSqlDeps) throws IOException {
        mutatedSqlDeps = mSqlDeps;
        String statement = createRestSQLDefinition(plainProperties);

        // Boolean.valueOf is true only for "true", ignoring case; any other text, such as "yes" or
        // "1", leads to execution instead of returning the script.
        if (Boolean.valueOf(CharUtils.chrAtoString(plainProperties.get(GET_SCRIPT)))) {
            resp.setContentType(ContentTypes.JSON.mediaType());
            ServletOutputStream os = resp.getOutputStream();
            os.print(statement);
            os.flush();
        } else {
            executePDBCreation(req, resp, statement);
        }
    }

    private void executePDBCreation(final HttpServletRequest req, final HttpServletResponse resp, final String statements) throws IOException {
        HttpServletRequestBuilder builder = requests.modify(req);
        // The generated JSON replaces the original body, and the content type is forced to JSON,
        // so the recognizer parses this handler's statement and binds rather than the client's
        // payload.
        builder.contentType("application/json");
        builder.body(StreamCopy.toInputStream(statements));
        HttpServletRequest mutatedRequest = builder.build();
        Script script = null;
        try {
            JSONRecognizer recognizer = new JSONRecognizer(mutatedRequest.getReader(), mutatedSqlDeps, mutatedRequest);
            script = recognizer.getScript();
        } catch (InputRecognitionException e) {
            // Parse failures of the generated document are rethrown unchecked, so handle's
            // signature only declares IOException.
            throw new RuntimeException(e);
        }

        resp.setContentType(ContentTypes.JSON.mediaType());
        // Only bind values go into the execution response; result-set metadata, statement
        // information and statement text are all left out.
        ResponseFormat responseFormat = new ResponseFormatImpl.Builder()
                .setBinds(true)
                .setResultSetMetaData(false)
                .setStatementInformation(false)
                .setStatementText(false)
                .build();
        // The writer targets the original request and response; only the recognizer reads the
        // rebuilt request.
        SQLResponseWriter writer = new JSONSQLWriter(req, resp, mutatedSqlDeps, responseFormat);
        SQLExecutor sqlExecutor = new SQLExecutor(mutatedSqlDeps);
        mutatedSqlDeps.log.finest("Attempting to start a pdb");
        sqlExecutor.executeScript(script, writer, req, resp);
        mutatedSqlDeps.log.finest("Start pdb statement executed");
    }

    /**
     * Creates the create pdb statement
     *
     * @param plainProperties
     * @return the restSQLRepresentation as a String
     * @throws IOException
     */
    String createRestSQLDefinition(Map<String, char[]> plainProperties) throws IOException {
        // Runs first, so a missing required key fails with BadRequestException before any value is
        // converted or validated.
        validateParameters(plainProperties);

        PDBNameValidator pdbName = new PDBNameValidator(CharUtils.chrAtoString(plainProperties.get(PDB_NAME_BIND)), PDB_NAME_BIND);
        // The admin name is upper-cased before validation and binding, so "pdbadmin" is checked
        // and sent as "PDBADMIN".
        SchemaNameValidator adminUsername = new SchemaNameValidator(CharUtils.chrAtoString(plainProperties.get(ADMIN_USERNAME)).toUpperCase(), ADMIN_USERNAME);
        PasswordValidator adminPassword = new PasswordValidator(plainProperties.get(ADMIN_PASSWORD), ADMIN_PASSWORD);
        FileNameConversion filenameConversion = new FileNameConversion(CharUtils.chrAtoString(plainProperties.get(FILENAME_CONVERSION)));
        boolean unlimitedStorage = Boolean.valueOf(CharUtils.chrAtoString(plainProperties.get(UNLIMITED_STORAGE)));
        boolean reuseTempFile = Boolean.valueOf(CharUtils.chrAtoString(plainProperties.get(REUSE_TEMP_FILE)));
        // Both sizes are built even when unlimitedStorage is true; validateParameters only demands
        // their keys when it is false.
        StorageSize totalSize = new StorageSize(CharUtils.chrAtoString(plainProperties.get(TOTAL_SIZE)));
        StorageSize tempSize = new StorageSize(CharUtils.chrAtoString(plainProperties.get(TEMP_SIZE)));
        PasswordValidator tdePassword = null;
        
        Boolean withBinds = true;
        // tdePassword stays null unless the key exists with non-empty text; the null is passed on
        // to both the generator and addBinds.
        if (plainProperties.containsKey(TDE_PASS) && !NullOrEmpty.nullOrEmpty(CharUtils.chrAtoString(plainProperties.get(TDE_PASS)))) {
            tdePassword = new PasswordValidator(plainProperties.get(TDE_PASS), TDE_PASS);
        }
        // serviceNameConvert may come back null or empty, and in that case addBinds leaves out its
        // bind.
        String serviceNameConvert = ParameterValidateHelper.validateServiceNameConvert(plainProperties, "serviceNameConvert");
        // withBinds is true, and the generator is given the connection of the dependencies set by
        // handle.
        PDBScriptGenerator generator = new PDBScriptGenerator(mutatedSqlDeps.conn, withBinds);

        String stmt = generator.getCreatePDBScript(pdbName, adminUsername, adminPassword, filenameConversion, unlimitedStorage, reuseTempFile, totalSize, tempSize, tdePassword, serviceNameConvert);

        // The result has the shape {"statementText": ..., "binds": [...]}; statementText must be
        // written before addBinds adds the array to the same object.
        JSONStreams jsonStreams = new JSONStreamsProvider();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        JSONWriter jsonWriter = jsonStreams.jsonWriter(bos);
        jsonWriter.startObject();
        jsonWriter.propertyName("statementText");
        jsonWriter.value(stmt);

        addBinds(jsonWriter, pdbName, adminUsername, adminPassword, filenameConversion, unlimitedStorage, reuseTempFile, totalSize, tempSize, tdePassword, serviceNameConvert);

        jsonWriter.endObject();
        jsonWriter.flush();
        // ByteArrayOutputStream.toString decodes with the platform default charset.
        return bos.toString();
    }

    /**
     * Checks only that keys are present, not their content, and reports the first missing one in
     * order: with neither pdb_name nor adminName, the error is PDBNameRequired. With
     * unlimitedStorage "true", no sizes are needed. With it absent or "false" and only totalSize
     * given, the InvalidStorage_TotalAndTempSizeRequired error is raised.
     */
    void validateParameters(Map<String, char[]> plainProperties) {
        if (!plainProperties.containsKey(PDB_NAME_BIND)) {
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "PDBNameRequired", "Invalid request parameters")));
        }

        if (!plainProperties.containsKey(ADMIN_USERNAME)) {
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "AdminUsernameRequired", "Invalid request parameters")));
        }

        if (!plainProperties.containsKey(ADMIN_PASSWORD)) {
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "AdminPasswordRequired", "Invalid request parameters")));
        }
        boolean unlimitedStorage = Boolean.valueOf(CharUtils.chrAtoString(plainProperties.get(UNLIMITED_STORAGE)));
        if (!unlimitedStorage && (!plainProperties.containsKey(TEMP_SIZE) || !plainProperties.containsKey(TOTAL_SIZE))) {
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "InvalidStorage_TotalAndTempSizeRequired", "Invalid request parameters")));
        }
    }

    /**
     * Writes the binds array in a fixed order, all typed VARCHAR2. The TDE password bind is passed
     * even when tdePassword is null, while serviceNameConvert is bound only when it is non-empty.
     */
    private void addBinds(JSONWriter jsonWriter, PDBNameValidator pdbName, SchemaNameValidator adminUsername, PasswordValidator adminPassword,
                                                   FileNameConversion filenameConversion, boolean unlimitedStorage,
                                                   boolean reuseTempFile, StorageSize totalSize, StorageSize tempSize, PasswordValidator tdePassword, String serviceNameConvert) {
        jsonWriter.propertyName("binds");
        jsonWriter.startArray();

        addBindString(jsonWriter, getBindDefinition(":g__pdbName"), pdbName, "VARCHAR2");
        addBindString(jsonWriter, getBindDefinition(":g__adminUsername"), adminUsername, "VARCHAR2");
        addBindString(jsonWriter, getBindDefinition(":g__totalSize"), totalSize, "VARCHAR2");
        addBindString(jsonWriter, getBindDefinition(":g__tempSize"), tempSize, "VARCHAR2");
        // Passwords go through addBindPassword rather than addBindString, keeping them on a
        // separate path from the plain string binds.
        addBindPassword(jsonWriter, getBindDefinition(":g__adminPassword"), adminPassword, "VARCHAR2");
        addBindPassword(jsonWriter, getBindDefinition(":g__tdePassword"), tdePassword, "VARCHAR2");
        addBindFileNameConversion(jsonWriter, getBindDefinition(":g__filenameConversion"), filenameConversion, "VARCHAR2");
         if (!NullOrEmpty.nullOrEmpty(serviceNameConvert)){
            addBind(jsonWriter, getBindDefinition(":g__serviceNameConvert"), serviceNameConvert, "VARCHAR2");
         }

        jsonWriter.endArray();
    }

}
