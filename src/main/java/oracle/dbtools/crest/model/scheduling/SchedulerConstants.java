/*
 * Names the string keys that scheduler object classes use for their properties.
 * SchedulerFileWatcher uses them without qualification as keys in propsList and dataTypes and in
 * getProperty lookups. The interface holds no methods or state, only string constants grouped by
 * object kind. Every value spells its own constant's name, but EVENT_QUEUE_SPEC and ARGUMENT_VALUE
 * are lower-case. No two constants share a value, so any mix of them can key one map without
 * collisions.
 */
package oracle.dbtools.crest.model.scheduling;

/**
 * Interface fields are implicitly public, static and final, so the written modifiers change
 * nothing. A class can name these constants without qualification by implementing the interface,
 * either directly or through a superclass.
 */
public interface SchedulerConstants {

	// jobs
	public final static String OWNER = "OWNER";
	/**
	 * OWNER, just above, is a general owner key. SchedulerFileWatcher uses it for the watcher's
	 * own owner and pairs it with FILE_WATCHER_NAME.
	 */
	public final static String JOB_NAME = "JOB_NAME";
	public final static String JOB_SUBNAME = "JOB_SUBNAME";
	public final static String JOB_STYLE = "JOB_STYLE";
	public final static String JOB_CREATOR = "JOB_CREATOR";
	public final static String CLIENT_ID = "CLIENT_ID";
	public final static String GLOBAL_UID = "GLOBAL_UID";
	public final static String PROGRAM_OWNER = "PROGRAM_OWNER";
	public final static String PROGRAM_NAME = "PROGRAM_NAME";
	public final static String JOB_TYPE = "JOB_TYPE";
	public final static String JOB_ACTION = "JOB_ACTION";
	public final static String NUMBER_OF_ARGUMENTS = "NUMBER_OF_ARGUMENTS";
	public final static String SCHEDULE_OWNER = "SCHEDULE_OWNER";
	public final static String SCHEDULE_NAME = "SCHEDULE_NAME";
	public final static String SCHEDULE_TYPE = "SCHEDULE_TYPE";
	/**
	 * START_DATE, END_DATE, LAST_START_DATE and NEXT_RUN_DATE are separate keys, so a change to
	 * one leaves the others' stored values untouched.
	 */
	public final static String START_DATE = "START_DATE";
	public final static String REPEAT_INTERVAL = "REPEAT_INTERVAL";
	/**
	 * EVENT_QUEUE_OWNER, EVENT_QUEUE_NAME and EVENT_QUEUE_AGENT are read together by
	 * SchedulerFileWatcher.getEventQueueSpecNameFormatted to build an owner.name,agent string.
	 * Renaming any value changes which stored property that method finds.
	 */
	public final static String EVENT_QUEUE_OWNER = "EVENT_QUEUE_OWNER";
	public final static String EVENT_QUEUE_NAME = "EVENT_QUEUE_NAME";
	public final static String EVENT_QUEUE_AGENT = "EVENT_QUEUE_AGENT";
	public final static String EVENT_CONDITION = "EVENT_CONDITION";
	/**
	 * The value is lower-case, unlike its neighbours. Java string comparison is case-sensitive, so
	 * "EVENT_QUEUE_SPEC" and "event_queue_spec" are different keys.
	 */
	public final static String EVENT_QUEUE_SPEC = "event_queue_spec";
	public final static String EVENT_RULE = "EVENT_RULE";
	/**
	 * These two keys let another object refer to a watcher. The watcher itself keys its name as
	 * FILE_WATCHER_NAME under the general OWNER key.
	 */
	public final static String FILE_WATCHER_OWNER = "FILE_WATCHER_OWNER";
	public final static String FILE_WATCHER_NAME = "FILE_WATCHER_NAME";
	public final static String END_DATE = "END_DATE";
	public final static String JOB_CLASS = "JOB_CLASS";
	public final static String ENABLED = "ENABLED";
	public final static String AUTO_DROP = "AUTO_DROP";
	public final static String RESTART_ON_RECOVERY = "RESTART_ON_RECOVERY";
	public final static String RESTART_ON_FAILURE = "RESTART_ON_FAILURE";
	public final static String STATE = "STATE";
	public final static String JOB_PRIORITY = "JOB_PRIORITY";
	public final static String RUN_COUNT = "RUN_COUNT";
	public final static String UPTIME_RUN_COUNT = "UPTIME_RUN_COUNT";
	public final static String MAX_RUNS = "MAX_RUNS";
	public final static String FAILURE_COUNT = "FAILURE_COUNT";
	public final static String UPTIME_FAILURE_COUNT = "UPTIME_FAILURE_COUNT";
	public final static String MAX_FAILURES = "MAX_FAILURES";
	public final static String RETRY_COUNT = "RETRY_COUNT";
	public final static String LAST_START_DATE = "LAST_START_DATE";
	public final static String LAST_RUN_DURATION = "LAST_RUN_DURATION";
	public final static String NEXT_RUN_DATE = "NEXT_RUN_DATE";
	public final static String SCHEDULE_LIMIT = "SCHEDULE_LIMIT";
	public final static String MAX_RUN_DURATION = "MAX_RUN_DURATION";
	public final static String LOGGING_LEVEL = "LOGGING_LEVEL";
	public final static String STORE_OUTPUT = "STORE_OUTPUT";
	public final static String STOP_ON_WINDOW_CLOSE = "STOP_ON_WINDOW_CLOSE";
	public final static String INSTANCE_STICKINESS = "INSTANCE_STICKINESS";
	public final static String RAISE_EVENTS = "RAISE_EVENTS";
	public final static String SYSTEM = "SYSTEM";
	public final static String JOB_WEIGHT = "JOB_WEIGHT";
	public final static String NLS_ENV = "NLS_ENV";
	public final static String SOURCE = "SOURCE";
	public final static String NUMBER_OF_DESTINATIONS = "NUMBER_OF_DESTINATIONS";
	/**
	 * DESTINATION and DESTINATION_NAME are distinct keys. SchedulerFileWatcher pairs DESTINATION
	 * with DESTINATION_OWNER and does not use DESTINATION_NAME.
	 */
	public final static String DESTINATION_OWNER = "DESTINATION_OWNER";
	public final static String DESTINATION = "DESTINATION";
	public final static String DESTINATION_NAME = "DESTINATION_NAME";
	/**
	 * SchedulerFileWatcher pairs CREDENTIAL_OWNER with CREDENTIAL_NAME and requires
	 * CREDENTIAL_NAME to be non-empty before it counts as minimally defined.
	 */
	public final static String CREDENTIAL_OWNER = "CREDENTIAL_OWNER";
	public final static String CREDENTIAL_NAME = "CREDENTIAL_NAME";
	public final static String INSTANCE_ID = "INSTANCE_ID";
	public final static String DEFERRED_DROP = "DEFERRED_DROP";
	public final static String ALLOW_RUNS_IN_RESTRICTED_MODE = "ALLOW_RUNS_IN_RESTRICTED_MODE";
	public final static String COMMENTS = "COMMENTS";
	public final static String FLAGS = "FLAGS";
	public final static String RESTARTABLE = "RESTARTABLE";
	public final static String HAS_CONSTRAINTS = "HAS_CONSTRAINTS";
	public final static String CONNECT_CREDENTIAL_OWNER = "CONNECT_CREDENTIAL_OWNER";
	public final static String CONNECT_CREDENTIAL_NAME = "CONNECT_CREDENTIAL_NAME";
	public final static String FAIL_ON_SCRIPT_ERROR = "FAIL_ON_SCRIPT_ERROR";
	public final static String PARALLEL_INSTANCES = "PARALLEL_INSTANCES";
	public final static String PROGRAM_TYPE = "PROGRAM_TYPE";
	public final static String PROGRAM_ACTION = "PROGRAM_ACTION";
	public final static String DETACHED = "DETACHED";
	public final static String PRIORITY = "PRIORITY";
	public final static String WEIGHT = "WEIGHT";
	public final static String ARGUMENT_NAME = "ARGUMENT_NAME";
	public final static String ARGUMENT_POSITION = "ARGUMENT_POSITION";
	public final static String ARGUMENT_TYPE = "ARGUMENT_TYPE";
	public final static String METADATA_ATTRIBUTE = "METADATA_ATTRIBUTE";
	public final static String DEFAULT_VALUE = "DEFAULT_VALUE";
	public final static String DEFAULT_ANYDATA_VALUE = "DEFAULT_ANYDATA_VALUE";
	public final static String OUT_ARGUMENT = "OUT_ARGUMENT";
	public final static String VALUE = "VALUE";
	public final static String ANYDATA_VALUE = "ANYDATA_VALUE";
	/**
	 * The value is lower-case, so it does not match an upper-case "ARGUMENT_VALUE" key, and it
	 * stays distinct from VALUE and ANYDATA_VALUE.
	 */
	public final static String ARGUMENT_VALUE = "argument_value";

