/*
 * Runs the product's command line. main builds a SystemState from the process streams and
 * arguments, and a Builder assembles a CommandLine. execute puts the prefix commands first, checks
 * the arguments against the product home and hands them to the shared CLI definition, which calls
 * dispatch. dispatch builds a per-request ApplicationContext holding the console, the logs, the
 * output streams and a ConfigurationContext. The configuration location comes from the --config
 * option, the ORDS_CONFIG variable, the config.url property or a default folder. After the banner,
 * the nested Dispatcher handles help, version and verbose, or runs a CommandProvider found by its
 * Command annotation name, and the ExitStatus goes to onExit.
 */
package oracle.dbtools.cmdline;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.security.CodeSource;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import oracle.dbtools.cmdline.CommandLineInterface.ExitStatus;
import oracle.dbtools.cmdline.CommandLineInterface.Instance;
import oracle.dbtools.cmdline.CommandLineInterface.Option;
import oracle.dbtools.cmdline.CommandLineInterface.Request;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.cmdline.io.CommandConsoleRecording;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.app.ApplicationLifeCycle;
import oracle.dbtools.common.di.ServiceSet;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.PathURIs;
import oracle.dbtools.common.util.PrintToCommandLine;
import oracle.dbtools.common.util.PrintTrait;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.common.wallet.WalletException;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.entrypoint.EntryPointSink;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.entrypoint.SystemState.Verbosity;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeLocator;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflection;

/**
 * Command line entry point.
 */
public class CommandLine {

    /**
     * Receives the final ExitStatus of each execute call; main uses it to turn a status into a
     * process exit.
     */
    private final Consumer<ExitStatus> onExit;
    /**
     * Arguments placed before the caller's arguments on every execute; e.g. prefixes [a] and args
     * [b, c] give [a, b, c].
     */
    private final List<String> prefixCommands;
    /**
     * Shared services builder. The constructor adds SystemState and Dispatcher to it, and
     * prepareApplicationContext changes it in place for each request.
     */
    private final Services.Builder services;
    private final SystemState system;
    private static final String CONFIG_ENV_VAR = "ORDS_CONFIG";
    private static final String CONFIG_URL_PROP = "config.url";

    private CommandLine(SystemState system, Services.Builder services, List<String> prefixCommands, Consumer<ExitStatus> onExit) {
        this.system = system;
        // Registers the Dispatcher type so that dispatch can later acquire one from the
        // application context.
        this.services = services.set(SystemState.class, system)
            .add(Dispatcher.class);
        this.prefixCommands = prefixCommands;
        this.onExit = onExit;
    }

    /**
     * Builds the full argument list, validates it through ProductHome and runs it through the CLI
     * with dispatch as the callback, then passes the status to onExit. Exceptions from validation
     * or the CLI propagate to the caller and never reach onExit.
     */
    public void execute(Iterable<String> args) throws Exception {
        // build args
        final List<String> completeArgs = new ArrayList<>(prefixCommands);
        Iterables.add(completeArgs, args);

        ShellCommand shell = ShellCommand.from(system);
        // Binds the shared CLI definition to the current shell and routes its invocation to
        // dispatch.
        Instance cli = cli().shell(shell).onInvoke().call(this::dispatch);
        EntryPointSink sink = EntryPointSink.using(system);

        Log log = new LogPipe(system.clock(),
        		sink);
        
        ProductHome productHome = ProductHome.of(system);
        // The list returned by the product home check, not completeArgs, is what the CLI parses.
        List<String> validatedArgs = productHome.validate(completeArgs);
        
        ExitStatus exitStatus = cli.execute(log, system, validatedArgs);
        onExit.accept(exitStatus);
        
    }

    public void execute(String... args) throws Exception {
        execute(Arrays.asList(args));
    }

    /**
     * Builds the current service set and starts a new Builder from a modifiable copy of it. The
     * new Builder keeps system and onExit, but its prefixCommands reset to empty.
     */
    public Builder modify() {
        return new Builder(system, services.build().modify()).onExit(onExit);
    }

