/*
 * Verifies an RS256, RS384 or RS512 signed compact JWT and returns its payload together with the
 * JWK state holding the key that verified it. parse splits the token and decodes the header,
 * requires alg and kid, and reads the optional x5t and typ. It then asks the JWKStateProvider for
 * a state that holds the key identified by kid and x5t. The signature is checked over the encoded
 * header and payload text, and the payload is decoded into a JWTState only after that check
 * passes.
 */
package oracle.dbtools.oauth.jwt.profile;

import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import jakarta.json.JsonValue.ValueType;
import jakarta.json.spi.JsonProvider;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.validation.IllegalArgumentChecker;
import oracle.dbtools.oauth.jwt.InvalidJWKStateException;
import oracle.dbtools.oauth.jwt.InvalidJWTException;
import oracle.dbtools.oauth.jwt.JWK;
import oracle.dbtools.oauth.jwt.JWKIdentifier;
import oracle.dbtools.oauth.jwt.JWKState;
import oracle.dbtools.oauth.jwt.JWKStateProvider;
import oracle.dbtools.oauth.jwt.JWTState;
import oracle.dbtools.oauth.jwt.JWTVerifier;
import oracle.dbtools.plugin.api.logging.Log;

public class JWTProfileVerifier
		implements JWTVerifier {
	private final JWKStateProvider jwkStateProvider;
	/**
	 * Created once in the constructor and reused for both the header reader and the payload
	 * reader.
	 */
	private final JsonProvider jsonProvider;
	private final Log log;

	private final static String CONTENTS_FORMAT = "%s.%s";
	private final static String SEPARATOR_REGEX = "[.]";

	public JWTProfileVerifier(JWKStateProvider jwkStateProvider,
			Log log) {
		IllegalArgumentChecker.ifNullThrowIAE(jwkStateProvider, log);
		this.jwkStateProvider = jwkStateProvider;
		this.log = log;
		jsonProvider = JsonProvider.provider();
	}

	@Override
	public JWTState parse(String token)
			throws InvalidJWTException, InvalidJWKStateException, SignatureException {
		IllegalArgumentChecker.ifNullOrEmptyThrowIAE((Object) token);
		// With a limit of 3, "a.b.c.d" gives "a", "b" and "c.d", so an extra dot lands in the
		// signature part. Base64url decoding of that part then fails in verifySignature, and the
		// token ends in SignatureException. "a.b" gives two parts and is rejected below.
		String[] parts = splitTokenIntoParts(token);
		if (parts.length != 3) {
			throw new InvalidJWTException("JSON Web Token does not have exactly 3 parts");
		}
		String headerPart = parts[0];
		if (headerPart.isEmpty()) {
			throw new InvalidJWTException("JSON Web Token header part is empty. The string is not using a valid JWT syntax.");
		}
		String payloadPart = parts[1];
		if (payloadPart.isEmpty()) {
			throw new InvalidJWTException("JSON Web Token payload part is empty. The string is not using a valid JWT syntax.");
		}
		String signaturePart = parts[2];
		if (signaturePart.isEmpty()) {
			throw new InvalidJWTException("JSON Web Token signature part is empty. The string is not using a valid JWT syntax.");
		}
		// A header that is not valid Base64url leaves this method as the decoder's
		// IllegalArgumentException.
		byte[] headerBytes = Base64.getUrlDecoder().decode(headerPart);
		String headerJson = new String(headerBytes, StandardCharsets.UTF_8);
		return parse(headerJson, headerPart, payloadPart, signaturePart);
	}

	private JWTState parse(String headerJson, String headerPart, String payloadPart, String signaturePart)
			throws InvalidJWTException, InvalidJWKStateException, SignatureException {
		IllegalArgumentChecker.ifNullOrEmptyThrowIAE(headerJson, headerPart, payloadPart, signaturePart);
		try (JsonReader headerJsonReader = jsonProvider.createReader(new StringReader(headerJson))) {
			JsonObject headerNode = readJson(headerJsonReader);
			// Both claims are read before the algorithm and type are checked, so a token that
			// lacks kid fails on that even when its alg is unsupported.
			String algorithm = getExpectedClaim(headerNode, "alg");
			String kid = getExpectedClaim(headerNode, "kid");
			Optional<String> x5t = getOptionalClaim(headerNode, "x5t");
			// x5t is passed as null when it is absent or JSON null. The identifier carries both
			// values for the lookups in the provider and the state.
			JWKIdentifier jwkIdentifier = new JWKIdentifier(x5t.isPresent() ? x5t.get() : null, kid);
			Optional<String> type = getOptionalClaim(headerNode, "typ");
			if (!SUPPORTED_ALGORITHMS.contains(algorithm)) {
				throw new InvalidJWTException("JSON Web Token does not specify a supported algorithm");
			} else if (type.isPresent() && !"JWT".equals(type.get())) {
				throw new InvalidJWTException("JSON Web Token specifies an unsupported type");
			} else {
				// The provider may refresh its cached state once to find a key it does not yet
				// know.
				Optional<JWKState> jwkState = jwkStateProvider.get(jwkIdentifier);
				if (jwkState.isEmpty()) {
					throw new InvalidJWKStateException("No JWK State was identified to verify this JWT");
				} else {
					Optional<JWK> jwk = jwkState.get().getJWK(jwkIdentifier);
					if (jwk.isEmpty()) {
						throw new InvalidJWKStateException("No JWK with the JWT kid/x5t claim was found");
					} else {
						// The signed content is the header and payload exactly as they appear in
						// the token, not the decoded JSON, which is why the encoded parts are
						// passed along.
						boolean trusted = verifySignature(headerPart, payloadPart, signaturePart, algorithm, jwk.get());
						if (!trusted) {
							throw new SignatureException("The JWT signature was not validated");
						} else {
							// The payload is decoded only after the signature passes, so an
							// unverified payload is never parsed. JSON that is not an object
							// becomes InvalidJWTException through readJson.
							byte[] payloadBytes = Base64.getUrlDecoder().decode(payloadPart);
							String payloadJson = new String(payloadBytes, StandardCharsets.UTF_8);
							try (JsonReader payloadJsonReader = jsonProvider.createReader(new StringReader(payloadJson))) {
								JsonObject payload = readJson(payloadJsonReader);
								JWTState state = new JWTState(payload, jwkState.get());
								return state;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * readObject throws for malformed JSON or for a top-level value that is not an object. Every
	 * such exception is wrapped, so callers see a single exception type.
	 */
	private JsonObject readJson(JsonReader jsonReader) throws InvalidJWTException {
		try {
			return jsonReader.readObject();
		} catch (Exception e) {
			// rethrow as invalid JWT
			throw new InvalidJWTException(e);
		}
	}

	/**
	 * A missing key or JSON null is rejected, and a number or other non-string makes getString
	 * throw ClassCastException. All of these are caught below and rethrown wrapped, so even the
	 * messages above arrive as the cause of an outer InvalidJWTException.
	 */
	private String getExpectedClaim(JsonObject jsonNode, String claim)
			throws InvalidJWTException {
		try {
			if (!jsonNode.containsKey(claim)) {
				throw new InvalidJWTException(
						"JSON Web Token does not contain the a claim for " + claim);
			} else {
				JsonValue jsonValue = jsonNode.get(claim);
				if (jsonValue.getValueType() == ValueType.STRING) {
					return jsonNode.getString(claim);
				} else {
					if (jsonValue.getValueType() == ValueType.NULL) {
						throw new InvalidJWTException("JSON Web Token does not provide a valid claim value for " + claim);
					} else {
						return jsonNode.getString(claim);
					}
				}
			}
		} catch (Exception e) {
			throw new InvalidJWTException(e);
		}
	}

	/**
	 * A missing key or JSON null yields empty. A non-string value, such as "x5t": 5, makes
	 * getString throw, and the whole token then fails with InvalidJWTException.
	 */
	private Optional<String> getOptionalClaim(JsonObject jsonNode, String claim)
			throws InvalidJWTException {
		try {
			if (jsonNode.containsKey(claim)) {
				JsonValue jsonValue = jsonNode.get(claim);
				if (jsonValue.getValueType() == ValueType.STRING) {
					return Optional.of(jsonNode.getString(claim));
				} else {
					if (jsonValue.getValueType() == ValueType.NULL) {
						return Optional.empty();
					} else {
						return Optional.of(jsonNode.getString(claim));
					}
				}
			} else {
				return Optional.empty();
			}
		} catch (Exception e) {
			throw new InvalidJWTException(e);
		}
	}

	private String[] splitTokenIntoParts(String token) {
		return token.trim().split(SEPARATOR_REGEX, 3);
	}

	/**
	 * Returns false instead of throwing in each failure case: no JWK, a signature that is not
	 * valid Base64url, an unknown JCA algorithm, no RSA key, a bad key, or failed verification.
	 * parse turns false into SignatureException.
	 */
	private boolean verifySignature(String headerPart, String payloadPart, String signaturePart,
			String algorithm, JWK jwk) {
		if (jwk == null) {
			return false;
		} else {
			try {
				byte[] signatureBytes = Base64.getUrlDecoder().decode(signaturePart);
				String contentParts = String.format("%s.%s", headerPart, payloadPart);
				byte[] contentBytes = contentParts.getBytes(StandardCharsets.UTF_8);

				try {
					// Maps the JWT alg name to its JCA name, for example RS256 to SHA256withRSA.
					Signature signature = Signature.getInstance(SUPPORTED_ALGORITHM_SIGNATURES.get(algorithm));
					RSAPublicKey rsaPublicKey = jwk.getPublicKey();
					if (rsaPublicKey == null) {
						return false;
					}

					signature.initVerify(rsaPublicKey);
					signature.update(contentBytes);
					if (!signature.verify(signatureBytes)) {
						log.fine("JSON Web Token signature failed verification against the JWT Profile specified public key.");
						return false;
					} else {
						return true;
					}
				} catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
					log.info("JSON Web Token signature can not be verified.");
					log.info(e);
					return false;
				}
			} catch (IllegalArgumentException e) {
				log.info("JSON Web Token signature can not be verified.");
				log.info(e);
				return false;
			}
		}
	}

	/**
	 * The keys must stay in step with SUPPORTED_ALGORITHMS. parse admits an algorithm by that
	 * list, and verifySignature then looks it up here.
	 */
	public static Map<String, String> SUPPORTED_ALGORITHM_SIGNATURES =
			Immutables.maps().builder()
					.add("RS256", "SHA256withRSA")
					.add("RS384", "SHA384withRSA")
					.add("RS512", "SHA512withRSA")
					.build();

	public static List<String> SUPPORTED_ALGORITHMS =
			Immutables.lists().builder()
					.add("RS256")
					.add("RS384")
					.add("RS512")
					.build();
}
