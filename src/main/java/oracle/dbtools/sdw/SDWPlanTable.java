/*
 * Serves POST requests that explain a SQL statement and return its execution plan as a JSON tree.
 * doPost reads the JSON body through parseInput. getExplainPlanJSON then runs EXPLAIN PLAN under a
 * statement id, reads that id's rows back from plan_table and links them into Item nodes by
 * PARENT_ID. It adds derived cost, percentage, name and execution-order properties, prunes
 * low-cost subtrees and serializes the root. The static lists in Item fix which columns are read,
 * the order keys are written in, and which values are emitted as bare numbers. The EXPLAIN step
 * must run before the read on the same injected connection, because both use the one statement id.
 */
package oracle.dbtools.sdw;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReaderFactory;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.crest.servlets.DMWUtil;
import oracle.dbtools.crest.util.GUID;
import oracle.dbtools.crest.util.string.StringUtilities;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.rest.script.SQLDependencies;

/**
 * Bound to the plan_table service path, enabled by the sdw feature and guarded by the named
 * privilege; every request goes through the single connection held in conn.
 */
@Provides
@Dispatches(value = @PathTemplate(name="sdw_services_plan_table", value = "/_sdw/_services/plan_table"))
@EnabledBy(value="feature.sdw")
@RequiresPrivilege(value="oracle.dbtools.auth.privileges.builtin.ResourceModules")
public class SDWPlanTable extends HttpServlet {
    private static final long serialVersionUID = 702962599813011652L;
	final private Connection conn;
    final private Logger log;
    final SQLDependencies sqlDeps;
    public static String CT_TEXT = "text/plain;charset=UTF-8";
    private static final JsonReaderFactory JSON = Json.createReaderFactory(Collections.<String, Object>emptyMap());

    
    /**
     * A null connection makes doPost return without writing anything, and a null logger turns
     * error logging off.
     */
    @Inject
    public SDWPlanTable(final Connection conn, final Logger log,final SQLDependencies sqlDeps) {
        this.conn = conn;
        this.log = log;
        this.sqlDeps = sqlDeps;
    }

    /**
     * Input that is missing, or has no query, gets 400 with a JSON error. A failure while
     * explaining is logged and gets 404 with the exception message as plain text. Otherwise the
     * plan JSON is written with the JSON content type.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
    	try {
	        if (conn == null) return;
 
	        try {
		        response.setContentType(DMWUtil.CT_JSON_UTF8);
		        Inp inp = parseInput(conn,request);

		        if (inp == null || inp.query == null||inp.query.isEmpty()) {
	                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		        	response.getWriter().print("{\"error\":\"missing query\"}");
		        	return;
		        }
		        
		        String res = getExplainPlanJSON(conn,inp.query, inp.statementID, inp.excludeNulls, inp.topLowCostValue, log);
		        response.getWriter().print(res);
		        return;
	        } catch( final Exception e ) {
                if (log != null) {
                    log.log(Level.SEVERE, "Error in processing of explain plan", e);
                }
	        	response.setStatus(HttpServletResponse.SC_NOT_FOUND);
	    		response.setContentType(CT_TEXT);
	    		// A null message makes writeBytes fail inside its own catch, so the body stays
	    		// empty.
	    		writeBytes(response, e.getMessage());
	        }
    	} catch(Throwable e) {
            logError("doPost() - SDWPlanTable", e);
    	}
    }

    /**
     * Writes the string as UTF-8 bytes to the response output stream.
     * @param response the response to which bytes are written
     * @param str the string to write
     */
    public static void writeBytes(HttpServletResponse response, String str) {
            // Every failure here, including a null string, is swallowed, so reporting an error
            // never throws from this method.
            try {
                byte[] b = str.getBytes(StandardCharsets.UTF_8);
                response.getOutputStream().write(b);
            } catch (Throwable x) {
            }
    }

    

