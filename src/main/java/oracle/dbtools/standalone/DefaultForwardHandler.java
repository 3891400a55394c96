package oracle.dbtools.standalone;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.logging.Log;

import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Serves "/" when there is no document root: reading the root is forwarded to the context path of
 * the web application. Other requests are left to the handlers that follow.
 */
class DefaultForwardHandler extends AbstractHandler {

	DefaultForwardHandler(String contextPath, Log log) {
		this.contextPath = contextPath;
		this.log = log;
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		// Only GET and HEAD are forwarded. Other methods on "/" pass through.
		boolean read = HttpMethod.GET.is(request.getMethod()) || HttpMethod.HEAD.is(request.getMethod());
		// The handler returns without marking the request handled, so later handlers still see it.
		// A context path of "/" is skipped because the location would be "//".
		if (baseRequest.isHandled() || !read || !"/".equals(target) || "/".equals(contextPath)) {
			return;
		}
		// For example, the context "/ords" gives "/ords/".
		String location = contextPath + "/";
		log.fine("Forwarding / to: " + location);
		// Sends an empty body with the redirect, then marks the request handled so the following
		// handlers leave it.
		response.setContentLength(0);
		response.sendRedirect(location);
		baseRequest.setHandled(true);
	}

	private final String contextPath;
	private final Log log;
}
