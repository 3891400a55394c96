package oracle.spatial.georaster.sql;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;

import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.util.GeorUtil;
import java.sql.Types;
import oracle.jdbc.OracleTypes;

/**
 * SQL/PLSQL oracle.spatial.georaster.sql.SdoGeorRaPKG 
 * <p>
 * Thin wrapper over the sdo_geor_ra database package (including the rasterMathOp procedure
 * overloads). Each method builds a one-off anonymous PL/SQL block run over m_connection, binds its
 * arguments by the position of the '?' marks in its block, so any edit to a block's text must
 * renumber every later index, runs it, and reads the error text from the last OUT placeholder: a
 * returned error text is rethrown as a plain Exception. The result goes either into a target
 * georaster or into a blob plus a geometry and a window, which the block reads back where the
 * overload returns them.
 */
public class SdoGeorRaPKG 
{
    /**
     * Every PL/SQL block in this class runs on this unwrapped OracleConnection, which also creates
     * the typed ARRAY binds. Every method calls prepareCall and createARRAY and builds its arrays
     * and geometries on it, so it has to be an open, non-null connection before any call.
     */
    private OracleConnection m_connection;

    private static final String QUERY1 = "select count(*) from all_sdo_geor_sysdata where raster_id=? and rdt_table_name=?";
    private static final String QUERY2 = "select owner,table_name, column_name from all_sdo_geor_sysdata where raster_id=? and rdt_table_name=?";
    private static final String ERROR1 = "RDT is invalid.";
    private static final String ERROR2 = "Can not find a GeoRaster object with specified rdt and rid.";
    private static final String ERROR3 = "Multiple GeoRaster objects associated with specified rdt and rid.";

