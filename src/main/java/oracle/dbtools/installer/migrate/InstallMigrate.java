package oracle.dbtools.installer.migrate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.install.LocalConfigStructure;
import oracle.dbtools.common.install.ObsoleteSettings;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.util.PathURIs;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.conf.legacy.LegacyConfiguration;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.cli.LocalConfigSetup;
import oracle.dbtools.installer.plugin.StandaloneProvider;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Instances come only from Builder, and all instance fields are final, so one instance migrates
 * one fixed pair of config folder and legacy folder.
 */
public class InstallMigrate {

	/**
	 * Written as db.wallet.zip.service for the default pool whenever a wallet.zip is migrated
	 * alongside an ATP wallet.
	 */
	private static final String ATP_TNS_ENTRY = "ords_tcps";
	private static final String ATP_WALLET_ZIP = "wallet.zip";
	private static final String STANDALONE_DOC_ROOT_KEY = "standalone.doc.root";

	/**
	 * Resolved against the config folder for the stored setting and against the temp folder for
	 * the copy target, so the copied content lands at the stored path once the temp folder's
	 * children are moved.
	 */
	private static final String DEFAULT_DOC_ROOT = "global/standalone/doc_root";
	private static final String GLOBAL_STANDALONE = "global/standalone";
	
	private static final String APEX = "apex";
	private static final String CREDENTIALS_FILE = "credentials";
	private static final String LOCAL_DEFAULT_POOL = "default";

	private static final String LEGACY_DEFAULTS_FILE = "defaults.xml";
	private static final String LEGACY_POOLS_FOLDER = "conf";
	private static final String LEGACY_STANDALONE_FILE = "standalone.properties";

	private static final String SELF_SIGNED_KEY = "self-signed.key";
	private static final String SELF_SIGNED_CERT = "self-signed.pem";

	private static final String STANDALONE_FOLDER = "standalone";

	private static final String LEGACY_ORDS_CONTEXT = "ords";

	/**
	 * Relative to a config folder; written by createGatewayConfiguredFile, and trimmed and
	 * eventually deleted by cleanupMigrateConfigureFile.
	 */
	private static final String LOCAL_CONFIGURE_FILE = "migrate/configure_plsql_gateway.xml";

	private static final String GLOBAL_FOLDER = "global";
	/**
	 * Prefix of the per-run temp folder; uniqueNameDateTime appends a timestamp so separate runs
	 * get distinct folders.
	 */
	private static final String LOCAL_TEMP_FOLDER = "ords_local_temp";
	private static final String ROLE_MAPPING_FILE = "role-mapping.xml";

	/**
	 * This and the mac password key are set aside by createGlobalSettings and stored through the
	 * wallet instead of as plain global settings.
	 */
	private static final String SEC_CRYPTO_ENC_PASSWORD = "security.crypto.enc.password";

	private static final String SEC_CRYPTO_MAC_PASSWORD = "security.crypto.mac.password";
	private static final String WWV_FLOW_EPG_INCLUDE_MOD = "wwv_flow_epg_include_modules.authorize";

	private static final String XML_FILE_EXT = ".xml";

	/**
	 * Private; callers obtain instances through builder(...).build(), which absolutizes the paths
	 * first.
	 */
	private InstallMigrate(Log log, Path config, Path legacyConfig, String legacyContext,
			Map<String, ConfigurationSetting> settings, boolean checkConfig, boolean showTitle,
			StandaloneProvider standaloneProvider) {
		this.log = log;
		this.legacyConfig = legacyConfig;
		this.legacyContext = legacyContext;
		this.config = config;
		this.settings = settings;
		this.checkConfig = checkConfig;
		this.showTitle = showTitle;
		this.standaloneProvider = standaloneProvider;
	}

	/**
	 * Returns without doing anything when getLegacyPath yields null, meaning the config folder
	 * already holds settings or no usable legacy folder was given. The pool steps must keep their
	 * order: migratePublicUserPools sets the gateway mode on shared PoolConfiguration objects, and
	 * migratePlSqlGatewayPools reads that mode.
	 */
	public void migrateLegacyConfigurations() throws Exception {
		Path legacyPath = getLegacyPath();
		if (legacyPath == null) {
			return;
		}
		
		displayMigrateTitle(legacyPath);

		// The temp folder lives inside config itself, so the final move only renames entries
		// within one parent, and a failed run leaves its writes out of the visible config layout.
		Path localTmpPath = createLocalTempFolder();
		try {
			// loadSettings yields an empty map for a missing file, so an absent defaults.xml or
			// standalone.properties does not abort the run.
			Map<String, String> legacyDefaults = loadSettings(legacyDefaultsPath(legacyPath));
			Map<String, PoolConfiguration> legacyPools = getLegacyPools(legacyPath, legacyDefaults);
			Map<String, String> legacyStandalone = loadSettings(legacyStandalonePath(legacyPath));

			// Migrate Global settings to the local temp dir in
			// local/conf/global
			printSettings(legacyDefaults, LEGACY_DEFAULTS_FILE);
			migrateGlobals(legacyPath, localTmpPath, legacyDefaults);

			

			// Migrate the RestPublicAccess for the database Pools
			migratePublicUserPools(localTmpPath, legacyPath, legacyPools);

			
			// Migrate the PLSQLGateway for the database Pools
			Map<String, String> gatewayMap = migratePlSqlGatewayPools(localTmpPath, legacyDefaults, legacyPools);

			//Migrate the URL mapping
			migrateUrlMappings(legacyPath, localTmpPath, getLegacyContext(legacyStandalone));
						
			// The gateway map is non-empty only when at least one proxied gateway pool had a
			// db.username, so the XML file is created only in that case.
			if (!gatewayMap.isEmpty()) {
				//Generate configure_plsql_gateway.xml
				createGatewayConfiguredFile(localTmpPath, gatewayMap);				
			}

			// Migrate Standalone settings
			migrateStandalone(legacyPath, localTmpPath, legacyStandalone);

			// Migrate Global Wallet
			migrateGlobalWallet(legacyPath, localTmpPath);

			// Copy credentials and role-mapping.xml
			copyToGlobalFolder(legacyPath, localTmpPath, CREDENTIALS_FILE);
			copyToGlobalFolder(legacyPath, localTmpPath, ROLE_MAPPING_FILE);

			// Copy self-signed.key and self-signed.pem
			copyStandaloneSelfSignedCert(legacyPath, localTmpPath);

			// Move local temp folder to local config folder
			moveRevisedConfigStructureToConfigFolder(localTmpPath);

			displayMigrateCompleted(legacyPath);
		} finally {
			// Runs on success as well; by then the children have been moved out, so only the
			// emptied temp folder is deleted.
			cleanup(localTmpPath);
		}
	}

