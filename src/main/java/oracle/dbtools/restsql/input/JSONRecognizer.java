/*
 * Turns a JSON request body into a script holding one process with one SQL request. getScript
 * parses the reader with the shared JSON provider, checks that the root is an object and takes an
 * optional version, then hands the root to request. request reads the statement text, paging, SCN,
 * binds and, for exports, the format details. The helpers bind, dataType, number and text check
 * and convert single members, so a malformed member is reported as an InputRecognitionException
 * that names it.
 */
package oracle.dbtools.restsql.input;

import java.io.Reader;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.utils.Version;
import oracle.dbtools.json.objects.JSONObjectsProvider;
import oracle.dbtools.plugin.api.json.objects.JSONArray;
import oracle.dbtools.plugin.api.json.objects.JSONNode;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.rest.script.InputRecognitionException;
import oracle.dbtools.rest.script.InputRecognizer;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.ExportDetails;
import oracle.dbtools.rest.script.model.SQLProcess;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.SQLRequestImpl;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.rest.script.model.bind.SQLBind;
import oracle.dbtools.restsql.util.BindUtil;

/**
 * Reads a script from a JSON document:
 *
 * <pre>
 * {
 *   "statementText": "select * from emp where deptno = :d",  (or an array of statements run as a batch)
 *   "offset": 0,
 *   "limit": 25,
 *   "binds": [ { "name": "d", "data_type": "NUMBER", "value": 10 } ],
 *   "formatDetails": { "format": "csv", "header": true }     (exports only)
 * }
 * </pre>
 *
 * A bind is named by {@code name} or placed by {@code index}; its {@code mode} is {@code in},
 * {@code out} or {@code inout}; with {@code "batch": true} its {@code value} is an array holding a
 * value for each run.
 */
public class JSONRecognizer implements InputRecognizer {

	/**
	 * Builds a recognizer for running rather than exporting: the format details are ignored and
	 * the maximum row count stays in force.
	 */
	public JSONRecognizer(Reader reader, SQLDependencies sqlDeps, HttpServletRequest request) {
		this(reader, sqlDeps, request, false);
	}

	/**
	 * @param export true when the script is exported: its queries give all their rows and the
	 *               request may say how to format them
	 */
	public JSONRecognizer(Reader reader, SQLDependencies sqlDeps, HttpServletRequest request, boolean export) {
		this.reader = reader;
		this.sqlDeps = sqlDeps;
		this.request = request;
		this.export = export;
	}

	@Override
	public Script getScript() throws InputRecognitionException {
		JSONNode node;
		try {
			// A runtime failure of the parser, such as malformed JSON, is rewrapped so that it
			// reaches callers as an InputRecognitionException.
			node = OBJECTS.read(reader);
		} catch (RuntimeException e) {
			throw new InputRecognitionException(e);
		}
		// A top-level array, number or string parses as valid JSON but cannot be a script, so it
		// is rejected here rather than failing later on the cast.
		if (!(node instanceof JSONObject)) {
			throw new InputRecognitionException("The request body must be a JSON object");
		}
		JSONObject root = (JSONObject) node;
		Script.Builder script = Script.builder();
		// The version is optional, and any JSON value is taken by its toString text.
		Object version = root.get(VERSION);
		if (version != null) {
			script.version(new Version(version.toString()));
		}
		// The whole body becomes one request in one process; the statements of a batch stay inside
		// that single request rather than being split into processes.
		return script.add(SQLProcess.builder().add(request(root)).build()).build();
	}

