// Stand-in for the vendor XML parser's JXDocumentBuilderFactory: only the members this program calls.
package oracle.xml.jaxp;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.Schema;

/**
 * Makes {@link JXDocumentBuilder}s over builders of the JDK's JAXP, set up as this factory is.
 */
public class JXDocumentBuilderFactory extends DocumentBuilderFactory {

    private final DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();

    public JXDocumentBuilderFactory() {
    }

    @Override
    public JXDocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        factory.setNamespaceAware(isNamespaceAware());
        factory.setValidating(isValidating());
        factory.setIgnoringElementContentWhitespace(isIgnoringElementContentWhitespace());
        factory.setExpandEntityReferences(isExpandEntityReferences());
        factory.setIgnoringComments(isIgnoringComments());
        factory.setCoalescing(isCoalescing());
        // Builders in this stub sit over the JDK's default DocumentBuilderFactory, unlike the
        // vendor factory, which makes builders over its own parser.
        return new JXDocumentBuilder(factory.newDocumentBuilder());
    }

    @Override
    public void setAttribute(String name, Object value) {
        factory.setAttribute(name, value);
    }

    @Override
    public Object getAttribute(String name) {
        return factory.getAttribute(name);
    }

    @Override
    public void setFeature(String name, boolean value) throws ParserConfigurationException {
        factory.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name) throws ParserConfigurationException {
        return factory.getFeature(name);
    }

    @Override
    public void setXIncludeAware(boolean state) {
        factory.setXIncludeAware(state);
    }

    @Override
    public boolean isXIncludeAware() {
        return factory.isXIncludeAware();
    }

    @Override
    public void setSchema(Schema schema) {
        factory.setSchema(schema);
    }

    @Override
    public Schema getSchema() {
        return factory.getSchema();
    }
}
