/*
 * Builds an XML data source document for an analytic view from fixed line templates and writes it
 * to a PrintWriter. setDrill and setRelationships are meant to run before execute: through
 * ConnectionHelper they load drill paths into the shared Tables model and fetch the join list, and
 * each records the analytic view name. execute then collects, in order, the connection block, one
 * relation per view, the column maps and metadata records from ColumnBuilder, the drill paths and
 * the object graph. Names and text values go through escape before they are formatted into a line.
 */
package oracle.analytics.tablow.connector.generate;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.analytics.tablow.connector.generate.model.ColumnMetadata;
import oracle.analytics.tablow.connector.generate.model.Relationship;
import oracle.analytics.tablow.connector.generate.model.Table;
import oracle.analytics.tablow.connector.generate.model.Tables;

/**
 * Writes the data source document (.tds) of an analytic view: a JDBC connection to this
 * database, one relation per view (the star view of each dimension and the fact view), the
 * columns with their metadata records, the drill paths of the hierarchies and the joins of the
 * fact view to the star views.
 */
public class XmlHelper
{
	/**
	 * Each template is one output line; its leading spaces set the indentation of the document,
	 * and String.format fills the %s slots in the order they appear.
	 */
	private static final String XML_HEADER = "<?xml version='1.0' encoding='utf-8' ?>";
	private static final String XML_DATASOURCE = "<datasource formatted-name='%s' inline='true' version='18.1' xmlns:user='http://www.tableausoftware.com/xml/user'>";
	private static final String XML_END_DATASOURCE = "</datasource>";
	private static final String XML_CONNECTION = "  <connection class='federated'>";
	private static final String XML_END_CONNECTION = "  </connection>";
	private static final String XML_NAMED_CONNECTIONS = "    <named-connections>";
	private static final String XML_END_NAMED_CONNECTIONS = "    </named-connections>";
	private static final String XML_NAMED_CONNECTION = "      <named-connection caption='%s' name='%s'>";
	private static final String XML_END_NAMED_CONNECTION = "      </named-connection>";
	/**
	 * The first slot takes getJdbcProperties() as it is returned, placed among the other
	 * attributes of the element.
	 */
	private static final String XML_JDBC_CONNECTION = "        <connection class='genericjdbc' dbname='' %s schema='%s' url='%s' username='%s' />";
	private static final String XML_RELATION_COLLECTION = "    <relation type='collection'>";
	private static final String XML_END_RELATION = "    </relation>";
	private static final String XML_RELATION = "      <relation connection='%s' name='%s' table='[%s].[%s]' type='table' />";
	private static final String XML_COLS = "    <cols>";
	private static final String XML_END_COLS = "    </cols>";
	private static final String XML_METADATA_RECORDS = "    <metadata-records>";
	private static final String XML_END_METADATA_RECORDS = "    </metadata-records>";
	private static final String XML_ALIASES = "  <aliases enabled='yes' />";
	private static final String XML_DRILL_PATHS = "  <drill-paths>";
	private static final String XML_END_DRILL_PATHS = "  </drill-paths>";
	private static final String XML_DRILL_PATH = "    <drill-path name='%s'>";
	private static final String XML_END_DRILL_PATH = "    </drill-path>";
	private static final String XML_FIELD = "      <field>[%s]</field>";
	private static final String XML_OBJECT_GRAPH = "  <_.fcp.ObjectModelEncapsulateLegacy.true...object-graph>";
	private static final String XML_END_OBJECT_GRAPH = "  </_.fcp.ObjectModelEncapsulateLegacy.true...object-graph>";
	private static final String XML_OBJECTS = "    <objects>";
	private static final String XML_END_OBJECTS = "    </objects>";
	private static final String XML_OBJECT = "      <object caption='%s' id='%s'>";
	private static final String XML_END_OBJECT = "      </object>";
	private static final String XML_PROPERTIES = "        <properties context=''>";
	private static final String XML_END_PROPERTIES = "        </properties>";
	private static final String XML_OBJECT_RELATION = "          <relation connection='%s' name='%s' table='[%s].[%s]' type='table' />";
	private static final String XML_RELATIONSHIPS = "    <relationships>";
	private static final String XML_END_RELATIONSHIPS = "    </relationships>";
	private static final String XML_RELATIONSHIP = "      <relationship>";
	private static final String XML_END_RELATIONSHIP = "      </relationship>";
	private static final String XML_EXPRESSION = "        <expression op='='>";
	private static final String XML_END_EXPRESSION = "        </expression>";
	private static final String XML_EXPRESSION_FIELD = "          <expression op='[%s]' />";
	private static final String XML_FIRST_END_POINT = "        <first-end-point object-id='%s' />";
	private static final String XML_SECOND_END_POINT = "        <second-end-point object-id='%s' />";

