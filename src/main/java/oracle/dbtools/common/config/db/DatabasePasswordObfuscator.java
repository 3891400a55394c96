/*
 * At startup, rewrites plain-text passwords in the default configuration file and in each *.xml
 * file directly under the pool folder, both derived from the optional conf-folder. A value under a
 * key ending in .password that starts with ! is replaced by @ followed by the result of
 * Passwords.goingOut on the rest, and the file is saved only if something changed. Files that are
 * absent or not writable are skipped, and I/O errors are logged so that the next file is still
 * processed.
 */
package oracle.dbtools.common.config.db;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.nio.channels.NonWritableChannelException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
@Priority(Integer.MAX_VALUE - 2)
public class DatabasePasswordObfuscator implements Lifecycle {
	private final Path defaultConf;
	private final Log log;
	private final Path poolFolder;
	
	@Inject
	public DatabasePasswordObfuscator(Log log, @Optional @Named("conf-folder") Path confFolder) {
		this.log = log;
		// Either path may be null; startup guards both before use.
		this.defaultConf = DataSourceConfigurationsProvider.defaultConf(confFolder); 
		this.poolFolder = DataSourceConfigurationsProvider.poolFolder(confFolder); 
	}

	@Override
	public void shutdown() {}

	@Override
	public void startup() {
		if (defaultConf != null) {
			checkForPasswords(defaultConf);
		}
		if (poolFolder != null && Files.exists(poolFolder)) {
			try (DirectoryStream<Path> poolFiles = Files.newDirectoryStream(poolFolder, "*.xml")) {
				for (Path poolFile: poolFiles) {
					checkForPasswords(poolFile);
				}
			} catch (IOException e) {
				log.warning(e);
			}
		}
	}
	
	private void checkForPasswords(Path confFile) {
		try {
			// Read-only files are skipped without a message, since saving the result would fail.
			if (confFile != null && Files.exists(confFile) && Files.isWritable(confFile)) {
				Properties props = new SortedProperties();
				ConfigFiles.load(props, confFile);
				Properties modified = checkForPasswords(props);
				if (modified != null) {
					ConfigFiles.save(modified, confFile);
					log.info("Obfustcated passwords in: " + confFile.toAbsolutePath());
				}
			}
		} catch (IOException | NonWritableChannelException e) {
			log.warning("Error processing: " + confFile);
			log.warning(e);
		}
	}
	
	/**
	 * Example: db.password=!secret becomes db.password=@ followed by Passwords.goingOut("secret").
	 * A value that already starts with @ is left as it is, so running again changes nothing.
	 * Returns null when no key matched, which tells the caller not to rewrite the file.
	 */
	Properties checkForPasswords(Properties properties) {
		Properties obfuscated = new SortedProperties(properties);
		boolean modified = false;
		for (String name : Iterables.transform(obfuscated.keySet(), Iterators.AS_STRING)) {
			String value = obfuscated.getProperty(name);
			if (isPassword(name) && value.startsWith("!")) {
				String plainText = value.substring(1);
				String cypherText = "@" + Passwords.goingOut(plainText);
				obfuscated.put(name, cypherText);
				modified = true;
			}
		}
		return modified ? obfuscated : null;
	}
	
	private static boolean isPassword(String name) {
		return name.endsWith(".password");
	}
}
