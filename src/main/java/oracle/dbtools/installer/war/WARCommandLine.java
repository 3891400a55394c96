/*
 * Builds a web archive for the "war" command. WAR_CLI parses the arguments and hands the request
 * to createArchive, which needs a FILE argument for the output path. It copies each non-directory
 * entry under WEB-INF/ from the source archive into that file. On the way it rewrites
 * WEB-INF/web.xml so that a new first context-param points config.url at the default configuration
 * folder, and it can add a CLIENT-CERT login-config. Last, it appends every regular .jar file
 * found in lib/ext/ next to the source archive as WEB-INF/lib/ entries. Source entries outside
 * WEB-INF/ are not copied.
 */
package oracle.dbtools.installer.war;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.dbtools.cmdline.CommandLine;
import oracle.dbtools.cmdline.CommandLineInterface;
import oracle.dbtools.cmdline.ProductHome;
import oracle.dbtools.cmdline.ShellCommand;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.common.xml.JAXP;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.logging.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@Provides
@Command(name = "war", description = @TranslatableText(type = InstallCommandLineMessages.class, id = "WAR_COMMAND_DESCRIPTION"), processArgs = true)
public class WARCommandLine implements CommandProvider {
	private static final String LIB_EXT = "lib/ext/";
	private static final String JAR_FILE_EXTENSION = ".jar";
	private static final String OUTPUT_FILE_ARGUMENT = "FILE";
	private static final String WAR_COMMAND = "war";
	private static final String WAR_FILE_EXTENSION = ".war";
	private static final String WEB_INFORMATION_SUFFIX = "WEB-INF/";
	private static final String WEB_INF_LIB_SUFFIX = "WEB-INF/lib/";
	private static final String WEB_CONTEXT_PARAM = "context-param";
	private static final String WEB_PARAM_NAME = "param-name";
	private static final String WEB_PARAM_VALUE = "param-value";
	private static final String WLS_AUTH_OPTION = "weblogic-auth";

	/**
	 * Captured once at construction; its absolute path becomes the config.url value written into
	 * every generated web.xml.
	 */
	private final Path defaultConfigFolder;
	/**
	 * The parser and the transformer are held per instance and reused for each web.xml this
	 * command rewrites.
	 */
	private final DocumentBuilder documentBuilder;
	private final Log log;
	private final Transformer transformer;
	private final SystemState system;
	
	@Inject
	WARCommandLine(Log log, SystemState system, ConfigurationContext configurationContext, JAXP jaxp)
			throws ParserConfigurationException, TransformerConfigurationException {
				this.log = log;
				this.system = system;
				this.defaultConfigFolder = configurationContext.folder();
				this.documentBuilder = jaxp.documentBuilder();
				this.transformer = jaxp.transformer();
	}

	@Override
	public int execute(Iterable<String> args) throws Exception {
		// Binds the "war" command of WAR_CLI to createArchive(request), so parsing, help and usage
		// errors all go through the shared command-line framework.
		ShellCommand shell = ShellCommand.from(this.system);
		CommandLineInterface.Instance cli = WAR_CLI
		.shell(shell)
		.onInvoke(WAR_COMMAND)
		.call(this::createArchive);

		CommandLineInterface.ExitStatus status = cli
		.command(WAR_COMMAND)
		.execute(this.log, this.system, args);

		// A failure captured in the exit status is rethrown, so the caller gets the exception
		// itself rather than only a status code.
		if (status.error().isPresent()) {
			Exception e = status.error().get();
			throw e;
		}

		return status.status();
	}

	private Path source() {
		final Path productHome = ProductHome.of(this.system).productHome();
		final String warName = Version.INSTANCE.getProductAbbreviation();
		// The source archive is the one the program was started from, else the product
		// abbreviation plus ".war" in the product home.
		return ProductHome.archive(this.system).orElse(productHome.resolve(warName + WAR_FILE_EXTENSION));
	}

