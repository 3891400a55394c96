package oracle.dbtools.lsp;

/**
 * A command the client can call by name with workspace/executeCommand.
 */
public interface RemoteProcedure {
	/**
	 * @param arguments the command's arguments; "empty" where the client gave none
	 * @return the result, JSON text or a plain message
	 */
	String run(String[] arguments);
}
