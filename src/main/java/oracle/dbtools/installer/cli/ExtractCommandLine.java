package oracle.dbtools.installer.cli;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.dbtools.cmdline.CommandLine;
import oracle.dbtools.cmdline.CommandLineInterface;
import oracle.dbtools.cmdline.ProductHome;
import oracle.dbtools.cmdline.ShellCommand;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PathURIs;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Implements "extract scripts". It copies the installer jar out of ords.war, copies the database
 * scripts out of that jar into a target folder, then deletes the copied jar.
 */
@Provides
@Command(name = "extract", description = @TranslatableText(type = InstallCommandLineMessages.class, id = "EXTRACT_DESCRIPTION"), processArgs = true)
public class ExtractCommandLine implements CommandProvider {

	private final Log log;
	private final IOStreams streams;
	private final SystemState system;

	private static final String EXTRACT_COMMAND = "extract";
	private static final String SCRIPTS = "scripts";
	private static final String DB_FOLDER = "db/";
	/** The jar in the archive that holds the installer and its scripts: the program's own */
	private static final String INSTALLER = "backend";
	private static final String JAR_EXT = ".jar";
	private static final String WAR_NAME = "ords.war";

	@Inject
	ExtractCommandLine(@Named("commandlinelog") Log log, IOStreams streams, SystemState system) {
		this.log = log;
		this.streams = streams;
		this.system = system;
	}

	@Override
	public int execute(Iterable<String> args) throws Exception {

		ShellCommand shell = ShellCommand.from(system);
		CommandLineInterface extractCLI = getExtractCLI();
		// "extract" on its own only validates and forwards to "scripts" through request.next().
		CommandLineInterface.Instance cli = extractCLI.shell(shell).onInvoke(EXTRACT_COMMAND).call(this::extractCommand)
				.onInvoke(EXTRACT_COMMAND, SCRIPTS).call(this::scriptsSubCommand);

		CommandLineInterface.ExitStatus status = cli.command(EXTRACT_COMMAND).execute(log, system, args);

		// The original throwable is rethrown, so callers see the failure itself rather than just
		// an exit status.
		if (status.error().isPresent()) {
			Throwable t = status.error().get();
			if (t instanceof Exception) {
				throw (Exception) t;
			} else {
				throw (Error) t;
			}

		}

		return status.status();
	}

	/**
	 * ## extractCommand Validate CLI options. Forward to scripts subcommand
	 * 
	 * @param request user options
	 * @return exit status
	 */
	private CommandLineInterface.ExitStatus extractCommand(CommandLineInterface.Request request) {
		if (request.isHelpOptionPresent()) { // handle --help option
			return request.usage();
		}

		// Without "scripts", a usage hint is logged and the result is reported as a missing
		// argument.
		if (request.args().contains(SCRIPTS)) {
			return request.next();
		} else {
			request.log().info(InstallCommandLineMessages.getString("INFO_SPECIFY_SCRIPTS"));
			request.log().info(request.shell(EXTRACT_COMMAND, SCRIPTS));
			return request.missingArgument(SCRIPTS);
		}
	}

	/**
	 * ## scriptsSubCommand <BR>
	 * Extract the database scripts from the ords jar file. Determines whether in
	 * interactive mode by passing user specified command-line options into
	 * {@link #isInteractive()}
	 * 
	 * @param request user options
	 * @return exit status
	 */
	private CommandLineInterface.ExitStatus scriptsSubCommand(CommandLineInterface.Request request) {

		if (request.isHelpOptionPresent()) { // handle --help option
			return request.usage();
		}

		try {

			// get user specified options
			Map<String, String> cmdLineOptions = getSpecifiedOptions(request);

			// all options specified valid?
			if (!validOptions(cmdLineOptions)) {
				throw new InstallerException(InstallCommandLineMessages.get("ERR_INVALID_OPTION"));
			}

			// Interactive mode is chosen when "interactive" or "i" is given, or when no options
			// are given at all.
			boolean interactive = isInteractive(request, cmdLineOptions);

			if (interactive) { // interactive mode
				return interactiveExtract(request, cmdLineOptions);
			} else {
				// non-interactive mode
				return silentExtract(request, cmdLineOptions);
			}
		} catch (Exception e) {
			return request.error(e);
		}
	}

