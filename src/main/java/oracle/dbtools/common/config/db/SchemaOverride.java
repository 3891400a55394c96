/*
 * Reads per-schema overrides from the ords_metadata.user_ords_properties view and turns them into
 * a Configuration. Only keys of overrideable settings whose values parse are kept. Rows are cached
 * per pool identifier in poolCache, and on a cache miss UserPropertiesLoader reads them through
 * the caller's connection. The set of overrideable settings is computed once, in the constructor,
 * from the singleton ConfigurationSetting instances. publicProperties reads the same cached rows
 * and filters them by visibility instead.
 */
package oracle.dbtools.common.config.db;

import com.google.common.cache.Cache;

import jakarta.inject.Inject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeReflections;

@Provides
@ApplicationScoped
public class SchemaOverride {
	private final Log log;
	private final Cache<String, List<UserOrdsProperty>> poolCache;
	private final Map<String, ConfigurationSetting> settings;

	private static final String ORDS_PROPERTIES_STMT = "select * from ords_metadata.user_ords_properties";
	/**
	 * PL/SQL block that only resolves the view's name; canAccessUserProperties runs it to learn
	 * whether the view exists.
	 */
	private static final String PLSQL_DBMS_UTILITY_RESOLVE_TABLE = "DECLARE  "
			+ "schema  VARCHAR2(30); " + "part1 VARCHAR2(30); " + "part2 VARCHAR2(30); " + "dblink  VARCHAR2(30); "
			+ "part1_type  NUMBER(10); " + "object_number NUMBER(10);" + "BEGIN  "
			+ "dbms_utility.name_resolve('ords_metadata.user_ords_properties', 0, schema, part1, part2, dblink, part1_type, object_number);"
			+ "END;";

	@Inject
	public SchemaOverride(Log log, CacheConfigurations confs, TypeReflections types) {
		this.log = log;
		poolCache = confs.schemaPropertyOverrides().cacheBuilder().build();
		settings = overrideableSettings(log, types);
	}

	protected Map<String, ConfigurationSetting> overrideableSettings(Log log, TypeReflections types) {
		// Settings are keyed by qualifier name in a TreeMap; when two share a name, the first one
		// seen is kept.
		Map<String, ConfigurationSetting> allSettings = types.singletons().qualifiedInstances(ConfigurationSetting.class)
				.stream().collect(Collectors.toMap(q -> q.qualifier().name(), q -> q.get(), (setting1, setting2) -> {
					return setting1;
				}, TreeMap::new));

		Map<String, ConfigurationSetting> overrideableSettings = new HashMap<>();
		for (Map.Entry<String, ConfigurationSetting> setting : allSettings.entrySet()) {
			ConfigurationSetting confSetting = setting.getValue();
			// A setting qualifies only if it allows override and is either a String or has a
			// static valueOf(String), which conf() later uses to check values.
			if (confSetting.canOverride()) {
				try {
					if (confSetting.type() == String.class) {
						overrideableSettings.put(setting.getKey(), confSetting);
					} else {
						Method valueOfMethod = confSetting.type().getMethod("valueOf", String.class);
						if (Modifier.isStatic(valueOfMethod.getModifiers())) {
							overrideableSettings.put(setting.getKey(), confSetting);
						}
					}
				} catch (NoSuchMethodException | SecurityException e) {
					log.fine("ConfigurationSetting " + setting.getKey()
							+ " has override attribute set to true but the class type does not have a static valueOf(String) method");
					log.fine(e);
				}
			}
		}
		return overrideableSettings;
	}

	public Configuration conf(DataSourceTarget target) {
		try {
			// Targets without metadata lookup return null without opening a connection.
			if (!target.connectionDescriptor().supportsMetadataLookup()) {
				return null;
			}
			// The connection lives only for this read; the cache key is the target id's string
			// form.
			try (Connection conn = target.getConnection()) {
				return conf(target.id().toString(), conn);
			}
		} catch (SQLException | ConnectionPoolException e) {
			log.fine("Exception reported when attempting to get Schema Configuration overrides.");
			log.fine(e);
			return null;
		}
	}

	/**
	 * Returns the user properties of the pool whose visibility is PUBLIC.
	 */
	public List<UserOrdsProperty> publicProperties(String poolIdentifier, Connection conn) {
		List<UserOrdsProperty> publicProperties = new ArrayList<UserOrdsProperty>();
		try {
			// Uses the same cache as conf(), so one read of the view serves both methods.
			List<UserOrdsProperty> userProperties = poolCache.get(poolIdentifier, loader(conn));
			for (UserOrdsProperty property : userProperties) {
				// Tested with "PUBLIC".contains, so a visibility of "PUBLIC" passes and "PRIVATE"
				// does not.
				if ("PUBLIC".contains(property.visibility())) {
					publicProperties.add(property);
				}
			}
		} catch (ExecutionException e) {
			log.fine(e);
		}
		return publicProperties;
	}