    /** 
     * Constructs a SdoGeorRaPKG object using a Connection object.
     * 
     * @param conn Connection 
     */
    public SdoGeorRaPKG(Connection conn)
    {
        // Any failure to get an OracleConnection, checked or not, is rethrown as
        // IllegalArgumentException with the cause kept.
        try
        {
            m_connection = GeorUtil.getOracleConnection(conn);
        }
        catch(Exception e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Replaces the connection used by later calls. If unwrapping fails, the assignment is skipped
     * and the previous connection stays in place.
     */
    public void setConnection(Connection conn)
    {
        try
        {
            m_connection = GeorUtil.getOracleConnection(conn);
        }
        catch(Exception e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns the OracleConnection from GeorUtil, which need not be the same object that was
     * passed in.
     */
    public Connection getConnection()
    {
        return m_connection;
    }

    /**
     * Classifies the input raster into the output raster by range arrays. Bind indexes count the
     * '?' placeholders in the block text, not the Java parameters. Reordering the text or the
     * binds silently swaps arguments.
     */
    public void classify(SdoGeoRaster inputGeoRaster, String window, double[] ranges,
        double[] values, String image_band, SdoGeoRaster outputGeoRaster, 
        boolean noData, double noDataValue, int parallelHint) throws Exception
    {
        String strParallel = null;
        // Only hints above 1 are sent, e.g. 4 gives "parallel=4". A hint of 0, 1 or a negative
        // number binds NULL.
        if (parallelHint > 1)
            strParallel = "parallel=" + parallelHint; 

        String sbSubRoutine, sbBody;
        sbSubRoutine = "";
        // Placeholders 1 and 2 are the array assignments before the call. 3 to 7 are inside the
        // classify call. 8 is the first placeholder after the call and is read back as the error
        // text.
        sbBody = "declare\n  gr sdo_georaster;\n  gr1 sdo_georaster;\n  rangeArray SDO_NUMBER_ARRAY;\n  valueArray SDO_NUMBER_ARRAY;\n" +
            SdoGeorAggrPKG.getValidateProcStr() +
            "begin\n" + 
            SdoGeorAggrPKG.getValidateStmtStr(m_connection, inputGeoRaster, "gr", false, false) +
            SdoGeorAggrPKG.getValidateStmtStr(m_connection, outputGeoRaster, "gr1", false, true) +
            "   rangeArray:=?;\n   valueArray:=?;\n   sdo_geor_ra.classify(gr,?,rangeArray,valueArray,?,gr1,?,?,?);\n" +
            SdoGeorAggrPKG.getUpdateStmtStr(m_connection, outputGeoRaster, "gr1") + 
            SdoGeorAggrPKG.getExceptionStmtStr() +
            "end;";

        String sql = sbSubRoutine + sbBody;
        try (CallableStatement cstmt = m_connection.prepareCall(sql))
        {
            // A null Java array binds a typed SQL NULL. The ARRAY type name is required for
            // setNull to accept it.
            if (ranges != null)
                cstmt.setArray(1, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", ranges));
            else
                cstmt.setNull(1, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

            if (values != null)
                cstmt.setArray(2, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", values));
            else
                cstmt.setNull(2, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

            if (window != null)
                cstmt.setString(3, window);
            else
                cstmt.setNull(3, java.sql.Types.VARCHAR);

            if (image_band != null)
                cstmt.setString(4, image_band);
            else
                cstmt.setNull(4, java.sql.Types.VARCHAR);

            // Mixed case "True"/"False" is sent here. The overloads that return a BLOB send upper
            // case instead.
            if (noData)
                cstmt.setString(5, "True");
            else
                cstmt.setString(5, "False");

            // Bound even when noData is false, because the call always takes this argument.
            cstmt.setDouble(6, noDataValue);

            // Parallel hint
            if (strParallel != null)
                cstmt.setString(7, strParallel);
            else
                cstmt.setNull(7, java.sql.Types.VARCHAR);

            // The block reports failure through this string instead of raising, so execute() can
            // return normally after an error.
            cstmt.registerOutParameter(8, java.sql.Types.VARCHAR);
            cstmt.execute();
            String sError = cstmt.getString(8);

            // Both SQL NULL and the literal text "null" mean success.
            if (sError == null || sError.equals("null"))
                cstmt.close();
            else
            {
                // Closed before throwing. try-with-resources closes it again, and JDBC makes a
                // second close a no-op.
                cstmt.close();
                throw new Exception(sError);
            }
        }
    }

    /**
     * Overload with a bounding block. As above, indexes follow placeholder order: 1 and 2 are the
     * assignments to rangeArray and valueArray, 3 and up are the call's own placeholders, and 9 is
     * the error text.
     */
    public void classify(SdoGeoRaster inputGeoRaster, double[] ranges, String window,
        double[] values, double[] boundingBlock, String image_band, SdoGeoRaster outputGeoRaster, 
        boolean noData, double noDataValue, int parallelHint) throws Exception
    {
        String strParallel = null;
        if (parallelHint > 1)
            strParallel = "parallel=" + parallelHint; 

        String sbSubRoutine, sbBody;
        sbSubRoutine = "";
        sbBody = "declare\n  gr sdo_georaster;\n  gr1 sdo_georaster;\n  rangeArray SDO_NUMBER_ARRAY;\n  valueArray SDO_NUMBER_ARRAY;\n" +
            SdoGeorAggrPKG.getValidateProcStr() +
            "begin\n" + 
            SdoGeorAggrPKG.getValidateStmtStr(m_connection, inputGeoRaster, "gr", false, false) +
            SdoGeorAggrPKG.getValidateStmtStr(m_connection, outputGeoRaster, "gr1", false, true) +
            "   rangeArray:=?;\n   valueArray:=?;\n   sdo_geor_ra.classify(gr,?,?,rangeArray,valueArray,?,gr1,?,?,?);\n" +
            SdoGeorAggrPKG.getUpdateStmtStr(m_connection, outputGeoRaster, "gr1") + 
            SdoGeorAggrPKG.getExceptionStmtStr() +
            "end;";

        String sql = sbSubRoutine + sbBody;
        try (CallableStatement cstmt = m_connection.prepareCall(sql))
        {
            if (values != null)
                cstmt.setArray(1, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", values));
            else
                cstmt.setNull(1, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

            if (boundingBlock != null)
                cstmt.setArray(2, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", boundingBlock));
            else
                cstmt.setNull(2, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

            if (ranges != null)
                cstmt.setArray(3, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", ranges));
            else
                cstmt.setNull(3, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

            if (window != null)
                cstmt.setString(4, window);
            else
                cstmt.setNull(4, java.sql.Types.VARCHAR);

            if (image_band != null)
                cstmt.setString(5, image_band);
            else
                cstmt.setNull(5, java.sql.Types.VARCHAR);

            if (noData)
                cstmt.setString(6, "True");
            else
                cstmt.setString(6, "False");

            cstmt.setDouble(7, noDataValue);

            // Parallel hint
            if (strParallel != null)
                cstmt.setString(8, strParallel);
            else
                cstmt.setNull(8, java.sql.Types.VARCHAR);

            cstmt.registerOutParameter(9, java.sql.Types.VARCHAR);
            cstmt.execute();
            String sError = cstmt.getString(9);

            if (sError == null || sError.equals("null"))
                cstmt.close();
            else
            {
                cstmt.close();
                throw new Exception(sError);
            }
        }
    }

    /**
     * Double-based form of the long[] overload. If ranges is non-null it needs at least four
     * elements, and only the first four are used.
     */
    @Deprecated
    public void classify(SdoGeoRaster inputGeoRaster, double[] ranges, String window,
        double[] values, double[] boundingBlock, String image_band, Blob[] objBlob, 
        JGeometry[] objJGeom, double[] pixelCountLong, boolean noData, double noDataValue) throws Exception
    {
        long[] lRanges = null;
        if (ranges != null)
        {
            // The cast truncates toward zero, e.g. 10.9 becomes 10 and -1.5 becomes -1.
            lRanges = new long[4];
            lRanges[0] = (long)ranges[0];
            lRanges[1] = (long)ranges[1];
            lRanges[2] = (long)ranges[2];
            lRanges[3] = (long)ranges[3];
        }    
        // A fresh array is always passed, so counts are fetched even when the caller passes null.
        // They are copied back only on success, since an error throws before the copy.
        long[] lPixelCount = new long[4];
        classify(inputGeoRaster, lRanges, window, values, boundingBlock, image_band, objBlob, objJGeom, lPixelCount, noData, noDataValue);
        if (pixelCountLong != null)
        {
            pixelCountLong[0] = (double)lPixelCount[0];
            pixelCountLong[1] = (double)lPixelCount[1];
            pixelCountLong[2] = (double)lPixelCount[2];
            pixelCountLong[3] = (double)lPixelCount[3];
        }
    }

    /**
     * Classifies into a temporary BLOB instead of a stored raster. objBlob and objJGeom must be
     * non-null with at least one slot, and pixelCountLong, if given, at least four. Otherwise the
     * call fails only after the PL/SQL has run.
     */
    public void classify(SdoGeoRaster inputGeoRaster, long[] ranges, String window,
        double[] values, double[] boundingBlock, String image_band, Blob[] objBlob, 
        JGeometry[] objJGeom, long[] pixelCountLong, boolean noData, double noDataValue) throws Exception
    {
        String sbSubRoutine, sbBody;
        sbSubRoutine = "";
        // The BLOB is created as a cached temporary LOB. Its default duration is the session, so
        // the returned Blob stays valid until it is freed or the session ends.
        sbBody = "declare\n  gr sdo_georaster;\n  lb  blob;\n  oWin sdo_number_array;\n  rangeArray SDO_NUMBER_ARRAY;\n  valueArray SDO_NUMBER_ARRAY;\n" +
            SdoGeorAggrPKG.getValidateProcStr() +
            "begin\n" + 
            SdoGeorAggrPKG.getValidateStmtStr(m_connection, inputGeoRaster, "gr", false, false) +
            "   dbms_lob.createtemporary(lb, true);\n   rangeArray:=?;\n   valueArray:=?;\n" +
            "   sdo_geor_ra.classify(gr,?,?,rangeArray,valueArray,?,lb,?,owin,?,?);\n   ?:=lb;\n" +
            "   ?:=oWin(1);\n   ?:=oWin(2);\n   ?:=oWin(3);\n   ?:=oWin(4);\n" +
            SdoGeorAggrPKG.getExceptionStmtStr() +
            "end;";

        String sql = sbSubRoutine + sbBody;
        try (CallableStatement cstmt = m_connection.prepareCall(sql))
        {
            if (values != null)
                cstmt.setArray(1, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", values));
            else
                cstmt.setNull(1, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

            if (boundingBlock != null)
                cstmt.setArray(2, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", boundingBlock));
            else
                cstmt.setNull(2, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

            if (ranges != null)
                cstmt.setArray(3, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", ranges));
            else
                cstmt.setNull(3, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

            if (window != null)
                cstmt.setString(4, window);
            else
                cstmt.setNull(4, java.sql.Types.VARCHAR);

            if (image_band != null)
                cstmt.setString(5, image_band);
            else
                cstmt.setNull(5, java.sql.Types.VARCHAR);

            // String.valueOf(boolean).toUpperCase() yields "TRUE" or "FALSE".
            cstmt.setString(7, String.valueOf(noData).toUpperCase());
            cstmt.setDouble(8, noDataValue);

            // Placeholder 6 sits after lb in the call and returns an SDO_GEOMETRY, so it is an out
            // parameter rather than an input.
            cstmt.registerOutParameter(6, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
            cstmt.registerOutParameter(9, java.sql.Types.BLOB);
            // Indexes 10 to 13 receive oWin(1) to oWin(4), the four values copied into
            // pixelCountLong.
            cstmt.registerOutParameter(10, java.sql.Types.NUMERIC);
            cstmt.registerOutParameter(11, java.sql.Types.NUMERIC);
            cstmt.registerOutParameter(12, java.sql.Types.NUMERIC);
            cstmt.registerOutParameter(13, java.sql.Types.NUMERIC);
            cstmt.registerOutParameter(14, java.sql.Types.VARCHAR);

            cstmt.execute();
            String sError = cstmt.getString(14);

            if (sError == null || sError.equals("null"))
            {
                // Out values are read only on success. On error the caller's arrays are left
                // untouched.
                objBlob[0] = cstmt.getBlob(9);
                objJGeom[0] = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(cstmt.getObject(6)));
                if (pixelCountLong != null)
                {
                    pixelCountLong[0] = cstmt.getLong(10);
                    pixelCountLong[1] = cstmt.getLong(11);
                    pixelCountLong[2] = cstmt.getLong(12);
                    pixelCountLong[3] = cstmt.getLong(13);
                }
                cstmt.close();
            }
            else
            {
                cstmt.close();
                throw new Exception(sError);
            }
        }
    }

    /**
     * Variant that also takes a geometry. Placeholder 3 is the geometry, and 8 is intersectOnly,
     * bound as given with no case change.
     */
    public void classify(SdoGeoRaster inputGeoRaster, JGeometry jGeom, String window,
        double[] ranges, double[] values, String image_band, SdoGeoRaster outputGeoRaster,
        boolean noData, double noDataValue, String intersectOnly, int parallelHint) throws Exception
    {
        String strParallel = null;
        if (parallelHint > 1)
            strParallel = "parallel=" + parallelHint; 

        String sbSubRoutine, sbBody;
        sbSubRoutine = "";
        sbBody = "declare\n  gr sdo_georaster;\n  gr1 sdo_georaster;\n  rangeArray SDO_NUMBER_ARRAY;\n  valueArray SDO_NUMBER_ARRAY;\n" +
            SdoGeorAggrPKG.getValidateProcStr() +
            "begin\n" + 
            SdoGeorAggrPKG.getValidateStmtStr(m_connection, inputGeoRaster, "gr", false, false) +
            SdoGeorAggrPKG.getValidateStmtStr(m_connection, outputGeoRaster, "gr1", false, true) +
            "   rangeArray:=?;\n   valueArray:=?;\n   sdo_geor_ra.classify(gr,?,?,rangeArray,valueArray,?,gr1,?,?,?,?);\n" +
            SdoGeorAggrPKG.getUpdateStmtStr(m_connection, outputGeoRaster, "gr1") + 
            SdoGeorAggrPKG.getExceptionStmtStr() +
            "end;";

        String sql = sbSubRoutine + sbBody;
        try (CallableStatement cstmt = m_connection.prepareCall(sql))
        {
            if (ranges != null)
                cstmt.setArray(1, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", ranges));
            else
                cstmt.setNull(1, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

            if (values != null)
                cstmt.setArray(2, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", values));
            else
                cstmt.setNull(2, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

            // The geometry is converted to a database STRUCT on this connection. Null binds a
            // typed SDO_GEOMETRY NULL.
            if (jGeom != null)
                cstmt.setObject(3, JGeometry.storeJS(jGeom, m_connection));
            else
                cstmt.setNull(3, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

            if (window != null)
                cstmt.setString(4, window);
            else
                cstmt.setNull(4, java.sql.Types.VARCHAR);

            if (image_band != null)
                cstmt.setString(5, image_band);
            else
                cstmt.setNull(5, java.sql.Types.VARCHAR);

            if (noData)
                cstmt.setString(6, "True");
            else
                cstmt.setString(6, "False");

            cstmt.setDouble(7, noDataValue);

            // Passed through as the caller's text. The boolean overload instead sends "TRUE" or
            // "FALSE".
            if (intersectOnly != null)
                cstmt.setString(8, intersectOnly);
            else
                cstmt.setNull(8, java.sql.Types.VARCHAR);

            // Parallel hint
            if (strParallel != null)
                cstmt.setString(9, strParallel);
            else
                cstmt.setNull(9, java.sql.Types.VARCHAR);

            cstmt.registerOutParameter(10, java.sql.Types.VARCHAR);
            cstmt.execute();
            String sError = cstmt.getString(10);

            if (sError == null || sError.equals("null"))
                cstmt.close();
            else
            {
                cstmt.close();
                throw new Exception(sError);
            }
        }
    }

    /**
     * Deprecated string and double form of the boolean overload below.
     */
    @Deprecated
    public void classify(SdoGeoRaster inputGeoRaster, JGeometry jGeom, String window,
        double[] ranges, double[] values, String image_band, Blob[] objBlob, 
        JGeometry[] objJGeom, double[] pixelCountLong, boolean noData, double noDataValue,
        String intersectOnly) throws Exception {
        long[] lPixelCount = new long[4];
        // parseBoolean yields true only for "true" in any case. "yes", "1" and null all become
        // false.
        classify(inputGeoRaster, jGeom, window, ranges, values, image_band, objBlob, objJGeom, lPixelCount, noData, noDataValue, Boolean.parseBoolean(intersectOnly));
        if (pixelCountLong != null)
        {
            pixelCountLong[0] = (double)lPixelCount[0];
            pixelCountLong[1] = (double)lPixelCount[1];
            pixelCountLong[2] = (double)lPixelCount[2];
            pixelCountLong[3] = (double)lPixelCount[3];
        }
    }

    /**
     * Same as the long[] BLOB overload with an extra intersectOnly argument. Every out index
     * shifts by one, so the BLOB is at 10, the counts at 11 to 14 and the error at 15.
     */
    public void classify(SdoGeoRaster inputGeoRaster, JGeometry jGeom, String window,
        double[] ranges, double[] values, String image_band, Blob[] objBlob, JGeometry[] objJGeom,
        long[] pixelCountLong, boolean noData, double noDataValue, boolean intersectOnly) throws Exception
    {
        String sbSubRoutine, sbBody;
        sbSubRoutine = "";
        sbBody = "declare\n  gr sdo_georaster;\n  lb  blob;\n  oWin sdo_number_array;\n  rangeArray SDO_NUMBER_ARRAY;\n  valueArray SDO_NUMBER_ARRAY;\n" +
            SdoGeorAggrPKG.getValidateProcStr() +
            "begin\n" + 
            SdoGeorAggrPKG.getValidateStmtStr(m_connection, inputGeoRaster, "gr", false, false) +
            "   dbms_lob.createtemporary(lb, true);\n   rangeArray:=?;\n   valueArray:=?;\n" +
            "   sdo_geor_ra.classify(gr,?,?,rangeArray,valueArray,?,lb,?,owin,?,?,?);\n   ?:=lb;\n" +
            "   ?:=oWin(1);\n   ?:=oWin(2);\n   ?:=oWin(3);\n   ?:=oWin(4);\n" +
            SdoGeorAggrPKG.getExceptionStmtStr() +
            "end;";

        String sql = sbSubRoutine + sbBody;
        try (CallableStatement cstmt = m_connection.prepareCall(sql))
        {
            if (ranges != null)
                cstmt.setArray(1, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", ranges));
            else
                cstmt.setNull(1, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

            if (values != null)
                cstmt.setArray(2, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", values));
            else
                cstmt.setNull(2, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

            if (jGeom != null)
                cstmt.setObject(3, JGeometry.storeJS(jGeom, m_connection));
            else
                cstmt.setNull(3, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

            if (window != null)
                cstmt.setString(4, window);
            else
                cstmt.setNull(4, java.sql.Types.VARCHAR);

            if (image_band != null)
                cstmt.setString(5, image_band);
            else
                cstmt.setNull(5, java.sql.Types.VARCHAR);

            cstmt.setString(7, String.valueOf(noData).toUpperCase());
            cstmt.setDouble(8, noDataValue);
            // Sent as "TRUE" or "FALSE" at placeholder 9, just before the '?:=lb' assignment.
            cstmt.setString(9, String.valueOf(intersectOnly).toUpperCase());

            cstmt.registerOutParameter(6, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
            cstmt.registerOutParameter(10, java.sql.Types.BLOB);
            cstmt.registerOutParameter(11, java.sql.Types.NUMERIC);
            cstmt.registerOutParameter(12, java.sql.Types.NUMERIC);
            cstmt.registerOutParameter(13, java.sql.Types.NUMERIC);
            cstmt.registerOutParameter(14, java.sql.Types.NUMERIC);
            cstmt.registerOutParameter(15, java.sql.Types.VARCHAR);

            cstmt.execute();
            String sError = cstmt.getString(15);

            if (sError == null || sError.equals("null"))
            {
                objBlob[0] = cstmt.getBlob(10);
                objJGeom[0] = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(cstmt.getObject(6)));
                if (pixelCountLong != null)
                {
                    pixelCountLong[0] = cstmt.getLong(11);
                    pixelCountLong[1] = cstmt.getLong(12);
                    pixelCountLong[2] = cstmt.getLong(13);
                    pixelCountLong[3] = cstmt.getLong(14);
                }
                cstmt.close();
            }
            else
            {
                cstmt.close();
                throw new Exception(sError);
            }
        }
    }

	/**
	 * Classifies using several source rasters, collected into a PL/SQL array. The output raster
	 * and bind order match the first overload.
	 */
	public void classify(SdoGeoRaster[] classifyGeoRaster, String window, 
        double[] ranges, double[] values, String image_band, SdoGeoRaster outputGeoRaster, 
        boolean noData, double noDataValue, int parallelHint) throws Exception
    {
        String strParallel = null;
        if (parallelHint > 1)
            strParallel = "parallel=" + parallelHint; 

        String sbSubRoutine, sbBody;
        sbSubRoutine = "";
        // The collection is constructed empty before the input fragment uses it, because an
        // uninitialized PL/SQL collection is atomically null and cannot be extended. "gr" is
        // passed as the fragment's per-element variable.
        sbBody = "declare\n  gr sdo_georaster;\n  gr1 sdo_georaster;\n  rangeArray SDO_NUMBER_ARRAY;\n  valueArray SDO_NUMBER_ARRAY;\n  georArray sdo_georaster_array;\n" +
            SdoGeorAggrPKG.getValidateProcStr() +
            "begin\n" + 
            "   georArray:=sdo_georaster_array();\n" +
            SdoGeorAggrPKG.getValidateStmtStr(m_connection, classifyGeoRaster, "georArray", "gr") +
            SdoGeorAggrPKG.getValidateStmtStr(m_connection, outputGeoRaster, "gr1", false, true) +
            "   rangeArray:=?;\n   valueArray:=?;\n   sdo_geor_ra.classify(georArray,?,rangeArray,valueArray,?,gr1,?,?,?);\n" +
            SdoGeorAggrPKG.getUpdateStmtStr(m_connection, outputGeoRaster, "gr1") + 
            SdoGeorAggrPKG.getExceptionStmtStr() +
            "end;";

        String sql = sbSubRoutine + sbBody;
        try (CallableStatement cstmt = m_connection.prepareCall(sql))
        {
            if (ranges != null)
                cstmt.setArray(1, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", ranges));
            else
                cstmt.setNull(1, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

            if (values != null)
                cstmt.setArray(2, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", values));
            else
                cstmt.setNull(2, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

            if (window != null)
                cstmt.setString(3, window);
            else
                cstmt.setNull(3, java.sql.Types.VARCHAR);

            if (image_band != null)
                cstmt.setString(4, image_band);
            else
                cstmt.setNull(4, java.sql.Types.VARCHAR);

            if (noData)
                cstmt.setString(5, "True");
            else
                cstmt.setString(5, "False");

            cstmt.setDouble(6, noDataValue);

            // Parallel hint
            if (strParallel != null)
                cstmt.setString(7, strParallel);
            else
                cstmt.setNull(7, java.sql.Types.VARCHAR);

            cstmt.registerOutParameter(8, java.sql.Types.VARCHAR);
            cstmt.execute();
            String sError = cstmt.getString(8);

            if (sError == null || sError.equals("null"))
                cstmt.close();
            else
            {
                cstmt.close();
                throw new Exception(sError);
            }
        }
    }
    
    public static final int OPERATOR_ABSOLUTE      = 0;
    public static final int OPERATOR_ADD           = 1;
    public static final int OPERATOR_ADDCONST      = 2;
    public static final int OPERATOR_DIVIDE        = 3;
    public static final int OPERATOR_DIVIDECONST   = 4;
    public static final int OPERATOR_EXP           = 5;
    public static final int OPERATOR_INVERT        = 6;
    public static final int OPERATOR_LOG           = 7;
    public static final int OPERATOR_MULTIPLY      = 8;
    public static final int OPERATOR_MULTIPLYCONST = 9;
    public static final int OPERATOR_SUBTRACT      = 10;
    public static final int OPERATOR_SUBTRACTCONST = 11;

	
	
/**
 * Classifies the given GeoRaster objects with sdo_geor_ra.classify and stores the
 * result in the output GeoRaster.
 *
 * @param grs input GeoRaster objects
 * @param bands band numbers, bound as an SDO_NUMBER_ARRAY
 * @param bandOrder band order string
 * @param ranges range array
 * @param values value array
 * @param method classification method
 * @param output GeoRaster receiving the result
 * @param bool passed as "True" or "False"
 * @param nodata nodata value
 * @param parallel degree of parallelism; only values above 1 are passed on
 * @throws Exception with the database error message if the call fails
 */
public void classify(SdoGeoRaster[] grs, double[] bands, String bandOrder, double[] ranges, double[] values
		, String method, SdoGeoRaster output, boolean bool, double nodata, int parallel) throws Exception
{
    String deg = null;
    // Only a degree above 1 is sent, as "parallel=N": 4 gives "parallel=4". A value of 1, 0 or a
    // negative binds NULL at index 8.
    if (parallel>1) deg = "parallel="+parallel;
    
    String runSql="";
    String comSql =
    "declare\n" +
    "  gr sdo_georaster;\n" +
    "  gr1 sdo_georaster;\n" +
    "  rangeArray SDO_NUMBER_ARRAY;\n" +
    "  valueArray SDO_NUMBER_ARRAY;\n" +
    "  georArray sdo_georaster_array;\n" + 
       SdoGeorAggrPKG.getValidateProcStr()+
    "begin\n"+
    "   georArray:=sdo_georaster_array();\n" + 
       SdoGeorAggrPKG.getValidateStmtStr(m_connection,grs,"georArray","gr")+
       SdoGeorAggrPKG.getValidateStmtStr(m_connection,output,"gr1",false,true)+
    "   rangeArray:=?;\n"+
    "   valueArray:=?;\n"+
    "   sdo_geor_ra.classify(georArray,?,?,rangeArray,valueArray,?,gr1,?,?,?);\n" +
        SdoGeorAggrPKG.getUpdateStmtStr(m_connection,output,"gr1")+
        SdoGeorAggrPKG.getExceptionStmtStr() +
    "end;";
    runSql = comSql;
    try (CallableStatement call = m_connection.prepareCall(runSql))
    {
	    // Indices follow the order of the ? marks in the block text. 1 and 2 fill rangeArray and
	    // valueArray. 3 to 8 are the classify arguments in call order. 9, the next mark after the
	    // call, is the error-message out value. A mark added to any helper string placed earlier
	    // would shift every index.
	    if (ranges!=null)
	    {
	    	// A null array is bound as a typed NULL; the driver needs the SDO_NUMBER_ARRAY type
	    	// name to bind a null user-defined collection.
	    	call.setArray(1,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", ranges));
	    }
	    else
	    {
	    	call.setNull(1,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
	    }
	    
	    if (values!=null)
	    {
	    	call.setArray(2,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", values));
	    }
	    else
	    {
	    	call.setNull(2,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
	    }
	    
	    if (bands!=null)
	    {
	    	call.setArray(3,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", bands));
	    }
	    else
	    {
	    	call.setNull(3,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
	    }    
	    
	    if (bandOrder!=null)
	    {
	    	call.setString(4,bandOrder);
	    }
	    else
	    {
	    	call.setNull(4,Types.VARCHAR);
	    }
	    
	    if (method!=null)
	    {
	    	call.setString(5,method);
	    }
	    else
	    {
	    	call.setNull(5,Types.VARCHAR);
	    }
	    
	    // The flag travels as the text "True" or "False", not as a SQL boolean.
	    if (bool)
	    	call.setString(6,"True");
	    else
	    	call.setString(6,"False");
	    
	    // nodata has no null form, so every call sends a number.
	    call.setDouble(7, nodata);
	    
	    if (deg!=null) call.setString(8, deg);
	    else call.setNull(8,Types.VARCHAR);
	    
	    call.registerOutParameter(9,Types.VARCHAR);
	    
	    call.execute();
	    
	    String errmsg=call.getString(9);
	    // Both SQL NULL and the literal text "null" count as success. Any other text is rethrown
	    // as the exception message.
	    if (errmsg!=null && !errmsg.equals("null"))
        {
	        // Closing before the throw does no harm: try-with-resources closes again, and closing
	        // a closed JDBC statement has no effect.
	        call.close();
	        throw new Exception(errmsg);
	    }
	    call.close();
    }
}

//output receives the result blob, geo the result geometry, hi the four window values
public void classify(SdoGeoRaster[] grs, double[] bands, String bandOrder, double[] ranges, double[] values
		, String method, Blob[] output, JGeometry[] geo, double[] hi, boolean bool, double nodata) throws Exception
{
    // Writes the classified raster into a BLOB instead of a GeoRaster object and returns the
    // result geometry and the four oWin values alongside it.
    String runSql="";
    // lb is made a temporary LOB before classify writes into it, and it comes back to the caller
    // through index 9.
    String comSql =
    "declare\n" +
    "  gr sdo_georaster;\n" +
    "  lb  blob;\n" +
    "  oWin sdo_number_array;\n" +
    "  rangeArray SDO_NUMBER_ARRAY;\n" +
    "  valueArray SDO_NUMBER_ARRAY;\n" +
    "  georArray sdo_georaster_array;\n" + 
       SdoGeorAggrPKG.getValidateProcStr()+
    "begin\n"+
    "   georArray:=sdo_georaster_array();\n" + 
       SdoGeorAggrPKG.getValidateStmtStr(m_connection,grs,"georArray","gr")+
    "   dbms_lob.createtemporary(lb, true);\n" +
    "   rangeArray:=?;\n"+
    "   valueArray:=?;\n"+
    "   sdo_geor_ra.classify(georArray,?,?,rangeArray,valueArray,?,lb,?,oWin,?,?);\n" +
    "   ?:=lb;\n" +
    "   ?:=oWin(1);\n"+
    "   ?:=oWin(2);\n"+
    "   ?:=oWin(3);\n"+
    "   ?:=oWin(4);\n"+
        SdoGeorAggrPKG.getExceptionStmtStr() +
    "end;";
    runSql = comSql;
    
    try (CallableStatement call = m_connection.prepareCall(runSql))
    {
	    // Index map for this block: 1 and 2 fill rangeArray and valueArray; 3 to 5 are bands, band
	    // order and method; 6 is the geometry out value; 7 and 8 are the flag and nodata; 9 is the
	    // result BLOB; 10 to 13 are oWin(1) to oWin(4); 14 is the error text.
	    if (ranges!=null)
	    {
	    	call.setArray(1,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", ranges));
	    }
	    else
	    {
	    	call.setNull(1,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
	    }
	    
	    if (values!=null)
	    {
	    	call.setArray(2,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", values));
	    }
	    else
	    {
	    	call.setNull(2,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
	    }
	    
	    if (bands!=null)
	    {
	    	call.setArray(3,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", bands));
	    }
	    else
	    {
	    	call.setNull(3,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
	    }    
	    
	    if (bandOrder!=null)
	    {
	    	call.setString(4,bandOrder);
	    }
	    else
	    {
	    	call.setNull(4,Types.VARCHAR);
	    }
	    
	    if (method!=null)
	    {
	    	call.setString(5,method);
	    }
	    else
	    {
	    	call.setNull(5,Types.VARCHAR);
	    }
	    
	    if (bool)
	    	call.setString(7,"True");
	    else
	    	call.setString(7,"False");
	    
	    call.setDouble(8, nodata);
	    
	    call.registerOutParameter(6, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
	    call.registerOutParameter(9, Types.BLOB);
	    call.registerOutParameter(10, Types.NUMERIC);
	    call.registerOutParameter(11, Types.NUMERIC);
	    call.registerOutParameter(12, Types.NUMERIC);
	    call.registerOutParameter(13, Types.NUMERIC);
	    call.registerOutParameter(14, Types.VARCHAR);//exception
	    call.execute();
	    
	    String errmsg=call.getString(14);
	    if (errmsg!=null && !errmsg.equals("null"))
	    {
	        call.close();
		    throw new Exception(errmsg);
	    }
	    // output and geo each need at least one slot; only index 0 is written. Nothing is written
	    // when an error message is thrown.
	    output[0] = call.getBlob(9);
	    geo[0] = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(call.getObject(6)));
	    // hi is optional, but when given it needs four slots. Each value is read with getLong, so
	    // a window bound arrives as a whole number, e.g. 12 is stored as 12.0.
	    if (hi!=null)
	    {
	    	hi[0] = call.getLong(10);
	    	hi[1] = call.getLong(11);
	    	hi[2] = call.getLong(12);
	    	hi[3] = call.getLong(13);
	    }
	    call.close();
    }
}


/**
 * Classifies within an optional clip region and stores the result in the output GeoRaster. It also
 * passes an algorithm string and the same parallel rule: only a degree above 1 is sent, as
 * "parallel=N".
 */
public void classify(SdoGeoRaster[] grs, JGeometry clip_region, String bandOrder, double[] bands, double[] ranges
		, String method, SdoGeoRaster output, boolean bool, double nodata, String algorithm, int parallel) throws Exception
{
    String deg = null;
    if (parallel>1)
    {
    	deg = "parallel="+parallel;
    }
    
    String runSql="";
    String comSql =
    "declare\n" +
    "  gr sdo_georaster;\n" +
    "  gr1 sdo_georaster;\n" +
    "  rangeArray SDO_NUMBER_ARRAY;\n" +
    "  valueArray SDO_NUMBER_ARRAY;\n" +
    "  georArray sdo_georaster_array;\n" + 
       SdoGeorAggrPKG.getValidateProcStr()+
    "begin\n"+
    "   georArray:=sdo_georaster_array();\n" + 
       SdoGeorAggrPKG.getValidateStmtStr(m_connection,grs,"georArray","gr")+
       SdoGeorAggrPKG.getValidateStmtStr(m_connection,output,"gr1",false,true)+
    "   rangeArray:=?;\n"+
    "   valueArray:=?;\n"+
    "   sdo_geor_ra.classify(georArray,?,?,rangeArray,valueArray,?,gr1,?,?,?,?);\n" +
        SdoGeorAggrPKG.getUpdateStmtStr(m_connection,output,"gr1")+
        SdoGeorAggrPKG.getExceptionStmtStr() +
    "end;";
    runSql = comSql;
    
    try (CallableStatement call = m_connection.prepareCall(runSql))
    {
	    if (bands!=null)
	    {
	    	call.setArray(1,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", bands));
	    }
	    else
	    {
	    	call.setNull(1,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
	    }
	    
	    if (ranges!=null)
	    {
	    	call.setArray(2,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", ranges));
	    }
	    else
	    {
	    	call.setNull(2,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
	    }
	    
	    // storeJS turns the JGeometry into a database SDO_GEOMETRY on this connection. A null
	    // region binds a typed NULL SDO_GEOMETRY instead.
	    if (clip_region!=null)
	    {
	    	call.setObject(3, JGeometry.storeJS(clip_region,m_connection));
	    }
	    else
	    {
	    	call.setNull(3,Types.STRUCT,"MDSYS.SDO_GEOMETRY");
	    }   
	    
	    if (bandOrder!=null)
	    {
	    	call.setString(4,bandOrder);
	    }
	    else
	    {
	    	call.setNull(4,Types.VARCHAR);
	    }
	    
	    if (method!=null)
	    {
	    	call.setString(5,method);
	    }
	    else
	    {
	    	call.setNull(5,Types.VARCHAR);
	    }
	    
	    if (bool)
	    	call.setString(6,"True");
	    else
	    	call.setString(6,"False");
	    
	    call.setDouble(7, nodata);
	    
	    if (algorithm!=null) call.setString(8, algorithm);
	    else call.setNull(8,Types.VARCHAR);
	    
	    if (deg!=null) call.setString(9, deg);
	    else call.setNull(9,Types.VARCHAR);
	    
	    // Index 10 is the error out value; nine in-binds come before it.
	    call.registerOutParameter(10,Types.VARCHAR);
	    
	    call.execute();
	    
	    String errmsg=call.getString(10);
	    if (errmsg!=null && !errmsg.equals("null"))
	    {	        
	        call.close();
		    throw new Exception(errmsg);
	    }
	    call.close();
    }
}

//output receives the result blob, geo the result geometry, hi the four window values
public void classify(SdoGeoRaster[] grs, JGeometry clip_region, String bandOrder, double[] bands, double[] ranges, String method
				, Blob[] output, JGeometry[] geo, double[] hi, boolean bool, double nodata, String algorithm) throws Exception
{
    // BLOB form of the clip-region classify: the result goes to output[0], the geometry to geo[0],
    // and the window to hi when hi is not null.
    String runSql="";
    String comSql =
    "declare\n" +
    "  gr sdo_georaster;\n" +
    "  lb  blob;\n" +
    "  oWin sdo_number_array;\n" +
    "  rangeArray SDO_NUMBER_ARRAY;\n" +
    "  valueArray SDO_NUMBER_ARRAY;\n" +
    "  georArray sdo_georaster_array;\n" + 
       SdoGeorAggrPKG.getValidateProcStr()+
    "begin\n"+
    "   georArray:=sdo_georaster_array();\n" + 
       SdoGeorAggrPKG.getValidateStmtStr(m_connection,grs,"georArray","gr")+
    "   dbms_lob.createtemporary(lb, true);\n" +
    "   rangeArray:=?;\n"+
    "   valueArray:=?;\n"+
    "   sdo_geor_ra.classify(georArray,?,?,rangeArray,valueArray,?,lb,?,oWin,?,?,?);\n" +
    "   ?:=lb;\n" +
    "   ?:=oWin(1);\n"+
    "   ?:=oWin(2);\n"+
    "   ?:=oWin(3);\n"+
    "   ?:=oWin(4);\n"+
        SdoGeorAggrPKG.getExceptionStmtStr() +
    "end;";
    runSql = comSql;
    
    try (CallableStatement call = m_connection.prepareCall(runSql))
    {
	    // Index map for this block: 6 is the geometry out value, 7 to 9 are the flag, nodata and
	    // algorithm, 10 is the BLOB, 11 to 14 are the four window values, and 15 is the error
	    // text.
	    if (bands!=null)
	    {
	    	call.setArray(1,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", bands));
	    }
	    else
	    {
	    	call.setNull(1,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
	    }
	    
	    if (ranges!=null)
	    {
	    	call.setArray(2,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", ranges));
	    }
	    else
	    {
	    	call.setNull(2,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
	    }
	    
	    if (clip_region!=null)
	    {
	    	call.setObject(3, JGeometry.storeJS(clip_region,m_connection) );
	    }
	    else
	    {
	    	call.setNull(3,Types.STRUCT,"MDSYS.SDO_GEOMETRY");
	    }
	    
	    if (bandOrder!=null)
	    {
	    	call.setString(4,bandOrder);
	    }
	    else
	    {
	    	call.setNull(4,Types.VARCHAR);
	    }
	    
	    if (method!=null)
	    {
	    	call.setString(5,method);
	    }
	    else
	    {
	    	call.setNull(5,Types.VARCHAR);
	    }
	    
	    if (bool)
	    	call.setString(7,"True");
	    else
	    	call.setString(7,"False");
	    
	    call.setDouble(8, nodata);
	    
	    if (algorithm!=null) call.setString(9, algorithm);
	    else call.setNull(9,Types.VARCHAR);
	    
	    call.registerOutParameter(6, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
	    call.registerOutParameter(10, Types.BLOB);
	    call.registerOutParameter(11, Types.NUMERIC);
	    call.registerOutParameter(12, Types.NUMERIC);
	    call.registerOutParameter(13, Types.NUMERIC);
	    call.registerOutParameter(14, Types.NUMERIC);
	    call.registerOutParameter(15, Types.VARCHAR);
	    
	    call.execute();
	    
	    String errmsg=call.getString(15);
	    if (errmsg!=null && !errmsg.equals("null"))
	    {
		    call.close();
		    throw new Exception(errmsg);
	    }
	    // As in the other BLOB form, output and geo need at least one slot, and hi needs four when
	    // given.
	    output[0] = call.getBlob(10);
	    geo[0] = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(call.getObject(6)));
	    
	    if (hi!=null)
	    {
	    	hi[0] = call.getLong(11);
	    	hi[1] = call.getLong(12);
	    	hi[2] = call.getLong(13);
	    	hi[3] = call.getLong(14);
	    }
	    call.close();
    }
}


/**
 * Cursor form of classify: the block opens a sys_refcursor from a bound query text and passes the
 * cursor in place of a GeoRaster array. The result is written to the output GeoRaster.
 */
public void classify(String bandOrder, String method, double[] ranges, double[] values
		, String ideximg, SdoGeoRaster output, boolean bool, double nodata, int parallel) throws Exception
{
    String deg = null;
    if (parallel>1) deg = "parallel="+parallel;

    String runSql="";
    String comSql =
    "declare\n" +
    "  gr1 sdo_georaster;\n" +
    "  rangeArray SDO_NUMBER_ARRAY;\n" +
    "  valueArray SDO_NUMBER_ARRAY;\n" +
    "  mycursor   sys_refcursor;\n" +
       SdoGeorAggrPKG.getValidateProcStr()+
    "begin\n"+
    "   rangeArray:=?;\n"+
    "   valueArray:=?;\n"+
    "   OPEN mycursor FOR ?;\n" +
       SdoGeorAggrPKG.getValidateStmtStr(m_connection,output,"gr1",false,true)+
    "   sdo_geor_ra.classify(mycursor,?,rangeArray,valueArray,?,gr1,?,?,?);\n" +
        SdoGeorAggrPKG.getUpdateStmtStr(m_connection,output,"gr1")+
        SdoGeorAggrPKG.getExceptionStmtStr() +
    "end;";
    runSql = comSql;
    
    try (CallableStatement call = m_connection.prepareCall(runSql))
    {
	    if (ranges!=null)
	    {
	    	call.setArray(1,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", ranges));
	    }
	    else
	    {
	    	call.setNull(1,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
	    }
	    
	    if (values!=null)
	    {
	    	call.setArray(2,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", values));
	    }
	    else
	    {
	    	call.setNull(2,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
	    }
	    
	    if (bandOrder!=null)
	    {
	    	call.setString(3,bandOrder);
	    }
	    else
	    {
	    	call.setNull(3,Types.VARCHAR);
	    }
	    
	    if (method!=null)
	    {
	    	call.setString(4,method);
	    }
	    else
	    {
	    	call.setNull(4,Types.VARCHAR);
	    }
	    
	    if (ideximg!=null)
	    {
	    	call.setString(5,ideximg);
	    }
	    else
	    {
	    	call.setNull(5,Types.VARCHAR);
	    }
	    
	    if (bool)
	    	call.setString(6,"True");
	    else
	    	call.setString(6,"False");
	    
	    call.setDouble(7, nodata);
	    
	    if (deg!=null) call.setString(8, deg);
	    else call.setNull(8,Types.VARCHAR);
	    
	    call.registerOutParameter(9,Types.VARCHAR);
	    
	    call.execute();
	    
	    String errmsg=call.getString(9);
	    if (errmsg!=null && !errmsg.equals("null"))
	    {
	        call.close();
	        throw new Exception(errmsg);
	    }
	    call.close();
    }
}



/**
 * Cursor form of classify that also binds a band number array. Because of that extra bind, the
 * remaining in-binds shift by one compared with the form above, and the error out value moves to
 * index 10.
 */
public void classify(String bandOrder, double[] bands, String method, double[] ranges, double[] values
		, String ideximg, SdoGeoRaster output, boolean bool, double nodata, int parallel) throws Exception
{
    String deg = null;
    // Only a degree above 1 is sent, as "parallel=N"; any other value binds NULL.
    if (parallel>1)deg = "parallel="+parallel;
    
    String runSql="";
    String comSql =
    "declare\n" +
    "  gr1 sdo_georaster;\n" +
    "  rangeArray SDO_NUMBER_ARRAY;\n" +
    "  valueArray SDO_NUMBER_ARRAY;\n" +
    "  mycursor   sys_refcursor;\n" +
       SdoGeorAggrPKG.getValidateProcStr()+
    "begin\n"+
    "   rangeArray:=?;\n"+
    "   valueArray:=?;\n"+
    "   OPEN mycursor FOR ?;\n" +
       SdoGeorAggrPKG.getValidateStmtStr(m_connection,output,"gr1",false,true)+
    "   sdo_geor_ra.classify(mycursor,?,?,rangeArray,valueArray,?,gr1,?,?,?);\n" +
        SdoGeorAggrPKG.getUpdateStmtStr(m_connection,output,"gr1")+
        SdoGeorAggrPKG.getExceptionStmtStr() +
    "end;";
    runSql = comSql;
    
    try (CallableStatement call = m_connection.prepareCall(runSql))
    {
	    if (ranges!=null)
	    {
	    	call.setArray(1,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", ranges));
	    }
	    else
	    {
	    	call.setNull(1,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
	    }
	    
	    if (values!=null)
	    {
	    	call.setArray(2,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", values));
	    }
	    else
	    {
	    	call.setNull(2,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
	    }
	    
	    if (bandOrder!=null)
	    {
	    	call.setString(3,bandOrder);
	    }
	    else
	    {
	    	call.setNull(3,Types.VARCHAR);
	    }
	    
	    if (bands!=null)
	    {
	    	call.setArray(4,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", bands));
	    }
	    else
	    {
	    	call.setNull(4,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
	    }
	    
	    if (method!=null)
	    {
	    	call.setString(5,method);
	    }
	    else
	    {
	    	call.setNull(5,Types.VARCHAR);
	    }
	    
	    if (ideximg!=null)
	    {
	    	call.setString(6,ideximg);
	    }
	    else
	    {
	    	call.setNull(6,Types.VARCHAR);
	    }
	    
	    if (bool)
	    	call.setString(7,"True");
	    else
	    	call.setString(7,"False");
	    
	    call.setDouble(8, nodata);
	    
	    if (deg!=null) call.setString(9, deg);
	    else call.setNull(9,Types.VARCHAR);
	    
	    call.registerOutParameter(10,Types.VARCHAR);
	    
	    call.execute();
	    
	    String errmsg=call.getString(10);
	    // Both SQL NULL and the text "null" count as success here too.
	    if (errmsg!=null && !errmsg.equals("null"))
	    {
	        call.close();
	        throw new Exception(errmsg);
	    }
	    call.close();
    }
}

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

    /**
     * Performs a series of mathematical operations on a raster.
     *
     * @param input raster object.
     *
     * @param window raster region on which to perform these operations. If
     *        window = null, full extent of the input image will be used.
     *
     * @param gops execute the operation(s) given by the operations parameter. This
     *        array is composed by SDO_G (commands) and SDO_CS (command strings with space
     *        delimited values) elements. A complex operation can be defined by
     *        using multilayer input either by multiband georaster or multiple
     *        ordered georasters, each one representing a layer. The SDO_CS value
     *        MUST specify the layer ordering (1 to n), followed by the operations.
     *        If SDO_CS only has operations with no layer ordering, the operations
     *        will be applied for the first raster for backward compatibility.
     *        SDO_G (commands) cannot be used with multilayer input. The layer
     *        ordering as well the operations must be specified within the SDO_CS tag.
     *        Multiband output can be generated if the SDO_OPT tag is set
     *        with SDO_G=FALSE.
     *
     * @param option options only applies to SDO_CS operations.
     *
     * @param blob result blob object associated with externalized georaster image
     *        stored in BLOB. The result must be the same size of the raster's window.
     *
     * @param geom result raster geometry associated with georaster image
     *        stored in BLOB. The result must be the same size and have the same
     *        number of layers of the original input. Also, this geometry will
     *        have all metadata from the original geometry except for Null Value,
     *        Min Value from Statistics and Pixel No Data metadata tags.
     *
     * @param rwindow actual region associated with original input window (null if
     *        not given) used to generate the current result image. This is useful
     *        when window=null and when SDO_GCR extent is smaller than the whole raster,
     *        the result blob will contain only the actual data and not the whole raster.
     *        This region represents the actual used window within the original input
     *        given by the window attribute.
     *
     * @param isBoolean if true, applies the command outputBoolean on result raster,
     *        otherwise, will apply outputBoolean option when op=COMPARE.
     *
     * @param valBoolean constant value associated command setMaxBoolean (or setMinBoolean).
     *
     * @deprecated Replaced by {@link #rasterMathOp(SdoGeoRaster, long[], String [], String, Blob [], JGeometry [], long [], boolean, Double)}.
     */
    @Deprecated
    public void rasterMathOp(SdoGeoRaster input, double[] window, String[] gops, String option,
            Blob[] blob, JGeometry[] geom, double[] rwindow, boolean isBoolean, Double valBoolean)
            throws Exception {
        // A null window stays null and reaches the procedure as a SQL NULL array, which means the
        // full extent.
        long[] l_window = null;
        // The window needs at least four elements. Each double is truncated toward zero by the
        // cast, so 10.9 becomes 10 and -0.5 becomes 0.
        if (window != null)
            l_window = new long[] { (long) window[0], (long) window[1], (long) window[2],
                    (long) window[3] };
        // This is always allocated, so the long[] overload always reads oWin back, even when the
        // caller passes no rwindow.
        long[] l_rwindow = new long[4];
        // Any exception from the call propagates before the copy below, so rwindow is left
        // untouched on failure.
        rasterMathOp(input, l_window, gops, option, blob, geom, l_rwindow, isBoolean, valBoolean);
        // Values are copied back only when the caller supplied a holder, which must have at least
        // four elements.
        if (rwindow != null) {
            rwindow[0] = l_rwindow[0];
            rwindow[1] = l_rwindow[1];
            rwindow[2] = l_rwindow[2];
            rwindow[3] = l_rwindow[3];
        }
    }

    /**
     * Performs a series of mathematical operations on a raster.
     *
     * @param input raster object.
     *
     * @param window raster region on which to perform these operations. If
     *        window = null, full extent of the input image will be used.
     *
     * @param gops execute the operation(s) given by the operations parameter. This
     *        array is composed by SDO_G (commands) and SDO_CS (command strings with space
     *        delimited values) elements. A complex operation can be defined by
     *        using multilayer input either by multiband georaster or multiple
     *        ordered georasters, each one representing a layer. The SDO_CS value
     *        MUST specify the layer ordering (1 to n), followed by the operations.
     *        If SDO_CS only has operations with no layer ordering, the operations
     *        will be applied for the first raster for backward compatibility.
     *        SDO_G (commands) cannot be used with multilayer input. The layer
     *        ordering as well the operations must be specified within the SDO_CS tag.
     *        Multiband output can be generated if the SDO_OPT tag is set
     *        with SDO_G=FALSE.
     *
     * @param option options only applies to SDO_CS operations.
     *
     * @param blob result blob object associated with externalized georaster image
     *        stored in BLOB. The result must be the same size of the raster's window.
     *
     * @param geom result raster geometry associated with georaster image
     *        stored in BLOB. The result must be the same size and have the same
     *        number of layers of the original input. Also, this geometry will
     *        have all metadata from the original geometry except for Null Value,
     *        Min Value from Statistics and Pixel No Data metadata tags.
     *
     * @param rwindow actual region associated with original input window (null if
     *        not given) used to generate the current result image. This is useful
     *        when window=null and when SDO_GCR extent is smaller than the whole raster,
     *        the result blob will contain only the actual data and not the whole raster.
     *        This region represents the actual used window within the original input
     *        given by the window attribute.
     *
     * @param isBoolean if true, applies the command outputBoolean on result raster,
     *        otherwise, will apply outputBoolean option when op=COMPARE.
     *
     * @param valBoolean constant value associated command setMaxBoolean (or setMinBoolean).
     */
    public void rasterMathOp(SdoGeoRaster input, long[] window, String[] gops, String option,
            Blob[] blob, JGeometry[] geom, long[] rwindow, boolean isBoolean, Double valBoolean)
            throws Exception {
        // Positional numbering relies on the helper strings adding no placeholders ahead of the
        // ones written here. The procedure call takes 1 to 6, lb is 7, oWin(1..4) are 8 to 11, and
        // the exception part supplies 12 for the error text. Adding a "?" anywhere shifts every
        // later index.
        String SQL_block = "declare\n" +
                "  gr  sdo_georaster;\n" +
                "  gr0 sdo_georaster;\n" +
                "  lb  blob;\n" +
                "  oWin sdo_number_array;\n" +
                SdoGeorAggrPKG.getValidateProcStr() +
                "begin\n" +
                "   dbms_lob.createtemporary(lb, true);\n" +
                SdoGeorAggrPKG.getValidateStmtStr(m_connection, input, "gr", false, false) +
                "   sdo_geor_ra.rasterMathOp(gr,?,?,?,lb,?,oWin,?,?);\n" +
                "   ?:=lb;\n" +
                "   ?:=oWin(1);\n" +
                "   ?:=oWin(2);\n" +
                "   ?:=oWin(3);\n" +
                "   ?:=oWin(4);\n" +
                SdoGeorAggrPKG.getExceptionStmtStr() +
                "end;";

        // The statement is closed on every path, including the exception thrown for a null gops.
        try (CallableStatement stmt = m_connection.prepareCall(SQL_block)) {

            // set argument values
            if (window != null) {
                // The window array is passed as given, with no length check. The procedure
                // receives whatever number of elements is supplied.
                stmt.setArray(1, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", window));
            } else {
                stmt.setNull(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            }
            // gops is the only argument rejected here. The statement is already prepared, but
            // execute has not run, so nothing reaches the database.
            if (gops != null) {
                stmt.setArray(2, m_connection.createARRAY("MDSYS.SDO_STRING2_ARRAY", gops));
            } else {
                throw new Exception("Parameter operation can't be null.");
            }

            // If option is given, use it, otherwise pass NULL
            if (option != null) {
                stmt.setString(3, option);
            } else {
                stmt.setNull(3, Types.VARCHAR);
            }

            // The flag is sent as the text "True" or "False", not as a SQL boolean.
            if (isBoolean)
                stmt.setString(5, "True");
            else
                stmt.setString(5, "False");
            // A null valBoolean becomes SQL NULL instead of a default number.
            if (valBoolean != null)
                stmt.setDouble(6, valBoolean);
            else
                stmt.setNull(6, Types.DOUBLE);

            // register out parameters
            stmt.registerOutParameter(4, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
            // Index 4, the output geometry, sits between the inputs in the call signature, which
            // is why the inputs skip from 3 to 5. Only the index matters, not the order in which
            // parameters are set or registered.
            stmt.registerOutParameter(7, Types.BLOB);
            stmt.registerOutParameter(8, Types.NUMERIC);
            stmt.registerOutParameter(9, Types.NUMERIC);
            stmt.registerOutParameter(10, Types.NUMERIC);
            stmt.registerOutParameter(11, Types.NUMERIC);
            stmt.registerOutParameter(12, Types.VARCHAR);

            // execute the statement
            stmt.execute();
            String error;
            // Both SQL NULL and the literal text "null" count as success. Any other text becomes
            // the exception message, and no output holder is written.
            if (!((error = stmt.getString(12)) == null || error.equals("null"))) {
                // The enclosing try-with-resources closes the statement again, and closing an
                // already closed JDBC statement has no effect.
                stmt.close();
                throw new Exception(error);
            }

            // blob and geom must be non-null arrays with at least one element. Otherwise the call
            // has already run and its results are dropped by the exception raised here.
            blob[0] = stmt.getBlob(7);
            geom[0] = (JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(stmt.getObject(4))));
            // getLong returns 0 for a SQL NULL, so an empty oWin entry shows up as 0 rather than
            // an error.
            if (rwindow != null) {
                rwindow[0] = stmt.getLong(8);
                rwindow[1] = stmt.getLong(9);
                rwindow[2] = stmt.getLong(10);
                rwindow[3] = stmt.getLong(11);
            }

            stmt.close();
        }
    }

    /**
     * Performs a series of mathematical operations internally on a multiband raster.
     * The result will be updated back to DB (the original input content will be lost, but SRID
     * and extent will be preserved). Used along with SDO_CS only.
     *
     * @param input raster object.
     *
     * @param gops execute the operation(s) given by the operations parameter. This
     *        array is composed by SDO_CS (command strings with space
     *        delimited values) elements. A complex operation can be defined by
     *        using multilayer input either by multiband georaster or multiple
     *        ordered georasters, each one representing a layer. The SDO_CS value
     *        MUST specify the layer ordering (1 to n), followed by the operations.
     *        If SDO_CS only has operations with no layer ordering, the operations
     *        will be applied for the first raster for backward compatibility.
     *        The layer ordering as well the operations must be specified within the SDO_CS tag.
     *        Multiband output can be generated if the SDO_OPT tag is set
     *        with SDO_G=FALSE (this is highly recommended in this case).
     *
     * @param option options only applies to SDO_CS operations.
     *
     * @param output output raster with the result of the operations. If this, is set to null
     *        the result will be updated on the original raster. Otherwise it will be updated
     *        at this output raster, overwriting what was there before.
     *
     * @param isBoolean if true, applies the command outputBoolean on result raster,
     *        otherwise, will apply outputBoolean option when op=COMPARE.
     *
     * @param valBoolean constant value associated command setMaxBoolean (or setMinBoolean).
     *
     * @param numberThreads number of threads to use internally. If invalid number, will run
     *        using single thread. This is useful to optimize evaluation when only multithread
     *        is supported by the input, otherwise, use the normal versions of this function.
     */
    public void rasterMathOp(SdoGeoRaster input, String[] gops, String option,
            SdoGeoRaster output, boolean isBoolean, Double valBoolean, int numberThreads)
            throws Exception {

        // Only counts above 1 produce a setting. For example, 4 gives "parallel=4", while 1, 0 and
        // negative counts send NULL.
        String parallel = null;
        if (numberThreads > 1) {
            parallel = "parallel=" + numberThreads;
        }

        // Placeholders are numbered 1 gops, 2 option, 3 boolean flag, 4 boolean value and 5
        // parallel setting, and the exception part supplies 6 for the error text. gr1 is written
        // back by the update statement, which must stay after the procedure call so it stores the
        // computed result.
        String SQL_block = "declare\n" +
                "  gr  sdo_georaster;\n" +
                "  gr0 sdo_georaster;\n" +
                "  gr1 sdo_georaster;\n" +
                SdoGeorAggrPKG.getValidateProcStr() +
                "begin\n" +
                SdoGeorAggrPKG.getValidateStmtStr(m_connection, input, "gr", false, false) +
                SdoGeorAggrPKG.getValidateStmtStr(m_connection, output, "gr1", false, true) +
                "   sdo_geor_ra.rasterMathOp(gr,?,?,gr1,?,?,?);\n" +
                SdoGeorAggrPKG.getUpdateStmtStr(m_connection, output, "gr1") +
                SdoGeorAggrPKG.getExceptionStmtStr() +
                "end;";

        try (CallableStatement stmt = m_connection.prepareCall(SQL_block)) {

            // set argument values
            if (gops != null) {
                // Unlike the string-based overloads, gops here is an array, and null is refused
                // rather than sent as NULL.
                stmt.setArray(1, m_connection.createARRAY("MDSYS.SDO_STRING2_ARRAY", gops));
            } else {
                throw new Exception("Parameter operation can't be null.");
            }

            // If option is given, use it, otherwise pass NULL
            if (option != null) {
                stmt.setString(2, option);
            } else {
                stmt.setNull(2, Types.VARCHAR);
            }

            // The flag is sent as the text "True" or "False".
            if (isBoolean)
                stmt.setString(3, "True");
            else
                stmt.setString(3, "False");
            if (valBoolean != null)
                stmt.setDouble(4, valBoolean);
            else
                stmt.setNull(4, Types.DOUBLE);

            // This is NULL unless numberThreads is greater than 1.
            if (parallel != null) {
                stmt.setString(5, parallel);
            } else {
                stmt.setNull(5, Types.VARCHAR);
            }

            // register out parameters
            stmt.registerOutParameter(6, Types.VARCHAR);

            // execute the statement
            stmt.execute();
            String error;
            // Both SQL NULL and the text "null" mean success. No result is read back, because the
            // result lives in gr1.
            if (!((error = stmt.getString(6)) == null || error.equals("null"))) {
                stmt.close();
                throw new Exception(error);
            }
            stmt.close();
        }
    }

    /**
     * Similar to {@link #rasterMathOp(SdoGeoRaster, long[], String[], String, Blob[], JGeometry[], long[], boolean, Double)}
     * but giving an extra georaster tile (sdo_georaster gr0) to work on the operations, and also, results will be updated on
     * the given result georaster.
     *
     * @param input raster object.
     *
     * @param input0 raster object with the data to work on the operations against input.
     *
     * @param gops execute the operation(s) given by the mask parameter. This array is
     *        composed by SDO_G (commands) and SDO_CS (command strings with space delimited
     *        values). A complex operation allows multilayer input. To do so, it is possible to
     *        work with multiband georaster or multiple ordered georasters,
     *        where each one representing a layer. So,
     *        the first layer can be thought as the first element in the mask array,
     *        or the first layer within the multilayer raster, if any (in case of input0,
     *        the last layer would be encompassed, if it is multiband, or the last raster in
     *        the array). The SDO_CS value MUST specify the layer ordering (1 to n),
     *        followed by the operations. If SDO_CS only has operations with no layer ordering,
     *        the operations will be applied for the first raster for backward compatibility.
     *        SDO_G (commands) cannot be used with multilayer input. The layer ordering
     *        as well the operations must be specified within the SDO_CS tag.
     *
     * @param output output raster with the result of the operations. If this, is set to null
     *        the result will be updated on the original raster. Otherwise it will be updated
     *        at this output raster, overwriting what was there before.
     *
     * @param isBoolean if true, applies the command outputBoolean on result raster,
     *        otherwise, will apply outputBoolean option when op=COMPARE.
     *
     * @param valBoolean constant value associated command setMaxBoolean (or setMinBoolean).
     *
     * @param numberThreads number of threads to use internally. If invalid number, will run
     *        using single thread. This is useful to optimize evaluation when only multithread
     *        is supported by the input, otherwise, use the normal versions of this function.
     *
     * @throws Exception The calling program should be prepared to catch this exception.
     */
    public void rasterMathOp(SdoGeoRaster input, SdoGeoRaster input0, double[] window,
            Double outValue, int outBandId, String gops, SdoGeoRaster output, double[] rwindow,
            boolean isBoolean, Double valBoolean, int numberThreads) throws Exception {

        // Only counts above 1 produce a setting. For example, 8 gives "parallel=8", while 1, 0 and
        // negative counts send NULL.
        String parallel = null;
        if (numberThreads > 1) {
            parallel = "parallel=" + numberThreads;
        }

        // Placeholders are numbered 1 window, 2 outValue, 3 outBandId, 4 gops, 5 rwindow, 6
        // boolean flag, 7 boolean value and 8 parallel setting, and the exception part supplies 9
        // for the error text. The update of gr1 must follow the procedure call.
        String SQL_block = "declare\n" +
                "  gr  sdo_georaster;\n" +
                "  gr0 sdo_georaster;\n" +
                "  gr1 sdo_georaster;\n" +
                SdoGeorAggrPKG.getValidateProcStr() +
                "begin\n" +
                SdoGeorAggrPKG.getValidateStmtStr(m_connection, input, "gr", false, false) +
                SdoGeorAggrPKG.getValidateStmtStr(m_connection, output, "gr1", false, true) +
                SdoGeorAggrPKG.getValidateStmtStr(m_connection, input0, "gr0", true, false) +
                "   sdo_geor_ra.rasterMathOp(gr,gr0,?,?,?,?,gr1,?,?,?,?);\n" +
                SdoGeorAggrPKG.getUpdateStmtStr(m_connection, output, "gr1") +
                SdoGeorAggrPKG.getExceptionStmtStr() +
                "end;";

        try (CallableStatement stmt = m_connection.prepareCall(SQL_block)) {

            // set argument values
            if (window != null) {
                // The window array is passed as given, with no length check.
                stmt.setArray(1, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", window));
            } else {
                stmt.setNull(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            }
            if (outValue != null)
                stmt.setDouble(2, outValue);
            else
                stmt.setNull(2, Types.DOUBLE);
            // The int is widened to a long without loss.
            stmt.setLong(3, outBandId);

            // If option is given, use it, otherwise pass NULL
            if (gops != null) {
                stmt.setString(4, gops);
            } else {
                stmt.setNull(4, Types.VARCHAR);
            }

            // Here rwindow is only an input array. Nothing is copied back into it after the call.
            if (rwindow != null) {
                stmt.setArray(5, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", rwindow));
            } else {
                stmt.setNull(5, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            }

            if (isBoolean)
                stmt.setString(6, "True");
            else
                stmt.setString(6, "False");
            if (valBoolean != null)
                stmt.setDouble(7, valBoolean);
            else
                stmt.setNull(7, Types.DOUBLE);

            // This is NULL unless numberThreads is greater than 1.
            if (parallel != null) {
                stmt.setString(8, parallel);
            } else {
                stmt.setNull(8, Types.VARCHAR);
            }

            // register out parameters
            stmt.registerOutParameter(9, Types.VARCHAR);

            // execute the statement
            stmt.execute();
            String error;
            // Both SQL NULL and the text "null" mean success.
            if (!((error = stmt.getString(9)) == null || error.equals("null"))) {
                stmt.close();
                throw new Exception(error);
            }

            stmt.close();
        }
    }

    /**
     * Similar to {@link #rasterMathOp(SdoGeoRaster, long [], String [], String, Blob [], JGeometry [], long [], boolean, Double)}
     * but giving an extra georaster tile (sdo_georaster gr0) to work on the operations.
     *
     * @param input raster object.
     *
     * @param input0 raster object with the data to work on the operations against input.
     *
     * @param window raster region on which to perform the operation. If window = null, full
     *        extent of the input image will be used.
     *
     * @param outValue color assigned to invalid pixels. Set to null if the one currently saved
     *        in the metadata should be used.
     *
     * @param outBandId override the band identifier in the output metadata (0, 1, and so on).
     *
     * @param gops execute the operation(s) given by the mask parameter. This array is
     *        composed by SDO_G (commands) and SDO_CS (command strings with space delimited
     *        values). A complex operation allows multilayer input. To do so, it is possible to
     *        work with multiband georaster or multiple ordered georasters,
     *        where each one representing a layer. So,
     *        the first layer can be thought as the first element in the mask array,
     *        or the first layer within the multilayer raster, if any (in case of input0,
     *        the last layer would be encompassed, if it is multiband, or the last raster in
     *        the array). The SDO_CS value MUST specify the layer ordering (1 to n),
     *        followed by the operations. If SDO_CS only has operations with no layer ordering,
     *        the operations will be applied for the first raster for backward compatibility.
     *        SDO_G (commands) cannot be used with multilayer input. The layer ordering
     *        as well the operations must be specified within the SDO_CS tag.
     *
     * @param blob result blob object associated with externalized georaster image
     *        stored in BLOB. The result must be the same size of the raster's window.
     *
     * @param geom result raster geometry associated with georaster image
     *        stored in BLOB. The result must be the same size and have the same
     *        number of layers of the original input. Also, this geometry will
     *        have all metadata from the original geometry except for Null Value,
     *        Min Value from Statistics and Pixel No Data metadata tags.
     *
     * @param rwindow actual region associated with original input window (null if
     *        not given) used to generate the current result image. This is useful
     *        when window=null and when SDO_GCR extent is smaller than the whole raster,
     *        the result blob will contain only the actual data and not the whole raster.
     *        This region represents the actual used window within the original input
     *        given by the window attribute.
     *
     * @param numberArray number array passed to the operation (null if not given).
     *
     * @param isBoolean if true, applies the command outputBoolean on result raster,
     *        otherwise, will apply outputBoolean option when op=COMPARE.
     *
     * @param valBoolean constant value associated command setMaxBoolean (or setMinBoolean).
     *
     * @throws Exception The calling program should be prepared to catch this exception.
     */
    public void rasterMathOp(SdoGeoRaster input, SdoGeoRaster input0, double[] window,
            Double outValue, int outBandId, String gops, Blob[] blob, JGeometry[] geom,
            double[] rwindow, double[] numberArray, boolean isBoolean, Double valBoolean) throws Exception {

        // The procedure call takes 1 to 4 and 6 to 8, and 5 is the output geometry. lb is 9,
        // oWin(1..4) are 10 to 13, and the exception part supplies 14 for the error text. lb is
        // created as a temporary LOB before the call so the procedure has a locator to write into.
        String SQL_block = "declare\n" +
                "  gr  sdo_georaster;\n" +
                "  gr0 sdo_georaster;\n" +
                "  lb  blob;\n" +
                "  oWin sdo_number_array;\n" +
                SdoGeorAggrPKG.getValidateProcStr() +
                "begin\n" +
                "   dbms_lob.createtemporary(lb, true);\n" +
                SdoGeorAggrPKG.getValidateStmtStr(m_connection, input, "gr", false, false) +
                SdoGeorAggrPKG.getValidateStmtStr(m_connection, input0, "gr0", true, false) +
                "   sdo_geor_ra.rasterMathOp(gr,gr0,?,?,?,?,lb,?,oWin,?,?,?);\n" +
                "   ?:=lb;\n" +
                "   ?:=oWin(1);\n" +
                "   ?:=oWin(2);\n" +
                "   ?:=oWin(3);\n" +
                "   ?:=oWin(4);\n" +
                SdoGeorAggrPKG.getExceptionStmtStr() +
                "end;";

        try (CallableStatement stmt = m_connection.prepareCall(SQL_block)) {

            // set argument values
            if (window != null) {
                // The window array is passed as given, with no length check.
                stmt.setArray(1, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", window));
            } else {
                stmt.setNull(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            }
            if (outValue != null)
                stmt.setDouble(2, outValue);
            else
                stmt.setNull(2, Types.DOUBLE);
            // The int is widened to a long without loss.
            stmt.setLong(3, outBandId);

            // If option is given, use it, otherwise pass NULL
            if (gops != null) {
                stmt.setString(4, gops);
            } else {
                stmt.setNull(4, Types.VARCHAR);
            }

            // Index 5 is skipped on purpose because it is the geometry output registered below.
            if (numberArray != null) {
                stmt.setArray(6, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", numberArray));
            } else {
                stmt.setNull(6, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            }

            // The flag is sent as the text "True" or "False".
            if (isBoolean)
                stmt.setString(7, "True");
            else
                stmt.setString(7, "False");
            if (valBoolean != null)
                stmt.setDouble(8, valBoolean);
            else
                stmt.setNull(8, Types.DOUBLE);

            // register out parameters
            stmt.registerOutParameter(5, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
            // These indices must match the order of the assignments after the call: lb, then
            // oWin(1) to oWin(4), then the error.
            stmt.registerOutParameter(9, Types.BLOB);
            stmt.registerOutParameter(10, Types.NUMERIC);
            stmt.registerOutParameter(11, Types.NUMERIC);
            stmt.registerOutParameter(12, Types.NUMERIC);
            stmt.registerOutParameter(13, Types.NUMERIC);
            stmt.registerOutParameter(14, Types.VARCHAR);

            // execute the statement
            stmt.execute();
            String error;
            // Both SQL NULL and the text "null" mean success. Any other text is thrown, and the
            // output holders are left as they were.
            if (!((error = stmt.getString(14)) == null || error.equals("null"))) {
                stmt.close();
                throw new Exception(error);
            }

            // blob and geom must be non-null arrays with at least one element, or the results of
            // the completed call are lost to the exception.
            blob[0] = stmt.getBlob(9);
            geom[0] = (JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(stmt.getObject(5))));
            // rwindow must hold at least four elements. getLong maps a SQL NULL entry to 0.
            if (rwindow != null) {
                rwindow[0] = stmt.getLong(10);
                rwindow[1] = stmt.getLong(11);
                rwindow[2] = stmt.getLong(12);
                rwindow[3] = stmt.getLong(13);
            }

            stmt.close();
        }
    }

    /**
     * Similar to {@link #rasterMathOp(SdoGeoRaster, long[], String[], String, Blob[], JGeometry[], long[], boolean, Double)}
     * but using some input geometry (which can be null) and an extra georaster tile (sdo_georaster gr0) to work on the operations,
     * the results will be updated on the given georaster.
     *
     * @param input raster object.
     *
     * @param input0 raster object with the data to work on the operations against input.
     *
     * @param geom a valid polygon to use a common window for input and input0 and to be set on
     *        the output georaster. If null, the whole georaster will be processed and the output
     *        will have an extent corresponding to the georaster common extent: intersection for
     *        op=overlap, union for all other cases.
     *
     * @param outValue color assigned to invalid pixels. Set to null if the one currently saved
     *        in the metadata should be used.
     *
     * @param outBandId override the band identifier in the output metadata (0, 1, and so on).
     *
     * @param gops execute the operation(s) given by the gops parameter. This array is
     *        composed by SDO_G (commands) and SDO_CS (command strings with space delimited
     *        values). A complex operation allows multilayer input. To do so, it is possible to
     *        work with multiband georaster or multiple ordered georasters,
     *        where each one representing a layer. The layer ordering and operations, if any,
     *        will be done sequentially by layer on the first raster, and the second will be used
     *        as a mask (in case of input), and the second will be used with one (or multiple)
     *        given mask from operation mask (in case of input0). So, the first raster (input)
     *        can be thought as the first element in the array, or the first layer within the
     *        multilayer raster, if any. The second and third and so on, if provided, will only
     *        be viewed as layers and extra empty layers will be filled with null values. The
     *        SDO_CS value MUST specify the layer ordering (1 to n), followed by the operations
     *        For example, a complex operation could be given using SDO_CS values in the form
     *        '1 1 SET_VALUE 1 BOOLEAN_VALUES; 2 1 MULTIPLY 2 2.0'. Note: commands must be delimited
     *        by ';' while its values must be delimited by space ' ' and cannot have ';' delimiter.
     *        If SDO_CS only has operations with no layer ordering, the operations will be applied
     *        for the first raster for backward compatibility. SDO_G (commands) cannot be used
     *        with multilayer input. The layer ordering as well the operations must be specified
     *        within the SDO_CS tag.
     *
     * @param blob result blob object associated with externalized georaster image
     *        stored in BLOB. The result must be the same size of the raster's window.
     *
     * @param geom0 result raster geometry associated with georaster image
     *        stored in BLOB. The result must be the same size and have the same
     *        number of layers of the original input. Also, this geometry will
     *        have all metadata from the original geometry except for Null Value,
     *        Min Value from Statistics and Pixel No Data metadata tags.
     *
     * @param rwindow actual region associated with original input window (null if
     *        not given) used to generate the current result image. This is useful
     *        when window=null and when SDO_GCR extent is smaller than the whole raster,
     *        the result blob will contain only the actual data and not the whole raster.
     *        This region represents the actual used window within the original input
     *        given by the window attribute.
     *
     * @param numberArray number array passed to the operation (null if not given).
     *
     * @param isBoolean if true, applies the command outputBoolean on result raster,
     *        otherwise, will apply outputBoolean option when op=COMPARE.
     *
     * @param valBoolean constant value associated command setMaxBoolean (or setMinBoolean).
     *
     * @param parallel string attribute to set parallel settings
     *
     * @throws Exception The calling program should be prepared to catch this exception.
     */
    public void rasterMathOp(SdoGeoRaster input, SdoGeoRaster input0, JGeometry geom, Double outValue, int outBandId,
            String gops, Blob[] blob, JGeometry[] geom0, double[] rwindow, double[] numberArray, boolean isBoolean,
            Double valBoolean, String parallel) throws Exception {

        // The layout matches the window-based blob overload, except that placeholder 1 is a
        // geometry and 9 is a caller-supplied parallel string. lb is 10, oWin(1..4) are 11 to 14,
        // and the exception part supplies 15 for the error text.
        String SQL_block = "declare\n" +
                "  gr  sdo_georaster;\n" +
                "  gr0 sdo_georaster;\n" +
                "  lb  blob;\n" +
                "  oWin sdo_number_array;\n" +
                SdoGeorAggrPKG.getValidateProcStr() +
                "begin\n" +
                "   dbms_lob.createtemporary(lb, true);\n" +
                SdoGeorAggrPKG.getValidateStmtStr(m_connection, input, "gr", false, false) +
                SdoGeorAggrPKG.getValidateStmtStr(m_connection, input0, "gr0", true, false) +
                "   sdo_geor_ra.rasterMathOp(gr,gr0,?,?,?,?,lb,?,oWin,?,?,?,?);\n" +
                "   ?:=lb;\n" +
                "   ?:=oWin(1);\n" +
                "   ?:=oWin(2);\n" +
                "   ?:=oWin(3);\n" +
                "   ?:=oWin(4);\n" +
                SdoGeorAggrPKG.getExceptionStmtStr() +
                "end;";

        try (CallableStatement stmt = m_connection.prepareCall(SQL_block)) {

            // set argument values
            if (geom != null) {
                // The geometry is converted to a database object with this connection. A null
                // geometry is sent as a typed SQL NULL of MDSYS.SDO_GEOMETRY.
                stmt.setObject(1, JGeometry.storeJS(geom, m_connection));
            } else {
                stmt.setNull(1, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
            }
            if (outValue != null)
                stmt.setDouble(2, outValue);
            else
                stmt.setNull(2, Types.DOUBLE);
            // The int is widened to a long without loss.
            stmt.setLong(3, outBandId);

            // If option is given, use it, otherwise pass NULL
            if (gops != null) {
                stmt.setString(4, gops);
            } else {
                stmt.setNull(4, Types.VARCHAR);
            }

            // Index 5 is skipped because it is the geometry output.
            if (numberArray != null) {
                stmt.setArray(6, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", numberArray));
            } else {
                stmt.setNull(6, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            }

            // The flag is sent as the text "True" or "False".
            if (isBoolean)
                stmt.setString(7, "True");
            else
                stmt.setString(7, "False");
            if (valBoolean != null)
                stmt.setDouble(8, valBoolean);
            else
                stmt.setNull(8, Types.DOUBLE);

            // The parallel string is passed through as given, with no thread-count check, unlike
            // the int-based overloads.
            if (parallel != null) {
                stmt.setString(9, parallel);
            } else {
                stmt.setNull(9, Types.VARCHAR);
            }

            // register out parameters
            stmt.registerOutParameter(5, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
            // These indices must match the assignment order after the call: lb, oWin(1) to
            // oWin(4), then the error.
            stmt.registerOutParameter(10, Types.BLOB);
            stmt.registerOutParameter(11, Types.NUMERIC);
            stmt.registerOutParameter(12, Types.NUMERIC);
            stmt.registerOutParameter(13, Types.NUMERIC);
            stmt.registerOutParameter(14, Types.NUMERIC);
            stmt.registerOutParameter(15, Types.VARCHAR);

            // execute the statement
            stmt.execute();
            String error;
            // Both SQL NULL and the text "null" mean success.
            if (!((error = stmt.getString(15)) == null || error.equals("null"))) {
                stmt.close();
                throw new Exception(error);
            }

            // The result geometry goes into geom0, not the input geom. blob and geom0 must each
            // have at least one element.
            blob[0] = stmt.getBlob(10);
            geom0[0] = (JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(stmt.getObject(5))));
            // rwindow must hold at least four elements. getLong maps a SQL NULL entry to 0.
            if (rwindow != null) {
                rwindow[0] = stmt.getLong(11);
                rwindow[1] = stmt.getLong(12);
                rwindow[2] = stmt.getLong(13);
                rwindow[3] = stmt.getLong(14);
            }

            stmt.close();
        }
    }

    /**
     * Similar to {@link #rasterMathOp(SdoGeoRaster, long [], String [], String, Blob [], JGeometry [], long [], boolean, Double)}
     * but giving an extra georaster tile (sdo_georaster gr0) to work on the operations, and also, results will be updated on
     * the given result georaster, and the extra georaster (gr0) could be null.
     *
     * @param input raster object.
     *
     * @param input0 raster object with the data to work on the operations against input or null.
     *
     * @param outValue color assigned to invalid pixels. Set to null if the one currently saved
     *        in the metadata should be used.
     *
     * @param outBandId override the band identifier in the output metadata (0, 1, and so on).
     *
     * @param gops execute the operation(s) given by the mask parameter. This array is
     *        composed by SDO_G (commands) and SDO_CS (command strings with space delimited
     *        values). A complex operation allows multilayer input. To do so, it is possible to
     *        work with multiband georaster or multiple ordered georasters,
     *        where each one representing a layer. So,
     *        the first layer can be thought as the first element in the mask array,
     *        or the first layer within the multilayer raster, if any (in case of input0,
     *        the last layer would be encompassed, if it is multiband, or the last raster in
     *        the array). The SDO_CS value MUST specify the layer ordering (1 to n),
     *        followed by the operations. If SDO_CS only has operations with no layer ordering,
     *        the operations will be applied for the first raster for backward compatibility.
     *        SDO_G (commands) cannot be used with multilayer input. The layer ordering
     *        as well the operations must be specified within the SDO_CS tag.
     *
     * @param output output raster with the result of the operations. If this, is set to null
     *        the result will be updated on the original raster. Otherwise it will be updated
     *        at this output raster, overwriting what was there before.
     *
     * @param isBoolean if true, applies the command outputBoolean on result raster,
     *        otherwise, will apply outputBoolean option when op=COMPARE.
     *
     * @param valBoolean constant value associated command setMaxBoolean (or setMinBoolean).
     *
     * @param numberThreads number of threads to use internally. If invalid number, will run
     *        using single thread. This is useful to optimize evaluation when only multithread
     *        is supported by the input, otherwise, use the normal versions of this function.
     *
     * @throws Exception The calling program should be prepared to catch this exception.
     */
    public void rasterMathOp(SdoGeoRaster input, SdoGeoRaster input0, Double outValue, int outBandId, String gops,
            SdoGeoRaster output, double[] rwindow, boolean isBoolean, Double valBoolean, int numberThreads)
            throws Exception {

        // Only counts above 1 produce a setting. For example, 2 gives "parallel=2".
        String parallel = null;
        if (numberThreads > 1) {
            parallel = "parallel=" + numberThreads;
        }

        // Placeholders are numbered 1 outValue, 2 outBandId, 3 gops, 4 rwindow, 5 boolean flag, 6
        // boolean value and 7 parallel setting, and the exception part supplies 8 for the error
        // text. There is no window or geometry argument. The update of gr1 must follow the
        // procedure call.
        String SQL_block = "declare\n" +
                "  gr  sdo_georaster;\n" +
                "  gr0 sdo_georaster;\n" +
                "  gr1 sdo_georaster;\n" +
                SdoGeorAggrPKG.getValidateProcStr() +
                "begin\n" +
                SdoGeorAggrPKG.getValidateStmtStr(m_connection, input, "gr", false, false) +
                SdoGeorAggrPKG.getValidateStmtStr(m_connection, output, "gr1", false, true) +
                SdoGeorAggrPKG.getValidateStmtStr(m_connection, input0, "gr0", true, false) +
                "   sdo_geor_ra.rasterMathOp(gr,gr0,?,?,?,gr1,?,?,?,?);\n" +
                SdoGeorAggrPKG.getUpdateStmtStr(m_connection, output, "gr1") +
                SdoGeorAggrPKG.getExceptionStmtStr() +
                "end;";

        try (CallableStatement stmt = m_connection.prepareCall(SQL_block)) {

            // set argument values
            if (outValue != null)
                stmt.setDouble(1, outValue);
            else
                stmt.setNull(1, Types.DOUBLE);
            // The int is widened to a long without loss.
            stmt.setLong(2, outBandId);

            // If option is given, use it, otherwise pass NULL
            if (gops != null) {
                stmt.setString(3, gops);
            } else {
                stmt.setNull(3, Types.VARCHAR);
            }

            // rwindow is only sent as an input array here and is never filled in.
            if (rwindow != null) {
                stmt.setArray(4, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", rwindow));
            } else {
                stmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            }

            // The flag is sent as the text "True" or "False".
            if (isBoolean)
                stmt.setString(5, "True");
            else
                stmt.setString(5, "False");
            if (valBoolean != null)
                stmt.setDouble(6, valBoolean);
            else
                stmt.setNull(6, Types.DOUBLE);

            if (parallel != null) {
                stmt.setString(7, parallel);
            } else {
                stmt.setNull(7, Types.VARCHAR);
            }

            // register out parameters
            stmt.registerOutParameter(8, Types.VARCHAR);

            // execute the statement
            stmt.execute();
            String error;
            // Both SQL NULL and the text "null" mean success.
            if (!((error = stmt.getString(8)) == null || error.equals("null"))) {
                stmt.close();
                throw new Exception(error);
            }

            stmt.close();
        }
    }

    /**
     * @hidden
     */
    public void rasterMathOp(SdoGeoRaster input, SdoGeoRaster input0, JGeometry geom, Double outValue, int outBandId,
            String gops, SdoGeoRaster output, double[] rwindow, boolean isBoolean, Double valBoolean, String parallel,
            int numberThreads) throws Exception {

        // Placeholders are numbered 1 geometry, 2 outValue, 3 outBandId, 4 gops, 5 rwindow, 6
        // boolean flag, 7 boolean value, 8 caller parallel string and 9 the setting built from
        // numberThreads. The exception part supplies 10 for the error text.
        String SQL_block = "declare\n" +
                "  gr  sdo_georaster;\n" +
                "  gr0 sdo_georaster;\n" +
                "  gr1 sdo_georaster;\n" +
                SdoGeorAggrPKG.getValidateProcStr() +
                "begin\n" +
                SdoGeorAggrPKG.getValidateStmtStr(m_connection, input, "gr", false, false) +
                SdoGeorAggrPKG.getValidateStmtStr(m_connection, output, "gr1", false, true) +
                SdoGeorAggrPKG.getValidateStmtStr(m_connection, input0, "gr0", true, false) +
                "   sdo_geor_ra.rasterMathOp(gr,gr0,?,?,?,?,gr1,?,?,?,?,?);\n" +
                SdoGeorAggrPKG.getUpdateStmtStr(m_connection, output, "gr1") +
                SdoGeorAggrPKG.getExceptionStmtStr() +
                "end;";

        try (CallableStatement stmt = m_connection.prepareCall(SQL_block)) {

            // set argument values
            if (geom != null) {
                // The geometry is converted to a database object with this connection. A null
                // geometry is sent as a typed SQL NULL.
                stmt.setObject(1, JGeometry.storeJS(geom, m_connection));
            } else {
                stmt.setNull(1, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
            }
            if (outValue != null)
                stmt.setDouble(2, outValue);
            else
                stmt.setNull(2, Types.DOUBLE);
            // The int is widened to a long without loss.
            stmt.setLong(3, outBandId);

            // If option is given, use it, otherwise pass NULL
            if (gops != null) {
                stmt.setString(4, gops);
            } else {
                stmt.setNull(4, Types.VARCHAR);
            }

            // rwindow is only an input array here and is never filled in.
            if (rwindow != null) {
                stmt.setArray(5, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", rwindow));
            } else {
                stmt.setNull(5, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            }

            // The flag is sent as the text "True" or "False".
            if (isBoolean)
                stmt.setString(6, "True");
            else
                stmt.setString(6, "False");
            if (valBoolean != null)
                stmt.setDouble(7, valBoolean);
            else
                stmt.setNull(7, Types.DOUBLE);

            // The caller string and the numberThreads setting are bound to separate positions, so
            // both can be sent at once.
            if (parallel != null) {
                stmt.setString(8, parallel);
            } else {
                stmt.setNull(8, Types.VARCHAR);
            }

            // Only counts above 1 produce a setting. For example, 3 gives "parallel=3", while
            // other counts send NULL.
            if (numberThreads > 1) {
                stmt.setString(9, "parallel=" + numberThreads);
            } else {
                stmt.setNull(9, Types.VARCHAR);
            }

            // register out parameters
            stmt.registerOutParameter(10, Types.VARCHAR);

            // execute the statement
            stmt.execute();
            String error;
            // Both SQL NULL and the text "null" mean success.
            if (!((error = stmt.getString(10)) == null || error.equals("null"))) {
                stmt.close();
                throw new Exception(error);
            }

            stmt.close();
        }
    }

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
	
	/**
	 * Over integrates the image in the input <code>raster</code> object with either the image in a
        second SDO_GEORASTER object, as specified by the <code>extra_raster</code> parameter, 
        or the shapes in a window or geometry.
	 * The window is truncated to long values and the result is returned in a blob.
	 * 
	 * @throws Exception
	 */
    @Deprecated
	public void over(SdoGeoRaster raster, SdoGeoRaster otherRaster, double[] window, String option, Blob[] sdoblob, JGeometry[] otherGeom, double[] oWin, boolean nodata, Double setnull) throws Exception{
		long[] rwindow = null;
    	// Requires at least four elements. Each is cast to long, which truncates toward zero, so
    	// {10.9, 20.2, -0.5, 99.99} becomes {10, 20, 0, 99}. A null window passes SQL NULL.
    	if(window != null) rwindow = new long[] {(long)window[0],(long)window[1],(long)window[2],(long)window[3]}; 
		
		// Always allocated because the long overload writes into it whenever it is non-null. The
		// caller's oWin may be null.
		long[] roWin = new long[4];
		over(raster, otherRaster, rwindow, option, sdoblob, otherGeom,roWin, nodata, setnull);
		if(oWin != null){
			// Widens the whole-number window back to double. A null oWin skips the copy.
			oWin[0] = roWin[0];oWin[1] = roWin[1];oWin[2] = roWin[2];oWin[3] = roWin[3];
		}
    }
	/**
	 * Over integrates the image in the input <code>raster</code> object with either the image in a
        second SDO_GEORASTER object, as specified by the <code>extra_raster</code> parameter, 
        or the shapes in a window or geometry.
	 * The result is returned in a blob together with its geometry and output window.
	 * 
	 * @throws Exception
	 */
    public void over(SdoGeoRaster raster, SdoGeoRaster otherRaster, long[] window, String option, Blob[] sdoblob, JGeometry[] otherGeom, long[] oWin, boolean nodata, Double setnull) throws Exception{
    	
		String sqlString = "";
		sqlString += "declare\n";
		sqlString += "  gr  sdo_georaster;\n";
		sqlString += "  gr0 sdo_georaster;\n";
		sqlString += "  lb  blob;\n";
		sqlString += "  oWin sdo_number_array;\n";
		sqlString += SdoGeorAggrPKG.getValidateProcStr();
		sqlString += "begin\n";
		// Gives lb a temporary LOB locator before it is passed to over as the output target.
		sqlString += "   dbms_lob.createtemporary(lb, true);\n";
		sqlString += SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster,"gr",false,false);
		sqlString += SdoGeorAggrPKG.getValidateStmtStr(m_connection, otherRaster,"gr0",false,false);
		// Placeholders are numbered in text order: 1 window, 2 option, 3 geometry out, 4 nodata, 5
		// setnull. 6 is the blob and 7 to 10 are the window values, so adding a "?" here shifts
		// every index below. The 11th placeholder comes after the ten written here and is read as
		// the error message.
		sqlString += "   sdo_geor_ra.over(gr,gr0,?,?,lb,?,oWin,?,?);\n";
		sqlString += "   ?:=lb;\n";
		// PL/SQL collections are 1-based, so oWin(1) to oWin(4) map to Java oWin[0] to oWin[3].
		sqlString += "   ?:=oWin(1);\n";
		sqlString += "   ?:=oWin(2);\n";
		sqlString += "   ?:=oWin(3);\n";
		sqlString += "   ?:=oWin(4);\n";
		sqlString += SdoGeorAggrPKG.getExceptionStmtStr();
		sqlString += "end;";
		
		try (CallableStatement cstmt = m_connection.prepareCall(sqlString)){
			// The window goes to the database as a number array. A null window is bound as a typed
			// SQL NULL so the array type still resolves.
			if(window != null) cstmt.setArray(1, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", window));
			else cstmt.setNull(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
			
			if(option != null) cstmt.setString(2, option);
			else cstmt.setNull(2, Types.VARCHAR);
			
			// Flags are sent as the strings "True" and "False", not as SQL booleans.
			if(nodata) cstmt.setString(4, "True");
			else cstmt.setString(4, "False");
			
			if(setnull != null) cstmt.setDouble(5, setnull);
			else cstmt.setNull(5, Types.DOUBLE);
						
			cstmt.registerOutParameter(3, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
			cstmt.registerOutParameter(6, OracleTypes.BLOB);
    		cstmt.registerOutParameter(7, Types.NUMERIC);
    		cstmt.registerOutParameter(8, Types.NUMERIC);
    		cstmt.registerOutParameter(9, Types.NUMERIC);
    		cstmt.registerOutParameter(10, Types.NUMERIC);
			
			cstmt.registerOutParameter(11, Types.VARCHAR);

			cstmt.execute();

			String ex_mesg = cstmt.getString(11);
			// The literal string "null" also counts as no error. Outputs are read only after this
			// check, so a failed call never fills sdoblob or otherGeom.
			if ((ex_mesg != null) && (!ex_mesg.equals("null"))) {
				// The try-with-resources closes the statement again. By JDBC, a second close on a
				// closed statement has no effect.
				cstmt.close();
				throw new Exception(ex_mesg);
			}
			
			// sdoblob and otherGeom must be non-null and hold at least one element. Only oWin is
			// optional.
			sdoblob[0] = cstmt.getBlob(6);	
			otherGeom[0] = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(cstmt.getObject(3)));
						
			if(oWin != null){
				// getLong returns 0 for SQL NULL, so a missing window value reads as 0.
				oWin[0] = cstmt.getLong(7);
	    		oWin[1] = cstmt.getLong(8);
	    		oWin[2] = cstmt.getLong(9);
	    		oWin[3] = cstmt.getLong(10);
			}
			
    		cstmt.close();
    	} 
    }
	/**
	 * Over integrates the image in the input <code>raster</code> object with either the image in a
        second SDO_GEORASTER object, as specified by the <code>extra_raster</code> parameter, 
        or the shapes in a window or geometry.
	 * The result is written into the <code>result</code> raster.
	 * 
	 * @throws Exception
	 */
	public void over(SdoGeoRaster raster, SdoGeoRaster otherRaster, JGeometry geom, String option, SdoGeoRaster result,  boolean gcps, Double setnull, boolean order, int process) throws Exception{

		String sprocess = null;
		// Values of 1 or less send NULL. For example, 4 becomes "parallel=4".
		if(process>1) sprocess = "parallel="+process;
		
		String sqlString = "";
		sqlString += "declare\n";
		sqlString += "  gr  sdo_georaster;\n";
		sqlString += "  gr0 sdo_georaster;\n";
		sqlString += "  gr1 sdo_georaster;\n";

		sqlString += SdoGeorAggrPKG.getValidateProcStr();
		sqlString += "begin\n";
		sqlString += SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster,"gr",false,false);
		sqlString += SdoGeorAggrPKG.getValidateStmtStr(m_connection, otherRaster,"gr0",false,false);
		sqlString += SdoGeorAggrPKG.getValidateStmtStr(m_connection, result,"gr1",false,true);
		// Placeholders: 1 geometry, 2 option, 3 gcps, 4 setnull, 5 order, 6 parallel option.
		// Placeholder 7 follows in the later text and is read as the error message.
		sqlString += "   sdo_geor_ra.over(gr,gr0,?,?,gr1,?,?,?,?);\n";
		// Placed after the over call so it is built on gr1 as that call leaves it.
		sqlString += SdoGeorAggrPKG.getUpdateStmtStr(m_connection, result,"gr1");
		sqlString += SdoGeorAggrPKG.getExceptionStmtStr();
		sqlString += "end;";
		
		try (CallableStatement cstmt = m_connection.prepareCall(sqlString)){
			if(geom != null) cstmt.setObject(1, JGeometry.storeJS(geom, m_connection));
			else cstmt.setNull(1, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
			
			if(option != null) cstmt.setString(2, option);
			else cstmt.setNull(2, Types.VARCHAR);
			
			if(gcps) cstmt.setString(3, "True");
			else cstmt.setString(3, "False");
			
			if(setnull != null) cstmt.setDouble(4, setnull);
			else cstmt.setNull(4, Types.DOUBLE);
			
			if(order) cstmt.setString(5, "True");
			else cstmt.setString(5, "False");
			
			if(sprocess != null) cstmt.setString(6, sprocess);
			else cstmt.setNull(6, Types.VARCHAR);
						
			cstmt.registerOutParameter(7, Types.VARCHAR);

			cstmt.execute();

			String ex_mesg = cstmt.getString(7);
			if ((ex_mesg != null) && (!ex_mesg.equals("null"))) {
				cstmt.close();
				throw new Exception(ex_mesg);
			}
			
			cstmt.close();
		} 
	}
	/**
	 * Over integrates the image in the input <code>raster</code> object with either the image in a
        second SDO_GEORASTER object, as specified by the <code>extra_raster</code> parameter, 
        or the shapes in a window or geometry.
	 * The output window is returned as double values.
	 * 
	 * @throws Exception
	 */
    @Deprecated
	public void over(SdoGeoRaster raster, SdoGeoRaster otherRaster, JGeometry geom, String option, Blob[] sdoblob, JGeometry[] otherGeom, double[] oWin, boolean gcps, Double setnull, boolean nodata) throws Exception{
    	long[] roWin = new long[4];
		// This delegates to the long overload, which always receives a four-element array.
		over(raster, otherRaster, geom, option, sdoblob, otherGeom,roWin, gcps, setnull, nodata);
		if(oWin != null){
			oWin[0] = roWin[0];oWin[1] = roWin[1];oWin[2] = roWin[2];oWin[3] = roWin[3];
		}
    }
    	/**
    	 * Over integrates the image in the input <code>raster</code> object with either the image in a
            second SDO_GEORASTER object, as specified by the <code>extra_raster</code> parameter, 
            or the shapes in a window or geometry.
    	 * The result is returned in a blob together with its geometry and output window.
    	 * 
    	 * @throws Exception
    	 */
    public void over(SdoGeoRaster raster, SdoGeoRaster otherRaster, JGeometry geom, String option, Blob[] sdoblob, JGeometry[] otherGeom, long[] oWin, boolean gcps, Double setnull, boolean nodata) throws Exception{
    	
		String sqlString = "";
		sqlString += "declare\n";
		sqlString += "  gr  sdo_georaster;\n";
		sqlString += "  gr0 sdo_georaster;\n";
		sqlString += "  lb  blob;\n";
		sqlString += "  oWin sdo_number_array;\n";
		sqlString += SdoGeorAggrPKG.getValidateProcStr();
		sqlString += "begin\n";
		sqlString += "   dbms_lob.createtemporary(lb, true);\n";
		sqlString += SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster,"gr",false,false);
		sqlString += SdoGeorAggrPKG.getValidateStmtStr(m_connection, otherRaster,"gr0",false,false);
		// Placeholders: 1 geometry, 2 option, 3 geometry out, 4 gcps, 5 setnull, 6 nodata. 7 is
		// the blob, 8 to 11 are the window values, and 12 is read as the error message. The
		// boolean order differs from the window overload.
		sqlString += "   sdo_geor_ra.over(gr,gr0,?,?,lb,?,oWin,?,?,?);\n";
		sqlString += "   ?:=lb;\n";
		sqlString += "   ?:=oWin(1);\n";
		sqlString += "   ?:=oWin(2);\n";
		sqlString += "   ?:=oWin(3);\n";
		sqlString += "   ?:=oWin(4);\n";
		sqlString += SdoGeorAggrPKG.getExceptionStmtStr();
		sqlString += "end;";
		
		try (CallableStatement cstmt = m_connection.prepareCall(sqlString)){
			if(geom != null) cstmt.setObject(1, JGeometry.storeJS(geom, m_connection));
			else cstmt.setNull(1, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
			
			if(option != null) cstmt.setString(2, option);
			else cstmt.setNull(2, Types.VARCHAR);
			
			// Index 4, not 3, because 3 is the geometry output registered below.
			if(gcps) cstmt.setString(4, "True");
			else cstmt.setString(4, "False");
			
			if(setnull != null) cstmt.setDouble(5, setnull);
			else cstmt.setNull(5, Types.DOUBLE);
			
			if(nodata) cstmt.setString(6, "True");
			else cstmt.setString(6, "False");
						
			cstmt.registerOutParameter(3, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
			cstmt.registerOutParameter(7, OracleTypes.BLOB);
    		cstmt.registerOutParameter(8, Types.NUMERIC);
    		cstmt.registerOutParameter(9, Types.NUMERIC);
    		cstmt.registerOutParameter(10, Types.NUMERIC);
    		cstmt.registerOutParameter(11, Types.NUMERIC);
			
			cstmt.registerOutParameter(12, Types.VARCHAR);

			cstmt.execute();

			String ex_mesg = cstmt.getString(12);
			if ((ex_mesg != null) && (!ex_mesg.equals("null"))) {
				cstmt.close();
				throw new Exception(ex_mesg);
			}
			
			sdoblob[0] = cstmt.getBlob(7);	
			otherGeom[0] = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(cstmt.getObject(3)));
						
			if(oWin != null){
				oWin[0] = cstmt.getLong(8);
	    		oWin[1] = cstmt.getLong(9);
	    		oWin[2] = cstmt.getLong(10);
	    		oWin[3] = cstmt.getLong(11);
			}
			
    		cstmt.close();
    	} 
    }
	/**
	 * Stacks the given rasters into the <code>raster</code> object.
	 * 
	 * @throws Exception
	 */
	public void stack(SdoGeoRaster[] rasStack, double[] redands, int[] bands, String interpolation, String option, SdoGeoRaster raster, boolean setnull, Double ndvalue, int process) throws Exception{

		String sprocess = null;
		if(process>1) sprocess = "parallel="+process;
		
		String sqlString = "";
		sqlString += "declare\n";
		sqlString += "  gr  sdo_georaster;\n";
		sqlString += "  gr1 sdo_georaster;\n";
		sqlString += "  georArray sdo_georaster_array;\n";
		sqlString += SdoGeorAggrPKG.getValidateProcStr();
		sqlString += "begin\n";
		// The collection is constructed empty before the statements that fill it from rasStack. An
		// uninitialized PL/SQL collection cannot be extended or indexed.
		sqlString += "   georArray:=sdo_georaster_array();\n";
		sqlString += SdoGeorAggrPKG.getValidateStmtStr(m_connection,rasStack,"georArray","gr");
		sqlString += SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster,"gr1",false,true);
		// Placeholders: 1 number array, 2 bands, 3 interpolation, 4 option, 5 setnull, 6 ndvalue,
		// 7 parallel option. 8 is read as the error message.
		sqlString += "   sdo_geor_ra.stack(georArray,?,?,?,?,gr1,?,?,?);\n";
		sqlString += SdoGeorAggrPKG.getUpdateStmtStr(m_connection, raster,"gr1");
		sqlString += SdoGeorAggrPKG.getExceptionStmtStr();
		sqlString += "end;";
		
		try (CallableStatement cstmt = m_connection.prepareCall(sqlString)){
			// redands is bound from double values and bands from int values, both as the same
			// number-array type.
			if(redands!= null) cstmt.setArray(1, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", redands));
			else cstmt.setNull(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

			if(bands!= null) cstmt.setArray(2, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", bands));
			else cstmt.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
			
			if(interpolation != null) cstmt.setString(3, interpolation);
			else cstmt.setNull(3, Types.VARCHAR);
			
			if(option != null) cstmt.setString(4, option);
			else cstmt.setNull(4, Types.VARCHAR);
			
			if(setnull) cstmt.setString(5, "True");
			else cstmt.setString(5, "False");
			
			if(ndvalue != null) cstmt.setDouble(6, ndvalue);
			else cstmt.setNull(6, Types.DOUBLE);
			
			if(sprocess != null) cstmt.setString(7, sprocess);
			else cstmt.setNull(7, Types.VARCHAR);
			
			cstmt.registerOutParameter(8, Types.VARCHAR);

			cstmt.execute();

			String ex_mesg = cstmt.getString(8);
			if ((ex_mesg != null) && (!ex_mesg.equals("null"))) {
				cstmt.close();
				throw new Exception(ex_mesg);
			}
			
			cstmt.close();
		} 
	}
	/**
	 * Stacks the given rasters and returns the result in a blob together with its geometry and output window.
	 * 
	 * @throws Exception
	 */
	public void stack(SdoGeoRaster[] rasStack, double[] redands, int[] bands, String interpolation, String option, Blob[] sdoblob, JGeometry[] otherGeom, double[] oWin, boolean setnull, Double ndvalue) throws Exception{
		
		String sqlString = "";
		sqlString += "declare\n";
		sqlString += "  gr  sdo_georaster;\n";
		sqlString += "  georArray sdo_georaster_array;\n";
		sqlString += "  lb  blob;\n";
		sqlString += "  oWin sdo_number_array;\n";
		sqlString += SdoGeorAggrPKG.getValidateProcStr();
		sqlString += "begin\n";
		sqlString += "   dbms_lob.createtemporary(lb, true);\n";
		sqlString += "   georArray:=sdo_georaster_array();\n";
		sqlString += SdoGeorAggrPKG.getValidateStmtStr(m_connection,rasStack,"georArray","gr");
		// Placeholders: 1 to 4 as in the other stack calls, 5 geometry out, 6 setnull, 7 ndvalue.
		// 8 is the blob, 9 to 12 are the window values, and 13 is read as the error message.
		sqlString += "   sdo_geor_ra.stack(georArray,?,?,?,?,lb,?,oWin,?,?);\n";
		sqlString += "   ?:=lb;\n";
		sqlString += "   ?:=oWin(1);\n";
		sqlString += "   ?:=oWin(2);\n";
		sqlString += "   ?:=oWin(3);\n";
		sqlString += "   ?:=oWin(4);\n";
		sqlString += SdoGeorAggrPKG.getExceptionStmtStr();
		sqlString += "end;";
		
		try (CallableStatement cstmt = m_connection.prepareCall(sqlString)){
			if(redands!= null) cstmt.setArray(1, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", redands));
			else cstmt.setNull(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

			if(bands!= null) cstmt.setArray(2, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", bands));
			else cstmt.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
			
			if(interpolation != null) cstmt.setString(3, interpolation);
			else cstmt.setNull(3, Types.VARCHAR);
			
			if(option != null) cstmt.setString(4, option);
			else cstmt.setNull(4, Types.VARCHAR);
			
			// Index 6, not 5, because 5 is the geometry output.
			if(setnull) cstmt.setString(6, "True");
			else cstmt.setString(6, "False");
			
			if(ndvalue != null) cstmt.setDouble(7, ndvalue);
			else cstmt.setNull(7, Types.DOUBLE);
						
			cstmt.registerOutParameter(5, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
			cstmt.registerOutParameter(8, OracleTypes.BLOB);
    		cstmt.registerOutParameter(9, Types.NUMERIC);
    		cstmt.registerOutParameter(10, Types.NUMERIC);
    		cstmt.registerOutParameter(11, Types.NUMERIC);
    		cstmt.registerOutParameter(12, Types.NUMERIC);
			
			cstmt.registerOutParameter(13, Types.VARCHAR);

			cstmt.execute();

			String ex_mesg = cstmt.getString(13);
			if ((ex_mesg != null) && (!ex_mesg.equals("null"))) {
				cstmt.close();
				throw new Exception(ex_mesg);
			}
			
			sdoblob[0] = cstmt.getBlob(8);	
			otherGeom[0] = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(cstmt.getObject(5)));
						
			// The double[] window receives values read with getLong, so it only ever holds whole
			// numbers.
			if(oWin != null){
				oWin[0] = cstmt.getLong(9);
	    		oWin[1] = cstmt.getLong(10);
	    		oWin[2] = cstmt.getLong(11);
	    		oWin[3] = cstmt.getLong(12);
			}
			
    		cstmt.close();
    	} 
	}
	/**
	 * Stacks the given rasters within the region <code>roi</code> into the <code>raster</code> object.
	 * 
	 * @throws Exception
	 */
	public void stack(SdoGeoRaster[] rasStack, JGeometry roi, int[] bands, String interpolation, String option, SdoGeoRaster raster, boolean setnull, Double ndvalue, boolean cbb, int process) throws Exception{

		String sprocess = null;
		if(process>1) sprocess = "parallel="+process;
		
		String sqlString = "";
		sqlString += "declare\n";
		sqlString += "  gr  sdo_georaster;\n";
		sqlString += "  gr1 sdo_georaster;\n";
		sqlString += "  georArray sdo_georaster_array;\n";
		sqlString += SdoGeorAggrPKG.getValidateProcStr();
		sqlString += "begin\n";
		sqlString += "   georArray:=sdo_georaster_array();\n";
		sqlString += SdoGeorAggrPKG.getValidateStmtStr(m_connection,rasStack,"georArray","gr");
		sqlString += SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster,"gr1",false,true);
		// Placeholders: 1 roi, 2 bands, 3 interpolation, 4 option, 5 setnull, 6 ndvalue, 7 cbb, 8
		// parallel option. 9 is read as the error message.
		sqlString += "   sdo_geor_ra.stack(georArray,?,?,?,?,gr1,?,?,?,?);\n";
		sqlString += SdoGeorAggrPKG.getUpdateStmtStr(m_connection, raster,"gr1");
		sqlString += SdoGeorAggrPKG.getExceptionStmtStr();
		sqlString += "end;";
		
		try (CallableStatement cstmt = m_connection.prepareCall(sqlString)){
			// A null roi is bound as a typed SQL NULL geometry rather than omitted, which keeps
			// the argument count fixed.
			if(roi != null) cstmt.setObject(1, JGeometry.storeJS(roi, m_connection));
			else cstmt.setNull(1, Types.STRUCT, "MDSYS.SDO_GEOMETRY");

			if(bands!= null) cstmt.setArray(2, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", bands));
			else cstmt.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
			
			if(interpolation != null) cstmt.setString(3, interpolation);
			else cstmt.setNull(3, Types.VARCHAR);
			
			if(option != null) cstmt.setString(4, option);
			else cstmt.setNull(4, Types.VARCHAR);
			
			if(setnull) cstmt.setString(5, "True");
			else cstmt.setString(5, "False");
			
			if(ndvalue != null) cstmt.setDouble(6, ndvalue);
			else cstmt.setNull(6, Types.DOUBLE);
			
			if(cbb) cstmt.setString(7, "True");
			else cstmt.setString(7, "False");
			
			if(sprocess != null) cstmt.setString(8, sprocess);
			else cstmt.setNull(8, Types.VARCHAR);
						
			cstmt.registerOutParameter(9, Types.VARCHAR);

			cstmt.execute();

			String ex_mesg = cstmt.getString(9);
			if ((ex_mesg != null) && (!ex_mesg.equals("null"))) {
				cstmt.close();
				throw new Exception(ex_mesg);
			}
			
			cstmt.close();
		} 
	}
	/**
	 * Stacks the given rasters within the region <code>roi</code> and returns the result in a blob
	 * together with its geometry and output window.
	 * 
	 * @throws Exception
	 */
	public void stack(SdoGeoRaster[] rasStack, JGeometry roi, int[] bands, String interpolation, String option, Blob[] sdoblob, JGeometry[] otherGeom, double[] oWin, boolean setnull, Double ndvalue, boolean cbb) throws Exception{
		
		String sqlString = "";
		sqlString += "declare\n";
		sqlString += "  gr  sdo_georaster;\n";
		sqlString += "  georArray sdo_georaster_array;\n";
		sqlString += "  lb  blob;\n";
		sqlString += "  oWin sdo_number_array;\n";
		sqlString += SdoGeorAggrPKG.getValidateProcStr();
		sqlString += "begin\n";
		sqlString += "   dbms_lob.createtemporary(lb, true);\n";
		sqlString += "   georArray:=sdo_georaster_array();\n";
		sqlString += SdoGeorAggrPKG.getValidateStmtStr(m_connection,rasStack,"georArray","gr");
		// Placeholders: 1 roi, 2 bands, 3 interpolation, 4 option, 5 geometry out, 6 setnull, 7
		// ndvalue, 8 cbb. 9 is the blob, 10 to 13 are the window values, and 14 is read as the
		// error message.
		sqlString += "   sdo_geor_ra.stack(georArray,?,?,?,?,lb,?,oWin,?,?,?);\n";
		sqlString += "   ?:=lb;\n";
		sqlString += "   ?:=oWin(1);\n";
		sqlString += "   ?:=oWin(2);\n";
		sqlString += "   ?:=oWin(3);\n";
		sqlString += "   ?:=oWin(4);\n";
		sqlString += SdoGeorAggrPKG.getExceptionStmtStr();
		sqlString += "end;";
		
		try (CallableStatement cstmt = m_connection.prepareCall(sqlString)){
			if(roi != null) cstmt.setObject(1, JGeometry.storeJS(roi, m_connection));
			else cstmt.setNull(1, Types.STRUCT, "MDSYS.SDO_GEOMETRY");

			if(bands!= null) cstmt.setArray(2, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", bands));
			else cstmt.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
			
			if(interpolation != null) cstmt.setString(3, interpolation);
			else cstmt.setNull(3, Types.VARCHAR);
			
			if(option != null) cstmt.setString(4, option);
			else cstmt.setNull(4, Types.VARCHAR);
			
			if(setnull) cstmt.setString(6, "True");
			else cstmt.setString(6, "False");
			
			if(ndvalue != null) cstmt.setDouble(7, ndvalue);
			else cstmt.setNull(7, Types.DOUBLE);
			
			if(cbb) cstmt.setString(8, "True");
			else cstmt.setString(8, "False");
						
			cstmt.registerOutParameter(5, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
			cstmt.registerOutParameter(9, OracleTypes.BLOB);
    		cstmt.registerOutParameter(10, Types.NUMERIC);
    		cstmt.registerOutParameter(11, Types.NUMERIC);
    		cstmt.registerOutParameter(12, Types.NUMERIC);
    		cstmt.registerOutParameter(13, Types.NUMERIC);
			
			cstmt.registerOutParameter(14, Types.VARCHAR);

			cstmt.execute();

			String ex_mesg = cstmt.getString(14);
			if ((ex_mesg != null) && (!ex_mesg.equals("null"))) {
				cstmt.close();
				throw new Exception(ex_mesg);
			}
			
			// The blob is index 9 here, not 8, because cbb takes 8.
			sdoblob[0] = cstmt.getBlob(9);	
			otherGeom[0] = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(cstmt.getObject(5)));
						
			if(oWin != null){
				oWin[0] = cstmt.getLong(10);
	    		oWin[1] = cstmt.getLong(11);
	    		oWin[2] = cstmt.getLong(12);
	    		oWin[3] = cstmt.getLong(13);
			}
			
    		cstmt.close();
    	} 
	}
}
