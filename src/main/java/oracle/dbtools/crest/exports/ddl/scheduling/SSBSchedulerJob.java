/*
 * Turns one SchedulerJob model into an anonymous PL/SQL block that recreates the job through
 * SYS.DBMS_SCHEDULER. doAppend drives the output in a fixed order: first CREATE_JOB with
 * parameters read from the job's properties, then SET_ATTRIBUTE calls for the connect credential,
 * remaining attributes and raise events, then one SET_JOB_ARGUMENT_VALUE per argument, and finally
 * enable. Each static appender writes one optional parameter or call, and writes nothing when its
 * property is null or empty. getExcludeMap fills a shared field that is handed to
 * appendAtrtributes and appendArguments together with the job.
 */
package oracle.dbtools.crest.exports.ddl.scheduling;

import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.crest.model.scheduling.SchedulerArgument;
import oracle.dbtools.crest.model.scheduling.SchedulerJob;
import oracle.dbtools.crest.model.scheduling.SchedulerObject;

public class SSBSchedulerJob extends SQLStatementBuilderScheduler {

	public SSBSchedulerJob() {
		super();
	}
	
	/**
	 * Creates the excludeMap field on first use, then puts the same keys on every call. A TreeMap
	 * put with an existing key overwrites, so repeated calls leave the same entries. The keys
	 * include properties that doAppend writes through its own calls, such as JOB_ACTION,
	 * RAISE_EVENTS and ENABLED.
	 */
	@Override
	public Map<String, String> getExcludeMap() {
		if(excludeMap ==null) {
			excludeMap = new TreeMap<String, String>();
		}
		excludeMap.put("JOB_NAME","JOB_NAME");
		excludeMap.put("OWNER","OWNER");
		excludeMap.put("JOB_TYPE","JOB_TYPE");
		excludeMap.put("JOB_ACTION","JOB_ACTION");
		excludeMap.put("PROGRAM_NAME","PROGRAM_NAME");
		excludeMap.put("PROGRAM_OWNER","PROGRAM_OWNER");
		excludeMap.put("FILE_WATCHER_NAME","FILE_WATCHER_NAME");
		excludeMap.put("FILE_WATCHER_OWNER","FILE_WATCHER_OWNER");
		excludeMap.put("SCHEDULE_TYPE","SCHEDULE_TYPE");
		excludeMap.put("SCHEDULE_OWNER","SCHEDULE_OWNER");
		excludeMap.put("SCHEDULE_NAME","SCHEDULE_NAME");
		excludeMap.put("EVENT_QUEUE_OWNER","EVENT_QUEUE_OWNER");
		excludeMap.put("EVENT_QUEUE_NAME","EVENT_QUEUE_NAME");
		excludeMap.put("EVENT_QUEUE_AGENT","EVENT_QUEUE_AGENT");
		excludeMap.put("EVENT_CONDITION","EVENT_CONDITION");
		excludeMap.put("HAS_CONSTRAINTS","HAS_CONSTRAINTS");
		excludeMap.put("CREDENTIAL_OWNER","CREDENTIAL_OWNER");
		excludeMap.put("CREDENTIAL_NAME","CREDENTIAL_NAME");
		excludeMap.put("CONNECT_CREDENTIAL_OWNER","CONNECT_CREDENTIAL_OWNER");
		excludeMap.put("CONNECT_CREDENTIAL_NAME","CONNECT_CREDENTIAL_NAME");		
		excludeMap.put("DESTINATION","DESTINATION");
		excludeMap.put("DESTINATION_OWNER","DESTINATION_OWNER");		
		excludeMap.put("FAIL_ON_SCRIPT_ERROR","FAIL_ON_SCRIPT_ERROR");
		excludeMap.put("HAS_CONSTRAINTS","HAS_CONSTRAINTS");
		excludeMap.put("RAISE_EVENTS","RAISE_EVENTS");
		excludeMap.put("ENABLED","ENABLED");
		return excludeMap;
	}
	