    /**
     * Returns null when the body can't be read or has no string query, and doPost turns that into
     * 400.
     */
    public  Inp parseInput(Connection conn, HttpServletRequest request) {
    	InputStream is = null;
        try {
             is = request.getInputStream();
        } catch (IOException e) {
        }
        
	    if( is != null ){
    		try {
		        Inp inp = new Inp();
	            JsonObject jdoc = JSON.createReader(is).readObject();
	            inp.query = jdoc.getString("query");
	            // Only one trailing semicolon is dropped, e.g. "select 1 from dual;" becomes
	            // "select 1 from dual", because the text is appended to EXPLAIN PLAN as it stands.
	            if (inp.query.endsWith(";")) {
	            	inp.query = inp.query.substring(0, inp.query.length()-1);
	            }
	            // Errors in these optional fields are swallowed, so the fields after a failing one
	            // keep their defaults from Inp.
	            try {
	            inp.excludeNulls = jdoc.getBoolean("excludeNulls",true);
	            
	            inp.removeLowCost = jdoc.getBoolean("removeLowCost",false);
	            // The percentage becomes a fraction, e.g. 5 gives 0.05; a JSON null gives 0.
	            int perc = jdoc.isNull("topLowCostPercent") ? 0 : jdoc.getJsonNumber("topLowCostPercent").intValue();
	            inp.topLowCostValue = perc/100.;
	            
	            JsonValue val = jdoc.get("statement_id");
	            if (val!=null)
	            inp.statementID = jdoc.getString("statement_id");
	            } catch( Throwable ee ) {
	            	
	            }
	            // Asking for pruning without a threshold falls back to 1%, so removeLowCostNodes
	            // drops subtrees under a hundredth of the root's CPU cost.
	            if (inp.topLowCostValue==0.0 && inp.removeLowCost) {
	            	inp.topLowCostValue = 0.01;
	            }

	            return inp;
    		} catch( Throwable e ) {
    			logError(" parse of JSON", e);
	            return null;
    		}
	     }
		return null;
    }

