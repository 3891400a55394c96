package oracle.spatial.georaster.sql;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Types;

import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.JGeoRaster;

/**
 * Wraps SDO_GEOR_RA procedures as anonymous PL/SQL blocks run over m_connection. Each method binds
 * parameters by the position of the '?' marks in its block, so any edit to a block's text must
 * renumber every later index.
 */
public class SdoGeorRaPKG {

  private OracleConnection m_connection = null;

  /*--------------------------------------------------------------------*
   * findCells()
   *--------------------------------------------------------------------*/
  /**
   * Finds the cells within raster object that match requested criteria.
   *
   * @throws  Exception  on errors
   */
  public void findCells(
          SdoGeoRaster raster,
          JGeometry area,
          String rasterCriteria, String bandCriteria,
          Blob[] rasterBlob,
          JGeometry[] windowExtent,
          long[] window,
          double[] background,
          boolean useMask, boolean clip)
    throws Exception
  {
    // Callers receive results through slot 0 of rasterBlob and windowExtent, so both need length
    // at least 1. A non-null window needs length at least 4. The statement is closed on both the
    // normal and the error path. A second close on a JDBC statement has no effect, so the close in
    // finally is harmless.
    CallableStatement cstmt = null;

    // Bind order: 1 area, 2 rasterCriteria, 3 bandCriteria, 4 window extent (out), 5 background, 6
    // useMask, 7 clip, 8 blob (out), 9-12 oWin(1..4) (out), 13 error text.
    String sqlstr =
      "declare\n" +
      "  gr sdo_georaster;\n" +
      "  lb  blob;\n" +
      "  oWin sdo_number_array;\n" + SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, false) +
      "   dbms_lob.createtemporary(lb, true);\n" +
      "   sdo_geor_ra.findcells(gr,?,?,?,lb,?,oWin,?,?,?);\n" +
      "   ?:=lb;\n" +
      "   ?:=oWin(1);\n" +
      "   ?:=oWin(2);\n" +
      "   ?:=oWin(3);\n" +
      "   ?:=oWin(4);\n" +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    try {
      cstmt = m_connection.prepareCall(sqlstr);

      if (area != null)
        cstmt.setObject(1, JGeometry.storeJS(area, m_connection));
      else
        cstmt.setNull(1, Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if (rasterCriteria != null)
        cstmt.setString(2, rasterCriteria);
      else
        cstmt.setNull(2, Types.VARCHAR);

      if (bandCriteria != null)
        cstmt.setString(3, bandCriteria);
      else
        cstmt.setNull(3, Types.VARCHAR);

      if (background != null)
        cstmt.setArray(5, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", background));
      else
        cstmt.setNull(5, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      // String.valueOf(true).toUpperCase() gives "TRUE", and false gives "FALSE".
      cstmt.setString(6, String.valueOf(useMask).toUpperCase());
      cstmt.setString(7, String.valueOf(clip).toUpperCase());

      // Index 4 is an OUT geometry that sits between IN parameters, because its position follows
      // the '?' order in the call.
      cstmt.registerOutParameter(4, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      cstmt.registerOutParameter(8, Types.BLOB);
      cstmt.registerOutParameter(9, Types.NUMERIC);
      cstmt.registerOutParameter(10, Types.NUMERIC);
      cstmt.registerOutParameter(11, Types.NUMERIC);
      cstmt.registerOutParameter(12, Types.NUMERIC);
      cstmt.registerOutParameter(13, Types.VARCHAR);

      cstmt.execute();

      String err = cstmt.getString(13);
      // A null result or the literal text "null" both mean success. Any other text becomes the
      // exception message.
      if ((err != null) && (!err.equals("null"))) {
        cstmt.close();
        throw new Exception(err);
      }

      rasterBlob[0] = cstmt.getBlob(8);
      windowExtent[0] = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(cstmt.getObject(4)));
      // A null window skips only the four cell bounds. The blob and the extent are still returned.
      if (window != null) {
        window[0] = cstmt.getLong(9);
        window[1] = cstmt.getLong(10);
        window[2] = cstmt.getLong(11);
        window[3] = cstmt.getLong(12);
      }

      cstmt.close();
    } finally {
      if (cstmt != null)
        cstmt.close();
    }
    cstmt = null;
  }

  /*--------------------------------------------------------------------*
   * isOverlap()
   *--------------------------------------------------------------------*/
  /**
   * Determines if two raster objects overlap.
   *
   * @throws  Exception  on errors
   */
  public boolean isOverlap(
          SdoGeoRaster raster1, SdoGeoRaster raster2, Double overlapPct)
    throws Exception
  {
    // The result is true only when the returned text equals "true", ignoring case. Any other text
    // yields false.
    CallableStatement cstmt = null;

    String sqlstr =
      "declare\n" +
      "  gr sdo_georaster;\n" +
      "  gr1 sdo_georaster;\n" + SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster1, "gr", false, false) +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster2, "gr1", false, false) +
      "   ?:=sdo_geor_ra.isOverlap(gr,gr1,?);\n" +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    try {
      cstmt = m_connection.prepareCall(sqlstr);

      cstmt.registerOutParameter(1, Types.VARCHAR);
      if (overlapPct != null)
        cstmt.setDouble(2, overlapPct.doubleValue());
      else
        cstmt.setNull(2, Types.DOUBLE);
      cstmt.registerOutParameter(3, Types.VARCHAR);
      cstmt.execute();

      String err = cstmt.getString(3);
      if ((err != null) && (!err.equals("null"))) {
        cstmt.close();
        throw new Exception(err);
      }

      String overlap = cstmt.getString(1);

      cstmt.close();
      // Setting cstmt to null after closing it keeps finally from closing it again.
      cstmt = null;
      
      if (overlap.equalsIgnoreCase("true"))
        return true;
      else
        return false;
    } finally {
      if (cstmt != null)
        cstmt.close();
    }
  }

