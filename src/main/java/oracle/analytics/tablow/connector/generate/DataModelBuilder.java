/*
 * Turns view and relationship metadata into one pretty-printed JSON data model string. generate()
 * builds a top-level object and a nested model object, filling the model from generateTables,
 * generateRelationships, generateCultures and generateAnnotations. generateTables calls
 * generateTable for each view. That adds a hidden row-number column, then one entry per source
 * column via addColumn, and then a single direct-query partition whose source expression embeds
 * the address from getUrl and the upper-cased user name. Names, lineage tags and timestamps are
 * made fresh on each call, so output for the same metadata differs between runs.
 */
package oracle.analytics.tablow.connector.generate;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonWriterFactory;
import jakarta.json.stream.JsonGenerator;

import java.io.StringWriter;
import java.io.Writer;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.analytics.tablow.connector.generate.model.ColumnMetadata;
import oracle.analytics.tablow.connector.generate.model.Relationship;
import oracle.analytics.tablow.connector.generate.model.Table;
import oracle.analytics.tablow.connector.generate.model.Tables;

/**
 * Its only state is three final references set in the constructor, so generate can be called again
 * and gives a new model with new identifiers and timestamps.
 */
public class DataModelBuilder {
	public DataModelBuilder(Tables tables, ConnectionHelper connHelper, List<Relationship> relationships) {
		this.tables = tables;
		this.connHelper = connHelper;
		this.relationships = relationships;
	}

	/**
	 * The four top-level timestamps and the model timestamps come from separate getDate calls, so
	 * they can differ by a second if the clock ticks between calls.
	 */
	public String generate() throws Exception {
		JsonObjectBuilder jsonMain = JSON_BUILDER.createObjectBuilder();

		jsonMain.add(NAME, generateUUID());
		jsonMain.add(COMPATIBILITY_LEVEL, LEVEL);
		jsonMain.add(CREATED_TIMESTAMP, getDate());
		jsonMain.add(LAST_UPDATE, getDate());
		jsonMain.add(LAST_SCHEMA_UPDATE, getDate());
		jsonMain.add(LAST_PROCESSED, getDate());

		JsonObjectBuilder jsonModel = JSON_BUILDER.createObjectBuilder();

		jsonModel.add(CULTURE, LANGUAGE_US);

		JsonObjectBuilder jsonAccess = JSON_BUILDER.createObjectBuilder();
		jsonAccess.add(LEGACY_REDIRECTS, Boolean.TRUE);
		jsonAccess.add(ERROR_AS_NULL, Boolean.TRUE);
		jsonModel.add(DATA_ACCESS_OPTIONS, jsonAccess.build());

		jsonModel.add(POWERBI_VERSION, POWERBI_VERSION_VALUE);
		jsonModel.add(SOURCE_QUERY_CULTURE, LANGUAGE_US);
		jsonModel.add(MODIFIED_TIME, getDate());
		jsonModel.add(STRUCTURE_MODIFIED_TIME, getDate());

		// Any exception from generateTables, such as one from getUrl reading the JDBC URL,
		// propagates out of generate before anything is written.
		JsonArray jsonTables = generateTables();
		JsonArray jsonRelationships = generateRelationships();
		JsonArray jsonCulture = generateCultures();
		JsonArray jsonAnnotations = generateAnnotations();

		jsonModel.add(TABLES, jsonTables);
		jsonModel.add(RELATIONSHIPS, jsonRelationships);
		jsonModel.add(CULTURES, jsonCulture);
		jsonModel.add(ANNOTATIONS, jsonAnnotations);

		jsonMain.add(MODEL, jsonModel.build());

		// write returns the JSON as a String; nothing is sent to a stream here.
		return write(jsonMain.build());
	}

