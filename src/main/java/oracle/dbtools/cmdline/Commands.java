package oracle.dbtools.cmdline;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.cmdline.io.CommandConsoleRecording;
import oracle.dbtools.cmdline.io.CommandPrompt;
import oracle.dbtools.cmdline.io.CommandPromptValue;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.app.ApplicationLifeCycle;
import oracle.dbtools.common.di.Dependencies;
import oracle.dbtools.common.di.DependencyInjectionException;
import oracle.dbtools.common.di.Factory;
import oracle.dbtools.common.di.ServiceSet;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.common.uri.ContextPath;
import oracle.dbtools.common.uri.ContextPaths;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.Throwables;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationNotSpecifiedException;
import oracle.dbtools.entrypoint.EntryPointSink;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Argument;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * {@link Commands} dispatches command line invocations to the available command providers.
 */
@Provides @Deprecated
public class Commands {

    /**
     * Initialize inputs.
     *
     * @param log console printing utility
     * @param console command delegate
     * @param dependencies dependency injection for command providers
     * @param factory factory for command provider instances
     * @param instances instance locator for named items
     */
    @Inject Commands(
        final Log log, final @Named("stdout") Appendable console, final Dependencies dependencies,
        final Factory factory, final InstanceLocator instances) {

        // prepare command delegates and logging
        this.log = log;
        this.dependencies = dependencies;
        this.console = console;
        this.factory = factory;
        // establish global options
        final InstanceProvider<GlobalOption> globalOptions = instances.select(TypeQualifier.any(GlobalOption.class));
        // Collectors.toMap rejects duplicate keys, so two global options sharing a name make
        // construction fail with IllegalStateException.
        this.globalOptions = StreamSupport.stream(globalOptions.spliterator(), false).collect(Collectors.toMap(GlobalOption::name, Function.identity()));
    }

