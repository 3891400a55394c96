/*
 * Translates a parsed aggregation pipeline into one SQL statement. The statement is a chain of
 * WITH blocks named "Q1", "Q2", and so on. Each stage opens one or more blocks that read the JSON
 * "DATA" column of an earlier block, and build closes the chain with a final select, placed after
 * an insert header when an output collection was set. The append helpers share the sql text,
 * queryCount and bindValues. The binder list must stay in the same order as the ? placeholders
 * written into the text, because the binders are called in list order with a running parameter
 * index, and addStage snapshots all three so a failed stage leaves nothing behind. Aggregation
 * expressions are turned into SQL/JSON path text and json_transform operations by the inner
 * translator, whose literal binds become a passing clause. The expected sequence is
 * setStartingCollection or setDocumentsCollection, then addStage once per stage, then build; many
 * branches also depend on the database release reported by the handler.
 */
package oracle.ml.agg;

import jakarta.json.JsonObject;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.jdbc.OraclePreparedStatement;
import oracle.json.parser.AndORTree;
import oracle.json.parser.QueryException;
import oracle.json.util.ByteArray;
import oracle.json.util.HashFuncs;
import oracle.ml.MongoCmd;
import oracle.ml.MongoCmdAggregate;
import oracle.ml.MongoCmdDml;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaFilter;
import oracle.ml.MongoSodaHandler;
import oracle.ml.agg.expr.MongoAccumulateOp;
import oracle.ml.agg.expr.MongoArrayExpr;
import oracle.ml.agg.expr.MongoArrayOp;
import oracle.ml.agg.expr.MongoBooleanOp;
import oracle.ml.agg.expr.MongoCompOp;
import oracle.ml.agg.expr.MongoCondOp;
import oracle.ml.agg.expr.MongoConvertOp;
import oracle.ml.agg.expr.MongoDatePartsOp;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoIfNullOp;
import oracle.ml.agg.expr.MongoLetOp;
import oracle.ml.agg.expr.MongoLiteralOp;
import oracle.ml.agg.expr.MongoMergeObjectOp;
import oracle.ml.agg.expr.MongoNumeric1Op;
import oracle.ml.agg.expr.MongoNumericOp;
import oracle.ml.agg.expr.MongoObjectExpr;
import oracle.ml.agg.expr.MongoObjectToArrayOp;
import oracle.ml.agg.expr.MongoPathExpr;
import oracle.ml.agg.expr.MongoRandOp;
import oracle.ml.agg.expr.MongoSetOp;
import oracle.ml.agg.expr.MongoSortArrayOp;
import oracle.ml.agg.expr.MongoStringOp;
import oracle.ml.agg.expr.MongoSwitchOp;
import oracle.ml.agg.expr.MongoTrimStrOp;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonString;
import oracle.sql.json.OracleJsonValue;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonValue;

/**
 * State accumulates across calls and is never reset, so one instance serves one statement. The
 * handler is used for metadata lookups and, through setCollection, as a current-collection pointer
 * that some methods move and later restore.
 */
public class SQLStageBuilder {

  /**
   * Outcome of adding a stage or a fragment. Success carries no reason; a failure carries a
   * message that callers return upward or wrap in a MongoSodaException.
   */
  static public class AddStageResult {
    private boolean success;
    private String  reason;

    public AddStageResult(boolean success, String reason) {
      this.success = success;
      this.reason = reason;
    }

    public boolean success() {
      return success;
    }

    public String getFailureReason() {
      return reason;
    }
  }

  /**
   * Binds the values behind some placeholders when the statement runs. It receives the index of
   * the last parameter already bound and returns the last index it used, so binders called in list
   * order fill the placeholders left to right. For example, a single-placeholder binder called
   * with 4 sets parameter 5 and returns 5.
   */
  public interface StatementBinder {
    int bind(OraclePreparedStatement stmt, int index, MongoSodaHandler handler) throws SQLException, MongoSodaException;
  }

  // Whether a value is bound as a plain SQL value or as a JSON value
  enum BindType {
    SQL, JSON
  }

  // Represents a bound variable within a simple expression of an aggregation pipeline stage
  private static class ExpressionBind {
    BsonValue bindValue;
    BindType  bindType;

    ExpressionBind(BsonValue bindValue, BindType bindType) {
      this.bindValue = bindValue;
      this.bindType = bindType;
    }
  }

  /**
   * One HashFuncs per thread, used here only for the random bytes that name the temporary output
   * collection, so builders on different threads never share an instance.
   */
  private static ThreadLocal<HashFuncs> HASHER = new ThreadLocal<HashFuncs>() {
    @Override
    public HashFuncs initialValue() {
      return new HashFuncs();
    }
  };

  /**
   * The success result holds no per-call state, so this one instance is returned for every
   * success.
   */
  private final static AddStageResult SUCCESS = new AddStageResult(true, null);

  private static final String            TAB                  = "  ";
  /**
   * Prefix of the generated block names: block n is written as "Q" followed by n, so with
   * queryCount 3 the newest block is "Q3".
   */
  private static String                  WITHPREFIX           = "Q";
  /**
   * Alias that appendFromClause gives to the block being read, which lets stage SQL write
   * q."DATA".
   */
  private static String                  SUBQUERY_ALIAS       = "q";
  /**
   * Every block exposes a DATA column. Blocks read straight from a collection table also expose
   * ID, which the id predicate of bindIdValues refers to.
   */
  private static String                  JSON_COLUMN_NAME     = "DATA";
  private static String                  ID_COLUMN_NAME       = "ID";


  private MongoSodaHandler  handler;
  /**
   * Statement text so far; addStage truncates it back to a saved length when a stage fails.
   */
  private StringBuilder     sql;
  private MongoExpressionSqlTranslator expressionTranslator;
  private int               queryCount;    // count of SQL query blocks included in the query
  private List<StatementBinder> bindValues; // list of all bind values to be used during execution
  private MongoCmdAggregate cmd;
  /**
   * Name of the output target. When it is set, build emits an insert into the temporary collection
   * and registers hooks that swap the result into this collection.
   */
  private String            outputCollection;
  /**
   * TMP_ followed by random hex, chosen in setOutputCollection. Rows are inserted there first and
   * are renamed into the target only from the success hook.
   */
  private String            temporaryOutputCollection;
  /**
   * Hint taken from the output stage and applied to the identifier block that addIdentifiers adds
   * for older releases.
   */
  private BsonValue         outHint = null;
  /**
   * True when the most recently closed block exposes ID beside DATA. Only selectFromCollection
   * closes a block that way; doIdRewrites reads the flag.
   */
  private boolean           prevHasId = false;

  /**
   * Starts with an empty statement, no blocks and no binders; the expression translator is created
   * once and reset with init before each use.
   */
  public SQLStageBuilder(MongoSodaHandler handler, MongoCmdAggregate cmd) {
    this.queryCount = 0;
    this.bindValues = new ArrayList<StatementBinder>();
    this.sql = new StringBuilder();
    this.expressionTranslator = new MongoExpressionSqlTranslator();
    this.handler = handler;
    this.cmd = cmd;
  }

  /**
   * Returns the live list, not a copy; its order matches the placeholders in the SQL that build
   * produces.
   */
  public List<StatementBinder> getBindValues() {
    return this.bindValues;
  }

  public int getQueryCount() {
    return this.queryCount;
  }

  /**
   * Closes the chain by selecting DATA from the newest block. Without an output collection, that
   * select is the whole query. With one, the select follows the insert header from
   * setOutputCollection, and its select list must match that header item for item: the _id
   * extracted by json_value when the key column is not materialized, then DATA, then two UTC
   * timestamps and a GUID on releases up to 23.3.
   */
  public MongoStageSQL build() throws MongoSodaException {
    // At least one block must exist, because the final select names "Q" plus queryCount.
    if (this.queryCount == 0)
      throw new IllegalStateException();

    if (outputCollection == null) {
      sql.append("\nselect ");
      this.appendHint(this.cmd.getHint());
      appendId(JSON_COLUMN_NAME);
      sql.append(" from ");
      appendQueryNameAsId();
      MongoStageSQL stage = new MongoStageSQL();
      stage.setSQL(sql.toString());
      stage.setBindValues(bindValues);
      return stage;
    }

    // generate identifiers for 23.3 and earlier 23 releases
    if (this.handler.getDbMajorVersion() == 23 && this.handler.getDbMinorVersion() <= 3) {
      // The identifier block becomes the newest block, so the select below reads it and every
      // output document carries an _id.
      addIdentifiers();
    }

    sql.append("\nselect ");
    this.appendHint(this.cmd.getHint());
    appendNewline(1);
    // Before release 23, and on 23.2, the key column is filled from each document's _id, so the
    // key is selected ahead of DATA.
    if (isNotMaterializedColumn(handler)) {
      sql.append("json_value(");
      appendId(JSON_COLUMN_NAME);
      sql.append(", '$._id'),");
      appendNewline(1);
    }
    appendId(JSON_COLUMN_NAME);
    // add identifiers for 23.3 and earlier 23 releases
    if (this.handler.getDbMajorVersion() == 23 && this.handler.getDbMinorVersion() <= 3) {
      sql.append(",");
      appendNewline(1);
      sql.append("sys_extract_utc(SYSTIMESTAMP),");
      appendNewline(1);
      sql.append("sys_extract_utc(SYSTIMESTAMP),");
      appendNewline(1);
      sql.append("sys_guid()");
    }

    appendNewline(0);
    sql.append("from ");
    appendQueryNameAsId();
    MongoStageSQL stage = new MongoStageSQL();
    stage.setSQL(sql.toString());
    stage.setBindValues(bindValues);
    // The hooks create the temporary collection before execution, then either swap it into the
    // target on success or drop it on error.
    addOutputCollectionHandlers(stage);
    return stage;
  }

  /**
   * Must be called before any stage. It opens block Q1 with ID and DATA from the collection's
   * table, using the command hint; a missing collection gives an empty block of the same shape.
   */
  public void setStartingCollection(String collection) throws MongoSodaException {
    if (this.queryCount != 0)
      throw new IllegalStateException();

    selectFromCollection(collection, this.cmd.getHint());
  }

  /**
   * Opens a block with columns ID and DATA, filled from the given collection's key and content
   * columns. setCollection also moves the handler's current collection, which addStageLookup puts
   * back afterwards. When the collection does not exist, the block returns no rows but keeps the
   * same two-column shape, so later stages still compile. The result reports whether the
   * collection exists.
   */
  private boolean selectFromCollection(String collection, BsonValue hint) throws MongoSodaException {
    appendBeginQuery(ID_COLUMN_NAME, JSON_COLUMN_NAME);
    
    boolean result = handler.setCollection(collection, null);
    if(result) {
      String table = handler.getDbObjectName();
      String column =  handler.getContentColumnName();
      String idColumn = handler.getKeyColumnName();
      sql.append("select ");
      appendHint(hint);
      appendId(idColumn);
      sql.append(", ");
      appendId(column);
      sql.append(" from ");
      appendId(table);
    } else {
      sql.append("select 1, json{} from dual where 1=2");
    }
    
    // Passing hasId as true records that this block exposes ID, so a match stage reading it
    // directly may use id rewrites.
    appendEndQuery(false, true);
    
    return result;
  }

  public void setDocumentsCollection(MongoStageDocuments docsStage) throws MongoSodaException {
    setDocumentsCollection(docsStage, false);
  }

  /**
   * Opens a block of DATA rows, one per element of the array that the documents expression
   * produces. The expression is built over an empty object because there is no input document; it
   * is treated as a JSON array and expanded by json_table with '$[*]'. Outside a union
   * sub-pipeline, it must be the first block.
   */
  public void setDocumentsCollection(MongoStageDocuments docsStage, boolean isUnionWithPipeline) throws MongoSodaException {
   if(queryCount != 0 && !isUnionWithPipeline)
      throw new IllegalStateException();
    
    appendBeginQuery();
    appendNewline(1).sql.append("select "+JSON_COLUMN_NAME);
    appendNewline(1).sql.append("from json_table(");
    appendNewline(2).sql.append("treat(");
    
    MongoExpression expression = docsStage.expression;
    // isDocumentsExpr makes a computed expression start from json{} instead of the DATA column,
    // which this block does not have.
    AddStageResult result = appendExpression(expression, 3, true);
    // This method returns no result object, so a translation failure is raised as an exception
    // instead.
    if(!result.success()) throw new MongoSodaException(result.getFailureReason());
    
    appendNewline(2).sql.append(" as json(array)),");
    appendNewline(2).sql.append("'$[*]' columns(data json path '$'))");
    appendNewline(1).sql.append(")");
  }

  /**
   * Validates the output target and writes the insert header. The target must be in the handler's
   * account database, the command must not run inside a transaction, and the collection name must
   * be present. The header is appended at the current end of sql, so it must be written before any
   * block for the statement to read insert ... with ... select.
   */
  public void setOutputCollection(MongoStageOut stage) throws MongoSodaException  {

    String db = stage.getDatabase();
    if(db != null && !db.equals(handler.getAccountName())) {
      throw new MongoSodaException(MongoMessage.PSH_BAD_OUT2.get(handler.getAccountName()));
    }

    if(this.cmd.getMongoContext().isInTransaction()) {
      throw new MongoSodaException(MongoMessage.PSH_BAD_OUT3.get());
    }

    this.outputCollection = stage.getCollection();

    if(this.outputCollection == null) {
      throw new MongoSodaException(MongoMessage.PSH_BAD_OUT4.get());
    }

    this.outHint = stage.getHint();

    // A fresh random suffix gives each builder its own temporary collection name.
    this.temporaryOutputCollection = "TMP_" + ByteArray.rawToHex(HASHER.get().getRandom());
    sql.append("insert into ");
    appendId(this.temporaryOutputCollection);
    // Releases after 23.3 get no column list; build then selects DATA alone.
    if(!isDefaultNativeCollection()) {
      sql.append(" (");

      // The order of these columns must match the select list that build writes for the same
      // release.
      if (isNotMaterializedColumn(handler)) {
        appendId(MongoSodaHandler.DEFAULT_KEY_COLUMN);
        sql.append(", ");
      }


      appendId(MongoSodaHandler.DEFAULT_CONTENT_COLUMN);

      // append columns for 23.3 and earlier 23 releases
      if (this.handler.getDbMajorVersion() == 23 && this.handler.getDbMinorVersion() <= 3) {
        sql.append (", ");
        appendId(MongoSodaHandler.DEFAULT_CREATED_COLUMN);

        sql.append (", ");
        appendId(MongoSodaHandler.DEFAULT_MODIFIED_COLUMN);

        sql.append (", ");
        appendId(MongoSodaHandler.DEFAULT_VERSION_COLUMN);
      }
      sql.append(")");
    }
    sql.append("\n");
  }

  /**
   * True for major 23 with minor above 3, and for any major above 23; this is the same test as
   * isOnHandlersAvailable.
   */
  private boolean isDefaultNativeCollection() {
    return this.handler.getDbMajorVersion() > 23
   || this.handler.getDbMajorVersion() == 23
   && this.handler.getDbMinorVersion() > 3;
  }

  /**
   * Registers the three execution hooks that manage the temporary and target collections around
   * the insert.
   */
  private void addOutputCollectionHandlers(MongoStageSQL stage) {
    stage.setOnPrepare(new MongoStageSQL.ExecutionHook() {
      @Override
      public void execute(MongoStageSQL stage) throws MongoSodaException {
        MongoSodaHandler handler = stage.getHandler();
        handler.setCollection(temporaryOutputCollection, "$sql");
        handler.createCollection(temporaryOutputCollection, null);
      }
    });
    stage.setOnSuccess(new MongoStageSQL.ExecutionHook() {
      @Override
      public void execute(MongoStageSQL stage) throws MongoSodaException {
        MongoSodaHandler handler = stage.getHandler();
        if(handler.setCollection(outputCollection, "$sql")) {
          handler.dropCollection(outputCollection);
        }

        Connection con = handler.getConnection();
        // Native collections: the target is created only to learn its table name, then dropped,
        // and the filled temporary table is renamed to that name.
        if(isDefaultNativeCollection()) {
          handler.createCollection(outputCollection, null);
          String targetTableName = handler.getDbObjectName();
          handler.dropCollection(outputCollection);
          renameTable(temporaryOutputCollection, targetTableName, con);
        } else {
          handler.createCollection(outputCollection, null);
          String targetTableName = handler.getDbObjectName();
          renameTable(targetTableName, temporaryOutputCollection + "_", con);
          renameTable(temporaryOutputCollection, targetTableName, con);
          renameTable(temporaryOutputCollection + "_", temporaryOutputCollection, con);
          handler.setCollection(temporaryOutputCollection, "$sql");
          handler.dropCollection(temporaryOutputCollection);
        }

      }
      // Runs rename t1 to t2 on the handler's connection. Both names are quoted by appendId, which
      // refuses a name containing a double quote or NUL.
      private void renameTable(String t1, String t2, Connection con) throws MongoSodaException {
        StringBuilder builder = new StringBuilder();
        builder.append("rename ");
        AddStageResult result = appendId(t1, builder);
        if(!result.success()) throw new MongoSodaException(result.reason);
        builder.append(" to ");
        result = appendId(t2, builder);
        try {
          Statement stmt = con.createStatement();
          stmt.execute(builder.toString());
          stmt.close();
        } catch (SQLException e) {
          throw new MongoSodaException(e);
        }
      }
    });

    stage.setOnError(new MongoStageSQL.ExecutionHook() {
      @Override
      public void execute(MongoStageSQL stage) throws MongoSodaException {
        MongoSodaHandler handler = stage.getHandler();
        handler.setCollection(temporaryOutputCollection, "$sql");
        handler.dropCollection(temporaryOutputCollection);
      }
    });

  }

  /**
   * Adds a stage that reads the newest block. queryCount is read before the stage opens its own
   * block, so new block n+1 reads block n.
   */
  public AddStageResult addStage(PipelineStage stage) throws MongoSodaException {
    return addStage(stage, this.queryCount);
  }

  /*
    Ensures all stages either fully complete or
    update nothing.
  */
  public AddStageResult addStage(PipelineStage stage, int queryRef) throws MongoSodaException {
    // Snapshot of the text length, block count and binder count. For example, a stage that fails
    // after opening Q4 and adding two binders has its partial text cut off, queryCount reset to 3
    // and both binders removed.
    final int position = this.sql.length();
    final int queryCount = this.queryCount;
    final int bindValues = this.bindValues.size();

    // Facet, union and lookup stages call addStage for their sub-stages, and each nested call
    // snapshots too. The outer snapshot also covers everything those calls added, so one failure
    // undoes the whole stage. Exceptions are not caught here.
    AddStageResult result = addStageInternal(stage, queryRef);
    if (!result.success()) {
      this.sql.setLength(position);
      this.queryCount = queryCount;
      while (this.bindValues.size() > bindValues) {
        this.bindValues.remove(this.bindValues.size() - 1);
      }
    }
    return result;
  }

