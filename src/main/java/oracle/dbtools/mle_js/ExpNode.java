/*
 * Describes a JavaScript item (module, function, class, property or parameter) that is loaded from
 * JSON through the PropertiesObject callbacks and written back out as indented JSON. addJSONValue,
 * createObjectForCollection and addObject route incoming JSON: objects go into the params, methods
 * and properties lists, and bare strings go into expItems. propsToVars and varsToProps copy values
 * between the base class's property map and the public fields, and toJson reads only the fields.
 * toJson builds its text with StringAdd and recurses into Param and child ExpNode objects, each
 * one indented two tab levels deeper than its parent.
 */
package oracle.dbtools.mle_js;

import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.dbtools.crest.model.PropertiesObject;
import oracle.dbtools.crest.model.scheduling.JSONToPropertiesObject;
import oracle.dbtools.crest.util.string.StringUtilities;

public class ExpNode extends PropertiesObject implements PropertiesObject.PropsVarsSynch, Cloneable  {
	
	
	public static String DYNAMIC = "dynamic";
	public String name;
	public String type;
	public String schema;
	public String module;
	public String scope;
	public String imp_name;
	public String return_type;
	public String name_in_code;
	public String imp_alias;
	public String comment;
	public String code;
	public String extendsClass;
	public String subtype;
	public String import_type = null;
	public boolean dynamicImport = false;
	static String IMP_NAME = "imp_name";
	
 
	 /**
	  * Each key here matches a field that propsToVars and varsToProps copy, so a new field needs
	  * an entry in all three places or it will not round-trip.
	  */
	 public void initPropsList(){
	   	 propsList.add("name");
	   	 propsList.add("type");
	   	 propsList.add("subtype");
	   	 propsList.add("schema");
	   	 propsList.add("module");
	   	 propsList.add("scope");
	   	 propsList.add(IMP_NAME);
	   	 propsList.add("imp_alias");
	   	 propsList.add("return_type");
	   	 propsList.add("name_in_code");
	   	 propsList.add("comment");
	   	 propsList.add("code");
	   	 propsList.add("extendsClass");
	   	 propsList.add("import_type");
	    }
	 public boolean isDynamicImport() {
		 return import_type != null && DYNAMIC.equals(import_type);
	 }
	 /**
	  * Passing false leaves import_type as it is, so this cannot clear a dynamic import that was
	  * set earlier.
	  */
	 public void setDynamicImport(boolean value) {
		 if (value) {
			 import_type = DYNAMIC;
		 }
	 }
	
	/**
	 * Joins the name with the parameter count so that overloads of different arity get different
	 * ids. For example, name "f" with 2 params gives "f2", and a null name with null params gives
	 * "-10".
	 */
	public String getNameId() {
		String res = "-1";
		if (this.name != null) {
			res = this.name;
		}
		if (params == null) {
			res = res + "0";
		} else {
			res = res + params.size();
		}
		return res;
	}

	@Override
	public void propsToVars() {
		this.name = super.getProperty("name");
		this.type = super.getProperty("type");
		this.subtype = super.getProperty("subtype");
		this.schema = super.getProperty("schema");
		this.module = super.getProperty("module");
		this.scope = super.getProperty("scope");
	    this.imp_name = super.getProperty(IMP_NAME);
		this.imp_alias = super.getProperty("imp_alias");
		this.return_type = super.getProperty("return_type");
		this.name_in_code = super.getProperty("name_in_code");
		this.comment = super.getProperty("comment");
		this.code = super.getProperty("code");
		this.extendsClass = super.getProperty("extendsClass");
		this.import_type = super.getProperty("import_type");
	}

	@Override
	public void varsToProps() {
		super.setProperty("name", this.name);
		super.setProperty("type", this.type);
		super.setProperty("subtype", this.subtype);
		super.setProperty("schema", this.schema);
		super.setProperty("module", this.module);
		super.setProperty("scope", this.scope);
		super.setProperty(IMP_NAME, this.imp_name);
		super.setProperty("imp_alias", this.imp_alias);
		super.setProperty("return_type", this.return_type);
		super.setProperty("name_in_code", this.name_in_code);
		super.setProperty("comment", this.comment);
		super.setProperty("code", this.code);
		super.setProperty("extendsClass", this.extendsClass);
		super.setProperty("import_type", this.import_type);
	}
	static Set<String> builtIn = new HashSet<String>();
	static {
		builtIn.add("mle-js-oracledb");
		builtIn.add("mle-js-bindings");
		builtIn.add("mle-js-plsqltypes");
	}
	/**
	 * Looks up the name that MLEJS_Util.getName derives from imp_name in builtIn; a node with no
	 * imp_name is never treated as built-in.
	 */
	public boolean isBuiltInModule() {
		if (imp_name == null) {
			return false;
		}
		return builtIn.contains(MLEJS_Util.getName(imp_name));
	}