	/**
	 * ## interactiveExtract<BR>
	 * Extract scripts in interactive mode The product installer jar is extracted
	 * from the product WAR file. The jar to is inspected to obtain all the database
	 * installation scripts
	 * 
	 * @param request    the request containing user specified options
	 * @param cmdOptions user super set of command-line options
	 * @return exit stats
	 * @throws Exception I/O errors
	 */
	private CommandLineInterface.ExitStatus interactiveExtract(CommandLineInterface.Request request,
			Map<String, String> cmdOptions) throws Exception {
		try {
			CommandConsole console = CommandConsole.using(Secrets.getInstance(), system.console());

			ExtractPrompts prompts = ExtractPrompts.builder(console, log).defaultValues(cmdOptions).build();

			Map<String, String> extractMap = prompts.extractPrompts();

			String scriptFolder = extractMap.get("script-folder");

			// validatePath returns null for a null folder or one whose URI cannot be mapped back
			// to a path.
			Path scriptPath = validatePath(scriptFolder);
			// script path does not exist
			if (scriptPath == null) {
				throw new InstallerException(InstallCommandLineMessages.format("EXTRACT_PATH_INVALID", scriptFolder));
			}

			return extractScriptsFromJar(request, scriptPath);

		} catch (Exception e) {
			request.log().severe(e.getLocalizedMessage());
			return request.error(e);
		}
	}

	/**
	 * ## silentExtract<BR>
	 * Extract scripts in non-interactive mode The product installer jar is
	 * extracted from the product WAR file. The jar to is inspected to obtain all
	 * the database installation scripts
	 * 
	 * @param request    the request containing user specified options
	 * @param cmdOptions user super set of command-line options
	 * @return exit stats
	 */
	private CommandLineInterface.ExitStatus silentExtract(CommandLineInterface.Request request,
			Map<String, String> cmdOptions) {

		try {
			ExtractNonInteractive extractlNonInteractive = ExtractNonInteractive.builder(log).cmdOptions(cmdOptions)
					.build();

			Map<String, String> options = extractlNonInteractive.extractCmdOptions();

			String scriptFolder = options.get("script-folder");

			Path scriptPath = validatePath(scriptFolder);
			// scrip path does not exist
			if (scriptPath == null) {
				throw new InstallerException(InstallCommandLineMessages.format("EXTRACT_PATH_INVALID", scriptFolder));
			}

			return extractScriptsFromJar(request, scriptPath);

		} catch (Exception e) {
			request.log().severe(e.getLocalizedMessage());
			return request.error(e);
		}

	}

