/*
 * Builds a PL/SQL anonymous block that recreates one scheduler schedule through
 * DBMS_SCHEDULER.CREATE_SCHEDULE or CREATE_EVENT_SCHEDULE. doAppend writes the header, then the
 * name through appendObjectName, then the type-specific arguments through appendParams, and closes
 * the call. It then hands the remaining properties to the inherited appendAtrtributes, together
 * with the exclude map, so that properties already written as call arguments are skipped. Each
 * argument helper writes its own leading comma, so the name argument must be written first.
 */
package oracle.dbtools.crest.exports.ddl.scheduling;

import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.crest.model.scheduling.SchedulerObject;
import oracle.dbtools.crest.model.scheduling.SchedulerSchedule;

public class SSBSchedulerSchedule extends SQLStatementBuilderScheduler {


    /**
     * Lazily creates the inherited map and puts the keys again on every call; because put replaces
     * an existing key, repeated calls leave the same content. The keys are the property names that
     * the create call already covers.
     */
    @Override
    public Map<String, String> getExcludeMap() {
        if (excludeMap == null) {
            excludeMap = new TreeMap<String, String>();
        }
        excludeMap.put("OWNER","OWNER");
        excludeMap.put("SCHEDULE_NAME","SCHEDULE_NAME");
        excludeMap.put("REPEAT_INTERVAL","REPEAT_INTERVAL");
        excludeMap.put("FILE_WATCHER_NAME","FILE_WATCHER_NAME");
        excludeMap.put("FILE_WATCHER_OWNER","FILE_WATCHER_OWNER");
        excludeMap.put("SCHEDULE_TYPE","SCHEDULE_TYPE");
        excludeMap.put("EVENT_QUEUE_OWNER","EVENT_QUEUE_OWNER");
        excludeMap.put("EVENT_QUEUE_NAME","EVENT_QUEUE_NAME");
        excludeMap.put("EVENT_QUEUE_AGENT","EVENT_QUEUE_AGENT");
        excludeMap.put("EVENT_CONDITION","EVENT_CONDITION");
        excludeMap.put("HAS_CONSTRAINTS","HAS_CONSTRAINTS");
        excludeMap.put("ENABLED","ENABLED");

        return excludeMap;
    }

    @Override
    protected void doAppend(StringBuffer oldbuffer, Object object, boolean prettyPrint) {
        if (object instanceof SchedulerSchedule) {
        	SchedulerSchedule sched = (SchedulerSchedule)object;
            if (sched.isMinimumDefined()) {
            	Map<String, String> excludeMap = getExcludeMap();
            	// The block is assembled in a separate buffer and copied into oldbuffer only after
            	// END and the line finisher are written.
            	StringBuffer buffer = new StringBuffer();
	            appendStringWithSpace(buffer, "BEGIN");
	            appendNewLine(buffer, prettyPrint, 1);
	            if (sched.isEventSchedule()) {
	            	appendStringWithSpace(buffer, "SYS.DBMS_SCHEDULER.CREATE_EVENT_SCHEDULE(");
	            } else {
	            	appendStringWithSpace(buffer, "SYS.DBMS_SCHEDULER.CREATE_SCHEDULE(");
	            }
	            appendObjectName(buffer, sched, prettyPrint);
	            appendParams(buffer, sched, prettyPrint);
	            appendNewLine(buffer, prettyPrint, 1);
	            appendStringWithSpace(buffer, ");"); 
	            // add attributes
	            appendAtrtributes(buffer, sched, prettyPrint, excludeMap);
	            appendNewLine(buffer, prettyPrint, 0);
	            appendString(buffer, "END");
	            appendLineFinisher(buffer, prettyPrint);
	            appendToBuffer(oldbuffer,buffer, "");
            } else {
            	// When the minimum definition is missing, a plain message is written straight into
            	// the caller's buffer instead of a block.
            	appendStringWithSpace(oldbuffer, "invalid schedule definitiion for " +
            			String.valueOf(sched.getName() + "\n schedule name and repeat interval, or queue or file watcher should be defined"));
            }
        }
    }

    /**
     * The name is the first argument of the call, so no comma goes before it.
     */
    public static void appendObjectName(StringBuffer buffer, SchedulerObject obj, boolean prettyPrint) {
    	appendNewLine(buffer,prettyPrint,2);
    	appendString(buffer, "schedule_name => '"+ obj.getNameFormatted() + "'");
    }
    
