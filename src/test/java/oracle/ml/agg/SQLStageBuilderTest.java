/*
 * Translates aggregation pipelines, given as JSON text, into SQL over a collection named orders in
 * an emulated in-memory database, then checks fragments of the SQL and the bind values. Before
 * each test a new emulated connection is opened, the collection is created, and a MongoSodaHandler
 * is wired to it. builder links the stages and adds them to SQLStageBuilder in pipeline order.
 * Only one test executes a statement, binding the builder's values to check the order in which
 * they are bound.
 */
package oracle.ml.agg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.ml.MongoCmdAggregate;
import oracle.ml.MongoConfiguration;
import oracle.ml.MongoContext;
import oracle.ml.MongoSharedServices;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;
import oracle.ml.MongoStats;
import oracle.soda.rdbms.impl.OracleDatabaseImpl;

/**
 * Aggregation pipelines turned into SQL on a collection, the stages chained as the aggregate
 * command chains them; the SQL is built, not run.
 */
class SQLStageBuilderTest {

    private OracleConnection conn;
    private MongoContext ctx;
    private MongoSodaHandler handler;

    @BeforeEach
    void openCollection() throws Exception {
        conn = OracleEmulator.connect("jdbc:emulator:aggsql", "SODA", "soda");
        new OracleDatabaseImpl(conn, null, null, null, false).createCollection("orders");
        MongoSharedServices services = new MongoSharedServices(new MongoConfiguration(new Properties()), null, null, null);
        ctx = new MongoContext(services, new MongoStats(0));
        ctx.getSodaManager().setDatabaseInfo(null, new int[] {23, 4}, null, 0);
        handler = new MongoSodaHandler(services, null, ctx.getSodaManager(), "soda");
        // The handler set up here is the one each binder receives when the values are bound into a
        // statement.
        handler.setDatabase(null, conn);
    }

    @AfterEach
    void close() throws Exception {
        // Each test opened its own connection, so it is closed after every test.
        conn.close();
    }

    @Test
    void matchAndGroupBecomeOneQuery() throws Exception {
        SQLStageBuilder builder = builder("[{$match: {status: 'A', qty: {$gt: 5}}},"
            + " {$group: {_id: '$cust', total: {$sum: '$amount'}}}]");
        // The two match conditions merge into one JSON_EXISTS path with binds B0 and B1. The group
        // key is read from cust with json_query, and the sum becomes a case expression. The query
        // ends by selecting DATA from Q4, the last of the chained subqueries.
        String sql = builder.build().getSql();
        assertTrue(sql.contains("(select \"ID\", \"JSON_DOCUMENT\" from \"orders\")"), sql);
        assertTrue(sql.contains("JSON_EXISTS(TREAT(DATA AS JSON), '$?((@.status == $B0) && (@.qty > $B1))'"), sql);
        assertTrue(sql.contains("json_query(\"DATA\", '$.\"cust\"'"), sql);
        assertTrue(sql.contains("sum(case when"), sql);
        assertTrue(sql.contains("group by json_value(\"KEY\""), sql);
        assertTrue(sql.endsWith("select \"DATA\" from \"Q4\""), sql);
        // one binder for the values of the filter, one for the name of the accumulated field
        assertEquals(2, builder.getBindValues().size());
    }

    @Test
    void logicalOperatorsPagingAndConditionalProjection() throws Exception {
        // The $or of an equality and an $in becomes nested || tests, one bind per value. A sort of
        // -1 is descending, and skip and limit become offset and fetch first, in that order. $cond
        // becomes a case with a path test against b1. The projection keeps a, big and _id, though
        // _id is not listed.
        String sql = builder("[{$match: {$or: [{a: 1}, {b: {$in: [2, 3]}}]}}, {$sort: {a: -1}}, {$skip: 2},"
            + " {$limit: 5}, {$project: {a: 1, big: {$cond: [{$gt: ['$a', 10]}, 'yes', 'no']}}}]").build().getSql();
        assertTrue(sql.contains("'$?((@.a == $B0) || ((@.b == $B1) || (@.b == $B2)))'"), sql);
        assertTrue(sql.contains("order by JSON_VALUE(DATA, '$.a') desc"), sql);
        assertTrue(sql.contains("offset 2 rows"), sql);
        assertTrue(sql.contains("fetch first 5 rows only"), sql);
        assertTrue(sql.contains("case when '@?($.\"a\" > $b1)'"), sql);
        assertTrue(sql.contains("keep \n      '$.\"a\"',\n      '$.\"big\"',\n      '$.\"_id\"'"), sql);
        assertTrue(sql.indexOf("offset 2 rows") < sql.indexOf("fetch first 5 rows only"), sql);

        // An unknown stage name fails while the stages are being created, with MongoSodaException,
        // before any SQL is built.
        assertThrows(MongoSodaException.class, () -> builder("[{$nosuchstage: {}}]"));
    }

