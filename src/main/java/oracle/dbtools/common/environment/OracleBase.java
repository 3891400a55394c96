package oracle.dbtools.common.environment;

import java.nio.file.Path;
import java.util.Collection;

/**
 * The Oracle Base of this machine and the Oracle Homes found in its Central Inventory.
 */
public interface OracleBase {

    /**
     * The Oracle Homes found.
     *
     * @return the homes, empty if none was found.
     */
    Collection<OracleHome> oracleHomes();

    /**
     * The path of the Oracle Base.
     *
     * @return the path, null if it could not be found.
     */
    Path path();
}
