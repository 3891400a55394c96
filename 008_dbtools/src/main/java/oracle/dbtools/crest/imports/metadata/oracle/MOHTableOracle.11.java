package oracle.dbtools.crest.imports.metadata.oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLSyntaxErrorException;
import java.util.Iterator;
import java.util.List;
import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.imports.metadata.MOHTable;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.PartitionListOracle;
import oracle.dbtools.crest.model.design.storage.oracle.SegmentOracle;
import oracle.dbtools.crest.model.design.storage.oracle.StorageDesignOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableSpaceOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.StorageDesignOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.PartitionListOraclev11g;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.StorageDesignOraclev11g;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.TableProxyOraclev11g;
import oracle.dbtools.crest.model.design.storage.oracle.v12c.StorageDesignOraclev12c;
import oracle.dbtools.crest.model.design.storage.oracle.v12c.TableProxyOraclev12c;
import oracle.dbtools.crest.model.design.storage.oracle.v9i.StorageDesignOraclev9i;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.util.Closeables;

/**
 * Reads Oracle partitioning and storage settings from the data dictionary into table proxies and a
 * storage design, adapting the queries and model types to the design's version.
 */
public abstract class MOHTableOracle extends MOHTable{
    private static final Logger LOGGER = new Logger(MOHTableOracle.class);

    /**
     * Chooses the dba_ dictionary views when true and the all_ views otherwise, in every query
     * built here.
     */
    protected boolean dbaUser;

    private void setOverflowProperties(TableProxyOracle tableProxy, StorageDesignOracle storageDesign, 
                                       ResultSet resultSet) throws Exception{
        String tablespaceName = resultSet.getString("TABLESPACE_NAME");
        // A null or empty tablespace name leaves the overflow tablespace unset. An unknown name
        // creates a new tablespace in the design rather than failing.
        if (tablespaceName != null && !"".equalsIgnoreCase(tablespaceName)) {
            TableSpaceOracle tablespace = (TableSpaceOracle)storageDesign.getTableSpaceSet().getByName(tablespaceName);
            if (tablespace == null){
                tablespace = storageDesign.getTableSpaceSet().createTableSpace();
                tablespace.setName(tablespaceName);
                stampModelObject(tablespace, tableProxy, tablespaceName);
            }
            tableProxy.setIotOverflowTablespace(tablespace);
        }
        int iniTrans, maxTrans;
        long initialExtent, nextExtent;
        int minExtents, pctIncrease, freeLists, freeListGroups, pctFree, pctUsed;
        String maxExtents;
        String bufferPool;
        iniTrans = resultSet.getInt("INI_TRANS");
        maxTrans = resultSet.getInt("MAX_TRANS");
        initialExtent = resultSet.getLong("INITIAL_EXTENT");
        nextExtent = resultSet.getLong("NEXT_EXTENT");
        // If a read fails, these defaults are kept: MIN_EXTENTS stays Integer.MAX_VALUE and
        // MAX_EXTENTS stays an empty string, and the error is only logged.
        minExtents = Integer.MAX_VALUE;
        maxExtents = "";
        try{
            minExtents = resultSet.getInt("MIN_EXTENTS");
        } catch (Exception e) {
            LOGGER.error("error in min_extent", e);
        }
        try{
            maxExtents = resultSet.getString("MAX_EXTENTS");
        }catch (Exception e) {
            LOGGER.error("error in max_extent", e);
        }
        pctIncrease = resultSet.getInt("PCT_INCREASE");
        freeLists = resultSet.getInt("FREELISTS");
        freeListGroups = resultSet.getInt("FREELIST_GROUPS");
        pctFree = resultSet.getInt("PCT_FREE");
        pctUsed = resultSet.getInt("PCT_USED");
        bufferPool = resultSet.getString("BUFFER_POOL");

        SegmentOracle segment = storageDesign.getSegmentSet().createSegment();

        if (segment.getDesign().getSettings().isIncludeInitransInDDL()){
            segment.setInitrans(iniTrans);
            segment.setMaxTrans(maxTrans);
        }
        if (segment.getDesign().getSettings().isIncludeInitialExtentInDDL())
            segment.setSCInitialExtent(initialExtent);
        if (segment.getDesign().getSettings().isIncludeNextExtentInDDL())
            segment.setSCNextExtent(nextExtent);
        if (segment.getDesign().getSettings().isIncludeMinExtentsInDDL())
            segment.setSCMinExtents(minExtents);
        if (segment.getDesign().getSettings().isIncludeMaxExtentsInDDL())
            segment.setSCMaxExtents(String.valueOf(maxExtents));
        if (segment.getDesign().getSettings().isIncludePctIncreaseInDDL())
            segment.setSCPctIncrease(pctIncrease);
        if (segment.getDesign().getSettings().isIncludeFreeListsInDDL())
            segment.setSCFreeLists(freeLists);
        if (segment.getDesign().getSettings().isIncludeFreeListGroupsInDDL())
            segment.setSCFreelistGroups(freeListGroups);
        // getInt returns 0 for SQL NULL, so the getObject check lets an explicit PCT_FREE of 0 be
        // kept while a NULL one is skipped.
        if ((pctFree > 0 || resultSet.getObject("PCT_FREE") != null) && segment.getDesign().getSettings().isIncludePctFreeInDDL())
            segment.setPCTFree(pctFree);
        // PCT_USED is copied only when positive, so 0 and NULL are both left unset.
        if (pctUsed > 0 && segment.getDesign().getSettings().isIncludePctUsedInDDL())
            segment.setPCTUsed(pctUsed);
        if (bufferPool != null && segment.getDesign().getSettings().isIncludeBufferPoolInDDL())
            segment.setSCBufferPool(bufferPool.trim().toUpperCase());
        // Segments are shared by value. When findEqual returns a different, equal segment, the one
        // just built is removed and the proxy is pointed at the existing one.
        SegmentOracle tsegment = storageDesign.getSegmentSet().findEqual(segment);
        if (tsegment != segment) {
            segment.remove(true);
        }
        segment = tsegment;
        
        tableProxy.setIotOverflowSegment(segment);
        String logging = resultSet.getString("LOGGING");
        if (logging != null)
            tableProxy.setIotOverflowLogging(logging.trim());
    }

