/*
 * Reads and writes cells of one stored GeoRaster by building anonymous PL/SQL blocks that call the
 * sdo_geor package over the connection of the wrapped JGeoRaster. Most window-based methods shift
 * caller row and column numbers by the raster's upper-left coordinates, pick a block shape by the
 * database major (and sometimes minor) version, bind inputs by position, and copy the window the
 * database reports into a caller-supplied long array. Failures are recorded for getLastException
 * and signalled by a null return in the subset and reprojection methods, while the cell, block and
 * table methods throw instead. Subset and reprojection calls write the requested level and window
 * into shared fields under this object's lock. Static helpers produce declaration, validation,
 * update and exception-handler fragments, which the data-array readers splice together in that
 * order.
 */
package oracle.spatial.georaster;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import javax.imageio.stream.ImageInputStream;

import oracle.jdbc.OracleArray;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleTypes;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.sql.SdoGeoRaster;
import oracle.spatial.georaster.util.GeorUtil;
import oracle.spatial.util.Util;
import oracle.sql.BLOB;
import oracle.sql.NUMBER;

/**
 * Each instance is bound to one JGeoRaster for its whole life and keeps per-instance state (last
 * exception, output area, last requested window), so results of one call can be replaced by the
 * next call on the same instance.
 */
public class JRaster {

  /**
   * Supplies the connection, schema, table, column, raster ID, raster data table, metadata and
   * database version that every method reads; set only by the constructor.
   */
  private JGeoRaster m_georaster;
  /**
   * Holds the srid argument of the most recent subset or reprojection call that records a level;
   * written under this object's lock and compared after the query by the byte[] window subset
   * reader.
   */
  protected int m_pyramidLevel = 0;
  /**
   * These four window fields hold the last requested window after the upper-left shift has been
   * added, so they are absolute cell numbers, not the raster-relative numbers the caller passed
   * in.
   */
  protected long m_startRow;
  protected long m_startColumn;
  protected long m_endRow;
  protected long m_endColumn;
  /**
   * Filled from the output geometry of each reprojection call, and replaced even when that call
   * then fails on a null blob; stays null until a reprojection has run.
   */
  protected JGeometry m_outArea = null;

  /**
   * Number of bytes moved per read or write when copying between streams and blobs; a 10000-byte
   * copy is split into 4096, 4096 and 1808.
   */
  private static final int CHUNKSIZE = 4096;

  /**
   * Shared by all methods of this instance; methods that clear it at the start leave null after
   * success, while methods that throw never touch it, so a stale value may remain from an earlier
   * call.
   */
  private Exception lastException = null;

  /**
   * These three messages are wrapped in IllegalStateException by setLastException(String) when a
   * precondition fails or the database returns no blob.
   */
  private static final String MINIMUM_VERSION_11 = "database version supported is 11 or newer";
  private static final String NULL_BLOB = "reprojection returned a null blob";
  private static final String INVALID_WINDOW = "window parameter should be a 2 dimension geometry";

  /**
   * Returns declaration-section text, so it must be spliced between "declare" and "begin". It
   * declares the owner, table and column variables that getUpdateStmtStr later reads, an
   * error-message variable that the exception handler reports, and a function validate that looks
   * up the owning table of a data table and raster ID in all_sdo_geor_sysdata, then selects that
   * GeoRaster, appending the forUpdate text to the query. Any error inside validate yields null
   * instead of an exception, so the caller's generated code can raise its own message.
   */
  static String getValidateProcStr() {

    String sb = "" +
      "  SdoGeorAggrPKG_out_owner varchar2(132);\n" +
      "  SdoGeorAggrPKG_out_table_name varchar2(132);\n" +
      "  SdoGeorAggrPKG_out_column_name varchar2(3000);\n" +
      "  SdoGeorAggrPKG_error_message varchar2(300):='';\n" +
      "  Function validate(rdt varchar2,rid number,owner out varchar2,tableName out varchar2,colName out varchar2,forUpdate varchar2) return sdo_georaster\n" +
      "  is\n" +
      "    num number;\n" +
      "    geor sdo_georaster;\n" +
      "  begin\n" +
      "    EXECUTE IMMEDIATE 'select owner,table_name,column_name from all_sdo_geor_sysdata where rdt_table_name=:1 and raster_id=:2' into owner,tableName,colName using replace(rdt,'\"'),rid;\n" +
      "    execute immediate 'SELECT t.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(colName)||\n" +
      "      ' FROM '||SYS.DBMS_ASSERT.ENQUOTE_NAME(owner,false)||'.'||" +
      "SYS.DBMS_ASSERT.ENQUOTE_NAME(tableName)||' t where t.'||" +
      "SYS.DBMS_ASSERT.ENQUOTE_NAME(colName)||'.RASTERDATATABLE=:1 and t." +
      "'||SYS.DBMS_ASSERT.ENQUOTE_NAME(colName)||'.RASTERID=:2'||forUpdate into geor using replace(rdt,'\"'),rid;\n" +
      "    return geor;\n" +
      "  Exception \n" +
      "       when others  \n" +
      "       then  \n" +
      "          return null; \n" +
      "  end;\n" +
      "";

    return sb;
  }

  /**
   * Emits the statement that loads a GeoRaster into variable gr through validate. A null geor
   * throws GeoRasterException unless nullable is true, in which case gr is simply set to null.
   * updateFlag passes " for update" as the forUpdate argument so the row is locked. When validate
   * returns null, the generated code stores an "Invalid RDT:RID" message and raises storage_error,
   * which the handler from getExceptionStmtStr turns into the returned message; a raster ID of 5
   * appears as 5.0 because doubleValue is printed.
   */
  String getValidateStmtStr(Connection conn, SdoGeoRaster geor, String gr,
      boolean nullable, boolean updateFlag) throws Exception {
    String sb = "";

    if (geor == null) {
      if (nullable == false) {
        throw new GeoRasterException(
          "RDT/RID is invalid.");

      } else {
        sb += "  " + gr + ":=null;\n";
      }
    } else {
      String opt = "";
      if (updateFlag == true) {
        opt = " for update";
      }

      // Double quotes are stripped before enquoting and the result is then wrapped as a string
      // literal; validate removes double quotes again with replace before comparing against
      // all_sdo_geor_sysdata.
      String rdtName = Util.enquoteTableName(conn, geor.getRasterDataTable().replaceAll("\"", ""));
      sb += "  " + gr + ":=validate(" +
        enquoteLiteral(rdtName) +
        "," +
        geor.getRasterID().doubleValue() +
        ",SdoGeorAggrPKG_out_owner,SdoGeorAggrPKG_out_table_name,SdoGeorAggrPKG_out_column_name,'" +
        opt +
        "');\n" +
        "  if(" +
        gr +
        " is null)\n" +
        "  then\n" +
        "    SdoGeorAggrPKG_error_message:=" +
        enquoteLiteral("Invalid RDT:RID==>" + rdtName + ":" + geor.getRasterID().doubleValue()) +
        ";\n" +
        "    raise storage_error;\n" +
        "  end if;\n";
    }

    return sb;
  }

  /**
   * Emits one validate call per array element into the temporary variable tmpName, then extends
   * the collection arrList and stores the value in its last slot, so the collection order matches
   * the array order. A null array throws GeoRasterException, an empty array emits no statements,
   * and a null element fails with NullPointerException when its data table is read.
   */
  String getValidateStmtStr(Connection conn, SdoGeoRaster[] georArray,
                             String arrList, String tmpName) throws Exception {
    String sb = "";

    if (georArray == null) {
      throw new GeoRasterException("SdoGeoRaster[] parameter is invalid.");
    } else {

      for (int i = 0; i < georArray.length; i++) {
        String rdtName = Util.enquoteTableName(conn, georArray[i].getRasterDataTable().replaceAll("\"", ""));
        sb += "  " + tmpName + ":=validate(" +
          enquoteLiteral(rdtName) +
          "," +
          georArray[i].getRasterID().doubleValue() +
          ",SdoGeorAggrPKG_out_owner,SdoGeorAggrPKG_out_table_name,SdoGeorAggrPKG_out_column_name,'');\n" +
          "  if(" +
          tmpName +
          " is null)\n" +
          "  then\n" +
          "    SdoGeorAggrPKG_error_message:=" +
          enquoteLiteral("Invalid RDT:RID==>" + rdtName + ":" + georArray[i].getRasterID().doubleValue()) +
          ";\n" +
          "    raise storage_error;\n" +
          "  end if;\n" +
          "  " + arrList + ".extend;\n" +
          "  " + arrList + "(" + arrList + ".last):=" + tmpName + ";\n";
      }
    }

    return sb;
  }

  /**
   * Emits an update that writes gr back to the row found by an earlier validate call, because it
   * reads the owner, table and column variables that validate fills; it must therefore follow
   * getValidateStmtStr in the same block. The raster ID is bound as a double and the data-table
   * name is bound with spaces, single quotes and double quotes removed.
   */
  static String getUpdateStmtStr(Connection conn, SdoGeoRaster geor, String gr) throws Exception {

    String sb = "  EXECUTE IMMEDIATE 'UPDATE '||SYS.DBMS_ASSERT.ENQUOTE_NAME(SdoGeorAggrPKG_out_owner,false)||'.'||" +
      "SYS.DBMS_ASSERT.ENQUOTE_NAME(SdoGeorAggrPKG_out_table_name)||' a SET a.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(SdoGeorAggrPKG_out_column_name)||'=:1 where a.'||" +
      "SYS.DBMS_ASSERT.ENQUOTE_NAME(SdoGeorAggrPKG_out_column_name)||'.rasterid" +
      "=:2 and a.'||" +
      "SYS.DBMS_ASSERT.ENQUOTE_NAME(SdoGeorAggrPKG_out_column_name)||'.RASTERDATATABLE=:3' using " +
      gr + "," +
      geor.getRasterID().doubleValue() +
      ",'" +
      Util.enquoteTableName(conn, geor.getRasterDataTable()).replaceAll(" ", "").replaceAll("'", "").replaceAll("\"", "") +
      "';\n";

    return sb;
  }

  /**
   * Returns an exception handler without a closing "end", so callers append "end;". Its only
   * placeholder sits at the very end of the block, which makes it the highest-numbered parameter
   * and the one callers register as a VARCHAR output.
   */
  static String getExceptionStmtStr() {

    String sb = "" +
      "  Exception \n" +
      "       when others  \n" +
      "       then  \n" +
      "          if(sqlcode!=-6500) \n" +
      "          then \n" +
      "            SdoGeorAggrPKG_error_message:=sqlerrm; \n" +
      "          end if;\n" +
      "          ?:=SdoGeorAggrPKG_error_message; \n" +
      "";

    return sb;
  }

  /**
   * Only reachable from this package or subclasses; the JGeoRaster passed here is used by every
   * later call.
   */
  protected JRaster(JGeoRaster georaster) {
    m_georaster = georaster;
  }

  /**
   * Returns the area produced by the most recent reprojection on this instance, not necessarily by
   * the caller's own call when the instance is shared.
   */
  public JGeometry getOutArea() {
    return m_outArea;
  }

  public Exception getLastException() {
    return lastException;
  }

  private void setLastException(Exception e) {
    lastException = e;
  }

  /**
   * Wraps a plain message so getLastException always returns an Exception object.
   */
  private void setLastException(String info) {
    lastException = new IllegalStateException(info);
  }

  private void clearLastException() {
    lastException = null;
  }

  /**
   * Produces a SELECT INTO with no trailing semicolon, so callers finish it with ";" or with " for
   * update;" to lock the row.
   */
  private static String getSelectGeoRasterStr(JGeoRaster georaster, String var) throws SQLException {
    String column = Util.enquoteColumnName(georaster.getConnection(), georaster.getGeoRasterColumn());
    return "   SELECT a." + column + " into " + var + "  FROM " +
      getGeoRasterTableStr(georaster) + " a WHERE " + getRasterCondStr(georaster, column);
  }

  /**
   * Writes the local variable back to the same row; used after an sdo_geor procedure has changed
   * the local copy, otherwise that change would stay in the PL/SQL variable only.
   */
  private static String getUpdateGeoRasterStr(JGeoRaster georaster, String var) throws SQLException {
    String column = Util.enquoteColumnName(georaster.getConnection(), georaster.getGeoRasterColumn());
    return "   UPDATE " + getGeoRasterTableStr(georaster) + " a SET a." + column + "=" + var +
      " WHERE " + getRasterCondStr(georaster, column);
  }

  private static String getGeoRasterTableStr(JGeoRaster georaster) throws SQLException {
    Connection conn = georaster.getConnection();
    return Util.enquoteNameSQLName(conn, georaster.getSchemaName()) + "." +
      Util.enquoteTableName(conn, georaster.getGeoRasterTable());
  }

  /**
   * The row is matched on raster ID printed as a double and on the upper-cased data-table name as
   * a literal; raster ID 7 with data table rdt_1 gives "a.col.rasterid=7.0 and
   * a.col.RASTERDATATABLE='RDT_1'".
   */
  private static String getRasterCondStr(JGeoRaster georaster, String column) {
    return "a." + column + ".rasterid=" + georaster.getRasterID().doubleValue() +
      " and a." + column + ".RASTERDATATABLE=" +
      enquoteLiteral(georaster.getRasterDataTable().toUpperCase());
  }

  /**
   * Doubles each single quote and wraps the value in single quotes; "it's" becomes 'it''s'.
   */
  private static String enquoteLiteral(String value) {
    return "'" + value.replace("'", "''") + "'";
  }

