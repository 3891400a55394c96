/*
 * Extracts the tables, functions, types and columns that a SQL or PL/SQL text refers to, and
 * returns them as PDescriptor records. Each public entry point lexes the text with
 * LexerToken.parse, fills a fresh Matrix using the shared SqlEarley instance, and builds the parse
 * tree with forest. It then walks the descendant nodes of the root in list order. A node is
 * classified by grammar symbol, and a private parseContentFor helper reads that node's token range
 * by position to fill the name, schema, package, table and alias fields. Repeated tables,
 * functions and types are dropped through maps keyed by PDescriptor.toString(). The column methods
 * also number query blocks with a stack, so that a column can be matched to a table in the same
 * block.
 */
package oracle.dbtools.crest.exports.ddl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import oracle.dbtools.crest.imports.Token;
import oracle.dbtools.crest.model.design.ContainerObject;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.plsql.SqlEarley;

/**
 * Holds no state of its own: every method is static, and each call builds its own token list and
 * Matrix, sharing only the SqlEarley instance returned by getInstance.
 */
public class SQLAnalyzer {

	/**
	 * Type tags stored in PDescriptor.type; toString and the name helpers compare them ignoring
	 * case.
	 */
	public static final String TYPE_TABLE = "table";
	public static final String TYPE_FUNCTION = "function";
	public static final String TYPE_PACKAGE = "package";
	public static final String TYPE_TYPE = "type";
	public static final String TYPE_REF_TYPE = "ref type";
	public static final String TYPE_COLUMN = "column";
	
	/**
	 * Grammar symbol names. The first two entry points match them against the text of a node's
	 * toString, while the column methods turn them into symbol ids with SqlEarley.getSymbol.
	 */
	private static final String t_ref = "table_reference";
	private static final String u_funct = "user_defined_function";
	private static final String dml_table = "aliased_dml_table_expression_clause";
	private static final String function_call = "function_call";
	private static final String prm_spec_type = "prm_spec_unconstrained_type";
	private static String column = "column";
	private static final String q_block = "query_block";
	
	private static final String select_list = "select_list";
	private static final String select_clause = "select_clause";
	private static final String unconstrained_type = "unconstrained_type";
	private static final String prm_spec = "prm_spec";
	/**
	 * The double quotes are part of the string passed to getSymbol for this symbol.
	 */
	private static final String aliased_expr = "\"aliased_expr\"";
	private static final String from_clause = "from_clause";
	private static final String subquery_factoring = "with_clause";
	
	/**
	 * Mutable result record filled by the parseContentFor helpers; which fields get set depends on
	 * type. Unset fields stay null, except type and query_block_id, which start as empty strings.
	 */
	public static class PDescriptor implements Comparable<PDescriptor> {
		public String element; // the content of the token - What you see in the sql
		public String type = "";
		public String schema;
		public String name;
		public String pack;
		public String alias;
		public String table;
		/**
		 * Token index where the node began; getSortValue combines it with the block id.
		 */
		public int start = 0;
		/**
		 * Set by a parser once a leading name token is read, or for functions once a token comes
		 * before the opening parenthesis. Table, function and type collection keeps a descriptor
		 * only when this is true, except that function calls with a package part are also kept.
		 */
		boolean valid = false;
		/**
		 * Decimal block number from the column methods' counter, which starts at 10 for text
		 * outside any query block. getSortValue parses it, so it must hold digits before the
		 * descriptor is sorted or compared.
		 */
		public String query_block_id = "";
		/**
		 * True when the column's parent node contains the condition symbol;
		 * getFirstColumnNamesAndTables drops such entries.
		 */
		public boolean condition = false;
		/**
		 * True when the body of an aliased expression contains a scalar subquery expression.
		 */
		public boolean queryExpression = false;
		/**
		 * Source text of an aliased expression that is not a single column; null for plain
		 * columns.
		 */
		public String expression;

		/**
		 * Orders first by block, then by token position. Block 11 at token 42 gives 11 * 100000 +
		 * 42 = 1100042. A position of 100000 or more would spill into the next block's range.
		 */
		int getSortValue() {
			return (Integer.valueOf(query_block_id).intValue() * 100_000) + start; 
		}
		
		/**
		 * Serves as the de-duplication key, so descriptors with the same parts collide. Null parts
		 * print as "null" before uppercasing: a table EMP with alias E and no schema gives
		 * "NULL..EMP--E". Columns use the form schema.table.name.alias -- element, and any other
		 * type gives schema.pack.name.
		 */
		public String toString() {
			StringBuffer sb = new StringBuffer();
			if (TYPE_COLUMN.equalsIgnoreCase(type)) {
				sb.append(schema).append(".").append(table).append(".").append(name).append(".").append(alias + " -- ").append(this.element);
			} else if (TYPE_TABLE.equalsIgnoreCase(type)) {
				sb.append(schema).append(".").append(".").append(name).append("--").append(alias);
			} else {
				sb.append(schema).append(".").append(pack).append(".").append(name);
			}
				
			return sb.toString().toUpperCase();
		}

		/**
		 * Returns "schema." followed by the table for a column, skipping null parts; for any other
		 * type it returns an empty string.
		 */
		public String getColumnPrefix() {
			StringBuffer sb = new StringBuffer();
			if (TYPE_COLUMN.equalsIgnoreCase(type)) {
				if (schema != null) {
					sb.append(schema).append(".");
				}
				if (table != null) {
					sb.append(table);
				}
			}
				
			return sb.toString();
		}

		public String getTableLongName() {
			return getTableLongName(null);
		}
		
