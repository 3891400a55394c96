package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.arbori.util.Service;

/**
 * Earley recognizer over a context-free grammar. Items are kept in a {@link Matrix}: the cell
 * [x,y) holds each rule whose first symbols derive the tokens x..y-1, with the count of those
 * symbols. Parse trees are read back from the matrix.
 * <p>
 * Terminals are quoted symbols ('SELECT', ','), matched against the token text, and the token
 * classes decided by {@link #isIdentifier}: identifier, digits and string_literal.
 */
public class Earley extends Parser implements Parseable {
	/**
	 * Whether quoted terminals must match the token text in case too.
	 */
	public boolean isCaseSensitive = false;

	protected int identifier;
	protected int digits;
	protected int string_literal;

	/**
	 * Rules indexes by head symbol; empty for terminals.
	 */
	protected int[][] rulesByHead;
	/**
	 * Symbols that derive the empty token list.
	 */
	protected boolean[] nullable;
	/**
	 * The symbols a parse starts from, by default the heads that no rule of another head refers
	 * to.
	 */
	protected int[] topSymbols;
	/**
	 * Text of quoted terminals, as written and upper-cased, to their symbols.
	 */
	private final Map<String, Integer> keywords = new HashMap<String, Integer>();
	private final Map<String, Integer> upperKeywords = new HashMap<String, Integer>();
	private final boolean[] quoted;

	public Earley(Set<RuleTuple> originalRules) {
		this(originalRules, false);
	}

	/**
	 * @param verbose print the symbol and rule counts
	 */
	public Earley(Set<RuleTuple> originalRules, boolean verbose) {
		super(originalRules);
		identifier = getSymbol("identifier");
		digits = getSymbol("digits");
		string_literal = getSymbol("string_literal");
		int n = allSymbols.length;
		List<List<Integer>> byHead = new ArrayList<List<Integer>>();
		for (int i = 0; i < n; i++) {
			byHead.add(new ArrayList<Integer>());
		}
		boolean[] used = new boolean[n];
		for (int r = 0; r < rules.length; r++) {
			byHead.get(rules[r].head).add(r);
			for (int s : rules[r].rhs) {
				// A head referring to itself does not count as used, so a directly recursive head
				// can still be a top symbol.
				if (s != rules[r].head) {
					used[s] = true;
				}
			}
		}
		rulesByHead = new int[n][];
		for (int i = 0; i < n; i++) {
			List<Integer> l = byHead.get(i);
			rulesByHead[i] = new int[l.size()];
			for (int j = 0; j < l.size(); j++) {
				rulesByHead[i][j] = l.get(j);
			}
		}
		quoted = new boolean[n];
		for (int i = 0; i < n; i++) {
			String s = allSymbols[i];
			// Only symbols that head no rule and have text between the quotes count, e.g. 'SELECT'
			// maps to SELECT; '' is excluded.
			if (rulesByHead[i].length == 0 && 2 < s.length() && s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\'') {
				quoted[i] = true;
				String text = s.substring(1, s.length() - 1);
				keywords.put(text, i);
				upperKeywords.put(text.toUpperCase(), i);
			}
		}
		nullable = new boolean[n];
		boolean changed = true;
		// Repeated until a pass changes nothing. A rule with an empty right side makes its head
		// nullable in the first pass, and heads of all-nullable rules follow. Terminals head no
		// rules, so they never become nullable.
		while (changed) {
			changed = false;
			for (Tuple t : rules) {
				if (nullable[t.head]) {
					continue;
				}
				boolean all = true;
				for (int s : t.rhs) {
					if (!nullable[s]) {
						all = false;
						break;
					}
				}
				if (all) {
					nullable[t.head] = true;
					changed = true;
				}
			}
		}
		List<Integer> tops = new ArrayList<Integer>();
		for (int i = 0; i < n; i++) {
			if (!used[i] && 0 < rulesByHead[i].length) {
				tops.add(i);
			}
		}
		topSymbols = new int[tops.size()];
		for (int i = 0; i < topSymbols.length; i++) {
			topSymbols[i] = tops.get(i);
		}
		if (verbose) {
			System.out.println("symbols = " + n + ", rules = " + rules.length);
		}
	}