  /**
   * Adds a block that gives each output document an _id when it has none; ignore on existing keeps
   * an _id that is already present. The new value is text: the current UTC seconds since
   * 1970-01-01, reduced modulo 2 to the power 32 and formatted as hexadecimal, followed by
   * lowercase hex pieces of sys_guid().
   */
  private void addIdentifiers() throws MongoSodaException {
    appendBeginQuery();
    appendNewline(1);
    sql.append("select ");
    appendHint(outHint);
    sql.append("json_transform(");
    appendId(JSON_COLUMN_NAME);
    sql.append(", set '$._id' = ");
    appendNewline(2);
    sql.append("json_scalar(");
    appendNewline(3);
    sql.append("ltrim(");
    appendNewline(4);
    sql.append("to_char(");
    appendNewline(5);
    sql.append("mod(");
    appendNewline(6);
    sql.append("floor(");
    appendNewline(7).sql.append("(");
    // Whole days, including the fraction, between now in UTC (truncated to the second) and
    // 1970-01-01; multiplying by 24*60*60 below turns this into seconds.
    sql.append("to_date(to_char(sys_extract_utc(systimestamp), 'YYYY-MM-DD\"T\"HH24:MI:SS'),'YYYY-MM-DD\"T\"HH24:MI:SS') - to_date('1970-01-01','YYYY-MM-DD')");
    sql.append(")");
    sql.append("*24*60*60");
    appendNewline(6);
    sql.append(")");
    sql.append(",power(2,32)");
    appendNewline(5);
    sql.append(")");
    // The format 'xxxxxxxx' renders the number in hexadecimal; ltrim then strips the leading
    // blanks of the formatted text.
    sql.append(",'xxxxxxxx'");
    appendNewline(4);
    sql.append(")");
    sql.append(",' '");
    appendNewline(3);
    sql.append(") || ");
    appendNewline(3);
    sql.append("lower(");
    appendNewline(4);
    // Three pieces, each from a separate sys_guid() call: from position 27 to the end, 4
    // characters from position 13, and 6 characters from position 7.
    sql.append("substr(rawtohex(sys_guid()),32-5) ||");
    appendNewline(4);
    sql.append("substr(rawtohex(sys_guid()),13,4) ||");
    appendNewline(4);
    sql.append("substr(rawtohex(sys_guid()),7,6)");
    appendNewline(3);
    sql.append(")");
    appendNewline(2);
    sql.append(" as id) ignore on existing");
    appendNewline(1);
    sql.append("type(strict))");
    // Reads the newest block before this one, which is the last stage's output.
    appendFromClause(1);
    appendEndQuery(true);
  }


  private AddStageResult success() {
    return SUCCESS;
  }

  private AddStageResult failure(String reason) {
    return new AddStageResult(false, reason);
  }

  /**
   * Dispatches on stage type; each handler opens its own block or blocks. Lookup and sample are
   * accepted only when the stage hint or the command hint is a document with a numeric $preview
   * field. Otherwise they, like unlisted types, return a failure before anything is appended.
   */
  private AddStageResult addStageInternal(PipelineStage stage, int queryRef) throws MongoSodaException {
    PipelineStage.StageType type = stage.getStageType();
    switch (stage.getStageType()) {
      case COUNT:
        return addStageCount((MongoStageCount) stage, queryRef);
      case LIMIT:
        return addStageLimit((MongoStageLimit) stage, queryRef);
      case GROUP:
        return addStageGroup((MongoStageGroup) stage, queryRef);
      case SKIP:
        return addStageSkip((MongoStageSkip) stage, queryRef);
      case MATCH:
        return addStageMatch((MongoStageMatch) stage, queryRef);
      case SORT:
        return addStageSort((MongoStageSort) stage, queryRef);
      case PROJECT:
      // These three stage types share one class and are told apart by its mode.
      case ADD_FIELDS:
      case UNSET:
        return addStageProject((MongoStageProject) stage, queryRef);
      case LOOKUP:
        if (!isPreview(stage.getHint()) && !isPreview(cmd.getHint())) {
          return failure(MongoMessage.PSH_STAGE_NOT_SUPPORT.get(type.getName()));
        }
        return addStageLookup((MongoStageLookup) stage, queryRef);
      case REPLACE_ROOT:
        return addStageReplaceRoot((MongoStageReplaceRoot) stage, queryRef);
      case UNWIND:
        return addStageUnwind((MongoStageUnwind) stage, queryRef);
      case FACET:
        return addStageFacet((MongoStageFacet) stage);
      case UNIONWITH:
        return addStageUnionWith((MongoStageUnionWith) stage, queryRef);
      case BUCKET:
        return addStageBucket((MongoStageBucket) stage, queryRef);
      case SAMPLE:

        if (!isPreview(stage.getHint()) && !isPreview(cmd.getHint())) {
          return failure(MongoMessage.PSH_STAGE_NOT_SUPPORT.get(type.getName()));
        }

        return addStageSample((MongoStageSample) stage, queryRef);
      case SQL:
        return addStageSql((MongoStageSQL) stage, queryRef);
      default:
        return failure(MongoMessage.PSH_STAGE_NOT_SUPPORT.get(type.getName()));
    }
  }

  /**
   * Wraps user SQL in a block of its own. The block declares only the DATA column, so the user
   * query must return exactly one column.
   */
  private AddStageResult addStageSql(MongoStageSQL stage, int queryRef) throws MongoSodaException {

    // Batched stages are refused with an exception rather than a failure result, so addStage does
    // not roll anything back for them.
    if (stage.isBatch()) {
      throw new MongoSodaException("Stage may not use batching");
    }

    // A block named INPUT lets the user SQL read the earlier result. It is nested in this stage's
    // block, so each $sql stage has its own INPUT. Only the first list of binders is used.
    boolean hasInput = queryCount > 0;
    appendBeginQuery();
    if (hasInput) {
      sql.append("with \"INPUT\" (");
      appendId(JSON_COLUMN_NAME);
      sql.append(") as (");
      // INPUT reads block queryRef; for example, with queryRef 2 it selects "DATA" from "Q2" q.
      appendSelectFrom(1, null, queryRef);
      sql.append("\n)\nselect * from (\n");
    }
    sql.append(stage.getSql());
    if (hasInput) {
      sql.append("\n)");
    }
    appendEndQuery(true);
    List<List<StatementBinder>> binders = stage.getBindValues();
    
    // The user's binders are appended after all earlier ones, matching the position of the user
    // text in the statement.
    if (binders != null) {
      bindValues.addAll(binders.get(0));
    }
    return success();
  }

  /**
   * True only for a document hint whose $preview value is numeric, such as {$preview: 1}; a
   * boolean or string $preview does not count.
   */
  private boolean isPreview(BsonValue hint) {
    if (hint == null || !hint.isDocument()) {
      return false;
    }
    BsonValue preview = hint.asDocument().get("$preview");
    return preview != null && preview.isNumber();
  }

  /**
   * Emits one row, json { ?field value count(*) }, over block queryRef, with the field name as a
   * string bind. For example, a field n over 5 input rows yields {"n": 5}. The having clause drops
   * the single zero-count row that an aggregate over no rows would return, so empty input gives no
   * output document.
   */
  private AddStageResult addStageCount(MongoStageCount stage, int queryRef) throws MongoSodaException {
    appendBeginQuery();
    sql.append("select ");
    appendHint(stage.getHint());
    sql.append("json { ");
    appendStringBindVariable(stage.getField());
    sql.append(" value count(*) ").append("}");
    sql.append(" ");
    // An indent of -1 writes the from clause on the same line, with no newline.
    appendFromClause(-1, queryRef);
    sql.append(" having count(*) > 0");
    appendEndQuery(false);
    return success();
  }

  /**
   * Turns a hint into an optimizer comment through the handler; when the handler returns null,
   * nothing is written.
   */
  private void appendHint(BsonValue hint) throws MongoSodaException {
    String hintStr = this.handler.getOracleHint(hint);

    if (hintStr == null) {
      return;
    }

    sql.append(" /*+ ").append(hintStr).append(" */ ");
  }

  /**
   * Passes block queryRef through, keeping the first n rows; n is written into the text as a
   * literal, for example fetch first 5 rows only, not bound.
   */
  private AddStageResult addStageLimit(MongoStageLimit stage, int queryRef) throws MongoSodaException {
    appendBeginQuery();
    appendSelectFrom(1, stage.getHint(), queryRef);
    long limit = stage.getLimit();
    sql.append(" fetch first " + Long.toString(limit) + " rows only");
    appendEndQuery(true);
    return success();
  }

  /**
   * Passes block queryRef through, skipping its first n rows; n is written as a literal, for
   * example offset 10 rows.
   */
  private AddStageResult addStageSkip(MongoStageSkip stage, int queryRef) throws MongoSodaException {
    appendBeginQuery();
    appendSelectFrom(1, stage.getHint(), queryRef);
    long skip = stage.getSkip();
    sql.append(" offset " + Long.toString(skip) + " rows");
    appendEndQuery(true);
    return success();
  }

  /**
   * Reuses the filter machinery: combineFilterSort turns the sort spec into a filter document, and
   * appendWhereAndOrderBy emits its order by, plus a where clause only if that document carries a
   * filter.
   */
  private AddStageResult addStageSort(MongoStageSort stage, int queryRef) throws BsonInvalidOperationException, MongoSodaException {
    appendBeginQuery();
    appendSelectFrom(1, stage.getHint(), queryRef);
    BsonValue sortSpec = stage.getSortSpec();

    BsonDocument filter = MongoCmdDml.combineFilterSort(null, (BsonDocument) sortSpec, null, true);

    appendWhereAndOrderBy(filter, 1);

    appendEndQuery(true);
    return success();
  }

  /**
   * With a probability, the sample clause is applied to the input block. Otherwise, rows are
   * ordered by dbms_random.value and the first size rows are kept through rownum, with size bound
   * as a JSON value.
   */
  private AddStageResult addStageSample(MongoStageSample stage, int queryRef) throws MongoSodaException {
    appendBeginQuery();
    BigDecimal probability = stage.getProbability();
    BsonValue size = stage.getSize();

    if (probability != null) {
      appendNewline(1).sql.append("select ");
      appendId(JSON_COLUMN_NAME);
      sql.append(" from ");
      appendQueryNameAsId(queryRef);
      sql.append(" sample(").append(probability).append(")");
      // The block is closed with a bare parenthesis after a newline with no indent, since a
      // negative indent writes only the newline.
      appendNewline(-1).sql.append(")");
    } else {
      appendNewline(1).sql.append("select ");
      appendId(JSON_COLUMN_NAME);
      sql.append(" from (");
      appendNewline(2).sql.append("select ");
      appendId(JSON_COLUMN_NAME);
      appendFromClause(2, queryRef);
      appendNewline(2).sql.append("order by dbms_random.value");
      appendNewline(1).sql.append(") where rownum <= ");
      appendBindVariable(size);
      appendNewline(-1).sql.append(")");
    }
    return success();
  }

  /**
   * Filters block queryRef. MongoSodaFilter first rewrites the filter, turning id rewriting on
   * only when doIdRewrites allows it; the result then becomes a where clause and its binders.
   */
  private AddStageResult addStageMatch(MongoStageMatch stage, int queryRef) throws MongoSodaException {
    appendBeginQuery();
    appendSelectFrom(1, stage.getHint(), queryRef);

    BsonDocument bFilter = MongoSodaFilter.rewrite(stage.getFilter(), doIdRewrites(handler),
        handler.isCollectionDualityViewBased(), handler.getDbMajorVersion());
    appendWhereAndOrderBy(bFilter, 1);

    appendEndQuery(true);
    return success();
  }

  /**
   * Id rewrites need all of these: the input block exposes ID (prevHasId), the collection exists,
   * its key column type is VARCHAR2, and its key assignment method is EMBEDDED_OID. bindIdValues
   * may then compare the ID column directly.
   */
  private boolean doIdRewrites(MongoSodaHandler handler) throws MongoSodaException {
    boolean doIdRewrites =
       handler.isCollectionExists() && prevHasId
       && "VARCHAR2".equals(handler.getKeyColumnType())
       && "EMBEDDED_OID".equals(handler.getKeyAssignmentMethod());
    return doIdRewrites;
  }

  /**
   * Returns the stage reached through getPreceding when it is a sort stage, whose spec orders
   * $first and $last; otherwise returns null.
   */
  private MongoStageSort getPreviousSortStage(PipelineStage stage) {
    return stage.getPreceding() != null && stage.getPreceding().getStageType() == PipelineStage.StageType.SORT ?
        (MongoStageSort) stage.getPreceding() : null;
  }

  /**
   * Opens the pre-aggregation block itself, incrementing queryCount; the caller has already
   * written with or a comma. Its columns are KEY, then one ACCi for each accumulator other than
   * $count, where i keeps the accumulator's index (so [$sum, $count, $avg] gives ACC0 and ACC2).
   * Next come T1..Tn for the distinct $top/$bottom sort keys, then the K columns for $first/$last.
   * The list must stay in step with the values that appendGroupByExpressions writes.
   */
  private void appendGroupByColumnNames(MongoStageGroup.MongoAccumulator[] accumulators, MongoStageSort sort, Map<Integer, BsonDocument>  sortByMap, Map<String, Integer> sortByReference) {
    boolean isFirstLastUsed = false;
    int tbIdx = 1;
    sql.append('"').append(WITHPREFIX).append(++this.queryCount).append("\" (");
    appendId("KEY");
    for (int i = 0; i < accumulators.length; i++) {
      if (accumulators[i] != MongoStageGroup.MongoAccumulator.$count) {
        if (accumulators[i] == MongoStageGroup.MongoAccumulator.$first || accumulators[i] == MongoStageGroup.MongoAccumulator.$last) {
          isFirstLastUsed=true;
        }
        sql.append(", ").append("\"ACC").append(i).append("\"");
        if (accumulators[i] == MongoStageGroup.MongoAccumulator.$top
            || accumulators[i] == MongoStageGroup.MongoAccumulator.$bottom) {
          // Sort keys from every $top/$bottom are collected into sortByReference, and each new key
          // gets the next number. A key shared by two accumulators gets only one T column: sortBy
          // {a:1, b:-1} followed by {b:1} gives a→T1 and b→T2.
          BsonDocument sortBy = sortByMap.get(i);
          for (Map.Entry<String, BsonValue> entry : sortBy.entrySet()) {
            String keyVal = entry.getKey();
            if (!sortByReference.containsKey(keyVal))
              sortByReference.put(keyVal, tbIdx++);
          }
        }
      }
    }

    // tbIdx ends one past the last number handed out, so this writes T1 up to T(tbIdx-1).
    if(tbIdx > 1) {
      int count = 1;
      while(count < tbIdx) {
        sql.append(", ").append("\"T").append(count++).append("\"");
      }
    }

    // There is one K column per field of the preceding sort, or K1 alone when no sort precedes the
    // group.
    if (isFirstLastUsed) {
      if (sort != null) {
        int size = sort.getSpecSize();
        for (int i = 0; i < size; i++) {
          sql.append(", \"").append("K").append(i + 1).append("\"");
        }
      } else {
        sql.append(", \"K1\"");
      }
    }
    sql.append(") as (");
    appendNewline(1);
  }

  /**
   * Writes the select-list values for the columns named by appendGroupByColumnNames, in the same
   * order, then closes that block. It then opens the aggregation block and writes json { '_id' :
   * any_value("KEY"), ?field value accumulator, ... } and its from clause, leaving the block open
   * for the caller to add group by and close it. It returns a failure as soon as an accumulator
   * cannot be translated.
   */
  private AddStageResult appendGroupByExpressions(String[] fields, MongoStageGroup.MongoAccumulator[] accumulators, MongoExpression[] expressions, PipelineStage stage, MongoStageSort sort, int queryRef, Map<Integer, BsonDocument>  sortByMap, Map<String, Integer> sortByReference) throws MongoSodaException {
    boolean isFirstLastUsed = false;
    for (int i = 0; i < fields.length; i++) {
      if (accumulators[i] != MongoStageGroup.MongoAccumulator.$count) {
        if (accumulators[i] == MongoStageGroup.MongoAccumulator.$first || accumulators[i] == MongoStageGroup.MongoAccumulator.$last) {
          isFirstLastUsed = true;
        }
        sql.append(", ");
        // forceNewline puts a literal or path operand on its own line, matching the layout of
        // computed operands.
        AddStageResult result = appendExpression(expressions[i], 2, false, false, true);
        if (!result.success()) return result;
        sql.append(" as ").append("ACC").append(i);
      }
    }

    // Each sort key becomes a column holding that field's value in an orderable form, with a
    // missing value turned into JSON null. The LinkedHashMap keeps the same order as the T
    // numbering.
    if(sortByReference != null) {
      int count = 0;
      sql.append(",");
      for(Map.Entry<String,Integer> sortBy: sortByReference.entrySet()) {
        String sortKey = sortBy.getKey();
        int referenceNum = sortBy.getValue();
        MongoExpression expr = new MongoPathExpr("$"+sortKey);
        appendNewline(2);
        sql.append("json_value(");
        appendNewline(3);
        sql.append("coalesce(");
        appendNewline(4);
        appendExpression(expr, -1, false);
        sql.append(",");
        appendNewline(4);
        sql.append("json('null')");
        appendNewline(3);
        sql.append("),");
        appendNewline(3);
        sql.append("'$' returning any ora_rawcompare");
        appendNewline(2);
        sql.append(") T").append(referenceNum);
        ++count;
        if (count != sortByReference.size()) {
          sql.append(",");
        }
      }
    }

    // sortDirections carries asc or desc for each sort field into appendAccumulator. It stays null
    // when no sort precedes the group, and $first/$last then order by the rownum captured in K1.
    String[] sortDirections = null;
    if (isFirstLastUsed) {
      sql.append(",");
      if (sort != null) {
        BsonDocument sortSpec = sort.getSortSpec();
        sortDirections = new String[sortSpec.size()];
        int i = 0;
        for (Map.Entry<String,BsonValue> entry: sortSpec.entrySet()) {
          String sortKey = entry.getKey();
          // A direction of 1 means ascending; any other number means descending.
          int sortDir = sortSpec.get(sortKey).asNumber().intValue();
          MongoExpression expr = new MongoPathExpr("$"+sortKey);
          if (sortDir == 1) {
            sortDirections[i] = "asc";
          } else {
            sortDirections[i] = "desc";
          }
          appendNewline(2);
          sql.append("json_value(");
          appendNewline(3);
          appendExpression(expr, -1, false);
          sql.append(", '$' returning any ora_rawcompare");
          appendNewline(2);
          sql.append(") K").append(++i);
          if (i != sortSpec.size()) {
            sql.append(",");
          }
        }
      } else {
        appendNewline(2);
        sql.append("rownum K1");
      }
    }
    appendFromClause(1, queryRef);
    appendEndQuery(true);
    // Opens the aggregation block, which reads the pre-aggregation block just closed through the
    // default from clause.
    appendBeginQuery();
    appendNewline(1);
    sql.append("select ");
    appendHint(stage.getHint());
    sql.append("json {");
    appendNewline(2);
    // All rows in a group share the same KEY, so any_value returns the group key.
    sql.append("'_id' : any_value(\"KEY\")");
    for (int i = 0; i < fields.length; i++) {
      sql.append(", ");
      appendNewline(2);
      appendStringBindVariable(fields[i]);
      sql.append(" value ");
      AddStageResult result = appendAccumulator(accumulators[i], i, sortDirections, sortByReference, sortByMap != null ? sortByMap.get(i) : null);
      if (!result.success()) {
        return result;
      }
    }
    appendNewline(1);
    sql.append("}");
    appendFromClause(1);
    appendNewline(1);
    return success();
  }

