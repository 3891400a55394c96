/*
 * Stateless factory for route patterns and pattern sets, reachable both through injection and
 * through the static getInstance. builder, globPattern and namedPattern each return a new
 * RoutePatternBuilder, routePattern parses text through RoutePatternBuilder.parse, and the
 * deprecated uriTemplate wraps text and priority in a URITemplatePattern. With no fields, the
 * shared instance and injected ones behave alike.
 */
package oracle.dbtools.http.routes;

import jakarta.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class RoutePatternsProvider implements RoutePatterns {

  @Inject
  public RoutePatternsProvider() {}

  @Override
  public RoutePattern.Builder builder() {
    return new RoutePatternBuilder();
  }

  @Override
  public RoutePattern.Builder globPattern() {
    return new RoutePatternBuilder();
  }

  @Override
  public RoutePattern.Builder namedPattern() {
    return new RoutePatternBuilder();
  }

  @Override
  public <T> RoutePatternSet.Builder<T> patternSet(Class<T> targetType) {
    return new RoutePatternSetImpl.Builder<>(null);
  }

  @Override
  public RoutePattern routePattern(CharSequence pattern) {
    return RoutePatternBuilder.parse(pattern);
  }

  @Override
  @Deprecated
  public RoutePattern uriTemplate(CharSequence text, int priority) {
    return new URITemplatePattern(text.toString(), priority);
  }

  public static RoutePatterns getInstance() {
    return INSTANCE;
  }

  /**
   * Created eagerly when the class loads, so getInstance never returns null.
   */
  private static final RoutePatternsProvider INSTANCE = new RoutePatternsProvider();
}
