/*
 * Computes SQL completion candidates for a text and caret offset. It lexes and Earley-parses the
 * text, splices filler into input that does not parse so it can be recognized, and reads the
 * grammar symbols predicted at the caret. Those predictions select keyword, local-variable,
 * column, table, procedure, argument and join-condition suggestions, most of them looked up in
 * dictionary views over a JDBC connection. complete drives every call: it sets the earley and
 * editorOffset fields that predict, topKWsuggestions and getProgram read, so those rely on
 * complete having run first. A compiled pattern program, built once per instance, supplies
 * aliases, local variables and connect commands, and a synonym cache lives as long as the
 * instance.
 */
package oracle.dbtools.app;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.script.ScriptException;

import oracle.arbori.scripting.GlobalMap;
import oracle.dbtools.arbori.MaterializedPredicate;
import oracle.dbtools.arbori.Program;
import oracle.dbtools.insight.BasicTabCol;
import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.Parser;
import oracle.dbtools.parser.RecognizedRule;
import oracle.dbtools.parser.Token;
import oracle.dbtools.parser.mysql.MysqlEarley;
import oracle.dbtools.parser.plsql.SqlEarley;
import oracle.dbtools.parser.plsql.SyntaxError;
import oracle.dbtools.parser.plsql.doc.DocURL;
import oracle.dbtools.parser.plsql.doc.HarvestDoc;
import oracle.dbtools.raptor.newscriptrunner.commands.HiddenParameters;
import oracle.dbtools.raptor.newscriptrunner.commands.net.NetEntries;
import oracle.dbtools.util.Logger;
import oracle.dbtools.util.Messages;
import oracle.dbtools.util.Service;

// SqlCompleter collects keyword and identifier predictions from the parse
// and then joins them with the data dictionary
public class SqlCompleter extends Completer {

	/**
	 * Holds the text of the last recorded function name, for example "pkg.fn", as stored by
	 * lastFunction. complete splits it at its first dot to look up arguments when "arg" is
	 * predicted.
	 */
	public String lastFunctionCallName;

	/**
	 * Terminal escape sequences used when the coloredComplete hidden parameter is "true": color32
	 * wraps the untyped tail of a keyword, color0 surrounds it, and discolor strips all three from
	 * a string.
	 */
	protected static final String color32 = "\u001b[32m";
	protected static final String color1 = "\u001b[1m";
	protected static final String color0 = "\u001b[0m";

	/**
	 * Recognizer replaced on each complete call. predict, topKWsuggestions and inlineRecognized
	 * dereference it, so calling them before complete has run fails with a NullPointerException.
	 */
	Earley earley = null;
	/**
	 * Token index of the caret in the lexed input; -1 until complete sets it. getProgram copies it
	 * into the program's offset and its editorOffset global.
	 */
	public int editorOffset = -1;

	/**
	 * Demo driver: an optional single argument is used as a JDBC URL, and the "!" marker gives the
	 * caret. For "select * !" pos is 9, and after the marker is removed the input is "select * "
	 * with the caret at its end. The second timed call reuses programInstance and the cached
	 * dialect.
	 */
	public static void main(String[] args) throws Exception {
    	Connection conn = null;
		if (1 == args.length) conn = DriverManager.getConnection(args[0]);
		SqlCompleter c = new SqlCompleter(conn);
		String input = "select * !";
		int pos = input.indexOf("!");
		input = input.replace("!", "");
		System.out.println("pos=" + pos);
		long t1 = System.currentTimeMillis();
		CompletionList candidates = c.complete(input, pos);
		System.out.println("offset="+c.editorOffset);
		System.out.println(candidates.toString());
		long t2 = System.currentTimeMillis();
		System.out.println("Time = " + (t2 - t1));
		candidates = c.complete(input, pos);
		long t3 = System.currentTimeMillis();
		System.out.println("Time again = " + (t3 - t2));
	}

	/**
	 * Built lazily by getProgram and kept for the life of the completer, so its program file is
	 * the one chosen by the dialect at first use.
	 */
	IProgram programInstance = null;
	/**
	 * A null connection is allowed: the dialect then defaults to ORACLE, and each dictionary query
	 * method returns an empty list.
	 */
	public SqlCompleter(Connection conn) { _conn = conn; }
	static public enum Dialect { ORACLE, MySQL, H2 };
	/**
	 * Null until the first complete call that manages to read the connection metadata; while it is
	 * null, the symbol-name helpers return the non-MySQL names.
	 */
	Dialect dialect = null; 
	private Connection _conn = null;
	/**
	 * Single access point for the connection used by every dictionary query, so a subclass can
	 * supply its own.
	 */
	public Connection getConnection() throws SQLException {
		return _conn;
	}

	// maximal time in milliseconds to execute a query and return results
	public static int timeout = 5000;