  /**
   * Builds three blocks. The first computes the bucket key expression per document as KEY beside
   * DATA. The pre-aggregation block maps KEY to the lower bound of the half-open range it falls
   * in, or to the default, and evaluates the accumulator inputs; the last block groups by that
   * bound. For example, boundaries [0, 10, 20] give when KEY >= 0 and KEY < 10 then 0, and when
   * KEY >= 10 and KEY < 20 then 10, with three JSON binds per range.
   */
  private AddStageResult addStageBucket(MongoStageBucket stage, int queryRef) throws MongoSodaException {
    MongoExpression key = stage.getKeyExpression();
    MongoExpression[] expressions = stage.getExpressions();
    BsonArray boundaries = stage.getBoundaries();
    BsonValue defaultVal = stage.getDefault();
    String[] fields = stage.getFields();
    MongoStageGroup.MongoAccumulator[] accumulators = stage.getAccumulators();

    Map<Integer, BsonDocument> sortByMap = stage.getTopBottomSortBy();

    Map<String, Integer> sortByReference = null;
    if(sortByMap != null) {
      sortByReference = new LinkedHashMap<>(sortByMap.size());
    }

    MongoStageSort sort = getPreviousSortStage(stage);
    if (this.queryCount == 0) {
      sql.append("with \n");
    } else {
      sql.append(", \n");
    }

    sql.append('"').append(WITHPREFIX).append(++this.queryCount).append("\" (");
    appendId("KEY");
    sql.append(", ");
    appendId(JSON_COLUMN_NAME);
    sql.append(") as (");
    appendNewline(1);
    sql.append("select");
    appendHint(stage.getHint());
    appendNewline(2); 
    AddStageResult result2 = appendExpression(key, 3, false);
    appendNewline(2); 
    sql.append(" as \"KEY\", ");
    if (!result2.success()) return result2;
    appendId(JSON_COLUMN_NAME);
    appendFromClause(1, queryRef);
    appendNewline(-1);
    sql.append("),");
    appendNewline(-1);
    appendGroupByColumnNames(accumulators, sort, sortByMap, sortByReference);
    sql.append("select");
    appendHint(stage.getHint());
    appendNewline(2);
    sql.append("case");
    // The loop walks adjacent pairs, so n boundaries give n-1 ranges.
    for(int idx=0; idx < boundaries.size()-1; idx++) {
      appendNewline(3);
      sql.append("when \"KEY\" >= ");
      appendBindVariable(boundaries.get(idx)); 
      sql.append(" and \"KEY\" < ");
      appendBindVariable(boundaries.get(idx+1)); 
      sql.append(" then ");
      appendBindVariable(boundaries.get(idx));
    }
    // Without a default, the case has no else, and a key outside every range becomes SQL null.
    if(defaultVal != null) {
      appendNewline(3);
      sql.append("else ");
      appendBindVariable(defaultVal); 
      sql.append(" ");
    }
    appendNewline(2);
    sql.append("end as \"KEY\"");
    // queryCount - 1 is the key block, because appendGroupByColumnNames has already opened the
    // next one.
    result2 = appendGroupByExpressions(fields, accumulators, expressions, stage, sort, queryCount-1, sortByMap, sortByReference);
    if (!result2.success()) return result2;
    sql.append("group by ");
    appendId("KEY");
    appendEndQuery(true);

    return success();
  }

  /**
   * Builds two blocks. The pre-aggregation block evaluates the group key and every accumulator
   * input; the aggregation block then builds one document per group.
   */
  private AddStageResult addStageGroup(MongoStageGroup stage, int queryRef) throws MongoSodaException {
    MongoExpression key = stage.getKeyExpression();
    MongoExpression[] expressions = stage.getExpressions();
    String[] fields = stage.getFields();
    MongoStageGroup.MongoAccumulator[] accumulators = stage.getAccumulators();

    Map<Integer, BsonDocument> sortByMap = stage.getTopBottomSortBy();

    Map<String, Integer> sortByReference = null;
    if(sortByMap != null) {
      sortByReference = new LinkedHashMap<>(sortByMap.size());
    }

    MongoStageSort sort = getPreviousSortStage(stage);
    if (this.queryCount == 0) {
      sql.append("with \n");
    } else {
      sql.append(", \n");
    }

    appendGroupByColumnNames(accumulators, sort, sortByMap, sortByReference);
    sql.append("select");
    appendHint(stage.getHint());
    appendNewline(2);
    // coalesce turns a missing key, which json_query returns as SQL null, into JSON null, so all
    // such documents form one group with _id null.
    sql.append("coalesce(");
    appendNewline(3);
    AddStageResult result = appendExpression(key, 3, false);
    sql.append(",");
    appendNewline(3);
    sql.append("json('null')");
    appendNewline(2);
    sql.append(") as \"KEY\"");
    if (!result.success()) return result;
    result = appendGroupByExpressions(fields, accumulators, expressions, stage, sort, queryRef, sortByMap, sortByReference);
    if (!result.success()) return result;
    // Groups on the key's orderable scalar form; error on error makes a conversion error fail the
    // statement instead of being returned as null.
    sql.append("group by json_value(\"KEY\", '$' returning any ora_rawcompare error on error)");
    appendEndQuery(true);

    return success();
  }

  /**
   * Writes the aggregate over column ACC<column> of the pre-aggregation block. Unlisted
   * accumulators return a failure, which the caller passes upward.
   */
  private AddStageResult appendAccumulator(MongoStageGroup.MongoAccumulator acc, int column, String[] sortDirections, Map<String, Integer> sortByReference, final BsonDocument sortSpec) throws MongoSodaException { 
    switch (acc) {
      case $count:
        sql.append("count(1)");
        break;
      // $sum counts a non-numeric value as 0; for example, inputs 3, 'x' and 4 sum to 7.
      case $sum:
        sql.append("sum(");
        appendZeroWhenNotNumber(column);
        sql.append(")");
        break;
      // Non-numeric values become SQL null, which SQL aggregates skip; for example, $avg of 2, 'x'
      // and 4 is 3. The two standard deviations work the same way.
      case $avg:
        sql.append("avg(");
        appendNullWhenNotNumber(column);
        sql.append(")");
        break;
      // A JSON null becomes SQL null, so it never wins min or max.
      case $max:
        sql.append("max(");
        appendJsonNullToSqlNull(column);
        sql.append(")");
        break;
      case $min:
        sql.append("min(");
        appendJsonNullToSqlNull(column);
        sql.append(")");
        break;
      case $stdDevPop:
        sql.append("stddev_pop(");
        appendNullWhenNotNumber(column);
        sql.append(")");
        break;
      case $stdDevSamp:
        sql.append("stddev_samp(");
        appendNullWhenNotNumber(column);
        sql.append(")");
        break;
      // $first takes the value at the first rank of the K ordering and $last the value at the last
      // rank. min or max inside keep (dense_rank ...) reduces ties at that rank to one value.
      case $last:
      case $first:
        sql.append("(");
        appendNewline(4);
        if (acc == MongoStageGroup.MongoAccumulator.$first) {
          sql.append("min");
        } else {
          sql.append("max");
        }
        sql.append("(\"ACC").append(column).append("\")");
        sql.append(" keep (dense_rank ");
        if (acc == MongoStageGroup.MongoAccumulator.$first) {
          sql.append("first ");
        } else {
          sql.append("last ");
        }
        sql.append("order by ");
        // With no sort, rows are ordered by the rownum captured in K1.
        if (sortDirections == null) {
          sql.append("K1 asc");
        } else {
          for (int i = 0; i < sortDirections.length; i++) {
            sql.append("K").append(i + 1).append(" ").append(sortDirections[i]);
            if (i != sortDirections.length - 1) {
              sql.append(", ");
            }
          }
        }
        sql.append(")");
        appendNewline(3).sql.append(")");
        break; 
      // json_arrayagg collects every value, duplicates included, into a JSON array.
      case $push:
        sql.append("json_arrayagg(");
        sql.append("\"ACC").append(column).append("\" returning json)");
        break; 
      // Works like $first/$last, but orders by the T columns of this accumulator's own sortBy.
      // sortByReference holds every key of sortSpec, because appendGroupByColumnNames registered
      // them all.
      case $top: 
      case $bottom:
        sql.append("(");
        appendNewline(4);
        if (acc == MongoStageGroup.MongoAccumulator.$top) {
          sql.append("min");
        } else {
          sql.append("max");
        }

        sql.append("(\"ACC").append(column).append("\")");
        sql.append(" keep (dense_rank ");
        if (acc == MongoStageGroup.MongoAccumulator.$top) {
          sql.append("first ");
        } else {
          sql.append("last ");
        }

        sql.append("order by ");

        int i = 0;
        for (Map.Entry<String, BsonValue> entry : sortSpec.entrySet()) {
          String sortKey = entry.getKey();
          String order = entry.getValue().asNumber().intValue() == 1 ? "asc" : "desc";
          int reference = sortByReference.get(sortKey);
          sql.append("T").append(reference).append(" ").append(order);

          if (++i != sortSpec.size())
            sql.append(", ");
        }

        sql.append(")");
        appendNewline(3).sql.append(")");
        break;
      // Collects every value, then sorts the array with unique, which removes duplicates; for
      // example, 2, 1, 2 give [1, 2].
      case $addToSet:
        sql.append("json_transform(json_arrayagg(");
        sql.append("\"ACC").append(column).append("\" returning json), sort '$' unique)");
        break;
      default:
        return failure(MongoMessage.PSH_ACCUM_NOT_SUPPORT2.get(acc.toString()));
    }
    return success();
  }

  /**
   * Keeps the value unless its JSON type is null.
   */
  private void appendJsonNullToSqlNull(int column) {
    sql.append("case when json_value(\"ACC").append(column).append("\",'$.type()') != 'null'")
        .append(" then \"ACC").append(column).append("\"")
        .append(" else null end");
  }

  /**
   * Keeps only values whose JSON type is number, double or float.
   */
  private void appendNullWhenNotNumber(int column) {
    sql.append("case when json_value(\"ACC").append(column).append("\",'$.type()') in ('number','double','float')")
        .append(" then \"ACC").append(column).append("\"")
        .append(" else null end");
  }

  /**
   * Same type test, but other values become the JSON number 0 instead of null.
   */
  private void appendZeroWhenNotNumber(int column) {
    sql.append("case when json_value(\"ACC").append(column).append("\",'$.type()') in ('number','double','float')")
        .append(" then \"ACC").append(column).append("\"")
        .append(" else json_scalar(0) end");
  }

  private AddStageResult appendExpression(MongoExpression expr, int indent, boolean isDocumentsExpr) throws MongoSodaException {
    return appendExpression(expr, indent, isDocumentsExpr, false, false);
  }

  /**
   * Writes an expression as a SQL value. A null or boolean literal becomes a json('...') constant,
   * other literals become a JSON bind, and a path becomes json_query over DATA. Anything else
   * becomes a json_transform over DATA, or over json{} for a documents expression, whose
   * operations compute the value and assign it over '$', so the transformed document is the
   * result.
   */
  private AddStageResult appendExpression(MongoExpression expr, int indent, boolean isDocumentsExpr, boolean inputCheck, boolean forceNewline) throws MongoSodaException {
    AddStageResult result = success();

    switch (expr.getExpressionType()) {
      case LITERAL: {
        if (forceNewline) {
          appendNewline(indent);
        }
        MongoLiteralOp op = (MongoLiteralOp) expr;
        BsonValue value = op.getValue();
        if (value.isNull()) {
          sql.append("json('null')");
        } else if (value.isBoolean()) {
          BsonBoolean bool = (BsonBoolean) value;
          if (bool.getValue()) {
            sql.append("json('true')");
          } else {
            sql.append("json('false')");
          }
        } else {
          appendBindVariable(value);
        }
        break;
      }
      case PATH_EXPR:
        if (forceNewline) {
          appendNewline(indent);
        }
        // error on error with null on empty: a missing path yields SQL null, while a path error
        // fails the statement.
        sql.append("json_query(");
        appendId(JSON_COLUMN_NAME);
        sql.append(", '");
        MongoPathExpr pathExpr = (MongoPathExpr) expr;
        // init resets the translator's binds and temporaries, so each expression starts again from
        // $tmp and $b1.
        expressionTranslator.init(1);
        expressionTranslator.translatePathExpr(pathExpr, null);
        sql.append("'");
        sql.append(" error on error null on empty)");
        break;
      default:
        appendNewline(indent).sql.append("json_transform(");
        appendNewline(indent + 1);
        if (isDocumentsExpr)
          sql.append("json{}");
        else
          appendId(JSON_COLUMN_NAME);
        sql.append(",");
        appendNewline(indent + 1);
        expressionTranslator.init(indent + 1);
        if (!inputCheck) {
          result = appendJsonTransformSet(expr, true);
        } else {
          // A simple expression is computed straight into $tmp. A non-simple one is written as its
          // own operations, and the check and assign below then read $tmp.
          if (isSimpleExpression(expr)) {
            sql.append("set '$tmp'  = PATH '");
            result = expressionTranslator.translateExpr(expr);
            sql.append("'");
          } else {
            result = expressionTranslator.translateExpr(expr);
          }

          sql.append(",");
          appendNewline(indent + 1);
          // The check fails the statement with PSH_NON_OBJECT_INPUT unless $tmp is an object, so a
          // scalar or array replacement root is refused.
          sql.append("check '$tmp.type() == \"object\"' else '");
          sql.append(MongoMessage.PSH_NON_OBJECT_INPUT.get());
          sql.append("',");
          appendNewline(indent + 1);
          sql.append("assign '$'  = PATH '$tmp'");

        }
        // Binds gathered during translation become the passing clause that resolves the $bN names
        // in the path text, so this must come after translation.
        appendPassingClause(expressionTranslator.getBindValues(), indent + 1);
        appendNewline(indent + 1);
        sql.append("type(strict)");
        appendNewline(indent).sql.append(")");
    }
    return result;
  }

  /**
   * Maps the bound value's OSON type to the type written inside treat(? as json(...)). For
   * example, a string gives scalar string and a double gives scalar binary_double, and binary
   * values marked as ids give scalar id. A type not listed here gives null.
   */
  private String getVariableType(OracleJsonValue bind) {
    switch (bind.getOracleJsonType()) {
      case ARRAY:
        return "array";
      case BINARY:
        if (bind.asJsonBinary().isId())
          return "scalar id";
        else
          return "scalar binary";
      case DATE:
        return "scalar date";
      case DECIMAL:
        return "scalar number";
      case DOUBLE:
        return "scalar binary_double";
      case FALSE:
        return "scalar boolean";
      case FLOAT:
        return "scalar binary_float";
      case INTERVALDS:
        return "scalar interval day to second";
      case INTERVALYM:
        return "scalar interval year to month";
      case NULL:
        return "scalar null";
      case OBJECT:
        return "object";
      case STRING:
        return "scalar string";
      case TIMESTAMP:
        return "scalar timestamp";
      case TIMESTAMPTZ:
        return "scalar timestamp with time zone";
      case TRUE:
        return "scalar boolean";
    }
    return null;
  }

  private void appendBindVariable(ExpressionBind exprBind) throws MongoSodaException {
    appendBindVariable(exprBind.bindValue, exprBind.bindType);
  }

  private void appendBindVariable(BsonValue value) throws MongoSodaException {
    appendBindVariable(value, BindType.JSON);
  }

  /**
   * Converts the BSON value to OSON once, while the SQL is being built, and writes a placeholder.
   * The placeholder is wrapped in treat with the value's JSON type when the release supports it
   * and the bind is a JSON one; otherwise it is a bare ?.
   */
  private void appendBindVariable(final BsonValue value, final BindType bindType) throws MongoSodaException {
    final OracleJsonValue bind = convertBsonValueToOsonValue(value, handler);

    // treat tells the database the JSON type of the placeholder; for example, a decimal gives
    // treat(? as json(scalar number)).
    if (isTreatAvailable(handler) && bindType != BindType.SQL) {
      String type = getVariableType(bind);
      sql.append("treat(? as json(").append(type).append("))");
    } else {
      sql.append("?");
    }

    this.bindValues.add(new StatementBinder() {
      public int bind(OraclePreparedStatement stmt, int index, MongoSodaHandler handler) throws SQLException {
        // Placeholders are 1-based, and index is the last one already used.
        ++index;

        // Only a string marked as a SQL bind goes through setString; every other value, including
        // a non-string marked SQL, is bound as JSON.
        if(bindType == BindType.SQL && bind.getOracleJsonType() == OracleJsonValue.OracleJsonType.STRING) {
          stmt.setString(index, ((OracleJsonString)bind).getString());
        } else {
          // 2016 is the JDBC type code of JSON
          stmt.setObject(index, bind, 2016);
        }

        return index;
      }
    });
  }

  /**
   * Binds a field or key name as a plain SQL string, as in json { ? value ... }; there is no treat
   * wrapper here.
   */
  private void appendStringBindVariable(String value) throws MongoSodaException {
    sql.append("?");
    this.bindValues.add(new StatementBinder() {
      public int bind(OraclePreparedStatement stmt, int index, MongoSodaHandler handler) throws SQLException {
        ++index;
        stmt.setString(index, value);
        return index;
      }
    });
  }

