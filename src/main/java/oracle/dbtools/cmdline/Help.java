/*
 * Prints command-line usage to the injected stdout appendable. With no command names, it lists
 * every documented command, sorted by name from the providers' Command annotations, followed by
 * instructions. With names, it prints for each known command a syntax line, its description, and
 * its option and argument descriptions, and prints nothing for names it does not find. Global
 * options are collected once at construction and added to each per-command syntax line. Long texts
 * are word-wrapped by two recursive helpers.
 */
package oracle.dbtools.cmdline;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.di.Dependencies;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Argument;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * The {@link Help help command} provides details of the command syntax and
 * usage.
 */
@Provides
@Command(
        name = "help",
        description = @TranslatableText(type = CommandMessages.class, id = "HELP"),
        arguments = @Argument(
                name = "command",
                type = String[].class,
                description = @TranslatableText(type = CommandMessages.class, id = "HELP_COMMAND"))
        )
public class Help implements CommandProvider {

    /**
     * Instantiation.
     * 
     * @param war
     *            the executing war file.
     * @param console
     *            the output
     * @param dependencies
     *            the dependency provider to use.
     * @param instances
     *            the instance locator
     */
    @Inject
    Help(@Named("war") Path war, @Named("stdout") Appendable console, Dependencies dependencies,
            InstanceLocator instances) {
        this.war = war;
        this.console = console;
        this.dependencies = dependencies;

        // Collects every GlobalOption instance the locator provides, whatever its qualifier.
        globalOptions = instances.select(TypeQualifier.any(GlobalOption.class));
    }

    @Override
    public void execute(Map<String, Object> values) throws Exception {
        // Only the file-name part of the war path appears in the printed "java -jar" lines.
        final String jarName = war.getFileName().toString();
        final Appendable out = console;

        // The command argument is declared as String[], so several names can be given; null or
        // empty prints the general usage.
        final String[] commands = (String[]) values.get("command");
        if (NullOrEmpty.nullOrEmpty(commands)) {
            usage(out, jarName);
        } else {
            for (String command : commands) {
                usage(out, jarName, command);
            }
        }
    }

    // Each provider class is read for its Command annotation, and only commands marked documented
    // are kept; the sorted map makes both listings alphabetical by name.
    protected Map<String, Command> commands() {
        final Iterable<Class<?>> providers = dependencies.providers(CommandProvider.class);
        final Maps.Builder<String, Command> b = Maps.builder().kind(Maps.Kind.SORTED);

        // Add the commands that have been declared
        for (Class<?> provider : providers) {
            final Command command = provider.getAnnotation(Command.class);

            if (command.documented()) {
                b.add(command.name(), command);
            }
        }

        final Map<String, Command> all = (Map) b.build();
        return all;
    }

    // Pads the name to 33 columns so the description starts after it, matching the 33-space indent
    // of wrapped lines; an array type adds "*", so help's own argument prints as "<command>*".
    protected void displayArgument(final Appendable out, final Argument arg) throws IOException {
        final StringBuilder text = new StringBuilder();

        text.append("           <");
        text.append(arg.name());
        text.append(">");

        if (arg.type().isArray()) {
            text.append("*");
        }
        out.append(String.format("%1$-33s", text.toString()));
    }

    // Uses the same 33-column layout as the Option overload.
    protected void displayOption(final Appendable out, final GlobalOption opt) throws IOException {
        final StringBuilder text = new StringBuilder();

        text.append("           [--");
        text.append(opt.name());
        text.append("]");

        out.append(String.format("%1$-33s", text.toString()));
    }

    protected void displayOption(final Appendable out, final Option opt) throws IOException {
        final StringBuilder text = new StringBuilder();

        text.append("           [--");
        text.append(opt.name());
        text.append("]");

        out.append(String.format("%1$-33s", text.toString()));
    }

