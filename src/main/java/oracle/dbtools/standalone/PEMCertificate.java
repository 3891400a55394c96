package oracle.dbtools.standalone;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * A TLS certificate chain and its private key, read from or written to PEM files: the certificates
 * as {@code CERTIFICATE} blocks, the key as a {@code PRIVATE KEY} (PKCS#8) or
 * {@code RSA PRIVATE KEY} (PKCS#1) block. A key file without PEM blocks is read as a DER encoded
 * PKCS#8 key. Encrypted keys are refused.
 */
public final class PEMCertificate {

	private PEMCertificate(List<X509Certificate> chain, PrivateKey key) {
		this.chain = chain;
		this.key = key;
	}

	/**
	 * Checks that every certificate of the chain is valid now.
	 * 
	 * @throws CertificateException if a certificate has expired or is not yet valid
	 */
	public void checkValidity() throws CertificateException {
		for (X509Certificate certificate : chain) {
			certificate.checkValidity();
		}
	}

	/**
	 * Makes a TLS context factory present this certificate.
	 * 
	 * @param sslContextFactory the factory
	 */
	public void configure(SslContextFactory sslContextFactory) {
		try {
			// The password only guards this in-memory store, which is never written out. The same
			// value is given to the store and the key manager because the key entry is protected
			// by it.
			String password = Long.toHexString(RANDOM.nextLong());
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			// load(null, null) makes an empty store. setKeyEntry throws on a store that was never
			// loaded.
			keyStore.load(null, null);
			keyStore.setKeyEntry(KEY_ALIAS, key, password.toCharArray(), chain.toArray(new Certificate[chain.size()]));
			sslContextFactory.setKeyStore(keyStore);
			sslContextFactory.setKeyStorePassword(password);
			sslContextFactory.setKeyManagerPassword(password);
		} catch (GeneralSecurityException | IOException e) {
			throw new IllegalStateException(StandaloneMessages.format(StandaloneMessages.ERR_CREATING_INMEM_JKS), e);
		}
	}

	/**
	 * Writes the certificate and key into a folder, as {@code <name>.crt} and {@code <name>.key}.
	 * 
	 * @param folder the folder, made if missing
	 * @param name   the name of the files
	 * @throws IOException if the files can't be written
	 */
	public void write(Resource folder, String name) throws IOException {
		Path certificateFile = path(folder, name + CERTIFICATE_SUFFIX);
		Path keyFile = path(folder, name + KEY_SUFFIX);
		// Both files share this folder, so making the certificate's parent is enough.
		Files.createDirectories(certificateFile.getParent());
		// An existing file is overwritten. The certificates are written in chain order, so the
		// first one read back is the first one written.
		try (OutputStream out = Files.newOutputStream(certificateFile)) {
			for (X509Certificate certificate : chain) {
				out.write(pem(CERTIFICATE, certificate.getEncoded()));
			}
		} catch (CertificateException e) {
			throw new IOException(e);
		}
		try (OutputStream out = Files.newOutputStream(keyFile)) {
			// The key is always written as a PKCS#8 "PRIVATE KEY" block, even when it was read as
			// PKCS#1.
			out.write(pem(PRIVATE_KEY, key.getEncoded()));
		}
	}

	/**
	 * Tells whether a folder holds the certificate and key of a name.
	 * 
	 * @param folder the folder
	 * @param name   the name of the files
	 * @return whether both {@code <name>.crt} and {@code <name>.key} exist
	 * @throws IOException if the folder can't be read
	 */
	public static boolean exists(Resource folder, String name) throws IOException {
		return folder.addPath(name + CERTIFICATE_SUFFIX).exists() && folder.addPath(name + KEY_SUFFIX).exists();
	}

	/**
	 * Reads the certificate and key of a name in a folder.
	 * 
	 * @param folder the folder
	 * @param name   the name of the files
	 * @return the certificate
	 * @throws IOException if the files can't be read
	 */
	public static PEMCertificate read(Resource folder, String name) throws IOException {
		return read(folder.addPath(name + CERTIFICATE_SUFFIX), folder.addPath(name + KEY_SUFFIX));
	}

	/**
	 * Reads a certificate chain and its key.
	 * 
	 * @param certificate the certificate chain, in PEM
	 * @param key         the private key
	 * @return the certificate
	 * @throws IOException if the files can't be read, or hold no certificate or a key that can't be
	 *                     used
	 */
	public static PEMCertificate read(Resource certificate, Resource key) throws IOException {
		List<X509Certificate> chain = new ArrayList<>();
		try (InputStream in = certificate.getInputStream()) {
			// All certificates in the file are read in order. The first one is taken as the
			// certificate the key belongs to.
			Collection<? extends Certificate> certificates = CertificateFactory.getInstance(X509).generateCertificates(in);
			for (Certificate c : certificates) {
				chain.add((X509Certificate) c);
			}
		} catch (CertificateException e) {
			throw new StandaloneException(StandaloneMessages.ERR_READING_CERTIFICATE, e, certificate);
		}
		// A file with no certificate yields an empty collection rather than an exception, so it is
		// reported here with no cause.
		if (chain.isEmpty()) {
			throw new StandaloneException(StandaloneMessages.ERR_READING_CERTIFICATE, null, certificate);
		}

		byte[] encoded;
		try (InputStream in = key.getInputStream()) {
			encoded = in.readAllBytes();
		}
		// The algorithm of the first certificate's public key selects the KeyFactory. A key of
		// another algorithm fails in privateKey.
		String algorithm = chain.get(0).getPublicKey().getAlgorithm();
		return new PEMCertificate(chain, privateKey(key, algorithm, encoded));
	}

	/**
	 * Makes a new key pair and a certificate for it that it signs itself.
	 * 
	 * @param host     the host name the certificate is for
	 * @param validity how long the certificate is valid, from now
	 * @return the certificate
	 */
	public static PEMCertificate selfSigned(String host, Duration validity) {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance(RSA);
			generator.initialize(KEY_SIZE, RANDOM);
			KeyPair pair = generator.generateKeyPair();

			Instant notBefore = Instant.now();
			Instant notAfter = notBefore.plus(validity);
			// Subject and issuer are the same Name, holding a single common name as a UTF8String.
			// That is what makes the certificate self-signed.
			byte[] name = der(SEQUENCE, der(SET, der(SEQUENCE, oid(COMMON_NAME), der(UTF8_STRING, host.getBytes(StandardCharsets.UTF_8)))));
			byte[] signatureAlgorithm = der(SEQUENCE, oid(SHA256_WITH_RSA), NULL);
			byte[] subjectAlternativeName = der(SEQUENCE, oid(SUBJECT_ALT_NAME), der(OCTET_STRING, der(SEQUENCE, generalName(host))));

			// The version field holds 2, which means X.509 v3 because the encoding stores the
			// version minus one. v3 is needed for the extensions in [3].
			byte[] certificateInfo = der(SEQUENCE,
					der(EXPLICIT_0, der(INTEGER, new byte[] { 2 })),
					der(INTEGER, new BigInteger(63, RANDOM).add(BigInteger.ONE).toByteArray()),
					signatureAlgorithm,
					name,
					der(SEQUENCE, time(notBefore), time(notAfter)),
					name,
					pair.getPublic().getEncoded(),
					der(EXPLICIT_3, der(SEQUENCE, subjectAlternativeName)));

			Signature signature = Signature.getInstance(SHA256_WITH_RSA_NAME);
			signature.initSign(pair.getPrivate());
			signature.update(certificateInfo);
			byte[] signed = signature.sign();
			// The first byte of a BIT STRING counts the unused bits of the last byte. Here it is
			// 0, so the signature follows whole.
			byte[] bits = new byte[signed.length + 1];
			System.arraycopy(signed, 0, bits, 1, signed.length);

			// The outer algorithm reuses the same bytes as the one inside certificateInfo, so the
			// two always agree.
			byte[] certificate = der(SEQUENCE, certificateInfo, signatureAlgorithm, der(BIT_STRING, bits));
			// Parsing the bytes back gives an X509Certificate and fails on a malformed encoding.
			X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance(X509)
					.generateCertificate(new ByteArrayInputStream(certificate));
			List<X509Certificate> chain = new ArrayList<>();
			chain.add(x509);
			return new PEMCertificate(chain, pair.getPrivate());
		} catch (GeneralSecurityException | IOException e) {
			throw new IllegalStateException(StandaloneMessages.format(StandaloneMessages.ERR_GENERATING_SELF_SIGNED_CERTIFICATE, host), e);
		}
	}

	private static PrivateKey privateKey(Resource source, String algorithm, byte[] encoded) throws StandaloneException {
		// Read as ASCII only to look for a PEM block. A binary DER key holds no block and is used
		// as it was read.
		String text = new String(encoded, StandardCharsets.US_ASCII);
		Matcher block = PEM_BLOCK.matcher(text);
		byte[] pkcs8;
		// Only the first block in the file is used.
		if (block.find()) {
			String label = block.group(1);
			String body = block.group(2);
			// Refuses both an "ENCRYPTED PRIVATE KEY" block and a block whose headers name
			// encryption, such as a Proc-Type line.
			if (label.startsWith("ENCRYPTED") || body.contains("ENCRYPTED")) {
				throw new StandaloneException(StandaloneMessages.ERR_ENCRYPTED_KEY, null, source);
			}
			byte[] decoded;
			try {
				// The MIME decoder skips line breaks inside the body.
				decoded = Base64.getMimeDecoder().decode(body.trim());
			} catch (IllegalArgumentException e) {
				throw new StandaloneException(StandaloneMessages.ERR_INVALID_KEY, e, source);
			}
			if (PRIVATE_KEY.equals(label)) {
				pkcs8 = decoded;
			} else if (RSA_PRIVATE_KEY.equals(label)) {
				// PKCS#1: the same key wrapped as PKCS#8
				pkcs8 = der(SEQUENCE, der(INTEGER, new byte[] { 0 }), der(SEQUENCE, oid(RSA_ENCRYPTION), NULL),
						der(OCTET_STRING, decoded));
			} else {
				throw new StandaloneException(StandaloneMessages.ERR_INVALID_KEY, null, source);
			}
		} else {
			pkcs8 = encoded;
		}
		try {
			return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
		} catch (GeneralSecurityException e) {
			throw new StandaloneException(StandaloneMessages.ERR_READING_PRIVATE_KEY, e, source);
		}
	}

	private static byte[] generalName(String host) throws IOException {
		// A colon (IPv6) or only digits and dots (IPv4) is treated as an address literal and goes
		// in as an iPAddress. Any other host goes in as a dNSName.
		if (host.indexOf(':') != -1 || host.matches("[0-9.]+")) {
			return der(IP_ADDRESS, InetAddress.getByName(host).getAddress());
		}
		return der(DNS_NAME, host.getBytes(StandardCharsets.US_ASCII));
	}

	private static byte[] time(Instant instant) {
		int year = instant.atZone(ZoneOffset.UTC).getYear();
		// Dates before 2050 use UTCTime with a two-digit year, and later ones use GeneralizedTime,
		// as X.509 requires. For example, 2031-01-01 gives "310101000000Z".
		if (year < 2050) {
			return der(UTC_TIME, UTC_TIME_FORMAT.format(instant).getBytes(StandardCharsets.US_ASCII));
		}
		return der(GENERALIZED_TIME, GENERALIZED_TIME_FORMAT.format(instant).getBytes(StandardCharsets.US_ASCII));
	}

	private static byte[] oid(String dotted) {
		String[] arcs = dotted.split("\\.");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(Integer.parseInt(arcs[0]) * 40 + Integer.parseInt(arcs[1]));
		for (int i = 2; i < arcs.length; i++) {
			long arc = Long.parseLong(arcs[i]);
			int groups = 1;
			// Each later arc is written in base 128, most significant group first, with the high
			// bit set on all but the last byte. 113549 gives 0x86 0xF7 0x0D.
			for (long rest = arc >> 7; rest > 0; rest >>= 7) {
				groups++;
			}
			for (int group = groups - 1; group >= 0; group--) {
				int septet = (int) ((arc >> (7 * group)) & 0x7f);
				out.write(group == 0 ? septet : septet | 0x80);
			}
		}
		return der(OBJECT_IDENTIFIER, out.toByteArray());
	}

	/**
	 * Builds one DER element: the tag, the length, then the contents joined in order.
	 */
	private static byte[] der(int tag, byte[]... contents) {
		int length = 0;
		for (byte[] content : contents) {
			length += content.length;
		}
		// Six extra bytes cover the tag plus a length of at most one count byte and four length
		// bytes.
		ByteArrayOutputStream out = new ByteArrayOutputStream(length + 6);
		out.write(tag);
		// Lengths below 128 take one byte. Longer ones use 0x80 plus the byte count, followed by
		// the length big-endian: 300 gives 0x82 0x01 0x2C.
		if (length < 0x80) {
			out.write(length);
		} else {
			int octets = 0;
			for (int rest = length; rest > 0; rest >>= 8) {
				octets++;
			}
			out.write(0x80 | octets);
			for (int octet = octets - 1; octet >= 0; octet--) {
				out.write((length >> (8 * octet)) & 0xff);
			}
		}
		for (byte[] content : contents) {
			out.write(content, 0, content.length);
		}
		return out.toByteArray();
	}

	private static byte[] pem(String label, byte[] encoded) {
		// The body is split into 64-character lines ending in "\n", the layout PEM readers expect.
		String body = Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(encoded);
		return ("-----BEGIN " + label + "-----\n" + body + "\n-----END " + label + "-----\n").getBytes(StandardCharsets.US_ASCII);
	}

	private static Path path(Resource folder, String name) throws IOException {
		Resource resource = folder.addPath(name);
		// A resource not backed by a file cannot be written through Files, so this is reported as
		// an IOException naming the resource.
		if (resource.getFile() == null) {
			throw new IOException(resource.toString());
		}
		return resource.getFile().toPath();
	}

	private final List<X509Certificate> chain;
	private final PrivateKey key;

	private static final String CERTIFICATE = "CERTIFICATE";
	private static final String CERTIFICATE_SUFFIX = ".crt";
	private static final String KEY_ALIAS = "standalone";
	private static final String KEY_SUFFIX = ".key";
	private static final int KEY_SIZE = 2048;
	/**
	 * \1 makes the END label match the BEGIN label. The reluctant body stops at the first matching
	 * END.
	 */
	private static final Pattern PEM_BLOCK = Pattern.compile("-----BEGIN ([A-Z0-9 ]+)-----(.*?)-----END \\1-----", Pattern.DOTALL);
	private static final String PRIVATE_KEY = "PRIVATE KEY";
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String RSA = "RSA";
	private static final String RSA_PRIVATE_KEY = "RSA PRIVATE KEY";
	private static final String SHA256_WITH_RSA_NAME = "SHA256withRSA";
	private static final String X509 = "X.509";

	private static final String COMMON_NAME = "2.5.4.3";
	private static final String RSA_ENCRYPTION = "1.2.840.113549.1.1.1";
	private static final String SHA256_WITH_RSA = "1.2.840.113549.1.1.11";
	private static final String SUBJECT_ALT_NAME = "2.5.29.17";

	private static final int BIT_STRING = 0x03;
	/**
	 * Context-specific GeneralName tags: [2] for dNSName and [7] for iPAddress.
	 */
	private static final int DNS_NAME = 0x82;
	private static final int EXPLICIT_0 = 0xa0;
	private static final int EXPLICIT_3 = 0xa3;
	private static final int GENERALIZED_TIME = 0x18;
	private static final int INTEGER = 0x02;
	private static final int IP_ADDRESS = 0x87;
	/**
	 * A complete DER element, tag and zero length, used as the algorithm parameters.
	 */
	private static final byte[] NULL = { 0x05, 0x00 };
	private static final int OBJECT_IDENTIFIER = 0x06;
	private static final int OCTET_STRING = 0x04;
	private static final int SEQUENCE = 0x30;
	private static final int SET = 0x31;
	private static final int UTC_TIME = 0x17;
	private static final int UTF8_STRING = 0x0c;

	/**
	 * The zone lets an Instant be formatted, and the dates are always written in UTC as the
	 * trailing 'Z' states.
	 */
	private static final DateTimeFormatter GENERALIZED_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss'Z'").withZone(ZoneOffset.UTC);
	private static final DateTimeFormatter UTC_TIME_FORMAT = DateTimeFormatter.ofPattern("yyMMddHHmmss'Z'").withZone(ZoneOffset.UTC);
}
