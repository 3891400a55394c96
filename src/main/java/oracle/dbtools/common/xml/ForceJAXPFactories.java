/*
 * Hands out new factories from the Java runtime's built-in JAXP implementations on every call, so
 * system properties, jaxp.properties and service-loader providers cannot swap in another
 * implementation.
 */
package oracle.dbtools.common.xml;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.xpath.XPathFactory;

/**
 * The JAXP factories built into the Java runtime, used whatever other implementation the class
 * path offers.
 */
public class ForceJAXPFactories implements JAXPFactory {

	@Override
	public DocumentBuilderFactory documentBuilderFactory() {
		return DocumentBuilderFactory.newDefaultInstance();
	}

	@Override
	public SAXParserFactory saxParserFactory() {
		return SAXParserFactory.newDefaultInstance();
	}

	@Override
	public SAXTransformerFactory transformerFactory() {
		// The interface asks for SAX transformer support, so the built-in TransformerFactory is
		// cast to SAXTransformerFactory.
		return (SAXTransformerFactory) TransformerFactory.newDefaultInstance();
	}

	@Override
	public XMLInputFactory xmlInputFactory() {
		// StAX names its default method newDefaultFactory, not newDefaultInstance.
		return XMLInputFactory.newDefaultFactory();
	}

	@Override
	public XPathFactory xpathFactory() {
		return XPathFactory.newDefaultInstance();
	}
}
