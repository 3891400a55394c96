package oracle.spatial.georaster.sql;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.JGeoRaster;

/**
 * Runs sdo_geor operations by sending anonymous PL/SQL blocks over m_connection. Each block
 * validates its GeoRaster arguments into local variables, binds the remaining arguments by
 * position, and reports a database error through a trailing VARCHAR out parameter, which is
 * rethrown here as Exception. Every index below depends on the exact placeholder order in that
 * block's text.
 */
public class SdoGeorPKG {

  private OracleConnection m_connection;
  
  // Offset returned by the last getRasterBlockLocator2 call.
  public long offset;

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
		
		// Only a degree above 1 produces a hint. For example, dop 4 gives "parallel=4", while 0 or
		// 1 sends SQL NULL and leaves the degree to the database.
		if (dop > 1) {  hint = "parallel=" + dop;  }
		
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
		
		try (CallableStatement call = m_connection.prepareCall(vdr)) {
		
			call.registerOutParameter(1, OracleTypes.DOUBLE);
			call.setLong(2, band);
			// The sampling factor travels as a keyword string. For example, SF 2 gives
			// "samplingFactor=2".
			call.setString(3, "samplingFactor="+ SF);
			
			if (jgeom != null) {
				call.setObject(4, JGeometry.storeJS(jgeom, m_connection));
			}
			else {
				// An object-typed NULL needs the SQL type name, so a missing window is bound as a
				// NULL MDSYS.SDO_GEOMETRY rather than left unset.
				call.setNull(4, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
			}
			
			if (filter != null) {
				call.setString(5, filter);
			}
			else {
				call.setNull(5, OracleTypes.VARCHAR);
			}
			
			// Flags are sent as the strings "True" and "False", not as booleans.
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
					
			if (hint != null) {
				call.setString(8, hint);
			}
			else {
				call.setNull(8, OracleTypes.VARCHAR);
			}
			
			// The last index is read back as the error text. It is the first placeholder after the
			// call's own eight, so adding an argument to the call text shifts it.
			call.registerOutParameter(9, OracleTypes.VARCHAR);
			
			call.execute();
			
			String errMsg = call.getString(9);
			// A literal "null" string counts as no error, the same as SQL NULL. Any other text is
			// rethrown unchanged as a plain Exception.
			if (errMsg != null && !errMsg.equals("null")) {
				// The try-with-resources also closes the statement. Closing an already closed JDBC
				// statement has no effect.
				call.close();
				throw new Exception(errMsg);
			}
			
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
        
        // This overload passes dop 0, so no parallel hint is sent.
        return generateStatistics(georaster_1,band,SF,arrFlag,filter,calcMinMaxWithoutZero,0);
    }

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
		
		if (dop > 1) {  hint = "parallel=" + dop;  }

		String vdr = "declare\n" +
		"  gr sdo_georaster;\n" +
		SdoGeorAggrPKG.getValidateProcStr() +
		"begin\n" +
		SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster_1, "gr", false, false)+
		"   ?:=sdo_geor.generateStatistics(gr,?,?,?,?,?,?);\n" +
		SdoGeorAggrPKG.getExceptionStmtStr() +
		"end;";
		
