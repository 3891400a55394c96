/*
 * Stores an uploaded multipart file in the database, either by calling apex_util.set_blob or by
 * inserting it straight into a document table. processFile asks checkDocMethod which route to
 * take, then runs it. Both routes copy the upload into a Blob created on the context's connection,
 * run a PL/SQL block, and record the stored file name with ctx.addValue under the form parameter
 * name. A SQLException on either route is logged and makes processFile return DECLINED; an
 * IOException is passed on to the caller. The set_blob route can also unpack a zip upload and
 * store each entry separately.
 */
package oracle.dbtools.apex.hooks.fileUpload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.admin.AdminConstants;
import oracle.dbtools.apex.hooks.IFileUploadProcessor;
import oracle.dbtools.apex.hooks.IProcessor;
import oracle.dbtools.common.buffers.BufferHandle;
import oracle.dbtools.common.buffers.Buffers;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.icap.ICAPScan;
import oracle.jdbc.OracleCallableStatement;

import org.apache.commons.fileupload.FileItemHeaders;
import org.apache.commons.fileupload.FileItemStream;

public class ApexFileLoader implements IFileUploadProcessor
{
  /**
   * APEX means a call to apex_util.set_blob; DOC means a direct INSERT into the configured
   * document table.
   */
  static enum WHICH_DOC_METHOD {APEX, DOC}
  
  private static final String BLOB_CONTENT_TYPE = "BLOB";
  /**
   * Only the major number before the first dot of the release string is used.
   */
  private static final String APEX_UTIL_CHECK = "select  version_no from apex_release";
  /**
   * There are nine positional binds: 1 is the OUT value with the stored name, and 2 to 9 are set
   * in this order by insertApexFileUtil.
   */
  private static final String LOB_LOC = "begin ? := apex_util.set_blob("+
                                             "p_file_name=>?,"+
                                             "p_mime_type=>?,"+
                                             "p_blob_content=>?,"+
                                             "p_item_id=>?,"+
                                             "p_application_id=>?, "+ 
                                             "p_page_id=>?, "+ 
                                             "p_session_id=>?, "+  
                                             "p_request=>? "+ 
                                             "); end;";
  
  /**
   * %s is replaced by the configured table name; the RETURNING clause gives back the name as
   * stored, which is read as bind 7.
   */
  private static final String DOC_INSERT = " BEGIN INSERT INTO %s (name, mime_type, content_type, dad_charset, last_updated, blob_content,DOC_SIZE)  "+
                                            "VALUES (:docname,:mimetype,:content_type,:charset,sysdate,:blob_content,:doc_size)  "+
                                            "RETURNING name into :new_filename; end; ";
  
  private static Log LOG = Log.get(ApexFileLoader.class);
  private static final String DEFAULT_OWA_DOC_TABLE_NAME_AND_SCHEMA = "FLOWS_FILES.WWV_FLOW_FILE_OBJECTS$";
  private static final String DEFAULT_OWA_DOC_TABLE_NAME = "WWV_FLOW_FILE_OBJECTS$";
  /**
   * getApexVersion does not log a SQLException with this code; the version stays 0, so the DOC
   * route is chosen.
   */
  private static final int DOES_NOT_EXIST_ERROR_CODE = 942;
  
  
    

  @Override
  public IProcessor.STATUS processFile(ModApexContext ctx, String paramName, String id, FileItemStream file) throws IOException
  {
    // Stays DECLINED unless the chosen route finishes without a SQLException.
    IProcessor.STATUS ret = IProcessor.STATUS.DECLINED;
    WHICH_DOC_METHOD chosenMethod = checkDocMethod(ctx);
    if (chosenMethod == WHICH_DOC_METHOD.APEX){
      try
      {
        processApexFileUtil(ctx, paramName, id, file);
        ret = IProcessor.STATUS.HANDLED;
      }
      catch (SQLException e)
      {
        LOG.severe(e);
      }
    }
    else if (chosenMethod == WHICH_DOC_METHOD.DOC){
      
        try
        {
          processDocTable(ctx, paramName, id, file);
          ret = IProcessor.STATUS.HANDLED;
        }
        catch (SQLException e)
        {
          LOG.severe(e);
        }
    }
    return ret;
  }

