package oracle.dbtools.installer.plugin;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.entrypoint.SystemState;

/**
 * What the installer needs of the standalone server: its legacy setting names, when a legacy
 * configuration is migrated, and starting it once an install has written the configuration.
 */
public interface StandaloneProvider {

    /**
     * Starts the standalone server over the configuration and waits until it stops.
     *
     * @param sink     where the server logs
     * @param level    the lowest level logged
     * @param system   the state of the running program
     * @param conf     the configuration
     * @param settings settings that take precedence over those of the configuration, by name
     * @throws Exception if the server can't start
     */
    void serve(LogSink sink, Level level, SystemState system, ConfigurationContext conf, Properties settings) throws Exception;

    /**
     * @return the legacy name of the setting holding the context path of the server
     */
    String getContextPathLegacySetting();

    /**
     * @param legacyName a legacy standalone setting name
     * @return the current name of the setting, or the name itself when it has not changed
     */
    String fromLegacySetting(String legacyName);

    /**
     * Removes each standalone setting that the install settings leave empty.
     *
     * @param installSettings the install settings, by name
     * @param remove          removes a setting from the configuration, given its name
     * @throws IOException if a setting can't be removed
     */
    void removeEmptySettings(Map<String, String> installSettings, Remover remove) throws IOException;

    /**
     * Removes a setting from the configuration.
     */
    @FunctionalInterface
    interface Remover {
        /**
         * @param name the name of the setting
         * @throws IOException if the configuration can't be written
         */
        void remove(String name) throws IOException;
    }
}
