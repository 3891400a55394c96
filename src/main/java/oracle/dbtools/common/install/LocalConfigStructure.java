/*
 * Inspects a configuration folder on disk. The global part counts as configured when
 * global/settings.xml exists under it. A pool counts as configured when a subfolder of databases
 * holds a file named exactly pool.xml. isConfigured needs both; isPoolConfigured stops at the
 * first configured pool, while getPools records every readable subfolder. Directory-read errors
 * are logged at finest level and swallowed, so the methods return false or a partial map instead
 * of throwing.
 */
package oracle.dbtools.common.install;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.Map;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.logging.Log;

public class LocalConfigStructure {

	private static final String DATABASES_FOLDER = "databases";
	private static final String GLOBAL_SETTINGS = "global/settings.xml";
	private static final String POOL_SETTINGS = "pool.xml";


	/**
	 * The && short-circuits, so the databases folder is never scanned when the global settings
	 * file is absent.
	 */
	public static boolean isConfigured(final Path folder) {
		return isGlobalConfigured(folder) && isPoolConfigured(folder);
	}

	public static boolean isPoolConfigured(final Path configFolder) {
		boolean configured = false;
		if(Files.exists(configFolder)) {
			final Path databases = configFolder.resolve(DATABASES_FOLDER);
			if(Files.exists(databases)) {
				try(DirectoryStream<Path> folders = java.nio.file.Files.newDirectoryStream(databases)) {
					for (final Path folder : folders) {
						if(Files.isDirectory(folder)) {
							try(DirectoryStream<Path> matches = java.nio.file.Files.newDirectoryStream(folder, IS_CONFIGURATION_FILE)) {
								// configured is reassigned for every subfolder, so the break below
								// is what keeps a true result; without it a later folder lacking
								// pool.xml would reset the flag to false.
								configured = !NullOrEmpty.nullOrEmpty(matches);
								// files found
								if(configured) {
									break;
								}
							} catch (final IOException e) {
								// A failure reading one subfolder only skips that folder, and the
								// outer loop goes on with the rest.
								log.finest(e);
							}
						}
					}
				} catch (final IOException e) {
					log.finest(e);
				}
			}
		}
		return configured;
	}

	public static Map<String, Boolean> getPools(final Path configFolder) {
		ImmutableMap.Builder<String, Boolean> pools = Immutables.maps().builder();
		boolean configured = false;
		if(Files.exists(configFolder)) {
			final Path databases = configFolder.resolve(DATABASES_FOLDER);
			if(Files.exists(databases)) {
				try(DirectoryStream<Path> folders = java.nio.file.Files.newDirectoryStream(databases)) {
					for (final Path folder : folders) {
						if(Files.isDirectory(folder)) {
							try(DirectoryStream<Path> matches = java.nio.file.Files.newDirectoryStream(folder, IS_CONFIGURATION_FILE)) {
								configured = !NullOrEmpty.nullOrEmpty(matches);
								String dbPool = folder.toFile().getName();
								// Each readable subfolder gets an entry, false when it lacks
								// pool.xml. For example, databases/default holding pool.xml and an
								// empty databases/x give default=true and x=false.
								pools.add(dbPool, configured);

							} catch (final IOException e) {
								log.finest(e);
							}
						}
					}
				} catch (final IOException e) {
					log.finest(e);
				}
			}
		}
		return pools.build();
	}

	public static boolean isGlobalConfigured(final Path folder) {
		if(Files.exists(folder)) {
			final Path globalSettings = folder.resolve(GLOBAL_SETTINGS);
			return Files.exists(globalSettings);
		}
		return false;
	}


	/**
	 * This is declared after the methods, but static initializers finish before any outside call
	 * to a static method runs, so the filter is set whenever a scan uses it.
	 */
	private static final DirectoryStream.Filter<Path> IS_CONFIGURATION_FILE = new IsConfigurationFile();
	private static final Log log = FallbackLog.log();

	private static final class IsConfigurationFile implements java.nio.file.DirectoryStream.Filter<Path> {
		@Override
		public boolean accept(Path entry) throws IOException {
			// This is an exact, case-sensitive match on the entry name, so "Pool.xml" and
			// "pool.xml.bak" are rejected, while a directory named pool.xml would be accepted.
			return entry.getFileName().toString().equals(POOL_SETTINGS);
		}
	}
}
