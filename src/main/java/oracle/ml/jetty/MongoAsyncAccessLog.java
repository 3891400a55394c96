/*
 * Buffers connection open, connection close and request events in a lock-free queue, then writes
 * each one as a single-line JSON record to a dedicated java.util.logging logger on a scheduled
 * task. Request threads enqueue through open and close, or get a RequestEntry from startRequest
 * that fills key/value pairs and enqueues itself only in endRequest. The run method drains the
 * queue every SLEEP_INTERVAL milliseconds, formatting through one reused CharArrayWriter, then
 * reschedules itself on the connector's scheduler, so schedule must be called once to start the
 * loop. Nothing is written until addFileHandler attaches a handler and sets the level to INFO;
 * until then, run discards buffered entries.
 */
package oracle.ml.jetty;

import jakarta.json.Json;
import jakarta.json.stream.JsonGenerator;
import jakarta.json.stream.JsonGeneratorFactory;
import jakarta.json.stream.JsonParser;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ml.MongoAccessLog;
import oracle.ml.MongoConnectionManager;
import oracle.ml.MongoContext;
import oracle.ml.MongoOp;
import oracle.ml.MongoServer;
import oracle.ml.MongoStats;
import oracle.ml.ShutdownHandler;

import org.eclipse.jetty.server.Connector;

public class MongoAsyncAccessLog implements MongoAccessLog, Runnable {

    /**
     * Delay between drains, default 2000 ms, overridable by the system property formed from the
     * class name plus ".sleep".
     */
    private static final long SLEEP_INTERVAL = Long.getLong(MongoAsyncAccessLog.class.getName()+".sleep", 2*1000L);
    // two minute default:
    private static final long PURGE_LIMIT = Long.getLong(MongoAsyncAccessLog.class.getName()+".purge", TimeUnit.MINUTES.toMillis(2L));

	/**
	 * Failures go to the logger named after MongoAccessLog, so they never mix into the access
	 * records.
	 */
	private static final Logger SERVER_LOG = Logger.getLogger(MongoAccessLog.class.getName());
	private static final Logger ACCESS_LOG = Logger.getLogger(MongoAsyncAccessLog.class.getName());
	static {
		// Access records reach only the handlers added here, not the root console handler.
		ACCESS_LOG.setUseParentHandlers(false);
	}

	/**
	 * Many request threads add to this queue while run polls it, hence a concurrent queue.
	 */
	private ConcurrentLinkedQueue<LogEntry> logBuffer;
	private JsonGeneratorFactory generatorFactory = Json.createGeneratorFactory(null);
	
	/**
	 * Timestamp and thread name are captured at construction, on the thread that raised the event,
	 * not on the thread that later writes it.
	 */
	private static abstract class LogEntry {
		Instant ts = Instant.now();
		String host;
		String client;
		String clientport;
		String thread = Thread.currentThread().getName();
		
		public LogEntry(String host, String client, String clientport) {
			super();
			this.host = host;
			this.clientport = clientport;
			this.client = client;
		}

		/**
		 * A null host or port drops that key, but a null client still writes "client":"", so every
		 * record carries that key.
		 */
		public void flush(JsonGenerator out) {
			out.writeStartObject();
			out.writeKey("ts");
			out.write(ts.toString());
			if (host!=null) {
				out.writeKey("h");
				out.write(host);
			}
			out.writeKey("client");
			out.write(client==null ? "" : client);
			if (clientport!=null) {
				out.writeKey("port");
				out.write(clientport);
			}
			out.writeKey("thread");
			out.write(thread);
			doFlush(out);
			out.writeEnd();
		}
	
		abstract void doFlush(JsonGenerator out);
	}
	
	private static class OpenEntry extends LogEntry {

		int lbport;
		String host2;
		
		public OpenEntry(String host, int lbport, String client, String clientport, String host2) {
			super(host, client, clientport);
			this.lbport = lbport;
			this.host2 = host2;
		}

		@Override
		void doFlush(JsonGenerator out) {
			out.writeKey("con");
			out.write("OPEN");
			// Zero or negative load balancer ports are omitted.
			if (lbport>0) {
				out.writeKey("lbport");
				out.write(lbport);
			}
			if (host2!=null) {
				out.writeKey("host2");
				out.write(host2);
			}
		}
	}
	
	private static class CloseEntry extends LogEntry {
		CloseReason reason;
		String msg;
		String host2;
		
		public CloseEntry(String host, String client, String portNumber, String host2, CloseReason reason, String msg) {
			super(host, client, portNumber);
			this.reason = reason;
			this.msg = msg;
			this.host2 = host2;
		}