	/**
	 * Emits three annotations in fixed order: the desktop version, the query order of all views,
	 * and a time-intelligence flag.
	 */
	public JsonArray generateAnnotations() {
		JsonArrayBuilder annotations = JSON_BUILDER.createArrayBuilder();

		JsonObjectBuilder annotation1 = JSON_BUILDER.createObjectBuilder();
		annotation1.add(NAME, DESKTOP_VERSION);
		annotation1.add(VALUE, DESKTOP_VERSION_VALUE);
		annotation1.add(MODIFIED_TIME, getDate());
		annotations.add(annotation1.build());

		JsonObjectBuilder annotation2 = JSON_BUILDER.createObjectBuilder();
		annotation2.add(NAME, QUERY_ORDER);

		StringBuilder sb = new StringBuilder();
		// Builds a JSON array by hand and stores it as a plain string value, fact view first and
		// then star views in their list order; fact SALES with star views TIME and PRODUCT gives
		// ["SALES","TIME","PRODUCT"].
		sb.append("[\"").append(tables.getFactView().getViewName()).append("\"");
		for (Table table : tables.getStarViews()) {
			sb.append(",\"").append(table.getViewName()).append("\"");
		}
		sb.append("]");
		annotation2.add(VALUE, sb.toString());
		annotation2.add(MODIFIED_TIME, getDate());
		annotations.add(annotation2.build());

		JsonObjectBuilder annotation3 = JSON_BUILDER.createObjectBuilder();
		annotation3.add(NAME, TIME_ENABLED);
		// The flag is written as the string "1", not as a number.
		annotation3.add(VALUE, "1");
		annotation3.add(MODIFIED_TIME, getDate());
		annotations.add(annotation3.build());

		return annotations.build();
	}

	/**
	 * Always returns a one-element array holding an en-US culture whose linguistic metadata
	 * content is a nested object tagged with content type json.
	 */
	public JsonArray generateCultures() {
		JsonArrayBuilder cultures = JSON_BUILDER.createArrayBuilder();

		JsonObjectBuilder culture = JSON_BUILDER.createObjectBuilder();
		culture.add(NAME, LANGUAGE_US);
		culture.add(MODIFIED_TIME, getDate());
		culture.add(STRUCTURE_MODIFIED_TIME, getDate());

		JsonObjectBuilder metadata = JSON_BUILDER.createObjectBuilder();

		JsonObjectBuilder content = JSON_BUILDER.createObjectBuilder();
		content.add(CONTENT_VERSION, VERSION);
		content.add(LANGUAGE, LANGUAGE_US);
		content.add(DYNAMIC_IMPROVEMENT, HIGH_CONFIDENCE);

		metadata.add(CONTENT, content.build());
		metadata.add(CONTENT_TYPE, JSON);
		metadata.add(MODIFIED_TIME, getDate());
		culture.add(LINGUISTIC_METADATA, metadata.build());

		cultures.add(culture.build());

		return cultures.build();
	}

	/**
	 * Maps each Relationship to one object in list order; an empty list gives an empty array.
	 */
	public JsonArray generateRelationships() {
		JsonArrayBuilder jsonRelationships = JSON_BUILDER.createArrayBuilder();

		for (Relationship relationship : relationships) {
			JsonObjectBuilder jsonRelation = JSON_BUILDER.createObjectBuilder();

			jsonRelation.add(NAME, generateUUID());
			// The first table and column become the from side and the second the to side; table
			// GUIDs are resolved to view names through tables, so relationships must refer to
			// views that tables holds.
			jsonRelation.add(FROM_TABLE, tables.getTableByGUID(relationship.getFirstTable()).getViewName());
			jsonRelation.add(FROM_COLUMN, relationship.getFirstColumn());
			jsonRelation.add(TO_TABLE, tables.getTableByGUID(relationship.getSecondTable()).getViewName());
			jsonRelation.add(TO_COLUMN, relationship.getSecondColumn());
			jsonRelation.add(STATE, READY);
			jsonRelation.add(MODIFIED_TIME, getDate());
			jsonRelation.add(REFRESHED_TIME, getDate());

			jsonRelationships.add(jsonRelation.build());
		}

		return jsonRelationships.build();
	}

	/**
	 * Emits one table per entry of getAllViews, in that order, which is the same list Generate
	 * used to attach columns.
	 */
	public JsonArray generateTables() throws Exception {
		JsonArrayBuilder jsonTables = JSON_BUILDER.createArrayBuilder();

		for (Table table : tables.getAllViews()) {
			JsonObject jsonTable = generateTable(table);
			jsonTables.add(jsonTable);
		}

		return jsonTables.build();
	}

