/*
 * Turns a plug-PDB request's properties into a JSON script and either writes that script back or
 * runs it. handle builds a handler for the request that holds the request's SQL dependencies.
 * createRestSQLDefinition checks the required keys, wraps each property in a utility type and asks
 * PDBScriptGenerator for the statement over the request's connection. It then writes a JSON object
 * holding statementText and a binds array. Unless getScript reads "true", executePlugPDB puts that
 * JSON into a copy of the request as its body, parses it with JSONRecognizer and runs it through
 * SQLExecutor, which writes JSON results to the response.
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
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.dbapi.dba.pdb.utils.CharUtils;
import oracle.dbtools.dbapi.dba.pdb.utils.CopyAction;
import oracle.dbtools.dbapi.dba.pdb.utils.FileNameConversion;
import oracle.dbtools.dbapi.dba.pdb.utils.Filename;
import oracle.dbtools.dbapi.dba.pdb.utils.PDBNameValidator;
import oracle.dbtools.dbapi.dba.pdb.utils.PDBScriptGenerator;
import oracle.dbtools.dbapi.dba.pdb.utils.PasswordValidator;
import oracle.dbtools.dbapi.dba.pdb.utils.Path;
import oracle.dbtools.dbapi.dba.pdb.utils.StorageSize;
import oracle.dbtools.dbapi.dba.pdb.utils.XMLFilename;
import oracle.dbtools.dbapi.util.ParameterValidateHelper;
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

/**
 * Builds the plug-PDB statement from request properties and either returns it as a JSON script or
 * runs it through the REST SQL executor. handle works on a handler of the request's own, holding
 * that request's dependencies, so the shared instance's field is never reassigned.
 */
@Provides
public class PlugPDBHandlerImpl extends PDBHandlerBase implements PlugPDBHandler {

	/**
	 * Set up front by the two-argument constructor, which handle uses for each request.
	 * createRestSQLDefinition reads its connection, so it must be set before that call.
	 */
	private SQLDependencies mutatedSqlDeps;
	/**
	 * Request factory that executePlugPDB uses to derive a request whose body is the generated
	 * JSON; the per-request copy made in handle gets the same instance.
	 */
	private final HttpRequests requests;
	// Binds
	private static final String PDB_NAME_BIND = "pdb_name";
	private static final String AS_CLONE = "asClone";
	private static final String XML_FILENAME ="xmlFileName";
	private static final String SOURCE_FILENAME_CONVERSIONS = "sourceFileNameConversions";
	private static final String COPY_ACTION = "copyAction";
	private static final String FILE_NAME_CONVERSIONS = "fileNameConversions";
	private static final String UNLIMITED_STORAGE = "unlimitedStorage";
	private static final String REUSE_TEMP_FILE = "reuseTempFile";
	private static final String TOTAL_SIZE = "totalSize";
	private static final String TEMP_SIZE = "tempSize";
	private static final String TDE_IMPORT = "tdeImport";
	/**
	 * These three TDE keys are read only when tdeImport is true, and validateParameters never
	 * requires them.
	 */
	private static final String TDE_PASS = "tdePassword";
	private static final String TDE_KEYSTORE_PATH = "tdeKeystorePath";
	private static final String TDE_SECRET = "tdeSecret";
	/**
	 * When this property reads "true" in any case, handle writes the generated JSON back without
	 * running it; any other text runs the statement.
	 */
	private static final String GET_SCRIPT = "getScript";
	

	
	/**
	 * Leaves mutatedSqlDeps null; handle does not set it.
	 */
	@Inject
	PlugPDBHandlerImpl(HttpRequests requests) {
		this.requests = requests;
	}
	
	
	/**
	 * Used by handle to build the per-request handler; mSqlDeps becomes the source of the
	 * connection and logger for createRestSQLDefinition and executePlugPDB.
	 */
	PlugPDBHandlerImpl(HttpRequests requests, SQLDependencies mSqlDeps) {
		this.requests = requests;
		this.mutatedSqlDeps = mSqlDeps;
	}

