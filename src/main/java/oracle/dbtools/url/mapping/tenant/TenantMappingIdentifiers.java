/*
 * Builds the TenantMappingIdentifier for a request from a host name. When the optional
 * security.externalHostMappingHeader setting is configured and the request is HTTP, the host comes
 * from that header. Otherwise it is the request's server name.
 */
package oracle.dbtools.url.mapping.tenant;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class TenantMappingIdentifiers {
  private final String hostMappingHeader;
  private final Log log;

  @Inject
  public TenantMappingIdentifiers(Log log, @Optional @Named("security.externalHostMappingHeader") String hostMappingHeader) {
    this.hostMappingHeader = hostMappingHeader;
    this.log = log;
    if (this.hostMappingHeader != null) {
      this.log.finest("TenantMappingIdentifiers using " + this.hostMappingHeader + " for security.externalHostMappingHeader");
    }
  }
  
  public TenantMappingIdentifier from(ServletRequest request) {
    // A request that is not HTTP uses its server name even when the header is configured.
    if (this.hostMappingHeader != null && request instanceof HttpServletRequest) {
      final String publicHost = ((HttpServletRequest)request).getHeader(hostMappingHeader);
      if (publicHost != null) {
        this.log.finest("TenantMappingIdentifiers using " + publicHost + " as the TenantMappingIdentifier value");
        return TenantMappingIdentifier.ofHost(publicHost);
      } else {
        // A missing header does not fail the request: it logs a warning and falls back to the
        // fixed host "unknown_tenant". All such requests therefore share one identifier.
        log.warning("Can not find a value for " + this.hostMappingHeader + " header in the http request. This is a required header and MUST be provided by jetty AclFilter which gets the value from broker. Please check the broker and jetty logs.");
        return TenantMappingIdentifier.ofHost("unknown_tenant");
      }
    } else {
      // With no header configured, the identifier is built from getServerName, the host the
      // request was addressed to.
      return TenantMappingIdentifier.ofHost(request.getServerName());
    }
  }
}
