/*
 * Keeps one document's text and analyzes it on a daemon worker thread. Each updateText raises a
 * version number. The worker then lexes, parses, checks and runs the lsp.arbori program on the
 * newest text, and marks each stage done with that version. Requests call the waitFor methods to
 * block until a stage matches the current version or the timeout passes, and then read the
 * volatile results: tokens, tree, diagnostics, lenses and folding ranges. The line map built
 * during lexing backs every conversion between character offsets and line and column positions.
 */
package oracle.dbtools.lsp;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.arbori.util.CharOffsets;
import oracle.dbtools.app.BestPractice;
import oracle.dbtools.app.Completer;
import oracle.dbtools.app.Issue;
import oracle.dbtools.app.SqlCompleter;
import oracle.dbtools.arbori.MaterializedPredicate;
import oracle.dbtools.arbori.SqlProgram;
import oracle.dbtools.arbori.Tuple;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.lsp.dictionary.OracleDictionary;
import oracle.dbtools.lsp.dictionary.Registry;
import oracle.dbtools.lsp.features.Diagnostics;
import oracle.dbtools.lsp.features.DocumentSymbol;
import oracle.dbtools.lsp.features.FoldingRange;
import oracle.dbtools.lsp.features.Position;
import oracle.dbtools.lsp.features.Range;
import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.json.Util;
import oracle.dbtools.parser.plsql.SqlEarley;
import oracle.dbtools.parser.plsql.SyntaxError;

/**
 * A document of the language server, analyzed on a thread of its own each time its text
 * changes: lexed, parsed, checked (syntax and best practices) and read by lsp.arbori for code
 * lenses and folding ranges. Requests wait for the stage they need.
 */
public class BackgroundParser {
	/**
	 * How long a request waits for a stage, in milliseconds.
	 */
	public static long timeout = 30000;

	/**
	 * All documents share this program; the synchronized accessor loads it once, on first use.
	 */
	private static SqlProgram program = null;

	private static synchronized SqlProgram program() throws IOException {
		if (program == null) {
			program = new SqlProgram(BackgroundParser.class, "lsp.arbori");
		}
		return program;
	}

	public final LanguageServer languageServer;
	/**
	 * The document URI in its JSON quotes, as the server keys documents.
	 */
	public final String url;
	public volatile String text;
	public final Earley earley = SqlEarley.getInstance();
	public final String topSymbol = "sql_statements";
	public volatile List<LexerToken> src = new ArrayList<LexerToken>();
	public volatile Matrix matrix;
	public volatile ParseNode root;
	public volatile CodeLens[] codeLens = new CodeLens[0];
	public volatile List<FoldingRange> foldingRanges = new ArrayList<FoldingRange>();
	public volatile boolean quit = false;
	public boolean enableCodeLens = true;
	/**
	 * Character position of the cursor, as last reported.
	 */
	public int lastCharPos = 0;

	private final OracleDictionary registry;
	private volatile int[] lineMap = new int[0];
	private volatile List<Diagnostics> diagnostics = new ArrayList<Diagnostics>();

	private final Object lock = new Object();
	private int version = 0;
	private int lexed = -1;
	private int parsed = -1;
	private int analyzed = -1;
	private Thread worker = null;

	private BackgroundParser(String input, String url, LanguageServer languageServer) {
		this.url = url;
		this.languageServer = languageServer;
		this.text = input;
		this.registry = new OracleDictionary(languageServer, this);
	}

	/**
	 * Loading the program here makes a failure to read lsp.arbori reach the caller as an
	 * IOException before any thread starts.
	 */
	public static BackgroundParser factory(String input, String url, LanguageServer languageServer) throws IOException {
		program();
		BackgroundParser ret = new BackgroundParser(input, url, languageServer);
		ret.updateText(input);
		return ret;
	}

	/**
	 * The document URI without quotes.
	 */
	public String getUri() {
		// Stored URLs normally carry their JSON quotes; a URL that does not start with a quote is
		// returned unchanged.
		return url.startsWith("\"") ? Util.cleanText(url) : url;
	}

	/**
	 * Takes new text and starts its analysis.
	 */
	public void updateText(String input) {
		// Raising the version under the lock makes any analysis in progress stale and wakes the
		// worker. The thread is created only on the first call and is reused afterwards.
		synchronized (lock) {
			text = input;
			version++;
			lock.notifyAll();
			if (worker == null) {
				worker = new Thread(this::work, "parser " + url);
				worker.setDaemon(true);
				worker.start();
			}
		}
	}

