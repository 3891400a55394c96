package oracle.dbtools.sdw;

import jakarta.inject.Inject;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.app.Format;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.json.objects.JSONObjectsProvider;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.json.objects.JSONArray;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Receives a list of tables for comparison and responds with a 
 * SQL JOIN statement for further inspection and processing.
 */
@Dispatches(@PathTemplate(value = "/_sdw/_services/joiner/", requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules",
        accepts = { "application/json" }))
@EnabledBy({ "feature.sdw" })
@Provides
@Priority(5)
public class SDWJoiner extends HttpServlet {

    private static final long serialVersionUID = 3243486166145215441L;

    private final Connection conn;

    private final JDBCStatements jdbc;

    private final Statements stmts;

    private final Log LOG;

    @Inject
    SDWJoiner(Connection conn, JDBCStatements jdbc, Statements stmts, Log log) {
        this.conn = conn;
        this.jdbc = jdbc;
        this.stmts = stmts;
        this.LOG = log;
    }

    /**
     * POST /_sdw/_services/joiner/
     * Infers SQL join statement from all_constraints 
     * and all_cons_columns, responds with statement 
     * built out of aliases for tables and all desired
     * columns.
     *
     * Example body:
     *   {"objects":
     *       [{"object_name":"AD_APPS","owner":"APPS"},
     *        {"object_name":"AD_BUGS","owner":"APPS"}]}
     *
     * Example response body (formatted for clarity):
     *  SELECT
     *         A.APPL_ID_ROWID,
     *         A.REPORTING_APP_ID,
     *         A.CREATION_REASON,
     *         A.VALIDATION_CODE,
     *         A.LAST_UPDATE_DATE,
     *         A.LAST_UPDATED_BY,
     *         A.LAST_UPDATE_LOGIN,
     *         A.CREATION_DATE,
     *         (...)
     *         B.BUG_NUMBER_ROWID,
     *         B.OWNER_ID_ROWID,
     *         B.LAST_UPDATE_DATE as LAST_UPDATE_DATE_1
     *         B.LAST_UPDATED_BY as LAST_UPDATED_BY_1,
     *         B.LAST_UPDATE_LOGIN as LAST_UPDATE_LOGIN_1,
     *         (...)
     *     FROM
     *         APPS.AD_APPS A, APPS.AD_BUGS B 
     *     WHERE
     *         A.APPL_ID_ROWID = B.APPL_ID_ROWID
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        String whereClause;
        String joinStatement = "";
        try {
            List<DBObject> dbObjects = parseRequestObjects(req);

            Map<DBObject, String> tableAliases = generateTableAliases(dbObjects);

            whereClause = executeFKQuery(dbObjects, tableAliases);
            joinStatement = executeColumnsQuery(dbObjects, tableAliases);
            // whereClause is either "" or text starting with "WHERE" and no leading space. It
            // relies on the trailing space that executeColumnsQuery leaves after the FROM list.
            joinStatement = joinStatement + whereClause;

            String formattedStatment = formatData(joinStatement);
            writeOutput(formattedStatment, resp);
        } catch (SQLException sqlex) {
            // Database errors, including DBMS_ASSERT rejections of requested names, are reported
            // as a bad request.
            throw new BadRequestException(sqlex);
        }
    }

    /**
    * @param dbObjects The objects from which aliases must be generated
    * @return A mapping from objects to their respective aliases
    */
    private Map<DBObject, String> generateTableAliases(List<DBObject> dbObjects) {
        Map<DBObject, String> tableAliases = new HashMap<DBObject, String>();
        // Counting starts at 0, so the first object in the request gets alias A.
        Integer counter = 0;

        // dbObjects should never be null but
        // extra caution takes no effort, only a few ticks
        if (dbObjects != null ){
            // Exactly 24 letters, with no W or X, so no alias contains them. The radix below is
            // this array's length, so editing the array changes which alias each position gets.
            char[] mapping = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 
                'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'Y', 'Z' };
            
            for (DBObject dbObject: dbObjects) {
                // Writes the counter in base 24 (digits 0-9 then a-n) so that each digit can index
                // the 24-letter table. 'A' stands for digit 0, so it leads an alias only for
                // counter 0. Counter 23 gives "n", alias Z, and counter 24 gives "10", alias BA,
                // never AA.
                String transformedBase = Integer.toString(counter, mapping.length); 
                StringBuilder currentAlias = new StringBuilder("");

                for (int i = 0; i < transformedBase.length(); i++) {
                    // Reads one base-24 digit back as 0-23. For example, 'n' gives 23, which maps
                    // to 'Z'.
                    Integer decimalDigit = Integer.parseInt("" + transformedBase.charAt(i), mapping.length);
                    currentAlias.append(mapping[decimalDigit]);
                }

                // DBObject equality is by owner and name, so a pair repeated in the request maps
                // to one key. The later alias replaces the earlier one, and both FROM entries get
                // that alias.
                tableAliases.put(dbObject, currentAlias.toString());
                counter++;
            }
        }

        return tableAliases;
    }

