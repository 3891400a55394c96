package oracle.dbtools.apex;

import java.io.Closeable;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.SQLException;

import oracle.dbtools.common.util.Closeables;
import oracle.jdbc.OracleCallableStatement;

/**
 * The page that a procedure generated, as OWA.GET_PAGE hands it back: the block of response
 * headers, and the body, either as text or in a CLOB after the headers. Closing it frees the CLOB
 * and closes the statement that fetched it.
 */
public class OWAResults implements Closeable {

	/**
	 * @param stmt    the statement that fetched the page
	 * @param headers the header lines, separated by line feeds
	 * @param body    the text of the body
	 */
	public OWAResults(OracleCallableStatement stmt, String headers, String body) {
		this.stmt = stmt;
		this.headers = headers;
		this.body = body;
		this.clob = null;
		this.offset = 0;
		// body must not be null, since its length is read here.
		this.length = body.length();
	}

	/**
	 * @param stmt    the statement that fetched the page
	 * @param headers the header lines, separated by line feeds
	 * @param clob    the whole page, headers included
	 * @param offset  the number of characters before the body in the CLOB
	 */
	public OWAResults(OracleCallableStatement stmt, String headers, Clob clob, long offset) throws SQLException {
		this.stmt = stmt;
		this.headers = headers;
		this.body = null;
		this.clob = clob;
		this.offset = offset;
		// Clamped so an offset at or past the end gives 0, not a negative length: a 100-character
		// CLOB with offset 120 gives 0.
		this.length = Math.max(0, clob.length() - offset);
	}

	/**
	 * @return the reader of the body
	 */
	public Reader getBody() throws SQLException {
		if (clob == null) {
			return new StringReader(body);
		}
		// CLOB positions start at 1, so offset 40 reads from character 41. A zero length returns
		// an empty reader without touching the CLOB.
		return length == 0 ? new StringReader("") : clob.getCharacterStream(offset + 1, length);
	}

	/**
	 * @return the header lines, separated by line feeds
	 */
	public String getHeaders() {
		return headers;
	}

	/**
	 * @return the number of characters of the body
	 */
	public long getLength() {
		return length;
	}

	@Override
	public void close() {
		Closeables.close(clob, stmt);
	}

	private final String body;
	private final Clob clob;
	private final String headers;
	private final long length;
	private final long offset;
	private final OracleCallableStatement stmt;
}
