/*
 * Writes a PL/SQL BEGIN…END block that changes a scheduler window group to match a comparison, and
 * writes it only when the comparison is modified. doAppend writes set-null calls, then attribute
 * calls, then member removals, then member additions, then the enable step. Unlike the window and
 * program handlers, it never writes a disable. removedMembers batches member names into
 * REMOVE_GROUP_MEMBER calls. The number-of-arguments and program-argument helpers here build their
 * calls in the same way as the program handler's.
 */
package oracle.dbtools.crest.exports.ddl.scheduling.compare;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.crest.exports.ddl.scheduling.SSBSchedulerProgram;
import oracle.dbtools.crest.exports.ddl.scheduling.SSBSchedulerWindowGroup;
import oracle.dbtools.crest.model.scheduling.SchedulerArgument;
import oracle.dbtools.crest.model.scheduling.SchedulerObject;
import oracle.dbtools.crest.model.scheduling.SchedulerProgram;
import oracle.dbtools.crest.model.scheduling.SchedulerWindowGroup;
import oracle.dbtools.crest.model.scheduling.compare.SchedulerObjectCompare;
import oracle.dbtools.crest.model.scheduling.compare.SchedulerProgramCompare;
import oracle.dbtools.crest.model.scheduling.compare.SchedulerWindowGroupCompare;

public class CSSBSchedulerWindowGroup extends CSSBScheduler {

	/**
	 * Attribute map passed to appendNullAtrtributes. It is filled once per instance in the
	 * constructor.
	 */
	Map<String, String> excludeNullsMap = new HashMap<String, String>();
	
	public CSSBSchedulerWindowGroup() {
		super();
		excludeNullsMap.put("OWNER","OWNER");
		excludeNullsMap.put("WINDOW_GROUP_NAME","WINDOW_GROUP_NAME");
		excludeNullsMap.put("NUMBER_OF_WINDOWS","NUMBER_OF_WINDOWS");
		excludeNullsMap.put("NEXT_START_DATE","NEXT_START_DATE");
		excludeNullsMap.put("ENABLED","ENABLED");

	}

	
	@Override
	public Map<String,String> getExcludeMap(){
		// Lazily creates the inherited map and re-puts the same five pairs on each call, so the
		// entries do not pile up.
		if(excludeMap == null) {
			excludeMap = new HashMap<String, String>();				
		}
		excludeMap.put("OWNER","OWNER");
		excludeMap.put("WINDOW_GROUP_NAME","WINDOW_GROUP_NAME");
		excludeMap.put("NUMBER_OF_WINDOWS","NUMBER_OF_WINDOWS");
		excludeMap.put("NEXT_START_DATE","NEXT_START_DATE");
		excludeMap.put("ENABLED","ENABLED");
		return excludeMap;
		
		
	}

