/*
 * Reads MLE JavaScript environment and module metadata from Oracle dictionary views and turns it
 * into import and export dependency data for tooling. Each public entry point picks the DBA_ or
 * ALL_ views through isDBA and loads the starting module, or the supplied code, as a
 * ModuleMetadataWrapper. It then maps import names to owner and name pairs through the
 * environment's import view and pulls in the imported modules with loadImportedModules.
 * resolveFunctionParameters fills parameter and return types from the procedure argument views,
 * and resolve copies each target's exports into its importers and drops the satisfied nodes from
 * the not-resolved lists. Results come back as JSON strings, as TypeScript-style ambient module
 * declarations, or, through generate, as MLEEnvironment property objects; errors are logged and an
 * empty JSON shape is returned.
 */
package oracle.dbtools.crest.imports.metadata.mle_js;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.crest.imports.Token;
import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.imports.metadata.RequestManager;
import oracle.dbtools.crest.model.PropertiesObject;
import oracle.dbtools.mle_js.AntlrAstParser;
import oracle.dbtools.mle_js.ExpNode;
import oracle.dbtools.mle_js.MLEConstants;
import oracle.dbtools.mle_js.MLEEnvironment;
import oracle.dbtools.mle_js.MLEJS_Util;
import oracle.dbtools.mle_js.ModuleMetadata;
import oracle.dbtools.mle_js.RequestProcessing;

/**
 * Declares no instance fields. Every method works only on the connection, lists and maps it is
 * given, plus isDBA from the superclass.
 */
public class MOHEnvironment extends MOHMlejsHandler implements MLEConstants {

	/**
	 * Type tag that generate compares case-insensitively to pick which selected objects are
	 * environments.
	 */
	public static final String OBJECT_TYPE = "ENVIRONMENT";

	/**
	 * Environment views. The DBA_ view is used when isDBA reports DBA access; otherwise the ALL_
	 * view limits results to objects the current user can see.
	 */
	public static final String DBA_TABLE = "SYS.DBA_MLE_ENVS";
	public static final String ALL_TABLE = "SYS.ALL_MLE_ENVS";
	
	
	/**
	 * Import views: one row per import name of an environment, together with the module owner and
	 * name it maps to. Every resolution step reads import names from here.
	 */
	public static final String DBA_IMP_TABLE = "SYS.DBA_MLE_ENV_IMPORTS";
	public static final String ALL_IMP_TABLE = "SYS.ALL_MLE_ENV_IMPORTS";
	
	public MOHEnvironment(DBMExtractionHandlerMLE_JS dbmeHandler) {
		super(dbmeHandler);
	}
	

