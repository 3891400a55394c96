/*
 * Answers GET on /_/graphql/admin/protected.json with a fixed JSON success body. The
 * RequiresPrivilege annotation demands an authenticated caller, so a successful response tells a
 * client that its credentials were accepted. The handler itself does no checks and reads nothing
 * from the request.
 */
package oracle.dbtools.graphql;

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

@Provides
@Dispatches(
        @PathTemplate("/_/graphql/admin/protected.json"))
@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.Authenticated")
public class GraphiqlProtectedServlet extends HttpServlet {
	
	private static final long serialVersionUID = 3801149114289895006L;

	@Inject
    GraphiqlProtectedServlet() {
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	resp.setContentType(ContentTypes.JSON.mediaType());
        resp.getWriter().append("{\"success\": true}");
        // Flushing commits the response so the body is sent right away.
        resp.flushBuffer();
    }

}
