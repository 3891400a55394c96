/*
 * Models a scheduler window as properties: either a named schedule or its own start, repeat
 * interval and end, plus a duration, a resource plan and a priority. New windows default to LOW
 * priority and disabled. isMinimumDefined demands a name, a duration and at least one of the two
 * schedule sources.
 */
package oracle.dbtools.crest.model.scheduling;

/**
 * Property model of a scheduler window. Windows belong to SYS.
 */
public class SchedulerWindow extends SchedulerObject {

    @Override
    public void initPropsList() {
        propsList.add(OWNER);
        propsList.add(WINDOW_NAME);
        propsList.add(RESOURCE_PLAN);
        propsList.add(SCHEDULE_OWNER);
        propsList.add(SCHEDULE_NAME);
        propsList.add(SCHEDULE_TYPE);
        propsList.add(START_DATE);
        propsList.add(REPEAT_INTERVAL);
        propsList.add(END_DATE);
        propsList.add(DURATION);
        propsList.add(WINDOW_PRIORITY);
        propsList.add(ENABLED);
        propsList.add(COMMENTS);
    }

    @Override
    public void initDataTypes() {
        dataTypes.put(OWNER, "VARCHAR2");
        dataTypes.put(WINDOW_NAME, "VARCHAR2");
        dataTypes.put(RESOURCE_PLAN, "VARCHAR2");
        dataTypes.put(SCHEDULE_OWNER, "VARCHAR2");
        dataTypes.put(SCHEDULE_NAME, "VARCHAR2");
        dataTypes.put(SCHEDULE_TYPE, "VARCHAR2");
        dataTypes.put(START_DATE, "TIMESTAMP(6) WITH TIME ZONE");
        dataTypes.put(REPEAT_INTERVAL, "VARCHAR2");
        dataTypes.put(END_DATE, "TIMESTAMP(6) WITH TIME ZONE");
        dataTypes.put(DURATION, "INTERVAL DAY(3) TO SECOND(0)");
        dataTypes.put(WINDOW_PRIORITY, "VARCHAR2");
        dataTypes.put(ENABLED, "BOOLEAN");
        dataTypes.put(COMMENTS, "VARCHAR2");
    }

    @Override
    public void initdefaults() {
        // Defaults are kept as text; ENABLED uses "FALSE", as in the program and window group.
        defaults.put(WINDOW_PRIORITY, "LOW");
        defaults.put(ENABLED, "FALSE");
    }

    @Override
    public String getName() {
        return getProperty(WINDOW_NAME);
    }

    /**
     * A name, a duration and either a named schedule or a repeat interval.
     */
    @Override
    public boolean isMinimumDefined() {
        // Example: with name and duration set, an empty schedule name but a repeat interval gives
        // true; with both the schedule name and the interval empty it gives false.
        if (isNullOrEmpty(WINDOW_NAME) || isNullOrEmpty(DURATION)) {
            return false;
        }
        return !isNullOrEmpty(SCHEDULE_NAME) || !isNullOrEmpty(REPEAT_INTERVAL);
    }

    /**
     * owner.schedule, each part formatted; null without a schedule name.
     */
    public String getFormatedScheduleName() {
        // The qualifier is SCHEDULE_OWNER, not the window's own OWNER.
        return getFormattedName(SCHEDULE_OWNER, SCHEDULE_NAME);
    }
}
