package oracle.dbtools.conf.fs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.common.wallet.WalletException;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.CredentialConfiguration;
import oracle.dbtools.conf.HasOverrides;
import oracle.dbtools.conf.wallets.Wallets;

/**
 * The global settings of a configuration folder: {@code global/settings.xml}, with the secrets of
 * the global wallet, and the settings given when the program started taking precedence over both.
 */
public class LocalConfiguration implements CredentialConfiguration, HasOverrides {

    private LocalConfiguration(final Path file, final ConfigurationMap settings, final Wallet wallet, final Map<String, String> overrides) {
        this.file = file;
        this.settings = settings;
        this.wallet = wallet;
        this.overrides = overrides;
        // Overrides are also kept as a ConfigurationMap so that getPassword reads an overridden
        // secret the same way as a file setting.
        this.overriding = ConfigurationMap.from(overrides);
    }

    /**
     * @param configFolder the configuration folder
     * @param wallets the wallets of the configuration folder
     * @param wallet the wallet given when the program started, used instead of the global
     *        folder's wallet; or {@code null}
     * @param overrides the settings given when the program started
     * @return the global settings of the folder; empty if it has none yet
     * @throws IOException if the settings cannot be read
     */
    public static LocalConfiguration read(final Path configFolder, final Wallets wallets, final Wallet wallet, final Map<String, String> overrides) throws IOException {
        final Path global = configFolder.resolve(GLOBAL_FOLDER);
        final Path file = global.resolve(SETTINGS_FILE);
        final ConfigurationMap settings = Files.isRegularFile(file) ? ConfigurationMap.read(file) : ConfigurationMap.empty();
        // A wallet given at start replaces the global folder's wallet entirely; the two sets of
        // secrets are not merged.
        final Wallet secrets = wallet != null ? wallet : wallets.read(global);
        return new LocalConfiguration(file, settings, secrets, overrides);
    }

    @Override
    public String get(final String name) {
        // Settings given at start win over settings.xml; a name with no override falls back to the
        // file.
        final String override = overrides.get(name);
        return override != null ? override : settings.get(name);
    }

    @Override
    public String getPassword(final String name) {
        // This checks containsKey, not null: an overridden name is never read from the wallet or
        // the file.
        if (overrides.containsKey(name)) {
            return overriding.getPassword(name);
        }
        // A wallet secret takes precedence over a password written in settings.xml.
        final char[] secret = secret(name);
        if (secret != null) {
            return String.valueOf(secret);
        }
        return settings.getPassword(name);
    }

    @Override
    public boolean isSecret(final String name) {
        return secret(name) != null;
    }

    @Override
    public Map<String, String> overrides() {
        return overrides;
    }

    @Override
    public Iterable<String> propertyNames() {
        // Lists only names from settings.xml; names that exist only as overrides are not included.
        return settings.propertyNames();
    }

    /**
     * Removes a setting from {@code global/settings.xml}.
     *
     * @param name the setting's name
     * @throws IOException if the settings cannot be written
     */
    public void remove(final String name) throws IOException {
        // Rereads the file so that changes written since this object was built are kept. This
        // object's own settings are not refreshed by the write.
        write(current().modify().remove(name).build());
    }

    /**
     * Sets a setting in {@code global/settings.xml}.
     *
     * @param name the setting's name
     * @param value the setting's value
     * @throws IOException if the settings cannot be written
     */
    public void set(final String name, final String value) throws IOException {
        write(current().modify().add(name, value).build());
    }

    /**
     * @return the settings in {@code global/settings.xml}, without the overrides and secrets
     */
    public ConfigurationMap settings() {
        return settings;
    }

    @Override
    public String toString() {
        return "LocalConfiguration [file=" + file + "]";
    }

    private ConfigurationMap current() throws IOException {
        return Files.isRegularFile(file) ? ConfigurationMap.read(file) : ConfigurationMap.empty();
    }

    private char[] secret(final String name) {
        if (wallet == null || name == null) {
            return null;
        }
        try {
            return wallet.getSecret(name);
        } catch (final WalletException e) {
            // raised only for a null name
            return null;
        }
    }

    private void write(final ConfigurationMap updated) throws IOException {
        // The global folder may not exist yet in a new configuration folder.
        Files.createDirectories(file.getParent());
        // newOutputStream truncates an existing file, so the updated map replaces the whole
        // previous content.
        try (InputStream in = updated.asInputStream(); OutputStream out = Files.newOutputStream(file)) {
            in.transferTo(out);
        }
    }

    private final Path file;
    private final ConfigurationMap overriding;
    private final Map<String, String> overrides;
    private final ConfigurationMap settings;
    private final Wallet wallet;

    private static final String GLOBAL_FOLDER = "global";
    private static final String SETTINGS_FILE = "settings.xml";
}
