/*
 * Builds a PL/SQL block that recreates a scheduler window with DBMS_SCHEDULER.CREATE_WINDOW. It
 * then sets the extra attributes and, when ENABLED is TRUE, enables the window. Arguments are
 * written in this order: the name, the resource plan and duration, and then either a named
 * schedule or an inline repeat interval with start and end dates. Properties in the exclude map
 * are left out of the attribute calls because they were already written as arguments. As for
 * schedules, the block is built in a local buffer and copied into the caller's buffer at the end.
 */
package oracle.dbtools.crest.exports.ddl.scheduling;

import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.crest.model.scheduling.SchedulerObject;
import oracle.dbtools.crest.model.scheduling.SchedulerWindow;

public class SSBSchedulerWindow extends SQLStatementBuilderScheduler {


    @Override
    public Map<String, String> getExcludeMap() {
        if (excludeMap == null) {
            excludeMap = new TreeMap<String, String>();
        }
        excludeMap.put("OWNER","OWNER");
        excludeMap.put("WINDOW_NAME","WINDOW_NAME");
        excludeMap.put("SCHEDULE_OWNER","WINDOW_NAME");
        excludeMap.put("SCHEDULE_NAME","SCHEDULE_NAME");
        excludeMap.put("DURATION","DURATION");
        excludeMap.put("REPEAT_INTERVAL","REPEAT_INTERVAL");
        excludeMap.put("RESOURCE_PLAN","RESOURCE_PLAN");
        excludeMap.put("SCHEDULE_TYPE","SCHEDULE_TYPE");
        excludeMap.put("START_DATE","START_DATE");
        excludeMap.put("END_DATE","END_DATE");
        excludeMap.put("ENABLED","ENABLED");
        return excludeMap;
    }

    @Override
    protected void doAppend(StringBuffer oldbuffer, Object object, boolean prettyPrint) {
           
        if (object instanceof SchedulerWindow) {
        	SchedulerWindow sched = (SchedulerWindow)object;
            // An undefined window yields only a message in oldbuffer, never a partial block.
            if (sched.isMinimumDefined()) {
        	Map<String, String> excludeMap = getExcludeMap();
            StringBuffer buffer = new StringBuffer();
            appendStringWithSpace(buffer, "BEGIN");
            appendNewLine(buffer, prettyPrint, 1);
            appendStringWithSpace(buffer, "SYS.DBMS_SCHEDULER.CREATE_WINDOW(");
            appendObjectName(buffer, sched, prettyPrint);
        	appendParams(buffer, sched, prettyPrint);
            appendNewLine(buffer, prettyPrint, 1);
            appendStringWithSpace(buffer, ");"); 
            // add attributes
            appendAtrtributes(buffer, sched, prettyPrint, excludeMap);
            appendNewLine(buffer, prettyPrint, 0);
            // enable
            appendEnable(buffer, sched, prettyPrint);
            appendNewLine(buffer, prettyPrint, 0);
            appendString(buffer, "END");
            appendLineFinisher(buffer, prettyPrint);
            appendToBuffer(oldbuffer,buffer, "");
            } else  {
            	appendStringWithSpace(oldbuffer, "invalid Window definitiion for " +
            			String.valueOf(sched.getName() + "\n file window name, duration, schedule name or repeat interval should be defined"));
            }
        } 
    }
    
    /**
     * Uses the formatted schedule name and writes nothing when it is null or empty.
     */
    public static void appendSchedule(StringBuffer buffer, SchedulerWindow job, boolean prettyPrint) {
        String res = job.getFormatedScheduleName();
        if (res == null || res.isEmpty()) {
    	   return;   
        }
		appendString(buffer, ',');
        appendNewLine(buffer,prettyPrint,2);
        appendString(buffer, "schedule_name => '"+ res + "'");
    }
    
    /**
     * A non-empty SCHEDULE_NAME property selects the named-schedule form, which replaces the
     * repeat_interval, start_date and end_date arguments. Only the presence check reads the raw
     * property; the written value comes from getFormatedScheduleName.
     */
    public static void appendParams(StringBuffer buffer, SchedulerWindow obj, boolean prettyPrint) {
    	String sched = obj.getProperty("SCHEDULE_NAME");
    	appendArgument(buffer, obj, "RESOURCE_PLAN",prettyPrint);
    	appendArgument(buffer, obj, "DURATION",prettyPrint);
    	if (sched != null && !sched.isEmpty()) {
    		appendSchedule(buffer, obj, prettyPrint);
    	} else {
    		appendRepeatInterval(buffer, obj, prettyPrint);
    		appendArgument(buffer, obj, "START_DATE",prettyPrint);
    		appendArgument(buffer, obj, "END_DATE",prettyPrint);
    	}
    }
    
    public static void appendRepeatInterval(StringBuffer buffer, SchedulerObject obj, boolean prettyPrint) {
    	String type = obj.getProperty("REPEAT_INTERVAL");
        if (type != null && !type.isEmpty()) {
        	appendString(buffer,',');
        	appendNewLine(buffer,prettyPrint,2);
    		appendString(buffer, "repeat_interval => '"+ type + "'");
    	}	
    }

    /**
     * window_name is the first argument, so it has no leading comma.
     */
    public static void appendObjectName(StringBuffer buffer, SchedulerObject obj, boolean prettyPrint) {
        appendNewLine(buffer,prettyPrint,2);
        appendString(buffer, "window_name => '"+ obj.getNameFormatted() + "'");
    }

    /**
     * Emits the enable call only for ENABLED equal to TRUE, ignoring case.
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
        if (object instanceof SchedulerWindow) {
            return true;
        }
        return false;
    }

}