  /**
   * Reprojects the part of the raster inside a 2-D geometry window and returns the encoded bytes.
   * It checks the window and database version first, then builds the storage options string, binds
   * twelve placeholders, runs sdo_geor.reproject and copies the temporary blob into a byte array.
   * Any failure inside the query returns null with the exception recorded and its message printed
   * to standard error.
   */
  public byte[] getReprojectedRasterSubset(int srid,
                                            JGeometry window,
                                            String mask_value,
                                            String param,
                                            int bandno,
                                            String cellDepth,
                                            String compression,
                                            String interleaving,
                                            int quality,
                                            int tableType,
                                            long[] outputWindow,
                                            double[] nodata) {

    // The window check runs before clearLastException, so an invalid window replaces whatever
    // exception an earlier call left.
    if (window == null || window.getDimensions() != 2) {
      setLastException(INVALID_WINDOW);
      return null;
    }
    if (m_georaster.m_dbMajorVersion < 11) {
      setLastException(MINIMUM_VERSION_11);
      return null;
    }
    clearLastException();

    Blob result = null;
    Connection conn = m_georaster.getConnection();
    String schemaName;
    String tableName;
    String columnName;
    try {
      schemaName = Util.enquoteNameSQLName(conn, m_georaster.getSchemaName());
      tableName = Util.enquoteTableName(conn, m_georaster.getGeoRasterTable());
      columnName = Util.enquoteColumnName(conn, m_georaster.getGeoRasterColumn());
    } catch (SQLException e) {
      setLastException(e);
      return null;
    }
    NUMBER rid = m_georaster.getRasterID();
    String rdt = m_georaster.getRasterDataTable();
    String opt = "";

    // cellDepth must be non-null because equalsIgnoreCase is called on it outside the try block; a
    // cellDepth equal to the raster's current depth is left out of the options so only compression
    // and interleaving are sent.
    if (cellDepth.equalsIgnoreCase(m_georaster.getMetadataObject().getRasterInfo().getCellDepth())) {
      opt = "compression=" + compression + ",interleaving=" + interleaving;
    } else {
      opt = "compression=" + compression + ",cellDepth=" +
        cellDepth + ",interleaving=" + interleaving;
    }
    // The quality setting is appended only for JPEG-B or JPEG-F, compared case-sensitively here;
    // other compressions ignore the quality argument.
    if (compression != null &&
        (compression.equals("JPEG-B") || compression.equals("JPEG-F"))) {
      opt += ",quality=" + quality;
    }

    // Only the level is recorded; the window fields keep the values from the previous call on this
    // instance.
    synchronized (this) {
      m_pyramidLevel = srid;
    }

    // Placeholders 1 and 2 select the row by raster ID and upper-cased data table, 3 to 9 are
    // srid, window geometry, param, resampling, options, tableType and nodata, and 10 to 12 return
    // the blob, the output window and the output area. The temporary blob lb is created before the
    // call so reproject has a destination to write into.
    String query =
      "declare\n" +
        "  gr sdo_georaster;\n" +
        "  lb blob;\n" +
        "  oArea sdo_geometry;\n" +
        "  oWin sdo_number_array;\n" + "begin\n" +
        "oWin:=sdo_number_array(0,0,0,0);\n" +
        "dbms_lob.createtemporary(lb,true);\n" + "select a." +
        columnName +
        " into gr from " +
        schemaName +
        "." +
        tableName +
        " a where a." +
        columnName +
        ".rasterid = ? and UPPER(a." +
        columnName +
        ".rasterdatatable) = ?;\n" +
        "sdo_geor.reproject(gr,?, ?,?,?,?,?,lb,oArea,oWin,?);\n" +
        "?:=lb;\n" +
        "?:=oWin;\n" +
        "?:=oArea;\n" +
        "end;\n" + "";
    try (CallableStatement stmt = conn.prepareCall(query); ) {
      OracleCallableStatement ostmt = GeorUtil.getOracleCallableStatement(stmt);
      OracleConnection oconn = GeorUtil.getOracleConnection(conn);
      ostmt.setNUMBER(1, rid);
      ostmt.setString(2,  rdt);
      ostmt.setLong(3, srid);
      ostmt.setObject(4, JGeometry.storeJS(conn, window));
      ostmt.setString(5, param);
      // mask_value is passed with a "resampling=" prefix and is not normalized here, unlike the
      // row/column overload.
      ostmt.setString(6, "resampling=" + mask_value);
      ostmt.setString(7, opt);
      ostmt.setInt(8, tableType);

      // A null nodata is bound as a typed null array so the procedure receives no nodata values
      // rather than an empty list.
      if (nodata == null) {
        ostmt.setNull(9, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      } else {
        Array array = oconn.createOracleArray("MDSYS.SDO_NUMBER_ARRAY", nodata);
        ostmt.setArray(9, array);
      }

      ostmt.registerOutParameter(10, OracleTypes.BLOB);
      ostmt.registerOutParameter(11, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      ostmt.registerOutParameter(12, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
      ostmt.execute();

      result = ostmt.getBlob(10);
      OracleArray out = (OracleArray) ostmt.getArray(11);
      // The output window is copied only when the caller passed an array with at least four slots;
      // a null or shorter array is ignored and the window is lost.
      long[] rectangle = out.getLongArray();

      if (outputWindow != null && outputWindow.length >= 4) {
        outputWindow[0] = rectangle[0];
        outputWindow[1] = rectangle[1];
        outputWindow[2] = rectangle[2];
        outputWindow[3] = rectangle[3];
      }

      Object outgeom = ostmt.getObject(12);
      // The output area is stored before the null-blob check, so m_outArea is updated even when
      // this call then returns null.
      m_outArea = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(outgeom));

      if (result == null) {
        setLastException(NULL_BLOB);
        return null;
      }

      // The whole blob is read into one array; the length is cast to int, so this path holds the
      // result in memory at once.
      byte[] data = result.getBytes(1, (int) result.length());
      return data;
    } catch (Exception e) {
      System.err.println(e.getMessage());
      if (JGeoRaster.m_debug)
        e.printStackTrace();

      setLastException(e);
      return null;
    } finally {
      // The temporary blob is freed after its bytes have been copied; a failure while freeing is
      // printed only in debug mode and does not change the returned value.
      try {
        if (result != null) {
          result.free();
        }
      } catch (Exception e) {
        if (JGeoRaster.m_debug)
          e.printStackTrace();
      }
    }
  }

  /**
   * Row/column form of the reprojection: the window is given as raster-relative cell numbers,
   * which are shifted by the upper-left coordinates before being sent as a four-number array.
   * Otherwise the flow matches the geometry form.
   */
  public byte[] getReprojectedRasterSubset(int srid,
                                            long startRow,
                                            long startColumn,
                                            long endRow,
                                            long endColumn,
                                            String mask_value,
                                            String param,
                                            int bandno,
                                            String cellDepth,
                                            String compression,
                                            String interleaving,
                                            int quality,
                                            int tableType,
                                            long[] outputWindow,
                                            double[] nodata) {
    if (m_georaster.m_dbMajorVersion < 11) {
      setLastException(MINIMUM_VERSION_11);
      return null;
    }
    clearLastException();

    // A null mask_value throws NullPointerException here, outside the try block, instead of
    // returning null.
    mask_value = mask_value.toUpperCase();
    // Any resampling name outside the five accepted ones becomes NN; "bilinear" becomes "BILINEAR"
    // and is kept, while "lanczos" becomes "NN".
    if (!mask_value.equals("NN") &&
        !mask_value.equals("BILINEAR") &&
        !mask_value.equals("AVERAGE4") &&
        !mask_value.equals("AVERAGE16") &&
        !mask_value.equals("CUBIC"))
      mask_value = "NN";

    // Upper-left coordinate 1 shifts columns and coordinate 0 shifts rows; a missing coordinate
    // counts as 0. With an upper-left row of 100, a caller window of rows 0 to 99 is sent as rows
    // 100 to 199.
    long colThreshold = 0;
    RasterInfo rinfo = m_georaster.getMetadataObject().getRasterInfo();

    if (rinfo.getULTCoordinate(1) != null) {
      colThreshold = rinfo.getULTCoordinate(1);
    }
    long rowThreshold = 0;

    if (rinfo.getULTCoordinate(0) != null) {
      rowThreshold = rinfo.getULTCoordinate(0);
    }

    startRow += rowThreshold;
    endRow += rowThreshold;
    startColumn += colThreshold;
    endColumn += colThreshold;

    Blob result = null;
    Connection conn = m_georaster.getConnection();
    String schemaName;
    String tableName;
    String columnName;
    try {
      schemaName = Util.enquoteNameSQLName(conn, m_georaster.getSchemaName());
      tableName = Util.enquoteTableName(conn, m_georaster.getGeoRasterTable());
      columnName = Util.enquoteColumnName(conn, m_georaster.getGeoRasterColumn());
    } catch (SQLException e) {
      setLastException(e);
      return null;
    }
    NUMBER rid = m_georaster.getRasterID();
    String rdt = m_georaster.getRasterDataTable();
    // Here the cell depth is always included in the options, and JPEG-B is matched ignoring case
    // while JPEG-F is matched exactly.
    String opt = "compression=" + compression + ",cellDepth=" + cellDepth + ",interleaving=" + interleaving;
    if ("JPEG-B".equalsIgnoreCase(compression) || "JPEG-F".equals(compression))
      opt += ",quality=" + quality;

    // The stored window is the shifted one, so readers of these fields see absolute cell numbers.
    synchronized (this) {
      m_pyramidLevel = srid;
      m_startRow = startRow;
      m_startColumn = startColumn;
      m_endRow = endRow;
      m_endColumn = endColumn;
    }

    String sql =
      "declare\n" +
        "  gr sdo_georaster;\n" +
        "  lb blob;\n" +
        "  oArea sdo_geometry;\n" +
        "  oWin sdo_number_array;\n" + "begin\n" +
        "oWin:=sdo_number_array(0,0,0,0);\n" +
        "dbms_lob.createtemporary(lb,true);\n" + "select a." +
        columnName +
        " into gr from " +
        schemaName +
        "." +
        tableName +
        " a where a." +
        columnName +
        ".rasterid = ? and UPPER(a." +
        columnName +
        ".rasterdatatable) = ?;\n" +
        "sdo_geor.reproject(gr,?, ?,?,?,?,?,lb,oArea,oWin,? );\n" +
        "?:=lb;\n" +
        "?:=oWin;\n" +
        "?:=oArea;\n" +
        "end;\n" + "";
    try (CallableStatement stmt = conn.prepareCall(sql); ) {
      OracleCallableStatement ostmt = GeorUtil.getOracleCallableStatement(stmt);
      OracleConnection oconn = GeorUtil.getOracleConnection(conn);
      ostmt.setNUMBER(1, rid);
      ostmt.setString(2,  rdt);
      ostmt.setLong(3, srid);

      // The window array order is startRow, startColumn, endRow, endColumn; sdo_geor receives it
      // at placeholder 4 in place of the geometry used by the other overload.
      Array array =
      oconn.createOracleArray("MDSYS.SDO_NUMBER_ARRAY",
                              new long[] { startRow, startColumn, endRow,
                                           endColumn });
      ostmt.setArray(4, array);
      ostmt.setString(5, param);
      ostmt.setString(6, "resampling=" + mask_value);
      ostmt.setString(7, opt);
      ostmt.setInt(8, tableType);

      if (nodata == null) {
        ostmt.setNull(9, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      } else {
        array = oconn.createOracleArray("MDSYS.SDO_NUMBER_ARRAY", nodata);
        ostmt.setArray(9, array);
      }

      ostmt.registerOutParameter(10, OracleTypes.BLOB);
      ostmt.registerOutParameter(11, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      ostmt.registerOutParameter(12, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
      ostmt.execute();

      result = ostmt.getBlob(10);
      OracleArray out = (OracleArray) ostmt.getArray(11);
      long[] rectangle = out.getLongArray();

      if (outputWindow != null && outputWindow.length >= 4) {
        outputWindow[0] = rectangle[0];
        outputWindow[1] = rectangle[1];
        outputWindow[2] = rectangle[2];
        outputWindow[3] = rectangle[3];
      }
      Object outgeom = ostmt.getObject(12);
      m_outArea = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(outgeom));

      if (result == null) {
        setLastException(NULL_BLOB);
        return null;
      }

      byte[] data = result.getBytes(1, (int) result.length());
      return data;
    } catch (Exception e) {
      System.err.println(e.getMessage());
      if (JGeoRaster.m_debug)
        e.printStackTrace();

      setLastException(e);
      return null;
    } finally {
      try {
        if (result != null) {
          result.free();
        }
      } catch (Exception e) {
        if (JGeoRaster.m_debug)
          e.printStackTrace();
      }
    }
  }

  /**
   * Casts the Blob from the JDBC-standard method to the driver's BLOB class; a returned Blob of
   * another class throws ClassCastException, and a null result stays null.
   */
  @Deprecated
  public BLOB getReprojectedRasterSubsetBlob(int srid,
                                              JGeometry window,
                                              String mask_value,
                                              String param,
                                              String cellDepth,
                                              String compression,
                                              String interleaving,
                                              int quality,
                                              int tableType,
                                              long[] outputWindow,
                                              double[] nodata) {
     return (BLOB)getReprojectedRasterSubsetBlobJS(srid, window, mask_value, param, cellDepth, compression, interleaving, quality, tableType, outputWindow, nodata);
  }

  /**
   * Converts the geometry window to a cell window at level srid and then calls the row/column
   * form, which returns the blob without freeing it so the caller owns it.
   */
  public Blob getReprojectedRasterSubsetBlobJS(int srid,
                                              JGeometry window,
                                              String mask_value,
                                              String param,
                                              String cellDepth,
                                              String compression,
                                              String interleaving,
                                              int quality,
                                              int tableType,
                                              long[] outputWindow,
                                              double[] nodata) {
    if (window == null || window.getDimensions() != 2) {
      setLastException(INVALID_WINDOW);
      return null;
    }
    clearLastException();

    // The MBR is read as startRow, startColumn, endRow, endColumn, and the casts truncate toward
    // zero: 10.7 becomes 10 and -0.5 becomes 0.
    double[] bds =
       m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(window,
                                                                                    srid).getMBR();
                                                                                              
    long startRow = (long) bds[0];
    long startColumn = (long) bds[1];
    long endRow = (long) bds[2];
    long endColumn = (long) bds[3];
    // Upper-left coordinates are subtracted here because the row/column overload adds them back;
    // with an upper-left row of 100, an MBR row of 150 becomes 50 here and 150 again before the
    // query.
    if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null) {
      startRow -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
      endRow -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
    }
    if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null) {
      startColumn -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
      endColumn -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
    }
    
    // Goes through the deprecated BLOB overload, so the result is cast to BLOB on the way and then
    // widened back to Blob.
    return getReprojectedRasterSubsetBlob(srid, startRow, startColumn, endRow, endColumn, 
              mask_value, param, cellDepth, compression, interleaving, quality, tableType, outputWindow, nodata);    
  }
  
  @Deprecated
  public BLOB getReprojectedRasterSubsetBlob(int srid,
                                              long startRow,
                                              long startColumn,
                                              long endRow,
                                              long endColumn,
                                              String mask_value,
                                              String param,
                                              String cellDepth,
                                              String compression,
                                              String interleaving,
                                              int quality,
                                              int tableType,
                                              long[] outputWindow,
                                              double[] nodata) {
     return (BLOB)getReprojectedRasterSubsetBlobJS(srid, startRow, startColumn, endRow, endColumn, mask_value, param, cellDepth, compression, interleaving, quality, tableType, outputWindow, nodata);
  }

  /**
   * Returns the reprojected data as the live blob instead of bytes; the caller owns it and must
   * free it. Unlike the byte[] forms, a failure to quote names throws IllegalArgumentException
   * rather than returning null, and tableType is bound with setLong.
   */
  public Blob getReprojectedRasterSubsetBlobJS(int srid,
                                              long startRow,
                                              long startColumn,
                                              long endRow,
                                              long endColumn,
                                              String mask_value,
                                              String param,
                                              String cellDepth,
                                              String compression,
                                              String interleaving,
                                              int quality,
                                              int tableType,
                                              long[] outputWindow,
                                              double[] nodata) {
    if (m_georaster.m_dbMajorVersion < 11) {
      setLastException(MINIMUM_VERSION_11);
      return null;
    }
    clearLastException();

    long col_thresh = 0;

    if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) !=
        null) {
      col_thresh = m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
    }

    long row_thresh = 0;

    if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) !=
        null) {
      row_thresh = m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
    }

    startRow += row_thresh;
    endRow += row_thresh;
    startColumn += col_thresh;
    endColumn += col_thresh;

    Blob result = null;
    Connection conn = m_georaster.getConnection();
    String schemaName = null;
    String tableName = null;
    String columnName = null;
    
    try {
      schemaName = Util.enquoteNameSQLName(conn, m_georaster.getSchemaName());
      tableName = Util.enquoteTableName(conn, m_georaster.getGeoRasterTable());
      columnName = Util.enquoteColumnName(conn, m_georaster.getGeoRasterColumn());
    } catch (SQLException e) {
      // The original SQLException is kept as the cause, so callers can still inspect it.
      throw new IllegalArgumentException(e.getMessage(), e);
    }
    
    NUMBER rid = m_georaster.getRasterID();
    String rdt = m_georaster.getRasterDataTable();
    String opt = "";

    // As in the geometry byte[] form, the cell depth is sent only when it differs from the
    // raster's current depth, ignoring case.
    if (cellDepth.equalsIgnoreCase(m_georaster.getMetadataObject().getRasterInfo().getCellDepth())) {
      opt = "compression=" + compression + ",interleaving=" + interleaving;
    } else {
      opt = "compression=" + compression + ",cellDepth=" +
        cellDepth + ",interleaving=" + interleaving;
    }
    if (compression != null &&
        (compression.equals("JPEG-B") || compression.equals("JPEG-F"))) {
      opt += ",quality=" + quality;
    }

    synchronized (this) {
      m_pyramidLevel = srid;
      m_startRow = startRow;
      m_startColumn = startColumn;
      m_endRow = endRow;
      m_endColumn = endColumn;
    }

    String query =
      "declare\n" +
        "  gr sdo_georaster;\n" +
        "  lb blob;\n" +
        "  oArea sdo_geometry;\n" +
        "  oWin sdo_number_array;\n" + "begin\n" +
        "oWin:=sdo_number_array(0,0,0,0);\n" +
        "dbms_lob.createtemporary(lb,true);\n" + "select a." +
        columnName +
        " into gr from " +
        schemaName +
        "." +
        tableName +
        " a where a." +
        columnName +
        ".rasterid = ? and UPPER(a." +
        columnName +
        ".rasterdatatable) = ?;\n" +
        "sdo_geor.reproject(gr,?, ?,?,?,?,?,lb,oArea,oWin,?);\n" +
        "?:=lb;\n" +
        "?:=oWin;\n" +
        "?:=oArea;\n" +
        "end;\n" + "";

    try (CallableStatement stmt = conn.prepareCall(query); ) {
      OracleCallableStatement ostmt = GeorUtil.getOracleCallableStatement(stmt);
      OracleConnection oconn = GeorUtil.getOracleConnection(conn);
      ostmt.setNUMBER(1, rid);
      ostmt.setString(2,  rdt);
      ostmt.setLong(3, srid);

      Array array =
      oconn.createOracleArray("MDSYS.SDO_NUMBER_ARRAY",
                              new long[] { startRow, startColumn, endRow,
                                           endColumn });
      ostmt.setArray(4, array);
      ostmt.setString(5, param);
      ostmt.setString(6, "resampling=" + mask_value);
      ostmt.setString(7, opt);
      ostmt.setLong(8, tableType);

      if (nodata == null) {
        ostmt.setNull(9, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      } else {
        array = oconn.createOracleArray("MDSYS.SDO_NUMBER_ARRAY", nodata);
        ostmt.setArray(9, array);
      }

      ostmt.registerOutParameter(10, OracleTypes.BLOB);
      ostmt.registerOutParameter(11, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      ostmt.registerOutParameter(12, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
      ostmt.execute();

      result = ostmt.getBlob(10);
      OracleArray out = (OracleArray) ostmt.getArray(11);
      long[] rectangle = out.getLongArray();

      // The output area is read before the output window is copied; both are read after execute,
      // so the order does not affect what is returned.
      Object outgeom = ostmt.getObject(12);
      m_outArea = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(outgeom));

      if (outputWindow != null && outputWindow.length >= 4) {
        outputWindow[0] = rectangle[0];
        outputWindow[1] = rectangle[1];
        outputWindow[2] = rectangle[2];
        outputWindow[3] = rectangle[3];
      }
      Blob data = result;
      // the caller owns the returned blob, so it must not be freed below
      result = null;
      return data;
    } catch (Exception e) {
      setLastException(e);
      return null;
    } finally {
      try {
        if (result != null) {
          result.free();
        }
      } catch (Exception e) {}
    }
  }

  @Deprecated
  public BLOB getRasterSubsetBlob(int srid,
                                   long startRow,
                                   long startColumn,
                                   long endRow,
                                   long endColumn,
                                   String mask_value,
                                   String cellDepth,
                                   String compression,
                                   String interleaving,
                                   int quality,
                                   long[] outputWindow,
                                   double[] nodata) {
    return (BLOB)getRasterSubsetBlobJS(srid, startRow, startColumn, endRow, endColumn, mask_value,
                              cellDepth, compression, interleaving, quality,
                              outputWindow, nodata);                          
  }
  
  /**
   * Reads a subset into a database blob and returns it unfreed. No version guard applies: on major
   * version 11 or newer the call also takes nodata values and reports the output window, while
   * older versions get a shorter call and the window is computed here by clamping to the level's
   * extent. An SQLException while quoting names throws IllegalArgumentException; later failures
   * return null with the exception recorded.
   */
  public Blob getRasterSubsetBlobJS(int srid,
                                   long startRow,
                                   long startColumn,
                                   long endRow,
                                   long endColumn,
                                   String mask_value,
                                   String cellDepth,
                                   String compression,
                                   String interleaving,
                                   int quality,
                                   long[] outputWindow,
                                   double[] nodata) {
    clearLastException();

    long col_thresh = 0;

    if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) !=
        null) {
      col_thresh = m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
    }

    long row_thresh = 0;

    if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) !=
        null) {
      row_thresh = m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
    }

    startRow += row_thresh;
    endRow += row_thresh;
    startColumn += col_thresh;
    endColumn += col_thresh;

    Blob result = null;
    Connection conn = m_georaster.getConnection();
    String schemaName = null;
    String tableName = null;
    String columnName = null;
    
    try {
      schemaName = Util.enquoteNameSQLName(conn, m_georaster.getSchemaName());
      tableName = Util.enquoteTableName(conn, m_georaster.getGeoRasterTable());
      columnName = Util.enquoteColumnName(conn, m_georaster.getGeoRasterColumn());
    } catch (SQLException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
    
    NUMBER rid = m_georaster.getRasterID();
    String rdt = m_georaster.getRasterDataTable();
    String opt = "compression=" + compression + ",cellDepth=" + cellDepth +
      ",interleaving=" + interleaving;
    if (compression != null &&
        (compression.equals("JPEG-B") || compression.equals("JPEG-F"))) {
      opt += ",quality=" + quality;
    }

    try {
      String query;
      // The two block shapes differ in parameter count, so the binding code below must follow the
      // same version test to keep placeholder numbers aligned.
      if (m_georaster.m_dbMajorVersion >= 11) {
        query =
          "declare\n" +
          "  gr sdo_georaster;\n" +
          "  lb blob;\n" +
          "  oWin sdo_number_array;\n" + "begin\n" +
          "oWin:=sdo_number_array(0,0,0,0);\n" +
          "dbms_lob.createtemporary(lb,true);\n" + "select a." +
          columnName +
          " into gr from " +
          schemaName +
          "." +
          tableName +
          " a where a." +
          columnName +
          ".rasterid = ? and UPPER(a." +
          columnName +
          ".rasterdatatable) = ?;\n" +
          "sdo_geor.getRasterSubset(gr,?,?,?,lb,oWin,?,?);\n" +
          "?:=lb;\n" +
          "?:=oWin;\n" +
          "end;\n" +
          "";
      } else {
        query =
          "declare\n" + "gr sdo_georaster;\n" + "lb blob;\n" + "begin\n" +
          "dbms_lob.createtemporary(lb,true);\n" + "select a." +
          columnName +
          " into gr from " +
          schemaName +
          "." +
          tableName +
          " a where a." +
          columnName +
          ".rasterid = ? and UPPER(a." +
          columnName +
          ".rasterdatatable) = ?;\n" +
          "sdo_geor.getRasterSubset(gr,?,?,?,lb,?);\n" + "?:=lb;\n" + "end;\n" +
          "";
      }
      
      try (CallableStatement stmt = conn.prepareCall(query); ) {
        OracleConnection oconn = GeorUtil.getOracleConnection(conn);
        OracleCallableStatement ostmt = GeorUtil.getOracleCallableStatement(stmt);
        ostmt.setNUMBER(1, rid);
        ostmt.setString(2,  rdt);
        ostmt.setLong(3, srid);
        // Uses createARRAY here while other methods use createOracleArray; both build an
        // SDO_NUMBER_ARRAY with the window in startRow, startColumn, endRow, endColumn order.
        Array array = oconn.createARRAY("MDSYS.SDO_NUMBER_ARRAY", new long[]{startRow, startColumn, endRow, endColumn});
        ostmt.setArray(4, array);
        ostmt.setString(5, mask_value);
        ostmt.setString(6, opt);

        // On version 11 or newer, placeholder 7 is nodata, 8 the blob and 9 the output window;
        // older versions use 7 for the blob.
        if (m_georaster.m_dbMajorVersion >= 11) {
          if (nodata == null) {
            ostmt.setNull(7, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
          } else {
            array = oconn.createARRAY("MDSYS.SDO_NUMBER_ARRAY", nodata);
            ostmt.setArray(7, array);
          }

          ostmt.registerOutParameter(8, OracleTypes.BLOB);
          ostmt.registerOutParameter(9, OracleTypes.ARRAY,
                                     "MDSYS.SDO_NUMBER_ARRAY");
          ostmt.execute();
          result = ostmt.getBlob(8);
          conn.getTypeMap().put("NUMBER", long.class);

          OracleArray out = (OracleArray) ostmt.getArray(9);
          long[] rectangle = out.getLongArray();

          if (outputWindow != null && outputWindow.length >= 4) {
            outputWindow[0] = rectangle[0];
            outputWindow[1] = rectangle[1];
            outputWindow[2] = rectangle[2];
            outputWindow[3] = rectangle[3];
          }
        } else {
          ostmt.registerOutParameter(7, OracleTypes.BLOB);
          ostmt.execute();
          result = ostmt.getBlob(7);

          // Before version 11 the database reports no window, so the shift is undone and the
          // window is clamped: rows 1000 at srid 2 give a level size of 4 and a last row of 249,
          // so endRow 300 becomes 249 and startRow -5 becomes 0.
          startRow -= row_thresh;
          endRow -= row_thresh;
          startColumn -= col_thresh;
          endColumn -= col_thresh;

          long rowSize = 0;

          long columnSize = 0;

          if (m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0) != null) {
            rowSize = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0);
          }
          if (m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1) != null) {
            columnSize = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1);
          }

          // Each pyramid level halves the dimensions, so level srid divides them by 2 to the power
          // srid.
          int levelSize = (int) Math.pow(2, srid);
          if (startRow < 0)
            startRow = 0;
          if (endRow > rowSize / levelSize - 1)
            endRow = rowSize / levelSize - 1;
          if (startColumn < 0)
            startColumn = 0;
          if (endColumn > columnSize / levelSize - 1)
            endColumn = columnSize / levelSize - 1;

          // In this branch outputWindow is written without a null or length check; a null or short
          // array raises an exception that the outer catch records, returning null.
          outputWindow[0] = startRow;
          outputWindow[1] = startColumn;
          outputWindow[2] = endRow;
          outputWindow[3] = endColumn;
        }

        return result;
      }
    } catch (Exception e) {
      setLastException(e);
      return null;
    }
  }

  @Deprecated
  BLOB getRasterSubsetBlob(int srid,
                            JGeometry window,
                            String mask_value,
                            String cellDepth,
                            String compression,
                            String interleaving,
                            int quality,
                            long[] outputWindow,
                            double[] nodata) {
    return (BLOB)getRasterSubsetBlobJS(srid, window, mask_value, cellDepth, 
                                       compression, interleaving, quality, outputWindow, nodata);
  }
                                            
  /**
   * Converts the 2-D geometry window to raster-relative cells at level srid, then calls the
   * row/column form, which adds the upper-left shift back.
   */
  public Blob getRasterSubsetBlobJS(int srid,
                            JGeometry window,
                            String mask_value,
                            String cellDepth,
                            String compression,
                            String interleaving,
                            int quality,
                            long[] outputWindow,
                            double[] nodata) {
    if (window == null || window.getDimensions() != 2) {
      setLastException(INVALID_WINDOW);
      return null;
    }
    clearLastException();

    double[] bds =
       m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(window,
                                                                                    srid).getMBR();
    long startRow = (long) bds[0];
    long startColumn = (long) bds[1];
    long endRow = (long) bds[2];
    long endColumn = (long) bds[3];
    
    if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null) {
      startRow -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
      endRow -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
    }
    if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null) {
      startColumn -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
      endColumn -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
    }
    
    return getRasterSubsetBlobJS(srid, startRow, startColumn, endRow, endColumn, mask_value,
                     cellDepth, compression, interleaving, quality, outputWindow, nodata);                         
  }

  /**
   * Passes the geometry window straight to sdo_geor.getRasterSubset and returns the blob it fills,
   * without reporting the output window. Placeholders: 1 and 2 select the row, 3 the window
   * geometry, 4 srid, 5 mask_value, 6 param, 7 nodata, 8 the data-table flag and 9 the blob.
   */
  public Blob getRasterSubset(int srid,
                                  JGeometry window,
                                  String mask_value,
                                  String param,
                                  double[] nodata,
                                  String datatable) {
    if (window == null || window.getDimensions() != 2) {
      setLastException(INVALID_WINDOW);
      return null;
    }
    clearLastException();

    Connection conn = m_georaster.getConnection();
    String schemaName;
    String tableName;
    String columnName;
    try {
      schemaName = Util.enquoteNameSQLName(conn, m_georaster.getSchemaName());
      tableName = Util.enquoteTableName(conn, m_georaster.getGeoRasterTable());
      columnName = Util.enquoteColumnName(conn, m_georaster.getGeoRasterColumn());
    } catch (SQLException e) {
      setLastException(e);
      return null;
    }
    NUMBER rid = m_georaster.getRasterID();

    String rdt = m_georaster.getRasterDataTable();

    // Only "false" in any case selects FALSE; every other text, including an empty string, selects
    // TRUE, and a null datatable throws NullPointerException outside the try block.
    String datatable_t = "TRUE";
    if (datatable.equalsIgnoreCase("FALSE"))
      datatable_t = "FALSE";
    
    String sql =
      "declare\n" +
        "  gr sdo_georaster;\n" +
        "  lb blob;\n" +
        "  oWin sdo_geometry;\n" + "begin\n" +
        "dbms_lob.createtemporary(lb,true);\n" + "select a." +
        columnName +
        " into gr from " +
        schemaName +
        "." +
        tableName +
        " a where a." +
        columnName +
        ".rasterid = ? and UPPER(a." +
        columnName +
        ".rasterdatatable) = ?;\n" +
        "oWin:=?;\n" +
        "sdo_geor.getRasterSubset(gr,?,oWin,?,lb,?,?,?);\n" +
        "?:=lb;\n" + "end;\n" + "";
    try (CallableStatement stmt = conn.prepareCall(sql); ) {
      OracleConnection oconn = GeorUtil.getOracleConnection(conn);
      OracleCallableStatement ostmt = GeorUtil.getOracleCallableStatement(stmt);
      ostmt.setNUMBER(1, rid);
      ostmt.setString(2,  rdt);

      // The geometry is stored through JGeometry.store here, while the byte[] data-array reader
      // uses storeJS.
      ostmt.setObject(3, JGeometry.store(window, conn));
      ostmt.setLong(4, srid);
      ostmt.setString(5, mask_value);
      ostmt.setString(6, param);

      if (nodata == null) {
        ostmt.setNull(7, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      } else {
        Array array = oconn.createOracleArray("MDSYS.SDO_NUMBER_ARRAY", nodata);
        ostmt.setArray(7, array);
      }

      ostmt.setString(8, datatable_t);
      ostmt.registerOutParameter(9, OracleTypes.BLOB);

      ostmt.execute();

      // The temporary blob is returned without being freed; the caller owns it.
      return ostmt.getBlob(9);
    } catch (Exception e) {
      setLastException(e);
      return null;
    }
  }

  /**
   * Same as the previous overload but with an extra output array outWin at placeholder 10, copied
   * into outputWindow when it has at least four slots.
   */
  public Blob getRasterSubset(int srid,
                                   JGeometry window,
                                   String mask_value,
                                   long[] outputWindow,
                                   String param,
                                   double[] nodata,
                                   String datatable) {
    if (window == null || window.getDimensions() != 2) {
      setLastException(INVALID_WINDOW);
      return null;
    }
    clearLastException();

    Connection conn = m_georaster.getConnection();
    String schemaName;
    String tableName;
    String columnName;
    try {
      schemaName = Util.enquoteNameSQLName(conn, m_georaster.getSchemaName());
      tableName = Util.enquoteTableName(conn, m_georaster.getGeoRasterTable());
      columnName = Util.enquoteColumnName(conn, m_georaster.getGeoRasterColumn());
    } catch (SQLException e) {
      setLastException(e);
      return null;
    }
    NUMBER rid = m_georaster.getRasterID();

    String rdt = m_georaster.getRasterDataTable();

    String datatable_t = "TRUE";
    if (datatable.equalsIgnoreCase("FALSE"))
      datatable_t = "FALSE";

    String sql =
      "declare\n" +
        "  gr sdo_georaster;\n" +
        "  lb blob;\n" +
        "  oWin sdo_geometry;\n" +
        "  outWin sdo_number_array;\n" + "begin\n" +
        "dbms_lob.createtemporary(lb,true);\n" + "select a." +
        columnName +
        " into gr from " +
        schemaName +
        "." +
        tableName +
        " a where a." +
        columnName +
        ".rasterid = ? and UPPER(a." +
        columnName +
        ".rasterdatatable) = ?;\n" +
        "oWin:=?;\n" +
        "sdo_geor.getRasterSubset(gr,?,oWin,?,lb,outWin,?,?,?);\n" +
        "?:=lb;\n" +
        "?:=outWin;\n" + "end;\n" + "";
    try (CallableStatement stmt = conn.prepareCall(sql); ) {
      OracleCallableStatement ostmt = GeorUtil.getOracleCallableStatement(stmt);
      OracleConnection oconn = GeorUtil.getOracleConnection(conn);
      ostmt.setNUMBER(1, rid);
      ostmt.setString(2,  rdt);

      ostmt.setObject(3, JGeometry.store(window, conn));
      ostmt.setLong(4, srid);
      ostmt.setString(5, mask_value);
      ostmt.setString(6, param);

      if (nodata == null) {
        ostmt.setNull(7, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      } else {
        Array array = oconn.createOracleArray("MDSYS.SDO_NUMBER_ARRAY", nodata);
        ostmt.setArray(7, array);
      }

      ostmt.setString(8, datatable_t);

      ostmt.registerOutParameter(9, OracleTypes.BLOB);
      ostmt.registerOutParameter(10, OracleTypes.ARRAY,
                                 "MDSYS.SDO_NUMBER_ARRAY");
      ostmt.execute();

      Blob result1 = ostmt.getBlob(9);
      OracleArray out = (OracleArray) ostmt.getArray(10);
      long[] rectangle = out.getLongArray();

      if (outputWindow != null && outputWindow.length >= 4) {
        outputWindow[0] = rectangle[0];
        outputWindow[1] = rectangle[1];
        outputWindow[2] = rectangle[2];
        outputWindow[3] = rectangle[3];
      }

      return result1;
    } catch (Exception e) {
      setLastException(e);
      return null;
    }
  }

  /**
   * Converts the geometry window to raster-relative cells and calls the row/column byte[] form,
   * which does the shift, version branching and copy.
   */
  public byte[] getRasterSubset(int srid,
                                JGeometry window,
                                String mask_value,
                                int tableType,
                                String cellDepth,
                                String compression,
                                String interleaving,
                                int quality,
                                long[] outputWindow,
                                double[] nodata) {
    if (window == null || window.getDimensions() != 2) {
      setLastException(INVALID_WINDOW);
      return null;
    }
    clearLastException();

    double[] bds =
      m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(window,
                                                                           srid).getMBR();
    long startRow = (long) bds[0];
    long startColumn = (long) bds[1];
    long endRow = (long) bds[2];
    long endColumn = (long) bds[3];

    if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null) {
      startRow -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
      endRow -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
    }
    if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null) {
      startColumn -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
      endColumn -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
    }
    
    return getRasterSubset(srid, startRow, startColumn, endRow, endColumn, 
        mask_value, tableType, cellDepth, compression, interleaving, 
        quality, outputWindow, nodata);
  }

  /**
   * Reads a subset into a temporary blob and copies it into a byte array, choosing one of three
   * call shapes: major version 11 or newer, otherwise minor version 2 or newer, otherwise the
   * oldest form with neither options nor a reported window. The two older shapes clamp the window
   * locally. If another call on this instance changed the recorded level or window in the
   * meantime, null is returned.
   */
  public byte[] getRasterSubset(int srid,
                                    long startRow,
                                    long startColumn,
                                    long endRow,
                                    long endColumn,
                                    String mask_value,
                                    int tableType,
                                    String cellDepth,
                                    String compression,
                                    String interleaving,
                                    int quality,
                                    long[] outputWindow,
                                    double[] nodata) {
    clearLastException();

    long col_thresh = 0;

    if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) !=
        null) {
      col_thresh = m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
    }

    long row_thresh = 0;

    if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) !=
        null) {
      row_thresh = m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
    }

    startRow += row_thresh;
    endRow += row_thresh;
    startColumn += col_thresh;
    endColumn += col_thresh;

    Blob result = null;
    Connection conn = m_georaster.getConnection();
    String schemaName;
    String tableName;
    String columnName;
    try {
      schemaName = Util.enquoteNameSQLName(conn, m_georaster.getSchemaName());
      tableName = Util.enquoteTableName(conn, m_georaster.getGeoRasterTable());
      columnName = Util.enquoteColumnName(conn, m_georaster.getGeoRasterColumn());
    } catch (SQLException e) {
      setLastException(e);
      return null;
    }
    NUMBER rid = m_georaster.getRasterID();
    String rdt = m_georaster.getRasterDataTable();

    String opt = "";
    // cellDepth and compression must be non-null, since both are dereferenced outside the try
    // block and a null throws instead of returning null.
    if (cellDepth.equalsIgnoreCase(m_georaster.getMetadataObject().getRasterInfo().getCellDepth())) {
      opt = "compression=" + compression + ",interleaving=" + interleaving;
    } else {
      opt = "compression=" + compression + ",cellDepth=" +
        cellDepth + ",interleaving=" + interleaving;
    }
    if (compression.equals("JPEG-B") || compression.equals("JPEG-F")) {
      opt += ",quality=" + quality;
    }
    opt.replaceAll("'", "");

    synchronized (this) {
      m_pyramidLevel = srid;
      m_startRow = startRow;
      m_startColumn = startColumn;
      m_endRow = endRow;
      m_endColumn = endColumn;
    }

    // Snapshots of this call's shifted window, kept for the comparison made after the query.
    final long reqStartRow = startRow, reqStartColumn = startColumn, reqEndRow = endRow, reqEndColumn = endColumn;
    String sql;

    // The minor version is checked only when the major version is below 11, so 11.1 takes the
    // first branch.
    if (m_georaster.m_dbMajorVersion >= 11) {
      sql =
        "declare\n" +
          "  gr sdo_georaster;\n" +
          "  lb blob;\n" +
          "  oWin sdo_number_array;\n" + "begin\n" +
          "oWin:=sdo_number_array(0,0,0,0);\n" +
          "dbms_lob.createtemporary(lb,true);\n" + "select a." +
          columnName +
          " into gr from " +
          schemaName +
          "." +
          tableName +
          " a where a." +
          columnName +
          ".rasterid = ? and UPPER(a." +
          columnName +
          ".rasterdatatable) = ?;\n" +
          "sdo_geor.getRasterSubset(gr,?, ?,?,lb,oWin,?,?);\n" +
          "?:=lb;\n" +
          "?:=oWin;\n" +
          "end;\n" +
          "";
    } else if (m_georaster.m_dbMinorVersion >= 2) {
      sql =
        "declare\n" +
          "gr sdo_georaster;\n" +
          "lb blob;\n" +
          "begin\n" +
          "dbms_lob.createtemporary(lb,true);\n" +
          "select a." +
          columnName +
          " into gr from " +
          schemaName +
          "." +
          tableName +
          " a where a." +
          columnName +
          ".rasterid = ? and UPPER(a." +
          columnName +
          ".rasterdatatable) = ?;\n" +
          "sdo_geor.getRasterSubset(gr,?, ?, ?, lb ,?);\n" +
          "?:=lb;\n" +
          "end;\n" +
          "";
    } else {
      sql =
        "declare\n" + "gr sdo_georaster;\n" + "lb blob;\n" + "begin\n" +
        "dbms_lob.createtemporary(lb,true);\n" + "select a." +
        columnName +
        " into gr from " +
        schemaName +
        "." +
        tableName +
        " a where a." +
        columnName +
        ".rasterid = ? and UPPER(a." +
        columnName +
        ".rasterdatatable) = ?;\n" +
        "sdo_geor.getRasterSubset(gr,?, ?,?, lb);\n" + "?:=lb;\n" + "end;\n" +
        "";
    }
    
    try (CallableStatement stmt = conn.prepareCall(sql); ) {
      OracleCallableStatement ostmt = GeorUtil.getOracleCallableStatement(stmt);
      OracleConnection oconn = GeorUtil.getOracleConnection(conn);
      ostmt.setNUMBER(1, rid);
      ostmt.setString(2,  rdt);
      ostmt.setLong(3, srid);
      Array array =
      oconn.createOracleArray("MDSYS.SDO_NUMBER_ARRAY",
                              new long[] { startRow, startColumn, endRow,
                                           endColumn });
      ostmt.setArray(4, array);
      // Placeholders are numbered as they are bound: on version 11 or newer mask is 5, options 6,
      // nodata 7, blob 8 and window 9; with minor version 2 or newer mask is 5, options 6 and blob
      // 7; otherwise mask is 5 and blob 6. The getBlob indexes below depend on this numbering.
      int param_index = 5;
      ostmt.setString(param_index++, mask_value);
      if (m_georaster.m_dbMajorVersion >= 11) {
        ostmt.setString(param_index++, opt);

        if (nodata == null) {
          ostmt.setNull(param_index++, OracleTypes.ARRAY,
                         "MDSYS.SDO_NUMBER_ARRAY");
        } else {
          array = oconn.createOracleArray("MDSYS.SDO_NUMBER_ARRAY", nodata);
          ostmt.setArray(param_index++, array);
        }

        ostmt.registerOutParameter(param_index++, OracleTypes.BLOB);
        ostmt.registerOutParameter(param_index++, OracleTypes.ARRAY,
                                   "MDSYS.SDO_NUMBER_ARRAY");
      } else if (m_georaster.m_dbMinorVersion >= 2) {
        ostmt.setString(param_index++, opt);
        ostmt.registerOutParameter(param_index++, OracleTypes.BLOB);
      } else {
        ostmt.registerOutParameter(param_index++, OracleTypes.BLOB);
      }
      ostmt.execute();

      if (m_georaster.m_dbMajorVersion >= 11) {
        result = ostmt.getBlob(8);
        OracleArray out = (OracleArray) ostmt.getArray(9);
        long[] rectangle = out.getLongArray();

        if (outputWindow != null && outputWindow.length >= 4) {
          outputWindow[0] = rectangle[0];
          outputWindow[1] = rectangle[1];
          outputWindow[2] = rectangle[2];
          outputWindow[3] = rectangle[3];
        }
      } else {
        if (m_georaster.m_dbMinorVersion >= 2) {
          result = ostmt.getBlob(7);
        } else {
          result = ostmt.getBlob(6);
        }

        // Old versions report no window, so the shift is undone and the window clamped to the
        // level extent; rows 1000 at srid 1 give a last row of 499.
        startRow -= row_thresh;
        endRow -= row_thresh;
        startColumn -= col_thresh;
        endColumn -= col_thresh;

        long rowSize = 0;

        long columnSize = 0;

        if (m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0) != null) {
          rowSize = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0);
        }
        if (m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1) != null) {
          columnSize = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1);
        }

        int levelSize = (int) Math.pow(2, srid);
        if (startRow < 0)
          startRow = 0;
        if (endRow > rowSize / levelSize - 1)
          endRow = rowSize / levelSize - 1;
        if (startColumn < 0)
          startColumn = 0;
        if (endColumn > columnSize / levelSize - 1)
          endColumn = columnSize / levelSize - 1;

        // outputWindow must be non-null with four slots on this path; otherwise the resulting
        // exception is caught and null is returned.
        outputWindow[0] = startRow;
        outputWindow[1] = startColumn;
        outputWindow[2] = endRow;
        outputWindow[3] = endColumn;
      }

      if (result == null) {
        setLastException(NULL_BLOB);
        return null;
      }

      // The level and window fields were written under this object's lock before the query ran. If
      // they now differ from this call's srid and requested window, null is returned and no exception
      // is recorded.
      if (srid != m_pyramidLevel || reqStartRow != m_startRow ||
          reqStartColumn != m_startColumn || reqEndRow != m_endRow ||
          reqEndColumn != m_endColumn)
        return null;

      byte[] data = result.getBytes(1, (int) result.length());
      return data;
    } catch (Exception e) {
      System.err.println(e.getMessage());
      setLastException(e);
      return null;
    } finally {
      try {
        if (result != null) {
          result.free();
        }
      } catch (Exception e) {
        if (JGeoRaster.m_debug)
          e.printStackTrace();
      }
    }
  }

  /**
   * Returns cell values of a bounding-box subset as BigDecimals and throws on any failure instead
   * of recording it. The block loads the raster through the validate function, so the raster is
   * found through all_sdo_geor_sysdata rather than by table name. Placeholders: 1 srid, 2 bbox, 3
   * mask, 4 values out, 5 window out, 6 param, 7 nodata, 8 error message.
   */
  public BigDecimal[] getRasterSubsetDataArray(int srid,
                                                      long[] bbox,
                                                      String mask_value,
                                                      BigDecimal[] outputWindow,
                                                      String param,
                                                      double[] nodata) throws Exception {
    Connection conn = m_georaster.getConnection();

    String sql =
      "declare\n" +
        "  gr  sdo_georaster;\n" +
        getValidateProcStr() +
        "begin\n" +
        getValidateStmtStr(conn, new SdoGeoRaster(m_georaster), "gr", false,
        false) +
        "   sdo_geor.getRasterSubset(gr,?,?,?,?,?,?,?);\n" +
        getExceptionStmtStr() + "end;";
    try (CallableStatement stmt = conn.prepareCall(sql); ) {
      OracleConnection oconn = GeorUtil.getOracleConnection(conn);
      stmt.setInt(1, srid);
      // A null bbox is bound as a typed null array.
      if (bbox != null) {
        Array array = oconn.createOracleArray("MDSYS.SDO_NUMBER_ARRAY", bbox);
        stmt.setArray(2, array);
      } else {
        stmt.setNull(2, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      }

      if (mask_value != null) {
        stmt.setString(3, mask_value);
      } else {
        stmt.setNull(3, java.sql.Types.VARCHAR);
      }

      stmt.registerOutParameter(4, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      stmt.registerOutParameter(5, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if (param != null) {
        stmt.setString(6, param);
      } else {
        stmt.setNull(6, java.sql.Types.VARCHAR);
      }

      if (bbox != null) {
        Array array = oconn.createOracleArray("MDSYS.SDO_NUMBER_ARRAY", nodata);
        stmt.setArray(7, array);
      } else {
        stmt.setNull(7, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      }

      stmt.registerOutParameter(8, java.sql.Types.VARCHAR);
      stmt.execute();

      // The error output is set only when the handler runs, so on success it stays null; the
      // string "null" is also treated as no error.
      String excep = stmt.getString(8);

      if (excep != null && !excep.equals("null")) {
        throw new Exception(excep);
      }

      Array rgb = stmt.getArray(4);
      // The cast relies on NUMBER elements being returned as BigDecimal by getArray, the standard
      // JDBC mapping.
      BigDecimal[] rgbArray = (BigDecimal[]) rgb.getArray();
      Array out = stmt.getArray(5);
      BigDecimal[] outWindow = (BigDecimal[]) out.getArray();

      // outputWindow needs at least four slots here; no length check is made, so a shorter or null
      // array throws.
      outputWindow[0] = outWindow[0];
      outputWindow[1] = outWindow[1];
      outputWindow[2] = outWindow[2];
      outputWindow[3] = outWindow[3];

      return rgbArray;
    }
  }

  /**
   * Geometry form of the data-array reader: the window geometry is placeholder 2, pixel_loc is
   * sent as the text True or False at placeholder 8 and the error message comes back at 9.
   * Failures throw, as in the bounding-box form.
   */
  public BigDecimal[] getRasterSubsetDataArray(int srid,
                                                      JGeometry window,
                                                      String mask_value,
                                                      BigDecimal[] outputWindow,
                                                      String param,
                                                      double[] nodata,
                                                      boolean pixel_loc) throws Exception {
    Connection conn = m_georaster.getConnection();

    String sql =
      "declare\n" +
        "  gr  sdo_georaster;\n" +
        getValidateProcStr() +
        "begin\n" +
        getValidateStmtStr(conn, new SdoGeoRaster(m_georaster), "gr", false,
        false) +
        "   sdo_geor.getRasterSubset(gr,?,?,?,?,?,?,?,?);\n" +
        getExceptionStmtStr() + "end;";
    try (CallableStatement stmt = conn.prepareCall(sql); ) {
      OracleConnection oconn = GeorUtil.getOracleConnection(conn);
      stmt.setInt(1, srid);
      // A null window is bound as a typed null SDO_GEOMETRY.
      if (window != null) {
        stmt.setObject(2, JGeometry.storeJS(window, conn));
      } else {
        stmt.setNull(2, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
      }

      if (mask_value != null) {
        stmt.setString(3, mask_value);
      } else {
        stmt.setNull(3, java.sql.Types.VARCHAR);
      }

      stmt.registerOutParameter(4, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      stmt.registerOutParameter(5, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if (param != null) {
        stmt.setString(6, param);
      } else {
        stmt.setNull(6, java.sql.Types.VARCHAR);
      }

      if (window != null) {
        Array array = oconn.createOracleArray("MDSYS.SDO_NUMBER_ARRAY", nodata);
        stmt.setArray(7, array);
      } else {
        stmt.setNull(7, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      }

      if (pixel_loc) {
        stmt.setString(8, "True");
      } else {
        stmt.setString(8, "False");
      }

      stmt.registerOutParameter(9, java.sql.Types.VARCHAR);
      stmt.execute();

      String excep = stmt.getString(9);

      if (excep != null && !excep.equals("null")) {
        stmt.close();
        throw new Exception(excep);
      }

      Array rgb = stmt.getArray(4);
      BigDecimal[] rgbArray = (BigDecimal[]) rgb.getArray();
      Array out = stmt.getArray(5);
      BigDecimal[] outWindow = (BigDecimal[]) out.getArray();

      outputWindow[0] = outWindow[0];
      outputWindow[1] = outWindow[1];
      outputWindow[2] = outWindow[2];
      outputWindow[3] = outWindow[3];

      stmt.close();

      return rgbArray;
    }
  }

  /**
   * Builds an options string from compression and cell depth and delegates to the options-taking
   * geometry overload.
   */
  @Deprecated
  BLOB getBitmapMaskSubsetBlob(int srid,
                                       JGeometry window,
                                       int bandno,
                                       String cellDepth,
                                       String compression,
                                       long[] outputWindow) {
    return (BLOB)getBitmapMaskSubsetBlobJS(srid, window, bandno, cellDepth, compression, outputWindow);                                     
  }
  
  public Blob getBitmapMaskSubsetBlobJS(int srid,
                                       JGeometry window,
                                       int bandno,
                                       String cellDepth,
                                       String compression,
                                       long[] outputWindow) {
     // Single quotes are stripped from the combined options before they are bound.
     String options = ("compression=" + compression + ",cellDepth=" + cellDepth).replaceAll("'", ""); 
     return getBitmapMaskSubsetBlobJS(srid, window, bandno, outputWindow, options);
  }

  /**
   * Converts the geometry window to raster-relative cells at level srid and delegates to the
   * row/column options overload, which adds the upper-left shift back.
   */
  public Blob getBitmapMaskSubsetBlobJS(int srid,
                                       JGeometry window,
                                       int bandno,
                                       long[] outputWindow,
                                       String options) {
    if (window == null || window.getDimensions() != 2) {
      setLastException(INVALID_WINDOW);
      return null;
    }
    clearLastException();

    double[] bds =
       m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(window,
                                                                                    srid).getMBR();
    long startRow = (long) bds[0];
    long startColumn = (long) bds[1];
    long endRow = (long) bds[2];
    long endColumn = (long) bds[3];
    if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null) {
      startRow -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
      endRow -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
    }
    if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null) {
      startColumn -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
      endColumn -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
    }
    
    return getBitmapMaskSubsetBlobJS(srid, startRow, startColumn, endRow, endColumn, bandno, outputWindow, options);                                  
  }
  
  @Deprecated
  public BLOB getBitmapMaskSubsetBlob(int srid,
                                       long startRow,
                                       long startColumn,
                                       long endRow,
                                       long endColumn,
                                       int bandno,
                                       String cellDepth,
                                       String compression,
                                       long[] outputWindow) {
    return (BLOB)getBitmapMaskSubsetBlobJS(srid, startRow, startColumn, endRow, endColumn, bandno,
                                                cellDepth, compression, outputWindow); 
  }

  public Blob getBitmapMaskSubsetBlobJS(int srid,
                                       long startRow,
                                       long startColumn,
                                       long endRow,
                                       long endColumn,
                                       int bandno,
                                       String cellDepth,
                                       String compression,
                                       long[] outputWindow) {
    String options = ("compression=" + compression + ",cellDepth=" + cellDepth).replaceAll("'", "");
    return getBitmapMaskSubsetBlobJS(srid, startRow, startColumn, endRow, endColumn, bandno, outputWindow, options);
  }
  
  /**
   * Reads the bitmap mask subset of one band into a temporary blob and returns it unfreed.
   * Placeholders: 1 and 2 select the row, 3 band, 4 srid, 5 window, 6 options, 7 blob, and on
   * version 11 or newer 8 the output window. Older versions get no window from the database, so it
   * is clamped locally.
   */
  public Blob getBitmapMaskSubsetBlobJS(int srid,
                                       long startRow,
                                       long startColumn,
                                       long endRow,
                                       long endColumn,
                                       int bandno,
                                       long[] outputWindow,
                                       String options) {
    clearLastException();

    long col_thresh = 0;
    if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) !=
        null) {
      col_thresh = m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
    }

    long row_thresh = 0;
    if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) !=
        null) {
      row_thresh = m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
    }

    startRow += row_thresh;
    endRow += row_thresh;
    startColumn += col_thresh;
    endColumn += col_thresh;

    Blob result = null;
    Connection conn = m_georaster.getConnection();
    String schemaName;
    String tableName;
    String columnName;
    try {
      schemaName = Util.enquoteNameSQLName(conn, m_georaster.getSchemaName());
      tableName = Util.enquoteTableName(conn, m_georaster.getGeoRasterTable());
      columnName = Util.enquoteColumnName(conn, m_georaster.getGeoRasterColumn());
    } catch (SQLException e) {
      setLastException(e);
      return null;
    }
    NUMBER rid = m_georaster.getRasterID();
    String rdt = m_georaster.getRasterDataTable();

    String sql;

    if (m_georaster.m_dbMajorVersion >= 11) {
      sql =
        "declare\n" +
          "  gr sdo_georaster;\n" +
          "  lb blob;\n" +
          "  oWin sdo_number_array;\n" + "begin\n" +
          "dbms_lob.createtemporary(lb,true);\n" + "select a." +
          columnName +
          " into gr from " +
          schemaName +
          "." +
          tableName +
          " a where a." +
          columnName +
          ".rasterid = ? and UPPER(a." +
          columnName +
          ".rasterdatatable) = ?;\n" +
          "sdo_geor.getBitmapMaskSubset(gr,?, ?,?,lb,oWin, ?);\n" +
          "?:=lb;\n" +
          "?:=oWin;\n" +
          "end;\n" +
          "";
    } else {
      sql =
        "declare\n" +
          "gr sdo_georaster;\n" +
          "lb blob;\n" +
          "begin\n" +
          "dbms_lob.createtemporary(lb,true);\n" +
          "select a." +
          columnName +
          " into gr from " +
          schemaName +
          "." +
          tableName +
          " a where a." +
          columnName +
          ".rasterid = ? and UPPER(a." +
          columnName +
          ".rasterdatatable) = ?;\n" +
          "sdo_geor.getBitmapMaskSubset(gr,?, ?,?,lb , ?);\n" +
          "?:=lb;\n" +
          "end;\n" +
          "";
    }
    
    try (CallableStatement stmt = conn.prepareCall(sql); ) {
      OracleConnection oconn = GeorUtil.getOracleConnection(conn);
      OracleCallableStatement ostmt = GeorUtil.getOracleCallableStatement(stmt);
      ostmt.setNUMBER(1, rid);
      // The data-table name is trimmed before binding, unlike the non-mask readers.
      ostmt.setString(2,  rdt.trim());
      ostmt.setInt(3, bandno);
      ostmt.setInt(4, srid);
      Array array =
      oconn.createOracleArray("MDSYS.SDO_NUMBER_ARRAY",
                              new long[] { startRow, startColumn, endRow,
                                           endColumn });
      ostmt.setArray(5, array);
      ostmt.setString(6, options);

      ostmt.registerOutParameter(7, OracleTypes.BLOB);

      if (m_georaster.m_dbMajorVersion >= 11) {
        ostmt.registerOutParameter(8, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      }
      
      ostmt.execute();
      result = ostmt.getBlob(7);

      if (m_georaster.m_dbMajorVersion >= 11) {
        OracleArray out = (OracleArray) ostmt.getArray(8);
        // A null output array is tolerated here and simply leaves outputWindow unchanged.
        if (out != null) {
          long[] rectangle = out.getLongArray();
          if (outputWindow != null && outputWindow.length >= 4) {
            outputWindow[0] = rectangle[0];
            outputWindow[1] = rectangle[1];
            outputWindow[2] = rectangle[2];
            outputWindow[3] = rectangle[3];
          }
        }
      } else {
        startRow -= row_thresh;
        endRow -= row_thresh;
        startColumn -= col_thresh;
        endColumn -= col_thresh;

        long rowSize = 0;

        long columnSize = 0;

        if (m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0) != null) {
          rowSize = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0);
        }
        if (m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1) != null) {
          columnSize = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1);
        }

        int levelSize = (int) Math.pow(2, srid);
        if (startRow < 0)
          startRow = 0;
        if (endRow > rowSize / levelSize - 1)
          endRow = rowSize / levelSize - 1;
        if (startColumn < 0)
          startColumn = 0;
        if (endColumn > columnSize / levelSize - 1)
          endColumn = columnSize / levelSize - 1;

        // On the pre-11 path outputWindow must be non-null with four slots; otherwise the
        // exception is recorded and null is returned.
        outputWindow[0] = startRow;
        outputWindow[1] = startColumn;
        outputWindow[2] = endRow;
        outputWindow[3] = endColumn;
      }

      return result;
    } catch (Exception e) {
      setLastException(e);
      return null;
    }
  }

  public byte[] getBitmapMaskSubset(int srid,
                                       JGeometry window,
                                       int bandno,
                                       String cellDepth,
                                       String compression,
                                       int quality,
                                       long[] outputWindow) {
    if (window == null || window.getDimensions() != 2) {
      setLastException(INVALID_WINDOW);
      return null;
    }
    clearLastException();

    double[] bds =
       m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(window,
                                                                                    srid).getMBR();
    long startRow = (long) bds[0];
    long startColumn = (long) bds[1];
    long endRow = (long) bds[2];
    long endColumn = (long) bds[3];
    if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null) {
      startRow -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
      endRow -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
    }
    if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null) {
      startColumn -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
      endColumn -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
    }
    
    return getBitmapMaskSubset(srid, startRow, startColumn, endRow, endColumn, 
              bandno, cellDepth, compression, outputWindow);                                
  }

  /**
   * Reads a bitmap mask subset into a byte array sized from the window and the cell depth. Band
   * and window are written into the SQL text, while srid and options are bound. On version 11 or
   * newer the four window numbers come back as separate NUMERIC outputs 6 to 9; older versions
   * clamp locally. The byte count is computed from the final window, so it depends on that
   * reported or clamped window.
   */
  public byte[] getBitmapMaskSubset(int srid,
                                       long startRow,
                                       long startColumn,
                                       long endRow,
                                       long endColumn,
                                       int bandno,
                                       String cellDepth,
                                       String compression,
                                       long[] outputWindow) {
    clearLastException();

    long col_thresh = 0;
    if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) !=
        null) {
      col_thresh = m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
    }

    long row_thresh = 0;
    if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) !=
        null) {
      row_thresh = m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
    }

    startRow += row_thresh;
    endRow += row_thresh;
    startColumn += col_thresh;
    endColumn += col_thresh;

    InputStream stream = null;
    Blob result = null;
    Connection conn = m_georaster.getConnection();
    String schemaName;
    String tableName;
    String columnName;
    try {
      schemaName = Util.enquoteNameSQLName(conn, m_georaster.getSchemaName());
      tableName = Util.enquoteTableName(conn, m_georaster.getGeoRasterTable());
      columnName = Util.enquoteColumnName(conn, m_georaster.getGeoRasterColumn());
    } catch (SQLException e) {
      setLastException(e);
      return null;
    }
    NUMBER rid = m_georaster.getRasterID();
    String rdt = m_georaster.getRasterDataTable();
    String opt = "compression=" + compression + ",cellDepth=" + cellDepth;

    opt.replaceAll("'", "");

    // Maps the cell-depth name to bits per cell; any unlisted name, including lower-case ones,
    // keeps the default of 1, and a null cellDepth throws outside the try block.
    int bitdepth = 1;
    if (cellDepth.equals("1BIT"))
      bitdepth = 1;
    else if (cellDepth.equals("2BIT"))
      bitdepth = 2;
    else if (cellDepth.equals("4BIT"))
      bitdepth = 4;
    else if (cellDepth.equals("8BIT_U"))
      bitdepth = 8;
    else if (cellDepth.equals("8BIT_S"))
      bitdepth = 8;
    else if (cellDepth.equals("16BIT_U"))
      bitdepth = 16;
    else if (cellDepth.equals("16BIT_S"))
      bitdepth = 16;
    else if (cellDepth.equals("32BIT_U"))
      bitdepth = 32;
    else if (cellDepth.equals("32BIT_S"))
      bitdepth = 32;
    else if (cellDepth.equals("32BIT_REAL"))
      bitdepth = 32;
    else if (cellDepth.equals("64BIT_REAL"))
      bitdepth = 64;
    else if (cellDepth.equals("64BIT_COMPLEX"))
      bitdepth = 64;
    else if (cellDepth.equals("128BIT_COMPLEX"))
      bitdepth = 128;

    String sql;
    // Band and the shifted window are concatenated into the SQL as numbers, so each distinct
    // window produces distinct statement text.
    if (m_georaster.m_dbMajorVersion >= 11) {
      sql =
        "declare\n" +
          "  gr sdo_georaster;\n" +
          "  lb blob;\n" +
          "  oWin sdo_number_array;\n" + "begin\n" +
          "dbms_lob.createtemporary(lb,true);\n" + "select a." +
          columnName +
          " into gr from " +
          schemaName +
          "." +
          tableName +
          " a where a." +
          columnName +
          ".rasterid = ? and UPPER(a." +
          columnName +
          ".rasterdatatable) = ?;\n" +
          "sdo_geor.getBitmapMaskSubset(gr," + bandno +
          ", ?, sdo_number_array(" +
          startRow +
          "," +
          startColumn +
          "," +
          endRow +
          "," +
          endColumn +
          "),lb,oWin, ?);\n" +
          "?:=lb;\n" +
          "?:=oWin(1);\n" +
          "?:=oWin(2);\n" +
          "?:=oWin(3);\n" +
          "?:=oWin(4);\n" +
          "end;\n" +
          "";
    } else {
      sql =
        "declare\n" +
          "gr sdo_georaster;\n" +
          "lb blob;\n" +
          "begin\n" +
          "dbms_lob.createtemporary(lb,true);\n" +
          "select a." +
          columnName +
          " into gr from " +
          schemaName +
          "." +
          tableName +
          " a where a." +
          columnName +
          ".rasterid = ? and UPPER(a." +
          columnName +
          ".rasterdatatable) = ?;\n" +
          "sdo_geor.getBitmapMaskSubset(gr," +
          bandno +
          ", ?, sdo_number_array(" +
          startRow +
          "," +
          startColumn +
          "," +
          endRow +
          "," +
          endColumn +
          "),lb ,?);\n" +
          "?:=lb;\n" +
          "end;\n" +
          "";
    }
    
    try (CallableStatement stmt = conn.prepareCall(sql); ) {
      OracleCallableStatement ostmt = GeorUtil.getOracleCallableStatement(stmt);
      ostmt.setNUMBER(1, rid);
      ostmt.setString(2,  rdt.trim());
      ostmt.setInt(3, srid);
      ostmt.setString(4, opt);

      ostmt.registerOutParameter(5, OracleTypes.BLOB);

      if (m_georaster.m_dbMajorVersion >= 11) {
        // Each element of oWin is returned as a separate NUMERIC output and read with getLong
        // below.
        ostmt.registerOutParameter(6, Types.NUMERIC);
        ostmt.registerOutParameter(7, Types.NUMERIC);
        ostmt.registerOutParameter(8, Types.NUMERIC);
        ostmt.registerOutParameter(9, Types.NUMERIC);
      }
      
      ostmt.execute();
      result = ostmt.getBlob(5);

      if (m_georaster.m_dbMajorVersion >= 11) {
        startRow = ostmt.getLong(6);
        startColumn = ostmt.getLong(7);
        endRow = ostmt.getLong(8);
        endColumn = ostmt.getLong(9);
      }

      if (m_georaster.m_dbMajorVersion >= 11) {
        if (outputWindow != null && outputWindow.length >= 4) {
          outputWindow[0] = startRow;
          outputWindow[1] = startColumn;
          outputWindow[2] = endRow;
          outputWindow[3] = endColumn;
        }
      } else {
        startRow -= row_thresh;
        endRow -= row_thresh;
        startColumn -= col_thresh;
        endColumn -= col_thresh;

        long rowSize = 0;

        long columnSize = 0;

        if (m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0) != null) {
          rowSize = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0);
        }
        if (m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1) != null) {
          columnSize = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1);
        }

        int levelSize = (int) Math.pow(2, srid);
        if (startRow < 0)
          startRow = 0;
        if (endRow > rowSize / levelSize - 1)
          endRow = rowSize / levelSize - 1;
        if (startColumn < 0)
          startColumn = 0;
        if (endColumn > columnSize / levelSize - 1)
          endColumn = columnSize / levelSize - 1;

        outputWindow[0] = startRow;
        outputWindow[1] = startColumn;
        outputWindow[2] = endRow;
        outputWindow[3] = endColumn;
      }

      if (result == null) {
        setLastException(NULL_BLOB);
        return null;
      }

      stream = result.getBinaryStream();

      // The size is rows times columns times bits, rounded up to whole bytes: a 10 by 10 window at
      // 1 bit gives (100 + 7) / 8 = 13 bytes, and at 4 bits gives (400 + 7) / 8 = 50.
      int len =
        (int) (((endRow - startRow + 1) *
                (endColumn - startColumn + 1) * bitdepth + 7) / 8);
      byte[] b = new byte[len];

      int chunkSize = CHUNKSIZE;
      // The loop runs length/4096 + 1 times, reading up to 4096 bytes each time: for 10000 bytes
      // it asks for 4096, 4096 and then 1808; for exactly 8192 bytes the third pass asks for 0.
      for (int i = 0; i < (b.length / chunkSize) + 1; i++) {
        int needed = chunkSize;
        if (b.length <= chunkSize * (i + 1)) {
          needed = b.length - chunkSize * i;
        }
        stream.read(b, chunkSize * i, needed);
      }
      return b;
    } catch (Exception e) {
      if (JGeoRaster.m_debug)
        e.printStackTrace();
      setLastException(e);

      return null;
    } finally {
      try {
        if (stream != null)
          stream.close();
      } catch (Exception e) {
        if (JGeoRaster.m_debug)
          e.printStackTrace();
      }

      try {
        if (result != null) {
          result.free();
        }
      } catch (Exception e) {
        if (JGeoRaster.m_debug)
          e.printStackTrace();
      }
    }
  }

  /**
   * Deletes every row of this raster ID from its raster data table; the GeoRaster object itself is
   * not changed, and no commit is issued here.
   */
  public void dropAllRasterBlocks() throws Exception {
    Connection conn = m_georaster.getConnection();
    String sql = "delete from " + Util.enquoteNameSQLName(conn, m_georaster.getSchemaName()) + "." +
      Util.enquoteTableName(conn, m_georaster.getRasterDataTable()) + " where rasterID=?";
    try (PreparedStatement stmt = m_georaster.getConnection().prepareStatement(sql); ) {
      OraclePreparedStatement ostmt = (OraclePreparedStatement) stmt;
      ostmt.setNUMBER(1, m_georaster.getRasterID());
      ostmt.execute();
    }
  }

  /**
   * Returns the block blob cast to the driver's BLOB class; a Blob of another class throws
   * ClassCastException.
   */
  public BLOB initRasterBlock(int resolution,
                               int band,
                               int row_block,
                               int col_block,
                               JGeometry mbr) throws Exception {
      return (BLOB)initRasterBlockJS( resolution,
                               band,
                               row_block,
                               col_block,
                               mbr);                       
  }

  /**
   * Inserts one block row with an empty blob and returns that blob's locator, taken from the
   * SDO_RASTER built by the RETURNING clause. Placeholders 1 to 6 are raster ID, pyramid level,
   * band block, row block, column block and block MBR; 7 is the returned object. The returned blob
   * is what storeRasterBlock or appendRasterBlock writes into.
   */
  public Blob initRasterBlockJS(int resolution,
                               int band,
                               int row_block,
                               int col_block,
                               JGeometry mbr) throws Exception {
    String sql =
      "begin\n" + "  insert into " +
      Util.enquoteNameSQLName(m_georaster.getConnection(), m_georaster.getSchemaName()) + "." +
      Util.enquoteTableName(m_georaster.getConnection(),m_georaster.getRasterDataTable()) +
      " values (?,?,?,?,?,?, EMPTY_BLOB())    RETURNING MDSYS.SDO_RASTER(rasterid, pyramidlevel, bandblocknumber, rowblocknumber, columnblocknumber, blockmbr, rasterblock) INTO ?; \n" +
      "end;\n" + "";
    try (CallableStatement stmt = m_georaster.getConnection().prepareCall(sql); ) {
      OracleCallableStatement ostmt = GeorUtil.getOracleCallableStatement(stmt);
      ostmt.setNUMBER(1, m_georaster.getRasterID());
      ostmt.setInt(2, resolution);
      ostmt.setInt(3, band);
      ostmt.setInt(4, row_block);
      ostmt.setInt(5, col_block);
      ostmt.setObject(6, JGeometry.storeJS(mbr, m_georaster.getConnection()));
      ostmt.registerOutParameter(7, OracleTypes.STRUCT, "MDSYS.SDO_RASTER");
      ostmt.execute();

      Object struct = ostmt.getObject(7);
      // Attribute index 6 is the seventh value of the SDO_RASTER constructor above, which is
      // rasterblock.
      return (Blob) JGeoRaster.getOracleSTRUCTJS(struct).getAttributes()[6];
    }
  }

  /**
   * Writes the image stream into the blob from its first byte; reset returns the stream to its
   * most recent mark, so callers that marked the start send the whole stream. This method does not
   * truncate the blob, and reading stops when read returns zero or less.
   */
  public void storeRasterBlock(ImageInputStream istream,
                               Blob blocklob) throws Exception {
    int chunkSize = CHUNKSIZE;
    try (OutputStream ostream = blocklob.setBinaryStream(1L);) {
      byte[] data = new byte[chunkSize];
      int nRead;

      istream.reset();
      while ((nRead = istream.read(data, 0, chunkSize)) > 0) {
        ostream.write(data, 0, nRead);
      }
      ostream.flush();
    }
  }

  /**
   * Writes the array from the blob's first byte in 4096-byte pieces, with a shorter last piece:
   * 5000 bytes are written as 4096 and 904. An empty array writes nothing.
   */
  public void storeRasterBlock(byte[] data, Blob blocklob) throws Exception {
    int chunkSize = CHUNKSIZE;
    try (OutputStream ostream = blocklob.setBinaryStream(1L); ) {
      for (int index = 0; index < data.length; index += chunkSize)
        if (index + chunkSize > data.length)
          ostream.write(data, index, data.length - index);
        else
          ostream.write(data, index, chunkSize);
      ostream.flush();
    }
  }

  /**
   * Starts writing one past the current length, so a 500-byte blob receives new data from position
   * 501; chunking matches storeRasterBlock.
   */
  public void appendRasterBlock(byte[] data, Blob blocklob) throws Exception {
    int chunkSize = CHUNKSIZE;
    try (OutputStream ostream = blocklob.setBinaryStream(blocklob.length() + 1);) {
      for (int index = 0; index < data.length; index += chunkSize)
        if (index + chunkSize > data.length)
          ostream.write(data, index, data.length - index);
        else
          ostream.write(data, index, chunkSize);
      ostream.flush();
    }
  }

  /**
   * Changes a single cell by passing the same row and column as both corners of the window.
   */
  public void changeCellValue(long startRow,
                               long startColumn,
                               String value,
                               double tolerance,
                               double[] nodata) throws Exception {
    changeCellValue(startRow, startColumn, startRow, startColumn, value,
                    tolerance, nodata);
  }

  /**
   * Changes cells of a window to the bound value: the window, tolerance and nodata values are
   * written into the SQL text, and nodata is appended as an extra sdo_number_array argument only
   * when non-empty. nodata {0.0, 255.0} produces ",sdo_number_array(0.0,255.0)". The row is
   * selected with for update.
   */
  public void changeCellValue(long startRow,
                               long startColumn,
                               long endRow,
                               long endColumn,
                               String value,
                               double tolerance,
                               double[] nodata) throws Exception {
    String window =
      "sdo_number_array(" + startRow + "," + startColumn + "," + endRow + "," +
      endColumn + ")";
    String array = "";
    if (nodata != null && nodata.length > 0) {
      array = ",sdo_number_array(";
      for (int index = 0; index < nodata.length; index++)
        array = array + (index > 0 ? "," : "") + nodata[index];
      array = array + ")";
    }

    String sql =
      "declare\n" +
        "  gr sdo_georaster;\n" +
        "begin\n" +
        getSelectGeoRasterStr(m_georaster, "gr") +
        "  for update;\n" +
        "   sdo_geor.changeCellValue(gr," + window + ",?," + tolerance + array +
        ");\n" + "end;";
    try (PreparedStatement stmt = m_georaster.getConnection().prepareStatement(sql); ) {
      stmt.setString(1, value);
      stmt.execute();
    }
  }

  /**
   * Geometry form: the window geometry is bound at placeholder 1 and the value at 2, and nodata is
   * appended as in the row/column form.
   */
  public void changeCellValue(JGeometry window,
                               String value,
                               double tolerance,
                               double[] nodata) throws Exception {
    String array = "";
    if (nodata != null && nodata.length > 0) {
      array = ",sdo_number_array(";
      for (int index = 0; index < nodata.length; index++)
        array = array + (index > 0 ? "," : "") + nodata[index];
      array = array + ")";
    }

    String sql =
      "declare\n" +
        "gr sdo_georaster;\n" +
        "begin\n" +
        getSelectGeoRasterStr(m_georaster, "gr") +
        "  for update;\n" +
        "  sdo_geor.changeCellValue(gr,?,?," + tolerance + array + ");\n" +
        "end;";
    try (PreparedStatement stmt = m_georaster.getConnection().prepareStatement(sql); ) {
      stmt.setObject(1, JGeometry.storeJS(window, m_georaster.getConnection()));
      stmt.setString(2, value);
      stmt.execute();
    }
  }

  /**
   * Band number and pyramid level are written into the SQL, the point geometry is bound at 2 and
   * the value returns at 1 as a double.
   */
  public double getCellValue(JGeometry cellPoint,
                              int band_num, int pyramidLevel) throws Exception {
    String sql =
      "declare\n" +
        "  gr sdo_georaster;\n" +
        "begin\n" +
        getSelectGeoRasterStr(m_georaster, "gr") +
        ";\n" +
        "   ?:=sdo_geor.getCellValue(gr," + band_num + ",?," + pyramidLevel +
        ");\n" + "end;";
    try (CallableStatement stmt = m_georaster.getConnection().prepareCall(sql); ) {
      stmt.registerOutParameter(1, Types.DOUBLE);
      stmt.setObject(2, JGeometry.storeJS(cellPoint, m_georaster.getConnection()));
      stmt.execute();
      double result = stmt.getDouble(1);
      return result;
    }
  }

  /**
   * All inputs are written into the SQL text, so only the output placeholder is bound.
   */
  public double getCellValue(int band_num,
                              int pyramidLevel, int row,
                              int column) throws Exception {
    String sql =
      "declare\n" +
        "  gr sdo_georaster;\n" +
        "begin\n" +
        getSelectGeoRasterStr(m_georaster, "gr") +
        " ;\n" +
        "   ?:=sdo_geor.getCellValue(gr," + band_num + "," + pyramidLevel +
        "," + row + "," + column + ");\n" + "end;";
    try (CallableStatement stmt = m_georaster.getConnection().prepareCall(sql); ) {
      stmt.registerOutParameter(1, Types.DOUBLE);
      stmt.execute();
      double result = stmt.getDouble(1);
      return result;
    }
  }

  /**
   * Band number is written into the SQL, the point geometry is bound at 2 and cellCoord at 3; the
   * numbers returned at 1 are converted to BigDecimal elements.
   */
  public BigDecimal[] getCellValues(JGeometry cellPoint,
                                                int band_num,
                                                String cellCoord) throws Exception {
    String sql =
      "declare\n" +
        "  gr sdo_georaster;\n" +
        "begin\n" +
        getSelectGeoRasterStr(m_georaster, "gr") +
        " ;\n" +
        "   ?:=sdo_geor.getCellValue(gr," + band_num + ",?,?);\n" + "end;";
    try (CallableStatement stmt = m_georaster.getConnection().prepareCall(sql); ) {
      stmt.registerOutParameter(1, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      stmt.setObject(2, JGeometry.storeJS(cellPoint, m_georaster.getConnection()));
      stmt.setString(3, cellCoord);
      stmt.execute();

      Array rgb = stmt.getArray(1);
      BigDecimal[] rgbArray = (BigDecimal[]) rgb.getArray();
      return rgbArray;
    }
  }

  /**
   * Band, row and column are written into the SQL, cellCoord is bound at 2 and the array comes
   * back at 1.
   */
  public BigDecimal[] getCellValues(int band_num,
                                                int row,
                                                int col,
                                                String cellCoord) throws Exception {
    String sql =
      "declare\n" +
        "  gr sdo_georaster;\n" +
        "begin\n" +
        getSelectGeoRasterStr(m_georaster, "gr") +
        ";\n" +
        "   ?:=sdo_geor.getCellValue(gr," + band_num + "," + row + "," + col +
        ",?);\n" + "end;";
    try (CallableStatement stmt = m_georaster.getConnection().prepareCall(sql); ) {
      stmt.registerOutParameter(1, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      stmt.setString(2, cellCoord);
      stmt.execute();

      Array rgb = stmt.getArray(1);
      BigDecimal[] rgbArray = (BigDecimal[]) rgb.getArray();
      return rgbArray;
    }
  }

  /**
   * Selects the GeoRaster, lets sdo_geor.generateBlockMBR change the local copy, then writes it
   * back; the update must follow the call or the change stays in the PL/SQL variable only.
   */
  public void generateBlockMBR() throws Exception {
    String sql =
      "declare\n" + "  gr sdo_georaster;\n" + "begin\n" +
      getSelectGeoRasterStr(m_georaster, "gr") + ";\n" +
      "   sdo_geor.generateBlockMBR(gr);\n" +
      getUpdateGeoRasterStr(m_georaster, "gr") + ";\n" + "end;";
    try (PreparedStatement stmt = m_georaster.getConnection().prepareStatement(sql); ) {
      stmt.execute();
    }
  }

  /**
   * Locks the row, registers the result as a double and reads it with getByte, so the driver
   * converts the number to a byte.
   */
  public byte getBitmapMaskValue(int band_num,
                                        int pyramidLevel, int row,
                                        int col) throws Exception {
    String sql =
      "declare\n" +
        "  gr sdo_georaster;\n" +
        "begin\n" +
        getSelectGeoRasterStr(m_georaster, "gr") +
        " for update;\n" +
        "   ?:=sdo_geor.getBitmapMaskValue(gr," + band_num + "," + pyramidLevel +
        "," + row + "," + col + ");\n" + "end;";
    try (CallableStatement stmt = m_georaster.getConnection().prepareCall(sql); ) {
      stmt.registerOutParameter(1, Types.DOUBLE);
      stmt.execute();
      byte result = stmt.getByte(1);
      return result;
    }
  }

  /**
   * Same as the row/column form, with the cell point geometry bound at placeholder 2.
   */
  public byte getBitmapMaskValue(int band_num,
                                           int pyramidLevel,
                                           JGeometry cellPoint) throws Exception {
    String sql =
      "declare\n" +
        "  gr sdo_georaster;\n" +
        "begin\n" +
        getSelectGeoRasterStr(m_georaster, "gr") +
        " for update;\n" +
        "   ?:=sdo_geor.getBitmapMaskValue(gr," + band_num + "," +
        pyramidLevel + ",?);\n" + "end;";
    try (CallableStatement stmt = m_georaster.getConnection().prepareCall(sql); ) {
      stmt.registerOutParameter(1, Types.DOUBLE);
      stmt.setObject(2, JGeometry.storeJS(cellPoint, m_georaster.getConnection()));
      stmt.execute();
      byte result = stmt.getByte(1);
      return result;
    }
  }

  @Deprecated
  BLOB getRasterBlockLocator(int band,
                                     long row_block,
                                     long col_block,
                                     long resolution,
                                     boolean flag, boolean update) throws Exception {
    return (BLOB)getRasterBlockLocatorJS(band, row_block, col_block, resolution, flag, update);                               
  }
                                              
  /**
   * Locks the GeoRaster row and returns the locator of one block; the two flags are written as
   * 'TRUE' or 'FALSE' literals and the blob comes back at placeholder 1.
   */
  public Blob getRasterBlockLocatorJS(int band,
                                     long row_block,
                                     long col_block,
                                     long resolution,
                                     boolean flag, boolean update) throws Exception {
    String sql =
      "declare\n" +
      "  gr sdo_georaster;\n" +
      "begin\n" + 
      getSelectGeoRasterStr(m_georaster, "gr") +
      " for update;\n" +
      "   sdo_geor.getRasterBlockLocator(gr," + band + "," + row_block + "," +
      col_block + "," + resolution + ",?," + (flag ? "'TRUE'" : "'FALSE'") +
      "," + (update ? "'TRUE'" : "'FALSE'") + ");\n" + "end;";
    try (CallableStatement stmt = m_georaster.getConnection().prepareCall(sql); ) {
      stmt.registerOutParameter(1, java.sql.Types.BLOB);
      stmt.execute();

      return stmt.getBlob(1);
    }
  }

  /**
   * Same call as getRasterBlockLocatorJS, but the whole block is copied into a byte array using an
   * int length.
   */
  public byte[] getRasterBlock(int band,
                                          long row_block,
                                          long col_block,
                                          long resolution,
                                          boolean flag,
                                          boolean update) throws Exception {
    String sql =
      "declare\n" +
        "  gr sdo_georaster;\n" +
        "begin\n" +
        getSelectGeoRasterStr(m_georaster, "gr") +
        " for update;\n" +
        "   sdo_geor.getRasterBlockLocator(gr," + band + "," + row_block +
        "," + col_block + "," + resolution + ",?," +
        (flag ? "'TRUE'" : "'FALSE'") + "," +
        (update ? "'TRUE'" : "'FALSE'") + ");\n" + "end;";
    try (CallableStatement stmt = m_georaster.getConnection().prepareCall(sql); ) {
      stmt.registerOutParameter(1, Types.BLOB);
      stmt.execute();

      Blob result = stmt.getBlob(1);
      byte[] array = result.getBytes(1, (int) result.length());
      return array;
    }
  }

  @Deprecated
  public BLOB getRasterData(int band,
                                     String cellCoord,
                                     double[] nodata) throws Exception {
    return (BLOB)getRasterDataJS(band, cellCoord, nodata);
  }

  /**
   * Fetches all cell data of a band into a temporary blob; cellCoord is bound at 1, the blob
   * returns at 2, and nodata is written into the SQL as a trailing array only when non-empty,
   * starting from nodata[0].
   */
  public Blob getRasterDataJS(int band,
                                     String cellCoord,
                                     double[] nodata) throws Exception {
    String array = "";
    if (nodata != null && nodata.length > 0) {
      array = ",sdo_number_array(" + nodata[0];
      for (int index = 1; index < nodata.length; index++)
        array = array + "," + nodata[index];
      array = array + ")";
    }

    String sql =
      "declare\n" +
        "  gr sdo_georaster;\n" +
        "  lb blob;\n" +
        "begin\n" +
        getSelectGeoRasterStr(m_georaster, "gr") +
        " for update;\n" +
        "   dbms_lob.createtemporary(lb,true);\n" +
        "   sdo_geor.getRasterData(gr," + band + ",lb,?" + array + ");\n" +
        "   ? := lb;\n" + "end;";
    try (CallableStatement stmt = m_georaster.getConnection().prepareCall(sql); ) {
      stmt.setString(1, cellCoord);
      stmt.registerOutParameter(2, java.sql.Types.BLOB);
      stmt.execute();

      return stmt.getBlob(2);
    }
  }

  /**
   * Locks this raster's row, reads the mask raster from its own table, attaches it through
   * sdo_geor.setBitmapMask with the bound band list, then writes this raster back so the change is
   * stored.
   */
  public void setBitmapMask(int band,
                                     JGeoRaster maskRaster,
                                     String bandList) throws Exception {
    String sql =
      "declare\n" +
        "  gr sdo_georaster;\n" +
        "  gr1 sdo_georaster;\n" +
        "begin\n" +
        getSelectGeoRasterStr(m_georaster, "gr") +
        " for update;\n" +
        getSelectGeoRasterStr(maskRaster, "gr1") +
        ";\n" +
        "   sdo_geor.setBitmapMask(gr," + band + ",gr1,?);\n" +
        getUpdateGeoRasterStr(m_georaster, "gr") +
        ";\n" +
        "end;";
    try (PreparedStatement stmt = m_georaster.getConnection().prepareStatement(sql); ) {
      stmt.setString(1, bandList);
      stmt.execute();
    }
  }

  /**
   * Returns true only when the function returns TRUE in any letter case; a null result throws
   * NullPointerException.
   */
  public boolean validateBlockMBR() throws Exception {
    String sql =
      "declare\n" +
        "  gr sdo_georaster;\n" +
        "begin\n" +
        getSelectGeoRasterStr(m_georaster, "gr") +
        " ;\n" +
        "   ?:=sdo_geor.validateBlockMBR(gr);\n" + "end;";
    try (CallableStatement stmt = m_georaster.getConnection().prepareCall(sql); ) {
      stmt.registerOutParameter(1, Types.VARCHAR);
      stmt.execute();
      String result = stmt.getString(1);
      return result.toUpperCase().equals("TRUE");
    }
  }

  /**
   * Rebuilds this raster's rows in its data table from the metadata. Old rows are deleted first,
   * then one empty block row is inserted for each level, row block, column block and band block.
   * Everything runs as one PL/SQL block in a single call, and levels 0 to max_resolution are
   * created.
   */
  public void initRDT() throws Exception {
    // Tile sizes stay 0 when the raster is not blocked, and they are used only in the tiled
    // branch, so no division by zero occurs there.
    long width, height, nband, tileWidth = 0, tileHeight = 0, nbandPerTile = 0;
    boolean are_tiles = false;
    long max_resolution;
    try {

      //get raster dimension information
      width =
              m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1).longValue();
      height =
              m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0).longValue();
      nband =
              m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(2).longValue();

      // get tile information
      are_tiles =
              !m_georaster.getMetadataObject().getRasterInfo().getBlockingType().equalsIgnoreCase("NONE");
      // Levels 0 through this value inclusive are created, so a maximum level of 0 still creates
      // level 0.
      max_resolution = m_georaster.getMetadataObject().getRasterInfo().getPyramidMaxLevel();
      if (are_tiles) {
        tileWidth =
                m_georaster.getMetadataObject().getRasterInfo().getBlockSize(1);
        tileHeight =
                m_georaster.getMetadataObject().getRasterInfo().getBlockSize(0);
        // Without a band block size each block holds all bands, so the band block count becomes 1.
        if (m_georaster.getMetadataObject().getRasterInfo().getBlockSize(2) ==
            null)
          nbandPerTile = nband;
        else
          nbandPerTile =
                  m_georaster.getMetadataObject().getRasterInfo().getBlockSize(2);
      }
    } catch (Exception e) {
      // Any failure while reading the metadata, such as a missing dimension size, is reported as a
      // GeoRasterException with an empty message.
      throw new GeoRasterException("");
    }

    NUMBER rid = m_georaster.getRasterID();
    Connection conn = m_georaster.getConnection();
    String tbl_name = Util.enquoteNameSQLName(conn, m_georaster.getSchemaName()) + "." +
      Util.enquoteTableName(conn, m_georaster.getRasterDataTable());

    // The raster ID is written as a double, so raster 12 appears as 12.0 in the delete and in each
    // insert.
    String sql = "begin\n" + "delete from " + tbl_name + " where rasterID=" + rid.doubleValue() + ";\n";

    // generate pyramid and tiling level information
    for (long ir = 0; ir <= max_resolution; ir++) {

      // An untiled raster gets one row per level with band, row and column block 0 and a null MBR.
      if (! are_tiles) {
        // single block per image if there is no tiling
        sql += "insert into " + tbl_name + " values(" + rid.doubleValue() + "," + ir + ",0,0,0,null, EMPTY_BLOB()); \n";
      } else {
        // Get pyramid level dimensions
        long rWidth, rHeight, colBlock, blockCount, bandBlockCount;
        // resolution is 2 to the power ir, the divisor for level ir.
        long resolution = 1;
        for (int im = 0; im < ir; im++)
          resolution *= 2;

        // Dimensions and block counts round up: width 1000, height 700 and 256 by 256 tiles give 4
        // column blocks and 3 row blocks at level 0, and at level 1 (500 by 350) 2 and 2.
        rWidth = (long) Math.ceil((double) width / resolution);
        rHeight = (long) Math.ceil((double) height / resolution);

        // Calculate Row Block and Column Block for this pyramid level
        colBlock = (long) Math.ceil((double) rWidth / tileWidth);
        blockCount = (long) Math.ceil((double) rHeight / tileHeight);

        // Calculate Band Block count for this pyramid level
        bandBlockCount = (long) Math.ceil((double) nband / nbandPerTile);

        // Loop to create rows for each Row/Column/band block
        for (long ib = 0; ib < blockCount; ib++)
          for (long ic = 0; ic < colBlock; ic++)
            for (long ibb = 0; ibb < bandBlockCount; ibb++) {

              // Values follow the table column order rasterid, level, band block, row block,
              // column block, MBR and blob, the same order that initRasterBlockJS uses in its
              // RETURNING clause.
              sql += "insert into " + tbl_name + " values(" + rid.doubleValue() + "," + ir + "," + ibb + "," + ib + "," + ic + ",null, EMPTY_BLOB()); \n";
            }
      }
    }
    // All deletes and inserts form one PL/SQL text, so its length grows with the total block count
    // across all levels.
    sql += "end;\n";

    // execute
    try (CallableStatement stmt = m_georaster.getConnection().prepareCall(sql); ) {
      stmt.execute();
    }
  }


}
