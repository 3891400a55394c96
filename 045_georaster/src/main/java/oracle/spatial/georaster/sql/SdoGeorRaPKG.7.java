package oracle.spatial.georaster.sql;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Types;

import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.JGeoRaster;

/**
 * Thin wrapper over the sdo_geor_ra database package. Each method builds a one-off anonymous
 * PL/SQL block, binds its arguments by placeholder position, runs it, and turns any returned error
 * text into an Exception.
 */
public class SdoGeorRaPKG {

  /**
   * Every method prepares its statement on this connection and builds its arrays and geometries
   * with it, so it has to be an open connection before any call.
   */
  private OracleConnection m_connection = null;

  /***************************************************************************************************************************
   *  PUBLIC METHOD:
   *   sdo_geor_ra.rasterUpdate(gr, bandNo, startCoor, xyStartCoor, xyStartMatrixCoor,
   *                            cellValueArr, updAllPyrLevel, parallelism)
   * DESCRIPTION:
   *   Runs sdo_geor_ra.rasterUpdate on the given raster and throws if an error message is returned.
   **************************************************************************************************************************/
  public void rasterUpdate(SdoGeoRaster srcTarget, Integer bandNo, double startCoor[], String xyStartCoor[], String xyStartMatrixCoor[][], 
                           double cellValueArr[], boolean updAllPyrLevel, int parallelism) 
                           throws Exception {

    // Parallelism of 1 or less binds SQL NULL for the parallel parameter rather than sending
    // "parallel=1"; only values from 2 up are sent, e.g. 4 gives "parallel=4".
    String parStr = null, errMsg = "";
    if (parallelism > 1) {
      parStr = "parallel=" + parallelism;    
    }
    // The call text holds seven placeholders. The eighth, read back as the error message, comes
    // from the appended SdoGeorAggrPKG fragments, so these bind indices depend on that fragment
    // order.
    String stmtStr1 = "declare\n" +
                      "  gr sdo_georaster;\n" +
                         SdoGeorAggrPKG.getValidateProcStr() + "begin\n" +
                         SdoGeorAggrPKG.getValidateStmtStr(m_connection, srcTarget, "gr",false, false) +
                      "   sdo_geor_ra.rasterUpdate(gr,?,?,?,?,?,?,?);\n" +
                      SdoGeorAggrPKG.getExceptionStmtStr() +
                      "end;";                          

    try (CallableStatement stmt = m_connection.prepareCall(stmtStr1))
    {
      //bandNo
      if (bandNo != null) {
        // A null band is bound as SQL NULL, which leaves the band choice to sdo_geor_ra.
        stmt.setLong(1, bandNo.intValue());
      } else {
        stmt.setNull(1, Types.INTEGER);
      }

      //startCoor
      if (startCoor != null) {
        stmt.setArray(2, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", startCoor));
      } else {
        stmt.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      }

      //xyStartCoor
      if (xyStartCoor != null) {
        stmt.setArray(3, m_connection.createARRAY("MDSYS.SDO_STRING2_ARRAY", xyStartCoor));
      } else {
        stmt.setNull(3, Types.ARRAY, "MDSYS.SDO_STRING2_ARRAY");
      }

      //xyStartMatrixCoor
      if (xyStartMatrixCoor != null) {
         stmt.setArray(4, m_connection.createARRAY("MDSYS.SDO_STRING2_ARRAYSET", xyStartMatrixCoor));
      } else {
        stmt.setNull(4, Types.ARRAY, "MDSYS.SDO_STRING2_ARRAYSET");
      }

      //cellValueArr
      if (cellValueArr != null) {
        stmt.setArray(5, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", cellValueArr));
      } else {
        stmt.setNull(5, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      }

      //updAllPyrLevel
      if(updAllPyrLevel) {
        // Boolean flags are sent as the strings "True" and "False", not as SQL booleans.
        stmt.setString(6, "True");
      } else {
        stmt.setString(6, "False");
      }

      //parallelism
      if (parStr != null) {
        stmt.setString(7, parStr);
      } else {
        stmt.setNull(7, Types.VARCHAR);
      }

      // errMsg
      stmt.registerOutParameter(8, Types.VARCHAR);

      stmt.execute();
      errMsg = stmt.getString(8);

      // The literal text "null" coming back is treated like SQL NULL, meaning success; any other
      // text becomes the exception message.
      if ((errMsg != null) && !errMsg.equals("null")) {
        stmt.close();
        throw new Exception(errMsg);
      }
      stmt.close();
    } 
  }
  
  /**
   * Same as the coordinate version, except that the window is a geometry and updAoIStr adds one
   * bind, so parallelism and the error text move to indices 8 and 9.
   */
  public void rasterUpdate(SdoGeoRaster srcTarget, Integer bandNo, JGeometry geom, 
                           String xyStartCoor[], String xyStartMatrixCoor[][],   
                           double cellValueArr[], boolean updAllPyrLevel, String updAoIStr,
                           int parallelism) 
                           throws Exception {

    String parStr = null, errMsg = "";
    if (parallelism > 1) {
      parStr = "parallel=" + parallelism;    
    }
    String stmtStr1 = "declare\n" +
                      "  gr sdo_georaster;\n" +
                         SdoGeorAggrPKG.getValidateProcStr() + "begin\n" +
                         SdoGeorAggrPKG.getValidateStmtStr(m_connection, srcTarget, "gr",false, false) +
                      "   sdo_geor_ra.rasterUpdate(gr,?,?,?,?,?,?,?,?);\n" +
                      SdoGeorAggrPKG.getExceptionStmtStr() +
                      "end;";                          

    try (CallableStatement stmt = m_connection.prepareCall(stmtStr1))
    {
      //bandNo
      if (bandNo != null) {
        stmt.setLong(1, bandNo.intValue());
      } else {
        stmt.setNull(1, Types.INTEGER);
      }

      //geom
      if (geom != null)
        stmt.setObject(2, JGeometry.storeJS(geom, m_connection));
      else
        stmt.setNull(2, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      
      //xyStartCoor
      if (xyStartCoor != null) {
        stmt.setArray(3, m_connection.createARRAY("MDSYS.SDO_STRING2_ARRAY", xyStartCoor));
      } else {
        stmt.setNull(3, Types.ARRAY, "MDSYS.SDO_STRING2_ARRAY");
      }

      //xyStartMatrixCoor
      if (xyStartMatrixCoor != null) {
         stmt.setArray(4, m_connection.createARRAY("MDSYS.SDO_STRING2_ARRAYSET", xyStartMatrixCoor));
      } else {
        stmt.setNull(4, Types.ARRAY, "MDSYS.SDO_STRING2_ARRAYSET");
      }

      //cellValueArr
      if (cellValueArr != null) {
        stmt.setArray(5, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", cellValueArr));
      } else {
        stmt.setNull(5, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      }

      //updAllPyrLevel
      if(updAllPyrLevel) {
        stmt.setString(6, "True");
      } else {
        stmt.setString(6, "False");
      }

      //updAoIStr
      if(updAoIStr != null) {
        stmt.setString(7, updAoIStr);
      } else {
        stmt.setNull(7, Types.VARCHAR);
      }

      //parallelism
      if (parStr != null) {
        stmt.setString(8, parStr);
      } else {
        stmt.setNull(8, Types.VARCHAR);
      }

      // errMsg
      stmt.registerOutParameter(9, Types.VARCHAR);

      stmt.execute();
      errMsg = stmt.getString(9);

      if ((errMsg != null) && !errMsg.equals("null")) {
        stmt.close();
        throw new Exception(errMsg);
      }
      stmt.close();
    } 
  }
  
  /**
   * Variant with no window argument; every bind index is one lower than in the first overload, and
   * the error text is at 7.
   */
  public void rasterUpdate(SdoGeoRaster srcTarget, Integer bandNo, String xyStartCoor[], String xyStartMatrixCoor[][],   
      double cellValueArr[], boolean updAllPyrLevel, 
      int parallelism) 
      throws Exception {

    String parStr = null, errMsg = "";
    if (parallelism > 1) {
      parStr = "parallel=" + parallelism;    
    }
    String stmtStr1 = "declare\n" +
                      "  gr sdo_georaster;\n" +
                         SdoGeorAggrPKG.getValidateProcStr() + "begin\n" +
                         SdoGeorAggrPKG.getValidateStmtStr(m_connection, srcTarget, "gr",false, false) +
                      "   sdo_geor_ra.rasterUpdate(gr,?,?,?,?,?,?);\n" +
                      SdoGeorAggrPKG.getExceptionStmtStr() +
                      "end;";                          

    try (CallableStatement stmt = m_connection.prepareCall(stmtStr1))
    {
      //bandNo
      if (bandNo != null) {
        stmt.setLong(1, bandNo.intValue());
      } else {
        stmt.setNull(1, Types.INTEGER);
      }

      //xyStartCoor
      if (xyStartCoor != null) {
        stmt.setArray(2, m_connection.createARRAY("MDSYS.SDO_STRING2_ARRAY", xyStartCoor));
      } else {
        stmt.setNull(2, Types.ARRAY, "MDSYS.SDO_STRING2_ARRAY");
      }

      //xyStartMatrixCoor
      if (xyStartMatrixCoor != null) {
         stmt.setArray(3, m_connection.createARRAY("MDSYS.SDO_STRING2_ARRAYSET", xyStartMatrixCoor));
      } else {
        stmt.setNull(3, Types.ARRAY, "MDSYS.SDO_STRING2_ARRAYSET");
      }

      //cellValueArr
      if (cellValueArr != null) {
        stmt.setArray(4, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", cellValueArr));
      } else {
        stmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      }

      //updAllPyrLevel
      if(updAllPyrLevel) {
        stmt.setString(5, "True");
      } else {
        stmt.setString(5, "False");
      }

      //parallelism
      if (parStr != null) {
        stmt.setString(6, parStr);
      } else {
        stmt.setNull(6, Types.VARCHAR);
      }

      // errMsg
      stmt.registerOutParameter(7, Types.VARCHAR);

      stmt.execute();
      errMsg = stmt.getString(7);

      if ((errMsg != null) && !errMsg.equals("null")) {
        stmt.close();
        throw new Exception(errMsg);
      }
      stmt.close();
    } 
  }
   
  /***************************************************************************************************************************
   *   sdo_geor_ra.diff(srcGr, maskGr, outArr, updAoIStr, outGR, normalize, threshold, parallelism)
   * DESCRIPTION:
   *   Differences two rasters into the output raster, which is then updated.
   **************************************************************************************************************************/
  public void diff(SdoGeoRaster srcGr, SdoGeoRaster maskGr, double outArr[], 
                           String updAoIStr, SdoGeoRaster outGR, boolean normalize, Double threshold, int parallelism) throws Exception {

    String parStr = null, errMsg = "";
    if (parallelism > 1) {
      parStr = "parallel=" + parallelism;    
    }
    // The output raster is validated with a different last flag from the inputs. The write-back
    // fragment follows the diff call so that it stores gr1 as diff left it; it has to stay after
    // the call.
    String stmtStr1 = "declare\n" +
                      "  gr  sdo_georaster;\n" +
                      "  gr0 sdo_georaster;\n" +
                      "  gr1 sdo_georaster;\n" + 
                         SdoGeorAggrPKG.getValidateProcStr() + "begin\n" +
                         SdoGeorAggrPKG.getValidateStmtStr(m_connection, srcGr, "gr",false, false) +
                         SdoGeorAggrPKG.getValidateStmtStr(m_connection, maskGr, "gr0",false, false) +
                         SdoGeorAggrPKG.getValidateStmtStr(m_connection, outGR, "gr1",false, true) +
                      "   sdo_geor_ra.diff(gr,gr0,?,?,gr1,?,?,?);\n" +
                         SdoGeorAggrPKG.getUpdateStmtStr(m_connection, outGR,  "gr1") +  
                      SdoGeorAggrPKG.getExceptionStmtStr() +
                      "end;";                          

    try (CallableStatement stmt = m_connection.prepareCall(stmtStr1))
    {
      //outArr
      if (outArr != null) {
        stmt.setArray(1, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", outArr));
      } else {
        stmt.setNull(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      }

      //updAoIStr
      if (updAoIStr != null) {
        stmt.setString(2, updAoIStr);
      } else {
        stmt.setNull(2, Types.VARCHAR);
      }

      //normalize
      if(normalize) {
        stmt.setString(3, "True");
      } else {
        stmt.setString(3, "False");
      }

      //threshold
      if (threshold != null)
        stmt.setDouble(4, threshold.doubleValue());
      else
        stmt.setNull (4, Types.DOUBLE);
      
      //parallelism
      if (parStr != null) {
        stmt.setString(5, parStr);
      } else {
        stmt.setNull(5, Types.VARCHAR);
      }

      // errMsg
      stmt.registerOutParameter(6, Types.VARCHAR);

      stmt.execute();
      errMsg = stmt.getString(6);

      if ((errMsg != null) && !errMsg.equals("null")) {
        stmt.close();
        throw new Exception(errMsg);
      }
      stmt.close();
    } 
  }
  
  /*************************************************************************************************************
   * sdo_geor_ra.diff(srcGR, maskGR, startCoor, updAoIStr, outBlob, outGeom, outWindow, normalize, threshold)
   * DESCRIPTION:
   *   Differences two rasters into a blob; the window coordinates are returned as doubles.
   **************************************************************************************************************/
  @Deprecated
  public void diff(SdoGeoRaster srcGR, SdoGeoRaster maskGR, double startCoor[], String updAoIStr,
                   Blob outBlob[], JGeometry outGeom[], double outWindow[],
                   boolean normalize, Double threshold) throws Exception {
    // A non-null startCoor needs at least four entries. Only the first four are used, each cast
    // toward zero, e.g. 12.7 becomes 12 and -3.5 becomes -3.
    long larStartCoor[] = null;
    if (startCoor != null)
      larStartCoor = new long[] {(long)startCoor[0], (long)startCoor[1], (long)startCoor[2], (long)startCoor[3]};
    // Always allocated, so the long overload fills it even when the caller passes no outWindow.
    long larOutWindow[] = new long[4];
    
    diff(srcGR, maskGR, larStartCoor, updAoIStr, outBlob, outGeom, larOutWindow, normalize, threshold);
    // The window values arrive as whole numbers, because they went through the long overload.
    if (outWindow != null) {
      outWindow[0] = larOutWindow[0];
      outWindow[1] = larOutWindow[1];
      outWindow[2] = larOutWindow[2];
      outWindow[3] = larOutWindow[3];      
    }
      
  }
  
  /**
   * Writes the difference to a temporary blob instead of a raster. outBlob and outGeom must be
   * non-null arrays with at least one slot. They are filled only after the block has run, so a bad
   * array fails after the database work is done.
   */
  public void diff(SdoGeoRaster srcGR, SdoGeoRaster maskGR, long startCoor[], String updAoIStr,
                   Blob outBlob[], JGeometry outGeom[], long outWindow[],
                   boolean normalize, Double threshold) throws Exception {

    String errMsg = "", execStr = null;
  
    // Placeholders are numbered in text order, not in diff's parameter order: 1 startCoor, 2
    // updAoIStr, 3 the output geometry, 4 normalize, 5 threshold, 6 the blob, 7 to 10 the four
    // window values, and 11 the error text from the exception fragment.
    execStr = "declare\n" +
        "  gr  sdo_georaster;\n" +
        "  gr0 sdo_georaster;\n" +
        "  lb  blob;\n" +
        "  oWin sdo_number_array;\n" +
        SdoGeorAggrPKG.getValidateProcStr() + "begin\n" +
        "   dbms_lob.createtemporary(lb, true);\n" +
        SdoGeorAggrPKG.getValidateStmtStr(m_connection, srcGR, "gr",false, false) + 
        SdoGeorAggrPKG.getValidateStmtStr(m_connection, maskGR, "gr0",false, false) + 
        "   sdo_geor_ra.diff(gr,gr0,?,?,lb,?,oWin,?,?);\n" +
        "   ?:=lb;\n" +
        "   ?:=oWin(1);\n" +
        "   ?:=oWin(2);\n" +
        "   ?:=oWin(3);\n" +
        "   ?:=oWin(4);\n" +
        SdoGeorAggrPKG.getExceptionStmtStr() +
        "end;";
    
    try (CallableStatement stmt = m_connection.prepareCall(execStr)) {
      if (startCoor != null)
        stmt.setArray(1, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", startCoor));
      else
        stmt.setNull(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
        
      if (updAoIStr != null)
        stmt.setString(2, updAoIStr);
      else
        stmt.setNull(2, Types.VARCHAR);
      
      // Index 4, not 3, because placeholder 3 is the output geometry inside the diff call.
      if (normalize)
        stmt.setString(4, "True");
      else
        stmt.setString(4, "False"); 
      
      if (threshold != null)
        stmt.setDouble(5, threshold.doubleValue());
      else
        stmt.setNull (5, Types.DOUBLE);

      // outGeom
      stmt.registerOutParameter(3, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      
      // outBlob
      stmt.registerOutParameter(6, Types.BLOB);
      
      // outWindow
      stmt.registerOutParameter(7, Types.NUMERIC);

      stmt.registerOutParameter(8, Types.NUMERIC);

      stmt.registerOutParameter(9, Types.NUMERIC);
      
      stmt.registerOutParameter(10, Types.NUMERIC);
      
      // errMsg
      stmt.registerOutParameter(11, Types.VARCHAR);

      stmt.execute();
      errMsg = stmt.getString(11);

      // On error the outputs are never read, so outBlob, outGeom and outWindow keep whatever the
      // caller put in them.
      if ((errMsg != null) && !errMsg.equals("null")) {
        stmt.close();
        throw new Exception(errMsg);
      }

      outBlob[0] = stmt.getBlob(6);
      outGeom[0] = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(stmt.getObject(3)));
      
      if (outWindow != null) {
        // getLong gives 0 for a SQL NULL, so a missing window entry reads as 0.
        outWindow[0] = stmt.getLong(7);
        outWindow[1] = stmt.getLong(8);
        outWindow[2] = stmt.getLong(9);
        outWindow[3] = stmt.getLong(10);
      }

      stmt.close();
    }
  }
  
  
 /******************************************************************************************************************
  * sdo_geor_ra.diff(srcGR, maskGR, updAoIGeom, updAoIStr, outGR, normalize, threshold, skipAoI, parallelism)
   * DESCRIPTION:
   *   Differences two rasters into the output raster, which is then updated.
   ******************************************************************************************************************/
  public void diff(SdoGeoRaster srcGR, SdoGeoRaster maskGR, JGeometry updAoIGeom,
                   String updAoIStr, SdoGeoRaster outGR,
                   boolean normalize, Double threshold, boolean skipAoI, int parallelism) throws Exception {
    String parStr = null, errMsg = "";
    if (parallelism > 1) {
      parStr = "parallel=" + parallelism;    
    }
    // Same layout as the array-based diff, except that the area is a geometry at index 1 and
    // skipAoI adds a bind before parallelism, which moves the error text to 7.
    String stmtStr1 = "declare\n" +
                      "  gr  sdo_georaster;\n" +
                      "  gr0 sdo_georaster;\n" +
                      "  gr1 sdo_georaster;\n" +
                         SdoGeorAggrPKG.getValidateProcStr() + "begin\n" +
                         SdoGeorAggrPKG.getValidateStmtStr(m_connection, srcGR, "gr",false, false) +
                         SdoGeorAggrPKG.getValidateStmtStr(m_connection, maskGR, "gr0",false, false) +
                         SdoGeorAggrPKG.getValidateStmtStr(m_connection, outGR, "gr1",false, true) +
                      "   sdo_geor_ra.diff(gr,gr0,?,?,gr1,?,?,?,?);\n" +
                         SdoGeorAggrPKG.getUpdateStmtStr(m_connection, outGR,  "gr1") +
                      SdoGeorAggrPKG.getExceptionStmtStr() +
                      "end;";                          

    try (CallableStatement stmt = m_connection.prepareCall(stmtStr1)) {
      //updAoIGeom
      if (updAoIGeom != null)
        stmt.setObject(1, JGeometry.storeJS(updAoIGeom, m_connection));
      else
        stmt.setNull(1, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      
      //updAoIStr
      if (updAoIStr != null) {
        stmt.setString(2, updAoIStr);
      } else {
        stmt.setNull(2, Types.VARCHAR);
      }

      //normalize
      if(normalize) {
        stmt.setString(3, "True");
      } else {
        stmt.setString(3, "False");
      }
      
      //threshold
      if (threshold != null)
        stmt.setDouble(4, threshold.doubleValue());
      else
        stmt.setNull (4, Types.DOUBLE);
      
      //skipAoI
      if (skipAoI) {
        stmt.setString(5, "True");
      } else {
        stmt.setString(5, "False");
      }
      
      //parallelism
      if (parStr != null) {
        stmt.setString(6, parStr);
      } else {
        stmt.setNull(6, Types.VARCHAR);
      }

      // errMsg
      stmt.registerOutParameter(7, Types.VARCHAR);
      
      stmt.execute();
      errMsg = stmt.getString(7);
      if ((errMsg != null) && !errMsg.equals("null")) {
        stmt.close();
        throw new Exception(errMsg);
      }

      stmt.close();
    }
  }
  
  /*************************************************************************************************************
   * sdo_geor_ra.diff(srcGR, maskGR, updAoIGeom, updAoIStr, outBlob, outGeom, outWindow,
   *                  normalize, threshold, skipAoI)
   * DESCRIPTION:
   *   Differences two rasters into a blob; the window coordinates are returned as doubles.
   **************************************************************************************************************/
  @Deprecated
  public void diff(SdoGeoRaster srcGR, SdoGeoRaster maskGR, JGeometry updAoIGeom,
                   String updAoIStr, Blob outBlob[], JGeometry outGeom[], double outWindow[],
                   boolean normalize, Double threshold, boolean skipAoI) throws Exception {
    // Always allocated, so the long overload fills it even when the caller passes no outWindow.
    long larOutWindow[] = new long[4];
     
    diff(srcGR, maskGR, updAoIGeom, updAoIStr, outBlob, outGeom, larOutWindow, normalize, threshold, skipAoI);
    if (outWindow != null) {
      outWindow[0] = larOutWindow[0];
      outWindow[1] = larOutWindow[1];
      outWindow[2] = larOutWindow[2];
      outWindow[3] = larOutWindow[3];      
    }
  }
  
  /**
   * Same scheme as the startCoor blob variant, but the area is a geometry and skipAoI adds a bind,
   * which shifts the outputs: 6 skipAoI, 7 the blob, 8 to 11 the window, 12 the error text.
   */
  public void diff(SdoGeoRaster srcGR, SdoGeoRaster maskGR, JGeometry updAoIGeom,
                   String updAoIStr, Blob outBlob[], JGeometry outGeom[], long outWindow[],
                   boolean normalize, Double threshold, boolean skipAoI) throws Exception {

    String errMsg = "", execStr = null;
  
    execStr = "declare\n" +
        "  gr  sdo_georaster;\n" +
        "  gr0 sdo_georaster;\n" +
        "  lb  blob;\n" +
        "  oWin sdo_number_array;\n" +
        SdoGeorAggrPKG.getValidateProcStr() + "begin\n" +
        "   dbms_lob.createtemporary(lb, true);\n" +
        SdoGeorAggrPKG.getValidateStmtStr(m_connection, srcGR, "gr",false, false) + 
        SdoGeorAggrPKG.getValidateStmtStr(m_connection, maskGR, "gr0",false, false) + 
        "   sdo_geor_ra.diff(gr,gr0,?,?,lb,?,oWin,?,?,?);\n" +
        "   ?:=lb;\n" +
        "   ?:=oWin(1);\n" +
        "   ?:=oWin(2);\n" +
        "   ?:=oWin(3);\n" +
        "   ?:=oWin(4);\n" +
        SdoGeorAggrPKG.getExceptionStmtStr() +
        "end;";
    
    try (CallableStatement stmt = m_connection.prepareCall(execStr)) {
      if (updAoIGeom != null)
        stmt.setObject(1, JGeometry.storeJS(updAoIGeom, m_connection));
      else
        stmt.setNull(1, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
        
      if (updAoIStr != null)
        stmt.setString(2, updAoIStr);
      else
        stmt.setNull(2, Types.VARCHAR);
      
      // Index 4, not 3, because placeholder 3 is the output geometry inside the diff call.
      if (normalize)
        stmt.setString(4, "True");
      else
        stmt.setString(4, "False"); 
      
      if (threshold != null)
        stmt.setDouble(5, threshold.doubleValue());
      else
        stmt.setNull (5, Types.DOUBLE);

      if (skipAoI)
        stmt.setString(6, "True");
      else
        stmt.setString(6, "False");
      
      // outGeom
      stmt.registerOutParameter(3, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      
      // outBlob
      stmt.registerOutParameter(7, Types.BLOB);
      
      // outWindow
      stmt.registerOutParameter(8, Types.NUMERIC);

      stmt.registerOutParameter(9, Types.NUMERIC);

      stmt.registerOutParameter(10, Types.NUMERIC);
      
      stmt.registerOutParameter(11, Types.NUMERIC);
      
      // errMsg
      stmt.registerOutParameter(12, Types.VARCHAR);

      stmt.execute();
      errMsg = stmt.getString(12);

      if ((errMsg != null) && !errMsg.equals("null")) {
        stmt.close();
        throw new Exception(errMsg);
      }

      // Filled only after a successful run; a null or empty outBlob or outGeom fails here, after
      // the database work.
      outBlob[0] = stmt.getBlob(7);
      outGeom[0] = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(stmt.getObject(3)));
      
      if (outWindow != null) {
        outWindow[0] = stmt.getLong(8);
        outWindow[1] = stmt.getLong(9);
        outWindow[2] = stmt.getLong(10);
        outWindow[3] = stmt.getLong(11);
      }
  
      stmt.close();
    }
  }
    
  /*************************************************************************************************************
   * sdo_geor_ra.over(srcGr, maskGr, outArr, updAoIStr, outGR, normalize, threshold, parallelism)
   * DESCRIPTION:
   *   Runs sdo_geor_ra.over into the output raster, which is then updated.
   **************************************************************************************************************/
  public void over(SdoGeoRaster srcGr, SdoGeoRaster maskGr, double outArr[],
                   String updAoIStr, SdoGeoRaster outGR, boolean normalize, Double threshold,
                   int parallelism) throws Exception {
  
    String parStr = null, errMsg = "";
    if (parallelism > 1) {
      parStr = "parallel=" + parallelism;    
    }
    // Same bind layout as the raster-output diff: outArr, updAoIStr, normalize, threshold,
    // parallelism, then the error text at 6. The output raster is written back after the over
    // call.
    String stmtStr1 = "declare\n" +
                      "  gr  sdo_georaster;\n" +
                      "  gr0 sdo_georaster;\n" +
                      "  gr1 sdo_georaster;\n" + 
                         SdoGeorAggrPKG.getValidateProcStr() + "begin\n" +
                         SdoGeorAggrPKG.getValidateStmtStr(m_connection, srcGr, "gr",false, false) +
                         SdoGeorAggrPKG.getValidateStmtStr(m_connection, maskGr, "gr0",false, false) +
                         SdoGeorAggrPKG.getValidateStmtStr(m_connection, outGR, "gr1",false, true) +
                      "   sdo_geor_ra.over(gr,gr0,?,?,gr1,?,?,?);\n" +
                         SdoGeorAggrPKG.getUpdateStmtStr(m_connection, outGR,  "gr1") +  
                      SdoGeorAggrPKG.getExceptionStmtStr() + 
                      "end;";                          

    try (CallableStatement stmt = m_connection.prepareCall(stmtStr1)) {
      //outArr
      if (outArr != null) {
        stmt.setArray(1, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", outArr));
      } else {
        stmt.setNull(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      }

      //updAoIStr
      if (updAoIStr != null) {
        stmt.setString(2, updAoIStr);
      } else {
        stmt.setNull(2, Types.VARCHAR);
      }

      //normalize
      if(normalize)
        stmt.setString(3, "True");
      else
        stmt.setString(3, "False");

      //threshold
      if (threshold != null)
        stmt.setDouble(4, threshold.doubleValue());
      else
        stmt.setNull (4, Types.DOUBLE);

      //parallelism
      if (parStr != null) {
        stmt.setString(5, parStr);
      } else {
        stmt.setNull(5, Types.VARCHAR);
      }

      // errMsg
      stmt.registerOutParameter(6, Types.VARCHAR);

      stmt.execute();
      errMsg = stmt.getString(6);

      if ((errMsg != null) && !errMsg.equals("null")) {
        stmt.close();
        throw new Exception(errMsg);
      }
      stmt.close();
    } 
    
  }

}
