/*
 * Wraps a pool data source together with the configuration, credentials, connection descriptor and
 * UCP pool it was built from, and exposes them through accessors. Validity is derived from the
 * pool's lifecycle state rather than from any connection test.
 */
package oracle.dbtools.common.config.db;

import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolLifeCycleState;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * The pool represented by a named configuration.
 */

public class ConfiguredPoolDataSourceImpl extends PoolDataSourceThunk  implements ConfiguredPoolDataSource  {

	private final DatabasePoolConfiguration conf;
	private final ServiceCredentials credentials;
	private final ConnectionDescriptor descriptor;
	private final transient UniversalConnectionPool ucp;




	/**
	 * The copy shares every reference with the source, including the same pool, so both instances
	 * report the same validity.
	 */
	protected ConfiguredPoolDataSourceImpl(ConfiguredPoolDataSourceImpl delegate) {
		
		super(delegate);
		
		this.credentials = delegate.credentials;
		this.descriptor	=	delegate.descriptor;
		this.conf = delegate.conf;
		this.ucp = delegate.ucp;
	}
	
	ConfiguredPoolDataSourceImpl(Log log,DatabasePoolConfiguration conf, ServiceCredentials credentials, ConnectionDescriptor descriptor, PoolDataSource delegate, UniversalConnectionPool ucp,Object... alsoClose) {
		
		super(log,delegate,alsoClose);
		
		this.credentials = credentials;
		this.descriptor	= descriptor;
		this.conf = conf;
		this.ucp = ucp;
		
	}


	
	@Override
	public DatabasePoolConfiguration conf() {
		return conf;
	}
	
	
	@Override
	public ServiceCredentials credentials() {
		return credentials;
	}

	@Override
	public ConnectionDescriptor descriptor() {
		return descriptor;
	}


	@Override
	public boolean isValid() {
		UniversalConnectionPoolLifeCycleState lifeCycleState = ucp.getLifeCycleState();
		// Only the running and starting states count as valid; any other lifecycle state reports
		// false.
		boolean isValid= UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_RUNNING.equals(lifeCycleState)|| UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_STARTING.equals(lifeCycleState);
		return isValid; 
		
	}
	@Override
	public String toString() {		
		// The text comes entirely from the configuration, so two wrappers built from the same
		// configuration print identically.
		return conf.toString();
	}

	@Override
	public UniversalConnectionPool universalConnectionPool() {
		return ucp;
	}

}
