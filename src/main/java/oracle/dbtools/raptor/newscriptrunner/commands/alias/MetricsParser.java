/*
 * Reads metric XML into aliases in the group "metrics", using the parse, children and first
 * methods of AliasParser. A metric needs a name attribute and an sql child, or it is skipped.
 * nullDefaults is always false, so a bind left without a word is asked for when the alias runs.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.alias;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import oracle.dbtools.common.utils.Version;
import oracle.dbtools.raptor.query.Query;

/**
 * Reads metric files as aliases in the group "metrics": each
 * {@code <metric name="..."><description/><sql/></metric>} of a {@code <metrics>} document.
 */
public class MetricsParser {

	public ArrayList<Alias> processXML(URL url) throws IOException {
		try (InputStream in = url.openStream()) {
			Document document = AliasParser.parse(in);
			ArrayList<Alias> aliases = new ArrayList<Alias>();
			for (Element metric : AliasParser.children(document.getDocumentElement(), "metric")) {
				Element sql = AliasParser.first(metric, "sql");
				if (metric.getAttribute("name").isEmpty() || sql == null) {
					continue;
				}
				Query query = new Query();
				query.setSql(sql.getTextContent().trim());
				// minversion comes from the metric element itself and defaults to 8 when absent.
				query.setMinversion(new Version(metric.getAttribute("minversion").isEmpty() ? "8" : metric.getAttribute("minversion")));
				Element description = AliasParser.first(metric, "description");
				aliases.add(new Alias(metric.getAttribute("name"), query,
						description == null ? null : description.getTextContent().trim(), "metrics", false));
			}
			return aliases;
		}
	}
}