	/**
	 * These lists stay null until the first child is added; getCollectionDescriptors and toJson
	 * treat null and empty lists the same way.
	 */
	public List<Param> params = null;
	public List<ExpNode> methods = null;
	public List<ExpNode> properties = null;
	List<String> expItems = null;

	@Override
	public void addJSONValue(String collName, JsonValue value) {
		if (value instanceof JsonString) {
		if (expItems == null) {
			expItems = new ArrayList<String>();
		}
		expItems.add(JSONToPropertiesObject.getString(value));
		} else {
			super.addJSONValue(collName, value);
		}
	}

	@Override
	public PropertiesObject createObjectForCollection(String collName) {
		if (collName != null) {
			switch (collName) {
			case "params":
				return new Param();
			case "methods":
				return new ExpNode();
			case "properties":
				return new ExpNode();
			}
		}
		return super.createObjectForCollection(collName);
	}

	/**
	 * subclasses will need to overload this otherwise super/parent collection is set.
	 */
	@Override
	public void addObject(String collName, PropertiesObject obj) {
		if (collName != null) {
			switch (collName) {
			case "params":
				if (params == null) {
					params = new ArrayList<Param>();
				}
				params.add((Param) obj);
				break;
			case "methods":
				if (methods == null) {
					methods = new ArrayList<ExpNode>();
				}
				methods.add((ExpNode) obj);
			break;
		case "properties":
			if (properties == null) {
				properties = new ArrayList<ExpNode>();
			}
			properties.add((ExpNode) obj);
		break;
		}} else {
			super.addObject(collName, obj);
		}

	}

	/**
	 * Subclasses will add their CollectionDescriptor for their loops.
	 */
	public List<CollectionDescriptor> getCollectionDescriptors() {
		List<CollectionDescriptor> list = new ArrayList<CollectionDescriptor>();
		if (params != null && params.size() > 0) {
			CollectionDescriptor cd = new CollectionDescriptor();
			cd.name = "params";
			cd.coll = this::getParams;
			list.add(cd);
		}
		if (expItems != null && expItems.size() > 0) {
			CollectionDescriptor cd = new CollectionDescriptor();
			cd.name = "items";
			cd.coll = this::getExpItems;
			list.add(cd);
		}
		if (methods != null && methods.size() > 0) {
			CollectionDescriptor cd = new CollectionDescriptor();
			cd.name = "methods";
			cd.coll = this::getMethods;
			list.add(cd);
		}
		if (properties != null && properties.size() > 0) {
			CollectionDescriptor cd = new CollectionDescriptor();
			cd.name = "properties";
			cd.coll = this::getProperties;
			list.add(cd);
		}
		// add more collections here.
		if (list.size() > 0) {
			return list;
		}
		return super.getCollectionDescriptors();
	}
	public String toString() {
		return this.toJSONString(false);
	}

	public String toJson() {
		return toJson(0);
	}
	/**
	 * Always produces an object holding an empty metadata array, whatever the node contains.
	 */
	public String toJsonMetadata() {
		StringAdd s = new StringAdd();
		s.addText("{").addNL_Tabs("\"metadata\":[", 1);
		s.addNL_Tabs("]", 1).addNL().addText("}");
		return s.toString();
	}
	/**
	 * excludeNulls has no effect; the output is the same as toJson(0), which toString also uses.
	 */
	public String toJSONString(boolean excludeNulls) {
		return toJson(0);
	}

