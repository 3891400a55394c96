/*
 * Models a scheduler job as a property-keyed object. The init methods register which properties it
 * carries, their SQL data types and their default values, and the other methods read, format and
 * normalise those properties. Job arguments are kept in a separate list keyed by position. The
 * collection hooks create JobArgument entries while arguments are loaded and expose them, sorted
 * by position, under SchedulerProgram.ARGUMENTS. Raise-events text becomes a bit sum through
 * eventsValues, and validate rewrites short logging-level names to their DBMS_SCHEDULER constants
 * and drops event-queue properties when the schedule type is FILE_WATCHER.
 */
package oracle.dbtools.crest.model.scheduling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.crest.model.PropertiesObject;

public class SchedulerJob extends SchedulerObject {
	/**
	 * Maps each event name to a bit value that getRaiseEventsNumber adds up. Keys are upper case
	 * and matched case-sensitively, which is why callers upper-case the input first.
	 */
	static Map<String, Integer> eventsValues = new TreeMap<String, Integer>();
	public static String JOB_STARTED = "JOB_STARTED";
	public static String JOB_SUCCEEDED = "JOB_SUCCEEDED";
	public static String JOB_FAILED = "JOB_FAILED";
	public static String JOB_BROKEN = "JOB_BROKEN";
	public static String JOB_COMPLETED = "JOB_COMPLETED";
	public static String JOB_STOPPED = "JOB_STOPPED";
	public static String JOB_SCH_LIM_REACHED = "JOB_SCH_LIM_REACHED";
	public static String JOB_DISABLED = "JOB_DISABLED";
	public static String JOB_CHAIN_STALLED = "JOB_CHAIN_STALLED";
	public static String JOB_ALL_EVENTS = "JOB_ALL_EVENTS";
	public static String JOB_OVER_MAX_DUR = "JOB_OVER_MAX_DUR";
	public static String JOB_RUN_COMPLETED = "JOB_RUN_COMPLETED";

	public static String DBMS_SCHEDULER_LOGGING_OFF = "DBMS_SCHEDULER.LOGGING_OFF";
	public static String DBMS_SCHEDULER_LOGGING_FULL = "DBMS_SCHEDULER.LOGGING_FULL";
	public static String DBMS_SCHEDULER_LOGGING_FAILED_RUNS = "DBMS_SCHEDULER.LOGGING_FAILED_RUNS";
	public static String DBMS_SCHEDULER_LOGGING_RUNS = "DBMS_SCHEDULER.LOGGING_RUNS";
	public static String DBMS_SCHEDULER_LOGGING_PREFIX = "DBMS_SCHEDULER.LOGGING_";

	/**
	 * Maps short logging-level names (upper case only) to the full DBMS_SCHEDULER constant. It is
	 * shared with SchedulerJobClass.
	 */
	public static HashMap<String, String> LOGIING_MAP=new HashMap<String, String>();

	static {
		eventsValues.put(JOB_STARTED, 1);
		eventsValues.put(JOB_SUCCEEDED, 2);
		eventsValues.put(JOB_FAILED, 4);
		eventsValues.put(JOB_BROKEN, 8);
		eventsValues.put(JOB_COMPLETED, 16);
		eventsValues.put(JOB_STOPPED, 32);
		eventsValues.put(JOB_SCH_LIM_REACHED, 64);
		eventsValues.put(JOB_DISABLED, 128);
		eventsValues.put(JOB_CHAIN_STALLED, 256);
		// 511 is the sum of the nine single-bit values 1 through 256, so it sets every event bit
		// at once.
		eventsValues.put(JOB_ALL_EVENTS, 511);
		eventsValues.put(JOB_OVER_MAX_DUR, 0);
		// 38 = 2 + 4 + 32, the bits of JOB_SUCCEEDED, JOB_FAILED and JOB_STOPPED combined.
		eventsValues.put(JOB_RUN_COMPLETED, 38);

		LOGIING_MAP.put("OFF", DBMS_SCHEDULER_LOGGING_OFF);
		LOGIING_MAP.put("FAILED_RUNS", DBMS_SCHEDULER_LOGGING_FAILED_RUNS);
		LOGIING_MAP.put("RUNS", DBMS_SCHEDULER_LOGGING_RUNS);
		LOGIING_MAP.put("FULL", DBMS_SCHEDULER_LOGGING_FULL);
	}

