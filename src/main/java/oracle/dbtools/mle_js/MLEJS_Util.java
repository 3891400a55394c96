/*
 * Helpers behind the MLE JavaScript module requests: they read and normalize request parameters,
 * check the requested object type, and hand work to RequestProcessing, writing 404/501 text
 * replies when a lookup fails or a type is unknown. Schema, name and environment values share one
 * rule: quoted input keeps its case, unquoted input is upper-cased. Other helpers read BLOB text
 * as UTF-8, build module DDL, hash source text, pull strings out of jakarta.json values, and merge
 * JSDoc @param/@return tags into parsed export nodes.
 */
package oracle.dbtools.mle_js;

import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.crest.imports.metadata.RequestManager.ContentWrapper;
import oracle.dbtools.crest.imports.metadata.mle_js.DBMExtractionHandlerMLE_JS;
import oracle.dbtools.crest.imports.metadata.mle_js.MOHEnvironment;
import oracle.dbtools.crest.model.PropertiesObject;
import oracle.dbtools.crest.model.scheduling.SchedulerProgram;
import oracle.dbtools.crest.util.string.StringUtilities;

public class MLEJS_Util implements MLEConstants {
    /**
     * Values of the request "type" parameter; isSupportedType accepts each of these
     * case-insensitively, plus the literal "call_spec".
     */
    final public static String ENVIRONMENT="environment";
    final public static String ENV_DEPENDENCIES="env_dependencies";
    final public static String MODULE_DEPENDENCIES="module_dependencies";
    final public static String MODULE_TYPE="module";
    final public static String MODULE_OWN_EXPORTS="module_own_exports";
    final public static String MODULE_EXPORTS="module_exports";
    final public static String CODE_DEPENDENCIES="code_dependencies";
    final public static String CODE_IMPORTS="code_imports";
    final public static String IMPORTED_MODULES="imported_modules";
    final public static String CALL_SPECIFICATION="call_specification";
    final public static String MODULE_DEPENDENCIES_LIST="module_dependencies_list";
    final public static String USER_METADATA="user_metadata";
    final public static String ALL_METADATA="all_metadata";

    /**
     * Content types set on replies; CT_TEXT is used for error bodies, CT_JSON_UTF8 for object
     * details.
     */
    public static String CT_HTML="text/html";
    public static String CT_CSS="text/css";
    public static String CT_JSON="application/json";
    public static String CT_JSON_UTF8="application/json;charset=UTF-8";
    public static String CT_TEXT="text/plain;charset=UTF-8";

    public static void main(String[] args) throws SQLException {

    }
    
    /**
     * Does nothing when no logger is given, so callers may pass null.
     */
    public static void logError(Logger log, String message, Throwable exception) {
    	if(log!=null) {
    		log.log(Level.SEVERE,"MLE_JS : "+message,exception);
    	}
    }
    
    /**
     * Order matters: an unsupported type gets a 501 reply first; a missing schema or name (not
     * needed for code_imports) returns with nothing written; only then is the JSON content type
     * set and the lookup run, switching to a 404 text reply when RequestProcessing reports nothing
     * added.
     */
    public static void getObjectDetails(java.sql.Connection conn,ContentWrapper cw, Logger log) {
    	String type = cw.getParameter("type");
    	if(!isSupportedType(type)) {
    		setObjectTypeNotSupported(cw, type);
    		return;
    	}
    	String schema = getParameter(cw,"schema");
    	String name = getParameter(cw,"name");
    	if(type==null || type.isEmpty() || ((schema==null || schema.isEmpty() || name==null || name.isEmpty()) && !CODE_IMPORTS.equals(type)) ) {
    		return;
    	}
        try {
			cw.setContentType(CT_JSON_UTF8);
			boolean added = RequestProcessing.addObjectDetails(conn, cw, type, schema, name, log);
			if(!added) {
				cw.setStatus(404);
				cw.setContentType(CT_TEXT);
				cw.writeBytes("wrong data provided : schema="+schema+" name="+name);
			}
		} catch (Exception e) {
			cw.logError(" Scheduling getObjectDetails ", e);
		}

    }
    
