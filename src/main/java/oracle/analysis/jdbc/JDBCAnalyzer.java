/*
 * Analyzes a fact table reached over a JDBC connection, together with candidate dimension tables,
 * and builds a cube description from them. The constructors work out the schema name, the fact
 * table and the dimension-table names through init. analyze then builds the reader and scanner
 * chain and starts a ParallelFactAnalysis. It runs dimension discovery and the per-dimension
 * analyses in getAndAnalyzeDimTableHierarchies, then finalizes the fact cube through
 * finelizeFactAnalyze. The shared fields schemaBrowse, f, savedMatchedList, dimList and relations
 * are filled during analyze, so the getters that read them only return results after analyze has
 * run.
 */
package oracle.analysis.jdbc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Properties;

import oracle.analysis.relational.CubeToDot;
import oracle.analysis.relational.FK;
import oracle.analysis.relational.ParallelCompositeSearch;
import oracle.analysis.relational.ParallelDimAnalysis;
import oracle.analysis.relational.SchemaBrowse;
import oracle.schema.analysis.core.AutoCubeBuild;
import oracle.schema.analysis.core.AutoCubeData;
import oracle.schema.analysis.core.AutoCubeDim;
import oracle.schema.analysis.core.PLSQLAVPackage;
import oracle.schema.analysis.core.TableFormatScanner;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.queryanalysis.Column;
import oracle.schema.analysis.queryanalysis.MiscUtil;
import oracle.schema.analysis.queryanalysis.Schema;
import oracle.schema.analysis.queryanalysis.Table;
import oracle.schema.analysis.readers.UnifiedReader;
import oracle.schema.analysis.upload.ParallelFactAnalysis;
import oracle.schema.analysis.util.GlobalEnv;
import oracle.schema.analysis.util.JDBCScans;
import oracle.schema.analysis.util.JoinString;
import oracle.schema.analysis.util.PropEnv;
import oracle.schema.analysis.util.SQLOperations;

/**
 * One instance serves one fact table; its configuration and resolved names are fixed at
 * construction, and analyze fills the result fields.
 */
public class JDBCAnalyzer {

    /**
     * Instance logger used for progress and timing messages; init and a few status lines use the
     * static AnalysisLogger methods instead.
     */
    AnalysisLogger LOGGER = AnalysisLogger.createLogger(JDBCAnalyzer.class);

    private Connection conn;
    private JdbcReader readerInterface;
    private String factTable;
    private String projectName;
    /**
     * Sum of the PL/SQL error counts of each dimension analysis, added when its FK arrays are
     * copied in the snowflake loop, and reported through getPlqsqlErrCount.
     */
    private int dimPlsqlErrors = 0;
    /**
     * Resolved dimension candidate names after pattern expansion and removal of the fact and the
     * fixed names; an empty array puts analyze into denormalized mode.
     */
    private String dimTableList[];
    private Schema schema;
    /**
     * Set only by the Schema-taking constructors; init then derives the dimension list from the
     * Schema's non-fact tables, and the flag is passed on to multiTableTest.
     */
    private boolean useNewFilter = false;
    /**
     * Set only when the five-argument String[] constructor receives a schema-qualified fact name;
     * analyze() then scans that schema instead of the connection's current one.
     */
    private String schemaToScanName = null;

    public Schema getSchema() {
        return schema;
    }

    
    public void setSchema(Schema schema) {
        this.schema = schema;
    }
    
    
    /**
     * Every join string matched during discovery, including later bloom-filter rounds; each entry
     * becomes an AutoCubeDim and feeds the CubeToDot built in finelizeFactAnalyze.
     */
    private ArrayList<String> savedMatchedList = new ArrayList<String>(); 

    private SchemaBrowse schemaBrowse;

    /**
     * Fact-to-dimension joins kept after filtering in getAndAnalyzeDimTableHierarchies, trimmed to
     * the number actually kept.
     */
    private String factDimJoins[];  

    /**
     * Dimension cubes collected during dimension analysis and handed to the fact cube data as its
     * dimension list.
     */
    private ArrayList<AutoCubeDim> dimList = new ArrayList<AutoCubeDim>();
    
    private CubeToDot cubeToDot = null;
    public ParallelFactAnalysis f = null;
    private JDBCAnalyzerConfig config;
  
    /**
     * Text of fact and dimension relationships; it is only appended to, so a second analyze call
     * adds to the earlier text.
     */
    private String relations = "";
    public PLSQLAVPackage pLSQLResults;
    private String plSqlProducerVersion;
    private String javaProducerVersion;

    /**
     * Best composite key of each composite search, appended to the matched joins when the
     * findCompositeKeys setting is on.
     */
    private  ArrayList<String> matchedCompositJoins = new ArrayList<String>();
    
