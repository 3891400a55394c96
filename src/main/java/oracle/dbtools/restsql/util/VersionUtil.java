package oracle.dbtools.restsql.util;

import oracle.dbtools.common.version.Version;

/**
 * The version of the product that runs the SQL.
 */
public abstract class VersionUtil {

	private VersionUtil() {
	}

	public static Version getVersion() {
		// Always the one shared instance; nothing is computed per call.
		return Version.INSTANCE;
	}
}
