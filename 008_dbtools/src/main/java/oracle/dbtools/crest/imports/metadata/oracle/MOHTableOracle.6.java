package oracle.dbtools.crest.imports.metadata.oracle;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import oracle.dbtools.crest.imports.Token;
import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.imports.metadata.MOHTable;
import oracle.dbtools.crest.model.design.KeyObject;
import oracle.dbtools.crest.model.design.constraint.AVT;
import oracle.dbtools.crest.model.design.constraint.CheckConstraint;
import oracle.dbtools.crest.model.design.constraint.ConstraintEnumeration;
import oracle.dbtools.crest.model.design.constraint.TableLevelConstraint;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.FKContainer;
import oracle.dbtools.crest.model.design.relational.FKElement;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.relational.ValidTimeDimension;
import oracle.dbtools.crest.model.design.storage.RDBMSType;
import oracle.dbtools.crest.model.design.storage.oracle.ClusterColumnOracle;
import oracle.dbtools.crest.model.design.storage.oracle.ClusterOracle;
import oracle.dbtools.crest.model.design.storage.oracle.ColumnProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableCheckConstraintOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v12c.StorageDesignOraclev12c;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.util.Closeables;

public abstract class MOHTableOracle extends MOHTable {
	
	private static final Logger LOGGER = new Logger(MOHTableOracle.class);

	
	/**
	 * Selects the dba_ dictionary views instead of the user_ or all_ views.
	 */
	protected boolean dbaUser;