    /**
     * Uses a default configuration; the fact name is passed as is, so init resolves it within the
     * connection's current schema.
     */
    public JDBCAnalyzer(Connection conn,String factTable, String[] dimTableList, String projectName) throws Exception {
        JDBCAnalyzerConfig conf = new JDBCAnalyzerConfig ();
        init( conn, factTable,  dimTableList , projectName,  conf);
    }// JDBCAnalyzer


    /**
     * The Schema is stored before init so that fillOldFilterFromNew can read it there; the null
     * list is replaced by the Schema's non-fact tables.
     */
    public JDBCAnalyzer(Connection conn, String factTable, Schema dimTableListSchema, String projectName) throws Exception {
        useNewFilter = true;
        JDBCAnalyzerConfig conf = new JDBCAnalyzerConfig ();  
        this.schema = dimTableListSchema;
        init(conn, factTable, null, projectName, conf);
    }// JDBCAnalyzer


    public JDBCAnalyzer(Connection conn, String factTable, String[] dimTableList, String projectName, JDBCAnalyzerConfig conf) throws Exception {
        String schemaName = null; 
        // A qualified name such as SALES.ORDERS yields schema SALES and table ORDERS; the schema
        // goes both to init and to schemaToScanName for analyze().
        if ( factTable.contains(".")){
            schemaToScanName = schemaName = getSchemaFromTableName(factTable);
            factTable  = removeUserFromFact(factTable);
        }//if
        init(conn, schemaName,  factTable, dimTableList, projectName, conf);
    }// JDBCAnalyzer

    public JDBCAnalyzer(Connection conn, String factTable,Schema dimTableListSchema, String projectName, JDBCAnalyzerConfig conf) throws Exception {
        // Passes a null schema name so the delegate derives it from the Schema or the connection.
        this( conn, null,  factTable,dimTableListSchema,  projectName,  conf);
    }// JDBCAnalyzer
    
