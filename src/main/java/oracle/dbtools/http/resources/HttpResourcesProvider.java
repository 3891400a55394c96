/*
 * Creates handlers that serve a Resources collection over HTTP. serve(resources) returns a builder
 * that collects a base path and an optional filter, and build() hands these, together with the
 * collaborators injected into the provider, to HttpResourceHandlerImpl. The two-argument serve is
 * shorthand for a builder with only a base path set. Each builder reads the provider's fields
 * directly, so every handler it builds shares the same injected services.
 */
package oracle.dbtools.http.resources;

import jakarta.inject.Inject;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.tash.TashTemplates;
import oracle.dbtools.http.DateFormatter;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.security.PrivilegeConstraints;
import oracle.dbtools.plugin.api.servlet.EntityTags;

@Provides
public class HttpResourcesProvider implements HttpResources {

  @Inject
  public HttpResourcesProvider(
    ContentTypes contentTypes,
    PrivilegeConstraints privileges,
    CompressionFilter compression,
    DateFormatter formatter,
    EntityTags entityTags,
    TashTemplates tashTemplates,
    IOStreams streams
  ) {
    this.contentTypes = contentTypes;
    this.privileges = privileges;
    this.compression = compression;
    this.formatter = formatter;
    this.entityTags = entityTags;
    this.tashTemplates = tashTemplates;
    this.streams = streams;
  }

  @Override
  public Builder serve(Resources resources) {
    // Each call gets a fresh builder whose filter starts as the pass-through filter.
    return new HttpResourcesBuilder(resources);
  }

  @Override
  public HttpResourceHandler serve(Resources resources, String basePath) {
    // No filter is set here, so the handler uses the pass-through filter.
    return serve(resources).basePath(basePath).build();
  }

  private final ContentTypes contentTypes;
  private final PrivilegeConstraints privileges;
  private final TashTemplates tashTemplates;
  private final IOStreams streams;
  private final CompressionFilter compression;
  private final DateFormatter formatter;
  private final EntityTags entityTags;

  /**
   * Stateless and shared by all builders; it returns each resource unchanged.
   */
  private static final HttpResourceFilter NOP_FILTER = new NOPResourceFilter();
  private static final class NOPResourceFilter implements HttpResourceFilter {
    @Override
    public Resource apply(HttpServletRequest request, Resource resource) {
      return resource;
    }
  }

  /**
   * A non-static inner class so build() can reach the provider's injected fields.
   */
  private class HttpResourcesBuilder implements Builder {
    public HttpResourcesBuilder(Resources resources) {
      this.resources = resources;
    }
    @Override
    public Builder basePath(String basePath) {
      // basePath must not be null, since normalize reads its length after the "/" check.
      this.basePath = normalize(basePath);
      return this;
    }
    @Override
    public HttpResourceHandler build() {
      // If basePath() was never called, the base path passed on is null.
      return new HttpResourceHandlerImpl(resources, basePath, filter,
          contentTypes, privileges, compression, formatter, entityTags, tashTemplates, streams);
    }
    @Override
    public Builder filter(HttpResourceFilter filter) {
      // A null filter resets to the pass-through one, so a built handler never holds a null
      // filter.
      if (filter == null) {
        this.filter = NOP_FILTER;
      } else {
        this.filter = filter;
      }
      return this;
    }

    /**
     * Strips leading slashes and ensures exactly one trailing slash, e.g. "/api" becomes "api/"
     * and "api/" stays "api/", while the root "/" becomes the empty string.
     */
    private String normalize(String basePath) {
      if ("/".equals(basePath)) {
        return "";
      }
      // Two extra characters of capacity cover the trailing slash that may be appended.
      final StringBuilder normalized = new StringBuilder(basePath.length() + 2);
      int start = 0;
      while (start < basePath.length() && basePath.charAt(start) == '/') {
        start++;
      }
      normalized.append(basePath, start, basePath.length());
      if (normalized.length() == 0 || normalized.charAt(normalized.length() - 1) != '/') {
        normalized.append('/');
      }
      return normalized.toString();
    }
    private HttpResourceFilter filter = NOP_FILTER;
    private String basePath;
    private final Resources resources;
  }
}
