/*
 * Writes a PL/SQL BEGIN…END block of DBMS_SCHEDULER calls that changes a scheduler program to
 * match a comparison, and writes it only when the comparison reports a change. doAppend drives the
 * work through inherited helpers: an optional disable, then attributes set to null, then set
 * attributes, then argument drops and adds, then enable. The constructor fills excludeNullsMap
 * once per instance. getExcludeMap fills the inherited excludeMap on each call, and the attribute
 * helpers receive both maps. The static helpers each write one DBMS_SCHEDULER call into the
 * caller's buffer.
 */
package oracle.dbtools.crest.exports.ddl.scheduling.compare;

import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.crest.exports.ddl.scheduling.SSBSchedulerProgram;
import oracle.dbtools.crest.model.scheduling.SchedulerArgument;
import oracle.dbtools.crest.model.scheduling.SchedulerProgram;
import oracle.dbtools.crest.model.scheduling.compare.SchedulerObjectCompare;
import oracle.dbtools.crest.model.scheduling.compare.SchedulerProgramCompare;

public class CSSBSchedulerProgram extends CSSBScheduler {

	/**
	 * Attribute-name map built once in the constructor. It is handed to hasAttributesToSetNull and
	 * appendNullAtrtributes, so it shapes both the disable decision and the set-null calls.
	 */
	Map<String, String> excludeNullsMap = new HashMap<String, String>();
			
	public CSSBSchedulerProgram() {
		super();
		
		excludeNullsMap.put("NUMBER_OF_ARGUMENTS","NUMBER_OF_ARGUMENTS");
		excludeNullsMap.put("PROGRAM_NAME","PROGRAM_NAME");
		excludeNullsMap.put("PROGRAM_TYPE","PROGRAM_NAME");
		excludeNullsMap.put("PROGRAM_ACTION","PROGRAM_NAME");
		excludeNullsMap.put("OWNER","PROGRAM_OWNER");
		excludeNullsMap.put("HAS_CONSTRAINTS","HAS_CONSTRAINTS");
		excludeNullsMap.put("ENABLED","ENABLED");
		
		excludeNullsMap.put("DETACHED", "ENABLED");
		excludeNullsMap.put("PRIORITY", "ENABLED");

	}
	
	/**
	 * Creates the inherited excludeMap on first use, then puts the same four pairs on every call.
	 * Because a re-put of an existing key replaces its value, repeated calls do not grow the map
	 * with these entries.
	 */
	@Override
	public Map<String,String> getExcludeMap(){
		if(excludeMap == null) {
			excludeMap = new HashMap<String, String>();				
		}
		excludeMap.put("PROGRAM_NAME","PROGRAM_NAME");
		excludeMap.put("OWNER","PROGRAM_OWNER");
		excludeMap.put("HAS_CONSTRAINTS","HAS_CONSTRAINTS");
		
		excludeMap.put("ENABLED","ENABLED");
		return excludeMap;
		
		
	}

	
	/**
	 * Writes nothing unless the object is a SchedulerProgramCompare and isModified() is true.
	 * canHandle accepts any compare whose source is a SchedulerProgram, so another compare type
	 * reaching this method produces no output.
	 */
	@Override
	protected void doAppend(StringBuffer oldbuffer, Object object, boolean prettyPrint) {
		if(object instanceof SchedulerProgramCompare) {
			SchedulerProgramCompare comp = (SchedulerProgramCompare) object;
			if(comp.isModified()) {
				Map<String, String> excludeMap = getExcludeMap();
				// The block is built in a separate buffer and handed to appendToBuffer in one
				// piece once END and the line finisher are in place.
				StringBuffer buffer = new StringBuffer(); 
				appendStringWithSpace(buffer, "BEGIN");
				boolean disabled = false;
				// A disable is written only when some attribute is to be set null. The flag
				// records this and is passed on to appendEnable.
				if(comp.hasAttributesToSetNull(excludeNullsMap)) {
					disabled = true;
					appendDisable(buffer, comp, prettyPrint);
				}

				appendNullAtrtributes(buffer, comp, prettyPrint, excludeNullsMap);
				appendAtrtributes(buffer,comp, prettyPrint, excludeMap);
				
				// Argument changes follow the attribute changes, so in the script they run after
				// all SET_ATTRIBUTE calls.
				appendArguments(buffer, comp, (SchedulerProgram)comp.getSource(), prettyPrint, excludeMap);
				
				
				appendEnable(buffer, comp, disabled, prettyPrint);
				appendNewLine(buffer, prettyPrint,0);
				appendString(buffer, "END");
				appendLineFinisher(buffer, prettyPrint);
				
				
				appendToBuffer(oldbuffer, buffer,"");
			}
		}
	}


	
	/**
	 * 
	SYS.DBMS_SCHEDULER.SET_ATTRIBUTE('|job_name|' ,'number_of_arguments', 0 );
	SYS.DBMS_SCHEDULER.SET_ATTRIBUTE('|job_name|' ,'number_of_arguments', |number_of_arguments| );
	SYS.DBMS_SCHEDULER.SET_ATTRIBUTE_NULL('|job_name|' ,'number_of_arguments );
	*
	* 
	*/
	public static void setNumberOfArgumentsToZero(StringBuffer buffer, SchedulerObjectCompare comp, boolean prettyPrint) {
		// Reads the target's value, not the comparison's. It writes NUMBER_OF_ARGUMENTS = 0 only
		// when that value is null; an empty string writes nothing.
		String val = comp.getTarget().getProperty("NUMBER_OF_ARGUMENTS");
		if(val == null) {
			appendSetAttribute(buffer, comp.getObjectFormattedName(), "NUMBER_OF_ARGUMENTS", "0", "NUMBER", prettyPrint);					
		}
	}
	

