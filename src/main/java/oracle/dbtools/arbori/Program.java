/*
 * Compiles Arbori text into statements and evaluates them over a parse tree of another language.
 * compile lexes the text, folding each JavaScript action into a single token, then parses it with
 * a shared Arbori parser. Each statement node becomes a Statement holding an expression tree and
 * its attribute list; a statement may refer only to statements compiled before it. eval runs all
 * statements in order with one Evaluator, whose results map lets later references read tuples that
 * are already computed. Callbacks and actions run right after their statement. Each conjunction is
 * solved by a backtracking search that binds one attribute at a time and checks each conjunct once
 * its attributes are bound.
 */
package oracle.dbtools.arbori;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import oracle.arbori.scripting.GlobalMap;
import oracle.arbori.util.Service;
import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.Grammar;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.Token;
import oracle.dbtools.parser.plsql.SyntaxError;

/**
 * An Arbori program: named predicates over the nodes of a parse tree, evaluated one after the
 * other against a parsed input. The language is described in arbori.grammar beside this class.
 * <p>
 * A predicate named by an identifier and followed by "->" calls the method of that name of the
 * callback object, with the parsed input and a map from attribute names to nodes, once for each
 * tuple. Yes/no methods ".name(a, 'x')" are looked up in the program's object (struct), then in
 * the callback; they are asked once all attributes of the predicate are bound, and receive the
 * positions of the attributes, the nodes and the arguments (attribute names, and literals
 * without their quotes).
 */
public class Program {
	/**
	 * Grammar of the analysed language; compile resolves symbol names against it, so it must match
	 * the parser that produced the targets given to eval.
	 */
	protected final Earley parser;
	/**
	 * Searched first for yes/no methods; compile replaces it only when given a non-null object.
	 */
	protected Object struct;
	private ScriptEngine engine;
	private final GlobalMap globals;
	private final boolean allowJS;
	/**
	 * Grows with each compile call; eval runs the statements in this order.
	 */
	private final List<Statement> statements = new ArrayList<Statement>();

	public Program(Earley parser, Object struct) {
		// Uses the shared engine, empty globals and allows JavaScript.
		this(parser, struct, null, new GlobalMap(), true);
	}

	/**
	 * @param engine  the engine that runs JavaScript actions; null for the shared one
	 * @param globals variables visible to every JavaScript action
	 * @param allowJS whether JavaScript actions run at all
	 */
	public Program(Earley parser, Object struct, ScriptEngine engine, GlobalMap globals, boolean allowJS) {
		this.parser = parser;
		this.struct = struct;
		this.engine = engine;
		this.globals = globals;
		this.allowJS = allowJS;
	}

	// ----------------------------------------------------------------------------------------
	// scripting

	private static ScriptEngine sharedEngine = null;
	/**
	 * Set even when no engine is found, so the lookup runs at most once per runtime.
	 */
	private static boolean engineLookedUp = false;

	/**
	 * The JavaScript engine of the actions, or null when the runtime has none.
	 */
	public ScriptEngine getEngine() {
		if (engine == null) {
			engine = sharedEngine();
		}
		return engine;
	}

	private static synchronized ScriptEngine sharedEngine() {
		if (!engineLookedUp) {
			engineLookedUp = true;
			try {
				ScriptEngineManager manager = new ScriptEngineManager();
				// Tries "nashorn" and then "js"; any failure leaves null, and then act skips
				// JavaScript actions.
				sharedEngine = manager.getEngineByName("nashorn");
				if (sharedEngine == null) {
					sharedEngine = manager.getEngineByName("js");
				}
			} catch (Throwable t) {
				sharedEngine = null;
			}
		}
		return sharedEngine;
	}

	public GlobalMap getGlobals() {
		return globals;
	}

	// ----------------------------------------------------------------------------------------
	// compiling

	private static Earley arboriParser = null;

