// Stand-in for the vendor XML parser's JXDocumentBuilder: only the members this program calls.
package oracle.xml.jaxp;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.validation.Schema;

import org.w3c.dom.DOMImplementation;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import oracle.xml.parser.v2.DomNodes;
import oracle.xml.parser.v2.XMLDocument;

/**
 * Parses with a builder of the JDK's JAXP; the documents are {@link XMLDocument}s.
 */
public class JXDocumentBuilder extends DocumentBuilder {

    private final DocumentBuilder builder;

    JXDocumentBuilder(DocumentBuilder builder) {
        this.builder = builder;
    }

    @Override
    public XMLDocument parse(InputSource is) throws SAXException, IOException {
        // This stub parses with the JDK's default DOM builder and passes the result through
        // DomNodes.document, unlike the vendor class, whose own parser builds the XMLDocument.
        return DomNodes.document(builder.parse(is));
    }

    @Override
    public boolean isNamespaceAware() {
        return builder.isNamespaceAware();
    }

    @Override
    public boolean isValidating() {
        return builder.isValidating();
    }

    @Override
    public void setEntityResolver(EntityResolver er) {
        builder.setEntityResolver(er);
    }

    @Override
    public void setErrorHandler(ErrorHandler eh) {
        builder.setErrorHandler(eh);
    }

    @Override
    public XMLDocument newDocument() {
        return DomNodes.document(builder.newDocument());
    }

    @Override
    public DOMImplementation getDOMImplementation() {
        return builder.getDOMImplementation();
    }

    @Override
    public Schema getSchema() {
        return builder.getSchema();
    }

    @Override
    public boolean isXIncludeAware() {
        return builder.isXIncludeAware();
    }

    @Override
    public void reset() {
        builder.reset();
    }
}
