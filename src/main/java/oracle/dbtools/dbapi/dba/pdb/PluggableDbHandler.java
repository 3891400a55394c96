/*
 * Base for PDB handlers that build a JSON SQL script from request properties and either return it
 * or run it. Subclasses supply createRestSQLDefinition, the request factory, and storage for the
 * request's SQL dependencies behind setMutatedSqlDeps and getMutatedSqlDeps. handle stores the
 * dependencies first, then builds the script, then either prints it or passes it to
 * executeClonePDB. executeClonePDB places the script in a copied request's body and runs it
 * through JSONRecognizer and SQLExecutor. The dependencies live on the handler instance, so
 * getMutatedSqlDeps must return what handle set for the same request.
 */
package oracle.dbtools.dbapi.dba.pdb;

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
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.rest.script.InputRecognitionException;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.ResponseFormat;
import oracle.dbtools.rest.script.model.ResponseFormatImpl;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.restsql.input.JSONRecognizer;
import oracle.dbtools.restsql.response.JSONSQLWriter;
import oracle.dbtools.restsql.response.SQLResponseWriter;
import oracle.dbtools.restsql.runner.SQLExecutor;

public abstract class PluggableDbHandler extends PDBHandlerBase implements PDBHandler {

	/**
	 * When this property reads "true" in any case, handle returns the script instead of running
	 * it.
	 */
	private static final String GET_SCRIPT = "getScript";
	
	/**
	 * Abstract method implemented by various implementations
	 * @throws SQLException 
	 * @throws IOException 
	 */
	abstract String createRestSQLDefinition(Map<String, char[]> binds) throws IOException, SQLException;
	
	/**
	 * Abstract method implemented by various implementations
	 */
	abstract void setMutatedSqlDeps(SQLDependencies mSqlDeps);
	
	/**
	 * Abstract method implemented by various implementations
	 */
	abstract SQLDependencies getMutatedSqlDeps();
	
	/**
	 * Returns the original HttpRequests
	 * 
	 * @return original HttpRequests
	 */
	abstract HttpRequests getOriginalHttpRequest();
	
	/**
	 * Handle method for Clone PDB REST service
	 */
	@Override
	public void handle(HttpServletRequest req, HttpServletResponse resp, Map<String, char[]> plainProperties, SQLDependencies mSqlDeps) throws IOException {
		// This must come first, because createRestSQLDefinition and executeClonePDB both read the
		// dependencies back through getMutatedSqlDeps.
		setMutatedSqlDeps(mSqlDeps);
		String statement;
		try {
			statement = createRestSQLDefinition(plainProperties);
		} catch (SQLException e) {
			// Only SQL failures become server errors; a BadRequestException from parameter checks
			// passes through unchanged.
			throw new InternalServerException(e);
		}
		
		// Boolean.parseBoolean is true only for "true" ignoring case, so any other value runs the
		// statement.
		if( Boolean.parseBoolean(CharUtils.chrAtoString(plainProperties.get(GET_SCRIPT))) ) {
			resp.setContentType(ContentTypes.JSON.mediaType());
			ServletOutputStream os = resp.getOutputStream();
			os.print(statement);
			os.flush();
			return;
		}		
		this.executeClonePDB(req, resp, statement);
		
	}
	
	/** 
	 * Minimal required parameters or the request will fail
	 * 
	 * clonePDBName the clone PDB name
	 * pdb_name the PDB to clone
	 * 
	 */
	protected void checkRequriedParameter(Map<String, char[]> plainProperties) {
		// clonePDBName is checked before pdb_name, so a request missing both reports
		// ClonePDBNameRequired.
		if( !plainProperties.containsKey("clonePDBName") ) {
			throw new BadRequestException(
					Reason.reason("request",  
							new TranslatableMessage(DBAPIMessages.class, "ClonePDBNameRequired", "Invalid request parameters" )));
		}		
		if( !plainProperties.containsKey("pdb_name") ) {
			throw new BadRequestException(
					Reason.reason("request",  
							new TranslatableMessage(DBAPIMessages.class, "PDBNameRequired", "Invalid request parameters" )));
		}
	}

	protected void executeClonePDB(HttpServletRequest req, HttpServletResponse resp,
			String statements) throws IOException {
		
		// Copies the request with the script JSON as its body, because JSONRecognizer reads the
		// script from the request reader.
		HttpServletRequestBuilder builder = getOriginalHttpRequest().modify(req);
		builder.body(StreamCopy.toInputStream(statements));
		HttpServletRequest mutatedRequest = builder.build();
	            	
		Script script = null;
		JSONRecognizer recognizer;
		
	    try {
           recognizer = new JSONRecognizer(mutatedRequest.getReader(), this.getMutatedSqlDeps(), mutatedRequest);
           script = recognizer.getScript();
	    } catch (InputRecognitionException e) {
	           // Recognition errors leave as unchecked exceptions and are not mapped to HTTP
	           // errors here.
	           throw new RuntimeException(e);
	    } 
        
        resp.setContentType(ContentTypes.JSON.mediaType());

        // All four flags are off, so bind values and the statement text are left out of the JSON
        // results.
        ResponseFormat responseFormat = new ResponseFormatImpl.Builder()
                 .setBinds(false)
                 .setResultSetMetaData(false)
                 .setStatementInformation(false)
                 .setStatementText(false)
                 .build();
        
        SQLResponseWriter writer = new JSONSQLWriter(req,resp,this.getMutatedSqlDeps(),responseFormat);            
        SQLExecutor sqlExecutor = new SQLExecutor(this.getMutatedSqlDeps());
        this.getMutatedSqlDeps().log.finest("Attempting to clone a pdb");
        sqlExecutor.executeScript(script, writer, req,resp);
        this.getMutatedSqlDeps().log.finest("Clone PDB statement executed");
	
	}
}