    /**
     * Some names need to be wrapped in double-quotes 
     * in order to avoid reserved words or 
     * non-standard naming usage.
     * 
     * @param identifier The name of the table/column
     * @return A standardized name of the table/column.
     */
    private String normalizeIdentifier(String identifier) {
        if (identifier == null) {
            return null;
        }
        // Quoting applies when the name does not start with a letter followed only by letters,
        // digits, #, $ or _, when it differs from its upper-cased form, or when its upper-cased
        // form is in RESERVED_WORDS_LIST. For example, "1ABC", "MY-TAB", "jobs" and "ORDER" are
        // returned in double quotes, and "AD_APPS" is returned as is.
        boolean needsDoubleQuotes = ( !identifier.matches( "^\\p{Alpha}([[\\p{Alnum}]#$_])*$") 
                || !identifier.equals(identifier.toUpperCase())
                || RESERVED_WORDS_LIST.contains(identifier.toUpperCase()) );

        if ( needsDoubleQuotes ) {
            return "\"" + identifier + "\"";
        } else {
            return identifier;
        }
    }

    /**
     * @param dbObjects The objects from which columns are to be 
     * retrieved.
     * @param tableAliases The mapping from objects to the aliases
     * that will be use to refer to them.
     * @return The generated SELECT and FROM clauses of the join
     * statement
     * @throws SQLException
     */
    private String executeColumnsQuery(List<DBObject> dbObjects, Map<DBObject, String> tableAliases) throws SQLException {
        Pair<String, Map<String, String>> pairClause = generateColumnsWhereClause(dbObjects);
        String whereClause = pairClause.first();
        Map<String, String> binds = pairClause.second();  
        // String.replace matches the placeholder literally, so the '$' in REPLACEMENT_PATTERN
        // needs no escaping. A regex-based replace would treat '$' as an anchor and find nothing.
        whereClause = COLUMNS_CLAUSE.replace( REPLACEMENT_PATTERN, whereClause );
        Statement stmt = null;
        Statement.Builder builder;
        builder = stmts.query().append(whereClause);
        stmt = builder.build();

        StringBuilder joinSelect = new StringBuilder("");

        Map<String, Integer> columnUsage = new HashMap< String, Integer >();
        Map<DBObject, List<String>> columns = new HashMap< DBObject, List<String> >();

        try (BindableQuery query = jdbc.query(conn, stmt)) {
            query.bind(binds);
            try (ResultSet rs = query.executeQuery()) {
                if (rs == null) {
                    return "";
                }
                joinSelect.append("SELECT");
               
                // Within a table, rows arrive in COLUMN_ID order, so each list keeps the table's
                // column order. The DESC ordering of owners and tables does not affect the output,
                // which follows the order of dbObjects.
                while (rs.next()) {
                    String tableName = rs.getString("TABLE_NAME");
                    String tableOwner = rs.getString("OWNER");
                    String column = rs.getString("COLUMN_NAME");
                    
                    DBObject tempObject = new DBObject(tableOwner, tableName);
                    List<String> objectColumns = columns.get(tempObject);
                    if (objectColumns == null) {
                        objectColumns = new ArrayList<>();
                        columns.put(tempObject, objectColumns);
                    }
                    objectColumns.add(column);
                }

                boolean isFirst = true;
                //the list dbObjects retains the order and the tables will be printed the same way (Eg: FROM a b, c d, ..)
                for (DBObject currentObject : dbObjects) {
                    // A result row lands here only if its owner and name equal the requested
                    // strings exactly. A requested table without such rows is logged and left out
                    // of SELECT but is still listed in FROM.
                    List<String> currentColumns = columns.get(currentObject);
                    String tableAlias = tableAliases.get(currentObject);
                    if (currentColumns == null) {
                        LOG.fine("SDWJoiner: No columns found for table " + tableAlias);
                        continue;
                    }
                    for (String column : currentColumns) {
                        String currentAs = "";
                        // The first use of a column name keeps it plain. Each later use gets the
                        // suffix _n, where n is the count before it is raised, so a third
                        // LAST_UPDATE_DATE becomes LAST_UPDATE_DATE_2.
                        Integer timesColumnUsed = columnUsage.get(column);
                        if (timesColumnUsed != null) { //column appeared before => name conflict
                            currentAs = " as " + 
                                    normalizeIdentifier(column + "_" + columnUsage.get(column));
                            columnUsage.put(column, timesColumnUsed+1);
                        } else { //column did not appear, no name conflict
                            columnUsage.put(column, 1);
                        }

                        if (isFirst) {
                            isFirst = false;
                            joinSelect.append(" ");
                        } else {
                            joinSelect.append(", ");
                        }
                        // Two-letter aliases can be reserved words. Counter 46 is "1m" in base 24,
                        // giving B and Y, so the alias BY is in RESERVED_WORDS_LIST and gets
                        // quoted. It is quoted the same way in FROM and in the WHERE clause.
                        joinSelect.append( normalizeIdentifier(tableAlias) );
                        joinSelect.append( "." );
                        joinSelect.append( normalizeIdentifier(column) );
                        joinSelect.append( currentAs );
                    }
                }
                // This space separates the last column from FROM.
                joinSelect.append(" ");
            }
        } catch (SQLException e) {
            throw new SQLException(e);
        }

        boolean isFirstObject = true;
        joinSelect.append("FROM ");
        for (DBObject currentObject : dbObjects) {
            if (isFirstObject) {
                joinSelect.append(" ");
                isFirstObject = false;
            } else {
                joinSelect.append(", ");
            }
            joinSelect.append( normalizeIdentifier(currentObject.owner) );
            joinSelect.append(".");
            joinSelect.append( normalizeIdentifier(currentObject.name) );
            joinSelect.append(" ");
            joinSelect.append( normalizeIdentifier(tableAliases.get(currentObject)) );
            // This trailing space keeps the WHERE text, which doPost appends with no leading
            // space, apart from the last alias.
            joinSelect.append(" ");
        }

        return joinSelect.toString();
    }

