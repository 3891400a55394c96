/*
 * Generates the PL/SQL block that re-creates a DBMS_SCHEDULER file watcher. doAppend opens a
 * CREATE_FILE_WATCHER call and fills in its name, directory path, file name, credential and
 * destination arguments. It then closes the call, writes the remaining attributes and the optional
 * enable, all inside the same BEGIN/END block. getExcludeMap lists the properties that the call's
 * own argument writers deal with. As in the chain builder, the script is built in a private buffer
 * and copied to the caller's buffer only when it is complete.
 */
package oracle.dbtools.crest.exports.ddl.scheduling;

import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.crest.model.scheduling.SchedulerFileWatcher;
import oracle.dbtools.crest.model.scheduling.SchedulerObject;

public class SSBSchedulerFileWatcher  extends SQLStatementBuilderScheduler
{
	/**
	 * Creates the inherited map on first use and puts the same keys on every call. Besides
	 * ENABLED, the keys are properties that the CREATE_FILE_WATCHER argument list and the enable
	 * step deal with.
	 */
	public  Map<String,String> getExcludeMap()
	{
		if (excludeMap == null)
		{
			excludeMap = new TreeMap<String, String>(); 
		}
		excludeMap.put("OWNER","OWNER");
		excludeMap.put("FILE_WATCHER_NAME","FILE_WATCHER_NAME");
		excludeMap.put("DIRECTORY_PATH","DIRECTORY_PATH");
		excludeMap.put("FILE_NAME","FILE_NAME");
		excludeMap.put("CREDENTIAL_OWNER","CREDENTIAL_OWNER");
		excludeMap.put("CREDENTIAL_NAME","CREDENTIAL_NAME");
		excludeMap.put("DESTINATION","DESTINATION");
		excludeMap.put("DESTINATION_OWNER","DESTINATION_OWNER");
		excludeMap.put("ENABLED","ENABLED");
		
		return excludeMap;
	}
	@Override
	protected void doAppend(StringBuffer oldbuffer,Object object,boolean prettyPrint) 
	{
		if (object instanceof SchedulerFileWatcher)
		{
			SchedulerFileWatcher sched=(SchedulerFileWatcher)object;
			// An incomplete watcher writes only a message into oldbuffer.
			if (sched.isMinimumDefined())
			{
				Map<String,String> excludeMap=getExcludeMap();
				StringBuffer buffer=new StringBuffer();
				appendStringWithSpace(buffer,"BEGIN");
				appendNewLine(buffer, prettyPrint, 1);
				appendStringWithSpace(buffer,"SYS.DBMS_SCHEDULER.CREATE_FILE_WATCHER(");
				// file_watcher_name is written first with no comma. Each optional argument after
				// it starts with its own comma.
				appendObjectName(buffer, sched, prettyPrint);
				appendDirectoryPath(buffer, sched,prettyPrint);
				appendFileName(buffer, sched,prettyPrint);
				appendCredential(buffer, sched,prettyPrint);
				appendDestination(buffer,sched,prettyPrint);
				appendNewLine(buffer, prettyPrint, 1);
				appendStringWithSpace(buffer,");");
				// Other attributes follow the closed create call, and the enable call comes after
				// them, all within the same block.
				appendAtrtributes(buffer, sched, prettyPrint,excludeMap);
				appendNewLine(buffer, prettyPrint, 0);
				appendEnable(buffer,sched,prettyPrint);
				appendNewLine(buffer, prettyPrint, 0);
				appendString(buffer, "END");
				appendLineFinisher(buffer, prettyPrint);
				appendToBuffer(oldbuffer, buffer,"");
		}
		else
			appendStringWithSpace(oldbuffer,"invalid FileWatcher definitiion for " +sched.getName()+"\n file watcher name, directory path, file name and credentials name should be defined");
		}
	}
	
	/**
	 * Writes the file_watcher_name argument.
	 */
	public static void appendObjectName(StringBuffer buffer,SchedulerObject obj,boolean prettyPrint)
	{
		
		appendNewLine(buffer, prettyPrint, 2);
		appendString(buffer,"file_watcher_name => '"+obj.getNameFormatted()+"'");
	}
	
	public static void appendFileName(StringBuffer buffer,SchedulerObject obj,boolean prettyPrint)
	{
		String type=obj.getProperty("FILE_NAME");
		if (type !=null && !type.isEmpty())
		{
			appendString(buffer,',');
			appendNewLine(buffer, prettyPrint, 2);
			appendString(buffer,"file_name => '"+type+"'");
		}
	}
	
	public static void appendDirectoryPath(StringBuffer buffer,SchedulerObject obj,boolean prettyPrint)
	{
		String type=obj.getProperty("DIRECTORY_PATH");
		if (type !=null && !type.isEmpty())
		{
			appendString(buffer,',');
			appendNewLine(buffer, prettyPrint, 2);
			appendString(buffer,"directory_path => '"+type+"'");
		}
	}
	

	public static void appendEnable(StringBuffer buffer,SchedulerObject job,boolean prettyPrint)
	{
		String res=job.getProperty("ENABLED");
		// Accepts only "TRUE" in any letter case. Unlike the chain builder, the enable call goes
		// inside the current block, not in a separate one.
		if (res !=null && !res.isEmpty() && "TRUE".equalsIgnoreCase(res))
		{
			String name=job.getNameFormatted();
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer,"SYS.DBMS_SCHEDULER.enable(name => '"+name +"');");
		}
		
	}
	
	

	@Override
	public boolean canHandle(Object object) {
		// Only SchedulerFileWatcher instances are handled. null returns false.
		if (object instanceof SchedulerFileWatcher)
		return true;
		return false;
	}
	
	/**
	 * Uses getDestinationNameFormatted rather than the raw DESTINATION property, and is skipped
	 * when that result is null or empty.
	 */
	public static void appendDestination(StringBuffer buffer,SchedulerObject job,boolean prettyPrint)
	{
		String res=job.getDestinationNameFormatted();
		if (res !=null && !res.isEmpty())
		{
			appendString(buffer,',');
			appendNewLine(buffer, prettyPrint, 2);
			appendString(buffer,"DESTINATION => '"+res+"'");
		}
	}

}
