/*
 * Runs one SQL statement as a pipeline stage and turns its outcome into BSON documents. init reads
 * the stage value, which is either a bare SQL string or a document with statement, binds,
 * jsonColumns and resetSession, into the SQL text and a list of bind groups of StatementBinder
 * callbacks. On its first call, hasNext prepares and executes the statement. In batch mode it runs
 * one batch entry per group and keeps the update counts; otherwise it executes once and keeps
 * either an update count or the ResultSet. next then builds a document from that state: {result:
 * n}, {result: [n...]}, or one row converted column by column, with JSON-valued columns replayed
 * through the OSON parser as BSON events. setHandler must be called before hasNext, since handler
 * and ctx are used to bind, execute and decode, and the optional hooks run before preparing, after
 * the rows run out, and on a SQL error.
 */
package oracle.ml.agg;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSetMetaData;
import oracle.jdbc.OracleType;
import oracle.jdbc.OracleTypes;
import oracle.json.util.Pair;
import oracle.ml.MongoCmd;
import oracle.ml.MongoContext;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;
import oracle.ml.agg.SQLStageBuilder.StatementBinder;
import oracle.ml.oson.BsonOsonCodecFactory;
import oracle.sql.json.OracleJsonBinary;
import oracle.sql.json.OracleJsonDatum;
import oracle.sql.json.OracleJsonDecimal;
import oracle.sql.json.OracleJsonDouble;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonParser;
import oracle.sql.json.OracleJsonString;
import oracle.sql.json.OracleJsonTimestampTZ;
import oracle.sql.json.OracleJsonValue;
import oracle.ucp.jdbc.LabelableConnection;

import org.bson.BsonArray;
import org.bson.BsonBinary;
import org.bson.BsonBinaryWriter;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonType;
import org.bson.BsonValue;
import org.bson.RawBsonDocument;
import org.bson.io.BasicOutputBuffer;

public class MongoStageSQL extends PipelineStage {
	
	/**
	 * Callback that receives the whole stage; it is used for the onPrepare, onSuccess and onError
	 * hooks, which hasNext and finished call at fixed points.
	 */
	public interface ExecutionHook {
		void execute(MongoStageSQL sql) throws MongoSodaException;
	}

	/**
	 * Default fetch size for both the statement and the result set, and also the upper bound that
	 * setPrefetch enforces.
	 */
	private static final int BATCH_FETCH_SIZE = 100;

	/**
	 * Passed to setLobPrefetchSize on each statement that hasNext prepares.
	 */
	private static final int LOB_PREFETCH_SIZE = 8_192;
	
	/**
	 * Classifies one element of a bind array so addBatch can reject arrays that mix forms. A
	 * document counts as explicit only when it has a "value" key, and "index" is checked before
	 * "name". For example, {value: 5, name: "x"} is EXPLICIT_BY_NAME, {value: 5} is
	 * EXPLICIT_BY_POSITION, and {a: 1} or a scalar 7 is SIMPLE.
	 */
	private static enum BindingForm {
		SIMPLE, EXPLICIT_BY_INDEX, EXPLICIT_BY_NAME, EXPLICIT_BY_POSITION;

		public static BindingForm of(BsonValue v) {
			if (v.isDocument()) {
				BsonDocument d = v.asDocument();
				if (d.containsKey("value")) {
					if (d.containsKey("index")) {
						return EXPLICIT_BY_INDEX;
					}
					if (d.containsKey("name")) {
						return EXPLICIT_BY_NAME;
					}
					return EXPLICIT_BY_POSITION;
				}
			}
			return SIMPLE;
		}
	};

	/**
	 * isOson compares this against the first three bytes of a BLOB to choose the binary parser
	 * instead of the UTF-8 text parser.
	 */
	private static final byte[] MAGIC_BYTES = new byte[] { (byte) 0xFF, 'J', 'Z' };
	
	private String sqlStr;
	private boolean batch;
	/**
	 * Zero-based positions of result columns that the stage declares as JSON, stored from the
	 * one-based numbers given in the stage; null when the key is absent, so isJson checks for null
	 * first.
	 */
	private BitSet jsonColumns;
	private boolean resetSession;
	/**
	 * Starts true and is cleared by init. While it stays true, a statement that returns an update
	 * count produces no document, and hasNext goes straight to finished.
	 */
	private boolean suppressUpdateCount = true;
	protected MongoSodaHandler handler;
	private MongoContext ctx;
	private ExecutionHook onPrepare = null, onSuccess = null, onError = null;
	/**
	 * One inner list per execution (one batch row); the binders of an inner list run in order
	 * through applyBinds. Null means the statement is executed with no binds.
	 */
	private List<List<StatementBinder>> bindValues = null;
	private int prefetch = BATCH_FETCH_SIZE;

