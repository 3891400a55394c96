package oracle.dbtools.insight;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;

/**
 * Tables and columns of a query read off its parse tree.
 */
public class BasicTabCol {

	/**
	 * A select list item: its expression and the alias it is given, if any.
	 */
	public static class Column {
		public String alias;
		public ParseNode colExpr;

		public Column(String alias, ParseNode colExpr) {
			this.alias = alias;
			this.colExpr = colExpr;
		}
	}

	/**
	 * The subqueries in FROM clauses, by their alias; one without alias is under "inline
	 * subquery".
	 */
	public static Map<String, ParseNode> getInlineViewNodes(ParseNode root, List<LexerToken> src) {
		Map<String, ParseNode> ret = new LinkedHashMap<String, ParseNode>();
		for (ParseNode n : root.descendants()) {
			// Only a query_table_expression with exactly three children whose middle child is a
			// subquery is taken. The middle child is what gets stored.
			if (!n.contains("query_table_expression") || n.children().size() != 3 || !n.children().get(1).contains("subquery")) {
				continue;
			}
			String alias = "inline subquery";
			ParseNode parent = n.parent();
			if (parent != null && parent.contains("table_reference")) {
				// If several t_alias siblings exist, the last one wins. The alias text is the
				// first token of that node.
				for (ParseNode sibling : parent.children()) {
					if (sibling.contains("t_alias")) {
						alias = src.get(sibling.from).content;
					}
				}
			}
			// A repeated alias, or a second subquery without alias, replaces the earlier entry.
			// The key keeps its first position.
			ret.put(alias, n.children().get(1));
		}
		return ret;
	}

	/**
	 * The select list of the first query block at or below the node, or null.
	 */
	public static ParseNode getSelectList(ParseNode node) {
		if (node == null) {
			return null;
		}
		// Returns the first select_list in the order of descendants(), so a nested query block can
		// match when the node is not itself a query block.
		for (ParseNode n : node.descendants()) {
			if (n.contains("select_list")) {
				return n;
			}
		}
		return null;
	}

	/**
	 * The items of a select list, in order.
	 *
	 * @param withStars include the items "*" and "t.*"
	 * @param upperCase give unquoted aliases in upper case
	 */
	public static ArrayList<Column> extractColumns(ParseNode selectList, List<LexerToken> src, boolean withStars, boolean upperCase) {
		ArrayList<Column> ret = new ArrayList<Column>();
		if (selectList != null) {
			collect(selectList, src, withStars, upperCase, ret);
		}
		return ret;
	}

	private static void collect(ParseNode n, List<LexerToken> src, boolean withStars, boolean upperCase, List<Column> ret) {
		List<ParseNode> kids = n.children();
		// A comma-separated list is a three-child node (left, comma, right). Recursing left, then
		// right, flattens it in source order.
		if (n.contains("select_list") && kids.size() == 3 && ",".equals(src.get(kids.get(1).from).content)) {
			collect(kids.get(0), src, withStars, upperCase, ret);
			collect(kids.get(2), src, withStars, upperCase, ret);
			return;
		}
		// Token spans are half-open, so from + 1 == to means the node is exactly one token, here a
		// bare "*".
		if (n.contains("table_star") || (n.from + 1 == n.to && "*".equals(src.get(n.from).content))) {
			if (withStars) {
				ret.add(new Column(null, n));
			}
			return;
		}
		if (n.contains("\"aliased_expr\"")) {
			// The alias is the node's last token. A quoted alias keeps its quotes and its case.
			String alias = src.get(n.to - 1).content;
			if (upperCase && !alias.startsWith("\"")) {
				alias = alias.toUpperCase();
			}
			// The column expression is the first child, without the alias.
			ret.add(new Column(alias, kids.get(0)));
			return;
		}
		// Any other item is kept whole, with a null alias.
		ret.add(new Column(null, n));
	}
}
