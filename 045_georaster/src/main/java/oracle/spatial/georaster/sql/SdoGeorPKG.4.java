package oracle.spatial.georaster.sql;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Types;

import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.JGeoRaster;

/**
 * This class is used to execute a subset of methods of the SDO_GEOR package.
 */
public class SdoGeorPKG
{

  /**
   * Every statement is prepared on this connection, and every SDO_NUMBER_ARRAY and geometry bound
   * here is created with it.
   */
  private OracleConnection m_connection;

  /**
   * Subset a georaster object per grid ranges and/or bands into a target
   * georaster object.
   *
   * @param dstGeoraster SdoGeoRaster object read as the source of the subset
   * @param srcGeoraster SdoGeoRaster object that receives and stores the result
   *
   * @exception Exception exception thrown
   */
  public void subset(
    SdoGeoRaster dstGeoraster,
    int destDpi,
    double[] dstRasterSubset,
    String bandSubset,
    String options,
    SdoGeoRaster srcGeoraster,
    double[] srcRasterSubset
  )
    throws Exception
  {
    // gr is built from dstGeoraster and gr1 from srcGeoraster, and these names must match the ones
    // passed to the validate and update helpers. Only srcGeoraster gets an update statement, so
    // gr1 is the object written back after sdo_geor.subset, while gr is only read.
    String stmt = "declare\n" +
                  "  gr sdo_georaster;\n" +
                  "  gr1 sdo_georaster;\n" +
                  SdoGeorAggrPKG.getValidateProcStr() +
                  "begin\n" +
                  SdoGeorAggrPKG.getValidateStmtStr(m_connection, dstGeoraster, "gr", false, false) +
                  SdoGeorAggrPKG.getValidateStmtStr(m_connection, srcGeoraster, "gr1", false, true) +
                  "   sdo_geor.subset(" +
                      "gr," +
                      "?," + // destDpi
                      "?," + // dstRasterSubset
                      "?," + // bandSubset
                      "?," + // options
                      "gr1," +
                      "?" +  // srcRasterSubset
                  ");\n" +
                  SdoGeorAggrPKG.getUpdateStmtStr(m_connection, srcGeoraster, "gr1") +
                  SdoGeorAggrPKG.getExceptionStmtStr() +
                  "end;";
    // The five "?" in the call are bound as indexes 1 to 5 in the order they appear, and the error
    // out parameter takes index 6. Adding or removing a placeholder in the call shifts that index.
    try (CallableStatement cs = m_connection.prepareCall(stmt))
    {
      // destDpi goes to index 1 as the first placeholder after gr in the call.
      cs.setInt(1, destDpi);

      // A null subset array is sent as a typed SDO_NUMBER_ARRAY NULL rather than an empty array.
      if ( dstRasterSubset != null )
      {
        // The type name must name the SQL collection expected for this argument. The null branch
        // uses the same name so the driver can bind a typed NULL.
        Array array =
          m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", dstRasterSubset);
        cs.setArray(2, array);
      }
      else
        cs.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      // Null strings are sent as VARCHAR NULL, never as empty text.
      if ( bandSubset != null )
        cs.setString(3, bandSubset);
      else
        cs.setNull(3, Types.VARCHAR);

      if ( options != null )
        cs.setString(4, options);
      else
        cs.setNull(4, Types.VARCHAR);

      if ( srcRasterSubset != null )
      {
        Array array =
          m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", srcRasterSubset);
        cs.setArray(5, array);
      }
      else
        cs.setNull(5, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      // ret value is error message string. null means no error
      cs.registerOutParameter(6, Types.VARCHAR);
      cs.execute();

      String err = cs.getString(6);

      // Both a Java null and the literal text "null" count as success. Any other text in the error
      // out parameter is thrown as a plain Exception that carries that text.
      if ( (err != null) && (!err.equals("null")) )
      {
        // try-with-resources closes the statement again on exit. Under JDBC, closing an already
        // closed statement has no effect.
        cs.close();
        throw new Exception(err);
      }

      cs.close();
    }
  }


  /**
   * Georeference a georaster object.
   *
   * @param dstGeoraster SdoGeoRaster object to be georeferenced and updated
   *
   * @exception Exception exception thrown
   */
  public void georeference(
    SdoGeoRaster dstGeoraster,
    int tiePointX,
    int tiePointY,
    double[] scale, double[] tiePoint
  )
    throws Exception
  {
    // One object is validated, changed by sdo_geor.georeference and written back by the update
    // step. Both ints and both arrays take indexes 1 to 4, and the error text takes 5.
    String stmt = "declare\n" +
                  "  gr sdo_georaster;\n" +
                  SdoGeorAggrPKG.getValidateProcStr() +
                  "begin\n" +
                  SdoGeorAggrPKG.getValidateStmtStr(m_connection, dstGeoraster, "gr", false, true) +
                  "   sdo_geor.georeference(" +
                      "gr," +
                      "?," + // tiePointX
                      "?," + // tiePointY
                      "?," + // scale
                      "?" +  // tiePoint
                  ");\n" +
                  SdoGeorAggrPKG.getUpdateStmtStr(m_connection, dstGeoraster, "gr") +
                  SdoGeorAggrPKG.getExceptionStmtStr() +
                  "end;";
    try (CallableStatement cs = m_connection.prepareCall(stmt))
    {
      cs.setInt(1, tiePointX);
      cs.setInt(2, tiePointY);

      // A null scale or tiePoint array is sent as a typed SDO_NUMBER_ARRAY NULL.
      if ( scale != null )
      {
        Array array =
          m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", scale);
        cs.setArray(3, array);
      }
      else
        cs.setNull(3, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if ( tiePoint != null )
      {
        Array array =
          m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", tiePoint);
        cs.setArray(4, array);
      }
      else
        cs.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      // ret value is error message string. null means no error
      cs.registerOutParameter(5, Types.VARCHAR);
      cs.execute();

      String err = cs.getString(5);

      if ( (err != null) && (!err.equals("null")) )
      {
        cs.close();
        throw new Exception(err);
      }

      cs.close();
    }
  }


  /**
   * Get the bitmap mask of a georaster object into another georaster object.
   *
   * @param srcGeoraster SdoGeoRaster object holding the bitmap mask
   * @param bandNumber band number passed to sdo_geor.getBitmapMask
   * @param maskLayerId layer id string, or null
   * @param dstGeoraster SdoGeoRaster object that receives the bitmap mask
   *
   * @exception Exception exception thrown
   */
  public void getBitmapMask(
    SdoGeoRaster srcGeoraster,
    int bandNumber,
    String maskLayerId,
    SdoGeoRaster dstGeoraster
  )
    throws Exception
  {
    // gr, from srcGeoraster, is only read. gr1, from dstGeoraster, receives the mask and is the
    // object written back by the update step.
    String stmt = "declare\n" +
                  "  gr sdo_georaster;\n" +
                  "  gr1 sdo_georaster;\n" +
                  SdoGeorAggrPKG.getValidateProcStr() +
                  "begin\n" +
                  SdoGeorAggrPKG.getValidateStmtStr(m_connection, srcGeoraster, "gr", false, false) +
                  SdoGeorAggrPKG.getValidateStmtStr(m_connection, dstGeoraster, "gr1", false, true) +
                  "   sdo_geor.getBitmapMask(" +
                      "gr," +
                      "?," + // bandNumber
                      "?," + // maskLayerId
                      "gr1" +
                  ");\n" +
                  SdoGeorAggrPKG.getUpdateStmtStr(m_connection, dstGeoraster, "gr1") +
                  SdoGeorAggrPKG.getExceptionStmtStr() +
                  "end;";
    try (CallableStatement cs = m_connection.prepareCall(stmt))
    {
      // bandNumber and maskLayerId take indexes 1 and 2, and the error text takes 3.
      cs.setInt(1, bandNumber);

      if ( maskLayerId != null )
        cs.setString(2, maskLayerId);
      else
        cs.setNull(2, Types.VARCHAR);

      // error message string. null means no error
      cs.registerOutParameter(3, Types.VARCHAR);
      cs.execute();

      String err = cs.getString(3);

      if ( (err != null) && (!err.equals("null")) )
      {
        cs.close();
        throw new Exception(err);
      }

      cs.close();
    }
  }


  /**
   * Set a bitmap mask, taken from another georaster object, into a georaster
   * object.
   *
   * @param dstGeoraster SdoGeoRaster object that receives the bitmap mask
   * @param layerId layer id passed to sdo_geor.setBitmapMask
   * @param srcGeoraster SdoGeoRaster object holding the bitmap mask
   * @param precedence optional value, or null
   *
   * @exception Exception exception thrown
   */
  public void setBitmapMask(
    SdoGeoRaster dstGeoraster,
    int layerId,
    SdoGeoRaster srcGeoraster,
    Integer precedence
  )
    throws Exception
  {
    // gr is built from srcGeoraster and gr1 from dstGeoraster. The call passes gr1 first, so
    // dstGeoraster receives the mask, and it is the only object written back.
    String stmt = "declare\n" +
                  "  gr sdo_georaster;\n" +
                  "  gr1 sdo_georaster;\n" +
                  SdoGeorAggrPKG.getValidateProcStr() +
                  "begin\n" +
                  SdoGeorAggrPKG.getValidateStmtStr(m_connection, srcGeoraster, "gr", false, false) +
                  SdoGeorAggrPKG.getValidateStmtStr(m_connection, dstGeoraster, "gr1", false, true) +
                  "   sdo_geor.setBitmapMask(" +
                      "gr1," +
                      "?," + // layerId
                      "gr," +
                      "?"  + // precedence
                  ");\n" +
                  SdoGeorAggrPKG.getUpdateStmtStr(m_connection, dstGeoraster, "gr1") +
                  SdoGeorAggrPKG.getExceptionStmtStr() +
                  "end;";
    try (CallableStatement cs = m_connection.prepareCall(stmt))
    {
      // layerId and precedence take indexes 1 and 2, and the error text takes 3.
      cs.setInt(1, layerId);

      // A null precedence is sent as SQL NULL rather than as any default number.
      if ( precedence != null )
        cs.setInt(2, precedence.intValue());
      else
        cs.setNull(2, Types.INTEGER);

      // error message string. null means no error
      cs.registerOutParameter(3, Types.VARCHAR);
      cs.execute();

      String err = cs.getString(3);

      if ( (err != null) && (!err.equals("null")) )
      {
        cs.close();
        throw new Exception(err);
      }

      cs.close();
    }
  }


  /**
   * Delete the pyramid of the GeoRaster object.
   *
   * @param dstGeoraster SdoGeoRaster object whose pyramid is to be deleted
   *
   * @exception Exception exception thrown
   */
  public void deletePyramid(
    SdoGeoRaster dstGeoraster
  )
    throws Exception
  {
    // The call has no placeholders, so the error out parameter is index 1.
    String stmt = "declare\n" +
                  "  gr sdo_georaster;\n" +
                  SdoGeorAggrPKG.getValidateProcStr() +
                  "begin\n" +
                  SdoGeorAggrPKG.getValidateStmtStr(m_connection, dstGeoraster, "gr", false, true) +
                  "   sdo_geor.deletePyramid(gr);\n" +
                  SdoGeorAggrPKG.getUpdateStmtStr(m_connection, dstGeoraster, "gr") +
                  SdoGeorAggrPKG.getExceptionStmtStr() +
                  "end;";
    try (CallableStatement cs = m_connection.prepareCall(stmt))
    {
      // error message string. null means no error
      cs.registerOutParameter(1, Types.VARCHAR);
      cs.execute();

      String err = cs.getString(1);

      if ( (err != null) && (!err.equals("null")) )
      {
        cs.close();
        throw new Exception(err);
      }

      cs.close();
    }
  }


  /**
   * Generate the pyramid for the GeoRaster object.
   *
   * @param dstGeoraster SdoGeoRaster object of new pyramids to be generated
   *
   * @exception Exception exception thrown
   */
  public void generatePyramid(
    SdoGeoRaster dstGeoraster,
    String resampleMethod,
    double[] pyramidResolutions
  )
    throws Exception
  {
    // resampleMethod and pyramidResolutions take indexes 1 and 2, and the error text takes 3. The
    // object is written back after the call.
    String stmt = "declare\n" +
                  "  gr sdo_georaster;\n" +
                  SdoGeorAggrPKG.getValidateProcStr() +
                  "begin\n" +
                  SdoGeorAggrPKG.getValidateStmtStr(m_connection, dstGeoraster, "gr", false, true) +
                  "   sdo_geor.generatePyramid(" +
                      "gr," +
                      "?," + // resampleMethod
                      "?" +  // pyramidResolutions
                  ");\n" +
                  SdoGeorAggrPKG.getUpdateStmtStr(m_connection, dstGeoraster, "gr") +
                  SdoGeorAggrPKG.getExceptionStmtStr() +
                  "end;";
    try (CallableStatement cs = m_connection.prepareCall(stmt))
    {
      // A null resampleMethod or pyramidResolutions is sent as SQL NULL.
      if ( resampleMethod != null )
        cs.setString(1, resampleMethod);
      else
        cs.setNull(1, Types.VARCHAR);

      if ( pyramidResolutions != null )
      {
        Array array =
          m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", pyramidResolutions);
        cs.setArray(2, array);
      }
      else
        cs.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      // error message string. null means no error
      cs.registerOutParameter(3, Types.VARCHAR);
      cs.execute();

      String err = cs.getString(3);

      if ( (err != null) && (!err.equals("null")) )
      {
        cs.close();
        throw new Exception(err);
      }

      cs.close();
    }
  }


  /**
   * Generate the blockMBR values of the GeoRaster object.
   *
   * @param dstGeoraster SdoGeoRaster object whose blockMBR values to be computed
   *
   * @exception Exception exception thrown
   */
  public void generateBlockMBR(
    SdoGeoRaster dstGeoraster
  )
    throws Exception
  {
    // The call has no placeholders, so the error out parameter is index 1. Unlike the pyramid
    // methods, this block appends no update statement.
    String stmt = "declare\n" +
                  "  gr sdo_georaster;\n" +
                  SdoGeorAggrPKG.getValidateProcStr() +
                  "begin\n" +
                  SdoGeorAggrPKG.getValidateStmtStr(m_connection, dstGeoraster, "gr", false, true) +
                  "   sdo_geor.generateBlockMBR(gr);\n" +
                  SdoGeorAggrPKG.getExceptionStmtStr() +
                  "end;";
    try (CallableStatement cs = m_connection.prepareCall(stmt))
    {
      // error message string. null means no error
      cs.registerOutParameter(1, Types.VARCHAR);
      cs.execute();

      String err = cs.getString(1);

      if ( (err != null) && (!err.equals("null")) )
      {
        cs.close();
        throw new Exception(err);
      }

      cs.close();
    }
  }


  /**
   * Generate the statistics of the GeoRaster object.
   *
   * @param dstGeoraster SdoGeoRaster object whose statistics to be computed
   * @param pyramidLevel value sent as "samplingFactor=" option
   * @param whereClause number array window, or null
   *
   * @exception Exception exception thrown
   */
  public void generateStatistics(
    SdoGeoRaster dstGeoraster,
    int pyramidLevel,
    long[] whereClause,
    boolean copyToCellDepth,
    String blockMBR,
    boolean isOptimized,
    double[] samplingMask,
    boolean samplingMaskBand
  )
    throws Exception
  {
    // A literal null passed for whereClause matches both this long[] overload and the JGeometry
    // one, so callers must cast it. ret receives the function's result inside the block only; it
    // is bound to no placeholder, so Java never sees it.
    String stmt = "declare\n" +
                  "  gr sdo_georaster;\n" +
                  "  ret varchar2(32);\n" +
                  SdoGeorAggrPKG.getValidateProcStr() +
                  "begin\n" +
                  SdoGeorAggrPKG.getValidateStmtStr(m_connection, dstGeoraster, "gr", false, true) +
                  "   ret:=sdo_geor.generateStatistics(" +
                      "gr," +
                      "?," + // pyramidLevel
                      "?," + // whereClause
                      "?," + // copyToCellDepth
                      "?," + // blockMBR
                      "?," + // isOptimized
                      "?," + // samplingMask
                      "?" +  // samplingMaskBand
                  ");\n" +
                  SdoGeorAggrPKG.getUpdateStmtStr(m_connection, dstGeoraster, "gr") +
                  SdoGeorAggrPKG.getExceptionStmtStr() +
                  "end;";
    try (CallableStatement cs = m_connection.prepareCall(stmt))
    {
      // pyramidLevel is sent as an option string rather than a number, e.g. 2 becomes
      // "samplingFactor=2".
      cs.setString(1, "samplingFactor=" + pyramidLevel);

      if ( whereClause != null )
      {
        Array array =
          m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", whereClause);
        cs.setArray(2, array);
      }
      else
        cs.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      // Booleans travel as the strings "TRUE" and "FALSE", never as SQL NULL.
      if ( copyToCellDepth )
        cs.setString(3, "TRUE");
      else
        cs.setString(3, "FALSE");

      if ( blockMBR != null )
        cs.setString(4, blockMBR);
      else
        cs.setNull(4, Types.VARCHAR);

      if ( isOptimized )
        cs.setString(5, "TRUE");
      else
        cs.setString(5, "FALSE");

      if ( samplingMask != null )
      {
        Array array =
          m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", samplingMask);
        cs.setArray(6, array);
      }
      else
        cs.setNull(6, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if ( samplingMaskBand )
        cs.setString(7, "TRUE");
      else
        cs.setString(7, "FALSE");

      // ret value is error message string. null means no error
      cs.registerOutParameter(8, Types.VARCHAR);
      cs.execute();

      String err = cs.getString(8);

      if ( (err != null) && (!err.equals("null")) )
      {
        cs.close();
        throw new Exception(err);
      }

      cs.close();
    }
  }


  /**
   * Generate the statistics of the GeoRaster object.
   *
   * @param dstGeoraster SdoGeoRaster object whose statistics to be computed
   * @param pyramidLevel value sent as "samplingFactor=" option
   * @param whereClause geometry window, or null
   *
   * @exception Exception exception thrown
   */
  public void generateStatistics(
    SdoGeoRaster dstGeoraster,
    int pyramidLevel,
    JGeometry whereClause,
    boolean copyToCellDepth,
    String blockMBR,
    boolean isOptimized,
    double[] samplingMask,
    boolean samplingMaskBand
  )
    throws Exception
  {
    String stmt = "declare\n" +
                  "  gr sdo_georaster;\n" +
                  "  ret varchar2(32);\n" +
                  SdoGeorAggrPKG.getValidateProcStr() +
                  "begin\n" +
                  SdoGeorAggrPKG.getValidateStmtStr(m_connection, dstGeoraster, "gr", false, true) +
                  "   ret:=sdo_geor.generateStatistics(" +
                      "gr," +
                      "?," + // pyramidLevel
                      "?," + // whereClause
                      "?," + // copyToCellDepth
                      "?," + // blockMBR
                      "?," + // isOptimized
                      "?," + // samplingMask
                      "?" +  // samplingMaskBand
                  ");\n" +
                  SdoGeorAggrPKG.getUpdateStmtStr(m_connection, dstGeoraster, "gr") +
                  SdoGeorAggrPKG.getExceptionStmtStr() +
                  "end;";
    try (CallableStatement cs = m_connection.prepareCall(stmt))
    {
      cs.setString(1, "samplingFactor=" + pyramidLevel);

      // A null whereClause is sent as a typed SDO_GEOMETRY NULL. Apart from this, binding matches
      // the long[] overload index for index.
      if ( whereClause != null )
        cs.setObject(2, JGeometry.storeJS(whereClause, m_connection));
      else
        cs.setNull(2, Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if ( copyToCellDepth )
        cs.setString(3, "TRUE");
      else
        cs.setString(3, "FALSE");

      if ( blockMBR != null )
        cs.setString(4, blockMBR);
      else
        cs.setNull(4, Types.VARCHAR);

      if ( isOptimized )
        cs.setString(5, "TRUE");
      else
        cs.setString(5, "FALSE");

      if ( samplingMask != null )
      {
        Array array =
          m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", samplingMask);
        cs.setArray(6, array);
      }
      else
        cs.setNull(6, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if ( samplingMaskBand )
        cs.setString(7, "TRUE");
      else
        cs.setString(7, "FALSE");

      // ret value is error message string. null means no error
      cs.registerOutParameter(8, Types.VARCHAR);
      cs.execute();

      String err = cs.getString(8);

      if ( (err != null) && (!err.equals("null")) )
      {
        cs.close();
        throw new Exception(err);
      }

      cs.close();
    }
  }


  /**
   * Compute compression ratio of the GeoRaster object.
   *
   * @param dstGeoraster SdoGeoRaster object
   *
   * @exception Exception exception thrown
   */
  public double calcCompressionRatio(
    SdoGeoRaster dstGeoraster
  )
    throws Exception
  {
    // The leading "?" is the function result at index 1, so the error out parameter moves to index
    // 2. No update statement follows, so the object is not written back here.
    String stmt = "declare\n" +
                  "  gr sdo_georaster;\n" +
                  SdoGeorAggrPKG.getValidateProcStr() +
                  "begin\n" +
                  SdoGeorAggrPKG.getValidateStmtStr(m_connection, dstGeoraster, "gr", false, false) +
                  "   ?:=sdo_geor.calcCompressionRatio(gr);\n" +
                  SdoGeorAggrPKG.getExceptionStmtStr() +
                  "end;";
    try (CallableStatement cs = m_connection.prepareCall(stmt))
    {
      // ret value is the compression ratio
      cs.registerOutParameter(1, Types.DOUBLE);
      // error message string. null means no error
      cs.registerOutParameter(2, Types.VARCHAR);
      cs.execute();

      String err = cs.getString(2);

      if ( (err != null) && (!err.equals("null")) )
      {
        cs.close();
        throw new Exception(err);
      }

      // The ratio is read only after the error check. Under JDBC, getDouble returns 0 for an SQL
      // NULL, so a NULL result and a ratio of zero look the same to the caller.
      double ret = cs.getDouble(1);

      cs.close();

      return ret;
    }
  }


  /**
   * Compute the spatial extent of the georaster object.
   *
   * @param dstGeoraster SdoGeoRaster object whose spatial extent is to be calculated
   * @param tolerate optional value passed to sdo_geor.generateSpatialExtent, or null
   *
   * @exception Exception exception thrown
   */
  public JGeometry generateSpatialExtent(
    SdoGeoRaster dstGeoraster,
    Double tolerate
  )
    throws Exception
  {
    // The function result is bound at index 1 as SDO_GEOMETRY, the tolerance at 2 and the error
    // text at 3. No update statement follows.
    String stmt = "declare\n" +
                  "  gr sdo_georaster;\n" +
                  SdoGeorAggrPKG.getValidateProcStr() +
                  "begin\n" +
                  SdoGeorAggrPKG.getValidateStmtStr(m_connection, dstGeoraster, "gr", false, false) +
                  "   ?:=sdo_geor.generateSpatialExtent(gr,?);\n" +
                  SdoGeorAggrPKG.getExceptionStmtStr() +
                  "end;";
    try (CallableStatement cs = m_connection.prepareCall(stmt))
    {
      // ret value is the spatial extent geometry
      cs.registerOutParameter(1, Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      // setDouble unboxes tolerate. The null branch avoids a NullPointerException from that
      // unboxing and sends SQL NULL instead.
      if ( tolerate != null )
        cs.setDouble(2, tolerate);
      else
        cs.setNull(2, Types.DOUBLE);

      // error message string. null means no error
      cs.registerOutParameter(3, Types.VARCHAR);
      cs.execute();

      String err = cs.getString(3);

      if ( (err != null) && (!err.equals("null")) )
      {
        cs.close();
        throw new Exception(err);
      }

      // The geometry is converted only after the error check, so a failed call never reaches the
      // conversion.
      JGeometry ret = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(cs.getObject(1)));

      cs.close();

      return ret;
    }
  }


  /**
   * Validate the blockMBR values of the georaster object.
   *
   * @param dstGeoraster SdoGeoRaster object whose blockMBR values to be validated
   *
   * @exception Exception exception thrown
   */
  public boolean validateBlockMBR(
    SdoGeoRaster dstGeoraster
  )
    throws Exception
  {
    String stmt = "declare\n" +
                  "  gr sdo_georaster;\n" +
                  SdoGeorAggrPKG.getValidateProcStr() +
                  "begin\n" +
                  SdoGeorAggrPKG.getValidateStmtStr(m_connection, dstGeoraster, "gr", false, false) +
                  "   ?:=sdo_geor.validateBlockMBR(gr);\n" +
                  SdoGeorAggrPKG.getExceptionStmtStr() +
                  "end;";
    try (CallableStatement cs = m_connection.prepareCall(stmt))
    {
      // ret value is true or false
      cs.registerOutParameter(1, Types.VARCHAR);
      // error message string. null means no error
      cs.registerOutParameter(2, Types.VARCHAR);
      cs.execute();

      String err = cs.getString(2);

      if ( (err != null) && (!err.equals("null")) )
      {
        cs.close();
        throw new Exception(err);
      }

      // Only a result equal to "TRUE", ignoring case, gives true; every other string gives false.
      // It is read only after the error check.
      boolean ret = cs.getString(1).toUpperCase().equals("TRUE");

      cs.close();

      return ret;
    }
  }


  /**
   * Validate the georaster object.
   *
   * @param dstGeoraster SdoGeoRaster object to be validated
   *
   * @exception Exception exception thrown
   */
  public boolean validateGeoRaster(
    SdoGeoRaster dstGeoraster
  )
    throws Exception
  {
    String stmt = "declare\n" +
                  "  gr sdo_georaster;\n" +
                  SdoGeorAggrPKG.getValidateProcStr() +
                  "begin\n" +
                  SdoGeorAggrPKG.getValidateStmtStr(m_connection, dstGeoraster, "gr", false, false) +
                  "   ?:=sdo_geor.validateGeoRaster(gr);\n" +
                  SdoGeorAggrPKG.getExceptionStmtStr() +
                  "end;";
    try (CallableStatement cs = m_connection.prepareCall(stmt))
    {
      // ret value is true or false
      cs.registerOutParameter(1, Types.VARCHAR);
      // error message string. null means no error
      cs.registerOutParameter(2, Types.VARCHAR);
      cs.execute();

      String err = cs.getString(2);

      if ( (err != null) && (!err.equals("null")) )
      {
        cs.close();
        throw new Exception(err);
      }

      // Only a result equal to "TRUE", ignoring case, gives true; every other string gives false.
      // It is read only after the error check.
      boolean ret = cs.getString(1).toUpperCase().equals("TRUE");

      cs.close();

      return ret;
    }
  }


  /**
   * Change the value of a single cell.
   *
   * @param dstGeoraster SdoGeoRaster object to be changed
   * @param x1 the first coordinate of the cell
   * @param y1 the second coordinate of the cell
   * @param bandNumber band string, or null
   * @param newValue new value
   *
   * @exception Exception exception thrown
   */
  public void changeCellValue(
    SdoGeoRaster dstGeoraster,
    long x1, long y1,
    String bandNumber,
    double newValue,
    double[] nodata
  )
    throws Exception
  {
    // The single-cell form reuses the window form with the cell as both corners, e.g. cell (5, 7)
    // becomes the window {5, 7, 5, 7}.
    changeCellValue(
      dstGeoraster,
      x1, y1, x1, y1,
      bandNumber,
      newValue,
      nodata
    );
  }


  /**
   * Change cell values inside the given window.
   *
   * @param dstGeoraster SdoGeoRaster object to be changed
   * @param x1 the first coordinate specifying the scope to change the value
   * @param y1 the second coordinate specifying the scope to change the value
   * @param x2 the third coordinate specifying the scope to change the value
   * @param y2 the fourth coordinate specifying the scope to change the value
   * @param bandNumber band string, or null
   * @param newValue new value
   *
   * @exception Exception exception thrown
   */
  public void changeCellValue(
    SdoGeoRaster dstGeoraster,
    long x1, long y1, long x2, long y2,
    String bandNumber,
    double newValue,
    double[] nodata
  )
    throws Exception
  {
    // This statement text is the same as in the geometry form; only the type bound at index 1
    // differs. No update statement follows the call.
    String stmt = "declare\n" +
                  "  gr sdo_georaster;\n" +
                  SdoGeorAggrPKG.getValidateProcStr() +
                  "begin\n" +
                  SdoGeorAggrPKG.getValidateStmtStr(m_connection, dstGeoraster, "gr", false, true) +
                  "   sdo_geor.changeCellValue(gr,?,?,?,?);\n" +
                  SdoGeorAggrPKG.getExceptionStmtStr() +
                  "end;";
    try (CallableStatement cs = m_connection.prepareCall(stmt))
    {
      // The window is always sent in the order x1, y1, x2, y2. Unlike the other array arguments,
      // it is never bound as SQL NULL.
      long[] aWindow = { x1, y1, x2, y2 };
      Array awin =
        m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", aWindow);
      cs.setArray(1, awin);

      if ( bandNumber != null )
        cs.setString(2, bandNumber);
      else
        cs.setNull(2, Types.VARCHAR);

      cs.setDouble(3, newValue);

      if ( nodata != null )
      {
        Array array =
          m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", nodata);
        cs.setArray(4, array);
      }
      else
        cs.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      // error message string. null means no error
      cs.registerOutParameter(5, Types.VARCHAR);
      cs.execute();

      String err = cs.getString(5);

      if ( (err != null) && (!err.equals("null")) )
      {
        cs.close();
        throw new Exception(err);
      }

      cs.close();
    }
  }


  /**
   * Change cell values inside the given geometry.
   *
   * @param dstGeoraster SdoGeoRaster object to be changed
   * @param clipRegion geometry specifying the scope to change the value, or null
   * @param bandNumber band string, or null
   * @param newValue new value
   *
   * @exception Exception exception thrown
   */
  public void changeCellValue(
    SdoGeoRaster dstGeoraster,
    JGeometry clipRegion,
    String bandNumber,
    double newValue,
    double[] nodata
  )
    throws Exception
  {
    String stmt = "declare\n" +
                  "  gr sdo_georaster;\n" +
                  SdoGeorAggrPKG.getValidateProcStr() +
                  "begin\n" +
                  SdoGeorAggrPKG.getValidateStmtStr(m_connection, dstGeoraster, "gr", false, true) +
                  "   sdo_geor.changeCellValue(gr,?,?,?,?);\n" +
                  SdoGeorAggrPKG.getExceptionStmtStr() +
                  "end;";
    try (CallableStatement cs = m_connection.prepareCall(stmt))
    {
      // A null clipRegion is sent as a typed SDO_GEOMETRY NULL so the driver knows the SQL type of
      // the argument.
      if ( clipRegion != null )
        cs.setObject(1, JGeometry.storeJS(clipRegion, m_connection));
      else
        cs.setNull(1, Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if ( bandNumber != null )
        cs.setString(2, bandNumber);
      else
        cs.setNull(2, Types.VARCHAR);

      cs.setDouble(3, newValue);

      if ( nodata != null )
      {
        Array array =
          m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", nodata);
        cs.setArray(4, array);
      }
      else
        cs.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      // error message string. null means no error
      cs.registerOutParameter(5, Types.VARCHAR);
      cs.execute();

      String err = cs.getString(5);

      if ( (err != null) && (!err.equals("null")) )
      {
        cs.close();
        throw new Exception(err);
      }

      cs.close();
    }
  }


  /**
   * Get the value of the cell at the given geometry.
   *
   * @param srcGeoraster SdoGeoRaster object stores the source
   * @param mbr geometry locating the cell, or null
   *
   * @exception Exception exception thrown
   */
  public double getCellValue(
    SdoGeoRaster srcGeoraster,
    JGeometry mbr,
    int bandNumber,
    int zIndex
  )
    throws Exception
  {
    String stmt = "declare\n" +
                  "  gr sdo_georaster;\n" +
                  SdoGeorAggrPKG.getValidateProcStr() +
                  "begin\n" +
                  SdoGeorAggrPKG.getValidateStmtStr(m_connection, srcGeoraster, "gr", false, false) +
                  "   ?:=sdo_geor.getCellValue(" +
                      "gr," +
                      "?," + // bandNumber
                      "?," + // mbr
                      "?" +  // zIndex
                  ");\n" +
                  SdoGeorAggrPKG.getExceptionStmtStr() +
                  "end;";
    try (CallableStatement cs = m_connection.prepareCall(stmt))
    {
      // The result placeholder comes first, so bandNumber, mbr and zIndex take indexes 2 to 4 and
      // the error text takes 5. Binding order must match the call's argument order.
      cs.registerOutParameter(1, Types.DOUBLE);
      cs.setInt(2, bandNumber);

      // A null mbr is sent as a typed SDO_GEOMETRY NULL.
      if ( mbr != null )
        cs.setObject(3, JGeometry.storeJS(mbr, m_connection));
      else
        cs.setNull(3, Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      cs.setInt(4, zIndex);

      // error message string. null means no error
      cs.registerOutParameter(5, Types.VARCHAR);
      cs.execute();

      String err = cs.getString(5);

      if ( (err != null) && (!err.equals("null")) )
      {
        cs.close();
        throw new Exception(err);
      }

      double ret = cs.getDouble(1);

      cs.close();

      return ret;
    }
  }


  /**
   * Get the value of a cell.
   *
   * @param srcGeoraster SdoGeoRaster object stores the source
   *
   * @exception Exception exception thrown
   */
  public double getCellValue(
    SdoGeoRaster srcGeoraster,
    int px,
    int py,
    int bandNumber,
    int zIndex
  )
    throws Exception
  {
    String stmt = "declare\n" +
                  "  gr sdo_georaster;\n" +
                  SdoGeorAggrPKG.getValidateProcStr() +
                  "begin\n" +
                  SdoGeorAggrPKG.getValidateStmtStr(m_connection, srcGeoraster, "gr", false, false) +
                  "   ?:=sdo_geor.getCellValue(" +
                      "gr," +
                      "?," + // px
                      "?," + // py
                      "?," + // bandNumber
                      "?" +  // zIndex
                  ");\n" +
                  SdoGeorAggrPKG.getExceptionStmtStr() +
                  "end;";
    try (CallableStatement cs = m_connection.prepareCall(stmt))
    {
      // The result is at index 1, and px, py, bandNumber and zIndex follow at 2 to 5 in the call's
      // order. The error text is at 6.
      cs.registerOutParameter(1, Types.DOUBLE);
      cs.setInt(2, px);
      cs.setInt(3, py);
      cs.setInt(4, bandNumber);
      cs.setInt(5, zIndex);

      // error message string. null means no error
      cs.registerOutParameter(6, Types.VARCHAR);
      cs.execute();

      String err = cs.getString(6);

      if ( (err != null) && (!err.equals("null")) )
      {
        cs.close();
        throw new Exception(err);
      }

      double ret = cs.getDouble(1);

      cs.close();

      return ret;
    }
  }


  /**
   * Get a bitmap mask value of the GeoRaster object.
   *
   * @param srcGeoraster SdoGeoRaster object stores the source
   * @param mbr geometry locating the value, or null
   *
   * @exception Exception exception thrown
   */
  public double getBitmapMaskValue(
    SdoGeoRaster srcGeoraster,
    JGeometry mbr,
    int px,
    int py
  )
    throws Exception
  {
    // The leading "?" is the function result at index 1. The call's py, px and mbr follow at 2 to
    // 4, and the error text is at 5.
    String stmt = "declare\n" +
                  "  gr sdo_georaster;\n" +
                  SdoGeorAggrPKG.getValidateProcStr() +
                  "begin\n" +
                  SdoGeorAggrPKG.getValidateStmtStr(m_connection, srcGeoraster, "gr", false, false) +
                  "   ?:=sdo_geor.getBitmapMaskValue(" +
                      "gr," +
                      "?," + // py
                      "?," + // px
                      "?" +  // mbr
                  ");\n" +
                  SdoGeorAggrPKG.getExceptionStmtStr() +
                  "end;";
    try (CallableStatement cs = m_connection.prepareCall(stmt))
    {
      cs.registerOutParameter(1, Types.DOUBLE);
      // Binding follows the call's argument order, which is py, px, mbr. Index 2 takes py and
      // index 3 takes px, so swapping these two lines swaps the coordinates.
      cs.setInt(2, py);
      cs.setInt(3, px);

      if ( mbr != null )
        cs.setObject(4, JGeometry.storeJS(mbr, m_connection));
      else
        cs.setNull(4, Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      // error message string. null means no error
      cs.registerOutParameter(5, Types.VARCHAR);
      cs.execute();

      String err = cs.getString(5);

      if ( (err != null) && (!err.equals("null")) )
      {
        cs.close();
        throw new Exception(err);
      }

      double ret = cs.getDouble(1);

      cs.close();

      return ret;
    }
  }

}