    // Prints the generic syntax, then one padded line per documented command with its description
    // wrapped at 30 characters, then the instruction texts wrapped at 75.
    protected void usage(final Appendable out, final String jarName) throws IOException {
        out.append("java -jar ");
        out.append(jarName);
        out.append(" <");
        out.append("COMMAND");
        out.append(">");
        out.append(" [");
        out.append(CommandMessages.getString("OPTIONS"));
        out.append("]");
        out.append(" [");
        out.append(CommandMessages.getString("ARGUMENTS"));
        out.append("]");
        out.append("\n\n");
        out.append(CommandMessages.getString("COMMANDLIST"));
        out.append(":\n\n");

        final Map<String, Command> commands = commands();
        for (String name : commands.keySet()) {
            final Command command = commands.get(name);

            // The name is indented 15 spaces inside a 33-character field, for example "
            // help" followed by padding.
            out.append(String.format("%1$-33s", "               " + command.name()));
            displayFormattedLine(out, text(command.description()), 30);
            out.append("\n");
        }
        displaySplitLine(out, CommandMessages.getString("INSTRUCTIONSCOMMANDS"));
        out.append("\n java -jar " + jarName + " help configdir\n\n");
        displaySplitLine(out, CommandMessages.format("INSTRUCTIONSTANDALONE",Version.INSTANCE.getProductName()));
        out.append("\n");
    }

    private String text(final TranslatableText text) {
        return Translatables.valueOf(text).toString();
    }

    // Looks the name up among documented commands only, so an unknown or undocumented name prints
    // nothing.
    private void usage(final Appendable out, final String jarName, final String name) throws IOException {
        final Map<String, Command> commands = commands();
        final Command command = commands.get(name);

        if (command != null) {
            out.append("\n");
            out.append("java -jar ");
            out.append(jarName);
            out.append(" ");
            out.append(name);

            final Option[] options = command.options();
            final Argument[] arguments = command.arguments();

            // Provide syntax
            if (!NullOrEmpty.nullOrEmpty(options)) {
                for (Option option : options) {
                    out.append(" [--");
                    out.append(option.name());
                    out.append("]");
                }
            }

            if (!NullOrEmpty.nullOrEmpty(globalOptions)) {
                for (GlobalOption option : globalOptions) {
                    out.append(" [--");
                    out.append(option.name());
                    out.append("]");
                }
            }

            if (!NullOrEmpty.nullOrEmpty(arguments)) {
                for (Argument argument : arguments) {
                    out.append(" <");
                    out.append(argument.name());
                    out.append(">");
                }
            }

            // Command description.
            out.append("\n\n");
            String description = text(command.description());
            displaySplitLine(out, description);
            out.append("\n");
            if (!NullOrEmpty.nullOrEmpty(options)) {
                out.append(CommandMessages.getString("OPTIONS") + ":\n");

                for (Option option : options) {
                    displayOption(out, option);

                    displayFormattedLine(out, text(option.description()), 30);

                    out.append("\n");
                }
            }

            if (!NullOrEmpty.nullOrEmpty(arguments)) {
                out.append(CommandMessages.getString("ARGUMENTS") + ":\n");

                for (Argument argument : arguments) {
                    displayArgument(out, argument);

                    displayFormattedLine(out, text(argument.description()), 30);

                    out.append("\n");
                }
            }
        }
    }
    
    private final boolean showGlobalOptions = false;

    private final Iterable<GlobalOption> globalOptions;
    private final Path war;
    private final Appendable console;
    private final Dependencies dependencies;
    
    // Breaks at the last space within the first width characters, drops that space, and continues
    // recursively on a new line indented 33 spaces. For example, with width 30 and a 40-character
    // line whose last early space is at index 25, it prints 25 characters, then the indent and the
    // remaining 14.
    private static void displayFormattedLine(Appendable out, String line, int width) throws IOException{
        if (line.length() > width) {
            int lastSpace = line.substring(0,width).lastIndexOf(' ');
            // When there is no space within width, the text is cut hard at width and no character
            // is dropped.
            int rest = lastSpace < 0 ? width : lastSpace + 1;
            if (lastSpace < 0) {
                lastSpace = width;
            }
            out.append(line.substring(0,lastSpace) + "\n");
            out.append("                                 ");
            displayFormattedLine(out, line.substring(rest),width);
        } else {
            out.append(line + "\n");
        }
    }
    
    // Wraps the same way at 75 characters, without an indent; for example, a 100-character line
    // with no space in its first 75 prints 75 characters and then 25.
    private static void displaySplitLine(Appendable out, String line) throws IOException{
        if (line.length() > 75) {
            int lastSpace = line.substring(0,75).lastIndexOf(' ');
            int rest = lastSpace < 0 ? 75 : lastSpace + 1;
            if (lastSpace < 0) {
                lastSpace = 75;
            }
            out.append(line.substring(0,lastSpace) + "\n");
            displaySplitLine(out, line.substring(rest));
        } else {
            out.append(line + "\n");
        }
    }
}
