package oracle.spatial.georaster.sql;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Types;

import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;

/**
 * Thin JDBC wrappers around SDO_GEOR calls. Each method builds one anonymous PL/SQL block: it
 * declares gr, loads and validates the raster into gr through the SdoGeorAggrPKG helpers, makes
 * the single SDO_GEOR call, then adds the shared exception text. Placeholders are bound by
 * position, so an edited call string must keep the bind indices in step.
 */
public class SdoGeorPKG {
    private OracleConnection m_connection;
    /**
     * The Java argument order differs from the SQL order. The call takes band first, then x, y and
     * layer, so the setInt indices follow the call text, not this signature.
     */
    public double getBitmapMaskValue(SdoGeoRaster raster, int x, int y, int layer, int band) throws Exception {
        // The validation text adds no placeholders, which is why the first "?" in the call is bind
        // 1 below.
        String s = ("declare\n" + "  gr sdo_georaster;\n") + SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, false);
        // Bind 1 is the function result and binds 2 to 5 are its arguments. The one extra
        // placeholder, bind 6, comes from the exception text and carries any error message back.
        s += "   ?:=sdo_geor.getBitmapMaskValue(gr,?,?,?,?);\n" + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";
        try (CallableStatement csmt = m_connection.prepareCall(s)) {
            csmt.registerOutParameter(1, Types.DOUBLE);
            csmt.setInt(2, band);
            csmt.setInt(3, x);
            csmt.setInt(4, y);
            csmt.setInt(5, layer);
            csmt.registerOutParameter(6, Types.VARCHAR);
            csmt.execute();
            // The error parameter is always the index after the call's own placeholders. Adding an
            // argument to the call shifts it by one.
            String err = csmt.getString(6);
            // A null result and the literal text "null" both mean success. Any other text is
            // rethrown as a plain Exception before the result is read.
            if (err != null && !err.equals("null")) {
                csmt.close();
                throw new Exception(err);
            }
            double ret = csmt.getDouble(1);
            csmt.close();
            return ret;
        }
    }

    /**
     * Row and column lists go over as number arrays. Example binds: 1 result, 2 band, 3 rows, 4
     * columns, 5 level, 6 error.
     */
    public BigDecimal[] getCellValues(SdoGeoRaster raster, int rasterBandSelection, int[] pRows, int[] pColumns, int pLevel) throws Exception {
        String s = ("declare\n" + "  gr sdo_georaster;\n") + SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, false);
        s += "   ?:=sdo_geor.getCellValues(gr,?,?,?,?);\n" + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";
        try (CallableStatement csmt = m_connection.prepareCall(s)) {
            // The collection type name must be given for ARRAY out parameters, or the driver
            // cannot describe the result.
            csmt.registerOutParameter(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            csmt.setInt(2, rasterBandSelection);
            Array a2;
            // A null Java array is sent as a typed SQL NULL of the same collection type. The
            // server then receives NULL, not an empty array.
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
            csmt.registerOutParameter(6, Types.VARCHAR);
            csmt.execute();
            String err = csmt.getString(6);
            if (err != null && !err.equals("null")) {
                csmt.close();
                throw new Exception(err);
            }
            BigDecimal[] retrn = null;
            // A NULL result collection yields a null return, not an empty array. The cast relies
            // on the driver mapping NUMBER elements to BigDecimal.
            if (csmt.getArray(1) != null) retrn = (BigDecimal[])csmt.getArray(1).getArray();
            csmt.close();
            return retrn;
        }
    }

    /**
     * Geometry variant of getCellValues. The cells are chosen by pGeometry instead of row and
     * column lists, so there is one less placeholder and the error is bind 5.
     */
    public BigDecimal[] getCellValues(SdoGeoRaster raster, int rasterBandSelection, JGeometry pGeometry, int pLevel) throws Exception {
        String s = ("declare\n" + "  gr sdo_georaster;\n") + SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, false);
        s += "   ?:=sdo_geor.getCellValues(gr,?,?,?);\n" + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";
        try (CallableStatement csmt = m_connection.prepareCall(s)) {
            csmt.registerOutParameter(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            csmt.setInt(2, rasterBandSelection);
            // storeJS converts the JGeometry to a database object for the connection. A null
            // geometry is sent as a NULL typed as MDSYS.SDO_GEOMETRY.
            if (pGeometry != null) csmt.setObject(3, JGeometry.storeJS(pGeometry, m_connection)); else csmt.setNull(3, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
            csmt.setInt(4, pLevel);
            csmt.registerOutParameter(5, Types.VARCHAR);
            csmt.execute();
            String err = csmt.getString(5);
            if (err != null && !err.equals("null")) {
                csmt.close();
                throw new Exception(err);
            }
            BigDecimal[] retrn = null;
            if (csmt.getArray(1) != null) retrn = (BigDecimal[])csmt.getArray(1).getArray();
            csmt.close();
            return retrn;
        }
    }

    /**
     * Writes pValues into the given cells. It has no result placeholder, so binding starts at 1
     * and the error parameter is 6.
     */
    public void changeCellValues(SdoGeoRaster raster, int[] pRows, int[] pColumns, int pLevel, double[] pValues, double[] pBandNoList) throws Exception {
        // The last validation flag is true here and in createTemplate, but false in the geometry
        // overload of changeCellValues.
        String s = ("declare\n" + "  gr sdo_georaster;\n") + SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, true);
        s += "   sdo_geor.changeCellValues(gr,?,?,?,?,?);\n" + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";
        try (CallableStatement csmt = m_connection.prepareCall(s)) {
            Array a2;
            if (pRows != null) {
                a2 = m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", pRows);
                csmt.setArray(1, a2);
            } else csmt.setNull(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            Array a;
            if (pColumns != null) {
                a = m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", pColumns);
                csmt.setArray(2, a);
            } else csmt.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            csmt.setInt(3, pLevel);
            // The double arrays for values and band numbers use the same SDO_NUMBER_ARRAY type as
            // the integer row and column lists.
            if (pValues != null) {
                Array a1 = m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", pValues);
                csmt.setArray(4, a1);
            } else csmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            if (pBandNoList != null) csmt.setArray(5, a = m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", pBandNoList)); else csmt.setNull(5, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            csmt.registerOutParameter(6, Types.VARCHAR);
            csmt.execute();
            String err = csmt.getString(6);
            if (err != null && !err.equals("null")) {
                csmt.close();
                throw new Exception(err);
            }
            csmt.close();
        }
    }

    /**
     * Geometry variant of changeCellValues. Binds: 1 geometry, 2 level, 3 values, 4 band list, 5
     * error.
     */
    public void changeCellValues(SdoGeoRaster raster, JGeometry pGeometry, int pLevel, double[] pValues, double[] pBandNoList) throws Exception {
        String s = ("declare\n" + "  gr sdo_georaster;\n") + SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, false);
        s += "   sdo_geor.changeCellValues(gr,?,?,?,?);\n" + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";
        try (CallableStatement csmt = m_connection.prepareCall(s)) {
            if (pGeometry != null) csmt.setObject(1, JGeometry.storeJS(pGeometry, m_connection)); else csmt.setNull(1, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
            csmt.setInt(2, pLevel);
            if (pValues != null) {
                Array a1 = m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", pValues);
                csmt.setArray(3, a1);
            } else csmt.setNull(3, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            Array a;
            if (pBandNoList != null) csmt.setArray(4, a = m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", pBandNoList)); else csmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            csmt.registerOutParameter(5, Types.VARCHAR);
            csmt.execute();
            String err = csmt.getString(5);
            if (err != null && !err.equals("null")) {
                csmt.close();
                throw new Exception(err);
            }
            csmt.close();
        }
    }

    /**
     * param is passed through as text. A null param becomes a VARCHAR NULL rather than an empty
     * string.
     */
    public BigDecimal[] evaluateDoubles(SdoGeoRaster raster, int rasterBandSelection, int[] pRows, int[] pColumns, int pLevel, String param) throws Exception {
        String s = ("declare\n" + "  gr sdo_georaster;\n") + SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, false);
        s += "   ?:=sdo_geor.evaluateDoubles(gr,?,?,?,?,?);\n" + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";
        try (CallableStatement csmt = m_connection.prepareCall(s)) {
            csmt.registerOutParameter(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            csmt.setInt(2, rasterBandSelection);
            Array a2;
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
            if (param != null) csmt.setString(6, param); else csmt.setNull(6, Types.VARCHAR);
            csmt.registerOutParameter(7, Types.VARCHAR);
            csmt.execute();
            String err = csmt.getString(7);
            if (err != null && !err.equals("null")) {
                csmt.close();
                throw new Exception(err);
            }
            BigDecimal retrn[];
            retrn = null;
            if (csmt.getArray(1) != null) retrn = (BigDecimal[])csmt.getArray(1).getArray();
            csmt.close();
            return retrn;
        }
    }

    /**
     * Geometry variant of evaluateDoubles. Binds: 1 result, 2 band, 3 geometry, 4 level, 5 param,
     * 6 error.
     */
    public BigDecimal[] evaluateDoubles(SdoGeoRaster raster, int rasterBandSelection, JGeometry pGeometry, int pLevel, String param) throws Exception {
        String s = ("declare\n" + "  gr sdo_georaster;\n") + SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, false);
        s += "   ?:=sdo_geor.evaluateDoubles(gr,?,?,?,?);\n" + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";
        try (CallableStatement csmt = m_connection.prepareCall(s)) {
            csmt.registerOutParameter(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            csmt.setInt(2, rasterBandSelection);
            if (pGeometry != null) csmt.setObject(3, JGeometry.storeJS(pGeometry, m_connection)); else csmt.setNull(3, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
            csmt.setInt(4, pLevel);
            if (param != null) csmt.setString(5, param); else csmt.setNull(5, Types.VARCHAR);
            csmt.registerOutParameter(6, Types.VARCHAR);
            csmt.execute();
            String err = csmt.getString(6);
            if (err != null && !err.equals("null")) {
                csmt.close();
                throw new Exception(err);
            }
            BigDecimal retrn[];
            retrn = null;
            if (csmt.getArray(1) != null) retrn = (BigDecimal[])csmt.getArray(1).getArray();
            csmt.close();
            return retrn;
        }
    }

    /**
     * Unlike getCellValues, level comes before the band selection here, both in this signature and
     * in the call.
     */
    public BigDecimal[] getBitmapMaskValues(SdoGeoRaster raster, int pLevel, int rasterBandSelection, int[] pRows, int[] pColumns) throws Exception {
        String s = ("declare\n" + "  gr sdo_georaster;\n") + SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, false);
        s += "   ?:=sdo_geor.getBitmapMaskValues(gr,?,?,?,?);\n" + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";
        try (CallableStatement csmt = m_connection.prepareCall(s)) {
            csmt.registerOutParameter(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            csmt.setInt(2, pLevel);
            csmt.setInt(3, rasterBandSelection);
            Array a2;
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
            String err = csmt.getString(6);
            if (err != null && !err.equals("null")) {
                csmt.close();
                throw new Exception(err);
            }
            BigDecimal[] retrn = null;
            if (csmt.getArray(1) != null) retrn = (BigDecimal[])csmt.getArray(1).getArray();
            csmt.close();
            return retrn;
        }
    }

    /**
     * Geometry variant of getBitmapMaskValues. Level is bind 2 and band is bind 3, ahead of the
     * geometry at bind 4.
     */
    public BigDecimal[] getBitmapMaskValues(SdoGeoRaster raster, int pLevel, int rasterBandSelection, JGeometry pGeometry) throws Exception {
        String s = ("declare\n" + "  gr sdo_georaster;\n") + SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, false);
        s += "   ?:=sdo_geor.getBitmapMaskValues(gr,?,?,?);\n" + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";
        try (CallableStatement csmt = m_connection.prepareCall(s)) {
            csmt.registerOutParameter(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            csmt.setInt(2, pLevel);
            csmt.setInt(3, rasterBandSelection);
            if (pGeometry != null) csmt.setObject(4, JGeometry.storeJS(pGeometry, m_connection)); else csmt.setNull(4, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
            csmt.registerOutParameter(5, Types.VARCHAR);
            csmt.execute();
            String err = csmt.getString(5);
            if (err != null && !err.equals("null")) {
                csmt.close();
                throw new Exception(err);
            }
            BigDecimal[] retrn = null;
            if (csmt.getArray(1) != null) retrn = (BigDecimal[])csmt.getArray(1).getArray();
            csmt.close();
            return retrn;
        }
    }

    /**
     * The update text is appended after the call, so the changed gr is written back inside the
     * same block. It runs before the exception text, so a failure in the call skips it.
     */
    public void setModelCoordLocation(SdoGeoRaster raster, String pLocation) throws Exception {
        String s = ("declare\n" + "  gr sdo_georaster;\n") + SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, false);
        // Only one placeholder is in the call, so the error message is bind 2.
        s += "   sdo_geor.setModelCoordLocation(gr,?);\n" + SdoGeorAggrPKG.getUpdateStmtStr(m_connection, raster, "gr") + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";
        try (CallableStatement csmt = m_connection.prepareCall(s)) {
            if (pLocation != null) csmt.setString(1, pLocation); else csmt.setNull(1, Types.VARCHAR);
            csmt.registerOutParameter(2, Types.VARCHAR);
            csmt.execute();
            String err = csmt.getString(2);
            if (err != null && !err.equals("null")) {
                csmt.close();
                throw new Exception(err);
            }
            csmt.close();
        }
    }

    /**
     * Template, metadata and params are passed as text. Each null becomes a VARCHAR NULL.
     */
    public void createTemplate(SdoGeoRaster raster, int pCameraIndex, String pTemplate, String pMetadata, String pParams) throws Exception {
        // The update text follows createTemplate so the changed gr is stored in the same block.
        String s = ("declare\n" + "  gr sdo_georaster;\n") + SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, true);
        s += " sdo_geor.createTemplate(gr,?,?,?,?);\n" + SdoGeorAggrPKG.getUpdateStmtStr(m_connection, raster, "gr") + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";
        try (CallableStatement csmt = m_connection.prepareCall(s)) {
            csmt.setInt(1, pCameraIndex);
            if (pTemplate != null) csmt.setString(2, pTemplate); else csmt.setNull(2, Types.VARCHAR);
            if (pMetadata != null) csmt.setString(3, pMetadata); else csmt.setNull(3, Types.VARCHAR);
            if (pParams != null) csmt.setString(4, pParams); else csmt.setNull(4, Types.VARCHAR);
            csmt.registerOutParameter(5, Types.VARCHAR);
            csmt.execute();
            String err = csmt.getString(5);
            if (err != null && !err.equals("null")) {
                csmt.close();
                throw new Exception(err);
            }
            csmt.close();
        }
    }

    /**
     * The result is bind 1 and the error is bind 2. The update text appended after the call adds
     * no placeholders, since the error index stays at 2.
     */
    public int getGeoreferenceType(SdoGeoRaster raster) throws Exception {
        String s = ("declare\n" + "  gr sdo_georaster;\n") + SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, false);
        s += "   ?:=sdo_geor.getGeoreferenceType(gr);\n" + SdoGeorAggrPKG.getUpdateStmtStr(m_connection, raster, "gr") + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";
        try (CallableStatement csmt = m_connection.prepareCall(s)) {
            csmt.registerOutParameter(1, Types.INTEGER);
            csmt.registerOutParameter(2, Types.VARCHAR);
            csmt.execute();
            String err = csmt.getString(2);
            if (err != null && !err.equals("null")) {
                csmt.close();
                throw new Exception(err);
            }
            int ret = csmt.getInt(1);
            csmt.close();
            return ret;
        }
    }

    /**
     * Level, column and row are bound with setLong, which widens the int values. The band and
     * extra lists are text, not number arrays.
     */
    public BigDecimal[] evaluateDouble(SdoGeoRaster raster, int pLevel, int pCol, int pRow, String pBList, String pEList) throws Exception {
        String s = ("declare\n" + "  gr sdo_georaster;\n") + SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, false);
        s += "   ?:=sdo_geor.evaluateDouble(gr,?,?,?,?,?);\n" + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";
        try (CallableStatement csmt = m_connection.prepareCall(s)) {
            csmt.registerOutParameter(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            csmt.setLong(2, pLevel);
            csmt.setLong(3, pCol);
            csmt.setLong(4, pRow);
            if (pBList != null) csmt.setString(5, pBList); else csmt.setNull(5, Types.VARCHAR);
            if (pEList != null) csmt.setString(6, pEList); else csmt.setNull(6, Types.VARCHAR);
            csmt.registerOutParameter(7, Types.VARCHAR);
            csmt.execute();
            String err = csmt.getString(7);
            if (err != null && !err.equals("null")) {
                csmt.close();
                throw new Exception(err);
            }
            BigDecimal retrn[] = null;
            if (csmt.getArray(1) != null) retrn = (BigDecimal[])csmt.getArray(1).getArray();
            csmt.close();
            return retrn;
        }
    }

    /**
     * Geometry variant of evaluateDouble. Binds: 1 result, 2 level, 3 geometry, 4 band list, 5
     * extra list, 6 error.
     */
    public BigDecimal[] evaluateDouble(SdoGeoRaster raster, int pLevel, JGeometry pGeometry, String pBList, String pEList) throws Exception {
        String s = ("declare\n" + "  gr sdo_georaster;\n") + SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, false);
        s += "   ?:=sdo_geor.evaluateDouble(gr,?,?,?,?);\n" + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";
        try (CallableStatement csmt = m_connection.prepareCall(s)) {
            csmt.registerOutParameter(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            csmt.setLong(2, pLevel);
            if (pGeometry != null) csmt.setObject(3, JGeometry.storeJS(pGeometry, m_connection)); else csmt.setNull(3, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
            if (pBList != null) csmt.setString(4, pBList); else csmt.setNull(4, Types.VARCHAR);
            if (pEList != null) csmt.setString(5, pEList); else csmt.setNull(5, Types.VARCHAR);
            csmt.registerOutParameter(6, Types.VARCHAR);
            csmt.execute();
            String err = csmt.getString(6);
            if (err != null && !err.equals("null")) {
                csmt.close();
                throw new Exception(err);
            }
            BigDecimal retrn[] = null;
            if (csmt.getArray(1) != null) retrn = (BigDecimal[])csmt.getArray(1).getArray();
            csmt.close();
            return retrn;
        }
    }

    /**
     * The band list is passed as a text value. Example binds: 1 result, 2 level, 3 column, 4 row,
     * 5 bands, 6 error.
     */
    public BigDecimal[] getCellValue(SdoGeoRaster raster, int pLevel, int pCol, int pRow, String pBandNoList) throws Exception {
        String s = ("declare\n" + "  gr sdo_georaster;\n") + SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, false);
        s += "   ?:=sdo_geor.getCellValue(gr,?,?,?,?);\n" + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";
        try (CallableStatement csmt = m_connection.prepareCall(s)) {
            csmt.registerOutParameter(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            csmt.setLong(2, pLevel);
            csmt.setLong(3, pCol);
            csmt.setLong(4, pRow);
            if (pBandNoList != null) csmt.setString(5, pBandNoList); else csmt.setNull(5, Types.VARCHAR);
            csmt.registerOutParameter(6, Types.VARCHAR);
            csmt.execute();
            String err = csmt.getString(6);
            if (err != null && !err.equals("null")) {
                csmt.close();
                throw new Exception(err);
            }
            BigDecimal[] ret = null;
            if (csmt.getArray(1) != null) ret = (BigDecimal[])csmt.getArray(1).getArray();
            csmt.close();
            return ret;
        }
    }

    /**
     * Geometry variant of getCellValue. Binds: 1 result, 2 level, 3 geometry, 4 band list, 5
     * error.
     */
    public BigDecimal[] getCellValue(SdoGeoRaster raster, int pLevel, JGeometry pGeometry, String pBandNoList) throws Exception {
        String s = ("declare\n" + "  gr sdo_georaster;\n") + SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + SdoGeorAggrPKG.getValidateStmtStr(m_connection, raster, "gr", false, false);
        s += "   ?:=sdo_geor.getCellValue(gr,?,?,?);\n" + SdoGeorAggrPKG.getExceptionStmtStr() + "end;";
        try (CallableStatement csmt = m_connection.prepareCall(s)) {
            csmt.registerOutParameter(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            csmt.setLong(2, pLevel);
            if (pGeometry != null) csmt.setObject(3, JGeometry.storeJS(pGeometry, m_connection)); else csmt.setNull(3, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
            if (pBandNoList != null) csmt.setString(4, pBandNoList); else csmt.setNull(4, Types.VARCHAR);
            csmt.registerOutParameter(5, Types.VARCHAR);
            csmt.execute();
            String err = csmt.getString(5);
            if (err != null && !err.equals("null")) {
                csmt.close();
                throw new Exception(err);
            }
            BigDecimal[] ret = null;
            if (csmt.getArray(1) != null) ret = (BigDecimal[])csmt.getArray(1).getArray();
            csmt.close();
            return ret;
        }
    }

}
