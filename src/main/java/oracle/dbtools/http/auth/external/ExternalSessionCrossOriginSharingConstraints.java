package oracle.dbtools.http.auth.external;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.http.cors.CrossOriginSharingConstraints;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;

/**
 * The origins whose cross-origin requests an external session is trusted from: those of the
 * {@code security.externalSessionTrustedOrigins} setting. Same-origin requests are always trusted.
 */
public class ExternalSessionCrossOriginSharingConstraints implements CrossOriginSharingConstraints {

	/**
	 * @param origins the trusted origins; none trusts no cross-origin request
	 */
	public ExternalSessionCrossOriginSharingConstraints(String[] origins) {
		List<String> trusted = new ArrayList<>();
		if (origins != null) {
			for (String origin : origins) {
				// Null and blank entries are dropped, and the rest are trimmed. For example, {" a
				// ", "", null} keeps just "a".
				if (origin != null && !origin.trim().isEmpty()) {
					trusted.add(origin.trim());
				}
			}
		}
		// Read-only, so callers of allowedOrigins cannot change what is trusted.
		this.origins = Collections.unmodifiableList(trusted);
	}

	@Override
	public Iterable<String> allowedOrigins() {
		return origins;
	}

	/**
	 * Cross-origin requests are refused when no origin is trusted.
	 */
	@Override
	public CrossOriginSharingPolicy policy() {
		// An empty list denies every cross-origin request.
		return origins.isEmpty() ? CrossOriginSharingPolicy.DENY : CrossOriginSharingPolicy.ALLOW;
	}

	private final List<String> origins;
}
