/*
 * Reports, as a service-unavailable pool error, that retries ran out. It keeps the pool's
 * configuration so callers going through HasConfiguration can still read it.
 */
package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.DbCommonMessages;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.headers.HttpEntityVersion;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Indicates that DataSource refresh is failed after a version mismatch with Pool configuration.
 * 
 */
public class MaximumRetryAttemptsReached extends ConnectionPoolException implements HasConfiguration {

	private final Configuration conf;

	/**
	 * Package-private and not set by the constructor, so they stay null until same-package code
	 * assigns them. duplicate copies them across.
	 */
	HttpEntityVersion foundVersion;
	HttpEntityVersion expectedVersion;
	
	private static final long serialVersionUID = -7076161476061361064L;

	MaximumRetryAttemptsReached(final DataSourceIdentifier id, final Configuration conf) {
		// The message is built before super runs, which is why msg is static. It names the pool by
		// asking the identifier's pool type for the name of its pool.
		super(ServiceUnavailableError.MAX_RETRY_ATTEMPTS_REACHED, id, msg(id));
		this.conf = conf;
	}

	@Override
	public Configuration conf() {
		return conf;
	}
	
	private static Translatable msg(final DataSourceIdentifier id) {
		final String poolName = id.poolType().poolName(id.pool());
		return new TranslatableMessage(DbCommonMessages.class, "MAX_RETRY_ATTEMPTS_REACHED", "", poolName);
	}
	
	/**
	 * The copy carries the same id, configuration and both version fields, and its type is
	 * MaximumRetryAttemptsReached.
	 */
	@Override
	public ConnectionPoolException duplicate() {
		// Reuses the identifier held by the superclass, so the copy reports the same pool.
		final MaximumRetryAttemptsReached copy = new MaximumRetryAttemptsReached(super.id(), conf);
		copy.foundVersion = foundVersion;
		copy.expectedVersion = expectedVersion;
		return copy;
	}
}
