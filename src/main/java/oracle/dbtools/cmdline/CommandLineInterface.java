package oracle.dbtools.cmdline;

import static oracle.dbtools.common.functions.Exceptions.asUncheckedException;
import static oracle.dbtools.common.util.NullOrEmpty.nullOrEmpty;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;

import oracle.dbtools.common.TranslatableExceptionBase;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.util.CharSequenceMixin;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.PrintTrait;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.common.util.Validator;
import oracle.dbtools.common.util.Validator.ValidateRespond;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.launcher.executable.jar.ExtensionLibraryClassLoader;
import oracle.dbtools.launcher.executable.jar.NestedJarClassLoader;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.logging.Log;

public class CommandLineInterface extends Describable
{
	/**
	 * <p>
	 * Argument define a list of arguments
	 * </p>
	 */
	public static final class Argument extends Describable
	{

		private Argument(final String name, final Translatable description, final boolean isArray, final Type type)
		{
			super(name, description);
			this.isArray = isArray;
			this.type = type;
		}

		/**
		 * <p>
		 * Create a builder for an argument
		 * </p>
		 * 
		 * @param name
		 *          argument name
		 * @param description
		 *          description of the argument
		 * @return new Builder
		 */
		public static Builder builder(final String name, final Translatable description)
		{
			return new Builder(name, description);
		}

		/**
		 * <p>
		 * Create a builder for an argument with an empty, untranslated description.
		 * </p>
		 * 
		 * @param name
		 *          argument name
		 * @return new Builder
		 */
		public static Builder builder(final String name)
		{
			return builder(name, Translatables.notTranslatable(""));
		}

		public static Builder builder(final Argument argument)
		{
			return builder(argument.name(), argument.description()).isArray(argument.isArray).type(argument.type);
		}

		public Builder modify()
		{
			return builder(this);
		}

		public boolean isArray()
		{
			return isArray;
		}

		public Type type()
		{
			return type;
		}

		@SuppressWarnings("nls")
		@Override
		public String toString()
		{
			final StringBuilder builder = new StringBuilder();
			builder.append("Argument [ name()=");
			builder.append(name());
			builder.append(", type()=");
			builder.append(type());
			builder.append(", isArray()=");
			builder.append(isArray());
			builder.append("]");
			return builder.toString();
		}

		/**
		 * <p>
		 * <b>Builder</b> to define a list of arguments
		 * </p>
		 */
		public static final class Builder
		{

			private Builder(final String name, final Translatable description)
			{
				this.name = name;
				this.description = description;
			}

			/**
			 * <p>
			 * Build the item
			 * </p>
			 * 
			 * @return the built item
			 */
			public Argument build()
			{
				return new Argument(name, description, this.isArray, this.type);
			}

			/**
			 * <p>
			 * get name of the option
			 * </p>
			 * 
			 * @return Returns the name.
			 */
			public final String name()
			{
				return name;
			}

			/**
			 * <p>
			 * get description of the option
			 * </p>
			 * 
			 * @return Returns the description.
			 */
			public Translatable description()
			{
				return description;
			}

			public Builder isArray(final boolean isArray)
			{
				this.isArray = isArray;
				return this;
			}

			public boolean isArray()
			{
				return isArray;
			}

			public Builder isSecure(final boolean isSecure)
			{
				this.isSecure = isSecure;
				return this;
			}

			public boolean isSecure()
			{
				return isSecure;
			}

			public Builder type(final Type type)
			{
				// ensure not null.
				this.type = null != type ? type : Type.STRING;
				return this;
			}

			public Type type()
			{
				return this.type;
			}

			private final String name;
			private final Translatable description;

			private boolean isArray = false;
			private boolean isSecure = false;
			private Type type = Type.STRING;

		}

		/**
		 * <p>
		 * Defines list of the argument type. A type may override validate to check the value.
		 * </p>
		 */
		public static enum Type
		{
			BOOLEAN {
				@Override
				public ValidateRespond validate(final String value)
				{
					return Validator.isValidBoolean(value);
				}
			},

			INTEGER {
				@Override
				public ValidateRespond validate(final String value)
				{
					return Validator.isValidInt(value);
				}
			},

			DIRECTORY {
				@Override
				public ValidateRespond validate(final String value)
				{
					return Validator.isValidDirectory(value);
				}
			},

			FILE {
				@Override
				public ValidateRespond validate(final String value)
				{
					return Validator.isValidFile(value);
				}
			},

			CONTEXT_PATH {
				@Override
				public ValidateRespond validate(final String value)
				{
					return Validator.isValidContextPath(value);
				}
			},

			STRING,

			URI {
				@Override
				public ValidateRespond validate(final String value)
				{
					return Validator.isValidURI(value);
				}
			},
			
			URL {
				@Override
				public ValidateRespond validate(final String value)
				{
					return Validator.isValidURL(value);
				}
			},

			DB_URL,

			DB_POOL {
				@Override
				public ValidateRespond validate(final String value)
				{
					return Validator.isValidDBPool(value);
				}
			},

			GATEWAY_MODE {
				@Override
				public ValidateRespond validate(final String value)
				{
					return Validator.isValidGatewayMode(value);
				}
			},

			OCID {
        @Override
        public ValidateRespond validate(final String value)
        {
          return Validator.isValidDbToolsConnOcid(value);
        }
      },

      GRAPHQL_CONFIGURATION_LEVEL {
        @Override
        public ValidateRespond validate(final String value)
        {
          return Validator.isValidGraphQLConfigurationLevel(value);
        }
      };

			/**
			 * This is the default used by STRING and DB_URL, which do not override it. The other
			 * constants replace it with their own check.
			 */
			public ValidateRespond validate(final String value)
			{
				return Validator.isValidString(value);
			};
		}

		private final boolean isArray;
		private final Type type;
	}

	/**
	 * <p>
	 * An exception occured when a sub-command is added after an array argument.
	 * </p>
	 */
	public static class ArrayArgumentWithSubCommandsNotAllowedException extends IllegalStateException
	{
		private static final long serialVersionUID = -5808424821394792353L;
	}

	/**
	 * <p>
	 * Callback function
	 * </p>
	 */
	@FunctionalInterface
	public interface Callback extends Function<Request, ExitStatus>
	{
		public int execute(final Request request) throws Exception;

		@Override
		default ExitStatus apply(final Request commandLine)
		{
			try
			{
				// Any Exception from execute becomes an ERROR_STATUS result that carries the
				// exception. Errors that are not Exceptions still propagate.
				final int status = execute(commandLine);
				return ExitStatus.of(commandLine, status);
			}
			catch (final Exception t)
			{
				return ExitStatus.of(commandLine, t);
			}
		}
	}

	/**
	 * <p>
	 * Exception raised when the command line has an error.
	 * </p>
	 */
	public static abstract class CommandLineException extends TranslatableExceptionBase
	{

		private static final long serialVersionUID = -2945731702033223112L;

		protected CommandLineException(final Translatable message)
		{
			this(message, null);
		}

		protected CommandLineException(final Translatable message, final Throwable cause)
		{
			super(message, cause);
		}

	}

