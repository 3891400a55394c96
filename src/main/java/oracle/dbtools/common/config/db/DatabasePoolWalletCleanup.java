/*
 * Deletes the folder named by the injected db.wallet.cache setting, both when the lifecycle starts
 * up and when it shuts down.
 */
package oracle.dbtools.common.config.db;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.dbtools.common.util.Files;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
@Priority(2147483646)
public class DatabasePoolWalletCleanup implements Lifecycle { // in charge of cleaning up wallets

    /**
     * Resolved once in the constructor from the db.wallet.cache string, and then used by both
     * lifecycle hooks.
     */
    private final Path walletCacheFolder;

    @Inject
    DatabasePoolWalletCleanup(@Named("db.wallet.cache") String walletCache) {
        Path walletCacheFolder = Paths.get(walletCache);
        this.walletCacheFolder = walletCacheFolder;
    }

    @Override
    public void startup() {
        // Deleting at startup as well as at shutdown also clears anything left by a run whose
        // shutdown hook was never called.
        Files.delete(walletCacheFolder);
    }

    @Override
    public void shutdown() {
        Files.delete(walletCacheFolder);
    }

}