	@Override
	public void handle(HttpServletRequest req, HttpServletResponse resp, Map<String, char[]> plainProperties, SQLDependencies mSqlDeps) throws IOException {
		// A handler of this request's own, which createRestSQLDefinition and executePlugPDB read the
		// connection from, so concurrent requests keep their connections apart.
		PlugPDBHandlerImpl plug = new PlugPDBHandlerImpl(requests, mSqlDeps);
		// Either replaced by the built script or left behind when an exception leaves the method,
		// so the empty value is never printed or run.
		String statement = "";
		try {
			statement = plug.createRestSQLDefinition(plainProperties);
		} catch (SQLException e) {
			// Only SQL failures are wrapped as server errors; a BadRequestException from
			// validateParameters passes through unchanged to the caller.
			throw new InternalServerException(e);
		}
		
		// Boolean.valueOf is true only for "true" ignoring case, so "TRUE" returns the script
		// while "yes" or "1" goes on to run the plug.
		if( Boolean.valueOf(CharUtils.chrAtoString(plainProperties.get(GET_SCRIPT) ))  ) {
			resp.setContentType(ContentTypes.JSON.mediaType());
			ServletOutputStream os = resp.getOutputStream();
			// The client receives the unexecuted JSON, an object with statementText and a binds
			// array, exactly as createRestSQLDefinition wrote it.
			os.print(statement);
			os.flush();
			return;
		}
		
		// Called on plug rather than this, because only plug holds this request's dependencies.
		plug.executePlugPDB(req, resp, statement);
	}
	/**
	 * Executes the Plug PDB statement
	 * 
	 * @param req original request
	 * @param resp response
	 * @param statements the Plug PDB statement
	 * @throws IOException error
	 */
	private void executePlugPDB(HttpServletRequest req, HttpServletResponse resp,
            String statements) throws IOException {
		
		// JSONRecognizer reads a script from a request reader rather than from a String, so the
		// generated JSON becomes the body of a copy of the incoming request.
		HttpServletRequestBuilder builder = requests.modify(req);
		builder.body(StreamCopy.toInputStream(statements));
		HttpServletRequest mutatedRequest = builder.build();
	            	
		Script script = null;
		JSONRecognizer recognizer;
		
	    try {
           // Parses statementText and binds out of the new body into a Script; recognition
           // failures are rethrown unchecked and are not turned into HTTP errors here.
           recognizer = new JSONRecognizer(mutatedRequest.getReader(), mutatedSqlDeps, mutatedRequest);
           script = recognizer.getScript();
	    } catch (InputRecognitionException e) {
	           throw new RuntimeException(e);
	    } 
        
        resp.setContentType(ContentTypes.JSON.mediaType());

        // All four flags are false, so bind values, which can hold the TDE password and secret,
        // and the statement text are left out of the JSON results.
        ResponseFormat responseFormat = new ResponseFormatImpl.Builder()
                 .setBinds(false)
                 .setResultSetMetaData(false)
                 .setStatementInformation(false)
                 .setStatementText(false)
                 .build();
        
        // The writer targets the original request and response, while the script itself came from
        // the mutated request.
        SQLResponseWriter writer = new JSONSQLWriter(req,resp,mutatedSqlDeps,responseFormat);            
        SQLExecutor sqlExecutor = new SQLExecutor(mutatedSqlDeps);
        mutatedSqlDeps.log.finest("Attempting to plug a pdb");
        sqlExecutor.executeScript(script, writer, req,resp);
        mutatedSqlDeps.log.finest("Plug PDB statement executed");
	
	}
    
	
	/**
	 * Create the Plug PDB Sql statement
	 * @param plainProperties the request properties
	 * @return the PDB statement
	 * @throws IOException 
	 * @throws SQLException 
	 */
	String createRestSQLDefinition(Map<String, char[]> plainProperties) throws IOException, SQLException {
		
		// check for required properties
		validateParameters(plainProperties);
		
		PDBNameValidator pdbName = new PDBNameValidator(CharUtils.chrAtoString(plainProperties.get(PDB_NAME_BIND)), PDB_NAME_BIND); 
		// Boolean.valueOf gives true only for the text "true" in any case, so asClone,
		// unlimitedStorage, reuseTempFile and tdeImport are false for any other value.
		boolean asClone = Boolean.valueOf(CharUtils.chrAtoString(plainProperties.get(AS_CLONE)));
		XMLFilename xmlFilename = new XMLFilename(CharUtils.chrAtoString(plainProperties.get(XML_FILENAME)));
		FileNameConversion sourceFilenameConversion = new FileNameConversion(CharUtils.chrAtoString(plainProperties.get(SOURCE_FILENAME_CONVERSIONS)));
		CopyAction copyAction = CopyAction.valueOf(CharUtils.chrAtoString(plainProperties.get(COPY_ACTION)));
		FileNameConversion filenameConversion = new FileNameConversion(CharUtils.chrAtoString(plainProperties.get(FILE_NAME_CONVERSIONS)));
		boolean unlimitedStorage = Boolean.valueOf(CharUtils.chrAtoString(plainProperties.get(UNLIMITED_STORAGE)));
		boolean reuseTempFile = Boolean.valueOf( CharUtils.chrAtoString(plainProperties.get(REUSE_TEMP_FILE)));

		// Both sizes are built even when unlimitedStorage is true, the one case in which
		// validateParameters lets their keys be absent.
		StorageSize totalSize = new StorageSize(CharUtils.chrAtoString(plainProperties.get(TOTAL_SIZE)));
		StorageSize tempSize = new StorageSize(CharUtils.chrAtoString(plainProperties.get(TEMP_SIZE)));
		boolean tdeImport  = Boolean.valueOf(CharUtils.chrAtoString(plainProperties.get(TDE_IMPORT)));
		// These three stay null unless tdeImport is true, and addBinds then receives the nulls for
		// the TDE binds.
		PasswordValidator tdePassword = null;
		Filename tdeKeystorePath = null;
		PasswordValidator tdeSecret = null;
	
		if( tdeImport ){ 
			// The TDE password and secret go on as char arrays, unlike the other properties, which
			// are first turned into Strings.
			tdePassword = new PasswordValidator(plainProperties.get(TDE_PASS), TDE_PASS);
			tdeKeystorePath = new Filename(CharUtils.chrAtoString(plainProperties.get(TDE_KEYSTORE_PATH)));
			tdeSecret = new PasswordValidator(plainProperties.get(TDE_SECRET), TDE_SECRET);
		}
		// Read through its own helper, and later bound only when non-empty.
		String serviceNameConvert = ParameterValidateHelper.validateServiceNameConvert(plainProperties, "serviceNameConvert");
		
		// get the plug SQL statement
		PDBScriptGenerator generator = new PDBScriptGenerator(mutatedSqlDeps.conn, true );
		String stmt = generator.getPlugPDBScript(
				pdbName, asClone, 
				xmlFilename,
				sourceFilenameConversion, copyAction,
				filenameConversion, unlimitedStorage, reuseTempFile,
				totalSize, tempSize,
				tdeImport , tdePassword, tdeKeystorePath,  tdeSecret, 
				serviceNameConvert);

		
		// add the statement to the json body
		JSONStreams jsonStreams = new JSONStreamsProvider();
		// The JSON is built in memory and returned as a String, so handle can either print it or
		// feed it back as a request body.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		JSONWriter jsonWriter  = jsonStreams.jsonWriter(bos);
		
		jsonWriter.startObject();
		jsonWriter.propertyName("statementText");
		jsonWriter.value(stmt);
		
		// add binds to the json body
		addBinds(jsonWriter, pdbName, xmlFilename, sourceFilenameConversion, copyAction, filenameConversion, 
				totalSize, tempSize, 
				tdePassword, tdeKeystorePath, tdeSecret, serviceNameConvert);
		
		jsonWriter.endObject();

		jsonWriter.flush();
		
		// ByteArrayOutputStream.toString() decodes the bytes with the platform default charset.
		return bos.toString();	
	}
	
