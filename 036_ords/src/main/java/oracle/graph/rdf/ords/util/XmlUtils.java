package oracle.graph.rdf.ords.util;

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
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