    /**
     * Generates the WHERE clause of the query for retrieving the columns of the objects,
     * based on their names and owners.
     * 
     * @param dbObjects The objects from which columns are to be retrieved
     * @return A pair of: the Where clause that will be used in the query AND
     * the corresponding map of binds
     * @throws SQLException 
     */
    private Pair<String, Map<String, String>> generateColumnsWhereClause(List<DBObject> dbObjects) throws SQLException {
    	StringBuilder where = new StringBuilder(" ");   	
    	Map<String, String> reverseBinds = new HashMap<String, String>();

        // With a null or empty list, only a space replaces the placeholder, so the columns query
        // reads every row of ALL_TAB_COLUMNS. Otherwise each object adds one (table_name AND
        // owner) group, and the groups are joined by OR.
        if (dbObjects != null && dbObjects.size() > 0) {	
        where.append("WHERE ");
        boolean isFirstObject = true;

        for (DBObject dbObject: dbObjects) {
            generateReverseBind(reverseBinds, dbObject);
            String nameBind = ":" + reverseBinds.get(dbObject.name);
            String ownerBind = ":" + reverseBinds.get(dbObject.owner);
            String entity = generateClauseEntity("ALL_TAB_COLUMNS", "table_name", "owner",
                nameBind, ownerBind, "AND");

            if (isFirstObject) {
                isFirstObject = false;   
            } else {
                where.append(" OR ");
            }
            where.append(entity);
            }
            where.append(" ");
        }
        return Pair.pair(where.toString(), invertBinds(reverseBinds));
    }

