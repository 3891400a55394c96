/*
 * Handles a request to clone a pluggable database. It turns the request's plain properties into a
 * JSON script document that holds a generated clone statement and its bind definitions. When
 * getScript is true it returns that document as is; otherwise it runs the document through the
 * REST SQL recognizer and executor and writes JSON results. The SQL dependencies given to handle
 * are kept in a field that both script generation and execution read, so they must be set before
 * createRestSQLDefinition runs.
 */
package oracle.dbtools.dbapi.dba.pdb;

import jakarta.inject.Inject;
import jakarta.inject.Named;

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
import oracle.dbtools.dbapi.dba.pdb.utils.FileNameConversion;
import oracle.dbtools.dbapi.dba.pdb.utils.PDBNameValidator;
import oracle.dbtools.dbapi.dba.pdb.utils.PDBScriptGenerator;
import oracle.dbtools.dbapi.dba.pdb.utils.PasswordValidator;
import oracle.dbtools.dbapi.dba.pdb.utils.Path;
import oracle.dbtools.dbapi.dba.pdb.utils.StorageSize;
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

@Provides
public class ClonePDBHandlerImpl extends PDBHandlerBase implements ClonePDBHandler {
	
	private final String walletCacheFolder;
	/**
	 * Not final: replaced on every handle call (or set by the three-argument constructor), and
	 * read by both script generation and execution for that request.
	 */
	private SQLDependencies mutatedSqlDeps;
	private final HttpRequests requests;
	
	private static final String SOURCE_PDB_NAME = "pdb_name";

	private static final String CLONE_PDB_NAME = "clonePDBName";
	private static final String SPARSE_CLONE_PATH = "sparseClonePath";
	private static final String FILENAME_CONVERSION = "fileNameConversions";
	private static final String NO_DATA = "no_data";
	private static final String UNLIMITED_STORAGE = "unlimitedStorage";
	private static final String REUSE_TEMP_FILE = "reuseTempFile";

	private static final String TOTAL_SIZE = "totalSize";
	private static final String TEMP_SIZE = "tempSize";
	private static final String TDE_PASS = "tdePassword";
	private static final String TDE_MANAGEMENT = "tdeManagement";
	private static final String SNAPSHOT_COPY = "snapshotCopy";
	private static final String GET_SCRIPT = "getScript";

	@Inject
	ClonePDBHandlerImpl(HttpRequests requests, @Named("db.wallet.cache") String walletCacheFolder) {
		this.requests = requests;
		this.walletCacheFolder = walletCacheFolder;
	}

	/**
	 * Sets the SQL dependencies up front so createRestSQLDefinition can be called without going
	 * through handle.
	 */
	ClonePDBHandlerImpl(HttpRequests requests, @Named("db.wallet.cache") String walletCacheFolder, SQLDependencies mSqlDeps) {
		this.requests = requests;
		this.walletCacheFolder = walletCacheFolder;
		this.mutatedSqlDeps = mSqlDeps;
	}

	@Override
	public void handle(HttpServletRequest req, HttpServletResponse resp, Map<String, char[]> plainProperties,
			SQLDependencies mSqlDeps) throws IOException {
		// Must come before createRestSQLDefinition, which reads the connection from this field.
		this.mutatedSqlDeps = mSqlDeps;
		String statement = "";

		// Boolean.valueOf returns true only for "true" ignoring case, so an absent or other value
		// runs the clone.
		Boolean isGetScript = Boolean.valueOf(CharUtils.chrAtoString(plainProperties.get(GET_SCRIPT)));
		try {
			// A SQLException from validation or generation becomes an internal server error;
			// IOException propagates unchanged.
			statement = createRestSQLDefinition(plainProperties);
		} catch (SQLException e) {
			throw new InternalServerException(e);
		}

		// Preview mode returns the whole JSON document, binds included, without touching the
		// database.
		if (isGetScript) {
			resp.setContentType(ContentTypes.JSON.mediaType());
			ServletOutputStream os = resp.getOutputStream();
			os.print(statement);
			os.flush();
			return;
		}
		executeClonePDB(req, resp, statement);
	}	
	
	
	/**
	 * Replaces the original request's body with the generated JSON document, parses it into a
	 * Script and executes it, streaming results as JSON to the original response.
	 */
	private void executeClonePDB(HttpServletRequest req, HttpServletResponse resp, String statements) throws IOException  {
		/*
		 * Prepare the new request to clone a PDB and run it.
		 */
		HttpServletRequestBuilder builder = requests.modify(req);
		// The recognizer reads from the rebuilt request, so it sees the generated statement and
		// binds rather than the client's original body.
		builder.body(StreamCopy.toInputStream(statements));
		HttpServletRequest mutatedRequest = builder.build();
		Script script = null;
		try {
			JSONRecognizer recognizer = new JSONRecognizer(mutatedRequest.getReader(), mutatedSqlDeps, mutatedRequest);
			script = recognizer.getScript();
		} catch (InputRecognitionException e) {
			// Recognition failures are rethrown unchecked, since this method declares only
			// IOException.
			throw new RuntimeException(e);
		}
		resp.setContentType(ContentTypes.JSON.mediaType());
		// Binds, result set metadata, statement information and statement text are all left out of
		// the JSON result.
		ResponseFormat responseFormat = (new ResponseFormatImpl.Builder()).setBinds(false).setResultSetMetaData(false)
				.setStatementInformation(false).setStatementText(false).build();
		SQLResponseWriter writer = new JSONSQLWriter(req, resp, mutatedSqlDeps, responseFormat);
		SQLExecutor sqlExecutor = new SQLExecutor(mutatedSqlDeps);
		mutatedSqlDeps.log.finest("Attempting to clone a pdb");
		sqlExecutor.executeScript(script, writer, req, resp);
		mutatedSqlDeps.log.finest("Clone PDB statement executed");
	}


