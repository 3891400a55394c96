package oracle.dbtools.rest.resource.generator;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;

/**
 * The source of a handler given as text: an XML document when the text is one, such as a
 * {@code <script>} element, else plain text, such as a query.
 * <p>
 * <em>Immutable</em>.
 * </p>
 */
public class TextResourceHandlerContent implements ResourceHandlerContent {

	public TextResourceHandlerContent(CharSequence text) {
		this.text = text == null ? null : text.toString();
		// The text is parsed once, here. Text that does not parse keeps a null document and counts
		// as plain text.
		this.xml = xml(this.text);
	}

	@Override
	public ContentKind contentKind() {
		return xml != null ? ContentKind.XML : ContentKind.TEXT;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hash code use only the text, since the document is derived from it.
		return obj instanceof TextResourceHandlerContent && java.util.Objects.equals(text, ((TextResourceHandlerContent) obj).text);
	}

	@Override
	public int hashCode() {
		return text == null ? 0 : text.hashCode();
	}

	@Override
	public Builder modify() {
		return new Builder() {
			@Override
			public ResourceHandlerContent build() {
				return new TextResourceHandlerContent(text);
			}

			@Override
			public Builder text(CharSequence text) {
				this.text = text;
				return this;
			}

			private CharSequence text = TextResourceHandlerContent.this.text;
		};
	}

	@Override
	public String text() {
		return text;
	}

	@Override
	public String toString() {
		return text;
	}

	@Override
	public Document xml() {
		return xml;
	}

	/**
	 * @return the document the text is, null when the text is not XML
	 */
	static Document xml(String text) {
		// Only text whose first non-blank character is '<' is parsed, so a query never reaches the
		// parser.
		if (text == null || !text.trim().startsWith("<")) {
			return null;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setExpandEntityReferences(false);
			// A document with a DOCTYPE declaration fails to parse and is then treated as plain
			// text.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(text.trim())));
		} catch (ParserConfigurationException | SAXException | IOException e) {
			// Any parse failure means the content is not XML, and its kind becomes TEXT.
			return null;
		}
	}

	private final String text;
	private final transient Document xml;
}
