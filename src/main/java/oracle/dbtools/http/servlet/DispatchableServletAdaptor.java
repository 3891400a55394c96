/*
 * Wraps a plain servlet so it can take part in dispatch: routing decisions go to the supplied
 * metadata, while lifecycle calls and request handling go to the wrapped servlet. Before each
 * request is served, the servlet class's EnabledBy and DisabledBy annotations are collected and
 * handed to the metadata, which decides whether the request is rejected. Authorization constraints
 * and error handling use the wrapped servlet's own implementation when it has the matching
 * interface, and otherwise fall back to the base class. The wrapped servlet is initialised with
 * this adaptor's servlet config.
 */
package oracle.dbtools.http.servlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.dispatch.DispatchMetaData;
import oracle.dbtools.http.errors.DisabledException;
import oracle.dbtools.plugin.api.http.annotations.DisabledBy;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.NodeMappingPolicy;
import oracle.dbtools.plugin.api.http.annotations.NodeMappingSupport;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.servlet.ErrorResponseHandler;
import oracle.dbtools.plugin.api.servlet.HasDynamicAuthorization;

public class DispatchableServletAdaptor extends DispatchableServletBase implements DispatchableServlet, HasNodeMappingPolicy {
  
  /**
   * Set only when the wrapped servlet itself handles error responses; null sends onError to the
   * base class.
   */
  private ErrorResponseHandler errorHandler;
  private final DispatchMetaData metadata;
  private final Servlet servlet;
  
  private static final long serialVersionUID = -6943185859227664348L;

  public DispatchableServletAdaptor(DispatchMetaData metadata, Servlet servlet, DispatchableServletDependencies deps) {
    super(deps);
    this.metadata = metadata;
    this.servlet = servlet;
    // The same object is held twice, as servlet and as error handler, so onError needs no type
    // check on each call.
    if (servlet instanceof ErrorResponseHandler) {
      this.errorHandler = (ErrorResponseHandler) servlet;
    } else {
      this.errorHandler = null;
    }    
  }

  @Override
  public DispatchScore canDispatch(ServletRequest request) {
    return metadata.canDispatch(request);
  }

  @Override
  public void destroy() {
    servlet.destroy();
  }
  
  @Override
  public AuthorizationConstraint getConstraint(HttpServletRequest request) throws ServletException, IOException {
    AuthorizationConstraint constraint = null;
    // A servlet that supplies its own constraint can return USE_DEFAULT_CONSTRAINTS to ask for the
    // base class's rules instead.
    if (servlet instanceof HasDynamicAuthorization) {
      constraint = ((HasDynamicAuthorization) servlet).getConstraint(request);
      if (HasDynamicAuthorization.USE_DEFAULT_CONSTRAINTS.equals(constraint)) {
        constraint = super.getConstraint(request);
      }
    } else {
      // Servlets without dynamic authorization get the USE_DEFAULT_CONSTRAINTS marker itself, not
      // the base rules, so callers must recognise the marker.
      constraint = HasDynamicAuthorization.USE_DEFAULT_CONSTRAINTS;
    }
    return constraint;
  }

  @Override
  public void init() throws ServletException {
    servlet.init(getServletConfig());
  }

  @Override
  public boolean onError(HttpServletRequest request, HttpServletResponse response, int statusCode, Throwable cause) throws ServletException, IOException {
    if (errorHandler == null) {
      return super.onError(request, response, statusCode, cause);
    }
    return errorHandler.onError(request, response, statusCode, cause);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("DispatchableServletAdaptor [metadata=");
    builder.append(metadata);
    builder.append(", servlet=");
    builder.append(servlet);
    builder.append("]");
    return builder.toString();
  }
  
  protected final void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    // The disabled check runs on every request, before the wrapped servlet sees it; rejection is
    // signalled by DisabledException rather than by writing a response here.
    if (isServletDisabled(req)) {
      throw new DisabledException();
    }
    servlet.service(req, resp);
  }
  
  public boolean nodeMappingAllowed() {
    // Mapping is allowed unless the servlet class carries NodeMappingSupport with NOT_ALLOWED; an
    // absent annotation means allowed.
    NodeMappingSupport nodeMappingSupport = servlet.getClass().getAnnotation(NodeMappingSupport.class);
    if (nodeMappingSupport != null && nodeMappingSupport.value()==NodeMappingPolicy.NOT_ALLOWED) {
        return false;
    }
    return true;
  }
  
  /**
   * Returns <code>true</code> if the servlet java annotation or parameter indicates that it should be disabled.
   * @param req Current request
   * @return <code>true</code> iff the service is disabled
   */
  private boolean isServletDisabled(HttpServletRequest req) {
    // When an annotation is absent its list stays empty and the condition stays null, so the
    // metadata always gets the same four arguments.
    List<String> disabledBy = new ArrayList<>();
    List<String> enabledBy = new ArrayList<>();
    String enabledByCondition = null;
    EnabledBy enabledByAnnotation = servlet.getClass().getAnnotation(EnabledBy.class);
    if (enabledByAnnotation != null) {
      enabledBy.addAll(Arrays.asList(enabledByAnnotation.value())); 
      // The condition is passed on in its string form.
      enabledByCondition = enabledByAnnotation.condition().toString();          
    }
    DisabledBy disabledByAnnotation = servlet.getClass().getAnnotation(DisabledBy.class);
    if (disabledByAnnotation != null) {
      disabledBy.addAll(Arrays.asList(disabledByAnnotation.value())); 
    }
    return metadata.isDisabled(req, disabledBy, enabledBy, enabledByCondition);
  }
}
