package oracle.dbtools.standalone;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;

import oracle.dbtools.cmdline.CommandLine;
import oracle.dbtools.cmdline.CommandLineInterface;
import oracle.dbtools.cmdline.CommandLineInterface.ExitStatus;
import oracle.dbtools.cmdline.CommandLineInterface.Option;
import oracle.dbtools.cmdline.CommandLineInterface.Request;
import oracle.dbtools.cmdline.OptionArguments;
import oracle.dbtools.cmdline.ShellCommand;
import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Implements the "serve" command: starts the standalone HTTP server over the configuration, and
 * runs until the server is stopped. The {@code standalone.*} and {@code mongo.*} settings of the
 * configuration say how the server listens, the options given here take precedence over them.
 */
@Provides
@Command(
		name = ServeCommandLine.SERVE_COMMAND,
		description = @TranslatableText(type = StandaloneMessages.class, id = StandaloneMessages.STANDALONE),
		processArgs = true)
public class ServeCommandLine implements CommandProvider {
	private final ConfigurationContext conf;
	private final Log log;
	private final LogSink sink;
	private final SystemState system;
	static final String SERVE_COMMAND = "serve";

	@Inject
	public ServeCommandLine(@Named("commandlinelog") Log log, LogSink sink, SystemState system, ConfigurationContext conf) {
		this.log = log;
		this.sink = sink;
		this.system = system;
		this.conf = conf;
	}

	@Override
	public int execute(Iterable<String> args) throws Exception {
		ShellCommand shell = ShellCommand.from(system);
		// The command's handler is bound to serve(Request), so running the command below ends in
		// that method.
		CommandLineInterface.Instance cli = SERVE_CLI.shell(shell).onInvoke(SERVE_COMMAND).call(this::serve);
		ExitStatus status = cli.command(SERVE_COMMAND).execute(log, system, args);
		// A failure captured in the exit status is rethrown as the original exception instead of
		// being turned into a status code.
		if (status.error().isPresent()) {
			throw status.error().get();
		}
		return status.status();
	}

	/**
	 * Starts the standalone server and waits until it stops.
	 * 
	 * @param sink     where the server logs
	 * @param level    the lowest level logged
	 * @param system   the state of the running program
	 * @param conf     the configuration
	 * @param settings settings that take precedence over those of the configuration, by their
	 *                 names
	 * @throws Exception if the server can't start
	 */
	public void serve(LogSink sink, Level level, SystemState system, ConfigurationContext conf, Properties settings) throws Exception {
		// Server log entries are stamped with the program's clock and written to the same sink.
		Log serverLog = new LogPipe(system.clock(), sink);
		Instances instances = Instances.builder()
				.set(SystemState.class, system)
				.set(LogSink.class, sink)
				.set(Level.class, level)
				.set(Clock.class, system.clock())
				.build();
		// using() adds the settings derived from the configuration folder only where the merged
		// properties leave them unset, and takes the jetty home from the folder.
		StandaloneConfiguration configuration = StandaloneConfiguration.builder()
				.log(serverLog)
				.using(conf, standaloneProperties(conf, settings))
				.injectableInstances(instances)
				.injectableTypes(StandaloneUsers.class)
				.build();
		StandaloneServer server = configuration.start();
		// Blocks the calling thread until the server stops.
		server.join();
	}

	private ExitStatus serve(Request request) {
		// Help is checked before anything else, so help given with extra arguments still prints
		// the usage instead of an error.
		if (request.isHelpOptionPresent()) {
			return request.usage();
		}
		try {
			// Positional arguments are refused; this and any failure while starting come back as
			// an error status from the catch below.
			request.checkArgsIsEmpty();
			Properties settings = new Properties();
			// Only options actually given are put in settings, so an absent option leaves the
			// configured value or default in force.
			option(request, PORT_OPTION, StandaloneSettings.HTTP_PORT, settings);
			option(request, SECURE_PORT_OPTION, StandaloneSettings.HTTPS_PORT, settings);
			option(request, CONTEXT_PATH_OPTION, StandaloneSettings.CONTEXT_PATH, settings);
			option(request, BIND_OPTION, StandaloneSettings.BIND_HOSTS, settings);
			option(request, SSL_HOST_OPTION, StandaloneSettings.HTTPS_HOST, settings);
			option(request, APEX_IMAGES_CONTEXT_PATH_OPTION, StandaloneSettings.STATIC_CONTEXT_PATH, settings);
			// Folder and file options go through path(), which makes them absolute; the others are
			// passed as typed.
			path(request, APEX_IMAGES_OPTION, StandaloneSettings.STATIC_PATH, settings);
			path(request, DOC_ROOT_OPTION, StandaloneSettings.DOC_ROOT, settings);
			path(request, CERTIFICATE_OPTION, StandaloneSettings.HTTPS_CERT, settings);
			path(request, KEY_OPTION, StandaloneSettings.HTTPS_KEY, settings);

			// The level comes from the program's verbosity, not from an option.
			serve(sink, level(system), system, conf, settings);
			return request.ok();
		} catch (Exception e) {
			return request.error(e);
		}
	}

	private static void option(Request request, String option, String setting, Properties settings) {
		String value = request.option(option).as(String.class);
		if (value != null) {
			settings.setProperty(setting, value);
		}
	}

	/**
	 * Paths are made absolute: the server resolves relative paths against its own folder, not the
	 * current one.
	 */
	private static void path(Request request, String option, String setting, Properties settings) {
		Path value = request.option(option).as(Path.class);
		if (value != null) {
			settings.setProperty(setting, value.toAbsolutePath().toString());
		}
	}