	/**
	 * The parser of Arbori program texts.
	 */
	public static synchronized Earley getArboriParser() {
		if (arboriParser == null) {
			try {
				// Maps Arbori token kinds to grammar symbols: identifiers, double-quoted names,
				// quoted literals, and the AUXILIARY tokens made by lex as JavaScript.
				arboriParser = new Earley(Grammar.rules(Service.readFile(Program.class, "arbori.grammar"))) {
					final int dqName = getSymbol("dq_name");
					final int literal = getSymbol("literal");
					final int javascript = getSymbol("javascript");

					@Override
					protected boolean isIdentifier(int y, List<LexerToken> src, int symbol, Integer suspect) {
						Token type = src.get(y).type;
						if (symbol == identifier) {
							return type == Token.IDENTIFIER;
						}
						if (symbol == dqName) {
							return type == Token.DQUOTED_STRING;
						}
						if (symbol == literal) {
							return type == Token.QUOTED_STRING;
						}
						if (symbol == javascript) {
							return type == Token.AUXILIARY;
						}
						return super.isIdentifier(y, src, symbol, suspect);
					}
				};
				arboriParser.setTopSymbols("program");
			} catch (IOException e) {
				// The grammar resource is read from the classpath, so an I/O error here is raised
				// as an AssertionError rather than being declared.
				throw new AssertionError(e);
			}
		}
		return arboriParser;
	}

	/**
	 * Tokens of a program text; each JavaScript action "-> { ... }" becomes one AUXILIARY token
	 * holding the code between the braces.
	 */
	private static List<LexerToken> lex(String text) {
		List<LexerToken> src = Lexer.parse(text, false, Lexer.DEFAULT, "&");
		List<LexerToken> ret = new ArrayList<LexerToken>();
		for (int i = 0; i < src.size(); i++) {
			LexerToken t = src.get(i);
			// A "{" directly after "-" and ">" starts an action. The depth count keeps nested
			// braces inside it: in "-> { if (a) { b(); } }" depth goes 1, 2, 1, 0 and stops at the
			// last brace. Without a closing brace, the action runs to the end of the text.
			if ("{".equals(t.content) && 2 <= i && ">".equals(src.get(i - 1).content) && "-".equals(src.get(i - 2).content)) {
				int depth = 0;
				int j = i;
				for (; j < src.size(); j++) {
					if ("{".equals(src.get(j).content)) {
						depth++;
					} else if ("}".equals(src.get(j).content) && --depth == 0) {
						break;
					}
				}
				int end = j < src.size() ? src.get(j).end : text.length();
				String code = text.substring(t.end, j < src.size() ? src.get(j).begin : text.length());
				// The token spans the braces but its content excludes them; the "-" and ">" before
				// it stay as their own tokens, and statement detects callbacks by them.
				ret.add(new LexerToken(code, t.begin, end, Token.AUXILIARY));
				// Skips the consumed tokens; the loop's i++ then moves past the closing brace.
				i = j;
				continue;
			}
			ret.add(t);
		}
		return ret;
	}

	/**
	 * Compiles the program text; its statements follow those compiled before.
	 *
	 * @param struct the object whose yes/no methods the predicates call
	 */
	public void compile(String programText, Object struct) throws javax.script.ScriptException {
		if (struct != null) {
			this.struct = struct;
		}
		List<LexerToken> src = lex(programText);
		Earley p = getArboriParser();
		Matrix matrix = new Matrix(p);
		p.parse(src, matrix);
		SyntaxError err = SyntaxError.checkSyntax(programText, new String[] { "program" }, src, p, matrix);
		if (err != null) {
			// The column is reported 1-based.
			throw new javax.script.ScriptException(err.getDetailedMessage(), null, err.line, err.offset + 1);
		}
		ParseNode root = p.forest(src, matrix);
		Compiler c = new Compiler(src);
		// Statements are appended as they compile, so a later statement can resolve a reference to
		// an earlier one.
		for (ParseNode n : root.descendants()) {
			if (n.contains("statement")) {
				statements.add(c.statement(n));
			}
		}
	}

	/**
	 * attributes lists each attribute name once, in order of first use; callback is set when "->"
	 * is present; javascript holds the action's code or null.
	 */
	private static class Statement {
		String name;
		Expr expr;
		List<String> attributes;
		boolean callback;
		String javascript;
	}

	private abstract static class Expr {
		/**
		 * Attribute names, in order of first use.
		 */
		abstract void vars(Set<String> ret);
	}

	private static class Or extends Expr {
		List<Expr> parts = new ArrayList<Expr>();

		@Override
		void vars(Set<String> ret) {
			for (Expr e : parts) {
				e.vars(ret);
			}
		}
	}