    /**
     * Executes the query responsible for extracting the foreign-key relations 
     * between the objects provided as parameters. They have to have a 
     * foreign relation between them. 
     * 
     * @param dbObjects The objects from which foreign-keys will be queried
     * @param tableAliases The mapping from objects to the aliases
     * that will be use to refer to them.
     * @return The WHERE clause joining the objects, or an empty string
     * if no relations were found
     * @throws SQLException 
     */
    private String executeFKQuery(List<DBObject> dbObjects, Map<DBObject, String> tableAliases) throws SQLException {
        if (dbObjects == null || dbObjects.isEmpty()) {
            return "";
        }
        StringBuilder whereClause = new StringBuilder("WHERE");
        Pair<String, Map<String, String>> queryEntity = getForeignKeysQuery(dbObjects);
        String sql = queryEntity.first();
        Map<String, String> binds = queryEntity.second();

        Statement stmt = null;
        Statement.Builder builder;
        builder = stmts.query().append(sql);
        stmt = builder.build();

        try (BindableQuery query = jdbc.query(conn, stmt)) {
            query.bind(binds);
            try (ResultSet rs = query.executeQuery()) {
                if (rs == null) {
                    return "";
                }
                boolean isFirst = true;
                // Rows come ordered by owner, constraint name and position, and keys whose
                // referencing and referenced table are the same sort last. Because of this order,
                // the columns of a composite key are emitted together and in position order. Each
                // row pairs the n-th column of a foreign key with the n-th column of the key it
                // references.
                while (rs.next()) {
                    String tableName, tableColumn, tableOwner;
                    String rTableName, rTableColumn, rTableOwner;

                    tableName = rs.getString("TABLE_NAME");
                    tableColumn = rs.getString("COLUMN_NAME");
                    tableOwner = rs.getString("OWNER");
                    rTableName = rs.getString("R_TABLE_NAME");
                    rTableColumn = rs.getString("R_COLUMN_NAME");
                    rTableOwner = rs.getString("R_OWNER");  
        

                    DBObject tableObject = new DBObject(tableOwner, tableName);
                    DBObject rTableObject = new DBObject(rTableOwner, rTableName);

                    // The constraint query limits both the referencing and the referenced side to
                    // the requested owner and name pairs. Aliases rather than objects are compared
                    // below, so a key that points from a table to a column of the same table is
                    // dropped too.
                    String tableAlias = tableAliases.get(tableObject);
                    String rTableAlias = tableAliases.get(rTableObject);

                    //duplicates like (A.A_ID = A.A_ID) are skipped for clarity
                    if (tableAlias.equals(rTableAlias)) {
                        continue;
                    }
                    
                    if (isFirst) {
                        isFirst = false;
                        whereClause.append(" ");
                    } else {
                        whereClause.append(" AND ");
                    }
                    whereClause.append( normalizeIdentifier(tableAlias) );
                    whereClause.append( "." );
                    whereClause.append( normalizeIdentifier(tableColumn) );
                    whereClause.append( " = " );
                    whereClause.append( normalizeIdentifier(rTableAlias) );
                    whereClause.append( "." );
                    whereClause.append( normalizeIdentifier(rTableColumn) );
                }
            }
        } catch (SQLException e) {
            throw new SQLException(e);
        }

        //in case no restrictions were found
        if ("WHERE".equals(whereClause.toString())) {
            // Still being only "WHERE" means every row was dropped or none came back. The empty
            // result makes doPost append nothing, so the statement has no join conditions.
            return "";
        }

        return whereClause.toString();
    }