    /**
     * Copies the partitioned table's default (DEF_) storage attributes onto a new segment and its
     * logging and compression onto the proxy. The result set must come from getPartTablesQuery.
     */
    private void setDefProperties(TableProxyOracle tableProxy, StorageDesignOracle storageDesign, ResultSet resultSet) throws Exception{
        SegmentOracle segment = storageDesign.getSegmentSet().createSegment();
        int iniTrans, maxTrans;
        String initialExtent, nextExtent;
        String maxExtents, pctIncrease, minExtents;
        int freeLists, freeListGroups, pctFree, pctUsed;
        String bufferPool, logging, compression;

        iniTrans = resultSet.getInt("DEF_INI_TRANS");
        maxTrans = resultSet.getInt("DEF_MAX_TRANS");
        // Extent and increase values are read as strings because the column may hold the literal
        // DEFAULT. That value is skipped rather than parsed.
        initialExtent = resultSet.getString("DEF_INITIAL_EXTENT");
        nextExtent = resultSet.getString("DEF_NEXT_EXTENT");
        minExtents = resultSet.getString("DEF_MIN_EXTENTS");
        maxExtents = resultSet.getString("DEF_MAX_EXTENTS");
        pctIncrease = resultSet.getString("DEF_PCT_INCREASE");
        freeLists = resultSet.getInt("DEF_FREELISTS");
        freeListGroups = resultSet.getInt("DEF_FREELIST_GROUPS");
        pctFree = resultSet.getInt("DEF_PCT_FREE");
        pctUsed = resultSet.getInt("DEF_PCT_USED");
        bufferPool = resultSet.getString("DEF_BUFFER_POOL");
        logging = resultSet.getString("DEF_LOGGING");
        compression = null;
        // The partition query selects DEF_COMPRESSION only for v10g designs and later, so it is
        // not read for a v9i design.
        if (!(storageDesign instanceof StorageDesignOraclev9i))
            compression = resultSet.getString("DEF_COMPRESSION");

        if (segment.getDesign().getSettings().isIncludeInitransInDDL()) {
            segment.setInitrans(iniTrans);
            segment.setMaxTrans(maxTrans);
        }
        // A value that does not parse as a number is only logged, and that attribute stays unset.
        // The remaining attributes are still applied.
        try {
            if (initialExtent != null && !initialExtent.equals("DEFAULT") && segment.getDesign().getSettings().isIncludeInitialExtentInDDL())
                segment.setSCInitialExtent(Long.parseLong(initialExtent.trim()));
        } catch (Exception e) {
            LOGGER.error("error in DEF_INITIAL_EXTENT", e);
        }
        try {
            if (nextExtent != null && !nextExtent.equals("DEFAULT") && segment.getDesign().getSettings().isIncludeNextExtentInDDL())
                segment.setSCNextExtent(Long.parseLong(nextExtent.trim()));
        } catch (Exception e) {
            LOGGER.error("error in DEF_NEXT_EXTENT", e);
        }
        try {
            if (minExtents != null && !minExtents.equals("DEFAULT") && segment.getDesign().getSettings().isIncludeMinExtentsInDDL())
                segment.setSCMinExtents(Integer.parseInt(minExtents.trim()));
        } catch (Exception e) {
            LOGGER.error("error in DEF_MIN_EXTENTS", e);
        }
        if (maxExtents != null && !maxExtents.equals("DEFAULT") && segment.getDesign().getSettings().isIncludeMaxExtentsInDDL())
            segment.setSCMaxExtents(maxExtents.trim());
        try {
            if (pctIncrease != null && !pctIncrease.equals("DEFAULT") && segment.getDesign().getSettings().isIncludePctIncreaseInDDL())
                segment.setSCPctIncrease(Integer.parseInt(pctIncrease.trim()));
        } catch (Exception e) {
            LOGGER.error("error in DEF_PCT_INCREASE", e);
        }
        if (segment.getDesign().getSettings().isIncludeFreeListsInDDL())
            segment.setSCFreeLists(freeLists);
        if (segment.getDesign().getSettings().isIncludeFreeListGroupsInDDL())
            segment.setSCFreelistGroups(freeListGroups);
        if ((pctFree > 0 || resultSet.getObject("DEF_PCT_FREE") != null) && segment.getDesign().getSettings().isIncludePctFreeInDDL())
            segment.setPCTFree(pctFree);
        if (pctUsed > 0 && segment.getDesign().getSettings().isIncludePctUsedInDDL())
            segment.setPCTUsed(pctUsed);
        if (bufferPool != null && segment.getDesign().getSettings().isIncludeBufferPoolInDDL())
            segment.setSCBufferPool(bufferPool.trim().toUpperCase());
        if (logging != null)
            tableProxy.setLogging(logging.trim().toUpperCase());
        if ("ENABLED".equalsIgnoreCase(compression)) {
            tableProxy.setDataSegmentCompression("YES");
            if (storageDesign instanceof StorageDesignOraclev11g) {
                // Only the v11g branch of getPartTablesQuery selects DEF_COMPRESS_FOR. The cast
                // below assumes a v11g design always holds v11g table proxies.
                String compressFor = resultSet.getString("DEF_COMPRESS_FOR");
                if (compressFor != null) {
                    // The suffix is cut off, so "X ROW LEVEL LOCKING" is stored as the compression
                    // type "X".
                    int rowLevelLockingIndex = compressFor.indexOf(" ROW LEVEL LOCKING");
                    if (rowLevelLockingIndex > -1) {
                        compressFor = compressFor.substring(0, rowLevelLockingIndex);
                    }
                    ((TableProxyOraclev11g)tableProxy).setCompressionType(compressFor);
                }
            }
        }
        // Same de-duplication as in setOverflowProperties: an equal existing segment replaces the
        // new one.
        SegmentOracle tsegment = storageDesign.getSegmentSet().findEqual(segment);
        if (tsegment != segment) {
            segment.remove(true);
        }
        segment = tsegment;

        tableProxy.setSegment(segment);
    }

