package oracle.dbtools.rest.resource.cache;

import java.util.concurrent.ExecutionException;

import javax.servlet.ServletRequest;

import com.google.common.cache.Cache;

import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.resource.jdbc.JDBCResourceDispatcher;

/**
 * The resources defined in one schema, loaded once and kept as long as the cache of resource
 * modules is configured to keep them.
 */
public class ResourceCache {

	public ResourceCache(Log log, Cache<String, Dispatchable<ServletRequest>> cache) {
		this.log = log;
		this.cache = cache;
	}

	/**
	 * @param loader loads the resources when they are not held
	 * @return the chooser of the handlers of the schema's resources
	 */
	public Dispatchable<ServletRequest> dispatchable(JDBCResourceDispatcher loader) {
		try {
			// Everything is held under the single key MODULES, so there is at most one entry and
			// concurrent callers share one load.
			return cache.get(MODULES, loader::dispatchable);
		} catch (ExecutionException e) {
			// A checked failure of the loader reaches the caller as an InternalServerException
			// with the original cause.
			throw new InternalServerException(e.getCause());
		} catch (RuntimeException e) {
			// an unchecked failure of the loader is wrapped by the cache; it reaches the caller as
			// itself
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			throw e;
		}
	}

	/**
	 * Drops the resources held, so that they are loaded again.
	 */
	public void invalidate() {
		log.fine("Resource modules cache invalidated");
		cache.invalidateAll();
	}

	private static final String MODULES = "modules";

	private final Cache<String, Dispatchable<ServletRequest>> cache;
	private final Log log;
}
