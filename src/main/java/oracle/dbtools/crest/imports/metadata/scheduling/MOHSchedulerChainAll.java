/*
 * Fetches a scheduler chain's JSON description from the database, adds to each step the objects
 * its program uses, and derives validation findings about the chain's steps and rules. Both public
 * entry points clear the shared collections (stepSet, steps, rules, validationRules), call
 * get_chain_json, and parse the returned CLOB as a JsonObject. Walking its "steps" array fills
 * steps and stepSet, and walking its "rules" array fills rules. checkValidationRules compares the
 * two afterwards, and buildValidationRules turns the findings into a JSON array. The collections
 * are instance fields reset at the start of each public call, so an instance works on one chain at
 * a time.
 */
package oracle.dbtools.crest.imports.metadata.scheduling;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.app.SqlRecognizer;
import oracle.dbtools.crest.imports.Token;
import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.model.scheduling.SchedulerObject;
import oracle.dbtools.common.util.Closeables;

public class MOHSchedulerChainAll extends MOHSchedHandler {
    public static final String OBJECT_TYPE = "CHAIN_ALL_JSON";
    /**
     * getSQL picks between these two views by the dba flag: the DBA_ view when isDBA reported
     * true, otherwise the ALL_ view.
     */
    public static final String DBA_TABLE = "SYS.DBA_SCHEDULER_CHAINS";
    public static final String ALL_TABLE = "SYS.ALL_SCHEDULER_CHAINS";
    
    /**
     * Upper-cased step names from collectSteps. The rule checks use it to look up rule sources and
     * targets, and the start and transition checks use it as the full list of steps.
     */
    HashSet<String> stepSet = new HashSet<String>();
    /**
     * One StepHelp per step object, in array order; processChainSteps walks it to build the output
     * steps array in the same order.
     */
    List<StepHelp> steps = new ArrayList<StepHelp>();
    /**
     * One RuleHelp per rule object, filled by processRules and read by every check.
     */
    List<RuleHelp> rules = new ArrayList<RuleHelp>();
    List<ValidationRule> validationRules = new ArrayList<ValidationRule>();

    /**
     * Shared builder factory created with a null configuration map, so builders use default
     * settings.
     */
    private static final JsonBuilderFactory jsonFactory = Json.createBuilderFactory(null);

    public MOHSchedulerChainAll(DBMExtractionHandlerScheduling dbmeHandler) {
        super(dbmeHandler);
    }

