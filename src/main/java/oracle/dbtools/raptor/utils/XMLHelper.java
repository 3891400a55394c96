package oracle.dbtools.raptor.utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import oracle.xml.parser.v2.XMLNode;

/**
 * Reads elements of a parsed XML document.
 */
public class XMLHelper {

	private XMLHelper() {
	}

	/**
	 * The child elements of the name, in document order; null when there are none.
	 */
	public static XMLNode[] getChildNodes(XMLNode node, String name) {
		List<XMLNode> children = new ArrayList<XMLNode>();
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node child = list.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
				// The cast assumes every element in the parsed tree is an XMLNode. A node from
				// another DOM implementation would throw ClassCastException.
				children.add((XMLNode) child);
			}
		}
		// The result is null rather than an empty array, so callers must check it. getChildNode
		// relies on this to return null.
		return children.isEmpty() ? null : children.toArray(new XMLNode[0]);
	}

	/**
	 * The first child element of the name, or null.
	 */
	public static Node getChildNode(XMLNode node, String name) {
		XMLNode[] children = getChildNodes(node, name);
		return children == null ? null : children[0];
	}

	/**
	 * The value of the attribute, or null when the node has no such attribute.
	 */
	public static String getAttributeNode(XMLNode node, String name) {
		// Nodes that are not elements have no attribute map, so they yield null rather than
		// failing.
		if (node.getAttributes() == null) {
			return null;
		}
		Node attribute = node.getAttributes().getNamedItem(name);
		return attribute == null ? null : attribute.getNodeValue();
	}

	/**
	 * The text of the first child element of the name, or null.
	 */
	public static String getNodeValue(XMLNode node, String name) {
		Node child = getChildNode(node, name);
		return child == null ? null : child.getTextContent();
	}
}
