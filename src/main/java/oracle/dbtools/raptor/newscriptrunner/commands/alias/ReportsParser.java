package oracle.dbtools.raptor.newscriptrunner.commands.alias;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import oracle.dbtools.common.utils.Version;
import oracle.dbtools.raptor.query.Query;

/**
 * Reads report files as aliases in the group "reports": each
 * {@code <display><name/><description/><query><sql/></query></display>} of a {@code <displays>}
 * document; the alias is the report name in lower case with blanks as underscores.
 */
public class ReportsParser {

	public ArrayList<Alias> processXML(URL url) throws IOException {
		try (InputStream in = url.openStream()) {
			Document document = AliasParser.parse(in);
			ArrayList<Alias> aliases = new ArrayList<Alias>();
			for (Element display : AliasParser.children(document.getDocumentElement(), "display")) {
				Element name = AliasParser.first(display, "name");
				// A missing query element gives a null sql, and the report is skipped.
				Element sql = AliasParser.first(AliasParser.first(display, "query"), "sql");
				if (name == null || sql == null) {
					continue;
				}
				Query query = new Query();
				query.setSql(sql.getTextContent().trim());
				// Reports carry no minversion; all get 8.
				query.setMinversion(new Version("8"));
				Element description = AliasParser.first(display, "description");
				// "Top SQL" becomes "top_sql"; names differing only in case or blanks give the
				// same alias name.
				aliases.add(new Alias(name.getTextContent().trim().toLowerCase(Locale.US).replaceAll("\\s+", "_"), query,
						description == null ? null : description.getTextContent().trim(), "reports", false));
			}
			return aliases;
		}
	}
}
