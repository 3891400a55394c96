/*
 * Wraps a pool's Configuration with its data source identifier, a creation instant and,
 * optionally, a DataSourceConfigurator and a LatestPoolConfigurationLoader. Property lookups,
 * equality and hashing are delegated to the wrapped configuration, and the entity version comes
 * from it when it carries one. Instances are built through the nested Builder, started by of()
 * from a HasConfiguration or by modify() from an existing instance; uniquePoolName combines the id
 * and creation instant into a name without colons.
 */
package oracle.dbtools.common.config.db;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

import oracle.dbtools.common.headers.HasHttpEntityVersion;
import oracle.dbtools.common.headers.HttpEntityVersion;
import oracle.dbtools.common.jdbc.HasConfiguration;
import oracle.dbtools.common.jdbc.LatestPoolConfigurationLoader;
import oracle.dbtools.jdbc.DataSourceConfigurator;
import oracle.dbtools.plugin.api.conf.Configuration;

public class DatabasePoolConfiguration implements Configuration, HasHttpEntityVersion {
	private final Configuration conf;
	private final DataSourceConfigurator configurator;
	private final Instant created;
	private final DataSourceIdentifier id;
	private final LatestPoolConfigurationLoader loader;
	public DatabasePoolConfiguration(DataSourceIdentifier id, Instant created, Configuration conf) {
	  this(id, created, conf, null, null);
	}
	/**
	 * id, created and conf must be non-null or a NullPointerException is thrown, which is also
	 * what Builder.build does when one of them was never set; configurator and loader may be null
	 * and are handed out as Optional.
	 */
	public DatabasePoolConfiguration(DataSourceIdentifier id, Instant created, Configuration conf, 
	    DataSourceConfigurator configurator, LatestPoolConfigurationLoader loader) {
		Objects.requireNonNull(id);
		Objects.requireNonNull(created);
		Objects.requireNonNull(conf);
		this.id = id;
		this.created = created;
		this.conf = conf;
		this.configurator = configurator;
		this.loader = loader;
	}
	
	public Optional<DataSourceConfigurator> configurator() {
	  return Optional.ofNullable(configurator);
	}
	
	public Optional<LatestPoolConfigurationLoader> loader() {
	  return Optional.ofNullable(loader);
	}

	public Instant created() {
		return created;
	}

	@Override
	public HttpEntityVersion entityVersion() {
		// Configurations without a version report NO_VERSION rather than null.
		if (conf instanceof HasHttpEntityVersion) {
			return ((HasHttpEntityVersion) conf).entityVersion();
		}
		return HttpEntityVersion.NO_VERSION;
	}

	/**
	 * Equality and hash code come from conf alone, so id and created play no part in comparisons.
	 * Another pool configuration is compared by its wrapped configuration, anything else as conf
	 * compares it, so a refresh finds an unchanged latest configuration equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof DatabasePoolConfiguration) {
			return conf.equals(((DatabasePoolConfiguration) obj).conf);
		}
		return conf.equals(obj);
	}

	@Override
	public String get(String name) {
		return conf.get(name);
	}

	@Override
	public String getPassword(String name) {
		return conf.getPassword(name);
	}

	@Override
	public int hashCode() {
		return conf.hashCode();
	}

	public DataSourceIdentifier id() {
		return id;
	}

	/**
	 * Leaves created unset, so the caller must add it before build. When the source is itself a
	 * LatestPoolConfigurationLoader it is kept as the loader; otherwise the loader stays null.
	 */
	static Builder of(HasConfiguration conf) {
	  if (conf instanceof LatestPoolConfigurationLoader) {
	    Builder b = new Builder().id(conf.id()).conf(conf.conf()).loader((LatestPoolConfigurationLoader) conf);
	    conf.configurator().ifPresent(b::configurator);
	    return b;
	  }
	  Builder b = new Builder().id(conf.id()).conf(conf.conf());
	    conf.configurator().ifPresent(b::configurator);
	    return b;
	}

	/**
	 * Copies id, created, conf and configurator into a fresh builder; the loader is not carried
	 * over.
	 */
	public Builder modify() {
		return new Builder().id(id).created(created).conf(conf).configurator(configurator);
	}
	
	@Override
	public Iterable<String> propertyNames() {
		return conf.propertyNames();
	}


	@Override
	public String toString() {
		return "DatabasePoolConfiguration [id=" + id + ", created=" + created + ", conf=" + conf + "]";
	}
	
	/**
	 * Colons in the id text and in the instant's ISO-8601 text become hyphens, so a time part
	 * 10:15:30 comes out as 10-15-30; two configurations of one id created at different instants
	 * therefore get different names.
	 */
	public String uniquePoolName() {
		StringBuilder b = new StringBuilder(id().toString().replace(':', '-'));
		b.append('-');
		b.append(created().toString().replace(':', '-'));
		return b.toString();
	}

	public static class Builder {
	    private Configuration conf;
		private DataSourceConfigurator configurator;
	    private Instant created;
	    private DataSourceIdentifier id;
		private LatestPoolConfigurationLoader loader;
		
	    /**
	     * Private, so builders come only from of() and modify().
	     */
	    private Builder() {}
	    	    
		public DatabasePoolConfiguration build() {
			return new DatabasePoolConfiguration(id, created, conf, configurator, loader);
		}
		
		public Builder conf(Configuration conf) {
			this.conf = conf;
			return this;
		}

		public Builder configurator(DataSourceConfigurator configurator) {
		  this.configurator = configurator;
		  return this;
	    }

		public Builder created(Instant created) {
			this.created = created;
			return this;
		}
		
		public Builder id(DataSourceIdentifier id) {
			this.id = id;
			return this;
		}
		
		public Builder loader(LatestPoolConfigurationLoader loader) {
		  this.loader= loader;
		  return this;
		}
		
	}
}
