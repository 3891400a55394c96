package oracle.dbtools.jdbc.pools;

import oracle.dbtools.rest.resource.modules.xml.XMLResourceModuleSet;

/**
 * The resource modules a pool serves besides those defined in its database.
 */
public interface JDBCPoolModules {

    /**
     * @return the modules.
     */
    XMLResourceModuleSet metadata();
}
