/*
 * Handles a POST to /_sdw/_services/insight/ that returns SQL completion suggestions. The whole
 * request body is read and parsed as a JSON object whose top-level properties are flattened to
 * strings. From these, "input" supplies the SQL text and "position" the cursor offset. A new
 * SqlCompleter on the injected connection produces candidates, and writeJSONCandidates streams
 * them as {"items":[{"keyword":…,"type":…}]}, capped at INSIGHT_MAX_LIMIT entries. Unreadable or
 * unparseable input becomes a 400, and a failed flush becomes a 500.
 */
package oracle.dbtools.sdw;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.app.CompletionList;
import oracle.dbtools.app.SqlCompleter;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.json.objects.JSONObjectsProvider;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;

/**
 * Although application/sql is listed as accepted, doPost always parses the body as JSON.
 */
@Dispatches(value = {
        @PathTemplate(value = "/_sdw/_services/insight/", methods = "POST", requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules", accepts = {
        		"application/sql",
        		"application/json"
        }),
})
@EnabledBy("feature.sdw")
@Provides
@Priority(5)
public class SDWInsight extends HttpServlet {

	private static final long serialVersionUID = 3213217247175217841L;
	
	// Request property names: "input" holds the SQL text and "position" the cursor offset.
	private static final String SQL_FORM_KEY       = "input";
	private static final String POSITION_FORM_KEY  = "position";
	// Property names written for each suggestion in the reply.
	private static final String INSIGHT_KEYWORD_KEY = "keyword";
	private static final String INSIGHT_TYPE_KEY    = "type";
    private static final String RESP_ITEMS_KEY     = "items";
	
    @Inject
	SDWInsight(final Connection conn, final JSONStreams json) {
		this.conn = conn;
		this.json = json;
	}
	
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        String jsonBody = "";
        Map<String, String> parameters = new HashMap<String, String>();
        JSONObject jsonRoot = null;
        try {
            jsonBody = StreamCopy.string(req.getInputStream());
        } catch (IOException e) {
            throw new BadRequestException(e, new Reason[0]);
        }
        try {
            // A root that is not an object, such as an array, fails the cast. That failure is
            // caught as a Throwable and returned as a 400.
            jsonRoot = (JSONObject) JSON_PROVIDER.read(jsonBody);
            for (String propertyName : jsonRoot.propertyNames()) {
                // Each value is stored as its toString text, so a JSON number 12 becomes "12"
                // before parseInt reads it.
                parameters.put(propertyName, jsonRoot.get(propertyName).toString());
            }
        } catch(Throwable e) {
            throw new BadRequestException(e, new Reason[0]);
        }
        
        // A missing "input" property leaves sqlText null, and it is handed to the completer as is.
        String sqlText = parameters.get(SDWInsight.SQL_FORM_KEY);
        String rawPosition = parameters.get(SDWInsight.POSITION_FORM_KEY);
        Integer position = 0;
        try {
            // A missing "position" passes null to parseInt, which throws NumberFormatException and
            // so also yields a 400.
            position = Integer.parseInt(rawPosition);
        } catch (NumberFormatException e) {
            throw new BadRequestException(e, new Reason[0]);
        }
		
		// A fresh completer is created for each request, bound to the injected connection.
		SqlCompleter c=new SqlCompleter(conn);
		CompletionList candidates = c.complete(sqlText, position);
		writeJSONCandidates(resp.getWriter(), candidates);
		
        try {
            resp.setContentType(ContentTypes.JSON.toString());
            // Flushing commits the buffered JSON to the client. An IOException here is mapped to a
            // 500.
            resp.flushBuffer();
        } catch (IOException e) {
            throw new InternalServerException(e, new Reason[0]);
        }
	}
	
	// The object and its items array are always written, so null or empty candidates produce
	// {"items":[]}.
	private void writeJSONCandidates(final PrintWriter writer, CompletionList candidates) {
		JSONWriter jw = json.jsonWriter(writer);
		jw.startObject();
		jw.propertyName(SDWInsight.RESP_ITEMS_KEY);
		jw.startArray();
		if (candidates != null && candidates.size() > 0) {
			List<CompletionItem> candidateList = candidates.entries;
			int resultCount = 0;
			for(CompletionItem item : candidateList) {
				// The check runs before each write. With 15 entries, items 0 to 9 are written, and
				// when resultCount reaches 10 the loop stops, so 10 suggestions are returned.
				if (resultCount == INSIGHT_MAX_LIMIT) { // cap the number of suggestions returned
					break;
				}
				jw.startObject();
				jw.property(SDWInsight.INSIGHT_KEYWORD_KEY, item.entry);
				// The item type is sent as its enum constant name.
				jw.property(SDWInsight.INSIGHT_TYPE_KEY, item.type.name());
				jw.endObject();
				resultCount++;
			}
		}
		jw.endArray();
		jw.endObject();
	}
	
	private final static Integer INSIGHT_MAX_LIMIT = 10;
	private final Connection conn;
	private final JSONStreams json;
    // A single parser shared by all requests, used only to read request bodies. Responses are
    // written through the injected JSONStreams.
    private final static JSONObjects JSON_PROVIDER = new JSONObjectsProvider();
}