	/**
	 * Appends one column object whose name is the alias and whose sourceColumn is the database
	 * column name, choosing dataType, provider type and summarization from the java.sql.Types
	 * code.
	 */
	private void addColumn(ColumnMetadata column, JsonArrayBuilder columns) {
		JsonObjectBuilder jsonColumn = JSON_BUILDER.createObjectBuilder();

		jsonColumn.add(NAME, column.getColumnAlias());
		jsonColumn.add(SOURCE_COLUMN, column.getColumnName());

		String aggregation = NONE;
		String dataType = null;
		String providerType = null;
		String formatString = null;

		switch (column.getDataType()) {
			case Types.NCHAR :
			case Types.NVARCHAR :
			case Types.CHAR :
			case Types.VARCHAR :
				aggregation = NONE;
				dataType = STRING;
				providerType = TEXT;
				// VARCHAR becomes Varchar2 and NVARCHAR becomes NVarchar2, while CHAR and NCHAR
				// keep Text.
				if (Types.VARCHAR == column.getDataType()) {
					providerType = VARCHAR2;
				}
				if (Types.NVARCHAR == column.getDataType()) {
					providerType = NVARCHAR2;
				}
				// Only character columns carry isNullable; it is false only when getNullable is
				// exactly "NO", so "YES" or any other text gives true.
				jsonColumn.add(IS_NULLABLE, column.getNullable().equals(NO) ? Boolean.FALSE : Boolean.TRUE);
				break;
			case Types.NUMERIC :
				aggregation = SUM;
				dataType = DOUBLE;
				// A NUMERIC column counts as decimal only when its decimal digits equal -127 or are
				// positive. It then gets Decimal(38, 127) and sum; any other scale becomes Int32
				// summarized by count. Both keep dataType double.
				if (column.getDecimalDigits() == DECIMAL || column.getDecimalDigits() > 0) {
					providerType = NUMBER;
				} else {
					providerType = INT32;
					aggregation = COUNT;
				}
				break;
			// DATE, TIME and TIMESTAMP all map to dateTime with provider type Date, and only this
			// branch sets a format string.
			case Types.DATE :
			case Types.TIME :
			case Types.TIMESTAMP :
				aggregation = NONE;
				dataType = DATETIME;
				providerType = DATE;
				formatString = DATETIME_VALUE;
				break;
			// Any other type code, such as Types.INTEGER, is exposed as Text with no summarization
			// and no isNullable key.
			default :
				aggregation = NONE;
				dataType = STRING;
				providerType = TEXT;
				break;
		}

		jsonColumn.add(DATA_TYPE, dataType);
		jsonColumn.add(SOURCE_PROVIDER_TYPE, providerType);
		// formatString is left out entirely, not written as null, for non-date columns.
		if (formatString != null) {
			jsonColumn.add(FORMAT_STRING, formatString);
		}
		jsonColumn.add(LINEAGE_TAG, generateUUID());
		jsonColumn.add(SUMMARIZE_BY, aggregation);
		jsonColumn.add(MODIFIED_TIME, getDate());
		jsonColumn.add(STRUCTURE_MODIFIED_TIME, getDate());
		jsonColumn.add(REFRESHED_TIME, getDate());
		jsonColumn.add(STRUCTURE_MODIFIED_TIME, getDate());

		JsonObjectBuilder jsonAttributes = JSON_BUILDER.createObjectBuilder();
		jsonAttributes.add(STATE, READY);
		jsonAttributes.add(MODIFIED_TIME, getDate());
		jsonAttributes.add(REFRESHED_TIME, getDate());
		jsonColumn.add(ATTRIBUTE_HIERARCHY, jsonAttributes.build());

		JsonArrayBuilder annotations = JSON_BUILDER.createArrayBuilder();
		JsonObjectBuilder annotation = JSON_BUILDER.createObjectBuilder();
		annotation.add(NAME, SUMMARIZATION_SET_BY);
		annotation.add(VALUE, AUTOMATIC);
		annotation.add(MODIFIED_TIME, getDate());
		annotations.add(annotation.build());

		// Only NUMERIC columns get the general-number format hint, added after the summarization
		// annotation that every column gets.
		if (Types.NUMERIC == column.getDataType()) {
			JsonObjectBuilder annotation1 = JSON_BUILDER.createObjectBuilder();
			annotation1.add(NAME, FORMAT_HINT);
			annotation1.add(VALUE, GENERAL_NUMBER);
			annotation1.add(MODIFIED_TIME, getDate());
			annotations.add(annotation1.build());
		}
		jsonColumn.add(ANNOTATIONS, annotations.build());

		columns.add(jsonColumn.build());
	}

