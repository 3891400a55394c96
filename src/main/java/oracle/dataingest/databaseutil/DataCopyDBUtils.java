/*
 * Carries out data-ingest steps on an Oracle target schema that reaches a source database over a
 * database link. The steps are existence and privilege checks against dictionary views; DDL for
 * tables, views, synonyms, constraints and error-log tables; INSERT ... SELECT and MERGE copies;
 * and lookups of remote NLS settings and table sizes. All instance methods share one connection,
 * and many report progress to an EnQueue, which also receives the SQL text through
 * logCopySourceSql. In preview SQL mode most statements are logged but not executed, and preview
 * tables carry the ADP$LOG$ prefix. SQL failures are mostly rethrown as ADPDIRunTimeException, and
 * static helpers quote identifiers and cut names to 128 UTF-8 bytes.
 */
package oracle.dataingest.databaseutil;

import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dataingest.messagequeue.EnQueue;
import oracle.dataingest.messagequeue.MessagesAndParameters.NameValuePair;
import oracle.dataingest.metadata.model.CloudDatabaseLink;
import oracle.dataingest.metadata.model.TableConstraint;
import oracle.dataingest.metadata.model.TableDetails;
import oracle.dataingest.model.ADPDIRunTimeException;
import oracle.dataingest.model.SourceFilter;
import oracle.dataingest.model.SourceObject;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleStatement;

/**
 * DataCopyDBUtils encapsulates the logic for methods that interact with
 * the target schema and the remote database
 *
 */

public class DataCopyDBUtils {

    
    /**
     * Connection to the target schema used by every instance method. The copy and merge methods
     * commit on it, and remote objects are reached only through database-link suffixes added to
     * the SQL that runs here.
     */
    private final OracleConnection conn;
    /**
     * Sink for progress messages and for the SQL log. Only checkIfTargetTableExists and
     * getNLSParameterValues guard against it being null, so methods that call it without a check,
     * such as the copy, create, drop and truncate methods, need a non-null instance.
     */
    private final EnQueue enQueue;
    /**
     * Link used to reach remote dictionary views in checkIfSourceTableExists and
     * getNLSParameterValues. The copy and merge methods take their own link argument instead, and
     * the size and partition lookups build a link from the source object's link name.
     */
    private final CloudDatabaseLink cloudDBLink;
    /**
     * Prepended to a target table name to name that table's DML error-log table. dropTable also
     * uses it to recognise error-log tables in preview mode.
     */
    private final String errorLogTablePrefix;


    /**
     * Privilege selectors for checkIfUserHasDatabasePrivilege; any other value is treated like
     * CREATE_DATABASE_LINK.
     */
    public final static int CREATE_DATABASE_LINK = 1;
    public final static int CREATE_VIEW = 2;

    /**
     * Prefix that createTable and dropTable give to target tables in preview SQL mode; the
     * prefixed name is then cut to 128 UTF-8 bytes.
     */
    public final static String PREFIX_TEMP_TARGET_TABLE_NAME =
                                    "ADP$LOG$";
    /**
     * Scope keywords for checkIfTargetTableExists, matched ignoring case. Each one except
     * SYNONYM_OBJECTS_ONLY selects its own dictionary query, and an unmatched scope raises
     * ADPDIRunTimeException.
     */
    public final static String ALL_TABLE_NAMESPACE_OBJECTS =
                                    "all_table_namespace_objects";
    public final static String TABLE_OBJECTS_ONLY =
                                    "table_objects_only";
    public final static String SYNONYM_OBJECTS_ONLY =
                                    "synonym_objects_only";
    public final static String ALL_OBJECTS_BESIDES_TABLES =
                                    "all_objects_besides_tables";
    public final static String ALL_OBJECTS_BESIDES_VIEWS =
                                    "all_objects_besides_views";


    // The following constants specify names in enqueued messages.
    private static final String ERROR_MSG_NAME_STR = "errorMsg";
    private static final String TABLE_NAME_STR = "tableName";
    private static final String TARGET_TABLE_NAME_STR = "targetTableName";


    /**
     * Keeps the collaborators that the instance methods share; nothing is queried at construction.
     */
    public DataCopyDBUtils(OracleConnection conn, EnQueue enQueue, 
                           CloudDatabaseLink cloudDBLink,
                           String errorLogTablePrefix, Log ordsLogger) {
        this.conn = conn;
        this.enQueue = enQueue;
        this.cloudDBLink = cloudDBLink;
        this.errorLogTablePrefix = errorLogTablePrefix;
    }

    public DataCopyDBUtils(OracleConnection conn, EnQueue enQueue,
                           String errorLogTablePrefix, Log ordsLogger) {
        this.conn = conn;
        this.enQueue = enQueue;
        // Callers that supply no database link get a link object built from an empty name.
        this.cloudDBLink = new CloudDatabaseLink("");
        this.errorLogTablePrefix = errorLogTablePrefix;
        
    }
    

    /**
     * Runs the ADD CONSTRAINT DDL of each constraint against the target table, in list order. Each
     * statement is prepared even in preview mode but executed only outside it, and both paths log
     * the message and the DDL text. The first SQLException stops the loop and is wrapped with a
     * false flag, unlike the other methods here, so constraints already added stay in place. An
     * empty list does nothing.
     */
    public void addTargetTableConstraints(SourceObject tableObj, 
                                 List<TableConstraint> constraints) 
                                 throws ADPDIRunTimeException {

        String alterSQL = "";
        boolean previewSQLMode = tableObj.isPreviewSQLMode();

        for (TableConstraint constraint : constraints) {

            // The DDL text comes from the constraint object, with the target object name supplied
            // here.
            alterSQL = constraint.getAlterTableAddConstraintDDL(
                                tableObj.getTargetObjectName());

            try (OraclePreparedStatement alterStmt =
                 (OraclePreparedStatement)conn.prepareStatement(alterSQL);) {

                if (!previewSQLMode) {
                    alterStmt.executeUpdate();
                }
                enQueue.
                    logCopySourceMessage(tableObj,
                            "adpdcu.ADPDCU_WT_INFO_ADDING_CONSTRAINT_DEFINITION",
                            new NameValuePair[] {
                                new NameValuePair("alterSQL",
                                alterSQL)
                            });
                // The SQL log is keyed by owner.name of the source object, the same key the other
                // methods use.
                enQueue.logCopySourceSql(tableObj.getOwner() + "." 
                                         + tableObj.getName(), alterSQL);
        
            }
            catch (SQLException se) {
                String errorMsg =
                    "Data Ingest: SQL Exception occurred in " +
                    "addTargetTableConstraints, " +
                    "error is " + se.getLocalizedMessage();
                ADPDIRunTimeException adpdiRunTimeException =
                    new ADPDIRunTimeException(errorMsg, se, false);
                throw adpdiRunTimeException;
            }
        }
    }

    /**
     * Reports whether the error-log table of this target holds at least one row. The name is
     * errorLogTablePrefix plus the target name, cut to 128 UTF-8 bytes just as
     * recreateDataLoadingErrorLogTable cuts it, so both methods resolve to the same table. A
     * missing error table yields false without being queried.
     */
    public boolean checkIfAnyDataErrors(SourceObject tableObj) 
            throws ADPDIRunTimeException {

        boolean ret = false;
        String tableName = tableObj.getTargetObjectName();
        String errTableName =  errorLogTablePrefix + tableName;
        String errorTableName;
        String sql;
        int maxByteLen = 128;
        Charset charset = Charset.forName("UTF-8");

        // Table and column names can't be more than maxByteLen bytes
        // long in Oracle
         if (errTableName.getBytes(charset).length > maxByteLen) {
             // Truncation works on the unquoted name. Quotes are added only after the existence
             // check, because that check compares the raw name exactly under binary collation.
             errTableName = getTruncatedMultiByteString(errTableName,
                                                          maxByteLen);
        }

        // The existence check uses TABLE_OBJECTS_ONLY, so a view or other object with the same
        // name does not count.
        boolean exists = checkIfTargetTableExists(
                tableObj, errTableName, TABLE_OBJECTS_ONLY);

        errorTableName = DataCopyDBUtils.enquoteName(conn,
                errTableName);
        // ROWNUM < 2 stops the scan after one row, so the count is 0 or 1 and a large error table
        // is not counted in full.
        sql = "SELECT COUNT(*) errors_found FROM " + errorTableName +
            " WHERE ROWNUM < 2";

        if (exists) {

                try (OraclePreparedStatement targetStmt = 
                     (OraclePreparedStatement)conn.prepareStatement(sql);) {
                    
                    try (OracleResultSet rs =
                         (OracleResultSet)targetStmt.executeQuery();) {
                        int resultCount;

                        // COUNT(*) yields a single row, and any positive value there marks errors
                        // as found.
                        while (rs.next()) {
                            resultCount = rs.getInt(1);
                            if (resultCount > 0) {
                                ret = true;
                            }
                        }
                    }
                }
                catch (SQLException se) {
                    String errorMsg = "Data Ingest: SQL Exception occurred " +
                        "in checkIfAnyDataErrors, " +
                        "error is " + se.getLocalizedMessage();
                    ADPDIRunTimeException adpdiRunTimeException =
                        new ADPDIRunTimeException(errorMsg, se, true);
                    throw adpdiRunTimeException;
                }

        }

        return ret;
    }

    /**
     * Counts links of exactly this name in USER_DB_LINKS, using binary collation, so the case must
     * match the stored link name.
     */
    public boolean checkIfDatabaseLinkExists(String databaseLinkName)
                throws ADPDIRunTimeException {

        // The initial true is always replaced, because a COUNT(*) query returns exactly one row.
        boolean ret = true;
        // The opt_param hint sets the container_data optimizer parameter for this statement only;
        // the same hint recurs on most dictionary queries in this class.
        String sql = ("select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ " +
            " count(*) link_count from SYS.USER_DB_LINKS " +
            " where db_link COLLATE BINARY = ? COLLATE BINARY");
        
        try (OraclePreparedStatement sourceStmt = 
             (OraclePreparedStatement)conn.prepareStatement(sql);) {
            sourceStmt.setString(1, databaseLinkName);

            try (OracleResultSet rs =
                 (OracleResultSet)sourceStmt.executeQuery();) {

                while (rs.next()) {

                    int resultCount = rs.getInt("link_count");
                    if (resultCount > 0) {
                            ret = true;
                    }
                    else {
                            ret = false;
                    }
                }
            }         
        }
        catch (SQLException se) {
            String errorMsg = "Data Ingest: SQL Exception occurred in " +
                "checkIfDatabaseLinkExists," +
                " error is " + se.getLocalizedMessage();
            ADPDIRunTimeException adpdiRunTimeException =
                new ADPDIRunTimeException(errorMsg, se, true);
            throw adpdiRunTimeException;

        }
        return ret;

    }

