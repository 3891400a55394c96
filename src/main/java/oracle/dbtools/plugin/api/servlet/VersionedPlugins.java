package oracle.dbtools.plugin.api.servlet;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

/**
 * Tells a resource about the version of the versioned API that a request was
 * made to.
 */
public interface VersionedPlugins {
  /**
   * The version of the API that the request was made to.
   *
   * @param request the request
   *
   * @return the API version
   */
  public VersionedPlugin versionedPlugin(HttpServletRequest request);

  /**
   * A version of a versioned API.
   */
  public interface VersionedPlugin {
    /**
     * The location of the metadata catalog that describes the API version.
     *
     * @return the catalog's URI
     */
    public URI metadataCatalogURI();
  }
}