  /*--------------------------------------------------------------------*
   * isOverlap()
   *--------------------------------------------------------------------*/
  /**
   * Determines if a list of raster objects overlap.
   *
   * @throws  Exception  on errors
   */
  public boolean isOverlap(
          SdoGeoRaster[] rasterList,
          Double overlapPct)
    throws Exception
  {
    CallableStatement cstmt = null;

    // georArray starts empty. The validate text for rasterList is placed after its constructor so
    // that it has a collection to fill.
    String sqlstr =
      "declare\n" +
      "  gr sdo_georaster;\n" +
      "  georArray sdo_georaster_array;\n" + SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      "   georArray:=sdo_georaster_array();\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, rasterList, "georArray", "gr") +
      "   ?:=sdo_geor_ra.isOverlap(georArray,?);\n" +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    try {
      cstmt = m_connection.prepareCall(sqlstr);

      cstmt.registerOutParameter(1, Types.VARCHAR);

      if (overlapPct != null)
        cstmt.setDouble(2, overlapPct.doubleValue());
      else
        cstmt.setNull(2, Types.DOUBLE);
      cstmt.registerOutParameter(3, Types.VARCHAR);
      cstmt.execute();

      String err = cstmt.getString(3);
      if ((err != null) && (!err.equals("null"))) {
        cstmt.close();
        throw new Exception(err);
      }

      String overlap = cstmt.getString(1);

      cstmt.close();
      cstmt = null;
      
      if (overlap.equalsIgnoreCase("true"))
        return true;
      else
        return false;
    } finally {
      if (cstmt != null)
        cstmt.close();
    }
  }

  /*--------------------------------------------------------------------*
   * isOverlap()
   *--------------------------------------------------------------------*/
  /**
   * Determines if overlapping raster objects exist from the 
   * resulting sql of cursorQuery.
   *
   * @throws  Exception  on errors
   */
  public boolean isOverlap(
          String cursorQuery,
          Double overlapPct)
    throws Exception
  {
    CallableStatement cstmt = null;

    // This block has no exception section and no error bind, so database errors surface as a
    // SQLException from execute. cursorQuery is opened as a dynamic ref cursor.
    String sqlstr =
      "declare\n" +
      "  mycursor   sys_refcursor;\n" +
      "begin\n" +
      "   OPEN mycursor FOR ?;\n" +
      "   ?:=sdo_geor_ra.isOverlap(mycursor,?);\n" +
      "end;";

    try {
      cstmt = m_connection.prepareCall(sqlstr);

      if (cursorQuery != null)
        cstmt.setString(1, cursorQuery);
      else
        cstmt.setNull(1, Types.VARCHAR);
      cstmt.registerOutParameter(2, Types.VARCHAR);
      if (overlapPct != null)
        cstmt.setDouble(3, overlapPct.doubleValue());
      else
        cstmt.setNull(3, Types.DOUBLE);
      cstmt.execute();

      String overlap = cstmt.getString(2);

      cstmt.close();
      cstmt = null;

      if (overlap.equalsIgnoreCase("true"))
        return true;
      else
        return false;
    } finally {
      if (cstmt != null)
        cstmt.close();
    }
  }