    @Test
    void keysOfTheFilterAreBoundAfterItsValues() throws Exception {
        SQLStageBuilder builder = builder("[{$match: {$id: 'k1', status: 'A'}}]");
        // The $id key becomes "ID" in (?), placed after the PASSING bind of the filter, so the
        // status value is bound before the key.
        assertTrue(builder.build().getSql().contains("PASSING ? AS \"B0\") and \"ID\" in (?)"));
        // The query selects its two binds as columns, so columns 1 and 2 show the order the
        // binders filled them: A first, then k1. Each bind call returns the index the next binder
        // continues from, starting at 0.
        try (Connection driver = DriverManager.getConnection("jdbc:oracle:thin:@//localhost/aggsql", "SODA", "soda");
             OraclePreparedStatement stmt = (OraclePreparedStatement) driver.prepareStatement(
                "select cast(? as varchar(9)), cast(? as varchar(9)) from sysibm.sysdummy1")) {
            int index = 0;
            for (SQLStageBuilder.StatementBinder binder : builder.getBindValues()) {
                index = binder.bind(stmt, index, handler);
            }
            ResultSet rs = stmt.executeQuery();
            rs.next();
            assertEquals("A", rs.getString(1));
            assertEquals("k1", rs.getString(2));
        }
    }

    @Test
    void switchWithoutDefaultHasNoElse() throws Exception {
        String sql = builder("[{$project: {s: {$switch: {branches: [{case: {$gt: ['$a', 1]}, then: 'big'}]}}}}]").build().getSql();
        // The single when branch is followed directly by end, so the case has no else.
        assertTrue(sql.contains("then (set '$tmp' = PATH '$b2')\n    end"), sql);
    }

    @Test
    void nestedDottedProjectionKeepsBothPaths() throws Exception {
        String sql = builder("[{$project: {a: {'b.c': 1, 'b.d': 1}}}]").build().getSql();
        // Both dotted keys under a are expanded into full paths, a.b.c and a.b.d, and both stay in
        // the keep list.
        assertTrue(sql.contains("'$.\"a\".\"b\".\"c\"',\n      '$.\"a\".\"b\".\"d\"'"), sql);
    }

    @Test
    void eachSqlStageReadsItsOwnInput() throws Exception {
        String sql = builder("[{$sql: 'select data from input'}, {$sql: 'select data from input'}]").build().getSql();
        // Each $sql stage gets its own INPUT view over the subquery before it: Q2 reads Q1, and Q3
        // reads Q2.
        assertTrue(sql.contains("\"Q2\" (\"DATA\") as (with \"INPUT\" (\"DATA\") as (\n  select \"DATA\"\n  from \"Q1\" q"), sql);
        assertTrue(sql.contains("\"Q3\" (\"DATA\") as (with \"INPUT\" (\"DATA\") as (\n  select \"DATA\"\n  from \"Q2\" q"), sql);
    }

    /** The builder after every stage of the pipeline, the stages made from the last one back. */
    private SQLStageBuilder builder(String pipelineJson) throws Exception {
        // The array is wrapped as field p because BsonDocument.parse takes a document, not a bare
        // array.
        BsonArray pipeline = BsonDocument.parse("{p: " + pipelineJson + "}").getArray("p");
        PipelineStage first = null;
        // Building from the end hands each new stage the one built before it, which is its
        // successor in the pipeline. first ends as the head of the pipeline.
        for (int i = pipeline.size() - 1; i >= 0; i--) {
            BsonDocument stage = PipelineStage.getStage(pipeline, i);
            first = PipelineStage.createStage(stage.getFirstKey(), stage.get(stage.getFirstKey()), first, null);
        }
        SQLStageBuilder builder = new SQLStageBuilder(handler, new MongoCmdAggregate(ctx));
        builder.setStartingCollection("orders");
        // getPreceding leads from each stage to the one created before it, the next one in the
        // pipeline, so stages are added in pipeline order. Every addStage must report success.
        for (PipelineStage stage = first; stage != null; stage = stage.getPreceding()) {
            assertTrue(builder.addStage(stage).success());
        }
        return builder;
    }
}
