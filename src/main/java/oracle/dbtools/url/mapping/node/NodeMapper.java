/*
 * Decides whether a request may be served by a node-level mapping. It asks
 * DispatchableServletsChooser for the best dispatcher and accepts the request only when that
 * choice scores a match. The chosen dispatcher can then veto: an explicit HasNodeMappingPolicy
 * answer decides first. Without one, a NodeMappingSupport annotation on the dispatcher's class
 * with the value NOT_ALLOWED rejects the request.
 */
package oracle.dbtools.url.mapping.node;

import jakarta.inject.Inject;

import javax.servlet.ServletRequest;

import oracle.dbtools.dispatch.ChosenDispatcher;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.http.dispatch.DispatchableServletsChooser;
import oracle.dbtools.http.servlet.HasNodeMappingPolicy;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.NodeMappingPolicy;
import oracle.dbtools.plugin.api.http.annotations.NodeMappingSupport;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMapperImpl;

@ApplicationScoped
@Provides(NodeMapper.class)
public class NodeMapper extends RequestMapperImpl {
  private final InstanceLocator locator;
  private final DispatchableServletsChooser servlets;
  
  @Inject
  NodeMapper(Log log,
             InstanceLocator locator,
             DispatchableServletsChooser servlets) {
    super(ANY_ROUTE);
    this.locator = locator;
    this.servlets = servlets;
  }

  @Override
  public boolean matches(ServletRequest request) {
    ChosenDispatcher<ServletRequest> chosen = this.servlets.choose(request);
    DispatchScore score = chosen.score();
    if (score.isMatch()) {
      Dispatchable<ServletRequest> dispatcher = chosen.dispatcher();
      // The policy interface is checked before the annotation, so an implementer's runtime answer
      // overrides any annotation on its class.
      if (dispatcher instanceof HasNodeMappingPolicy) {
        HasNodeMappingPolicy policy = (HasNodeMappingPolicy)dispatcher;
        return policy.nodeMappingAllowed();
      } 
        
      // The annotation is read from the dispatcher's runtime class. If it is absent, or holds any
      // value other than NOT_ALLOWED, node mapping is allowed, so unannotated dispatchers are
      // allowed by default.
      NodeMappingSupport nodeMappingSupport = chosen.dispatcher().getClass().getAnnotation(NodeMappingSupport.class);
      if (nodeMappingSupport != null && nodeMappingSupport.value() == NodeMappingPolicy.NOT_ALLOWED) {
         return false;
      }
      return true;
    }
    
    // When no dispatcher matches the request, it is never node-mapped.
    return false;
  }
}