  /*--------------------------------------------------------------------*
   * rasterMathOp()
   *--------------------------------------------------------------------*/
  public void rasterMathOp(
          String rasterCursor,
          JGeometry area, String[] outrasterAttr,
          String bandCriteria,
          SdoGeoRaster outRaster, boolean clipFlag,
          Double overlapPct, String MathOp,
          int parallel_level)
    throws Exception
  {
    // Writes the result of MathOp into outRaster in the database. parallel_level is sent only when
    // above 1. For example, 4 becomes "parallel=4", while 0 or 1 binds NULL.
    CallableStatement cstmt = null;
    String parallel_str = null;
    if (parallel_level > 1)
      parallel_str = "parallel=" + parallel_level;

    // Bind order: 1 cursor query, 2 area, 3 outrasterAttr, 4 bandCriteria, 5 clip flag, 6
    // overlapPct, 7 MathOp, 8 parallel string, 9 error text. The outRaster validate text comes
    // before the call that uses gr1, and the update text comes after it. Moving either one across
    // the call changes which state of gr1 it sees.
    String sqlstr =
      "declare\n" +
      "  gr1 sdo_georaster;\n" +
      "  mycursor   sys_refcursor;\n" + SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      "   OPEN mycursor FOR ?;\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, outRaster, "gr1", false, true) +
      "   sdo_geor_ra.rasterMathOp(mycursor,?,?,?,gr1,?,?,?,?);\n" +
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection, outRaster, "gr1") +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    try {
      cstmt = m_connection.prepareCall(sqlstr);

      if (rasterCursor != null)
        cstmt.setString(1, rasterCursor);
      else
        cstmt.setNull(1, Types.VARCHAR);

      if (area != null)
        cstmt.setObject(2, JGeometry.storeJS(area, m_connection));
      else
        cstmt.setNull(2, Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      // A null outrasterAttr aborts after prepareCall but before execute. The prepared statement
      // is still closed in finally.
      if (outrasterAttr != null)
        cstmt.setArray(3, m_connection.createARRAY("MDSYS.SDO_STRING2_ARRAY", outrasterAttr));
      else
        throw new Exception("Parameter operation can't be null.");

      if (bandCriteria != null)
        cstmt.setString(4, bandCriteria);
      else
        cstmt.setNull(4, Types.VARCHAR);

      // The clip flag is sent as mixed-case "True" or "False". In findCells, by contrast, it is
      // upper case.
      if (clipFlag)
        cstmt.setString(5, "True");
      else
        cstmt.setString(5, "False");

      if (overlapPct != null)
        cstmt.setDouble(6, overlapPct.doubleValue());
      else
        cstmt.setNull(6, Types.DOUBLE);

      if (MathOp != null)
        cstmt.setString(7, MathOp);
      else
        cstmt.setNull(7, Types.VARCHAR);

      if (parallel_str != null)
        cstmt.setString(8, parallel_str);
      else
        cstmt.setNull(8, Types.VARCHAR);

      cstmt.registerOutParameter(9, Types.VARCHAR);
      cstmt.execute();

      String err = cstmt.getString(9);
      if ((err != null) && (!err.equals("null"))) {
        cstmt.close();
        throw new Exception(err);
      }

      cstmt.close();
    } finally {
      if (cstmt != null)
        cstmt.close();
    }
    cstmt = null;
  }