	/**
	 * Copies the pool-to-user map into SortedProperties so the XML is written with sorted keys;
	 * for example {default=gw_user} produces a single entry with key default. The file is written
	 * under the temp folder, so it reaches the config folder with the final move.
	 */
	private void createGatewayConfiguredFile(Path localPath, Map<String, String> gatewayMap) throws IOException {
		Properties configuredProps = new SortedProperties();
		for (String dbPool : gatewayMap.keySet()) {
			String gatewayUser = gatewayMap.get(dbPool);
			configuredProps.put(dbPool, gatewayUser);
		}

		if (!configuredProps.isEmpty()) {
			File configureFile = getMigrateConfigureFile(localPath);
			try (OutputStream out = Files.outputStream(configureFile)) {
				configuredProps.storeToXML(out, null);
			}
		}
	}

	/**
	 * The product title line appears only when showTitle is set; the source location line is
	 * always logged.
	 */
	private void displayMigrateTitle(Path legacyPath) {
		if (showTitle) {
			log.info(InstallCommandLineMessages.format("MIGRATE_CONFIG_TITLE", InstallUtils.getProductNameVersion()));
		}
		
		log.info(InstallCommandLineMessages.format("INFO_MIGRATE_CONFIG",
				legacyPath.toString()));

	}

	private void displayMigrateCompleted(Path legacyPath) {
		log.info(InstallCommandLineMessages.format("MIGRATE_LEGACY_NOT_AVAIL2",
				legacyPath.toString(), config.toString()));
	}

	/**
	 * Produces a folder such as ords_local_temp_ followed by the yyyy_MM_dd_HHmmss_SSSSS
	 * timestamp, created and verified writable by createFolder.
	 */
	private Path createLocalTempFolder() throws IOException {
		String uniqueName = uniqueNameDateTime(LOCAL_TEMP_FOLDER);
		Path localFolder = config.resolve(uniqueName);
		return createFolder(localFolder);
	}

	/**
	 * Does nothing when the legacy file is absent; otherwise the global folder in the temp tree is
	 * created on demand and the file is copied into it.
	 */
	private void copyToGlobalFolder(Path legacyPath, Path localTmpPath, String fileName) throws IOException {
		Path source = legacyPath.resolve(fileName);
		if (Files.exists(source)) {
			Path globalPath = getFolder(localTmpPath, GLOBAL_FOLDER);
			Files.copy(globalPath, source);
			log.fine("Copied file " + source.toString() + " to " + globalPath.toString());
		}
	}

	/**
	 * Reuses an existing folder as is, so only a missing folder goes through createFolder's
	 * directory and writability checks.
	 */
	private Path getFolder(Path path, String folderName) throws IOException {
		Path fullPath = path.resolve(folderName);
		if (Files.exists(fullPath)) {
			return fullPath;
		}

		return createFolder(fullPath);
	}

	/**
	 * Copies the key and certificate only as a pair. When exactly one of them exists it logs a
	 * warning naming the missing one, and when neither exists it does nothing. The log shows the
	 * final config path rather than the temp path, because that is where the files end up after
	 * the move.
	 */
	private void copyStandaloneSelfSignedCert(Path legacyPath, Path localTmpPath) throws IOException {
		Path legacySSKeyPath = legacyPath.resolve(STANDALONE_FOLDER).resolve(SELF_SIGNED_KEY);
		Path legacySSKeyCert = legacyPath.resolve(STANDALONE_FOLDER).resolve(SELF_SIGNED_CERT);

		if (Files.exists(legacySSKeyPath) && Files.exists(legacySSKeyCert)) {

			Path standalonePath = getFolder(localTmpPath, GLOBAL_STANDALONE);

			Path newStandalonePath = config.resolve(GLOBAL_STANDALONE);

			Files.copy(standalonePath, legacySSKeyPath);
			log.info(InstallCommandLineMessages.format("MIGRATE_COPY_STANDALONE", legacySSKeyPath.toString(),
					newStandalonePath.toString()));

			Files.copy(standalonePath, legacySSKeyCert);
			log.info(InstallCommandLineMessages.format("MIGRATE_COPY_STANDALONE", legacySSKeyCert.toString(),
					newStandalonePath.toString()));
		} else if (Files.exists(legacySSKeyPath) && !Files.exists(legacySSKeyCert)) {
			log.warning(InstallCommandLineMessages.getString("SELF_SIGN_CERT_MISSING"));
		} else if (!Files.exists(legacySSKeyPath) && Files.exists(legacySSKeyCert)) {
			log.warning(InstallCommandLineMessages.getString("SELF_SIGN_KEY_MISSING"));
		}
	}


	/**
	 * The legacy key name comes from standaloneProvider; the result is null when the standalone
	 * map is null, when the provider gives no key name, or when the key is absent.
	 */
	private String getLegacyContext(Map<String,String> legacyStandalone) {
		if (legacyStandalone != null) {
			String legacyContextPath = standaloneProvider.getContextPathLegacySetting();
			if (legacyContextPath != null && legacyStandalone.containsKey(legacyContextPath)) {
				return legacyStandalone.get(legacyContextPath);
			}
		}
		return null;
	}

	/**
	 * Refuses to migrate into a config folder that already has pool or global settings, warning
	 * only if a legacy folder was requested. When the requested legacy folder has no recognised
	 * layout, it warns with a context-specific or generic message and returns null.
	 */
	private Path getLegacyPath() {
		if (configurationExist(config)) {
			if (!NullOrEmpty.nullOrEmpty(legacyConfig)) {
				log.warning(InstallCommandLineMessages.format("ERR_MIGRATE_EXISTING_CONFIG",
						legacyConfig.toString(), config.toString()));
			} else {
				log.fine("Configuration already exists in " + config.toString()); 
			}
			return null;
		}

		if (!NullOrEmpty.nullOrEmpty(legacyConfig)) {
			Path migrateCtxPath = getMigratePathAndContext(legacyConfig, legacyContext);
			
			if (NullOrEmpty.nullOrEmpty(migrateCtxPath)) {
				if (!NullOrEmpty.nullOrEmpty(legacyContext)) {
					log.warning(
							InstallCommandLineMessages.format("ERR_CTX_LEGACY_CONFIG_NOT_EXIST",
									legacyConfig.toString(), legacyContext, legacyConfig.toString(), legacyContext));
				} else {
					log.warning(InstallCommandLineMessages.format("ERR_LEGACY_CONFIG_NOT_EXIST",
							legacyConfig.toString()));
				}

			}

			return migrateCtxPath;
		}

		return null;
	}