    /**
     * Runs one parsed request inside a fresh ApplicationContext, which is closed in finally
     * whether the command succeeds or throws. Any exception, including one from building the
     * context, becomes an error status through the request instead of being thrown.
     */
    private ExitStatus dispatch(Request request) {

        try {
            ApplicationContext appContext = prepareApplicationContext(request, services);
            try {
                ConfigurationContext ctx = appContext.services().acquire(ConfigurationContext.class);
                // The banner is skipped when the system has no console.
                if (system.console() != null)
                    system.console().println(banner(ctx.folder()));
                
                Log log = appContext.services().acquire(TypeQualifier.named(Log.class, "commandlinelog"));
                // The request is passed with the command line log attached through using; the
                // Dispatcher then chooses between help, version and a command.
                ExitStatus status = appContext.services().acquire(Dispatcher.class).execute(request.using(log));
                
                return status;
            }
            finally {
                appContext.close();
            }
        } catch (Exception e) {
            return request.error(e);
        }
    }

    /**
     * Fills the shared builder with per-request services and wraps it, together with the
     * configuration, in an ApplicationContext. The builder is changed in place, so the entries set
     * here stay in it for later requests on the same CommandLine.
     */
    private ApplicationContext prepareApplicationContext(Request request, Services.Builder scopeBuilder) throws IOException {
        final SystemState system = request.system();

        EntryPointSink sink = EntryPointSink.using(system);
        // Lets the entry point sink add its services to the builder before the explicit entries
        // below.
        sink.inject(scopeBuilder);

        LogPipe log = new LogPipe(sink.context().clock(),
        		sink);
        CommandConsole console = console(request);
        ConfigurationContext conf = configurationContext(log, request);

        ShellCommand shellCommand = ShellCommand.from(system);

        ServiceSet services = scopeBuilder.services();
        // A copy of the service set without ApplicationLifeCycle services replaces the current
        // one, so no life cycle service is part of a command line context.
        ServiceSet withoutApplicationLifeCycles = services.modify()
            .ignore(ApplicationLifeCycle.class)
            .build();

        // CommandConsole and PrintToCommandLine resolve to the same console, and the named
        // commandlinelog binding is the one that dispatch acquires.
        scopeBuilder.services(withoutApplicationLifeCycles)
            .set(SystemState.class, system)
            .set(CommandConsole.class, console)
            .set(PrintToCommandLine.class, console)
            .set(Console.class, system.console())
            .set(ShellCommand.class, shellCommand)
            .set(Log.class, log)
            .set(TypeQualifier.named(Log.class, "commandlinelog"), new CommandLineLog(console, log))
            .set(TypeQualifier.named(Appendable.class, "stdout"), system.out())
            .set(TypeQualifier.named(Appendable.class, "stderr"), system.err());

        ApplicationContext appContext = new ApplicationContext(conf, scopeBuilder);
        return appContext;
    }

    /**
     * Returns the single static CLI definition shared by every CommandLine instance.
     */
    public static CommandLineInterface cli() {
        return CLI;
    }

    /**
     * Process entry point: uses the standard streams and the services of the context class loader,
     * and installs an onExit handler that reports errors and sets the exit code.
     */
    public static void main(String... args) throws Exception {
        SystemState system = SystemState.using(Text.reader(System.in), System.out, System.err, args);

        // populate initial injections
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        Services.Builder services = ApplicationContext.using(classLoader);

        CommandLine commandLine = using(system).services(services).onExit(status -> {
            CommandLineLog commandLineLog = getCommandLineLog(system);
            try {
               // On error, logs the localized message, or UNKNOWN_ERROR when it is null, adds the
               // stack only at FULL verbosity, and exits with the status. Without an error, status
               // 0 returns normally and any other status exits with that code.
               if (status.error().isPresent())
               {
                   Throwable error = status.error().get();
                   String localizedMsg = error.getLocalizedMessage();
                   commandLineLog.severe(localizedMsg == null ? UNKNOWN_ERROR : localizedMsg);
                   if (system.getVerbosity() == Verbosity.FULL)
                   {
                	   commandLineLog.severe(error);
                   }
                   System.exit(status.status());
               } else 
               {
                  int exitStatus = status.status();
                  if (exitStatus != 0) {
					System.exit(exitStatus); 
                  }
               }
            } catch (Exception e1) {
                // If reporting fails, its message is logged and the process exits with status 1.
                commandLineLog.severe(e1.getLocalizedMessage());
                System.exit( ERROR );
            }
        }).build();
        try {
            // Exceptions thrown by execute, e.g. from argument validation, bypass onExit and end
            // here with exit status 1.
            commandLine.execute(args);
        } catch (Exception e) {
              // Catch any other exception and log it
              CommandLineLog consoleLog = getCommandLineLog(system);
              consoleLog.severe(e.getLocalizedMessage());
              System.exit( ERROR );
        }
    }
    
