/*
 * Turns a SchedulerProgram into a PL/SQL block. The block calls CREATE_PROGRAM with the name, type
 * and action, then writes the remaining properties through appendAtrtributes. Next comes one
 * DEFINE_METADATA_ARGUMENT or DEFINE_PROGRAM_ARGUMENT call per argument, and finally enable when
 * ENABLED is TRUE. The exclude map lists properties already written by these calls, such as
 * PROGRAM_ACTION and PROGRAM_TYPE, and is passed along with the program.
 */
package oracle.dbtools.crest.exports.ddl.scheduling;

import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.crest.model.scheduling.SchedulerArgument;
import oracle.dbtools.crest.model.scheduling.SchedulerObject;
import oracle.dbtools.crest.model.scheduling.SchedulerProgram;

public class SSBSchedulerProgram extends SQLStatementBuilderScheduler {

	public SSBSchedulerProgram() {
		super();
	}
	
	/**
	 * The field is created on first use and the same keys are put on each call, so its contents
	 * stay the same however often it is called.
	 */
	@Override
	public Map<String, String> getExcludeMap() {
		if(excludeMap ==null) {
			excludeMap = new TreeMap<String, String>();
		}
		excludeMap.put("OWNER","OWNER");
		excludeMap.put("PROGRAM_ACTION","PROGRAM_ACTION");
		excludeMap.put("PROGRAM_NAME","PROGRAM_NAME");
		excludeMap.put("PROGRAM_OWNER","PROGRAM_OWNER");
		excludeMap.put("PROGRAM_TYPE","PROGRAM_TYPE");
		excludeMap.put("HAS_CONSTRAINTS","HAS_CONSTRAINTS");
		excludeMap.put("ENABLED","ENABLED");
		return excludeMap;
	}
	
	/**
	 * Builds the block in a local buffer and copies it into oldbuffer only at the end. A program
	 * failing isMinimumDefined gets a plain-text message instead, and non-programs append nothing.
	 */
	@Override
	protected void doAppend(StringBuffer oldbuffer, Object object, boolean prettyPrint) {				
		if(object instanceof SchedulerProgram) {
			SchedulerProgram prog = (SchedulerProgram) object;
			if(prog.isMinimumDefined()) {
				Map<String, String>  excludeMap = getExcludeMap(); 
				StringBuffer buffer = new StringBuffer();
				appendStringWithSpace(buffer, "BEGIN");
				appendNewLine(buffer, prettyPrint,1);
				appendStringWithSpace(buffer, "SYS.DBMS_SCHEDULER.CREATE_PROGRAM (");
				appendObjectName(buffer,prog,prettyPrint);
				appendActionJobType(buffer, prog, prettyPrint);
				appendNewLine(buffer, prettyPrint,1);
				appendStringWithSpace(buffer, ");");
				appendNewLine(buffer, prettyPrint,0);
				appendAtrtributes(buffer, prog, prettyPrint,excludeMap);					
				appendNewLine(buffer, prettyPrint,0);
				appendArguments(buffer, prog, prettyPrint,excludeMap);
				// Enable is written after all argument definitions, so they come before it in the
				// script.
				appendEnable(buffer, prog, prettyPrint);
				appendNewLine(buffer, prettyPrint,0);
				appendString(buffer,"END");
				this.appendLineFinisher(buffer,prettyPrint);
				appendToBuffer(oldbuffer,buffer,"");				
			}
			else {
				appendStringWithSpace(oldbuffer, "invalid program definitiion for " + prog.getName() + "\n program type and program action should be defined");
			}			
		}				
	}
	
	public static void appendObjectName(StringBuffer buffer, SchedulerObject obj, boolean prettyPrint) {
		appendNewLine(buffer,prettyPrint,2);
		appendString(buffer,"program_name => "+ "'"+obj.getNameFormatted()+"'");
	}
	
	/**
	 * Writes program_type and program_action, and returns true, only when both PROGRAM_ACTION and
	 * PROGRAM_TYPE are non-empty; otherwise it writes nothing and returns false. Only the action
	 * passes through replaceSingle_Quote.
	 */
	public static boolean appendActionJobType(StringBuffer buffer, SchedulerObject obj, boolean prettyPrint) {
		String action = obj.getProperty("PROGRAM_ACTION");
		if(action !=null && !action.isEmpty()) {
			String type = obj.getProperty("PROGRAM_TYPE");
			if(type !=null && !type.isEmpty()) {
				appendString(buffer,',');
				appendNewLine(buffer,prettyPrint,2);
				appendString(buffer, "program_type => "+"'"+type+"',");
				appendNewLine(buffer, prettyPrint,2);
				appendString(buffer, "program_action => "+"'"+replaceSingle_Quote(action)+"'");
				return true;
			}
		}
		return false;
	}
	
