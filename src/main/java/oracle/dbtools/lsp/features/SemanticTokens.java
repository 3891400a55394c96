/*
 * Builds semantic token data for a BackgroundParser's text in two passes. When a finished parse
 * tree exists, a walk over single-token nodes records a type index and modifier bits by character
 * offset. The text is then lexed again, and each comment, string, number and name adds five
 * relative integers to data. toJson prints these as one flat array.
 */
package oracle.dbtools.lsp.features;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Token;
import oracle.dbtools.parser.json.Jsonable;

/**
 * Token kinds of a document for highlighting, in the protocol's relative encoding: for each
 * token its line and start relative to the token before, its length, its type (index into
 * semanticTokenTypes) and modifiers (bits of semanticTokenModifiers).
 */
public class SemanticTokens implements Jsonable {
	public static final String[] semanticTokenTypes = { "keyword", "string", "number", "comment", "variable", "function",
			"type", "operator", "parameter" };
	public static final String[] semanticTokenModifiers = { "declaration", "readonly" };

	private final List<Integer> data = new ArrayList<Integer>();

	public SemanticTokens(BackgroundParser parser) {
		String text = parser.text;
		// the kind each parsed token position is recognized as
		Map<Integer, Integer> kinds = new HashMap<Integer, Integer>();
		Map<Integer, Integer> modifiers = new HashMap<Integer, Integer>();
		List<LexerToken> src = parser.src;
		ParseNode root = parser.root;
		// Without a finished tree both maps stay empty, so names below are either skipped as
		// keywords or marked as variables.
		if (root != null && !parser.isParsing()) {
			for (ParseNode n : root.descendants()) {
				// Only nodes that span exactly one token lying inside src are classified.
				if (n.to != n.from + 1 || src.size() <= n.from) {
					continue;
				}
				int begin = src.get(n.from).begin;
				if (n.isLeaf() && 0 < n.getSymbols().length
						&& parser.earley.allSymbols[n.getSymbols()[n.getSymbols().length - 1]].startsWith("'")
						&& src.get(n.from).type == Token.IDENTIFIER) {
					// A leaf matched by a quoted grammar literal but lexed as an identifier is
					// shown as a keyword (type 0).
					kinds.put(begin, 0);
				} else if (n.contains("decl_id")) {
					// This put overrides any kind recorded earlier at this offset, marking a
					// variable (4) with the declaration bit 1; the putIfAbsent calls below never
					// override.
					kinds.put(begin, 4);
					modifiers.put(begin, 1);
				} else if (n.contains("func_name") || n.contains("table_name")) {
					kinds.putIfAbsent(begin, 5);
				} else if (n.contains("type_name")) {
					kinds.putIfAbsent(begin, 6);
				}
			}
		}
		int lastLine = 0;
		int lastStart = 0;
		for (LexerToken t : Lexer.parse(text, true)) {
			int type;
			switch (t.type) {
			case COMMENT:
			case LINE_COMMENT:
				type = 3;
				break;
			case QUOTED_STRING:
				type = 1;
				break;
			case DIGITS:
				type = 2;
				break;
			case IDENTIFIER:
			case DQUOTED_STRING:
				// A recorded kind wins; otherwise a name the grammar knows as a keyword is skipped
				// (-1), and any other name is a variable (4).
				type = kinds.getOrDefault(t.begin, parser.earley.keyword(t) != null && !kinds.containsKey(t.begin) ? -1 : 4);
				break;
			default:
				type = -1;
			}
			if (type < 0) {
				continue;
			}
			int line = parser.charPos2LineNo0(t.begin);
			int start = t.begin - parser.lineNo2CharPos0(line);
			int lineEnd = text.indexOf('\n', t.begin);
			// A token that crosses a line break is cut at the first '\n' after its start: a
			// comment from offset 10 to 30 with '\n' at 18 gets length 8.
			int length = (lineEnd < 0 || t.end <= lineEnd ? t.end : lineEnd) - t.begin;
			data.add(line - lastLine);
			// The start is relative to the previous token only on the same line; on a new line it
			// is the absolute column.
			data.add(line == lastLine ? start - lastStart : start);
			data.add(length);
			data.add(type);
			data.add(modifiers.getOrDefault(t.begin, 0));
			lastLine = line;
			lastStart = start;
		}
	}

	@Override
	public String toJson() {
		StringBuilder sb = new StringBuilder("{\"data\":[");
		for (int i = 0; i < data.size(); i++) {
			sb.append(i == 0 ? "" : ",").append(data.get(i));
		}
		return sb.append("]}").toString();
	}
}
