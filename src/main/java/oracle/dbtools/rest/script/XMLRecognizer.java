/*
 * Turns the XML content of a handler into a Script: getScript checks the root element, makes one
 * SQLProcess per statements child and has request() build an SQLRequest for each query child,
 * keeping only requests whose isValid() holds. request() takes the SQL text, attaches a
 * VersionCondition from the minversion and maxversion attributes, turns handler parameters of type
 * Identifier or Password found on the HTTP request into substitution variables, and binds each
 * other request parameter the SQL refers to as a VARCHAR2 value. Element names are matched
 * ignoring case, by local name where there is one.
 */
package oracle.dbtools.rest.script;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.utils.Version;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;
import oracle.dbtools.rest.script.model.Condition;
import oracle.dbtools.rest.script.model.SQLProcess;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.SQLRequestImpl;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.rest.script.model.bind.SQLBind;
import oracle.dbtools.rest.script.model.substitution.Identifier;
import oracle.dbtools.rest.script.model.substitution.Password;
import oracle.dbtools.rest.script.model.substitution.SQLSubVariable;

/**
 * Reads a script from the XML source of a handler:
 *
 * <pre>
 * &lt;script&gt;
 *   &lt;statements id="1"&gt;
 *     &lt;query id="1" minversion="11" maxversion="11.99.99.99.99"&gt;&lt;sql&gt;&lt;![CDATA[select :meid from dual]]&gt;&lt;/sql&gt;&lt;/query&gt;
 *   &lt;/statements&gt;
 * &lt;/script&gt;
 * </pre>
 *
 * Each {@code statements} element is a process; of its {@code query} elements, those whose database
 * versions hold for the connection are its requests. A bind of a query takes the value of the
 * request parameter of its name; a parameter of the handler of type Identifier or Password is put
 * into the text instead, as a substitution variable.
 */
public class XMLRecognizer implements InputRecognizer {

	public XMLRecognizer(ResourceGeneratorMetadata metadata, SQLDependencies sqlDeps, HttpServletRequest request) {
		this.metadata = metadata;
		this.sqlDeps = sqlDeps;
		this.request = request;
	}

	@Override
	public Script getScript() throws InputRecognitionException {
		// No content and content without XML both end in the same InputRecognitionException.
		ResourceHandlerContent content = metadata.content();
		Document document = content == null ? null : content.xml();
		if (document == null) {
			throw new InputRecognitionException("The handler source is not an XML script");
		}
		Element script = document.getDocumentElement();
		// Only the root's name is checked; children other than statements elements are ignored.
		if (!SCRIPT.equalsIgnoreCase(name(script))) {
			throw new InputRecognitionException("The handler source must be a script element");
		}
		Script.Builder b = Script.builder();
		for (Element statements : children(script, STATEMENTS)) {
			SQLProcess.Builder process = SQLProcess.builder();
			// The id is copied only when the attribute is present, so id="" is still copied as an
			// empty value.
			if (statements.hasAttribute(ID)) {
				process.property(ID, statements.getAttribute(ID));
			}
			for (Element query : children(statements, QUERY)) {
				SQLRequest sqlRequest = request(query);
				// A query whose request is not valid is dropped without error; a statements
				// element with no valid query still adds an empty process.
				if (sqlRequest.isValid()) {
					process.add(sqlRequest);
				}
			}
			b.add(process.build());
		}
		return b.build();
	}

