/*
 * Serves static OAuth content bundled on the class path. Requests under /oauth/ are matched by the
 * dispatch templates and handed to an HttpResourceHandler built over the oauth-content/ folder.
 * The same handler answers GET requests and decides the authorization constraint, so content and
 * access rules come from one place.
 */
package oracle.dbtools.oauth;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.http.resources.HttpResourceHandler;
import oracle.dbtools.http.resources.HttpResources;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * OAuthResources merely serves OAuth resources.
 */
@Provides
@Dispatches({@PathTemplate(value="/oauth/:resourcePath*",overlaps=true),@PathTemplate(value="/oauth/")})
public class OAuthResources extends HttpServletBase {
  // Built once in the constructor and shared by getConstraint and doGet.
  private final HttpResourceHandler httpResources;
  

  /** Generated serialVersionUID. */
  private static final long serialVersionUID = -8547861943203551044L;
  
  /**
   * Takes the constraint from the resource handler.
   */
  @Override
  public AuthorizationConstraint getConstraint(final HttpServletRequest request) throws ServletException, IOException {
    return httpResources.getConstraint(request);
  }

  @Inject
  OAuthResources(
                 final ClassLoaderResources classLoaderResources, //
                 final HttpResources httpResources, //
                 final PathTemplates pathTemplates, //
                 final IOStreams streams) {
    // Resources are looked up through the class loader relative to the oauth-content/ prefix.
    final Resources resources = ResourcesContainer.builder(classLoaderResources).base("oauth-content/").build();
    // The base path oauth matches the /oauth prefix in the @Dispatches templates.
    this.httpResources = httpResources.serve(resources).basePath("oauth").build();
  }
  
  @Override
  protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
    httpResources.service(req, resp);
  }
}
