package oracle.insights;

import jakarta.inject.Inject;

import java.io.IOException;
import java.sql.Connection;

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
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Return the contents of the project resources:
 * <ul>
 * <li>http://localhost:<server_port>/_adpins/foo/index.html -&gt; "/adpins-content/foo/index.html"
 * <li>http://localhost:<server_port>/_adpins/bar.html -&gt; "/adpins-content/bar.html"
 * </ul>
 * 
 */
@Provides
@Dispatches(value = { @PathTemplate(value = "/_adpins/:resourcePath*", overlaps = true),
          @PathTemplate("/_adpins/") })
@EnabledBy("feature.sdw")
public class AAPInsightResources extends HttpServletBase {
  // Built once in the constructor and reused for every request this servlet handles.
  private final HttpResourceHandler httpResources;
  
  private static final long serialVersionUID = -8907365415148532729L;
  
  /**
   * Create the resources provider for this endpoint. Files are mapped to the
   * class path in "/adpins-content/".
   * 
   * @param classLoaderResources
   *          {@link ClassLoaderResources} instance for locating files in the
   *          class path.
   * @param httpResources
   *          {@link HttpResources} request dapatcher.
   * @param conn
   *          current database conection.
   */
  @Inject
  AAPInsightResources(ClassLoaderResources classLoaderResources, HttpResources httpResources, Connection conn) {
    // Files resolve under "adpins-content/" on the class path, so a request for
    // /_adpins/foo/index.html reads adpins-content/foo/index.html.
    Resources resources = ResourcesContainer.builder(classLoaderResources).base("adpins-content/").build();
    // The base path "_adpins" matches the /_adpins/ path templates above, so only the rest of the
    // request path selects the file.
    this.httpResources = httpResources.serve(resources).basePath("_adpins").build();
  }
  
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    
      // Every GET, including the bare /_adpins/ path, goes to the same handler.
      httpResources.service(req, resp);
    
  }
 
}
