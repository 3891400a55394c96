package oracle.spatial.georaster.sql;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;

import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.GeorHistogram;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.util.GeorUtil;

/**
 * <code>
 * SdoGeorIpPKG sdp = new SdoGeorIpPKG(conn);
 *    sdp.setConnection(conn);
 * sdp.dodge(...);</br>
 * Conn.commit();</br>
 * </code>
 */
public class SdoGeorIpPKG
{
  /**
   * Each public method builds one anonymous PL/SQL block around a single sdo_geor_ip procedure,
   * binds its arguments by position and turns a status text returned by the block into an
   * Exception. Nothing here commits. As the class example shows, the caller commits on the same
   * connection. Every call goes through this field, so setConnection redirects all later calls.
   */
  private OracleConnection m_connection;

  public SdoGeorIpPKG(Connection conn)
  {
    try
    {
      // Any failure to get an OracleConnection from conn is rethrown as IllegalArgumentException
      // with the original as its cause. Callers therefore see an unchecked exception from
      // construction rather than the checked Exception the operations declare.
      m_connection = GeorUtil.getOracleConnection(conn);
    }
    catch (Exception ex)
    {
      throw new IllegalArgumentException(ex);
    }
  }

  /**
   * Sets the OracleConnection. It must be set before any PKG call is made.
   * @param conn Connection
   */
  public void setConnection(Connection conn)
  {
    try
    {
      // If the conversion throws, the assignment never happens and the previous connection stays
      // in use.
      m_connection = GeorUtil.getOracleConnection(conn);
    }
    catch (Exception ex)
    {
      throw new IllegalArgumentException(ex);
    }
  }

  /**
   * Gets the OracleConnection.
   * @return OracleConnection
   */
  public Connection getConnection()
  {
    // Returns the stored OracleConnection typed as a plain Connection. This may be a different
    // object from the one passed in.
    return m_connection;
  }

