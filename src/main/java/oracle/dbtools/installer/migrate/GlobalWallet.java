package oracle.dbtools.installer.migrate;

import java.io.IOException;
import java.nio.file.Path;

import oracle.dbtools.common.util.Files;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Moves the wallet of a legacy configuration, which holds the secrets of its global settings, to
 * the global wallet of the configuration folder: {@code wallet/} of the legacy folder becomes
 * {@code global/wallet/}.
 */
public class GlobalWallet {
    /**
     * Resolved under the legacy folder. Only atpWalletPath uses it here, and migrate leaves that
     * folder where it is.
     */
    private static final String ATP_WALLET_FOLDER = "atp_wallet";
    private static final String GLOBAL_WALLET_FOLDER = "global/wallet";
    private static final String LEGACY_WALLET_FOLDER = "wallet";

    private final Log log;
    private final Path legacyPath;
    private final Path localPath;

    private GlobalWallet(Log log, Path legacyPath, Path localPath) {
        this.log = log;
        this.legacyPath = legacyPath;
        this.localPath = localPath;
    }

    /**
     * @param legacyPath the legacy configuration folder
     * @return the folder of the wallet of an autonomous database in the legacy configuration
     */
    public static Path atpWalletPath(Path legacyPath) {
        return legacyPath.resolve(ATP_WALLET_FOLDER);
    }

    /**
     * Copies the legacy wallet, when there is one, into the global wallet folder.
     *
     * @throws IOException if the wallet can't be copied
     */
    public void migrate() throws IOException {
        Path legacyWallet = legacyPath.resolve(LEGACY_WALLET_FOLDER);
        // Only a directory counts. A missing wallet, or a plain file with that name, is logged at
        // fine level and nothing is created under the configuration folder.
        if (!Files.isDirectory(legacyWallet)) {
            log.fine("No legacy wallet: " + legacyWallet);
            return;
        }
        Path globalWallet = localPath.resolve(GLOBAL_WALLET_FOLDER);
        Files.copy(globalWallet, legacyWallet);
        // Logged only after the copy returns, so a failed copy throws before any success is
        // reported.
        log.info(InstallCommandLineMessages.format("MIGRATE_COPY_FILE", legacyWallet.toString(), globalWallet.toString()));
    }

    public static Builder builder(Log log) {
        return new Builder(log);
    }

    public static class Builder {
        private final Log log;
        private Path legacyPath;
        private Path localPath;

        Builder(Log log) {
            this.log = log;
        }

        public Builder legacyPath(Path legacyPath) {
            this.legacyPath = legacyPath;
            return this;
        }

        public Builder localPath(Path localPath) {
            this.localPath = localPath;
            return this;
        }

        /**
         * No setting is checked here. A null legacy path fails with NullPointerException only when
         * migrate resolves against it.
         */
        public GlobalWallet build() {
            return new GlobalWallet(log, legacyPath, localPath);
        }
    }
}
