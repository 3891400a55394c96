package oracle.dbtools.crest.imports.metadata.oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.imports.metadata.MOHTable;
import oracle.dbtools.crest.model.design.relational.SchemaObject;
import oracle.dbtools.crest.model.design.storage.StorageObject;
import oracle.dbtools.crest.model.design.storage.oracle.IndexGlobalPartitionOracle;
import oracle.dbtools.crest.model.design.storage.oracle.IndexGlobalPartitionsListOracle;
import oracle.dbtools.crest.model.design.storage.oracle.IndexProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.LocalIndexProperties;
import oracle.dbtools.crest.model.design.storage.oracle.PKProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.SegmentOracle;
import oracle.dbtools.crest.model.design.storage.oracle.StorageDesignOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableSpaceOracle;
import oracle.dbtools.crest.model.design.storage.oracle.UniqueOracle;
import oracle.dbtools.crest.model.design.storage.oracle.UserOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.IndexProxyOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.StorageDesignOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v9i.IndexProxyOraclev9i;
import oracle.dbtools.crest.model.design.storage.oracle.v9i.StorageDesignOraclev9i;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.util.Closeables;

/**
 * Oracle-specific import of index partition details into the storage design.
 */
public abstract class MOHTableOracle extends MOHTable {
	private static final Logger LOGGER = new Logger(MOHTableOracle.class);

	protected boolean dbaUser;
	/**
	 * Loads the partitions of one partitioned index. Local partitions become LocalIndexProperties
	 * per table partition, and global partitions are created on the index. Only statement
	 * preparation can throw out of this method.
	 */
	private void initIndexPartitioning(Connection sqlConnection, IndexProxyOracle indexProxy, String partitionType) throws SQLException {
		StorageDesignOracle storageDesign = (StorageDesignOracle)getStorageDesign();		
		// The statement is prepared once per setIndexPartitioning run and reused for every index.
		// It stays bound to the connection passed on that first call.
		if(indpart_st == null) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("SELECT").append(' ');
			buffer.append("PARTITION_NAME").append(',');
			buffer.append("HIGH_VALUE").append(',');
			buffer.append("PARTITION_POSITION").append(',');
			buffer.append("TABLESPACE_NAME").append(',');
			buffer.append("PCT_FREE").append(',');
			buffer.append("INI_TRANS").append(',');
			buffer.append("MAX_TRANS").append(',');
			buffer.append("INITIAL_EXTENT").append(',');
			buffer.append("NEXT_EXTENT").append(',');
			buffer.append("MIN_EXTENT").append(',');
			buffer.append("MAX_EXTENT").append(',');
			buffer.append("PCT_INCREASE").append(',');
			buffer.append("FREELISTS").append(',');
			buffer.append("FREELIST_GROUPS").append(',');
			buffer.append("LOGGING").append(',');
			buffer.append("COMPRESSION").append(',');
			buffer.append("BUFFER_POOL").append(',');		
			buffer.append("PARAMETERS").append(' ');
			buffer.append("FROM").append(' ');
			// dbaUser selects the DBA view; otherwise the ALL view is read, which is limited to
			// what the session can see.
			buffer.append(dbaUser ? "dba_ind_partitions" : "all_ind_partitions").append(' ');
			buffer.append("WHERE").append(' ');
			buffer.append("INDEX_OWNER").append('=').append('?').append(' ');
			buffer.append("AND").append(' ');
			buffer.append("INDEX_NAME").append('=').append('?').append(' ');
			buffer.append("ORDER BY").append(' ');
			buffer.append("PARTITION_POSITION");
			String sql = buffer.toString();
			indpart_st = sqlConnection.prepareStatement(sql);
		}
		ResultSet rs = null;	
		
