package oracle.dbtools.raptor.newscriptrunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.json.JSONEncoder;

/**
 * The output stream of a script run whose output is part of a JSON document: the text of each
 * flush is written as one JSON string, the strings of a statement separated by commas, so that
 * they form the elements of the array the host has opened. Facts about a statement that are not
 * output, such as its error, are kept as JSON members for the host to write.
 */
public class JSONWrapBufferedOutputStream extends WrapListenBufferOutputStream {

	/**
	 * Bytes written since the last flush. Each flush turns them into one JSON string.
	 */
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

	private final List<String> extraInfo = new ArrayList<String>();

	/**
	 * Whether the next string is the first of its statement, which gets no comma before it.
	 */
	private boolean firstInStatement = true;

	public JSONWrapBufferedOutputStream(OutputStream out, ScriptRunnerContext ctx) {
		super(out, ctx);
	}

	/**
	 * Starts the output of the next statement: its first string gets no leading comma.
	 */
	public synchronized void newStmt() {
		// Text of the previous statement that was not flushed is dropped, not written.
		pending.reset();
		firstInStatement = true;
	}

	/**
	 * JSON members, such as {@code "errorCode":942}, about the current statement.
	 */
	public List<String> getExtraInfo() {
		// Returns the list itself, not a copy. newStmt does not empty it.
		return extraInfo;
	}

	public synchronized void addStmtInfo(String info) {
		extraInfo.add(info);
	}

	@Override
	public synchronized void write(int b) throws IOException {
		pending.write(b);
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) throws IOException {
		pending.write(b, off, len);
	}

	@Override
	public synchronized void flush() throws IOException {
		if (pending.size() > 0) {
			ScriptRunnerContext ctx = getScriptRunnerContext();
			// Decoded with the run's encoding, or UTF-8 when there is no context. The JSON itself
			// is always written as UTF-8.
			String text = ctx == null ? pending.toString(StandardCharsets.UTF_8.name()) : pending.toString(ctx.getEncoding());
			pending.reset();
			String element = (firstInStatement ? "" : ",") + quote(text, true);
			// Example: flushing "a" and then "b" writes "a" followed by ,"b".
			firstInStatement = false;
			out.write(element.getBytes(StandardCharsets.UTF_8));
		}
		// The wrapped stream is flushed even when nothing was pending.
		out.flush();
	}

	/**
	 * The text escaped for a JSON string, between double quotes when addQuotes is true. Null
	 * gives null.
	 */
	public static String quote(String text, boolean addQuotes) {
		if (text == null) {
			return null;
		}
		CharSequence encoded = JSONEncoder.encode(text);
		return addQuotes ? "\"" + encoded + "\"" : encoded.toString();
	}
}