	/**
	 * Validates the request parameters
	 * 
	 * @param plainProperties map of binds
	 */
	void validateParameters(Map<String, char[]> plainProperties) {
		
		// Checks run in this order and stop at the first failure, so a request that lacks several
		// keys reports only the earliest missing one: pdb_name, then xmlFileName, then copyAction,
		// then the sizes.
		if( !plainProperties.containsKey(PDB_NAME_BIND) ) {
			throw new BadRequestException(
					Reason.reason("request",  
							new TranslatableMessage(DBAPIMessages.class, "PDBNameRequired", "Invalid request parameters" )));
		}
		if( !plainProperties.containsKey(XML_FILENAME) ) {
			throw new BadRequestException(
					Reason.reason("request",  
							new TranslatableMessage(DBAPIMessages.class, "XMLFilenameRequired", "Invalid request parameters" )));
		}
		if( !plainProperties.containsKey(COPY_ACTION) ) {
			throw new BadRequestException(
					Reason.reason("request",  
							new TranslatableMessage(DBAPIMessages.class, "CopyActionRequired", "Invalid request parameters" )));
		}		
		
		// Sizes are required only when unlimitedStorage is not "true". For example,
		// unlimitedStorage "false" with only totalSize given fails, while "true" with neither size
		// passes.
		boolean unlimitedStorage = Boolean.valueOf(CharUtils.chrAtoString( plainProperties.get(UNLIMITED_STORAGE) )) ;
		if( !unlimitedStorage ) {
			
			if( !plainProperties.containsKey(TEMP_SIZE) || !plainProperties.containsKey(TOTAL_SIZE))  {
				throw new BadRequestException(
						Reason.reason("request",  
						new TranslatableMessage(DBAPIMessages.class, "InvalidStorage_TotalAndTempSizeRequired", "Invalid request parameters" )));
			}		
		}
	}