	private SQLRequest request(Element query) throws InputRecognitionException {
		String sql = null;
		// With several sql children the last one wins, since each pass overwrites sql.
		for (Element text : children(query, SQL)) {
			sql = text.getTextContent();
		}
		// SQL that is only whitespace counts as missing.
		if (sql == null || sql.trim().isEmpty()) {
			throw new InputRecognitionException("A query must have its sql");
		}
		SQLRequestImpl.Builder b = new SQLRequestImpl.Builder(sqlDeps, null);
		b.addSQL(sql);
		b.addCondition(new VersionCondition(attribute(query, MINVERSION), attribute(query, MAXVERSION)));
		List<SQLSubVariable> substitutions = new ArrayList<>();
		// Each parameter is looked up on the request under its alias and skipped when absent; a
		// parameter of any type other than Identifier or Password adds no substitution, so its
		// value can still become a bind below.
		for (ResourceGeneratorParameter parameter : metadata.parameters()) {
			String value = request.getParameter(metadata.getAlias(parameter));
			if (value == null) {
				continue;
			}
			try {
				if (parameter.type() == Identifier.class) {
					substitutions.add(new Identifier(parameter.name(), value));
				} else if (parameter.type() == Password.class) {
					substitutions.add(new Password(parameter.name(), value));
				}
			} catch (IllegalArgumentException e) {
				// The Identifier or Password constructor rejecting the value is reported as a
				// recognition failure naming the parameter.
				throw new InputRecognitionException("Not a valid value of " + parameter.name(), e);
			}
		}
		b.setSubVars(substitutions);
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			// A name already used by a substitution, compared ignoring case, is never also bound,
			// and neither is a parameter the SQL never names as :name.
			if (isSubstituted(substitutions, name) || !usesBind(sql, name)) {
				continue;
			}
			// Every bind is typed VARCHAR2 and given the parameter's value as text; for a
			// parameter sent more than once, getParameter gives the first value.
			b.addBind(SQLBind.builder().name(name)
					.dataType(JDBCDataTypeFactory.getInstance().getDataType(sqlDeps.conn, "VARCHAR2"))
					.addInDataValue(JDBCDataTypeFactory.getInstance().getDataType(sqlDeps.conn, "VARCHAR2")
							.getDataValue(request.getParameter(name)))
					.build());
		}
		return b.build();
	}

	private static boolean isSubstituted(List<SQLSubVariable> substitutions,
			String name) {
		for (SQLSubVariable substitution : substitutions) {
			if (substitution.getName().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	private static boolean usesBind(String sql, String name) {
		// Pattern.quote keeps characters of the name literal, and \b stops a prefix match: for the
		// name id, the SQL "where x = :id" matches but ":idx" does not.
		return Pattern.compile(":" + Pattern.quote(name) + "\\b", Pattern.CASE_INSENSITIVE).matcher(sql).find();
	}

	private static String attribute(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	/**
	 * Only direct children are examined, in document order; deeper descendants with the same name
	 * are not found.
	 */
	private static List<Element> children(Element parent, String name) {
		List<Element> children = new ArrayList<>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element && name.equalsIgnoreCase(name((Element) node))) {
				children.add((Element) node);
			}
		}
		return children;
	}

	private static String name(Element element) {
		// getLocalName is null for elements built without namespace awareness, so the tag name is
		// used then.
		return element.getLocalName() != null ? element.getLocalName() : element.getTagName();
	}

	/**
	 * Holds for the databases whose version is from a least version to a greatest, either of which
	 * may be open.
	 */
	private static class VersionCondition implements Condition {

		VersionCondition(String minVersion, String maxVersion) {
			this.minVersion = minVersion == null ? null : new Version(minVersion);
			this.maxVersion = maxVersion == null ? null : new Version(maxVersion);
		}

		@Override
		public boolean isValid(Connection conn) throws SQLException {
			// With neither bound set the database is not asked for its version.
			if (minVersion == null && maxVersion == null) {
				return true;
			}
			String product = conn.getMetaData().getDatabaseProductVersion();
			java.util.regex.Matcher m = VERSION.matcher(product == null ? "" : product);
			// Takes the first dotted number in the product version text: "Release 11.2.0.4.0 -
			// Production" gives "11.2.0.4.0"; text with no dotted number is taken as version "0".
			// Both bounds are inclusive.
			Version version = new Version(m.find() ? m.group() : "0");
			return (minVersion == null || version.compareTo(minVersion) >= 0)
					&& (maxVersion == null || version.compareTo(maxVersion) <= 0);
		}

		/**
		 * Needs at least one dot, so a bare number such as "11" alone is not matched.
		 */
		private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)+");

		private final Version maxVersion;
		private final Version minVersion;
	}

	private static final String ID = "id";
	private static final String MAXVERSION = "maxversion";
	private static final String MINVERSION = "minversion";
	private static final String QUERY = "query";
	private static final String SCRIPT = "script";
	private static final String SQL = "sql";
	private static final String STATEMENTS = "statements";

	private final ResourceGeneratorMetadata metadata;
	private final HttpServletRequest request;
	private final SQLDependencies sqlDeps;
}
