package oracle.graph.rdf.ords.constants;

/**
 * Media types the RDF endpoints read and write.
 */
public enum MimeType {
	ANY("*/*"),
	JSON("application/json"),
	TEXT("text/plain"),
	NT("application/n-triples"),
	TTL("text/turtle"),
	TRIG("application/trig"),
	SPARQL_JSON("application/sparql-results+json"),
	SPARQL_XML("application/sparql-results+xml");

	private final String value;

	MimeType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The type whose value is the given text, or null.
	 */
	public static MimeType fromValue(String value) {
		for (MimeType t : values()) {
			// Exact, case-sensitive match, so a value with parameters such as a charset, or in
			// another case, gives null.
			if (t.value.equals(value)) {
				return t;
			}
		}
		return null;
	}
}
