// Stand-in for the vendor XML parser's JXSAXTransformerFactory: only the members this program calls.
package oracle.xml.jaxp;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TemplatesHandler;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.XMLFilter;

import oracle.xml.parser.v2.DomNodes;

/**
 * Makes {@link JXTransformer}s over transformers of the JDK's JAXP.
 */
public class JXSAXTransformerFactory extends SAXTransformerFactory {

    /**
     * In this stub, transformers, templates, handlers and filters all come from the JDK's default
     * transformer factory, unlike the vendor factory, which uses the vendor's own XSLT processor.
     */
    private final SAXTransformerFactory factory = (SAXTransformerFactory) TransformerFactory.newDefaultInstance();

    public JXSAXTransformerFactory() {
    }

    /**
     * DOM sources reach the JDK factory only after their node goes through DomNodes.unwrap,
     * keeping the system id; other sources are passed on as given.
     */
    private static Source plain(Source source) {
        return source instanceof DOMSource
                ? new DOMSource(DomNodes.unwrap(((DOMSource) source).getNode()), source.getSystemId()) : source;
    }

    @Override
    public JXTransformer newTransformer(Source source) throws TransformerConfigurationException {
        return new JXTransformer(factory.newTransformer(plain(source)));
    }

    @Override
    public JXTransformer newTransformer() throws TransformerConfigurationException {
        return new JXTransformer(factory.newTransformer());
    }

    @Override
    public Templates newTemplates(Source source) throws TransformerConfigurationException {
        return factory.newTemplates(plain(source));
    }

    @Override
    public Source getAssociatedStylesheet(Source source, String media, String title, String charset)
            throws TransformerConfigurationException {
        return factory.getAssociatedStylesheet(plain(source), media, title, charset);
    }

    @Override
    public void setURIResolver(URIResolver resolver) {
        factory.setURIResolver(resolver);
    }

    @Override
    public URIResolver getURIResolver() {
        return factory.getURIResolver();
    }

    @Override
    public void setFeature(String name, boolean value) throws TransformerConfigurationException {
        factory.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name) {
        return factory.getFeature(name);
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
    public void setErrorListener(ErrorListener listener) {
        factory.setErrorListener(listener);
    }

    @Override
    public ErrorListener getErrorListener() {
        return factory.getErrorListener();
    }

    @Override
    public TransformerHandler newTransformerHandler(Source src) throws TransformerConfigurationException {
        return factory.newTransformerHandler(plain(src));
    }

    @Override
    public TransformerHandler newTransformerHandler(Templates templates) throws TransformerConfigurationException {
        return factory.newTransformerHandler(templates);
    }

    @Override
    public TransformerHandler newTransformerHandler() throws TransformerConfigurationException {
        return factory.newTransformerHandler();
    }

    @Override
    public TemplatesHandler newTemplatesHandler() throws TransformerConfigurationException {
        return factory.newTemplatesHandler();
    }

    @Override
    public XMLFilter newXMLFilter(Source src) throws TransformerConfigurationException {
        return factory.newXMLFilter(plain(src));
    }

    @Override
    public XMLFilter newXMLFilter(Templates templates) throws TransformerConfigurationException {
        return factory.newXMLFilter(templates);
    }
}
