package oracle.spatial.georaster.sql;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;

import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.util.GeorUtil;

/**
 * SQL/PLSQL oracle.spatial.georaster.sql.SdoGeorRaPKG 
 */
public class SdoGeorRaPKG 
{
    /**
     * Every PL/SQL block in this class runs on this unwrapped OracleConnection, which also creates
     * the typed ARRAY binds.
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
}
