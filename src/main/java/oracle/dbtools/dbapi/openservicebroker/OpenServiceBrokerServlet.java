/*
 * Serves the Open Service Broker catalog (GET) and service instance (PUT and DELETE with a JSON
 * body) routes as one HTTP servlet, which the database management services setting can disable.
 * The constructor gets a connection and a handler from OSBDelegates and passes the connection and
 * the exclude flag to the abstract base. Provisioning, the static catalog path and token lookup
 * are each forwarded to that handler, so CDB versus non-CDB behaviour is decided once, at
 * injection time.
 */
package oracle.dbtools.dbapi.openservicebroker;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.tash.TashTemplates;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BelongsTo;
import oracle.dbtools.plugin.api.http.annotations.DisabledBy;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.IntroducedSince;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

@Provides(HttpServlet.class)
@Dispatches({
    // The catalog route accepts only GET and is not paginated. The service_instance route takes
    // :instance_id from the path and accepts only JSON bodies.
    @PathTemplate(name = "catalog", value = "/openservicebroker/v2/catalog",
            pagination = PaginationStrategy.NOT_PAGINATED, methods = "GET"),

    @PathTemplate(name = "service_instance", value = "/openservicebroker/v2/service_instances/:instance_id",
            methods = { "PUT", "DELETE" }, accepts = "application/json")
})
@BelongsTo("ords-db-api")
@DisabledBy("database.api.management.services.disabled")
@IntroducedSince("20.1.0")
public class OpenServiceBrokerServlet extends AbstractOpenServiceBroker {

    private static final long serialVersionUID = -1593521867580680604L;
    // Fixed at construction to either the CDB or the non-CDB handler and shared by every request
    // this servlet serves.
    private final OpenServiceBrokerHandler handler;

    @Inject
    public OpenServiceBrokerServlet(Log log, PathTemplates pathTemplates, ClassLoaderResources classLoaderResources,
            ObjectMapper jsonMapper, URLMappingTargetIdentifier targetIdentifier, TashTemplates tashTemplates,
            IOStreams streams, OSBDelegates delegates, @Named("feature.openservicebroker.exclude") boolean excludePool) {

        // excludePool is the feature.openservicebroker.exclude setting, which defaults to false.
        super(log, pathTemplates, classLoaderResources, jsonMapper, targetIdentifier, tashTemplates, streams,
				delegates.connection(), excludePool);
        // The handler receives this servlet. It is a CDBServiceHandler only when a cdb_admin
        // connection was injected.
        this.handler = delegates.handler(this);
    }

    @Override
    protected void provision(ProvisioningRequest provisioningRequest, HttpServletResponse resp) {
        handler.provision(provisioningRequest, resp);
    }

    @Override
    protected String staticCatalogPath() {
        return handler.staticCatalogPath();
    }

    @Override
    protected Map<String, String> tokens(String encodedPoolIdentifier) {
        return handler.tokens(encodedPoolIdentifier);
    }
}
