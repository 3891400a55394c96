package oracle.dbtools.rest.resource.modules;

import org.w3c.dom.Document;

/**
 * The source of a resource handler: text, such as a query or a PL/SQL block, or an XML document,
 * such as a script.
 */
public interface ResourceHandlerContent {

	/**
	 * The kinds of source.
	 */
	enum ContentKind {
		TEXT, XML
	}

	/**
	 * Tells which of text() and xml() holds the source. xml() gives null unless this is XML.
	 */
	ContentKind contentKind();

	/**
	 * Starts a builder for a changed copy. This source itself is left as it is.
	 */
	Builder modify();

	/**
	 * @return the source as text
	 */
	String text();

	/**
	 * @return the source as a document, null when it is not XML
	 */
	Document xml();

	/**
	 * Builds a changed copy of a source.
	 */
	interface Builder {
		ResourceHandlerContent build();

		Builder text(CharSequence text);
	}
}
