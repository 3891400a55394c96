/*
 * Factory for common request mappers, built on the RequestMapperImpl builder. The injected context
 * path is used to extract base paths from URLs. It also reports the PDB and gateway flags, which
 * only RequestMapperImpl instances carry; other implementations get false.
 */
package oracle.dbtools.url.mapping;

import jakarta.inject.Inject;

import java.net.URI;

import oracle.dbtools.common.uri.ContextPath;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class RequestMappersProvider implements RequestMappers {

	@Inject
	public RequestMappersProvider(ContextPath contextPath) {
		this.contextPath = contextPath;
	}

	@Override
	public RequestMapper anyPath() {
		return new RequestMapperImpl.Builder().build();
	}

	@Override
	public RequestMapper basePath(String basePath) {
		return new RequestMapperImpl.Builder().basePath(basePath).build();
	}

	@Override
	public RequestMapper baseUrl(URI baseUrl) {
		String host = baseUrl.getHost();
		RequestMapper serverName = host(host);
		// If the context path yields no path for the URL, a host-only mapper is returned;
		// otherwise the mapper matches both the host and the base path.
		final String basePath = contextPath.path(baseUrl);
		if (basePath == null) {
			return serverName;
		}
		return new RequestMapperImpl.Builder().host(host).basePath(basePath).build();
	}

	@Override
	public boolean isPDBMapping(RequestMapper mapper) {
		if (mapper instanceof RequestMapperImpl) {
			return ((RequestMapperImpl) mapper).pdbMapping();
		}
		return false;
	}
	
	@Override
	public boolean isPLSQLMapper(RequestMapper mapper) {
		if (mapper instanceof RequestMapperImpl) {
			return ((RequestMapperImpl) mapper).plsqlGateway();
		} else {
			return false;
		}
	}

	@Override
	public RequestMapper plsql(RequestMapper parent) {
		// The parent's settings are copied through modify(), so the parent itself is unchanged.
		final RequestMapper.Builder builder = parent.modify();
		return builder.plsqlGateway().build();
	}
	
	@Override
	public RequestMapper regex(String pattern) {
		return new RequestMapperImpl.Builder().regex(pattern).build();
	}

	@Override
	public RequestMapper host(String host) {
		return new RequestMapperImpl.Builder().host(host).build();
	}

	@Override
	public String getContextPath() {
		return contextPath.path();
	}

	private final ContextPath contextPath;
}
