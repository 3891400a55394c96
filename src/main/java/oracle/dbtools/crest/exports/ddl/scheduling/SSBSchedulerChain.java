/*
 * Generates the PL/SQL script that re-creates a DBMS_SCHEDULER chain as a series of "/"-terminated
 * BEGIN/END blocks. doAppend writes the CREATE_CHAIN block, then one DEFINE_CHAIN_STEP block per
 * step, then one DEFINE_CHAIN_RULE block per rule, then an optional enable block. The chain has to
 * exist before steps and rules can name it, and enabling comes last, so this order matters. Each
 * step block also carries ALTER_CHAIN calls for the step flags listed in alterProps. The whole
 * script is built in a private buffer and copied into the caller's buffer only when it is
 * complete.
 */
package oracle.dbtools.crest.exports.ddl.scheduling;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.crest.model.scheduling.SchedulerChain;
import oracle.dbtools.crest.model.scheduling.SchedulerChainRule;
import oracle.dbtools.crest.model.scheduling.SchedulerObject;
import oracle.dbtools.crest.model.scheduling.SchedulerStep;

public class SSBSchedulerChain  extends SQLStatementBuilderScheduler
{
	/**
	 * Step attributes written as ALTER_CHAIN calls after each step is defined, in this list order.
	 */
	static final List<String> alterProps;
	static
	{
		alterProps= new ArrayList<String>();
		alterProps.add("PAUSE");
		alterProps.add("PAUSED_BEFORE");
		alterProps.add("SKIP");
		alterProps.add("RESTART_ON_FAILURE");
		alterProps.add("RESTART_ON_RECOVERY");
		
	}
	/**
	 * Creates the inherited map on first use. Re-putting the same three keys on later calls leaves
	 * its size unchanged. ENABLED is read separately by appendEnableChain.
	 */
	public  Map<String,String> getExcludeMap()
	{
		if (excludeMap == null)
		{
			excludeMap = new TreeMap<String, String>(); 
		}
		excludeMap.put("OWNER","OWNER");
		excludeMap.put("CHAIN_NAME","CHAIN_NAME");
		excludeMap.put("ENABLED","ENABLED");
		
		return excludeMap;
	}
	/**
	 * Returns "BOOLEAN" whatever name is passed.
	 */
	static String getAttributeDataType(String name)
	{
		return "BOOLEAN";
	}
	
	@Override
	protected void doAppend(StringBuffer oldbuffer,Object object,boolean prettyPrint) 
	{
		// Objects that are not SchedulerChain instances produce no output at all.
		if (object instanceof SchedulerChain)
		{
			SchedulerChain chain=(SchedulerChain)object;
			// An incomplete chain writes only a message straight into oldbuffer, with no script
			// for its steps or rules.
			if (chain.isMinimumDefined())
			{
				Map<String,String> excludeMap=getExcludeMap();
				// Builds into a fresh buffer so that oldbuffer receives either the whole script
				// or, in the else branch, only the message.
				StringBuffer buffer=new StringBuffer();
				appendNewLine(buffer, prettyPrint, 0);
				appendStringWithSpace(buffer,"BEGIN");
				appendNewLine(buffer, prettyPrint, 1);
				appendStringWithSpace(buffer,"SYS.DBMS_SCHEDULER.CREATE_CHAIN (");
				appendObjectName(buffer, chain, prettyPrint);
				appendNewLine(buffer, prettyPrint, 1);
				appendStringWithSpace(buffer,");");
				appendNewLine(buffer, prettyPrint, 0);
				appendAtrtributes(buffer, chain, prettyPrint,excludeMap);
				appendNewLine(buffer, prettyPrint, 0);
				appendString(buffer, "END");
				appendLineFinisher(buffer, prettyPrint);
				appendString(buffer, "/");
				// Steps come before rules, and enabling comes after both, so the chain is complete
				// when it is enabled.
				appendSteps(buffer,chain,prettyPrint,excludeMap);
				appendRules(buffer,chain,prettyPrint,excludeMap);
				appendEnableChain(buffer,chain,prettyPrint);
				appendToBuffer(oldbuffer, buffer,"");
		}
		else
			
			appendStringWithSpace(oldbuffer,"invalid program definitiion for " +chain.getName()+"\n program type and program action should be defined");
		}
	}
	
	
	/**
	 * Writes the chain_name argument with no trailing comma. Each caller puts a comma before the
	 * next argument instead.
	 */
	public static void appendObjectName(StringBuffer buffer,SchedulerObject obj,boolean prettyPrint)
	{
		
		appendNewLine(buffer, prettyPrint, 2);
		appendString(buffer,"chain_name => '"+obj.getNameFormatted()+"'");
	}
	public static void appendComents(StringBuffer buffer,SchedulerObject obj,boolean prettyPrint)
	{
		
		String comments=obj.getProperty("comments");
		if (comments!=null && !comments.isEmpty())
		{
			appendNewLine(buffer, prettyPrint, 2);
			appendString(buffer,"comments => '"+comments+"'");
		}
	}
	
