/*
 * String constants for building DBMS_SCHEDULER PL/SQL. They cover lowercase parameter names for
 * named-argument notation, the ARR separator that joins a parameter name to its value, uppercase
 * data-type names and schedule-type labels. SQLStatementBuilderScheduler implements this
 * interface, so its code and its subclasses can use these members without qualification.
 */
package oracle.dbtools.crest.exports.ddl.scheduling;

public interface DDLConstantsSched {
	
	//DBMS Scheduler
	public static final String JOB_NAME = "job_name";
	public static final String PROGRAM_NAME = "program_name";
	/**
	 * Sits between a parameter name and its value to form named notation, so JOB_NAME + ARR + a
	 * quoted name gives job_name => '...'.
	 */
	public static final String ARR = " => ";
	public static final String JOB_TYPE = "job_type";
	public static final String JOB_ACTION = "job_action";
	public static final String QUEUE_SPEC = "queue_spec";
	public static final String EVENT_SPEC = "event_spec";
	public static final String SCHEDULE_NAME = "schedule_name";
	public static final String FILE_WATCHER_NAME = "file_watcher_name";
	public static final String WINDOW_NAME = "window_name";
	public static final String FILE_NAME = "file_name";
	public static final String DIRECTORY_PATH = "directory_path";
	public static final String CREDENTIAL_NAME = "credential_name";
	public static final String CONNECT_CREDENTIAL_NAME = "connect_credential_name";
	public static final String DESTINATION_NAME = "destination_name";
	public static final String EVENT_CONDITION = "event_condition";
	public static final String FILE_WATCHER = "FILE_WATCHER";
	/**
	 * These match the type prefixes that SQLStatementBuilderScheduler tests with startsWith after
	 * upper-casing a data type.
	 */
	public static final String VARCHAR = "VARCHAR";
	public static final String BOOLEAN = "BOOLEAN";
	public static final String NUMBER = "NUMBER";
	public static final String TIMESTAMP = "TIMESTAMP";
	
	
	//DBMS Scheduler
	public static final String ENABLED = "enabled";
	public static final String PROGRAM_TYPE = "program_type";
	public static final String PROGRAM_ACTION = "program_action";
	public static final String REPEAT_INTERVAL = "repeat_interval";
	public static final String ST_CALENDAR = "CALENDAR";
	/**
	 * Aliases FILE_WATCHER, so both constants hold the same string and a comparison against either
	 * one gives the same result.
	 */
	public static final String ST_FILE_WATCHER = FILE_WATCHER;
	public static final String ST_EVENT = "EVENT";

	
	
	//Scheduler
	public static final String GROUP_NAME = "group_name";
	public static final String CHAIN_NAME = "chain_name";
	public static final String STEP_NAME = "step_name";
	public static final String EVENT_SCHEDULE_NAME = "event_schedule_name ";
	public static final String RULE_NAME = "rule_name";
	public static final String CONDITION = "condition";
	public static final String ACTION = "action";

}