  /**
   * Builds each sub-pipeline as its own chain of blocks, following getPreceding links. The newest
   * block after each sub-pipeline is recorded. A final block from dual then builds one JSON object
   * whose keys are bound names and whose values are json_arrayagg of those blocks' DATA. A failing
   * sub-stage returns at once, and the outer addStage then rolls back the whole facet.
   */
  private AddStageResult addStageFacet(MongoStageFacet stage) throws MongoSodaException {
    List<String> queryRefs = new ArrayList<>();
    List<PipelineStage> pipelines = stage.getPipelines();
    List<String> objectNames = stage.getObjectNames();
    // Fixed before any sub-pipeline adds blocks, so every sub-pipeline starts from the block that
    // was newest when the facet began.
    int queryRef = this.queryCount; 
    for (int i = 0; i < pipelines.size(); i++) {
      PipelineStage pipeline = pipelines.get(i);
      int j = 0;
      while (pipeline != null) {
        // Only the first stage of a sub-pipeline is pinned to the facet input; without this, each
        // sub-pipeline would read the previous sub-pipeline's output.
        AddStageResult result = (j == 0) ? addStage(pipeline, queryRef): addStage(pipeline);
        if (!result.success()) {
          return result;
        }
        pipeline = pipeline.getPreceding();
        ++j;
      }
      queryRefs.add(WITHPREFIX + this.queryCount);
    }

    appendBeginQuery();
    appendNewline(1);
    sql.append("select ");
    appendHint(stage.getHint());
    appendNewline(2);
    sql.append("json_object(");
    // objectNames and the recorded blocks are paired by position.
    for (int i = 0; i < objectNames.size(); i++) {
      appendNewline(3).sql.append("key ");
      appendStringBindVariable(objectNames.get(i));
      sql.append(" value(");
      appendNewline(4);
      sql.append("select json_arrayagg(" + JSON_COLUMN_NAME + " returning json) from " + queryRefs.get(i));
      appendNewline(3).sql.append(")");
      if (i != objectNames.size() - 1) {
        sql.append(",");
      }
    }
    appendNewline(2);
    sql.append("returning json)");
    appendNewline(1);
    sql.append("from dual");
    appendEndQuery(true);

    return success();
  }

  /**
   * Adds the other collection's documents, optionally passed through a sub-pipeline, to the rows
   * of block queryRef. The other side starts either from a leading documents stage or from the
   * collection's content column. When neither exists, the sub-pipeline is skipped and the closing
   * block only copies its input.
   */
  private AddStageResult addStageUnionWith(MongoStageUnionWith stage, int queryRef) throws MongoSodaException {
    PipelineStage pipeline = stage.getPipeline();
    PipelineStage docStage = null;
    String collection = stage.getCollection();
    String currColl = handler.getCollection();
    String tableName = null;
    String contentColumn = null;
    int queryRefUnion = queryRef;
    // The handler is moved to the other collection only to learn whether it exists and to read its
    // table and content column; it is moved back to the current collection right after.
    boolean collectionExists = handler.setCollection(collection, null);
    boolean isDocStage = false;

    // A leading documents stage replaces the collection as the source, and the stages after it
    // form the rest of the sub-pipeline.
    if (pipeline != null && pipeline.getStageType() == PipelineStage.StageType.DOCUMENTS) {
      isDocStage = true;
      docStage = pipeline;
      pipeline = pipeline.getPreceding(); 
    }

    if(collectionExists) {
      tableName = handler.getDbObjectName();
      contentColumn = handler.getContentColumnName();
    } 
    handler.setCollection(currColl, null);

    if(collectionExists && !isDocStage) {
      appendBeginQuery();
      appendNewline(1);
      sql.append("select ");
      appendHint(stage.getHint());
      sql.append("\"").append(contentColumn).append("\"").append(" from ").append("\"").append(tableName).append("\"");
      appendNewline(-1);
      appendEndQuery(false);
    } else if(isDocStage) {
      setDocumentsCollection((MongoStageDocuments)docStage, true);
    }

    // Each sub-pipeline stage reads the block added just before it.
    if(collectionExists || isDocStage) {
      while(pipeline != null) {
        AddStageResult result = addStage(pipeline);
        if (!result.success()) {
          return result;
        };
        pipeline = pipeline.getPreceding();
      }
    }

    appendBeginQuery();
    appendNewline(1);
    sql.append("select ");
    appendHint(stage.getHint());
    sql.append("\"").append(JSON_COLUMN_NAME).append("\"");
    appendFromClause(1);

    // The last block of the other side is combined with block queryRef through union all.
    if (collectionExists || isDocStage) {
      appendNewline(1);
      sql.append("union all ");
      appendNewline(1);
      sql.append("select ").append("\"").append(JSON_COLUMN_NAME).append("\"").append(" from ");
      appendQueryNameAsId(queryRefUnion);
    }

    appendNewline(-1);
    appendEndQuery(false);

    return success();
  }

  /**
   * Emits one row per element of the array at the given path, selecting jt.DATA from
   * json_expand_array over q.DATA. With preserveNullAndEmptyArrays, documents whose array is
   * missing, empty or null are kept through the ignore on missing, ignore on empty and null on
   * null clauses.
   */
  private AddStageResult addStageUnwind(MongoStageUnwind stage, int queryRef) throws MongoSodaException {
    String[] path = stage.getPath();
    String includeArrayIndex = stage.getIncludeArrayIndex();

    // With includeArrayIndex, the first block also carries POSITION, which is the ordinality minus
    // 1, so the first element gets 0. A second block then writes POSITION into the named field.
    if (includeArrayIndex != null && !includeArrayIndex.isEmpty()) {
      appendBeginQuery(JSON_COLUMN_NAME, "POSITION");
      appendNewline(1).sql.append("select jt.");
      appendId(JSON_COLUMN_NAME);
      sql.append(", jt.position-1");
    } else {
      appendBeginQuery();
      appendNewline(1).sql.append("select jt.");
      appendId(JSON_COLUMN_NAME);
    }
    appendFromClause(1, queryRef);
    sql.append(", json_expand_array(q.");
    appendId(JSON_COLUMN_NAME);
    sql.append(", '");
    // Path steps are quoted and escaped, so the path a.b becomes $."a"."b"[*].
    appendPathInLiteral(path);
    sql.append("[*]'");

    if (stage.getPreserveNullAndEmptyArrays()) {
      sql.append(" ignore on missing ignore on empty null on null");
    }
    sql.append(" columns(");
    appendId(JSON_COLUMN_NAME);
    sql.append(" json path '$'");
    if (includeArrayIndex != null && !includeArrayIndex.isEmpty()) {
      sql.append(", position for ordinality");
    }
    sql.append(")) jt");
    appendEndQuery(true);

    if (includeArrayIndex != null && !includeArrayIndex.isEmpty()) {
      appendBeginQuery();
      appendNewline(1).sql.append("select json_transform(");
      appendId(JSON_COLUMN_NAME);
      // The index field name is written unquoted after '$.' inside a SQL string literal.
      // escapeSqlStringLiteral doubles single quotes and raises an error on non-ASCII characters.
      sql.append(", set '$.").append(escapeSqlStringLiteral(includeArrayIndex)).append("' = ");
      sql.append("\"POSITION\")");
      appendFromClause(1);
      appendEndQuery(true);
    }

    return success();
  }

  /**
   * Replaces each document with the expression's value. On releases with ON handlers, the value is
   * checked to be an object. The translation result is returned only after the block is closed, so
   * a failure still goes through addStage's rollback.
   */
  private AddStageResult addStageReplaceRoot(MongoStageReplaceRoot stage, int queryRef) throws MongoSodaException {
    appendBeginQuery();
    appendNewline(1);
    sql.append("select ");
    appendHint(stage.getHint());

    AddStageResult result = appendExpression(stage.getExpression(), 1, false, isOnHandlersAvailable(), false);
    appendFromClause(1, queryRef);
    appendEndQuery(true);
    return result;
  }

  /**
   * Embeds, under the as path of each input document, an array of the foreign documents that match
   * it. The foreign side is built as its own chain of blocks: first the foreign collection block,
   * then the sub-pipeline stages.
   */
  private AddStageResult addStageLookup(MongoStageLookup stage, int queryRef) throws MongoSodaException {
    final int lhs = queryRef;
    String from = stage.getFrom();
    String lhsCollection = handler.getCollection();
    // The foreign block also moves the handler to the foreign collection until it is restored
    // below.
    selectFromCollection(from, stage.getHint());

    PipelineStage pipeline = stage.getPipeline();
    while(pipeline != null) {
      AddStageResult result = addStage(pipeline);
      if (!result.success()) {
        return result;
      };
      pipeline = pipeline.getPreceding();
    }

    handler.setCollection(lhsCollection, null);
    // rhs is the last block of the foreign side; lhs is the input block, fixed before any foreign
    // block was added.
    final int rhs = this.queryCount;
    appendBeginQuery();
    appendNewline(1).sql.append("select ");
    appendHint(stage.getHint());
    sql.append("json_transform(").append(SUBQUERY_ALIAS).append(".");
    appendId(JSON_COLUMN_NAME);
    sql.append(",");
    appendNewline(2);
    sql.append("assign ");
    appendPathAsLiteral(stage.getAs());
    sql.append(" = json [");
    appendNewline(3);
    sql.append("select ");
    appendHint(stage.getJoinHint());
    sql.append("f.");
    appendId(JSON_COLUMN_NAME);
    appendNewline(3);
    sql.append("from ");
    appendQueryNameAsId(rhs);
    sql.append(" f ");
    appendNewline(3);

    String[] foreignField = stage.getForeignField();
    String[] localField = stage.getLocalField();

    // With localField, only foreign documents that satisfy the json_exists join are kept. For
    // example, localField a with foreignField b gives $?(@."a" join with $x."b"), with the foreign
    // document passed as x. Without localField, every foreign document is embedded.
    if (localField != null) {
      sql.append("where ");
      appendNewline(4);
      sql.append("json_exists(q.");
      appendId(JSON_COLUMN_NAME);
      sql.append(", '");
      sql.append("$?(@");
      appendPathIdentifiers(localField);
      sql.append(" join with $x");
      appendPathIdentifiers(foreignField);
      sql.append(")' passing f.");
      appendId(JSON_COLUMN_NAME);
      sql.append(" as ");
      appendId("x");
      sql.append(")");
    }
    appendNewline(2);
    sql.append("]");
    appendNewline(2);
    sql.append("type(strict)");
    appendNewline(1);
    sql.append(")");
    appendFromClause(1, lhs);
    appendEndQuery(true);

    return success();}

  /**
   * Applies one json_transform over DATA per document. EXCLUDE removes each listed path, plus _id
   * when requested. INCLUDE first writes the computed fields, then a single keep listing every
   * included path, plus _id unless _id is removed. SET writes every computed field. The translator
   * is reset once per stage, so temporaries and $bN binds are numbered across all fields and one
   * passing clause follows the operations.
   */
  private AddStageResult addStageProject(MongoStageProject stage, int queryRef) throws MongoSodaException {
    AddStageResult result = success();
    appendBeginQuery();
    appendNewline(1).sql.append("select ");
    appendHint(stage.getHint());
    sql.append("json_transform(");
    appendNewline(2);
    appendId(JSON_COLUMN_NAME);
    switch (stage.getMode()) {
      case EXCLUDE: {
        if (stage.removeKey()) {
          sql.append(", ");
          appendJsonTransformRemove("_id");
        }
        projectExclude(stage.getProjection(), new ArrayDeque<>(2));
        break;
      }
      case INCLUDE: {
        ArrayDeque<String> path = new ArrayDeque<>(2);
        this.expressionTranslator.init(2);
        result = projectIncludeExpressions(stage.getProjection(), path);
        if (!result.success()) return result;
        // The same path deque is reused for the keep pass.
        path.clear();
        boolean firstKeep = projectIncludeKeep(stage.getProjection(), path, true);
        if (stage.removeKey()) {
          sql.append(", ");
          appendJsonTransformRemove("_id");
        } else {
          // Adds _id to the keep list, or starts the list with it when no other path was kept.
          addKeepPath(Collections.singleton("_id"), firstKeep);
        }
        appendPassingClause(this.expressionTranslator.getBindValues(), 2);
        break;
      }
      case SET: {
        this.expressionTranslator.init(2);
        ArrayDeque<String> path = new ArrayDeque<>(2);
        result = projectSetExpressions(stage.getProjection(), path);
        if (!result.success()) return result;
        appendPassingClause(this.expressionTranslator.getBindValues(), 2);
        break;
      }
    }
    appendNewline(2);
    sql.append("type(strict)");
    appendNewline(1).sql.append(")");
    appendFromClause(1, queryRef);
    appendEndQuery(true);
    return result;
  }

  /**
   * Recurses through nested projections and adds one keep path per non-object entry, including
   * computed fields, so their values survive the keep. isFirst is threaded through so that only
   * the first path writes the keep keyword. Returns true while no path has been written yet.
   */
  private boolean projectIncludeKeep(MongoObjectExpr projection, ArrayDeque<String> path, boolean isFirst) {
    for (String key : projection.getKeys()) {
      path.addLast(key);
      MongoExpression expr = projection.getExpression(key);

      if (expr.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR) {
        isFirst = projectIncludeKeep((MongoObjectExpr) expr, path, isFirst) && isFirst;
      } else { 
        isFirst = addKeepPath(path, isFirst);
      }
      path.removeLast();
    }
    return isFirst;
  }

  /**
   * Writes a comma, the keep keyword and the path for the first path; after that, it writes a
   * comma and the path only. Returns false once anything is written.
   */
  private boolean addKeepPath(Collection<String> path, boolean isFirst) {
    if (isFirst) {
      sql.append(",");
      appendNewline(2).sql.append("keep ");
      appendNewline(3);
      appendPathAsLiteral(path);
      isFirst = false;
    } else {
      sql.append(",");
      appendNewline(3);
      appendPathAsLiteral(path);
    }
    return isFirst;
  }

  /**
   * Writes an assign for each entry that is not a boolean inclusion flag; a boolean written
   * through $literal counts as a value. Nested objects recurse with the path extended, so a
   * computed field under {a: {b: ...}} is assigned to '$."a"."b"'. On releases with ON handlers,
   * non-array values get ignore on empty, so an operation whose value is empty is skipped.
   */
  private AddStageResult projectIncludeExpressions(MongoObjectExpr projection, ArrayDeque<String> path) {
    for (String key : projection.getKeys()) {
      path.addLast(key);
      MongoExpression expr = projection.getExpression(key);
      if (expr.getExpressionType() != MongoExpression.ExpressionType.LITERAL ||
          !((MongoLiteralOp) expr).getValue().isBoolean()  || ((MongoLiteralOp) expr).isDollarLiteral()) {
        if (expr.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR) {
          AddStageResult result = projectIncludeExpressions((MongoObjectExpr) expr, path);
          if(!result.success()) return result;
        } else {
          sql.append(",");
          appendNewline(2);
          AddStageResult result = appendJsonTransformSet(expr, true, path);
          if(!result.success()) return result;
          if(isOnHandlersAvailable() && expr.getExpressionType() != MongoExpression.ExpressionType.ARRAY_EXPR) {
            sql.append(" ignore on empty");
          }
        }
      }
      path.removeLast();
    }
    return success();
  }

  /**
   * Works like the include pass, but every entry is a value. An empty object at any level throws
   * RR_EMPTY_PROJECT.
   */
  private AddStageResult projectSetExpressions(MongoObjectExpr projection, ArrayDeque<String> path) throws MongoSodaException {
    Set<String> keys = projection.getKeys();
    if (keys.size() == 0) throw MongoCmd.buildException(MongoMessage.RR_EMPTY_PROJECT);
    for (String key : keys) {
      path.addLast(key);
      MongoExpression expr = projection.getExpression(key);
      if (expr.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR) {
        AddStageResult result = projectSetExpressions((MongoObjectExpr) expr, path);
        if(!result.success()) return result;
      } else {
        sql.append(",");
        appendNewline(2);
        AddStageResult result = appendJsonTransformSet(expr, true, path);
        if(!result.success()) return result;
        if(isOnHandlersAvailable() && expr.getExpressionType() != MongoExpression.ExpressionType.ARRAY_EXPR) {
          sql.append(" ignore on empty");
        }
      }
      path.removeLast();
    }
    return success();
  }

  /**
   * Removes each leaf path. An exclusion may contain only literal leaves and nested objects;
   * anything else throws IllegalStateException.
   */
  private void projectExclude(MongoObjectExpr projection, ArrayDeque<String> path) {
    for (String key : projection.getKeys()) {
      path.addLast(key);
      MongoExpression expr = projection.getExpression(key);
      if (expr.getExpressionType() == MongoExpression.ExpressionType.LITERAL) {
        sql.append(", ");
        appendNewline(2);
        appendJsonTransformRemove(path);
      } else if (expr.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR) {
        MongoObjectExpr obj = (MongoObjectExpr) expr;
        projectExclude(obj, path);
      } else throw new IllegalStateException();

      path.removeLast();
    }
  }

  /**
   * For a simple expression, writes assign or set, then the lhs path, then = PATH followed by the
   * path text. Otherwise it translates the expression first, as its own operations, and then
   * assigns PATH '$tmp'. With no lhs steps the target path is '$', which replaces the whole
   * document.
   */
  private AddStageResult appendJsonTransformSet(MongoExpression rhs, boolean assign, String... lhs) {
    AddStageResult result = success();
    if (isSimpleExpression(rhs)) {
      sql.append(assign ? "assign " : "set ");
      appendPathAsLiteral(lhs);
      sql.append(" = PATH '");
      result = expressionTranslator.translateExpr(rhs);
      sql.append("'");
    } else {
      result = expressionTranslator.translateExpr(rhs);
      sql.append(",");
      appendNewline(2);
      sql.append(assign ? "assign " : "set ");
      appendPathAsLiteral(lhs);
      sql.append(" = PATH '$tmp'");
    }
    return result;
  }

  /**
   * The same as the varargs form, for a path held in a collection.
   */
  private AddStageResult appendJsonTransformSet(MongoExpression rhs, boolean assign, Collection<String> lhs) {
    AddStageResult result = success();
    if (isSimpleExpression(rhs)) {
      sql.append(assign ? "assign " : "set ");
      appendPathAsLiteral(lhs);
      sql.append(" = PATH '");
      result = expressionTranslator.translateExpr(rhs);
      sql.append("'");
    } else {
      result = expressionTranslator.translateExpr(rhs);
      sql.append(",");
      appendNewline(2);
      sql.append(assign ? "assign " : "set ");
      appendPathAsLiteral(lhs);
      sql.append(" = PATH '$tmp'");
    }
    return result;
  }