    /**
     * These are reset at the start of setPartitionInfo and all closed in its finally block, so
     * none outlives a call.
     */
    PreparedStatement part_statement = null;
    PreparedStatement partLS_statement = null;
    PreparedStatement subpartCol_statement = null;
    PreparedStatement subpartTemplate_statement = null;
    PreparedStatement subPartTemplateLS_statement = null;
    PreparedStatement subPart_statement = null;
    PreparedStatement subPartLS_statement = null;

    /**
     * Builds the partition-table query for one owner and table name (bind parameters 1 and 2). The
     * selected columns depend on the design version, and allProps adds the 12c in-memory columns.
     */
    private String getPartTablesQuery(StorageDesign storageDesign, boolean allProps) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("SELECT").append(' ');
        buffer.append("TABLE_NAME").append(',');
        buffer.append("PARTITIONING_TYPE").append(',');
        buffer.append("SUBPARTITIONING_TYPE").append(',');
        buffer.append("PARTITION_COUNT").append(',');
        buffer.append("DEF_SUBPARTITION_COUNT").append(',');
        buffer.append("DEF_TABLESPACE_NAME").append(',');
        buffer.append("DEF_PCT_FREE").append(',');
        buffer.append("DEF_PCT_USED").append(',');
        buffer.append("DEF_INI_TRANS").append(',');
        buffer.append("DEF_MAX_TRANS").append(',');
        buffer.append("DEF_INITIAL_EXTENT").append(',');
        buffer.append("DEF_NEXT_EXTENT").append(',');
        buffer.append("DEF_MIN_EXTENTS").append(',');
        buffer.append("DEF_MAX_EXTENTS").append(',');
        buffer.append("DEF_PCT_INCREASE").append(',');
        buffer.append("DEF_FREELISTS").append(',');
        buffer.append("DEF_FREELIST_GROUPS").append(',');
        buffer.append("DEF_LOGGING").append(',');
        // Version columns are nested by design type, so an 11g design also gets the 10g column and
        // a 12c design gets all of them.
        if (storageDesign instanceof StorageDesignOraclev10g){
            buffer.append("DEF_COMPRESSION").append(',');
            if (storageDesign instanceof StorageDesignOraclev11g) {
                buffer.append("DEF_COMPRESS_FOR").append(',');
                buffer.append("REF_PTN_CONSTRAINT_NAME").append(',');
                buffer.append("INTERVAL").append(',');
                if (storageDesign instanceof StorageDesignOraclev12c && allProps) {
                    buffer.append("DEF_INMEMORY").append(',');
                    buffer.append("DEF_INMEMORY_PRIORITY").append(',');
                    buffer.append("DEF_INMEMORY_DISTRIBUTE").append(',');
                    buffer.append("DEF_INMEMORY_COMPRESSION").append(',');
                    buffer.append("DEF_INMEMORY_DUPLICATE").append(',');
                }
            }
        }
        // Every column above ends with a comma, so DEF_BUFFER_POOL must stay last to close the
        // select list.
        buffer.append("DEF_BUFFER_POOL").append(' ');
        buffer.append("FROM").append(' ');
        buffer.append(dbaUser ? "dba_part_tables" : "all_part_tables").append(' ');
        buffer.append("WHERE").append(' ');
        buffer.append("OWNER").append('=').append('?').append(' ');
        buffer.append("AND").append(' ');
        buffer.append("TABLE_NAME").append('=').append('?').append(' ');
        buffer.append("ORDER BY").append(' ');
        buffer.append("TABLE_NAME");
        return buffer.toString();
    }

    /**
     * For each partitioned object in dbos, loads its partition defaults, partitioning scheme, key
     * columns, subpartitioning and partitions. A failure on one object is logged and the loop
     * moves on to the next.
     */
    private void setPartitionInfo(Connection sqlConnection, StorageDesignOracle storageDesign, List dbos) throws Exception {
        part_statement = null;
        partLS_statement = null;
        subpartCol_statement = null;
        subpartTemplate_statement = null;
        subPartTemplateLS_statement = null;
        subPart_statement = null;
        subPartLS_statement = null;
        // get the partition key columns for the table
        StringBuffer buffer = new StringBuffer();
        buffer.append("SELECT").append(' ');
        buffer.append("COLUMN_NAME").append(',');
        buffer.append("COLUMN_POSITION").append(' ');
        buffer.append("FROM").append(' ');
        buffer.append(dbaUser ? "dba_part_key_columns" : "all_part_key_columns").append(' ');
        buffer.append("WHERE").append(' ');
        buffer.append("OWNER").append('=').append('?').append(' ');
        buffer.append("AND").append(' ');
        buffer.append("NAME").append('=').append('?').append(' ');
        buffer.append("AND").append(' ');
        buffer.append("OBJECT_TYPE").append('=').append('\'');
        buffer.append("TABLE").append('\'').append(' ');
        buffer.append("ORDER BY").append(' ');
        buffer.append("COLUMN_POSITION");
        String col_sql = buffer.toString();
        
        PreparedStatement col_statement = null;
        // 11g and later designs keep the subpartition type apart from the partition type
        boolean oraclev11g = storageDesign instanceof StorageDesignOraclev11g;
        
        // get the props and map to the tableProxy
        PreparedStatement statement = null;
        // Starts with the full query including the 12c in-memory columns. After the first syntax
        // error it stays false for every remaining object.
        boolean allProps = true;
        try {
            // One statement is prepared and reused for all objects. It is re-prepared only when
            // falling back to the smaller query.
            Iterator it = dbos.iterator();
            while (it.hasNext()) {
                DBObject dbo = (DBObject)it.next();
                if (dbo.partitioned) {
                    TableProxyOracle tableProxy = (TableProxyOracle)dbo.getTableProxy();
                    String owner = dbo.getSchema();
                    ResultSet rs = null;
                    try {
                        try {
                            // try using full 12c query 
                            if (statement == null) {
                                String sql = getPartTablesQuery(storageDesign, allProps);
                                statement = sqlConnection.prepareStatement(sql);
                            }
                            statement.setString(1, dbo.getSchema());
                            statement.setString(2, tableProxy.getName());
                            rs = statement.executeQuery();
                        } catch (SQLSyntaxErrorException e) {
                            if (!allProps)
                                throw e;
                            allProps = false;
                            if (statement != null)
                                statement.close();
                            // open statement without 12c new parameters
                            String sql = getPartTablesQuery(storageDesign, allProps);
                            statement = sqlConnection.prepareStatement(sql);
                            statement.setString(1, dbo.getSchema());
                            statement.setString(2, tableProxy.getName());
                            rs = statement.executeQuery();
                        }
                        if (rs != null) {
                            while (rs.next()) {
                                setTableSpace(tableProxy, storageDesign, rs.getString("DEF_TABLESPACE_NAME"));
                                if (tableProxy.getSnapshot() != null){
                                    // A snapshot on the table takes the same tablespace that
                                    // setTableSpace just assigned to the table.
                                    tableProxy.getSnapshot().setTablespace(tableProxy.getTableSpace());
                                }
                                setDefProperties(tableProxy, storageDesign, rs);
                                String part_type = rs.getString("PARTITIONING_TYPE").trim();
                                String subPartType = rs.getString("SUBPARTITIONING_TYPE").trim();
                                int partCount = rs.getInt("PARTITION_COUNT");
                                PartitionListOracle partitionList = storageDesign.getPartitionListSet().createPartitionList();
                                // HASH partitioning stores its partition count. Before 11g, a
                                // composite type is encoded in the partition type itself because
                                // there is no separate subpartition type.
                                if ("HASH".equalsIgnoreCase(part_type)) {
                                    partitionList.setPartitionType("HASH BY LIST OF PARTITIONS");
                                    partitionList.setHashPQuantity(partCount);
                                } else if ("HASH".equalsIgnoreCase(subPartType) && !oraclev11g) {
                                    // only designs before 11g use this partition type format
                                    partitionList.setPartitionType("COMPOSITE BY HASH");
                                } else if ("LIST".equalsIgnoreCase(subPartType) && !oraclev11g) {
                                    // only designs before 11g use this partition type format
                                    partitionList.setPartitionType("COMPOSITE BY LIST");
                                } else {
                                    partitionList.setPartitionType(part_type);
                                }
                                // A subpartition count is stored only for HASH subpartitioning.
                                if ("HASH".equalsIgnoreCase(subPartType)) {
                                    int subpartCount = rs.getInt("DEF_SUBPARTITION_COUNT");
                                    partitionList.setSubPartitionsQuantity(subpartCount);
                                }
                                // The INTERVAL and REF_PTN_CONSTRAINT_NAME columns are selected
                                // only for v11g designs and later, so they are read only here.
                                if (oraclev11g){
                                    partitionList.setSubpartitionType(subPartType);
                                    String intervalExp = rs.getString("INTERVAL");
                                    if (intervalExp != null)
                                        ((PartitionListOraclev11g)partitionList).setIntervalExpression(intervalExp);
                                    String refConstraint = rs.getString("REF_PTN_CONSTRAINT_NAME");
                                    if (refConstraint != null){
                                        partitionList.setTable(tableProxy);
                                        ((PartitionListOraclev11g)partitionList).setRefConstraint(refConstraint);
                                    }
                                }
                                tableProxy.setPartitionList(partitionList);
                                
                                // The key-column statement is prepared lazily on first use and
                                // reused for later objects.
                                if( col_statement == null){
                                    col_statement = sqlConnection.prepareStatement(col_sql);
                                }
                                setPartitioningColumns(tableProxy.getName(), owner, partitionList, col_statement);
                                // NONE and SYSTEM subpartitioning have no subpartition key columns
                                // to load.
                                if (!"NONE".equalsIgnoreCase(subPartType) && !"SYSTEM".equalsIgnoreCase(subPartType)){
                                    setSubPartitioningColumns(tableProxy, tableProxy.getName(), owner, partitionList, sqlConnection);
                                }
                                // Partitions are loaded only when the table reports at least one
                                // and the handler has partition import enabled.
                                if (partCount > 0 && getDbmeHandler().isPartitions()) {
                                    setPartitions(tableProxy, owner, storageDesign, partitionList, sqlConnection, part_type );
                                }
                                // The in-memory columns exist in the result set only when allProps
                                // is still true, so they cannot be read after the fallback.
                                if (tableProxy instanceof TableProxyOraclev12c && allProps){
                                    TableProxyOraclev12c tableProxy12c = (TableProxyOraclev12c)tableProxy;
                                    String inMemory = rs.getString("DEF_INMEMORY");
                                    if ("DISABLED".equals(inMemory)){
                                        tableProxy12c.setInMemory("NO");
                                    } else if ("ENABLED".equals(inMemory)){
                                        tableProxy12c.setInMemory("YES");
                                        tableProxy12c.setInMemoryPriority(rs.getString("DEF_INMEMORY_PRIORITY"));
                                        tableProxy12c.setInMemoryDistribute(rs.getString("DEF_INMEMORY_DISTRIBUTE"));
                                        tableProxy12c.setInMemoryCompression(rs.getString("DEF_INMEMORY_COMPRESSION"));
                                        tableProxy12c.setInMemoryDuplicate(rs.getString("DEF_INMEMORY_DUPLICATE"));
                                    }
                                }
                            }
                            // The explicit close frees the result set before the next object. The
                            // finally block's close also covers the exception paths.
                            rs.close();
                        }
                    } catch (Exception e) {
                        LOGGER.error("MOHTableOracle.setPartitionInfo():", e);
                    }finally{
                        Closeables.close(rs);
                    }
                }
            }
        }finally{
            // This closes every statement that may have been opened during the call, including
            // those held in fields.
            Closeables.close(subPart_statement, subpartCol_statement, subpartTemplate_statement, partLS_statement, subPartLS_statement, subPartTemplateLS_statement, col_statement, statement);
        }
    }
}
