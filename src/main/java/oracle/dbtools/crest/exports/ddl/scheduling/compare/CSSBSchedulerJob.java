/*
 * Builds a PL/SQL BEGIN…END block that turns an existing scheduler job (the compare's target) into
 * the compared source. doAppend only emits it when the compare reports a change. It calls the
 * helpers in a fixed order: optional disable, clearing of the old schedule and of removed
 * attributes, job type/action, program, schedule, event specs, destination and credentials, the
 * remaining attributes, raise events, arguments, then enable. Most helpers write the new value
 * from comp.getProperty. They look at comp.getTarget() only to decide what must be cleared first.
 * The static get*DDL methods build separate self-checking blocks that read the live job from
 * sys.all_scheduler_jobs.
 */
package oracle.dbtools.crest.exports.ddl.scheduling.compare;

import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.crest.exports.ddl.scheduling.SSBSchedulerJob;
import oracle.dbtools.crest.exports.ddl.scheduling.SSBSchedulerProgram;
import oracle.dbtools.crest.model.scheduling.SchedulerArgument;
import oracle.dbtools.crest.model.scheduling.SchedulerJob;
import oracle.dbtools.crest.model.scheduling.SchedulerObject;
import oracle.dbtools.crest.model.scheduling.compare.SchedulerJobCompare;
import oracle.dbtools.crest.model.scheduling.compare.SchedulerObjectCompare;

public class CSSBSchedulerJob extends CSSBScheduler{

	private static final String NAMED = "NAMED";
	private static final String WINDOW = "WINDOW";
	private static final String WINDOW_GROUP = "WINDOW_GROUP";
	
	private static final String ONCE = "ONCE"; 
	private static final String CALENDAR = "CALENDAR"; 
	private static final String EVENT = "EVENT"; 
	
	/**
	 * Holds only NUMBER_OF_ARGUMENTS. It is passed to hasAttributesToSetNull when doAppend decides
	 * whether to disable the job before changing it.
	 */
	Map<String, String> excludeNullsMap = new HashMap<String, String>();
	
	public CSSBSchedulerJob() {
		excludeNullsMap.put("NUMBER_OF_ARGUMENTS", "NUMBER_OF_ARGUMENTS");
	}

	/**
	 * Lazily creates the inherited excludeMap and adds every key again on each call. Because these
	 * are map puts, repeated calls add no duplicates. Most keys listed here are written by the
	 * dedicated helpers in doAppend, and the map is handed to appendNullAtrtributes,
	 * appendAtrtributes and appendArguments.
	 */
	@Override
	public Map<String, String> getExcludeMap() {
		if(excludeMap==null) {
			excludeMap = new HashMap<String, String>();
		}
		
		excludeMap.put("JOB_NAME", "JOB_NAME");
		excludeMap.put("OWNER", "OWNER");
		
		excludeMap.put("JOB_TYPE", "JOB_TYPE");
		excludeMap.put("JOB_ACTION", "JOB_ACTION");
		
		excludeMap.put("PROGRAM_NAME", "PROGRAM_NAME");
		excludeMap.put("PROGRAM_OWNER", "PROGRAM_OWNER");
		excludeMap.put("FILE_WATCHER_NAME", "FILE_WATCHER_NAME");
		excludeMap.put("FILE_WATCHER_OWNER", "FILE_WATCHER_OWNER");
		
		excludeMap.put("SCHEDULE_TYPE", "SCHEDULE_TYPE");
		excludeMap.put("SCHEDULE_OWNER", "SCHEDULE_OWNER");
		excludeMap.put("SCHEDULE_NAME", "SCHEDULE_NAME");
		
		excludeMap.put("EVENT_QUEUE_OWNER", "EVENT_QUEUE_OWNER");
		excludeMap.put("EVENT_QUEUE_NAME", "EVENT_QUEUE_NAME");
		excludeMap.put("EVENT_QUEUE_AGENT", "EVENT_QUEUE_AGENT");
		excludeMap.put("EVENT_CONDITION", "EVENT_CONDITION");
		excludeMap.put("NUMBER_OF_ARGUMENTS", "NUMBER_OF_ARGUMENTS");
		
		excludeMap.put("CREDENTIAL_OWNER", "CREDENTIAL_OWNER");
		excludeMap.put("CREDENTIAL_NAME", "CREDENTIAL_NAME");
		excludeMap.put("CONNECT_CREDENTIAL_OWNER", "CONNECT_CREDENTIAL_OWNER");
		excludeMap.put("CONNECT_CREDENTIAL_NAME", "CONNECT_CREDENTIAL_NAME");
		
		excludeMap.put("DESTINATION", "DESTINATION");
		excludeMap.put("DESTINATION_OWNER", "DESTINATION_OWNER");
		
		excludeMap.put("HAS_CONSTRAINTS", "HAS_CONSTRAINTS");
		excludeMap.put("RAISE_EVENTS", "RAISE_EVENTS");
		
		excludeMap.put("ENABLED", "ENABLED");
		return excludeMap;
	}

