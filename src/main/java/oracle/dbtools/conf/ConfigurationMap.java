package oracle.dbtools.conf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Settings held in memory, by name. On disk they are kept in the XML format of
 * {@link Properties#storeToXML(java.io.OutputStream, String)}, as in {@code pool.xml} and
 * {@code global/settings.xml}. A value starting with {@code @} is a password stored obfuscated.
 */
public final class ConfigurationMap implements Configuration {

    private ConfigurationMap(final Map<String, String> values) {
        // Every caller passes a new TreeMap, so settings are sorted by name and nothing else holds
        // the map.
        this.values = Collections.unmodifiableMap(values);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return no settings
     */
    public static ConfigurationMap empty() {
        return EMPTY;
    }

    /**
     * @param values settings by name
     * @return the settings
     */
    public static ConfigurationMap from(final Map<String, String> values) {
        return builder().add(values).build();
    }

    /**
     * @param properties settings by name
     * @return the settings
     */
    public static ConfigurationMap from(final Properties properties) {
        final Builder builder = builder();
        // stringPropertyNames includes defaults and skips entries whose key or value is not a
        // String.
        for (final String name : properties.stringPropertyNames()) {
            builder.add(name, properties.getProperty(name));
        }
        return builder.build();
    }

    /**
     * @param file a settings file
     * @return the settings in the file
     * @throws IOException if the file cannot be read or is not a settings file
     */
    public static ConfigurationMap read(final Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return read(in);
        }
    }

    /**
     * @param in the content of a settings file
     * @return the settings in it
     * @throws IOException if the content cannot be read or is not a settings file
     */
    public static ConfigurationMap read(final InputStream in) throws IOException {
        final Properties properties = new Properties();
        // loadFromXML closes the stream before returning, so a caller's stream can't be read
        // further.
        properties.loadFromXML(in);
        return from(properties);
    }

    /**
     * @return the settings in the XML format of a settings file
     * @throws IOException if the settings cannot be written
     */
    public InputStream asInputStream() throws IOException {
        final Properties properties = new Properties();
        properties.putAll(values);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        properties.storeToXML(out, null);
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Override
    public boolean equals(final Object obj) {
        // Compares the settings only, name by name and value by value.
        return obj instanceof ConfigurationMap && values.equals(((ConfigurationMap) obj).values);
    }

    @Override
    public String get(final String name) {
        return values.get(name);
    }

    @Override
    public String getPassword(final String name) {
        // Decoded on every call; the map keeps the stored form.
        return password(get(name));
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    /**
     * @return whether there are no settings
     */
    public boolean isEmpty() {
        return values.isEmpty();
    }

    /**
     * @return a builder holding these settings
     */
    public Builder modify() {
        return builder().add(values);
    }

    @Override
    public Iterable<String> propertyNames() {
        return values.keySet();
    }

    /**
     * @return the settings by name, sorted by name
     */
    public Map<String, String> toMap() {
        // The unmodifiable map itself, so callers can't change the settings through it.
        return values;
    }

    @Override
    public String toString() {
        return "ConfigurationMap " + values.keySet();
    }

    /**
     * @param value a stored password, obfuscated if it starts with {@code @}
     * @return the password
     */
    static String password(final String value) {
        if (value != null && value.startsWith(OBFUSCATED)) {
            return Passwords.comingIn(value.substring(OBFUSCATED.length()));
        }
        return value;
    }

    private final Map<String, String> values;

    private static final ConfigurationMap EMPTY = new ConfigurationMap(new TreeMap<>());
    private static final String OBFUSCATED = "@";

    /**
     * Builds a {@link ConfigurationMap}. A setting added again replaces the earlier value.
     */
    public static final class Builder {

        private Builder() {
        }

        /**
         * @param conf settings to add
         * @return this builder
         */
        public Builder add(final Configuration conf) {
            // A null value from conf removes any earlier setting of that name.
            for (final String name : conf.propertyNames()) {
                add(name, conf.get(name));
            }
            return this;
        }

        /**
         * @param values settings to add, by name
         * @return this builder
         */
        public Builder add(final Map<String, String> values) {
            for (final Map.Entry<String, String> value : values.entrySet()) {
                add(value.getKey(), value.getValue());
            }
            return this;
        }

        /**
         * @param name the setting's name
         * @param value the setting's value; {@code null} removes the setting
         * @return this builder
         */
        public Builder add(final String name, final String value) {
            if (value == null) {
                values.remove(name);
            } else {
                values.put(name, value);
            }
            return this;
        }

        public ConfigurationMap build() {
            // A new TreeMap for every build, so later changes to the builder don't reach maps
            // already built.
            return new ConfigurationMap(new TreeMap<>(values));
        }

        /**
         * Removes every setting.
         *
         * @return this builder
         */
        public Builder clear() {
            values.clear();
            return this;
        }

        /**
         * @param name the setting to remove
         * @return this builder
         */
        public Builder remove(final String name) {
            values.remove(name);
            return this;
        }

        private final Map<String, String> values = new TreeMap<>();
    }
}
