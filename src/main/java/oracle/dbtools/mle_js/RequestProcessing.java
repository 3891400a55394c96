/*
 * Serves requests for JavaScript modules and environments over a JDBC connection, writing JSON or
 * text responses through the request's content wrapper. The create and update paths read module
 * source from the request body, parse its exports into metadata, and pass source, version and
 * metadata to a PL/SQL package; the update path returns a 409 conflict body when the database
 * sends back newer code. addObjectDetails routes read requests by a type string. Each route either
 * queries the dictionary views, using the DBA views when hasDbaAccess allows and the ALL views
 * otherwise, or hands off to MOHModule or MOHEnvironment. Outcomes come back as "ok" or "--error"
 * strings, or as true/false for whether a body was written, and JSON is built by concatenation
 * with encode escaping the values.
 */
package oracle.dbtools.mle_js;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReaderFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import oracle.dbtools.crest.imports.metadata.RequestManager;
import oracle.dbtools.crest.imports.metadata.mle_js.DBMExtractionHandlerMLE_JS;
import oracle.dbtools.crest.imports.metadata.mle_js.MOHEnvironment;
import oracle.dbtools.crest.imports.metadata.mle_js.MOHModule;
import oracle.dbtools.crest.util.string.StringUtilities;

/**
 * Holds only static handlers; the one shared piece of state is the JSON reader factory field.
 */
public class RequestProcessing implements MLEConstants{
	
	public static void main(String[] args) {
	
		
	}
	
	/**
	 * Creates a module from the request body; when update is true the whole request goes to
	 * updateModule instead. It returns "ok" after a success body, and also "ok" with nothing
	 * written when the name parameter is absent. On a database failure it returns "--error", a
	 * newline and the database message.
	 */
	public static String processModule(Connection conn, RequestManager.ContentWrapper cw, String type, boolean update, Logger log ) {
		// The anonymous block takes, in order: schema, module name, source as a CLOB, version
		// string and metadata JSON.
		String sql = "begin ords_sdw_mle_js.create_module(?,?,?,?,?); end;";
		
		if (update)
			return updateModule( conn,  cw,  type,  update,  log );
		
		try
		{
			InputStream is = cw.getInputStream();
			// A missing body yields "--error" with no response written.
			if (is == null) {
				return "--error";
			}
			
			try {
				// The whole body, decoded as UTF-8, is the JavaScript source.
				String code = new String(is.readAllBytes(), StandardCharsets.UTF_8);
				String schema = cw.getParameter("schema");
				String name = cw.getParameter("name");
				if (name == null || code == null) {
					return "ok";
				}
				String metadata = null;
				String version = cw.getParameter("version");
				// Without a client-supplied version, the version is derived from the source text
				// by MLEJS_Util.getHash.
				if (version == null) {
					version = MLEJS_Util.getHash(code);
				}				
					
				// The parsed exports get types added from their JSDoc before serialization. They
				// are wrapped in a fresh AllMetadata, because a new module has no stored metadata
				// to keep.
				ModuleMetadata meta_ = AntlrAstParser.getModuleMetadataFromJS(code);
				MLEJS_Util.addTypesForOwnFunctionsFromJSDoc(meta_.getExports());
				ModuleMetadata.AllMetadata allmeta = new ModuleMetadata.AllMetadata();
				allmeta.metadata = meta_;
				metadata = allmeta.toJSONString(false);				
				
				try (PreparedStatement cs = conn.prepareStatement(sql);) {
					cs.setString(1, schema);
					cs.setString(2, name);					
					// The source is bound as a CLOB created on the same connection rather than as
					// a plain string parameter.
					Clob clob = conn.createClob();
					clob.setString(1, code);
					cs.setClob(3, clob);
					
					cs.setString(4, version);				
					cs.setString(5, metadata);	
					cs.execute();		
					cw.setContentType(MLEJS_Util.CT_JSON_UTF8);
					// The success body echoes the escaped schema and name plus the version that
					// was stored.
					String res = "{\"schema\":\"" + encode(schema)  + "\",\"name\":\"" + encode(name) + "\",\"version\":\"" + version +"\"}";
					cw.writeBytes(res);
				}catch (Exception e) {	
					String err = e.getMessage();
					
					int status = 500;
					// The status is 404 when the message contains "no data found" in any letter
					// case, and 500 otherwise. For example, "ORA-01403: No Data Found" is
					// lowercased, matches, and gives 404.
					if (err.toLowerCase(Locale.ENGLISH).indexOf("no data found")>-1) {
						status = 404;
					}
					
					cw.setContentType(MLEJS_Util.CT_JSON_UTF8);
					cw.setStatus(status);
					String res = "{\"schema\":\"" + encode(schema) + "\",\"name\":\"" + encode(name) + "\",\"error\":\"" + encode(err) + "\"}";
					cw.writeBytes(res);	
					 cw.logError(" MLEJS_Util - create/update MLE JS module", e);
					// The caller gets the database message after the "--error" marker.
					return "--error\n" +err;
				}	
				return "ok";
			} catch (Exception e) {
				cw.logError(" MLEJS_Util - parse of JSON", e);
				return "--error";
			}
		}catch (IOException e) {	
			e.printStackTrace();
		}
		return "--error";
	}
	