    /**
     * Routes one check constraint into the model. A single-column IS NOT NULL check updates the
     * column's nullability. Another single-column check becomes the column check, and a
     * multi-column check can set a valid-time dimension. Everything else becomes a table-level
     * check constraint. deferrable, deferred and validated must be non-null, since equals is
     * called on them.
     */
    private void processCheckConstr(Map map, DBObject dbo, String constrName, String deferred,
            String status, String deferrable, String validated, String condition)
    {
        List columns = (List) map.get(constrName);
        TableProxyOracle tableProxy = (TableProxyOracle)dbo.getTableProxy();
        Table table = (Table) dbo.getTable();

        // single column constraint: kept on the column as not null or column check constraint
        if(columns != null && columns.size() ==1)
        {
            String colName = (String)columns.get(0);
            Column column = (Column)table.getElementByName(colName);
            if(column != null)
            {
                // we use strict pattern that must match exactly
                String nn_pat = colName+" IS NOT NULL";
                // Quotes are stripped and case is ignored, so "ENAME" is not null matches column
                // ENAME. A bracketed form such as ("ENAME" IS NOT NULL) does not match and falls
                // through to the check branch.
                if (condition != null && nn_pat.equalsIgnoreCase(condition.trim().replaceAll("\"", ""))){
                    column.setNullsAllowed(false);
                    Column colOrNestedCol = (Column)table.getElementByName(colName);
                    if (colOrNestedCol != null){
                        ColumnProxyOracle cp = (ColumnProxyOracle)tableProxy.getColumnProxy(colOrNestedCol.getObjectID());
                        if (cp != null){
                            if ("ENABLED".equalsIgnoreCase(status)){
                                cp.setNncEnable("YES");
                            } else {
                                cp.setNncEnable("NO");
                            }

                            if (deferrable.equals("DEFERRABLE")){
                                cp.setNncDeferrable("YES");
                            } else {
                                cp.setNncDeferrable("NO");
                            }
                            if (deferred.equals("DEFERRED")){
                                cp.setNncInitially("DEFERRED");
                            } else {
                                cp.setNncInitially("IMMEDIATE");
                            }
                            if (validated.equals("VALIDATED")){
                                cp.setNncValidate("YES");
                            } else {
                                cp.setNncValidate("NO");
                            }
                            // Names starting with SYS_C are kept only when the design does not ask
                            // to replace system names on import.
                            if (!constrName.startsWith("SYS_C") || !column.getDesign().getSettings().isReplaceSystemNamesDuringImport()) {
                                column.setNotNullConstraintName(constrName);
                            }
                        }
                    }
                    return;
                } else if (column.getCheck() == null) {
                    String checkPart = condition;
                    // When the condition can be separated, only the leftover check part becomes
                    // the check text. The range, value and LIKE parts go to the column's own lists
                    // below.
                    boolean separated = column.setSeparatedConstraints(condition);
                    if (separated)
                        checkPart = column.getSeparatedCheckConstraint();
                    // An empty check part means everything was moved into ranges or lists, so no
                    // CheckConstraint is created.
                    if (!"".equals(checkPart))
                    {
                        CheckConstraint cconstraint = new CheckConstraint();
                        cconstraint.setDesign(table.getDesign());
                        cconstraint.setName(constrName);
                        stampModelObject(cconstraint, table.getName(), constrName);
                        // Without a storage design the check text is stored for the Oracle 12c
                        // type.
                        RDBMSType rdbmsType = StorageDesignOraclev12c.RDBMS_TYPE;
                        if(getStorageDesign() !=null)
                        {
                            rdbmsType = getStorageDesign().getRDBMSType();
                        }
                        cconstraint.add(rdbmsType, checkPart);
                        column.setUseDomainConstraints(false);
                        column.setCheck(cconstraint);
                        column.setConstraintName(constrName);
                        column.setCheckConstraintValue(checkPart);
                    }
                    if (separated)
                    {
                        String rangeList = column.getSeparatedRangeConstraint();
                        if (!"".equals(rangeList))
                        {
                            // The range list is read in pairs, so "1,10,20,30" gives the ranges
                            // 1-10 and 20-30. An odd number of parts throws
                            // ArrayIndexOutOfBoundsException on the second read.
                            String[] rangeParts = rangeList.split(",");
                            for (int i = 0; i < rangeParts.length;)
                            {
                                String rangeFrom = rangeParts[i++];
                                String rangeTo = rangeParts[i++];
                                AVT avt = new AVT(rangeFrom.trim(), rangeTo.trim(), "");
                                column.setUseDomainConstraints(false);
                                column.addAVT(avt);
                                column.setConstraintName(constrName);
                            }
                        }
                        String valueList = column.getSeparatedValueConstraint();
                        String likeList = column.getSeparatedLikeConstraint();
                        if (!"".equals(valueList) || !"".equals(likeList))
                        {
                            ConstraintEnumeration lov = new ConstraintEnumeration();
                            // Plain values and LIKE patterns share one enumeration. LIKE patterns
                            // are tagged with LIKE.
                            if (!valueList.isEmpty()) {
                                String[] valueParts = valueList.split(",");
                                for (int i = 0; i < valueParts.length; i++)
                                {
                                    lov.add(valueParts[i].trim());
                                }
                            }
                            if (!likeList.isEmpty()) {
                                String[] likeParts = likeList.split(",");
                                for (int i = 0; i < likeParts.length; i++)
                                {
                                    lov.add(likeParts[i].trim(), "LIKE");
                                }
                            }
                            column.setUseDomainConstraints(false);
                            column.setValueList(lov);
                            column.setConstraintName(constrName);
                        }
                    }
                    ColumnProxyOracle cp = (ColumnProxyOracle)tableProxy.getColumnProxyByName(colName);
                    if (cp != null)
                    {
                        if ("ENABLED".equalsIgnoreCase(status))
                            cp.setEnable("YES");
                        else
                            cp.setEnable("NO");

                        if (deferrable.equals("DEFERRABLE"))
                            cp.setDeferrable("YES");
                        else
                            cp.setDeferrable("NO");
                        if (deferred.equals("DEFERRED"))
                            cp.setInitially("DEFERRED");
                        else
                            cp.setInitially("IMMEDIATE");

                        if (validated.equals("VALIDATED"))
                            cp.setValidate("YES");
                        else
                            cp.setValidate("NO");
                    }
                    // Return so the same constraint is not also added as a table-level check.
                    return;
                }
            }
        }
        else if (columns != null && columns.size() > 1) {
            // A multi-column check belongs to a valid-time dimension when its name starts with the
            // dimension name. For a dimension PERIOD, condition ("PERIOD_START" < "PERIOD_END")
            // makes PERIOD_START the start column and PERIOD_END the end column.
            for (ValidTimeDimension validTimeDimension : table.getValidTimeDimensions()) {
                String vdtName = validTimeDimension.getName();
                if (constrName.startsWith(vdtName)) {
                    boolean hasVDTRef = false;
                    boolean hasOtherRef = false;
                    for (Iterator colIt = columns.iterator(); colIt.hasNext();) {
                        String colName = (String) colIt.next();
                        if (colName.equals(vdtName))
                            hasVDTRef = true;
                        else if (!colName.startsWith(vdtName+"_"))
                            hasOtherRef = true;
                    }
                    // The check is taken when it references the dimension column itself, or
                    // references only columns prefixed with the dimension name and an underscore.
                    if (hasVDTRef || !hasOtherRef) {
                        String text = condition;
                        if (text.startsWith("("))
                            text = Token.getValBetweenBrackets(text, 1);
                        int lessThanIndex = text.indexOf('<');
                        if (lessThanIndex > -1) {
                            String startColName = Token.getFirstName(text.substring(0, lessThanIndex), '"', '"');
                            String endColName = Token.getFirstName(text.substring(lessThanIndex+1), '"', '"');
                            Column startCol = (Column) table.getElementByName(startColName);
                            Column endCol = (Column) table.getElementByName(endColName);
                            if (startCol != null && endCol != null) {
                                validTimeDimension.setStartTimeColumn(startCol);
                                validTimeDimension.setEndTimeColumn(endCol);
                            }
                        }
                        // Return even when no '<' was found or a column is missing, so a matched
                        // check never becomes a table-level constraint.
                        return;
                    }
                }
            }
        }

        TableLevelConstraint constraint = table.createCheckConstraint(constrName, condition);
        // A name that is not all upper case must keep its quotes to round-trip, e.g. MyCheck.
        if (!constrName.equals(constrName.toUpperCase()))
            constraint.setNameHasQuotes(true);
        table.addCheckConstraint(constraint);
        stampModelObject(constraint, table.getSchema(), constrName);
        TableCheckConstraintOracle proxy = (TableCheckConstraintOracle)tableProxy.getTableConstraint(constraint);
        if (proxy != null)
        {
            if (status.equals("ENABLED"))
                proxy.setEnable("YES");
            else
                proxy.setEnable("NO");
            if (deferrable.equals("DEFERRABLE"))
                proxy.setDeferrable("YES");
            else
                proxy.setDeferrable("NO");
            if (deferred.equals("DEFERRED"))
                proxy.setInitially("DEFERRED");
            else
                proxy.setInitially("IMMEDIATE");
            if (validated.equals("VALIDATED"))
                proxy.setValidate("YES");
            else
                proxy.setValidate("NO");
        }
    }
    
