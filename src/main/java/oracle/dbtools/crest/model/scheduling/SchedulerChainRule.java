/*
 * Holds one rule of a scheduler chain, with its property names and data types, and takes its name
 * from RULE_NAME. It counts as defined once CHAIN_NAME, CONDITION and ACTION are non-empty.
 * Validation rewrites LOGGING_LEVEL through SchedulerJob's mapping unless the value already
 * carries the DBMS_SCHEDULER logging prefix.
 */
package oracle.dbtools.crest.model.scheduling;

public class SchedulerChainRule extends oracle.dbtools.crest.model.scheduling.SchedulerObject {

	@Override
	public void initPropsList() {
		propsList.add("OWNER");
		propsList.add("CHAIN_NAME");
		propsList.add("RULE_OWNER");
		propsList.add("RULE_NAME");
		propsList.add("CONDITION");
		propsList.add("ACTION");
		propsList.add("COMMENTS");
	}

	@Override
	public void initDataTypes() {
		
		dataTypes.put("OWNER", "VARCHAR2");
		dataTypes.put("CHAIN_NAME","VARCHAR2");
		dataTypes.put("RULE_OWNER","VARCHAR2");
		dataTypes.put("RULE_NAME","VARCHAR2");
		dataTypes.put("CONDITION","VARCHAR2");
		dataTypes.put("ACTION","VARCHAR2");
		dataTypes.put("COMMENTS","VARCHAR2");
	}

	@Override
	public String getName() {
		return getProperty("RULE_NAME");
	}

	@Override
	public boolean isMinimumDefined() {
		String value = getProperty("CHAIN_NAME");
		if (value == null || value.isEmpty()) return false;
		value = getProperty("CONDITION");
		if (value == null || value.isEmpty()) return false;
		value = getProperty("ACTION");
		if (value == null || value.isEmpty()) return false;
		return true;
	}

	public void convertLoggingLevel() {
		String val = getProperty("LOGGING_LEVEL");
		// The prefix check ignores case, but the map lookup uses the value exactly as stored;
		// values with no mapping are left unchanged.
		if (val != null && !val.isEmpty() && !val.toUpperCase().startsWith(SchedulerJob.DBMS_SCHEDULER_LOGGING_PREFIX)) {
			String nval = SchedulerJob.LOGIING_MAP.get(val);
			if (nval != null) {
				setProperty("LOGGING_LEVEL", nval);
			}
		}
	}
	@Override
	public void validate() {
		convertLoggingLevel();
	}

}
