/*
 * Serves one database row as the HTTP response body. service runs the query bound from the
 * request, takes column 1 as the content type, column 2 as the content and an optional column 3 as
 * a download file name. massage turns LOB and Datum values into streams or strings, and
 * contentAsStream turns the result into a single InputStream that is copied to the response. SQL
 * failures are mapped through ResourceGeneratorErrors.
 */
package oracle.dbtools.rest.resource.generator.media;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.ReaderStream;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.ContentDisposition;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorDescription;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCItemDoesNotExistException;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.sql.Datum;

@Provides
@Named("resource/lob")
@ResourceGeneratorDescription(
		label=@TranslatableText(type=ResourceGeneratorMessages.class,id="MEDIA_LABEL"),
		description=@TranslatableText(type=ResourceGeneratorMessages.class,id="MEDIA_DESCRIPTION"),
		example="select mime_type,content from media where path=:path"
)
public class MediaResourceGenerator
  implements ResourceGenerator
{
	private final JDBCResources jdbc;

	@Inject
	MediaResourceGenerator(JDBCResources jdbc)
	{
		this.jdbc = jdbc;
	}

	@Override
	public void service(ResourceGeneratorMetadata metadata,HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try (ResultSet rs = getQueryResultSet(metadata,request);) {
			// Only the first row is used; an empty result is reported as a missing item, and any
			// further rows are ignored.
			if (!rs.next()) {
				throw new JDBCItemDoesNotExistException();
			}
			ResultSetMetaData rowMetadata = rs.getMetaData();						
			ContentType contentType   = ContentType.contentType(rs.getString(1));
			// When column 1 yields no content type, the request fails with status 555 before any
			// header or body is written.
			if ( contentType == null ) {
				throw new ServletResponseException(555,Level.FINER,null,
						Reason.reason(HttpHeader.CONTENT_TYPE.text(), ResourceGeneratorMessages.from("MeidaTypeQueryNullContentType"))
					);
			}
			String  fileName = null;
			// The file name column is optional; a two-column query, or a null or empty name, sends
			// no Content-Disposition header.
			if (rowMetadata.getColumnCount() >= 3) {
				fileName = rs.getString(3);
			}
			// Column 2 must end up as null, an InputStream, Reader, String or SQLXML; any other
			// type makes contentAsStream throw InternalServerException.
			Object  content   = massage(rs,2);
			
			// The stream is built before any header is set, so unsupported content fails without
			// touching the response. Both the stream and the result set stay open until the copy
			// ends, which keeps LOB streams readable.
			try (InputStream bytes = contentAsStream(content);) {
				response.setHeader(HttpHeader.CONTENT_TYPE.text(), contentType.mediaType());
				
				if (! NullOrEmpty.nullOrEmpty(fileName)) {
					ContentDisposition.contentDispositionAttachmentHeader(response, fileName);
				}
				StreamCopy.drain(bytes,response.getOutputStream());
			}
		
 		}
		catch (SQLException e) {
			throw ResourceGeneratorErrors.getInstance().handle(e);		
		}
	
	}

	/**
	 * service closes the returned result set, so an override must return one it may close.
	 */
	protected ResultSet getQueryResultSet(ResourceGeneratorMetadata metadata,HttpServletRequest request) throws SQLException, IOException {
		BindableQuery stmt   = jdbc.query(metadata,request);
		ResultSet     rs     = stmt.executeQuery();
		return rs;
	}
    private InputStream contentAsStream(Object content) throws IOException, SQLException
     {		
		// This starts as null so the catch block can close a stream that was opened before a later
		// step failed.
		InputStream bytes = null;
		try {
			if (content == null) {
				// A null column value gives an empty body, not an error.
				bytes = StreamCopy.emptyStream();
			}
			else if (content instanceof InputStream) {
				bytes = (InputStream)content;
			}
			else if (content instanceof Reader) {
				// use the default charset
				bytes = ReaderStream.stream((Reader)content, Text.defaultCharset());
			}	
			else if (content instanceof String) {
				bytes = StreamCopy.toInputStream((String)content);
			}
			else if (content instanceof SQLXML) {
				SQLXML xml = (SQLXML)content;
				
				// leave encoded - return what we got
				bytes = xml.getBinaryStream();
				
				// The wrapper also closes the SQLXML object when the stream is closed, freeing it
				// after the copy.
				bytes = Closeables.alsoClose(bytes,xml);
			}
			else {
				// unsupported content type
				throw new InternalServerException();
			}
		
			return bytes;
		}
		catch (RuntimeException | SQLException e ) {
			// The stream is closed before rethrowing so it does not leak; an IOException is not
			// caught here.
			Closeables.close(bytes);
			throw e;
		}
	}
	private Object massage(ResultSet rs, int column) throws SQLException {
		Object value = rs.getObject(column);
		// A Blob becomes a byte stream and a Clob a character stream. A Datum that cannot convert
		// to String is returned unchanged.
		if ( Blob.class.isInstance(value) ) {
			value = ((Blob)value).getBinaryStream();
		}
		else if  (Clob.class.isInstance(value) ) {
			value = ((Clob)value).getCharacterStream();
		}
		else if ( value instanceof Datum ) {
			Datum datum = (Datum)value;
			if (datum.isConvertibleTo(String.class)) {
				value = datum.stringValue();
			}
		}
		return value;
	}
}