	/**
	 * With a context, only migratePath/context is tested. Without one, migratePath itself is tried
	 * first and then migratePath/ords. For example, /x with a null context returns /x if it is a
	 * legacy configuration, else /x/ords if that is one, else null.
	 */
	public Path getMigratePathAndContext(Path migratePath, String legacyContext) {
		if (migratePath == null) {
			return null;
		}

		if (legacyContext != null) { // legacyContext is available, override default
			Path migrateContextPath = migratePath.resolve(legacyContext);
			if (isLegacyConfiguration(migrateContextPath)) {
				return migrateContextPath;
			}
		} else {
			//Check to see if the migratePath is a legacy configuration
			if (isLegacyConfiguration(migratePath)) {
				return migratePath;
			}
			
			// path to legacy configuration is specified, check default ords context name
			Path migrateOrdsCtxPath = migratePath.resolve(LEGACY_ORDS_CONTEXT);
			if (isLegacyConfiguration(migrateOrdsCtxPath)) {
				return migrateOrdsCtxPath;
			}
		}
		return null;
	}


	/**
	 * Lists only *.xml files in the legacy conf folder and classifies each by file name. Only
	 * ORDS_PUBLIC_USER and PLSQL pools are kept, keyed by the full file name including .xml. APEX
	 * listener and APEX REST pools are logged at fine level, and any other type produces a
	 * warning. An IOException while listing or loading is logged, and the pools gathered so far
	 * are still returned.
	 */
	private Map<String, PoolConfiguration> getLegacyPools(Path legacyPath, Map<String, String> defaults)
			 {
		ImmutableMap.Builder<String,PoolConfiguration> pools = Immutables.maps().builder();

		Path poolFolder = legacyPoolPath(legacyPath);
		log.fine("getLegacyPools, poolFolder=" + poolFolder.toString() + " legacyPath="+legacyPath.toString() );
		
		if (poolFolder != null && Files.exists(poolFolder)) {
			// Only pool file with xml extension
			try (DirectoryStream<Path> poolFiles = java.nio.file.Files.newDirectoryStream(poolFolder, "*.xml")) {
				for (Path poolFile : poolFiles) {
					String name = poolFile.getFileName().toString();
					PoolType poolType = PoolType.poolType(name);
					if (poolType == PoolType.ORDS_PUBLIC_USER || poolType == PoolType.PLSQL) {
						log.fine("Loading pool file " + poolFile.toAbsolutePath().toString() + ". poolType="+ poolType.toString() +" baseName="+ PoolType.basePoolName(name));
						
						//poolSettings - legacyDbPool settings
						Map<String, String> poolSettings = loadSettings(poolFile);
						// The resolved secret is stored beside the settings so that later steps
						// can supply db.password even when the pool file itself has none.
						String secret = secretSetting(defaults, poolSettings);
						
						printSettings(poolSettings, name);
						PoolConfiguration poolConfig = new PoolConfiguration(name, poolType, poolSettings, secret);
						pools.add(name, poolConfig);	
					} else if (poolType == PoolType.APEX_LISTENER || poolType == PoolType.APEX_REST_PUBLIC_USER) {
						log.fine(
								InstallCommandLineMessages.format(
										"INFO_MIGRATE_APEX_UNSUPPORTED_REST",
										poolFile.toAbsolutePath().toString()));
					} else {
						log.warning(InstallCommandLineMessages.format("INFO_MIGRATE_UNKNOWN_POOL",
								poolFile.toAbsolutePath().toString(), poolType.toString()));
					}
				}
			} catch (IOException e) {
				log.warning(e);
			}
		}

		return pools.build();
	}

	/**
	 * The pool file's db.password takes precedence over the one in defaults.xml; the method
	 * returns null when both are missing or empty.
	 */
	private String secretSetting(Map<String, String> defaults, Map<String, String> poolSettings) {
		//Check pool level db.password
		if (!NullOrEmpty.nullOrEmpty(poolSettings.get("db.password"))) {
			return poolSettings.get("db.password");
		} else if (!NullOrEmpty.nullOrEmpty(defaults.get("db.password"))) { //Check global
			return defaults.get("db.password");
		}
		return null; //No password found
	}

	/**
	 * Each top-level child of the temp folder is moved to the same name directly under config.
	 * java.nio Files.move without REPLACE_EXISTING fails when that name already exists there.
	 */
	private void moveRevisedConfigStructureToConfigFolder(Path localTmpPath) throws Exception {
		if (Files.exists(localTmpPath)) {
			try (DirectoryStream<Path> paths = java.nio.file.Files.newDirectoryStream(localTmpPath)) {
				for (Path sourcePath : paths) {
					log.fine("Moving "+ sourcePath.toString()+ " to " + sourcePath.getFileName().toString());
					java.nio.file.Files.move(sourcePath, config.resolve(sourcePath.getFileName()));
				}
			}
		}
	}

	private void cleanup(Path localTmpPath)  throws Exception {
		if (Files.exists(localTmpPath)) {
			Files.delete(localTmpPath);
		}
	}

	/**
	 * Runs mkdirs and then checks the result, raising separate errors for a path that is not a
	 * directory and for one that cannot be written.
	 */
	private Path createFolder(Path folder) throws IOException {
		Files.mkdirs(folder);

		boolean isDirectory = Files.exists(folder) && Files.isDirectory(folder);
		boolean canWrite = java.nio.file.Files.isWritable(folder);

		if (isDirectory && canWrite) {
			log.fine(InstallCommandLineMessages.format("INFO_FOLDER_CREATED", folder.toString()));
			return folder;
		} else if (!isDirectory) {
			throw new IOException(InstallCommandLineMessages.format("ERR_FOLDER_CREATE", folder.toString()));
		} else {
			throw new IOException(InstallCommandLineMessages.format("ERR_FOLDER_NOT_WRITABLE", folder.toString()));
		}
	}

	/**
	 * Runs a pipeline over the legacy defaults. It first drops ATP connection keys when an ATP
	 * wallet exists, then drops obsolete keys, then drops values equal to the registered defaults.
	 * Finally it adds "config" pointing at the temp folder so that LocalConfigSetup writes there;
	 * "config" is an install option, so it is never stored as a setting.
	 */
	private void migrateGlobals(Path legacyPath, Path localPath, Map<String, String> defaults) throws Exception {
		log.fine("Migrating defaults to " + localPath.toString());
		
		ImmutableMap.Builder<String, String> globals = Immutables.maps().builder();
		
		Map<String, String> revisedDefaults = specialSettings(legacyPath, defaults, LEGACY_DEFAULTS_FILE);

		Map<String, String> defaultsNoObsoleteSettings = removeObsoleteSettings(revisedDefaults, LEGACY_DEFAULTS_FILE);
		printSettings(defaultsNoObsoleteSettings, "removed obsolete settings");
		
		//Start check default value
		Map <String, String> defaultsCleanSettings = checkSettingsDefaultValue(defaultsNoObsoleteSettings);
		printSettings(defaultsCleanSettings, "exclude settings with same default values");

		Map<String, String> defaultSettings = globals
										.add(defaultsCleanSettings)
										.add("config", localPath.toString())
										.build();

		createGlobalSettings(defaultSettings);
	}

