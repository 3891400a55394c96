/*
 * Appends DBMS_SCHEDULER PL/SQL text for a scheduler object to a StringBuffer. appendAtrtributes
 * walks the object's properties and drops excluded ones and values equal to their defaults. It
 * emits the rest through appendSetAttribute, which formats each value by its data type. getValue
 * performs a similar type-based formatting for arguments inside a create call. appendArgument and
 * appendCredential prefix a comma, so they must follow an argument that is already written.
 * appendEnable adds the closing enable call.
 */
package oracle.dbtools.crest.exports.ddl.scheduling;

import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.crest.exports.ddl.DDLAdvancedGenerator;
import oracle.dbtools.crest.exports.ddl.SQLStatementBuilder;
import oracle.dbtools.crest.model.scheduling.SchedulerObject;

public abstract class SQLStatementBuilderScheduler extends SQLStatementBuilder implements DDLConstantsSched {
	/**
	 * A property is skipped only when its key maps to a non-null value. The map is created on
	 * first use by getExcludeMap.
	 */
	protected Map<String, String> excludeMap;
	
	@Override
	public DDLAdvancedGenerator getddlAdvancedGenenerator() {
		return null;
	}
	
	/**
	 * Creating the map lazily lets subclasses add exclusions without null checks, and every later
	 * call returns that same map.
	 */
	public Map<String, String> getExcludeMap() {
		if(excludeMap == null) {
			excludeMap = new HashMap<String, String>();
		}
		return excludeMap;
	}
	
	public static String replaceSingle_Quote(String fromBuffer) {
		// Doubling each single quote lets the value sit inside a PL/SQL literal, for example it's
		// becomes it''s.
		return fromBuffer.replaceAll("\\'","\\'\\'");
	}
	
	/**
	 * An enable call is written only when ENABLED equals TRUE, ignoring case. A null, empty or
	 * FALSE value adds nothing.
	 */
	public static void appendEnable(StringBuffer buffer, SchedulerObject job, boolean prettyPrint) {
		 String res =job.getProperty("ENABLED");
		 if(res != null && !res.isEmpty()) {
			if("TRUE".equalsIgnoreCase(res)) {
				 String name = job.getNameFormatted();
				 appendNewLine(buffer, prettyPrint, 1);
				 appendStringWithSpace(buffer, "SYS.DBMS_SCHEDULER.enable(name => '" + name + "');");
			}
		 }
	}
	
	public void appendAtrtributes(StringBuffer buffer, SchedulerObject job, boolean prettyPrint, Map<String, String> excludeMap) {
		for(String prop: job.getPropsList()) {
			// This consults the instance map from getExcludeMap.
			if(getExcludeMap().get(prop) == null) {
				String value = job.getProperty(prop);
				if(value != null) {
					// values equal to the default are not written
					String def = job.getDefaultValue(prop);
					if(def != null && def.equalsIgnoreCase(value)) {
						continue;
					}
					
					String dataType = job.getPropertyDataType(prop);
					// Quotes are doubled before the value is wrapped by its data-type formatting.
					appendSetAttribute(buffer, job.getNameFormatted(), prop, replaceSingle_Quote(value), dataType, prettyPrint);
				}
			}
		 }
	}
	
	public static void appendSetAttribute(StringBuffer buffer, String name, String attribute, String value, String dataType,
			boolean prettyPrint) {
				// Nothing at all is written when the name or the attribute is null or empty.
				if(name != null && !name.isEmpty()) {
					 if(attribute != null && !attribute.isEmpty()) {
						  appendNewLine(buffer, prettyPrint, 1);
						  appendStringWithSpace(buffer, "SYS.DBMS_SCHEDULER.SET_ATTRIBUTE(");
						  appendNewLine(buffer, prettyPrint, 2);
						  appendString(buffer,"NAME".toLowerCase() + " => '" + name +"',");
						  appendNewLine(buffer, prettyPrint, 2);
						  appendString(buffer,"ATTRIBUTE".toLowerCase() + " => '" + attribute +"',");
						  appendNewLine(buffer, prettyPrint, 2);
						  
						  // A null value becomes SQL null, not a quoted string.
						  if(value == null) {
							  appendString(buffer,"VALUE".toLowerCase() + " => null");
						  } else {
							  // VARCHAR and STRING values are quoted, BOOLEAN and NUMBER values
							  // are written raw, and a missing or unrecognised type also falls
							  // back to quoting.
							  if(dataType != null && !dataType.isEmpty()) {
								  dataType = dataType.toUpperCase();
								  if(dataType.startsWith("VARCHAR") || 
										  dataType.startsWith("STRING")) {
									  appendString(buffer,"VALUE".toLowerCase() + " => '" +value +"'");
								  } else if(dataType.startsWith("BOOLEAN") ||
										  dataType.startsWith("NUMBER")) {
									  appendString(buffer,"VALUE".toLowerCase() + " => " + value);
								  } else if(dataType.startsWith("TIMESTAMP")) {
									  int zone = dataType.indexOf("WITH");
									  // For TIMESTAMP WITH TIME ZONE, WITH is at index 10 and ZONE
									  // at 20, so the TZR format is used. A plain TIMESTAMP has
									  // neither word and uses TO_TIMESTAMP.
									  if(zone > 0 && dataType.indexOf("ZONE") > 0) {
										  appendString(buffer,"VALUE".toLowerCase() + " => TO_TIMESTAMP_TZ('" 
												  + value + "','YYYY-MM-DD\"T\"HH24:MI:SS.FF TZR')");
									  } else {
										  appendString(buffer,"VALUE".toLowerCase() + " => TO_TIMESTAMP('" 
												  + value + "','YYYY-MM-DD\"T\"HH24:MI:SS.FF')");
									  }
								  } else if(dataType.startsWith("INTERVAL"))  {
									  appendString(buffer,"VALUE".toLowerCase() + " => to_dsinterval('" +value +"')");
								  } else {
									  appendString(buffer,"VALUE".toLowerCase() + " => '" +value +"'");
								  }
								  
							  } else {
								  appendString(buffer,"VALUE".toLowerCase() + " => '" +value +"'");
							  }
						  }
						  appendString(buffer, ");");
					  }
				  }
		  
	}
	