	//warFile syntax FILE for consistency, but its an output file target
	private CommandLineInterface.ExitStatus createArchive(CommandLineInterface.Request request) {
		request.log().fine("war command line: " + request.toString());

		// Help is answered before any argument checks, so "war --help" works without FILE.
		if (request.isHelpOptionPresent()) {
			return request.usage();
		}

		request.checkArgsContainsOptions();

		CommandLineInterface.Request.Value outputFileArgument = request.argument(OUTPUT_FILE_ARGUMENT);
		// Without FILE, a missing-argument status is returned and no file is touched.
		if (!outputFileArgument.isPresent()) {
			return request.missingArgument(OUTPUT_FILE_ARGUMENT);
		}

		// Failures while resolving the source or converting FILE to a Path come back as an error
		// status instead of propagating.
		try {
			return createArchive(request, this.source(), outputFileArgument.as(Path.class));
		} catch (Exception e) {
			return request.error(e);
		}
	}

	private CommandLineInterface.ExitStatus createArchive(CommandLineInterface.Request request, Path source, Path target) {
		// lib/ext/ is resolved beside the source archive, so for /opt/x/app.war the folder is
		// /opt/x/lib/ext/.
		final Path extensionLibraries = source.resolveSibling(LIB_EXT);
		request.log().fine("war command line source: " + source);
		request.log().fine("war command line extensionLibraries: " + extensionLibraries);
		request.log().fine("war command line target: " + target);
		request.log().fine("war command line defaultConfigFolder: " + defaultConfigFolder);

		// The target is opened first, so Files.newOutputStream creates or truncates it even if the
		// source then fails to open.
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(target))) {
			try (ZipFile sourceZipFile = new ZipFile(source.toFile())) {
				// Entries are visited in the source's own order; add decides which ones are kept.
				for (Enumeration<? extends ZipEntry> sourceEntries = sourceZipFile.entries(); sourceEntries.hasMoreElements(); ) {
					final ZipEntry sourceEntry = sourceEntries.nextElement();
					this.add(request, out, sourceZipFile, sourceEntry);
				}
			}

			// The extension folder is optional; if it is absent, the archive holds only the copied
			// WEB-INF content.
			if (Files.exists(extensionLibraries)) {
				try (Stream<Path> stream = Files.list(extensionLibraries)) {
					// The listing is not recursive, and the suffix test is case-sensitive, so
					// "a.JAR" or jars in subfolders are skipped.
					final List<Path> jarFiles = stream
					.filter(path -> Files.isRegularFile(path))
					.filter(filePath -> filePath.toString().endsWith(JAR_FILE_EXTENSION))
					.map(Path::toAbsolutePath)
					.collect(Collectors.toList());
					if (!jarFiles.isEmpty()) {
						for (Path extJar : jarFiles) {
							this.add(out, extJar);
						}
					}
				}
			}

			// finish writes the zip central directory; the try-with-resources block then closes
			// the underlying file stream.
			out.finish();
		} catch (IOException | SAXException | TransformerException e) {
			return request.error(e);
		}

		return request.ok();
	}

	private void add(ZipOutputStream out, Path extJar) throws IOException {
		log.fine("war command line add extension: " + extJar);
		// Only the file name is kept, so /opt/x/lib/ext/foo.jar becomes WEB-INF/lib/foo.jar; a
		// name already written from the source makes putNextEntry throw a ZipException.
		ZipEntry newEntry = new ZipEntry(WEB_INF_LIB_SUFFIX + extJar.getFileName());
		out.putNextEntry(newEntry);
		try (InputStream data = Files.newInputStream(extJar)) {
			// The whole jar is read into memory before it is written.
			out.write(data.readAllBytes());
		}
		out.closeEntry();
	}

	private void add(CommandLineInterface.Request request, ZipOutputStream out, ZipFile sourceZipFile, ZipEntry sourceEntry) throws IOException, SAXException, TransformerException {
		// Directory entries and anything outside WEB-INF/ are dropped; the new entry copies only
		// the name, not the source entry's time or method.
		if (sourceEntry.getName().startsWith(WEB_INFORMATION_SUFFIX) && !sourceEntry.isDirectory()) {
			ZipEntry newEntry = new ZipEntry(sourceEntry.getName());
			out.putNextEntry(newEntry);
			try (InputStream sourceEntryData = sourceZipFile.getInputStream(sourceEntry)) {
				// Only the exact path WEB-INF/web.xml is rewritten; every other entry is copied
				// byte for byte.
				if (sourceEntry.getName().equals(WEB_INFORMATION_SUFFIX + "web.xml")) {
					String webXML = this.webXML(request, sourceEntryData);
					log.fine("war command line add webXML: " + webXML);
					// getBytes uses the platform default charset for the serialised XML.
					out.write(webXML.getBytes());
				} else {
					out.write(sourceEntryData.readAllBytes());
				}
			}
			out.closeEntry();
		}
	}

	private String webXML(CommandLineInterface.Request request, InputStream sourceEntryData) throws SAXException, IOException, TransformerException {
		final Document webXML = this.documentBuilder.parse(sourceEntryData);
		final NodeList contextParamList = webXML.getDocumentElement().getElementsByTagName(WEB_CONTEXT_PARAM);
		// Requires at least one context-param element; the deep clone keeps the element's
		// namespace and any child elements besides name and value.
		Node configNode = contextParamList.item(0).cloneNode(true); //to preserve namespace
		// Children are matched by local name; param-name becomes config.url and param-value the
		// absolute configuration folder path.
		for(int i = 0; i < configNode.getChildNodes().getLength(); i++) {
			final String nodeName = configNode.getChildNodes().item(i).getLocalName();
			if(WEB_PARAM_NAME.equals(nodeName)) {
				configNode.getChildNodes().item(i).setTextContent("config.url");
			}
			if(WEB_PARAM_VALUE.equals(nodeName)) {
				configNode.getChildNodes().item(i).setTextContent(this.defaultConfigFolder.toAbsolutePath().toString());
			}
		}
		// The clone is placed before the original first context-param, so it comes first and the
		// existing parameters stay unchanged.
		webXML.getDocumentElement().insertBefore(configNode, contextParamList.item(0));

		// With the weblogic-auth flag, a login-config holding auth-method CLIENT-CERT is appended
		// as the last child of the root element.
		if(request.option(WLS_AUTH_OPTION).isPresent()) {
			Node authMethod = webXML.createElement("auth-method");
			authMethod.appendChild(webXML.createTextNode("CLIENT-CERT"));
			Node loginConfig = webXML.createElement("login-config");
			loginConfig.appendChild(authMethod);
			webXML.getDocumentElement().appendChild(loginConfig);
		}

		StringWriter w = new StringWriter();
		DOMSource source = new DOMSource(webXML);
		Result result = new StreamResult(w);
		// The edited DOM is serialised by the shared transformer into a string, which add then
		// writes as the entry's content.
		this.transformer.transform(source, result);
		return w.toString();
	}

	private static final TranslatableMessage message(final String messageId, final Object... arguments) {
        return InstallCommandLineMessages.from(messageId, arguments);
    }
    
	/**
	 * Built once when the class loads: a single "war" command with the weblogic-auth flag and the
	 * FILE argument, whose messages come from InstallCommandLineMessages.
	 */
	private static final CommandLineInterface WAR_CLI = CommandLine.cli()
	.modify()
	.startCommand(WAR_COMMAND, message("WAR_COMMAND_DESCRIPTION"))
		.option(CommandLineInterface.Option.builder(WLS_AUTH_OPTION, message("WAR_COMMAND_WLS_AUTH_DESCRIPTION")))
		.argument(CommandLineInterface.Argument.builder(OUTPUT_FILE_ARGUMENT, message("WAR_COMMAND_OUTPUT_DESCRIPTION")))
	.endCommand()
	.build();
}