	/**
	 * When the legacy folder has an ATP wallet, every ATP_CONN_SETTINGS key is removed from the
	 * defaults; the default pool instead receives db.wallet.zip.service and db.wallet.zip.path
	 * from atpWalletZip. Without a wallet the input map is returned unchanged.
	 */
	private Map<String, String> specialSettings(Path legacyPath, Map<String, String> origSettings, String legacyDefaultsFile) throws Exception {
		Path legacyAtpWalletPath = GlobalWallet.atpWalletPath(legacyPath);
		if (Files.exists(legacyAtpWalletPath)) {
			ImmutableMap.Builder<String,String> settingMap = Immutables.maps().builder().add(origSettings);
			for (String key : ATP_CONN_SETTINGS) {
				if (settingMap.containsKey(key)) {
					String value = settingMap.get(key);
					InstallCommandLineMessages.format("INFO_REMOVE_ATP_SETTING", key, value);
					settingMap.remove(key);
				} 
			}
			
			return settingMap.build();
		}
		
		return origSettings;
	}

	/**
	 * Returns an empty map when there is no ATP wallet. When there is one, wallet.zip must exist
	 * beside it, otherwise an InstallerException stops the migration. The zip is copied into the
	 * config folder itself rather than the temp folder, and the returned path points at that
	 * location.
	 */
	private Map<String, String> atpWalletZip(Path legacyPath) throws Exception {
		ImmutableMap.Builder<String,String> settingMap = Immutables.maps().builder();
		if (Files.exists(GlobalWallet.atpWalletPath(legacyPath))) {
			Path legacyWalletZipPath = legacyPath.resolve(ATP_WALLET_ZIP);
			Path walletZipPath = config.resolve(ATP_WALLET_ZIP);
			
			//Copy wallet.zip in legacy path to different location
			if (Files.exists(legacyWalletZipPath)) {
				Files.copy(config, legacyWalletZipPath);
				log.info(InstallCommandLineMessages.format("MIGRATE_COPY_FILE", legacyWalletZipPath.toString(), walletZipPath.toString()));
				settingMap
					.add("db.wallet.zip.service", ATP_TNS_ENTRY)
					.add("db.wallet.zip.path", walletZipPath.toString());
			} else {
				throw new InstallerException(InstallCommandLineMessages.format("ERR_ATP_WALLET_ZIP_MISSING", legacyWalletZipPath.toString()));
			}
		}
		
		return settingMap.build();
	}


	/**
	 * Skipped when standalone.properties was missing or empty, so no standalone settings are
	 * written in that case.
	 */
	private void migrateStandalone(Path legacyPath, Path localPath, Map<String, String> standaloneSettings) throws Exception {
		if (standaloneSettings == null || standaloneSettings.isEmpty()) {
			return;
		}

		log.fine("Migrating standalone to " + localPath.toString());

		ImmutableMap.Builder<String, String> standaloneMap = Immutables.maps().builder();
		standaloneMap.add(standaloneSettings)
					 .add("config", localPath.toString());
		createGlobalStandaloneSettings(legacyPath, localPath, standaloneMap.build());
	}

	/**
	 * For each ORDS_PUBLIC_USER pool, the database pool name is the base name, except that apex
	 * becomes default. The paired gateway pool is looked up as basePoolName + ".xml". If that
	 * gateway pool has a db.username, the public-user pool switches to proxied mode and takes over
	 * the gateway's extra settings.
	 */
	private void migratePublicUserPools(Path localPath, Path legacyPath, Map<String, PoolConfiguration> dbPools) throws Exception {

		for (String name : dbPools.keySet()) {
			ImmutableMap.Builder<String, String> poolsMap = Immutables.maps().builder();		
			PoolConfiguration poolConfig = dbPools.get(name);
			if (poolConfig.poolType() == PoolType.ORDS_PUBLIC_USER) {
				String basePoolName = PoolType.basePoolName(name);
				String dbPoolName = APEX.equals(basePoolName) ? LOCAL_DEFAULT_POOL : basePoolName; //If apex -> default, otherwise use basePoolName
				
				poolsMap
					.add("config", localPath.toString())
					.add("db-pool", dbPoolName);
				poolsMap.add(poolConfig.settings());	
	
				// Fills in the password resolved in getLegacyPools, which may come from
				// defaults.xml or be null when no password was found.
				if (!poolConfig.settings().containsKey("db.password")) {
					poolsMap.add("db.password", poolConfig.secret());
				}
				
				String gatewayPool = basePoolName+XML_FILE_EXT;
				PoolConfiguration gatewayConfig = dbPools.get(gatewayPool);
				String dbUser = gatewayConfig!=null && gatewayConfig.settings()!=null? gatewayConfig.settings().get("db.username") : null;
				if (!NullOrEmpty.nullOrEmpty(dbUser)) {
					// This mutation on the shared PoolConfiguration is what makes
					// migratePlSqlGatewayPools skip the gateway pool and record its user instead
					// of writing it as a direct pool.
					gatewayConfig.setGatewayMode("proxied");
					poolsMap.add("plsql.gateway.mode", "proxied");
					
					//Migrate all unique setting from gatewayPool to poolName instead
					Map<String, String> gatewaySettings = gatewayConfig.settings();
					if (gatewaySettings !=null && !gatewaySettings.isEmpty()) {
						for (String key : gatewaySettings.keySet()) {
							// Connection keys, credentials and keys already present in the
							// public-user pool are excluded, so the public-user pool's own
							// connection and credentials are kept.
							boolean migrate = !CONNECTION_SETTINGS.contains(key) && !"db.username".equals(key) 
									&& !"db.password".equals(key) && !poolsMap.containsKey(key);
							
							if (migrate) {
								String value = gatewaySettings.get(key);
								poolsMap.add(key, value);
								log.fine("Migrate setting from gatewayPool: "+ gatewayPool + " to pool.xml name="+key + " value="+value);
							}
							
						}
					}
				}
				
				log.fine("migratePublicUserPools, poolName=" + name+ " gatewayPool=" + gatewayPool + " gateway dbUser="+dbUser);
				
				//Copy wallet.zip to configFolder with wallet.zip.service and wallet.zip.path
				if (LOCAL_DEFAULT_POOL.equals(dbPoolName)) {
					Map<String,String> walletZipSettings = atpWalletZip(legacyPath);
					poolsMap.add(walletZipSettings);
				}
			
				Map<String, String> poolSettings = poolsMap.build();
				createPoolSettings(poolSettings, name);
			}
		}
	
	}

