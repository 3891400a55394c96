package oracle.dbtools.standalone;

import java.io.Closeable;
import java.net.URI;

import oracle.dbtools.plugin.api.logging.Log;

import org.eclipse.jetty.server.Server;

/**
 * A started standalone server.
 */
public class StandaloneServer implements Closeable {

	StandaloneServer(Log log, URI base, Server server) {
		this.log = log;
		this.base = base;
		this.server = server;
	}

	/**
	 * Stops the server. The server is stopped on a thread of its own, so that a request being
	 * served may ask for the stop: the request's thread is one the stop waits for.
	 */
	@Override
	public void close() {
		// close returns at once without waiting for the stop; call join to wait for it.
		Thread stop = new Thread(this::stop, "StandaloneServer-stop");
		stop.start();
	}

	/**
	 * Waits until the server has stopped.
	 * 
	 * @throws InterruptedException if the waiting thread is interrupted
	 */
	public void join() throws InterruptedException {
		server.join();
	}

	/**
	 * @return the URI of the web application, null if the server listens on no port
	 */
	public URI uri() {
		return base;
	}

	private void stop() {
		try {
			// A failed server is not stopped again, and destroy follows only a stop that
			// completed. Exceptions are logged, since no caller is waiting on this thread.
			if (!server.isStopped() && !server.isFailed()) {
				server.stop();
			}
			if (server.isStopped()) {
				server.destroy();
			}
		} catch (Exception e) {
			log.warning(e);
		}
	}

	private final URI base;
	private final Log log;
	private final Server server;
}