    public JDBCAnalyzer(Connection conn, String schemaName, String factTable,Schema dimTableListSchema, String projectName, JDBCAnalyzerConfig conf) throws Exception {
        useNewFilter = true;
        this.schema = dimTableListSchema;
        // Schema name fallback: with no Schema it is the connection owner from
        // SQLOperations.getOwner, otherwise the Schema's valid name.
        if ( schemaName == null || schemaName.isEmpty() ){
            schemaName = dimTableListSchema == null ? SQLOperations.getOwner(conn) : dimTableListSchema.getValidName();
        }//if
        // The dimTableList field is still null at this point; init replaces it from the Schema
        // because useNewFilter is true.
        init(conn, schemaName, factTable, dimTableList, projectName, conf);
    }// JDBCAnalyzer
    
    
    /**
     * Delegates with a null user, so the connection's current schema is used.
     */
    private void init(Connection conn, String factTable, String[] dimTableList, String projectName,  JDBCAnalyzerConfig conf) throws Exception {
        init(conn, null, factTable, dimTableList, projectName, conf);
    }// init
    
    
    /**
     * Resolves the fact table by pattern and keeps the first match, throwing when none exists; it
     * then gathers dimension candidates into an ordered set so that overlapping patterns add each
     * name once. A SQLException is only logged, and construction goes on with whatever names were
     * gathered, so the set may be empty.
     */
    private void init(Connection conn, String user, String factTable, String[] dimTableList, String projectName,  JDBCAnalyzerConfig conf) throws Exception {
        LinkedHashSet<String> allList = new LinkedHashSet<String>();
        try {
            DatabaseMetaData dbMetaData = conn.getMetaData();
            // A null or empty user falls back to the schema reported by the connection.
            if ( user == null || user.isEmpty() ){
                user = conn.getSchema();
            }//if
            ArrayList<String> list = JDBCScans.getTableByPattern(user, dbMetaData, factTable);
            if (list.size()==0)
            {
                throw new Exception("Could not find table : "+factTable);
            }// if
            this.factTable = list.get(0);
            AnalysisLogger.logInfo("Analyze " + user + "." + this.factTable);
            // With a Schema filter, any list passed in is replaced by the Schema's non-fact table
            // names, or by null when no Schema is set.
            if ( useNewFilter ) {
                dimTableList = fillOldFilterFromNew();
            }//if
            // Each entry is a pattern for JDBCScans.getTableByPattern, so one entry can add
            // several tables.
            if ( dimTableList != null ) {
                for ( String name : dimTableList)
                {
                    list =  JDBCScans.getTableByPattern(user, dbMetaData, name);
                    allList.addAll(list);
                }//for
            }// if
            else{
                // With no list at all, every table in the schema is a candidate, matched by the
                // "%" pattern.
                list =  JDBCScans.getTableByPattern(user, dbMetaData, "%");
                allList.addAll(list);
            }//else
            // Runs after all patterns are expanded so that the fact table and the fixed names are
            // removed even when a wildcard brought them in.
            removeUnrelatedNames(allList, user);
        }// try
        catch (SQLException e){
             AnalysisLogger.log("ERROR: "+e.getMessage());
        }//catch
        this.projectName = projectName;
        this.dimTableList = new String[allList.size()];
        this.dimTableList=allList.toArray(this.dimTableList);
        this.conn = conn;
        // The connection's auto-commit is changed only when the autoCommit property exists; its
        // value is then read through GlobalEnv.getBoolean.
        String autoCommit = PropEnv.getPropEnv("autoCommit",null);
        if ( autoCommit != null ){
            conn.setAutoCommit(GlobalEnv.getBoolean("autoCommit"));
        }//if 
        System.out.println("Connection autoCommit=" + conn.getAutoCommit() );
        this.config = conf;
        // Prints the global environment with each ", " separator turned into a line break.
        System.out.println(GlobalEnv.string().replace(", ",",\n "));
    }//Init
    
    
    /**
     * Removes exact names only and ignores names not in the set; the view name is built from the
     * schema, for example SALES gives SALES_AVVIEW.
     */
    private void removeUnrelatedNames(LinkedHashSet<String> allList, String user){
        allList.remove(factTable);
        allList.remove(user+"_AVVIEW");
        allList.remove("QRY_ANALYSIS");
        allList.remove("QRY_ANALYSIS_BKP");
        allList.remove("LOG_AVJSON_OUTPUT");
        allList.remove("TKHCS_LOG_BASE_VIEW");
        allList.remove("TKHCS_LOG_DIAG_LOG_EXT_VIEW");
        allList.remove("TKHCS_LOG_LASTSESS_VIEW");
        allList.remove("TKHCS_LOG_CURRSESS_VIEW");
        allList.remove("TKHCS_LOG_CURRSESS_LASTLOG_VIEW");
        allList.remove("TKHCS_LOG_VIEW");
        allList.remove("_INSIGHT_AV_VALIDATION_LOG");
    }//removeUnrelatedNames

    
    /**
     * Returns null when no Schema is set, which init treats as "scan all tables". The array is
     * sized for every table and then trimmed: with 5 tables of which 1 is a fact, 4 names are kept
     * and copied into an array of length 4.
     */
    private String[] fillOldFilterFromNew(){
        if ( schema == null ){
            return null;
        }//if
        int numOfTables = schema.getTables().size();
        String res[] = new String[numOfTables];
        int cnt = 0; 
        for ( Table tab : schema.getTables()){
            if ( tab.isFact() == false ){
                res[cnt++] = tab.getName();
            }//if
        }//for
        if ( cnt < numOfTables ){
            String[] tmp = new String[cnt];
            System.arraycopy(res, 0, tmp, 0, cnt);
            res = tmp;
        }//if
        return res;
    } // fillOldFilterFromNew
    
    
    /**
     * Returns 0 until analyze has created the PL/SQL package, even if dimension errors were
     * counted; otherwise it adds the package's count to the dimension errors.
     */
    public int getPlqsqlErrCount() {
        if (pLSQLResults != null) {
            return pLSQLResults.getPlsqlErrorCounter() + dimPlsqlErrors;
        }//if
        return 0;
    } // getPlqsqlErrCount

    
    /**
     * Reads project.properties from the classpath root; the long form puts the property key in
     * front. On an IOException the error text is returned in place of the version.
     */
    public static String getVersion(boolean longVersion) {
        String retVal = "";
        if (longVersion) {
            retVal += "com.oracle.analysis.analysisjdbc.version = ";
        }
        Properties properties = new Properties(); 
        try { 
            properties.load(JDBCAnalyzer.class.getResourceAsStream("/project.properties")); 
            retVal += properties.getProperty("com.oracle.analysis.analysisjdbc.version"); 
        }
        catch ( IOException e ) { 
            retVal += "ERR: Could not read analysisjdbc jar version: " +e.getMessage() ; 
        }// try
        return retVal;
    }// getVersion
    
    public String getShortVersionNonStatic ()
    {
        return getVersion( false );
    }