	/**
	 * Handles PLSQL pools and pairs each with basePoolName + "_pu.xml". If that pool exists and
	 * was marked proxied, nothing is written, and the database pool name is mapped to the
	 * gateway's db.username. For example, a gateway pool with base name apex, whose apex_pu pool
	 * was proxied with user U, yields {default=U}. Any other gateway pool is written on its own in
	 * direct mode.
	 */
	private Map<String,String> migratePlSqlGatewayPools(Path localPath, Map<String, String> defaults, Map<String, PoolConfiguration> dbPools) throws Exception {
		ImmutableMap.Builder<String, String> gatewayMap = Immutables.maps().builder();
		
		for (String name : dbPools.keySet()) {
			ImmutableMap.Builder<String, String> poolsMap = Immutables.maps().builder();
			PoolConfiguration poolConfig = dbPools.get(name);
			if (poolConfig.poolType() == PoolType.PLSQL) {
				String basePoolName = PoolType.basePoolName(name);
				String dbPoolName = APEX.equals(basePoolName) ? LOCAL_DEFAULT_POOL : basePoolName; //If apex -> default, otherwise use basePoolName
				String publicUserPoolName = basePoolName+"_pu"+XML_FILE_EXT;
				
				String gatewayUser = poolConfig.settings().get("db.username");
				String gatewayMode = poolConfig.getGatewayMode();
				
				if (dbPools.containsKey(publicUserPoolName) && "proxied".equalsIgnoreCase(gatewayMode)) {
					if (!NullOrEmpty.nullOrEmpty(gatewayUser)) {
						gatewayMap.add(dbPoolName, gatewayUser); //Mark to be added
					}
					continue; // migratePublicUserPools takes care of migrating it
				}
				
				poolsMap
					.add("config", localPath.toString())
					.add("db-pool", dbPoolName);
				poolsMap.add(poolConfig.settings());
				
				// plsql gateway mode
				poolsMap.add("plsql.gateway.mode", "direct");
				
				if (!poolConfig.settings().containsKey("db.password")) {
					poolsMap.add("db.password", poolConfig.secret());
				}
			
				Map<String, String> poolSettings = poolsMap.build();
				log.fine("migrateDbPools name="+name);
				createPoolSettings(poolSettings, name);
			}
		}
		
		return gatewayMap.build();
	}

	private void migrateGlobalWallet(Path legacyPath, Path localTmpPath) throws IOException {
		GlobalWallet.builder(log).
				legacyPath(legacyPath).
				localPath(localTmpPath).
				build()
			.migrate();		
	}

	
	private void migrateUrlMappings(Path legacyPath, Path localTmpPath, String legacyContext) throws IOException {
		UrlMapping.builder(log)
			.legacyPath(legacyPath)
			.localPath(localTmpPath)
			.context(legacyContext)
			.build()
			.migrate();
	}

	/**
	 * Drops obsolete keys and wraps the password first. Every remaining key other than config,
	 * db-pool and db.password is then passed to updateSetting, and the password goes through
	 * updateWallet.
	 */
	private void createPoolSettings(Map<String, String> origSettings,  String originatedFrom) throws Exception {
		//Remove obsolete settings
		Map<String, String> cleanPoolSettings = removeObsoleteSettings(origSettings, originatedFrom);
		
		Map<String, String> poolSettings = checkSecretSetting(cleanPoolSettings);
		LocalConfigSetup configSetup = new LocalConfigSetup(log, settings, poolSettings, standaloneProvider);
		
		for (String settingName : poolSettings.keySet()) {
			if (!INSTALL_OPTIONS.contains(settingName) && !"db.password".equals(settingName)) {
				configSetup.updateSetting(settingName);
			}
		}
				
		//Update password wallet if any - checkSecretSetting already take care of not leaving plain text
		configSetup.updateWallet("db.password"); 
	}



	/**
	 * A value starting with "@" is returned untouched. Otherwise a leading "!" is stripped when
	 * more characters follow, and the result is stored as "@" plus Passwords.goingOut of the clear
	 * text. For example, "!abc" becomes "@" + goingOut("abc"), while a lone "!" is encoded as is.
	 * The rebuilt map puts db.password first and then copies the other keys.
	 */
	private Map<String, String> checkSecretSetting(Map<String, String> settings) {
		//Ensure no leakage during display
		if (!NullOrEmpty.nullOrEmpty(settings.get("db.password"))) {
			
			String secret = settings.get("db.password");
			if (secret.startsWith("@")) { // secret already "@"
				secret = null;
				return settings;
			}
			
			String clearTxt = secret.startsWith("!") && secret.length()>1 ? secret.substring(1) : secret;
			ImmutableMap.Builder<String, String> settingMap = Immutables.maps().builder();
			settingMap.add("db.password", "@"+Passwords.goingOut(clearTxt)); //Ensure not leaking
			
			secret = null;
			clearTxt = null;
			
			for (String key : settings.keySet()) {
				if (!"db.password".equals(key)) {
					settingMap.add(key, settings.get(key));
				}
			}
			return settingMap.build();
		}
		
		return settings;
	}

	/**
	 * The encryption and MAC passwords are collected during the loop and written to the wallet
	 * only afterwards. Values that exactly match DEFAULTED_SETTINGS are skipped; for example,
	 * log.logging=false is not written, but true is.
	 */
	private void createGlobalSettings(Map<String, String> defaultSettings) throws Exception {
		LocalConfigSetup configSetup = new LocalConfigSetup(log, settings, defaultSettings, standaloneProvider);
		
		Set<String> secCryptoPwds = new LinkedHashSet<String>();
		for (String settingName : defaultSettings.keySet()) {
			if (!INSTALL_OPTIONS.contains(settingName)) {
				if (SEC_CRYPTO_ENC_PASSWORD.equals(settingName) || SEC_CRYPTO_MAC_PASSWORD.equals(settingName)) {
					secCryptoPwds.add(settingName);
				} else {
					String value = defaultSettings.get(settingName);
					
					boolean isSameValue = DEFAULTED_SETTINGS.get(settingName)!=null && DEFAULTED_SETTINGS.get(settingName).equals(value);
					if (!isSameValue) {
						configSetup.updateGlobalSetting(settingName);
					}
				}
			}
		}
		
		for (String name : secCryptoPwds) {
			configSetup.updateWallet(name, name, false, null);
		}
	
	}
	