    /**
     * Explains the query, reads the plan rows back, builds the node tree and returns the pruned
     * root as JSON text, or "{}" when no root row exists.
     */
    static String getExplainPlanJSON(Connection conn, String query, String statementID, boolean excludeNulls, double topLowCostValue, Logger log) throws Exception {
    	List<Item> list = new ArrayList<Item>();
		try {
			String st_id = statementID;
			// With no id given, the first 29 characters of a new GUID are used. getExplainQuery
			// receives this non-empty id, so the EXPLAIN and the read share it.
			if (st_id == null || st_id.isEmpty()) {
				st_id = new GUID().toString();
				st_id = st_id.substring(0, 29);
			}

			String sql = getExplainQuery(st_id, query);

			try (PreparedStatement ps = conn.prepareStatement(sql);) {
				// handle "?" bindings not specified (don't want to prompt for
				// these)
				ParameterMetaData pm = ps.getParameterMetaData();
				int count = pm.getParameterCount();
				for (int i = 1; i <= count; i++) {
					int t = java.sql.Types.NUMERIC;
					try {
						t = pm.getParameterType(i);
					} catch (Exception e) {
						// ignore as may be missing pv privilege if so it is assumed
						// NUMERIC type
					}
					ps.setNull(i, t);
				}
				ps.executeQuery();
			} 
			
	
			sql = getDataQuery();
			
			Map<String, Item> idmap = new HashMap<String, SDWPlanTable.Item>();
			
			Item top = null;
			
			// Rows arrive root first and then by parent id and position, so each parent's items
			// list below is filled in position order.
			try (PreparedStatement ps = conn.prepareStatement(sql);) {
				ps.setString(1, st_id);
	
                try (ResultSet rs = ps.executeQuery();)  {
                    while (rs.next()) {
                        Item row = new Item();
                        for (String prop : Item.propsList) {
                            String value = null;
                            try {
                                value = getPropertyFromRS( rs, prop );
                            } catch( Exception e ) {
                            }
                            row.props.put(prop, value);
                        }
                        row.id = row.props.get("ID");
                        row.parent_id = row.props.get("PARENT_ID");
                        
                        // A row without a parent is the root; if several exist, the last one read
                        // wins.
                        if (row.parent_id==null) {
                        	top = row;
                        }
                    	list.add(row);
                    	idmap.put(row.id, row);
                    }
                }
            }
			
			// A row whose parent id matches no row stays unlinked and is left out of the output.
			for (Item item:list) {
				if (item.parent_id == null) {
					continue;
				}
				Item row = idmap.get(item.parent_id);
				if (row != null)
					row.items .add(item);
			}
			if (top==null) return "{}";
			List<Item> order = new ArrayList<SDWPlanTable.Item>();
			// The root's summed CPU cost is the base for every percentage and for pruning.
			long max = top.getTotalCpuCost();
			// order receives the nodes in post-order, children before parents, and that sequence
			// is used as the execution order.
			generateAdditionalProperties(top, max, order);
			int c = 0;
			// Each node but the last gets its 1-based position and a link to the next node; e.g.
			// with two leaves and their join, EXECUTION_ORDER runs 1, 2, 3 and the join ends the
			// chain.
			for (int i=0; i < order.size()-1;i++) {
				c = i+1;
				Item item = order.get(i);
				item.huansChild = order.get(c);
				item.addProperty("EXECUTION_ORDER", String.valueOf(c));
				String oper = item.getProperty("operation");
				// For a nested loop with two or more children, the first child keeps a back-link
				// to the loop node.
				if (oper!=null && oper.startsWith("NESTED") && item.items.size()>1) {
					item.items.get(0).nestedLoop = item;
				}
			}
			// The last node, always the root since it is added last, is numbered here because the
			// loop stops one short.
			c = order.size();
			order.get(c-1).addProperty("EXECUTION_ORDER", String.valueOf(c));
			// Pruning runs after the derived values are set, so the nodes that remain still report
			// costs and percentages of the full tree.
			top.removeLowCostNodes(max,topLowCostValue);
			// Output keys follow the column list and then the derived keys.
			List<String> ad_list = new ArrayList<String>(Item.propsList);
			ad_list.addAll(Item.additionalProps);
			return top.toJSONString(excludeNulls, max, ad_list);
		} catch (Exception e) {
			throw e;
		}
    }

    /**
     * The name is upper-cased to match dataTypes. CLOB columns are read whole as text, and any
     * read error, including a NULL CLOB, gives null.
     */
    static String getPropertyFromRS( ResultSet rs, String name ) {
        String prop = name.toUpperCase();
        String dt = Item.dataTypes.get(prop);
        String value = null;

        try {
            if( dt != null && "CLOB".equalsIgnoreCase(dt)) {
                Clob col = rs.getClob(prop);
                return col.getSubString(1, (int)col.length());
            }
            value = rs.getString(prop);

        } catch( Exception e2  ) {
            // ignore.
        }
        return value;
    }

    /**
     * Builds the EXPLAIN PLAN text with the statement appended verbatim after a line break, using
     * the same id fallback as the caller.
     */
    static String getExplainQuery(String statementID, String statement) {
    	String st_id = statementID;
		if (st_id == null || st_id.isEmpty()) {
			st_id = new GUID().toString();
	 		st_id = st_id.substring(0,29);
		}

        // statement_id cannot be bound here, so quotes in it are escaped
        String sql = "EXPLAIN PLAN set statement_id='"+ st_id.replace("'", "''")+"' for \r\n"+statement;
		return sql;
	}

