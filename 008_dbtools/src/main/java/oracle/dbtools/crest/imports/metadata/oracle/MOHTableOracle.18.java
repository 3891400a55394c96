package oracle.dbtools.crest.imports.metadata.oracle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.crest.exports.ddl.SQLAnalyzer;
import oracle.dbtools.crest.imports.metadata.AbstractDBMExtractionHandler;
import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.imports.metadata.MOHTable;
import oracle.dbtools.crest.imports.metadata.oracle.v10g.MOHBitmapIndexesv10g;
import oracle.dbtools.crest.model.MaskTemplate;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.storage.ColumnProxy;
import oracle.dbtools.crest.model.design.storage.oracle.SupplementalLogGroup;
import oracle.dbtools.crest.model.design.storage.oracle.TableProxyOracle;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.TableProxyOraclev10g;
import oracle.dbtools.crest.model.design.storage.oracle.v9i.StorageDesignOraclev9i;
import oracle.dbtools.crest.swingui.editor.viewbuilder.SQLNameHelper;
import oracle.dbtools.crest.util.TimeLog;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.options.Settings;
import oracle.dbtools.util.Closeables;

public abstract class MOHTableOracle extends MOHTable {

	private boolean maskTemplatesAdded = false;
	private static final Logger LOGGER = new Logger(MOHTableOracle.class);
	/**
	 * A sorted map of unique keys, cleared at the start of each postGenerateProcessing run.
	 */
	private final Map ukMap = new TreeMap();
	protected boolean dbaUser;
	protected MOHViewOracle viewHandlerOracle;
	protected MOHBitmapIndexesv10g bitmapJoinIndexHandler;

	/**
	 * Reads redaction policy rows for one table into column masking types. Rows for columns not in
	 * the table are ignored, and errors are logged, not rethrown.
	 */
	private void addColumnRedactionPolicies(PreparedStatement column_statement, Table table) throws SQLException {
		ResultSet rs = null;
		try {
			// Parameter 1 is the schema and parameter 2 the table name.
			column_statement.setString(1, table.getSchema());
			column_statement.setString(2, table.getName());
			rs = column_statement.executeQuery();
			if (rs != null) {
				while (rs.next()) {
					String columnName = rs.getString("COLUMN_NAME");
					String functionType = rs.getString("FUNCTION_TYPE");
					String functionParameters = rs.getString("FUNCTION_PARAMETERS");
					String pattern = rs.getString("REGEXP_PATTERN");
					String replaceString = rs.getString("REGEXP_REPLACE_STRING");
					int position = rs.getInt("REGEXP_POSITION");
					int occurrence = rs.getInt("REGEXP_OCCURRENCE");
					String matchParameter = rs.getString("REGEXP_MATCH_PARAMETER");
					// Names from the dictionary view are trimmed before lookup so padding does not
					// stop a match.
					Column column = (Column) table.getElementByName(columnName.trim());
					if (column != null) {
						functionType = functionType.trim();
						// Function types are matched by prefix. NONE maps to the TEST masking
						// type, and unknown types leave the column unchanged.
						if (functionType.startsWith("FULL")) {
							column.setMaskingType("FULL");
						} else if (functionType.startsWith("NONE")) {
							column.setMaskingType("TEST");
						} else if (functionType.startsWith("PARTIAL")) {
							column.setMaskingType("PARTIAL");
							MaskTemplate mt = new MaskTemplate();
							mt.setFunctionType(0);
							maskTemplatesAdded = true;
						} else if (functionType.startsWith("REGEXP")) {
							column.setMaskingType("REGEXP");
							MaskTemplate mt = new MaskTemplate();
							mt.setFunctionType(1);
							if (pattern != null) {
								mt.setPattern(pattern);
							}
							if (replaceString != null) {
								mt.setReplaceString(replaceString);
							}
							// Position and occurrence are always set. getInt gives 0 when the
							// column is SQL NULL.
							mt.setPosition(position);
							mt.setOccurrence(occurrence);
							if (matchParameter != null) {
								mt.setMatchParameter(matchParameter);
							}
							maskTemplatesAdded = true;
						} else if (functionType.startsWith("RANDOM")) {
							column.setMaskingType("RANDOM");
						}
					}
				}
				rs.close();
			}
		} catch (Exception e) {
			LOGGER.error("MOHTableOracle.addColumnRedactionPolicies():", e);
		} finally {
			Closeables.close(rs);
		}
	}

