/*
 * Sends a file or stream to an ICAP antivirus server as a RESPMOD request and maps the reply to
 * CLEAN, INFECTED or UNAVAILABLE. Each public scan first calls connect, which opens a plain or TLS
 * socket into the socket, output and input fields. It then calls setupHeader, which writes the
 * ICAP header and the encapsulated HTTP headers, and scanStream, which streams the body and reads
 * the reply. Reply lines are judged by AVRespond, and disconnect in a finally block closes and
 * clears the connection fields. The threat text and full reply header of the last infected scan
 * stay in fields read through getThreat and getInfectionText.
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
 * The socket, reader and writer are fields shared by every private method, set by connect and
 * cleared by disconnect, so calls on one instance from several threads would share one connection.
 */
@Deprecated
public class AVClient {

	// Constructors
	public AVClient(String server_name, int the_port, String scan_policy) {
		// Leaves preview off and uses a plain socket; the other settings keep their field
		// initialiser values.
		servername = server_name;
		port = the_port;
		scanpolicy = scan_policy;

	}

	/**
	 * sendPreview makes scanStream send the first previewSize bytes first and wait for a 100
	 * Continue; is_secure makes connect take its socket from the default SSLSocketFactory.
	 */
	public AVClient(String server_name, int the_port, String scan_policy, boolean sendPreview, boolean is_secure) {
		servername = server_name;
		port = the_port;
		scanpolicy = scan_policy;
		this._sendPreview = sendPreview;
		this.isSecure = is_secure;
	}

	/**
	 * Full reply header of the last infected scan; scanStream resets it to null at the start of
	 * each scan that passes the small-length check.
	 */
	public String getInfectionText() {
		return this._infectionString;
	}

	/**
	 * Text after "Threat=" on the X-Infection-Found line of the last infected reply, as cut out by
	 * AVRespond.getThreat.
	 */
	public String getThreat() {
		return this._detectedThreat;
	}

	/*
	 * Public Methods
	 */
	public STATUS scanfile(String file_name) throws IOException {
		debug("Scanning:" + file_name);
		long file_length = 0;

		File file = new File(file_name);
		// The file is checked before any connection is made, so a missing file throws
		// FileNotFoundException without opening a socket.
		if (!file.exists()) {
			throw new FileNotFoundException();
		}
		// The length picks the body framing in scanStream: a positive length is sent as one sized
		// chunk, 1 to 4 bytes return CLEAN unsent, and an empty file falls back to per-read
		// chunks.
		file_length = file.length();

		// ICAPUnavailableException from connect, setupHeader or the preview part of scanStream
		// becomes UNAVAILABLE, while other IOExceptions propagate; the finally block disconnects
		// on every path.
		try {
			connect();
			setupHeader(file_name);
			try (InputStream is = new FileInputStream(file)) {
				return scanStream(is, file_length);

			}
		} catch (ICAPUnavailableException e) {
			LOG.log(Level.SEVERE, e.getMessage(), e);
			return STATUS.UNAVAILABLE;
		} finally {
			disconnect();
		}

	}

	public STATUS scanInputStream(InputStream in, String filename, long length) throws IOException {
		debug("Scanning Stream:" + filename + ":" + length);
		// A RuntimeException while connecting or writing headers drops the connection and is
		// rethrown, so failures in this phase reach the caller instead of becoming UNAVAILABLE as
		// they do in scanfile.
		try {
			connect();
			setupHeader(filename);
		} catch (RuntimeException e) {
			disconnect();
			throw e;
		}

		// The caller's stream is closed here whatever the outcome, so this method takes ownership
		// of in; length follows the same rules as the file length in scanfile.
		try (InputStream stream = in) {
			return scanStream(stream, length);

		} catch (ICAPUnavailableException e) {
			LOG.log(Level.SEVERE, "ICAP UNAVAILABLE ERROR: " + e.getMessage(), e);
			return STATUS.UNAVAILABLE;
		} finally {
			disconnect();
		}
	}

	public void setBufferSize(int size) {
		this._bufferSize = size;

	}

	/*
	 * Settings
	 */

	public void setDebug(boolean debug) {
		// Debug messages always go to the logger at FINE; this flag only adds a copy on standard
		// output.
		this._debug = debug;
	}

	public void setPrintInfect(boolean print) {
		// When set, the reply header of an infected scan is logged at SEVERE.
		this._printInfections = print;
	}

	public void setSendPreview(boolean sendPreview) {
		this._sendPreview = sendPreview;
	}

	public void setTimeout(int timeout) {
		// _timeout is static, so this sets the connect and read timeout in milliseconds for every
		// AVClient instance, not just this one.
		_timeout = timeout;

	}

