package oracle.dbtools.core.system;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.time.Clock;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * A {@code SystemContext} holds system and process wide information that provides context to
 * modules, library, and other services thus aiding in portability.
 */
public interface SystemContext {
    /**
     * Gets the global system context.
     *
     * @return The global system context.
     */
    public static SystemContext global() {
        // Each call builds a new context from a snapshot of the properties and environment at that
        // moment. Later System.setProperty calls are not seen by it. The clock is systemUTC and
        // the locale is derived from the properties.
        return builder().fileSystem(FileSystems.getDefault())
                        .systemProperties(System.getProperties())
                        .environment(System.getenv())
                        .build();
    }

    /**
     * Creates a system context builder.
     *
     * @return A system context builder.
     */
    public static Builder builder() {
        // A new builder starts with empty maps, a UTC clock, and a null file system and locale.
        return new Builder();
    }

    /**
     * Gets new clock. This is a {@link Clock#systemUTC() system} based clock by default.
     *
     * @return The new clock.
     */
    public Clock clock();

    /**
     * Get system environment.
     *
     * @return The OS environment.
     */
    public Map<String, String> environment();

    /**
     * Gets the value of the environment variable obtained by invoking {@link #environment()} and
     * getting the variable from that returned environment map.
     * <p>
     * Note: clients are encouraged to override the default implementation
     * with operating system specific functionality.
     *
     * @param name The name of the variable.
     * @return The value of the environment {@code variable}, if defined, {@code
     *          null} if the environment variable is not defined in the returned
     *          environment map.
     */
    public default String getEnvironmentVariable(String name) {
        // Returns null when the name is absent. Base keeps the environment in a TreeMap, so
        // lookups are case-sensitive whatever the platform map did.
        return environment().get(name);
    }

    /**
     * Gets the value of the system property obtained by invoking {@link #systemProperties()} and
     * getting the property from that returned environment map.
     * <p>
     * Note: clients are encouraged to override the default implementation
     * with operating system specific functionality such as {@link System#getProperty(String)}.
     *
     * @param name The name of the system property.
     * @return The value of the system property, if defined, {@code
     *          null} if the system property is not defined in the returned
     *          system property map.
     */
    public default String getSystemProperty(String name) {
        return systemProperties().get(name);
    }

    /**
     * Gets the current {@link Locale} of this system invocation context. By default it is derived
     * from the {@link #systemProperties() system properties}.
     * <p>
     * It is recommend to use this instead of {@link Locale#getDefault()} to allow system context isolation.
     *
     * @return The current {@link Locale}.
     */
    public default Locale locale() {
        // This default derives the locale again on every call. Base instead fixes it when it is
        // built.
        return SystemLocale.of(systemProperties()).locale();
    }

    /**
     * Gets a {@code file system} for the platform.
     *
     * @return The previously constructed {@code FileSystem}.
     * @see FileSystems#getDefault()
     */
    public FileSystem fileSystem();

    /**
     * Get system properties. The defaults are just return a platform specific property.
     * Other properties may be may be defined as desired.
     *
     * @return The properties.
     */
    public Map<String, String> systemProperties();

    /**
     * Create a new system context which is a modify in some small way to this.
     *
     * @return That context builder.
     */
    public Builder modify();

    /**
     * The {@code Base} struct is an immutable system context.
     *
     */
    public class Base implements SystemContext {

        /**
         * The clock.
         */
        private final Clock clock;

        /**
         * OS environment variables.
         *
         * @see System#getenv()
         */
        private final Map<String, String> environment;

        /**
         * The file system for file and NIO operations.
         */
        private final FileSystem fileSystem;

        /**
         * The system properties.
         *
         */
        private final Map<String, String> systemProperties;

        /**
         * An important kind of key may be locale or text encoding with interdependencies
         * on other system properties. While the {@code SystemProperties} may provide such
         * kinds of values that may come from external system processes such as operating
         * system and operator. Other values which only the author of the
         * application would know may be placed here. However, it might not be known at
         * the time. In this case this property can be directly set.
         *
         * @see #locale()
         */
        private final Locale locale;

        /**
         * Construct the immutable data from the provided builder.
         *
         * @param builder The builder containing the properties
         */
        protected Base(Builder builder) {
            // The maps are copied, so later changes to the builder do not reach this context.
            // TreeMap sorts the keys and rejects a null key.
            clock = builder.clock;
            fileSystem = builder.fileSystem;
            systemProperties = new TreeMap<>(builder.systemProperties);
            // A locale set on the builder wins; otherwise it is derived from the copied
            // properties, which is why they are copied first.
            locale = builder.locale == null ? SystemLocale.of(systemProperties).locale() : builder.locale;
            environment = new TreeMap<>(builder.environment);
        }

        @Override
        public Map<String, String> environment() {
            return environment;
        }

        @Override
        public FileSystem fileSystem() {
            return fileSystem;
        }

        @Override
        public Map<String, String> systemProperties() {
            return systemProperties;
        }

        @Override
        public Locale locale() {
            return locale;
        }

        @Override
        public Clock clock() {
            return clock;
        }

