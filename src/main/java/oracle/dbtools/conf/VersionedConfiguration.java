package oracle.dbtools.conf;

import oracle.dbtools.common.headers.HttpEntityVersion;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Settings fetched in a version, so that a cached copy can be checked against the version
 * expected.
 */
public interface VersionedConfiguration extends Configuration {

    /**
     * @return the version of these settings
     */
    HttpEntityVersion entityVersion();
}
