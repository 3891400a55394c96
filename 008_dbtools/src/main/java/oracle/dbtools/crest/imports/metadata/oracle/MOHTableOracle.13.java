package oracle.dbtools.crest.imports.metadata.oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import oracle.dbtools.crest.imports.metadata.MOHTable;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.storage.StorageObjectCollection;
import oracle.dbtools.crest.model.design.storage.TableProxy;
import oracle.dbtools.crest.model.design.storage.oracle.AbstractStorageObjectOracle;
import oracle.dbtools.crest.model.design.storage.oracle.HashPartitionOracle;
import oracle.dbtools.crest.model.design.storage.oracle.ListPartitionOracle;
import oracle.dbtools.crest.model.design.storage.oracle.ListStorageTemplatePartitionOracle;
import oracle.dbtools.crest.model.design.storage.oracle.PartitionListOracle;
import oracle.dbtools.crest.model.design.storage.oracle.PartitionOracle;
import oracle.dbtools.crest.model.design.storage.oracle.SegmentOracle;
import oracle.dbtools.crest.model.design.storage.oracle.StorageDesignOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableSpaceOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.ListPartitionOraclev11g;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.PartitionOraclev11g;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.StorageDesignOraclev11g;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.util.Closeables;

public abstract class MOHTableOracle extends MOHTable {
    private static final Logger LOGGER = new Logger(MOHTableOracle.class);
    protected boolean dbaUser;

    /**
     * Built on the first call only and then reused. The FROM clause (dba_ or ALL_ views) and the
     * optional SUBP_COMPRESSION column are fixed by dbaUser and the storage design type seen on
     * that first call.
     */
    PreparedStatement part_statement = null;

