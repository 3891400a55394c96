/*
 * Runs a web request through the database-side OWA package over one JDBC connection and turns the
 * page it produces into a servlet response. init passes the request's headers and any filtered
 * cookies to the database once, tagging the returned request with an attribute so later calls skip
 * it. renderResponse fetches the generated page either as text or as a BLOB or BFILE download. The
 * page begins with header lines ending at the first empty line, which a nested iterator parses
 * before the rest is copied as the body. Both steps do nothing unless the connection type, checked
 * once at construction, is not OTHER.
 */
package oracle.dbtools.rest.owa;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.apex.OWA;
import oracle.dbtools.apex.OWAHeaders;
import oracle.dbtools.apex.OWAStatement;
import oracle.dbtools.common.headers.IgnoredResponseHeaders;
import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.pools.ConnectionType;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.AbstractIterator;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.ReaderStream;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.HttpStatusCode;
import oracle.dbtools.http.UniqueHttpResponseHeader;
import oracle.dbtools.http.cookies.HttpCookieHeaders;
import oracle.dbtools.http.entities.Entities;
import oracle.dbtools.http.entities.EntityHeader;
import oracle.dbtools.http.entities.EntityHeaders;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.ServletResponseState;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorConnections;

/**
 * provides logic to make a call to the database server using the
 * OWA package and process the result data.
 */
@Provides
public class OracleWebAgent {
    /**
     * Reads connections.getConnection() twice, once to classify its type and once to keep as conn;
     * the owa.trace.sql flag decides whether a trace buffer exists at all.
     */
    @Inject
    public OracleWebAgent(Log log, ResourceGeneratorConnections connections, JDBCStatements jdbc,
            IOStreams streams, @Named("owa.trace.sql") boolean trace,
            HttpCookieHeaders cookieHeaders) {
        this.log = log;
        // available is true for every connection type except OTHER; when false, init returns the
        // request unchanged and renderResponse returns false without any database call.
        this.available = ConnectionType.OTHER != ConnectionType.type(connections.getConnection());
        this.conn = connections.getConnection();
        this.jdbc = jdbc;
        this.streams = streams;
        // A null buffer is how traceOWAInit knows tracing is off.
        this.trace = trace ? new StringBuilder() : null;
        this.cookieHeaders = cookieHeaders;
    }
    
    /**
     * For callers without cookie settings; cookie handling is built from an empty configuration
     * map.
     */
    public OracleWebAgent(Log log, ResourceGeneratorConnections connections, JDBCStatements jdbc,
            IOStreams streams, @Named("owa.trace.sql") boolean trace) {
        this(log, connections, jdbc, streams, trace, new HttpCookieHeaders(ConfigurationMap.empty()));
    }

    public boolean available() {
        return available;
    }
    
    public Connection connection() {
        return conn;
    }
    
    /**
     * Runs the OWA init at most once along a chain of requests: the returned request carries
     * OWA_INIT_DONE_ATTR set to TRUE, so passing it back in is a no-op. Callers must keep using
     * the returned request, not the original, for this guard to hold.
     */
    public HttpServletRequest init(HttpServletRequest request) throws SQLException {
        Boolean initAlreadyDone = (Boolean) request.getAttribute(OracleWebAgent.OWA_INIT_DONE_ATTR);
        // Identity comparison against Boolean.TRUE; a missing attribute (null) counts as not yet
        // initialised.
        if (Boolean.TRUE != initAlreadyDone && available) {
            OWA.Headers hdrs = headers(request);         
            // Worked out before the database call because it picks between the INIT_APEX and INIT
            // statements below.
            boolean hasAPEXSessionCookie = hasAPEXSessionCookie(hdrs);

            // Failures while saving cookies are only logged inside saveFilteredCookies, so the
            // init call still runs.
            saveFilteredCookies(cookieHeaders.getFilteredCookies(request.getHeaders(HttpHeader.COOKIE.text())));

            traceOWAInit(hdrs);

            // Names and values are bound as parallel arrays with their count: index i of names
            // pairs with index i of values, the same pairing traceOWAInit prints.
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("num_headers", hdrs.getSize());
            parameters.put("header_names", hdrs.getNames());
            parameters.put("header_values", hdrs.getValues());
                    
            // The call is closed after execute; none of its results are read.
            try (BindableCall init = jdbc.call(conn, hasAPEXSessionCookie 
                    ? OWAStatement.INIT_APEX.stmt() 
                    : OWAStatement.INIT.stmt()))
            {
                init.bind(parameters);
                init.execute();
            }
            
            // Returns a request built from the original with the done attribute added.
            return HttpRequests.getInstance().modify(request).addAttribute(OWA_INIT_DONE_ATTR, Boolean.TRUE).build();
        }
        else {
            return request;
        }
    }
    
