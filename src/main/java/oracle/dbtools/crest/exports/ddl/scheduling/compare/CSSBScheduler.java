/*
 * Writes PL/SQL calls to SYS.DBMS_SCHEDULER into a StringBuffer for a compared scheduler object,
 * so that subclasses can build alter scripts from a SchedulerObjectCompare. Each static helper
 * reads the compare's source, target or changed properties and appends enable, disable,
 * SET_ATTRIBUTE or SET_ATTRIBUTE_NULL calls, on new indented lines when prettyPrint is set. The
 * helpers share no state; callers choose their order and wrap them in a BEGIN/END block. The class
 * itself writes nothing and accepts no object.
 */
package oracle.dbtools.crest.exports.ddl.scheduling.compare;

import java.util.Map;

import oracle.dbtools.crest.exports.ddl.scheduling.SQLStatementBuilderScheduler;
import oracle.dbtools.crest.model.scheduling.SchedulerObject;
import oracle.dbtools.crest.model.scheduling.compare.SchedulerObjectCompare;

public class CSSBScheduler extends SQLStatementBuilderScheduler {

	@Override
	protected void doAppend(StringBuffer buffer, Object object, boolean prettyPrint) {
	}

	@Override
	public boolean canHandle(Object object) {
		// Generic class CSSBScheduler does not handle anything
		return false;
	}
	
