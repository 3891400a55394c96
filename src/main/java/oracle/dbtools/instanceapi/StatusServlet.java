/*
 * Reports a summary of the JDBC pool cache: how many cached pools are valid and how many are
 * invalid, plus self, describedby and related links. doGet fills a PoolsStatus bean and hands it
 * to printResponse, which serializes it with the injected Jackson ObjectMapper. The bean's
 * annotations fix the JSON property names and their order. The related link points to the pools
 * collection, resolved relative to this request's URI.
 */
package oracle.dbtools.instanceapi;

import static oracle.dbtools.instanceapi.InstanceAPIConstants.DATABASE_POOLS_SERVLET_PATH;
import static oracle.dbtools.instanceapi.InstanceAPIConstants.PLUGIN_NAME;
import static oracle.dbtools.instanceapi.InstanceAPIConstants.STATUS_SERVLET_PATH;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.functions.MaybeValid;
import oracle.dbtools.common.hyperlinks.Hyperlink;
import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.common.hyperlinks.Hyperlinks;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.jdbc.pools.JDBCPool;
import oracle.dbtools.jdbc.pools.JDBCPoolCache;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BelongsTo;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.IntroducedSince;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.plugin.api.servlet.VersionedPlugins;

@Dispatches(@PathTemplate(STATUS_SERVLET_PATH))
@IntroducedSince("20.2.0")
@BelongsTo(PLUGIN_NAME)
@Provides
public class StatusServlet extends HttpServletBase {
  private static final long serialVersionUID = -1390234767520384729L;
  
  private final ObjectMapper     jsonMapper;
  private final JDBCPoolCache    pools;
  private final VersionedPlugins versionedPlugins;
  
  @Inject
  public StatusServlet(JDBCPoolCache pools,
                       ObjectMapper jsonMapper,
                       VersionedPlugins versionedPlugins) {
    this.pools = pools;
    this.jsonMapper = jsonMapper;
    this.versionedPlugins = versionedPlugins;
  }
  
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    PoolsStatus status = new PoolsStatus();
    URI uri = URIs.uri(request);
    
    int validPools = 0;
    int invalidPools = 0;
    
    // Each cached entry is counted once, by its validity at this moment; no pool is created or
    // checked here.
    for (Map.Entry<DataSourceIdentifier, ? extends MaybeValid<JDBCPool>> entry : pools.cached()) {
      MaybeValid<JDBCPool> pool = entry.getValue();
      if (pool.isValid()) {
        validPools ++;
      } else {
        invalidPools ++;
      }
    }
    
    status.setValidPoolsCount(validPools);
    status.setInvalidPoolsCount(invalidPools);
    
    status.addLink("self", uri);
    status.addLink("describedby", versionedPlugins.versionedPlugin(request).metadataCatalogURI());
    // Resolving "database-pools-cache/" against ".../status" replaces the last segment, which
    // gives ".../database-pools-cache/".
    status.addLink("related", uri.resolve(DATABASE_POOLS_SERVLET_PATH));

    printResponse(response, status);
  }
  
  /**
   * Try-with-resources closes the generator, and with Jackson's default settings that also closes
   * the response writer. An IOException is rethrown as InternalServerException.
   */
  private void printResponse(HttpServletResponse response, PoolsStatus status) {
    JsonFactory jsonFactory = new JsonFactory();
    try (JsonGenerator json = jsonFactory.createGenerator(response.getWriter())) {
      response.setContentType(ContentTypes.JSON.mediaType());
      jsonMapper.writeValue(json, status);
    } catch (IOException e) {
      throw new InternalServerException(e);
    }
  }
  
  @JsonPropertyOrder({"invalid_pools_count", "valid_pools_count", "links"})
  private class PoolsStatus {
    
    // Links accumulate in the builder, and getLinks builds a fresh set from it each time it is
    // called.
    final HyperlinkSet.Builder links = Hyperlinks.<Hyperlink>setBuilder();
    
    private int invalidPoolsCount;
    private int validPoolsCount;
    
    public void addLink(String rel, URI href) {
      links.add(rel, href);
    }
    
    @JsonProperty("invalid_pools_count")
    public int getInvalidPoolsCount() {
      return invalidPoolsCount;
    }
        
    @JsonProperty("links")
    public Collection<Hyperlink> getLinks() {
      return links.build().values();
    }
    
    @JsonProperty("valid_pools_count")
    public int getValidPoolsCount() {
      return validPoolsCount;
    }
    
    // The setters carry the same names as the getters, so Jackson treats each pair as one
    // property.
    @JsonProperty("invalid_pools_count")
    public void setInvalidPoolsCount(int invalidPoolsCount) {
      this.invalidPoolsCount = invalidPoolsCount;
    }
    
    @JsonProperty("valid_pools_count")
    public void setValidPoolsCount(int validPoolsCount) {
      this.validPoolsCount = validPoolsCount;
    }
  }
}