	@Override
	protected void doAppend(StringBuffer oldbuffer, Object object, boolean prettyPrint) {
		if(object instanceof SchedulerJobCompare){
			SchedulerJobCompare comp = (SchedulerJobCompare) object;

			if(comp.isModified()) {
			
				Map<String, String> excludeMap = getExcludeMap();
				StringBuffer buffer = new StringBuffer();
				appendStringWithSpace(buffer, "BEGIN");
				boolean disabled=false;
				
				if(comp.hasAttributesToSetNull(excludeNullsMap)) { // some nulls have to be set, disable first
					appendDisable(buffer, comp, prettyPrint);
					disabled=true;
				}
				
				
				// Clearing the old schedule and the removed attributes comes before any new values
				// are set.
				appendScheduleNulify(buffer, comp, prettyPrint);
				appendNullAtrtributes(buffer, comp, prettyPrint, excludeMap);
				// Job type/action runs before the program name. Each of the two helpers may null
				// what the other one sets, so the order decides which write comes last.
				appendJobTypeAction(buffer, comp, prettyPrint);
				appendProgramName(buffer, comp, prettyPrint);
				appendSchedule(buffer, comp, prettyPrint);
				appendFileWatcherQueueSpec(buffer, comp, prettyPrint);
				appendEventQueueDetails(buffer, comp, prettyPrint);
				appendDestinationName(buffer, comp, prettyPrint);
				appendCredential(buffer, comp, prettyPrint);
				appendConnectCredential(buffer, comp, prettyPrint);

				appendAtrtributes(buffer, comp, prettyPrint, excludeMap);
				appendRaiseEventsAttribute(buffer, comp, prettyPrint);
				// The cast depends on the source being a SchedulerJob, which is the condition
				// canHandle checks.
				appendArguments(buffer, comp, (SchedulerJob) comp.getSource(), prettyPrint, excludeMap);
				// The disabled flag tells appendEnable whether this block disabled the job
				// earlier.
				appendEnable(buffer, comp, disabled, prettyPrint);

				appendNewLine(buffer, prettyPrint, 0);
				appendString(buffer, "END");
				appendLineFinisher(buffer, prettyPrint);
				
				// A compare that is not modified adds nothing to oldbuffer.
				appendToBuffer(oldbuffer, buffer,"");
			}
		}

	}
	
	


	/**
	 * Writes "job_name => '<formatted name>'" on a new line at indent 2, with no trailing comma.
	 */
	public static void appendObjectName(StringBuffer buffer, SchedulerJob job, boolean prettyPrint) {
		appendNewLine(buffer, prettyPrint, 2);
		appendString(buffer, "job_name => '"+job.getNameFormatted()+"'");
	}