    /**
     * Generates the full Query used to retrieve the Foreign-Keys relations between
     * objects or tables sent as parameters. The query generated also issues its own
     * ordering and aliasing for future convenience, hence no other sources or code
     * logic will need to impose the order by.
     *
     * The binds generated are supposed to be used with the query result ONLY.
     * @param dbObjects The objects from which tables has to be narrowed
     *
     * @return A pair of: The query for extracting foreign-key relations of the
     * objects provided AND The related binds in order to have the clauses escaped
     */
    private Pair<String, Map<String, String>> getForeignKeysQuery(List<DBObject> dbObjects) {

        StringBuilder whereClause = new StringBuilder("");
        StringBuilder referencingClause = new StringBuilder("(");
        StringBuilder referencedClause = new StringBuilder("(");
        Map<String, String> reverseBinds = new HashMap<String, String>();

        if (dbObjects != null && dbObjects.size() > 0) {
            // This begins with AND because the placeholder follows the constraint_type = 'R'
            // condition in the ON clause of CONSTRAINT_CLAUSE. Both the referencing (c) and
            // referenced (r) side must match a requested object, so only keys between requested
            // tables come back. With a null or empty list, an empty string replaces the
            // placeholder and the query is not narrowed by object.
            whereClause.append("AND (");
            Boolean isFirstObject = true;
            for (DBObject dbObject: dbObjects) {
                //a bind is only added for a name or owner that is not yet in the map,
                //so values shared between objects reuse the same bind
                generateReverseBind(reverseBinds, dbObject);

                // Both lookups find a bind because generateReverseBind has just added any missing
                // value. For example, AD_APPS and AD_BUGS owned by APPS give AD_APPS to
                // autobind_1, APPS to autobind_2 and AD_BUGS to autobind_3. Both objects then use
                // :autobind_2 for the owner.
                String nameBind = ":" + reverseBinds.get(dbObject.name);
                String ownerBind = ":" + reverseBinds.get(dbObject.owner);
                String referencingRestriction = generateClauseEntity("c", "table_name", "owner", nameBind, ownerBind, "AND");
                String referencedRestriction = generateClauseEntity("r", "table_name", "owner", nameBind, ownerBind, "AND");

                if (isFirstObject) {
                    isFirstObject = false;
                } else {
                    referencingClause.append(" OR ");
                    referencedClause.append(" OR ");
                }
                referencingClause.append(referencingRestriction);
                referencedClause.append(referencedRestriction);
            }
            referencingClause.append(")");
            referencedClause.append(")");
            whereClause.append(referencingClause);
            whereClause.append(" AND ");
            whereClause.append(referencedClause);
            whereClause.append(")");
        }

        //the reverseBinds map is keyed by value for faster building of the query,
        //but it has to be inverted to map bind names to values
        String query = CONSTRAINT_CLAUSE.replace( REPLACEMENT_PATTERN, whereClause.toString() );
        Pair<String, Map<String, String>> resultPair = Pair.pair(query, invertBinds(reverseBinds));
        return resultPair;
    }

    /**
     * The map of values provided is supposed to be a map of binds 
     * from values to bind-names such as 
     *  {"AD_APPS": "autobind_1", "APPS": "autobind_2"} or
     *  {"\"), (select 1): "autobind_1"}
     *  
     * @param binds The binds 
     *
     * @return The reversed map of binds 
     */
    private Map<String, String> invertBinds(Map<String, String> binds) {
        if (binds == null) {
            return null;
        } 

        Map<String, String> reversedBinds = new HashMap<String, String>();

        for (String key : binds.keySet()) {
            // Each bind name occurs once among the values, so inverting loses no entry. The result
            // maps bind names to values, e.g. autobind_1 to AD_APPS.
            reversedBinds.put(binds.get(key), key);
        }

        return reversedBinds;
    }

    /**
     * Generate the clause for selecting entities (tables, constraints etc.) from 
     * the Oracle database by name and owner.
     * 
     * @param table The table or alias the columns belong to
     * @param nameColumn The name of the name column
     * @param ownerColumn The name of the owner column
     * @param nameBind The bind holding the name of the entity
     * @param ownerBind The bind holding the owner of the entity
     * @param operator The operator between the name and owner restrictions
     * @return The clause of the form (TABLE.NAME = sys.DBMS_ASSERT.SIMPLE_SQL_NAME(NAMEBIND) 
     * OPERATOR TABLE.OWNER = sys.DBMS_ASSERT.SCHEMA_NAME(OWNERBIND))
     */
    private String generateClauseEntity(String table, String nameColumn, String 
        ownerColumn, String nameBind, String ownerBind, String operator) {
        StringBuilder clause = new StringBuilder("(");

        clause.append( table );
        clause.append( "." );
        clause.append( nameColumn );
        clause.append( " = " );
        // DBMS_ASSERT.SIMPLE_SQL_NAME raises an error for a value that is not a valid SQL name,
        // and SCHEMA_NAME raises one for a schema that does not exist. The error arrives as a
        // SQLException, which doPost turns into BadRequestException.
        clause.append( "sys.DBMS_ASSERT.SIMPLE_SQL_NAME(" );
        clause.append( nameBind );
        clause.append( ") " );
        clause.append( " " + operator + " " ); 

        clause.append( table );
        clause.append( "." );
        clause.append( ownerColumn );
        clause.append( " = " );
        clause.append( "sys.DBMS_ASSERT.SCHEMA_NAME(" );
        clause.append( ownerBind );
        clause.append( ") " );

        clause.append( ")" );
        return clause.toString();
    }

