/*
 * Holds one chain step as a flat property map. The map covers its place in the chain, the program
 * it runs, the event schedule or inline event queue and condition it may wait for, a credential
 * and destination, and its run-control flags and timeout. initDataTypes gives each listed property
 * a database type, getName reads STEP_NAME, and a step with a name counts as minimally defined
 * whatever else is missing.
 */
package oracle.dbtools.crest.model.scheduling;

/**
 * A step of a scheduler chain: a program, a nested chain, an event schedule or an inline event.
 */
public class SchedulerStep extends SchedulerObject {

    @Override
    public void initPropsList() {
        propsList.add(OWNER);
        propsList.add(CHAIN_NAME);
        propsList.add(STEP_NAME);
        propsList.add(PROGRAM_OWNER);
        propsList.add(PROGRAM_NAME);
        propsList.add(EVENT_SCHEDULE_OWNER);
        propsList.add(EVENT_SCHEDULE_NAME);
        propsList.add(EVENT_QUEUE_OWNER);
        propsList.add(EVENT_QUEUE_NAME);
        propsList.add(EVENT_QUEUE_AGENT);
        propsList.add(EVENT_CONDITION);
        propsList.add(CREDENTIAL_OWNER);
        propsList.add(CREDENTIAL_NAME);
        // Only DESTINATION is listed here; unlike the credential, which has CREDENTIAL_OWNER just
        // above, no destination owner is among the listed properties.
        propsList.add(DESTINATION);
        propsList.add(SKIP);
        propsList.add(PAUSE);
        propsList.add(PAUSE_BEFORE);
        propsList.add(RESTART_ON_RECOVERY);
        propsList.add(RESTART_ON_FAILURE);
        propsList.add(STEP_TYPE);
        propsList.add(TIMEOUT);
    }

    @Override
    public void initDataTypes() {
        dataTypes.put(OWNER, "VARCHAR2");
        dataTypes.put(CHAIN_NAME, "VARCHAR2");
        dataTypes.put(STEP_NAME, "VARCHAR2");
        dataTypes.put(PROGRAM_OWNER, "VARCHAR2");
        dataTypes.put(PROGRAM_NAME, "VARCHAR2");
        dataTypes.put(EVENT_SCHEDULE_OWNER, "VARCHAR2");
        dataTypes.put(EVENT_SCHEDULE_NAME, "VARCHAR2");
        dataTypes.put(EVENT_QUEUE_OWNER, "VARCHAR2");
        dataTypes.put(EVENT_QUEUE_NAME, "VARCHAR2");
        dataTypes.put(EVENT_QUEUE_AGENT, "VARCHAR2");
        dataTypes.put(EVENT_CONDITION, "VARCHAR2");
        dataTypes.put(CREDENTIAL_OWNER, "VARCHAR2");
        dataTypes.put(CREDENTIAL_NAME, "VARCHAR2");
        dataTypes.put(DESTINATION, "VARCHAR2");
        // The five run-control flags are typed BOOLEAN, and TIMEOUT uses the same day-to-second
        // interval type as the program's durations.
        dataTypes.put(SKIP, "BOOLEAN");
        dataTypes.put(PAUSE, "BOOLEAN");
        dataTypes.put(PAUSE_BEFORE, "BOOLEAN");
        dataTypes.put(RESTART_ON_RECOVERY, "BOOLEAN");
        dataTypes.put(RESTART_ON_FAILURE, "BOOLEAN");
        dataTypes.put(STEP_TYPE, "VARCHAR2");
        dataTypes.put(TIMEOUT, "INTERVAL DAY(3) TO SECOND(0)");
    }

    @Override
    public String getName() {
        return getProperty(STEP_NAME);
    }

    @Override
    public boolean isMinimumDefined() {
        // Only the step name is required, so a step that names no program, schedule or event still
        // counts as defined.
        return !isNullOrEmpty(STEP_NAME);
    }
}
