// Stand-in for the vendor XML parser's JXSAXParser: only the members this program calls.
package oracle.xml.jaxp;

import javax.xml.parsers.SAXParser;
import javax.xml.validation.Schema;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * Parses with a SAX parser of the JDK's JAXP.
 */
public class JXSAXParser extends SAXParser {

    /**
     * This stub parses with a JDK SAX parser, unlike the vendor class, which runs the vendor's own
     * SAX parser.
     */
    private final SAXParser parser;

    JXSAXParser(SAXParser parser) {
        this.parser = parser;
    }

    @Override
    @SuppressWarnings("deprecation")
    public org.xml.sax.Parser getParser() throws SAXException {
        return parser.getParser();
    }

    @Override
    public XMLReader getXMLReader() throws SAXException {
        return parser.getXMLReader();
    }

    @Override
    public boolean isNamespaceAware() {
        return parser.isNamespaceAware();
    }

    @Override
    public boolean isValidating() {
        return parser.isValidating();
    }

    @Override
    public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
        parser.setProperty(name, value);
    }

    @Override
    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
        return parser.getProperty(name);
    }

    @Override
    public Schema getSchema() {
        return parser.getSchema();
    }

    @Override
    public boolean isXIncludeAware() {
        return parser.isXIncludeAware();
    }

    @Override
    public void reset() {
        parser.reset();
    }
}