	@Override
	public void initPropsList() {
		propsList.add("OWNER");
		propsList.add("JOB_NAME");
		propsList.add("JOB_STYLE");
		propsList.add("PROGRAM_OWNER");
		propsList.add("PROGRAM_NAME");
		propsList.add("JOB_TYPE");
		propsList.add("JOB_ACTION");
		propsList.add("NUMBER_OF_ARGUMENTS");
		propsList.add("SCHEDULE_OWNER");
		propsList.add("SCHEDULE_NAME");
		propsList.add("SCHEDULE_TYPE");
		propsList.add("START_DATE");
		propsList.add("REPEAT_INTERVAL");
		propsList.add("EVENT_QUEUE_OWNER");
		propsList.add("EVENT_QUEUE_NAME");
		propsList.add("EVENT_QUEUE_AGENT");
		propsList.add("EVENT_CONDITION");
		propsList.add("FILE_WATCHER_OWNER");
		propsList.add("FILE_WATCHER_NAME");
		propsList.add("END_DATE");
		propsList.add("JOB_CLASS");
		propsList.add("ENABLED");
		propsList.add("AUTO_DROP");
		propsList.add("RESTART_ON_RECOVERY");
		propsList.add("RESTART_ON_FAILURE");
		propsList.add("JOB_PRIORITY");
		propsList.add("MAX_RUNS");
		propsList.add("MAX_FAILURES");
		propsList.add("SCHEDULE_LIMIT");
		propsList.add("MAX_RUN_DURATION");
		propsList.add("LOGGING_LEVEL");
		propsList.add("STORE_OUTPUT");
		propsList.add("STOP_ON_WINDOW_CLOSE");
		propsList.add("INSTANCE_STICKINESS");
		propsList.add("RAISE_EVENTS");
	
		propsList.add("NLS_ENV");
		propsList.add("DESTINATION_OWNER");
		propsList.add("DESTINATION");
		propsList.add("CREDENTIAL_OWNER");
		propsList.add("CREDENTIAL_NAME");
		propsList.add("INSTANCE_ID");
		
		propsList.add("ALLOW_RUNS_IN_RESTRICTED_MODE");
		propsList.add("COMMENTS");
		propsList.add("HAS_CONSTRAINTS");
		propsList.add("CONNECT_CREDENTIAL_OWNER");
		propsList.add("CONNECT_CREDENTIAL_NAME");
		propsList.add("FAIL_ON_SCRIPT_ERROR");
		propsList.add("PARALLEL_INSTANCES");
		
		// HAS_CONSTRAINTS is still listed as a property but is skipped when two jobs are compared.
		excludeFromCompare.put("HAS_CONSTRAINTS", "HAS_CONSTRAINTS");
	}

