/*
 * Creates DatabasePoolConfiguration instances stamped with the injected clock's current instant,
 * either from a HasConfiguration or by looking up an identifier's configuration in
 * DataSourceConfigurations.
 */
package oracle.dbtools.common.config.db;

import java.time.Clock;
import java.time.Instant;

import oracle.dbtools.common.jdbc.ConfigurationDoesNotExistException;
import oracle.dbtools.common.jdbc.ConnectionPoolExceptions;
import oracle.dbtools.common.jdbc.HasConfiguration;
import oracle.dbtools.common.pools.DataSourceConfigurations;
import oracle.dbtools.plugin.api.conf.Configuration;

public class DatabasePoolConfigurations {
	private final Clock clock;
	private final DataSourceConfigurations confs;
	public DatabasePoolConfigurations(Clock clock) {
		this(clock, null);
	}
	/**
	 * confs is null when built through the public constructor; only the identifier-based from
	 * methods read it.
	 */
	DatabasePoolConfigurations(Clock clock, DataSourceConfigurations confs) {
		this.clock = clock;
		this.confs = confs;
	}
	public DatabasePoolConfiguration from(HasConfiguration conf) throws ConfigurationDoesNotExistException {
        Instant created = clock.instant();
        return DatabasePoolConfiguration.of(conf).created(created).build();
    }
	Clock clock() {
		return clock;
	}
	DataSourceConfigurations confs() {
		return confs;
	}
	DatabasePoolConfiguration from(DataSourceIdentifier id) {
		Instant created = clock.instant();
		return from(created, id);
	}
	DatabasePoolConfiguration from(DataSourceIdentifier id, Instant created, Configuration conf) {
		if (conf == null) {
			// A missing configuration becomes an exception rather than a pool configuration
			// wrapping null, which the constructor would reject anyway.
			throw ConnectionPoolExceptions.configurationDoesNotExist(id);
		}
		DatabasePoolConfiguration poolConf = new DatabasePoolConfiguration(id, created, conf);
		return poolConf;
	}
	DatabasePoolConfiguration from(Instant created, DataSourceIdentifier id) throws ConfigurationDoesNotExistException {
		Configuration conf = confs.conf(id);
		return from(id, created, conf);
	}
}