	private static class And extends Expr {
		List<Expr> parts = new ArrayList<Expr>();

		@Override
		void vars(Set<String> ret) {
			for (Expr e : parts) {
				e.vars(ret);
			}
		}
	}

	private static class Not extends Expr {
		Expr inner;

		@Override
		void vars(Set<String> ret) {
			inner.vars(ret);
		}
	}

	/**
	 * up is the number of "^" written after the name, that is, parent steps: "x^^" gives up 2.
	 */
	private static class NodeExpr {
		String var;
		int up;
	}

	private static class HasSymbol extends Expr {
		String var;
		int symbol;

		@Override
		void vars(Set<String> ret) {
			ret.add(var);
		}
	}

	/**
	 * op is "=", "<" or "<=".
	 */
	private static class Relation extends Expr {
		NodeExpr left;
		NodeExpr right;
		String op;

		@Override
		void vars(Set<String> ret) {
			ret.add(left.var);
			ret.add(right.var);
		}
	}

	/**
	 * Compares against either a second node or a literal; literal is set only when right is null.
	 */
	private static class ContentEq extends Expr {
		NodeExpr left;
		NodeExpr right;
		String literal;

		@Override
		void vars(Set<String> ret) {
			ret.add(left.var);
			if (right != null) {
				ret.add(right.var);
			}
		}
	}

	/**
	 * isVar runs parallel to args; only identifier arguments are attributes.
	 */
	private static class Call extends Expr {
		String method;
		List<String> args = new ArrayList<String>();
		List<Boolean> isVar = new ArrayList<Boolean>();

		@Override
		void vars(Set<String> ret) {
			for (int i = 0; i < args.size(); i++) {
				if (isVar.get(i)) {
					ret.add(args.get(i));
				}
			}
		}
	}

	private static class Ref extends Expr {
		String name;
		List<String> attributes;

		@Override
		void vars(Set<String> ret) {
			ret.addAll(attributes);
		}
	}

	/**
	 * Turns the parse tree of a program into statements.
	 */
	private class Compiler {
		final List<LexerToken> src;

		Compiler(List<LexerToken> src) {
			this.src = src;
		}

		/**
		 * Only the first token's text, which is enough for names and single-token symbols.
		 */
		String text(ParseNode n) {
			return src.get(n.from).content;
		}

		boolean isToken(ParseNode n, String op) {
			return n.to == n.from + 1 && src.get(n.from).type == Token.OPERATION && src.get(n.from).content.equals(op);
		}

		/**
		 * kids[0] is the name and kids[2] the body. For a body And(HasSymbol x, Relation x < y),
		 * the attributes are [x, y].
		 */
		Statement statement(ParseNode n) throws javax.script.ScriptException {
			List<ParseNode> kids = n.children();
			Statement s = new Statement();
			s.name = text(kids.get(0));
			s.expr = predicate(kids.get(2));
			for (ParseNode k : kids) {
				if (isToken(k, ">")) {
					s.callback = true;
				}
				if (src.get(k.from).type == Token.AUXILIARY) {
					s.javascript = src.get(k.from).content;
				}
			}
			Set<String> vars = new LinkedHashSet<String>();
			s.expr.vars(vars);
			s.attributes = new ArrayList<String>(vars);
			return s;
		}

		/**
		 * Binary "|" and "&", prefix "!", parentheses, and otherwise an atom.
		 */
		Expr predicate(ParseNode n) throws javax.script.ScriptException {
			List<ParseNode> kids = n.children();
			if (kids.size() == 3 && isToken(kids.get(1), "|")) {
				Or ret = new Or();
				add(ret.parts, predicate(kids.get(0)), Or.class);
				add(ret.parts, predicate(kids.get(2)), Or.class);
				return ret;
			}
			if (kids.size() == 3 && isToken(kids.get(1), "&")) {
				And ret = new And();
				add(ret.parts, predicate(kids.get(0)), And.class);
				add(ret.parts, predicate(kids.get(2)), And.class);
				return ret;
			}
			if (kids.size() == 2 && isToken(kids.get(0), "!")) {
				Not ret = new Not();
				ret.inner = predicate(kids.get(1));
				return ret;
			}
			if (kids.size() == 3 && isToken(kids.get(0), "(") && isToken(kids.get(2), ")")) {
				return predicate(kids.get(1));
			}
			return atom(n);
		}

