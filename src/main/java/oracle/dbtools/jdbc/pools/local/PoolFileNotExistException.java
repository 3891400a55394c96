package oracle.dbtools.jdbc.pools.local;

import java.nio.file.Path;

import oracle.dbtools.common.TranslatableExceptionBase;
import oracle.dbtools.jdbc.pools.JDBCPoolMessages;

/**
 * Raised by a <code>config</code> subcommand when the pool it names has no pool.xml.
 */
public class PoolFileNotExistException extends TranslatableExceptionBase {

    /**
     * @param subcommand the subcommand, for example "get".
     * @param name the setting.
     * @param pool the pool.
     * @param poolFolder the folder of the pool.
     */
    PoolFileNotExistException(final String subcommand, final String name, final String pool, final Path poolFolder) {
        // The message shows the full path that was looked for: the pool folder resolved with
        // LocalPoolLocator.POOL_CONF_FILE.
        super(JDBCPoolMessages.from("LOCAL_POOL_CONFIG_FILE_NOT_FOUND", subcommand, name, pool,
                poolFolder.resolve(LocalPoolLocator.POOL_CONF_FILE).toString()));
    }

    private static final long serialVersionUID = 1L;
}
