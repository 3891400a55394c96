package oracle.dbtools.conf.wallets;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Reads and writes the wallets of a configuration folder. Each folder of the configuration (the
 * {@code global} folder, each pool folder) keeps its secrets in {@code wallet/cwallet.sso}. When a
 * secrets folder is given, the wallets are kept there instead, at the same place relative to it as
 * the folder is to the configuration folder.
 */
@Provides
public class Wallets {

    /**
     * @param conf the configuration in use; its {@code secrets-folder} setting, if any, names the
     *        secrets folder
     */
    @Inject
    public Wallets(final ConfigurationContext conf) {
        // The secrets folder is taken only from the settings given at start, not from
        // settings.xml.
        this(conf.folder(), secretsFolder(conf));
    }

    /**
     * @param configFolder the configuration folder
     * @param secretsFolder the folder the wallets are kept in, or {@code null} to keep them in the
     *        configuration folder
     */
    public Wallets(final Path configFolder, final Path secretsFolder) {
        this.configFolder = configFolder;
        this.secretsFolder = secretsFolder;
    }

    /**
     * @param folder a folder of the configuration
     * @return the folder's wallet, or {@code null} if it has none
     * @throws IOException if the wallet cannot be read
     */
    public Wallet read(final Path folder) throws IOException {
        final Path file = file(folder);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        return Wallet.read(file);
    }

    /**
     * Replaces a folder's wallet.
     *
     * @param folder a folder of the configuration
     * @param wallet the wallet
     * @throws IOException if the wallet cannot be written
     */
    public void write(final Path folder, final Wallet wallet) throws IOException {
        final Path file = file(folder);
        Files.createDirectories(file.getParent());
        // Truncates any existing wallet file, so the new wallet replaces it entirely.
        try (OutputStream out = Files.newOutputStream(file)) {
            wallet.write(out);
        }
    }

    /**
     * @param folder a folder of the configuration
     * @return the file holding the folder's wallet
     */
    public Path file(final Path folder) {
        Path location = folder;
        // Without both folders, each wallet stays inside the folder it belongs to.
        if (secretsFolder != null && configFolder != null) {
            // Both paths are made absolute and normalized so that relative paths and "." segments
            // still compare correctly as prefixes.
            final Path config = configFolder.toAbsolutePath().normalize();
            final Path absolute = folder.toAbsolutePath().normalize();
            // A folder outside the configuration folder keeps its own wallet location even when a
            // secrets folder is set.
            if (absolute.startsWith(config)) {
                // For example, config /conf, folder /conf/databases/default and secrets /secrets
                // give /secrets/databases/default/wallet/cwallet.sso. The string form lets the
                // relative path be resolved against the secrets folder's file system.
                location = secretsFolder.resolve(config.relativize(absolute).toString());
            }
        }
        return location.resolve(WALLET_FILE);
    }

    @Override
    public String toString() {
        return "Wallets [configFolder=" + configFolder + ", secretsFolder=" + secretsFolder + "]";
    }

    private static Path secretsFolder(final ConfigurationContext conf) {
        final String secrets = conf.overrides().get(SECRETS_FOLDER);
        // The path is built on the configuration folder's file system so that it resolves
        // alongside it. With no configuration folder, the setting is ignored.
        return secrets == null || conf.folder() == null ? null : conf.folder().getFileSystem().getPath(secrets);
    }

    private final Path configFolder;
    private final Path secretsFolder;

    /**
     * The setting naming the folder the wallets are kept in.
     */
    public static final String SECRETS_FOLDER = "secrets-folder";
    private static final String WALLET_FILE = "wallet/" + Wallet.AUTO_LOGIN_WALLET;
}
