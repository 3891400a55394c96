package oracle.dbtools.common.xml;

import java.io.Reader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Creates namespace aware parsers and transformers from the factories of a {@link JAXPFactory}.
 * External DTDs and stylesheets are not fetched.
 */
public abstract class JAXPBase {

	protected JAXPBase(JAXPFactory factory) {
		this.factory = factory;
	}

	/**
	 * A copy of a document, made by the factories of this instance.
	 * 
	 * @param doc the document.
	 * @return the copy.
	 * @throws TransformerException if the document can't be copied.
	 */
	public Document clone(Document doc) throws TransformerException {
		// The copy is made by an identity transform into an empty document from this instance's
		// builder, not by cloning nodes.
		final Document copy;
		try {
			copy = documentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			// A builder failure is rethrown as TransformerException so callers handle one
			// exception type.
			throw new TransformerException(e);
		}
		final DOMResult result = new DOMResult(copy);
		transformer().transform(new DOMSource(doc), result);
		return copy;
	}

	public DocumentBuilder documentBuilder() throws ParserConfigurationException {
		// Each call configures the factory it gets before building from it.
		final DocumentBuilderFactory f = factory.documentBuilderFactory();
		f.setNamespaceAware(true);
		// Secure processing sets limits on entity expansion and similar resources; XInclude off
		// keeps other documents from being pulled in.
		f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		f.setXIncludeAware(false);
		// With expansion off, entity references stay as EntityReference nodes in the tree.
		f.setExpandEntityReferences(false);
		return f.newDocumentBuilder();
	}

	public SAXParser saxParser() throws ParserConfigurationException, SAXException {
		final SAXParserFactory f = factory.saxParserFactory();
		// SAXParserFactory has no entity expansion setting, so only namespaces, secure processing
		// and XInclude are set here.
		f.setNamespaceAware(true);
		f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		f.setXIncludeAware(false);
		return f.newSAXParser();
	}

	/**
	 * An identity transformer.
	 * 
	 * @return the transformer.
	 * @throws TransformerConfigurationException if it can't be created.
	 */
	public Transformer transformer() throws TransformerConfigurationException {
		// The factory has secure processing on, as set by transformerFactory.
		return transformerFactory().newTransformer();
	}

	/**
	 * A transformer applying the stylesheet read from the input.
	 * 
	 * @param input the stylesheet.
	 * @return the transformer.
	 * @throws TransformerConfigurationException if the stylesheet can't be compiled.
	 */
	public Transformer transformer(Reader input) throws TransformerConfigurationException {
		return transformerFactory().newTransformer(new StreamSource(input));
	}

	public TransformerFactory transformerFactory() throws TransformerConfigurationException {
		final TransformerFactory f = factory.transformerFactory();
		// Secure processing is set on each factory handed out, so every transformer and stylesheet
		// made from it is bound by it.
		f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		return f;
	}

	public XMLInputFactory xmlInputFactory() {
		final XMLInputFactory f = factory.xmlInputFactory();
		// DTDs and external entities are turned off for StAX readers, matching the parser settings
		// above.
		f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		return f;
	}

	public XPathFactory xpathFactory() {
		// Passed on as given; no secure processing setting is made for XPath here.
		return factory.xpathFactory();
	}

	private final JAXPFactory factory;
}
