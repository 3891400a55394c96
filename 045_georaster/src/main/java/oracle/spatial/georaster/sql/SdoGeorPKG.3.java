package oracle.spatial.georaster.sql;

import java.math.BigDecimal;
import java.sql.CallableStatement;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;
import oracle.spatial.geometry.JGeometry;

/**
 * Thin wrapper over SDO_GEOR procedures. Each method builds one anonymous PL/SQL block and runs it
 * on m_connection. The block declares sdo_georaster variables and adds the helper validate text
 * for each one. It then calls one procedure, adds update text for the output variable, and ends
 * with the helper exception text. Every method reads a VARCHAR out parameter at the last marker
 * index and turns a non-empty message into a plain Exception.
 */
public class SdoGeorPKG {

    /**
     * Every method prepares its own statement on this connection and closes it before returning,
     * so no statement outlives a call.
     */
    private OracleConnection m_connection;

    /**
     *  Generates the spatial resolutions of the GeoRaster.<br>
     *  <br>
     *  Returns a BigDecimal[] object representing the resolutions, or null
     *  if none are returned.
     */
    public BigDecimal[] generateSpatialResolutions(SdoGeoRaster gr) throws Exception{

        // Stays null when the procedure returns a NULL array; callers must handle null, not an
        // empty array.
        java.math.BigDecimal[] ret = null;

        // Each call builds a fresh block, so the sdo_georaster variables live only for this one
        // execution.
        String tmpstmtStr = "declare\n";
        tmpstmtStr += "  gr sdo_georaster;\n";
        tmpstmtStr += SdoGeorAggrPKG.getValidateProcStr();
        tmpstmtStr += "begin\n";
        // get validate statement string
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr, "gr", false, true);

        // JDBC markers are numbered by their order in the whole block text. Index 1 is bound to
        // this call's marker, so the validate text before it must add none.
        tmpstmtStr += "   sdo_geor.generateSpatialResolutions(gr,?);\n";

        // get Update statement string
        tmpstmtStr += SdoGeorAggrPKG.getUpdateStmtStr(m_connection, gr,"gr");

        // get Exception statement string
        tmpstmtStr += SdoGeorAggrPKG.getExceptionStmtStr();
        tmpstmtStr += "end;";
        String stmtStr = tmpstmtStr;

        try (CallableStatement cstmt = m_connection.prepareCall(stmtStr)) {

            // The type name must match the PL/SQL collection type of the result, or the driver
            // cannot map the out value.
            cstmt.registerOutParameter(1, oracle.jdbc.OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            // Index 2 is the message marker and comes from text added after the call. Adding a
            // marker to the call shifts the message to a higher index.
            cstmt.registerOutParameter(2, OracleTypes.VARCHAR);

            // execute runs the whole block: validate text, procedure call, update text and
            // exception text, in that order.
            cstmt.execute();
            String msg = cstmt.getString(2);

            // Both SQL NULL and the literal text "null" mean success; any other text, even an
            // empty message, is thrown.
            if(msg != null && !msg.equals("null"))
            {
                // The try block closes the statement again on exit, and JDBC treats close on a
                // closed statement as a no-op.
                cstmt.close();
                throw new Exception(msg);

            }

            // A NULL collection leaves ret null. The cast assumes the driver returns the NUMBER
            // elements as BigDecimal.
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

        String tmpstmtStr = "declare\n";
        tmpstmtStr += "  gr sdo_georaster;\n";
        tmpstmtStr += "  gr1 sdo_georaster;\n";
        tmpstmtStr += SdoGeorAggrPKG.getValidateProcStr();
        tmpstmtStr += "begin\n";

        // Input variables are validated with the last flag false and the output variable with it
        // true. The variable passed with true is also the one given to getUpdateStmtStr below.
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr, "gr", false, false);
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr1, "gr1", false, true);

        // Marker 1 is the format, 2 the nodata array and 3 the message.
        tmpstmtStr += "   sdo_geor.changeFormatCopy(gr,?,gr1,?);\n";
        // get Update statement string
        tmpstmtStr += SdoGeorAggrPKG.getUpdateStmtStr(m_connection, gr1,"gr1");

        // get Exception statement string
        tmpstmtStr += SdoGeorAggrPKG.getExceptionStmtStr();
        tmpstmtStr += "end;";