	/**
	 * Execution state set lazily by hasNext. updateCount of -1 means no count was recorded, and a
	 * non-null updateCounts means a batch ran; either one makes later hasNext calls return false.
	 */
	private ResultSet rs = null;
	private PreparedStatement stmt = null;
	private long updateCount = -1;
	private long[] updateCounts = null;
	/**
	 * Reused by next for each row and truncated to position 0 before and after building a row.
	 */
	private BasicOutputBuffer outBuffer = new BasicOutputBuffer();;

	@Override
	void init(BsonValue stageVal) throws MongoSodaException {
		// A stage that goes through init always reports DML counts, unlike a stage that is set up
		// only through the setters.
		suppressUpdateCount = false;
		if (stageVal.isString()) {
			sqlStr = stageVal.asString().getValue();
			return;
		}
		// Keys may come in any order. Binds are only captured here and converted after the loop,
		// so an unsupported key fails before any binder is built.
		BsonDocument doc = assertDocument(stageVal);
		BsonValue binds = null;
		for (String key : doc.keySet()) {
			switch (key) {
			case "statement":
				sqlStr = getString(doc, "statement");
				break;
			case "dialect":
				String dialect = getString(doc, "dialect");
				if (!"oracle".equals(dialect)) {
					throw MongoCmd.buildException(MongoMessage.RR_UNSUPPORTED_DIALECT,
							dialect);
				}
				break;
			case "format":
				String format = getString(doc, "format");
				if (!"oracle".equals(format)) {
					throw MongoCmd.buildException(MongoMessage.RR_UNSUPPORTED_FORMAT,
							format);
				}
				break;
			
			case "binds":
				binds = doc.get("binds");
				// A batch is detected when any element is itself an array, or when every element
				// is a plain document without "value", with each such document being one row of
				// named binds. For example, [{a:1},{a:2}] gives a count of 2, which equals the
				// size, so it is a batch; [{value:1},{value:2}] gives a count of 0, so it is one
				// positional execution; [1,2] is also one execution. An empty array satisfies 0 ==
				// 0 and becomes a batch with no rows.
				if (binds.isArray()) {
					BsonArray arr = binds.asArray();
					int simpleObjectCount = 0;
					for(BsonValue child: arr) {
						if (child.isArray()) {
							batch =true;
							break;
						}
						else if (child.isDocument()) {
							BsonDocument d = child.asDocument();
							if (!d.containsKey("value")) {
								simpleObjectCount++;
							}
						}
					}
					
					if (simpleObjectCount == arr.size()) batch = true;
				}
				break;
			case "jsonColumns":
				BsonValue jsonColumns = doc.get("jsonColumns");
				this.jsonColumns = new BitSet();
				// Non-numeric entries are skipped, and a non-array value leaves an empty set, so
				// only the driver's metadata then marks columns as JSON.
				if (jsonColumns !=null && jsonColumns.isArray()) {
					for(BsonValue pos:  jsonColumns.asArray()) {
						if (pos.isNumber()) {
							int i = pos.asNumber().intValue();
							this.jsonColumns.set(i -1); //bitset zero based
						}
					}
					
				}
				break;
			case "resetSession":
				BsonValue resetValue = doc.get("resetSession");
				// A non-boolean value is ignored and leaves resetSession false.
				if (resetValue.isBoolean()) {
					resetSession = resetValue.asBoolean().getValue();
				}
				break;
			default:
				throw MongoCmd.buildException(MongoMessage.PSH_STAGE_FIELD_NOT_SUPPORT, key, "$sql");
			}
		}
		// bind value can be object/doc or array of object or array of array.
		if (binds != null) {
			initBinds(binds, batch);			
		}
	}
	
	/**
	 * In batch mode each array element becomes its own group and its own execution. Otherwise the
	 * whole binds value is a single group that hasNext applies once.
	 */
	private void initBinds(BsonValue binds, boolean batch) throws MongoSodaException {
		if (batch) {
			if (!binds.isArray()) {
				throw MongoCmd.buildException(MongoMessage.RR_BAD_BATCH_NO_ARR);
			}
			BsonArray arr = binds.asArray();
			bindValues = new ArrayList<>(arr.size());
			for(BsonValue value : arr) {
				addBatch(value);
			}
		}
		else {
			bindValues = new ArrayList<>(1);
			addBatch(binds);
		}
	}