		@Override
		void doFlush(JsonGenerator out) {
			out.writeKey("con");
			out.write("CLOSE");
			
			if (reason!=null) {
				out.writeKey("reason");
				out.write(reason.toString());
			}
			
			if (msg!=null) {
				out.writeKey("msg");
				out.write(msg);
			}
			if (host2!=null) {
				out.writeKey("host2");
				out.write(host2);
			}
		}
	}
	
	/**
	 * Non-static so that endRequest can add itself to the enclosing logBuffer. The entries list is
	 * flat: a key followed by its value, or a lone END_OBJECT marker.
	 */
	public class RequestEntry extends LogEntry implements MongoAccessLog.RequestLog {
		String cmdName;
		int id;
		List<Object> entries;
		int received;
		int sent;
		long elapsed;
		
		public RequestEntry(String host, String client, String port, String cmdName, int id, int received) {
			super(host, client, port);
			this.cmdName = cmdName;
			entries = new ArrayList<>(8);
			this.received = received;
			this.id=id;
		}

		/**
		 * Replays entries in order. For example, writeBeginObject("q"), write("a",1L),
		 * writeEndObject() stores [q, START_OBJECT, a, 1, END_OBJECT] and produces "q":{"a":1}.
		 */
		@Override
		void doFlush(JsonGenerator out) {
			out.write("cmd", cmdName);
			out.write("id", id);
			for (int i=0; i<entries.size(); i++) {
				Object entry = entries.get(i);
				// END_OBJECT has no key, so it is tested before reading a key/value pair.
				if (entry == JsonParser.Event.END_OBJECT) {
					out.writeEnd();
				} else {
					String key = entry.toString();
					// Pre-increment consumes the value slot, so the loop's own increment lands on
					// the next key.
					Object value = entries.get(++i);
					out.writeKey(key);
					writeValue(out, value);
				}
			}
			out.write("received", received);
			out.write("sent", sent);
			out.write("elapsed", elapsed);
		}

		/**
		 * Booleans and Longs become JSON literals and arrays recurse element by element. Anything
		 * else, including an Integer or null, becomes a string via String.valueOf, e.g. "5" or
		 * "null".
		 */
		private void writeValue(JsonGenerator out, Object value) {
			if (value instanceof Boolean) {
				out.write(((Boolean)value).booleanValue());
			} else if (value instanceof Long) {
				out.write(((Long)value).longValue());
			} else if (value instanceof Object[]) {
				out.writeStartArray();
				for (Object o: (Object[])value) {
					writeValue(out, o);
				}
				out.writeEnd();
			} else if (value == JsonParser.Event.START_OBJECT) {
				out.writeStartObject();
			} else {
				out.write(String.valueOf(value));
			}
		}

		/**
		 * Elapsed is stop minus start from the context stats. Sent stays 0 when result is null. A
		 * request that never reaches this call is never logged.
		 */
		public void endRequest(MongoContext ctx, MongoOp result) {
			MongoStats stats = ctx.getStats();
			elapsed = stats.getLastRequestStopTime() - stats.getLastRequestTime();
			if (result != null) {
				sent  = result.size();
			}
    		logBuffer.add(this);
		}

		@Override
		public void write(String key, String value) {
			entries.add(key);
			entries.add(value);
		}

		/**
		 * The long is boxed to Long, which writeValue writes as a number.
		 */
		public void write(String key, long value) {
			entries.add(key);
			entries.add(value);
		}

		@Override
		public void write(String key, boolean value) {
			entries.add(key);
			entries.add(value);
		}

    	/**
    	 * Must be paired with writeEndObject so that the nested object closes before the entry's
    	 * own end.
    	 */
    	public void writeBeginObject(String key) {
    		entries.add(key);
    		entries.add(JsonParser.Event.START_OBJECT);
    	}

    	public void writeEndObject() {
    		entries.add(JsonParser.Event.END_OBJECT);
    	}

    	public void writeArray(String key, Object[] values) {
    		entries.add(key);
    		entries.add(values);
    	}
	}

	/**
	 * Shared by every call to entryToString and reset per entry.
	 */
	private CharArrayWriter writer = new CharArrayWriter();
    
	private Connector connector;

	private ShutdownHandler shutdown;

    
	/**
	 * Construction does not start draining; schedule() does.
	 */
	public MongoAsyncAccessLog(Connector connector, ShutdownHandler shutdown) {
		super();
		this.connector = connector;
    	this.logBuffer = new ConcurrentLinkedQueue<>();
    	this.shutdown = shutdown;
    }
	