    /**
     * Asks the remote dictionary, through cloudDBLink, whether owner.name is an object of type
     * TABLE. Owner and name are each bound twice, at positions 1-2 and 3-4, because each is
     * matched both by binary sort key and by plain equality.
     */
    public boolean checkIfSourceTableExists(SourceObject tableObj)
            throws ADPDIRunTimeException {

        // As in checkIfDatabaseLinkExists, the single COUNT(*) row always decides the result.
        boolean ret = true;
        String owner = tableObj.getOwner();
        String tableName = tableObj.getName();
        String sql = ("select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */" +
            " count(*) table_count from " +
        cloudDBLink.appendDBLinkName("SYS.ALL_OBJECTS") +
           "  where namespace = 1 and object_type COLLATE BINARY = 'TABLE' COLLATE BINARY and " +
           " NLSSORT(owner, 'NLS_SORT=BINARY') = NLSSORT(?, 'NLS_SORT=BINARY') and owner = ? and " +
           " NLSSORT(object_name, 'NLS_SORT=BINARY') = NLSSORT(?, 'NLS_SORT=BINARY') and object_name = ?");

        try (OraclePreparedStatement sourceStmt = 
             (OraclePreparedStatement)conn.prepareStatement(sql);) {
       
            sourceStmt.setString(1, owner);
            sourceStmt.setString(2, owner);
            sourceStmt.setString(3, tableName);
            sourceStmt.setString(4, tableName);


            try (OracleResultSet rs =
                      (OracleResultSet)sourceStmt.executeQuery();) {

            while (rs.next()) {
                int resultCount = rs.getInt("table_count");
                if (resultCount > 0) {
                        ret = true;
                }
                else {
                        ret = false;
                }
            }
            }
        }
        catch (SQLException se) {
            String errorMsg = "Data Ingest: SQL Exception occurred in " +
                "checkIfSourceTableExists, error is " + 
                se.getLocalizedMessage();
            ADPDIRunTimeException adpdiRunTimeException =
                new ADPDIRunTimeException(errorMsg, se, true);
            throw adpdiRunTimeException;                   
        }
        return ret;
    }

    /**
     * Counts objects named tableName in the current schema, using the dictionary query chosen by
     * namespaceScope. tableName must be the raw, unquoted name in its stored case, since it is
     * compared under binary collation; createTable, dropTable and truncateTable pass it before
     * enquoting. The source object is used only to key the log messages.
     */
    public boolean checkIfTargetTableExists(SourceObject tableObj,
                                            String tableName,
                                            String namespaceScope)
                throws ADPDIRunTimeException {

        boolean ret = false;
        String qualifiedSourceTableName = tableObj.getOwner() + 
                                          "." + tableObj.getName();
        // enQueue may be null for this method, so each log call here is guarded.
        if (enQueue != null) {
            enQueue.logCopySourceMessage(qualifiedSourceTableName,
                        "adpdcu.ADPDCU_WT_INFO_CHECKING_TARGET_TABLE_EXISTS_MSG",
                        new NameValuePair[] {
                            new NameValuePair(TABLE_NAME_STR,
                            tableName)
                        });

        }

         String sql = "";
                  
        // Any namespace-1 object with this name counts, whatever its type.
        if (namespaceScope.equalsIgnoreCase(ALL_TABLE_NAMESPACE_OBJECTS)) {
            sql = ("select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */" +
                " count(*) table_count from SYS.USER_OBJECTS " +
                " where namespace = 1 and" +
                " object_name COLLATE BINARY = ? COLLATE BINARY");
        }
        else if (namespaceScope.equalsIgnoreCase(TABLE_OBJECTS_ONLY)) {
            // Only entries in USER_TABLES count.
            sql = ("select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */" +
                " count(*) table_count from SYS.USER_TABLES" +
                " where TABLE_NAME COLLATE BINARY = ? COLLATE BINARY");
        }
        else if (namespaceScope.equalsIgnoreCase(ALL_OBJECTS_BESIDES_TABLES)) {
            // Namespace-1 objects other than tables.
            sql = ("select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */" +
                " count(*) table_count from SYS.USER_OBJECTS " +
                " where namespace = 1 and object_type COLLATE BINARY != 'TABLE' COLLATE BINARY " +
                " and object_name COLLATE BINARY = ? COLLATE BINARY");
        }
        else if (namespaceScope.equalsIgnoreCase(ALL_OBJECTS_BESIDES_VIEWS)) {
            // Namespace-1 objects other than views.
            sql = ("select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */" +
                " count(*) table_count from SYS.USER_OBJECTS " +
                " where namespace = 1 and object_type COLLATE BINARY != 'VIEW' COLLATE BINARY and " +
                " object_name COLLATE BINARY = ? COLLATE BINARY");

        }
        else {
                // Reached for SYNONYM_OBJECTS_ONLY and for any unknown scope. The exception is
                // thrown before any statement is prepared and has no cause.
                String errorMsg1 = 
                    "Invalid namespace scope provided. Provided " + 
                    "namespace scope is " + namespaceScope;
                ADPDIRunTimeException adpdiRunTimeException =
                    new ADPDIRunTimeException(errorMsg1, null, true);
                    throw adpdiRunTimeException;         


        }

        try (OraclePreparedStatement targetStmt = 
            (OraclePreparedStatement)conn.prepareStatement(sql);) {

            targetStmt.setString(1, tableName);

            try (OracleResultSet rs =
                      (OracleResultSet)targetStmt.executeQuery();) {
            
            while (rs.next()) {
                int resultCount =  rs.getInt("table_count");

                if (resultCount > 0) {
                    ret = true;
                }

            }

        }
        }

        catch (SQLException se) {
            // On failure two messages are queued, first the table name and then the driver text,
            // before the wrapped exception is thrown.
            String errorMsg = se.getLocalizedMessage();
            if (enQueue != null) {
                enQueue.
                    logCopySourceMessage(qualifiedSourceTableName,
                                "adpdcu.ADPDCU_WT_ERROR_CHECKING_TABLE_EXISTS1",
                                new NameValuePair[] {
                                    new NameValuePair(TABLE_NAME_STR,
                                    tableName)
                                });
                enQueue.
                    logCopySourceMessage(qualifiedSourceTableName,
                                "adpdcu.ADPDCU_WT_ERROR_CHECKING_TABLE_EXISTS2", 
                                new NameValuePair[] {
                                    new NameValuePair(TABLE_NAME_STR,
                                    tableName),
                                    new NameValuePair(ERROR_MSG_NAME_STR,
                                    errorMsg)
                                });
            }
            String errorMsg2 = "Data Ingest: SQL Exception occurred in " +
                "checkIfTargetTableExists, " +
                "error is " + se.getLocalizedMessage();
                ADPDIRunTimeException adpdiRunTimeException =
                    new ADPDIRunTimeException(errorMsg2, se, true);
                    throw adpdiRunTimeException;     

        }
        return ret;
    }

    /**
     * Checks SESSION_PRIVS, the privileges enabled in the current session, for one privilege name
     * chosen by privilegeId. Only a count of exactly 1 returns true.
     */
    public boolean checkIfUserHasDatabasePrivilege(int privilegeId)
                throws ADPDIRunTimeException {
        
        boolean ret = false;
        String sql = ("select count(*) priv_count from " +
            "SYS.SESSION_PRIVS" +
            " where PRIVILEGE in (?)");
        
        try (OraclePreparedStatement targetStmt =
            (OraclePreparedStatement)conn.prepareStatement(sql);) {

        switch (privilegeId) {
            case (CREATE_DATABASE_LINK): {
                targetStmt.setString(1, "CREATE DATABASE LINK");
                break;
            }
            case (CREATE_VIEW): {
                targetStmt.setString(1, "CREATE VIEW");
                break;
            }
            // Unknown ids fall back to CREATE DATABASE LINK.
            default: {
                targetStmt.setString(1, "CREATE DATABASE LINK");
                break;
            }

        }

        try (OracleResultSet rs =
                (OracleResultSet)targetStmt.executeQuery();) {
        int resultCount;

        while (rs.next()) {
            resultCount = rs.getInt("priv_count");
            if (resultCount == 1) {
                ret = true;
            }
            }
        }
        }
        catch (SQLException se) {
            String errorMsg = "Data Ingest: SQL Exception occurred in " +
                "checkIfUserHasDatabasePrivilege, error is " + 
                se.getLocalizedMessage();
            ADPDIRunTimeException adpdiRunTimeException =
                new ADPDIRunTimeException(errorMsg, se, true);
            throw adpdiRunTimeException;
        }

        return ret;
    }