	/**
	 * Install options and obsolete standalone keys are skipped, and each legacy name is translated
	 * to its current name by the provider. Empty values are dropped, except standalone.doc.root,
	 * which then points at config/global/standalone/doc_root.
	 */
	private void createGlobalStandaloneSettings(Path legacyPath, Path localPath, Map<String, String> standaloneSettings) throws Exception {
		LocalConfigSetup configSetup = new LocalConfigSetup(log, settings, standaloneSettings, standaloneProvider);
		
		for (String legacyName : standaloneSettings.keySet()) {
			if (!INSTALL_OPTIONS.contains(legacyName) && 
				!ObsoleteSettings.OBSOLETE_STANDALONE_SETTINGS.contains(legacyName)) {
				String value = standaloneSettings.get(legacyName);
	
				if (!NullOrEmpty.nullOrEmpty(value)) {
					String currentName = standaloneProvider.fromLegacySetting(legacyName);
					log.fine("createGlobalStandaloneSettings legacyName="+legacyName + " currentName="+currentName + " value="+value);
					
					//standalone.doc.root - requires special handling
					if (STANDALONE_DOC_ROOT_KEY.equals(legacyName)) {
						checkStandaloneDocRoot(legacyPath, localPath, configSetup, value);
					} else {
						configSetup.updateStandaloneGlobalSetting(legacyName, currentName);
					}
				} else {
					if (STANDALONE_DOC_ROOT_KEY.equals(legacyName)) {
						Path newDocRootPath = config.resolve(DEFAULT_DOC_ROOT);
						configSetup.updateStandaloneGlobalSetting(STANDALONE_DOC_ROOT_KEY, STANDALONE_DOC_ROOT_KEY, newDocRootPath.toString(), true);
					}
				}
			}
		}
	}

	/**
	 * Compares the doc root as a URI-derived absolute path against the legacy folder.
	 * Path.startsWith compares whole name elements, so /l/standalone/doc_root counts as under /l
	 * but /l2/x does not. A doc root under the legacy folder is remapped to the new default
	 * location, and its content is copied into the temp tree when it exists. Anything else,
	 * including an unresolvable URI, falls back to the two-argument update.
	 */
	private void checkStandaloneDocRoot(Path legacyPath, Path localTmpPath, LocalConfigSetup configSetup, String docRoot) throws IOException {
		if (NullOrEmpty.nullOrEmpty(docRoot)) {
			configSetup.updateStandaloneGlobalSetting(STANDALONE_DOC_ROOT_KEY, STANDALONE_DOC_ROOT_KEY);
			return; 
		}
		
		PathURIs uris = PathURIs.using(SystemState.getInstance().fileSystem());
		URI parentUri = legacyPath.toUri();
		Optional<Path> optParentPath = uris.of(parentUri);
		if (optParentPath.isPresent()) {
			Path parentPath = optParentPath.get();
			
			URI docRootUri = URIs.create(docRoot);
			Optional<Path> optChildPath = uris.of(docRootUri);
			if (optChildPath.isPresent()) {
				Path childPath = optChildPath.get().toAbsolutePath();
				log.fine("checkStandaloneDocRoot: childPath=" + childPath.toString() +" parentPath="+parentPath.toString());
				
				if (childPath.startsWith(parentPath)) {
					//doc_root under the legacy configuration folder
					//Default doc_root in new config dir
					Path newDocRootPath = config.resolve(DEFAULT_DOC_ROOT);
					configSetup.updateStandaloneGlobalSetting(STANDALONE_DOC_ROOT_KEY, STANDALONE_DOC_ROOT_KEY, newDocRootPath.toString(), true);
							
					if (Files.exists(childPath)) { //copy the doc_root to new config folder
						Path docRootlocalTmpPath = localTmpPath.resolve(DEFAULT_DOC_ROOT);
						Files.mkdirs(docRootlocalTmpPath);
						
						File source = childPath.toFile();
						File dest = docRootlocalTmpPath.toFile();
						log.info(InstallCommandLineMessages.format("MIGRATE_COPY_DOC_ROOT", source.toPath().toString(), newDocRootPath.toString()));
						
						Files.copy(dest, source);
					}
					return;
				} 
			} 
		} 
		
		//Use the default
		configSetup.updateStandaloneGlobalSetting(STANDALONE_DOC_ROOT_KEY, STANDALONE_DOC_ROOT_KEY);
	}

	/**
	 * Connection settings are always kept, as are unregistered settings and settings with no
	 * default. For the rest, a value whose string form equals the default is dropped so that the
	 * current default applies; with a default of 10, for example, a legacy "10" is dropped and
	 * "20" is kept.
	 */
	private Map<String, String> checkSettingsDefaultValue(Map<String, String> defaultsSettings) {
		ImmutableMap.Builder<String, String> defaultsMap = Immutables.maps().builder();
		for (String name : defaultsSettings.keySet()) {
			//Don't change connection related data
			if (!CONNECTION_SETTINGS.contains(name)) {
				ConfigurationSetting setting = settings.get(name);
				if (setting == null) {
					defaultsMap.add(name, defaultsSettings.get(name));
					continue;
				}
			
				if (setting.defaultValue() == null) {
					defaultsMap.add(name, defaultsSettings.get(name));
					continue;
				}
				
				String defaultVal = PrimitiveTypes.string(setting.defaultValue());
				String settingVal = defaultsSettings.get(name);
				if (settingVal != null && settingVal.equals(defaultVal)) {
					//same as default, skip will inherit from current
					log.fine(InstallCommandLineMessages.format("INFO_SAME_DEFAULT_VALUE", name, settingVal));
				} else {
					defaultsMap.add(name, defaultsSettings.get(name));
				}
			} else {
				defaultsMap.add(name, defaultsSettings.get(name));
			}
		}
		
		return defaultsMap.build();
	}

	/**
	 * Obsolete keys are logged together with the file they came from and left out; every other key
	 * passes through supportSetting.
	 */
	private Map<String, String> removeObsoleteSettings(Map<String, String> origSettings, String originatedFrom ) {
		ImmutableMap.Builder<String, String> settingMap = Immutables.maps().builder();
		for (String key : origSettings.keySet()) {
			if (ObsoleteSettings.OBSOLETE_SETTINGS.contains(key)) {
				log.fine(InstallCommandLineMessages.format("INFO_EXCLUDE_OBSOLETE_SETTING", key, originatedFrom));
			} else if (supportSetting(origSettings, key)) {
				settingMap.add(key, origSettings.get(key));
			}
		}
		
		return settingMap.build();
	}

