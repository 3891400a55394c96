/*
 * Separates where JAXP factories come from and how JAXPBase configures them, so any implementation
 * can be plugged in; ForceJAXPFactories supplies the runtime's own.
 */
package oracle.dbtools.common.xml;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.xpath.XPathFactory;

/**
 * Supplies the JAXP factories that a {@link JAXPBase} works with.
 */
public interface JAXPFactory {

	DocumentBuilderFactory documentBuilderFactory();

	SAXParserFactory saxParserFactory();

	SAXTransformerFactory transformerFactory();

	XMLInputFactory xmlInputFactory();

	XPathFactory xpathFactory();
}
