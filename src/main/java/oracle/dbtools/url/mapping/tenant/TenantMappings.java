/*
 * Resolves servlet requests to tenant mapping identifiers and looks up, refreshes or clears
 * mappings in one cache. The constructor merges all injected loaders into a single aggregating
 * loader and gives it to the cache factory. That aggregator is the loader the cache is built with.
 * Identifiers come from the injected identifier source. The mapping, refresh and clear calls all
 * go to the same cache instance created at construction.
 */
package oracle.dbtools.url.mapping.tenant;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class TenantMappings {
    private final TenantMappingIdentifiers mappingIdentifiers;
    private final TenantMappingCache<TenantMappingIdentifier, TenantMapping> mappings;

    @Inject
    TenantMappings(
            final Log log,
            final Iterable<TenantMappingLoader> loaders,
            final TenantMappingIdentifiers mappingIdentifiers,
            final TenantMappingCacheFactory cacheFactory) {
        // The cache is created once per instance; the aggregator keeps the Iterable and walks it
        // again on each load call.
        mappings = cacheFactory.getTenantMappingCache(loader(loaders));
        this.mappingIdentifiers = mappingIdentifiers;
    }

    /**
     * Returns this so calls can be chained; it empties the same cache used by mapping and refresh.
     */
    public TenantMappings clear() {
        mappings.clear();
        return this;
    }

    public TenantMappingIdentifier id(final ServletRequest request) {
        return mappingIdentifiers.from(request);
    }

    public Optional<TenantMapping> mapping(
            final TenantMappingIdentifier id,
            final boolean load) throws IOException {
        // The load flag is passed straight to the cache unchanged.
        return mappings.mapping(id, load);
    }

    public Optional<TenantMapping> refresh(
            final HttpServletRequest request,
            final TenantMapping existing) {
        // Uses the same identifier derivation as id, so a refresh targets the entry a lookup for
        // this request would hit.
        final TenantMappingIdentifier id = id(request);
        return refresh(id, existing);
    }

    public Optional<TenantMapping> refresh(
            final TenantMappingIdentifier id,
            final TenantMapping existing) {
        return mappings.refresh(id, existing);
    }

    private TenantMappingLoader loader(final Iterable<TenantMappingLoader> loaders) {
        return new LoaderAggregator(loaders);
    }

    /**
     * Loaders are tried in iteration order and the first present result wins. For example, with
     * loaders A then B, if A returns a mapping, B is never called. An IOException from any loader
     * stops the search and propagates.
     */
    private final class LoaderAggregator implements TenantMappingLoader {
        private final Iterable<TenantMappingLoader> loaders;

        private LoaderAggregator(final Iterable<TenantMappingLoader> loaders) {
            this.loaders = loaders;
        }

        @Override
        public Optional<TenantMapping> load(final TenantMappingIdentifier id) throws IOException {
            for (final TenantMappingLoader loader : loaders) {
                final Optional<TenantMapping> match = loader.load(id);
                if (match.isPresent()) {
                    return match;
                }
            }

            // Reached when there are no loaders or none matched the identifier.
            return Optional.empty();
        }
    }
}
