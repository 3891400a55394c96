// Stand-in for the vendor XML parser's JXSAXParserFactory: only the members this program calls.
package oracle.xml.jaxp;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Makes {@link JXSAXParser}s over parsers of the JDK's JAXP, set up as this factory is.
 */
public class JXSAXParserFactory extends SAXParserFactory {

    private final SAXParserFactory factory = SAXParserFactory.newDefaultInstance();

    public JXSAXParserFactory() {
    }

    @Override
    public JXSAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        factory.setNamespaceAware(isNamespaceAware());
        factory.setValidating(isValidating());
        // The parser comes from the JDK's default factory, with only namespace awareness and
        // validation copied over, unlike the vendor factory, which makes parsers over its own SAX
        // parser.
        return new JXSAXParser(factory.newSAXParser());
    }

    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        factory.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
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
