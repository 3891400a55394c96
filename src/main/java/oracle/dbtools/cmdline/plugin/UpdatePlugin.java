/*
 * Adds jar files to a web archive as entries under WEB-INF/lib/, each named by the jar's file
 * name. The execute method first checks that every named jar is a regular file, then hands each
 * jar to add. For each jar, add streams the archive through MutatedZip together with the entry
 * name and the jar's content, and writes the result back over the archive. The archive is
 * rewritten once per jar, so each later jar is added to an archive that already holds the earlier
 * ones.
 */
package oracle.dbtools.cmdline.plugin;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import oracle.dbtools.cmdline.CommandMessages;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.zip.MutatedZip;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Argument;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Adds plug-in jars to the web archive, in {@code WEB-INF/lib}, replacing a jar of the same name.
 */
@Provides
@Command(
	name = "plugin",
	description = @TranslatableText(type = CommandMessages.class, id = "UPDATE_PLUGIN_DESCRIPTION"),
	arguments = {
		@Argument(
			name = "jars",
			type = String[].class,
			description = @TranslatableText(type = CommandMessages.class, id = "UPDATE_PLUGIN_ARGUMENT_DESCRIPTION")
		)
	}
)
public class UpdatePlugin implements CommandProvider {
	private final Log log;
	private final Path war;

	@Inject
	UpdatePlugin(@Named("commandlinelog") Log log, @Named("war") Path war) {
		this.log = log;
		this.war = war;
	}

	@Override
	public void execute(Map<String, Object> values) throws Exception {
		// The value is cast to String[], the type the command's annotation declares for "jars"; a
		// null or empty array only logs a message and leaves the archive unchanged.
		String[] jars = (String[]) values.get("jars");
		if (NullOrEmpty.nullOrEmpty(jars)) {
			log.info(CommandMessages.getString("UPDATE_PLUGIN_NO_JARS"));
			return;
		}
		// Every jar is checked before the archive is touched, so a missing jar leaves it unchanged.
		for (String jar : jars) {
			// Jar names are resolved with the archive's own file system, the same one used again
			// in the second loop.
			if (!Files.isRegularFile(war.getFileSystem().getPath(jar))) {
				throw new FileNotFoundException(CommandMessages.format("UPDATE_PLUGIN_JAR_NOT_FOUND", jar));
			}
		}
		for (String jar : jars) {
			Path plugin = war.getFileSystem().getPath(jar);
			// Only the file name is kept: "build/foo.jar" becomes the entry "WEB-INF/lib/foo.jar",
			// so two jars with the same file name map to one entry.
			String entry = LIB + plugin.getFileName().toString();
			add(entry, plugin);
			log.info(CommandMessages.format("UPDATE_PLUGIN_JAR_UPDATED", plugin.getFileName().toString(), war.toAbsolutePath().toString()));
		}
	}

	// The mutated archive is read fully into memory before the archive is rewritten, because both
	// are the same file.
	private void add(String entry, Path plugin) throws IOException {
		byte[] modified;
		try (InputStream content = Files.newInputStream(plugin);
			 InputStream zip = new BufferedInputStream(Files.newInputStream(war), 8192);
			 InputStream mutated = new MutatedZip(zip, entry, content)) {
			// The whole mutated archive is held as one byte array, so the archive's size is
			// bounded by the available heap.
			modified = mutated.readAllBytes();
		}
		try (InputStream in = new ByteArrayInputStream(modified);
			 OutputStream out = Files.newOutputStream(war)) {
			in.transferTo(out);
		}
	}

	private static final String LIB = "WEB-INF/lib/";
}
