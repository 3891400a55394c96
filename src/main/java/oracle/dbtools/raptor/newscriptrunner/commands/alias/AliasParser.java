/*
 * Turns alias XML into Alias objects and back. processXML walks the direct alias children of the
 * root and follows the first queries/query/sql path, skipping an entry that lacks a name or SQL.
 * putXML builds the same shape when saving, so a saved file reads back with its name, group,
 * nulldefaults, description, SQL and minversion. parse, children and first are shared with
 * MetricsParser and ReportsParser. Parse, parser-setup and transform failures all reach callers as
 * IOException.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.alias;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import oracle.dbtools.common.utils.Version;
import oracle.dbtools.raptor.query.Query;

/**
 * Reads and writes alias files:
 *
 * <pre>
 * &lt;aliases&gt;
 *   &lt;alias name="tables" group="..." nulldefaults="false"&gt;
 *     &lt;description&gt;...&lt;/description&gt;
 *     &lt;queries&gt;&lt;query minversion="8"&gt;&lt;sql&gt;select ...&lt;/sql&gt;&lt;/query&gt;&lt;/queries&gt;
 *   &lt;/alias&gt;
 * &lt;/aliases&gt;
 * </pre>
 */
public class AliasParser {

	public ArrayList<Alias> processXML(URL url) throws IOException {
		// The stream is closed when reading ends, including on failure.
		try (InputStream in = url.openStream()) {
			return processXML(in);
		}
	}

	public ArrayList<Alias> processXML(InputStream in) throws IOException {
		Document document = parse(in);
		ArrayList<Alias> aliases = new ArrayList<Alias>();
		for (Element element : children(document.getDocumentElement(), "alias")) {
			String name = element.getAttribute("name");
			// getAttribute gives an empty string for a missing attribute, so an alias without a
			// name is skipped.
			if (name.isEmpty()) {
				continue;
			}
			// first accepts a null parent, so a missing queries or query element makes sql null
			// and the entry is skipped before queryElement is read.
			Element queryElement = first(first(element, "queries"), "query");
			Element sql = first(queryElement, "sql");
			if (sql == null) {
				continue;
			}
			Query query = new Query();
			query.setSql(sql.getTextContent().trim());
			String minversion = queryElement.getAttribute("minversion");
			// A query without a minversion gets version 8.
			query.setMinversion(new Version(minversion.isEmpty() ? "8" : minversion));
			Element description = first(element, "description");
			String group = element.getAttribute("group");
			// A missing nulldefaults parses as false, and an empty group is stored as null.
			aliases.add(new Alias(name, query, description == null ? null : description.getTextContent().trim(),
					group.isEmpty() ? null : group, Boolean.parseBoolean(element.getAttribute("nulldefaults"))));
		}
		return aliases;
	}

	/**
	 * Writes the aliases to the file.
	 */
	public void putXML(File file, List<Alias> aliases) throws IOException {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement("aliases");
			document.appendChild(root);
			for (Alias alias : aliases) {
				Element element = document.createElement("alias");
				element.setAttribute("name", alias.getName());
				if (alias.getGroup() != null) {
					element.setAttribute("group", alias.getGroup());
				}
				element.setAttribute("nulldefaults", Boolean.toString(alias.isNullDefaults()));
				if (alias.getDescription() != null) {
					Element description = document.createElement("description");
					// CDATA keeps the description and SQL text as written, including characters
					// such as < and &.
					description.appendChild(document.createCDATASection(alias.getDescription()));
					element.appendChild(description);
				}
				Element queries = document.createElement("queries");
				Element query = document.createElement("query");
				// minversion is written only when set; when the file is read back, a missing one
				// becomes 8.
				if (alias.getQuery().getMinversion() != null) {
					query.setAttribute("minversion", alias.getQuery().getMinversion().toString());
				}
				Element sql = document.createElement("sql");
				sql.appendChild(document.createCDATASection(alias.getQuery().getSql()));
				query.appendChild(sql);
				queries.appendChild(query);
				element.appendChild(queries);
				root.appendChild(element);
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// StreamResult writes the document to the file, replacing its content.
			transformer.transform(new DOMSource(document), new StreamResult(file));
		} catch (ParserConfigurationException | TransformerException e) {
			throw new IOException(e);
		}
	}

	static Document parse(InputStream in) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Refusing any DOCTYPE makes a file with a document type declaration fail to parse, so
			// no DTD or entity it declares is read.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(in);
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException(e);
		}
	}

	static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		// A null parent gives an empty list, which lets calls to first be chained.
		if (parent == null) {
			return result;
		}
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Only direct children whose node name equals the name exactly, case included; deeper
			// elements are not searched.
			if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
				result.add((Element) node);
			}
		}
		return result;
	}

	static Element first(Element parent, String name) {
		List<Element> elements = children(parent, name);
		return elements.isEmpty() ? null : elements.get(0);
	}
}
