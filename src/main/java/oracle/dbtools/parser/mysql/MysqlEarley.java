/*
 * Earley parser for MySQL built from MysqlRules. It refuses keyword symbols where an identifier is
 * expected and turns off rule merging for tableSourceItem. main is a manual driver: it reads an
 * example file, lexes and parses it, and prints the tree or a syntax error. getFrequencies lazily
 * loads a shared map of Long keys to Integer counts from a text resource.
 */
package oracle.dbtools.parser.mysql;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import oracle.dbtools.parser.Cell;
import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Visual;
import oracle.dbtools.parser.plsql.SyntaxError;
import oracle.dbtools.parser.plsql.doc.HarvestDoc;
import oracle.dbtools.util.Logger;
import oracle.dbtools.util.Service;

public class MysqlEarley extends Earley {
	public static boolean visualize = false;

	public MysqlEarley() throws Exception {
		super(MysqlRules.getRules());
		initKeywords();
	}

	/**
	 * Field initializers run after super() and before the constructor body, so the symbol table
	 * already exists here and these fields are set by the time initKeywords runs.
	 */
	int tableSourceItem = getSymbol("tableSourceItem");
	/**
	 * Entries keep their single quotes, because getSymbol looks symbols up by their exact names.
	 */
	public String[] keywords = { "'WITH'", "'SELECT'", "'FROM'", "'WHERE'", "'AND'", "'OR'", "'NOT'",
			"'DISTINCT'", "'UNION'", "'ALL'", "'INNER'", "'LEFT'", "'FULL'", "'ON'", "'INSERT'", "'UPDATE'",
			"'CREATE'", "'ALTER'", "'TABLE'", "'VALUES'", "'CASE'", "'WHEN'", "'AS'", "'BEGIN'",
			"'END'", "'IN'"};

	private Set<Integer> _keywords = new TreeSet<Integer>();

	void initKeywords() {
		for (String k : keywords) {
			_keywords.add(getSymbol(k));
		}
	}

	@Override // override to add custom code
	protected boolean isIdentifier(int y, List<LexerToken> src, int symbol, Integer suspect) {
		// Keyword suspects are refused; everything else goes to the superclass check.
		if (suspect != null)
			if (_keywords.contains(suspect))
				return false;
		return super.isIdentifier(y, src, symbol, suspect);
	}

	@Override // override to optimize
	/** Return if the rule is optimizable or not. If we have 
	 *  A -> B C and A->B D we can make X and have X->B E where we don't try to 
	 *  complete if we have a full B. Returning false will prevent the optimization 
	 */
	protected boolean isOptimizable(int headSym, int preSym, int mid, int y) {
		// The head is compared by symbol index, resolved once at construction, not by name.
		if (headSym == tableSourceItem)
			return false;
		return super.isOptimizable(headSym, preSym, mid, y);
	}

	// -------------------------------------------------------------------------------------
	public static void main(String[] args) throws Exception {
		visualize = true;
		String input = Service.readFile("common/src/test/resources/oracle/dbtools/parser/mysql/example.sql");
		Earley earley = new MysqlEarley();
		boolean T = true, F = false;
		earley.printOrderedRules("mysqlVariable", false, false);
		List<LexerToken> src = Lexer.parse(input, false, 319);
		if (src.size() < 100) {
			LexerToken.print(src);
		}
		Matrix matrix = new Matrix(earley);
		if (visualize && src.size() < 1000) {
			matrix.visual = new Visual(src, earley);
		}
		if (!visualize) {
			matrix.visual = null;
		}
		earley.parse(src, matrix);
		if (matrix.visual != null)
			matrix.visual.draw(matrix);
		// A cell spanning 0 to src.size() means the whole input was recognized; otherwise
		// checkSyntax reports against the sqlStatements goal.
		Cell top = matrix.get(0, src.size());
		if (top != null) {
			System.out.println(src.size() + " tokens, top = " + top.toString());
			ParseNode root = earley.forest(src, matrix, true, input);
			if (src.size() < 1000)
				root.printTree();
			else
				root.printTree(10);
		} else {
			System.out.println(SyntaxError.checkSyntax(input, new String[] { "sqlStatements" }, src, earley, matrix));
		}
	}
	

	/** Frequency counts read from
	 * /oracle/dbtools/parser/mysql/frequencies.txt
	 */
	private static Map<Long,Integer> frequencies = null;

	public static final String frequenciesFN = "frequencies.txt";
	public static final String path = "/oracle/dbtools/parser/mysql/";

	/**
	 * Loads on the first call only. Each line is trimmed and split at its first '='; both halves
	 * go through decode, so "12=3" maps 12L to 3 and hex such as "0x1F" is accepted. If the
	 * classpath lookup fails, a file resource is tried. Any exception is logged and ends the load,
	 * leaving whatever entries were read. Because the map is already non-null, later calls do not
	 * retry.
	 */
	public static Map<Long, Integer> getFrequencies() {
		if ( frequencies == null ){
			frequencies = new HashMap<Long,Integer>();
			URL u = MysqlEarley.class.getResource(path + frequenciesFN);
			try {
				if ( u == null ){ 
					u = Service.fileNameGitResource(MysqlEarley.class, path + frequenciesFN);
				}
				InputStream is = u.openStream();
				StringTokenizer st = new StringTokenizer(Service.readFile(is), "\n");
				while ( st.hasMoreTokens()) {
					String token = st.nextToken();
					token = token.trim();
					// A line without '=' gives pos -1, and substring then throws, which ends the
					// load.
					int pos = token.indexOf('=');
					String head = token.substring(0,pos);
					String tail = token.substring(pos+1);
					frequencies.put(Long.decode(head), Integer.decode(tail));
				}
				is.close();
			} catch (Exception e) {
				Logger.severe(HarvestDoc.class,"Failed to read frequnecies: " + e.getMessage());
			}
		}
		return frequencies;
	}

}