	private boolean supportSetting(Map<String, String> defaultsSettings, String key) {
		return true;
	}

	private Path legacyDefaultsPath(Path legacy) {
		return legacy.resolve(LEGACY_DEFAULTS_FILE);
	}

	private Path legacyPoolPath(Path legacy) {
		return legacy.resolve(LEGACY_POOLS_FOLDER);
	}

	private Path legacyStandalonePath(Path legacy) {
		return legacy.resolve(STANDALONE_FOLDER).resolve(LEGACY_STANDALONE_FILE);
	}

	/**
	 * The SSSSS pattern adds five fraction-of-second digits after the time, giving names such as
	 * ords_local_temp_ plus the formatted timestamp.
	 */
	private String uniqueNameDateTime(String name) {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy_MM_dd_HHmmss_SSSSS");
		LocalDateTime dateTime = LocalDateTime.now();
		String dateTimeStr = dateTime.format(formatter);

		return name + "_" + dateTimeStr;
	}

	/**
	 * A missing file yields an empty map plus an info message, so callers never see null.
	 */
	private Map<String, String> loadSettings(Path resource) throws IOException {
		SortedProperties props = new SortedProperties();

		if (Files.exists(resource)) {
			ConfigFiles.load(props, resource);
		} else {
			log.info(InstallCommandLineMessages.format("INFO_FILE_NOT_EXIST", resource.toString()));
		}

		return Maps.asMap(props);
	}

	/**
	 * Any key containing "password", ignoring case, has its value masked, which covers db.password
	 * and both security.crypto keys.
	 */
	private void printSettings(Map<String, String> settings, String info) {
		log.fine("*** Displaying settings for " + info);

		if (settings != null && !settings.isEmpty()) {
			for (String key : settings.keySet()) {
				// Keep password values out of the log
				String value = key != null && key.toLowerCase().contains("password") ? "******" : settings.get(key);
				log.fine("    key=" + key + " value=" + value);
			}
		}
	}

	/**
	 * Resolves migrate/configure_plsql_gateway.xml under the given folder without checking that it
	 * exists.
	 */
	public static File getMigrateConfigureFile(Path configPath) throws IOException {
		Path configurePath = configPath.resolve(LOCAL_CONFIGURE_FILE);

		return configurePath.toFile();
	}

	/**
	 * Removes one pool's entry. When no entries remain, the file is deleted and then its parent
	 * folder; java.io File.delete leaves a non-empty folder in place. The method does nothing when
	 * either argument is null or the file does not exist.
	 */
	public static void cleanupMigrateConfigureFile(Path configPath, String dbPool) throws IOException {
		if (configPath == null || dbPool == null) {
			return;
		}

		File configureFile = getMigrateConfigureFile(configPath);
		if (configureFile.exists()) {
			Properties gatewayProps = new SortedProperties();
			try (InputStream in = Files.inputStream(configureFile)) {
				gatewayProps.loadFromXML(in);
			}

			if (gatewayProps.containsKey(dbPool)) {
				gatewayProps.remove(dbPool);
			}

			if (gatewayProps.isEmpty()) {
				configureFile.delete(); // Delete if empty
				File migrateFolder = configureFile.getParentFile();
				migrateFolder.delete();
			} else {
				try (OutputStream out = Files.outputStream(configureFile)) {
					gatewayProps.storeToXML(out, null);
				}
			}
		}
	}

	/**
	 * Unlike getLegacyPath, this throws IllegalArgumentException instead of warning. It returns
	 * true only when config is set and holds no settings, a migrate folder is given, and a legacy
	 * configuration is found there.
	 */
	public static boolean isMigrateConfigAllowed(Log log, Path configFolder, Path migrateFolder, String legacyContext, boolean checkConfigFolder,  boolean showConfigMsg) throws Exception {
		if (NullOrEmpty.nullOrEmpty(configFolder)) {  //If config is not set, no migration
			return false;
		}
		
		if (configurationExist(configFolder))  { //If config folder has settings, can't migrate
			if (!NullOrEmpty.nullOrEmpty(migrateFolder)) {
				throw new IllegalArgumentException(InstallCommandLineMessages.format("ERR_MIGRATE_EXISTING_CONFIG", migrateFolder.toString(), configFolder.toString()));
			} else {
				return false; //migrate folder is not set
			}
		}
		
		if (!NullOrEmpty.nullOrEmpty(migrateFolder)) {
			boolean legacyExist = checkMigratePathAndContext(log, migrateFolder, legacyContext);
			if (!legacyExist) {
				if (!NullOrEmpty.nullOrEmpty(legacyContext)) {
					throw new IllegalArgumentException(
							InstallCommandLineMessages.format("ERR_CTX_LEGACY_CONFIG_NOT_EXIST",
									migrateFolder.toString(), legacyContext, migrateFolder.toString(), legacyContext));
				} else {
					throw new IllegalArgumentException(InstallCommandLineMessages.format("ERR_LEGACY_CONFIG_NOT_EXIST",
							migrateFolder.toString()));
				}
			} 
			
			return legacyExist;
		} else {
			return false;
		}	
	}
	