    /**
     * Execute command in the specified arguments.
     *
     * @param originalArgs the command line arguments
     *
     * @return 0 for success, non-zero for error
     */
    public int main(final String... originalArgs) throws Exception {

        // locate required providers for run
        final Iterable<Class<?>> commands = dependencies.providers(CommandProvider.class);
        // Only these names, plus the requested one, are looked up. Providers such as
        // install-legacy, uninstall-legacy, validate and schema resolve only when they are the
        // requested command, so their lookups below are otherwise null.
        final Set<String> requiredCmds = new HashSet<>(9);
        String cmdName;
        requiredCmds.add("help");
        requiredCmds.add("default-cmd");
        requiredCmds.add("configdir");
        requiredCmds.add("standalone");
        requiredCmds.add("setup");
        requiredCmds.add("migrate");
        requiredCmds.add("installer");
        requiredCmds.add("migrateV2");
        requiredCmds.add("verify-schema");
        requiredCmds.add("version");
        // Left as the full array for the no-argument and lone "--help" cases, so in the "--help"
        // case the help command still receives "--help" when its arguments are parsed.
        String[] args = originalArgs;

        // establish default behavior for origin-less runtime
        if (originalArgs.length == 0) {
            // With no arguments at all, install-legacy runs.
            cmdName = "install-legacy";
        } else if (originalArgs.length == 1 && "--help".equals(originalArgs[0])) {
            cmdName = "help";
        } else {
            cmdName = originalArgs[0];
            // Drops the command name, so the provider sees only its own options and positionals;
            // "setup --x 1" yields ["--x", "1"].
            args = Arrays.copyOfRange(originalArgs, 1, originalArgs.length);
        }
        // The requested name is searched too, even if it is not one of the fixed names above.
        requiredCmds.add(cmdName);

        // filter requested command wire names to limit number of checks on metadata
        final Maps.Builder<String, Class<?>> builder = Maps.builder();
        // metadata() throws IllegalArgumentException for a provider without @Command, and nothing
        // in this loop catches it, so main fails outright.
        for (final Class<?> command : commands) {
            final Command metadata = metadata(command);
            final String name = metadata.name();
            // Removing a found name means the first provider with that name wins and later
            // duplicates are never registered.
            if (requiredCmds.contains(name)) {
                builder.add(name, command);
                requiredCmds.remove(name);
            }
            // Stops scanning providers as soon as every wanted name is found.
            if (requiredCmds.isEmpty()) {
                break;
            }
        }
        final Map<String, Class<?>> commandTypes = builder.build();
        final Class<?> helpCommand = commandTypes.get("help");
        // Null unless install-legacy was requested, so the branch comparing it with the provider
        // only matches that case.
        final Class<?> defaultCommand = commandTypes.get("install-legacy");
        final Class<?> configDirCommand = commandTypes.get("configdir");
        final Class<?> standaloneCommand = commandTypes.get("standalone");
        final Class<?> setupCommand = commandTypes.get("setup");
        final Class<?> migrateCommand = commandTypes.get("migrate");
        final Class<?> installerCommand = commandTypes.get("installer");
        final Class<?> migrateV2Command = commandTypes.get("migrateV2");
        final Class<?> verifySchemaCommand = commandTypes.get("verify-schema");
        final Class<?> uninstallCommand = commandTypes.get("uninstall-legacy");
        final Class<?> validateCommand = commandTypes.get("validate");
        final Class<?> versionCommand = commandTypes.get("version");
        final Class<?> schemaCommand = commandTypes.get("schema");

        // discern requested command to deliver results
        final Class<?> provider = commandTypes.get(cmdName);
        // An unknown name shows general help and then the invalid-command message.
        if (provider == null) {
            final int status = invalidCommand(cmdName, helpCommand);
            return status;
        }

        // prepare to inject parameters into the command
        Command metadata = null;
        try {
            metadata = metadata(provider);
        } catch (final IllegalArgumentException e) {
            return invalidCommand(cmdName, helpCommand);
        }

        try {

            // deliver command arguments into command
            Map<String, Object> arguments = null;
            // install-legacy receives the provider classes of the other commands, keyed by name,
            // alongside any parsed arguments.
            if (defaultCommand == provider) {

                // establish the command for arguments in this class (under arguments) excl default (this)
                final Maps.Builder<String, Object> requiredCommands = Maps.builder();
                requiredCommands.add("configdir", configDirCommand);
                requiredCommands.add("standalone", standaloneCommand);
                requiredCommands.add("setup", setupCommand); 
                requiredCommands.add("installer", installerCommand);
                requiredCommands.add("migrate", migrateCommand);
                requiredCommands.add("migrateV2", migrateV2Command);
                requiredCommands.add("verify-schema", verifySchemaCommand);
                requiredCommands.add("version", versionCommand);

                // extract requested arguments for default command execution
                final Maps.Builder<String, Object> requiredValues = Maps.builder();
                requiredValues.add(requiredCommands.build());
                // With no arguments, parameters() is skipped, so flag options get no FALSE default
                // and positionals are not checked.
                if (args.length >= 1) {
                    arguments = parameters(metadata, args);
                    requiredValues.add(arguments);
                }

                final int status = execute(defaultCommand, requiredValues.build());
                return status;

            } else if (setupCommand == provider) {

                // establish the command for arguments in this class (under arguments) for setup
                final Maps.Builder<String, Object> requiredValues = Maps.builder();
                // setup and the commands in the next branch receive the installer provider class
                // under "installer".
                requiredValues.add("installer", installerCommand);

                // extract requested arguments for setup command execution
                if (args.length >= 1) {
                    arguments = parameters(metadata, args);
                    requiredValues.add(arguments);
                }

                final int status = execute(setupCommand, requiredValues.build());
                return status;

            } else if (uninstallCommand == provider || 
                       validateCommand == provider ||
                       schemaCommand == provider) {

                // establish the command for arguments in this class (under arguments) for uninstall/validate/schema
                final Maps.Builder<String, Object> requiredValues = Maps.builder();
                requiredValues.add("installer", installerCommand);

                // extract requested arguments for this command execution
                if (args.length >= 1) {
                    arguments = parameters(metadata, args);
                    requiredValues.add(arguments);
                }

                final int status = execute(provider, requiredValues.build());
                return status;
            }
            else {
    
                // Commands that process their own arguments get the raw array, and their return
                // value becomes the exit status.
                final boolean processArgs = metadata.processArgs();
                if (processArgs) {
                    final int status = execute(provider, args);
                    return status;
                }

                // extract requested optional arguments for command execution
                arguments = parameters(metadata, args);
                // Parsing happens even for an empty array here, so a command declaring required
                // positionals fails when none are given.
                final int status = execute(provider, arguments);
                return status;
            }

        } catch (final CommandException e) {
            // CommandExceptions only come from parameters(), which runs after metadata is
            // assigned, so metadata is set here.
            final int status = render(metadata, helpCommand, e);
            return status;
        }
    }