    /**
     * Builds and runs one INSERT ... SELECT that pulls the source table across the link into the
     * target, and returns the number of rows inserted; in preview mode the statement is only
     * logged and 0 is returned. The cloudDBLink argument is used here, not the field. When the
     * filter is present, whereClause is appended verbatim and its placeholders are bound from the
     * filter's argument values.
     */
    public long copyDataUsingDBLink(
        SourceObject tableObj, String targetTableName,
        StringBuilder targetColumns, String sourceSchemaName,
        String sourceTableName, StringBuilder sourceColumns,
        String dblinkName, SourceFilter sourceFilterObj,
        String whereClause, CloudDatabaseLink cloudDBLink,
        boolean createErrorLogTable ) throws ADPDIRunTimeException {

        long rowsCopied = 0;
        String qualifiedTableName = tableObj.getOwner() + "." +
                                    tableObj.getName();
        StringBuilder insertSQLQuery = new StringBuilder();
        boolean isWhereClause = sourceFilterObj.isFilterPresent();
        boolean previewSQLMode = tableObj.isPreviewSQLMode();

        // Names are quoted before concatenation so that mixed-case names keep their case in the
        // SQL. The column lists are used exactly as the caller built them.
        targetTableName = enquoteName(conn,
                targetTableName);
        sourceSchemaName = enquoteName(conn,
                sourceSchemaName);
        sourceTableName = enquoteName(conn,
                sourceTableName);

        // Example: target EMP_COPY, columns A,B, schema HR and table EMP give insert into
        // "EMP_COPY" (A,B) select A,B from "HR". followed by the link-qualified "EMP".
        insertSQLQuery.append("insert into ").append(targetTableName).append
            (" (").append(targetColumns.toString()).append(") ").append
            ("select ").append(sourceColumns.toString()).append
            (" from ").append(sourceSchemaName).append(".");


        insertSQLQuery.append(cloudDBLink.appendDBLinkName(
                                      sourceTableName));
        // Both branches end with a space, so an appended LOG ERRORS clause stays separate from the
        // table name or filter.
        if (isWhereClause) {
            insertSQLQuery.append(" ").append(whereClause).append(" ");
            
        }
        else {
            insertSQLQuery.append(" ");
        }

        if (createErrorLogTable) {
            // substring strips the quotes that enquoteName just added, so the prefix is joined to
            // the bare name; for example "EMP" becomes the prefix followed by EMP. The result must
            // name an existing table, such as the one recreateDataLoadingErrorLogTable creates
            // with the same prefix-and-truncate rule.
            String errorTargetTableName =  errorLogTablePrefix +
                       targetTableName.substring(1, targetTableName.length() - 1);

            // Table and column names can't be more than 128 bytes long
            // in Oracle
            Charset charset = Charset.forName("UTF-8");

            if (errorTargetTableName.getBytes(charset).length > 128) {
                errorTargetTableName = getTruncatedMultiByteString(errorTargetTableName,
                                                   128);
            }
            errorTargetTableName = DataCopyDBUtils.enquoteName(conn,
                                                               errorTargetTableName);
            // Because the reject limit is unlimited, rows that fail go to the error table and the
            // insert carries on. The quoted text is the tag stored with each logged row.
            insertSQLQuery.append("LOG ERRORS INTO " +
                                  errorTargetTableName +
                                  " ('Data Ingest with a database link')" +
                                  " REJECT LIMIT UNLIMITED");
        }
        try (OraclePreparedStatement insertPreparedStmt =
             (OraclePreparedStatement)conn.prepareStatement(insertSQLQuery.toString());) {

            enQueue.logCopySourceMessage(qualifiedTableName,
                            "adpdcu.ADPDCU_WT_INFO_EXECUTING_SQL_CMD_MSG",
                            new NameValuePair[] {
                                new NameValuePair("sql",
                                insertSQLQuery.toString())
                            });
            enQueue.logCopySourceSql(qualifiedTableName,
                                     insertSQLQuery.toString());

            // Placeholders are numbered from 1 in the order of the argument array. Only String,
            // Integer, Long, java.sql.Date and Timestamp values are bound, each with its matching
            // setter.
            int argumentCount = sourceFilterObj.getArgumentCount();

            if (isWhereClause) {
                Object[] argumentValues =
                    sourceFilterObj.getArgumentValues();
                for (int i = 0; i < argumentCount; i++) {
                    enQueue.logCopySourceMessage(qualifiedTableName,
                    "adpdcu.ADPDCU_WT_INFO_WHERE_CLAUSE_PARM_VALUE_MSG",
                    new NameValuePair[] {
                        new NameValuePair("whereClauseParmValue",
                        argumentValues[i].toString())
                    });

                    if (argumentValues[i] instanceof java.lang.String) {
                        insertPreparedStmt.
                                setString(i+1, (String)argumentValues[i]);
                    }
                    else if (argumentValues[i] instanceof java.lang.Integer) {
                        insertPreparedStmt.setInt
                                (i+1, (Integer)argumentValues[i]);
                    }
                    else if (argumentValues[i] instanceof java.lang.Long) {
                        insertPreparedStmt.setLong
                                (i+1, (Long)argumentValues[i]);
                    }
                    else if (argumentValues[i] instanceof java.sql.Date) {
                        insertPreparedStmt.setDate
                                (i+1, (java.sql.Date)argumentValues[i]);
                     }
                     else if (argumentValues[i] instanceof java.sql.Timestamp) {
                        insertPreparedStmt.setTimestamp
                                 (i+1, (java.sql.Timestamp)argumentValues[i]);
                }
            }
        
            
            }
            // In preview mode nothing runs, so rowsCopied stays 0 and no commit is issued. The
            // commit message and the literal commit line are still logged, so the SQL log matches
            // what a real run would issue.
            if (!previewSQLMode) {
                rowsCopied = insertPreparedStmt.executeUpdate();
            }

            enQueue.
                logCopySourceMessage(qualifiedTableName,
                                    "adpdcu.ADPDCU_WT_INFO_EXECUTE_COMMIT_MSG",
                                    new NameValuePair[] {
                                    });
            if (!previewSQLMode) {
                // Commits everything pending on the shared connection, this insert included.
                conn.commit();
            }

            enQueue.
                logCopySourceSql(qualifiedTableName,
                                 "commit");
        }
        catch (SQLException se) {
            // The failure message uses the qualified source name both as the key and as the
            // sourceTableName value.
            enQueue.
                logCopySourceMessage(qualifiedTableName,
                                    "adpdcu.ADPDCU_WT_ERROR_COPYING_TABLE",
                                    new NameValuePair[] {
                                        new NameValuePair("sourceTableName",
                                        qualifiedTableName),
                                        new NameValuePair(ERROR_MSG_NAME_STR,
                                        se.getLocalizedMessage())
                                    });
            String errorMsg = "Data Ingest: SQL Exception occurred in " +
                "copyDataUsingDBLink, error is " + se.getLocalizedMessage();
                ADPDIRunTimeException adpdiRunTimeException =
                    new ADPDIRunTimeException(errorMsg, se, true);
                        throw adpdiRunTimeException;

        }
        return rowsCopied;
    }

    /**
     * Follows the same flow as copyDataUsingDBLink, but as a MERGE. The filtered remote table
     * becomes an aliased inline view; rows that meet onConditionString are updated and the rest
     * are inserted. Returns the rows affected, or 0 in preview mode.
     */
    public long mergeDataUsingDBLink(
        SourceObject tableObj, String targetTableName,
        StringBuilder targetColumns, String sourceSchemaName,
        String sourceTableName, StringBuilder sourceColumns,
        String dblinkName, SourceFilter sourceFilterObj,
        String whereClause, CloudDatabaseLink cloudDBLink,
        boolean createErrorLogTable, String onConditionString,
        String updateConditionString, String insertTargetColumnString,
        String insertSourceColumnString, String sourceTableAliasName )
        throws ADPDIRunTimeException {

        long rowsCopied = 0;
        String qualifiedTableName = tableObj.getOwner() + "." +
                                    tableObj.getName();
        StringBuilder mergeSQLQuery = new StringBuilder();
        boolean isWhereClause = sourceFilterObj.isFilterPresent();
        boolean previewSQLMode = tableObj.isPreviewSQLMode();

        targetTableName = enquoteName(conn,
                                     targetTableName);
        sourceSchemaName = enquoteName(conn,
                                     sourceSchemaName);
        sourceTableName = enquoteName(conn,
                                     sourceTableName);

        mergeSQLQuery.append("merge into ").
            append(targetTableName).
            append(" using ").
            append("(Select * from ").
            append(sourceSchemaName).
            append(".").
            append(cloudDBLink.appendDBLinkName(sourceTableName));

        // The where clause sits inside the inline view's parentheses, so it filters source rows
        // before matching, and its placeholders are the only binds set below.
        if (isWhereClause) {
            mergeSQLQuery.append(" " + whereClause + ") ").
                        append(sourceTableAliasName);
        }
        else {
            mergeSQLQuery.append(") ").
                        append(sourceTableAliasName);
        }

        mergeSQLQuery.append(" on ").
                    append("(" + onConditionString.toString() + ")");

        // With an empty update list the MERGE only inserts unmatched rows and leaves matched rows
        // as they are.
        if (!updateConditionString.isEmpty()) {
               mergeSQLQuery.append(" when matched then update set ").
                    append(updateConditionString.toString());
        }

        // Example: insert columns ID,NAME with source values s.ID,s.NAME append when not matched
        // then insert ( ID,NAME ) values  (s.ID,s.NAME ) with the spacing shown.
        mergeSQLQuery.append(" when not matched then insert ").
                    append("( " + insertTargetColumnString.toString() + " )").
                    append(" values ").
                    append(" (" + insertSourceColumnString.toString() + " ) ");
        if (createErrorLogTable) {
            // The error-table name is derived as in copyDataUsingDBLink: strip the quotes, add the
            // prefix, cut to 128 bytes, then quote again.
            String errorTargetTableName =  errorLogTablePrefix +
                       targetTableName.substring(1, targetTableName.length() - 1);

            // Table and column names can't be more than 128 bytes long
            // in Oracle
            Charset charset = Charset.forName("UTF-8");

            if (errorTargetTableName.getBytes(charset).length > 128) {
                errorTargetTableName = getTruncatedMultiByteString(errorTargetTableName,
                                                   128);
            }
            errorTargetTableName = DataCopyDBUtils.enquoteName(conn,
                                                               errorTargetTableName);
            mergeSQLQuery.append("LOG ERRORS INTO " +
                                 errorTargetTableName +
                                 " ('Data Ingest with a database link')" +
                                 " REJECT LIMIT UNLIMITED");
            
       }

        try (OraclePreparedStatement mergePreparedStmt =
             (OraclePreparedStatement)conn.prepareStatement(mergeSQLQuery.toString());) {

            enQueue.
                logCopySourceMessage(qualifiedTableName,
                "adpdcu.ADPDCU_WT_INFO_EXECUTING_SQL_CMD_MSG",
                new NameValuePair[] {
                    new NameValuePair("sql",
                    mergeSQLQuery.toString())
                });
            enQueue.
                logCopySourceSql(qualifiedTableName,
                                     mergeSQLQuery.toString());

            int argumentCount = sourceFilterObj.getArgumentCount();

            if (isWhereClause) {
                Object[] argumentValues =
                    sourceFilterObj.getArgumentValues();
                for (int i = 0; i < argumentCount; i++) {
                    enQueue.logCopySourceMessage(qualifiedTableName,
                    "adpdcu.ADPDCU_WT_INFO_WHERE_CLAUSE_PARM_VALUE_MSG",
                    new NameValuePair[] {
                        new NameValuePair("whereClauseParmValue",
                        argumentValues[i].toString())
                                    });

                    if (argumentValues[i] instanceof java.lang.String) {
                        mergePreparedStmt.
                                setString(i+1, (String)argumentValues[i]);
                    }
                    else if (argumentValues[i] instanceof java.lang.Integer) {
                        mergePreparedStmt.setInt
                                (i+1, (Integer)argumentValues[i]);
                    }
                    else if (argumentValues[i] instanceof java.lang.Long) {
                        mergePreparedStmt.setLong
                                (i+1, (Long)argumentValues[i]);
                    }
                    else if (argumentValues[i] instanceof java.sql.Date) {
                        mergePreparedStmt.setDate
                                (i+1, (java.sql.Date)argumentValues[i]);
                     }
                     else if (argumentValues[i] instanceof java.sql.Timestamp) {
                        mergePreparedStmt.setTimestamp
                                 (i+1, (java.sql.Timestamp)argumentValues[i]);
                }
            }
        
            
            }
         if (!previewSQLMode) {
             // For a MERGE, executeUpdate returns the inserted and updated rows together.
             rowsCopied = mergePreparedStmt.executeUpdate();
        }
        enQueue.
            logCopySourceMessage(qualifiedTableName,
                                "adpdcu.ADPDCU_WT_INFO_EXECUTE_COMMIT_MSG",
                                new NameValuePair[] {
                                });
        if (!previewSQLMode) {
            conn.commit();
        }

        enQueue.
            logCopySourceSql(qualifiedTableName,
                             "commit");
       }
       catch (SQLException se) {
            enQueue.
                logCopySourceMessage(qualifiedTableName,
                                    "adpdcu.ADPDCU_WT_ERROR_COPYING_TABLE",
                                    new NameValuePair[] {
                                        new NameValuePair("sourceTableName",
                                        qualifiedTableName),
                                        new NameValuePair(ERROR_MSG_NAME_STR,
                                        se.getLocalizedMessage())
                                    });
            String errorMsg = "Data Ingest: SQL Exception occurred in " +
                "mergeDataUsingDBLink, error is " + se.getLocalizedMessage();
                ADPDIRunTimeException adpdiRunTimeException =
                    new ADPDIRunTimeException(errorMsg, se, true);
                        throw adpdiRunTimeException;

            }
        
   return rowsCopied;
    }
 
