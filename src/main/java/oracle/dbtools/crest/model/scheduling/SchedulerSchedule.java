package oracle.dbtools.crest.model.scheduling;

/**
 * Property model of a named scheduler schedule: a calendar, an event queue or a file watcher.
 */
public class SchedulerSchedule extends SchedulerObject {

    @Override
    public void initPropsList() {
        propsList.add(OWNER);
        propsList.add(SCHEDULE_NAME);
        propsList.add(SCHEDULE_TYPE);
        propsList.add(START_DATE);
        propsList.add(REPEAT_INTERVAL);
        propsList.add(EVENT_QUEUE_OWNER);
        propsList.add(EVENT_QUEUE_NAME);
        propsList.add(EVENT_QUEUE_AGENT);
        propsList.add(EVENT_CONDITION);
        propsList.add(FILE_WATCHER_OWNER);
        propsList.add(FILE_WATCHER_NAME);
        propsList.add(END_DATE);
        propsList.add(COMMENTS);
    }

    @Override
    public void initDataTypes() {
        dataTypes.put(OWNER, "VARCHAR2");
        dataTypes.put(SCHEDULE_NAME, "VARCHAR2");
        dataTypes.put(SCHEDULE_TYPE, "VARCHAR2");
        dataTypes.put(START_DATE, "TIMESTAMP(6) WITH TIME ZONE");
        dataTypes.put(REPEAT_INTERVAL, "VARCHAR2");
        dataTypes.put(EVENT_QUEUE_OWNER, "VARCHAR2");
        dataTypes.put(EVENT_QUEUE_NAME, "VARCHAR2");
        dataTypes.put(EVENT_QUEUE_AGENT, "VARCHAR2");
        dataTypes.put(EVENT_CONDITION, "VARCHAR2");
        dataTypes.put(FILE_WATCHER_OWNER, "VARCHAR2");
        dataTypes.put(FILE_WATCHER_NAME, "VARCHAR2");
        dataTypes.put(END_DATE, "TIMESTAMP(6) WITH TIME ZONE");
        dataTypes.put(COMMENTS, "VARCHAR2");
    }

    @Override
    public String getName() {
        return getProperty(SCHEDULE_NAME);
    }

    /**
     * A name and one of: a repeat interval, an event queue or a file watcher.
     */
    @Override
    public boolean isMinimumDefined() {
        if (isNullOrEmpty(SCHEDULE_NAME)) {
            return false;
        }
        // A start date alone is not enough. Any one of the three sources will do, and naming more
        // than one is not rejected.
        return !isNullOrEmpty(REPEAT_INTERVAL) || !isNullOrEmpty(EVENT_QUEUE_NAME) || !isNullOrEmpty(FILE_WATCHER_NAME);
    }

    /**
     * A schedule of type EVENT, or one without a type that names an event queue.
     */
    public boolean isEventSchedule() {
        String type = getProperty(SCHEDULE_TYPE);
        if (type != null && !type.isEmpty()) {
            // An explicit type decides by itself: any type other than EVENT gives false, even when
            // a queue is named.
            return "EVENT".equalsIgnoreCase(type);
        }
        // Without a type, a named queue decides. A file watcher alone gives false.
        return !isNullOrEmpty(EVENT_QUEUE_NAME);
    }

    /**
     * owner.queue, each part formatted; the agent is not included. Null without a queue name.
     */
    public String getFormatedEventQueueName() {
        return getFormattedName(EVENT_QUEUE_OWNER, EVENT_QUEUE_NAME);
    }

    /**
     * owner.file_watcher, each part formatted. Null without a file watcher name.
     */
    public String getFormatedFileWatcherName() {
        return getFormattedName(FILE_WATCHER_OWNER, FILE_WATCHER_NAME);
    }
}