    /**
     * Quoted input keeps its case with the quotes removed, e.g. "\"MyMod\"" gives MyMod and
     * \"MyMod\" gives MyMod; unquoted mymod gives MYMOD. Null stays null.
     */
    public static String getParameter(ContentWrapper cw, String pname) {
    	String schema = cw.getParameter(pname);
        if(schema!=null) {
        	if(schema.startsWith("\"") && schema.endsWith("\"") ) {
        		schema = schema.substring(1,schema.length()-1);
        	}else if(schema.startsWith("\\\"") && schema.endsWith("\\\"")) {
        		schema = schema.substring(2,schema.length()-2);
        	}else {
        		schema = schema.toUpperCase();
        	}
        }
        return schema;	
    }


    /**
     * Applies the same quoting and upper-case rule as getParameter to the "schema" parameter.
     */
    public static String getSchema(ContentWrapper cw) {
        String schema = cw.getParameter("schema");
        if(schema!=null) {
        	if(schema.startsWith("\"") && schema.endsWith("\"") ) {
        		schema = schema.substring(1,schema.length()-1);
        	}else if(schema.startsWith("\\\"") && schema.endsWith("\\\"")) {
        		schema = schema.substring(2,schema.length()-2);
        	}else {
        		schema = schema.toUpperCase();
        	}
        }
        return schema;
    }
    
	/**
	 * Reads the BLOB as UTF-8 in 4096-char chunks; a null blob yields "", and read failures are
	 * wrapped, then caught by the outer handler, logged, and also turned into "".
	 */
	public static String blobToString(Blob blob) {
		try {
			StringBuffer result = new StringBuffer();
	        if (blob != null) {
	            int read = 0;
	            Reader reader = null;
	            char[] buffer = new char[4096];
	            try {
	            	reader = new InputStreamReader(blob.getBinaryStream(),"UTF-8");
	                while ((read = reader.read(buffer)) != -1) {
	                    result.append(buffer, 0, read);
	                }
	            }catch(SQLException ex) {
	            	throw new RuntimeException("Unable to read layout data.", ex);
	            } catch (IOException ex) {
	                throw new RuntimeException("Unable to read layout data.", ex);
	            } finally {
	                // Try closing reader and blob input stream.
	                try {if(reader != null){reader.close();}} catch (Exception ignore) {}
	            }
	            
	        }
	        return result.toString();
		}catch(Exception e) {
			oracle.dbtools.crest.util.logging.Logger.error(e);
			return "";
		}
    }
	
	/**
	 * Null returns false, since equalsIgnoreCase(null) is false for every clause.
	 */
	public static boolean isSupportedType(String type) {
		if( (type!=null && MODULE_TYPE.equalsIgnoreCase(type))
			|| ENVIRONMENT.equalsIgnoreCase(type)
			|| "call_spec".equalsIgnoreCase(type)
			|| ENV_DEPENDENCIES.equalsIgnoreCase(type)
			|| MODULE_DEPENDENCIES.equalsIgnoreCase(type)
			|| CODE_DEPENDENCIES.equalsIgnoreCase(type)
			|| CALL_SPECIFICATION.equalsIgnoreCase(type)
			|| CODE_IMPORTS.equalsIgnoreCase(type)
			|| MODULE_OWN_EXPORTS.equalsIgnoreCase(type)
			|| MODULE_DEPENDENCIES_LIST.equalsIgnoreCase(type)
			|| USER_METADATA.equalsIgnoreCase(type)
			|| IMPORTED_MODULES.equalsIgnoreCase(type)
			|| ALL_METADATA.equalsIgnoreCase(type)
			|| MODULE_EXPORTS.equalsIgnoreCase(type)) {
			return true;
		}else {
			return false;
		}
	}


	/**
	 * Round-trips through UTF-8 bytes; well-formed text comes back unchanged, while unpaired
	 * surrogate chars come back as '?'.
	 */
	static String getUTF_8_String(String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		return new String(bytes,StandardCharsets.UTF_8);
	}
	
	static InputStream getInputStream(String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		InputStream is = new ByteArrayInputStream(bytes);
		return is;
	}
	
