/*
 * Writes a PL/SQL BEGIN…END block of DBMS_SCHEDULER calls that changes a scheduler window to match
 * a comparison, and writes it only when the comparison is modified. doAppend runs the same step
 * order as the other scheduler handlers. It adds appendSchedule between the set-null calls and the
 * ordinary attribute calls. excludeNullsMap is filled in the constructor, and the inherited
 * excludeMap is filled on each getExcludeMap call.
 */
package oracle.dbtools.crest.exports.ddl.scheduling.compare;

import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.crest.model.scheduling.SchedulerWindow;
import oracle.dbtools.crest.model.scheduling.compare.SchedulerObjectCompare;

public class CSSBSchedulerWindow extends CSSBScheduler {

	/**
	 * Attribute map for the set-null step and the disable decision. It differs from the exclude
	 * map: it lists DURATION and RESOURCE_PLAN and omits SCHEDULE_NAME.
	 */
	Map<String, String> excludeNullsMap = new HashMap<String, String>();
	
	public CSSBSchedulerWindow() {
		super();
		excludeNullsMap.put("OWNER","OWNER");
		excludeNullsMap.put("WINDOW_NAME","WINDOW_NAME");
		excludeNullsMap.put("SCHEDULE_OWNER","WINDOW_NAME");
		excludeNullsMap.put("DURATION","DURATION");
		excludeNullsMap.put("RESOURCE_PLAN","RESOURCE_PLAN");
		excludeNullsMap.put("SCHEDULE_TYPE","SCHEDULE_TYPE");
		excludeNullsMap.put("ENABLED","ENABLED");

	}

	
	@Override
	public Map<String,String> getExcludeMap(){
		// The map is lazily created and then re-filled with the same six pairs on every call.
		if(excludeMap == null) {
			excludeMap = new HashMap<String, String>();				
		}
		excludeMap.put("OWNER","OWNER");
		excludeMap.put("WINDOW_NAME","WINDOW_NAME");
		excludeMap.put("SCHEDULE_OWNER","WINDOW_NAME");
		excludeMap.put("SCHEDULE_NAME","SCHEDULE_NAME");
		excludeMap.put("SCHEDULE_TYPE","SCHEDULE_TYPE");
		excludeMap.put("ENABLED","ENABLED");
		return excludeMap;
		
		
	}

	@Override
	protected void doAppend(StringBuffer oldbuffer, Object object, boolean prettyPrint) {
		if(object instanceof SchedulerObjectCompare) {
			SchedulerObjectCompare comp = (SchedulerObjectCompare) object;
			if(comp.isModified()) {
				Map<String, String> excludeMap = getExcludeMap();
				StringBuffer buffer = new StringBuffer(); 
				appendStringWithSpace(buffer, "BEGIN");
				boolean disabled = false;
				// A disable is written only when null attributes are pending. The flag tells
				// appendEnable whether that happened.
				if(comp.hasAttributesToSetNull(excludeNullsMap)) {
					appendDisable(buffer, comp, prettyPrint);
					disabled = true;
				}

				appendNullAtrtributes(buffer, comp, prettyPrint, excludeNullsMap);
				// Schedule changes are written before the general attribute pass.
				appendSchedule(buffer, comp, prettyPrint);
				appendAtrtributes(buffer,comp, prettyPrint, excludeMap);
				appendEnable(buffer, comp, disabled, prettyPrint);
				appendNewLine(buffer, prettyPrint,0);
				appendString(buffer, "END");
				appendLineFinisher(buffer, prettyPrint);
				
				
				appendToBuffer(oldbuffer, buffer,"");
			}
		}
	}

	public static void appendSchedule(StringBuffer buffer, SchedulerObjectCompare comp,
			boolean prettyPrint) {
		// Acts only on a non-empty SCHEDULE_TYPE. NAMED sets schedule_name to the formatted
		// SCHEDULE_OWNER/SCHEDULE_NAME pair as a VARCHAR, and skips the call when that name comes
		// back null or empty. CALENDAR and every other type write nothing.
		String type = comp.getProperty("SCHEDULE_TYPE");

		if(type != null && !type.isEmpty() ) {
			if("NAMED".equalsIgnoreCase(type)) {
				String schedName = comp.getFormattedName("SCHEDULE_OWNER", "SCHEDULE_NAME");
				if(schedName != null && !schedName.isEmpty()) {
					appendSetAttribute(buffer, comp.getObjectFormattedName(), "schedule_name", schedName, "VARCHAR",  prettyPrint);
				}
			} else if("CALENDAR".equalsIgnoreCase(type)) {
				
				// calendar schedules are not handled
			}

		} 
	}
	
	@Override
	public boolean canHandle(Object object) {
		if(object instanceof SchedulerObjectCompare) {
			if( ((SchedulerObjectCompare)object).getSource() instanceof SchedulerWindow) {
				return true;
			}
		}
		
		return false;
	}


	


}