	/**
	 * Updates a module with a version check. The "version" parameter is the version the client
	 * last saw, and the new version is always recomputed from the new source. The procedure's
	 * three OUT values show whether the stored module had moved on. The result is a normal body
	 * with the new version, or a 409 body from addChangedCode that carries the stored version,
	 * code and metadata.
	 */
	public static String updateModule(Connection conn, RequestManager.ContentWrapper cw, String type, boolean update, Logger log ) {
		// JDBC call escape with nine placeholders: six inputs bound below, then three registered
		// OUT parameters.
		String sql = "{call ords_sdw_mle_js.update_module(?,?,?,?,?,?,?,?,?)}";
		
		try
		{
			InputStream is = cw.getInputStream();
			if (is == null) {
				return "--error";
			}
			
			try {
				String code = new String(is.readAllBytes(), StandardCharsets.UTF_8);
				String schema = cw.getParameter("schema");
				String name = cw.getParameter("name");
				if (name == null || code == null) {
					return "ok";
				}
				String metadata = null;
				// The client's version is sent as the expected old version. Unlike create, a
				// client-supplied value never becomes the new version.
				String old_version = cw.getParameter("version");
				String version = MLEJS_Util.getHash(code);
				// The MLEJS_Util.getName results are used only for the stored-metadata lookup; the
				// procedure receives the raw schema and name.
				String mschema = MLEJS_Util.getName(schema);
				String mname = MLEJS_Util.getName(name);
									
				ModuleMetadata meta_ = AntlrAstParser.getModuleMetadataFromJS(code);
				MLEJS_Util.addTypesForOwnFunctionsFromJSDoc(meta_.getExports());
				// Stored metadata is fetched so its other parts are kept and only the parsed-code
				// part is replaced. A null result, which getAllMetadata also returns on error,
				// falls back to a fresh AllMetadata.
				ModuleMetadata.AllMetadata allmeta = getAllMetadata(conn, cw, mschema, mname, log);
				if (allmeta != null) {
					allmeta.metadata = meta_;
					metadata = allmeta.toJSONString(true);	
				}else {
					allmeta = new ModuleMetadata.AllMetadata();
					allmeta.metadata = meta_;
					metadata = allmeta.toJSONString(true);						
				}		

				
				try (CallableStatement cs = conn.prepareCall(sql);) {
					cs.setString(1, schema);
					cs.setString(2, name);
					
					Clob clob = conn.createClob();
					clob.setString(1, code);
					cs.setClob(3, clob);
					
					cs.setString(4, old_version);					
									
					cs.setString(5, version);
					
					cs.setString(6, metadata);
					
					// The OUT parameters are the stored version as VARCHAR, the stored code as
					// BLOB and the stored metadata as CLOB. They are read only after a successful
					// execute.
					cs.registerOutParameter(7, Types.VARCHAR);
					
					cs.registerOutParameter(8, Types.BLOB);
					
					cs.registerOutParameter(9, Types.CLOB);					
					// Execution errors are mapped to 404 or 500 by the same "no data found" test
					// as in processModule, and the method returns "--error" plus the message.
					try {
					cs.execute();
					}catch(Exception e) {
						String err = e.getMessage();
						
						int status = 500;
						if (err.toLowerCase(Locale.ENGLISH).indexOf("no data found") > -1) {
							status = 404;
						}
						cw.setContentType(MLEJS_Util.CT_JSON_UTF8);
						cw.setStatus(status);
						String res = "{\"schema\":\"" + encode(schema) + "\",\"name\":\"" + encode(name) + "\",\"error\":\""+ encode(err) + "\"}";
						cw.writeBytes(res);
						return "--error\n" + err;
					}
					
					String nver = cs.getString(7);
					Blob ncode = cs.getBlob(8);
					String new_code = null;					
					
					if (ncode != null) {
						new_code = MLEJS_Util.blobToString(ncode);
					}					
						
					Clob nmeta = cs.getClob(9);
					String meta = "";					
					if (nmeta != null) {
						// The whole CLOB is read from position 1, since getSubString is 1-based,
						// with its length cast to int. A null CLOB leaves metadata empty, and
						// addChangedCode then omits the field.
						meta = nmeta.getSubString(1L,(int) nmeta.length()) ;
					}
					cw.setContentType(MLEJS_Util.CT_JSON_UTF8);
					// code returned by the database means the module was changed in the meantime
					if (new_code != null) {
						cw.setStatus(409);
						// The status is set before addChangedCode writes the body, and the same
						// 409 is repeated inside that body.
						addChangedCode(cw, schema, name,"module already updated", 409, new_code, nver,meta, log);							
						
					}else {
						// The returned version is the value a later update must send as its
						// "version" parameter.
						String res = "{\"schema\":\"" + encode(schema) + "\",\"name\":\"" + encode(name) + "\",\"version\":\"" + version + "\"}";
						cw.writeBytes(res);
					}
					
				}catch (Exception e) {	
					 cw.logError(" MLEJS_Util - create/update MLE JS module", e);
					 return "ok";
				}	
				return "ok";
			} catch (Exception e) {
				cw.logError(" MLEJS_Util - parse of JSON", e);
				return "--error";
			}
		}catch (IOException e) {	
			e.printStackTrace();
		}
		return "--error";
		
	}
	
