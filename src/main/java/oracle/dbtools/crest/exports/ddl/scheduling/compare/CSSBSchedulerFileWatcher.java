/*
 * Builds the alter script for a modified file watcher compare. doAppend writes one BEGIN…END
 * block: first the cleared attributes, then destination and credential, then the other changed
 * attributes, and last an enable or disable call. canHandle accepts only compares whose source is
 * a SchedulerFileWatcher, and a compare that is not modified produces no output.
 */
package oracle.dbtools.crest.exports.ddl.scheduling.compare;

import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.crest.model.scheduling.SchedulerFileWatcher;
import oracle.dbtools.crest.model.scheduling.compare.SchedulerObjectCompare;

public class CSSBSchedulerFileWatcher extends CSSBScheduler {

	Map<String,String> excludeNullsMap = new HashMap<String,String>();
	
	
	public CSSBSchedulerFileWatcher() {
		excludeNullsMap.put("OWNER", "OWNER");
		excludeNullsMap.put("FILE_WATCHER_NAME", "FILE_WATCHER_NAME");
		excludeNullsMap.put("DIRECTORY_PATH", "DIRECTORY_PATH");
		excludeNullsMap.put("FILE_NAME", "FILE_NAME");
		excludeNullsMap.put("CREDENTIAL_OWNER","CREDENTIAL_OWNER");
		excludeNullsMap.put("CREDENTIAL_NAME","CREDENTIAL_NAME");
		excludeNullsMap.put("DESTINATION","DESTINATION");
		excludeNullsMap.put("DESTINATION_OWNER","DESTINATION_OWNER");
		excludeNullsMap.put("ENABLED","ENABLED");
		excludeNullsMap.put("MIN_FILE_SIZE","MIN_FILE_SIZE");
	}
	
	/**
	 * Over-ride the map to exclude
	 */
	@Override
	public Map<String, String> getExcludeMap() {

		// Creates the inherited map lazily and adds the same keys on every call, so repeated calls
		// leave the key set unchanged and keep any keys put there earlier.
		if (excludeMap == null) {
			excludeMap = new HashMap<String,String>();
		}
		excludeMap.put("OWNER", "OWNER");
		excludeMap.put("FILE_WATCHER_NAME", "FILE_WATCHER_NAME");

		excludeMap.put("CREDENTIAL_OWNER","CREDENTIAL_OWNER");
		excludeMap.put("CREDENTIAL_NAME","CREDENTIAL_NAME");
		excludeMap.put("DESTINATION","DESTINATION");
		excludeMap.put("DESTINATION_OWNER","DESTINATION_OWNER");

		excludeMap.put("ENABLED","ENABLED");

		return excludeMap;
	}
	
	
	@Override
	protected void doAppend(StringBuffer oldbuffer, Object object, boolean prettyPrint) {

		if (object instanceof SchedulerObjectCompare) {
			SchedulerObjectCompare comp = (SchedulerObjectCompare)object;
			if (comp.isModified()) {
				
				Map<String,String> excludeMap = getExcludeMap();

				// The block is built in its own buffer and is handed to appendToBuffer only once
				// END is written.
				StringBuffer buffer = new StringBuffer();

				//Append PLSQL Block
				appendStringWithSpace(buffer,"BEGIN");

				appendNullAtrtributes(buffer,comp,prettyPrint,excludeMap);

				// Destination and credential keys are excluded from the generic pass; otherwise
				// owner and name would go out as separate attributes instead of one qualified
				// name.
				appendDestination(buffer,comp,prettyPrint);
				appendCredential(buffer,comp,prettyPrint);
				appendAtrtributes(buffer,comp,prettyPrint,excludeMap);

				//Append enable or disable if the compared enabled property is set
				appendEnable(buffer,comp,false,prettyPrint);

				appendNewLine(buffer, prettyPrint, 0);
				appendString(buffer,"END");
				appendLineFinisher(buffer, prettyPrint);
				
				appendToBuffer(oldbuffer, buffer,"");
			}
		}
		
	}
	

	@Override
	public boolean canHandle(Object object) {

		if (object instanceof SchedulerObjectCompare && ((SchedulerObjectCompare)object).getSource() instanceof SchedulerFileWatcher) return true;
		return false;

	}

}
