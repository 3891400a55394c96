/*
 * Reads Oracle schema metadata over JDBC into an in-memory Design and turns that model back into
 * DDL text, either for whole schemas or for single indexes, database links and synonyms. For
 * schema DDL, getDesign builds a fresh Design, processOptions copies the caller's option flags
 * into its Settings, getObjectToImport lists the database objects per selected type, and a
 * DBMExtractionHandlerOracle imports them before DDLFileMaker writes the script. Index DDL follows
 * the same import path but limits it to one table and one index. Database link and synonym DDL
 * skip the model entirely and build statement text straight from dictionary query results.
 */
package oracle.dbtools.crest.imports.metadata.oracle;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.crest.exports.ddl.DDLFileMaker;
import oracle.dbtools.crest.imports.metadata.AbstractDBMExtractionHandler;
import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.imports.metadata.DiagramProcessor;
import oracle.dbtools.crest.imports.metadata.oracle.v10g.MOHBitmapIndexesv10g;
import oracle.dbtools.crest.imports.metadata.oracle.v9i.MOHTableOraclev9i;
import oracle.dbtools.crest.model.MDConfiguration;
import oracle.dbtools.crest.model.UpdatableStatus;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.relational.Index;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.storage.oracle.StorageDesignOracle;
import oracle.dbtools.crest.model.metadata.MetaFileLoader;
import oracle.dbtools.crest.model.persistence.LogicalDataTypesReader;
import oracle.dbtools.crest.util.TimeLog;
import oracle.dbtools.crest.util.logging.ImportLogger;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.options.Settings;
import oracle.dbtools.common.util.Closeables;
import oracle.jdbc.driver.OracleConnection;

public class SchemaDDLGenerator implements DDLOptions{

	/**
	 * Mutable, publicly shared list of option key names in a fixed order. processOptions also
	 * reads keys that are not in this list ("spatial", "systemNames", "quoted"), and
	 * getObjectToImport reads "clust", so the list is not a full set of accepted keys.
	 */
	public static List<String> PARAM_LIST = new ArrayList<String>();

	static {
		PARAM_LIST.add("tables");
		PARAM_LIST.add("views");
		PARAM_LIST.add("indexes");
		PARAM_LIST.add("triggers");
		PARAM_LIST.add("constraints");
		PARAM_LIST.add("mviews");
		PARAM_LIST.add("mvlogs");
		PARAM_LIST.add("types");
		PARAM_LIST.add("seq");
		PARAM_LIST.add("syn");
		PARAM_LIST.add("psyn");
		PARAM_LIST.add("pack");
		PARAM_LIST.add("proc");
		PARAM_LIST.add("func");
		PARAM_LIST.add("clust");
		PARAM_LIST.add("dim");
		PARAM_LIST.add("obj_grants");
		PARAM_LIST.add("partitions");
		PARAM_LIST.add("comments");

		PARAM_LIST.add("storage");
		PARAM_LIST.add("bytesize");
		PARAM_LIST.add("showschema");
		PARAM_LIST.add("tablespace");
		PARAM_LIST.add("logging");

		PARAM_LIST.add("redact");
		PARAM_LIST.add("tsdp");
		PARAM_LIST.add("supplog");

		PARAM_LIST.add("prompt");
	}

	public static String webPath = "/WEB-INF/datamodeler";
	
	/**
	 * Fills an option map and sets the internals directory, but does not pass the map to any
	 * generator.
	 */
	public static void main(String[] args) throws Exception{
		Map<String, Boolean> emptyOptions = new HashMap<String, Boolean>();
		Boolean value = true;
		emptyOptions.put("tables", value);
		emptyOptions.put("views", value);
		emptyOptions.put("clust", value);
		emptyOptions.put("types", value);
		emptyOptions.put("mviews", value);
		emptyOptions.put("mvnnconst", value);
		emptyOptions.put("indexes", value);
		emptyOptions.put("all_dependent", value);
		emptyOptions.put("constraints", value);
		emptyOptions.put("pack", value);
		emptyOptions.put("func", value);
		emptyOptions.put("proc", value);
		emptyOptions.put("syn", value);
		emptyOptions.put("psyn", value);
		emptyOptions.put("dim", false);
		emptyOptions.put("comments", false);
		emptyOptions.put("obj_grants", false);
		emptyOptions.put("partitions", false);
		emptyOptions.put("storage", false);
		emptyOptions.put("triggers", false);
		emptyOptions.put("prompt", false);

		emptyOptions.put("tablespace", false);
		emptyOptions.put("logging", false);
		emptyOptions.put("showschema", false);
		
		  Design.dmInternalsDistDir = "D:/Projects/DMWS/DistributedData/datamodeler"; 	      
	}
	
	
	
