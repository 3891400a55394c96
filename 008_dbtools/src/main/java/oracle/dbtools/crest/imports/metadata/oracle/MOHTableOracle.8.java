package oracle.dbtools.crest.imports.metadata.oracle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.StringTokenizer;
import oracle.dbtools.crest.imports.Token;
import oracle.dbtools.crest.imports.metadata.MOHTable;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.Index;
import oracle.dbtools.crest.model.design.relational.SpatialColumnDefObject;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.storage.oracle.BitmapJoinIndexOracle;
import oracle.dbtools.crest.model.design.storage.oracle.IndexProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.SegmentOracle;
import oracle.dbtools.crest.model.design.storage.oracle.StorageDesignOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.TableSpaceOracle;
import oracle.dbtools.crest.model.design.storage.oracle.UserOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.IndexProxyOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.StorageDesignOraclev11g;
import oracle.dbtools.crest.model.design.storage.oracle.v9i.IndexProxyOraclev9i;
import oracle.dbtools.crest.model.design.storage.oracle.v9i.StorageDesignOraclev9i;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.util.Closeables;

public abstract class MOHTableOracle extends MOHTable {

	private static final Logger LOGGER = new Logger(MOHTableOracle.class);

	/**
	 * Carries the spatial lookup statement across calls so it is prepared once. Whoever creates
	 * the holder owns closing it.
	 */
	class PSHolder {
		PreparedStatement indspat_st = null;
	}

	/**
	 * A null or empty name leaves the proxy's tablespace unchanged. An unknown name is created in
	 * the model only for a non-temporary owning table. Otherwise the proxy gets a null tablespace.
	 */
	private void setIndexTableSpace(IndexProxyOracle indexProxy, StorageDesignOracle storageDesign, String tsName) {
    	if (tsName != null && !"".equalsIgnoreCase(tsName)) {
    		TableSpaceOracle tableSpace = (TableSpaceOracle) storageDesign.getTableSpaceSet().getByName(tsName);
    		if (tableSpace == null) {
    			TableProxyOracle tableProxy = (TableProxyOracle)indexProxy.getTableProxy();
    			if (tableProxy != null && tableProxy.getTemporary().equals("NO")) {
        			tableSpace = ( (StorageDesignOracle) getStorageDesign()).getTableSpaceSet().createTableSpace();
        			tableSpace.setName(tsName);
        			stampModelObject(tableSpace, indexProxy, tsName);
    			}
    		}
    		indexProxy.setTableSpace(tableSpace);
    	}
    }

