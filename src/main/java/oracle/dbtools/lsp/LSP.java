/*
 * Runs the server side of a language server protocol session over two streams. A reader thread
 * parses JSON-RPC messages framed by Content-Length, records $/cancelRequest ids at once and
 * queues every other message. run takes messages from that queue on its own thread, and dispatch
 * calls the matching LanguageServer method and writes a result or error under the same id. A third
 * thread sends the results that server code places in asyncResponses. Every outgoing message
 * passes through the synchronized write. The static instance and server are set only by main, and
 * getServer and windowShowMessage depend on them.
 */
package oracle.dbtools.lsp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.lsp.features.Position;
import oracle.dbtools.lsp.features.Range;
import oracle.dbtools.parser.json.Jsonable;
import oracle.dbtools.parser.json.NamedValue;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;

/**
 * The language server protocol engine: reads JSON-RPC messages framed by Content-Length
 * headers from the client, calls the {@link LanguageServer} method of each request or
 * notification, and writes the responses. Results that the server produces on threads of its
 * own are put in asyncResponses under the request id and sent when they appear.
 */
public class LSP {
	public static final Logger Log = Logger.getLogger(LSP.class.getName());

	/**
	 * The start of a document, empty.
	 */
	public static final Range zeroRange = new Range(new Position(0, 0), new Position(0, 0));
	/**
	 * The first character of a document.
	 */
	public static final Range oneRange = new Range(new Position(0, 0), new Position(0, 1));
	/**
	 * A whole document; its end is past any last line.
	 */
	public static final Range fullRange = new Range(new Position(0, 0), new Position(1000000, 0));

	/**
	 * Set only by main; an LSP built any other way leaves both null.
	 */
	private static LSP instance = null;
	private static LanguageServer server = null;

	public static LanguageServer getServer() {
		return server;
	}

	/**
	 * Results of requests answered on other threads, by request id.
	 */
	public final Map<Integer, Object> asyncResponses = new ConcurrentHashMap<Integer, Object>();

	private final InputStream in;
	private final OutputStream out;
	private final LinkedBlockingDeque<NamedValue> queue = new LinkedBlockingDeque<NamedValue>();
	private final Set<Integer> cancelled = ConcurrentHashMap.newKeySet();
	private int nextRequestId = 1;
	private volatile boolean running = true;