	private SQLRequest request(JSONObject root) throws InputRecognitionException {
		SQLRequestImpl.Builder b = new SQLRequestImpl.Builder(sqlDeps, null);
		Object statementText = root.get(SQLRequest.STATEMENT_TEXT);
		// An array of statements marks the request as a batch, and each element must be text; a
		// single string gives an ordinary request. A missing statementText reaches text as null
		// and is rejected there.
		if (statementText instanceof JSONArray) {
			b.setRequestType(SQLRequest.RequestType.BATCH);
			for (Object statement : ((JSONArray) statementText).values()) {
				b.addSQL(text(statement, SQLRequest.STATEMENT_TEXT));
			}
		} else {
			b.addSQL(text(statementText, SQLRequest.STATEMENT_TEXT));
		}
		// Offset and limit may be JSON numbers or numeric text such as "25". A fraction such as
		// 2.7 is cut to 2 by longValue, and an absent member leaves the builder's default.
		Number offset = number(root.get(SQLRequest.OFFSET), SQLRequest.OFFSET);
		if (offset != null) {
			b.setOffset(offset.longValue());
		}
		Number limit = number(root.get(SQLRequest.LIMIT), SQLRequest.LIMIT);
		if (limit != null) {
			b.setLimit(limit.longValue());
		}
		// The SCN is passed on as text, so both a JSON number and a string are accepted.
		Object scn = root.get(SQLRequest.SCN);
		if (scn != null) {
			b.setSCN(scn.toString());
		}
		Object binds = root.get(SQLRequest.BINDS);
		// Binds may be absent, but when present they must be an array of objects; any other value,
		// or a non-object element, is rejected.
		if (binds instanceof JSONArray) {
			for (Object bind : ((JSONArray) binds).values()) {
				if (!(bind instanceof JSONObject)) {
					throw new InputRecognitionException(SQLRequest.BINDS + " must hold objects");
				}
				b.addBind(bind((JSONObject) bind));
			}
		} else if (binds != null) {
			throw new InputRecognitionException(SQLRequest.BINDS + " must be an array");
		}
		// Exports take every row, so the maximum row count is lifted. Format details that are
		// missing or not an object fall back to the builder's defaults.
		if (export) {
			b.setIgnoreMaxRows(true);
			Object details = root.get(SQLRequest.FORMAT_DETAILS);
			b.setExportDetails(exportDetails(details instanceof JSONObject ? (JSONObject) details : null));
		}
		return b.build();
	}

	private SQLBind bind(JSONObject json) throws InputRecognitionException {
		SQLBind.Builder b = SQLBind.builder().bindJSONObject(json);
		Number index = number(json.get(INDEX), INDEX);
		Object name = json.get(NAME);
		// A name wins over an index for naming the bind. An index alone gives an implicit name
		// built by BindUtil, so index 2 becomes adhocbind2. The index is still recorded below when
		// both are given.
		if (name != null) {
			b.name(name.toString());
		} else if (index != null) {
			b.name(BindUtil.adhocBindName(index.intValue())).bindDefinitionType(SQLBind.BindDefinitionType.IMPLICIT);
		} else {
			throw new InputRecognitionException("A bind needs a " + NAME + " or an " + INDEX);
		}
		if (index != null) {
			b.index(index.intValue());
		}
		// A missing mode is passed to BindMode.from as null, and an unrecognised mode string
		// becomes an InputRecognitionException that quotes the value.
		Object mode = json.get(MODE);
		try {
			b.mode(SQLBind.BindMode.from(mode == null ? null : mode.toString()));
		} catch (IllegalArgumentException e) {
			throw new InputRecognitionException(MODE + ": " + mode, e);
		}
		Object value = json.get(VALUE);
		// The type is resolved before any value is added, so each value can be converted through
		// it. For example, {"value": 10} with no data_type becomes NUMBER, while {"value": "10"}
		// becomes VARCHAR2.
		DataType dataType = dataType(json.get(DATA_TYPE), value);
		b.dataType(dataType);
		// Only the JSON boolean true turns on batch mode; the string "true" does not. A batch bind
		// gets one data value for each array element, in order, and BatchDataValueBindConverter
		// counts the runs by the longest of these lists.
		if (Boolean.TRUE.equals(json.get(BATCH))) {
			b.bindProcess(SQLBind.BindProcess.BATCH);
			if (!(value instanceof JSONArray)) {
				throw new InputRecognitionException("The " + VALUE + " of a batch bind must be an array");
			}
			for (Object element : ((JSONArray) value).values()) {
				b.addInDataValue(dataType.getDataValue(element));
			}
		} else if (hasProperty(json, VALUE)) {
			b.addInDataValue(dataType.getDataValue(value));
		}
		// Members other than the six read above are passed through as extra properties, so unknown
		// keys are kept rather than rejected.
		for (String property : json.propertyNames()) {
			if (!BIND_MEMBERS.contains(property)) {
				b.property(property, json.get(property));
			}
		}
		return b.build();
	}

	/**
	 * The data type named by the bind; when it names none, the type of its value: NUMBER for a
	 * number, VARCHAR2 for anything else.
	 */
	private DataType dataType(Object name, Object value) throws InputRecognitionException {
		// Falls back to NUMBER only for a number value; text, booleans, objects and a missing
		// value all default to VARCHAR2.
		String typeName = name != null ? name.toString() : (value instanceof Number ? "NUMBER" : "VARCHAR2");
		try {
			// The type name is resolved against the request's connection. Both a null result and a
			// runtime failure of the factory are reported as a bad data_type that quotes the name.
			DataType dataType = JDBCDataTypeFactory.getInstance().getDataType(sqlDeps.conn, typeName);
			if (dataType == null) {
				throw new InputRecognitionException(DATA_TYPE + ": " + typeName);
			}
			return dataType;
		} catch (RuntimeException e) {
			throw new InputRecognitionException(DATA_TYPE + ": " + typeName, e);
		}
	}