    /**
     * This generates the binds for values of the table.name and table.owner attributes
     * The bind generated will be names such as autobind_1, autobind_2 etc.
     * The binds are added to the given map, keyed by the attribute value.
     */
    private void generateReverseBind(Map<String, String> reverseBinds, DBObject dbObject) {
        if (!reverseBinds.containsKey(dbObject.name)) {
            // Entries are only ever added, so size()+1 numbers the binds 1, 2, 3 without gaps or
            // repeats. Names and owners share one key space, so a table name equal to an owner
            // value reuses that owner's bind.
            reverseBinds.put(dbObject.name, "autobind_" + (reverseBinds.size() + 1)); 
        }
        if (!reverseBinds.containsKey(dbObject.owner)) {
            reverseBinds.put(dbObject.owner, "autobind_" + (reverseBinds.size() + 1));
        }
    }

    /*
     *
     {
      "objects": [
        {
          "object_name": "AD_APPS",
          "owner": "APPS"
        },
        {
          "object_name": "jobs",
          "owner": "APPS"
        }
      ]
     }
     *
     */
    
    /**
    * Parses tables from request body
    * @throws BadRequestException if request body is poorly formed
    * @return List of {@code DBObject}[] representing an Oracle table
    */
    private List<DBObject> parseRequestObjects(HttpServletRequest req) {
        List<DBObject> objects = new ArrayList<DBObject>();
        String jsonBody = "";
        try {
            jsonBody = StreamCopy.string(req.getInputStream());
        } catch (IOException e) {
            throw new BadRequestException(e);
        }

        JSONObject jsonRoot = null;
        try {
            // Any failure while reading the body is caught as Throwable and answered with
            // BadRequestException. This includes a body that is not a JSON object, a missing
            // "objects" array, a non-object item, or a missing owner or object_name.
            jsonRoot = (JSONObject)JSON_PROVIDER.read(jsonBody);
            JSONArray array = (JSONArray)jsonRoot.get("objects");

            array.values();
            for (Object item : array.values()) {
                JSONObject dbObj = (JSONObject)item;
                objects.add( new DBObject(
                    dbObj.get("owner").toString(), dbObj.get("object_name").toString()) );
            }
        } catch (Throwable t) {
            throw new BadRequestException(t);
        } 
        
        return objects;
    }

    /**
    * Formats raw SQL serialized output using Format.java
    * @return The well-formed and human readable SQL query
    */
    private String formatData(String input) throws IOException{
        Format formatter = new Format();
        Map<String, Object> options = new HashMap<String, Object>();
        formatter.options.put("idCase", Format.Case.UPPER);
        formatter.setOptions(options);

        String output = formatter.format(input);
      
        return output;
    }

    /**
    * Writes the processed data into the provided 
    * response as SQL content and flushes it
    */
    private void writeOutput(String output, HttpServletResponse resp) {
        try {
            resp.getWriter().append(output);
            resp.setContentType(ContentTypes.SQL.toString());
            resp.flushBuffer();
        } catch (IOException e) {
            throw new InternalServerException(e);
        }
    }

    /**
     * Representation of a simple Oracle table
     */
    class DBObject {
        String owner;
        String name;

        /**
         * Nulls become empty strings, so equals and hashCode always work on two non-null strings.
         * A missing owner therefore equals an empty one.
         */
        public DBObject(String owner, String name) {
            this.owner = owner;
            this.name = name;
            if (this.owner == null) {
                this.owner = "";
            }
            if (this.name == null) {
                this.name = "";
            }
        }

        @Override
        public boolean equals(Object obj)
        {
        if (obj==null)
        {
         return false;
        }
        DBObject other = null;
        try {
            other = (DBObject)obj;
        } catch (ClassCastException ex) {
            return false;
        }
        boolean sameOwner = false, sameName = false;
        if (this.owner == null && other.owner == null) {
            sameOwner = true;
        }
        if (this.name == null && other.name == null) {
            sameName = true;
        }

        //both owners and both names are null
        if (sameOwner && sameName) {
            return true;
        }

        //compare whatever was not matched as null
            if ( !sameOwner ) {
                sameOwner = this.owner.equals(other.owner);
            }
            if ( !sameName ) {
                sameName = this.name.equals(other.name);
            }

            return sameOwner && sameName;
        }

        @Override
        public int hashCode()
        {
            // Equal owner and name build the same string, so this agrees with equals. That
            // agreement matters because DBObject is the key of the alias and column maps.
            return (this.owner+"."+this.name).hashCode();
        }
    }

    private static final JSONObjects JSON_PROVIDER = new JSONObjectsProvider();
    private final String REPLACEMENT_PATTERN = "$__ORDS_WHERE_CLAUSE__";

