package oracle.dbtools.standalone;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.StringUtil;

/**
 * The last handler of the server: answers the requests no context took with "not found", naming
 * the context paths the server serves, and no others.
 */
class JettyDefaultHandler extends AbstractHandler {

	/**
	 * @param contextPath       the context path of the web application
	 * @param staticContextPath the context path of the static resources, null if there are none
	 */
	JettyDefaultHandler(String contextPath, String staticContextPath) {
		this.contextPath = contextPath;
		this.staticContextPath = staticContextPath;
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		// A response that is already committed or handled is left alone, so this page only covers
		// requests no earlier handler took.
		if (response.isCommitted() || baseRequest.isHandled()) {
			return;
		}
		// The request is marked handled before anything is written.
		baseRequest.setHandled(true);

		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		response.setContentType("text/html;charset=utf-8");
		// Closing the writer ends the body of the 404 page.
		try (PrintWriter out = response.getWriter()) {
			out.append("<!DOCTYPE html>\n<html><head><title>404 Not Found</title></head><body>\n");
			out.append("<h1>404 Not Found</h1>\n<p>No context on this server matches the request. ");
			out.append("Contexts known to this server are:</p>\n<ul>\n");
			item(out, contextPath);
			item(out, staticContextPath);
			out.append("</ul>\n</body></html>\n");
		}
	}

	private void item(PrintWriter out, String path) {
		// A null path is skipped, so with no static context only the web application is listed.
		if (path != null) {
			// Escaped because the path appears both in the href attribute and in the text. For
			// example, "/ords" gives <li><a href="/ords/">/ords</a></li>.
			String escaped = StringUtil.sanitizeXmlString(path);
			out.append("<li><a href=\"").append(escaped).append("/\">").append(escaped).append("</a></li>\n");
		}
	}

	private final String contextPath;
	private final String staticContextPath;
}
