package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The result of matching tokens against a grammar: either matched, with child nodes holding the
 * values, or not, with the error that stopped it.
 */
public class Node {

	private final Object value;
	private final List<Node> children;
	private final SemanticError parseError;
	private final List<SemanticError> semanticErrors;
	private final Collection<String> completions;

	private Node(Object value, List<Node> children, SemanticError parseError, List<SemanticError> semanticErrors,
			Collection<String> completions) {
		this.value = value;
		this.children = children;
		this.parseError = parseError;
		this.semanticErrors = semanticErrors;
		this.completions = completions;
	}

	/**
	 * A matched node whose one child holds the value.
	 */
	public static Node matched(Object value, Collection<String> completions) {
		// The value sits in the single child, so callers read getFirstChild().getValue(). The
		// outer node's own value is null.
		Node child = new Node(value, Collections.<Node>emptyList(), null, Collections.<SemanticError>emptyList(),
				Collections.<String>emptyList());
		return new Node(null, Collections.singletonList(child), null, Collections.<SemanticError>emptyList(),
				completions == null ? Collections.<String>emptyList() : completions);
	}

	public boolean isMatched() {
		// True exactly when there is no parse error. Nodes from matched() always have none.
		return parseError == null;
	}

	public Object getValue() {
		return value;
	}

	public Node getFirstChild() {
		return children.isEmpty() ? null : children.get(0);
	}

	public SemanticError getParseError() {
		return parseError;
	}

	public List<SemanticError> getSemanticErrors() {
		return semanticErrors;
	}

	public Collection<String> getCompletions() {
		return completions;
	}
}