	// job_log
	public final static String JOB_OWNER = "JOB_OWNER";
	/**
	 * JOB_OWNER is separate from OWNER, so log entries and job definitions keep their owner values
	 * under different keys.
	 */
	public final static String JOB_START = "JOB_START";
	public final static String WINDOW_START = "WINDOW_START";
	public final static String WINDOW_END = "WINDOW_END";
	public final static String EVENT_MESSAGE = "EVENT_MESSAGE";
	public final static String JOB_SCHEDULED_START = "JOB_SCHEDULED_START";

	// chains
	public final static String CHAIN_NAME = "CHAIN_NAME";
	public final static String STEP_NAME = "STEP_NAME";
	public final static String RULE_NAME = "RULE_NAME";
	public final static String RULE_OWNER = "RULE_OWNER";
	public final static String CONDITION = "CONDITION";
	public final static String ACTION = "ACTION";
	public final static String EVENT_SCHEDULE_OWNER = "EVENT_SCHEDULE_OWNER";
	public final static String EVENT_SCHEDULE_NAME = "EVENT_SCHEDULE_NAME";
	public final static String SKIP = "SKIP";
	public final static String PAUSE = "PAUSE";
	public final static String PAUSE_BEFORE = "PAUSE_BEFORE";
	public final static String STEP_TYPE = "STEP_TYPE";
	public final static String TIMEOUT = "TIMEOUT";