	/**
	 * <p>
	 * CommandPath contains the command path line.
	 * </p>
	 */
	public static class CommandPath extends CharSequenceMixin
	{

		/**
		 * Iterable over the ancestors command paths.
		 */
		public Iterable<CommandPath> ancestors()
		{
			final List<CommandPath> ancestors = new ArrayList<>();
			final Iterator<String> iter = this.elements.iterator();
			CommandPath commandPath = null;
			while (iter.hasNext())
			{
				final String element = iter.next();
				// This builds each prefix in turn. For "ords config set" it yields "ords", "ords
				// config", "ords config set", so the last entry is this path itself.
				final CommandPath path = commandPath == null ? of(element) : commandPath.child(element);
				ancestors.add(path);
				commandPath = path;
			}

			return ancestors;
		}

		public CommandPath child(final List<String> commandPath)
		{
			final List<String> elements = new ArrayList<>(this.elements);
			elements.addAll(commandPath);

			return new CommandPath(elements);
		}

		public CommandPath child(final String... commandPath)
		{
			return child(Arrays.asList(commandPath));
		}

		public CommandPath parent()
		{
			if (elements.isEmpty())
			{
				return null;
			}

			// The parent of a one-element path is the empty path, and the parent of the empty path
			// is null.
			return new CommandPath(elements.subList(0, elements.size() - 1));
		}

		public static CommandPath of(final String... baseCommand)
		{
			return new CommandPath(Arrays.asList(baseCommand));
		}

		private CommandPath(final List<String> commandPath)
		{
			super(String.join(" ", commandPath));
			// The elements are copied, so later changes to the caller's list do not alter this
			// path or its text. The text is the elements joined by single spaces.
			this.elements = Collections.unmodifiableList(new ArrayList<>(commandPath));
		}

		private final List<String> elements;
		private static final long serialVersionUID = -3051041120627559087L;
	}

	/**
	 * <p>
	 * Defines helper class designed to help creating a command line definition
	 * </p>
	 *
	 */
	public static class Definition
	{

		Definition(final Definition parent, final String name, final Translatable description)
		{
			this.parent = parent;
			// The root path is empty. Each nested definition extends its parent's path with its
			// own name, and the root's name itself is never added.
			this.path = parent == null ? CommandPath.of() : parent.path.child(name);
			this.name = name;
			this.description = description;
			this.options = new TreeMap<>();
			this.arguments = new ArrayList<>();
			this.commands = new TreeMap<>();
		}

		/**
		 * <p>
		 * Ensure the builder can continue.
		 * </p>
		 *
		 * @param argumentBuilder
		 *          new argument builder
		 * @return this definition
		 */
		public Definition argument(final Argument.Builder argumentBuilder)
		{
			return argument(null != argumentBuilder ? argumentBuilder.build() : null);
		}

		/**
		 * <p>
		 * Ensure the builder can continue.
		 * </p>
		 *
		 * @param argument
		 * @return this
		 */
		public Definition argument(final Argument argument)
		{
			// add only if there are no existing errors:
			if (null != argument)
			{
				// Only the last argument may be an array. Adding any argument after an array
				// argument throws, and the rejected argument is not stored.
				if (null != this.lastArgument && this.lastArgument.isArray)
				{
					// only last can be marked as array
					throw new MultipleArrayArgumentsNotAllowedException();
				}

				this.lastArgument = argument;
				this.arguments.add(argument);
			}

			return this;
		}

		public CommandLineInterface build()
		{
			// Build takes a snapshot. Changes made to this definition afterwards do not reach the
			// returned interface.
			return new CommandLineInterface(name, path, description, options.values(), arguments, commands.values());
		}

		public Definition command(final CommandLineInterface command)
		{
			// Subcommands cannot follow an array argument. Once an array argument is added, every
			// later command() call throws.
			if (null != this.lastArgument && this.lastArgument.isArray)
			{
				// only last can be marked as array
				throw new ArrayArgumentWithSubCommandsNotAllowedException();
			}

			// Commands are keyed by name in a sorted map, so help lists them alphabetically. The
			// first command added under a name wins, and later ones are ignored.
			this.commands.putIfAbsent(command.name(), command);
			return this;
		}

		public Definition command(final Definition command)
		{
			return command(command.build());
		}

		public Definition endCommand()
		{
			if (null == this.parent)
			{
				throw new IllegalStateException("Can only define sub-commands"); //$NON-NLS-1$
			}

			// The subcommand is built and registered in the parent at this point, so it must be
			// complete before endCommand is called.
			this.parent.command(this);
			return this.parent;
		}

		/**
		 * <p>
		 * Ensure the builder can continue.
		 * </p>
		 *
		 * @param supported
		 *          true to add the help option, false to remove it.
		 * @return this
		 */
		public Definition helpOption(final boolean supported)
		{
			if (supported && !this.options.containsKey(HELP_OPTION_NAME))
			{
				return option(Option.builder(HELP_OPTION_NAME, CommandMessages.from("HELP_OPTION")) //$NON-NLS-1$
					.abbrev(HELP_OPTION_ABBR));
			}

			this.options.remove(HELP_OPTION_NAME);
			return this;
		}

		/**
		 * <p>
		 * Ensure the builder can continue.
		 * </p>
		 *
		 * @param optionBuilder
		 *          new option builder.
		 * @return this
		 */
		public Definition option(final Option.Builder optionBuilder)
		{
			return option(null != optionBuilder ? optionBuilder.build() : null);
		}

		/**
		 * <p>
		 * Ensure the builder can continue.
		 * </p>
		 *
		 * @param option
		 * @return this
		 */
		public Definition option(final Option option)
		{
			// add only if there are no existing errors:
			if (null != option)
			{
				// As with commands, options are sorted by name and a duplicate name keeps the
				// first option.
				this.options.putIfAbsent(option.name(), option);
			}

			return this;
		}

		public Definition startCommand(final String name, final Translatable description)
		{
			// Every subcommand starts with its own --help/-h option.
			return new Definition(this, name, description).helpOption(true);
		}

		private final Map<String, Option> options;
		private final CommandPath path;
		private final String name;
		private final Translatable description;
		private final List<Argument> arguments;
		private final Map<String, CommandLineInterface> commands;
		private final Definition parent;
		private Argument lastArgument;

	}

	/**
	 * <p>
	 * Defines an <em>execute</em> method.
	 * </p>
	 *
	 */
	public interface Executable
	{

		/**
		 * <p>
		 * Calls {@link #execute(Log, SystemState, Iterable)} with <em>{@code system.args}</em>
		 * </p>
		 *
		 * @param log
		 *          This is where you need to send log messages
		 * @param system
		 *          a state holder
		 * @return {@link ExitStatus}
		 */
		public default ExitStatus execute(final Log log, final SystemState system)
		{
			return execute(log, system, system.args());
		}

		/**
		 * <p>
		 * Run the current {@link Executable} with arguments from commane line
		 * </p>
		 *
		 * @param log
		 *          This is where you need to send log messages
		 * @param system
		 *          a state holder
		 * @param args
		 *          Arguments from command line
		 * @return {@link ExitStatus}
		 */
		public ExitStatus execute(final Log log, final SystemState system, final Iterable<String> args);

