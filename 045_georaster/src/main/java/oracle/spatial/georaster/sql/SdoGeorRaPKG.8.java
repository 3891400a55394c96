package oracle.spatial.georaster.sql;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Types;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.JGeoRaster;

public class SdoGeorRaPKG {

	private OracleConnection m_connection;
	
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
