package oracle.dbtools.conf.legacy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.HasOverrides;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * The global settings of a configuration folder in the earlier layout: {@code defaults.xml} in the
 * folder, each pool's settings in {@code conf/<pool>.xml}. The settings given when the program
 * started take precedence over the file.
 */
public class LegacyConfiguration implements Configuration, HasOverrides {

    private LegacyConfiguration(final ConfigurationMap settings, final Map<String, String> overrides) {
        this.settings = settings;
        this.overrides = overrides;
        this.overriding = ConfigurationMap.from(overrides);
    }

    /**
     * @param folder a configuration folder in the earlier layout
     * @param overrides the settings given when the program started
     * @return the folder's global settings; empty if it has none
     * @throws IOException if the settings cannot be read
     */
    public static LegacyConfiguration read(final Path folder, final Map<String, String> overrides) throws IOException {
        final Path defaults = folder.resolve(name(DEFAULTS));
        // A missing defaults.xml yields empty settings, so the overrides alone are still served.
        final ConfigurationMap settings = Files.isRegularFile(defaults) ? ConfigurationMap.read(defaults) : ConfigurationMap.empty();
        return new LegacyConfiguration(settings, overrides);
    }

    /**
     * @param folder a folder
     * @return whether the folder holds a configuration in the earlier layout
     */
    public static boolean isConfigured(final Path folder) {
        // A null folder counts as not configured rather than as an error.
        return folder != null && Files.isRegularFile(folder.resolve(name(DEFAULTS)));
    }

    /**
     * @param folder a folder
     * @return whether the folder holds a configuration in the earlier layout made before pool
     *         settings were kept in their own files in the {@code conf} folder
     */
    public static boolean isMigrateV2(final Path folder) {
        // A defaults.xml with no conf folder beside it is the layout from before pools had their
        // own files.
        return isConfigured(folder) && !Files.isDirectory(folder.resolve(POOLS_FOLDER));
    }

    /**
     * @param name {@code defaults} or the name of a pool
     * @return the path of its settings file relative to the configuration folder
     */
    public static String name(final String name) {
        // "defaults" gives "defaults.xml"; any other name, such as "apex", gives "conf/apex.xml".
        // The separator is always '/'.
        return DEFAULTS.equals(name) ? name + XML : POOLS_FOLDER + "/" + name + XML;
    }

    @Override
    public String get(final String name) {
        final String override = overrides.get(name);
        return override != null ? override : settings.get(name);
    }

    @Override
    public String getPassword(final String name) {
        // An overridden name is never read from the file, even if the override reads back as null.
        return overrides.containsKey(name) ? overriding.getPassword(name) : settings.getPassword(name);
    }

    @Override
    public Map<String, String> overrides() {
        return overrides;
    }

    @Override
    public Iterable<String> propertyNames() {
        return settings.propertyNames();
    }

    @Override
    public String toString() {
        return "LegacyConfiguration " + settings;
    }

    private final ConfigurationMap overriding;
    private final Map<String, String> overrides;
    private final ConfigurationMap settings;

    private static final String DEFAULTS = "defaults";
    private static final String POOLS_FOLDER = "conf";
    private static final String XML = ".xml";
}
