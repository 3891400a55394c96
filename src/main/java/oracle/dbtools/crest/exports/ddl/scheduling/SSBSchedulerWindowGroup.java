/*
 * Builds a PL/SQL block that creates a window group with DBMS_SCHEDULER.CREATE_GROUP and
 * group_type WINDOW. It then adds the group's sorted windows through batched ADD_GROUP_MEMBER
 * calls, sets the remaining attributes and optionally enables the group. The group must exist
 * before members are added, so the member calls follow the closed create call. Properties in the
 * exclude map, such as the window count, are not written as attributes.
 */
package oracle.dbtools.crest.exports.ddl.scheduling;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.crest.model.scheduling.SchedulerObject;
import oracle.dbtools.crest.model.scheduling.SchedulerWindowGroup;

public class SSBSchedulerWindowGroup extends SQLStatementBuilderScheduler {


    @Override
    public Map<String, String> getExcludeMap() {
        if (excludeMap == null) {
            excludeMap = new TreeMap<String, String>();
        }
        excludeMap.put("OWNER","OWNER");
        excludeMap.put("WINDOW_GROUP_NAME","WINDOW_GROUP_NAME");
        excludeMap.put("NUMBER_OF_WINDOWS","NUMBER_OF_WINDOWS");
        excludeMap.put("NEXT_START_DATE","NEXT_START_DATE");
        excludeMap.put("ENABLED","ENABLED");
        return excludeMap;
    }

    @Override
    protected void doAppend(StringBuffer oldbuffer, Object object, boolean prettyPrint) {
        
        if (object instanceof SchedulerWindowGroup) {
        	SchedulerWindowGroup wgroup = (SchedulerWindowGroup)object;
            if (wgroup.isMinimumDefined()) {
        	Map<String, String> excludeMap = getExcludeMap();
            StringBuffer buffer = new StringBuffer();
            appendStringWithSpace(buffer, "BEGIN");
            appendNewLine(buffer, prettyPrint, 1);
            appendStringWithSpace(buffer, "SYS.DBMS_SCHEDULER.CREATE_GROUP(");
            appendObjectName(buffer, wgroup, prettyPrint);
            appendNewLine(buffer, prettyPrint, 2);
            appendString(buffer, "group_type => 'WINDOW'");
            appendNewLine(buffer, prettyPrint, 1);
            appendStringWithSpace(buffer, ");"); 
            appendNewLine(buffer, prettyPrint, 0);
            // add members
            addMembers(buffer, wgroup, wgroup.getSortedWindows(), prettyPrint);
            appendNewLine(buffer, prettyPrint, 0);
            // add attributes
            appendAtrtributes(buffer, wgroup, prettyPrint, excludeMap);
            appendNewLine(buffer, prettyPrint, 0);
            // enable
            appendEnable(buffer, wgroup, prettyPrint);
            appendNewLine(buffer, prettyPrint, 0);
            appendString(buffer, "END");
            appendLineFinisher(buffer, prettyPrint);
            appendToBuffer(oldbuffer,buffer, "");
            } else  {
            	appendStringWithSpace(oldbuffer, "invalid program definitiion for " +
            			String.valueOf(wgroup.getName() + "\n program type and program action should be defined"));
            }
        } 
    }
    

    /**
     * Unlike the other builders, this one ends with a trailing comma, because the group_type
     * argument follows directly on the next line.
     */
    public static void appendObjectName(StringBuffer buffer, SchedulerObject obj, boolean prettyPrint) {
        appendNewLine(buffer,prettyPrint,2);
        appendString(buffer, "group_name => '"+ obj.getNameFormatted() + "',");
    }

    public static void appendEnable(StringBuffer buffer, SchedulerObject job, boolean prettyPrint) {
        
     	 String res = job.getProperty("ENABLED");
     	 if (res == null || res.isEmpty() || !"TRUE".equalsIgnoreCase(res)) {
     		 return;
     	 }
   		 String name = job.getNameFormatted();
		 appendNewLine(buffer, prettyPrint, 1);
		 appendStringWithSpace(buffer, "SYS.DBMS_SCHEDULER.enable(name => '" + name + "');");
    }
    
    
    /**
     * Groups members into ADD_GROUP_MEMBER calls of at most 15 names. The first name opens each
     * call as member => 'N1', and the others are concatenated as ||',Nk'. For example, 20 names
     * give one call with 15 names and a second call with 5. An empty list writes nothing.
     */
    public static void addMembers(StringBuffer buffer, SchedulerObject obj, List <String> names, boolean prettyPrint) {

    	if (names.size() > 0) {
        	int added = 0; 
    		for (String name : names) {
    			// start a new ADD_GROUP_MEMBER call every 15 members
    			if ( (added %15) == 0) {
    				// A new batch first closes the previous call; the first batch has nothing to
    				// close.
    				if (added > 0) {
    					appendNewLine(buffer, prettyPrint, 1);
    					appendStringWithSpace(buffer, ");");
    				}
    				appendNewLine(buffer, prettyPrint, 1);
    				appendStringWithSpace(buffer, "SYS.DBMS_SCHEDULER.ADD_GROUP_MEMBER(");
    				appendNewLine(buffer, prettyPrint, 2);
    				appendString(buffer, "group_name => '"+ obj.getNameFormatted() + "',");
    				appendNewLine(buffer, prettyPrint, 2);
    				appendString(buffer, "member => '"+ SchedulerObject.getFormatedSimpleName(name)+"'");
    			} else {
    				appendNewLine(buffer, prettyPrint, 2);
    				appendString(buffer, "||',"+ SchedulerObject.getFormatedSimpleName(name)+"'");
    			}
    			added++;
    		}
        	// Closes the last open call; it is reached only when at least one name opened a call.
        	appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer, ");");
    	}
    }

    @Override
    public boolean canHandle(Object object) {
        if (object instanceof SchedulerWindowGroup) {
            return true;
        }
        return false;
    }

}