	/**
	 * Uses the same lookup order as getMigratePathAndContext, but returns a boolean and logs the
	 * matched location.
	 */
	public static boolean checkMigratePathAndContext(Log log, Path migratePath, String legacyContext) {
		if (migratePath == null) {
			return false;
		}

		if (legacyContext != null) { // legacyContext is available, override default
			Path migrateContextPath = migratePath.resolve(legacyContext);
			if (isLegacyConfiguration(migrateContextPath)) {
				log.fine(InstallCommandLineMessages.format("MIGRATE_CONFIG_LOCATION", migrateContextPath.toString()));
				return true;
			}
		} else {
			//Check to see if the migratePath is a legacy configuration
			if (isLegacyConfiguration(migratePath)) {
				log.fine(InstallCommandLineMessages.format("MIGRATE_CONFIG_LOCATION", migratePath.toString()));
				return true;
			}
			
			// path to legacy configuration is specified, check default ords context name
			Path migrateOrdsCtxPath = migratePath.resolve(LEGACY_ORDS_CONTEXT);
			if (isLegacyConfiguration(migrateOrdsCtxPath)) {
				log.fine(InstallCommandLineMessages.format("MIGRATE_CONFIG_LOCATION", migrateOrdsCtxPath.toString()));
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Unlike checkMigratePathAndContext, a null context never tests configPath itself, only
	 * configPath/ords.
	 */
	public static boolean checkConfigPathAndContext(Log log, Path configPath, String legacyContext) {
		if (configPath == null) {
			return false;
		}

		if (legacyContext != null) { // legacyContext is available, override default
			Path configContextPath = configPath.resolve(legacyContext);
			if (isLegacyConfiguration(configContextPath)) {
				log.fine(InstallCommandLineMessages.format("MIGRATE_CONFIG_LOCATION", configContextPath.toString()));
				return true;
			}
		} else {
						
			// path to legacy configuration is specified, check default ords context name
			Path configOrdsCtxPath = configPath.resolve(LEGACY_ORDS_CONTEXT);
			if (isLegacyConfiguration(configOrdsCtxPath)) {
				log.fine(InstallCommandLineMessages.format("MIGRATE_CONFIG_LOCATION", configOrdsCtxPath.toString()));
				return true;
			}
		}
		
		return false;
	}

	public static boolean isLegacyConfiguration(Path migratePath) {
		if (migratePath == null) {
			return false;
		}

		if (LegacyConfiguration.isConfigured(migratePath))	{
			return true;
		}
		
		return false;
	}
	

	/**
	 * True when the folder already holds either pool or global settings, which blocks migration
	 * into it.
	 */
	private static boolean configurationExist(Path configPath) {
		if (LocalConfigStructure.isPoolConfigured(configPath) || LocalConfigStructure.isGlobalConfigured(configPath)) {
			return true;
		}
	
		return false;
	}
	
	public static Builder builder(Log log, StandaloneProvider standaloneProvider) throws IOException {
		return new Builder(log, standaloneProvider);
	}

	/**
	 * config is required and stored as an absolute path, legacyConfig is absolutized when present,
	 * and showTitle defaults to true.
	 */
	public static class Builder {
		Builder(Log log, StandaloneProvider standaloneProvider) {
			this.log = log;
			this.standaloneProvider = standaloneProvider;
		}

		public InstallMigrate build() {
			return new InstallMigrate(log, config, legacyConfig, legacyContext, settings, checkConfig, showTitle, standaloneProvider);
		}

		public Builder config(Path conf) {
			if (conf == null) {
				throw new IllegalArgumentException("The config folder cannot be null.");
			}

			this.config = conf.toAbsolutePath();
			return this;
		}

		public Builder legacyConfig(Path legacyConfig) {
			this.legacyConfig = (legacyConfig == null) ? null : legacyConfig.toAbsolutePath();
			return this;
		}

		public Builder legacyContext(String legacyContext) {
			this.legacyContext = (legacyContext == null) ? null : legacyContext;
			return this;
		}

		public Builder checkConfigFolder(boolean checkConfig) {
			this.checkConfig = checkConfig;
			return this;
		}

		public Builder using(Map<String, ConfigurationSetting> settings) {
			this.settings = settings;
			return this;
		}

		public Builder showTitle(boolean showTitle) {
			this.showTitle = showTitle;
			return this;
		}

		private Path config;
		private Path legacyConfig;
		private String legacyContext;
		private Map<String, ConfigurationSetting> settings;
		private boolean showTitle = true;
		private boolean checkConfig;
		private final Log log;
		private final StandaloneProvider standaloneProvider;
	}

	/**
	 * Holds one legacy pool file's settings and its resolved secret; gatewayMode is the only
	 * mutable field, set during the public-user pass and read during the gateway pass.
	 */
	private class PoolConfiguration {
		public PoolConfiguration(String name, PoolType poolType, Map<String, String> poolSettings, String secret) {
			super();
			this.name = name;
			this.poolType = poolType;
			this.poolSettings = poolSettings;
			this.secret = secret;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("poolName=" + name).append(" poolType=" + poolType.name()).append(" secret=" + secret)
					.append("\n");
			for (String setting : poolSettings.keySet()) {
				sb.append("setting key=" + setting).append(" value=" + poolSettings.get(setting)).append("\n");
			}
			return null;
		}

		public PoolType poolType() {
			return poolType;
		}

		public Map<String, String> settings() {
			return poolSettings;
		}

		public String secret() {
			return secret;
		}
		
		public void setGatewayMode(String gatewayMode) {
			this.gatewayMode = gatewayMode;
		}
		
		public String getGatewayMode() {
			return gatewayMode;
		}

		private String gatewayMode;
		private final String name;
		private final PoolType poolType;
		private final Map<String, String> poolSettings;
		private final String secret;
	}

	/**
	 * Keys that checkSettingsDefaultValue never drops and that migratePublicUserPools never copies
	 * from a gateway pool.
	 */
	private static final Set<String> CONNECTION_SETTINGS = Immutables.sets().<String> builder()
			.add(LocalConfigSetup.BASIC_CONN_SETTINGS).add(LocalConfigSetup.CUSTOM_URL_CONN_SETTINGS)
			.add(LocalConfigSetup.TNS_CONN_SETTINGS).add("db.connectionType").build();
	
	/**
	 * Routing keys that select where LocalConfigSetup writes; they are excluded from every setting
	 * update.
	 */
	private static final Set<String> INSTALL_OPTIONS = Immutables.sets().<String> builder().add("config")
			.add("db-pool").build();
	
	/**
	 * Exact string comparison is used, so a legacy value of "FALSE" for debug.debugger would still
	 * be written.
	 */
	private static final Map<String, String> DEFAULTED_SETTINGS = Immutables.maps().<String, String> builder()
			.add("debug.debugger", "false").add("log.logging", "false")
			.add("error.keepErrorMessages", "false").add("jdbc.MinLimit", "1")
			.add("jdbc.statementTimeout", "900")
			.add("security.disableDefaultExclusionList", "false").build();

	
	private static final Map<String, String> UNSUPPORTED_SETTINGS = Immutables.maps().<String, String> builder()
			.add("security.requestValidationFunction", WWV_FLOW_EPG_INCLUDE_MOD)
			.build();

	/**
	 * Connection keys that are removed from the legacy defaults whenever an ATP wallet is present.
	 */
	private static final Set<String> ATP_CONN_SETTINGS = Immutables.sets().<String> builder()
			.add("db.connectionType")
			.add("db.hostname")
			.add("db.port")
			.add("db.wallet.zip.service")
			.add("db.wallet.zip.path")
			.build();

	/**
	 * Absolute target folder; it is both the final destination and the parent of the temp folder.
	 */
	private final Path config;
	private final Path legacyConfig;
	private final String legacyContext;

	private final Log log;
	private final Map<String, ConfigurationSetting> settings;
	private final boolean checkConfig;
	private final boolean showTitle;

	private final StandaloneProvider standaloneProvider;
}
