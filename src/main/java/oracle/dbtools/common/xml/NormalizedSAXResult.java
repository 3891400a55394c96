/*
 * Serializes SAX events to a stream while normalizing text to NFC. The constructor puts a
 * Normalizing filter in front of a built-in TransformerHandler that writes to the StreamResult.
 * Content events pass through the filter first, while lexical events such as comments and CDATA
 * bounds go straight to the serializer.
 */
package oracle.dbtools.common.xml;

import java.text.Normalizer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * A {@link SAXResult} that writes the document to a stream, formatted as its
 * {@link XMLSerializerOptions} say, with its text in Unicode normalization form C.
 */
public class NormalizedSAXResult extends SAXResult {

	public NormalizedSAXResult(StreamResult out, XMLSerializerOptions options) {
		final TransformerHandler serializer = serializer(options);
		serializer.setResult(out);
		final Normalizing handler = new Normalizing();
		handler.setContentHandler(serializer);
		setHandler(handler);
		// XMLFilterImpl is not a LexicalHandler, so lexical events are sent to the serializer
		// directly and are not normalized.
		setLexicalHandler(serializer);
	}

	private static TransformerHandler serializer(XMLSerializerOptions options) {
		try {
			final SAXTransformerFactory factory = new ForceJAXPFactories().transformerFactory();
			// Indentation is on only for a positive indent; zero or less writes no line breaks
			// between elements.
			if (options.indent() > 0) {
				factory.setAttribute("indent-number", options.indent());
			}
			final TransformerHandler handler = factory.newTransformerHandler();
			final Transformer transformer = handler.getTransformer();
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, options.indent() > 0 ? "yes" : "no");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, options.emitDecl() ? "no" : "yes");
			return handler;
		} catch (TransformerConfigurationException e) {
			// The constructor declares no checked exceptions, so a configuration failure is thrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Passes the document on, its text normalized.
	 */
	private static final class Normalizing extends XMLFilterImpl {
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			final String text = new String(ch, start, length);
			// Normalized text is forwarded as is; otherwise "e" plus a combining acute accent
			// becomes one composed "é". Each characters call is normalized on its own, so text
			// split across calls is handled piecewise.
			if (Normalizer.isNormalized(text, Normalizer.Form.NFC)) {
				super.characters(ch, start, length);
			} else {
				final char[] normalized = Normalizer.normalize(text, Normalizer.Form.NFC).toCharArray();
				super.characters(normalized, 0, normalized.length);
			}
		}
	}
}
