package oracle.dbtools.standalone;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.logging.Log;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Serves "/" when there is no document root: the root is forwarded to the context path of the
 * web application, every other path is not found.
 */
class DefaultForwardHandler extends AbstractHandler {

	DefaultForwardHandler(String contextPath, Log log) {
		this.contextPath = contextPath;
		this.log = log;
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		if (baseRequest.isHandled()) {
			return;
		}
		if ("/".equals(target) && !"/".equals(contextPath)) {
			String location = contextPath + "/";
			log.fine("Forwarding / to: " + location);
			response.setContentLength(0);
			response.sendRedirect(location);
		} else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
		baseRequest.setHandled(true);
	}

	private final String contextPath;
	private final Log log;
}