	public LSP(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	/**
	 * Serves the client on standard input and output; whatever else the program prints goes to
	 * standard error.
	 */
	public static void main(String[] args) throws Exception {
		// The real standard output is kept for protocol frames and System.out is redirected, so
		// stray prints cannot break the framing.
		PrintStream protocol = System.out;
		System.setOut(System.err);
		instance = new LSP(System.in, protocol);
		server = new LanguageServer(instance);
		instance.run();
		System.exit(0);
	}

	public void run() throws InterruptedException {
		Thread reader = new Thread(this::read, "lsp reader");
		reader.setDaemon(true);
		reader.start();
		Thread async = new Thread(this::sendAsync, "lsp async responses");
		async.setDaemon(true);
		async.start();
		// Polling with a timeout lets the loop notice that the reader has died at end of input and
		// stop. An exit message stops the loop by clearing running.
		while (running) {
			NamedValue msg = queue.poll(500, TimeUnit.MILLISECONDS);
			if (msg == null) {
				if (!reader.isAlive()) {
					break;
				}
				continue;
			}
			dispatch(msg);
		}
	}

	private void read() {
		try {
			while (running) {
				String body = readMessage();
				if (body == null) {
					break;
				}
				NamedValue msg;
				try {
					msg = NamedValue.parse(body);
				} catch (IllegalArgumentException e) {
					// A body that cannot be parsed gets a parse error with a null id, since its id
					// is unknown.
					sendError(null, -32700, e.getMessage());
					continue;
				}
				NamedValue method = msg.child("\"method\"");
				// Cancellations skip the queue, so they are recorded before the cancelled request
				// is reached. The id goes through id() so that it matches the int keys dispatch
				// uses.
				if (method != null && "\"$/cancelRequest\"".equals(method.atomic)) {
					cancelled.add(id(msg.child("\"params\"").child("\"id\"")));
					continue;
				}
				queue.put(msg);
			}
		} catch (IOException | InterruptedException e) {
			Log.log(Level.SEVERE, "reading from the client failed", e);
		}
	}

	/**
	 * Reads header lines byte by byte up to each newline, trimming them so CRLF endings work. Only
	 * Content-Length is used, matched without regard to case. A blank line ends the headers only
	 * once a length is known; "Content-Length: 17" followed by an empty line reads 17 bytes of
	 * UTF-8. Returns null at end of input.
	 */
	private String readMessage() throws IOException {
		int length = -1;
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		while (true) {
			int c = in.read();
			if (c < 0) {
				return null;
			}
			if (c == '\n') {
				String header = line.toString(StandardCharsets.US_ASCII).trim();
				line.reset();
				if (header.isEmpty()) {
					if (0 <= length) {
						break;
					}
					continue;
				}
				if (header.toLowerCase().startsWith("content-length:")) {
					length = Integer.parseInt(header.substring("content-length:".length()).trim());
				}
			} else {
				line.write(c);
			}
		}
		// Blocks until length bytes have arrived or the stream ends.
		byte[] body = in.readNBytes(length);
		return new String(body, StandardCharsets.UTF_8);
	}

	private void sendAsync() {
		while (running) {
			for (Integer id : asyncResponses.keySet()) {
				// remove hands each value to one taker only, so each result is sent once; the id
				// is written as a bare number.
				Object result = asyncResponses.remove(id);
				if (result != null) {
					sendResult(String.valueOf(id), result);
				}
			}
			try {
				// A result is picked up at most about 50 ms after it appears.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Numeric ids parse to ints, other ids fall back to their string's hash code, and a missing id
	 * gives -1. An id of 7 gives 7, so both forms can sit in the same int set.
	 */
	private static int id(NamedValue id) {
		if (id == null) {
			return -1;
		}
		String s = Util.cleanText(id.atomic);
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return s.hashCode();
		}
	}

	private void dispatch(NamedValue msg) {
		NamedValue idValue = msg.child("\"id\"");
		NamedValue methodValue = msg.child("\"method\"");
		if (methodValue == null) {
			return; // a response to one of our requests
		}
		String id = idValue == null ? null : idValue.atomic;
		int intId = id(idValue);
		String method = Util.cleanText(methodValue.atomic);
		NamedValue params = msg.child("\"params\"");
		if (params == null) {
			params = new NamedValue();
		}
		// A request cancelled before it is reached is answered with the request-cancelled code and
		// is not run; remove also clears its mark.
		if (id != null && cancelled.remove(intId)) {
			sendError(id, -32800, "Request cancelled");
			return;
		}
		try {
			Object result = null;
			switch (method) {
			case "initialize":
				result = server.initialize(params);
				break;
			case "initialized":
				server.initialized();
				break;
			case "shutdown":
				// shutdown is answered with a null result, while exit stops the run loop and sends
				// no reply.
				break;
			case "exit":
				running = false;
				return;
			case "textDocument/didOpen":
				// Opening or changing a document sends its diagnostics as a notification. These
				// are notifications without an id, so nothing else is written.
				publish(server.didOpenTextDocument(params));
				break;
			case "textDocument/didChange":
				publish(server.didChangeTextDocument(params));
				break;
			case "textDocument/didClose":
				server.didCloseTextDocument(params);
				break;
			case "textDocument/didSave":
				server.didSaveTextDocument(params);
				break;
			case "textDocument/completion":
				result = server.completion(params);
				break;
			case "textDocument/hover":
				result = server.hover(intId, params);
				// When hover returns this marker string, the request is answered as cancelled
				// rather than with the string as a result.
				if ("cancelResponce".equals(result)) {
					sendError(id, -32800, "Request cancelled");
					return;
				}
				break;
			case "textDocument/definition":
				result = server.gotoDefinition(params);
				break;
			case "textDocument/documentSymbol":
				result = server.documentSymbol(params);
				break;
			case "workspace/symbol":
				result = server.workspaceSymbols(params);
				break;
			case "textDocument/codeAction":
				result = server.codeAction(params);
				break;
			case "textDocument/codeLens":
				// Code lenses and colors are answered later through asyncResponses under intId, so
				// nothing is written here.
				server.codeLens(params, intId);
				return;
			case "textDocument/documentColor":
				server.documentColor(params, intId);
				return;
			case "textDocument/colorPresentation":
				result = server.colorPresentation(params);
				break;
			case "textDocument/foldingRange":
				result = server.foldingRange(params);
				break;
			case "textDocument/semanticTokens/full":
				result = server.semanticTokensFull(params);
				break;
			case "textDocument/rename":
				result = server.rename(params);
				break;
			case "textDocument/formatting":
				result = server.formatting(params);
				break;
			case "workspace/executeCommand":
				result = server.executeCommand(params);
				break;
			case "workspace/didChangeWorkspaceFolders":
				server.didChangeWorkspaceFolders(params);
				break;
			default:
				// Unknown notifications are ignored; unknown requests get a method-not-found
				// error.
				if (id != null) {
					sendError(id, -32601, "Method not found: " + method);
				}
				return;
			}
			if (id != null) {
				sendResult(id, result);
			}
		} catch (Throwable e) {
			Log.log(Level.SEVERE, method + " failed", e);
			if (id != null) {
				sendError(id, -32603, String.valueOf(e.getMessage()));
			}
		}
	}

	private void publish(PublishDiagnosticsParams diagnostics) {
		if (diagnostics != null) {
			sendNotification("textDocument/publishDiagnostics", diagnostics.toJson());
		}
	}

	/**
	 * JSON of a result: Jsonable objects and arrays write themselves, a String that is a JSON
	 * object or array is sent as it is, any other String as a JSON string.
	 */
	static String toJson(Object result) {
		if (result == null) {
			return "null";
		}
		if (result instanceof ResponseError) {
			return null;
		}
		if (result instanceof Jsonable) {
			return ((Jsonable) result).toJson();
		}
		if (result instanceof Jsonable[]) {
			StringBuilder sb = new StringBuilder("[");
			Jsonable[] items = (Jsonable[]) result;
			for (int i = 0; i < items.length; i++) {
				sb.append(i == 0 ? "" : ",").append(items[i].toJson());
			}
			return sb.append("]").toString();
		}
		String s = result.toString();
		String t = s.trim();
		// A string that starts with a brace or bracket after trimming is sent as it is, so "[1,2]"
		// goes out as an array while "abc" is escaped and quoted.
		if (t.startsWith("{") || t.startsWith("[")) {
			return s;
		}
		return "\"" + Util.sugarcoatText(s) + "\"";
	}

	private void sendResult(String id, Object result) {
		if (result instanceof ResponseError) {
			// A ResponseError goes into the error member instead of result.
			write("{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"error\":" + ((ResponseError) result).toJson() + "}");
			return;
		}
		write("{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"result\":" + toJson(result) + "}");
	}

	private void sendError(String id, int code, String message) {
		write("{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"error\":" + new ResponseError(code, Util.sugarcoatText(message), "").toJson() + "}");
	}

	private void sendNotification(String method, String params) {
		write("{\"jsonrpc\":\"2.0\",\"method\":\"" + method + "\",\"params\":" + params + "}");
	}

	private synchronized void sendRequest(String method, String params) {
		// Requests from the server get string ids with an "s" prefix, so they stay apart from the
		// client's numeric ids. Their responses arrive without a method, and dispatch drops them.
		// The synchronized modifier guards the counter.
		write("{\"jsonrpc\":\"2.0\",\"id\":\"s" + (nextRequestId++) + "\",\"method\":\"" + method + "\",\"params\":" + params + "}");
	}

	/**
	 * Locks this object, the same lock sendRequest holds, so threads writing at the same time
	 * cannot mix the header and body of two frames. The length counts UTF-8 bytes, not characters.
	 * A write failure is only logged.
	 */
	private synchronized void write(String json) {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		try {
			out.write(("Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(body);
			out.flush();
		} catch (IOException e) {
			Log.log(Level.SEVERE, "writing to the client failed", e);
		}
	}

	/**
	 * Whether the client cancelled the request.
	 */
	public boolean hasCancelMethod(int id) {
		return cancelled.contains(id);
	}

	/**
	 * Whether a later request of the method waits to be served.
	 */
	public boolean hasPendingMethod(String method, int id) {
		for (NamedValue msg : queue) {
			NamedValue m = msg.child("\"method\"");
			// Finds a queued message of the same method with a higher id, so a handler can give up
			// once the client has asked again; ids are compared after passing through id().
			if (m != null && ("\"" + method + "\"").equals(m.atomic) && id < id(msg.child("\"id\""))) {
				return true;
			}
		}
		return false;
	}

	public void createFile(String uri, String content) {
		createFile(uri, content, true);
	}

	/**
	 * Asks the client to create the file at uri with the content.
	 */
	public void createFile(String uri, String content, boolean overwrite) {
		String u = Util.sugarcoatText(uri);
		// One edit creates the file, with overwrite and ignoreIfExists set opposite to each other.
		// A second edit replaces fullRange with the content, so the whole file holds that content.
		sendRequest("workspace/applyEdit", "{\"label\":\"create " + u + "\",\"edit\":{\"documentChanges\":["
				+ "{\"kind\":\"create\",\"uri\":\"" + u + "\",\"options\":{\"overwrite\":" + overwrite + ",\"ignoreIfExists\":" + !overwrite + "}},"
				+ "{\"textDocument\":{\"uri\":\"" + u + "\",\"version\":null},\"edits\":[{\"range\":" + fullRange.toJson()
				+ ",\"newText\":\"" + Util.sugarcoatText(content) + "\"}]}]}}");
	}

	/**
	 * Asks the client to replace the range delete of the document by replacement and to add text
	 * at the end of the range at.
	 */
	public void documentInsert(Range delete, Range at, String uri, String replacement, String text) {
		String u = Util.sugarcoatText(uri);
		// An empty range at the end of at, so the text is inserted without replacing anything.
		Range end = new Range(at.end, at.end);
		sendRequest("workspace/applyEdit", "{\"edit\":{\"changes\":{\"" + u + "\":["
				+ "{\"range\":" + delete.toJson() + ",\"newText\":\"" + Util.sugarcoatText(replacement) + "\"},"
				+ "{\"range\":" + end.toJson() + ",\"newText\":\"" + Util.sugarcoatText(text) + "\"}]}}}");
	}

	/**
	 * Shows a message; type 1 is an error, 2 a warning, 3 information.
	 */
	public static void windowShowMessage(String message, int type) {
		// Does nothing until main has created the instance.
		if (instance != null) {
			instance.sendNotification("window/showMessage", "{\"type\":" + type + ",\"message\":\"" + Util.sugarcoatText(message) + "\"}");
		}
	}

	/**
	 * Analyzes the document again, then sends its diagnostics and asks the client to fetch its
	 * code lenses anew.
	 */
	public void documentBump(BackgroundParser parser) {
		// Resubmitting the current text raises the version, so the wait below is for a fresh full
		// analysis. The wait runs on its own daemon thread so the caller returns at once, and
		// nothing is sent if the analysis times out.
		parser.updateText(parser.text);
		Thread t = new Thread(() -> {
			if (parser.waitForArboriFinish()) {
				publish(parser.publishDiagnostics());
				sendRequest("workspace/codeLens/refresh", "null");
			}
		}, "bump " + parser.url);
		t.setDaemon(true);
		t.start();
	}
}