	/**
	 * Add binds to the json body
	 * 
	 * @param jsonWriter writer
	 * @param pdbName pdb name
	 * @param xmlFilename xml filename
	 * @param sourceFilenameConversion source filename conversions
	 * @param copyAction copyAction
	 * @param filenameConversion filename conversions
	 * @param totalSize total size
	 * @param tempSize temp size
	 * @param tdePassword tde password
	 * @param tdeKeystorePath tde keystore path
	 * @param tdeSecret tde secret
	 * @param serviceNameConvert service name conversions, bound only when present
	 */
	private void addBinds(JSONWriter jsonWriter, PDBNameValidator pdbName, XMLFilename xmlFilename,
			FileNameConversion sourceFilenameConversion, CopyAction copyAction, FileNameConversion filenameConversion,
			StorageSize totalSize, StorageSize tempSize, PasswordValidator tdePassword, Path tdeKeystorePath,
			PasswordValidator tdeSecret, String serviceNameConvert) {
		
		// The binds array follows the order of the calls below; addBindString, addBindPassword and
		// addBind are inherited from the superclass.
		jsonWriter.propertyName("binds");
		jsonWriter.startArray();

		addBindString(jsonWriter, getBindDefinition(":g__pdbName"), pdbName , "VARCHAR2");
		addBindString(jsonWriter, getBindDefinition(":g__xmlFilename"), xmlFilename , "VARCHAR2");
		addBindString(jsonWriter, getBindDefinition(":g__sourceFilenameConversion"), sourceFilenameConversion , "VARCHAR2");
		addBindString(jsonWriter, getBindDefinition(":g__copyAction"), copyAction , "VARCHAR2");
		addBindString(jsonWriter, getBindDefinition(":g__filenameConversion"), filenameConversion , "VARCHAR2");
		addBindString(jsonWriter, getBindDefinition(":g__totalSize"), totalSize , "VARCHAR2");
		addBindString(jsonWriter, getBindDefinition(":g__tempSize"), tempSize , "VARCHAR2");
		// tdePassword, tdeKeystorePath and tdeSecret are null here when tdeImport is false, and
		// they are still handed to the helpers.
		addBindPassword(jsonWriter, getBindDefinition(":g__tdePassword"), tdePassword , "VARCHAR2");
		addBindString(jsonWriter, getBindDefinition(":g__tdeKeystorePath"), tdeKeystorePath, "VARCHAR2"); 
		addBindPassword(jsonWriter, getBindDefinition(":g__tdeSecret"), tdeSecret , "VARCHAR2");
		// serviceNameConvert is the only bind that is skipped outright; a null or empty value
		// means no :g__serviceNameConvert entry is written.
		if(!NullOrEmpty.nullOrEmpty(serviceNameConvert))
			addBind(jsonWriter, getBindDefinition(":g__serviceNameConvert"), serviceNameConvert , "VARCHAR2");
		jsonWriter.endArray();
	}

}
