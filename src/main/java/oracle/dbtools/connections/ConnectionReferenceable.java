package oracle.dbtools.connections;

/**
 * A connection that can be saved as a {@link ConnectionReference}.
 */
public interface ConnectionReferenceable {

	/**
	 * DatabaseProvider implements this and may leave unsaved or unencryptable properties out of
	 * the reference.
	 */
	ConnectionReference getReference();
}
