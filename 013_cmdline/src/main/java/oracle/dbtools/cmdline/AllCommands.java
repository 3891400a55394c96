package oracle.dbtools.cmdline;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeLocator;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflection;

/**
 * The commands the program provides: each {@code @Provides} {@link CommandProvider}, by the name
 * its {@link Command} annotation gives it.
 */
@Provides
public class AllCommands {

    @Inject
    AllCommands(final TypeLocator types) {
        this.types = types;
    }

    /**
     * @return the command types, by command name, sorted by name; where two share a name, the
     *         first found
     */
    public Map<String, TypeReflection<? extends CommandProvider>> byName() {
        final Map<String, TypeReflection<? extends CommandProvider>> commands = new TreeMap<>();
        for (final TypeReflection<? extends CommandProvider> type : types.selectType(TypeQualifier.provides(CommandProvider.class))) {
            final Command command = type.getAnnotation(Command.class);
            if (command != null) {
                commands.putIfAbsent(command.name(), type);
            }
        }
        return commands;
    }

    private final TypeLocator types;
}