	private final Tables tables;
	private final ConnectionHelper connHelper;
	private final ColumnBuilder columnBuilder;
	/**
	 * Empty until a setter runs, so calling execute first writes empty formatted-name and caption
	 * attributes.
	 */
	private String avName = "";
	/**
	 * Starts empty, so objectGraph leaves out the relationships element until setRelationships
	 * supplies joins.
	 */
	private List<Relationship> relationships = new ArrayList<>();

	public XmlHelper(final Tables tables, final ConnectionHelper connHelper)
	{
		this.tables = tables;
		this.connHelper = connHelper;
		this.columnBuilder = new ColumnBuilder(tables);
	}

	/**
	 * Reads the drill paths of the hierarchies of the analytic view into its star views.
	 */
	public void setDrill(final String avName) throws Exception
	{
		this.avName = avName;
		// Fills the drill maps of the views in tables, which drillPaths reads later, so this must
		// run before execute for any drill path to appear.
		connHelper.getDrillPath(tables, avName);
	}

	/**
	 * Replaces the join list that objectGraph writes; the end points of each join are object ids
	 * matched against getViewGUID of the views.
	 */
	public void setRelationships(final String avName) throws Exception
	{
		this.avName = avName;
		relationships = connHelper.getRelationships(tables, avName);
	}

	/**
	 * All lines are built in memory and printed only at the end, so an exception from connHelper
	 * or columnBuilder leaves the writer untouched.
	 */
	public void execute(final PrintWriter writer) throws Exception
	{
		final String schema = connHelper.getSchemaName();
		final String connectionName = connHelper.getJdbcGuid();
		final List<String> lines = new ArrayList<>();

		lines.add(XML_HEADER);
		lines.add(String.format(XML_DATASOURCE, escape(avName)));
		lines.add(XML_CONNECTION);
		lines.add(XML_NAMED_CONNECTIONS);
		lines.add(String.format(XML_NAMED_CONNECTION, escape(avName), connectionName));
		lines.add(String.format(XML_JDBC_CONNECTION, connHelper.getJdbcProperties(), escape(schema), escape(connHelper.getUrl()),
				escape(connHelper.getUserName())));
		lines.add(XML_END_NAMED_CONNECTION);
		lines.add(XML_END_NAMED_CONNECTIONS);

		// One relation per view in getAllViews order; the view name serves as both the relation
		// name and the table part of [schema].[view].
		lines.add(XML_RELATION_COLLECTION);
		for (final Table table : tables.getAllViews())
		{
			lines.add(String.format(XML_RELATION, connectionName, escape(table.getViewName()), escape(schema), escape(table.getViewName())));
		}
		lines.add(XML_END_RELATION);

		lines.add(XML_COLS);
		lines.addAll(columnBuilder.createMaps());
		lines.add(XML_END_COLS);

		lines.add(XML_METADATA_RECORDS);
		lines.addAll(columnBuilder.addMetadataRecords());
		lines.add(XML_END_METADATA_RECORDS);
		// The cols and metadata-records elements sit inside the connection element. Aliases,
		// columns, drill paths and the object graph follow after it closes.
		lines.add(XML_END_CONNECTION);

		lines.add(XML_ALIASES);
		lines.addAll(columnBuilder.addColumns());
		lines.addAll(drillPaths());
		lines.addAll(objectGraph(connectionName, schema));
		lines.add(XML_END_DATASOURCE);

		for (final String line : lines)
		{
			writer.println(line);
		}
		writer.flush();
	}

