/*
 * Builds a small star schema in an emulated Oracle connection: a SALES fact table with PRODUCTS
 * and CUSTOMERS dimension tables. analyzeTheStar fills it and analyses it once, and the tests
 * share the connection, the analyzer and its cube text. The first test checks the joins,
 * hierarchies and measures in that text. The same analyzer then feeds OavCreator for the analytic
 * view JSON and CubeToDot for the graph. One test builds a second star on the same connection, and
 * the static block sets its properties before any test runs.
 */
package oracle.analysis.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.analysis.oav.OavCreator;
import oracle.analysis.relational.CubeToDot;
import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.schema.analysis.core.PLSQLAVPackage;

/**
 * A fact table and its dimension tables analysed into a cube, and the cube written as analytic
 * view JSON and as a Graphviz graph.
 */
class JDBCAnalyzerTest {

    static {
        // read once, when the analysis classes load
        System.setProperty("generateDotData", "true");
        // Falls back to the temporary directory when derby.system.home is not set.
        System.setProperty("GRAPHVIZ_HOME", System.getProperty("derby.system.home", System.getProperty("java.io.tmpdir")));
    }

    /**
     * Set once by analyzeTheStar and shared by every test; conn stays open until close runs after
     * all of them.
     */
    private static Connection conn;
    private static JDBCAnalyzer analyzer;
    private static String cube;

    @BeforeAll
    static void analyzeTheStar() throws Exception {
        conn = OracleEmulator.connect("jdbc:emulator:analysiscube", "SH", "sh");
        try (Statement s = conn.createStatement()) {
            s.executeUpdate("create table PRODUCTS (PROD_ID decimal(10) primary key, PROD_NAME varchar(30), PROD_CATEGORY varchar(30))");
            s.executeUpdate("create table CUSTOMERS (CUST_ID decimal(10) primary key, CUST_NAME varchar(30), CUST_CITY varchar(30))");
            s.executeUpdate("create table SALES (PROD_ID decimal(10), CUST_ID decimal(10), AMOUNT_SOLD decimal(10,2), QUANTITY_SOLD decimal(10))");
            // Category is categories[p % 3]: product 1 gets Food and product 3 gets Toys, so the
            // 12 products fall 4 to each category.
            String[] categories = { "Toys", "Food", "Tools" };
            for (int p = 1; p <= 12; p++) {
                s.executeUpdate("insert into PRODUCTS values (" + p + ", 'Product " + p + "', '" + categories[p % 3] + "')");
            }
            String[] cities = { "Paris", "Rome", "Oslo", "Lima" };
            // With cities[c % 4], the 20 customers fall 5 to each city, so CUST_CITY has the 4
            // distinct values asserted later as "t3[4]" and "CUST_CITY (4)".
            for (int c = 1; c <= 20; c++) {
                s.executeUpdate("insert into CUSTOMERS values (" + c + ", 'Customer " + c + "', '" + cities[c % 4] + "')");
            }
            for (int i = 0; i < 400; i++) {
                // Product ids cycle 1..12. Because 7 and 20 share no factor, i * 7 % 20 + 1
                // reaches every customer id 1..20; for example i = 3 gives 21 % 20 + 1 = 2.
                // Quantity i % 9 + 1 takes the 9 values 1..9, asserted as "n4[9]", and the 400
                // rows give "NR =400".
                s.executeUpdate("insert into SALES values (" + (i % 12 + 1) + ", " + (i * 7 % 20 + 1) + ", " + (i * 3.25 % 97) + ", " + (i % 9 + 1) + ")");
            }
        }
        // the analysis reads on while it queries, which Java DB allows only without auto-commit
        System.setProperty("autoCommit", "false");
        // The property is set only around the constructor, and it is cleared in finally so that a
        // failing constructor cannot leave it set for the other tests.
        try {
            analyzer = new JDBCAnalyzer(conn, "SALES", new String[] { "PRODUCTS", "CUSTOMERS" }, "SALES_PROJECT");
        } finally {
            System.clearProperty("autoCommit");
        }
        // analyze returns the cube as text, and the assertions below search that text for fixed
        // fragments.
        cube = analyzer.analyze();
    }

    @AfterAll
    static void close() throws Exception {
        conn.close();
    }

    @Test
    void analyzeFindsTheDimensionsHierarchiesAndMeasures() {
        // Sorting a clone leaves the array returned by getFactDimJoins in its own order for
        // theCubeBecomesAGraph; the sort makes the comparison independent of join order.
        String[] joins = analyzer.getFactDimJoins().clone();
        Arrays.sort(joins);
        assertArrayEquals(new String[] { "SALES.CUST_ID=CUSTOMERS.CUST_ID", "SALES.PROD_ID=PRODUCTS.PROD_ID" }, joins);
        assertTrue(cube.contains("ExternalDimension (PRODUCTS) Using Query: select PROD_ID,PROD_NAME,PROD_CATEGORY from PRODUCTS"), cube);
        // Customer names, with 20 distinct values, sit at generation1, and cities, with 4, sit at
        // generation0.
        assertTrue(cube.contains("generation1(CUST_NAME) Column t2[20](CUST_NAME) Att(WasAlias(2)) n1[20](CUST_ID)"), cube);
        assertTrue(cube.contains("generation0(CUST_CITY) Column t3[4](CUST_CITY)"), cube);
        assertTrue(cube.contains("Measure f3[388](AMOUNT_SOLD)") && cube.contains("Measure n4[9](QUANTITY_SOLD)"), cube);
        assertTrue(cube.contains("NR =400"), cube);
    }