    /**
     * Builds the header set from the connection's database user name, the legacy headers taken
     * from the request and the cookie settings; a SQLException while reading metadata propagates.
     */
    public OWA.Headers headers(HttpServletRequest request) throws SQLException {
        OWAHeaders headers = new OWAHeaders(conn.getMetaData().getUserName(), LegacyHeaders.legacyHeaders(request), cookieHeaders);
        OWA.Headers hdrs = headers.getHeaders(request);
        return hdrs;
    }
    
    /**
     * Returns true when the page produced at least one header or a non-empty body, and false when
     * OWA is unavailable or the page was empty. The status comes from a Status header when one is
     * given, otherwise the status already on the response is kept.
     */
    public boolean renderResponse(HttpServletResponse response) throws SQLException, IOException {
        if (available) {
            // Read before any header is written so setStatus can fall back to it when the page
            // gives no explicit status.
            int existingStatus = existingStatus(response);
            try (
                BindableCall page = jdbc.call(conn, OWAStatement.GET_PAGE.stmt())
            ) {
                boolean hasResponse = false;
                page.bind(Collections.emptyMap());
                BindableCallResults results = page.execute();
                
                // The page arrives either as a character LOB or, when lob is null, as the text
                // output value; in both cases one stream holds the headers followed by the body.
                InputStream content = getStream(results);
                if (content == null) {
                    content = StreamCopy.toInputStream((String) results.get("text"));
                }

                // Consumes the header block from the front of content, leaving the stream at the
                // body for the non-file case.
                EntityHeaders headers = consumeHeaders(content);

                // is_file is a string; only "true" in any letter case selects the download path,
                // and null counts as false.
                boolean isFile = Boolean.parseBoolean((String) results.get("is_file"));
                String docInfo = isFile ? (String) results.get("doc_info") : null;
                // For files the body comes from a separate download call and whatever remains in
                // content is not sent.
                try (
                    InputStream body = isFile ? download(jdbc, conn, docInfo) : content;
                ) {
                    // 200 means no explicit status to setStatus, so a page sending Status: 200
                    // cannot replace an earlier non-200 status.
                    int status = 200;
                    
                    // Any header, even just a status, counts as a response.
                    for (Map.Entry<? extends CharSequence, String> header : headers.entries()) {
                        hasResponse = true;
                        if (InternalHeaders.STATUS_CODE.matches(header.getKey())) {
                            status = HttpStatusCode.statusCode(header.getValue());
                        }
                        else {
                            String headerName = header.getKey().toString();
                            // Headers that UniqueHttpResponseHeader recognises replace an existing
                            // value; all others are appended, so a name the page repeats reaches
                            // the client once per value.
                            if (UniqueHttpResponseHeader.from(headerName) != null) {
                                response.setHeader(headerName, header.getValue());
                            } else {
                                response.addHeader(headerName, header.getValue());
                            }
                        }
                    }
                    setStatus(response, existingStatus, status);
                    
                    // A body of at least one byte also counts as a response when no headers were
                    // sent.
                    if (streams.copy(body, response.getOutputStream()) > 0) {
                        hasResponse = true;
                    }
                }

                return hasResponse;
            } catch (IOException e) {
                // Exceptions are told apart by class name only: an IOException whose class name
                // contains EofException becomes a bad request, every other IOException an internal
                // server error. SQLExceptions pass through uncaught.
                String exceptionType = e.getClass().getName();
                if (exceptionType.contains("EofException")) {
                    throw new BadRequestException(e);
                } else {
                    throw new InternalServerException(e);
                }
            }
        }
        
        return false;
    }
    
    /**
     * Only the first header matching Cookie is examined; the result is true when its value
     * contains APEX_COOKIE_PREFIX anywhere, and false when there is no Cookie header.
     */
    private boolean hasAPEXSessionCookie(OWA.Headers hdrs) {
        for (int i = 0; i < hdrs.getSize(); i++) {
            String headerName = hdrs.getNames()[i];
            if (HttpHeader.COOKIE.matches(headerName)) {
                String cookieValues = hdrs.getValues()[i];
                return cookieValues.contains(APEX_COOKIE_PREFIX);
            }
        }
        return false;
    }

    /**
     * An empty filtered cookie string skips the database call. A SQLException from opening or
     * running the save call is caught, logged at fine level and swallowed, so init carries on.
     */
    private void saveFilteredCookies(String cookie) throws SQLException {
        if (!cookie.isEmpty()) {
            try (BindableCall init = jdbc.call(conn, OWAStatement.SAVE_COOKIE.stmt())) {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("cookie", cookie);
                
                init.bind(parameters);
                init.execute();
            } catch (SQLException e) {
                log.fine("Cannot save filtered cookies: " + e.getMessage());
            }
        }
    }