		try {					
			UserOracle user = indexProxy.getUser();
			// The owner falls back to the schema name. If neither is set, the empty string is
			// bound.
			String ownerName = "";
			if (user != null) {
				ownerName = user.getName();
			} else {
				SchemaObject schema = indexProxy.getIndex().getSchemaObject();
				if(schema != null)
					ownerName = schema.getName();
			}
			indpart_st.setString(1, ownerName);
			indpart_st.setString(2, indexProxy.getName());
			rs = indpart_st.executeQuery();
			if(rs != null) {
				// Only the exact string "LOCAL" takes the local path; every other value is treated
				// as global. A null partitionType throws here, and the catch below logs it.
				if(partitionType.equals("LOCAL")) {
					TableProxyOracle tableProxy = (TableProxyOracle)indexProxy.getTableProxy(); 
					while(rs.next()) {						
						// PARTITION_POSITION is 1-based and the table's partition list is 0-based,
						// so position 1 maps to element 0. A SQL NULL reads as 0 and becomes -1,
						// so that row is skipped.
						int partitionPos = rs.getInt("PARTITION_POSITION") - 1;
						String pparameters = rs.getString("PARAMETERS");	
						String partitionName = rs.getString("PARTITION_NAME");
						String compression = rs.getString("COMPRESSION");
						if(partitionPos >= 0) {
							// The local index partition is matched to the table partition at the
							// same position, not by name. This relies on the rows being ordered by
							// PARTITION_POSITION.
							StorageObject partition = (StorageObject)tableProxy.getPartitions().getElement(partitionPos);
							if(partition != null) {											
								LocalIndexProperties lip = storageDesign.getLocalIndexPropertiesSet().getLocalIndexPropertiesFor(partition, indexProxy);
								// Existing properties for this partition and index are reused, so
								// importing again updates them instead of adding a second set.
								if (lip == null) {
									lip = storageDesign.getLocalIndexPropertiesSet().createLocalIndexProperties();
									lip.setIndex(indexProxy);
									//NOTICE: if index is for bitmap join index, the index used by LocalIndexProperties is the JoinIndex of BmjProxy
									if(indexProxy.getBitmapJoinIndex() != null){
										lip.setIndex(indexProxy.getBitmapJoinIndex());
									}
									lip.setPartition(partition);
									lip.setLogging(indexProxy.getLogging());
								}
								lip.setPartitionName(partitionName); 
								// Key compression is turned off for this partition only when the
								// index compresses keys and the partition reports DISABLED.
								if(compression != null && indexProxy.getCompress() > 0 && compression.equalsIgnoreCase("DISABLED")) {
									lip.setKeyCompress("NO");
								}
								// When PARAMETERS is present, only the name=value pairs are read.
								// The storage columns of the row are used only when PARAMETERS is
								// null.
								if (pparameters != null) {
									// The text is split on spaces and each token on '='. For
									// example, "tablespace=USERS layer_gtype=POINT" sets
									// tablespace USERS and layer type POINT. A token that does not
									// split into exactly two parts is ignored.
									StringTokenizer tokens = new StringTokenizer(pparameters, " ");
									while (tokens.hasMoreTokens()) {
										String token = tokens.nextToken();
										String param[] = token.split("=");
										if (param.length == 2) {	
											String paramName = param[0];
											String paramValue = param[1];
											
											if(!paramValue.equals("")){
												if (paramName.equalsIgnoreCase("tablespace")) {														
													TableSpaceOracle tablespace = (TableSpaceOracle)storageDesign.getTableSpaceSet().getByName(paramValue);
													if (tablespace == null) {
														tablespace = storageDesign.getTableSpaceSet().createTableSpace();
														tablespace.setName(paramValue);
														stampModelObject(tablespace, indexProxy, paramValue);
													}
													lip.setTableSpace(tablespace);														
												}else if (paramName.equalsIgnoreCase("work_tablespace")) {														
													TableSpaceOracle tempTBSpace = (TableSpaceOracle)storageDesign.getTableSpaceSet().getByName(paramValue);
													if (tempTBSpace == null) {
														tempTBSpace = storageDesign.getTableSpaceSet().createTableSpace();
														tempTBSpace.setName(paramValue);
														stampModelObject(tempTBSpace, indexProxy, paramValue);
													}
													lip.setWorkTablespace(tempTBSpace);	
												}															
												else if(paramName.equalsIgnoreCase("layer_gtype")) {
													lip.setLayerType(paramValue);
												}			
												else if(paramName.equalsIgnoreCase("sdo_non_leaf_tbl") && paramValue.equalsIgnoreCase("TRUE")){
													// The non-leaf flag is set only for the v9i and v10g
													// storage designs. Under any other design it is
													// ignored.
													if(storageDesign instanceof StorageDesignOraclev9i)
														((IndexProxyOraclev9i)indexProxy).setNonLeaf("YES");
													else if(storageDesign instanceof StorageDesignOraclev10g)
														((IndexProxyOraclev10g)indexProxy).setNonLeaf("YES");
												}
												else {
													// Any other parameter goes into the segment of these
													// properties. The segment is created on first use,
													// so later parameters of the same row write into the
													// same segment.
													SegmentOracle segment = lip.getSegment();
													if (segment == null) {
														segment = storageDesign.getSegmentSet().createSegment();
														lip.setSegment(segment);
													}
		
													// A value that is not a number is logged and
													// skipped, and parsing continues with the next
													// token.
													try {
														// Each value is kept only when the design settings
														// include that clause in generated DDL. Otherwise
														// the parameter is dropped without notice.
														if (paramName.equalsIgnoreCase("initial") && segment.getDesign().getSettings().isIncludeInitialExtentInDDL()) {														
															segment.setSCInitialExtent(Long.parseLong(paramValue));														
														} else if (paramName.equalsIgnoreCase("next") && segment.getDesign().getSettings().isIncludeNextExtentInDDL()) {														
															segment.setSCNextExtent(Long.parseLong(paramValue));
														} else if (paramName.equalsIgnoreCase("minextents") && segment.getDesign().getSettings().isIncludeMinExtentsInDDL()) {														
															segment.setSCMinExtents(Integer.parseInt(paramValue));
														} else if (paramName.equalsIgnoreCase("maxextents") && segment.getDesign().getSettings().isIncludeMaxExtentsInDDL()) {														
															segment.setSCMaxExtents(paramValue);
														} else if (paramName.equalsIgnoreCase("pctincrease") && segment.getDesign().getSettings().isIncludePctIncreaseInDDL()) {														
															segment.setSCPctIncrease(Integer.parseInt(paramValue));
														} else if (paramName.equalsIgnoreCase("sdo_rdr_pctfree") && segment.getDesign().getSettings().isIncludePctFreeInDDL()) {														
															segment.setPCTFree(Integer.parseInt(paramValue));
														}														
													} catch (NumberFormatException e) {
														LOGGER.error("MOHTableOracle.initIndexPartitioning(): Can not parse string value", e);
													}											
												}
											}												
										}
									}	
								} else {
									String tablespaceName = rs.getString("TABLESPACE_NAME");
									int iniTrans = rs.getInt("INI_TRANS");
									int maxTrans = rs.getInt("MAX_TRANS");
									long initialExtent = rs.getLong("INITIAL_EXTENT");
									long nextExtent = rs.getLong("NEXT_EXTENT");
									// Integer.MAX_VALUE stays only if reading the column throws. A
									// SQL NULL makes getInt return 0 instead.
									int minExtents = Integer.MAX_VALUE; 
									int maxExtents = Integer.MAX_VALUE;
									try { 
										minExtents = rs.getInt("MIN_EXTENT");
									} catch(Exception e) { 
										LOGGER.error("error in min_extent", e); 
									}	
									try {
										maxExtents = rs.getInt("MAX_EXTENT");
									} catch(Exception e) {
										LOGGER.error("error in max_extent", e); 
									}
									int pctIncrease = rs.getInt("PCT_INCREASE");
									int freeLists = rs.getInt("FREELISTS");
									int freeListGroups = rs.getInt("FREELIST_GROUPS");
									int pctFree = rs.getInt("PCT_FREE");
									String logging = rs.getString("LOGGING");
									String bufferPool = rs.getString("BUFFER_POOL");
	
									
									if(tablespaceName != null && tablespaceName.length() > 0) {
										TableSpaceOracle tablespace = (TableSpaceOracle)storageDesign.getTableSpaceSet().getByName(tablespaceName);
										if(tablespace == null) {
											tablespace = storageDesign.getTableSpaceSet().createTableSpace();
											tablespace.setName(tablespaceName);
											stampModelObject(tablespace, indexProxy, tablespaceName);
										}
										lip.setTableSpace(tablespace);																											
									}
					
									// A fresh segment is fully populated first and then matched
									// against existing ones. An equal segment is shared and the
									// fresh one is removed. Setting values after findEqual would
									// change a segment other objects may share.
									SegmentOracle segment = storageDesign.getSegmentSet().createSegment();
									if (segment.getDesign().getSettings().isIncludeInitransInDDL()) {
										segment.setInitrans(iniTrans);
										segment.setMaxTrans(maxTrans);
									}
									if (segment.getDesign().getSettings().isIncludeInitialExtentInDDL()) {
										segment.setSCInitialExtent(initialExtent);
									}
									if (segment.getDesign().getSettings().isIncludeNextExtentInDDL()) {
										segment.setSCNextExtent(nextExtent);
									}
									if (segment.getDesign().getSettings().isIncludeMinExtentsInDDL()) {
										segment.setSCMinExtents(minExtents);
									}
									if (segment.getDesign().getSettings().isIncludeMaxExtentsInDDL()) {
										segment.setSCMaxExtents(String.valueOf(maxExtents));
									}
									if (segment.getDesign().getSettings().isIncludePctIncreaseInDDL()) {
										segment.setSCPctIncrease(pctIncrease);							
									}						
									if (segment.getDesign().getSettings().isIncludeFreeListsInDDL()) {
										segment.setSCFreeLists(freeLists);
									}
									if (segment.getDesign().getSettings().isIncludeFreeListGroupsInDDL()) {
										segment.setSCFreelistGroups(freeListGroups);
									}
									if (segment.getDesign().getSettings().isIncludePctFreeInDDL()) {							
										segment.setPCTFree(pctFree);
									}
									
	
									// Logging is stored trimmed and upper-cased on the local index
									// properties, not on the segment.
									if(logging != null) {
										lip.setLogging(logging.trim().toUpperCase());
									}
					
									if(bufferPool != null && segment.getDesign().getSettings().isIncludeBufferPoolInDDL()) {
										segment.setSCBufferPool(bufferPool.trim());
									}
									
									SegmentOracle tsegment = storageDesign.getSegmentSet().findEqual(segment);
									lip.setSegment(tsegment);
									if(tsegment != segment) {
										segment.remove(true);
									}
								}									
							}
						}
					}
				} else { //GLOBAL			
					// Without a global partition list, no global partitions are created for this
					// index.
					IndexGlobalPartitionsListOracle globalPartList = indexProxy.getIndexGlobalPartitionsList();					
					if(globalPartList != null) { 
						while(rs.next()) { 
							String high_value = rs.getString("HIGH_VALUE");
							String pparameters = rs.getString("PARAMETERS");
							// In the global path, rows that carry PARAMETERS are skipped entirely.
							if (pparameters == null){	  
								String partitionName = rs.getString("PARTITION_NAME");
								int position = rs.getInt("PARTITION_POSITION");
								String tablespaceName = rs.getString("TABLESPACE_NAME");
								int pctFree = rs.getInt("PCT_FREE");
								int iniTrans = rs.getInt("INI_TRANS");
								int maxTrans = rs.getInt("MAX_TRANS");
								long initialExtent = rs.getLong("INITIAL_EXTENT");
								long nextExtent = rs.getLong("NEXT_EXTENT");
								int minExtents = Integer.MAX_VALUE; 
								int maxExtents = Integer.MAX_VALUE;
								try { 
									minExtents = rs.getInt("MIN_EXTENT");
								} catch(Exception e) { 
									LOGGER.error("error in min_extent", e);
								}	
								try {
									maxExtents = rs.getInt("MAX_EXTENT");
								} catch(Exception e) {
									LOGGER.error("error in max_extent", e);
								}
								int pctIncrease = rs.getInt("PCT_INCREASE");
								int freeLists = rs.getInt("FREELISTS");
								int freeListGroups = rs.getInt("FREELIST_GROUPS");
								String logging = rs.getString("LOGGING");
								String bufferPool = rs.getString("BUFFER_POOL");
								
								TableSpaceOracle tablespace = null;
								// An empty or null tablespace name leaves the partition without a
								// tablespace.
								if(tablespaceName != null && !"".equalsIgnoreCase(tablespaceName)) {
									tablespace = (TableSpaceOracle)storageDesign.getTableSpaceSet().getByName(tablespaceName);
									if(tablespace == null) {
										tablespace = storageDesign.getTableSpaceSet().createTableSpace();
										tablespace.setName(tablespaceName);
										stampModelObject(tablespace, indexProxy, tablespaceName);
									}							
								}
									
								SegmentOracle segment = storageDesign.getSegmentSet().createSegment();
								if (segment.getDesign().getSettings().isIncludePctFreeInDDL()) {
									segment.setPCTFree(pctFree);
								}
								if (segment.getDesign().getSettings().isIncludeInitransInDDL()) {
									segment.setInitrans(iniTrans);
									segment.setMaxTrans(maxTrans);
								}
								if (segment.getDesign().getSettings().isIncludeInitialExtentInDDL()) {
									segment.setSCInitialExtent(initialExtent);
								}
								if (segment.getDesign().getSettings().isIncludeNextExtentInDDL()) {
									segment.setSCNextExtent(nextExtent);
								}
								if (segment.getDesign().getSettings().isIncludeMinExtentsInDDL()) {
									segment.setSCMinExtents(minExtents);
								}
								if (segment.getDesign().getSettings().isIncludeMaxExtentsInDDL()) {
									segment.setSCMaxExtents(String.valueOf(maxExtents));
								}
								if (segment.getDesign().getSettings().isIncludePctIncreaseInDDL()) {
									segment.setSCPctIncrease(pctIncrease);
								}						
								if (segment.getDesign().getSettings().isIncludeFreeListsInDDL()) {
									segment.setSCFreeLists(freeLists);
								}
								if (segment.getDesign().getSettings().isIncludeFreeListGroupsInDDL()) {
									segment.setSCFreelistGroups(freeListGroups);
								}
					
								if(bufferPool != null && segment.getDesign().getSettings().isIncludeBufferPoolInDDL()) {
									segment.setSCBufferPool(bufferPool.trim());
								}			
									
				
								// Same deduplication as for local partitions. The partition below
								// must receive the shared segment, not the removed one.
								SegmentOracle tsegment = storageDesign.getSegmentSet().findEqual(segment);
								if(tsegment != segment) {
									segment.remove(true);
								}
								segment = tsegment;
									
								IndexGlobalPartitionOracle partition = storageDesign.getIndexGlobalPartitionSet().createIndexGlobalPartition();
								partition.setName(partitionName);
								partition.setIndexGlobalPartList(globalPartList);
								indexProxy.getGlobalPartitions().add(partition);
								stampModelObject(partition, indexProxy, partitionName);							
									
								partition.setPosition(position);
				
								if(high_value != null)
									partition.setValueList(high_value);
								
								if(tablespace != null) {
									partition.setTableSpace(tablespace);									
								}
								
								// A logging value of NONE is not copied. A null value is passed
								// through as null.
								if(!"NONE".equalsIgnoreCase(logging)) {
									partition.setLogging(logging);
								}

									
								partition.setSegment(segment);
							}
						}		
					}
				}
				rs.close();
			}
			
			
		} catch(Exception e) {
			LOGGER.error("MOHTableOracle.initIndexPartitioning():", e);
		} finally {
			Closeables.close(rs);
		}

	}

	private PreparedStatement indpartype_st = null;
	private PreparedStatement indglobpartcols_st = null;
	private PreparedStatement indpart_st = null;
	/**
	 * Loads partitioning details for the partitioned primary keys, unique keys and indexes
	 * of the given tables.
	 */
	public void setIndexPartitioning(Connection sqlConnection, StorageDesignOracle storageDesign, List dbos) throws Exception {		
		// Cleared so each run prepares fresh statements on the connection it is given. The finally
		// block below closes them.
		indpartype_st = null;
		indglobpartcols_st = null;
		indpart_st = null;
		
		try {			
			Iterator it = dbos.iterator();
			while(it.hasNext()) {
				DBObject dbo = (DBObject)it.next();
				// External tables are skipped.
				if (dbo.externalTable)
					continue;				
				
				TableProxyOracle tableProxy = (TableProxyOracle)dbo.getTableProxy();
				// Primary keys, then unique keys, then indexes are processed, and only partitioned
				// ones are queried.
				Iterator pkIt = tableProxy.getPrimaryKeys().iterator();
				while(pkIt.hasNext()) {
					PKProxyOracle pkProxy =  (PKProxyOracle)pkIt.next();
					if(pkProxy.isPartitioned()) {
						setIndexPartitioningInfo(sqlConnection, pkProxy, storageDesign);						
					}
				}
			
				Iterator ukIt = tableProxy.getUniqueKeys().iterator();
				while(ukIt.hasNext()) {
					UniqueOracle ukProxy = (UniqueOracle)ukIt.next();
					if (ukProxy.isPartitioned()) {
						setIndexPartitioningInfo(sqlConnection, ukProxy, storageDesign);				
					}
				}

				Iterator indexIt = tableProxy.getIndexes().iterator();
				while(indexIt.hasNext()) {
					IndexProxyOracle indexProxy = (IndexProxyOracle)indexIt.next();				
					if(indexProxy.isPartitioned()) {
						setIndexPartitioningInfo(sqlConnection, indexProxy, storageDesign);					
					}
				}
			}		
		} finally {
			Closeables.close(new PreparedStatement[]{indpartype_st, indglobpartcols_st, indpart_st});
		}
	}
}
