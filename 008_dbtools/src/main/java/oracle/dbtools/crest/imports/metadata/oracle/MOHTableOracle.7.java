package oracle.dbtools.crest.imports.metadata.oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import oracle.dbtools.crest.imports.Token;
import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.imports.metadata.MOHTable;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.Index;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.SchemaObject;
import oracle.dbtools.crest.model.design.relational.SchemaObjectSet;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.storage.oracle.BitmapJoinIndexOracle;
import oracle.dbtools.crest.model.design.storage.oracle.IndexProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.SnapshotOracle;
import oracle.dbtools.crest.model.design.storage.oracle.StorageDesignOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.UserOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.StorageDesignOraclev11g;
import oracle.dbtools.crest.util.logging.ImportLogger;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.util.Closeables;

public abstract class MOHTableOracle extends MOHTable{
    private static final Logger LOGGER = new Logger(MOHTableOracle.class);
    /**
     * Read in initIndexes with keys "schema:table:columnPosition" giving a column object id. It is
     * cleared at the end of each initIndexes call.
     */
    protected Map colMap = new TreeMap();
    /**
     * Picks the dba_ dictionary views when true and the all_ views otherwise.
     */
    protected boolean dbaUser;

    /**
     * Holds a statement passed to setIndexProperties so that whatever is stored in it is closed in
     * the finally block of initIndexes.
     */
    class PSHolder {
        PreparedStatement indspat_st = null;
    }