    /**
     * Builds a standalone CommandLineLog over the system console and an entry point log pipe,
     * independent of any ApplicationContext.
     */
    private static CommandLineLog getCommandLineLog(SystemState system )
    {
         EntryPointSink sink = EntryPointSink.using(system);
         Log log = new LogPipe(system.clock(), sink);
         return new CommandLineLog(system.console(), log );
    }

    public static Builder using(SystemState system) {
        // Passing null makes the Builder create a new services builder.
        return new Builder(system, null);
    }

    /**
     * Builds the ConfigurationContext. System properties act as overrides and the location comes
     * from configUri. A wallet is read from --wallet, or else from the config.wallet property, and
     * --secrets sets the secrets-folder override.
     */
    private static ConfigurationContext configurationContext(Log log, Request request) throws WalletException, IOException {
        SystemState system = request.system();
        ConfigurationContext.Builder conf = ConfigurationContext.builder()
            .override(Maps.asMap(system.getProperties()));
        URI uri = configUri(log, request);
        conf.using(uri);
        // When neither the option nor the property is set, the path is null and no wallet is
        // loaded.
        Path walletPath = request.option("wallet").orElse(system.getProperty("config.wallet")).as(Path.class);
        if (walletPath != null)
            conf.wallet(Wallet.read(walletPath));
        String secrets = request.option("secrets").as(String.class);
        if (null != secrets)
            conf.override("secrets-folder", secrets);
        return conf.build();
    }

    /**
     * Chooses the configuration location by precedence: the --config option, then ORDS_CONFIG,
     * then config.url, then a default. E.g. with no option but ORDS_CONFIG set, the environment
     * value wins even if config.url is also set.
     */
    private static URI configUri(Log log, Request request) throws IOException {
        final SystemState system = request.system();
        URI uri = null;

       uri = request.option("config").as(URI.class);
       if (uri != null) {
           log.fine(CommandMessages.format("CONFIG_USE_OPTION", uri.getPath()));
       } else {
           uri = getConfigEnvVariable(log, system);
           if (uri == null) {
               uri = getConfigSystemProperty(log, system);
           }
       }

        // The default applies when no source gave a URI: the examples configuration when running
        // from a target/classes folder, otherwise the current working directory.
        if (uri == null) {
            String location = null;
            CodeSource codeSource = CommandLine.class.getProtectionDomain().getCodeSource();
            URL codeLocationURL = codeSource == null ? null : codeSource.getLocation();
            URI codeLocation = codeLocationURL == null ? null : URIs.create(codeLocationURL.toExternalForm());
            if (codeLocation != null && codeLocation.toASCIIString().indexOf("target/classes") != -1) {
                // E.g. a code location of file:/work/proj/target/classes/ resolves to
                // /work/examples/confs/ords-app.
                URI defaultDevLocation = codeLocation.resolve("../../../examples/confs/ords-app");
                location = defaultDevLocation.getPath();
            }
            if (location == null) {
                location = system.getPath(".").toUri().normalize().getPath().toString();
            }
            log.fine(CommandMessages.format("CONFIG_USE_CWD", location));
            uri = URIs.create(location);
        }
        
        // Only an informational check: a message is logged when the chosen folder lies under the
        // product home, and the returned URI is unchanged.
        ProductHome where = ProductHome.of(SystemState.getInstance());
        Path parent = where.productHome().toAbsolutePath();
        PathURIs uris = PathURIs.using(system.fileSystem());

        URI parentUri = parent.toUri();
        // The comparison runs only when both URIs map to paths on the system file system;
        // otherwise nothing is logged.
        Optional<Path> optParentPath = uris.of(parentUri);
        if (optParentPath.isPresent()) {
            Path parentPath = optParentPath.get();
        
            Optional<Path> optChildPath = uris.of(uri);
            if (optChildPath.isPresent()) {
                Path childPath = optChildPath.get().toAbsolutePath();
                log.fine("configUri(), childPath=" + childPath + " parentPath=" + parentPath);
                if (childPath.startsWith(parentPath))
                {
                	log.info(CommandMessages.format("CONFIG_FLDR_IN_PRODUCT_FOLDER", childPath));
                }
             }
        }
        
        return uri;
    }