	Configuration conf(String poolIdentifier, Connection conn) {
		ConfigurationMap.Builder conf = ConfigurationMap.builder();
		try {
			List<UserOrdsProperty> userProperties = poolCache.get(poolIdentifier, loader(conn));
			for (UserOrdsProperty property : userProperties) {
				// Keys that are not overrideable, and null or empty values, are skipped.
				if (settings.containsKey(property.key()) && !NullOrEmpty.nullOrEmpty(property.value())) {

					try {
						Method valueOfMethod;
						// String settings are checked with String.valueOf(Object); every other
						// type uses its own valueOf(String).
						if (settings.get(property.key()).type() == String.class) {
							valueOfMethod = settings.get(property.key()).type().getMethod("valueOf", Object.class);
						} else {
							valueOfMethod = settings.get(property.key()).type().getMethod("valueOf", String.class);
						}
						// The call only checks the value: for an Integer setting "25" parses and
						// is added as the text "25", while "abc" throws, so the key is left out.
						valueOfMethod.invoke(settings.get(property.key()), property.value());
						log.fine("ConfigurationSetting " + property.key()
								+ " has a valid override value in USER_ORDS_PROPERTIES.");
						conf.add(property.key(), property.value());
					} catch (NoSuchMethodException | SecurityException | IllegalAccessException
							| IllegalArgumentException | InvocationTargetException e) {
						log.finer("ConfigurationSetting " + property.key()
								+ " has an override value in USER_ORDS_PROPERTIES but the value is invalid");
						log.finer(e);
					}
				}
			}
		} catch (ExecutionException e) {
			log.fine(e);
		}
		// Always returns a configuration, which is empty when nothing qualified or the load
		// failed.
		return conf.build();
	}

	UserPropertiesLoader loader(Connection conn) {
		return new UserPropertiesLoader(log, conn);
	}

	/**
	 * Only runs on a cache miss, so the given connection is used only for the first read of each
	 * pool identifier.
	 */
	static class UserPropertiesLoader implements Callable<List<UserOrdsProperty>> {
		private final Connection conn;
		private final Log log;

		UserPropertiesLoader(Log log, Connection conn) {
			this.log = log;
			this.conn = conn;
		}

		@Override
		public List<UserOrdsProperty> call() throws Exception {
			return userProperties(conn);
		}

		List<UserOrdsProperty> userProperties(Connection conn) {
			List<UserOrdsProperty> userProperties = new ArrayList<UserOrdsProperty>();
			// When the view is missing, an empty list is returned and then cached for that pool.
			if (canAccessUserProperties()) {
				try (Statement stmt = conn.createStatement();
						ResultSet rs = stmt.executeQuery(ORDS_PROPERTIES_STMT);) {
					while (rs.next()) {
						userProperties.add(userProperties(rs));
					}
				} catch (SQLException e) {
					log.fine("SQLException reported while trying to read USER_ORDS_PROPERTIES view");
					log.fine(e);
				}
			}
			return userProperties;
		}

		private boolean canAccessUserProperties() {
			try (PreparedStatement stmt = conn.prepareStatement(PLSQL_DBMS_UTILITY_RESOLVE_TABLE);
					ResultSet rs = stmt.executeQuery();) {
				return true;
			} catch (SQLException e) {
				// only a missing view means the properties cannot be read
				if (e.getMessage().contains("object ords_metadata.user_ords_properties does not exist")) {
					log.fine("SQLException reported while trying to read USER_ORDS_PROPERTIES view");
					log.fine(e);
					return false;
				} else {
					// Any other error still counts as accessible; a failing select is then logged
					// in userProperties.
					return true;
				}
			}
		}

		/**
		 * Maps one row by column name into a UserOrdsProperty; the two date columns are read with
		 * getDate.
		 */
		UserOrdsProperty userProperties(ResultSet rs) throws SQLException {
			return UserOrdsProperty.builder().key(rs.getString("key")).value(rs.getString("value"))
					.comments(rs.getString("comments")).createdBy(rs.getString("created_by"))
					.createdOn(rs.getDate("created_on")).scope(rs.getString("scope"))
					.updatedBy(rs.getString("updated_by")).updatedOn(rs.getDate("updated_on"))
					.visibility(rs.getString("visibility")).build();
		}
	}
}
