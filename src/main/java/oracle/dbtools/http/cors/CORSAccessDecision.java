package oracle.dbtools.http.cors;

import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.http.entities.EntityHeader;
import oracle.dbtools.http.entities.EntityHeaders;

/**
 * Whether a cross-origin request may read its response. A response refusing the request records
 * {@link #DENY} in the internal header {@link InternalHeaders#CORS_ACCESS_DECISION}.
 */
public enum CORSAccessDecision {
	ALLOW, DENY;

	/**
	 * @param headers the headers of a response
	 * @return the decision the response records, {@link #ALLOW} if it records none
	 */
	public static CORSAccessDecision valueOf(EntityHeaders headers) {
		// Case is ignored. Any other value, or no header at all, counts as ALLOW.
		EntityHeader header = headers.header(InternalHeaders.CORS_ACCESS_DECISION);
		if (header != null && DENY.name().equalsIgnoreCase(header.value())) {
			return DENY;
		}
		return ALLOW;
	}
}
