/*
 * Exercises SPARQLClientUtils' translation of SPARQL into Oracle SQL, its prepared statements and
 * its update path, checking the generated SQL by fragments rather than as a whole. Plain
 * translations pass a null connection, so no database is involved. Prepared statements and updates
 * run over an OracleEmulator connection, where a SQLException marks the step at which the
 * statement reached the database. The model() helper supplies model M1 of network NET1 owned by
 * SCOTT.
 */
package oracle.spatial.rdf.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.spatial.rdf.server.RDFException;
import oracle.spatial.rdf.server.parser.sparql.ParseException;

/**
 * SPARQL queries translated to SQL without the database, prepared queries (their values bound)
 * and updates up to the statement the database runs.
 */
class SPARQLClientUtilsTest {

    /**
     * Shared by the first two tests: OPTIONAL, a FILTER using BOUND, ORDER BY and LIMIT together
     * make the SQL show an outer join, the filter's OR and a FETCH clause.
     */
    private static final String QUERY = "PREFIX foaf: <http://xmlns.com/foaf/0.1/>\n"
        + "SELECT ?person ?name ?age WHERE {\n"
        + "  ?person a foaf:Person ; foaf:name ?name .\n"
        + "  OPTIONAL { ?person foaf:age ?age }\n"
        + "  FILTER (?age >= 18 || !BOUND(?age))\n"
        + "} ORDER BY ?name LIMIT 10";

    @Test
    void selectWithOptionalAndFilterToSql() throws Exception {
        Map<String, String> columns = new LinkedHashMap<>();
        // The fourth argument holds option keywords, here STRICT_DEFAULT=T with surrounding
        // spaces; the eighth and ninth name the network's owner and name, giving
        // "SCOTT".NET1#RDF_LINK$. The columns map receives each result column's upper-case SQL
        // alias mapped to its variable name, in select order.
        String sql = SPARQLClientUtils.sparqlToSql(null, QUERY, "m1", " STRICT_DEFAULT=T ", null, null, columns, "SCOTT", "NET1", null);
        assertEquals(Map.of("PERSON", "person", "NAME", "name", "AGE", "age"), columns);
        assertTrue(sql.startsWith("SELECT V6.VALUE_NAME \"PERSON\",\n  S.\"PERSON$RDFVID\" \"PERSON$RDFVID\","), sql);
        assertTrue(sql.contains("FROM \"SCOTT\".NET1#RDF_LINK$ T0\n  CROSS JOIN \"SCOTT\".NET1#RDF_LINK$ T1\n"
            + "  LEFT OUTER JOIN (SELECT T2.START_NODE_ID \"PERSON$RDFVID\", T2.CANON_END_NODE_ID \"AGE$RDFVID\""), sql);
        // Without a prepared statement the model name goes into the SQL as an upper-cased literal,
        // M1.
        assertTrue(sql.contains("WHERE MODEL_NAME = 'M1' UNION"), sql);
        assertTrue(sql.contains("X.VALUE_NAME = 'http://xmlns.com/foaf/0.1/Person')"), sql);
        assertTrue(sql.contains("AND T1.START_NODE_ID = T0.START_NODE_ID"), sql);
        // FILTER (?age >= 18 || !BOUND(?age)) becomes a numeric comparison ORed with a negated IS
        // NOT NULL test on the optional variable's id column.
        assertTrue(sql.contains("END) >= (18)) OR NOT ((Q3.\"AGE$RDFVID\" IS NOT NULL))"), sql);
        assertTrue(sql.contains("AND T0.G_ID IS NULL"), "only the default graph: " + sql);
        // ORDER BY ?name expands to three ORD$ columns, each ascending with nulls first, and LIMIT
        // 10 becomes FETCH NEXT 10 ROWS ONLY.
        assertTrue(sql.endsWith("ORDER BY S.ORD$1 ASC NULLS FIRST, S.ORD$2 ASC NULLS FIRST, S.ORD$3 ASC NULLS FIRST\n"
            + "FETCH NEXT 10 ROWS ONLY"), sql);
    }

    @Test
    void queryRules() throws Exception {
        String sql = SPARQLClientUtils.sparqlToSql(null, QUERY, "m1", "", null, null, null, null, null, null);
        assertTrue(sql.contains("FROM \"MDSYS\".RDF_LINK$ T0"), "the MDSYS network when none is named: " + sql);
        assertFalse(sql.contains("G_ID IS NULL"), "all graphs without STRICT_DEFAULT: " + sql);

        // A model name starting with a digit, an update given to the query translator, and a bare
        // ? marker outside a prepared query each raise RDFException, while a triple missing its
        // object is a syntax error from the parser.
        assertThrows(RDFException.class, () -> translate("SELECT ?s WHERE { ?s ?p ?o }", "1model"));
        assertThrows(RDFException.class, () -> translate("INSERT DATA { <http://e.org/s> <http://e.org/p> 1 }", "m1"));
        assertThrows(RDFException.class, () -> translate("SELECT ?s WHERE { ?s <http://e.org/p> ? }", "m1"), "a bind marker needs a prepared query");
        assertThrows(ParseException.class, () -> translate("SELECT ?s WHERE { ?s ?p }", "m1"));
    }