	/**
	 * Maps a column datatype to a mask template data type: 0 for character types, 1 for NUMBER or
	 * INTEGER, 2 for DATE. Any other type, null included, gives 0.
	 */
	private int getMaskTemplateDataType(String datatype) {
		if ("CHAR".equalsIgnoreCase(datatype) || "VARCHAR".equalsIgnoreCase(datatype) || "VARCHAR2".equalsIgnoreCase(datatype)
				|| "NVARCHAR".equalsIgnoreCase(datatype) || "NVARCHAR2".equalsIgnoreCase(datatype)) {
			return 0;
		} else if ("NUMBER".equalsIgnoreCase(datatype) || "INTEGER".equalsIgnoreCase(datatype)) {
			return 1;
		} else if ("DATE".equalsIgnoreCase(datatype)) {
			return 2;
		} else {
			return 0;
		}
	}

	public MOHViewOracle getViewHandlerOracle() {
		return viewHandlerOracle;
	}

	public void setViewHandlerOracle(MOHViewOracle viewHandlerOracle) {
		this.viewHandlerOracle = viewHandlerOracle;
	}
	
	public Map getUkMap() {
		return ukMap;
	}

	/**
	 * Resets the unique-key map, then finishes each table after import.
	 */
	@Override
	public void postGenerateProcessing(Connection sqlConnection) {
		ukMap.clear();
		Iterator it = getRelationalDesign().getTableSet().iterator();

		while (it.hasNext()) {
			Table table = (Table) it.next();
			
			table.removeFK_DuplicatingJoins();
			
			int c = 0;
			table.getElementsCollection().size();
			String sel = table.getUserDefinedSQL();
			// For a materialized query table, each table named in its SQL is recorded as a
			// container name. DUAL is skipped. Unqualified names take the table's own schema, and
			// names are upper-cased.
			if( table.isMaterializedQueryTable() && sel!=null && !sel.isEmpty()) {
				List<SQLAnalyzer.PDescriptor> list = SQLAnalyzer.getTables(sel);
				for(SQLAnalyzer.PDescriptor pd:list) {
					if(!"DUAL".equalsIgnoreCase(pd.name)) {
						SQLNameHelper nh = new SQLNameHelper(true, false);
						if(pd.schema!=null)
							nh.setSchema(pd.schema.toUpperCase());
						else 
							nh.setSchema(table.getSchema());
						nh.setTableName(pd.name.toUpperCase());
						nh.setContainer(true);
						table.getSQLNames().add(nh);
					}
				}
			}
		}
	}
	public List<DBObject> getMViews(Connection conn, List schemas) {
		TimeLog.log("Extract Table begin");

		PreparedStatement statement = null;

		List<DBObject> list = new ArrayList<DBObject>();
		try {
			Settings s = this.getDesign().getSettings();
			DBObject dboNext;

			Iterator it = schemas.iterator();
			while (it.hasNext()) {
				dboNext = (DBObject) it.next();
				if (dboNext.isSelected()) {
					String owner = dboNext.getName();
					List tables = new ArrayList();
					ResultSet rs = null;
					try {
						// Prepared once and reused per schema, paginated when the handler has a
						// positive limit.
						if (statement == null) {
							String sql = "select mview_name, build_mode from ";

							sql += (dbaUser ? "dba_mviews" : "all_mviews") + " where owner = ? order by mview_name";
							int limit = getDbmeHandler().getLimit();
							if (limit > 0) {
								sql = getDbmeHandler().getPaginatedQuery(sql);
							}
							statement = conn.prepareStatement(sql);
						}
						statement.setString(1, owner);
						rs = statement.executeQuery();
						if (rs != null) {
							try {
								while (rs.next()) {
									String name = rs.getString(1);
									String buildMode = rs.getString(2);
									// Every materialized view found is created selected, with its
									// build mode kept for later steps.
									DBObject dboTable = new DBObject(true, name, "TABLE", owner);
									dboTable.buildMode = buildMode;
									list.add(dboTable);
								}
								rs.close();
							} catch (SQLException e) {
								LOGGER.error("MOHTableOracle.getMViews() - rs.next():", e);
							}
						}
					} catch (Exception e) {
						LOGGER.error("MOHTableOracle.getMViews():", e);
					} finally {
						Closeables.close(rs);
					}
				}
			}
		} finally {
			Closeables.close(statement);
		}

		TimeLog.log("Extract Table end");
		return list;
	}

