package oracle.dbtools.crest.imports.metadata.oracle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import oracle.dbtools.crest.imports.metadata.MOHTable;
import oracle.dbtools.crest.model.design.relational.SchemaObject;
import oracle.dbtools.crest.model.design.storage.oracle.ClusterOracle;
import oracle.dbtools.crest.model.design.storage.oracle.IndexGlobalPartitionsListOracle;
import oracle.dbtools.crest.model.design.storage.oracle.IndexProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.PKProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.SegmentOracle;
import oracle.dbtools.crest.model.design.storage.oracle.StorageDesignOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableSpaceOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TemporaryTablespaceOracle;
import oracle.dbtools.crest.model.design.storage.oracle.UniqueOracle;
import oracle.dbtools.crest.model.design.storage.oracle.UserOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.IndexGlobalPartitionsListOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.StorageDesignOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.StorageDesignOraclev11g;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.TableProxyOraclev11g;
import oracle.dbtools.crest.model.design.storage.oracle.v12c.TableProxyOraclev12c;
import oracle.dbtools.crest.model.design.storage.oracle.v12cr2.StorageDesignOraclev12cR2;
import oracle.dbtools.crest.model.design.storage.oracle.v9i.PKProxyOraclev9i;
import oracle.dbtools.crest.model.design.storage.oracle.v9i.StorageDesignOraclev9i;
import oracle.dbtools.crest.model.design.storage.oracle.v9i.UniqueOraclev9i;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.util.Closeables;

/**
 * Oracle-specific part of the table import that turns rows from the data dictionary views into
 * storage-design objects: tablespaces, clusters, segments and index partitioning.
 */