    /**
     * Reads the indexes of each table in dbos, or only the named index when both indexOwner and
     * indName are non-empty, and adds them to the relational and storage models. External tables
     * and objects without a table are skipped.
     */
    public void initIndexes(Connection sqlConnection, List dbos, ImportLogger importLog, String indexOwner, String indName) throws Exception{
        PreparedStatement indexp_st = null;
        PSHolder psh = new PSHolder();
        StorageDesignOracle storageDesign = (StorageDesignOracle)getStorageDesign();
        StringBuffer buffer = new StringBuffer();
        buffer.append("SELECT");
        buffer.append(' ');
        buffer.append("TABLESPACE_NAME");
        buffer.append(',');
        buffer.append("PCT_FREE");
        buffer.append(',');
        buffer.append("PCT_USED");
        buffer.append(',');
        buffer.append("INI_TRANS");
        buffer.append(',');
        buffer.append("MAX_TRANS");
        buffer.append(',');
        buffer.append("INITIAL_EXTENT");
        buffer.append(',');
        buffer.append("NEXT_EXTENT");
        buffer.append(',');
        buffer.append("MIN_EXTENTS");
        buffer.append(',');
        buffer.append("MAX_EXTENTS");
        buffer.append(',');
        buffer.append("PCT_INCREASE");
        buffer.append(',');
        buffer.append("FREELISTS");
        buffer.append(',');
        buffer.append("FREELIST_GROUPS");
        buffer.append(',');
        buffer.append("LOGGING");
        buffer.append(',');
        buffer.append("IOT_TYPE");
        buffer.append(',');
        buffer.append("BUFFER_POOL");
        buffer.append(' ');
        buffer.append("FROM");
        buffer.append(' ');
        // dbaUser chooses the dba_ dictionary views over the all_ views. The same choice is made
        // for every query in this method.
        buffer.append(dbaUser?"dba_all_tables":"all_all_tables");
        buffer.append(' ');
        buffer.append("WHERE");
        buffer.append(' ');
        buffer.append("OWNER");
        buffer.append('=');
        buffer.append('?');
        // Only the system segments of index-organized tables, named SYS_IOT_..., are wanted. In
        // the SQL text the underscores are escaped with '\' so they match literally instead of as
        // single-character wildcards.
        buffer.append(' ').append(" and TABLE_NAME like 'SYS\\_IOT\\_%' escape '\\' "); // query IOT segments
        buffer.append("AND");
        buffer.append(' ');
        buffer.append("IOT_NAME");
        buffer.append('=');
        buffer.append('?');
        String overflowsql = buffer.toString();
        PreparedStatement overflow_st = null;
        buffer = new StringBuffer();
        buffer.append("SELECT");
        buffer.append(' ');
        buffer.append("OWNER");
        buffer.append(',');
        buffer.append("a").append('.').append("INDEX_NAME");
        buffer.append(',');
        buffer.append("INDEX_TYPE");
        buffer.append(',');
        buffer.append("JOIN_INDEX");
        buffer.append(',');
        buffer.append("UNIQUENESS");
        buffer.append(',');
        buffer.append("PREFIX_LENGTH");
        buffer.append(',');
        buffer.append("TABLESPACE_NAME");
        buffer.append(',');
        buffer.append("INI_TRANS");
        buffer.append(',');
        buffer.append("MAX_TRANS");
        buffer.append(',');
        buffer.append("INITIAL_EXTENT");
        buffer.append(',');
        buffer.append("NEXT_EXTENT");
        buffer.append(',');
        buffer.append("MIN_EXTENTS");
        buffer.append(',');
        buffer.append("MAX_EXTENTS");
        buffer.append(',');
        buffer.append("PCT_INCREASE");
        buffer.append(',');
        buffer.append("PCT_THRESHOLD");
        buffer.append(',');
        buffer.append("INCLUDE_COLUMN");
        buffer.append(',');
        buffer.append("FREELISTS");
        buffer.append(',');
        buffer.append("FREELIST_GROUPS");
        buffer.append(',');
        buffer.append("PCT_FREE");
        buffer.append(',');
        buffer.append("LOGGING");
        buffer.append(',');
        buffer.append("DEGREE");
        buffer.append(',');
        buffer.append("PARTITIONED");
        buffer.append(',');
        buffer.append("BUFFER_POOL");
        buffer.append(',');
        buffer.append("ITYP_OWNER");
        buffer.append(',');
        buffer.append("ITYP_NAME");
        buffer.append(',');
        buffer.append("PARAMETERS");
        buffer.append(',');
        // VISIBILITY is selected only for an 11g storage design. Any code reading this column must
        // be guarded the same way.
        if(storageDesign instanceof StorageDesignOraclev11g){
           buffer.append("VISIBILITY");
           buffer.append(',');
        }

        buffer.append("b").append('.').append("TABLE_OWNER");
        buffer.append(',');
        buffer.append("b").append('.').append("TABLE_NAME");
        buffer.append(',');
        buffer.append("COLUMN_NAME");
        buffer.append(',');
        buffer.append("DESCEND");
        buffer.append(' ');
        buffer.append("FROM");
        buffer.append(' ');
        buffer.append(dbaUser?"dba_indexes":"all_indexes");
        buffer.append(' ');
        buffer.append("a");
        buffer.append(',');
        buffer.append(dbaUser?"dba_ind_columns":"all_ind_columns");
        buffer.append(' ');
        buffer.append("b");
        buffer.append(' ');
        buffer.append("WHERE");
        buffer.append(' ');
        // With both indexOwner and indName non-empty, a single index is fetched by its owner and
        // name; otherwise every index of a table is fetched. The bind step in the loop must test
        // the same condition so the two '?' get the matching values.
        if (indexOwner != null && indName != null && !indexOwner.isEmpty() &&!indName.isEmpty() ) {
            buffer.append("a").append('.').append("OWNER");
            buffer.append('=');
            buffer.append('?');
            buffer.append(' ');
            buffer.append("AND");
            buffer.append(' ');
            buffer.append("a").append('.').append("INDEX_NAME");
            buffer.append('=');
            buffer.append('?');
            buffer.append(' ');
            
        }else {
            buffer.append("a").append('.').append("TABLE_OWNER");
            buffer.append('=');
            buffer.append('?');
            buffer.append(' ');
            buffer.append("AND");
            buffer.append(' ');
            buffer.append("a").append('.').append("TABLE_NAME");
            buffer.append('=');
            buffer.append('?');
            buffer.append(' ');        	
        }
        buffer.append("AND");
        buffer.append(' ');
        buffer.append("OWNER");
        buffer.append('=');
        buffer.append("INDEX_OWNER");
        buffer.append(' ');
        // The outer joins keep indexes that have no ind_columns rows. Their COLUMN_NAME is null,
        // and such rows add no column below.
        buffer.append("(+)");
        buffer.append(' ');
        buffer.append("AND");
        buffer.append(' ');
        buffer.append("a").append('.').append("INDEX_NAME");
        buffer.append('=').append("b").append('.').append("INDEX_NAME");
        buffer.append(' ');
        buffer.append("(+)");
        buffer.append(' ');
        buffer.append("ORDER BY");
        buffer.append(' ');
        buffer.append("OWNER").append(',').append("a").append('.').append("INDEX_NAME").append(',').append("COLUMN_POSITION");
        String sql = buffer.toString();
        // One statement serves every table. Only the bind values change per table.
        PreparedStatement statement = sqlConnection.prepareStatement(sql);
        try{
            Iterator it = dbos.iterator();
            while(it.hasNext()){
                DBObject dbo = (DBObject)it.next();
                if(dbo.externalTable)
                    continue;
                Table table = (Table)dbo.getTable();
                if (table == null)
                    continue;
                // An error on one table is logged, and the loop goes on with the next table.
                try {
                    if ( indexOwner != null && indName != null && !indexOwner.isEmpty() &&!indName.isEmpty()) {
                    	// When importing one named index, the table it sits on is not itself
                    	// marked for generation.
                    	dbo.getTableProxy().setMarkedGenerate(false);
                    	statement.setString(1, indexOwner);
                    	statement.setString(2, indName);
                    }else {
                    	statement.setString(1, dbo.getSchema());
                          statement.setString(2, dbo.getName());
                    }
                    try (ResultSet rs =  statement.executeQuery()) {
                        if (rs != null) {
                            // rows come ordered by owner and index name, one row per index column
                            boolean moreRows = rs.next();
                            while (moreRows) {
                                BitmapJoinIndexOracle bitmapIndex = null;
                                String indexName = rs.getString("INDEX_NAME");
                                String owner = rs.getString("OWNER");
                                String indexType = rs.getString("INDEX_TYPE");
                                String join = rs.getString("JOIN_INDEX");
                                if("YES".equalsIgnoreCase(join)){
                                    bitmapIndex = ((StorageDesignOracle)getStorageDesign()).getBitmapJoinIndexSet().createBitmapJoinIndex();
                                    bitmapIndex.setName(indexName);
                                    bitmapIndex.setTableName(dbo.getName());
                                    bitmapIndex.setTableOwner(dbo.getSchema());
                                    bitmapIndex.setTable((TableProxyOracle)dbo.getTableProxy());
                                    // A name that differs from its upper-case form is mixed case
                                    // and must be quoted.
                                    if(!indexName.equals(indexName.toUpperCase()))
                                        bitmapIndex.setNameHasQuotes(true);
                                    // The owning user is created in the storage design if it is
                                    // not there yet.
                                    UserOracle user = (UserOracle)((StorageDesignOracle)getStorageDesign()).getUserSet().getByName(owner);
                                    if(user == null){
                                        user = storageDesign.getUserSet().createUser();
                                        user.setName(owner);
                                        stampModelObject(user,"",owner);
                                    }
                                    bitmapIndex.setUser(user);
                                }
                                Index index = table.createIndex();
                                index.setName(indexName);
                                index.setSchemaObject(table.getSchemaObject());
                                if(!indexName.equals(indexName.toUpperCase()))
                                    index.setNameHasQuotes(true);
                                stampModelObject(index,table.getSchema(),indexName);
                                String uniquness = rs.getString("UNIQUENESS");
                                if ("UNIQUE".equalsIgnoreCase(uniquness)) {
                                	index.setIndexState("Unique Plain Index");
                                }
                                IndexProxyOracle indexProxy = (IndexProxyOracle)storageDesign.getIndexProxySet().getProxy(index.getObjectID());
                                if (indexProxy != null) {
                                    String tableSpaceName = rs.getString("TABLESPACE_NAME");
                                    setIndexTableSpace(indexProxy,storageDesign,tableSpaceName);
                                    TableProxyOracle tp = (TableProxyOracle)dbo.getTableProxy();
                                    if(bitmapIndex != null)
                                        bitmapIndex.setTablespace(tableSpaceName);
                                    List expressions = null;
                                    boolean toremove = false;
                                    if(indexType != null){
                                        // FUNCTION and DOMAIN index types have ind_expressions
                                        // rows. The statement for them is prepared on first use,
                                        // reused for later indexes and closed in the finally
                                        // block.
                                        if(indexType.indexOf("FUNCTION") > -1||indexType.indexOf("DOMAIN") > -1 ){
                                            if(indexp_st == null){
                                                StringBuffer ibuff = new StringBuffer();
                                                ibuff.append("SELECT").append(' ');
                                                ibuff.append("COLUMN_EXPRESSION").append(',').append("COLUMN_POSITION").append(' ');
                                                ibuff.append("FROM").append(' ');
                                                ibuff.append(dbaUser?"dba_ind_expressions":"all_ind_expressions").append(' ');
                                                ibuff.append("WHERE").append(' ').append("INDEX_OWNER").append('=').append('?').append(' ');
                                                ibuff.append("AND").append(' ').append("INDEX_NAME").append('=').append('?').append(' ');
                                                ibuff.append("ORDER BY").append(' ');
                                                ibuff.append("COLUMN_POSITION");
                                                String sqle = ibuff.toString();
                                                indexp_st = sqlConnection.prepareStatement(sqle);

                                            }
                                            expressions = setIndexExpression(sqlConnection,index,owner,indexName,indexp_st);
                                        }else if ("BITMAP".equalsIgnoreCase(indexType)){
                                            indexProxy.setBitmapIndex(true);
                                            index.setBitmapIndex(true);
                                        }else {
                                            indexProxy.setBitmapIndex(false);
                                            // NORMAL/REV denotes a reverse-key index.
                                            if("NORMAL/REV".equalsIgnoreCase(indexType)){
                                                indexProxy.setSortedRows(IndexProxyOracle.REVERSE);
                                            }
                                        }
                                    }
                                    SnapshotOracle sn = tp.getSnapshot();
                                    // A snapshot built with USING INDEX takes this index's
                                    // tablespace, unless this is the index used by the primary
                                    // key.
                                    if(sn != null && "YES".equalsIgnoreCase(sn.getUseIndex())){
                                        Index pk = (Index)tp.getTable().getPK();
                                        boolean pkind = false;
                                        if(pk != null){
                                            if(pk.getUsingIndex() != null){
                                                if(index.getName().equalsIgnoreCase(pk.getUsedIndexName()) )
                                                    pkind = true;
                                            }
                                        }
                                        if(!pkind)
                                            sn.setIndexTablespace(indexProxy.getTableSpace());
                                    }
                                    String expres = index.getIndexExpression();
                                    boolean is_expr = false;
                                    // A non-empty expression here was set from ind_expressions by
                                    // setIndexExpression.
                                    if(!"".equals(expres)){
                                        is_expr = true;
                                        // For snapshot tables, indexes on SYS_OP_MAP_NONNULL or
                                        // M_ROW$$ are dropped. M_ROW$$ also means the snapshot was
                                        // built WITH ROWID.
                                        if(sn != null){
                                            if(expres.indexOf("SYS_OP_MAP_NONNULL") > -1)
                                                toremove = true;
                                            else if("M_ROW$$".equalsIgnoreCase(expres.trim())){
                                                toremove = true;
                                                sn.setWith("ROWID");
                                            }
                                            if (toremove){
                                                index.remove();
                                                // Only one row is consumed here before the outer
                                                // loop restarts on whatever row is now current.
                                                moreRows = rs.next();
                                                continue;
                                            }
                                        }
                                    }

                                    setIndexProperties(sqlConnection,table,indexProxy,storageDesign,rs,psh,bitmapIndex);
                                    // For an index-organized table, the IOT index carries the
                                    // table's storage. Its tablespace (only if the table has
                                    // none), logging, segment, compression, threshold and
                                    // including column are copied onto the table proxy.
                                    if((indexType != null) && indexType.startsWith("IOT") && tp != null &&  "INDEX".equals(tp.getOrganization())){
                                        if (tp.getTableSpace() == null)
                                            tp.setTableSpace(indexProxy.getTableSpace());
                                        tp.setLogging(indexProxy.getLogging());
                                        tp.setSegment(indexProxy.getSegment());
                                        tp.setIotCompress(indexProxy.getCompress());
                                        tp.setIotPctThreshold(rs.getInt("PCT_THRESHOLD"));
                                        int includeColumn = rs.getInt("INCLUDE_COLUMN");
                                        if (includeColumn > 0 && colMap != null) {
                                            // The key is "schema:table:position", e.g. "HR:EMP:3"
                                            // for the third column of HR.EMP. The value is that
                                            // column's object id.
                                            String colMapKey = dbo.getSchema() + ":" + dbo.getName() + ":" + Integer.toString(includeColumn);
                                            String colObjId = (String)colMap.get(colMapKey);
                                            if (colObjId != null)
                                                tp.setIotIncluding(tp.getColumnProxy(colObjId));
                                        }

                                        // Prepared once on first need and reused for every later
                                        // IOT table. The finally block closes it.
                                        if(overflow_st == null)
                                            overflow_st = sqlConnection.prepareStatement(overflowsql);
                                        try
                                        {
                                            overflow_st.setString(1, dbo.getSchema());
                                            overflow_st.setString(2, dbo.getName());
                                            try (ResultSet overflowRS = overflow_st.executeQuery()) {
                                                if(overflowRS != null){
                                                    while (overflowRS.next()) {
                                                        String iotType = overflowRS.getString("IOT_TYPE");
                                                        if(iotType != null){
                                                            if(iotType.equals("IOT_OVERFLOW")){
                                                                setOverflowProperties(tp,storageDesign,overflowRS);
                                                            }else if(iotType.equals("IOT_MAPPING")){
                                                                tp.setIOTMappingTable("YES");
                                                            }
                                                        }
                                                    }

                                                    overflowRS.close();
                                                }
                                            }
                                        } catch (Exception e) {
                                            //Log exception
                                            LOGGER.error("MOHTableOracle.initIndexes():", e);
                                        }
                                    }

                                    String ind_expr = "";
                                    boolean hasUnrecognizedCol = false;
                                    boolean first = true;
                                    int col_pos= 1;
                                    // One row per index column, so this loop eats the current
                                    // index's rows. The first row is already current. Each later
                                    // pass calls next() and stops at the first row of another
                                    // owner or index name, leaving that row current for the outer
                                    // loop. That is why the outer loop must not advance again
                                    // after this loop.
                                    while (moreRows) {
                                        if(!first){
                                            moreRows = rs.next();
                                            if(!moreRows || !indexName.equals(rs.getString("INDEX_NAME")) || !owner.equals(rs.getString("OWNER")))
                                                 break;
                                        }else
                                            first = false;
                                        // A bitmap join index may name columns of other tables.
                                        // Each row is kept as an owner/table/column holder, and
                                        // the column is resolved against the relational design.
                                        // The continue skips the plain-index column handling for
                                        // that row.
                                        if (bitmapIndex != null) {
                                            String oname = rs.getString("TABLE_OWNER");
                                            String tname = rs.getString("TABLE_NAME");
                                            String cname = rs.getString("COLUMN_NAME");
                                            // For a bitmap join index this keeps only the last
                                            // column name, which keeps ind_expr non-empty so the
                                            // index is not removed for lacking columns.
                                            ind_expr = cname;
                                            BitmapJoinIndexOracle.ColumnHolder ch = new BitmapJoinIndexOracle.ColumnHolder(oname, tname, cname);
                                            String descend = rs.getString("DESCEND");
                                            ch.sort = descend;
                                            bitmapIndex.getIndexColumnHolders().add(ch);
                                            Table ctable = getRelationalDesign().getTableSet().getBySchemaAndName(oname, tname);
                                            if (ctable != null) {
                                                Column column = (Column)ctable.getElementByName(cname);
                                                if (column != null) {
                                                    bitmapIndex.setIndexColumns(column.getObjectID());
                                                    bitmapIndex.setIndexColumns(descend);
                                                }
                                            }
                                            continue;
                                        }
                                        String cname = rs.getString("COLUMN_NAME");
                                        if(cname != null){
                                            String sortOrder = rs.getString("DESCEND");
                                            Column column = (Column)table.getElementByName(cname);
                                            String ciname = null;
                                            // The reported column name may not match a table
                                            // column, as happens for expression columns. The
                                            // expression at the same position is then tried as a
                                            // column name.
                                            if (column == null) {
                                                ExprHelp eh = getExprByColPos(expressions,col_pos);
                                                if(eh != null){
                                                    ciname = Token.getName(eh.expr);
                                                    if(ciname != null){
                                                        // the index column may be named after the expression: use the
                                                        // table column of that name if there is one
                                                        column = (Column)table.getElementByName(ciname);
                                                    }
                                                }
                                            }
                                            if(ciname != null){
                                                cname = ciname;
                                                // An unresolved descending column keeps its order in
                                                // the expression text, e.g. "NAME DESC".
                                                if (column == null && "DESC".equalsIgnoreCase(sortOrder)) {
                                                    cname = cname + " DESC";
                                                }
                                            }
                                            if (column != null) {
                                                // Columns of collection or structured type stay in
                                                // the index only for a DOMAIN index.
                                                if ((column.getCollectionType() != null ||
                                                        column.getStructuredType() != null) &&
                                                        !indexType.equals("DOMAIN")) {
                                                    toremove = true;
                                                }
                                                index.add(column);
                                                index.setColumnSortOrder(column, sortOrder);
                                                if(is_expr){
                                                    // When a column resolves, the index is kept as a
                                                    // column index, so the expression set by
                                                    // setIndexExpression is cleared.
                                                    index.setIndexExpression("");
                                                }
                                            } else {
                                                // A system-named SYS_NC column that is not part of
                                                // an expression index marks the index for removal.
                                                if ((!is_expr) && (cname.indexOf("SYS_NC") > -1))
                                                    toremove = true;
                                                hasUnrecognizedCol = true;
                                            }
                                            if (ind_expr.isEmpty())
                                                ind_expr = cname;
                                            else
                                                ind_expr = ind_expr + ", " + cname;
                                            // col_pos counts only rows with a column name,
                                            // starting at 1, to line up with COLUMN_POSITION of
                                            // the expressions.
                                            col_pos++;
                                        }
                                    }
                                    // A non-expression index that ended up with no column text is
                                    // removed.
                                    if ((!is_expr) && ind_expr.isEmpty())
                                        toremove = true;
                                    // If even one column did not resolve to a table column, the
                                    // whole index becomes an expression index. The resolved
                                    // columns are dropped and the joined text is used instead,
                                    // e.g. "ID, UPPER(NAME)".
                                    if (hasUnrecognizedCol) {
                                    	index.getElementsCollection().clear(); 
                                    	index.setIndexExpression(ind_expr);
                                        // An I_SNAP$_ index on M_ROW$$ belongs to the snapshot and
                                        // is not kept as a model index.
                                        if ("M_ROW$$".equals(ind_expr) && index.getName().startsWith("I_SNAP$_"))
                                            toremove = true;
                                    }
                                    if (toremove)
                                      index.remove();
                                    else {
                                        // Only indexes that are kept get an owning user and
                                        // schema.
                                        setIndexUser(indexProxy,storageDesign,owner);
                                    }
                                    if(bitmapIndex != null && indexProxy != null){
                                        indexProxy.setBitmapJoinIndex(bitmapIndex);
                                    }
                                }else{
                                    // Without an index proxy the row is skipped by advancing
                                    // exactly one row, and the outer loop starts again on the next
                                    // row.
                                    moreRows = rs.next();
                                }
                            }
                            rs.close();
                        }
                    }
                } catch (Exception e) {
                  //Log exception
                    LOGGER.error("MOHTableOracle.initIndexes():", e);
                }
            }
        }finally {
            Closeables.close(new PreparedStatement[]{overflow_st, indexp_st, psh.indspat_st, statement});
            // colMap is emptied after every call, even a failed one. Lookups into it are only good
            // within one initIndexes run.
            colMap.clear();

        }
    }
    /**
     * One column expression of an index and its 1-based COLUMN_POSITION.
     */
    class ExprHelp{
        String expr;
        int col_pos;
    }

