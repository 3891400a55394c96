/*
 * Holds a JavaScript module's import, export, unresolved and required-variable entries as four
 * lists of ExpNode. The lists are filled through addObject, which routes each object by collection
 * name, and getCollectionDescriptors exposes only the lists that are non-empty. Helper methods
 * filter the unresolved entries by type or by type prefix. AllMetadata pairs user metadata text
 * and its GUID with a ModuleMetadata and builds its own JSON. ModuleMetadataWrapper adds owner,
 * module name and import name, and nests another ModuleMetadata in its JSON.
 */
package oracle.dbtools.mle_js;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.crest.model.PropertiesObject;
import oracle.dbtools.crest.util.string.StringUtilities;

/**
 * Import, export and unresolved reference metadata of an MLE JavaScript module.
 */
public class ModuleMetadata extends PropertiesObject {
	
	/**
	 * The lists start empty and the getters return them directly, so a caller that changes a
	 * returned list changes the same list that addObject fills and getCollectionDescriptors
	 * checks.
	 */
	List<ExpNode> imports = new ArrayList<>();
	List<ExpNode> exports = new ArrayList<>();
	List<ExpNode> notResolved = new ArrayList<>();
	List<ExpNode> requiredVars = new ArrayList<>();
	
	/**
	 * These names are written as JSON member names by AllMetadata.toJSONString.
	 */
	public static String _METADATA = "metadata";
	public static String USER_META = "user_metadata";
	public static String USER_METADATA_GUID = "user_meta_guid";;
	
	/**
	 * Stops at the first export whose type equals "function" ignoring case and whose module is
	 * null; an empty exports list gives false.
	 */
	public boolean hasExportedOwnFunctions() {
		for(ExpNode node:exports) {
			if("function".equalsIgnoreCase(node.type)) {
				// a function without a source module is defined in this module
				if( node.module==null) {
					return true;
				}
			}
			
		}
		return false;
	}
	

	@Override
	public String getName() {
		return null;
	}

	@Override
	public boolean isMinimumDefined() {
		return false;
	}

	
	@Override
	public List<CollectionDescriptor> getCollectionDescriptors() {
		// Descriptors are added only for non-empty lists, in the order exports, imports,
		// notResolved, requiredVars; if all four are empty the superclass result is returned
		// instead. Each coll is a method reference, so it reads the live list when called.
		List<CollectionDescriptor> list = new ArrayList<>();
		if(exports.size()>0) {
			CollectionDescriptor cd = new CollectionDescriptor();
			cd.name="exports";
			cd.coll = this::getExports;
			list.add(cd);
		}
		if(imports.size()>0) {
			CollectionDescriptor cd = new CollectionDescriptor();
			cd.name="imports";
			cd.coll = this::getImports;
			list.add(cd);
		}
		if( notResolved.size()>0) {
			CollectionDescriptor cd = new CollectionDescriptor();
			cd.name="notResolved";
			cd.coll = this::getNotResolved;
			list.add(cd);
		}
		if( requiredVars.size()>0) {
			CollectionDescriptor cd = new CollectionDescriptor();
			cd.name="requiredVars";
			cd.coll = this::getRequiredVars;
			list.add(cd);
		}
		if( list.size()>0) {
			return list;
		}
		return super.getCollectionDescriptors();
     }
	
	@Override
	public PropertiesObject createObjectForCollection(String collName) {
		// Every non-null collection name gets a fresh ExpNode, whichever collection it is; only a
		// null name goes to the superclass. addObject then casts these objects back to ExpNode.
		if (collName != null) {
			return new ExpNode();
		}
		return super.createObjectForCollection(collName);
	}
	
	

	public List<ExpNode> getImports() {
		return imports;
	}

	public List<ExpNode> getExports() {
		return exports;
	}
	
	public List<ExpNode> getNotResolved() {
		return notResolved;
	}
	
	/**
	 * The type must not be null, because equalsIgnoreCase is called on it; entries with a null
	 * type never match. The result list is made only on the first match, so with types "import",
	 * "IMPORT", "export" and type "import" the result holds the first two, and with no match the
	 * shared empty list comes back.
	 */
	public List<ExpNode> getNotResolvedByType(String type) {
		List<ExpNode> res = null;
		for(ExpNode exp:notResolved) {
			if( type.equalsIgnoreCase(exp.type)) {
				if( res==null) {
					res = new ArrayList<>();
				}
				res.add(exp);
			}
		}
		if(res!=null) {
			return res;
		}
		return Collections.emptyList();	
	}
	
