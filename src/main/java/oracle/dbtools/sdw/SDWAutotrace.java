/*
 * Runs one posted SQL statement and answers with its row count and the plan the database recorded
 * for it. The SQL is the raw body, or the "input" property when the content type is JSON. The
 * statement and the plan query run in that order on the same injected connection, because the plan
 * query reads the session's last cursor.
 */
package oracle.dbtools.sdw;

import jakarta.inject.Inject;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.json.objects.JSONObjectsProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;

/**
 * POST only. Runs the statement of the body's "input" with its rows fetched and left unread, then
 * replies with the plan the statement ran with, as the database reports it for the session's last
 * statement: {"rows": n, "plan": [lines]}.
 */
@Dispatches(@PathTemplate(value = "/_sdw/_services/autotrace/", methods = "POST", requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules", accepts = {
        "application/sql",
        "application/json"
}))
@EnabledBy("feature.sdw")
@Provides
public class SDWAutotrace extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final JSONObjects JSON_PROVIDER = new JSONObjectsProvider();
    // With null cursor and child arguments, dbms_xplan.display_cursor reports the cursor the
    // session ran last, and 'ALLSTATS LAST' asks for the statistics of its last execution only.
    private static final String PLAN_SQL = "select plan_table_output from table(dbms_xplan.display_cursor(null, null, 'ALLSTATS LAST'))";

    private final Connection conn;
    private final JSONStreams json;

    @Inject
    SDWAutotrace(final Connection conn, final JSONStreams json) {
        this.conn = conn;
        this.json = json;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String body = StreamCopy.string(req.getInputStream());
        String sql = body;
        // A null content type, or any type other than JSON, leaves the whole body as the SQL; a
        // JSON type with a charset, such as "application/json; charset=UTF-8", still matches.
        if (req.getContentType() != null && req.getContentType().startsWith("application/json")) {
            try {
                sql = ((JSONObject) JSON_PROVIDER.read(body)).get("input").toString();
            } catch (Throwable e) {
                throw new BadRequestException(e, new Reason[0]);
            }
        }
        resp.setContentType("application/json");
        JSONWriter jw = json.jsonWriter(resp.getWriter());
        jw.startObject();
        try {
            long rows = 0;
            try (Statement st = conn.createStatement()) {
                if (st.execute(sql)) {
                    try (ResultSet rs = st.getResultSet()) {
                        // Every row is fetched so that the statement has run to completion before
                        // its plan is asked for; only the count is kept.
                        while (rs.next()) {
                            rows++;
                        }
                    }
                } else {
                    rows = st.getUpdateCount();
                }
            }
            jw.propertyName("rows");
            jw.value(rows);
            jw.propertyName("plan");
            jw.startArray();
            try (PreparedStatement ps = conn.prepareStatement(PLAN_SQL); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    jw.value(rs.getString(1));
                }
            } finally {
                // a failing plan query leaves the array closed, its error a property of the object
                jw.endArray();
            }
        } catch (SQLException e) {
            // A SQLException from the statement leaves the object with only "error"; one from the
            // plan query comes after "rows" and the closed "plan" array.
            jw.property("error", e.getMessage());
        }
        jw.endObject();
        resp.flushBuffer();
    }
}
