/*
 * Formats posted SQL text and answers with a JSON object holding the result; the text is the raw
 * body, or the "input" property when the content type is JSON.
 */
package oracle.dbtools.sdw;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.app.Format;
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
 * POST only. Formats SQL text: the body is the text (application/sql) or a JSON object whose
 * "input" holds it. The reply is {"output": formatted text}.
 */
@Dispatches(@PathTemplate(value = "/_sdw/_services/format/", methods = "POST", requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules", accepts = {
        "application/sql",
        "application/json"
}))
@EnabledBy("feature.sdw")
@Provides
public class SDWFormatter extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final String SQL_FORM_KEY = "input";
    private static final String RESP_OUTPUT_KEY = "output";
    private static final JSONObjects JSON_PROVIDER = new JSONObjectsProvider();

    private final JSONStreams json;

    @Inject
    SDWFormatter(final JSONStreams json) {
        this.json = json;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String body = StreamCopy.string(req.getInputStream());
        String sql = body;
        // Without a content type, or with any type other than JSON, the body itself is formatted;
        // a type such as "application/json; charset=UTF-8" still counts as JSON.
        if (req.getContentType() != null && req.getContentType().startsWith("application/json")) {
            try {
                JSONObject root = (JSONObject) JSON_PROVIDER.read(body);
                sql = root.get(SQL_FORM_KEY).toString();
            } catch (Throwable e) {
                // A parse error, a body that is not an object or any failure reading "input"
                // becomes a bad request before the response is started.
                throw new BadRequestException(e, new Reason[0]);
            }
        }
        // Formatting happens before the content type is set or the writer opened, so a failure
        // here leaves the response unwritten.
        String formatted = new Format().format(sql);
        resp.setContentType("application/json");
        JSONWriter jw = json.jsonWriter(resp.getWriter());
        jw.startObject();
        jw.property(RESP_OUTPUT_KEY, formatted);
        jw.endObject();
        // Flushing commits the status, the headers and the single "output" property to the client.
        resp.flushBuffer();
    }
}