		/**
		 * An explicit schema wins over usedSchema. With both null only the name remains, and a
		 * non-table descriptor yields an empty string.
		 */
		public String getTableLongName(String usedSchema) {
			StringBuffer sb = new StringBuffer();
			if (TYPE_TABLE.equalsIgnoreCase(type)) {
				if (schema != null) {
					sb.append(schema).append(".");
				} else if (usedSchema != null) {
					sb.append(usedSchema).append(".");
				}
				if (name != null) {
					sb.append(name);
				}
			}
				
			return sb.toString();
		}
				
		/**
		 * Returns the alias when it is non-empty, otherwise the long name, and null for
		 * non-tables. getTablesAndColumns registers tables under this text so that a column
		 * qualified by the alias can find them.
		 */
		public String getTableIdentifier() {
			if (TYPE_TABLE.equalsIgnoreCase(type)) {
				if (alias != null && !alias.isEmpty()) {
					return alias;
				} else if (name != null) {
					return this.getTableLongName();
				}
			}
			return null;
		}

		/**
		 * Ascending by sort value; Collections.sort in getTablesAndColumns relies on it.
		 */
		@Override
		public int compareTo(PDescriptor pd) {
			int sv1 = this.getSortValue();
			int sv2 = pd.getSortValue();
			if (sv1 < sv2) {
				return -1;
			} else if (sv1 > sv2) {
				return 1;
			}
			
			return 0;
		}
	}
	
	/**
	 * Looks for str among the trimmed pieces of a node's toString split on double spaces. Piece 0
	 * is skipped, so only the later pieces can match.
	 */
	private static boolean hasString(String[] split, String str) {
		for (int i = 1; i < split.length; i++) {
			if (str.equals(split[i].trim())) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Concatenates the contents of the tokens from pn.from up to, but not including, pn.to, with
	 * nothing between them; tokens "A", ".", "ID" give "A.ID". If the range runs past src, a
	 * message is printed and the text gathered so far is returned.
	 */
	private static String getContent(ParseNode pn, List<LexerToken> src) {
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = pn.from; i < pn.to; i++) {
				sb.append(src.get(i).content);
			}
		} catch (IndexOutOfBoundsException io) {
	        System.err.println("src out of sync with parse tree?");
		}
		
		return sb.toString();

	}

	/**
	 * Reads a table reference by token position. Position 0 is the name, a dot at 1 moves it into
	 * schema, position 2 is then the name, and the token after the name is the alias. For the
	 * tokens hr . emp e this gives schema HR, name EMP and an alias taken from e. A leading "("
	 * leaves valid false, and PIVOT ends the scan at any position.
	 */
	private static void parseContentForTable(ParseNode pn, List<LexerToken> src, PDescriptor pd) {
		try {
			int p = 0;
			for (int i = pn.from; i < pn.to; i++) {
				String temp = src.get(i).content;
				if ("PIVOT".equalsIgnoreCase(temp)) break;
				if (p == 0) {
					if (temp.startsWith("(")) {
						break;
					} else {
						if (temp.startsWith("\"")) {
							// Quoted identifiers go through Token.getValBetweenDoubleQuotes
							// instead of being uppercased; unquoted ones use the root locale so
							// the result does not depend on the default locale.
							pd.name = Token.getValBetweenDoubleQuotes(temp);
						}
						else {
							pd.name = temp.toUpperCase(Locale.ROOT);
						}
						pd.valid = true;
					}
				} else if (p == 1) {
					if (".".equals(temp)) {
						pd.schema = pd.name;
						pd.name = null;
					} else {
						// Any token other than a dot right after an unqualified name is taken as
						// the alias and ends the scan.
						pd.alias = Token.getValBetweenDoubleQuotes(temp);
						break;
					}
	
				} else if (p == 2) {
					if (temp.startsWith("\"")) {
						pd.name = Token.getValBetweenDoubleQuotes(temp);
					}
					else {
						pd.name = temp.toUpperCase(Locale.ROOT);
					}
				} else if (p == 3) {
					// Position 3 is the alias of a schema-qualified name; later positions are read
					// but ignored.
					pd.alias = Token.getValBetweenDoubleQuotes(temp);
				}
				p++;
			}
		} catch (IndexOutOfBoundsException io) {
			Logger.error(io);
		}
	}

	/**
	 * Works like the table reader but without uppercasing: a name, an optional dot that moves it
	 * into schema, then the final name, after which the scan stops. A leading "(" leaves valid
	 * false.
	 */
	private static void parseContentForColumn(ParseNode pn, List<LexerToken> src, PDescriptor pd) {
		try {
			int p = 0;
			for (int i = pn.from; i < pn.to; i++) {
				String temp = src.get(i).content;
				if (p == 0) {
					if (temp.startsWith("(")) {
						break;
					} else {
						pd.name = Token.getValBetweenDoubleQuotes(temp);
						pd.valid = true;
					}
				} else if (p == 1) {
					if (".".equals(temp)) {
						pd.schema = pd.name;
						pd.name = null;
					} else {
						break;
					}
				} else if (p == 2) {
					pd.name = Token.getValBetweenDoubleQuotes(temp);
					break;
				}
				p++;
			}
		} catch (IndexOutOfBoundsException io) {
	        System.err.println("src out of sync with parse tree?");
	        io.printStackTrace();
		}
	}