	/**
	 * Sets the symbols that a parse starts from.
	 */
	public void setTopSymbols(String... names) {
		List<Integer> tops = new ArrayList<Integer>();
		for (String s : names) {
			int i = getSymbol(s);
			// Unknown names are dropped; with none known, no parse can recognize anything.
			if (0 <= i) {
				tops.add(i);
			}
		}
		topSymbols = new int[tops.size()];
		for (int i = 0; i < topSymbols.length; i++) {
			topSymbols[i] = tops.get(i);
		}
	}

	public boolean isTerminal(int symbol) {
		return rulesByHead[symbol].length == 0;
	}

	/**
	 * The quoted terminal whose text is the token, or null.
	 */
	public Integer keyword(LexerToken token) {
		if (isCaseSensitive) {
			return keywords.get(token.content);
		}
		return upperKeywords.get(token.content.toUpperCase());
	}

	/**
	 * Whether the token at y is of the token class symbol (identifier, digits or string_literal).
	 *
	 * @param suspect the quoted terminal the token text spells, or null
	 */
	protected boolean isIdentifier(int y, List<LexerToken> src, int symbol, Integer suspect) {
		LexerToken token = src.get(y);
		if (symbol == identifier) {
			return token.type == Token.IDENTIFIER || token.type == Token.DQUOTED_STRING || token.type == Token.BQUOTED_STRING;
		}
		if (symbol == digits) {
			return token.type == Token.DIGITS;
		}
		if (symbol == string_literal) {
			return token.type == Token.QUOTED_STRING;
		}
		return false;
	}

	/**
	 * Whether, when a complete headSym-rule's predecessor preSym ends at y, advancing one rule of
	 * the head over [mid,y) is enough. The base parser advances every rule.
	 */
	protected boolean isOptimizable(int headSym, int preSym, int mid, int y) {
		return false;
	}

	/**
	 * Called when the input [x,y) is not recognized as a whole; prints what was expected where
	 * recognition stopped when the matrix is being visualized.
	 */
	protected void diagnose(Matrix m, int x, int y) {
		if (m.visual == null) {
			return;
		}
		int last = m.lastRecognized();
		StringBuilder sb = new StringBuilder("recognized up to token " + last + "; expected:");
		for (long p : predict(last, m)) {
			if (isTerminal(Service.lX(p))) {
				sb.append(' ').append(allSymbols[Service.lX(p)]);
			}
		}
		System.out.println(sb.toString());
	}

	private boolean matches(int y, List<LexerToken> src, int symbol, Integer suspect) {
		if (quoted[symbol]) {
			// Quoted terminals match by text alone, whatever the token type.
			return suspect != null && suspect == symbol;
		}
		return isIdentifier(y, src, symbol, suspect);
	}

	/**
	 * Items (origin, rule, position) in insertion order.
	 */
	private static class Items {
		int[] data = new int[48];
		int size = 0;

		void add(int x, int rule, int pos) {
			// Each item takes three ints, so the array always holds whole triples.
			if (size + 3 > data.length) {
				data = Arrays.copyOf(data, data.length * 2);
			}
			data[size++] = x;
			data[size++] = rule;
			data[size++] = pos;
		}
	}

	@Override
	public void parse(List<LexerToken> src, Matrix m) {
		parse(src, m, topSymbols);
	}

	public void parse(List<LexerToken> src, Matrix m, String[] roots) {
		if (roots == null) {
			parse(src, m, topSymbols);
			return;
		}
		List<Integer> tops = new ArrayList<Integer>();
		for (String s : roots) {
			int i = getSymbol(s);
			if (0 <= i) {
				tops.add(i);
			}
		}
		int[] t = new int[tops.size()];
		for (int i = 0; i < t.length; i++) {
			t[i] = tops.get(i);
		}
		parse(src, m, t);
	}

