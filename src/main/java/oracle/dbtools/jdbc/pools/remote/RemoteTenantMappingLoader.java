/*
 * Resolves a tenant mapping identifier to a pool locator by asking a remote configuration server,
 * but only when one has been injected. The identifier's host is turned into a request by the
 * remote configuration, tagged with a fresh random ECID, and called. A 200 response body is parsed
 * into a RemoteMapping and wrapped, with the response's entity version, in a RemotePoolLocator.
 * Other statuses and socket timeouts become RemoteURLMappingException; a 404 is logged and yields
 * an empty result, and any other failure propagates.
 */
package oracle.dbtools.jdbc.pools.remote;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import oracle.dbtools.common.headers.HttpEntityVersion;
import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.conf.remote.RemoteConfiguration;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.jdbc.pools.JDBCTenantMappingLoaderBase;
import oracle.dbtools.jdbc.pools.JDBCTenantMappings;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.db.JDBCDataSourceLoader;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;
import oracle.dbtools.url.mapping.tenant.TenantMappingLoader;
import oracle.dbtools.web.client.WebRequest;
import oracle.dbtools.web.client.WebResponse;

/**
 * Resolves a mapping from a tenant mapping identifier to a connection pool by calling mapping requests to a remote
 * configuration server.
 */
@Provides
@ApplicationScoped
@Priority(1001)
public class RemoteTenantMappingLoader extends JDBCTenantMappingLoaderBase implements TenantMappingLoader, JDBCDataSourceLoader
{
    private final RemoteMappingReader reader;
    private final RemoteConfiguration remoteConfiguration;

    @Inject
    RemoteTenantMappingLoader(Log log, JDBCTenantMappings mappings, @Optional RemoteConfiguration remoteConfiguration)
    {
        super(log, mappings);

        this.remoteConfiguration = remoteConfiguration;
        // One reader is created per loader and reused by every lookup.
        this.reader = new RemoteMappingReader();
    }

    @Override
    public java.util.Optional<JDBCPoolLocator> locator(TenantMappingIdentifier id) throws IOException
    {

        // 	A new random ECID is attached to each mapping request.
        if (this.remoteConfiguration != null) {
            // An empty result is returned when no remote configuration is injected, when mapHost
            // returns null, or when the server answers 404.
            try {
                String host = TenantMappingIdentifier.host(id);
                WebRequest hostMappingRequest = remoteConfiguration.mapHost(host);
                if (hostMappingRequest != null) {
                    // The request is copied through modify() with a new random ECID, so each call
                    // carries its own identifier.
                    String ecid = Identifiers.randomIdentifier();
                    WebRequest withECID = hostMappingRequest.modify().ecid(ecid).build();
                    try {
                        WebResponse response = withECID.call();
                        // Only exactly 200 counts as success, so any other status code is turned
                        // into an exception.
                        if (response.status() != 200) {
                            throw new RemoteURLMappingException(host, response);
                        } else {
                            // The body stream is closed once the mapping has been read, whether or
                            // not parsing succeeds.
                            try (InputStream content = response.body()) {
                                RemoteMapping mapping = reader.readMappingResult(content);
                                JDBCPoolLocator locator = locator(mapping, response.entityVersion());
                                return java.util.Optional.of(locator);
                            }
                        }
                    } catch (SocketTimeoutException timeoutException) {
                        // A timeout is wrapped with the request and no response, so isNotFound is
                        // false and the exception is rethrown below.
                        throw new RemoteURLMappingException(host, withECID, timeoutException);
                    }
                }
            } catch (RemoteURLMappingException e) {
                // Only a 404 is swallowed and logged; unauthorized, server and timeout failures
                // reach the caller.
                if (!e.isNotFound()) {
                    throw e; //rethrow
                }
                e.log(this.log());
            }
        }
        return java.util.Optional.empty();
    }

    private JDBCPoolLocator locator(RemoteMapping mapping, HttpEntityVersion entityVersion)
    {
        return new RemotePoolLocator(mapping, entityVersion);
    }
}