	/**
	 * name is written first with no leading comma, and every later entry begins with a comma from
	 * addPropNewLine*, so name must stay first for the output to be valid JSON. Nested objects are
	 * indented at baseTab+2 inside arrays whose brackets sit at baseTab+1.
	 */
	public String toJson(int baseTab) {
		
		StringAdd s = new StringAdd();
		           s.addTabs("{", baseTab).addNL()
					.addProperty("name", encode(name), baseTab+1);
					s.addPropNewLineString("type", encode(type), baseTab+1);
					// Written as a bare JSON boolean rather than a quoted string.
					if (isBuiltInModule()) {
						s.addPropNewLineNumBool("builtInModule", "true", baseTab+1);
					}
					// Unlike most fields, subtype and import_type are written without passing
					// through encode.
					if (subtype != null) {
						s.addPropNewLineString("subtype", subtype, baseTab+1);
					}
					if (name_in_code != null) {
							s.addPropNewLineString("name_in_code", encode(name_in_code), baseTab+1);
					}
					if (isDynamicImport()) {
						s.addPropNewLineString("import_type", import_type, baseTab+1);
				}
					if (schema != null) {
							s.addPropNewLineString("schema", encode(schema), baseTab+1);
					}
					if (module != null) {
							s.addPropNewLineString("module", encode(module), baseTab+1);
					}
					if (imp_name != null) {
							s.addPropNewLineString(IMP_NAME, encode(imp_name), baseTab+1);
					}
					if (imp_alias != null) {
							s.addPropNewLineString("imp_alias", encode(imp_alias), baseTab+1);
					}
					if (scope != null) {
							s.addPropNewLineString("scope", encode(scope), baseTab+1);
					}
					if (return_type != null) {
							s.addPropNewLineString("return_type", encode(return_type), baseTab+1);
					} else 	if ("function".equals(this.type)) {
							s.addText(",").addNL().addTabs("\"return_type\":null", baseTab+1);
					}
					if (comment != null) {
							s.addPropNewLineString("comment", encode(comment), baseTab+1);
					}
					if (code != null) {
							s.addPropNewLineString("code", encode(code), baseTab+1);
					}
					if (extendsClass != null) {
							s.addPropNewLineString("extendsClass", encode(extendsClass), baseTab+1);
					}
					// The first element is written without a comma and each later element is
					// preceded by one, giving a comma-separated array.
					if (params != null && params.size() > 0) {
						s.addText(",");
						s.addNL_Tabs("\"params\":[", baseTab+1);
						boolean first = true;
						for (Param p : params) {
							if (first) {
								s.addNL().addText(p.toJson(baseTab+2));
								first = false;
							} else {
								s.addText(",").addNL().addText(p.toJson(baseTab+2));
							}
						}
						s.addNL_Tabs("]", baseTab+1);
						
					}
					if (expItems != null && expItems.size() > 0) {
						s.addText(",");
						s.addNL_Tabs("\"items\":[", baseTab+1);
						boolean first = true;
						for (String p : expItems) {
							if (first) {
								// Items are plain strings, so quotes are added around the encoded
								// text here.
								s.addNL_Tabs("\""+encode(p)+"\"", baseTab+2);
								first = false;
							} else {
								s.addText(",").addNL_Tabs("\""+encode(p)+"\"", baseTab+2);
							}
						}
						s.addNL_Tabs("]", baseTab+1);
						
					}
					if (properties != null && properties.size() > 0) {
						s.addText(",");
						s.addNL_Tabs("\"properties\":[", baseTab+1);
						boolean first = true;
						for (ExpNode p : properties) {
							if (first) {
								s.addNL().addText(p.toJson(baseTab+2));
								first = false;
							} else {
								s.addText(",").addNL().addText(p.toJson(baseTab+2));
							}
						}
						s.addNL_Tabs("]", baseTab+1);
						
					}
					if (methods != null && methods.size() > 0) {
						s.addText(",");
						s.addNL_Tabs("\"methods\":[", baseTab+1);
						boolean first = true;
						for (ExpNode p : methods) {
							if (first) {
								s.addNL().addText(p.toJson(baseTab+2));
								first = false;
							} else {
							s.addText(",").addNL().addText(p.toJson(baseTab+2));
							}
						}
						s.addNL_Tabs("]", baseTab+1);
						
					}
					s.addNL_Tabs("}", baseTab);
			return s.toString();
	}
	
	static String encode(String str) {
		return StringUtilities.encodeAttributeValueJSON(str);
	}
	/**
	 * Always returns null, and isMinimumDefined below always returns false.
	 */
	@Override
	public String getName() {
		return null;
	}