	/**
	 * Static entry point that takes one schema name and returns its DDL as a Clob. Only "tables"
	 * is true in the option map, so only table objects are listed for import, with indexes,
	 * constraints and the other kinds left off. It switches the global Design.dmInternalsDistDir
	 * and MetaFileLoader.DMWEB before the instance method runs, so those values stay changed for
	 * later callers in the same JVM.
	 */
	public static Clob getSchemaDDL(String schema) throws Throwable {
		final Map<String, Boolean>emptyOptions = new HashMap<String, Boolean>();
		Boolean value = true;
		emptyOptions.put("tables", value);
		emptyOptions.put("views", false);
		emptyOptions.put("clust", false);
		emptyOptions.put("types", false);
		emptyOptions.put("mviews", false);
		emptyOptions.put("mvnnconst", false);
		emptyOptions.put("indexes", false);
		emptyOptions.put("all_dependent", false);
		emptyOptions.put("constraints", false);		
		emptyOptions.put("pack", false);
		emptyOptions.put("func", false);
		emptyOptions.put("proc", false);
		emptyOptions.put("syn", false);
		emptyOptions.put("psyn", false);		
		emptyOptions.put("dim", false);
		emptyOptions.put("comments", false);
		emptyOptions.put("obj_grants", false);
		emptyOptions.put("partitions", false);
		emptyOptions.put("storage", false);
		emptyOptions.put("triggers", false);
		emptyOptions.put("prompt", false);
		emptyOptions.put("tablespace", false);
		emptyOptions.put("logging", false);
		emptyOptions.put("showschema", false);
		  Design.dmInternalsDistDir = "/datamodeler";
		MetaFileLoader.DMWEB = true; 
	  
		// The instance method takes a list of schemas, so the single name is wrapped in a
		// one-element list; separateMV is false, so tables and materialized views share the single
		// TABLE query.
		List<String> list = new ArrayList<String>();
		list.add(schema);
		try{
			SchemaDDLGenerator extr = new SchemaDDLGenerator();
			Clob clob = extr.getSchemaDDL(list, emptyOptions, false);
			return clob;
		}catch(Throwable e){
			throw e;
		}
	}
	

	/**
	 * Returns null when the default connection cannot be opened, rather than throwing. Otherwise
	 * the report is written into a byte buffer, decoded as UTF-8 and copied into a Clob created on
	 * the same connection.
	 */
	public Clob getSchemaReport(String schema) throws Throwable {
		OracleConnection connection = null;
		try{
			// "jdbc:default:connection:" is the Oracle server-side internal driver URL, so this
			// only yields a connection when the code runs inside the database session.
			connection = (OracleConnection)DriverManager.getConnection("jdbc:default:connection:");
		}catch(Exception e){
			return null;
		}

		if(connection != null){
			try{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DiagramProcessor.returnSchemaReport(connection, baos, true, true, true, true, true, true, schema);
				String res = new String(baos.toByteArray(), StandardCharsets.UTF_8);
				Clob clob = connection.createClob();
				clob.setString(1, res);
				return clob;
			}catch(Throwable e){
				throw e;
			}
		}
		return null;
	}
	