	/**
	 * Builds DDL such as "create or replace  MLE MODULE S.M\n language javascript \n version
	 * '1.0'\nAS\n<code>"; without a schema the name stands alone, and the version clause appears
	 * only when a version is given.
	 */
	static String getDbmsSqlDef(String code, String version, String schema, String name, boolean update) {
		String mname = name;
		if(schema!=null) {
			mname = schema+"."+name;
		}
		String res = "create "+(update ? "or replace " : "");
		res+=" MLE MODULE "+mname+"";
	    res+="\n language javascript ";
	    if(version!=null) {
	    	res+="\n version '"+version+"'";
	    }
	    res+="\nAS\n"+code;
		return res;
	}
	
	/**
	 * Owner and name of the environment are normalized like schema names before import resolution;
	 * any failure is logged with them and yields "".
	 */
	public static String getCodeImports(Connection conn, ModuleMetadata meta, ContentWrapper cw,String type,Logger log) {
		String env_name="";
		String env_owner="";
		try {
			DBMExtractionHandlerMLE_JS handler = new DBMExtractionHandlerMLE_JS(conn);
			MOHEnvironment moh = new MOHEnvironment(handler);
			env_owner = getParameter(cw,"env_owner");
			env_name = getParameter(cw,"env_name");
			String res = moh.getResolvedImports(conn, meta, env_owner, env_name,cw);
			return res;
		}catch(Exception e) {
			cw.logError("CodeDependencies - env_owner - "+env_owner+", env_name - "+env_name, e);
			return "";
		}
	}
	
	/**
	 * Writes a comma before every object except the first, so repeated calls with first=true only
	 * once build a valid JSON array body; IOException is ignored.
	 */
	public static void addOpenObjectChar(Writer writer,boolean first) {
		try {
			if(!first) writer.write(',');
			writer.write("{");
		} catch (IOException e) {
		}
	}
	
	static void addCloseChar(Writer writer) {
		try {
			writer.write("}");
		} catch (IOException e) {
			oracle.dbtools.crest.util.logging.Logger.error(e);
		}
	}
	