	/**
	 * The lowest level the program's log shows.
	 */
	private static Level level(SystemState system) {
		return system.getVerbosity() == SystemState.Verbosity.FULL ? Level.ALL : Level.INFO;
	}

	/**
	 * The properties the server reads: each standalone and mongo setting, taken from the given
	 * settings, else the configuration, else its default, under the name the server reads it by;
	 * and the security and request settings it reads by their own names. The HTTPS port has no
	 * default here: HTTPS is on only when its port is set.
	 */
	private static Properties standaloneProperties(ConfigurationContext conf, Properties settings) throws IOException {
		// Without a configuration folder there are no global settings, and values come only from
		// the given settings or defaults.
		Configuration global = conf.folder() == null ? null : conf.globalSettings();
		// A sorted copy, so settings are visited in name order; a mongo setting with the same name
		// as a standalone one replaces it.
		Map<String, ConfigurationSetting> standalone = new TreeMap<>(StandaloneSettings.settings());
		standalone.putAll(MongoSettings.settings());

		Properties properties = new Properties();
		for (Map.Entry<String, ConfigurationSetting> setting : standalone.entrySet()) {
			String name = setting.getKey();
			String legacyName = StandaloneSettings.legacySettingName(name);
			// Lookup order: the given settings, then the configuration under the current name,
			// then under the legacy name, then the default.
			String value = settings.getProperty(name);
			if (value == null && global != null) {
				value = global.get(name);
				if (value == null && legacyName != null) {
					value = global.get(legacyName);
				}
			}
			if (value == null && setting.getValue().defaultValue() != null && !StandaloneSettings.HTTPS_PORT.equals(name)) {
				value = setting.getValue().defaultValue().toString();
				if (conf.folder() != null) {
					value = value.replace(CONFIG_URL_VARIABLE, conf.folder().toString());
				}
			}
			if (value != null) {
				// Stored under the legacy name when there is one, since that is the name the
				// server reads.
				properties.setProperty(legacyName == null ? name : legacyName, value);
			}
		}
		for (String name : SERVER_SETTINGS) {
			// These have no defaults and no legacy names: the given settings win, then the
			// configuration; with neither, the property is left out.
			String value = settings.getProperty(name, global == null ? null : global.get(name));
			if (value != null) {
				properties.setProperty(name, value);
			}
		}
		return properties;
	}

	private static final String APEX_IMAGES_CONTEXT_PATH_OPTION = "apex-images-context-path";
	private static final String APEX_IMAGES_OPTION = "apex-images";
	private static final String BIND_OPTION = "bind";
	private static final String CERTIFICATE_OPTION = "certificate";
	private static final String CONFIG_URL_VARIABLE = "${config.url}";
	private static final String CONTEXT_PATH_OPTION = "context-path";
	private static final String DOC_ROOT_OPTION = "doc-root";
	private static final String KEY_OPTION = "key";
	private static final String PORT_OPTION = "port";
	private static final String SECURE_PORT_OPTION = "secure-port";
	private static final String SSL_HOST_OPTION = "ssl-host";

	/**
	 * Settings of the configuration the server reads by their own names.
	 */
	private static final String[] SERVER_SETTINGS = {
		StandaloneConfiguration.FORCE_HTTPS,
		StandaloneConfiguration.HTTPS_FORWARD_PROPERTY,
		"security.httpsHeaderCheck",
		"request.traceHeaderName"
	};

	private static final CommandLineInterface SERVE_CLI = CommandLine.cli().modify()
			.startCommand(SERVE_COMMAND, StandaloneMessages.from(StandaloneMessages.STANDALONE))
				.option(Option.builder(PORT_OPTION, StandaloneMessages.from(StandaloneMessages.HTTP_PORT), OptionArguments.INT))
				.option(Option.builder(SECURE_PORT_OPTION, StandaloneMessages.from(StandaloneMessages.SECURE_PORT), OptionArguments.INT))
				.option(Option.builder(CONTEXT_PATH_OPTION, StandaloneMessages.from(StandaloneMessages.CONTEXT_PATH), OptionArguments.PATH))
				.option(Option.builder(BIND_OPTION, StandaloneMessages.from(StandaloneMessages.IP_ADDRESSES), OptionArguments.STRING))
				.option(Option.builder(APEX_IMAGES_OPTION, StandaloneMessages.from(StandaloneMessages.APEX_IMAGES_FOLDER), OptionArguments.FOLDER))
				.option(Option.builder(APEX_IMAGES_CONTEXT_PATH_OPTION, StandaloneMessages.from(StandaloneMessages.IMAGES_CONTEXT_PATH), OptionArguments.PATH))
				.option(Option.builder(DOC_ROOT_OPTION, StandaloneMessages.from(StandaloneMessages.DOC_ROOT), OptionArguments.FOLDER))
				.option(Option.builder(CERTIFICATE_OPTION, StandaloneMessages.from(StandaloneMessages.SSL_CERT), OptionArguments.FILE))
				.option(Option.builder(KEY_OPTION, StandaloneMessages.from(StandaloneMessages.SSL_CERT_KEY), OptionArguments.FILE))
				.option(Option.builder(SSL_HOST_OPTION, StandaloneMessages.from(StandaloneMessages.SSL_HOSTNAME), OptionArguments.STRING))
			.endCommand().build();
}