    /**
     * Linear search by position. Returns null when the list is null or has no entry at that
     * position.
     */
    private ExprHelp getExprByColPos(List expressions, int pos) {
        if(expressions != null){
            Iterator it = expressions.iterator();
            while(it.hasNext()){
                ExprHelp eh = (ExprHelp)it.next();
                if(eh.col_pos == pos)
                    return eh;
            }
        }
        return null;
    }

    /**
     * Joins the expressions of one index in position order, e.g. "UPPER(NAME), ID", and sets the
     * result as the index expression if it is non-empty. Errors are logged, not thrown, and the
     * list gathered so far is returned, possibly empty.
     */
    private List setIndexExpression(Connection sqlConnection,Index index,String indexOwner, String indexName,PreparedStatement indexp_st) throws SQLException {
        List list = new ArrayList();
        ResultSet rs = null;
        try{
            indexp_st.setString(1,indexOwner);
            indexp_st.setString(2,indexName);
            rs = indexp_st.executeQuery();
            if(rs != null) {
                // join the column expressions into one index expression
                String funct_expr = "";
                boolean first = true;

                while (rs.next()) {
                    String col_expr = rs.getString("COLUMN_EXPRESSION");
                    int col_pos = rs.getInt("COLUMN_POSITION");
                    if(first){
                        funct_expr = col_expr;
                        first = false;
                    } else {
                        funct_expr = funct_expr + ", " + col_expr;
                    }
                    ExprHelp eh = new ExprHelp();
                    eh.expr = col_expr;
                    eh.col_pos = col_pos;
                    list.add(eh);
                }
                if (!"".equals(funct_expr)) {
                     index.setIndexExpression(funct_expr);
                }
                rs.close();
            }

        } catch (Exception e) {
            //Log exception
            LOGGER.error("MOHTableOracle.setIndexExpression():", e);
        } finally
        {
            Closeables.close(rs);
        }
        return list;
    }

    /**
     * Finds or creates the user and the schema object named userName. A user with no schema is
     * linked to this one. The proxy gets the user only when the user's schema is another object.
     * The index is always placed in the schema named userName.
     */
    private void setIndexUser(IndexProxyOracle indexProxy,StorageDesignOracle storageDesign,String userName){
        UserOracle user = (UserOracle)storageDesign.getUserSet().getByName(userName);
        if(user == null){
            user = storageDesign.getUserSet().createUser();
            user.setName(userName);
            stampModelObject(user,"",userName);
        }
        SchemaObjectSet schemaSet = ((RelationalDesign)indexProxy.getIndex().getDesignPart()).getSchemaObjectSet();
        SchemaObject so = (SchemaObject)schemaSet.getByName(userName);
        if(so == null){
            so = schemaSet.createSchemaObject(null);
            so.setName(userName);
            stampModelObject(so,"",userName);
        }
        if(user.getSchemaObject() == null){
            user.setSchemaObject(so);
        }
        if(user.getSchemaObject() != so){
            indexProxy.setUser(user);
        }
        indexProxy.getIndex().setSchemaObject(so);
    }

}
