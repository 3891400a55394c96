package oracle.dbtools.crest.exports.ddl.scheduling.compare;

import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.crest.model.scheduling.SchedulerSchedule;
import oracle.dbtools.crest.model.scheduling.compare.SchedulerObjectCompare;

/**
 * Writes a BEGIN ... END block of DBMS_SCHEDULER calls that brings a compared schedule to its
 * target state: the attributes that became null, the event queue spec and the changed
 * attributes. Schedules cannot be disabled, so no disable/enable pair is written.
 */
public class CSSBSchedulerSchedule extends CSSBScheduler {

	/**
	 * The name, type and event parts are not set one by one: the name cannot change and the queue
	 * spec is written as one value by appendEventQueueSpec.
	 */
	Map<String, String> excludeNullsMap = new HashMap<String, String>();

	public CSSBSchedulerSchedule() {
		super();
		excludeNullsMap.put("OWNER", "OWNER");
		excludeNullsMap.put("SCHEDULE_NAME", "SCHEDULE_NAME");
		excludeNullsMap.put("SCHEDULE_TYPE", "SCHEDULE_TYPE");
		excludeNullsMap.put("EVENT_QUEUE_OWNER", "EVENT_QUEUE_OWNER");
		excludeNullsMap.put("EVENT_QUEUE_NAME", "EVENT_QUEUE_NAME");
		excludeNullsMap.put("EVENT_QUEUE_AGENT", "EVENT_QUEUE_AGENT");
		excludeNullsMap.put("FILE_WATCHER_OWNER", "FILE_WATCHER_OWNER");
		excludeNullsMap.put("FILE_WATCHER_NAME", "FILE_WATCHER_NAME");
		excludeNullsMap.put("HAS_CONSTRAINTS", "HAS_CONSTRAINTS");
		excludeNullsMap.put("ENABLED", "ENABLED");
	}

	@Override
	public Map<String, String> getExcludeMap() {
		if (excludeMap == null) {
			excludeMap = new HashMap<String, String>();
		}
		// Merges the schedule's own exclusions into the inherited map on every call. The keys map
		// to themselves, so repeated calls change nothing.
		excludeMap.putAll(excludeNullsMap);
		return excludeMap;
	}

	@Override
	protected void doAppend(StringBuffer oldbuffer, Object object, boolean prettyPrint) {
		if (object instanceof SchedulerObjectCompare) {
			SchedulerObjectCompare comp = (SchedulerObjectCompare) object;
			// An unmodified compare writes nothing, so the maker sees an empty result and adds no
			// block.
			if (comp.isModified()) {
				Map<String, String> excludeMap = getExcludeMap();
				StringBuffer buffer = new StringBuffer();
				appendStringWithSpace(buffer, "BEGIN");
				// Attributes that became null are filtered by the schedule's own exclusions only.
				// Changed attributes below use the merged map.
				appendNullAtrtributes(buffer, comp, prettyPrint, excludeNullsMap);
				appendEventQueueSpec(buffer, comp, prettyPrint);
				appendAtrtributes(buffer, comp, prettyPrint, excludeMap);
				appendNewLine(buffer, prettyPrint, 0);
				appendString(buffer, "END");
				appendLineFinisher(buffer, prettyPrint);
				appendToBuffer(oldbuffer, buffer, "");
			}
		}
	}

	/**
	 * Sets event_spec when the queue or its agent changed: the queue spec (owner.queue[,agent])
	 * with the event condition of the source.
	 */
	public static void appendEventQueueSpec(StringBuffer buffer, SchedulerObjectCompare comp, boolean prettyPrint) {
		String[] arr = {"EVENT_QUEUE_OWNER", "EVENT_QUEUE_NAME", "EVENT_QUEUE_AGENT", "EVENT_CONDITION"};
		if (comp.propertyChanged(arr)) {
			String spec = comp.getEventQueueSpecFormattedFormatted();
			// When the formatted queue spec is null or empty, no event_spec call is written even
			// if a queue part changed.
			if (spec != null && !spec.isEmpty()) {
				String condition = comp.getSource().getProperty("EVENT_CONDITION");
				// A missing source condition is written as an empty string, never as null.
				appendSetAttribute(buffer, comp.getObjectFormattedName(), "event_spec", replaceSingle_Quote(condition == null ? "" : condition),
						"VARCHAR", prettyPrint, true, spec, "VARCHAR");
			}
		}
	}

	@Override
	public boolean canHandle(Object object) {
		if (object instanceof SchedulerObjectCompare) {
			// Only compares whose source is a schedule are taken, so other scheduler objects fall
			// to other builders.
			if (((SchedulerObjectCompare) object).getSource() instanceof SchedulerSchedule) {
				return true;
			}
		}
		return false;
	}
}