	/**
	 * Acts only when the program owner or name changed and a non-empty formatted name results. The
	 * target's job type and action are nulled first, then program_name is set. An empty result
	 * emits nothing.
	 */
	public static void appendProgramName(StringBuffer buffer, SchedulerObjectCompare comp, boolean prettyPrint) {
		String arr[] = {"PROGRAM_OWNER", "PROGRAM_NAME"};
		if(comp.propertyChanged(arr)) {
			String res = comp.getFormattedName("PROGRAM_OWNER", "PROGRAM_NAME");
			if(res!= null && !res.isEmpty()) {
				nullifyJobTypeAction(buffer, comp, prettyPrint);
				appendSetAttribute(buffer, comp.getObjectFormattedName(), "program_name", res, "VARCHAR", prettyPrint);
			}
				
		}			
	}
	
	/**
	 * Nulls program_name only when the target currently has a non-empty one.
	 */
	public static void nullifyProgramName(StringBuffer buffer, SchedulerObjectCompare comp, boolean prettyPrint) {
		String val = comp.getTarget().getProperty("PROGRAM_NAME");
		if(val!=null && !val.isEmpty()) {
			appendNullAtrtribute(buffer, comp, "program_name", prettyPrint);
		}
	}
	
	
	/**
	 * Emits a set to 0 only when the target's NUMBER_OF_ARGUMENTS is null. A non-null count is
	 * left as it is.
	 */
	public static void setNumberOfArgumentsToZero(StringBuffer buffer, SchedulerObjectCompare comp, boolean prettyPrint){
		
		String val = comp.getTarget().getProperty("NUMBER_OF_ARGUMENTS");
		if(val==null) {
			appendSetAttribute(buffer, comp.getObjectFormattedName(), "NUMBER_OF_ARGUMENTS", "0", "NUMBER", prettyPrint);
		}
	}
	
	/**
	 * Sets NUMBER_OF_ARGUMENTS to the changed value, or to null when it was removed.
	 */
	public static void setNumberOfArguments(StringBuffer buffer, SchedulerObjectCompare comp, boolean prettyPrint){
				
		String val = comp.getProperty("NUMBER_OF_ARGUMENTS");
		// An empty changed value falls through to the removal check, so an empty string produces
		// either a null call or nothing.
		if(val!=null && !val.isEmpty()) {
			appendSetAttribute(buffer, comp.getObjectFormattedName(), "NUMBER_OF_ARGUMENTS", val, "NUMBER", prettyPrint);
		} else if(comp.containsNullProp("NUMBER_OF_ARGUMENTS")) {
			appendNullAtrtribute(buffer, comp, "NUMBER_OF_ARGUMENTS", prettyPrint);
		}
	}
	
	/**
	 * When the type or action changed, the target's program name is cleared first, so the job does
	 * not keep the old program alongside a new inline action.
	 */
	public static void appendJobTypeAction(StringBuffer buffer, SchedulerObjectCompare comp, boolean prettyPrint) {
		
		String arr[] = {"JOB_TYPE", "JOB_ACTION"};
		if(comp.propertyChanged(arr)) {
			nullifyProgramName(buffer, comp, prettyPrint);
		}
		setNumberOfArguments(buffer, comp, prettyPrint);	
		
		String type = comp.getProperty("JOB_TYPE");
		// Only null is tested here, so an empty string still produces a job_type set call.
		if(type!=null) {
			appendSetAttribute(buffer, comp.getObjectFormattedName(), "job_type", type, "VARCHAR", prettyPrint);
		}
		
		String action = comp.getProperty("JOB_ACTION");
		if(action!=null) {
			// The action is passed through replaceSingle_Quote before it is placed in a quoted
			// value.
			appendSetAttribute(buffer, comp.getObjectFormattedName(), "job_action", replaceSingle_Quote(action), "VARCHAR", prettyPrint);
		}
	}
	