	/**
	 * Adds a hidden Int64 column of type rowNumber marked unique, key and non-nullable; it has no
	 * sourceColumn, and its random suffix keeps the name distinct from the other columns of the
	 * table.
	 */
	private void addRowNumber(JsonArrayBuilder columns) {
		JsonObjectBuilder jsonColumn = JSON_BUILDER.createObjectBuilder();

		jsonColumn.add(TYPE, ROW_NUMBER);
		jsonColumn.add(NAME, ROW_NUMBER + "-" + generateUUID());
		jsonColumn.add(DATA_TYPE, INT64);
		jsonColumn.add(IS_HIDDEN, Boolean.TRUE);
		jsonColumn.add(IS_UNIQUE, Boolean.TRUE);
		jsonColumn.add(IS_KEY, Boolean.TRUE);
		jsonColumn.add(IS_NULLABLE, Boolean.FALSE);
		jsonColumn.add(MODIFIED_TIME, getDate());
		jsonColumn.add(STRUCTURE_MODIFIED_TIME, getDate());
		jsonColumn.add(REFRESHED_TIME, getDate());
		jsonColumn.add(STRUCTURE_MODIFIED_TIME, getDate());

		JsonObjectBuilder jsonAttributes = JSON_BUILDER.createObjectBuilder();
		jsonAttributes.add(STATE, READY);
		jsonAttributes.add(MODIFIED_TIME, getDate());
		jsonAttributes.add(REFRESHED_TIME, getDate());
		jsonColumn.add(ATTRIBUTE_HIERARCHY, jsonAttributes.build());

		columns.add(jsonColumn.build());
	}

	/**
	 * Produces one table object named after the view, with its columns and a single partition
	 * whose mode is directQuery.
	 */
	private JsonObject generateTable(Table table) throws Exception {
		JsonObjectBuilder jsonTable = JSON_BUILDER.createObjectBuilder();

		jsonTable.add(NAME, table.getViewName());
		jsonTable.add(LINEAGE_TAG, generateUUID());
		jsonTable.add(MODIFIED_TIME, getDate());
		jsonTable.add(STRUCTURE_MODIFIED_TIME, getDate());

		JsonArrayBuilder columns = JSON_BUILDER.createArrayBuilder();

		// The row-number column always comes first, ahead of the view's columns in their stored
		// order.
		addRowNumber(columns);
		for (ColumnMetadata column : table.getColumns()) {
			addColumn(column, columns);
		}
		jsonTable.add(COLUMNS, columns.build());

		JsonObjectBuilder partition = JSON_BUILDER.createObjectBuilder();
		partition.add(NAME, table.getViewName() + "-" + generateUUID());
		partition.add(MODE, DIRECT_QUERY);
		partition.add(STATE, READY);
		partition.add(MODIFIED_TIME, getDate());
		partition.add(REFRESHED_TIME, getDate());

		JsonObjectBuilder source = JSON_BUILDER.createObjectBuilder();
		source.add(TYPE, SOURCE_TYPE);
		// With getUrl giving host:1521/svc, user app and view V1, the expression reads Source =
		// Oracle.Database("host:1521/svc", ...), then APP = Source{[Schema="APP"]}[Data], then V11
		// = APP{[Name="V1"]}[Data], and finally in V11, because the format appends 1 to the view
		// name.
		String expression = String.format(EXPRESSION_FORMAT, getUrl(), connHelper.getUserName().toUpperCase(),
				table.getViewName());
		source.add(EXPRESSION, expression);
		partition.add(SOURCE, source.build());

		JsonArrayBuilder partitions = JSON_BUILDER.createArrayBuilder();
		partitions.add(partition.build());
		jsonTable.add(PARTITIONS, partitions.build());

		JsonArrayBuilder annotations = JSON_BUILDER.createArrayBuilder();
		JsonObjectBuilder annotation = JSON_BUILDER.createObjectBuilder();
		annotation.add(NAME, RESULT_TYPE);
		annotation.add(VALUE, TABLE);
		annotation.add(MODIFIED_TIME, getDate());
		annotations.add(annotation.build());
		jsonTable.add(ANNOTATIONS, annotations.build());

		return jsonTable.build();
	}