    /**
     * Specialized collection for processing a command's "arguments".
     *
     * @param command the argument containing holder
     *
     * @return iterator of arguments contained in the command
     */
    private Iterable<Argument> arguments(final Command command) {
        return Iterables.iterable(command.arguments());
    }

    /**
     * Execute the invocation within the {@link CommandProvider} for the parameters provided.
     *
     * @param commandType the command provider to invoke
     * @param parameters the parameters for the command
     *
     * @return the status result from the invocation
     */
    private int execute(final Class<?> commandType, final Map<String, Object> parameters) throws Exception {
        // Failures while creating the instance are outside the try and propagate to the caller.
        final CommandProvider instance = CommandProvider.class.cast(factory.newInstance(commandType));
        try {
            // This variant always reports SUCCESS when execute returns normally; only an exception
            // yields ERROR.
            instance.execute(parameters);
            return SUCCESS;
        } catch (Exception e) {
            if (e instanceof DependencyInjectionException) {
                // Log if there was a problem with dependency injection as this indicates a problem with the system
                log.severe(e);
            }else{
                // Exceptions from commands may signal invalid arguments, log at FINE level
                log.fine(e);
            }
            // Any exception is reported on the console and turned into status 1. When the message
            // is null or empty, the stack trace is printed instead.
            console.append("\n");
            String msg = e.getLocalizedMessage();
            if(NullOrEmpty.nullOrEmpty(msg)){
               Throwables.stackTrace(console, e);
            }
            console.append(msg);
            console.append("\n");
            return ERROR;
        }
    }

    /**
     * Execute the invocation within the {@link CommandProvider} for the command line provided.
     *
     * @param commandType the command provider to invoke
     * @param args the command line arguments for the command
     *
     * @return the status result from the invocation
     */
    private int execute(final Class<?> commandType, final String[] args) throws Exception {
        // Instantiation failures propagate here as well.
        final CommandProvider instance = CommandProvider.class.cast(factory.newInstance(commandType));
        try {
            // The provider's own return value is the status.
            return instance.execute(args);
        } catch (Exception e) {
            if (e instanceof DependencyInjectionException) {
                // Log if there was a problem with dependency injection as this indicates a problem with the system
                log.severe(e);
            }else{
                // Exceptions from commands may signal invalid arguments, log at FINE level
                log.fine(e);
            }
            console.append("\n");
            String msg = e.getLocalizedMessage();
            if(NullOrEmpty.nullOrEmpty(msg)){
               Throwables.stackTrace(console, e);
            }
            console.append(msg);
            console.append("\n");
            return ERROR;
        }
    }

    /**
     * Extract the global option referred to from the provided text.
     *
     * @param text chunk of the command-line representing an option
     *
     * @return global option definition or {@code null} if the text fails to name a global
     */
    private GlobalOption globalOption(final String text) {
        // Strips the leading "--", so the caller must pass text with that prefix. For example,
        // "--config" looks up "config".
        final String name = text.substring(2);
        return globalOptions.get(name);
    }

    /**
     * Render an invalid command to the user.
     *
     * @param cmdName the name of the command that was invalid
     * @param help the help system for reporting invalid command
     *
     * @return status result for the success or failure of the render operation
     */
    private int invalidCommand(final String cmdName, final Class<?> help) throws Exception {

        // assemble the result info into the format for the help command
        final Maps.Builder<String, Object> builder = Maps.builder();
        // An empty map asks the help command for its general listing. The status returned is
        // help's own status.
        final int status = execute(help, builder.build());

        // append the help text to the output
        console.append(CommandMessages.format("INVALIDCOMMAND", cmdName));
        console.append("\n\n");
        return status;
    }

    /**
     * Evaluate whether the argument represents an array of values.
     *
     * @param arg the argument to be evaluated
     *
     * @return {@code true}, if the specified argument is an array {@code false} otherwise
     */
    private boolean isArray(final Argument arg) {
        return arg.type().isArray();
    }