		/**
		 * <p>
		 * Calls {@link #execute(Log, SystemState, Iterable)} with immutable {@link List}.
		 * </p>
		 *
		 * @param log
		 *          This is where you need to send log messages
		 * @param system
		 *          a state holder
		 * @param args
		 *          array
		 * @return {@link ExitStatus}
		 */
		public default ExitStatus execute(final Log log, final SystemState system, final String... args)
		{
			return execute(log, system, Collections.unmodifiableList(Arrays.asList(args)));
		}

	}

	/**
	 * <p>
	 * Holds the execution status
	 * </p>
	 *
	 */
	public static class ExitStatus
	{
		/**
		 * <p>
		 * Two possible states: <strong>OK</strong> or <strong>ERROR</strong>
		 * </p>
		 */
		public static final int ERROR_STATUS = 1;
		public static final int OK = 0;

		public Optional<Exception> error()
		{
			return Optional.ofNullable(error);
		}

		public boolean isOk()
		{
			return status == OK;
		}

		public Request request()
		{
			return request;
		}

		/**
		 * <p>
		 * A {@link ExitStatus} should always hold an exit status
		 * </p>
		 *
		 * @return {@link ExitStatus}
		 */
		public int status()
		{
			return status;
		}

		@SuppressWarnings("nls")
		@Override
		public String toString()
		{
			final StringBuilder builder = new StringBuilder();
			builder.append("ExitStatus [");
			builder.append("status=");
			builder.append(status);
			if (null != error)
			{
				builder.append(", error=");
				builder.append(error);
			}
			builder.append("]");

			return builder.toString();
		}

		/**
		 * When an error is present it is thrown instead of returning the status. RuntimeExceptions
		 * are rethrown as they are, and checked exceptions are converted to unchecked ones.
		 */
		public int yield() throws RuntimeException
		{
			if (null == error)
			{
				return status;
			}

			if (error instanceof RuntimeException)
			{
				throw (RuntimeException) error;
			}

			throw asUncheckedException(error);
		}

		public static ExitStatus of(final Request request, final Exception error)
		{
			return of(request, ERROR_STATUS, error);
		}

		public static ExitStatus of(final Request request, final int status)
		{
			return of(request, status, null);
		}

		public static ExitStatus of(final Request request, final int status, final Exception error)
		{
			// A status always belongs to a request; a null request throws NullPointerException
			// here.
			Objects.requireNonNull(request);
			return new ExitStatus(request, status, error);
		}

		public static ExitStatus ok(final Request request)
		{
			return of(request, OK);
		}

		private ExitStatus(final Request request, final int status, final Exception error)
		{
			Objects.requireNonNull(request);
			this.request = request;
			this.status = status;
			this.error = error;
		}

		private final Exception error;
		private final Request request;
		private final int status;
	}

	/**
	 * <p>
	 * Helper class to run a specific {@link CommandLineInterface} instance
	 * </p>
	 *
	 */
	public static class Instance implements Executable
	{

		public Executable command(final List<String> commandPath)
		{
			final CommandPath baseCommand = this.baseCommand.child(commandPath);
			final CommandLineInterface cli = find(commandPath);
			return executable(cli, baseCommand);
		}

		public Executable command(final String... commandPath)
		{
			return command(Arrays.asList(commandPath));
		}

		@Override
		public ExitStatus execute(final Log log, final SystemState system, final Iterable<String> args)
		{
			final Executable exec = executable(this.cli, this.baseCommand);
			return exec.execute(log, system, args);
		}

		public Binder onInvoke(final String... commandPath)
		{
			return new Binder(commandPath);
		}

		public String shell(final String... commandPath)
		{
			return this.baseCommand.child(commandPath).toString();
		}

		@Override
		public String toString()
		{
			return this.cli.help(Locale.ENGLISH, this.baseCommand);
		}

		private Instance(final CommandLineInterface cli, final ShellCommand shell)
		{
			this.cli = cli;
			// The whole rendered shell text becomes one path element, even if it contains spaces.
			// next() and command() depend on the shell being exactly element 0.
			this.baseCommand = CommandPath.of(shell.toString());
			this.callbacks = new LinkedHashMap<>();
		}

		private Executable executable(final CommandLineInterface cli, final CommandPath baseCommand)
		{
			Objects.requireNonNull(cli);
			Objects.requireNonNull(baseCommand);
			// Callbacks are keyed by the full path, including the shell element. A path with
			// nothing bound gets a null callback, and running it prints usage.
			final Function<Request, ExitStatus> callback = this.callbacks.get(baseCommand);
			return new ExecutableCommand(cli, baseCommand, callback);
		}

		private CommandLineInterface find(final Iterable<String> commandPath)
		{
			CommandLineInterface current = this.cli;
			CommandPath path = this.baseCommand;
			final Iterator<String> iter = commandPath.iterator();
			// An empty path returns the root interface. Each step searches only the direct
			// subcommands of the previous match, by exact name.
			while (null != current && iter.hasNext())
			{
				final String command = iter.next();
				final CommandPath unknown = path = path.child(command);
				current = current.commands.stream()
					.filter(c -> c.name().equals(command))
					.findFirst()
					.orElseThrow(() -> new UnknownCommandException(unknown));
			}

			return current;
		}

		private final CommandPath baseCommand;
		private final Map<CommandPath, Function<Request, ExitStatus>> callbacks;
		private final CommandLineInterface cli;

		public class Binder
		{

			/**
			 * Every ancestor of the bound path, including the path itself, gets a forwarding
			 * callback that just calls next(). This lets intermediate commands pass the remaining
			 * tokens down. putIfAbsent keeps any callback already bound to an ancestor, and the
			 * final put replaces a default that an earlier binding of a descendant installed.
			 * Registration order between parent and child therefore does not matter.
			 */
			public Instance call(final Function<Request, ExitStatus> callback)
			{
				// define default callback for ancestors:
				for(final CommandPath ancestor : this.baseCommand.ancestors())
				{
					// for test.sql test
					// main
					//		test
					//			sql
					//			plsql
					//		connect
					
					// help queries process.
					// if there is a function it will override
					// test is default for test.sql and test plsql keeps going.
					// how ever
					// test.sql can be called like "test.sql --help" xyz
					// if is is not here it will complain.
					Instance.this.callbacks.putIfAbsent(ancestor, this::defaultCallback);
				}
				
				// override for the correct path:
				Instance.this.callbacks.put(this.baseCommand, callback);
				return Instance.this;
			}

			private ExitStatus defaultCallback(final Request request)
			{
				return request.next();
			}

			private Binder(final String[] commandPath)
			{
				this.baseCommand = Instance.this.baseCommand.child(commandPath);
			}

			private final CommandPath baseCommand;
		}

		private final class ExecutableCommand implements Executable
		{

			private ExecutableCommand(final CommandLineInterface cli, final CommandPath baseCommand,
					final Function<Request, ExitStatus> callback)
			{
				Objects.requireNonNull(cli);
				Objects.requireNonNull(baseCommand);
				this.callback = callback;
				this.cli = cli;
				this.baseCommand = baseCommand;
			}