    /**
     * SCHEDULE_TYPE picks exactly one helper after upper-casing; for example "calendar" matches
     * CALENDAR. Any other non-empty value adds no arguments. A null or empty type tries all three
     * helpers, and each one writes only when its own value is present.
     */
    public static void appendParams(StringBuffer buffer, SchedulerSchedule obj, boolean prettyPrint) {
    	String stype = obj.getProperty("SCHEDULE_TYPE");
    	if (stype != null && !stype.isEmpty()) {
   		 	switch(stype.toUpperCase()) {
   		 	case "CALENDAR":
   		 		appendRepeatInterval(buffer, obj, prettyPrint);
   		 		break;
   		 	case "FILE_WATCHER":
   		 		appendFileWatcher(buffer, obj, prettyPrint);
   		 		break;
   		 	case "EVENT":
   		 		appendEventQueueSpec(buffer, obj, prettyPrint);
   		 		break;
   		 	}
   	 	} else {
   	 		appendRepeatInterval(buffer, obj, prettyPrint);
   	 		appendFileWatcher(buffer, obj, prettyPrint);
   	 		appendEventQueueSpec(buffer, obj, prettyPrint);
   	 	}
    }
    
    public static void appendRepeatInterval(StringBuffer buffer, SchedulerObject obj, boolean prettyPrint) {
        String type = obj.getProperty("REPEAT_INTERVAL");
        if (type != null && !type.isEmpty()) {
        	// A comma comes first because the name argument is always already in the buffer.
        	appendString(buffer,',');
        	appendNewLine(buffer,prettyPrint,2);
        	appendString(buffer, "repeat_interval => '"+ type + "'");
        }
    }
    
    /**
     * The formatted file watcher name is passed as queue_spec. The event condition, when present,
     * is written before it, and nothing at all is written when the name is null or empty.
     */
    public static void appendFileWatcher(StringBuffer buffer, SchedulerSchedule obj, boolean prettyPrint) {
        String name = obj.getFormatedFileWatcherName();
        if (name != null && !name.isEmpty()) {
        	// append event condition
        	String event = obj.getProperty("event_condition");
            if (event != null && !event.isEmpty()) {
            	appendString(buffer,',');
            	appendNewLine(buffer,prettyPrint,2);
            	// Single quotes are doubled to keep the condition a valid SQL literal: a = 'X'
            	// becomes a = ''X''.
            	appendString(buffer, "event_condition => '"+ event.replace("'", "''") + "'");
            
            }
        	appendString(buffer,',');
        	appendNewLine(buffer,prettyPrint,2);
        	appendString(buffer, "queue_spec => '"+ name + "'");
        }
    }

    public static void appendEventQueueSpec(StringBuffer buffer, SchedulerSchedule obj, boolean prettyPrint) {
        String name = obj.getFormatedEventQueueName();
        if (name != null && !name.isEmpty()) {
        	// append event condition
        	String event = obj.getProperty("event_condition");
            if (event != null && !event.isEmpty()) {
            	appendString(buffer,',');
            	appendNewLine(buffer,prettyPrint,2);
            	appendString(buffer, "event_condition => '"+ event.replace("'", "''") + "'");
            
            }
            String agent = obj.getProperty("EVENT_QUEUE_AGENT");
            if (agent != null && !agent.isEmpty()) {
            	// The agent joins the queue name with a comma inside a single literal; for
            	// example, queue Q with agent A gives queue_spec => 'Q,A' in their formatted
            	// forms.
            	name = name + ","+ SchedulerObject.getFormatedSimpleName(agent);
            }
        	appendString(buffer,',');
        	appendNewLine(buffer,prettyPrint,2);
        	appendString(buffer, "queue_spec => '"+ name + "'");
        }
    }

    /**
     * Writes an enable call only when ENABLED equals TRUE, ignoring case. A null, empty or any
     * other value writes nothing.
     */
    public static void appendEnable(StringBuffer buffer, SchedulerObject job, boolean prettyPrint) {
        
     	 String res = job.getProperty("ENABLED");
     	 if (res == null || res.isEmpty() || !"TRUE".equalsIgnoreCase(res)) {
     		 return;
     	 }
     	 String name = job.getNameFormatted();
		 appendNewLine(buffer, prettyPrint, 1);
		 appendStringWithSpace(buffer, "SYS.DBMS_SCHEDULER.enable(name => '" + name + "');");
    }
    
    
    @Override
    public boolean canHandle(Object object) {
        if (object instanceof SchedulerSchedule) {
            return true;
        }
        return false;
    }

}
