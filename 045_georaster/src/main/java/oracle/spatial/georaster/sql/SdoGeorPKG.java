package oracle.spatial.georaster.sql;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;

import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.util.GeorUtil;

/**
 * Runs the sdo_geor statistics functions. Each call builds one anonymous PL/SQL block and binds
 * its arguments by position. Every method uses the connection held in m_connection.
 */
public class SdoGeorPKG {

  private   OracleConnection m_connection;
  public long offset;

  /**
   * Any failure to get an OracleConnection from the given connection is rethrown as an unchecked
   * IllegalArgumentException, not a SQLException.
   */
  public SdoGeorPKG(Connection connection) {
    try {
      m_connection = GeorUtil.getOracleConnection(connection);
    }
    catch(Exception e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Wraps failures the same way as the constructor. The field is assigned only after the
   * conversion returns, so on failure the previous connection is kept.
   */
  public void setConnection(Connection connection) {
    try {
      m_connection = GeorUtil.getOracleConnection(connection);
    }
    catch(Exception e) {
      throw new IllegalArgumentException(e);
    }
  }

  public Connection getConnection() {
    return m_connection;
  }

   /**
    * Sets parallelDegree to 0, so no parallel hint is sent. The argument named notNoData is passed
    * on as the mask.
    */
   public double generateStatisticsMax(SdoGeoRaster georaster, long rdtLevel,
                              int samplingFactor, long[] bands, String notNoData,
                              boolean considerNoData)
      throws Exception
  {
    return generateStatisticsMax(georaster, rdtLevel, samplingFactor, bands,
                                 notNoData, considerNoData, 0);
  }

  /**
   * Returns sdo_geor.generateStatisticsMax for georaster over the given bands. If the block
   * reports an error, it throws an Exception carrying that text. A SQL NULL result reads as 0.0,
   * because getDouble maps NULL to zero.
   */
  public double generateStatisticsMax(SdoGeoRaster georaster, long rdtLevel,
                                     int samplingFactor, long[] bands, String mask,
                                     boolean considerNoData, int parallelDegree)
      throws Exception
  {
    double result;
    CallableStatement cstmt = null;
    String hint = null;

    // A degree of 1 or less leaves the hint null, and it is then bound as SQL NULL. A degree of 4
    // gives "parallel=4".
    if(parallelDegree > 1) {
      hint = "parallel="+parallelDegree;
    }

    try {
      // Placeholders are numbered by their position in the assembled text. The return value is
      // index 1, the six arguments are 2 to 7, and the error text is 8. So the validation text
      // before the call must add no placeholders, and the error placeholder must be the first one
      // after the call.
      String sql = "declare\n"+
              "  gr sdo_georaster;\n" +
                   SdoGeorAggrPKG.getValidateProcStr()+
              "begin\n" +
                   SdoGeorAggrPKG.getValidateStmtStr(m_connection,
                                                     georaster, "gr",
                                                     false, false) +
              "   ?:=sdo_geor.generateStatisticsMax(gr,?,?,?,?,?,?);\n" +
                   SdoGeorAggrPKG.getExceptionStmtStr()+
              "end;";

      cstmt = m_connection.prepareCall(sql);
      cstmt.registerOutParameter(1, Types.DOUBLE);
      cstmt.setLong(2, rdtLevel);
      // The sampling factor is sent as a keyword string. For example, 2 becomes
      // "samplingFactor=2".
      cstmt.setString(3,"samplingFactor="+samplingFactor);
      // A null band list is sent as a typed NULL of the same collection type that createARRAY
      // uses, so the driver knows the SQL type.
      if (bands != null) {
        cstmt.setArray(4,
          m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",
          bands));
      }
      else {
        cstmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      }

      if (mask != null) {
        cstmt.setString(5,mask);
      }
      else {
        cstmt.setNull(5, Types.VARCHAR);
      }

      // The flag is sent as the string "True" or "False", not as a boolean.
      if (considerNoData) {
        cstmt.setString(6,"True");
      }
      else {
        cstmt.setString(6,"False");
      }

      if (hint != null) {
        cstmt.setString(7,hint);
      }
      else {
        cstmt.setNull(7, Types.VARCHAR);
      }
      // Index 8 receives the error text, if any, reported by the exception part of the block.
      cstmt.registerOutParameter(8, Types.VARCHAR);

      cstmt.execute();

      String exerr = cstmt.getString(8);
      // Both SQL NULL and the literal string "null" mean success. Any other text is thrown as the
      // message, and the result at index 1 is never read.
      if (exerr != null && !exerr.equals("null")) {
        // Closing here and again in finally does no harm, because JDBC makes close on an already
        // closed statement a no-op.
        cstmt.close();
        throw new Exception(exerr);
      }
      result = cstmt.getDouble(1);
      cstmt.close();
      return result;
    }
    finally {
      // Covers the case where prepareCall, a bind or execute throws before the explicit close.
      if (cstmt != null) {
        cstmt.close();
      }
    }
  }

  /**
   * Sets parallelDegree to 0, so no parallel hint is sent.
   */
  public double generateStatisticsMax(SdoGeoRaster georaster, long rdtLevel,
                             int samplingFactor, JGeometry nodataGeom,
                             String mask, boolean considerNoData,
                             boolean withSubset)
      throws Exception
  {
    return generateStatisticsMax(georaster, rdtLevel, samplingFactor,
                                 nodataGeom, mask, considerNoData,
                                 withSubset, 0);
  }

  /**
   * This variant takes a geometry instead of a band list, plus a withSubset flag. The call
   * therefore has seven arguments, and the error text moves to index 9.
   */
  public double generateStatisticsMax(SdoGeoRaster georaster, long rdtLevel,
                              int samplingFactor, JGeometry nodataGeom,
                              String mask, boolean considerNoData,
                              boolean withSubset, int parallelDegree)
      throws Exception
  {

    double result;
    CallableStatement cstmt = null;
    String hint = null;

    if(parallelDegree > 1) {
      hint = "parallel="+parallelDegree;
    }

    try {
      // Numbering is one higher than in the band variant: the return value is 1, the arguments are
      // 2 to 8, and the error text is 9.
      String sql = "declare\n"+
              "  gr sdo_georaster;\n" +
              "  win sdo_geometry;\n" +
                   SdoGeorAggrPKG.getValidateProcStr()+
              "begin\n" +
                   SdoGeorAggrPKG.getValidateStmtStr(m_connection,
                                                     georaster, "gr",
                                                     false, false) +
              "   ?:=sdo_geor.generateStatisticsMax(gr,?,?,?,?,?,?,?);\n" +
                   SdoGeorAggrPKG.getExceptionStmtStr()+
              "end;";

      cstmt = m_connection.prepareCall(sql);
      cstmt.registerOutParameter(1, Types.DOUBLE);
      cstmt.setLong(2, rdtLevel);
      cstmt.setString(3,"samplingFactor="+samplingFactor);

      // The geometry is converted to a database object on this connection. A null geometry is sent
      // as a typed NULL of MDSYS.SDO_GEOMETRY.
      if (nodataGeom != null) {
        cstmt.setObject(4, JGeometry.storeJS(nodataGeom, m_connection));
      }
      else {
        cstmt.setNull(4, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      }

      if (mask != null) {
        cstmt.setString(5,mask);
      }
      else {
        cstmt.setNull(5, Types.VARCHAR);
      }

      if (considerNoData) {
        cstmt.setString(6,"True");
      }
      else {
        cstmt.setString(6,"False");
      }

      // Sent as "True" or "False", the same way as considerNoData.
      if (withSubset) {
        cstmt.setString(7,"True");
      }
      else {
        cstmt.setString(7,"False");
      }

      if (hint != null) {
        cstmt.setString(8,hint);
      }
      else {
        cstmt.setNull(8, Types.VARCHAR);
      }
      cstmt.registerOutParameter(9, Types.VARCHAR);

      cstmt.execute();
      // Uses the same success test as the band variant, here read from index 9.
      String exerr = cstmt.getString(9);
      if (exerr != null && !exerr.equals("null")) {
        cstmt.close();
        throw new Exception(exerr);
      }

      result = cstmt.getDouble(1);
      cstmt.close();
      return result;
    }
    finally {
      if (cstmt != null) {
        cstmt.close();
      }
    }
  }

  /**
   * Sets parallelDegree to 0, so no parallel hint is sent.
   */
  public double generateStatisticsMin(SdoGeoRaster georaster, long rdtLevel,
                              int samplingFactor, long[] bands, String mask,
                              boolean considerNoData)
      throws Exception
  {
    return generateStatisticsMin(georaster, rdtLevel, samplingFactor, bands,
                                 mask, considerNoData, 0);
  }

  /**
   * Same block and bindings as generateStatisticsMax over bands, but calls generateStatisticsMin.
   * The error text is at index 8, and a NULL result reads as 0.0.
   */
  public double generateStatisticsMin(SdoGeoRaster georaster, long rdtLevel,
                                     int samplingFactor, long[] bands, String mask,
                                     boolean considerNoData, int parallelDegree)
      throws Exception
  {
    double result;
    CallableStatement cstmt = null;
    String hint = null;

    if(parallelDegree > 1) {
      hint = "parallel="+parallelDegree;
    }

    try {
      // Return value at 1, arguments 2 to 7, error text 8. The validation text must add no
      // placeholders.
      String sql = "declare\n"+
              "  gr sdo_georaster;\n" +
                   SdoGeorAggrPKG.getValidateProcStr()+
              "begin\n" +
                   SdoGeorAggrPKG.getValidateStmtStr(m_connection,
                                                     georaster, "gr",
                                                     false, false) +
              "   ?:=sdo_geor.generateStatisticsMin(gr,?,?,?,?,?,?);\n" +
                   SdoGeorAggrPKG.getExceptionStmtStr()+
              "end;";

      cstmt = m_connection.prepareCall(sql);
      cstmt.registerOutParameter(1, Types.DOUBLE);
      cstmt.setLong(2, rdtLevel);
      cstmt.setString(3,"samplingFactor="+samplingFactor);
      if (bands != null) {
        cstmt.setArray(4,
          m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",
          bands));
      }
      else {
        cstmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      }

      if (mask != null) {
        cstmt.setString(5,mask);
      }
      else {
        cstmt.setNull(5, Types.VARCHAR);
      }

      if (considerNoData) {
        cstmt.setString(6,"True");
      }
      else {
        cstmt.setString(6,"False");
      }

      if (hint != null) {
        cstmt.setString(7,hint);
      }
      else {
        cstmt.setNull(7, Types.VARCHAR);
      }
      cstmt.registerOutParameter(8, Types.VARCHAR);

      cstmt.execute();

      // A NULL or the string "null" means success. Anything else is thrown before the result is
      // read.
      String exerr = cstmt.getString(8);
      if (exerr != null && !exerr.equals("null")) {
        cstmt.close();
        throw new Exception(exerr);
      }
      result = cstmt.getDouble(1);
      cstmt.close();
      return result;
    }
    finally {
      if (cstmt != null) {
        cstmt.close();
      }
    }
  }

  /**
   * Sets parallelDegree to 0, so no parallel hint is sent.
   */
  public double generateStatisticsMin(SdoGeoRaster georaster, long rdtLevel,
                             int samplingFactor, JGeometry nodataGeom,
                             String mask, boolean considerNoData,
                             boolean withSubset)
      throws Exception
  {
    return generateStatisticsMin(georaster, rdtLevel, samplingFactor,
                                 nodataGeom, mask, considerNoData,
                                 withSubset, 0);
  }

  /**
   * Geometry variant of generateStatisticsMin. It binds seven arguments and reads the error text
   * from index 9.
   */
  public double generateStatisticsMin(SdoGeoRaster georaster, long rdtLevel,
                              int samplingFactor, JGeometry nodataGeom,
                              String mask, boolean considerNoData,
                              boolean withSubset, int parallelDegree)
      throws Exception
  {

    double result;
    CallableStatement cstmt = null;
    String hint = null;

    if(parallelDegree > 1) {
      hint = "parallel="+parallelDegree;
    }

    try {
      String sql = "declare\n"+
              "  gr sdo_georaster;\n" +
              "  win sdo_geometry;\n" +
                   SdoGeorAggrPKG.getValidateProcStr()+
              "begin\n" +
                   SdoGeorAggrPKG.getValidateStmtStr(m_connection,
                                                     georaster, "gr",
                                                     false, false) +
              "   ?:=sdo_geor.generateStatisticsMin(gr,?,?,?,?,?,?,?);\n" +
                   SdoGeorAggrPKG.getExceptionStmtStr()+
              "end;";

      cstmt = m_connection.prepareCall(sql);
      cstmt.registerOutParameter(1, Types.DOUBLE);
      cstmt.setLong(2, rdtLevel);
      cstmt.setString(3,"samplingFactor="+samplingFactor);

      // A null geometry is sent as a typed NULL of MDSYS.SDO_GEOMETRY.
      if (nodataGeom != null) {
        cstmt.setObject(4, JGeometry.storeJS(nodataGeom, m_connection));
      }
      else {
        cstmt.setNull(4, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      }

      if (mask != null) {
        cstmt.setString(5,mask);
      }
      else {
        cstmt.setNull(5, Types.VARCHAR);
      }

      if (considerNoData) {
        cstmt.setString(6,"True");
      }
      else {
        cstmt.setString(6,"False");
      }

      if (withSubset) {
        cstmt.setString(7,"True");
      }
      else {
        cstmt.setString(7,"False");
      }

      if (hint != null) {
        cstmt.setString(8,hint);
      }
      else {
        cstmt.setNull(8, Types.VARCHAR);
      }
      cstmt.registerOutParameter(9, Types.VARCHAR);

      cstmt.execute();
      // Same success test as the others, at index 9.
      String exerr = cstmt.getString(9);
      if (exerr != null && !exerr.equals("null")) {
        cstmt.close();
        throw new Exception(exerr);
      }

      result = cstmt.getDouble(1);
      cstmt.close();
      return result;
    }
    finally {
      if (cstmt != null) {
        cstmt.close();
      }
    }
  }

  /**
   * Sets parallelDegree to 0, so no parallel hint is sent.
   */
  public double generateStatisticsMean(SdoGeoRaster georaster, long rdtLevel,
                              int samplingFactor, long[] bands, String mask,
                              boolean considerNoData)
      throws Exception
  {
    return generateStatisticsMean(georaster, rdtLevel, samplingFactor, bands,
                                  mask, considerNoData, 0);
  }

  /**
   * Same block and bindings as generateStatisticsMax over bands, but calls generateStatisticsMean.
   * The error text is at index 8, and a NULL result reads as 0.0.
   */
  public double generateStatisticsMean(SdoGeoRaster georaster, long rdtLevel,
                                     int samplingFactor, long[] bands, String mask,
                                     boolean considerNoData, int parallelDegree)
      throws Exception
  {
    double result;
    CallableStatement cstmt = null;
    String hint = null;

    if(parallelDegree > 1) {
      hint = "parallel="+parallelDegree;
    }

    try {
      // Return value at 1, arguments 2 to 7, error text 8. The validation text must add no
      // placeholders.
      String sql = "declare\n"+
              "  gr sdo_georaster;\n" +
                   SdoGeorAggrPKG.getValidateProcStr()+
              "begin\n" +
                   SdoGeorAggrPKG.getValidateStmtStr(m_connection,
                                                     georaster, "gr",
                                                     false, false) +
              "   ?:=sdo_geor.generateStatisticsMean(gr,?,?,?,?,?,?);\n" +
                   SdoGeorAggrPKG.getExceptionStmtStr()+
              "end;";

      cstmt = m_connection.prepareCall(sql);
      cstmt.registerOutParameter(1, Types.DOUBLE);
      cstmt.setLong(2, rdtLevel);
      cstmt.setString(3,"samplingFactor="+samplingFactor);
      if (bands != null) {
        cstmt.setArray(4,
          m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",
          bands));
      }
      else {
        cstmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      }

      if (mask != null) {
        cstmt.setString(5,mask);
      }
      else {
        cstmt.setNull(5, Types.VARCHAR);
      }

      if (considerNoData) {
        cstmt.setString(6,"True");
      }
      else {
        cstmt.setString(6,"False");
      }

      if (hint != null) {
        cstmt.setString(7,hint);
      }
      else {
        cstmt.setNull(7, Types.VARCHAR);
      }
      cstmt.registerOutParameter(8, Types.VARCHAR);

      cstmt.execute();

      // A NULL or the string "null" means success. Anything else is thrown before the result is
      // read.
      String exerr = cstmt.getString(8);
      if (exerr != null && !exerr.equals("null")) {
        cstmt.close();
        throw new Exception(exerr);
      }
      result = cstmt.getDouble(1);
      cstmt.close();
      return result;
    }
    finally {
      if (cstmt != null) {
        cstmt.close();
      }
    }
  }

  /**
   * Sets parallelDegree to 0, so no parallel hint is sent.
   */
  public double generateStatisticsMean(SdoGeoRaster georaster, long rdtLevel,
                             int samplingFactor, JGeometry nodataGeom,
                             String mask, boolean considerNoData,
                             boolean withSubset)
      throws Exception
  {
    return generateStatisticsMean(georaster, rdtLevel, samplingFactor,
                                  nodataGeom, mask, considerNoData,
                                  withSubset, 0);
  }

  /**
   * Geometry variant of generateStatisticsMean. It binds seven arguments and reads the error text
   * from index 9.
   */
  public double generateStatisticsMean(SdoGeoRaster georaster, long rdtLevel,
                              int samplingFactor, JGeometry nodataGeom,
                              String mask, boolean considerNoData,
                              boolean withSubset, int parallelDegree)
      throws Exception
  {

    double result;
    CallableStatement cstmt = null;
    String hint = null;

    if(parallelDegree > 1) {
      hint = "parallel="+parallelDegree;
    }

    try {
      String sql = "declare\n"+
              "  gr sdo_georaster;\n" +
              "  win sdo_geometry;\n" +
                   SdoGeorAggrPKG.getValidateProcStr()+
              "begin\n" +
                   SdoGeorAggrPKG.getValidateStmtStr(m_connection,
                                                     georaster, "gr",
                                                     false, false) +
              "   ?:=sdo_geor.generateStatisticsMean(gr,?,?,?,?,?,?,?);\n" +
                   SdoGeorAggrPKG.getExceptionStmtStr()+
              "end;";

      cstmt = m_connection.prepareCall(sql);
      cstmt.registerOutParameter(1, Types.DOUBLE);
      cstmt.setLong(2, rdtLevel);
      cstmt.setString(3,"samplingFactor="+samplingFactor);

      // A null geometry is sent as a typed NULL of MDSYS.SDO_GEOMETRY.
      if (nodataGeom != null) {
        cstmt.setObject(4, JGeometry.storeJS(nodataGeom, m_connection));
      }
      else {
        cstmt.setNull(4, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      }

      if (mask != null) {
        cstmt.setString(5,mask);
      }
      else {
        cstmt.setNull(5, Types.VARCHAR);
      }

      if (considerNoData) {
        cstmt.setString(6,"True");
      }
      else {
        cstmt.setString(6,"False");
      }

      if (withSubset) {
        cstmt.setString(7,"True");
      }
      else {
        cstmt.setString(7,"False");
      }

      if (hint != null) {
        cstmt.setString(8,hint);
      }
      else {
        cstmt.setNull(8, Types.VARCHAR);
      }
      cstmt.registerOutParameter(9, Types.VARCHAR);

      cstmt.execute();
      // Same success test as the others, at index 9.
      String exerr = cstmt.getString(9);
      if (exerr != null && !exerr.equals("null")) {
        cstmt.close();
        throw new Exception(exerr);
      }

      result = cstmt.getDouble(1);
      cstmt.close();
      return result;
    }
    finally {
      if (cstmt != null) {
        cstmt.close();
      }
    }
  }

  /**
   * Sets parallelDegree to 0, so no parallel hint is sent.
   */
  public double generateStatisticsMedian(SdoGeoRaster georaster, long rdtLevel,
                              int samplingFactor, long[] bands, String mask,
                              boolean considerNoData)
      throws Exception
  {
    return generateStatisticsMedian(georaster, rdtLevel, samplingFactor, bands,
                                  mask, considerNoData, 0);
  }

  /**
   * Same block and bindings as generateStatisticsMax over bands, but calls
   * generateStatisticsMedian. The error text is at index 8, and a NULL result reads as 0.0.
   */
  public double generateStatisticsMedian(SdoGeoRaster georaster, long rdtLevel,
                                     int samplingFactor, long[] bands, String mask,
                                     boolean considerNoData, int parallelDegree)
      throws Exception
  {
    double result;
    CallableStatement cstmt = null;
    String hint = null;

    if(parallelDegree > 1) {
      hint = "parallel="+parallelDegree;
    }

    try {
      // Return value at 1, arguments 2 to 7, error text 8. The validation text must add no
      // placeholders.
      String sql = "declare\n"+
              "  gr sdo_georaster;\n" +
                   SdoGeorAggrPKG.getValidateProcStr()+
              "begin\n" +
                   SdoGeorAggrPKG.getValidateStmtStr(m_connection,
                                                     georaster, "gr",
                                                     false, false) +
              "   ?:=sdo_geor.generateStatisticsMedian(gr,?,?,?,?,?,?);\n" +
                   SdoGeorAggrPKG.getExceptionStmtStr()+
              "end;";

      cstmt = m_connection.prepareCall(sql);
      cstmt.registerOutParameter(1, Types.DOUBLE);
      cstmt.setLong(2, rdtLevel);
      cstmt.setString(3,"samplingFactor="+samplingFactor);
      if (bands != null) {
        cstmt.setArray(4,
          m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",
          bands));
      }
      else {
        cstmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      }

      if (mask != null) {
        cstmt.setString(5,mask);
      }
      else {
        cstmt.setNull(5, Types.VARCHAR);
      }

      if (considerNoData) {
        cstmt.setString(6,"True");
      }
      else {
        cstmt.setString(6,"False");
      }

      if (hint != null) {
        cstmt.setString(7,hint);
      }
      else {
        cstmt.setNull(7, Types.VARCHAR);
      }
      cstmt.registerOutParameter(8, Types.VARCHAR);

      cstmt.execute();

      // A NULL or the string "null" means success. Anything else is thrown before the result is
      // read.
      String exerr = cstmt.getString(8);
      if (exerr != null && !exerr.equals("null")) {
        cstmt.close();
        throw new Exception(exerr);
      }
      result = cstmt.getDouble(1);
      cstmt.close();
      return result;
    }
    finally {
      if (cstmt != null) {
        cstmt.close();
      }
    }
  }

  /**
   * Sets parallelDegree to 0, so no parallel hint is sent.
   */
  public double generateStatisticsMedian(SdoGeoRaster georaster, long rdtLevel,
                             int samplingFactor, JGeometry nodataGeom,
                             String mask, boolean considerNoData,
                             boolean withSubset)
      throws Exception
  {
    return generateStatisticsMedian(georaster, rdtLevel, samplingFactor,
                                  nodataGeom, mask, considerNoData,
                                  withSubset, 0);
  }

  /**
   * Geometry variant of generateStatisticsMedian. It binds seven arguments and reads the error
   * text from index 9.
   */
  public double generateStatisticsMedian(SdoGeoRaster georaster, long rdtLevel,
                              int samplingFactor, JGeometry nodataGeom,
                              String mask, boolean considerNoData,
                              boolean withSubset, int parallelDegree)
      throws Exception
  {

    double result;
    CallableStatement cstmt = null;
    String hint = null;

    if(parallelDegree > 1) {
      hint = "parallel="+parallelDegree;
    }

    try {
      String sql = "declare\n"+
              "  gr sdo_georaster;\n" +
              "  win sdo_geometry;\n" +
                   SdoGeorAggrPKG.getValidateProcStr()+
              "begin\n" +
                   SdoGeorAggrPKG.getValidateStmtStr(m_connection,
                                                     georaster, "gr",
                                                     false, false) +
              "   ?:=sdo_geor.generateStatisticsMedian(gr,?,?,?,?,?,?,?);\n" +
                   SdoGeorAggrPKG.getExceptionStmtStr()+
              "end;";

      cstmt = m_connection.prepareCall(sql);
      cstmt.registerOutParameter(1, Types.DOUBLE);
      cstmt.setLong(2, rdtLevel);
      cstmt.setString(3,"samplingFactor="+samplingFactor);

      // A null geometry is sent as a typed NULL of MDSYS.SDO_GEOMETRY.
      if (nodataGeom != null) {
        cstmt.setObject(4, JGeometry.storeJS(nodataGeom, m_connection));
      }
      else {
        cstmt.setNull(4, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      }

      if (mask != null) {
        cstmt.setString(5,mask);
      }
      else {
        cstmt.setNull(5, Types.VARCHAR);
      }

      if (considerNoData) {
        cstmt.setString(6,"True");
      }
      else {
        cstmt.setString(6,"False");
      }

      if (withSubset) {
        cstmt.setString(7,"True");
      }
      else {
        cstmt.setString(7,"False");
      }

      if (hint != null) {
        cstmt.setString(8,hint);
      }
      else {
        cstmt.setNull(8, Types.VARCHAR);
      }
      cstmt.registerOutParameter(9, Types.VARCHAR);

      cstmt.execute();
      // Same success test as the others, at index 9.
      String exerr = cstmt.getString(9);
      if (exerr != null && !exerr.equals("null")) {
        cstmt.close();
        throw new Exception(exerr);
      }

      result = cstmt.getDouble(1);
      cstmt.close();
      return result;
    }
    finally {
      if (cstmt != null) {
        cstmt.close();
      }
    }
  }

  // generateStatisticsMode

  public double generateStatisticsMode(SdoGeoRaster georaster, long rdtLevel,
                              int samplingFactor, long[] bands, String mask,
                              boolean considerNoData)
      throws Exception
  {
    // Sets parallelDegree to 0, so no parallel hint is sent.
    return generateStatisticsMode(georaster, rdtLevel, samplingFactor, bands,
                                 mask, considerNoData, 0);
  }

  /**
   * Same block and bindings as generateStatisticsMax over bands, but calls generateStatisticsMode.
   * The error text is at index 8, and a NULL result reads as 0.0.
   */
  public double generateStatisticsMode(SdoGeoRaster georaster, long rdtLevel,
                                     int samplingFactor, long[] bands, String mask,
                                     boolean considerNoData, int parallelDegree)
      throws Exception
  {
    double result;
    CallableStatement cstmt = null;
    String hint = null;

    if(parallelDegree > 1) {
      hint = "parallel="+parallelDegree;
    }

    try {
      // Return value at 1, arguments 2 to 7, error text 8. The validation text must add no
      // placeholders.
      String sql = "declare\n"+
              "  gr sdo_georaster;\n" +
                   SdoGeorAggrPKG.getValidateProcStr()+
              "begin\n" +
                   SdoGeorAggrPKG.getValidateStmtStr(m_connection,
                                                     georaster, "gr",
                                                     false, false) +
              "   ?:=sdo_geor.generateStatisticsMode(gr,?,?,?,?,?,?);\n" +
                   SdoGeorAggrPKG.getExceptionStmtStr()+
              "end;";

      cstmt = m_connection.prepareCall(sql);
      cstmt.registerOutParameter(1, Types.DOUBLE);
      cstmt.setLong(2, rdtLevel);
      cstmt.setString(3,"samplingFactor="+samplingFactor);
      if (bands != null) {
        cstmt.setArray(4,
          m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",
          bands));
      }
      else {
        cstmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      }

      if (mask != null) {
        cstmt.setString(5,mask);
      }
      else {
        cstmt.setNull(5, Types.VARCHAR);
      }

      if (considerNoData) {
        cstmt.setString(6,"True");
      }
      else {
        cstmt.setString(6,"False");
      }

      if (hint != null) {
        cstmt.setString(7,hint);
      }
      else {
        cstmt.setNull(7, Types.VARCHAR);
      }
      cstmt.registerOutParameter(8, Types.VARCHAR);

      cstmt.execute();

      // A NULL or the string "null" means success. Anything else is thrown before the result is
      // read.
      String exerr = cstmt.getString(8);
      if (exerr != null && !exerr.equals("null")) {
        cstmt.close();
        throw new Exception(exerr);
      }
      result = cstmt.getDouble(1);
      cstmt.close();
      return result;
    }
    finally {
      if (cstmt != null) {
        cstmt.close();
      }
    }
  }

  public double generateStatisticsMode(SdoGeoRaster georaster, long rdtLevel,
                             int samplingFactor, JGeometry nodataGeom,
                             String mask, boolean considerNoData,
                             boolean withSubset)
      throws Exception
  {
    // Sets parallelDegree to 0, so no parallel hint is sent.
    return generateStatisticsMode(georaster, rdtLevel, samplingFactor,
                                  nodataGeom, mask, considerNoData,
                                  withSubset, 0);
  }

  /**
   * Geometry variant of generateStatisticsMode. It binds seven arguments and reads the error text
   * from index 9.
   */
  public double generateStatisticsMode(SdoGeoRaster georaster, long rdtLevel,
                              int samplingFactor, JGeometry nodataGeom,
                              String mask, boolean considerNoData,
                              boolean withSubset, int parallelDegree)
      throws Exception
  {

    double result;
    CallableStatement cstmt = null;
    String hint = null;

    if(parallelDegree > 1) {
      hint = "parallel="+parallelDegree;
    }

    try {
      String sql = "declare\n"+
              "  gr sdo_georaster;\n" +
              "  win sdo_geometry;\n" +
                   SdoGeorAggrPKG.getValidateProcStr()+
              "begin\n" +
                   SdoGeorAggrPKG.getValidateStmtStr(m_connection,
                                                     georaster, "gr",
                                                     false, false) +
              "   ?:=sdo_geor.generateStatisticsMode(gr,?,?,?,?,?,?,?);\n" +
                   SdoGeorAggrPKG.getExceptionStmtStr()+
              "end;";

      cstmt = m_connection.prepareCall(sql);
      cstmt.registerOutParameter(1, Types.DOUBLE);
      cstmt.setLong(2, rdtLevel);
      cstmt.setString(3,"samplingFactor="+samplingFactor);

      // A null geometry is sent as a typed NULL of MDSYS.SDO_GEOMETRY.
      if (nodataGeom != null) {
        cstmt.setObject(4, JGeometry.storeJS(nodataGeom, m_connection));
      }
      else {
        cstmt.setNull(4, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      }

      if (mask != null) {
        cstmt.setString(5,mask);
      }
      else {
        cstmt.setNull(5, Types.VARCHAR);
      }

      if (considerNoData) {
        cstmt.setString(6,"True");
      }
      else {
        cstmt.setString(6,"False");
      }

      if (withSubset) {
        cstmt.setString(7,"True");
      }
      else {
        cstmt.setString(7,"False");
      }

      if (hint != null) {
        cstmt.setString(8,hint);
      }
      else {
        cstmt.setNull(8, Types.VARCHAR);
      }
      cstmt.registerOutParameter(9, Types.VARCHAR);

      cstmt.execute();
      // Same success test as the others, at index 9.
      String exerr = cstmt.getString(9);
      if (exerr != null && !exerr.equals("null")) {
        cstmt.close();
        throw new Exception(exerr);
      }

      result = cstmt.getDouble(1);
      cstmt.close();
      return result;
    }
    finally {
      if (cstmt != null) {
        cstmt.close();
      }
    }
  }

  // generateStatisticsSTD

  public double generateStatisticsSTD(SdoGeoRaster georaster, long rdtLevel,
                              int samplingFactor, long[] bands, String mask,
                              boolean considerNoData)
      throws Exception
  {
    // Sets parallelDegree to 0, so no parallel hint is sent.
    return generateStatisticsSTD(georaster, rdtLevel, samplingFactor, bands,
                                 mask, considerNoData, 0);
  }

  /**
   * Same block and bindings as generateStatisticsMax over bands, but calls generateStatisticsSTD.
   * The error text is at index 8, and a NULL result reads as 0.0.
   */
  public double generateStatisticsSTD(SdoGeoRaster georaster, long rdtLevel,
                                     int samplingFactor, long[] bands, String mask,
                                     boolean considerNoData, int parallelDegree)
      throws Exception
  {
    double result;
    CallableStatement cstmt = null;
    String hint = null;

    if(parallelDegree > 1) {
      hint = "parallel="+parallelDegree;
    }

    try {
      // Return value at 1, arguments 2 to 7, error text 8. The validation text must add no
      // placeholders.
      String sql = "declare\n"+
              "  gr sdo_georaster;\n" +
                   SdoGeorAggrPKG.getValidateProcStr()+
              "begin\n" +
                   SdoGeorAggrPKG.getValidateStmtStr(m_connection,
                                                     georaster, "gr",
                                                     false, false) +
              "   ?:=sdo_geor.generateStatisticsSTD(gr,?,?,?,?,?,?);\n" +
                   SdoGeorAggrPKG.getExceptionStmtStr()+
              "end;";

      cstmt = m_connection.prepareCall(sql);
      cstmt.registerOutParameter(1, Types.DOUBLE);
      cstmt.setLong(2, rdtLevel);
      cstmt.setString(3,"samplingFactor="+samplingFactor);
      if (bands != null) {
        cstmt.setArray(4,
          m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",
          bands));
      }
      else {
        cstmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      }

      if (mask != null) {
        cstmt.setString(5,mask);
      }
      else {
        cstmt.setNull(5, Types.VARCHAR);
      }

      if (considerNoData) {
        cstmt.setString(6,"True");
      }
      else {
        cstmt.setString(6,"False");
      }

      if (hint != null) {
        cstmt.setString(7,hint);
      }
      else {
        cstmt.setNull(7, Types.VARCHAR);
      }
      cstmt.registerOutParameter(8, Types.VARCHAR);

      cstmt.execute();

      // A NULL or the string "null" means success. Anything else is thrown before the result is
      // read.
      String exerr = cstmt.getString(8);
      if (exerr != null && !exerr.equals("null")) {
        cstmt.close();
        throw new Exception(exerr);
      }
      result = cstmt.getDouble(1);
      cstmt.close();
      return result;
    }
    finally {
      if (cstmt != null) {
        cstmt.close();
      }
    }
  }

  public double generateStatisticsSTD(SdoGeoRaster georaster, long rdtLevel,
                             int samplingFactor, JGeometry nodataGeom,
                             String mask, boolean considerNoData,
                             boolean withSubset)
      throws Exception
  {
    // Sets parallelDegree to 0, so no parallel hint is sent.
    return generateStatisticsSTD(georaster, rdtLevel, samplingFactor,
                                  nodataGeom, mask, considerNoData,
                                  withSubset, 0);
  }
}