			@Override
			public ExitStatus execute(final Log log, final SystemState system, final Iterable<String> args)
			{
				final List<String> argsCopy = immutable(args);
				final Request request = new Request(log, system, Instance.this, this.cli, this.baseCommand, argsCopy);
				if (null == this.callback)
				{
					// A command without a bound callback prints its help and still reports OK.
					return request.usage();
				}

				return this.callback.apply(request);
			}

			private final CommandPath baseCommand;
			private final Function<Request, ExitStatus> callback;
			private final CommandLineInterface cli;
		}

	}

	/**
	 * <p>
	 * An {@link Argument} was not defined but a path argument is required.
	 * </p>
	 *
	 */
	public static class MissingArgumentException extends CommandLineException
	{

		private static final long serialVersionUID = 8739293133238906104L;

		MissingArgumentException(final CommandPath baseCommand, final String argument)
		{
			super(CommandMessages.from("COMMAND_LINE_MISSING_ARGUMENT", //$NON-NLS-1$
					argument));
		}
	}

	/**
	 * <p>
	 * An {@link Option} that requires an argument was given without its value.
	 * </p>
	 *
	 */
	public static class MissingOptionArgumentException extends CommandLineException
	{

		private static final long serialVersionUID = 1457901603545528013L;

		protected MissingOptionArgumentException(final CommandPath command, final String optionName)
		{
			super(CommandMessages.from("COMMAND_LINE_MISSING_OPTION_ARGUMENT", optionName)); //$NON-NLS-1$
		}
	}

	/**
	 * <p>
	 * An {@link Argument} can only be marked as an array on the last argument.
	 * </p>
	 *
	 */
	public static class MultipleArrayArgumentsNotAllowedException extends IllegalStateException
	{
		private static final long serialVersionUID = 3686163857849270890L;
	}

	/**
	 * <p>
	 * Defines the {@link CommandLineInterface} options
	 * </p>
	 *
	 */
	public static final class Option extends Describable
	{
		

		/**
		 * <p>
		 * Starts a builder
		 * </p>
		 *
		 * @param name
		 *          of the option
		 * @return {@link Builder}
		 */
		public static Builder builder(final String name, final Translatable description)
		{
			return new Builder(name, description);
		}
		

		/**
		 * <p>
		 * Starts a builder with the the required argument
		 * </p>
		 *
		 * @param name
		 *          of the option
		 * @param argument
		 *          of the option
		 * @return {@link Builder}
		 */
		public static Builder builder(final String name, Translatable description, final Argument argument)
		{
			return (new Builder(name, description)).argument(argument);
		}

		/**
		 * <p>
		 * Modifies this built option
		 * </p>
		 *
		 * @param option
		 *          the option to copy
		 * @return {@link Builder}
		 */
		public static Builder builder(final Option option)
		{
			// The copy keeps the name, description, abbreviation and argument of the given option.
			return builder(option.name(), option.description()).abbrev(option.abbrev)
				// when creating from existing we don't want to change the argument.
				.argument(option.argument);
		}

		/**
		 * <p>
		 * See {@link #builder(Option)}
		 * </p>
		 *
		 * @param option
		 * @return {@link Builder}
		 */
		public Builder modify(final Option option)
		{
			return builder(option);
		}

		/**
		 * <p>
		 * The option abbreviation.
		 * </p>
		 *
		 * @return String
		 */
		public String abbrev()
		{
			return abbrev;
		}

		public boolean matches(final String name)
		{
			if (null != name)
			{
				return name.equals(name()) || name.equals(abbrev());
			}

			// For a null name, only an option whose own name is also null matches. The
			// abbreviation is not considered.
			return name == name();
		}

		public boolean hasArgument()
		{
			return argument != null;
		}

		@SuppressWarnings("nls")
		@Override
		public String toString()
		{
			final StringBuilder builder = new StringBuilder();
			builder.append("Option [name()=");
			builder.append(name());
			builder.append(", abbrev=");
			builder.append(this.abbrev);
			builder.append(", argument=");
			builder.append(this.argument);
			builder.append("]");
			return builder.toString();
		}

		public Argument argument()
		{
			return argument;
		}

		private Option(final String name, final Translatable description, final String abbrev, final Argument argument)
		{
			super(name, description);
			this.abbrev = abbrev;
			this.argument = argument;
		}

		private final String abbrev;
		private final Argument argument;

		/**
		 * <p>
		 * Builder class to create an {@link Option}
		 * </p>
		 *
		 */
		public final static class Builder
		{
			public Option build()
			{
				return new Option(this.name, this.description, this.abbrev, this.argument);
			}

			public String name()
			{
				return this.name;
			}
			
			public Translatable description()
			{
				return this.description;
			}

			/**
			 * <p>
			 * Define an abbreviaton, usually 1 character.
			 * </p>
			 *
			 * @param abbrev
			 *          of this option
			 * @return {@link Builder}
			 */
			public Builder abbrev(final String abbrev)
			{
				this.abbrev = abbrev;
				return this;
			}

			public String abbrev()
			{
				return this.abbrev;
			}

			/**
			 * <p>
			 * Defines a required argument. This command should only be used once else it will <em>override</em> the existing argument.
			 * </p>
			 *
			 * @param argumentBuilder
			 *          Argument builder
			 * @return {@link Builder}
			 */
			public Builder argument(final Argument.Builder argumentBuilder)
			{
				return argument(null != argumentBuilder ? argumentBuilder.build() : null);
			}

			/**
			 * <p>
			 * Defines a required argument. This command should only be used once else it will <em>override</em> the existing argument.
			 * </p>
			 *
			 * @param argument
			 *          Argument
			 * @return {@link Builder}
			 */
			public Builder argument(final Argument argument)
			{
				this.argument = argument;
				return this;
			}

			Builder(final String name, final Translatable description)
			{
				this.name = name;
				this.description = description;
				this.abbrev = null;
				this.argument = null;
			}

			private final String name;
			private final Translatable description;
			private String abbrev;
			private Argument argument;
		}

	}

	/**
	 * <p>
	 * Holds the parsed line from the system
	 * </p>
	 *
	 * <p>
	 * For a given command line, the arguments are defined as follows:</p>
	 *
	 * <pre>
	 *
	 * [{@code options}] [{@link Argument}] [{@link CommandLineInterface}]
	 * </pre>
	 *
	 * where:
	 * <ul>
	 * <li>{@code options} can only be of the following format:
	 * <ul>
	 * <li>{@value #OPTION_HYPHEN_PREFIX} <strong>{@link Option#abbrev()}</strong>]</li>
	 * <li>{@value #OPTION_DOUBLE_HYPHENS_PREFIX}<strong>{@link Option#name()}</strong></li>
	 * </ul>
	 * </li>
	 * <li>{@code argument} contains any other arguments which will be saved in the {@link #arguments()} method</li>
	 * <li>{@code command} contains any subsequent commands which will eventually be handled by the {@link #next()} method</li>
	 * </ul>
	 *
	 */
	public static class Request
	{
		/**
		 * <p>
		 * Return the list of argument, most appropriately {@link #argument(String)}
		 * </p>
		 *
		 * @return Returns the arguments.
		 */
		public List<String> args()
		{
			return args;
		}