	/**
	 * Unlike getNotResolvedByType, this prefix match is case-sensitive. A new list is returned
	 * whenever notResolved is non-empty, even if nothing matches; for example a type "imports"
	 * matches but "Import" does not.
	 */
	public List<ExpNode> getNotResolvedImports() {
		if (notResolved.size()>0) {
			List<ExpNode> res = new ArrayList<>();
			for(ExpNode exp:notResolved) {
				if(exp.type != null && exp.type.startsWith("import")) {
					res.add(exp);
				}
			}
			return res;
		}
		return Collections.emptyList();
	}
	
	/**
	 * Uses the same rules as getNotResolvedImports, with the prefix "export".
	 */
	public List<ExpNode> getNotResolvedExports() {
		if (notResolved.size()>0) {
			List<ExpNode> res = new ArrayList<>();
			for(ExpNode exp:notResolved) {
				if(exp.type != null && exp.type.startsWith("export")) {
					res.add(exp);
				}
			}
			return res;
		}
		return Collections.emptyList();
	}

	@Override
	public void addObject(String collName, PropertiesObject obj) {
		// Names are compared ignoring case, and unknown or null names go to the superclass. The
		// cast throws ClassCastException if obj is not an ExpNode.
		if (collName != null && "exports".equalsIgnoreCase(collName)) {
			exports.add((ExpNode) obj);
		} else if (collName != null && "imports".equalsIgnoreCase(collName)) {
			imports.add((ExpNode) obj);
		} else if (collName != null && "notResolved".equalsIgnoreCase(collName)) {
			notResolved.add((ExpNode) obj);
		} else if (collName != null && "requiredVars".equalsIgnoreCase(collName)) {
			requiredVars.add((ExpNode) obj);
		} else {
			super.addObject(collName, obj);
		}
	
	}

	/**
	 * module_name and module_owner are set through setProperty but are not written by
	 * toJSONString.
	 */
	public static class AllMetadata extends PropertiesObject implements MLEConstants {

		public String module_name;
		public String module_owner;
		public String userMetadata;
		public String userMetaGUID;
		public ModuleMetadata metadata;

		@Override
		public void initPropsList() {
			// Only the two user metadata keys are registered here, though setProperty also accepts
			// MODULE_OWNER and MODULE_NAME.
			propsList.add("USER_METADATA");
			propsList.add("USER_META_GUID");
		}


		@Override
		public void setProperty(String key, String value) {

			// Upper-casing makes the match case-insensitive; a null key throws
			// NullPointerException.
			switch (key.toUpperCase()) {
			case "MODULE_OWNER": // case insensitive
				setModule_owner(value);
				return;
			case "MODULE_NAME": // case insensitive
				setModule_name(value);
				return;
			case "USER_METADATA": // case insensitive
				setUserMetadata(value);
				return;
			case "USER_META_GUID":
				setUserMetaGUID(value);
				return;
			default:
				super.setProperty(key, value);
				return;
			}
		}

		@Override
		public void initDataTypes() {
			// USER_METADATA is declared as a JSON object, matching toJSONString, which writes
			// userMetadata without quotes as raw JSON.
			dataTypes.put("USER_METADATA", "JsonObject");

		}

		@Override
		public String getProperty(String key) {
			return super.getProperty(key);
		}

		public String getModule_name() {
			return module_name;
		}

		public void setModule_name(String module_name) {
			this.module_name = module_name;
		}

		public String getModule_owner() {
			return module_owner;
		}

		public void setModule_owner(String module_owner) {
			this.module_owner = module_owner;
		}

		public String getUserMetadata() {
				return this.userMetadata;
		}
		
		/**
		 * JSON object of user meta
		 * @param user_meta
		 */
		public void setUserMetadata(String user_meta) {
			this.userMetadata = user_meta;
		}

