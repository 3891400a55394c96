package oracle.dbtools.conf;

import java.util.Map;

/**
 * Settings given when the program starts (as system properties, or by command line options) that
 * take precedence over those in the configuration.
 */
public interface HasOverrides {

    /**
     * @return the overriding settings, by name
     */
    Map<String, String> overrides();
}