		/**
		 * Flattens nested same-kind parts, so "a | (b | c)" becomes one Or of three parts.
		 * evaluate splits on the top-level Or parts and Search on the top-level And parts.
		 */
		private void add(List<Expr> parts, Expr e, Class<?> kind) {
			if (kind == Or.class && e instanceof Or) {
				parts.addAll(((Or) e).parts);
			} else if (kind == And.class && e instanceof And) {
				parts.addAll(((And) e).parts);
			} else {
				parts.add(e);
			}
		}

		Expr atom(ParseNode n) throws javax.script.ScriptException {
			List<ParseNode> kids = n.children();
			if (n.contains("node_symbol")) {
				HasSymbol ret = new HasSymbol();
				ret.var = text(kids.get(1));
				String name = text(kids.get(3));
				ret.symbol = parser.getSymbol(name);
				// A quoted terminal such as 'select' is retried uppercased.
				if (ret.symbol < 0 && name.startsWith("'")) {
					ret.symbol = parser.getSymbol(name.toUpperCase());
				}
				if (ret.symbol < 0) {
					throw new javax.script.ScriptException("Unknown grammar symbol " + name + " at " + src.get(kids.get(3).from).begin);
				}
				return ret;
			}
			if (n.contains("node_relation")) {
				Relation ret = new Relation();
				ret.left = nodeExpr(kids.get(0));
				ret.right = nodeExpr(kids.get(kids.size() - 1));
				// A relation with four children is taken as "<="; otherwise the middle token is
				// the operator.
				ret.op = kids.size() == 4 ? "<=" : text(kids.get(1));
				return ret;
			}
			if (n.contains("content_comparison")) {
				ContentEq ret = new ContentEq();
				ret.left = nodeExpr(kids.get(1));
				if (kids.size() == 5) {
					ret.right = nodeExpr(kids.get(4));
				} else {
					ret.literal = unquote(text(kids.get(3)));
				}
				return ret;
			}
			if (n.contains("method_call")) {
				Call ret = new Call();
				ret.method = text(kids.get(1));
				methodArgs(kids.get(3), ret);
				return ret;
			}
			// Anything else names a predicate; the loop does not stop at the first match, so the
			// last earlier statement with that name supplies the attributes.
			Ref ret = new Ref();
			ret.name = text(n);
			for (Statement s : statements) {
				if (s.name.equals(ret.name)) {
					ret.attributes = s.attributes;
				}
			}
			if (ret.attributes == null) {
				throw new javax.script.ScriptException("Unknown predicate " + ret.name + " at " + src.get(n.from).begin);
			}
			return ret;
		}

		NodeExpr nodeExpr(ParseNode n) {
			List<ParseNode> kids = n.children();
			if (kids.size() == 2 && isToken(kids.get(1), "^")) {
				NodeExpr ret = nodeExpr(kids.get(0));
				ret.up++;
				return ret;
			}
			NodeExpr ret = new NodeExpr();
			ret.var = text(n);
			return ret;
		}

		void methodArgs(ParseNode n, Call call) {
			List<ParseNode> kids = n.children();
			if (kids.size() == 3 && isToken(kids.get(1), ",")) {
				methodArgs(kids.get(0), call);
				methodArgs(kids.get(2), call);
				return;
			}
			LexerToken t = src.get(n.from);
			// Quoted arguments lose their quotes; other non-identifiers are passed as written.
			call.isVar.add(t.type == Token.IDENTIFIER);
			call.args.add(t.type == Token.QUOTED_STRING ? unquote(t.content) : t.content);
		}
	}

	private static String unquote(String literal) {
		if (2 <= literal.length() && literal.startsWith("'") && literal.endsWith("'")) {
			// "'it''s'" becomes "it's".
			return literal.substring(1, literal.length() - 1).replace("''", "'");
		}
		return literal;
	}

	// ----------------------------------------------------------------------------------------
	// evaluation