		@Override
		public String toJSONString(boolean excludeNulls) {
			ExpNode.StringAdd s = new ExpNode.StringAdd();
			s.addText("{");
			// first records whether a user metadata member was written, so that the metadata
			// member gets a leading comma. For example, with userMetadata "{}", GUID "g", metadata
			// null and excludeNulls true, the output holds user_meta_guid and user_meta and no
			// metadata member. The GUID is written only when userMetadata is non-null.
			boolean first = true;
			if(this.userMetadata!=null) {
				if(this.userMetaGUID!=null) {
					s.addNL().addTabs("\"" + ModuleMetadata.USER_METADATA_GUID + "\":\""+userMetaGUID+"\",", 1);
				}
				s.addNL().addTabs("\"" + ModuleMetadata.USER_META + "\":" + this.userMetadata, 1);
				first = false;
			} else if (!excludeNulls) {
				s.addNL().addTabs("\"" + ModuleMetadata.USER_META + "\":null", 1);
				first = false;
			}
			String comma = "";
			if (!first) {
				comma = "," ;
			}

			if (metadata != null) {
				s.addNL().addTabs(comma + "\"metadata\":" + metadata.toJSONString(excludeNulls), 1);
			} else if (!excludeNulls) {
				s.addNL().addTabs(comma + "\"metadata\":null", 1);
			}
			s.addNL().addText("}");
			return s.toString();
		}

		@Override
		public String getName() {
			return null;
		}

		@Override
		public boolean isMinimumDefined() {
			return false;
		}


		public String getUserMetaGUID() {
			return userMetaGUID;
		}


		public void setUserMetaGUID(String userMetaGUID) {
			this.userMetaGUID = userMetaGUID;
		}
	}
	
	/**
	 * Inherits the four entry lists, but toJSONString writes the separate metadata field, not
	 * those lists. Its module_name and module_owner are separate fields from those in AllMetadata.
	 */
	public static class ModuleMetadataWrapper extends ModuleMetadata implements MLEConstants {

		public String module_name;
		public String module_owner;
		public String import_name;
		public ModuleMetadata metadata;

		@Override
		public void initPropsList() {
			propsList.add("IMPORT_NAME");
			propsList.add("MODULE_OWNER");
			propsList.add("MODULE_NAME");
		}


		@Override
		public void setProperty(String key, String value) {

			switch (key.toUpperCase()) {
			case "MODULE_OWNER": // case insensitive
				setModule_owner(value);
				return;
			case "MODULE_NAME": // case insensitive
				setModule_name(value);
				return;
			case "IMPORT_NAME": // case insensitive
				setImport_name(value);
				return;
			default:
				super.setProperty(key, value);
				return;
			}
		}

		@Override
		public String getProperty(String key) {
			return super.getProperty(key);
		}

		public String getModule_name() {
			return module_name;
		}

		public void setModule_name(String module_name) {
			this.module_name = module_name;
		}

		public String getModule_owner() {
			return module_owner;
		}

		public void setModule_owner(String module_owner) {
			this.module_owner = module_owner;
		}
		
		public String getImport_name() {
			return this.import_name;
		}

		public void setImport_name(String import_name) {
			this.import_name = import_name;
		}

		@Override
		public String toJSONString(boolean excludeNulls) {
			ExpNode.StringAdd s = new ExpNode.StringAdd();
			s.addText("{");
			// A missing owner or import name is written as JSON null. Only import_name is passed
			// through encodeAttributeValueJSON.
			if(this.module_owner!=null) {
				s.addNL().addTabs("\"module_owner\":\"" + this.module_owner+"\",", 1);
			} else {
				s.addNL().addTabs("\"module_owner\":null,", 1);				
			}
			s.addNL().addTabs("\"module_name\":\"" + this.module_name+"\",", 1);
			if(this.import_name!=null) {
				s.addNL().addTabs("\"import_name\":\"" + StringUtilities.encodeAttributeValueJSON(this.import_name)+"\",", 1);
			} else {
				s.addNL().addTabs("\"import_name\":null,", 1);				
			}
			// metadata is used without a null check, so it must be set before this method is
			// called.
			s.addNL().addTabs("\"metadata\":" + metadata.toJSONString(excludeNulls), 1);
			s.addNL().addText("}");
			return s.toString();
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
	 * Returns the live list, like the other getters.
	 */
	public List<ExpNode> getRequiredVars() {
		return requiredVars;
	}



}