    /**
     * Returns the ORDS_CONFIG value as a URI, or null when the variable is unset.
     */
    private static URI getConfigEnvVariable(Log log, final SystemState system) throws IOException {
        final String configEnvVar = system.getenv().get(CONFIG_ENV_VAR);
        if (configEnvVar != null) {
            URI uri = URIs.create(configEnvVar);
            log.fine(CommandMessages.format("CONFIG_USE_ENV_VAR", uri.getPath(),CONFIG_ENV_VAR));
            return uri;
        } else {
            return null;
        }
    }

    /**
     * Returns config.url as a URI, or null when the property is unset or URIs.create yields null.
     */
    private static URI getConfigSystemProperty(Log log, final SystemState system) throws IOException {
        final String configLoc = system.getProperty(CONFIG_URL_PROP);
        if (configLoc != null) {
            URI uri = URIs.create(configLoc);
            if (uri != null) {
                log.fine(CommandMessages.format("CONFIG_USE_SYS_PROP",uri.getPath(), CONFIG_URL_PROP ));
                return uri;
            }
        }
        return null;
    }

    /**
     * Picks the console for the request. With the automated option, answers are replayed from the
     * recorded file and output goes to the request's output. Otherwise the real console is used,
     * or, when there is none, a console whose input is empty, so any read sees end of input.
     */
    private CommandConsole console(Request request) throws IOException {
        final Path recording = recording(request);

        if (recording != null) {
            return CommandConsole
                .using(CommandConsoleRecording.read(system.secrets(), recording))
                .modify()
                    .output(request.out())
                    .build();
        }

        Console console = system.console();
        if (console == null) {
            return CommandConsole.using(system.secrets(), new StringReader(""), request.out());
        } else {
            return CommandConsole.using(system.secrets(), console);
        }
    }

    /**
     * Path from the automated option, or null when the option is absent.
     */
    private Path recording(Request request) {
        Path path = request.option(AUTOMATED_INSTALL_OPTION).as(Path.class);

        return path;
    }

    private String releaseType() {
        return CommandMessages.get("PRODUCTION");
    }

