/*
 * Gathers the injected services into one Dependencies object when the provider is created. Each
 * builder method returns a new item, callable-item or collection builder that shares that same
 * object. Builders are never reused between calls, but all of them see the same log, JSON,
 * identifier, result-set, pagination and configuration services.
 */
package oracle.dbtools.rest.resource.jdbc;

import jakarta.inject.Inject;

import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.rest.resource.ResourceIdentifiers;

@Provides
public class JDBCCollectionResourcesProvider
    implements JDBCCollectionResources {

    @Inject
    public JDBCCollectionResourcesProvider(Log log, JSONStreams json, ResourceIdentifiers ids, ResultSets resultSets,
            Pagination pagination, Configuration conf) {
        // Built once per provider instance and shared by every builder it hands out.
        deps = new Dependencies(log, json, ids, resultSets, pagination, conf);
    }

    @Override
    public JDBCItemResource.Builder item() {
        // Each call returns a new builder, so state set on one builder does not carry over into
        // the next.
        return new JDBCItemResourceImpl.Builder(deps);
    }

    @Override
    public oracle.dbtools.rest.resource.jdbc.JDBCCallableItemResource.Builder callItem() {
        return new JDBCCallableItemResourceImpl.Builder(deps);
    }

    @Override
    public oracle.dbtools.rest.resource.jdbc.JDBCCollectionResource.Builder collection() {
        return new JDBCCollectionResourceImpl.Builder(deps);
    }

    private final Dependencies deps;
}