		/**
		 * <p>
		 * Argument is an unamed argument
		 * </p>
		 *
		 * @param name
		 *          name of the argument
		 * @return {@link Request.Value}
		 */
		public Value argument(final String name)
		{
			return new Value(arguments.get(name));
		}

		/**
		 * <p>
		 * Get all the options
		 * </p>
		 *
		 * @return Map with options name as key.
		 *
		 */
		public Map<String, String> options()
		{
			return options;
		}

		/**
		 * <p>
		 * Return the command being called
		 * </p>
		 *
		 * @return Returns the command.
		 */
		public CommandLineInterface command()
		{
			return this.command;
		}

		/**
		 * <p>
		 * Any {@link Throwable} exception is thrown here
		 * </p>
		 *
		 * @param e
		 *          the exception thrown
		 * @return {@link ExitStatus}
		 */
		public ExitStatus error(final Exception e)
		{
			return ExitStatus.of(this, e);
		}

		/**
		 * The option <code>--help</code> should not be handled further then at this level.
		 *
		 * @return true if the help option is present.
		 */
		public boolean isHelpOptionPresent()
		{
			// Both spellings are checked because options are stored under whichever form was
			// typed.
			return option(HELP_OPTION_NAME).isPresent() || option(CommandLineInterface.HELP_OPTION_ABBR).isPresent();
		}

		/**
		 * <p>
		 * Send log messages
		 * </p>
		 *
		 * @return {@link Log}
		 */
		public Log log()
		{
			return log;
		}

		/**
		 * <p>
		 * This is called when an {@link Argument} is expected but is not present.
		 * </p>
		 *
		 * @param name
		 *          of the argument
		 * @return {@link ExitStatus}
		 */
		public ExitStatus missingArgument(final String name)
		{
			try
			{
				// The failure is turned into an error status rather than propagated to the caller.
				throw new MissingArgumentException(this.baseCommand, name);
			}
			catch (final MissingArgumentException e)
			{
				return error(e);
			}
		}

		/**
		 * <p>
		 * This triggers the next command from the and builds the next
		 * </p>
		 *
		 * @return {@link ExitStatus}
		 */
		public ExitStatus next()
		{
			// we only pick up the first element
			if (this.remainingArguments.size() > 0)
			{
				// Only the first remaining token is taken as a subcommand name. The tokens after
				// it become that subcommand's arguments and are parsed again by a new Request.
				final String command = this.remainingArguments.get(0);

				final CommandPath commandPath = this.baseCommand.child(command);
				// The first path element is the shell text, so it is dropped to get a path
				// relative to the root interface. For example, base ["ords", "config"] plus "set"
				// is looked up as ["config", "set"]. An unknown name throws
				// UnknownCommandException instead of returning an error status.
				final Executable exec = this.instance.command(commandPath.elements.subList(1, commandPath.elements.size()));

				// get the remaining args
				final List<String> args = this.remainingArguments.subList(1, this.remainingArguments.size());

				return exec.execute(this.log, this.system, args);
			}

			// otherwise all is ok:
			return ExitStatus.ok(this);
		}

		/**
		 * <p>
		 * This is called with command that requires subcommand be present
		 * </p>
		 *
		 * @return {@link ExitStatus}
		 */
		public ExitStatus ok()
		{
			return ExitStatus.ok(this);
		}

		/**
		 * <p>
		 * A value passed by an {@link Option} or an {@link Argument}.
		 * </p>
		 *
		 * @param name
		 *          of the option
		 * @return {@link Value} of the option
		 */
		public Value option(final String name)
		{
			return new Value(options.get(name));
		}

		/**
		 * <p>
		 * Output stream <strong>not child</strong> of this {@link Request} naturally
		 * </p>
		 *
		 * @return {@link PrintTrait}
		 */
		public PrintTrait out()
		{
			return this.system.console();
		}

		/**
		 * <p>
		 * Convenient method to always print to {@link Request#out()} with no exception (error are dealt) Calls {@link Request#out()}.
		 * </p>
		 *
		 * @param text
		 */
		public void print(final String text)
		{
			try
			{
				out().print(text);
			}
			catch (final IOException e)
			{
				// Write failures are only logged at fine level, so a failed print never interrupts
				// the command.
				log().fine(e);
			}
		}

		public String shell(final String... commandPath)
		{
			return this.instance.shell(commandPath);
		}

		/**
		 * Session system variables.
		 *
		 * @return return state
		 */
		public SystemState system()
		{
			return this.system;
		}

		@SuppressWarnings("nls")
		@Override
		public String toString()
		{
			final StringBuilder builder = new StringBuilder();
			builder.append("CommandLine [");
			builder.append("baseCommand=");
			builder.append(this.baseCommand);
			builder.append(", options=");
			builder.append(this.options);
			builder.append(", arguments=");
			builder.append(this.arguments);
			builder.append("]");

			return builder.toString();
		}

		public UnknownCommandException unknown(final String command)
		{
			final CommandPath unknown = this.baseCommand.child(command);
			return new UnknownCommandException(unknown);
		}

		public void checkArgsIsEmpty()
		{
			if (null != args() && !args().isEmpty())
			{
				// The message carries the whole list rendering, for example "[a, b]" appended to
				// this command's path.
				throw unknown(args().toString());
			}
		}

		/**
		 * check for unknown options in arguments, i.e. those that start with '-'
		 */
		public void checkArgsContainsOptions()
		{
			if (null != args() && !args().isEmpty())
			{
				for (final String arg : args())
				{
					// This catches option-like tokens that the parser kept as positionals because
					// they came after the first positional.
					if (arg.startsWith(OPTION_DOUBLE_HYPHENS_PREFIX) || arg.startsWith(OPTION_HYPHEN_PREFIX))
					{
						throw new UnknownOptionException(this.baseCommand, arg);
					}
				}
			}
		}

		/**
		 * Prints the help of the current command.
		 *
		 * @return {@link ExitStatus}
		 */
		public ExitStatus usage()
		{
			// Unlike Instance.toString(), which is fixed to English, this uses the default locale.
			final String help = this.command.help(Locale.getDefault(), this.instance.shell());
			print(help);

			return ok();
		}

		Request using(final Log log)
		{
			// This reuses the already parsed state without parsing again and only swaps the log.
			// The public constructor it calls does no null checks.
			return new Request(log, this.system, this.instance, this.command, this.baseCommand, this.args, this.arguments, this.options,
					this.remainingArguments);
		}

