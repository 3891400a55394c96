package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A node of the parse tree: the tokens [from,to) and the grammar symbols recognized over them.
 * A chain of single-symbol rules over one span (expr ⇒ column ⇒ identifier) is one node with
 * several symbols, the outermost first.
 */
public class ParseNode implements Comparable<ParseNode> {
	public int from;
	public int to;
	private int[] symbols = new int[0];
	private final Parser parser;
	private ParseNode parent = null;
	private final List<ParseNode> children = new ArrayList<ParseNode>();

	public ParseNode(int from, int to, int symbol, Parser parser) {
		this.from = from;
		this.to = to;
		this.parser = parser;
		// A negative symbol gives a node with no symbols.
		if (0 <= symbol) {
			addSymbol(symbol);
		}
	}

	public void addSymbol(int symbol) {
		// A symbol already present is ignored and the order of first addition is kept; that order
		// is what makes the first symbol the outermost.
		for (int s : symbols) {
			if (s == symbol) {
				return;
			}
		}
		int[] tmp = new int[symbols.length + 1];
		System.arraycopy(symbols, 0, tmp, 0, symbols.length);
		tmp[symbols.length] = symbol;
		symbols = tmp;
	}

	public void addChild(ParseNode child) {
		// The child is not removed from any earlier parent; call detach first when moving a node.
		child.parent = this;
		children.add(child);
	}

	/**
	 * The symbol indexes of this node, outermost first.
	 */
	public int[] getSymbols() {
		// Returns the array itself, not a copy.
		return symbols;
	}

	public boolean contains(int symbol) {
		for (int s : symbols) {
			if (s == symbol) {
				return true;
			}
		}
		return false;
	}

	public boolean contains(String symbol) {
		// A symbol name the grammar does not know is never contained.
		Integer s = parser.symbolIndexes.get(symbol);
		return s != null && contains(s);
	}

	/**
	 * Cuts this node from its parent.
	 */
	public void detach() {
		if (parent != null) {
			parent.children.remove(this);
			parent = null;
		}
	}

	public ParseNode parent() {
		return parent;
	}

	public List<ParseNode> children() {
		return children;
	}

	public boolean isLeaf() {
		return children.isEmpty();
	}

	/**
	 * This node and all nodes below it, parents before children, left to right.
	 */
	public List<ParseNode> descendants() {
		List<ParseNode> ret = new ArrayList<ParseNode>();
		collect(ret);
		return ret;
	}

	private void collect(List<ParseNode> ret) {
		ret.add(this);
		for (ParseNode c : children) {
			c.collect(ret);
		}
	}

	/**
	 * The node after this one in the order of {@link #descendants()} of the root, or null.
	 */
	public ParseNode next() {
		if (!children.isEmpty()) {
			return children.get(0);
		}
		// Climbs until an ancestor has a following sibling; null after the last node of the tree.
		for (ParseNode n = this; n.parent != null; n = n.parent) {
			List<ParseNode> siblings = n.parent.children;
			int i = siblings.indexOf(n);
			if (i + 1 < siblings.size()) {
				return siblings.get(i + 1);
			}
		}
		return null;
	}

	/**
	 * The highest node at or below this one that spans exactly [head,tail), or null.
	 */
	public ParseNode locate(int head, int tail) {
		if (from == head && to == tail) {
			return this;
		}
		for (ParseNode c : children) {
			// Follows only the first child that covers the span; if that one holds no exact match,
			// the result is null.
			if (c.from <= head && tail <= c.to) {
				return c.locate(head, tail);
			}
		}
		return null;
	}

	/**
	 * The lowest node at or below this one that carries the symbol and whose span covers the
	 * token positions head to tail, both ends inclusive; null when there is none.
	 */
	public ParseNode descendant(int head, int tail, int symbol) {
		// tail is inclusive: a node [2,5) covers head 2 with tail 4, but not tail 5.
		if (head < from || to <= tail) {
			return null;
		}
		for (ParseNode c : children) {
			ParseNode ret = c.descendant(head, tail, symbol);
			if (ret != null) {
				return ret;
			}
		}
		// Children are tried first, so the deepest matching node wins.
		return contains(symbol) ? this : null;
	}

	/**
	 * The symbols of the children, or of this node when it is a leaf: what the rule recognized
	 * over this span.
	 */
	public LinkedList<String> flatten() {
		LinkedList<String> ret = new LinkedList<String>();
		if (children.isEmpty()) {
			if (0 < symbols.length) {
				ret.add(parser.allSymbols[symbols[0]]);
			}
			return ret;
		}
		for (ParseNode c : children) {
			if (0 < c.symbols.length) {
				ret.add(parser.allSymbols[c.symbols[0]]);
			}
		}
		return ret;
	}

	/**
	 * The input text the node spans.
	 */
	public String content(List<LexerToken> src) {
		if (from == to) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		// Tokens are joined by single spaces, so the original spacing and comments are lost.
		for (int i = from; i < to; i++) {
			if (from < i) {
				sb.append(' ');
			}
			sb.append(src.get(i).content);
		}
		return sb.toString();
	}

	public void printTree() {
		printTree(Integer.MAX_VALUE);
	}

	/**
	 * Prints the tree down to the given depth, one node a line, indented by depth.
	 */
	public void printTree(int depth) {
		print(0, depth);
	}

	private void print(int level, int depth) {
		// Depth 0 prints only this node.
		if (depth < level) {
			return;
		}
		oracle.arbori.util.Service.identln(level, toString());
		for (ParseNode c : children) {
			c.print(level + 1, depth);
		}
	}

	@Override
	public int compareTo(ParseNode o) {
		if (from != o.from) {
			// Ascending start, then longer span first, so a parent sorts before a child that
			// starts where it does; equal spans compare as 0.
			return from - o.from;
		}
		return o.to - to;
	}

	/**
	 * "[from,to)" followed by the symbol names, each after two spaces.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('[').append(from).append(',').append(to).append(')');
		for (int s : symbols) {
			sb.append("  ").append(parser.allSymbols[s]);
		}
		return sb.toString();
	}
}