	/**
	 * Waits while the newest version is fully analyzed, then copies version and text together
	 * under the lock, so an analysis never pairs one version's number with another's text. The
	 * one-second bound on the wait lets the loop notice quit without a notify, and an interrupt
	 * ends the thread.
	 */
	private void work() {
		while (!quit) {
			int v;
			String t;
			synchronized (lock) {
				while (analyzed == version && !quit) {
					try {
						lock.wait(1000);
					} catch (InterruptedException e) {
						return;
					}
				}
				v = version;
				t = text;
			}
			try {
				analyze(v, t);
			} catch (Throwable e) {
				LSP.Log.log(java.util.logging.Level.SEVERE, "analysis of " + url + " failed", e);
				finish(v, 3);
			}
		}
	}

	private boolean stale(int v) {
		synchronized (lock) {
			return v != version || quit;
		}
	}

	/**
	 * Stages are cumulative: finish(5, 3) sets lexed, parsed and analyzed to 5, while finish(5, 1)
	 * sets only lexed.
	 */
	private void finish(int v, int stage) {
		synchronized (lock) {
			if (1 <= stage) {
				lexed = v;
			}
			if (2 <= stage) {
				parsed = v;
			}
			if (3 <= stage) {
				analyzed = v;
			}
			lock.notifyAll();
		}
	}

	private void analyze(int v, String t) throws Exception {
		List<LexerToken> tokens = Lexer.parse(t);
		// The line map and tokens are stored before stage 1 is marked, so requests released by
		// waitForLexingFinish can already turn token offsets into lines.
		lineMap = CharOffsets.lineMap(t);
		src = tokens;
		finish(v, 1);
		// Newer text makes this run stop after lexing, and the next loop round starts on the new
		// text. The later stages do not check again and run to the end.
		if (stale(v)) {
			return;
		}
		Parsed target = new Parsed(t, tokens, earley, new String[] { topSymbol });
		ParseNode r = target.getRoot();
		matrix = target.getMatrix();
		root = r;
		registry.analyze(tokens, r);
		List<Diagnostics> found = new ArrayList<Diagnostics>();
		SyntaxError err = SyntaxError.checkSyntax(t, new String[] { topSymbol }, tokens, earley, matrix);
		if (err != null) {
			// A syntax error becomes a severity-1 diagnostic; the max keeps its range from ending
			// before it begins.
			found.add(new Diagnostics(charRange(err.begin, Math.max(err.end, err.begin)), err.getMessage(), 1, "syntax"));
		}
		BestPractice bp = BestPractice.getInstance();
		// The best-practice checker is one shared instance, so its report is taken under the
		// instance's lock, one document at a time.
		synchronized (bp) {
			for (Issue i : bp.report(t, false)) {
				found.add(new Diagnostics(charRange(i.begin, i.end), i.message, 2, i.code));
			}
		}
		// Diagnostics are stored before the arbori evaluation, so they are kept even if that
		// evaluation throws.
		diagnostics = found;
		Map<String, MaterializedPredicate> output = program().eval(target, null);
		List<CodeLens> lenses = new ArrayList<CodeLens>();
		MaterializedPredicate statements = output.get("statements");
		for (Tuple tuple : statements.getTuples()) {
			lenses.add(new CodeLens(CodeLens.RUN, statements.getAttribute(tuple, "stmt"), this));
		}
		List<FoldingRange> folds = new ArrayList<FoldingRange>();
		MaterializedPredicate nodes = output.get("folds");
		for (Tuple tuple : nodes.getTuples()) {
			ParseNode n = nodes.getAttribute(tuple, "node");
			// A fold spans from the line of the node's first token to the line of its last token,
			// because n.to is exclusive. A node on a single line gives no fold.
			int first = charPos2LineNo0(tokens.get(n.from).begin);
			int last = charPos2LineNo0(tokens.get(n.to - 1).end);
			if (first < last) {
				folds.add(new FoldingRange(first, last));
			}
		}
		foldingRanges = folds;
		codeLens = lenses.toArray(new CodeLens[0]);
		// Stage 2 is never marked on its own: parsed is set only here, so waitForParsingFinish
		// returns together with the arbori stage.
		finish(v, 3);
	}

	/**
	 * The deadline is fixed on entry, so repeated wakeups do not extend it. After each wake the
	 * check is made against the current version, so a newer updateText makes the caller wait for
	 * the newer analysis. Returns false on timeout, interrupt or quit.
	 */
	private boolean waitFor(int stage) {
		long end = System.currentTimeMillis() + timeout;
		synchronized (lock) {
			while (!quit) {
				// Stage 1 reads lexed, stage 2 reads parsed, and any other stage reads analyzed.
				int done = stage == 1 ? lexed : stage == 2 ? parsed : analyzed;
				if (done == version) {
					return true;
				}
				long rest = end - System.currentTimeMillis();
				if (rest <= 0) {
					return false;
				}
				try {
					lock.wait(rest);
				} catch (InterruptedException e) {
					return false;
				}
			}
			return false;
		}
	}

