/*
 * Serves the sign-in page at /sign-in/, and files below that path from the "sign-in/" classpath
 * base. For the index it gets the SignInState from SignInFlow and picks an HTML template by
 * matching the r path parameter against the route patterns in templatesMap. It renders that
 * template with the CSRF token, context path, user id and any status message, then passes the
 * response to the state and streams the HTML. Every other matched path goes to the static resource
 * handler.
 */
package oracle.dbtools.signin;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.locale.Localization;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.common.tash.TashResources;
import oracle.dbtools.common.tash.TashTemplate;
import oracle.dbtools.common.tash.TashTemplates;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.cookies.messages.StatusMessage;
import oracle.dbtools.http.resources.HttpResourceHandler;
import oracle.dbtools.http.resources.HttpResources;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternMatch;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.i18n.LocalePreference;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;

/**
 * Shows the sign in form.
 */
@Provides
@Dispatches({
	// The template names "index" and "resources" are what doGet switches on.
	@PathTemplate(name="index", value="/sign-in/"),
	@PathTemplate(name="resources", value="/sign-in/:resource*")
})
public class SignInForm extends HttpServlet {
	
	@Inject
	SignInForm(
			final Log log, 
			final LocalePreference locale, 
			final PathTemplates pathTemplates, 
			final SignInFlow status,
			final IOStreams streams, 
			final ClassLoaderResources resources,
			final TashTemplates templates, 
			final HttpResources httpResources,
			final ResourceModulePatterns routes) {
		
		this.log = log;
		this.status = status;
		this.pathTemplates = pathTemplates;
		this.routes = routes;
		// The same container backs both localized template lookup and static file serving.
		this.resources = ResourcesContainer.builder(resources).base(SIGN_IN_RESOURCES_BASE).build();
		this.httpResources = httpResources.serve(this.resources).
				basePath(SIGN_IN_RESOURCES_PATH).
				build();
		this.streams = streams;
	}

	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		// Anything other than "index" is treated as a static resource request.
		final PathTemplateMatch match = this.pathTemplates.matchedTemplate(req);
		switch (match.name()) {
		case "index":
			signInForm(req, resp);
			break;
		default:
			resource(req, resp);
		}
	}

	private void resource(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		this.httpResources.service(req, resp);
	}

	private void signInForm(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
		// Called before any output, so a rejected request (for example a disallowed redirect)
		// throws before the page is written.
		final SignInState state = this.status.state(req);
		final Localization l8n = Localization.choose(req);
		final Resources resources = l8n.resources(this.resources);
		final TashResources templates = new TashResources(log, resources);

		// This must run before params is built, because it sets the signInName request attribute,
		// which is read just below.
		final TashTemplate signInForm = getSignInTemplate(templates, req);
		final StatusMessage msg = state.message();
		
		// The token is sent both as a response header and embedded in the form through the csrf
		// parameter.
		resp.setHeader("CSRF-Token", state.csrf());
		
		final AssociativeArrays.Builder<String, String> params = AssociativeArrays.builder();
		params.add("signInName", (String) req.getAttribute(SIGN_IN_NAME_ATTRIBUTE));
		params.add("contextPath", getContextPath(req));
		params.add("csrf", state.csrf());
		final String userId = state.userId();
		if (userId != null) {
			params.add("userid", userId);
		}
		if (msg != null) {
			// The message is localized with the locale chosen for this request, and its type is
			// lowercased for use in the template.
			params.add("msg", msg.toString(l8n.locale()));
			params.add("msg_type", msg.type().toString().toLowerCase());
		}
		
		final StringReader text = new StringReader(signInForm.render(params.build()));
		// The content type is set before getWriter so that it takes effect for the writer.
		resp.setContentType("text/html");
		state.signInForm(resp);
		streams.copy(text, resp.getWriter());
		
		final PathTemplateMatch match = this.pathTemplates.matchedTemplate(req);
		final MultiMap<String, String> parameterMap = match.parameters();
		
		if (parameterMap != null) {
			String referral = parameterMap.get("r");
			// String.matches needs the whole string to match, so only an r value of exactly
			// "_helper/" adds the no-cache header here.
			if ((referral != null) && (referral.matches("_helper/"))) {
				resp.addHeader(HttpHeader.CACHE_CONTROL.text(), NO_CACHE_CONTROL_DATA);
			}
		}

		resp.flushBuffer();
	}
	
	// Each templatesMap key is compiled as a route pattern and tested against r. Because the map
	// is a HashMap, the order in which keys are tried is not defined, and the first match wins.
	// With no r, an empty r, or no match, it uses sign-in.html and records "default" as the
	// sign-in name.
	private TashTemplate getSignInTemplate(final TashResources resources, final HttpServletRequest req) throws IOException {
		TashTemplate signInTemplate = null;

		String referral = null;
		final PathTemplateMatch match = this.pathTemplates.matchedTemplate(req);
		final MultiMap<String, String> parameterMap = match.parameters();

		if (parameterMap != null) {
			referral = parameterMap.get("r");
			if ((referral != null) && (referral.length() > 0)) {
				for (String key : SignInForm.templatesMap.keySet()) {
					RoutePattern compiledPattern = this.routes.servicePattern("", key, 1);
					RoutePatternMatch candidateMatches = compiledPattern.matches(referral);
					if(candidateMatches != null) {
						signInTemplate = resources.template(SignInForm.templatesMap.get(key));
						req.setAttribute(SIGN_IN_NAME_ATTRIBUTE, key);
						break;
					}
				}
				
			}
		}
		if (signInTemplate == null) {
			signInTemplate = resources.template(SIGN_IN_TEMPLATE_DEFAULT);
			req.setAttribute(SIGN_IN_NAME_ATTRIBUTE, "default");
		}

		return signInTemplate;
	}
	
	public static Map<String, String> templatesMap = new HashMap<String, String>();
	static {
		templatesMap.put("_sdw/*", SignInForm.SIGN_IN_TEMPLATE_SDW);
		templatesMap.put("_sdw/", SignInForm.SIGN_IN_TEMPLATE_SDW);
		
		templatesMap.put("_webui/*", SignInForm.SIGN_IN_TEMPLATE_WEBUI);
		templatesMap.put("_webui/", SignInForm.SIGN_IN_TEMPLATE_WEBUI);
		templatesMap.put("console/*", SignInForm.SIGN_IN_TEMPLATE_WEBUI);
		templatesMap.put("console/", SignInForm.SIGN_IN_TEMPLATE_WEBUI);
		
		templatesMap.put("_helper/", "sign-in-helper.html");
	}

	private final HttpResourceHandler httpResources;
	private final Log log;
	private final ResourcesContainer resources;
	private final SignInFlow status;
	private final IOStreams streams;
	private final PathTemplates pathTemplates;
	private final ResourceModulePatterns routes;

	private static final long serialVersionUID = 4343946279048091708L;

	String getContextPath(final HttpServletRequest request) {
		return request.getServletContext().getContextPath(); 
	}

	// Prefixed with the class name so that the request attribute cannot collide with attributes
	// set by other components.
	private static final String SIGN_IN_NAME_ATTRIBUTE = SignInForm.class.getName() + ".signInName";

	// The base has a trailing slash for classpath lookup; the path has none because it is the URL
	// prefix for served files.
	private static final String SIGN_IN_RESOURCES_BASE = "sign-in/";
	private static final String SIGN_IN_RESOURCES_PATH = "sign-in";
	
	private static final String SIGN_IN_TEMPLATE_SDW = "sdw-sign-in.html";
	private static final String SIGN_IN_TEMPLATE_WEBUI = "webui-sign-in.html";
	private static final String SIGN_IN_TEMPLATE_DEFAULT = "sign-in.html";
	private static final String NO_CACHE_CONTROL_DATA = "no-cache, no-store, max-age=0";

}