	/**
	 * Reads the body as user metadata text, takes schema, name and guid from the request, and
	 * forwards them to the overload below. A missing body or an IOException gives "--error".
	 */
	public static String updateUserMetadata(Connection conn, RequestManager.ContentWrapper cw, Logger log) {
		try {
			InputStream is = cw.getInputStream();
			if (is == null) {
				return "--error";
			}
			
			String userMeta = new String(is.readAllBytes(), StandardCharsets.UTF_8);
			String schema = cw.getParameter("schema");
			String name = cw.getParameter("name");			
			String oldguid = MLEJS_Util.getParameter(cw, "guid");	
			
			return updateUserMetadata( conn,  cw, schema, name, userMeta, oldguid, log);
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return "--error";
		
	}	
	
	/**
	 * Builds a MOHModule over an extraction handler for this connection and passes the wrapper
	 * through. Any exception is logged with schema and name and yields "--error"; otherwise the
	 * result is "ok".
	 */
	public static String updateUserMetadata(Connection conn, RequestManager.ContentWrapper cw, String schema, String name, String userMetaData, String oldguid, Logger log ) {
		try {
			DBMExtractionHandlerMLE_JS handler = new DBMExtractionHandlerMLE_JS(conn);
			MOHModule moh = new MOHModule(handler);	
	
		moh.updateUserMetadata(conn, cw, schema, name, userMetaData, oldguid, log);
		return "ok";
		}catch (Exception e) {
			cw.logError("updateUserMetadata - schema - " + schema + ", name - "+  name, e);			
		}
		return "--error";	
	}	


	/**
	 * Returns the stored AllMetadata for the module, or null when the lookup throws after the
	 * error has been logged. Callers treat null as having no stored metadata.
	 */
	public static ModuleMetadata.AllMetadata getAllMetadata(Connection conn, RequestManager.ContentWrapper cw, String schema, String name, Logger log) {
		try {
			DBMExtractionHandlerMLE_JS handler = new DBMExtractionHandlerMLE_JS(conn);
			MOHModule moh = new MOHModule(handler);	
	
		return moh.getAllMetadata(conn, cw, schema, name, log);
		}catch (Exception e) {
			cw.logError("getAllMetadata - schema - " + schema + ", name - "+  name, e);			
		}
		
		return null;
		
	}
	
	
	/**
	 * Follows the same procedure call and 404/409 handling as updateModule. It parses the body
	 * itself as JavaScript, builds metadata with AntlrAstParser.getMetadataFromJS, and hashes the
	 * body for the new version.
	 */
	public static String updateUserMetadataZZZZ(Connection conn, RequestManager.ContentWrapper cw, Logger log ) {
		String sql = "{call ords_sdw_mle_js.update_module(?,?,?,?,?,?,?,?,?)}";
		
		try
		{
			InputStream is = cw.getInputStream();
			if (is == null) {
				return "--error";
			}
			
			try {
				String userMeta = new String(is.readAllBytes(), StandardCharsets.UTF_8);
				String schema = cw.getParameter("schema");
				String name = cw.getParameter("name");
				if (name == null || userMeta == null) {
					return "ok";
				}
				String metadata = null;
				String old_version = cw.getParameter("version");
				String version = MLEJS_Util.getHash(userMeta);
					
				ModuleMetadata meta_ = AntlrAstParser.getModuleMetadataFromJS(userMeta);				
				metadata = AntlrAstParser.getMetadataFromJS(meta_);	
				
				try (CallableStatement cs = conn.prepareCall(sql);) {
					cs.setString(1, schema);
					cs.setString(2, name);
					
					Clob clob = conn.createClob();
					clob.setString(1, userMeta);
					cs.setClob(3, clob);
					
					cs.setString(4, old_version);					
									
					cs.setString(5, version);
					
					cs.setString(6, metadata);
					
					cs.registerOutParameter(7, Types.VARCHAR);
					
					cs.registerOutParameter(8, Types.BLOB);
					
					cs.registerOutParameter(9, Types.CLOB);					
					try {
					cs.execute();
					}catch(Exception e) {
						String err = e.getMessage();
						
						int status = 500;
						if (err.toLowerCase(Locale.ENGLISH).indexOf("no data found") > -1) {
							status = 404;
						}
						cw.setContentType(MLEJS_Util.CT_JSON_UTF8);
						cw.setStatus(status);
						String res = "{\"schema\":\"" + encode(schema) + "\",\"name\":\"" + encode(name) + "\",\"error\":\""+ encode(err) + "\"}";
						cw.writeBytes(res);
						return "--error\n" + err;
					}
					
					String nver = cs.getString(7);
					Blob ncode = cs.getBlob(8);
					String new_code = null;					
					
					if (ncode != null) {
						new_code = MLEJS_Util.blobToString(ncode);
					}					
						
					Clob nmeta = cs.getClob(9);
					String meta = "";					
					if (nmeta != null) {
						meta = nmeta.getSubString(1L,(int) nmeta.length()) ;
					}
					cw.setContentType(MLEJS_Util.CT_JSON_UTF8);
					if (new_code != null) {
						cw.setStatus(409);
						addChangedCode(cw, schema, name,"module already updated", 409, new_code, nver,meta, log);							
						
					}else {
						String res = "{\"schema\":\"" + encode(schema) + "\",\"name\":\"" + encode(name) + "\",\"version\":\"" + version + "\"}";
						cw.writeBytes(res);
					}
					
				}catch (Exception e) {	
					 cw.logError(" MLEJS_Util - create/update MLE JS module", e);
					 return "ok";
				}	
				return "ok";
			} catch (Exception e) {
				cw.logError(" MLEJS_Util - parse of JSON", e);
				return "--error";
			}
		}catch (IOException e) {	
			e.printStackTrace();
		}
		return "--error";
		
	}	
			
	
	/**
	 * Writes a JSON object straight to the wrapper's writer. The fields are schema, name, an
	 * unquoted statusCode and the error, then version and code only when code is non-null, then
	 * raw metadata. For example, schema "HR", name "m1" and 409 start as
	 * {"schema":"HR","name":"m1","statusCode":409,... A null schema is written as the text "null"
	 * because of String.valueOf.
	 */
	static void addChangedCode(RequestManager.ContentWrapper cw,String schema, String name,String error, int statusCode, String code,String version,String metadata, Logger log) throws IOException {
		Writer wr = cw.getWriter();
		MLEJS_Util.addOpenObjectChar(wr, true);
		
		// Only the first element passes first=true, so no comma comes before it.
		addElement( "schema", encode(String.valueOf(schema)),wr,true );
		addElement( "name", encode(String.valueOf(name)),wr, false );
		addElement( "statusCode", String.valueOf(statusCode),wr, false,true );
		
		if (error != null)
			addElement( "error", encode(String.valueOf(error)),wr, false );		
	
		if (code != null)
			addElement( "version", encode(String.valueOf(version)), wr, false );
		if (code != null)
			addElement( "code", encode(String.valueOf(code)), wr, false );
		if (metadata != null && !metadata.isEmpty())			
			wr.write(",\n\"metadata\":" + metadata);
		wr.write("\n}");
	}
	
	/**
	 * Shared, configuration-free reader factory, used by isJSON_String and addCodeDependencies;
	 * Jakarta JSON reader factories may be used from several threads.
	 */
	private static final JsonReaderFactory JSON = Json.createReaderFactory(Collections.emptyMap());	


	/**
	 * 
	 * @param schema - module owner or code env owner
	 * @param name - module name or code env name
	 */
	public static boolean addObjectDetails(Connection conn, RequestManager.ContentWrapper cw, String type, String schema, String name, Logger log) {
		// When schema, name or type is missing, only the two types that take JavaScript code from
		// the body are served. Every other case returns false with nothing written.
		if (schema == null || schema.isEmpty() || name == null || name.isEmpty() || type == null || type.isEmpty()) {
			if ("code_imports".equalsIgnoreCase(type)) {
				return addCodeImports(conn, cw, type, log);
			}	
			else if ("imported_modules".equalsIgnoreCase(type)) {
				return addImportedModulesDeclaration(conn, cw, type, log);
			}
			return false;			
		}
		
		// The "module" type writes the stored module itself. The DBA view is chosen only when
		// hasDbaAccess accepts SYS.DBA_MLE_MODULES.
		if ("module".equalsIgnoreCase(type)) {
			
			List<String> list = new ArrayList<String>();
			list.add("SYS.DBA_MLE_MODULES");
			
			DBMExtractionHandlerMLE_JS handler = new DBMExtractionHandlerMLE_JS(conn);
			boolean dba = handler.hasDbaAccess(conn, list);
			String sql = "select "
					+ "module_owner,"
					+ " module_name,"
					+ "version,"
					+ " module,"
					+ " metadata"
					+ " from "+ (dba ? "SYS.DBA_MLE_MODULES" :  "SYS.ALL_MLE_MODULES")+" where"
					+ " module_owner = ?"
					+ " and module_name = ?";
			
			try (PreparedStatement cs = conn.prepareStatement(sql);) {
				cs.setString(1, schema);
				cs.setString(2, name);
				
				try (ResultSet rs = cs.executeQuery();) {
					// Only the first matching row is used. With no row the method drops through to
					// the final return false without writing anything.
					if (rs.next()) {
						
						String version = rs.getString(3);
						Blob blob = rs.getBlob(4);
						// The module source is stored as a BLOB and converted to text. The
						// metadata CLOB may be null, in which case METADATA is set to null.
						String module = MLEJS_Util.blobToString(blob);
						Clob clob = rs.getClob(5);
						String metadata = null;
						if (clob != null) {
							metadata = clob.getSubString(1L,(int) clob.length());
						}
						MLEModule mod = new MLEModule();
						mod.setProperty("MODULE_OWNER", schema);
						mod.setProperty("MODULE_NAME", name);
						mod.setProperty("VERSION", version);
						mod.setProperty("MODULE", module);
						mod.setProperty("METADATA", metadata);
						cw.writeBytes(mod.toJSONString());
						return true;
					}					
				}
			}catch (Exception e) {
				// Query errors are printed, and the method returns false with no body.
				e.printStackTrace();
			}
		}else if ("environment".equalsIgnoreCase(type)) {
			return addEnvDetails( conn,  cw,  type, schema, name, log);	
		}else if ("env_dependencies".equalsIgnoreCase(type)) {
			return addEnvDependencies( conn,  cw,  type, schema, name, log);	
		}else if ("module_dependencies".equalsIgnoreCase(type)) {
			return addModuleDependencies( conn,  cw,  type, schema, name, log);	
		}else if ("call_specification".equalsIgnoreCase(type)) {
			return addCall_SpecificationDetails( conn,  cw,  type, schema, name, log);				
		}else	if ("module_own_exports".equalsIgnoreCase(type)) {
			return addModuleOwnExports(conn, cw, type, schema, name, log);	
		}
		else	if ("module_exports".equalsIgnoreCase(type)) {	
			return addModuleExports(conn, cw, type, schema, name, log);	
		}
		else	if ("module_dependencies_list".equalsIgnoreCase(type)) {
			return addModuleDependenciesList( conn,  cw,  type, schema, name, log);	
		}else if ("user_metadata".equalsIgnoreCase(type)) {
			return addModuleUserMetadata( conn, cw, schema, name, log);	
		}
		else if ("all_metadata".equalsIgnoreCase(type)) {
			return addModuleAllMetadata( conn, cw, schema, name, log);				
		}

		
		
		return false;
	}	
		
	/**
	 * Runs two queries: the environment's language options, then its import list. The import query
	 * runs only when the environment row exists. If the import query fails, the error is printed
	 * and the environment is still written, with whatever imports were added before the failure.
	 */
	public static boolean addEnvDetails(Connection conn, RequestManager.ContentWrapper cw, String type, String schema, String name, Logger log) {
		
		// Both DBA views are passed to hasDbaAccess, and its single answer selects DBA or ALL for
		// both queries.
		List<String> list = new ArrayList<String>();
		list.add("SYS.DBA_MLE_ENVS");
		list.add("SYS.DBA_MLE_ENV_IMPORTS");
		
		DBMExtractionHandlerMLE_JS handler = new DBMExtractionHandlerMLE_JS(conn);
		boolean dba = handler.hasDbaAccess(conn, list);
		String sql = "select "				
				+ " language_options"
				+ " from "+ (dba ? "SYS.DBA_MLE_ENVS" :  "SYS.ALL_MLE_ENVS")+" where"
				+ " env_owner = ?"
				+ " and env_name = ?";
		
		String sqlimp ="select"
				+ " import_name,"
				+ " module_owner,"
				+ " module_name"
				+ " from "+ (dba ? "SYS.DBA_MLE_ENV_IMPORTS" :  "SYS.ALL_MLE_ENV_IMPORTS")+""
				+ " where env_owner = ? and env_name = ?";
		
		try (PreparedStatement cs = conn.prepareStatement(sql);) {
			cs.setString(1, schema);
			cs.setString(2, name);
			
			try (ResultSet rs = cs.executeQuery();) {
				if (rs.next()) {		
					
					String options = rs.getString(1);				
					MLEEnvironment mod = new MLEEnvironment();
					mod.setProperty("ENV_OWNER", schema);
					mod.setProperty("ENV_NAME", name);
					mod.setProperty("LANGUAGE_OPTIONS", options);
					
					try(PreparedStatement ps = conn.prepareStatement(sqlimp);){
						
						ps.setString(1, schema);
						ps.setString(2, name);						
						try (ResultSet rs2 = ps.executeQuery();){
							while (rs2.next()) {						
								String import_name = rs2.getString(1);		
								String module_owner = rs2.getString(2);
								String module_name = rs2.getString(3);						
								MLEEnvironment.EnvImport imp = new MLEEnvironment.EnvImport();
								imp.setProperty("IMPORT_NAME", import_name);
								imp.setProperty("MODULE_OWNER", module_owner);
								imp.setProperty("MODULE_NAME", module_name);
								// Each import row is added in the order the database returns it;
								// the query has no ORDER BY.
								mod.addImportt(imp);
							}
						}
					}catch (Exception e) {
						e.printStackTrace();						
					}				
					cw.writeBytes(mod.toJSONString(false));
					return true;
				}					
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
		
	
	
	/**
	 * Builds the whole response in SQL as one JSON document. It contains the MLE procedure fields
	 * joined to the procedures view on object_id, plus a "params" array aggregated from the
	 * arguments view in position order. Only top-level objects match, because procedure_name must
	 * be null. The lines that begin with -- inside the string are SQL comments and do not run.
	 */
	public static boolean addCall_SpecificationDetails(Connection conn, RequestManager.ContentWrapper cw, String type, String schema, String name, Logger log) {
		
		List<String> list = new ArrayList<String>();
		list.add("SYS.DBA_ARGUMENTS");
		list.add("SYS.DBA_MLE_PROCEDURES");
		list.add("SYS.DBA_PROCEDURES");		
		
		DBMExtractionHandlerMLE_JS handler = new DBMExtractionHandlerMLE_JS(conn);
		boolean dba = handler.hasDbaAccess(conn, list);
		
		String sql = "SELECT \r\n" + 
				"    JSON_OBJECT(m.owner, m.object_name, m.module_owner, m.module_name,  m.signature, m.env_owner, m.env_name,p.parallel, p.deterministic, p.authid, p.result_cache, m.src,\r\n" + 
				"\t\t\t\t'params':(\r\n" + 
				"\t\t\t\t\t\t\tSELECT json_arrayagg(obj format json returning clob)  \r\n" + 
				"\t\t\t\t\t\t\tFROM (SELECT JSON_OBJECT('pname' : argument_name , data_type, in_out, position) obj \r\n" + 
				"\t\t\t\t\t\t\tFROM "+ (dba ? "SYS.DBA_ARGUMENTS" :  "SYS.ALL_ARGUMENTS")+" a \r\n" + 
				"\t\t\t\t\t\t\tWHERE \r\n" + 
				"  --a.owner = m.owner  and a.object_name = m.object_name \r\n" + 
				"\t\t\t\t\t\t\tm.object_id = a.object_id\r\n" + 
				"\t\t\t\t\t\t\torder by a.position)\r\n" + 
				"\t\t\t\t\t\t ) \r\n" + 
				"\t\t\t\t format json returning clob)  pars \r\n" + 
				" FROM "+ (dba ? "SYS.DBA_MLE_PROCEDURES" :  "SYS.ALL_MLE_PROCEDURES")+" m, "+ (dba ? "SYS.DBA_PROCEDURES" :  "SYS.ALL_PROCEDURES")+" p  \r\n" + 
				"  WHERE m.owner = ? and m.object_name = ? \r\n" + 
				" and m.procedure_name is null \r\n" +
				" --and (m.lang_name is null or m.lang_name = 'JAVASCRIPT') \r\n" + 
      			"   and m.object_id = p.object_id";
		

		// Schema binds to m.owner and name to m.object_name. Only the first row is written,
		// already as JSON text.
		try (PreparedStatement cs = conn.prepareStatement(sql);) {
			cs.setString(1, schema);
			cs.setString(2, name);
			
			try (ResultSet rs = cs.executeQuery();) {
				if (rs.next()) {					
					String spec = rs.getString(1);				
					
					cw.setContentType(MLEJS_Util.CT_JSON_UTF8);
					cw.writeBytes(spec);
					return true;
				}					
			}
		}catch (Exception e) {
			// On failure the exception message is written as a plain-text body and logged, and any
			// error while reporting is ignored. The method still returns false.
			e.printStackTrace();
			try {
				cw.setContentType(MLEJS_Util.CT_TEXT);
				cw.writeBytes(e.getMessage());
				cw.logError(" MLEJS_Util - get call specification details", e);
			}catch (Exception ei) {
			}
		}
		
		return false;
	}
	
	/**
	 * Delegates to MOHEnvironment for the environment's dependencies and writes the returned
	 * string. Exceptions are logged and give false.
	 */
	public static boolean addEnvDependencies(Connection conn, RequestManager.ContentWrapper cw, String type, String schema, String name, Logger log) {
		try {
			DBMExtractionHandlerMLE_JS handler = new DBMExtractionHandlerMLE_JS(conn);
			MOHEnvironment moh = new MOHEnvironment(handler);
			String res =moh.getEnvironmentDependencies(conn,  schema, name, cw);
					
			cw.writeBytes(res);
			return true;
		}catch (Exception e) {
			cw.logError("EnvDependencies - schema - " + schema + ", name - "+  name, e);			
		}
		return false;
	}	
	/**
	 * Like the environment variant, but passes the env_owner and env_name request parameters to
	 * getModuleDependencies along with the module's schema and name.
	 */
	public static boolean addModuleDependencies(Connection conn, RequestManager.ContentWrapper cw, String type, String schema, String name, Logger log) {
		try {
			DBMExtractionHandlerMLE_JS handler = new DBMExtractionHandlerMLE_JS(conn);	
			MOHEnvironment moh = new MOHEnvironment(handler);	
		
		String env_owner = MLEJS_Util.getParameter(cw, "env_owner");
		String env_name = MLEJS_Util.getParameter(cw, "env_name");
		String res =moh.getModuleDependencies(conn, schema, name, env_owner, env_name, cw);
		
		cw.writeBytes(res);
		return true;
		}catch (Exception e) {
			cw.logError("addModuleDependencies - schema - " + schema + ", name - "+  name, e);			
		}
		return false;
	}	
	
	
	/**
	 * Same parameter handling as addModuleDependencies, but the result comes from
	 * getModuleDependenciesList.
	 */
	public static boolean addModuleDependenciesList(Connection conn, RequestManager.ContentWrapper cw, String type, String schema, String name, Logger log) {
		try {
			DBMExtractionHandlerMLE_JS handler = new DBMExtractionHandlerMLE_JS(conn);	
			MOHEnvironment moh = new MOHEnvironment(handler);	
		
		String env_owner = MLEJS_Util.getParameter(cw, "env_owner");
		String env_name = MLEJS_Util.getParameter(cw, "env_name");
		String res =moh.getModuleDependenciesList(conn, schema, name, env_owner, env_name, cw);
		
		cw.writeBytes(res);
		return true;
		}catch (Exception e) {
			cw.logError("addModuleDependenciesList - schema - " + schema + ", name - "+  name, e);			
		}
		return false;
	}
	
		

	/**
	 * Writes the full stored metadata. A null result returns false with nothing written, and
	 * exceptions are logged.
	 */
	public static boolean addModuleAllMetadata(Connection conn, RequestManager.ContentWrapper cw, String schema, String name, Logger log) {
		
		try {
			DBMExtractionHandlerMLE_JS handler = new DBMExtractionHandlerMLE_JS(conn);
				MOHModule moh = new MOHModule(handler);	
		
		
		ModuleMetadata.AllMetadata allmeta = moh.getAllMetadata(conn,  cw, schema, name, log);
		if (allmeta == null) return false;			
		String res = allmeta.toJSONString(true);
			cw.writeBytes(res);
		return true;
		}catch (Exception e) {
			cw.logError("addModuleAllMetadata - schema - " + schema + ", name - "+  name, e);			
		}
		return false;
	}
	
		

	/**
	 * Clears the parsed-code metadata field before serializing, so the response holds only the
	 * remaining parts of AllMetadata.
	 */
	public static boolean addModuleUserMetadata(Connection conn, RequestManager.ContentWrapper cw, String schema, String name, Logger log) {
		
		try {
			DBMExtractionHandlerMLE_JS handler = new DBMExtractionHandlerMLE_JS(conn);
			MOHModule moh = new MOHModule(handler);	
		
		ModuleMetadata.AllMetadata allmeta = moh.getAllMetadata(conn,  cw, schema, name, log);
		if (allmeta == null) return false;
		allmeta.metadata = null;
		String res = allmeta.toJSONString(true);
		cw.writeBytes(res);
		return true;
		}catch (Exception e) {
			// This handler logs under the "addModuleAllMetadata" label.
			cw.logError("addModuleAllMetadata - schema - " + schema + ", name - "+  name, e);			
		}
		return false;
	}	
	/**
	 * Performs the same getModuleDependencies call as addModuleDependencies, with a different log
	 * label.
	 */
	public static boolean addModuleCodeDependencies(Connection conn, RequestManager.ContentWrapper cw, String type, String schema, String name, Logger log) {
		try {
			DBMExtractionHandlerMLE_JS handler = new DBMExtractionHandlerMLE_JS(conn);	
			MOHEnvironment moh = new MOHEnvironment(handler);	
		
		String env_owner = MLEJS_Util.getParameter(cw, "env_owner");
		String env_name = MLEJS_Util.getParameter(cw, "env_name");
		String res =moh.getModuleDependencies(conn, schema, name, env_owner, env_name, cw);
		
		cw.writeBytes(res);
		return true;
		}catch (Exception e) {
			cw.logError("EnvDependencies - schema - " + schema + ", name - "+  name, e);			
		}
		return false;
	}	
	
	
	/**
	 * The body must be a JSON object whose "jscode" property holds the code. env_owner falls back
	 * to the "schema" parameter when it is absent, and env_owner and env_name start as empty
	 * strings so the log line can use them.
	 */
	public static boolean addCodeDependencies(Connection conn, RequestManager.ContentWrapper cw, String type,  Logger log) {	
	
		String env_name = "";
		String env_owner = "";					
		try {
			DBMExtractionHandlerMLE_JS handler = new DBMExtractionHandlerMLE_JS(conn);
			MOHEnvironment moh = new MOHEnvironment(handler);	
			
			env_owner = MLEJS_Util.getParameter(cw, "env_owner");
			env_name =  MLEJS_Util.getParameter(cw, "env_name");
			if (env_owner == null)
				env_owner =   MLEJS_Util.getParameter(cw, "schema");
			
			String code_name =  MLEJS_Util.getParameter(cw, "code_name");
			InputStream is = cw.getInputStream();
			if (is == null) {
				return false;
			}
			// The JSON content type is set before parsing, so it stays set even when parsing
			// throws and the method returns false.
			cw.setContentType(MLEJS_Util.CT_JSON_UTF8);
			JsonObject jdoc = JSON.createReader(is, StandardCharsets.UTF_8).readObject();
			String code =  MLEJS_Util.getProperty(jdoc, "jscode");

			
			
			String res =moh.getCodeDependencies(conn,  code, code_name, env_owner, env_name, cw);
			
			cw.writeBytes(res);
			return true;
		}catch (Exception e) {
			cw.logError("CodeDependencies - env_owner - " + env_owner + ", env_name - "+  env_name, e);			
		}	
		return false;
	}	

	/**
	 * The body is raw JavaScript source, not JSON. MOHEnvironment resolves its imports against the
	 * given environment.
	 */
	public static boolean addCodeImports(Connection conn, RequestManager.ContentWrapper cw, String type,  Logger log) {	
	
		String env_name = "";
		String env_owner = "";					
		try {
			DBMExtractionHandlerMLE_JS handler = new DBMExtractionHandlerMLE_JS(conn);
			MOHEnvironment moh = new MOHEnvironment(handler);	

			env_owner = MLEJS_Util.getParameter(cw, "env_owner");
			env_name =  MLEJS_Util.getParameter(cw, "env_name");			
			
			InputStream is = cw.getInputStream();
			if (is == null) {
				return false;
			}
			
			String code = new String(is.readAllBytes(), StandardCharsets.UTF_8);
			
			cw.setContentType(MLEJS_Util.CT_JSON_UTF8);
			
			String res =moh.getResolvedImports(conn,  code, env_owner,env_name, cw);  

			
			cw.writeBytes(res);
			return true;
		}catch (Exception e) {
			cw.logError("CodeImports - env_owner - " + env_owner + ", env_name - "+  env_name, e);			
		}	
		return false;
	}
	

	/**
	 * Like addCodeImports, but the response comes from getModulesDeclarationForImports. The
	 * "CodeImports" log label is shared with addCodeImports.
	 */
	public static boolean addImportedModulesDeclaration(Connection conn, RequestManager.ContentWrapper cw, String type,  Logger log) {	
	
		String env_name = "";
		String env_owner = "";					
		try {
			DBMExtractionHandlerMLE_JS handler = new DBMExtractionHandlerMLE_JS(conn);
			MOHEnvironment moh = new MOHEnvironment(handler);	
			
			env_owner = MLEJS_Util.getParameter(cw, "env_owner");
			env_name =  MLEJS_Util.getParameter(cw, "env_name");			
			
			InputStream is = cw.getInputStream();
			if (is == null) {
				return false;
			}
			
			String code = new String(is.readAllBytes(), StandardCharsets.UTF_8);
			cw.setContentType(MLEJS_Util.CT_JSON_UTF8);
			
			String res =moh.getModulesDeclarationForImports(conn,  code, env_owner,env_name, cw); 
			
			cw.writeBytes(res);
			return true;
		}catch (Exception e) {
			cw.logError("CodeImports - env_owner - " + env_owner + ", env_name - "+  env_name, e);			
		}	
		return false;
	}		
	
	
	/**
	 * Delegates to getModuleOwnExports and writes its string result, returning false after logging
	 * any exception.
	 */
	public static boolean addModuleOwnExports(Connection conn, RequestManager.ContentWrapper cw, String type, String schema, String name, Logger log) {
		try {
			DBMExtractionHandlerMLE_JS handler = new DBMExtractionHandlerMLE_JS(conn);
			MOHEnvironment moh = new MOHEnvironment(handler);	
		String res =moh.getModuleOwnExports(conn,  schema, name, cw);
		
		cw.writeBytes(res);
		return true;
		}catch (Exception e) {
			cw.logError("addModuleOwnExports - schema - " + schema + ", name - "+  name, e);			
		}
		return false;
	}	
	
		
	/**
	 * The optional environment parameters are passed with the module's schema and name to
	 * getModuleExports.
	 */
	public static boolean addModuleExports(Connection conn, RequestManager.ContentWrapper cw, String type, String schema, String name, Logger log) {		
		
		String env_name = "";
		String env_owner = "";
		try {			
			env_owner = MLEJS_Util.getParameter(cw, "env_owner");
			env_name =  MLEJS_Util.getParameter(cw, "env_name");

			DBMExtractionHandlerMLE_JS handler = new DBMExtractionHandlerMLE_JS(conn);	
			MOHEnvironment moh = new MOHEnvironment(handler);	
		String res =moh.getModuleExports(conn,  schema, name, env_owner,env_name, cw);
		
		cw.writeBytes(res);
		return true;
		}catch (Exception e) {
			cw.logError("addModuleExports - schema - " + schema + ", name - "+  name, e);			
		}	
		return false;
	}
	
	
	
	
	
	  /**
	   * True only when str parses as one JSON object. Arrays, scalars and any other failure,
	   * including exceptions from building the stream, give false because every Throwable is
	   * caught.
	   */
	  static boolean isJSON_String(String str)  
	  {  
		  try(InputStream is = MLEJS_Util.getInputStream(str)){
			JSON.createReader(is, StandardCharsets.UTF_8).readObject();
	        return true;  
		  }catch (Throwable e)  
		  {  
		    return false;  
		  }
	  }
	  
	


	
	/**
	 * Writes a quoted string value; same as the five-argument form with numOrbool false.
	 */
	public static void addElement(String tagname, String value, Writer sb, boolean first) {
		addElement( tagname,  value, sb, first, false );
	}
	
	/**
	 * Writes a comma unless first, then a newline and the quoted key, then the value. The value is
	 * not escaped here, so callers pass text that is already encoded. For example, ("statusCode",
	 * "409", wr, false, true) writes ,\n"statusCode":409. IOExceptions are logged and not
	 * rethrown.
	 */
	public static void addElement(String tagname, String value, Writer sb, boolean first, boolean numOrbool) {
		try {
			String code = tagname;
			if (!first) 
				sb.write(",");
			
			sb.write("\n\"");
			sb.write(code);			
			// numbers and booleans are written without quotes
			if  (!numOrbool) {
				sb.write("\":\"");
				sb.write(value);  
				sb.write("\"");
			}else {
				sb.write("\":");
				sb.write(value);
			}
		} catch (IOException e) {
			oracle.dbtools.crest.util.logging.Logger.error(e);
		} 
	}	
	
	/**
	 * JSON-escapes a value through StringUtilities.encodeAttributeValueJSON. It is used on the
	 * schema, name and error text placed inside quoted strings in the hand-built responses.
	 */
	public static String encode(String str) {
		return StringUtilities.encodeAttributeValueJSON(str);
	}
	
}