	/**
	 * Returns the SHA-256 digest of the UTF-8 text as 64 upper-case hex digits.
	 */
	public static String getHash(String source) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] encodedhash = digest.digest(source.getBytes(StandardCharsets.UTF_8));
			return bytesToHex(encodedhash).toUpperCase(java.util.Locale.ENGLISH);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Each byte is masked to 0..255 and padded to two digits, e.g. 0x0A gives "a", then "0a".
	 */
	private static String bytesToHex(byte[] hash){
		StringBuilder hexString = new StringBuilder(2 * hash.length);
		for (int i = 0; i < hash.length; i++) {
			String hex = Integer.toHexString(0xff & hash[i]);
			if(hex.length() == 1) {
				hexString.append('0');
			}
			hexString.append(hex);
		}
		return hexString.toString();
	}
	
	
	
	/**
	 * A JSON null yields null here; a missing key also yields null because getDecodedString treats
	 * null that way.
	 */
	public static String getProperty(JsonObject jdoc, String key) {
		JsonValue val = jdoc.get(key);
		if(!JsonValue.NULL.equals(val)) {
			return getDecodedString(val);
		}else {
			return null;
		}
	}
	
	/**
	 * Strings lose their quotes and, when non-empty, are JSON-decoded; objects give null; numbers,
	 * booleans and arrays come back as their JSON text, and JsonValue.NULL passed directly gives
	 * "null".
	 */
	public static String getDecodedString(JsonValue val) {
		if(val!=null && val instanceof JsonString) {
			String value = getString(val);
			if(value!=null && !value.isEmpty()) {
				value=StringUtilities.decodeAttributeValueJSON(value);
			}
			return value;
		}else if(val instanceof JsonObject || val==null) {
			return null;
		}else {
			return getString(val);
		}
	}
	
	/**
	 * Uses the JSON text of the value, so for a string the outer quotes are stripped but escapes
	 * stay, e.g. "a\"b" gives a\"b.
	 */
	public static String getString(JsonValue value) {
		String res="";
		res = value.toString();
		if(res.equals("\"\"")) {
			res = "";
		}else if(res.startsWith("\"") && res.endsWith("\"")) {
			res = res.substring(1,res.length()-1);
		}
		return res;
	}
	
	/**
	 * Matching is case-sensitive: only "module" and "scheduler_program" produce an object;
	 * anything else gives null.
	 */
	static oracle.dbtools.crest.model.PropertiesObject createObject(String type){
		oracle.dbtools.crest.model.PropertiesObject obj = null;
		if(type.equals("module")) {
			return new MLEModule();
		}else if(type.equals("scheduler_program")) {
			return new SchedulerProgram();
		}
		return obj;
	}
	

	public static void setObjectTypeNotSupported(ContentWrapper cw, String type) {
		try {
			cw.setContentType(CT_TEXT);
			cw.setStatus(501);
			cw.writeBytes("object type "+(type!=null ? type : "")+" is not supported");
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the text inside a leading pair of double quotes, then inside single quotes if those
	 * wrap it, e.g. "'abc'" in double quotes gives abc; a leading quote with no closing one leaves
	 * the trimmed input unchanged.
	 */
	public static String getName(String string) {
		string=string.trim();
		if(string.startsWith("\"")) {
			int secondQuote = string.indexOf("\"",1);
			if(secondQuote > -1) {
				String temp=string.substring(1,secondQuote);
				if(temp.startsWith("\'")) {
					int secQuote = temp.indexOf("\'",1);
					if(secQuote > -1)
						return temp.substring(1,secQuote);
				}
				return temp;
			}
		}else if(string.startsWith("\'")){
			int secondQuote = string.indexOf("\'",1);
			if(secondQuote > -1) {
				return string.substring(1,secondQuote);
			}
		}
		return string;
	}
	
	/**
	 * An unsupported type only sets err, and the schema and name are still filled in with the
	 * getParameter quoting rule; absent parameters leave their fields null.
	 */
	public static TypeDescriptor getTypeDescriptorL(Connection conn,ContentWrapper cw, Logger log) {
		TypeDescriptor td = new TypeDescriptor();
		String type = cw.getParameter("type");
    	if(!isSupportedType(type)) {
    		td.err="object type "+(type!=null ? type : "")+" is not supported";
    	}
    	td.type=type;
		String schema = cw.getParameter("schema");
		if(schema!=null) {
			if(schema.startsWith("\"") && schema.endsWith("\"") ) {
				schema = schema.substring(1,schema.length()-1);
			}else if(schema.startsWith("\\\"") && schema.endsWith("\\\"")) {
				schema = schema.substring(2,schema.length()-2);
			}else {
				schema = schema.toUpperCase();
			}
			td.schema = schema; 
		}
		String name = cw.getParameter("name");
		if(name!=null) {
			if(name.startsWith("\"") && name.endsWith("\"") ) {
				name = name.substring(1,name.length()-1);
			}else if(name.startsWith("\\\"") && name.endsWith("\\\"")) {
				name = name.substring(2,name.length()-2);
			}else {
				name = name.toUpperCase();
			}
			td.name = name;
		}
		return td;
	}
	
	public static class TypeDescriptor {
		public String type;
		public String schema;
		public String name;
		public String err;
	}
	
	/**
	 * Describes one argument row; it reports no name and never counts as minimally defined.
	 */
	public static class Argument extends oracle.dbtools.crest.model.PropertiesObject implements MLEConstants{

		@Override
		public void initPropsList() {
			this.propsList.add("ARGUMENT_NAME");
			this.propsList.add("POSITION");
			this.propsList.add("DATA_TYPE");
		}

		@Override
		public void initDataTypes() {
			this.dataTypes.put("ARGUMENT_NAME", "VARCHAR2");
			this.dataTypes.put("POSITION", "NUMBER");
			this.dataTypes.put("DATA_TYPE", "VARCHAR2");
		}

		@Override
		public String getName() {
			return null;
		}

		@Override
		public boolean isMinimumDefined() {
			return false;
		}
		
	}

	
	/**
	 * Module and user_metadata requests return the RequestProcessing result itself; the other
	 * handled types return "--ok" on success. Unmatched types or a failed step give "--error".
	 * Module, user_metadata and code_dependencies match case-sensitively, the rest
	 * case-insensitively.
	 */
	public static String processObject(Connection conn,ContentWrapper cw, String type, boolean update,Logger log) {
		if(MODULE_TYPE.equals(type)) {
			return RequestProcessing.processModule(conn, cw, type, update,log );
		}else if(USER_METADATA.equals(type)) {
			return RequestProcessing.updateUserMetadata(conn, cw,log );
		}else if(CODE_DEPENDENCIES.equals(type) ) {
			if(RequestProcessing.addCodeDependencies(conn, cw, type, log))
				return "--ok";
		}else if(CODE_IMPORTS.equalsIgnoreCase(type)) {
			if(RequestProcessing.addCodeImports(conn, cw, type, log))
				return "--ok";
		}else if(MLEJS_Util.IMPORTED_MODULES.equalsIgnoreCase(type)) {
			if(RequestProcessing.addImportedModulesDeclaration(conn, cw, type, log))
				return "--ok";
		}
		return "--error";
	}
	
	/**
	 * Only exports typed "function" or "var_function" get JSDoc types.
	 */
	public static void  addTypesForOwnFunctionsFromJSDoc(List<ExpNode> exports) {
		for(ExpNode node: exports) {
			if(node.type!=null && ("function".equals(node.type) || "var_function".equals(node.type))) {
				addTypesFromJSDoc(node);
			}
		}
	}
	
	public static void addTypesFromJSDoc(ExpNode node) {
		List<ExpNode.Param> paramsList = new ArrayList<ExpNode.Param>();
		String comment = node.comment;
		if(comment != null && !comment.isBlank()) {
			if(comment.startsWith("/**")) {
				int idx = 3;
				int in = comment.indexOf("*/");
				String subComment = comment.substring(idx,in).trim();
				List<String> lines = new ArrayList<String>();
				subComment.lines().forEach((s) -> {lines.add(s+System.lineSeparator());});
				for(String row : lines) {
					int returnsIdx = row.indexOf("@param");
					if(returnsIdx> -1) {
						String subRow = row.substring(returnsIdx+6).trim();
						List<String> splitList = new ArrayList<String>();
						// Tokens are split on spaces and empty ones dropped, so "@param  {string}
						// [mode=fast]" gives type string, name mode, optional "true", default
						// fast.
						String parts[] = subRow.split(" ");
						for(String part : parts) {
							String t = part.trim();
							if(!t.isEmpty()) {
								splitList.add(t);
							}
						}
						if(splitList.size()>0) {
							ExpNode.Param p = new ExpNode.Param();
							String first = splitList.get(0).trim();
							if(first.startsWith("{")) {
								p.type=first.substring(1,first.indexOf("}"));
								p.name=splitList.size()>1 && splitList.get(1)!=null ? splitList.get(1).trim() : "";
							}else {
								p.name=first;
							}
							// A type ending in "=" (e.g. {number=}) marks the parameter optional
							// the same way a bracketed name does.
							if(p.type.endsWith("=")) {
								p.type=p.type.substring(0,p.type.length()-1);
								p.optional = "true";
							}else if(p.name.startsWith("[")) {
								p.name=p.name.substring(1,p.name.length()-1);
								p.optional = "true";
								if(p.name.indexOf("=") > -1) {
									String aList[]=p.name.split("=");
									p.name=aList[0].trim();
									p.defaultValue=aList[1].trim();
								}
							}
							paramsList.add(p);
						}
					}
					// "@returns" is tried first because "@return" is its prefix; k is the tag
					// length to skip, 8 or 7.
					int ind = row.indexOf("@returns");
					int k=8;
					if(ind < 0) { ind = row.indexOf("@return"); k=7; }
					if(ind> -1) {
						String rest = row.substring(ind+k).trim();
						ind = rest.indexOf("{");
						int end = rest.indexOf("}");
						if(ind > -1 && end>-1 && end > ind ) {
							node.return_type=rest.substring(ind+1,end).trim();
						}
					}
				}
			}
		}
		boolean hasParams=false;
		if(node.params!=null) {
			for(ExpNode.Param p: node.params) {
				for(ExpNode.Param cp : paramsList) {
					if(p.name.equals(cp.name)) {
						p.type=cp.type;
						p.optional = cp.optional;
						p.defaultValue=cp.defaultValue;
						if(p.type!=null && !p.type.isEmpty())
							hasParams=true;
						break;
					}
				}
			}
		}
		// When at least one matched parameter got a type but no return tag was found, the return
		// type defaults to "void".
		if(hasParams && (node.return_type == null || node.return_type.isEmpty())) node.return_type="void";
	}

}