  /**
   * Compares the configured table without regard to case, with or without the schema prefix.
   * Example: "flows_files.wwv_flow_file_objects$" with release "4.2.1" gives 4, so APEX is chosen;
   * a custom table such as "MY_DOCS" gives DOC without querying the version.
   */
  private synchronized WHICH_DOC_METHOD checkDocMethod(ModApexContext ctx)
  {
    WHICH_DOC_METHOD chosenMethod = null;
    String owaTableDoc = getOWADocTable(ctx);
    if (owaTableDoc.equalsIgnoreCase(DEFAULT_OWA_DOC_TABLE_NAME_AND_SCHEMA) || owaTableDoc.equalsIgnoreCase(DEFAULT_OWA_DOC_TABLE_NAME)){
      if (this.getApexVersion(ctx) >= 4){
        chosenMethod = WHICH_DOC_METHOD.APEX;
      }
      else{
        chosenMethod = WHICH_DOC_METHOD.DOC;  
      }
    }
    else{
      chosenMethod = WHICH_DOC_METHOD.DOC;
    }
    return chosenMethod;
  }
  /**
   * Returns 0 if the query fails or returns a null or empty value. Example: "18.2.0" gives
   * substring(0, 2), which is "18", so the result is 18.
   */
  private int getApexVersion(ModApexContext ctx)
  {
    int verNum = 0;
    try(PreparedStatement ps = ctx.getConnection().prepareStatement(APEX_UTIL_CHECK);
        ResultSet rs = ps.executeQuery())
        {

          rs.next();
          String version = rs.getString(1);
          if (version != null && version.length() > 0){
            verNum = Integer.parseInt(version.substring(0,version.indexOf(".")));
          }
        }
    catch (SQLException e)
    {
      if (e.getErrorCode() != DOES_NOT_EXIST_ERROR_CODE)
        LOG.warning(e);
    }
    return verNum;
  }

  private void processDocTable(ModApexContext ctx, String paramName, String id, FileItemStream file) throws SQLException, IOException
  {
    String sql = String.format(DOC_INSERT, getOWADocTable(ctx));
    Blob blob=null;
    
    try(CallableStatement stmt = ctx.getConnection().prepareCall(sql)){
      OracleCallableStatement cs = (oracle.jdbc.OracleCallableStatement)stmt;
      // The stored name is "F", then a random non-negative int, then "/", then the base name, for
      // example "F12345/report.pdf".
      cs.setString(1, "F" + Identifiers.rng().nextInt(Integer.MAX_VALUE) + "/" + getFileName(file));

      // The MIME type is looked up from the file name; if that lookup gives null, the content type
      // sent with the upload is used.
      String type = ctx.getMimeType(getFileName(file));
      if ( type == null )  type = file.getContentType();

      cs.setString(2, type );
      cs.setString(3, BLOB_CONTENT_TYPE);
      cs.setString(4, Text.defaultEncoding());
      blob = getBlob(ctx, file);
      cs.setBlob(5, blob);
      // The length is read after the Blob is filled, so doc_size matches the bytes actually
      // copied.
      cs.setLong(6, blob.length());

      cs.registerOutParameter(7, Types.VARCHAR);

      cs.execute();

      String newFileName = cs.getString(7);
      ctx.addValue(paramName, newFileName);
     }finally{
       // The Blob is freed even when execute fails; it is still null if getBlob threw.
       Closeables.close(blob);
     }
  }


  @SuppressWarnings("deprecation")
  private String getOWADocTable(ModApexContext ctx)
  {
    // OWA_DOC_TABLE is used first, then the deprecated APEX_DOC_TABLE, then the default table with
    // its schema prefix.
    return ctx.getConfiguration().get(AdminConstants.OWA_DOC_TABLE,ctx.getConfiguration().get(AdminConstants.APEX_DOC_TABLE,DEFAULT_OWA_DOC_TABLE_NAME_AND_SCHEMA));
  }

