package oracle.spatial.georaster.sql;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Types;

import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.JGeoRaster;

/**
 * Wraps the sdo_geor_ra.rasterMathOp procedure overloads. Each method builds one anonymous PL/SQL
 * block, binds its placeholders by position and reads the error text from the last placeholder.
 * The block also reads back a result blob, geometry and window where the overload returns them.
 */
public class SdoGeorRaPKG {
    /**
     * Every method calls prepareCall and createARRAY on this connection, so it must be non-null
     * before any method is used.
     */
    private OracleConnection m_connection = null;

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

}