        @Override
        public Builder modify() {
            // The locale is not carried over. Unless set again, it is derived from the properties
            // when the new context is built.
            return builder().clock(clock)
                            .environment(environment)
                            .fileSystem(fileSystem)
                            .systemProperties(systemProperties);
        }

        @Override
        public String toString() {
            // Environment and system properties are left out of this text.
            return '{' +
                    "clock=" + clock +
                    ", fileSystem=" + fileSystem +
                    ", locale=" + locale +
                    '}';
        }
    }

    /**
     * The {@code Builder} is used upon to incrementally construct a system context.
     *
     */
    public class Builder implements SystemContext {

        /**
         * OS environment variables.
         *
         * @see System#getenv()
         */
        private final Map<String, String> environment;

        /**
         * The system properties.
         */
        private final Map<String, String> systemProperties;

        /**
         * The clock.
         */
        private Clock clock = Clock.systemUTC();

        /**
         * The file system for file and NIO operations.
         */
        private FileSystem fileSystem;

        /**
         * An important kind of key may be locale or text encoding with interdependencies
         * on other system properties. While the {@code SystemProperties} may provide such
         * kinds of values that may come from external system processes such as operating
         * system and operator. Other values which only the author of the
         * application would know may be placed here. However, it might not be known at
         * the time. In this case this property can be directly set.
         */
        private Locale locale;

        /**
         * Create an empty system context builder. You may add to modify the
         * context as required.
         */
        protected Builder() {
            // The maps are final. Setters add to them and never replace them, so a later value for
            // the same key overwrites the earlier one.
            environment = new TreeMap<>();
            systemProperties = new TreeMap<>();
        }

        @Override
        public Map<String, String> environment() {
            return environment;
        }

        @Override
        public Map<String, String> systemProperties() {
            return systemProperties;
        }

        @Override
        public Clock clock() {
            return clock;
        }

        @Override
        public Builder modify() {
            // Returns this builder itself, not a copy, so changes apply to it directly.
            return this;
        }

        @Override
        public FileSystem fileSystem() {
            return fileSystem;
        }

        /**
         * Applies the sped-up or slowed down {@code clock}.
         *
         * @param clock The possibly scaled or shifted clock
         * @return This builder
         */
        public SystemContext.Builder clock(Clock clock) {
            // A null clock is accepted and carried into the built context.
            this.clock = clock;
            return this;
        }

        /**
         * Sets the value of an environment {@code name} to {@code value}.
         *
         * @param name  The key
         * @param value The value
         * @return This builder
         */
        public SystemContext.Builder environment(String name, String value) {
            environment.put(name, value);
            return this;
        }

        /**
         * Adds the {@code environment} variables to this builder.
         *
         * @param environment The environment variables
         * @return This builder
         */
        public SystemContext.Builder environment(Map<String, String> environment) {
            if (environment != null) {
                // A null map is ignored. Entries are merged one by one, and existing names are
                // overwritten.
                environment.forEach(this::environment);
            }
            return this;
        }

        /**
         * Specify the file system to use throughout the {@link SystemContext}.
         *
         * @param fileSystem The file system for traditional and NIO file system operations
         * @return This builder
         * @see FileSystems#getDefault()
         */
        public SystemContext.Builder fileSystem(FileSystem fileSystem) {
            this.fileSystem = fileSystem;
            return this;
        }

        /**
         * Sets the {@link Locale} to use for the {@link SystemContext}.
         *
         * @param locale The locale to use for this system's context
         * @return This builder
         */
        public SystemContext.Builder locale(Locale locale) {
            this.locale = locale;
            return this;
        }

        /**
         * Adds the {@code systemProperties} as simple key and value pairs.
         *
         * @param properties The general system properties.
         * @return This builder
         */
        public SystemContext.Builder systemProperties(Properties properties) {
            if (properties != null) {
                for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                    // Keys and values are turned into strings, so non-String entries are stored by
                    // their toString text.
                    systemProperty(entry.getKey().toString(), entry.getValue().toString());
                }
            }
            return this;
        }

        /**
         * Adds the {@code systemProperties} as simple key and value pairs.
         *
         * @param systemProperties The general system properties.
         * @return This builder
         */
        public SystemContext.Builder systemProperties(Map<String, String> systemProperties) {
            if (systemProperties != null) {
                // A null map is ignored. Entries are merged, and existing keys take the new
                // values.
                this.systemProperties.putAll(systemProperties);
            }
            return this;
        }

        /**
         * Adds the system {@code name} and {@code value} property to this context's system properties.
         *
         * @param name  The system property name
         * @param value The value
         * @return This builder
         * @see Properties#put(Object, Object)
         * @see System#setProperty(String, String)
         */
        public SystemContext.Builder systemProperty(String name, String value) {
            systemProperties.put(name, value);
            return this;
        }

        /**
         * Build an unchanging {@code SystemContext} from this.
         *
         * @return A new system context.
         */
        public SystemContext build() {
            // Each build copies the maps, so the builder can be changed and reused without
            // affecting contexts already built.
            return new SystemContext.Base(this);
        }

        @Override
        public String toString() {
            // Builds a full context on each call, deriving the locale when none is set.
            return build().toString();
        }
    }
}