    /**
     * Adds the named columns to the key. If any name is not a table column, the key becomes
     * expression based. All added columns are removed, and the whole joined list, e.g. A,UPPER(B),
     * becomes the index expression. Returns false when a collection or structured-type column or a
     * SYS_NC name is present. A null list adds nothing and returns true.
     */
    private static boolean initPK_UK_Columns(KeyObject index, List<String> list, String constrName) throws Exception
    {
    	boolean valid = true;
        if (list != null) {
            String ind_expr = "";
            boolean expr = false;
            boolean first = true;
            FKContainer table = (FKContainer) index.getContainerWithKeyObject();
       		for (int i=0;  i< list.size(); i++)
            {
                String colName = (String) list.get(i);
                if (first)
                {
                	ind_expr = colName;
                	first = false;
                }else
                {
                    ind_expr+=","+colName;
                }
                FKElement column = (FKElement) table.getElementByName(colName);
                if (column != null) 
                {
                	// collection or structured type columns mark the key as invalid
                	if (column.getCollectionType() != null || column.getStructuredType() != null)
                		valid = false;
                    index.add(column);
                } 
                else 
                {
                    // not a table column: treated as expression, SYS_NC* names mark the key as invalid
                	if (colName.startsWith("SYS_NC"))
                		valid = false;

                	expr = true;
                }
            }//for
            if (expr) {
                // index is based upon expression. remove all columns.
                index.getElementsCollection().clear();
                index.setIndexExpression(ind_expr);
            }
        }
        return valid;
    }
    