	/**
	 * Builds the single binder of one group. An array gives positional or by-name binds through
	 * doArrayBinds, and a document gives named binds, one per key. Any other value, or a document
	 * carrying "value" (a form only valid inside an array), is rejected with RR_BAD_BIND_TYPE.
	 */
	private void addBatch(BsonValue binds) throws MongoSodaException {
		StatementBinder binder = null;
		if (binds.isArray()) {
			
			BsonArray arr = binds.asArray();
			if (arr.size() > 0) {
				// Form consistency is checked once here at parse time. Every element must classify
				// the same way, so ["a", {value: 1}] fails with RR_MIXED_BINDS2.
				BindingForm form = BindingForm.of(arr.get(0));
				for (int i = 1; i < arr.size(); i++) {
					BindingForm other = BindingForm.of(arr.get(i));
					if (form != other) {
						throw MongoCmd.buildException(MongoMessage.RR_MIXED_BINDS2);
					}
				}
		
			}
			// The binder keeps the raw BSON and converts it on every bind call, so type errors
			// such as RR_BIND_MISMATCH appear during hasNext, not during init.
			binder = new StatementBinder() {
				@Override
				public int bind(OraclePreparedStatement stmt, int index, MongoSodaHandler handler)
						throws SQLException, MongoSodaException {
					doArrayBinds(binds.asArray(), stmt);
					// This binder sets its own indexes, so the returned value carries no position
					// for a later binder.
					return -1;
				}
			};
		} else {
			if (!binds.isDocument()) {
				throw MongoCmd.buildException(MongoMessage.RR_BAD_BIND_TYPE);
			}
			if (binds.asDocument().containsKey("value")) {
				throw MongoCmd.buildException(MongoMessage.RR_BAD_BIND_TYPE);
			}
			
			// Each document key is used as the bind name, with no requested type, so each value
			// gets the natural Oracle type that getBindObject picks for it.
			binder = new StatementBinder() {
				
				@Override
				public int bind(OraclePreparedStatement stmt, int index, MongoSodaHandler handler)
						throws SQLException, MongoSodaException {
					for (Map.Entry<String, BsonValue> e : binds.asDocument().entrySet()) {
						String name = e.getKey();
						BsonValue v = e.getValue();
						doNamedBind(stmt, name, v, null);
					}
					return index;
				}
			};
			
		}
		bindValues.add(Collections.singletonList(binder));
	}


	/**
	 * Binds every array element. The default index is the element position plus one. Documents
	 * with "value" may override this with "index" or "name" and may give a data type; documents
	 * without "value" are bound whole as a JSON value. For example, ["a", {value: 3, index: 5}]
	 * binds "a" at 1 and 3 at 5.
	 */
	private void doArrayBinds(BsonArray binds, OraclePreparedStatement stmt)
			throws MongoSodaException, SQLException {
		for (int pos = 0; pos < binds.size(); pos++) {
			BsonValue e = binds.get(pos);
			int index = pos + 1;
			String name = null;
			BsonValue value = e;
			BsonValue dataType = null;
			if (e.isDocument()) {
				// could be array of objects (regular json doc or typed object)
				BsonDocument doc = e.asDocument();
				value = doc.get("value");
				if (value == null) {
					value = doc;
				} else {
					BsonValue idxVal = doc.get("index");
					BsonValue nameVal = doc.get("name");
					// "data_type" takes precedence, and "dataType" is read only when it is absent.
					dataType = doc.get("data_type");
					if (dataType == null) {
						dataType = doc.get("dataType");
					}

					if (idxVal != null && nameVal != null) {
						throw MongoCmd.buildException(MongoMessage.RR_MIXED_BINDS);
					}
					if (idxVal != null) {
						if (!idxVal.isNumber()) {
							throw MongoCmd.buildException(
									MongoMessage.RR_INVALID_INDEX);
						}
						index = idxVal.asNumber().intValue();
					} else if (nameVal != null) {
						if (!nameVal.isString()) {
							throw MongoCmd.buildException(MongoMessage.RR_BAD_BIND_NAME);
						}
						name = nameVal.asString().getValue();
					}
				}
			}
			// Also checks an explicit index, so {value: 1, index: 0} fails with
			// RR_INVALID_BIND_INDEX.
			if (index<1) {
				throw MongoCmd.buildException(MongoMessage.RR_INVALID_BIND_INDEX);
			}
			BsonValue v = value;
			OracleType requestedType = getBindType(dataType);
			
			if (name != null) {
				doNamedBind(stmt, name, v, requestedType);
			}
			else {
				doPositionalBind(stmt, index, v, requestedType);
			}
		}
	}

	/**
	 * The named form passes the vendor type number as an int, while the positional form passes the
	 * OracleType itself.
	 */
	private void doNamedBind(OraclePreparedStatement stmt, String name,
			BsonValue value, OracleType requestedType)
			throws SQLException, MongoSodaException {
		Pair<Object, OracleType> bindData = getBindObject(value, requestedType);
		stmt.setObjectAtName(name, bindData.getFirst(), bindData.getSecond().getVendorTypeNumber());
	}

	private void doPositionalBind(OraclePreparedStatement stmt, int index, 
			BsonValue value, OracleType requestedType)
			throws SQLException, MongoSodaException {
		Pair<Object, OracleType> bindData = getBindObject(value, requestedType);
		stmt.setObject(index, bindData.getFirst(), bindData.getSecond());
	}