	/**
	 * Evaluates every predicate against the parsed input.
	 *
	 * @param callback object whose methods run for the tuples of predicates marked with "->";
	 *                 null for the program's object
	 * @return the predicates by name, in program order
	 */
	public Map<String, MaterializedPredicate> eval(Parsed target, Object callback) throws ScriptException {
		// A null callback falls back to struct, which then serves as both method owner and
		// callback.
		Evaluator ev = new Evaluator(target, callback == null ? struct : callback);
		for (Statement s : statements) {
			MaterializedPredicate mp = ev.evaluate(s);
			// Stored before the action runs and before the next statement, so later references see
			// these tuples; a repeated name overwrites the earlier entry.
			ev.results.put(s.name, mp);
			if (s.callback) {
				ev.act(s, mp);
			}
		}
		return ev.results;
	}

	private class Evaluator {
		final Parsed target;
		final Object callback;
		final List<ParseNode> nodes;
		/**
		 * Symbol id to the nodes carrying it; a node with several symbols appears in several
		 * lists.
		 */
		final Map<Integer, List<ParseNode>> bySymbol = new HashMap<Integer, List<ParseNode>>();
		final Map<String, MaterializedPredicate> results = new LinkedHashMap<String, MaterializedPredicate>();
		/**
		 * Lazily built rows of each referenced predicate, for membership tests in check.
		 */
		final Map<String, Set<List<ParseNode>>> refSets = new HashMap<String, Set<List<ParseNode>>>();
		final Map<String, Method> methods = new HashMap<String, Method>();

		Evaluator(Parsed target, Object callback) {
			this.target = target;
			this.callback = callback;
			nodes = target.getRoot().descendants();
			for (ParseNode n : nodes) {
				for (int s : n.getSymbols()) {
					List<ParseNode> l = bySymbol.get(s);
					if (l == null) {
						l = new ArrayList<ParseNode>();
						bySymbol.put(s, l);
					}
					l.add(n);
				}
			}
		}

		MaterializedPredicate evaluate(Statement s) throws ScriptException {
			Set<Tuple> out = new LinkedHashSet<Tuple>();
			// Each disjunct is searched separately into the same set, with the statement's full
			// attribute list; attributes a disjunct does not use stay null in its tuples.
			if (s.expr instanceof Or) {
				for (Expr d : ((Or) s.expr).parts) {
					solve(d, s.attributes, out);
				}
			} else {
				solve(s.expr, s.attributes, out);
			}
			return new MaterializedPredicate(s.name, s.attributes, new ArrayList<Tuple>(out));
		}

		void solve(Expr e, List<String> attributes, Set<Tuple> out) throws ScriptException {
			new Search(e, attributes, out).search();
		}

		/**
		 * The search state of one conjunction: the attribute positions, the nodes bound and
		 * which conjuncts hold already.
		 */
		private class Search {
			final List<Expr> conjuncts = new ArrayList<Expr>();
			final int[][] conjunctVars;
			final Map<String, Integer> positions = new HashMap<String, Integer>();
			/**
			 * Current partial tuple, indexed by attribute position; bound and done mark what the
			 * current search path has fixed and verified.
			 */
			final ParseNode[] t;
			final boolean[] bound;
			final boolean[] done;
			final int[] vars;
			final Set<Tuple> out;

			Search(Expr e, List<String> attributes, Set<Tuple> out) {
				this.out = out;
				if (e instanceof And) {
					conjuncts.addAll(((And) e).parts);
				} else {
					conjuncts.add(e);
				}
				for (int i = 0; i < attributes.size(); i++) {
					positions.put(attributes.get(i), i);
				}
				t = new ParseNode[attributes.size()];
				bound = new boolean[attributes.size()];
				done = new boolean[conjuncts.size()];
				conjunctVars = new int[conjuncts.size()][];
				vars = positions(e);
				for (int c = 0; c < conjuncts.size(); c++) {
					// a method sees the whole tuple, so it is asked once every attribute is bound
					conjunctVars[c] = hasCall(conjuncts.get(c)) ? vars : positions(conjuncts.get(c));
				}
			}

			boolean hasCall(Expr e) {
				if (e instanceof Call) {
					return true;
				}
				if (e instanceof Not) {
					return hasCall(((Not) e).inner);
				}
				List<Expr> parts = e instanceof And ? ((And) e).parts : e instanceof Or ? ((Or) e).parts : null;
				if (parts != null) {
					for (Expr p : parts) {
						if (hasCall(p)) {
							return true;
						}
					}
				}
				return false;
			}

