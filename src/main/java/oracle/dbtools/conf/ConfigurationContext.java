package oracle.dbtools.conf;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.uri.ContextPath;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.fs.LocalConfiguration;
import oracle.dbtools.conf.legacy.LegacyConfiguration;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Where the program's configuration is, and the settings given when the program started that take
 * precedence over it. A configuration is either a folder ({@link State#LOCAL}: global settings in
 * {@code global/settings.xml}, each database pool in {@code databases/<pool>/pool.xml}), a folder
 * in the earlier layout ({@link State#LEGACY}: {@code defaults.xml} and {@code conf/<pool>.xml}), or
 * a location that is not a folder ({@link State#REMOTE}).
 */
public final class ConfigurationContext {

    /**
     * The kinds of configuration.
     */
    public enum State {
        /** A configuration folder in the earlier layout. */
        LEGACY,
        /** A configuration folder. */
        LOCAL,
        /** A configuration at a location that is not a folder. */
        REMOTE
    }

    /**
     * The overrides are copied, but the builder is kept by reference, so changes made to it after
     * build() show up in ensureLatest.
     */
    private ConfigurationContext(final Builder builder, final State state, final Path folder) {
        this.builder = builder;
        this.state = state;
        this.folder = folder;
        this.uri = builder.uri;
        this.overrides = Collections.unmodifiableMap(new LinkedHashMap<>(builder.overrides));
        this.wallet = builder.wallet;
        // With no log given, FallbackLog is used.
        this.log = builder.log == null ? FallbackLog.log() : builder.log;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return this configuration as it stands now: a folder written since this context was made
     *         may have changed its kind
     */
    public ConfigurationContext ensureLatest() {
        // Building from a copy reruns the folder checks of build() without touching the kept
        // builder; e.g. a LEGACY folder that has since got global/settings.xml comes back LOCAL.
        return builder.copy().build();
    }

    /**
     * @return the configuration folder, or {@code null} for a {@link State#REMOTE} configuration
     */
    public Path folder() {
        return folder;
    }

    /**
     * Reads the global settings: those of the configuration, with the settings given when the
     * program started taking precedence.
     *
     * @return the global settings; a {@link LocalConfiguration} for a {@link State#LOCAL}
     *         configuration
     * @throws IOException if the settings cannot be read
     */
    public Configuration globalSettings() throws IOException {
        // REMOTE has no folder to read, so it fails; a LOCAL or LEGACY context built without a
        // folder passes null on.
        switch (state) {
        case LEGACY:
            return LegacyConfiguration.read(folder, overrides);
        case LOCAL:
            return LocalConfiguration.read(folder, wallets(), wallet, overrides);
        default:
            throw new IOException("The settings of the remote configuration: " + uri + " cannot be read from this program");
        }
    }

    /**
     * Binds this configuration for injection: this context, the configuration folder as the
     * {@code Path} named {@code conf-folder}, and the global settings.
     *
     * @param services the services of the program
     * @throws IOException if the global settings cannot be read
     */
    public void inject(final Services.Builder services) throws IOException {
        services.set(ConfigurationContext.class, this);
        // A REMOTE context, or one built without a folder, binds no conf-folder Path.
        if (folder != null) {
            services.set(TypeQualifier.named(Path.class, CONF_FOLDER), folder);
        }
        // The settings are read last, so a read failure comes after the context is already bound.
        ConfigurationSettings.of(globalSettings()).inject(services);
    }

    /**
     * @return whether the configuration is a folder in the earlier layout
     */
    public boolean isLegacy() {
        return state == State.LEGACY;
    }

    /**
     * @return where messages about the configuration are logged
     */
    public Log log() {
        return log;
    }

    /**
     * @return the settings given when the program started, by name
     */
    public Map<String, String> overrides() {
        return overrides;
    }

    /**
     * @return the kind of configuration
     */
    public State state() {
        return state;
    }

    @Override
    public String toString() {
        return "ConfigurationContext [state=" + state + ", " + (folder == null ? "uri=" + uri : "folder=" + folder) + "]";
    }

    /**
     * @return the wallets of the configuration folder
     */
    public Wallets wallets() {
        // A new Wallets is made on every call.
        return new Wallets(this);
    }

    private final Builder builder;
    private final Path folder;
    private final Log log;
    private final Map<String, String> overrides;
    private final State state;
    private final URI uri;
    private final Wallet wallet;

    /**
     * The name of the configuration folder's binding.
     */
    public static final String CONF_FOLDER = "conf-folder";
    private static final String CONFIG_DIR = "config.dir";
    private static final String FILE_SCHEME = "file";

    /**
     * Builds a {@link ConfigurationContext}.
     */
    public static final class Builder {

        private Builder() {
        }

        /**
         * @return the configuration
         * @throws ConfigurationNotSpecifiedException if a configuration is required and none is
         *         given, or the folder given holds none
         */
        public ConfigurationContext build() {
            // Any URI with a scheme other than file is REMOTE, without checking that it exists.
            if (uri != null && !isFile(uri)) {
                return new ConfigurationContext(this, State.REMOTE, null);
            }
            // A URI, when set, takes precedence over the folder; each using method clears the
            // other.
            final Path location = uri != null ? path(uri) : folder;
            if (location == null) {
                if (requireConfiguration) {
                    throw new ConfigurationNotSpecifiedException("No configuration folder is specified");
                }
                // With no location and none required, the kind comes from the legacy flag alone.
                return new ConfigurationContext(this, legacy ? State.LEGACY : State.LOCAL, null);
            }
            // A folder is legacy when asked for, or when it holds legacy files but no
            // global/settings.xml; a folder with both is LOCAL.
            final boolean legacyLayout = legacy || (LegacyConfiguration.isConfigured(location) && !Files.isRegularFile(location.resolve(GLOBAL_SETTINGS)));
            // The check follows the chosen layout: legacy needs legacy files, LOCAL needs
            // global/settings.xml or a databases folder.
            if (requireConfiguration && !(legacyLayout ? LegacyConfiguration.isConfigured(location) : isConfigured(location))) {
                throw new ConfigurationNotSpecifiedException("No configuration is found in: " + location);
            }
            return new ConfigurationContext(this, legacyLayout ? State.LEGACY : State.LOCAL, location);
        }

        /**
         * Uses a configuration folder in the earlier layout.
         *
         * @param conf the folder holding the configuration of each context path
         * @param contextPath the context path whose configuration is used
         * @return this builder
         */
        public Builder legacy(final Path conf, final ContextPath contextPath) {
            this.folder = resolve(conf, contextPath);
            // Clearing uri keeps an earlier using(URI) from taking precedence in build().
            this.uri = null;
            this.legacy = true;
            return this;
        }

        /**
         * @param log where messages about the configuration are logged
         * @return this builder
         */
        public Builder log(final Log log) {
            this.log = log;
            return this;
        }

        /**
         * @param overrides settings that take precedence over the configuration, by name
         * @return this builder
         */
        public Builder override(final Map<String, String> overrides) {
            // A later value replaces an earlier one of the same name; insertion order is kept.
            this.overrides.putAll(overrides);
            return this;
        }

        /**
         * @param name a setting's name
         * @param value the value that takes precedence over the configuration's
         * @return this builder
         */
        public Builder override(final String name, final String value) {
            this.overrides.put(name, value);
            return this;
        }

        /**
         * @param requireConfiguration whether building fails when there is no configuration
         * @return this builder
         */
        public Builder requireConfiguration(final boolean requireConfiguration) {
            this.requireConfiguration = requireConfiguration;
            return this;
        }

        /**
         * Uses the configuration in the earlier layout of a context path, in the folder named by the
         * {@code config.dir} setting.
         *
         * @param contextPath the context path whose configuration is used
         * @param settings the settings naming the folder
         * @return this builder
         */
        public Builder using(final ContextPath contextPath, final Map<String, String> settings) {
            final String configDir = settings.get(CONFIG_DIR);
            // Without config.dir the folder is null, so build() fails only when a configuration is
            // required.
            this.folder = configDir == null ? null : resolve(Paths.get(configDir), contextPath);
            this.uri = null;
            this.legacy = true;
            // Every setting, config.dir included, also becomes an override.
            return override(settings);
        }

        /**
         * @param folder the configuration folder
         * @return this builder
         */
        public Builder using(final Path folder) {
            // legacy is not reset here or in using(URI), so a builder earlier set by legacy() or
            // using(ContextPath, Map) still builds LEGACY.
            this.folder = folder;
            this.uri = null;
            return this;
        }

        /**
         * @param uri the location of the configuration: a folder, or a location that is not a
         *        folder
         * @return this builder
         */
        public Builder using(final URI uri) {
            this.uri = uri;
            this.folder = null;
            return this;
        }

        /**
         * @param wallet the wallet used instead of the wallet of the global settings
         * @return this builder
         */
        public Builder wallet(final Wallet wallet) {
            this.wallet = wallet;
            return this;
        }

        private Builder copy() {
            // Copies every field so ensureLatest rebuilds from the same inputs; a field added to
            // Builder has to be copied here too.
            final Builder copy = new Builder();
            copy.folder = folder;
            copy.legacy = legacy;
            copy.log = log;
            copy.overrides.putAll(overrides);
            copy.requireConfiguration = requireConfiguration;
            copy.uri = uri;
            copy.wallet = wallet;
            return copy;
        }

        private static boolean isConfigured(final Path folder) {
            return Files.isRegularFile(folder.resolve(GLOBAL_SETTINGS)) || Files.isDirectory(folder.resolve(DATABASES));
        }

        private static boolean isFile(final URI uri) {
            // A URI with no scheme, such as a bare path, is taken as a file.
            return uri.getScheme() == null || FILE_SCHEME.equalsIgnoreCase(uri.getScheme());
        }

        private static Path path(final URI uri) {
            // Paths.get(URI) needs an absolute URI, so a schemeless one goes through its path
            // part; e.g. "conf/dir" stays relative.
            return uri.getScheme() == null ? Paths.get(uri.getPath()) : Paths.get(uri);
        }

        private static Path resolve(final Path conf, final ContextPath contextPath) {
            // Leading slashes are stripped, since resolving an absolute path would replace conf;
            // e.g. conf plus "/ords" gives conf/ords, while "/" or no context path gives conf
            // itself.
            String context = contextPath == null ? "" : contextPath.path();
            while (context.startsWith("/")) {
                context = context.substring(1);
            }
            return context.isEmpty() ? conf : conf.resolve(context);
        }

        private Path folder;
        private boolean legacy;
        private Log log;
        private final Map<String, String> overrides = new LinkedHashMap<>();
        private boolean requireConfiguration;
        private URI uri;
        private Wallet wallet;

        private static final String DATABASES = "databases";
        private static final String GLOBAL_SETTINGS = "global/settings.xml";
    }
}
