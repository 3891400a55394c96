package oracle.dbtools.url.mapping.tenant;

import java.util.Objects;

import oracle.dbtools.url.mapping.RequestMapper;

/**
 * Identifies the tenant a request is for: the host the request was sent to.
 */
public final class TenantMappingIdentifier {

	/**
	 * The host may be null, which means the identifier is not tied to any host.
	 */
	private TenantMappingIdentifier(String host) {
		this.host = host;
	}

	/**
	 * @param host the host of the tenant
	 * @return the identifier of the tenant of the host
	 */
	public static TenantMappingIdentifier ofHost(String host) {
		return new TenantMappingIdentifier(host);
	}

	/**
	 * @param id the identifier, may be null
	 * @return the host of the tenant, null for a null identifier
	 */
	public static String host(TenantMappingIdentifier id) {
		return id == null ? null : id.host;
	}

	/**
	 * Narrows a request mapper to the requests of this tenant.
	 * 
	 * @param mapper the request mapper
	 * @return a request mapper that also requires the tenant's host
	 */
	public RequestMapper modify(RequestMapper mapper) {
		// A null host leaves the mapper unchanged, so it still matches requests for any host.
		if (host == null) {
			return mapper;
		}
		return mapper.modify().host(host).build();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof TenantMappingIdentifier)) {
			return false;
		}
		// Equality uses the host alone, and two null hosts are equal; hashCode agrees, so
		// identifiers work as map keys.
		return Objects.equals(host, ((TenantMappingIdentifier) obj).host);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(host);
	}

	@Override
	public String toString() {
		// A null host prints as "null", which is what appears in a not-found message.
		return String.valueOf(host);
	}

	private final String host;
}
