package oracle.dbtools.standalone;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.Resource;

/**
 * Serves the document root. When the document root has no welcome file, its root is forwarded to
 * the context path of the web application, as it is when there is no document root.
 */
class HTMLResourceHandler extends ResourceHandler {

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		// A null context path means setORDSContextPath was never called, and "/" then goes to the
		// resource handler as usual. Unlike DefaultForwardHandler, any method is redirected here.
		if (!baseRequest.isHandled() && "/".equals(target) && contextPath != null && !"/".equals(contextPath)
				&& !hasWelcomeFile()) {
			response.setContentLength(0);
			response.sendRedirect(contextPath + "/");
			// Marked handled so the handlers that follow do not answer this request again.
			baseRequest.setHandled(true);
			return;
		}
		super.handle(target, baseRequest, request, response);
	}

	/**
	 * @param contextPath the context path of the web application
	 */
	void setORDSContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	private boolean hasWelcomeFile() throws IOException {
		Resource base = getBaseResource();
		String[] welcomeFiles = getWelcomeFiles();
		// With no base resource or no welcome files configured, the root counts as having no
		// welcome file, and the redirect applies.
		if (base == null || welcomeFiles == null) {
			return false;
		}
		for (String welcomeFile : welcomeFiles) {
			// The first welcome file that exists is enough.
			if (base.addPath(welcomeFile).exists()) {
				return true;
			}
		}
		return false;
	}

	private String contextPath;
}