	/**
	 * Maps a BSON value to a Java object and the Oracle type to bind it as. Each BSON type has a
	 * natural Oracle type that is used when no type is requested or when the request matches it.
	 * Requesting JSON wraps the value with the handler's JSON factory, and any other request
	 * raises RR_BIND_MISMATCH. For example, INT32 7 with no type gives (7, NUMBER), and with JSON
	 * requested it gives a JSON decimal 7.
	 */
	private Pair<Object, OracleType> getBindObject(BsonValue value,
			OracleType requestedType) throws MongoSodaException {
		
		switch (value.getBsonType()) {
		// Arrays and documents become an OSON value bound as JSON. CHAR or VARCHAR2 instead bind
		// that value's toString text. On databases below major version 23 a type must be given
		// explicitly.
		case ARRAY:
		case DOCUMENT:
			assertExplicitTypeFor19c(requestedType);
			if (requestedType != null && requestedType != OracleType.JSON) {
				if (requestedType == OracleType.CHAR) {
					OracleJsonValue val = SQLStageBuilder.convertBsonValueToOsonValue(value, handler);
					return new Pair<Object, OracleType>(val.toString(), OracleType.CHAR);
					
				}
				if (requestedType == OracleType.VARCHAR2) {
					OracleJsonValue val = SQLStageBuilder.convertBsonValueToOsonValue(value, handler);
					return new Pair<Object, OracleType>(val.toString(), OracleType.VARCHAR2);
					
				}
				throw unsupportedBindType(value.getBsonType(), requestedType);				
			}
			return new Pair<Object, OracleType>(SQLStageBuilder.convertBsonValueToOsonValue(value, handler),
					OracleType.JSON);
		case STRING:
			String s = value.asString().getValue();
			if (requestedType != null && requestedType != OracleType.VARCHAR2) {
				if (requestedType == OracleType.CHAR) {
					return new Pair<Object, OracleType>(s, OracleType.CHAR);
				}
				if (requestedType == OracleType.JSON) {
					OracleJsonString str = handler.getManager().getJsonFactory()
							.createString(s);
					return new Pair<Object, OracleType>(str, OracleType.JSON);
				}
				throw unsupportedBindType(value.getBsonType(), requestedType);
			}
			return new Pair<Object, OracleType>(s, OracleType.VARCHAR2);
		case DOUBLE:
			double dbl = value.asDouble().getValue();
			if (requestedType != null && requestedType != OracleType.BINARY_DOUBLE) {
				if (requestedType == OracleType.JSON) {
					OracleJsonDouble jdbl = handler.getManager().getJsonFactory()
							.createDouble(dbl);
					return new Pair<Object, OracleType>(jdbl, OracleType.JSON);
				}
				throw unsupportedBindType(value.getBsonType(), requestedType);
		
			}
			return new Pair<Object, OracleType>(dbl, OracleType.BINARY_DOUBLE);

		case INT32:
			int i32 = value.asInt32().intValue();
			if (requestedType != null && requestedType != OracleType.NUMBER) {
				if (requestedType == OracleType.JSON) {
					OracleJsonDecimal ji32 = handler.getManager().getJsonFactory()
							.createDecimal(i32);
					return new Pair<Object, OracleType>(ji32, OracleType.JSON);
				}
				throw unsupportedBindType(value.getBsonType(), requestedType);
			}
			return new Pair<Object, OracleType>(i32, OracleType.NUMBER);

		case INT64:
			long i64 = value.asInt64().longValue();
			if (requestedType != null && requestedType != OracleType.NUMBER) {
				if (requestedType == OracleType.JSON) {
					OracleJsonDecimal ji64 = handler.getManager().getJsonFactory()
							.createDecimal(i64);
					return new Pair<Object, OracleType>(ji64, OracleType.JSON);
				}
				throw unsupportedBindType(value.getBsonType(), requestedType);
		
			}
			return new Pair<Object, OracleType>(i64, OracleType.NUMBER);

		// Decimal128 goes through the codec's decimal conversion, so NUMBER receives a BigDecimal
		// rather than the BSON decimal.
		case DECIMAL128:
			BigDecimal bd = BsonOsonCodecFactory
					.valueToDecimal(value.asDecimal128().getValue());
			if (requestedType != null && requestedType != OracleType.NUMBER) {
				if (requestedType == OracleType.JSON) {
					OracleJsonDecimal jbd = handler.getManager().getJsonFactory()
							.createDecimal(bd);
					return new Pair<Object, OracleType>(jbd, OracleType.JSON);
				}
				throw unsupportedBindType(value.getBsonType(), requestedType);
		
			}
			return new Pair<Object, OracleType>(bd, OracleType.NUMBER);
	
		// The BSON datetime holds epoch milliseconds and is converted to an OffsetDateTime for
		// TIMESTAMP WITH TIME ZONE.
		case DATE_TIME:
			OffsetDateTime ofd = BsonOsonCodecFactory.toOffsetDateTime(value.asDateTime().getValue());
			if (requestedType != null && requestedType != OracleType.TIMESTAMP_WITH_TIME_ZONE) {
				if (requestedType == OracleType.JSON) {
					OracleJsonTimestampTZ jofd = handler.getManager().getJsonFactory()
							.createTimestampTZ(ofd);
					return new Pair<Object, OracleType>(jofd, OracleType.JSON);
				}
				throw unsupportedBindType(value.getBsonType(), requestedType);
		
			}
			return new Pair<Object, OracleType>(ofd, OracleType.TIMESTAMP_WITH_TIME_ZONE);

		case BINARY:
			// TODO: what about custom binary? should we use the RAW bit?
			byte[] byts = value.asBinary().getData();
			if (requestedType != null && requestedType != OracleType.RAW) {
				if (requestedType == OracleType.JSON) {
					OracleJsonBinary jbyts = handler.getManager().getJsonFactory()
							.createBinary(byts);
					return new Pair<Object, OracleType>(jbyts, OracleType.JSON);
				}
				throw unsupportedBindType(value.getBsonType(), requestedType);
		
			}
			return new Pair<Object, OracleType>(byts, OracleType.RAW);

		// The ObjectId is bound as its 12 raw bytes, as RAW by default or as JSON binary.
		case OBJECT_ID:
			byte[] ibyts = value.asObjectId().getValue().toByteArray();
			if (requestedType != null && requestedType != OracleType.RAW) {
				if (requestedType == OracleType.JSON) {
					OracleJsonBinary jibyts = handler.getManager().getJsonFactory()
							.createBinary(ibyts);
					return new Pair<Object, OracleType>(jibyts, OracleType.JSON);
				}
				throw unsupportedBindType(value.getBsonType(), requestedType);
		
			}
			return new Pair<Object, OracleType>(ibyts, OracleType.RAW);

		// A requested JSON type binds the JSON null value rather than a SQL NULL, and any other
		// requested type binds a SQL NULL of that type.
		case NULL:
			// without a requested type a NULL is bound as CHAR, since a type
			// is needed to pass in a NULL value
			if (requestedType == null) {
				return new Pair<Object, OracleType>(null, OracleType.CHAR);
			}
			if (requestedType == OracleType.JSON) {
				return new Pair<Object, OracleType>(OracleJsonValue.NULL, OracleType.JSON);
			}
			return new Pair<Object, OracleType>(null, requestedType);

		// Only CHAR, VARCHAR2 and JSON are accepted. With no type or any other type, control falls
		// into default and ends in RR_BIND_TYPE_NOT_SUPP rather than RR_BIND_MISMATCH.
		case BOOLEAN:
			boolean bool = value.asBoolean().getValue();
			if (requestedType == OracleType.CHAR) {
				return new Pair<Object, OracleType>(bool, OracleType.CHAR);
			}
			if (requestedType == OracleType.VARCHAR2) {
				return new Pair<Object, OracleType>(bool, OracleType.VARCHAR2);
			}
			if (requestedType == OracleType.JSON) {
				OracleJsonValue jbool = handler.getManager().getJsonFactory().
						createBoolean(bool);
				return new Pair<Object, OracleType>(jbool, OracleType.JSON);
			}
		default:
			break;
		}
		throw MongoCmd.buildException(MongoMessage.RR_BIND_TYPE_NOT_SUPP);
	}