	/**
	 * Writes a separate block only when ENABLED equals "TRUE" in any letter case. Null, empty,
	 * "FALSE" or any other value writes nothing.
	 */
	public static void appendEnableChain(StringBuffer buffer,SchedulerObject job,boolean prettyPrint)
	{
		String res=job.getProperty("ENABLED");
		if (res !=null && !res.isEmpty() && "TRUE".equalsIgnoreCase(res))
		{
			String name=job.getNameFormatted();
			appendNewLine(buffer, prettyPrint, 0);
			appendStringWithSpace(buffer,"BEGIN");
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer,"SYS.DBMS_SCHEDULER.enable(name => '"+name +"');");
			appendNewLine(buffer, prettyPrint, 0);
			appendString(buffer, "END");
			appendLineFinisher(buffer, prettyPrint);
			appendString(buffer, "/");
		}
		
	}
	/**
	 * Rules are emitted in the order getRules returns them, one block each.
	 */
	public void appendRules(StringBuffer buffer,SchedulerChain chain,boolean prettyPrint,Map<String,String> excludeMap)
	{
		List<SchedulerChainRule> rules=chain.getRules();
		for (SchedulerChainRule rule:rules)
		{
			addChainRule(buffer,chain,rule,prettyPrint);
		}
		
	}
	/**
	 * A rule needs isMinimumDefined and a non-empty CHAIN_NAME property of its own. Otherwise a
	 * "--" SQL comment line is written in place of the block.
	 */
	public void addChainRule(StringBuffer buffer,SchedulerChain chain,SchedulerChainRule rule,boolean prettyPrint)
	{
		String cname = rule.getProperty("CHAIN_NAME"); 
        if (rule.isMinimumDefined() && cname != null && !cname.isEmpty())
        {
			appendNewLine(buffer, prettyPrint, 0);
			appendNewLine(buffer, prettyPrint, 0);
			appendStringWithSpace(buffer,"BEGIN");
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer,"SYS.DBMS_SCHEDULER.DEFINE_CHAIN_RULE (");
			appendObjectName(buffer, chain, prettyPrint);
			
			String name=rule.getProperty("RULE_NAME");
			if (name != null && !name.isEmpty())
			{
				// For example, RULE_NAME R1 with RULE_OWNER HR gives the formatted owner, a dot,
				// and the formatted name. Without an owner, only the formatted name is used.
				name=SchedulerObject.getFormatedSimpleName(name);
				String rowner=rule.getProperty("RULE_OWNER");
				if (rowner!=null && !rowner.isEmpty())
				{
					name=SchedulerObject.getFormatedSimpleName(rowner)+"."+name;
				}
				// Every optional argument starts with its own comma. Missing rule_name, condition
				// or action therefore never leave a dangling comma.
				appendString(buffer,',');
				appendNewLine(buffer, prettyPrint, 2);
				appendString(buffer,"rule_name => '"+name+"'");
			}
			String cond=rule.getProperty("CONDITION");
			if (cond != null && !cond.isEmpty())
			{
				// Condition and action are run through replaceSingle_Quote before being wrapped in
				// single quotes, so quotes inside them do not end the literal early.
				cond=replaceSingle_Quote(cond);
				appendString(buffer,',');
				appendNewLine(buffer, prettyPrint, 2);
				appendString(buffer,"condition => '"+cond+"'");
			}
			String action=rule.getProperty("ACTION");
			if (action != null && !action.isEmpty())
			{
				action=replaceSingle_Quote(action);
				appendString(buffer,',');
				appendNewLine(buffer, prettyPrint, 2);
				appendString(buffer,"action => '"+action +"'");
			}
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer,");");
			appendNewLine(buffer, prettyPrint, 1);
			appendNewLine(buffer, prettyPrint, 0);
			appendString(buffer, "END");
			appendLineFinisher(buffer, prettyPrint);
			appendString(buffer, "/");
		}
		else
		{
			appendNewLine(buffer, prettyPrint, 0);
			appendStringWithSpace(buffer,"--invalid rule definitiion for chain " + rule.getProperty("CHAIN_NAME")+" rule "+ rule.getName()+"\n action and condition should be defined");
		}
	}
	public void appendSteps(StringBuffer buffer,SchedulerChain chain,boolean prettyPrint,Map<String,String> excludeMap)
	{
		 // Dispatches on STEP_TYPE, ignoring case. A null STEP_TYPE or an unlisted type is skipped
		 // silently.
		 List<SchedulerStep> steps=chain.getSteps();
		 for (SchedulerStep step: steps)
		 {
			 String type=step.getProperty("STEP_TYPE");
			 if (type!=null )
			 {
				 if ("PROGRAM".equalsIgnoreCase(type))
				 {
					 addProgramStep(buffer, chain, step, prettyPrint);
				 }
				 else if ("SUBCHAIN".equalsIgnoreCase(type))
				 {
					 // A SUBCHAIN step takes the same path as PROGRAM, so its PROGRAM_NAME
					 // property goes out as program_name.
					 addProgramStep(buffer, chain, step, prettyPrint);
				 }
				 else if ("EVENT_SCHEDULE".equalsIgnoreCase(type))
				 {
					 addEventScheduleStep(buffer, chain, step, prettyPrint);
				 }
				 else if ("INLINE_EVENT".equalsIgnoreCase(type))
				 {
					addInlineEventStep(buffer, chain, step, prettyPrint);
				 }
			 }
		 }
		 
	}
	/**
	 * Writes nothing unless PROGRAM_NAME is non-empty. The ALTER_CHAIN calls go inside the same
	 * block, after DEFINE_CHAIN_STEP, so the step exists before it is altered.
	 */
	public void addProgramStep(StringBuffer buffer,SchedulerChain chain,SchedulerStep step,boolean prettyPrint)
	{

		String pname =step.getProperty("PROGRAM_NAME");
		if (pname !=null && !pname.isEmpty())
		{
			appendNewLine(buffer, prettyPrint, 0);
			appendNewLine(buffer, prettyPrint, 0);
			appendStringWithSpace(buffer,"BEGIN");
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer,"SYS.DBMS_SCHEDULER.DEFINE_CHAIN_STEP (");
			appendObjectName(buffer, chain, prettyPrint);
			appendString(buffer,',');
			appendNewLine(buffer, prettyPrint, 2);
			String st_name=step.getProperty("STEP_NAME");
			st_name=SchedulerObject.getFormatedSimpleName(st_name);
			appendString(buffer,"step_name => '"+st_name +"'");
			appendString(buffer,',');
			appendNewLine(buffer, prettyPrint, 2);
			appendString(buffer,"program_name => '"+SchedulerObject.getFormatedSimpleName(pname) +"'");
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer,");");
			appendNewLine(buffer, prettyPrint, 1);
			appendStepAtrtributes(buffer, chain, step, st_name, prettyPrint,alterProps);
			appendNewLine(buffer, prettyPrint, 0);
			appendString(buffer, "END");
			appendLineFinisher(buffer, prettyPrint);
			appendString(buffer, "/");
		}
	}
	
	/**
	 * Needs a non-empty EVENT_SCHEDULE_NAME. When EVENT_SCHEDULE_OWNER is set, the formatted owner
	 * and a dot are put in front of the schedule name.
	 */
	public void addEventScheduleStep(StringBuffer buffer,SchedulerChain chain,SchedulerStep step,boolean prettyPrint)
	{

		String sname =step.getProperty("EVENT_SCHEDULE_NAME");
		if (sname !=null && !sname.isEmpty())
		{
			appendNewLine(buffer, prettyPrint, 0);
			appendNewLine(buffer, prettyPrint, 0);
			appendStringWithSpace(buffer,"BEGIN");
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer,"SYS.DBMS_SCHEDULER.DEFINE_CHAIN_STEP (");
			appendObjectName(buffer, chain, prettyPrint);
			String name=SchedulerObject.getFormatedSimpleName(sname);
			String sowner=step.getProperty("EVENT_SCHEDULE_OWNER");
			if (sowner !=null && !sowner.isEmpty())
			{
				name=SchedulerObject.getFormatedSimpleName(sowner)+"."+sname;
			}
			appendString(buffer,',');
			appendNewLine(buffer, prettyPrint, 2);
			String st_name=step.getProperty("STEP_NAME");
			st_name=SchedulerObject.getFormatedSimpleName(st_name);
			appendString(buffer,"step_name => '"+st_name +"'");
			appendString(buffer,',');
			appendNewLine(buffer, prettyPrint, 2);
			appendString(buffer,"event_schedule_name  => '"+name +"'");
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer,");");
			appendNewLine(buffer, prettyPrint, 1);
			appendStepAtrtributes(buffer, chain, step, st_name, prettyPrint,alterProps);
			appendNewLine(buffer, prettyPrint, 0);
			appendString(buffer, "END");
			appendLineFinisher(buffer, prettyPrint);
			appendString(buffer, "/");
		}
	}
	
	/**
	 * Needs a non-empty EVENT_QUEUE_NAME, which becomes queue_spec, owner-qualified when
	 * EVENT_QUEUE_OWNER is set. event_condition is optional and quote-escaped.
	 */
	public void addInlineEventStep(StringBuffer buffer,SchedulerChain chain,SchedulerStep step,boolean prettyPrint)
	{

		String sname =step.getProperty("EVENT_QUEUE_NAME");
		if (sname !=null && !sname.isEmpty())
		{
			appendNewLine(buffer, prettyPrint, 0);
			appendNewLine(buffer, prettyPrint, 0);
			appendStringWithSpace(buffer,"BEGIN");
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer,"SYS.DBMS_SCHEDULER.DEFINE_CHAIN_STEP (");
			appendObjectName(buffer, chain, prettyPrint);
			String name=SchedulerObject.getFormatedSimpleName(sname);
			String sowner=step.getProperty("EVENT_QUEUE_OWNER");
			if (sowner !=null && !sowner.isEmpty())
			{
				name=SchedulerObject.getFormatedSimpleName(sowner)+"."+sname;
			}
			appendString(buffer,',');
			appendNewLine(buffer, prettyPrint, 2);
			String st_name=step.getProperty("STEP_NAME");
			st_name=SchedulerObject.getFormatedSimpleName(st_name);
			appendString(buffer,"step_name => '"+st_name +"'");
			String cond=step.getProperty("EVENT_CONDITION");
			if (cond !=null && !cond.isEmpty())
			{
				cond=replaceSingle_Quote(cond);
				appendString(buffer,',');
				appendNewLine(buffer, prettyPrint, 2);
				appendString(buffer,"event_condition => '"+cond +"'");
			}
			appendString(buffer,',');
			appendNewLine(buffer, prettyPrint, 2);
			appendString(buffer,"queue_spec => '"+name +"'");
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer,");");
			appendNewLine(buffer, prettyPrint, 1);
			appendStepAtrtributes(buffer, chain, step, st_name, prettyPrint,alterProps);
			appendNewLine(buffer, prettyPrint, 0);
			appendString(buffer, "END");
			appendLineFinisher(buffer, prettyPrint);
			appendString(buffer, "/");
		}
	}
	
	/**
	 * Skips null values and values equal, ignoring case, to getDefaultValue. With the default
	 * "false", PAUSE="TRUE" emits a call but SKIP="false" does not. The data type comes from the
	 * step itself, and the value is quote-escaped before it is written.
	 */
	public void appendStepAtrtributes(StringBuffer buffer, SchedulerChain chain,SchedulerStep step, String stepName,
			boolean prettyPrint, List<String> properties) 
	{
		String chainName=chain.getNameFormatted();
		for (String prop : properties) 
		{
			String value = step.getProperty(prop);
			if (value != null) 
			{
				String def = getDefaultValue(prop);
				if (def != null && def.equalsIgnoreCase(value)) {
					continue;
				}
				String dataType = step.getPropertyDataType(prop);
				appendAlterChainAttribute(buffer, chainName, stepName,prop, replaceSingle_Quote(value), dataType, prettyPrint);

			}
		}
	}
	// every step attribute in alterProps defaults to false
	private String getDefaultValue(String prop) {
		
		return "false";
	}
	/**
	 * Writes one ALTER_CHAIN call, or nothing when chainName or attribute is null or empty. The
	 * value argument is formatted by matching the upper-cased data type by prefix.
	 */
	public static void appendAlterChainAttribute(StringBuffer buffer, String chainName,String stepName, String attribute,
			String value, String dataType, boolean prettyPrint) 
	{
		// stepName is not checked here, so a null stepName is written as the text null inside the
		// quotes.
		if (chainName != null && !chainName.isEmpty() && attribute != null && !attribute.isEmpty())
		{
			appendNewLine(buffer, prettyPrint, 1);
			appendStringWithSpace(buffer,"SYS.DBMS_SCHEDULER.ALTER_CHAIN(");
			appendNewLine(buffer, prettyPrint, 2);
			// Lower-casing these constants gives the argument names name, attribute and value.
			appendString(buffer,"NAME".toLowerCase() + " => '" + chainName + "',");
			appendNewLine(buffer, prettyPrint, 2);
			appendString(buffer,"step_name => '" + stepName + "',");
			appendNewLine(buffer, prettyPrint, 2);
			appendString(buffer,"ATTRIBUTE".toLowerCase() + " => '" + attribute + "',");
			appendNewLine(buffer, prettyPrint, 2);
			// A null value is written as the SQL literal null, whatever the data type.
			if (value == null)
			 {
				appendString(buffer,"VALUE".toLowerCase() + " => null");
			} 
			 else if (dataType == null || dataType.isEmpty()) 
			 {
				// no data type known, so no value is written
			} 
			 else 
			 {
				// BOOLEAN and NUMBER values are written unquoted, for example "value => TRUE".
				// VARCHAR and STRING values are quoted.
				String dt = dataType.toUpperCase();
				if (dt.startsWith("VARCHAR") || dt.startsWith("STRING")) 
				{
					appendString(buffer,"VALUE".toLowerCase() + " => '" + value + "'");
				} 
				else if ((dt.startsWith("BOOLEAN") || dt.startsWith("NUMBER"))) 
				{
					appendString(buffer,"VALUE".toLowerCase() + " => " + value);
				} 
				else if ((dt.startsWith("TIMESTAMP") && dt.indexOf("WITH") > 0 && dt.indexOf("ZONE") > 0)) 
				{
					appendString(buffer,"VALUE".toLowerCase() + " => TO_TIMESTAMP_TZ('" + value + "','YYYY-MM-DD\"T\"HH24:MI:SS.FF TZR')");
				}
				else if ((dt.startsWith("TIMESTAMP"))) 
				{
					appendString(buffer,"VALUE".toLowerCase() + " => TO_TIMESTAMP('" + value + "','YYYY-MM-DD\"T\"HH24:MI:SS.FF')");
				} 
				else if (dt.startsWith("INTERVAL")) 
				{
					appendString(buffer,"VALUE".toLowerCase() + " => to_dsinterval('" + value + "')");
				}
			}
			appendString(buffer,");");
		
		}

	}

	@Override
	public boolean canHandle(Object object) {
		// A null object fails instanceof, so it returns false.
		if (object instanceof SchedulerChain)
			return true;
		return false;
	}
}
