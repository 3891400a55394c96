/*
 * Posts JSON documents to the ddlgen service of a Program server started once for the class, and
 * checks the DDL text it returns. The ddl helper requires status 200, so even the unsupported-type
 * message and the check-constraint errors arrive as ordinary bodies. With apply=true, the errors
 * come back as JSON instead.
 */
package oracle.dbtools.crest.imports.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.Program;

/**
 * The DDL of a new object described by a JSON document, as the web application's service
 * /_sdw/modeler/metadata/ddlgen?type=... makes it: tables with their keys and checks, views,
 * indexes, sequences and synonyms; the document's data types and quoted names kept; wrong check
 * constraints reported in place of the DDL.
 */
class SDWObjectDDLTest {

    /**
     * Static for the BeforeAll and AfterAll hooks; the single server uses this folder for every
     * test.
     */
    @TempDir
    static Path config;

    private static Program.Server server;

    @BeforeAll
    static void start() throws Exception {
        // The server starts once. Every test sends to it, and stop closes it after the last test.
        server = new Program(config).sdw("sdwobjectddl").serve();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    private static HttpResponse<String> post(String path, String json) throws Exception {
        // Every request carries the same basic credentials and a JSON body.
        return server.send(server.post("/ords/_sdw/" + path, "scott:tiger", "application/json", json));
    }

    private String ddl(String type, String json) throws Exception {
        HttpResponse<String> response = post("modeler/metadata/ddlgen?type=" + type, json);
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    @Test
    void newObjectsAreCreatedAsTheirDocumentsDescribe() throws Exception {
        String table = ddl("table", "{\"name\":\"EMP\",\"schema\":\"HR\",\"commentInRDBMS\":\"Staff's\",\"columns\":["
            + "{\"name\":\"EMPNO\",\"dataType\":\"NUMBER (6)\",\"mandatory\":true},{\"name\":\"ENAME\",\"dataType\":\"VARCHAR2 (40)\",\"defaultValue\":\"n/a\"},"
            + "{\"name\":\"DEPTNO\",\"dataType\":\"NUMBER (4)\"}],"
            + "\"indexes\":[{\"name\":\"EMP_PK\",\"indexState\":\"Primary Constraint\",\"indexColumnUsage\":[{\"columnName\":\"EMPNO\"}]}],"
            + "\"foreignKeys\":[{\"name\":\"EMP_DEPT_FK\",\"columnNames\":\"DEPTNO\",\"referredTableLongName\":\"HR.DEPT\",\"referredColumnNames\":\"DEPTNO\",\"deleteRule\":\"CASCADE\"}],"
            + "\"tableCheckConstraints\":[{\"name\":\"EMP_ENAME_CK\",\"rule\":\"ENAME <> 'X'\"}]}");
        // The single quote in the comment is doubled inside the literal, and the default value is
        // quoted as text.
        assertTrue(table.startsWith("CREATE TABLE HR.EMP\n    (\n        EMPNO NUMBER (6) NOT NULL ,\n        ENAME VARCHAR2 (40) DEFAULT 'n/a' ,\n"
            + "        DEPTNO NUMBER (4)\n    );\n\nCOMMENT ON TABLE HR.EMP IS 'Staff''s';"), table);
        // The primary key is added by a separate ALTER TABLE, after the table and its comment.
        assertTrue(table.contains("ALTER TABLE HR.EMP\n    ADD CONSTRAINT EMP_PK PRIMARY KEY (EMPNO);"), table);
        assertTrue(table.contains("ADD CONSTRAINT EMP_ENAME_CK CHECK (ENAME <> 'X');"), table);
        // The foreign key comes last, with its delete rule.
        assertTrue(table.endsWith("ADD CONSTRAINT EMP_DEPT_FK FOREIGN KEY (DEPTNO)\n    REFERENCES HR.DEPT (DEPTNO)\n    ON DELETE CASCADE;"), table);

        // The view lists its columns, and its SQL is copied as given, followed by a space and a
        // semicolon.
        assertEquals("CREATE OR REPLACE VIEW HR.EMP_V ( EMPNO, ENAME ) AS\nselect empno, ename from hr.emp ;", ddl("view",
            "{\"name\":\"EMP_V\",\"schema\":\"HR\",\"userDefinedSQL\":\"select empno, ename from hr.emp\",\"columns\":[{\"name\":\"EMPNO\"},{\"name\":\"ENAME\"}]}"));
        // An empty indexType gives a plain index, and the sort order is kept for each column.
        assertEquals("CREATE INDEX HR.EMP_IX ON HR.EMP\n    (\n     ENAME DESC ,\n     DEPTNO\n    );", ddl("index",
            "{\"name\":\"EMP_IX\",\"schema\":\"HR\",\"tableSchema\":\"HR\",\"tableName\":\"EMP\",\"indexType\":\"\","
                + "\"indexColumnUsage\":[{\"columnName\":\"ENAME\",\"sortOrder\":\"DESC\"},{\"columnName\":\"DEPTNO\"}]}"));
        // For sequences and synonyms, the owner comes from the user field.
        assertEquals("CREATE SEQUENCE HR.EMP_SEQ START WITH 100 INCREMENT BY 1 CACHE 20 ;",
            ddl("sequence", "{\"name\":\"EMP_SEQ\",\"user\":\"HR\",\"startWith\":\"100\",\"incrementBy\":\"1\",\"cache\":\"20\"}"));
        assertEquals("CREATE SYNONYM HR.STAFF FOR HR.EMP ;", ddl("synonym", "{\"name\":\"STAFF\",\"user\":\"HR\",\"objectOwner\":\"HR\",\"objectName\":\"EMP\"}"));
        // An unknown type is answered with a message text, still with status 200.
        assertEquals("object type cluster is not supported", ddl("cluster", "{}"));
    }

    @Test
    void dataTypesAndQuotedNamesOfTheDocumentAreKept() throws Exception {
        // The quoted names arrive with their double quotes in the JSON, but the key column Hired
        // is given without them.
        String table = ddl("table", "{\"name\":\"\\\"Emp\\\"\",\"schema\":\"HR\",\"columns\":["
            + "{\"name\":\"SAL\",\"dataType\":\"number(8, 2)\"},{\"name\":\"\\\"Hired\\\"\",\"dataType\":\"TIMESTAMP(6) WITH TIME ZONE\"},"
            + "{\"name\":\"WAIT\",\"dataType\":\"INTERVAL DAY(2) TO SECOND(6)\"},{\"name\":\"ORDER\",\"dataType\":\"VARCHAR2 (30 BYTE)\"},"
            + "{\"name\":\"1st\",\"dataType\":\"DATE\"},{\"name\":\"note\",\"dataType\":\"CLOB\"}],"
            + "\"indexes\":[{\"name\":\"\\\"pk\\\"\",\"indexState\":\"Primary Constraint\",\"indexColumnUsage\":[{\"columnName\":\"Hired\"}]}]}");
        // number(8, 2) is written as NUMBER (8,2), while the TIMESTAMP and INTERVAL types keep
        // their spelling. VARCHAR2 (30 BYTE) loses BYTE. ORDER and 1st come out quoted and note
        // stays bare. The key column is quoted to match its column's name.
        assertEquals("CREATE TABLE HR.\"Emp\"\n    (\n        SAL NUMBER (8,2) ,\n        \"Hired\" TIMESTAMP(6) WITH TIME ZONE ,\n"
            + "        WAIT INTERVAL DAY(2) TO SECOND(6) ,\n        \"ORDER\" VARCHAR2 (30) ,\n        \"1st\" DATE ,\n        note CLOB\n    );\n\n"
            + "ALTER TABLE HR.\"Emp\"\n    ADD CONSTRAINT \"pk\" PRIMARY KEY (\"Hired\");", table);
    }

    @Test
    void wrongCheckConstraintsAreReportedInPlaceOfTheDDL() throws Exception {
        // The table has no schema. T_CK has an unclosed parenthesis and T_CK2 an unclosed quote.
        String table = "{\"name\":\"T\",\"columns\":[{\"name\":\"A\",\"dataType\":\"CHAR (1)\"}],"
            + "\"tableCheckConstraints\":[{\"name\":\"T_CK\",\"rule\":\"(A = 'x'\"},{\"name\":\"T_CK2\",\"rule\":\"A = 'y\"}]}";
        // Each wrong check produces one comment line with the constraint name, the error text and
        // the rule, and no DDL follows.
        assertEquals("-- Error - check constraint T_CK: unbalanced parentheses: (A = 'x'\n-- Error - check constraint T_CK2: unclosed quote or comment: A = 'y\n",
            ddl("table", table));
        HttpResponse<String> applied = post("modeler/metadata/ddlgen?type=table&apply=true", table);
        // The header is compared in lower case, so the spelling of the charset name does not
        // matter.
        assertEquals("application/json;charset=utf-8", applied.headers().firstValue("Content-Type").get().toLowerCase());
        // The same errors come back as JSON objects, in the order they appear in the document.
        assertEquals("{\"errors\":[{\"name\":\"T_CK\",\"constraint\":\"(A = 'x'\",\"error\":\"unbalanced parentheses\"},"
            + "{\"name\":\"T_CK2\",\"constraint\":\"A = 'y\",\"error\":\"unclosed quote or comment\"}]}", applied.body());
    }
}
