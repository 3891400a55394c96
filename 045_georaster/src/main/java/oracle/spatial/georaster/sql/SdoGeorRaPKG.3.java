package oracle.spatial.georaster.sql;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Types;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.JGeoRaster;

/**
 * Wraps sdo_geor_ra procedures by building anonymous PL/SQL blocks and binding parameters by
 * position. A database error comes back as text in the last OUT parameter, and the method rethrows
 * it as a plain Exception.
 */
public class SdoGeorRaPKG
{
  /**
   * Every method prepares its PL/SQL block on this connection, so the connection must be open
   * before any call.
   */
  private OracleConnection m_connection;

  /**
   * Writes the classified raster into a temporary blob. The crop area is an SDO_NUMBER_ARRAY here,
   * while the other overloads take it as an SDO_GEOMETRY. blobOut and geometryOut need at least
   * one element and are not null-checked. resultOut, if given, needs at least four.
   */
  public void classify(
    String           rasterQuery,
    double[]         cropArea,
    String           expression,
    double[]         rangeArray,
    double[]         valueArray,
    String           storageParam,
    Blob[]           blobOut,
    JGeometry[]      geometryOut,
    double[]         resultOut,
    boolean          fillGaps,
    double           defaultVal
                         ) throws Exception
  {
    // Bind indexes follow the order of the placeholders: 1-2 are the arrays, 3 is the cursor
    // query, 4-6 are crop, expression and storage, 7 is the OUT geometry, 8-9 are fillGaps and
    // default, 10 is the blob, 11-14 are the window and 15 is the message. Adding a placeholder
    // shifts every later index.
    String procStr =
    "declare\n" +
    "  lb  blob;\n" +
    "  oWin sdo_number_array;\n" +
    "  rangeArray SDO_NUMBER_ARRAY;\n" +
    "  valueArray SDO_NUMBER_ARRAY;\n" +
    "  mycursor   sys_refcursor;\n" +
    SdoGeorAggrPKG.getValidateProcStr() +
    "begin\n" +
    "   rangeArray:=?;\n" +
    "   valueArray:=?;\n" +
    "   dbms_lob.createtemporary(lb, true);\n" +
    "   OPEN mycursor FOR ?;\n" +
    "   sdo_geor_ra.classify(mycursor,?,?,rangeArray,valueArray,?,lb,?,oWin,?,?);\n" +
    "   ?:=lb;\n" +
    "   ?:=oWin(1);\n" +
    "   ?:=oWin(2);\n" +
    "   ?:=oWin(3);\n" +
    "   ?:=oWin(4);\n" +
    SdoGeorAggrPKG.getExceptionStmtStr() +
    "end;";
    CallableStatement cstmt=m_connection.prepareCall(procStr);
    try {
      // set input parameters
      if(rangeArray!=null)
        cstmt.setArray(1, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", rangeArray));
      else
        cstmt.setNull(1, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");      

      if(valueArray!=null)
        cstmt.setArray(2, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", valueArray));
      else
        cstmt.setNull(2, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");      
    
      if(rasterQuery!=null)
        cstmt.setString(3, rasterQuery);
      else
        cstmt.setNull(3, java.sql.Types.VARCHAR);

      if(cropArea!=null)
        cstmt.setArray(4, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", cropArea));
      else
        cstmt.setNull(4, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      
      if(expression!=null)
        cstmt.setString(5, expression);
      else
        cstmt.setNull(5, java.sql.Types.VARCHAR);
          
      if(storageParam!=null)
        cstmt.setString(6, storageParam);
      else
        cstmt.setNull(6, java.sql.Types.VARCHAR);      

      // The flag goes to the database as the text "True" or "False", not as a SQL boolean.
      if(fillGaps)
        cstmt.setString(8, "True");
      else
        cstmt.setString(8, "False");      

      cstmt.setDouble(9, defaultVal);      

      // register output parameters
      cstmt.registerOutParameter(7, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      // Index 7 is registered here even though it falls between input indexes, because classify
      // fills it as an OUT argument.
      cstmt.registerOutParameter(10, OracleTypes.BLOB);
      cstmt.registerOutParameter(11, Types.NUMERIC);
      cstmt.registerOutParameter(12, Types.NUMERIC);
      cstmt.registerOutParameter(13, Types.NUMERIC);
      cstmt.registerOutParameter(14, Types.NUMERIC);
      cstmt.registerOutParameter(15, Types.VARCHAR);

      cstmt.execute();

      // A message equal to the text "null" counts as no error, as does SQL NULL.
      String exceptionMessage = cstmt.getString(15);

      // check for exception message
      if (exceptionMessage != null &&
          !exceptionMessage.equals("null"))
        throw(new Exception(exceptionMessage));
        
      // get output parameter
      blobOut[0] = cstmt.getBlob(10);
      // Both outputs are read only after the error check, so a failed call leaves blobOut and
      // geometryOut untouched.
      geometryOut[0] = JGeometry.
        loadJS(JGeoRaster.getOracleSTRUCTJS(cstmt.getObject(7)));
      if( resultOut != null ) {
        // The window values are read with getLong, so any fraction is dropped before they widen to
        // double.
        resultOut[0] = cstmt.getLong(11);
        resultOut[1] = cstmt.getLong(12);
        resultOut[2] = cstmt.getLong(13);
        resultOut[3] = cstmt.getLong(14);
      }
    }finally{
      // Closed in finally so the statement is released even when the database message is rethrown.
      cstmt.close();
    }
  }

  /**
   * Writes the result into outGr through gr1 and the generated update statement, instead of
   * returning a blob.
   */
  public void classify(
    String           rasterQuery,
    JGeometry        cropArea,
    String           expression,
    double[]         rangeArray,
    double[]         valueArray,
    String           storageParam,
    SdoGeoRaster     outGr,
    boolean          fillGaps,
    double           defaultVal,
    String           windowSpec,
    int              parallel
                         ) throws Exception
  {
    // Only values above 1 produce an option. For example, 4 gives "parallel=4", while 0, 1 or a
    // negative value send NULL.
    String parallelStr = null;
    if( parallel > 1 )
    parallelStr = "parallel=" + parallel;

    // The indexes assume the validate and update fragments add no placeholders: the ten inputs are
    // 1-10 and the message is 11.
    String procStr =
    "declare\n" +
    "  gr1 sdo_georaster;\n" +
    "  rangeArray SDO_NUMBER_ARRAY;\n" +
    "  valueArray SDO_NUMBER_ARRAY;\n" +
    "  mycursor   sys_refcursor;\n" +
    SdoGeorAggrPKG.getValidateProcStr() +
    "begin\n" +
    "   rangeArray:=?;\n" +
    "   valueArray:=?;\n" +
    "   OPEN mycursor FOR ?;\n" +
     SdoGeorAggrPKG.getValidateStmtStr(m_connection, outGr, "gr1", false, true)+
    "   sdo_geor_ra.classify(mycursor,?,?,rangeArray,valueArray,?,gr1,?,?,?,?);\n" +
    SdoGeorAggrPKG.getUpdateStmtStr(m_connection, outGr, "gr1") +
    SdoGeorAggrPKG.getExceptionStmtStr() +
    "end;";
    CallableStatement cstmt=m_connection.prepareCall(procStr);
    try {
      // set input parameters
      if(rangeArray!=null)
        cstmt.setArray(1, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", rangeArray));
      else
        cstmt.setNull(1, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");      

      if(valueArray!=null)
        cstmt.setArray(2, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", valueArray));
      else
        cstmt.setNull(2, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");      
    
      if(rasterQuery!=null)
        cstmt.setString(3, rasterQuery);
      else
        cstmt.setNull(3, java.sql.Types.VARCHAR);

      if(cropArea!=null)
        cstmt.setObject(4, JGeometry.storeJS(cropArea, m_connection));
      else
        cstmt.setNull(4, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
    
      if(expression!=null)
        cstmt.setString(5, expression);
      else
        cstmt.setNull(5, java.sql.Types.VARCHAR);
          
      if(storageParam!=null)
        cstmt.setString(6,storageParam);
      else
        cstmt.setNull(6, java.sql.Types.VARCHAR);

      if(fillGaps)
        cstmt.setString(7, "True");
      else
        cstmt.setString(7, "False");      

      cstmt.setDouble(8, defaultVal);      

      // windowSpec is the ninth input, after the default value.
      if(windowSpec!=null)
        cstmt.setString(9, windowSpec);
      else
        cstmt.setNull(9, java.sql.Types.VARCHAR);      

      if(parallelStr!=null)
        cstmt.setString(10, parallelStr);
      else
        cstmt.setNull(10, java.sql.Types.VARCHAR);      

      // register output parameters
      cstmt.registerOutParameter(11, Types.VARCHAR);

      cstmt.execute();

      // Index 11 is the only OUT parameter in this variant.
      String exceptionMessage = cstmt.getString(11);

      // check for exception message
      if (exceptionMessage != null &&
          !exceptionMessage.equals("null"))
        throw(new Exception(exceptionMessage));
    }finally{
      cstmt.close();
    }
  }

  /**
   * The same as the first blob overload, with a geometry crop area and an extra windowSpec input.
   * windowSpec takes index 10 and pushes every output up by one.
   */
  public void classify(
    String           rasterQuery,
    JGeometry        cropArea,
    String           expression,
    double[]         rangeArray,
    double[]         valueArray,
    String           storageParam,
    Blob[]           blobOut,
    JGeometry[]      geometryOut,
    double[]         resultOut,
    boolean          fillGaps,
    double           defaultVal,
    String           windowSpec
                         ) throws Exception
  {
    // The indexes are 1-6 inputs, 7 the OUT geometry, 8-10 fillGaps, default and windowSpec, 11
    // the blob, 12-15 the window and 16 the message.
    String procStr =
    "declare\n" +
    "  lb  blob;\n" +
    "  oWin sdo_number_array;\n" +
    "  rangeArray SDO_NUMBER_ARRAY;\n" +
    "  valueArray SDO_NUMBER_ARRAY;\n" +
    "  mycursor   sys_refcursor;\n" +
    SdoGeorAggrPKG.getValidateProcStr() +
    "begin\n" +
    "   rangeArray:=?;\n" +
    "   valueArray:=?;\n" +
    "   dbms_lob.createtemporary(lb, true);\n" +
    "   OPEN mycursor FOR ?;\n" +
    "   sdo_geor_ra.classify(mycursor,?,?,rangeArray,valueArray,?,lb,?,oWin,?,?,?);\n" +
    "   ?:=lb;\n" +
    "   ?:=oWin(1);\n" +
    "   ?:=oWin(2);\n" +
    "   ?:=oWin(3);\n" +
    "   ?:=oWin(4);\n" +
    SdoGeorAggrPKG.getExceptionStmtStr() +    
    "end;";
    CallableStatement cstmt=m_connection.prepareCall(procStr);
    try {
      // set input parameters
      if(rangeArray!=null)
        cstmt.setArray(1, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", rangeArray));
      else
        cstmt.setNull(1, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");      

      if(valueArray!=null)
        cstmt.setArray(2, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", valueArray));
      else
        cstmt.setNull(2, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");      
    
      if(rasterQuery!=null)
        cstmt.setString(3, rasterQuery);
      else
        cstmt.setNull(3, java.sql.Types.VARCHAR);

      if(cropArea!=null)
        cstmt.setObject(4, JGeometry.storeJS(cropArea, m_connection));
      else
        cstmt.setNull(4, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
    
      if(expression!=null)
        cstmt.setString(5, expression);
      else
        cstmt.setNull(5, java.sql.Types.VARCHAR);
          
      if(storageParam!=null)
        cstmt.setString(6,storageParam);
      else
        cstmt.setNull(6, java.sql.Types.VARCHAR);

      if(fillGaps)
        cstmt.setString(8, "True");
      else
        cstmt.setString(8, "False");      

      cstmt.setDouble(9, defaultVal);      

      if(windowSpec!=null)
        cstmt.setString(10, windowSpec);
      else
        cstmt.setNull(10, java.sql.Types.VARCHAR);      

      // register output parameters
      cstmt.registerOutParameter(7, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      // The window elements are oWin(1) to oWin(4) in order, mapped to resultOut[0] to
      // resultOut[3].
      cstmt.registerOutParameter(11, OracleTypes.BLOB);
      cstmt.registerOutParameter(12, java.sql.Types.NUMERIC);
      cstmt.registerOutParameter(13, java.sql.Types.NUMERIC);
      cstmt.registerOutParameter(14, java.sql.Types.NUMERIC);
      cstmt.registerOutParameter(15, java.sql.Types.NUMERIC);
      cstmt.registerOutParameter(16, java.sql.Types.VARCHAR);

      cstmt.execute();

      String exceptionMessage = cstmt.getString(16);

      // check for exception message
      if (exceptionMessage != null &&
          !exceptionMessage.equals("null"))
        throw(new Exception(exceptionMessage));
        
      // get output parameter
      blobOut[0] = cstmt.getBlob(11);
      geometryOut[0] = JGeometry.
        loadJS(JGeoRaster.getOracleSTRUCTJS(cstmt.getObject(7)));
      if( resultOut != null ) {
        resultOut[0] = cstmt.getLong(12);
        resultOut[1] = cstmt.getLong(13);
        resultOut[2] = cstmt.getLong(14);
        resultOut[3] = cstmt.getLong(15);
      }
    }finally{
      cstmt.close();
    }
  }

  /**
   * Finds cells of raster and writes them into targetRaster. The target is validated with
   * different flags than the source, and only the target is updated afterwards.
   */
  public void findCells(
    SdoGeoRaster raster,
    String           windowSpec,
    String           cellSpec,
    SdoGeoRaster     targetRaster,
    double[]         zoomValues,
    boolean          useNodata,
    int              parallel
                         ) throws Exception
  {
    String parallelStr = null;
    if( parallel > 1 )
      parallelStr = "parallel=" + parallel;

    // Indexes: 1 is windowSpec, 2 cellSpec, 3 zoom values, 4 useNodata, 5 parallel and 6 the
    // message.
    String procStr =
    "declare\n" +
    "  gr sdo_georaster;\n" +
    "  gr1 sdo_georaster;\n" +
    SdoGeorAggrPKG.getValidateProcStr() +
    "begin\n" +
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,raster,"gr",false,false)+
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,targetRaster, "gr1", false, true)+
    "   sdo_geor_ra.findcells(gr,?,?,gr1,?,?,?);\n" +
    SdoGeorAggrPKG.getUpdateStmtStr(m_connection, targetRaster, "gr1") +
    SdoGeorAggrPKG.getExceptionStmtStr() +        
    "end;";
    CallableStatement cstmt=m_connection.prepareCall(procStr);
    try {
      // set input parameters
      if(windowSpec!=null)
        cstmt.setString(1, windowSpec);
      else
        cstmt.setNull(1, java.sql.Types.VARCHAR);

      if(cellSpec!=null)
        cstmt.setString(2, cellSpec);
      else
        cstmt.setNull(2, java.sql.Types.VARCHAR);

      if(zoomValues!=null)
        cstmt.setArray(3, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", zoomValues));
      else
        cstmt.setNull(3, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");      
    
      if(useNodata)
        cstmt.setString(4, "True");
      else
        cstmt.setString(4, "False");      

      if(parallelStr!=null)
        cstmt.setString(5, parallelStr);
      else
        cstmt.setNull(5, java.sql.Types.VARCHAR);      

      // register output parameters
      cstmt.registerOutParameter(6, java.sql.Types.VARCHAR);

      cstmt.execute();
      
      String exceptionMessage = cstmt.getString(6);

      // check for exception message
      if (exceptionMessage != null &&
          !exceptionMessage.equals("null"))
        throw(new Exception(exceptionMessage));
    }finally{
      cstmt.close();
    }
  }

  /**
   * Like the previous overload, with cellValues bound first. Every later index shifts up by one,
   * so the message moves to 7.
   */
  public void findCells(
    SdoGeoRaster     raster,
    double[]         cellValues,
    String           windowSpec,
    String           cellSpec,
    SdoGeoRaster     targetRaster,
    double[]         zoomValues,
    boolean      ignoreGeo,
    int              parallel
                         ) throws Exception
  {
    String parallelStr = null;
    if( parallel > 1 )
      parallelStr = "parallel=" + parallel;

    String procStr =
    "declare\n" +
    "  gr sdo_georaster;\n" +
    "  gr1 sdo_georaster;\n" +
    SdoGeorAggrPKG.getValidateProcStr() +
    "begin\n" +
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,raster,"gr",false,false)+
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,targetRaster, "gr1", false, true)+
    "   sdo_geor_ra.findcells(gr,?,?,?,gr1,?,?,?);\n" +
    SdoGeorAggrPKG.getUpdateStmtStr(m_connection,targetRaster,"gr1") +
    SdoGeorAggrPKG.getExceptionStmtStr() +            
    "end;";
    CallableStatement cstmt=m_connection.prepareCall(procStr);
    try {
      // set input parameters
      if(cellValues!=null)
        cstmt.setArray(1, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", cellValues));
      else
        cstmt.setNull(1, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");      

      if(windowSpec!=null)
        cstmt.setString(2, windowSpec);
      else
        cstmt.setNull(2, java.sql.Types.VARCHAR);

      if(cellSpec!=null)
        cstmt.setString(3, cellSpec);
      else
        cstmt.setNull(3, java.sql.Types.VARCHAR);

      if(zoomValues!=null)
        cstmt.setArray(4, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", zoomValues));
      else
        cstmt.setNull(4, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");      
    
      // The ignoreGeo flag takes the slot that useNodata has in the other overloads, sent as
      // "True" or "False".
      if(ignoreGeo)
        cstmt.setString(5, "True");
      else
        cstmt.setString(5, "False");

      if(parallelStr!=null)
        cstmt.setString(6, parallelStr);
      else
        cstmt.setNull(6, java.sql.Types.VARCHAR);      

      // register output parameters
      cstmt.registerOutParameter(7, java.sql.Types.VARCHAR);

      cstmt.execute();
      
      String exceptionMessage = cstmt.getString(7);
      
      // check for exception message
      if (exceptionMessage != null &&
          !exceptionMessage.equals("null"))
        throw(new Exception(exceptionMessage));
    }finally{
      cstmt.close();
    }    
  }

  /**
   * Each window value is cast to long, which truncates toward zero: 10.7 becomes 10 and -0.5
   * becomes 0. A non-null window needs at least four elements.
   */
  @Deprecated
  public void findCells(
    SdoGeoRaster     raster,
    double[]         window,
    String           windowSpec,
    String           cellSpec,
    Blob[]           blobOut,
    JGeometry[]      geometryOut,
    double[]         resultOut,
    double[]         zoomValues,
    boolean          useNodata
                         ) throws Exception
  {
    // truncate the window to whole cell numbers and delegate
    long[] longWindow = null;
    if( window != null )
      longWindow = new long[]{(long) window[0], (long) window[1], (long) window[2], (long) window[3]};

    // The delegate always gets a four-element array, so its results can be read even when
    // resultOut is null.
    long[] longResult = new long[4];
    findCells(raster, longWindow, windowSpec, cellSpec, blobOut, geometryOut, longResult, zoomValues, useNodata);
    if( resultOut != null ) {
      resultOut[0] = longResult[0];
      resultOut[1] = longResult[1];
      resultOut[2] = longResult[2];
      resultOut[3] = longResult[3];
    }
  }

  /**
   * Returns the found cells as a temporary blob plus the OUT geometry and the four-value window.
   * blobOut and geometryOut need at least one element.
   */
  public void findCells(
    SdoGeoRaster     raster,
    long[]           window,
    String           windowSpec,
    String           cellSpec,
    Blob[]           blobOut,
    JGeometry[]      geometryOut,
    long[]           resultOut,
    double[]         zoomValues,
    boolean          useNodata
                         ) throws Exception
  {
    // Indexes: 1-3 are window, windowSpec and cellSpec, 4 the OUT geometry, 5-6 zoom and
    // useNodata, 7 the blob, 8-11 the window and 12 the message.
    String procStr =
    "declare\n" +
    "  gr sdo_georaster;\n" +
    "  lb  blob;\n" +
    "  oWin sdo_number_array;\n" +
    SdoGeorAggrPKG.getValidateProcStr()+
    "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection,raster,"gr",false,false)+
    "   dbms_lob.createtemporary(lb, true);\n" +
    "   sdo_geor_ra.findcells(gr,?,?,?,lb,?,oWin,?,?);\n" +
    "   ?:=lb;\n" +
    "   ?:=oWin(1);\n" +
    "   ?:=oWin(2);\n" +
    "   ?:=oWin(3);\n" +
    "   ?:=oWin(4);\n" +
      SdoGeorAggrPKG.getExceptionStmtStr() +        
    "end;";
    CallableStatement cstmt=m_connection.prepareCall(procStr);
    try {
      // set input parameters
      if(window!=null)
        cstmt.setArray(1, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", window));
      else
        cstmt.setNull(1, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");      
    
      if(windowSpec!=null)
        cstmt.setString(2, windowSpec);
      else
        cstmt.setNull(2, java.sql.Types.VARCHAR);

      if(cellSpec!=null)
        cstmt.setString(3, cellSpec);
      else
        cstmt.setNull(3, java.sql.Types.VARCHAR);

      // zoomValues uses index 5 because index 4 is the OUT geometry between the inputs.
      if(zoomValues!=null)
        cstmt.setArray(5, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", zoomValues));
      else
        cstmt.setNull(5, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");      

      if(useNodata)
        cstmt.setString(6, "True");
      else
        cstmt.setString(6, "False");      

      // register output parameters
      cstmt.registerOutParameter(4, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      // The blob and all four window values are registered even when resultOut is null, because
      // every placeholder must be bound.
      cstmt.registerOutParameter(7, OracleTypes.BLOB);
      cstmt.registerOutParameter(8, java.sql.Types.NUMERIC);
      cstmt.registerOutParameter(9, java.sql.Types.NUMERIC);
      cstmt.registerOutParameter(10, java.sql.Types.NUMERIC);
      cstmt.registerOutParameter(11, java.sql.Types.NUMERIC);
      cstmt.registerOutParameter(12, java.sql.Types.VARCHAR);

      cstmt.execute();

      String exceptionMessage = cstmt.getString(12);

      // check for exception message
      if (exceptionMessage != null &&
          !exceptionMessage.equals("null"))
        throw(new Exception(exceptionMessage));
        
      // get output parameter
      blobOut[0] = cstmt.getBlob(7);
      geometryOut[0] = JGeometry.
        loadJS(JGeoRaster.getOracleSTRUCTJS(cstmt.getObject(4)));
      if( resultOut != null ) {
        resultOut[0] = cstmt.getLong(8);
        resultOut[1] = cstmt.getLong(9);
        resultOut[2] = cstmt.getLong(10);
        resultOut[3] = cstmt.getLong(11);
      }
    }finally{
      cstmt.close();
    }
  }
  
  /**
   * Runs sdo_geor_ra.findcells on raster inside geometry and writes the result
   * into targetRaster.
   * 
   * @param raster
   *            SdoGeoRaster
   * @param cellSpec
   *            String
   * @param targetRaster
   *            SdoGeoRaster
   * @param useNodata
   *            boolean
   * @throws Exception
   *           Exception
   */
  public void findCells(
    SdoGeoRaster     raster,
    JGeometry        geometry,
    String           windowSpec,
    String           cellSpec,
    SdoGeoRaster     targetRaster,
    double[]         zoomValues,
    boolean          useNodata,
    String           mask,
    int              parallel
                         ) throws Exception
  {
    // As in the other overloads, only parallel > 1 adds the option; otherwise NULL is sent.
    String parallelStr = null;
    if( parallel > 1 )
      parallelStr = "parallel=" + parallel;

    // Indexes: 1 is the geometry, 2-3 windowSpec and cellSpec, 4 zoom, 5 useNodata, 6 mask, 7
    // parallel and 8 the message.
    String procStr =
    "declare\n" +
    "  gr sdo_georaster;\n" +
    "  gr1 sdo_georaster;\n" +
    SdoGeorAggrPKG.getValidateProcStr() +
    "begin\n" +
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,raster,"gr",false,false)+
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,targetRaster, "gr1", false, true)+
    "   sdo_geor_ra.findcells(gr,?,?,?,gr1,?,?,?,?);\n" +
    SdoGeorAggrPKG.getUpdateStmtStr(m_connection, targetRaster, "gr1") +
    SdoGeorAggrPKG.getExceptionStmtStr() +        
    "end;";
    CallableStatement cstmt=m_connection.prepareCall(procStr);
    try {
      // set input parameters
      if(geometry!=null)
        cstmt.setObject(1, JGeometry.storeJS(geometry, m_connection));
      else
        cstmt.setNull(1, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");      

      if(windowSpec!=null)
        cstmt.setString(2, windowSpec);
      else
        cstmt.setNull(2, java.sql.Types.VARCHAR);

      if(cellSpec!=null)
        cstmt.setString(3, cellSpec);
      else
        cstmt.setNull(3, java.sql.Types.VARCHAR);

      if(zoomValues!=null)
        cstmt.setArray(4, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", zoomValues));
      else
        cstmt.setNull(4, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");      
    
      if(useNodata)
        cstmt.setString(5, "True");
      else
        cstmt.setString(5, "False");      

      // mask is passed through as text, so its meaning is decided by the database procedure.
      if(mask!=null)
        cstmt.setString(6, mask);
      else
        cstmt.setNull(6, java.sql.Types.VARCHAR);      

      if(parallelStr!=null)
        cstmt.setString(7, parallelStr);
      else
        cstmt.setNull(7, java.sql.Types.VARCHAR);      

      // register output parameters
      cstmt.registerOutParameter(8, java.sql.Types.VARCHAR);

      cstmt.execute();

      String exceptionMessage = cstmt.getString(8);

      // check for exception message
      if (exceptionMessage != null &&
          !exceptionMessage.equals("null"))
        throw(new Exception(exceptionMessage));
    }finally{
      cstmt.close();
    }
  }

  /**
   * Delegates to the variant with a long[] result window, parsing mask as a boolean,
   * and copies that window into resultOut.
   * 
   * @param raster
   *            SdoGeoRaster
   * @param cellSpec
   *            String
   * @param blobOut
   *            Blob
   * @param geometryOut
   *            JGeometry
   * @param resultOut
   *            double[]
   * @param useNodata
   *            boolean
   * 
   * @throws Exception
   *           Exception
   */
  @Deprecated
  public void findCells(
    SdoGeoRaster raster,
    JGeometry        geometry,
    String           windowSpec,
    String           cellSpec,
    Blob[]           blobOut,
    JGeometry[]      geometryOut,
    double[]         resultOut,
    double[]         zoomValues,
    boolean          useNodata,
    String           mask
                         ) throws Exception
  {
    // Boolean.parseBoolean is true only for "true" in any letter case. "yes", "1" and null all
    // give false.
    long[] longResult = new long[4];
    findCells(raster, geometry, windowSpec, cellSpec, blobOut, geometryOut, longResult, zoomValues, useNodata, Boolean.parseBoolean(mask));
    if( resultOut != null ) {
      resultOut[0] = longResult[0];
      resultOut[1] = longResult[1];
      resultOut[2] = longResult[2];
      resultOut[3] = longResult[3];
    }
  }
  
}