		Request(final Log log, final SystemState system, final Instance instance, final CommandLineInterface command, final CommandPath baseCommand,
				final List<String> args)
		{
			Objects.requireNonNull(log);
			Objects.requireNonNull(system);
			Objects.requireNonNull(instance);
			Objects.requireNonNull(command);
			Objects.requireNonNull(baseCommand);
			Objects.requireNonNull(args);

			this.log = log;
			this.system = system;
			this.instance = instance;
			this.command = command;
			this.baseCommand = baseCommand;

			// remove options from list:
			final List<String> withoutOptions = new ArrayList<>();
			final Map<String, String> options = new LinkedHashMap<>();
			final Map<String, String> arguments = new LinkedHashMap<>();

			// true if no longer fetching for options:
			boolean finishedOptions = false;
			// Tokens are scanned in one pass, and options are recognised only before the first
			// positional token. After that, everything is positional, including tokens that start
			// with "-". For example, ["--force", "-h", "db", "--port"] gives options {force=true,
			// h=true} and positionals ["db", "--port"].
			for (int i = 0; i < args.size(); i++)
			{
				final String arg = args.get(i);

				// Options have to be defined first
				if (!finishedOptions && (arg.startsWith(OPTION_DOUBLE_HYPHENS_PREFIX) || arg.startsWith(OPTION_HYPHEN_PREFIX)))
				{
					String optionName = null;
					if (arg.startsWith(OPTION_DOUBLE_HYPHENS_PREFIX))
					{
						if (isShortCommandOption(arg))
						{
							throw new InvalidLongOptionException(baseCommand, arg);
						}

						optionName = arg.substring(OPTION_DOUBLE_HYPHENS_PREFIX.length());
					}
					else
					{
						// A single-hyphen token must be exactly one hyphen followed by one ASCII
						// letter. "-h" is accepted; "-hv", "-1" and a lone "-" all throw here.
						if (!isShortCommandOption(arg))
						{
							// it has single hyphen:
							throw new InvalidShortOptionException(baseCommand, arg);
						}

						optionName = arg.substring(OPTION_HYPHEN_PREFIX.length());
					}

					// The lookup accepts either the long name or the abbreviation. The map key is
					// the spelling the user typed, so "-h" is stored under "h" and "--help" under
					// "help".
					final Option option = command.option(optionName);
					if (null == option)
					{
						throw new UnknownOptionException(baseCommand, arg);
					}

					// prevent multiple options:
					if (options.containsKey(optionName))
					{
						// Only a second occurrence of the same spelling is caught here. "--help
						// -h" stores two different keys and is accepted.
						throw new MultipleOptionException(baseCommand, arg);
					}

					// do we have an argument:
					if (option.hasArgument())
					{
						// peek next and fetch it
						if (i >= args.size() - 1)
						{
							// This is reached when an option that takes a value is the last token.
							// Otherwise the next token is taken verbatim as the value, even if it
							// starts with "-". So ["--port", "-1"] validates "-1" against the
							// argument's type instead of treating it as an option.
							throw new MissingOptionArgumentException(baseCommand, optionName);
						}

						// fetch next argument:
						i++;
						final String value = args.get(i);
						// check if the value is valid
						final ValidateRespond resp = option.argument.type.validate(value);
						
						// throw exception if not valid.
						if (!resp.isValid())
						{
							throw new InvalidOptionValueException(baseCommand, optionName, value, resp.getMessage());
						}

						options.put(optionName, value);
					}
					else
					{
						// single option:
						options.put(optionName, Boolean.TRUE.toString());
					}
				}
				else
				{
					// no more options from now on:
					finishedOptions = true;

					withoutOptions.add(arg);
				}
			}

			// Flag options without an argument are stored as the text "true", so
			// Value.as(Boolean.class) reads them as TRUE. The options field must be assigned
			// before isHelpOptionPresent() is called just below, because that method reads it.
			this.options = Collections.unmodifiableMap(options);

			// Extract arguments
			int argumentIndex = 0;
			// if we have an help don't handle the arguments:
			if (!isHelpOptionPresent())
			{
				// Positionals are bound to declared arguments by position only. Missing ones are
				// simply absent, and extra ones stay in remainingArguments for next(). An array
				// argument still binds a single token. With declared [a, b]: tokens [x] give a=x
				// and nothing remaining; tokens [x, y, z] give a=x, b=y and [z] remaining. When
				// help is requested, nothing is bound, so every positional remains and "cmd --help
				// sub" dispatches the help to sub.
				for (; argumentIndex < command.arguments().size(); argumentIndex++)
				{
					final Argument argument = command.arguments().get(argumentIndex);

					if (argumentIndex >= withoutOptions.size())
					{
						break;
					}

					final String value = withoutOptions.get(argumentIndex);
					arguments.put(argument.name(), value);
				}
			}

			// This is a view over withoutOptions. The same list is also exposed through args(), so
			// neither may be changed after construction.
			this.remainingArguments = withoutOptions.subList(argumentIndex, withoutOptions.size());
			this.arguments = arguments;
			this.args = Collections.unmodifiableList(withoutOptions);
		}

		/**
		 * Helper class to convert a {@link CommandLineInterface} value to other types.
		 *
		 *
		 */
		public class Value
		{

			/**
			 * Convert the value to a the desired type
			 *
			 * @param type
			 * @return the converted value
			 */
			public <T> T as(final Class<T> type)
			{
				// An absent value converts to FALSE for Boolean and to null for every other type.
				if (null == this.text)
				{
					if (Boolean.class == type)
					{
						return (T) Boolean.FALSE;
					}

					return null;
				}

				if (Path.class == type)
				{
					// Paths are resolved through the session's file system, not the default one.
					return (T) system.fileSystem()
						.getPath(this.text);
				}

				if (URI.class == type)
				{
					return (T) URIs.create(this.text);
				}

				final T value = PrimitiveTypes.valueOf(this.text, type);
				// Text that does not parse as a boolean reads as FALSE rather than null.
				if (Boolean.class == type && null == value)
				{
					return (T) Boolean.FALSE;
				}

				return value;
			}

			/**
			 * Convert the value to a the desired type
			 *
			 * @param type
			 * @return the converted value, if any
			 */
			public <T> Optional<T> asOptional(final Class<T> type)
			{
				return Optional.ofNullable(as(type));
			}

			public boolean isPresent()
			{
				return null != this.text;
			}

			public Value orElse(final String defaultValue)
			{
				if (null == this.text)
				{
					// This returns a new Value and leaves the original untouched.
					return new Value(defaultValue);
				}

				return this;
			}

			boolean enabled()
			{
				return isPresent() && Boolean.TRUE == as(Boolean.class);
			}

			Value(final String text)
			{
				this.text = text;
			}

			private final String text;

		}

		private boolean isShortCommandOption(final String arg)
		{
			// True only for exactly two characters, a hyphen followed by one ASCII letter. A "--"
			// prefix always fails, because its second character is a hyphen.
			if (null != arg && !arg.isEmpty() && arg.length() == 2 && OPTION_HYPHEN_PREFIX.charAt(0) == arg.charAt(0))
			{
				final String shortOption = arg.substring(OPTION_HYPHEN_PREFIX.length());
				final String regEx = "^[a-zA-Z]$"; //$NON-NLS-1$

				// short option is a single char:
				final boolean valid = shortOption.matches(regEx);
				return valid;
			}

			return false;
		}

