/*
 * Stores two random keys in the global wallet through config secret, builds the services from the
 * folder, and seals a message with their CryptoMessages. It then opens the message with a provider
 * built directly from the same keys. Opening must restore the payload, including a repeated name
 * with its values in order. It must return null for an altered character, swapped separators, or
 * keys derived for a tenant.
 */
package oracle.dbtools.auth.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.Program;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.conf.ConfigurationContext;

/**
 * Messages sealed by the program's CryptoMessages with the keys that config secret --global stored in
 * the global wallet of the configuration folder.
 */
class CryptoKeysTest {

    @TempDir
    Path config;

    /**
     * 16 random bytes as unpadded base64url give a 22-character key.
     */
    private static String key() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    @Test
    void sealedMessageOpensWithTheConfiguredKeysOnlyWhenUnaltered() throws Exception {
        String encryptionKey = key();
        String macKey = key();
        new Program(config).config(encryptionKey + "\n", "secret", "--global", "--password-stdin", "security.crypto.enc.password")
            .config(macKey + "\n", "secret", "--global", "--password-stdin", "security.crypto.mac.password");
        Services.Builder builder = ApplicationContext.using(getClass().getClassLoader());
        // Injects the folder's configuration into the builder, so the services built next read the
        // keys just stored.
        ConfigurationContext.builder().using(config).build().inject(builder);

        String sealed;
        try (Services services = builder.build()) {
            // The services close when the try ends, and only the sealed text is kept beyond it.
            sealed = services.acquire(CryptoMessages.class).builder()
                .add("user", "scott").add("role", "a").add("role", "b").build().toString();
        }
        CryptoKeys keys = CryptoKeys.builder().encryptionKey(encryptionKey).macKey(macKey).build();
        CryptoMessages configured = new CryptoMessagesProvider(FallbackLog.log(), keys);
        CryptoMessage opened = configured.decode(sealed);
        assertEquals("scott", opened.payload().get("user"));
        List<String> roles = new ArrayList<>();
        opened.payload().values("role").forEach(roles::add);
        assertEquals(List.of("a", "b"), roles);

        char[] altered = sealed.toCharArray();
        // Sets the character at index 10 to B if it was A, and to A otherwise, so the text always
        // differs in one place.
        altered[10] = altered[10] == 'A' ? 'B' : 'A';
        assertNull(configured.decode(new String(altered)));
        assertNull(configured.decode(sealed.replace('~', '.')));
        assertNull(new CryptoMessagesProvider(FallbackLog.log(), keys.derive("tenant")).decode(sealed));
        // derive gives equal keys for the same name, so a tenant's keys can be derived again later
        // and still match.
        assertEquals(keys.derive("tenant"), keys.derive("tenant"));
    }
}
