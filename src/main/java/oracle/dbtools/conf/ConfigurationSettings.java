package oracle.dbtools.conf;

import java.util.LinkedHashSet;
import java.util.Set;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * The settings in force for a scope (the program, a request), made of layers: settings of a
 * narrower scope, such as a database pool's, override those of the wider one.
 */
public final class ConfigurationSettings {

    private ConfigurationSettings(final Configuration conf) {
        this.conf = conf;
    }

    /**
     * @param conf the settings
     * @return the settings in force
     */
    public static ConfigurationSettings of(final Configuration conf) {
        return new ConfigurationSettings(conf);
    }

    /**
     * @return the settings in force
     */
    public Configuration conf() {
        return conf;
    }

    /**
     * Binds the settings in force, as {@link Configuration} and as {@link ConfigurationSettings},
     * for injection. Each setting the services declare (a {@link ConfigurationSetting} named by
     * {@code @Named}) is also bound by its name, as a value of its type: the value configured (a
     * secure setting's from the wallet), else its default, so that {@code @Named("name")}
     * parameters receive it.
     *
     * @param services the services of the scope
     */
    public void inject(final Services.Builder services) {
        services.set(Configuration.class, conf)
            .set(ConfigurationSettings.class, this);
        // Only declared singletons are bound. Each is looked up by its qualifier's name in the
        // layered settings, so a narrower scope's value wins over a wider one's.
        for (final Instances.QualifiedInstance<ConfigurationSetting> declared : services.services().expandedTypes().singletons()
            .qualifiedInstances(ConfigurationSetting.class)) {
            final String name = declared.qualifier().name();
            final ConfigurationSetting setting = declared.get();
            // Secure settings go through getPassword, so their value can come from a wallet rather
            // than from the plain settings text.
            final Object value = value(setting, setting.isSecure() ? conf.getPassword(name) : conf.get(name));
            // A setting with no name cannot be requested through @Named. One with neither a value
            // nor a default is left unbound rather than bound to null.
            if (name != null && value != null) {
                services.set(TypeQualifier.named(setting.type(), name), value);
            }
        }
    }

    /**
     * @param conf settings that take precedence over these
     * @return the settings in force with {@code conf} over these
     */
    public ConfigurationSettings override(final Configuration conf) {
        // Each override wraps the layers already in force, so overriding twice gives a chain:
        // newest over previous over base.
        return new ConfigurationSettings(new Overridden(conf, this.conf));
    }

    @Override
    public String toString() {
        return "ConfigurationSettings [conf=" + conf + "]";
    }

    /**
     * The configured text as a value of the setting's type; the default when the text is absent or
     * is not a value of the type.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object value(final ConfigurationSetting setting, final String text) {
        final Class<?> type = setting.type();
        if (text == null || type == null) {
            return setting.defaultValue();
        }
        try {
            // Constants match by name, ignoring case and surrounding spaces, so " on " selects a
            // constant ON. An unknown name falls back to the default instead of failing.
            if (Enum.class.isAssignableFrom(type)) {
                for (final Object constant : type.getEnumConstants()) {
                    if (((Enum) constant).name().equalsIgnoreCase(text.trim())) {
                        return constant;
                    }
                }
                return setting.defaultValue();
            }
            if (TimeDuration.class == type) {
                return TimeDuration.parse(text);
            }
            // NumberFormatException is an IllegalArgumentException, so a malformed number also
            // falls back to the default through the catch below.
            return PrimitiveTypes.valueOf(text.trim(), type);
        } catch (final IllegalArgumentException e) {
            return setting.defaultValue();
        }
    }

    private final Configuration conf;

    /**
     * One configuration over another: a setting absent from the first is taken from the second.
     */
    private static final class Overridden implements Configuration {

        private Overridden(final Configuration over, final Configuration under) {
            this.over = over;
            this.under = under;
        }

        @Override
        public String get(final String name) {
            // A value present in the upper layer, even an empty one, hides the lower layer. Only
            // null falls through.
            final String value = over.get(name);
            return value != null ? value : under.get(name);
        }

        @Override
        public String getPassword(final String name) {
            final String value = over.getPassword(name);
            return value != null ? value : under.getPassword(name);
        }

        @Override
        public Iterable<String> propertyNames() {
            // Insertion order lists the overriding layer's names first, and a name found in both
            // layers appears once.
            final Set<String> names = new LinkedHashSet<>();
            Iterables.add(names, over.propertyNames());
            Iterables.add(names, under.propertyNames());
            return names;
        }

        @Override
        public String toString() {
            return over + " over " + under;
        }

        private final Configuration over;
        private final Configuration under;
    }
}