	/**
	 * One drill path per hierarchy of each dimension, its fields the columns of the key
	 * attributes from the top level down.
	 */
	private List<String> drillPaths()
	{
		// For example, a hierarchy whose path lists attributes A and B, where only B matches a
		// column, gives a drill path with one field. A hierarchy with no matching attribute gives
		// no drill-path element at all.
		final List<String> lines = new ArrayList<>();
		for (final Table table : tables.getStarViews())
		{
			for (final Map.Entry<String, List<String>> path : table.getDrill().entrySet())
			{
				final List<String> fields = new ArrayList<>();
				for (final String attribute : path.getValue())
				{
					// Matches the attribute against the alias or the column name, ignoring case,
					// but the field written is always the column alias.
					final ColumnMetadata column = table.getColumnByAlias(attribute);
					if (column != null)
					{
						fields.add(String.format(XML_FIELD, escape(column.getColumnAlias())));
					}
				}
				if (!fields.isEmpty())
				{
					lines.add(String.format(XML_DRILL_PATH, escape(path.getKey())));
					lines.addAll(fields);
					lines.add(XML_END_DRILL_PATH);
				}
			}
		}
		// With no drill paths, no drill-paths wrapper is written, and execute adds nothing for
		// this part.
		if (lines.isEmpty())
		{
			return lines;
		}
		// The opening tag is inserted at index 0 only once the list is known to be non-empty, so
		// the wrapper encloses all paths.
		lines.add(0, XML_DRILL_PATHS);
		lines.add(XML_END_DRILL_PATHS);
		return lines;
	}

	/**
	 * The views as objects of the data source and the joins of the fact view to the star views.
	 */
	private List<String> objectGraph(final String connectionName, final String schema)
	{
		// The object-graph element and its objects element are always written, even when there are
		// no joins.
		final List<String> lines = new ArrayList<>();
		lines.add(XML_OBJECT_GRAPH);
		lines.add(XML_OBJECTS);
		for (final Table table : tables.getAllViews())
		{
			// Object ids are the generated view GUIDs, the same ids the relationship end points
			// refer to.
			lines.add(String.format(XML_OBJECT, escape(table.getViewName()), table.getViewGUID()));
			lines.add(XML_PROPERTIES);
			lines.add(String.format(XML_OBJECT_RELATION, connectionName, escape(table.getViewName()), escape(schema), escape(table.getViewName())));
			lines.add(XML_END_PROPERTIES);
			lines.add(XML_END_OBJECT);
		}
		lines.add(XML_END_OBJECTS);
		if (!relationships.isEmpty())
		{
			lines.add(XML_RELATIONSHIPS);
			for (final Relationship relationship : relationships)
			{
				lines.add(XML_RELATIONSHIP);
				lines.add(XML_EXPRESSION);
				// Both column names go into an expression with op '=', so the fact view's column
				// joins the star view's column by equality.
				lines.add(String.format(XML_EXPRESSION_FIELD, escape(relationship.getFirstColumn())));
				lines.add(String.format(XML_EXPRESSION_FIELD, escape(relationship.getSecondColumn())));
				lines.add(XML_END_EXPRESSION);
				lines.add(String.format(XML_FIRST_END_POINT, relationship.getFirstTable()));
				lines.add(String.format(XML_SECOND_END_POINT, relationship.getSecondTable()));
				lines.add(XML_END_RELATIONSHIP);
			}
			lines.add(XML_END_RELATIONSHIPS);
		}
		lines.add(XML_END_OBJECT_GRAPH);
		return lines;
	}

	private static String escape(final String text)
	{
		// A null value becomes an empty attribute value rather than the text null.
		if (text == null)
		{
			return "";
		}
		// The ampersand is replaced first so that the entities added by later replacements are not
		// escaped twice; for example, a&<b becomes a&amp;&lt;b.
		return text.replace("&", "&amp;").replace("'", "&apos;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