    /**
     * A schema taken from a qualified fact name takes precedence over the connection's current
     * schema.
     */
    public String analyze() throws SQLException {
        return analyze( schemaToScanName == null ? conn.getSchema() : schemaToScanName );
    }//analyze

    
    public String analyze( String user) throws SQLException  {
        return analyze( user, "NoProgressIndicatorPassed" );
    }//analyze
    
    
    /**
     * Builds the fact reader and analysis, runs dimension discovery and analysis, and finalizes
     * the cube. It returns the version header plus the printed cube, or null when the connection
     * was closed during dimension analysis. Elapsed time is logged in seconds.
     */
    public String analyze( String user, String progressIndicatorName ) throws SQLException {
        
        long startTime = System.nanoTime();
        // Quoted names keep their case
        if ( user != null ){
            if ( user.contains ("\"")){
            
            }else{
                // Unquoted names are upper-cased to match the catalog form, while names containing
                // a double quote are left as given.
                user = user.toUpperCase();
            }//else
        }//if
        String resultsText = "[ Java analysis version " + getVersion( true) + "]\n";
        javaProducerVersion = getVersion( false);

        // The version header records whether PL/SQL or Java analysis is used, and which PL/SQL
        // package version is present.
        if ( GlobalEnv.getUsePLSQL() ) {
            plSqlProducerVersion = PLSQLAVPackage.getVersion( conn );
            resultsText += "[ Using PLSQL analysis " + plSqlProducerVersion + "]\n";
        }//if
        else
        {
            resultsText += " [ Using Java analysis ]\n";
        }//else

        try {
            // The PL/SQL package is created when any of the three PL/SQL settings is on; otherwise
            // pLSQLResults stays null and null is passed to the reader and the analyses.
            if ( GlobalEnv.usePLSQL4O2M || GlobalEnv.usePLSQL4FKPK || GlobalEnv.getUsePLSQL() ) {
                pLSQLResults = new PLSQLAVPackage( conn, projectName);
                pLSQLResults.setProgressIndicatorName( progressIndicatorName );
            }//if
            // The fact query is qualified with the schema only when one is known.
            String query = "select * from "+ ( user != null && !user.isEmpty() ? user + "." : "" ) + factTable;
            // When the Schema lists the fact table, only its columns are selected; for example
            // columns A and B give "select A,B from SALES.ORDERS", and a table with no columns
            // falls back to *.
            if ( schema != null ){
                Table table = schema.getTable( factTable );
                if ( table != null ){
                    String columnList = "";
                    for ( Column column : table.getColumns()){
                        columnList += (columnList.isEmpty() ? "" : ",")+ column.getValidName();
                    }//for
                    if ( columnList.isEmpty() ){
                        columnList = "*";
                    }//if
                    query =  "select "+ columnList + " from "+ ( user != null && !user.isEmpty() ? user + "." : "" )+ factTable;
                }//if
            }//if  
            readerInterface = new JdbcReader( query , conn , pLSQLResults);

            // The reader gets the Schema, which may be null, before the UnifiedReader and the
            // scanner wrap it.
            readerInterface.setSchema(schema);
            UnifiedReader reader = new UnifiedReader(readerInterface);
            TableFormatScanner scan = new TableFormatScanner( reader );

            // Denormalized mode applies only to an empty array; a non-empty list runs normal
            // dimension discovery.
            boolean denormalizedMode = dimTableList != null && dimTableList.length == 0;
            f = new ParallelFactAnalysis(reader, scan, factTable, "discoverDimensionTables", denormalizedMode, pLSQLResults);
           
            schemaBrowse = new SchemaBrowse(f, conn, projectName, user);
            // The same accuracy, fact/dimension ratio and always-allowed row settings go to both
            // the schema browser data and the fact analysis, so both judge tables alike.
            schemaBrowse.data.setAccuracy( config.getAccuracy() );
            schemaBrowse.data.setFactDimRatio( config.getFactDimRatio() );
            schemaBrowse.data.setDimAlwaysAllowedRows( config.getDimAlwaysAllowedRows());
            schemaBrowse.setEmptyDimList( denormalizedMode);
            f.setFactDimRatio( config.getFactDimRatio() );
            f.setAccuracy( config.getAccuracy() );
            f.setDimAlwaysAllowedRows( config.getDimAlwaysAllowedRows());

            // The fact row count is stored in the shared rowCounts map so that dimension analysis
            // can compare against it.
            f.factTableRowCount = reader.getRowCount(); 
            schemaBrowse.data.rowCounts.put(factTable, f.factTableRowCount);
                
            LOGGER.log("f.factTableRowCount="+schemaBrowse.data.rowCounts.get(factTable)+" " + factTable);
            // Clears joins saved by an earlier analyze call so that the cube built from
            // savedMatchedList covers only this run.
            if(savedMatchedList!=null && !savedMatchedList.isEmpty()) {
                savedMatchedList.clear();
            }//if
            // The fact analysis is started before dimension discovery; its cube data is then
            // completed with the dimension list and finalized.
            f.start();
            getAndAnalyzeDimTableHierarchies( pLSQLResults );
            // A connection closed during dimension analysis ends the run with null and skips
            // finalization.
            if ( conn.isClosed() ) return null;
            f.autoCubeData.autoCubeDimList = dimList;
             
            finelizeFactAnalyze(f.autoCubeData, f.factTableRowCount);
            // Adds the fact table's relationships after the dimension relationships added during
            // dimension analysis.
            relations += "Fact Table:" + f.getFactTable() + "\n" + "" + f.analyzeExcel.allRelationships(f.autoCubeBuild);
            resultsText += f.autoCubeBuild.printCube(false, config.isDuplicateDimensions());
        }// try
        catch (SQLException e) {
            try {
                // The reader is finished before the original SQLException is rethrown; if
                // finishing fails, that failure is only logged and the original is still thrown.
                readerInterface.finish();
            }// try
            catch ( Exception e1 ){
                LOGGER.logError("Failed finish:" + e1.getMessage());
                throw e;
            }//catch
            throw e;
        }// catch
        catch(Exception e ){
            LOGGER.logError(e.getMessage());
            e.printStackTrace();
            // Other failures are logged and rethrown as a SQLException whose message carries the
            // analysis version.
            String errWithVersion = e.getMessage() + " [ Java analysis version " + JDBCAnalyzer.getVersion(true) + "]";
            throw  new SQLException(errWithVersion, e);
        }//catch
        LOGGER.log("Total Analysis Time:"+((System.nanoTime()-startTime)/1e9));
        return resultsText;
    }// analyze