			int[] positions(Expr e) {
				Set<String> names = new LinkedHashSet<String>();
				e.vars(names);
				int[] ret = new int[names.size()];
				int i = 0;
				for (String name : names) {
					ret[i++] = positions.get(name);
				}
				return ret;
			}

			boolean allBound(int[] vs) {
				for (int v : vs) {
					if (!bound[v]) {
						return false;
					}
				}
				return true;
			}

			void search() throws ScriptException {
				List<Integer> checked = new ArrayList<Integer>();
				try {
					for (int c = 0; c < conjuncts.size(); c++) {
						// Every pending conjunct whose attributes are now bound is checked, and
						// any failure prunes this branch.
						if (!done[c] && allBound(conjunctVars[c])) {
							if (!check(conjuncts.get(c), this)) {
								return;
							}
							done[c] = true;
							checked.add(c);
						}
					}
					if (allBound(vars)) {
						// Cloned because t keeps changing as the search backtracks.
						out.add(new Tuple(t.clone()));
						return;
					}
					generate();
				} finally {
					// Clears only the conjuncts marked at this level, so on return the caller's
					// state is as it was.
					for (int c : checked) {
						done[c] = false;
					}
				}
			}

			void bind(int v, ParseNode n) throws ScriptException {
				t[v] = n;
				bound[v] = true;
				search();
				bound[v] = false;
				t[v] = null;
			}

			/**
			 * Binds the unbound attribute that is cheapest to enumerate, and searches on.
			 */
			void generate() throws ScriptException {
				// 1. a relation to a bound node
				for (int c = 0; c < conjuncts.size(); c++) {
					if (done[c] || !(conjuncts.get(c) instanceof Relation)) {
						continue;
					}
					Relation r = (Relation) conjuncts.get(c);
					int l = positions.get(r.left.var);
					int rt = positions.get(r.right.var);
					// Left unbound and right bound means left^up op right^up is solved from the
					// right node. related returns null when it cannot list candidates cheaply, and
					// the loop then tries the next conjunct.
					if (!bound[l] && bound[rt]) {
						List<ParseNode> candidates = related(r.left, up(t[rt], r.right.up), r.op, false);
						if (candidates != null) {
							for (ParseNode n : candidates) {
								bind(l, n);
							}
							return;
						}
					}
					if (bound[l] && !bound[rt]) {
						List<ParseNode> candidates = related(r.right, up(t[l], r.left.up), r.op, true);
						if (candidates != null) {
							for (ParseNode n : candidates) {
								bind(rt, n);
							}
							return;
						}
					}
				}
				// 2. an earlier predicate
				for (int c = 0; c < conjuncts.size(); c++) {
					if (done[c] || !(conjuncts.get(c) instanceof Ref)) {
						continue;
					}
					Ref ref = (Ref) conjuncts.get(c);
					MaterializedPredicate mp = results.get(ref.name);
					int[] vs = conjunctVars[c];
					// Taken before the tuples are iterated, so each tuple is compared only with
					// bindings made before this step and undoes only the bindings it added.
					boolean[] wasBound = bound.clone();
					for (Tuple tuple : mp.getTuples()) {
						boolean ok = true;
						for (int i = 0; i < vs.length && ok; i++) {
							// Values are located by attribute name in the referenced predicate; vs
							// follows the order of ref.attributes, because positions inserts names
							// in that order.
							ParseNode value = tuple.values[mp.getAttributePosition(ref.attributes.get(i))];
							if (wasBound[vs[i]] && t[vs[i]] != value) {
								ok = false;
							}
						}
						if (!ok) {
							continue;
						}
						for (int i = 0; i < vs.length; i++) {
							t[vs[i]] = tuple.values[mp.getAttributePosition(ref.attributes.get(i))];
							bound[vs[i]] = true;
						}
						search();
						for (int i = 0; i < vs.length; i++) {
							if (!wasBound[vs[i]]) {
								bound[vs[i]] = false;
								t[vs[i]] = null;
							}
						}
					}
					// Only the first pending reference is used for enumeration; the others are
					// checked later via refSets.
					return;
				}
				// 3. the attribute with the fewest nodes of a required symbol
				int best = -1;
				List<ParseNode> bestList = null;
				for (int c = 0; c < conjuncts.size(); c++) {
					if (conjuncts.get(c) instanceof HasSymbol) {
						HasSymbol h = (HasSymbol) conjuncts.get(c);
						int v = positions.get(h.var);
						if (bound[v]) {
							continue;
						}
						List<ParseNode> l = bySymbol.get(h.symbol);
						if (l == null) {
							// An unbound attribute needs a symbol that no node carries, so this
							// branch can yield no tuple.
							return; // no node carries the symbol
						}
						// Chooses the smallest list: if x needs a symbol with 5 nodes and y one
						// with 200, x is bound first.
						if (bestList == null || l.size() < bestList.size()) {
							best = v;
							bestList = l;
						}
					}
				}
				if (best < 0) {
					// 4. any node
					for (int v : vars) {
						if (!bound[v]) {
							best = v;
							bestList = nodes;
							break;
						}
					}
				}
				for (ParseNode n : bestList) {
					bind(best, n);
				}
			}
		}

