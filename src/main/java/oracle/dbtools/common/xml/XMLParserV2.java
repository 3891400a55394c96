/*
 * Supplies parsers, transformers and factories from the Oracle XML parser v2 (JX classes), shared
 * through a singleton. The nested XMLParserV2Factory gives JAXPBase the JX factories for DOM, SAX
 * and transformation, while the StAX input and XPath factories come from a ForceJAXPFactories
 * fallback. Each override calls the JAXPBase version and casts the result to its JX type, so
 * callers get the Oracle-specific API. A base object of any other type makes the cast throw
 * ClassCastException.
 */
package oracle.dbtools.common.xml;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathFactory;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.xml.jaxp.JXDocumentBuilder;
import oracle.xml.jaxp.JXDocumentBuilderFactory;
import oracle.xml.jaxp.JXSAXParser;
import oracle.xml.jaxp.JXSAXParserFactory;
import oracle.xml.jaxp.JXSAXTransformerFactory;
import oracle.xml.jaxp.JXTransformer;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Forcing to use ORACLE's extension of JAXP
 * 
 *
 */
@Provides(XMLParserV2.class)
public class XMLParserV2 extends JAXPBase {
	@Inject 
	private XMLParserV2() {
		super(new XMLParserV2Factory());
	}

	@Override
	public XMLDocument clone(Document doc) throws TransformerException {
		Document cloned = super.clone(doc);
		// Throws ClassCastException if the clone is not an XMLDocument.
		return XMLDocument.class.cast(cloned);
	}
	
	@Override
	public JXDocumentBuilder documentBuilder() throws ParserConfigurationException {
		final JXDocumentBuilder impl = 
				JXDocumentBuilder.class.cast(super.documentBuilder());
		// Every external entity is refused with a SAXParseException, so a document that refers to
		// an external DTD or entity fails to parse instead of loading it.
		impl.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId)
					throws SAXException, IOException {
				throw new SAXParseException("Resolving external entities is forbidden", null);
			}
		});
		return impl;
	}

	@Override
	public JXSAXParser saxParser() 
			throws ParserConfigurationException, SAXException {
		final JXSAXParser impl = 
				JXSAXParser.class.cast(super.saxParser());
		return impl;
	}

	@Override
	public JXTransformer transformer() 
			throws TransformerConfigurationException {
		final JXTransformer impl = 
				JXTransformer.class.cast(super.transformer());
		return impl;
	}

	@Override
	public JXTransformer transformer(Reader input) 
			throws TransformerConfigurationException {
		final JXTransformer impl = 
				JXTransformer.class.cast(super.transformer(input));
		return impl;
	}

	@Override
	public JXSAXTransformerFactory transformerFactory() 
			throws TransformerConfigurationException {
		final JXSAXTransformerFactory factory = 
				JXSAXTransformerFactory.class.cast(super.transformerFactory());
		return factory;
	}

	/**
	 * Utility to access the singleton
	 * @return non-null instance
	 */
	public static XMLParserV2 instance() {
		return INSTANCE;
	}
	
	/**
	 * Created when the class loads; the private constructor leaves this as the instance behind
	 * instance().
	 */
	private static final XMLParserV2 INSTANCE = 
			new XMLParserV2();
	
	@SuppressWarnings("restriction")
	private static final class XMLParserV2Factory 
			implements JAXPFactory {
		@Override
		public JXDocumentBuilderFactory documentBuilderFactory() {
			return new JXDocumentBuilderFactory();
		}

		@Override
		public JXSAXParserFactory saxParserFactory() {
			return new JXSAXParserFactory();
		}

		@Override
		public JXSAXTransformerFactory transformerFactory() {
			return new JXSAXTransformerFactory();
		}

		@Override
		public XMLInputFactory xmlInputFactory() {
			// There is no JX version for StAX input or XPath here, so these two calls go to the
			// standard factories.
			return fallback.xmlInputFactory();
		}
		
		@Override
		public XPathFactory xpathFactory() {
			return fallback.xpathFactory();
		}
		
		/**
		 * One fallback per factory object, used only for the StAX and XPath factories.
		 */
		private final ForceJAXPFactories fallback =
				new ForceJAXPFactories();
	}

}
