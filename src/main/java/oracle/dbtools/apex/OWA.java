/*
 * Runs one OWA-style PL/SQL gateway request over the database connection held by a ModApexContext.
 * init sends the request's CGI headers and filtered cookies to the database and reads back the
 * session id, the patch status and the PL/SQL version. validateProcedure then loads the Procedure
 * metadata, and execute turns the request parameters into a named-notation anonymous block, binds
 * them by position and runs it, reloading metadata once on a signature or name error. getPage
 * collects the generated headers and body and records whether the response is a download, which
 * getDownloadStream and downloadFile later stream from a BLOB or BFILE. When owa.trace.sql is on,
 * the init and execute steps append a replayable PL/SQL script to one shared buffer.
 */
package oracle.dbtools.apex;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.jdbc.BlobInputStream;
import oracle.dbtools.common.jdbc.JDBCArrays;
import oracle.dbtools.common.jdbc.OracleBfileInputStream;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.cookies.HttpCookieHeaders;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.sql.BFILE;

/**
 * Holds per-request state that must be filled in order: _header by init, _procedure by
 * validateProcedure, and _isFile/_docInfo by getPage, before the methods that read them are
 * called.
 */
public class OWA {

    /**
     * Compared with the patch status returned by the init call; this exact value, or any value
     * that Boolean.parseBoolean reads as true, makes init refuse the request.
     */
    private static final String APEX_PATCH_APPLYING = "APPLYING";


    /**
     * String.format replaces %s with the configured apex.log.procedure name; logMe fills the six
     * positional binds with the init statement text, the header name and value arrays, the
     * executed block and the flattened request parameter names and values.
     */
    private static final String LOG_ME = "begin %s (\n" +
            "        p_init_statement     => ?,\n" +
            "        p_init_args          => ?,\n" +
            "        p_init_vals          => ?,\n" +
            "        p_plsql_statement  => ?,\n" +
            "        p_args               => ?,\n" +
            "        p_vals               => ?);\n" +
            " end; ";


    private static final int MAX_VARCHAR = 32766;
    /**
     * Type tag compared with an Argument's data type or type name to choose array binding;
     * getOverloadIndex also uses it as a synthetic tag for request parameters that carry several
     * values.
     */
    private static final String PLSQL_TABLE = "PL/SQL TABLE";
    /**
     * Synthetic tag that getOverloadIndex gives to scalar parameters, on both the request side and
     * the declared side, so the two tags can be compared directly.
     */
    private static final String STRING_DATA_TYPE = "String";

    /*
    *
    * Downloadable file info.
    *
    * If the value is "F" the output is a BFILE
    * and if "B" the output is a BLOB.
    *
    */
    private String _docInfo = null;
    /**
     * Stays 0 until execute catches a SQLException; it then holds the vendor code, which the outer
     * handler rewrites to 201 or 306 for the matching PLS errors.
     */
    private int _errCode = 0;
    /**
     * Set by getHeaders during init and reused by logMe, so the logged init arrays are exactly the
     * ones sent to the database.
     */
    private Headers _header;
    /**
     * Set before the init call is made, so a failed init is not attempted again on the same
     * instance.
     */
    private boolean _initialized = false;
    /**
     * Filled from get_page out parameter 3 through Boolean.parseBoolean; it stays false until
     * getPage succeeds, so download methods do nothing before it runs.
     */
    private boolean _isFile;
    /**
     * Replaced by validateProcedure and by every reloadProcedure call; execute, getAnonymousBlock
     * and traceExecute all read the current value.
     */
    private Procedure _procedure;
    /**
     * Out values of the init call; _sid is read only in debug mode, where the extra out parameter
     * shifts the other two one position later.
     */
    private String _apexPatching;
    private String _plsqlVersion;
    private String _sid;
    /**
     * Non-null only when owa.trace.sql is true; a null buffer turns traceExecute and trace into
     * no-ops.
     */
    private StringBuilder _sqlTrace;
    private final Log log;
    /**
     * Built from the same configuration; it filters the Cookie headers saved in init and is also
     * passed to OWAHeaders when the CGI headers are built.
     */
    private final HttpCookieHeaders _cookieHeaders;
    private final ModApexContext _ctx;

    /**
     * Class to hold headers
     *
     */
    public static class Headers {
        public Headers() {
        }

        /**
         * Uses the given lists directly as backing storage; the maximum lengths are not computed
         * from their contents and start at 0.
         */
        public Headers(ArrayList<String> names,
                       ArrayList<String> values) {
            _names = names;
            _values = values;
        }

        /**
         * Appends at the end, so duplicate names are kept in insertion order; the stored value is
         * trimmed, but the maximum value length is measured before trimming, and null values are
         * stored as null and never counted.
         */
        public void addHeader(String name,
                              String value) {
            _names.add(name);
            _values.add(value != null ? value.trim() : value);
            if (name.length() > maxNameLen) {
                maxNameLen = name.length();
            }
            if (value != null && value.length() > maxValueLen) {
                maxValueLen = value.length();
            }
        }

        /**
         * Removes every case-insensitive match before appending. The index advances only when
         * nothing was removed, because a removal shifts the next entry into slot i; for names [A,
         * a, B], setting "A" removes slot 0 twice, leaving [B, A]. The maximum lengths are never
         * reduced.
         */
        public void setHeader(String name,
                              String value) {
            // Remove any existing name and value.
            for (int i = 0; i < _names.size();) {
                if (_names.get(i).equalsIgnoreCase(name)) {
                    _names.remove(i);
                    _values.remove(i);
                } else {
                    i++;
                }
            }
            addHeader(name, value);
        }

        /**
         * Largest name length ever added; it only grows, even after setHeader removes entries.
         */
        public int getMaxNameLength() {
            return maxNameLen;
        }