	/**
	 * Builds the whole block in a local buffer and copies it into oldbuffer with appendToBuffer
	 * only once it is complete. Any object that is not a SchedulerJob appends nothing.
	 */
	@Override
	protected void doAppend(StringBuffer oldbuffer, Object object, boolean prettyPrint) {
		if(object instanceof SchedulerJob) {
			SchedulerJob job = (SchedulerJob) object;
			if(job.isMinimumDefined()) {
				Map<String, String>  excludeMap = getExcludeMap();
				StringBuffer buffer = new StringBuffer();
				appendStringWithSpace(buffer, "BEGIN");
				appendNewLine(buffer, prettyPrint,1);
				// job_name always comes first and has no trailing comma. Each optional appender
				// after it writes its own leading comma, so a skipped parameter leaves no dangling
				// comma.
				appendStringWithSpace(buffer, "SYS.DBMS_SCHEDULER.CREATE_JOB (");
				appendObjectName(buffer,job,prettyPrint);
				appendActionJobType(buffer, job, prettyPrint);
				appendProgramName(buffer, job, prettyPrint);
				appendSchedule(buffer, job, prettyPrint);
				appendFileWatcherQueueSpec(buffer, job, prettyPrint);
				appendEventDetails(buffer, job, prettyPrint);
				appendDestinationName(buffer, job, prettyPrint);
				appendCredential(buffer,job,prettyPrint);
				appendNewLine(buffer, prettyPrint,1);
				// Everything after this closing ");" is a separate DBMS_SCHEDULER call on the job
				// that CREATE_JOB has just created. Enable is written last, after attributes and
				// argument values.
				appendStringWithSpace(buffer, ");");					
				appendNewLine(buffer, prettyPrint,0);
				appendConnecCredentialAttribute(buffer,job,prettyPrint);
				appendAtrtributes(buffer, job, prettyPrint, excludeMap);
				appendRaiseEventsAttribute(buffer,job,prettyPrint);
				appendNewLine(buffer, prettyPrint,0);
				appendArguments(buffer, job, prettyPrint,excludeMap);
				appendNewLine(buffer, prettyPrint,0);
				appendEnable(buffer, job, prettyPrint);
				appendNewLine(buffer, prettyPrint,0);
				appendString(buffer,"END");
				this.appendLineFinisher(buffer,prettyPrint);
				appendToBuffer(oldbuffer,buffer,"");
			}
			else {
				// Reached when isMinimumDefined is false. Plain text goes into the caller's buffer
				// in place of an executable block.
				appendStringWithSpace(oldbuffer, "invalid job definitiion for " + job.getName() + "\n program name or jab type and job action should be defined");
			}
		}				
	}
	
	public static void appendObjectName(StringBuffer buffer, SchedulerJob obj, boolean prettyPrint) {
		appendNewLine(buffer,prettyPrint,2);
		appendString(buffer,"job_name => "+ "'"+obj.getNameFormatted()+"'");
	}
	
	/**
	 * Writes job_type and job_action, and returns true, only when both JOB_ACTION and JOB_TYPE are
	 * non-empty; otherwise it writes nothing and returns false. Only the action passes through
	 * replaceSingle_Quote before being wrapped in quotes.
	 */
	public static boolean appendActionJobType(StringBuffer buffer, SchedulerObject obj, boolean prettyPrint) {
		String res = "";
		String action = obj.getProperty("JOB_ACTION");
		if(action !=null && !action.isEmpty()) {
			String type = obj.getProperty("JOB_TYPE");
			if(type !=null && !type.isEmpty()) {
				appendString(buffer,',');
				appendNewLine(buffer,prettyPrint,2);
				appendString(buffer, "job_type => "+"'"+type+"',");
				appendNewLine(buffer, prettyPrint,2);
				appendString(buffer, "job_action => "+"'"+replaceSingle_Quote(action)+"'");
				return true;
			}
		}
		return false;
	}
	