    /**
     * Copies one index row's storage, logging, parallel, visibility, compression and domain-index
     * attributes onto the proxy and, when given, onto the bitmap join index. Spatial indexes are
     * also linked to the table's spatial definitions.
     */
    private void setIndexProperties(Connection sqlConnection, Table table, IndexProxyOracle indexProxy, StorageDesignOracle storageDesign, ResultSet resultSet, PSHolder psh, BitmapJoinIndexOracle bitmapIndex) throws Exception {
    	// A new segment is filled first and then swapped for an equal existing one, so identical
    	// storage clauses share one segment.
    	SegmentOracle segment = storageDesign.getSegmentSet().createSegment();

    	int iniTrans = resultSet.getInt("INI_TRANS");
    	int maxTrans = resultSet.getInt("MAX_TRANS");
    	long initialExtent = resultSet.getLong("INITIAL_EXTENT");
    	long nextExtent = resultSet.getLong("NEXT_EXTENT");
    	// If the MIN_EXTENTS read throws, this sentinel stays and is still passed to
    	// setSCMinExtents when that setting is on.
    	int minExtents = Integer.MAX_VALUE;
    	String maxExtents = "";
    	try {
    		minExtents = resultSet.getInt("MIN_EXTENTS");
    	} catch (Exception e) { LOGGER.error("error in min_extent", e); }
    	try {
    		maxExtents = resultSet.getString("MAX_EXTENTS");
    	} catch (Exception e) { LOGGER.error("error in max_extent", e); }
    	int pctIncrease = resultSet.getInt("PCT_INCREASE");
    	int freeLists = resultSet.getInt("FREELISTS");
    	int freeListGroups = resultSet.getInt("FREELIST_GROUPS");
    	int pctFree = resultSet.getInt("PCT_FREE");
    	String logging = resultSet.getString("LOGGING");

    	String parallel = resultSet.getString("DEGREE");
    	String partitioned = resultSet.getString("PARTITIONED");
    	String bufferPool = resultSet.getString("BUFFER_POOL");

    	String itypeOwner = resultSet.getString("ITYP_OWNER");
    	String itypeName = resultSet.getString("ITYP_NAME");
    	String parameters = resultSet.getString("PARAMETERS");
    	String visibility = "";

    	if (storageDesign instanceof StorageDesignOraclev11g) {
    		visibility = resultSet.getString("VISIBILITY");
    	}
    	
    	// PREFIX_LENGTH is the key-compression prefix count. A NULL leaves compression unset, and
    	// non-numeric text is logged and ignored.
    	String compression = resultSet.getString("PREFIX_LENGTH");
    	if (compression != null) {
    		try {
    			indexProxy.setCompress(Integer.parseInt(compression));
    		} catch (NumberFormatException e) {
                LOGGER.error("MOHTableOracle.setIndexProperties(): Can not parse string value for KeyCompression", e);
            }
    	}

    	// Each storage value is copied only when the design's settings include that clause in DDL,
    	// so excluded clauses stay at the segment defaults.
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
    	// getInt returns 0 for SQL NULL, so the getObject test is what lets an explicit PCT_FREE
    	// of 0 be kept while a NULL with no positive value is skipped.
    	if ((pctFree > 0 || resultSet.getObject("PCT_FREE") != null) && segment.getDesign().getSettings().isIncludePctFreeInDDL()) {
    		segment.setPCTFree(pctFree);
    	}

    	if (logging != null) {
    		indexProxy.setLogging(logging.trim().toUpperCase());
    	}
    	if (bufferPool != null && segment.getDesign().getSettings().isIncludeBufferPoolInDDL()) {
    		segment.setSCBufferPool(bufferPool.trim());
    	}

        // reuse an equal existing segment and drop the newly created one
        SegmentOracle tsegment = storageDesign.getSegmentSet().findEqual(segment);
        if ( tsegment != segment ) {
            segment.remove(true);
        }
        // From here on, segment is the instance that findEqual returned, so the spatial PARAMETERS
        // overrides below change that object, which is the one set on the proxy and the bitmap
        // index.
        segment = tsegment;
        indexProxy.setSegment(segment);
        if (bitmapIndex != null) {
        	bitmapIndex.setSegment(tsegment);
        	bitmapIndex.setLocalPartitioning(partitioned);
        	bitmapIndex.setLogging(logging);
        }

		// A DEGREE of "1" means serial. Any other value, for example "4" or "DEFAULT", turns
		// parallel on and keeps the trimmed text as the degree.
		if ("1".equals(parallel.trim())) {
			indexProxy.setParallel("NO");
		} else {
			indexProxy.setParallel("YES");
			indexProxy.setDegree(parallel.trim());
		}

		// VISIBILITY is read only for v11g designs, so any other design keeps an empty string and
		// never reaches this IndexProxyOraclev10g cast.
		if ("INVISIBLE".equalsIgnoreCase(visibility)) {
			((IndexProxyOraclev10g) indexProxy).setInvisible("YES");
		}
		// Spatial indexes are recognised by the MDSYS.SPATIAL_INDEX index type. Only these resolve
		// a column through all_sdo_index_info.
		if ((itypeOwner != null) && (itypeName != null) && itypeOwner.equalsIgnoreCase("MDSYS") && itypeName.equals("SPATIAL_INDEX")) {
            String name = getSpatialColumnName(sqlConnection, table, indexProxy, psh);
            Index index = indexProxy.getIndex();
            index.setSpatialIndex(true);
            Column spaColumn = (Column)table.getElementByName(name);
            Iterator it = table.getSpatialDefinitions().iterator();
            SpatialColumnDefObject spaColumnDef = null;
            boolean funcind = false;
            // Matching order: by the named column first; otherwise by a definition whose function
            // expression equals the name; otherwise, if the index has an expression, by the first
            // function definition. Function matches set funcind and go to the else branch below.
            if (spaColumn != null) {
                while ( it.hasNext() ) {
                    spaColumnDef = (SpatialColumnDefObject)it.next();
                    if ( spaColumnDef.getSpatialColumn() == spaColumn ) {
                        break;
                    }
                    spaColumnDef = null;
                }
            } else {
                while ( it.hasNext() ) {
                    spaColumnDef = (SpatialColumnDefObject)it.next();
                    if ( spaColumnDef.getFuncExpression().equals(name) ) {
                        funcind = true;
                        break;
                    }
                    spaColumnDef = null;
                }
                if (spaColumnDef == null && index.hasIndexExpression()) {
                    it = table.getSpatialDefinitions().iterator();
                    while ( it.hasNext() ) {
                        spaColumnDef = (SpatialColumnDefObject)it.next();
                        if ( spaColumnDef.isFunction() ) {
                            funcind = true;
                            break;
                        }
                        spaColumnDef = null;
                    }
                }
            }
            // Plain column match. The definition is bound to the index and any function state on
            // it is cleared.
            if (spaColumnDef != null && !funcind) {
                indexProxy.getIndex().setSpatialColumnDefiniton(spaColumnDef);
                spaColumnDef.setSpatialIndex(index);
                if (spaColumn != null) {
                    spaColumnDef.setFunction(false);
                    spaColumnDef.setFuncExpression("");
                    if (indexProxy.getIndex().getElementsCollection().size() == 0) {
                        indexProxy.getIndex().add(spaColumn);
                    }
                } else if (spaColumnDef.isFunction()) {
                    indexProxy.getIndex().setIndexExpression(name);
                }
                if ( spaColumnDef.getSpatialColumn() != null ) {
                    indexProxy.getIndex().add(spaColumnDef.getSpatialColumn());
                }
            } else {
                if (spaColumnDef == null) {
                    spaColumnDef = new SpatialColumnDefObject(table);
                    table.addSpatialDefinition(spaColumnDef);
                }
                spaColumnDef.setSpatialIndex(index);
                if (index.hasIndexExpression()) {
                    index.setSpatialColumnDefiniton(spaColumnDef);
                    if (!spaColumnDef.isFunction()) {
                        spaColumnDef.setFunction(true);
                        spaColumnDef.setFuncExpression(index.getIndexExpression());
                    }
                }
            }
            // PARAMETERS is a space-separated list of name=value pairs, for example
            // "tablespace=USERS layer_gtype=POINT". Newlines are removed first so pairs split
            // across lines still parse. A token without exactly one '=' is ignored.
            if (parameters != null) {
            	// The stripped text also replaces parameters, so setIndexDomainParameters below
            	// stores the newline-free form for spatial indexes.
            	parameters = Token.replaceAll(parameters, "\n", "");
                StringTokenizer tokens = new StringTokenizer(parameters, " ");
                while (tokens.hasMoreTokens()) {
                    String token = tokens.nextToken();
                    String[] param = token.split("=");
                    if (param.length == 2) {
                        String paramName = param[0];
                        String paramValue = param[1];
                        if (!paramValue.equals("")) {
                            if (paramName.equalsIgnoreCase("tablespace")) {
                            	TableSpaceOracle tablespace = (TableSpaceOracle) ( (StorageDesignOracle) getStorageDesign()).getTableSpaceSet().getByName(paramValue);
                            	if (tablespace == null) {
                            		tablespace = storageDesign.getTableSpaceSet().createTableSpace();
                            		tablespace.setName(paramValue);
                                    stampModelObject(tablespace, indexProxy, paramValue);
                            	}
                                indexProxy.setTableSpace(tablespace);
                            } else if (paramName.equalsIgnoreCase("work_tablespace")) {
                                TableSpaceOracle tbSpace = (TableSpaceOracle) ( (StorageDesignOracle) getStorageDesign()).getTableSpaceSet().getByName(paramValue);
                            	if (tbSpace == null) {
                                    tbSpace = storageDesign.getTableSpaceSet().createTableSpace();
                                    tbSpace.setName(paramValue);
                                    stampModelObject(tbSpace, indexProxy, paramValue);
                                }
                            	if (storageDesign instanceof StorageDesignOraclev9i) {
                                	((IndexProxyOraclev9i)indexProxy).setWorkTablespace(tbSpace);
                            	} else {
                                	((IndexProxyOraclev10g)indexProxy).setWorkTablespace(tbSpace);
                            	}
                            } else if (paramName.equalsIgnoreCase("layer_gtype")) {
                                indexProxy.getIndex().setLayerType(paramValue);
                            } else if (paramName.equalsIgnoreCase("sdo_indx_dims")) {
                                try {
                                    indexProxy.getIndex().setDimensionsNumber(Integer.parseInt(paramValue));
                                } catch (NumberFormatException e) {
                                    LOGGER.error("MOHTableOracle.setIndexProperties(): Can not parse string value.", e);
                                }
                            } else if (paramName.equalsIgnoreCase("geodetic")) {
                            	indexProxy.getIndex().setGeodetic("NO");
                            } else if (paramName.equalsIgnoreCase("sdo_non_leaf_tbl") && paramValue.equalsIgnoreCase("TRUE")) {
            					if (storageDesign instanceof StorageDesignOraclev9i) {
                                	((IndexProxyOraclev9i)indexProxy).setNonLeaf("YES");
            					} else {
                                	((IndexProxyOraclev10g)indexProxy).setNonLeaf("YES");
            					}
                            } else {
                            	// These keys override the values taken from the dictionary columns
                            	// above, but only when the matching include setting is on. A bad
                            	// number is logged and the remaining tokens are still processed.
                            	try {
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
                                    LOGGER.error("MOHTableOracle.setIndexProperties(): Can not parse string value.", e);
                                }
                            }
                        }
                    }
                }
            }
        }

		if ((itypeOwner != null) && (itypeName != null)) {
			// The type is stored qualified as owner.name, for example "MDSYS.SPATIAL_INDEX".
			indexProxy.setIndexType(itypeOwner + "." + itypeName);
			if (parameters != null) {
				indexProxy.setIndexDomainParameters(parameters);
			}
		}

		// Any value other than "YES" (case-insensitive) marks the index as not partitioned.
		if ("YES".equalsIgnoreCase(partitioned.trim())) {
			indexProxy.setPartitioned(true);
		} else {
			indexProxy.setPartitioned(false);
		}
    }

