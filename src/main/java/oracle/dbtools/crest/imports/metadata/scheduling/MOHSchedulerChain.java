/*
 * Reads scheduler chains, with their steps and rules, from the data dictionary into SchedulerChain
 * objects. generate picks the DBA or ALL views once through isDBA. For each selected entry of type
 * SCHEDULER_CHAIN it queries the chain by owner and name, copies the columns named by the model's
 * property list into a new chain, and, when the row reports steps or rules, fills them through
 * processSteps and processRules. The three prepared statements are created lazily on first use,
 * reused for every later chain with fresh bind values, and closed together when generate ends.
 */
package oracle.dbtools.crest.imports.metadata.scheduling;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.model.scheduling.SchedulerChain;
import oracle.dbtools.crest.model.scheduling.SchedulerChainRule;
import oracle.dbtools.crest.model.scheduling.SchedulerObject;
import oracle.dbtools.crest.model.scheduling.SchedulerStep;
import oracle.dbtools.common.util.Closeables;

public class MOHSchedulerChain extends MOHSchedHandler {
    
    public static final String OBJECT_TYPE = "SCHEDULER_CHAIN";

    /**
     * Each view has a DBA form and an ALL form; the ALL form lists only objects the current user
     * can access, and the boolean passed to the SQL builders chooses between them.
     */
    public static final String DBA_TABLE = "SYS.DBA_SCHEDULER_CHAINS";
    public static final String ALL_TABLE = "SYS.ALL_SCHEDULER_CHAINS";

    public static final String DBA_STEPS_TABLE = "SYS.DBA_SCHEDULER_CHAIN_STEPS";
    public static final String ALL_STEPS_TABLE = "SYS.ALL_SCHEDULER_CHAIN_STEPS";
  
    public static final String DBA_RULES_TABLE = "SYS.DBA_SCHEDULER_CHAIN_RULES";
    public static final String ALL_RULES_TABLE = "SYS.ALL_SCHEDULER_CHAIN_RULES";    

    public MOHSchedulerChain(DBMExtractionHandlerScheduling dbmeHandler) {
        super(dbmeHandler);
    }   
    
    @Override
    public List<SchedulerObject> generate(Connection conn, List<DBObject> selectedObjects ) throws Exception {

        // One isDBA result selects the view family for all three queries, so chains, steps and
        // rules come from matching views.
        boolean dba = isDBA(conn);
        String sql = getSQL(dba);
        String steps_sql = getStepsSQL(dba);
        String rules_sql = getRulesSQL(dba);        

        List<SchedulerObject> res = new ArrayList<>();
        PreparedStatement statement = null;
        ResultSet rs = null;
        PreparedStatement statement_s = null;
        PreparedStatement statement_r = null;        
        
        try {                
            for (DBObject dbo : selectedObjects) {                      
                if (OBJECT_TYPE.equalsIgnoreCase(dbo.getType())){
                    // Prepared on the first matching entry only; later entries rebind parameter 1
                    // (owner) and parameter 2 (chain name) on the same statement.
                    if (statement == null) statement =  conn.prepareStatement(sql); 
                    statement.setString(1, dbo.getSchema());
                    statement.setString(2, dbo.getName());            
                    rs = statement.executeQuery();           
                    
                    // No row means the chain is not visible in the chosen view, and nothing is
                    // added for that entry.
                    if (rs != null && rs.next()){
                        SchedulerChain chain = new SchedulerChain();

                        // The two count columns are appended to a copy, which leaves the chain's
                        // own property list untouched. They are stored as properties that decide
                        // below whether the step and rule queries run.
                        List<String> list = new ArrayList<>(chain.getPropsList());
                        list.add("NUMBER_OF_RULES");
                        list.add("NUMBER_OF_STEPS");                        
                        
                        for(String prop : list){
                            String value = null;
                            // A column the query lacks or cannot read is printed with its name and
                            // stored as null, and the remaining properties are still copied.
                            try{                            
                                value = rs.getString(prop);                           
                            }catch(Exception e){
                                e.printStackTrace();
                                System.out.println("propname - " + prop);
                            }
                            chain.setProperty(prop, value);
                            
                        } 
                        // Closed before the child queries run; rs still refers to it, and the
                        // finally block closes it again.
                        rs.close();    
                        // Added before steps and rules are loaded, so a chain whose child queries
                        // fail is still returned with whatever children were read.
                        res.add(chain);
                        
                        // A chain reporting zero steps skips the steps query entirely; the same
                        // holds for rules below.
                        if (chain.getNumberOfStepsProperty() > 0){
                            if (statement_s == null) statement_s = conn.prepareStatement(steps_sql);
                            processSteps(conn, statement_s, chain, dbo);
                        }
                        
                        if (chain.getNumberOfRulesProperty() > 0){
                            if (statement_r == null) statement_r = conn.prepareStatement(rules_sql);
                            processRules(conn, statement_r, chain, dbo);
                        }
                    }
                }
            }
            
        } catch(Throwable e){
            e.printStackTrace();             
            System.out.println(e.getMessage());
            return res;
        } finally {
            Closeables.close(rs, statement, statement_s, statement_r);
        }       
        
        return res;
    }