	@Override
	protected void doAppend(StringBuffer oldbuffer, Object object, boolean prettyPrint) {
		// Only a SchedulerWindowGroupCompare with isModified() true produces output. canHandle
		// accepts any compare whose source is a SchedulerWindowGroup.
		if(object instanceof SchedulerWindowGroupCompare) {
			SchedulerWindowGroupCompare comp = (SchedulerWindowGroupCompare) object;
			if(comp.isModified()) {
				Map<String, String> excludeMap = getExcludeMap();
				StringBuffer buffer = new StringBuffer(); 
				appendStringWithSpace(buffer, "BEGIN");
				// No disable is written in this handler, so appendEnable always receives false.
				boolean disabled = false;

				appendNullAtrtributes(buffer, comp, prettyPrint, excludeNullsMap);
				appendAtrtributes(buffer,comp, prettyPrint, excludeMap);
				
				// Removals are written before additions, and both name the group through
				// comp.getTarget().
				removedMembers(buffer, comp.getTarget(), comp.getToRemove(), prettyPrint);
				SSBSchedulerWindowGroup.addMembers(buffer, comp.getTarget(),  comp.getToAdd(),  prettyPrint);				
				
				appendEnable(buffer, comp, disabled, prettyPrint);
				appendNewLine(buffer, prettyPrint,0);
				appendString(buffer, "END");
				appendLineFinisher(buffer, prettyPrint);
				
				
				appendToBuffer(oldbuffer, buffer,"");
			}
		}
	}

	
		/**
		 * Removes the given members from the group, 15 members per
		 * REMOVE_GROUP_MEMBER call.
		 * 
		 * @param buffer
		 * @param obj
		 * @param names
		 * @param prettyPrint
		 */
		
		
		public static void removedMembers(StringBuffer buffer,SchedulerObject obj,  List<String> names, boolean prettyPrint) {
			
			// An empty list writes nothing at all, not even an empty call.
			if(names.size() >0 ) {
				int added = 0;
				for (String name : names) {
					// Every 15th name, counting from zero, opens a new call. When the count is
					// above zero, the previous call is closed with ");" first. For example, 32
					// names give three calls holding 15, 15 and 2 members.
					if((added % 15) == 0) {
						if(added > 0) {
							appendNewLine(buffer, prettyPrint, 1);
							appendStringWithSpace(buffer, ");");	//start next chunk
						}
						appendNewLine(buffer, prettyPrint, 1);
						appendStringWithSpace(buffer, "SYS.DBMS_SCHEDULER.REMOVE_GROUP_MEMBER(");
						appendNewLine(buffer, prettyPrint, 2); 
						appendString(buffer, "group_name => '" + obj.getNameFormatted() + "',");
						appendNewLine(buffer, prettyPrint, 2); 
						// The first member of a chunk opens the quoted member string. Each later
						// member in the same chunk is appended with ||',name', so PL/SQL
						// concatenation joins them into one comma-separated member list.
						appendString(buffer, "member => '" + SchedulerObject.getFormatedSimpleName(name) + "'");
						} else {
						appendNewLine(buffer, prettyPrint, 2); 	
						appendString(buffer, "||'," + SchedulerObject.getFormatedSimpleName(name) + "'");
					}
					added++;
				}
				// Closes the last chunk, which may hold anywhere from 1 to 15 names.
				appendNewLine(buffer, prettyPrint, 1);
				appendStringWithSpace(buffer, ");");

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
		// Reads the target's NUMBER_OF_ARGUMENTS and writes it as 0 only when the value is null.
		// An empty string is left alone.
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
	*/					
	public static void setNumberOfArguments(StringBuffer buffer, SchedulerObjectCompare comp, boolean prettyPrint) {
		// A null or empty value becomes a set-null call only when the comparison lists the
		// property among its nulls. A non-empty value is written as a NUMBER attribute.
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
			if( ((SchedulerObjectCompare)object).getSource() instanceof SchedulerWindowGroup) {
				return true;
			}
		}
		
		return false;
	}
	
	public void appendArguments(StringBuffer buffer, SchedulerProgramCompare comp, SchedulerProgram prog, boolean prettyPrint, Map<String, String> excludeMap) {
		
		// Drops are written before adds. Each added argument goes to the metadata writer or the
		// ordinary writer according to isMetadataArgument().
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
		// Builds one DROP_PROGRAM_ARGUMENT call from the compare's formatted object name and the
		// argument's ARGUMENT_POSITION property. Lower-casing the literals yields the parameter
		// names program_name and argument_position.
		appendStringWithSpace(buffer, "SYS.DBMS_SCHEDULER.DROP_PROGRAM_ARGUMENT(");
		SSBSchedulerProgram.appendStringAttribute(buffer, "program_name".toLowerCase(), comp.getObjectFormattedName(), prettyPrint);
		appendString(buffer,',');
		SSBSchedulerProgram.appendNonStringAttribute(buffer,"ARGUMENT_POSITION".toLowerCase(), arg.getProperty("ARGUMENT_POSITION"), prettyPrint);
		appendNewLine(buffer, prettyPrint, 1);
		appendStringWithSpace(buffer,");");

	}


}