    /**
     * Discovers fact-to-dimension joins, starts one ParallelDimAnalysis per new join, and in
     * snowflake mode repeats discovery with bloom-filter checks until no new joins appear. It then
     * turns the results into AutoCubeDim entries, regenerates the fact cube data with the joined
     * fact columns, and writes the CubeToDot output.
     */
    private void getAndAnalyzeDimTableHierarchies( PLSQLAVPackage pLSQLResults) throws Exception  {
        AutoCubeBuild autoCubeBuildArray[] = null;
        boolean foundDimTables = false;
        String matched[] = null;
        ArrayList<String> matchedList = new ArrayList<String>();

        // In empty-dimension mode the fact table is first tested on its own before the multi-table
        // test.
        if ( schemaBrowse.data.getEmptyDimList()){
            schemaBrowse.noTableTest(new String[]{factTable});
        }//if
        // The reader must be set on the shared data before multiTableTest, which takes the
        // dimension candidates from dimTableList and the Schema.
        schemaBrowse.data.setReaderInterface(this.readerInterface);
        // DIM DISCOVERY
        matched = schemaBrowse.multiTableTest(new String[]{factTable},
                dimTableList, schema, useNewFilter, pLSQLResults);
        // A null result ends dimension analysis, leaving dimList empty and the relations text
        // unchanged.
        if (matched == null)
            return;
        // If no dimension tables, then we are missing intel
        if (matched.length == 0) {
            // Zero matches switches to empty-dimension mode, and the fact table is tested alone.
            schemaBrowse.data.setEmptyDimList(true);
            schemaBrowse.noTableTest(new String[]{factTable});            
        }//if
        long st2 = System.nanoTime();
        ArrayList<ParallelDimAnalysis> dimAnalysis = new ArrayList<ParallelDimAnalysis>();
        ArrayList<ParallelCompositeSearch> compositeKeyList = null ;
      // Composite Search
        if ( GlobalEnv.getBoolean("findCompositeKeys")  ){
            // Each composite search contributes its best key, which is later treated as a join
            // alongside the single-column matches.
            compositeKeyList =  schemaBrowse.findCompositeKeys();
            for ( int i = 0 ; i < compositeKeyList.size() ; i++){
                matchedCompositJoins.add(compositeKeyList.get(i).getBestCompositeKey());
            }//for
        }

        for(String str : matched) {
            matchedList.add(str);
        }//for
        
        matchedList.addAll(matchedCompositJoins);
        
        
        savedMatchedList.addAll(matchedList);
        
        // A join is kept when its FK was in the original list, or otherwise only when it is
        // composite; with both PL/SQL FK/PK settings on, no join is kept. Unused slots are
        // trimmed, so 5 joins with 3 kept give an array of length 3.
        factDimJoins = new String[matchedList.size()];
        int ndx = 0;
        for ( String str : matchedList ){
            if ( str != null && str.isEmpty() == false  ){
                FK fk = getFkByJoin ( schemaBrowse.data.fk , str );
                if ( GlobalEnv.usePLSQL4FKPK && GlobalEnv.usePLSQL4FKPKDEBUG ){
                    // Do nothing , just ignore non PLSQL joins.
                }else if ( fk != null && fk.wasNotInOriginalList == false ){
                    //   If it is a join one to one or many to 1 , which we can use plsql to one. Take it out. , no plsql add it.
                    factDimJoins[ndx++] = str;
                }else{
                    // Only if it is composing FK
                    if ( JoinString.isCompositeJoin(str) ){
                        factDimJoins[ndx++] = str;
                    }//if
                }//else
            }//if
        }//for
        if ( factDimJoins.length > ndx ){
            factDimJoins = Arrays.copyOf(factDimJoins, ndx);
        }//if
        /*
         *  If table has FK and or multi value FKs
         */
        while (matchedList != null && matchedList.size() > 0) {
            foundDimTables = true;
            // Reset each pass; it becomes false only when snowflake analysis is on and a newly
            // added analysis was not skipped.
            boolean finishedDimTables = true;
            /*
             * Create a Thread for each table, as they may take time.
             */
            for (String str : matchedList) {
                // Joins already handled, by exact text or by the same dimension column, are not
                // analyzed again.
                if (!dimensionTableInList(str, dimAnalysis)) {
                    /*
                     * dim connect to fact Dim connect to more than one fact
                     */
                    ParallelDimAnalysis da = new ParallelDimAnalysis(str , "", schemaBrowse.data);
                    if ( pLSQLResults != null ) da.setProgressIndicatorName( pLSQLResults.getProgressIndicatorName() );
                    da.start();
                    if ( da.skip == false ){
                        finishedDimTables = !schemaBrowse.data.analyzeSnowFlake;
                        dimAnalysis.add(da);
                    }//if
                }//if
            }//for
            if ( finishedDimTables == false ) {
               // One size estimate per pass bounds which FK names and column ids are copied from
               // each dimension.
               long estMaxSize = schemaBrowse.estimateMaxDimSizeForAV();
               for ( ParallelDimAnalysis da : dimAnalysis ) {
                   // wasCopied keeps an analysis from being joined and copied again in later
                   // passes, which would also add its error count twice.
                   if ( da.wasCopied ) continue;
                   da.join();
                   if ( da.getAutoCubeBuild() == null ){
                       continue;
                   } // if
                   schemaBrowse.copyAndShrinkFKArrays( da.dimTable , da.autoCubeBuild.getFKNames(!schemaBrowse.data.analyzeSnowFlake , estMaxSize),
                                                                     da.autoCubeBuild.getFKColId(!schemaBrowse.data.analyzeSnowFlake , estMaxSize));
     
                   dimPlsqlErrors += da.getPlqsqlErrCount();
                   da.wasCopied = true;
               }//for
               // The bloom-filter check returns the next round of joins; the current round is
               // saved first, and empty results are dropped.
               String[] res = schemaBrowse.checkAllFKColumnWithBloomFilter();
               savedMatchedList.addAll(matchedList);
               matchedList.clear();
               for ( String str : res ){
                   if ( str != null && str.isEmpty() == false ){
                       matchedList.add(str);
                   }//if
               }//for
            }// if
            else {
                for (ParallelDimAnalysis da : dimAnalysis) {
                    // All threads are joined before their results are read below.
                    da.join();
                }// for
                break;
            }// else
        }// while

        // TODO - do we need a fk name query to list,
        // to query the data for the dim, with all the fks???
        int counter = 0;
        // Sized by saved matches; only joins with a usable analysis fill it, in order.
        autoCubeBuildArray = new AutoCubeBuild[savedMatchedList.size()];
        // Dimension relationships are appended in sorted table order, using the first analysis
        // found for each table.
        ArrayList<String> sortedDimNames = new ArrayList<String>();
        for (ParallelDimAnalysis da : dimAnalysis) {
            if ( da != null && da.dimTable != null && sortedDimNames.contains(da.dimTable) == false ) {
                sortedDimNames.add(da.dimTable);
            }//if
        }//for
        Collections.sort(sortedDimNames);
        for (String dimTable : sortedDimNames) {
            for (ParallelDimAnalysis da : dimAnalysis) {
                if (da != null && da.dimTable != null && dimTable.equals(da.dimTable)) {
                    relations += "Dim Table:" + dimTable + "\n" + da.relations;
                    break;
                }//if
            }//for
        }//for
        // For each saved join, looks up the fact column ids and the analysis that produced its
        // dimension; the timing covers only that lookup.
        for ( String realFK : savedMatchedList ){
            if ( realFK != null && realFK.isEmpty() == false ){
                int [] colId = getFkColIdByJoin ( schemaBrowse.data.fk, realFK );
                long st = System.nanoTime();
                ParallelDimAnalysis da = getDimAnalysisFromDimJoin(realFK, dimAnalysis);
                AutoCubeBuild ab = da == null ? null : da.getAutoCubeBuild();
                st = System.nanoTime() - st;
                if ( ab != null ){
                    // The dimension query is the cleaned query stored for the dimension's table
                    // name, and it can be null if none was stored.
                    String query = schemaBrowse.data.cleanQuery.get(ab.autoCubeData.getTableName());
                    AutoCubeDim autoCubeDim = new AutoCubeDim(ab.autoCubeData , realFK , colId, query );
                    dimList.add(autoCubeDim);
                    autoCubeBuildArray[counter++] = ab;
                    LOGGER.log(realFK);
                    LOGGER.log(ab.printCube(false));
                    LOGGER.log("Execution Time: " + st / 1000000 + " ms");
                }//if
            }//if
        }//for
        // If SnowFlake
        if ( schemaBrowse.data.analyzeSnowFlake ){
            // In snowflake mode dimList is rebuilt with one entry per analysis that has a cube,
            // using each analysis's own join, a placeholder column id of 0 and an empty query.
            int dummy[] = new int[] {0};
            dimList.clear();
            for ( ParallelDimAnalysis da : dimAnalysis ){
                if ( da.getAutoCubeBuild() == null ) continue;
                AutoCubeDim acd = new AutoCubeDim(da.autoCubeBuild.autoCubeData , da.dimJoin , dummy , "" );
                dimList.add(acd);
            }//for
        }//if
        // Collects the fact-side columns of every analysis join; the fact cube data is regenerated
        // from them under the attributes-as-attributes mode, and the previous mode is restored
        // afterwards.
        ArrayList<String> fKList = new ArrayList<String>();
        for ( ParallelDimAnalysis da : dimAnalysis ) {
            String join = da.dimJoin;
            for ( String name : JoinString.getColumn1s(join) ){
                fKList.add(name);
            }//for
        }//for
        if ( fKList.size() > 0 ){
            AutoCubeData.DimDesignationMode tmp = f.autoCubeData.dimDesignationMode;
            f.autoCubeData.dimDesignationMode = AutoCubeData.DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS;
            f.autoCubeData.generateCubeData(fKList);
            f.autoCubeData.dimDesignationMode = tmp;
        }// if
        LOGGER.log("analyzeDim loop Execution Time: " + (System.nanoTime() - st2) / 1000000 + " ms");
        if(schemaBrowse.data.bf != null) {
            // The bloom filter memory size is divided by 1,000,000 for the MB figure.
            LOGGER.log("Bloom filter size [MB]" + schemaBrowse.data.bf.bloomMemSize()/1000000);
        }// if
        CubeToDot.displayInfoStatistics(schemaBrowse.data);
        String resultsText = null;
        // This graph uses the joins left from the last discovery round, while finelizeFactAnalyze
        // later builds one from savedMatchedList.
        cubeToDot = new CubeToDot(f.autoCubeData, schemaBrowse.data, matchedList);
        if (cubeToDot != null) {
            resultsText = cubeToDot.toString();;
            CubeToDot.toUserFile(schemaBrowse.data, resultsText); 
            CubeToDot.displyInBrowser(resultsText);
        }//if
        // A status message is logged only when no dimension tables were found outside
        // empty-dimension mode; missing primary keys are reported before missing FK-to-PK links.
        if ((schemaBrowse.data.PKColumnCount <= 0) && !foundDimTables&& !schemaBrowse.data.getEmptyDimList()){
            LOGGER.logInfo("No Primary Keys found in Schema tables");
        }//if
        else if ((schemaBrowse.data.tableList.size() > 1) && !foundDimTables  && !schemaBrowse.data.getEmptyDimList() && !schemaBrowse.data.analyzeSnowFlake){
            LOGGER.logInfo( "No Foreign Key to Primary Keys relationships found" );
        }// if
    }