  private void processApexFileUtil(ModApexContext ctx, String paramName, String id, FileItemStream file) throws IOException, SQLException
  {
    String fName = getFileName(file);
    Blob blob;
    String cType = file.getContentType();
    // Unpacking happens only when p_request is exactly "unzip" and the name ends in ".zip"; both
    // checks are case-sensitive.
    boolean unzip = "unzip".equals(ctx.getParameter("p_request")) && fName.endsWith(".zip");
    ctx.debug("FILE: " + fName);
    ctx.debug("TYPE: " + cType);
    ctx.debug("UNZIP:" + unzip);
    // testing
    FileItemHeaders headers = file.getHeaders();
    @SuppressWarnings("unchecked")
    Iterator<String> names = headers==null?null:headers.getHeaderNames();
    String name=null;
    while (names!=null && names.hasNext()) {
      name = names.next();
      ctx.debug("--"+name + "=" + headers.getHeader(name) );
    }
    // testing end

    if (fName != null && !fName.equals("") && !unzip) {
      blob = null;
      try {
        blob = getBlob(ctx, file);
        String type = ctx.getMimeType(getFileName(file));
        if ( type == null )  type = file.getContentType();

        insertApexFileUtil(ctx, paramName, id, fName, blob, type);
      } finally {
        Closeables.close(blob);
      }
    } else if (fName != null && !fName.equals("") && unzip) {
      // Each entry found by getNextEntry becomes its own Blob and its own set_blob call, each
      // adding a value under paramName.
      try(ZipInputStream zin = new ZipInputStream(file.openStream());){
        ZipEntry entry;
        while ((entry = zin.getNextEntry()) != null) {
           blob = null;
           try {
             blob = getBlobFromZip(ctx, zin, entry);
             String type = ctx.getMimeType(entry.getName());
             // Entry types come from the entry name; the zip's own content type is not used as a
             // fallback.
             if ( type == null )  type = "application/octet-stream";

             insertApexFileUtil(ctx, paramName, id, fName, blob, type);
           } finally {
             Closeables.close(blob);
           }
         }
        }
      }
    }

  /**
   * Binds the application, page, session and request values from the request parameters. On a
   * SQLException it calls ctx.handleError and then rethrows, so processFile still logs the error
   * and returns DECLINED.
   */
  private void insertApexFileUtil(ModApexContext ctx, String paramName, String id, String fName, Blob blob,String type) throws IOException, SQLException
  {
    try {
      try(OracleCallableStatement stmt2 = (OracleCallableStatement)ctx.getConnection().prepareCall(LOB_LOC))
      {
        stmt2.registerOutParameter(1, Types.VARCHAR);
        stmt2.setString(2, fName);
        stmt2.setString(3, type);
        stmt2.setBlob(4, blob);
        stmt2.setString(5, id);
        stmt2.setString(6, ctx.getParameter("p_flow_id"));
        stmt2.setString(7, ctx.getParameter("p_flow_step_id"));

        stmt2.setString(8, ctx.getParameter("p_instance"));
        stmt2.setString(9, ctx.getParameter("p_request"));

        stmt2.execute();
        ctx.addValue(paramName,stmt2.getString(1));
        stmt2.clearParameters();  
      }
    } catch (SQLException e) {
      ctx.handleError(e);
      throw e;
    }
  }

  /**
   * A ZipInputStream yields only the current entry's bytes until the next getNextEntry call, so
   * the buffer holds one entry.
   */
  private Blob getBlobFromZip(ModApexContext ctx, ZipInputStream zin, ZipEntry entry) throws SQLException, IOException
  {
    Blob blob;
    try(BufferHandle buffer = Buffers.buffer(zin)){
      blob = ctx.getConnection().createBlob();
      try(OutputStream blobOutput = blob.setBinaryStream(1);
          InputStream bufferStream = buffer.getStream();){
            StreamCopy.drain(bufferStream, blobOutput);
          }
    }
    return blob;
  }

  /**
   * Strips any client-side path, checking backslash first. Example: "C:\docs\a.txt" becomes
   * "a.txt". A separator only at index 0, as in "/a.txt", is not stripped, because indexOf must be
   * greater than 0.
   */
  private String getFileName(FileItemStream file)
  {
    String fName = file.getName();
    if (fName.indexOf("\\") > 0) {
      fName = fName.substring(fName.lastIndexOf("\\") + 1);
    } else if (fName.indexOf("/") > 0) {
      fName = fName.substring(fName.lastIndexOf("/") + 1);
    }
    return fName;
  }

  private Blob getBlob(ModApexContext ctx, FileItemStream file) throws IOException, SQLException
  {
    Blob blob ;
    ICAPScan scanner = new ICAPScan(ctx.getLog(),ctx.getConfiguration());
    // The upload stream passes through the ICAP scanner before any byte reaches the Blob.
    try(InputStream in2 = scanner.scanStream(file.openStream())){
      blob = ctx.getConnection().createBlob();
      // The Blob is written from position 1, because JDBC Blob positions start at 1.
      try(OutputStream out2 = blob.setBinaryStream(1L)){
        StreamCopy.drain(in2, out2);
      }
    }
    return blob;
  }

}
