/*
 * Application-scoped lifecycle component whose startup sets the product name reported by two
 * script-runner utility classes; shutdown does nothing.
 */
package oracle.dbtools.restsql;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;

@ApplicationScoped
@Provides(Lifecycle.class)
public class ScriptRunnerApplication implements Lifecycle {

    @Override
    public void startup() {
        // Set the product name reported by the script runner utilities
        SQLPLUSUtil.setProductName("Oracle REST Data Services");
        DBUtil.setProductName("Oracle REST Data Services");
    }

    @Override
    public void shutdown() {
    }
}
