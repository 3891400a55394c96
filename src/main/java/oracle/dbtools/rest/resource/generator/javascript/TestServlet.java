/*
 * Servlet at /js/test that evaluates two fixed scripts against a name request parameter,
 * defaulting to "World", and writes both results into a minimal HTML page. The first script's
 * string result is HTML-escaped before being written. The second uses require to load Mustache and
 * render a template, and its result is written directly.
 */
package oracle.dbtools.rest.resource.generator.javascript;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.script.Bindings;
import javax.script.ScriptException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.polyglot.JavaScriptEngine;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

// TEST METHOD ONLY
@Dispatches(@PathTemplate("/js/test"))
@Provides(HttpServlet.class)
public class TestServlet extends HttpServletBase {

	private final JavaScriptEngine engine;
	private static final long serialVersionUID = 8613032071353122070L;

	@Inject
	TestServlet(JavaScriptEngine engine) {
		this.engine = engine;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		String name = (req.getParameter("name") != null ? req.getParameter("name") : "World");
		// Fresh bindings are created per request, so one request's name never reaches another
		// request's evaluation.
		Bindings bindings = engine.createBindings();
		bindings.put("name", name);

		resp.setContentType(ContentTypes.HTML.mediaType());
		resp.getWriter().print("<html><body>");

		// eval test
		try {
			// The trailing expression greeting is the script's value. For example, name=Ann
			// evaluates to "Hello Ann".
			final String helloScript = "var greeting='Hello ' + name;greeting";
			resp.getWriter().print(escapeHtml(String.valueOf(engine.eval(helloScript, bindings))));

			// Mustache test
			final String locationScript = "const Mustache = require('mustache');\n"
					+ "const view = { 'title': 'Unknown' };\n" + "view.title = name;\n"
					+ "ret = Mustache.render('<br/>Hello {{title}} from the Mustache template.', view);";
			resp.getWriter().print(engine.eval(locationScript, bindings));
		} catch (ScriptException e) {
			// A script failure is printed to standard error only. Because the closing tags are
			// written after the catch, the page is still completed.
			e.printStackTrace();
		}
		resp.getWriter().print("</body></html>");
	}

	// Escapes text for safe inclusion in HTML content.
	private static String escapeHtml(String text) {
		// "&" is replaced first so the entities added by the later replacements are not escaped
		// again. For example, "<" becomes "&lt;", not "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}
}