    private String banner(Path configFolder) throws IOException {
    	DateTimeFormatter dateTimeFmt = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss yyyy");
    	DateTimeFormatter yearFmt = DateTimeFormatter.ofPattern("yyyy");
    	LocalDateTime localDateTime = LocalDateTime.now();
    	String currDateTime = localDateTime.format(dateTimeFmt);
    	String currYear = localDateTime.format(yearFmt);
    	String prodAbbrev = Version.INSTANCE.getProductAbbreviation().toUpperCase();
        String fullVersion = Version.INSTANCE.getVersion();
        String versionYyQtr = fullVersion.substring(0, fullVersion.indexOf(".",4));
        String bannerHeader = CommandMessages.format("BANNER_HEADER", prodAbbrev, versionYyQtr, releaseType(), currDateTime);
    	String bannerCopyRight = CommandMessages.format("BANNER_COPYRIGHT", currYear);
    	String configHdr = CommandMessages.get("CONFIGURATION");
    	String configPath = null;
    	if (configFolder != null) {

            // The folder is shown normalised when its URI maps back to a path on the system file
            // system, and in its plain string form otherwise.
            PathURIs pathUris = PathURIs.using(system.fileSystem());
            URI uri = configFolder.toUri();
            Optional<Path> optPath = pathUris.of(uri);
            if (optPath.isPresent())
    	    	configPath = optPath.get().normalize().toString();
    	    else {
    	    	configPath = configFolder.toString();
    	    }
    	} else {
        	// For passed URL
    		configPath = "Remote Configuration";
    	}
    	StringBuilder sb = new StringBuilder();
    	sb.append("\n").append(bannerHeader).append("\n").append("\n");
    	sb.append(bannerCopyRight).append("\n").append("\n");
    	sb.append(configHdr).append("\n").append("  ").append(configPath).append("\n");
    	return sb.toString();
    }
 
    private static final String _PRODUCT = Version.INSTANCE.getProductName();

    private static final String AUTOMATED_INSTALL_OPTION = GlobalOptions.AUTOMATED;
    private static final String DEBUG_OPTION = "--debug";
    private static final String VERBOSE_OPTION = "--verbose";
    private static final String _VERSION = "version";

    /**
     * Exit status used when an exception escapes execute or the reporting in onExit.
     */
    private static final int ERROR = 1;
    private static final String UNKNOWN_ERROR = "Unknown error: Run at log level fine to see error";
    
    private static final String NEW_LINE = "\n";

    /**
     * Root definition with the global options config (takes a folder), debug, help (-h), verbose
     * (-v) and version. Sub-commands are added only when help is built, by withSubCommands.
     */
    private static final CommandLineInterface CLI = CommandLineInterface
        .rootCommand(CommandMessages.from("PRODUCT_ENTRYPOINT_DESCRPTION", _PRODUCT))
            .option(Option.builder("config", CommandMessages.from("CONFIG_OPTION", _PRODUCT), OptionArguments.FOLDER))
            .option(Option.builder("debug", CommandMessages.from("DEBUG_OPTION", VERBOSE_OPTION)))
            .option(Option.builder("help", CommandMessages.from("HELP_OPTION")).abbrev("h"))
            .option(Option.builder("verbose", CommandMessages.from("VERBOSE_OPTION", _PRODUCT)).abbrev("v"))
            .option(Option.builder(_VERSION, CommandMessages.from("VERSION_OPTION")))
            .build();

    /**
     * Collects settings for a CommandLine. The defaults are a new services builder, a no-op exit
     * handler and no prefix commands.
     */
    public static class Builder {

        private Consumer<ExitStatus> onExit;
        private List<String> prefixCommands;
        private Services.Builder services;
        private SystemState system;

        private Builder(SystemState system, Services.Builder services) {
            this.system = system;
            this.services = services == null ? Services.builder() : services;
            this.onExit = status -> { /* default: no-op */ };
            this.prefixCommands = Collections.emptyList();
        }

        public CommandLine build() {
            return new CommandLine(system, services, prefixCommands, onExit);
        }

        public Builder onExit(Consumer<ExitStatus> onExit) {
            this.onExit = onExit;
            return this;
        }

        /**
         * Returns the builder itself, so callers can register services before build.
         */
        public Services.Builder services() {
            return services;
        }

        public Builder services(Services.Builder services) {
            this.services = services;
            return this;
        }

        public Builder system(SystemState system) {
            this.system = system;
            return this;
        }

        public Builder with(Collection<String> prefixCommands) {
            // Copies the collection, so later changes to the caller's list do not alter the
            // prefixes.
            this.prefixCommands = new ArrayList<>(prefixCommands);
            return this;
        }

        public Builder with(String... prefixCommands) {
            return with(Arrays.asList(prefixCommands));
        }
    }

