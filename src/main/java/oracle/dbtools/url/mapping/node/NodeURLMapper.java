/*
 * Wraps NodeMapper in a single NodeURLMapping built once at construction. map returns that shared
 * mapping when the mapper accepts the request, and null otherwise.
 */
package oracle.dbtools.url.mapping.node;

import jakarta.inject.Inject;

import javax.servlet.ServletRequest;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.url.mapping.URLMapper;
import oracle.dbtools.url.mapping.URLMapping;

@Provides(NodeURLMapper.class)
public class NodeURLMapper implements URLMapper {
  private final NodeURLMapping mapping;
  
  @Inject
  NodeURLMapper(NodeMapper nodeMapper) {
    this.mapping = new NodeURLMapping(nodeMapper);
  }
  
  @Override
  public URLMapping map(ServletRequest request) {
    if (this.mapping.mapper().matches(request)) {
      return this.mapping;
    }
    
    return null;
  }
}
