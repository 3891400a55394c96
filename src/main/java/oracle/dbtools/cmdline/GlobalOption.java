package oracle.dbtools.cmdline;

import java.util.Optional;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * An option that every command accepts, written {@code --name} on the command line, with or
 * without a value after it.
 */
public final class GlobalOption extends Describable {

    private GlobalOption(final String name, final Translatable description, final boolean hasArgument) {
        super(name, description);
        this.hasArgument = hasArgument;
    }

    /**
     * Starts the definition of a global option.
     *
     * @param name the option's name, without the leading dashes
     * @return a builder for the option
     */
    public static Builder named(final String name) {
        return new Builder(name);
    }

    /**
     * Finds the first use of this option in the command line arguments.
     *
     * @param args the command line arguments
     * @return the use found, with the value that follows it if the option takes one; empty if the
     *         option is absent, or if it takes a value and none follows it
     */
    public Optional<Match> find(final String[] args) {
        // Only the exact, case-sensitive "--name" matches. "--name=value" or "-name" are not
        // recognised.
        final String option = PREFIX + name();
        for (int i = 0; i < args.length; i++) {
            if (option.equals(args[i])) {
                // A flag without a value yields a Match whose argument is null.
                if (!hasArgument) {
                    return Optional.of(new Match(null));
                }
                if (i + 1 < args.length) {
                    // The next element is taken as the value even if it is another option. With
                    // "--x --y", x gets "--y".
                    return Optional.of(new Match(args[i + 1]));
                }
                // A value option in last position reports empty, the same as when it is absent.
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    /**
     * @return whether a value follows the option on the command line
     */
    public boolean hasArgument() {
        return hasArgument;
    }

    @Override
    public String toString() {
        return PREFIX + name();
    }

    private final boolean hasArgument;

    private static final String PREFIX = "--";

    /**
     * Builds a {@link GlobalOption}.
     */
    public static final class Builder {

        /**
         * The name is not checked; it is used as given in "--" + name.
         */
        private Builder(final String name) {
            this.name = name;
        }

        public GlobalOption build() {
            // Unset fields default to a null description and no argument.
            return new GlobalOption(name, description, hasArgument);
        }

        public Builder description(final Translatable description) {
            this.description = description;
            return this;
        }

        public Builder hasArgument(final boolean hasArgument) {
            this.hasArgument = hasArgument;
            return this;
        }

        private Translatable description;
        private boolean hasArgument;
        private final String name;
    }

    /**
     * A use of a global option found in the command line arguments.
     */
    public static final class Match {

        /**
         * Private, so only find creates matches.
         */
        private Match(final String argument) {
            this.argument = argument;
        }

        /**
         * @return the value given after the option, or {@code null} if the option takes none
         */
        public String argument() {
            return argument;
        }

        private final String argument;
    }
}
