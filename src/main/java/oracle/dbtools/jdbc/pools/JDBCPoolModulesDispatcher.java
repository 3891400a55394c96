/*
 * Servlet entry point for the JDBC pool modules that adds no routing logic of its own. It builds a
 * dispatcher from the modules' metadata and delegates both the dispatch decision and request
 * handling to it.
 */
package oracle.dbtools.jdbc.pools;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.DispatchableServletBase;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;

@Provides(DispatchableServlet.class)
@Priority(2147483646)
public class JDBCPoolModulesDispatcher extends DispatchableServletBase implements DispatchableServlet {

  private final DispatchableServlet dispatcher;
  private static final long serialVersionUID = 765494371464756099L;
  
  @Inject
  JDBCPoolModulesDispatcher(DispatchableServletDependencies deps, JDBCPoolModules modules, ResourceGenerators generators) {
    super(deps);
    this.dispatcher = modules.metadata().dispatcher(deps, generators);
  }
  
  @Override
  public DispatchScore canDispatch(ServletRequest request) {
    DispatchScore score = dispatcher.canDispatch(request);
    return score;
  }

  /**
   * The request and response are passed straight to the delegate.
   */
  protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    this.dispatcher.service(req, resp);
  }

}