	/**
	 * @param host for this endpoint
	 * @param lbport load balancer port
	 * @param client client
	 * @param clientPort client port
	 * @param host2 host2 value from load balancer
	 */
	public void open(String host, int lbport, String client, String clientPort, String host2) {
		logBuffer.add(new OpenEntry(host, lbport, client, clientPort, host2));
	}

	/**
	 * Add a log entry for a close event. 
	 * @param host for this side. Null for no host logging
	 * @param client address, may be null
	 * @param portNumber of this side. Null for no port logging
	 * @param host2 the total string for both hosts (optional)
	 * @param reason why closed
	 * @param msg optional message
	 */
    public void close(String host, String client, String portNumber, String host2, CloseReason reason, String msg) {
		logBuffer.add(new CloseEntry(host, client, portNumber, host2, reason, msg));
	}

	/**
     * Create a log entry for a new request.
     * @param ctx mongo context 
     * @param cmdName the mongo command label, such as "find" or "insert"
     * @param size the number of input bytes
     * @return an object to write additional data 
     */
    public RequestLog startRequest(MongoContext ctx, String cmdName, int size) {
    	// client is connection level. Request will be nearly always on the same host
    	String client = ctx.getClientAddress();
    	String port = ctx.getPortNumber();
    	MongoConnectionManager mgr = ctx.getConnectionManager();
    	// With no connection manager, host is null and the "h" key is left out.
    	String host = mgr==null ? null : mgr.getHost();
    	// The request id comes from the context, and size is recorded as "received".
    	return new RequestEntry(host, client, port, cmdName, ctx.getRequestId(), size);
	}
	
	public boolean isEmpty() {
		return logBuffer.isEmpty();
	}

	@Override
	public void run() {
		// Any Throwable is caught so that the task still reaches schedule() and the loop survives.
		try {
			// When access logging is off, the queue is emptied each cycle so it cannot grow, and
			// the task keeps rescheduling so that enabling INFO later takes effect.
			if (!ACCESS_LOG.isLoggable(Level.INFO)) {
				logBuffer.clear();
				schedule();
				return;
			}
			
			int ct = 0;
			long start = System.currentTimeMillis();
			// Entries added during the drain are written in the same cycle.
			while (!logBuffer.isEmpty()) {
				LogEntry entry = logBuffer.poll();
				try {
					// A failure on one entry is logged and the drain moves on to the next.
					ACCESS_LOG.info(entryToString(entry));
				} catch (Exception e) {
					SERVER_LOG.severe("Conversion of log entry failed. " + MongoServer.renderException(e));
				}
				// Post-increment checks at ct values 0, 1000, 2000 and so on. Once a drain has run
				// longer than PURGE_LIMIT (default 120000 ms), the remaining backlog is dropped.
				if ((ct++ % 1000 == 0) && (System.currentTimeMillis() - start > PURGE_LIMIT)) {
					logBuffer.clear();
					SERVER_LOG.severe("Access log cleared after exceeding purge limit of " + PURGE_LIMIT);
				}
			}
		} catch (Throwable t) {
			SERVER_LOG.severe(MongoServer.renderException(t));
		}
		
		shutdown.check();
		
		schedule();
	}

	private String entryToString(LogEntry entry) {
		// Clears the previous entry's text before reuse.
		writer.reset();
		JsonGenerator gen = generatorFactory.createGenerator(writer);
		entry.flush(gen);
		// Closing the generator completes the output; CharArrayWriter ignores close, so it remains
		// reusable.
		gen.close();
		writer.append('\n');
		String string = writer.toString();
		return string;
	}
	
	public MongoAsyncAccessLog schedule() {
		// One-shot delay; repetition comes only from run calling this again.
		connector.getScheduler().schedule(this, SLEEP_INTERVAL, TimeUnit.MILLISECONDS);
		return this;
	}

	public static void addFileHandler(String file, int limit, int count) throws SecurityException, IOException {
		// A null or empty name means no file logging and leaves the level unchanged.
		if ((file == null) || file.isEmpty()) return;
		Path path = Paths.get(file);
		if (!path.isAbsolute()) {
			throw new IllegalArgumentException("Path is not absolute");
		}
		StringBuilder pattern = new StringBuilder();
		// Rebuilds the path from its name elements and doubles each % ("/var/log/a%b" becomes
		// "/var/log/a%%b"), which is the literal-percent escape in java.util.logging file
		// patterns.
		path.forEach((step) -> {
			pattern.append("/").append(step.toString().replace("%", "%%"));
		});
		
		
		ACCESS_LOG.addHandler(new MongoAccessLogFileHandler(pattern.toString(), limit, count));
		// Enabling INFO is what makes run stop discarding entries.
		ACCESS_LOG.setLevel(Level.INFO);
	}
}