	/**
	 * Validates required keys, wraps each property in its helper type, asks the generator for the
	 * clone statement and serializes {"statementText": stmt, "binds": [...]} into a string.
	 */
	String createRestSQLDefinition(Map<String, char[]> plainProperties) throws IOException, SQLException {

		validateParameters(plainProperties);
		
		PDBNameValidator clonePdbName = new 
				PDBNameValidator(CharUtils.chrAtoString(plainProperties.get(CLONE_PDB_NAME)), CLONE_PDB_NAME);
		PDBNameValidator sourcePDB = new 
				PDBNameValidator(CharUtils.chrAtoString(plainProperties.get(SOURCE_PDB_NAME)), SOURCE_PDB_NAME);
		FileNameConversion filenameConversion = 
				new FileNameConversion(CharUtils.chrAtoString(plainProperties.get(FILENAME_CONVERSION)));

		// These flags fall back to false when absent or not "true".
		boolean unlimitedStorage = Boolean.valueOf(CharUtils.chrAtoString(plainProperties.get(UNLIMITED_STORAGE)));
		boolean noData = Boolean.valueOf(CharUtils.chrAtoString(plainProperties.get(NO_DATA)));
		boolean reuseTempFile = Boolean.valueOf(CharUtils.chrAtoString(plainProperties.get(REUSE_TEMP_FILE)));
		StorageSize totalSize = new StorageSize(CharUtils.chrAtoString(plainProperties.get(TOTAL_SIZE)));
		StorageSize tempSize = new StorageSize(CharUtils.chrAtoString(plainProperties.get(TEMP_SIZE)));
		PasswordValidator tdePassword = null;
		Path sparseClonePath = null;
		// TDE management defaults to true and changes only when a non-empty value is supplied; any
		// non-empty value other than "true" turns it off.
		Boolean tdeManagement = true;
		// The generator is built with binds enabled, matching the binds array written after the
		// statement below.
		Boolean withBinds = true;

		if (plainProperties.containsKey(TDE_MANAGEMENT) && 
				!NullOrEmpty.nullOrEmpty(CharUtils.chrAtoString(plainProperties.get(TDE_MANAGEMENT))))
			tdeManagement = Boolean.valueOf(CharUtils.chrAtoString(plainProperties.get(TDE_MANAGEMENT)));
		// The TDE password stays null when absent or empty and is passed to the generator and the
		// bind writer as null; the raw char array goes to PasswordValidator rather than its string
		// form.
		if (plainProperties.containsKey(TDE_PASS) &&
				!NullOrEmpty.nullOrEmpty(CharUtils.chrAtoString(plainProperties.get(TDE_PASS))))
			tdePassword = new PasswordValidator(plainProperties.get(TDE_PASS), TDE_PASS);
		// An empty sparse clone path is treated like an absent one and leaves the path null.
		if(plainProperties.containsKey(SPARSE_CLONE_PATH)) {
			String sparseClonePathCandidate = CharUtils.chrAtoString(plainProperties.get(SPARSE_CLONE_PATH));
			if(!NullOrEmpty.nullOrEmpty(sparseClonePathCandidate))
			sparseClonePath = new Path(sparseClonePathCandidate);
		}
		
        // Unlike the other flags, this one stays null when the property is absent; a present value
        // must pass boolean validation before it is converted.
        Boolean snapshotCopy = null;
        String snapshotCopystr = CharUtils.chrAtoString(plainProperties.get(SNAPSHOT_COPY));
        if (snapshotCopystr != null) {
	        ParameterValidateHelper.validateBoolean(snapshotCopystr, SNAPSHOT_COPY);
	        snapshotCopy = Boolean.valueOf(snapshotCopystr);
        }

		// The result is bound later only when it is non-empty.
		String serviceNameConvert = ParameterValidateHelper.validateServiceNameConvert(plainProperties, "serviceNameConvert");

		// Requires mutatedSqlDeps to be set; a null field fails here with a NullPointerException.
		PDBScriptGenerator generator = new PDBScriptGenerator(mutatedSqlDeps.conn, withBinds);
		String stmt = generator.getClonePDBScript(clonePdbName, sourcePDB.toString(), sparseClonePath, filenameConversion,
											unlimitedStorage, reuseTempFile, totalSize, tempSize, 
											tdePassword, tdeManagement, walletCacheFolder, noData, snapshotCopy, serviceNameConvert);

		// The document is built in memory because handle either prints it directly or feeds it
		// back as a request body.
		JSONStreams jsonStreams = new JSONStreamsProvider();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        JSONWriter jsonWriter = jsonStreams.jsonWriter(bos);
        jsonWriter.startObject();
        jsonWriter.propertyName("statementText");
        jsonWriter.value(stmt);
        addBinds(jsonWriter, clonePdbName, sourcePDB, sparseClonePath, filenameConversion, 
				totalSize, tempSize, tdePassword, serviceNameConvert);
        jsonWriter.endObject();
        jsonWriter.flush();
        return bos.toString();
	}
	