	public boolean waitForLexingFinish() {
		return waitFor(1);
	}

	public boolean waitForParsingFinish() {
		return waitFor(2);
	}

	public boolean waitForArboriFinish() {
		return waitFor(3);
	}

	public boolean isParsing() {
		synchronized (lock) {
			// Stays true until the full analysis of the newest version ends, because that is when
			// parsed is set.
			return parsed != version;
		}
	}

	public Registry getRegistry() {
		return registry;
	}

	public String associatedFullConnStr() {
		return registry.fullConnString();
	}

	/**
	 * A completer on the document's connection.
	 */
	public Completer getCompleter() {
		Object conn = registry.getConnection();
		// Without a JDBC connection the completer gets null.
		return new SqlCompleter(conn instanceof Connection ? (Connection) conn : null);
	}

	public PublishDiagnosticsParams publishDiagnostics() {
		return new PublishDiagnosticsParams(url, diagnostics);
	}

	public void resetDiagnostics() {
		diagnostics = new ArrayList<Diagnostics>();
	}

	/**
	 * Analyzes the document again and sends the client its diagnostics and lenses.
	 */
	public void documentBump() {
		languageServer.getLSP().documentBump(this);
	}

	public int getLastCharPos() {
		return lastCharPos;
	}

	/**
	 * Outline: the program units and statements of the tree.
	 */
	public List<DocumentSymbol> filter(ParseNode root) {
		List<DocumentSymbol> ret = new ArrayList<DocumentSymbol>();
		List<LexerToken> tokens = src;
		for (ParseNode n : root.descendants()) {
			// Skips empty nodes, and nodes that reach past the current token list, which a newer
			// lexing may have replaced.
			if (n.from == n.to || tokens.size() < n.to) {
				continue;
			}
			ParseNode p = n.parent();
			// For a procedure or function name, the symbol covers the whole body when the heading
			// belongs to one, or else just the heading. The name itself is the selection range.
			if (n.contains("decl_id") && p != null && (p.contains("procedure_heading") || p.contains("function_heading"))) {
				ParseNode unit = p.parent() != null && (p.parent().contains("procedure_body") || p.parent().contains("function_body")) ? p.parent() : p;
				ret.add(new DocumentSymbol(tokens.get(n.from).content, p.contains("function_heading") ? "function" : "procedure", 12,
						nodeRange(unit), nodeRange(n)));
			} else if (n.contains("dotted_name") && p != null && (p.contains("package_spec") || p.contains("package_body"))) {
				ret.add(new DocumentSymbol(tokens.get(n.from).content, p.contains("package_body") ? "package body" : "package", 4,
						nodeRange(p), nodeRange(n)));
			} else if (n.contains("sql_statement") && !n.contains("plsql_unit")) {
				// A statement is named by its first token in upper case plus the next token, so
				// "select a from t" gives "SELECT a".
				String name = tokens.get(n.from).content.toUpperCase();
				if (n.from + 1 < n.to) {
					name += " " + tokens.get(n.from + 1).content;
				}
				ret.add(new DocumentSymbol(name, "statement", 19, nodeRange(n), tokenRange(n.from)));
			}
		}
		return ret;
	}

	public int lineNo2CharPos1(int line) {
		// Converts a 1-based line to the 0-based form, so lineNo2CharPos1(1) equals
		// lineNo2CharPos0(0).
		return lineNo2CharPos0(line - 1);
	}

	public int lineNo2CharPos0(int line) {
		int[] map = lineMap;
		if (map.length == 0) {
			return line == 0 ? 0 : text.length();
		}
		return CharOffsets.lineNo2CharPos0(map, line);
	}

	public int charPos2LineNo0(int pos) {
		return CharOffsets.charPos2LineNo0(lineMap, pos);
	}

	public int charPos2LineNo1(int pos) {
		return CharOffsets.charPos2LineNo1(lineMap, pos);
	}

	private Position position(int pos) {
		int line = charPos2LineNo0(pos);
		return new Position(line, pos - lineNo2CharPos0(line));
	}

	public Range charRange(int begin, int end) {
		return new Range(position(begin), position(end));
	}

	public Range tokenRange(int i) {
		LexerToken t = src.get(i);
		return charRange(t.begin, t.end);
	}

	public Range nodeRange(ParseNode n) {
		List<LexerToken> tokens = src;
		// The range ends where the node's last token ends; the max keeps an empty node, where to
		// equals from, on its first token.
		return charRange(tokens.get(n.from).begin, tokens.get(Math.max(n.from, n.to - 1)).end);
	}
}
