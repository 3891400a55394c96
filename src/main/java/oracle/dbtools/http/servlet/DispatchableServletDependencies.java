/*
 * Bundles the shared collaborators that dispatchable servlets need (logging, hooks, timers,
 * request and response helpers, authorization, pagination, entity tags and content types) into one
 * injectable object, so a servlet's constructor takes a single argument. The constructor is marked
 * for injection and the class for provision, and every field is final, so the set is fixed once
 * built. The pagination accessor has no public modifier, so only code in this package can reach
 * it.
 */
package oracle.dbtools.http.servlet;

import jakarta.inject.Inject;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.http.auth.RequestAuthorization;
import oracle.dbtools.http.dispatch.hooks.DispatchHooks;
import oracle.dbtools.http.resource.pagination.PaginatedRequests;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.servlet.EntityTags;

@Provides
public class DispatchableServletDependencies {
  private final RequestAuthorization auth;
  private final ContentTypes contentTypes;
  private final EntityTags entityTags;
  private final DispatchHooks hooks;
  private final Log log;
  private final PaginatedRequests pagination;
  private final HttpRequests requests;
  private final HttpResponses responses;
  private final ExecutionTimers timers;
  
  /**
   * The parameter order differs from the field order, so code that builds this by hand must follow
   * this signature.
   */
  @Inject
  public DispatchableServletDependencies(Log log,
      DispatchHooks hooks,
      ExecutionTimers timers,
      HttpRequests requests,
      HttpResponses responses,
      RequestAuthorization auth,
      PaginatedRequests pagination,
      EntityTags entityTags,
      ContentTypes contentTypes) {
    super();
    this.log = log;
    this.hooks = hooks;
    this.timers = timers;
    this.requests = requests;
    this.responses = responses;
    this.auth = auth;
    this.pagination = pagination;
    this.entityTags = entityTags;
    this.contentTypes = contentTypes;
  }

  public final RequestAuthorization auth() {
    return auth;
  }
  
  public final ContentTypes contentTypes() {
    return contentTypes;
  }
  
  public final EntityTags entityTags() {
    return entityTags;
  }
  
  public final DispatchHooks hooks() {
    return hooks;
  }

  public final Log log() {
    return log;
  }

  public final HttpRequests requests() {
    return requests;
  }

  public final HttpResponses responses() {
    return responses;
  }

  public final ExecutionTimers timers() {
    return timers;
  }

  final PaginatedRequests pagination() {
    return pagination;
  }
}