	@Override
	public void initDataTypes() {
		// Types are registered for more columns than initPropsList lists, such as STATE and
		// RUN_COUNT, so those values can still be typed when present.
		dataTypes.put("OWNER", "VARCHAR2");
		dataTypes.put("JOB_NAME", "VARCHAR2");
		dataTypes.put("JOB_SUBNAME", "VARCHAR2");
		dataTypes.put("JOB_STYLE", "VARCHAR2");
		dataTypes.put("JOB_CREATOR", "VARCHAR2");
		dataTypes.put("CLIENT_ID", "VARCHAR2");
		dataTypes.put("GLOBAL_UID", "VARCHAR2");
		dataTypes.put("PROGRAM_OWNER", "VARCHAR2");
		dataTypes.put("PROGRAM_NAME", "VARCHAR2");
		dataTypes.put("JOB_TYPE", "VARCHAR2");
		dataTypes.put("JOB_ACTION", "VARCHAR2");
		dataTypes.put("NUMBER_OF_ARGUMENTS", "NUMBER");
		dataTypes.put("SCHEDULE_OWNER", "VARCHAR2");
		dataTypes.put("SCHEDULE_NAME", "VARCHAR2");
		dataTypes.put("SCHEDULE_TYPE", "VARCHAR2");
		dataTypes.put("START_DATE", "TIMESTAMP(6) WITH TIME ZONE");
		dataTypes.put("REPEAT_INTERVAL", "VARCHAR2");
		dataTypes.put("EVENT_QUEUE_OWNER", "VARCHAR2");
		dataTypes.put("EVENT_QUEUE_NAME", "VARCHAR2");
		dataTypes.put("EVENT_QUEUE_AGENT", "VARCHAR2");
		dataTypes.put("EVENT_CONDITION", "VARCHAR2");
		dataTypes.put("EVENT_RULE", "VARCHAR2");
		dataTypes.put("FILE_WATCHER_OWNER", "VARCHAR2");
		dataTypes.put("FILE_WATCHER_NAME", "VARCHAR2");
		dataTypes.put("END_DATE", "TIMESTAMP(6) WITH TIME ZONE");
		dataTypes.put("JOB_CLASS", "VARCHAR2");
		dataTypes.put("ENABLED", "BOOLEAN");
		dataTypes.put("AUTO_DROP", "BOOLEAN");
		dataTypes.put("RESTART_ON_RECOVERY", "BOOLEAN");
		dataTypes.put("RESTART_ON_FAILURE", "BOOLEAN");
		dataTypes.put("STATE", "VARCHAR2");
		dataTypes.put("JOB_PRIORITY", "NUMBER");
		dataTypes.put("RUN_COUNT", "NUMBER");
		dataTypes.put("UPTIME_RUN_COUNT", "NUMBER");
		dataTypes.put("MAX_RUNS", "NUMBER");
		dataTypes.put("FAILURE_COUNT", "NUMBER");
		dataTypes.put("UPTIME_FAILURE_COUNT", "NUMBER");
		dataTypes.put("MAX_FAILURES", "NUMBER");
		dataTypes.put("RETRY_COUNT", "NUMBER");
		dataTypes.put("LAST_START_DATE", "TIMESTAMP(6) WITH TIME ZONE");
		dataTypes.put("LAST_RUN_DURATION", "INTERVAL DAY(9) TO SECOND(6)");
		dataTypes.put("NEXT_RUN_DATE", "TIMESTAMP(6) WITH TIME ZONE");
		dataTypes.put("SCHEDULE_LIMIT", "INTERVAL DAY(3) TO SECOND(0)");
		dataTypes.put("MAX_RUN_DURATION", "INTERVAL DAY(3) TO SECOND(0)");
		dataTypes.put("LOGGING_LEVEL", "NUMBER");
		dataTypes.put("STORE_OUTPUT", "BOOLEAN");
		dataTypes.put("STOP_ON_WINDOW_CLOSE", "BOOLEAN");
		dataTypes.put("INSTANCE_STICKINESS", "BOOLEAN");
		dataTypes.put("RAISE_EVENTS", "NUMBER");
		dataTypes.put("SYSTEM", "VARCHAR2");
		dataTypes.put("JOB_WEIGHT", "NUMBER");
		dataTypes.put("NLS_ENV", "VARCHAR2");
		dataTypes.put("SOURCE", "VARCHAR2");
		dataTypes.put("NUMBER_OF_DESTINATIONS", "NUMBER");
		dataTypes.put("DESTINATION_OWNER", "VARCHAR2");
		dataTypes.put("DESTINATION", "VARCHAR2");
		dataTypes.put("CREDENTIAL_OWNER", "VARCHAR2");
		dataTypes.put("CREDENTIAL_NAME", "VARCHAR2");
		dataTypes.put("INSTANCE_ID", "NUMBER");
		dataTypes.put("DEFERRED_DROP", "BOOLEAN");
		dataTypes.put("ALLOW_RUNS_IN_RESTRICTED_MODE", "BOOLEAN");
		dataTypes.put("COMMENTS", "VARCHAR2");
		dataTypes.put("FLAGS", "NUMBER");
		dataTypes.put("RESTARTABLE", "BOOLEAN");
		
		dataTypes.put("HAS_CONSTRAINTS", "VARCHAR2");
		dataTypes.put("CONNECT_CREDENTIAL_OWNER", "VARCHAR2");
		dataTypes.put("CONNECT_CREDENTIAL_NAME", "VARCHAR2");
		dataTypes.put("FAIL_ON_SCRIPT_ERROR", "BOOLEAN");
		dataTypes.put("PARALLEL_INSTANCES", "BOOLEAN");

	}