    /**
     * Creates or replaces a synonym, named after the target object, for owner.table at the given
     * link. Owner, table and synonym are quoted, but databaseLinkName is appended exactly as
     * passed, so it must already be in the form the DDL needs. Returns true or throws; in preview
     * mode the DDL is only logged.
     */
    public boolean createSynonymForRemoteTable
            (SourceObject tableObj, String databaseLinkName)
                throws ADPDIRunTimeException {

        boolean ret = false;
        String qualifiedTableName = tableObj.getOwner() + "." +
                                    tableObj.getName();
        boolean previewSQLMode = tableObj.isPreviewSQLMode();

        String sourceOwner = tableObj.getOwner();
        String sourceTableName = tableObj.getName();
        String targetSynonymName = tableObj.getTargetObjectName();


        sourceOwner = enquoteName(conn,
                sourceOwner);
        sourceTableName = enquoteName(conn,
                sourceTableName);
        targetSynonymName = enquoteName(conn,
                targetSynonymName);

        StringBuilder synonymDDL = new StringBuilder();

        // Example: owner HR, table EMP, target EMP_SYN and link L give create or replace synonym
        // "EMP_SYN" for "HR"."EMP"@L.
        synonymDDL.append("create or replace synonym ").
                append(targetSynonymName).
                append(" for ").append(sourceOwner).append(".").
                append(sourceTableName).append("@").append(databaseLinkName);


        try (OraclePreparedStatement createSynonymStmt =
             (OraclePreparedStatement)conn.prepareStatement(synonymDDL.toString());) {

            enQueue.
                logCopySourceMessage(qualifiedTableName,
                            "adpdcu.ADPDCU_WT_INFO_EXECUTING_SQL_CMD_MSG",
                            new NameValuePair[] {
                                new NameValuePair("sql",
                                synonymDDL.toString())
                            });
            enQueue.
                logCopySourceSql(qualifiedTableName,
                                 synonymDDL.toString());

            if (!previewSQLMode) {
                createSynonymStmt.executeUpdate();
            }
            ret = true;
            }
        catch (SQLException se) {
            enQueue.logCopySourceMessage(qualifiedTableName,
                        "adpdcu.ADPDCU_WT_ERROR_CREATING_SYNONYM",
                        new NameValuePair[] {
                            new NameValuePair("synonymName",
                            qualifiedTableName),
                            new NameValuePair(ERROR_MSG_NAME_STR,
                            se.getLocalizedMessage())
                        });
            String errorMsg = "Data Ingest: SQL Exception occurred in " +
                "createSynonymForRemoteTable, error is " + 
                se.getLocalizedMessage();
            ADPDIRunTimeException adpdiRunTimeException =
                new ADPDIRunTimeException(errorMsg, se, true);
                throw adpdiRunTimeException;

        }
        return ret;
    }

    /**
     * Creates the target table from the DDL in tableCopyDetails unless a table of that name
     * already exists. Returns true only when the DDL ran; an existing table produces a warning and
     * false. Unlike the other DDL methods here, this one executes in preview mode too.
     */
    public boolean createTable(TableDetails tableCopyDetails,
                               SourceObject tableObj) 
            throws ADPDIRunTimeException {

        boolean ret = false;
        String tableName = tableObj.getTargetObjectName();

        String tableNameToShowInLog = tableName;

        String createTargetTableDDL =
                tableCopyDetails.getCreateTableDDL();
        String qualifiedTableName = tableObj.getOwner() + "." +
                                    tableObj.getName();
        boolean previewSQLMode = tableObj.isPreviewSQLMode();

        // In preview mode the name checked for existence is the ADP$LOG$-prefixed target cut to
        // 128 UTF-8 bytes; for example EMP becomes ADP$LOG$EMP.
        if (previewSQLMode) {
            tableName = PREFIX_TEMP_TARGET_TABLE_NAME + tableName;
            tableName = getTruncatedMultiByteString(tableName,
                    128);
        }
        // The unquoted name is kept for the binary existence check; the quoted form appears only
        // in the warning message.
        String rawTableName = tableName;
        tableName = enquoteName(conn,
                                tableName);

        // Only try to create table if it doesn't already exist
    
        if (!(checkIfTargetTableExists(tableObj,
                                            rawTableName, TABLE_OBJECTS_ONLY))){
        

        // The statement is prepared from getCreateTableDDL before the preview swap below. The DDL
        // that runs is therefore that text in both modes, and the preview text is only logged.
        try (OraclePreparedStatement createTableStmt =
             (OraclePreparedStatement)conn.prepareStatement(createTargetTableDDL);) {

            enQueue.logCopySourceMessage(qualifiedTableName,
                    "adpdcu.ADPDCU_WT_INFO_CREATING_TARGET_TABLE_MSG",
                    new NameValuePair[] {
                        new NameValuePair(TARGET_TABLE_NAME_STR,
                        tableNameToShowInLog)
                    });

            if (previewSQLMode) {
                createTargetTableDDL = tableCopyDetails.getCreateTableDDLForSQLPreview();
            }
            
            enQueue.logCopySourceMessage(qualifiedTableName,
                        "adpdcu.ADPDCU_WT_INFO_EXECUTING_SQL_CMD_MSG",
                        new NameValuePair[] {
                            new NameValuePair("sql",
                            createTargetTableDDL)
                        });

            enQueue.
                logCopySourceSql(qualifiedTableName,
                       createTargetTableDDL);


            createTableStmt.executeUpdate();
            enQueue.logCopySourceMessage(qualifiedTableName,
                    "adpdcu.ADPDCU_WT_INFO_CREATED_TARGET_TABLE_MSG",
                    new NameValuePair[] {
                        new NameValuePair(TARGET_TABLE_NAME_STR,
                        tableNameToShowInLog)
                    });
            ret = true;
        }

            catch (SQLException se) {
                String errorMsg = se.getLocalizedMessage();

                enQueue.logCopySourceMessage(
                    qualifiedTableName,
                    "adpdcu.ADPDCU_WT_ERROR_CREATING_TARGET_TABLE1",
                    new NameValuePair[] {
                        new NameValuePair(TARGET_TABLE_NAME_STR,
                        tableNameToShowInLog)
                    });
                enQueue.logCopySourceMessage(
                    qualifiedTableName, 
                    "adpdcu.ADPDCU_WT_ERROR_CREATING_TARGET_TABLE2",
                    new NameValuePair[] {
                        new NameValuePair(ERROR_MSG_NAME_STR,
                        errorMsg)
                    });
                String errorMsg2 = "Data Ingest: SQL Exception occurred in " +
                    "createTable, " +
                    "error is " + se.getLocalizedMessage();
                ADPDIRunTimeException adpdiRunTimeException =
                    new ADPDIRunTimeException(errorMsg2, se, true);
                throw adpdiRunTimeException;
            }
    }
    // Target table already exists
    else {

            // This warning shows the quoted name, while the other messages show the name as given.
            enQueue.
                logCopySourceMessage(qualifiedTableName,
                                 "adpdcu.ADPDCU_WT_WARN_TARGET_TABLE_ALREADY_EXISTS",
                                 new NameValuePair[] {
                                     new NameValuePair(TARGET_TABLE_NAME_STR,
                                     tableName)
                                 });
        }

    return ret;
    }

    
    /**
     * Creates or replaces a view over owner.table at the link, selecting the given columns with an
     * optional filter. Unlike createSynonymForRemoteTable, this method quotes the link name too.
     * Returns true or throws; in preview mode the DDL is only logged.
     */
    public boolean createViewForRemoteTable(SourceObject tableObj, 
                                   StringBuilder sourceColumnNamesStrBuilder,
                                   String databaseLinkName,
                                   String whereClauseFilter) 
                                throws ADPDIRunTimeException {
        boolean ret = false;
        String qualifiedTableName = tableObj.getOwner() + "." +
                                    tableObj.getName();
        boolean previewSQLMode = tableObj.isPreviewSQLMode();

        String sourceOwner = tableObj.getOwner();
        String sourceTableName = tableObj.getName();
        String targetViewName = tableObj.getTargetObjectName();
        
        sourceOwner = enquoteName(conn, sourceOwner);
        sourceTableName = enquoteName(conn, sourceTableName);
        targetViewName = enquoteName(conn, targetViewName);
        databaseLinkName = enquoteName(conn, databaseLinkName);
  
        StringBuilder viewDDL = new StringBuilder();

        viewDDL.append("create or replace view ").
                append(targetViewName).
                append(" as select ").append(sourceColumnNamesStrBuilder.
                               toString()).append(" from ").
                append(sourceOwner).append(".").
                append(sourceTableName).append("@").append(databaseLinkName);

        // The filter is appended with no separator, so non-blank filter text must carry its own
        // leading space and keyword; null or blank text adds nothing.
        if (whereClauseFilter != null && whereClauseFilter.trim().length() >
                                         0) {
            viewDDL.append(whereClauseFilter);
        }
        
        try (OraclePreparedStatement createViewStmt =
             (OraclePreparedStatement)conn.prepareStatement(viewDDL.toString());) {

        enQueue.
            logCopySourceMessage(qualifiedTableName,
                                 "adpdcu.ADPDCU_WT_INFO_EXECUTING_SQL_CMD_MSG",
                                 new NameValuePair[] {
                                    new NameValuePair("sql",
                                    viewDDL.toString())
                                 });
        enQueue.
            logCopySourceSql(qualifiedTableName,
                             viewDDL.toString());

        if (!previewSQLMode) {
            createViewStmt.executeUpdate();
        }
        ret = true;
        }
        catch (SQLException se) {
            enQueue.
                logCopySourceMessage(qualifiedTableName,
                                     "adpdcu.ADPDCU_WT_ERROR_CREATING_VIEW",
                                     new NameValuePair[] {
                                        new NameValuePair("viewName",
                                        qualifiedTableName),
                                        new NameValuePair(ERROR_MSG_NAME_STR,
                                        se.getLocalizedMessage())
                                     });
            String errorMsg = "Data Ingest: SQL Exception occurred in " +
                "createViewForRemoteTable, error is " + 
                se.getLocalizedMessage();
            ADPDIRunTimeException adpdiRunTimeException =
                new ADPDIRunTimeException(errorMsg, se, true);
                    throw adpdiRunTimeException;
        
         }
        return ret;
    }