	// Drops everything up to '@' from the JDBC URL; for a TNS descriptor, returns the service name suffix instead.
	private String getUrl() throws Exception {
		// For jdbc:oracle:thin:@host:1521/svc the prefix jdbc:oracle:thin: and the @ match, and
		// group 1 leaves host:1521/svc; a URL without @ is returned unchanged.
		String connectionString = PATTERN.matcher(connHelper.getJdbcUrl()).replaceAll(REPLACEMENT);
		String lowCaseString = connectionString.toLowerCase();
		// The prefix check runs on a lower-cased copy, so a descriptor in any case is detected;
		// the returned alias is lower-case, whereas the plain case keeps its original case.
		if (lowCaseString.startsWith(DESCRIPTION)) {
			Matcher mat = ALIAS_PATTERN.matcher(lowCaseString);
			// For SERVICE_NAME=abc_xyz.domain the pattern skips up to the first underscore and
			// captures up to the next dot, giving xyz; with no match the whole stripped descriptor
			// is returned.
			if (mat.find()) {
				return mat.group(1);
			}
		}
		return connectionString;
	}

	/**
	 * Writes through a pretty-printing writer factory into an in-memory StringWriter and returns
	 * its text; closing a StringWriter has no effect, so the text can still be returned.
	 */
	private String write(JsonObject json) throws Exception {
		Map<String, Boolean> config = new HashMap<>();
		config.put(JsonGenerator.PRETTY_PRINTING, true);
		JsonWriterFactory writerFactory = Json.createWriterFactory(config);
		try (Writer writer = new StringWriter()) {

			writerFactory.createWriter(writer).write(json);
			return writer.toString();
		}
	}

	/**
	 * Gives a new random UUID string per call; used for the model name, relationship names,
	 * lineage tags and name suffixes.
	 */
	private static String generateUUID() {
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}

	/**
	 * Formats the current time to the second with no zone offset, in the JVM default time zone, as
	 * in 2024-01-31T09:05:00.
	 */
	private static String getDate() {
		Date date = new Date();
		return sdf.format(date);
	}

