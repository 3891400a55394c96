/*
 * Wraps the metadata score of a request that matched a handler defined in the schema. Allowed
 * origins, common metadata, ordering, pattern and policy are passed through to the wrapped score,
 * and the resource generator metadata is added alongside. handler asks the dispatch metadata that
 * produced the match to dispatch the request again, turning a method mismatch into
 * MethodNotAllowedException.
 */
package oracle.dbtools.rest.resource.jdbc;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.dispatch.CommonMetaData;
import oracle.dbtools.http.dispatch.HasAllowedMethods;
import oracle.dbtools.http.dispatch.MetaDataScore;
import oracle.dbtools.http.errors.MethodNotAllowedException;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.modules.ResourceHandlerScore;

/**
 * The score of a request matching a handler of a resource defined in the schema, carrying its
 * metadata.
 */
class JDBCResourceHandlerScore implements ResourceHandlerScore {

	JDBCResourceHandlerScore(ResourceGeneratorMetadata metadata, JDBCDispatchMetaData dispatchable,
			MetaDataScore score) {
		this.metadata = metadata;
		this.dispatchable = dispatchable;
		this.score = score;
	}

	@Override
	public Iterable<String> allowedOrigins() {
		return score.allowedOrigins();
	}

	@Override
	public CommonMetaData common() {
		return score.common();
	}

	@Override
	public int compareTo(DispatchScore o) {
		// Ordering is delegated, so wrapping does not change which candidate wins.
		return score.compareTo(o);
	}

	@Override
	public ResourceHandlerScore handler(HttpServletRequest request) throws MethodNotAllowedException {
		// A score that lists allowed methods means the path matched but the method did not, and
		// its methods go into the exception. Any other score is cast, so a score of another type
		// would raise ClassCastException.
		DispatchScore other = dispatchable.canDispatch(request);
		if (other instanceof HasAllowedMethods) {
			throw new MethodNotAllowedException(((HasAllowedMethods) other).allowedMethods());
		}
		return (ResourceHandlerScore) other;
	}

	@Override
	public boolean isMatch() {
		// Fixed true, whatever the wrapped score holds.
		return true;
	}

	@Override
	public RoutePattern pattern() {
		return score.pattern();
	}

	@Override
	public CrossOriginSharingPolicy policy() {
		return score.policy();
	}

	@Override
	public ResourceGeneratorMetadata resourceGeneratorMetadata() {
		return metadata;
	}

	@Override
	public String toString() {
		return "JDBCResourceHandlerScore [" + score + "]";
	}

	private final JDBCDispatchMetaData dispatchable;
	private final ResourceGeneratorMetadata metadata;
	private final MetaDataScore score;
}