	/**
	 * nvl turns a NULL CPU_COST into 0, so every row carries a number there. Rows come root first,
	 * then by parent id and position.
	 */
	static String getDataQuery() {
		String sql = "select \r\n" +
				"ACCESS_PREDICATES , \r\n"+
				"BYTES , \r\n"+
				"CARDINALITY , \r\n"+
				"COST , \r\n"+
				"nvl(CPU_COST,0) CPU_COST  , \r\n"+
				"DEPTH ,\r\n"+
				"DISTRIBUTION , \r\n"+
				"FILTER_PREDICATES ,\r\n"+
				"ID ,\r\n"+
				"IO_COST ,\r\n"+
				"OBJECT_ALIAS ,\r\n"+
				"OBJECT_INSTANCE , \r\n"+
				"OBJECT_NAME ,\r\n"+
				"OBJECT_NODE , \r\n"+
				"OBJECT_OWNER , \r\n"+
				"OBJECT_TYPE , \r\n"+
				"OPERATION , \r\n"+
				"OPTIMIZER , \r\n"+
				"OPTIONS ,\r\n"+
				"OTHER_TAG ,\r\n"+
				"PARENT_ID ,\r\n"+
				"PARTITION_ID ,\r\n"+
				"PARTITION_START ,\r\n"+
				"PARTITION_STOP ,\r\n"+
				"PLAN_ID , \r\n"+
				"POSITION , \r\n"+
				"PROJECTION ,\r\n"+
                "QBLOCK_NAME ,\r\n"+
                "REMARKS ,\r\n"+
                "SEARCH_COLUMNS ,\r\n"+
                "TEMP_SPACE ,\r\n"+
                "TIME ,\r\n"+
                "TIMESTAMP ,\r\n"+
                "OTHER_XML \r\n"+
                "  from plan_table  where statement_id = ? order by parent_id nulls first,position";
		return sql;
	}
    private void logError(String message, Throwable exception) {
        if (this.log != null) log.log(Level.SEVERE, "SDWPlanTable: " + message, exception);
    }

    /**
     * Parsed request values; these defaults stand when the body omits a field or reading it fails.
     */
    static class Inp {
	    String query;
	    String statementID;
	    boolean excludeNulls = true;
	    boolean removeLowCost = false;
	    double topLowCostValue = 0;
	    
    }
    
    /**
     * One plan row, kept as upper-case column name to string value, plus its children in the tree.
     * The static lists are filled once in the static block and shared by all nodes.
     */
    public static class Item {
    	@Override
		public String toString() {
			return toJSONString(false);
		}
		/**
		 * This order sets both which columns are read from each row and the order of keys in the
		 * JSON.
		 */
		static List<String> propsList = new ArrayList<String>();
    	static List<String> additionalProps = new ArrayList<String>();
    	/**
    	 * Keys typed NUMBER are written without quotes; CLOB marks columns read through getClob.
    	 */
    	static HashMap<String,String> dataTypes = new HashMap<String,String>();
    	String id;
    	String parent_id;
    	Map<String, String> props = new HashMap<String, String>();
    	List< Item> items = new ArrayList<Item>();
    	/**
    	 * Next node in execution order, set in getExplainPlanJSON and followed by
    	 * toHuansJSONString.
    	 */
    	Item huansChild;
    	/**
    	 * The nested-loop node whose first child this node is, if any.
    	 */
    	Item nestedLoop;
    	public void addProperty(String name, String value) {
    		this.props.put(name, value);
    	}
    	/**
    	 * Upper-cases the name, so getProperty("operation") finds OPERATION.
    	 */
    	public String getProperty(String name) {
    		return this.props.get(name.toUpperCase());
    	}
    	/**
    	 * A missing CPU_COST counts as 0, and text that isn't a whole number counts as
    	 * Long.MAX_VALUE.
    	 */
    	public long getPropertyOwnCpuCost() {
     		String str = this.props.get("CPU_COST");
    		if (str == null) return 0;
    		long res = -1;
    		try {
    			res = Long.parseLong(str, 10);
    		} catch( Throwable e) {
    			res = Long.MAX_VALUE;
    		}
    		return res;
    	}
    	/**
    	 * Same rules as getPropertyOwnCpuCost, applied to the derived TOTAL_CPU_COST.
    	 */
    	public long getPropertyTotalCpuCost() {
    		String str = this.props.get("TOTAL_CPU_COST");
    		if (str == null) return 0;
    		long res = -1;
    		try {
    			res = Long.parseLong(str, 10);
    		} catch( Throwable e) {
    			res = Long.MAX_VALUE;
    		}
    		return res;
    		
    	}
    	/**
    	 * Sums own CPU cost over the whole subtree; e.g. a node of 10 with children of 20 and 5
    	 * gives 35.
    	 */
    	public long getTotalCpuCost() {
    		try {
	    		long res = getPropertyOwnCpuCost();
	    		for (Item item: items) {
	    			res += item.getTotalCpuCost();
	    		}
	    		return res;
    		} catch( Throwable e) {
    			return Long.MAX_VALUE;
    		}
    	}
    	/**
    	 * Drops each child whose subtree share of totalCost is below mark and recurses into the
    	 * rest. E.g. with totalCost 1000 and mark 0.05, a subtree of 40 (0.04) goes, while one of
    	 * 60 stays and is checked in turn. The node itself is never removed, and looping over a
    	 * copy lets items change during the loop.
    	 */
    	public void removeLowCostNodes(long totalCost, double mark) {
    		List< Item> copy = new ArrayList<Item>(this.items);
    		
    		for (Item item: copy) {
    			long res = item.getTotalCpuCost();
    			double part = (double)res/totalCost;
    			
    			if (part< mark) {
    				items.remove(item);
    			} else {
    				item.removeLowCostNodes(totalCost, mark);
    			}
    		}
    		
    		
    	}

