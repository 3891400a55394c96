package oracle.dbtools.rest.resource.generator.object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpTester;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.entrypoint.LocalWebApplication;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.SchemaRequests;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCObjectType;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;

/**
 * AutoREST GET of the rows of a table of the database's stand-in: the "object/collection"
 * generator the services provide, given the table's metadata as the dictionary query of
 * JDBCTabularResources gives it (that query needs the database's metadata views).
 */
class ObjectCollectionGeneratorTest {

    @TempDir
    static Path config;
    private static Connection conn;

    @BeforeAll
    static void database() throws Exception {
        conn = OracleEmulator.connect("jdbc:emulator:autorest", "HR", "hr");
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("create table emp(id int primary key, name varchar(20))");
            stmt.execute("insert into emp values (1, 'Ann'), (2, 'Bob'), (3, 'Cyd'), (4, 'Bea')");
        }
    }

    @AfterAll
    static void close() throws Exception {
        conn.close();
    }

    private static ResourceGeneratorMetadata emp() {
        JDBCTabularGeneratorMetadata.Builder<?> table = JDBCTabularGeneratorMetadata.builderForTabular();
        table.pattern(new ResourceModulePatterns(RoutePatterns.getInstance()).servicePattern("emp", "")).sourceType("object/collection")
            .pagination(new PaginationMetadataImpl(3, PaginationStrategy.ITEM_OFFSET)).editable(true).hasMetadata(true);
        table.objectName("EMP").objectType(JDBCObjectType.TABLE).keyFields(Iterables.iterable("ID"));
        for (String[] column : new String[][] { { "ID", "NUMBER" }, { "NAME", "VARCHAR2" } }) {
            JDBCTabularGeneratorMetadata.Column.Builder builder = JDBCTabularGeneratorMetadata.columnBuilder().name(column[0]);
            JDBCDataTypeFactory.getInstance().applyColumnDataType(conn, builder, column[1], null, null, null, null, null, null);
            table.column(builder.build());
        }
        return table.build();
    }

    /** GET /ords/hr/emp/ with the query, by the generator of its source type. */
    private static HttpTester.Response get(String query) throws Exception {
        Services.Builder builder = ApplicationContext.using(ObjectCollectionGeneratorTest.class.getClassLoader());
        ConfigurationContext.builder().using(config).build().inject(builder);
        try (Services services = builder.set(Connection.class, conn).build()) {
            ResourceGenerators generators = services.acquire(ResourceGenerators.class);
            ResourceGeneratorMetadata metadata = emp();
            HttpServlet servlet = new HttpServlet() {
                @Override
                protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
                    generators.generate("object/collection", metadata, req, resp);
                }
            };
            return SchemaRequests.serve(services, servlet, LocalWebApplication.request("GET", "/ords/hr/emp/" + query));
        }
    }

    @Test
    void rowsPagedWithLinks() throws Exception {
        HttpTester.Response first = get("");
        assertEquals(200, first.getStatus(), first.getContent());
        assertEquals("application/json", first.get("Content-Type"));
        String page = first.getContent();
        assertTrue(page.startsWith("{\"items\":[{\"id\":1,\"name\":\"Ann\",\"links\":[{\"rel\":\"self\",\"href\":\"http://localhost/ords/hr/emp/1\"}]},"
            + "{\"id\":2,"), page);
        assertTrue(page.contains("}]}],\"hasMore\":true,\"limit\":3,\"offset\":0,\"count\":3,\"links\":"), page);
        assertTrue(page.contains("{\"rel\":\"describedby\",\"href\":\"http://localhost/ords/hr/metadata-catalog/emp/\"}"), page);
        assertTrue(page.endsWith("{\"rel\":\"next\",\"href\":\"http://localhost/ords/hr/emp/?offset=3\"}]}"), page);

        String last = get("?offset=3&limit=3").getContent();
        assertTrue(last.startsWith("{\"items\":[{\"id\":4,\"name\":\"Bea\","), last);
        assertTrue(last.contains("\"hasMore\":false,\"limit\":3,\"offset\":3,\"count\":1"), last);
        assertTrue(last.contains("{\"rel\":\"self\",\"href\":\"http://localhost/ords/hr/emp/?offset=3&limit=3\"}"), last);
        assertTrue(last.endsWith("{\"rel\":\"prev\",\"href\":\"http://localhost/ords/hr/emp/?offset=0&limit=3\"}]}"), last);
    }

    @Test
    void rowsFilteredAndOrderedByQ() throws Exception {
        String filtered = get("?q=" + encode("{\"name\":{\"$like\":\"B%\"},\"$orderby\":{\"name\":\"desc\"}}")).getContent();
        assertTrue(filtered.startsWith("{\"items\":[{\"id\":2,\"name\":\"Bob\""), filtered);
        assertTrue(filtered.contains("}]},{\"id\":4,\"name\":\"Bea\""), filtered);
        assertTrue(filtered.contains("\"hasMore\":false,\"limit\":3,\"offset\":0,\"count\":2"), filtered);
        String either = get("?q=" + encode("{\"$or\":[{\"id\":{\"$gt\":3}},{\"name\":\"Ann\"}],\"$orderby\":{\"id\":\"asc\"}}")).getContent();
        assertTrue(either.startsWith("{\"items\":[{\"id\":1,") && either.contains("\"count\":2"), either);

        assertEquals(400, get("?q=" + encode("{\"name\":{\"$nosuch\":1}}")).getStatus());
        assertEquals(555, get("?q=" + encode("{\"nosuchcolumn\":1}")).getStatus());
    }

    private static String encode(String q) {
        return URLEncoder.encode(q, StandardCharsets.UTF_8);
    }
}