	@Override
	public boolean isMinimumDefined() {
		return false;
	}
	 /**
	  * Builds text by string concatenation. When format is false, newlines and tabs are dropped
	  * and only the text is kept, giving compact output; one tab is four spaces.
	  */
	 public static class StringAdd {
	  String tab = "    ";
	  String s = "";
	  boolean format = true;
	  public StringAdd() {
		 
	  }
	  public StringAdd addNL() {
		  if (format) {
			s =  s + "\n";
		  }
		  return this;
	  }
	  public StringAdd addTabs(int tabs) {
			if (format) {
			 for (int i = 0; i < tabs; i++) {
				 s = s + this.tab;;
			 }			  
			}
			return this;
	  }
	  public StringAdd addNL_Tabs(String text, int tabs) {
		if (format) {
			addNL().addTabs(tabs).addText(text);
		} else {
			addText(text);
		}
		  return this;
	  }
	  public StringAdd addTabs(String text, int tabs) {
		if (format) {
			addTabs(tabs).addText(text);
		} else {
			addText(text);
		}
		  return this;
	  }
	  public StringAdd addText(String text) {
		   s = s + text;
		   return this;
	  }
	  /**
	   * Writes no leading comma and inserts value between quotes as given, so the caller must have
	   * encoded it.
	   */
	  public StringAdd addProperty(String key, String value, int tabs) {
		  this.addTabs(tabs);
		  s = s + "\"" + key + "\":\"" + value + "\"";
		  return this;
	  }
	  /**
	   * Prepends a comma, so it must only follow an entry that has already been written.
	   */
	  public StringAdd addPropNewLineString(String key, String value, int tabs) {
		  s =  s + ",";
		  this.addNL();
		  this.addTabs(tabs);
		  s = s + "\"" + key + "\":\"" + value + "\"";
		return this;
	  }
	  /**
	   * The value is written unquoted, for numbers and booleans such as "true".
	   */
	  public StringAdd addPropNewLineNumBool(String key, String value, int tabs) {
		  s =  s + ",";
		  this.addNL();
		  this.addTabs(tabs);
		  s = s + "\"" + key + "\":" + value;
		  return this;
	  }
	  @Override
      public String toString() {
	    	  return s;
	    }
    };
	public List<Param> getParams() {
		return params;
	}
	/**
	 * A parameter counts only if its type is non-null and non-empty, so the default "" counts as
	 * having no data type.
	 */
	public boolean hasParamsWithDataType() {
		if (params == null) {
			return false;
		}
		for (Param p : params) {
			if (p.type != null && !p.type.isEmpty()) {
				return true;
			}
		}
		return false;
	}
	public List<String> getExpItems() {
		return expItems;
	}
	@Override
	public Object clone() throws CloneNotSupportedException {
		Object obj =  super.clone();
		ExpNode p = (ExpNode) obj;
		if (params != null) {
			p.params =  new ArrayList<ExpNode.Param>();
			for (Param t : params) {
				p.params.add((Param) t.clone());
			}
		}
		return p;
	}
	public List<ExpNode> getMethods() {
		return methods;
	}
	public void setMethods(List<ExpNode> methods) {
		this.methods = methods;
	}
	public List<ExpNode> getProperties() {
		return properties;
	}
	/**
	 * The defaults below (empty type and direction, optional "false") hold only until propsToVars
	 * replaces them with values from the property map.
	 */
	public static class Param extends PropertiesObject implements Cloneable, PropertiesObject.PropsVarsSynch {
		public String name;
		public String type = "";
		public String direction = "";
		public String optional = "false";
		public String defaultValue;
		
		public void initPropsList(){
		   	 propsList.add("name");
		   	 propsList.add("type");
		   	 propsList.add("direction");
		   	 propsList.add("optional");
		   	 propsList.add("defaultValue");
		}

		@Override
		public void propsToVars() {
			this.name = super.getProperty("name");
			this.type = super.getProperty("type");
			this.direction = super.getProperty("direction");
			this.optional = super.getProperty("optional");
			this.defaultValue= super.getProperty("defaultValue");
		}

		@Override
		public void varsToProps() {
			super.setProperty("name", this.name);
			super.setProperty("type", this.type);
			super.setProperty("direction", this.direction);
			super.setProperty("optional", this.optional);
			super.setProperty("defaultValue", this.defaultValue);
		}
		
		public String toString() {
			return this.toJson();
		}

		/**
		 * name, type, direction and optional are always written, with name first so that later
		 * entries can begin with a comma; defaultValue appears only when it is non-null.
		 */
		public String toJson(int baseTab) {
			
			StringAdd s = new StringAdd();
			           s.addTabs("{", baseTab).addNL()
						.addProperty("name", ExpNode.encode(name), baseTab+1);
						s.addPropNewLineString("type", ExpNode.encode(type), baseTab+1);
						s.addPropNewLineString("direction", ExpNode.encode(direction), baseTab+1);
						s.addPropNewLineString("optional", ExpNode.encode(optional), baseTab+1);
						if (defaultValue != null) {
								s.addPropNewLineString("defaultValue", ExpNode.encode(defaultValue), baseTab+1);
						}
						s.addNL_Tabs("}", baseTab);
				return s.toString();
		}
		public String toJson() {
			return this.toJson(0);
		}

		@Override
		public String getName() {
			return this.getProperty("name");
		}

		@Override
		public boolean isMinimumDefined() {
			return false;
		}
		/**
		 * Reassigns name, type and direction explicitly; optional and defaultValue keep whatever
		 * super.clone gave them.
		 */
		protected Object clone() throws CloneNotSupportedException {
			
			Object obj = super.clone();
			Param p = (Param) obj;
			p.name = this.name;
			p.type = this.type;
			p.direction = this.direction;
			return p;
		}

	}


}
