/*
 * Switches the war's WEB-INF/web.xml to client certificate login for the oam-config command, which
 * takes no arguments. execute passes the injected war to modify. modify builds a MutatedZip of the
 * war with web.xml replaced by the WebXml.setClientCertLogin output, copies it back over the war,
 * then logs the war's absolute path.
 */
package oracle.dbtools.cmdline;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.zip.MutatedZip;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
@Command(
		name = "oam-config",
		description = @TranslatableText(type = CommandMessages.class, id = "OAM_CONFIG")
)
public class OAMIdentityAsserterConfig implements CommandProvider {
	private final Log log;
	private final Path war;
	
	@Inject
	OAMIdentityAsserterConfig(@Named("commandlinelog") Log log, @Named("war") Path war) {
		this.log = log;
		this.war = war;
	}
	
	@Override
	public void execute(Map<String, Object> values) throws Exception {
		modify(war);
	}	

	private void modify(Path war) throws IOException {
		// When the war does not exist, nothing is written and nothing is logged. The log line runs
		// only after the copy finishes without an exception.
		if (Files.exists(war)) {
			try (InputStream modified = modified(war)) {
				System.gc();
				try (OutputStream out = Files.outputStream(war)) {
					StreamCopy.drain(modified, out);
				}
			}	
			log.info(CommandMessages.format("OAM_CONFIGURED", war.toAbsolutePath().toString()));					
		}
	}
	
	private InputStream modified(Path war) throws IOException, FileNotFoundException {
		InputStream modified = null;
		try (InputStream content = content(war);
			 InputStream zip = new BufferedInputStream(Files.inputStream(war), 8192); 
		) {
			return (modified = new MutatedZip(zip, "WEB-INF/web.xml", content));
		}
	}
	
	/**
	 * Works like the config.dir rewrite, except that the label uses the absolute path, which needs
	 * no existing file. Any failure, including a missing web.xml entry, becomes an IOException
	 * wrapping the cause.
	 */
	private static InputStream content(Path war) throws IOException {
		try {		
			InputStream content;
			try (ZipFile zip = new ZipFile(war.toFile())) {
				ZipEntry entry = zip.getEntry("WEB-INF/web.xml");
				if (null == entry) {
					throw new IllegalStateException(CommandMessages.format("WEBXMLNOTFOUND", "WEB-INF/web.xml"));
				}
				try (InputStream in = zip.getInputStream(entry)) {						
					content = WebXml.setClientCertLogin(war.toAbsolutePath().toString() + "!/" + "WEB-INF/web.xml", in);
				}
			}
			return content;
		}
		catch (Exception e) {
			throw new IOException(e);
		}
	}		
}
