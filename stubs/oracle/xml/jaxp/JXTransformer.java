// Stand-in for the vendor XML parser's JXTransformer: only the members this program calls.
package oracle.xml.jaxp;

import java.util.Properties;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import oracle.xml.parser.v2.DomNodes;

/**
 * Transforms with a transformer of the JDK's JAXP. A DOM result that gets a new document gets it as
 * an XMLDocument.
 */
public class JXTransformer extends Transformer {

    private final Transformer transformer;

    JXTransformer(Transformer transformer) {
        this.transformer = transformer;
    }

    @Override
    public void transform(Source xmlSource, Result outputTarget) throws TransformerException {
        Source source = xmlSource;
        if (xmlSource instanceof DOMSource) {
            Node node = DomNodes.unwrap(((DOMSource) xmlSource).getNode());
            source = new DOMSource(node, xmlSource.getSystemId());
        }
        if (outputTarget instanceof DOMResult) {
            DOMResult result = (DOMResult) outputTarget;
            DOMResult plain = new DOMResult(DomNodes.unwrap(result.getNode()), DomNodes.unwrap(result.getNextSibling()),
                    result.getSystemId());
            transformer.transform(source, plain);
            Node produced = plain.getNode();
            result.setNode(produced instanceof Document ? DomNodes.document((Document) produced)
                    : result.getNode() == null ? produced : result.getNode());
            return;
        }
        transformer.transform(source, outputTarget);
    }

    @Override
    public void setParameter(String name, Object value) {
        transformer.setParameter(name, value);
    }

    @Override
    public Object getParameter(String name) {
        return transformer.getParameter(name);
    }

    @Override
    public void clearParameters() {
        transformer.clearParameters();
    }

    @Override
    public void setURIResolver(URIResolver resolver) {
        transformer.setURIResolver(resolver);
    }

    @Override
    public URIResolver getURIResolver() {
        return transformer.getURIResolver();
    }

    @Override
    public void setOutputProperties(Properties oformat) {
        transformer.setOutputProperties(oformat);
    }

    @Override
    public Properties getOutputProperties() {
        return transformer.getOutputProperties();
    }

    @Override
    public void setOutputProperty(String name, String value) {
        transformer.setOutputProperty(name, value);
    }

    @Override
    public String getOutputProperty(String name) {
        return transformer.getOutputProperty(name);
    }

    @Override
    public void setErrorListener(ErrorListener listener) {
        transformer.setErrorListener(listener);
    }

    @Override
    public ErrorListener getErrorListener() {
        return transformer.getErrorListener();
    }

    @Override
    public void reset() {
        transformer.reset();
    }
}