    //Private Methods
    /**
	 * Add partition information to the given table
	 * @param tableProxy corresponding table proxy
	 * @param owner corresponding table owner
	 * @param storageDesign corresponding table storage design
	 */
    private void setPartitions(TableProxyOracle tableProxy,
            String owner,
            StorageDesignOracle storageDesign,
            PartitionListOracle partitionList,
            Connection sqlConnection,
            String part_type) throws Exception {
        boolean list = ("LIST").equals(part_type);
        boolean hash = ("HASH").equals(part_type);
        boolean oraclev11g = (storageDesign instanceof StorageDesignOraclev11g);
        if (part_statement == null) {
	        String p_sql =
	                "SELECT a.PARTITION_NAME,   a.SUBPARTITION_COUNT,   a.HIGH_VALUE,   a.TABLESPACE_NAME,   a.PCT_FREE,   a.PCT_USED,   a.INI_TRANS,   a.MAX_TRANS,   a.INITIAL_EXTENT,   a.NEXT_EXTENT,   a.MIN_EXTENT,   a.MAX_EXTENT,   a.PCT_INCREASE,   a.FREELISTS,   a.FREELIST_GROUPS,   a.LOGGING,   a.COMPRESSION,   a.BUFFER_POOL,   b.SUBPARTITION_NAME,   b.high_value as SUBP_HIGH_VALUE,   b.SUBPARTITION_POSITION,   b.tablespace_name as SUBP_TABLESPACE_NAME ";
	        if (oraclev11g){
	        	p_sql += "  ,b.compression as SUBP_COMPRESSION ";
	        }
	        if (this.dbaUser) {
		        p_sql +=
		                " FROM dba_tab_partitions a,   dba_tab_subpartitions b "; //$NON-NLS-1$
	        }
	        else {
		        p_sql +=
		                " FROM ALL_TAB_PARTITIONS a,   ALL_TAB_SUBPARTITIONS b "; //$NON-NLS-1$
	        }
	        p_sql +=
	                " WHERE a.TABLE_OWNER    = ?   AND a.TABLE_NAME     = ?   and a.TABLE_OWNER    = b.TABLE_OWNER (+)   and a.TABLE_NAME     = b.TABLE_NAME (+)   and a.PARTITION_NAME = b.PARTITION_NAME (+)  ORDER BY a.PARTITION_POSITION,   b.SUBPARTITION_POSITION";
	        part_statement = sqlConnection.prepareStatement(p_sql);
        }

        // The empty start value never matches a partition name, so the first row always opens a
        // new partition.
        String cur_name = ""; //$NON-NLS-1$
        AbstractStorageObjectOracle used_partition = null;
        ResultSet rs = null;
        try {
            part_statement.setString(1, owner);
            part_statement.setString(2, tableProxy.getName());
            rs = part_statement.executeQuery();
            if (rs != null) {
                boolean lobs = hasLobColumns(tableProxy);
                boolean hashPartByQuantity = false;
                boolean removeHashSubpartsInHashParts = false;
                TableSpaceOracle firstHashPartitionTableSpace = null;
                TableSpaceOracle firstHashSubpartitionTableSpace = null;
                // Counts partitions seen so far. It is 0 only before the first one, and it gives
                // the 1-based position passed to setPosition.
                int ind = 0;
                while (rs.next()) {
                    String high_value = rs.getString("HIGH_VALUE"); //$NON-NLS-1$
                    String spHighValue = rs.getString("SUBP_HIGH_VALUE"); //$NON-NLS-1$
                    String name = rs.getString("PARTITION_NAME"); //$NON-NLS-1$
                    // A new name means every row of the previous partition has been read, so it
                    // can be finalized before the next one is built.
                    if (!name.equalsIgnoreCase(cur_name)) {
                        //finalize previous partition
                        if (ind > 0) {
                            finalizePartition(tableProxy,
                                              used_partition,
                                              removeHashSubpartsInHashParts,
                                              firstHashSubpartitionTableSpace,
                                              lobs,
                                              owner,
                                              storageDesign,
                                              sqlConnection);
                        }

                        ind++;
                        cur_name = name;
                        firstHashSubpartitionTableSpace = null;
                        // Reset for each partition. It starts true only for HASH subpartitioning
                        // and is cleared by any subpartition that breaks the pattern.
                        removeHashSubpartsInHashParts =
                                partitionList.getSubpartitionType().equals("HASH"); //$NON-NLS-1$
                        String tsName =
                            rs.getString("TABLESPACE_NAME"); //$NON-NLS-1$
                        int pct_free = rs.getInt("PCT_FREE"); //$NON-NLS-1$
                        String pctUsed = rs.getString("PCT_USED");
                        // Used when PCT_USED is null or not an integer.
                        int pct_used = 40;
                        if (pctUsed != null) {
                            try {
	                            pct_used =
	                                    Integer.parseInt(pctUsed);
                            }
                            catch (Exception e) {                                
                            }
                        }
                        int ini_trans = rs.getInt("INI_TRANS"); //$NON-NLS-1$
                        int max_trans = rs.getInt("MAX_TRANS"); //$NON-NLS-1$
                        long initial_extent =
                            rs.getLong("INITIAL_EXTENT"); //$NON-NLS-1$
                        long next_extent =
                            rs.getLong("NEXT_EXTENT"); //$NON-NLS-1$
                        int min_extent = rs.getInt("MIN_EXTENT"); //$NON-NLS-1$
                        int max_extent = rs.getInt("MAX_EXTENT"); //$NON-NLS-1$
                        int pct_increase =
                            rs.getInt("PCT_INCREASE"); //$NON-NLS-1$
                        int freeLists = rs.getInt("FREELISTS"); //$NON-NLS-1$
                        int freeListGroups =
                            rs.getInt("FREELIST_GROUPS"); //$NON-NLS-1$
                        String logging = rs.getString("LOGGING"); //$NON-NLS-1$
                        String compression =
                            rs.getString("COMPRESSION"); //$NON-NLS-1$
                        String buffer_pool =
                            rs.getString("BUFFER_POOL"); //$NON-NLS-1$

                        TableSpaceOracle tableSpace = null;
                        if (tsName != null && !"".equalsIgnoreCase(tsName)) //$NON-NLS-1$
                        {
                            tableSpace = getTablespace(tsName, storageDesign, tableProxy);
                        }
                        if (hash) {
                        	HashPartitionOracle hash_part =
                                storageDesign.getHashPartitionSet().createHashPartition();
                        	hash_part.setName(name);
                            // A name that differs from its upper-case form, e.g. "p1", needs
                            // quoting to keep its case.
                            if (! name.equals(name.toUpperCase())) {
                            	hash_part.setNameHasQuotes(true);
                            }
                            hash_part.setPartitionList(partitionList);
                            hash_part.setTableSpace(tableSpace);
                            if (lobs) {
                            	setPartitionLobStorage(hash_part, tableProxy, owner, storageDesign, sqlConnection);
                            }
                            // Hash partitions count as "by quantity" only while every name is
                            // system-generated (SYS_P prefix) and all share the first partition's
                            // tablespace. For example, SYS_P1 and SYS_P2 both in USERS qualify,
                            // and any named partition ends it. Once false, it stays false.
                            if (name.startsWith("SYS_P")) { //$NON-NLS-1$
                                if (ind == 1) {
	                                firstHashPartitionTableSpace = tableSpace;
	                                hashPartByQuantity = true;
                                }
                                else if (firstHashPartitionTableSpace != tableSpace) {
                                	hashPartByQuantity = false;
                                }
                            }
                            else {
                            	hashPartByQuantity = false;
                            }
                        } else {
	                        SegmentOracle segment =
	                            storageDesign.getSegmentSet().createSegment();

	                        if (segment.getDesign().getSettings().isIncludePctFreeInDDL()) {
	                        	segment.setPCTFree(pct_free);	                        	
	                        }
	                        if (segment.getDesign().getSettings().isIncludePctUsedInDDL()) {
	                        	segment.setPCTUsed(pct_used);
	                        }
	                        if (segment.getDesign().getSettings().isIncludeInitransInDDL()) {
		                        segment.setInitrans(ini_trans);
		                        segment.setMaxTrans(max_trans);
	                        }
	                        if (segment.getDesign().getSettings().isIncludeInitialExtentInDDL()) {
	                        	segment.setSCInitialExtent(initial_extent);
	                        }
	                        if (segment.getDesign().getSettings().isIncludeNextExtentInDDL()) {
	                        	segment.setSCNextExtent(next_extent);
	                        }
	                        if (segment.getDesign().getSettings().isIncludeMinExtentsInDDL()) {
		                        segment.setSCMinExtents(min_extent);
	                        }
	                        if (segment.getDesign().getSettings().isIncludeMaxExtentsInDDL()) {
	                        	segment.setSCMaxExtents(String.valueOf(max_extent));
	                        }
	                        if (segment.getDesign().getSettings().isIncludePctIncreaseInDDL()) {
		                        segment.setSCPctIncrease(pct_increase);
	                        }
	                        if (segment.getDesign().getSettings().isIncludeFreeListsInDDL()) {
		                        segment.setSCFreeLists(freeLists);
	                        }
	                        if (segment.getDesign().getSettings().isIncludeFreeListGroupsInDDL()) {
	                        	segment.setSCFreelistGroups(freeListGroups);
	                        }
	                        if (segment.getDesign().getSettings().isIncludeBufferPoolInDDL()) {
		                        segment.setSCBufferPool(buffer_pool);
	                        }
	                        // Equal segments are shared. If an equal one already exists, the fresh
	                        // segment is removed and the existing one is used.
	                        SegmentOracle tsegment =
	                            storageDesign.getSegmentSet().findEqual(segment);
	                        if (tsegment != segment) {
	                            segment.remove(true);
	                        }
	                        segment = tsegment;

	                        if (list) {
	                        	ListPartitionOracle lpart =
	                                storageDesign.getListPartitionSet().createListPartition();
	                        	used_partition = lpart;
	                        	lpart.setName(name);
	                            if (! name.equals(name.toUpperCase())) {
	                            	lpart.setNameHasQuotes(true);
	                            }
	                            lpart.setPartitionList(partitionList);
	                            lpart.setPosition(ind);
	                            lpart.setColumns(high_value);
	                            if (tableSpace != null) {
	                            	lpart.setTablespace(tableSpace);
	                            }
	                            // NONE leaves logging unset.
	                            if (!"NONE".equalsIgnoreCase(logging)) { //$NON-NLS-1$
	                            	lpart.setLogging(logging);
	                            }
	                            // Only ENABLED and DISABLED are mapped. Any other value leaves
	                            // compression unset.
	                            if ("ENABLED".equalsIgnoreCase(compression)) //$NON-NLS-1$
	                            {
	                            	lpart.setDataSegmentCompression("YES"); //$NON-NLS-1$
	                            }
	                            else if ("DISABLED".equalsIgnoreCase(compression)) //$NON-NLS-1$
	                            {
	                            	lpart.setDataSegmentCompression("NO"); //$NON-NLS-1$
	                            }
	                            lpart.setSegment(segment);
	                            if (lobs) {
	                            	setPartitionLobStorage(lpart, tableProxy, owner, storageDesign, sqlConnection);
	                            }
	                        } else {
	                            PartitionOracle partition =
	                                storageDesign.getPartitionSet().createPartition();
	                            used_partition = partition;
	                            partition.setName(name);
	                            if (! name.equals(name.toUpperCase())) {
	                            	partition.setNameHasQuotes(true);
	                            }
	                            partition.setPartitionList(partitionList);
	                            partition.setPosition(ind);

	                            if (high_value != null) {
	                                partition.setValueList(high_value);
	                            }

	                            if (tableSpace != null) {
	                            	partition.setTableSpace(tableSpace);
	                            }
	                            if (!"NONE".equalsIgnoreCase(logging)) { //$NON-NLS-1$
	                            	partition.setLogging(logging);
	                            }
	                            if ("ENABLED".equalsIgnoreCase(compression)) //$NON-NLS-1$
	                            {
	                            	partition.setDataSegmentCompression("YES"); //$NON-NLS-1$
	                            }
	                            else if ("DISABLED".equalsIgnoreCase(compression)) //$NON-NLS-1$
	                            {
	                            	partition.setDataSegmentCompression("NO"); //$NON-NLS-1$
	                            }
	                            partition.setSegment(segment);	
	                            if (lobs) {
	                            	setPartitionLobStorage(partition, tableProxy, owner, storageDesign, sqlConnection);
	                            }
	                        }
                        } // hash/segment
                    } //!name.equalsIgnoreCase(cur_name)

                    // Rows produced by the outer join for a partition without subpartitions have a
                    // count of 0, so they add nothing here. Hash partitions never set
                    // used_partition, so their rows are skipped as well.
                    int subPartCount = rs.getInt("SUBPARTITION_COUNT"); //$NON-NLS-1$
                    if (subPartCount > 0 && used_partition != null) {
                        String spname =
                            rs.getString("SUBPARTITION_NAME"); //$NON-NLS-1$
                        int spPosition = rs.getInt("SUBPARTITION_POSITION"); //$NON-NLS-1$
                        String spTablespaceName = rs.getString("SUBP_TABLESPACE_NAME"); //$NON-NLS-1$
                        String spCompression = "";
                        if (oraclev11g) {
                        	spCompression = rs.getString("SUBP_COMPRESSION");
                        }
                        AbstractStorageObjectOracle subPartition = null;
	                    if (list && used_partition instanceof ListPartitionOracle) {
	                        // The subpartition quantity is recorded only on 11g list partitions,
	                        // because only ListPartitionOraclev11g offers it.
	                        if (partitionList.getSubpartitionType().equals("HASH") && used_partition instanceof ListPartitionOraclev11g) { //$NON-NLS-1$
	                        	((ListPartitionOraclev11g)used_partition).setSubPartitionsQuantity(subPartCount);
	                        }
	                        subPartition = addSubpartition(used_partition, tableProxy, storageDesign, partitionList, spname, spTablespaceName, spCompression, spHighValue);
                         }
	                    else if (used_partition instanceof PartitionOracle) {
	                        if (partitionList.getSubpartitionType().equals("HASH")) { //$NON-NLS-1$
	                        	((PartitionOracle)used_partition).setSubPartitionsQuantity(subPartCount);
	                        }
	                        subPartition = addSubpartition(used_partition, tableProxy, storageDesign, partitionList, spname, spTablespaceName, spCompression, spHighValue);
	                    }
	                    // Keeps the per-partition hash flag only while subpartition names are
	                    // system-generated (SYS_SUBP prefix) and every subpartition shares the
	                    // tablespace of the one at position 1. Tablespaces are compared by
	                    // reference.
	                    if (removeHashSubpartsInHashParts) {
	                    	if (spname.startsWith("SYS_SUBP")) {            //$NON-NLS-1$
		                    	if (subPartition instanceof HashPartitionOracle) {
		                    		TableSpaceOracle tablespace = ((HashPartitionOracle)subPartition).getTableSpace();
			                        if (spPosition == 1) {
			                        	firstHashSubpartitionTableSpace = tablespace;
			                        }
			                        else {
			                        	if (tablespace != firstHashSubpartitionTableSpace)
			                        	{
			                        		removeHashSubpartsInHashParts = false;
			                        	}
			                        }
		                    	}
	                    	}
		                    else {
		                    	removeHashSubpartsInHashParts = false;
		                    }
	                     }
                    }
                }

                // Finalizes the last partition, which no name change follows. With no rows,
                // used_partition is null and finalizePartition does nothing.
                finalizePartition(tableProxy,
                                  used_partition,
                                  removeHashSubpartsInHashParts,
                                  firstHashSubpartitionTableSpace,
                                  lobs,
                                  owner,
                                  storageDesign,
                                  sqlConnection);
                rs.close();

                // Evaluated only after all partitions are read, since any one of them can
                // disqualify the quantity form.
                if (hashPartByQuantity) {
                	partitionList.setPartitionType("HASH BY QUANTITY");
                	// A tablespace is recorded only when it differs from the table's own.
                	if (firstHashPartitionTableSpace != tableProxy.getTableSpace() && firstHashPartitionTableSpace != null) {
	                	partitionList.setHashPTableSpaces(firstHashPartitionTableSpace.getObjectID());
                	}
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("MOHTableOracle.setPartitions():", e);
        }
        finally {
            Closeables.close(rs);
        }
    }

    // Removes subpartition structures where not necessary
    private void finalizePartition(TableProxyOracle tableProxy,
    				AbstractStorageObjectOracle partition,
    				boolean removeHashSubpartsInHashParts,
    				TableSpaceOracle subpartitionTableSpace,
    				boolean lobs,
    				String owner,
    				StorageDesignOracle storageDesign,
    				Connection sqlConnection) {
    	
    	try {
	    	// With qualifying hash subpartitions, only their count (set while reading rows) and a
	    	// tablespace that differs from the partition's are kept. The individual subpartitions
	    	// are removed.
	    	if (removeHashSubpartsInHashParts)
	    	{
	    		if (partition instanceof PartitionOracle) {
	    			PartitionOracle rangePartition = (PartitionOracle)partition;
	    			rangePartition.getPartitions().removeAll();
	    			if (subpartitionTableSpace != null && subpartitionTableSpace != rangePartition.getTableSpace()) {
	    			     rangePartition.setSubPartitionsTableSpaces(subpartitionTableSpace.getName());
	    	        }
	    			return;
	    		}
	    		else if (partition instanceof ListPartitionOraclev11g) {
	    				ListPartitionOraclev11g listPartition = (ListPartitionOraclev11g)partition;
	    				listPartition.getHashSubpartitions().removeAll();
		    			if (subpartitionTableSpace != null && subpartitionTableSpace != listPartition.getTablespace()) {
		    			     listPartition.setSubPartitionsTableSpaces(subpartitionTableSpace.getName());
		    	        }
	    			return;
	    		}
	    	}
	    	StorageObjectCollection subpartitions = null;
	    	TableSpaceOracle partitionTablespace = null;
	    	String partitionCompress = "";
			// The first non-empty subpartition collection is used. For range partitions this is
			// hash, then list, then range (11g only); for 11g list partitions it is hash, then
			// list, then range.
			if (partition instanceof PartitionOracle) {
				PartitionOracle rangePartition = (PartitionOracle)partition;
				partitionTablespace = rangePartition.getTableSpace();
				partitionCompress = rangePartition.getDataSegmentCompression();
				subpartitions =  rangePartition.getPartitions();
				if (subpartitions.size() == 0) {
	        		subpartitions = rangePartition.getListPartitions();
		    		if (subpartitions.size() == 0 && rangePartition instanceof PartitionOraclev11g) {
		    			subpartitions = ((PartitionOraclev11g)rangePartition).getRangeSubpartitions();
		    		}
	        	}
			}
	    	else if (partition instanceof ListPartitionOraclev11g) {
    			ListPartitionOraclev11g listPartition = (ListPartitionOraclev11g)partition;
				partitionTablespace = listPartition.getTablespace();
				partitionCompress = listPartition.getDataSegmentCompression();
	        	subpartitions =  listPartition.getHashSubpartitions();
	        	if (subpartitions.size() == 0) {
	        		subpartitions = listPartition.getListSubpartitions();
	        		if (subpartitions.size() == 0) {
	        			subpartitions = listPartition.getRangeSubpartitions();
	        		}
	        	}
	    	}
	    	if (subpartitions != null && subpartitions.size() > 0) {
	    		boolean canRemoveSubparts = false;
	        	int subpartCount = subpartitions.size();
	        	StorageObjectCollection subpartTemplates = tableProxy.getListStorageTemplates();
	        	// Subpartitions can be removed only when they match the template one-to-one by
	        	// position, so the counts must be equal first.
	        	if (subpartTemplates.size() == subpartCount) {
	        		canRemoveSubparts = true;
	        		// An empty partition compression means the table's setting applies.
	        		if (partitionCompress.length() == 0) {
	        			partitionCompress = tableProxy.getDataSegmentCompression();
	        		}
	        		for (int i=0; i<subpartCount && canRemoveSubparts; i++) {
	        			AbstractStorageObjectOracle subpart = (AbstractStorageObjectOracle)subpartitions.getElement(i);
	        			AbstractStorageObjectOracle templateSubpart = (AbstractStorageObjectOracle)subpartTemplates.getElement(i);
	        			// Under a system-generated partition, subpartition names must also be
	        			// system-generated. Otherwise each name must be the template name with a
	        			// prefix and "_", e.g. P1_S1 for template S1.
	        			if (partition.getName().startsWith("SYS_P")) {
	        				if (! subpart.getName().startsWith("SYS_SUBP")) {
        						canRemoveSubparts = false;
        					}
	
	        			}
	        			else if (! subpart.getName().endsWith("_"+templateSubpart.getName())) {
	        				canRemoveSubparts = false;
	        			}
	        			boolean propsMatch = false;
	        			if (subpart instanceof PartitionOracle && templateSubpart instanceof PartitionOracle) {
	        				PartitionOracle sp = (PartitionOracle) subpart;
	        				PartitionOracle tsp = (PartitionOracle) templateSubpart;
	        				if (sp.getValueList().equals(tsp.getValueList())) {
	        					// compare tablespace
	        					if (tsp.getTableSpace() == null) {
	        						propsMatch = sp.getTableSpace() == partitionTablespace;
	        					}
	        					else {
	        						propsMatch = sp.getTableSpace() == tsp.getTableSpace();
	        					}
	        					// compare compression
	        					String subpartCompress = sp.getDataSegmentCompression();
								// An empty subpartition compression is inherited and always
								// matches. A non-empty one must equal the partition's, or the
								// table's if the partition has none.
								if (subpartCompress.length() > 0 && !subpartCompress.equals(partitionCompress)) {
									propsMatch = false;
                	        	}
	        				}
	        			}
	        			else if (subpart instanceof ListStorageTemplatePartitionOracle && templateSubpart instanceof ListStorageTemplatePartitionOracle) {
	        				ListStorageTemplatePartitionOracle sp = (ListStorageTemplatePartitionOracle) subpart;
	        				ListStorageTemplatePartitionOracle tsp = (ListStorageTemplatePartitionOracle) templateSubpart;
	        				if (sp.getValueList().equals(tsp.getValueList())) {
	        					// compare tablespace
	        					if (tsp.getTablespace() == null) {
	        						propsMatch = sp.getTablespace() == partitionTablespace;
	        					}
	        					else {
	        						propsMatch = sp.getTablespace() == tsp.getTablespace();
	        					}
	        					// compare compression
	        					String subpartCompress = sp.getDataSegmentCompression();
								if (subpartCompress.length() > 0 && !subpartCompress.equals(partitionCompress)) {
									propsMatch = false;
                	        	}
	        				}
	        			}
	        			else if (subpart instanceof HashPartitionOracle && templateSubpart instanceof HashPartitionOracle) {
	        				TableSpaceOracle subpartTS = ((HashPartitionOracle)subpart).getTableSpace();
	        				TableSpaceOracle templateTS = ((HashPartitionOracle)templateSubpart).getTableSpace();
	        				if (templateTS == null) {
	        					propsMatch = subpartTS == partitionTablespace;
	        				}
	        				else {
	        					propsMatch = subpartTS == templateTS;
	        				}
	        			}
	        			// A subpartition pair of differing or unlisted types never matches, so the
	        			// subpartitions are kept.
	        			if (! propsMatch) {
    						canRemoveSubparts = false;
    					}
	        		}
	        		if (canRemoveSubparts) {
	        			subpartitions.removeAll();
	        		}
	        	}
	        	// LOB storage is read only for subpartitions that are kept, since removed ones
	        	// produce no DDL.
	        	if (lobs && ! canRemoveSubparts) {
	            	Iterator it = subpartitions.iterator();
	            	while (it.hasNext()) {
	            		AbstractStorageObjectOracle subpartition = (AbstractStorageObjectOracle) it.next();
	            		setSubPartitionLobStorage(subpartition, tableProxy, owner, storageDesign, sqlConnection);
	            	}
	            }
	    	}
    	}
    	catch (Exception e) {
    		LOGGER.error("MOHTableOracle.finalizePartition():", e);
    	}
    }
    
    // Return true if table has at least one LOB column
    private boolean hasLobColumns(TableProxy tableProxy) {
    	Table table = (Table) tableProxy.getObject();
    	String rdbmsName = tableProxy.getRDBMSType().getName();
    	Iterator it = table.getElementsCollection().iterator();
    	while (it.hasNext()) {
    		Column column = (Column)it.next();
    		String type = column.getDatatypeString(rdbmsName).toUpperCase();
    		if (type.equals("BLOB") || type.endsWith("CLOB")) { //$NON-NLS-1$ //$NON-NLS-2$
    			return true;
    		}
    	}
    	return false;
    }
}