    /**
     * Extract metadata from the command type.
     *
     * @param command the type being evaluated for metadata
     *
     * @return command metadata
     */
    private Command metadata(final Class<?> command) {
        final Command metadata = command.getAnnotation(Command.class);
        // Every command provider must carry @Command. Without it, the class name is reported as
        // IllegalArgumentException.
        if (metadata == null) {
            throw new IllegalArgumentException(command.getName());
        }
        return metadata;
    }

    /**
     * Extract the command referred to from the provided command line argument text.
     *
     * @param command the command metadata to inspect for the provided option
     * @param text chunk of the command-line representing an option
     *
     * @return option definition or {@code null} if the text fails to name an option
     */
    private Option option(final Command command, final String text) {
        // The match is exact and case-sensitive after stripping "--", and the first matching
        // declared option is used.
        final String name = text.substring(2);
        for (final Option option : command.options()) {
            if (name.equals(option.name())) {
                return option;
            }
        }
        return null;
    }

    /**
     * Extract parameters from the command line arguments for delivery to the associated command.
     *
     * @param command command against which the provided command line arguments are evaluated against
     * @param commandArgs the command line arguments to extract for the command
     *
     * @return the parameters as named values ready for delivery to the command delegate
     */
    private Map<String, Object> parameters(final Command command, final String... commandArgs) {

        // extract only the command-line options from the arguments
        final Maps.Builder<String, Object> values = Maps.builder();
        // populate the options into the execution parameters
        for (final Option option : command.options()) {
            // Flag options default to FALSE so the command sees every flag key. Options that take
            // a value are absent from the map unless given.
            if (!option.hasArgument()) {
                values.put(option.name(), Boolean.FALSE);
            }
        }

        // extract only the command-line arguments from the arguments
        final List<String> arguments = new ArrayList<>();
        for (int i = 0; i < commandArgs.length; ++i) {
            String text = commandArgs[i];

            // Any token starting with "--" is treated as an option; everything else is a
            // positional.
            if (text.startsWith("--")) {

                // Global options are accepted by every command. Here they are only skipped,
                // together with their value, so they never count as positionals.
                final GlobalOption globalOption = globalOption(text);
                if (globalOption == null) {

                    // determine the option referenced by the current command line argument
                    final Option option = option(command, text);
                    if (option == null) {
                        throw CommandException.reason(command, CommandException.Reason.UNKNOWN_OPTION, text);
                    }

                    final String name = option.name();
                    final Object value;
                    if (option.hasArgument()) {
                        // The next token is consumed as the value even if it starts with "--". For
                        // example, "--user --debug" sets user to "--debug".
                        i++;
                        // A value-taking option as the last token has no value.
                        if (commandArgs.length == i) {
                            throw CommandException.reason(command, CommandException.Reason.MISSING_OPTION_VALUE, text);
                        }
                        text = commandArgs[i];
                        if (text == null) {
                            throw CommandException.reason(command, CommandException.Reason.MISSING_OPTION_VALUE, text);
                        }
                        // Converts the text to the option's declared type, so conversion errors
                        // surface from PrimitiveTypes.
                        value = PrimitiveTypes.valueOf(text, option.type());
                    } else {
                        value = Boolean.TRUE;
                    }

                    values.put(name, value);
                } else if (globalOption.hasArgument()) {
                    // global option, so skip its value
                    i++;
                }
            } else {

                // retain the command line argument extracted from the argument text
                arguments.add(text);
            }
        }

        // create a mapping of arguments for command processing
        final Iterator<Argument> args = arguments(command).iterator();
        // Positionals are paired with the declared arguments in declaration order. Surplus
        // positionals beyond the last non-array argument are ignored.
        final Iterator<String> iter = arguments.iterator();
        while (args.hasNext()) {
            final Argument arg = args.next();
            // An array argument absorbs all remaining positionals, possibly none. Declared
            // arguments (name, files[]) with input "a b c" give name="a" and files=["b","c"].
            if (isArray(arg)) {
                // Only the last declared argument may be an array, since it leaves nothing for
                // later arguments.
                if (args.hasNext()) {
                    throw CommandException.reason(command, CommandException.Reason.ARRAY_ARGUMENT_NOT_LAST, arg.name());
                }
                final List<String> elements = new ArrayList<>();
                while (iter.hasNext()) {
                    elements.add(iter.next());
                }
                // Elements are stored as raw strings without conversion, so the component type
                // must be a reference type that can hold a String.
                final Object[] value = (Object[]) Array.newInstance(arg.type().getComponentType(), elements.size());
                for (int i = 0; i < value.length; i++) {
                    value[i] = elements.get(i);
                }
                values.put(arg.name(), value);
            } else {
                // A missing positional is an error except for the commands listed in
                // COMMANDS_NOT_REQUIRING_ARGS, where the key is simply left out.
                if (!iter.hasNext()) {
                    // The command does not require positional arguments, this is used by INSTALL-LEGACY,
                    // UNINSTALL-LEGACY which can accept positional arguments if defined but do not require them.
                    if(!COMMANDS_NOT_REQUIRING_ARGS.contains(command.name())){
                        throw CommandException.reason(command, CommandException.Reason.MISSING_ARGUMENT_VALUE, arg.name());
                    }
                } else{
                    final String text = iter.next();
                    final Object value = PrimitiveTypes.valueOf(text, arg.type());
                    values.put(arg.name(), value);
                }
            }
        }
        return values.build();
    }

