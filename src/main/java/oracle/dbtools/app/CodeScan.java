package oracle.dbtools.app;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.arbori.util.CharOffsets;
import oracle.arbori.util.Service;
import oracle.dbtools.arbori.MaterializedPredicate;
import oracle.dbtools.arbori.Program;
import oracle.dbtools.arbori.ScriptException;
import oracle.dbtools.arbori.Tuple;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.plsql.SqlEarley;

/**
 * Checks code against rules written in Arbori. The rule files, named relative to this class,
 * are read in order as one program, so later files may use the predicates of earlier ones. A
 * predicate named "CODE: message" in double quotes is a rule: each of its tuples is an issue,
 * located at the node of its first attribute. The program's yes/no methods and actions are the
 * public methods of the scanner; target holds the input while it is scanned.
 */
public class CodeScan {
	protected Parsed target = null;
	private final Program program;

	public CodeScan(String[] ruleFiles) {
		program = new Program(SqlEarley.getInstance(), this);
		StringBuilder text = new StringBuilder();
		for (String file : ruleFiles) {
			try {
				// Each file is followed by a newline, so the last line of one file and the first
				// line of the next stay separate.
				text.append(Service.readFile(CodeScan.class, file)).append('\n');
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}
		try {
			// The files are compiled as one text, so a predicate defined in an earlier file can be
			// used by a later one.
			program.compile(text.toString(), this);
		} catch (javax.script.ScriptException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The issues of the input, in order of position.
	 *
	 * @param timing print how long parsing and checking took
	 */
	public Set<Issue> report(String input, boolean timing) {
		long t1 = System.currentTimeMillis();
		List<LexerToken> src = Lexer.parse(input);
		target = new Parsed(input, src, SqlEarley.getInstance(), (String[]) null);
		// The tree is requested here, before t2 is taken, so that building it counts as parse time
		// rather than scan time.
		target.getRoot();
		long t2 = System.currentTimeMillis();
		Map<String, MaterializedPredicate> output;
		try {
			output = program.eval(target, this);
		} catch (ScriptException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		long t3 = System.currentTimeMillis();
		if (timing) {
			System.out.println("parse time = " + (t2 - t1) + " ms, scan time = " + (t3 - t2) + " ms");
		}
		// The TreeSet orders and merges by Issue.compareTo, so a rule that matches the same span
		// twice gives one issue.
		Set<Issue> ret = new TreeSet<Issue>();
		for (MaterializedPredicate mp : output.values()) {
			String name = mp.getName();
			int colon = name.indexOf(':');
			// Only predicates whose name starts with a double quote, holds a colon and has at
			// least one attribute are rules; the rest are helpers.
			if (!name.startsWith("\"") || colon < 0 || mp.getAttributes().isEmpty()) {
				continue;
			}
			// The code is the text between the opening quote and the first colon, and the message
			// runs from the colon to the closing quote. For example, "X-1: msg" gives code X-1 and
			// message msg.
			String code = name.substring(1, colon).trim();
			String message = name.substring(colon + 1, name.length() - 1).trim();
			for (Tuple t : mp.getTuples()) {
				ParseNode node = t.get(0);
				// A missing node or an empty span has no text to point at, so it is skipped.
				if (node == null || node.from == node.to) {
					continue;
				}
				int begin = src.get(node.from).begin;
				// The span is half-open, so the last token of the node is to - 1.
				int end = src.get(node.to - 1).end;
				ret.add(new Issue(code, message, node.from, node.to, begin, end, CharOffsets.charPos2LineNo(input, begin),
						input.substring(begin, end)));
			}
		}
		return ret;
	}
}