	/**
	 * Splits a column reference of up to three dotted parts plus an optional alias. The position
	 * counter advances only on name tokens, so each dot shifts the parts left. For s . t . c x,
	 * the first dot makes s the table, the second makes s the schema and t the table, then c
	 * becomes the name and x the alias.
	 */
	private static void parseContentForColumnAndAlias(ParseNode pn, List<LexerToken> src, PDescriptor pd) {
		try {
			int p = 0;
			for (int i = pn.from; i < pn.to; i++) {
				String temp = src.get(i).content;
				if (p == 0) {
					if (temp.startsWith("(")) {
						break;
					} else {
						pd.name = Token.getValBetweenDoubleQuotes(temp);
						pd.valid = true;
						p++;
					}
				} else if (p == 1) {
					if (".".equals(temp)) {
						pd.table = pd.name;
						pd.name = null;
					} else {
						pd.name = Token.getValBetweenDoubleQuotes(temp);
						p++;
					}
				} else if (p == 2) {
					if (".".equals(temp)) {
						pd.schema = pd.table;
						pd.table = pd.name;
						pd.name = null;
					} else {
						pd.name = Token.getValBetweenDoubleQuotes(temp);
						p++;
					}
				} else if (p == 3) {
					// AS is skipped only when another token follows it, so a trailing AS is itself
					// taken as the alias.
					if ("AS".equalsIgnoreCase(temp) && i < pn.to - 1) {
						// skip the AS keyword, the alias follows
					} else {
						pd.alias = Token.getValBetweenDoubleQuotes(temp);
						p++;
					}
				}
			}
		} catch (IndexOutOfBoundsException io) {
	        System.err.println("src out of sync with parse tree?");
	        io.printStackTrace();
		}
	}

	/**
	 * Resolves an anchored parameter type such as emp.sal%TYPE or emp%ROWTYPE. Even positions hold
	 * names and odd positions hold dots, shifting earlier names into name and schema. After %,
	 * TYPE keeps the table name and needs at least one dot, so emp.sal%TYPE gives name EMP.
	 * ROWTYPE promotes the last name, so emp%ROWTYPE gives name EMP. Any other token ends the scan
	 * without setting valid.
	 */
	private static void parseContentForParameterSpec(ParseNode pn, List<LexerToken> src, PDescriptor pd) {
		try {
			boolean percentFound = false;
			String colName = null;
			int p = 0;
			for (int i = pn.from; i < pn.to; i++) {
				String temp = src.get(i).content;
				if (percentFound) {
					if (temp.equalsIgnoreCase("TYPE")) {
						if (pd.name != null) {
							pd.valid = true;
						}
						break;
					} else if (temp.equalsIgnoreCase("ROWTYPE")) {
						pd.schema = pd.name;
						pd.name = colName;
						pd.valid = true;
						break;
					}
					
					break;
				}
				if (p == 0) {
					// 0 - Name - must be my parameter
					if (temp.startsWith("\"")) {
						colName = Token.getValBetweenDoubleQuotes(temp);
					} else {
						colName = temp.toUpperCase(Locale.ROOT);
					}
				} else if (p == 2) {
					// 2.1 - Name - Schema or Package or dotted name
					pd.name = colName;
					if (temp.startsWith("\"")) {
						colName = Token.getValBetweenDoubleQuotes(temp);
					} else {
						colName = temp.toUpperCase(Locale.ROOT);
					}
				} else if (p == 4) {
					// 2.2 - Name - Package or Table or Type
					pd.schema = pd.name;
					pd.name = colName;
					colName = Token.getValBetweenDoubleQuotes(temp);
				} else if ("%".equals(temp)) {
					percentFound = true;
				} else if (!".".equals(temp)) {
					break;
				}
				p++;
			}
		} catch (IndexOutOfBoundsException io) {
			Logger.error(io);
		}
	}

	/**
	 * Reads a function name up to its opening parenthesis: a dot at position 1 moves the name into
	 * schema, a dot at 3 moves it into pack, and the token after each dot becomes the name. f(x)
	 * and hr.f(x) reach "(" and are valid. hr.pkg.f(x) stops at the final name with valid false
	 * and pack PKG, which the caller accepts through its pack check.
	 */
	private static void parseContentForFunction(ParseNode pn, List<LexerToken> src, PDescriptor pd) {
		int p = 0;
		try {
			for (int i = pn.from; i < pn.to; i++) {
				String temp = src.get(i).content;
				if (temp.startsWith("(")) {
					pd.valid = (p > 0);
					break;
				}
				if (p == 0) {
					if (temp.startsWith("\"")) {
						pd.name = Token.getValBetweenDoubleQuotes(temp);
					}
					else {
						pd.name = temp.toUpperCase(Locale.ROOT);
					}
				} else if (".".equals(temp)) {
					if (p == 1) {
						pd.schema = pd.name;
						pd.name = null;				
					} else if (p == 3) {
						pd.pack = pd.name;
						pd.name = null;
					}
	
				} else if (p == 2 || p == 4) {
					if (temp.startsWith("\"")) {
						pd.name = Token.getValBetweenDoubleQuotes(temp);
					}
					else {
						pd.name = temp.toUpperCase(Locale.ROOT);
					}
					if (p == 4) break;
				}
				p++;
			}
		} catch (IndexOutOfBoundsException io) {
			Logger.error(io);
		}
		
		return;
	}
	