    @Test
    void signedNumbersInValues() throws Exception {
        String sql = translate("SELECT ?s WHERE { ?s <http://e.org/p> ?o } VALUES ?o { -1 }", "m1");
        // VALUES ?o { -1 } keeps the sign inside the compared literal text.
        assertTrue(sql.contains("X.VALUE_NAME = '-1'"), sql);
    }

    @Test
    void describeOfABoundVariable() throws Exception {
        String sql = translate("DESCRIBE ?x WHERE { ?s <http://e.org/p> ?o BIND(IRI(CONCAT(\"http://e.org/\", STR(?o))) AS ?x) }", "m1");
        // ?x exists only through BIND, so the DESCRIBE matches values by the variable's text
        // column instead of a value id column.
        assertFalse(sql.contains("D.\"X$RDFVID\""), "the view has no id for ?x: " + sql);
        assertTrue(sql.contains("X.VALUE_NAME = D.\"X\""), sql);
    }

    @Test
    void preparedQueryBindsItsMarkers() throws Exception {
        try (Connection conn = OracleEmulator.connect("jdbc:emulator:sparqlprep", "SCOTT", "tiger");
             SPARQLRdbmsPreparedStatement ps = SPARQLRdbmsPreparedStatement.prepareStatement(conn,
                 "SELECT ?n WHERE { ? <http://e.org/name> ?n . FILTER (?n != ?) }", model(), "", null)) {
            // Markers are numbered from 1 in the order they appear: the subject takes an IRI and
            // the FILTER's marker a plain literal.
            ps.setURI(1, "http://e.org/alice");
            ps.setPlainLiteral(2, "Bob");
            // the database's stand-in has no network tables: the SQL is made, then refused
            assertThrows(SQLException.class, ps::executeQuery);
            String sql = ps.getSqlTranslation();
            assertTrue(sql.contains("AND T0.START_NODE_ID = ?\n"), sql);
            // The != on ids wraps both sides in NVL with different defaults, -1 and -2, so two
            // nulls compare as unequal.
            assertTrue(sql.contains("? IS NOT NULL AND NVL(T0.CANON_END_NODE_ID,-1) <> NVL(?,-2)"), sql);
            assertFalse(sql.contains("ORABV$") || sql.contains("ORASV$"), sql);
            // the query's own IRI and the model name are bound too
            assertTrue(sql.contains("X.VALUE_NAME = ?)") && sql.contains("WHERE MODEL_NAME = ? UNION"), sql);
            assertFalse(sql.contains("http://e.org/name") || sql.contains("'M1'"), sql);
        }
    }

    @Test
    void updatesAreCheckedBeforeTheDatabaseRunsThem() throws Exception {
        try (Connection conn = OracleEmulator.connect("jdbc:emulator:sparqlupd", "SCOTT", "tiger")) {
            // A blank node in a DELETE template is refused by the parser with this exact message,
            // before any call to the database.
            ParseException blank = assertThrows(ParseException.class, () -> update(conn, "DELETE { _:b ?p ?o } WHERE { ?s ?p ?o }", null));
            assertEquals("Use of Blank nodes is not allowed inside DELETE clause", blank.getMessage());
            // A SELECT sent as an update, and a WITH graph combined with USING IRIs, each raise
            // RDFException.
            assertThrows(RDFException.class, () -> update(conn, "SELECT ?s WHERE { ?s ?p ?o }", null));
            assertThrows(RDFException.class, () -> update(conn, "WITH <http://e.org/g> DELETE { ?s ?p ?o } WHERE { ?s ?p ?o }",
                new String[] {"http://e.org/u"}));
            // a valid update goes to the database's update procedure, which the stand-in lacks
            assertThrows(SQLException.class, () -> update(conn, "INSERT { ?s <http://e.org/seen> _:b } WHERE { ?s ?p ?o }", null));
        }
    }

    private static String translate(String sparql, String model) throws Exception {
        return SPARQLClientUtils.sparqlToSql(null, sparql, model, "", null, null, null, null, null, null);
    }

    private static void update(Connection conn, String sparql, String[] using) throws Exception {
        // Only the SPARQL text and the USING IRIs vary between calls; the model always comes from
        // model() and the options are empty.
        SPARQLClientUtils.executeSparqlUpdate(conn, sparql, model(), null, null, "", using, null, null, null);
    }

    private static RDFModelMetadata model() {
        RDFModelMetadata model = new RDFModelMetadata();
        model.modelName = "M1";
        model.networkOwner = "SCOTT";
        model.networkName = "NET1";
        return model;
    }
}
