/*
 * Wraps procedures and functions of the Oracle SDO_GEOR package as Java methods. Each method
 * writes one anonymous PL/SQL block, prepares it on the shared OracleConnection, binds its Java
 * arguments, executes it and reads results back. SdoGeorAggrPKG supplies every piece of the block
 * except the single SDO_GEOR call line. After execute, each method checks the trailing error text
 * first and reads its results only if that text is null or the literal text null. Some overloads
 * return data through caller arrays filled at index 0 or 0 to 3, and getRasterBlockLocator2 also
 * stores its offset in a public field. Two deprecated inner classes hold ground control points,
 * which getGCPString writes into the SQL text as constructor calls instead of binding them.
 */
package oracle.spatial.georaster.sql;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;

import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.util.GeorUtil;
import java.math.BigDecimal;
import java.sql.Blob;
import oracle.jdbc.OracleTypes;
import oracle.spatial.georaster.JGeoRaster;
import java.sql.Array;
import oracle.spatial.georaster.GCPGeoreference;
import oracle.spatial.georaster.GeorSpatialReference;

/**
 * Runs the sdo_geor statistics functions. Each call builds one anonymous PL/SQL block and binds
 * its arguments by position. Every method uses the connection held in m_connection.
 * <p>
 * This class is used to execute a subset of methods of the SDO_GEOR package, through callable
 * statements, and holds the nested types used to describe ground control points. Each block
 * declares sdo_georaster variables (such as gr), loads and validates its GeoRaster arguments into
 * them through the SdoGeorAggrPKG helpers, makes the single SDO_GEOR call, adds update text for an
 * output variable, then ends with the shared exception text. The remaining arguments are bound by
 * position, so every index depends on the exact placeholder order in that block's text and an
 * edited call string must keep the bind indices in step. A database error is reported through a
 * trailing VARCHAR out parameter, read at the last marker index; a non-empty message is rethrown
 * here as a plain Exception.
 */
public class SdoGeorPKG {

  /**
   * Every method prepares its own statement on this connection and closes it before returning,
   * so no statement outlives a call. Every SDO_NUMBER_ARRAY and geometry bound here is created
   * with it, so it must be non-null before any method runs.
   */
  private   OracleConnection m_connection;
  // Offset returned by the last getRasterBlockLocator2 call.
  public long offset;