	public List getTables(Connection sqlConnection, List schemas) throws Exception {
		TimeLog.log("Extract Table begin");

		PreparedStatement statement = null;
		PreparedStatement statement_ext = null;

		List list = new ArrayList();
		try {
			Settings s = this.getDesign().getSettings();
			DBObject dboNext;
			boolean mvs = s.isImportMViews();
			// excludes materialized views other than prebuilt ones
			String mvCheck = " AND NOT EXISTS ("
					+ "   SELECT     1"
					+ "   FROM     "+(dbaUser ? "dba_mviews" : "all_mviews")+" b"
					+ "   WHERE     a.owner       = b.owner"
					+ "   AND a.TABLE_NAME=b.MVIEW_NAME"
					+ "   AND build_mode <> 'PREBUILT' )"
					; 
			Iterator it = schemas.iterator();
			while (it.hasNext()) {
				dboNext = (DBObject) it.next();
				if (dboNext.isSelected()) {
					String owner = dboNext.getName();
					List tables = new ArrayList();
					ResultSet rs = null;
					ResultSet rs_ext = null;
					try {
						// The statement is prepared once, for the first selected schema, and
						// reused for later schemas with only the owner rebound.
						if (statement == null) {
							String filterCondition = null;
							filterCondition = getFilterConditionOracle("TABLE_NAME");
					
							StringBuffer buffer = new StringBuffer();
							buffer.append("SELECT").append(' ');
							buffer.append("TABLE_NAME").append(' ').append(',');
							buffer.append("TABLE_TYPE").append(' ').append(',');
							buffer.append("TABLE_TYPE_OWNER").append(' ').append(',');
							buffer.append("PARTITIONED").append(' ').append(',');
							buffer.append("IOT_TYPE").append(' ').append(',');
							buffer.append("TEMPORARY").append(' ');
							buffer.append("FROM").append(' ');
							buffer.append(dbaUser ? "dba_all_tables" : "all_all_tables").append(' ').append("a").append(' ');
							// Keeps only rows with no IOT_NAME whose IOT_TYPE is null or 'IOT',
							// and drops nested tables.
							buffer.append("WHERE").append(' ').append("IOT_NAME").append(' ').append("IS").append(' ').append("NULL").append(' ');
							buffer.append("AND").append(' ').append('(');
							buffer.append("IOT_TYPE").append(' ').append("IS").append(' ').append("NULL").append(' ');
							buffer.append("OR").append(' ').append("IOT_TYPE").append('=').append("'IOT'");
							buffer.append(')').append(' ');
							buffer.append("AND").append(' ').append("NESTED").append('=').append('\'').append("NO").append('\'').append(' ');
							buffer.append("AND").append(' ').append("a.").append("OWNER").append('=').append('?').append(' ');
							
							// Secondary tables are kept only when the handler asks for them.
							if(!getDbmeHandler().isSecondaryTables()){
								buffer.append("AND").append(' ');
								buffer.append("SECONDARY").append('=').append('\'').append("N").append('\'').append(' ');
							}
							
							// Queue tables are always excluded after the materialized-view check.
							buffer.append(mvCheck);
							
							buffer.append("AND").append(' ').append("NOT").append(' ').append("EXISTS").append(' ').append('(');
							buffer.append("SELECT").append(' ').append('1').append(' ');
							buffer.append("FROM").append(' ');
							buffer.append(dbaUser ? "dba_queue_tables" : "all_queue_tables").append(' ').append("c").append(' ');
							buffer.append("WHERE").append(' ').append("c.").append("OWNER").append('=').append("a.").append("OWNER").append(' ');
							buffer.append("AND").append(' ').append("c.").append("QUEUE_TABLE").append('=').append("a.").append("TABLE_NAME").append(')').append(' ');
							// The optional name filter is added before ORDER BY so pagination sees
							// the filtered, ordered result.
							if(filterCondition!=null) 
								buffer.append("AND").append(' ').append(filterCondition).append(' ');
							buffer.append("ORDER BY").append(' ').append("TABLE_NAME");
							String sql = buffer.toString();
							
							
							int limit = getDbmeHandler().getLimit();
							if (limit > 0) {
								sql = getDbmeHandler().getPaginatedQuery(sql);
							}
							statement = sqlConnection.prepareStatement(sql);
							
							
						}
						statement.setString(1, owner);

						rs = statement.executeQuery();
						if (rs != null) {
							while (rs.next()) {
								String objName = rs.getString("TABLE_NAME");
								String tableTypeOwner = rs.getString("TABLE_TYPE_OWNER");
								String tableType = rs.getString("TABLE_TYPE");
								DBObject dboTable = new DBObject(AbstractDBMExtractionHandler.isAllSelected(), objName,
										"TABLE", owner);
								dboTable.setTypeName(tableType);
								dboTable.setTypeOwner(tableTypeOwner);
								String partitioned = rs.getString("PARTITIONED");
								String iotType = rs.getString("IOT_TYPE");
								if (mvs) {
									String buildMode = rs.getString("BUILD_MODE");
									dboTable.buildMode = buildMode;
								}
								if (iotType != null) {
									dboTable.isIOT = true;
								}
								String temporary = rs.getString("TEMPORARY");
								// PARTITIONED is compared to "YES" but TEMPORARY to "Y", following
								// the values each dictionary column holds.
								if ("YES".equalsIgnoreCase(partitioned.trim())) {
									dboTable.partitioned = true;
								}
								if ("Y".equalsIgnoreCase(temporary.trim())) {
									dboTable.isTemporary = true;
								}
								tables.add(dboTable);

							}
							rs.close();
						}
					} catch (Exception e) {
						LOGGER.error("MOHTableOraclev9i.extract():", e);
					} finally {
						Closeables.close(rs);
					}
					// External tables are found by a second query. Only tables already listed by
					// the first query are retyped, and names are matched exactly, case included.
					if (s.isImportTables()) {
						try {
							if (statement_ext == null) {
								StringBuffer buffer = new StringBuffer();
								buffer.append("SELECT").append(' ');
								buffer.append("TABLE_NAME").append(' ');
								buffer.append("FROM").append(' ');
								buffer.append(dbaUser ? "dba_external_tables" : "all_external_tables").append(' ').append("a").append(' ');
								buffer.append("WHERE").append(' ');

								buffer.append("OWNER").append('=').append('?');
								
								statement_ext = sqlConnection.prepareStatement(buffer.toString());
							}
							statement_ext.setString(1, owner);
							rs_ext = statement_ext.executeQuery();
							if (rs_ext != null) {
								Object tabs[] = tables.toArray();
								while (rs_ext.next()) {
									String objName = rs_ext.getString("TABLE_NAME");
									for (int i = 0; i < tabs.length; i++) {
										DBObject dboTable = (DBObject) tabs[i];
										if (dboTable.getName().equals(objName)) {
											dboTable.setType("EXTERNAL TABLE");
											break;
										}
									}
								}
								rs_ext.close();
							}
						} catch (Exception e) {
							LOGGER.error("MOHTableOraclev9i.extract() external tables:", e);
						} finally {
							Closeables.close(rs_ext);
						}
					}
					list.addAll(tables);
					
				}
			}

		} finally {
			Closeables.close(statement_ext, statement);
		}
		
		TimeLog.log("Extract Table end");
		return list;
	}