	@Override
	public void initdefaults() {
		defaults.put("JOB_STYLE", "REGULAR");
		defaults.put("NUMBER_OF_ARGUMENTS", "0");
		defaults.put("JOB_CLASS", "DEFAULT_JOB_CLASS");
		defaults.put("ENABLED", "FALSE");
		defaults.put("AUTO_DROP", "TRUE");
		defaults.put("JOB_PRIORITY", "3");
		defaults.put("LOGGING_LEVEL", "DBMS_SCHEDULER.LOGGING_OFF");
		defaults.put("STORE_OUTPUT", "FALSE");
		defaults.put("STOP_ON_WINDOW_CLOSE", "FALSE");
		defaults.put("INSTANCE_STICKINESS", "TRUE");
		defaults.put("RAISE_EVENTS", "0");
		defaults.put("JOB_WEIGHT", "1");
		defaults.put("ALLOW_RUNS_IN_RESTRICTED_MODE", "FALSE");
		defaults.put("FLAGS", "NUMBER");
		defaults.put("RESTARTABLE", "FALSE");
		
		defaults.put("RESTART_ON_FAILURE", "FALSE");
		defaults.put("RESTART_ON_RECOVERY", "FALSE");
		defaults.put("FAIL_ON_SCRIPT_ERROR", "VARCHAR2");
		defaults.put("PARALLEL_INSTANCES", "FALSE");


	}

	@Override
	public void initNames() {

	}

	public static void main(String[] args) {

	}

	@Override
	public String getName() {
		return getProperty("JOB_NAME");
	}

	/**
	 * A job needs a name plus either a program name or both a job action and a job type. For
	 * example, a name and a JOB_ACTION with no JOB_TYPE gives false.
	 */
	@Override
	public boolean isMinimumDefined() {
		String name = getName();
		if (name == null || name.isEmpty()) {
			return false;
		}
		String value = getProperty("PROGRAM_NAME");
		if (value != null && !value.isEmpty()) {
			return true;
		}
		value = getProperty("JOB_ACTION");
		if (value != null && !value.isEmpty()) {
			value = getProperty("JOB_TYPE");
			if (value != null && !value.isEmpty()) {
				return true;
			}
		}
		return false;
	}
	
	public String getJobAction() {
		return getProperty("JOB_ACTION");
	}
	
	public String getJobType() {
		return getProperty("JOB_TYPE");
	}

	public String getProgramName() {
		return getProperty("PROGRAM_NAME");
	}

	public String getProgramOwner() {
		return getProperty("PROGRAM_OWNER");
	}

	public String getFileWatcherName() {
		return getProperty("FILE_WATCHER_NAME");
	}

	public String getFileWatcherOwner() {
		return getProperty("FILE_WATCHER_OWNER");
	}
	
	public String getEnabled() {
		return getProperty("ENABLED");
	}
	
	/**
	 * Returns null when there is no program name. The owner part and its dot are added only when
	 * an owner is set, giving "owner.name" or just "name".
	 */
	public String getProgramNameFormatted() {
		String name=getProgramName();
		if(name==null || name.isEmpty()){
			return null;
		}
		String res="";
		String owner=getProgramOwner();
		if (owner != null && !owner.isEmpty()) {
			res = getFormatedSimpleName(owner) + ".";
		}
		res = res + getFormatedSimpleName(name);
		return res;
	}
	
	public String getFileWatcherNameFormatted() {
		String name=getFileWatcherName();
		if(name==null || name.isEmpty()){
			return null;
		}
		String res="";
		String owner=getFileWatcherOwner();
		if (owner != null && !owner.isEmpty()) {
			res = getFormatedSimpleName(owner) + ".";
		}
		res = res + getFormatedSimpleName(name);
		return res;
	}
	
	public String getScheduleNameFormatted() {
		String name=getProperty("SCHEDULE_NAME");
		if(name==null || name.isEmpty()){
			return null;
		}
		String res="";
		String owner=getProperty("SCHEDULE_OWNER");
		if (owner != null && !owner.isEmpty()) {
			res = getFormatedSimpleName(owner) + ".";
		}
		res = res + getFormatedSimpleName(name);
		return res;
	}
	
