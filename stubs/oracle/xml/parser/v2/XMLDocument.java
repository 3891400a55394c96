// Stand-in for the vendor XML parser's XMLDocument: only the members this program calls.
package oracle.xml.parser.v2;

import org.w3c.dom.Document;

/**
 * A document read or made by the parser. Its nodes are the JDK's DOM nodes, each presented as an
 * {@link XMLNode}.
 */
public interface XMLDocument extends XMLNode, Document {
}