    /**
     * True when an analysis matches the join exactly or by its dimension-side table and column.
     */
    private boolean dimensionTableInList(String colFactDim, ArrayList<ParallelDimAnalysis> dimAnalysis) {
        if ( getDimAnalysisFromDimJoin( colFactDim, dimAnalysis) != null ){
            return true;
        }//if
        return false;
    }//dimensionTableInList

    
    /**
     * Finds the fact column ids of a join among FKs of the join's fact table. Position 0 is set
     * for the first column, and position 1 only when the join has exactly two fact columns;
     * positions with no matching FK stay 0.
     */
    private int[] getFkColIdByJoin(FK fkList[] , final String dimJoin ){
        String factColumnNames[] = JoinString.getColumn1s( dimJoin );
        String factTableName = JoinString.getTable1(dimJoin);
        int res[] = new int[factColumnNames.length];
        for ( FK fk : fkList ){
            if ( fk != null && fk.FKTableName.equals(factTableName)){
                if ( fk.FKColumnName.equals(factColumnNames[0])){
                    res[0] = fk.FKColumnId;
                }//if
                if ( factColumnNames.length == 2 && fk.FKColumnName.equals(factColumnNames[1])){
                    res[1] = fk.FKColumnId;
                }//if
            }//if
        }//for 
        return res;
    }//getFkColIdByJoin
    