	/**
	 * Checks only that the keys exist; empty values pass here and are left to the validators built
	 * afterwards. The source name is checked first, so a request missing both keys reports the
	 * source name.
	 */
	void validateParameters(Map<String, char[]> plainProperties) {
		if (!plainProperties.containsKey(SOURCE_PDB_NAME)) {
			throw new BadRequestException(
					new Reason[] { Reason.reason("request",
							(new TranslatableMessage(DBAPIMessages.class, "PDBNameRequired",
									"Invalid request parameters", new Object[0]))) });
		}
		if (!plainProperties.containsKey(CLONE_PDB_NAME)) {
			throw new BadRequestException(
					new Reason[] { Reason.reason("request",
							(new TranslatableMessage(DBAPIMessages.class, "ClonePDBNameRequired",
									"Invalid request parameters", new Object[0]))) });
		}
	}
	
	/**
	 * Writes the "binds" array. Every bind except the service name conversion is added whether or
	 * not its value is null.
	 */
	private void addBinds(JSONWriter jsonWriter, PDBNameValidator clonePdbName, PDBNameValidator sourcePDB, 
			Path sparseClonePath, FileNameConversion filenameConversion, StorageSize totalSize, 
			StorageSize tempSize, PasswordValidator tdePassword, String serviceNameConvert) {

		// Bind definitions
		jsonWriter.propertyName("binds");
		jsonWriter.startArray();
		addBindString(jsonWriter, getBindDefinition(":g__pdbName"), clonePdbName, "VARCHAR2");
		addBindString(jsonWriter, getBindDefinition(":g__sourcePDB"), sourcePDB, "VARCHAR2");
		
		addBindString(jsonWriter, getBindDefinition(":g__sparseClonePath"), sparseClonePath, "VARCHAR2");
		addBindString(jsonWriter, getBindDefinition(":g__totalSize"), totalSize, "VARCHAR2");
		addBindString(jsonWriter, getBindDefinition(":g__tempSize"), tempSize, "VARCHAR2");
		// The password bind goes through its own method instead of addBindString.
		addBindPassword(jsonWriter, getBindDefinition(":g__tdePassword"), tdePassword, "VARCHAR2");

		addBindFileNameConversion(jsonWriter, getBindDefinition(":g__filenameConversion"), filenameConversion, "VARCHAR2");
		// Added only when non-empty, so an empty service name conversion produces no bind entry.
		if (!NullOrEmpty.nullOrEmpty(serviceNameConvert)) {
			addBind(jsonWriter, getBindDefinition(":g__serviceNameConvert"), serviceNameConvert, "VARCHAR2");
		}
		jsonWriter.endArray();
	}

}