    /**
     * Drops a table, optionally after checking that it exists, and returns true once the drop step
     * is reached. In preview mode the DDL names the ADP$LOG$-prefixed table, while the log shows
     * the name the caller passed. In preview mode, a table whose name starts with
     * errorLogTablePrefix is logged but not dropped.
     */
    public boolean dropTable(SourceObject tableObj,
                             String tableName, boolean needTargetTableExistsCheck,
                             boolean showLog)
                                 throws ADPDIRunTimeException {

        // If this method is used to drop a SQL preview mode table, it is the
        // caller's responsibility to pass in the table name without
        // the prefix ADP$LOG$. The prefix will be added here though.
 
        boolean ret = false;
        String qualifiedTableName = tableObj.getOwner() + "." +
                                    tableObj.getName();
        String tableNameToShowInLog = tableName;

        boolean previewSQLMode = tableObj.isPreviewSQLMode();

        // No need to check for the table's existence in this next if
        // check as that check is done just prior to issuing the
        // drop table DDL statement
        if (previewSQLMode && (!tableName.startsWith(errorLogTablePrefix))) {
            // Example in preview mode: EMP becomes ADP$LOG$EMP, so the DDL run is drop table
            // "ADP$LOG$EMP" while the logged SQL is drop table "EMP".
            tableName = PREFIX_TEMP_TARGET_TABLE_NAME + tableName; 
            tableName = getTruncatedMultiByteString(tableName,
                    128);
        }
        String originalTableName = tableName;
        String originalLogTableName = tableNameToShowInLog;

        tableName = enquoteName(conn,
                tableName);
        tableNameToShowInLog = enquoteName(conn,
                tableNameToShowInLog);
 
        String dropSQL =
            "drop table " +
            tableName;

        String logDropSQL =
            "drop table " +
            tableNameToShowInLog;

        // The names go back to their raw forms here, because the existence check and the messages
        // use unquoted names.
        tableName = originalTableName;
        tableNameToShowInLog = originalLogTableName;

        try (OraclePreparedStatement dropStmt =
          (OraclePreparedStatement)conn.prepareStatement(dropSQL);) {

          boolean targetTableExists = false;
        
          // When the check is skipped the table is assumed to exist, so a missing table surfaces
          // as a SQLException from the drop.
          if (needTargetTableExistsCheck) {
            targetTableExists =
                checkIfTargetTableExists(tableObj, tableName,
                TABLE_OBJECTS_ONLY);
          }
          else {
            targetTableExists = true;
          }
          // If the check finds no table, nothing is logged or dropped and false is returned.
          if (targetTableExists) {

            if (showLog) {
              enQueue.
                logCopySourceMessage (qualifiedTableName,
                            "adpdcu.ADPDCU_WT_INFO_DROPPING_TARGET_TABLE_MSG",
                           new NameValuePair[] {
                                new NameValuePair(TABLE_NAME_STR,
                                tableNameToShowInLog)
                            });
            enQueue.
                logCopySourceMessage (qualifiedTableName,
                    "adpdcu.ADPDCU_WT_INFO_EXECUTING_DROP_TABLE_SQL_DDL_MSG",
                    new NameValuePair[] {
                        new NameValuePair("dropSQL",
                        logDropSQL)
                    });

          enQueue.logCopySourceSql(qualifiedTableName,
                     logDropSQL);                
         }

          // The drop is skipped only in preview mode for an error-log name. Regular tables are
          // dropped in preview mode as well, under their prefixed names.
          if ((!previewSQLMode) || (!tableName.startsWith(errorLogTablePrefix))) {
           dropStmt.executeUpdate();
          }

          ret = true;
          
          if (showLog) {
                enQueue.logCopySourceMessage
                    (qualifiedTableName,
                     "adpdcu.ADPDCU_WT_INFO_DROPPED_TARGET_TABLE_MSG",
                     new NameValuePair[] {
                        new NameValuePair(TABLE_NAME_STR, tableNameToShowInLog)
                    });
          }
          }
        }
        catch (SQLException se) {
            String errorMsg = se.getLocalizedMessage();

            enQueue.
                logCopySourceMessage(qualifiedTableName,
                    "adpdcu.ADPDCU_WT_ERROR_DROPPING_TARGET_TABLE1",
                    new NameValuePair[] {
                        new NameValuePair(TABLE_NAME_STR,
                        tableName)
                    });
            enQueue.logCopySourceMessage(
                    qualifiedTableName,
                    "adpdcu.ADPDCU_WT_ERROR_DROPPING_TARGET_TABLE2",
                    new NameValuePair[] {
                        new NameValuePair (ERROR_MSG_NAME_STR,
                       errorMsg)
                    });
            String errorMsg2 = "Data Ingest: SQL Exception occurred in " +
                "dropTable, " +
                "error is " + se.getLocalizedMessage();
            ADPDIRunTimeException adpdiRunTimeException =
                new ADPDIRunTimeException(errorMsg2, se, true);
            throw adpdiRunTimeException;
           
        }
        return ret;
    }

    /**
     * Reads the session's current schema from USERENV; the empty string is returned if no row
     * comes back.
     */
    public String getCurrentTargetSchema() throws ADPDIRunTimeException {
       
        String currentSchema = "";
        String sql = "select" + 
            " sys_context('userenv','current_schema') current_schema" +
            " from SYS.DUAL";
        
        try (OraclePreparedStatement stmt =
             (OraclePreparedStatement)conn.prepareStatement(sql);) {

            try (OracleResultSet rs =
                 (OracleResultSet)stmt.executeQuery();) {

                while (rs.next()) {
                    currentSchema =
                        rs.getString("current_schema");
                }

        
            }
        }
        catch (SQLException se) {
            String errorMsg = "Data Ingest: SQL Exception occurred in " +
                "getCurrentTargetSchema, error is " + 
                se.getLocalizedMessage();
            ADPDIRunTimeException adpdiRunTimeException =
                new ADPDIRunTimeException(errorMsg, se, true);
            throw adpdiRunTimeException;

        }
        return currentSchema;

    }