		/**
		 * Nodes x with relation (x climbed up by e.up) op other, for an unbound x on the left of
		 * op, or on its right when reversed; null when they are not cheap to list.
		 */
		private List<ParseNode> related(NodeExpr e, ParseNode other, String op, boolean reversed) {
			List<ParseNode> ret = new ArrayList<ParseNode>();
			if (other == null) {
				return ret;
			}
			// For "x^k = other", the candidates are the nodes exactly k levels below other: "x^ =
			// y" gives the children of y.
			if ("=".equals(op)) {
				List<ParseNode> level = new ArrayList<ParseNode>();
				level.add(other);
				for (int i = 0; i < e.up; i++) {
					List<ParseNode> next = new ArrayList<ParseNode>();
					for (ParseNode n : level) {
						next.addAll(n.children());
					}
					level = next;
				}
				return level;
			}
			if (e.up != 0) {
				return null;
			}
			// Any op other than "<=" is treated here as strict "<".
			boolean self = "<=".equals(op);
			if (!reversed) {
				// x below other
				for (ParseNode n : other.descendants()) {
					if (self || n != other) {
						ret.add(n);
					}
				}
			} else {
				// other below x
				for (ParseNode n = self ? other : other.parent(); n != null; n = n.parent()) {
					ret.add(n);
				}
			}
			return ret;
		}

		private ParseNode up(ParseNode n, int levels) {
			for (int i = 0; i < levels && n != null; i++) {
				n = n.parent();
			}
			return n;
		}

		/**
		 * Strict: a node is not below itself.
		 */
		private boolean isBelow(ParseNode n, ParseNode ancestor) {
			for (ParseNode p = n.parent(); p != null; p = p.parent()) {
				if (p == ancestor) {
					return true;
				}
			}
			return false;
		}

		private String text(ParseNode n) {
			if (n.from == n.to) {
				return "";
			}
			List<LexerToken> src = target.getSrc();
			return target.getInput().substring(src.get(n.from).begin, src.get(n.to - 1).end);
		}

		private boolean check(Expr e, Search s) throws ScriptException {
			if (e instanceof HasSymbol) {
				ParseNode n = s.t[s.positions.get(((HasSymbol) e).var)];
				return n != null && n.contains(((HasSymbol) e).symbol);
			}
			if (e instanceof Relation) {
				Relation r = (Relation) e;
				ParseNode a = up(s.t[s.positions.get(r.left.var)], r.left.up);
				ParseNode b = up(s.t[s.positions.get(r.right.var)], r.right.up);
				// Climbing past the root yields null, which fails the relation.
				if (a == null || b == null) {
					return false;
				}
				if ("=".equals(r.op)) {
					return a == b;
				}
				if ("<".equals(r.op)) {
					return isBelow(a, b);
				}
				return a == b || isBelow(a, b);
			}
			if (e instanceof ContentEq) {
				ContentEq c = (ContentEq) e;
				ParseNode a = up(s.t[s.positions.get(c.left.var)], c.left.up);
				if (a == null) {
					return false;
				}
				if (c.right == null) {
					// Text comparison ignores case.
					return text(a).equalsIgnoreCase(c.literal);
				}
				ParseNode b = up(s.t[s.positions.get(c.right.var)], c.right.up);
				return b != null && text(a).equalsIgnoreCase(text(b));
			}
			if (e instanceof Not) {
				return !check(((Not) e).inner, s);
			}
			if (e instanceof And) {
				for (Expr p : ((And) e).parts) {
					if (!check(p, s)) {
						return false;
					}
				}
				return true;
			}
			if (e instanceof Or) {
				for (Expr p : ((Or) e).parts) {
					if (check(p, s)) {
						return true;
					}
				}
				return false;
			}
			if (e instanceof Ref) {
				Ref ref = (Ref) e;
				Set<List<ParseNode>> set = refSets.get(ref.name);
				MaterializedPredicate mp = results.get(ref.name);
				if (set == null) {
					set = new HashSet<List<ParseNode>>();
					for (Tuple tuple : mp.getTuples()) {
						List<ParseNode> row = new ArrayList<ParseNode>();
						for (String a : ref.attributes) {
							row.add(tuple.values[mp.getAttributePosition(a)]);
						}
						set.add(row);
					}
					refSets.put(ref.name, set);
				}
				// Builds the current nodes in the referenced predicate's attribute order and tests
				// whether that row is among its tuples.
				List<ParseNode> row = new ArrayList<ParseNode>();
				for (String a : ref.attributes) {
					row.add(s.t[s.positions.get(a)]);
				}
				return set.contains(row);
			}
			return call((Call) e, s);
		}