	/**
	 * Unlike getSchemaReport, a failure to obtain the default connection is rethrown to the
	 * caller. The generated DDL string is stored from position 1 of a new Clob, because JDBC Clob
	 * positions are 1-based.
	 */
	public Clob getSchemaDDL(List<String> schemas, Map options, boolean separateMV) throws Throwable{
		OracleConnection connection = null;
		try{
			connection = (OracleConnection)DriverManager.getConnection("jdbc:default:connection:");
		}catch(Throwable e){
			throw e;
		}
		if(connection != null){
			try{
				String ddl = getSchemaDDL(connection, schemas, options, separateMV, null);
				Clob clob = connection.createClob();
				clob.setString(1, ddl);
				return clob;
			}catch(Throwable e){
				throw e;
			}
		}
		return null;
	}


	
	/**
	 * Runs the full schema pipeline on the given connection and returns the DDL text, or "" when
	 * the status object reports cancellation after import. updatableStatus may be null; each use
	 * checks for null first. Errors raised while importing are logged and generation continues
	 * with whatever the model holds.
	 */
	public String getSchemaDDL(Connection conn, List<String> schemas, Map options, boolean separateMV, UpdatableStatus updatableStatus) {
		  MetaFileLoader.DMWEB = true; 
		// allDetails is true, so partitions and the structured-type scan start enabled; triggers
		// and spatial start disabled until processOptions applies the caller's flags.
		Design des = getDesign(true, false, false);
	
		RelationalDesign relModel = des.getRelationalDesign();		
		DBMExtractionHandlerOracle handler = new DBMExtractionHandlerOracle(des);    
		// init must run before getRDBMSSite is read on the next lines, since the selected site
		// comes from the handler.
		handler.init(conn);
		
		handler.setParseQueriesAfterImport(false);
		handler.setUpdatableStatus(updatableStatus);
		relModel.setSelectedRDBMSSite(handler.getRDBMSSite());
		StorageDesignOracle sd = (StorageDesignOracle) relModel.getStorageDesign();
		// The storage design is opened before import so the handler can attach storage objects to
		// it.
		sd.openStorageDesign();

		// Options are applied after getDesign so that any flag present in the map overrides the
		// defaults getDesign set; absent flags keep those defaults.
		processOptions(options, des);
		
		TimeLog.log("Start getting objects to import");
		
		List objects = getObjectToImport(conn, handler, schemas, options, separateMV);
		TimeLog.log("Start import");
		ImportLogger importLog = new ImportLogger();
		try{
			// JSON data guide import is always switched off here, whatever the options say.
			des.getSettings().setImportJSON_DataGuide(false);
			   
			handler.generateDesign(conn, objects, importLog);		
		}catch(Exception e){
			Logger.error(e);
		}
		TimeLog.log("End import");
		if(updatableStatus != null && updatableStatus.isCancelled()) return "";
		
		if(updatableStatus != null) updatableStatus.updateStatus("DDL generation");
		
		DDLFileMaker ddlFileMaker = new DDLFileMaker(des);
		// Users, roles and tablespaces are never generated in this output; the next checks also
		// unmark indexes and materialized views when those kinds were not requested.
		sd.clearMarkGenerateForUsersAndRoles();
		sd.clearMarkGenerateForTablespaces();
		if(!des.getSettings().isImportIndexes()) sd.clearMarkGenerateForIndexes();
		if(!des.getSettings().isImportMViews()) sd.clearMarkGenerateForMViews();
		// When materialized views are requested but tables are not, table entries are unmarked so
		// that mostly the materialized view DDL remains in the output.
		if(des.getSettings().isImportMViews() && !des.getSettings().isImportTables()) sd.clearMarkGenerateForTables();
		ddlFileMaker.setStorageDesign(sd);
		ddlFileMaker.generateDDLContent();    
		TimeLog.log("End DDL generation");
        	if(updatableStatus != null) updatableStatus.updateStatus(" End DDL generation");
        	
        	return ddlFileMaker.getContent();
		
	}
    
	/**
	 * Shorthand that lets importIndex look up the owning table itself from the index owner and
	 * name.
	 */
	public static void importIndex(Connection conn, String indexOwner, String indexName, Design des) {
		importIndex(conn, null, null, indexOwner, indexName, null, des);
	}
	
	/**
	 * Imports one table restricted to the named index into des, creating a new Design when des is
	 * null. Nothing is returned and every exception is logged, so a caller cannot tell success
	 * from failure except by inspecting the design afterwards.
	 */
	public static void importIndex(Connection conn, String tableOwner, String tableName, String indexOwner, String indexName, String indexType, Design des) {
		try{
			RelationalDesign relModel = null;
			if(des == null){
				des = getDesign(false, false, false);
				relModel = des.addRelationalDesign();
			}else{
				relModel = des.getRelationalDesign();
			}
			DBMExtractionHandlerOracle handler = new DBMExtractionHandlerOracle(des);
			handler.init(conn);
			relModel.setSelectedRDBMSSite(handler.getRDBMSSite());	
			// getMOHObjects is called before dbaUser is read and before getTableHandler is used
			// below.
			handler.getMOHObjects();
			boolean dbaUser = handler.dbaUser;
			// When the table is not given, it is looked up from dba_indexes if the user has DBA
			// access and from all_indexes otherwise; a query error is only logged and the check
			// below then ends the method.
			if(tableName == null || tableName.isEmpty() || tableOwner == null || tableOwner.isEmpty()){
				String sql = "select table_owner, table_name, index_type from " + (dbaUser ? "dba_indexes" : "all_indexes");
				sql += " where owner = ? and index_name = ?";
			   	PreparedStatement ps = null;
			    try {
			        ps = conn.prepareStatement(sql);
					ps.setString (1, indexOwner);
					ps.setString (2, indexName);
			        try (ResultSet rs = ps.executeQuery()) {        
                                		if(rs != null) {
                                    			if(rs.next()) {
                                    				tableOwner = rs.getString(1);
                                    				tableName = rs.getString(2);
                                    				indexType = rs.getString(3);
                                    			}
			        		}       
			        	}
			    } catch (Exception e) {                
               				Logger.error(e);
      				}finally{
      					Closeables.close(ps);
      				}
				// No matching index row leaves the table unknown, so the method returns without
				// importing anything.
				if(tableName == null || tableName.isEmpty() || tableOwner == null || tableOwner.isEmpty()) return;
			}
			MOHTableOraclev9i moh = (MOHTableOraclev9i)handler.getTableHandler();
			List list = new ArrayList();
	    	DBObject dbo = new DBObject(true, tableName, "TABLE", tableOwner);
	    	list.add(dbo);
	    	ImportLogger importLog = new ImportLogger();
	    	// Passing indexOwner and indexName limits the table import to that single index.
	    	moh.generate(conn, list, importLog, indexOwner, indexName);
	    	
	    	// Bitmap join indexes have their own handler, which runs on the same object list and
	    	// then performs its post-processing step.
	    	MOHBitmapIndexesv10g mohb = moh.getBitmapJoinIndexHandler();    	
	    	mohb.generate(conn, list, importLog); 
	    	mohb.postGenerateProcessing(conn);
		}catch(Exception e){
			Logger.error(e);
		}
	}
	
