package oracle.dbtools.url.mapping;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.servlet.ServletRequests;

/**
 * The parent implementation of {@link URLMapping}. A request is served in a scope of services
 * made for it by the mapping it resolves to: the scope holds that {@link URLMapping} and what
 * {@link #addServices(ServletRequest, Services.Builder)} adds, and it is closed when the request
 * has been served.
 */
public abstract class URLMappingBase implements URLMapping {

	/**
	 * Nothing is checked here. A null mapper is rejected by the URLMappingBase constructor.
	 */
	public abstract static class BuilderBase {
		private RequestMapper mapper;

		/**
		 * Sets the request mapper of the mapping.
		 * 
		 * @param mapper the request mapper
		 * @return this builder
		 */
		public BuilderBase mapper(RequestMapper mapper) {
			this.mapper = mapper;
			return this;
		}

		protected RequestMapper mapper() {
			return mapper;
		}

		public abstract URLMapping build();
	}

	protected URLMappingBase(RequestMapper mapper) {
		// A null mapper fails here with NullPointerException. That lets equals, hashCode and
		// toString use it without checks.
		this.mapper = Objects.requireNonNull(mapper);
	}

	/**
	 * Resolves the request, then serves it in the scope of the resolved mapping.
	 * 
	 * @throws NotFoundException if the request resolves to no mapping
	 */
	@Override
	public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		final URLMapping resolved = resolve(request);
		if (resolved == null) {
			throw new NotFoundException();
		}
		// Only a URLMappingBase can be served in a scope of its own. Any other resolved mapping
		// gets the request and serves it itself.
		if (resolved instanceof URLMappingBase) {
			((URLMappingBase) resolved).serve(request, response, chain);
		} else {
			resolved.doFilter(request, response, chain);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The classes must match exactly. Mappings of different subclasses with equal mappers are
		// never equal, which keeps equals symmetric when subclasses add fields.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return mapper.equals(((URLMappingBase) obj).mapper);
	}

	@Override
	public int hashCode() {
		return mapper.hashCode();
	}

	@Override
	public RequestMapper mapper() {
		return mapper;
	}

	/**
	 * A mapping without metadata of its own is its own refresh.
	 */
	@Override
	public URLMapping refresh() {
		return this;
	}

	/**
	 * A mapping that resolves no further serves the requests itself.
	 */
	@Override
	public URLMapping resolve(ServletRequest request) throws TargetNotAvailableException {
		return this;
	}

	@Override
	public String toString() {
		return mapper.toString();
	}

	/**
	 * Adds the services of the request to its scope. The scope holds this mapping already.
	 * 
	 * @param request  the request
	 * @param services the scope of the request
	 */
	protected void addServices(ServletRequest request, Services.Builder services) {
	}

	/**
	 * Changes the request before it is passed on, once it is bound to its scope.
	 * 
	 * @param request the request
	 * @return the changed request
	 */
	protected ServletRequest modify(ServletRequest request) {
		return request;
	}

	/**
	 * Lets the mapping answer a failure of the request in its own way.
	 * 
	 * @param request the request, bound to its scope
	 * @param e       the failure
	 * @return the failure to report
	 */
	protected ServletResponseException onServletResponseException(ServletRequest request, ServletResponseException e) {
		return e;
	}

	/**
	 * @param request the request
	 * @return the scope of services the request is served in
	 */
	protected Services services(ServletRequest request) {
		return ServletRequests.getInstance().services(request);
	}

	private void serve(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		final ServletRequests requests = ServletRequests.getInstance();
		// The request's current scope is extended, not replaced, so services bound earlier stay
		// visible. The mapping is set before addServices, so subclasses can find it there.
		final Services.Builder builder = services(request).extend();
		builder.set(URLMapping.class, this);
		addServices(request, builder);
		final Services scope = builder.build(SCOPE_NAME);
		try {
			// This is bound inside the try, so the scope is closed even if binding it to the
			// request fails.
			final HttpServletRequest scoped = requests.services(request, scope);
			try {
				final ServletRequest modified = modify(scoped);
				mapper.doFilter(modified, response, chain);
			} catch (ServletResponseException e) {
				// The failure is handled against the scoped request, so the handler can read the
				// services of this mapping.
				throw onServletResponseException(scoped, e);
			}
		} finally {
			// This runs after the chain returns or throws. The scope lasts exactly as long as the
			// request is being served.
			scope.close();
		}
	}

	private final RequestMapper mapper;

	private static final String SCOPE_NAME = "urlMapping";
}