  /**
   * Obtains the Oracle connection through GeorUtil.getOracleConnection. Any exception from that
   * helper is rethrown as an IllegalArgumentException with the cause attached, so a constructed
   * instance always holds the connection that helper returned.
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
   * Replaces the connection used by every later call. If GeorUtil.getOracleConnection throws, the
   * assignment never happens, so m_connection keeps its previous value and the failure surfaces as
   * an IllegalArgumentException.
   */
  public void setConnection(Connection connection) {
    try {
      m_connection = GeorUtil.getOracleConnection(connection);
    }
    catch(Exception e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Returns the OracleConnection held in m_connection, typed as a plain Connection. This is the
   * connection every statement and every SDO_NUMBER_ARRAY or geometry bind in this class is built
   * on, not necessarily the object first passed in.
   */
  public Connection getConnection() {
    return m_connection;
  }

   /**
    * Convenience form that passes parallelDegree 0. Only degrees above 1 produce a hint, so the
    * parallel argument of the database call is bound as SQL NULL.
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
   * Computes a maximum with sdo_geor.generateStatisticsMax and selects bands with a number list.
   * Bind layout: 1 is the DOUBLE result, 2 rdtLevel, 3 the sampling option text, 4 bands, 5 mask,
   * 6 the no-data flag, 7 the parallel hint and 8 the error text added by the exception tail.
   */
  public double generateStatisticsMax(SdoGeoRaster georaster, long rdtLevel,
                                     int samplingFactor, long[] bands, String mask,
                                     boolean considerNoData, int parallelDegree)
      throws Exception
  {
    double result;
    CallableStatement cstmt = null;
    String hint = null;

    // Only degrees above 1 become a hint. For parallelDegree 4 the bound text is parallel=4. A
    // degree of 0, 1 or less leaves hint null, so index 7 is bound as SQL NULL.
    if(parallelDegree > 1) {
      hint = "parallel="+parallelDegree;
    }

    try {
      // The block is assembled on every call because getValidateStmtStr embeds the particular
      // raster being passed. The seven question marks on the call line (the result plus six
      // arguments after gr) are indices 1 to 7 below; the exception tail supplies the eighth.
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

      // Preparing happens inside the try, so a failure in any later bind or in execute still
      // reaches the finally block that closes the statement.
      cstmt = m_connection.prepareCall(sql);
      cstmt.registerOutParameter(1, Types.DOUBLE);
      cstmt.setLong(2, rdtLevel);
      // The sampling factor is sent as option text, not as a number: a factor of 2 is bound as
      // samplingFactor=2.
      cstmt.setString(3,"samplingFactor="+samplingFactor);
      // A null band list is bound as a null that names MDSYS.SDO_NUMBER_ARRAY. JDBC expects the
      // three-argument setNull for named array types, because a bare null carries no collection
      // type.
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

      // The flag reaches the database as the text True or False, not as a SQL boolean.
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
      // Index 8 is the VARCHAR marker that getExceptionStmtStr places after the call line. It must
      // be registered as an out parameter before execute so the error text can be read back.
      cstmt.registerOutParameter(8, Types.VARCHAR);

      cstmt.execute();

      // The error is checked before the result is read. Any value other than null or the literal
      // text null becomes the message of the thrown Exception, and the DOUBLE at index 1 is then
      // never read.
      String exerr = cstmt.getString(8);
      if (exerr != null && !exerr.equals("null")) {
        cstmt.close();
        throw new Exception(exerr);
      }
      // getDouble returns 0 when the database result is SQL NULL, so the caller cannot tell a zero
      // maximum from a missing one.
      result = cstmt.getDouble(1);
      cstmt.close();
      return result;
    }
    finally {
      // Runs on both the success path and the exception path. Under JDBC, closing an already
      // closed statement has no effect. cstmt is still null here if prepareCall itself threw.
      if (cstmt != null) {
        cstmt.close();
      }
    }
  }

  /**
   * Geometry form that passes parallelDegree 0, so the hint at index 8 is bound as SQL NULL.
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
   * The same maximum, but the area is given as a geometry and a withSubset flag is added. Layout:
   * 1 result, 2 rdtLevel, 3 sampling text, 4 geometry, 5 mask, 6 no-data flag, 7 withSubset, 8
   * hint, 9 error. The extra argument shifts the last two indices by one compared with the
   * band-list form.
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

    // For parallelDegree 2 the hint is parallel=2. Anything up to 1 sends SQL NULL at index 8.
    if(parallelDegree > 1) {
      hint = "parallel="+parallelDegree;
    }

    try {
      // The call line carries eight markers, the function result plus seven arguments after gr, so
      // the exception tail's marker becomes index 9.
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
      // With samplingFactor 3 the bound option text is samplingFactor=3.
      cstmt.setString(3,"samplingFactor="+samplingFactor);

      // JGeometry.storeJS converts the Java geometry into a database object on m_connection. A
      // null geometry is bound instead as a null of the named type MDSYS.SDO_GEOMETRY.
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

      // withSubset goes at index 7 as the text True or False, directly after the no-data flag.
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
      // The error marker is index 9 here, one later than in the band-list form, because withSubset
      // takes index 7 and pushes the hint to 8.
      cstmt.registerOutParameter(9, Types.VARCHAR);

      cstmt.execute();
      // A value other than null or the text null at index 9 is thrown, and the result at index 1
      // is then never read.
      String exerr = cstmt.getString(9);
      if (exerr != null && !exerr.equals("null")) {
        cstmt.close();
        throw new Exception(exerr);
      }

      // A SQL NULL result reads as 0 through getDouble.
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
   * Delegates to the band-list minimum with parallelDegree 0, so the hint at index 7 is SQL NULL.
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
   * Computes a minimum with sdo_geor.generateStatisticsMin. Its layout matches the band-list
   * maximum: 1 result, 2 rdtLevel, 3 sampling text, 4 bands, 5 mask, 6 no-data flag, 7 hint, 8
   * error. Only the function name in the call line differs.
   */
  public double generateStatisticsMin(SdoGeoRaster georaster, long rdtLevel,
                                     int samplingFactor, long[] bands, String mask,
                                     boolean considerNoData, int parallelDegree)
      throws Exception
  {
    double result;
    CallableStatement cstmt = null;
    String hint = null;

    // For parallelDegree 8 the hint is parallel=8. A value of 1 or below leaves it null.
    if(parallelDegree > 1) {
      hint = "parallel="+parallelDegree;
    }

    try {
      // The six argument markers after gr line up with indices 2 to 7. Adding or removing one on
      // the call line means renumbering every bind below it and the error index.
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
      // A factor of 4 is bound as samplingFactor=4.
      cstmt.setString(3,"samplingFactor="+samplingFactor);
      // The band numbers are converted into a database SDO_NUMBER_ARRAY on m_connection. A null
      // list is bound as a null of that named type.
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

      // The no-data choice goes at index 6 as the text True or False.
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
      // The exception tail's VARCHAR at index 8 must be registered before execute.
      cstmt.registerOutParameter(8, Types.VARCHAR);

      cstmt.execute();

      // Only null or the literal text null counts as success. Anything else aborts before the
      // minimum is read.
      String exerr = cstmt.getString(8);
      if (exerr != null && !exerr.equals("null")) {
        cstmt.close();
        throw new Exception(exerr);
      }
      // getDouble maps a SQL NULL minimum to 0.
      result = cstmt.getDouble(1);
      cstmt.close();
      return result;
    }
    finally {
      // Closes on every path. It is skipped when prepareCall itself threw and left cstmt null.
      if (cstmt != null) {
        cstmt.close();
      }
    }
  }

  /**
   * Geometry form of the minimum with parallelDegree 0, so the hint at index 8 is bound as SQL
   * NULL.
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
   * Geometry-based minimum with a withSubset flag. Layout: 1 result, 2 rdtLevel, 3 sampling text,
   * 4 geometry, 5 mask, 6 no-data flag, 7 withSubset, 8 hint, 9 error.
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

    // parallelDegree 3 becomes parallel=3. Degrees of 1 or less send SQL NULL.
    if(parallelDegree > 1) {
      hint = "parallel="+parallelDegree;
    }

    try {
      // Seven argument markers follow gr, so the hint lands at index 8 and the exception tail's
      // marker at 9.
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

      // A non-null geometry is stored through JGeometry.storeJS on m_connection. A null one is
      // bound as a null named MDSYS.SDO_GEOMETRY.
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

      // withSubset is sent as True or False at index 7.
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
      // The error text at index 9 is checked before the result at index 1 is read.
      String exerr = cstmt.getString(9);
      if (exerr != null && !exerr.equals("null")) {
        cstmt.close();
        throw new Exception(exerr);
      }

      // A SQL NULL minimum comes back as 0.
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
   * Delegates to the band-list mean with parallelDegree 0.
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
   * Computes a mean with sdo_geor.generateStatisticsMean, using the band-list layout: 1 result, 2
   * rdtLevel, 3 sampling text, 4 bands, 5 mask, 6 no-data flag, 7 hint, 8 error.
   */
  public double generateStatisticsMean(SdoGeoRaster georaster, long rdtLevel,
                                     int samplingFactor, long[] bands, String mask,
                                     boolean considerNoData, int parallelDegree)
      throws Exception
  {
    double result;
    CallableStatement cstmt = null;
    String hint = null;

    // A degree of 6 produces parallel=6. A degree of 0 or 1 produces no hint.
    if(parallelDegree > 1) {
      hint = "parallel="+parallelDegree;
    }

    try {
      // The call line has seven markers including the result, and the exception tail adds index 8.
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
      // The sampling factor is bound as text; 5 becomes samplingFactor=5.
      cstmt.setString(3,"samplingFactor="+samplingFactor);
      // The bands array becomes an SDO_NUMBER_ARRAY on m_connection. null is sent as a typed null
      // of that collection.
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

      // The no-data flag at index 6 is the text True or False.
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

      // An error string other than null or the text null is thrown before the mean is read.
      String exerr = cstmt.getString(8);
      if (exerr != null && !exerr.equals("null")) {
        cstmt.close();
        throw new Exception(exerr);
      }
      // getDouble reads a SQL NULL mean as 0.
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
   * Geometry form of the mean with parallelDegree 0.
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
   * Geometry-based mean with a withSubset flag. Layout: 1 result, 2 rdtLevel, 3 sampling text, 4
   * geometry, 5 mask, 6 no-data flag, 7 withSubset, 8 hint, 9 error.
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

    // parallelDegree 2 gives parallel=2. Lower values leave index 8 as SQL NULL.
    if(parallelDegree > 1) {
      hint = "parallel="+parallelDegree;
    }

    try {
      // With seven arguments after gr, the error marker from the exception tail is index 9.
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

      // The geometry is converted with JGeometry.storeJS. A null geometry is bound as a null of
      // MDSYS.SDO_GEOMETRY.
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

      // withSubset goes to index 7 as True or False.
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
      // The error text sits at index 9 and is tested before the result is read.
      String exerr = cstmt.getString(9);
      if (exerr != null && !exerr.equals("null")) {
        cstmt.close();
        throw new Exception(exerr);
      }

      // A SQL NULL mean reads as 0.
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
   * Delegates to the band-list median with parallelDegree 0.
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
   * Computes a median with sdo_geor.generateStatisticsMedian. Binds: 1 result, 2 rdtLevel, 3
   * sampling text, 4 bands, 5 mask, 6 no-data flag, 7 hint, 8 error.
   */
  public double generateStatisticsMedian(SdoGeoRaster georaster, long rdtLevel,
                                     int samplingFactor, long[] bands, String mask,
                                     boolean considerNoData, int parallelDegree)
      throws Exception
  {
    double result;
    CallableStatement cstmt = null;
    String hint = null;

    // A degree of 4 sends parallel=4. A degree of 1 or less sends SQL NULL.
    if(parallelDegree > 1) {
      hint = "parallel="+parallelDegree;
    }

    try {
      // Six argument markers follow gr, so the error marker from getExceptionStmtStr is index 8.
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
      // samplingFactor 2 is bound as the text samplingFactor=2.
      cstmt.setString(3,"samplingFactor="+samplingFactor);
      // A null band list becomes a null of the named collection type instead of an array value.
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

      // True or False text at index 6 carries the no-data choice.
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

      // An error text other than null or the literal null aborts the call with that message.
      String exerr = cstmt.getString(8);
      if (exerr != null && !exerr.equals("null")) {
        cstmt.close();
        throw new Exception(exerr);
      }
      // getDouble gives 0 for a SQL NULL median.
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
   * Geometry form of the median with parallelDegree 0.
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
   * Geometry-based median with a withSubset flag. Layout: 1 result, 2 rdtLevel, 3 sampling text, 4
   * geometry, 5 mask, 6 no-data flag, 7 withSubset, 8 hint, 9 error.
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

    // Degrees above 1 give parallel=N. For example, 5 gives parallel=5.
    if(parallelDegree > 1) {
      hint = "parallel="+parallelDegree;
    }

    try {
      // Seven markers after gr push the exception tail's marker to index 9.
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

      // The geometry is stored through JGeometry.storeJS on m_connection. null is sent as a null
      // named MDSYS.SDO_GEOMETRY.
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

      // withSubset at index 7 is the text True or False.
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
      // The error text is read from index 9 and thrown unless it is null or the text null.
      String exerr = cstmt.getString(9);
      if (exerr != null && !exerr.equals("null")) {
        cstmt.close();
        throw new Exception(exerr);
      }

      // A SQL NULL median reads as 0.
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
    // Delegates to the band-list mode with parallelDegree 0, so no hint is sent.
    return generateStatisticsMode(georaster, rdtLevel, samplingFactor, bands,
                                 mask, considerNoData, 0);
  }

  /**
   * Computes a mode with sdo_geor.generateStatisticsMode. Binds: 1 result, 2 rdtLevel, 3 sampling
   * text, 4 bands, 5 mask, 6 no-data flag, 7 hint, 8 error.
   */
  public double generateStatisticsMode(SdoGeoRaster georaster, long rdtLevel,
                                     int samplingFactor, long[] bands, String mask,
                                     boolean considerNoData, int parallelDegree)
      throws Exception
  {
    double result;
    CallableStatement cstmt = null;
    String hint = null;

    // parallelDegree 3 becomes parallel=3. 1 or lower becomes SQL NULL.
    if(parallelDegree > 1) {
      hint = "parallel="+parallelDegree;
    }

    try {
      // The six argument markers after gr are indices 2 to 7, and the exception tail adds index 8.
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
      // A factor of 8 is bound as samplingFactor=8.
      cstmt.setString(3,"samplingFactor="+samplingFactor);
      // The band numbers become an SDO_NUMBER_ARRAY. A null list becomes a typed null.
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

      // The no-data choice at index 6 is the text True or False.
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

      // Any error text other than null or the literal null is thrown before the mode is read.
      String exerr = cstmt.getString(8);
      if (exerr != null && !exerr.equals("null")) {
        cstmt.close();
        throw new Exception(exerr);
      }
      // A SQL NULL mode comes back as 0.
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
   * Geometry form of the mode with parallelDegree 0.
   */
  public double generateStatisticsMode(SdoGeoRaster georaster, long rdtLevel,
                             int samplingFactor, JGeometry nodataGeom,
                             String mask, boolean considerNoData,
                             boolean withSubset)
      throws Exception
  {
    return generateStatisticsMode(georaster, rdtLevel, samplingFactor,
                                  nodataGeom, mask, considerNoData,
                                  withSubset, 0);
  }

  /**
   * Geometry-based mode with a withSubset flag. Layout: 1 result, 2 rdtLevel, 3 sampling text, 4
   * geometry, 5 mask, 6 no-data flag, 7 withSubset, 8 hint, 9 error.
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

    // Only degrees above 1 produce the text parallel=N at index 8.
    if(parallelDegree > 1) {
      hint = "parallel="+parallelDegree;
    }

    try {
      // Seven markers after gr place the error marker at index 9.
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

      // JGeometry.storeJS builds the database geometry. A null geometry is bound as a null named
      // MDSYS.SDO_GEOMETRY.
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

      // withSubset at index 7 is True or False text.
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
      // The error at index 9 is checked before the result.
      String exerr = cstmt.getString(9);
      if (exerr != null && !exerr.equals("null")) {
        cstmt.close();
        throw new Exception(exerr);
      }

      // getDouble returns 0 for a SQL NULL mode.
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
    // Delegates to the band-list standard deviation with parallelDegree 0.
    return generateStatisticsSTD(georaster, rdtLevel, samplingFactor, bands,
                                 mask, considerNoData, 0);
  }

  /**
   * Computes a standard deviation with sdo_geor.generateStatisticsSTD. Binds: 1 result, 2
   * rdtLevel, 3 sampling text, 4 bands, 5 mask, 6 no-data flag, 7 hint, 8 error.
   */
  public double generateStatisticsSTD(SdoGeoRaster georaster, long rdtLevel,
                                     int samplingFactor, long[] bands, String mask,
                                     boolean considerNoData, int parallelDegree)
      throws Exception
  {
    double result;
    CallableStatement cstmt = null;
    String hint = null;

    // A degree of 2 gives parallel=2. A degree of 1 or less gives SQL NULL.
    if(parallelDegree > 1) {
      hint = "parallel="+parallelDegree;
    }

    try {
      // The six argument markers after gr are indices 2 to 7, and the exception tail contributes
      // index 8.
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
      // samplingFactor 1 is sent as samplingFactor=1.
      cstmt.setString(3,"samplingFactor="+samplingFactor);
      // A null bands array becomes a typed null of MDSYS.SDO_NUMBER_ARRAY.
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

      // The no-data flag at index 6 is True or False text.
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

      // An error value other than null or the literal null becomes the thrown message.
      String exerr = cstmt.getString(8);
      if (exerr != null && !exerr.equals("null")) {
        cstmt.close();
        throw new Exception(exerr);
      }
      // A SQL NULL deviation reads as 0.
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
    // Geometry form of the standard deviation with dop 0, so no hint is sent.
    return generateStatisticsSTD(georaster, rdtLevel, samplingFactor,
                                  nodataGeom, mask, considerNoData,
                                  withSubset, 0);
  }


	/**
	 * Geometry-based standard deviation. Binds by position: 1 result, 2 band, 3 sampling text from
	 * SF, 4 jgeom, 5 filter, 6 calcWithNoData, 7 calcMinMaxWithoutZero, 8 hint, 9 error. These are
	 * the same slots that rdtLevel, nodataGeom, mask, considerNoData and withSubset fill in the
	 * other geometry overloads.
	 */
	public double
 	generateStatisticsSTD(SdoGeoRaster georaster_1,
		    	long band,
		    	int SF, 
		    	JGeometry jgeom,
		    	String filter,
		    	boolean calcWithNoData,
			boolean calcMinMaxWithoutZero, 
			int dop) throws Exception {
		
		String hint = null;
		
		// dop 4 gives parallel=4. A dop of 1 or less leaves hint null, so index 8 is SQL NULL.
		if (dop > 1) {  hint = "parallel=" + dop;  }
		
	// Seven markers after gr, plus the result marker, put the exception tail's marker at index 9.
	String vdr = 
	    "declare\n" +
            "  gr sdo_georaster;\n"+
        	"  win sdo_geometry;\n" +
		SdoGeorAggrPKG.getValidateProcStr() +
		"begin\n" +
		    SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster_1, "gr", false, false)+
		"   ?:=sdo_geor.generateStatisticsSTD(gr,?,?,?,?,?,?,?);\n" +
		    SdoGeorAggrPKG.getExceptionStmtStr() +
		"end;";
		
		// The try-with-resources closes the statement when the block exits, including when the
		// error Exception below escapes.
		try (CallableStatement call = m_connection.prepareCall(vdr)) {
		
			call.registerOutParameter(1, OracleTypes.DOUBLE);
			call.setLong(2, band);
			// With SF 2 the bound text is samplingFactor=2.
			call.setString(3, "samplingFactor="+ SF);
			
			// jgeom is stored with JGeometry.storeJS. null is sent as a null named
			// MDSYS.SDO_GEOMETRY.
			if (jgeom != null) {
				call.setObject(4, JGeometry.storeJS(jgeom, m_connection));
			}
			else {
				call.setNull(4, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
			}
			
			if (filter != null) {
				call.setString(5, filter);
			}
			else {
				call.setNull(5, OracleTypes.VARCHAR);
			}
			
			// calcWithNoData fills index 6 as True or False.
			if (calcWithNoData == true) {
				call.setString(6, "True");
			} else {
				call.setString(6, "False");
			}
			
			// calcMinMaxWithoutZero fills index 7 as True or False.
			if (calcMinMaxWithoutZero == true) {
				call.setString(7, "True");
			} else {
				call.setString(7, "False");
			}
					
			if (hint != null) {
				call.setString(8, hint);
			}
			else {
				call.setNull(8, OracleTypes.VARCHAR);
			}
			
			call.registerOutParameter(9, OracleTypes.VARCHAR);
			
			call.execute();
			
			// The error text at index 9 is tested before the result is read.
			String errMsg = call.getString(9);
			if (errMsg != null && !errMsg.equals("null")) {
				call.close();
				throw new Exception(errMsg);
			}
			
			// A SQL NULL result reads as 0.
			double returnValue = call.getDouble(1);
			call.close();		
			return returnValue;
		}
	}
    	
    public
	BigDecimal[]
        generateStatistics(SdoGeoRaster georaster_1,
		    	long band,
		    	int SF, 
		    	long[] arrFlag,
		    	String filter,
		    	boolean calcMinMaxWithoutZero) throws Exception {
        
        // Delegates with dop 0, so the hint at index 7 is SQL NULL.
        return generateStatistics(georaster_1,band,SF,arrFlag,filter,calcMinMaxWithoutZero,0);
    }

	/**
	 * Calls sdo_geor.generateStatistics as a function that returns a number collection. Binds: 1
	 * the collection result, 2 band, 3 sampling text, 4 arrFlag, 5 filter, 6
	 * calcMinMaxWithoutZero, 7 hint, 8 error. This band-list form has no calcWithNoData argument,
	 * so the hint sits at 7.
	 */
	public
	BigDecimal[]
	generateStatistics(SdoGeoRaster georaster_1,
		    	long band,
		    	int SF, 
		    	long[] arrFlag,
		    	String filter,
		    	boolean calcMinMaxWithoutZero,
			int dop) throws Exception {
		
		String hint = null;
		
		// dop 3 sends parallel=3. 1 or lower sends SQL NULL.
		if (dop > 1) {  hint = "parallel=" + dop;  }

		// Six argument markers follow gr, and the exception tail adds index 8.
		String vdr = "declare\n" +
		"  gr sdo_georaster;\n" +
		SdoGeorAggrPKG.getValidateProcStr() +
		"begin\n" +
		SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster_1, "gr", false, false)+
		"   ?:=sdo_geor.generateStatistics(gr,?,?,?,?,?,?);\n" +
		SdoGeorAggrPKG.getExceptionStmtStr() +
		"end;";
		
		try (CallableStatement call = m_connection.prepareCall(vdr)) {
		
			// The result is registered with its collection type name so the driver can return it
			// as a java.sql.Array.
			call.registerOutParameter(1, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
			
			call.setLong(2, band);
			
			// An SF of 2 is bound as samplingFactor=2.
			call.setString(3, "samplingFactor="+SF);
			
			// arrFlag becomes an SDO_NUMBER_ARRAY on m_connection. null is bound as a typed null.
			if (arrFlag != null) {
				call.setArray(4, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", arrFlag));
			}
			else {
				call.setNull(4, OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
			}
			
			if (filter != null){
				call.setString(5, filter);
			}
			else {
				call.setNull(5, OracleTypes.VARCHAR);
			}
			
			// calcMinMaxWithoutZero is sent at index 6 as True or False.
			if (calcMinMaxWithoutZero == true) {
				call.setString(6, "True");
			}
			else {
				call.setString(6, "False");
			}
			
			if (hint != null) {
				call.setString(7, hint);
			}
			else {
				call.setNull(7, OracleTypes.VARCHAR);
			}
			
			call.registerOutParameter(8, OracleTypes.VARCHAR);
			
			call.execute();
			
			// The error at index 8 is checked before the collection is touched.
			String errMsg = call.getString(8);
			if (errMsg != null && !errMsg.equals("null")) {
				call.close();
				throw new Exception(errMsg);
			}
			
			// The method returns null when the database returns a NULL collection. Otherwise
			// getArray materializes the elements in database order, and the cast expects the
			// driver to give them as BigDecimal.
			BigDecimal[] returnValue = null;
			if (call.getArray(1) != null) {
				returnValue = (BigDecimal[]) (call.getArray(1)).getArray();
			}
			call.close();
			return returnValue;
		}
	}
		
	public
	BigDecimal[]
        generateStatistics(SdoGeoRaster georaster_1,
		    	long band,
		    	int SF,
		    	JGeometry jgeom,
		    	String filter,
		    	boolean calcWithNoData,
		    	boolean calcMinMaxWithoutZero) throws Exception {
        
        // Delegates the geometry form with dop 0.
        return generateStatistics(georaster_1,band,SF,jgeom,filter,calcWithNoData,calcMinMaxWithoutZero,0);
    }
	
	/**
	 * Geometry form of sdo_geor.generateStatistics. Binds: 1 collection result, 2 band, 3 sampling
	 * text, 4 jgeom, 5 filter, 6 calcWithNoData, 7 calcMinMaxWithoutZero, 8 hint, 9 error.
	 */
	public
	BigDecimal[]
	generateStatistics(SdoGeoRaster georaster_1,
	        	long band,
	        	int SF,
	        	JGeometry jgeom,
	        	String filter,
	        	boolean calcWithNoData,
	        	boolean calcMinMaxWithoutZero,
			int dop) throws Exception {
		
		String hint = null;
		
		// dop 2 gives parallel=2. 1 or less sends SQL NULL at index 8.
		if (dop > 1) {  hint = "parallel=" + dop;  }
				
	// Seven argument markers after gr put the exception tail's marker at index 9.
	String vdr = "declare\n" +
	    "  gr sdo_georaster;\n" +
	    "  win sdo_geometry;\n" +
		SdoGeorAggrPKG.getValidateProcStr() +
		"begin\n" +
		SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster_1, "gr", false, false)+
	    "   ?:=sdo_geor.generateStatistics(gr,?,?,?,?,?,?,?);\n" +
		SdoGeorAggrPKG.getExceptionStmtStr() +
	    "end;";
		
		try (CallableStatement call = m_connection.prepareCall(vdr)) {
			call.registerOutParameter(1, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
			
			call.setLong(2, band);
			call.setString(3, "samplingFactor="+SF);
			
			// jgeom is converted by JGeometry.storeJS. A null value is bound as a null
			// MDSYS.SDO_GEOMETRY.
			if (jgeom != null) {
				call.setObject(4, JGeometry.storeJS(jgeom, m_connection));
			}
			else {
				call.setNull(4, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
			}
			
			if (filter != null) {
				call.setString(5, filter);
			}
			else {
				call.setNull(5, OracleTypes.VARCHAR);
			}
			// calcWithNoData at index 6 and calcMinMaxWithoutZero at index 7 are each True or
			// False text.
			if (calcWithNoData == true) {
				call.setString(6, "True");
			}	
			else {
				call.setString(6, "False");
			}
			
			if (calcMinMaxWithoutZero == true) {
				call.setString(7, "True");
			}	
			else {
				call.setString(7, "False");
			}
					
			if (hint != null) {
				call.setString(8, hint);
			}
			else {
				call.setNull(8, OracleTypes.VARCHAR);
			}
			
			call.registerOutParameter(9, OracleTypes.VARCHAR);
			call.execute();
			
			// The error at index 9 is read first; any value other than null or the text null is
			// thrown.
			String errMsg = call.getString(9);
			if (errMsg != null && !errMsg.equals("null")) {
				call.close();
				throw new Exception(errMsg);
			}
			
			// null is returned for a NULL collection. Otherwise the elements come back as the
			// BigDecimal array the cast expects.
			BigDecimal[] returnValue = null;
			if (call.getArray(1) != null) {
				returnValue = (BigDecimal[]) (call.getArray(1)).getArray();
			}
			call.close();
			return returnValue;
		}
	}

  /**
   * Rectifies georaster_1 into outputGR in the database. Bind layout: 1 startBand, 2
   * resampleMethod, 3 VAT, 4 BAT, 5 outWindow, 6 genBackground, 7 noDataValue, 8 tiePoints, 9
   * outputFormat, 10 geometryWindow, 11 outputType, 12 options, 13 outParameters, 14 hint, 15
   * error. The DEM and output rasters appear as PL/SQL variables between the markers.
   */
  public void rectify(SdoGeoRaster georaster_1,
		    	Integer startBand,
		    	String resampleMethod,
		    	SdoGeoRaster DEMRaster, 
		    	Integer VAT,
		    	Integer BAT, 
		    	JGeometry outWindow,
		    	boolean genBackground, 
		    	String noDataValue, 
		    	double[] tiePoints,
		    	String outputFormat, 
		    	JGeometry geometryWindow,
		    	String outputType,
		    	String options,
            SdoGeoRaster outputGR,
		    	double[] outParameters,
		    	int dop) throws Exception {
		
		String hint = null;
		
		// A dop of 4 gives parallel=4 at index 14. A dop of 1 or less gives SQL NULL.
		if (dop > 1) {  hint = "parallel=" + dop;  }

		// Three raster variables are loaded: gr from georaster_1 and dem from DEMRaster
		// (validation flags true,false) before the call, and gr1 from outputGR (false,true). Only
		// gr1 is written back afterwards by getUpdateStmtStr, which is how the rectified output is
		// kept.
		String vdr = "declare\n" +
		"  gr sdo_georaster;\n" +
                "  gr1 sdo_georaster;\n" +
		"  dem sdo_georaster;\n" +
		SdoGeorAggrPKG.getValidateProcStr() +
		"begin\n" +
		SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster_1, "gr", false, false)+
		SdoGeorAggrPKG.getValidateStmtStr(m_connection, DEMRaster, "dem", true, false)+
        SdoGeorAggrPKG.getValidateStmtStr(m_connection, outputGR, "gr1", false, true)+      
		"   sdo_geor.rectify(gr,?,?,dem,?,?,?,?,?,?,?,?,?,?,gr1,?,?);\n" +
                SdoGeorAggrPKG.getUpdateStmtStr(m_connection, outputGR, "gr1") +  
		SdoGeorAggrPKG.getExceptionStmtStr() +
		"end;";
		
		try (CallableStatement call = m_connection.prepareCall(vdr)) {
			// startBand is unboxed and widened to long for setLong. A null startBand is bound as
			// an INTEGER null.
			if (startBand != null) {
				call.setLong(1, startBand.intValue());
			}
			else {
				call.setNull(1, OracleTypes.INTEGER);
			}
			if (resampleMethod != null) {
				call.setString(2, resampleMethod);
			}
			else {
				call.setNull(2, OracleTypes.VARCHAR);
			}
			// VAT and BAT are handled the same way as startBand: unboxed and widened when present,
			// INTEGER null when absent.
			if (VAT != null) {
				call.setLong(3, VAT.intValue());
			}
			else {
				call.setNull(3, OracleTypes.INTEGER);
			}
			if (BAT != null) {
				call.setLong(4, BAT.intValue());
			}
			else {
				call.setNull(4, OracleTypes.INTEGER);
			}
			// outWindow and geometryWindow (index 10) are each converted by JGeometry.storeJS, or
			// bound as a null MDSYS.SDO_GEOMETRY.
			if (outWindow != null) {
				call.setObject(5, JGeometry.storeJS(outWindow, m_connection));
			}
			else {
				call.setNull(5, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
			}
			// genBackground is sent as True or False text at index 6.
			if (genBackground == true) {
				call.setString(6, "True");
			}	
			else {
				call.setString(6, "False");
			}
			if (noDataValue != null) {
				call.setString(7, noDataValue);
			}
			else {
				call.setNull(7, OracleTypes.VARCHAR);
			}
			// The tie points are converted from double[] into an SDO_NUMBER_ARRAY. null becomes a
			// typed null.
			if (tiePoints != null) {
				call.setArray(8, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", tiePoints));
			}
			else {
				call.setNull(8, OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
			}
			
			if (outputFormat != null) {
				call.setString(9, outputFormat);
			}
			else {
				call.setNull(9, OracleTypes.VARCHAR);
			}
			if (geometryWindow != null) {
				call.setObject(10, JGeometry.storeJS(geometryWindow, m_connection));
			}
			else {
				call.setNull(10, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
			}
			if (outputType != null) {
				call.setString(11, outputType);
			}
			else {
				call.setNull(11, OracleTypes.VARCHAR);
			}
			if (options != null){
				call.setString(12, options);
			}
			else {
				call.setNull(12, OracleTypes.VARCHAR);
			}
			
			// outParameters takes index 13, the first marker after gr1 on the call line.
			if (outParameters != null) {
			    call.setArray(13, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", outParameters));
			} else{
			    call.setNull(13, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
			}
					
			if (hint != null) {
				call.setString(14, hint);
			}
			else {
				call.setNull(14, OracleTypes.VARCHAR);
			}
			
			// Index 15 is the exception tail's error marker.
			call.registerOutParameter(15, OracleTypes.VARCHAR);
			
			call.execute();
			
			// A value other than null or the text null is thrown. Otherwise the result already
			// lives in outputGR through the update statement, so nothing is read back.
			String errMsg = call.getString(15);
			if (errMsg != null && !errMsg.equals("null")) {
				call.close();
				throw new Exception(errMsg);
			}
			
			call.close();
			return;
		}
	}
    
	/**
	 * Rectifies georaster_1 into a temporary BLOB instead of a stored raster. Binds 1 to 12 match
	 * the stored-output overload. 13 is an output geometry, 14 outParameters, 15 the BLOB, 16 to
	 * 19 the four window values and 20 the error.
	 */
	public void
	rectify(SdoGeoRaster georaster_1,
				Integer startBand,
				String resampleMethod, 
				SdoGeoRaster DEMRaster,
				Integer VAT,
				Integer BAT,
				JGeometry outWindow,
				boolean genBackground,
				String noDataValue,
				double[] tiePoints,
				String outputFormat,
				JGeometry geometryWindow,
				String outputType,
				String options,
				Blob[] outBlobs,
				JGeometry[] outWindowPolygon,
				long[] byteflags,
				double[] outParameters) throws Exception {
		
		// The block creates the temporary BLOB lb with cache set to true before loading the
		// rasters. Because the sdo_number_array oWin cannot be returned as a whole, its first four
		// elements are copied into separate markers. No update statement is generated, because no
		// raster is written back.
		String vdr = "declare\n" +
		"  gr sdo_georaster;\n" +
                "  gr1 sdo_georaster;\n" +
		"  dem sdo_georaster;\n" +
		"  lb blob;\n" +
		"  oWin sdo_number_array;\n" +
		SdoGeorAggrPKG.getValidateProcStr() +
		"begin\n" +
		"  dbms_lob.createtemporary(lb,true);\n" +
		SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster_1, "gr", false, false)+
		SdoGeorAggrPKG.getValidateStmtStr(m_connection, DEMRaster, "dem", true, false)+
		"  sdo_geor.rectify(gr,?,?,dem,?,?,?,?,?,?,?,?,?,?,lb,?,oWin,?);\n" +
		"  ? := lb;\n" +
		"  ? := oWin(1);\n" +
		"  ? := oWin(2);\n" +
		"  ? := oWin(3);\n" +
		"  ? := oWin(4);\n" +
		SdoGeorAggrPKG.getExceptionStmtStr() +
		"end;";
		
		try (CallableStatement call = m_connection.prepareCall(vdr)) {
		
			// startBand, VAT and BAT are widened to long when present and bound as INTEGER nulls
			// when absent.
			if (startBand != null) {
				call.setLong(1, startBand.intValue());
			} else {
				call.setNull(1, OracleTypes.INTEGER);
			}
			
			if (resampleMethod != null) {
				call.setString(2, resampleMethod);
			}
			else {
				call.setNull(2, OracleTypes.VARCHAR);
			}
			
			if (VAT != null) {
				call.setLong(3, VAT.intValue());
			}
			else {
				call.setNull(3, OracleTypes.INTEGER);
			}
			
			if (BAT != null) {
				call.setLong(4, BAT.intValue());
			}
			else {
				call.setNull(4, OracleTypes.INTEGER);
			}
			
			// outWindow at 5 and geometryWindow at 10 go through JGeometry.storeJS, or are bound
			// as typed geometry nulls.
			if (outWindow != null) {
				call.setObject(5, JGeometry.storeJS(outWindow, m_connection));
			}
			else {
				call.setNull(5, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
			}
			
			// genBackground becomes True or False text.
			if (genBackground == true) {
				call.setString(6, "True");
			}	
			else {
				call.setString(6, "False");
			}
			
			if (noDataValue != null) {
				call.setString(7, noDataValue);
			}
			else {
				call.setNull(7, OracleTypes.VARCHAR);
			}
			
			// A null tiePoints is bound as a null SDO_NUMBER_ARRAY.
			if (tiePoints != null) {
				call.setArray(8, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", tiePoints));
			}
			else {
				call.setNull(8, OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
			}
			
			if (outputFormat != null) {
				call.setString(9, outputFormat);
			}
			else {
				call.setNull(9, OracleTypes.VARCHAR);
			}
			
			if (geometryWindow != null) {
				call.setObject(10, JGeometry.storeJS(geometryWindow, m_connection));
			}
			else {
				call.setNull(10, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
			}
			
			if (outputType != null) {
				call.setString(11, outputType);
			}
			else {
				call.setNull(11, OracleTypes.VARCHAR);
			}
			
			if (options != null){
				call.setString(12, options);
			}
			else {
				call.setNull(12, OracleTypes.VARCHAR);
			}
			
			// Marker 13 sits between lb and oWin on the call line and is registered as an output
			// geometry.
			call.registerOutParameter(13, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
			
			// outParameters fills marker 14, the last argument of the call.
			if (outParameters != null) {
			    call.setArray(14, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", outParameters));
			} else {
			    call.setNull(14, OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
			}
			
			// Marker 15 is the ? := lb assignment, so the temporary BLOB's locator comes back
			// here.
			call.registerOutParameter(15, OracleTypes.BLOB);
			
			// Markers 16 to 19 receive oWin(1) through oWin(4) as NUMBERs.
			call.registerOutParameter(16, OracleTypes.NUMBER);
			call.registerOutParameter(17, OracleTypes.NUMBER);
			call.registerOutParameter(18, OracleTypes.NUMBER);
			call.registerOutParameter(19, OracleTypes.NUMBER);
			
			// Marker 20 is the error text from the exception tail.
			call.registerOutParameter(20, OracleTypes.VARCHAR);
			
			call.execute();
			
			// The error is checked before any output is read, so the caller arrays are left
			// untouched when the call fails.
			String errMsg = call.getString(20);
			if (errMsg != null && !errMsg.equals("null")) {
				call.close();
				throw new Exception(errMsg);
			}
			
			// outWindowPolygon and outBlobs must each have at least one element. Element 0
			// receives the geometry converted back by loadJS and the BLOB locator.
			outWindowPolygon[0] = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(call.getObject(13)));
			outBlobs[0] = call.getBlob(15);
			
			// byteflags may be null. When given it needs at least four elements, filled in oWin
			// order.
			if (byteflags != null) {
				byteflags[0] = call.getLong(16);
				byteflags[1] = call.getLong(17);
				byteflags[2] = call.getLong(18);
				byteflags[3] = call.getLong(19);
			}
			
			call.close();
			return;
		}
	}
    
	/**
	 * Masks georaster_1 with georaster_2 into georaster_3. Binds: 1 resampleMethod, 2 maskMethod,
	 * 3 rowOffset, 4 columnOffset, 5 outParameters, 6 error.
	 */
	public void
	mask( SdoGeoRaster georaster_1, 
				String resampleMethod, 
				SdoGeoRaster georaster_2,
				String maskMethod,
				SdoGeoRaster georaster_3,
				double rowOffset,
				double columnOffset,
				double[] outParameters) throws Exception {
		String errMsg = "";
		
		// georaster_2 is loaded into a PL/SQL variable literally named mask (validation flags
		// true,false). georaster_3 is loaded into gr1 (false,true) and written back after the call
		// by getUpdateStmtStr.
		String vdr = "declare\n" +
				"  gr sdo_georaster;\n" +
                "  gr1 sdo_georaster;\n" +
				"  mask sdo_georaster;\n" +
				SdoGeorAggrPKG.getValidateProcStr() +
				"begin\n" +
				SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster_1, "gr", false, false)+
				SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster_2, "mask", true, false)+ 
				SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster_3, "gr1", false, true)+      
				"   sdo_geor.mask(gr,?,mask,?,gr1,?,?,?);\n" +
				SdoGeorAggrPKG.getUpdateStmtStr(m_connection, georaster_3, "gr1") +
				SdoGeorAggrPKG.getExceptionStmtStr() +
				"end;";
		
		try (CallableStatement call = m_connection.prepareCall(vdr)) {
		
			// resampleMethod and maskMethod are sent as text, or as VARCHAR nulls.
			if (resampleMethod != null) {
				call.setString(1, resampleMethod);
			}
			else {
				call.setNull(1, OracleTypes.VARCHAR);
			}
			
			if (maskMethod != null) {
				call.setString(2, maskMethod);
			}
			else {
				call.setNull(2, OracleTypes.VARCHAR);
			}
			
			// Both offsets are bound as doubles in markers 3 and 4, which follow gr1 on the call
			// line.
			call.setDouble(3, rowOffset);
			call.setDouble(4, columnOffset);
			
			// outParameters becomes an SDO_NUMBER_ARRAY. null becomes a typed null.
			if (outParameters != null) {
				call.setArray(5, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", outParameters));
			}
			else {
				call.setNull(5, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
			}
			
			call.registerOutParameter(6, OracleTypes.VARCHAR);
			
			call.execute();
			
			// The error text at 6 replaces the initial value of errMsg and is thrown unless it is
			// null or the text null.
			errMsg = call.getString(6);
			if (errMsg != null && !errMsg.equals("null")) {
				call.close();
				throw new Exception(errMsg);
			}
			
			call.close();
			return;
		}
	}
    
    /**
     * Returns two numbers from sdo_geor.getRasterRange for band rbNo. Binds: 1 rbNo, 2 and 3 the
     * two range values, 4 error.
     */
    public double[] getRasterRange(SdoGeoRaster georaster_1, int rbNo) throws Exception {
    
    	double[] _range = new double[2];
    	
	// The range collection is held in a PL/SQL variable, and its first two elements are assigned
	// to separate out markers, so the collection type never crosses JDBC.
	String vdr = "declare\n" +
	"  range sdo_number_array;\n" +
	"  gr sdo_georaster;\n" +
	SdoGeorAggrPKG.getValidateProcStr() +
	"begin\n" +
	SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster_1, "gr", false, false)+
	"   range:=sdo_geor.getRasterRange(gr,?);\n" +
	"   ?:=range(1);\n" +
	"   ?:=range(2);\n" +
	SdoGeorAggrPKG.getExceptionStmtStr() + 
	"end;";
    	
	try (CallableStatement call = m_connection.prepareCall(vdr)) {
    	
	    // rbNo is the only input marker.
	    call.setInt(1, rbNo);
	    call.registerOutParameter(2, OracleTypes.DOUBLE);
	    call.registerOutParameter(3, OracleTypes.DOUBLE);
	    call.registerOutParameter(4, OracleTypes.VARCHAR);
	
	    call.execute();
	    String errMsg = call.getString(4);
	    if (errMsg != null && !errMsg.equals("null")) {
	        call.close();
	        throw new Exception(errMsg);
	    }
	
	    // _range[0] holds range(1) and _range[1] holds range(2). A NULL element reads as 0 through
	    // getDouble.
	    _range[0] = call.getDouble(2);
	    _range[1] = call.getDouble(3);
	    call.close();
	    return _range;
	}
    }
    
    /**
     * Fetches a BLOB locator from sdo_geor.getRasterBlockLocator for a row and column window.
     * Binds: 1 startRow, 2 startColumn, 3 endRow, 4 endColumn, 5 the BLOB out, 6 and 7 the two
     * flags, 8 error.
     */
    public Blob getRasterBlockLocator(SdoGeoRaster raster, long startRow, long startColumn, long endRow, long endColumn, boolean calcWithNoData, boolean calcMinMaxWithoutZero) throws Exception {
    
    	Blob b = null;
    	
	// The call line has seven markers, all of them procedure arguments, so the exception tail's
	// marker is index 8.
	String vdr = "declare\n" +
	"  gr sdo_georaster;\n" +	
	SdoGeorAggrPKG.getValidateProcStr() +
	"begin\n" +
	SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, false)+
	"   sdo_geor.getRasterBlockLocator(gr,?,?,?,?,?,?,?);\n" +
	SdoGeorAggrPKG.getExceptionStmtStr() +
	"end;";
    	
	try (CallableStatement call = m_connection.prepareCall(vdr)) {
	
	    call.setLong(1, startRow);
	    call.setLong(2, startColumn);
	    call.setLong(3, endRow);
	    call.setLong(4, endColumn);
	    // The BLOB out parameter sits between the window bounds and the flags, matching its place
	    // on the call line.
	    call.registerOutParameter(5, OracleTypes.BLOB);
	    // calcWithNoData and calcMinMaxWithoutZero become True or False text at 6 and 7.
	    if (calcWithNoData == true) {
	        call.setString(6, "True");
	    } else {
	        call.setString(6, "False");
	    }
	    if (calcMinMaxWithoutZero == true) {
	        call.setString(7, "True");
	    } else {
	        call.setString(7, "False");
	    }
	    call.registerOutParameter(8, OracleTypes.VARCHAR);
	
	    call.execute();
	    // The error at 8 is thrown unless it is null or the text null, before the BLOB is read.
	    String errMsg = call.getString(8);
	    if (errMsg != null && !errMsg.equals("null")) {
	        call.close();
	        throw new Exception(errMsg);
	    }
	
	    // The returned Blob is the locator handed back by the database call.
	    b = call.getBlob(5);
	    call.close();
	    return b;
	}
    }
    
    /**
     * Window form with an extra integer out argument. Binds: 1 to 4 the window, 5 an INTEGER out
     * stored into offset, 6 the BLOB, 7 and 8 the flags, 9 error.
     */
    public Blob getRasterBlockLocator2(SdoGeoRaster raster, long startRow, long startColumn, long endRow, long endColumn, boolean calcWithNoData, boolean calcMinMaxWithoutZero) throws Exception {
    
    	Blob b = null;
    			
	// Eight markers on the call line, one more than getRasterBlockLocator, so the error marker
	// becomes index 9.
	String vdr = "declare\n" +
	"  gr sdo_georaster;\n" +	
	SdoGeorAggrPKG.getValidateProcStr() +
	"begin\n" +
	SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, false)+
	"   sdo_geor.getRasterBlockLocator(gr,?,?,?,?,?,?,?,?);\n" +
	SdoGeorAggrPKG.getExceptionStmtStr() +
	"end;";
    	
	try (CallableStatement call = m_connection.prepareCall(vdr)) {
	
	    call.setLong(1, startRow);
	    call.setLong(2, startColumn);
	    call.setLong(3, endRow);
	    call.setLong(4, endColumn);
	    // The integer out at 5 comes before the BLOB at 6, so the two out registrations must stay
	    // in this order.
	    call.registerOutParameter(5, OracleTypes.INTEGER);
	    call.registerOutParameter(6, OracleTypes.BLOB);
	    if (calcWithNoData == true) {
	        call.setString(7, "True");
	    } else {
	        call.setString(7, "False");
	    }
	    if (calcMinMaxWithoutZero == true) {
	        call.setString(8, "True");
	    } else {
	        call.setString(8, "False");
	    }
	    call.registerOutParameter(9, OracleTypes.VARCHAR);
	
	    call.execute();
	    // The error is checked first, so a failed call leaves offset unchanged.
	    String errMsg = call.getString(9);
	    if (errMsg != null && !errMsg.equals("null")) {
	        call.close();
	        throw new Exception(errMsg);
	    }
	
	    // The int is widened into the long field offset. The field holds only the latest call's
	    // value, so the caller must read it before making another call on the same instance.
	    offset = call.getInt(5);
	    b = call.getBlob(6);
	    call.close();
	    return b;
	}
    }
      
    /**
     * Geometry form. Binds: 1 startRow, 2 the geometry, 3 endRow, 4 the INTEGER out stored into
     * offset, 5 the BLOB, 6 and 7 the flags, 8 error.
     */
    public Blob getRasterBlockLocator2(SdoGeoRaster raster, long startRow, JGeometry jgeom, long endRow, boolean calcWithNoData, boolean calcMinMaxWithoutZero) throws Exception {
    
    	Blob b = null;
    	
		// Seven markers on the call line put the exception tail's marker at 8.
		String vdr = "declare\n" +
		"  gr sdo_georaster;\n" +	
		SdoGeorAggrPKG.getValidateProcStr() +
		"begin\n" +
		SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, false)+
		"   sdo_geor.getRasterBlockLocator(gr,?,?,?,?,?,?,?);\n" +
		SdoGeorAggrPKG.getExceptionStmtStr() +
		"end;";
		
		try (CallableStatement call = m_connection.prepareCall(vdr)) {
		
			call.setLong(1, startRow);
			// jgeom goes through JGeometry.storeJS. A null value is bound as a null
			// MDSYS.SDO_GEOMETRY.
			if (jgeom != null) {
				call.setObject(2, JGeometry.storeJS(jgeom, m_connection));
			}
			else {
				call.setNull(2, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
			}
			call.setLong(3, endRow);
			// The offset out at 4 precedes the BLOB out at 5, as on the call line.
			call.registerOutParameter(4, OracleTypes.INTEGER);
			call.registerOutParameter(5, OracleTypes.BLOB);
			// calcWithNoData and calcMinMaxWithoutZero are True or False text at 6 and 7.
			if (calcWithNoData == true) {
			    call.setString(6, "True");
			} else {
			    call.setString(6, "False");
			}
			if (calcMinMaxWithoutZero == true) {
			    call.setString(7, "True");
			} else {
			    call.setString(7, "False");
			}
			call.registerOutParameter(8, OracleTypes.VARCHAR);
			
			call.execute();
			String errMsg = call.getString(8);
			if (errMsg != null && !errMsg.equals("null")) {
			    call.close();
			    throw new Exception(errMsg);
			}
			
			// offset is set only after the error check passes, and it keeps the int widened to
			// long.
			offset = call.getInt(4);
			b = call.getBlob(5);
			call.close();
			return b;
		}
	}
    
	/**
	 * Calls sdo_geor.generateSpatialResolutions as a function. Binds: 1 the collection result, 2
	 * resamplingFactor, 3 bandNo, 4 backgroundColor, 5 error.
	 */
	public
    BigDecimal[] generateSpatialResolutions(SdoGeoRaster raster, long resamplingFactor, Integer bandNo, String backgroundColor) throws Exception {
	
		BigDecimal[] s = null;
		
		String str = "declare\n" +
		"  gr sdo_georaster;\n"+
		SdoGeorAggrPKG.getValidateProcStr() +
		"begin\n"+ 
		SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, false)+
		"   ?:=sdo_geor.generateSpatialResolutions(gr,?,?,?);\n"+
		SdoGeorAggrPKG.getExceptionStmtStr()+
		"end;";
		
		try (CallableStatement call = m_connection.prepareCall(str)) {
			// The result is registered with its collection type name so it comes back as an Array.
			call.registerOutParameter(1, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
			
			call.setLong(2, resamplingFactor);
			
			// A null bandNo is bound as an INTEGER null, and a null backgroundColor as a VARCHAR
			// null.
			if(bandNo != null)
				call.setInt(3, bandNo.intValue());
			else
				call.setNull(3, OracleTypes.INTEGER);
			
			if(backgroundColor != null)
				call.setString(4, backgroundColor);
			else
				call.setNull(4, OracleTypes.VARCHAR);
			
			call.registerOutParameter(5, OracleTypes.VARCHAR);
			
			call.execute();
			
			// The error at 5 is checked before the collection is read.
			String errMsgStr = call.getString(5);
			if (errMsgStr != null && !errMsgStr.equals("null")) {
				call.close();
				throw new Exception(errMsgStr);
			}
			
			// s stays null for a NULL collection. Otherwise it holds the elements as the
			// BigDecimal array the cast expects.
			if (call.getArray(1) != null)	s = (BigDecimal[])(call.getArray(1)).getArray();
			
			call.close();
			return s;
		}
		
	}

    /**
     *  Generates the spatial resolutions of the GeoRaster.<br>
     *  <br>
     *  Returns a BigDecimal[] object representing the resolutions, or null
     *  if none are returned.
     */
    public BigDecimal[] generateSpatialResolutions(SdoGeoRaster gr) throws Exception{

        // Unlike the overload above, this form calls the procedure: the only marker on the call
        // line is an out argument, not a function result. The raster is loaded with validation
        // flags false,true and written back by the update statement. The error is read at index 2.
        java.math.BigDecimal[] ret = null;

        String tmpstmtStr = "declare\n";
        tmpstmtStr += "  gr sdo_georaster;\n";
        tmpstmtStr += SdoGeorAggrPKG.getValidateProcStr();
        tmpstmtStr += "begin\n";
        // get validate statement string
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr, "gr", false, true);

        // The single question mark is the procedure's output collection, registered as index 1
        // below.
        tmpstmtStr += "   sdo_geor.generateSpatialResolutions(gr,?);\n";

        // get Update statement string
        tmpstmtStr += SdoGeorAggrPKG.getUpdateStmtStr(m_connection, gr,"gr");

        // get Exception statement string
        tmpstmtStr += SdoGeorAggrPKG.getExceptionStmtStr();
        tmpstmtStr += "end;";
        String stmtStr = tmpstmtStr;

        try (CallableStatement cstmt = m_connection.prepareCall(stmtStr)) {

            // Index 1 must be registered with the collection type name, and index 2 is the error
            // marker from the tail.
            cstmt.registerOutParameter(1, oracle.jdbc.OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            cstmt.registerOutParameter(2, OracleTypes.VARCHAR);

            cstmt.execute();
            String msg = cstmt.getString(2);

            // A value other than null or the text null is thrown before the collection is read.
            if(msg != null && !msg.equals("null"))
            {
                cstmt.close();
                throw new Exception(msg);

            }

            // ret stays null for a NULL collection, otherwise it receives the BigDecimal elements.
            if(cstmt.getArray(1) != null)
              ret = (java.math.BigDecimal[])cstmt.getArray(1).getArray();
            cstmt.close();

            return ret;
        }

    }

    /**
     *  Copies the source GeoRaster into the output GeoRaster using the
     *  given format.<br>
     *  <br>
     *  @param gr The source GeoRaster.
     *  @param inputFormat Format of the output GeoRaster
     *  @param gr1 Output GeoRaster
     *  @param nodata NODATA values, or null
     */
    public void changeFormatCopy(SdoGeoRaster gr, String inputFormat, SdoGeoRaster gr1, double[] nodata) throws Exception{

        // Copies gr into gr1 through sdo_geor.changeFormatCopy. Binds: 1 the format text, 2
        // nodata, 3 error. gr1 is written back by the update statement after the call.
        String tmpstmtStr = "declare\n";
        tmpstmtStr += "  gr sdo_georaster;\n";
        tmpstmtStr += "  gr1 sdo_georaster;\n";
        tmpstmtStr += SdoGeorAggrPKG.getValidateProcStr();
        tmpstmtStr += "begin\n";

        // gr is loaded with validation flags false,false and gr1 with false,true. Only gr1
        // receives an update statement.
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr, "gr", false, false);
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr1, "gr1", false, true);

        // Two markers on the call line, so the exception tail's marker is index 3.
        tmpstmtStr += "   sdo_geor.changeFormatCopy(gr,?,gr1,?);\n";
        // get Update statement string
        tmpstmtStr += SdoGeorAggrPKG.getUpdateStmtStr(m_connection, gr1,"gr1");

        // get Exception statement string
        tmpstmtStr += SdoGeorAggrPKG.getExceptionStmtStr();
        tmpstmtStr += "end;";

        String stmtStr = tmpstmtStr;

        try (CallableStatement cstmt = m_connection.prepareCall(stmtStr)) {

            // inputFormat is sent as text, or as a VARCHAR null.
            if(inputFormat != null)
                cstmt.setString(1,inputFormat);
            else
                cstmt.setNull(1, java.sql.Types.VARCHAR);

            // nodata becomes an SDO_NUMBER_ARRAY, or a typed null.
            if(nodata != null)
                cstmt.setArray(2,  m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", nodata));
            else
                cstmt.setNull(2, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

            cstmt.registerOutParameter(3, OracleTypes.VARCHAR);

            cstmt.execute();

            // A value other than null or the text null is thrown. Otherwise the copy already lives
            // in gr1's stored row through the update statement.
            String msg = cstmt.getString(3);

            if(msg != null && !msg.equals("null"))
            {
                cstmt.close();
                throw new Exception(msg);

            }
            cstmt.close();
        }

    }

    /**
     *  Creates a copy of a GeoRaster source.
     * <br>
     *  @param gr Input GeoRaster
     *  @param gr1 Output GeoRaster
     */
    public void copy(SdoGeoRaster gr,SdoGeoRaster gr1) throws Exception{

        // Calls sdo_geor.copy with no bound arguments, so the only marker is the error at index 1.
        // gr1 is written back after the copy.
        String tmpstmtStr = "declare\n";
        tmpstmtStr += "  gr sdo_georaster;\n";
        tmpstmtStr += "  gr1 sdo_georaster;\n";
        tmpstmtStr += SdoGeorAggrPKG.getValidateProcStr();
        tmpstmtStr += "begin\n";

        // gr is loaded with flags false,false, and gr1 with false,true followed by its update
        // statement.
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr, "gr", false, false);
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr1, "gr1", false, true);

        tmpstmtStr += "   sdo_geor.copy(gr,gr1);\n";
        // get Update statement string
        tmpstmtStr += SdoGeorAggrPKG.getUpdateStmtStr(m_connection, gr1,"gr1");

        // get Exception statement string
        tmpstmtStr += SdoGeorAggrPKG.getExceptionStmtStr();
        tmpstmtStr += "end;";

        String stmtStr = tmpstmtStr;

        try (CallableStatement cstmt = m_connection.prepareCall(stmtStr)) {

            // With no inputs, index 1 is the exception tail's VARCHAR marker.
            cstmt.registerOutParameter(1, OracleTypes.VARCHAR);

            cstmt.execute();

            // A value other than null or the text null is thrown.
            String msg = cstmt.getString(1);

            if(msg != null && !msg.equals("null"))
            {
                cstmt.close();
                throw new Exception(msg);

            }
            cstmt.close();
        }

    }


    /**
     *  Merges the layers of the input GeoRaster into the output GeoRaster.<br>
     *  <br>
     *  @param gr Input GeoRaster
     *  @param option Options string, or null
     *  @param gr1 Output GeoRaster
     *  @param nodata NODATA values, or null
     */
    public void mergeLayers(SdoGeoRaster gr, String option, SdoGeoRaster gr1, double[] nodata) throws Exception{

        // Merges layers from gr into gr1. Binds: 1 option, 2 nodata, 3 error.
        String tmpstmtStr = "declare\n";
        tmpstmtStr += "  gr sdo_georaster;\n";
        tmpstmtStr += "  gr1 sdo_georaster;\n";
        tmpstmtStr += SdoGeorAggrPKG.getValidateProcStr();
        tmpstmtStr += "begin\n";

        // gr is loaded read-only with flags false,false. gr1 is loaded with false,true and written
        // back after the call.
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr, "gr", false, false);
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr1, "gr1", false, true);

        // The call line passes gr1 first and gr second, the reverse of the Java parameter order,
        // so the two variables must not be swapped when editing.
        tmpstmtStr += "   sdo_geor.mergeLayers(gr1,gr,?,?);\n";
        // get Update statement string
        tmpstmtStr += SdoGeorAggrPKG.getUpdateStmtStr(m_connection, gr1,"gr1");

        // get Exception statement string
        tmpstmtStr += SdoGeorAggrPKG.getExceptionStmtStr();
        tmpstmtStr += "end;";

        String stmtStr = tmpstmtStr;

        try (CallableStatement cstmt = m_connection.prepareCall(stmtStr)) {

            // option is sent as text, or as a VARCHAR null.
            if(option != null)
                cstmt.setString(1,option);
            else
                cstmt.setNull(1, java.sql.Types.VARCHAR);

            // nodata becomes an SDO_NUMBER_ARRAY, or a typed null.
            if(nodata != null)
                cstmt.setArray(2,  m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", nodata));
            else
                cstmt.setNull(2, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");


            // Index 3 is the exception tail's error marker.
            cstmt.registerOutParameter(3, OracleTypes.VARCHAR);

            cstmt.execute();

            // A value other than null or the text null is thrown.
            String msg = cstmt.getString(3);

            if(msg != null && !msg.equals("null"))
            {
                cstmt.close();
                throw new Exception(msg);

            }

            cstmt.close();
        }

    }


    /**
     *  Merges layers of two GeoRaster objects into the output GeoRaster.<br>
     *  <br>
     *  @param gr First input GeoRaster
     *  @param option Layers of the first input GeoRaster, or null
     *  @param gr2 Second input GeoRaster
     *  @param mask Layers of the second input GeoRaster, or null
     *  @param band Storage options, or null
     *  @param gr1 Output GeoRaster
     *  @param nodata NODATA values, or null
     */
    public void mergeLayers(SdoGeoRaster gr, String option, SdoGeoRaster gr2, String mask,
    String band,SdoGeoRaster gr1, double[] nodata) throws Exception{

        // Merges layers of gr and gr2 into gr1. Binds: 1 option, 2 mask, 3 band, 4 nodata, 5
        // error. Those names follow the Java parameters; the javadoc above gives what each slot
        // carries.
        String tmpstmtStr = "declare\n";
        tmpstmtStr += "  gr sdo_georaster;\n";
        tmpstmtStr += "  gr1 sdo_georaster;\n";
        tmpstmtStr += "  gr2 sdo_georaster;\n";
        tmpstmtStr += SdoGeorAggrPKG.getValidateProcStr();
        tmpstmtStr += "begin\n";
        // gr and gr2 are loaded with flags false,false. gr1 is loaded with false,true and later
        // written back.
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr, "gr", false, false);
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr2, "gr2", false, false);
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr1, "gr1", false, true);

        // The call line interleaves variables and markers as gr, ?, gr2, ?, ?, gr1, ?, so index 1
        // follows gr, indices 2 and 3 follow gr2, and index 4 follows gr1.
        tmpstmtStr += "   sdo_geor.mergeLayers(gr,?,gr2,?,?,gr1,?);\n";
        // get Update statement string
        tmpstmtStr += SdoGeorAggrPKG.getUpdateStmtStr(m_connection, gr1,"gr1");

        // get Exception statement string
        tmpstmtStr += SdoGeorAggrPKG.getExceptionStmtStr();
        tmpstmtStr += "end;";

        String stmtStr = tmpstmtStr;

        try (CallableStatement cstmt = m_connection.prepareCall(stmtStr)) {

            // option, mask and band are each sent as text, or as VARCHAR nulls.
            if(option != null)
                cstmt.setString(1,option);
            else
                cstmt.setNull(1, java.sql.Types.VARCHAR);

            if(mask != null)
                cstmt.setString(2,mask);
            else
                cstmt.setNull(2, java.sql.Types.VARCHAR);

            if(band != null)
                cstmt.setString(3,band);
            else
                cstmt.setNull(3, java.sql.Types.VARCHAR);

            // nodata at index 4 is the only marker after gr1.
            if(nodata != null)
                cstmt.setArray(4,  m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", nodata));
            else
                cstmt.setNull(4, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

            // Index 5 is the error marker.
            cstmt.registerOutParameter(5, OracleTypes.VARCHAR);

            cstmt.execute();

            // A value other than null or the text null is thrown.
            String msg = cstmt.getString(5);

            if(msg != null && !msg.equals("null"))
            {
                cstmt.close();
                throw new Exception(msg);

            }
            cstmt.close();
        }

    }


    /**
     *  Mosaics the given source into the output GeoRaster.
     *  <br>
     *  @param inputFile First source string, or null
     *  @param input Second source string, or null
     *  @param outputGR Target GeoRaster
     *  @param option Options string, or null
     *  @param nodata NODATA values, or null
     */
    public void mosaic(String inputFile, String input, SdoGeoRaster outputGR, String option, double[] nodata) throws Exception{

        // Mosaics into outputGR through sdo_geor.mosaic. Binds: 1 inputFile, 2 input, 3 option, 4
        // nodata, 5 error. Only one raster is loaded: outputGR goes into gr and is written back.
        String tmpstmtStr = "declare\n";
        tmpstmtStr += "  gr sdo_georaster;\n";
        tmpstmtStr += "  gr1 sdo_georaster;\n";
        tmpstmtStr += SdoGeorAggrPKG.getValidateProcStr();
        tmpstmtStr += "begin\n";

        // outputGR is loaded with flags false,true, the pattern used here for rasters that the
        // update statement writes back.
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, outputGR, "gr", false, true);

        // Two markers come before gr on the call line and two after it, so the text inputs are
        // indices 1 and 2.
        tmpstmtStr += "   sdo_geor.mosaic(?,?,gr,?,?);\n";
        // get Update statement string
        tmpstmtStr += SdoGeorAggrPKG.getUpdateStmtStr(m_connection, outputGR,"gr");

        // get Exception statement string
        tmpstmtStr += SdoGeorAggrPKG.getExceptionStmtStr();
        tmpstmtStr += "end;";

        String stmtStr = tmpstmtStr;

        try (CallableStatement cstmt = m_connection.prepareCall(stmtStr)) {

            // inputFile and input are sent as text, or as VARCHAR nulls.
            if(inputFile != null)
                cstmt.setString(1, inputFile);
            else
                cstmt.setNull(1, java.sql.Types.VARCHAR);

            if(input != null)
                cstmt.setString(2,input);
            else
                cstmt.setNull(2, java.sql.Types.VARCHAR);

            // option at index 3 is the first marker after gr.
            if(option != null)
                cstmt.setString(3,option);
            else
                cstmt.setNull(3,java.sql.Types.VARCHAR);

            // nodata becomes an SDO_NUMBER_ARRAY, or a typed null.
            if(nodata != null)
                cstmt.setArray(4,  m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", nodata));
            else
                cstmt.setNull(4, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

            cstmt.registerOutParameter(5, OracleTypes.VARCHAR);

            cstmt.execute();

            // The error at 5 is thrown unless it is null or the text null.
            String msg = cstmt.getString(5);

            if(msg != null && !msg.equals("null"))
            {
                cstmt.close();
                throw new Exception(msg);

            }
            cstmt.close();
        }
    }

    /**
     *  Scales the GeoRaster data into the output GeoRaster.<br>
     *  <br>
     *  @param gr Input GeoRaster
     *  @param xresolution Scale parameter string, or null
     *  @param yresolution Resampling parameter string, or null
     *  @param resampling Storage parameter string, or null
     *  @param gr1 Output GeoRaster
     *  @param nodata NODATA values, or null
     */
    public void scaleCopy(SdoGeoRaster gr, String xresolution, String yresolution,
    String resampling,SdoGeoRaster gr1, double[] nodata ) throws Exception{

        // Scales gr into gr1 through sdo_geor.scaleCopy. Binds: 1 xresolution, 2 yresolution, 3
        // resampling, 4 nodata, 5 error.
        String tmpstmtStr = "declare\n";
        tmpstmtStr += "  gr sdo_georaster;\n";
        tmpstmtStr += "  gr1 sdo_georaster;\n";
        tmpstmtStr += SdoGeorAggrPKG.getValidateProcStr();
        tmpstmtStr += "begin\n";

        // gr is loaded read-only, and gr1 is loaded with flags false,true and written back after
        // the call.
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr, "gr", false, false);
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr1, "gr1", false, true);

        // Three markers between gr and gr1 take the three text parameters in Java order.
        tmpstmtStr += "   sdo_geor.scaleCopy(gr,?,?,?,gr1,?);\n";
        // get Update statement string
        tmpstmtStr += SdoGeorAggrPKG.getUpdateStmtStr(m_connection, gr1,"gr1");

        // get Exception statement string
        tmpstmtStr += SdoGeorAggrPKG.getExceptionStmtStr();
        tmpstmtStr += "end;";

        String stmtStr = tmpstmtStr;

        try (CallableStatement cstmt = m_connection.prepareCall(stmtStr)) {

            // Each text parameter is sent as given, or as a VARCHAR null.
            if(xresolution != null)
                cstmt.setString(1,xresolution);
            else
                cstmt.setNull(1, java.sql.Types.VARCHAR);

            if(yresolution != null)
                cstmt.setString(2,yresolution);
            else
                cstmt.setNull(2, java.sql.Types.VARCHAR);

            if(resampling != null)
                cstmt.setString(3,resampling);
            else
                cstmt.setNull(3, java.sql.Types.VARCHAR);

            // nodata becomes an SDO_NUMBER_ARRAY, or a typed null.
            if(nodata != null)
                cstmt.setArray(4,  m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", nodata));
            else
                cstmt.setNull(4, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

            // Index 5 is the error marker.
            cstmt.registerOutParameter(5, OracleTypes.VARCHAR);

            cstmt.execute();

            // A value other than null or the text null is thrown.
            String msg = cstmt.getString(5);

            if(msg != null && !msg.equals("null"))
            {
                cstmt.close();
                throw new Exception(msg);
            }
            cstmt.close();
        }

    }

    /**
     *  Scales the GeoRaster data of the given pyramid level into the
     *  output GeoRaster.<br>
     *  <br>
     *  @param gr Input GeoRaster
     *  @param xresolution Scale parameter string, or null
     *  @param pyramidLevel Pyramid level, bound first
     *  @param yresolution Resampling parameter string, or null
     *  @param resampling Storage parameter string, or null
     *  @param gr1 Output GeoRaster
     *  @param nodata NODATA values, or null
     */
    public void scaleCopy(SdoGeoRaster gr, String xresolution, int pyramidLevel,
    String yresolution, String resampling, SdoGeoRaster gr1, double[] nodata) throws Exception{

        // Scales one pyramid level of gr into gr1. Binds: 1 pyramidLevel, 2 xresolution, 3
        // yresolution, 4 resampling, 5 nodata, 6 error.
        String tmpstmtStr = "declare\n";
        tmpstmtStr += "  gr sdo_georaster;\n";
        tmpstmtStr += "  gr1 sdo_georaster;\n";
        tmpstmtStr += SdoGeorAggrPKG.getValidateProcStr();
        tmpstmtStr += "begin\n";

        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr, "gr", false, false);
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr1, "gr1", false, true);

        // Four markers between gr and gr1, one more than in the overload above, so nodata moves to
        // 5 and the error to 6.
        tmpstmtStr += "   sdo_geor.scaleCopy(gr,?,?,?,?,gr1,?);\n";
        // get Update statement string
        tmpstmtStr += SdoGeorAggrPKG.getUpdateStmtStr(m_connection,gr1,"gr1");

        // get Exception statement string
        tmpstmtStr += SdoGeorAggrPKG.getExceptionStmtStr();
        tmpstmtStr += "end;";

        String stmtStr = tmpstmtStr;

        try (CallableStatement cstmt = m_connection.prepareCall(stmtStr)) {

            // Because pyramidLevel is bound at 1, xresolution moves to 2 even though it comes
            // earlier among the Java parameters.
            cstmt.setInt(1, pyramidLevel);

            // The three text parameters are sent as given, or as VARCHAR nulls.
            if(xresolution != null)
                cstmt.setString(2,xresolution);
            else
                cstmt.setNull(2, java.sql.Types.VARCHAR);

            if(yresolution != null)
                cstmt.setString(3,yresolution);
            else
                cstmt.setNull(3,java.sql.Types.VARCHAR);

            if(resampling != null)
                cstmt.setString(4, resampling);
            else
                cstmt.setNull(4, java.sql.Types.VARCHAR);

            // nodata becomes an SDO_NUMBER_ARRAY, or a typed null.
            if(nodata != null)
                cstmt.setArray(5,  m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", nodata));
            else
                cstmt.setNull(5, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

            cstmt.registerOutParameter(6, OracleTypes.VARCHAR);

            cstmt.execute();

            // The error at 6 is thrown unless it is null or the text null.
            String msg = cstmt.getString(6);

            if(msg != null && !msg.equals("null"))
            {
                cstmt.close();
                throw new Exception(msg);

            }
            cstmt.close();
        }

    }


    /**
     *  Updates the target GeoRaster from the source GeoRaster.
     *  <br>
     *  @param gr Target GeoRaster
     *  @param level Pyramid level of the target GeoRaster
     *  @param inputFile Window string of the target GeoRaster, or null
     *  @param srcBands Layers of the target GeoRaster, or null
     *  @param gr1 Source GeoRaster
     *  @param targetBands Pyramid level of the source GeoRaster
     *  @param iwindow Layers of the source GeoRaster, or null
     *  @param inputImageFirst passed as "True" or "False"
     *  @param nodata NODATA values, or null
     */
    public void updateRaster(SdoGeoRaster gr, int level, String inputFile, long[] srcBands, SdoGeoRaster gr1, int targetBands, String iwindow, boolean inputImageFirst, double[] nodata) throws Exception{

        // Updates gr from gr1 through sdo_geor.updateRaster. Binds: 1 level, 2 inputFile, 3
        // srcBands, 4 targetBands, 5 iwindow, 6 inputImageFirst, 7 nodata, 8 error. The javadoc
        // gives what each slot carries.
        String tmpstmtStr = "declare\n";
        tmpstmtStr += "  gr sdo_georaster;\n";
        tmpstmtStr += "  gr1 sdo_georaster;\n";
        tmpstmtStr += SdoGeorAggrPKG.getValidateProcStr();
        tmpstmtStr += "begin\n";

        // The source gr1 is loaded first with flags false,false. The target gr is loaded with
        // false,true and is the raster written back afterwards.
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr1, "gr1", false, false);
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr, "gr", false, true);

        // Three markers come between gr and gr1 and four after gr1, so targetBands at 4 is the
        // first marker after gr1.
        tmpstmtStr += "   sdo_geor.updateRaster(gr,?,?,?,gr1,?,?,?,?);\n";
        // get Update statement string
        tmpstmtStr += SdoGeorAggrPKG.getUpdateStmtStr(m_connection, gr,"gr");

        // get Exception statement string
        tmpstmtStr += SdoGeorAggrPKG.getExceptionStmtStr();
        tmpstmtStr += "end;";

        String stmtStr = tmpstmtStr;

        try (CallableStatement cstmt = m_connection.prepareCall(stmtStr)) {

            // level is always bound, as an int.
            cstmt.setInt(1, level);

            if(inputFile != null)
                cstmt.setString(2,inputFile);
            else
                cstmt.setNull(2, java.sql.Types.VARCHAR);

            // srcBands becomes an SDO_NUMBER_ARRAY, or a typed null.
            if(srcBands != null)
                cstmt.setArray(3, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", srcBands));
            else
                cstmt.setNull(3, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

            // targetBands is bound as a plain int at 4, right after gr1.
            cstmt.setInt(4,targetBands);

            if(iwindow != null)
                cstmt.setString(5,iwindow);
            else
                cstmt.setNull(5, java.sql.Types.VARCHAR);

            // inputImageFirst is sent as True or False text.
            if(inputImageFirst)
                cstmt.setString(6,"True");
            else
                cstmt.setString(6,"False");

            // nodata at 7 becomes an SDO_NUMBER_ARRAY, or a typed null.
            if(nodata != null)
                cstmt.setArray(7,  m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", nodata));
            else
                cstmt.setNull(7, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

            cstmt.registerOutParameter(8, OracleTypes.VARCHAR);

            cstmt.execute();

            // The error at 8 is thrown unless it is null or the text null.
            String msg = cstmt.getString(8);

            if(msg != null && !msg.equals("null"))
            {
                cstmt.close();
                throw new Exception(msg);

            }
            cstmt.close();
        }

    }

    /**
     *  Updates the target GeoRaster from the source GeoRaster, within the
     *  area given by a geometry.
     *  <br>
     *  @param gr Target GeoRaster
     *  @param level Pyramid level of the target GeoRaster
     *  @param inputFile Layers string of the target GeoRaster, or null
     *  @param jGeoMask Geometry of the area to update, or null
     *  @param gr1 Source GeoRaster
     *  @param targetBands Pyramid level of the source GeoRaster
     *  @param nodata Layers of the source GeoRaster, or null
     *  @param inputImageFirst passed as "True" or "False"
     *  @param nodataValue NODATA values, or null
     */
    public void updateRaster(SdoGeoRaster gr, int level, String inputFile, JGeometry jGeoMask, SdoGeoRaster gr1, int targetBands, String nodata, boolean inputImageFirst, double[] nodataValue) throws Exception{

        // Same update with a geometry at index 3 in place of the band number list. Binds: 1 level,
        // 2 inputFile, 3 jGeoMask, 4 targetBands, 5 nodata text, 6 inputImageFirst, 7 nodataValue,
        // 8 error.
        String tmpstmtStr = "declare\n";
        tmpstmtStr += "  gr sdo_georaster;\n";
        tmpstmtStr += "  gr1 sdo_georaster;\n";
        tmpstmtStr += SdoGeorAggrPKG.getValidateProcStr();
        tmpstmtStr += "begin\n";

        // As in the other overload, the source gr1 is loaded before the target gr, and only gr is
        // written back.
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr1, "gr1", false, false);
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr, "gr", false, true);

        tmpstmtStr += "   sdo_geor.updateRaster(gr,?,?,?,gr1,?,?,?,?);\n";
        // get Update statement string
        tmpstmtStr += SdoGeorAggrPKG.getUpdateStmtStr(m_connection, gr,"gr");

        // get Exception statement string
        tmpstmtStr += SdoGeorAggrPKG.getExceptionStmtStr();
        tmpstmtStr += "end;";

        String stmtStr = tmpstmtStr;

        try (CallableStatement cstmt = m_connection.prepareCall(stmtStr)) {

            cstmt.setInt(1, level);


            if(inputFile != null)
                cstmt.setString(2, inputFile);
            else
                cstmt.setNull(2, java.sql.Types.VARCHAR);

            // jGeoMask goes through JGeometry.storeJS, or is bound as a null MDSYS.SDO_GEOMETRY.
            if(jGeoMask != null)
                cstmt.setObject(3, JGeometry.storeJS(jGeoMask, m_connection));
            else
                cstmt.setNull(3, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

            cstmt.setInt(4,targetBands);

            // The text parameter named nodata fills index 5, and the double[] named nodataValue
            // fills index 7.
            if(nodata != null)
                cstmt.setString(5,nodata);
            else
                cstmt.setNull(5, java.sql.Types.VARCHAR);

            // inputImageFirst is sent as True or False text.
            if(inputImageFirst)
                cstmt.setString(6,"True");
            else
                cstmt.setString(6,"False");

            if(nodataValue != null)
                cstmt.setArray(7,  m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", nodataValue));
            else
                cstmt.setNull(7, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

            cstmt.registerOutParameter(8, OracleTypes.VARCHAR);

            cstmt.execute();

            // The error at 8 is thrown unless it is null or the text null.
            String msg = cstmt.getString(8);

            if(msg != null && !msg.equals("null"))
            {
                cstmt.close();
                throw new Exception(msg);

            }
            cstmt.close();
        }

    }

    /**
     *  Copies a subregion of a source GeoRaster, defined by a geometry,
     *  into the output GeoRaster.<br>
     *  <br>
     *  @param gr Source GeoRaster
     *  @param jGeometry Geometry of the area to extract, or null
     *  @param srcBands Layers string, or null
     *  @param iwindow Storage parameter string, or null
     *  @param gr1 Output GeoRaster
     *  @param nodata NODATA values, or null
     */
    public void subset(SdoGeoRaster gr, JGeometry jGeometry, String srcBands, String iwindow, SdoGeoRaster gr1, double[] nodata) throws Exception{
          // Delegates with option null, so index 5 of the full form is a VARCHAR null.
          subset(gr, jGeometry, srcBands, iwindow, gr1, nodata, null);
    }

    /**
     *  Copies a subregion of a source GeoRaster, defined by a geometry,
     *  into the output GeoRaster.<br>
     *  <br>
     *  @param gr Source GeoRaster
     *  @param jGeometry Geometry of the area to extract, or null
     *  @param srcBands Layers string, or null
     *  @param iwindow Storage parameter string, or null
     *  @param gr1 Output GeoRaster
     *  @param nodata NODATA values, or null
     *  @param option Additional options string, or null
     */
    public void subset(SdoGeoRaster gr, JGeometry jGeometry, String srcBands, String iwindow, SdoGeoRaster gr1, double[] nodata, String option) throws Exception{

        // Copies a geometry-defined part of gr into gr1. Binds: 1 jGeometry, 2 srcBands, 3
        // iwindow, 4 nodata, 5 option, 6 error.
        String tmpstmtStr = "declare\n";
        tmpstmtStr += "  gr sdo_georaster;\n";
        tmpstmtStr += "  gr1 sdo_georaster;\n";
        tmpstmtStr += SdoGeorAggrPKG.getValidateProcStr();
        tmpstmtStr += "begin\n";

        // gr is read-only (false,false). gr1 is loaded with false,true and written back after the
        // call.
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr, "gr", false, false);
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr1, "gr1", false, true);

        // Three markers before gr1 and two after it: nodata and option follow gr1.
        tmpstmtStr += "   sdo_geor.subset(gr,?,?,?,gr1,?,?);\n";
        // get Update statement string
        tmpstmtStr += SdoGeorAggrPKG.getUpdateStmtStr(m_connection, gr1,"gr1");

        // get Exception statement string
        tmpstmtStr += SdoGeorAggrPKG.getExceptionStmtStr();
        tmpstmtStr += "end;";

        String stmtStr = tmpstmtStr;

        try (CallableStatement cstmt = m_connection.prepareCall(stmtStr)) {
            // The geometry is converted by JGeometry.storeJS, or bound as a null
            // MDSYS.SDO_GEOMETRY.
            if(jGeometry != null)
                cstmt.setObject(1, JGeometry.storeJS(jGeometry, m_connection));
            else
                cstmt.setNull(1, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

            // srcBands and iwindow are text, or VARCHAR nulls.
            if(srcBands != null)
                cstmt.setString(2,srcBands);
            else
                cstmt.setNull(2, java.sql.Types.VARCHAR);

            if(iwindow != null)
                cstmt.setString(3,iwindow);
            else
                cstmt.setNull(3, java.sql.Types.VARCHAR);

            if(nodata != null)
                cstmt.setArray(4,  m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", nodata));
            else
                cstmt.setNull(4, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

            // option fills index 5, the last argument of the call.
            if(option != null)
            {
                cstmt.setString(5,option);
            }
            else
                cstmt.setNull(5, java.sql.Types.VARCHAR);
            // Index 6 is the exception tail's error marker.
            cstmt.registerOutParameter(6, OracleTypes.VARCHAR);

            cstmt.execute();

            // A value other than null or the text null is thrown.
            String msg = cstmt.getString(6);

            if(msg != null && !msg.equals("null"))
            {
                cstmt.close();
                throw new Exception(msg);

            }
            cstmt.close();
        }

    }

    /**
     *  Copies a subregion of a source GeoRaster at the given pyramid level,
     *  defined by a geometry, into the output GeoRaster.<br>
     *  <br>
     *  @param gr Source GeoRaster
     *  @param level Pyramid level
     *  @param jGeometry Geometry of the area to extract, or null
     *  @param srcBands Layers string, or null
     *  @param iwindow Storage parameter string, or null
     *  @param gr1 Output GeoRaster
     *  @param nodata NODATA values, or null
     */
    public void subset(SdoGeoRaster gr, int level, JGeometry jGeometry, String srcBands, String iwindow, SdoGeoRaster gr1, double[] nodata) throws Exception{
          // Delegates with option null, so index 6 of the full form is a VARCHAR null.
          subset(gr, level, jGeometry, srcBands, iwindow, gr1, nodata, null);
    }

    /**
     *  Copies a subregion of a source GeoRaster at the given pyramid level,
     *  defined by a geometry, into the output GeoRaster.<br>
     *  <br>
     *  @param gr Source GeoRaster
     *  @param level Pyramid level
     *  @param jGeometry Geometry of the area to extract, or null
     *  @param srcBands Layers string, or null
     *  @param iwindow Storage parameter string, or null
     *  @param gr1 Output GeoRaster
     *  @param nodata NODATA values, or null
     *  @param option Additional options string, or null
     */
    public void subset(SdoGeoRaster gr, int level, JGeometry jGeometry, String srcBands, String iwindow, SdoGeoRaster gr1, double[] nodata, String option) throws Exception{

        // Pyramid-level form of the geometry subset. Binds: 1 level, 2 jGeometry, 3 srcBands, 4
        // iwindow, 5 nodata, 6 option, 7 error.
        String tmpstmtStr = "declare\n";
        tmpstmtStr += "  gr sdo_georaster;\n";
        tmpstmtStr += "  gr1 sdo_georaster;\n";
        tmpstmtStr += SdoGeorAggrPKG.getValidateProcStr();
        tmpstmtStr += "begin\n";

        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr, "gr", false, false);
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr1, "gr1", false, true);

        // Four markers before gr1 and two after it, so every index is one higher than in the form
        // without a level.
        tmpstmtStr += "   sdo_geor.subset(gr,?,?,?,?,gr1,?,?);\n";
        // get Update statement string
        tmpstmtStr += SdoGeorAggrPKG.getUpdateStmtStr(m_connection, gr1,"gr1");

        // get Exception statement string
        tmpstmtStr += SdoGeorAggrPKG.getExceptionStmtStr();
        tmpstmtStr += "end;";

        String stmtStr = tmpstmtStr;

        try (CallableStatement cstmt = m_connection.prepareCall(stmtStr)) {

            // level is always bound at 1.
            cstmt.setInt(1, level);

            // jGeometry goes through JGeometry.storeJS, or is bound as a null MDSYS.SDO_GEOMETRY.
            if(jGeometry != null)
                cstmt.setObject(2, JGeometry.storeJS(jGeometry, m_connection));
            else
                cstmt.setNull(2, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

            if(srcBands != null)
                cstmt.setString(3,srcBands);
            else
                cstmt.setNull(3, java.sql.Types.VARCHAR);

            if(iwindow != null)
                cstmt.setString(4,iwindow);
            else
                cstmt.setNull(4, java.sql.Types.VARCHAR);

            // nodata becomes an SDO_NUMBER_ARRAY, or a typed null.
            if(nodata != null)
                cstmt.setArray(5,  m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", nodata));
            else
                cstmt.setNull(5, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

            if(option != null)
                cstmt.setString(6,option);
            else
                cstmt.setNull(6, java.sql.Types.VARCHAR);

            // Index 7 is the error marker.
            cstmt.registerOutParameter(7, OracleTypes.VARCHAR);

            cstmt.execute();

            // The error is thrown unless it is null or the text null.
            String msg = cstmt.getString(7);

            if(msg != null && !msg.equals("null"))
            {
                cstmt.close();
                throw new Exception(msg);

            }
            cstmt.close();
        }

    }


    /**
     *  Copies a subregion of a source GeoRaster, defined by a window,
     *  into the output GeoRaster.<br>
     * <br>
     *  @param gr Source GeoRaster
     *  @param window Window of the area to extract, or null
     *  @param srcBands Layers string, or null
     *  @param option Storage parameter string, or null
     *  @param gr1 Output GeoRaster.
     *  @param nodata NODATA values, or null
     */
    public void subset(SdoGeoRaster gr, double[] window, String srcBands, String option, SdoGeoRaster gr1, double[] nodata) throws Exception{

        // Window form of the subset. Binds: 1 window as a number array, 2 srcBands, 3 option, 4
        // nodata, 5 error.
        String tmpstmtStr = "declare\n";
        tmpstmtStr += "  gr sdo_georaster;\n";
        tmpstmtStr += "  gr1 sdo_georaster;\n";
        tmpstmtStr += SdoGeorAggrPKG.getValidateProcStr();
        tmpstmtStr += "begin\n";

        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr, "gr", false, false);
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr1, "gr1", false, true);

        // Three markers before gr1 and one after it, so nodata at 4 is the only argument after the
        // output raster.
        tmpstmtStr += "   sdo_geor.subset(gr,?,?,?,gr1,?);\n";
        // get Update statement string
        tmpstmtStr += SdoGeorAggrPKG.getUpdateStmtStr(m_connection, gr1,"gr1");

        // get Exception statement string
        tmpstmtStr += SdoGeorAggrPKG.getExceptionStmtStr();
        tmpstmtStr += "end;";

        String stmtStr = tmpstmtStr;

        try (CallableStatement cstmt = m_connection.prepareCall(stmtStr)) {

            // The window values become an SDO_NUMBER_ARRAY, or a typed null.
            if(window != null)
                cstmt.setArray(1, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", window));
            else
                cstmt.setNull(1, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

            // srcBands and option are text, or VARCHAR nulls.
            if(srcBands != null)
                cstmt.setString(2,srcBands);
            else
                cstmt.setNull(2, java.sql.Types.VARCHAR);

            if(option != null)
            {
                cstmt.setString(3,option);
            }
            else
                cstmt.setNull(3, java.sql.Types.VARCHAR);

            if(nodata != null)
                cstmt.setArray(4,  m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", nodata));
            else
                cstmt.setNull(4, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");


            // Index 5 is the error marker.
            cstmt.registerOutParameter(5, OracleTypes.VARCHAR);

            cstmt.execute();

            // A value other than null or the text null is thrown.
            String msg = cstmt.getString(5);

            if(msg != null && !msg.equals("null"))
            {
                cstmt.close();
                throw new Exception(msg);

            }
            cstmt.close();
        }

    }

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
    // dstGeoraster is loaded as gr with flags false,false and read. srcGeoraster is loaded as gr1
    // with false,true and is the raster written back by the update statement. Binds: 1 destDpi, 2
    // dstRasterSubset, 3 bandSubset, 4 options, 5 srcRasterSubset, 6 error.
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
    try (CallableStatement cs = m_connection.prepareCall(stmt))
    {
      // destDpi is always bound as an int.
      cs.setInt(1, destDpi);

      // Each double[] window is converted on m_connection into an SDO_NUMBER_ARRAY. A null window
      // becomes a typed null of that collection.
      if ( dstRasterSubset != null )
      {
        Array array =
          m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", dstRasterSubset);
        cs.setArray(2, array);
      }
      else
        cs.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      // bandSubset and options are text, or VARCHAR nulls.
      if ( bandSubset != null )
        cs.setString(3, bandSubset);
      else
        cs.setNull(3, Types.VARCHAR);

      if ( options != null )
        cs.setString(4, options);
      else
        cs.setNull(4, Types.VARCHAR);

      // srcRasterSubset fills index 5, the only marker after gr1.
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

      // The error at 6 is thrown unless it is null or the text null.
      String err = cs.getString(6);

      if ( (err != null) && (!err.equals("null")) )
      {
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
    // Sets georeference data on dstGeoraster through sdo_geor.georeference. The raster is loaded
    // with flags false,true and written back. Binds: 1 tiePointX, 2 tiePointY, 3 scale, 4
    // tiePoint, 5 error.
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
      // Both tie point integers are always bound.
      cs.setInt(1, tiePointX);
      cs.setInt(2, tiePointY);

      // scale and tiePoint each become an SDO_NUMBER_ARRAY, or a typed null.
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

      // The error at 5 is thrown unless it is null or the text null.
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
    // srcGeoraster is loaded read-only as gr. dstGeoraster is loaded as gr1 (false,true) and
    // written back. Binds: 1 bandNumber, 2 maskLayerId, 3 error.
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
      // bandNumber is always bound as an int.
      cs.setInt(1, bandNumber);

      // maskLayerId is text, or a VARCHAR null.
      if ( maskLayerId != null )
        cs.setString(2, maskLayerId);
      else
        cs.setNull(2, Types.VARCHAR);

      // error message string. null means no error
      cs.registerOutParameter(3, Types.VARCHAR);
      cs.execute();

      // The error at 3 is thrown unless it is null or the text null.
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
    // srcGeoraster becomes gr and dstGeoraster becomes gr1, as in getBitmapMask. The call line
    // passes gr1 first and gr second. Binds: 1 layerId, 2 precedence, 3 error.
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
      // layerId fills the marker after gr1.
      cs.setInt(1, layerId);

      // A null precedence is bound as an INTEGER null. Otherwise it is unboxed to an int.
      if ( precedence != null )
        cs.setInt(2, precedence.intValue());
      else
        cs.setNull(2, Types.INTEGER);

      // error message string. null means no error
      cs.registerOutParameter(3, Types.VARCHAR);
      cs.execute();

      // The error at 3 is thrown unless it is null or the text null.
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
    // Calls sdo_geor.deletePyramid on dstGeoraster, loaded with flags false,true and written back,
    // so the stored row reflects the change. No arguments are bound, and the error marker is index
    // 1.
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
      // The only marker is the error text from the exception tail.
      cs.execute();

      // A value other than null or the text null is thrown.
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
    // Builds the pyramid of dstGeoraster, loaded with flags false,true and written back
    // afterwards. Binds: 1 resampleMethod, 2 pyramidResolutions, 3 error.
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
      // resampleMethod is text, or a VARCHAR null.
      if ( resampleMethod != null )
        cs.setString(1, resampleMethod);
      else
        cs.setNull(1, Types.VARCHAR);

      // pyramidResolutions becomes an SDO_NUMBER_ARRAY, or a typed null.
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

      // The error at 3 is thrown unless it is null or the text null.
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
    // Calls sdo_geor.generateBlockMBR on dstGeoraster, loaded with flags false,true. This block
    // has no update statement, so no write-back of gr is generated here. The only marker is the
    // error at index 1.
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

      // A value other than null or the text null is thrown.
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
    // Computes statistics through sdo_geor.generateStatistics and writes the raster back. Binds: 1
    // sampling text, 2 whereClause, 3 copyToCellDepth, 4 blockMBR, 5 isOptimized, 6 samplingMask,
    // 7 samplingMaskBand, 8 error. The function's own return lands in the block variable ret and
    // is not bound to a marker.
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
      // pyramidLevel is sent as sampling text: a value of 2 becomes samplingFactor=2.
      cs.setString(1, "samplingFactor=" + pyramidLevel);

      // The long[] becomes an SDO_NUMBER_ARRAY, or a typed null.
      if ( whereClause != null )
      {
        Array array =
          m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", whereClause);
        cs.setArray(2, array);
      }
      else
        cs.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      // The three booleans at 3, 5 and 7 are sent as upper-case TRUE or FALSE, unlike the
      // mixed-case True or False used by the statistic getters above.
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

      // samplingMask becomes an SDO_NUMBER_ARRAY, or a typed null.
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

      // The error at 8 is thrown unless it is null or the text null.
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
    // Same statistics call with a geometry at index 2 in place of the number list. The other binds
    // and the error index 8 match the overload above.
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
      // A pyramidLevel of 3 is bound as samplingFactor=3.
      cs.setString(1, "samplingFactor=" + pyramidLevel);

      // The geometry goes through JGeometry.storeJS, or is bound as a null MDSYS.SDO_GEOMETRY.
      if ( whereClause != null )
        cs.setObject(2, JGeometry.storeJS(whereClause, m_connection));
      else
        cs.setNull(2, Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      // copyToCellDepth, isOptimized and samplingMaskBand are sent as upper-case TRUE or FALSE.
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

      // The error at 8 is thrown unless it is null or the text null.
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
    // Reads the compression ratio of a raster loaded read-only. Binds: 1 the DOUBLE result, 2
    // error.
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

      // The error is checked before the ratio is read.
      String err = cs.getString(2);

      if ( (err != null) && (!err.equals("null")) )
      {
        cs.close();
        throw new Exception(err);
      }

      // A SQL NULL ratio reads as 0 through getDouble.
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
    // Computes an extent geometry. Binds: 1 the geometry result registered as MDSYS.SDO_GEOMETRY,
    // 2 tolerate, 3 error.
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

      // A null tolerate is bound as a DOUBLE null. Otherwise it is unboxed.
      if ( tolerate != null )
        cs.setDouble(2, tolerate);
      else
        cs.setNull(2, Types.DOUBLE);

      // error message string. null means no error
      cs.registerOutParameter(3, Types.VARCHAR);
      cs.execute();

      // The error at 3 is thrown unless it is null or the text null.
      String err = cs.getString(3);

      if ( (err != null) && (!err.equals("null")) )
      {
        cs.close();
        throw new Exception(err);
      }

      // The returned object is passed through JGeoRaster.getOracleSTRUCTJS and then
      // JGeometry.loadJS to turn it back into a Java geometry.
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
    // Validates block MBRs of a raster loaded read-only. The function result comes back as VARCHAR
    // at 1, and the error at 2.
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

      // The error is checked before the result text is looked at.
      String err = cs.getString(2);

      if ( (err != null) && (!err.equals("null")) )
      {
        cs.close();
        throw new Exception(err);
      }

      // Upper-casing makes the comparison ignore case: true, True and TRUE all give true, and any
      // other text gives false.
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
    // Validates a raster loaded read-only. The result comes back as VARCHAR at 1, and the error at
    // 2.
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

      // A value other than null or the text null is thrown before the result is read.
      String err = cs.getString(2);

      if ( (err != null) && (!err.equals("null")) )
      {
        cs.close();
        throw new Exception(err);
      }

      // The text is compared to TRUE after upper-casing, so only a case-insensitive TRUE gives
      // true.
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
    // Passes a one-cell window to the window overload. For cell (5, 7) the window becomes {5, 7,
    // 5, 7}.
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
    // Changes cells inside a window. dstGeoraster is loaded with flags false,true, and no update
    // statement follows the call. Binds: 1 the window array, 2 bandNumber, 3 newValue, 4 nodata, 5
    // error.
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
      // The four coordinates are packed in the order x1, y1, x2, y2. For x1=0, y1=0, x2=9, y2=9
      // the array is {0, 0, 9, 9}.
      long[] aWindow = { x1, y1, x2, y2 };
      Array awin =
        m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", aWindow);
      cs.setArray(1, awin);

      // bandNumber is text, or a VARCHAR null.
      if ( bandNumber != null )
        cs.setString(2, bandNumber);
      else
        cs.setNull(2, Types.VARCHAR);

      // newValue is always bound as a double.
      cs.setDouble(3, newValue);

      // nodata becomes an SDO_NUMBER_ARRAY, or a typed null.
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

      // The error at 5 is thrown unless it is null or the text null.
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
    // Geometry form of changeCellValue with the same layout as the window form: 1 clipRegion, 2
    // bandNumber, 3 newValue, 4 nodata, 5 error. As there, no update statement follows the call.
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
      // clipRegion goes through JGeometry.storeJS, or is bound as a null MDSYS.SDO_GEOMETRY.
      if ( clipRegion != null )
        cs.setObject(1, JGeometry.storeJS(clipRegion, m_connection));
      else
        cs.setNull(1, Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if ( bandNumber != null )
        cs.setString(2, bandNumber);
      else
        cs.setNull(2, Types.VARCHAR);

      // newValue is always bound.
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

      // The error at 5 is thrown unless it is null or the text null.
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
    // Reads one cell value located by a geometry. The call line orders the arguments bandNumber,
    // mbr, zIndex, which differs from the Java parameter order. Binds: 1 result, 2 bandNumber, 3
    // mbr, 4 zIndex, 5 error.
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
      cs.registerOutParameter(1, Types.DOUBLE);
      // bandNumber fills marker 2 even though mbr comes before it among the Java parameters.
      cs.setInt(2, bandNumber);

      // mbr goes through JGeometry.storeJS, or is bound as a null MDSYS.SDO_GEOMETRY.
      if ( mbr != null )
        cs.setObject(3, JGeometry.storeJS(mbr, m_connection));
      else
        cs.setNull(3, Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      // zIndex is always bound, at index 4.
      cs.setInt(4, zIndex);

      // error message string. null means no error
      cs.registerOutParameter(5, Types.VARCHAR);
      cs.execute();

      // The error at 5 is checked before the value is read.
      String err = cs.getString(5);

      if ( (err != null) && (!err.equals("null")) )
      {
        cs.close();
        throw new Exception(err);
      }

      // A SQL NULL cell value reads as 0.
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
    // Reads one cell by position. Binds: 1 result, 2 px, 3 py, 4 bandNumber, 5 zIndex, 6 error.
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
      cs.registerOutParameter(1, Types.DOUBLE);
      // Every input is a plain int, so no null handling is needed.
      cs.setInt(2, px);
      cs.setInt(3, py);
      cs.setInt(4, bandNumber);
      cs.setInt(5, zIndex);

      // error message string. null means no error
      cs.registerOutParameter(6, Types.VARCHAR);
      cs.execute();

      // The error at 6 is thrown unless it is null or the text null.
      String err = cs.getString(6);

      if ( (err != null) && (!err.equals("null")) )
      {
        cs.close();
        throw new Exception(err);
      }

      // A SQL NULL value reads as 0.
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
    // Reads a bitmap mask value. The call line takes py before px and the geometry last. Binds: 1
    // result, 2 py, 3 px, 4 mbr, 5 error.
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
      // py is bound at 2 and px at 3, the reverse of their Java parameter order.
      cs.setInt(2, py);
      cs.setInt(3, px);

      // mbr goes through JGeometry.storeJS, or is bound as a null MDSYS.SDO_GEOMETRY.
      if ( mbr != null )
        cs.setObject(4, JGeometry.storeJS(mbr, m_connection));
      else
        cs.setNull(4, Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      // error message string. null means no error
      cs.registerOutParameter(5, Types.VARCHAR);
      cs.execute();

      // The error at 5 is thrown unless it is null or the text null.
      String err = cs.getString(5);

      if ( (err != null) && (!err.equals("null")) )
      {
        cs.close();
        throw new Exception(err);
      }

      // A SQL NULL mask value reads as 0.
      double ret = cs.getDouble(1);

      cs.close();

      return ret;
    }
  }
    /**
     * Reads a bitmap mask value with four int arguments. Binds: 1 result, 2 band, 3 x, 4 y, 5
     * layer, 6 error. band is bound first although it is the last Java parameter.
     */
    public double getBitmapMaskValue(SdoGeoRaster raster, int x, int y, int layer, int band) throws Exception {
        String s = ("declare\n" + "  gr sdo_georaster;\n") + SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, false);
        s += "   ?:=sdo_geor.getBitmapMaskValue(gr,?,?,?,?);\n" + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";
        try (CallableStatement csmt = m_connection.prepareCall(s)) {
            csmt.registerOutParameter(1, Types.DOUBLE);
            // band, x, y and layer fill markers 2 to 5 in that order.
            csmt.setInt(2, band);
            csmt.setInt(3, x);
            csmt.setInt(4, y);
            csmt.setInt(5, layer);
            csmt.registerOutParameter(6, Types.VARCHAR);
            csmt.execute();
            // The error at 6 is thrown unless it is null or the text null.
            String err = csmt.getString(6);
            if (err != null && !err.equals("null")) {
                csmt.close();
                throw new Exception(err);
            }
            // A SQL NULL reads as 0.
            double ret = csmt.getDouble(1);
            csmt.close();
            return ret;
        }
    }

    /**
     * Reads values for lists of rows and columns. Binds: 1 the collection result, 2
     * rasterBandSelection, 3 pRows, 4 pColumns, 5 pLevel, 6 error.
     */
    public BigDecimal[] getCellValues(SdoGeoRaster raster, int rasterBandSelection, int[] pRows, int[] pColumns, int pLevel) throws Exception {
        String s = ("declare\n" + "  gr sdo_georaster;\n") + SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, false);
        s += "   ?:=sdo_geor.getCellValues(gr,?,?,?,?);\n" + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";
        try (CallableStatement csmt = m_connection.prepareCall(s)) {
            csmt.registerOutParameter(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            csmt.setInt(2, rasterBandSelection);
            Array a2;
            // The int[] rows and columns are each converted into an SDO_NUMBER_ARRAY on
            // m_connection, or bound as typed nulls.
            if (pRows != null) {
                a2 = m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", pRows);
                csmt.setArray(3, a2);
            } else csmt.setNull(3, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            Array a;
            if (pColumns != null) {
                a = m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", pColumns);
                csmt.setArray(4, a);
            } else csmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            // pLevel is always bound at 5.
            csmt.setInt(5, pLevel);
            csmt.registerOutParameter(6, Types.VARCHAR);
            csmt.execute();
            // The error is checked before the collection is read.
            String err = csmt.getString(6);
            if (err != null && !err.equals("null")) {
                csmt.close();
                throw new Exception(err);
            }
            BigDecimal[] retrn = null;
            // The method returns null for a NULL collection. Otherwise it returns the elements as
            // the BigDecimal array the cast expects.
            if (csmt.getArray(1) != null) retrn = (BigDecimal[])csmt.getArray(1).getArray();
            csmt.close();
            return retrn;
        }
    }

    /**
     * Geometry form of getCellValues. Binds: 1 collection result, 2 rasterBandSelection, 3
     * pGeometry, 4 pLevel, 5 error.
     */
    public BigDecimal[] getCellValues(SdoGeoRaster raster, int rasterBandSelection, JGeometry pGeometry, int pLevel) throws Exception {
        String s = ("declare\n" + "  gr sdo_georaster;\n") + SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, false);
        s += "   ?:=sdo_geor.getCellValues(gr,?,?,?);\n" + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";
        try (CallableStatement csmt = m_connection.prepareCall(s)) {
            csmt.registerOutParameter(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            csmt.setInt(2, rasterBandSelection);
            // pGeometry goes through JGeometry.storeJS, or is bound as a null MDSYS.SDO_GEOMETRY.
            if (pGeometry != null) csmt.setObject(3, JGeometry.storeJS(pGeometry, m_connection)); else csmt.setNull(3, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
            csmt.setInt(4, pLevel);
            csmt.registerOutParameter(5, Types.VARCHAR);
            csmt.execute();
            // The error at 5 is thrown unless it is null or the text null.
            String err = csmt.getString(5);
            if (err != null && !err.equals("null")) {
                csmt.close();
                throw new Exception(err);
            }
            BigDecimal[] retrn = null;
            // A NULL collection yields null, otherwise the BigDecimal elements.
            if (csmt.getArray(1) != null) retrn = (BigDecimal[])csmt.getArray(1).getArray();
            csmt.close();
            return retrn;
        }
    }

    /**
     * Writes values at row and column lists. The raster is loaded with flags false,true, and no
     * update statement follows the call. Binds: 1 pRows, 2 pColumns, 3 pLevel, 4 pValues, 5
     * pBandNoList, 6 error.
     */
    public void changeCellValues(SdoGeoRaster raster, int[] pRows, int[] pColumns, int pLevel, double[] pValues, double[] pBandNoList) throws Exception {
        String s = ("declare\n" + "  gr sdo_georaster;\n") + SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, true);
        s += "   sdo_geor.changeCellValues(gr,?,?,?,?,?);\n" + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";
        try (CallableStatement csmt = m_connection.prepareCall(s)) {
            Array a2;
            // The rows and columns int arrays become SDO_NUMBER_ARRAYs, or typed nulls.
            if (pRows != null) {
                a2 = m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", pRows);
                csmt.setArray(1, a2);
            } else csmt.setNull(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            Array a;
            if (pColumns != null) {
                a = m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", pColumns);
                csmt.setArray(2, a);
            } else csmt.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            // pLevel is always bound.
            csmt.setInt(3, pLevel);
            // pValues and pBandNoList are double arrays converted the same way.
            if (pValues != null) {
                Array a1 = m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", pValues);
                csmt.setArray(4, a1);
            } else csmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            if (pBandNoList != null) csmt.setArray(5, a = m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", pBandNoList)); else csmt.setNull(5, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            csmt.registerOutParameter(6, Types.VARCHAR);
            csmt.execute();
            // The error at 6 is thrown unless it is null or the text null.
            String err = csmt.getString(6);
            if (err != null && !err.equals("null")) {
                csmt.close();
                throw new Exception(err);
            }
            csmt.close();
        }
    }

    /**
     * Geometry form of changeCellValues. The raster is loaded with flags false,false, unlike the
     * list form, and there is no update statement. Binds: 1 pGeometry, 2 pLevel, 3 pValues, 4
     * pBandNoList, 5 error.
     */
    public void changeCellValues(SdoGeoRaster raster, JGeometry pGeometry, int pLevel, double[] pValues, double[] pBandNoList) throws Exception {
        String s = ("declare\n" + "  gr sdo_georaster;\n") + SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, false);
        s += "   sdo_geor.changeCellValues(gr,?,?,?,?);\n" + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";
        try (CallableStatement csmt = m_connection.prepareCall(s)) {
            // pGeometry goes through JGeometry.storeJS, or is bound as a null MDSYS.SDO_GEOMETRY.
            if (pGeometry != null) csmt.setObject(1, JGeometry.storeJS(pGeometry, m_connection)); else csmt.setNull(1, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
            csmt.setInt(2, pLevel);
            // pValues and pBandNoList each become an SDO_NUMBER_ARRAY, or a typed null.
            if (pValues != null) {
                Array a1 = m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", pValues);
                csmt.setArray(3, a1);
            } else csmt.setNull(3, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            Array a;
            if (pBandNoList != null) csmt.setArray(4, a = m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", pBandNoList)); else csmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            csmt.registerOutParameter(5, Types.VARCHAR);
            csmt.execute();
            // The error at 5 is thrown unless it is null or the text null.
            String err = csmt.getString(5);
            if (err != null && !err.equals("null")) {
                csmt.close();
                throw new Exception(err);
            }
            csmt.close();
        }
    }

    /**
     * Evaluates at row and column lists. Binds: 1 collection result, 2 rasterBandSelection, 3
     * pRows, 4 pColumns, 5 pLevel, 6 param, 7 error.
     */
    public BigDecimal[] evaluateDoubles(SdoGeoRaster raster, int rasterBandSelection, int[] pRows, int[] pColumns, int pLevel, String param) throws Exception {
        String s = ("declare\n" + "  gr sdo_georaster;\n") + SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, false);
        s += "   ?:=sdo_geor.evaluateDoubles(gr,?,?,?,?,?);\n" + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";
        try (CallableStatement csmt = m_connection.prepareCall(s)) {
            csmt.registerOutParameter(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            csmt.setInt(2, rasterBandSelection);
            Array a2;
            // Both int arrays become SDO_NUMBER_ARRAYs, or typed nulls.
            if (pRows != null) {
                a2 = m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", pRows);
                csmt.setArray(3, a2);
            } else csmt.setNull(3, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            Array a;
            if (pColumns != null) {
                a = m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", pColumns);
                csmt.setArray(4, a);
            } else csmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            csmt.setInt(5, pLevel);
            // param is text, or a VARCHAR null.
            if (param != null) csmt.setString(6, param); else csmt.setNull(6, Types.VARCHAR);
            csmt.registerOutParameter(7, Types.VARCHAR);
            csmt.execute();
            // The error at 7 is checked before the result is read.
            String err = csmt.getString(7);
            if (err != null && !err.equals("null")) {
                csmt.close();
                throw new Exception(err);
            }
            BigDecimal retrn[];
            retrn = null;
            // null is returned for a NULL collection. Otherwise the elements come back as
            // BigDecimal values.
            if (csmt.getArray(1) != null) retrn = (BigDecimal[])csmt.getArray(1).getArray();
            csmt.close();
            return retrn;
        }
    }

    /**
     * Geometry form of evaluateDoubles. Binds: 1 collection result, 2 rasterBandSelection, 3
     * pGeometry, 4 pLevel, 5 param, 6 error.
     */
    public BigDecimal[] evaluateDoubles(SdoGeoRaster raster, int rasterBandSelection, JGeometry pGeometry, int pLevel, String param) throws Exception {
        String s = ("declare\n" + "  gr sdo_georaster;\n") + SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, false);
        s += "   ?:=sdo_geor.evaluateDoubles(gr,?,?,?,?);\n" + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";
        try (CallableStatement csmt = m_connection.prepareCall(s)) {
            csmt.registerOutParameter(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            csmt.setInt(2, rasterBandSelection);
            // pGeometry goes through JGeometry.storeJS, or is bound as a null MDSYS.SDO_GEOMETRY.
            if (pGeometry != null) csmt.setObject(3, JGeometry.storeJS(pGeometry, m_connection)); else csmt.setNull(3, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
            csmt.setInt(4, pLevel);
            if (param != null) csmt.setString(5, param); else csmt.setNull(5, Types.VARCHAR);
            csmt.registerOutParameter(6, Types.VARCHAR);
            csmt.execute();
            // The error at 6 is thrown unless it is null or the text null.
            String err = csmt.getString(6);
            if (err != null && !err.equals("null")) {
                csmt.close();
                throw new Exception(err);
            }
            BigDecimal retrn[];
            retrn = null;
            // A NULL collection gives null, otherwise a BigDecimal array.
            if (csmt.getArray(1) != null) retrn = (BigDecimal[])csmt.getArray(1).getArray();
            csmt.close();
            return retrn;
        }
    }

    /**
     * Reads mask values at row and column lists. Binds: 1 collection result, 2 pLevel, 3
     * rasterBandSelection, 4 pRows, 5 pColumns, 6 error.
     */
    public BigDecimal[] getBitmapMaskValues(SdoGeoRaster raster, int pLevel, int rasterBandSelection, int[] pRows, int[] pColumns) throws Exception {
        String s = ("declare\n" + "  gr sdo_georaster;\n") + SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, false);
        s += "   ?:=sdo_geor.getBitmapMaskValues(gr,?,?,?,?);\n" + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";
        try (CallableStatement csmt = m_connection.prepareCall(s)) {
            csmt.registerOutParameter(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            // pLevel comes before rasterBandSelection here, the reverse of getCellValues and
            // evaluateDoubles.
            csmt.setInt(2, pLevel);
            csmt.setInt(3, rasterBandSelection);
            Array a2;
            // The int arrays become SDO_NUMBER_ARRAYs, or typed nulls.
            if (pRows != null) {
                a2 = m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", pRows);
                csmt.setArray(4, a2);
            } else csmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            Array a;
            if (pColumns != null) {
                a = m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", pColumns);
                csmt.setArray(5, a);
            } else csmt.setNull(5, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            csmt.registerOutParameter(6, Types.VARCHAR);
            csmt.execute();
            // The error at 6 is thrown unless it is null or the text null.
            String err = csmt.getString(6);
            if (err != null && !err.equals("null")) {
                csmt.close();
                throw new Exception(err);
            }
            BigDecimal[] retrn = null;
            // A NULL collection yields null, otherwise BigDecimal elements.
            if (csmt.getArray(1) != null) retrn = (BigDecimal[])csmt.getArray(1).getArray();
            csmt.close();
            return retrn;
        }
    }

    /**
     * Geometry form of getBitmapMaskValues. Binds: 1 collection result, 2 pLevel, 3
     * rasterBandSelection, 4 pGeometry, 5 error.
     */
    public BigDecimal[] getBitmapMaskValues(SdoGeoRaster raster, int pLevel, int rasterBandSelection, JGeometry pGeometry) throws Exception {
        String s = ("declare\n" + "  gr sdo_georaster;\n") + SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, false);
        s += "   ?:=sdo_geor.getBitmapMaskValues(gr,?,?,?);\n" + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";
        try (CallableStatement csmt = m_connection.prepareCall(s)) {
            csmt.registerOutParameter(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            csmt.setInt(2, pLevel);
            csmt.setInt(3, rasterBandSelection);
            // pGeometry goes through JGeometry.storeJS, or is bound as a null MDSYS.SDO_GEOMETRY.
            if (pGeometry != null) csmt.setObject(4, JGeometry.storeJS(pGeometry, m_connection)); else csmt.setNull(4, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
            csmt.registerOutParameter(5, Types.VARCHAR);
            csmt.execute();
            // The error at 5 is thrown unless it is null or the text null.
            String err = csmt.getString(5);
            if (err != null && !err.equals("null")) {
                csmt.close();
                throw new Exception(err);
            }
            BigDecimal[] retrn = null;
            // A NULL collection yields null, otherwise BigDecimal elements.
            if (csmt.getArray(1) != null) retrn = (BigDecimal[])csmt.getArray(1).getArray();
            csmt.close();
            return retrn;
        }
    }

    /**
     * Sets the model coordinate location and writes the raster back. Binds: 1 pLocation, 2 error.
     */
    public void setModelCoordLocation(SdoGeoRaster raster, String pLocation) throws Exception {
        String s = ("declare\n" + "  gr sdo_georaster;\n") + SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, false);
        // The raster is loaded with flags false,false, and an update statement for gr follows the
        // call.
        s += "   sdo_geor.setModelCoordLocation(gr,?);\n" + SdoGeorAggrPKG.getUpdateStmtStr(m_connection, raster, "gr") + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";
        try (CallableStatement csmt = m_connection.prepareCall(s)) {
            // pLocation is text, or a VARCHAR null.
            if (pLocation != null) csmt.setString(1, pLocation); else csmt.setNull(1, Types.VARCHAR);
            csmt.registerOutParameter(2, Types.VARCHAR);
            csmt.execute();
            // The error at 2 is thrown unless it is null or the text null.
            String err = csmt.getString(2);
            if (err != null && !err.equals("null")) {
                csmt.close();
                throw new Exception(err);
            }
            csmt.close();
        }
    }

    /**
     * Calls sdo_geor.createTemplate on a raster loaded with flags false,true and written back.
     * Binds: 1 pCameraIndex, 2 pTemplate, 3 pMetadata, 4 pParams, 5 error.
     */
    public void createTemplate(SdoGeoRaster raster, int pCameraIndex, String pTemplate, String pMetadata, String pParams) throws Exception {
        String s = ("declare\n" + "  gr sdo_georaster;\n") + SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, true);
        s += " sdo_geor.createTemplate(gr,?,?,?,?);\n" + SdoGeorAggrPKG.getUpdateStmtStr(m_connection, raster, "gr") + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";
        try (CallableStatement csmt = m_connection.prepareCall(s)) {
            // pCameraIndex is always bound. The three text parameters become VARCHAR nulls when
            // null.
            csmt.setInt(1, pCameraIndex);
            if (pTemplate != null) csmt.setString(2, pTemplate); else csmt.setNull(2, Types.VARCHAR);
            if (pMetadata != null) csmt.setString(3, pMetadata); else csmt.setNull(3, Types.VARCHAR);
            if (pParams != null) csmt.setString(4, pParams); else csmt.setNull(4, Types.VARCHAR);
            csmt.registerOutParameter(5, Types.VARCHAR);
            csmt.execute();
            // The error at 5 is thrown unless it is null or the text null.
            String err = csmt.getString(5);
            if (err != null && !err.equals("null")) {
                csmt.close();
                throw new Exception(err);
            }
            csmt.close();
        }
    }

    /**
     * Returns an integer type code. Binds: 1 INTEGER result, 2 error. The block also carries an
     * update statement for gr after the call.
     */
    public int getGeoreferenceType(SdoGeoRaster raster) throws Exception {
        String s = ("declare\n" + "  gr sdo_georaster;\n") + SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, false);
        s += "   ?:=sdo_geor.getGeoreferenceType(gr);\n" + SdoGeorAggrPKG.getUpdateStmtStr(m_connection, raster, "gr") + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";
        try (CallableStatement csmt = m_connection.prepareCall(s)) {
            csmt.registerOutParameter(1, Types.INTEGER);
            csmt.registerOutParameter(2, Types.VARCHAR);
            csmt.execute();
            // The error is checked before the code is read.
            String err = csmt.getString(2);
            if (err != null && !err.equals("null")) {
                csmt.close();
                throw new Exception(err);
            }
            // A SQL NULL code reads as 0 through getInt.
            int ret = csmt.getInt(1);
            csmt.close();
            return ret;
        }
    }

    /**
     * Evaluates at one column and row. Binds: 1 collection result, 2 pLevel, 3 pCol, 4 pRow, 5
     * pBList, 6 pEList, 7 error.
     */
    public BigDecimal[] evaluateDouble(SdoGeoRaster raster, int pLevel, int pCol, int pRow, String pBList, String pEList) throws Exception {
        String s = ("declare\n" + "  gr sdo_georaster;\n") + SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, false);
        s += "   ?:=sdo_geor.evaluateDouble(gr,?,?,?,?,?);\n" + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";
        try (CallableStatement csmt = m_connection.prepareCall(s)) {
            csmt.registerOutParameter(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            // The int inputs are widened to long through setLong.
            csmt.setLong(2, pLevel);
            csmt.setLong(3, pCol);
            csmt.setLong(4, pRow);
            // pBList and pEList are text, or VARCHAR nulls.
            if (pBList != null) csmt.setString(5, pBList); else csmt.setNull(5, Types.VARCHAR);
            if (pEList != null) csmt.setString(6, pEList); else csmt.setNull(6, Types.VARCHAR);
            csmt.registerOutParameter(7, Types.VARCHAR);
            csmt.execute();
            // The error at 7 is thrown unless it is null or the text null.
            String err = csmt.getString(7);
            if (err != null && !err.equals("null")) {
                csmt.close();
                throw new Exception(err);
            }
            BigDecimal retrn[] = null;
            // null is returned for a NULL collection. Otherwise the elements come back as
            // BigDecimal.
            if (csmt.getArray(1) != null) retrn = (BigDecimal[])csmt.getArray(1).getArray();
            csmt.close();
            return retrn;
        }
    }

    /**
     * Geometry form of evaluateDouble. Binds: 1 collection result, 2 pLevel, 3 pGeometry, 4
     * pBList, 5 pEList, 6 error.
     */
    public BigDecimal[] evaluateDouble(SdoGeoRaster raster, int pLevel, JGeometry pGeometry, String pBList, String pEList) throws Exception {
        String s = ("declare\n" + "  gr sdo_georaster;\n") + SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, false);
        s += "   ?:=sdo_geor.evaluateDouble(gr,?,?,?,?);\n" + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";
        try (CallableStatement csmt = m_connection.prepareCall(s)) {
            csmt.registerOutParameter(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            csmt.setLong(2, pLevel);
            // pGeometry goes through JGeometry.storeJS, or is bound as a null MDSYS.SDO_GEOMETRY.
            if (pGeometry != null) csmt.setObject(3, JGeometry.storeJS(pGeometry, m_connection)); else csmt.setNull(3, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
            if (pBList != null) csmt.setString(4, pBList); else csmt.setNull(4, Types.VARCHAR);
            if (pEList != null) csmt.setString(5, pEList); else csmt.setNull(5, Types.VARCHAR);
            csmt.registerOutParameter(6, Types.VARCHAR);
            csmt.execute();
            // The error at 6 is thrown unless it is null or the text null.
            String err = csmt.getString(6);
            if (err != null && !err.equals("null")) {
                csmt.close();
                throw new Exception(err);
            }
            BigDecimal retrn[] = null;
            // A NULL collection yields null.
            if (csmt.getArray(1) != null) retrn = (BigDecimal[])csmt.getArray(1).getArray();
            csmt.close();
            return retrn;
        }
    }

    /**
     * Reads values at one column and row as a collection. Binds: 1 collection result, 2 pLevel, 3
     * pCol, 4 pRow, 5 pBandNoList, 6 error. It differs from the double-returning getCellValue by
     * registering index 1 as an ARRAY.
     */
    public BigDecimal[] getCellValue(SdoGeoRaster raster, int pLevel, int pCol, int pRow, String pBandNoList) throws Exception {
        String s = ("declare\n" + "  gr sdo_georaster;\n") + SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, false);
        s += "   ?:=sdo_geor.getCellValue(gr,?,?,?,?);\n" + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";
        try (CallableStatement csmt = m_connection.prepareCall(s)) {
            csmt.registerOutParameter(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            // pLevel, pCol and pRow are widened to long.
            csmt.setLong(2, pLevel);
            csmt.setLong(3, pCol);
            csmt.setLong(4, pRow);
            // pBandNoList is text, or a VARCHAR null.
            if (pBandNoList != null) csmt.setString(5, pBandNoList); else csmt.setNull(5, Types.VARCHAR);
            csmt.registerOutParameter(6, Types.VARCHAR);
            csmt.execute();
            // The error at 6 is checked before the result is read.
            String err = csmt.getString(6);
            if (err != null && !err.equals("null")) {
                csmt.close();
                throw new Exception(err);
            }
            BigDecimal[] ret = null;
            // A NULL collection gives null, otherwise BigDecimal elements.
            if (csmt.getArray(1) != null) ret = (BigDecimal[])csmt.getArray(1).getArray();
            csmt.close();
            return ret;
        }
    }

    /**
     * Geometry form returning a collection. Binds: 1 collection result, 2 pLevel, 3 pGeometry, 4
     * pBandNoList, 5 error.
     */
    public BigDecimal[] getCellValue(SdoGeoRaster raster, int pLevel, JGeometry pGeometry, String pBandNoList) throws Exception {
        String s = ("declare\n" + "  gr sdo_georaster;\n") + SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, false);
        s += "   ?:=sdo_geor.getCellValue(gr,?,?,?);\n" + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";
        try (CallableStatement csmt = m_connection.prepareCall(s)) {
            csmt.registerOutParameter(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            csmt.setLong(2, pLevel);
            // pGeometry goes through JGeometry.storeJS, or is bound as a null MDSYS.SDO_GEOMETRY.
            if (pGeometry != null) csmt.setObject(3, JGeometry.storeJS(pGeometry, m_connection)); else csmt.setNull(3, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
            if (pBandNoList != null) csmt.setString(4, pBandNoList); else csmt.setNull(4, Types.VARCHAR);
            csmt.registerOutParameter(5, Types.VARCHAR);
            csmt.execute();
            // The error at 5 is thrown unless it is null or the text null.
            String err = csmt.getString(5);
            if (err != null && !err.equals("null")) {
                csmt.close();
                throw new Exception(err);
            }
            BigDecimal[] ret = null;
            // A NULL collection yields null.
            if (csmt.getArray(1) != null) ret = (BigDecimal[])csmt.getArray(1).getArray();
            csmt.close();
            return ret;
        }
    }

	/**
	 * A ground control point as passed to the deprecated georeference calls.
	 * A non-static inner class, so each instance needs an enclosing SdoGeorPKG instance.
	 * @deprecated
	 * Please use oracle.spatial.georaster.GCPGeoreference
	 */
	@Deprecated
	public class SdoGeorGCP
	{
		/**
		 * getGCPString writes this inside single quotes with any quote doubled. A null pointID is
		 * written as the quoted text null.
		 */
		public String pointID;
		/**
		 * A null description is written as an empty quoted literal. Otherwise it is quoted with
		 * quotes doubled.
		 */
		public String description;
		/**
		 * pointType, cellDimension, modelDimension and status are written as plain integers.
		 */
		public int pointType;
		public int cellDimension;
		/**
		 * Written as SDO_NUMBER_ARRAY of the values in Java double text. A null or empty array is
		 * written as null.
		 */
		public double[] cellCoordinates;
		public int modelDimension;
		/**
		 * Written as an SDO_NUMBER_ARRAY, or as null when the array is null or empty.
		 */
		public double[] modelCoordinates;
		/**
		 * Written like the coordinate arrays: SDO_NUMBER_ARRAY of the values, or null.
		 */
		public double[] accuracy;
		/**
		 * Written last inside each SDO_GEOR_GCP constructor.
		 */
		public int status;
	}

	/**
	 * A set of GCPs with the functional fitting method, as passed to the
	 * deprecated georeference call. A non-static inner class, like SdoGeorGCP. Nothing in this
	 * class keeps numberGCP equal to gcps.length.
	 * @deprecated
	 * Please use oracle.spatial.georaster.GCPGeoreference
	 */
	@Deprecated
	public class SdoGeorGCPRefType
	{
		/**
		 * In the SdoGeorGCPRefType overload of georeference this is the one field bound as a
		 * parameter; the others are written into the SQL text.
		 */
		public String FFMethodType;
		/**
		 * Written as an integer in the SDO_GEOR_GCPGEOREFTYPE constructor text.
		 */
		public int numberGCP;
		/**
		 * Written through getGCPString. A null or empty array becomes null in the SQL text.
		 */
		public SdoGeorGCP[] gcps;
		/**
		 * Written as SDO_NUMBER_ARRAY of its values. A null or empty array becomes null.
		 */
		public double[] solutionAccuracy;
	}

	/**
     * Georeference                                 <br>
     * Creates georeference information for a georeference raster object.
     * Uses an input set of GCPs (ground control points) to
     * generate the georeference information. 
	 * @deprecated
	 * Please use georeference(SdoGeoRaster, oracle.spatial.georaster.GCPGeoreference, Boolean, Integer, Integer, String)
	 */
	@Deprecated
	public BigDecimal[] georeference(SdoGeoRaster georRaster, String FFMethodType, int optimizeGCP, SdoGeorGCP[] GCPs, Boolean isCorner, Integer maxAcceptedRMS, Integer maxNumOfGCPs, String algorithmScore) throws Exception{
		// The GCPs are written into the statement text instead of being bound, so the marker count
		// stays fixed whatever the number of points.
		String gcpStr = getGCPString(GCPs);
		// A null isCorner counts as true. Only an explicit false sends the text false.
		String isCornerStr = "true";
		if (isCorner != null && !isCorner)
			isCornerStr = "false";
		// The GCP text sits between the second and third argument markers. Binds: 1 collection
		// result, 2 FFMethodType, 3 optimizeGCP, 4 isCorner text, 5 maxAcceptedRMS, 6
		// maxNumOfGCPs, 7 algorithmScore, 8 error. The raster is loaded with flags false,true and
		// written back.
		String stmtStr = "declare\n"+
			"  gr sdo_georaster;\n"+SdoGeorAggrPKG.getValidateProcStr()+"begin\n"+SdoGeorAggrPKG.getValidateStmtStr(m_connection,georRaster,"gr",false,true)+
			"   ?:=sdo_geor.georeference(gr,?,?,"+gcpStr+",?,?,?,?);\n"+
			SdoGeorAggrPKG.getUpdateStmtStr(m_connection,georRaster,"gr")+
			SdoGeorAggrPKG.getExceptionStmtStr()+"end;";
		try (CallableStatement callStmt = m_connection.prepareCall(stmtStr)) {
			// The result is registered with its collection type name so it returns as an Array.
			callStmt.registerOutParameter(1,oracle.jdbc.OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
			if (FFMethodType != null)
				callStmt.setString(2, FFMethodType);
			else
				callStmt.setNull(2,java.sql.Types.VARCHAR);
			// optimizeGCP is always bound. The nullable Integer and String parameters around it
			// become typed nulls when null.
			callStmt.setInt(3, optimizeGCP);
			callStmt.setString(4, isCornerStr);
			if (maxAcceptedRMS != null)
				callStmt.setInt(5, maxAcceptedRMS);
			else
				callStmt.setNull(5,java.sql.Types.INTEGER);
			if (maxNumOfGCPs != null)
				callStmt.setInt(6, maxNumOfGCPs);
			else
				callStmt.setNull(6,java.sql.Types.INTEGER);
			if (algorithmScore != null)
				callStmt.setString(7, algorithmScore);
			else
				callStmt.setNull(7,java.sql.Types.VARCHAR);
			// Index 8 is the error marker.
			callStmt.registerOutParameter(8, java.sql.Types.VARCHAR);
			callStmt.execute();
			// A value other than null or the text null is thrown before the result is read.
			String err = callStmt.getString(8);
			if (err != null && !err.equals("null")){
				callStmt.close();
				throw new Exception(err);
			}
			// A NULL collection gives null, otherwise the BigDecimal elements.
			BigDecimal[] refResults = null;
			if (callStmt.getArray(1)!= null)
			  	refResults = (java.math.BigDecimal[])callStmt.getArray(1).getArray();
			callStmt.close();
			return refResults;
		}
	}
	

    /**
     * Georeference                                 <br>
     * Creates georeference information for a georeference raster object.
     * Uses an input set of GCPs (ground control points) to
     * generate the georeference information. 
     */
	public BigDecimal[] georeference(SdoGeoRaster georRaster, GCPGeoreference inp, Boolean isCorner, Integer maxAcceptedRMS, Integer maxNumOfGCPs, String algorithmScore) throws Exception
	{
		// A null isCorner is sent as true. Only Boolean.FALSE sends false.
		String isCornerStr = "true";
		if (isCorner != null && !isCorner)
			isCornerStr = "false";
		// Binds: 1 collection result, 2 the GCP object, 3 isCorner, 4 maxAcceptedRMS, 5
		// maxNumOfGCPs, 6 algorithmScore, 7 error. The raster is loaded with flags false,true and
		// written back.
		String stmtStr = "declare\n"+
			"  gr sdo_georaster;\n"+SdoGeorAggrPKG.getValidateProcStr()+"begin\n"+SdoGeorAggrPKG.getValidateStmtStr(m_connection,georRaster,"gr",false,true)+
			"   ?:=sdo_geor.georeference(gr,?,?,?,?,?);\n"+
			SdoGeorAggrPKG.getUpdateStmtStr(m_connection,georRaster,"gr")+
			SdoGeorAggrPKG.getExceptionStmtStr()+"end;";
		try (CallableStatement callStmt = m_connection.prepareCall(stmtStr)) {
			callStmt.registerOutParameter(1,oracle.jdbc.OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
			// inp is converted by its toSTRUCT on m_connection. A null inp is bound as a null of
			// MDSYS.SDO_GEOR_GCPGEOREFTYPE.
			if (inp != null)
			    callStmt.setObject(2, inp.toSTRUCT(m_connection));
			else
			    callStmt.setNull(2, oracle.jdbc.OracleTypes.STRUCT, "MDSYS.SDO_GEOR_GCPGEOREFTYPE");
			callStmt.setString(3, isCornerStr);
			// maxAcceptedRMS and maxNumOfGCPs are unboxed when present and bound as INTEGER nulls
			// when absent.
			if (maxAcceptedRMS != null)
				callStmt.setInt(4, maxAcceptedRMS);
			else
				callStmt.setNull(4,java.sql.Types.INTEGER);
			if (maxNumOfGCPs != null)
				callStmt.setInt(5, maxNumOfGCPs);
			else
				callStmt.setNull(5,java.sql.Types.INTEGER);
			if (algorithmScore != null)
				callStmt.setString(6, algorithmScore);
			else
				callStmt.setNull(6,java.sql.Types.VARCHAR);
			callStmt.registerOutParameter(7, java.sql.Types.VARCHAR);
			callStmt.execute();
			// The error at 7 is thrown unless it is null or the text null.
			String err = callStmt.getString(7);
			if (err != null && !err.equals("null")){
				callStmt.close();
				throw new Exception(err);
			}
			// A NULL collection gives null, otherwise the BigDecimal elements.
			BigDecimal[] refResults = null;
			if (callStmt.getArray(1)!= null)
			  	refResults = (java.math.BigDecimal[])callStmt.getArray(1).getArray();
			callStmt.close();
			return refResults;
		}
	}
	
    /**
     * Georeference                                 <br>
     * Creates georeference information for a georeference raster object.
     * Uses an input set of GCPs (ground control points) to
     * generate the georeference information. 
	 * @deprecated
	 * Please use georeference(SdoGeoRaster, oracle.spatial.georaster.GCPGeoreference, Boolean, Integer, Integer, String)
	 */
	@Deprecated
	public BigDecimal[] georeference(SdoGeoRaster georRaster, SdoGeorGCPRefType GCPRef, Boolean isCorner, Integer maxAcceptedRMS, Integer maxNumOfGCPs, String algorithmScore) throws Exception
	{
		// A null GCPRef puts the text null in place of the whole argument, so no marker is added
		// for its method type.
		String gcpsArg = "null";
		if (GCPRef!=null)
		{
			// The constructor text starts with a marker for FFMethodType. With numberGCP 3, the
			// text starts SDO_GEOR_GCPGEOREFTYPE(?,3, followed by the GCP collection text.
			gcpsArg = "SDO_GEOR_GCPGEOREFTYPE(?,"+GCPRef.numberGCP+","+getGCPString(GCPRef.gcps)+",";
			String solAcc = "null";
			// solutionAccuracy {0.5, 1.25} gives SDO_NUMBER_ARRAY(0.5,1.25), and the whole
			// argument closes with that text and a final parenthesis. A null or empty array gives
			// null.
			if (GCPRef.solutionAccuracy != null && GCPRef.solutionAccuracy.length > 0){
				solAcc = "SDO_NUMBER_ARRAY(";
				for (int i=0;i<GCPRef.solutionAccuracy.length;i++){
					solAcc += GCPRef.solutionAccuracy[i];
					if (i<GCPRef.solutionAccuracy.length-1)
						solAcc += ",";
				}
				solAcc +=")";
			}
			gcpsArg += solAcc+")";
		}
		// A null isCorner counts as true.
		String isCornerStr = "true";
		if (isCorner != null && !isCorner)
			isCornerStr = "false";
		// The raster is loaded with flags false,true and written back. Four fixed markers follow
		// the GCP argument.
		String stmtStr = "declare\n"+
			"  gr sdo_georaster;\n"+SdoGeorAggrPKG.getValidateProcStr()+"begin\n"+SdoGeorAggrPKG.getValidateStmtStr(m_connection,georRaster,"gr",false,true)+
			"   ?:=sdo_geor.georeference(gr,"+gcpsArg+",?,?,?,?);\n"+
			SdoGeorAggrPKG.getUpdateStmtStr(m_connection,georRaster,"gr")+
			SdoGeorAggrPKG.getExceptionStmtStr()+"end;";
		try (CallableStatement callStmt = m_connection.prepareCall(stmtStr)) {
			callStmt.registerOutParameter(1,oracle.jdbc.OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
			// pos tracks where the fixed markers start. With GCPRef null they start at 2 and the
			// error lands at 6. With GCPRef present, FFMethodType takes 2, isCorner 3, and the
			// error lands at 7.
			int pos = 2;
			if (GCPRef != null) {
				if (GCPRef.FFMethodType != null)
					callStmt.setString(pos, GCPRef.FFMethodType);
				else
					callStmt.setNull(pos,java.sql.Types.VARCHAR);
				pos++;
			}
			// isCorner, maxAcceptedRMS, maxNumOfGCPs and algorithmScore take pos to pos+3 in that
			// order.
			callStmt.setString(pos, isCornerStr);
			if (maxAcceptedRMS != null)
				callStmt.setInt(pos+1, maxAcceptedRMS);
			else
				callStmt.setNull(pos+1,java.sql.Types.INTEGER);
			if (maxNumOfGCPs != null)
				callStmt.setInt(pos+2, maxNumOfGCPs);
			else
				callStmt.setNull(pos+2,java.sql.Types.INTEGER);
			if (algorithmScore != null)
				callStmt.setString(pos+3, algorithmScore);
			else
				callStmt.setNull(pos+3,java.sql.Types.VARCHAR);
			// The error marker is pos+4, the last marker in the block.
			callStmt.registerOutParameter(pos+4, java.sql.Types.VARCHAR);
			callStmt.execute();
			String err = callStmt.getString(pos+4);
			if (err != null && !err.equals("null")){
				callStmt.close();
				throw new Exception(err);
			}
			// A NULL collection gives null, otherwise BigDecimal elements.
			BigDecimal[] refResults = null;
			if (callStmt.getArray(1)!= null)
			  	refResults = (java.math.BigDecimal[])callStmt.getArray(1).getArray();
			callStmt.close();
			return refResults;
		}
	}
	
    /**
     * Georeference                                 <br>
     * Creates georeference information for a georeference raster object.
     */
	public BigDecimal[] georeference(SdoGeoRaster georRaster, String options, Integer srid, Integer maxAcceptedRMS, String algorithmScore) throws Exception{
		// Options-based georeference. The raster is loaded with flags false,true and written back.
		// Binds: 1 collection result, 2 options, 3 srid, 4 maxAcceptedRMS, 5 algorithmScore, 6
		// error.
		String stmtStr = "declare\n"+
		"  gr sdo_georaster;\n"+SdoGeorAggrPKG.getValidateProcStr()+"begin\n"+
		SdoGeorAggrPKG.getValidateStmtStr(m_connection,georRaster,"gr",false,true)+
		"   ?:=sdo_geor.georeference(gr,?,?,?,?);\n"+
		SdoGeorAggrPKG.getUpdateStmtStr(m_connection,georRaster,"gr")+
		SdoGeorAggrPKG.getExceptionStmtStr()+"end;";
		try (CallableStatement callStmt = m_connection.prepareCall(stmtStr)) {
			callStmt.registerOutParameter(1,oracle.jdbc.OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
			// Each nullable parameter becomes a typed null. srid and maxAcceptedRMS are unboxed
			// when present.
			if (options != null)
				callStmt.setString(2, options);
			else
				callStmt.setNull(2,java.sql.Types.VARCHAR);
			if (srid != null)
				callStmt.setInt(3, srid);
			else
				callStmt.setNull(3,java.sql.Types.INTEGER);
			if (maxAcceptedRMS != null)
				callStmt.setInt(4, maxAcceptedRMS);
			else
				callStmt.setNull(4,java.sql.Types.INTEGER);
			if (algorithmScore != null)
				callStmt.setString(5, algorithmScore);
			else
				callStmt.setNull(5,java.sql.Types.VARCHAR);
			callStmt.registerOutParameter(6, java.sql.Types.VARCHAR);
			callStmt.execute();
			// The error at 6 is thrown unless it is null or the text null.
			String err = callStmt.getString(6);
			if (err != null && !err.equals("null")){
				callStmt.close();
				throw new Exception(err);
			}
			// A NULL collection gives null, otherwise BigDecimal elements.
			BigDecimal[] refResults = null;
			if (callStmt.getArray(1)!= null)
			  	refResults = (java.math.BigDecimal[])callStmt.getArray(1).getArray();
			callStmt.close();
			return refResults;
		}
	}
	
    /**
     * Reproject                                          <br>
     * Reprojects a georaster to a given target SRID and stores the result
     * in the target georaster.
     */
	public void reproject(SdoGeoRaster srcGeoRaster, String algorithm, String transName, int newSRID, SdoGeoRaster dstRaster, double[] noData) throws Exception {
		 // Reprojects gr into gr1, loaded with flags false,true and written back. Binds: 1
		 // algorithm, 2 transName, 3 newSRID, 4 noData, 5 error.
		 String stmtStr = "declare\n"+
		 "  gr sdo_georaster;\n"+"  gr1 sdo_georaster;\n"+
		 SdoGeorAggrPKG.getValidateProcStr()+"begin\n"+
		 SdoGeorAggrPKG.getValidateStmtStr(m_connection,srcGeoRaster,"gr",false,false)+
		 SdoGeorAggrPKG.getValidateStmtStr(m_connection,dstRaster,"gr1",false,true)+
		 "   sdo_geor.reproject(gr,?,?,?,gr1,?);\n"+
		 SdoGeorAggrPKG.getUpdateStmtStr(m_connection,dstRaster,"gr1")+
		 SdoGeorAggrPKG.getExceptionStmtStr()+"end;";
		 try (java.sql.CallableStatement callStmt = m_connection.prepareCall(stmtStr)) {
			 // algorithm and transName are text, or VARCHAR nulls.
			 if (algorithm!=null)
				callStmt.setString(1, algorithm);
			 else
			 	callStmt.setNull(1,java.sql.Types.VARCHAR);
			 if (transName!=null)
				callStmt.setString(2, transName);
			 else
				callStmt.setNull(2,java.sql.Types.VARCHAR);
			 // newSRID is always bound at 3, before gr1 on the call line.
			 callStmt.setInt(3, newSRID);
			 // noData becomes an SDO_NUMBER_ARRAY, or a typed null.
			 if (noData!= null)
				callStmt.setArray(4,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",noData));
			 else
				callStmt.setNull(4,oracle.jdbc.OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
			 callStmt.registerOutParameter(5, java.sql.Types.VARCHAR);
			 callStmt.execute();
			 // The error at 5 is thrown unless it is null or the text null.
			 String err = callStmt.getString(5);
			 if (err != null && !err.equals("null")){
				 callStmt.close();
				 throw new Exception(err);
			 }
			 callStmt.close();
		 }
	}

	/**
	 * Reprojects a georaster, with a geometry bound as the fourth argument of
	 * sdo_geor.reproject, and stores the result in the target georaster.
	 */
	public void reproject(SdoGeoRaster srcGeoRaster, int newSRID, JGeometry basePoint, String algorithmScore, String transName, String noDataColors, int outStatus, SdoGeoRaster dstRaster, double[] noData) throws Exception
	{
		String sdoGeom = "MDSYS.SDO_GEOMETRY";
		// Binds: 1 newSRID, 2 basePoint geometry, 3 algorithmScore, 4 transName, 5 noDataColors, 6
		// outStatus, 7 noData, 8 error. gr1 is written back by the update statement.
		String stmtStr = "declare\n"+
		"  gr sdo_georaster;\n"+"  gr1 sdo_georaster;\n"+
		SdoGeorAggrPKG.getValidateProcStr()+"begin\n"+
		SdoGeorAggrPKG.getValidateStmtStr(m_connection,srcGeoRaster,"gr",false,false)+
		SdoGeorAggrPKG.getValidateStmtStr(m_connection,dstRaster,"gr1",false,true)+
		"   sdo_geor.reproject(gr,?,?,?,?,?,?,gr1,?);\n"+
		SdoGeorAggrPKG.getUpdateStmtStr(m_connection,dstRaster,"gr1")+
		SdoGeorAggrPKG.getExceptionStmtStr()+"end;";

		try (java.sql.CallableStatement callStmt = m_connection.prepareCall(stmtStr)) {
			// newSRID and outStatus (index 6) are always bound as ints.
			callStmt.setInt(1,newSRID);
			// basePoint goes through JGeometry.storeJS, or is bound as a null MDSYS.SDO_GEOMETRY.
			if (basePoint != null)
				callStmt.setObject(2,JGeometry.storeJS(basePoint,m_connection));
			else
				callStmt.setNull(2, java.sql.Types.STRUCT,sdoGeom);
			// The three text parameters become VARCHAR nulls when null.
			if (algorithmScore!=null)
				callStmt.setString(3, algorithmScore);
			else
				callStmt.setNull(3,java.sql.Types.VARCHAR);
			if (transName!=null)
				callStmt.setString(4, transName);
			else
				callStmt.setNull(4,java.sql.Types.VARCHAR);
			if (noDataColors!=null)
				callStmt.setString(5,noDataColors);
			else
				callStmt.setNull(5,java.sql.Types.VARCHAR);
			callStmt.setInt(6, outStatus);
			// noData at 7 is the only marker after gr1.
			if (noData!= null)
				callStmt.setArray(7,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",noData));
			else
				callStmt.setNull(7,oracle.jdbc.OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
			callStmt.registerOutParameter(8, java.sql.Types.VARCHAR);
			callStmt.execute();
			// The error at 8 is thrown unless it is null or the text null.
			String err = callStmt.getString(8);
			if (err != null && !err.equals("null")){
				callStmt.close();
				throw new Exception(err);
			}
			callStmt.close();
		}
		return;
	}

	/**
	 * Reprojects a georaster, with a number array bound as the fourth argument
	 * of sdo_geor.reproject, and stores the result in the target georaster.
	 */
	public void reproject(SdoGeoRaster srcGeoRaster, int newSRID, double[] coordinate, String algorithmScore, String transName, String noDataColors, int outStatus, SdoGeoRaster dstRaster, double[] noData) throws Exception
	{
		// Same block as the geometry form, but marker 2 carries a number array instead of a
		// geometry. All other indices match, and the error is at 8.
		String stmtStr = "declare\n"+
		"  gr sdo_georaster;\n"+"  gr1 sdo_georaster;\n"+
		SdoGeorAggrPKG.getValidateProcStr()+"begin\n"+
		SdoGeorAggrPKG.getValidateStmtStr(m_connection,srcGeoRaster,"gr",false,false)+
		SdoGeorAggrPKG.getValidateStmtStr(m_connection,dstRaster,"gr1",false,true)+
		"   sdo_geor.reproject(gr,?,?,?,?,?,?,gr1,?);\n"+
		SdoGeorAggrPKG.getUpdateStmtStr(m_connection,dstRaster,"gr1")+
		SdoGeorAggrPKG.getExceptionStmtStr()+"end;";

		try (java.sql.CallableStatement callStmt = m_connection.prepareCall(stmtStr)) {
			callStmt.setInt(1,newSRID);
			// The coordinate values become an SDO_NUMBER_ARRAY, or a typed null.
			if (coordinate!=null)
				callStmt.setArray(2,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",coordinate));
			else
				callStmt.setNull(2,oracle.jdbc.OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
			if (algorithmScore!=null)
				callStmt.setString(3, algorithmScore);
			else
				callStmt.setNull(3,java.sql.Types.VARCHAR);
			if (transName!=null)
				callStmt.setString(4, transName);
			else
				callStmt.setNull(4,java.sql.Types.VARCHAR);
			if (noDataColors!=null)
				callStmt.setString(5,noDataColors);
			else
				callStmt.setNull(5,java.sql.Types.VARCHAR);
			callStmt.setInt(6, outStatus);
			if (noData!= null)
				callStmt.setArray(7,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",noData));
			else
				callStmt.setNull(7,oracle.jdbc.OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
			callStmt.registerOutParameter(8, java.sql.Types.VARCHAR);
			callStmt.execute();
			// The error at 8 is thrown unless it is null or the text null.
			String err = callStmt.getString(8);
			if (err != null && !err.equals("null")){
				callStmt.close();
				throw new Exception(err);
			}
			callStmt.close();
		}
		return;
	}

	/**
	 * Reprojects a georaster into a temporary BLOB, returned in blobs[0];
	 * the output geometry is returned in outMBR[0] and the four output window
	 * values are copied into outBounds, each when it is given.
	 */
	public void reproject(SdoGeoRaster srcGeoRaster, int newSRID, JGeometry basePoint, String algorithmScore, String transName, String noDataColors, int outStatus, Blob[] blobs, JGeometry[] outMBR, double[] outBounds, double[] cutline) throws Exception
	{
		String sdoGeom = "MDSYS.SDO_GEOMETRY";
		// The output goes into the temporary BLOB lb, created with cache true, instead of into a
		// stored raster, so no update statement is generated. PL/SQL identifiers ignore case, so
		// owin on the call line and oWin in the assignments are the same variable.
		String stmtStr = "declare\n"+
		"  gr sdo_georaster;\n"+
		"  lb blob;\n"+
		"  oWin sdo_number_array;\n"+
		SdoGeorAggrPKG.getValidateProcStr()+"begin\n"+
		SdoGeorAggrPKG.getValidateStmtStr(m_connection,srcGeoRaster,"gr",false,false)+
		"dbms_lob.createtemporary(lb,true);\n"+
		"   sdo_geor.reproject(gr,?,?,?,?,?,?,lb,?,owin,?);\n"+
		"?:=lb;\n?:=oWin(1);\n?:=oWin(2);\n?:=oWin(3);\n?:=oWin(4);\n"+
		SdoGeorAggrPKG.getExceptionStmtStr()+"end;";

		try (java.sql.CallableStatement callStmt = m_connection.prepareCall(stmtStr)) {
			// Binds: 1 newSRID, 2 basePoint, 3 algorithmScore, 4 transName, 5 noDataColors, 6
			// outStatus, 7 the output geometry, 8 cutline, 9 the BLOB, 10 to 13 the four oWin
			// values, 14 error.
			callStmt.setInt(1,newSRID);
			if (basePoint != null)
				callStmt.setObject(2,JGeometry.storeJS(basePoint,m_connection));
			else
				callStmt.setNull(2, java.sql.Types.STRUCT,sdoGeom);
			if (algorithmScore!=null)
				callStmt.setString(3, algorithmScore);
			else
				callStmt.setNull(3,java.sql.Types.VARCHAR);
			if (transName!=null)
				callStmt.setString(4, transName);
			else
				callStmt.setNull(4,java.sql.Types.VARCHAR);
			if (noDataColors!=null)
				callStmt.setString(5,noDataColors);
			else
				callStmt.setNull(5,java.sql.Types.VARCHAR);
			callStmt.setInt(6, outStatus);
			// Marker 7 sits between lb and owin on the call line and is registered as an output
			// geometry.
			callStmt.registerOutParameter(7,oracle.jdbc.OracleTypes.STRUCT,sdoGeom);
			// cutline fills marker 8, the last procedure argument, or is bound as a typed null.
			if (cutline != null)
				callStmt.setArray(8,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",cutline));
			else
				callStmt.setNull(8,oracle.jdbc.OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

			// Marker 9 is the ?:=lb assignment.
			callStmt.registerOutParameter(9, java.sql.Types.BLOB);
			// Markers 10 to 13 receive oWin(1) through oWin(4).
			callStmt.registerOutParameter(10, java.sql.Types.NUMERIC);
			callStmt.registerOutParameter(11, java.sql.Types.NUMERIC);
			callStmt.registerOutParameter(12, java.sql.Types.NUMERIC);
			callStmt.registerOutParameter(13, java.sql.Types.NUMERIC);
			callStmt.registerOutParameter(14, java.sql.Types.VARCHAR);
			callStmt.execute();
			// The error at 14 is checked before any caller array is written.
			String err = callStmt.getString(14);
			if (err != null && !err.equals("null")){
				callStmt.close();
				throw new Exception(err);
			}
			// outMBR is optional. When given, element 0 receives the geometry converted back by
			// loadJS.
			if (outMBR != null)
				outMBR[0] = (JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(callStmt.getObject(7))));
			// blobs must be non-null with at least one element, because element 0 is always
			// written.
			blobs[0] = callStmt.getBlob(9);
			// outBounds is optional. When given it needs four elements, each read with getLong.
			if (outBounds != null){
				outBounds[0] = (callStmt.getLong(10));
				outBounds[1] = (callStmt.getLong(11));
				outBounds[2] = (callStmt.getLong(12));
				outBounds[3] = (callStmt.getLong(13));
			}
			callStmt.close();
		}
		return;
	}

	/**
	 * Reprojects a georaster into a temporary BLOB and returns it;
	 * the output geometry is returned in outMBR[0] and the four output window
	 * values are copied into outBounds, each when it is given.
	 */
	public Blob reproject(SdoGeoRaster srcGeoRaster, int newSRID, double[] basePoint, String algorithmScore, String transName, String noDataColors, int outStatus, JGeometry[] outMBR, double[] outBounds, double[] cutline) throws Exception
	{
		// Same layout as the Blob[] form, but basePoint is a number array at index 2 and the BLOB
		// is returned instead of being stored in a caller array.
		String sdoGeom = "MDSYS.SDO_GEOMETRY";
		// The output goes into the temporary BLOB lb, and oWin's first four elements are copied to
		// markers 10 to 13.
		String stmtStr = "declare\n"+
		"  gr sdo_georaster;\n"+
		"  lb blob;\n"+
		"  oWin sdo_number_array;\n"+
		SdoGeorAggrPKG.getValidateProcStr()+"begin\n"+
		SdoGeorAggrPKG.getValidateStmtStr(m_connection,srcGeoRaster,"gr",false,false)+
		"dbms_lob.createtemporary(lb,true);\n"+
		"   sdo_geor.reproject(gr,?,?,?,?,?,?,lb,?,owin,?);\n"+
		"?:=lb;\n?:=oWin(1);\n?:=oWin(2);\n?:=oWin(3);\n?:=oWin(4);\n"+
		SdoGeorAggrPKG.getExceptionStmtStr()+"end;";

		try (java.sql.CallableStatement callStmt = m_connection.prepareCall(stmtStr)) {
			callStmt.setInt(1,newSRID);
			// basePoint becomes an SDO_NUMBER_ARRAY, or a typed null.
			if (basePoint != null)
				callStmt.setArray(2,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",basePoint));
			else
				callStmt.setNull(2,oracle.jdbc.OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
			if (algorithmScore!=null)
				callStmt.setString(3, algorithmScore);
			else
				callStmt.setNull(3,java.sql.Types.VARCHAR);
			if (transName!=null)
				callStmt.setString(4, transName);
			else
				callStmt.setNull(4,java.sql.Types.VARCHAR);
			if (noDataColors!=null)
				callStmt.setString(5,noDataColors);
			else
				callStmt.setNull(5,java.sql.Types.VARCHAR);
			callStmt.setInt(6, outStatus);
			// Marker 7 is an output geometry and marker 8 the cutline input.
			callStmt.registerOutParameter(7,oracle.jdbc.OracleTypes.STRUCT,sdoGeom);
			if (cutline != null)
				callStmt.setArray(8,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",cutline));
			else
				callStmt.setNull(8,oracle.jdbc.OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
			callStmt.registerOutParameter(9, java.sql.Types.BLOB);
			callStmt.registerOutParameter(10, java.sql.Types.NUMERIC);
			callStmt.registerOutParameter(11, java.sql.Types.NUMERIC);
			callStmt.registerOutParameter(12, java.sql.Types.NUMERIC);
			callStmt.registerOutParameter(13, java.sql.Types.NUMERIC);
			callStmt.registerOutParameter(14, java.sql.Types.VARCHAR);
			callStmt.execute();
			// The error at 14 is checked before outMBR or outBounds is written.
			String err = callStmt.getString(14);
			if (err != null && !err.equals("null")){
				callStmt.close();
				throw new Exception(err);
			}
			if (outMBR != null)
				outMBR[0] = (JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(callStmt.getObject(7))));
			// The BLOB locator comes from marker 9 and is returned to the caller.
			Blob outBlob = callStmt.getBlob(9);
			// outBounds, when given, needs four elements for oWin(1) through oWin(4).
			if (outBounds != null){
				outBounds[0] = (callStmt.getLong(10));
				outBounds[1] = (callStmt.getLong(11));
				outBounds[2] = (callStmt.getLong(12));
				outBounds[3] = (callStmt.getLong(13));
			}
			callStmt.close();
			return outBlob;
		}
	}


    /**
     * DecompressJP2                                          <br>
     * DecompressJP2 to decompress an image inside a georaster, and return the decompressed image
     * in the target georaster.
     */
	public void decompressJP2(SdoGeoRaster srcGeoRaster, Integer radiometricResolution, double[] numRows_PixelValues_NumCols, String relaxedChecking, String hwStatus, SdoGeoRaster outRaster) throws Exception {
		 // Decompresses gr into gr1, loaded with flags false,true and written back. Binds: 1
		 // radiometricResolution, 2 the number array, 3 relaxedChecking, 4 hwStatus, 5 error.
		 String stmtStr = "declare\n"+
		 "  gr sdo_georaster;\n"+"  gr1 sdo_georaster;\n"+
		 SdoGeorAggrPKG.getValidateProcStr()+"begin\n"+
		 SdoGeorAggrPKG.getValidateStmtStr(m_connection,srcGeoRaster,"gr",false,false)+
		 SdoGeorAggrPKG.getValidateStmtStr(m_connection,outRaster,"gr1",false,true)+
		 "   sdo_geor.decompressJP2(gr,?,?,?,?,gr1);\n"+
		 SdoGeorAggrPKG.getUpdateStmtStr(m_connection,outRaster,"gr1")+
		 SdoGeorAggrPKG.getExceptionStmtStr()+"end;";
		 try (CallableStatement callStmt = m_connection.prepareCall(stmtStr)) {
			 // A null radiometricResolution is bound as an INTEGER null.
			 if (radiometricResolution != null)
			    callStmt.setInt(1,radiometricResolution);
			 else
	            callStmt.setNull(1,java.sql.Types.INTEGER);
			 // The double[] becomes an SDO_NUMBER_ARRAY, or a typed null.
			 if (numRows_PixelValues_NumCols!= null)
				callStmt.setArray(2,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",numRows_PixelValues_NumCols));
			 else
				callStmt.setNull(2,oracle.jdbc.OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
			 // relaxedChecking and hwStatus are text, or VARCHAR nulls.
			 if (relaxedChecking!=null)
				callStmt.setString(3, relaxedChecking);
			 else
			 	callStmt.setNull(3,java.sql.Types.VARCHAR);
			 if (hwStatus!=null)
				callStmt.setString(4, hwStatus);
			 else
			 	callStmt.setNull(4,java.sql.Types.VARCHAR);
			 callStmt.registerOutParameter(5, java.sql.Types.VARCHAR);
			 callStmt.execute();
			 // The error at 5 is thrown unless it is null or the text null.
			 String err = callStmt.getString(5);
			 if (err != null && !err.equals("null")){
				 callStmt.close();
				 throw new Exception(err);
			 }
			 callStmt.close();
		 }
	}
  
  /**
   * Second decompressJP2 form, with the four markers before gr1 carrying decompressRatio, bbox,
   * resize and arrayPackingHint, and the error at 5. gr1 is written back after the call.
   */
  public void decompressJP2 (SdoGeoRaster geoRaster,
                             Integer        decompressRatio,
                             JGeometry      bbox,
                             String         resize,
                             String         arrayPackingHint,
                             SdoGeoRaster   decomGeoRaster) throws Exception
  {
    final String compressHint = "";
    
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
      // Prepared inside the try so the finally block closes the statement on every path after this
      // point.
      cStmt = m_connection.prepareCall(sStmt);
      // A null decompressRatio is bound as an INTEGER null.
      if (decompressRatio != null)
      {
        cStmt.setInt(1, decompressRatio);
      }
      else
      {
        cStmt.setNull(1, OracleTypes.INTEGER);
      }
      // bbox goes through JGeometry.storeJS, or is bound as a null MDSYS.SDO_GEOMETRY.
      if (bbox != null)
      {
        cStmt.setObject(2, JGeometry.storeJS(bbox, m_connection));
      }
      else
      {
        cStmt.setNull(2, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
      }
      // resize and arrayPackingHint are text, or VARCHAR nulls.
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
      cStmt.registerOutParameter(5, OracleTypes.VARCHAR);
      cStmt.execute();
      // check it parameter values are ok
      String retStr = cStmt.getString(5);
      // A value other than null or the text null is thrown.
      if ((retStr != null) && (!(retStr.equals("null"))))
      {
        cStmt.close();
        throw new Exception(retStr);
      }
      
      cStmt.close();
    }
    finally
    {
      // Closes after both success and failure. It is skipped if prepareCall threw.
      if (cStmt != null)
        cStmt.close();
    }
  }

  /**
   * Compresses gr into gr1, loaded with flags false,true and written back. Binds: 1
   * arrayPackingHint, 2 error.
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
        // arrayPackingHint is the only input, bound as text or a VARCHAR null.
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
      // The error at 2 is thrown unless it is null or the text null.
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
   * Computes a mean over a polygon on a raster loaded read-only. Binds: 1 DOUBLE result, 2
   * polygon, 3 band, 4 the flag text, 5 error.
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
      cStmt.registerOutParameter(1, OracleTypes.DOUBLE);
      // polygon goes through JGeometry.storeJS, or is bound as a null MDSYS.SDO_GEOMETRY.
      if (polygon != null)
      {
        cStmt.setObject(2, JGeometry.storeJS(polygon, m_connection));
      }
      else
      {
        cStmt.setNull(2, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
      }
      // A null band is bound as an INTEGER null.
      if (band != null)
      {
        cStmt.setInt(3, band);
      }
      else
      {
        cStmt.setNull(3, OracleTypes.INTEGER);
      }
      // The flag is sent as lower-case true or false.
      if (srcBandAvailOnly)
        cStmt.setString(4, "true");
      else
        cStmt.setString(4, "false");
      cStmt.registerOutParameter(5, OracleTypes.VARCHAR);
      cStmt.execute();
      // check it parameter values are ok
      String retStr = cStmt.getString(5);
      // The error at 5 is checked before the mean is read.
      if ((retStr != null) && (!(retStr.equals("null"))))
      {
        cStmt.close();
        throw new Exception(retStr);
      }
      // A SQL NULL mean reads as 0 through getDouble.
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
   * Warps gr into gr1, loaded with flags false,true and written back. Binds: 1 band, 2
   * destination, 3 resampledWindow, 4 geoTransformMatrix, 5 resize, 6 interpolation, 7
   * transformOption, 8 tieStrategy, 9 arrayWarpGCPs, 10 parallel hint, 11 error.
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
    // parallelDegree 4 gives parallel=4 at index 10. A degree of 1 or less gives SQL NULL.
    if (parallelDegree > 1)
      parallel = "parallel=" + parallelDegree;
    final String compressHint = "";
    
    // Eight markers come before gr1 and two after it, so arrayWarpGCPs is 9 although it sits after
    // warpedGeoRaster among the Java parameters.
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
      // A null band is bound as a DECIMAL null.
      if (band != null)
      {
        cStmt.setInt(1, band);
      }
      else
      {
        cStmt.setNull(1, OracleTypes.DECIMAL);
      }
      // destination is converted by its toSTRUCT on m_connection, or bound as a null
      // MDSYS.SDO_GEOR_SRS.
      if (destination != null)
      {
        cStmt.setObject(2, destination.toSTRUCT(m_connection));
      }
      else
      {
        cStmt.setNull(2, OracleTypes.STRUCT, "MDSYS.SDO_GEOR_SRS");
      }
      // resampledWindow goes through JGeometry.storeJS, or is bound as a typed geometry null.
      if (resampledWindow != null)
      {
        cStmt.setObject(3, JGeometry.storeJS(resampledWindow, m_connection));
      }
      else
      {
        cStmt.setNull(3, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
      }
      // geoTransformMatrix becomes an SDO_NUMBER_ARRAY, or a typed null.
      if (geoTransformMatrix != null)
      {
        cStmt.setArray(4, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", geoTransformMatrix));
      }
      else
      {
        cStmt.setNull(4, OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
      }
      // resize, interpolation, transformOption and tieStrategy are text, or VARCHAR nulls.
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
      // arrayWarpGCPs fills marker 9, the first after gr1.
      if (arrayWarpGCPs != null)
      {
        cStmt.setArray(9, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", arrayWarpGCPs));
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
      // The error at 11 is thrown unless it is null or the text null.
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
   * Warps into a temporary BLOB. Binds: 1 band, 2 target, 3 bbox, 4 warpGCPs, 5 ffMethod, 6
   * resamplingParam, 7 order, 8 tieStrategy, 9 output geometry, 10 residualImageTransform, 11 the
   * BLOB, 12 to 15 the oWin values, 16 error.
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
    // lb is created as a cached temporary BLOB before the raster is loaded, and no update
    // statement is generated. The oWin elements are copied to four separate markers.
    String sStmt =
        "declare\n"
      + "  gr sdo_georaster;\n"  
      + "  lb blob;\n"  
      + "  oWin sdo_number_array;\n"
      + SdoGeorAggrPKG.getValidateProcStr()
      + "begin\n"   
      + "  dbms_lob.createtemporary(lb,true);\n"  
      + SdoGeorAggrPKG.getValidateStmtStr(m_connection, geoRaster, "gr", false, false)
      + "  sdo_geor.warp(gr, ?, ?, ?, ?, ?, ?, ?, ?, lb, ?, oWin, ?);\n"  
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
      // A null band is bound as a DECIMAL null.
      if (band != null)  
      {  
        cStmt.setInt(1, band);  
      }  
      else  
      {  
        cStmt.setNull(1, OracleTypes.DECIMAL);  
      }  
      // target is converted by toSTRUCT, or bound as a null MDSYS.SDO_GEOR_SRS.
      if (target != null)  
      {  
        cStmt.setObject(2, target.toSTRUCT(m_connection));
      }
      else
      {
        cStmt.setNull(2, OracleTypes.STRUCT, "MDSYS.SDO_GEOR_SRS");
      }
      // bbox goes through JGeometry.storeJS, or is bound as a typed geometry null.
      if (bbox != null)
      {
        cStmt.setObject(3, JGeometry.storeJS(bbox, m_connection));
      }
      else
      {
        cStmt.setNull(3, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
      }
      // warpGCPs becomes an SDO_NUMBER_ARRAY, or a typed null.
      if (warpGCPs != null)
      {
        cStmt.setArray(4, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", warpGCPs));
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
      // Marker 9 sits between lb and oWin on the call line and is registered as an output
      // geometry.
      cStmt.registerOutParameter(9, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
      // residualImageTransform fills marker 10, the last procedure argument.
      if (residualImageTransform != null)
      {
        cStmt.setArray(10, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", residualImageTransform));
      }
      else
      {
        cStmt.setNull(10, OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
      }
       
      // Marker 11 is ? := lb, and markers 12 to 15 are oWin(1) through oWin(4).
      cStmt.registerOutParameter(11, OracleTypes.BLOB);
      cStmt.registerOutParameter(12, OracleTypes.NUMBER);
      cStmt.registerOutParameter(13, OracleTypes.NUMBER);
      cStmt.registerOutParameter(14, OracleTypes.NUMBER);
      cStmt.registerOutParameter(15, OracleTypes.NUMBER);
      cStmt.registerOutParameter(16, OracleTypes.VARCHAR);
       
      cStmt.execute();  
      // check it parameter values are ok  
      String retStr = cStmt.getString(16);  
      if ((retStr != null) && (!(retStr.equals("null"))))  
      {  
        cStmt.close(); 
        throw new Exception(retStr);  
      }  
      // batchOut and memoryOut must be non-null with at least one element. Element 0 of each is
      // always written.
      batchOut[0] = 
        JGeometry.loadJS(
          JGeoRaster.getOracleSTRUCTJS(cStmt.getObject(9)));
      memoryOut[0] = cStmt.getBlob(11);
      // upperLeftCoordinates is optional. When given it needs four elements.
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
   * Builds a bitmap pyramid. gr is the source (flags false,false), gr0 the auxiliary raster and
   * gr1 the target (both false,true). Only gr1 is written back by an update statement. Binds: 1
   * mask, 2 BgValues, 3 parallel hint, 4 error.
   */
  public void generateBitmapPyramid( SdoGeoRaster sourceGeoRaster,
                                     SdoGeoRaster auxGeoRaster,
                                     SdoGeoRaster targetGeoRaster,
                                     String mask,
                                     double[] BgValues,
                                     int parallelDegree) throws Exception 
  {
    String parallel = null;
    // parallelDegree 2 sends parallel=2 at index 3. A degree of 1 or less sends SQL NULL.
    if (parallelDegree > 1)
      parallel = "parallel=" + parallelDegree;
    final String compressHint = "";
    // The three raster variables precede all markers on the call line, so the inputs are indices 1
    // to 3.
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
      // mask is text, or a VARCHAR null.
      if (mask != null)
      {
        cStmt.setString(1, mask);
      }
      else
      {
        cStmt.setNull(1, OracleTypes.VARCHAR);
      }
      // BgValues becomes an SDO_NUMBER_ARRAY, or a typed null.
      if (BgValues != null)
      {
        cStmt.setArray(2, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", BgValues));       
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
   * Applies an affine transform from gr1 (source, read-only) to gr2 (target, false,true, written
   * back). Binds: 1 parameterA, 2 parameterB, 3 parameterC, 4 parameterK, 5 backgroundValues, 6
   * sampleLineFactor, 7 interpolationMode, 8 coloredMaskRGB, 9 parallel hint, 10 error.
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
    String parallel = null;
    // parallelDegree 3 gives parallel=3 at index 9. A degree of 1 or less gives SQL NULL.
    if (parallelDegree > 1)
      parallel = "parallel=" + parallelDegree;    
    // Seven markers precede gr2 and two follow it, so coloredMaskRGB is 8 although it is a later
    // Java parameter than targetGeoRaster.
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
        // Each double[] parameter becomes an SDO_NUMBER_ARRAY, or a typed null.
        if (parameterA != null)
        {
          cStmt.setArray(1, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", parameterA));       
        }
        else
        {
          cStmt.setNull(1, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
        }
        if (parameterB != null)
        {
          cStmt.setArray(2, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", parameterB));       
        }
        else
        {
          cStmt.setNull(2, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
        }
        if (parameterC != null)
        {
          cStmt.setArray(3, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", parameterC));
        }
        else
        {
          cStmt.setNull(3, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
        }
        // A null parameterK is bound as a BINARY_DOUBLE null. Otherwise it is unboxed.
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
          cStmt.setArray(5, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", backgroundValues));
        }
        else
        {
          cStmt.setNull(5, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
        }
        // A null sampleLineFactor is bound as an INTEGER null.
        if (sampleLineFactor != null)
          cStmt.setInt(6, sampleLineFactor);
        else
        {
          cStmt.setNull(6, OracleTypes.INTEGER);
        }
        // interpolationMode is text, or a VARCHAR null.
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
          cStmt.setArray(8, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", coloredMaskRGB));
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
   * Affine transform into a temporary BLOB. Binds 1 to 7 as in the stored-output form, 8 output
   * geometry, 9 residualImageTransform, 10 the BLOB, 11 to 14 the oWin values, 15 error.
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
    // lb is created as a cached temporary BLOB. No target raster is loaded and no update statement
    // is generated.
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
          cStmt.setArray(1, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", parameterA));
        }
        else
        {
          cStmt.setNull(1, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
        }
        if (parameterB != null)
        {
          cStmt.setArray(2, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", parameterB));
        }
        else
        {
          cStmt.setNull(2, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
        }
        if (parameterC != null)
        {
          cStmt.setArray(3,  m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", parameterC));
        }
        else
        {
          cStmt.setNull(3,  OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
        }
        // A null parameterK is bound as a BINARY_DOUBLE null.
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
          cStmt.setArray(5, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", backgroundValues));
        }
        else
        {
          cStmt.setNull(5, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
        }
        // A null sampleLineFactor is bound as an INTEGER null.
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
        // Marker 8 sits between lb and oWin on the call line and is registered as an output
        // geometry.
        cStmt.registerOutParameter(8, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
        // residualImageTransform fills marker 9, the last procedure argument.
        if (residualImageTransform != null)
        {
          cStmt.setArray(9, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", residualImageTransform));
        }
        else
        {
          cStmt.setNull(9, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
        }
        
        
        // Marker 10 is ? := lb, and markers 11 to 14 are oWin(1) through oWin(4).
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
        // batchOut and memoryOut must each have at least one element. upperLeftCoordinates is
        // optional and needs four when given.
        batchOut[0]= JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(cStmt.getObject(8)));
        memoryOut[0] = cStmt.getBlob(10);
        if (upperLeftCoordinates != null)
        {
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

  /**
   * Writes GCPs as a nested constructor call for the deprecated georeference overloads. The result
   * is placed straight into the statement text, not bound.
   */
  @Deprecated
  @SuppressWarnings("unused")
  private String getGCPString (SdoGeorGCP[] gcps)
  {
    // A null or empty array gives the text null.
    String stmtStr = "null";
    if (gcps != null && gcps.length > 0)
    {
      stmtStr = "SDO_GEOR_GCP_COLLECTION(";
      // One SDO_GEOR_GCP(...) per point, separated by commas. A null element of gcps throws
      // NullPointerException when its fields are read.
      for (int i=0; i<gcps.length; i++)
      {
        stmtStr += "SDO_GEOR_GCP(";
        // single quotes are doubled so the values stay inside their SQL literals
        stmtStr += "'" + (gcps[i].pointID == null ? "null" : gcps[i].pointID.replace("'", "''")) + "',";
        stmtStr += "'" + (gcps[i].description == null ? "" : gcps[i].description.replace("'", "''")) + "',";
        // One point with pointID P1, no description, pointType 1, cellDimension 2, cellCoordinates
        // {10.0, 20.0}, modelDimension 2, null modelCoordinates and accuracy, and status 0 gives
        // SDO_GEOR_GCP('P1','',1,2,SDO_NUMBER_ARRAY(10.0,20.0),2,null,null,0).
        stmtStr += gcps[i].pointType + ",";
        stmtStr += gcps[i].cellDimension + ",";
        // Coordinates are written with Java double text, so 10 is written as 10.0. A null or empty
        // array is written as null.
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
        // The comma after each array or null keeps the argument order fixed whether or not a value
        // is present.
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
        // status closes the point's constructor.
        stmtStr += gcps[i].status + ")"; 
        // A comma is added only between points, never after the last one.
        if (i < gcps.length - 1)
          stmtStr += ",";
      }
      // Closes the collection constructor that opened at the first point.
      stmtStr += ")";
    }
    return stmtStr;
  }
}
