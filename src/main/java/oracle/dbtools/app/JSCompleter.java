package oracle.dbtools.app;

import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.parser.Earley;

/**
 * Completes JavaScript inside a "script" command: from the line starting with SCRIPT to the line
 * holding a single '/', the text is JavaScript. Proposals are the JavaScript keywords and the
 * names already used in the script that start with the word at the cursor.
 */
public class JSCompleter extends Completer {
	private static final String[] keywords = { "break", "case", "catch", "const", "continue", "default", "delete", "do",
			"else", "false", "finally", "for", "function", "if", "in", "instanceof", "let", "new", "null", "return",
			"switch", "this", "throw", "true", "try", "typeof", "undefined", "var", "while" };

	/**
	 * @param earley the parser of the SQL around the script; the script itself is not parsed
	 */
	public JSCompleter(Earley earley) {
	}

	/**
	 * Start of the JavaScript the cursor is in, or -1 when it is not in a script.
	 */
	static int scriptStart(String input, int pos) {
		int ret = -1;
		int lineStart = 0;
		// Only lines that start at or before the cursor are examined.
		while (lineStart <= pos && lineStart < input.length()) {
			int lineEnd = input.indexOf('\n', lineStart);
			if (lineEnd < 0) {
				lineEnd = input.length();
			}
			String line = input.substring(lineStart, lineEnd).trim();
			// The match is case-insensitive, and SCRIPT must be the whole first word: "script" or
			// "script x" opens a script, but "scripts" does not.
			if (ret < 0 && line.toLowerCase().startsWith("script") && (line.length() == 6 || Character.isWhitespace(line.charAt(6)))) {
				// The script starts after the SCRIPT line. The start is clamped to the input
				// length when that line is the last one.
				ret = Math.min(lineEnd + 1, input.length());
			} else if (0 <= ret && "/".equals(line) && lineEnd < pos) {
				ret = -1;
			}
			lineStart = lineEnd + 1;
		}
		// When the cursor is on the SCRIPT line itself, the start lies past pos and -1 is
		// returned.
		return ret <= pos ? ret : -1;
	}

	@Override
	public CompletionList complete(String input, int pos) {
		CompletionList ret = new CompletionList();
		if (input.length() < pos) {
			pos = input.length();
		}
		int start = scriptStart(input, pos);
		if (start < 0) {
			return ret;
		}
		int begin = pos;
		// The word at the cursor runs back over identifier characters but never past the start of
		// the script.
		while (start < begin && Character.isJavaIdentifierPart(input.charAt(begin - 1))) {
			begin--;
		}
		String prefix = input.substring(begin, pos);
		Set<String> names = new TreeSet<String>();
		for (String k : keywords) {
			names.add(k);
		}
		String script = input.substring(start, pos);
		// The text is split on every non-identifier character. Words starting with a digit are
		// dropped, and so is the typed prefix itself, so it is not offered back.
		for (String word : script.split("[^\\p{javaJavaIdentifierPart}]+")) {
			if (!word.isEmpty() && Character.isJavaIdentifierStart(word.charAt(0)) && !word.equals(prefix)) {
				names.add(word);
			}
		}
		for (String name : names) {
			if (name.startsWith(prefix) && !name.equals(prefix)) {
				// Every name that is not a keyword is labeled JAVA_CLASS.
				ret.add(new CompletionItem(name, keywordOf(name) ? CompletionItem.Type.KEYWORD : CompletionItem.Type.JAVA_CLASS));
			}
		}
		ret.pos = begin;
		return ret;
	}

	private boolean keywordOf(String name) {
		for (String k : keywords) {
			if (k.equals(name)) {
				return true;
			}
		}
		return false;
	}
}