    	public String toJSONString(boolean excludeNulls) {
    		return toJSONString(excludeNulls,-1);
    	}
    	public String toJSONString(boolean excludeNulls, long total) {
    		return toJSONString(excludeNulls,total, propsList);
    	}
    	/**
    	 * Writes each listed key in list order under its lower-cased name. A missing value is
    	 * skipped or written as null, depending on excludeNulls. PROJECTION becomes an array,
    	 * NUMBER-typed values go unquoted, and the rest are JSON-encoded strings. Children nest
    	 * recursively under "children" with the same settings.
    	 */
    	public String toJSONString(boolean excludeNulls, long total, List<String> list) {
    		String res = "{";
    		boolean first = true;
   			for (String prop: list) {
   				String value = props.get(prop);
   				if (value == null) {
   					if (!excludeNulls) {
   						if (!first) {
   							res+=",";
   						} else {
   							first = false;
   						}
   						res+="\n\"" + prop.toLowerCase() + "\":";
   						res+="null";
   					}
   					continue;
   				}
				if (!first) {
					res+=",";
				} else {
					first = false;
				}
				res+="\n\"" + prop.toLowerCase() + "\":";
				if( "projection".equalsIgnoreCase(prop)) {
					value = transformProjection( value );
					res+=value;
					continue;
				}
				String val = dataTypes.get(prop);
   				if (val!= null && "NUMBER".equalsIgnoreCase(val)) {
   					res+=value;
   					continue;
   				}
				res+="\"" + StringUtilities.encodeAttributeValueJSON(value) + "\"";
			}
   			if (items.size() > 0) {
   				String name = "children";
				if (!first) {
					res+=",";
				} else {
					first = false;
				}

   				res+="\n\"children\":[\n";
   			   boolean ofirst = true;
   				for( Item obj: items ) {
   					if (!ofirst) {
   						res +=",";
   					} else {
   						ofirst = false;
   					}
			   		res += obj.toJSONString(excludeNulls,total,list);
   				}
		   		res+="\n]";
   			}
    		res+="\n}";
    		return res;
    	}
    	/**
    	 * Same key rules as toJSONString, but "children" holds only the next node in execution
    	 * order, so the output is one chain nested from this node to the last one executed.
    	 */
    	public String toHuansJSONString(boolean excludeNulls, long total, List<String> list) {
    		String res = "{";
    		boolean first = true;
   			for (String prop: list) {
   				String value = props.get(prop);
   				if (value == null) {
   					if (!excludeNulls) {
   						if (!first) {
   							res+=",";
   						} else {
   							first = false;
   						}
   						res+="\n\"" + prop.toLowerCase() + "\":";
   						res+="null";
   					}
   					continue;
   				}
				if (!first) {
					res+=",";
				} else {
					first = false;
				}
				res+="\n\"" + prop.toLowerCase() + "\":";
				if( "projection".equalsIgnoreCase(prop)) {
					value = transformProjection( value );
					res+=value;
					continue;
				}
				String val = dataTypes.get(prop);
   				if (val!= null && "NUMBER".equalsIgnoreCase(val)) {
   					res+=value;
   					continue;
   				}
				res+="\"" + StringUtilities.encodeAttributeValueJSON(value) + "\"";
			}
   			if (huansChild != null) {
   				String name = "children";
				if (!first) {
					res+=",";
				} else {
					first = false;
				}

   				res+="\n\"children\":[\n";
			   res += huansChild.toHuansJSONString(excludeNulls,total,list);
		   		res+="\n]";
   			}
    		res+="\n}";
    		return res;
    	}
    	
