/*
 * Models a scheduler job class as a property-keyed object whose name comes from JOB_CLASS_NAME. A
 * name alone is enough for it to count as defined. On validate it rewrites a short logging-level
 * name to its DBMS_SCHEDULER constant using SchedulerJob's shared map.
 */
package oracle.dbtools.crest.model.scheduling;

public class SchedulerJobClass extends SchedulerObject {

	@Override
	public void initPropsList() {
		//owner, job_class_name,resource_consumer_group,service,logging_level,log_history, coments
		propsList.add("OWNER");
		propsList.add("JOB_CLASS_NAME");
		propsList.add("RESOURCE_CONSUMER_GROUP");
		propsList.add("SERVICE");
		propsList.add("LOGGING_LEVEL");
		propsList.add("LOG_HISTORY");
		propsList.add("COMMENTS");
		
	}

	@Override
	public void initDataTypes() {
		dataTypes.put("OWNER", "VARCHAR2");
		dataTypes.put("JOB_CLASS_NAME", "VARCHAR2");
		dataTypes.put("RESOURCE_CONSUMER_GROUP", "VARCHAR2");
		dataTypes.put("SERVICE", "VARCHAR2");
		dataTypes.put("LOGGING_LEVEL", "NUMBER");
		dataTypes.put("LOG_HISTORY", "NUMBER");
		dataTypes.put("COMMENTS", "VARCHAR2");
	}

	@Override
	public String getName() {
		return getProperty("JOB_CLASS_NAME");
	}

	@Override
	public boolean isMinimumDefined() {
		String name = getName();
		if (name == null || name.isEmpty()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Uses the same rule as SchedulerJob: prefixed values are kept, and only exact upper-case
	 * short names are replaced.
	 */
	public void convertLoggingLevel() {
		String val=getProperty("LOGGING_LEVEL");
		if(val!=null && !val.isEmpty() && !val.toUpperCase().startsWith(SchedulerJob.DBMS_SCHEDULER_LOGGING_PREFIX)) {
			String nval=SchedulerJob.LOGIING_MAP.get(val);
			if(nval!=null) {
				setProperty("LOGGING_LEVEL",nval);
			}
		}
	}
	
	@Override
	public void validate() {
		convertLoggingLevel();
	}

}