	public static String getValue(SchedulerObject job, String prop) {
		String value = job.getProperty(prop);
		if(value != null) {
			String dataType = job.getPropertyDataType(prop);
			value = getValue(value, dataType);
		}
		return value;
	}
	
	/**
	 * Unlike appendSetAttribute, every timestamp uses TO_TIMESTAMP_TZ. Values that already begin
	 * with TO_TIMESTAMP or TO_DSINTERVAL( pass through unchanged, so expressions are never wrapped
	 * twice.
	 */
	public static String getValue(String value, String dataType) {
		if(dataType != null) {
			dataType = dataType.toUpperCase();
			if(dataType.startsWith("VARCHAR")  || 
					  dataType.startsWith("STRING")) {
				return "'" + value +"'";
			} else if(dataType.startsWith("BOOLEAN") ||
					  dataType.startsWith("NUMBER")) {
				return value;
			} else if(dataType.startsWith("TIMESTAMP")) {
				if(value.toUpperCase().startsWith("TO_TIMESTAMP")) {
					return value;
				}
				return "TO_TIMESTAMP_TZ" +  "('" 
						  + value + "','YYYY-MM-DD\"T\"HH24:MI:SS.FF TZR')";
			
			} else if(dataType.startsWith("INTERVAL"))  {
				if(value.toUpperCase().startsWith("TO_DSINTERVAL" + "(")) {
					return value;
				}
				return "TO_DSINTERVAL" + "('" + value +"')";
			}
		}
		// A null data type or an unmatched type is quoted.
		return "'" + value +"'";
	  
	}
	
	public static void appendArgument(StringBuffer buffer,  SchedulerObject obj, String prop, boolean prettyPrint) {
						
		  String value = getValue(obj, prop);
		  
		  // The leading comma requires an earlier argument in the list. A missing property still
		  // writes prop => null, for example end_date => null.
		  appendString(buffer,',');
		  appendNewLine(buffer, prettyPrint, 2);
		  if(value != null) {
			 appendString(buffer,prop.toLowerCase() + " => " + value);
		  } else {
			 appendString(buffer, prop.toLowerCase() + " => null");
		  }
	  }

	  /**
	   * Neither of these helpers adds a comma, so the caller must supply the separators.
	   */
	  public static void appendStringAttribute(StringBuffer buffer,String  name, String  value, boolean prettyPrint) {
		   appendNewLine(buffer, prettyPrint, 2);
		   appendString(buffer,name + " => '" + value + "'");
	   }
	  
	  public static void appendNonStringAttribute(StringBuffer buffer,String  name, String  value, boolean prettyPrint) {
		   appendNewLine(buffer, prettyPrint, 2);
		   appendString(buffer,name + " => " + value);
	   }
	  
	  public static void appendCredential(StringBuffer buffer,SchedulerObject job,  boolean prettyPrint) {
		 
		  String res =job.getCredentialNameFormatted();
		  // The argument is written only when a formatted credential name exists, and it is
		  // comma-prefixed like appendArgument.
		  if(res != null && !res.isEmpty()) {
			  appendString(buffer,',');
			  appendNewLine(buffer, prettyPrint, 2);
			  appendString(buffer,"credential_name" + " => '" + res +"'");
			 
		  }
	  }

}