	public String getConnectCredentialNameFormatted() {
		String name=getProperty("CONNECT_CREDENTIAL_NAME");
		if(name==null || name.isEmpty()){
			return null;
		}
		String res="";
		String owner=getProperty("CONNECT_CREDENTIAL_OWNER");
		if (owner != null && !owner.isEmpty()) {
			res = getFormatedSimpleName(owner) + ".";
		}
		res = res + getFormatedSimpleName(name);
		return res;
	}

	
	/**
	 * Builds "owner.name" and appends ",agent" when an agent is set. With no queue name it returns
	 * null even if an owner or agent is present.
	 */
	public String getEventQueueSpecNameFormatted() {
		String name=getProperty("EVENT_QUEUE_NAME");
		if(name==null || name.isEmpty()){
			return null;
		}
		String res="";
		String owner=getProperty("EVENT_QUEUE_OWNER");
		if (owner != null && !owner.isEmpty()) {
			res = getFormatedSimpleName(owner) + ".";
		}
		res = res + getFormatedSimpleName(name);
		String agent=getProperty("EVENT_QUEUE_AGENT");
		if(agent!=null && !agent.isEmpty()) {
			res = res +","+getFormatedSimpleName(agent);
		}
		return res;
	}
	/**
	 * Upper-cases the comma-separated list, trims each item and adds the mapped bit values.
	 * Unknown items add nothing, and null gives 0. For example, "job_started, Job_Failed" gives 1
	 * + 4 = 5. A repeated item is added again, so "JOB_STARTED,JOB_STARTED" gives 2.
	 */
	public static int getRaiseEventsNumber(String events) {
		int res=0;
		if(events!=null) {
			String ev=events.toUpperCase();
			// A lone JOB_OVER_MAX_DUR returns 0 at once. Inside a list it also contributes 0
			// through the map.
			if(JOB_OVER_MAX_DUR.equals(ev)) {
				return 0;
			}
			String [] parts=ev.split(",");
			for(String part:parts) {
				String p=part.trim();
				Integer val=eventsValues.get(p);
				if(val!=null) {
					res+=val;
				}
			}
		}
		return res;
	}

	List<SchedulerArgument> arguments = new ArrayList<SchedulerArgument>();

	public List<SchedulerArgument> getArguments() {
		return arguments;
	}
	
	/**
	 * Sorts the shared list in place with the program position comparator and returns that same
	 * list, so getArguments afterwards sees the sorted order too. Any exception from sorting
	 * leaves the list as it was left and is ignored.
	 */
	public List<SchedulerArgument> getSortedArguments() {
		try {
		Collections.sort(arguments, SchedulerProgram.POSITION_COMPARATOR);
		}catch(Exception e) {
			
		}
		return arguments;
	}

	/**
	 * Stores the argument only when NUMBER_OF_ARGUMENTS is positive and position lies in 1..that
	 * count. For example, with a count of 2, position 3 is ignored. An existing entry at the same
	 * position is overwritten instead of a second one being added.
	 */
	public boolean addArgument(String name, int position, String type, String metadataAttribute, String defaultValue) {
		int num=getNumberOfArguments();
		if (num > 0 && position > 0 && position <= num) {
			SchedulerArgument arg = getArgumentByPosition(position);
			if (arg == null) {
				arg = new SchedulerArgument();
				arguments.add(arg);
			}
			arg.setProperty("ARGUMENT_NAME", name);
			arg.setProperty("ARGUMENT_POSITION",String.valueOf(position));
			arg.setProperty("METADATA_ATTRIBUTE",metadataAttribute);
			arg.setProperty("DEFAULT_VALUE",defaultValue);
		}
		return false;
	}
	
	/**
	 * Returns 0 when the property is missing, empty or not a valid integer.
	 */
	public int getNumberOfArguments() {
		String num=getProperty("NUMBER_OF_ARGUMENTS");
		if(num !=null && !num.isEmpty()) {
			try {
				return Integer.parseInt(num);
			}catch(Exception e) {
				//do nothing
			}
		};
		return 0;
	}