	/**
	 * For each selected object typed ENVIRONMENT, fetches its language options and then its
	 * imports, and returns one MLEEnvironment per environment found. Schema and name are bound
	 * exactly as given, so they must match the stored case. An environment with no row is skipped.
	 * An error on one object is printed and the loop moves on. If the import query fails, the
	 * environment is still added, carrying whatever imports were read before the failure.
	 */
	@Override
	public List<PropertiesObject> generate(Connection conn, List<DBObject> selectedObjects) throws Exception {
		// Decided once per call, so the environment query and the import query read the same view
		// family.
		boolean dba = isDBA(conn);	
		String sql = getSQL(dba);
		
		String sqlimp = getSQLImp(dba);
		List<PropertiesObject> res = new ArrayList<PropertiesObject>();
		try {
			for (DBObject dbo : selectedObjects) {
				if (OBJECT_TYPE.equalsIgnoreCase(dbo.getType())) {
					try (PreparedStatement cs = conn.prepareStatement(sql)) {
						
						String schema = dbo.getSchema();
						String name = dbo.getName();
						
						cs.setString(1, schema);
						cs.setString(2, name);
						
						try (ResultSet rs = cs.executeQuery()) {
							
							// Only the first row is read; its single column is the language
							// options text.
							if (rs.next()) {
								String options = rs.getString(1);
								
								MLEEnvironment mod = new MLEEnvironment();
								mod.setProperty("ENV_OWNER", schema);
								mod.setProperty("ENV_NAME", name);
								
								mod.setProperty("LANGUAGE_OPTIONS", options);
								
								try (PreparedStatement ps = conn.prepareStatement(sqlimp)) {
									
									ps.setString(1, schema);
									ps.setString(2, name);
									
									try (ResultSet rs2 = ps.executeQuery()) {

										// Each import row becomes an EnvImport child, in the order
										// the database returns rows, since the query has no ORDER
										// BY.
										while (rs2.next()) {
											
											String import_name = rs2.getString(1);
											String module_owner = rs2.getString(2);
											String module_name = rs2.getString(3);

											MLEEnvironment.EnvImport imp = new MLEEnvironment.EnvImport();
											imp.setProperty("IMPORT_NAME", import_name);
											imp.setProperty("MODULE_OWNER", module_owner);
											imp.setProperty("MODULE_NAME", module_name);
											mod.addImportt(imp);
										}

									}
								}catch (Exception e) {e.printStackTrace();}

								res.add(mod);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}					
			}
		} catch (Throwable e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
		return res;
	}



	/**
	 * The two placeholders are bound as owner first, then environment name.
	 */
	String getSQL(boolean dba) {
		String sql = "select language_options from " + (dba ? DBA_TABLE : ALL_TABLE) + " \n where env_owner = ? and env_name = ?";
		return sql;
	}
	
	/**
	 * Same filter over the import view. Columns come back as import name, module owner and module
	 * name, in the positions that generate reads.
	 */
	String getSQLImp(boolean dba) {
		String sql = "select import_name, module_owner, module_name from " + (dba ? DBA_IMP_TABLE : ALL_IMP_TABLE) + " \n where env_owner = ? and env_name = ?";
		return sql;
	}

	/**
	 * Loads every module the environment imports in one join of the import view with the module
	 * view, so no transitive loading through loadImportedModules happens here. It attaches
	 * parameter types, resolves the set, and returns it as JSON. Any error yields the empty items
	 * object.
	 */
	public String getEnvironmentDependencies(Connection conn, String env_owner, String env_name, RequestManager.ContentWrapper cw) {		

		boolean dba = isDBA(conn);
		
		// Columns by position: 1 module owner, 2 module name, 3 import name, 4 stored metadata
		// CLOB, 5 module source BLOB. The loop below reads them in that order.
		String modSQL = "select i.module_owner, i.module_name, I.IMPORT_NAME, m.metadata,m.module  from \r\n"
				+ ((dba) ? (" " + DBA_IMP_TABLE + " i, SYS.DBA_MLE_MODULES m ") : (" " + ALL_IMP_TABLE + " i, SYS.ALL_MLE_MODULES m "))
				+ " \r\nwhere \r\n" 
				+ "I.ENV_OWNER = ? and I.ENV_NAME = ? and \r\n" 
				+ "i.MODULE_OWNER = M.MODULE_OWNER and I.MODULE_NAME = M.MODULE_NAME";

		List<ModuleMetadata.ModuleMetadataWrapper> res = new ArrayList<ModuleMetadata.ModuleMetadataWrapper>();
		
		try {			
			try (PreparedStatement cs = conn.prepareStatement(modSQL)) {

				String schema = env_owner;
				String name = env_name;

				cs.setString(1, schema);
				cs.setString(2, name);

				try (ResultSet rs = cs.executeQuery()) {

					// Each joined row becomes a wrapper carrying its import name, so resolve can
					// find it by the name other modules import it under.
					while (rs.next()) {
						ModuleMetadata.ModuleMetadataWrapper wr = new ModuleMetadata.ModuleMetadataWrapper();
						
						wr.module_owner = rs.getString(1);
						wr.module_name = rs.getString(2);

						wr.import_name = rs.getString(3);

						ModuleMetadata metadata = null;

						String meta = null;

						List<String> lines = new ArrayList<String>();


						// Stored JSON metadata is tried first. The source is parsed only when the
						// CLOB is null or yields no metadata.
						Clob clob = rs.getClob(4);
						boolean codeIncluded = false;

						if (clob!=null) {

							// getSubString is 1-based, and the length cast to int reads the whole
							// CLOB as one string.
							meta = clob.getSubString(1, (int)clob.length());
	        				metadata = AntlrAstParser.getModuleMetaDataFromJSON(meta);

						}

						Blob blob = rs.getBlob(5);
						String module = null;

						if (blob!=null) {
							module = MLEJS_Util.blobToString(blob);
							if (metadata == null) {
								metadata = AntlrAstParser.getModuleMetadataFromJS(module);
								codeIncluded = true;								
							}
						}

						// A module whose metadata cannot be obtained is left out of res, so it
						// cannot satisfy any import during resolve.
						if (metadata!=null) {

							if (!codeIncluded && module != null) {	
								module.lines().forEach(line -> {lines.add(line + System.lineSeparator());});								
								addFunctionsCode(metadata, lines);
							}

							wr.metadata = metadata;
							res.add(wr);

						}
					}
					
				}
			
				// Order matters: types are attached to export nodes before resolve clones those
				// nodes into importers, so the copies carry the types.
				resolveFunctionParameters(res, conn, dba);
				resolve(res);
				
				return toJsonString(res);
			}
			
		}catch (Throwable e){
			if (cw!=null) {
				cw.logError("MOHEnvironment.getEnvironmentDependencies", e);
			}else {
				e.printStackTrace();
			}			
		}

		return "{\"items\":[]}";
		

	}
	
	static void addFunctionsCode(ModuleMetadata metadata, List<String> lines) {
	}
	
	
	/**
	 * Maps each import name of the environment to its module owner and name. A later row with the
	 * same import name overwrites an earlier one. Hashtable rejects null keys, so a null import
	 * name throws; the catch then returns whatever was collected before it. Callers treat an empty
	 * map as nothing to load.
	 */
	public Map<String, ModuleName> getEnvImportsMap(Connection conn, String env_owner, String env_name, RequestManager.ContentWrapper cw, boolean dba) {
		Map<String, ModuleName> map = new Hashtable<String, ModuleName>();
		String sql = "select import_name, module_owner, module_name from \r\n" + (dba ? " " + DBA_IMP_TABLE + " " : " " + ALL_IMP_TABLE + " ") + " where ENV_OWNER = ? and ENV_NAME = ?";
		try {
			try (PreparedStatement ps = conn.prepareStatement(sql)) {

				String schema = env_owner;
				String name = env_name;
				ps.setString(1, schema);
				ps.setString(2, name);

				try (ResultSet rs = ps.executeQuery()) {
					
					// Each row yields one entry; the import name is the key and is not stored in
					// the ModuleName.
					while (rs.next()) {
						ModuleName mn = new ModuleName();
						String imp_name = rs.getString(1);
						mn.owner = rs.getString(2);
						mn.name = rs.getString(3);
						map.put(imp_name, mn);
					}

				}
			}
		} catch (Throwable e) {
			if (cw != null) {
				cw.logError("MOHEnvironment.getModuleDependencies", e);
			} else {
				e.printStackTrace();
			}
		}
		
		return map;
	}

	/**
	 * Picks the environment that imports the given module and, among those, the one with the most
	 * imports overall. Example: if E1 imports 3 modules including M and E2 imports 5 including M,
	 * the group counts are 3 and 5, and E2 is returned. Ties are decided by the database. Returns
	 * null when no environment imports the module or when the query fails.
	 */
	public ModuleName getEnvForModule(Connection conn, String module_owner, String module_name, RequestManager.ContentWrapper cw, boolean dba) {
		String sql = "select i.ENV_OWNER, i.ENV_NAME, count(*) from \r\n"
				+ (dba ? (" " + DBA_IMP_TABLE + " ") : (" " + ALL_IMP_TABLE + " ")) + " I "
				+ " where exists (select 1 from \r\n"
				+ (dba ? " " + DBA_IMP_TABLE + " " : " " + ALL_IMP_TABLE + " ")
				+ " s \r\n" 
				+ "  where s.MODULE_OWNER = ? and s.MODULE_NAME = ?  and  I.ENV_OWNER = S.ENV_OWNER and I.ENV_NAME = S.ENV_NAME )\r\n"
				+ " group by ENV_OWNER, ENV_NAME order by 3 desc fetch next 1 rows only";
		try {
			try (PreparedStatement ps = conn.prepareStatement(sql)) {
				ps.setString(1, module_owner);
				ps.setString(2, module_name);
				
				try (ResultSet rs = ps.executeQuery()) {
										
					// The query ends with fetch next 1 rows only, so at most one row comes back.
					if (rs.next()) {
						ModuleName mn = new ModuleName();						
						mn.owner = rs.getString(1);
						mn.name = rs.getString(2);
						return mn;
					}
				}
			}
		} catch (Throwable e) {
			if (cw != null) {
				cw.logError("MOHEnvironment.getModuleDependencies", e);
			} else {
				e.printStackTrace();
			}
		}
		
		return null;
		
	}		

	/**
	 * Loads the named module and, if it still has unresolved nodes, loads every module it reaches
	 * through the environment's imports, then resolves the whole set and returns it as JSON. When
	 * env_name is null or empty, the environment is chosen by getEnvForModule. The root is
	 * expanded only if it appears among the environment's own imports, because its import name
	 * comes from a reverse lookup. Otherwise the JSON holds the root alone.
	 */
	public String getModuleDependencies(Connection conn, String module_owner, String module_name, String env_owner, String env_name, RequestManager.ContentWrapper cw) {

		boolean dba = isDBA(conn);
		
		// The CASE returns the source only when metadata is null, so the BLOB is fetched just for
		// modules that have to be parsed.
		String modSQL = "select metadata, case when metadata is null then module end as module from \r\n"
				+ (dba ? " SYS.DBA_MLE_MODULES " : " SYS.ALL_MLE_MODULES ")
				+ "\r\n where module_owner = ? and module_name = ?";
		
		List<ModuleMetadata.ModuleMetadataWrapper> res = new ArrayList<ModuleMetadata.ModuleMetadataWrapper>();
		
		String e_owner = env_owner;
		String e_name = env_name;

		// Only the name is tested. If the lookup fails, e_name stays empty or null and import
		// loading below is skipped.
		if (e_name==null || e_name.isEmpty()) {
			ModuleName mn = getEnvForModule(conn, module_owner, module_name, cw, dba);
			if (mn != null) {
				e_owner = mn.owner;
				e_name = mn.name;
			}

		}
		
		try {			
			try (PreparedStatement ps = conn.prepareStatement(modSQL)) {
				ps.setString(1, module_owner);
				ps.setString(2, module_name);
								
				ModuleMetadata metadata = null;
				ModuleMetadata.ModuleMetadataWrapper wr = new ModuleMetadata.ModuleMetadataWrapper();
				
				try (ResultSet rs = ps.executeQuery()) {
					
					// If the module does not exist, res stays empty and metadata null, so the
					// method returns an items array with no entries.
					if (rs.next()) {
						
						wr.module_owner = module_owner;
						wr.module_name = module_name;

						String meta = null;

						List<String> lines = new ArrayList<String>();


						Clob clob = rs.getClob(1);
						boolean codeIncluded = false;

						if (clob!=null) {

							meta = clob.getSubString(1, (int)clob.length());
	        				metadata = AntlrAstParser.getModuleMetaDataFromJSON(meta);

						}

						Blob blob = rs.getBlob(2);
						String module = null;

						if (blob!=null) {
							module = MLEJS_Util.blobToString(blob);
							if (metadata == null) {
								metadata = AntlrAstParser.getModuleMetadataFromJS(module);
								codeIncluded = true;
							}
						}
						
						if (metadata!=null) {
							
							if (!codeIncluded && module != null) {	
								
								module.lines().forEach(line -> {lines.add(line + System.lineSeparator());});
								
								addFunctionsCode(metadata, lines);

							}
							
							wr.metadata = metadata;
							res.add(wr);

						}			
					}
					
				}

				// Imports are loaded only when an environment is known and the root has something
				// left to resolve.
				if (e_name!=null && e_owner!=null && metadata!=null && metadata.getNotResolved().size()>0) {
					
					Map<String, ModuleName> imps = getEnvImportsMap(conn, e_owner, e_name, cw, dba);
					
					if (imps.size()>0) {

						Map<String, ModuleMetadata.ModuleMetadataWrapper> modules = new Hashtable<String, ModuleMetadata.ModuleMetadataWrapper>();
						
						String imp_name = getImportName(imps, module_owner, module_name);
						
						if (imp_name!=null) {
							
							wr.import_name = imp_name;
							// Seeding modules with the root stops loadImportedModules from loading
							// it again when another module imports it back.
							modules.put(wr.import_name, wr);

							// The same prepared statement is reused for every imported module;
							// only its two bind parameters change.
							loadImportedModules(ps, res, modules, imps, wr, env_owner, env_name, cw);

						}
					}
				}
				resolveFunctionParameters(res, conn, dba);
				resolve(res);
				
				return toJsonString(res);
			}
		}catch (Throwable e) {
			if (cw!=null) {
				cw.logError("MOHEnvironment.getModuleDependencies", e);
			}else {
				e.printStackTrace();
			}			
		}

		return "{\"items\":[]}";

	}

	/**
	 * Runs the same loading steps as getModuleDependencies but returns a pretty-printed JSON array
	 * of module names. The root comes first, followed by each module the loaded set refers to,
	 * sorted and de-duplicated by owner.name. resolve is not called, so every import and
	 * export-from node is still in the not-resolved lists that getDependenciesList reads.
	 */
	public String getModuleDependenciesList(Connection conn, String module_owner, String module_name, String env_owner, String env_name, RequestManager.ContentWrapper cw) {

		boolean dba = isDBA(conn);
		
		String modSQL = "select metadata, case when metadata is null then module end as module from \r\n"
				+ (dba ? " SYS.DBA_MLE_MODULES " : " SYS.ALL_MLE_MODULES ")
				+ "\r\n where module_owner = ? and module_name = ?";
		
		List<ModuleMetadata.ModuleMetadataWrapper> res = new ArrayList<ModuleMetadata.ModuleMetadataWrapper>();
		
		String e_owner = env_owner;
		String e_name = env_name;

		
		if (e_name==null || e_name.isEmpty()) {
			ModuleName mn = getEnvForModule(conn, module_owner, module_name, cw, dba);
			if (mn != null) {
				e_owner = mn.owner;
				e_name = mn.name;
			}

		}
		
		try {			
			try (PreparedStatement ps = conn.prepareStatement(modSQL)) {
				ps.setString(1, module_owner);
				ps.setString(2, module_name);
				
								
				ModuleMetadata metadata = null;
				ModuleMetadata.ModuleMetadataWrapper wr = new ModuleMetadata.ModuleMetadataWrapper();
				
				try (ResultSet rs = ps.executeQuery()) {
					
					if (rs.next()) {
						
						wr.module_owner = module_owner;
						wr.module_name = module_name;

						String meta = null;

						List<String> lines = new ArrayList<String>();


						Clob clob = rs.getClob(1);
						boolean codeIncluded = false;

						if (clob!=null) {

							meta = clob.getSubString(1, (int)clob.length());
	        				metadata = AntlrAstParser.getModuleMetaDataFromJSON(meta);

						}

						Blob blob = rs.getBlob(2);
						String module = null;

						if (blob!=null) {
							module = MLEJS_Util.blobToString(blob);
							if (metadata == null) {
								metadata = AntlrAstParser.getModuleMetadataFromJS(module);
								codeIncluded = true;
							}
						}
						
						if (metadata!=null) {
							
							if (!codeIncluded && module != null) {	
								
								module.lines().forEach(line -> {lines.add(line + System.lineSeparator());});
								
								addFunctionsCode(metadata, lines);

							}
							
							wr.metadata = metadata;
							res.add(wr);

						}			
					}
					
				}
	
				if (e_name!=null && e_owner!=null && metadata!=null && metadata.getNotResolved().size()>0) {
					
					Map<String, ModuleName> imps = getEnvImportsMap(conn, e_owner, e_name, cw, dba);
					
					if (imps.size()>0) {

						Map<String, ModuleMetadata.ModuleMetadataWrapper> modules = new Hashtable<String, ModuleMetadata.ModuleMetadataWrapper>();
						
						String imp_name = getImportName(imps, module_owner, module_name);
						
						if (imp_name!=null) {
							
							wr.import_name = imp_name;
							modules.put(wr.import_name, wr);

							loadImportedModules(ps, res, modules, imps, wr, env_owner, env_name, cw);

						}
					}
				}

				// Dependencies are gathered from all loaded wrappers, root included, so the list
				// covers modules reached transitively, not only direct imports.
				List<ModuleName> deps = getDependenciesList(res);
				
				ModuleName mn = new ModuleName();
				
				mn.owner = wr.module_owner;
				mn.name = wr.module_name;
				mn.import_name = wr.import_name;
				
				// The root is inserted at index 0 after sorting, so it leads even when its
				// owner.name sorts later. If no module row was found, this entry has null owner
				// and name.
				deps.add(0, mn);
				
				// Jackson writes each ModuleName through its public fields owner, name and
				// import_name.
				ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();

				String json = ow.writeValueAsString(deps);
				
				return json;
			}
		}catch (Throwable e) {
			if (cw!=null) {
				cw.logError("MOHEnvironment.getModuleDependencies", e);
			}else {
				e.printStackTrace();
			}			
		}

		return "{\"items\":[]}";

	}
	
	/**
	 * Runs the same loading and resolution as getModuleDependencies but returns only the root
	 * module's exports. resolveExportImportedItems and resolveExportImportedNameSpace append to
	 * the exporting module's list, so re-exports from imported modules appear here with their
	 * source schema and module set. A missing module yields an empty exports list.
	 */
	public String getModuleExports(Connection conn, String module_owner, String module_name, String env_owner, String env_name, RequestManager.ContentWrapper cw) {

		boolean dba = isDBA(conn);
		
		String modSQL = "select metadata, case when metadata is null then module end as module from \r\n"
				+ (dba ? " SYS.DBA_MLE_MODULES " : " SYS.ALL_MLE_MODULES ")
				+ "\r\n where module_owner = ? and module_name = ?";
		
		List<ModuleMetadata.ModuleMetadataWrapper> res = new ArrayList<ModuleMetadata.ModuleMetadataWrapper>();
		
		String e_owner = env_owner;
		String e_name = env_name;

		if (e_name==null || e_name.isEmpty()) {
			ModuleName mn = getEnvForModule(conn, module_owner, module_name, cw, dba);
			if (mn != null) {
				e_owner = mn.owner;
				e_name = mn.name;
			}

		}
		
		try {			
			try (PreparedStatement ps = conn.prepareStatement(modSQL)) {
				ps.setString(1, module_owner);
				ps.setString(2, module_name);
								
				ModuleMetadata metadata = null;
				ModuleMetadata.ModuleMetadataWrapper wr = new ModuleMetadata.ModuleMetadataWrapper();
				
				try (ResultSet rs = ps.executeQuery()) {
					
					if (rs.next()) {
						
						wr.module_owner = module_owner;
						wr.module_name = module_name;

						String meta = null;

						List<String> lines = new ArrayList<String>();


						Clob clob = rs.getClob(1);
						boolean codeIncluded = false;

						if (clob!=null) {

							meta = clob.getSubString(1, (int)clob.length());
	        				metadata = AntlrAstParser.getModuleMetaDataFromJSON(meta);

						}

						Blob blob = rs.getBlob(2);
						String module = null;

						if (blob!=null) {
							module = MLEJS_Util.blobToString(blob);
							if (metadata == null) {
								metadata = AntlrAstParser.getModuleMetadataFromJS(module);
								codeIncluded = true;
							}
						}
						
						if (metadata!=null) {
							
							if (!codeIncluded && module != null) {	
								
								module.lines().forEach(line -> {lines.add(line + System.lineSeparator());});
								
								addFunctionsCode(metadata, lines);

							}
							
							wr.metadata = metadata;
							res.add(wr);

						}			
					}
					
				}

				if (e_name!=null && e_owner!=null && metadata!=null && metadata.getNotResolved().size()>0) {
					
					Map<String, ModuleName> imps = getEnvImportsMap(conn, e_owner, e_name, cw, dba);
					
					if (imps.size()>0) {

						Map<String, ModuleMetadata.ModuleMetadataWrapper> modules = new Hashtable<String, ModuleMetadata.ModuleMetadataWrapper>();
						
						String imp_name = getImportName(imps, module_owner, module_name);
						
						if (imp_name!=null) {
							
							wr.import_name = imp_name;
							modules.put(wr.import_name, wr);

							loadImportedModules(ps, res, modules, imps, wr, env_owner, env_name, cw);

						}
					}
				}

				resolveFunctionParameters(res, conn, dba);
				resolve(res);
				
				// metadata is null when the module was not found or could not be parsed.
				if (metadata!=null) {
					
					return AntlrAstParser.toJsonMetadata("exports", metadata.getExports());
				}else {
					return AntlrAstParser.toJsonMetadata("exports", Collections.emptyList());
				}				
			}
		}catch (Throwable e) {
			if (cw!=null) {
				cw.logError("MOHEnvironment.getModuleExports", e);
			}else {
				e.printStackTrace();
			}			
		}
		return "{\"exports\":[]}";

	}
	

	/**
	 * Reads one module's exports with no environment: no imports are loaded and resolve is not
	 * run, so only what the module itself declares appears, typed from the argument views. If the
	 * module does not exist, metadata stays null, getExports throws, and the catch returns the
	 * empty exports object.
	 */
	public String getModuleOwnExports(Connection conn, String module_owner, String module_name, RequestManager.ContentWrapper cw) {

		boolean dba = isDBA(conn);
		
		String modSQL = "select metadata, case when metadata is null then module end as module from \r\n"
				+ (dba ? " SYS.DBA_MLE_MODULES " : " SYS.ALL_MLE_MODULES ")
				+ "\r\n where module_owner = ? and module_name = ?";
		
		List<ModuleMetadata.ModuleMetadataWrapper> res = new ArrayList<ModuleMetadata.ModuleMetadataWrapper>();
		
		
		try {			
			try (PreparedStatement ps = conn.prepareStatement(modSQL)) {
				ps.setString(1, module_owner);
				ps.setString(2, module_name);
								
				ModuleMetadata metadata = null;
				ModuleMetadata.ModuleMetadataWrapper wr = new ModuleMetadata.ModuleMetadataWrapper();
				
				try (ResultSet rs = ps.executeQuery()) {
					
					if (rs.next()) {
						
						wr.module_owner = module_owner;
						wr.module_name = module_name;

						String meta = null;

						List<String> lines = new ArrayList<String>();


						Clob clob = rs.getClob(1);
						boolean codeIncluded = false;

						if (clob!=null) {

							meta = clob.getSubString(1, (int)clob.length());
	        				metadata = AntlrAstParser.getModuleMetaDataFromJSON(meta);

						}

						Blob blob = rs.getBlob(2);
						String module = null;

						if (blob!=null) {
							module = MLEJS_Util.blobToString(blob);
							if (metadata == null) {
								metadata = AntlrAstParser.getModuleMetadataFromJS(module);
								codeIncluded = true;
							}
						}
						
						if (metadata!=null) {
							
							if (!codeIncluded && module != null) {	
								
								module.lines().forEach(line -> {lines.add(line + System.lineSeparator());});
								
								addFunctionsCode(metadata, lines);

							}
							
							wr.metadata = metadata;
							res.add(wr);

						}			
					}
					
				}
				
				resolveFunctionParameters(res, conn, dba);
			
				return AntlrAstParser.toJsonMetadata("exports", metadata.getExports());
			}
		}catch (Throwable e) {
			if (cw!=null) {
				cw.logError("MOHEnvironment.getModuleExports", e);
			}else {
				e.printStackTrace();
			}			
		}
		return "{\"exports\":[]}";

	}
	
	
	/**
	 * Reverse lookup from owner and name to import name, compared case-sensitively. When a module
	 * is mapped under several import names, the Hashtable's iteration order decides which one is
	 * returned. Returns null when the module is not imported.
	 */
	String getImportName(Map<String, ModuleName> map, String module_owner, String  module_name) {
		
		for (Map.Entry<String, ModuleName> node: map.entrySet()) {
			
			if (node.getValue().owner.equals(module_owner) 
					&& node.getValue().name.equals(module_name)) {
				
				return node.getKey();
			}
		}
		
		return null;
	}
	
	/**
	 * Parses the supplied source and delegates; a parse that yields null makes the overload return
	 * an empty imports object.
	 */
	public String getResolvedImports(Connection conn, String code, String env_owner, String env_name, RequestManager.ContentWrapper cw) {
		
		ModuleMetadata metadata = AntlrAstParser.getModuleMetadataFromJS(code);
		
		return getResolvedImports(conn, metadata, env_owner, env_name, cw);
	}

	/**
	 * Treats the supplied metadata as a module named Provided_jscode with no owner. It loads the
	 * environment modules this code imports and returns the code's imports after resolution, each
	 * stamped with the schema, module and types copied from the target's exports. Loading runs
	 * only when the code has unresolved imports and the environment has at least one import.
	 */
	public String getResolvedImports(Connection conn, ModuleMetadata metadata, String env_owner, String env_name, RequestManager.ContentWrapper cw) {

		boolean dba = isDBA(conn);
		
		String modSQL = "select metadata, case when metadata is null then module end as module from \r\n"
				+ (dba ? " SYS.DBA_MLE_MODULES " : " SYS.ALL_MLE_MODULES ")
				+ "\r\n where module_owner = ? and module_name = ?";

		List<ModuleMetadata.ModuleMetadataWrapper> res = new ArrayList<ModuleMetadata.ModuleMetadataWrapper>();
		
		String e_owner = env_owner;
		String e_name = env_name;

		try {
			
			if (metadata==null) {
				return "{\"imports\":[]}";
			}
			
			
			ModuleMetadata.ModuleMetadataWrapper wr = new ModuleMetadata.ModuleMetadataWrapper();
			
			wr.module_name = "Provided_jscode";
							

			Map<String, ModuleName> imps = getEnvImportsMap(conn, e_owner, e_name, cw, dba);
			// The import name equals the placeholder name, so the code can be seeded into modules
			// and found like any other module. With no owner, resolveFunctionParameters skips this
			// wrapper.
			wr.import_name = wr.module_name;
			
			wr.metadata = metadata;
			res.add(wr);
						
			if (metadata.getNotResolvedImports().size()>0 && imps.size()>0) {

				Map<String, ModuleMetadata.ModuleMetadataWrapper> modules = new Hashtable<String, ModuleMetadata.ModuleMetadataWrapper>();
				modules.put(wr.import_name, wr);

				// The statement is prepared only when loading is needed, and try-with-resources
				// closes it once the recursive loading finishes.
				try (PreparedStatement ps = conn.prepareStatement(modSQL)) {
					loadImportedModules(ps, res, modules, imps, wr, env_owner, env_name, cw);
				}
			}						
			resolveFunctionParameters(res, conn, dba);
			resolve(res);
			
			return AntlrAstParser.toJsonMetadata("imports", metadata.getImports());

		}catch (Throwable e) {
			if (cw!=null) {
				cw.logError("MOHEnvironment.getResolvedCodeMetadata", e);
				return "{\"imports\":[]}";
			}else {
				e.printStackTrace();
				return "{\"imports\":[]}";
			}			
		}

		
	}
	
	public String getModulesDeclarationForImports(Connection conn, String code, String env_owner, String env_name, RequestManager.ContentWrapper cw) {
		
		ModuleMetadata metadata = AntlrAstParser.getModuleMetadataFromJS(code);

		return getModulesDeclarationForImports(conn, metadata, env_owner, env_name, cw);	
	}

	/**
	 * Builds ambient module declarations for every environment module reachable from the supplied
	 * code, for use in code completion. It returns a JSON object with a uri_part and a modules
	 * string, each passed through RequestProcessing.encode. A null parse result gives "{}", and so
	 * does any error.
	 */
	public String getModulesDeclarationForImports(Connection conn, ModuleMetadata metadata, String env_owner, String env_name, RequestManager.ContentWrapper cw) {

		boolean dba = isDBA(conn);
		
		String modSQL = "select metadata, case when metadata is null then module end as module from \r\n"
				+ (dba ? " SYS.DBA_MLE_MODULES " : " SYS.ALL_MLE_MODULES ")
				+ "\r\n where module_owner = ? and module_name = ?";

		List<ModuleMetadata.ModuleMetadataWrapper> res = new ArrayList<ModuleMetadata.ModuleMetadataWrapper>();
		
		String e_owner = env_owner;
		String e_name = env_name;

		try {
			
			if (metadata==null) {
				return "{}";
			}
							
			ModuleMetadata.ModuleMetadataWrapper wr = new ModuleMetadata.ModuleMetadataWrapper();			
			wr.module_name = "Provided_jscode";
							
			Map<String, ModuleName> imps = getEnvImportsMap(conn, e_owner, e_name, cw, dba);
			wr.import_name = wr.module_name;
			
			wr.metadata = metadata;
			res.add(wr);
						
			if (imps.size()>0) {

				Map<String, ModuleMetadata.ModuleMetadataWrapper> modules = new Hashtable<String, ModuleMetadata.ModuleMetadataWrapper>();
				modules.put(wr.import_name, wr);

				try (PreparedStatement ps = conn.prepareStatement(modSQL)) {
					loadImportedModules(ps, res, modules, imps, wr, env_owner, env_name, cw);
				}
			}						
			// The supplied code's wrapper is dropped so that only imported modules are declared
			// and named in the URI part. resolve is not called because the declaration builders
			// read getNotResolved to emit import and re-export lines, so those nodes must stay in
			// place.
			res.remove(wr);
			resolveFunctionParameters(res, conn, dba);
			String decl = getModulesDeclarationForCodeComletion(res);
			String uri = getURIPart(env_owner, env_name, res);			
						
			return "{\"uri_part\":\"" + RequestProcessing.encode(uri) + "\",\"modules\":\"" + RequestProcessing.encode(decl) + "\"}";

		}catch (Throwable e) {
			if (cw!=null) {
				cw.logError("MOHEnvironment.getResolvedCodeMetadata", e);
				return "{}";
			}else {
				e.printStackTrace();
				return "{}";
			}			
		}

		
	}	
	
	
	/**
	 * Joins the declarations of all wrappers with single newlines, in list order. An empty list
	 * gives the empty string.
	 */
	public static String getModulesDeclarationForCodeComletion(List<ModuleMetadata.ModuleMetadataWrapper> modules) {
		
		String res = "";
		
		for (ModuleMetadata.ModuleMetadataWrapper wr: modules) {
			
			if (res.isEmpty()) {
				res = generateModuleDeclaration(wr);
			}else {
				res = res + "\n" + generateModuleDeclaration(wr);			
			}
			
		}				
		
		return res;
	}

	
	/**
	 * Emits "declare module 'imp'{ ... }" for one wrapper. The helpers share names, keyed by the
	 * identifier used in code, with the exported name as value, so call order matters:
	 * getFunctions and getExports fill it, getVars reads it to drop the export keyword, and
	 * getExportsForNames emits one export line per entry. Example: a function sum recorded with
	 * exported name add ends the body with "export {sum as add};".
	 */
	public static String generateModuleDeclaration(ModuleMetadata.ModuleMetadataWrapper wr) {
		
		String start = "declare module '" + wr.import_name + "'{\n";
		String imports = "";
		String exports = "";
		String reqVars = "";
		String body = "";
		
		String end = "}";

		Map<String, String> names = new HashMap<String, String>();
		
		String functions = getFunctions(wr, names);
		imports = getImports(wr, names);
		reqVars = getRequiredVars(wr, names);		
		exports = getExports(wr, names);
		String vars = getVars(wr, names);
		
		String expNames = getExportsForNames(wr, names);
		exports = exports + (expNames.isEmpty()?"":"\n" + expNames);

		
		// Sections are joined in this fixed order. An empty section adds nothing, and imports come
		// first with no leading newline.
		body = imports
				+ (vars.isEmpty()?"":"\n" + vars) 
				+ (functions.isEmpty()?"":"\n" + functions) 
				+ (reqVars.isEmpty()?"":"\n" + reqVars) 
				+ (exports.isEmpty()?"":"\n" + exports);
		
		return start + body + end;
	}
	
	/**
	 * Uses each required var's own code when present; otherwise it builds a declaration from
	 * subtype and name. For example, subtype const and name x give "const x;\n", and a missing
	 * subtype falls back to var. Nodes with neither code nor name are skipped.
	 */
	static String getRequiredVars(ModuleMetadata.ModuleMetadataWrapper wr, Map<String, String> names) {
		String res = "";
		
		ModuleMetadata meta = wr.metadata;
		
		for (ExpNode exp: meta.getRequiredVars()) {
			
			String code = exp.code;
			
			if ((code==null || code.isEmpty()) && exp.name!=null){
				String type = "var";
				if (exp.subtype!=null) {
					type = exp.subtype;
				}
				code = type + " " + exp.name + ";\n";
			}
			
			if (code!=null) {

				if (res.isEmpty()) {
					res = code;
				}else {
					res = res + "\n" + code;
				}
			}
			
			
		}		
		return res;
	}

	/**
	 * Collects the source of exported functions and classes, var-bound ones included, each
	 * preceded by its comment. Code without a leading export keyword is exported elsewhere, so
	 * name_in_code (or the exported name when name_in_code is empty) is recorded in names for
	 * getExportsForNames. A null name_in_code records nothing. Nodes without code are skipped
	 * along with their comment.
	 */
	public static String getFunctions(ModuleMetadata.ModuleMetadataWrapper wr, Map<String, String> names) {
		
		String res = "";
		
		ModuleMetadata meta = wr.metadata;
		for (ExpNode exp: meta.getExports()) {
			
			if (exp.type != null && (
					("var_function".equals(exp.type) 
							|| "var_class".equals(exp.type)
							|| "function".equals(exp.type) 
							|| "class".equals(exp.type))
					)
					) {
				
				String help = exp.comment;	
				
				// With typed parameters, the comment is rebuilt as JSDoc so editors can show the
				// database types.
				if (exp.hasParamsWithDataType()) {
					help = getHelpWithParameters(help, exp);
				}
				
				String code = exp.code;					

				if (code!=null) {
					
					if (!(code.trim().startsWith("export "))) {	
						String name_in_code = exp.name_in_code;
						if (name_in_code!=null) {
							if (name_in_code.isEmpty()) {
								name_in_code = exp.name;
							}
							names.put(name_in_code, exp.name);
						}
					}

					if (help!=null) {
						if (res.isEmpty()) {
							res = help;
						}else {
							res = res + "\n" + help;
						}
					}

					if (res.isEmpty()) {
						res = code;
					}else {
						res = res + "\n" + code;
					}
				}
			}
			
		}		
		return res;
	}
	
	public static String getHelpWithParameters(String help, ExpNode exp) {
		
		String res = help;
		
		if (res == null) {
			res = "";
		}
		
		if (res.indexOf("@param")>0 || res.indexOf("@return")>0) {
			return help;
		}
		
		boolean changed = false;
		
		if (res.startsWith("/*") && res.endsWith("*/")) {
			res = res.substring(1, help.length() - 1);
			changed = true;
		}
		
		String par = "";
		
		for (ExpNode.Param p: exp.getParams()) {
			
			if (p.type == null || p.type.isEmpty()) {
				continue;
			}
			
			String name = p.name;
			
			// Optional parameters are bracketed. For example, an optional b of type NUMBER gives "
			// * @param {NUMBER} [b] - data type is NUMBER".
			if (p.optional != null && "true".equals(p.optional)){
				name = "[" + name + "]";
			}

			par = par + "\n * @param {" + p.type + "} " + name + " - data type is " + p.type;
			
		}				
		
		if (exp.return_type!=null && !exp.return_type.isEmpty()) {
			par = par + "\n * @return {" + exp.return_type + "} - return type is " + exp.return_type;			
		}
		
		res = "/**\n" + res + par + "\n*/";
		
		return res;
	}

	/**
	 * Declares each exported plain var with its subtype, or var when there is none; subtype let
	 * and name count give "export let count;". The export keyword is left off when the var's name
	 * is a code-name key in names, because getExportsForNames will export it.
	 */
	public static String getVars(ModuleMetadata.ModuleMetadataWrapper wr, Map<String, String> names) {
		
		String res = "";
		
		ModuleMetadata meta = wr.metadata;
		for (ExpNode exp: meta.getExports()) {
			
			if (exp.type != null && (
					("var".equals(exp.type))
					)
					) {
				
				String type = exp.subtype;
				if (type == null) {
					type = "var";
				}								
				String exp_name = names.get(exp.name);
				String export = ""; 
				if (exp_name==null) {				
					export = "export ";
				}
				String decl = export + type + " " + exp.name + ";";
				if (res.isEmpty()) {
					res = decl;
				}else {
					res = res + "\n" + decl;
				}
			}
			
		}		
		return res;
	}
	
	/**
	 * Rewrites static imports that are still unresolved as import statements and skips dynamic
	 * ones. A namespace import with scope *, alias m and source mod1 becomes "import *  as m from
	 * 'mod1';", with two spaces from the joins. Item imports list their items as written, so
	 * "greet as hello" stays intact, and an empty item list produces nothing.
	 */
	public static String getImports(ModuleMetadata.ModuleMetadataWrapper wr, Map<String, String> names)  {
		
		String res = "";
		
		ModuleMetadata meta = wr.metadata;
		
		for (ExpNode exp: meta.getNotResolved()) {

			if (exp.isDynamicImport()) {
				continue;
			}

			if (exp.type != null && (
					("importNamespace".equals(exp.type))
					)
					) {
				
				String alias = "";
				
				if (exp.imp_alias !=null) {
					alias = " as " + exp.imp_alias;
				}
				
				String decl = "import " + exp.scope + " " + alias + " from '" + exp.imp_name + "';";

				if (res.isEmpty()) {
					res = decl;
				}else {
					res = res + "\n" + decl;
				}
			}else if (exp.type != null && (
					("importItems".equals(exp.type))
					)
					   && exp.getExpItems().size()>0
					) {
				
				String alias = "";
				
				for (String item: exp.getExpItems()) {
					if (alias.isEmpty()) {
						alias = item;
					}else {
						alias = alias + ", " + item;
					}
				}
				
				String decl = "import {" + alias + "} from '" + exp.imp_name + "';";

				if (res.isEmpty()) {
					res = decl;
				}else {
					res = res + "\n" + decl;
				}
			}

		}
		
		return res;
	}
	
	/**
	 * Emits re-export lines for unresolved export-from nodes in the same shape as getImports. It
	 * also emits "export {a as b};" for exportPossibleImport nodes that have both names, recording
	 * them in names. Finally it appends the code of any export named default whose code already
	 * starts with "export ".
	 */
	public static String getExports(ModuleMetadata.ModuleMetadataWrapper wr, Map<String, String> names) {
		
		String res = "";
		
		ModuleMetadata meta = wr.metadata;
		
		for (ExpNode exp: meta.getNotResolved()) {

			if (exp.type != null && (
					("exportNamespaceFromModule".equals(exp.type))
					)
					) {
				
				String alias = "";
				
				if (exp.imp_alias !=null) {
					alias = " as " + exp.imp_alias;
				}
				
				String decl = "export " + exp.scope + " " + alias + " from '" + exp.imp_name + "';";

				if (res.isEmpty()) {
					res = decl;
				}else {
					res = res + "\n" + decl;
				}
			}else if (exp.type != null && (
					("exportItemsFromModule".equals(exp.type))
					)
					) {
				
				if (exp.getExpItems().size()>0) {
					
					String alias = "";
					
					for (String item: exp.getExpItems()) {
						if (alias.isEmpty()) {
							alias = item;
						}else {
							alias = alias + ", " + item;
						}
					}
					
					String decl = "export {" + alias + "} from '" + exp.imp_name + "';";
	
					if (res.isEmpty()) {
						res = decl;
					}else {
						res = res + "\n" + decl;
					}
				}
				
			}else if (exp.type != null && (
					("exportPossibleImport".equals(exp.type))
					) 
					&& exp.name_in_code!=null
					&& exp.name!=null
					) {
				names.put(exp.name_in_code, exp.name);
				
				String decl = "export {" + exp.name_in_code + " as " + exp.name + "};";
				
				if (res.isEmpty()) {
					res = decl;
				}else {
					res = res + "\n" + decl;
				}
				
			}

		}
		for (ExpNode exp: meta.getExports()) {

			if (exp.name != null 
					&& "default".equals(exp.name) 
					&& exp.code !=null
					&& exp.code.trim().startsWith("export ")
					) {
				
				if (res.isEmpty()) {
					res = exp.code;
				}else {
					res = res + "\n" + exp.code;
				}

			}

		}
		
		return res;
	}
	
	/**
	 * Emits one export line per names entry, adding "as" only when the code name and the exported
	 * name differ: sum mapped to add gives "export {sum as add};", add mapped to add gives "export
	 * {add};". Line order follows HashMap iteration and is unspecified.
	 */
	public static String getExportsForNames(ModuleMetadata.ModuleMetadataWrapper wr, Map<String, String> names) {

		String res = "";

		for (Map.Entry<String, String> entry : names.entrySet()) {

			String decl = "";
			if (!entry.getKey().equals(entry.getValue())) {
				decl = "export {" + entry.getKey() + " as " + entry.getValue() + "};";
			} else {
				decl = "export {" + entry.getKey() + "};";
			}

			if (res.isEmpty()) {
				res = decl;
			} else {
				res = res + "\n" + decl;
			}
		}

		return res;
	}
	
	
	/**
	 * Dot-joins owner, environment and each module's import name, then adds ".js": owner HR,
	 * environment ENV1 and imports a and b give "HR.ENV1.a.b.js". A null part appears as the text
	 * null.
	 */
	public String getURIPart(String env_owner, String env_name, List<ModuleMetadata.ModuleMetadataWrapper> modules) {
		String res = env_owner + "." + env_name;
		
		for (ModuleMetadata.ModuleMetadataWrapper wr: modules) {
			res = res + "." + wr.import_name;
		}
		
		res = res + ".js";
		
		return res;
	}

	/**
	 * Loads environment modules for supplied source text, just as getResolvedImports does. It
	 * names the wrapper code_name when that is non-empty and returns the whole resolved wrapper
	 * list as JSON instead of only the imports. Null code, or code that yields no metadata, gives
	 * the empty items object.
	 */
	public String getCodeDependencies(Connection conn, String code, String code_name, String env_owner, String env_name, RequestManager.ContentWrapper cw) {
		boolean dba = isDBA(conn);
		
		String modSQL = "select i.module_owner, i.module_name, I.IMPORT_NAME, m.metadata,m.module  from \r\n"
				+ ((dba) ? (" " + DBA_IMP_TABLE + " i, SYS.DBA_MLE_MODULES m ") : (" " + ALL_IMP_TABLE + " i, SYS.ALL_MLE_MODULES m "))
				+ " \r\nwhere \r\n" 
				+ "I.ENV_OWNER = ? and I.ENV_NAME = ? and I.module_owner = ? and I.module_name = ? and \r\n" 
				+ " i.MODULE_OWNER = M.MODULE_OWNER and I.MODULE_NAME = M.MODULE_NAME";
		

		// The bind parameters are module owner and module name, in the order loadImportedModules
		// sets them.
		modSQL = "select metadata, case when metadata is null then module end as module from \r\n"
				+ (dba ? " SYS.DBA_MLE_MODULES " : " SYS.ALL_MLE_MODULES ")
				+ "\r\n where module_owner = ? and module_name = ?";
		
		List<ModuleMetadata.ModuleMetadataWrapper> res = new ArrayList<ModuleMetadata.ModuleMetadataWrapper>();
		
		String e_owner = env_owner;
		String e_name = env_name;

		
		try {			
			// The statement is prepared before parsing so it can be handed straight to
			// loadImportedModules.
			try (PreparedStatement ps = conn.prepareStatement(modSQL)) {
								
				ModuleMetadata metadata = null;
				
				ModuleMetadata.ModuleMetadataWrapper wr = new ModuleMetadata.ModuleMetadataWrapper();
				
				if ((code_name!=null) && (!code_name.isEmpty())) {
					wr.module_name = code_name;
				}else {
					wr.module_name = "Provided_jscode";
				}
				
				if (code!=null) {
					metadata = AntlrAstParser.getModuleMetadataFromJS(code);
				}
				
				if (metadata!=null) {

					
					Map<String, ModuleName> imps = getEnvImportsMap(conn, e_owner, e_name, cw, dba);
					wr.import_name = wr.module_name;
					
					wr.metadata = metadata;
					res.add(wr);
								
					// Loading is skipped when the code has nothing unresolved or the environment
					// has no imports; the code is still typed and resolved alone.
					if (metadata.getNotResolved().size()>0 && imps.size()>0) {

						Map<String, ModuleMetadata.ModuleMetadataWrapper> modules = new Hashtable<String, ModuleMetadata.ModuleMetadataWrapper>();
						modules.put(wr.import_name, wr);

						loadImportedModules(ps, res, modules, imps, wr, env_owner, env_name, cw);
					}						
					resolveFunctionParameters(res, conn, dba);
					resolve(res);
					
					return toJsonString(res);
				}
								
			}
		}catch (Throwable e) {
			if (cw!=null) {
				cw.logError("MOHEnvironment.getModuleDependencies", e);
			}else {
				e.printStackTrace();
			}			
		}


		return "{\"items\":[]}";

	}
	
	
	/**
	 * Loads, one level at a time, the modules referenced by inwr's unresolved nodes. An import
	 * name is skipped when the environment does not map it or when modules already holds it, and
	 * since every loaded wrapper joins modules, this stops both repeats and cycles. After the
	 * level is done, each newly loaded module that still has unresolved nodes is expanded
	 * recursively. Example: root imports a, and a imports b and root; a loads at level one, b at
	 * level two, and root is skipped. An error stops the current level, but modules already loaded
	 * there are still expanded.
	 */
	public void loadImportedModules(PreparedStatement ps, List<ModuleMetadata.ModuleMetadataWrapper> res, Map<String, ModuleMetadata.ModuleMetadataWrapper> modules, Map<String, ModuleName> envImports, ModuleMetadata.ModuleMetadataWrapper inwr, String env_owner, String env_name, RequestManager.ContentWrapper cw) {
		
		List<ModuleMetadata.ModuleMetadataWrapper> localRes = new ArrayList<ModuleMetadata.ModuleMetadataWrapper>();
		
		try {
			
			for (ExpNode node: inwr.metadata.getNotResolved()) {
				
				// Nodes without an import source, such as local exports, have nothing to load.
				if (node.imp_name == null) {
					continue;
				}
				String imp_name = node.imp_name;
				ModuleName mn = envImports.get(imp_name);
						
				if (mn == null) {
					continue;
				}
				
				ModuleMetadata.ModuleMetadataWrapper wr = modules.get(imp_name);
				
				if (wr!=null) {
					continue;
				}
				
				// ps must select metadata and then source for an owner and name, in that column
				// order.
				ps.setString(1, mn.owner);
				ps.setString(2, mn.name);
								
				ModuleMetadata metadata = null;
				wr = new ModuleMetadata.ModuleMetadataWrapper();
				
				
				try (ResultSet rs = ps.executeQuery()) {
					
					if (rs.next()) {
						wr.module_owner = mn.owner;
						wr.module_name = mn.name;	
						
						// import_name comes from reverse lookup over the environment map, not from
						// the node's imp_name.
						String impname = getImportName(envImports, mn.owner, mn.name);
						wr.import_name = impname;
						
						String meta = null;
						List<String> lines = new ArrayList<String>();
						Clob clob = rs.getClob(1);
						boolean codeIncluded = false;

						if (clob!=null) {
							meta = clob.getSubString(1, (int)clob.length());
	        				metadata = AntlrAstParser.getModuleMetaDataFromJSON(meta);						
						}

						Blob blob = rs.getBlob(2);
						String module = null;

						if (blob!=null) {
							module = MLEJS_Util.blobToString(blob);
							if (metadata == null) {
								metadata = AntlrAstParser.getModuleMetadataFromJS(module);
								codeIncluded = true;
							}
						}
						
						if (metadata!=null) {

							if (!codeIncluded && module != null) {	
								
								module.lines().forEach(line -> {lines.add(line + System.lineSeparator());});

								addFunctionsCode(metadata, lines);

							}

							wr.metadata = metadata;
							res.add(wr);
							localRes.add(wr);
							
							// Registering under the import name is what later lookups in this
							// method and in resolve rely on.
							if (wr.import_name != null) {
								modules.put(wr.import_name, wr);
							}

						}	
					}
				}
			}
		}catch (Throwable e) {
			if (cw!=null) {
				cw.logError("MOHEnvironment.loadImportedModules", e);
			}else {
				e.printStackTrace();
			}			
		}
		
		// Recursion runs only after the whole level is loaded, so siblings are registered before
		// any of them is expanded.
		for (ModuleMetadata.ModuleMetadataWrapper wr: localRes) {
			if (wr.metadata!=null && wr.metadata.getNotResolved().size()>0) {
				loadImportedModules(ps, res, modules, envImports, wr, env_owner, env_name, cw);
			}
		}		
	}

	/**
	 * Loads the first level exactly as loadImportedModules does, against the same shared modules
	 * map, and hands deeper levels to loadImportedModules.
	 */
	public void loadAndResolveImportedModules(PreparedStatement ps, List<ModuleMetadata.ModuleMetadataWrapper> res, Map<String, ModuleMetadata.ModuleMetadataWrapper> modules, Map<String, ModuleName> envImports, ModuleMetadata.ModuleMetadataWrapper inwr, String env_owner, String env_name, RequestManager.ContentWrapper cw) {
		
		List<ModuleMetadata.ModuleMetadataWrapper> localRes = new ArrayList<ModuleMetadata.ModuleMetadataWrapper>();
		
		try {
			
			for (ExpNode node: inwr.metadata.getNotResolved()) {
				
				if (node.imp_name == null) {
					continue;
				}
				String imp_name = node.imp_name;
				ModuleName mn = envImports.get(imp_name);
						
				if (mn == null) {
					continue;
				}
				
				ModuleMetadata.ModuleMetadataWrapper wr = modules.get(imp_name);
				
				if (wr != null) {
					continue;
				}
				
				ps.setString(1, mn.owner);
				ps.setString(2, mn.name);
								
				ModuleMetadata metadata = null;
				wr = new ModuleMetadata.ModuleMetadataWrapper();
				
				
				try (ResultSet rs = ps.executeQuery()) {
					
					if (rs.next()) {
						wr.module_owner = mn.owner;
						wr.module_name = mn.name;	
						
						String impname = getImportName(envImports, mn.owner, mn.name);
						wr.import_name = impname;
						
						String meta = null;
						List<String> lines = new ArrayList<String>();
						Clob clob = rs.getClob(1);
						boolean codeIncluded = false;

						if (clob!=null) {
							meta = clob.getSubString(1, (int)clob.length());
	        				metadata = AntlrAstParser.getModuleMetaDataFromJSON(meta);						
						}

						Blob blob = rs.getBlob(2);
						String module = null;

						if (blob!=null) {
							module = MLEJS_Util.blobToString(blob);
							if (metadata == null) {
								metadata = AntlrAstParser.getModuleMetadataFromJS(module);
								codeIncluded = true;
							}
						}
						
						if (metadata!=null) {

							if (!codeIncluded && module != null) {	
								
								module.lines().forEach(line -> {lines.add(line + System.lineSeparator());});

								addFunctionsCode(metadata, lines);

							}

							wr.metadata = metadata;
							res.add(wr);
							localRes.add(wr);
							
							if (wr.import_name != null) {
								modules.put(wr.import_name, wr);
							}

						}	
					}
				}
			}
		}catch (Throwable e) {
			if (cw!=null) {
				cw.logError("MOHEnvironment.loadImportedModules", e);
			}else {
				e.printStackTrace();
			}			
		}
		
		for (ModuleMetadata.ModuleMetadataWrapper wr: localRes) {
			if (wr.metadata!=null && wr.metadata.getNotResolved().size()>0) {
				loadImportedModules(ps, res, modules, envImports, wr, env_owner, env_name, cw);
			}
		}		
	}



	/**
	 * For each wrapper that has an owner and exported own functions, reads the argument rows of
	 * the module's MLE procedures and copies return type, parameter types, directions and optional
	 * flags onto the matching export nodes. Rows are grouped into ExpNodes by signature and keyed
	 * by getNameId, then matched to exports by the same key and applied by parameter position.
	 * Failures are printed rather than thrown, so callers carry on with untyped nodes.
	 */
	public static void resolveFunctionParameters(List<ModuleMetadata.ModuleMetadataWrapper> list, Connection conn, boolean dba) {
		
		String sql = "select json_arrayagg( json_object(p.owner, p.object_name, p.signature, 'params':(select json_arrayagg(obj format json returning json)   from\r\n" + 
				"(select json_object('pname' : argument_name , data_type, in_out, position) obj  from " 
		+ (dba ? "SYS.DBA_ARGUMENTS" : "SYS.ALL_ARGUMENTS") 
		+ " a + where a.owner = p.owner  and a.object_name = p.object_name order by a.position)) )  format json returning clob) pars from " 
		+ (dba ? "SYS.DBA_MLE_PROCEDURES" : "SYS.ALL_MLE_PROCEDURES") + " p  \r\n" + 
				"where p.module_owner = ? and p.module_name = ?";
		
		// Columns: 1 signature, 2 argument name, 3 data type, 4 in/out, 5 position, 6 defaulted
		// flag. Ordering by owner, object and position keeps each procedure's rows together, with
		// its return row at position 0 first.
		sql = "select " 
				+ " m.signature, a.argument_name pname , a.data_type, a.in_out, a.position, a.defaulted" 
				+ "  from " 
				+ (dba ? "SYS.DBA_MLE_PROCEDURES" : "SYS.ALL_MLE_PROCEDURES") 				
				+ " m, " 
				+ (dba ? "SYS.DBA_ARGUMENTS" : "SYS.ALL_ARGUMENTS") 
				+ " a \r\n"
				+ "where m.module_owner = ? and m.module_name = ?  \r\n"
				+ "and m.owner = a.owner and m.object_name = a.object_name order by m.OWNER, m.OBJECT_NAME, a.position";

		Map<String, ExpNode> map = new Hashtable<String, ExpNode>();
		
		try (PreparedStatement ps = conn.prepareStatement(sql)){
			
			// Fetches 200 argument rows per round trip.
			ps.setFetchSize(200);
			
			for (ModuleMetadata.ModuleMetadataWrapper wr: list) {
				
				if (wr.metadata.hasExportedOwnFunctions()) {
					
					// map is reused across wrappers and cleared so one module's procedures cannot
					// match another module's exports.
					map.clear();
					
					String tfn = "";
					ExpNode exp = null;
					
					int k = 0;
					String[] types;
					
					// Wrappers for supplied code have no owner and have no dictionary rows to
					// read.
					if (wr.module_owner == null) {
						continue;
					}
					
					String owner = MLEJS_Util.getName(wr.module_owner);
					String mname = MLEJS_Util.getName(wr.module_name);
					
					ps.setString(1, owner);
					ps.setString(2, mname);
					
					try (ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							
							types = new String[]{};
							
							String signature = rs.getString(1);
							
							// data types declared in the signature take precedence over the dictionary types
							String type = Token.getValBetweenBrackets(signature);
							if (type != null) {
								// Example: if the bracketed text is "number, string", types
								// becomes "number" and " string", trimmed on use. The first
								// parameter row then gets number, the second string, and a third
								// keeps its dictionary data type.
								if (type.indexOf(',')>0) {
									types = type.split(",");
								}else {
									types = new String[1];
									types[0] = type;
								}
							}

							// A new signature closes the previous function by storing it in map,
							// then starts a fresh node with k reset, so types are indexed per
							// function.
							if (!signature.equals(tfn)) {

								if (exp != null) {
									map.put(exp.getNameId(), exp);
								}
								exp = new ExpNode();

								tfn = signature;
								k = 0;

								String fname = Token.getValBeforeBrackets(signature);


								exp.name = fname;
								exp.params = new ArrayList<ExpNode.Param>();
							}		
							
							String pname = rs.getString(2);
							String dtype = rs.getString(3);
							String direction = rs.getString(4);
							int pos = rs.getInt(5);
							String defaulted = rs.getString(6);
							
							if (pos != 0 && k<types.length) {
								dtype = types[k].trim();
							}
							
							// Position 0 is the return value. It sets return_type, skips the type
							// override and is not counted in k, so types[0] goes to the first real
							// parameter.
							if (pos == 0) {
								exp.return_type = dtype;
								continue;
							}
							
							ExpNode.Param p = new ExpNode.Param();
							
							p.name = pname;
							p.type = dtype;
							p.direction = direction;
							
							// A defaulted argument becomes optional, which getHelpWithParameters
							// shows in brackets.
							if (defaulted != null && "Y".equals(defaulted)) {
								p.optional = "true";
							}
							
							exp.params.add(p);
							k++;
							
						}
						
						// The last function has no following signature change to close it, so it
						// is stored here.
						if (exp != null) {
							map.put(exp.getNameId(), exp);
						}


					}
					
					// Types are copied by position onto the export's own params. Extra export
					// params keep their values, and exports with null params receive only the
					// return type.
					for (ExpNode node: wr.metadata.getExports()) {
						
						ExpNode t = map.get(node.getNameId());
						if (t!=null) {
							
							node.return_type = t.return_type;

							if (node.params!=null) {
								int kk = 0;
								for (ExpNode.Param p: node.params) {
									if (kk < t.params.size()) {										
										ExpNode.Param tp = t.params.get(kk);
										if (tp!=null) {
											p.type = tp.type;
											p.direction = tp.direction;
											p.optional = tp.optional;
										}
									}									
									kk++;
								}
							}
										
						}
						
					}
					
				}
				
			}
			
		}catch (Throwable e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Indexes wrappers by import name, resolves each module in list order, and removes the nodes
	 * it resolved from that module's not-resolved list. Wrappers without an import name can import
	 * from others but cannot be imported themselves. A module already handled through recursion is
	 * visited again, but by then its satisfied nodes are gone.
	 */
	public static void resolve(List<ModuleMetadata.ModuleMetadataWrapper> list) {
		//Resolve imports
		
		Map<String, ModuleMetadata.ModuleMetadataWrapper> modules = new Hashtable<String, ModuleMetadata.ModuleMetadataWrapper>();

		for (ModuleMetadata.ModuleMetadataWrapper wr: list) {
			if (wr.import_name!=null) {
				modules.put(wr.import_name, wr);
			}
		}
		
		List<ExpNode> resolved = new ArrayList<ExpNode>();	
		List<ModuleMetadata.ModuleMetadataWrapper> trackedModules = new ArrayList<ModuleMetadata.ModuleMetadataWrapper>();
				
		for (ModuleMetadata.ModuleMetadataWrapper wr: list) {
			
			resolveModule(wr, modules, resolved, trackedModules);

			if (resolved.size()>0) {
				wr.metadata.getNotResolved().removeAll(resolved);
				resolved.clear();
			}			
		}		
	}

	/**
	 * Resolves one module's not-resolved nodes. It first recurses into any imported module that
	 * still has unresolved nodes, so that module's exports include its own re-exports before they
	 * are copied. trackedModules holds the current recursion path, and a module on it is not
	 * entered again, which ends cycles such as a to b to a. Resolved nodes are collected in
	 * resolved for the caller to remove. Last, when the module has both required vars and imports,
	 * the required vars are turned into exports.
	 */
	public static void resolveModule(ModuleMetadata.ModuleMetadataWrapper wr, Map<String, ModuleMetadata.ModuleMetadataWrapper> modules, 
			List<ExpNode> resolved, List<ModuleMetadata.ModuleMetadataWrapper> trackedModules) {

		ModuleMetadata metadata = wr.metadata;

		trackedModules.add(wr);

		
		// "exportPossibleImport" nodes are handled last, after the imports they may refer to
		List<ExpNode> notResolved = new ArrayList<ExpNode>(metadata.getNotResolved());
		// Removing these nodes and adding them back moves them to the end while keeping the other
		// nodes in their original order.
		List<ExpNode> list = metadata.getNotResolvedByType("exportPossibleImport");
		
		notResolved.removeAll(list);		
		notResolved.addAll(list);
		
		for (ExpNode node: notResolved) {

			if (node.imp_name!=null) {
				String imp_name = MLEJS_Util.getName(node.imp_name);
				ModuleMetadata.ModuleMetadataWrapper wr1 = modules.get(imp_name);
				// Recursion happens only when the target is loaded, still has work, and is not
				// already on the path.
				if (wr1 != null && wr1.metadata.getNotResolved().size()>0 && !trackedModules.contains(wr1)) {

					List<ExpNode> t_resolved = new ArrayList<ExpNode>();

					resolveModule(wr1, modules, t_resolved, trackedModules);

					if (t_resolved.size()>0) {
						// The dependency's resolved nodes are removed at once, because the caller
						// removes only this module's own nodes.
						wr1.metadata.getNotResolved().removeAll(t_resolved);
						t_resolved.clear();
					}			

				}
			}
			
			// Node types are compared case-insensitively; a node of any other type is left
			// unresolved.
			if ("importNamespace".equalsIgnoreCase(node.type)) {
				resolveImportNameSpace(node, metadata, modules, resolved);
			}else if ("importItems".equalsIgnoreCase(node.type)) {
				resolveImportItems(node, metadata, modules, resolved);
			}else if ("exportItemsFromModule".equalsIgnoreCase(node.type)) {
				resolveExportImportedItems(node, metadata, modules, resolved);
			}else if ("exportNamespaceFromModule".equalsIgnoreCase(node.type)) {
				resolveExportImportedNameSpace(node, metadata, modules, resolved);
			}else if ("exportPossibleImport".equalsIgnoreCase(node.type)) {
				resolveExportPossibleImport(node, metadata, modules, resolved);
			}
			
		}
		
		// Imports are indexed by name so required vars can be matched against imported bindings.
		if (metadata.getRequiredVars().size()>0 && metadata.getImports().size()>0) {
			
			Map<String, ExpNode> names = new HashMap<String, ExpNode>();
			
			for (ExpNode n: metadata.getImports()) {
				if (n.name!=null) {
					names.put(n.name, n);
				}
			}
			
			for (ExpNode exp: metadata.getRequiredVars()) {
				resolveRequiredVars(exp, metadata, modules, names);								
			}
		}
		
		// Removing wr on return makes trackedModules a record of the current path, not a visited
		// set.
		trackedModules.remove(wr);

	}
	
	/**
	 * Handles export {x as y} where x may be an imported binding. Each import whose name or alias
	 * equals x is cloned into exports, renamed or re-aliased to y; an import of greet followed by
	 * export {greet as hello} adds an export clone named hello. The node counts as resolved only
	 * when at least one import matched.
	 */
	public static void resolveExportPossibleImport(ExpNode node, ModuleMetadata metadata,  Map<String, ModuleMetadata.ModuleMetadataWrapper> modules, List<ExpNode> resolved) { 
		
		if ("exportPossibleImport".equalsIgnoreCase(node.type)) {
			
			boolean found = false;
			
			for (ExpNode n: metadata.getImports()) {
				
				try {
					
					if (node.name_in_code != null && node.name_in_code.equals(n.name)) {
						
						ExpNode x = (ExpNode)n.clone();
						x.name = node.name;
						metadata.getExports().add(x);
						found = true;
					}else if (node.name_in_code != null && node.name_in_code.equals(n.imp_alias)) {
						ExpNode x = (ExpNode)n.clone();
						x.imp_alias = node.name;
						metadata.getExports().add(x);
						found = true;	
					}
					
				}catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			if (found) {
				resolved.add(node);
			}
		}
	}

	/**
	 * For a required-var node with items, each item "a as b", or plain a, is looked up by b among
	 * the module's named imports, and a clone named b is added to exports; unmatched items are
	 * dropped. A node without items is cloned into exports itself, and a const or let with no type
	 * is typed var so that getVars declares it.
	 */
	public static void resolveRequiredVars(ExpNode node, ModuleMetadata metadata,  Map<String, ModuleMetadata.ModuleMetadataWrapper> modules, Map<String, ExpNode> names) { 
		boolean found = false;

		List<String> items = node.getExpItems();
		
		if (items!=null && items.size()>0) {


			for (String name: items) {

				name = name.strip();
				String alias = name;

				// Only text with " as " past its first character that splits into exactly two
				// parts is separated; "a as b" gives a and b, and anything else is used whole as
				// both name and alias.
				if (name.indexOf(" as ")>0) {
					String[] parts = name.split(" as ");
					if (parts.length==2) {
						name = parts[0];
						alias = parts[1]; 
					}
				}
				
				ExpNode n = names.get(alias);
								
				if (n!=null) {
					try {
						ExpNode x = (ExpNode)n.clone();
						x.name = alias;
						metadata.getExports().add(x);
					}catch (Exception e) {
						e.printStackTrace();
					}
				}				
				
			}
			
		}else {
			
			try {
				ExpNode x = (ExpNode)node.clone();
				if (x.type == null && ("const".equals(x.subtype) || "let".equals(x.subtype))) {
					x.type = "var";
				}
				metadata.getExports().add(x);
			}catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		
	}

	/**
	 * Parses item strings into names as original name mapped to local alias: "greet as hello" maps
	 * greet to hello, and "greet" maps greet to itself. Text that splits into more than two parts
	 * is kept whole.
	 */
	static void addExportItem(List<String> items, Map<String, String> names) {
		
		if (items!=null && items.size()>0) {

			for (String name: items) {
				name = name.strip();
				String alias = name;
				if (name.indexOf(" as ")>0) {
					String[] parts = name.split(" as ");
					if (parts.length==2) {
						name = parts[0];
						alias = parts[1];
					}
				}				
				names.put(name, alias);				
			}
		}
	}
	
	
	/**
	 * For import * as m from 'x', copies every export of module x into this module's imports,
	 * stamped with the source name, alias m, owner and module name, and flagged dynamic if the
	 * import was. Only scope * is handled. The node is resolved only when x has at least one
	 * export, so an import from an export-less module stays unresolved and getImports still emits
	 * it.
	 */
	public static void resolveImportNameSpace(ExpNode node, ModuleMetadata metadata,  Map<String, ModuleMetadata.ModuleMetadataWrapper> modules, List<ExpNode> resolved) { 
		String imp_name = MLEJS_Util.getName(node.imp_name);
		ModuleMetadata.ModuleMetadataWrapper wr = modules.get(imp_name);
		
		if (wr != null && node.scope.equals("*")) {
			
			for (ExpNode n: wr.metadata.getExports()) {
				
				try {
					ExpNode x = (ExpNode)n.clone();
					x.imp_name = imp_name;
					x.imp_alias = node.imp_alias;
					x.schema = wr.module_owner;
					x.module = wr.module_name;
					if (node.isDynamicImport()) {
						x.setDynamicImport(true);
					}
					
					metadata.getImports().add(x);
				}catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
				
			}				
			if (wr.metadata.getExports().size()>0) {
				resolved.add(node);				
			}
		}
	}

	/**
	 * Performs the same copy for export * from 'x', but into this module's exports so that
	 * importers of this module see x's exports. Unlike the import case, the node is marked
	 * resolved even when x exports nothing.
	 */
	public static void resolveExportImportedNameSpace(ExpNode node, ModuleMetadata metadata,  Map<String, ModuleMetadata.ModuleMetadataWrapper> modules, List<ExpNode> resolved) { 
		String imp_name = MLEJS_Util.getName(node.imp_name);
		ModuleMetadata.ModuleMetadataWrapper wr = modules.get(imp_name);
		boolean found = false;
		
		if (wr != null && node.scope.equals("*")) {
			found = true;
			for (ExpNode n: wr.metadata.getExports()) {
				
				try {
					ExpNode x = (ExpNode)n.clone();
					x.imp_name = imp_name;
					x.imp_alias = node.imp_alias;
					x.schema = wr.module_owner;
					x.module = wr.module_name;
					metadata.getExports().add(x);
				}catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
				
			}				
			if (found) {
				resolved.add(node);				
			}
		}
	}

	/**
	 * Splits each item into original name and alias, with the same rules as addExportItem; the two
	 * item resolvers use this map to match exports by original name.
	 */
	static void addExportItems(List<String> items, Map<String, String> names) {
		
		if (items!=null && items.size()>0) {

			for (String name: items) {
				name = name.strip();
				String alias = name;
				if (name.indexOf(" as ")>0) {
					String[] parts = name.split(" as ");
					if (parts.length==2) {
						name = parts[0];
						alias = parts[1];
					}
				}				
				names.put(name, alias);				
			}
		}
	}

	
	/**
	 * For import {a as b} from 'x', copies each export of x whose name matches a listed original
	 * name into imports. When the local name differs, the copy takes b as name and keeps a as
	 * name_in_code. Example: items "greet as hello" and "add" matching two exports give found 2,
	 * and the node is resolved. With one match it is still resolved and a shortfall of 1 is
	 * printed; with none it stays unresolved.
	 */
	public static void resolveImportItems(ExpNode node, ModuleMetadata metadata,  Map<String, ModuleMetadata.ModuleMetadataWrapper> modules, List<ExpNode> resolved) { 
		String imp_name = MLEJS_Util.getName(node.imp_name);
		
		if (node.getExpItems().size()>0) {

			Map<String, String> names = new Hashtable<String, String>();
			int found = 0;

			addExportItems(node.getExpItems(), names);		
			
			ModuleMetadata.ModuleMetadataWrapper wr = modules.get(imp_name);
			
			if (wr != null) {
				
				for (ExpNode n: wr.metadata.getExports()) {
					
					try {
						if (n.name!=null) {
							
							String rname = MLEJS_Util.getName(n.name);
							String name = names.get(rname);
							
							if (name!=null) {

								ExpNode x = (ExpNode)n.clone();
								x.imp_name = imp_name;
								x.imp_alias = node.imp_alias;
								x.schema = wr.module_owner;
								x.module = wr.module_name;
								if (!n.name.equals(name)) {
									x.name = name;
									x.name_in_code = n.name;
								}
								
								metadata.getImports().add(x);
								found++;
							}
						}
					}catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
					
				}				
				if (found>0) {
					resolved.add(node);	
					if (found<node.getExpItems().size()) {
						System.out.println("some imports are not resolved - " + (node.getExpItems().size() - found));
						System.out.println(node.toJSONString());
					}
				}
			}
		}
		
	}
	
	/**
	 * Uses the same matching for export {a as b} from 'x', but the copies go into this module's
	 * exports, which makes them visible to its importers.
	 */
	public static void resolveExportImportedItems(ExpNode node, ModuleMetadata metadata,  Map<String, ModuleMetadata.ModuleMetadataWrapper> modules, List<ExpNode> resolved) { 
		String imp_name = MLEJS_Util.getName(node.imp_name);
		
		if (node.getExpItems().size()>0) {

			Map<String, String> names = new Hashtable<String, String>();
			int found = 0;

			addExportItems(node.getExpItems(), names);		
			
			ModuleMetadata.ModuleMetadataWrapper wr = modules.get(imp_name);
			
			if (wr != null) {
				
				for (ExpNode n: wr.metadata.getExports()) {
					
					try {
						if (n.name!=null) {
							
							String rname = MLEJS_Util.getName(n.name);
							String name = names.get(rname);
							
							if (name!=null) {

								ExpNode x = (ExpNode)n.clone();
								x.imp_name = imp_name;
								x.imp_alias = node.imp_alias;
								x.schema = wr.module_owner;
								x.module = wr.module_name;
								if (!n.name.equals(name)) {
									x.name = name;
									x.name_in_code = n.name;
								}
								
								metadata.getExports().add(x);
								found++;
							}
						}
					}catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
					
				}				
				if (found>0) {
					resolved.add(node);	
					if (found<node.getExpItems().size()) {
						System.out.println("some imports are not resolved - " + (node.getExpItems().size() - found));
						System.out.println(node.toJSONString());
					}
				}
			}
		}
		
	}

	/**
	 * Wraps each wrapper's own JSON in {"items":[...]}, comma-separated in list order and indented
	 * through StringAdd. An empty list gives an empty array.
	 */
	public static String toJsonString(List<ModuleMetadata.ModuleMetadataWrapper> items) {	
		ExpNode.StringAdd s = new ExpNode.StringAdd();
		s.addText("{").addNL_Tabs("\"items\":[", 1);
		
		boolean first = true;
		
		for (ModuleMetadata.ModuleMetadataWrapper wr: items) {
			if (!first) {
				s.addText(",");
			}else {
				first = false;
			}
			s.addTabs(wr.toJSONString(), 2);						
		}
		
		s.addNL().addTabs("]", 1);
		s.addNL().addText("}");

		return s.toString();
	}
	
	/**
	 * Collects the loaded modules that the not-resolved import and export-from nodes of all
	 * wrappers point to. The TreeMap keyed by owner.name keeps one entry per module, sorted by
	 * that key, holding the import name of the first node that reached it. Nodes whose target was
	 * not loaded are ignored.
	 */
	public static List<ModuleName> getDependenciesList(List<ModuleMetadata.ModuleMetadataWrapper> list) {
		
		Map<String, ModuleMetadata.ModuleMetadataWrapper> modules = new Hashtable<String, ModuleMetadata.ModuleMetadataWrapper>();

		for (ModuleMetadata.ModuleMetadataWrapper wr: list) {
			if (wr.import_name!=null) {
				modules.put(wr.import_name, wr);
			}
		}
						
		Map<String, ModuleName> depdendencies = new TreeMap<String, ModuleName>();
				
		for (ModuleMetadata.ModuleMetadataWrapper wr: list) {
			for (ExpNode node: wr.metadata.getNotResolved()) {
				addDependencies(node, modules, depdendencies);
			}
		}		
		
		if (depdendencies.size()>0) {
			return new ArrayList<ModuleName>(depdendencies.values());
		}
		
		return new ArrayList<ModuleName>();
	}	

	/**
	 * Only the four node types that name a source module count; exportPossibleImport and other
	 * types add nothing.
	 */
	public static void addDependencies(ExpNode node, Map<String, ModuleMetadata.ModuleMetadataWrapper> modules, Map<String, ModuleName> depdendencies ) { 
		if ("importNamespace".equalsIgnoreCase(node.type)
				|| "importItems".equalsIgnoreCase(node.type)
				|| "exportItemsFromModule".equalsIgnoreCase(node.type)
				|| "exportNamespaceFromModule".equalsIgnoreCase(node.type)
				) {
			String imp_name = MLEJS_Util.getName(node.imp_name);
			ModuleMetadata.ModuleMetadataWrapper wr = modules.get(imp_name);

			if (wr != null) {
				ModuleName mn = new ModuleName();
				mn.import_name = imp_name;
				mn.owner = wr.module_owner;
				mn.name = wr.module_name;
				if (!depdendencies.containsKey(mn.getID())) {
					depdendencies.put(mn.getID(), mn);
				}
			}
				
		}
	}

		
	
	/**
	 * An owner and name pair for a module, optionally with the import name it has in an
	 * environment. getID, such as HR.M1, is the de-duplication key in getDependenciesList, and
	 * toString appends "/imp" when an import name is set.
	 */
	public static class ModuleName {
		public String owner;
		public String name;
		public String import_name;		
		String getID() {
			return owner + "." + name;
		}
		@Override
		public String toString() {
			return getID() + (import_name!=null?"/"+import_name:"");
		}
	}
	
	/**
	 * Manual run: connects, prints timestamps around one getModuleDependencies call, and prints
	 * the resulting JSON.
	 */
	public static void main(String[] args) throws IOException, SQLException {
		
		Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:2324/freepdb1", "MLE_T", "<password>");
		System.out.println("start - " + System.currentTimeMillis());
		DBMExtractionHandlerMLE_JS handler = new DBMExtractionHandlerMLE_JS(conn);		
				
		MOHEnvironment moh = new MOHEnvironment(handler);
		
		String code = "import {greet as hello} from \"mod1\";\n"
					+ " import * as imp1 from 'dept_rs';\n"
					+ " import * as m1 from 'mod1';";

		code = "import * as m1 from 'mod1';\r\n" + 
				"import * as imp1 from 'dept_rs';\r\n" + 
				"import * as m1 from 'str';\r\n" + 
				"import * as m from 'mle-js-oracledb';";
		
		String res = moh.getModuleDependencies(conn, "MLE_T", "MODULE1", "MLE_T", "ENV55", null);

		System.out.println("end - " + System.currentTimeMillis());
		System.out.println(res);
		
	}
	
	
}
