/*
 * Wraps a RoleBasedPrincipal with an optional lifetime in seconds and records its creation time
 * when the object is constructed, so build() starts the clock. isValid compares the whole seconds
 * elapsed since then against the lifetime, and it requires hasExpiration() to be true because it
 * reads expirationInSeconds directly.
 */
package oracle.dbtools.rest.principals.cache;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import oracle.dbtools.auth.RoleBasedPrincipal;

public class CachedRoleBasedPrincipal {

	public static class Builder {
		private RoleBasedPrincipal principal;
		private BigDecimal expirationInSeconds;

		Builder() {
		}

		public CachedRoleBasedPrincipal build() {
			return new CachedRoleBasedPrincipal(this.principal, this.expirationInSeconds);
		}

		public Builder expiration(BigDecimal expirationInSeconds) {
			this.expirationInSeconds = expirationInSeconds;

			return this;
		}

		public Builder principal(RoleBasedPrincipal principal) {
			this.principal = principal;
			return this;
		}
	}

	final BigDecimal expirationInSeconds;
	final RoleBasedPrincipal principal;
	/**
	 * Set when build() runs the constructor, not when the builder is created.
	 */
	final LocalDateTime createdDateTime = LocalDateTime.now();

	CachedRoleBasedPrincipal(RoleBasedPrincipal principal, BigDecimal expirationInSeconds) {
		this.principal = principal;
		this.expirationInSeconds = expirationInSeconds;
	}

	public RoleBasedPrincipal getPrincipal() {
		return principal;
	}

	public boolean hasExpiration() {
		return this.expirationInSeconds != null;
	}

	public boolean isValid() {
		// between() truncates to whole seconds; with expiration 3600, 3599 elapsed seconds leave 1
		// (valid) and 3600 leave 0 (invalid).
		Long diff = ChronoUnit.SECONDS.between(createdDateTime, LocalDateTime.now());
		BigDecimal timeToLive = this.expirationInSeconds.subtract(BigDecimal.valueOf(diff));

		return timeToLive.compareTo(BigDecimal.ZERO) > 0;
	}

	public static Builder builder() {
		return new Builder();
	}
}