	//
	// Parses the SQL to get tables, functions and types
	//
	public static List<PDescriptor> getTablesAndFunctions(String sql) {
 		// These maps are created on first use. tmap holds tables, parameter types and field types,
 		// and fmap holds functions; both are keyed by toString.
 		Map tmap = null;
 		Map fmap = null;
 		
		List<PDescriptor> list  = new ArrayList<PDescriptor>();
		// The parser instance is shared, while each call gets its own token list and Matrix.
		SqlEarley earley = SqlEarley.getInstance();
		List<LexerToken> src = LexerToken.parse(sql);
        Matrix matrix = new Matrix(earley);
        try {
		earley.parse(src, matrix);
		// forest may return null, in which case the empty list is returned.
		ParseNode root = earley.forest(src, matrix);
		if (root != null) {
			List<ParseNode> descendants = root.descendants();
			for (ParseNode n : descendants) {
				String tostr = n.toString();
				// Node kinds are read from the text of the node's toString split on double spaces,
				// not from symbol ids.
				String[] split = tostr.split("  ");
				if (split.length > 1) {
					// A table reference or aliased DML target; descriptors without a readable name
					// are not kept.
					if (hasString(split, t_ref) || hasString(split, dml_table)) {
						PDescriptor pd = new PDescriptor();
						pd.type = TYPE_TABLE;
						parseContentForTable(n, src, pd);
						if (pd.valid) {
							String name = pd.toString();
							if (tmap == null) {
								tmap = new HashMap<String, PDescriptor>();
							}
							if (tmap.get(name) == null) {
								list.add(pd);
								tmap.put(name, pd);
							}
						}
					} else if (hasString(split, u_funct) || hasString(split, function_call)) {
						// Because of the else-if chain, a node matching a table symbol is never
						// examined as a function.
						PDescriptor pd = new PDescriptor();
						pd.type = TYPE_FUNCTION;
						parseContentForFunction(n , src, pd);
						// The pack check admits schema.package.function calls, whose parse stops
						// before the parenthesis with valid false.
						if (pd.valid || pd.pack != null) {
							String name = pd.toString();
							if (fmap == null) {
								fmap = new HashMap<String, PDescriptor>();
							}
							if (fmap.get(name) == null) {
								list.add(pd);
								fmap.put(name, pd);
							}
						}
					} else if (split[1].trim().equals(prm_spec_type)) {
						// Unlike the other kinds, this symbol must be exactly the second piece.
						PDescriptor pd = new PDescriptor();
						pd.type = TYPE_TABLE;
						parseContentForParameterSpec(n, src, pd);									
						if (pd.valid) {
							String name = pd.toString();
							if (tmap == null) {
								tmap = new HashMap<String, PDescriptor>();
							}
							if (tmap.get(name) == null) {
								list.add(pd);
								tmap.put(name, pd);
							}						
						}					
					} else if (split[1].trim().equals("adt_field")) {
						// Could be %TYPE or REF type
						List<ParseNode> children = n.descendants();
						// Only the first constrained_type node among the field's descendants is
						// examined, because of the break below.
						for (int i = 0; i < children.size(); i++) {
							ParseNode child = children.get(i); 
							String childStr = child.toString();
							String[] childSplit = childStr.split("  ");
							if (childSplit.length > 1) {
								if (hasString(childSplit, "constrained_type")) {
									ParseNode subNode = child;
									// A REF type starts with the REF keyword, so the referenced
									// type is read from the descendant two places further on in
									// the list.
									String temp = src.get(child.from).content;
									boolean isRef = "REF".equalsIgnoreCase(temp);
									if (isRef && i + 2 < children.size()) {
										subNode = children.get(i + 2);
									}
									
									// A non-REF type is recorded only when it is a dotted name.
									if (isRef || hasString(childSplit, "dotted_name")) {
										PDescriptor pd = new PDescriptor();
										parseContentForTable(subNode, src, pd);
										if (pd.valid) {
											if (isRef) {
												pd.type = TYPE_REF_TYPE;
											} else {
												pd.type = TYPE_TYPE;
											}
											String name = pd.toString();
											if (tmap == null) {
												tmap = new HashMap<String, PDescriptor>();
											}
											if (tmap.get(name) == null) {
												list.add(pd);
												tmap.put(name, pd);
											}						
										}										
									}
									break;
								}
							}
						}
					}
				}
			}
		}
        } catch (StackOverflowError e) {
        	
        }
		
		// If parsing exhausts the stack, the StackOverflowError is caught and whatever was
		// collected by then is returned.
		return list;
	
	}

	/**
	 * Performs the same walk as getTablesAndFunctions, restricted to table references, DML targets
	 * and parameter types; functions and field types are not reported.
	 */
	public static List<PDescriptor> getTables(String sql) {
 		Map tmap = null;
 		Map fmap = null;
 		
		List<PDescriptor> list  = new ArrayList<PDescriptor>();
		SqlEarley earley = SqlEarley.getInstance();
		List<LexerToken> src = LexerToken.parse(sql);
        Matrix matrix = new Matrix(earley);
        
        try {
	        earley.parse(src, matrix);
			ParseNode root = earley.forest(src, matrix);
			if (root != null) {
				List<ParseNode> descendants = root.descendants();
				for (ParseNode n : descendants) {
					String tostr = n.toString();
					String[] split = tostr.split("  ");
					if (split.length > 1) {
						if (hasString(split, t_ref) || hasString(split, dml_table)) {
							PDescriptor pd = new PDescriptor();
							pd.type = TYPE_TABLE;
							parseContentForTable(n, src, pd);
							if (pd.valid) {
								String name = pd.toString();
								if (tmap == null) {
									tmap = new HashMap<String, PDescriptor>();
								}
								if (tmap.get(name) == null) {
									list.add(pd);
									tmap.put(name, pd);
								}
							}
						} else if (split[1].trim().equals(prm_spec_type)) {
							
							PDescriptor pd = new PDescriptor();
							pd.type = TYPE_TABLE;
							parseContentForParameterSpec(n, src, pd);									
							if (pd.valid) {
								String name = pd.toString();
								if (tmap == null) {
									tmap = new HashMap<String, PDescriptor>();
								}
								if (tmap.get(name) == null) {
									list.add(pd);
									tmap.put(name, pd);
								}						
							}					
						}
					}
				}
			}		
	        } catch (StackOverflowError e) {
	        	
	        }

		return list;
	
	}

