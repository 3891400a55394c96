package oracle.dbtools.crest.swingui.wizards.reports;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.crest.model.ModelIDObject;

/**
 * Puts a report into one HTML page for the web: a table of contents linking to the objects, the
 * SVG diagram, and the body of the report the stylesheet wrote.
 */
public class HTMLReportSingleFileWeb {

	private HTMLReportSingleFileWeb() {
	}

	/**
	 * @param toc     the objects of the table of contents by long name, or null for none
	 * @param report  the report the stylesheet wrote (a whole HTML document or its body), or null
	 * @param diagram the SVG of the diagram, or null
	 * @param idSufix the suffix of the diagram's element ids
	 * @param title   the page title, or null for none
	 */
	public static StringBuffer createHTML(Map toc, ByteArrayOutputStream report, String diagram, String idSufix, String title) {
		StringBuffer sb = new StringBuffer();
		String head = "";
		String body = "";
		if (report != null) {
			String text;
			try {
				// UTF-8 is always supported by Java, so the platform-default fallback is not
				// reached in practice.
				text = report.toString("UTF-8");
			} catch (UnsupportedEncodingException e) {
				text = report.toString();
			}
			// A report with no head element gives null here, and then no head content is copied.
			head = between(text, "<head", "</head>");
			body = between(text, "<body", "</body>");
			// Without a body element the whole text goes into the body, including any head markup.
			if (body == null) {
				body = text;
			}
		}
		sb.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n");
		if (title != null) {
			sb.append("<title>").append(escape(title)).append("</title>\n");
		}
		if (head != null && !head.isEmpty()) {
			// The report's own head markup is copied as is, after the charset and title, so any
			// title or charset it holds is kept as well.
			sb.append(head).append('\n');
		}
		sb.append("</head>\n<body>\n");
		if (toc != null && !toc.isEmpty()) {
			sb.append("<div class=\"toc\" id=\"toc").append(escape(idSufix)).append("\">\n<ul>\n");
			for (Iterator it = toc.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				String name = String.valueOf(entry.getKey());
				// Links point at the short object id; a value that is not a ModelIDObject links by
				// its name instead.
				String id = entry.getValue() instanceof ModelIDObject ? ((ModelIDObject) entry.getValue()).getShortObjectID() : name;
				sb.append("<li><a href=\"#").append(escape(id)).append("\">").append(escape(name)).append("</a></li>\n");
			}
			sb.append("</ul>\n</div>\n");
		}
		if (diagram != null && !diagram.isEmpty()) {
			sb.append("<div class=\"diagram\" id=\"diagram").append(escape(idSufix)).append("\">\n");
			// The SVG is inserted unescaped, as markup.
			sb.append(diagram).append("\n</div>\n");
		}
		sb.append(body).append("\n</body>\n</html>\n");
		return sb;
	}

	/**
	 * The content of the first element that starts with the open text, without its tags; null
	 * when the text has no such element.
	 */
	private static String between(String text, String open, String close) {
		String lower = text.toLowerCase();
		int start = lower.indexOf(open);
		if (start < 0) {
			return null;
		}
		// Skips the attributes of the open tag, e.g. "<body class=x>" keeps only what follows its
		// '>'.
		start = lower.indexOf('>', start);
		// lastIndexOf lets the content run to the last closing tag, so repeated or nested elements
		// stay inside it.
		int end = lower.lastIndexOf(close);
		if (start < 0 || end < start) {
			return null;
		}
		return text.substring(start + 1, end);
	}

	static String escape(String text) {
		if (text == null) {
			return "";
		}
		// '&' is replaced first so the entities added after it are not escaped a second time.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
