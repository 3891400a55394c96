package oracle.dbtools.standalone;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**
 * Tells whether a port is taken, by trying to listen on it.
 */
final class Sockets {

	private Sockets() {
	}

	/**
	 * @param port the port
	 * @return whether the port can't be listened on, on any address
	 */
	static boolean isPortInUse(int port) {
		return isPortInUse(port, null);
	}

	/**
	 * @param port    the port
	 * @param address the address, null for any address
	 * @return whether the port can't be listened on at the address
	 */
	static boolean isPortInUse(int port, InetAddress address) {
		try (ServerSocket socket = new ServerSocket()) {
			// Lets the bind succeed while old connections on the port linger in TIME_WAIT, so
			// lingering connections alone don't make the port look taken.
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(address, port));
			return false;
		} catch (IOException e) {
			// Any IOException counts as in use, not only a BindException.
			return true;
		}
	}
}
