package oracle.dbtools.icap;

import com.google.common.io.CountingInputStream;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.buffers.BufferHandle;
import oracle.dbtools.common.buffers.Buffers;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Scans uploaded content with the ICAP server named by the icap.server setting, on icap.port, or
 * over TLS on icap.secure.port when that is set. Without icap.server nothing is scanned.
 */
public class ICAPScan {

	public ICAPScan(Log log, Configuration conf) {
		this.log = log;
		this.server = conf.get("icap.server");
		final String securePort = conf.get("icap.secure.port");
		this.secure = !NullOrEmpty.nullOrEmpty(securePort);
		final String port = secure ? securePort : conf.get("icap.port");
		// Without either port setting the port is AVClient.DEFAULT_PORT. A non-numeric setting
		// throws NumberFormatException here.
		this.port = NullOrEmpty.nullOrEmpty(port) ? AVClient.DEFAULT_PORT : Integer.parseInt(port.trim());
	}

	/**
	 * Reads the whole stream, has it scanned and returns a stream of the same content. The given
	 * stream is closed; closing the returned one releases the copy.
	 *
	 * @param in the content to scan
	 * @return the content, when it is clean, or the given stream when no server is configured
	 * @throws InfectedFileException when the server finds a threat
	 * @throws ICAPUnavailableException when the server can't be used
	 */
	public InputStream scanStream(InputStream in) throws IOException {
		if (NullOrEmpty.nullOrEmpty(server)) {
			return in;
		}
		// The count grows while the content is buffered, so getCount() below is the full length
		// passed to the client.
		final CountingInputStream counting = new CountingInputStream(in);
		final BufferHandle buffer;
		// The caller's stream is closed as soon as it is buffered. The scan and the returned
		// stream both read the buffer.
		try (InputStream stream = in) {
			buffer = Buffers.buffer(counting);
		}
		boolean clean = false;
		try {
			final ICAPClient client = new ICAPClient.ICAPClientBuilder(server, port).secure(secure).build();
			// An empty upload gives length 0, which the client sends as chunked content of unknown
			// length.
			final AVResponse response = client.scanInputStream(buffer.getStream(), UPLOAD, counting.getCount());
			log.fine("ICAP scan of " + counting.getCount() + " bytes on " + server + ":" + port + ": " + response);
			switch (response.getStatus()) {
			case CLEAN:
				clean = true;
				return Closeables.alsoClose(buffer.getStream(), buffer);
			case INFECTED:
				throw new InfectedFileException(response.getThreat());
			default:
				throw new ICAPUnavailableException(response.getException());
			}
		} finally {
			// Only a clean result passes the buffer to the caller. Infected, unavailable and
			// failing scans release it here.
			if (!clean) {
				Closeables.close(buffer);
			}
		}
	}

	private final Log log;
	private final int port;
	private final boolean secure;
	private final String server;

	private static final String UPLOAD = "upload";
}