	private CommandLineInterface.ExitStatus extractScriptsFromJar(CommandLineInterface.Request request, Path scriptPath)
			throws Exception {

		try {
			// get location of installer jar any war
			// extract ords installer jar
			// extract database scripts from installer jar
			ProductHome where = ProductHome.of(SystemState.getInstance());
			Path productHome = where.productHome();
			PathURIs uris = PathURIs.using(system.fileSystem());
			URI productUri = productHome.toUri();
			Path productPath = null;
			Optional<Path> optParentPath = uris.of(productUri);
			// If the product home URI does not map to a path, productPath stays null and warPath
			// becomes null.
			if (optParentPath.isPresent()) {
				productPath = optParentPath.get().normalize();
			}
			// The archive the program was started from, else ords.war in the product home
			Path warPath = !NullOrEmpty.nullOrEmpty(productPath) ? ProductHome.archive(system).orElse(productPath.resolve(WAR_NAME)) : null;

			log.fine("productHome =" + productHome + " productPath=" + productPath + " warPath=" + warPath);

			// does ords.war exist
			if (warPath == null) {
				throw new FileNotFoundException(InstallCommandLineMessages.getString("EXTRACT_MISSING_WAR_PATH"));
			} else if (!warPath.toFile().exists()) {
				throw new FileNotFoundException(
						InstallCommandLineMessages.format("EXTRACT_MISSING_WAR_FILE", warPath.toString()));
			}

			ClassLoader classLoader = getClass().getClassLoader();
			URI dbUri = classLoader.getResource(DB_FOLDER).toURI();

			request.log().fine("extractScriptsFromJar(), dbUri=" + dbUri);

			// extract the installer jar from the ords.war file

			Path destPath = null;
			// Only the first entry whose name contains both the installer name and ".jar" is
			// extracted. Backslashes are turned into "/" so Windows-style names match too.
			try (ZipInputStream zip = new ZipInputStream(new FileInputStream(warPath.toFile()))) {
				ZipEntry entry = zip.getNextEntry();
				boolean done = false;
				while (entry != null && !done) {
					InputStream entryContent = Closeables.ignoreClose(zip);
					String name = entry.getName().replace('\\', '/');

					// extract the installer jar
					if (isInstallerJar(name)) {
						request.log().fine("Zip entry name =" + name);
						int begNdx = name.indexOf(INSTALLER);
						// Drops everything before the installer name, so
						// "WEB-INF/lib/backend-x.jar" is written as "backend-x.jar"
						// under scriptPath.
						String jarName = name.substring(begNdx);
						destPath = scriptPath.resolve(jarName);
						Files.mkdirs(destPath.getParent());

						try (OutputStream out = java.nio.file.Files.newOutputStream(destPath)) {
							streams.copy(entryContent, out);
						}
						done = true;
					}
					zip.closeEntry();
					// Once the jar is copied, the scan stops without reading further entries.
					if (!done) {
						entry = zip.getNextEntry();
					}
				}
			}

			// extract the database scripts
			try (ZipInputStream jar = new ZipInputStream(new FileInputStream(destPath.toFile()))) {

				ZipEntry jarEntry = jar.getNextEntry();

				request.log().info(InstallCommandLineMessages.getString("INFO_EXTRACTING_SCRIPTS"));

				// Every jar entry is checked. Only those that pass isValidScript are written.
				while (jarEntry != null) {
					InputStream jarEntryContent = Closeables.ignoreClose(jar);
					String name = jarEntry.getName().replace('\\', '/');

					if (isValidScript(name)) {
						store(name, jarEntryContent, request, scriptPath);
					}

					jar.closeEntry();
					jarEntry = jar.getNextEntry();

				}
			}

			// delete the temporary installer jar.
			java.nio.file.Files.delete(destPath);

			request.log().info(InstallCommandLineMessages.format("COMPLETED_EXTRACT_SCRIPTS",
					scriptPath.normalize().toAbsolutePath()));

			return request.ok();
		} catch (

		Exception e) {
			throw e;
		}

	}

	/**
	 * Validate the jar entry name. We only want to extract certain sql script files
	 * 
	 * @param name of jar entry which may be a file or folder
	 * @return true or false
	 */
	private boolean isValidScript(String name) {
		// Accepts names containing "db/" that end in .sql, .pls or .plb, or contain
		// "ords_pdbcs_upgrade_versions". Anything under db/export/, db/import/ or
		// db/upgrade/templates/ is excluded. For example, "db/core/a.sql" is accepted and
		// "db/export/b.sql" is not.
		if ((name.contains(DB_FOLDER))
				&& (name.endsWith(".sql") || name.endsWith(".pls") || name.endsWith(".plb")
						|| name.contains("ords_pdbcs_upgrade_versions"))
				&& !(name.contains("db/export/") || name.contains("db/import/")
						|| name.contains("db/upgrade/templates/"))) {
			return true;
		}
		return false;

	}

	/**
	 * 
	 * @param source           source file and path
	 * @param content          content of source file
	 * @param request
	 * @param destScriptFolder
	 * @throws IOException
	 */
	private void store(String source, InputStream content, CommandLineInterface.Request request, Path destScriptFolder)
			throws IOException {
		// strip down path
		int len = (source.startsWith("/") == true) ? DB_FOLDER.length() + 1 : DB_FOLDER.length();

		// Removes the leading "db/" or "/db/", so "db/core/a.sql" becomes "core/a.sql".
		String sourcePath = source.substring(len);

		String destPathStr = destScriptFolder.toString();
		// "scripts" is appended unless the target path already contains "scripts" anywhere. So
		// "/tmp/out" gives "/tmp/out/scripts/core/a.sql", while "/tmp/scripts" gives
		// "/tmp/scripts/core/a.sql".
		Path destPath = destPathStr.contains("scripts") == true ? destScriptFolder.resolve(sourcePath)
				: destScriptFolder.resolve("scripts").resolve(sourcePath);

		Files.mkdirs(destPath.getParent());
		try (OutputStream out = java.nio.file.Files.newOutputStream(destPath)) {
			streams.copy(content, out);
		}
		request.log().fine(InstallCommandLineMessages.format("INFO_EXTRACT_SCRIPTS_TO", destPath));

	}