        String stmtStr = tmpstmtStr;

        try (CallableStatement cstmt = m_connection.prepareCall(stmtStr)) {

            // A null argument is bound as a typed VARCHAR NULL, so the procedure receives NULL,
            // not the text "null".
            if(inputFormat != null)
                cstmt.setString(1,inputFormat);
            else
                cstmt.setNull(1, java.sql.Types.VARCHAR);

            // Collection NULLs need the SQL type name in setNull, so the driver knows the object
            // type of the parameter.
            if(nodata != null)
                cstmt.setArray(2,  m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", nodata));
            else
                cstmt.setNull(2, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

            cstmt.registerOutParameter(3, OracleTypes.VARCHAR);

            cstmt.execute();

            // Index 3 follows the two markers of the call; the message marker is always the one
            // right after the call's markers.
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

        String tmpstmtStr = "declare\n";
        tmpstmtStr += "  gr sdo_georaster;\n";
        tmpstmtStr += "  gr1 sdo_georaster;\n";
        tmpstmtStr += SdoGeorAggrPKG.getValidateProcStr();
        tmpstmtStr += "begin\n";

        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr, "gr", false, false);
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr1, "gr1", false, true);

        // This call has no markers, so the message marker is index 1.
        tmpstmtStr += "   sdo_geor.copy(gr,gr1);\n";
        // get Update statement string
        tmpstmtStr += SdoGeorAggrPKG.getUpdateStmtStr(m_connection, gr1,"gr1");

        // get Exception statement string
        tmpstmtStr += SdoGeorAggrPKG.getExceptionStmtStr();
        tmpstmtStr += "end;";

        String stmtStr = tmpstmtStr;

        try (CallableStatement cstmt = m_connection.prepareCall(stmtStr)) {

            // Index 1 here is the message marker from the appended text, because the call itself
            // adds no marker.
            cstmt.registerOutParameter(1, OracleTypes.VARCHAR);

            cstmt.execute();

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

        String tmpstmtStr = "declare\n";
        tmpstmtStr += "  gr sdo_georaster;\n";
        tmpstmtStr += "  gr1 sdo_georaster;\n";
        tmpstmtStr += SdoGeorAggrPKG.getValidateProcStr();
        tmpstmtStr += "begin\n";

        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr, "gr", false, false);
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr1, "gr1", false, true);

        // The PL/SQL call passes gr1 before gr, so the Java argument order is not the procedure's
        // argument order. Only gr1 is written back.
        tmpstmtStr += "   sdo_geor.mergeLayers(gr1,gr,?,?);\n";
        // get Update statement string
        tmpstmtStr += SdoGeorAggrPKG.getUpdateStmtStr(m_connection, gr1,"gr1");

        // get Exception statement string
        tmpstmtStr += SdoGeorAggrPKG.getExceptionStmtStr();
        tmpstmtStr += "end;";

        String stmtStr = tmpstmtStr;

        try (CallableStatement cstmt = m_connection.prepareCall(stmtStr)) {

            // Marker 1 is the option, 2 the nodata array and 3 the message.
            if(option != null)
                cstmt.setString(1,option);
            else
                cstmt.setNull(1, java.sql.Types.VARCHAR);

            if(nodata != null)
                cstmt.setArray(2,  m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", nodata));
            else
                cstmt.setNull(2, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");


            cstmt.registerOutParameter(3, OracleTypes.VARCHAR);

            cstmt.execute();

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

        String tmpstmtStr = "declare\n";
        tmpstmtStr += "  gr sdo_georaster;\n";
        tmpstmtStr += "  gr1 sdo_georaster;\n";
        tmpstmtStr += "  gr2 sdo_georaster;\n";
        tmpstmtStr += SdoGeorAggrPKG.getValidateProcStr();
        tmpstmtStr += "begin\n";
        // Both inputs are validated with the flag false. Only gr1 gets true and is written back.
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr, "gr", false, false);
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr2, "gr2", false, false);
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr1, "gr1", false, true);

        // Markers bind in order: option 1, mask 2, band 3, nodata 4, message 5.
        tmpstmtStr += "   sdo_geor.mergeLayers(gr,?,gr2,?,?,gr1,?);\n";
        // get Update statement string
        tmpstmtStr += SdoGeorAggrPKG.getUpdateStmtStr(m_connection, gr1,"gr1");