		private boolean call(Call c, Search s) throws ScriptException {
			Method m = methods.get(c.method);
			Object owner = null;
			// Resolved once per name per eval, struct before callback, and including superclasses.
			// The method must take (Map, ParseNode[], List) and return a boolean.
			if (m == null) {
				for (Object candidate : new Object[] { struct, callback }) {
					if (candidate == null) {
						continue;
					}
					Method found = find(candidate.getClass(), c.method, Map.class, ParseNode[].class, List.class);
					if (found != null) {
						m = found;
						break;
					}
				}
				if (m == null) {
					throw new ScriptException("No method " + c.method + "(Map, ParseNode[], List)");
				}
				methods.put(c.method, m);
			}
			// If struct is an instance of the declaring class it is the receiver, even when the
			// method was found on the callback.
			owner = m.getDeclaringClass().isInstance(struct) ? struct : callback;
			try {
				return (Boolean) m.invoke(owner, s.positions, s.t, c.args);
			} catch (InvocationTargetException e) {
				throw new ScriptException("." + c.method + " failed: " + e.getCause(), e.getCause());
			} catch (IllegalAccessException e) {
				throw new ScriptException("." + c.method + " failed: " + e, e);
			}
		}

		/**
		 * Runs the callback method and the JavaScript action of a statement for each tuple.
		 */
		void act(Statement s, MaterializedPredicate mp) throws ScriptException {
			// The callback method has the statement's name and takes (Parsed, Map); if it is
			// absent, only the JavaScript action runs.
			Method m = callback == null ? null : find(callback.getClass(), s.name, Parsed.class, Map.class);
			ScriptEngine js = s.javascript != null && allowJS ? getEngine() : null;
			for (Tuple tuple : mp.getTuples()) {
				Map<String, ParseNode> map = new LinkedHashMap<String, ParseNode>();
				for (int i = 0; i < s.attributes.size(); i++) {
					map.put(s.attributes.get(i), tuple.values[i]);
				}
				try {
					if (m != null) {
						m.invoke(callback, target, map);
					}
					if (js != null) {
						Bindings b = js.createBindings();
						// Later puts override earlier ones: attribute names hide globals, and
						// "tuple", "target" and "struct" hide attributes with those names.
						b.putAll(globals);
						b.putAll(map);
						b.put("tuple", map);
						b.put("target", target);
						b.put("struct", struct);
						js.eval(s.javascript, b);
					}
				} catch (InvocationTargetException e) {
					throw new ScriptException(s.name + " failed: " + e.getCause(), e.getCause());
				} catch (IllegalAccessException | javax.script.ScriptException e) {
					throw new ScriptException(s.name + " failed: " + e, e);
				}
			}
		}
	}

	private static Method find(Class<?> c, String name, Class<?>... parameterTypes) {
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			try {
				// getDeclaredMethod also finds non-public methods, hence setAccessible; the
				// nearest class declaring the name wins.
				Method m = k.getDeclaredMethod(name, parameterTypes);
				m.setAccessible(true);
				return m;
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		return null;
	}
}