public abstract class
	MOHTableOracle extends MOHTable
{
	private static final Logger LOGGER = new Logger(MOHTableOracle.class);

	/**
	 * Chooses the dba_ views when true and the all_ views otherwise. It is read only when a
	 * statement is first prepared, so changing it afterwards does not switch views for this
	 * instance.
	 */
	protected boolean dbaUser;

	/**
	 * Prepared once on first use and then reused for every index. This object holds the
	 * statements, which stay bound to the connection they were first prepared on.
	 */
	private PreparedStatement indpartype_st = null;
	private PreparedStatement indglobpartcols_st = null;

	/**
	 * Only ever set to true here, so it stays true once any imported table is partitioned.
	 */
	private boolean isPartitioned;
	private boolean containsClusterRefs;

	private void
		setIndexPartitioningInfo(Connection sqlConnection,
								 IndexProxyOracle indexProxy, StorageDesignOracle storageDesign)
		throws SQLException
	{
		UserOracle user = indexProxy.getUser();
		// If there is neither a user nor a schema, the owner is bound as an empty string.
		String ownerName = "";
		if(user!=null)
			ownerName = user.getName();
		else
		{
			SchemaObject schema = indexProxy.getIndex().getSchemaObject();
			if(schema!=null)
				ownerName = schema.getName();
		}
		// Preparing happens outside the try block, so a failure here reaches the caller as
		// SQLException. Failures after this point are only logged.
		if(indpartype_st==null)
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append("SELECT").append(' ');
			buffer.append("LOCALITY").append(',');
			buffer.append("PARTITIONING_TYPE").append(',');
			buffer.append("PARTITION_COUNT").append(',');
			buffer.append("DEF_TABLESPACE_NAME").append(',');
			buffer.append("DEF_PCT_FREE").append(',');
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
			buffer.append("DEF_BUFFER_POOL").append(' ');
			buffer.append("FROM").append(' ');
			buffer.append(dbaUser?"dba_part_indexes":"all_part_indexes").append(' ');
			buffer.append("WHERE").append(' ');
			buffer.append("OWNER").append('=').append('?').append(' ');
			buffer.append("AND").append(' ');
			buffer.append("INDEX_NAME").append('=').append('?').append(' ');
			String sql = buffer.toString();
			indpartype_st = sqlConnection.prepareStatement(sql);
		}

		ResultSet rs = null;

		try
		{
			indpartype_st.setString(1,ownerName);
			indpartype_st.setString(2,indexProxy.getName());
			rs = indpartype_st.executeQuery();
			if(rs!=null)
			{
				// Only the first row is used, since owner and index name identify a single index.
				if (rs.next())
				{
					String partitionType="";
					String tablespaceName = rs.getString("DEF_TABLESPACE_NAME");
					String locality = rs.getString("LOCALITY");
					// A locality that is neither LOCAL nor GLOBAL leaves partitionType empty.
					// Nothing is then set on the proxy and no partitions are loaded.
					if("LOCAL".equalsIgnoreCase(locality))
					{
						partitionType = "LOCAL";
						setPartitionType(indexProxy,partitionType);
						setIndexTableSpace(indexProxy,storageDesign,tablespaceName);
						setDefIndexProperties(indexProxy,storageDesign,rs);
					}
					else if("GLOBAL".equalsIgnoreCase(locality))
					{
						//we should set that it global and which column(s) it is partitioned on
						IndexGlobalPartitionsListOracle igpl = storageDesign.getIndexGlobalPartitionsListSet().createIndexGlobalPartitionsList();
						indexProxy.setIndexGlobalPartitionsList(igpl);
						igpl.setIndex(indexProxy);

						//Check the version of the storage design model. The
						//specific one is IndexGlobalPartitionsListOraclev10g
						//so it should be instance of StorageDesignOraclev10g
						//  can be hash or range
						if (storageDesign instanceof StorageDesignOraclev10g)
						{
							// Any type other than RANGE is treated as hash, and the partition
							// count is stored for it.
							String partitioningType = rs.getString("PARTITIONING_TYPE");
							if(partitioningType.equalsIgnoreCase("RANGE")) {
								partitionType = "GLOBAL BY RANGE";
							}
							else {//hash
								partitionType = "GLOBAL HASH PARTITIONED BY QUANTITY";
								((IndexGlobalPartitionsListOraclev10g)igpl).setHashPQuantity(rs.getInt("PARTITION_COUNT"));
							}
						}
						else
						{
							//then it is at least 9i model
							partitionType = "GLOBAL";
						}
						setPartitionType(indexProxy,partitionType);

						setIndexTableSpace(indexProxy,storageDesign,tablespaceName);
						setDefIndexProperties(indexProxy,storageDesign,rs);

						//get columns and transfer to model object
						if(indglobpartcols_st==null)
						{
							StringBuffer buffer = new StringBuffer();
							buffer.append("SELECT").append(' ');
							buffer.append("COLUMN_NAME").append(',');
							buffer.append("COLUMN_POSITION").append(' ');
							buffer.append("FROM").append(' ');
							buffer.append(dbaUser?"dba_part_key_columns":"all_part_key_columns").append(' ');
							buffer.append("WHERE").append(' ');
							buffer.append("OWNER").append('=').append('?').append(' ');
							buffer.append("AND").append(' ');
							buffer.append("NAME").append('=').append('?').append(' ');
							buffer.append("AND").append(' ');
							buffer.append("OBJECT_TYPE").append('=').append('\'');
							buffer.append("INDEX").append('\'').append(' ');
							buffer.append("ORDER BY").append(' ');
							buffer.append("COLUMN_POSITION");
							String sql = buffer.toString();
							indglobpartcols_st = sqlConnection.prepareStatement(sql);
						}

						// Rows come ordered by COLUMN_POSITION, so partition key columns are
						// handed over in key order.
						ResultSet indglobpartcols_rs = null;

						try
						{
							indglobpartcols_st.setString(1,ownerName);
							indglobpartcols_st.setString(2,indexProxy.getName());
							indglobpartcols_rs = indglobpartcols_st.executeQuery();
							if(indglobpartcols_rs!=null)
							{
								while(indglobpartcols_rs.next())
								{
									String name = indglobpartcols_rs.getString("COLUMN_NAME");
									igpl.setGlobalPartColumns(igpl.columnNamesToColumnIDs(name));
								}
								indglobpartcols_rs.close();
							}
						}
						catch (Exception e)
						{
							LOGGER.error("MOHTableOracle.setIndexPartitioningInfo():",e);
						}
						finally
						{
							Closeables.close(indglobpartcols_rs);
						}
					}
					// get now local/global index partitions
					if(getDbmeHandler().isPartitions()&&
					  (partitionType.equals("LOCAL")||
					  partitionType.equals("GLOBAL BY RANGE")||
					  partitionType.equals("GLOBAL")))
						initIndexPartitioning(sqlConnection,indexProxy, partitionType);
				}
				rs.close();
			}
		}
		catch (Exception e)
		{
			LOGGER.error("MOHTableOracle.setIndexPartitioningInfo():",e);
		}
		finally
		{
			Closeables.close(rs);
		}
	}

	private void
		setPartitionType(IndexProxyOracle indexProxy,String partitionType)
	{
		boolean pk = indexProxy instanceof PKProxyOracle;
		boolean uk = indexProxy instanceof UniqueOracle;
		// The "else if" below holds whenever this test fails, so it is a plain else.
		if (pk || uk) //object type restriction
		{
			//need to modify the partitionType for v9i
			if (indexProxy instanceof PKProxyOraclev9i ||
				indexProxy instanceof UniqueOraclev9i)
			{
				// For 9i keys, "GLOBAL HASH PARTITIONED BY QUANTITY" also becomes "GLOBAL
				// PARTITIONED", because it starts with GLOBAL.
				if (partitionType.equals("LOCAL"))
					partitionType = "LOCAL PARTITIONED";
				else if (partitionType.startsWith("GLOBAL"))
					partitionType = "GLOBAL PARTITIONED";
			}
			if (pk)
				((PKProxyOracle)indexProxy).setUsingIndex(partitionType);
			else
				((UniqueOracle)indexProxy).setUsingIndex(partitionType);
		}
		else if (!pk && !uk)
		{
			indexProxy.setIndexPartitioned(partitionType);
		}
	}

	private void
		setUser(TableProxyOracle tableProxy,StorageDesignOracle storageDesign,String userName)
	{
		UserOracle user = (UserOracle)storageDesign.getUserSet().getByName(userName);
		tableProxy.setUser(user);
	}

	private void
		setTableSpace(TableProxyOracle tableProxy,
					  StorageDesignOracle storageDesign,
					  String tsName)
		throws Exception
	{
		if(tsName!=null&&!"".equalsIgnoreCase(tsName))
		{
			// This relies on the proxy's temporary flag already being set by setProperties. Only
			// "NO" selects a permanent tablespace, and any other value selects a temporary one.
			if(tableProxy.getTemporary().equals("NO"))
			{
				TableSpaceOracle tableSpace =
					(TableSpaceOracle)storageDesign.getTableSpaceSet().getByName(tsName);
				// An unknown tablespace name is created in the design and stamped, so later tables
				// with the same name share it.
				if (tableSpace == null)
				{
					tableSpace = storageDesign.getTableSpaceSet().createTableSpace();
					tableSpace.setName(tsName);
					stampModelObject(tableSpace,tableProxy,tsName);
				}
				tableProxy.setTableSpace(tableSpace);
			}
			else
			{
				TemporaryTablespaceOracle tableSpace =
					(TemporaryTablespaceOracle)storageDesign.getTemporaryTablespaceSet().getByName(tsName);
				if (tableSpace == null)
				{
					tableSpace = storageDesign.getTemporaryTablespaceSet().createTemporaryTablespace();
					tableSpace.setName(tsName);
					stampModelObject(tableSpace,tableProxy,tsName);
				}
				tableProxy.setTemporaryTablespace(tableSpace);
			}
		}
	}

	private void
		setCluster(TableProxyOracle tableProxy,StorageDesignOracle storageDesign,ResultSet resultSet)
		throws Exception
	{
		String clusterName = resultSet.getString("CLUSTER_NAME");
		if(clusterName!=null&&!"".equalsIgnoreCase(clusterName))
		{
			ClusterOracle cluster =
				(ClusterOracle)storageDesign.getClusterSet().getByName(clusterName);
			// Only clusters already in the design are linked. Unknown names are skipped silently.
			if(cluster!=null)
			{
				tableProxy.setCluster(cluster);
				containsClusterRefs = true;
			}
		}
	}

	private void
		setProperties(TableProxyOracle tableProxy,StorageDesignOracle storageDesign,ResultSet resultSet,
					  boolean allProps)
		throws Exception
	{
		String logging = resultSet.getString("LOGGING");
		String parallel = resultSet.getString("DEGREE");
		String partitioned = resultSet.getString("PARTITIONED");
		String temporary = resultSet.getString("TEMPORARY");
		String duration = resultSet.getString("DURATION");
		String cache = resultSet.getString("CACHE");
		String rowMovement = resultSet.getString("ROW_MOVEMENT");
		String monitoring = null;
		String compression = null;
		String dependencies = null;
		// 9i designs read MONITORING but not COMPRESSION or DEPENDENCIES, and other designs the
		// reverse. The column left unread stays null and falls to the "NO" or unset branch below.
		if (storageDesign instanceof StorageDesignOraclev9i) {
			monitoring = resultSet.getString("MONITORING");
		}
		else {
			compression = resultSet.getString("COMPRESSION");
			dependencies = resultSet.getString("DEPENDENCIES");
		}
		String iotType = resultSet.getString("IOT_TYPE");
		if(iotType!=null)
			tableProxy.setOrganization("INDEX");
		// PARTITIONED, DEGREE and TEMPORARY are trimmed without a null check, so these columns
		// must be present and non-null.
		if("YES".equalsIgnoreCase(partitioned.trim()))
		{
			isPartitioned = true;
			tableProxy.setPartitioned("YES");
		}
		else
		{
			tableProxy.setPartitioned("NO");
			// A segment is built only for non-partitioned heap tables. Index-organized tables get
			// none.
			if(iotType==null)
			{
				SegmentOracle segment =
					storageDesign.getSegmentSet().createSegment();
				int iniTrans = resultSet.getInt("INI_TRANS");
				int maxTrans = resultSet.getInt("MAX_TRANS");
				long initialExtent = resultSet.getLong("INITIAL_EXTENT");
				long nextExtent = resultSet.getLong("NEXT_EXTENT");
				// If a read fails, the defaults Integer.MAX_VALUE and "" are passed on when the
				// matching include setting is on.
				int minExtents = Integer.MAX_VALUE;
				String maxExtents = "";
				try
				{
					minExtents = resultSet.getInt("MIN_EXTENTS");
				}
				catch(Exception e)
				{
					LOGGER.error("error in min_extent",e);
				}
				try
				{
					maxExtents = resultSet.getString("MAX_EXTENTS");
				}
				catch(Exception e)
				{
					LOGGER.error("error in max_extent",e);
				}
				int pctIncrease = resultSet.getInt("PCT_INCREASE");
				int freeLists = resultSet.getInt("FREELISTS");
				int freeListGroups = resultSet.getInt("FREELIST_GROUPS");
				int pctFree = resultSet.getInt("PCT_FREE");
				int pctUsed = resultSet.getInt("PCT_USED");
				String bufferPool = resultSet.getString("BUFFER_POOL");
				if (segment.getDesign().getSettings().isIncludeInitransInDDL())
				{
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
				// getInt gives 0 for NULL, so the getObject check keeps an explicit PCT_FREE of 0.
				// PCT_USED of 0 is always dropped.
				if ((pctFree > 0 || (resultSet.getObject("PCT_FREE") != null)) &&
					(segment.getDesign().getSettings().isIncludePctFreeInDDL()))
					segment.setPCTFree(pctFree);
				if (pctUsed > 0 && segment.getDesign().getSettings().isIncludePctUsedInDDL())
					segment.setPCTUsed(pctUsed);
				if (bufferPool != null && segment.getDesign().getSettings().isIncludeBufferPoolInDDL())
					segment.setSCBufferPool(bufferPool.trim().toUpperCase());
				// reuse an equal existing segment and drop the new one
				SegmentOracle tsegment = storageDesign.getSegmentSet().findEqual(segment);
				if(tsegment!=segment)
					segment.remove(true);
				segment = tsegment;
				tableProxy.setSegment(segment);
			}
		}
		if(logging!=null)
			tableProxy.setLogging(logging.trim().toUpperCase());
		if("ENABLED".equalsIgnoreCase(compression))
		{
			tableProxy.setDataSegmentCompression("YES");
			if (storageDesign instanceof StorageDesignOraclev11g)
			{
				String compressFor = resultSet.getString("COMPRESS_FOR");
				if(compressFor!=null)
				{
					// Removes the suffix from the value, e.g. "QUERY LOW ROW LEVEL LOCKING"
					// becomes "QUERY LOW".
					int rowLevelLockingIndex = compressFor.indexOf(" ROW LEVEL LOCKING");
					if(rowLevelLockingIndex>-1)
						compressFor = compressFor.substring(0,rowLevelLockingIndex);
					((TableProxyOraclev11g)tableProxy).setCompressionType(compressFor);
				}
			}
		}
		if("ENABLED".equalsIgnoreCase(dependencies))
			tableProxy.setRowDependency("YES");
		// Only a degree of exactly "1" means no parallelism. Any other value, e.g. "4" or
		// "DEFAULT", is kept as the degree.
		if("1".equals(parallel.trim()))
			tableProxy.setParallel("NO");
		else
		{
			tableProxy.setParallel("YES");
			tableProxy.setDegree(parallel.trim());
		}
		if("Y".equalsIgnoreCase(temporary.trim()))
		{
			tableProxy.setTemporary("YES");
			// SYS$TRANSACTION means rows are deleted on commit. Any other duration, including
			// null, preserves rows.
			if("SYS$TRANSACTION".equalsIgnoreCase(duration))
				tableProxy.setTempPreserveRows("NO");
			else
				tableProxy.setTempPreserveRows("YES");
		}
		else
			tableProxy.setTemporary("NO");
		if("YES".equalsIgnoreCase(monitoring))
			tableProxy.setMonitoring("YES");
		else
			tableProxy.setMonitoring("NO");
		// Only "DISABLED" disables row movement. Null or any other value enables it.
		if("DISABLED".equalsIgnoreCase(rowMovement))
			tableProxy.setParttitionedRowMovement("DISABLE");
		else
			tableProxy. setParttitionedRowMovement("ENABLE");
		if (cache != null && "Y".equalsIgnoreCase(cache.trim()))
			tableProxy.setCache("YES");
		else
			tableProxy.setCache("NO");
		// The cast assumes 12cR2 designs always create TableProxyOraclev12c proxies. An INMEMORY
		// value other than DISABLED or ENABLED leaves the in-memory settings untouched.
		if (storageDesign instanceof StorageDesignOraclev12cR2 && allProps) {
			TableProxyOraclev12c tableProxy12c = (TableProxyOraclev12c)tableProxy;
			String inMemory = resultSet.getString("INMEMORY");
			if ("DISABLED".equals(inMemory))
				tableProxy12c.setInMemory("NO");
			else if ("ENABLED".equals(inMemory)) {
				tableProxy12c.setInMemory("YES");
				tableProxy12c.setInMemoryPriority(resultSet.getString("INMEMORY_PRIORITY"));
				tableProxy12c.setInMemoryDistribute(resultSet.getString("INMEMORY_DISTRIBUTE"));
				tableProxy12c.setInMemoryCompression(resultSet.getString("INMEMORY_COMPRESSION"));
				tableProxy12c.setInMemoryDuplicate(resultSet.getString("INMEMORY_DUPLICATE"));
			}
		}
	}
}
