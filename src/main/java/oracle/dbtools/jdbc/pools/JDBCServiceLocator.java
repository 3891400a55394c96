/*
 * Wraps a pool locator so that a templated configuration, one with db.serviceNameSuffix set, is
 * bound to a single service. The constructor first swaps a local locator for its latest version,
 * then works out the identifier and configuration. configurator, poolFilter and tenant delegate to
 * the wrapped locator. ensureLatest rebuilds the wrapper around a refreshed locator with the same
 * service.
 */
package oracle.dbtools.jdbc.pools;

import java.util.Optional;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.identifiers.TenantIdentifier;
import oracle.dbtools.common.jdbc.HasConfiguration;
import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulatorUrl;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.fs.PrefixedPoolConfiguration;
import oracle.dbtools.jdbc.DataSourceConfigurator;
import oracle.dbtools.jdbc.pools.local.LocalPoolLocator;
import oracle.dbtools.plugin.api.conf.Configuration;

class JDBCServiceLocator implements JDBCPoolLocator {

	private final Configuration conf;
	private final DataSourceIdentifier id;
	private final JDBCPoolLocator locator;

	private JDBCServiceLocator(JDBCPoolLocator locator, String service) {
		this.locator = getLatest(locator);
		Configuration conf = this.locator.conf();
		boolean isTemplated = conf.get("db.serviceNameSuffix") != null;
		// Without a suffix, or without a service, the wrapped locator's configuration and
		// identifier are used unchanged.
		if (isTemplated && service != null) {
			// A templated configuration is bound to the requested service.
			DataSourceIdentifier id = this.locator.id().modify()
					.service(service)
					.build();
			String serviceName = id.service();
			// The service name is read back from the built identifier and layered over the
			// original settings as db.servicename.
			ConfigurationMap.Builder modified = ConfigurationMap.builder().add(conf)
					.add("db.servicename", serviceName);
			String customUrl = conf.get("db.customURL");
			if(customUrl != null && OracleEmulatorUrl.isValid(customUrl)) {
				// If we're connecting via the emulator, we need to adjust the URL too.
				String serviceCustomUrl = OracleEmulator.url(service);
				modified.add("db.customURL", serviceCustomUrl);
			}
			String useGlobalWallet = conf.get("conf.use.global.wallet");
			// When the global wallet option parses as true, the settings are wrapped in a
			// PrefixedPoolConfiguration keyed by the identifier's string form.
			if(useGlobalWallet != null && PrimitiveTypes.valueOf(useGlobalWallet, Boolean.class)) {
				this.conf = new PrefixedPoolConfiguration(id.toString(), modified.build());
			} else {
				this.conf = modified.build();
			}
			this.id = id;
		} else {
			this.conf = conf;
			this.id = this.locator.id();
		}
	}
	
	/**
	 * Only LocalPoolLocator instances are refreshed. Other locators, and local ones with no newer
	 * version, are returned as given.
	 */
	private JDBCPoolLocator getLatest(JDBCPoolLocator locator) {
		if (locator instanceof LocalPoolLocator) {
			// Local locators are replaced by their latest configuration
			Optional<HasConfiguration> latest = locator.ensureLatest();
			if (latest.isPresent()) {
				return ((LocalPoolLocator) latest.get());
			}
		}
		return locator;
	}

	static JDBCServiceLocator of(JDBCPoolLocator locator, String service) {
		return new JDBCServiceLocator(locator, service);
	}

	@Override
	public Optional<DataSourceConfigurator> configurator() {
		return locator.configurator();
	}

	@Override
	public Configuration conf() {
		return conf;
	}

	@Override
	public DataSourceIdentifier id() {
		return id;
	}

	@Override
	public JDBCPoolFilter poolFilter() {
		return locator.poolFilter();
	}

	@Override
	public Optional<TenantIdentifier> tenant() {
		return locator.tenant();
	}

	@Override
	public Optional<HasConfiguration> ensureLatest() {
		Optional<HasConfiguration> latest = locator.ensureLatest();
		// Rebuild for the same service on top of the latest locator
		if(latest.isPresent()) {
			// id.service() is the bound service, or the wrapped identifier's service when no
			// binding was made. The refreshed value is cast to a pool locator.
			JDBCServiceLocator serviceLocator = new JDBCServiceLocator((JDBCPoolLocator) latest.get(), id.service());
			return Optional.of(serviceLocator);
		}
		return Optional.empty();
	}

	@Override
	public String toString() {
		return "JDBCServiceLocator [id=" + id + ", locator=" + locator + "]";
	}

}