	/**
	 * Shorthand that lets getIndexDDL find the owning table itself from the index owner and name.
	 */
	public static String getIndexDDL(Connection conn, String indexOwner, String indexName, Design des, boolean time) {
		return getIndexDDL(conn, null, null, indexOwner, indexName, null, des, time);
	}

	/**
	 * Returns the DDL for one index, or "" when the index, its table or the model entry cannot be
	 * found or an error occurs. Unlike importIndex, a failing lookup query returns "" at once.
	 * Partition import is switched on for the design so partitioned index clauses can be produced.
	 */
	public static String getIndexDDL(Connection conn, String tableOwner, String tableName, String indexOwner, String indexName, String indexType, Design des, boolean time) {
		String result = "";
		try{
			RelationalDesign relModel = null;
			if(des == null){
				des = getDesign(false, false, false);
				relModel = des.addRelationalDesign();
			}else{
				relModel = des.getRelationalDesign();
			}
			des.setRelationalDesign(relModel);
			des.setPropagatePKChahges(false);
			des.setImporting(true);
			des.getSettings().setImportPartitions(true);
			DBMExtractionHandlerOracle handler = new DBMExtractionHandlerOracle(des);	
			handler.init(conn);
			relModel.setSelectedRDBMSSite(handler.getRDBMSSite());
			handler.getMOHObjects();
			boolean dbaUser = handler.dbaUser;
			if(tableName == null || tableName.isEmpty() || tableOwner == null || tableOwner.isEmpty()){
				String sql = "select table_owner, table_name, index_type from " + (dbaUser ? "dba_indexes" : "all_indexes");
				sql += " where owner = ? and index_name = ?";
			   	PreparedStatement ps = null;
			    try {
			        ps = conn.prepareStatement(sql);
					ps.setString (1, indexOwner);
					ps.setString (2, indexName);
			        try (ResultSet rs = ps.executeQuery()) {        
                                		if(rs != null) {
                                    			if(rs.next()) {
                                    				tableOwner = rs.getString(1);
                                    				tableName = rs.getString(2);
                                    				indexType = rs.getString(3);
                                    			}
			        		}       
			        	}
			    } catch (Exception e) {                
               				Logger.error(e);
               				return result;
      				}finally{
      					Closeables.close(ps);
      				}
				if(tableName == null || tableName.isEmpty() || tableOwner == null || tableOwner.isEmpty()) return result;
			}
			
			// An index of type "IOT - TOP" (the primary key index of an index-organized table) is
			// not generated; a single-line SQL comment naming owner and index is returned instead.
			if("IOT - TOP".equalsIgnoreCase(indexType)) return "-- index " + indexOwner + "." + indexName + " is index for PK on index organized table";
		
			StorageDesignOracle sd = (StorageDesignOracle)relModel.getStorageDesign(handler.getRDBMSSite());
			MOHTableOraclev9i moh = (MOHTableOraclev9i)handler.getTableHandler();
			List list = new ArrayList();
			DBObject dbo = new DBObject(true, tableName, "TABLE", tableOwner);
			list.add(dbo);
			ImportLogger importLog = new ImportLogger();
			moh.generate(conn, list, importLog, indexOwner, indexName);  
			
			MOHBitmapIndexesv10g mohb = moh.getBitmapJoinIndexHandler();    	
			mohb.generate(conn, list, importLog); 
			mohb.postGenerateProcessing(conn);
			
			// Every other kind is unmarked so that the script holds only the index that is marked
			// for generation just below.
			sd.clearMarkGenerateForUsersAndRoles();
			sd.clearMarkGenerateForMViews();
			sd.clearMarkGenerateForTablespaces();
			sd.clearMarkGenerateForTables();
			
			Table table = des.getRelationalDesign().getTableSet().getBySchemaAndName(tableOwner, tableName);
			if(table != null) {
				Index ind = table.getIndexByName(indexName);
				if(ind != null) {
					ind.setMarkedGenerate(true);
					DDLFileMaker ddlFileMaker = new DDLFileMaker(des);
					ddlFileMaker.setStorageDesign(sd);
					// time is passed through to the generator; the two false flags are fixed for
					// this call.
					ddlFileMaker.generateDDLContent(false, false, time);
					result = ddlFileMaker.getContent();
				}
			}
					
		}catch(Exception e){
			Logger.error(e);
		}
		return result;
	}
	