	/**
	 * Clears each of the target's job_type and job_action that is non-empty. If either was
	 * cleared, NUMBER_OF_ARGUMENTS is nulled as well. For example, a target with an action but no
	 * type gets two calls: job_action, then NUMBER_OF_ARGUMENTS.
	 */
	public static void nullifyJobTypeAction(StringBuffer buffer, SchedulerObjectCompare comp, boolean prettyPrint) {
		boolean added = false;
		String val = comp.getTarget().getProperty("JOB_TYPE");
		if(val!=null && !val.isEmpty()) {
			appendNullAtrtribute(buffer, comp, "job_type", prettyPrint);
			added=true;
		}
		
		val = comp.getTarget().getProperty("JOB_ACTION");
		if(val!=null && !val.isEmpty()) {
			appendNullAtrtribute(buffer, comp, "job_action", prettyPrint);
			added=true;
		}
		
		if(added) {
			appendNullAtrtribute(buffer, comp, "NUMBER_OF_ARGUMENTS", prettyPrint);
		}
		
	}
	
	
	public static void appendFileWatcherQueueSpec(StringBuffer buffer, SchedulerObjectCompare comp, boolean prettyPrint) {
		String type = comp.getProperty("SCHEDULE_TYPE");
		String fwArr[] = {"FILE_WATCHER_OWNER", "FILE_WATCHER_NAME"};
		// If the schedule type did not change (it is neither set nor marked null) but the watcher
		// owner or name did, the target's type is used. For example, a target of type FILE_WATCHER
		// with only FILE_WATCHER_NAME changed still writes event_spec.
		if(type == null && !comp.containsNullProp("SCHEDULE_TYPE") && comp.propertyChanged(fwArr)) {
			type = comp.getTarget().getProperty("SCHEDULE_TYPE");
		}
		if(type!=null && "FILE_WATCHER".equalsIgnoreCase(type)){
			String res = comp.getFormattedName("FILE_WATCHER_OWNER", "FILE_WATCHER_NAME");
			if(res != null && ! res.isEmpty()) {

				// event_spec sets the condition too, so an unchanged condition is taken from the source.
				String condition =  comp.getSource().getProperty("EVENT_CONDITION");
				appendSetAttribute(buffer, comp.getObjectFormattedName(), "event_spec", condition == null ? null : replaceSingle_Quote(condition), null, prettyPrint, true, res, null);
			}
		}
	}

	/**
	 * Acts only when SCHEDULE_TYPE changed to a non-empty value. The comparison ignores case.
	 */
	public static void appendSchedule(StringBuffer buffer, SchedulerObjectCompare comp, boolean prettyPrint) {
		
		String type = comp.getProperty("SCHEDULE_TYPE");
		if(type != null && !type.isEmpty()) {
			
			// Only a named schedule, window or window group writes an attribute here.
			if(NAMED.equalsIgnoreCase(type) || WINDOW.equalsIgnoreCase(type) || WINDOW_GROUP.equalsIgnoreCase(type)) {
				
				String schedName = comp.getFormattedName("SCHEDULE_OWNER", "SCHEDULE_NAME");
				if(schedName != null && !schedName.isEmpty()) {
					appendSetAttribute(buffer, comp.getObjectFormattedName(), "schedule_name", schedName, "VARCHAR", prettyPrint);
				}
			}else if(CALENDAR.equalsIgnoreCase(type)) {
			}
		}
	}
	