    /**
     * Runs the steps query for one chain and adds one SchedulerStep per row, each filled from the
     * columns named by the step's property list. The caller supplies and closes the statement;
     * only the result set is closed here. Exceptions are printed, and the chain keeps the steps
     * added before the failure.
     */
    public void processSteps(Connection conn, PreparedStatement statement, SchedulerChain chain, DBObject dbo) {
        ResultSet rs = null;
        try{
            statement.setString(1, dbo.getSchema());
            statement.setString(2, dbo.getName());            
            rs = statement.executeQuery();
            if (rs != null) {
                while (rs.next()) {
                    SchedulerStep step = new SchedulerStep();
                    for (String prop : step.getPropsList()) {
                        String value = null;
                        try {
                            value = rs.getString(prop);
                        } catch (Exception e) {
                            e.printStackTrace();
                            System.out.println("propname - " + prop);
                        }
                        step.setProperty(prop, value);
                    }
                    chain.addStep(step);
                }
                rs.close();
            }
        } catch(Exception e){
            e.printStackTrace();             
        } finally {
            Closeables.close(rs); 
        }        
    }    
    
    /**
     * Works like processSteps but for rules: one SchedulerChainRule per row, added in result
     * order, with errors printed and earlier rules kept.
     */
    public void processRules(Connection conn, PreparedStatement statement, SchedulerChain chain, DBObject dbo) {
        ResultSet rs = null;
        try{
            statement.setString(1, dbo.getSchema());
            statement.setString(2, dbo.getName());            
            rs = statement.executeQuery();
            if (rs != null) {
                while (rs.next()) {
                    SchedulerChainRule rule = new SchedulerChainRule();
                    for (String prop : rule.getPropsList()) {
                        String value = null;
                        try {
                            value = rs.getString(prop);
                        } catch (Exception e) {
                            e.printStackTrace();
                            System.out.println("propname - " + prop);
                        }
                        rule.setProperty(prop, value);
                    }
                    chain.addRule(rule);
                }
                rs.close();
            }
        } catch(Exception e){
            e.printStackTrace();             
        } finally {
            Closeables.close(rs); 
        }        
    }
    
    /**
     * Column names must match the chain's property names plus NUMBER_OF_RULES and NUMBER_OF_STEPS,
     * since values are read by name. The placeholders take owner, then chain name, the order in
     * which generate binds them.
     */
    String getSQL(boolean dba) {
        
        String sql = "select " + 
            "OWNER ,\r\n" + 
            "CHAIN_NAME ,\r\n" + 
            "ENABLED ,\r\n" + 
            "EVALUATION_INTERVAL ,\r\n" + 
            "USER_RULE_SET ,\r\n" + 
            "COMMENTS, " + 
            " \r\n" + 
            "NUMBER_OF_RULES ,\r\n" + 
            "NUMBER_OF_STEPS\r\n" + 
            " from " + (dba ? DBA_TABLE : ALL_TABLE) +
            " \n where owner = ? and CHAIN_NAME = ?" ;
        return sql;
    }
    
    /**
     * Step columns are read back by name through SchedulerStep.getPropsList, so a property with no
     * matching column here ends up null. Binds owner and chain name, like the chain query.
     */
    String getStepsSQL(boolean dba) {
        
        String sql = "select\n" + 
            "OWNER," + 
            "\r\n" + 
            "CHAIN_NAME," + 
            "\r\n" + 
            "STEP_NAME," + 
            "\r\n" +
            "PROGRAM_OWNER," + 
            "\r\n" + 
            "PROGRAM_NAME,\r\n" + 
            "EVENT_SCHEDULE_OWNER,\r\n" + 
            "EVENT_SCHEDULE_NAME,\r\n" + 
            "EVENT_QUEUE_OWNER,\r\n" + 
            "EVENT_QUEUE_NAME,\r\n" + 
            "EVENT_QUEUE_AGENT,\r\n" + 
            "EVENT_CONDITION,\r\n" + 
            "CREDENTIAL_OWNER,\r\n" + 
            "CREDENTIAL_NAME,\r\n" + 
            "DESTINATION,\r\n" + 
            "SKIP,\r\n" + 
            "PAUSE,\r\n" + 
            "PAUSE_BEFORE,\r\n" + 
            "RESTART_ON_RECOVERY,\r\n" + 
            "RESTART_ON_FAILURE,\r\n" + 
            "STEP_TYPE,\r\n" + 
            "TIMEOUT\r\n" + 
            " from " + (dba ? DBA_STEPS_TABLE : ALL_STEPS_TABLE) + 
            "  \n where owner = ? and CHAIN_NAME = ? \n" ;
        return sql;
    } 
    
    /**
     * Rule query keyed by the same owner and chain name; its columns feed SchedulerChainRule
     * properties by name.
     */
    String getRulesSQL(boolean dba) {
        
        String sql = "select\n" + 
            "OWNER," + 
            "\r\n" + 
            "CHAIN_NAME," + 
            "\r\n" + 
            "RULE_OWNER," + 
            "\r\n" +
            "RULE_NAME," + 
            "\r\n" + 
            "CONDITION,\r\n" + 
            "ACTION,\r\n" + 
            "COMMENTS\r\n" + 
            " from " + (dba ? DBA_RULES_TABLE : ALL_RULES_TABLE) + 
            "  \n where owner = ? and CHAIN_NAME = ? \n" ;
        return sql;
    }     
}