  /*--------------------------------------------------------------------*
   * rasterMathOp()
   *--------------------------------------------------------------------*/
  public void rasterMathOp(
          String rasterCursor,
          JGeometry area, String[] outrasterAttr,
          String bandCriteria,
          Blob[] rasterBlob, JGeometry[] windowExtent, double[] window,
          boolean clipFlag,
          Double overlapPct, String MathOp)
    throws Exception
  {
    // Returns the math result as a blob instead of storing it in a raster. window is a double[]
    // here, and each long bound is widened on assignment.
    CallableStatement cstmt = null;

    // Bind order: 1 cursor query, 2 area, 3 outrasterAttr, 4 bandCriteria, 5 window extent (out),
    // 6 clip flag, 7 overlapPct, 8 MathOp, 9 blob (out), 10-13 oWin(1..4) (out), 14 error text.
    // This variant has no parallel parameter.
    String sqlstr =
      "declare\n" +
      "  lb  blob;\n" +
      "  oWin sdo_number_array;\n" +
      "  mycursor   sys_refcursor;\n" + SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      "   dbms_lob.createtemporary(lb, true);\n" +
      "   OPEN mycursor FOR ?;\n" +
      "   sdo_geor_ra.rasterMathOp(mycursor,?,?,?,lb,?,oWin,?,?,?);\n" +
      "   ?:=lb;\n" +
      "   ?:=oWin(1);\n" +
      "   ?:=oWin(2);\n" +
      "   ?:=oWin(3);\n" +
      "   ?:=oWin(4);\n" +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    try {
      cstmt = m_connection.prepareCall(sqlstr);

      if (rasterCursor != null)
        cstmt.setString(1, rasterCursor);
      else
        cstmt.setNull(1, Types.VARCHAR);

      if (area != null)
        cstmt.setObject(2, JGeometry.storeJS(area, m_connection));
      else
        cstmt.setNull(2, Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if (outrasterAttr != null)
        cstmt.setArray(3, m_connection.createARRAY("MDSYS.SDO_STRING2_ARRAY", outrasterAttr));
      else
        throw new Exception("Parameter operation can't be null.");

      if (bandCriteria != null)
        cstmt.setString(4, bandCriteria);
      else
        cstmt.setNull(4, Types.VARCHAR);

      // The clip flag is bind 6, not 5, because the OUT geometry occupies index 5.
      if (clipFlag)
        cstmt.setString(6, "True");
      else
        cstmt.setString(6, "False");

      if (overlapPct != null)
        cstmt.setDouble(7, overlapPct.doubleValue());
      else
        cstmt.setNull(7, Types.DOUBLE);

      if (MathOp != null)
        cstmt.setString(8, MathOp);
      else
        cstmt.setNull(8, Types.VARCHAR);

      cstmt.registerOutParameter(5, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      cstmt.registerOutParameter(9, Types.BLOB);
      cstmt.registerOutParameter(10, Types.NUMERIC);
      cstmt.registerOutParameter(11, Types.NUMERIC);
      cstmt.registerOutParameter(12, Types.NUMERIC);
      cstmt.registerOutParameter(13, Types.NUMERIC);
      cstmt.registerOutParameter(14, Types.VARCHAR);

      cstmt.execute();

      String err = cstmt.getString(14);
      if ((err != null) && (!err.equals("null"))) {
        cstmt.close();
        throw new Exception(err);
      }

      rasterBlob[0] = cstmt.getBlob(9);
      windowExtent[0] = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(cstmt.getObject(5)));
      if (window != null) {
        window[0] = cstmt.getLong(10);
        window[1] = cstmt.getLong(11);
        window[2] = cstmt.getLong(12);
        window[3] = cstmt.getLong(13);
      }

      cstmt.close();
    } finally {
      if (cstmt != null)
        cstmt.close();
    }
    cstmt = null;
  }

  /*--------------------------------------------------------------------*
   * rasterMathOp()
   *--------------------------------------------------------------------*/
  public void rasterMathOp(
          String rasterCursor,
          double[] numbers, String[] outrasterAttr,
          String bandCriteria,
          SdoGeoRaster outRaster, boolean clipFlag,
          Double overlapPct,
          int parallel_level)
    throws Exception
  {
    // Applies the math using the constant array numbers instead of a MathOp string. A null numbers
    // binds a NULL SDO_NUMBER_ARRAY. parallel_level follows the same rule as the MathOp variant:
    // it is sent only when above 1.
    CallableStatement cstmt = null;
    String parallel_str = null;
    if (parallel_level > 1)
      parallel_str = "parallel=" + parallel_level;

    // Bind order: 1 cursor query, 2 numbers, 3 outrasterAttr, 4 bandCriteria, 5 clip flag, 6
    // overlapPct, 7 parallel string, 8 error text.
    String sqlstr =
      "declare\n" +
      "  gr1 sdo_georaster;\n" +
      "  mycursor   sys_refcursor;\n" + SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      "   OPEN mycursor FOR ?;\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, outRaster, "gr1", false, true) +
      "   sdo_geor_ra.rasterMathOp(mycursor,?,?,?,gr1,?,?,?);\n" +
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection, outRaster, "gr1") +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    try {
      cstmt = m_connection.prepareCall(sqlstr);

      if (rasterCursor != null)
        cstmt.setString(1, rasterCursor);
      else
        cstmt.setNull(1, Types.VARCHAR);

      if (numbers != null)
        cstmt.setArray(2, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", numbers));
      else
        cstmt.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if (outrasterAttr != null)
        cstmt.setArray(3, m_connection.createARRAY("MDSYS.SDO_STRING2_ARRAY", outrasterAttr));
      else
        throw new Exception("Parameter operation can't be null.");

      if (bandCriteria != null)
        cstmt.setString(4, bandCriteria);
      else
        cstmt.setNull(4, Types.VARCHAR);

      if (clipFlag)
        cstmt.setString(5, "True");
      else
        cstmt.setString(5, "False");

      if (overlapPct != null)
        cstmt.setDouble(6, overlapPct.doubleValue());
      else
        cstmt.setNull(6, Types.DOUBLE);

      if (parallel_str != null)
        cstmt.setString(7, parallel_str);
      else
        cstmt.setNull(7, Types.VARCHAR);

      cstmt.registerOutParameter(8, Types.VARCHAR);
      
      cstmt.execute();

      String err = cstmt.getString(8);
      if ((err != null) && (!err.equals("null"))) {
        cstmt.close();
        throw new Exception(err);
      }

      cstmt.close();
    } finally {
      if (cstmt != null)
        cstmt.close();
    }
    cstmt = null;
  }

  /*--------------------------------------------------------------------*
   * rasterMathOp()
   *--------------------------------------------------------------------*/
  public void rasterMathOp(
          String rasterCursor,
          double[] numbers, String[] outrasterAttr,
          String bandCriteria,
          Blob[] rasterBlob, JGeometry[] windowExtent, double[] window,
          boolean clipFlag,
          Double overlapPct)
    throws Exception
  {
    CallableStatement cstmt = null;

    // Bind order: 1 cursor query, 2 numbers, 3 outrasterAttr, 4 bandCriteria, 5 window extent
    // (out), 6 clip flag, 7 overlapPct, 8 blob (out), 9-12 oWin(1..4) (out), 13 error text.
    String sqlstr =
      "declare\n" +
      "  lb  blob;\n" +
      "  oWin sdo_number_array;\n" +
      "  mycursor   sys_refcursor;\n" + SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      "   dbms_lob.createtemporary(lb, true);\n" +
      "   OPEN mycursor FOR ?;\n" +
      "   sdo_geor_ra.rasterMathOp(mycursor,?,?,?,lb,?,oWin,?,?);\n" +
      "   ?:=lb;\n" +
      "   ?:=oWin(1);\n" +
      "   ?:=oWin(2);\n" +
      "   ?:=oWin(3);\n" +
      "   ?:=oWin(4);\n" +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    try {
      cstmt = m_connection.prepareCall(sqlstr);

      if (rasterCursor != null)
        cstmt.setString(1, rasterCursor);
      else
        cstmt.setNull(1, Types.VARCHAR);

      if (numbers != null)
        cstmt.setArray(2, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", numbers));
      else
        cstmt.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if (outrasterAttr != null)
        cstmt.setArray(3, m_connection.createARRAY("MDSYS.SDO_STRING2_ARRAY", outrasterAttr));
      else
        throw new Exception("Parameter operation can't be null.");

      if (bandCriteria != null)
        cstmt.setString(4, bandCriteria);
      else
        cstmt.setNull(4, Types.VARCHAR);

      if (clipFlag)
        cstmt.setString(6, "True");
      else
        cstmt.setString(6, "False");

      if (overlapPct != null)
        cstmt.setDouble(7, overlapPct.doubleValue());
      else
        cstmt.setNull(7, Types.DOUBLE);

      cstmt.registerOutParameter(5, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      cstmt.registerOutParameter(8, Types.BLOB);
      cstmt.registerOutParameter(9, Types.NUMERIC);
      cstmt.registerOutParameter(10, Types.NUMERIC);
      cstmt.registerOutParameter(11, Types.NUMERIC);
      cstmt.registerOutParameter(12, Types.NUMERIC);
      cstmt.registerOutParameter(13, Types.VARCHAR);

      cstmt.execute();

      String err = cstmt.getString(13);
      if ((err != null) && (!err.equals("null"))) {
        cstmt.close();
        throw new Exception(err);
      }

      rasterBlob[0] = cstmt.getBlob(8);
      windowExtent[0] = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(cstmt.getObject(5)));
      if (window != null) {
        window[0] = cstmt.getLong(9);
        window[1] = cstmt.getLong(10);
        window[2] = cstmt.getLong(11);
        window[3] = cstmt.getLong(12);
      }

      cstmt.close();
    } finally {
      if (cstmt != null)
        cstmt.close();
    }
    cstmt = null;
  }

  /*--------------------------------------------------------------------*
   * rasterMathOp()
   *--------------------------------------------------------------------*/
  public void rasterMathOp(
          String rasterCursor,
          String[] outrasterAttr, String bandCriteria,
          SdoGeoRaster outRaster, boolean clipFlag,
          Double overlapPct,
          int parallel_level)
    throws Exception
  {
    // This variant has neither an area nor a numbers/MathOp argument. outrasterAttr is therefore
    // bind 2, and every later index is one lower than in the numbers variant.
    CallableStatement cstmt = null;
    String parallel_str = null;
    if (parallel_level > 1)
      parallel_str = "parallel=" + parallel_level;

    // Bind order: 1 cursor query, 2 outrasterAttr, 3 bandCriteria, 4 clip flag, 5 overlapPct, 6
    // parallel string, 7 error text.
    String sqlstr =
      "declare\n" +
      "  gr1 sdo_georaster;\n" +
      "  mycursor   sys_refcursor;\n" + SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      "   OPEN mycursor FOR ?;\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, outRaster, "gr1", false, true) +
      "   sdo_geor_ra.rasterMathOp(mycursor,?,?,gr1,?,?,?);\n" +
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection, outRaster, "gr1") +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    try {
      cstmt = m_connection.prepareCall(sqlstr);

      if (rasterCursor != null)
        cstmt.setString(1, rasterCursor);
      else
        cstmt.setNull(1, Types.VARCHAR);

      if (outrasterAttr != null)
        cstmt.setArray(2, m_connection.createARRAY("MDSYS.SDO_STRING2_ARRAY", outrasterAttr));
      else
        throw new Exception("Parameter operation can't be null.");

      if (bandCriteria != null)
        cstmt.setString(3, bandCriteria);
      else
        cstmt.setNull(3, Types.VARCHAR);

      if (clipFlag)
        cstmt.setString(4, "True");
      else
        cstmt.setString(4, "False");

      if (overlapPct != null)
        cstmt.setDouble(5, overlapPct.doubleValue());
      else
        cstmt.setNull(5, Types.DOUBLE);

      if (parallel_str != null)
        cstmt.setString(6, parallel_str);
      else
        cstmt.setNull(6, Types.VARCHAR);

      cstmt.registerOutParameter(7, Types.VARCHAR);
      
      cstmt.execute();

      String err = cstmt.getString(7);
      if ((err != null) && (!err.equals("null"))) {
        cstmt.close();
        throw new Exception(err);
      }

      cstmt.close();
    } finally {
      if (cstmt != null)
        cstmt.close();
    }
    cstmt = null;
  }
}