	/**
	 * Returns CREATE DATABASE LINK text for one link, prefixed by a timestamp comment line when
	 * time is true. With no matching row the result is only that header, or "" when time is false.
	 * Errors are logged and whatever text was built so far is returned.
	 */
	public static String getDBlinkDDL(Connection sqlConnection, String owner, String name, boolean time){
		PreparedStatement statement = null;
		String ddl = "";
		if(time) ddl = "--   at:     " + MDConfiguration.timeToString(System.currentTimeMillis()) + "\n";
		ResultSet rs = null;
		try {
			boolean failed = false;
			// dba_db_links is tried first; if binding or executing fails, the statement is closed
			// and the same query is run against all_db_links.
			String sql = "SELECT USERNAME,OWNER,HOST,DB_LINK FROM dba_db_links WHERE  OWNER = ? and db_link = ?";
			statement = sqlConnection.prepareStatement(sql);
			try{
				statement.setString(1, owner);
				statement.setString(2, name);
				rs = statement.executeQuery();
			}catch(Exception e){
				failed = true;
			}
			if(failed){
				if(statement != null) {
					try{
						statement.close();
					}catch(Exception ee){
						Logger.error(ee);
					}
				}
				sql = "SELECT USERNAME,OWNER,HOST,DB_LINK FROM all_db_links WHERE  OWNER = ? and db_link = ?";
				statement = sqlConnection.prepareStatement(sql);
				statement.setString(1, owner);
				statement.setString(2, name);
				rs = statement.executeQuery();
			} 
			if(rs != null){
				if (rs.next()) {
					String userName = rs.getString(1); 
					String host = rs.getString(3);
					ddl += getDBLinkDDL(owner, name, userName, host);
				}
				rs.close();
			}
		} catch (Exception e) {
			Logger.error(e);
		} finally {
			Closeables.close(rs);
			if(statement != null){
				try{
					statement.close();			   
				}catch (SQLException e) {
					Logger.error(e);
				}
			}
		}
		return ddl;
	}
	
	/**
	 * Builds the link statement text. For example, owner "PUBLIC", name "LNK", user "APP" and host
	 * "h1" give "CREATE PUBLIC DATABASE LINK LNK", then a new line with "   CONNECT TO APP
	 * IDENTIFIED BY :pswd_APP", then a new line with "   USING 'h1';".
	 */
	private static String getDBLinkDDL(String owner, String name, String userName, String host) {
		String res = "CREATE ";
		if("PUBLIC".equalsIgnoreCase(owner)){
			res += "PUBLIC ";
		}
		res += "DATABASE LINK " + name;
		if(userName != null && !userName.isEmpty()){
			res += "\n  " ;
			// CURRENT_USER links carry no IDENTIFIED BY clause; any other user gets a bind-style
			// placeholder ":pswd_<user>" in place of a password.
			if("CURRENT_USER".equalsIgnoreCase(userName)){
				res += " CONNECT TO " + userName;
			}else{
				res += " CONNECT TO " + userName + " IDENTIFIED BY :pswd_" + userName;
			}
		}
		if(host != null && !host.isEmpty()){
			res += "\n  " ;
			res += " USING '" + host + "'";
		}
		res += ";";		
		return res;
	}
	
	
	/**
	 * Returns "" when getSynonymDescriptor finds no synonym or fails; the time flag does not
	 * affect the result.
	 */
	public static String getSynonymDDL(Connection conn, String owner, String name, boolean time){
		PreparedStatement statement = null;
		String ddl = "";
		SynonymDescriptor sd = getSynonymDescriptor(conn, owner, name);
		if(sd != null) ddl = getSynonymDDL(sd);
		return ddl;
	}
	