	// watchers
	public final static String EVALUATION_INTERVAL = "EVALUATION_INTERVAL";
	/**
	 * DIRECTORY_PATH and FILE_NAME are two of the four properties SchedulerFileWatcher requires to
	 * be non-empty.
	 */
	public final static String DIRECTORY_PATH = "DIRECTORY_PATH";
	public final static String FILE_NAME = "FILE_NAME";
	public final static String MIN_FILE_SIZE = "MIN_FILE_SIZE";
	public final static String STEADY_STATE_DURATION = "STEADY_STATE_DURATION";
	/**
	 * SchedulerFileWatcher gives LAST_MODIFIED_TIME a data type but leaves it out of propsList.
	 */
	public final static String LAST_MODIFIED_TIME = "LAST_MODIFIED_TIME";

	// windows
	public final static String WINDOW_NAME = "WINDOW_NAME";
	/**
	 * Window keys also serve window groups and job classes. JOB_CLASS_NAME is distinct from the
	 * jobs group's JOB_CLASS.
	 */
	public final static String RESOURCE_PLAN = "RESOURCE_PLAN";
	public final static String DURATION = "DURATION";
	public final static String WINDOW_PRIORITY = "WINDOW_PRIORITY";
	public final static String JOB_CLASS_NAME = "JOB_CLASS_NAME";
	public final static String RESOURCE_CONSUMER_GROUP = "RESOURCE_CONSUMER_GROUP";
	public final static String SERVICE = "SERVICE";
	public final static String LOG_HISTORY = "LOG_HISTORY";
	public final static String WINDOW_GROUP_NAME = "WINDOW_GROUP_NAME";
	public final static String NUMBER_OF_WINDOWS = "NUMBER_OF_WINDOWS";
	public final static String NEXT_START_DATE = "NEXT_START_DATE";

}
