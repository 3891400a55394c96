package oracle.dbtools.standalone;

import java.net.BindException;

/**
 * A port the server is to listen on is taken by another program.
 */
public class PortInUseException extends StandaloneException {

	/**
	 * Used when no host is named; the port reaches the message as decimal text.
	 */
	public PortInUseException(int port, BindException cause) {
		super(StandaloneMessages.ERR_PORT_IN_USE, cause, Integer.toString(port));
		this.port = port;
	}

	/**
	 * The host is the second message argument, after the port.
	 */
	public PortInUseException(int port, String host, BindException cause) {
		super(StandaloneMessages.ERR_HOST_PORT_IN_USE, cause, Integer.toString(port), host);
		this.port = port;
	}

	public int port() {
		return port;
	}

	private final int port;
	private static final long serialVersionUID = 1L;
}
