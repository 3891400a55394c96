/*
 * Holds one named JWT claim and its JSON value, with typed accessors that accept only the matching
 * JSON type or JSON null. Equality compares the key first, then the value, then falls back to a
 * JWTClaimCustomValueCompare on either side. That fallback lets a single expected value match a
 * different token representation. Every JWT claim name used by the package is defined here as a
 * constant.
 */
package oracle.dbtools.oauth.jwt;

import jakarta.json.JsonNumber;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.Objects;

import oracle.dbtools.common.validation.IllegalArgumentChecker;

public class JWTClaim {
	private final String key;
	protected final JsonValue value;
	public static final String AUDIENCE_CLAIM = "aud";
	public static final String ISSUER_CLAIM = "iss";
	public static final String SUBJECT_CLAIM = "sub";
	public static final String SCOPE_CLAIM = "scope";
	public static final String SCP_CLAIM = "scp";
	public static final String EXP_CLAIM = "exp";
	public static final String KID_CLAIM = "kid";
	public static final String TYPE_CLAIM = "typ";
	public static final String ALGORITHM_CLAIM = "alg";
	public static final String TYPE_CLAIM_JWT = "JWT";
	public static final String IAT = "iat";
	public static final String EXP = "exp";
	public static final String NBF = "nbf";
	public static final String X5T_CLAIM = "x5t";

	/**
	 * The key must be non-empty and the value non-null; a JSON null value is still allowed and is
	 * reported by hasNullValue.
	 */
	public JWTClaim(String key, JsonValue value) {
		IllegalArgumentChecker.ifNullOrEmptyThrowIAE(key);
		IllegalArgumentChecker.ifNullThrowIAE(value);
		this.key = key;
		this.value = value;
	}
	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}
	/**
	 * @return the value as a long, or null for a JSON null
	 */
	public Long getLongValue() throws InvalidJWTClaimsException {
		// JsonNumber.longValue truncates any fraction, so 1700000000.9 becomes 1700000000. A
		// string such as "1700000000" is not converted; it throws InvalidJWTClaimsException.
		if (value.getValueType() == JsonValue.ValueType.NUMBER)
			return ((JsonNumber) value).longValue();
		if (value.getValueType() == JsonValue.ValueType.NULL)
			return null;
		throw new InvalidJWTClaimsException();
	}

	/**
	 * This accepts only a JSON string or JSON null. A number or array, such as a scope sent as
	 * ["a","b"], throws InvalidJWTClaimsException.
	 */
	public String getStringValue() throws InvalidJWTClaimsException {
		if (value.getValueType() == JsonValue.ValueType.STRING)
		 return ((JsonString) value).getString();
		if (value.getValueType() == JsonValue.ValueType.NULL)
			return null;
		throw new InvalidJWTClaimsException();
	}
	/**
	 * @return the value
	 */
	public JsonValue getValue() {
		return value;
	}

	public boolean hasNullValue() {
		if( value.getValueType() == JsonValue.ValueType.NULL)
			return true;
		return false;
	}
	/**
	 * This is a checked exception with no message. Callers wrap it or map it to an invalid-token
	 * result.
	 */
	public static class InvalidJWTClaimsException extends Exception {

		private static final long serialVersionUID = 4830821516274253842L;

	}
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "JWTClaim [key=" + key + ", value=" + value + "]";
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return Objects.hash(key, value);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof JWTClaim))
			return false;
		JWTClaim other = (JWTClaim) obj;
		if (!Objects.equals(key, other.key))
			return false;
		// When keys match, plain value equality decides first. Only after that fails is a custom
		// comparer consulted, this object's before the other's.
		if(Objects.equals(value, other.value))
			return true;
		if (this instanceof JWTClaimCustomValueCompare )
			return ((JWTClaimCustomValueCompare) this).customValueCompare(other);
		if (obj instanceof JWTClaimCustomValueCompare )
			return ((JWTClaimCustomValueCompare) other).customValueCompare(this);
		return false;
	}
}