    /**
     * Applies the DEF_* defaults, which are the storage settings inherited by partitions. The
     * extent values are read as text because they can be the literal "DEFAULT", which leaves the
     * clause unset.
     */
    private void setDefIndexProperties(IndexProxyOracle indexProxy, StorageDesignOracle storageDesign, ResultSet resultSet) throws SQLException {
    	SegmentOracle segment = storageDesign.getSegmentSet().createSegment();

    	int iniTrans = resultSet.getInt("DEF_INI_TRANS");
    	int maxTrans = resultSet.getInt("DEF_MAX_TRANS");
    	String initialExtent = resultSet.getString("DEF_INITIAL_EXTENT");
    	String nextExtent = resultSet.getString("DEF_NEXT_EXTENT");
    	String minExtents = resultSet.getString("DEF_MIN_EXTENTS");
    	String maxExtents = resultSet.getString("DEF_MAX_EXTENTS");
    	String pctIncrease = resultSet.getString("DEF_PCT_INCREASE");
    	int freeLists = resultSet.getInt("DEF_FREELISTS");
    	int freeListGroups = resultSet.getInt("DEF_FREELIST_GROUPS");
    	int pctFree = resultSet.getInt("DEF_PCT_FREE");
    	String bufferPool = resultSet.getString("DEF_BUFFER_POOL");
    	String logging = resultSet.getString("DEF_LOGGING");
    	if (segment.getDesign().getSettings().isIncludeInitransInDDL()) {
    		segment.setInitrans(iniTrans);
    		segment.setMaxTrans(maxTrans);
    	}
    	// Each parse is guarded on its own, so one bad or null value is only logged and does not
    	// stop the others.
    	try {
        	if (!initialExtent.equals("DEFAULT") && segment.getDesign().getSettings().isIncludeInitialExtentInDDL()) {
        		segment.setSCInitialExtent(Long.parseLong(initialExtent.trim()) );
        	}
    	} catch (Exception e) { LOGGER.error("error in DEF_INITIAL_EXTENT", e); }
    	try {
        	if (!nextExtent.equals("DEFAULT") && segment.getDesign().getSettings().isIncludeNextExtentInDDL()) {
        		segment.setSCNextExtent(Long.parseLong(nextExtent.trim()) );
        	}
    	} catch (Exception e) { LOGGER.error("error in DEF_NEXT_EXTENT", e); }
    	try {
        	if (!minExtents.equals("DEFAULT") && segment.getDesign().getSettings().isIncludeMinExtentsInDDL()) {
        		segment.setSCMinExtents(Integer.parseInt(minExtents.trim()) );
        	}
    	} catch (Exception e) { LOGGER.error("error in DEF_MIN_EXTENTS", e); }
    		// MAX_EXTENTS is kept as text, so it needs no parse, only a null and "DEFAULT" check.
    		if (maxExtents != null && !maxExtents.equals("DEFAULT") && segment.getDesign().getSettings().isIncludeMaxExtentsInDDL()) {
    			segment.setSCMaxExtents(maxExtents.trim());
        	}
    	try {
        	if (!pctIncrease.equals("DEFAULT") && segment.getDesign().getSettings().isIncludePctIncreaseInDDL()) {
        		segment.setSCPctIncrease(Integer.parseInt(pctIncrease.trim()) );
        	}
    	} catch (Exception e) { LOGGER.error("error in DEF_PCT_INCREASE", e); }
    	if (segment.getDesign().getSettings().isIncludeFreeListsInDDL()) {
    		segment.setSCFreeLists(freeLists);
    	}
    	if (segment.getDesign().getSettings().isIncludeFreeListGroupsInDDL()) {
    		segment.setSCFreelistGroups(freeListGroups);
    	}
    	// Same NULL test as in setIndexProperties: getInt gives 0 for a NULL DEF_PCT_FREE, so only
    	// a real column value or a positive number sets PCTFree.
    	if ((pctFree > 0 || resultSet.getObject("DEF_PCT_FREE") != null) && segment.getDesign().getSettings().isIncludePctFreeInDDL()) {
    		segment.setPCTFree(pctFree);
    	}

    	if (bufferPool != null && segment.getDesign().getSettings().isIncludeBufferPoolInDDL()) {
    		segment.setSCBufferPool(bufferPool.trim().toUpperCase());
    	}

    	if (logging != null) {
    		indexProxy.setLogging(logging.trim().toUpperCase());
    	}

        // reuse an equal existing segment and drop the newly created one
        SegmentOracle tsegment = storageDesign.getSegmentSet().findEqual(segment);
        if ( tsegment != segment ) {
            segment.remove(true);
        }
        segment = tsegment;
        indexProxy.setSegment(segment);
	}