		public Request(final Log log, final SystemState system, final Instance instance, final CommandLineInterface command, final CommandPath baseCommand,
				final List<String> args, final Map<String, String> arguments, final Map<String, String> options, final List<String> remainingArguments)
		{
			this.log = log;
			this.system = system;
			this.instance = instance;
			this.command = command;
			this.baseCommand = baseCommand;
			this.args = args;
			this.arguments = arguments;
			this.options = options;
			this.remainingArguments = remainingArguments;
		}

		private final List<String> args;
		private final Map<String, String> arguments;
		private final CommandPath baseCommand;
		private final CommandLineInterface command;

		private final Instance instance;
		private final Log log;
		private final Map<String, String> options;
		private final List<String> remainingArguments;
		private final SystemState system;

	}

	public static class UnknownCommandException extends CommandLineException
	{

		private static final long serialVersionUID = -6913356324316629621L;

		UnknownCommandException(final CommandPath command)
		{
			super(CommandMessages.from("COMMAND_LINE_UKNOWN_COMMAND", command, //$NON-NLS-1$
					command.parent(), HELP_OPTION_NAME));
		}

	}

	public static class UnknownOptionException extends CommandLineException
	{

		private static final long serialVersionUID = 6939112936343267606L;

		UnknownOptionException(final CommandPath command, final String option)
		{
			super(CommandMessages.from("COMMAND_LINE_UKNOWN_OPTION", option, command, //$NON-NLS-1$
					HELP_OPTION_NAME));
		}
	}

	public static class MultipleOptionException extends CommandLineException
	{

		private static final long serialVersionUID = 6939112936343267607L;

		MultipleOptionException(final CommandPath command, final String option)
		{
			super(CommandMessages.from("COMMAND_LINE_MULTIPLE_OPTION", option, command, HELP_OPTION_NAME));
		}

	}

	public static class InvalidOptionValueException extends CommandLineException
	{

		private static final long serialVersionUID = 6939112936343267608L;

		InvalidOptionValueException(final CommandPath command, final String option, String argument, String errmsg)
		{
			super(CommandMessages.from("COMMAND_LINE_INVALID_OPTION_ARGUMENT", option, argument, errmsg, command, HELP_OPTION_NAME));
		}

	}

	public static class InvalidShortOptionException extends CommandLineException
	{
		private static final long serialVersionUID = 6939112936343267606L;

		InvalidShortOptionException(final CommandPath command, final String option)
		{
			super(CommandMessages.from("COMMAND_LINE_SINGLE_HYPHEN_OPTION", option, command, //$NON-NLS-1$
					HELP_OPTION_NAME));
		}
	}

	public static class InvalidLongOptionException extends CommandLineException
	{
		private static final long serialVersionUID = 2982621135810969881L;

		InvalidLongOptionException(final CommandPath command, final String option)
		{
			super(CommandMessages.from("COMMAND_LINE_SINGLE_HYPHEN_OPTION", option, command, //$NON-NLS-1$
					HELP_OPTION_NAME));
		}
	}

	/**
	 * <p>
	 * Raised when the configuration is placed under the ORDS home.
	 * </p>
	 *
	 */
	public static class InvalidConfigurationUnderORDSHomeException extends CommandLineException
	{

		private static final long serialVersionUID = 2982621135810969882L;

		InvalidConfigurationUnderORDSHomeException()
		{
			super(CommandMessages.from("COMMAND_LINE_CONFIG_ORDS_HOME")); //$NON-NLS-1$
		}
	}

	interface DefinitionTrait
	{

		public abstract DefinitionTrait command(final CommandLineInterface command);

	}

	/**
	 * <p>
	 * Create a new builder.
	 * </p>
	 *
	 * @param description
	 *          of the command
	 * @return a command line
	 */
	public static Definition rootCommand(final Translatable description)
	{
		// The root has a null name and an empty path. help() uses the empty path to print the
		// top-level "COMMAND" hint.
		return new CommandLineInterface.Definition(null, null, description).helpOption(true);
	}

	/**
	 * <p>
	 * Returns an immutable list from an {@link Iterable}
	 * </p>
	 *
	 * @param items
	 *          to add
	 * @return immutable list
	 * @param <T>
	 *          any type
	 */
	private static final <T> List<T> immutable(final Iterable<T> items)
	{
		if (items instanceof Collection<?>)
		{
			// The items are copied, so later changes to the source collection do not show through
			// the returned list.
			return Collections.unmodifiableList(new ArrayList<>((Collection<T>) items));
		}

		final List<T> all = new ArrayList<>();
		Iterables.add(all, items);

		return Collections.unmodifiableList(all);
	}

	protected CommandLineInterface(final String name, final CommandPath path, final Translatable description, final Collection<Option> options,
			final Collection<Argument> arguments, final Collection<CommandLineInterface> commands)
	{
		super(name, description);
		this.path = path;
		this.options = immutable(options);
		this.arguments = immutable(arguments);
		this.commands = immutable(commands);
	}

	/**
	 * <p>
	 * Get arguments
	 * </p>
	 *
	 * @return Returns the arguments.
	 */
	public List<Argument> arguments()
	{
		return this.arguments;
	}

	/**
	 * <p>
	 * Get commands
	 * </p>
	 *
	 * @return Returns the commands.
	 */
	public List<CommandLineInterface> commands()
	{
		return this.commands;
	}

