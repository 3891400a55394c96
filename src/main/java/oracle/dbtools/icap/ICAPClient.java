/*
 * Scans a file or stream through an ICAP RESPMOD request to an antivirus server and returns an
 * AVResponse with status CLEAN, INFECTED or UNAVAILABLE. Settings are fixed when
 * ICAPClientBuilder.build copies them into final fields. Each scan opens its own ICAPConnection in
 * connect, writes the ICAP and encapsulated HTTP headers in setupHeader, then streams the body and
 * reads the reply in scanStream. The connection is closed through try-with-resources or finally,
 * and reply lines are judged by AVRespond. No per-scan state is kept in fields.
 */
package oracle.dbtools.icap;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocketFactory;

/**
 * An immutable Java client for the ICAP protocol
 */
public class ICAPClient {

	/**
	 * The constructor is private. Use {@link ICAPClientBuilder} to create an {@link ICAPClient}.
	 *
	 */
	private ICAPClient(ICAPClientBuilder builder) {
		// Copies every builder setting, so later changes to the builder do not affect a client
		// already built.
		this.serverName = builder.serverName;
		this.port = builder.port;
		this.scanPolicy = builder.scanPolicy;
		this.sendPreview = builder.sendPreview;
		this.isSecure = builder.isSecure;
		this.printInfections = builder.printInfections;
		this.debug = builder.debug;
		this.bufferSize = builder.bufferSize;
		this.timeout = builder.timeout;
	}

	/** Public Methods */
	public AVResponse scanfile(String fileName) throws IOException {
		debug("Scanning:" + fileName);

		File file = new File(fileName);
		if (!file.exists()) {
			throw new FileNotFoundException();
		}

		// ICAPUnavailableException from connecting, writing headers or the preview step becomes an
		// UNAVAILABLE response carrying the exception; the connection and file stream are closed
		// on every path.
		try {
			try (ICAPConnection conn = connect()) {
				setupHeader(conn, fileName);
				try (InputStream is = new FileInputStream(file)) {
					return scanStream(conn, is, file.length());
				}
			}
		} catch (ICAPUnavailableException e) {
			return new AVResponseImpl(AVStatus.UNAVAILABLE, e);
		}
	}

	public AVResponse scanInputStream(InputStream in, String filename, long length) throws IOException {
		debug("Scanning Stream:" + filename + ":" + length);
		ICAPConnection conn;
		// A connect failure here also becomes UNAVAILABLE. The caller's stream is closed when the
		// scan ends, and the finally block closes the connection.
		try {
			conn = connect();

			try (InputStream stream = in) {
				setupHeader(conn, filename);
				return scanStream(conn, stream, length);
			} finally {
				if (conn != null) {
					conn.close();
				}
			}

		} catch (ICAPUnavailableException e) {
			return new AVResponseImpl(AVStatus.UNAVAILABLE, e);
		}
	}