    /**
     * Returns the first FK whose "table.column=" prefix starts the join; for example
     * ORDERS.CUST_ID=CUSTOMERS.ID matches the FK with table ORDERS and column CUST_ID. Returns
     * null when none matches.
     */
    private FK getFkByJoin(FK fkList[] , final String dimJoin ){
        for ( FK fk : fkList ){
            if ( fk != null ){
                if ( dimJoin.startsWith(fk.FKTableName + "." + fk.FKColumnName + "=")){
                    return fk;
                }//if
            }//if
        }//for 
        return null;
    }//getFkByJoin

    
    /**
     * Tries an exact join match first, then any analysis whose join ends in the same dimension
     * table and column. For example, "=CUSTOMERS.ID" or ".CUSTOMERS.ID" at the end of the join
     * matches a join to CUSTOMERS.ID.
     */
    private ParallelDimAnalysis getDimAnalysisFromDimJoin( String dimJoin , ArrayList<ParallelDimAnalysis> dimAnalysis){
        String tableColumnName = JoinString.getTable2(dimJoin) + "." + JoinString.getColumn2(dimJoin);
        for (ParallelDimAnalysis da : dimAnalysis) {
            if ( da != null && da.dimJoin != null ){
                if ( dimJoin.equals(da.dimJoin) ){
                    return da;
                }//if
            }//if
        }//for
        for (ParallelDimAnalysis da : dimAnalysis) {
            if ( da != null && da.dimJoin != null ){
                if ( da.dimJoin.endsWith("=" + tableColumnName) || da.dimJoin.endsWith("." + tableColumnName) ){
                    return da;
                }//if
            }//if
        }//for
        return null;
    }
    