	public String help(final Locale locale, final CharSequence shellCommand)
	{
		final StringBuilder out = new StringBuilder();
		final FormattedLines formattedLines = new FormattedLines(out);
		final int pageWidth = 80;
		final int leftMargin = 8;
		// Descriptions start at column 33 and wrap within the remaining 47 of the 80 columns.
		final int descMargin = 33;

		describeLibraryExtension(locale, out);

		out.append("\n"); //$NON-NLS-1$
		out.append(CommandMessages.from("USAGE").toString(locale)); //$NON-NLS-1$
		out.append("\n  "); //$NON-NLS-1$
		out.append(shellCommand);
		if (!nullOrEmpty(this.path))
		{
			out.append(" ").append(this.path); //$NON-NLS-1$
		}

		final Collection<Option> options = options();
		final Collection<Argument> arguments = arguments();
		if (!nullOrEmpty(options))
		{
			out.append(" [OPTIONS]"); //$NON-NLS-1$
		}

		if (!nullOrEmpty(arguments))
		{
			for (final CommandLineInterface.Argument argument : arguments)
			{
				out.append(" <").append(argument.name()).append(">"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		final Collection<CommandLineInterface> commands = commands();

		if (!nullOrEmpty(commands))
		{
			out.append(" [COMMAND]"); //$NON-NLS-1$
		}

		out.append("\n\n"); //$NON-NLS-1$
		final String description = description().toString(locale);
		formattedLines.displaySplitLine(description);
		out.append("\n"); //$NON-NLS-1$

		if (!nullOrEmpty(options))
		{
			out.append(CommandMessages.getString("OPTIONS") + ":\n"); //$NON-NLS-1$

			for (final Option option : options)
			{
				final String formatteredOption = formatOption(option);

				// options are indented less since formatOption pads the abbreviation
				final int cursor = formattedLines.displayFormattedLine(formatteredOption, pageWidth, 2);

				formattedLines.displayFormattedLine(option.description().toString(locale), pageWidth - descMargin, descMargin, cursor);

				out.append("\n\n"); //$NON-NLS-1$
			}
		}

		if (!nullOrEmpty(arguments))
		{
			out.append(CommandMessages.getString("ARGUMENTS") + ":\n"); //$NON-NLS-1$

			for (final CommandLineInterface.Argument argument : arguments)
			{
				final String formatteredArgument = formatArgument(argument);

				final int cursor = formattedLines.displayFormattedLine(formatteredArgument, pageWidth, leftMargin);

				formattedLines.displayFormattedLine(argument.description().toString(locale), pageWidth - descMargin, descMargin, cursor);

				out.append("\n\n"); //$NON-NLS-1$
			}
		}

		if (!nullOrEmpty(commands))
		{
			out.append(CommandMessages.getString("COMMANDS") + ":\n"); //$NON-NLS-1$

			for (final CommandLineInterface command : commands)
			{
				final String formatteredCommand = formatCommand(command);

				final int cursor = formattedLines.displayFormattedLine(formatteredCommand, pageWidth, leftMargin);

				formattedLines.displayFormattedLine(command.description().toString(locale), pageWidth - descMargin, descMargin, cursor);

				out.append("\n\n"); //$NON-NLS-1$
			}
		}

		// Only the root, whose path is empty, prints the hint about getting help for a subcommand.
		if (nullOrEmpty(this.path))
		{
			out.append(CommandMessages.from("COMMAND_LINE_COMMAND_HELP", shellCommand, "COMMAND").toString(locale));
			out.append("\n\n");
			out.append(CommandMessages.from("COMMAND_LINE_COMMAND_HELP_EXAMPLE", shellCommand, "config").toString(locale));
		}

		out.append("\n");

		return out.toString();
	}

	private void describeLibraryExtension(Locale locale, StringBuilder out)
	{
		// check if a nested jar loader has been created.
		final ClassLoader cl = getClass().getClassLoader();

		// Extensions are listed only when this class was loaded by the nested jar loader and at
		// least one extension jar is present. Otherwise nothing is added to the help.
		if (cl instanceof NestedJarClassLoader)
		{
			final NestedJarClassLoader njc = (NestedJarClassLoader) cl;
			ExtensionLibraryClassLoader elcl = njc.extensionLibraryClassLoader();
			final URL[] extensionLibraryJars = elcl.getURLs();

			if (extensionLibraryJars.length > 0)
			{
				out.append(CommandMessages.from("EXTENSIONS_FOLDER").toString(locale));
				out.append("\n  ");
				out.append(elcl.extensionPath());

				out.append("\n\n");
				out.append(CommandMessages.from("EXTENSION_JARS").toString(locale));
				out.append("\n");

				for (final URL url : extensionLibraryJars)
				{
					out.append("  ");

					try
					{
						// Only each jar's file name is shown. A URL that cannot be turned into a
						// URI prints the exception message in its place.
						out.append(Path.of(url.toURI()).getFileName().toString());
					}
					catch (URISyntaxException e)
					{
						out.append(e.getMessage());
					}

					out.append("\n");
				}
			}
		}
	}

	/**
	 * <p>
	 * Returns a {@link Definition} to edit the current {@link CommandLineInterface}
	 * </p>
	 *
	 * @return {@link Definition}
	 */
	public Definition modify()
	{
		// The copy has no parent, so it cannot be closed with endCommand(), and its path starts
		// empty again. Options and commands go back into sorted maps, and arguments keep their
		// order, so the array-last rule is checked again.
		final Definition def = new Definition(null, name(), description());
		for (final Option option : options())
		{
			def.option(option);
		}

		for (final Argument argument : arguments())
		{
			def.argument(argument);
		}

		for (final CommandLineInterface command : this.commands)
		{
			def.command(command);
		}

		return def;
	}

	/**
	 * <p>
	 * Get options
	 * </p>
	 *
	 * @return Returns the options.
	 */
	public List<Option> options()
	{
		return this.options;
	}

	public Instance shell(final ShellCommand shell)
	{
		final Instance instance = new Instance(this, shell);
		return instance;
	}

	/**
	 * Display help.
	 */
	@Override
	public String toString()
	{
		return help(Locale.ENGLISH, DEFAULT_SHELL);
	}

	/**
	 * Returns an {@link Option} that matches <var>optionName</var>
	 *
	 * @param optionName
	 * @return the matching option or null
	 */
	Option option(final String optionName)
	{
		// The first option in list order whose name or abbreviation matches is returned.
		for (final Option option : this.options)
		{
			if (option.matches(optionName))
			{
				return option;
			}
		}

		return null;
	}

	private String formatArgument(final Argument arg)
	{
		final StringBuilder text = new StringBuilder();

		text.append("<");
		// Argument names are shown in lower case, and array arguments get "...". For example,
		// FILES as an array prints "<files...>".
		text.append(arg.name()
			.toLowerCase());

		if (arg.isArray())
		{
			text.append("...");
		}

		text.append(">");

		return text.toString();
	}

	private String formatCommand(final CommandLineInterface command)
	{
		return command.name();
	}

	/**
	 * Return a formatted string for a given option.
	 *
	 * @param option
	 * @return String
	 */
	@SuppressWarnings("nls")
	private String formatOption(final Option option)
	{
		// The abbreviation gets one hyphen if it has a single character and two if it is longer,
		// followed by a comma. "h" becomes "-h," and "db" becomes "--db,".
		final StringBuilder abbrev = new StringBuilder();
		if (null != option.abbrev())
		{
			if (option.abbrev()
				.length() > 1)
			{
				abbrev.append("-");
			}
			abbrev.append("-")
				.append(option.abbrev())
				.append(",");
		}

		final StringBuilder name = new StringBuilder();

		// A single-character name gets a leading space instead of a second hyphen, so it lines up
		// with "--name" entries.
		if (option.name()
			.length() > 1)
		{
			name.append("-");
		}
		else
		{
			name.append(" ");
		}

		name.append("-")
			.append(option.name());

		final String argument = option.argument() != null ? formatArgument(option.argument()) : null;

		if (null != argument)
		{
			// The abbreviation is right-aligned in five columns and is not truncated if longer.
			// For name "help" with abbreviation "h" this gives "  -h, --help". For "port" with no
			// abbreviation and argument PORT it gives "      --port <port>".
			return String.format("%1$5s %2$s %3$s", abbrev, name, argument);
		}

		return String.format("%1$5s %2$s", abbrev, name);
	}

	private final List<Argument> arguments;
	private final List<CommandLineInterface> commands;
	private final List<Option> options;
	private final CommandPath path;

	/**
	 * <p>
	 * ShellCommand to use
	 * </p>
	 */
	private final static ShellCommand DEFAULT_SHELL = ShellCommand.from(SystemState.getInstance());
	private static final String OPTION_DOUBLE_HYPHENS_PREFIX = "--";
	private static final String OPTION_HYPHEN_PREFIX = "-";
	public static final String HELP_OPTION_NAME = "help";
	public static final String HELP_OPTION_ABBR = "h";

}
