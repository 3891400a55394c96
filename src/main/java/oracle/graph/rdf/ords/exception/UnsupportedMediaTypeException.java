package oracle.graph.rdf.ords.exception;

/**
 * A request asks for, or sends, a media type the endpoint does not support.
 */
public class UnsupportedMediaTypeException extends Exception {

	/**
	 * Fixed serialization id; keep it unless the serialized form of this exception changes.
	 */
	private static final long serialVersionUID = 1L;

	public UnsupportedMediaTypeException(String message) {
		super(message);
	}
}
