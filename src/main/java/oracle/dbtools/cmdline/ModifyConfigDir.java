/*
 * Reads or changes the config.dir setting held in WEB-INF/web.xml of the injected war, which may
 * be a war file or an unpacked folder. With no argument, execute looks up the current value
 * through configDir and logs either the value or a no-setting message. With an argument, it logs
 * the change and calls modify. modify builds a MutatedZip of the war with a rewritten web.xml in
 * place of the old one and copies it back over the war. asMap offers the same lookup as a map.
 */
package oracle.dbtools.cmdline;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.zip.MutatedZip;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Argument;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
@Command(
	name = "configdir",
	description = @TranslatableText(type = CommandMessages.class, id = "MODIFYCONFIGDIR"),
	arguments = {
		@Argument(
			name = "configdir",
			type = String[].class,
			description = @TranslatableText(type = CommandMessages.class, id = "CONFIGDIR_DESCRIPTION", arguments = "Oracle REST Data Services")
		)
	}
)
public class ModifyConfigDir implements CommandProvider {
	private final Log log;
	private final Path war;

	@Inject
	ModifyConfigDir(@Named("commandlinelog") Log log, @Named("war") Path war) {
		this.log = log;
		this.war = war;
	}	

	// Returns an empty map only when the lookup gives null; otherwise it returns a one-entry map
	// from config.dir to the value. An empty string is still returned here, unlike in execute,
	// where it counts as no setting.
	public Map<String,String> asMap() throws IOException {
		String configDir = configDir(war);
		if (configDir == null) {
			return Maps.empty();
		}
		else {
			return Maps.toMap("config.dir", configDir);
		}
	}
	
	// Dispatches on what the war path is. For a path that does not exist, toRealPath throws an
	// IOException itself, so the IllegalArgumentException is only reached for a path that exists
	// but is neither a regular file nor a folder.
	private String configDir(Path war) throws IOException {
		if (Files.isRegularFile(war)) {
			return readWarFile(war);
		}
		else if (Files.isDirectory(war)) {
			return readFolder(war);				
		}
		else {
			throw new IllegalArgumentException(war.toRealPath().toString());
		}
	}

	@Override
	public void execute(Map<String, Object> values) throws Exception {
		String[] configDir = (String[]) values.get("configdir");
		// what is the config.dir?
		if (NullOrEmpty.nullOrEmpty(configDir)) {
			String location = configDir(war);
			if (NullOrEmpty.nullOrEmpty(location)) {
				log.info(CommandMessages.format("NOCONFIGDIR"));
			}
			else {
				log.info(CommandMessages.format("GETCONFIGDIR", location));
			}
		}
		else {
			// Only the first value is used and any further values are ignored. toRealPath also
			// fails with an IOException here, before modify runs, if the war path does not exist.
			log.info(CommandMessages.format("SETCONFIGDIR", configDir[0], war.toRealPath().toString()));
			modify(configDir[0]);
		}		
	}

	public void modify(String configDir) throws IOException, FileNotFoundException {
		if (oracle.dbtools.common.util.Files.exists(war)) {
			try (InputStream modified = modified(war, configDir)) {
				System.gc();
				try (OutputStream out = oracle.dbtools.common.util.Files.outputStream(war)) {
					StreamCopy.drain(modified, out);
				}
			}
		}
	}

	private InputStream modified(Path war, String configDir) throws IOException, FileNotFoundException {
		InputStream modified = null;
		try (InputStream content = content(war, configDir);
			 InputStream zip = new BufferedInputStream(oracle.dbtools.common.util.Files.inputStream(war), 8192); 
		) {
			return (modified = new MutatedZip(zip, "WEB-INF/web.xml", content));
		}
	}	

	// Reads web.xml from the war zip and has WebXml.setConfigDir produce the rewritten content.
	// The label it passes is built from the real war path, for example
	// /opt/ords.war!/WEB-INF/web.xml. Any failure, including a missing entry, reaches the caller
	// as an IOException wrapping the cause.
	private static InputStream content(Path war, String configDir) throws IOException {
		try {		
			InputStream content;
			try (ZipFile zip = new ZipFile(war.toFile())) {
				ZipEntry entry = zip.getEntry("WEB-INF/web.xml");
				if (null == entry) {
					throw new IllegalStateException(CommandMessages.format("WEBXMLNOTFOUND", "WEB-INF/web.xml"));
				}
				try (InputStream in = zip.getInputStream(entry)) {						
					content = WebXml.setConfigDir(war.toRealPath().toString() + "!/" + "WEB-INF/web.xml", in, configDir);
				}
			}
			return content;
		}
		catch (Exception e) {
			throw new IOException(e);
		}
	}

	// Unlike readWarFile, a missing web.xml here propagates as the IllegalStateException itself,
	// not wrapped in an IOException.
	private static String readFolder(Path war) throws IOException {
		Path webXml = war.resolve("WEB-INF/web.xml");
		if (!Files.exists(webXml)) {
			throw new IllegalStateException(CommandMessages.format("WEBXMLNOTFOUND", "WEB-INF/web.xml"));
		}
		try (InputStream content = Files.newInputStream(webXml)) {
			return WebXml.getConfigDir(content);
		}
	}

	// Returns whatever WebXml.getConfigDir gives, which callers check for null or empty as no
	// setting; every failure, including a missing entry, is rethrown as an IOException.
	private static String readWarFile(Path war) throws IOException {
		try {		
			String configDir;
			try (ZipFile zip = new ZipFile(war.toFile())) {
				ZipEntry entry = zip.getEntry("WEB-INF/web.xml");
				if (null == entry) {
					throw new IllegalStateException(CommandMessages.format("WEBXMLNOTFOUND", "WEB-INF/web.xml"));
				}
				try (InputStream content = zip.getInputStream(entry)) {						
					configDir = WebXml.getConfigDir(content);
				}
			}
			return configDir;
		}
		catch (Exception e) {
			throw new IOException(e);
		}

	}
}
