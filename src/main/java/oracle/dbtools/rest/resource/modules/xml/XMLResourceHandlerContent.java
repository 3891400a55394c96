package oracle.dbtools.rest.resource.modules.xml;

import java.util.Objects;

import org.w3c.dom.Document;

import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;

/**
 * The source of a handler of an XML module: the text of its {@code source} element, or the
 * document of the element it holds, such as a {@code script}.
 * <p>
 * <em>Immutable</em>.
 * </p>
 */
public class XMLResourceHandlerContent implements ResourceHandlerContent {

	XMLResourceHandlerContent(String text, Document xml) {
		this.text = text;
		this.xml = xml;
	}

	@Override
	public ContentKind contentKind() {
		// XML whenever a document is held, even though text is then also set, holding the
		// serialized element.
		return xml != null ? ContentKind.XML : ContentKind.TEXT;
	}

	@Override
	public boolean equals(Object obj) {
		// Only text is compared, so contents with equal text but different documents are equal.
		// hashCode uses the same field to stay consistent.
		return obj instanceof XMLResourceHandlerContent && Objects.equals(text, ((XMLResourceHandlerContent) obj).text);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(text);
	}

	@Override
	public Builder modify() {
		return new Builder(this);
	}

	@Override
	public String text() {
		return text;
	}

	@Override
	public String toString() {
		// May be null when the text was set to null.
		return text;
	}

	@Override
	public Document xml() {
		return xml;
	}

	/**
	 * Builds a changed copy: new text is plain text.
	 */
	public static class Builder implements ResourceHandlerContent.Builder {

		Builder(XMLResourceHandlerContent existing) {
			this.text = existing.text;
			this.xml = existing.xml;
		}

		@Override
		public XMLResourceHandlerContent build() {
			return new XMLResourceHandlerContent(text, xml);
		}

		@Override
		public Builder text(CharSequence text) {
			this.text = text == null ? null : text.toString();
			// Changed text no longer matches the document, so the document is dropped and the kind
			// becomes TEXT.
			this.xml = null;
			return this;
		}

		private String text;
		private Document xml;
	}

	private final String text;
	/**
	 * Not serialized, so a deserialized copy holds null here and reports TEXT.
	 */
	private final transient Document xml;
}