    /**
     * Collects remote database settings through cloudDBLink into one map: each session NLS
     * parameter, the two character sets, the compatible level under
     * DATABASE_COMPATIBLE_LEVEL_VALUE, and MAX_STRING_SIZE. The four queries run in order inside
     * one outer try. Any failure abandons the rest, is logged when enQueue is set, and is
     * rethrown.
     */
    public Map<String, String> getNLSParameterValues(
            SourceObject tableObj) throws ADPDIRunTimeException {

        Map<String, String> nlsParameterMap = new HashMap<>();

        String qualifiedTableName = tableObj.getOwner() + "." +
                                tableObj.getName();
        String sql = "select * from " + cloudDBLink.appendDBLinkName(
                                    "SYS.NLS_SESSION_PARAMETERS") +
                    " order by PARAMETER";
     
        try {

        try (OraclePreparedStatement nlsStmt = 
                  (OraclePreparedStatement)conn.prepareStatement(sql);) {

        try (OracleResultSet rs = 
             (OracleResultSet)nlsStmt.executeQuery();) {
 
        // Keys are the parameter names as returned, such as NLS_DATE_FORMAT; the ORDER BY has no
        // effect on the HashMap.
        while (rs.next()) {
            String parameter = rs.getString("parameter");
            String value = rs.getString("value");
            nlsParameterMap.put(parameter, value);

        }
               
        }
        }
        
        
        // Only the two character-set parameters are taken from the database-level view; they are
        // added to the same map as the session parameters.
        sql = "select PARAMETER, VALUE  from " +
            cloudDBLink.appendDBLinkName("SYS.NLS_DATABASE_PARAMETERS") +
            " where PARAMETER in " + " ('NLS_CHARACTERSET', 'NLS_NCHAR_CHARACTERSET')";

        try (OraclePreparedStatement nlsStmt = 
            (OraclePreparedStatement)conn.prepareStatement(sql);) {
        try (OracleResultSet rs = 
             (OracleResultSet)nlsStmt.executeQuery();) {

        while (rs.next()) {
            String parameter = rs.getString("PARAMETER");
            String value = rs.getString("VALUE");
            // A null or empty national character set is stored as AL16UTF16, while the database
            // character set is stored as returned.
            if ((value == null || value.length() == 0) && 
                parameter.equalsIgnoreCase("NLS_NCHAR_CHARACTERSET")) {
                value = "AL16UTF16";
            }
            nlsParameterMap.put(parameter, value);
        }
        }
        }


        sql = "select VALUE  from " +
            cloudDBLink.appendDBLinkName("SYS.DATABASE_COMPATIBLE_LEVEL");
       
        try (OraclePreparedStatement nlsStmt = 
             (OraclePreparedStatement)conn.prepareStatement(sql);) { 
        try (OracleResultSet rs = 
             (OracleResultSet)nlsStmt.executeQuery();) {

        while (rs.next()) {

            String value = rs.getString("VALUE");
            nlsParameterMap.put("DATABASE_COMPATIBLE_LEVEL_VALUE", value);
        }
        }
        }

        sql = "select PROPERTY_VALUE from " +
            cloudDBLink.appendDBLinkName("SYS.DATABASE_PROPERTIES") + " where "+
            "PROPERTY_NAME COLLATE BINARY = 'MAX_STRING_SIZE' COLLATE BINARY";

        try (OraclePreparedStatement nlsStmt = 
             (OraclePreparedStatement)conn.prepareStatement(sql);) {
        try (OracleResultSet rs = 
                 (OracleResultSet)nlsStmt.executeQuery();) {

        boolean found = false;

        while (rs.next()) {

            String value = rs.getString("PROPERTY_VALUE");
            nlsParameterMap.put("MAX_STRING_SIZE", value);
            found = true;

        }

        // With no MAX_STRING_SIZE property row the value recorded is STANDARD, so the key is
        // always present after a successful call.
        if (!found) {
                nlsParameterMap.put("MAX_STRING_SIZE",
                                     "STANDARD");
            }
        }
    
        }
        }
        catch (SQLException se) {
            String errorMsg = se.getLocalizedMessage();
            if (enQueue != null) {
                enQueue.logCopySourceMessage
                    (qualifiedTableName,
                     "adpdcu.ADPDCU_WT_ERROR_GETTING_NLS_VALUES1",
                     new NameValuePair[] {
                    });
                enQueue.logCopySourceMessage
                    (qualifiedTableName,
                     "adpdcu.ADPDCU_WT_ERROR_GETTING_NLS_VALUES2",
                     new NameValuePair[] {
                            new NameValuePair(ERROR_MSG_NAME_STR,
                            errorMsg)
                    });
            }
            String errorMsg2 = "Data Ingest: SQL Exception occurred in " +
                "getNLSParameterValues, error is " + 
                se.getLocalizedMessage();
            ADPDIRunTimeException adpdiRunTimeException =
                new ADPDIRunTimeException(errorMsg2, se, true);
            throw adpdiRunTimeException;
        }

        return nlsParameterMap;
    }

    /**
     * Returns the remote user that a link connects as, or the empty string if no link matches.
     * When USER_DB_LINKS has a CREDENTIAL_NAME column, the user comes from the credential joined
     * on that name; otherwise it is the link's own USERNAME. The link name is compared under
     * binary collation, so it must be passed unquoted and in its stored case.
     */
    public String getRemoteSchema(String cloudDatabaseLinkName) 
            throws ADPDIRunTimeException {

        String remoteSchema = "";
        boolean dbCredentialNameAvailable =
                    isDBCredentialNameForDBLinkAvailable();
        StringBuilder sqlBuilder = new StringBuilder();

        if (dbCredentialNameAvailable) {
            sqlBuilder.append("select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ ").
                              append(" a.username remote_username ").
                              append(" from SYS.USER_CREDENTIALS a, SYS.USER_DB_LINKS b ").
                              append(" where b.db_link COLLATE BINARY = ? COLLATE BINARY ").
                              append(" and a.credential_name COLLATE BINARY = b.credential_name COLLATE BINARY");
        }
        else {
            sqlBuilder.append("select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ ").
                              append(" a.username remote_username ").
                              append(" from SYS.USER_DB_LINKS a ").
                              append(" where a.db_link COLLATE BINARY = ? COLLATE BINARY");
        }

        try (OraclePreparedStatement stmt =
             (OraclePreparedStatement)conn.prepareStatement(sqlBuilder.toString());) {

            stmt.setString(1, cloudDatabaseLinkName);

            try (OracleResultSet rs =
                 (OracleResultSet)stmt.executeQuery();) {
                // If several rows match, the last one read wins; a SQL NULL username yields null.
                while (rs.next()) {
                    remoteSchema = rs.getString(
                                   "remote_username");
                }

       
            }
        }
        catch (SQLException se) {
            String errorMsg = "Data Ingest: SQL Exception occurred in " +
                "getRemoteSchema, error is " + 
                se.getLocalizedMessage();
            ADPDIRunTimeException adpdiRunTimeException =
                new ADPDIRunTimeException(errorMsg, se, true);
            throw adpdiRunTimeException;

        }
        return remoteSchema;
    }
    
    /**
     * Reports whether this database's SYS.USER_DB_LINKS view has a CREDENTIAL_NAME column, read
     * from the local ALL_TAB_COLS; getRemoteSchema uses the answer to pick its query.
     */
    public boolean isDBCredentialNameForDBLinkAvailable() 
            throws ADPDIRunTimeException {

        boolean ret = false;
        StringBuilder sqlBuilder = new StringBuilder();

        sqlBuilder.append("select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */").
                   append(" count(*) credential_column_count from SYS.ALL_TAB_COLS ").
                   append(" where owner COLLATE BINARY = 'SYS' and" +
                          " table_name COLLATE BINARY = 'USER_DB_LINKS'").
                   append(" and column_name COLLATE BINARY = 'CREDENTIAL_NAME'");
        
        try (OraclePreparedStatement stmt =
             (OraclePreparedStatement)conn.prepareStatement(sqlBuilder.toString());) {

            try (OracleResultSet rs = 
                 (OracleResultSet)stmt.executeQuery()) {
                while (rs.next()) {
                    int columnCount =  rs.getInt("credential_column_count");
                    if (columnCount > 0) {
                        ret = true;
                    }
                }
            }
        }
        catch (SQLException se) {
            String errorMsg = "Data Ingest: SQL Exception occurred in " +
                "isDBCredentialForDBLinkAvailable, " +
                "error is " + se.getLocalizedMessage();
            ADPDIRunTimeException adpdiRunTimeException =
                new ADPDIRunTimeException(errorMsg, se, true);
            throw adpdiRunTimeException;
        }

        return ret;
    }

    /**
     * Estimates the source table's size in bytes across its link. Partitioned tables go to
     * getPartitionedTableSizeInBytes. Otherwise, when the owner is not the link's remote user, the
     * size is NUM_ROWS times AVG_ROW_LEN from ALL_TABLES, so 1,000 rows of 120 bytes give 120,000;
     * when it is, BYTES of the TABLE segment in USER_SEGMENTS is read. No matching row leaves 0.
     */
    public Long getSourceTableByteSize(SourceObject tableObj)
                throws ADPDIRunTimeException {

        Long tableByteSize = 0L;
        boolean isPartitioned = false;
        String owner = tableObj.getOwner();
        String tableName = tableObj.getName();
        String databaseLinkName = tableObj.getDblink();
        // getRemoteSchema receives the raw link name because it compares names exactly; the quoted
        // name is used only to build the link suffix.
        String remoteUserName = getRemoteSchema(databaseLinkName);
        databaseLinkName = DataCopyDBUtils.enquoteName
                (conn, databaseLinkName);
        CloudDatabaseLink cloudDatabaseLink =
            new CloudDatabaseLink(databaseLinkName);
                
        StringBuilder sqlBuilder = new StringBuilder();
        
        // The SQL shape chosen here has to agree with the branch taken at execution below, since
        // the two shapes bind four and two values respectively.
        if (!owner.equals(remoteUserName)) {
            sqlBuilder.append("SELECT (NUM_ROWS * AVG_ROW_LEN) BYTES" +
                              " FROM ")
                    .append(cloudDatabaseLink.
                              appendDBLinkName("SYS.ALL_TABLES"))
                    .append(" WHERE NLSSORT(owner, 'NLS_SORT=BINARY')" +
                            " = NLSSORT(?, 'NLS_SORT=BINARY')" +
                            " and owner = ?" +
                            " AND ")
                    .append(" NLSSORT(table_name, 'NLS_SORT=BINARY')" +
                            " = NLSSORT(?, 'NLS_SORT=BINARY')" +
                            " and table_name = ?");
        }
        else {
                    sqlBuilder.append("SELECT /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ BYTES" +
                                      " FROM ")
                    .append(cloudDatabaseLink.
                            appendDBLinkName("SYS.USER_SEGMENTS"))
                    .append(" WHERE SEGMENT_TYPE COLLATE BINARY = 'TABLE' COLLATE BINARY" + 
                            " AND ")
                    .append(" NLSSORT(segment_name, 'NLS_SORT=BINARY')" +
                            " = NLSSORT(?, 'NLS_SORT=BINARY')" +
                            " and segment_name = ?");
        }

        try (OraclePreparedStatement tableSizeStmt = 
            (OraclePreparedStatement)conn.prepareStatement(sqlBuilder.toString());)  {

            // The partition check runs after the statement is prepared, so for partitioned tables
            // the prepared statement goes unused.
            isPartitioned = isSourceTablePartitioned(tableObj);

            if (isPartitioned) {
                tableByteSize = getPartitionedTableSizeInBytes(tableObj);
            }
            else if (!owner.equals(remoteUserName)) {
                tableSizeStmt.setString(1, owner);
                tableSizeStmt.setString(2, owner);
                tableSizeStmt.setString(3, tableName);
                tableSizeStmt.setString(4, tableName);

                try (OracleResultSet rs = 
                     (OracleResultSet)tableSizeStmt.executeQuery()) {

                while (rs.next()) {
                    // getLong returns 0 for a SQL NULL, such as when statistics are missing.
                    tableByteSize = rs.getLong(1);

                }
                }
            }
            else {
                tableSizeStmt.setString(1, tableName);
                tableSizeStmt.setString(2, tableName);

                try (OracleResultSet rs = 
                     (OracleResultSet)tableSizeStmt.executeQuery()) {

                while (rs.next()) {
                    tableByteSize = rs.getLong(1);
                }
                }
            }
        }
            

        catch (SQLException se) {
            String errorMsg = "Data Ingest: SQL Exception occurred in " +
                "getSourceTableByteSize, error is " + 
                se.getLocalizedMessage();
            // Once the table has been found to be partitioned, a SQLException is not rethrown and
            // the size as it stands is returned.
            if (!isPartitioned) {
                ADPDIRunTimeException adpdiRunTimeException =
                    new ADPDIRunTimeException(errorMsg, se, true);
                throw adpdiRunTimeException;
            }
        }
        return tableByteSize;

    }