    /**
     * Returns the chain JSON rebuilt by copyChain, or "" when no row comes back, the CLOB is null
     * or empty, or any step throws; exceptions are printed, not rethrown.
     */
    public String getChainAllJSON(Connection conn, String owner, String chainName) {
    	// Cleared first so steps and rules left from a previously processed chain do not feed into
    	// this chain's checks.
    	stepSet.clear();
    	steps.clear();
    	rules.clear();
    	validationRules.clear();
        String res= "";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
        	String sql = "select ords_sdw_scheduler.get_chain_json(?,?) json from dual";
        	ps = conn.prepareStatement(sql);
	        ps.setString(1, owner);
	        ps.setString(2, chainName);
	        rs = ps.executeQuery();
	        if (rs.next()) {
	        	String value = null;
	        	try {
					Clob clob = rs.getClob(1);
					if (clob != null) {
						// CLOB positions start at 1, and getSubString takes an int length, hence
						// the narrowing cast.
						value = clob.getSubString(1, (int) clob.length());
						// Releases the CLOB's resources once its text has been copied into value.
						clob.free();
						if (value != null && ! value.isEmpty()) {
							// copyChain returns null when the text does not parse; copy.toString
							// then throws, the inner catch prints it, and res stays "".
							JsonObject copy = copyChain(conn, value);
							res = copy.toString()
							        ;
						}
					}
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        	}
	        }
       
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the result set and statement whether the query succeeded or not.
            Closeables.close(rs, ps);
        }
        return res;
    }

    /**
     * Runs the same query as getChainAllJSON but returns only the findings array. The default "[]"
     * is kept when there is no row, no CLOB, empty text, or a failure.
     */
    public String getChainValidationRules(Connection conn, String owner, String chainName) {
    	stepSet.clear();
    	steps.clear();
    	rules.clear();
    	validationRules.clear();
        String res= "[]";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
        	String sql = "select ords_sdw_scheduler.get_chain_json(?,?) json from dual";
        	ps = conn.prepareStatement(sql);
        	ps.setString(1, owner);
        	ps.setString(2, chainName);
	        rs = ps.executeQuery();
	        if (rs.next()) {
	        	String value = null;
	        	try {
					Clob clob = rs.getClob(1);
					if (clob != null) {
						value = clob.getSubString(1, (int) clob.length());
						if (value != null && ! value.isEmpty()) {
							// This local rules hides the field of the same name only inside this
							// block; getValidationRules fills the field.
							JsonArray rules = getValidationRules(conn, value);
							// A null here means parsing failed, so the "[]" default is returned.
							if (rules != null) {
								res = rules.toString()
								        ;
							}
						}
					}
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        	}
	        }
       
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Closeables.close(rs, ps);
        }
        return res;
    }
    
    /**
     * Parses the UTF-8 bytes of the text into a JsonObject and delegates to the object overload.
     * readObject throws when the text is not a JSON object; the exception is printed and null
     * returned.
     */
    JsonObject copyChain(Connection conn, String value) {
    	JsonObject jdoc = null;
    	try {
			 InputStream stream = new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
			 jdoc = Json.createReader(stream).readObject();
			 if (jdoc == null) {
				 return null;
			 }
			 return copyChain(conn, jdoc);
		} catch (Exception e) {
			e.printStackTrace();
		}
        return null;
    }
    
    /**
     * Rebuilds the chain object entry by entry. A "steps" array (key matched ignoring case) is
     * replaced by the annotated array from processChainSteps. A "rules" array is copied unchanged
     * but is also parsed into rules. Other entries are copied as they are.
     */
    JsonObject copyChain(Connection conn,JsonObject jdoc) {
	  	JsonObjectBuilder ob = jsonFactory.createObjectBuilder();
	  	  jdoc.entrySet().forEach(e -> {
	                  String key = e.getKey();
	    		      JsonValue val = e.getValue();
	    		      if (key.equalsIgnoreCase("steps") && val instanceof JsonArray){
	    		    	  JsonArray ar1 = processChainSteps(conn, (JsonArray) val);
	    		    	  ob.add(key, ar1);
		    		  } else {
		    			  if (key.equalsIgnoreCase("rules") && val instanceof JsonArray){
		    				  processRules((JsonArray) val);
		    			  }
		    			  ob.add(key, val);
		    		  }
	          		}
	  	    	  );
	  	  
	  	  // Runs after the loop, so steps and rules are both filled whichever order the "steps"
	  	  // and "rules" keys come in.
	  	  List<ValidationRule> vrules = checkValidationRules(steps, rules);
	  	  if (vrules.size() > 0) {
	  		  JsonArray ar = buildValidationRules(vrules);
	  		  // The validation_rules key is added only when at least one finding exists; a chain
	  		  // with no findings comes back without it.
	  		  if (ar != null && ar.size() > 0) {
	  			  ob.add("validation_rules", ar);
	  		  }
	  	  }
	  	  return ob.build();
    }
    
    /**
     * Same walk as copyChain without building an output object; returns the findings array, or
     * null when the text fails to parse.
     */
    JsonArray getValidationRules(Connection conn,String value) {
    	JsonObject jdoc = null;
    	try {
			 InputStream stream = new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
			 jdoc = Json.createReader(stream).readObject();
			 if (jdoc == null) {
				 return null;
			 }
		  	  jdoc.entrySet().forEach(e -> {
		                  String key = e.getKey();
		    		      JsonValue val = e.getValue();
		    		      if (key.equalsIgnoreCase("steps") && val instanceof JsonArray){
		    		    	  // Called for its side effects: it fills steps and stepStet's lookups
		    		    	  // and the per-step dependencies that
		    		    	  // checkStepsDependingOnInvalidObjects reads. The annotated array it
		    		    	  // returns is not needed here.
		    		    	  processChainSteps(conn, val);
			    		  } else if (key.equalsIgnoreCase("rules") && val instanceof JsonArray){
			    			  processRules((JsonArray) val);
			    		  }
		          		}
		  	    	  );
		  	  
		  	  List<ValidationRule> vrules = checkValidationRules(steps, rules);
		  	  JsonArray ar = buildValidationRules(vrules);
		  	  return ar;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
        return null;
    }
    
  //================================================
  // validation rules
   JsonArray buildValidationRules(List<ValidationRule> vrules) {
	   // Turns each finding into {"name","type","objects"}. For example, a rule named "Steps
	   // without start" of type "Error" with objects "A\nB" becomes one object whose "objects"
	   // value is the string "A\nB".
	   JsonArrayBuilder arb = jsonFactory.createArrayBuilder();
	   try {
		   for (ValidationRule vr : vrules) {
			   JsonObjectBuilder ob = jsonFactory.createObjectBuilder();
			   ob.add("name", vr.name);
			   ob.add("type", vr.type);
			   // A finding with empty objects text is left out of the array.
			   if (! vr.objects.isEmpty()) {
				   ob.add("objects", vr.objects);
				   JsonObject jo = ob.build();
				   arb.add(jo);
			   }
		   }
	   } catch (Exception e) {
		   e.printStackTrace();
	   }
	   return arb.build();
   }
   
   /**
    * The call order fixes the order of findings in the output: missing steps, steps without start,
    * steps without transition, disabled programs, invalid objects. Each check appends at most one
    * ValidationRule. The checks also read the stepSet field, not just these arguments.
    */
   public List<ValidationRule> checkValidationRules(List<StepHelp> steps,List<RuleHelp> rules) {
	   List<ValidationRule> vrules = new ArrayList<ValidationRule>();
	   
	   checkRulesWithMissingStep(vrules, steps, rules);
	   checkStepsWithoutStart(vrules, steps, rules);
	   checkStepsWithoutTransition(vrules, steps, rules);
	   checkStepsWithDisabledProgram(vrules, steps, rules);
	   checkStepsDependingOnInvalidObjects(vrules, steps, rules);
	   return vrules;
   }
   
   /**
    * Collects one line per invalid object at three levels: the step's stored procedure itself,
    * each direct dependency, and each dependency's items. Example: step S1 running program P whose
    * procedure X has status INVALID gives "Step S1 Program P - invalid procedure X".
    */
   void checkStepsDependingOnInvalidObjects(List<ValidationRule> vrules,List<StepHelp> steps,List<RuleHelp> rules) {
	   ValidationRule vr = new ValidationRule();
	   vr.name = "Steps depending on invalid objects";
	   vr.type = "Warning";
	   String str;
	   for (StepHelp sh : steps) {
		   if (sh.procedureName != null && "INVALID".equalsIgnoreCase(sh.procedureStatus)) {
			   str = "Step " + sh.stepName + " Program " + sh.progName + " - invalid procedure "  + sh.progAction;
			   if (vr.objects.isEmpty()) {
				   vr.objects = str;
			   } else {
				   vr.objects = vr.objects + "\n" + str;
			   }
		   }
		   // dependencies comes from processStep: names parsed from a PL/SQL block, or the
		   // flattened procedure_used_tables list for a stored procedure step.
		   if (sh.dependencies.size() > 0) {
			   for (OHelp oh : sh.dependencies) {
				   if (oh.type != null && !oh.type.isEmpty()  && "INVALID".equalsIgnoreCase(oh.status)) {
					   str = "Step " + sh.stepName + " - invalid " + oh.type + " " + oh.owner + "." + oh.name  ;
					   if (vr.objects.isEmpty()) {
						   vr.objects = str;
					   } else {
						   vr.objects = vr.objects + "\n" + str;
					   }
				   }
				   // items is set only by getDepencencies, so this nested level appears for PL/SQL
				   // block steps alone.
				   if (oh.items != null && oh.items.size() > 0) {
					   for (OHelp ohd : oh.items) {
						   if (ohd.type != null && !ohd.type.isEmpty()  && "INVALID".equalsIgnoreCase(ohd.status)) {
							   str = "Step " + sh.stepName + " Program " + sh.progName + " - invalid " + ohd.type + " " + ohd.owner + "." + ohd.name  ;
							   if (vr.objects.isEmpty()) {
								   vr.objects = str;
							   } else {
								   vr.objects = vr.objects + "\n" + str;
							   }
						   }
					   }
				   }
			   }
		   }
	   }
	   
	   // Adds the finding only when at least one line was collected.
	   if (! vr.objects.isEmpty()) {
		   vrules.add(vr);
	   }
   }

   /**
    * pEnabled is false whenever program_enabled is anything other than "TRUE" ignoring case. The
    * progName and progEnabled null checks skip steps without a program, since collectSteps sets
    * those fields only when program_name is present.
    */
   void checkStepsWithDisabledProgram(List<ValidationRule> vrules,List<StepHelp> steps,List<RuleHelp> rules) {
	   ValidationRule vr = new ValidationRule();
	   vr.name = "Steps with disabled Program";
	   vr.type = "Warning";
	   for (StepHelp sh : steps) {
		   if (sh.progName != null && sh.progEnabled  != null && ! sh.pEnabled) {
			   String str = "Step " + sh.stepName + " uses disabled program " + sh.progOwner + "." + sh.progName;
			   if (vr.objects.isEmpty()) {
				   vr.objects = str;
			   } else {
				   vr.objects = vr.objects + "\n" + str;
			   }
		   }
	   }
	   if (! vr.objects.isEmpty()) {
		   vrules.add(vr);
	   }
   }
   
   /**
    * Reports rule sources and targets that name no known step. BEGIN is accepted as a source and
    * END as a target. Each rule gives at most one line. Example: a rule HR.R1 with sources "A,X",
    * targets "END" and stepSet {A} gives "HR.R1 - X".
    */
   void checkRulesWithMissingStep(List<ValidationRule> vrules,List<StepHelp> steps,List<RuleHelp> rules) {
	   ValidationRule vr = new ValidationRule();
	   vr.name = "Usage of missing steps in chain rule";
	   vr.type = "Error";
	   
       for (RuleHelp rh : rules) {
    	   String name;
    	   String res = null;
    	   if (rh.sources != null && ! rh.sources.isEmpty()) {
    		   String[] parts = rh.sources.split(",");
    		   for (String part : parts) {
    			   name = getName(part).toUpperCase();
    			   if (! "BEGIN".equalsIgnoreCase(name) && ! stepSet.contains(name)) {
        			   // res starts as null for each rule, so the first missing name carries the
        			   // rule-name prefix and later ones are appended with ", ".
        			   if (res == null) {
        				   res = rh.getLongName() + " - " + name;
        			   } else  {
        				   res = res + ", " + name;
        			   }
        		   }
    		   }
    	   }
    	   if (rh.targets != null && ! rh.targets.isEmpty()) {
    		   String[] parts = rh.targets.split(",");
    		   for (String part : parts) {
    			   name = getName(part).toUpperCase();
    			   if (! "END".equalsIgnoreCase(name) && ! stepSet.contains(name)) {
        			   if (res == null) {
        				   res = rh.getLongName() + " - " + name;
        			   } else  {
        				   res = res + ", " + name;
        			   }
        		   }
    		   }
    	   }
    	   if (res != null) {
    		   if (vr.objects.isEmpty()) {
    			   vr.objects = res;
    		   } else {
    			   vr.objects = vr.objects + "\n" + res;
    		   }
    	   }
       }
       
       if (! vr.objects.isEmpty()) {
    	   vrules.add(vr);
       }
   }

   /**
    * A step counts as started when it appears in any rule's targets. The rest are listed in sorted
    * order through the TreeSet. Example: steps {A,B,C} with targets "B" and "C,END" reports "A".
    */
   void checkStepsWithoutStart(List<ValidationRule> vrules,List<StepHelp> steps,List<RuleHelp> rules) {
	   ValidationRule vr = new ValidationRule();
	   HashSet<String> valid = new HashSet<String>();
	   vr.name = "Steps without start";
	   vr.type = "Error";
	   String name;
	   
	   for (RuleHelp rh : rules) {
		   if (rh.targets != null && ! rh.targets.isEmpty()) {
			   String[] parts = rh.targets.split(",");
			   for (String part : parts) {
				   name = getName(part).toUpperCase();
				   // Target names that are not steps, such as END, are ignored here;
				   // checkRulesWithMissingStep reports the unknown ones.
				   if (stepSet.contains(name)) {
					   valid.add(name);
				   }
			   }
		   }
	   }
	   TreeSet<String> set = new TreeSet<String>(stepSet);
	   set.removeAll(valid);
	   if (set.size() > 0) {
		   for (String s : set) {
			   if (vr.objects.isEmpty()) {
				   vr.objects = s;
			   } else {
				   vr.objects = vr.objects + "\n" + s;
			   }
		   }
		   
		   vrules.add(vr);
	   }
   }

   
   
   /**
    * Mirror of checkStepsWithoutStart using sources: a step that is never a rule source has no way
    * on. Example: steps {A,B} and a single rule with sources "A" reports "B".
    */
   void checkStepsWithoutTransition(List<ValidationRule> vrules,List<StepHelp> steps,List<RuleHelp> rules) {
	   ValidationRule vr = new ValidationRule();
	   HashSet<String> valid = new HashSet<String>();
	   vr.name = "Steps without transition to another step or to the end";
	   vr.type = "Error";
	   String name;
	   
	   for (RuleHelp rh : rules) {
		   if (rh.sources != null && ! rh.sources.isEmpty()) {
			   String[] parts = rh.sources.split(",");
			   for (String part : parts) {
				   name = getName(part).toUpperCase();
				   if (stepSet.contains(name)) {
					   valid.add(name);
				   }
			   }
		   }
	   }
	   TreeSet<String> set = new TreeSet<String>(stepSet);
	   set.removeAll(valid);
	   if (set.size() > 0) {
		   for (String s : set) {
			   if (vr.objects.isEmpty()) {
				   vr.objects = s;
			   } else {
				   vr.objects = vr.objects + "\n" + s;
			   }
		   }
		   
		   vrules.add(vr);
	   }
   }
   
  //================================================  

   
   //=======================================================
   // begin Steps 
     JsonArray processChainSteps(Connection conn,JsonValue val) {
    	  // userSet is built once per call and shared by every step's name resolution.
    	  Set<String> userSet = new HashSet<String>();
    	  JsonArrayBuilder arb = jsonFactory.createArrayBuilder();

			 try {
				 if (val instanceof JsonArray){
					   
				    // collectSteps appends to the steps field and fills stepSet, which the
				    // validation checks rely on later.
				    collectSteps((JsonArray)val, steps);
				    if (steps.size() > 0) {
				    	// The user query and the dictionary lookups run only when there is at
				    	// least one step, and only once for all steps.
				    	boolean dba = isDBA(conn);
				    	getUsers(conn, userSet, dba );
				    	List<OHelp> helps;
				    	JsonArray ar;
				    	JsonObject st;
				    	for (StepHelp sh : steps) {
				    		 ar = null;
							 // For STORED_PROCEDURE steps processStep returns an empty list and
							 // stores the step's own procedure_used_tables in sh.dependencies, so
							 // those steps are added to the output unchanged.
							 helps = processStep(conn, sh, userSet, dba);
				    		 if (helps.size() > 0) {
				    			 ar = buildArray(helps);	    			 
						    }
				    		 if (ar != null && ar.size() > 0) {
								 // The computed references are stored under procedure_used_tables;
								 // copyJsonObject adds it last, replacing any value the step
								 // already had under that key.
								 st= copyJsonObject(sh.step, "procedure_used_tables", ar);
								 arb.add(st);
							 } else {
								 arb.add(sh.step);
							 }
				    	 }
				    }
				 }
		      
			 } catch (Exception e) {
				 e.printStackTrace();
		      }
		    	  
		      // On an exception the array holds the steps added before the failure.
		      return arb.build();
	  }

      
      /**
       * Each object element becomes a RuleHelp, added to rules before its fields are read. A
       * missing or JSON-null field makes getString throw, which is printed, and the rule stays in
       * the list with the fields set up to that point.
       */
      void processRules(JsonArray arr) {
	      try {
	    	  arr.forEach(arrval -> {
	          try {
	              if (arrval instanceof JsonObject) {
	            	  RuleHelp rh = new RuleHelp();
	                  JsonObject jrule = (JsonObject) arrval;
	                  
	                  rules.add(rh);
	                  
	                  // Read outside the inner try: a missing rule_name is caught by the outer
	                  // handler and leaves a RuleHelp with every field null.
	                  String ruleName = jrule.getString("rule_name");
	                  ruleName = getName(ruleName);
	                  try {
	                      rh.owner = jrule.getString("rule_owner");
	                      rh.name = ruleName;
	                      rh.conditiion = jrule.getString("condition");
	                      rh.action = jrule.getString("action");
	                      rh.sources = jrule.getString("sources");
	                      rh.targets = jrule.getString("targets");
	                      
	                  } catch (Exception e) {
	                      e.printStackTrace();
	                  }
	                  
	              }
	          } catch (Exception e) {
	              e.printStackTrace();
	          }
	          
	      });
	      } catch (Exception e) {
	          e.printStackTrace();
	      }

      }
      
      /**
       * Copies every entry of jdoc, then adds addKey last; the builder replaces any earlier value
       * under that key.
       */
      static JsonObject copyJsonObject(JsonObject jdoc,String addKey,JsonValue addValue) {
    	  JsonObjectBuilder ob = jsonFactory.createObjectBuilder();
    	  jdoc.entrySet().forEach(e -> {
                  String key = e.getKey();
    		      JsonValue val = e.getValue();
    		      ob.add(key, val);
          		}
    	  );
    	  ob.add(addKey, addValue);
    	  return ob.build();
      }
      
      /**
       * Converts helpers to JSON objects, recursing into items. Helpers whose type is null or
       * empty, meaning getObjectType found no dictionary row, are dropped. Example: HR.EMP of type
       * TABLE with status VALID gives {"owner":"HR","name":"EMP","type":"TABLE","status":"VALID"}.
       * Returns null only when an exception is thrown.
       */
      static JsonArray buildArray (List<OHelp> helps) {
    	  JsonArray ar = null;
    	  JsonArrayBuilder arb = jsonFactory.createArrayBuilder();
    	  try {
    		   for (OHelp oh : helps) {
    			   if (oh.type != null && !oh.type.isEmpty()) {
    				   JsonObjectBuilder ob = jsonFactory.createObjectBuilder()
    						   .add("owner", oh.owner)
    						   .add("name", oh.name)
    						   .add("type", (oh.type != null ? oh.type : ""))
    						   .add("status", (oh.status != null ? oh.status : ""));
	    				     // Nested items go through the same filter, so an item without a type
	    				     // is dropped from its parent's "items" array.
	    				     if (oh.items != null) {
	    				    	 JsonArray arit = buildArray(oh.items);
	    				    	 if (arit != null) {
	    				    		 ob.add("items", arit);
	    				    	 }
	    				     }
	    				     JsonObject obj = ob.build();
	    				     arb.add(obj);
    			   }
    		   }
    		   ar = arb.build();
    	   } catch (Exception e) {
    		   e.printStackTrace();
    	   }
    	   return ar;
      }

      /**
       * Returns true at the first helper whose type is non-empty and not TABLE, compared ignoring
       * case; false for an empty list.
       */
      static boolean containsNonTable(List<OHelp> helps) {
    	  for (OHelp oh : helps) {
    		  if (oh.type != null && ! oh.type.isEmpty() && ! "TABLE".equalsIgnoreCase(oh.type)) {
    			  return true;
    		  }
    	  }
    	  return false;
      }
      
      
      
      
      /**
       * Each object element becomes a StepHelp holding the original JSON and is added before any
       * field is read. If step_name is missing, the outer catch prints the exception and the
       * StepHelp stays in the list without being added to stepSet.
       */
      void collectSteps(JsonArray jarr,List<StepHelp> steps) {
    	  jarr.forEach(arrval -> {
	          try {
	              if (arrval instanceof JsonObject) {
	            	  StepHelp st = new StepHelp();
	                  JsonObject step = (JsonObject) arrval;
	                  st.step = step;
	                  steps.add(st);
	                  String stepName = step.getString("step_name");
	                  stepName = getName(stepName);
	                  // Stored upper-cased so the checks, which also upper-case rule sources and
	                  // targets, compare names ignoring case.
	                  stepSet.add(stepName.toUpperCase());
	                  try {
	                	  JsonValue ss = step.get("program_name");
	                	  // get returns null for a missing key, which also passes this test; a
	                	  // missing program_owner or program_name then throws inside the inner
	                	  // try.
	                	  if (ss != JsonValue.NULL) {
		                	  st.stepName = step.getString("step_name");
		                	  st.progOwner = step.getString("program_owner");
		                	  st.progName = step.getString("program_name");
	                		  // Missing keys fall back to defaults: program type "" and enabled
	                		  // "false", which makes pEnabled false.
	                		  st.progType = step.getString("program_type", "");
	                		  st.progEnabled = step.getString("program_enabled", "false");
                              st.pEnabled =  "TRUE".equalsIgnoreCase(st.progEnabled);
	                		  st.progAction = step.getString("program_action", "");
		                	  // Only stored procedure steps record their action as procedureName.
		                	  // procedure_status is read when present and not JSON null, otherwise
		                	  // procedureStatus stays null and the invalid-procedure line is never
		                	  // produced.
		                	  if ("STORED_PROCEDURE".equalsIgnoreCase(st.progType)) {
		                		  st.procedureName = st.progAction;
		                		  JsonValue val = step.get("procedure_status");
		                		  if (val != null && val != JsonValue.NULL) {
		                			  st.procedureStatus = step.getString("procedure_status", "");
		                		  }
		                	  }
	                	  }
	                  } catch (Exception e) {
	                      e.printStackTrace();
	                  }
	              }
	          } catch (Exception e) {
	              e.printStackTrace();
	          }
	          
	      });
      }
      
      /**
       * Passes null through; otherwise the name is normalised by Token.getName.
       */
      static String getName(String name) {
    	  if (name != null) {
    		  return Token.getName(name);
    	  }
    	  return name;
      }
                       
      /**
       * Returns the JSON text of the value, so a string keeps its quotes: {"a":"x"} gives "\"x\"".
       * A missing key gives null.
       */
      static String getString(JsonObject obj, String key) {
          JsonValue val = obj.get(key);
          if (val != null) {
              return val.toString();
          }
          return null;
      }

      
      //========================================================
      // Processing of Step data 

      static List<OHelp> processStep(Connection conn,StepHelp sh,Set<String> userSet,boolean dba) {

    	  List<OHelp> helps = new ArrayList<OHelp>();

    	  if (sh != null && sh.progType != null) {
        	  
        	  if (sh.progType.equalsIgnoreCase("PLSQL_BLOCK")) {

        		  String progOwner = sh.progOwner;

            	  Map<String, OHelp> nameMap = new HashMap<String, OHelp>();
    			  SqlRecognizer r = new SqlRecognizer(sh.progAction);
	 			  Map<Integer, String> objects =  r.getObjectReferences();

	 			  for (String name : objects.values()) {
	 				// TRUE, FALSE and SYS_CONTEXT are skipped, compared ignoring case, so they are
	 				// not resolved as objects.
	 				if (! name.equalsIgnoreCase("TRUE") && ! name.equalsIgnoreCase("FALSE") && !name.equalsIgnoreCase("SYS_CONTEXT")) {
	 	 	   			 OHelp oh = getOHelp(name, progOwner,userSet);
						 // Removes duplicates by owner.name. With program owner HR and HR a known
						 // user, "emp" and "HR.EMP" both resolve to HR.EMP, and only the first is
						 // kept.
						 if (nameMap.get(oh.getLongName()) == null) {
							 nameMap.put(oh.getLongName(), oh);
							 helps.add(oh);
						 }
	 				}
	 			  }

	 			  if (helps.size() > 0) {
	 				  // Assigned before the lookups, which update these same OHelp objects, so
	 				  // dependencies ends up with their types, statuses and items.
	 				  sh.dependencies = helps;
	 				  // getObjectType must run first, because getDepencencies queries only helpers
	 				  // whose type is already known.
	 				  getObjectType(conn,nameMap,helps,dba);
	 				  getDepencencies(conn,nameMap,helps,dba);
	 			  }
    		  } else if (sh.progType.equalsIgnoreCase("STORED_PROCEDURE")) {
    			  // step.procedure_used_tables
            	  Map<String, OHelp> nameMap = new HashMap<String, OHelp>();
            	  if (sh.step != null) {
	            	  JsonArray jarr = sh.step.getJsonArray("procedure_used_tables");
	            	  List<OHelp> list = processProcedureStep(jarr);
	            	  if (list.size() > 0) {
	            		  sh.dependencies = list;
	            	  }
            	  }
    		  }
    	  }
    	  return helps;
      }
      
      /**
       * Flattens the array: each object is followed by its nested items, recursively, in one list.
       * For example [{A, items:[{B}]}] gives [A, B]. items is never set on these helpers. An entry
       * missing owner, name or type throws before it is added and is skipped.
       */
      static List<OHelp> processProcedureStep(JsonArray arr) {
    	  List<OHelp> helps = new ArrayList<OHelp>();
	      try {
	    	  if (arr != null) {
		    	  arr.forEach(arrval -> {
		          try {
		              if (arrval instanceof JsonObject) {
		            	  OHelp rh = new OHelp();
		                  JsonObject jobj = (JsonObject) arrval;
		                  
		                  try {
		                      rh.owner = jobj.getString("owner");
		                      rh.name = jobj.getString("name");
		                      rh.type = jobj.getString("type");
 		                	  JsonValue val = jobj.get("status");
		                	  // status stays at its "" default when the key is missing or JSON
		                	  // null.
		                	  if (val != null && val != JsonValue.NULL) {
		                		  rh.status = jobj.getString("status");
		                	  }
			    			  helps.add(rh);
		        			  // getJsonArray returns null for a missing key; other non-array
		        			  // values throw after rh has already been added.
		        			  JsonArray jarr = jobj.getJsonArray("items");
		        			  if (jarr != null && jarr != JsonValue.NULL) {
		        				  List<OHelp> items = processProcedureStep(jarr);
	        					  if (items.size() > 0) {
	        						  helps.addAll(items);
	        					  }
		        			  }
		                  } catch (Exception e) {
		                      e.printStackTrace();
		                  }
		                  
		              }
		          } catch (Exception e) {
		              e.printStackTrace();
		          }
		      });
	    	  }
	      } catch (Exception e) {
	          e.printStackTrace();
	      }
	      return helps;
      }

      
      /**
       * Runs one prepared statement per helper of type VIEW, PROCEDURE, FUNCTION or PACKAGE BODY
       * and stores the objects it references as items. The query leaves out a fixed list of names,
       * SYS-owned objects, self-references and rows whose dependent type is PACKAGE. It goes one
       * level deep only: items are typed but not queried further.
       */
      static void getDepencencies(Connection conn,Map<String, OHelp> nameMap,List<OHelp> helps,boolean dba) {
   			  String sql = "select REFERENCED_OWNER, REFERENCED_NAME, REFERENCED_TYPE from "+ (dba ? "SYS.DBA_DEPENDENCIES" : "SYS.ALL_DEPENDENCIES") + "\r\n" + 
   			  "   where owner = ? and name =  ? and type <> 'PACKAGE'  and referenced_name not in    \r\n" + 
   			  "    ('SYS_STUB_FOR_PURITY_ANALYSIS','STANDARD','JSON_OBJECT_T','JSON_ELEMENT_T','DUAL','ODCIVARCHAR2LIST', 'JSON_ARRAY_T')  \r\n" + 
   			  "    and referenced_type in ('TABLE','VIEW','PACKAGE','PROCEDURE','FUNCTION') and referenced_owner <> 'SYS'\r\n" + 
   			  "    and REFERENCED_NAME <> name";
   			  	
    		  PreparedStatement ps = null;
    		  ResultSet rs = null;
    		  try {
    		  	ps = conn.prepareStatement(sql);
    		  	for (OHelp oh : helps) {
    		  		if (oh.type != null && (oh.type.equalsIgnoreCase("VIEW") || oh.type.equalsIgnoreCase("VIEW") || oh.type.equalsIgnoreCase("PROCEDURE") || oh.type.equalsIgnoreCase("FUNCTION") || oh.type.equalsIgnoreCase("PACKAGE BODY"))) {
    		  			ps.setString(1, oh.owner);
    		  			ps.setString(2, oh.name);
    		  			// rs is reassigned on every query and closed below before the next one;
    		  			// the finally block closes the last one.
    		  			rs = ps.executeQuery();
    		  			if (rs != null) {
    		  				List<OHelp> items = new ArrayList<OHelp>();
							while (rs.next()) {
								try {
									OHelp o = new OHelp();
									o.owner = rs.getString(1);
									o.name = rs.getString(2);
									o.type = rs.getString(3);
									items.add(o);
									// New items are registered under owner.name so getObjectType
									// can match its result rows. If the key already exists, the
									// earlier helper keeps the entry and receives the update, and
									// this item keeps its REFERENCED_TYPE with status "".
									if (nameMap.get(o.getLongName()) == null) {
										nameMap.put(o.getLongName(), o);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							if (items.size() > 0) {
								oh.items = items;
							}
							rs.close();
							if (items.size() > 0) {
								// Fills each item's type and status from the object dictionary,
								// overwriting the referenced type read above.
								getObjectType(conn, nameMap, items, dba);
							}
    		  			}
    		  		}
    			}
    		  	
    		  } catch (SQLException e) {
    			  e.printStackTrace();
    			  // The finally block still closes the statement after this early return.
    			  return;
    	      } finally {
        		  Closeables.close(rs, ps);
        	  }
    	  
      }
      
      // builds the "((owner,name),...)" list of SQL literals for the IN clause
      static String getInClause(List<OHelp> helps) {
    	  String res = null;
    	  for (OHelp oh : helps) {
    		  if (res == null) {
    			  res = "(('" + quote(oh.owner) + "','" + quote(oh.name) + "')";
    		  } else {
    			  res = res + ",('" + quote(oh.owner) + "','" + quote(oh.name) + "')";
    		  }
    	  }
    	  res = res + ")";
    	  return res;
      }
      
      // escapes single quotes for use inside a SQL string literal
      static String quote(String val) {
    	  return val == null ? null : val.replace("'", "''");
      }
      
      /**
       * Runs one query whose inline PL/SQL function joins every matching dictionary row into a
       * single CLOB of "OWNER.NAME,TYPE,STATUS!!!" records. Each record then updates the helper
       * registered under OWNER.NAME. Example: "HR.EMP,TABLE,VALID!!!" sets HR.EMP's type to TABLE
       * and status to VALID. Rows of type PACKAGE are excluded, so a package name picks up its
       * PACKAGE BODY row.
       */
      static void getObjectType(Connection conn,Map<String, OHelp> nameMap,List<OHelp> helps,boolean dba) {
    	  String sql = "with function f1 return clob is\n" + 
    		  		"cl1 clob;\n" + 
    		  		"cursor ss is  \n" +
    		  		"      select owner||'.'|| object_name||','|| object_type||','||status||'!!!' as res from " + (dba ? "SYS.DBA_OBJECTS" : "SYS.ALL_OBJECTS") + "  \n" +
    		  		"       where (owner,object_name) in " ;

    	  String sql2 = "\nBEGIN\n" +
    		  		"    CL1 := '';\n" + 
    		  		"    FOR SR IN SS LOOP\n" + 
    		  		"        IF CL1 is null THEN\n" + 
    		  		"            CL1 := SR.res;\n" + 
    		  		"        ELSE\n" + 
    		  		"            CL1 := CL1 ||  SR.res;\n" + 
    		  		"        END IF;\n" + 
    		  		"    END LOOP;\n" + 
    		  		"    RETURN CL1;\n" + 
    		  		"END;\n" + 
    		  		"select f1 from dual";
    	  
    	  // The owner and name pairs are written into the SQL as quoted literals because their
    	  // count varies from call to call.
    	  sql = sql + getInClause(helps) + " \n and object_type <> 'PACKAGE' ;" + sql2;
    	  
		  PreparedStatement ps = null;
		  ResultSet rs = null;
		  try {
		  	ps = conn.prepareStatement(sql);
		  	rs = ps.executeQuery();
		  	if (rs.next()) {
		  		String value = null;
		  		Clob clob;
			  	try {
					clob = rs.getClob(1);
					if (clob != null) {
						value = clob.getSubString(1, (int) clob.length());
						if (value != null && ! value.isEmpty()) {
							// String.split drops the trailing empty element left by the final
							// "!!!".
							String[] vals = value.split("!!!");
							for (String val : vals) {
								String[] parts = val.split(",");
								// Rows without a matching helper are ignored; helpers with no row
								// keep a null type and are later dropped by buildArray.
								OHelp oh = nameMap.get(parts[0]);
								if (oh != null) {
									oh.type = parts[1];
									oh.status = parts[2];
								}
							}
						}
					}
			  	} catch (Exception e) {
			  		e.printStackTrace();
			  	}
			  }
		  } catch (SQLException e) {
			  e.printStackTrace();
			  return;
	      } finally {
    		  Closeables.close(rs, ps);
    	  }

      }
      
      /**
       * Three-part names take owner and name from the first two parts. For a two-part name the
       * first part is the owner only if it is a known user; otherwise it is the object in the
       * program owner's schema, as in pkg.proc. A name without a dot, or one starting with a dot,
       * gets the program owner. Other part counts leave owner and name null.
       */
      static OHelp getOHelp(String value,String progOwner,Set<String> userSet) {
        OHelp oh = new OHelp();
        if (value.indexOf('.') > 0) {
      	  String[] parts = value.split("\\.");
      	  if (parts.length == 3) {
      		  oh.owner = getNamePart(parts[0]);
      		  oh.name = getNamePart(parts[1]);
      	  } else if (parts.length == 2) {
      		  String sch = getNamePart(parts[0]);
      		  if (userSet.contains(sch)) {
      			  oh.owner = sch;
      			  oh.name = getNamePart(parts[1]);
      		  } else {
      			  oh.owner = progOwner;
      			  oh.name = getNamePart(parts[0]);
      		  }
      	  }
        } else {
      	  oh.owner = progOwner;
      	  oh.name = getNamePart(value);
        }
		return oh;
      }
      
      static String getNamePart(String val) {
    	  // Quoted identifiers go to Token.getName; unquoted ones are upper-cased, so emp becomes
    	  // EMP.
    	  if (val.startsWith("\"")) {
    		  return Token.getName(val);
    	  }
    	  return val.toUpperCase();
      }
      
      /**
       * Collects the user names visible in the selected users view into userSet through one inline
       * function that returns them comma-joined. getOHelp uses the set to tell schema-qualified
       * names from object.member names.
       */
      static void getUsers(Connection conn,Set<String> userSet,boolean dba) {
    	  String sql = "with function f1(dba varchar2) return clob is\n" + 
    		  		"cl1 clob;\n" + 
    		  		"cursor sa is  \n" +
    		  		"      select username  from " + (dba ? "SYS.DBA_USERS" : "SYS.ALL_USERS") + ";\n" +
    		  		"cursor sd is  \n" +
    		  		"      select username  from " + (dba ? "SYS.DBA_USERS" : "SYS.ALL_USERS") + ";      \n" +
    		  		"BEGIN\n" +
    		  		"    CL1 := '';\n" + 
    		  		"    if dba = 'TRUE' then\n" + 
    		  		"        FOR SR IN SA LOOP\n" + 
    		  		"            IF CL1 is null THEN\n" + 
    		  		"                CL1 := SR.USERNAME;\n" + 
    		  		"            ELSE\n" + 
    		  		"                CL1 := CL1 || ',' || SR.USERNAME;\n" + 
    		  		"            END IF;\n" + 
    		  		"        END LOOP;\n" + 
    		  		"    else\n" +
    		  		"        FOR SR IN SD LOOP\n" + 
    		  		"            IF CL1 is null THEN\n" + 
    		  		"                CL1 := SR.USERNAME;\n" + 
    		  		"            ELSE\n" + 
    		  		"                CL1 := CL1 || ',' || SR.USERNAME;\n" + 
    		  		"            END IF;\n" + 
    		  		"        END LOOP;\n" + 
    		  		"    end if;\n" +
    		  		"    RETURN CL1;\n" + 
    		  		"END;\n" + 
    		  		"select f1("+ (dba ? "'TRUE'" : "'FALSE'")+") from dual";
    	  
		  PreparedStatement ps = null;
		  ResultSet rs = null;
		  try {
		  	ps = conn.prepareStatement(sql);
		  	rs = ps.executeQuery();
		  	if (rs.next()) {
		  		String value = null;
		  		Clob clob;
			  	try {
					clob = rs.getClob(1);
					if (clob != null) {
						value = clob.getSubString(1, (int) clob.length());
						if (value != null && ! value.isEmpty()) {
							// Each comma-separated name is added to the set.
							String[] vals = value.split(",");
							for (String val : vals) {
								userSet.add(val);
							}
						}
					}
			  	} catch (Exception e) {
			  		e.printStackTrace();
			  	}
			  }
		  } catch (SQLException e) {
			  e.printStackTrace();
			  return;
	      } finally {
    		  Closeables.close(rs, ps);
    	  }
      }
  
      
    /**
     * Calls isDBA and getSQL, then returns a new empty list; no statement is run in this method.
     */
    @Override
    public List<SchedulerObject> generate(Connection conn,List<DBObject> selectedObjects) throws Exception {
        boolean dba = isDBA(conn);
        getSQL(dba);

        List<SchedulerObject> res = new ArrayList<SchedulerObject>();
        PreparedStatement statement = null;
        ResultSet rs = null;
        
        Closeables.close(rs, statement);
        return res;
    }
    
    /**
     * Builds a query with two bind parameters, owner then window name, on the DBA_ or ALL_ view
     * chosen by dba. START_DATE and END_DATE are formatted with to_char so they come back as text
     * with a time-zone region.
     */
    String getSQL(boolean dba) {
    	String sql = "select \r\n" + 
    			"OWNER,\r\n" + 
    			"WINDOW_NAME,\r\n" + 
    			"RESOURCE_PLAN,\r\n" + 
    			"SCHEDULE_OWNER,\r\n" + 
    			"SCHEDULE_NAME,\r\n" + 
    			"SCHEDULE_TYPE,\r\n" + 
    			"to_char( START_DATE ,'YYYY-MM-DD\"T\"HH24:MI:SS TZR') as START_DATE,\n" + 
    			"REPEAT_INTERVAL,\r\n" + 
    			"to_char(END_DATE ,'YYYY-MM-DD\"T\"HH24:MI:SS TZR') as END_DATE,\n" + 
    			"DURATION,\r\n" + 
    			"WINDOW_PRIORITY,\r\n" + 
    			"ENABLED,\r\n" + 
    			"COMMENTS from " + (dba ? DBA_TABLE : ALL_TABLE) + " \n" +
    			"where owner = ? and WINDOW_NAME = ?";
    	return sql;
    }
 
    /**
     * Per-step data from collectSteps. step keeps the original JSON for output. pEnabled is
     * derived from progEnabled. dependencies starts as an empty list and is replaced by
     * processStep when references are found.
     */
    public static class StepHelp {
    	JsonObject step;
    	String stepName;
    	String progOwner;
    	String progName;
    	String progType;
    	String progAction;
    	String progEnabled;
        boolean pEnabled;
    	List<OHelp> dependencies = new ArrayList<OHelp>();
    	String procedureName;
    	String procedureStatus;
    }
    
    /**
     * Rule data from processRules; sources and targets are comma-separated step names.
     */
    public static class RuleHelp {
    	String owner;
    	String name;
    	String conditiion;
    	String action;
    	String sources;
    	String targets;
    	
    	public String toString() {
    		return getLongName();
    	}
    	
    	/**
    	 * Returns owner.name, for example HR.R1 for owner HR and rule R1. When owner is null or
    	 * empty it returns owner unchanged, without the name.
    	 */
    	String getLongName() {
    		String res = owner;
    		if (res != null && ! res.isEmpty()) {
    			res = res + "." + name;
    		}
    		return res;
    	}
    }
    
    /**
     * One referenced database object. status defaults to "" so code that reads it never sees null
     * for unlooked objects. items is set by getDepencencies.
     */
    public static class OHelp {
    	String owner;
    	String name;
    	String type;
    	String status = "";
    	
    	List<OHelp> items;
    	
    	public String toString() {
    		return getLongName();
    	}
    	
    	/**
    	 * Produces the owner.name key used in nameMap, matching the owner||'.'||object_name text
    	 * that getObjectType reads back from the database.
    	 */
    	String getLongName() {
    		String res = owner;
    		if (res != null && ! res.isEmpty()) {
    			res = res + "." + name;
    		}
    		return res;
    	}
    }
    
    /**
     * One finding. objects defaults to "" so the checks can test isEmpty before appending lines
     * separated by "\n".
     */
    public static class ValidationRule {
    	String type;
    	String name;
    	String objects = "";
    }
}