    	/**
    	 * Turns projection text into a JSON array: a leading parenthesized group becomes the first
    	 * element and the rest is split on ", ". E.g. "(K) A, B" gives ["(K)","A","B"]. Null or
    	 * empty text gives [].
    	 */
    	String transformProjection(String value) {
    		try {
		    	String res = "[";
		    	String keys = null;
		    	String s = value;
		    	boolean first = true;
		    	if( value != null && !value.isEmpty()) {
			    	if (value.charAt(0) == '(') {
			    		int ind = value.indexOf(')');
				    	if (ind >0) {
				    		keys = value.substring(0, ind+1);
				    		s = value.substring(ind + 1).trim();
				    	}
			    	}
			    	if (keys != null) {
			    		first = false;
			    		res += "\"" + keys + "\"";
			    	}
			    	String[] parts = s.split(", ");
			    	
			    	for( String part: parts ) {
						if (!first) {
							res+=",\n";
						} else {
							first = false;
						}
						res+="\"" +StringUtilities.encodeAttributeValueJSON(part)+ "\"";
			    	}
		    	} 
		    	res+="]";
		    	return res;
    		} catch( Exception e ) {
    			// On failure the raw text is quoted as a single string.
    			return "\"" + value + "\"";
    		}
    	}

    	static {
    		propsList.add("ACCESS_PREDICATES"); 
    		propsList.add("BYTES"); 
    		propsList.add("CARDINALITY"); 
    		propsList.add("COST"); 
    		propsList.add("CPU_COST");
    		propsList.add("DEPTH");
    		propsList.add("DISTRIBUTION"); 
    		propsList.add("FILTER_PREDICATES"); 
    		propsList.add("ID");
    		propsList.add("IO_COST");
    		propsList.add("OBJECT_ALIAS");
    		propsList.add("OBJECT_INSTANCE"); 
    		propsList.add("OBJECT_NAME");
    		propsList.add("OBJECT_NODE"); 
    		propsList.add("OBJECT_OWNER"); 
    		propsList.add("OBJECT_TYPE"); 
    		propsList.add("OPERATION"); 
    		propsList.add("OPTIMIZER"); 
    		propsList.add("OPTIONS");
    		propsList.add("OTHER_TAG");
    		propsList.add("PARENT_ID");
    		propsList.add("PARTITION_ID");
    		propsList.add("PARTITION_START");
    		propsList.add("PARTITION_STOP");
    		propsList.add("PLAN_ID"); 
    		propsList.add("POSITION"); 
    		propsList.add("PROJECTION");
    		propsList.add("QBLOCK_NAME");
    		propsList.add("REMARKS");
    		propsList.add("SEARCH_COLUMNS");
    		propsList.add("TEMP_SPACE");
    		propsList.add("TIME");
    		propsList.add("OTHER_XML");
    		
    		// Entries for derived keys such as TOTAL_CPU_COST and EXECUTION_ORDER make those
    		// values unquoted in the output too.
    		dataTypes.put("CPU_COST",  "NUMBER");
    		dataTypes.put("BYTES",  "NUMBER");
    		dataTypes.put("COST",  "NUMBER");

    		dataTypes.put("CARDINALITY",  "NUMBER");
    		dataTypes.put("TOTAL_CPU_COST",      "NUMBER");
    		dataTypes.put("TOTAL_CPU_PCT",  "NUMBER");
    		dataTypes.put("OWN_CPU_PCT",  "NUMBER");
    		dataTypes.put("VALUE",  "NUMBER");
    		dataTypes.put("ID", "NUMBER");
    		dataTypes.put("PARENT_ID", "NUMBER");
    		dataTypes.put("DEPTH", "NUMBER");
    		dataTypes.put("POSITION", "NUMBER");
    		dataTypes.put("IO_COST", "NUMBER");
    		dataTypes.put("PLAN_ID", "NUMBER");
    		dataTypes.put("TIME", "NUMBER");
    		dataTypes.put("EXECUTION_ORDER", "NUMBER");
    		dataTypes.put("OTHER_XML", "CLOB");
    		// Keys set by generateAdditionalProperties and the execution-order loop, written after
    		// the columns.
    		additionalProps.add("NAME");
    		additionalProps.add("VALUE");
    		additionalProps.add("TOTAL_CPU_COST");
    		additionalProps.add("TOTAL_CPU_PCT");
    		additionalProps.add("OWN_CPU_PCT");
    		additionalProps.add("LONG_NAME");
    		additionalProps.add("EXECUTION_ORDER");
    	}
    }

