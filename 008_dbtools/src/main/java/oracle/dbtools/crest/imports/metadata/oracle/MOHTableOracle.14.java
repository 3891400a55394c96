package oracle.dbtools.crest.imports.metadata.oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;
import oracle.dbtools.crest.imports.Token;
import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.imports.metadata.MOHTable;
import oracle.dbtools.crest.model.design.storage.oracle.AbstractStorageObjectOracle;
import oracle.dbtools.crest.model.design.storage.oracle.HashPartitionOracle;
import oracle.dbtools.crest.model.design.storage.oracle.ListStorageTemplatePartitionOracle;
import oracle.dbtools.crest.model.design.storage.oracle.LobStorageOracle;
import oracle.dbtools.crest.model.design.storage.oracle.PartitionListOracle;
import oracle.dbtools.crest.model.design.storage.oracle.StorageDesignOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableSpaceOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.StorageDesignOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.LobStorageOraclev11g;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.PartitionOraclev11g;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.StorageDesignOraclev11g;
import oracle.dbtools.crest.model.design.storage.oracle.v9i.StorageDesignOraclev9i;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.util.Closeables;

/**
 * Abstract base that reads Oracle table metadata into a storage design. The methods here turn data
 * dictionary rows into partition and LOB storage objects.
 */
public abstract class MOHTableOracle extends MOHTable {
	private static final Logger LOGGER = new Logger(MOHTableOracle.class);
	/**
	 * Selects which dictionary views are queried: dba_lobs and dba_part_lobs when true, all_lobs
	 * and all_part_lobs otherwise.
	 */
	protected boolean dbaUser;

	/**
	 * Creates one subpartition under the given partition, using the HASH, LIST or RANGE
	 * subpartition type of partitionList. Returns null for any other type. A null or empty
	 * tablespaceName leaves the subpartition without a tablespace.
	 */
	private AbstractStorageObjectOracle addSubpartition(AbstractStorageObjectOracle partition, TableProxyOracle tableProxy, StorageDesignOracle storageDesign, PartitionListOracle partitionList, String subPartName, String tablespaceName, String compression, String highValue) throws Exception {
		boolean oraclev11g = (storageDesign instanceof StorageDesignOraclev11g);

		String name = subPartName;
		String subpartitionType = partitionList.getSubpartitionType();

		TableSpaceOracle tableSpace = null;

		if (tablespaceName != null && !"".equalsIgnoreCase(tablespaceName)) {
			tableSpace = getTablespace(tablespaceName, storageDesign, tableProxy);
		}

		// The type match is case-sensitive, so "hash" falls through and the method returns null.
		if (subpartitionType.equals("HASH")) {
			HashPartitionOracle hashPartition = storageDesign.getHashPartitionSet().createHashPartition();

			hashPartition.setName(name);
			// A name with any lowercase letter is marked as quoted, so "Sp1" is quoted and "SP1"
			// is not. Names without letters are never quoted.
			if (!name.equals(name.toUpperCase())) {
				hashPartition.setNameHasQuotes(true);
			}
			hashPartition.setSubPartitionOf(partition);
			hashPartition.setTableSpace(tableSpace);

			return hashPartition;
		} else if (subpartitionType.equals("LIST")) {
			ListStorageTemplatePartitionOracle listPartition;
			listPartition = storageDesign.getListStorageTemplatePartitionSet().createListStorageTemplatePartition();

			listPartition.setName(name);

			if (!name.equals(name.toUpperCase())) {
				listPartition.setNameHasQuotes(true);
			}

			listPartition.setSubPartitionOf(partition);
			listPartition.setTablespace(tableSpace);

			if (highValue != null) {
				listPartition.setValueList(highValue);
			}

			// Compression is mapped only for v11g designs. Any value other than ENABLED or
			// DISABLED leaves the setting untouched.
			if (oraclev11g) {
				if ("ENABLED".equalsIgnoreCase(compression)) {
					listPartition.setDataSegmentCompression("YES");
				} else if ("DISABLED".equalsIgnoreCase(compression)) {
					listPartition.setDataSegmentCompression("NO");
				}
			}

			return listPartition;
		} else if (subpartitionType.equals("RANGE")) {
			PartitionOraclev11g rangeSubpartition;
			rangeSubpartition = (PartitionOraclev11g) storageDesign.getPartitionSet().createPartition();

			rangeSubpartition.setName(name);

			if (!name.equals(name.toUpperCase())) {
				rangeSubpartition.setNameHasQuotes(true);
			}

			rangeSubpartition.setSubPartitionOf(partition);
			rangeSubpartition.setTableSpace(tableSpace);

			if (highValue != null) {
				rangeSubpartition.setValueList(highValue);
			}

			if (oraclev11g) {
				if ("ENABLED".equalsIgnoreCase(compression)) {
					rangeSubpartition.setDataSegmentCompression("YES");
				} else if ("DISABLED".equalsIgnoreCase(compression)) {
					rangeSubpartition.setDataSegmentCompression("NO");
				}
			}

			return rangeSubpartition;
		}

		return null;
	}
	
