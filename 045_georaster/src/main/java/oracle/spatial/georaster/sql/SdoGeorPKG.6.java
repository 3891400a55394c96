package oracle.spatial.georaster.sql;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;

import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.GCPGeoreference;
import oracle.spatial.georaster.JGeoRaster;

public class SdoGeorPKG 
{
	private OracleConnection m_connection;

	/**
	 * A ground control point as passed to the deprecated georeference calls.
	 * @deprecated
	 * Please use oracle.spatial.georaster.GCPGeoreference
	 */
	@Deprecated
	public class SdoGeorGCP
	{
		public String pointID;
		public String description;
		public int pointType;
		public int cellDimension;
		public double[] cellCoordinates;
		public int modelDimension;
		public double[] modelCoordinates;
		public double[] accuracy;
		public int status;
	}

	/**
	 * A set of GCPs with the functional fitting method, as passed to the
	 * deprecated georeference call.
	 * @deprecated
	 * Please use oracle.spatial.georaster.GCPGeoreference
	 */
	@Deprecated
	public class SdoGeorGCPRefType
	{
		public String FFMethodType;
		public int numberGCP;
		public SdoGeorGCP[] gcps;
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
		String gcpStr = getGCPString(GCPs);
		String isCornerStr = "true";
		if (isCorner != null && !isCorner)
			isCornerStr = "false";
		String stmtStr = "declare\n"+
			"  gr sdo_georaster;\n"+SdoGeorAggrPKG.getValidateProcStr()+"begin\n"+SdoGeorAggrPKG.getValidateStmtStr(m_connection,georRaster,"gr",false,true)+
			"   ?:=sdo_geor.georeference(gr,?,?,"+gcpStr+",?,?,?,?);\n"+
			SdoGeorAggrPKG.getUpdateStmtStr(m_connection,georRaster,"gr")+
			SdoGeorAggrPKG.getExceptionStmtStr()+"end;";
		try (CallableStatement callStmt = m_connection.prepareCall(stmtStr)) {
			callStmt.registerOutParameter(1,oracle.jdbc.OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
			if (FFMethodType != null)
				callStmt.setString(2, FFMethodType);
			else
				callStmt.setNull(2,java.sql.Types.VARCHAR);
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
			callStmt.registerOutParameter(8, java.sql.Types.VARCHAR);
			callStmt.execute();
			String err = callStmt.getString(8);
			if (err != null && !err.equals("null")){
				callStmt.close();
				throw new Exception(err);
			}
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
		String isCornerStr = "true";
		if (isCorner != null && !isCorner)
			isCornerStr = "false";
		String stmtStr = "declare\n"+
			"  gr sdo_georaster;\n"+SdoGeorAggrPKG.getValidateProcStr()+"begin\n"+SdoGeorAggrPKG.getValidateStmtStr(m_connection,georRaster,"gr",false,true)+
			"   ?:=sdo_geor.georeference(gr,?,?,?,?,?);\n"+
			SdoGeorAggrPKG.getUpdateStmtStr(m_connection,georRaster,"gr")+
			SdoGeorAggrPKG.getExceptionStmtStr()+"end;";
		try (CallableStatement callStmt = m_connection.prepareCall(stmtStr)) {
			callStmt.registerOutParameter(1,oracle.jdbc.OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
			if (inp != null)
			    callStmt.setObject(2, inp.toSTRUCT(m_connection));
			else
			    callStmt.setNull(2, oracle.jdbc.OracleTypes.STRUCT, "MDSYS.SDO_GEOR_GCPGEOREFTYPE");
			callStmt.setString(3, isCornerStr);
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
			String err = callStmt.getString(7);
			if (err != null && !err.equals("null")){
				callStmt.close();
				throw new Exception(err);
			}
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
		String gcpsArg = "null";
		if (GCPRef!=null)
		{
			gcpsArg = "SDO_GEOR_GCPGEOREFTYPE(?,"+GCPRef.numberGCP+","+getGCPString(GCPRef.gcps)+",";
			String solAcc = "null";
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
		String isCornerStr = "true";
		if (isCorner != null && !isCorner)
			isCornerStr = "false";
		String stmtStr = "declare\n"+
			"  gr sdo_georaster;\n"+SdoGeorAggrPKG.getValidateProcStr()+"begin\n"+SdoGeorAggrPKG.getValidateStmtStr(m_connection,georRaster,"gr",false,true)+
			"   ?:=sdo_geor.georeference(gr,"+gcpsArg+",?,?,?,?);\n"+
			SdoGeorAggrPKG.getUpdateStmtStr(m_connection,georRaster,"gr")+
			SdoGeorAggrPKG.getExceptionStmtStr()+"end;";
		try (CallableStatement callStmt = m_connection.prepareCall(stmtStr)) {
			callStmt.registerOutParameter(1,oracle.jdbc.OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
			int pos = 2;
			if (GCPRef != null) {
				if (GCPRef.FFMethodType != null)
					callStmt.setString(pos, GCPRef.FFMethodType);
				else
					callStmt.setNull(pos,java.sql.Types.VARCHAR);
				pos++;
			}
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
			callStmt.registerOutParameter(pos+4, java.sql.Types.VARCHAR);
			callStmt.execute();
			String err = callStmt.getString(pos+4);
			if (err != null && !err.equals("null")){
				callStmt.close();
				throw new Exception(err);
			}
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
		String stmtStr = "declare\n"+
		"  gr sdo_georaster;\n"+SdoGeorAggrPKG.getValidateProcStr()+"begin\n"+
		SdoGeorAggrPKG.getValidateStmtStr(m_connection,georRaster,"gr",false,true)+
		"   ?:=sdo_geor.georeference(gr,?,?,?,?);\n"+
		SdoGeorAggrPKG.getUpdateStmtStr(m_connection,georRaster,"gr")+
		SdoGeorAggrPKG.getExceptionStmtStr()+"end;";
		try (CallableStatement callStmt = m_connection.prepareCall(stmtStr)) {
			callStmt.registerOutParameter(1,oracle.jdbc.OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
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
			String err = callStmt.getString(6);
			if (err != null && !err.equals("null")){
				callStmt.close();
				throw new Exception(err);
			}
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
		 String stmtStr = "declare\n"+
		 "  gr sdo_georaster;\n"+"  gr1 sdo_georaster;\n"+
		 SdoGeorAggrPKG.getValidateProcStr()+"begin\n"+
		 SdoGeorAggrPKG.getValidateStmtStr(m_connection,srcGeoRaster,"gr",false,false)+
		 SdoGeorAggrPKG.getValidateStmtStr(m_connection,dstRaster,"gr1",false,true)+
		 "   sdo_geor.reproject(gr,?,?,?,gr1,?);\n"+
		 SdoGeorAggrPKG.getUpdateStmtStr(m_connection,dstRaster,"gr1")+
		 SdoGeorAggrPKG.getExceptionStmtStr()+"end;";
		 try (java.sql.CallableStatement callStmt = m_connection.prepareCall(stmtStr)) {
			 if (algorithm!=null)
				callStmt.setString(1, algorithm);
			 else
			 	callStmt.setNull(1,java.sql.Types.VARCHAR);
			 if (transName!=null)
				callStmt.setString(2, transName);
			 else
				callStmt.setNull(2,java.sql.Types.VARCHAR);
			 callStmt.setInt(3, newSRID);
			 if (noData!= null)
				callStmt.setArray(4,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",noData));
			 else
				callStmt.setNull(4,oracle.jdbc.OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
			 callStmt.registerOutParameter(5, java.sql.Types.VARCHAR);
			 callStmt.execute();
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
			if (noData!= null)
				callStmt.setArray(7,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",noData));
			else
				callStmt.setNull(7,oracle.jdbc.OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
			callStmt.registerOutParameter(8, java.sql.Types.VARCHAR);
			callStmt.execute();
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
	 * the four output window values are copied into outBounds when it is given.
	 */
	public void reproject(SdoGeoRaster srcGeoRaster, int newSRID, JGeometry basePoint, String algorithmScore, String transName, String noDataColors, int outStatus, Blob[] blobs, JGeometry outMBR, double[] outBounds, double[] cutline) throws Exception
	{
		String sdoGeom = "MDSYS.SDO_GEOMETRY";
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
			String err = callStmt.getString(14);
			if (err != null && !err.equals("null")){
				callStmt.close();
				throw new Exception(err);
			}
			outMBR = (JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(callStmt.getObject(7))));
			blobs[0] = callStmt.getBlob(9);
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
	 * the four output window values are copied into outBounds when it is given.
	 */
	public Blob reproject(SdoGeoRaster srcGeoRaster, int newSRID, double[] basePoint, String algorithmScore, String transName, String noDataColors, int outStatus, JGeometry outMBR, double[] outBounds, double[] cutline) throws Exception
	{
		String sdoGeom = "MDSYS.SDO_GEOMETRY";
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
			String err = callStmt.getString(14);
			if (err != null && !err.equals("null")){
				callStmt.close();
				throw new Exception(err);
			}
			outMBR = (JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(callStmt.getObject(7))));
			Blob outBlob = callStmt.getBlob(9);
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
		 String stmtStr = "declare\n"+
		 "  gr sdo_georaster;\n"+"  gr1 sdo_georaster;\n"+
		 SdoGeorAggrPKG.getValidateProcStr()+"begin\n"+
		 SdoGeorAggrPKG.getValidateStmtStr(m_connection,srcGeoRaster,"gr",false,false)+
		 SdoGeorAggrPKG.getValidateStmtStr(m_connection,outRaster,"gr1",false,true)+
		 "   sdo_geor.decompressJP2(gr,?,?,?,?,gr1);\n"+
		 SdoGeorAggrPKG.getUpdateStmtStr(m_connection,outRaster,"gr1")+
		 SdoGeorAggrPKG.getExceptionStmtStr()+"end;";
		 try (CallableStatement callStmt = m_connection.prepareCall(stmtStr)) {
			 if (radiometricResolution != null)
			    callStmt.setInt(1,radiometricResolution);
			 else
	            callStmt.setNull(1,java.sql.Types.INTEGER);
			 if (numRows_PixelValues_NumCols!= null)
				callStmt.setArray(2,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",numRows_PixelValues_NumCols));
			 else
				callStmt.setNull(2,oracle.jdbc.OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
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
			 String err = callStmt.getString(5);
			 if (err != null && !err.equals("null")){
				 callStmt.close();
				 throw new Exception(err);
			 }
			 callStmt.close();
		 }
	}

}
