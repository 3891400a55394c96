package oracle.graph.rdf.ords.util;

import java.util.regex.Pattern;

import oracle.graph.rdf.ords.constants.ErrorMessages;
import oracle.graph.rdf.ords.constants.MimeType;
import oracle.graph.rdf.ords.exception.UnsupportedMediaTypeException;
import oracle.spatial.rdf.client.InvalidResourceException;

/**
 * Checks on values before they are written into a response, so that data read from the database
 * or sent by a client can never break out of the document it is written into.
 */
public class SecurityUtils {

	/**
	 * Letters, then hyphen-separated letter-or-digit parts, e.g. "en" or "en-US"; empty parts such
	 * as "en-" are rejected.
	 */
	private static final Pattern LANG_TAG = Pattern.compile("[A-Za-z]+(-[A-Za-z0-9]+)*");
	private static final Pattern BNODE_LABEL = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9_.\\-]*");
	private static final String IRI_EXCLUDED = "<>\"{}|^`\\";

	private SecurityUtils() {
	}

	/**
	 * Returns the media type when it is one the endpoints know.
	 */
	public static String validateRdfMimeType(String mimeType) throws UnsupportedMediaTypeException {
		// A null, or any text that is not exactly one of the MimeType values (parameters or other
		// case included), is rejected with the fixed message, never the input.
		if (mimeType == null || MimeType.fromValue(mimeType) == null) {
			throw new UnsupportedMediaTypeException(ErrorMessages.UNSUPPORTED_MEDIA_TYPE_MSG);
		}
		return mimeType;
	}

	/**
	 * The message when it is one of the fixed texts about unsupported formats, otherwise a generic
	 * text, so that no client input is echoed.
	 */
	public static String sanitizeUnsupportedMediaTypeMessage(String message) {
		if (ErrorMessages.UNSUPPORTED_RDF_RETURN_FORMAT_MSG.equals(message)
				|| ErrorMessages.UNSUPPORTED_SPARQL_RESULT_FORMAT_MSG.equals(message)
				|| ErrorMessages.UNSUPPORTED_RDF_INPUT_FORMAT_MSG.equals(message)) {
			return message;
		}
		return ErrorMessages.UNSUPPORTED_MEDIA_TYPE_MSG;
	}

	/**
	 * The value is left out of the message, so rejected input is never echoed back.
	 */
	private static InvalidResourceException invalid(String value) {
		return new InvalidResourceException(ErrorMessages.INVALID_RDF_RESOURCE_SYNTAX_MSG);
	}

	private static boolean isIriText(String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Space, control characters and the listed delimiters fail the check; characters above
			// 0x7F pass.
			if (c <= 0x20 || IRI_EXCLUDED.indexOf(c) >= 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks a term in N-Triples form: &lt;iri&gt;, _:label, or a quoted literal (its special
	 * characters escaped) with an optional language tag or datatype.
	 */
	public static String validateRdfTerm(String term) throws InvalidResourceException {
		if (term == null || term.length() == 0) {
			throw invalid(term);
		}
		char first = term.charAt(0);
		switch (first) {
		case '<':
			if (term.length() < 2 || !term.endsWith(">") || !isIriText(term.substring(1, term.length() - 1))) {
				throw invalid(term);
			}
			return term;
		case '_':
			if (!term.startsWith("_:") || !BNODE_LABEL.matcher(term.substring(2)).matches()) {
				throw invalid(term);
			}
			return term;
		case '"': {
			// The last quote closes the value, so any quote before it must be escaped; end 0 means
			// only the opening quote is there.
			int end = term.lastIndexOf('"');
			if (end < 1) {
				throw invalid(term);
			}
			validateLiteralValueName(term.substring(1, end));
			String rest = term.substring(end + 1);
			if (rest.length() == 0) {
				return term;
			}
			if (rest.startsWith("@")) {
				validateLangTag(rest.substring(1));
				return term;
			}
			if (rest.startsWith("^^<") && rest.endsWith(">") && isIriText(rest.substring(3, rest.length() - 1))) {
				return term;
			}
			throw invalid(term);
		}
		default:
			// Only a letter or digit is echoed in the message; any other leading character shows
			// as '?'.
			throw new InvalidResourceException(String.format(ErrorMessages.UNEXPECTED_LEADING_CHARACTER_FOR_RDF_TERM_MSG,
					Character.isLetterOrDigit(first) ? String.valueOf(first) : "?"));
		}
	}

	public static String validateBoolean(String value) throws InvalidResourceException {
		// Exact lower-case match only; "TRUE" or null is rejected.
		if (!"true".equals(value) && !"false".equals(value)) {
			throw invalid(value);
		}
		return value;
	}

	/**
	 * Checks an IRI value (possibly XML escaped) before it is written as text.
	 */
	public static String validateUriValueName(String value) throws InvalidResourceException {
		if (value == null || !isIriText(value)) {
			throw invalid(value);
		}
		return value;
	}

	public static String validateLangTag(String lang) throws InvalidResourceException {
		if (lang == null || !LANG_TAG.matcher(lang).matches()) {
			throw invalid(lang);
		}
		return lang;
	}

	/**
	 * Checks a literal value whose backslash, double quote and line breaks are escaped: it holds
	 * no other control character and no double quote that is not escaped.
	 */
	public static String validateLiteralValueName(String value) throws InvalidResourceException {
		if (value == null) {
			throw invalid(value);
		}
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c < 0x20) {
				throw invalid(value);
			}
			if (c == '\\') {
				// Skips the escaped character, which may be any character from 0x20 up, a quote or
				// backslash included; a lone backslash at the end is rejected.
				i++;
				if (i >= value.length() || value.charAt(i) < 0x20) {
					throw invalid(value);
				}
			} else if (c == '"') {
				throw invalid(value);
			}
		}
		return value;
	}

	public static String validateBnodeValueName(String label) throws InvalidResourceException {
		if (label == null || !BNODE_LABEL.matcher(label).matches()) {
			throw invalid(label);
		}
		return label;
	}
}