	/**
	 * Returns the first argument whose position matches, or null.
	 */
	public SchedulerArgument getArgumentByPosition(int position) {
		for (SchedulerArgument arg : arguments) {
			if (position==arg.getPosition()) {
				return arg;
			}
		}
		return null;
	}
	
	/**
	 * Only positive positions are accepted. The list keeps targ, either the existing entry at that
	 * position or a new JobArgument, and never the passed object itself, so a position holds one
	 * entry.
	 */
	public boolean addArgument(SchedulerArgument arg) {
		int position=arg.getPosition();
		if (position > 0) {
			SchedulerArgument targ = getArgumentByPosition(position);
			if (targ == null) {
				targ = new JobArgument();
				arguments.add(targ);
			}
			arg.copyProperties(targ);
		}
		return false;
	}

	@Override
	public List<PropertiesObject.CollectionDescriptor> getCollectionDescriptors() {
        // Exposes arguments only when there are some, through getSortedArguments so consumers read
        // them ordered by position. Otherwise the superclass decides.
        if(arguments.size()>0) {
			List<PropertiesObject.CollectionDescriptor> list = new ArrayList<PropertiesObject.CollectionDescriptor>();
			PropertiesObject.CollectionDescriptor cd = new PropertiesObject.CollectionDescriptor();
			cd.name = SchedulerProgram.ARGUMENTS;
			cd.coll = this::getSortedArguments;
			list.add(cd);
			return list;
		}
		return super.getCollectionDescriptors();
	}

	@Override
	public SchedulerObject createObjectForCollection(String collName) {
		// The collection name matches case-insensitively, and argument entries are created as
		// JobArgument.
		if(collName!=null && SchedulerProgram.ARGUMENTS.equalsIgnoreCase(collName)) {
			return new JobArgument();
		}
		return super.createObjectForCollection(collName);
	}
	
	@Override
	public void addObject(String collName, PropertiesObject obj) {
		// Loaded arguments go through addArgument so entries with the same position are merged.
		// Other objects, or a non-JobArgument, fall back to the superclass.
		if(collName!=null && SchedulerProgram.ARGUMENTS.equalsIgnoreCase(collName) && obj instanceof JobArgument) {
			addArgument((JobArgument) obj);
			return;
		}
		super.addObject(collName, obj);
	}
	
	/**
	 * Values already starting with the DBMS_SCHEDULER.LOGGING_ prefix, in any case, are left
	 * alone. Other values are looked up exactly as given, so "RUNS" becomes
	 * DBMS_SCHEDULER.LOGGING_RUNS while "runs" stays unchanged.
	 */
	public void convertLoggingLevel() {
		String val=getProperty("LOGGING_LEVEL");
		if(val!=null && !val.isEmpty() && !val.toUpperCase().startsWith(DBMS_SCHEDULER_LOGGING_PREFIX)) {
			String nval=LOGIING_MAP.get(val);
			if(nval!=null) {
				setProperty("LOGGING_LEVEL",nval);
			}
		}
	}
	
	/**
	 * Any value that is not an exact short-name key, including null, empty and an already prefixed
	 * constant, yields DBMS_SCHEDULER.LOGGING_OFF.
	 */
	public String getLoggingLevelForDefinition(String propValue) {
		if(propValue!=null && !propValue.isEmpty()) {
			String val=LOGIING_MAP.get(propValue);
			if(val!=null) {
				return val;
			}
		}
		return DBMS_SCHEDULER_LOGGING_OFF;
	}

	@Override
	public void validate() {
		// Logging is normalised first so later processing sees the full constant.
		convertLoggingLevel();
		
		// a file watcher schedule does not use an event queue
		String type=getProperty("SCHEDULE_TYPE");
		// The three event-queue properties are removed only when a queue name is set. An owner or
		// agent without a name stays.
		if(type!=null && "FILE_WATCHER".equalsIgnoreCase(type)) {
			String name=getEventQueueSpecNameFormatted();
			if(name!=null && !name.isEmpty()) {
				removeProperty("EVENT_QUEUE_OWNER");
				removeProperty("EVENT_QUEUE_NAME");
				removeProperty("EVENT_QUEUE_AGENT");
			}
		}
		
	}
}
