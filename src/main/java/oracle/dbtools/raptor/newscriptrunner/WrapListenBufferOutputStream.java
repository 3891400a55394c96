package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The output stream of a script run. Everything written goes to the main stream, unless TERMOUT
 * is off, and also to the spool file while SPOOL is on. The main stream can be replaced while the
 * run goes on.
 */
public class WrapListenBufferOutputStream extends BufferedOutputStream {

	private final ScriptRunnerContext ctx;

	private boolean removeForcePrint = false;

	public WrapListenBufferOutputStream(OutputStream out, ScriptRunnerContext ctx) {
		// Keeps the main stream a BufferedOutputStream, which getMainStream and its cast rely on.
		super(out instanceof BufferedOutputStream ? out : new BufferedOutputStream(out));
		this.ctx = ctx;
	}

	/**
	 * With true, output is written to the main stream even while TERMOUT is off: a host that
	 * keeps a log wants every line.
	 */
	public void setRemoveForcePrint(boolean removeForcePrint) {
		this.removeForcePrint = removeForcePrint;
	}

	public BufferedOutputStream getMainStream() {
		return (BufferedOutputStream) out;
	}

	/**
	 * Flushes what is pending to the old main stream, then writes to the given one.
	 */
	public synchronized void replaceMainStream(BufferedOutputStream main) throws IOException {
		// Pending output must reach the old stream before the swap, or it would land on the new
		// one.
		flush();
		out = main;
	}

	protected ScriptRunnerContext getScriptRunnerContext() {
		return ctx;
	}

	private boolean toMain() {
		// With no context, output always goes to the main stream.
		return removeForcePrint || ctx == null || !ctx.isOutputSupressed();
	}

	@Override
	public synchronized void write(int b) throws IOException {
		if (toMain()) {
			// Writes go straight to the wrapped stream; this class's own buffer stays unused.
			out.write(b);
		}
		// The spool gets the output even when TERMOUT keeps it off the main stream.
		spool(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) throws IOException {
		if (toMain()) {
			out.write(b, off, len);
		}
		spool(b, off, len);
	}

	@Override
	public synchronized void flush() throws IOException {
		out.flush();
		Object spool = ctx == null ? null : ctx.getProperty(ScriptRunnerContext.SPOOLOUTBUFFER);
		if (spool instanceof Writer) {
			((Writer) spool).flush();
		}
	}

	private void spool(byte[] b, int off, int len) {
		Object spool = ctx == null ? null : ctx.getProperty(ScriptRunnerContext.SPOOLOUTBUFFER);
		if (spool instanceof Writer) {
			try {
				String text = new String(b, off, len, ctx.getEncoding());
				if (ctx.getSpoolFilterProvider() != null) {
					text = ctx.getSpoolFilterProvider().filter(ctx, text);
				}
				((Writer) spool).write(text);
			} catch (IOException e) {
				// A spool failure is logged only, so output to the main stream goes on.
				Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getLocalizedMessage(), e);
			}
		}
	}
}