	/**
	 * Reads one synonym's target, owner, name and link into a descriptor, or returns null when no
	 * row matches or any step fails. The dba_ views are queried first; a failure in binding or
	 * executing switches to the matching all_ views. Errors are logged, not thrown.
	 */
	public static SynonymDescriptor getSynonymDescriptor(Connection conn, String owner, String name){
		PreparedStatement statement = null;
		int ver = AbstractDBMExtractionHandler.getOracleVersionInt(conn);
		ver = 11;
		ResultSet rs = null;
		try {
			boolean failed = false;
			String sql = "";
			if(ver >= 12){
				sql = "select s.owner, s.synonym_name, s.table_owner, s.table_name, s.db_link\n , o.editionable \n" + (ver > 12 ? " , o.sharing\n" : "" ) + 
							" from dba_synonyms s, dba_objects o\n where \n s.owner = o.owner and s.synonym_name = o.object_name and s.owner = ? \n and s.synonym_name = ? and o.object_type = 'SYNONYM'";
			}else{
				sql = "select s.owner, s.synonym_name, s.table_owner, s.table_name, s.db_link\n from dba_synonyms s\n where s.owner = ?  and s.synonym_name = ? ";
			}
			statement = conn.prepareStatement(sql);
			try{
				statement.setString(1, owner);
				statement.setString(2, name);
				rs = statement.executeQuery();
			}catch(Exception e){
				failed = true;
			}
			if(failed){
				if(statement != null) {
					try{
						statement.close();
					}catch(Exception ee){
						Logger.error(ee);
					}
				}
				sql = "";
				if(ver >= 12){
					sql = "select s.owner, s.synonym_name, s.table_owner, s.table_name, s.db_link\n , o.editionable \n" + (ver > 12 ? " , o.sharing\n" : "" ) + 
								" from all_synonyms s, all_objects o\n where \n s.owner = o.owner and s.synonym_name = o.object_name and s.owner = ? \n and s.synonym_name = ? and o.object_type = 'SYNONYM'";
				}else{
					sql = "select s.owner, s.synonym_name, s.table_owner, s.table_name, s.db_link\n from all_synonyms s\n where s.owner = ?  and s.synonym_name = ? ";
				}
				statement = conn.prepareStatement(sql);
				rs = null;
				try{
					statement.setString(1, owner);
					statement.setString(2, name);
					rs = statement.executeQuery();
				}catch(Exception e){
					failed = true;
				}
			} 
			// rs stays null when the fallback query also fails, in which case the method falls
			// through to return null.
			if(rs != null){
				try{
					if (rs.next()) {
						SynonymDescriptor sd = new SynonymDescriptor();
						sd.name = name;
						sd.owner = owner;
						sd.towner = rs.getString(3); 
						sd.tname = rs.getString(4);
						sd.db_link = rs.getString(5); 
						// Column 6 holds editionable and column 7 holds sharing only when those
						// columns were added to the SELECT, which is why reading them depends on
						// the same version checks as the query text.
						if(ver >= 12){
							sd.editionable = rs.getString(6);
							if(ver > 12){
								sd.sharing = rs.getString(7);
							}
						}
						return sd;
					}
					return null; // synonym doesn't exist
				}catch(Exception ee){
					Logger.error_("SchemaDDLGenerator.SynonymDescriptor", ee);
				}finally{
					// The result set is closed here and again by Closeables.close in the outer
					// finally.
					rs.close();
				}
			}

		} catch (Exception e) {
			Logger.error(e);
		} finally {
			Closeables.close(rs);
			if(statement != null){
				try{
					statement.close();			   
				}catch (SQLException e) {
					Logger.error_("SchemaDDLGenerator.SynonymDescriptor", e);
				}
			}
		}
		return null;
	}
	
	private static String getSynonymDDL(SynonymDescriptor sd){
		return getSynonymDDL(sd.owner, sd.name, sd.towner, sd.tname, sd.db_link, sd.editionable, sd.sharing);
	}
	
