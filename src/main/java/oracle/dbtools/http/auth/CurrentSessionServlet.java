/*
 * Answers GET on /_/session with JSON holding the remote user name under user_id and the session's
 * CSRF token under csrf_token. The RequiresPrivilege annotation names the builtin Authenticated
 * privilege for this route.
 */
package oracle.dbtools.http.auth;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;

@Provides 
@Dispatches(@PathTemplate("/_/session"))
@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.Authenticated") 
public class CurrentSessionServlet extends HttpServlet {
	
	private JSONStreams json;
	private static final long serialVersionUID = 2120344330651867358L;
	
	@Inject
	public CurrentSessionServlet(
			JSONStreams json) {
		super();
		this.json = json;
	}
	
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// The token is fetched before any response output starts, and the CrossSiteRequestForgery
		// helper derives it from the request.
		String csrfToken = CrossSiteRequestForgery.sessionCSRFToken(request);
		response.setContentType(ContentTypes.JSON.mediaType());
		JSONWriter w = json.jsonWriter(response.getWriter());
		w.startObject();
		// getRemoteUser returns null for a request without an authenticated user, and that value
		// is what gets written.
		w.property("user_id", request.getRemoteUser());
        w.property("csrf_token", csrfToken);
        w.endObject();
        // The writer is flushed but not closed here, so the body is pushed to the client.
        w.flush();
	}
}