	/**
	 * Returns the columns and tables of the first query_block node outside any with clause, in
	 * tree order, leaving out columns found in conditions. Each query_block node gets a number,
	 * starting at 11 for the first one met, and only entries numbered 11 survive the filter at the
	 * end.
	 */
	public static List<PDescriptor> getFirstColumnNamesAndTables(String sql) {
 		Map tmap = new HashMap<String, PDescriptor>();
 		Map fmap = null;
 		Map cmap = new HashMap<String, PDescriptor>();
 		Map c2map = new HashMap<String, PDescriptor>();
		Map amap = new HashMap<String, PDescriptor>();
 		List<PDescriptor> alist = new ArrayList<PDescriptor>();
		List<PDescriptor> list  = new ArrayList<PDescriptor>();
		SqlEarley earley = SqlEarley.getInstance();
		List<LexerToken> src = LexerToken.parse(sql);
        Matrix matrix = new Matrix(earley);
        // Symbol ids are looked up once so that nodes can be tested with contains instead of by
        // string matching.
        int table_ref = earley.getSymbol(t_ref);
        int column_ = earley.getSymbol(column);
        int dml_tab = earley.getSymbol(dml_table);
        int param_spec = earley.getSymbol(prm_spec);
        int unconstr_type = earley.getSymbol(unconstrained_type);
        int query_block = earley.getSymbol(q_block);
        int sel_list = earley.getSymbol(select_list);
        int sel_cl = earley.getSymbol(select_clause);
        int al_expr =  earley.getSymbol(aliased_expr);
        int frm_clause = earley.getSymbol(from_clause);
        int subquery_fact_clause = earley.getSymbol(subquery_factoring);
        
        try {
	        earley.parse(src, matrix);
			ParseNode root = earley.forest(src, matrix);
			// Block ids count up from 10, which stands for text outside any query block. The stack
			// stores pairs, pushed as id then end and popped as end then id.
			int count = 10;
			Integer qb = Integer.valueOf(count);
			int qb_end = root != null ? root.to : -1; // Assumes we start with one straight query block
			Stack stack = new Stack();
			stack.push(qb);
			stack.push(Integer.valueOf(qb_end));

			// Nodes starting before either position are skipped: subq_fact_end covers the with
			// clause and nextColumn covers the last aliased expression already handled.
			int subq_fact_end = -1;
			int nextColumn = -1;
			PDescriptor last_col = null;
			// Once set, this flag stays set for the rest of the walk.
			boolean skipColumns = false;
			
			if (root != null) {
				List<ParseNode> descendants = root.descendants();
				for (ParseNode n : descendants) {
					if (n.from < subq_fact_end || n.from < nextColumn) {
						continue;
					}
					// A with clause is skipped as a whole; setting qb_end to its end makes the
					// first node starting there pop one saved pair.
					if (n.contains(subquery_fact_clause)) {
						subq_fact_end = n.to;
						qb_end = n.to;
						continue;
					}
					// Entering a query block saves the current id and end, and makes the block's
					// end the point at which they are restored.
					if (n.contains(query_block)) {
						stack.push(qb);
						stack.push(Integer.valueOf(qb_end));
						count++;
						qb = Integer.valueOf(count);
						qb_end = n.to;
					}
					// A node starting exactly at the block end marks leaving the block; only one
					// pair is popped per node.
					if (n.from == qb_end) {
						qb_end = ((Integer) stack.pop()).intValue();
						qb = (Integer) stack.pop();
					}
					
					String qb_id = String.valueOf(qb);
					// A from clause seen while the id is 10 stops column, select-term and star
					// collection for all later nodes.
					if (n.contains(frm_clause) && "10".equals(qb_id)) {
						skipColumns = true;
					}
					String cont = getContent(n, src);
					ParseNode parent = n.parent();
					if (n.contains(table_ref) || n.contains(dml_tab)) {
						PDescriptor pd = new PDescriptor();
						pd.type = TYPE_TABLE;
						pd.query_block_id = qb_id;
						pd.start = n.from;
						parseContentForTable(n, src, pd);
						if (pd.valid) {
							String name = pd.toString();
							if (tmap == null) {
								tmap = new HashMap<String, PDescriptor>();
							}
							if (tmap.get(name) == null) {
								list.add(pd);
								tmap.put(name, pd);
							}		
							String alias = pd.alias;
							// Without an alias, the table name becomes the lookup key.
							if (alias == null || alias.isEmpty()) {
								alias = pd.name;
							}
							// amap holds two kinds of value: block id plus alias maps to the
							// descriptor, and block id alone maps to that block's tables keyed by
							// toString.
							amap.put(qb_id + alias, pd);
							Map<String,PDescriptor> tables = (Map<String,PDescriptor>) amap.get(qb_id);
							if (tables == null) {
								tables = new HashMap<String, PDescriptor>();
								amap.put(qb_id, tables);
							}
							tables.put(name, pd);
						}
					} else if (!skipColumns && n.contains(column_)) {
						PDescriptor pd = new PDescriptor();
						pd.element = cont;
						pd.type = TYPE_COLUMN;
						pd.query_block_id = qb_id;
						pd.start = n.from;
						parseContentForColumnAndAlias(n, src, pd);
						if (pd.valid) {
							String name = pd.toString();
							// cmap is keyed by block id plus toString, so a later identical column
							// replaces the earlier one there, while the list keeps both.
							cmap.put(qb_id + name, pd);
						}		
						// Such entries are removed by the final filter.
						pd.condition = n.parent().contains("condition");
						// When the column is the body of an aliased expression, the alias is the
						// text after the column's text, minus a leading AS. If the column text is
						// A.ID and the parent's text is A.IDASX, the remainder ASX becomes X.
						if (n.parent().contains(al_expr)) {
							String all_expr = getContent(n.parent(), src);
							if (all_expr.length() > cont.length()) {
								pd.alias = all_expr.substring(cont.length());
								if (pd.alias.toUpperCase().startsWith("AS")) {
									pd.alias = pd.alias.substring(2);
								}
							}
						}
						list.add(pd);
					} else if (n.contains(al_expr)) {
						// Handles an aliased expression that is not itself a column. Its last
						// token is the alias, and nextColumn makes the walk skip its inner nodes
						// so they are not collected again.
						PDescriptor pd = new PDescriptor();
						pd.element = cont;
						pd.type = TYPE_COLUMN;
						pd.query_block_id = qb_id;
						pd.start = n.from;
						String temp = src.get(n.to - 1).content;
						nextColumn = n.to;
						pd.valid = true;
						pd.alias = temp;
						int k = n.to - 1;
						String as = src.get(n.to - 2).content;
						// When AS precedes the alias, the expression ends one token earlier.
						if ("AS".equalsIgnoreCase(as)) {
							k--;
						}
						// locate finds the node for the expression without its alias. For
						// NVL(A.UPDATED, A.CREATED) UPDATED_ON the token before the alias is ")",
						// so k is n.to - 1 and the NVL call is stored as the expression text. A
						// bare column is parsed into its parts instead, and expression is cleared.
						ParseNode pn = n.locate(n.from, k);
						// Can be one column or an expression
						if (pn != null && pn.contains(column_)) {
							parseContentForColumnAndAlias(pn, src, pd);
							pd.expression = null;
						} else if (pn != null) {
							pd.expression = getContent(pn, src);
							pd.queryExpression = pn.contains("scalar_subquery_expression");
						}
						if (pd.valid) {
							String name = pd.toString();
							cmap.put(qb_id + name, pd);
						}		
						list.add(pd);
					} else if (!skipColumns && n.contains("select_term")) {
						// Only a term containing .* is recorded, and only if the parsed name is *;
						// for example, A.* gives table A.
						int st = cont.indexOf(".*");
						if (st > -1) {
							PDescriptor pd = new PDescriptor();
							pd.element = cont;
							pd.type = TYPE_COLUMN;
							pd.query_block_id = qb_id;
							pd.start = n.from;
							parseContentForColumnAndAlias(n, src, pd);
							if ("*".equals(pd.name)) {
								list.add(pd);
							}
						}
					 } else if (!skipColumns && n.contains(sel_list) && "*".equals(cont)) {
						// Handles a select list consisting of * alone.
						PDescriptor pd = new PDescriptor();
						pd.element = cont;
						pd.type = TYPE_COLUMN;
						pd.query_block_id = qb_id;
						pd.start = n.from;
						parseContentForColumnAndAlias(n, src, pd);
						if ("*".equals(pd.name)) {
							list.add(pd);
						}
					} else if (parent != null && parent.contains(param_spec) && n.contains(unconstr_type)) {
						// Parameter types get no block id, so the final filter drops them.
						PDescriptor pd = new PDescriptor();
						pd.type = TYPE_TABLE;
						pd.start = n.from;
						parseContentForParameterSpec(n, src, pd);									
						if (pd.valid) {
							String name = pd.toString();
							if (tmap == null) {
								tmap = new HashMap<String, PDescriptor>();
							}
							if (tmap.get(name) == null) {
								list.add(pd);
								tmap.put(name, pd);
							}						
						}					
					}
				}				
			}
        } catch (StackOverflowError e) {
        	
        }
        
		List<PDescriptor> tlist  = new ArrayList<PDescriptor>();
        // Filter back to result set columns w/o conditions
		for (PDescriptor pd : list) {
			if ("11".equals(pd.query_block_id) && !pd.condition) {
				tlist.add(pd);
			}
		}
				
		return tlist;
	
	}

