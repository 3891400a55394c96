/*
 * Builds a BEGIN…END block that updates a modified job class from a scheduler compare object. It
 * nulls the removed attributes, then sets the changed ones, leaving out OWNER and JOB_CLASS_NAME
 * in both steps. A compare that is not modified adds nothing.
 */
package oracle.dbtools.crest.exports.ddl.scheduling.compare;

import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.crest.model.scheduling.SchedulerJobClass;
import oracle.dbtools.crest.model.scheduling.compare.SchedulerObjectCompare;

public class CSSBSchedulerJobClass extends CSSBScheduler {
	
	/**
	 * Used by the null step in doAppend so that owner and class name are never nulled.
	 */
	Map<String, String> excludeNullsMap = new HashMap<String, String>();
	
	public CSSBSchedulerJobClass() {
		excludeNullsMap.put("OWNER", "OWNER");
		excludeNullsMap.put("JOB_CLASS_NAME", "JOB_CLASS_NAME");
	}

	/**
	 * Lazily creates the inherited map and adds the same two keys again on every call. The puts
	 * are harmless when repeated.
	 */
	@Override
	public Map<String, String> getExcludeMap() {
		if(excludeMap==null) {
			excludeMap = new HashMap<String, String>();
		}
		
		excludeMap.put("OWNER", "OWNER");
		excludeMap.put("JOB_CLASS_NAME", "JOB_CLASS_NAME");
		return excludeMap;
	}
	
	@Override
	protected void doAppend(StringBuffer oldbuffer, Object object, boolean prettyPrint) {
		if(object instanceof SchedulerObjectCompare){
			SchedulerObjectCompare comp = (SchedulerObjectCompare) object;

			if(comp.isModified()) {
			
				Map<String, String> excludeMap = getExcludeMap();
				StringBuffer buffer = new StringBuffer();
				appendStringWithSpace(buffer, "BEGIN");
		
				appendNullAtrtributes(buffer, comp, prettyPrint, excludeNullsMap);
				appendAtrtributes(buffer, comp, prettyPrint, excludeMap);
			
				appendNewLine(buffer, prettyPrint, 0);
				appendString(buffer, "END");
				appendLineFinisher(buffer, prettyPrint);
				
				appendToBuffer(oldbuffer, buffer,"");
			}
		}

	}

	@Override
	public boolean canHandle(Object object) {
		// Accepts only compares whose source is a SchedulerJobClass.
		if(object instanceof SchedulerObjectCompare && ((SchedulerObjectCompare) object).getSource() instanceof SchedulerJobClass) {
			return true;
		}
		return false;
	}

}