	/**
	 * Builds LOB storage for the non-partitioned LOBs of each non-external table that has LOBs.
	 * One prepared statement is reused for every table and closed in the outer finally block.
	 */
	private void setTableLobStorage(StorageDesignOracle storageDesign, Connection sqlConnection, List dbos) throws Exception {
		StringBuffer buffer = new StringBuffer();
		String sql;
		
		buffer.append("SELECT").append(' ');
		buffer.append("COLUMN_NAME").append(',');
		buffer.append("SEGMENT_NAME").append(',');
		buffer.append("TABLESPACE_NAME").append(',');
		buffer.append("CHUNK").append(',');
		buffer.append("PCTVERSION").append(',');

		// Only v11g designs select the SecureFile columns, so reading them below must stay behind
		// the same check.
		if(storageDesign instanceof StorageDesignOraclev11g) {
			buffer.append("SECUREFILE").append(',');
			buffer.append("COMPRESSION").append(',');
			buffer.append("DEDUPLICATION").append(',');
		}

		buffer.append("FREEPOOLS").append(',');
		buffer.append("CACHE").append(',');
		buffer.append("LOGGING").append(',');
		buffer.append("IN_ROW").append(' ');
		buffer.append("FROM").append(' ').append(dbaUser ? "dba_lobs" : "all_lobs").append(' ');
		buffer.append("WHERE").append(' ').append("PARTITIONED").append('=').append(' ').append('\'').append("NO").append('\'').append(' ');
		buffer.append("AND").append(' ').append("OWNER").append('=').append('?').append(' ');
		buffer.append("AND").append(' ').append("TABLE_NAME").append('=').append('?');

		sql = buffer.toString();
		// The v9i query replaces the one above. It has no PARTITIONED filter, no FREEPOOLS and no
		// v11g columns, and it selects TABLESPACE_NAME as NULL, so the tablespace step below never
		// runs for v9i.
		if (storageDesign instanceof StorageDesignOraclev9i) {
			buffer = new StringBuffer();
			buffer.append("SELECT").append(' ');
			buffer.append("COLUMN_NAME").append(',');
			buffer.append("SEGMENT_NAME").append(',');
			buffer.append("NULL").append(' ').append("AS").append(' ').append("TABLESPACE_NAME").append(',');
			buffer.append("CHUNK").append(',');
			buffer.append("PCTVERSION").append(',');
			buffer.append("CACHE").append(',');
			buffer.append("LOGGING").append(',');
			buffer.append("IN_ROW").append(' ');
			buffer.append("FROM").append(' ').append(dbaUser ? "dba_lobs" : "all_lobs").append(' ');
			buffer.append("WHERE").append(' ').append("OWNER").append('=').append('?').append(' ');
			buffer.append("AND").append(' ').append("TABLE_NAME").append('=').append('?');
			sql = buffer.toString();
		}
		
		PreparedStatement statement = null;
		
		try {
			Iterator it = dbos.iterator();
			while (it.hasNext()) {
				DBObject dbo = (DBObject) it.next();
				if (dbo.externalTable) {
					continue;
				}

				if (!dbo.hasLOBs) {
					continue;
				}

				TableProxyOracle tableProxy = (TableProxyOracle) dbo.getTableProxy();
	
				ResultSet rs = null;
				
				try {
					// The statement is prepared on the first table that qualifies. If no table has
					// LOBs, nothing is prepared.
					if (statement == null) {
						statement = sqlConnection.prepareStatement(sql);
					}
	
					statement.setString(1, dbo.getSchema());
					statement.setString(2, tableProxy.getName());
	
					rs = statement.executeQuery();
				
					if (rs != null) {
						while (rs.next()) {
							String columnName = Token.removeQuotes(rs.getString("COLUMN_NAME"));
							
							// Columns named with the SYS_NC prefix get no LOB storage.
							if (columnName.startsWith("SYS_NC")) {
								continue;
							}

							String name = rs.getString("SEGMENT_NAME");

							// A dotted column name is skipped only when its segment name is
							// system-generated with the SYS_LOB prefix. Dotted columns with named
							// segments are kept.
							if(columnName.indexOf('.') > -1) {
								if (name.startsWith("SYS_LOB")) {
									continue;
								}
							}

							String tsName = rs.getString("TABLESPACE_NAME");
							int chunk = rs.getInt("CHUNK");
							int pctVersion = rs.getInt("PCTVERSION");

							// Stays empty before v11g, so the SecureFile branch and the
							// FILESYSTEM_LIKE_LOGGING mapping never apply to older designs.
							String securefile = "";

							if(storageDesign instanceof StorageDesignOraclev11g) {
								securefile = rs.getString("SECUREFILE");
							}

							String cache = rs.getString("CACHE");
							String logging = rs.getString("LOGGING");
							String inrow = rs.getString("IN_ROW");
	
							LobStorageOracle lobStorage = storageDesign.getLobStorageSet().createLobStorage();
							lobStorage.setName(name);
							// A SYS_LOB segment name is kept only as the object name and is not
							// recorded as an explicit segment name.
							if (!name.startsWith("SYS_LOB")) {
								lobStorage.setLobSegmentName(name);
							}

							lobStorage.setTable(tableProxy);
							lobStorage.setColumn(columnName);
							lobStorage.setChunk(chunk);
							lobStorage.setPCTVersion(pctVersion);
							if (storageDesign instanceof StorageDesignOraclev10g) {
								lobStorage.setFreepools(rs.getInt("FREEPOOLS"));
							}

							if ("YES".equalsIgnoreCase(securefile)) {
								lobStorage.setLobStorageType("SECUREFILE");

								String compression = rs.getString("COMPRESSION");
								// Any compression value other than HIGH, MEDIUM, LOW or NO leaves
								// compression unset. The same holds for deduplication values other
								// than LOB or NO.
								if (compression.equals("HIGH") || compression.equals("MEDIUM") || compression.equals("LOW")) {
									lobStorage.setCompression("YES");
									lobStorage.setCompressionType(compression);
								} else if (compression.equals("NO")) {
									lobStorage.setCompression("NO");
								}

								String deduplication = rs.getString("DEDUPLICATION");
								if (deduplication.equals("LOB")) {
									lobStorage.setDuplication("DEDUPLICATE");
								} else if (deduplication.equals("NO")) {
									lobStorage.setDuplication("KEEP_DUPLICATES");
								}
							}

							// The dictionary value CACHEREADS becomes the two-word "CACHE READS".
							// Every value other than YES or CACHEREADS becomes NOCACHE.
							cache = cache.trim();
							if ("YES".equalsIgnoreCase(cache)) {
								lobStorage.setCache("CACHE");
							} else if ("CACHEREADS".equalsIgnoreCase(cache)) {
								lobStorage.setCache("CACHE READS");
							} else {
								lobStorage.setCache("NOCACHE");
							}

							if ("YES".equalsIgnoreCase(inrow.trim())) {
								lobStorage.setStorageInRow("ENABLE");
							} else {
								lobStorage.setStorageInRow("DISABLE");
							}

							if (tsName != null && !"".equalsIgnoreCase(tsName)) {
								TableSpaceOracle tableSpace = getTablespace(tsName, storageDesign, tableProxy);
								lobStorage.setTableSpace(tableSpace);
							}

							logging = logging.trim();
							// NONE leaves logging unset. For a SecureFile LOB, NO becomes
							// FILESYSTEM_LIKE_LOGGING. Other values are passed through as read.
							if (!"NONE".equalsIgnoreCase(logging)) {
								if ("YES".equalsIgnoreCase(securefile) && "NO".equalsIgnoreCase(logging)) {
									lobStorage.setLogging("FILESYSTEM_LIKE_LOGGING");
								} else {
									lobStorage.setLogging(logging);
								}
							}
						}
					
						rs.close();
					}
				} catch (Exception e) {
					LOGGER.error("MOHTableOracle.setTableLobStorage():", e);
				}
				finally{
					Closeables.close(rs);
				}
			}
		} finally {
			Closeables.close(statement);
		}
	}

