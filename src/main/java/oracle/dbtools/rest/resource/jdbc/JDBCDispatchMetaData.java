package oracle.dbtools.rest.resource.jdbc;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.servlet.ServletRequest;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.http.dispatch.AllowedMethodsScore;
import oracle.dbtools.http.dispatch.DispatchMetaData;
import oracle.dbtools.http.dispatch.MetaDataScore;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.modules.ResourceHandlerKey;

/**
 * Wraps a DispatchMetaData rule set and, on a match, resolves generator metadata for the chosen
 * resource. The cache has no size bound or expiry, so it keeps one entry per distinct method and
 * pattern for the life of this instance.
 */
class JDBCDispatchMetaData implements Dispatchable<ServletRequest> {

	private final Cache<ResourceHandlerKey, ResourceGeneratorMetadata> handlerCache;
	private final DispatchMetaData metadata;
	private final ServletRequests requests;

	JDBCDispatchMetaData(ServletRequests requests, DispatchMetaData metadata) {
		this.requests = requests;
		this.metadata = metadata;
		handlerCache = CacheBuilder.newBuilder().build();
	}

	/**
	 * Return a dispatchable object with a score, the score describes how well the
	 * request can be handled by the metadata rule set.
	 * 
	 * Caching of metadata rule sets is by handler key, significant items being
	 * pattern methods.
	 * 
	 * @see ResourceHandlerKey
	 * 
	 * @param request the servlet request being dispatched
	 * 
	 * @return return dispatchable score
	 */
	@Override
	public DispatchScore canDispatch(ServletRequest request) {
		JDBCResources jdbcResources = jdbcResources(request);
		DispatchScore score = metadata.canDispatch(request);
		if (score.isMatch()) {
			if (score instanceof MetaDataScore) {
				MetaDataScore mdScore = (MetaDataScore) score;
				return load(jdbcResources, mdScore);
			} else if (score instanceof AllowedMethodsScore) {
				AllowedMethodsScore allowed = (AllowedMethodsScore) score;
				// Only the GET handler is adapted. The cast assumes the score passed in is a
				// MetaDataScore.
				return allowed.adaptGetHandler(s -> load(jdbcResources, (MetaDataScore) s));
			}
		}
		return score;
	}

	/**
	 * Return dispatchable descriptive text.
	 * 
	 * @return dispatchable descriptive text
	 */
	@Override
	public String toString() {
		return metadata.toString();
	}

	/**
	 * Return JDBC Resources context from request services.
	 * 
	 * @param request servlet request
	 * 
	 * @return JDBC Resources context
	 */
	private JDBCResources jdbcResources(ServletRequest request) {
		return requests.services(request).acquire(JDBCResources.class);
	}

	/**
	 * Load JDBC chosen resource metadata from JDBC Resources and then place the
	 * accepted match into the returned dispatch score.
	 * <p>
	 * If the metadata has already been handled then re-use the results.
	 * </p>
	 * 
	 * @param jdbcResources JDBC Resources
	 * @param score         matching score
	 * 
	 * @return JDBC Resources metadata bound into a dispatch score
	 * 
	 * @see JDBCResources
	 * @see JDBCResourceHandlerScore
	 */
	private JDBCResourceHandlerScore load(JDBCResources jdbcResources, MetaDataScore score) {
		JDBCChosenResource chosen = (JDBCChosenResource) score.handle();
		// The key holds only the method and pattern. Chosen resources that agree on both share one
		// cached entry, whichever request loaded it first.
		ResourceHandlerKey handlerKey = new ResourceHandlerKey(chosen.method(), chosen.pattern());
		try {
			// Guava runs the loader once per absent key, even under concurrent requests. A failed
			// load is not cached, so the next request for that key retries it.
			ResourceGeneratorMetadata resourceGeneratorMetadata = handlerCache.get(handlerKey,
					new Callable<ResourceGeneratorMetadata>() {
						@Override
						public ResourceGeneratorMetadata call() throws Exception {
							return jdbcResources.generatorMetadata(chosen);
						}
					});
			return new JDBCResourceHandlerScore(resourceGeneratorMetadata, this, score);
		} catch (ExecutionException e) {
			// A checked exception from the loader becomes a server error that carries the original
			// cause.
			throw new InternalServerException(e.getCause(), new Reason[0]);
		} catch (RuntimeException e) {
			// Guava wraps an unchecked loader failure in a RuntimeException. Unwrapping a
			// NotFoundException lets it reach the dispatcher as itself rather than wrapped.
			if (e.getCause() != null && e.getCause() instanceof NotFoundException) {
				throw (NotFoundException) e.getCause();
			} else {
				throw e;
			}
		}
	}
}