	/**
	 * Starts a thread for each statement that sleeps timeout milliseconds and then cancels that
	 * statement, which bounds how long a dictionary lookup can block the completion. On
	 * SQLException it returns null, so every caller loops on rs != null and treats a failed query
	 * as an empty result.
	 */
	private ResultSet executeQuery(final PreparedStatement stmt) throws SQLException {
		// cancel the statement once the timeout has elapsed
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(SqlCompleter.timeout);
					// This can run after the caller has already closed the statement; whatever
					// cancel throws then is swallowed by the catch below.
					if (stmt != null) stmt.cancel();
				} catch (Exception e1) {}
			}
		}.start();
		try {
			ResultSet ret = stmt.executeQuery();
			return ret;
		} catch (SQLException e) {
			return null;
		}
	}

    /**
     * Returns packed pairs built with Service.lPair; complete reads the X part as the predicted
     * symbol, and topKWsuggestions reads the Y part as its parent. One case is answered directly:
     * when the cell spanning pos-1..pos holds select_list -> '*' with its dot at position 1, the
     * result is only FROM and INTO. For "select *" the tokens are select(0) and *(1), so pos 2
     * looks at cell (1,2). Every other position defers to earley.predict.
     */
    public Set<Long> predict(int pos, Matrix matrix) {
        // select * from a 	=> select_list -> '*'		loop to from
        if (1 < pos) {
            Parser.EarleyCell cell = matrix.get(pos - 1, pos);
            if (cell != null) {
                for (int i = 0; i < cell.size(); i++) {
                    if (cell.getPosition(i) == 1) {
                    	int rule = cell.getRule(i);
                        if (earley.rules[rule].head == earley.getSymbol("select_list") &&
                        			earley.rules[rule].rhs[0] ==earley.getSymbol("'*'")) {
                            Set<Long> predictions = new HashSet<Long>();
                            predictions.add(Service.lPair(earley.getSymbol("'FROM'"), earley.getSymbol("from_clause")));
                            predictions.add(Service.lPair(earley.getSymbol("'INTO'"), earley.getSymbol("into_list")));
                            return predictions;
                        }
                    }
                }
            }
        }
        return earley.predict(pos, matrix);
    }

	/**
	 * These helpers map each grammar symbol complete asks about to its name in the active grammar.
	 * The MySQL grammar uses other names and folds some together: condition and
	 * simple_comparison_condition___1 both become predicate, and table_reference and
	 * dml_table_expression_clause both become tableSource. ORACLE, H2 and a null dialect all use
	 * the first names.
	 */
	String condition() {
		if (dialect==Dialect.MySQL) return "predicate"; else return "condition";
	}
	String simple_comparison_condition___1() {
		if (dialect==Dialect.MySQL) return "predicate"; else return "simple_comparison_condition___1";
	}
	String cmp_op() {
		if (dialect==Dialect.MySQL) return "comparisonOperator"; else return "cmp_op";
	}
	String paren_expr_list() {
		if (dialect==Dialect.MySQL) return "functionCall"; else return "paren_expr_list";
	}
	String expr() {
		if (dialect==Dialect.MySQL) return "expression"; else return "expr";
	}
	String stmt() {
		if (dialect==Dialect.MySQL) return "procedureSqlStatement"; else return "stmt";
	}
	String table_reference() {
		if (dialect==Dialect.MySQL) return "tableSource"; else return "table_reference";
	}
	String dml_table_expression_clause() {
		if (dialect==Dialect.MySQL) return "tableSource"; else return "dml_table_expression_clause";
	}
	String column() {
		if (dialect==Dialect.MySQL) return "fullColumnName"; else return "column";
	}
	String bind_var() {
		if (dialect==Dialect.MySQL) return "mysqlVariable"; else return "bind_var";
	}
	String constrained_type() {
		if (dialect==Dialect.MySQL) return "dataType"; else return "constrained_type";
	}

	/**
	 * topRuleSuggestions takes the first rule's weight divided by this factor as the cut-off. For
	 * example, a top weight of 267280000 gives a cut of 2000, and the loop stops at the first rule
	 * whose weight is below 2000.
	 */
	public static long thresholdWeightFactor = 133640L;  // ignore small prediction weights
	/**
	 * These caps apply separately to the keyword pass and the rule pass of topRuleSuggestions.
	 */
	public static int maxKeywordSuggestions = 10;
	public static int maxRuleSuggestions = 3;
	/**
	 * Placeholder identifier spliced into incomplete input so that it parses. The query methods
	 * and the connect branch treat a prefix equal to it as an empty prefix.
	 */
	static final String missingId = "MISSING_ID";
	
    /**
     * Takes up to 100 top rules from err.topNrules, filtered by the prefix text, and makes two
     * passes over them. The first pass keeps at most maxKeywordSuggestions keyword rules. The
     * second adds at most maxRuleSuggestions rules not already kept, which is why keywords from
     * the first pass do not count against it. Both passes stop at the first rule below the cut
     * weight. The second pass rewrites head and rhs[0] of the kept RecognizedRule objects in
     * place.
     */
    public List<RecognizedRule> topRuleSuggestions(SyntaxError err, LexerToken prefix, List<LexerToken> src) { 
    	int N=100; // limit N
		List<RecognizedRule> tmp  =err.topNrules(N, false, (prefix == null ? null : prefix.content));
		long cutWeight = -1;
		List<RecognizedRule> ret = new LinkedList<RecognizedRule>();
		int i=0;
		for (RecognizedRule rr : tmp) {
			// The -1 sentinel makes the first rule set the cut. If that rule's weight is below the
			// factor, integer division gives a cut of 0 and nothing is dropped by weight.
			if (-1 == cutWeight) cutWeight = rr.weight / thresholdWeightFactor;
			if (rr.weight < cutWeight) break;
			if (maxKeywordSuggestions <= i) break;
			if (rr.isKeyword()) {
				ret.add(rr);
				i++;
			}
		}
		cutWeight = -1;
		i=0;
		for (RecognizedRule rr : tmp) {
			if (-1 == cutWeight) cutWeight = rr.weight / thresholdWeightFactor;
			if (rr.weight < cutWeight) break;
			if (maxRuleSuggestions <= i) break;
			if (!ret.contains(rr)) {
					rr.head = sugarcoatSymbol(rr.head);
					rr.rhs[0] = sugarcoatSymbol(rr.rhs[0]);
					ret.add(rr);
					i++;
			}
		}
		return ret;
	}
	
	/**
	 * Symbol frequency tables keyed by the same packed longs that predict returns. H2 and a null
	 * dialect get null, which sends topKWsuggestions to its unranked branch.
	 */
	private Map<Long,Integer> getFrequencies() {
		if (dialect==Dialect.ORACLE) return HarvestDoc.getFrequencies();
		if (dialect==Dialect.MySQL) return MysqlEarley.getFrequencies();
		return null;
	}
	
	/**
	 * Turns predicted symbols into keyword strings. Only quoted terminal symbols can pass the
	 * prefix test, because the test string always begins with a quote. Example: prefix "sel" gives
	 * "'SEL", which matches "'SELECT'". Without frequencies it returns up to 51 matches; with them
	 * it keeps the 10 most frequent. Either way the result is a TreeSet, so callers see the
	 * keywords in alphabetical order.
	 */
	public Set<String> topKWsuggestions(Set<Long> suggestions,  LexerToken prefix) {
		if (getFrequencies()==null) {
			Set<String> ret = new TreeSet<String>();
			int cnt = 0;
			for (long entry : suggestions) {
				String prefixKW = "'";
				if (null != prefix) prefixKW += prefix.content;
				// lX extracts the predicted symbol from the pair; its length below includes the
				// two quotes, so "'AS'" counts as 4.
				String sym = earley.allSymbols[Service.lX(entry)];
				// filter out symbols that are less than 5 chars long, except for '*' and '-'
				if (!sym.startsWith(prefixKW.toUpperCase())
						|| (sym.length() < 5 && !("'*'".equals(sym) || "'-'".equals(sym)))) continue;
				// Strips the surrounding quotes, turning "'SELECT'" into SELECT; the TreeSet check
				// then drops keywords that several predictions share.
				sym = sym.substring(1, sym.length() - 1);
				if (ret.contains(sym)) continue;
				ret.add(sym);
				// cnt is incremented before the test, so the loop stops right after the 51st
				// keyword is added.
				if (50 < ++cnt) break;	
			}
			return ret;
		} else {
		// TreeMap's are inherently sorted by natural order of their keys		
		Map<Long,Integer> topN = new TreeMap<Long,Integer>();
		int N=10; // limit N
		for (long entry : suggestions) {
			String prefixKW = "'";
			if (null != prefix) prefixKW += prefix.content;
			String sym = earley.allSymbols[Service.lX(entry)];
			// filter out symbols that are less than 4 chars long, except for '*' and '-'
			if (!sym.startsWith(prefixKW.toUpperCase())
					|| (sym.length() < 4 && !("'*'".equals(sym) || "'-'".equals(sym)))) continue;
			// lY gives the symbol that predicted the candidate; the test below looks at its shape.
			String parent = earley.allSymbols[Service.lY(entry)];
			// filter out symbols whose parent is a refined symbol longer than the candidate
			if (parent.endsWith("]\"") && 0 < parent.indexOf("[") && 2+sym.length() < parent.length()) continue;
			// Finds the entry with the lowest frequency by a linear scan, which stays cheap
			// because topN never holds more than N entries.
			long minVar=-1;
			int minVal=Integer.MAX_VALUE;
			for (long s : topN.keySet()) {
				int tmp = topN.get((Long) s);
				if (tmp < minVal) { minVar = s; minVal = tmp; }
			}
			long suggestedVar = entry;
			Integer suggestedVal = getFrequencies().get((Long) entry);
			// A symbol missing from the frequency table counts as frequency 0, so it can fill an
			// empty slot but can never displace an entry.
			if (null == suggestedVal) suggestedVal=0;
			// When topN is full, the minimum is replaced only by a strictly higher frequency.
			// Example: if the minimum is 3, a candidate with 7 replaces it, while one with 3 is
			// ignored, so ties keep the earlier entry.
			if (topN.size()==N) { // get rid of minimal value
				if (null != suggestedVal && minVal < suggestedVal) {
					topN.remove((Long) minVar);
					topN.put(suggestedVar, suggestedVal);
				}
			} else { // insert first entries
				topN.put(suggestedVar, suggestedVal);
			}
		}
		// sort results
		List<Map.Entry<Long,Integer>> myList = new ArrayList<Map.Entry<Long,Integer>>();
		for (Map.Entry<Long,Integer> e : topN.entrySet()) myList.add(e);
		Collections.sort(myList, new Comparator<Map.Entry<Long,Integer>>() {
			@Override
			public int compare(Map.Entry<Long,Integer> first,
					Map.Entry<Long,Integer> second) {
					// sorting in reverse using second as the first parameter
				return second.getValue().compareTo(first.getValue());
			}
		});
		// div is the typed prefix length and is used to split each keyword for coloring. For
		// prefix "sel" and SELECT, pre is "SEL" and post is "ECT". Every kept keyword starts with
		// the prefix, so substring(0, div) stays in range.
		int div = 0;
		if (null != prefix) div = prefix.content.length();
		// collect up to 10 values
		Set<String> ret = new TreeSet<String>();
		int i=0;
		for (Map.Entry<Long,Integer> e : myList) {
			if (10<i) break;
			String sugg = earley.allSymbols[Service.lX(e.getKey())];
			sugg = sugg.substring(1, sugg.length() - 1);
			if ("true".equals(HiddenParameters.parameters.get("coloredComplete"))) {
				String pre = sugg.substring(0, div);
				String post = sugg.substring(div);
				ret.add(color0+pre+color32+post+color0);
			} else {
				ret.add(sugg);
			}
			i++;
		}
		return ret;
		}
	}
	
	/**
	 * Makes a grammar symbol readable. A symbol in double quotes loses them, so "\"foo\"" becomes
	 * foo. Otherwise the text is cut at the first '[' when it is not at index 0, so "expr[3,5)"
	 * becomes expr. Any other symbol is returned unchanged.
	 */
	public String sugarcoatSymbol(String s) {
		if (s.startsWith("\"")) return s.substring(1, s.length() - 1);
		int pos = s.indexOf('[');
		if (0 < pos) return s.substring(0, pos);
		else return s;
	}

	/**
	 * Debug helper: prints each rule whose head contains the given text, together with its index
	 * in the collection and its weight.
	 */
	@SuppressWarnings("unused")
	private void printRules(Collection<RecognizedRule> rules, String symbol) {
		int i=-1;
		for (RecognizedRule r : rules) {
			i++;
			if (r.head.contains(symbol)) {
				System.out.println("i="+i+"    "+r.toString()+" , weight="+r.weight);
			}
		}
	}

	/**
	 * Inline each rule of the input list into candidates
	 */
	private Set<RecognizedRule> inline(Collection<RecognizedRule> input, Matrix matrix, List<LexerToken> src) {
		// A TreeSet, so RecognizedRule must be comparable, and rules that compare equal from the
		// two inline helpers collapse into one.
		Set<RecognizedRule> ret = new TreeSet<RecognizedRule>();
		for (RecognizedRule rr : input) {
			ret.addAll(inlineRecognized(rr,matrix,src));
			ret.addAll(inlineAtPos(rr,matrix,src));
		}
		return ret;
	}
	
	/**
	 * Generate rhs for display - allows to see what was actually recognized
	 */
	private List<RecognizedRule> inlineRecognized(RecognizedRule input, Matrix matrix, List<LexerToken> src) {
		List<RecognizedRule> ret = new LinkedList<RecognizedRule>();
		if (input.X == input.Y) return ret;
		Parser.EarleyCell cell = matrix.get(input.X,input.Y);
		ParseNode node = earley.treeForACell(src, matrix, cell, input.X,input.Y);
		LinkedList<String> rhs=node.flatten();
		ret.add(new RecognizedRule(input,rhs.toArray(new String[0]),null));
		return ret;
	}
	
	/**
	 * Expands the symbol at the rule's dot into one RecognizedRule per grammar rule with that
	 * symbol as head. It uses SqlEarley.getInstance() rather than the earley field. Nothing is
	 * expanded for "...", for symbols that have a railroad doc entry, for quoted keywords, or for
	 * the listed lexical categories.
	 */
	private List<RecognizedRule> inlineAtPos(RecognizedRule input, Matrix matrix, List<LexerToken> src) {
		List<RecognizedRule> ret = new LinkedList<RecognizedRule>();
		String symbol = input.rhs[input.pos];
		if ("...".equals(symbol)) return ret; // symbol ::= {2..}
		// inline here, provide list of rules with the same left hand side
		int code = SqlEarley.getInstance().symbolIndexes.get(symbol);
		Map<Integer, DocURL> railroads = HarvestDoc.getRailroads();
		DocURL tdoc = railroads.get(code);
		if (null==tdoc && symbol.charAt(0) != '\'' && !"identifier".equals(symbol) && !"digits".equals(symbol) &&
				!"boolean".equals(symbol) && !"path".equals(symbol) && !"url".equals(symbol)) {
			Parser.Tuple[] tuples = SqlEarley.getInstance().rules;
			for (int i=0;i<tuples.length;i++) {
				Parser.Tuple candidate = tuples[i];
				if (candidate.head==code) {
					ret.add(new RecognizedRule(input,input.pos,candidate.rhs,candidate.head));
				}
			}
		}
		return ret;
	}

	/**
	 * Completion program compiled from source text when constructed; a ScriptException becomes an
	 * AssertionError, so a program file that does not compile fails at once instead of yielding
	 * empty relations.
	 */
	static class IProgram extends Program {
		private IProgram(Earley earley, String programText) throws IOException {
			super(earley, null);
			try {
				compile(programText, struct);
			} catch (ScriptException e) {
				throw new AssertionError(e);
			}
		}
		public int offset = -1;
	}

	/**
	 * Clamps the caret, settles the dialect, and adds JS-based items for non-MySQL dialects. It
	 * then lexes and parses; if the syntax check fails, it either rewrites a sub-select or splices
	 * filler at the caret. Next it re-parses into a Parsed and works out the prefix token and any
	 * alias. desc/ddl/info/ctas commands take a shortcut; otherwise the predicted symbols drive
	 * each kind of suggestion in turn. ret.pos finally marks where the replacement text starts.
	 */
	@Override
	public CompletionList complete(String input, int pos) {
		// pos is behind term being completed
		if (input.length() < pos) pos = input.length();
		
		// Settled once: after one success the dialect is never looked up again. Any failure, for
		// example with no connection, is swallowed and leaves it null, so the next call tries
		// again.
		if (dialect==null) {
			try {
				Connection conn = getConnection();
				String vendor = null==conn ? null : conn.getMetaData().getDatabaseProductName();
				if (MySQL.equals(vendor)) {
					dialect = Dialect.MySQL;
				} else if (H2.equals(vendor)) {
					dialect = Dialect.H2;
				} else {
					dialect = Dialect.ORACLE;				
				}
			} catch (Throwable e) {
				// fails for example if not connected
			}  		
		}
		CompletionList ret = new CompletionList(); 
		// A fresh recognizer for every call. For MySQL it is swapped for a MysqlEarley; if that
		// constructor throws, the SqlEarley recognizer stays in use.
		earley = SqlEarley.partialRecognizer();		
		if (dialect==Dialect.MySQL) {
			try {
				earley = new MysqlEarley();
			} catch (Throwable e) {
			}
		}
		if (dialect != Dialect.MySQL) {
			try {
				// Items from JSCompleter come first in the list; any failure there is ignored so
				// SQL completion still runs.
				for (CompletionItem c : new JSCompleter(earley).complete(input,pos)) {
					ret.add(c);
				}
			} catch (Throwable e) {
			}
		}
		try {
			// Lexer option flags differ for MySQL, and the same value is reused for every re-lex
			// below, so all token lists split the text the same way.
			int lexOptions=63;
			if (dialect==Dialect.MySQL) lexOptions=319;

			List<LexerToken> src = Lexer.parse(input, false, lexOptions);
			// Empty input returns the list without setting ret.pos.
			if (0 == src.size()) return ret;
			try {
				// No suggestions are given while the caret sits inside a literal. If no token can
				// be found at the offset, the exception is ignored and completion carries on.
				LexerToken tmp = LexerToken.getTokenAtCharOffset(src, pos);
				if (tmp.posInsideLiteral(pos)) return ret;
			} catch (Exception e) { };
			Matrix matrix = new Matrix(earley);
			earley.parse(src,matrix);
			
			// Start symbols the syntax check tries; recognizing any one of them means the
			// statement is well formed.
			String[] toRecognize = new String[]{"sql_statements", 
					"select", "insert", "update", "delete", "merge" };
			if (dialect==Dialect.MySQL) {
				toRecognize = new String[]{
						"sqlStatements"
				};					
			}

			// A non-null error means no start symbol covers the input. The branches below then
			// rewrite input, pos and src so that the Parsed built afterwards can be recognized.
			SyntaxError error = SyntaxError.checkSyntax(input,toRecognize,src,earley,matrix,"^^^","SyntaxError_DetailedMessage");
			boolean reported = (error!=null);
			if (reported) {
				// if sub-select SELECT * FROM (select * froma) ...
				//                          ^                  ^
				// if Select time expression  SELECT TIME ...
				int select=-1;
				int from=-1;
				// select ends up as the end offset of the last "select" token ending before the
				// caret. A "from" token after the caret closes the scan. A "from" before the caret
				// resets select, because that select's clause is already closed.
				for (LexerToken t : src) {
					if ("select".equalsIgnoreCase(t.content)  && t.end < pos) {select = t.end;}
					if ((0 <= select) && ("from".equalsIgnoreCase(t.content))) {
						if (pos < t.begin) {  
							from=t.begin;
							break;
						} else {
							select=-1; // on ( SELECT 1 FROM|
						}
					}
				}
				// Example: "select e. from emp e" with the caret after "e.": the select token ends
				// at 6 and from begins at 10. The text between them lexes to e and ".", so the
				// alias is e. The input is then rewritten to "select * from emp e" with pos 7,
				// just inside the " * " filler.
				if ((0 <= select) && (0 <= from)) {
					String selClause = input.substring(select,from);
					List<LexerToken> selTokens = Lexer.parse(selClause,false,lexOptions);
					if (1 < selTokens.size() && ".".equals(selTokens.get(selTokens.size()-1).content)) {
						ret.alias = selTokens.get(selTokens.size()-2).content;
					} else if (2 < selTokens.size() && ".".equals(selTokens.get(selTokens.size()-2).content)) {
						ret.prefix = selTokens.get(selTokens.size()-1);
						ret.alias = selTokens.get(selTokens.size()-3).content;
					}
					String prefix = input.substring(0, select);
					// If the error lies at or before the select, everything ahead of it is
					// replaced by a bare "select", so only the sub-select is parsed.
					if (error.end <= select) {
						prefix = "select"; // error in predicate
						pos = prefix.length()+1;
					} else {
						pos = select+1; // completion in select_list
					}
					input = prefix+" * "+input.substring(from);
					src = Lexer.parse(input,false,lexOptions);
					matrix = new Matrix(earley); earley.parse(src,matrix);
				} else { // info table|
					editorOffset = LexerToken.char2lex(src,pos,true);
					LexerToken cur = null;
					if (editorOffset < src.size()) cur = src.get(editorOffset);
					// Filler is chosen from what the parser expects at the caret. A statement end
					// gets ";". An open parenthesis gets ");". An expected condition gets "
					// MISSING_ID=1 ", and a comparison gets "=1 ". Only the input and token list
					// are rebuilt here; the next parse happens in Parsed.
					Set<Long> predicted = predict(editorOffset, matrix);
					Set<String> predictions = new TreeSet<String>();
					for (long key : predicted) predictions.add(earley.allSymbols[Service.lX(key)]);
					// start rule recovery
					if (predictions.contains("\';\'")) {
						String extra = ";";
						input = input.substring(0, pos) + extra + input.substring(pos);
						src = Lexer.parse(input,false,lexOptions);
					} else if (predictions.contains("\')\'")) {
						String extra = ");";
						input = input.substring(0, pos) + extra + input.substring(pos);
						src = Lexer.parse(input,false,lexOptions);
					} else if (predictions.contains(condition()) || predictions.contains(cmp_op()) || predictions.contains(simple_comparison_condition___1())) {
						String extra = "=1 ";
						if (predictions.contains(condition())) extra = " " + missingId + extra; // avoid xxxMISSING_ID1=1 in variables with numbers
						input = input.substring(0, pos) + extra + input.substring(pos);
						src = Lexer.parse(input,false,lexOptions);
					} else if (predictions.contains("identifier") && (null==cur || !cur.incomplete())) { 
						String extra = " " + missingId;
						if (2 < editorOffset) {
							Set<Long> predicted2 = predict(editorOffset - 2, matrix);
							Set<String> predictions2 = new TreeSet<String>();
							for (long key : predicted2) predictions2.add(earley.allSymbols[Service.lX(key)]);
							if (predictions2.contains(condition()) || predictions2.contains(cmp_op())) {
								extra = " " + missingId + "=1 ";
							}
						}
						input = input.substring(0, pos) + extra + " " + input.substring(pos);
						src = Lexer.parse(input,false,lexOptions);
					}
				}
			}
			// Parses the possibly rewritten input; its root, token list and matrix feed the
			// program evaluation and the lookups below.
			Parsed target = new Parsed(input,src,earley, (String) null);
			// we want first token to immediately left or startswith
			// we don't want first token to have whitespace between its end and input.length()
			editorOffset = LexerToken.char2lex(src,pos);
			// The prefix is the token whose span holds the caret with begin < pos <= end. Example:
			// "select ena" with pos 10 and token "ena" spanning 7..10 gives prefix "ena". A caret
			// right after whitespace gives no prefix.
			if (editorOffset < src.size() && src.get(editorOffset).begin<pos && pos<=src.get(editorOffset).end) { ret.prefix = src.get(editorOffset); }
			// Operator tokens other than ':', '!' and '^' are not treated as prefixes; the caret
			// index moves on to the following token.
			if (ret.prefix != null && ret.prefix.type==Token.OPERATION && !(ret.prefix.content.equals(":") || ret.prefix.content.equals("!") || ret.prefix.content.equals("^"))) { ret.prefix = null; editorOffset++; }
			if ("*".equals(ret.prefix)) {ret.prefix=null; editorOffset--;}
			// Takes an alias from the "x." or "x.pre" pattern before the caret. For "e.na" the
			// token before "na" is ".", so the alias is e.
			if (ret.alias == null) {
				if ((0 <= (editorOffset - 2)) && editorOffset < src.size() && ".".equals(src.get(editorOffset - 1).content)) ret.alias = src.get(editorOffset - 2).content;
				else if ((0 <= (editorOffset - 3)) && editorOffset < src.size() && ".".equals(src.get(editorOffset - 2).content)) ret.alias = src.get(editorOffset - 3).content;
			}
			
			// Commands whose first token starts with desc, ddl, info or ctas (case-insensitive, so
			// "describe" counts too) only list objects. The prefix is cut at the caret: in "desc
			// employees" with the caret at 8, "employees" begins at 5, so obj is "emp". In "desc
			// app.em" the third token is ".", so owner is APP. ret.pos is set to the start of the
			// prefix.
			if ((4 <= src.get(0).content.length() && src.get(0).content.substring(0, 4).equalsIgnoreCase("desc")) ||
					(3 <= src.get(0).content.length() && src.get(0).content.substring(0, 3).equalsIgnoreCase("ddl")) ||
					(4 <= src.get(0).content.length() && src.get(0).content.substring(0, 4).equalsIgnoreCase("info")) ||
					(4 <= src.get(0).content.length() && src.get(0).content.substring(0, 4).equalsIgnoreCase("ctas"))) {
				String pref = "";
				if (ret.prefix != null) {
					pref = ret.prefix.content;
					if (pos < ret.prefix.end) {
						pref=pref.substring(0, pos-ret.prefix.begin);
					}
				}
				String owner = null;
				String obj = pref;
				if ((2 < src.size()) && ".".equals(src.get(2).content)) {
					owner = src.get(1).content.toUpperCase();
				}
				List<CompletionItem> tmp = queryObjects(owner, obj.toUpperCase(),"");
				for (CompletionItem sugg : tmp) ret.add(sugg);
				ret.pos = pos - pref.length();
				return ret;
			}
			int div = 0;
			if (ret.prefix != null) div = ret.prefix.content.length();
			Set<Long> predicted =predict(editorOffset,matrix); 
			Set<String> predictions = new TreeSet<String>();
			for (long key : predicted) predictions.add(earley.allSymbols[Service.lX(key)]);
			Map<String, String> alias2table = new HashMap<String, String>();
			Map<String, MaterializedPredicate> output = null;
			// Local variables come from the program's localVars relation whenever an expression, a
			// statement-level identifier or a bind variable is expected. Each name is the text of
			// the tuple's first id token.
			if (predictions.contains(expr()) || (predictions.contains("identifier") && predictions.contains(stmt())) || predictions.contains(bind_var())) {
				// The program is evaluated at most once per call; the output is shared with the
				// table branch below.
				if (null==output) { output = getProgram(earley).eval(target,this); }
				MaterializedPredicate vars = output.get("localVars");
				for (oracle.dbtools.arbori.Tuple t : vars.getTuples()) {
					ParseNode id = vars.getAttribute(t, "id");
					String name = src.get(id.from).content;
					ret.add(new CompletionItem(name,CompletionItem.Type.COLUMN));
				}
			}
			// Column and alias work happens only when no table reference is expected at the caret;
			// otherwise the else branch lists tables, views and synonyms.
			if (!predictions.contains(table_reference()) && !predictions.contains(dml_table_expression_clause())) {
				if (null==output) { output = getProgram(earley).eval(target,this); }
				if (dialect!=Dialect.MySQL) {
					// The first connect tuple ends completion: the token after the command serves
					// as a network-entry prefix, with the filler and ";" treated as empty, and
					// only NetEntries matches are returned.
					MaterializedPredicate connect = output.get("connect" );
					for (oracle.dbtools.arbori.Tuple t : connect.getTuples()) {
						ParseNode command = connect.getAttribute(t,"command");
						String pref = src.get(command.from+1).content;
						if (missingId.equals(pref)) pref = "";
						if (";".equals(pref)) pref="";
						for (String sugg : NetEntries.getMatching(pref)) ret.add(new CompletionItem(sugg,CompletionItem.Type.TURLNET));
						return ret;
					}
				}
				// Symbols that were expected two tokens before the caret, used for the "name."
				// patterns in the type and column checks.
				TreeSet<String> predictions2 = new TreeSet<String>();
				if (predictions.contains("identifier") && 1 < editorOffset) {
					Set<Long> predicted2 = predict(editorOffset-2,target.getMatrix());
					for (long key : predicted2) predictions2.add(earley.allSymbols[Service.lX(key)]);
				}
				// datatype completion
				if (predictions.contains("identifier") && predictions2.contains(constrained_type())) {
					String tbl = null;
					if ((1 < editorOffset) && ".".equals(src.get(editorOffset - 1).content)) {
						tbl = src.get(editorOffset - 2).content.toUpperCase();
						List<String> tmp = queryColumns((String) null, tbl, (String) null);
						for (String sugg : tmp) ret.add(new CompletionItem(sugg+"%TYPE",CompletionItem.Type.JAVA_CLASS));
					}
				}
				// For each table/alias pair the program found, a typed alias that differs
				// (ignoring case) skips the pair. Pairs where both table and alias are single
				// tokens go into alias2table for join-condition matching.
				MaterializedPredicate tanqb = output.get("\"table_alias in widest qb\"");
				for (oracle.dbtools.arbori.Tuple t : tanqb.getTuples()) {
					ParseNode table = tanqb.getAttribute(t,"table");		// straight table
					ParseNode alias = tanqb.getAttribute(t,"alias");
					if ((ret.alias != null) && (!ret.alias.toUpperCase().equals(src.get(alias.from).content.toUpperCase()))) continue;
					if (table.from+1 == table.to && alias.from+1 == alias.to) alias2table.put(src.get(alias.from).content.toUpperCase(),src.get(table.from).content.toUpperCase());
					// Re-parses the tokens before the alias. If the alias text would be a keyword
					// at that spot, it is not a real alias, so the table node takes its place.
					String _alias = "'"+src.get(alias.from).content.toUpperCase()+"'";
					List<LexerToken> _src = src.subList(0,alias.from); 
					Matrix _matrix = new Matrix(earley); earley.parse(_src,_matrix);
					Set<Long> _predicted = predict(alias.from,_matrix); 		  Set<String> _predictions = new TreeSet<String>();
					for (long key : _predicted) _predictions.add(earley.allSymbols[Service.lX(key)]);
					if (_predictions.contains(_alias)) {
						alias=table;
					}
					int begin = src.get(table.from).begin;
					int end = src.get(table.to-1).end;
					String owner=null; String tab=null;
					if (null != ret.prefix) {
						tab=ret.prefix.content;
						if (pos < ret.prefix.end) tab=tab.substring(0,pos-ret.prefix.begin);
					}
					String tableExpr = target.getInput().substring(begin,end);
					// Splits the table text at its first dot: "app.emp" gives owner app and table
					// emp.
					if (0 < tableExpr.indexOf('.')) {
						owner = tableExpr.substring(0,tableExpr.indexOf('.'));
						tab = tableExpr.substring(tableExpr.indexOf('.')+1);
					} else {
						owner=null; tab=tableExpr;
					}
					// When there is no real alias and a "." follows the table text, that text is a
					// schema name: owner takes it, table becomes empty, and the prefix is cleared,
					// so "from app." lists what lives in APP.
					if ((table == alias) && (table.to < src.size()) &&  ".".equals(src.get(table.to).content)) {
						owner = tableExpr; tab="";
						ret.prefix=null;
					}
					tab=tab.trim()	;
					String aliased = src.get(alias.from).content+".";
					// Columns are offered when a column is expected at the caret or two tokens
					// back.
					if (predictions.contains(column()) || predictions2.contains(column())) {
						String prefix=null;
						if (ret.prefix!=null) {
							// The typed prefix narrows the column query only when there is no
							// alias or the caret follows a dot.
							if (alias == table) prefix = ret.prefix.content;
							if (0 < editorOffset && ".".equals(src.get(editorOffset - 1).content)) prefix = ret.prefix.content;
						}
						boolean isJoin=false;
						for (LexerToken lt : target.getSrc()) if ("JOIN".equalsIgnoreCase(lt.content)) {isJoin=true;break;}
						int cnt=0;
						for (String sugg : queryColumns(owner, tab, prefix)) {
							// With a single table and no JOIN anywhere in the text, columns are
							// added bare, after the alias item "e." itself once. Otherwise each
							// column is qualified, for example "e.ENAME".
							if (1 >= tanqb.cardinality() && !isJoin) {
								if (0 == cnt++) ret.add(new CompletionItem(aliased,CompletionItem.Type.COLUMN));
							} else {
								sugg = aliased+sugg;
								div += aliased.length();
							}
							ret.add(new CompletionItem(sugg,CompletionItem.Type.COLUMN));
						}
						// With no alias typed, sequences matching the prefix are offered as well;
						// queryObjects turns each one into NAME.nextval.
						if (prefix != null && ret.alias == null) {
							List<CompletionItem> tmp = queryObjects(null, prefix.toUpperCase(), "object_type in ('SEQUENCE') and");
							for (CompletionItem s : tmp) ret.add(s);
						}
						// now generate any completions we can for those inline views that contain columns
						Map<String, ParseNode> inlineViews = BasicTabCol.getInlineViewNodes(target.getRoot(), target.getSrc());
						for (String key : inlineViews.keySet()) {
							ParseNode candidate = inlineViews.get(key);
							// Falls back to the "inline subquery" entry when the key maps to null.
							if (candidate == null) candidate = inlineViews.get("inline subquery");

							ParseNode inlineViewSelectList = BasicTabCol.getSelectList(candidate);
							ArrayList<BasicTabCol.Column> inlineViewColumns = BasicTabCol.extractColumns(inlineViewSelectList, target.getSrc(), false, false);
							for (int i=0;i<inlineViewColumns.size();i++) {
								BasicTabCol.Column c = inlineViewColumns.get(i);
								String colName = c.alias;
								// A column without an alias takes the last token of an expression
								// of one or three tokens, so "e.ename" gives ename. Any other
								// shape stops the remaining columns of that view.
								if (colName == null) {
									ParseNode cExpr = c.colExpr;
									if (cExpr != null && (((cExpr.to - cExpr.from) == 3) || ((cExpr.to - cExpr.from) == 1))) {
										colName = target.getSrc().get(cExpr.to - 1).content;
									} else {
										break;
									}
								}
								ret.add(new CompletionItem(colName, CompletionItem.Type.COLUMN));
							}
						}
					}
					boolean ok = true;
					// Table names are not offered once a where_clause or that specific fromClause
					// symbol is expected.
					for (String symbol : predictions) {
						if (symbol.startsWith("where_clause") || symbol.startsWith("\"fromClause[7,14)\"")) {
							ok = false;
							break;
						}
					}

					if (ok) {
						ParseNode root = target.getRoot();
						ParseNode tst = root.descendant(editorOffset,editorOffset,earley.getSymbol(table_reference()));
						// avoid generating two table drop downs after full table name + ' '
						if (null != tst && tst.to <= tst.from+4) {
							List<CompletionItem> tmp = queryObjects(owner, tab.toUpperCase(),"object_type in ('TABLE','VIEW','SYNONYM') and");
							for (CompletionItem sugg : tmp) ret.add(sugg);
						}
					}
				}
			} else {
				// When a table reference is expected, the text before the caret narrows the
				// tables, views and synonyms returned.
				String pref="";
				if (null != ret.prefix) {
					pref=ret.prefix.content;
					if (pos < ret.prefix.end) pref=pref.substring(0,pos-ret.prefix.begin);
				}
				List<CompletionItem> tmp = queryObjects(null, pref, "object_type in ('TABLE','VIEW','SYNONYM') and");
				for (CompletionItem sugg : tmp) ret.add(sugg);
			}
			// PLSQL functions are either 1) within PACKAGE, or 2) TABLE or VIEW function, or 3)TYPE
	        boolean isPackaged=false;
			// Packaged routines: a dot before the caret or a known alias names the package, as the
			// alias itself or the token two back. Procedures are left out when "condition" is
			// among the predictions.
			if ((predictions.contains("function_call") || predictions.contains("decl_id")) &&
					(2 <= editorOffset || null!=ret.alias)) {
				String dot = src.get(editorOffset-1).content;
				if (".".equals(dot) || ret.alias != null) {
					isPackaged = true;
					String pkg = (ret.alias != null) ? ret.alias : src.get(editorOffset-2).content;
					String prefix="";
					if (ret.prefix != null) {
						prefix=ret.prefix.content;
						if (pos < ret.prefix.end) prefix=prefix.substring(0,pos-ret.prefix.begin);
					}
					for (CompletionItem sugg : queryPackageProcedures(null, pkg, prefix, predictions.contains("condition"))) ret.add(sugg);
				} 
			}
			// Unqualified calls list standalone functions and procedures matching the whole prefix
			// token. Once anything has been typed, packages and types with that prefix are added
			// too.
			if (!isPackaged && predictions.contains("function_call")) {
				// distinguish functions and procedures
				String prefix="";
				if (ret.prefix != null) {
					prefix=ret.prefix.content;
				}
				for (CompletionItem sugg : queryPackageProcedures(null, null, prefix,predictions.contains("condition"))) {
						ret.add(sugg);
				}
				if (0 < prefix.length()){
					List<CompletionItem> tmp = queryObjects(null, prefix.toUpperCase(),"object_type in ('PACKAGE','TYPE') and");
					for (CompletionItem sugg : tmp) {
						ret.add(sugg);
					}
				}
			} 
			// suggest join conditions
			if (predictions.contains(condition())) {
				for (CompletionItem item : joinConditions(ret.entries, alias2table)) ret.add(item);
			}
			if (null != lastFunctionCallName && predictions.contains("arg")) {
				String pkg=null; String fun=null;
				// "pkg.fn" splits into package pkg and function fn; a name with no dot, or one
				// starting with a dot, is looked up as an unqualified function.
				if (0 < lastFunctionCallName.indexOf('.')) {
					pkg = lastFunctionCallName.substring(0,lastFunctionCallName.indexOf('.'));
					fun = lastFunctionCallName.substring(lastFunctionCallName.indexOf('.')+1);
				} else {
					pkg=null; fun=lastFunctionCallName;
				}
				String prefix="";
				if (ret.prefix != null) {
					prefix=ret.prefix.content;
				}
			for (String sugg : inlineArguments(queryArguments(pkg, fun, prefix))) ret.add(new CompletionItem(sugg,CompletionItem.Type.ARGUMENT));
			}

			// Keywords are skipped after an alias. They are added when something has been typed,
			// or when nothing else was found and there are at most 10 of them.
			if (ret.alias == null) {
			      Set<String> topKWsuggestions = topKWsuggestions(predicted, ret.prefix);
			      if ((topKWsuggestions.size() <= 10 && ret.size()==0) || null != ret.prefix) {
			          for (String sugg : topKWsuggestions) {
			        	  ret.add(new CompletionItem(sugg, CompletionItem.Type.KEYWORD));
			          }
			      }
			}
			// A single suggestion containing a space, such as a join condition "E.DEPTNO =
			// D.DEPTNO", returns without setting ret.pos.
			if (1 == ret.size() && 0 < ret.first().toString().indexOf(' ')) return ret;
			int p=pos;
			// ret.pos moves back by the full prefix length so that the whole token is replaced:
			// pos 10 with prefix "ena" gives 7.
			if (null != ret.prefix) p=pos - ret.prefix.content.length();
			ret.pos = p;
			return ret;
		} catch (SQLRecoverableException e) {
		} catch (Throwable t) {
			// Any other failure is printed and returns whatever was collected; a
			// SQLRecoverableException instead falls through silently to the final return.
			t.printStackTrace(); return ret;
		} finally {
			// Warns once per JVM, through the static flag, when the program has no script engine.
			if (null != programInstance && null == programInstance.getEngine() && !reportedNoJSEngineAvailable) {
				Logger.warn(SqlCompleter.class,Messages.get("NoJSEngineAvailable"));
				reportedNoJSEngineAvailable = true;
			}
		}
		return ret;
	}
	/**
	 * Adds a keyword item only when the symbol at the rule's dot is a quoted terminal, stripping
	 * its quotes.
	 */
	public void addSuggestionItem(CompletionList ret, RecognizedRule sugg) {
		String symbol = sugg.rhs[sugg.pos];
		if (symbol.charAt(0) == '\'') 
			ret.add(new CompletionItem(symbol.substring(1,symbol.length()-1),CompletionItem.Type.KEYWORD));
	}

	/**
	 * Static, so all completer instances share it; it limits the missing-engine warning to a
	 * single log entry.
	 */
	public static boolean reportedNoJSEngineAvailable = false; 

	/**
	 * Creates the completion program on first use and passes the editor offset to it
	 */
	private IProgram getProgram(Earley earley) throws IOException {
		// The program file is chosen from the dialect only when the program is first built.
		if (null == programInstance) {
			String file = "completion.prg";
			if (dialect==Dialect.MySQL) file = "completion_mysql.prg";
			programInstance = new IProgram(earley,Service.readFile(SqlCompleter.class,file));
		}
		// The offset is pushed on every call, so complete must set editorOffset before asking for
		// the program; the globals map may be absent.
		programInstance.offset = editorOffset;
		GlobalMap globals = programInstance.getGlobals();
		if (null != globals ) {
			globals.put("editorOffset", editorOffset);
		}
		return programInstance;
	}
	
	/**
	 * Removes all three escape sequences, turning a colored suggestion back into its plain text.
	 */
	public static String discolor(String cleaned) {
		cleaned = cleaned.replace(color0,"");
		cleaned = cleaned.replace(color1,"");
		cleaned = cleaned.replace(color32,"");
		return cleaned;
	}

	/**
	 * Compared with the connection's reported product name to pick the dialect.
	 */
	static final String MySQL = "MySQL";
	static final String H2 = "H2";

	/**
	 * Returns an empty list for H2 or when there is no connection, and treats the filler or a null
	 * prefix as empty. With an owner it uses the owner query, lowercasing the owner for MySQL.
	 * Rows whose name ends in "." are users; the rest map by object type to item types. The
	 * patterns are uppercased, and "_" is escaped so it matches literally under ESCAPE '\'.
	 */
	protected List<CompletionItem> queryObjects(String Owner, String prefix, String typesClause) throws SQLException {
		if (dialect == Dialect.H2) {
			return new LinkedList<CompletionItem>();
		}
		Connection conn = getConnection();
		if (conn == null) {
			return new LinkedList<CompletionItem>();
		}
		if (missingId.equals(prefix)) prefix="";
		if (null==prefix) prefix="";
		String sql1 = objectsDictSql(typesClause);
		String owner = Owner;
		String query = sql1;
		if (null!=owner) {
			owner = Owner.toUpperCase();
			query = objectsByOwnerDictSql(typesClause);
			if (dialect==Dialect.MySQL) owner=Owner.toLowerCase();
		}
		// Prefixes of three or more characters widen the owner filter to PUBLIC, SYS and the
		// current user; only the no-owner query contains the "owner=user" text being replaced.
		if (3 <= prefix.length() && dialect != Dialect.MySQL) {
				query = query.replace("owner=user","owner in ('PUBLIC','SYS',user)");
		}
		PreparedStatement stmt = conn.prepareStatement(query);
		int pos=1;
		String leadingWildCard = prefixWildcard;
		// prefixWildcard is prepended only to prefixes of three or more characters. Example:
		// prefix "emp_" binds prefixWildcard + "EMP\_%", while "em" binds "EM%".
		if (prefix.length() < 3) leadingWildCard="";
		// Bind order matches the query text. With an owner it is owner then pattern. Without one
		// it is the object pattern then the user pattern, except for MySQL, whose schema is
		// already inlined so only one pattern is bound.
		if (owner!=null) {
			stmt.setObject(pos++, owner);
		} else if (dialect != Dialect.MySQL) stmt.setObject(pos++, leadingWildCard+prefix.toUpperCase().replace("_", "\\_")+"%");
		stmt.setObject(pos++, leadingWildCard+prefix.toUpperCase().replace("_", "\\_")+"%");
		ResultSet rs = executeQuery(stmt);				
		try {
			List<CompletionItem> users = new LinkedList<CompletionItem>();			
			List<CompletionItem> ret = new LinkedList<CompletionItem>();
			while (rs != null && rs.next()) {
				String candidate = rs.getString(1);
				String type = rs.getString(2);
				if (candidate.endsWith(".")) {
					users.add(new CompletionItem(candidate,CompletionItem.Type.USER));
				} else if ("TABLE".equalsIgnoreCase(type) || "BASE TABLE".equalsIgnoreCase(type)) {
					addUnique(rs, ret, CompletionItem.Type.TABLE);
				} else if ("VIEW".equalsIgnoreCase(type)) {
					addUnique(rs, ret, CompletionItem.Type.VIEW);
				} else if ("SYNONYM".equalsIgnoreCase(type)) {
					addUnique(rs, ret, CompletionItem.Type.SYNONYM);
				} else if ("PROCEDURE".equalsIgnoreCase(type)) {
					addUnique(rs, ret, CompletionItem.Type.PROCEDURE);
				} else if ("FUNCTION".equalsIgnoreCase(type)) {
					addUnique(rs, ret, CompletionItem.Type.FUNCTION);
				} else if ("PACKAGE".equalsIgnoreCase(type)) {
					addUnique(rs, ret, CompletionItem.Type.PACKAGE);
				} else if ("PACKAGE BODY".equalsIgnoreCase(type)) {
					addUnique(rs, ret, CompletionItem.Type.PACKAGE_BODY);
				} else if ("SEQUENCE".equalsIgnoreCase(type)) {
					// Sequences are offered as NAME.nextval and are not passed through
					// addDoubleQuote.
					addUnique(candidate + ".nextval", ret, CompletionItem.Type.SEQUENCE);
				} else if ("INDEX".equalsIgnoreCase(type)) {
					addUnique(candidate, ret, CompletionItem.Type.INDEX);
				} else {
					ret.add(new CompletionItem(candidate,CompletionItem.Type.OTHER_DB_OBJECT));
				}
			}
			// User entries are added after the objects, and only when there are fewer than
			// maxUsers of them.
			if (users.size() < maxUsers) {
				ret.addAll(users);
			}
			return ret;
		} finally {
			if (rs != null) try { rs.close(); } catch (Exception e) {};
			if (stmt != null) try { stmt.close(); } catch (Exception e) {};
		}
	}

	/**
	 * Row caps written into the dictionary SQL text; maxObjects applies only to the owner query.
	 */
	public static int maxUsers = 20;
	public static int maxObjects = 50;
	// Column Object_Type contains VIEW, TABLE
	public String objectsByOwnerDictSql(String typesClause) throws SQLException {
		if (dialect==Dialect.MySQL) {
			return
		"SELECT upper(table_name) object_name,\n"+ 
		"    table_type\n"+
		"FROM information_schema.tables\n"+
		"WHERE table_schema = ?\n"+
		"AND table_name like ? \n"+
		"ORDER BY table_name";
		} 
		return "select object_name, object_type from all_objects \n"+ 
		  "where "+typesClause+" owner = :1 and object_name like :2 ESCAPE '\\' \n"+
		  "and rownum < "+maxObjects+" order by object_name" ;
	}
	/**
	 * The MySQL query inlines the connection's catalog as the schema, leaving one pattern bind.
	 * The other form takes two binds and unions in user names as "NAME." rows, which queryObjects
	 * recognizes by the trailing dot.
	 */
	public String objectsDictSql(String typesClause) throws SQLException {
		if (dialect==Dialect.MySQL) {
			Connection conn = getConnection();
			String database = null==conn ? null :conn.getCatalog();
			return
					"SELECT upper(table_name) object_name,\n"+ 
							"    table_type\n"+
							"FROM information_schema.tables\n"+
							"WHERE table_schema = '"+database+"'\n"+
							"AND table_name like ? \n"+
							"ORDER BY table_name";					
		}
		return "select /*distinct*/ object_name, object_type from all_objects \n"+
		  "where "+typesClause+" owner=user \n"+
		  "and object_name like :1 ESCAPE '\\' and rownum < 50\n"+
		  "union all \n"+
		  "select username||'.', 'USER' from all_users where username like :2 and rownum <= "+maxUsers+" \n"+
		  "order by object_name";
	}
	/**
	 * Owner and table are uppercased, or lowercased for MySQL. For other dialects a synonym is
	 * first resolved through getTable, and an "OWNER.TABLE" result is split at its dot. Binds are
	 * owner (when known), table and column pattern; the pattern gets prefixWildcard only for
	 * prefixes of three or more characters.
	 */
	protected List<String> queryColumns(String Owner, String Table, String prefix) throws SQLException {
		Connection conn = getConnection();
		if (conn == null) return new LinkedList<String>();
		String owner=Owner;
		if (owner != null) owner = Owner.toUpperCase();
		if (dialect==Dialect.MySQL) {
			if (owner != null) owner=Owner.toLowerCase();
		}
		String table = Table;
		if (table != null) {
			table = Table.toUpperCase();
			if (dialect==Dialect.MySQL) {
				table = Table.toLowerCase();				
			} else {
				String synTab = getTable(owner, table);
				if (null!=synTab) {
					table = synTab;
					int pos = synTab.indexOf('.');
					if (0 < pos) {
						owner = synTab.substring(0,pos); 
						table = synTab.substring(pos+1);
					}
				}
			}
		}
		if (missingId.equals(prefix)) prefix="";
		if (null==prefix) prefix="";
		String sql = columnsDictSql();
		String query = sql;
		if (null != owner) query = columnsByOwnerDictSql();
		PreparedStatement stmt = conn.prepareStatement(query);
		int pos = 1;
		if (null != owner) stmt.setObject(pos++,owner);
		stmt.setObject(pos++,table);
		if (3 <= prefix.length()) stmt.setObject(pos++,prefixWildcard + prefix.toUpperCase()+"%");
		else stmt.setObject(pos++,prefix.toUpperCase()+"%");
		ResultSet rs = executeQuery(stmt);
		try {
			List<String> ret = new LinkedList<String>();
			while (rs != null && rs.next()) {
				ret.add(rs.getString(1));
			}
			return ret;
		} finally {
			if (rs != null) try { rs.close(); } catch (Exception e) {};
			if (stmt != null) try { stmt.close(); } catch (Exception e) {};
		}
	}
	/**
	 * Picks the SQL from the product name read from connection metadata on each call, not from the
	 * dialect field; queryColumns binds owner, table and column pattern in that order.
	 */
	public String columnsByOwnerDictSql() throws SQLException {
		Connection conn = getConnection();
		String product = null==conn ? null : conn.getMetaData().getDatabaseProductName();
		if (MySQL.equals(product)) {
			return
			"SELECT upper(column_name) column_name\n"+ 
			"FROM information_schema.columns\n"+
			"WHERE table_schema = ? AND table_name = ? AND column_name like ? \n"+
			"ORDER BY column_name";										
		}
		return "select column_name from all_tab_columns where owner = :1 and table_name = :2 \n"+
		"and column_name like :2 and rownum < 50 order by column_name\n";
	}
	/**
	 * For MySQL the schema is inlined from the connection catalog; both forms take a table bind
	 * followed by a column-pattern bind.
	 */
	public String columnsDictSql() throws SQLException {
		Connection conn = getConnection();
		String product = null==conn ? null : conn.getMetaData().getDatabaseProductName();
		if (MySQL.equals(product)) {
			String database = null==conn ? null :conn.getCatalog();
			return
					"SELECT upper(column_name) column_name\n"+ 
					"FROM information_schema.columns\n"+
					"WHERE table_schema = '"+database+"'\n"+
					"AND table_name = ? AND column_name like ? \n"+
					"ORDER BY column_name";										
		}
		return "select column_name from all_tab_columns where table_name = :1 and owner in ('PUBLIC','SYS',user) \n"+
		"and column_name like :2 and rownum < 50 order by column_name\n";
	}
	/**
	 * Prefixes of at least this length get prefixWildcard prepended and, in
	 * queryPackageProcedures, the wider owner filter.
	 */
	final private int minPrefLen = 3;
	/**
	 * With a package, a synonym is resolved first, and the query lists the package's procedure
	 * names matching the prefix. Without one, the text is rewritten to list standalone routines;
	 * for example, owner null and prefix "ab" give "owner = user ... object_name like :1 ...
	 * object_type in ('PROCEDURE','FUNCTION')" with one bind "AB%". functionsOnly drops PROCEDURE
	 * from that list.
	 */
	private List<CompletionItem> queryPackageProcedures(String owner, String pkg, String prefix, boolean functionsOnly) throws SQLException {
		if (dialect == Dialect.H2) {
			return new LinkedList<CompletionItem>();
		}
		if (missingId.equals(prefix)) prefix="";
		if (null==prefix) prefix="";
		if (null != pkg) {
			String synTab = getTable(owner, pkg.toUpperCase());
			if (null!=synTab) {
				pkg = synTab;
				int pos1 = synTab.indexOf('.');
				if (0 < pos1) {
					owner = synTab.substring(0,pos1);
					pkg = synTab.substring(pos1+1);
				}
			}			
		}
		String query = "select procedure_name from sys.all_procedures where owner in ('PUBLIC','SYS', USER) and object_name = :1 \n"+
		"and procedure_name like :2 and object_type = 'PACKAGE' \n"+
		"and rownum < 50 order by procedure_name\n";
		if (null == pkg) {
			query = query.replace("procedure_name from", "object_name from");
			query = query.replace("and procedure_name like :2", "");
			query = query.replace("object_name = :1", "object_name like :1");
			query = query.replace("object_type = 'PACKAGE'","object_type in ("+(!functionsOnly ? "'PROCEDURE'," : "")+"'FUNCTION')");
		}
		// A known owner replaces the owner filter with a bind that is set first, ahead of the
		// package and prefix binds.
		if (null != owner) {
			query = query.replace("owner in ('PUBLIC','SYS', USER)", "owner = :1");
			query = query.replace(":2", ":3");
			query = query.replace(":1", ":2");
		}
		if (null == pkg && prefix.length() < minPrefLen) query = query.replace("owner in ('PUBLIC','SYS', USER)", "owner = user");
		Connection conn = getConnection();
		if (conn == null) return new LinkedList<CompletionItem>();
		PreparedStatement stmt = conn.prepareStatement(query);
		int pos = 1;
		if (owner != null) stmt.setObject(pos++, owner.toUpperCase());
		if (null != pkg) stmt.setObject(pos++,pkg.toUpperCase());
		if (minPrefLen <= prefix.length()) stmt.setObject(pos++, prefixWildcard+prefix.toUpperCase()+"%");
		else stmt.setObject(pos++, prefix.toUpperCase()+"%");
		ResultSet rs = executeQuery(stmt);
		try {
			List<CompletionItem> ret = new LinkedList<CompletionItem>();
			while (rs != null && rs.next()) {
				addUnique(rs, ret, CompletionItem.Type.PROCEDURE);
			}
			return ret;
		} finally {
			if (rs != null) try { rs.close(); } catch (Exception e) {};
			if (stmt != null) try { stmt.close(); } catch (Exception e) {};
		}
	}

	protected List<String> queryArguments(String pkg, String function, String prefix) throws SQLException {
		if (dialect == Dialect.H2) {
			return new LinkedList<String>();
		}
		if (missingId.equals(prefix)) prefix="";
		if (null==prefix) prefix="";
		String query = "SELECT  a.owner||'.'||a.package_name||'.'||a.object_name||'.'||a.overload object_name, \n"
		+ " a.argument_name||'=>'||substr(a.argument_name,1,1)||'/*'||a.data_type||' '||a.defaulted||'*/' argument, a.position position \n"+
		"FROM all_arguments a \n"
	    +"WHERE rownum <=50 and    argument_name is not null \n";
	    if (null!=pkg) query += "and package_name = :1 and object_name = :2  and argument_name like :3 \norder by position \n";
	    else  query += "and  object_name = :1 and owner in ('PUBLIC','SYS',user) \n and argument_name like :2 order by position";
		Connection conn = getConnection();
		if (conn == null) return new LinkedList<String>();
		PreparedStatement stmt = conn.prepareStatement(query);
		int pos = 1;
		if (null != pkg) stmt.setObject(pos++,pkg.toUpperCase());
		stmt.setObject(pos++, function.toUpperCase());
		if (minPrefLen <= prefix.length()) stmt.setObject(pos++, prefixWildcard+prefix.toUpperCase()+"%");
		else stmt.setObject(pos++, prefix.toUpperCase()+"%");
		ResultSet rs = executeQuery(stmt);
		try {
			List<String> ret = new LinkedList<String>();
			while (rs != null && rs.next()) {
				String argument = rs.getString(2);
				// Overloads repeat arguments, so identical strings are kept once, in position
				// order.
				if (!ret.contains(argument)) ret.add(argument);
			}
			return ret;
		} finally {
			if (rs != null) try { rs.close(); } catch (Exception e) {};
			if (stmt != null) try { stmt.close(); } catch (Exception e) {};
		}
	}
	private List<String> inlineArguments(List<String> arguments) {
		// first signature is minimal, then full
		List<String> ret = new LinkedList<String>();
		StringBuilder fullArgs = new StringBuilder();
		StringBuilder shortArgs = new StringBuilder();
		for (String arg : arguments) {
			boolean isDefault = (0 < arg.indexOf(" Y*/"));
			arg = arg.replace(" Y*/", "*/");
			arg = arg.replace(" N*/", "*/");		      
			if (fullArgs.length() > 0) fullArgs.append(",");
			fullArgs.append(arg);
			if (!isDefault) {
				if (shortArgs.length() > 0) shortArgs.append(",");
				shortArgs.append(arg);
			}
		}
		if (fullArgs.length() != shortArgs.length()) {
			ret.add("/*min sig:*/"+shortArgs.toString());
			ret.add("/*full sig:*/"+fullArgs.toString());
		} else {
			ret.add(fullArgs.toString());
		}
		return ret;
	}
	/**
	 * Names ending in "." are user entries and are left as they are; every other name goes through
	 * Service.addDoubleQuote before being added.
	 */
	private void addUnique(ResultSet rs, List<CompletionItem> ret, CompletionItem.Type type) throws SQLException {
		String candidate = rs.getString(1);
		if (!candidate.endsWith(".")) {
			candidate = Service.addDoubleQuote(candidate);
		}
		addUnique(candidate, ret, type);
	}

	private void addUnique(String name, List<CompletionItem> ret, CompletionItem.Type type) {
		CompletionItem item = new CompletionItem(name,type);
		if (ret.contains(item)) {
		}
		ret.add(item);
	}
	/**
	 * Compares every pair of dotted items where the first is a COLUMN. The compareTo > 0 test
	 * visits each unordered pair once and never pairs an item with itself. Each pair that
	 * colNamesMatch accepts becomes a "first = second" CONDITION, and the method returns once 51
	 * conditions exist.
	 */
	private List<CompletionItem> joinConditions(List<CompletionItem> items, Map<String, String> alias2table) {
		// join conditions based on naming convention
		List<CompletionItem> ret = new LinkedList<CompletionItem>();
		int cnt=0;
		for (CompletionItem first : items) {
			String firstName = first.entry;
			int fi = firstName.indexOf('.');
			if (fi > 0) if (CompletionItem.Type.COLUMN.equals(first.type)) {
				for (CompletionItem second : items) {
					String secondName = second.entry;
					int si = secondName.indexOf('.');
					if (si > 0) {
						if (firstName.compareTo(secondName) > 0) {
							if ((CompletionItem.Type.COLUMN.equals(first.type)) && colNamesMatch(firstName, secondName, alias2table)) {
								ret.add(new CompletionItem(firstName+" = "+secondName,CompletionItem.Type.CONDITION));
								cnt++;
								if (50<cnt) return ret;
							}
						}
					}
				}
			}
		}
		return ret;
	}
	/**
	 * Identical column names after the dot match at once, as with E.DEPTNO and D.DEPTNO. Otherwise
	 * both aliases must be in alias2table, and a naming rule must hold. One rule: a column
	 * starting with its table name, with the other being that name plus _ID or _NAME, for example
	 * D.DEPT on table DEPT and E.DEPT_ID. The other: both columns share a five-character piece of
	 * their tables and both end in _ID, or both in _NAME.
	 */
	private boolean colNamesMatch(String firstCol, String secondCol, Map<String, String> alias2table) {
		int fi = firstCol.indexOf('.');
		if (fi < 0) return false;
		int si = secondCol.indexOf('.');
		if (si < 0) return false;
		String firstNAME = firstCol.substring(fi+1).toUpperCase();
		String secondNAME = secondCol.substring(si+1).toUpperCase();
		if (null == firstNAME) return false;
		if (firstNAME.equals(secondNAME)) return true;
		String tmp1 = alias2table.get(firstCol.substring(0,fi).toUpperCase());
		if (null == tmp1) return false;
		String firstTABLE = tmp1.toUpperCase();
		String tmp2 = alias2table.get(secondCol.substring(0,si).toUpperCase());
		if (null == tmp2) return false;
		String secondTABLE = tmp2.toUpperCase();
		if (
				(firstNAME.startsWith(firstTABLE) && secondNAME.equals(firstNAME+"_ID"))
				||(firstNAME.startsWith(firstTABLE) && secondNAME.equals(firstNAME+"_NAME"))
				||(secondNAME.startsWith(secondTABLE) && firstNAME.equals(secondNAME+"_ID"))
				||(secondNAME.startsWith(secondTABLE) && firstNAME.equals(secondNAME+"_NAME"))
				||(tabColNamesMatch(firstNAME, firstTABLE) && firstNAME.endsWith("_ID") && tabColNamesMatch(secondNAME, secondTABLE) && secondNAME.endsWith("_ID"))
				||(tabColNamesMatch(firstNAME, firstTABLE) && firstNAME.endsWith("_NAME") && tabColNamesMatch(secondNAME, secondTABLE) && secondNAME.endsWith("_NAME"))
				) {
			return true;
		}
		return false;
	}
	// tests whether a 5 character piece of the table name occurs in the column name
	private boolean tabColNamesMatch(String column, String table) {
		// Names shorter than five characters never match. For table EMPLOYEES the windows tried
		// are EMPLO, MPLOY, PLOYE and LOYEE, so column EMPLOYEE_ID matches on EMPLO.
		if (table.length() < 5 || column.length() < 5) return false;
		for (int i=0;i<table.length()-5;i++) {
			String tab = table.substring(i, i+5);
			if (column.contains(tab)) return true;
		}
		return false;
	}
	/**
	 * Cached for lookups that found no synonym, so a repeated miss returns null without querying
	 * again.
	 */
	private final String NOTASYNONYM = "NOTASYNONYM";
	/**
	 * Keyed by fullName, for example "APP.EMP" or just "EMP"; no entry is ever removed, so results
	 * last for the whole instance.
	 */
	private Map<String,String> synonymCache = new HashMap<String,String>();

	/**
	 * Returns "TABLE_OWNER.TABLE_NAME" for a synonym, or null. Without an owner it searches the
	 * current user's and public synonyms; a given owner is passed through Service.handleMixedCase.
	 * A missing connection or a failed query returns null without caching, so the lookup is
	 * retried next time.
	 */
	private String getTable(String owner, String synonym) {
		if (synonymCache.containsKey(fullName(synonym, owner))) {
			String ret = synonymCache.get(fullName(synonym, owner));
			if (NOTASYNONYM.equals(ret)) return null; else return ret;
		}
		String ownerInClause = "owner in (user,'PUBLIC')";
		if (owner != null) ownerInClause = "owner = ?";
		PreparedStatement stmt=null;
		try {
			Connection conn =getConnection();
			if (null == conn) return null;
			stmt = conn.prepareStatement(
					 "select table_owner, table_name from all_synonyms \n"+
					 "where "+ownerInClause+" and synonym_name=? \n");
			int pos = 1;
			if (owner != null) stmt.setObject(pos++,Service.handleMixedCase(owner));
			stmt.setObject(pos,synonym);
			ResultSet rs = executeQuery(stmt);
			if (null != rs && rs.next()) {
				String ret = rs.getString("table_owner")+"."+rs.getString("table_name");
				synonymCache.put(fullName(synonym, owner), ret);
				return ret;
			}
			synonymCache.put(fullName(synonym, owner),NOTASYNONYM);
			return null;
		} catch (SQLException e) {
			return null;
		} finally {
			// Per JDBC, closing the statement also closes the result set read above.
			if (null != stmt) try { stmt.close();} catch (SQLException e) {}
		}
	}

	/**
	 * Joins owner and synonym into the cache key, for example "APP.EMP", or returns the bare
	 * synonym when there is no owner.
	 */
	private String fullName(String synonym, String owner) {
		if (null==owner) return synonym;
		return owner+"."+synonym;
	}
	/**
	 * Stores the source text from the start of the tuple's first "name" token to the end of its
	 * last one. Any whitespace between those tokens is kept in the stored name.
	 */
	public void lastFunction(Parsed target, Map<String, ParseNode> tuple) {
		ParseNode node = tuple.get("name");
		String name = target.getInput().substring(target.getSrc().get(node.from).begin, target.getSrc().get(node.to-1).end);
		lastFunctionCallName=name;
	}
}