  private void appendJsonTransformRemove(Collection<String> path) {
    sql.append("remove ");
    appendPathAsLiteral(path);
  }

  private void appendJsonTransformRemove(String path) {
    sql.append("remove ");
    appendPathAsLiteral(path);
  }

  /**
   * Names the binds "b1", "b2" and so on in list order, matching the $b1, $b2 names that
   * translateLiteral wrote. Nothing is written when there are no binds.
   */
  private void appendPassingClause(List<ExpressionBind> exprBindValues, int indent) throws MongoSodaException {
    if (exprBindValues != null && !exprBindValues.isEmpty()) {
      appendNewline(indent);
      sql.append("passing ");
      for (int i = 0; i < exprBindValues.size(); i++) {
        if (i > 0) {
          sql.append(",");
          appendNewline(indent + 1);
        }
        appendBindVariable(exprBindValues.get(i));
        sql.append(" as \"b" + (i + 1) + "\"");
      }
    }
  }

  private static void appendEscapedChar(int cp, StringBuilder sql) {
    for (final char c : Character.toChars(cp)) {
      final String hex = Integer.toHexString(c).toUpperCase();
      sql.append("\\u");
      for (int i = 0; i < 4 - hex.length(); ++i)
        sql.append('0');
      sql.append(hex);
    }
  }

  public static void appendQuotedPathIdentifier(String value, StringBuilder sql) {
    sql.append('"');
    for (int i = 0; i < value.length(); ) {
      int cp = value.codePointAt(i);
      if (cp < 31 || cp == '"' || cp == '\'' || cp == '\\' || cp == '`' || cp > 127)
        appendEscapedChar(cp, sql);
      else
        sql.appendCodePoint(cp);
      i += Character.charCount(cp);
    }
    sql.append('"');
  }

  private void appendQuotedPathIdentifier(String value) {
    appendQuotedPathIdentifier(value, this.sql);
  }

  private void appendPathAsLiteral(String... path) {
    sql.append("'");
    appendPathInLiteral(path);
    sql.append("'");
  }

  private void appendPathAsLiteral(Collection<String> path) {
    sql.append("'");
    appendPathInLiteral(path);
    sql.append("'");
  }

  /**
   * Writes $ followed by one quoted step per element; ["a","b"] gives $."a"."b", and an empty path
   * gives $ alone.
   */
  private void appendPathInLiteral(String... path) {
    sql.append("$");
    for (String s : path) {
      sql.append(".");
      appendQuotedPathIdentifier(s);
    }
  }

  private void appendPathInLiteral(Collection<String> path) {
    sql.append("$");
    for (String s : path) {
      sql.append(".");
      appendQuotedPathIdentifier(s);
    }
  }

  /**
   * Writes the steps without a leading $, for appending to @ or $x.
   */
  private void appendPathIdentifiers(String... path) {
    for (String s : path) {
      sql.append(".");
      appendQuotedPathIdentifier(s);
    }
  }

  /**
   * Doubles single quotes for use inside a SQL string literal and raises an error on any character
   * above 127. The copy starts at the first quote, so input without quotes is returned as it is;
   * for example, a'b becomes a''b.
   */
  private String escapeSqlStringLiteral(String userInput) throws MongoSodaException {
    StringBuilder result = null;
    for (int i = 0; i < userInput.length(); ) {
      int cp = userInput.codePointAt(i);
      if (cp == '\'') {
        if (result == null) {
          result = new StringBuilder(userInput.length() + 2);
          result.append(userInput, 0, i);
        }
        result.appendCodePoint(cp);
      } else if (cp > 127)
        throw new MongoSodaException(MongoMessage.RR_NON_ASCII.get(userInput));
      if (result != null)
        result.appendCodePoint(cp);
      i += Character.charCount(cp);
    }
    return result != null ? result.toString() : userInput;
  }

  /**
   * Only NUL and the double quote are refused; any other text, spaces included, passes.
   */
  public static boolean isValidSqlQuotedIdentifier(String input) {
    for (int i = 0; i < input.length(); i++) {
      int cp = input.codePointAt(i);
      if (cp == 0 || cp == '"')
        return false;
    }
    return true;
  }

  AddStageResult validateSqlQuotedIdentifier(String input) {
    return isValidSqlQuotedIdentifier(input) ? success() : failure(MongoMessage.PSH_BAD_QUOT_ID.get());
  }

  /**
   * The treat wrapper is used on release 23 except 23.2, and on any later major; releases before
   * 23 get bare placeholders.
   */
  public boolean isTreatAvailable(MongoSodaHandler handler) {
    final int majorVersion = handler.getDbMajorVersion();
    final int minorVersion = handler.getDbMinorVersion();
    return majorVersion > 23
       || majorVersion == 23
       && minorVersion != 2;
  }

  /**
   * True before release 23 and on 23.2, where inserts supply the key column from the document's
   * _id.
   */
  public boolean isNotMaterializedColumn(MongoSodaHandler handler) {
    final int majorVersion = handler.getDbMajorVersion();
    final int minorVersion = handler.getDbMinorVersion();
    return majorVersion < 23
       || majorVersion == 23
       && minorVersion == 2;
  }

  /**
   * True from 23.4 onward and for any major above 23. It gates the ON EMPTY/ON MISSING clauses,
   * the array input checks and the END-closed CASE forms.
   */
  public boolean isOnHandlersAvailable() {
    final int majorVersion = handler.getDbMajorVersion();
    final int minorVersion = handler.getDbMinorVersion();
    return majorVersion > 23
       || majorVersion == 23
       && minorVersion >= 4;
  }

  /**
   * Converts through the handler's document conversion. A document is converted directly; any
   * other value is wrapped as field x of a one-field document and read back out.
   */
  public static OracleJsonValue convertBsonValueToOsonValue(BsonValue value, MongoSodaHandler handler) throws MongoSodaException {
    try {
      if(value.isDocument()) {
        return handler.bsonToOsonDocument(value.asDocument(), null, false).getContentAs(OracleJsonValue.class);
      }
      BsonDocument doc = new BsonDocument();
      doc.put("x",value);
      OracleJsonObject obj = handler.bsonToOsonDocument(doc, null, false).getContentAs(OracleJsonObject.class);
      return obj.get("x");
    } catch (OracleException e) {
      throw new MongoSodaException(e);
    }
  }

  /**
   * Converts the BSON filter to OSON and builds an AndORTree, in strict mode when the handler
   * reports a JSON-type collection. It writes the where clause over DATA, then any id predicate,
   * then any order by. One binder that delegates to the tree is always added, followed by one
   * binder per id key, matching the order of placeholders in the text.
   */
  public SQLStageBuilder appendWhereAndOrderBy(BsonDocument bFilter, int indent) throws MongoSodaException {

    OracleDocument odoc = handler.bsonToOsonDocument(bFilter, null, false);

    try {
      boolean strictMode = handler.isCollectionJson23();

      final AndORTree tree = AndORTree.createTree(odoc.getContentAs(JsonObject.class), strictMode, handler.isCollectionDualityViewBased());
      tree.generateJsonExists();
      if (tree.hasFilterSpec()) {
        appendNewline(indent);
        sql.append("where ");
        tree.appendFilterSpec(sql, false, JSON_COLUMN_NAME, (String)null, isTreatAvailable(handler));
      }
      bindValues.add(new StatementBinder() {
        public int bind(OraclePreparedStatement stmt, int index, MongoSodaHandler handler) throws SQLException {
          return tree.bind(stmt, index, null);
        }
      });
      bindIdValues(tree, indent);

      if (tree.hasOrderBy()) {
        appendNewline(indent);
        sql.append("order by ");
        tree.appendFilterSpecOrderBy(sql, JSON_COLUMN_NAME, (String)null);
      }

    } catch (QueryException e) {
      throw new MongoSodaException(e);
    } catch (OracleException e) {
      throw new MongoSodaException(e);
    }

    return this;
  }

  /**
   * Turns the tree's keys into "ID" in (?, ?, ...), joined with and when a where clause already
   * exists, and binds each key as a string; keys k1 and k2 give where "ID" in (?, ?).
   */
  private void bindIdValues(final AndORTree tree, int indent) {
    if (!tree.hasKeys()) { return; }

    if (tree.hasFilterSpec()) {
      sql.append(" and ");
    } else {
      appendNewline(indent);
      sql.append("where ");
    }
    appendId(ID_COLUMN_NAME);
    sql.append(" in (");
    boolean first=true;
    for (final String key : tree.getKeys()) {
      if (!first)
        sql.append(", ");
      sql.append("?");
      first=false;
      bindValues.add(new StatementBinder() {
        public int bind(OraclePreparedStatement stmt, int index, MongoSodaHandler handler) throws SQLException {
          ++index;

          stmt.setString(index, key);


          return index;
        }
      });
    }
    sql.append(")");
  }

  private void appendBeginQuery() {
    appendBeginQuery(JSON_COLUMN_NAME);
  }
  private void appendBeginQuery(String... columns) {
    appendBeginQueryName(null, columns);
  }

  /**
   * Opens block queryCount+1: with for the first block and a comma afterward, then the name ("Q"+n
   * unless one is given), the quoted column list, and as (. For example, with queryCount 2 and
   * column DATA it writes , "Q3" ("DATA") as (. Every caller must later close the block with a
   * parenthesis.
   */
  private void appendBeginQueryName(String name, String... columns) {
    if (this.queryCount == 0) {
      sql.append("with \n");
    } else {
      sql.append(", \n");
    }
    sql.append('"');
    ++this.queryCount;
    if (name == null) sql.append(WITHPREFIX).append(this.queryCount);
    else sql.append(name);
    sql.append("\"");
    sql.append(" (");
    for (int i = 0; i < columns.length; i++) {
      if (i > 0) sql.append(", ");
      appendId(columns[i]);
    }
    sql.append(") as (");
  }

  private void appendEndQuery(boolean newline) {
    appendEndQuery(newline, false);
  }

  /**
   * Closes the open block and records whether it exposes ID; every close through here overwrites
   * prevHasId.
   */
  private void appendEndQuery(boolean newline, boolean hasId) {
    if (newline) {
      sql.append("\n");
    }
    sql.append(")");
    prevHasId = hasId;
  }

  /**
   * Writes select [hint] "DATA" from "Q<query>" q, the pass-through used by limit, skip, sort and
   * match.
   */
  private void appendSelectFrom(int indent, BsonValue hint, int queryRef) throws MongoSodaException {
    appendNewline(indent).sql.append("select ");
    appendHint(hint);
    appendId(JSON_COLUMN_NAME);
    appendFromClause(indent, queryRef);
  }

  /**
   * Reads queryCount - 1, which is the previous block once the caller has opened its own.
   */
  private void appendFromClause(int indent) {
    appendFromClause(indent, this.queryCount - 1);
  }

  /**
   * For example, (1, 3) writes a newline, two spaces, then from "Q3" q; an indent of 0 or below
   * writes no newline.
   */
  private void appendFromClause(int indent, int query) {
    if (indent > 0) {
      appendNewline(indent);
    }
    sql.append("from ");
    appendQueryNameAsId(query);
    sql.append(" ").append(SUBQUERY_ALIAS);
  }

  private AddStageResult appendId(String identifier) {
    return appendId(identifier, this.sql);
  }

  /**
   * Writes the identifier in double quotes when it is valid; otherwise it writes nothing and
   * returns the failure.
   */
  public AddStageResult appendId(String identifier, StringBuilder builder) {
    AddStageResult result = validateSqlQuotedIdentifier(identifier);
    if(result.success()) {
      builder.append("\"").append(identifier).append("\"");
    }
    return result;
  }

  private void appendQueryNameAsId(int id) {
    sql.append("\"").append(WITHPREFIX).append(id).append("\"");
  }

  private void appendQueryNameAsId() {
    sql.append("\"").append(WITHPREFIX).append(this.queryCount).append("\"");
  }

  /**
   * Starts a new line indented by two spaces per level; a zero or negative indent writes the
   * newline alone. Returns this so appends can chain.
   */
  private SQLStageBuilder appendNewline(int indent) {
    sql.append("\n");
    for (int i = 0; i < indent; i++) {
      sql.append(TAB);
    }
    return this;
  }

  private boolean isSimpleExpression(MongoExpression expr) {
    return isSimpleExpression(expr, false);
  }

  private boolean isSimpleExpression(MongoExpression expr, MongoExpressionSqlTranslator.TranslationContext ctx) {
    return isSimpleExpression(expr, false, ctx);
  }

  private boolean isSimpleExpression(MongoExpression expr, boolean selfOnly) {
    return isSimpleExpression(expr, selfOnly, (MongoExpressionSqlTranslator.TranslationContext)null);
  }

  /**
   * Passes the context's predicate flag, so a child of a comparison is judged as a predicate
   * operand.
   */
  private boolean isSimpleExpression(MongoExpression expr, boolean selfOnly, MongoExpressionSqlTranslator.TranslationContext ctx) {
    return isSimpleExpression(expr, selfOnly, ctx != null ? ctx.isInPredicate : false);
  }