        // get Exception statement string
        tmpstmtStr += SdoGeorAggrPKG.getExceptionStmtStr();
        tmpstmtStr += "end;";

        String stmtStr = tmpstmtStr;

        try (CallableStatement cstmt = m_connection.prepareCall(stmtStr)) {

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

            if(nodata != null)
                cstmt.setArray(4,  m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", nodata));
            else
                cstmt.setNull(4, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

            cstmt.registerOutParameter(5, OracleTypes.VARCHAR);

            cstmt.execute();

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

        String tmpstmtStr = "declare\n";
        tmpstmtStr += "  gr sdo_georaster;\n";
        tmpstmtStr += "  gr1 sdo_georaster;\n";
        tmpstmtStr += SdoGeorAggrPKG.getValidateProcStr();
        tmpstmtStr += "begin\n";

        // outputGR is held in the PL/SQL variable gr. The same name is used for the update text
        // below, and the two must match.
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, outputGR, "gr", false, true);

        // Markers bind in order: inputFile 1, input 2, option 3, nodata 4, message 5.
        tmpstmtStr += "   sdo_geor.mosaic(?,?,gr,?,?);\n";
        // get Update statement string
        tmpstmtStr += SdoGeorAggrPKG.getUpdateStmtStr(m_connection, outputGR,"gr");

        // get Exception statement string
        tmpstmtStr += SdoGeorAggrPKG.getExceptionStmtStr();
        tmpstmtStr += "end;";

        String stmtStr = tmpstmtStr;

        try (CallableStatement cstmt = m_connection.prepareCall(stmtStr)) {

            if(inputFile != null)
                cstmt.setString(1, inputFile);
            else
                cstmt.setNull(1, java.sql.Types.VARCHAR);

            if(input != null)
                cstmt.setString(2,input);
            else
                cstmt.setNull(2, java.sql.Types.VARCHAR);

            if(option != null)
                cstmt.setString(3,option);
            else
                cstmt.setNull(3,java.sql.Types.VARCHAR);

            if(nodata != null)
                cstmt.setArray(4,  m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", nodata));
            else
                cstmt.setNull(4, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

            cstmt.registerOutParameter(5, OracleTypes.VARCHAR);

            cstmt.execute();

            // Index 5 follows the four markers of the mosaic call.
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

        String tmpstmtStr = "declare\n";
        tmpstmtStr += "  gr sdo_georaster;\n";
        tmpstmtStr += "  gr1 sdo_georaster;\n";
        tmpstmtStr += SdoGeorAggrPKG.getValidateProcStr();
        tmpstmtStr += "begin\n";

        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr, "gr", false, false);
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr1, "gr1", false, true);

        // Markers bind in order: xresolution 1, yresolution 2, resampling 3, nodata 4, message 5.
        tmpstmtStr += "   sdo_geor.scaleCopy(gr,?,?,?,gr1,?);\n";
        // get Update statement string
        tmpstmtStr += SdoGeorAggrPKG.getUpdateStmtStr(m_connection, gr1,"gr1");

        // get Exception statement string
        tmpstmtStr += SdoGeorAggrPKG.getExceptionStmtStr();
        tmpstmtStr += "end;";

        String stmtStr = tmpstmtStr;

        try (CallableStatement cstmt = m_connection.prepareCall(stmtStr)) {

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

            if(nodata != null)
                cstmt.setArray(4,  m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", nodata));
            else
                cstmt.setNull(4, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

            cstmt.registerOutParameter(5, OracleTypes.VARCHAR);

            cstmt.execute();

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

        String tmpstmtStr = "declare\n";
        tmpstmtStr += "  gr sdo_georaster;\n";
        tmpstmtStr += "  gr1 sdo_georaster;\n";
        tmpstmtStr += SdoGeorAggrPKG.getValidateProcStr();
        tmpstmtStr += "begin\n";

        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr, "gr", false, false);
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr1, "gr1", false, true);

        // Four markers come before gr1 here. Binding is by position, so pyramidLevel at index 1
        // fills the first marker after gr, and xresolution fills the second.
        tmpstmtStr += "   sdo_geor.scaleCopy(gr,?,?,?,?,gr1,?);\n";
        // get Update statement string
        tmpstmtStr += SdoGeorAggrPKG.getUpdateStmtStr(m_connection,gr1,"gr1");

        // get Exception statement string
        tmpstmtStr += SdoGeorAggrPKG.getExceptionStmtStr();
        tmpstmtStr += "end;";

        String stmtStr = tmpstmtStr;

        try (CallableStatement cstmt = m_connection.prepareCall(stmtStr)) {

            // The int is always bound; this overload has no way to send NULL for it.
            cstmt.setInt(1, pyramidLevel);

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

            if(nodata != null)
                cstmt.setArray(5,  m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", nodata));
            else
                cstmt.setNull(5, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

            cstmt.registerOutParameter(6, OracleTypes.VARCHAR);

            cstmt.execute();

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

        String tmpstmtStr = "declare\n";
        tmpstmtStr += "  gr sdo_georaster;\n";
        tmpstmtStr += "  gr1 sdo_georaster;\n";
        tmpstmtStr += SdoGeorAggrPKG.getValidateProcStr();
        tmpstmtStr += "begin\n";

        // gr1 is validated first with the flag false. gr is the target: it is validated with true
        // and written back by the update text.
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr1, "gr1", false, false);
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr, "gr", false, true);

        // Markers bind in order: level 1, inputFile 2, srcBands 3, targetBands 4, iwindow 5,
        // inputImageFirst 6, nodata 7, message 8.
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
                cstmt.setString(2,inputFile);
            else
                cstmt.setNull(2, java.sql.Types.VARCHAR);

            // The long values are sent as the same number collection type as the nodata values.
            if(srcBands != null)
                cstmt.setArray(3, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", srcBands));
            else
                cstmt.setNull(3, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

            cstmt.setInt(4,targetBands);

            if(iwindow != null)
                cstmt.setString(5,iwindow);
            else
                cstmt.setNull(5, java.sql.Types.VARCHAR);

            // The boolean is sent as the text "True" or "False", never as a SQL boolean or NULL.
            if(inputImageFirst)
                cstmt.setString(6,"True");
            else
                cstmt.setString(6,"False");

            if(nodata != null)
                cstmt.setArray(7,  m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", nodata));
            else
                cstmt.setNull(7, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

            cstmt.registerOutParameter(8, OracleTypes.VARCHAR);

            cstmt.execute();

            // Index 8 follows the seven markers of the updateRaster call.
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

        String tmpstmtStr = "declare\n";
        tmpstmtStr += "  gr sdo_georaster;\n";
        tmpstmtStr += "  gr1 sdo_georaster;\n";
        tmpstmtStr += SdoGeorAggrPKG.getValidateProcStr();
        tmpstmtStr += "begin\n";

        // Same order as the other updateRaster: the source gr1 is validated with false, and the
        // target gr with true.
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr1, "gr1", false, false);
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr, "gr", false, true);

        // Markers bind in order: level 1, inputFile 2, geometry 3, targetBands 4, string 5, flag
        // text 6, nodataValue 7, message 8.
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

            // storeJS converts the geometry to a database object for binding. A null geometry is
            // sent as a NULL of MDSYS.SDO_GEOMETRY, because object NULLs need the type name.
            if(jGeoMask != null)
                cstmt.setObject(3, JGeometry.storeJS(jGeoMask, m_connection));
            else
                cstmt.setNull(3, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

            cstmt.setInt(4,targetBands);

            if(nodata != null)
                cstmt.setString(5,nodata);
            else
                cstmt.setNull(5, java.sql.Types.VARCHAR);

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
          // Same as calling the full overload with a null option, which is bound as a VARCHAR
          // NULL.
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

        String tmpstmtStr = "declare\n";
        tmpstmtStr += "  gr sdo_georaster;\n";
        tmpstmtStr += "  gr1 sdo_georaster;\n";
        tmpstmtStr += SdoGeorAggrPKG.getValidateProcStr();
        tmpstmtStr += "begin\n";

        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr, "gr", false, false);
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr1, "gr1", false, true);

        // Markers bind in order: geometry 1, srcBands 2, iwindow 3, nodata 4, option 5, message 6.
        tmpstmtStr += "   sdo_geor.subset(gr,?,?,?,gr1,?,?);\n";
        // get Update statement string
        tmpstmtStr += SdoGeorAggrPKG.getUpdateStmtStr(m_connection, gr1,"gr1");

        // get Exception statement string
        tmpstmtStr += SdoGeorAggrPKG.getExceptionStmtStr();
        tmpstmtStr += "end;";

        String stmtStr = tmpstmtStr;

        try (CallableStatement cstmt = m_connection.prepareCall(stmtStr)) {
            // A null geometry goes as a typed SDO_GEOMETRY NULL, so the procedure receives NULL,
            // not an empty shape.
            if(jGeometry != null)
                cstmt.setObject(1, JGeometry.storeJS(jGeometry, m_connection));
            else
                cstmt.setNull(1, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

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

            if(option != null)
            {
                cstmt.setString(5,option);
            }
            else
                cstmt.setNull(5, java.sql.Types.VARCHAR);
            cstmt.registerOutParameter(6, OracleTypes.VARCHAR);

            cstmt.execute();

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
          // Same as calling the full overload with a null option.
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

        String tmpstmtStr = "declare\n";
        tmpstmtStr += "  gr sdo_georaster;\n";
        tmpstmtStr += "  gr1 sdo_georaster;\n";
        tmpstmtStr += SdoGeorAggrPKG.getValidateProcStr();
        tmpstmtStr += "begin\n";

        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr, "gr", false, false);
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr1, "gr1", false, true);

        // Markers bind in order: level 1, geometry 2, srcBands 3, iwindow 4, nodata 5, option 6,
        // message 7.
        tmpstmtStr += "   sdo_geor.subset(gr,?,?,?,?,gr1,?,?);\n";
        // get Update statement string
        tmpstmtStr += SdoGeorAggrPKG.getUpdateStmtStr(m_connection, gr1,"gr1");

        // get Exception statement string
        tmpstmtStr += SdoGeorAggrPKG.getExceptionStmtStr();
        tmpstmtStr += "end;";

        String stmtStr = tmpstmtStr;

        try (CallableStatement cstmt = m_connection.prepareCall(stmtStr)) {

            // The level is always bound as an int; it cannot be sent as NULL.
            cstmt.setInt(1, level);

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

            if(nodata != null)
                cstmt.setArray(5,  m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", nodata));
            else
                cstmt.setNull(5, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

            if(option != null)
                cstmt.setString(6,option);
            else
                cstmt.setNull(6, java.sql.Types.VARCHAR);

            cstmt.registerOutParameter(7, OracleTypes.VARCHAR);

            cstmt.execute();

            // Index 7 follows the six markers of this subset call.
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

        String tmpstmtStr = "declare\n";
        tmpstmtStr += "  gr sdo_georaster;\n";
        tmpstmtStr += "  gr1 sdo_georaster;\n";
        tmpstmtStr += SdoGeorAggrPKG.getValidateProcStr();
        tmpstmtStr += "begin\n";

        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr, "gr", false, false);
        tmpstmtStr += SdoGeorAggrPKG.getValidateStmtStr(m_connection, gr1, "gr1", false, true);

        // Markers bind in order: window 1, srcBands 2, option 3, nodata 4, message 5.
        tmpstmtStr += "   sdo_geor.subset(gr,?,?,?,gr1,?);\n";
        // get Update statement string
        tmpstmtStr += SdoGeorAggrPKG.getUpdateStmtStr(m_connection, gr1,"gr1");

        // get Exception statement string
        tmpstmtStr += SdoGeorAggrPKG.getExceptionStmtStr();
        tmpstmtStr += "end;";

        String stmtStr = tmpstmtStr;

        try (CallableStatement cstmt = m_connection.prepareCall(stmtStr)) {

            // The window values go as a number collection in array order. A null window is sent as
            // a typed collection NULL.
            if(window != null)
                cstmt.setArray(1, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", window));
            else
                cstmt.setNull(1, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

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


            cstmt.registerOutParameter(5, OracleTypes.VARCHAR);

            cstmt.execute();

            String msg = cstmt.getString(5);

            if(msg != null && !msg.equals("null"))
            {
                cstmt.close();
                throw new Exception(msg);

            }
            cstmt.close();
        }

    }



}
