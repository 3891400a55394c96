package oracle.dbtools.jdbc.pools.local;

import java.nio.file.Path;

import oracle.dbtools.common.TranslatableExceptionBase;
import oracle.dbtools.jdbc.pools.JDBCPoolMessages;

/**
 * Raised by a <code>config</code> subcommand when the setting it names is not set.
 */
public class SettingNotFoundException extends TranslatableExceptionBase {

    /**
     * The setting is not among the global settings.
     *
     * @param subcommand the subcommand, for example "get".
     * @param name the setting.
     * @param globalFolder the folder of the global settings.
     */
    SettingNotFoundException(final String subcommand, final String name, final Path globalFolder) {
        // The global form names no pool, only the folder of the global settings that was searched.
        super(JDBCPoolMessages.from("LOCAL_POOL_CONFIG_SETTING_NOT_FOUND_GLOBAL", subcommand, name, globalFolder.toString()));
    }

    /**
     * The setting is not among the pool's settings.
     *
     * @param subcommand the subcommand, for example "get".
     * @param name the setting.
     * @param pool the pool.
     * @param poolFolder the folder of the pool.
     */
    SettingNotFoundException(final String subcommand, final String name, final String pool, final Path poolFolder) {
        // The pool form names both the pool and its folder, so the user can see which pool and
        // which location were searched.
        super(JDBCPoolMessages.from("LOCAL_POOL_CONFIG_SETTING_NOT_FOUND", subcommand, name, pool, poolFolder.toString()));
    }

    private static final long serialVersionUID = 1L;
}
