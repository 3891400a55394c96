/*
 * Creates Oracle UCP pool data sources through a builder that follows the generic steps of
 * DataSourceBuilderBase. This builder creates a PoolDataSourceImpl and then copies the collected
 * settings onto it. Its setter overrides pass each value to the base class and return this
 * Builder, so chained calls keep the narrower type. Callers get a builder from the single shared
 * PoolDataSources instance.
 */
package oracle.dbtools.ucp;

import java.net.URI;
import java.sql.SQLException;
import java.util.Properties;

import javax.net.ssl.SSLContext;

import oracle.dbtools.jdbc.DataSourceBuilder;
import oracle.dbtools.jdbc.DataSourceBuilderBase;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceImpl;

public class PoolDataSources {

	public static class Builder extends DataSourceBuilderBase<PoolDataSource>
	{
		protected Builder() {
			super();
		}

		/**
		 * Each setting is applied only when it is non-null, so an unset value keeps the pool data
		 * source's own default; for example, a null fastConnectionFailover leaves that flag
		 * untouched rather than turning it off.
		 */
		@Override
		protected void configure(PoolDataSource ds, String url, String user, String password,
				Properties connectionProperties, SSLContext sslContext, Boolean fastConnectionFailover, String onsConfig) throws SQLException {
			if (url != null) {
				ds.setURL(url);
			}
			if (user != null) {
				ds.setUser(user);
			}
			if (password != null) {
				ds.setPassword(password);
			}
			if (sslContext != null) {
				ds.setSSLContext(sslContext);
			}
			if (fastConnectionFailover != null) {
				ds.setFastConnectionFailoverEnabled(fastConnectionFailover);
			}
			if (onsConfig != null) {
				ds.setONSConfiguration(onsConfig);
			}
			if (connectionProperties != null) {
				ds.setConnectionProperties(connectionProperties);
			}
		}

		@Override
		protected void configureHostNameResolver(PoolDataSource ds, DataSourceBuilder.HostnameResolver hostnameResolver) {
			if (hostnameResolver != null) {
				// The method reference adapts the builder's resolver to the pool's resolver type,
				// so host lookups go through getAllByName; with no resolver the pool keeps its
				// default lookup.
				ds.setHostnameResolver(hostnameResolver::getAllByName);
			}
		}

		/**
		 * Overridden only to return Builder instead of the base type, keeping fluent chains typed.
		 */
		@Override
		public Builder connectionProperties(Properties connectionProperties) {
			super.connectionProperties(connectionProperties);
			return this;
		}

		@Override
		protected PoolDataSource createDataSource() {
			return new PoolDataSourceImpl();
		}

		@Override
		public Builder fastConnectionFailover(Boolean enabled) {
			super.fastConnectionFailover(enabled);
			return this;
		}

		@Override
		public Builder hostnameResolver(DataSourceBuilder.HostnameResolver hostnameResolver) {
			super.hostnameResolver(hostnameResolver);
			return this;
		}

		@Override
		public Builder httpsProxy(URI httpsProxy) {
			super.httpsProxy(httpsProxy);
			return this;
		}

		@Override
		public Builder onsConfiguration(String onsConfig) {
			super.onsConfiguration(onsConfig);
			return this;
		}

		@Override
		public Builder password(String password) {
			super.password(password);
			return this;
		}

		@Override
		public Builder serviceAlias(String serviceAlias) {
			super.serviceAlias(serviceAlias);
			return this;
		}

		@Override
		public Builder sslContext(SSLContext sslContext) {
			super.sslContext(sslContext);
			return this;
		}

		@Override
		public Builder url(String url) {
			super.url(url);
			return this;
		}

		@Override
		public Builder user(String user) {
			super.user(user);
			return this;
		}
	}

	/**
	 * Created eagerly when the class loads; the private constructor below stops other instances.
	 */
	private static final PoolDataSources INSTANCE = new PoolDataSources();

	public static PoolDataSources instance() {
		return INSTANCE;
	}

	private PoolDataSources() {

	}

	/**
	 * Every call returns a new Builder, so settings from one build never carry over into another.
	 */
	public Builder builder() throws SQLException {
		return new Builder();
	}

}