	/**
	 * Sets the derived properties on the node, recurses into its children, then appends the node
	 * to order, which yields post-order.
	 */
	static void generateAdditionalProperties(Item item, long total , List<Item> order) {
		long tcost = item.getTotalCpuCost();
		
		item.addProperty("TOTAL_CPU_COST", String.valueOf(tcost));
		// Percentages need a positive total. The cast truncates to a whole percent, e.g. 333 of
		// 1000 gives 33.3 and then 33.0.
		if (total > 0) {
			double tpct = tcost*100./total;
			tpct = (long)tpct*100/100.;
			item.addProperty("TOTAL_CPU_PCT", String.valueOf(tpct));
			long cpu = item.getPropertyOwnCpuCost();
			double cpct = cpu*100./total;
			cpct = (long)cpct*100/100.;
			item.addProperty("OWN_CPU_PCT", String.valueOf(cpct));
		}
		
		// VALUE repeats the subtree cost.
		item.addProperty("VALUE", String.valueOf(tcost));
		Map<String, String> props = item.props;
		
		// LONG_NAME joins type, owner and name, e.g. TABLE, HR and EMP give "TABLE HR.EMP"; absent
		// parts are left out.
		String lname = "";
		String val = props.get("OBJECT_TYPE");
		if (val!=null) {
			lname = val+" ";
		}
		val = props.get("OBJECT_OWNER");
		if (val!=null) {
			lname += val + ".";
		}
		val = props.get("OBJECT_NAME");
		if (val!=null) {
			lname += val;
		}
		
		String card = props.get("CARDINALITY");
		if( card !=null && !card.isEmpty()){
		    card = "["+card+"]";
		} else {
		    card = "";
		}
	// NAME is the operation, a space, the options and the bracketed cardinality, e.g. "TABLE
	// ACCESS FULL[14]"; a missing OPERATION shows as "null".
	String name = String.valueOf(props.get("OPERATION"))+" "+String.valueOf(props.get("OPTIONS")==null?"": props.get("OPTIONS"))+card;
		
		item.addProperty("NAME", name);
		item.addProperty("LONG_NAME", lname);
		
		for( Item elem: item.items ) {
			generateAdditionalProperties(elem, total,order);
		}
		order.add(item);
	}
}