	public static void appendEnable(StringBuffer buffer, SchedulerObject job, boolean prettyPrint) {
		String res = job.getProperty("ENABLED");
		if(res !=null && !res.isEmpty() && "TRUE".equalsIgnoreCase(res)) {
			String name = job.getNameFormatted();
			appendNewLine(buffer, prettyPrint,1);
			appendStringWithSpace(buffer, "SYS.DBMS_SCHEDULER.enable(name => '" + name+"');");				
		}
	}

	/**
	 * isMetadataArgument chooses the DBMS_SCHEDULER call for each argument. Output order follows
	 * getSortedArguments.
	 */
	public void appendArguments(StringBuffer buffer, SchedulerProgram prog, boolean prettyPrint,Map<String,String>  excludeMap) { 
		for (SchedulerArgument arg : prog.getSortedArguments()){
			if(arg.isMetadataArgument()) {
				appendMetadataArgument(buffer, prog, arg, prettyPrint);
			}
			else {
				appendProgramArgument(buffer, prog, arg, prettyPrint);
			}
		}
	}
	
	/**
	 * program_name is always written. argument_name, argument_position and metadata_attribute each
	 * add a leading comma and appear only when non-empty. Position goes through
	 * appendNonStringAttribute; the other two use appendStringAttribute.
	 */
	public static void appendMetadataArgument(StringBuffer buffer, SchedulerObject prog, SchedulerArgument arg, boolean prettyPrint) {
		appendNewLine(buffer, prettyPrint,1);
		appendStringWithSpace(buffer,"SYS.DBMS_SCHEDULER.DEFINE_METADATA_ARGUMENT(");
		appendStringAttribute(buffer,"program_name".toLowerCase(),prog.getNameFormatted(),prettyPrint);
		if(!arg.isNullOrEmpty("ARGUMENT_NAME")) {
			appendString(buffer,',');
			appendStringAttribute(buffer,"ARGUMENT_NAME".toLowerCase(),arg.getProperty("ARGUMENT_NAME"),prettyPrint);
		}
		if(!arg.isNullOrEmpty("ARGUMENT_POSITION")) {
			appendString(buffer,',');
			appendNonStringAttribute(buffer,"ARGUMENT_POSITION".toLowerCase(),arg.getProperty("ARGUMENT_POSITION"),prettyPrint);
		}
		if(!arg.isNullOrEmpty("METADATA_ATTRIBUTE")) {
			appendString(buffer,',');
			appendStringAttribute(buffer,"METADATA_ATTRIBUTE".toLowerCase(),arg.getProperty("METADATA_ATTRIBUTE"),prettyPrint);
		}
		appendNewLine(buffer, prettyPrint,1);
		appendStringWithSpace(buffer, ");");	
	}
	
	/**
	 * Follows the same optional pattern as the metadata call, adding argument_type and
	 * default_value. The default goes through getValue before appendNonStringAttribute. An empty
	 * DEFAULT_VALUE is left out, while job argument values are skipped only when null.
	 */
	public static void appendProgramArgument(StringBuffer buffer, SchedulerObject prog, SchedulerArgument arg, boolean prettyPrint)	{		
		appendNewLine(buffer, prettyPrint,1);
		appendStringWithSpace(buffer,"SYS.DBMS_SCHEDULER.DEFINE_PROGRAM_ARGUMENT(");
		appendStringAttribute(buffer,"program_name".toLowerCase(),prog.getNameFormatted(),prettyPrint);
		if(!arg.isNullOrEmpty("ARGUMENT_NAME")) {
			appendString(buffer,',');
			appendStringAttribute(buffer,"ARGUMENT_NAME".toLowerCase(),arg.getProperty("ARGUMENT_NAME"),prettyPrint);
		}
		if(!arg.isNullOrEmpty("ARGUMENT_POSITION")) {
			appendString(buffer,',');
			appendNonStringAttribute(buffer,"ARGUMENT_POSITION".toLowerCase(),arg.getProperty("ARGUMENT_POSITION"),prettyPrint);
		}
		String type = null;
		if(!arg.isNullOrEmpty("ARGUMENT_TYPE")) {
			type = arg.getProperty("ARGUMENT_TYPE");
			appendString(buffer,',');
			appendStringAttribute(buffer,"ARGUMENT_TYPE".toLowerCase(),type,prettyPrint);
		}
		if(!arg.isNullOrEmpty("DEFAULT_VALUE")) {
			String value = arg.getProperty("DEFAULT_VALUE");
			String sqlValue = getValue(value,null);
			appendString(buffer,',');
			appendNonStringAttribute(buffer,"DEFAULT_VALUE".toLowerCase(),sqlValue,prettyPrint);
		}
		appendNewLine(buffer, prettyPrint,1);
		appendStringWithSpace(buffer, ");");	
	}
	
	/**
	 * Selects this builder only for SchedulerProgram instances.
	 */
	@Override
	public boolean canHandle(Object object) {
		if (object instanceof SchedulerProgram) {
			return true;
		}
		return false;
	}

}