	/**
	 * The prefix before @ may hold only word characters and colons; the captured rest becomes the
	 * replacement through REPLACEMENT.
	 */
	private final Pattern PATTERN = Pattern.compile("(?:[\\w:]*)@(.+)");
	private final List<Relationship> relationships;
	private final String DESCRIPTION = "(description";
	/**
	 * Runs against the lower-cased descriptor, so the literal service_name must be lower case
	 * here.
	 */
	private final Pattern ALIAS_PATTERN = Pattern.compile("(?:service_name=[^_]*)_([^.]*)");
	private final String REPLACEMENT = "$1";
	private final Tables tables;
	private final ConnectionHelper connHelper;
	private static final String ANNOTATIONS = "annotations";
	private static final String ATTRIBUTE_HIERARCHY = "attributeHierarchy";
	private static final String AUTOMATIC = "Automatic";
	private static final String COLUMNS = "columns";
	private static final String COMPATIBILITY_LEVEL = "compatibilityLevel";
	private static final String CONTENT = "content";
	private static final String CONTENT_TYPE = "contentType";
	private static final String CONTENT_VERSION = "Version";
	private static final String COUNT = "count";
	private static final String CREATED_TIMESTAMP = "createdTimestamp";
	private static final String CULTURE = "culture";
	private static final String CULTURES = "cultures";
	private static final String DATA_ACCESS_OPTIONS = "dataAccessOptions";
	private static final String DATA_TYPE = "dataType";
	private static final String DATE = "Date";
	private static final String DATETIME = "dateTime";
	private static final String DATETIME_VALUE = "General Date";
	/**
	 * Compared with getDecimalDigits in the NUMERIC branch of addColumn.
	 */
	private static final int DECIMAL = -127;
	private static final String DESKTOP_VERSION = "PBIDesktopVersion";
	private static final String DESKTOP_VERSION_VALUE = "2.103.881.0 (22.03)";
	private static final String DIRECT_QUERY = "directQuery";
	private static final String DOUBLE = "double";
	private static final String DYNAMIC_IMPROVEMENT = "DynamicImprovement";
	private static final String ERROR_AS_NULL = "returnErrorValuesAsNull";
	private static final String EXPRESSION = "expression";
	/**
	 * Positional arguments: 1 is the address from getUrl, 2 is the upper-cased user name used both
	 * as schema and as a step name, and 3 is the view name, whose last step name adds the suffix
	 * 1.
	 */
	private static final String EXPRESSION_FORMAT = "let\n" + "    Source = Oracle.Database(\"%1$s\", [HierarchicalNavigation=true]),\n"
			+ "    %2$s = Source{[Schema=\"%2$s\"]}[Data],\n" + "    %3$s1 = %2$s{[Name=\"%3$s\"]}[Data]\n"
			+ "in\n" + "    %3$s1";
	private static final String FORMAT_HINT = "PBI_FormatHint";
	private static final String FORMAT_STRING = "formatString";
	private static final String FROM_COLUMN = "fromColumn";
	private static final String FROM_TABLE = "fromTable";
	/**
	 * Stored as a string whose content is JSON, not as a nested object.
	 */
	private static final String GENERAL_NUMBER = "{\"isGeneralNumber\":true}";
	private static final String HIGH_CONFIDENCE = "HighConfidence";
	private static final String INT32 = "Int32";
	private static final String INT64 = "Int64";
	private static final String TEXT = "Text";
	private static final String IS_HIDDEN = "isHidden";
	private static final String IS_KEY = "isKey";
	private static final String IS_NULLABLE = "isNullable";
	private static final String IS_UNIQUE = "isUnique";
	private static final String JSON = "json";
	private static final String LANGUAGE = "Language";
	private static final String LANGUAGE_US = "en-US";
	private static final String LAST_PROCESSED = "lastProcessed";
	private static final String LAST_SCHEMA_UPDATE = "lastSchemaUpdate";
	private static final String LAST_UPDATE = "lastUpdate";
	private static final String LEGACY_REDIRECTS = "legacyRedirects";
	private static final int LEVEL = 1550;
	private static final String LINEAGE_TAG = "lineageTag";
	private static final String LINGUISTIC_METADATA = "linguisticMetadata";
	private static final String MODE = "mode";
	private static final String MODEL = "model";
	private static final String MODIFIED_TIME = "modifiedTime";
	private static final String NAME = "name";
	private static final String NO = "NO";
	private static final String NONE = "none";
	private static final String NUMBER = "Decimal(38, 127)";
	private static final String NVARCHAR2 = "NVarchar2";
	private static final String PARTITIONS = "partitions";
	private static final String POWERBI_VERSION = "defaultPowerBIDataSourceVersion";
	private static final String POWERBI_VERSION_VALUE = "powerBI_V3";
	private static final String QUERY_ORDER = "PBI_QueryOrder";
	private static final String READY = "ready";
	private static final String REFRESHED_TIME = "refreshedTime";
	private static final String RELATIONSHIPS = "relationships";
	private static final String RESULT_TYPE = "PBI_ResultType";
	private static final String ROW_NUMBER = "rowNumber";
	/**
	 * Shared by all instances through getDate; the pattern has no zone field.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private static final String SOURCE = "source";
	private static final String SOURCE_COLUMN = "sourceColumn";
	private static final String SOURCE_PROVIDER_TYPE = "sourceProviderType";
	private static final String SOURCE_QUERY_CULTURE = "sourceQueryCulture";
	private static final String SOURCE_TYPE = "m";
	private static final String STATE = "state";
	private static final String STRING = "string";
	private static final String STRUCTURE_MODIFIED_TIME = "structureModifiedTime";
	private static final String SUM = "sum";
	private static final String SUMMARIZATION_SET_BY = "SummarizationSetBy";
	private static final String SUMMARIZE_BY = "summarizeBy";
	private static final String TABLE = "table";
	private static final String TABLES = "tables";
	private static final String TIME_ENABLED = "__PBI_TimeIntelligenceEnabled";
	private static final String TO_COLUMN = "toColumn";
	private static final String TO_TABLE = "toTable";
	private static final String TYPE = "type";
	private static final String VALUE = "value";
	private static final String VARCHAR2 = "Varchar2";
	private static final String VERSION = "1.0.0";
	/**
	 * Created once with no configuration and used for every object and array builder in the class.
	 */
	private static final JsonBuilderFactory JSON_BUILDER = Json.createBuilderFactory(Collections.emptyMap());
}