	/**
	 * Returns the tables and resolved columns of the text, sorted by block and position. schema is
	 * the default for tables without one. containers maps uppercase SCHEMA.NAME or NAME keys to
	 * ContainerObject entries, which decide which table owns an unqualified column. Columns are
	 * gathered per block during the walk and resolved after it.
	 */
	public static List<PDescriptor> getTablesAndColumns(String sql, String schema, Map containers) {
		Map tmap = new HashMap<String, PDescriptor>();
 		Map fmap = null;
 		Map cmap = new HashMap<String, PDescriptor>();
 		Map c2map = new HashMap<String, PDescriptor>();
		Map amap = new HashMap<String, PDescriptor>();
 		List<PDescriptor> alist = new ArrayList<PDescriptor>();
		List<PDescriptor> list  = new ArrayList<PDescriptor>();
		SqlEarley earley = SqlEarley.getInstance();
		List<LexerToken> src = LexerToken.parse(sql);
        Matrix matrix = new Matrix(earley);
        int table_ref = earley.getSymbol(t_ref);
        int column_ = earley.getSymbol(column);
        int dml_tab = earley.getSymbol(dml_table);
        int param_spec = earley.getSymbol(prm_spec);
        int unconstr_type = earley.getSymbol(unconstrained_type);
        int query_block = earley.getSymbol(q_block);
        int al_expr =  earley.getSymbol(aliased_expr);
        int sel_cl = earley.getSymbol(select_clause);
        try {
	        earley.parse(src, matrix);
			ParseNode root = earley.forest(src, matrix);
			int count = 10;
			Integer qb = Integer.valueOf(count);
			int qb_end = root != null ? root.to : -1; // Assumes we start with one straight query block
			Stack stack = new Stack();
			stack.push(qb);
			stack.push(Integer.valueOf(qb_end));
			if (root != null) {
				List<ParseNode> descendants = root.descendants();
				for (ParseNode n : descendants) {
					// Uses the same block numbering as getFirstColumnNamesAndTables, but without
					// the with-clause and aliased-expression skipping.
					if (n.contains(query_block)) {
						stack.push(qb);
						stack.push(Integer.valueOf(qb_end));
						count++;
						qb = Integer.valueOf(count);
						qb_end = n.to;
					}
					if (n.from == qb_end) {
						qb_end = ((Integer) stack.pop()).intValue();
						qb = (Integer) stack.pop();
					}
					String qb_id = String.valueOf(qb);
					ParseNode parent = n.parent();
					if (n.contains(table_ref) || n.contains(dml_tab)) {
						PDescriptor pd = new PDescriptor();
						pd.type = TYPE_TABLE;
						pd.query_block_id = qb_id;
						pd.start = n.from;
						parseContentForTable(n, src, pd);
						if (pd.valid) {
							String name = pd.toString();
							if (tmap == null) {
								tmap = new HashMap<String, PDescriptor>();
							}
							if (tmap.get(name) == null) {
								list.add(pd);
								tmap.put(name, pd);
							}		
							// Tables are registered under block id plus alias or long name, which
							// is how a column qualifier is looked up below.
							String alias = pd.getTableIdentifier();
							amap.put(qb_id + alias, pd);
							Map<String,PDescriptor> tables = (Map<String,PDescriptor>) amap.get(qb_id);
							if (tables == null) {
								tables = new HashMap<String, PDescriptor>();
								amap.put(qb_id, tables);
							}
							tables.put(name, pd);
						}
					} else if (n.contains(column_)) {
						String cont = getContent(n, src);
						
						PDescriptor pd = new PDescriptor();
						pd.element = cont;
						pd.type = TYPE_COLUMN;
						pd.query_block_id = qb_id;
						pd.start = n.from;
						parseContentForColumnAndAlias(n, src, pd);
						// The alias is derived the same way as in getFirstColumnNamesAndTables.
						if (n.parent().contains(al_expr)) {
							String all_expr = getContent(n.parent(), src);
							if (all_expr.length() > cont.length()) {
								pd.alias = all_expr.substring(cont.length());
								if (pd.alias.toUpperCase().startsWith("AS")) {
									pd.alias = pd.alias.substring(2);
								}
							}
						}
						// Columns go only into cmap here; they reach the result in the resolution
						// loop below.
						if (pd.valid) {
							String name = pd.toString();
							cmap.put(qb_id + name, pd);
						}		
						
					} else if (n.contains("select_term")) {
						// select terms are not collected here
					 } else if (parent != null && parent.contains(param_spec) && n.contains(unconstr_type)) {
						PDescriptor pd = new PDescriptor();
						pd.type = TYPE_TABLE;
						pd.query_block_id = qb_id;
						pd.start = n.from;
						parseContentForParameterSpec(n, src, pd);									
						if (pd.valid) {
							String name = pd.toString();
							if (tmap == null) {
								tmap = new HashMap<String, PDescriptor>();
							}
							if (tmap.get(name) == null) {
								list.add(pd);
								tmap.put(name, pd);
							}						
						}					
					}
				}				
				
				// Resolves each collected column in one of three ways and adds it once per
				// toString through c2map. cmap is a HashMap, so the order here is arbitrary; the
				// final sort restores position order.
				Iterator<Map.Entry<String, PDescriptor>> it = cmap.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, PDescriptor> ent = it.next();
					PDescriptor pd = ent.getValue();
					// A fully qualified schema.table.column needs no lookup.
					if (pd.schema != null && !pd.schema.isEmpty() && pd.table != null && !pd.table.isEmpty()) {
						String lname = pd.toString();
						if (c2map.get(lname) == null) {
							c2map.put(lname, pd);
							list.add(pd);
						}
					} else if (pd.table != null && !pd.table.isEmpty()) {
						// The qualifier is matched against the same block's tables, first as
						// written and then uppercased. Column a.id in block 11 tries 11a, then
						// 11A, which finds a table with alias A. A qualifier that names no table
						// of the block leaves the column out.
						PDescriptor td = (PDescriptor) amap.get(pd.query_block_id + pd.table);
						if (td == null) {
							td = (PDescriptor) amap.get(pd.query_block_id + pd.table.toUpperCase(Locale.ROOT));
						}
						if (td != null) {
							// The alias is replaced by the real schema and table name.
							pd.schema = td.schema;
							pd.table = td.name;						
							String lname = pd.toString();
							if (c2map.get(lname) == null) {
								c2map.put(lname, pd);
								list.add(pd);
							}
						}
					} else if (containers != null) {
						// An unqualified column is tried against every table of its block and is
						// added only if one of them owns a matching element.
						List<PDescriptor> tables = new ArrayList<PDescriptor>();
					    Map<String, PDescriptor> map = (Map<String,PDescriptor>) amap.get(pd.query_block_id);
						if (map != null) {
							tables.addAll(map.values());
							if (pd.table == null) {
								resolveContainer(pd, schema, tables, containers);
							}
							if (pd.table != null && !pd.table.isEmpty()) {
								String lname = pd.toString();
								if (c2map.get(lname) == null) {
									c2map.put(lname, pd);
									list.add(pd);
								}
							}
						}
					}
				}
			}		
				
        } catch (StackOverflowError e) {
        	
        }
		
