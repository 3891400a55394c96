package oracle.dbtools.common.config.db;

import java.util.logging.Level;

import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Typed values of a named configuration. A value that is missing gives the default; one that can
 * not be read as its type also gives the default, and is logged with the configuration's name.
 */
public class ConfigurationValues {

    private final Configuration conf;
    private final Log log;
    private final String name;

    public ConfigurationValues(final String name, final Configuration conf, final Log log) {
        this.name = name;
        this.conf = conf;
        this.log = log;
    }

    /**
     * @param key the setting.
     * @param defaultValue the value when it is missing or not a boolean.
     * @return the value.
     */
    public boolean booleanValue(final String key, final boolean defaultValue) {
        final String text = get(key);
        if (text == null) {
            return defaultValue;
        }
        // Only the matching uses the trimmed text, and case is ignored. So " TRUE " reads as true,
        // while "yes" or "1" give the default and are logged.
        final String value = text.trim();
        if ("true".equalsIgnoreCase(value)) {
            return true;
        } else if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        invalid(Level.INFO, key, text, defaultValue);
        return defaultValue;
    }

    /**
     * @param key the setting.
     * @param defaultValue the value when it is missing or not a duration.
     * @return the value.
     */
    public TimeDuration duration(final String key, final TimeDuration defaultValue) {
        final String text = get(key);
        if (text == null) {
            return defaultValue;
        }
        try {
            // Unlike the other readers, this one parses the duration text untrimmed.
            return TimeDuration.parse(text);
        } catch (final IllegalArgumentException e) {
            invalid(Level.INFO, key, text, defaultValue);
            return defaultValue;
        }
    }

    /**
     * @param key the setting.
     * @return its text, null if it is not set.
     */
    public String get(final String key) {
        // A null configuration reads as every setting missing, so each reader returns its default
        // without logging.
        return conf == null ? null : conf.get(key);
    }

    /**
     * @param key the setting.
     * @param defaultValue the value when it is missing or not a number.
     * @return the value.
     */
    public int intValue(final String key, final int defaultValue) {
        // Unreadable values are logged at info here; the other overload lets the caller choose the
        // level.
        return intValue(Level.INFO, key, defaultValue);
    }

    /**
     * @param level the level a value that is not a number is logged at.
     * @param key the setting.
     * @param defaultValue the value when it is missing or not a number.
     * @return the value.
     */
    public int intValue(final Level level, final String key, final int defaultValue) {
        final String text = get(key);
        if (text == null) {
            return defaultValue;
        }
        // Any RuntimeException from the conversion counts as an invalid value, not only a format
        // error.
        try {
            return PrimitiveTypes.valueOf(text.trim(), Integer.class);
        } catch (final RuntimeException e) {
            invalid(level, key, text, defaultValue);
            return defaultValue;
        }
    }

    @Override
    public String toString() {
        return "ConfigurationValues [name=" + name + ", conf=" + conf + "]";
    }

    private void invalid(final Level level, final String key, final String text, final Object defaultValue) {
        final String msg = "The setting: " + key + " of the pool: " + name + " has an invalid value: " + text
                + ", the default: " + defaultValue + " is used instead";
        // A level maps to the nearest named level at or below it. For example, CONFIG (700) lies
        // between FINE (500) and INFO (800), so it is logged as fine.
        final int severity = level.intValue();
        if (severity >= Level.SEVERE.intValue()) {
            log.severe(msg);
        } else if (severity >= Level.WARNING.intValue()) {
            log.warning(msg);
        } else if (severity >= Level.INFO.intValue()) {
            log.info(msg);
        } else if (severity >= Level.FINE.intValue()) {
            log.fine(msg);
        } else if (severity >= Level.FINER.intValue()) {
            log.finer(msg);
        } else {
            log.finest(msg);
        }
    }
}