	/**
	 * Builds the synonym statement. For example, owner "APP", name "S", target "T_OWN"."EMP", with
	 * no link, editionable or sharing value, gives "CREATE OR REPLACE SYNONYM APP.S", a new line,
	 * then "    FOR T_OWN.EMP;".
	 */
	private static String getSynonymDDL(String owner, String name, String towner, String tname, String db_link, String editionable, String sharing) {
		String res = "CREATE OR REPLACE";
		// A null editionable adds nothing; "Y" in any case gives EDITIONABLE, and any other value
		// gives NONEDITIONABLE.
		if(editionable != null){
			res +=  ("Y".equalsIgnoreCase(editionable) ? " EDITIONABLE" : " NONEDITIONABLE");
		}
		if("PUBLIC".equalsIgnoreCase(owner)){
			res += " PUBLIC";
		}
		// Public synonyms drop the owner prefix from the name, since the owner is "PUBLIC".
		res += " SYNONYM " + ("PUBLIC".equalsIgnoreCase(owner) ? "" : (owner + "." )) + name + "\n   " ;
		if(sharing != null) {
			// Any sharing value that starts with "METADATA" gives SHARING = METADATA; every other
			// non-null value gives SHARING = NONE.
			if(sharing.startsWith("METADATA")) {
				res += " SHARING = METADATA";
			} else {
				res += " SHARING = NONE";
			}
		}
		res += " FOR " + towner + "." + tname;
		// A null or empty db_link adds no "@link" suffix.
		if(db_link != null && !db_link.isEmpty()){ 
			res += " @" + db_link;
		}
		res += ";";		
		return res;
	}

	/**
	 * Plain holder filled by getSynonymDescriptor and read by getSynonymDDL; editionable and
	 * sharing stay null unless those columns were read.
	 */
	public static class SynonymDescriptor{
		public String owner;
		public String name;
		public String towner;
		public String tname;
		public String db_link;
		public String editionable;
		public String sharing;
	}

	/**
	 * Copies Boolean flags from the options map into the design's Settings; a missing key leaves
	 * the setting unchanged. Values must be Boolean, since each is cast directly and a value of
	 * another type throws ClassCastException.
	 */
	private void processOptions(Map options, Design design){
		Settings settings = design.getSettings();
		
		Boolean val = (Boolean)options.get("partitions");
		if(val != null) settings.setImportPartitions(val);
		val = (Boolean)options.get("types");
		// Any explicit "types" value, true or false, also turns off the scan for used structured
		// types.
		if(val != null) {
			settings.setImportObjectTypes(val);
			settings.setScanForUsedStructuredTypes(false);
		}
		val = (Boolean)options.get("triggers");
		if(val != null) settings.setImportTriggers(val);
		val = (Boolean)options.get("spatial");
		if(val != null) settings.setImportSpatialProperties(val);
		val = (Boolean)options.get("storage");
		if(val != null) settings.setIncludeStorageInDDL(val);
		val = (Boolean)options.get("systemNames");
		if(val != null) settings.setIncludeSystemNames(val);
		val = (Boolean)options.get("comments");
		// One "comments" flag drives both importing comments and generating them in the DDL.
		if(val != null) {
			settings.setGenerateCommentsInRDBMS(val);
			settings.setImportCommentsInRDBMS(val);
		}
		val = (Boolean)options.get("quoted");
		if(val != null) settings.setUseQuotedIdentifiers(val);
	    
		
		val = (Boolean)options.get("redact");
		if(val != null) settings.setIncludeRedactionInDDL(val);
		val = (Boolean)options.get("tsdp");
		if(val != null) settings.setIncludeTSDPInDDL(val);
		val = (Boolean)options.get("supplog");
		if(val != null) settings.setIncludeSupplementalLogInDDL(val);
		val = (Boolean)options.get("prompt");
		if(val != null) settings.setIncludePromptInDDL(val);
		val = (Boolean)options.get("logging");
		if(val != null) settings.setIncludeLoggingInDDL(val);
		val = (Boolean)options.get("tablespace");
		if(val != null) settings.setIncludeTablespaceInDDL(val);
		val = (Boolean)options.get("showschema");
		if(val != null) settings.setIncludeSchemaInDDL(val);
		
		val = (Boolean)options.get("tables");
		if(val != null) settings.setImportTables(val);
		val = (Boolean)options.get("mviews");
		if(val != null) settings.setImportMViews(val);
		val = (Boolean)options.get("mvlogs");
		if(val != null) settings.setImportMVLogs(val);
		val = (Boolean)options.get("indexes");
		if(val != null) settings.setImportIndexes(val);
		val = (Boolean)options.get("syn");
		if(val != null) settings.setImportSynonyms(val);
		val = (Boolean)options.get("psyn");
		if(val != null) settings.setImportPublicSynonyms(val);
		val = (Boolean)options.get("constraints");
		if(val != null) settings.setImportConstraints(val);
		val = (Boolean)options.get("bytesize");
		if(val != null) settings.setShowByteCharInDDL(val);
		
	}
	