    /**
     * Only a ServletResponseState exposes its current status; for any other response 200 is
     * assumed.
     */
    private int existingStatus(HttpServletResponse response) {
        int existingStatus = 200;
        if (response instanceof ServletResponseState) {
            existingStatus = ((ServletResponseState) response).getStatus();
        }
        return existingStatus;
    }
    
    /**
     * Turns the lob character stream into bytes using Text.defaultCharset(); null lets the caller
     * fall back to the text result.
     */
    private InputStream getStream(BindableCallResults results) {
        Reader charStream = (Reader) results.get("lob");
        if (charStream == null) {
            return null;
        } else {
            return ReaderStream.stream(charStream, Text.defaultCharset());
        }
    }

    /**
     * Example: an existing 404 with page status 200 sends 404, while an existing 404 with page
     * status 302 sends 302.
     */
    private void setStatus(HttpServletResponse response, int existingStatus, int status) {
        if (200 == status) {
            response.setStatus(existingStatus);
        }
        else {
            response.setStatus(status);
        }
    }

    /**
     * Logs a PL/SQL block that replays the init call, with one l_names and l_values assignment per
     * header at 1-based indexes (array index i becomes i + 1).
     */
    private void traceOWAInit(OWA.Headers headers) {
        if (trace != null) {
            trace.append("/\n");
            trace.append("declare\n");
            trace.append("\tl_names sys.owa.vc_arr;\n");
            trace.append("\tl_values sys.owa.vc_arr;\n");
            trace.append("begin\n");
            String[] names = headers.getNames();
            String[] values = headers.getValues();
            
            int size = names.length;
            for(int i = 0; i < size; i++){
                int index = i + 1;
                String name = names[i];
                String value = values[i];
                trace.append("\tl_names(");
                trace.append(index);
                trace.append(") := '");
                trace.append(name);
                trace.append("';");
                trace.append("\t\tl_values(");
                trace.append(index);
                trace.append(") := ");
                // A null header value is written as the literal null rather than a quoted string.
                if (value == null) {
                    trace.append("null");
                }
                else {
                    trace.append("'");
                    trace.append(value);
                    trace.append("'");
                }
                trace.append(";\n");
            }
            trace.append("\tsys.owa.init_cgi_env (\n");
            trace.append("\t\tnum_params => l_names.count,\n");
            trace.append("\t\tparam_name => l_names,\n");
            trace.append("\t\tparam_val  => l_values );\n");
            trace.append("end;\n");
            trace.append("/\n");
            log.fine(trace.toString());
        }
    }

    /**
     * Consumes header into a header map region.
     * 
     * Return the header map.
     * 
     * Remove any name/value pair with a name of {@link #X_ORACLE_IGNORE}.
     * 
     * @param context stream of header data
     * 
     * @return Header information.
     */
    private static EntityHeaders consumeHeaders(InputStream context) throws IOException {
        // The iterator has already dropped headers on the ignored-response list; here every value
        // of every other header is copied except those named X-ORACLE-IGNORE in any case.
        EntityHeaders.Builder headers = Entities.headers();
    
        // Headers are pulled from the stream only up to the first empty line, so just the header
        // block is consumed.
        Iterator<EntityHeader> iter = headers(context);
        while (iter.hasNext()) {
            EntityHeader header = iter.next();
            if (!X_ORACLE_IGNORE.equalsIgnoreCase(header.name())) {
                for (String value : header.values()) {
                    headers.add(header.name(), value);
                }
            }
        }
        
        return headers.build();
    }
    
    /**
     * Do the download from the database.
     * 
     * @param jdbc jdbc statement provider
     * @param conn database connection
     * @param stmt statement to use to download the file
     * 
     * @return data stream for the downloaded content
     * @throws SQLException 
     */
    private static InputStream download(JDBCStatements jdbc, Connection conn, Statement stmt) throws SQLException {
        // The call is not closed here, since content is read from its results; it is passed to
        // Closeables.alsoClose together with that stream.
        BindableCall download = jdbc.call(conn, stmt);
        download.bind(Collections.emptyMap());
        BindableCallResults results = download.execute();
        InputStream content = (InputStream)results.get("content");
        return Closeables.alsoClose(content, download);
    }