    /**
     * Render the exception to the end-user.
     *
     * @param cmd the command being evaluated
     * @param help the help system for reporting invalid command
     * @param e the exception to report
     *
     * @return status result for the success or failure of the render operation
     */
    private int render(final Command cmd, final Class<?> help, final CommandException e) throws Exception {

        // assemble the result info into the format for the help command
        final Maps.Builder<String, Object> builder = Maps.builder();
        // Passing the failing command's name makes help show usage for that command alone,
        // followed by the error reason.
        builder.add("command", new String[]{cmd.name()});
        final int status = execute(help, builder.build());

        // append the help text to the output
        final String parameterName = e.parameterName();
        console.append(e.reason().format(parameterName));
        console.append("\n\n");
        return status;
    }

    private final Dependencies dependencies;

    /**
     * Utility for delivering output to be displayed to the user.
     */
    private final Appendable console;

    /**
     * Factory utility for initializing instance of commands into the execution pipeline.
     */
    private final Factory factory;

    /**
     * Mapping of named global options for rapid selection.
     */
    private final Map<String, GlobalOption> globalOptions;

    /**
     * Processor for command log messages.
     */
    private final Log log;

    /**
     * Option naming the recording used for automated installs.
     */
    private static final String AUTOMATED_INSTALL_OPTION = "--automated";


    /**
     * Initialize cmdline entrypoint behavior within the active {@link ApplicationContext}.
     *
     * @param container the resource in the context providing required services
     * @param args the command line arguments
     *
     * @throws Exception {@link Exception} if an unhandled exception occurs when running command
     *
     * @see SystemState
     */
    public static void main(final URL container, final String... args) throws Exception {
        // Output is wrapped in SystemState so both streams can be flushed before the process
        // exits.
        final SystemState system = SystemState.using(System.out, System.err, args);
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        Services.Builder scopeBuilder = ApplicationContext.using(classLoader);
        EntryPointSink.using(system).inject(scopeBuilder);
        final ApplicationContext appContext = prepareApplicationContext(container, system, scopeBuilder);
        int status = SUCCESS;
        // The context is closed and the streams flushed in the finally block, so this also happens
        // when main throws. An exception then propagates without calling System.exit.
        try {
            status = appContext.services().acquire(Commands.class).main(args);
        } finally {
            appContext.close();
            system.err().flush();
            system.out().flush();
        }
        // System.exit is called only for a non-zero status, so a successful run ends normally.
        if (status != 0) {
            System.exit(status);
        }
    }

    /**
     * Report the relative context path for the WAR file system path name.
     *
     * @param war the WAR file name to evaluate
     *
     * @return the context path for the WAR file name
     */
    static String contextPath(final Path war) {
        // A regular file gives its base name with any version suffix removed. A missing file or a
        // directory falls back to the product abbreviation.
        if (Files.isRegularFile(war)) {

            // trim path down to file name
            final String name = war.getFileName().toString();
            // A name without a dot is returned unchanged, without version masking.
            final int lastDot = name.lastIndexOf('.');  // index of last dot in filename
            if (lastDot == -1) {    // dir without a dot?
                return name;
            }
            // The regex removes a suffix like "-21.4.2" or "-21.4.2-SNAPSHOT", so
            // "app-21.4.2-SNAPSHOT.war" becomes "app". It requires exactly two digits, then one
            // digit, so "app-1.2.3" is left as is.
            String fileName = name.substring(0, lastDot);
           
            // mask version suffix from the context path
            return fileName.replaceAll("(-\\d\\d\\.\\d\\.[\\d]+(-SNAPSHOT)?)", "");
        }

        // provide default context path if the WAR file is not found
        return Version.INSTANCE.getProductAbbreviation();
    }

