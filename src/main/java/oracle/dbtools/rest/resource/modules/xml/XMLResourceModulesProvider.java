/*
 * Parses the XML of one resource module into an immutable XMLResourceModule. The root must be a
 * module element: its attributes fill a builder, and each template child, with its handler
 * children, becomes a template and its handlers. A handler's source becomes trimmed text, or, when
 * the source holds child elements, a standalone copy of the first one serialized back to text. The
 * helpers share a convention: an absent attribute is null, integers and comma-separated lists are
 * parsed from attribute text, and elements are matched by local name.
 */
package oracle.dbtools.rest.resource.modules.xml;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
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

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.modules.ResourceParameter;

/**
 * Reads resource modules from their XML (see {@link XMLResourceModule}).
 */
@Provides
public class XMLResourceModulesProvider implements XMLResourceModules {

	@Inject
	public XMLResourceModulesProvider() {
	}

	@Override
	public XMLResourceModule read(InputStream in) throws IOException {
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness lets name() use local names, so a module declared in a namespace
			// still matches the plain element names.
			factory.setNamespaceAware(true);
			// Doctype declarations are rejected, so a document carrying one fails to parse and
			// reaches the caller as an IOException.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			document = factory.newDocumentBuilder().parse(in);
		} catch (ParserConfigurationException | SAXException e) {
			// Parser setup and parse failures are wrapped so that unreadable XML surfaces only as
			// IOException. A readable document with the wrong root is an IllegalArgumentException
			// instead.
			throw new IOException(e);
		}
		Element module = document.getDocumentElement();
		if (!"module".equals(name(module))) {
			throw new IllegalArgumentException("Not a resource module: " + name(module));
		}
		XMLResourceModule.Builder b = new XMLResourceModule.Builder();
		b.name = attribute(module, "name");
		b.uriPrefix = attribute(module, "uriPrefix");
		// A pageSize that is not a whole number makes Integer.valueOf throw NumberFormatException
		// out of read.
		b.pageSize = integer(attribute(module, "pageSize"));
		b.preHook = attribute(module, "preHook");
		b.originsAllowed = list(attribute(module, "originsAllowed"));
		b.disabledBy = list(attribute(module, "disabledBy"));
		b.enabledBy = list(attribute(module, "enabledBy"));
		b.enabledByCondition = attribute(module, "enabledByCondition");
		b.resourceBundle = attribute(module, "resourceBundle");
		b.introducedSince = attribute(module, "introducedSince");
		b.removedSince = attribute(module, "removedSince");
		b.describedBy = attribute(module, "describedBy");
		List<XMLResourceTemplate> templates = new ArrayList<>();
		for (Element template : children(module, "template")) {
			List<XMLResourceHandler> handlers = new ArrayList<>();
			for (Element handler : children(template, "handler")) {
				handlers.add(handler(handler));
			}
			// An absent etag stays null while etag="" stays empty, and XMLResourceTemplate gives
			// the two different meanings.
			String etag = template.hasAttribute("etag") ? template.getAttribute("etag") : null;
			templates.add(new XMLResourceTemplate(attribute(template, "pattern"), etag,
					Collections.unmodifiableList(handlers)));
		}
		// The templates, their handlers and their parameters are all wrapped unmodifiable,
		// matching the immutability the module types declare.
		b.templates = Collections.unmodifiableList(templates);
		return new XMLResourceModule(b);
	}

	private XMLResourceHandler handler(Element handler) throws IOException {
		// A handler with no source element keeps empty text. With several source elements, each
		// pass replaces content, so the last one wins.
		XMLResourceHandlerContent content = new XMLResourceHandlerContent("", null);
		for (Element source : children(handler, "source")) {
			List<Element> elements = elements(source);
			if (elements.isEmpty()) {
				// Text is trimmed, so a CDATA statement surrounded by blank lines keeps just the
				// statement.
				content = new XMLResourceHandlerContent(source.getTextContent().trim(), null);
			} else {
				// Only the first child element is kept; text and later elements beside it are
				// dropped.
				content = content(elements.get(0));
			}
		}
		List<ResourceParameter> parameters = new ArrayList<>();
		for (Element parameter : children(handler, "parameter")) {
			// A missing access defaults to IN and a missing type to String. kind gets no default
			// and is passed to Kind.value as read, null when absent.
			parameters.add(new Parameter(attribute(parameter, "name"), attribute(parameter, "aliasing"),
					ResourceGeneratorParameter.Kind.value(attribute(parameter, "kind")),
					ParameterAccess.value(attribute(parameter, "access") == null ? "IN" : attribute(parameter, "access")),
					attribute(parameter, "type") == null ? "String" : attribute(parameter, "type")));
		}
		return new XMLResourceHandler(attribute(handler, "method"), attribute(handler, "type"),
				integer(attribute(handler, "pageSize")), content, Collections.unmodifiableList(parameters));
	}

	/**
	 * @return the element as the document of a source, with its XML as the text
	 */
	private static XMLResourceHandlerContent content(Element element) throws IOException {
		try {
			// The element is deep-imported into a fresh document so it stands alone as the
			// handler's document, apart from the module's tree.
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document document = builder.newDocument();
			document.appendChild(document.importNode(element, true));
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// With the declaration omitted, the text starts at the element itself, the same markup
			// that was written inside the source.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter text = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(text));
			return new XMLResourceHandlerContent(text.toString(), document);
		} catch (ParserConfigurationException | TransformerException e) {
			throw new IOException(e);
		}
	}

	private static String attribute(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> children = new ArrayList<>();
		for (Element child : elements(parent)) {
			if (name.equals(name(child))) {
				children.add(child);
			}
		}
		return children;
	}

	private static List<Element> elements(Element parent) {
		List<Element> elements = new ArrayList<>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element) {
				elements.add((Element) node);
			}
		}
		return elements;
	}

	private static Integer integer(String text) {
		// Blank or whitespace-only text gives null, so pageSize="" falls back exactly like a
		// missing attribute; " 10 " gives 10.
		return text == null || text.trim().isEmpty() ? null : Integer.valueOf(text.trim());
	}

	private static List<String> list(String text) {
		List<String> list = new ArrayList<>();
		if (text != null) {
			// An absent attribute gives an empty list, never null.
			for (String value : Text.commaDelimited(text)) {
				list.add(value);
			}
		}
		return Collections.unmodifiableList(list);
	}

	private static String name(Element element) {
		// getLocalName is null for nodes created without namespace support, so the tag name is
		// used then.
		return element.getLocalName() != null ? element.getLocalName() : element.getTagName();
	}

	/**
	 * A parameter of a handler of an XML module, its type named in the XML type system.
	 */
	private static class Parameter implements ResourceParameter {
		Parameter(String name, String aliasing, ResourceGeneratorParameter.Kind kind, ParameterAccess access,
				String type) {
			this.name = name;
			this.aliasing = aliasing;
			this.kind = kind;
			this.access = access;
			this.type = type;
		}

		@Override
		public ParameterAccess access() {
			return access;
		}

		@Override
		public String aliasing() {
			return aliasing;
		}

		@Override
		public ResourceGeneratorParameter.Kind kind() {
			return kind;
		}

		@Override
		public String name() {
			return name;
		}

		@Override
		public String type() {
			return type;
		}

		@Override
		public TypeSystem typeSystem() {
			return TypeSystem.XML;
		}

		private final ParameterAccess access;
		private final String aliasing;
		private final ResourceGeneratorParameter.Kind kind;
		private final String name;
		private final String type;
	}
}