    /**
     * Injected handler that turns a parsed request into an ExitStatus; TypeLocator finds
     * CommandProvider types and InstanceLocator creates them.
     */
    @Provides
    static class Dispatcher {
        private final InstanceLocator instances;
        private final TypeLocator types;

        @Inject
        Dispatcher(TypeLocator types, InstanceLocator instances) {
            this.types = types;
            this.instances = instances;
        }

        /**
         * Order matters: help wins over version, version wins over everything else, and verbose
         * only raises verbosity before the command runs. A missing or legacy first argument shows
         * usage instead of failing.
         */
        ExitStatus execute(Request request) throws Exception {
            if (request.isHelpOptionPresent())
                return usage(request);
            if (request.option(_VERSION).isPresent())
                return version(request);
            if (request.option("verbose").isPresent())
                request.system().setVerbosity(Verbosity.FULL);

            String command = Iterables.first(request.args());
            if (command == null)
                return usage(request);

            if (LEGACY_COMMANDS.contains(command))
                return usage(request);

            // Maps each provider's Command name to its type. Collectors.toMap throws
            // IllegalStateException when two providers share a name.
            Map<String, TypeReflection<? extends CommandProvider>> commands = types
                .selectType(TypeQualifier.provides(CommandProvider.class))
                .stream()
                .collect(Collectors.toMap(t -> t.getAnnotation(Command.class).name(), t -> t));
            TypeReflection<? extends CommandProvider> commandProviderType = commands.get(command);
            if (commandProviderType != null) {
                CommandProvider commandProvider = commandProviderType.instantiator().load(instances);
                // A provider whose processArgs is false is not run and falls through to
                // request.unknown. Otherwise the arguments after the command name are passed on,
                // e.g. [cmd, a, b] gives [a, b].
                if (commandProviderType.getAnnotation(Command.class).processArgs()) {
                    Iterable<String> args = Iterables.subsequent(request.args());
                    return ExitStatus.of(request, commandProvider.execute(args));
                }
            }

            throw request.unknown(command);
        }

        /**
         * Prints help in the default locale for the root command, extended with the documented
         * non-legacy commands; a write failure becomes an error status.
         */
        private ExitStatus usage(Request request) {
            CommandLineInterface cli = withSubCommands(request.command());
            final String usage = cli.help(Locale.getDefault(), request.shell());

            final PrintTrait console = request.out();
            try {
                console.append(usage);
                console.append(NEW_LINE);
                return request.ok();
            } catch (IOException e) {
                return request.error(e);
            }
        }

        private CommandLineInterface withSubCommands(CommandLineInterface command) {
            CommandLineInterface.Definition def = command.modify();
            for (TypeReflection<? extends CommandProvider> type : types.selectType(TypeQualifier.provides(CommandProvider.class))) {
                Command cmd = type.getAnnotation(Command.class);
                String name = cmd.name();
                if (!LEGACY_COMMANDS.contains(name)) {
                    if (cmd.documented()) {
                        // only listed documented commands
                        Translatable description = Translatables.valueOf(cmd.description());
                        def.startCommand(name, description).endCommand();
                    }
                }
            }
            return def.build();
        }

        /**
         * Prints the product name and version, separated by a space, on one line.
         */
        private ExitStatus version(Request request) {
            try {
                final PrintTrait console = request.out();
                console.append(Version.INSTANCE.getProductName() + ' ' + Version.INSTANCE.getVersion());
                console.append(NEW_LINE);
                return request.ok();
            } catch (IOException e) {
                return request.error(e);
            }
        }

        /**
         * Names that dispatch never runs and help never lists; using one as the first argument
         * shows usage.
         */
        private static final Set<String> LEGACY_COMMANDS = Immutables.sets().builder().add(Iterables.iterable(
           "configdir",
           "help",
           "http-wallet",
           "install-legacy",
           "map-url",
           "mkstore",
           "oam-config",
           "orapki",
           "plugin",
           "schema",
           "set-properties",
           "set-property",
           "setup",
           "standalone",
           "static",
           "user",
           "validate",
           "version",
           "uninstall-legacy")).build();
    }

}
