package oracle.graph.rdf.ords.util;

import oracle.dbtools.crest.util.string.StringUtilities;

/**
 * Helpers for writing XML.
 */
public class XmlUtils {

	private XmlUtils() {
	}

	/**
	 * Replaces the characters that XML text and attribute values cannot hold as they are with
	 * their entities: &amp;, &lt;, &gt;, &quot; and &apos;.
	 */
	public static String xmlEscapeString(String s) {
		// The attribute-value encoding also covers element text, so one helper serves both.
		return StringUtilities.encodeAttributeValue(s);
	}
}