	/**
	 * Builds LOB storage from the partition-level default attributes of each partitioned,
	 * non-external table that has LOBs. Rows are read in LOB_NAME order, so objects are created in
	 * that order.
	 */
	private void setTablePartLobStorage(StorageDesignOracle storageDesign, Connection sqlConnection, List dbos) throws Exception {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("SELECT").append(' ');
		buffer.append("COLUMN_NAME").append(',');
		buffer.append("LOB_NAME").append(',');
		buffer.append("DEF_CHUNK").append(',');
		buffer.append("DEF_PCTVERSION").append(',');

		if(storageDesign instanceof StorageDesignOraclev11g) {
			// Only v11g designs select DEF_SECUREFILE.
			buffer.append("DEF_SECUREFILE").append(',').append(' ');
		}

		buffer.append("DEF_CACHE").append(',');
		buffer.append("DEF_IN_ROW").append(',');
		buffer.append("DEF_TABLESPACE_NAME").append(',');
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
		buffer.append(dbaUser ? "dba_part_lobs" : "all_part_lobs").append(' ');
		buffer.append("WHERE").append(' ');
		buffer.append("TABLE_OWNER").append('=').append('?').append(' ');
		buffer.append("AND").append(' ');
		buffer.append("TABLE_NAME").append('=').append('?').append(' ');
		buffer.append("ORDER BY").append(' ');
		buffer.append("LOB_NAME");
		
		String sql = buffer.toString();

		PreparedStatement statement = null;
		
		try {
			Iterator it = dbos.iterator();
			while (it.hasNext()) {
				DBObject dbo = (DBObject) it.next();
				if (dbo.externalTable) {
					continue;
				}

				if (!(dbo.partitioned && dbo.hasLOBs)) {
					continue;
				}

				TableProxyOracle tableProxy = (TableProxyOracle) dbo.getTableProxy();
	
				ResultSet rs = null;
				
				try {
					if (statement == null) {
						statement = sqlConnection.prepareStatement(sql);
					}
	
					statement.setString(1, dbo.getSchema());
					statement.setString(2, tableProxy.getName());

					rs = statement.executeQuery();
				
					if (rs != null) {
						while (rs.next()) {
							String name = rs.getString("LOB_NAME");
							String columnName = rs.getString("COLUMN_NAME");
							int chunk = rs.getInt("DEF_CHUNK");
							int pctVersion = rs.getInt("DEF_PCTVERSION");

							String securefile = "";

							if(storageDesign instanceof StorageDesignOraclev11g) {
								securefile = rs.getString("DEF_SECUREFILE");
							}

							String cache = rs.getString("DEF_CACHE");
							String inrow = rs.getString("DEF_IN_ROW");
							String tsName = rs.getString("DEF_TABLESPACE_NAME");
							String initial_extent = rs.getString("DEF_INITIAL_EXTENT");
							String next_extent = rs.getString("DEF_NEXT_EXTENT");
							String min_extents = rs.getString("DEF_MIN_EXTENTS");
							String max_extents = rs.getString("DEF_MAX_EXTENTS");
							String pctIncrease = rs.getString("DEF_PCT_INCREASE");
							String free_lists = rs.getString("DEF_FREELISTS");
							String freelist_groups = rs.getString("DEF_FREELIST_GROUPS");
							String logging = rs.getString("DEF_LOGGING");
							String bufferPool = rs.getString("DEF_BUFFER_POOL");
	
							LobStorageOracle lobStorage = storageDesign.getLobStorageSet().createLobStorage();
							lobStorage.setName(name);
							if (!name.startsWith("SYS_LOB")) {
								lobStorage.setLobSegmentName(name);
							}

							lobStorage.setTable(tableProxy);
							lobStorage.setColumn(columnName);
							lobStorage.setChunk(chunk);
							lobStorage.setPCTVersion(pctVersion);
							// The SecureFile type is set only on v11g LOB storage objects. Before
							// v11g, securefile is empty anyway.
							if(lobStorage instanceof LobStorageOraclev11g) {
								if ("YES".equalsIgnoreCase(securefile)) {
									lobStorage.setLobStorageType("SECUREFILE");
								} 
							}

							cache = cache.trim();
							if ("YES".equalsIgnoreCase(cache)) {
								lobStorage.setCache("CACHE");
							} else if ("CACHEREADS".equalsIgnoreCase(cache)) {
								lobStorage.setCache("CACHE READS");
							} else {
								lobStorage.setCache("NOCACHE");
							}

							if ("YES".equalsIgnoreCase(inrow.trim())) {
								lobStorage.setStorageInRow("ENABLE");
							} else {
								lobStorage.setStorageInRow("DISABLE");
							}

							if (tsName != null && !"".equalsIgnoreCase(tsName)) {
								TableSpaceOracle tableSpace = getTablespace(tsName, storageDesign, tableProxy);
								lobStorage.setTableSpace(tableSpace);
							}

							// Each storage clause below is set only when the value is non-null,
							// its design setting includes it in DDL, and the value is not DEFAULT.
							// For example, " 65536 " is trimmed and stored as 65536. Text that
							// does not parse is silently ignored and leaves the value unset.
							if (initial_extent != null && lobStorage.getDesign().getSettings().isIncludeInitialExtentInDDL()) {
								if (!"DEFAULT".equalsIgnoreCase(initial_extent.trim())) {
									try {
										long value = Long.parseLong(initial_extent.trim());

										lobStorage.setSCInitialExtent(value);
									} catch (Exception e) {
									}
								}
							}

							if (next_extent != null && lobStorage.getDesign().getSettings().isIncludeNextExtentInDDL()) {
								if (!"DEFAULT".equalsIgnoreCase(next_extent.trim())) {
									try {
										long value = Long.parseLong(next_extent.trim());

										lobStorage.setSCNextExtent(value);
									} catch (Exception e) {
									}
								}
							}

							if (min_extents != null && lobStorage.getDesign().getSettings().isIncludeMinExtentsInDDL()) {
								if (!"DEFAULT".equalsIgnoreCase(min_extents.trim())) {
									try {
										int value = Integer.parseInt(min_extents.trim());

										lobStorage.setSCMinExtents(value);
									} catch (Exception e) {
									}
								}
							}

							if (max_extents != null && lobStorage.getDesign().getSettings().isIncludeMaxExtentsInDDL()) {
								if (!"DEFAULT".equalsIgnoreCase(max_extents.trim())) {
									try {
										int value = Integer.parseInt(max_extents.trim());

										// The value is parsed first, so only integer text reaches
										// setSCMaxExtents. For example, "10" is stored as "10",
										// while any non-integer text is dropped.
										lobStorage.setSCMaxExtents(String.valueOf(value));
									} catch (Exception e) {
									}
								}
							}

							if (pctIncrease != null && lobStorage.getDesign().getSettings().isIncludePctIncreaseInDDL()) {
								if (!"DEFAULT".equalsIgnoreCase(pctIncrease.trim())) {
									try {
										int value = Integer.parseInt(pctIncrease.trim());

										lobStorage.setSCPctIncrease(value);
									} catch (NumberFormatException e) {
									}
								}
							}

							if (free_lists != null && lobStorage.getDesign().getSettings().isIncludeFreeListsInDDL()) {
								if (!"DEFAULT".equalsIgnoreCase(free_lists.trim())) {
									try {
										int value = Integer.parseInt(free_lists.trim());

										lobStorage.setSCFreeLists(value);
									} catch (NumberFormatException e) {
									}
								}
							}

							if (freelist_groups != null && lobStorage.getDesign().getSettings().isIncludeFreeListGroupsInDDL()) {
								if (!"DEFAULT".equalsIgnoreCase(freelist_groups.trim())) {
									try {
										int value = Integer.parseInt(freelist_groups.trim());

										lobStorage.setSCFreelistGroups(value);
									} catch (NumberFormatException e) {
									}
								}
							}

							// Same rule as the non-partitioned LOBs: NONE leaves logging unset,
							// and NO on a SecureFile LOB becomes FILESYSTEM_LIKE_LOGGING.
							logging = logging.trim();
							if (!"NONE".equalsIgnoreCase(logging)) {
								if ("YES".equalsIgnoreCase(securefile) && "NO".equalsIgnoreCase(logging)) {
									lobStorage.setLogging("FILESYSTEM_LIKE_LOGGING");
								} else {
									lobStorage.setLogging(logging);
								}
							}

							// The buffer pool is passed through untrimmed and may be null.
							if(lobStorage.getDesign().getSettings().isIncludeBufferPoolInDDL()) {
								lobStorage.setSCBufferPool(bufferPool);
							}
						}
					
						rs.close();
					}
				} catch (Exception e) {
					LOGGER.error("MOHTableOracle.setTablePartLobStorage():", e);
				}
				finally{
					Closeables.close(rs);
				}
			}
		} finally {
			Closeables.close(statement);
		}
	}
}