    @Test
    void aDimensionWhoseNameEndsAnotherOneIsAnalysedToo() throws Exception {
        try (Statement s = conn.createStatement()) {
            s.executeUpdate("create table ITEMS (ID decimal(10) primary key, ITEM_NAME varchar(30), ITEM_GROUP varchar(30))");
            s.executeUpdate("create table SUBITEMS (ID decimal(10) primary key, SUBITEM_NAME varchar(30), SUBITEM_KIND varchar(30))");
            s.executeUpdate("create table ORDERS (ITEM_ID decimal(10), SUBITEM_ID decimal(10), AMOUNT decimal(10,2))");
            String[] groups = { "Red", "Green", "Blue" };
            for (int i = 1; i <= 12; i++) {
                s.executeUpdate("insert into ITEMS values (" + i + ", 'Item " + i + "', '" + groups[i % 3] + "')");
            }
            String[] kinds = { "Small", "Large" };
            // Subitem ids run 101..130 so they never overlap the item ids 1..12.
            for (int i = 101; i <= 130; i++) {
                s.executeUpdate("insert into SUBITEMS values (" + i + ", 'Part " + i + "', '" + kinds[i % 2] + "')");
            }
            for (int i = 0; i < 300; i++) {
                // Because 7 and 30 share no factor, i * 7 % 30 + 101 reaches every subitem id
                // 101..130.
                s.executeUpdate("insert into ORDERS values (" + (i % 12 + 1) + ", " + (i * 7 % 30 + 101) + ", " + (i * 2.5 % 89) + ")");
            }
        }
        System.setProperty("autoCommit", "false");
        JDBCAnalyzer orders;
        try {
            orders = new JDBCAnalyzer(conn, "ORDERS", new String[] { "ITEMS", "SUBITEMS" }, "ORDERS_PROJECT");
        } finally {
            System.clearProperty("autoCommit");
        }
        String ordersCube = orders.analyze();
        assertTrue(ordersCube.contains("ExternalDimension (ITEMS) Using Query: select ID,ITEM_NAME,ITEM_GROUP from ITEMS"), ordersCube);
        assertTrue(ordersCube.contains("ExternalDimension (SUBITEMS) Using Query: select ID,SUBITEM_NAME,SUBITEM_KIND from SUBITEMS"), ordersCube);
    }

    @Test
    void aReaderOnAMissingTableFailsWhenBuilt() {
        // The failure is expected from the constructor itself, both without a package and with a
        // PLSQLAVPackage.
        assertThrows(Exception.class, () -> new JdbcReader("select * from NO_SUCH_TABLE", conn));
        assertThrows(Exception.class, () -> new JdbcReader("select * from NO_SUCH_TABLE", conn, new PLSQLAVPackage(conn, "SALES_PROJECT")));
    }

    @Test
    void theCubeBecomesAnAnalyticView() throws Exception {
        JsonNode av = new ObjectMapper().readTree(new OavCreator(analyzer).getJson("SALES_PROJECT", "Sales", "Sales cube", "SP"));
        JsonNode views = av.get("analyticViews");
        // The view name is the project name given to the analyzer with "_AV" appended.
        assertEquals("SALES_PROJECT_AV", views.get("analyticViewName").asText());
        List<String> levels = new ArrayList<>();
        for (JsonNode hierarchy : views.get("hierarchies")) {
            for (JsonNode level : hierarchy.get("levelsDetails").get("hierLevels")) {
                levels.add(hierarchy.get("hierName").asText() + "." + level.get("levelName").asText());
            }
        }
        // The hierarchies come in no fixed order, so the names are sorted before comparing.
        levels.sort(null);
        assertEquals(List.of("CUSTOMERS.CUST_CITY", "CUSTOMERS.CUST_NAME", "PRODUCTS.PROD_CATEGORY", "PRODUCTS.PROD_NAME"), levels);
        assertEquals("SUM AMOUNT_SOLD", views.get("measures").get(0).get("aggregateBy").asText() + " " + views.get("measures").get(0).get("measureName").asText());
        assertEquals(2, views.get("joins").size());
        // The fact source is qualified by SH, the user the emulator connection was opened as.
        assertEquals("SH.SALES", views.get("joins").get(0).get("factSource").asText());
        // Three sources: the fact table and its two dimension tables.
        assertEquals(3, av.get("sources").size());
    }

    @Test
    void theCubeBecomesAGraph() {
        // CubeToDot is given a modifiable copy of the join list.
        String dot = new CubeToDot(analyzer.getAutoCubeData(), analyzer.getSchemaBrowse().data,
            new ArrayList<>(Arrays.asList(analyzer.getFactDimJoins()))).toString();
        assertTrue(dot.startsWith("digraph {"), dot);
        assertTrue(dot.contains("<tr><td><i>SALES (400)</i></td></tr>") && dot.contains("CUST_CITY (4)</td></tr>"), dot);
        // The backreference \1 requires the same column on both ends of the SALES to CUSTOMERS
        // edge, as in SALES:CUST_ID -> CUSTOMERS:CUST_ID.
        assertTrue(dot.matches("(?s).*\nSALES:(\\w+) -> CUSTOMERS:\\1\\[color=\"black\".*"), dot);
        // A blue edge runs between two columns of PRODUCTS itself.
        assertTrue(dot.matches("(?s).*\nPRODUCTS:\\w+ -> PRODUCTS:\\w+\\[color=\"blue\".*"), dot);
    }
}