	public static void appendProgramName(StringBuffer buffer, SchedulerJob job, boolean prettyPrint) {
		String res = job.getProgramNameFormatted();
		if(res !=null && !res.isEmpty()) {
			appendString(buffer,',');
			appendNewLine(buffer,prettyPrint,2);
			appendString(buffer, "program_name => "+ "'"+res+"'");
		}
	}
	
	/**
	 * Writes queue_spec from the file watcher name only when SCHEDULE_TYPE equals FILE_WATCHER,
	 * ignoring case, and that name is non-empty. event_condition is optional and comes first. For
	 * example, type "file_watcher", watcher W1 and no condition give only ", queue_spec => 'W1'".
	 */
	public static void appendFileWatcherQueueSpec(StringBuffer buffer,  SchedulerJob job, boolean prettyPrint){
		String res = job.getFileWatcherNameFormatted();
		String type = job.getProperty("SCHEDULE_TYPE");
		if(type !=null && "FILE_WATCHER".equalsIgnoreCase(type) && res !=null && !res.isEmpty()) {
		   String condition =job.getProperty("EVENT_CONDITION"); 
		   if(condition !=null && !condition.isEmpty()) {
				appendString(buffer,',');
				appendNewLine(buffer,prettyPrint,2);
				appendString(buffer, "event_condition => "+"'"+replaceSingle_Quote(condition)+"'");					
			}
			appendString(buffer,',');
			appendNewLine(buffer,prettyPrint,2);
			appendString(buffer, "queue_spec => "+ "'"+res+"'");
		}
	}
	
	public static void appendSchedule(StringBuffer buffer, SchedulerJob job, boolean prettyPrint) {
		String res = job.getScheduleNameFormatted();
		if(res !=null && !res.isEmpty()) {
			appendString(buffer,',');
			appendNewLine(buffer,prettyPrint,2);
			appendString(buffer, "schedule_name => "+ "'"+res+"'");
		}
	}
	
	/**
	 * Covers two cases: neither SCHEDULE_TYPE nor SCHEDULE_NAME is set, or the type is something
	 * other than FILE_WATCHER. appendFileWatcherQueueSpec requires FILE_WATCHER, so at most one of
	 * the two methods writes queue_spec. Here event_condition and queue_spec are written as a
	 * pair, and only when both are non-empty.
	 */
	public static void appendEventDetails(StringBuffer buffer, SchedulerJob job, boolean prettyPrint) {
		String res = job.getEventQueueSpecNameFormatted();
		String type =job.getProperty("SCHEDULE_TYPE");
		String schedName = job.getProperty("SCHEDULE_NAME");
		if(((type == null && schedName == null) || (type!=null && !"FILE_WATCHER".equalsIgnoreCase(type))) && res !=null && !res.isEmpty()) {
			String condition =job.getProperty("EVENT_CONDITION"); 
			if(condition !=null && !condition.isEmpty()) {
				appendString(buffer,',');
				appendNewLine(buffer,prettyPrint,2);
				appendString(buffer, "event_condition => "+"'"+replaceSingle_Quote(condition)+"'");
				appendString(buffer,',');
				appendNewLine(buffer,prettyPrint,2);
				appendString(buffer, "queue_spec => "+ "'"+res+"'");			
			}					
		}
	}
	