	private MongoSodaException unsupportedBindType(BsonType bsonType,
			OracleType requestedType) {
		return MongoCmd.buildException(MongoMessage.RR_BIND_MISMATCH, bsonType,
				requestedType);
	}

	private void assertExplicitTypeFor19c(OracleType requestedType)
			throws MongoSodaException {
		if (handler.getDbMajorVersion() < 23 && requestedType == null) {
			throw MongoCmd.buildException(MongoMessage.RR_MISSING_DATATYPE);
		}

	}

	/**
	 * Returns null when no type is given, so callers use the natural type. Names are matched
	 * case-insensitively, so "number" gives NUMBER; a non-string or unknown name raises
	 * RR_BIND_TYPE_NOT_SUPP.
	 */
	private OracleType getBindType(BsonValue dataType) throws MongoSodaException {
		if (dataType == null) {
			return null;
		}
		if (dataType.isString()) {
			switch (dataType.asString().getValue().toUpperCase()) {
			case "VARCHAR2":
				return OracleType.VARCHAR2;
			case "CHAR":
				return OracleType.CHAR;
			case "CLOB":
				return OracleType.CLOB;
			case "TIMESTAMP WITH TIME ZONE":
				return OracleType.TIMESTAMP_WITH_TIME_ZONE;
			case "NUMBER":
				return OracleType.NUMBER;
			case "BINARY_DOUBLE":
				return OracleType.BINARY_DOUBLE;
			case "JSON":
				return OracleType.JSON;
			case "BLOB":
				return OracleType.BLOB;
			case "RAW":
				return OracleType.RAW;
			default:
				break;
			}
		}
		throw MongoCmd.buildException(MongoMessage.RR_BIND_TYPE_NOT_SUPP);
	}

	@Override
	public StageType getStageType() {
		return StageType.SQL;
	}

	public String getSql() {
		return sqlStr;
	}

	/**
	 * Non-positive values are ignored, and larger values are capped. For example, 500 becomes 100
	 * and 20 stays 20.
	 */
	@Override
	public void setPrefetch(int value) {
		if (value > 0) {
			this.prefetch = Math.min(value, BATCH_FETCH_SIZE);
		}
	}