	/**
	 * 
	SYS.DBMS_SCHEDULER.SET_ATTRIBUTE('|job_name|' ,'number_of_arguments', 0 );
	SYS.DBMS_SCHEDULER.SET_ATTRIBUTE('|job_name|' ,'number_of_arguments', |number_of_arguments| );
	SYS.DBMS_SCHEDULER.SET_ATTRIBUTE_NULL('|job_name|' ,'number_of_arguments );
	*
	* 
	*/					
	
	public static void setNumberOfArguments(StringBuffer buffer, SchedulerObjectCompare comp, boolean prettyPrint) {
		// A null or empty value writes a set-null call, but only if the comparison lists
		// NUMBER_OF_ARGUMENTS as a null property; otherwise it writes nothing. Any other value,
		// for example "3", is written as a NUMBER attribute.
		String val = comp.getProperty("NUMBER_OF_ARGUMENTS");
		if(val == null || val.isEmpty()) {
			if(comp.containsNullProp("NUMBER_OF_ARGUMENTS")) {
				appendNullAtrtribute(buffer, comp, "NUMBER_OF_ARGUMENTS", prettyPrint);
			}
		} else {
			appendSetAttribute(buffer, comp.getObjectFormattedName(), "NUMBER_OF_ARGUMENTS", val, "NUMBER", prettyPrint);				
		}
	}
	
	
	@Override
	public boolean canHandle(Object object) {
		if(object instanceof SchedulerObjectCompare) {
			if( ((SchedulerObjectCompare)object).getSource() instanceof SchedulerProgram) {
				return true;
			}
		}
		
		return false;
	}
	
	public void appendArguments(StringBuffer buffer, SchedulerProgramCompare comp, SchedulerProgram prog, boolean prettyPrint, Map<String, String> excludeMap) {
		
		// All drops are written before any adds. Metadata and ordinary arguments go through
		// different SSBSchedulerProgram writers.
		for (SchedulerArgument arg : comp.getArgsToRemove()) {
			dropdProgramArgument( buffer,  comp,  arg,  prettyPrint);
		}
		
		for (SchedulerArgument arg : comp.getArgsToAdd()) {
			if(arg.isMetadataArgument()) {
				SSBSchedulerProgram.appendMetadataArgument( buffer,  prog,  arg,  prettyPrint);
			} else {
				SSBSchedulerProgram.appendProgramArgument( buffer,  prog,  arg,  prettyPrint);
			}
			}
		
	}

	public static void dropdProgramArgument(StringBuffer buffer, SchedulerProgramCompare comp, SchedulerArgument arg,
			boolean prettyPrint) {
		
		appendNewLine(buffer, prettyPrint, 1);
		// Writes DROP_PROGRAM_ARGUMENT( program_name …, argument_position … ); using the
		// argument's ARGUMENT_POSITION property. The toLowerCase calls turn the literals into the
		// lower-case parameter names.
		appendStringWithSpace(buffer, "SYS.DBMS_SCHEDULER.DROP_PROGRAM_ARGUMENT(");
		SSBSchedulerProgram.appendStringAttribute(buffer, "program_name".toLowerCase(), comp.getObjectFormattedName(), prettyPrint);
		appendString(buffer,',');
		SSBSchedulerProgram.appendNonStringAttribute(buffer,"ARGUMENT_POSITION".toLowerCase(), arg.getProperty("ARGUMENT_POSITION"), prettyPrint);
		appendNewLine(buffer, prettyPrint, 1);
		appendStringWithSpace(buffer,");");

	}

}
