package oracle.dbtools.crest.imports.metadata.oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import oracle.dbtools.crest.imports.Token;
import oracle.dbtools.crest.imports.metadata.MOHTable;
import oracle.dbtools.crest.model.design.KeyObject;
import oracle.dbtools.crest.model.design.relational.FKContainer;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.relational.TableView;
import oracle.dbtools.crest.model.design.storage.oracle.TableProxyOracle;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.util.Closeables;

public abstract class MOHTableOracle extends MOHTable {
	private static final Logger LOGGER = new Logger(MOHTableOracle.class);

	private final List fkTempList = new ArrayList();
	
	/**
	 * Selects the dba_ dictionary views when true and the all_ views otherwise.
	 */
	protected boolean dbaUser;

	/**
	 * One foreign key row from the constraints view, and columns stays empty until
	 * initConstraintColumns fills it.
	 */
	public static class FKTemp {
		public String name;
		public String UK_Owner;
		public String UK_Name;
		public String delete_rule;
		public List<String> columns = new ArrayList<String>();
		public Table table;
		public TableView view;
		public String status;
		public String deferrable;
		public String deferred;
		public String validated;
		public String rely;
		public String tname;
		// fk owner
		public String owner;
		public boolean onView = false;
		public PK_UK_helper hlp;
	}
	
	static class ConstrHelper {
		String owner;
		String tableName;
		String cname;
		KeyObject key;
		Table table;
		TableProxyOracle tableProxy;
		List<String> columns;
		String deferred;
		String status;
		String deferrable;
		String validated;
		String condition;
	}
	