    /**
     * Do the download from the database.
     * 
     * @param jdbc jdbc statement provider
     * @param conn database connection
     * @param docInfo info about where the content exists
     * 
     * @return data stream for the downloaded content
     * @throws SQLException 
     * @throws IOException 
     */
    private static InputStream download(JDBCStatements jdbc, Connection conn, String docInfo) throws SQLException, IOException {
        // docInfo selects the statement: B uses DOWNLOAD_BLOB, F uses DOWNLOAD_BFILE, and any
        // other value throws IllegalArgumentException.
        if (docInfo.equals("B")) {
            return download(jdbc, conn, OWAStatement.DOWNLOAD_BLOB.stmt());
        } else if (docInfo.equals("F")) {
            return download(jdbc, conn, OWAStatement.DOWNLOAD_BFILE.stmt());
        } else {
            throw new IllegalArgumentException("docInfo type not understood" + docInfo);
        }
    }

    /**
     * Parses lines of the form name: value until the first blank line or the end of the stream;
     * lines without a colon and ignored headers are skipped, and a Status line becomes the
     * internal status-code header.
     */
    private static final class HeaderIterator extends AbstractIterator<EntityHeader> {
        private HeaderIterator(InputStream content) {
            this.content = content;
        }
        
        @Override
        protected EntityHeader advance() {
            // Loops until a usable header is found, so skipped lines never surface; null is
            // returned only once finished has been set.
            EntityHeader header = null;
            
            if (!finished) {
                while (header == null) {
                    String line = nextLine();
                    // An empty trimmed line ends the header block, and end of stream also yields
                    // an empty line, so a page with no blank line stops at its end.
                    if (line.isEmpty()) {
                        finished = true;
                        return null;
                    }
                    
                    // Only the first colon splits, so the value may contain colons: "X: a:b:c"
                    // gives name X and value a:b:c.
                    int delimiter = line.indexOf(':');
                    if (delimiter != -1) {
                        String name = line.substring(0, delimiter).trim();
                        String value = line.substring(delimiter + 1).trim();
                        // A Status line's value is replaced by the number
                        // HttpStatusCode.statusCode parses from it, which renderResponse later
                        // reads back through InternalHeaders.STATUS_CODE.
                        if (STATUS_PSEUDO_HEADER.equalsIgnoreCase(name)) {
                            name = InternalHeaders.STATUS_CODE.toString();
                            value = ""+HttpStatusCode.statusCode(value);
                        }
                        EntityHeader hdr = Entities.header(name, value);
                        if (!ignored(hdr)) {
                            header = hdr;
                        }
                    }
                }
            }
            return header;
        }
        
        /**
         * Reads one byte at a time up to but not including the newline, casting each byte to a
         * char, then trims, which also drops a trailing carriage return. An IOException is
         * rethrown as InternalServerException because advance declares no checked exceptions.
         */
        private String nextLine() {
            try {
                StringBuilder line = new StringBuilder();
                boolean eol = false;
                int data = content.read();
                while (!eol) {
                    if (-1 == data || '\n' == data) {
                        eol = true;
                    }
                    else {
                        line.append((char)data);
                        data = content.read();
                    }
                }
                
                return line.toString().trim();
            } catch (IOException e) {
                throw new InternalServerException(e);
            }
        }
        
        private final InputStream content;
        private boolean finished = false;
        private static final String STATUS_PSEUDO_HEADER = "Status";
    }
    
    /**
     * Check for a header that should be ignored.
     * 
     * @param header header to check
     * 
     * @return <code>true</code> if the header should be ignored
     *  <code>false</code> if the header should not be ignored
     */
    private static boolean ignored(EntityHeader header) {
        return IgnoredResponseHeaders.getInstance().isIgnored(header.name());
    }
    
    /**
     * Get an iterator for streamed headers from the database server.
     * 
     * Reading stops at the first empty line.
     * 
     * @param content stream of header data
     * 
     * @return iterator for headers
     */
    private static Iterator<EntityHeader> headers(InputStream content) {
        // A null stream fails here rather than on the first read inside the iterator.
        if (null == content) {
            throw new NullPointerException();
        }
        return new HeaderIterator(content);
    }
    
    /**
     * Prefixed with the class name so the attribute does not clash with other request attributes.
     */
    private static final String OWA_INIT_DONE_ATTR = OracleWebAgent.class.getName() + ".initDone";
    private static final String X_ORACLE_IGNORE = "X-ORACLE-IGNORE";

    private final HttpCookieHeaders cookieHeaders;

    /**
     * Package-private, unlike the other fields, so classes in this package can read it directly as
     * well as through connection().
     */
    final Connection conn;
    private final boolean available; // OWA package available for access
    
    private final JDBCStatements jdbc;
    private final Log log;
    private final IOStreams streams;
    /**
     * Null when tracing is off; otherwise one builder shared by every init call on this instance.
     */
    private final StringBuilder trace;
    private static final String APEX_COOKIE_PREFIX = "ORA_WWV-"; 
}