    /**
     * Drops any existing error-log table for the target and creates a fresh one in the current
     * schema with SYS.DBMS_ERRLOG.CREATE_ERROR_LOG. The name is errorLogTablePrefix plus the
     * target name cut to 128 UTF-8 bytes, the same name the copy and merge methods log into.
     * isSkipUnsupportedColumns becomes the literal TRUE or FALSE in the call. In preview mode
     * neither the drop nor the create runs, but the equivalent PL/SQL block is logged.
     */
    public void recreateDataLoadingErrorLogTable(SourceObject tableObj,
                                                 Boolean isSkipUnsupportedColumns) 
                throws ADPDIRunTimeException {

        String tableName = tableObj.getTargetObjectName();
        String qualifiedTableName = tableObj.getOwner() + "." +
                                    tableObj.getName();
        String skipUnsupportedColumns = "TRUE";
        if (isSkipUnsupportedColumns) {
            skipUnsupportedColumns = "TRUE";
        }
        else {
            skipUnsupportedColumns = "FALSE";
        }
        boolean previewSQLMode = tableObj.isPreviewSQLMode();

        String errTableName =  errorLogTablePrefix + tableName;

        // Table and column names can't be more than 128 bytes long
        // in Oracle
        Charset charset = Charset.forName("UTF-8");

        if (errTableName.getBytes(charset).length > 128) {
            errTableName = getTruncatedMultiByteString(errTableName,
                                                   128);
        }

        StringBuilder createErrlogTable = new StringBuilder();
        StringBuilder plsqlCreateErrorLogTableCallBuilder = new StringBuilder();

        boolean exists = checkIfTargetTableExists(tableObj,
                                                   errTableName,
                                                   TABLE_OBJECTS_ONLY);
        if (exists) {
            try {
                 // The existence check was just made, so dropTable is told not to repeat it; a
                 // failure is rewrapped with a generic message.
                 dropTable(tableObj, errTableName, false, true);
            }
            catch (ADPDIRunTimeException e) {
             throw new ADPDIRunTimeException("Error dropping table", e);
            }
        }

            String currentSchema = getCurrentTargetSchema();

            // The call takes the DML table, the error table and the owner as binds, then a null
            // fourth argument, then the skip flag as a literal.
            createErrlogTable.append("{call ").
                              append("SYS.DBMS_ERRLOG.CREATE_ERROR_LOG").
                              append("(").append("?, ?, ?, null, ").
                              append(skipUnsupportedColumns).append(")}");
            try (OracleCallableStatement createErrLogStmt =
                 (OracleCallableStatement)conn.prepareCall(createErrlogTable.toString());) {

            // Both table names are passed quoted, matching the names used elsewhere in the class.
            errTableName = DataCopyDBUtils.enquoteName(conn,
                                                           errTableName);

            tableName = DataCopyDBUtils.enquoteName(conn,
                                                            tableName);

            if (!previewSQLMode) {
                createErrLogStmt.setString(1, tableName);
                createErrLogStmt.setString(2, errTableName);
                createErrLogStmt.setString(3, currentSchema);

                createErrLogStmt.execute();

                }


               // The logged block embeds the same values as single-quoted literals and is followed
               // by a / line, so the SQL log can be run as a script.
               plsqlCreateErrorLogTableCallBuilder.
                            append("begin").
                            append(" ").
                            append("SYS.DBMS_ERRLOG.CREATE_ERROR_LOG").
                            append("(").
                            append("'").
                            append(tableName).
                            append("'").
                            append(",").
                            append(" ").
                            append("'").
                            append(errTableName).
                            append("'").
                            append(",").
                            append(" ").
                            append("'").
                            append(currentSchema).
                            append("'").
                            append(",").
                            append(" ").
                            append("null").
                            append(",").
                            append(" ").
                            append(skipUnsupportedColumns).
                            append(")").
                            append(";").
                            append(" ").
                            append("end;");
               enQueue.logCopySourceSql(qualifiedTableName,
                                        plsqlCreateErrorLogTableCallBuilder.
                                        toString());
               enQueue.logCopySourceSql(qualifiedTableName,
                                        "/");
            }
            catch (SQLException se) {
                String errorMsg = "Data Ingest: SQL Exception occurred in " +
                    "recreateDataLoadingErrorLogTable, error is " + 
                    se.getLocalizedMessage();
                ADPDIRunTimeException adpdiRunTimeException =
                    new ADPDIRunTimeException(errorMsg, se, true);
                throw adpdiRunTimeException;

            }

    }

 
    /**
     * Truncates the target table if it exists. Returns true once the truncate step is reached, or
     * false with a warning when the table is missing. The truncate SQL uses the quoted name and
     * the existence check uses the raw one; preview mode logs the DDL without running it.
     */
    public boolean truncateTable(SourceObject tableObj)
            throws ADPDIRunTimeException {

        boolean ret = false;
        String targetTableName = tableObj.getTargetObjectName();
        String qualifiedTableName = tableObj.getOwner() + "." +
                                    tableObj.getName();
        boolean previewSQLMode = tableObj.isPreviewSQLMode();

        targetTableName = enquoteName(conn, targetTableName);

        String truncateSQL =
                "truncate table " +
                targetTableName;
   
        try (OraclePreparedStatement truncateStmt =
                (OraclePreparedStatement)conn.prepareStatement(truncateSQL);) {

                    // The variable is reset to the raw name because checkIfTargetTableExists
                    // compares unquoted names exactly.
                    targetTableName = tableObj.getTargetObjectName(); 
                    if (checkIfTargetTableExists(tableObj, 
                                                 targetTableName, 
                                                 TABLE_OBJECTS_ONLY)) {

                         enQueue.
                                logCopySourceMessage(qualifiedTableName,
                        "adpdcu.ADPDCU_WT_INFO_TRUNCATING_TARGET_TABLE_MSG",
                          new NameValuePair[] {
                              new NameValuePair(TARGET_TABLE_NAME_STR,
                              tableObj.getTargetObjectName())
                             });

                        enQueue.
                                logCopySourceMessage(qualifiedTableName,
                        "adpdcu.ADPDCU_WT_INFO_EXECUTING_TRUNCATE_TABLE_SQL_DDL_MSG",
                          new NameValuePair[] {
                              new NameValuePair("truncateSQL",
                              truncateSQL)
                             });

                        enQueue.logCopySourceSql(qualifiedTableName,
                                                   truncateSQL);

                       if (!previewSQLMode) {
                            truncateStmt.executeUpdate();
                        }

                        ret = true;
                        enQueue.
                                logCopySourceMessage(qualifiedTableName,
                        "adpdcu.ADPDCU_WT_INFO_TRUNCATED_TABLE_MSG",
                          new NameValuePair[] {
                              new NameValuePair(TARGET_TABLE_NAME_STR,
                              tableObj.getTargetObjectName())
                             });
                    }
                    else {
                         enQueue.
                                logCopySourceMessage(qualifiedTableName,
                        "adpdcu.ADPDCU_WT_WARN_TRUNCATE_TARGET_TABLE_NOT_FOUND",
                          new NameValuePair[] {
                              new NameValuePair(TARGET_TABLE_NAME_STR,
                              tableObj.getTargetObjectName()),
                              new NameValuePair(TARGET_TABLE_NAME_STR,
                              tableObj.getTargetObjectName())
                             });
                    }
                                
    }
    catch (SQLException se) {
              String errorMsg = se.getLocalizedMessage();
              enQueue.
                    logCopySourceMessage(qualifiedTableName,
                        "adpdcu.ADPDCU_WT_ERROR_TRUNCATING_TARGET_TABLE1",
                        new NameValuePair[] {
                            new NameValuePair(TARGET_TABLE_NAME_STR,
                            tableObj.getTargetObjectName())
                        });
             enQueue.logCopySourceMessage(qualifiedTableName,
                        "adpdcu.ADPDCU_WT_ERROR_TRUNCATING_TARGET_TABLE2",
                        new NameValuePair[] {
                            new NameValuePair(ERROR_MSG_NAME_STR,
                            errorMsg)
                        });

              String errorMsg2 = "Data Ingest: SQL Exception occurred in " +
                  "truncateTable, " +
                  "error is " + se.getLocalizedMessage();
              ADPDIRunTimeException adpdiRunTimeException =
                  new ADPDIRunTimeException(errorMsg2, se, true);
              throw adpdiRunTimeException;
        }
        return ret;
    }

    /**
     * Formats a number through the database's TO_CHAR, so the group separator follows the
     * session's NLS settings; for example 1234567 becomes 1,234,567 when the separator is a comma.
     * FM removes the padding that the 999 mask would otherwise add.
     */
    public String formatNumber(long value) {

        String formattedValue = "";
        String sql = "SELECT TO_CHAR(?," +
                     "'FM999G999G999G999G999') value FROM " +
                     "SYS.DUAL";

        try (OraclePreparedStatement formattedValueStmt =
                (OraclePreparedStatement)conn.prepareStatement(sql);) {

                formattedValueStmt.setLong(1, value);

                try (OracleResultSet rs =
                        (OracleResultSet)formattedValueStmt.executeQuery();) {

                while (rs.next()) {
                    formattedValue = rs.getString(1);
                }
                }
        }
            catch (SQLException se) {

            // If there is an error formatting the number, e.g. because
            // the number is too large for example, use the long toString
            // value for the number
            //
            formattedValue = Long.toString(value);
  
        }
        return formattedValue;
    }
    