		try (CallableStatement call = m_connection.prepareCall(vdr)) {
		
			// Index 1 is the function result. The PL/SQL text begins with "?:=", so every input
			// index starts at 2.
			call.registerOutParameter(1, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
			
			call.setLong(2, band);
			
			call.setString(3, "samplingFactor="+SF);
			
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
			
			String errMsg = call.getString(8);
			if (errMsg != null && !errMsg.equals("null")) {
				call.close();
				throw new Exception(errMsg);
			}
			
			BigDecimal[] returnValue = null;
			// A NULL result array yields null rather than an empty array. NUMBER collection
			// elements come back as BigDecimal.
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
        
        // This overload passes dop 0, so no parallel hint is sent.
        return generateStatistics(georaster_1,band,SF,jgeom,filter,calcWithNoData,calcMinMaxWithoutZero,0);
    }
	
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
		
		if (dop > 1) {  hint = "parallel=" + dop;  }
				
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
			
			String errMsg = call.getString(9);
			if (errMsg != null && !errMsg.equals("null")) {
				call.close();
				throw new Exception(errMsg);
			}
			
			BigDecimal[] returnValue = null;
			if (call.getArray(1) != null) {
				returnValue = (BigDecimal[]) (call.getArray(1)).getArray();
			}
			call.close();
			return returnValue;
		}
	}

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
		
		if (dop > 1) {  hint = "parallel=" + dop;  }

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
			if (startBand != null) {
				// The Integer is widened and sent as a number. Null sends SQL NULL instead.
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
			if (outWindow != null) {
				call.setObject(5, JGeometry.storeJS(outWindow, m_connection));
			}
			else {
				call.setNull(5, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
			}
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
			
			// Index 13 here binds outParameters as an input collection, and index 14 carries the
			// hint. Both follow gr1 in the call text.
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
			
			call.registerOutParameter(15, OracleTypes.VARCHAR);
			
			call.execute();
			
			String errMsg = call.getString(15);
			if (errMsg != null && !errMsg.equals("null")) {
				call.close();
				throw new Exception(errMsg);
			}
			
			call.close();
			return;
		}
	}
    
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
		
		// This overload returns the rectified raster as a BLOB instead of writing into an output
		// GeoRaster, so it declares no gr1 and runs no update step. It also takes no dop, so no
		// parallel hint is sent.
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
			
			if (outWindow != null) {
				call.setObject(5, JGeometry.storeJS(outWindow, m_connection));
			}
			else {
				call.setNull(5, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
			}
			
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
			
			call.registerOutParameter(13, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
			
			if (outParameters != null) {
			    call.setArray(14, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", outParameters));
			} else {
			    call.setNull(14, OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
			}
			
			call.registerOutParameter(15, OracleTypes.BLOB);
			
			call.registerOutParameter(16, OracleTypes.NUMBER);
			call.registerOutParameter(17, OracleTypes.NUMBER);
			call.registerOutParameter(18, OracleTypes.NUMBER);
			call.registerOutParameter(19, OracleTypes.NUMBER);
			
			call.registerOutParameter(20, OracleTypes.VARCHAR);
			
			call.execute();
			
			String errMsg = call.getString(20);
			if (errMsg != null && !errMsg.equals("null")) {
				call.close();
				throw new Exception(errMsg);
			}
			
			// outWindowPolygon and outBlobs are caller-supplied holders. Both must be non-null
			// with at least one slot, because results are written to element 0 only after a
			// successful call. Index 13 is the geometry out placeholder that sits between lb and
			// oWin in the call text.
			outWindowPolygon[0] = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(call.getObject(13)));
			outBlobs[0] = call.getBlob(15);
			
			// When byteflags is given, it must hold at least four slots. Indexes 16 to 19 carry
			// oWin(1) to oWin(4) in order, since PL/SQL collections count from 1.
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
			
			// The offsets are sent as doubles, not rounded to whole cells.
			call.setDouble(3, rowOffset);
			call.setDouble(4, columnOffset);
			
			if (outParameters != null) {
				call.setArray(5, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", outParameters));
			}
			else {
				call.setNull(5, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
			}
			
			call.registerOutParameter(6, OracleTypes.VARCHAR);
			
			call.execute();
			
			errMsg = call.getString(6);
			if (errMsg != null && !errMsg.equals("null")) {
				call.close();
				throw new Exception(errMsg);
			}
			
			call.close();
			return;
		}
	}
    
    public double[] getRasterRange(SdoGeoRaster georaster_1, int rbNo) throws Exception {
    
    	// The two values are range(1) and range(2) of the returned collection, copied into
    	// elements 0 and 1 in that order.
    	double[] _range = new double[2];
    	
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
    	
	    // The row/band number is the only input, so the outputs occupy 2 and 3 and the error text
	    // is at 4.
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
	
	    _range[0] = call.getDouble(2);
	    _range[1] = call.getDouble(3);
	    call.close();
	    return _range;
	}
    }
    
    public Blob getRasterBlockLocator(SdoGeoRaster raster, long startRow, long startColumn, long endRow, long endColumn, boolean calcWithNoData, boolean calcMinMaxWithoutZero) throws Exception {
    
    	Blob b = null;
    	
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
	    call.registerOutParameter(5, OracleTypes.BLOB);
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
	
	    b = call.getBlob(5);
	    call.close();
	    return b;
	}
    }
    
    public Blob getRasterBlockLocator2(SdoGeoRaster raster, long startRow, long startColumn, long endRow, long endColumn, boolean calcWithNoData, boolean calcMinMaxWithoutZero) throws Exception {
    
    	Blob b = null;
    			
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
	    // Unlike getRasterBlockLocator, this call has an extra INTEGER out parameter at index 5,
	    // which shifts the BLOB to 6 and the flags to 7 and 8.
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
	    String errMsg = call.getString(9);
	    if (errMsg != null && !errMsg.equals("null")) {
	        call.close();
	        throw new Exception(errMsg);
	    }
	
	    // The public offset field is overwritten by every getRasterBlockLocator2 call on this
	    // object. Read it before the next call. It is fetched as an int and widened to long.
	    offset = call.getInt(5);
	    b = call.getBlob(6);
	    call.close();
	    return b;
	}
    }
      
    /**
     * The window is passed as a geometry in the slot that the other overload uses for startColumn.
     * No end column is sent, so the call has one fewer placeholder.
     */
    public Blob getRasterBlockLocator2(SdoGeoRaster raster, long startRow, JGeometry jgeom, long endRow, boolean calcWithNoData, boolean calcMinMaxWithoutZero) throws Exception {
    
    	Blob b = null;
    	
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
			if (jgeom != null) {
				call.setObject(2, JGeometry.storeJS(jgeom, m_connection));
			}
			else {
				call.setNull(2, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
			}
			call.setLong(3, endRow);
			call.registerOutParameter(4, OracleTypes.INTEGER);
			call.registerOutParameter(5, OracleTypes.BLOB);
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
			
			// This sets the same shared offset field as the row/column overload.
			offset = call.getInt(4);
			b = call.getBlob(5);
			call.close();
			return b;
		}
	}
    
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
			// Index 1 is the function result, so resamplingFactor, bandNo and backgroundColor bind
			// at 2 to 4, and the error text at 5.
			call.registerOutParameter(1, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
			
			call.setLong(2, resamplingFactor);
			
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
			
			String errMsgStr = call.getString(5);
			if (errMsgStr != null && !errMsgStr.equals("null")) {
				call.close();
				throw new Exception(errMsgStr);
			}
			
			// A NULL result array yields null.
			if (call.getArray(1) != null)	s = (BigDecimal[])(call.getArray(1)).getArray();
			
			call.close();
			return s;
		}
		
	}
    
}
