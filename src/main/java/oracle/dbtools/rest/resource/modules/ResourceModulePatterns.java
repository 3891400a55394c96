package oracle.dbtools.rest.resource.modules;

import jakarta.inject.Inject;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The patterns of the templates of resource modules: the base path of the module followed by the
 * URI template of the template, as in {@code hr/} and {@code employees/:id}.
 */
@Provides
public class ResourceModulePatterns {

	@Inject
	public ResourceModulePatterns(RoutePatterns routes) {
		this.routes = routes;
	}

	/**
	 * @param basePath    the base path of the module
	 * @param uriTemplate the URI template of the template
	 * @return the pattern, of the lowest priority
	 */
	public RoutePattern servicePattern(String basePath, String uriTemplate) {
		// Priority 0, which only patterns in the URI template syntax keep.
		return servicePattern(basePath, uriTemplate, 0);
	}

	/**
	 * A template is in the syntax of route patterns, as {@code employees/:id}, unless it names its
	 * parameters in the URI template syntax, as {@code employees/{id}}.
	 *
	 * @param priority the priority of the pattern among those matching the same path, kept by
	 *                 patterns in the URI template syntax
	 */
	public RoutePattern servicePattern(String basePath, String uriTemplate, int priority) {
		String path = join(basePath, uriTemplate);
		// Only paths containing '{' take the URI template syntax and keep the priority. The
		// priority of any other path goes unused.
		return path.indexOf('{') == -1 ? routes.routePattern(path) : routes.uriTemplate(path, priority);
	}

	/**
	 * Joins the two with one slash between them; the path starts with a slash.
	 */
	static String join(String basePath, String uriTemplate) {
		// A null base or template counts as empty, so join(null, null) gives "/".
		String base = basePath == null ? "" : basePath;
		String template = uriTemplate == null ? "" : uriTemplate;
		StringBuilder b = new StringBuilder();
		// The result always starts with one slash, so b is never empty when its last character is
		// read below. For example, ("hr/", "employees/:id") gives "/hr/employees/:id".
		if (!base.startsWith("/")) {
			b.append('/');
		}
		b.append(base);
		// With a slash on both sides, one is dropped: ("hr/", "/emp") gives "/hr/emp".
		if (b.charAt(b.length() - 1) == '/' && template.startsWith("/")) {
			b.append(template, 1, template.length());
		} else if (b.charAt(b.length() - 1) != '/' && !template.startsWith("/")) {
			// With a slash on neither side, one is added: ("hr", "emp") gives "/hr/emp".
			b.append('/').append(template);
		} else {
			b.append(template);
		}
		return b.toString();
	}

	private final RoutePatterns routes;
}
