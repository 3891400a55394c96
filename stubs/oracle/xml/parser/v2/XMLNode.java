// Stand-in for the vendor XML parser's XMLNode: only the members this program calls.
package oracle.xml.parser.v2;

import org.w3c.dom.Node;

/**
 * A node of a document read by the parser (see {@link XMLDocument}).
 */
public interface XMLNode extends Node {
}