	/**
	 * Private Methods
	 */
	private void connect() {

		// An existing socket is reused as is; only disconnect clears it, and every scan path
		// disconnects at the end.
		if (socket == null) {
			try {
				// Name lookup, socket creation and connect failures all surface as
				// ICAPUnavailableException, which the scan methods handle or pass on.
				InetAddress ip_address = InetAddress.getByName(servername);
				InetSocketAddress iSockAddress = new InetSocketAddress(ip_address, port);
				if (isSecure) {
					socket = SSLSocketFactory.getDefault().createSocket();
				} else {
					socket = new Socket();
				}
				// The same value bounds the connect attempt and each blocking read in recieve.
				socket.setSoTimeout(_timeout);
				socket.connect(iSockAddress, _timeout);
				output = socket.getOutputStream();
				// Replies are read as UTF-8 lines; readLine strips the terminators, so recieve
				// rejoins header lines with plain newlines.
				input = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			} catch (IOException e) {
				throw new ICAPUnavailableException(e);
			}
		}

	}

	private void debug(String string) {
		if (_debug) {
			System.out.println(string);
		}
		LOG.fine(string);

	}

	private void disconnect() {
		// close swallows errors from the reader and writer; only a failure in socket.close reaches
		// the catch and is logged.
		try {
			close(input, output);
			if (socket != null) {
				socket.close();
			}
			socket = null;
			input = null;
			output = null;
		} catch (IOException e) {
			LOG.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * Reads lines until the blank line that ends a header block, appending each with a newline.
	 * value starts as two spaces so the loop runs at least once. At end of stream readLine returns
	 * null, which is appended as the text "null" before the loop stops; a read error or timeout is
	 * logged and the text read so far is returned.
	 */
	private String recieve() {
		String value = "  ";
		String the_message = new String();
		try {
			while ((value != null) && (value.length() != 0)) {
				value = input.readLine();
				the_message += value + "\n";
			}
		} catch (IOException e) {
			LOG.log(Level.SEVERE, e.getMessage(), e);
		}

		debug("<<" + the_message + "\n");
		return the_message;
	}

	private STATUS scanStream(InputStream in, long length) throws IOException {
		// Lengths from 1 to 4, and any negative length such as -1, return CLEAN without sending a
		// body; 0 goes on to chunked sending.
		if ((Long) length != null && length < 5 && length != 0) {
			return STATUS.CLEAN;
		}
		// Cleared here so a clean result does not report the threat of an earlier infected scan.
		this._detectedThreat = null;
		this._infectionString = null;

		byte[] buffer = new byte[_bufferSize];
		int numRead = 0;
		int the_return = 0;
		String header = "";
		debug("File Size:" + length);

		AVRespond avResponse = new AVRespond();

		// Up to previewSize bytes go as one chunk followed by the zero-length chunk, and the reply
		// must be 100 Continue before the rest is sent.
		if (_sendPreview) {
			numRead = readPreview(in, buffer);
			// A stream with fewer than 4 bytes is reported CLEAN without any body being sent.
			if (numRead < 4) {
				return STATUS.CLEAN;
			}
			send((previewSize) + "\r\n");
			send(buffer, 0, numRead);
			debug("Sent preview");
			send("\r\n0\r\n\r\n");
			debug("Waiting on Continue");
			header = recieve();
		}
		String debugStep = "1";

		try {
			boolean chunk = true;

			// header is empty only when no preview was sent; after a preview any reply other than
			// ICAP/1.0 100, including a 204, ends the scan as UNAVAILABLE.
			if (!(header.equals("") || (avResponse.canContinue(header)))) {
				throw new ICAPUnavailableException(new RuntimeException("Can't connect"));
			}
			try {

				// Known length: the remaining body goes as one chunk whose size line is sent up
				// front, e.g. 10000 bytes with preview gives 10000 - 4 = 9996, sent as 270c. chunk
				// then stays false, so the loop writes raw bytes with no per-read size lines.
				if ((Long) length != null && length > 0) {
					send(Long.toHexString(length - (_sendPreview ? previewSize : 0)) + "\r\n");
					LOG.finer("Body Size:" + (length - (_sendPreview ? previewSize : 0)));

					chunk = false;
				}
				long sent = 0;

				// In chunked mode each read becomes its own chunk, with the hex size of numRead
				// before it and CRLF after it; the loop stops on the first read returning 0 or -1.
				while (true) {
					if ((numRead = in.read(buffer, 0, buffer.length)) >= 1) {
					} else {
						break;
					}
					debugStep = "Sending Length ";
					sent += numRead;
					if (chunk) {
						send(Long.toHexString(numRead) + "\r\n");
					}
					LOG.finer("Sent:" + sent);
					debugStep = "Sending Buffer ";
					send(buffer, 0, numRead);
					output.flush();
					debugStep = "Sending End of buffer ";
					if (chunk) {
						send("\r\n");
					}

				}
				output.flush();
				debugStep = "Sending End ";
				// Ends the open chunk if one is still open and sends the zero-length chunk that ends
				// the body.
				send(chunk ? "0\r\n\r\n" : "\r\n0\r\n\r\n");
				debug("Waiting on response....0");
				header = recieve();
			} catch (SocketException e) {
				header = recieve();
			}

			// A reply with no ICAP status line, such as the "null" text recieve returns at end of
			// stream, counts as UNAVAILABLE.
			if (!header.startsWith("ICAP/")) {
				throw new ICAPUnavailableException(new RuntimeException("Did not receive response from ICAP Server"));
			}

			// Any line starting with X-Infection-Found: marks the scan INFECTED, whatever the ICAP
			// status code.
			if (avResponse.isInfected(header)) {
				_infectionString = header;
				this._detectedThreat = avResponse.getThreat(header);
				if (_printInfections) {
					LOG.severe(header);
				}

				return STATUS.INFECTED;
			}
		} catch (ICAPUnavailableException e) {
			// Records how far the exchange got and how many bytes the last read held.
			LOG.severe("Last Step:" + debugStep);
			LOG.severe("Last Header:" + header);
			LOG.severe("Tried to send:" + numRead + " bytes");
			LOG.log(Level.SEVERE, e.getMessage(), e);
			return STATUS.UNAVAILABLE;
		}
		// An ICAP reply with no infection line, such as 200 or 204, is CLEAN.
		return STATUS.CLEAN;

	}

	/**
	 * InputStream.read may return fewer bytes than asked, so the loop keeps reading until
	 * previewSize bytes are in buffer or the stream ends; the total is below previewSize only at
	 * end of stream.
	 */
	private int readPreview(InputStream in, byte[] buffer) throws IOException {
		int total = 0;
		int n;
		while (total < previewSize && (n = in.read(buffer, total, previewSize - total)) > 0) {
			total += n;
		}
		return total;
	}

	private void send(byte[] b, int off, int len) throws IOException {
		// Every caller passes 0 as off, and the write starts at index 0 of b; IOExceptions
		// propagate unwrapped, unlike send(String).
		output.write(b, 0, len);
		LOG.finer("Data>" + len + "\n");

	}

	private int send(String str) {
		// Writes in the platform default charset and flushes at once; an IOException is logged and
		// rethrown as ICAPUnavailableException, and the return value is always 0.
		LOG.finer(">" + str + "|");
		int response = 0;
		try {
			output.write(str.getBytes());
			output.flush();
		} catch (IOException e) {
			LOG.severe(e.getLocalizedMessage());
			throw new ICAPUnavailableException(e);
		}
		return 0;

	}

	private void setupHeader(String fileName) {
		// The Preview header appears only when preview is on, and the body chunks written later by
		// scanStream follow at the announced res-body offset.
		debug("Setting up:" + fileName);
		String reqheader = "GET http://scapi.symantec.com/" + fileName + " HTTP/1.1\r\n" + "Host: scapi.symantec.com\r\n"
				+ "\r\n";
		String resheader = "HTTP/1.1 200 OK\r\n" + "Transfer-Encoding: chunked\r\n" + "\r\n";

		// resheader is 47 bytes, so res-body is always the reqheader byte length plus 47. The text
		// sent below must stay identical to resheader, or the offsets no longer match.
		String header = "RESPMOD icap://" + servername + ":" + port + "/AVSCAN?action=" + scanpolicy + " ICAP/1.0\r\n"
				+ "Host: " + servername + ":" + port + "\r\n" + (_sendPreview ? "Preview: " + previewSize + "\r\n" : "")
				+ "Allow: " + allow + "\r\n" + "Encapsulated: req-hdr=0, res-hdr=" + reqheader.getBytes().length + ", res-body="
				+ (reqheader.getBytes().length + resheader.getBytes().length) + "\r\n" + "\r\n";
		// Order matters: the ICAP header, then the request header, then the response header,
		// exactly as the Encapsulated offsets count them.
		send(header);
		send(reqheader);
		send("HTTP/1.1 200 OK\r\n" + "Transfer-Encoding: chunked\r\n" + "\r\n");

	}

	/**
	 * Closes each non-null argument in turn and ignores its IOException, so one failure does not
	 * stop the rest.
	 */
	private static final void close(Closeable... closeables) {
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

	/* Private Variables */
	private String servername = null;
	private int port = DEFAULT_PORT;
	private boolean isSecure;
	private String scanpolicy = "SCAN";
	private Socket socket = null;
	private OutputStream output = null;
	private BufferedReader input = null;

	/* Connection Options */
	private boolean _sendPreview = false;

	/* Other Settings */
	protected int previewSize = 4;
	/**
	 * Sent as the Allow header, telling the server that a 204 No Content reply is accepted.
	 */
	protected int allow = 204;

	/* Debug Options */
	private boolean _printInfections = false;
	private boolean _debug = false;
	private String _infectionString;
	private int _bufferSize = 4 * 1024;
	private String _detectedThreat;

	/* Defaults */
	public static final int DEFAULT_PORT = 1344;
	/**
	 * Values for scan_policy, which setupHeader places in the action parameter of the ICAP URI.
	 */
	public static final String POLICY_SCAN = "SCAN";
	public static final String POLICY_SCANREPAIRDELETE = "SCANREPAIRDELETE";

	private static final Logger LOG = Logger.getLogger(AVClient.class.getName());

	/**
	 * UNAVAILABLE covers connection and send failures as well as replies that are not the expected
	 * ICAP status.
	 */
	public enum STATUS {
		CLEAN, INFECTED, UNAVAILABLE
	};

	private static int _timeout = 10000;

}