		// Every entry has a numeric block id at this point, as getSortValue requires.
		Collections.sort(list);
		return list;
	
	}
	
	/**
	 * Sets cd.table, and cd.schema when one is known, from the first table in the list whose
	 * container has an element named cd.name. Each table is looked up under its own schema, else
	 * the default schema, else its bare name, all uppercased; EMP with default schema hr is looked
	 * up as HR.EMP.
	 */
	public static void resolveContainer(PDescriptor cd, String schema, List<PDescriptor> tables, Map containers) {
		for (PDescriptor td : tables) {
			String name = td.name;
			String lname = name;
			String usedSchema = null;
			if (td.schema != null && !td.schema.isEmpty()) { 
				usedSchema = td.schema;
				lname = td.schema + "." + name;
			} else if (schema != null && !schema.isEmpty()) {
				usedSchema = schema;
				lname = schema + "." + name;				
			}
			ContainerObject co = (ContainerObject) containers.get(lname.toUpperCase());
			if (co != null) {
				if (co.getElementByName(cd.name) != null) {
					// The bare table name is stored, not its long form.
					cd.table = name;
					if (usedSchema != null) {
						cd.schema = usedSchema;
					}
					break;
				}
			}
		}
	}

	/*
	 * main for testing
	 */
	
	public static void main(String[] args) throws Exception {
		String sql = null;
		sql="  SELECT\r\n"
			+ "    \"CUSTOMER_NAME\", NVL(A.UPDATED, A.CREATED) UPDATED_ON, A.ID\r\n"
			+ "FROM\r\n"
			+ "    EBA_CUST_CUSTOMERS   A, EBA_CUST_CATEGORIES  B, EBA_CUST_STATUS      C, EBA_CUST_GEOGRAPHIES D, EBA_CUST_TYPE        E, EBA_CUST_USE_CASE    F\r\n"
			+ "WHERE\r\n"
			+ "        A.CATEGORY_ID = B.ID (+) AND A.STATUS_ID = C.ID (+) AND A.GEOGRAPHY_ID = D.ID (+) AND A.TYPE_ID = E.ID (+) AND A.USE_CASE_ID = F.ID\r\n"
			+ "        (+) AND ( :P1_SEARCH IS NULL OR INSTR(UPPER(A.CUSTOMER_NAME), UPPER(:P1_SEARCH)) > 0 OR INSTR(UPPER(A.SUMMARY), UPPER(:P1_SEARCH\r\n"
			+ "        )) > 0 ) AND ( NVL(:P1_GEO, 0) = 0 OR :P1_GEO = A.GEOGRAPHY_ID ) AND ( NVL(:P1_COUNTRY, 0) = 0 OR :P1_COUNTRY = A.COUNTRY_ID )\r\n"
			+ "        AND ( NVL(:P1_INDUSTRY, 0) = 0 OR :P1_INDUSTRY = A.INDUSTRY_ID ) AND ( NVL(:P1_CATEGORY, 0) = 0 OR :P1_CATEGORY = A.CATEGORY_ID\r\n"
			+ "        ) AND ( NVL(:P1_STATUS, 0) = 0 OR :P1_STATUS = A.STATUS_ID ) AND ( NVL(:P1_TYPE, 0) = 0 OR :P1_TYPE = A.TYPE_ID ) AND ( NVL(:P1_USE_CASE\r\n"
			+ "        , 0) = 0 OR :P1_USE_CASE = A.USE_CASE_ID ) AND ( :P1_MARQUEE_CUST IS NULL OR :P1_MARQUEE_CUST = A.MARQUEE_CUSTOMER_YN ) AND ( :P1_IMP_PARTNER\r\n"
			+ "        IS NULL OR EXISTS (\r\n"
			+ "        SELECT\r\n"
			+ "            NULL\r\n"
			+ "        FROM\r\n"
			+ "            EBA_CUST_CUST_PARTNER_REF RF\r\n"
			+ "        WHERE\r\n"
			+ "                RF.CUSTOMER_ID = A.ID AND RF.PARTNER_ID = :P1_IMP_PARTNER\r\n"
			+ "    ) ) AND ( :P1_COMPETITOR IS NULL OR EXISTS (\r\n"
			+ "        SELECT\r\n"
			+ "            NULL\r\n"
			+ "        FROM\r\n"
			+ "            EBA_CUST_CUST_COMPETITOR_REF RF\r\n"
			+ "        WHERE\r\n"
			+ "                RF.CUSTOMER_ID = A.ID AND RF.COMPETITOR_ID = :P1_COMPETITOR\r\n"
			+ "    ) ) AND ( :P1_REFERENCEABLE IS NULL OR :P1_REFERENCEABLE = A.REFERENCABLE ) AND ( :P1_SCP_CUST IS NULL OR :P1_SCP_CUST = A.STRATEGIC_CUSTOMER_PROGRAM_YN\r\n"
			+ "    ) AND ( EXISTS (\r\n"
			+ "        SELECT\r\n"
			+ "            1\r\n"
			+ "        FROM\r\n"
			+ "            EBA_CUST_CUSTOMER_REFTYPE_REF R\r\n"
			+ "        WHERE\r\n"
			+ "                R.CUSTOMER_ID = A.ID AND INSTR(':' || :P1_REFERENCE_TYPES || ':', ':' || REFERENCE_TYPE_ID || ':') > 0\r\n"
			+ "    ) OR :P1_REFERENCE_TYPES IS NULL ) AND ( NVL(:P1_PRODUCT, 0) = 0 OR EXISTS (\r\n"
			+ "        SELECT\r\n"
			+ "            1\r\n"
			+ "        FROM\r\n"
			+ "            EBA_CUST_PRODUCT_USES U\r\n"
			+ "        WHERE\r\n"
			+ "                U.CUSTOMER_ID = A.ID AND U.PRODUCT_ID = :P1_PRODUCT\r\n"
			+ "    ) )\r\n"
			+ "ORDER BY\r\n"
			+ "    NVL(A.UPDATED, A.CREATED) DESC";
		

        // The two printed times bracket the getTables call.
        System.out.println("Start " + System.currentTimeMillis());
        // Prints each table descriptor the walk finds in the sample query, once per toString key.
        List<PDescriptor> list = SQLAnalyzer.getTables(sql);
        for (PDescriptor pd : list) {
        	System.out.println(pd.toString());
        }
        System.out.println("Start " + System.currentTimeMillis());

	}
}
