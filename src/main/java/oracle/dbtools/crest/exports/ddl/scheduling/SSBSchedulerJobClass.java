/*
 * Turns a SchedulerJobClass into a PL/SQL block that calls SYS.DBMS_SCHEDULER.CREATE_JOB_CLASS
 * with only the class name. The other properties follow through appendAtrtributes with the exclude
 * map. The class is then enabled when ENABLED is TRUE.
 */
package oracle.dbtools.crest.exports.ddl.scheduling;

import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.crest.model.scheduling.SchedulerJobClass;
import oracle.dbtools.crest.model.scheduling.SchedulerObject;

public class SSBSchedulerJobClass extends SQLStatementBuilderScheduler {

	public SSBSchedulerJobClass() {
		super();
	}
	
	/**
	 * The field is created once and gets the same three keys on each call, so its contents do not
	 * change between calls.
	 */
	@Override
	public Map<String, String> getExcludeMap() {
		if(excludeMap ==null) {
			excludeMap = new TreeMap<String, String>();
		}
		excludeMap.put("OWNER","OWNER");
		excludeMap.put("JOB_CLASS_NAME","WINDOW_NAME");
		excludeMap.put("ENABLED","ENABLED");
		return excludeMap;
	}
	
	/**
	 * A class failing isMinimumDefined puts a plain-text message into oldbuffer instead of DDL.
	 * Any other object type appends nothing.
	 */
	@Override
	protected void doAppend(StringBuffer oldbuffer, Object object, boolean prettyPrint) {
		if(object instanceof SchedulerJobClass) {
			SchedulerJobClass sched = (SchedulerJobClass) object;
			if(sched.isMinimumDefined()) {
				Map<String, String>  excludeMap = getExcludeMap();
				StringBuffer buffer = new StringBuffer();
				appendStringWithSpace(buffer, "BEGIN");
				appendNewLine(buffer, prettyPrint,1);
				appendStringWithSpace(buffer, "SYS.DBMS_SCHEDULER.CREATE_JOB_CLASS(");
				appendObjectName(buffer,sched, prettyPrint);
				appendNewLine(buffer, prettyPrint,1);
				appendStringWithSpace(buffer, ");");					
				appendAtrtributes(buffer, sched, prettyPrint, excludeMap);
				appendNewLine(buffer, prettyPrint,0);
				appendEnable(buffer, sched, prettyPrint);
				appendNewLine(buffer, prettyPrint,0);
				appendString(buffer,"END");
				this.appendLineFinisher(buffer,prettyPrint);
				appendToBuffer(oldbuffer,buffer,"");
			}
			else {
				appendStringWithSpace(oldbuffer, "invalid Job Class definitiion for " + sched.getName() + "\n job class name should be defined");
			}
		}				
	}
	
	public static void appendObjectName(StringBuffer buffer, SchedulerObject obj, boolean prettyPrint) {
		appendNewLine(buffer,prettyPrint,2);
		appendString(buffer,"JOB_CLASS_NAME".toLowerCase()+ " => "+ "'"+obj.getNameFormatted()+"'");
	}
	
	/**
	 * Compares ENABLED ignoring case, so "true" or "TRUE" writes the enable call. Any other value,
	 * null or empty writes nothing.
	 */
	public static void appendEnable(StringBuffer buffer, SchedulerObject job, boolean prettyPrint) {
		String res = job.getProperty("ENABLED");
		if(res !=null && !res.isEmpty() && "TRUE".equalsIgnoreCase(res)) {
			String name = job.getNameFormatted();
			appendNewLine(buffer, prettyPrint,1);
			appendStringWithSpace(buffer, "SYS.DBMS_SCHEDULER.enable(name => '" + name+"');");				
		}
	}

	@Override
	public boolean canHandle(Object object) {
		if (object instanceof SchedulerJobClass) {
			return true;
		}
		return false;
	}


}