	/**
	 * Writes a SET_ATTRIBUTE call after CREATE_JOB has closed, when the connect credential name is
	 * non-empty. The target is owner-qualified if an owner exists: owner O1 and job J1 give the
	 * formatted O1, a dot, then the formatted J1; an empty owner gives J1 alone.
	 */
	public static void appendConnecCredentialAttribute(StringBuffer buffer, SchedulerJob job, boolean prettyPrint) {
		String res1 = job.getConnectCredentialNameFormatted();
		if(res1 != null && !res1.isEmpty()) {
			String name =""; 
			String owner = job.getOwner();
			if(owner != null && !owner.isEmpty()) {
				name = SchedulerObject.getFormatedSimpleName(owner) + ".";
			}	
			name = name + SchedulerObject.getFormatedSimpleName(job.getName());
			appendNewLine(buffer, prettyPrint,1);
			appendStringWithSpace(buffer, "SYS.DBMS_SCHEDULER.SET_ATTRIBUTE(");
			appendNewLine(buffer, prettyPrint,2);
			appendString(buffer,"NAME".toLowerCase() + " => '" + name+"',");
			appendNewLine(buffer, prettyPrint,2);
			appendString(buffer,"ATTRIBUTE".toLowerCase() + " => 'connect_credential_name',");
			appendNewLine(buffer, prettyPrint,2);
			appendString(buffer,"VALUE".toLowerCase() + " => '" + res1+"'");					
			appendString(buffer,");");
		}				
	}
	
	/**
	 * getRaiseEventsNumber turns RAISE_EVENTS into a number. Zero or less writes nothing; a
	 * positive number is set as a NUMBER attribute on the formatted job name.
	 */
	public static void appendRaiseEventsAttribute(StringBuffer buffer, SchedulerJob job, boolean prettyPrint) {
		String res = job.getProperty("RAISE_EVENTS");
		int numb =SchedulerJob.getRaiseEventsNumber(res);
		if(numb > 0) {
			String name = job.getNameFormatted();
			appendSetAttribute(buffer,name,"RAISE_EVENTS",String.valueOf(numb),"NUMBER",prettyPrint);
		}
	}
	
	public void appendArguments(StringBuffer buffer, SchedulerJob prog, boolean prettyPrint, Map<String,String>  excludeMap) {
		for (SchedulerArgument arg : prog.getSortedArguments()){
		appendJobArgument(buffer, prog, arg, prettyPrint);		
		}				
	}
	
	/**
	 * Skips an argument whose VALUE is null, but still writes an empty value. argument_position is
	 * added only when present. The value goes through getValue and then appendNonStringAttribute,
	 * whereas job_name uses appendStringAttribute.
	 */
	public static void appendJobArgument(StringBuffer buffer, SchedulerObject prog, SchedulerArgument arg, boolean prettyPrint)	{
		String value = arg.getProperty("VALUE");
		if(value != null)	{
			appendNewLine(buffer, prettyPrint,1);
			appendStringWithSpace(buffer, "SYS.DBMS_SCHEDULER.SET_JOB_ARGUMENT_VALUE (");
			appendStringAttribute(buffer,"job_name".toLowerCase(),prog.getNameFormatted(),prettyPrint);
			if(!arg.isNullOrEmpty("ARGUMENT_POSITION")) {
				appendString(buffer,',');
				appendNonStringAttribute(buffer,"ARGUMENT_POSITION".toLowerCase(),arg.getProperty("ARGUMENT_POSITION"),prettyPrint);
			}
			String type = null;
			if(!arg.isNullOrEmpty("ARGUMENT_TYPE")) {	
				type = arg.getProperty("ARGUMENT_TYPE");			
			}
			String sqlValue = getValue(value,null);
			appendString(buffer,',');
			appendNonStringAttribute(buffer,"argument_value".toLowerCase(),sqlValue,prettyPrint);
			appendNewLine(buffer, prettyPrint,1);
			appendStringWithSpace(buffer, ");");	
		}
	}	
	
	public static void appendDestinationName(StringBuffer buffer, SchedulerObject job, boolean prettyPrint) {
		String res = job.getDestinationNameFormatted();
		if(res !=null && !res.isEmpty()) {
			appendString(buffer,',');
			appendNewLine(buffer,prettyPrint,2);
			appendString(buffer, "destination_name => "+"'"+res+"'");
		}
	}

	/**
	 * Selects this builder only for SchedulerJob instances, the same check that doAppend applies.
	 */
	@Override
	public boolean canHandle(Object object) {
		if (object instanceof SchedulerJob) {
			return true;
		}
		return false;
	}

}