    /**
     * Returns the COLUMN_NAME that all_sdo_index_info records for this index. If several rows
     * match, the last one wins. No rows or a query error gives null.
     */
    private String getSpatialColumnName(Connection sqlConnection, Table table, IndexProxyOracle indexProxy, PSHolder psh) throws SQLException {
        if ( psh.indspat_st == null ) {
            StringBuffer sbuff = new StringBuffer();
            sbuff.append("SELECT").append(' ').append("COLUMN_NAME").append(' ');
            sbuff.append("FROM").append(' ').append("all_sdo_index_info").append(' ');
            sbuff.append("WHERE").append(' ').append("SDO_INDEX_OWNER").append('=').append('?').append(' ');
            sbuff.append("AND").append(' ').append("INDEX_NAME").append('=').append('?').append(' ');
            sbuff.append("AND").append(' ').append("TABLE_OWNER").append('=').append('?').append(' ');
            String sql = sbuff.toString();
            psh.indspat_st = sqlConnection.prepareStatement(sql);
        }
        String spaColumnName = null;
        String tableOwner = table.getSchema();
        UserOracle user = indexProxy.getUser();
        // The index owner comes from the proxy's user when one is set, otherwise from the index's
        // schema.
        String indexOwner = user != null ? user.getName() : indexProxy.getIndex().getSchema();
        ResultSet rs = null;
        try {
            psh.indspat_st.setString(1, indexOwner);
            psh.indspat_st.setString(2, indexProxy.getName());
            psh.indspat_st.setString(3, tableOwner);
            rs = psh.indspat_st.executeQuery();
            if (rs != null) {
                while (rs.next()) {
                    spaColumnName = rs.getString("COLUMN_NAME");
                }
                rs.close();
            }
        } catch (Exception e) {
            LOGGER.error("MOHTableOracle.getSpatialColumnName():", e);
        } finally {
        	Closeables.close(rs);
        }
        return spaColumnName;
    }
}