	/**
	 * Wraps the binders as one group, so the statement runs once. The batch flag is left
	 * unchanged.
	 */
	protected void setBindValues(List<StatementBinder> bindValues) {
		this.bindValues = Collections.singletonList(bindValues);
		
	}
	

	protected void setOnPrepare(ExecutionHook hook) {
		this.onPrepare = hook;

	}

	protected void setOnSuccess(ExecutionHook hook) {
		this.onSuccess = hook;
	}

	protected void setOnError(ExecutionHook hook) {
		this.onError = hook;

	}

	public List<List<StatementBinder>> getBindValues() {
		return bindValues;
	}

	public boolean isBatch() {
		return batch;
	}

	
	public MongoSodaHandler getHandler() {
		return handler;
	}

	public void setSQL(String sqlStr) {
		this.sqlStr = sqlStr;
	}

	public ExecutionHook getOnPrepare() {
		return onPrepare;
	}

	/**
	 * Must be called before hasNext, because binding, connection lookup and JSON decoding all read
	 * handler or ctx.
	 */
	public void setHandler(MongoSodaHandler handler, MongoContext ctx) throws MongoSodaException {
		this.handler = handler;
		this.ctx = ctx;
	}

	/**
	 * The first call prepares, binds and executes; later calls only advance the result set. Once
	 * an update count or a batch's counts are recorded, the one count document has already been
	 * offered, so the call returns false.
	 */
	@Override
	public boolean hasNext() throws MongoSodaException {
		try {
			if (updateCount != -1 || updateCounts != null) {
				return false;
			}
			if (rs == null) {
				String sql = getSql();
				if (onPrepare != null) {
					onPrepare.execute(this);
				}
				Connection con = handler.getConnection();
				// For a labelable pool connection with resetSession set, the connection manager
				// marks the connection dirty before the statement runs on it.
				if (resetSession && con instanceof LabelableConnection) {
					ctx.getConnectionManager().setDirty(con);
				}
				stmt = con.prepareStatement(sql);
				OraclePreparedStatement ostmt = (OraclePreparedStatement) stmt;
				ostmt.setFetchSize(prefetch);
				ostmt.setLobPrefetchSize(LOB_PREFETCH_SIZE);
				// Each group is bound and added as a batch entry. executeLargeBatch returns one
				// count per group, and the statement is closed at once because no result set
				// follows.
				if (batch) {
					for (List<StatementBinder> binds : bindValues) {
						applyBinds(ostmt, binds);
						stmt.addBatch();
					}
					updateCounts = stmt.executeLargeBatch();
					stmt.close();
					return true;
				}
				// Outside batch mode only the first group is applied.
				if (bindValues != null) {
					List<StatementBinder> binds = bindValues.get(0);
					applyBinds(ostmt, binds);
				}
				// A false result means the statement produced no result set. The count is kept for
				// next, or when it is -1 or counts are suppressed, the stage finishes immediately.
				boolean query = stmt.execute();
				if (!query) {
					updateCount = stmt.getLargeUpdateCount();
					stmt.close();
					if (updateCount != -1 && !suppressUpdateCount) {
						return true;
					} else {
						return finished();
					}
				}
				rs = stmt.getResultSet();
			}
			// Applies the prefetch size to the result set too, not just to the statement.
			rs.setFetchSize(prefetch);
			if (rs.next()) {
				return true;
			}
			return finished();
		} catch (SQLException e) {
			if (onError != null) {
				try {
					onError.execute(this);
				} catch (MongoSodaException e2) {
					e.addSuppressed(e2);
				}
			}
			closeStatementQuietly(e);
			throw new MongoSodaException(e);
		} catch (MongoSodaException e) {
			closeStatementQuietly(e);
			throw e;
		}
	}