	public static List<FKTemp> getFKDefinitionsForPK_UK(Connection conn, Map<String, PK_UK_helper> keysMap, boolean dbaUser) {
		String sql =
				"SELECT\n" + 
				"    owner,\n" + 
				"    constraint_name,\n" + 
				"    table_name,\n" + 
				"    r_owner,\n" + 
				"    r_constraint_name,\n" + 
				"    delete_rule,\n" + 
				"    status,\n" + 
				"    deferrable,\n" + 
				"    deferred,\n" + 
				"    validated,\n" + 
				"    rely,\n" + 
				"    view_related\n" + 
				"FROM\n" +
				(dbaUser?"   sys.dba_constraints\n":"   sys.all_constraints\n") + 
				"    where constraint_type = 'R'\n";

		
		List<FKTemp> list = null;
		// One OR'ed (r_owner, r_constraint_name) pair is added per key, and the bind loop below
		// must walk the same number of entries.
		for(int i = 0; i < keysMap.size(); i++) {
			if(i == 0) {
				sql += " and ( ";
				sql += "(r_owner = ? and r_constraint_name =?)";
			} else {
				sql += " or (r_owner = ? and r_constraint_name =?)";
			}
		}				
		sql += " )";
		
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			int k = 1;
			for(PK_UK_helper hlp: keysMap.values()) {					
				ps.setString(k, hlp.owner);
				ps.setString(k+1, hlp.name);
				// Each key takes two placeholders, so pair n binds owner at 2n-1 and name at 2n,
				// in the same order as keysMap.values().
				k++;k++;
			}
			try (ResultSet rs = ps.executeQuery()) {
				if (rs != null) {
					while(rs.next()) {
						FKTemp fk = new FKTemp();
						// The list is created only on the first row, so null afterwards means the
						// query produced no rows.
						if(list == null) {
							list = new ArrayList<FKTemp>();
						}
						list.add(fk);
						fk.owner = rs.getString(1);
						fk.name = rs.getString(2); 
						fk.tname =  rs.getString(3);
						fk.UK_Owner = rs.getString(4);
						fk.UK_Name = rs.getString(5);
						fk.delete_rule = rs.getString(6);
						fk.status = rs.getString(7);
						fk.deferrable = rs.getString(8);
						fk.deferred = rs.getString(9);
						fk.validated = rs.getString(10);
						fk.rely = rs.getString(11);
						// Any non-null view_related value marks the constraint as defined on a
						// view.
						fk.onView = rs.getString(12)!=null;
						// keysMap has to be keyed as "owner.name" for the match to succeed,
						// otherwise hlp stays null.
						fk.hlp = keysMap.get(fk.UK_Owner+"."+fk.UK_Name);
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if(ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
				}
			}
		}
		if(list == null) {
			// No rows means processFKColomns is never called, and callers get the shared empty
			// list.
			return Collections.EMPTY_LIST;
		}
		processFKColomns(conn, list, dbaUser);
		return list;
	}
	
	public String getKey_Providers(Connection conn, String schema) {
		String res = "{\"items\":[";
		PreparedStatement statement = null; 
		ResultSet rs = null;
		try {
			if (statement == null) {
				String sql = "select distinct  table_name,view_related \r\n";
				sql += " from "  + (dbaUser?"dba_constraints":"all_constraints") + " \r\n" ; 
				// Names starting with BIN are left out, and DISTINCT gives one entry per table
				// even when it has several keys.
				sql += " where owner = ? and constraint_type in ('P','U') and not (table_name like 'BIN%')\r\n order by table_name";

				statement = conn.prepareStatement(sql);
			}
			statement.setString(1, schema);
			rs = statement.executeQuery();
			if (rs != null) {
				boolean first =  true;
				try {
					while (rs.next()) {
						String name = rs.getString(1);
						String view_rel = rs.getString(2);
						
						if(first) {
							first = false;
						} else {
							res += ",";
						}
						res += "{\"schema\":\"" + schema + "\",";
						res += "\"name\":\"" + name + "\",";
						String type ="TABLE"; 
						// A non-empty view_related marks the key owner as a VIEW, and all others
						// are reported as TABLE.
						if(view_rel != null && !view_rel.isEmpty()) {
							type="VIEW";
						}
						res += "\"type\":\"" + type + "\"}";
					}
				} catch (SQLException e) {
					LOGGER.error("MOHTableOracle.getMViews() - rs.next():", e);
				}
			}
		} catch (Exception e) {
			LOGGER.error("MOHTableOracle.getMViews():", e);
		} finally {
			Closeables.close(rs);
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					LOGGER.error("MOHTableOracle.getMViews():", e);
				}
			}
		}
		// The closing "]}" is appended even after an error, so the caller gets {"items":[...]}
		// holding the rows read before it.
		res += "]}";
		return res;
	}

	public String getKey_Provider(Connection conn, String schema, String name) {
		String res = "{";
		PreparedStatement statement = null; 
		getDesign().getSettings();
		List<String> list = new ArrayList<String>();
		ResultSet rs = null;
		try {
			if (statement == null) {
				String sql = "select a.constraint_name, column_name \n";
				sql += " from " + (dbaUser?"dba_constraints":"all_constraints") + " a, "  + (dbaUser?"dba_cons_columns":"all_cons_columns") + " b \n" ;
				sql += " where a.owner = ? and a.table_name = ? and  constraint_type in ('P','U') \n and ";
				// Rows of one constraint arrive together, ordered by position, which the grouping
				// on cur relies on.
				sql += "a.owner = b.owner and a.table_name = b.table_name and a.constraint_name = b.constraint_name \n order by constraint_name, position";
				statement = conn.prepareStatement(sql);
			}
			statement.setString(1, schema);
			statement.setString(2, name);
			rs = statement.executeQuery();
			if (rs != null) {
				String cur = "";
				boolean first = true;
				boolean cfirst = true;
				res += "\"schema\":\"" + schema + "\",";
				res += "\"name\":\"" + name + "\",";
				res += "\"keys\": [";
				int count = 0;
				try {
					while (rs.next()) {
						String cname = rs.getString(1);
						String column = rs.getString(2);
						
						// A new constraint name closes the previous group and opens a new
						// {"constraint":..,"columns":[ object.
						if(!cur.equals(cname)) {
							cfirst = true;
							cur = cname;
							if(first) {
								first = false;
							} else {
								res += "]},";
							}
							res += "{\"constraint\":\"" + cname + "\",";
							res += "\"columns\":[";
						}
						if(cfirst) {
							cfirst = false;
						} else {
							res += ",";
						}
						res += "\"" + column + "\"";
						count++;
					}
					// Closes the last columns array and key object, then the keys array, e.g.
					// {"schema":"S","name":"T","keys":
					// [{"constraint":"PK1","columns":["A","B"]}]}.
					if(count > 0) {
						res += "]}]";
					} else {
						res += "]";
					}

				} catch (SQLException e) {
					LOGGER.error("MOHTableOracle.getKey_Provider() - rs.next():", e);
				}
			}
		} catch (Exception e) {
			LOGGER.error("MOHTableOracle.getMViews():", e);
		} finally {
			Closeables.close(rs, statement);
		}
		res += "}";
		return res;
	}
	
	private void initConstraintColumns(Connection sqlConnection, List dbos, Map ukMap, List<FKTemp> fkTempList, List<ConstrHelper> clist) {
		if(fkTempList.size() > 0 || clist.size() > 0) {
			Map<String, List<String>> tmap = new HashMap<String, List<String>>();
			List<String> schList = new ArrayList<String>();
			Map<String, Object> nmap = new HashMap<String, Object>();
			Map<String, List<String>> cmap = new HashMap<String, List<String>>();
			for(FKTemp ft: fkTempList) {
				String schema = ft.owner;
				String name = ft.name;
				nmap.put(schema+"."+name, ft);
				List<String> list = tmap.get(schema);
				if(list == null) {
					list = new ArrayList<String>();
					tmap.put(schema, list);
				}
				list.add(name);
				if(!schList.contains(schema)) {
					schList.add(schema);
				}
			}
			for(ConstrHelper ft: clist) {
				String schema = ft.owner;
				String name = ft.cname;
				// An FK with the same "owner.name" gets replaced here, because the ConstrHelper is
				// put into nmap later.
				nmap.put(schema+"."+name, ft);
				List<String> list = tmap.get(schema);
				if(list == null) {
					list = new ArrayList<String>();
					tmap.put(schema, list);
				}

				list.add(name);
				if(!schList.contains(schema)) {
					schList.add(schema);
				}
			}
			
			
			for(String schema: schList) {
				// only this schema's constraint columns are applied in this pass
				cmap.clear();
				List<String> list = tmap.get(schema);
				String incl;
				// Above 990 names the single IN list would come close to Oracle's 1000-expression
				// limit, so the overload with 600 is used instead.
				if(list.size() > 990) {
					incl = getInParamExpr(list.size(), "CONSTRAINT_NAME", 600);
				} else {
					incl = getInParamExpr(list.size(), "CONSTRAINT_NAME");
				}
				StringBuffer buffer = new StringBuffer();
				buffer.append("SELECT").append(' ');
				buffer.append("OWNER").append(',');
				buffer.append("CONSTRAINT_NAME").append(',');
				buffer.append("COLUMN_NAME").append(' ');
				buffer.append("FROM").append(' ').
				append(dbaUser?"dba_cons_columns":"all_cons_columns").append(' ');
				buffer.append("WHERE").append(' ');

				buffer.append("OWNER").append('=').append('?').append(' ');
				buffer.append(" and " + incl).append(' ');
				
				// Ordering by POSITION keeps each key's columns in their declared order.
				buffer.append("ORDER BY").append(' ').append("OWNER").append(',').append("CONSTRAINT_NAME").append(',').append("POSITION");

				String ncol_sql = buffer.toString();
				PreparedStatement ncol_st = null;
				ResultSet nrs = null;
				try {
					ncol_st = sqlConnection.prepareStatement(ncol_sql);
					ncol_st.setFetchSize(100);
					ncol_st.setString(1, schema);
					int k = 1;
					for(String tname: list) {
						// Index 1 holds the owner, so constraint names bind from 2 up to
						// list.size()+1.
						k++;
						ncol_st.setString(k, tname);
					}
					nrs = ncol_st.executeQuery();
					if(nrs != null) {
						String temp = "";
						while (nrs.next()) {
							String owner = nrs.getString(1);
							String cname = nrs.getString(2);
							String colName = Token.removeQuotes(nrs.getString(3));

							String lname = owner+"."+cname;
						    
							// Uses the same "owner.name" key as nmap, so each column group finds
							// its FKTemp or ConstrHelper.
							List cols = cmap.get(lname);
							if(cols == null) {
								cols = new ArrayList();
								cmap.put(lname, cols);
							}
							cols.add(colName);
						}
						nrs.close();
					}

					for(Map.Entry<String, List<String>> entry: cmap.entrySet()) {
						Object obj = nmap.get(entry.getKey());
						if(obj instanceof FKTemp) {
							((FKTemp) obj).columns.addAll(entry.getValue());
						} else if(obj instanceof ConstrHelper) {
							ConstrHelper ch = ((ConstrHelper) obj);
							FKContainer table = (FKContainer) ch.key.getContainerWithKeyObject();
							if(table != null) {
								// When the columns are rejected, the table is recorded in ukMap
								// under "owner.name" and the key is removed from it.
								boolean valid = initPK_UK_Columns(ch.key, entry.getValue(), ch.cname);
								if(!valid) {
									ukMap.put(entry.getKey(), table);
									ch.key.remove();
								}
							}							
						}
					}
				} catch (Exception e) {
					LOGGER.error("MOHTableOracle.initUK_PK_FK_CHECK_Constraints():", e);
				} finally {
					if(nrs != null) {
						try {
							nrs.close();
						} catch (SQLException e) {
						}
					}
					if(ncol_st != null) {
						try {
							ncol_st.close();
						} catch (SQLException e) {
						}
					}
				}
			}
		}
	}
}
