/*
 * Exposes which path template handled the current request. It reads the dispatch score stored on
 * the request and, when that score carries a named pattern, matches the pattern against the
 * request again to recover the path parameters. The parameters are kept raw and decoded on demand.
 */
package oracle.dbtools.http.dispatch;

import jakarta.inject.Inject;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternMatch;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;

/**
 * A provider of {@link PathTemplates}.
 */
@Provides
public class PathTemplatesProvider implements PathTemplates {

  @Inject
  public PathTemplatesProvider() {
    super();
  }

  @Override
  public PathTemplateMatch matchedTemplate(HttpServletRequest request) {

    // A missing attribute is null and fails the instanceof check below, ending in
    // IllegalArgumentException.
    DispatchScore attribute = (DispatchScore) request.getAttribute("oracle.dbtools.http.servlet.dispatch.score");

    if (attribute instanceof PatternDispatchScore) {
      PatternDispatchScore score = (PatternDispatchScore) attribute;

      String name = score.name();
      RoutePattern pattern = score.pattern();

      RoutePatternMatch match = pattern.matches(request);

      // The score names the pattern chosen for this request, so failing to match it here signals
      // inconsistent dispatch state.
      if (match == null) {
        throw new IllegalStateException("Chosen pattern: " + pattern + " does not match this request");
      }

      // Parameters are kept undecoded so that callers can choose between raw and decoded values
      // later.
      MultiMap<String, String> rawParameters = match.parameters(false);

      return new PathTemplateMatchImpl(pattern, name, rawParameters);
    } else {
      throw new IllegalArgumentException("Request does not contain a " + PatternDispatchScore.class.getSimpleName() + " attribute");
    }
  }

  private static class PathTemplateMatchImpl implements PathTemplateMatch {

    private final RoutePattern pattern;
    private final String name;
    private final MultiMap<String, String> rawParameters;

    PathTemplateMatchImpl(RoutePattern pattern, String name, MultiMap<String, String> rawParameters) {
      this.pattern = pattern;
      this.name = name;
      this.rawParameters = rawParameters;
    }

    @Override
    public String name() {
      return name;
    }

    @Override
    public String pattern() {
      return pattern.toString();
    }

    @Override
    public MultiMap<String, String> parameters() {
      return parameters(true);
    }

    /**
     * Decoding builds a new map on every call; keys and non-null values are URL-decoded, and null
     * values are carried through as null.
     */
    @Override
    public MultiMap<String, String> parameters(boolean decode) {

      if (decode) {
        ImmutableMultiMap.Builder<String, String> decoded = Immutables.multiMaps().builder();
        for (Map.Entry<String, String> entry : rawParameters.entries()) {
          String key = URLEncoding.decode(entry.getKey());
          String value = entry.getValue() == null ? null : URLEncoding.decode(entry.getValue());
          decoded.add(key, value);
        }
        return decoded.build();
      }

      return rawParameters;
    }
  }
}
