/*
 * Covers two secret stores. The first is the Secrets service, taken from an application context
 * built on this class loader, which seals text and opens it again. The second is a Wallet built in
 * memory, written to a folder as the auto-login file and read back, holding passwords keyed by
 * database and user alongside a named secret.
 */
package oracle.dbtools.common.secrets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.ucp.DatabaseSpecifier;
import oracle.dbtools.common.wallet.Wallet;

/**
 * Secrets sealed in wallet text by the program's Secrets service, and database credentials kept in
 * a wallet folder.
 */
class SecretsTest {

    @TempDir
    Path folder;

    @Test
    void sealedSecretOpensAgainAndPlainTextPassesThrough() throws Exception {
        // Services is closed when the test ends.
        try (Services services = ApplicationContext.using(getClass().getClassLoader()).build()) {
            Secrets secrets = services.acquire(Secrets.class);
            String sealed = secrets.encrypt("tiger".toCharArray());
            // isEncrypted tells sealed text from plain text, and decrypt returns plain text
            // unchanged, so callers can pass either kind.
            assertTrue(secrets.isEncrypted(sealed));
            assertFalse(sealed.contains("tiger"));
            assertArrayEquals("tiger".toCharArray(), secrets.decrypt(sealed));
            assertFalse(secrets.isEncrypted("tiger"));
            assertArrayEquals("tiger".toCharArray(), secrets.decrypt("tiger"));
        }
    }

    @Test
    void walletFolderKeepsThePasswordOfEachUserOfEachDatabase() throws Exception {
        DatabaseSpecifier orcl = DatabaseSpecifier.from("localhost:1521/orcl");
        DatabaseSpecifier other = DatabaseSpecifier.from("localhost:1521/other");
        // Setting SCOTT after scott for orcl leaves tiger2 as the password, since the lookup of
        // Scott below shows user names match regardless of case.
        Wallet wallet = Wallet.builder()
            .set(orcl, "scott", "tiger".toCharArray())
            .set(other, "scott", "lion".toCharArray())
            .set(orcl, "SCOTT", "tiger2".toCharArray())
            .set("db.password", "secret".toCharArray())
            .build();
        // Written under Wallet.AUTO_LOGIN_WALLET so that Wallet.read of the folder finds it.
        try (OutputStream out = Files.newOutputStream(folder.resolve(Wallet.AUTO_LOGIN_WALLET))) {
            wallet.write(out);
        }

        Wallet read = Wallet.read(folder);
        assertArrayEquals("tiger2".toCharArray(), read.getPassword("localhost:1521/orcl", "Scott"));
        assertArrayEquals("lion".toCharArray(), read.getPassword("localhost:1521/other", "scott"));
        // An unknown user gives null rather than throwing.
        assertNull(read.getPassword("localhost:1521/orcl", "hr"));
        assertArrayEquals("secret".toCharArray(), read.getSecret("db.password"));
        // serviceAliases lists only the databases, not the named secret db.password.
        assertEquals(Set.of("localhost:1521/orcl", "localhost:1521/other"), read.serviceAliases());
        // modify gives a builder from the read wallet; removing scott for orcl leaves no password
        // for that user.
        assertNull(read.modify().remove(orcl, "scott").build().getPassword("localhost:1521/orcl", "scott"));

        Files.writeString(folder.resolve("not-a-wallet.sso"), "plain text");
        // read also accepts a file path, and a file that is not a wallet makes it throw
        // IOException.
        assertThrows(IOException.class, () -> Wallet.read(folder.resolve("not-a-wallet.sso")));
    }
}
