/*
 * Builds a wallet archive in memory and checks that its auto-login wallet yields an SSL context.
 * One certificate is copied from the JDK's default trust store into an empty PKCS12 key store, and
 * that store is zipped under the entry name cwallet.sso. OracleWalletArchive.read then parses the
 * zip bytes, and getAutoLoginWallet().sslContext() must return a non-null value.
 */
package oracle.dbtools.jdbc.wallet;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Wallet archives: a zip holding the auto-login wallet of a database service.
 */
class OracleWalletArchiveTest {

    @Test
    void autoLoginWalletOfCertificatesGivesAnSSLContext() throws Exception {
        // a certificate of the JDK's trust store, as the CA the service's wallet trusts
        final KeyStore cacerts = KeyStore.getInstance(KeyStore.getDefaultType());
        // The trust store is found under java.home, so the test needs the running JDK to ship
        // lib/security/cacerts. A null password loads it without the integrity check.
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("java.home"), "lib", "security", "cacerts"))) {
            cacerts.load(in, null);
        }
        final KeyStore wallet = KeyStore.getInstance("PKCS12");
        wallet.load(null, new char[0]);
        // The first alias of the enumeration is taken, so any certificate the trust store lists
        // first serves as the CA.
        wallet.setCertificateEntry("ca", cacerts.getCertificate(cacerts.aliases().nextElement()));
        final ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("cwallet.sso"));
            wallet.store(out, new char[0]);
            out.closeEntry();
        }
        final OracleWalletArchive archive = OracleWalletArchive.read(new ByteArrayInputStream(zip.toByteArray()));
        assertNotNull(archive.getAutoLoginWallet().sslContext());
    }
}