    /**
     * Prepare the {@link ApplicationContext} to execute commands in scope.
     * 
     * @param container the resource in the context providing required services
     * @param system information about the execution environment
     * @param scopeBuilder builder containing the services for building the command context
     * 
     * @return the application context for the file system in context
     *
     * @exception URISyntaxException if the provided path provides invalid URI syntax
     * @exception IOException if the property loading operation fails
     */
    static ApplicationContext prepareApplicationContext(final URL container, final SystemState system, final Services.Builder scopeBuilder) throws URISyntaxException, IOException {

        // Never null: console() always returns a recording-based, interactive or non-interactive
        // console.
        final CommandConsole console = console(system);
        final EntryPointSink sink = EntryPointSink.using(system);
        sink.inject(scopeBuilder);
        final LogPipe log = new LogPipe(sink.context().clock(), sink);
        // The container URL must convert to a URI, otherwise URISyntaxException is thrown.
        final Path war = system.getPath(container.toURI());

        // establish the configuration context
        final ConfigurationContext conf = configurationContext(system, console, war);
        // ApplicationLifeCycle services are excluded from the service set used for the command
        // context.
        final ServiceSet services = scopeBuilder.services();
        final ServiceSet withoutApplicationLifeCycles = services.modify()
            .ignore(ApplicationLifeCycle.class)
            .build();
        // The "stdout" binding is what the Commands constructor injects as its console, and
        // "commandlinelog" names the command line Log.
        scopeBuilder
            .services(withoutApplicationLifeCycles)
            .set(SystemState.class, system)
            .set(CommandConsole.class, console)
            .set(Console.class, system.console())
            .set(TypeQualifier.named(Log.class, "commandlinelog"), new CommandLineLog(console, log))
            .set(TypeQualifier.named(Appendable.class, "stdout"), system.out())
            .set(TypeQualifier.named(Appendable.class, "stderr"), system.err());
        // The configuration is resolved before the context exists, so prompting for a config
        // directory can happen here.
        final ApplicationContext appContext = new ApplicationContext(conf, addWarDependency(scopeBuilder, war));
        return appContext;
    }

    /**
     * The Path binding is always set. The File binding is added only when the path converts to a
     * File.
     */
    private static Services.Builder addWarDependency(Services.Builder services, Path war){
        services.set(NAMED_WAR_PATH, war);
        // Path.toFile throws UnsupportedOperationException for paths outside the default file
        // system. In that case only the Path binding is available.
        try {
            final File file = war.toFile();
            services.set(NAMED_WAR_FILE, file);
        } catch (Throwable e) {
            // ignore
        }
        return services;
    }

    /**
     * Acquire the configuration context for the specified host system.
     *
     * @param system the host system
     *
     * @return the configuration context for the system
     */
    private static ConfigurationContext config(final SystemState system) throws IOException {

        // Returns null unless a config global option is present, letting the caller derive the
        // configuration from the ini file instead.
        final Optional<GlobalOption.Match> config = GlobalOptions.config().find(system.args());
        final Optional<GlobalOption.Match> secrets = GlobalOptions.secrets().find(system.args());
        final Optional<GlobalOption.Match> wallet = GlobalOptions.wallet().find(system.args());
        if (config.isPresent()) {

            // accumulate system properties for use in parsing configuration
            final ConfigurationContext.Builder conf = ConfigurationContext.builder().override(Maps.asMap(system.getProperties()));

            // extract location of configuration file for parsing
            final URI uri = URIs.create(config.isPresent() ? config.get().argument() : system.getProperties().getProperty("config.url"));
            conf.using(uri);

            // accumulate wallet path for use in parsing configuration
            Path walletPath = null;
            // A wallet option on the command line takes precedence over the config.wallet system
            // property.
            if(wallet.isPresent()){
                walletPath = system.getPath(wallet.get().argument());
            } else{
                final String text = system.getProperties().getProperty("config.wallet");
                if (text != null) {
                    walletPath = system.getPath(text);
                }
            }
            // When a secrets option is present, it overrides the secrets-folder setting.
            if (walletPath != null) {
                final Wallet globalWallet = Wallet.read(walletPath);
                conf.wallet(globalWallet);
            }

            // apply the secrets folder if specified
            if (secrets.isPresent()) {
                conf.override("secrets-folder", secrets.get().argument());
            }

            return conf.build();
        }
        return null;
    }