  /**
   * Simulates photographic dodging and burning.
   * @param ai actual inputs
   * @param oi optional inputs
   */
  public void dodge(
    SdoGeoRaster inSdoRaster, double[] dodgeRed, 
    int iCopyImage, double[] ai, double[] oi, String winParam, 
    SdoGeoRaster outSdoRaster, int parallelDegree) throws Exception
  {
    // Only a degree above 1 is sent, as text such as "parallel=4". A degree of 1, 0 or a negative
    // value leaves sParallel null, so the parallel slot is bound as a SQL NULL.
    String sParallel = null;
    if(parallelDegree > 1)
      sParallel = "parallel=" + parallelDegree;


    String sql = "";

    // Placeholders are numbered in text order: 1 dodgeRed, 2 sampling text, 3 ai, 4 oi, 5
    // winParam, 6 parallel text and 7 the status text. Position binding holds only while the
    // validate and update fragments add no placeholders and the status placeholder is the one
    // after the call. Both rasters are validated before the call. The update text follows the call
    // so it writes back gr1 as the procedure left it.
    sql = "declare\n" +
    "  gr sdo_georaster;\n" +
    "  gr1 sdo_georaster;\n" +
     SdoGeorAggrPKG.getValidateProcStr() +
    "begin\n" +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, inSdoRaster, "gr", false, false) +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, outSdoRaster, "gr1", false, true) +    
    "   sdo_geor_ip.dodge(gr,?,?,?,?,?,gr1,?);\n" +
     SdoGeorAggrPKG.getUpdateStmtStr(m_connection, outSdoRaster, "gr1") +     
     SdoGeorAggrPKG.getExceptionStmtStr() +
    "end;";

    // try-with-resources closes the statement on every path, including a failure while binding or
    // converting arrays.
    try (CallableStatement call = m_connection.prepareCall(sql))
    {
      //Setting the in parameters.
      if(dodgeRed != null)
        call.setArray(1,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",dodgeRed));
      else
        call.setNull(1,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
      
      // This slot is always bound and has no null case. For example, iCopyImage 2 sends
      // "samplingFactor=2", and 0 sends "samplingFactor=0".
      call.setString(2, "samplingFactor=" + iCopyImage);
      
      // A null array is bound as a typed NULL naming MDSYS.SDO_NUMBER_ARRAY. JDBC needs the type
      // name to bind NULL for a user-defined type, and this keeps the slot's type the same as in
      // the non-null branch.
      if(ai != null)
        call.setArray(3,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",ai));
      else
        call.setNull(3,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
        
      if(oi != null)
        call.setArray(4,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",oi));
      else
        call.setNull(4,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(winParam != null)
        call.setString(5, winParam);
      else
        call.setNull(5,java.sql.Types.VARCHAR);

      if(sParallel != null)
        call.setString(6, sParallel);
      else
        call.setNull(6,java.sql.Types.VARCHAR);
        
      //Setting the output parameter.
      call.registerOutParameter(7,java.sql.Types.VARCHAR);

      // A single execute runs validation, the procedure, the write-back and the status capture
      // together.
      call.execute();
      
      // Both a Java null and the literal text "null" count as success. Any other text becomes the
      // Exception message.
      String str = call.getString(7);    
      if(str != null && !str.equals("null"))
      {
        // The close done by try-with-resources afterwards has no effect, because JDBC defines
        // closing an already closed Statement as a no-op.
        call.close();
        // No rollback is issued here, so transaction handling after a failure is left to the
        // caller.
        throw new Exception(str);
      }

      call.close();
    }
  }

  /**
   * Simulates photographic dodging and burning.
   * @param againstSdoRaster modify this image using the contrast and brightness of againstSdoRaster 
   */
  public void dodge(
    SdoGeoRaster inSdoRaster, double[] dodgeRed,
    int iCopyImage, SdoGeoRaster againstSdoRaster, 
    String winParam, SdoGeoRaster outSdoRaster, int parallelDegree) throws Exception
  {
    // Same parallel rule as above: only a degree above 1 produces "parallel=N".
    String sParallel = null;
    if(parallelDegree > 1)
      sParallel = "parallel=" + parallelDegree;


    String sql = "";

    // The rasters are validated in the order gr, gr0, gr1. The against raster is passed inside the
    // block and has no placeholder. This leaves four inputs, 1 dodgeRed, 2 sampling text, 3
    // winParam and 4 parallel text, and the status sits at 5.
    sql = "declare\n" +
    "  gr sdo_georaster;\n" +
    "  gr0 sdo_georaster;\n" +
    "  gr1 sdo_georaster;\n" +
     SdoGeorAggrPKG.getValidateProcStr() +
    "begin\n" +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, inSdoRaster, "gr", false, false) +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, againstSdoRaster, "gr0", false, false) +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, outSdoRaster, "gr1", false, true) +    
    "   sdo_geor_ip.dodge(gr,?,?,gr0,?,gr1,?);\n" +
     SdoGeorAggrPKG.getUpdateStmtStr(m_connection, outSdoRaster, "gr1") +     
     SdoGeorAggrPKG.getExceptionStmtStr() +
    "end;";

    try (CallableStatement call = m_connection.prepareCall(sql))
    {
      //Setting the in parameters.
      if(dodgeRed != null)
        call.setArray(1,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",dodgeRed));
      else
        call.setNull(1,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
      
      // Always bound, for example "samplingFactor=3" for iCopyImage 3.
      call.setString(2, "samplingFactor=" + iCopyImage);
    
      if(winParam != null)
        call.setString(3, winParam);
      else
        call.setNull(3,java.sql.Types.VARCHAR);

      if(sParallel != null)
        call.setString(4, sParallel);
      else
        call.setNull(4,java.sql.Types.VARCHAR);
        
      //Setting the output parameter.
      call.registerOutParameter(5,java.sql.Types.VARCHAR);

      call.execute();
      
      // The status index here is 5, one past the four inputs. Adding an input placeholder means
      // moving this index and the registration with it.
      String str = call.getString(5);    
      if(str != null && !str.equals("null"))
      {
        call.close();
        throw new Exception(str);
      }

      call.close();
    }
  }

  /**
   * Performs histogram equalization as a means of 
   * modifying the pixel values of the actual image. The final result
   * is such that the overall contrast is increased.
   * @param band point at which band histogram generation should stop 
   * @param histogram histogram set
   * @param outSdoRaster output image
   */
  public void equalize(SdoGeoRaster inSdoRaster, Integer band, 
    BigDecimal[] histogram, String nodataParams, String winParam, 
    SdoGeoRaster outSdoRaster, int parallelDegree) throws Exception
  {
    // A degree of 1 or below sends NULL instead of "parallel=N".
    String sParallel = null;
    if(parallelDegree > 1)
      sParallel = "parallel=" + parallelDegree;


    String sql = "";

    // Placeholder map: 1 band, 2 histogram, 3 nodataParams, 4 winParam, 5 parallel text, 6 status.
    // The output raster is validated before the call and updated after it.
    sql = "declare\n" +
    "  gr sdo_georaster;\n" +
    "  gr1 sdo_georaster;\n" +
     SdoGeorAggrPKG.getValidateProcStr() +
    "begin\n" +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, inSdoRaster, "gr", false, false) +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, outSdoRaster, "gr1", false, true) +        
    "   sdo_geor_ip.equalize(gr,?,?,?,?,gr1,?);\n" +
     SdoGeorAggrPKG.getUpdateStmtStr(m_connection, outSdoRaster, "gr1") +     
     SdoGeorAggrPKG.getExceptionStmtStr() +
    "end;";

    // A null band is bound as INTEGER NULL rather than unboxed, which would throw
    // NullPointerException.
    try (CallableStatement call = m_connection.prepareCall(sql))
    {
      //Setting the in parameters.
      if(band != null)
        call.setInt(1, band.intValue());
      else
        call.setNull(1,java.sql.Types.INTEGER);
        
      // In the geometry form this slot carries an MDSYS.SDO_GEOMETRY. The typed NULL keeps it an
      // array here even when the histogram is absent.
      if(histogram != null)
        call.setArray(2,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",histogram));
      else
        call.setNull(2,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(nodataParams != null)
        call.setString(3, nodataParams);
      else
        call.setNull(3,java.sql.Types.VARCHAR);
    
      if(winParam != null)
        call.setString(4, winParam);
      else
        call.setNull(4,java.sql.Types.VARCHAR);

      if(sParallel != null)
        call.setString(5, sParallel);
      else
        call.setNull(5,java.sql.Types.VARCHAR);
        
      //Setting the output parameter.
      call.registerOutParameter(6,java.sql.Types.VARCHAR);

      call.execute();
      
      // The status is read only after execute. Index 6 must stay one past the five inputs.
      String str = call.getString(6);    
      if(str != null && !str.equals("null"))
      {
        call.close();
        throw new Exception(str);
      }

      call.close();
    }
  }

  /**
   * Performs histogram equalization as a means of 
   * modifying the pixel values of the actual image. The final result
   * is such that the overall contrast is increased.
   * @param band point at which band histogram generation should stop 
   * @param outSdoRaster output image
   */
  public void equalize(SdoGeoRaster inSdoRaster, Integer band, 
    JGeometry geom, String nodataParams, String winParam, 
    SdoGeoRaster outSdoRaster, int parallelDegree) throws Exception 
  {
    // Same parallel rule: only a degree above 1 is sent.
    String sParallel = null;
    if(parallelDegree > 1)
      sParallel = "parallel=" + parallelDegree;


    String sql = "";

    // Placeholder map: 1 band, 2 geometry, 3 nodataParams, 4 winParam, 5 parallel text, 6 status.
    sql = "declare\n" +
    "  gr sdo_georaster;\n" +
    "  gr1 sdo_georaster;\n" +
     SdoGeorAggrPKG.getValidateProcStr() +
    "begin\n" +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, inSdoRaster, "gr", false, false) +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, outSdoRaster, "gr1", false, true) +        
    "   sdo_geor_ip.equalize(gr,?,?,?,?,gr1,?);\n" +
     SdoGeorAggrPKG.getUpdateStmtStr(m_connection, outSdoRaster, "gr1") +     
     SdoGeorAggrPKG.getExceptionStmtStr() +
    "end;";

    try (CallableStatement call = m_connection.prepareCall(sql))
    {
      //Setting the in parameters.
      if(band != null)
        call.setInt(1, band.intValue());
      else
        call.setNull(1,java.sql.Types.INTEGER);

      // storeJS converts the geometry using this connection. A null geometry is bound as a typed
      // MDSYS.SDO_GEOMETRY NULL so the slot keeps its object type.
      if(geom != null)
        call.setObject(2, JGeometry.storeJS(geom, m_connection));
      else
        call.setNull(2,java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if(nodataParams != null)
        call.setString(3, nodataParams);
      else
        call.setNull(3,java.sql.Types.VARCHAR);
    
      if(winParam != null)
        call.setString(4, winParam);
      else
        call.setNull(4,java.sql.Types.VARCHAR);

      if(sParallel != null)
        call.setString(5, sParallel);
      else
        call.setNull(5,java.sql.Types.VARCHAR);
        
      //Setting the output parameter.
      call.registerOutParameter(6,java.sql.Types.VARCHAR);

      call.execute();
      
      // Same success rule: a Java null or the literal text "null".
      String str = call.getString(6);    
      if(str != null && !str.equals("null"))
      {
        call.close();
        throw new Exception(str);
      }

      call.close();
    }
  }

  /**
   * Performs histogram equalization as a means of 
   * modifying the pixel values of the actual image. The final result
   * is such that the overall contrast is increased.
   * @param band point at which band histogram generation should stop 
   * @param histogram histogram set
   * @param armatrix receives the output object window
   * @param outBlob BLOB in which to create outRaster
   * @param outGeom outRaster's spatial extent
   */
  public void equalize(SdoGeoRaster inSdoRaster, Integer band, 
    BigDecimal[] histogram, String nodataParams, String winParam, 
    Blob[] outBlob, JGeometry[] outGeom, double[] armatrix) throws Exception 
  {
    String sql = "";

    // The temporary BLOB is created before the raster is validated and before the call, so lb is a
    // valid locator when the procedure writes its result into it. The second argument asks for a
    // cached LOB. Placeholder map: 1 band, 2 histogram, 3 nodataParams, 4 winParam, 5 output
    // geometry (between lb and owin), 6 lb, 7 to 10 oWin(1) to oWin(4), 11 status. There is no
    // parallel slot in this form.
    sql = "declare\n" +
    "  gr sdo_georaster;\n" +
    "  lb  blob;\n" +
    "  oWin sdo_number_array;\n" +     
     SdoGeorAggrPKG.getValidateProcStr() +
    "begin\n" +
    "dbms_lob.createtemporary(lb, true);\n" +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, inSdoRaster, "gr", false, false) +     
    "   sdo_geor_ip.equalize(gr,?,?,?,?,lb,?,owin);\n" +
    "   ?:=lb;\n" +
    "   ?:=oWin(1);\n" +    
    "   ?:=oWin(2);\n" +    
    "   ?:=oWin(3);\n" +    
    "   ?:=oWin(4);\n" +    
     SdoGeorAggrPKG.getExceptionStmtStr() +    
    "end;";

    // The statement is closed on every path. The temporary LOB handed back through outBlob is not
    // freed here, so it belongs to the caller and lives at most for the database session.
    try (CallableStatement call = m_connection.prepareCall(sql))
    {
      //Setting the in parameters.
      if(band != null)
        call.setInt(1, band.intValue());
      else
        call.setNull(1,java.sql.Types.INTEGER);

      if(histogram != null)
        call.setArray(2,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",histogram));
      else
        call.setNull(2,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(nodataParams != null)
        call.setString(3, nodataParams);
      else
        call.setNull(3,java.sql.Types.VARCHAR);
    
      if(winParam != null)
        call.setString(4, winParam);
      else
        call.setNull(4,java.sql.Types.VARCHAR);

      //Setting the output parameter.
      call.registerOutParameter(5,java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      // Slot 5 above is the geometry returned by the procedure. This slot returns the locator of
      // lb.
      call.registerOutParameter(6,java.sql.Types.BLOB);
      // Slots 7 to 10 receive the four oWin elements in order.
      call.registerOutParameter(7, java.sql.Types.NUMERIC);
      call.registerOutParameter(8, java.sql.Types.NUMERIC);
      call.registerOutParameter(9, java.sql.Types.NUMERIC);
      call.registerOutParameter(10, java.sql.Types.NUMERIC);    
      call.registerOutParameter(11,java.sql.Types.VARCHAR);
      
      call.execute();
      // The status is checked before any output is read.
      String str = call.getString(11);
     
      if(str != null && !str.equals("null"))
      {
        call.close();
        throw new Exception(str);
      }
      // Outputs are copied only after a successful status, so on failure outBlob, outGeom and
      // armatrix keep whatever the caller put there. outBlob and outGeom must be non-null arrays
      // with at least one element.
      outBlob[0] = call.getBlob(6);
      // The returned object is turned into a STRUCT and then into a JGeometry before it is stored.
      outGeom[0] = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(call.getObject(5)));
      // armatrix is optional. When given, it needs at least four elements. Each value is read with
      // getLong and widened to double, so armatrix holds whole numbers.
      if(armatrix != null)
      {
        armatrix[0] = call.getLong(7);
        armatrix[1] = call.getLong(8);
        armatrix[2] = call.getLong(9);
        armatrix[3] = call.getLong(10);
      }
      call.close();
    }
  }

  /**
   * Performs histogram equalization as a means of 
   * modifying the pixel values of the actual image. The final result
   * is such that the overall contrast is increased.
   * @param band point at which band histogram generation should stop 
   * @param armatrix receives the output object window
   * @param outBlob BLOB in which to create outRaster
   * @param outGeom outRaster's spatial extent
   */
  public void equalize(SdoGeoRaster inSdoRaster, Integer band, 
    JGeometry geom, String nodataParams, String winParam, 
    Blob[] outBlob, JGeometry[] outGeom, double[] armatrix) throws Exception 
  {
    // Same layout as the array form above, except that slot 2 is a geometry: 1 band, 2 geometry, 3
    // nodataParams, 4 winParam, 5 output geometry, 6 lb, 7 to 10 oWin, 11 status.
    String sql = "";

    // createtemporary must precede the call so the procedure has a locator to write into.
    sql = "declare\n" +
    "  gr sdo_georaster;\n" +
    "  lb  blob;\n" +
    "  oWin sdo_number_array;\n" +     
     SdoGeorAggrPKG.getValidateProcStr() +
    "begin\n" +
    "dbms_lob.createtemporary(lb, true);\n" +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, inSdoRaster, "gr", false, false) +     
    "   sdo_geor_ip.equalize(gr,?,?,?,?,lb,?,owin);\n" +
    "   ?:=lb;\n" +
    "   ?:=oWin(1);\n" +    
    "   ?:=oWin(2);\n" +    
    "   ?:=oWin(3);\n" +    
    "   ?:=oWin(4);\n" +    
     SdoGeorAggrPKG.getExceptionStmtStr() +    
    "end;";

    try (CallableStatement call = m_connection.prepareCall(sql))
    {
      //Setting the in parameters.
      if(band != null)
        call.setInt(1, band.intValue());
      else
        call.setNull(1,java.sql.Types.INTEGER);

      // A null geometry is still bound with the MDSYS.SDO_GEOMETRY type name.
      if(geom != null)
        call.setObject(2, JGeometry.storeJS(geom, m_connection));
      else
        call.setNull(2,java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if(nodataParams != null)
        call.setString(3, nodataParams);
      else
        call.setNull(3,java.sql.Types.VARCHAR);
    
      if(winParam != null)
        call.setString(4, winParam);
      else
        call.setNull(4,java.sql.Types.VARCHAR);

      //Setting the output parameter.
      call.registerOutParameter(5,java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      call.registerOutParameter(6,java.sql.Types.BLOB);
      call.registerOutParameter(7, java.sql.Types.NUMERIC);
      call.registerOutParameter(8, java.sql.Types.NUMERIC);
      call.registerOutParameter(9, java.sql.Types.NUMERIC);
      call.registerOutParameter(10, java.sql.Types.NUMERIC);    
      call.registerOutParameter(11,java.sql.Types.VARCHAR);
      
      call.execute();
      // Index 11 is the last placeholder in the block.
      String str = call.getString(11);
     
      if(str != null && !str.equals("null"))
      {
        call.close();
        throw new Exception(str);
      }
      // Reached only on success. Both output arrays need at least one element.
      outBlob[0] = call.getBlob(6);
      outGeom[0] = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(call.getObject(5)));
      // When given, armatrix needs four elements. The values are read with getLong.
      if(armatrix != null)
      {
        armatrix[0] = call.getLong(7);
        armatrix[1] = call.getLong(8);
        armatrix[2] = call.getLong(9);
        armatrix[3] = call.getLong(10);
      }
      call.close();
    }
  }

  /**
   * Performs style-specific uncalibrated image processing
   * operation on an input image.
   * @param style operation to perform
   * @param matrix filter matrix
   * @param outSdoRaster output image
   */
  public void filter(SdoGeoRaster inSdoRaster, Integer style, 
    BigDecimal[] filterParams, String nodataParams, String winParam, 
    double[] matrix, String copyParam, SdoGeoRaster outSdoRaster, int parallelDegree) throws Exception
  {
    // Only a degree above 1 produces "parallel=N". Anything else binds NULL.
    String sParallel = null;
    if(parallelDegree > 1)
      sParallel = "parallel=" + parallelDegree;


    String sql = "";

    // Placeholder map: 1 style, 2 filterParams, 3 nodataParams, 4 winParam, 5 matrix, 6 copyParam,
    // 7 parallel text, 8 status.
    sql = "declare\n" +
    "  gr sdo_georaster;\n" +
    "  gr1 sdo_georaster;\n" +
     SdoGeorAggrPKG.getValidateProcStr() +
    "begin\n" +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, inSdoRaster, "gr", false, false) +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, outSdoRaster, "gr1", false, true) +
    "   sdo_geor_ip.filter(gr,?,?,?,?,?,?,gr1,?);\n" +
     SdoGeorAggrPKG.getUpdateStmtStr(m_connection, outSdoRaster, "gr1") +     
     SdoGeorAggrPKG.getExceptionStmtStr() +
    "end;";

    // A null style is bound as INTEGER NULL rather than unboxed.
    try (CallableStatement call = m_connection.prepareCall(sql))
    {
      //Setting the in parameters.
      if(style != null)
        call.setInt(1, style.intValue());
      else
        call.setNull(1,java.sql.Types.INTEGER);
        
      if(filterParams != null)
        call.setArray(2,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",filterParams));
      else
        call.setNull(2,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(nodataParams != null)
        call.setString(3, nodataParams);
      else
        call.setNull(3,java.sql.Types.VARCHAR);
    
      if(winParam != null)
        call.setString(4, winParam);
      else
        call.setNull(4,java.sql.Types.VARCHAR);

      // The matrix is sent as a flat MDSYS.SDO_NUMBER_ARRAY in the order the Java array holds it.
      // A null matrix becomes a typed NULL.
      if(matrix != null)
        call.setArray(5,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",matrix));
      else
        call.setNull(5,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
    
      // A null copyParam is sent as VARCHAR NULL, not as an empty string.
      if(copyParam != null)
        call.setString(6, copyParam);
      else 
        call.setNull(6, java.sql.Types.VARCHAR);

      if(sParallel != null)
        call.setString(7, sParallel);
      else
        call.setNull(7,java.sql.Types.VARCHAR);
              
      // Setting the output parameter.
      call.registerOutParameter(8,java.sql.Types.VARCHAR);
      
      call.execute();
      
      // Status index 8 is one past the seven inputs.
      String str = call.getString(8);    
      if(str != null && !str.equals("null"))
      {
        call.close();
        throw new Exception(str);
      }

      call.close();
    }
  }

  /**
   * Performs style-specific uncalibrated image processing
   * operation on an input image.
   * @param style operation to perform
   * @param matrix filter matrix
   * @param outSdoRaster output image
   */
  public void filter(SdoGeoRaster inSdoRaster, Integer style, 
        JGeometry geom, String nodataParams, String winParam, 
        double[] matrix, String copyParam, SdoGeoRaster outSdoRaster, int parallelDegree) throws Exception
  {

    // Same parallel rule as the array form.
    String sParallel = null;
    if(parallelDegree > 1)
      sParallel = "parallel=" + parallelDegree;
      
    String sql = "";

    // Placeholder map: 1 style, 2 geometry, 3 nodataParams, 4 winParam, 5 matrix, 6 copyParam, 7
    // parallel text, 8 status.
    sql = "declare\n" +
    "  gr sdo_georaster;\n" +
    "  gr1 sdo_georaster;\n" +
     SdoGeorAggrPKG.getValidateProcStr() +
    "begin\n" +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, inSdoRaster, "gr", false, false) +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, outSdoRaster, "gr1", false, true) +
    "   sdo_geor_ip.filter(gr,?,?,?,?,?,?,gr1,?);\n" +
     SdoGeorAggrPKG.getUpdateStmtStr(m_connection, outSdoRaster, "gr1") +     
     SdoGeorAggrPKG.getExceptionStmtStr() +
    "end;";

    try (CallableStatement call = m_connection.prepareCall(sql))
    {
      //Setting the in parameters.
      if(style != null)
        call.setInt(1, style.intValue());
      else
        call.setNull(1,java.sql.Types.INTEGER);

      // The geometry is converted with this connection. A null is bound as a typed
      // MDSYS.SDO_GEOMETRY NULL.
      if(geom != null)
        call.setObject(2, JGeometry.storeJS(geom, m_connection));
      else
        call.setNull(2,java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if(nodataParams != null)
        call.setString(3, nodataParams);
      else
        call.setNull(3,java.sql.Types.VARCHAR);
    
      if(winParam != null)
        call.setString(4, winParam);
      else
        call.setNull(4,java.sql.Types.VARCHAR);

      if(matrix != null)
        call.setArray(5,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",matrix));
      else
        call.setNull(5,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
    
      if(copyParam != null)
        call.setString(6, copyParam);
      else 
        call.setNull(6, java.sql.Types.VARCHAR);

      if(sParallel != null)
        call.setString(7, sParallel);
      else
        call.setNull(7,java.sql.Types.VARCHAR);
        
      // Setting the output parameter.
      call.registerOutParameter(8,java.sql.Types.VARCHAR);

      call.execute();
      
      // Same success rule as everywhere else: a Java null or the literal "null".
      String str = call.getString(8);
      
      if(str != null && !str.equals("null"))
      {
        call.close();
        throw new Exception(str);
      }
      call.close();
    }
  }

  /**
   * Performs style-specific uncalibrated image processing
   * operation on an input image.
   * @param style operation to perform
   * @param matrix filter matrix
   * @param outBlob BLOB in which to create outRaster 
   * @param outGeom outRaster's spatial extent
   * @param bandMap receives the output object window
   */
  public void filter(SdoGeoRaster inSdoRaster, Integer style, 
        BigDecimal[] filterParams, String nodataParams, String winParam, 
        double[] matrix, String copyParam, 
        Blob[] outBlob, JGeometry[] outGeom, double[] bandMap) throws Exception
  {
    // The temporary BLOB is created first so the procedure can write into lb. Placeholder map: 1
    // style, 2 filterParams, 3 nodataParams, 4 winParam, 5 matrix, 6 copyParam, 7 output geometry,
    // 8 lb, 9 to 12 oWin(1) to oWin(4), 13 status. There is no parallel slot.
    String sql = "";

    sql = "declare\n" +
    "  gr sdo_georaster;\n" +
    "  lb  blob;\n" +
    "  oWin sdo_number_array;\n" +              
     SdoGeorAggrPKG.getValidateProcStr() +
    "begin\n" +
    "dbms_lob.createtemporary(lb, true);\n" +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, inSdoRaster, "gr", false, false) +    
    "   sdo_geor_ip.filter(gr,?,?,?,?,?,?,lb,?,owin);\n" +
    "   ?:=lb;\n" +
    "   ?:=oWin(1);\n" +    
    "   ?:=oWin(2);\n" +    
    "   ?:=oWin(3);\n" +    
    "   ?:=oWin(4);\n" +    
     SdoGeorAggrPKG.getExceptionStmtStr() +  
    "end;";

    try (CallableStatement call = m_connection.prepareCall(sql))
    {
      //Setting the in parameters.
      if(style != null)
        call.setInt(1, style.intValue());
      else
        call.setNull(1,java.sql.Types.INTEGER);
        
      // filterParams may be null, in which case a typed SDO_NUMBER_ARRAY NULL is sent.
      if(filterParams != null)
        call.setArray(2, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",filterParams));
      else
        call.setNull(2,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(nodataParams != null)
        call.setString(3, nodataParams);
      else
        call.setNull(3,java.sql.Types.VARCHAR);
    
      if(winParam != null)
        call.setString(4, winParam);
      else
        call.setNull(4,java.sql.Types.VARCHAR);

      if(matrix != null)
        call.setArray(5, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",matrix));
      else
        call.setNull(5,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
    
      if (copyParam != null)
        call.setString(6, copyParam);
      else 
        call.setNull(6, java.sql.Types.VARCHAR);

      //Setting the output parameter.
      call.registerOutParameter(7,java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      // Slot 7 just above is the geometry written by the procedure. This slot returns the lb
      // locator.
      call.registerOutParameter(8,java.sql.Types.BLOB);
      // Slots 9 to 12 receive oWin(1) to oWin(4) in order.
      call.registerOutParameter(9, java.sql.Types.NUMERIC);
      call.registerOutParameter(10, java.sql.Types.NUMERIC);
      call.registerOutParameter(11, java.sql.Types.NUMERIC);
      call.registerOutParameter(12, java.sql.Types.NUMERIC);
      call.registerOutParameter(13,java.sql.Types.VARCHAR);
      
      call.execute();
      
      // The status is checked before any output is copied.
      String str = call.getString(13);
      
      if(str != null && !str.equals("null"))
      {
        call.close();
        throw new Exception(str);
      }

      // Reached only on success. The caller receives the temporary LOB and is responsible for it
      // from here on.
      outBlob[0] = call.getBlob(8);
      outGeom[0] = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(call.getObject(7)));
      // bandMap is filled with the four oWin values when it is given, so it needs at least four
      // elements. The values are read with getLong and widened to double.
      if (bandMap != null)
      {
        bandMap[0] = call.getLong(9);
        bandMap[1] = call.getLong(10);
        bandMap[2] = call.getLong(11);
        bandMap[3] = call.getLong(12);
      }
      call.close();
    }
  }

  /**
   * Performs style-specific uncalibrated image processing
   * operation on an input image.
   * @param style operation to perform
   * @param matrix filter matrix
   * @param outBlob BLOB in which to create outRaster 
   * @param outGeom outRaster's spatial extent
   * @param bandMap receives the output object window
   */
  public void filter(SdoGeoRaster inSdoRaster, Integer style, 
        JGeometry spatialExtent, String nodataParams, String winParam, 
        double[] matrix, String copyParam, 
        Blob[] outBlob, JGeometry[] outGeom, double[] bandMap) throws Exception
  {
    // Same layout as the array form, with the geometry spatialExtent in slot 2: 7 output geometry,
    // 8 lb, 9 to 12 oWin, 13 status.
    String sql = "";

    sql = "declare\n" +
    "  gr sdo_georaster;\n" +
    "  lb  blob;\n" +
    "  oWin sdo_number_array;\n" +              
     SdoGeorAggrPKG.getValidateProcStr() +
    "begin\n" +
    "dbms_lob.createtemporary(lb, true);\n" +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, inSdoRaster, "gr", false, false) +
    "   sdo_geor_ip.filter(gr,?,?,?,?,?,?,lb,?,owin);\n" +
    "   ?:=lb;\n" +
    "   ?:=oWin(1);\n" +    
    "   ?:=oWin(2);\n" +    
    "   ?:=oWin(3);\n" +    
    "   ?:=oWin(4);\n" +    
     SdoGeorAggrPKG.getExceptionStmtStr() +    
    "end;";

    try (CallableStatement call = m_connection.prepareCall(sql))
    {
      //Setting the in parameters.
      if(style != null)
        call.setInt(1, style.intValue());
      else
        call.setNull(1,java.sql.Types.INTEGER);

      // A null spatialExtent is sent as a typed MDSYS.SDO_GEOMETRY NULL.
      if(spatialExtent != null)
        call.setObject(2, JGeometry.storeJS(spatialExtent, m_connection));
      else
        call.setNull(2,java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if(nodataParams != null)
        call.setString(3, nodataParams);
      else
        call.setNull(3,java.sql.Types.VARCHAR);
    
      if(winParam != null)
        call.setString(4, winParam);
      else
        call.setNull(4,java.sql.Types.VARCHAR);

      if(matrix != null)
        call.setArray(5, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",matrix));
      else
        call.setNull(5,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
    
      if (copyParam != null)
        call.setString(6, copyParam);
      else 
        call.setNull(6, java.sql.Types.VARCHAR);

      //Setting the output parameter.
      call.registerOutParameter(7,java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      call.registerOutParameter(8,java.sql.Types.BLOB);
      call.registerOutParameter(9, java.sql.Types.NUMERIC);
      call.registerOutParameter(10, java.sql.Types.NUMERIC);
      call.registerOutParameter(11, java.sql.Types.NUMERIC);
      call.registerOutParameter(12, java.sql.Types.NUMERIC);
      call.registerOutParameter(13,java.sql.Types.VARCHAR);
      
      call.execute();
      
      String str = call.getString(13);
      
      if(str != null && !str.equals("null"))
      {
        call.close();
        throw new Exception(str);
      }

      // Outputs are copied only after a successful status. outBlob and outGeom each need at least
      // one element.
      outBlob[0] = call.getBlob(8);
      outGeom[0] = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(call.getObject(7)));
      // When given, bandMap needs four elements.
      if (bandMap != null)
      {
        bandMap[0] = call.getLong(9);
        bandMap[1] = call.getLong(10);
        bandMap[2] = call.getLong(11);
        bandMap[3] = call.getLong(12);
      }
      call.close();
    }
  }

  /**
   * Performs histogram matching. Histogram matching is used to achieve
   * a uniform contrast or tonality across an image.
   * Use this form of histogramMatch when the information derived from
   * the training sets is to be transferred to the actual input image.
   * @param band if sets are SourceDerived
   * @param nodataParams nodata parameters
   * @param histogramIn sets source
   * @param winParam window parameters
   * @param outSdoRaster output image
   */
  public void histogramMatch(SdoGeoRaster inSdoRaster, Integer band, 
    BigDecimal[] nodataParams, String winParam, GeorHistogram[] histogramIn, 
    String copyParam, SdoGeoRaster outSdoRaster, int parallelDegree) throws Exception
  {
    // Only a degree above 1 sends "parallel=N".
    String sParallel = null;
    if(parallelDegree > 1)
      sParallel = "parallel=" + parallelDegree;

    String sql = "";

    // Placeholder map: 1 band, 2 nodataParams (a number array), 3 winParam, 4 histogramIn, 5
    // copyParam, 6 parallel text, 7 status.
    sql = "declare\n" +
    "  gr sdo_georaster;\n" +
    "  gr1 sdo_georaster;\n" +
     SdoGeorAggrPKG.getValidateProcStr() +
    "begin\n" +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, inSdoRaster, "gr", false, false) +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, outSdoRaster, "gr1", false, true) +    
    "   sdo_geor_ip.histogramMatch(gr,?,?,?,?,?,gr1,?);\n" +
     SdoGeorAggrPKG.getUpdateStmtStr(m_connection, outSdoRaster, "gr1") +     
     SdoGeorAggrPKG.getExceptionStmtStr() +
    "end;";

    try (CallableStatement call = m_connection.prepareCall(sql))
    {
      //Setting the in parameters.
      if(band != null)
        call.setInt(1, band.intValue());
      else
        call.setNull(1,java.sql.Types.INTEGER);

      // In this form the nodata values travel as an MDSYS.SDO_NUMBER_ARRAY, not as text.
      if(nodataParams != null)
        call.setArray(2, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",nodataParams));
      else
        call.setNull(2,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
    
      if(winParam != null)
        call.setString(3, winParam);
      else
        call.setNull(3,java.sql.Types.VARCHAR);

      // The histograms are converted into an MDSYS.SDO_GEOR_HISTOGRAM_ARRAY by a new
      // SdoGeorAggrPKG on the same connection. A null is bound with that same type name.
      if(histogramIn != null)
        call.setArray(4, new SdoGeorAggrPKG(m_connection).getHistoArray(histogramIn));
      else
        call.setNull(4, java.sql.Types.ARRAY, "MDSYS.SDO_GEOR_HISTOGRAM_ARRAY");

      if(copyParam != null)
        call.setString(5, copyParam);
      else
        call.setNull(5,java.sql.Types.VARCHAR);

      if(sParallel != null)
        call.setString(6, sParallel);
      else
        call.setNull(6,java.sql.Types.VARCHAR);

      //Setting the output parameter.
      call.registerOutParameter(7,java.sql.Types.VARCHAR);
      
      call.execute();
      // Status index 7 is one past the six inputs.
      String str = call.getString(7);
     
      if(str != null && !str.equals("null"))
      {
        call.close();
        throw new Exception(str);
      }
      call.close();
    }

  }

  /**
   * Performs histogram matching. Histogram matching is used to achieve
   * a uniform contrast or tonality across an image.
   * Use this form of histogramMatch when the information derived from
   * the training sets is to be transferred to the actual input image.
   * @param band if sets are SourceDerived
   * @param nodataParams nodata parameters
   * @param histogramIn sets source
   * @param winParam window parameters
   * @param outSdoRaster output image
   */
  public void histogramMatch(SdoGeoRaster inSdoRaster, Integer band, 
    JGeometry geom, String nodataParams, GeorHistogram[] histogramIn, 
    String winParam, SdoGeoRaster outSdoRaster, int parallelDegree) throws Exception
  {
    // Same parallel rule.
    String sParallel = null;
    if(parallelDegree > 1)
      sParallel = "parallel=" + parallelDegree;

    String sql = "";

    // Placeholder map: 1 band, 2 geometry, 3 nodataParams as text, 4 histogramIn, 5 winParam, 6
    // parallel text, 7 status.
    sql = "declare\n" +
    "  gr sdo_georaster;\n" +
    "  gr1 sdo_georaster;\n" +
     SdoGeorAggrPKG.getValidateProcStr() +
    "begin\n" +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, inSdoRaster, "gr", false, false) +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, outSdoRaster, "gr1", false, true) +    
    "   sdo_geor_ip.histogramMatch(gr,?,?,?,?,?,gr1,?);\n" +
     SdoGeorAggrPKG.getUpdateStmtStr(m_connection, outSdoRaster, "gr1") +     
     SdoGeorAggrPKG.getExceptionStmtStr() +
    "end;";

    try (CallableStatement call = m_connection.prepareCall(sql))
    {
      //Setting the in parameters.
      if(band != null)
        call.setInt(1, band.intValue());
      else
        call.setNull(1,java.sql.Types.INTEGER);

      if(geom != null)
        call.setObject(2, JGeometry.storeJS(geom, m_connection));
      else
        call.setNull(2,java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if(nodataParams != null)
        call.setString(3, nodataParams);
      else
        call.setNull(3,java.sql.Types.VARCHAR);
    
      // The same histogram conversion as the array form, on this connection.
      if (histogramIn != null)
        call.setArray(4, new SdoGeorAggrPKG(m_connection).getHistoArray(histogramIn));
      else
        call.setNull(4, java.sql.Types.ARRAY, "MDSYS.SDO_GEOR_HISTOGRAM_ARRAY");

      // Here slot 5 carries winParam, while the array form sends winParam in slot 3 and copyParam
      // in slot 5. The two forms do not match position for position.
      if(winParam != null)
        call.setString(5, winParam);
      else
        call.setNull(5,java.sql.Types.VARCHAR);

      if(sParallel != null)
        call.setString(6, sParallel);
      else
        call.setNull(6,java.sql.Types.VARCHAR);

      //Setting the output parameter.
      call.registerOutParameter(7,java.sql.Types.VARCHAR);
      
      call.execute();
      String str = call.getString(7);
     
      if(str != null && !str.equals("null"))
      {
        call.close();
        throw new Exception(str);
      }
      call.close();
    }

  }

  /**
   * Performs histogram matching. Histogram matching is used to
   * achieve a uniform contrast or tonality across an image.
   * Use this form of histogramMatch when all information is to be derived
   * from two image sources.
   * @param band if sets are SourceDerived
   * @param nodataParams nodata parameters
   * @param inSdoRaster2 input image2
   * @param winParam window parameters
   * @param outSdoRaster output image
   */
  public void histogramMatch(SdoGeoRaster inSdoRaster, Integer band, 
    BigDecimal[] nodataParams, String winParam, SdoGeoRaster inSdoRaster2, 
    String copyParam, SdoGeoRaster outSdoRaster, int parallelDegree) throws Exception
  {
    // Only a degree above 1 sends "parallel=N".
    String sParallel = null;
    if(parallelDegree > 1)
      sParallel = "parallel=" + parallelDegree;


    String sql = "";

    // Three rasters are validated, gr, then gr1, then gr2, all before the call. The second source
    // gr2 has no placeholder. Placeholder map: 1 band, 2 nodataParams array, 3 winParam, 4
    // copyParam, 5 parallel text, 6 status.
    sql = "declare\n" +
    "  gr sdo_georaster;\n" +
    "  gr1 sdo_georaster;\n" +
    "  gr2 sdo_georaster;\n" +
     SdoGeorAggrPKG.getValidateProcStr() +
    "begin\n" +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, inSdoRaster, "gr", false, false) +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, outSdoRaster, "gr1", false, true) +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, inSdoRaster2, "gr2", false, false) +     
    "   sdo_geor_ip.histogramMatch(gr,?,?,?,gr2,?,gr1,?);\n" +
     SdoGeorAggrPKG.getUpdateStmtStr(m_connection, outSdoRaster, "gr1") +     
     SdoGeorAggrPKG.getExceptionStmtStr() +
    "end;";

    try (CallableStatement call = m_connection.prepareCall(sql))
    {
      //Setting the in parameters.
      if(band != null)
        call.setInt(1, band.intValue());
      else
        call.setNull(1,java.sql.Types.INTEGER);

      if(nodataParams != null)
        call.setArray(2, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",nodataParams));
      else
        call.setNull(2,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
    
      if(winParam != null)
        call.setString(3, winParam);
      else
        call.setNull(3,java.sql.Types.VARCHAR);

      // copyParam sits in slot 4 here because gr2 takes the place that histogramIn has in the
      // training-set form.
      if (copyParam != null)
        call.setString(4, copyParam);
      else
        call.setNull(4,java.sql.Types.VARCHAR);

      if(sParallel != null)
        call.setString(5, sParallel);
      else
        call.setNull(5,java.sql.Types.VARCHAR);

      //Setting the output parameter.
      call.registerOutParameter(6,java.sql.Types.VARCHAR);
      
      call.execute();
      // Status index 6 is one past the five inputs.
      String str = call.getString(6);
     
      if(str != null && !str.equals("null"))
      {
        call.close();
        throw new Exception(str);
      }
      call.close();
    }
  }

  /**
   * Performs histogram matching. Histogram matching is used to
   * achieve a uniform contrast or tonality across an image.
   * Use this form of histogramMatch when all information is to be derived
   * from two image sources.
   * @param band if sets are SourceDerived
   * @param nodataParams nodata parameters
   * @param inSdoRaster2 input image2
   * @param winParam window parameters
   * @param outSdoRaster output image
   */
  public void histogramMatch(SdoGeoRaster inSdoRaster, Integer band, 
    JGeometry geom, String nodataParams, SdoGeoRaster inSdoRaster2, 
    String winParam, SdoGeoRaster outSdoRaster, int parallelDegree) throws Exception
  {
    // Same parallel rule.
    String sParallel = null;
    if(parallelDegree > 1)
      sParallel = "parallel=" + parallelDegree;

    String sql = "";
    
    // Rasters are validated as gr, gr1, gr2. Placeholder map: 1 band, 2 geometry, 3 nodataParams
    // as text, 4 winParam, 5 parallel text, 6 status.
    sql = "declare\n" +
    "  gr sdo_georaster;\n" +
    "  gr1 sdo_georaster;\n" +
    "  gr2 sdo_georaster;\n" +
     SdoGeorAggrPKG.getValidateProcStr() +
    "begin\n" +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, inSdoRaster, "gr", false, false) +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, outSdoRaster, "gr1", false, true) +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, inSdoRaster2, "gr2", false, false) +     
    "   sdo_geor_ip.histogramMatch(gr,?,?,?,gr2,?,gr1,?);\n" +
     SdoGeorAggrPKG.getUpdateStmtStr(m_connection, outSdoRaster, "gr1") +     
     SdoGeorAggrPKG.getExceptionStmtStr() +
    "end;";

    try (CallableStatement call = m_connection.prepareCall(sql))
    {
      //Setting the in parameters.
      if(band != null)
        call.setInt(1, band.intValue());
      else
        call.setNull(1,java.sql.Types.INTEGER);

      if(geom != null)
        call.setObject(2, JGeometry.storeJS(geom, m_connection));
      else
        call.setNull(2,java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if(nodataParams != null)
        call.setString(3, nodataParams);
      else
        call.setNull(3,java.sql.Types.VARCHAR);

      // In this form winParam fills slot 4, the slot the array form uses for copyParam.
      if (winParam != null)
        call.setString(4, winParam);
      else
        call.setNull(4,java.sql.Types.VARCHAR);

      if(sParallel != null)
        call.setString(5, sParallel);
      else
        call.setNull(5,java.sql.Types.VARCHAR);
        
      //Setting the output parameter.
      call.registerOutParameter(6,java.sql.Types.VARCHAR);
      
      call.execute();
      // Same success rule: a Java null or the literal "null".
      String str = call.getString(6);
     
      if(str != null && !str.equals("null"))
      {
        call.close();
        throw new Exception(str);
      }
      call.close();
    }
  }


  /**
   * Normalizes an image by scaling the band values up
   * to the full range of valid values for the band type.
   * Use this form of normalize when all information is derived
   * from the original image.
   * @param band if sets are SourceDerived
   * @param nodataParams nodata parameters
   * @param medianSet median sets
   * @param sigmaSet deviant sets
   * @param winParam window parameters
   * @param outSdoRaster output image
   */
  public void normalize(SdoGeoRaster inSdoRaster, Integer band, 
    BigDecimal[] nodataParams, String winParam, double[] medianSet, 
    double[] sigmaSet, String copyParam, SdoGeoRaster outSdoRaster, int parallelDegree) throws Exception
  {
    // Only a degree above 1 sends "parallel=N".
    String sParallel = null;
    if(parallelDegree > 1)
      sParallel = "parallel=" + parallelDegree;


    String sql = "";

    // Placeholder map: 1 band, 2 nodataParams array, 3 winParam, 4 medianSet, 5 sigmaSet, 6
    // copyParam, 7 parallel text, 8 status.
    sql = "declare\n" +
    "  gr sdo_georaster;\n" +
    "  gr1 sdo_georaster;\n" +
     SdoGeorAggrPKG.getValidateProcStr() +
    "begin\n" +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, inSdoRaster, "gr", false, false) +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, outSdoRaster, "gr1", false, true) +
    "   sdo_geor_ip.normalize(gr,?,?,?,?,?,?,gr1,?);\n" +
     SdoGeorAggrPKG.getUpdateStmtStr(m_connection, outSdoRaster, "gr1") +
     SdoGeorAggrPKG.getExceptionStmtStr() +
    "end;";

    try (CallableStatement call = m_connection.prepareCall(sql))
    {
      //Setting the in parameters.
      if(band != null)
        call.setInt(1, band.intValue());
      else
        call.setNull(1,java.sql.Types.INTEGER);

      if(nodataParams != null)
        call.setArray(2,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",nodataParams));
      else
        call.setNull(2,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(winParam != null)
        call.setString(3, winParam);
      else
        call.setNull(3,java.sql.Types.VARCHAR);
    
      // medianSet and sigmaSet each go as their own flat MDSYS.SDO_NUMBER_ARRAY. Either may be
      // null on its own and is then sent as a typed NULL.
      if (medianSet != null)
        call.setArray(4,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",medianSet));
      else
        call.setNull(4,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(sigmaSet != null)
        call.setArray(5,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",sigmaSet));
      else
        call.setNull(5,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(copyParam != null)
        call.setString(6, copyParam);
      else
        call.setNull(6,java.sql.Types.VARCHAR);

      if(sParallel != null)
        call.setString(7, sParallel);
      else
        call.setNull(7,java.sql.Types.VARCHAR);
        
      //Setting the output parameter.
      call.registerOutParameter(8,java.sql.Types.VARCHAR);
      
      call.execute();
      // Status index 8 is one past the seven inputs.
      String str = call.getString(8);
      
      if(str != null && !str.equals("null"))
      {
        call.close();
        throw new Exception(str);
      }

      call.close();
    }
  }

  /**
   * Normalizes an image by scaling the band values up
   * to the full range of valid values for the band type.
   * Use this form of normalize when all information is derived
   * from the original image.
   * @param band if sets are SourceDerived
   * @param nodataParams nodata parameters
   * @param medianSet median sets
   * @param sigmaSet deviant sets
   * @param winParam window parameters
   * @param outSdoRaster output image
   */   
  public void normalize(SdoGeoRaster inSdoRaster, Integer band, 
    JGeometry geom, String nodataParams, double[] medianSet,
    double[] sigmaSet, String winParam, SdoGeoRaster outSdoRaster, int parallelDegree) throws Exception
  {
    // Same parallel rule.
    String sParallel = null;
    if(parallelDegree > 1)
      sParallel = "parallel=" + parallelDegree;


    String sql = "";
    
    // Placeholder map: 1 band, 2 geometry, 3 nodataParams as text, 4 medianSet, 5 sigmaSet, 6
    // winParam, 7 parallel text, 8 status.
    sql = "declare\n" +
    "  gr sdo_georaster;\n" +
    "  gr1 sdo_georaster;\n" +
     SdoGeorAggrPKG.getValidateProcStr() +
    "begin\n" +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, inSdoRaster, "gr", false, false) +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, outSdoRaster, "gr1", false, true) +
    "   sdo_geor_ip.normalize(gr,?,?,?,?,?,?,gr1,?);\n" +
     SdoGeorAggrPKG.getUpdateStmtStr(m_connection, outSdoRaster, "gr1") +     
     SdoGeorAggrPKG.getExceptionStmtStr() +
    "end;";

    try (CallableStatement call = m_connection.prepareCall(sql))
    {
      //Setting the in parameters.
      if(band != null)
        call.setInt(1, band.intValue());
      else
        call.setNull(1,java.sql.Types.INTEGER);

      if(geom != null)
        call.setObject(2, JGeometry.storeJS(geom, m_connection));
      else
        call.setNull(2,java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if(nodataParams != null)     
        call.setString(3, nodataParams);
      else
        call.setNull(3,java.sql.Types.VARCHAR);
    
      if (medianSet != null)
        call.setArray(4,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",medianSet));
      else
        call.setNull(4,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(sigmaSet != null)
        call.setArray(5,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",sigmaSet));
      else
        call.setNull(5,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      // Slot 6 carries winParam here, while the array form sends copyParam in it.
      if(winParam != null)
        call.setString(6, winParam);
      else
        call.setNull(6,java.sql.Types.VARCHAR);

      if(sParallel != null)
        call.setString(7, sParallel);
      else
        call.setNull(7,java.sql.Types.VARCHAR);
        
      //Setting the output parameter.
      call.registerOutParameter(8,java.sql.Types.VARCHAR);

      call.execute();
      String str = call.getString(8);
     
      if(str != null && !str.equals("null"))
      {
        call.close();
        throw new Exception(str);
      }
      call.close();
    }
  }

  /**
   * Normalizes an image by scaling the band values up
   * to the full range of valid values for the band type.
   * Use this form of normalize when all information is derived
   * from the original image.
   * @param band if sets are SourceDerived
   * @param nodataParams nodata parameters
   * @param medianSet median sets
   * @param sigmaSet deviant sets
   * @param winParam window parameters
   * @param outBlob BLOB in which to create outRaster
   * @param outGeom outRaster's spatial extent
   */
  public void normalize(SdoGeoRaster inSdoRaster, Integer band, 
    BigDecimal[] nodataParams, String winParam, double[] medianSet, 
    double[] sigmaSet, String copyParam, Blob[] outBlob, JGeometry[] outGeom, 
    double[] proportionalImage) throws Exception
  {
    // Here lb is created as a temporary BLOB before the call so it can receive the result.
    // Placeholder map: 1 band, 2 nodataParams array, 3 winParam, 4 medianSet, 5 sigmaSet, 6
    // copyParam, 7 output geometry, 8 lb, 9 to 12 oWin, 13 status.
    String sql = "";

    sql = "declare\n" +
    "  gr sdo_georaster;\n" +
    "  lb  blob;\n" +
    "  oWin sdo_number_array;\n" +              
     SdoGeorAggrPKG.getValidateProcStr() +
    "begin\n" +
    "dbms_lob.createtemporary(lb, true);\n" +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, inSdoRaster, "gr", false, false) +
    "   sdo_geor_ip.normalize(gr,?,?,?,?,?,?,lb,?,owin);\n" +
    "   ?:=lb;\n" +
    "   ?:=oWin(1);\n" +    
    "   ?:=oWin(2);\n" +    
    "   ?:=oWin(3);\n" +    
    "   ?:=oWin(4);\n" +    
     SdoGeorAggrPKG.getExceptionStmtStr() +    
    "end;";

    try (CallableStatement call = m_connection.prepareCall(sql))
    {
      //Setting the in parameters.
      if(band != null)
        call.setInt(1, band.intValue());
      else
        call.setNull(1,java.sql.Types.INTEGER);

      if(nodataParams != null)      
        call.setArray(2, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",nodataParams));
      else
        call.setNull(2,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(winParam != null)
        call.setString(3, winParam);
      else
        call.setNull(3,java.sql.Types.VARCHAR);
    
      if (medianSet != null)
        call.setArray(4, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",medianSet));
      else
        call.setNull(4,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(sigmaSet != null)
        call.setArray(5, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",sigmaSet));
      else
        call.setNull(5,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(copyParam != null)
        call.setString(6, copyParam);
      else
        call.setNull(6,java.sql.Types.VARCHAR);

      //Setting the output parameter.
      call.registerOutParameter(7,java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      // Returns the lb locator. Slots 9 to 12 that follow hold the four oWin elements.
      call.registerOutParameter(8,java.sql.Types.BLOB);
      call.registerOutParameter(9, java.sql.Types.NUMERIC);
      call.registerOutParameter(10, java.sql.Types.NUMERIC);
      call.registerOutParameter(11, java.sql.Types.NUMERIC);
      call.registerOutParameter(12, java.sql.Types.NUMERIC);        
      call.registerOutParameter(13,java.sql.Types.VARCHAR);
      
      call.execute();
      
      // The status is checked before any output is copied.
      String str = call.getString(13);
      if(str != null && !str.equals("null"))
      {
        call.close();
        throw new Exception(str);
      }
      // Reached only on success. outBlob and outGeom need at least one element, and the temporary
      // LOB now belongs to the caller.
      outBlob[0] = call.getBlob(8);
      outGeom[0] = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(call.getObject(7)));
      // proportionalImage receives the four oWin values when given, so it needs at least four
      // elements. The values are read with getLong.
      if (proportionalImage != null)
      {
        proportionalImage[0] = call.getLong(9);
        proportionalImage[1] = call.getLong(10);
        proportionalImage[2] = call.getLong(11);
        proportionalImage[3] = call.getLong(12);
      }
      call.close();
    }
  }

  /**
   * Normalizes an image by scaling the band values up
   * to the full range of valid values for the band type.
   * Use this form of normalize when all information is derived
   * from the original image.
   * @param band if sets are SourceDerived
   * @param nodataParams nodata parameters
   * @param medianSet median sets
   * @param sigmaSet deviant sets
   * @param winParam window parameters
   * @param outBlob BLOB in which to create outRaster
   * @param outGeom outRaster's spatial extent
   */
  public void normalize(SdoGeoRaster inSdoRaster, Integer band, 
    JGeometry geom, String nodataParams, double[] medianSet,
    double[] sigmaSet, String winParam, Blob[] outBlob, JGeometry[] outGeom, 
    double[] proportionalImage) throws Exception
  {
    // Same block as the array form with a geometry in slot 2: 7 output geometry, 8 lb, 9 to 12
    // oWin, 13 status.
    String sql = "";
    
    sql = "declare\n" +
    "  gr sdo_georaster;\n" +
    "  lb  blob;\n" +
    "  oWin sdo_number_array;\n" +              
     SdoGeorAggrPKG.getValidateProcStr() +
    "begin\n" +
    "dbms_lob.createtemporary(lb, true);\n" +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, inSdoRaster, "gr", false, false) +
    "   sdo_geor_ip.normalize(gr,?,?,?,?,?,?,lb,?,owin);\n" +
    "   ?:=lb;\n" +
    "   ?:=oWin(1);\n" +    
    "   ?:=oWin(2);\n" +    
    "   ?:=oWin(3);\n" +    
    "   ?:=oWin(4);\n" +    
     SdoGeorAggrPKG.getExceptionStmtStr() +    
    "end;";

    try (CallableStatement call = m_connection.prepareCall(sql))
    {
      //Setting the in parameters.
      if(band != null)
        call.setInt(1, band.intValue());
      else
        call.setNull(1,java.sql.Types.INTEGER);

      // A null geometry still carries the MDSYS.SDO_GEOMETRY type name.
      if(geom != null)
        call.setObject(2, JGeometry.storeJS(geom, m_connection));
      else
        call.setNull(2,java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if(nodataParams != null)     
        call.setString(3, nodataParams);
      else
        call.setNull(3,java.sql.Types.VARCHAR);
    
      if (medianSet != null)
        call.setArray(4, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",medianSet));
      else
        call.setNull(4,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(sigmaSet != null)
        call.setArray(5, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",sigmaSet));
      else
        call.setNull(5,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(winParam != null)
        call.setString(6, winParam);
      else
        call.setNull(6,java.sql.Types.VARCHAR);

      //Setting the output parameter.
      call.registerOutParameter(7,java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      call.registerOutParameter(8,java.sql.Types.BLOB);
      call.registerOutParameter(9, java.sql.Types.NUMERIC);
      call.registerOutParameter(10, java.sql.Types.NUMERIC);
      call.registerOutParameter(11, java.sql.Types.NUMERIC);
      call.registerOutParameter(12, java.sql.Types.NUMERIC);        
      call.registerOutParameter(13,java.sql.Types.VARCHAR);
      
      call.execute();
      
      String str = call.getString(13);
     
      if(str != null && !str.equals("null"))
      {
        call.close();
        throw new Exception(str);
      }
      // Outputs are copied only after a successful status.
      outBlob[0] = call.getBlob(8);
      outGeom[0] = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(call.getObject(7)));
      // When given, proportionalImage needs four elements.
      if (proportionalImage != null)
      {
        proportionalImage[0] = call.getLong(9);
        proportionalImage[1] = call.getLong(10);
        proportionalImage[2] = call.getLong(11);
        proportionalImage[3] = call.getLong(12);
      }
      call.close();
    }
  }

  /**
   * Normalizes an image by scaling the band values up
   * to the full range of valid values for the band type.
   * @param band if sets are SourceDerived
   * @param nodataParams nodata parameters
   * @param winParam window parameters
   * @param outSdoRaster output image
   */   
  public void normalize(SdoGeoRaster inSdoRaster, Integer band, 
    BigDecimal[] nodataParams, String winParam, SdoGeoRaster inSdoRaster2, 
    String copyParam, SdoGeoRaster outSdoRaster, int parallelDegree) throws Exception
  {
    // Only a degree above 1 sends "parallel=N".
    String sParallel = null;
    if(parallelDegree > 1)
      sParallel = "parallel=" + parallelDegree;

    String sql = "";

    // Rasters are validated as gr, gr1, gr2 before the call, and gr2 has no placeholder.
    // Placeholder map: 1 band, 2 nodataParams array, 3 winParam, 4 copyParam, 5 parallel text, 6
    // status.
    sql = "declare\n" +
    "  gr sdo_georaster;\n" +
    "  gr1 sdo_georaster;\n" +
    "  gr2 sdo_georaster;\n" +
     SdoGeorAggrPKG.getValidateProcStr() +
    "begin\n" +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, inSdoRaster, "gr", false, false) +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, outSdoRaster, "gr1", false, true) +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, inSdoRaster2, "gr2", false, false) +     
    "   sdo_geor_ip.normalize(gr,?,?,?,gr2,?,gr1,?);\n" +
     SdoGeorAggrPKG.getUpdateStmtStr(m_connection, outSdoRaster, "gr1") +     
     SdoGeorAggrPKG.getExceptionStmtStr() +
    "end;";

    try (CallableStatement call = m_connection.prepareCall(sql))
    {
      //Setting the in parameters.
      if(band != null)
        call.setInt(1, band.intValue());
      else
        call.setNull(1,java.sql.Types.INTEGER);

      if(nodataParams != null)
        call.setArray(2,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",nodataParams));
      else
        call.setNull(2,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(winParam != null)
        call.setString(3, winParam);
      else
        call.setNull(3,java.sql.Types.VARCHAR);

      if (copyParam != null)
        call.setString(4, copyParam);
      else
        call.setNull(4,java.sql.Types.VARCHAR);

      if(sParallel != null)
        call.setString(5, sParallel);
      else
        call.setNull(5,java.sql.Types.VARCHAR);

      //Setting the output parameter.
      call.registerOutParameter(6,java.sql.Types.VARCHAR);
      
      call.execute();
      // Status index 6 is one past the five inputs.
      String str = call.getString(6);
     
      if(str != null && !str.equals("null"))
      {
        call.close();
        throw new Exception(str);
      }
      call.close();
    }
  }

  /**
   * Normalizes an image by scaling the band values up
   * to the full range of valid values for the band type.
   * @param band if sets are SourceDerived
   * @param nodataParams nodata parameters
   * @param winParam window parameters
   * @param outSdoRaster output image
   */   
  public void normalize(SdoGeoRaster inSdoRaster, Integer band, 
    JGeometry geom, String nodataParams, SdoGeoRaster inSdoRaster2, 
    String winParam, SdoGeoRaster outSdoRaster, int parallelDegree) throws Exception
  {
    // Same parallel rule.
    String sParallel = null;
    if(parallelDegree > 1)
      sParallel = "parallel=" + parallelDegree;

    String sql = "";
    
    // Placeholder map: 1 band, 2 geometry, 3 nodataParams as text, 4 winParam, 5 parallel text, 6
    // status. The rasters are validated as gr, gr1, gr2.
    sql = "declare\n" +
    "  gr sdo_georaster;\n" +
    "  gr1 sdo_georaster;\n" +
    "  gr2 sdo_georaster;\n" +
     SdoGeorAggrPKG.getValidateProcStr() +
    "begin\n" +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, inSdoRaster, "gr", false, false) +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, outSdoRaster, "gr1", false, true) +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, inSdoRaster2, "gr2", false, false) +     
    "   sdo_geor_ip.normalize(gr,?,?,?,gr2,?,gr1,?);\n" +
     SdoGeorAggrPKG.getUpdateStmtStr(m_connection, outSdoRaster, "gr1") +     
     SdoGeorAggrPKG.getExceptionStmtStr() +
    "end;";

    try (CallableStatement call = m_connection.prepareCall(sql))
    {
      //Setting the in parameters.
      if(band != null)
        call.setInt(1, band.intValue());
      else
        call.setNull(1,java.sql.Types.INTEGER);

      if(geom != null)
        call.setObject(2, JGeometry.storeJS(geom, m_connection));
      else
        call.setNull(2,java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if(nodataParams != null)     
        call.setString(3, nodataParams);
      else
        call.setNull(3,java.sql.Types.VARCHAR);
    
      // winParam fills slot 4 here, the slot the array form uses for copyParam.
      if(winParam != null)
        call.setString(4, winParam);
      else
        call.setNull(4,java.sql.Types.VARCHAR);

      if(sParallel != null)
        call.setString(5, sParallel);
      else
        call.setNull(5,java.sql.Types.VARCHAR);
        
      //Setting the output parameter.
      call.registerOutParameter(6,java.sql.Types.VARCHAR);

      call.execute();
      String str = call.getString(6);
     
      if(str != null && !str.equals("null"))
      {
        call.close();
        throw new Exception(str);
      }
      call.close();
    }
  }

  /**
   * Performs piecewise linear stretching. 
   * This stretch derives its transfer function from multiple sets of
   * begin/end inputs and their corresponding begin/end outputs.
   * Use this form of piecewiseStretch when the information derived from
   * the training sets is to be transferred to the actual input image.
   * @param band if sets are SourceDerived
   * @param nodataParams nodata parameters
   * @param xa begin inputs set at which digitalNumber equals zero
   * @param xb end inputs set at which digitalNumber equals maxValue
   * @param outSdoRaster output image
   */
  public void piecewiseStretch(SdoGeoRaster inSdoRaster, Integer band, 
    BigDecimal[] nodataParams, String winParam, double[][] xa, double[][] xb, 
    String winParam1, SdoGeoRaster outSdoRaster, int parallelDegree) throws Exception
  {
    // Only a degree above 1 sends "parallel=N".
    String sParallel = null;
    if(parallelDegree > 1)
      sParallel = "parallel=" + parallelDegree;


    String sql = "";

    // Placeholder map: 1 band, 2 nodataParams array, 3 winParam, 4 xa, 5 xb, 6 winParam1, 7
    // parallel text, 8 status.
    sql = "declare\n" +
    "  gr sdo_georaster;\n" +
    "  gr1 sdo_georaster;\n" +
     SdoGeorAggrPKG.getValidateProcStr() +
    "begin\n" +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, inSdoRaster, "gr", false, false) +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, outSdoRaster, "gr1", false, true) +
    "   sdo_geor_ip.piecewiseStretch(gr,?,?,?,?,?,?,gr1,?);\n" +
     SdoGeorAggrPKG.getUpdateStmtStr(m_connection, outSdoRaster, "gr1") +     
     SdoGeorAggrPKG.getExceptionStmtStr() +
    "end;";

    try (CallableStatement call = m_connection.prepareCall(sql))
    {
      //Setting the in parameters.
      if(band != null)
        call.setInt(1, band.intValue());
      else
        call.setNull(1,java.sql.Types.INTEGER);

      if(nodataParams != null)
        call.setArray(2,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",nodataParams));
      else
        call.setNull(2,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(winParam != null)
        call.setString(3, winParam);
      else
        call.setNull(3,java.sql.Types.VARCHAR);

      // Each inner array of xa becomes one element of an MDSYS.SDO_NUMBER_ARRAYSET. For example,
      // {{0,50},{50,255}} sends a set of two arrays. A null is sent as a typed NULL of the set
      // type.
      if(xa != null)
        call.setArray(4,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAYSET",xa));
      else
        call.setNull(4,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAYSET");
    
      if(xb != null)
        call.setArray(5,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAYSET",xb));
      else
        call.setNull(5,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAYSET");

      // The second window text winParam1 goes to slot 6, separate from winParam in slot 3.
      if(winParam1 != null)
        call.setString(6, winParam1);
      else
        call.setNull(6,java.sql.Types.VARCHAR);

      if(sParallel != null)
        call.setString(7, sParallel);
      else
        call.setNull(7,java.sql.Types.VARCHAR);
        
      //Setting the output parameter.
      call.registerOutParameter(8,java.sql.Types.VARCHAR);

      call.execute();
      // Status index 8 is one past the seven inputs.
      String str = call.getString(8);
      
      if(str != null && !str.equals("null"))
      {
        call.close();
        throw new Exception(str);
      }
      call.close();
    }
  }

  /**
   * Performs piecewise linear stretching. 
   * This stretch derives its transfer function from multiple sets of
   * begin/end inputs and their corresponding begin/end outputs.
   * Use this form of piecewiseStretch when the information derived from
   * the training sets is to be transferred to the actual input image.
   * @param band if sets are SourceDerived
   * @param nodataParams nodata parameters
   * @param xa begin inputs set at which digitalNumber equals zero
   * @param xb end inputs set at which digitalNumber equals maxValue
   * @param outSdoRaster output image
   */
  public void piecewiseStretch(SdoGeoRaster inSdoRaster, Integer band, 
    JGeometry geom, String nodataParams, double[][] xa, double[][] xb, 
    String winParam, SdoGeoRaster outSdoRaster, int parallelDegree) throws Exception
  {
    // Same parallel rule.
    String sParallel = null;
    if(parallelDegree > 1)
      sParallel = "parallel=" + parallelDegree;


    String sql = "";

    // Placeholder map: 1 band, 2 geometry, 3 nodataParams as text, 4 xa, 5 xb, 6 winParam, 7
    // parallel text, 8 status.
    sql = "declare\n" +
    "  gr sdo_georaster;\n" +
    "  gr1 sdo_georaster;\n" +
     SdoGeorAggrPKG.getValidateProcStr() +
    "begin\n" +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, inSdoRaster, "gr", false, false) +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, outSdoRaster, "gr1", false, true) +
    "   sdo_geor_ip.piecewiseStretch(gr,?,?,?,?,?,?,gr1,?);\n" +
     SdoGeorAggrPKG.getUpdateStmtStr(m_connection, outSdoRaster, "gr1") +     
     SdoGeorAggrPKG.getExceptionStmtStr() +
    "end;";

    try (CallableStatement call = m_connection.prepareCall(sql))
    {
      //Setting the in parameters.
      if(band != null)
        call.setInt(1, band.intValue());
      else
        call.setNull(1,java.sql.Types.INTEGER);

      if(geom != null)
        call.setObject(2, JGeometry.storeJS(geom, m_connection));
      else
        call.setNull(2,java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if(nodataParams != null)
        call.setString(3, nodataParams);
      else
        call.setNull(3,java.sql.Types.VARCHAR);
    
      // xa and xb are nested arrays here and go as MDSYS.SDO_NUMBER_ARRAYSET, unlike the flat
      // arrays of stretch.
      if(xa != null)
        call.setArray(4,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAYSET",xa));
      else
        call.setNull(4,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAYSET");
    
      if(xb != null)
        call.setArray(5,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAYSET",xb));
      else
        call.setNull(5,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAYSET");

      if(winParam != null)
        call.setString(6, winParam);
      else
        call.setNull(6,java.sql.Types.VARCHAR);
    
      if(sParallel != null)
        call.setString(7, sParallel);
      else
        call.setNull(7,java.sql.Types.VARCHAR);
        
      //Setting the output parameter.
      call.registerOutParameter(8,java.sql.Types.VARCHAR);

      call.execute();
      String str = call.getString(8);
     
      if(str != null && !str.equals("null"))
      {
        call.close();
        throw new Exception(str);
      }
      call.close();
    }
  }

  /**
   * Performs piecewise linear stretching. This stretch
   * derives its transfer function from multiple sets of
   * begin/end inputs and their corresponding begin/end outputs.
   * Use this form of piecewiseStretch when the information derived from
   * the training sets is to be transferred to the actual input image.
   * @param band if sets are SourceDerived
   * @param nodataParams nodata parameters
   * @param xa begin inputs set at which digitalNumber equals zero
   * @param xb end inputs set at which digitalNumber equals maxValue
   * @param outBlob BLOB in which to create outRaster
   * @param outGeom outRaster's spatial extent
   */
  public void piecewiseStretch(SdoGeoRaster inSdoRaster, Integer band, 
    BigDecimal[] nodataParams, String winParam, double[][] xa, double[][] xb, 
    String winParam1, Blob[] outBlob, JGeometry[] outGeom, 
    double[] proportionalImage) throws Exception
  {
    String sql = "";

    // Here lb is created as a temporary BLOB before the call. Placeholder map: 1 band, 2
    // nodataParams array, 3 winParam, 4 xa, 5 xb, 6 winParam1, 7 output geometry, 8 lb, 9 to 12
    // oWin, 13 status.
    sql = "declare\n" +
    "  gr sdo_georaster;\n" +
    "  lb  blob;\n" +
    "  oWin sdo_number_array;\n" +              
     SdoGeorAggrPKG.getValidateProcStr() +
    "begin\n" +
    "dbms_lob.createtemporary(lb, true);\n" +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, inSdoRaster, "gr", false, false) +    
    "   sdo_geor_ip.piecewiseStretch(gr,?,?,?,?,?,?,lb,?,owin);\n" +
    "   ?:=lb;\n" +
    "   ?:=oWin(1);\n" +    
    "   ?:=oWin(2);\n" +    
    "   ?:=oWin(3);\n" +    
    "   ?:=oWin(4);\n" +
     SdoGeorAggrPKG.getExceptionStmtStr() +     
    "end;";

    try (CallableStatement call = m_connection.prepareCall(sql))
    {
      //Setting the in parameters.
      if(band != null)
        call.setInt(1, band.intValue());
      else
        call.setNull(1,java.sql.Types.INTEGER);

      if(nodataParams != null)      
        call.setArray(2,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",nodataParams));
      else
        call.setNull(2,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(winParam != null)
        call.setString(3, winParam);
      else
        call.setNull(3,java.sql.Types.VARCHAR);

      if(xa != null)
        call.setArray(4,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAYSET",xa));
      else
        call.setNull(4,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAYSET");
    

      if(xb != null)
        call.setArray(5,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAYSET",xb));
      else
        call.setNull(5,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAYSET");
    

      if(winParam1 != null)
        call.setString(6, winParam1);
      else
        call.setNull(6,java.sql.Types.VARCHAR);
    
      //Setting the output parameter.
      call.registerOutParameter(7,java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      // Returns the lb locator. Slots 9 to 12 hold oWin(1) to oWin(4).
      call.registerOutParameter(8,java.sql.Types.BLOB);
      call.registerOutParameter(9, java.sql.Types.NUMERIC);
      call.registerOutParameter(10, java.sql.Types.NUMERIC);
      call.registerOutParameter(11, java.sql.Types.NUMERIC);
      call.registerOutParameter(12, java.sql.Types.NUMERIC);        
      
      call.registerOutParameter(13,java.sql.Types.VARCHAR);
      
      call.execute();
      
      // The status is checked before any output is copied.
      String str = call.getString(13);
      
      if(str != null && !str.equals("null"))
      {
        call.close();
        throw new Exception(str);
      }

      // Reached only on success. outBlob and outGeom each need at least one element.
      outBlob[0] = call.getBlob(8);
      outGeom[0] = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(call.getObject(7)));
      // When given, proportionalImage needs four elements. The values are read with getLong and
      // widened to double.
      if (proportionalImage != null)
      {
        proportionalImage[0] = call.getLong(9);
        proportionalImage[1] = call.getLong(10);
        proportionalImage[2] = call.getLong(11);
        proportionalImage[3] = call.getLong(12);
      }
      call.close();
    }
  
  }
  
 /**
   * Performs piecewise linear stretching. This stretch
   * derives its transfer function from multiple sets of
   * begin/end inputs and their corresponding begin/end outputs.
   * Use this form of piecewiseStretch when the information derived from
   * the training sets is to be transferred to the actual input image.
   * @param band if sets are SourceDerived
   * @param nodataParams nodata parameters
   * @param xa begin inputs set at which digitalNumber equals zero
   * @param xb end inputs set at which digitalNumber equals maxValue
   * @param outBlob BLOB in which to create outRaster
   * @param outGeom outRaster's spatial extent
   */
  public void piecewiseStretch(SdoGeoRaster inSdoRaster, Integer band, 
    JGeometry geom, String nodataParams, double[][] xa, double[][] xb, 
    String winParam, Blob[] outBlob, JGeometry[] outGeom, 
    double[] proportionalImage) throws Exception
  {
    // Same block as the array form with a geometry in slot 2 and nodataParams as text in slot 3.
    // Outputs are at 7 to 12 and the status at 13.
    String sql = "";

    sql = "declare\n" +
    "  gr sdo_georaster;\n" +
    "  lb  blob;\n" +
    "  oWin sdo_number_array;\n" +              
     SdoGeorAggrPKG.getValidateProcStr() +
    "begin\n" +
    "dbms_lob.createtemporary(lb, true);\n" +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, inSdoRaster, "gr", false, false) +
    "   sdo_geor_ip.piecewiseStretch(gr,?,?,?,?,?,?,lb,?,owin);\n" +
    "   ?:=lb;\n" +
    "   ?:=oWin(1);\n" +    
    "   ?:=oWin(2);\n" +    
    "   ?:=oWin(3);\n" +    
    "   ?:=oWin(4);\n" +    
     SdoGeorAggrPKG.getExceptionStmtStr() +    
    "end;";

    try (CallableStatement call = m_connection.prepareCall(sql))
    {
      //Setting the in parameters.
      if(band != null)
        call.setInt(1, band.intValue());
      else
        call.setNull(1,java.sql.Types.INTEGER);

      if(geom != null)
        call.setObject(2, JGeometry.storeJS(geom, m_connection));
      else
        call.setNull(2,java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if(nodataParams != null)
        call.setString(3, nodataParams);
      else
        call.setNull(3,java.sql.Types.VARCHAR);
    
      // Each inner array of xa becomes one member of the arrayset.
      if(xa != null)
        call.setArray(4,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAYSET",xa));
      else
        call.setNull(4,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAYSET");
    

      if(xb != null)
        call.setArray(5,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAYSET",xb));
      else
        call.setNull(5,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAYSET");
    

      if(winParam != null)
        call.setString(6, winParam);
      else
        call.setNull(6,java.sql.Types.VARCHAR);
    
      //Setting the output parameter.
      call.registerOutParameter(7,java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      call.registerOutParameter(8,java.sql.Types.BLOB);
      call.registerOutParameter(9, java.sql.Types.NUMERIC);
      call.registerOutParameter(10, java.sql.Types.NUMERIC);
      call.registerOutParameter(11, java.sql.Types.NUMERIC);
      call.registerOutParameter(12, java.sql.Types.NUMERIC);        
      
      call.registerOutParameter(13,java.sql.Types.VARCHAR);
      
      call.execute();
      
      String str = call.getString(13);
      
      if(str != null && !str.equals("null"))
      {
        call.close();
        throw new Exception(str);
      }

      // Outputs are copied only after a successful status.
      outBlob[0] = call.getBlob(8);
      outGeom[0] = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(call.getObject(7)));
      if (proportionalImage != null)
      {
        proportionalImage[0] = call.getLong(9);
        proportionalImage[1] = call.getLong(10);
        proportionalImage[2] = call.getLong(11);
        proportionalImage[3] = call.getLong(12);
      }
      call.close();
    }
  
  }
  
  
  
  /**
   * Performs linear stretching. This stretch
   * derives its transfer function from one set of
   * begin/end inputs and corresponding begin/end outputs.
   * Use this form of stretch when the information derived from
   * the training sets is to be transferred to the actual input image.
   * @param band if sets are SourceDerived
   * @param nodataParams nodata parameters
   * @param xa begin inputs 
   * @param xb end inputs 
   * @param outSdoRaster output image
   */
  public void stretch(SdoGeoRaster inSdoRaster, Integer band, 
    BigDecimal[] nodataParams, String winParam, double[] xa, double[] xb, 
    String winParam1, SdoGeoRaster outSdoRaster, int parallelDegree) throws Exception
  {
    // Only a degree above 1 sends "parallel=N".
    String sParallel = null;
    if(parallelDegree > 1)
      sParallel = "parallel=" + parallelDegree;

    String sql = "";

    // Placeholder map: 1 band, 2 nodataParams array, 3 winParam, 4 xa, 5 xb, 6 winParam1, 7
    // parallel text, 8 status.
    sql = "declare\n" +
    "  gr sdo_georaster;\n" +
    "  gr1 sdo_georaster;\n" +
     SdoGeorAggrPKG.getValidateProcStr() +
    "begin\n" +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, inSdoRaster, "gr", false, false) +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, outSdoRaster, "gr1", false, true) +    
    "   sdo_geor_ip.stretch(gr,?,?,?,?,?,?,gr1,?);\n" +
     SdoGeorAggrPKG.getUpdateStmtStr(m_connection, outSdoRaster, "gr1") +     
     SdoGeorAggrPKG.getExceptionStmtStr() +
    "end;";

    try (CallableStatement call = m_connection.prepareCall(sql))
    {
      //Setting the in parameters.
      if(band != null)
        call.setInt(1, band.intValue());
      else
        call.setNull(1,java.sql.Types.INTEGER);

      if(nodataParams != null)
        call.setArray(2, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",nodataParams));
      else
        call.setNull(2,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(winParam != null)
        call.setString(3, winParam);
      else
        call.setNull(3,java.sql.Types.VARCHAR);

      // Unlike piecewiseStretch, xa and xb are single flat arrays sent as MDSYS.SDO_NUMBER_ARRAY.
      if(xa != null)
        call.setArray(4, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",xa));
      else
        call.setNull(4,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
    
      if(xb != null)
        call.setArray(5, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",xb));
      else
        call.setNull(5,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(winParam1 != null)
        call.setString(6, winParam1);
      else
        call.setNull(6,java.sql.Types.VARCHAR);
    
      if (sParallel != null)
        call.setString(7, sParallel);
      else
        call.setNull(7,java.sql.Types.VARCHAR);
        
      //Setting the output parameter.
      call.registerOutParameter(8,java.sql.Types.VARCHAR);

      call.execute();
      // Status index 8 is one past the seven inputs.
      String str = call.getString(8);
      
      if(str != null && !str.equals("null"))
      {
        call.close();
        throw new Exception(str);
      }
      call.close();
    }
  }

  /**
   * Performs linear stretching. This stretch
   * derives its transfer function from one set of
   * begin/end inputs and corresponding begin/end outputs.
   * Use this form of stretch when the information derived from
   * the training sets is to be transferred to the actual input image.
   * @param band if sets are SourceDerived
   * @param nodataParams nodata parameters
   * @param xa begin inputs 
   * @param xb end inputs 
   * @param outSdoRaster output image
   */
  public void stretch(SdoGeoRaster inSdoRaster, Integer band, 
    JGeometry geom, String nodataParams, double[] xa, double[] xb, 
    String winParam, SdoGeoRaster outSdoRaster, int parallelDegree) throws Exception
  {
    // Same parallel rule.
    String sParallel = null;
    if(parallelDegree > 1)
      sParallel = "parallel=" + parallelDegree;

    String sql = "";

    // Placeholder map: 1 band, 2 geometry, 3 nodataParams as text, 4 xa, 5 xb, 6 winParam, 7
    // parallel text, 8 status.
    sql = "declare\n" +
    "  gr sdo_georaster;\n" +
    "  gr1 sdo_georaster;\n" +
     SdoGeorAggrPKG.getValidateProcStr() +
    "begin\n" +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, inSdoRaster, "gr", false, false) +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, outSdoRaster, "gr1", false, true) +    
    "   sdo_geor_ip.stretch(gr,?,?,?,?,?,?,gr1,?);\n" +
     SdoGeorAggrPKG.getUpdateStmtStr(m_connection, outSdoRaster, "gr1") +     
     SdoGeorAggrPKG.getExceptionStmtStr() +
    "end;";

    try (CallableStatement call = m_connection.prepareCall(sql))
    {
      //Setting the in parameters.
      if(band != null)
        call.setInt(1, band.intValue());
      else
        call.setNull(1,java.sql.Types.INTEGER);

      if(geom != null)
        call.setObject(2, JGeometry.storeJS(geom, m_connection));
      else
        call.setNull(2,java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if(nodataParams != null)
        call.setString(3, nodataParams);
      else
        call.setNull(3,java.sql.Types.VARCHAR);

      if(xa != null)
        call.setArray(4, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",xa));
      else
        call.setNull(4,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
    
      if(xb != null)
        call.setArray(5, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",xb));
      else
        call.setNull(5,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      // winParam fills slot 6 here, the slot the array form uses for winParam1.
      if(winParam != null)
        call.setString(6, winParam);
      else
        call.setNull(6,java.sql.Types.VARCHAR);

      if(sParallel != null)
        call.setString(7, sParallel);
      else
        call.setNull(7,java.sql.Types.VARCHAR);
        
      //Setting the output parameter.
      call.registerOutParameter(8,java.sql.Types.VARCHAR);

      call.execute();
      String str = call.getString(8);
     
      if(str != null && !str.equals("null"))
      {
        call.close();
        throw new Exception(str);
      }
      call.close();
    }
  }

  /**
   * Performs linear stretching. This stretch
   * derives its transfer function from one set of
   * begin/end inputs and corresponding begin/end outputs.
   * Use this form of stretch when the information derived from
   * the training sets is to be transferred to the actual input image.
   * @param band if sets are SourceDerived
   * @param nodataParams nodata parameters
   * @param xa begin inputs 
   * @param xb end inputs 
   * @param outBlob BLOB in which to create outRaster
   * @param outGeom outRaster's spatial extent
   */
  public void stretch(SdoGeoRaster inSdoRaster, Integer band, 
    BigDecimal[] nodataParams, String winParam, double[] xa, double[] xb,
    String winParam1, Blob[] outBlob, JGeometry[] outGeom, 
    double[] proportionalImage) throws Exception {
    String sql = "";

    // Here lb is created as a temporary BLOB before the call. Placeholder map: 1 band, 2
    // nodataParams array, 3 winParam, 4 xa, 5 xb, 6 winParam1, 7 output geometry, 8 lb, 9 to 12
    // oWin, 13 status.
    sql = "declare\n" +
    "  gr sdo_georaster;\n" +
    "  lb  blob;\n" +
    "  oWin sdo_number_array;\n" +              
     SdoGeorAggrPKG.getValidateProcStr() +
    "begin\n" +
    "dbms_lob.createtemporary(lb, true);\n" +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, inSdoRaster, "gr", false, false) +
    "   sdo_geor_ip.stretch(gr,?,?,?,?,?,?,lb,?,owin);\n" +
    "   ?:=lb;\n" +
    "   ?:=oWin(1);\n" +    
    "   ?:=oWin(2);\n" +    
    "   ?:=oWin(3);\n" +    
    "   ?:=oWin(4);\n" +
     SdoGeorAggrPKG.getExceptionStmtStr() +     
    "end;";

    try (CallableStatement call = m_connection.prepareCall(sql))
    {
      //Setting the in parameters.
      if(band != null)
        call.setInt(1, band.intValue());
      else
        call.setNull(1,java.sql.Types.INTEGER);

      if(nodataParams != null)      
        call.setArray(2, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",nodataParams));
      else
        call.setNull(2,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(winParam != null)
        call.setString(3, winParam);
      else
        call.setNull(3,java.sql.Types.VARCHAR);

      if (xa != null)
        call.setArray(4, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",xa));
      else
        call.setNull(4,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
    
      if(xb != null)
        call.setArray(5, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",xb));
      else
        call.setNull(5,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
    
      if(winParam1 != null)
        call.setString(6, winParam1);
      else
        call.setNull(6,java.sql.Types.VARCHAR);
    
      //Setting the output parameter.
      call.registerOutParameter(7,java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      call.registerOutParameter(8,java.sql.Types.BLOB);
      call.registerOutParameter(9, java.sql.Types.NUMERIC);
      call.registerOutParameter(10, java.sql.Types.NUMERIC);
      call.registerOutParameter(11, java.sql.Types.NUMERIC);
      call.registerOutParameter(12, java.sql.Types.NUMERIC);        
      call.registerOutParameter(13,java.sql.Types.VARCHAR);
      
      call.execute();
      
      // The status is checked before any output is copied.
      String str = call.getString(13);
      
      if(str != null && !str.equals("null"))
      {
        call.close();
        throw new Exception(str);
      }

      // Reached only on success. The caller owns the returned temporary LOB.
      outBlob[0] = call.getBlob(8);
      outGeom[0] = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(call.getObject(7)));
      // When given, proportionalImage needs four elements.
      if (proportionalImage != null)
      {
        proportionalImage[0] = call.getLong(9);
        proportionalImage[1] = call.getLong(10);
        proportionalImage[2] = call.getLong(11);
        proportionalImage[3] = call.getLong(12);
      }
      call.close();
    }
  
  
  }
  
  /**
   * Performs linear stretching. This stretch
   * derives its transfer function from one set of
   * begin/end inputs and corresponding begin/end outputs.
   * Use this form of stretch when the information derived from
   * the training sets is to be transferred to the actual input image.
   * @param band if sets are SourceDerived
   * @param nodataParams nodata parameters
   * @param xa begin inputs 
   * @param xb end inputs 
   * @param outBlob BLOB in which to create outRaster
   * @param outGeom outRaster's spatial extent
   */
  public void stretch(SdoGeoRaster inSdoRaster, Integer band, 
    JGeometry geom, String nodataParams, double[] xa, double[] xb,
    String winParam, Blob[] outBlob, JGeometry[] outGeom, 
    double[] proportionalImage) throws Exception 
  {
    String sql = "";

    // Same block as the array form with a geometry in slot 2. Outputs are at 7 to 12 and the
    // status at 13.
    sql = "declare\n" +
    "  gr sdo_georaster;\n" +
    "  lb  blob;\n" +
    "  oWin sdo_number_array;\n" +              
     SdoGeorAggrPKG.getValidateProcStr() +
    "begin\n" +
    "dbms_lob.createtemporary(lb, true);\n" +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, inSdoRaster, "gr", false, false) +
    "   sdo_geor_ip.stretch(gr,?,?,?,?,?,?,lb,?,owin);\n" +
    "   ?:=lb;\n" +
    "   ?:=oWin(1);\n" +    
    "   ?:=oWin(2);\n" +    
    "   ?:=oWin(3);\n" +    
    "   ?:=oWin(4);\n" +
     SdoGeorAggrPKG.getExceptionStmtStr() +     
    "end;";

    try (CallableStatement call = m_connection.prepareCall(sql))
    {
      //Setting the in parameters.
      if(band != null)
        call.setInt(1, band.intValue());
      else
        call.setNull(1,java.sql.Types.INTEGER);

      if(geom != null)
        call.setObject(2, JGeometry.storeJS(geom, m_connection));
      else
        call.setNull(2,java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if(nodataParams != null)
        call.setString(3, nodataParams);
      else
        call.setNull(3,java.sql.Types.VARCHAR);

      if (xa != null)
        call.setArray(4, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",xa));
      else
        call.setNull(4,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
    
      if(xb != null)
        call.setArray(5, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",xb));
      else
        call.setNull(5,java.sql.Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if (winParam != null)
        call.setString(6, winParam);
      else
        call.setNull(6,java.sql.Types.VARCHAR);

      //Setting the output parameter.
      call.registerOutParameter(7,java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      call.registerOutParameter(8,java.sql.Types.BLOB);
      call.registerOutParameter(9, java.sql.Types.NUMERIC);
      call.registerOutParameter(10, java.sql.Types.NUMERIC);
      call.registerOutParameter(11, java.sql.Types.NUMERIC);
      call.registerOutParameter(12, java.sql.Types.NUMERIC);        
      call.registerOutParameter(13,java.sql.Types.VARCHAR);
      
      call.execute();
      
      String str = call.getString(13);
      
      if(str != null && !str.equals("null"))
      {
        call.close();
        throw new Exception(str);
      }

      // Outputs are copied only after a successful status. outBlob and outGeom need at least one
      // element.
      outBlob[0] = call.getBlob(8);
      outGeom[0] = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(call.getObject(7)));
      // When given, proportionalImage needs four elements. The values are read with getLong.
      if (proportionalImage != null)
      {
        proportionalImage[0] = call.getLong(9);
        proportionalImage[1] = call.getLong(10);
        proportionalImage[2] = call.getLong(11);
        proportionalImage[3] = call.getLong(12);
      }
      call.close();
    }
  
  
  }

}