	protected void initSupplementalLog(Connection sqlConnection, List dbos) {
		// supplemental log groups are not read for Oracle 9i storage designs
		if(getStorageDesign() instanceof StorageDesignOraclev9i){
			return;
		}
		Map<String, List<String>> tmap = new HashMap<String, List<String>>();
		List<String> schList = new ArrayList<String>();
		PreparedStatement statement = null;
		String incl;
		Map<String, DBObject> nmap = new HashMap<String, DBObject>();

		prepareNameMaps(schList, tmap, nmap, dbos, true);
		Map<String, SLGHelper> map = new HashMap<String, SLGHelper>();
		ResultSet rs = null;
		for (String schema : schList) {
			List<String> list = tmap.get(schema);
			// Above 990 names the chunked form of the IN expression is built with a chunk size of
			// 600. Otherwise a single list is used. Either way there is one bind placeholder per
			// table name after the owner.
			if (list.size() > 990) {
				incl = getInParamExpr(list.size(), "table_name", 600);

			} else {
				incl = getInParamExpr(list.size(), "table_name");
			}
			String viewName = dbaUser ? "DBA_LOG_GROUPS" : "ALL_LOG_GROUPS";
			String colviewName = dbaUser ? "DBA_LOG_GROUP_COLUMNS" : "ALL_LOG_GROUP_COLUMNS";
			String sql = "select table_name, log_group_name,log_group_type,always from " + viewName
					+ " where owner = ? and " + incl;
			PreparedStatement col_st = null;
			try {
				statement = sqlConnection.prepareStatement(sql);
				// The helper map is per schema. Clearing it stops groups from an earlier schema
				// being bound into this schema's column query.
				map.clear();
				String owner = schema;
				rs = null;
				try {
					// Parameter 1 is the owner and table names follow from 2, in list order. Three
					// tables bind parameters 1 to 4, so the order must match the placeholders made
					// by getInParamExpr.
					statement.setString(1, schema);
					int k = 1;
					for (String tname : list) {
						statement.setString(++k, tname);
					}
					rs = statement.executeQuery();
				} catch (Exception e) {
					LOGGER.error("MOHTableOracle.initSupplementalLog():", e);
				}
				if (rs != null) {
					while (rs.next()) {
						String tname = rs.getString(1);
						String grname = rs.getString(2);
						String gtype = rs.getString(3);
						String always = rs.getString(4);
						// The name map is keyed "schema.table", the same key prepareNameMaps was
						// asked to build for this schema.
						DBObject dbo = nmap.get(schema + "." + tname);
						Table table = (Table) dbo.getTable();
						TableProxyOraclev10g tp = (TableProxyOraclev10g) dbo.getTableProxy();
						dbo.getTableProxy();
						// Only USER groups become SupplementalLogGroup objects with their own
						// columns. ALL, PRIMARY, UNIQUE and FOREIGN rows only set flags on the
						// table proxy, and other types are ignored.
						if (gtype.startsWith("USER")) {
							SupplementalLogGroup sg = new SupplementalLogGroup(tp.getStorageDesign());
							sg.setName(grname);
							if ("ALWAYS".equalsIgnoreCase(always)) {
								sg.setCondition("ALWAYS");
							}
							SLGHelper sh = new SLGHelper();
							sh.tp = tp;
							sh.sg = sg;
							// Column rows are matched back through this key, so it must equal the
							// "schema.table.group" key built in the column loop. A row whose key
							// finds no helper is skipped.
							map.put(tp.getLongName() + "." + sg.getName(), sh);
							tp.getLoggingGroups().add(sg);
						} else if (gtype.startsWith("ALL")) {
							tp.setSupplementalLogALL(true);
						} else if (gtype.startsWith("PRIMARY")) {
							tp.setSupplementalLogPK(true);
						} else if (gtype.startsWith("UNIQUE")) {
							tp.setSupplementalLogUK(true);
						} else if (gtype.startsWith("FOREIGN")) {
							tp.setSupplementalLogFK(true);
						}

					}
					rs.close();
				}
			} catch (Exception e) {
				LOGGER.error("MOHTableOracle.initSupplementalLog():", e);
				e.printStackTrace();
			} finally {
				Closeables.close(rs, statement);
			}
			// The column query runs only when this schema has at least one USER group.
			if (map.size() > 0) {
				incl = getInParamExprTwoNames(map.values().size());
				String col_sql = "select table_name, log_group_name,column_name, logging_property, position "
						+ " from " + colviewName
						+ " where owner = ? and (table_name, log_group_name) in " + incl;
				rs = null;
				try {
					col_st = sqlConnection.prepareStatement(col_sql);
					col_st.setString(1, schema);
					// The owner is parameter 1, then each group binds a (table, group) pair. Three
					// groups use 7 parameters in the order of map.values(), which must match the
					// pairs made by getInParamExprTwoNames.
					int k = 1;
					for (SLGHelper sg : map.values()) {
						col_st.setString(++k, sg.tp.getName());
						col_st.setString(++k, sg.sg.getName());
					}
					rs = col_st.executeQuery();
				} catch (Exception e) {
					LOGGER.error("MOHTableOracle.initSupplementalLog():", e);
				}
				if (rs != null) {
					try {
						while (rs.next()) {
							String tname = rs.getString(1);
							String grname = rs.getString(2);
							SLGHelper sgh = map.get(schema + "." + tname + "." + grname);
							SupplementalLogGroup sg = null;
							TableProxyOracle tp = null;
							if (sgh != null) {
								sg = sgh.sg;
								tp = sgh.tp;
							}
							if (sg != null) {
								String cname = rs.getString(3);
								String log = rs.getString(4);
								ColumnProxy column = tp.getColumnProxyByName(cname);
								if (column != null) {
									String id = column.getObjectID();
									String ids = sg.getColumns();
									String idsnl = sg.getColumnsNoLog();

									if (ids == null) {
										ids = "";
									}
									if (idsnl == null) {
										idsnl = "";
									}
									// Columns marked NO LOG go to a separate list. Both lists hold
									// column object IDs joined by commas, for example "a", then
									// "a,b" after the next row.
									if (log.startsWith("NO LOG")) {
										if (idsnl.isEmpty()) {
											idsnl = id;
										} else {
											idsnl += "," + id;
										}
									} else {
										if (ids.isEmpty()) {
											ids = id;
										} else {
											ids += "," + id;
										}
									}
									sg.setColumns(ids);
									sg.setColumnsNoLog(idsnl);
								}
							}
						}
						rs.close();
					} catch (SQLException e) {
						e.printStackTrace();
					} finally {
						Closeables.close(rs, col_st);
					}
				}
			}
		}

	}

	public MOHBitmapIndexesv10g getBitmapJoinIndexHandler() {
		return bitmapJoinIndexHandler;
	}

	public void setBitmapJoinIndexHandler(MOHBitmapIndexesv10g bitmapJoinIndexHandler) {
		this.bitmapJoinIndexHandler = bitmapJoinIndexHandler;
	}

	/**
	 * Gives a pair of names, as used for each (table, group) pair in the log-group column lookup.
	 */
	interface TwoNames {
		String getName1();

		String getName2();
	}

	/**
	 * Links a table proxy with one of its user log groups while that group's columns are loaded.
	 * Either name reads as "" when its object is unset.
	 */
	static class SLGHelper implements TwoNames {
		TableProxyOraclev10g tp;
		SupplementalLogGroup sg;

		@Override
		public String getName1() {
			return tp == null ? "" : tp.getName();
		}

		@Override
		public String getName2() {
			return sg == null ? "" : sg.getName();
		}
	}
}