    /**
     * Determine if current command requires the configuration directory to exist
     */
    private static boolean configDirRequired(final String[] args){
        // No arguments means install-legacy, which needs the configuration directory.
        if(NullOrEmpty.nullOrEmpty(args)){
            return true;
        }
        final String command = args[0];
        // "setup" with "--schemaOnly" anywhere after it does not need the configuration directory.
        if(command.equals("setup")){
            if(args.length > 1){
                for(int i = 1; i<args.length; i++){
                    if(args[i].equals("--schemaOnly")){
                        return false;
                    }
                }
            }
        }

        // Commands in the set below run without a configuration directory, and any other command
        // requires one.
        return !COMMANDS_NOT_NEEDING_CONFIG_DIR.contains(command);
    }

    /**
     * Acquire the configuration context for the specified system.
     *
     * @param system the host system
     * @param console the command console used for prompting, may be {@code null}
     * @param war the WAR file system path
     *
     * @return the configuration context for the system
     */
    public static ConfigurationContext configurationContext(final SystemState system, final CommandConsole console, final Path war) throws IOException {

        // retrieve web context parameters present/accessible for use within execution runtime
        // or construct one if none was specified
        ConfigurationContext config = config(system);
        // Without an explicit config option, the configuration comes from the ini values with
        // system properties merged over them.
        if (config == null) {
            final ModifyConfigDir modifyConfigDir = new ModifyConfigDir(new ConsoleLog(system.out(), Level.INFO), war);
            final ContextPath contextPath = contextPath(war, system.args());


            // second dominant source merges INI supplied values
            Map<String, String> initParameters = modifyConfigDir.asMap();
            
            // first dominant source merges system properties over all
            final Map<String, String> env = Maps.merge(initParameters, Maps.asMap(system.getProperties()));

            try{

                // requireConfiguration(true) makes the build throw
                // ConfigurationNotSpecifiedException when no configuration directory is known.
                ConfigurationContext configurationContext = ConfigurationContext.builder()
                        .requireConfiguration(true)
                        .using(contextPath, env)
                        .build();
                return configurationContext;
            } catch(ConfigurationNotSpecifiedException e){
                // prompt for configuration directory if in interactive mode & required for specified argument
                if(console != null &&
                        configDirRequired(system.args())){
                    // Prompting occurs only with a console and a command that needs the directory.
                    // The chosen absolute path is written back to the ini.
                    Path conf = promptForConfigDir(system, console, war, modifyConfigDir);
                    String path = conf.toAbsolutePath().toString();

                    // modify .ini with new .config location
                    modifyConfigDir.modify(path);

                    // An Error rather than an Exception is thrown here, so catch (Exception)
                    // blocks do not intercept it, and the run stops after the ini is updated.
                    throw new LinkageError();
                }
                // default to local `conf` directory
                final Path conf = war.getParent().resolve("conf/").toAbsolutePath();
                // Otherwise a "conf" directory beside the WAR is used in legacy mode.
                ConfigurationContext none = ConfigurationContext.builder().legacy(conf, contextPath).build();
                return none;
            }
        }
        return config;
    }

    /**
     * Initialize local console for invoking command processing delegates.
     *
     * @param system the entry point system state
     */
    private static CommandConsole console(final SystemState system) throws IOException {

        // A recording named with --automated replaces interactive input.
        final Path recording = recording(system);
        if (recording != null) {
            return CommandConsole.using(CommandConsoleRecording.read(system.secrets(), recording));
        }

        final Console console = system.console();
        // Without an interactive console, a non-interactive CommandConsole is used instead, so
        // this method never returns null.
        if (console == null) {
            return CommandConsole.using(system.secrets(), "");
        }
        return CommandConsole.using(system.secrets(), console);
    }