	/**
	 * Looks at the target's old schedule type only when a new SCHEDULE_TYPE is present. It clears
	 * SCHEDULE_NAME or event_spec only if the compare marks the matching property as removed.
	 */
	public static void appendScheduleNulify(StringBuffer buffer, SchedulerObjectCompare comp, boolean prettyPrint) {

		SchedulerJob target = (SchedulerJob) comp.getTarget();
		String sched_type = comp.getProperty("SCHEDULE_TYPE");
		if(sched_type!=null) {
			String oldType = target.getProperty("SCHEDULE_TYPE");
			if(oldType != null && !oldType.isEmpty()) {
				// The switch matches exact uppercase strings. Any other spelling falls to default
				// and emits nothing.
				switch (oldType) {
				case "NAMED":
				case "WINDOW":
				case "WINDOW_GROUP":
					if(comp.containsNullProp("SCHEDULE_NAME")) {
						appendNullAtrtribute(buffer, comp, "SCHEDULE_NAME", prettyPrint);
					}
					break;
				case "EVENT":
				case "FILE_WATCHER":
					if(comp.containsNullProp("EVENT_QUEUE_NAME")) {
						appendNullAtrtribute(buffer, comp, "event_spec", prettyPrint);
					}
					break;
				case "IMMEDIATE":
				case "ONCE":
				case "CALENDAR":
				default:
					break;
				}
			}
		}
	}
	
	
	/**
	 * A changed credential is set when its name is not marked removed and the formatted name is
	 * non-empty. Otherwise connect_credential_name is nulled, so a change to an empty name emits a
	 * null call.
	 */
	public static void appendConnectCredential(StringBuffer buffer, SchedulerJobCompare comp, boolean prettyPrint) {
		
		String arr[] = {"CONNECT_CREDENTIAL_OWNER", "CONNECT_CREDENTIAL_NAME"};
		boolean changed = comp.propertyChanged(arr);
		
		if(changed){
			String res = comp.getFormattedName("CONNECT_CREDENTIAL_OWNER", "CONNECT_CREDENTIAL_NAME");
			if(!comp.containsNullProp("CONNECT_CREDENTIAL_NAME") && res != null && !res.isEmpty()) {
				appendSetAttribute(buffer, comp.getObjectFormattedName(), "connect_credential_name", res, null, prettyPrint);
			}else {
				appendNullAtrtribute(buffer, comp, "connect_credential_name", prettyPrint);
			}
		}
	}
	
	
	public static void appendEventQueueDetails(StringBuffer buffer, SchedulerObjectCompare comp, boolean prettyPrint) {
		
		String arr[] = {"EVENT_QUEUE_OWNER", "EVENT_QUEUE_NAME", "EVENT_QUEUE_AGENT", "EVENT_CONDITION"};
		boolean changed = comp.propertyChanged(arr);
		
		// A removed queue name on a job compare nulls the whole event_spec instead of writing a
		// new one.
		if(changed 
				&& comp.containsNullProp("EVENT_QUEUE_NAME")
				&& comp instanceof SchedulerJobCompare) {
			appendNullAtrtribute(buffer, comp, "event_spec", prettyPrint);
		} else if(changed){
			String res = comp.getEventQueueSpecFormattedFormatted();
			
			// The schedule type is resolved as in appendFileWatcherQueueSpec, falling back to the
			// target's type when it did not change.
			String type = comp.getProperty("SCHEDULE_TYPE");
			if (type == null && !comp.containsNullProp("SCHEDULE_TYPE")) {
				type = comp.getTarget().getProperty("SCHEDULE_TYPE");
			}
				
			// FILE_WATCHER jobs are skipped here because appendFileWatcherQueueSpec writes their
			// event_spec. A null type still writes the spec when one exists.
			if((type == null || 
					(type!=null && !"FILE_WATCHER".equalsIgnoreCase(type)))
					&&(res != null && !res.isEmpty())) {

				// Unlike the file-watcher path, the condition comes from the compare, so an
				// unchanged condition is passed as null.
				String condition =  comp.getProperty("EVENT_CONDITION");
				appendSetAttribute(buffer, comp.getObjectFormattedName(), "event_spec", condition == null ? null : replaceSingle_Quote(condition), null, prettyPrint, true, res, null);
			}
		}
	
	}
	
	
	
