/*
 * Serves the SQL Developer sign-in landing page and its static files. doGet routes on the matched
 * path template: "/sql-developer" renders the localized index.html template, and any path under
 * "/sql-developer/" goes to a resource handler that reads class path files under "sign-in/". The
 * landing page is rendered only when the request's database URL mapping carries no schema;
 * otherwise a not-found error is raised. Template parameters carry the context path and whether a
 * service-name suffix is configured. After an SSO access-denied redirect, they also carry the
 * message and error_ecid values from the query string.
 */
package oracle.dbtools.signin;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.di.DependencyInjectionException;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.locale.Localization;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.common.tash.TashResources;
import oracle.dbtools.common.tash.TashTemplate;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.resources.HttpResourceHandler;
import oracle.dbtools.http.resources.HttpResources;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.NodeMappingPolicy;
import oracle.dbtools.plugin.api.http.annotations.NodeMappingSupport;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMappingBase;

@Provides
@NodeMappingSupport(NodeMappingPolicy.NOT_ALLOWED)
@Dispatches({
  @PathTemplate(name ="resources", value = "/sql-developer/:resourcePath*"),
  @PathTemplate(name ="index", value = "/sql-developer")
})
public class SDWLandingServlet extends HttpServletBase {
  
  private final HttpResourceHandler httpResources;
  
  private final Log log;
  
  private final ResourcesContainer resources;
  
  private final IOStreams streams;
  
  private final PathTemplates pathTemplates;
  
  // True when the optional db.serviceNameSuffix setting was injected. It is rendered into the page
  // as the text "true" or "false".
  private final boolean isSuffixDefined;

  private static final String TEMPLATE_FILENAME = "index.html";
  private static final String ERROR_ECID = "error_ecid";
  private static final String ERROR_MESSAGE = "message";
  private static final String ERROR_PARAM = "error";
  private static final String ERROR_SSO_ACCESS_DENIED = "sso_access_denied";
  private static final String MESSAGE_SUBSTITUTION = "msg";
  private static final String SUFFIX_SUBSTITUTION = "suffixDefined";

  private static final long serialVersionUID = -7142876878758849926L;
  
  @Inject
  SDWLandingServlet(final Log log, final PathTemplates pathTemplates, final IOStreams streams, final ClassLoaderResources classLoaderResources, final HttpResources httpResources, 
      @Optional @Named("db.serviceNameSuffix") final String suffix) {
    
    this.log = log;
    this.pathTemplates = pathTemplates;
    this.streams = streams;
    
    // Paths are looked up relative to "sign-in/", so the template name index.html resolves inside
    // that class path directory.
    resources = ResourcesContainer.builder(classLoaderResources).base("sign-in/").build();
    
    // The same container backs the static resource requests, mounted under the "sql-developer"
    // base path to match the resources template.
    this.httpResources = httpResources.serve(resources).basePath("sql-developer").build();
    
    isSuffixDefined = suffix!=null;
  }

  @Override
  protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
    
    final PathTemplateMatch match = pathTemplates.matchedTemplate(req);
    
    // Only the "index" template gets the rendered page. Any other matched name, which here means
    // "resources", falls to static serving.
    switch(match.name()) {
      case "index":
        serveLandingPage(req, resp);
        break;
      default:
        resource(req, resp);
        break;
    }
  }
  
  String getContextPath(final HttpServletRequest request) {

    return request.getContextPath();
  }

  // Defaults to true and becomes false only when the request's URL mapping is a database mapping
  // whose target names a non-empty schema. A non-database or null mapping, or a
  // DependencyInjectionException while acquiring one, leaves the result true.
  private Boolean isSchemaLess(final HttpServletRequest request) {
		
		Boolean isSchemaLess=true;
		try {
	          final ServletRequests requests = ServletRequests.getInstance();
	          final Services services = requests.services(request);
	          final URLMapping urlMapping = services.acquire(URLMapping.class);
	          if (urlMapping!=null && urlMapping instanceof DatabaseURLMappingBase) {
	        	  DatabaseURLMappingBase dbURLMapping=(DatabaseURLMappingBase)urlMapping;
	        	  DataSourceTarget target = dbURLMapping.target();
	        	  DataSourceIdentifier id = target.id();
        		  String schema = id.schema();
        		  if(schema!=null && !"".equals(schema)) {
        			  isSchemaLess=false;
        		  }
	          } else {
	        	  log.info("NodeMapping schemaless request for path: " + request.getPathInfo());
	          }
		} catch (DependencyInjectionException e) {
			//cannot acquire url mapping
			log.finest("Cannot acquire URLMapping service for path: " + request.getPathInfo());
		}
		return isSchemaLess;
	}
  
  private void serveLandingPage(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
	  // A schema-bound mapping gets a not-found error, so the landing page is reachable only
	  // without a schema.
	  if(!isSchemaLess(req)) {
		  throw new NotFoundException();
	  }
    // The locale is chosen for each request, and the template is loaded from that locale's
    // resource view on every call.
    final Localization l8n = Localization.choose(req);
    final Resources resources = l8n.resources(this.resources);
    final TashResources templates = new TashResources(log, resources);
    
    final TashTemplate signInForm = getLandingPageTemplate(templates, req);
    
    final AssociativeArrays.Builder<String, String> params = AssociativeArrays.builder();
    
    params.add("contextPath", getContextPath(req));
    
    params.add(SUFFIX_SUBSTITUTION, Boolean.toString(isSuffixDefined));
    
    // The error fields are added only when the error parameter equals "sso_access_denied",
    // ignoring case (for example ?error=SSO_ACCESS_DENIED&message=...). A missing message or
    // error_ecid parameter is added as null; with any other error value, neither key is added.
    if(ERROR_SSO_ACCESS_DENIED.equalsIgnoreCase(req.getParameter(ERROR_PARAM))) {
      
      params.add(MESSAGE_SUBSTITUTION, req.getParameter(ERROR_MESSAGE));
      params.add(ERROR_ECID, req.getParameter(ERROR_ECID));
    }
    
    final Reader text = new StringReader(signInForm.render(params.build()));
    
    // The content type is set before getWriter is called, because the servlet API ignores charset
    // changes made after the writer has been obtained.
    resp.setContentType("text/html");
    
    streams.copy(text, resp.getWriter());
    
    // Flushing commits the response, so the rendered page is sent immediately.
    resp.flushBuffer();
  }
  
  // Loads index.html through the TashResources that was passed in, which is already bound to the
  // request's locale.
  private TashTemplate getLandingPageTemplate(final TashResources resources, final HttpServletRequest req) throws IOException {
    
    final TashTemplate signInTemplate = resources.template(TEMPLATE_FILENAME);
    
    return signInTemplate;
  }
  
  private void resource(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {

    // Delegates to the handler built in the constructor, which serves files from the sign-in/
    // class path directory.
    httpResources.service(req, resp);
  }
}
