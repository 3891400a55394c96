package oracle.spatial.georaster.sql;

import java.sql.Blob;
import java.sql.CallableStatement;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.GeorSpatialReference;
import oracle.spatial.georaster.JGeoRaster;

/**
 * Runs georaster PL/SQL operations through callable statements, and holds the
 * nested types used to describe ground control points.
 */
public class SdoGeorPKG
{
  /**
   * Every method prepares its statement on this connection, so it must be non-null before any
   * method runs.
   */
  private OracleConnection m_connection;
  
  /**
   * Runs sdo_geor.decompressJP2 from geoRaster into decomGeoRaster and then updates the target.
   * Null arguments reach the procedure as SQL NULL. Throws with the database's error text when the
   * block reports one.
   */
  public void decompressJP2 (SdoGeoRaster geoRaster,
                             Integer        decompressRatio,
                             JGeometry      bbox,
                             String         resize,
                             String         arrayPackingHint,
                             SdoGeoRaster   decomGeoRaster) throws Exception
  {
    final String compressHint = "";
    
    // The source is loaded into gr and the target into gr1 before the call. The update for gr1
    // comes after the call, so it works on gr1 as the operation left it.
    String sStmt = 
        "declare\n"
      + "  gr sdo_georaster;\n"
      + "  gr1 sdo_georaster;\n"
      + SdoGeorAggrPKG.getValidateProcStr()
      + "begin\n"
      + SdoGeorAggrPKG.getValidateStmtStr(m_connection, geoRaster, "gr", false, false)
      + SdoGeorAggrPKG.getValidateStmtStr(m_connection, decomGeoRaster, "gr1", false, true)
      + compressHint
      + "   sdo_geor.decompressJP2(gr,?,?,?,?,gr1);\n"
      + SdoGeorAggrPKG.getUpdateStmtStr(m_connection, decomGeoRaster, "gr1")
      + SdoGeorAggrPKG.getExceptionStmtStr()
      + "end;";
    
    CallableStatement cStmt = null;
    try
    {
      cStmt = m_connection.prepareCall(sStmt);
      // setInt unboxes the Integer, so a null must go through setNull instead. Every optional
      // argument below follows this pattern, and a null argument always reaches the procedure as
      // SQL NULL.
      if (decompressRatio != null)
      {
        cStmt.setInt(1, decompressRatio);
      }
      else
      {
        cStmt.setNull(1, OracleTypes.INTEGER);
      }
      if (bbox != null)
      {
        cStmt.setObject(2, JGeometry.storeJS(bbox, m_connection));
      }
      else
      {
        // A null object-type parameter needs its SQL type name in setNull. The same holds below
        // for SDO_GEOR_SRS and SDO_NUMBER_ARRAY nulls.
        cStmt.setNull(2, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
      }
      if (resize != null)
      {
        cStmt.setString(3, resize);
      }
      else
      {
        cStmt.setNull(3, OracleTypes.VARCHAR);
      }
      if (arrayPackingHint != null)
      {
        cStmt.setString(4, arrayPackingHint);
      }
      else
      {
        cStmt.setNull(4, OracleTypes.VARCHAR);
      }
      // Index 5 is one past the four placeholders in the call text, so it binds to a placeholder
      // added by the appended helper statements. It must stay the last index, and adding a
      // parameter to the call moves it up by one.
      cStmt.registerOutParameter(5, OracleTypes.VARCHAR);
      cStmt.execute();
      // check it parameter values are ok
      String retStr = cStmt.getString(5);
      // The status comes back as SQL NULL or as the text "null" when the block succeeded; any
      // other text is the database error and becomes this exception's message. The statement is
      // closed before throwing, and the second close in finally has no effect, since closing an
      // already closed JDBC statement is a no-op.
      if ((retStr != null) && (!(retStr.equals("null"))))
      {
        cStmt.close();
        throw new Exception(retStr);
      }
      
      cStmt.close();
    }
    finally
    {
      if (cStmt != null)
        cStmt.close();
    }
  }

  /**
   * Runs sdo_geor.compressJP2 from geoRaster into comGeoRaster and then updates the target. A null
   * arrayPackingHint is sent as SQL NULL. Throws with the database's error text on failure.
   */
  public void compressJP2 (SdoGeoRaster   geoRaster,
                           String         arrayPackingHint,
                           SdoGeoRaster   comGeoRaster) throws Exception
  {
    final String compressHint = "";
    
    String sStmt = 
        "declare\n"
      + "  gr sdo_georaster;\n"
      + "  gr1 sdo_georaster;\n"
      + SdoGeorAggrPKG.getValidateProcStr()
      + "begin\n"      
      + SdoGeorAggrPKG.getValidateStmtStr(m_connection, geoRaster, "gr", false, false)
      + SdoGeorAggrPKG.getValidateStmtStr(m_connection, comGeoRaster, "gr1", false, true)
      + compressHint
      + "   sdo_geor.compressJP2(gr,?,gr1);\n"
      + SdoGeorAggrPKG.getUpdateStmtStr(m_connection, comGeoRaster, "gr1")
      + SdoGeorAggrPKG.getExceptionStmtStr()
      + "end;";
    
    CallableStatement cStmt = null;
    try
    {      
      cStmt = m_connection.prepareCall(sStmt);      
      // Item 1
      if (arrayPackingHint != null)
      {
        cStmt.setString(1, arrayPackingHint);
      }
      else
      {
        cStmt.setNull(1, OracleTypes.VARCHAR);
      }
      cStmt.registerOutParameter(2, OracleTypes.VARCHAR);      
      cStmt.execute();
      // check it parameter values are ok
      String retStr = cStmt.getString(2);
      if ((retStr != null) && (!(retStr.equals("null"))))
      {
        cStmt.close();
        throw new Exception(retStr);
      }
      cStmt.close();
    }
    finally
    {
      if (cStmt != null)
        cStmt.close();
    }
  }

  /**
   * Returns the value of sdo_geor.generateAreaWeightedMean for the given polygon and band. A null
   * polygon or band is sent as SQL NULL.
   */
  public double generateAreaWeightedMean (SdoGeoRaster geoRaster,
      JGeometry polygon,
      Integer band,
      boolean srcBandAvailOnly) throws Exception
  {
    final String compressHint = "";

    String sStmt = "declare\n"
      + "  gr sdo_georaster;\n"
      + SdoGeorAggrPKG.getValidateProcStr()
      + "begin\n"      
      + SdoGeorAggrPKG.getValidateStmtStr(m_connection, geoRaster, "gr", false, false)
      + "   ?:=sdo_geor.generateAreaWeightedMean(gr,?,?,?);\n"
      + SdoGeorAggrPKG.getExceptionStmtStr()
      + "end;";
    CallableStatement cStmt = null;
    try
    {
      cStmt = m_connection.prepareCall(sStmt);
      // Index 1 is the function result on the left of :=, so the inputs start at 2 and the status
      // moves to 5.
      cStmt.registerOutParameter(1, OracleTypes.DOUBLE);
      if (polygon != null)
      {
        cStmt.setObject(2, JGeometry.storeJS(polygon, m_connection));
      }
      else
      {
        cStmt.setNull(2, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
      }
      if (band != null)
      {
        cStmt.setInt(3, band);
      }
      else
      {
        cStmt.setNull(3, OracleTypes.INTEGER);
      }
      // The flag is sent as the text true or false, not as a SQL boolean.
      if (srcBandAvailOnly)
        cStmt.setString(4, "true");
      else
        cStmt.setString(4, "false");
      cStmt.registerOutParameter(5, OracleTypes.VARCHAR);
      cStmt.execute();
      // check it parameter values are ok
      String retStr = cStmt.getString(5);
      if ((retStr != null) && (!(retStr.equals("null"))))
      {
        cStmt.close();
        throw new Exception(retStr);
      }
      // getDouble returns 0 for SQL NULL, so a null mean and a mean of zero look the same to the
      // caller. It is read only after the status check, so a failed call never returns a value.
      double meanValue = cStmt.getDouble(1);
      cStmt.close();
      return  meanValue;
    }
    finally
    {
      if (cStmt != null)
        cStmt.close();
    }
  }

  /**
   * Runs sdo_geor.warp from geoRaster into warpedGeoRaster and then updates the target. Null
   * arguments are sent as SQL NULL, and parallelDegree becomes a "parallel=N" hint only above 1.
   */
  public void warp(SdoGeoRaster geoRaster, 
      Integer band,
      GeorSpatialReference destination, 
      JGeometry resampledWindow,
      double[] geoTransformMatrix,
      String resize,
      String interpolation,
      String transformOption,
      String tieStrategy,
      SdoGeoRaster warpedGeoRaster,
      double[] arrayWarpGCPs,
      int parallelDegree) throws Exception
  {
    String parallel = null;
    // Only a degree above 1 produces a hint. For example, 4 gives "parallel=4", while 0, 1 or a
    // negative degree bind SQL NULL and leave the degree to the database.
    if (parallelDegree > 1)
      parallel = "parallel=" + parallelDegree;
    final String compressHint = "";
    
    String sStmt = 
        "declare\n"
      + "  gr sdo_georaster;\n"
      + "  gr1 sdo_georaster;\n"
      + SdoGeorAggrPKG.getValidateProcStr()
      + "begin\n"      
      + SdoGeorAggrPKG.getValidateStmtStr(m_connection, geoRaster, "gr", false, false)
      + SdoGeorAggrPKG.getValidateStmtStr(m_connection, warpedGeoRaster, "gr1", false, true)
      + compressHint
      + "   sdo_geor.warp(gr,?,?,?,?,?,?,?,?,gr1,?,?);\n"
      + SdoGeorAggrPKG.getUpdateStmtStr(m_connection, warpedGeoRaster, "gr1")
      + SdoGeorAggrPKG.getExceptionStmtStr()
      + "end;";
 
     CallableStatement cStmt = null;
    try
    {
      cStmt = m_connection.prepareCall(sStmt);
      if (band != null)
      {
        cStmt.setInt(1, band);
      }
      else
      {
        cStmt.setNull(1, OracleTypes.DECIMAL);
      }
      if (destination != null)
      {
        cStmt.setObject(2, destination.toSTRUCT(m_connection));
      }
      else
      {
        cStmt.setNull(2, OracleTypes.STRUCT, "MDSYS.SDO_GEOR_SRS");
      }
      if (resampledWindow != null)
      {
        cStmt.setObject(3, JGeometry.storeJS(resampledWindow, m_connection));
      }
      else
      {
        cStmt.setNull(3, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
      }
      if (geoTransformMatrix != null)
      {
        // Elements go into SDO_NUMBER_ARRAY in the given order. An empty Java array binds an empty
        // collection, not NULL.
        cStmt.setArray(4, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", (double[])geoTransformMatrix));
      }
      else
      {
        cStmt.setNull(4, OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
      }
      if (resize != null)
      {
        cStmt.setString(5, resize);
      }
      else
      {
        cStmt.setNull(5, OracleTypes.VARCHAR);
      }
      if (interpolation != null)
      {       
        cStmt.setString(6, interpolation);        
      }
      else
      {
        cStmt.setNull(6, OracleTypes.VARCHAR);
      }
      if (transformOption != null)
      {
        cStmt.setString(7, transformOption);
      }
      else
      {
        cStmt.setNull(7, OracleTypes.VARCHAR);
      }
      if (tieStrategy != null)
      {
        cStmt.setString(8, tieStrategy);
      }
      else
      {
        cStmt.setNull(8, OracleTypes.VARCHAR);
      }
      if (arrayWarpGCPs != null)
      {
        cStmt.setArray(9, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", (double[])arrayWarpGCPs));
      }
      else
      {
        cStmt.setNull(9, OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
      }
      if (parallel != null)
      {
        cStmt.setString(10, parallel);        
      }
      else
      {
        cStmt.setNull(10, OracleTypes.VARCHAR);
      }
      cStmt.registerOutParameter(11, OracleTypes.VARCHAR);
      cStmt.execute();
      // check it parameter values are ok
      String retStr = cStmt.getString(11);
      if ((retStr != null) && (!(retStr.equals("null"))))
      {
        cStmt.close();
        throw new Exception(retStr);
      }
      cStmt.close();
    }
    finally
    {
      if (cStmt != null)
        cStmt.close();
    }
  }

  /**
   * Warps into a temporary blob instead of a stored raster. Results come back through the
   * one-element arrays memoryOut and batchOut and, when given, the four-slot upperLeftCoordinates.
   */
  public void warp( SdoGeoRaster geoRaster,
                    Integer band,
                    GeorSpatialReference target,
                    JGeometry bbox,
                    double[] warpGCPs,
                    String ffMethod,
                    String resamplingParam,
                    String order,
                    String tieStrategy,
                    Blob[] memoryOut,
                    JGeometry[] batchOut,
                    long[] upperLeftCoordinates,
                    double[] residualImageTransform) throws Exception {
    String sStmt =
        "declare\n"
      + "  gr sdo_georaster;\n"  
      + "  lb blob;\n"  
      + "  oWin sdo_number_array;\n"
      + SdoGeorAggrPKG.getValidateProcStr()
      + "begin\n"   
      + "  dbms_lob.createtemporary(lb,true);\n"  
      + SdoGeorAggrPKG.getValidateStmtStr(m_connection, geoRaster, "gr", false, false)
      + "  sdo_geor.warp(gr, ?, ?, ?, ?, ?, ?, ?, ?, lb, ?, ?, ?);\n"  
      + "  ? := lb;\n"  
      + "  ? := oWin(1);\n"  
      + "  ? := oWin(2);\n"  
      + "  ? := oWin(3);\n"  
      + "  ? := oWin(4);\n"  
      + SdoGeorAggrPKG.getExceptionStmtStr()
      + "end;";  
    CallableStatement cStmt = null;  
    try 
    {  
      cStmt = m_connection.prepareCall(sStmt);  
      if (band != null)  
      {  
        cStmt.setInt(1, band);  
      }  
      else  
      {  
        cStmt.setNull(1, OracleTypes.DECIMAL);  
      }  
      if (target != null)  
      {  
        cStmt.setObject(2, target.toSTRUCT(m_connection));
      }
      else
      {
        cStmt.setNull(2, OracleTypes.STRUCT, "MDSYS.SDO_GEOR_SRS");
      }
      if (bbox != null)
      {
        cStmt.setObject(3, JGeometry.storeJS(bbox, m_connection));
      }
      else
      {
        cStmt.setNull(3, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
      }
      if (warpGCPs != null)
      {
        cStmt.setArray(4, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", (double[])warpGCPs));
      }
      else
      {
        cStmt.setNull(4, OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
      } 
      if (ffMethod != null)
      {
        cStmt.setString(5, ffMethod);
      }
      else
      {
        cStmt.setNull(5, OracleTypes.VARCHAR);
      }
      if (resamplingParam != null)
      {
        cStmt.setString(6, resamplingParam);
      }
      else
      {
        cStmt.setNull(6, OracleTypes.VARCHAR);
      }
      if (order != null)
      {
        cStmt.setString(7, order);
      }
      else
      {
        cStmt.setNull(7, OracleTypes.VARCHAR);
      }
      if (tieStrategy != null)
      {
        cStmt.setString(8, tieStrategy);
      }
      else
      {
        cStmt.setNull(8, OracleTypes.VARCHAR);
      }
      cStmt.registerOutParameter(9, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
      if (residualImageTransform != null)
      {
        cStmt.setArray(10, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", (double[])residualImageTransform));
      }
      else
      {
        cStmt.setNull(10, OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
      }
       
      cStmt.registerOutParameter(11, OracleTypes.BLOB);
      cStmt.registerOutParameter(12, OracleTypes.NUMBER);
      cStmt.registerOutParameter(13, OracleTypes.NUMBER);
      cStmt.registerOutParameter(14, OracleTypes.NUMBER);
      cStmt.registerOutParameter(15, OracleTypes.NUMBER);
      cStmt.registerOutParameter(16, OracleTypes.VARCHAR);
      cStmt.registerOutParameter(17, OracleTypes.VARCHAR);  
       
      cStmt.execute();  
      // check it parameter values are ok  
      String retStr = cStmt.getString(17);  
      if ((retStr != null) && (!(retStr.equals("null"))))  
      {  
        cStmt.close(); 
        throw new Exception(retStr);  
      }  
      // Same contract as the other in-memory variant: batchOut and memoryOut need a first slot,
      // and a non-null upperLeftCoordinates needs four. They are written only after the status
      // check passes.
      batchOut[0] = 
        JGeometry.loadJS(
          JGeoRaster.getOracleSTRUCTJS(cStmt.getObject(9)));
      memoryOut[0] = cStmt.getBlob(11);
      if (upperLeftCoordinates != null)
      {
        upperLeftCoordinates[0] = cStmt.getLong(12);  
        upperLeftCoordinates[1] = cStmt.getLong(13);  
        upperLeftCoordinates[2] = cStmt.getLong(14);  
        upperLeftCoordinates[3] = cStmt.getLong(15);
      }
      cStmt.close(); 
    }  
    finally  
    { 
      if (cStmt != null)
        cStmt.close();
    }         
  }

  /**
   * Builds a bitmap pyramid from sourceGeoRaster with auxGeoRaster into targetGeoRaster, then
   * updates the target. Null mask and background values are sent as SQL NULL.
   */
  public void generateBitmapPyramid( SdoGeoRaster sourceGeoRaster,
                                     SdoGeoRaster auxGeoRaster,
                                     SdoGeoRaster targetGeoRaster,
                                     String mask,
                                     double[] BgValues,
                                     int parallelDegree) throws Exception 
  {
    // Same rule as in warp: a degree of 1 or less sends NULL instead of a parallel hint.
    String parallel = null;
    if (parallelDegree > 1)
      parallel = "parallel=" + parallelDegree;
    final String compressHint = "";
    String sStmt =
        "declare\n"
      + "  gr sdo_georaster;\n"  
      + "  gr1 sdo_georaster;\n"
      + "  gr0 sdo_georaster;\n"  
      + SdoGeorAggrPKG.getValidateProcStr()
      + "begin\n"   
      + SdoGeorAggrPKG.getValidateStmtStr(m_connection, sourceGeoRaster, "gr", false, false)
      + SdoGeorAggrPKG.getValidateStmtStr(m_connection, auxGeoRaster, "gr0", false, true)
      + SdoGeorAggrPKG.getValidateStmtStr(m_connection, targetGeoRaster, "gr1", false, true)
      + compressHint
      + "   sdo_geor.generateBitmapPyramid(gr,gr0,gr1,?,?,?);\n"
      + SdoGeorAggrPKG.getUpdateStmtStr(m_connection, targetGeoRaster, "gr1")
      + SdoGeorAggrPKG.getExceptionStmtStr()
      + "end;";
    CallableStatement cStmt = null;
    try 
    {  
      cStmt = m_connection.prepareCall(sStmt);
      if (mask != null)
      {
        cStmt.setString(1, mask);
      }
      else
      {
        cStmt.setNull(1, OracleTypes.VARCHAR);
      }
      if (BgValues != null)
      {
        cStmt.setArray(2, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", (double[])BgValues));       
      }
      else
      {
        cStmt.setNull(2, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      }
      if (parallel != null)
      {
        cStmt.setString(3, parallel);
      }
      else
      {
        cStmt.setNull(3, OracleTypes.VARCHAR);
      }
      cStmt.registerOutParameter(4, OracleTypes.VARCHAR);
      cStmt.execute();       
      // check it parameter values are ok       
      String retStr = cStmt.getString(4);       
      if ((retStr != null) && (!(retStr.equals("null"))))      
      {        
        cStmt.close();  
        throw new Exception(retStr);       
      }
      cStmt.close();
    }
    finally
    {
      if (cStmt != null)
        cStmt.close();
    }
    
  }

  /**
   * Runs sdo_geor.affineTransform from sourceGeoRaster into targetGeoRaster and then updates the
   * target. Each null argument is sent as SQL NULL.
   */
  public void affineTransform( SdoGeoRaster sourceGeoRaster,
                               double[] parameterA,
                               double[] parameterB,
                               double[] parameterC,
                               Double parameterK,
                               double[] backgroundValues,
                               Integer sampleLineFactor,
                               String interpolationMode,
                               SdoGeoRaster targetGeoRaster,
                               double[] coloredMaskRGB,
                               int parallelDegree) throws Exception
  {
    // Same rule as in warp: a degree of 1 or less sends NULL instead of a parallel hint.
    String parallel = null;
    if (parallelDegree > 1)
      parallel = "parallel=" + parallelDegree;    
    String sStmt =
        "declare\n"
      + "  gr1 sdo_georaster;\n"  
      + "  gr2 sdo_georaster;\n"  
      + SdoGeorAggrPKG.getValidateProcStr()
      + "begin\n"   
      + SdoGeorAggrPKG.getValidateStmtStr(m_connection, sourceGeoRaster, "gr1", false, false)
      + SdoGeorAggrPKG.getValidateStmtStr(m_connection, targetGeoRaster, "gr2", false, true)
      + "   sdo_geor.affineTransform(gr1, ?, ?, ?, ?, ?, ?, ?, gr2, ?, ?);\n"
      + SdoGeorAggrPKG.getUpdateStmtStr(m_connection, targetGeoRaster, "gr2")
      + SdoGeorAggrPKG.getExceptionStmtStr()
      + "end;";
    CallableStatement cStmt = null;
    try
      {  
        cStmt = m_connection.prepareCall(sStmt);
        if (parameterA != null)
        {
          cStmt.setArray(1, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", (double[])parameterA));       
        }
        else
        {
          cStmt.setNull(1, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
        }
        if (parameterB != null)
        {
          cStmt.setArray(2, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", (double[])parameterB));       
        }
        else
        {
          cStmt.setNull(2, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
        }
        if (parameterC != null)
        {
          cStmt.setArray(3, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", (double[])parameterC));
        }
        else
        {
          cStmt.setNull(3, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
        }
        // parameterK is unboxed by setDouble, so a null goes through setNull as a BINARY_DOUBLE.
        if (parameterK != null)
        {
          cStmt.setDouble(4, parameterK);
        }
        else
        {
          cStmt.setNull(4, OracleTypes.BINARY_DOUBLE);
        }
        if (backgroundValues != null)
        {
          cStmt.setArray(5, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", (double[])backgroundValues));
        }
        else
        {
          cStmt.setNull(5, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
        }
        if (sampleLineFactor != null)
          cStmt.setInt(6, sampleLineFactor);
        else
        {
          cStmt.setNull(6, OracleTypes.INTEGER);
        }
        if (interpolationMode != null)
        {
          cStmt.setString(7, interpolationMode);
        }
        else
        {
          cStmt.setNull(7, OracleTypes.VARCHAR);
        }
        if (coloredMaskRGB != null)
        {
          cStmt.setArray(8, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", (double[])coloredMaskRGB));
        }
        else
        {
          cStmt.setNull(8, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
        }
        if (parallel != null)
        {
          cStmt.setString(9, parallel);
        }
        else
        {
          cStmt.setNull(9, OracleTypes.VARCHAR);
        }
        cStmt.registerOutParameter(10, OracleTypes.VARCHAR);
        cStmt.execute();       
        // check it parameter values are ok       
        String retStr = cStmt.getString(10);       
        if ((retStr != null) && (!(retStr.equals("null"))))      
        {        
          cStmt.close();  
          throw new Exception(retStr);       
        }
        cStmt.close();
      }
    finally
    {
      if (cStmt != null)
        cStmt.close();
    }
    
  }

  /**
   * In-memory affineTransform: the result goes into a temporary blob returned through memoryOut.
   * The window geometry is returned through batchOut, and the four window values go into
   * upperLeftCoordinates when it is given.
   */
  public void affineTransform( SdoGeoRaster sourceGeoRaster,
                               double[] parameterA,
                               double[] parameterB,
                               double[] parameterC,
                               Double parameterK,
                               double[] backgroundValues,
                               Integer sampleLineFactor,
                               String interpolationMode,
                               Blob[] memoryOut,
                               JGeometry[] batchOut,
                               long[] upperLeftCoordinates,
                               double[] residualImageTransform) throws Exception
  {
    String sStmt =
        "declare\n"
      + "  gr1 sdo_georaster;\n"  
      + "  lb blob;\n"  
      + "  oWin sdo_number_array;\n"  
      + SdoGeorAggrPKG.getValidateProcStr()
      + "begin\n"   
      + "  dbms_lob.createtemporary(lb,true);\n"  
      + SdoGeorAggrPKG.getValidateStmtStr(m_connection, sourceGeoRaster, "gr1", false, false)
      + "  sdo_geor.affineTransform(gr1, "
      + "?, ?, ?, ?, ?, ?, ?, lb, ?, oWin, ?);\n"  
      + "  ? := lb;\n"  
      + "  ? := oWin(1);\n"  
      + "  ? := oWin(2);\n"  
      + "  ? := oWin(3);\n"  
      + "  ? := oWin(4);\n"
      + SdoGeorAggrPKG.getExceptionStmtStr()
      + "end;";  
    CallableStatement cStmt = null;  
    try  
      {  
        cStmt = m_connection.prepareCall(sStmt);
        if (parameterA != null)
        {
          cStmt.setArray(1, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", (double[])parameterA));
        }
        else
        {
          cStmt.setNull(1, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
        }
        if (parameterB != null)
        {
          cStmt.setArray(2, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", (double[])parameterB));
        }
        else
        {
          cStmt.setNull(2, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
        }
        if (parameterC != null)
        {
          cStmt.setArray(3,  m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", (double[])parameterC));
        }
        else
        {
          cStmt.setNull(3,  OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
        }
        if (parameterK != null)
        {
          cStmt.setDouble(4, parameterK);
        }
        else
        {
          cStmt.setNull(4, OracleTypes.BINARY_DOUBLE);
        }
        if (backgroundValues != null)
        {
          cStmt.setArray(5, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", (double[])backgroundValues));
        }
        else
        {
          cStmt.setNull(5, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
        }
        if (sampleLineFactor != null)
        {
          cStmt.setInt(6, sampleLineFactor);
        }
        else
        {
          cStmt.setNull(6,OracleTypes.INTEGER);
        }
        if (interpolationMode != null)
        {
          cStmt.setString(7, interpolationMode);
        }
        else
        {
          cStmt.setNull(7, OracleTypes.VARCHAR);
        }
        // Out parameters are registered among the inputs in placeholder order. Index 8 must stay
        // between the interpolation mode and the residual transform.
        cStmt.registerOutParameter(8, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
        if (residualImageTransform != null)
        {
          cStmt.setArray(9, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", (double[])residualImageTransform));
        }
        else
        {
          cStmt.setNull(9, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
        }
        
        
        cStmt.registerOutParameter(10, OracleTypes.BLOB);
        cStmt.registerOutParameter(11, OracleTypes.NUMBER);
        cStmt.registerOutParameter(12, OracleTypes.NUMBER);
        cStmt.registerOutParameter(13, OracleTypes.NUMBER);
        cStmt.registerOutParameter(14, OracleTypes.NUMBER);
        cStmt.registerOutParameter(15, OracleTypes.VARCHAR);  
        cStmt.execute();  
        // check it parameter values are ok  
        String retStr = cStmt.getString(15);  
        if ((retStr != null) && (!(retStr.equals("null"))))  
        {  
          cStmt.close();  
          throw new Exception(retStr);
        }  
        // batchOut and memoryOut must each be non-null with at least one slot. They are filled
        // only after a clean status, so an unsuitable array fails here after the database work has
        // already run. upperLeftCoordinates is optional, but when given it needs at least four
        // slots.
        batchOut[0]= JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(cStmt.getObject(8)));
        memoryOut[0] = cStmt.getBlob(10);
        if (upperLeftCoordinates != null)
        {
          // getLong yields 0 for SQL NULL, so a missing window entry reads as coordinate 0.
          upperLeftCoordinates[0] = cStmt.getLong(11);  
          upperLeftCoordinates[1] = cStmt.getLong(12);
          upperLeftCoordinates[2] = cStmt.getLong(13);
          upperLeftCoordinates[3] = cStmt.getLong(14);
        }
        cStmt.close();
      }  
    finally  
      {  
        if (cStmt != null)
          cStmt.close();
      }        
    
  }

  @Deprecated
  @SuppressWarnings("unused")
  private String getGCPString (SdoGeorGCP[] gcps)
  {
    String stmtStr = "null";
    if (gcps != null && gcps.length > 0)
    {
      stmtStr = "SDO_GEOR_GCP_COLLECTION(";
      for (int i=0; i<gcps.length; i++)
      {
        stmtStr += "SDO_GEOR_GCP(";
        // single quotes are doubled so the values stay inside their SQL literals
        stmtStr += "'" + (gcps[i].pointID == null ? "null" : gcps[i].pointID.replace("'", "''")) + "',";
        stmtStr += "'" + (gcps[i].description == null ? "" : gcps[i].description.replace("'", "''")) + "',";
        stmtStr += gcps[i].pointType + ",";
        stmtStr += gcps[i].cellDimension + ",";
        if (gcps[i].cellCoordinates != null && gcps[i].cellCoordinates.length > 0)
        {
          stmtStr += "SDO_NUMBER_ARRAY(";
          for (int j=0; j<gcps[i].cellCoordinates.length; j++)
          {
            stmtStr += gcps[i].cellCoordinates[j];
            if (j < gcps[i].cellCoordinates.length - 1)
              stmtStr += ",";
          }
          stmtStr += ")";
        }
        else
        {
          stmtStr += "null";    
        }
        stmtStr += ",";
        stmtStr += gcps[i].modelDimension + ",";
        if (gcps[i].modelCoordinates != null && gcps[i].modelCoordinates.length > 0)
        {
          stmtStr += "SDO_NUMBER_ARRAY(";
          for (int j=0; j<gcps[i].modelCoordinates.length; j++)
          {
            stmtStr += gcps[i].modelCoordinates[j];
            if (j < gcps[i].modelCoordinates.length - 1) 
              stmtStr += ",";
          }
          stmtStr += ")";
        }
        else
        {
          stmtStr += "null";    
        }
        stmtStr += ",";
        if (gcps[i].accuracy != null && gcps[i].accuracy.length > 0)
        {
          stmtStr += "SDO_NUMBER_ARRAY(";
          for (int j=0; j<gcps[i].accuracy.length; j++)
          {
            stmtStr += gcps[i].accuracy[j];
            if (j < gcps[i].accuracy.length - 1)
              stmtStr += ",";
          }
          stmtStr += ")";
        }
        else
        {
          stmtStr += "null";    
        }
        stmtStr += ",";
        stmtStr += gcps[i].status + ")"; 
        if (i < gcps.length - 1)
          stmtStr += ",";
      }
      stmtStr += ")";
    }
    return stmtStr;
  }

  /**
   * A non-static inner class, like SdoGeorGCP. Nothing in this class keeps numberGCP equal to
   * gcps.length.
   */
  @Deprecated
  public class SdoGeorGCPRefType
  {
    public String FFMethodType;
    public int numberGCP;
    public SdoGeorGCP[] gcps;
    public double[] solutionAccuracy;  
  }

  /**
   * A non-static inner class, so each instance needs an enclosing SdoGeorPKG instance.
   */
  @Deprecated
  public class SdoGeorGCP
  {
    public String pointID;
    public String description;
    public int pointType;
    public int cellDimension;
    public double[] cellCoordinates;
    public int modelDimension;
    public double[] modelCoordinates;
    public double[] accuracy;
    public int status;
  }

}