	/** Private Methods */
	private ICAPConnection connect() {
		try {
			// Lookup, socket and connect failures are rethrown as ICAPUnavailableException, which
			// the scan methods turn into UNAVAILABLE.
			InetAddress ipAddress = InetAddress.getByName(serverName);
			InetSocketAddress iSockAddress = new InetSocketAddress(ipAddress, port);
			Socket socket;
			if (isSecure) {
				socket = SSLSocketFactory.getDefault().createSocket();
			} else {
				socket = new Socket();
			}
			// timeout, in milliseconds, bounds the connect and every blocking read of the reply.
			socket.setSoTimeout(timeout);
			socket.connect(iSockAddress, timeout);
			ICAPConnection conn = new ICAPConnection(socket,
					new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")), socket.getOutputStream());
			return conn;
		} catch (IOException e) {
			throw new ICAPUnavailableException(e);
		}

	}

	private void debug(String string) {
		// Messages always go to the logger at FINE; the debug flag only adds a copy on standard
		// output.
		if (debug) {
			System.out.println(string);
		}
		LOG.fine(string);

	}

	private String cleanNonASCIICharacters(String str) {
		// Replaces each non-ASCII character with an underscore, removes ASCII control characters
		// and trims, e.g. "é\tx.pdf " becomes "_x.pdf". The result is pure ASCII, so its length()
		// equals its byte count under US-ASCII, which the Encapsulated offsets in setupHeader rely
		// on.
		str = str.replaceAll("[^\\x00-\\x7F]", "_");
		str = str.replaceAll("\\p{Cntrl}", "");
		return str.trim();
	}

	private AVResponse scanStream(ICAPConnection conn, InputStream in, long length) throws IOException {
		// Lengths from 1 to 4 and any negative length return CLEAN without sending a body; 0 goes
		// on to chunked sending.
		if ((length < 5 && length != 0)) {
			return new AVResponseImpl(AVStatus.CLEAN);
		}
		byte[] buffer = new byte[bufferSize];
		int numRead = 0;
		String header = "";
		debug("File Size:" + length);

		AVRespond avResponse = new AVRespond();

		// Preview sends the first 4 bytes as a chunk, then the zero-length chunk, and the reply
		// decides whether the rest is needed.
		if (sendPreview) {
			numRead = readPreview(in, buffer);
			if (numRead < 4) {
				return new AVResponseImpl(AVStatus.CLEAN);
			}
			conn.send("4\r\n");
			conn.send(buffer, 0, numRead);
			debug("Sent preview");
			conn.send("\r\n0\r\n\r\n");
			debug("Waiting on Continue");
			header = conn.recieve();
		}
		String debugStep = "1";

		try {
			boolean chunk = true;

			// A 204 No Content reply to the preview ends the scan as CLEAN; without preview header
			// is empty, which needsContent treats as needing content.
			if (!avResponse.needsContent(header)) {
				return new AVResponseImpl(AVStatus.CLEAN);
			}
			// After a preview, any status other than 100 Continue makes the scan UNAVAILABLE.
			if (!((header.equals("")) || (avResponse.canContinue(header)))) {
				throw new ICAPUnavailableException(new RuntimeException("Can't connect"));
			}
			try {

				// Known length: one size line for the whole remaining body is sent up front, e.g.
				// 10000 bytes with preview gives 9996, sent as 270c. chunk becomes false, so the
				// loop writes raw bytes.
				if ((Long) length != null && length > 0) {
					conn.send(Long.toHexString(length - (sendPreview ? 4 : 0)) + "\r\n");
					LOG.finer("Body Size:" + (length - (sendPreview ? 4 : 0)));

					chunk = false;
				}
				long sent = 0;

				// In chunked mode each read becomes its own chunk, with the hex numRead before it
				// and CRLF after it; a read of 0 or -1 ends the loop.
				while (true) {
					if ((numRead = in.read(buffer, 0, buffer.length)) >= 1) {
					} else {
						break;
					}
					debugStep = "Sending Length ";
					sent += numRead;
					if (chunk) {
						conn.send(Long.toHexString(numRead) + "\r\n");
					}
					LOG.finer("Sent:" + sent);
					debugStep = "Sending Buffer ";
					conn.send(buffer, 0, numRead);
					conn.flush();
					debugStep = "Sending End of buffer ";
					if (chunk) {
						conn.send("\r\n");
					}

				}
				conn.flush();
				debugStep = "Sending End ";
				// Closes the single sized chunk with CRLF before the zero-length chunk, or in
				// chunked mode sends only the zero-length chunk that ends the body.
				conn.send(chunk ? "0\r\n\r\n" : "\r\n0\r\n\r\n");
				conn.flush();
				debug("Waiting on response....");
				header = conn.recieve();
			} catch (SocketException e) {
				header = conn.recieve();
			}

			// The infection check runs before the status-line check, so any reply holding an
			// X-Infection-Found: line counts as INFECTED.
			if (avResponse.isInfected(header)) {
				if (printInfections) {
					LOG.severe(header);
				}
				return new AVResponseImpl(AVStatus.INFECTED, avResponse.getThreat(header), header);
			}
			// A reply with no ICAP status line, such as the "null" line recieve returns at end of
			// stream, becomes UNAVAILABLE.
			if (!header.startsWith("ICAP/")) {
				throw new ICAPUnavailableException(new RuntimeException("ORDS Did not receive response from ICAP Server"));
			}
		} catch (ICAPUnavailableException e) {
			LOG.severe("ICAP Scan failed. Last Step: " + debugStep + " Last Header: " + header + " Tried to send " + numRead
					+ " bytes");
			return new AVResponseImpl(AVStatus.UNAVAILABLE, e);
		}
		return new AVResponseImpl(AVStatus.CLEAN);

	}

	private int readPreview(InputStream in, byte[] buffer) throws IOException {
		int total = 0;
		int n;
		// read may return fewer bytes than asked, so this loops until previewSize bytes are in
		// buffer or the stream ends.
		while (total < previewSize && (n = in.read(buffer, total, previewSize - total)) > 0) {
			total += n;
		}
		return total;
	}

	private void setupHeader(ICAPConnection conn, String fileName) {
		// With fileName "a.txt", reqheader is 46 characters and resheader 47, so the header
		// announces res-hdr=46 and res-body=93. The third send must stay identical to resheader,
		// or the announced body offset no longer matches.
		debug("Setting up:" + fileName);
		String reqheader = "GET /" + cleanNonASCIICharacters(fileName) + " HTTP/1.1\r\n" + "Host: notarealurl.com\r\n"
				+ "\r\n";
		String resheader = "HTTP/1.1 200 OK\r\n" + "Transfer-Encoding: chunked\r\n" + "\r\n";

		String header = "RESPMOD icap://" + serverName + ":" + port + "/AVSCAN?action=" + scanPolicy + " ICAP/1.0\r\n"
				+ "Host: " + serverName + ":" + port + "\r\n" + (sendPreview ? "Preview: " + previewSize + "\r\n" : "")
				+ "Allow: " + allow + "\r\n" + "Encapsulated: req-hdr=0, res-hdr=" + reqheader.length() + ", res-body="
				+ (reqheader.length() + resheader.length()) + "\r\n" + "\r\n";
		conn.send(header);
		conn.send(reqheader);
		conn.send("HTTP/1.1 200 OK\r\n" + "Transfer-Encoding: chunked\r\n" + "\r\n");

	}

	/* Builder specific variables */
	private final String serverName;
	private final int port;
	private final int bufferSize;
	private final boolean debug;
	private final boolean isSecure;
	private final boolean printInfections;
	private final String scanPolicy;
	private final boolean sendPreview;
	private final int timeout;

	/* Other Options */
	protected final int previewSize = 4;
	/**
	 * Sent as the Allow header, telling the server that a 204 No Content reply is accepted.
	 */
	protected final int allow = 204;

	/* Defaults */
	public static final String POLICY_SCAN = "SCAN";
	public static final String POLICY_SCANREPAIRDELETE = "SCANREPAIRDELETE";
	private static final Logger LOG = Logger.getLogger(ICAPClient.class.getName());

	/**
	 * Only serverName and port are required; each setter returns the builder for chaining, and
	 * each build call makes a new client from the current values.
	 */
	public static class ICAPClientBuilder {

		public ICAPClientBuilder(String serverName, int port) {
			this.serverName = serverName;
			this.port = port;
		}

		public ICAPClient build() {
			return new ICAPClient(this);
		}

		public ICAPClientBuilder bufferSize(int bufferSize) {
			this.bufferSize = bufferSize;
			return this;
		}

		public ICAPClientBuilder debug(boolean debug) {
			this.debug = debug;
			return this;
		}

		public ICAPClientBuilder printInfections(boolean printInfections) {
			this.printInfections = printInfections;
			return this;
		}

		public ICAPClientBuilder secure(boolean isSecure) {
			this.isSecure = isSecure;
			return this;
		}

		public ICAPClientBuilder scanPolicy(String scanPolicy) {
			this.scanPolicy = scanPolicy;
			return this;
		}

		public ICAPClientBuilder sendPreview(boolean sendPreview) {
			this.sendPreview = sendPreview;
			return this;
		}

		public ICAPClientBuilder timeout(int timeout) {
			this.timeout = timeout;
			return this;
		}

		/* Builder specific variables */
		private final String serverName;
		private final int port;

		/* Other Options */
		private int bufferSize = 4 * 1024;

		/* Debug Options */
		private boolean debug = false;
		private boolean isSecure = false;
		private boolean printInfections = false;
		private String scanPolicy = POLICY_SCAN;
		private boolean sendPreview = false;
		/**
		 * Milliseconds, used for both connect and reads.
		 */
		private int timeout = 10000;
	}

	/**
	 * Holds one scan's socket with its UTF-8 reader and raw writer; as an inner class, its recieve
	 * prints through the enclosing client's debug setting.
	 */
	private class ICAPConnection implements AutoCloseable {
		public void close() {
			// Closes reader, writer and socket in that order and ignores their IOExceptions.
			close(input, output, socket);
		}

		private final Socket socket;
		private final OutputStream output;
		private final BufferedReader input;

		public ICAPConnection(Socket socket, BufferedReader input, OutputStream output) {
			this.socket = socket;
			this.output = output;
			this.input = input;
		}

		public void flush() throws IOException {
			this.output.flush();
		}

		public String recieve() {
			// Reads lines until the blank line ending the header block; the two-space start value
			// makes the loop run at least once, end of stream appends the text "null", and a read
			// error or timeout returns what was read so far.
			String value = "  ";
			StringBuilder message = new StringBuilder();
			try {
				while ((value != null) && (value.length() != 0)) {
					value = input.readLine();
					message.append(value + "\n");
				}
			} catch (IOException e) {
				LOG.log(Level.SEVERE, e.getMessage(), e);
			}
			debug("<<" + message + "\n");
			return message.toString();
		}

		public void send(byte[] b, int off, int len) throws IOException {
			// Writes without flushing, since scanStream flushes after each buffer; every caller
			// passes 0 as off, and the write starts at index 0 of b.
			output.write(b, 0, len);
			LOG.finer("Data>" + len + "\n");
		}

		public int send(String str) {
			// Writes the string as US-ASCII and flushes at once; an IOException is logged and
			// rethrown as ICAPUnavailableException, and the return value is always 0.
			LOG.finer(">" + str + "|");
			int response = 0;
			try {
				output.write(str.getBytes("US-ASCII"));
				output.flush();
			} catch (IOException e) {
				LOG.severe(e.getLocalizedMessage());
				throw new ICAPUnavailableException(e);
			}
			return 0;

		}

		private final void close(Closeable... closeables) {
			// Closes each non-null argument in turn, so one failing close does not stop the rest.
			if (closeables == null) {
				return;
			}
			for (Closeable closeable : closeables) {
				if (closeable != null) {
					try {
						closeable.close();
					} catch (IOException e) {
						// ignored
					}
				}
			}
		}
	}
}