  /**
   * An expression is simple when it can be written as one SQL/JSON path expression inside PATH
   * '...'. Otherwise it needs json_transform operations and a temporary. A node fails first by
   * type or operator code, then by the predicate rules, then, unless selfOnly, by any child that
   * is not simple.
   */
  private boolean isSimpleExpression(MongoExpression expr, boolean selfOnly, boolean isInPredicate) {
    MongoExpression.ExpressionType type = expr.getExpressionType();

    // Once set, the predicate flag is passed down to every descendant.
    if ((isInPredicate) || type == MongoExpression.ExpressionType.BOOLEAN_OP
        || type == MongoExpression.ExpressionType.COMP_OP) {
      isInPredicate = true;
    }

    // Operators translated into several json_transform operations need their own tmp var
    if (type == MongoExpression.ExpressionType.ARRAY_OP && (
        expr.getOpType() == 0 || expr.getOpType() == 4 || expr.getOpType() == 8 || expr.getOpType() == 3
            || expr.getOpType() == 14 || expr.getOpType() == 15 || expr.getOpType() == 1
            || expr.getOpType() == 9 || expr.getOpType() == 11 || expr.getOpType() == 7
            || (isOnHandlersAvailable() && expr.getOpType() == 12)
    ) ||
      type == MongoExpression.ExpressionType.CONVERT_OP && expr.getOpType() == 1
            || type == MongoExpression.ExpressionType.COMP_OP && expr.getOpType() == 0
            || type == MongoExpression.ExpressionType.ACCUMULATE_OP
            || type == MongoExpression.ExpressionType.LET_OP
            || type == MongoExpression.ExpressionType.SET_OP
            || type == MongoExpression.ExpressionType.COND_OP
            || type == MongoExpression.ExpressionType.SWITCH_OP
            || type == MongoExpression.ExpressionType.MERGE_OBJ
            || type == MongoExpression.ExpressionType.SORT_ARRAY_OP
            || type == MongoExpression.ExpressionType.RAND_OP)
      return false;

    if (isInPredicate && !isAllowedInPredicate(expr)) {
      return false;
    }

    if (!selfOnly) {
      for (MongoExpression child : expr.getChildExpressions()) {
        if (child != null) {
          if (!isSimpleExpression(child, false, isInPredicate)) {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Inside a predicate, array and object constructors and the conversion written as string(...)
   * are not simple, so they go through a temporary.
   */
  private boolean isAllowedInPredicate(MongoExpression expr) {
    MongoExpression.ExpressionType type = expr.getExpressionType();

    return !(type == MongoExpression.ExpressionType.ARRAY_EXPR ||
        type == MongoExpression.ExpressionType.OBJ_EXPR ||
        (type == MongoExpression.ExpressionType.CONVERT_OP && expr.getOpType() == 9));
  }

  /**
   * Turns an expression tree into path text and json_transform operations appended to sql. Each
   * node gets a TranslationContext on a stack. Children that are not simple are translated first
   * into temporaries ($tmp, $tmp1, ...), and the node then refers to them by name; literals become
   * binds $b1, $b2, and so on. init resets both numberings and is called before each expression,
   * or once per projection.
   */
  private class MongoExpressionSqlTranslator {
    private List<ExpressionBind> exprBindValues;
    /**
     * Indent of the outermost context; nested contexts start from their parent's indent.
     */
    private int               topIndent;
    /**
     * Temporaries handed out since init; the next name is $tmp followed by this count, or plain
     * $tmp when the count is zero.
     */
    private int               tmpCount;
    /**
     * Innermost context first.
     */
    private Deque<TranslationContext> contextStack;

    private class TranslationContext {
      private TranslationContext parent;
      private MongoExpression expr;
      private int indent;
      /**
       * Temporary holding this node's value, when it has one.
       */
      private String tmpVar;
      /**
       * Maps a child index to the temporary that already holds that child's value.
       */
      private Map<Integer, String> childTmpVars;
      /**
       * Temporary offered to children so they write straight into it, as cond does for both
       * branches.
       */
      private String reuseTmpVar;
      /**
       * Maps a variable name to path text, such as this to @; names are looked up through the
       * parent chain.
       */
      private Map<String, String> exprVarsMap;
      /**
       * Whether literals are bound as JSON or as plain SQL values; children inherit it.
       */
      private BindType bindType;
      private boolean isInPredicate = false;

      /**
       * True when no child needed a temporary.
       */
      private boolean allChildrenSimple() {
        return childTmpVars == null || childTmpVars.isEmpty();
      }
    }

    private void init(int indent) {
      exprBindValues = new ArrayList<>();
      contextStack = new ArrayDeque<>();

      topIndent = indent;
      tmpCount = 0;
    }

    private List<ExpressionBind> getBindValues() {
      return exprBindValues;
    }

    /**
     * Pushes a context for expr. A root context starts at topIndent with JSON binds; a child
     * inherits indent, bind type and any temporary its parent offers to reuse. The predicate flag
     * is set on boolean and comparison nodes and inherited below them.
     */
    private TranslationContext createNewContext(MongoExpression expr, TranslationContext parentCtx) {
      TranslationContext newCtx = new TranslationContext();
      newCtx.parent = parentCtx;
      newCtx.expr = expr;

      if (parentCtx == null) {
        newCtx.indent = topIndent;
        newCtx.bindType = BindType.JSON;

        if (expr.getExpressionType() == MongoExpression.ExpressionType.BOOLEAN_OP
            || expr.getExpressionType() == MongoExpression.ExpressionType.COMP_OP) {
          newCtx.isInPredicate = true;
        }
      } else {
        newCtx.indent = parentCtx.indent;
        if (parentCtx.reuseTmpVar != null) {
          newCtx.tmpVar = parentCtx.reuseTmpVar;
        }
        newCtx.bindType = parentCtx.bindType;

        if (parentCtx.isInPredicate
            || expr.getExpressionType() == MongoExpression.ExpressionType.BOOLEAN_OP
            || expr.getExpressionType() == MongoExpression.ExpressionType.COMP_OP) {
          newCtx.isInPredicate = true;
        }
      }

      contextStack.addFirst(newCtx);
      return newCtx;
    }

    private TranslationContext getCurrentContext() {
      return contextStack.peekFirst();
    }

    private TranslationContext removeCurrentContext() {
      return contextStack.removeFirst();
    }

    private String reserveTmpVar(TranslationContext ctx) {
      return reserveTmpVar(ctx, false);
    }

    /**
     * Returns the context's existing temporary unless local is set. Otherwise it hands out the
     * next name and, when not local, stores it on the context; after init the names run $tmp,
     * $tmp1, $tmp2.
     */
    private String reserveTmpVar(TranslationContext ctx, boolean local) {
      if (!local && ctx.tmpVar != null) {
        return ctx.tmpVar;
      }

      String tmpVar = "$tmp";
      if (tmpCount > 0) {
        tmpVar += String.valueOf(tmpCount);
      }
      tmpCount++;

      if (!local) {
        ctx.tmpVar = tmpVar;
      }
      return tmpVar;
    }

    /**
     * Runs a translation and turns any exception into a failure result, so the stage is rolled
     * back instead of aborting the command.
     */
    private AddStageResult translateExpr(MongoExpression expr) {
      try {
        translateExprInternal(expr);
      } catch (Exception e) {
        return failure(e.getMessage());
      }
      return success();
    }

    /**
     * Pushes a context and lets doPreVisit emit the children that need temporaries. It then writes
     * the node by type, closes the PATH literal that doPreVisit may have opened, and pops the
     * context, returning it so the caller can read the node's temporary.
     */
    private TranslationContext translateExprInternal(MongoExpression expr) throws MongoSodaException {
      TranslationContext parentCtx = getCurrentContext();
      TranslationContext ctx = createNewContext(expr, parentCtx);
      boolean postVisitRequired = doPreVisit(expr, ctx);

      switch (expr.getExpressionType()) {
        case LITERAL:
          translateLiteral((MongoLiteralOp) expr, ctx);
          break;
        case PATH_EXPR:
          translatePathExpr((MongoPathExpr) expr, ctx);
          break;
        case ACCUMULATE_OP:
          translateAccumulateOp((MongoAccumulateOp) expr, ctx);
          break;
        case ARRAY_EXPR:
          translateArrayExpr((MongoArrayExpr) expr, ctx);
          break;
        case ARRAY_OP:
          translateArrayOp((MongoArrayOp) expr, ctx);
          break;
        case BOOLEAN_OP:
          translateBooleanOp((MongoBooleanOp) expr, ctx);
          break;
        case COMP_OP:
          translateCompOp((MongoCompOp) expr, ctx);
          break;
        case COND_OP:
          translateCondOp((MongoCondOp) expr, ctx);
          break;
        case CONVERT_OP:
          translateConvertOp((MongoConvertOp) expr, ctx);
          break;
        case DATE_PARTS_OP:
          translateDatePartsOp((MongoDatePartsOp) expr, ctx);
          break;
        case IF_NULL_OP:
          translateIfNullOp((MongoIfNullOp) expr, ctx);
          break;
        case LET_OP:
          translateLetOp((MongoLetOp) expr, ctx);
          break;
        case MERGE_OBJ:
          translateMergeObj((MongoMergeObjectOp) expr, ctx);
          break;
        case NUMERIC_OP:
          translateNumericOp((MongoNumericOp) expr, ctx);
          break;
        case NUMERIC_1_OP:
          translateNumeric1Op((MongoNumeric1Op) expr, ctx);
          break;
        case OBJ_EXPR:
          translateObjectExpr((MongoObjectExpr) expr, ctx);
          break;
        case OBJ_TO_ARRAY:
          translateObjectToArrayOp((MongoObjectToArrayOp) expr, ctx);
          break;
        case RAND_OP:
          translateRandOp((MongoRandOp) expr, ctx);
          break;
        case SET_OP:
          translateSetOp((MongoSetOp) expr, ctx);
          break;
        case SORT_ARRAY_OP:
          translateSortArrayOp((MongoSortArrayOp) expr, ctx);
          break;
        case STRING_OP:
          translateStringOp((MongoStringOp) expr, ctx);
          break;
        case SWITCH_OP:
          translateSwitchOp((MongoSwitchOp) expr, ctx);
          break;
        case TRIM_STRING_OP:
          translateTrimStringOp((MongoTrimStrOp) expr, ctx);
          break;
        default:
          throw exprNotSupported(expr);
      }

      if (postVisitRequired) {
        doPostVisit();
      }

      return removeCurrentContext();
    }

    /**
     * Names the operator in the message when there is one, otherwise the expression type.
     */
    private MongoSodaException exprNotSupported(MongoExpression expr) throws MongoSodaException {
      if (expr.getOp() != null) {
        return new MongoSodaException(MongoMessage.PSH_OP_NOT_SUPPORT.get(expr.getOp()));
      } else {
        return new MongoSodaException(MongoMessage.PSH_EXPR_NOT_SUPPORT.get(expr.getExpressionType()));
      }
    }

    /**
     * Each variable's value goes into its own temporary before any name is registered, so a value
     * expression cannot see its sibling variables. The in-expression is then translated with the
     * names in scope, and its value is copied into this node's temporary. For example, {vars: {x:
     * 1}} sets a temporary to $b1 and maps x to it.
     */
    private void translateLetOp(MongoLetOp letOp, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = letOp.getChildExpressions();
      String vars[] = letOp.getVarNames();
      beginOpComment("$let", false, true, ctx.indent);

      String tmpVar = reserveTmpVar(ctx);
      List<String> localTmpVars = new ArrayList<>();
      for (int i = 0; i < vars.length; i++) {
        String localTmpVar = appendChildAsNewTmpVar(children[i], i, ctx, false, true);
        localTmpVars.add(localTmpVar);
      }

      for (int i = 0; i < vars.length; i++) {
        addExprVar(vars[i], localTmpVars.get(i), ctx);
      }
      String inTmpVar = appendChildAsNewTmpVar(children[children.length - 1], children.length - 1, ctx, false, true);
      sql.append("set '").append(tmpVar).append("' = PATH '").append(inTmpVar).append("'");
      endOpComment("$let", true, false, ctx.indent);
    }

    /**
     * A null literal is written inline; every other literal becomes the next bind, so the third
     * bound literal is written $b3.
     */
    private void translateLiteral(MongoLiteralOp literalOp, TranslationContext ctx) {
      BsonValue value = literalOp.getValue();
      if (value.isNull()) {
        sql.append("null");
      } else {
        exprBindValues.add(new ExpressionBind(value, ctx.bindType));
        sql.append("$b" + exprBindValues.size());
      }
    }

    /**
     * ROOT is the document, $. CURRENT is $ unless an enclosing operator rebinds it. Any other
     * variable must be registered by an enclosing let, map, filter or reduce, or an error names it
     * as $$name. Steps are appended quoted, so $$this.a inside a reduce becomes @."a".
     */
    private void translatePathExpr(MongoPathExpr pathExpr, TranslationContext ctx) throws MongoSodaException {
      String steps[] = pathExpr.getSteps();
      String var = pathExpr.getVariable();

      switch (var) {
        case "ROOT":
          sql.append("$");
          break;
        case "CURRENT":
          String current = lookupExprVar("CURRENT", ctx);
          if (current != null) {
            sql.append(current);
          } else {
            sql.append("$");
          }
          break;
        default:
          String varValue = lookupExprVar(var, ctx);
          if (varValue == null) {
            throw new MongoSodaException(MongoMessage.RR_VAR_NOT_SUPPORTED.get("$$"+var));
          }
          sql.append(varValue);
          break;
      }

      for (int i = 0; i < steps.length; i++) {
        sql.append(".");
        appendQuotedPathIdentifier(steps[i]);
      }
    }

    /**
     * Writes the value into the node's temporary as the child's items with an item method; $sum of
     * $a gives set '$tmp' = PATH '$."a"[*].sum()'. Only sum, avg, max and min are handled.
     */
    private void translateAccumulateOp(MongoAccumulateOp accumulateOp, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = accumulateOp.getChildExpressions();
      MongoStageGroup.MongoAccumulator accumulator = accumulateOp.getAccumulator();
      String tmpVar = reserveTmpVar(ctx);

      sql.append("set '").append(tmpVar).append("' = PATH '");
      visitChild(children[0], 0, ctx);
      sql.append("[*].");

      switch (accumulator) {
        case $sum:
          sql.append("sum()");
          break;
        case $avg:
          sql.append("avg()");
          break;
        case $max:
          sql.append("max()");
          break;
        case $min:
          sql.append("min()");
          break;
        default:
          throw exprNotSupported(accumulateOp);
      }
      sql.append("'");
    }

    /**
     * Builds newArray(...) inline; inside a predicate, the array is written into a temporary
     * instead.
     */
    private void translateArrayExpr(MongoArrayExpr arrayExpr, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] values = arrayExpr.getChildExpressions();

      if (ctx.isInPredicate) {
        String tmpVar = reserveTmpVar(ctx);
        sql.append("set '").append(tmpVar).append("' = PATH '");
      }

      sql.append("newArray(");
      for (int i = 0; i < values.length; i++) {
        if (i > 0) {
          sql.append(",");
        }
        visitChild(values[i], i, ctx);
      }
      sql.append(ctx.isInPredicate ? ")'" : ")");
    }

    /**
     * Builds newObject with each quoted key followed by its value; inside a predicate, the object
     * goes into a temporary.
     */
    private void translateObjectExpr(MongoObjectExpr objExpr, TranslationContext ctx) throws MongoSodaException {
      int i = 0;
      if (ctx.isInPredicate) {
        String tmpVar = reserveTmpVar(ctx);
        sql.append("set '").append(tmpVar).append("' = PATH '");
      }
      sql.append("newObject(");
      for (Map.Entry<String, MongoExpression> entry : objExpr.getEntries()) {
        if (i > 0) {
          sql.append(",");
        }
        appendQuotedPathIdentifier(entry.getKey());
        sql.append(", ");
        visitChild(entry.getValue(), i, ctx);
        i++;
      }
      sql.append(ctx.isInPredicate ? ")'" : ")");
    }

    /**
     * Writes keyValues over the child with the field names k and v.
     */
    private void translateObjectToArrayOp(MongoObjectToArrayOp objToArrayOp, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = objToArrayOp.getChildExpressions();

      sql.append("keyValues(");
      visitChild(children[0], 0, ctx);
      sql.append(", \"k\", \"v\")");
    }

    /**
     * Handles only two operator codes, written as formatDate and parseDate. A constant format
     * string is written quoted; otherwise the format expression is written, if there is one.
     */
    private void translateDatePartsOp(MongoDatePartsOp datePartsOp, TranslationContext ctx) throws MongoSodaException {
      int opType = datePartsOp.getOpType();

      if (opType != 14 && opType != 15) {
        throw exprNotSupported(datePartsOp);
      }

      String format = datePartsOp.getFormatString();
      MongoExpression dateExpr = datePartsOp.getChildExpressions()[0];
      MongoExpression formatExpr = datePartsOp.getChildExpressions()[1];

      switch (opType) {
        case 14:
          sql.append("formatDate(");
          break;
        case 15:
          sql.append("parseDate(");
          break;
      }

      visitChild(dateExpr, 0, ctx);
      if (format != null && !format.isEmpty()) {
        sql.append(", ");
        appendQuotedPathIdentifier(format);
      } else if (formatExpr != null) {
        sql.append(", ");
        visitChild(formatExpr, 1, ctx);
      }

      sql.append(")");
    }

    private void translateIfNullOp(MongoIfNullOp ifNullOp, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = ifNullOp.getChildExpressions();

      sql.append("coalesce(");
      for (int i = 0; i < children.length; i++) {
        if (i > 0) {
          sql.append(", ");
        }
        visitChild(children[i], i, ctx);
      }
      sql.append(")");
    }

    /**
     * Five operator codes use a function form with one or two arguments. The others join operands
     * with an infix operator and parenthesize operands that are not literals or paths; for
     * example, [a, b*c] under addition gives a + (b * c).
     */
    private void translateNumericOp(MongoNumericOp numericOp, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = numericOp.getChildExpressions();
      int opType = numericOp.getOpType();

      if (opType == 4 ||
          opType == 5 ||
          opType == 7 ||
          opType == 8 ||
          opType == 9) {
        switch (opType) {
          case 4:
            sql.append("pow(");
            break;
          case 5:
            sql.append("round(");
            break;
          case 7:
            sql.append("truncate(");
            break;
          case 8:
            sql.append("log(");
            break;
          case 9:
            sql.append("atan2(");
            break;
        }
        visitChild(children[0], 0, ctx);
        if (children.length > 1 && children[1] != null) {
          sql.append(", ");
          visitChild(children[1], 1, ctx);
        }
        sql.append(")");
      } else {
        for (int i = 0; i < children.length; i++) {
          if (i > 0) {
            switch (opType) {
              case 0:
                sql.append(" + ");
                break;
              case 6:
                sql.append(" - ");
                break;
              case 3:
                sql.append(" * ");
                break;
              case 1:
                sql.append(" / ");
                break;
              case 2:
                sql.append(" % ");
                break;
              default:
                throw exprNotSupported(numericOp);
            }
          }

          visitChild(children[i], i, ctx, true);
        }
      }
    }

    /**
     * Single-argument math. The base-10 log is written log(x,10), and the two angle conversions
     * multiply by a constant; 180 degrees gives (3.14159265358979/180) * 180.
     */
    private void translateNumeric1Op(MongoNumeric1Op numeric1Op, TranslationContext ctx) throws MongoSodaException {
      MongoExpression child = numeric1Op.getChildExpressions()[0];
      boolean log10 = false;

      switch (numeric1Op.getOpType()) {
        case 0:
          sql.append("abs(");
          break;
        case 1:
          sql.append("ceiling(");
          break;
        case 2:
          sql.append("exp(");
          break;
        case 3:
          sql.append("floor(");
          break;
        case 4:
          sql.append("log(");
          break;
        case 5:
          log10 = true;
          sql.append("log(");
          break;
        case 6:
          sql.append("sqrt(");
          break;
        case 7:
          sql.append("sin(");
          break;
        case 8:
          sql.append("cos(");
          break;
        case 9:
          sql.append("tan(");
          break;
        case 10:
          sql.append("asin(");
          break;
        case 11:
          sql.append("acos(");
          break;
        case 12:
          sql.append("atan(");
          break;
        case 13:
          sql.append("sinh(");
          break;
        case 14:
          sql.append("cosh(");
          break;
        case 15:
          sql.append("tanh(");
          break;
        case 16:
          sql.append("((3.14159265358979/180) * ");
          break;
        case 17:
          sql.append("((180/3.14159265358979) * ");
          break;
        default:
          throw exprNotSupported(numeric1Op);
      }
      visitChild(child, 0, ctx);
      if (log10) {
        sql.append(",10");
      }
      sql.append(")");
    }

    /**
     * Concatenation takes any number of operands through addStrings, substr takes three operands,
     * and length counts bytes.
     */
    private void translateStringOp(MongoStringOp stringOp, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = stringOp.getChildExpressions();

      switch (stringOp.getOpType()) {
        case 0:
          for (int i = 0; i < children.length; i++) {
            if (i == 0) {
              sql.append("addStrings(");
            } else {
              sql.append(", ");
            }
            visitChild(children[i], i, ctx);
          }
          sql.append(")");
          break;
        case 7:
          sql.append("strcasecmp(");
          visitChild(children[0], 0, ctx);
          sql.append(", ");
          visitChild(children[1], 1, ctx);
          sql.append(")");
          break;
        case 10:
          sql.append("substr(");
          visitChild(children[0], 0, ctx);
          sql.append(",");
          visitChild(children[1], 1, ctx);
          sql.append(",");
          visitChild(children[2], 2, ctx);
          sql.append(")");
          break;
        case 11:
          sql.append("lower(");
          visitChild(children[0], 0, ctx);
          sql.append(")");
          break;
        case 12:
          sql.append("upper(");
          visitChild(children[0], 0, ctx);
          sql.append(")");
          break;
        case 15:
          sql.append("length(");
          visitChild(children[0], 0, ctx);
          sql.append(", \"bytes\")");
          break;
        default:
          throw exprNotSupported(stringOp);
      }
    }

    /**
     * Writes trim, ltrim or rtrim over the first operand, plus the second operand when there is
     * one.
     */
    private void translateTrimStringOp(MongoTrimStrOp trimOp, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = trimOp.getChildExpressions();

      switch (trimOp.getOpType()) {
        case 0:
          sql.append("trim(");
          break;
        case 1:
          sql.append("ltrim(");
          break;
        case 2:
          sql.append("rtrim(");
          break;
        default:
          throw exprNotSupported(trimOp);
      }

      visitChild(children[0], 0, ctx);
      if (children.length > 1) {
        sql.append(", ");
        visitChild(children[1], 1, ctx);
      }
      sql.append(")");
    }

    /**
     * Writes !, && or ||; each operand goes through appendBooleanOperand, which may compare it
     * with true.
     */
    private void translateBooleanOp(MongoBooleanOp booleanOp, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = booleanOp.getChildExpressions();

      int opType = booleanOp.getOpType();
      if (opType == 2) {
        sql.append("!");
        appendBooleanOperand(children[0], 0, ctx);
      } else if (opType == 0 || opType == 1) {
        for (int i = 0; i < children.length; i++) {
          if (i > 0) {
            sql.append(opType == 0 ? " && " : " || ");
          }
          appendBooleanOperand(children[i], i, ctx);
        }
      } else {
        throw exprNotSupported(booleanOp);
      }
    }

    /**
     * For the three-way compare, the operands are tested twice, with > and then <, and a CASE sets
     * the temporary to 1, -1 or 0. Other codes write lhs, operator, rhs inline, such as == or >=.
     * Operands already held in temporaries are referred to by name.
     */
    private void translateCompOp(MongoCompOp compOp, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = compOp.getChildExpressions();

      if (compOp.getOpType() != 0) {
        visitChild(children[0], 0, ctx);
      }

      switch (compOp.getOpType()) {
        case 0:
          beginOpComment("$cmp", false, true, ctx.indent);
          String tmpVar = reserveTmpVar(ctx);
          sql.append("case when '$?(");
          visitChild(children[0], 0, ctx);
          sql.append(" > ");
          visitChild(children[1], 1, ctx);
          sql.append(")'");
          ctx.indent++;
          appendNewline(ctx.indent).sql.append("then (set '").append(tmpVar).append("' = 1)");
          appendNewline(ctx.indent).sql.append("when '$?(");
          visitChild(children[0], 0, ctx);
          sql.append(" < ");
          visitChild(children[1], 1, ctx);
          sql.append(")'");
          appendNewline(ctx.indent).sql.append("then (set '").append(tmpVar).append("' = -1)");
          appendNewline(ctx.indent).sql.append("else (set '").append(tmpVar).append("' = 0) end");
          ctx.indent--;
          endOpComment("$cmp", true, false, ctx.indent);
          break;
        case 1:
          sql.append(" == ");
          visitChild(children[1], 1, ctx);
          break;
        case 2:
          sql.append(" > ");
          visitChild(children[1], 1, ctx);
          break;
        case 3:
          sql.append(" >= ");
          visitChild(children[1],1, ctx);
          break;
        case 4:
          sql.append(" < ");
          visitChild(children[1],1, ctx);
          break;
        case 5:
          sql.append(" <= ");
          visitChild(children[1],1, ctx);
          break;
        case 6:
          sql.append(" != ");
          visitChild(children[1],1, ctx);
          break;
        default:
          throw exprNotSupported(compOp);
      }
    }

    /**
     * One case per array operator code. Filter, map, reduce and several others emit json_transform
     * operations into a temporary; the rest produce inline path functions.
     */
    private void translateArrayOp(MongoArrayOp arrayOp, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = arrayOp.getChildExpressions();

      switch (arrayOp.getOpType()) {
        // Filter: the input goes into a temporary and an empty array is created. A nested path
        // loop binds each item to the as variable, evaluates the condition into its own temporary,
        // and appends the item when it is true; a positive limit then slices the result. With ON
        // handlers, the loop sits in the ELSE of appendArrayInputCheck and is closed here with )
        // END.
        case 0:
          beginOpComment("$filter", false, true, ctx.indent);
          MongoExpression input = children[0];
          String as = arrayOp.getName();
          // The variable is named $ plus the as name, with single quotes doubled; as item gives
          // $item.
          String asVar = escapeSqlStringLiteral("$" + as);
          addExprVar(as, asVar, ctx);
          MongoExpression cond = children[1];
          String tmpVar = reserveTmpVar(ctx);

          String inputTmpVar = appendChildAsNewTmpVar(input, 0, ctx, false, true);

          int indent;
          if (!isOnHandlersAvailable()) {
            indent = ctx.indent;
          } else {
            indent = ctx.indent + 1;
            appendArrayInputCheck("$filter", tmpVar, inputTmpVar, ctx);
            appendNewline(indent);
          }

          sql.append("set '").append(tmpVar).append("' = PATH 'newArray()',");
          appendNewline(indent).sql.append("nested path '").append(inputTmpVar).append("[*]' (");
          appendNewline(indent + 1).sql.append("set '").append(asVar).append("' = PATH '@'");

          String condTmpVar = appendChildAsNewTmpVar(cond, 1, ctx, true, true, indent + 1, null);
          sql.append("case when '@?(").append(condTmpVar).append(" == true)'");
          appendNewline(indent + 1).sql.append("then (append '").append(tmpVar).append("'= PATH '@') end");
          if (!isOnHandlersAvailable()) {
            sql.append(" )");
          } else {
            appendNewline(indent).sql.append(")");
            appendNewline(ctx.indent).sql.append(") END");
          }
          if (arrayOp.getLimit() > 0) {
            sql.append(",");
            appendNewline(ctx.indent).sql.append("set '").append(tmpVar).append("' = PATH '").append("slice(").append(tmpVar).append(", 0, ").append(arrayOp.getLimit()).append(")'");
          }
          endOpComment("$filter", true, false, ctx.indent);
          break;
        // The indexOf result compared with >= 0 gives a boolean. Before 23.4, literals here are
        // bound as plain SQL values.
        case 1:
          if (!isOnHandlersAvailable()) ctx.bindType = BindType.SQL;
          tmpVar = reserveTmpVar(ctx);
          String localTmpVar = reserveTmpVar(ctx, true);
          sql.append("set '").append(localTmpVar).append("' = PATH '").append("indexOf(");
          visitChild(children[0], 0, ctx);
          sql.append(", ");
          visitChild(children[1], 1, ctx);
          sql.append(")',");
          appendNewline(ctx.indent).sql.append("set '").append(tmpVar).append("' = PATH '").append(localTmpVar).append(" >= 0'");
          break;
        // Writes the child into the temporary with a type test appended; a path a gives set '$tmp'
        // = PATH '$."a".type() == "array"'.
        case 3:
          reserveTmpVar(ctx);
          visitChild(children[0], 0, ctx, false, true);
          sql.append(".type() == \"array\"'");
          break;
        // Map: the same loop shape as filter, appending the in-expression's value for each item.
        case 4:
          beginOpComment("$map", false, true, ctx.indent);
          input = children[0];
          as = arrayOp.getName();
          asVar = escapeSqlStringLiteral("$" + as);
          MongoExpression in = children[1];
          tmpVar = reserveTmpVar(ctx);

          inputTmpVar = appendChildAsNewTmpVar(input, 0, ctx, false, true);

          int idx;
          if(!isOnHandlersAvailable()) {
            idx = ctx.indent;
          } else {
            idx = ctx.indent + 1;
            appendArrayInputCheck("$map", tmpVar, inputTmpVar, ctx);
            appendNewline(idx);
          }

          sql.append("set '").append(tmpVar).append("' = PATH 'newArray()',");
          appendNewline(idx).sql.append("nested path '").append(inputTmpVar).append("[*]' (");
          appendNewline(idx + 1).sql.append("set '").append(asVar).append("' = PATH '@'");
          addExprVar(as, asVar, ctx);
          String inTmpVar = appendChildAsNewTmpVar(in, 1, ctx, true, true, idx + 1, null);
          sql.append("append '").append(tmpVar).append("' = PATH '").append(inTmpVar).append("'");
          if(!isOnHandlersAvailable()) {
            sql.append(")");
          } else {
            appendNewline(idx).sql.append(")");
            appendNewline(ctx.indent).sql.append(") END");
          }
          endOpComment("$map", true, false, ctx.indent);
          break;
        case 5:
          sql.append("mergeFields(");
          visitChild(children[0], 0, ctx);
          sql.append(", \"k\", \"v\")");
          break;
        // Reduce: the initial value goes into a temporary bound as $$value, and @ is bound as
        // $$this. Each item updates that temporary, field by field when in is an object literal,
        // and the final value is copied into the node's temporary.
        case 7:
          beginOpComment("$reduce", false, true, ctx.indent);
          input = children[0];
          MongoExpression initialValue = children[1];
          in = children[2];
          tmpVar = reserveTmpVar(ctx);
          inputTmpVar = appendChildAsNewTmpVar(input, 0, ctx, false, true);
          String valueTmpVar;
          if (!isOnHandlersAvailable()) {
            indent = ctx.indent;
            valueTmpVar = appendChildAsNewTmpVar(initialValue, 0, ctx, false, true);
          } else {
            indent = ctx.indent + 1;
            appendArrayInputCheck("$reduce", tmpVar, inputTmpVar, ctx);
            appendNewline(ctx.indent + 1);
            valueTmpVar = appendChildAsNewTmpVar(initialValue, 0, ctx, false, true, indent, null);
          }

          addExprVar("value", valueTmpVar, ctx);
          addExprVar("this", "@", ctx);
          sql.append("nested path '").append(inputTmpVar).append("[*]' (");
          appendNewline(indent + 1);
          if (in.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR) {
            MongoObjectExpr objExpr = (MongoObjectExpr) in;
            int i = 0;
            for (Map.Entry<String, MongoExpression> e : objExpr.getEntries()) {
              if (i > 0) {
                sql.append(",");
                appendNewline(indent + 1);
              }
              i++;
              if (isSimpleExpression(e.getValue(), ctx)) {
                sql.append("set '").append(valueTmpVar).append(".");
                appendQuotedPathIdentifier(e.getKey());
                sql.append("' = ");
                appendChildAsPath(e.getValue());
              } else {
                inTmpVar = appendChildAsNewTmpVar(e.getValue(), 2, ctx, true, false, true, indent + 1, null);
                sql.append("set '").append(valueTmpVar).append(".");
                appendQuotedPathIdentifier(e.getKey());
                sql.append("' = PATH '").append(inTmpVar).append("'");
              }
            }
          } else if (isSimpleExpression(in, ctx)) {
            sql.append("set '").append(valueTmpVar).append("' = ");
            appendChildAsPath(in);
          } else {
            inTmpVar = appendChildAsNewTmpVar(in, 2, ctx, true, false, true, indent + 1, null);
            sql.append("set '").append(valueTmpVar).append("' = PATH '").append(inTmpVar).append("'");
          }
          appendNewline(indent).sql.append("),");
          appendNewline(indent).sql.append("set '").append(tmpVar).append("' = PATH '").append(valueTmpVar).append("'");
          if(isOnHandlersAvailable()) {
            appendNewline(ctx.indent).sql.append(") END");
          }
         endOpComment("$reduce", true, false, ctx.indent);
         break;
        // Copies the input into the temporary, then applies sort with reverse to it in place.
        case 8:
          tmpVar = reserveTmpVar(ctx);
          sql.append("set '").append(tmpVar).append("' = ");
          appendChildAsPath(children[0], 0, ctx);
          sql.append(",");
          appendNewline(ctx.indent).sql.append("sort ").append("'").append(tmpVar).append(isOnHandlersAvailable() ? "' reverse null on missing ignore on empty" : "' reverse");
          break;
        // Array size. With ON handlers, the input is copied first and checked to be an array
        // before .size() is taken.
        case 9:
          tmpVar = reserveTmpVar(ctx);

          visitChild(children[0], 0, ctx, false, true);
          if (!isOnHandlersAvailable()) {
            sql.append(".size()'");
          } else {
            sql.append("',");
            appendNewline(ctx.indent);
            appendArrayInputCheck("$size", tmpVar, ctx);
            sql.append("set '").append(tmpVar).append("' = PATH '").append(tmpVar).append(".size()'");
          }
          break;
        // With two operands, the second is the count, written after a null start position.
        case 10:
          sql.append("slice(");
          visitChild(children[0], 0, ctx);
          sql.append(", ");
          if (children.length == 2) {
            sql.append("null, ");
            visitChild(children[1], 1, ctx);
          } else {
            visitChild(children[1], 1, ctx);
            sql.append(", ");
            visitChild(children[2], 2, ctx);
          }
          sql.append(")");
          break;
        // With defaults, every input is padded to the longest input's length with its own default
        // element (index i of the defaults array), each into a let temporary. rotateArrays, or
        // pivotArrays when longest is set, then combines the inputs or their padded copies.
        case 11:
          boolean isLongest = arrayOp.isLongest();
          MongoExpression defaultsExpr = arrayOp.getDefaults();
          tmpVar = reserveTmpVar(ctx);
          List<String> arrayTmpVars = new ArrayList<>();

          if (defaultsExpr != null) {
            beginOpComment("$zip", false, true, ctx.indent);
            String sizeTmpVar = reserveTmpVar(ctx, true);
            String defaultsTmpVar = appendChildAsNewTmpVar(defaultsExpr, -1, ctx, false, true);

            sql.append("set '").append(sizeTmpVar).append("' = PATH 'greatest(");
            for (int i = 0; i < children.length; i++) {
              if (i > 0) {
                sql.append(", ");
              }
              visitChild(children[i], i, ctx);
              sql.append(".size()");
            }
            sql.append(")'");
            for (int i = 0; i < children.length; i++) {
              sql.append(",");
              appendNewline(ctx.indent);
              String arrTmpVar = reserveTmpVar(ctx, true);
              arrayTmpVars.add(arrTmpVar);
              sql.append("let '").append(arrTmpVar).append("' = PATH 'padArray(");
              visitChild(children[i], i, ctx);
              sql.append(", ").append(sizeTmpVar).append(", ");
              sql.append(defaultsTmpVar).append("[").append(i).append("])'");
            }
            sql.append(",");
            appendNewline(ctx.indent);
          }
          sql.append("set '").append(tmpVar).append("' = PATH '");
          for (int i = 0; i < children.length; i++) {
            if (i == 0) {
              sql.append(isLongest ? "pivotArrays(" : "rotateArrays(");
            } else {
              sql.append(", ");
            }
            if (defaultsExpr == null) {
              visitChild(children[i], i, ctx);
            } else {
              sql.append(arrayTmpVars.get(i));
            }
          }
          sql.append(")'");
          if (defaultsExpr != null) {
            endOpComment("$zip", true, false, ctx.indent);
          }
          break;
        // With ON handlers, the element goes into a temporary with ignore on empty; before that it
        // is written inline.
        case 12:
            if(!isOnHandlersAvailable()) {
              sql.append("elementAt(");
            } else {
              tmpVar = reserveTmpVar(ctx);
              sql.append("set '").append(tmpVar).append("' = PATH '").append("elementAt(");
            }
            visitChild(children[0], 0, ctx);
            sql.append(", ");
            visitChild(children[1], 1, ctx);
            sql.append(!isOnHandlersAvailable() ? ")" : ")' ignore on empty");
            break;
        // No operands give an empty array.
        case 13:
          if (children.length == 0) {
            sql.append("newArray()");
          } else {
            for (int i = 0; i < children.length; i++) {
              if (i == 0) {
                sql.append("concatArrays(");
              } else {
                sql.append(", ");
              }
              visitChild(children[i], i, ctx);
            }
            sql.append(")");
          }
          break;
        // First element: [0] before 23.4, elementAt(x, 0) with ignore on empty after.
        case 14:
          tmpVar = reserveTmpVar(ctx);
          if(!isOnHandlersAvailable()) {
            visitChild(children[0], 0, ctx, false, true);
            sql.append("[0]'");
          } else {
            sql.append("set '").append(tmpVar).append("' = PATH '").append("elementAt(");
            visitChild(children[0], 0, ctx);
            sql.append(", 0)' ignore on empty");
          }
          break;
        // Last element: [last] before 23.4, elementAt(x, -1) with ignore on empty after.
        case 15:
          tmpVar = reserveTmpVar(ctx);
          if(!isOnHandlersAvailable()) {
            visitChild(children[0], 0, ctx, false, true);
            sql.append("[last]'");
          } else {
            sql.append("set '").append(tmpVar).append("' = PATH '").append("elementAt(");
            visitChild(children[0], 0, ctx);
            sql.append(", -1)' ignore on empty");
          }
          break;
        case 16:
          sql.append("sliceFirst(");
          visitChild(children[0], 0, ctx);
          sql.append(", ");
          visitChild(children[1], 1, ctx);
          sql.append(")");
          break;
        case 17:
          sql.append("sliceLast(");
          visitChild(children[0], 0, ctx);
          sql.append(", ");
          visitChild(children[1], 1, ctx);
          sql.append(")");
          break;
        default:
          throw exprNotSupported(arrayOp);
      }
    }

    /**
     * Puts a value from dbms_random into the node's temporary.
     */
    private void translateRandOp(MongoRandOp randOp, TranslationContext ctx) throws MongoSodaException {
      String tmpVar = reserveTmpVar(ctx);
      sql.append("set '").append(tmpVar).append("' = dbms_random.value()");
    }

    /**
     * Handles only one set operator. With one operand, the temporary starts as an empty array and
     * a union operation adds the operand's items; with several operands, unionArrays combines
     * them.
     */
    private void translateSetOp(MongoSetOp setOp, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = setOp.getChildExpressions();
      String tmpVar;

      switch(setOp.getOpType()) {
        case 6:
          tmpVar = reserveTmpVar(ctx);
          sql.append("set '").append(tmpVar).append("' = PATH ");

          if (children.length == 1) {
            sql.append("'newArray()'");
            sql.append(",");
            appendNewline(ctx.indent);
            visitChild(children[0], 0, ctx, false, true, "union");
            sql.append("[*]'");
          } else {
            sql.append("'unionArrays(");
            for (int i = 0; i < children.length; i++) {
              if (i > 0) sql.append(", ");
              visitChild(children[i], i, ctx);
            }
            sql.append(")'");
          }
          break;
        default:
          throw exprNotSupported(setOp);
      }
    }

    /**
     * A literal or path condition is written as a bare path; other conditions go inside an @?( )
     * filter test. The then branch is written into a temporary, the context's own when it has one,
     * and the else branch reuses the then branch's temporary, so both branches leave the value in
     * the same place.
     */
    private void translateCondOp(MongoCondOp condOp, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = condOp.getChildExpressions();
      MongoExpression.ExpressionType type = children[0].getExpressionType();
      boolean toBoolean = type == MongoExpression.ExpressionType.LITERAL
          || type == MongoExpression.ExpressionType.PATH_EXPR;
      sql.append(toBoolean ? "case when '" : "case when '@?(");
      appendBooleanOperand(children[0], 0, ctx, false);
      sql.append(toBoolean ? "'" : ")'");
      appendNewline(ctx.indent).sql.append("then (");
      ctx.indent++;
      // Passing ctx.tmpVar as the temporary to reuse lets the then branch write into this node's
      // temporary when one is already set.
      String thenTmpVar = appendChildAsNewTmpVar(children[1], 1, ctx, false, false, -1, ctx.tmpVar);
      sql.append(")");
      if(ctx.tmpVar == null ) {
        ctx.tmpVar = thenTmpVar;
      }
      if (children.length > 2) {
        appendNewline(ctx.indent - 1).sql.append("else (");
        appendChildAsNewTmpVar(children[2], 2, ctx, false, false, -1, thenTmpVar);
        sql.append(")");
      }
      sql.append(" end");
      ctx.indent--;
    }

    private void translateSwitchOp(MongoSwitchOp switchOp, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = switchOp.getChildExpressions();
      MongoExpression defaultExpr = switchOp.getDefault();
      String tmpVar = reserveTmpVar(ctx);
      beginOpComment("$switch", false, true, ctx.indent);
      // The children are pairs of case and then, followed by the default, if any, in the last slot.
      for (int i = 0; i < children.length - 1; i += 2) {
        sql.append((i == 0) ? "case when '" : "     when '");
        visitChild(children[i], i, ctx);
        // Case expressions that needed a temporary were computed in the pre-pass and are referred
        // to by name, so they must be compared with true explicitly.
        if (ctx.childTmpVars.get(i) != null) {
          sql.append(" == true");
        }
        sql.append("'");
        appendNewline(ctx.indent).sql.append("     then (set '").append(tmpVar).append("' = ");
        appendChildAsPath(children[i + 1], i + 1, ctx);
        sql.append(")");
        appendNewline(ctx.indent);
      }
      if (defaultExpr != null) {
        sql.append("else (set '").append(tmpVar).append("' = ");
        appendChildAsPath(defaultExpr, children.length - 1, ctx);
        sql.append(") end");
      } else {
        sql.append("end");
      }
      endOpComment("$switch", true, false, ctx.indent);
    }

    /**
     * Code 1 copies the value, then replaces it with true or false depending on whether its type
     * is number, double or float. Code 9 wraps the value in string(), going through a temporary
     * inside predicates.
     */
    private void translateConvertOp(MongoConvertOp convertOp, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = convertOp.getChildExpressions();

      switch (convertOp.getOpType()) {
        case 1:
          String tmpVar = reserveTmpVar(ctx);
          sql.append("set '").append(tmpVar).append("' = ");
          appendChildAsPath(children[0], 0, ctx);
          sql.append(",");
          appendNewline(ctx.indent);
          sql.append("case when '$?(").append(tmpVar).append(".type() in (\"number\", \"double\", \"float\"))'");
          appendNewline(ctx.indent).sql.append("then (set '").append(tmpVar)
              .append(isOnHandlersAvailable() ? "' = PATH 'true')" : "' = json_scalar(true))");
          appendNewline(ctx.indent).sql.append("else (set '").append(tmpVar)
              .append(isOnHandlersAvailable() ? "' = PATH 'false') end" : "' = json_scalar(false)) end");
          break;
        case 9:
          if (ctx.isInPredicate) {
            tmpVar = reserveTmpVar(ctx);
            sql.append("set '").append(tmpVar).append("' = PATH '");
          }
          sql.append("string(");
          visitChild(children[0], 0, ctx);
          sql.append(ctx.isInPredicate ? ")'" : ")");
          break;
        default:
          throw exprNotSupported(convertOp);
      }
    }

    /**
     * Starts from an empty object and merges each operand in order; ignore on empty skips an
     * operand with no value.
     */
    private void translateMergeObj(MongoMergeObjectOp mergeObj, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = mergeObj.getChildExpressions();
      String tmpVar = reserveTmpVar(ctx);
      sql.append("set '").append(tmpVar).append("' = PATH 'newObject()'");
      for (int i = 0; i < children.length; i++) {
        sql.append(",");
        appendNewline(ctx.indent).sql.append("merge '").append(tmpVar).append("' = ");
        appendChildAsPath(children[i], i, ctx);
        sql.append(" ignore on empty");
      }
    }

    /**
     * Copies the array, then sorts it in place. A numeric sortBy gives asc when it is positive,
     * otherwise desc. A document gives order by with one path per field; {a: 1, b: -1} gives order
     * by '$.a' asc, '$.b' desc, with single quotes in a key doubled.
     */
    private void translateSortArrayOp(MongoSortArrayOp sortArrayOp, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = sortArrayOp.getChildExpressions();
      BsonValue sortBy = sortArrayOp.getSortBy();
      String tmpVar = reserveTmpVar(ctx);

      sql.append("set '").append(tmpVar).append("' = ");
      appendChildAsPath(children[0], 0, ctx);
      sql.append(",");
      appendNewline(ctx.indent);
      sql.append("sort '").append(tmpVar).append("' ");
      if (sortBy.isNumber()) {
        sql.append(sortBy.asNumber().intValue() > 0 ? "asc" : "desc");
      } else {
        sql.append("order by ");
        Set<Map.Entry<String, BsonValue>> sortEntries = sortBy.asDocument().entrySet();
        boolean first = true;
        for (Map.Entry<String, BsonValue> entry : sortEntries) {
          String key = entry.getKey();
          boolean ascending = entry.getValue().asNumber().intValue() > 0;
          if (first) {
            first = false;
          } else {
            sql.append(", ");
          }
          sql.append("'$.").append(key.replace("'", "''")).append(ascending ? "' asc" : "' desc");
        }
      }
      if (isOnHandlersAvailable()) {
        sql.append(" null on missing ignore on empty");
      }
    }

    /**
     * Emits a check that fails with PSH_OP_NON_ARRAY_INPUT, then a CASE that sets the temporary to
     * null when the input is null or missing, then opens ELSE (. The caller writes the operator
     * inside that ELSE and must close it with ) END.
     */
    private void appendArrayInputCheck(String opName, String tmpVar, String inputTmpVar, TranslationContext ctx) {
      sql.append("check 'nvl(unwrap(").append(inputTmpVar).append("), true)' else '");
      sql.append(MongoMessage.PSH_OP_NON_ARRAY_INPUT.get(opName));
      sql.append("',");
      appendNewline(ctx.indent);
      sql.append("CASE WHEN '").append(inputTmpVar).append(" == null || !exists(").append(inputTmpVar).append(".asis())'");
      appendNewline(ctx.indent);
      sql.append("THEN ( set '").append(tmpVar).append("' = path 'null')");
      appendNewline(ctx.indent);
      sql.append("ELSE (");
    }

    /**
     * Checks that the temporary's type is array and fails with the operator's message otherwise;
     * no CASE is opened.
     */
    private void appendArrayInputCheck(String opName, String tmpVar, TranslationContext ctx) {
      sql.append("check '").append(tmpVar).append(".type() == \"array\"' else '");
      sql.append(MongoMessage.PSH_OP_NON_ARRAY_INPUT.get(opName));
      sql.append("',");
      appendNewline(ctx.indent);
    }


    private void visitChild(MongoExpression child, int childIdx, TranslationContext ctx) throws MongoSodaException {
      visitChild(child, childIdx, ctx, false);
    }

    private void visitChild(MongoExpression child, int childIdx, TranslationContext ctx, boolean parentheses) throws MongoSodaException {
      visitChild(child, childIdx, ctx, parentheses, false);
    }

    private void visitChild(MongoExpression child, int childIdx, TranslationContext ctx, boolean parentheses, boolean forceTmpVar) throws MongoSodaException {
      visitChild(child, childIdx, ctx, parentheses, forceTmpVar, null);
    }

    /**
     * Writes a child's value. A child already held in a temporary is written by name. With
     * forceTmpVar, a literal or path child is written straight into the node's temporary, with
     * jtOp such as union replacing set. Any other child is first computed into a new local
     * temporary, which is then copied into the node's temporary.
     */
    private void visitChild(MongoExpression child, int childIdx, TranslationContext ctx, boolean parentheses, boolean forceTmpVar, String jtOp) throws MongoSodaException {
      // setChildrenTmpVars creates this map during the pre-pass, so it exists for every context
      // that has gone through translateExprInternal.
      String childTmpVar = ctx.childTmpVars.get(childIdx);
      if (childTmpVar != null) {
        if (forceTmpVar) {
          sql.append("set '").append(ctx.tmpVar).append("' = PATH '");
        }
        sql.append(childTmpVar);
      } else {
        if (forceTmpVar) {
          if (child.getExpressionType() == MongoExpression.ExpressionType.LITERAL ||
              child.getExpressionType() == MongoExpression.ExpressionType.PATH_EXPR) {
            sql.append((jtOp != null) ? jtOp : "set").append(" '").append(ctx.tmpVar).append("' = PATH '");
          } else {
            childTmpVar = reserveTmpVar(ctx, true);
            ctx.childTmpVars.put(childIdx, childTmpVar);
            sql.append("set '").append(childTmpVar).append("' = PATH '");
          }
        }
        if (parentheses && (child.getExpressionType() != MongoExpression.ExpressionType.LITERAL &&
            child.getExpressionType() != MongoExpression.ExpressionType.PATH_EXPR)) {
          sql.append("(");
        }

        translateExprInternal(child);
        if (parentheses && (child.getExpressionType() != MongoExpression.ExpressionType.LITERAL &&
            child.getExpressionType() != MongoExpression.ExpressionType.PATH_EXPR)) {
          sql.append(")");
        }

        if (forceTmpVar && (child.getExpressionType() != MongoExpression.ExpressionType.LITERAL &&
            child.getExpressionType() != MongoExpression.ExpressionType.PATH_EXPR)) {
          sql.append("',");
          appendNewline(ctx.indent);
          sql.append((jtOp != null) ? jtOp : "set").append(" '").append(ctx.tmpVar).append("' = PATH '").append(childTmpVar);
        }
      }

    }

    /**
     * Pre-pass for doPreVisit: each child that is not simple is translated in full before its
     * parent, and its temporary is recorded by index. The first such child makes the parent
     * reserve its own temporary first, so the parent's name is lower than its children's names.
     * Filter, map, reduce, let and the branches of cond manage their children themselves, so the
     * pass returns as soon as it reaches them.
     */
    private void setChildrenTmpVars(MongoExpression[] children, TranslationContext parentCtx) throws MongoSodaException {
      if (parentCtx.childTmpVars == null) {
        parentCtx.childTmpVars = new HashMap<>();
      }

      boolean first = true;
      MongoExpression parent = parentCtx.expr;

      for (int i = 0; i < children.length; i++) {
        MongoExpression child = children[i];
        if (child != null) {

          if (hasNestedPath(parent) || isCondOp(parent) && i > 0 || isLetOp(parent)) {
            /* Disables tmp vars for the following operations:
                $filter, $map, $reduce, $cond, $let
            */
            return;
          }
          if (!isSimpleExpression(child, false, parentCtx.isInPredicate)) {
            if (first) {
              first = false;
              reserveTmpVar(parentCtx);
            } else {
              sql.append(",");
              appendNewline(parentCtx.indent);
            }

            TranslationContext childCtx = translateExprInternal(child);
            parentCtx.childTmpVars.put(i, childCtx.tmpVar);
          }
        }
      }
    }

    private String appendChildAsNewTmpVar(MongoExpression child, int childIdx, TranslationContext parentCtx, boolean newlineBefore, boolean newLineAfter) throws MongoSodaException {
      return appendChildAsNewTmpVar(child, childIdx, parentCtx, newlineBefore, newLineAfter, -1, null);
    }

    private String appendChildAsNewTmpVar(MongoExpression child, int childIdx, TranslationContext parentCtx, boolean newlineBefore, boolean newLineAfter, int indentOverride, String reuseTmpVar) throws MongoSodaException {
      return appendChildAsNewTmpVar(child, childIdx, parentCtx, false, newlineBefore, newLineAfter, indentOverride, reuseTmpVar);
    }


    /**
     * Puts a child's value into a temporary and returns the temporary's name. A simple child is
     * assigned with set ... = PATH, into reuseTmpVar or a new local temporary; any other child is
     * translated in full and its own temporary is returned. The child index is recorded unless it
     * is negative. indentOverride replaces the parent's indent and is put back with the trailing
     * separator when newLineAfter is set.
     */
    private String appendChildAsNewTmpVar(MongoExpression child, int childIdx, TranslationContext parentCtx, boolean forceNonSimple, boolean newlineBefore, boolean newLineAfter, int indentOverride, String reuseTmpVar) throws MongoSodaException {
      String result;
      int originalIndent = -1;

      if (indentOverride >= 0) {
        originalIndent = parentCtx.indent;
        parentCtx.indent = indentOverride;
      }

      if (newlineBefore) {
        sql.append(",");
        appendNewline(parentCtx.indent);
      }

      // Only the first reuse request is kept, so later children under this parent write into the
      // same temporary.
      if (reuseTmpVar != null && parentCtx.reuseTmpVar == null) {
        parentCtx.reuseTmpVar = reuseTmpVar;
      }

      if (!forceNonSimple && isSimpleExpression(child, false, parentCtx.isInPredicate)) {
        String childTmpVar = (reuseTmpVar != null) ? reuseTmpVar : reserveTmpVar(parentCtx, true);
        sql.append("set '").append(childTmpVar).append("' = ");
        appendChildAsPath(child);

        if (childIdx >= 0) {
          parentCtx.childTmpVars.put(childIdx, childTmpVar);
        }
        result = childTmpVar;
      } else {
        if (parentCtx.childTmpVars == null) {
          parentCtx.childTmpVars = new HashMap<>();
        }

        TranslationContext childCtx = translateExprInternal(child);
        if (childIdx >= 0) {
          parentCtx.childTmpVars.put(childIdx, childCtx.tmpVar);
        }
        result = childCtx.tmpVar;
      }

      if (newLineAfter) {
        sql.append(",");
        appendNewline(parentCtx.indent);
        if (indentOverride >= 0) {
          parentCtx.indent = originalIndent;
        }
      }
      return result;
    }

    private void appendBooleanOperand(MongoExpression child, int childIdx, TranslationContext ctx) throws MongoSodaException {
      appendBooleanOperand(child, childIdx, ctx, true);
    }

    /**
     * On releases with ON handlers, or when the child has no temporary, an operand that is not a
     * literal or path is written as it is. A literal, a path, or (on those releases) a temporary
     * is wrapped as toBoolean(x, "lax") == true. Before 23.4, a temporary is compared with true
     * directly.
     */
    private void appendBooleanOperand(MongoExpression child, int childIdx, TranslationContext ctx, boolean parentheses) throws MongoSodaException {
      if (isOnHandlersAvailable() || ctx.childTmpVars.get(childIdx) == null) {
        if (ctx.childTmpVars.get(childIdx) == null &&
            (child.getExpressionType() != MongoExpression.ExpressionType.LITERAL &&
                child.getExpressionType() != MongoExpression.ExpressionType.PATH_EXPR)) {
          visitChild(child, childIdx, ctx, parentheses);
        } else { // use toBoolean function
          if (parentheses) sql.append("(");
          sql.append("toBoolean(");
          visitChild(child, childIdx, ctx, parentheses);
          sql.append(", \"lax\") == true");
          if (parentheses) sql.append(")");
        }
      } else { // compare tmpVar with 'true'
        if (parentheses) sql.append("(");
        visitChild(child, childIdx, ctx);
        sql.append(" == true");
        if (parentheses) sql.append(")");
      }
    }

    /**
     * Runs the child pre-pass. When any child landed in a temporary and the node itself is simple,
     * it opens set '<tmp>' = PATH ' so that the node's path text, which now names those
     * temporaries, becomes an operation of its own. Returns whether that literal was opened, for
     * doPostVisit to close.
     */
    private boolean doPreVisit(MongoExpression expr, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = expr.getChildExpressions();
      setChildrenTmpVars(children, ctx);

      boolean postVisitRequired = false;

      if (!ctx.allChildrenSimple()) { // at least one child was translated into a tmp var
        sql.append(",");
        appendNewline(ctx.indent);

        /* The expression itself is simple: it is assigned to its tmp var
           as a path expression over the children's tmp vars */
        if (isSimpleExpression(expr, true, ctx)) {
          postVisitRequired = true;
          sql.append("set '").append(ctx.tmpVar).append("' = PATH '");
        }
      }
      return postVisitRequired;
    }

    private void doPostVisit() {
      sql.append("'");
    }

    private void appendChildAsPath(MongoExpression child) throws MongoSodaException{
      appendChildAsPath(child, -1, null);
    }

    /**
     * Writes PATH around the child. With a context, the child may be read from a temporary;
     * without one, it is translated directly.
     */
    private void appendChildAsPath(MongoExpression child, int childIdx, TranslationContext ctx) throws MongoSodaException {
      sql.append("PATH '");
      if (ctx != null) {
        visitChild(child, childIdx, ctx);
      } else {
        translateExprInternal(child);
      }
      sql.append("'");
    }

    /**
     * Searches the context and then its parents, so the innermost binding of a name wins.
     */
    private String lookupExprVar(String name, TranslationContext ctx) {
      if (ctx != null) {
        do {
          if (ctx.exprVarsMap != null) {
            String value = ctx.exprVarsMap.get(name);
            if (value != null) return value;
          }
          ctx = ctx.parent;
        } while (ctx != null);
      }
      return null;
    }

    /**
     * Registers a name on the given context. Lookups walk up the parent chain, so every descendant
     * of that context sees the name.
     */
    private void addExprVar(String name, String value, TranslationContext ctx) {
      if (ctx != null) {
        if (ctx.exprVarsMap == null) {
          ctx.exprVarsMap = new HashMap<>();
        }
        ctx.exprVarsMap.put(name, value);
      }
    }

    /**
     * Writes SQL comments that mark where the expanded operations of one operator begin and end in
     * the generated text.
     */
    private void beginOpComment(String opName, boolean newLineBefore, boolean newLineAfter, int indent) {
      if (newLineBefore) {
        appendNewline(indent);
      }
      sql.append("/* begin " + opName + " */");
      if (newLineAfter) {
        appendNewline(indent);
      }
    }

    private void endOpComment(String opName, boolean newLineBefore, boolean newLineAfter, int indent) {
      if (newLineBefore) {
        appendNewline(indent);
      }
      sql.append("/* end " + opName + " */");
      if (newLineAfter) {
        appendNewline(indent);
      }
    }

    /**
     * These three operators loop with nested path and bind their own variables, so the pre-pass
     * leaves their children alone.
     */
    private boolean hasNestedPath(MongoExpression expr) {
      return isMapOp(expr) ||
             isFilterOp(expr) ||
             isReduceOp(expr) ;
    }

    private boolean isMapOp(MongoExpression expr) {
      return expr != null &&
       expr.getExpressionType() == MongoExpression.ExpressionType.ARRAY_OP &&
       expr.getOpType() == 4;
    }
    private boolean isFilterOp(MongoExpression expr) {
      return expr != null &&
          expr.getExpressionType() == MongoExpression.ExpressionType.ARRAY_OP &&
          expr.getOpType() == 0;
    }
    private boolean isReduceOp(MongoExpression expr) {
      return expr != null &&
          expr.getExpressionType() == MongoExpression.ExpressionType.ARRAY_OP &&
          expr.getOpType() == 7;
    }

    private boolean isCondOp(MongoExpression expr) {
      return expr != null &&
          expr.getExpressionType() == MongoExpression.ExpressionType.COND_OP;
    }

    private boolean isLetOp(MongoExpression expr) {
      return expr != null &&
          expr.getExpressionType() == MongoExpression.ExpressionType.LET_OP;
    }
  }
}
