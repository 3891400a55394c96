package oracle.dbtools.url.mapping.db;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.util.Arrays;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.routes.MatchedTarget;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternSet;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIDescriptions;
import oracle.dbtools.http.versioning.APIVersion;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BelongsTo;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * APIs may qualify mappings with a
 * {@link oracle.dbtools.common.jdbc.provider.ConnectionSchemaType}.
 *
 */
@Provides
public class ConnectionSchemaTypePatterns {

  /**
   * Constructor.
   *
   * @param apiDescriptions Service for qualifying routes with the versions of their APIs
   */
  @Inject
  public ConnectionSchemaTypePatterns(Log log,
      RoutePatterns routes, APIDescriptions apiDescriptions, Iterable<HasConnectionSchemaTypePatterns> patternsProviders) {
    this.routes = routes;
    this.apiDescriptions = apiDescriptions;
    // Patterns from every provider are merged into one set, built once here. Lookups only see the
    // providers present at construction.
    RoutePatternSet.Builder<ConnectionSchemaType> allPatterns = routes.patternSet(ConnectionSchemaType.class);
    for(HasConnectionSchemaTypePatterns provider: patternsProviders) {
      for(Map.Entry<RoutePattern, ConnectionSchemaType> entry: provider.patterns().entries()) {
        RoutePattern pattern = entry.getKey();
        ConnectionSchemaType connectionType = entry.getValue();
        // A provider with no @BelongsTo, or with an empty value, adds its patterns exactly as
        // given.
        String apiName = apiName(provider);
        if (apiName == null) {
          allPatterns.add(pattern, connectionType);
          continue;
        }
        APIDescription api = api(apiName);
        if (api == null) {
          log.finer("Not setting up ConnectionSchemaType patterns for "+provider.getClass().getName()+" because API it belongs to is not enabled: "+apiName);
          // belongs to an apiName that is not enabled in the app
          continue;
        }
        // Otherwise each pattern is added once per API version and once per fixed alias, all under
        // the API's base path.
        RoutePatternSet<ConnectionSchemaType> qualifiedPatterns = resolve(api, pattern, connectionType);
        allPatterns.add(qualifiedPatterns);
      }
    }
    this.patterns = allPatterns.build();
  }

  /**
   * Return schema type parameter value, if any, in request corresponding to first matching pattern.
   *
   * @param request servlet request to match against known patterns
   * @return Matched, configured schema type or null if none
   */
  public ConnectionSchemaType connectionSchemaType(final HttpServletRequest request) {
    MatchedTarget<ConnectionSchemaType> match = this.patterns.choose(request);
    return this.matched(match);
  }

  /**
   * The request is cast to HttpServletRequest, so a request of any other type is rejected by the
   * cast.
   */
  public ConnectionSchemaType connectionSchemaType(javax.servlet.ServletRequest request) {
    return this.connectionSchemaType((HttpServletRequest)request);
  }

  /**
   * Return schema type parameter value, if any, in request corresponding to first matching pattern.
   *
   * @param path path to match against known patterns
   * @return Matched, configured schema type or null if none
   */
  public ConnectionSchemaType connectionSchemaType(final String path) {
    MatchedTarget<ConnectionSchemaType> match = this.patterns.choose(path);
    return this.matched(match);
  }

  private APIDescription api(String apiName) {
    APIDescription api = this.apiDescriptions.api(apiName);
    return api;
  }

  /**
   * The annotation is read from the provider's runtime class.
   */
  private final String apiName(HasConnectionSchemaTypePatterns provider) {
    BelongsTo belongsTo = provider.getClass().getAnnotation(BelongsTo.class);
    if(belongsTo != null) {
      String apiName = belongsTo.value();
      if (!NullOrEmpty.nullOrEmpty(apiName))
        return apiName;
    }
    return null;
  }

  /**
   * A failed match yields null, which callers read as "no schema type".
   */
  private ConnectionSchemaType matched(MatchedTarget<ConnectionSchemaType> match) {
    if (match == null) {
      return null;
    }
    return match.target();
  }

  /**
   * Each result has the API base path plus one version number or alias in front of the pattern. An
   * API with versions 1 and 2 gives four patterns per input: one each for 1, 2, latest and stable.
   */
  private RoutePatternSet<ConnectionSchemaType> resolve(final APIDescription api, final RoutePattern pattern,
      final ConnectionSchemaType connectionType) {
    RoutePatternSet.Builder<ConnectionSchemaType> routes = this.routes.patternSet(ConnectionSchemaType.class);
    /*
     * add pattern starting with each known version of the API
     */
    for (APIVersion version:api.versions()) {
      RoutePattern fullyQualified = pattern.modify().prefix(version.versionNumber()).prefix(api.basePath()).build();
      routes.add(fullyQualified, connectionType);
    }
    /*
     * and starting with each of our fixed aliases
     */
    for (String alias:FIXED_ALIASES) {
      RoutePattern fullyQualified = pattern.modify().prefix(alias).prefix(api.basePath()).build();
      routes.add(fullyQualified, connectionType);
    }
    return routes.build();
  }

  private final APIDescriptions apiDescriptions;
  private final RoutePatternSet<ConnectionSchemaType> patterns;
  private final RoutePatterns routes;

  /**
   * These aliases are added for every enabled API alongside its real version numbers.
   */
  private final static Set<String> FIXED_ALIASES = Arrays.asSet("latest","stable");

}