	/**
	 * Collects the objects to import from every listed schema, one handler query per enabled
	 * option, appended in a fixed order: object types, clusters, tables, views, materialized view
	 * logs, dimensions, sequences, functions, procedures, packages, synonyms. A key counts as
	 * enabled only when present and true. An exception is logged and the objects gathered so far
	 * are returned.
	 */
	private List getObjectToImport(Connection conn, DBMExtractionHandlerOracle handler, List<String> schemas, Map options, boolean separateMV){
		List objects = new ArrayList();
		List list = new ArrayList();
		for(String sch: schemas){
			list.add(new DBObject(true, sch));
		}
		
		try{
			Boolean val = (Boolean)options.get("types");
			if(val != null && val){
				objects.addAll(handler.getDBObjects(conn, list, "OBJECT"));
			} 
			
			val = (Boolean)options.get("clust");
			if(val != null && val) {
				objects.addAll(handler.getDBObjects(conn, list, "CLUSTER"));
			} 
		
			val = (Boolean)options.get("tables");	
			Boolean mval = (Boolean)options.get("mviews");
			// Without separateMV, the TABLE query runs when either tables or materialized views
			// are wanted; with it, materialized views come from their own getMViews query.
			if(!separateMV){
				if((val != null && val) || (mval != null && mval)) {
					objects.addAll(handler.getDBObjects(conn, list, "TABLE"));
				}
			}else{
				 if(val != null && val){
					 objects.addAll(handler.getDBObjects(conn, list, "TABLE"));
				 }
				if(mval != null && mval) {
					objects.addAll(handler.getMViews(conn, list));
				}				
			}
			
			val = (Boolean)options.get("views");	
			if(val != null && val) {
				objects.addAll(handler.getDBObjects(conn, list, "VIEW"));
			}
			
			val = (Boolean)options.get("mvlogs");	
			if(val != null && val) {
				objects.addAll(handler.getDBObjects(conn, list, "MATERIALIZED_VIEW_LOG"));
			}		
						
			val = (Boolean)options.get("dim");	
			if(val != null && val) {
				objects.addAll(handler.getDBObjects(conn, list, "DIMENSION"));
			}
			
			val = (Boolean)options.get("seq");	
			if(val != null && val) {
				objects.addAll(handler.getDBObjects(conn, list, "SEQUENCE"));
			}
			
			val = (Boolean)options.get("func");	
			if(val != null && val) {
				objects.addAll(handler.getDBObjects(conn, list, "FUNCTION"));
			}
			
			val = (Boolean)options.get("proc");	
			if(val != null && val) {
				objects.addAll(handler.getDBObjects(conn, list, "PROCEDURE"));
			}
			
			val = (Boolean)options.get("pack");	
			if(val != null && val) {
				objects.addAll(handler.getDBObjects(conn, list, "PACKAGE"));
			}
			
			
			val = (Boolean)options.get("syn");	
			Boolean pval = (Boolean)options.get("psyn");
			// Private and public synonyms come from the same SYNONYM query, run when either flag
			// is true.
			if((val != null && val) || (pval != null && pval)) {
				objects.addAll(handler.getDBObjects(conn, list, "SYNONYM"));
			}
		
		}catch(Exception e){
			Logger.error(e);
		}
		return objects;
	}
	
	/**
	 * Builds a new Design with logical types loaded, one relational design and importing and
	 * loading modes set. With allDetails false, partitions, triggers, structured-type scanning,
	 * spatial properties and secondary tables are all turned off. With allDetails true, partitions
	 * and scanning are on and triggers and spatial follow the arguments. Secondary tables are off
	 * in both cases.
	 */
	static Design getDesign(boolean allDetails, boolean triggers, boolean spatial) {
		Design des = new Design();
        LogicalDataTypesReader lr = new LogicalDataTypesReader();
        lr.recreateLogicalTypes(des);
    	RelationalDesign relModel = des.addRelationalDesign();
		
		des.setRelationalDesign(relModel);
		des.setPropagatePKChahges(false);
		des.setImporting(true);
		des.setLoading(true);
		Settings s = des.getSettings();
    	if(!allDetails){
    		s.setImportPartitions(false);
    		s.setImportTriggers(false);
    		s.setScanForUsedStructuredTypes(false);
    		s.setImportSpatialProperties(false);
    		s.setImportSecondaryTables(false);
    	}else{
    		s.setImportPartitions(true);
    		s.setImportTriggers(triggers);
    		s.setScanForUsedStructuredTypes(true);
    		s.setImportSpatialProperties(spatial);
    		s.setImportSecondaryTables(false);
    	}
    	return des;
	}
}