	/**
	 * Each recognised member is optional and is copied only when present. Boolean members are
	 * parsed from their text, so anything other than a case-insensitive "true" gives false.
	 */
	private ExportDetails exportDetails(JSONObject json) throws InputRecognitionException {
		ExportDetails.Builder b = ExportDetails.builder();
		if (json == null) {
			return b.build();
		}
		Object value;
		if ((value = json.get("format")) != null) {
			b.format(value.toString());
		}
		if ((value = json.get("header")) != null) {
			b.header(Boolean.parseBoolean(value.toString()));
		}
		if ((value = json.get("delimiter")) != null) {
			b.delimiter(value.toString());
		}
		if ((value = json.get("leftEnclosure")) != null) {
			b.leftEnclosure(value.toString());
		}
		if ((value = json.get("rightEnclosure")) != null) {
			b.rightEnclosure(value.toString());
		}
		if ((value = json.get("lineTerminator")) != null) {
			b.lineTerminator(value.toString());
		}
		if ((value = json.get("encoding")) != null) {
			b.encoding(value.toString());
		}
		if ((value = json.get("tableName")) != null) {
			b.tableName(value.toString());
		}
		if ((value = json.get("queryName")) != null) {
			b.queryName(value.toString());
		}
		if ((value = json.get("dataName")) != null) {
			b.dataName(value.toString());
		}
		if ((value = json.get("rowInterval")) != null) {
			// rowInterval must be numeric: 10.5 is cut to 10, and text such as "ten" fails as an
			// InputRecognitionException that names the member.
			b.rowInterval(number(value, "rowInterval").intValue());
		}
		if ((value = json.get("insertCommit")) != null) {
			b.insertCommit(Boolean.parseBoolean(value.toString()));
		}
		if ((value = json.get("querySaved")) != null) {
			b.querySaved(Boolean.parseBoolean(value.toString()));
		}
		if ((value = json.get("separateDataFile")) != null) {
			b.separateDataFile(Boolean.parseBoolean(value.toString()));
		}
		if ((value = json.get("deployCloud")) != null) {
			b.deployCloud(Boolean.parseBoolean(value.toString()));
		}
		if ((value = json.get("compressed")) != null) {
			b.compressed(Boolean.parseBoolean(value.toString()));
		}
		return b.build();
	}

	/**
	 * Looks at member names, not values, so a member set to null still counts as present.
	 */
	private static boolean hasProperty(JSONObject json, String name) {
		for (String property : json.propertyNames()) {
			if (property.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Numbers pass through unchanged and null stays null. Anything else is parsed from its trimmed
	 * text, so " 25 " gives 25, and "abc" fails with the member's name in the message.
	 */
	private static Number number(Object value, String name) throws InputRecognitionException {
		if (value == null || value instanceof Number) {
			return (Number) value;
		}
		try {
			return new BigDecimal(value.toString().trim());
		} catch (NumberFormatException e) {
			throw new InputRecognitionException(name + " must be a number: " + value, e);
		}
	}

	private static String text(Object value, String name) throws InputRecognitionException {
		// Only text is accepted, so a number or null given as a statement is rejected rather than
		// turned into SQL.
		if (!(value instanceof CharSequence)) {
			throw new InputRecognitionException(name + " must be given as text");
		}
		return value.toString();
	}

	private static final String BATCH = "batch";
	private static final String DATA_TYPE = "data_type";
	private static final String INDEX = "index";
	private static final String MODE = "mode";
	private static final String NAME = "name";
	private static final String VALUE = "value";
	private static final String VERSION = "version";
	/**
	 * These are the bind members read by bind itself; any other member of a bind object is copied
	 * as a property.
	 */
	private static final List<String> BIND_MEMBERS = Arrays.asList(BATCH, DATA_TYPE, INDEX, MODE, NAME, VALUE);
	private static final JSONObjectsProvider OBJECTS = new JSONObjectsProvider();

	private final boolean export;
	private final Reader reader;
	private final HttpServletRequest request;
	private final SQLDependencies sqlDeps;
}
