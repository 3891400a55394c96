package oracle.spatial.georaster.sql;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Types;

import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.JGeoRaster;

public class SdoGeorRaPKG
{
	private OracleConnection m_connection;
	
	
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
	    	hi[0] = (long)call.getLong(10);
	    	hi[1] = (long)call.getLong(11);
	    	hi[2] = (long)call.getLong(12);
	    	hi[3] = (long)call.getLong(13);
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
	    	hi[0] = (long)call.getLong(11);
	    	hi[1] = (long)call.getLong(12);
	    	hi[2] = (long)call.getLong(13);
	    	hi[3] = (long)call.getLong(14);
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


}