	/**
	 * Define extract command-line
	 * 
	 * @return command-line definition.
	 */
	private CommandLineInterface getExtractCLI() {

		// "scripts" is nested inside "extract" and the options attach to "scripts". The two
		// endCommand calls close both levels in reverse order.
		CommandLineInterface.Definition definition = CommandLine.cli().modify()
				.startCommand(EXTRACT_COMMAND, InstallCommandLineMessages.from("EXTRACT_DESCRIPTION"))
				.startCommand(SCRIPTS, InstallCommandLineMessages.from("SCRIPTS_DESCRIPTION"));

		ExtractOptions.getOptions(definition);
		definition = definition.endCommand().endCommand();
		return definition.build();
	}

	private boolean validOptions(Map<String, String> cmdOptions) throws Exception {

		return true;
	}

	private Map<String, String> getSpecifiedOptions(CommandLineInterface.Request request) {

		ImmutableMap.Builder<String, String> cmdLineOptions = Immutables.maps().builder();

		Set<String> allOptions = ExtractOptions.OPTIONS;

		// Only options with a non-null value are collected, so an empty map means the user gave no
		// options.
		for (String key : allOptions) {
			String value = request.option(key).as(String.class);

			if (value != null) {
				cmdLineOptions.add(key, value);
				log.fine("getSpecifiedOptions, key=" + key + " value=" + value);
			}
		}
		return cmdLineOptions.build();
	}

	private boolean isInteractive(CommandLineInterface.Request request, Map<String, String> cmdLineOptions) {

		boolean interactive = cmdLineOptions.containsKey("interactive") || cmdLineOptions.containsKey("i");

		// if interactive is specified than run in interactive mode
		if (interactive) {
			return true;
		}

		// if no options are specified than run in interactive mode
		if (cmdLineOptions.size() == 0) {
			return true;
		}

		// do not run in interactive mode
		return false;
	}

	/**
	 * Validate installer jar
	 * 
	 * @param name
	 * @return true if installer jar, false if it is not
	 */
	private boolean isInstallerJar(String name) {
		if (!NullOrEmpty.nullOrEmpty(name) && name.contains(INSTALLER) && name.contains(JAR_EXT)) {
			return true;
		}
		return false;
	}

	/**
	 * Validate directory path.
	 * 
	 * @param pathStr path to set of database scripts
	 * @return Normalized path or null if it cannot be resolved
	 * @throws IOException
	 */
	private Path validatePath(String pathStr) throws IOException {

		// A null path string returns null, which callers report as an invalid path.
		if (pathStr == null) {
			return null;
		}
		pathStr = checkPath(pathStr);
		Path path = system.getPath(pathStr);

		URI uri = path.toUri();
		PathURIs pathUris = PathURIs.using(system.fileSystem());
		Optional<Path> optPath = pathUris.of(uri);
		if (optPath.isPresent()) {
			Path normPath = optPath.get();
			return normPath;
		}
		return null;
	}

	private String checkPath(String path) {
		if (NullOrEmpty.nullOrEmpty(path)) {
			return path;
		}

		// A file system with a "\" separator is treated as Windows. A null file system is treated
		// as not Windows.
		boolean onWindows = system.fileSystem() == null ? false : "\\".equals(system.fileSystem().getSeparator());

		if (onWindows && InstallUtils.hasSlashDriveLetter(path)) {
			// Drops the first character, so "/C:/x" becomes "C:/x".
			return path.substring(1);
		}
		return path;
	}

}