	public void parse(List<LexerToken> src, Matrix m, int[] tops) {
		int n = src.size();
		m.clear(n);
		// agenda[y] holds the items newly added to cells ending at y. waiting[y] maps each
		// nonterminal to the items that predicted it at y.
		Items[] agenda = new Items[n + 1];
		@SuppressWarnings("unchecked")
		Map<Integer, Items>[] waiting = new Map[n + 1];
		for (int s : tops) {
			for (int r : rulesByHead[s]) {
				add(m, agenda, 0, 0, r, 0);
			}
		}
		for (int y = 0; y <= n; y++) {
			Items list = agenda[y];
			if (list == null) {
				continue;
			}
			// The keyword lookup is done once per position; past the last token there is nothing
			// to scan.
			Integer suspect = y < n ? keyword(src.get(y)) : null;
			Map<Integer, Boolean> matched = new HashMap<Integer, Boolean>();
			Map<Integer, Items> waitingY = new HashMap<Integer, Items>();
			waiting[y] = waitingY;
			// list.size is read on each pass, so items this loop adds to cells ending at y
			// (predictions, nullable skips, completions) join the same list and are processed too.
			for (int i = 0; i < list.size; i += 3) {
				int x = list.data[i];
				int r = list.data[i + 1];
				int p = list.data[i + 2];
				Tuple t = rules[r];
				if (p < t.rhs.length) {
					int sym = t.rhs[p];
					if (0 < rulesByHead[sym].length) {
						Items w = waitingY.get(sym);
						// The rules of sym are predicted once per position, when the first item
						// waits for it.
						if (w == null) {
							w = new Items();
							waitingY.put(sym, w);
							for (int r2 : rulesByHead[sym]) {
								add(m, agenda, y, y, r2, 0);
							}
						}
						w.add(x, r, p);
						// A nullable symbol may already have been completed over an empty span
						// before this item started waiting. The item is advanced over it here, or
						// that completion would be missed.
						if (nullable[sym]) {
							add(m, agenda, x, y, r, p + 1);
						}
					} else if (y < n) {
						Boolean ok = matched.get(sym);
						if (ok == null) {
							ok = matches(y, src, sym, suspect);
							matched.put(sym, ok);
						}
						if (ok) {
							add(m, agenda, x, y + 1, r, p + 1);
						}
					}
				} else {
					// The completed item's origin x is at most y. waiting[x] is complete for x < y
					// and, for x == y, holds the waiters seen so far.
					Items w = waiting[x] == null ? null : waiting[x].get(t.head);
					if (w == null) {
						continue;
					}
					Set<Integer> advancedHeads = null;
					for (int j = 0; j < w.size; j += 3) {
						int head = rules[w.data[j + 1]].head;
						if (isOptimizable(head, t.head, x, y)) {
							if (advancedHeads == null) {
								advancedHeads = new HashSet<Integer>();
							}
							// When optimizable, only the first waiter with a given head is
							// advanced.
							if (!advancedHeads.add(head)) {
								continue;
							}
						}
						add(m, agenda, w.data[j], y, w.data[j + 1], w.data[j + 2] + 1);
					}
				}
			}
			// No item ending at y is added after this point, so the list can be dropped.
			agenda[y] = null;
		}
		if (!recognized(m, 0, n, tops)) {
			diagnose(m, 0, n);
		}
	}

	private static void add(Matrix m, Items[] agenda, int x, int y, int rule, int pos) {
		// Only an item new to its cell is queued, so each item is processed once and the loop
		// ends.
		if (m.getOrCreate(x, y).add(rule, pos)) {
			if (agenda[y] == null) {
				agenda[y] = new Items();
			}
			agenda[y].add(x, rule, pos);
		}
	}