	/**
	 * Builds a standalone SET_ATTRIBUTE call from a job alone, not from a compare. The name is
	 * "owner.name", with each part formatted by getFormatedSimpleName and the owner left out when
	 * it is empty. The credential value is placed between quotes as returned.
	 */
	public static void appendConnecCredentialAttribute(StringBuffer buffer, SchedulerJob job, boolean prettyPrint) {

		String res1 = job.getConnectCredentialNameFormatted();
		
		if(res1 != null && !res1.isEmpty()) {
		
	        String name = "";
			String owner = job.getOwner();
			if (owner!=null && !owner.isEmpty()) {
				name = SchedulerObject.getFormatedSimpleName(owner)+ "."; 
			} 
			name  = name + SchedulerObject.getFormatedSimpleName(job.getName());

			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, "SYS.DBMS_SCHEDULER.SET_ATTRIBUTE(");
			
			appendNewLine(buffer, prettyPrint, 2);
			appendString(buffer, "NAME".toLowerCase() + " => '" + name + "',");
			
			appendNewLine(buffer, prettyPrint, 2);
			appendString(buffer, "ATTRIBUTE".toLowerCase() + " => 'connect_credential_name',");
			
			appendNewLine(buffer, prettyPrint, 2);
			appendString(buffer, "VALUE".toLowerCase() + " => '" + res1 + "'");
			
			appendString(buffer, ");");
		}
	}

	
	/**
	 * getRaiseEventsNumber converts the RAISE_EVENTS value. A result of zero or less emits
	 * nothing. The attribute is written against the source's formatted name.
	 */
	public static void appendRaiseEventsAttribute(StringBuffer buffer, SchedulerObjectCompare cmp, boolean prettyPrint) {
		String res = cmp.getProperty("RAISE_EVENTS");
		int numb = SchedulerJob.getRaiseEventsNumber(res);
		
		if(numb > 0 ) {
			String name =  cmp.getSource().getNameFormatted();
			appendSetAttribute(buffer, name, "RAISE_EVENTS", String.valueOf(numb), "NUMBER", prettyPrint);
		}
	}
	

	/**
	 * Resets every removed argument first, then writes each added argument through
	 * SSBSchedulerJob.appendJobArgument using the source job.
	 */
	public void appendArguments(StringBuffer buffer, SchedulerJobCompare comp, SchedulerJob source, boolean prettyPrint, Map<String, String> excludeMap) {
		
		if(comp.getArgsToRemove().size()>0) {
			for(SchedulerArgument arg : comp.getArgsToRemove()) {
				resetJobArgument(buffer, comp, arg, prettyPrint);
			}
		}
		
		for(SchedulerArgument arg : comp.getArgsToAdd()) {
			SSBSchedulerJob.appendJobArgument(buffer, source, arg, prettyPrint);
		}
	}

	/**
	 * Emits RESET_JOB_ARGUMENT_VALUE with the job name and the argument's ARGUMENT_POSITION. The
	 * argument is identified by position alone.
	 */
	public  static void resetJobArgument(StringBuffer buffer, SchedulerJobCompare comp, SchedulerArgument arg,
			boolean prettyPrint) {
		appendNewLine(buffer, prettyPrint, 1);

		appendStringWithSpace(buffer, "SYS.DBMS_SCHEDULER.RESET_JOB_ARGUMENT_VALUE(");
		
		SSBSchedulerProgram.appendStringAttribute(buffer, "job_name".toLowerCase(), comp.getObjectFormattedName(), prettyPrint);
		appendString(buffer, ',');
		
		SSBSchedulerProgram.appendNonStringAttribute(buffer, "ARGUMENT_POSITION".toLowerCase(),
				arg.getProperty("ARGUMENT_POSITION"), prettyPrint);
	
		appendNewLine(buffer, prettyPrint, 1);
		appendStringWithSpace(buffer, ");");
	}


	@Override
	public boolean canHandle(Object object) {
		// Accepts only job compares whose source is a SchedulerJob, which makes the cast in
		// doAppend hold.
		if(object instanceof SchedulerJobCompare && ((SchedulerJobCompare) object).getSource() instanceof SchedulerJob) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * The block reads job_action from sys.all_scheduler_jobs when it runs and nulls it only if it
	 * is present, so it works whatever the live job holds. Each placeholder is replaced at every
	 * occurrence without escaping, and a null argument makes String.replace throw
	 * NullPointerException.
	 */
	public static String getNullJobActionDDL(String owner, String name, String formattedName) {
		String ddl = "    declare\r\n"
				+ "        value sys.all_scheduler_jobs.job_action%type;\r\n"
				+ "    begin\r\n"
				+ "        select job_action into value from sys.all_scheduler_jobs where owner = '<owner>' AND job_name = '<name>';\r\n"
				+ "        if value is not null then\r\n"
				+ "            DBMS_SCHEDULER.set_attribute_null( name => '<formatted_name>', attribute => 'job_action');\r\n"
				+ "        end if;\r\n"
				+ "    end;\r\n";;
				
		ddl=ddl.replace("<owner>", owner).replace("<name>", name).replace("<formatted_name>", formattedName);
		return ddl;
	}
	
	
	/**
	 * Same pattern as getNullJobActionDDL, but for program_name.
	 */
	public static String getNullProgramNameDDL(String owner, String name, String formattedName) {
		String ddl = "declare\r\n"
				+ "        pname sys.all_scheduler_jobs.program_name%type;\r\n"
				+ "    begin\r\n"
				+ "        select program_name into pname from sys.all_scheduler_jobs where owner = '<owner>' AND job_name = '<name>';\r\n"
				+ "        if pname is not null then\r\n"
				+ "            DBMS_SCHEDULER.set_attribute_null( name => '<formatted_name>', attribute => 'program_name');\r\n"
				+ "        end if;\r\n"
				+ "    end;\r\n";
		
		ddl=ddl.replace("<owner>", owner).replace("<name>", name).replace("<formatted_name>", formattedName);
		return ddl;
	}
	
	/**
	 * Same pattern as getNullJobActionDDL, but for job_type.
	 */
	public static String getNullJobTypeDDL(String owner, String name, String  formattedName) {
		String ddl = "    declare\r\n"
				+ "        value sys.all_scheduler_jobs.job_type%type;\r\n"
				+ "    begin\r\n"
				+ "        select job_type into value from sys.all_scheduler_jobs where owner = '<owner>' AND job_name = '<name>';\r\n"
				+ "        if value is not null then\r\n"
				+ "            DBMS_SCHEDULER.set_attribute_null( name => '<formatted_name>', attribute => 'job_type');\r\n"
				+ "        end if;\r\n"
				+ "    end;\r\n";
		
		ddl=ddl.replace("<owner>", owner).replace("<name>", name).replace("<formatted_name>", formattedName);
		return ddl;
	}
	
	/**
	 * Sets number_of_arguments to 0 when the live value is null or greater than 0. A live value of
	 * 0 produces no call.
	 */
	public static String getSetNumberOfArgumentsZeroDDl(String owner, String name, String  formattedName) {
		String ddl = "    declare\r\n"
				+ "        value sys.all_scheduler_jobs.number_of_arguments%type;\r\n"
				+ "    begin\r\n"
				+ "        select number_of_arguments into value from sys.all_scheduler_jobs where owner = '<owner>' AND job_name = '<name>';\r\n"
				+ "        if value is null or value > 0 then\r\n"
				+ "            DBMS_SCHEDULER.set_attribute( name => '<formatted_name>', attribute => 'number_of_arguments', value => 0);\r\n"
				+ "        end if;\r\n"
				+ "    end;\r\n";
		
		ddl=ddl.replace("<owner>", owner).replace("<name>", name).replace("<formatted_name>", formattedName);
		return ddl;
	}
}