    /**
     * Appends the column names stored for this constraint. A constraint missing from the map
     * leaves columns unchanged.
     */
    private void initFK_Columns(Map map, String constrName, List columns) throws Exception
    {
        List list = (List) map.get(constrName);
        if (list != null) {
        	columns.addAll(list);
        }
    }
    
    public abstract void initColumns(Connection sqlConnection, List dbos) throws Exception; 

	/**
	 * One statement is reused for every table. External tables and tables without a cluster are
	 * skipped. A failure on one table is logged and the loop continues with the next.
	 */
	protected void initClusterColumns(Connection sqlConnection, List dbos) throws Exception
	{
        String viewName = dbaUser ? "dba_clu_columns" : "user_clu_columns";
        String sql = this.getClusterColumnSql(viewName);

        try (PreparedStatement statement = sqlConnection.prepareStatement(sql)) {
            for (Iterator it = dbos.iterator(); it.hasNext();)
            {
                DBObject dbo = (DBObject)it.next();
                if(dbo.externalTable)
                {
                    continue;
                }
                Table table = (Table)dbo.getTable();
                TableProxyOracle tableProxy = (TableProxyOracle)this.getStorageDesign().getTableProxySet().getProxy(table.getObjectID());
                ClusterOracle cluster = (ClusterOracle)tableProxy.getCluster();
                if (cluster == null)
                    continue;
                
                String tableName = table.getName();
                String clusterName = cluster.getName();
                try
                {
                    statement.setString(1,tableName);
                    statement.setString(2,clusterName);
                    // The owner is bound only for the dba view, matching the third placeholder
                    // that getClusterColumnSql adds for it.
                    if (viewName.equals("dba_clu_columns"))
                    {
                        String user = dbo.getSchema();
                        statement.setString(3,user);
                    }

                    try (ResultSet rs = statement.executeQuery()) {
                        if (rs != null)
                        {
                            // Maps each cluster column to its table column proxy. Cluster columns
                            // missing from the cluster model are dropped.
                            Map map = new HashMap();
                            while (rs.next())
                            {
                                final String tableColName = rs.getString("TAB_COLUMN_NAME");
                                final String clusterColName = rs.getString("CLU_COLUMN_NAME");
                                ClusterColumnOracle clusterColumn = (ClusterColumnOracle)cluster.getColumnsCollection().getByName(clusterColName);
                                if (clusterColumn != null)
                                {
                                    map.put(clusterColumn, tableProxy.getColumnProxyByName(tableColName));
                                }
                            }
                            rs.close();

                            ColumnProxyOracle columnProxy;
                            // Iterating the cluster's columns rather than the result rows makes
                            // setClusterColumns run in the cluster's column order.
                            for (Iterator it2 = cluster.getColumnsCollection().iterator(); it2.hasNext();)
                            {
                                columnProxy = (ColumnProxyOracle)map.get(it2.next());
                                if (columnProxy != null)
                                    tableProxy.setClusterColumns(columnProxy.getObjectID());
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                	LOGGER.error("MOHTableOracle.initClusterColumns():", e);
                }
            }
        }
	}

	/**
	 * Tables in the connecting user's schema use DBMS_JSON.GET_INDEX_DATAGUIDE, which receives
	 * only table and column names. Tables in other schemas are read from the dictionary view with
	 * the owner bound. This method's dbaUser parameter picks the view, not the field.
	 */
	protected void initJSON_DataGuides(Connection sqlConnection, List dbos, boolean dbaUser) throws Exception{
		String schemaName ="";
		String cur_schema = "";
		try
		{
		    // If the user name cannot be read, schemaName stays empty and every table goes to the
		    // dictionary path.
		    schemaName = sqlConnection.getMetaData().getUserName();
		}catch(Exception  e)
		{
		}
		
		
        List<DBObject> flat_dgs = new ArrayList<DBObject>();
        List<DBObject> hier_dgs = new ArrayList<DBObject>();
        for (Iterator it = dbos.iterator(); it.hasNext();)
        {
            DBObject dbo = (DBObject)it.next();
            if(dbo.externalTable)
            {
                continue;
            }
            Table table = (Table)dbo.getTable();
            if ( table == null)
            	continue;
            List<Column>columns = table.getJSONColumnsIndexed();
            // Tables without indexed JSON columns have no dataguide to fetch.
            if (columns.size() <= 0 )
            	continue;
            if (!dbo.getSchema().equalsIgnoreCase(schemaName))
            {
            	flat_dgs.add(dbo);
            }else
            {
            	hier_dgs.add(dbo);
            }
        }

        if (hier_dgs.size() > 0) {
        	// process list of hierarchical dataguides using get_index_dataguide
	        String sql = "select DBMS_JSON.GET_INDEX_DATAGUIDE(?,?,DBMS_JSON.FORMAT_HIERARCHICAL, DBMS_JSON.PRETTY) from dual";

	        try (PreparedStatement statement = sqlConnection.prepareStatement(sql)) {
	            for (DBObject dbo : hier_dgs) {
	                Table table = (Table)dbo.getTable();
	                List<Column>columns = table.getJSONColumnsIndexed();
	                if (columns.size() > 0 ) {
		                String tableName = table.getName();
	                	for (Column col : columns) {
		                    // A failure on one column is logged and the remaining columns are
		                    // still processed.
		                    try
		                    {
		                        statement.setString(1,tableName);
		                        statement.setString(2,col.getName());

		                        try (ResultSet rs = statement.executeQuery()) {
		                            if (rs != null) {
		                                if (rs.next()) {
		                                    final Clob clob = rs.getClob(1);
		                            		if (clob != null) {
		                            			// The whole CLOB is read. Positions are 1-based and
		                            			// the length is cast to int.
		                            			final String json = clob.getSubString(1L, (int)clob.length());

		                                		if (json != null) {
		                                			col.setJsonDataGuide(json);
		                                        }
		                            		}
		                            	}
		                                rs.close();
		                            }
		                        }
		                    }
		                    catch (Exception e) {
		                    	LOGGER.error("MOHTableOracle.initJSON_DataGuides(): hier dg", e);
		                    }
	                	}
	                }
	            }
	        }
        }
        if (flat_dgs.size() > 0) {
        	// process list of flat dataguides from the data dictionary
        	String sql = "select dataguide from all_json_dataguides where owner = ? and table_name= ? and column_name = ?";

        	if (dbaUser)
            {
        		sql = "select dataguide from dba_json_dataguides where owner = ? and table_name= ? and column_name = ?";
            }

	        try (PreparedStatement statement = sqlConnection.prepareStatement(sql)) {
	            for (DBObject dbo : flat_dgs) {
	                Table table = (Table)dbo.getTable();
	                List<Column>columns = table.getJSONColumnsIndexed();
	                if (columns.size() > 0 ) {
		                String tableName = table.getName();
	                	for (Column col : columns) {
		                    try
		                    {
		                        statement.setString(1,table.getSchema());
		                        statement.setString(2,tableName);
		                        statement.setString(3,col.getName());

		                        try (ResultSet rs = statement.executeQuery()) {
		                            if (rs != null) {
		                                if (rs.next()) {
		                                    final Clob clob = rs.getClob(1);
		                        			final String json = clob.getSubString(1L, (int)clob.length());

		                            		if (json != null) {
		                            			col.setJsonDataGuide(json);
		                                    }
		                            	}
		                                rs.close();
		                            }
		                        }
		                    }
		                    catch (Exception e) {
		                    	LOGGER.error("MOHTableOracle.initJSON_DataGuides(): flat dg", e);
		                    }
	                	}
	                }
	            }
	        }
        }
	}

	/**
	 * Builds e.g. SELECT CLU_COLUMN_NAME,TAB_COLUMN_NAME FROM user_clu_columns WHERE TABLE_NAME=?
	 * AND CLUSTER_NAME=? . For dba_clu_columns, AND OWNER=? adds a third placeholder. The
	 * placeholder order must match the setString calls in initClusterColumns.
	 */
	private String getClusterColumnSql(String viewName)
	{
        StringBuffer buffer = new StringBuffer();
		    buffer.append("SELECT").append(' ');
		    buffer.append("CLU_COLUMN_NAME").append(',');
		    buffer.append("TAB_COLUMN_NAME").append(' ');
		    buffer.append("FROM").append(' ');
		    buffer.append(viewName).append(' ');
		    buffer.append("WHERE").append(' ');
		    buffer.append("TABLE_NAME").append('=').append('?').append(' ');
		    buffer.append("AND").append(' ');
		    buffer.append("CLUSTER_NAME").append('=').append('?').append(' ');
		    if (viewName.equals("dba_clu_columns"))
		    {
			    buffer.append("AND").append(' ');
			    buffer.append("OWNER").append('=').append('?');
		    }
        return buffer.toString();
	}

    class PSHolder {
        PreparedStatement indspat_st = null;
	}

	/**
	 * Returns one INDEX DBObject per index owned by schema, ordered by index name. The object's
	 * schema is the requested schema, and the table owner is kept separately. On SQLException the
	 * error is logged and the indexes read so far are returned.
	 */
	public List<DBObject> getIndexes(Connection sqlConnection, String schema)
	{
		List<DBObject> list = new ArrayList<DBObject>();
        StringBuffer buffer = new StringBuffer();
	    buffer.append("SELECT").append(' ');
	    buffer.append("OWNER").append(',');
	    buffer.append("a.").append("INDEX_NAME").append(',');
	    buffer.append("INDEX_TYPE").append(',');
	    buffer.append("a.").append("TABLE_OWNER").append(',');
	    buffer.append("a.").append("TABLE_NAME").append(',');
	    buffer.append("JOIN_INDEX").append(',');
	    buffer.append("UNIQUENESS").append(',');
	    buffer.append("PARTITIONED").append(' ');
	    buffer.append("FROM").append(' ');
	    buffer.append(dbaUser ? "dba_indexes" : "all_indexes").append(' ').append("a").append(' ');
	    buffer.append("WHERE").append(' ');
	    buffer.append("a.").append("OWNER").append('=').append('?').append(' ');
	    buffer.append("ORDER BY").append(' ');
	    buffer.append("a.").append("INDEX_NAME");

        String sql = buffer.toString();
	    
        int limit = getDbmeHandler().getLimit();
        
		// With a positive limit, the query is wrapped by the handler's pagination.
		if(limit > 0)
		{
			sql = getDbmeHandler().getPaginatedQuery(sql);
		}
		PreparedStatement statement = null;
	    ResultSet rs = null;
		try
		{
			statement = sqlConnection.prepareStatement(sql);
	        statement.setString(1, schema);
	        rs = statement.executeQuery();
	        if(rs != null)
	        {
	        	final ResultSet rs2 = rs;
	        	while(rs.next())
	        	{
	        		String name = rs2.getString("INDEX_NAME");
	        		String towner = rs2.getString("TABLE_OWNER");
	        		String tname = rs2.getString("TABLE_NAME");
	        		String itype = rs2.getString("INDEX_TYPE");
	        		String join = rs2.getString("JOIN_INDEX");
	        		String unique = rs2.getString("UNIQUENESS");
	        		String partitioned = rs2.getString("PARTITIONED");
	        		DBObject dbo =  new DBObject(true, name, "INDEX", schema);
	        		// PARTITIONED and JOIN_INDEX set their flags only on YES, in any case.
	        		if ("YES".equalsIgnoreCase(partitioned))
	        		{
	        			dbo.partitioned = true;
	        		}
	        		if ("YES".equalsIgnoreCase(join))
	        		{
	        			dbo.join_index = true;
	        		}
	        		dbo.table_owner = towner;
	        		dbo.table_name = tname;
	        		dbo.index_type = itype;
	        		dbo.uniqueness = unique;
	        		list.add(dbo);
	        	}
	        }
		}
		catch(SQLException sqlE)
		{
			Logger.error(sqlE);
			return list;
		}finally
		{
			Closeables.close(rs,statement);
		}
		return list;
	}

	public void initIndexes(Connection sqlConnection, List dbos) throws Exception
	{
		// Delegates to the full overload with the three remaining arguments null.
		initIndexes(sqlConnection, dbos, null, null,null);
	}

}