	private boolean recognized(Matrix m, int x, int y, int[] symbols) {
		for (int s : symbols) {
			if (m.recognizes(x, y, s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * What may come at token position pos: pairs (symbol, head of the rule expecting it) packed
	 * with Service.lPair, over the items of all cells ending at pos.
	 */
	public Set<Long> predict(int pos, Matrix m) {
		Set<Long> ret = new TreeSet<Long>();
		for (int x = 0; x <= pos; x++) {
			Cell cell = m.get(x, pos);
			if (cell == null) {
				continue;
			}
			for (int i = 0; i < cell.size(); i++) {
				Tuple t = rules[cell.getRule(i)];
				int p = cell.getPosition(i);
				if (p < t.rhs.length) {
					ret.add(Service.lPair(t.rhs[p], t.head));
				}
			}
		}
		return ret;
	}

	/**
	 * The parse tree of the whole input. When the input is not recognized as one of the top
	 * symbols, the root is a node without symbol whose children are the longest recognized
	 * pieces from left to right, and single tokens where nothing was recognized.
	 */
	@Override
	public ParseNode forest(List<LexerToken> src, Matrix m) {
		int n = src.size();
		Cell top = m.get(0, n);
		if (top != null) {
			for (int s : topSymbols) {
				for (int i = 0; i < top.size(); i++) {
					int r = top.getRule(i);
					if (rules[r].head == s && rules[r].rhs.length == top.getPosition(i)) {
						ParseNode ret = tree(src, m, 0, n, r, top.getPosition(i));
						if (ret != null) {
							return ret;
						}
					}
				}
			}
		}
		ParseNode root = new ParseNode(0, n, -1, this);
		int x = 0;
		while (x < n) {
			ParseNode piece = null;
			// The longest span from x is tried first. A piece always ends past x, so the loop
			// advances.
			for (int y = n; x < y && piece == null; y--) {
				Cell cell = m.get(x, y);
				if (cell != null) {
					piece = treeForACell(src, m, cell, x, y);
				}
			}
			if (piece == null) {
				Integer kw = keyword(src.get(x));
				piece = new ParseNode(x, x + 1, kw == null ? -1 : kw, this);
			}
			root.addChild(piece);
			x = piece.to;
		}
		// A single piece covering everything is returned by itself, detached from the wrapper
		// root.
		if (root.children().size() == 1 && root.children().get(0).from == 0 && root.children().get(0).to == n) {
			ParseNode ret = root.children().get(0);
			root.children().clear();
			ret.detach();
			return ret;
		}
		return root;
	}

	/**
	 * @param timing print how long building the tree took
	 * @param input  the text of src, for the timing line
	 */
	public ParseNode forest(List<LexerToken> src, Matrix m, boolean timing, String input) {
		long t1 = System.currentTimeMillis();
		ParseNode ret = forest(src, m);
		if (timing) {
			System.out.println("tree of " + input.length() + " characters built in " + (System.currentTimeMillis() - t1) + " ms");
		}
		return ret;
	}

	/**
	 * The tree of the outermost complete rule in the cell [x,y); null when no rule is complete
	 * there.
	 */
	public ParseNode treeForACell(List<LexerToken> src, Matrix m, Parser.EarleyCell cell, int x, int y) {
		Set<Integer> heads = new HashSet<Integer>();
		for (int i = 0; i < cell.size(); i++) {
			Tuple t = rules[cell.getRule(i)];
			if (t.rhs.length == cell.getPosition(i)) {
				heads.add(t.head);
			}
		}
		if (heads.isEmpty()) {
			return null;
		}
		Set<Integer> inner = new HashSet<Integer>();
		for (int i = 0; i < cell.size(); i++) {
			Tuple t = rules[cell.getRule(i)];
			// Heads reached from another head through a one-symbol rule, e.g. term in expr: term,
			// are inner. Pass 0 builds outer heads first, and pass 1 falls back to the inner ones.
			if (t.rhs.length == 1 && cell.getPosition(i) == 1 && heads.contains(t.rhs[0]) && t.rhs[0] != t.head) {
				inner.add(t.rhs[0]);
			}
		}
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < cell.size(); i++) {
				int r = cell.getRule(i);
				Tuple t = rules[r];
				if (t.rhs.length == cell.getPosition(i) && (pass == 1 || !inner.contains(t.head))) {
					ParseNode ret = tree(src, m, x, y, r, t.rhs.length);
					if (ret != null) {
						return ret;
					}
				}
			}
		}
		return null;
	}

	/**
	 * The tree of the item (rule, pos) over [x,y): a node of the rule head when the rule is
	 * complete, else a node without symbol, with the recognized symbols as children. Null when
	 * the matrix holds no such derivation.
	 */
	public ParseNode tree(List<LexerToken> src, Matrix m, int x, int y, int rule, int pos) {
		List<ParseNode> kids = new ArrayList<ParseNode>();
		Set<Long> stack = new HashSet<Long>();
		if (pos == rules[rule].rhs.length) {
			// The symbol and span being built go on the stack, so a cycle of rules back to them is
			// cut.
			stack.add(key(rules[rule].head, x, y));
		}
		if (!children(src, m, x, y, rule, pos, kids, stack)) {
			return null;
		}
		return node(x, y, pos == rules[rule].rhs.length ? rules[rule].head : -1, kids);
	}

	private static long key(int symbol, int x, int y) {
		// Symbol, x and y are packed into one long, so x and y must stay below 2^20, e.g. key(5,
		// 1, 2) is 5497559187458.
		return ((long) symbol << 40) | ((long) x << 20) | y;
	}

	private ParseNode node(int x, int y, int symbol, List<ParseNode> kids) {
		ParseNode ret = new ParseNode(x, y, symbol, this);
		List<ParseNode> nonEmpty = new ArrayList<ParseNode>();
		for (ParseNode k : kids) {
			// Children over an empty span, from nullable symbols, are left out of the tree.
			if (k.from < k.to) {
				nonEmpty.add(k);
			}
		}
		if (nonEmpty.size() == 1 && nonEmpty.get(0).from == x && nonEmpty.get(0).to == y) {
			// a chain of rules over one span is one node
			ParseNode only = nonEmpty.get(0);
			for (int s : only.getSymbols()) {
				ret.addSymbol(s);
			}
			for (ParseNode grandChild : new ArrayList<ParseNode>(only.children())) {
				ret.addChild(grandChild);
			}
			return ret;
		}
		for (ParseNode k : nonEmpty) {
			ret.addChild(k);
		}
		return ret;
	}

	private boolean holds(Matrix m, int x, int y, int rule, int pos) {
		if (pos == 0) {
			return x == y;
		}
		Cell cell = m.get(x, y);
		return cell != null && cell.contains(rule, pos);
	}

	/**
	 * Appends to out the trees of the first pos symbols of rule over [x,y); appends nothing and
	 * answers false when there is no derivation.
	 */
	private boolean children(List<LexerToken> src, Matrix m, int x, int y, int rule, int pos, List<ParseNode> out, Set<Long> stack) {
		if (pos == 0) {
			return x == y;
		}
		int sym = rules[rule].rhs[pos - 1];
		if (isTerminal(sym)) {
			// A terminal takes exactly the token y-1, and the item one position back must end
			// there.
			if (y - 1 < x || !holds(m, x, y - 1, rule, pos - 1)) {
				return false;
			}
			if (!children(src, m, x, y - 1, rule, pos - 1, out, stack)) {
				return false;
			}
			out.add(new ParseNode(y - 1, y, sym, this));
			return true;
		}
		// Split points are tried from the right, so the last symbol gets the shortest span and the
		// earlier ones as many tokens as they can derive.
		for (int mid = y; x <= mid; mid--) {
			if (!holds(m, x, mid, rule, pos - 1)) {
				continue;
			}
			ParseNode child = complete(src, m, mid, y, sym, stack);
			if (child == null) {
				continue;
			}
			// The child is built before the left part, and a failing call appends nothing, so a
			// failed split leaves out unchanged.
			if (!children(src, m, x, mid, rule, pos - 1, out, stack)) {
				continue;
			}
			out.add(child);
			return true;
		}
		return false;
	}

	/**
	 * The tree of symbol over [x,y), from a complete rule in the cell; null when there is none
	 * or only through a cycle of rules already being expanded.
	 */
	private ParseNode complete(List<LexerToken> src, Matrix m, int x, int y, int symbol, Set<Long> stack) {
		long k = key(symbol, x, y);
		if (stack.contains(k)) {
			return null;
		}
		Cell cell = m.get(x, y);
		if (cell == null) {
			return null;
		}
		stack.add(k);
		try {
			for (int i = 0; i < cell.size(); i++) {
				int r = cell.getRule(i);
				Tuple t = rules[r];
				if (t.head != symbol || t.rhs.length != cell.getPosition(i)) {
					continue;
				}
				List<ParseNode> kids = new ArrayList<ParseNode>();
				if (children(src, m, x, y, r, t.rhs.length, kids, stack)) {
					return node(x, y, symbol, kids);
				}
			}
			return null;
		} finally {
			// The key is removed on the way out, so the same symbol and span may be built again on
			// another branch.
			stack.remove(k);
		}
	}

	/**
	 * Prints the rules of symbol and, when transitive, of the symbols they refer to, each head
	 * once, breadth first.
	 *
	 * @param withIndexes print the rule indexes too
	 */
	public void printOrderedRules(String symbol, boolean transitive, boolean withIndexes) {
		int start = getSymbol(symbol);
		if (start < 0) {
			System.out.println("no symbol " + symbol);
			return;
		}
		Set<Integer> seen = new HashSet<Integer>();
		LinkedList<Integer> queue = new LinkedList<Integer>();
		queue.add(start);
		seen.add(start);
		while (!queue.isEmpty()) {
			int s = queue.removeFirst();
			for (int r : rulesByHead[s]) {
				System.out.println((withIndexes ? r + ": " : "") + rules[r].toString(allSymbols));
				if (transitive) {
					for (int s2 : rules[r].rhs) {
						if (seen.add(s2)) {
							queue.add(s2);
						}
					}
				}
			}
		}
	}
}
