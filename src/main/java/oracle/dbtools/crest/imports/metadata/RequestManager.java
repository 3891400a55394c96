/*
 * Dispatches a request to a fixed list of processors and returns the first result marked as
 * processed. The static initializer fills the list once, with the hello handler first and the data
 * guide handler second. ContentWrapper hides the transport: parameters, streams, writer, status,
 * headers and error logging. RequestResult tells the caller the content type, and whether the body
 * is in result or was already written through the wrapper.
 */
package oracle.dbtools.crest.imports.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RequestManager {
	public static String CT_HTML = "text/html";
	public static String CT_CSS = "text/css";
	public static String CT_JSON = "application/json";
	public static String CT_JSON_UTF8 = CT_JSON +";charset=UTF-8";
	public static String CT_TEXT = "text/plain;charset=UTF-8";
	
	public interface RequestProcessor { 
		RequestResult processRequest(Connection conn, String url, ContentWrapper cw, Map<String, Boolean> options);
	}
	
	public interface ContentWrapper {
		OutputStream getOutputStream() throws IOException;
		Writer getWriter() throws IOException;
		void setContentType(String contentType);
		String getContentType();
		InputStream getInputStream() throws IOException;
		String[] getParameterValues(String key);
		Map<String, String[]>  getParameterMap();
		String  getParameter(String key);
		void setStatus(int sc); 
		void addHeader(String name, String value);
		/**
		 * Encodes the content as UTF-8 and writes it to the output stream. Any failure, including
		 * one from getOutputStream, goes to logError instead of being thrown.
		 */
		default void writeBytes(String content) {
			try {
				byte [] b = content.getBytes(StandardCharsets.UTF_8);
				getOutputStream().write(b);
			} catch ( Throwable e) {
				logError( "Error in writng content ", e);
			}
		}
		void logError(String message, Throwable throwable);
	}
	
	/**
	 * Order matters, because the first processor that returns a processed result wins.
	 */
	static List<RequestProcessor>	processors = new ArrayList<>();
	
	static {
		processors.add((RequestProcessor)RequestManager::processHelloRequest);
		processors.add((RequestProcessor)DataGuideRequestProcessor::processDataGuideRequest);
	}
	
	/**
	 * A processor either puts the body in result or writes it through the wrapper and sets
	 * returnedWriter, as the two hello cases show.
	 */
	public static class RequestResult {
		public String contentType = CT_JSON_UTF8;
		public String error;
		public String returnCode;
		public String result;
		public boolean needsGzip = false;
		public boolean returnedToStream = false;
		public boolean returnedWriter = false;
		public boolean processed = false;
		
	}
	
	/**
	 * A null or unprocessed result passes the request to the next processor. null means no
	 * processor handled it.
	 */
	public static RequestResult handleRequest(Connection conn, String url, ContentWrapper cw, Map<String, Boolean> options) {
		for (RequestProcessor proc : processors ) {
			RequestResult rr = proc.processRequest(conn, url, cw, options);
			if ( rr != null && rr.processed ) {
				return rr;
			}
		}
		return null;
	}
	
	/**
	 * Reads the parameter through getParameter. "hello" answers with text in result, while
	 * "hello2" writes a JSON body to the writer instead.
	 */
	public static RequestResult processHelloRequest(Connection conn, String url, ContentWrapper cw, Map<String, Boolean> options) {
		String oper = cw.getParameter("oper");
		if ( oper != null &&  "hello".equalsIgnoreCase( oper  )  ) {
			RequestResult rr = new RequestResult();
			rr.result =  "Hello in string";
			rr.contentType = CT_TEXT;
			rr.processed = true;
			return rr;
		}
		if ( oper != null &&  "hello2".equalsIgnoreCase( oper  )  ) {
			RequestResult rr = new RequestResult();
			try {
				cw.getWriter().write( "{\"result\":\"Hello in stream\"}" );
			} catch (IOException e) {
				e.printStackTrace();
			}
			rr.contentType = CT_JSON_UTF8;
			rr.returnedWriter = true;
			rr.processed = true;
			return rr;
		}	
		return null;
	}
	
	public static void main(String[] args) {
	
	}
}