    public String getRelations() {
        return relations;
    }// getRelations

    /**
     * Sets the table name before the query is generated, then restructures and renames columns
     * before the cube build is read. It throws when no build exists, noting an apparently empty
     * table when rowCount is 0. The output graph is built from all saved joins, and the PL/SQL
     * error count is stored on CubeToDot before the text is produced.
     */
    private void finelizeFactAnalyze(AutoCubeData autoCubeData, long rowCount) throws Exception {
        autoCubeData.supportOAV = schemaBrowse.data.supportOAV;
        autoCubeData.setTableName(factTable);
        autoCubeData.generateQuery();
        autoCubeData.resturcturEFKCWithNonFKC();
        autoCubeData.fixDuplicateNames();
        String resultsText = "Analysis failed - structures not found" + (rowCount == 0 ? " - table looks empty" : "");
        AutoCubeBuild autoCubeBuild = autoCubeData.autoCubeBuild;
        if (autoCubeBuild==null && autoCubeData!=null) 
        {
            autoCubeBuild = autoCubeData.autoCubeBuild;
        }//if
        if (autoCubeBuild==null)
        {
            throw new Exception(resultsText);
        }// if
        resultsText = autoCubeBuild.printCube(false);
        LOGGER.log(resultsText);
        
        if ( autoCubeBuild != null && autoCubeBuild.autoCubeData != null){
            this.cubeToDot = new CubeToDot(autoCubeBuild.autoCubeData, schemaBrowse.data, savedMatchedList);
            CubeToDot.plsqlErrors = getPlqsqlErrCount();
            resultsText = this.cubeToDot.toString();
        }//if
        
        CubeToDot.toUserFile(schemaBrowse.data, resultsText);
        LOGGER.log("===>>>\n\n"+resultsText+"\n<<<===\n");
        CubeToDot.displyInBrowser(resultsText);
    }

    public SchemaBrowse getSchemaBrowse() {
        return schemaBrowse;
    }// getSchemaBrowse

    
    /**
     * Valid only after analyze has created the fact analysis.
     */
    public AutoCubeData getAutoCubeData() {
        return f.autoCubeData;
    }// getAutoCubeData
    
    
    /**
     * Null until analyze has run dimension discovery.
     */
    public String[] getFactDimJoins() {
        return factDimJoins;
    }// getFactDimJoins

    
    public String getPlSqlProducerVersion() {
        return plSqlProducerVersion;
    }// getPlSqlProducerVersion


    public String getJavaProducerVersion() {
        return javaProducerVersion;
    }// getJavaProducerVersion

    
    public JDBCAnalyzerConfig getConfig() {
        return config;
    }// getConfig

    /**
     * Only a dot found after the first character yields a prefix; for example SALES.ORDERS gives
     * SALES, while no dot or a leading dot gives null.
     */
    private String getSchemaFromTableName(String tableName) {
        int ind = MiscUtil.indexOf(0, tableName, ".");
        String user = null;
        if    (ind>0) {
            user = tableName.substring(0,ind);
        }// if
        return user;
    }// getSchemaFromTableName

    
    /**
     * Drops the schema prefix and its dot, so SALES.ORDERS becomes ORDERS; names without a prefix
     * are returned unchanged.
     */
    private String removeUserFromFact(String factTable) {
        String fUser = getSchemaFromTableName(factTable);
        if ( fUser != null && fUser.isEmpty() == false ){
            factTable = factTable.substring(fUser.length()+1);
        }// if
        return factTable;
    }// removeUserFromFact
    
}//class JDBCAnalyzer