        public int getMaxValueLength() {
            return maxValueLen;
        }

        /**
         * Get the header names
         *
         * @return header names as a string array
         */
        public String[] getNames() {
            // Returns a new array each call; its index i pairs with index i of getValues because
            // both lists are always changed together.
            String[] ret = new String[_names.size()];
            _names.toArray(ret);
            return ret;
        }

        public int getSize() {
            return _names.size();
        }

        /**
         * Get the header values
         *
         * @return header values as a string array
         */
        public String[] getValues() {
            String[] ret = new String[_values.size()];
            _values.toArray(ret);
            return ret;
        }

        /**
         * Dump this class as the initialization SQL calls
         *
         * @return String containing the SQL.
         */
        public String toSQL() {
            // Emits 1-based PL/SQL assignments, so two headers give nm(1), vl(1), nm(2), vl(2);
            // values are placed between quotes exactly as stored. init uses this text only in
            // debug output after a failure.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < _names.size(); i++) {
                sb.append("nm(" + (i + 1) + ") := '" + _names.get(i) + "';\n");
                sb.append("vl(" + (i + 1) + ") := '" + _values.get(i) + "';\n");
            }
            return sb.toString();
        }

        /**
         * Count the number of values associated with the given header
         *
         * @param headerName name of the header to count header values from.
         *
         * @return number of values for the header
         */
        int countOfHeader(String headerName) {
            // Case-insensitive count; a header added three times under different casing counts as
            // 3.
            int count = 0;
            for (String name : _names) {
                if (headerName.equalsIgnoreCase(name)) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Returns the first case-insensitive match in insertion order, or null when there is none;
         * a match whose stored value is null also returns null.
         */
        String valueOfHeader(String headerName) {
            String value = null;
            for (int i = 0; i < _names.size(); i++) {
                String name = _names.get(i);
                if (headerName.equalsIgnoreCase(name)) {
                    value = _values.get(i);
                    break;
                }
            }
            return value;
        }

        /**
         * Collects every case-insensitive match in insertion order; with no match it returns an
         * empty array rather than null.
         */
        String[] valuesOfHeader(String headerName) {
            ArrayList<String> headerValues = new ArrayList<>();
            for (int i = 0; i < _names.size(); i++) {
                String name = _names.get(i);
                if (headerName.equalsIgnoreCase(name)) {
                    headerValues.add(_values.get(i));
                }
            }

            String[] ret = new String[headerValues.size()];
            headerValues.toArray(ret);
            return ret;
        }

        
        /**
         * Parallel lists: the entry at index i of _names is the name for the value at index i of
         * _values, and every change touches both.
         */
        private ArrayList<String> _names = new ArrayList<String>();
        private ArrayList<String> _values = new ArrayList<String>();

        private int maxNameLen = 0;
        private int maxValueLen = 0;
    }

    /**
     * Create a OWA Object.
     *
     * @param log the Log to write to
     * @param ctx the oracle.dbtools.apex.ModApexContext
     * 
     */
    public OWA(final Log log, final ModApexContext ctx) {
    
        this.log = log;
        _ctx = ctx;
    
        // Tracing is off unless owa.trace.sql parses as true; the 16384-character buffer then
        // collects the init and execute scripts for this instance.
        boolean trace = Boolean.parseBoolean(ctx.getConfiguration().get("owa.trace.sql", "false"));
        if (trace){
            _sqlTrace = new StringBuilder(16384);
        }
        _cookieHeaders = new HttpCookieHeaders(ctx.getConfiguration());
    }

    /**
     * Streams the download to the response and, when a path is given, also copies every chunk into
     * that cache file. Errors go to handleError and the cache File is still returned. When no
     * download is pending, nothing is written, yet the request is still marked as a file.
     */
    public File downloadFile(final String fileToCache){

        File cache = fileToCache != null ? Files.file(fileToCache) : null;
        long start = System.currentTimeMillis();

        // Try-with-resources skips null resources, so a missing cache path or a missing download
        // stream is allowed, and both streams are closed on every exit.
        try(OutputStream out = cache != null ? Files.outputStream(cache) : null;
            BlobInputStream in = getDownloadStream()) {

            if(in != null){
                // The length is cast to int, so a stream longer than Integer.MAX_VALUE bytes gives
                // a wrapped content length.
                _ctx.getHttpServletResponse()
                    .setContentLength((int)in.length());
            }

            byte[] buff = new byte[8192];

            // cnt holds the bytes read in each pass; only that many bytes of the 8192-byte buffer
            // are written to the response and to the cache.
            for(int cnt = -1; in != null && (cnt = in.read(buff)) != -1; ) {
                _ctx.write(buff, cnt);
                if(out != null){
                    out.write(buff, 0, cnt);
                }
            }

            _ctx.debug("File: " + (System.currentTimeMillis() - start));
            _ctx.getRequest().setFile(true);
        } catch (SQLException e) {
            _ctx.handleError(e);
        } catch (IOException e) {
            _ctx.handleError(e);
        }

        return cache;
    }
    /**
     * Execute an Oracle stored procedure in the database.
     *
     * @param req the HttpServletRequest
     *
     * @return boolean value true if everything went well
     *
     */
    public boolean execute(HttpServletRequest req) throws UnsupportedEncodingException, IOException {
        // ret becomes false only in the outer SQLException handler; the flexible-parameter path
        // always reports true unless it throws.
        boolean ret = true;
        try {
            if (_ctx.hasFlexibleParameters()){
                ret = executeFlexibleParameters();
            }
            else {
                // The procedure name as requested
                final String rawProc = _procedure.name();
                // The resolved name, which might differ from the requested one
                final String resolvedProc = _procedure.resolvedName(true);
            
                // Always true here, so the block calls the resolved name rather than the raw
                // requested one.
                boolean executeResolved = true;

                // Check if there are parameters to bind that the current procedure does not have and in that case reload
                // the procedure and continue executing
                checkParametersMatch(_procedure, _ctx.getParameterNames());

                // if the procedure has overloaded definitions we need to find out which one
                // we are calling based on the supplied parameters
                int overloadIdx = getOverloadIndex(_procedure, _ctx.getParameterNames());
            
                // Build the anonymous block for the selected overload
                ProcedureExecutionAnonymousBlock anonymousBlock = getAnonymousBlock(executeResolved, overloadIdx);
                // The Parse timer covers only prepareCall and the timeout setup in getStatement.
                _ctx.startTimer("Parse");
                // This statement is closed on every exit, including after the PLS-00306 retry,
                // which reuses it.
                try(OracleCallableStatement stmt = getStatement(anonymousBlock.getAnonymousBlockString())) {
                    _ctx.printElapsedTime("Parse");
                    if (_ctx.isDebug()){
                        _ctx.debug("\n-----\n" + anonymousBlock.getAnonymousBlockString() + "\n");
                    }
                    // Binding order must match the placeholder order of this block, which is why
                    // both values come from the same ProcedureExecutionAnonymousBlock.
                    try(JDBCArrays arrays = bind((OracleConnection)_ctx.getConnection(),
                                                 stmt,
                                                 anonymousBlock.getProcedureToExecute(),
                                                 anonymousBlock.getParametersToBind(),
                                                 overloadIdx)){

                        // The trace is written before execution, so a failing call still leaves
                        // its replay script in the buffer.
                        traceExecute(anonymousBlock.getProcedureToExecute(), overloadIdx);
                        _ctx.startTimer("Exec");
                        stmt.execute();
                        // Elapsed milliseconds are recorded as the request's DB time, and anything
                        // over 5000 ms also produces a log warning.
                        long execTime = _ctx.getElapsedTime("Exec");
                        _ctx.getRequest().setDBTime(execTime);
                        if (execTime > 5000){
                            log.warning("\n** Request had db ELAPSED time of :" + execTime + "ms **\n");
                        }
                        _ctx.printElapsedTime("Exec");
                    } catch (SQLException e) {
                        // The code is recorded before any retry, so it keeps the first failure's
                        // code even when the retry succeeds.
                        _errCode = SQLExceptions.getErrorCode(e);
                        // PLS-00306 - Reload procedure
                        if(e.getMessage().indexOf("PLS-00306") > 0) {
                            // For PLS-00306, the metadata for the executed name is reloaded and
                            // the same prepared block is rebound and run again; the block text
                            // does not change, only the bindings.
                            if(_ctx.isDebug()) {
                                _ctx.debug("#### Error occurred in Signature for procedure: " + rawProc + "(resolved as: " + resolvedProc + "). Reloading... \n");
                            }
                            _ctx.startTimer("ReloadBindExec");
                            reloadProcedure(anonymousBlock.getProcedureToExecute());
                            // Clears the earlier bindings so that bind can fill the placeholders
                            // again from index 1.
                            stmt.clearParameters();
                            bind((OracleConnection)_ctx.getConnection(), stmt, anonymousBlock.getProcedureToExecute(), anonymousBlock.getParametersToBind(), overloadIdx);
                            stmt.execute();
                            _ctx.getRequest()
                                .setDBTime(_ctx.getElapsedTime("ReloadBindExec"));
                            
                            _ctx.printElapsedTime("ReloadBindExec");
                        }
                        else if (e.getMessage().indexOf("PLS-00201") > 0) {
                            // For PLS-00201, the procedure is reloaded under the requested name,
                            // and the block is rebuilt because the resolved name may change; it
                            // then runs on a newly prepared statement.
                            if(_ctx.isDebug()) {
                                _ctx.debug("#### Error occurred in procedure name for procedure: " + rawProc + "(resolved as: " + resolvedProc + "). Reloading... \n");
                            }
                            _ctx.startTimer("ReloadBindExec");
                            // we have got identifier not declared error here,
                            // reload the procedure and reprepare the statement
                            reloadProcedure();
                            // we need to regenerate the anonymous block with the new Procedure object
                            ProcedureExecutionAnonymousBlock reloadedBlock = getAnonymousBlock(executeResolved, overloadIdx);
                            try(OracleCallableStatement reloadedStatement = getStatement(reloadedBlock.getAnonymousBlockString())){
                                bind((OracleConnection)_ctx.getConnection(),
                                     reloadedStatement,
                                     reloadedBlock.getProcedureToExecute(),
                                     reloadedBlock.getParametersToBind(), 
                                     overloadIdx);
                            
                                reloadedStatement.execute();
                                _ctx.getRequest()
                                    .setDBTime(_ctx.getElapsedTime("ReloadBindExec"));
                                _ctx.printElapsedTime("ReloadBindExec");
                            }
                        } else {
                            // throw other type of exceptions for now maybe add retry here
                            throw e;
                        }
                    } finally{
                        // Runs on success, on a retry and when an error is rethrown; logMe does
                        // work only when database logging is configured.
                        logMe(anonymousBlock.getAnonymousBlockString());
                    }
                }
            }

        } catch (SQLException e) {
            // Errors from the first attempt or from a retry land here; PLS-00201 and PLS-00221
            // both map to 201, PLS-00306 maps to 306, and anything else keeps the vendor code
            // before handleError is called.
            _errCode = SQLExceptions.getErrorCode(e);
            if (e.getMessage().indexOf("PLS-00201") > 0 || e.getMessage().indexOf("PLS-00221") > 0){
                _errCode = 201;
            }
                
            else if (e.getMessage().indexOf("PLS-00306") > 0){
                _errCode = 306;
            }

            _ctx.debug("\n EXEC FAILED:" + e.getMessage());
            _ctx.handleError(e);
            ret = false;
        }
        return ret;
    }

    /**
     * Get the stream of a downloaded file, a BLOB ("B") or a BFILE ("F").
     * 
     * @return BlobInputStream, or null if there is no file download
     * @throws SQLException
     * @throws IOException
     */
    public BlobInputStream getDownloadStream() throws SQLException, IOException {
        // Returns null unless getPage marked a download; a _docInfo of "B" opens a BLOB stream,
        // "F" opens a BFILE stream, and any other value returns null.
        BlobInputStream in = null;
        if(isFileDownload()){
            if(_docInfo.equals("B")) {
                in = downloadBlob();
            } else if (_docInfo.equals("F")) {
                in = downloadBFile();
            }
        }
        return in;
    }

    /**
     * Return error code for processed SQL statement
     * 
     * @return error code for processed Statement
     */
    public int getErrCode() {
        return _errCode;
    }

    /**
     * Call the plsql owa package get_page procedure which returns the current request ouput.
     *
     * @return OWAResults holding the headers and body that the get_page procedure returns, or null if there is none.
     */
    public OWAResults getPage() throws SQLException, IOException {
        // Calls get_page with four out parameters: a VARCHAR buffer, a CLOB, a download flag and
        // the download kind. The call sets _isFile and _docInfo, and the headers and body are
        // split at the first blank line. When the CLOB is non-null it replaces any result built
        // from the buffer.
        Clob clob = null;
        OracleCallableStatement getPageCall = null;
        String buffer = null;
        try {
            try{
                String sql = OWAStatement.GET_PAGE.text();
                getPageCall = getStatement(sql);
                getPageCall.registerOutParameter(1, Types.VARCHAR);
                getPageCall.registerOutParameter(2, Types.CLOB);
                getPageCall.registerOutParameter(3, Types.VARCHAR);
                getPageCall.registerOutParameter(4, Types.VARCHAR);

                getPageCall.execute();
            
                buffer = getPageCall.getString(1);
                clob = getPageCall.getClob(2);
                _isFile = Boolean.parseBoolean(getPageCall.getString(3));
                _docInfo = getPageCall.getString(4);
            } catch (SQLException e){
                // After a failed call, the CLOB and the statement are closed and the error is
                // handed to handleError; buffer and clob stay null, so the method goes on to
                // return null.
                Closeables.close(clob, getPageCall);
                if(_ctx.isDebug()) {
                    _ctx.debug("\n get_page FAILED:"+e.getMessage());
                }
                _ctx.handleError(e);
            }
            
            OWAResults result = null;
            
            // Example: "Content-type: text/html\n\n<p>" gives headers "Content-type: text/html"
            // and body "<p>", because the two newline characters are skipped with idx+2. A buffer
            // with no blank line is treated as headers only.
            if(buffer != null && !buffer.equals("")){
                // Headers are ended by 2x new line chars
                int idx = buffer.indexOf("\n\n");
                if(idx == -1){
                    log.finest("End of response headers not found, assuming response has no body");
                    result = new OWAResults(getPageCall, buffer, "");
                } else {
                    String headers = buffer.substring(0, idx);
                    buffer =  buffer.substring(idx+2);
                    result = new OWAResults(getPageCall, headers, buffer);
                }
            }

            if (clob != null) {
                // Clob.position is 1-based and returns -1 when the pattern is absent; in that case
                // the whole CLOB becomes the headers and is closed, since the result does not keep
                // it.
                long idx = clob.position("\n\n", 1);
                if(-1 == idx) {
                    log.finest("End of response headers not found, assuming response has no body");
                    String headers = clob.getSubString(1, (int)clob.length());
                    result = new OWAResults(getPageCall, headers, "");
                    Closeables.close(clob);
                }
                else {
                    // The header string is the first idx characters, which ends with the first
                    // newline of the pair; idx+1 is passed with the open CLOB as the body offset.
                    String headers = clob.getSubString(1, (int)idx);
                    result = new OWAResults(getPageCall, headers, clob, idx+1);
                }
            }

            // When no result was built, both resources are closed here; otherwise they stay open
            // because the result holds references to them.
            if(result == null){
                Closeables.close(clob, getPageCall);
            }
            return result;
        }
        catch (RuntimeException e){
            Closeables.close(clob, getPageCall);
            throw e;
        }
    }

    /**
     * Take the supplied HTTP headers from the browser and call init_cgi_env.
     *
     * @param req the Request object
     *
     * @throws IOException
     */
    public void init(HttpServletRequest req) throws IOException {
        // Runs its body once per instance. getHeaders also stores the same Headers object in
        // _header, which is why the array binds below can read _header.
        if (!_initialized){
            _initialized = true;
            Headers headers  = getHeaders(req);
            // Filtered cookies are saved before the CGI environment call, in a separate statement
            // whose failure is only logged in debug mode.
            saveFilteredCookies(_cookieHeaders.getFilteredCookies(req.getHeaders(HttpHeader.COOKIE.text())));
            // The debug statement has an extra out parameter for the session id at position 4,
            // which moves the patch status and PL/SQL version to positions 5 and 6.
            try(OracleCallableStatement owaInitCall = getStatement(_ctx.isDebug() ? OWAStatement.INIT_OUT_DEBUG.text() : OWAStatement.INIT_OUT.text());
                JDBCArrays arrays = JDBCArrays.arrays(owaInitCall)) {
                arrays.setStringArray(1, _header.getNames());
                arrays.setStringArray(2, _header.getValues());
                // The header count is bound separately from the two arrays; both arrays and the
                // count come from the same Headers object.
                owaInitCall.setInt(3, headers.getSize());
                owaInitCall.registerOutParameter(4, Types.VARCHAR);
                owaInitCall.registerOutParameter(5, Types.VARCHAR);
                if(_ctx.isDebug()) {
                    owaInitCall.registerOutParameter(6, Types.VARCHAR);
                
                    owaInitCall.execute();

                    _sid = owaInitCall.getString(4);
                    _ctx.debug("SID: " + _sid + " ");

                    _apexPatching = owaInitCall.getString(5);
                    _plsqlVersion = owaInitCall.getString(6);
                } else {
                    owaInitCall.execute();
                    _apexPatching = owaInitCall.getString(4);
                    _plsqlVersion = owaInitCall.getString(5);
                }
                _ctx.debug("PATCHING: " + _apexPatching + " plsqlversion: " + _plsqlVersion);
                traceOWAInit(headers);

                // A status of "APPLYING", or one that parses as true, clears the cached procedure
                // metadata and ends the request with a service-unavailable error.
                if (_apexPatching != null && (_apexPatching.equals(APEX_PATCH_APPLYING) || Boolean.parseBoolean(_apexPatching))){
                    Procedure.invalidateCache(_ctx);
                    throw new ServiceUnavailableException(Reason.reason("apex", new TranslatableMessage(ApexMessages.class,"ModApex.5", "Apex Unavailable")));
                }
            }
            catch(SQLException e) {
                // In debug mode, the headers are also dumped as PL/SQL assignments so the failing
                // init can be reproduced by hand.
                if(_ctx.isDebug()) {
                    _ctx.debug("\n INIT FAILED: "+e.getMessage()+"\n"+headers.toSQL());
                }
                _ctx.handleError(e);
            }
        }
    }

    public boolean isFileDownload(){
        return _isFile;
    }

    public void logMe(final String procSQL){
        // Settings are read on each call; both apex.log.enable=true and a non-null
        // apex.log.procedure are needed, otherwise nothing happens.
        boolean log = Boolean.parseBoolean(_ctx.getConfiguration().get("apex.log.enable", "false"));
        String logProc = _ctx.getConfiguration().get("apex.log.procedure", null);

        if(log && logProc != null){
            String sql = String.format(LOG_ME, logProc);
            try(OracleCallableStatement stmt = getStatement(sql);
                JDBCArrays arrays = JDBCArrays.arrays(stmt) ){
                stmt.setString(1, OWAStatement.INIT.text());
                arrays.setStringArray(2, _header.getNames());
                arrays.setStringArray(3, _header.getValues());

                stmt.setString(4, procSQL);
            
                // Multi-valued parameters are flattened so the two arrays stay parallel: a=[1,2]
                // and b=[3] give names [a,a,b] and values [1,2,3], with parameters taken in the
                // set's iteration order.
                Set<String> params = _ctx.getParameterNames();
                ArrayList<String> args = new ArrayList<String>();
                ArrayList<String> values = new ArrayList<String>();
                for(String name:params){
                    for(String value:_ctx.getParameterValues(name)){
                        args.add(name);
                        values.add(value);
                    }
                }
                String[] argArr = new String[args.size()];
                args.toArray(argArr);
            
                String[] valuesArr = new String[values.size()];
                values.toArray(valuesArr);
                arrays.setStringArray(5, argArr);
                arrays.setStringArray(6, valuesArr);
                stmt.execute();
            } catch (SQLException e) {
                _ctx.debug("logger not installed: " + e.getLocalizedMessage());
            } catch(IOException e){
                _ctx.debug(e.getLocalizedMessage());
            }
        }
    }

    public String plsqlVersion() {
        return _plsqlVersion;
    }

    /**
     * Look up the requested procedure.
     *
     * @return Procedure class, or null if the lookup failed.
     */
    public Procedure validateProcedure() {
        // Reads the procedure name from the context; on a SQLException the error is logged and the
        // previous _procedure is returned, which is null on the first call.
        String rawProc = _ctx.getProcedureName();
        _ctx.debug("Validating: " + rawProc + "\n");

        try{
            _procedure = Procedure.getProcedure(_ctx, rawProc, true);
        } catch (SQLException e){
            log.severe(e);
        }

        return _procedure;
    }

    String apexPatching() {
        return _apexPatching;
    }

    String sid() {
        return _sid;
    }

    /**
     * Bind the validated and sanitized parameters which where extracted from the HTTP request.
     *
     * @param conn OracleConnection class
     * @param stmt OracleCallableStatement proc we are running
     * @param name String name of the procedure the statement is executing
     * @param params ArrayList<String> of parameter names which can be used to access already validated parameters in ModApex request
     * @param overloadIdx the index in the array of procedures that share the same name in package which this part of the statement is executing
     *
     * @return a JDBCArrays object containing the parameters
     *
     * @throws SQLException and UnsupportedEncodingException
     */
    private JDBCArrays bind(final OracleConnection conn,
                            final OracleCallableStatement stmt,
                            final String name,
                            final ArrayList<String> params,
                            final int overloadIdx)
            throws SQLException, UnsupportedEncodingException {

        // Binds by 1-based position in the order of params, which must be the order of the "?"
        // placeholders in the block built by getAnonymousBlock.
        JDBCArrays arrays = JDBCArrays.arrays(stmt);
        final Procedure proc = Procedure.getProcedure(_ctx, name);
        Argument argument = null;

        int i = 0;
        for(String key:params){
            ++i;
            String value = _ctx.getParameter(key);
            // Arguments are looked up in upper case within the chosen overload; a key with no
            // matching argument is bound as a scalar.
            argument = proc.getArgument(key.toUpperCase(), overloadIdx);
            if(argument != null && (PLSQL_TABLE.equals(argument.getDataType()) || PLSQL_TABLE.equals(argument.getTypeName()))) {
                // Table arguments take every value sent under the exact name; when there are none,
                // values sent under names beginning with "key." are used, and they are bound with
                // the argument's type subname.
                Collection<String> vals = _ctx.getParameterCollection(key);
                if(vals.isEmpty()){
                    vals = _ctx.getParameterCollectionStartingWith(key +".");
                }
                arrays.setStringArray(i, vals, argument.getTypeSubname());
            } else {
                // An empty string is bound as SQL NULL VARCHAR; any other value, including null,
                // goes through setString.
                if(value != null && value.equals("")) {
                    stmt.setNull(i, Types.VARCHAR);
                }
                else {
                    stmt.setString(i, value);
                }
            }
        }
        _ctx.debugParameters();
        return arrays;
    }

    /**
     * Reload the procedure if the received parameter names do not match the declared ones.
     *
     * @param proc the Procedure we are processing
     * @param parameterNames the names of the parameters received with the request
     *
     * @throws SQLException
     */
    private void checkParametersMatch(final Procedure proc, final Set<String> parameterNames) throws SQLException{
        // When the procedure is not overloaded, the first received name missing from the declared
        // set, in either upper or original case, triggers one reload.
        if(!proc.isOverloaded()) {
            Set<String> declared = proc.parameterNames(proc.overloadCount());
            for(String param:parameterNames){
                String upperCase = param.toUpperCase();
                if(!declared.contains(upperCase) && !declared.contains(param)) {
                    reloadProcedure();
                    break;
                }
            }
        } else {
            // For overloaded procedures, overloads from overloadCount down to 1 are checked; only
            // those with as many declared names as received names are compared, and any unknown
            // name marks a single reload after the loop.
            int overloadIdx = proc.overloadCount();
            boolean reload = false;
            for(int i = overloadIdx; i > 0 ; --i) {
                Set<String> declared = proc.parameterNames(String.valueOf(i));
                if(declared.size() == parameterNames.size()) {
                    for(String param:parameterNames) {
                        String upperCase = param.toUpperCase();
                        if(!declared.contains(upperCase) && !declared.contains(param)) {
                            reload = true;
                        }
                    }
                }
            }

            if(reload) {
                reloadProcedure();
            }
        }
    }

    

    /**
     * Find which procedure overload index matches the parameters supplied with the HTTP request.
     *
     * @param  proc the procedure we are looking for overload of
     * @param receivedParameterNames parameter names received with the http request
     * @return index of the procedure that we should call
     */
    private int getOverloadIndex(final Procedure proc, final Set<String> receivedParameterNames) {
        // Returns -1 for a procedure that is not overloaded, which the parameterNames and
        // getArgument calls receive as the overload index.
        if(!proc.isOverloaded()){
            return -1;
        }

        // all of the parameter names need to match
        Set<String> receivedParameterNamesUppercase = receivedParameterNames.stream().map((String p) -> p.toUpperCase()).collect(Collectors.toSet());
        Set<Integer> overloadCandidates = new HashSet<Integer>();
        // overloads may differ only by parameter names, so first match by the parameter names that exist as http params
        for(int i = proc.overloadCount(); i >= 0; --i) {
            Set<String> declaredParams = proc.parameterNames(i);
            if(declaredParams.containsAll(receivedParameterNamesUppercase) || declaredParams.containsAll(receivedParameterNames)) {
                overloadCandidates.add(i);
            }
        }
        // we have exact match
        if(overloadCandidates.size() == 1){
            return overloadCandidates.iterator().next(); 
        } else {
            // we have to check parameter types to solve the problem
            // retrieve parameter types from arguments received. For scalar datatypes we use java.lang.String and for array parameters we use PLSQL_TABLE
            Map<String, String> typedParams = new HashMap<String, String>();
            for(String param:receivedParameterNames){
                Collection<String> vals = _ctx.getParameterCollection(param);
                typedParams.put(param.toUpperCase(),  vals.size() > 1 ? PLSQL_TABLE : STRING_DATA_TYPE);
            }

            // from the candidates now match by datatype, the first matching candidate wins
            for(Integer candidate:overloadCandidates){
                Map<String, Argument> candidateArgs = proc.getArguments(candidate);
                boolean mismatch = false;
                for(Map.Entry<String, String> receivedParam:typedParams.entrySet()){
                    String argName = receivedParam.getKey();
                    Argument argument = candidateArgs.get(argName);
                    String definedType = PLSQL_TABLE.equals(argument.getDataType()) || PLSQL_TABLE.equals(argument.getTypeName()) ? PLSQL_TABLE : STRING_DATA_TYPE; 
                    if(!receivedParam.getValue().equals(definedType)){
                        mismatch = true;
                        break;
                    }
                }
                if(!mismatch){
                    return candidate;
                }
            }            

            // we could not determine which overloaded definition we should use
            return -1;
        }
    }

    /**
     * Get the InputStream for the BFILE of the downloaded file.
     *
     * @return BlobInputStream which will be a  OracleBfileInputStream type InputStream.
     *
     * @throws SQLException).
     */
    private BlobInputStream downloadBFile() throws SQLException, IOException  {
        // The statement is not closed here; it is passed into the returned stream along with the
        // BFILE.
        OracleCallableStatement stmt = getStatement(OWAStatement.DOWNLOAD_BFILE.text());
        stmt.registerOutParameter(1,-13);
        stmt.execute();
        BFILE bfile = stmt.getBFILE(1);
        return new OracleBfileInputStream(bfile, stmt);
    }

    /**
     * Get the InputStream for the BLOB of the downloaded file.
     *
     * @return BlobInputStream which will be a BlobInputStream type InputStream.
     * 
     * @throws SQLException).
     */
    private BlobInputStream downloadBlob() throws SQLException, IOException  {
        // As with the BFILE path, the statement goes into the returned BlobInputStream together
        // with the BLOB locator.
        OracleCallableStatement stmt = getStatement(OWAStatement.DOWNLOAD_BLOB.text());
        stmt.registerOutParameter(1,Types.BLOB);
        stmt.execute();
        Blob blob = stmt.getBlob(1);
        return new BlobInputStream(blob, stmt);
    }

    /**
     * Execute a procedure using flexible parameters.
     *
     * @return boolean value true if execution went well
     * 
     * @throws SQLException and IOException
     */
    private boolean executeFlexibleParameters() throws SQLException, IOException {
        // Success is reported unconditionally; a SQLException thrown inside reaches execute's
        // handler, while an IOException propagates to the caller of execute.
        FlexibleParameters.execute(_ctx);
        return true;
    }

    /**
     * Return a MultiMap of the headers.
     *
     * @return MultiMap<String, String> of the headers
     */
    private MultiMap<String, String> getExtraHeaders(List<Header> extraHeaders){
        // A null or empty list gives an empty multimap; repeated names are kept as separate
        // entries.
        ImmutableMultiMap.Builder<String, String> headers = Immutables.multiMaps().builder();
        if(!NullOrEmpty.nullOrEmpty(extraHeaders)){
            for(Header header:extraHeaders){
                headers.add(header.getName(), header.getValue());
            }
        }
        return headers.build();
    }

    private Headers getHeaders(HttpServletRequest req) {
        // Combines the database user, configured extra headers and the cookie filter into the CGI
        // header set, and stores it in _header for logMe.
        String databaseUser = _ctx.getDatabaseUser();
        MultiMap<String, String> extraHeaders = getExtraHeaders(_ctx.getExtraHeaders());
        OWAHeaders owaHeaders = new OWAHeaders(databaseUser, extraHeaders, _cookieHeaders);
        _header = owaHeaders.getHeaders(req);
        return _header;
    }

    private ProcedureExecutionAnonymousBlock getAnonymousBlock(boolean executeResolved, int overloadIdx) throws SQLException{

        // Example: declared P_A, P_B and P_C, with only P_A and P_C sent, gives "begin \n
        // pkg.proc(P_A=>?,\nP_C=>?);\ncommit;\n  end;" and binds [P_A, P_C]; with nothing sent the
        // result is "pkg.proc;". Declared names are emitted exactly as the metadata returns them.
        final String procedureToExec = executeResolved ? _procedure.resolvedName(true) :  _procedure.name();

        StringBuilder sb = new StringBuilder("begin \n "); 
        sb.append(procedureToExec); 
          
        ArrayList<String> parametersToBind = new ArrayList<String>();
        Iterator<String> params = _procedure.parameterNames(overloadIdx).iterator();
        while(params.hasNext()) {
            String name = params.next();
            boolean used = _ctx.hasParameterValues(name);
            // PL/SQL table parameters may also be sent as parameters starting with "name."
            if(!used) {
                Argument argument = _procedure.getArgument(name.toUpperCase(), overloadIdx);
                if(argument != null && (PLSQL_TABLE.equals(argument.getDataType()) || PLSQL_TABLE.equals(argument.getTypeName()))) {
                    used = _ctx.hasParameterValuesStartingWith(name + ".");
                }
            }

            if(used) {
                // The presence of "=>" in the builder tells whether a parameter was already
                // written, which decides between opening the parenthesis and adding a comma.
                if(sb.indexOf("=>") > 0) {
                    sb.append(",\n");
                } else {
                    sb.append("(");
                }
                parametersToBind.add(name);
                sb.append(name).append("=>").append("?");
            }
        }

        if(sb.indexOf("=>") > 0) {
            sb.append(");\n");
        } else {
            sb.append(";\n");
        }

        // The commit runs inside the same block, right after the call.
        sb.append("commit;\n") 
            .append("  end;");
        return new ProcedureExecutionAnonymousBlock(sb.toString(), procedureToExec, parametersToBind);
    }
    
    private OracleCallableStatement getStatement(final String sql) throws SQLException, IOException {
        // Each call prepares a new statement, which the caller must close.
        CallableStatement stmt = _ctx.getConnection().prepareCall(sql);

        // jdbc.statementTimeout defaults to "900" and is parsed as a TimeDuration, then converted
        // to whole seconds; a negative value leaves the driver's timeout unset.
        TimeDuration timeout = TimeDuration.parse(_ctx.getConfiguration().get("jdbc.statementTimeout", String.valueOf(900)));
        int statementTimeout = (int)timeout.convertTo(TimeUnit.SECONDS);
        if(statementTimeout >= 0) {
            stmt.setQueryTimeout(statementTimeout);
        }
        return (OracleCallableStatement)stmt;
    }

    private void saveFilteredCookies(String cookies) throws IOException {
        // An empty filtered cookie string skips the call; a failed save only produces debug
        // output, and init continues.
        if(!cookies.isEmpty()) {
            try(OracleCallableStatement stmt = getStatement(OWAStatement.SAVE_COOKIE.text())) {
                stmt.setString(1, cookies);
                stmt.execute();
            } catch (SQLException e) {
                if(_ctx.isDebug()) {
                    _ctx.debug("SAVE COOKIE FAILED: "+e.getMessage());
                }
            }
        }
    }

    /**
     * Reloads by the requested name rather than the resolved one.
     */
    protected void reloadProcedure() throws SQLException{
        reloadProcedure(_procedure.name());
    }

    protected void reloadProcedure(String procedureToReload) throws SQLException{
        // Refreshes the shared metadata cache and then fetches the entry again, so later calls in
        // this request see the new _procedure.
        Procedure.reloadProcedure(_ctx, procedureToReload);
        _procedure = Procedure.getProcedure(_ctx, procedureToReload, true);
    }

    private void traceExecute(String procedureName, int overloadIdx) {
        // Appends to the shared trace buffer, never clears it. The call is written with literal
        // values, followed by a block that prints OWA.GET_PAGE output through dbms_output, so the
        // request can be replayed in a SQL session.
        if (_sqlTrace != null) {
            StringBuilder sb = _sqlTrace;
            
            sb.append("begin\n\t");
            sb.append(procedureName);
            
            Iterator<String> params = _procedure.parameterNames(overloadIdx).iterator();
            
            int count = 0;

            if(params.hasNext()){
                sb.append("(\n");
            }

            while(params.hasNext()) {
                String name = params.next();
                // A parameter counts as used when the context returns any value array for it, and
                // each used parameter after the first is preceded by a comma.
                boolean used = _ctx.getParameterValues(name) != null;
                 if(used) { 
                    if(count > 0) {
                        sb.append(",\n");
                    }

                    ++count;

                    sb.append("\t\t\t").append(name).append(" => ");
                    Argument param = _procedure.getArgument(name, overloadIdx);
                    // Table arguments are written as a wwv_flow_global.vc_arr2 constructor; for
                    // values [x, null] it writes wwv_flow_global.vc_arr2('x', null).
                    if("PL/SQL TABLE".equals(param.getTypeName())){
                    StringBuilder array = new StringBuilder();
                        array.append("wwv_flow_global.vc_arr2(");
                        // get all parameter values for parameter with this name
                        String[] values = _ctx.getParameterValues(name);
                        for(int i = 0; i < values.length; i++) {
                            String val = values[i];
                            if(val == null){
                                array.append("null");
                            } else {
                                array.append("'");
                                array.append(val);
                                array.append("'");
                            }
                            if (i < values.length - 1) {
                                array.append(", ");
                            }
                        }
                        array.append(")");
                        sb.append(array.toString());
                    } else {
                        // Scalars use the single value from getParameter, and null is written as
                        // the keyword null; values are quoted exactly as received.
                        String value =  _ctx.getParameter(name);
                        if(value == null){
                            sb.append("null");
                        } else {
                            sb.append("'");
                            sb.append(value);
                            sb.append("'");
                        }
                    }
                    sb.append("\n");
                }
            }
            
            sb.append(");\n");
            sb.append("\tcommit;\n") 
                .append("end;\n") 
                .append("/\n");
            
            sb.append("declare\n")
                .append("\tnlns\t\tnumber := 999999;\n")
                .append("\tlines\t\thtp.htbuf_arr;\n")
                .append("begin\n")
                .append("\tOWA.GET_PAGE(lines, nlns);\n")
                .append("\tfor i in 1..nlns loop\n")
                .append("\t\tdbms_output.put_line(lines(i));\n")
                .append("\tend loop;\n")
                .append("end;\n")
                .append("/\n");
            // In debug mode the whole accumulated buffer is dumped, so this output also contains
            // the earlier init script.
            if(_ctx.isDebug()) {
                _ctx.debug(sb.toString());
            }
        }
    }

    private void traceOWAInit(Headers headers) {
        trace(_sqlTrace, headers);
    }

    /**
     * A null buffer does nothing. Otherwise each header becomes 1-based l_names(i)/l_values(i)
     * assignments, followed by a sys.owa.init_cgi_env call, producing the replay counterpart of
     * the init call.
     */
    public static void trace(StringBuilder trace, Headers headers) {
        if(trace != null){
            trace.append("/\ndeclare\n")
                .append("\tl_names sys.owa.vc_arr;\n")
                .append("\tl_values sys.owa.vc_arr;\n")
                .append("begin\n");
        
            String[] names = headers.getNames();
            String[] values = headers.getValues();
            int size = names.length;
            // names and values come from the same Headers object, so they have equal length and
            // the two arrays can share one index.
            for(int i = 0; i < size ; i++){
                int index = i+1;
                String name = names[i];
                String value = values[i];
                trace.append("\tl_names(")
                    .append(index)
                    .append(") := '")
                    .append(name)
                    .append("';\t\tl_values(")
                    .append(index)
                    .append(") := ");
                
                if(value == null){
                    trace.append("null");
                } else {
                    trace.append("'");
                    trace.append(value);
                    trace.append("'");
                }
                trace.append(";\n");
            }

            trace.append("\tsys.owa.init_cgi_env (\n")
                .append("\t\tnum_params => l_names.count,\n")
                .append("\t\tparam_name => l_names,\n") 
                .append("\t\tparam_val  => l_values );\n")
                .append("end;\n")
                .append("/\n");
        }
    }

    /**
     * This is a small class to represent a procedure call in an anonymous block
     * This class is used as a HELPER by OWA implementation to keep both 
     * textual representation of the anonymous block and the procedure name
     * and the parameters to bind.
     *
     */
    private class ProcedureExecutionAnonymousBlock {

        /**
         * Keeps the block text, the executed name and the bound names together, so that a retry
         * rebinds exactly the placeholders of the block that was prepared.
         */
        private final String anonymousBlock;
        private final String procedureToExecute;
        private final ArrayList<String> parametersToBind;

        /**
         * Stores the list reference as given; getAnonymousBlock builds a new list for each block.
         */
        public ProcedureExecutionAnonymousBlock(String anonymousBlock, String procedureToExecute, ArrayList<String> parametersToBind) {
            this.anonymousBlock = anonymousBlock;
            this.procedureToExecute = procedureToExecute;
            this.parametersToBind = parametersToBind;
        }

        public String getAnonymousBlockString(){
            return anonymousBlock;
        }

        public String getProcedureToExecute(){
            return procedureToExecute;
        }

        public ArrayList<String> getParametersToBind() {
            return parametersToBind;
        }
    }
}