    /**
     * Determine the context path from the WAR file name.
     *
     * @param war the WAR file name to evaluate
     * @param args the command line arguments
     *
     * @return the context path for the WAR file name
     */
    private static ContextPath contextPath(final Path war, final String[] args) {
        // The WAR-derived name is the default; only the first "--context-path" is honoured.
        String contextPath = contextPath(war);
        for (int i = 0; i < args.length; i++) {
            if ("--context-path".equals(args[i])) {
                // A trailing "--context-path" with no value keeps the WAR-derived name.
                if (i + 1 < args.length) {
                    contextPath = args[i + 1];
                    // All leading slashes are stripped, so "//api" becomes "api".
                    while (contextPath.startsWith("/")) {
                        contextPath = contextPath.substring(1);
                    }
                }
                break;
            }
        }
        return ContextPaths.instance().contextPath(contextPath);
    }

    /**
     * Prompt the user for the location of the configuration directory to contain the product's supporting "resources"
     *
     * @param system the entry point system state
     * @param console the command console for reading user input
     * @param war the product's web-container context
     * @param configDir the configuration directory where local config options reside
     *
     * @return the file system path to the identified location of the configuration directory
     */
    private static Path promptForConfigDir (final SystemState system, final CommandConsole console, final Path war, final ModifyConfigDir configDir) throws IOException {

        console.println(CommandMessages.from("PROMPT_NOT_CONFIGURED", Version.INSTANCE.getProductName()));
        // Asks again until a non-empty value is entered, so the result is never an empty path.
        CommandPromptValue<String> location = console.get(CONFIG_DIR);

        // consume user input until a value is available
        while (location.get().isEmpty()) {
            location = console.get(CONFIG_DIR);
        }

        // return the user input as a file system path
        return system.getPath(location.get());
    }

    /**
     * Locate the console recording specified for an automated run.
     *
     * @param system the entry point system state
     *
     * @return path to the recording or {@code null} if none was specified
     */
    private static Path recording(final SystemState system) {

        // search the arguments for the specified location of the recording
        final String[] args = system.args();
        for (int i = 0; i < args.length; i++) {

            final String arg = args[i];

            // use the specified path for command execution if available
            if (AUTOMATED_INSTALL_OPTION.equals(arg) && i < args.length-1) {
                // The first "--automated" followed by a value wins. A trailing "--automated" with
                // no value is ignored.
                final String p = args[i+1];
                final Path path = system.getPath(p);
                return path;
            }
        }

        // recording is unavailable, use the no-file alternative
        return null;
    }

    /**
     * Static set of commands that will never have a config dir specified
     *
     */
    private static final Set<String> COMMANDS_NOT_NEEDING_CONFIG_DIR = Immutables.sets().builder()
            .add(Iterables.iterable(new String[]{
                    "oam-config",
                    "configdir",
                    "help",
                    "plugin",
                    "static",
                    "uninstall-legacy",
                    "version",
                    "schema",
                    "http-wallet",
                    "mkstore",
                    "orapki"}))
            .build();
    
    /**
     * Static set of commands that do not/can be executed without required arguments
     */
    private static final Set<String> COMMANDS_NOT_REQUIRING_ARGS = Immutables.sets().builder()
            .add(Iterables.iterable(new String[]{
                    "install-legacy", "uninstall-legacy"}))
            .build();

    /**
     * Local named prompt for use to collect configuration directory for common resources.
     */
    private static final CommandPrompt<String> CONFIG_DIR = CommandPrompt.prompt("config.dir", CommandMessages.from("PROMPT_CONFIG_DIR"));

    /**
     * Process status for failure to complete execution.
     */
    private static final int ERROR = 1;
    
    /**
     * {@link TypeQualifier} for WAR {@link File} dependency injection
     */
    private static final TypeQualifier<File> NAMED_WAR_FILE = TypeQualifier.named(File.class, "war");
    
    /**
     * {@link TypeQualifier} for WAR {@link Path} dependency injection
     */
    private static final TypeQualifier<Path> NAMED_WAR_PATH = TypeQualifier.named(Path.class, "war");
    
    /**
     * Process status for command execution successfully completed.
     */
    private static final int SUCCESS = 0;

}
