package oracle.dbtools.http.auth;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Challenges a client with no authenticated user to authenticate with Basic credentials in a realm.
 */
@Provides(HttpBasicChallengeConstraint.class)
public class HttpBasicChallengeConstraint extends HttpChallengeConstraint {

	/**
	 * @param realm the realm, as {@code security.basic.realm} names it
	 */
	@Inject
	public HttpBasicChallengeConstraint(@Named("security.basic.realm") String realm) {
		// A missing realm setting fails here, because the superclass rejects a null realm.
		super("Basic", realm);
	}
}
