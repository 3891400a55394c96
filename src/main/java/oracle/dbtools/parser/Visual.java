package oracle.dbtools.parser;

import java.util.List;

/**
 * Text picture of a recognition matrix, for debugging: one row per end position y, one column
 * per start x, each nonempty cell shown by the count of its items, complete ones marked '*'.
 */
public class Visual {
	private final List<LexerToken> src;
	private final Earley parser;

	public Visual(List<LexerToken> src, Earley parser) {
		this.src = src;
		this.parser = parser;
	}

	public void draw(Matrix matrix) {
		StringBuilder sb = new StringBuilder();
		// Positions are boundaries between tokens, so y runs up to src.size(). Row y names the
		// token that ends there, and row 0 has none.
		for (int y = 0; y <= src.size(); y++) {
			sb.append(String.format("%4d %-12s|", y, y == 0 ? "" : abbreviate(src.get(y - 1).content)));
			// Only x <= y is drawn, since a span cannot start after it ends.
			for (int x = 0; x <= y; x++) {
				Cell cell = matrix.get(x, y);
				if (cell == null) {
					sb.append("    .");
					continue;
				}
				boolean complete = false;
				for (int i = 0; i < cell.size(); i++) {
					// An item is complete when its position has reached the end of the rule's rhs.
					if (parser.rules[cell.getRule(i)].rhs.length == cell.getPosition(i)) {
						complete = true;
						break;
					}
				}
				sb.append(String.format("%4d%s", cell.size(), complete ? "*" : " "));
			}
			sb.append('\n');
		}
		System.out.print(sb.toString());
	}

	private static String abbreviate(String s) {
		// This keeps 11 characters plus '~', so every name fits the 12-wide column of the row
		// header.
		return s.length() <= 12 ? s : s.substring(0, 11) + "~";
	}
}
