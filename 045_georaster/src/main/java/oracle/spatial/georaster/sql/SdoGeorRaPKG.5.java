package oracle.spatial.georaster.sql;

import java.sql.Blob;
import java.sql.CallableStatement;

import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.JGeoRaster;

/**
 * Wraps the sdo_geor_ra.rasterMathOp overloads. Each method builds an anonymous PL/SQL block,
 * binds its arguments by position, and turns an error text returned from the block into an
 * Exception. The result goes either into a target georaster or into a blob plus a geometry and a
 * window.
 */
public class SdoGeorRaPKG
{
  private OracleConnection m_connection;

  /**
   * Runs the operations over several source georasters and writes the result into argResGeoRaster.
   * argOperations must not be null.
   */
  public void rasterMathOp(SdoGeoRaster[] argSdoGeoRasters, JGeometry argAoi, String[] argOperations, String argNoDataValues, SdoGeoRaster argResGeoRaster, boolean argOverwriteNoData, Double argOverWriteNoDataValue, String argMaskInput, int argParallel)
    throws Exception
  {
    String parallelStr = null;
    // For example, 4 gives "parallel=4". A value of 0, 1 or less binds NULL instead.
    if (argParallel > 1) parallelStr = "parallel=" + argParallel;
    // Placeholders are numbered by their order in this text: 1 area of interest, 2 operations, 3
    // nodata values, 4 overwrite flag, 5 overwrite value, 6 mask, 7 parallel. The error-text
    // placeholder comes after all of them, so adding an argument to the call shifts it and every
    // bind below.
    String str1 = "declare\n  gr  sdo_georaster;\n  georArray sdo_georaster_array;\n  gr1 sdo_georaster;\n" + SdoGeorAggrPKG.getValidateProcStr() + "begin\n   georArray:=sdo_georaster_array();\n" + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, argSdoGeoRasters, "georArray", "gr") + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, argResGeoRaster, "gr1", false, true) + "   sdo_geor_ra.rasterMathOp(georArray,?,?,?,gr1,?,?,?,?);\n" + SdoGeorAggrPKG.getUpdateStmtStr(this.m_connection, argResGeoRaster, "gr1") + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    try (CallableStatement localCallableStatement = this.m_connection.prepareCall(str1)) {
      if (argAoi != null) {
        // 2002 in the null branch is Types.STRUCT. A missing area must still carry the SQL type
        // name.
        localCallableStatement.setObject(1, JGeometry.storeJS(argAoi, this.m_connection));
      }
      else localCallableStatement.setNull(1, 2002, "MDSYS.SDO_GEOMETRY");

      // Operations are required. Without them the method throws before the block is executed.
      if (argOperations != null) {
        localCallableStatement.setArray(2, this.m_connection.createARRAY("MDSYS.SDO_STRING2_ARRAY", argOperations));
      }
      else throw new Exception("Parameter operation can't be null.");

      // 12 is Types.VARCHAR and 8 below is Types.DOUBLE. Each optional argument is bound as a
      // typed NULL when absent.
      if (argNoDataValues != null) {
        localCallableStatement.setString(3, argNoDataValues);
      }
      else localCallableStatement.setNull(3, 12);

      // The flag is passed as the text True or False, not as a SQL boolean.
      if (argOverwriteNoData) localCallableStatement.setString(4, "True");
      else localCallableStatement.setString(4, "False");
      if (argOverWriteNoDataValue != null) {
        localCallableStatement.setDouble(5, argOverWriteNoDataValue.doubleValue());
      }
      else localCallableStatement.setNull(5, 8);
      if (argMaskInput != null) {
        localCallableStatement.setString(6, argMaskInput);
      }
      else localCallableStatement.setNull(6, 12);
      if (parallelStr != null) {
        localCallableStatement.setString(7, parallelStr);
      }
      else localCallableStatement.setNull(7, 12);
      // Receives the error text set by the block's exception handler.
      localCallableStatement.registerOutParameter(8, 12);

      localCallableStatement.execute();
      String str2 = localCallableStatement.getString(8);
      // Both SQL NULL and the literal text "null" mean success. Any other text becomes the
      // exception message.
      if ((str2 != null) && (!str2.equals("null"))) {
        localCallableStatement.close();
        throw new Exception(str2);
      }

      localCallableStatement.close();
    }
  }

  /**
   * Runs over several sources and returns the raw result instead of writing a georaster.
   * ablobRlt[0] gets the result blob and ageorAoiRlt[0] its geometry, so both arrays need at least
   * one element. adblWinRlt is optional, and when given it needs four elements.
   */
  public void rasterMathOp(SdoGeoRaster[] argSdoGeoRasters, JGeometry argAoi, String[] argOperations, String argNoDataValues, Blob[] ablobRlt, JGeometry[] ageorAoiRlt, double[] adblWinRlt, boolean argOverwriteNoData, Double argOverWriteNoDataValue, String argMaskInput)
    throws Exception
  {
    // The result blob lb is a server-side temporary LOB created before the call. Placeholder 4,
    // between lb and oWin, is the returned geometry. 5 to 7 are overwrite flag, overwrite value
    // and mask, 8 is lb, 9 to 12 are the four window values, and 13 is the error text.
    String str1 = "declare\n  gr  sdo_georaster;\n  lb  blob;\n  oWin sdo_number_array;\n" + "  georArray sdo_georaster_array;\n" + SdoGeorAggrPKG.getValidateProcStr() + "begin\n   dbms_lob.createtemporary(lb, true);\n   georArray:=sdo_georaster_array();\n" + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, argSdoGeoRasters, "georArray", "gr") + "   sdo_geor_ra.rasterMathOp(georArray,?,?,?,lb,?,oWin,?,?,?);\n   ?:=lb;\n   ?:=oWin(1);\n   ?:=oWin(2);\n   ?:=oWin(3);\n   ?:=oWin(4);\n" + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    try (CallableStatement localCallableStatement = this.m_connection.prepareCall(str1)) {

      if (argAoi != null) {
        localCallableStatement.setObject(1, JGeometry.storeJS(argAoi, this.m_connection));
      }
      else localCallableStatement.setNull(1, 2002, "MDSYS.SDO_GEOMETRY");

      if (argOperations != null) {
        localCallableStatement.setArray(2, this.m_connection.createARRAY("MDSYS.SDO_STRING2_ARRAY", argOperations));
      }
      else throw new Exception("Parameter operation can't be null.");

      if (argNoDataValues != null) {
        localCallableStatement.setString(3, argNoDataValues);
      }
      else localCallableStatement.setNull(3, 12);

      if (argOverwriteNoData) localCallableStatement.setString(5, "True");
      else localCallableStatement.setString(5, "False");
      if (argOverWriteNoDataValue != null) {
        localCallableStatement.setDouble(6, argOverWriteNoDataValue.doubleValue());
      }
      else localCallableStatement.setNull(6, 8);
      if (argMaskInput != null) {
        localCallableStatement.setString(7, argMaskInput);
      }
      else localCallableStatement.setNull(7, 12);
      // 2002, 2004 and 2 are Types.STRUCT, BLOB and NUMERIC. Out parameters must be registered
      // before execute.
      localCallableStatement.registerOutParameter(4, 2002, "MDSYS.SDO_GEOMETRY");
      localCallableStatement.registerOutParameter(8, 2004);
      localCallableStatement.registerOutParameter(9, 2);
      localCallableStatement.registerOutParameter(10, 2);
      localCallableStatement.registerOutParameter(11, 2);
      localCallableStatement.registerOutParameter(12, 2);
      localCallableStatement.registerOutParameter(13, 12);
      localCallableStatement.execute();

      String str2 = localCallableStatement.getString(13);
      if ((str2 != null) && (!str2.equals("null"))) {
        localCallableStatement.close();
        throw new Exception(str2);
      }
      // Results are read only after the error check, so on failure the output arrays are left
      // untouched.
      ablobRlt[0] = localCallableStatement.getBlob(8);
      ageorAoiRlt[0] = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(localCallableStatement.getObject(4)));

      if (adblWinRlt != null) {
        // The NUMBER window values are read as longs and widened to double.
        adblWinRlt[0] = localCallableStatement.getLong(9);
        adblWinRlt[1] = localCallableStatement.getLong(10);
        adblWinRlt[2] = localCallableStatement.getLong(11);
        adblWinRlt[3] = localCallableStatement.getLong(12);
      }

      localCallableStatement.close();
    }
  }

  /**
   * Nodata values come as a number array here, and the order differs from the string form: 1
   * nodata array, 2 operations, 3 mask, 4 overwrite flag, 5 overwrite value, 6 parallel, 7 error
   * text.
   */
  public void rasterMathOp(SdoGeoRaster[] argSdoGeoRasters, double[] argNoDataValues, String[] argOperations, String argMaskInput, SdoGeoRaster argResGeoRaster, boolean argOverwriteNoData, Double argOverWriteNoDataValue, int argParallel)
    throws Exception
  {
    String parallelStr = null;
    if (argParallel > 1) parallelStr = "parallel=" + argParallel;
    String str1 = "declare\n  gr  sdo_georaster;\n  georArray sdo_georaster_array;\n  gr1 sdo_georaster;\n" + SdoGeorAggrPKG.getValidateProcStr() + "begin\n   georArray:=sdo_georaster_array();\n" + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, argSdoGeoRasters, "georArray", "gr") + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, argResGeoRaster, "gr1", false, true) + "   sdo_geor_ra.rasterMathOp(georArray,?,?,?,gr1,?,?,?);\n" + SdoGeorAggrPKG.getUpdateStmtStr(this.m_connection, argResGeoRaster, "gr1") + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    try (CallableStatement localCallableStatement = this.m_connection.prepareCall(str1)) {
      // 2003 is Types.ARRAY. A missing nodata array is bound as a typed NULL of SDO_NUMBER_ARRAY.
      if (argNoDataValues != null) {
        localCallableStatement.setArray(1, this.m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", argNoDataValues));
      }
      else localCallableStatement.setNull(1, 2003, "MDSYS.SDO_NUMBER_ARRAY");

      if (argOperations != null) {
        localCallableStatement.setArray(2, this.m_connection.createARRAY("MDSYS.SDO_STRING2_ARRAY", argOperations));
      }
      else throw new Exception("Parameter operation can't be null.");

      if (argMaskInput != null) {
        localCallableStatement.setString(3, argMaskInput);
      }
      else localCallableStatement.setNull(3, 12);

      if (argOverwriteNoData) localCallableStatement.setString(4, "True");
      else localCallableStatement.setString(4, "False");
      if (argOverWriteNoDataValue != null) {
        localCallableStatement.setDouble(5, argOverWriteNoDataValue.doubleValue());
      }
      else localCallableStatement.setNull(5, 8);
      if (parallelStr != null) {
        localCallableStatement.setString(6, parallelStr);
      }
      else localCallableStatement.setNull(6, 12);
      localCallableStatement.registerOutParameter(7, 12);

      localCallableStatement.execute();
      String str2 = localCallableStatement.getString(7);
      if ((str2 != null) && (!str2.equals("null"))) {
        localCallableStatement.close();
        throw new Exception(str2);
      }
      localCallableStatement.close();
    }
  }

  /**
   * Blob-result form with a nodata number array. Placeholders: 1 nodata, 2 operations, 3 mask, 4
   * returned geometry, 5 overwrite flag, 6 overwrite value, 7 blob, 8 to 11 window, 12 error text.
   * The output arrays need the same sizes as in the other blob forms.
   */
  public void rasterMathOp(SdoGeoRaster[] argSdoGeoRasters, double[] argNoDataValues, String[] argOperations, String argMaskInput, Blob[] ablobRlt, JGeometry[] ageorAoiRlt, double[] adblWinRlt, boolean argOverwriteNoData, Double argOverWriteNoDataValue)
    throws Exception
  {
    String str1 = "declare\n  gr  sdo_georaster;\n  georArray sdo_georaster_array;\n  lb  blob;\n  oWin sdo_number_array;\n" + SdoGeorAggrPKG.getValidateProcStr() + "begin\n   georArray:=sdo_georaster_array();\n" + "   dbms_lob.createtemporary(lb, true);\n" + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, argSdoGeoRasters, "georArray", "gr") + "   sdo_geor_ra.rasterMathOp(georArray,?,?,?,lb,?,oWin,?,?);\n   ?:=lb;\n   ?:=oWin(1);\n   ?:=oWin(2);\n   ?:=oWin(3);\n   ?:=oWin(4);\n" + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    try (CallableStatement localCallableStatement = this.m_connection.prepareCall(str1)) {

      if (argNoDataValues != null) {
        localCallableStatement.setArray(1, this.m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", argNoDataValues));
      }
      else localCallableStatement.setNull(1, 2003, "MDSYS.SDO_NUMBER_ARRAY");

      if (argOperations != null) {
        localCallableStatement.setArray(2, this.m_connection.createARRAY("MDSYS.SDO_STRING2_ARRAY", argOperations));
      }
      else throw new Exception("Parameter operation can't be null.");

      if (argMaskInput != null) {
        localCallableStatement.setString(3, argMaskInput);
      }
      else localCallableStatement.setNull(3, 12);

      if (argOverwriteNoData) localCallableStatement.setString(5, "True");
      else localCallableStatement.setString(5, "False");
      if (argOverWriteNoDataValue != null) {
        localCallableStatement.setDouble(6, argOverWriteNoDataValue.doubleValue());
      }
      else localCallableStatement.setNull(6, 8);
      localCallableStatement.registerOutParameter(4, 2002, "MDSYS.SDO_GEOMETRY");
      localCallableStatement.registerOutParameter(7, 2004);
      localCallableStatement.registerOutParameter(8, 2);
      localCallableStatement.registerOutParameter(9, 2);
      localCallableStatement.registerOutParameter(10, 2);
      localCallableStatement.registerOutParameter(11, 2);
      localCallableStatement.registerOutParameter(12, 12);
      localCallableStatement.execute();

      String str2 = localCallableStatement.getString(12);
      if ((str2 != null) && (!str2.equals("null"))) {
        localCallableStatement.close();
        throw new Exception(str2);
      }
      ablobRlt[0] = localCallableStatement.getBlob(7);
      ageorAoiRlt[0] = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(localCallableStatement.getObject(4)));

      if (adblWinRlt != null) {
        adblWinRlt[0] = localCallableStatement.getLong(8);
        adblWinRlt[1] = localCallableStatement.getLong(9);
        adblWinRlt[2] = localCallableStatement.getLong(10);
        adblWinRlt[3] = localCallableStatement.getLong(11);
      }

      localCallableStatement.close();
    }
  }

  /**
   * Form without nodata values or area of interest. Placeholders: 1 operations, 2 mask, 3
   * overwrite flag, 4 overwrite value, 5 parallel, 6 error text.
   */
  public void rasterMathOp(SdoGeoRaster[] argSdoGeoRasters, String[] argOperations, String argMaskInput, SdoGeoRaster argResGeoRaster, boolean argOverwriteNoData, Double argOverWriteNoDataValue, int argParallel)
    throws Exception
  {
    String parallelStr = null;
    if (argParallel > 1) parallelStr = "parallel=" + argParallel;
    String str1 = "declare\n  gr  sdo_georaster;\n  georArray sdo_georaster_array;\n  gr1 sdo_georaster;\n" + SdoGeorAggrPKG.getValidateProcStr() + "begin\n   georArray:=sdo_georaster_array();\n" + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, argSdoGeoRasters, "georArray", "gr") + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, argResGeoRaster, "gr1", false, true) + "   sdo_geor_ra.rasterMathOp(georArray,?,?,gr1,?,?,?);\n" + SdoGeorAggrPKG.getUpdateStmtStr(this.m_connection, argResGeoRaster, "gr1") + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    try (CallableStatement localCallableStatement = this.m_connection.prepareCall(str1)) {
      if (argOperations != null) {
        localCallableStatement.setArray(1, this.m_connection.createARRAY("MDSYS.SDO_STRING2_ARRAY", argOperations));
      }
      else throw new Exception("Parameter operation can't be null.");

      if (argMaskInput != null) {
        localCallableStatement.setString(2, argMaskInput);
      }
      else localCallableStatement.setNull(2, 12);

      if (argOverwriteNoData) localCallableStatement.setString(3, "True");
      else localCallableStatement.setString(3, "False");
      if (argOverWriteNoDataValue != null) {
        localCallableStatement.setDouble(4, argOverWriteNoDataValue.doubleValue());
      }
      else localCallableStatement.setNull(4, 8);
      if (parallelStr != null) {
        localCallableStatement.setString(5, parallelStr);
      }
      else localCallableStatement.setNull(5, 12);
      localCallableStatement.registerOutParameter(6, 12);

      localCallableStatement.execute();
      String str2 = localCallableStatement.getString(6);
      if ((str2 != null) && (!str2.equals("null"))) {
        localCallableStatement.close();
        throw new Exception(str2);
      }
      localCallableStatement.close();
    }
  }

  /**
   * Single-source form of the first overload. The placeholder layout is the same, 1 to 7, with the
   * error text at 8.
   */
  public void rasterMathOp(SdoGeoRaster argSdoGeoRaster, JGeometry argAoi, String[] argOperations, String argNoDataValues, SdoGeoRaster argResGeoRaster, boolean argOverwriteNoData, Double argOverWriteNoDataValue, String argMaskInput, int argParallel)
    throws Exception
  {
    String parallelStr = null;
    if (argParallel > 1) parallelStr = "parallel=" + argParallel;
    String str1 = "declare\n  gr  sdo_georaster;\n  gr0 sdo_georaster;\n  gr1 sdo_georaster;\n" + SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, argSdoGeoRaster, "gr", false, false) + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, argResGeoRaster, "gr1", false, true) + "   sdo_geor_ra.rasterMathOp(gr,?,?,?,gr1,?,?,?,?);\n" + SdoGeorAggrPKG.getUpdateStmtStr(this.m_connection, argResGeoRaster, "gr1") + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    try (CallableStatement localCallableStatement = this.m_connection.prepareCall(str1)) {
      if (argAoi != null) {
        localCallableStatement.setObject(1, JGeometry.storeJS(argAoi, this.m_connection));
      }
      else localCallableStatement.setNull(1, 2002, "MDSYS.SDO_GEOMETRY");

      if (argOperations != null) {
        localCallableStatement.setArray(2, this.m_connection.createARRAY("MDSYS.SDO_STRING2_ARRAY", argOperations));
      }
      else throw new Exception("Parameter operation can't be null.");

      if (argNoDataValues != null) {
        localCallableStatement.setString(3, argNoDataValues);
      }
      else localCallableStatement.setNull(3, 12);

      if (argOverwriteNoData) localCallableStatement.setString(4, "True");
      else localCallableStatement.setString(4, "False");
      if (argOverWriteNoDataValue != null) {
        localCallableStatement.setDouble(5, argOverWriteNoDataValue.doubleValue());
      }
      else localCallableStatement.setNull(5, 8);
      if (argMaskInput != null) {
        localCallableStatement.setString(6, argMaskInput);
      }
      else localCallableStatement.setNull(6, 12);
      if (parallelStr != null) {
        localCallableStatement.setString(7, parallelStr);
      }
      else localCallableStatement.setNull(7, 12);
      localCallableStatement.registerOutParameter(8, 12);

      localCallableStatement.execute();
      String str2 = localCallableStatement.getString(8);
      if ((str2 != null) && (!str2.equals("null"))) {
        localCallableStatement.close();
        throw new Exception(str2);
      }
      localCallableStatement.close();
    }
  }

  /**
   * Maps the text mask with Boolean.parseBoolean, so only "true" in any letter case selects
   * masking, and null counts as false. The window is collected as longs and copied into adblWinRlt
   * only when that array is given.
   */
  @Deprecated
  public void rasterMathOp(SdoGeoRaster argSdoGeoRaster, JGeometry argAoi, String[] argOperations, String argNoDataValues, Blob[] ablobRlt, JGeometry[] ageorAoiRlt, double[] adblWinRlt, boolean argOverwriteNoData, Double argOverWriteNoDataValue, String argMaskInput)
    throws Exception
  {
    // Allocated here so the delegate always gets a four-element buffer, even when adblWinRlt is
    // null.
    long[] arrayOfLong = new long[4];
    rasterMathOp(argSdoGeoRaster, argAoi, argOperations, argNoDataValues, ablobRlt, ageorAoiRlt, arrayOfLong, argOverwriteNoData, argOverWriteNoDataValue, Boolean.parseBoolean(argMaskInput));
    if (adblWinRlt != null) {
      adblWinRlt[0] = arrayOfLong[0];
      adblWinRlt[1] = arrayOfLong[1];
      adblWinRlt[2] = arrayOfLong[2];
      adblWinRlt[3] = arrayOfLong[3];
    }
  }

  /**
   * Single-source blob result. Both flags are sent as TRUE or FALSE in upper case. Placeholders: 1
   * area, 2 operations, 3 nodata, 4 returned geometry, 5 overwrite flag, 6 overwrite value, 7
   * mask, 8 blob, 9 to 12 window, 13 error text.
   */
  public void rasterMathOp(SdoGeoRaster argSdoGeoRaster, JGeometry argAoi, String[] argOperations, String argNoDataValues, Blob[] ablobRlt, JGeometry[] ageorAoiRlt, long[] alngWinRlt, boolean argOverwriteNoData, Double argOverWriteNoDataValue, boolean argMaskInput)
    throws Exception
  {
    String str1 = "declare\n  gr  sdo_georaster;\n  gr0 sdo_georaster;\n  lb  blob;\n  oWin sdo_number_array;\n" + SdoGeorAggrPKG.getValidateProcStr() + "begin\n   dbms_lob.createtemporary(lb, true);\n" + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, argSdoGeoRaster, "gr", false, false) + "   sdo_geor_ra.rasterMathOp(gr,?,?,?,lb,?,oWin,?,?,?);\n   ?:=lb;\n   ?:=oWin(1);\n   ?:=oWin(2);\n   ?:=oWin(3);\n   ?:=oWin(4);\n" + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    try (CallableStatement localCallableStatement = this.m_connection.prepareCall(str1)) {

      if (argAoi != null) {
        localCallableStatement.setObject(1, JGeometry.storeJS(argAoi, this.m_connection));
      }
      else
      {
        localCallableStatement.setNull(1, 2002, "MDSYS.SDO_GEOMETRY");
      }

      if (argOperations != null) {
        localCallableStatement.setArray(2, this.m_connection.createARRAY("MDSYS.SDO_STRING2_ARRAY", argOperations));
      }
      else
      {
        throw new Exception("Parameter operation can't be null.");
      }

      if (argNoDataValues != null) {
        localCallableStatement.setString(3, argNoDataValues);
      }
      else {
        localCallableStatement.setNull(3, 12);
      }

      // Upper case here, unlike the True/False text the georaster-result forms send.
      localCallableStatement.setString(5, String.valueOf(argOverwriteNoData).toUpperCase());
      if (argOverWriteNoDataValue != null) {
        localCallableStatement.setDouble(6, argOverWriteNoDataValue.doubleValue());
      }
      else {
        localCallableStatement.setNull(6, 8);
      }

      localCallableStatement.setString(7, String.valueOf(argMaskInput).toUpperCase());
      localCallableStatement.registerOutParameter(4, 2002, "MDSYS.SDO_GEOMETRY");
      localCallableStatement.registerOutParameter(8, 2004);
      localCallableStatement.registerOutParameter(9, 2);
      localCallableStatement.registerOutParameter(10, 2);
      localCallableStatement.registerOutParameter(11, 2);
      localCallableStatement.registerOutParameter(12, 2);
      localCallableStatement.registerOutParameter(13, 12);
      localCallableStatement.execute();

      String str2 = localCallableStatement.getString(13);
      if ((str2 != null) && (!str2.equals("null"))) {
        localCallableStatement.close();
        throw new Exception(str2);
      }
      // ablobRlt and ageorAoiRlt are written without a null check, unlike the optional window
      // array.
      ablobRlt[0] = localCallableStatement.getBlob(8);
      ageorAoiRlt[0] = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(localCallableStatement.getObject(4)));

      if (alngWinRlt != null) {
        alngWinRlt[0] = localCallableStatement.getLong(9);
        alngWinRlt[1] = localCallableStatement.getLong(10);
        alngWinRlt[2] = localCallableStatement.getLong(11);
        alngWinRlt[3] = localCallableStatement.getLong(12);
      }

      localCallableStatement.close();
    }
  }

  /**
   * Single-source form of the number-array overload with the same placeholder order: nodata array,
   * operations, mask, overwrite flag, overwrite value, parallel, and error text at 7.
   */
  public void rasterMathOp(SdoGeoRaster argSdoGeoRaster, double[] argNoDataValues, String[] argOperations, String argMaskInput, SdoGeoRaster argResGeoRaster, boolean argOverwriteNoData, Double argOverWriteNoDataValue, int argParallel)
    throws Exception
  {
    String parallelStr = null;
    if (argParallel > 1) parallelStr = "parallel=" + argParallel;
    String str1 = "declare\n  gr  sdo_georaster;\n  gr0 sdo_georaster;\n  gr1 sdo_georaster;\n" + SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, argSdoGeoRaster, "gr", false, false) + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, argResGeoRaster, "gr1", false, true) + "   sdo_geor_ra.rasterMathOp(gr,?,?,?,gr1,?,?,?);\n" + SdoGeorAggrPKG.getUpdateStmtStr(this.m_connection, argResGeoRaster, "gr1") + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";

    try (CallableStatement localCallableStatement = this.m_connection.prepareCall(str1)) {
      if (argNoDataValues != null) {
        localCallableStatement.setArray(1, this.m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", argNoDataValues));
      }
      else {
        localCallableStatement.setNull(1, 2003, "MDSYS.SDO_NUMBER_ARRAY");
      }

      if (argOperations != null) {
        localCallableStatement.setArray(2, this.m_connection.createARRAY("MDSYS.SDO_STRING2_ARRAY", argOperations));
      }
      else
      {
        throw new Exception("Parameter operation can't be null.");
      }

      if (argMaskInput != null) {
        localCallableStatement.setString(3, argMaskInput);
      }
      else {
        localCallableStatement.setNull(3, 12);
      }

      if (argOverwriteNoData) localCallableStatement.setString(4, "True");
      else localCallableStatement.setString(4, "False");

      if (argOverWriteNoDataValue != null) {
        localCallableStatement.setDouble(5, argOverWriteNoDataValue.doubleValue());
      }
      else {
        localCallableStatement.setNull(5, 8);
      }
      if (parallelStr != null) {
        localCallableStatement.setString(6, parallelStr);
      }
      else {
        localCallableStatement.setNull(6, 12);
      }
      localCallableStatement.registerOutParameter(7, 12);

      localCallableStatement.execute();
      String str2 = localCallableStatement.getString(7);
      if ((str2 != null) && (!str2.equals("null"))) {
        localCallableStatement.close();
        throw new Exception(str2);
      }

      localCallableStatement.close();
    }
  }
}