    /**
     * Reports whether a primary key constraint with exactly this name exists on the named table in
     * the current schema. Any SQLException is swallowed and yields false.
     */
    public boolean isPrimaryConstraintNameUsed(String tableName,
                                               String primaryConstraintName) {

        boolean ret = false;
        int count = 0;
        String sql = "SELECT /*+ " + 
                    "opt_param('container_data', 'CURRENT_DICTIONARY')" +
                    " */ " +
                     " COUNT(*) FROM " +
                     "SYS.USER_CONSTRAINTS" + " " +
                     " WHERE CONSTRAINT_TYPE = 'P' AND TABLE_NAME = ? " +
                     "AND CONSTRAINT_NAME = ?";
        try (OraclePreparedStatement primaryConstraintStmt = 
             (OraclePreparedStatement)conn.prepareStatement(sql);) {

            primaryConstraintStmt.setString(1, tableName);
            primaryConstraintStmt.setString(2, primaryConstraintName);

            try (OracleResultSet rs = 
                 (OracleResultSet)primaryConstraintStmt.executeQuery();) {
   
            while (rs.next()) {
                count = rs.getInt(1);
                if (count == 0) {
                    ret = false;
                }
                else {
                    ret = true;
                }
            }
            }
        }
        catch (SQLException e) {
            // Do nothing
        }
        return ret;
    }

    /**
     * Sums BYTES over all remote USER_SEGMENTS rows whose segment name equals the table name,
     * whatever their segment type; for example segments of 10 MB and 15 MB give 25 MB. Returns 0
     * when the owner is not the link's remote user.
     */
    private Long getPartitionedTableSizeInBytes(SourceObject tableObj) 
        throws ADPDIRunTimeException {

        Long tableByteSize = 0L;
        String owner = tableObj.getOwner();
        String tableName = tableObj.getName();
        String databaseLinkName = tableObj.getDblink();

        // Segment sizes are read from USER_SEGMENTS, so only tables
        // owned by the remote link user are summed
        String remoteUserName = getRemoteSchema(databaseLinkName);

        if (owner.equals(remoteUserName)) {

                databaseLinkName = DataCopyDBUtils.enquoteName
                                    (conn, databaseLinkName);
                CloudDatabaseLink cloudDatabaseLink = new CloudDatabaseLink
                                                (databaseLinkName);
 
                String sql = "select /*+ " +
                             "opt_param('container_data', 'CURRENT_DICTIONARY')" +
                             " */ sum(BYTES) from " +
                     cloudDatabaseLink.appendDBLinkName("SYS.USER_SEGMENTS") +
                     " where NLSSORT(segment_name, 'NLS_SORT=BINARY')" +
                     " = " +
                     "NLSSORT(?, 'NLS_SORT=BINARY')" + " and " +
                     "segment_name = ?";
        
                try (OraclePreparedStatement partitionedTableSizeStmt = 
                        (OraclePreparedStatement)conn.prepareStatement(sql);) {

                    partitionedTableSizeStmt.setString(1, tableName);
                    partitionedTableSizeStmt.setString(2, tableName);

                    try (OracleResultSet rs = 
                         (OracleResultSet)partitionedTableSizeStmt.
                                                 executeQuery();) {
                while (rs.next()) {
                    // SUM over no rows is NULL, and getLong returns that as 0.
                    tableByteSize = rs.getLong(1);
                }
                }
                }
                catch (SQLException se) {
                    String errorMsg = "Data Ingest: SQL Exception occurred in " +
                        "getPartitionedTableSizeInBytes, error is " + 
                        se.getLocalizedMessage();
                    ADPDIRunTimeException adpdiRunTimeException =
                        new ADPDIRunTimeException(errorMsg, se, true);
                    throw adpdiRunTimeException;

                }

        }
        return tableByteSize;
    }

    /**
     * Reads ALL_TABLES.PARTITIONED for owner.table over the source object's link and returns true
     * only for YES, in any case. With no matching row the value stays the empty string and the
     * result is false.
     */
    private boolean isSourceTablePartitioned(SourceObject tableObj) 
        throws ADPDIRunTimeException {

        boolean result = false;
        String partitioned = "";
        String owner = tableObj.getOwner();
        String tableName = tableObj.getName();
        String databaseLinkName = tableObj.getDblink();

        databaseLinkName = DataCopyDBUtils.enquoteName(conn, databaseLinkName);

        CloudDatabaseLink cloudDatabaseLink = new CloudDatabaseLink
                                                (databaseLinkName);
 
        String sql = "select /*+ " + 
                     "opt_param('container_data', 'CURRENT_DICTIONARY')" +
                     " */ PARTITIONED from " +
                     cloudDatabaseLink.appendDBLinkName(
                                       "SYS.ALL_TABLES") +
                     " where " +
                     "NLSSORT(owner, 'NLS_SORT=BINARY')" +
                     " = " +
                     "NLSSORT(?, 'NLS_SORT=BINARY')" + " and " +
                     "owner = ?" +
                     " and " +
              " NLSSORT(table_name, 'NLS_SORT=BINARY')" + " " +
              "=" + " " +
              "NLSSORT(?, 'NLS_SORT=BINARY')" + " and " +
              "table_name = ?"; 
    
        try (OraclePreparedStatement tablePartitionedStmt = 
                 (OraclePreparedStatement)conn.prepareStatement(sql);) {

            tablePartitionedStmt.setString(1, owner);
            tablePartitionedStmt.setString(2, owner);
            tablePartitionedStmt.setString(3, tableName);
            tablePartitionedStmt.setString(4, tableName);

            try (OracleResultSet rs = (OracleResultSet)
                        tablePartitionedStmt.executeQuery();) {
            while (rs.next()) {
                partitioned = rs.getString(1);
            }

               if (partitioned.toUpperCase().equals("YES")) {
                    result = true;
                }

            }
        }

        catch (SQLException se) {
            String errorMsg = "Data Ingest: SQL Exception occurred in " +
                "isSourceTablePartitioned, error is " + 
                se.getLocalizedMessage();
            ADPDIRunTimeException adpdiRunTimeException =
                new ADPDIRunTimeException(errorMsg, se, true);
            throw adpdiRunTimeException;
        }

        return result;

    }

    /**
     * Returns name wrapped in double quotes for use as an Oracle identifier, using a short-lived
     * statement to reach the driver's enquoteIdentifier. Names under 127 UTF-8 bytes are quoted by
     * the driver with alwaysQuote set. Longer names are wrapped by hand first and then passed with
     * alwaysQuote false. If the statement can't be created or the driver rejects the name, the
     * name is wrapped by hand.
     */
    public static String enquoteName(OracleConnection conn, String name) {

        String result = null;
        OracleStatement ostmt = null;
        try {
            ostmt = (OracleStatement)conn.createStatement();

        Charset charset = Charset.forName("UTF-8"); 

        // Identifiers of 127 bytes or more get their double-quotes added
        // by hand before enquoting. Note that an Oracle identifier
        // must be 128 bytes or less
        if (name.getBytes(charset).length < 127) {
            // With alwaysQuote true even a simple name is quoted, so emp becomes "emp" and keeps
            // its case.
            result = ostmt.enquoteIdentifier(name, true);
         }
        else {
            String newName = name;
            if (!newName.startsWith("\"")) {
                newName = "\"" + newName;
            }
            if (!newName.endsWith("\"")) {
                newName = newName + "\"";
            }
            result = ostmt.enquoteIdentifier(newName, false);
            // The driver's result gets another quote only where it lacks a leading or trailing
            // one.
            if (!result.startsWith("\"")) {
                result = "\"" + result;
            }
            if (!result.endsWith("\"")) {
                result = result + "\"";
            }
        }            
        }
        catch (SQLException se) {
            // The fallback adds whichever of the two surrounding quotes is missing.
            result = name;
            if (!result.startsWith("\"")) {
                result = "\"" + result;
            }
            if (!result.endsWith("\"")) {
                result = result + "\"";
            }
        }
        finally {
            // The statement is closed on every path, and a failure to close leaves the computed
            // result in place.
            if (ostmt != null) {
                try {
                    ostmt.close();
                }
                catch (SQLException se) {
                    // Closing failure does not affect the enquoted name
                }
            }
        }
        return result;

    }

    /**
     * Removes at most one leading and one trailing double quote, each independently; for example
     * "EMP" becomes EMP, and an unquoted name is returned unchanged.
     */
    public static String stripSurroundingDoubleQuotes(String objectName) {

        String strippedStr = objectName;

        if (strippedStr.startsWith("\"")) {
            strippedStr = strippedStr.substring(1);
        }
        if (strippedStr.endsWith("\"")) {
            strippedStr = strippedStr.substring(0,
                                                strippedStr.length() - 1);
        }
        return strippedStr;
    }
 
    /**
     * Returns the longest prefix of str whose UTF-8 encoding fits in maxByte bytes, cutting only
     * between chars. A null str or a negative limit gives null; an empty string or a zero limit
     * gives the empty string; a string that already fits is returned whole.
     */
    public static String getTruncatedMultiByteString
            (String str, int maxByte) {

        // Handle trivial cases first
        if (str == null || maxByte < 0) {
            return null;
        }
        if (str.length() == 0 || maxByte == 0) {
            return "";
        }

        String truncatedStr = "";
        Charset charset = Charset.forName("UTF-8"); 

        // When the byte length equals maxByte the string also fits; it falls through to the code
        // below, and each path there returns it whole.
        if (maxByte > str.getBytes(charset).length) {
            return str;
        }

    
        // Equal char and byte counts mean each char encodes to one byte, so char positions equal
        // byte positions and a plain substring is enough.
        int fullCharLen = str.length();
        int fullByteLen = str.getBytes(charset).length;

        // If str contains 1 byte values only, .substring(0, maxByte) is
        // enough
        if (fullCharLen == fullByteLen) {
            truncatedStr = str.substring(0, maxByte);
        }
        else {
            // A str char sequence may be multi-byte, so keep
            // track of the total length in bytes of the
            // string sequence
            int currentCharPosition = 0;  // 0-based
            int totalByteCount = 0;
            boolean continueFlag = true;

            // Example: abcé with maxByte 4 encodes to 5 bytes. a, b and c bring the count to 3,
            // and é makes it 5, which exceeds 4, so abc is returned.
            do {
            String nextCodePointStr = str.substring(
                                currentCharPosition, currentCharPosition + 1);

                totalByteCount += nextCodePointStr.getBytes(charset).length;

                if (totalByteCount > maxByte) {
                    // A first char wider than maxByte leaves nothing that fits.
                    if (currentCharPosition == 0) {
                        truncatedStr = "";
                    }
                    else {
                        truncatedStr = str.substring(0, currentCharPosition);
                    }
                        continueFlag = false;
                } 
                // The whole string fits
                else if (++currentCharPosition >= fullCharLen) {
                    truncatedStr = str;
                        continueFlag = false;
                }

            } while (continueFlag);
        }
        return truncatedStr;
    }
}
