package oracle.dbtools.apex;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.apex.security.ValidatedProceduresCache;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The state of one request to the PL/SQL gateway: the request and response, the parameters the
 * procedure is called with, the connection and OWA session it runs in, and the timings and errors
 * gathered on the way.
 * <p>
 * The procedure is named by the last segment of the path, {@code [schema.][package.]procedure},
 * with a leading {@code !} for flexible parameter passing; the root of the gateway names the
 * procedure of the misc.defaultPage setting. Parameter names are matched ignoring case, as the
 * database names the arguments in upper case.
 * <p>
 * {@link #handleError(Throwable)} records a failure and closes the context, so that no further
 * work is done for the request; a failure not answered otherwise is raised when the context is
 * closed.
 */
public class ModApexContext implements AutoCloseable {

	/**
	 * Fields are assigned before anything else, because the OWA constructor, which runs last,
	 * reads the configuration back through this context.
	 */
	public ModApexContext(final Log log, final ServletContext servletContext, final HttpServletRequest request,
			final HttpServletResponse response, final Configuration conf,
			final ValidatedProceduresCache validatedProceduresCache, final OWAProcedures owaProcedures,
			final Connection conn) throws UnsupportedEncodingException, IOException {
		this.log = log;
		this.servletContext = servletContext;
		this.request = request;
		this.response = response;
		this.conf = conf;
		this.validatedProceduresCache = validatedProceduresCache;
		this.owaProcedures = owaProcedures;
		this.conn = conn;

		// The encoding must be set before the parameter map is first read, since the container
		// decodes parameters with the encoding in effect at that moment; setting it later leaves
		// them as they were.
		if (request.getCharacterEncoding() == null) {
			request.setCharacterEncoding(Text.defaultEncoding());
		}
		for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
			for (String value : parameter.getValue()) {
				// Values keep the order the container gives, and names that differ only in case
				// are merged under the first spelling seen.
				addValue(parameter.getKey(), value);
			}
		}

		String path = UriRequest.uriRequest(request).getPathInfo();
		// Only the last path segment names the procedure. For example, /a/b/!pkg.proc gives
		// !pkg.proc, and a null path or a trailing slash gives an empty name.
		path = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
		this.flexibleParameters = path.startsWith(FLEXIBLE_PARAMETERS);
		if (flexibleParameters) {
			path = path.substring(FLEXIBLE_PARAMETERS.length());
		}
		// An empty name, including a path of just !, falls back to the default page, and
		// flexibleParameters still reflects the !.
		this.procedureName = path.isEmpty()
				? conf.get(ModApexSettings.MISC_DEFAULTPAGE, ModApexSettings._DEFAULT_MISC_DEFAULTPAGE)
				: path;
		this.owa = new OWA(log, this);
	}

	/**
	 * Adds a value to a parameter, for example the name under which an uploaded file was stored.
	 */
	public void addValue(final String name, final String value) {
		// names maps every case variant to the spelling first seen, so P_X then p_x both land in
		// one list under P_X. Each call adds a value, so a list that exists is never empty.
		final String key = names.computeIfAbsent(name, n -> n);
		parameters.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
	}

	/**
	 * Ends the request: completes the compressed output, and raises a failure recorded by
	 * {@link #handleError(Throwable)} when nothing has been sent to the client yet.
	 */
	@Override
	public void close() throws IOException {
		// The body runs once; later calls neither finish the stream again nor raise the failure
		// again.
		if (finished) {
			return;
		}
		finished = true;
		// handleError also sets closed, but only finished guards this method, so close still runs
		// after a failure.
		closed = true;
		if (zipStream != null) {
			// finish writes the gzip trailer without closing the servlet stream.
			zipStream.finish();
		}
		if (isMonitorInfo()) {
			log.fine(procedureName + ": " + info);
		}
		// Once the response is committed its status can no longer change, so the failure stays
		// only in the log, where handleError put it.
		if (error != null && !response.isCommitted()) {
			// A ServletResponseException keeps its own status; any other failure becomes an
			// internal server error.
			if (error instanceof ServletResponseException) {
				throw (ServletResponseException) error;
			}
			throw new InternalServerException(error);
		}
	}

	/**
	 * Writes a message to the log when debugging.
	 */
	public void debug(final String message) {
		if (isDebug()) {
			log.finer(message);
		}
	}

	/**
	 * Writes the parameters of the request to the log when debugging.
	 */
	public void debugParameters() {
		if (isDebug()) {
			for (Map.Entry<String, List<String>> parameter : parameters.entrySet()) {
				log.finer("Parameter " + parameter.getKey() + " = " + parameter.getValue());
			}
		}
	}

	public Configuration getConfiguration() {
		return conf;
	}

	public Connection getConnection() {
		return conn;
	}

	/**
	 * @return the user of the connection, the remote user of the OWA environment when the request
	 *         has none
	 */
	public String getDatabaseUser() {
		if (databaseUser == null) {
			try {
				// The name is cached after the first success. On failure it stays null and the
				// failure is recorded, so a later call queries again.
				databaseUser = conn.getMetaData().getUserName();
			} catch (SQLException e) {
				handleError(e);
			}
		}
		return databaseUser;
	}

	/**
	 * @return milliseconds since {@link #startTimer(String)} was called with the name, 0 when it
	 *         was not
	 */
	public long getElapsedTime(final String name) {
		final Long start = timers.get(name);
		// Nanoseconds are truncated to whole milliseconds, so 1999999 ns gives 1 ms. Starting a
		// timer of the same name again restarts it.
		return start == null ? 0 : TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
	}

	/**
	 * @return the headers given to the OWA environment in addition to those of the request
	 */
	public List<Header> getExtraHeaders() {
		return extraHeaders;
	}

	public HttpServletRequest getHttpServletRequest() {
		return request;
	}

	public HttpServletResponse getHttpServletResponse() {
		return response;
	}

	public Log getLog() {
		return log;
	}

	/**
	 * @return the MIME type of a file name, null when it is not known
	 */
	public String getMimeType(final String fileName) {
		return fileName == null ? null : servletContext.getMimeType(fileName);
	}

	public OWA getOWA() {
		return owa;
	}

	public OWAProcedures getOWAProcedures() {
		return owaProcedures;
	}

	/**
	 * @return the first value of the parameter, null when there is none
	 */
	public String getParameter(final String name) {
		final List<String> values = values(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	/**
	 * @return the values of the parameter, empty when there are none
	 */
	public Collection<String> getParameterCollection(final String name) {
		final List<String> values = values(name);
		// The result is a read-only view of the live list, so values added later show through.
		return values == null ? Collections.<String>emptyList() : Collections.unmodifiableList(values);
	}

	/**
	 * @return the values of every parameter whose name starts with the prefix, for example the
	 *         values of "p.1" and "p.2" for the prefix "p."
	 */
	public Collection<String> getParameterCollectionStartingWith(final String prefix) {
		// The prefix matches ignoring case, and a name equal to the prefix matches too. Values
		// follow the order in which names were first seen.
		final List<String> values = new ArrayList<>();
		for (Map.Entry<String, List<String>> parameter : parameters.entrySet()) {
			if (startsWith(parameter.getKey(), prefix)) {
				values.addAll(parameter.getValue());
			}
		}
		return values;
	}

	/**
	 * @return the names of the parameters, as the request gave them
	 */
	public Set<String> getParameterNames() {
		// A copy, so callers may change it without touching the parameters.
		return new LinkedHashSet<>(parameters.keySet());
	}

	/**
	 * @return the values of the parameter, null when there are none
	 */
	public String[] getParameterValues(final String name) {
		final List<String> values = values(name);
		// Unlike getParameterCollection, an absent parameter gives null here, which lets callers
		// tell absent from present.
		return values == null ? null : values.toArray(new String[values.size()]);
	}

	/**
	 * @return the name of the procedure that the request names
	 */
	public String getProcedureName() {
		return procedureName;
	}

	/**
	 * @return what is noted about the request for monitoring
	 */
	public Request getRequest() {
		return info;
	}

	public ValidatedProceduresCache getValidatedProceduresCache() {
		return validatedProceduresCache;
	}

	/**
	 * Records a failure of the request and closes the context, so that nothing more is done for
	 * it. The first failure is the one raised on {@link #close()}.
	 */
	public void handleError(final Throwable e) {
		log.severe(e);
		// Every failure is logged, but only the first is kept to be raised.
		if (error == null) {
			error = e;
		}
		closed = true;
	}

	/**
	 * Records the status that the request is answered with, the caller raises it.
	 */
	public void handleError(final int status, final String message) {
		// Unlike handleError(Throwable), this neither records an error nor closes the context.
		log.fine(status + ": " + message);
		debug("\nError " + status + ": " + message + "\n");
	}

	/**
	 * @return true when the procedure is called with flexible parameter passing
	 */
	public boolean hasFlexibleParameters() {
		return flexibleParameters;
	}

	public boolean hasParameterValues(final String name) {
		return values(name) != null;
	}

	public boolean hasParameterValuesStartingWith(final String prefix) {
		for (String name : parameters.keySet()) {
			if (startsWith(name, prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true once the request is answered, or failed
	 */
	public boolean isClosed() {
		return closed;
	}

	public boolean isDebug() {
		return log.isLoggable(Log.FINER);
	}

	public boolean isMonitorInfo() {
		return log.isLoggable(Log.FINE);
	}

	/**
	 * Writes the elapsed time of a timer to the log when debugging.
	 */
	public void printElapsedTime(final String name) {
		debug(name + ": " + getElapsedTime(name) + "ms\n");
	}

	/**
	 * Compresses the body with gzip.
	 */
	public void setZip(final boolean zip) {
		// This has to be called before the first write, because output() picks the stream only
		// once.
		this.zip = zip;
	}

	public void startTimer(final String name) {
		timers.put(name, System.nanoTime());
	}

	/**
	 * Writes part of a file being downloaded.
	 */
	public void write(final byte[] buffer, final int length) throws IOException {
		output().write(buffer, 0, length);
	}

	/**
	 * Writes the body: the file being downloaded, or else the page.
	 */
	public void write(final OWAResults results) throws IOException {
		// A pending file download takes precedence over the page, and the file is not cached.
		if (owa.isFileDownload()) {
			owa.downloadFile(null);
		} else if (results != null) {
			final String contentType = response.getContentType();
			// The default charset is set only when the content type names none, matched ignoring
			// case, so a charset chosen by the procedure is kept.
			if (contentType == null || !contentType.toLowerCase().contains("charset")) {
				response.setCharacterEncoding(Text.defaultEncoding());
			}
			// The writer encodes with the response's charset, so the bytes match what the header
			// declares.
			final Writer writer = new OutputStreamWriter(output(), Charset.forName(response.getCharacterEncoding()));
			try (Reader body = results.getBody()) {
				StreamCopy.drain(body, writer);
			} catch (SQLException e) {
				handleError(e);
			}
			// The writer is flushed but not closed, which leaves the gzip stream open for close()
			// to finish.
			writer.flush();
		}
	}

	private OutputStream output() throws IOException {
		if (out == null) {
			if (zip) {
				// The header is set before the stream is taken, so it goes out with the first
				// bytes.
				response.setHeader(CONTENT_ENCODING, GZIP);
				zipStream = new GZIPOutputStream(response.getOutputStream());
				out = zipStream;
			} else {
				out = response.getOutputStream();
			}
		}
		return out;
	}

	private static boolean startsWith(final String name, final String prefix) {
		// A prefix longer than the name never matches. For example, P.1 matches the prefix p., but
		// P matches nothing.
		return name.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	private List<String> values(final String name) {
		final String key = names.get(name);
		return key == null ? null : parameters.get(key);
	}

	/**
	 * What is noted about a request for monitoring: the time spent in the database, whether a file
	 * was downloaded, and the steps it went through.
	 */
	public static final class Request {

		public void setDBTime(final long dbTime) {
			this.dbTime = dbTime;
		}

		public void setFile(final boolean file) {
			this.file = file;
		}

		public void setMonitorInfo(final String monitorInfo) {
			// Each call appends a step rather than replacing the last one. toString then gives,
			// for example, db time 12ms, file, [a, b].
			this.monitorInfo.add(monitorInfo);
		}

		@Override
		public String toString() {
			return "db time " + dbTime + "ms" + (file ? ", file" : "") + ", " + monitorInfo;
		}

		private long dbTime;
		private boolean file;
		private final List<String> monitorInfo = new ArrayList<>();
	}

	private boolean closed;
	private final Configuration conf;
	private final Connection conn;
	private String databaseUser;
	private Throwable error;
	private final List<Header> extraHeaders = new ArrayList<>();
	private boolean finished;
	private final boolean flexibleParameters;
	private final Request info = new Request();
	private final Log log;
	/**
	 * Case-insensitive keys map any spelling to the one under which the values are stored in
	 * parameters.
	 */
	private final Map<String, String> names = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private OutputStream out;
	private final OWA owa;
	private final OWAProcedures owaProcedures;
	/**
	 * LinkedHashMap keeps the parameters in the order they were first added.
	 */
	private final Map<String, List<String>> parameters = new LinkedHashMap<>();
	private final String procedureName;
	private final HttpServletRequest request;
	private final HttpServletResponse response;
	private final ServletContext servletContext;
	private final Map<String, Long> timers = new HashMap<>();
	private final ValidatedProceduresCache validatedProceduresCache;
	private boolean zip;
	private GZIPOutputStream zipStream;

	private static final String CONTENT_ENCODING = "Content-Encoding";
	private static final String FLEXIBLE_PARAMETERS = "!";
	private static final String GZIP = "gzip";
}