    //all_constraints includes (beside foreign key restrictions) other kinds of
    //constraints; only referential ('R') constraints are joined with the
    //constraints they reference
    private final String CONSTRAINT_CLAUSE = new StringBuilder(
        "WITH  constraints AS (") 
        .append("SELECT c.owner," )
        .append("   c.constraint_name," )   
        .append("   c.constraint_type," )   
        .append("   c.table_name," )  
        
        .append("   cols.column_name," )   
        .append("   cols.position," )   
        
        .append("   c.r_owner," )   
        .append("   c.r_constraint_name") 
        
        .append("  FROM all_constraints c" ) 
        .append(" INNER JOIN all_cons_columns cols" )   
        .append(" ON c.constraint_name = cols.constraint_name") 
        .append(" AND c.owner = cols.owner" )   
        .append(" ) " )   
        
        .append("SELECT")
        .append("    c.owner,")   
        .append("    c.constraint_name,")  
        
        .append("    c.table_name,")  
        .append("    c.column_name,")  
        
        .append("    r.owner r_owner,")   
        .append("    r.table_name r_table_name,")  
        .append("    r.column_name r_column_name,") 
        .append("    c.position")
        
        .append(" from constraints c") 
        .append(" INNER JOIN constraints r")   
        .append(" ON c.r_constraint_name = r.constraint_name" )   
        .append(" AND c.r_owner = r.owner")  
        .append(" AND c.position = r.position")
        .append(" AND c.constraint_type = 'R'" )   
        .append("    " + REPLACEMENT_PATTERN)   
        .append(" ORDER BY ( CASE WHEN c.owner = r.owner")   
        .append(" AND c.table_name = r.table_name")
        .append(" THEN 1 ELSE 0 END ) ASC,")  
        .append(" c.owner ASC,")  
        .append(" c.constraint_name ASC,")   
        .append(" c.position ASC").toString();

    private final String COLUMNS_CLAUSE = new StringBuilder(
        "SELECT OWNER, ") 
        .append("TABLE_NAME, ")
        .append("COLUMN_NAME ")
        .append("FROM ALL_TAB_COLUMNS ")
        .append(REPLACEMENT_PATTERN + " ")
        .append("ORDER BY ")
        .append("OWNER DESC, ")
        .append("TABLE_NAME DESC, ")
        .append("COLUMN_ID ASC").toString();


    private static final List<String> RESERVED_WORDS_LIST = Arrays.asList("OR", "DECIMAL", "FROM", "CHECK", "MINUS", "=", 
        "THEN", "START", "MODIFY", "RAW", "VALIDATE", "INTERSECT", "PCTFREE", "VALUES", ",", "TABLE", "*", "LIKE", 
        "ALTER", "INITIAL", "-", "EXISTS", "GROUP", "SYNONYM", "/", "ANY", "LEVEL", "FLOAT", "VIEW", "DISTINCT", 
        "SMALLINT", "FOR", "BY", "SYSDATE", "UNION", "WHERE", "WITH", "AUDIT", "PRIOR", "ASC", "ACCESS", "VARCHAR2", 
        ")", "DROP", "AND", "ADD", "LOCK", "HAVING", "NUMBER", "UPDATE", "BETWEEN", "LONG", "CURRENT", ":", "ROWID", 
        "ON", "INSERT", "WHENEVER", "ALL", "OF", "UID", "DELETE", "EXCEPT", "CHAR", "TO", "MAXEXTENTS", "ONLINE", 
        "ORDER", "MODE", "+", "UNIQUE", "[", "ELSE", "SET", "IMMEDIATE", "IN", "SHARE", "TRIGGER", "COMPRESS", 
        "CONNECT", "INCREMENT", "COMMENT", "CLUSTER", "GRANT", "ROW", "DESC", "ROWS", "NOAUDIT", "INTEGER", "DATE", 
        "SIZE", "REVOKE", "PUBLIC", "OFFLINE", "DEFAULT", "@", "AS", "IDENTIFIED", "CREATE", "]", "^", "NULL", 
        "INTO", "SELECT", "OPTION", ">", "RENAME", "SESSION", "RESOURCE", "INDEX", "&", "EXCLUSIVE", "(", "ROWNUM", 
        "MLSLABEL", "SUCCESSFUL", "IS", "!", "USER", "NOWAIT", "|", "FILE", ".", "NOT", "COLUMN", "VARCHAR", "<", "NOCOMPRESS");

}