	/**
	 * Disables under the target name when there is a target, else the source name; writes nothing
	 * if the target's enabled property is FALSE in any letter case, so a target that is already
	 * disabled is left alone.
	 */
	public static void appendDisable(StringBuffer buffer,SchedulerObjectCompare cmp,boolean prettyPrint) {
		// By default the source name is used
		String name = cmp.getSource().getNameFormatted();//Formatted name
		// If there is a target, disable with the target name
		if (cmp.getTarget() != null)  {
			name = cmp.getTarget().getNameFormatted();//Formatted name
			String enabled = cmp.getTarget().getProperty("enabled");
			//If target is already  disabled we return
			if (enabled != null && "FALSE".equalsIgnoreCase(enabled)) return;
		}
		appendNewLine(buffer, prettyPrint, 1);
		appendStringWithSpace(buffer, "SYS.DBMS_SCHEDULER.disable(name => '" + name + "');");
	}
	/**
	 * Same as the four-argument form with wasDisabled false, so output appears only when the
	 * compare itself carries an enabled value.
	 */
	public static void appendEnable(StringBuffer buffer,SchedulerObjectCompare cmp,boolean prettyPrint) {		
		appendEnable(buffer,cmp,false,prettyPrint);
	}
	/**
	 * A non-empty enabled value on the compare decides first: TRUE in any case gives enable, any
	 * other value gives disable, both using the source name. Without it, only wasDisabled causes a
	 * re-enable, under the target name, and not when the target's enabled is FALSE. With no value
	 * and wasDisabled false, nothing is written.
	 */
	public static void appendEnable(StringBuffer buffer,SchedulerObjectCompare cmp,boolean wasDisabled,boolean prettyPrint) {		
		
		String res =  cmp.getProperty("enabled");
		String name = cmp.getSource().getNameFormatted();//Formatted name
		if (res != null && !res.isEmpty()) {
			//cmp contains enabled property
			
			appendNewLine(buffer, prettyPrint, 1);
			if ("TRUE".equalsIgnoreCase(res)) {
				appendStringWithSpace(buffer, "SYS.DBMS_SCHEDULER.enable(name => '" + name + "');");
			} else {
				appendStringWithSpace(buffer, "SYS.DBMS_SCHEDULER.disable(name => '" + name + "');");
			}
		} else if (wasDisabled) {
			// Re-enable the object, using the target name if there is a target
			if (cmp.getTarget() != null) {
				String enabled = cmp.getTarget().getProperty("enabled");
				//If target is disabled we don't enable it
				if (enabled != null && "FALSE".equalsIgnoreCase(enabled)) return;
				name = cmp.getTarget().getNameFormatted();//Formatted name
			}
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, "SYS.DBMS_SCHEDULER.enable(name => '" + name + "');");
		}
		
	}
	
	/**
	 * Goes through the source's property list in order and writes one SET_ATTRIBUTE for each
	 * property that is not a key of excludeMap and has a non-null compared value. The attribute
	 * name is lower-cased, and the value's single quotes pass through replaceSingle_Quote before
	 * getValue renders it by data type.
	 */
	public static void appendAtrtributes(StringBuffer buffer, SchedulerObjectCompare comp,boolean prettyPrint,Map<String,String> excludeMap) {		

		SchedulerObject obj = comp.getSource();
		for (String prop : obj.getPropsList()) {

			if(excludeMap.get(prop) == null) {

				String value = comp.getProperty(prop);

				if(value != null){

					String dataType = obj.getPropertyDataType(prop);
					appendSetAttribute(buffer,obj.getNameFormatted(), prop.toLowerCase(), replaceSingle_Quote(value), dataType, prettyPrint);
				}
			}
		}
		
	}
	
	public static void appendSetAttribute(StringBuffer buffer,String name, String attribute, String value, String dataType,boolean prettyPrint) {
		appendSetAttribute(buffer,name, attribute, value, dataType, prettyPrint,false,null,null);
	}
	/**
	 * Returns without output when name or attribute is null or empty. A null value is written as
	 * the literal null; otherwise getValue renders it for dataType. value2 is added only when
	 * secondValue is true, and it follows a comma on the same line.
	 */
	public static void appendSetAttribute(StringBuffer buffer,String name, String attribute, String value, String dataType,boolean prettyPrint,
			boolean secondValue,String value2, String dataType2) {		
		if(name == null || name.isEmpty() || attribute == null || attribute.isEmpty())return;
	
		appendNewLine(buffer, prettyPrint, 1);
		appendStringWithSpace(buffer, "SYS.DBMS_SCHEDULER.SET_ATTRIBUTE(");
		appendNewLine(buffer, prettyPrint, 2);
		appendString(buffer, "NAME".toLowerCase() + " => '" +	name + "',");
		appendNewLine(buffer, prettyPrint, 2);
		appendString(buffer, "ATTRIBUTE".toLowerCase() + " => '" + attribute + "',");
		appendNewLine(buffer, prettyPrint, 2);
		
		if (value == null) {
			appendString(buffer, "VALUE".toLowerCase() + " => null");	
		} else {
			String val = SQLStatementBuilderScheduler.getValue(value,dataType);
			appendString(buffer, "VALUE".toLowerCase() + " => " + val);	
		}
		if(secondValue) {
			appendString(buffer, ',');
			if (value2 == null) {
				appendString(buffer, "value2 => null");
			} else {
				String val = SQLStatementBuilderScheduler.getValue(value2,dataType2);
				appendString(buffer, "value2 => " + val);
			}
		}
		appendString(buffer, ");");
	}
	
	
	/**
	 * Writes one SET_ATTRIBUTE_NULL per attribute in the compare's null list, in list order,
	 * skipping keys present in excludeMap.
	 */
	public static void appendNullAtrtributes(StringBuffer buffer, SchedulerObjectCompare comp,boolean prettyPrint,Map<String,String> excludeMap) {		
		
		for (String prop : comp.getSetNullAttrList()) {
			
			if(excludeMap.get(prop) == null) {
				
				appendNullAtrtribute(buffer,comp,prop,prettyPrint);
			}
		}
		
	}
	/**
	 * Emits the whole call on one line, using the compare's object name; prop is written exactly
	 * as given, with no case change.
	 */
	public static void appendNullAtrtribute(StringBuffer buffer, SchedulerObjectCompare comp,String prop,boolean prettyPrint) {		
		
		appendNewLine(buffer, prettyPrint, 1);
		appendStringWithSpace(buffer,"SYS.DBMS_SCHEDULER.SET_ATTRIBUTE_NULL(" + 
				"NAME".toLowerCase() + " => '" + comp.getObjectFormattedName() +"'," +
				"ATTRIBUTE".toLowerCase() + " => '" + prop +"');");
	}
	
	
	/**
	 * Acts only when propertyChanged reports a change for owner or name. It sets credential_name
	 * to the owner-qualified name from getFormattedName, or nulls it when CREDENTIAL_NAME is a
	 * null property or the formatted name is empty.
	 */
	public static void appendCredential(StringBuffer buffer, SchedulerObjectCompare comp,boolean prettyPrint) {
		
		String[] arr = {"CREDENTIAL_OWNER","CREDENTIAL_NAME"};
		boolean changed = comp.propertyChanged(arr);
		if (changed) {
			String res = comp.getFormattedName("CREDENTIAL_OWNER","CREDENTIAL_NAME");
			if (!comp.containsNullProp("CREDENTIAL_NAME") && res != null && !res.isEmpty()) {
				appendSetAttribute(buffer, comp.getObjectFormattedName(),"credential_name",res,null, prettyPrint);
			} else {
				appendNullAtrtribute(buffer, comp,"credential_name",prettyPrint);
			}				
		}
	}
	/**
	 * Same pattern as appendCredential for the destination attribute, with DESTINATION deciding
	 * between set and null.
	 */
	public static void appendDestination(StringBuffer buffer, SchedulerObjectCompare comp,boolean prettyPrint) {
		
		String[] arr = {"DESTINATION_OWNER","DESTINATION"};
		boolean changed = comp.propertyChanged(arr);
		if (changed) {
			String res = comp.getFormattedName("DESTINATION_OWNER","DESTINATION");
			if (!comp.containsNullProp("DESTINATION") && res != null && !res.isEmpty()) {
				appendSetAttribute(buffer, comp.getObjectFormattedName(),"DESTINATION".toLowerCase(),res,null, prettyPrint);
			} else {
				appendNullAtrtribute(buffer, comp,"DESTINATION".toLowerCase(),prettyPrint);
			}				
		}
	}
	/**
	 * Uses the same change test and formatted value as appendDestination, but checks
	 * DESTINATION_NAME for null and writes the destination_name attribute.
	 */
	public static void appendDestinationName(StringBuffer buffer, SchedulerObjectCompare comp,boolean prettyPrint) {
		
		String[] arr = {"DESTINATION_OWNER","DESTINATION"};
		boolean changed = comp.propertyChanged(arr);
		if (changed) {
			String res = comp.getFormattedName("DESTINATION_OWNER","DESTINATION");
			if (!comp.containsNullProp("DESTINATION_NAME") && res != null && !res.isEmpty()) {
				appendSetAttribute(buffer, comp.getObjectFormattedName(),"destination_name",res,null, prettyPrint);
			} else {
				appendNullAtrtribute(buffer, comp,"destination_name",prettyPrint);
			}				
		}
	}
	
}