	private void closeStatementQuietly(Exception e) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e2) {
				e.addSuppressed(e2);
			}
		}
	}

	/**
	 * Threads the index through the binders, starting at 0, with each binder receiving the value
	 * the previous one returned.
	 */
	private void applyBinds(OraclePreparedStatement stmt, List<StatementBinder> binds)
			throws SQLException, MongoSodaException {
		int index = 0;
		for (StatementBinder values : binds) {
			index = values.bind(stmt, index, handler);
		}
	}

	/**
	 * Builds the current document from whatever state hasNext recorded: a single count, a batch's
	 * count array, or the row the result set is positioned on.
	 */
	@Override
	public BsonDocument next() throws MongoSodaException {
		try {
			if (updateCount != -1) {
				BsonDocument result = new BsonDocument();
				result.put("result", toBsonValue(updateCount));
				return result;
			} else if (updateCounts != null) {
				BsonArray arr = new BsonArray();
				for (long l : updateCounts) {
					arr.add(toBsonValue(l));
				}
				BsonDocument result = new BsonDocument();
				result.put("result", arr);
				return result;
			} else {
				outBuffer.truncateToPosition(0);
				BsonBinaryWriter writer = new BsonBinaryWriter(outBuffer);
			
				int count = meta().getColumnCount();
				// A row with one JSON column becomes the document itself. root is true, so a NULL
				// value raises RR_NOT_OBJECT instead of writing null.
				if (count == 1 && isJson(1)) {
					// query with a single JSON column,
					// let's return this as a whole
					switch (meta().getColumnType(1)) {
					case Types.CHAR:
					case Types.VARCHAR:
					case Types.CLOB:
						writeTextDocument(1, writer, true);
						break;
					case Types.BLOB:
						writeBlobDocument(1, writer, true);
						break;
					case OracleTypes.JSON:
						writeJsonTypeDocument(1, writer, true);
						break;
					}
					writer.close();
					return new RawBsonDocument(outBuffer.toByteArray());
				}
				writer.writeStartDocument();
				// Columns are one-based, and each column label becomes the field name.
				for (int i = 1; i <= count; i++) {
					String key = meta().getColumnLabel(i);
				
					
					writer.writeName(key);

					switch (meta().getColumnType(i)) {
					case OracleTypes.TIMESTAMPTZ:
						OffsetDateTime off = rs.getObject(i, OffsetDateTime.class);
						if (off == null) {
						    writer.writeNull();
						}
						else {
						    writer.writeDateTime(toEpoch(off.toInstant()));
						}
						break;
					// TODO: probably make this as binary subtype byte[]
					case Types.BINARY:
					case Types.VARBINARY:
						byte[] raw = rs.getBytes(i);
						if (raw == null) {
						    writer.writeNull();
						}
						else {
						    writer.writeBinaryData(new BsonBinary(raw));
						}
						break;
					case Types.CHAR:
					case Types.VARCHAR:
					case Types.CLOB:
						if (isJson(i)) {
							writeTextDocument(i, writer, false);
						} else {
							String str = rs.getString(i);
							if (str == null) {
							    writer.writeNull();
							}
							else {
							    writer.writeString(str);
							}
						}
						break;
					// A positive scale becomes a double. Otherwise the value must fit a long
					// exactly and is written as int32 when it fits. For example, 12.50 becomes
					// 12.5, 42 becomes int32 and 3000000000 becomes int64; a value beyond the long
					// range raises a MongoSodaException.
					case Types.NUMERIC:
						BigDecimal bd = rs.getBigDecimal(i);
						if (bd == null) {
						    writer.writeNull();
						}
						else {
						    if (bd.scale() > 0) {
						        writer.writeDouble(bd.doubleValue());
						    } else {
						        long l;
						        try {
						            l = bd.longValueExact();
						        } catch (ArithmeticException e) {
                                    throw new MongoSodaException(e);
                                }	
						        if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
						            writer.writeInt32((int) l);
						        }
						        else {
						            writer.writeInt64(l);
						        }
						    }
						}
						break;
					// TODO: IEEE float can be JSON-capable for 23c
					case Types.FLOAT:
					case OracleTypes.BINARY_FLOAT:
					case OracleTypes.BINARY_DOUBLE:
						Double d = rs.getObject(i, Double.class);
						if (d == null) {
						    writer.writeNull();
						}
						else {
						    writer.writeDouble(d);
						}
						break;	
					// DATE and TIMESTAMP carry no zone, so the local date-time is read as if it
					// were in UTC.
					case Types.DATE:
					case Types.TIMESTAMP:			
						LocalDateTime ldt = rs.getObject(i, LocalDateTime.class);
						if (ldt == null) {
						    writer.writeNull();
						}
						else {
						    writer.writeDateTime(toEpoch(ldt.toInstant(ZoneOffset.UTC)));
						}
						break;
					// A BLOB not marked as JSON is read fully into memory and written as BSON
					// binary.
					case Types.BLOB:
						if (isJson(i)) {
							writeBlobDocument(i, writer, false);
						} else {
							// TODO: write as $bit
							byte[] bytes = getBlobBytes(i);
  							if (bytes == null) {
							    writer.writeNull();
							}
							else {
							    writer.writeBinaryData(new BsonBinary(bytes));
							}
						}
						break;
					case OracleTypes.JSON:
						writeJsonTypeDocument(i, writer, false);
						break;
					// TODO: 23c types, DOMAIN, RECORD and etc
					default:
						throw MongoCmd.buildException(MongoMessage.RR_UNSUPPORTED_COLUMN, rs.getMetaData().getColumnTypeName(i));
					}
				}
				writer.writeEndDocument();
				writer.close();
				// The document gets a copy of the bytes, so the buffer can be truncated and reused
				// for the next row.
				RawBsonDocument result = new RawBsonDocument(outBuffer.toByteArray());
				outBuffer.truncateToPosition(0);
				return result;
			}
		} catch (SQLException e) {
			throw new MongoSodaException(e);
		}
	}

	/**
	 * Counts up to Integer.MAX_VALUE become Int32 and larger ones become Int64; for example, 5
	 * becomes Int32 and 3000000000 becomes Int64.
	 */
	private BsonValue toBsonValue(long l) {
		return l <= Integer.MAX_VALUE?new BsonInt32((int) l):new BsonInt64(l);
	}

	/**
	 * A column counts as JSON when its type is JSON, when the driver flags it as JSON, or when its
	 * one-based position i was listed in jsonColumns (stored at i-1).
	 */
	private boolean isJson(int i) throws SQLException {
		OracleResultSetMetaData md = meta();
		return md.getColumnType(i) == OracleTypes.JSON || md.isColumnJSON(i) || (jsonColumns != null && jsonColumns.get(i-1)); 
	}
	
	private OracleResultSetMetaData meta() throws SQLException {
		return (OracleResultSetMetaData)rs.getMetaData();
	}

	/**
	 * Closes the result set and then the statement, runs onSuccess after both are closed, and
	 * returns false so hasNext can return its result directly.
	 */
	private boolean finished() throws MongoSodaException, SQLException {
		if (rs != null) {
			rs.close();
		}
		if (stmt != null) {
			stmt.close();
		}
		if (onSuccess != null) {
			onSuccess.execute(this);
		}
		return false;
	}
	
	/**
	 * JDBC LOB positions start at 1, and the whole length is read in one call after being cast to
	 * int.
	 */
	private byte[] getBlobBytes(int i) throws SQLException {
		Blob blob = rs.getBlob(i);
		if (blob == null) {
			return null;
		}
		byte[] image = blob.getBytes(1, (int) blob.length());
		return image;
	}

	/**
	 * The OSON bytes are parsed with the context's binary parser and replayed as BSON writer
	 * events. A SQL NULL is written as null, except at the root, where it raises RR_NOT_OBJECT.
	 */
	private void writeJsonTypeDocument(int i, BsonBinaryWriter writer, boolean root)
			throws SQLException, MongoSodaException {
		OracleJsonDatum datum = rs.getObject(i, OracleJsonDatum.class);
		if (datum == null) {
			if (root) {
				throw MongoCmd.buildException(MongoMessage.RR_NOT_OBJECT);
			} else {
				writer.writeNull();
			}
		} else {
			byte[] oson = datum.shareBytes();
			OracleJsonFactory factory = ctx.getJsonFactory();
			OracleJsonParser parser = factory.createJsonBinaryParser(ByteBuffer.wrap(oson));
			BsonOsonCodecFactory.writeEvents(parser, writer, root);
			parser.close();
		}
	}

	/**
	 * The BLOB is parsed as OSON when its leading bytes match MAGIC_BYTES, and as UTF-8 JSON text
	 * otherwise. NULL is handled the same way as for the JSON type.
	 */
	private void writeBlobDocument(int i, BsonBinaryWriter writer, boolean root)
			throws MongoSodaException, SQLException {
		byte[] image = getBlobBytes(i);
		if (image == null) {
			if (root) {
				throw MongoCmd.buildException(MongoMessage.RR_NOT_OBJECT);
			} else {
				writer.writeNull();
			}
		} else {
			OracleJsonFactory factory = ctx.getJsonFactory();
			OracleJsonParser parser;
			if (isOson(image)) {
				parser = factory.createJsonBinaryParser(ByteBuffer.wrap(image));
			} else {
				parser = factory.createJsonTextParser(new InputStreamReader(new ByteArrayInputStream(image), StandardCharsets.UTF_8));
			}
			
			BsonOsonCodecFactory.writeEvents(parser, writer, root);
			parser.close();
		}
	}

	/**
	 * The column text is parsed as JSON text and replayed as BSON events, with NULL handled as for
	 * the other JSON readers.
	 */
	private void writeTextDocument(int i, BsonBinaryWriter writer, boolean root)
			throws MongoSodaException, SQLException {
		String str = rs.getString(i);
		if (str == null) {
			if (root) {
				throw MongoCmd.buildException(MongoMessage.RR_NOT_OBJECT);
			} else {
				writer.writeNull();
			}
		} else {
			OracleJsonFactory factory = ctx.getJsonFactory();
			OracleJsonParser parser = factory.createJsonTextParser(new StringReader(str));
			BsonOsonCodecFactory.writeEvents(parser, writer, root);
			parser.close();
		}
	}
	
	/**
	 * The seconds are scaled to milliseconds and the whole milliseconds of the nanos are added.
	 * For example, 1 s plus 1_500_000 ns gives 1000 + 1 = 1001.
	 */
	private long toEpoch(Instant instant) {
		// truncated to milliseconds
		return (instant.getEpochSecond() * 1000) + (instant.getNano() / 1000000);
	}
	
	/**
	 * Data shorter than three bytes never matches, so such a BLOB goes to the text parser.
	 */
	private boolean isOson(byte[] data) {
		if ( data.length < 3) {
			return false;
		}
		return MAGIC_BYTES[0] == data[0] && MAGIC_BYTES[1] == data[1] && MAGIC_BYTES[2] == data[2];
	}
}
