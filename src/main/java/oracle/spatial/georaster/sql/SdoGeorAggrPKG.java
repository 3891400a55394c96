/*
 * Wraps the database's SDO_GEOR_AGGR procedures in Java. The operations covered are append, mosaic
 * extent, resolutions, statistics, subset, mosaic-into-raster and validation. Each public method
 * builds one anonymous PL/SQL block on the stored OracleConnection, binds its inputs by position,
 * runs it and converts the outputs back to Java values. Methods that read or write an existing
 * georaster splice in shared text from getValidateProcStr, getValidateStmtStr, getUpdateStmtStr
 * and getExceptionStmtStr. That text finds and row-locks the raster, writes it back, and returns
 * any failure as a text out parameter, which Java then throws as an Exception. Results that need
 * several values are written into caller-supplied holder arrays at fixed indices.
 */
package oracle.spatial.georaster.sql;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Struct;
import java.sql.Types;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.GeorHistogram;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.util.GeorUtil;
import oracle.spatial.util.Util;
import oracle.sql.ARRAY;

/**
 * JDBC wrapper methods for MDSYS.SDO_GEOR_AGGR
 */

public class SdoGeorAggrPKG 
{

  /**
   * Connection on which every method prepares its blocks. It is set by the constructor or by
   * setConnection and read at call time, so replacing it affects only calls made afterwards.
   */
  private OracleConnection    m_connection;
  private static final String QUERY1 = "select count(*) " +
                                       "from all_sdo_geor_sysdata " +
                                       "where raster_id=? and " +
                                       "rdt_table_name=?";
  private static final String QUERY2 = "select owner,table_name, " +
                                       "column_name from all_sdo_geor_sysdata " +
                                       "where raster_id=? and " +
                                       "rdt_table_name=?";
  /**
   * Thrown by getValidateStmtStr when a raster argument is null and raiseIfNull is false.
   */
  private static final String ERROR1 = "RDT/RID is invalid.";
  private static final String ERROR2 = "Can not find a GeoRaster object " +
                                       "with specified rdt and rid.";  
  private static final String ERROR3 = "Multiple GeoRaster objects associated " +
                                       "with specified rdt and rid.";                                     

  /**
   * Returns PL/SQL declarations that every validating block places in its declare section: three
   * out variables, an error-message variable and a local function validate. validate looks up the
   * owner, table and column of the raster in all_sdo_geor_sysdata, using rdt with double quotes
   * removed and rid. It then selects that georaster column from the table, appending forUpdate to
   * the query. forUpdate is either empty or ' for update'. Any exception inside, including no
   * matching row or several rows, makes it return null instead of raising.
   */
  static String getValidateProcStr()
  {
    StringBuilder sb = new StringBuilder();
    // These out variables are overwritten by each validate call, so after several validations they
    // describe the raster validated last. getUpdateStmtStr relies on exactly that.
    sb.append("  SdoGeorAggrPKG_out_owner varchar2(132);\n");
    sb.append("  SdoGeorAggrPKG_out_table_name varchar2(132);\n");
    sb.append("  SdoGeorAggrPKG_out_column_name varchar2(3000);\n");
    // Stays unset unless a validation step fills it. The handler from getExceptionStmtStr decides
    // whether to keep it or replace it with SQLERRM.
    sb.append("  SdoGeorAggrPKG_error_message varchar2(300):='';\n");
    sb.append("  Function validate(rdt varchar2,rid number,owner out varchar2,tableName out varchar2,colName out varchar2,forUpdate varchar2) return sdo_georaster\n  is\n    num number;\n    geor sdo_georaster;\n  begin\n");
    // Dictionary lookup by bind values, so the raster data table and id never become part of this
    // statement's text.
    sb.append("    EXECUTE IMMEDIATE 'select owner,table_name,column_name from all_sdo_geor_sysdata where rdt_table_name=:1 and raster_id=:2' into owner,tableName,colName using replace(rdt,'\"'),rid;\n");
    // Owner, table and column names come from the dictionary row but are still wrapped by
    // DBMS_ASSERT.ENQUOTE_NAME before concatenation. Owner is passed with false so its case is
    // kept. The raster table and id travel as binds :1 and :2.
    sb.append("    execute immediate 'SELECT t.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(colName)||\n");
    sb.append("      ' FROM '||SYS.DBMS_ASSERT.ENQUOTE_NAME(owner,false)||'.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(tableName)||' t where t.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(colName)||'.RASTERDATATABLE=:1 and t.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(colName)||'.RASTERID=:2'||forUpdate into geor using replace(rdt,'\"'),rid;\n");
    sb.append("    return geor;\n");
    // Turning every error into a null return lets the text from getValidateStmtStr raise one
    // uniform 'Invalid RDT:RID' message instead of the underlying SQL error.
    sb.append("  Exception \n       when others  \n       then  \n          return null; \n  end;\n");
    return sb.toString();
  }

  /**
   * Emits PL/SQL that calls validate for one raster and stores the result in var_name. For a null
   * raster, raiseIfNull false throws ERROR1 in Java before any SQL runs. raiseIfNull true instead
   * emits only an assignment of null, so the procedure receives a null georaster. For a non-null
   * raster, a null result from validate sets SdoGeorAggrPKG_error_message to 'Invalid RDT:RID==>'
   * plus table and id, then raises storage_error, which the shared exception section recognises.
   */
  static String getValidateStmtStr(Connection conn,SdoGeoRaster raster,String var_name,
                                   boolean raiseIfNull,boolean forUpdate) throws Exception
  {
    String for_update = "";
    if(raster==null)
    {
      if(!raiseIfNull) {
        throw new GeoRasterException(ERROR1);
      }
      return "  "+var_name+":=null;\n";
    }
    // The suffix reaches validate as a string literal and is appended to its dynamic select. This
    // keeps the destination row locked for the rest of the transaction, across the later UPDATE.
    if(forUpdate) for_update = " for update";
    // The raster id is written through doubleValue, so an id of 12 appears in the PL/SQL text as
    // 12.0. The table name has its double quotes stripped and goes through Util.enquoteTableName
    // before being placed inside single quotes. The same pair is repeated in the error message, so
    // a failure names the raster that did not validate.
    return "  "+var_name+":=validate('"+Util.enquoteTableName(conn,raster.getRasterDataTable().replaceAll("\"",""))+"',"+raster.getRasterID().doubleValue()+",SdoGeorAggrPKG_out_owner,SdoGeorAggrPKG_out_table_name,SdoGeorAggrPKG_out_column_name,'" + for_update + "');\n  if("+var_name+" is null)\n  then\n    SdoGeorAggrPKG_error_message:='Invalid RDT:RID==>"+Util.enquoteTableName(conn,raster.getRasterDataTable().replaceAll("\"",""))+":"+raster.getRasterID().doubleValue()+"';\n    raise storage_error;\n  end if;\n";
  }

  /**
   * Builds validation text for a whole array and gathers each validated georaster into the PL/SQL
   * collection named var_name_array, in array order. var_name serves as a scratch slot for every
   * element. An empty array yields an empty string. A null array throws before any text is built.
   * Elements are dereferenced directly, so each must be non-null.
   */
  static String getValidateStmtStr(Connection conn,SdoGeoRaster[] raster,String var_name_array,String var_name) throws Exception
  {
    String block = "";
    if(raster==null) {
      throw new GeoRasterException("SdoGeoRaster[] parameter is invalid.");
    }
    // Every element uses an empty forUpdate string, so none of these rows is locked.
    for(int i=0;i<raster.length;i++)
    {
      block+="  "+var_name+":=validate('"+Util.enquoteTableName(conn,raster[i].getRasterDataTable().replaceAll("\"",""))+"',"+raster[i].getRasterID().doubleValue()+",SdoGeorAggrPKG_out_owner,SdoGeorAggrPKG_out_table_name,SdoGeorAggrPKG_out_column_name,'');\n  if("+var_name+" is null)\n  then\n    SdoGeorAggrPKG_error_message:='Invalid RDT:RID==>"+Util.enquoteTableName(conn,raster[i].getRasterDataTable().replaceAll("\"",""))+":"+raster[i].getRasterID().doubleValue()+"';\n    raise storage_error;\n  end if;\n";
      // extend adds the empty slot that the next line fills at .last. Without it the assignment
      // would target an index the collection does not yet have.
      block+="  "+var_name_array+".extend;\n";
      block+="  "+var_name_array+"("+var_name_array+".last):="+var_name+";\n";
    }
    return block;
  }

  /**
   * Emits a dynamic UPDATE that writes var_name back into the table and column held in the
   * SdoGeorAggrPKG_out_ variables, matching the row by raster id and raster data table. Those
   * variables hold the result of the most recent validate call, so callers must emit this raster's
   * validation after any other. The append and mosaicSubset methods do this by validating the
   * destination second.
   */
  static String getUpdateStmtStr(Connection conn,SdoGeoRaster raster,String var_name) throws Exception
  {
    String block = "";
    // The raster data table bound as :3 is enquoted, then stripped of spaces, single quotes and
    // double quotes. The id is again written via doubleValue, so 7 becomes 7.0. The column name is
    // enquoted in each of its three uses.
    block+="  EXECUTE IMMEDIATE 'UPDATE '||SYS.DBMS_ASSERT.ENQUOTE_NAME(SdoGeorAggrPKG_out_owner,false)||'.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(SdoGeorAggrPKG_out_table_name)||' a SET a.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(SdoGeorAggrPKG_out_column_name)||'=:1 where a.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(SdoGeorAggrPKG_out_column_name)||'.rasterid=:2 and a.'||SYS.DBMS_ASSERT.ENQUOTE_NAME(SdoGeorAggrPKG_out_column_name)||'.RASTERDATATABLE=:3' using "+var_name+","+raster.getRasterID().doubleValue()+",'"+Util.enquoteTableName(conn,raster.getRasterDataTable()).replaceAll(" ","").replaceAll("'","").replaceAll("\"","")+"';\n";
    return block;
  }

  /**
   * Emits the shared exception section and the block's final bind placeholder. SQLCODE -6500 is
   * STORAGE_ERROR, which the validation steps raise after filling the message themselves, so only
   * other errors overwrite it with SQLERRM. The '?' written here is the last mark in the block, so
   * its bind index is one past every other placeholder, and callers register it as a VARCHAR out
   * parameter. It is assigned only in the handler, so a run without errors leaves it unset and
   * Java reads null.
   */
  static String getExceptionStmtStr()
  {
    String block = "";
    block+="  Exception \n       when others  \n       then  \n          if(sqlcode!=-6500) \n          then \n            SdoGeorAggrPKG_error_message:=sqlerrm; \n          end if;\n";
    block+="          ?:=SdoGeorAggrPKG_error_message; \n";
    return block;
  }

  /**
   * Converts the given connection with GeorUtil.getOracleConnection. Any exception from that
   * conversion is rethrown as an IllegalArgumentException that keeps the original as its cause.
   */
  public SdoGeorAggrPKG (Connection connection)
  {
    try
    {
      m_connection = GeorUtil.getOracleConnection(connection);
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException(e);
    }
  }
  
  /**
   * Replaces the stored connection, with the same conversion and failure handling as the
   * constructor.
   */
  public void setConnection(Connection connection)
  {
    try
    {
      m_connection = GeorUtil.getOracleConnection(connection);
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException(e);
    }
  }
  
  /**
   * Returns the stored OracleConnection, i.e. the value GeorUtil.getOracleConnection produced, not
   * necessarily the object originally passed in.
   */
  public Connection getConnection()
  {
    return m_connection;
  }

  /**
   * Appends srcGeor into destGeor in one PL/SQL block. The source is validated into gr1, and the
   * destination is validated and row-locked into gr. sdo_geor_aggr.append then runs, and the
   * modified gr is written back by getUpdateStmtStr. The destination is validated second so the
   * out variables point at its table for that UPDATE. Binds: 1 band, 2 area string, 3 blank
   * values, 4 error text from the exception section. Both rasters use raiseIfNull false, so a null
   * for either throws ERROR1 before the database is touched.
   */
  public void append(SdoGeoRaster destGeor,SdoGeoRaster srcGeor,Integer destBand,String destArea,double[] bandBlank) throws Exception
  {      
    String stmt_block = "declare\n  gr sdo_georaster;\n  gr1 sdo_georaster;\n";
    stmt_block += getValidateProcStr();
    stmt_block += "begin\n";
    stmt_block += getValidateStmtStr(m_connection,srcGeor,"gr1",false,false);
    stmt_block += getValidateStmtStr(m_connection,destGeor,"gr",false,true);
    stmt_block += "   sdo_geor_aggr.append(gr,gr1,?,?,?);\n";
    stmt_block += getUpdateStmtStr(m_connection,destGeor,"gr");
    stmt_block += getExceptionStmtStr();
    stmt_block += "end;";
    
    // The generated validation text carries no bind marks, so the only placeholders are the three
    // in the append call and the one in the handler.
    try (CallableStatement pstmt = m_connection.prepareCall(stmt_block))
    {
      // Each optional argument is bound as a typed SQL NULL when absent, so every placeholder
      // still receives a value of the expected SQL type.
      if (destBand != null)
        pstmt.setInt(1, destBand.intValue());
      else
        pstmt.setNull(1, Types.DECIMAL);
      if (destArea != null)
        pstmt.setString(2, destArea);
      else
        pstmt.setNull(2, OracleTypes.VARCHAR);
      if (bandBlank != null)
        pstmt.setArray(3, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", bandBlank));
      else
      {
        pstmt.setNull(3, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      }    
      // Index 4 is the mark emitted by getExceptionStmtStr; nothing in the block follows it.
      pstmt.registerOutParameter(4, OracleTypes.VARCHAR);
      // Errors caught by the PL/SQL handler do not raise here. They only populate parameter 4, so
      // execute returns normally even when the append failed.
      pstmt.execute();
      
      // process error message
      String error_message = pstmt.getString(4);
      // A null result means no exception reached the handler. The literal text 'null' is also
      // treated as no error. Any other text, including the 'Invalid RDT:RID==>' message, is thrown
      // as a plain Exception.
      if (error_message != null && !error_message.equals("null")) {
        pstmt.close();
        throw new Exception(error_message);
      }
      
      pstmt.close();
    }
  }

  /**
   * Asks sdo_geor_aggr.getMosaicExtent for the extent of the rasters selected by whereClause and
   * extraClause, which are passed as plain strings, optionally in the coordinate system sridInt.
   * There is no exception section, so database errors surface as SQLException from execute.
   */
  public JGeometry getMosaicExtent(String whereClause,String extraClause,Integer sridInt) throws Exception
  {
    Object oracleStruct = null;
    JGeometry aoi = null;
    try (CallableStatement pstmt = m_connection.prepareCall("declare\n"+
                                                            "  extent sdo_geometry;\n"+
                                                            "begin\n"+
                                                            "   extent:=sdo_geor_aggr.getMosaicExtent(?,?,?);\n"+
                                                            "   ?:=extent;\n" +
                                                            "end;"))
    {
      pstmt.setString(1,whereClause);
      pstmt.setString(2,extraClause);
      // A null srid is bound as a NULL number rather than zero.
      if(sridInt!=null)
        pstmt.setInt(3,sridInt);
      else
        pstmt.setNull(3,Types.DECIMAL);
      // The extent comes back through out parameter 4, typed as the MDSYS.SDO_GEOMETRY object
      // type.
      pstmt.registerOutParameter(4,OracleTypes.STRUCT,"MDSYS.SDO_GEOMETRY");
      pstmt.execute();

      oracleStruct = pstmt.getObject(4);
      // The returned object is turned into an Oracle STRUCT by JGeoRaster.getOracleSTRUCT before
      // JGeometry.load can read it.
      aoi = JGeometry.load(JGeoRaster.getOracleSTRUCT(oracleStruct));
      pstmt.close();
      return aoi;
    }
  }

  /**
   * Same result as the where-clause overload, but the rasters come from a query. cursorClause is
   * bound as text to 'OPEN mycursor FOR ?', so the database runs it as dynamic SQL and the ref
   * cursor feeds getMosaicExtent. Binds: 1 query text, 2 srid, 3 geometry output.
   */
  public JGeometry getMosaicExtent(String cursorClause,Integer sridInt) throws Exception
  {
    Object oracleStruct = null;
    JGeometry aoi = null;
    try (CallableStatement pstmt = m_connection.prepareCall("declare\n"+
                                                            "  extent sdo_geometry;\n"+
                                                            "  mycursor   sys_refcursor;\n"+
                                                            "begin\n"+
                                                            "   OPEN mycursor FOR ?;\n"+
                                                            "   extent:=sdo_geor_aggr.getMosaicExtent(mycursor,?);\n"+
                                                            "   ?:=extent;\n" +
                                                            "end;"))
    {
      // OPEN ... FOR requires a query, so cursorClause must be a complete SELECT. A syntax or name
      // error in it is reported by execute.
      pstmt.setString(1,cursorClause);
      if(sridInt!=null)
        pstmt.setInt(2,sridInt);
      else
        pstmt.setNull(2,Types.DECIMAL);
      pstmt.registerOutParameter(3,OracleTypes.STRUCT,"MDSYS.SDO_GEOMETRY");
      pstmt.execute();

      oracleStruct = pstmt.getObject(3);
      aoi = JGeometry.load(JGeoRaster.getOracleSTRUCT(oracleStruct));
      pstmt.close();
      return aoi;
    }
  }


  /**
   * Returns the resolution ranges reported by sdo_geor_aggr.getMosaicResolutions as four doubles.
   * The SDO_RANGE_ARRAY is unpacked inside PL/SQL into the lb and ub of its first two elements, so
   * only scalar out parameters cross to Java and no object-type mapping is needed. Binds: 1 query,
   * 2 srid, 3 sampling factor, 4 to 7 the bounds.
   */
  public double[] getMosaicResolutions(String cursorClause,Integer sridInt,String samplingFactor) throws Exception
  {
    // Layout is {first.lb, first.ub, second.lb, second.ub}, fixed at four entries to match the
    // four scalar outputs.
    double[] output = new double[4];
    try (CallableStatement pstmt = m_connection.prepareCall("declare\n"+
                                                            "  resolutions sdo_range_array;\n"+
                                                            "  mycursor   sys_refcursor;\n" +
                                                            "begin\n"+
                                                            "   OPEN mycursor FOR ?;\n"+
                                                            "   resolutions:=sdo_geor_aggr.getMosaicResolutions(mycursor,?, ?);\n"+
                                                            "   ?:=resolutions(1).lb;\n" +
                                                            "   ?:=resolutions(1).ub;\n" +
                                                            "   ?:=resolutions(2).lb;\n" +
                                                            "   ?:=resolutions(2).ub;\n" +
                                                            "end;"))
    {
      pstmt.setString(1,cursorClause);
      if(sridInt!=null)
        pstmt.setInt(2,sridInt);
      else
        pstmt.setNull(2,Types.DECIMAL);
      if(samplingFactor!=null)
        pstmt.setString(3, samplingFactor);
      else
        pstmt.setNull(3,Types.VARCHAR);      
      pstmt.registerOutParameter(4, OracleTypes.DOUBLE);
      pstmt.registerOutParameter(5, OracleTypes.DOUBLE);
      pstmt.registerOutParameter(6, OracleTypes.DOUBLE);
      pstmt.registerOutParameter(7, OracleTypes.DOUBLE);
      pstmt.execute();

      // getDouble yields 0 when an output is SQL NULL, so a missing bound is indistinguishable
      // from a resolution of zero.
      output[0]  = pstmt.getDouble(4);
      output[1]  = pstmt.getDouble(5);
      output[2]  = pstmt.getDouble(6);
      output[3]  = pstmt.getDouble(7);
      pstmt.close();
      return output;
    }
  }

  /**
   * Where-clause form with an srid. Binds 1 and 2 are the clauses, 3 the srid, 4 the sampling
   * factor, and 5 to 8 the four bounds, copied into the result in the same layout as the cursor
   * overload.
   */
  public double[] getMosaicResolutions(String whereClause,String extraClause,Integer sridInt,String samplingFactor) throws Exception
  {
    double[] output = new double[4];
    try (CallableStatement pstmt = m_connection.prepareCall("declare\n"+
                                                            "  resolutions sdo_range_array;\n"+
                                                            "begin\n"+
                                                            "   resolutions:=sdo_geor_aggr.getMosaicResolutions(?,?,?,?);\n"+
                                                            "   ?:=resolutions(1).lb;\n" +
                                                            "   ?:=resolutions(1).ub;\n" +
                                                            "   ?:=resolutions(2).lb;\n" +
                                                            "   ?:=resolutions(2).ub;\n" +
                                                            "end;"))
    {
      pstmt.setString(1,whereClause);
      pstmt.setString(2,extraClause);
      if(sridInt!=null)
        pstmt.setInt(3,sridInt);
      else
        pstmt.setNull(3,Types.DECIMAL);
      if(samplingFactor!=null)
        pstmt.setString(4, samplingFactor);
      else
        pstmt.setNull(4,Types.VARCHAR);      
      pstmt.registerOutParameter(5, OracleTypes.DOUBLE);
      pstmt.registerOutParameter(6, OracleTypes.DOUBLE);
      pstmt.registerOutParameter(7, OracleTypes.DOUBLE);
      pstmt.registerOutParameter(8, OracleTypes.DOUBLE);
      pstmt.execute();

      output[0]  = pstmt.getDouble(5);
      output[1]  = pstmt.getDouble(6);
      output[2]  = pstmt.getDouble(7);
      output[3]  = pstmt.getDouble(8);
      pstmt.close();
      return output;
    }
  }

  /**
   * Cursor form without an srid. The procedure receives only the ref cursor and the sampling
   * factor, so the outputs shift down to indices 3 to 6.
   */
  public double[] getMosaicResolutions(String cursorClause,String samplingFactor) throws Exception
  {
    double[] output = new double[4];
    try (CallableStatement pstmt = m_connection.prepareCall("declare\n"+
                                                            "  resolutions sdo_range_array;\n"+
                                                            "  mycursor   sys_refcursor;\n" +
                                                            "begin\n"+
                                                            "   OPEN mycursor FOR ?;\n"+
                                                            "   resolutions:=sdo_geor_aggr.getMosaicResolutions(mycursor, ?);\n"+
                                                            "   ?:=resolutions(1).lb;\n" +
                                                            "   ?:=resolutions(1).ub;\n" +
                                                            "   ?:=resolutions(2).lb;\n" +
                                                            "   ?:=resolutions(2).ub;\n" +
                                                            "end;"))
    {
      pstmt.setString(1,cursorClause);
      if(samplingFactor!=null)
        pstmt.setString(2, samplingFactor);
      else
        pstmt.setNull(2,Types.VARCHAR);      
      pstmt.registerOutParameter(3, OracleTypes.DOUBLE);
      pstmt.registerOutParameter(4, OracleTypes.DOUBLE);
      pstmt.registerOutParameter(5, OracleTypes.DOUBLE);
      pstmt.registerOutParameter(6, OracleTypes.DOUBLE);
      pstmt.execute();

      output[0]  = pstmt.getDouble(3);
      output[1]  = pstmt.getDouble(4);
      output[2]  = pstmt.getDouble(5);
      output[3]  = pstmt.getDouble(6);
      pstmt.close();
      return output;
    }
  }

  /**
   * Where-clause form without an srid, with outputs at indices 4 to 7. Apart from the missing srid
   * it fills the array exactly like the other overloads.
   */
  public double[] getMosaicResolutions(String whereClause,String extraClause,String samplingFactor) throws Exception
  {
    double[] output = new double[4];
    try (CallableStatement pstmt = m_connection.prepareCall("declare\n"+
                                                            "  resolutions sdo_range_array;\n"+
                                                            "begin\n"+
                                                            "   resolutions:=sdo_geor_aggr.getMosaicResolutions(?,?,?);\n"+
                                                            "   ?:=resolutions(1).lb;\n" +
                                                            "   ?:=resolutions(1).ub;\n" +
                                                            "   ?:=resolutions(2).lb;\n" +
                                                            "   ?:=resolutions(2).ub;\n" +
                                                            "end;"))
    {
      pstmt.setString(1,whereClause);
      pstmt.setString(2,extraClause);
      if(samplingFactor!=null)
        pstmt.setString(3, samplingFactor);
      else
        pstmt.setNull(3,Types.VARCHAR);      
      pstmt.registerOutParameter(4, OracleTypes.DOUBLE);
      pstmt.registerOutParameter(5, OracleTypes.DOUBLE);
      pstmt.registerOutParameter(6, OracleTypes.DOUBLE);
      pstmt.registerOutParameter(7, OracleTypes.DOUBLE);
      pstmt.execute();

      output[0]  = pstmt.getDouble(4);
      output[1]  = pstmt.getDouble(5);
      output[2]  = pstmt.getDouble(6);
      output[3]  = pstmt.getDouble(7);
      pstmt.close();
      return output;
    }
  }
  
  /**
   * Computes mosaic statistics over the rasters from the cursorClause query and returns them
   * through the caller's holders. stats[0] receives one double array per member of the
   * SDO_NUMBER_ARRAYSET, and hists[0] the converted SDO_GEOR_HISTOGRAM_ARRAY. Both holders need at
   * least one element. A null or empty collection leaves null in the holder, as
   * getArraysetToDouble and getArrayToHist decide.
   */
  public void getMosaicStatistics(String cursorClause,int sampleBase,boolean exactStatistics,
                                  double[][][] stats, GeorHistogram[][] hists) throws Exception
  {
    try (CallableStatement pstmt = m_connection.prepareCall("declare\n"+   
                                                            " outStats sdo_number_arrayset; \n"+
                                                            " outHists sdo_geor_histogram_array; \n"+
                                                            " mycursor   sys_refcursor;\n" +
                                                            "begin\n"+
                                                            "   OPEN mycursor FOR ?;\n"+
                                                            "   sdo_geor_aggr.getMosaicStatistics(mycursor,?,?, outStats, outHists);\n"+
                                                            "   ?:=outStats;\n" +
                                                            "   ?:=outHists;\n" +
                                                            "end;"))
    {
      pstmt.setString(1,cursorClause);
      pstmt.setInt(2,sampleBase); 
      // The flag is sent as the upper-case string 'TRUE' or 'FALSE', whereas the subset methods
      // send 'True' or 'False'.
      if(exactStatistics)
        pstmt.setString(3,"TRUE");
      else
        pstmt.setString(3,"FALSE"); 
      // Both outputs are registered with their collection type names so getArray can return them
      // as java.sql.Array values.
      pstmt.registerOutParameter(4, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAYSET");
      pstmt.registerOutParameter(5, OracleTypes.ARRAY, "MDSYS.SDO_GEOR_HISTOGRAM_ARRAY");
      pstmt.execute();

      // Only element 0 of each holder is written; any earlier content at that index is replaced.
      stats[0] = getArraysetToDouble(pstmt.getArray(4));
      hists[0] = getArrayToHist(pstmt.getArray(5));
      pstmt.close(); 
    }
  }

  /**
   * Where-clause form of getMosaicStatistics. Binds 1 and 2 are the clauses, 3 the sample base and
   * 4 the flag. The two collections come back at 5 and 6 and land in stats[0] and hists[0], as in
   * the cursor form.
   */
  public void getMosaicStatistics(String whereClause,String extraClause,int sampleBase,boolean exactStatistics,
                                  double[][][] stats, GeorHistogram[][] hists) throws Exception
  {
    try (CallableStatement pstmt = m_connection.prepareCall("declare\n"+   
                                                            " outStats sdo_number_arrayset; \n"+
                                                            " outHists sdo_geor_histogram_array; \n"+
                                                            "begin\n"+
                                                            "   sdo_geor_aggr.getMosaicStatistics(?,?,?,?, outStats, outHists);\n"+
                                                            "   ?:=outStats;\n" +
                                                            "   ?:=outHists;\n" +
                                                            "end;"))
    {
      pstmt.setString(1, whereClause);
      pstmt.setString(2, extraClause);
      pstmt.setInt(3, sampleBase); 
      if(exactStatistics)
        pstmt.setString(4,"TRUE");
      else
        pstmt.setString(4,"FALSE"); 
      pstmt.registerOutParameter(5, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAYSET");
      pstmt.registerOutParameter(6, OracleTypes.ARRAY, "MDSYS.SDO_GEOR_HISTOGRAM_ARRAY");
      pstmt.execute();

      stats[0] = getArraysetToDouble(pstmt.getArray(5));
      hists[0] = getArrayToHist(pstmt.getArray(6));
      pstmt.close(); 
    }
  }

  /**
   * Produces a mosaic subset of the cursor's rasters as a BLOB, together with its extent geometry
   * and resolutions. A temporary LOB is created in the block, filled by
   * sdo_geor_aggr.getMosaicSubset and returned through the last placeholder. Bind indices follow
   * the order of the '?' marks: 1 query, 2 to 12 inputs before lb, 13 and 14 the extent and
   * resolution outputs, 15 and 16 resampling and matrix, 17 the BLOB. There is no exception
   * section, so database errors arrive as SQLException.
   */
  public Blob getMosaicSubset(String cursorClause,Integer outputBandObj,Integer outputFormatObj,
                              Integer outputMaskObj,JGeometry clipRegionSrid,JGeometry outputGeometry,
                              boolean matchDimension,boolean maintainScale,String bgValueArrStr,double[] badDataValues,
                              String downsamplingStr,String filterStr,
                              JGeometry[] outputExtentJGeom,long[] outputResolutions,
                              String resamplingStr,double[] transformationMatrix) throws Exception
  {
    Blob blob = null;
    try (CallableStatement pstmt= m_connection.prepareCall("declare\n"+
                                                           "  mycursor   sys_refcursor;\n"+
                                                           "  lb blob;\n"+
                                                           "begin\n"+
                                                           "   dbms_lob.createtemporary(lb,true);\n"+
                                                           "   OPEN mycursor FOR ?;\n"+
                                                           "   sdo_geor_aggr.getMosaicSubset(mycursor,?,?,?,?,?,?,?,?,?,?,?,lb,?,?,?,?);\n"+
                                                           "   ?:=lb;\n" +
                                                           "end;"))
    {
      pstmt.setString(1,cursorClause);
      if(outputBandObj!=null)
        pstmt.setInt(2,outputBandObj.intValue());
      else
        pstmt.setNull(2,Types.DECIMAL);

      if(outputFormatObj!=null)
        pstmt.setInt(3,outputFormatObj.intValue());
      else
        pstmt.setNull(3,Types.DECIMAL);

      if(outputMaskObj!=null)
        pstmt.setInt(4,outputMaskObj.intValue());
      else
        pstmt.setNull(4,Types.DECIMAL);

      if(clipRegionSrid!=null)
        pstmt.setObject(5,JGeometry.storeJS(clipRegionSrid,m_connection));
      else
        pstmt.setNull(5,OracleTypes.STRUCT,"MDSYS.SDO_GEOMETRY");

      if(outputGeometry!=null)
        pstmt.setObject(6,JGeometry.storeJS(outputGeometry,m_connection));
      else
        pstmt.setNull(6,OracleTypes.STRUCT,"MDSYS.SDO_GEOMETRY");

      if(matchDimension)
        pstmt.setString(7,"True");
      else
        pstmt.setString(7,"False");
        
      if(maintainScale)
        pstmt.setString(8,"True");
      else
        pstmt.setString(8,"False");      

      if(bgValueArrStr!=null)
        pstmt.setString(9,bgValueArrStr);
      else
        pstmt.setNull(9,OracleTypes.VARCHAR);

      if(badDataValues!=null)
        pstmt.setArray(10,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",badDataValues));
      else
        pstmt.setNull(10,OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
     
      if(downsamplingStr!=null)
        pstmt.setString(11,downsamplingStr);
      else
        pstmt.setNull(11,OracleTypes.VARCHAR);

      if(filterStr!=null)
        pstmt.setString(12,filterStr);
      else
        pstmt.setNull(12,OracleTypes.VARCHAR);

      // These two outputs sit between inputs. Their indices must match the first two '?' marks
      // after lb in the procedure call, or every later bind would be off by one.
      pstmt.registerOutParameter(13,OracleTypes.STRUCT,"MDSYS.SDO_GEOMETRY");
      pstmt.registerOutParameter(14,OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(resamplingStr!=null)
        pstmt.setString(15,resamplingStr);
      else
        pstmt.setNull(15,OracleTypes.VARCHAR);
     
      if(transformationMatrix!=null)
        pstmt.setArray(16,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",transformationMatrix));
      else
        pstmt.setNull(16,OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      // The BLOB mark comes from '?:=lb', the last mark in this block.
      pstmt.registerOutParameter(17,OracleTypes.BLOB);
      pstmt.execute();
    
      //get parameters
      Object tempObject = pstmt.getObject(13);
      // The extent arrives as a generic object. getOracleSTRUCTJS turns it into a java.sql.Struct
      // that JGeometry.loadJS can read, and the result goes into outputExtentJGeom[0], so the
      // caller's array needs at least one slot.
      Struct oracleStruct = JGeoRaster.getOracleSTRUCTJS(tempObject);
      outputExtentJGeom[0] = JGeometry.loadJS(oracleStruct);

      Array oracleNumberARRAY = pstmt.getArray(14);
      // Entries are read as BigDecimal, and the first four are copied with longValue, which drops
      // any fraction: 2.5 becomes 2. outputResolutions needs room for four values, and the
      // database array must hold at least four.
      java.math.BigDecimal[] bigDecimalNumberArray = (java.math.BigDecimal[])(oracleNumberARRAY.getArray());
      outputResolutions[0] = bigDecimalNumberArray[0].longValue();
      outputResolutions[1] = bigDecimalNumberArray[1].longValue();
      outputResolutions[2] = bigDecimalNumberArray[2].longValue();
      outputResolutions[3] = bigDecimalNumberArray[3].longValue();

      // The returned Blob is the temporary LOB created at the start of the block.
      blob = pstmt.getBlob(17);
      pstmt.close();
      
      return blob;    
    }
  }

  /**
   * Extended cursor form that also takes a layer string, a source georaster, and blank, fill and
   * histogram arguments, and reports database failures as exceptions. srcGeor is validated into gr
   * with raiseIfNull true. A null srcGeor therefore passes NULL, while a non-null one that fails
   * validation stops the block with an Invalid RDT:RID message. Nothing is written back, so no
   * UPDATE follows.
   */
  public Blob getMosaicSubset(String cursorClause,Integer outputBandObj,String layerStr,Integer outputFormatObj,
                              Integer outputMaskObj,JGeometry clipRegionSrid,JGeometry outputGeometry,
                              boolean matchDimension,boolean maintainScale,String bgValueArrStr,double[] badDataValues,
                              String downsamplingStr,String filterStr,
                              JGeometry[] outputExtentJGeom,long[] outputResolutions,
                              String resamplingStr,double[] transformationMatrix,
                              SdoGeoRaster srcGeor,double[] bandBlank,
                              double[] fill, GeorHistogram[] histBlank) throws Exception
  {
    Blob blob = null;
    String stmt_block = "declare\n  mycursor   sys_refcursor;\n  lb blob;\n  gr sdo_georaster;\n";
    stmt_block += getValidateProcStr();
    // The temporary BLOB is created with caching on, before any validation, so it exists whichever
    // step later fails.
    stmt_block += "begin\n   dbms_lob.createtemporary(lb,true);\n";
    // The validation text contains no bind marks, so placing it before the OPEN statement leaves
    // the query at bind index 1.
    stmt_block += getValidateStmtStr(m_connection,srcGeor,"gr",true,false);
    stmt_block += "   OPEN mycursor FOR ?;\n";
    // Counting marks: 1 query, 2 to 13 inputs before lb, 14 and 15 the extent and resolution
    // outputs, 16 and 17 resampling and matrix. gr is a variable, not a mark. Then 18 to 20 are
    // blank, fill and histograms, 21 the BLOB from the next line and 22 the error text from the
    // handler.
    stmt_block += "   sdo_geor_aggr.getMosaicSubset(mycursor,?,?,?,?,?,?,?,?,?,?,?,?,lb,?,?,?,?,gr,?,?,?);\n";
    stmt_block += "   ?:=lb;\n";
    stmt_block += getExceptionStmtStr();
    stmt_block += "end;";
    try (CallableStatement pstmt = m_connection.prepareCall(stmt_block))
    {
      pstmt.setString(1,cursorClause);
      if(outputBandObj!=null)
        pstmt.setInt(2,outputBandObj.intValue());
      else
        pstmt.setNull(2,Types.DECIMAL);

      if(layerStr!=null)
        pstmt.setString(3,layerStr);
      else
        pstmt.setNull(3,OracleTypes.VARCHAR);

      if(outputFormatObj!=null)
        pstmt.setInt(4,outputFormatObj.intValue());
      else
        pstmt.setNull(4,Types.DECIMAL);

      if(outputMaskObj!=null)
        pstmt.setInt(5,outputMaskObj.intValue());
      else
        pstmt.setNull(5,Types.DECIMAL);

      if(clipRegionSrid!=null)
        pstmt.setObject(6,JGeometry.storeJS(clipRegionSrid,m_connection));
      else
        pstmt.setNull(6,OracleTypes.STRUCT,"MDSYS.SDO_GEOMETRY");

      if(outputGeometry!=null)
        pstmt.setObject(7,JGeometry.storeJS(outputGeometry,m_connection));
      else
        pstmt.setNull(7,OracleTypes.STRUCT,"MDSYS.SDO_GEOMETRY");

      if(matchDimension)
        pstmt.setString(8,"True");
      else
        pstmt.setString(8,"False");

      if(maintainScale)
        pstmt.setString(9,"True");
      else
        pstmt.setString(9,"False");

      if(bgValueArrStr!=null)
        pstmt.setString(10,bgValueArrStr);
      else
        pstmt.setNull(10,OracleTypes.VARCHAR);

      if(badDataValues!=null)
        pstmt.setArray(11,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",badDataValues));
      else
        pstmt.setNull(11,OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(downsamplingStr!=null)
        pstmt.setString(12,downsamplingStr);
      else
        pstmt.setNull(12,OracleTypes.VARCHAR);

      if(filterStr!=null)
        pstmt.setString(13,filterStr);
      else
        pstmt.setNull(13,OracleTypes.VARCHAR);

      pstmt.registerOutParameter(14,OracleTypes.STRUCT,"MDSYS.SDO_GEOMETRY");
      pstmt.registerOutParameter(15,OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(resamplingStr!=null)
        pstmt.setString(16,resamplingStr);
      else
        pstmt.setNull(16,OracleTypes.VARCHAR);

      if(transformationMatrix!=null)
        pstmt.setArray(17,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",transformationMatrix));
      else
        pstmt.setNull(17,OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(bandBlank!=null)
        pstmt.setArray(18, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", bandBlank));
      else
        pstmt.setNull(18,OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(fill!=null)
        pstmt.setArray(19, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", fill));
      else
        pstmt.setNull(19,OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(histBlank!=null)
        pstmt.setArray(20, getHistoArray(histBlank));
      else
        pstmt.setNull(20,OracleTypes.ARRAY,"MDSYS.SDO_GEOR_HISTOGRAM_ARRAY");

      pstmt.registerOutParameter(21,OracleTypes.BLOB);
      // Error text is the handler's mark, one past the BLOB.
      pstmt.registerOutParameter(22,OracleTypes.VARCHAR);
      pstmt.execute();

      // process error message
      String error_message = pstmt.getString(22);
      // The error check comes before any output is read, because after a handled failure the
      // extent, resolutions and BLOB outputs were never assigned.
      if (error_message != null && !error_message.equals("null")) {
        pstmt.close();
        throw new Exception(error_message);
      }

      //get parameters
      Struct oracleStruct = JGeoRaster.getOracleSTRUCTJS(pstmt.getObject(14));
      // Outputs are read first and copied to the caller's holders afterwards, with the same
      // longValue truncation of the resolutions as the basic form.
      BigDecimal[] bigDecimalNumberArray = (BigDecimal[])(pstmt.getArray(15).getArray());
      blob = pstmt.getBlob(21);
      outputExtentJGeom[0] = JGeometry.loadJS(oracleStruct);
      outputResolutions[0] = bigDecimalNumberArray[0].longValue();
      outputResolutions[1] = bigDecimalNumberArray[1].longValue();
      outputResolutions[2] = bigDecimalNumberArray[2].longValue();
      outputResolutions[3] = bigDecimalNumberArray[3].longValue();
      pstmt.close();

      return blob;
    }
  }

  /**
   * Where-clause form of the basic subset call. Binds 1 and 2 are the clauses, 3 to 13 the inputs
   * before lb, 14 and 15 the extent and resolution outputs, 16 and 17 resampling and matrix, and
   * 18 the BLOB. With no exception section, failures surface as SQLException from execute.
   */
  public Blob getMosaicSubset(String whereClause,String extraClause,Integer outputBandObj,Integer outputFormatObj,
                              Integer outputMaskObj,JGeometry clipRegionSrid,JGeometry outputGeometry,
                              boolean matchDimension,boolean maintainScale,String bgValueArrStr,double[] badDataValues,
                              String downsamplingStr,String filterStr,
                              JGeometry[] outputExtentJGeom,long[] outputResolutions,
                              String resamplingStr,
                              double[] transformationMatrix) throws Exception
  {
    Blob blob = null;
    try (CallableStatement pstmt= m_connection.prepareCall("declare\n"+
                                                           "  resolutions sdo_range_array;\n"+
                                                           "  lb blob;\n"+
                                                           "begin\n"+
                                                           "   dbms_lob.createtemporary(lb,true);\n"+
                                                           "   sdo_geor_aggr.getMosaicSubset(?,?,?,?,?,?,?,?,?,?,?,?,?,lb,?,?,?,?);\n"+
                                                           "   ?:=lb;\n" +
                                                           "end;"))
    {
      pstmt.setString(1,whereClause);
      pstmt.setString(2,extraClause);
      if(outputBandObj!=null)
        pstmt.setInt(3,outputBandObj.intValue());
      else
        pstmt.setNull(3,Types.DECIMAL);

      if(outputFormatObj!=null)
        pstmt.setInt(4,outputFormatObj.intValue());
      else
        pstmt.setNull(4,Types.DECIMAL);

      if(outputMaskObj!=null)
        pstmt.setInt(5,outputMaskObj.intValue());
      else
        pstmt.setNull(5,Types.DECIMAL);

      if(clipRegionSrid!=null)
        pstmt.setObject(6,JGeometry.storeJS(clipRegionSrid,m_connection));
      else
        pstmt.setNull(6,OracleTypes.STRUCT,"MDSYS.SDO_GEOMETRY");

      if(outputGeometry!=null)
        pstmt.setObject(7,JGeometry.storeJS(outputGeometry,m_connection));
      else
        pstmt.setNull(7,OracleTypes.STRUCT,"MDSYS.SDO_GEOMETRY");

      if(matchDimension)
        pstmt.setString(8,"True");
      else
        pstmt.setString(8,"False");
        
      if(maintainScale)
        pstmt.setString(9,"True");
      else
        pstmt.setString(9,"False");      

      if(bgValueArrStr!=null)
        pstmt.setString(10,bgValueArrStr);
      else
        pstmt.setNull(10,OracleTypes.VARCHAR);

      if(badDataValues!=null)
        pstmt.setArray(11,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",badDataValues));
      else
        pstmt.setNull(11,OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
     
      if(downsamplingStr!=null)
        pstmt.setString(12,downsamplingStr);
      else
        pstmt.setNull(12,OracleTypes.VARCHAR);

      if(filterStr!=null)
        pstmt.setString(13,filterStr);
      else
        pstmt.setNull(13,OracleTypes.VARCHAR);

      // Output indices sit one higher than in the cursor form because two clause strings replace
      // the single query text.
      pstmt.registerOutParameter(14,OracleTypes.STRUCT,"MDSYS.SDO_GEOMETRY");
      pstmt.registerOutParameter(15,OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(resamplingStr!=null)
        pstmt.setString(16,resamplingStr);
      else
        pstmt.setNull(16,OracleTypes.VARCHAR);
     
      if(transformationMatrix!=null)
        pstmt.setArray(17,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",transformationMatrix));
      else
        pstmt.setNull(17,OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      pstmt.registerOutParameter(18,OracleTypes.BLOB);
      pstmt.execute();
    
      //get parameters
      Object tempObject = pstmt.getObject(14);
      Struct oracleStruct = JGeoRaster.getOracleSTRUCTJS(tempObject);
      outputExtentJGeom[0] = JGeometry.loadJS(oracleStruct);

      Array oracleNumberARRAY = pstmt.getArray(15);
      java.math.BigDecimal[] bigDecimalNumberArray = (java.math.BigDecimal[])(oracleNumberARRAY.getArray());
      outputResolutions[0] = bigDecimalNumberArray[0].longValue();
      outputResolutions[1] = bigDecimalNumberArray[1].longValue();
      outputResolutions[2] = bigDecimalNumberArray[2].longValue();
      outputResolutions[3] = bigDecimalNumberArray[3].longValue();

      // Index 18 belongs to '?:=lb', the final mark.
      blob = pstmt.getBlob(18);
      pstmt.close();
      
      return blob;    
    }
  }

  /**
   * Where-clause counterpart of the extended subset call, with the same srcGeor handling and error
   * text as the cursor form. Marks: 1 and 2 clauses, 3 to 14 inputs before lb, 15 and 16 outputs,
   * 17 and 18 resampling and matrix, 19 to 21 blank, fill and histograms, 22 the BLOB, 23 the
   * error text.
   */
  public Blob getMosaicSubset(String whereClause,String extraClause,Integer outputBandObj,String layerStr,
                              Integer outputFormatObj,Integer outputMaskObj,JGeometry clipRegionSrid,JGeometry outputGeometry,
                              boolean matchDimension,boolean maintainScale,String bgValueArrStr,double[] badDataValues,
                              String downsamplingStr,String filterStr,
                              JGeometry[] outputExtentJGeom,long[] outputResolutions,
                              String resamplingStr,double[] transformationMatrix,
                              SdoGeoRaster srcGeor,double[] bandBlank,
                              double[] fill, GeorHistogram[] histBlank) throws Exception
  {
    Blob blob = null;
    String stmt_block = "declare\n  mycursor   sys_refcursor;\n  lb blob;\n  gr sdo_georaster;\n";
    stmt_block += getValidateProcStr();
    stmt_block += "begin\n   dbms_lob.createtemporary(lb,true);\n";
    // srcGeor may be null here (raiseIfNull true), which sets gr to NULL instead of throwing.
    stmt_block += getValidateStmtStr(m_connection,srcGeor,"gr",true,false);
    stmt_block += "   sdo_geor_aggr.getMosaicSubset(?,?,?,?,?,?,?,?,?,?,?,?,?,?,lb,?,?,?,?,gr,?,?,?);\n";
    stmt_block += "   ?:=lb;\n";
    stmt_block += getExceptionStmtStr();
    stmt_block += "end;";
    try (CallableStatement pstmt = m_connection.prepareCall(stmt_block))
    {
      pstmt.setString(1,whereClause);
      pstmt.setString(2,extraClause);
      if(outputBandObj!=null)
        pstmt.setInt(3,outputBandObj.intValue());
      else
        pstmt.setNull(3,Types.DECIMAL);

      if(layerStr!=null)
        pstmt.setString(4,layerStr);
      else
        pstmt.setNull(4,OracleTypes.VARCHAR);

      if(outputFormatObj!=null)
        pstmt.setInt(5,outputFormatObj.intValue());
      else
        pstmt.setNull(5,Types.DECIMAL);

      if(outputMaskObj!=null)
        pstmt.setInt(6,outputMaskObj.intValue());
      else
        pstmt.setNull(6,Types.DECIMAL);

      if(clipRegionSrid!=null)
        pstmt.setObject(7,JGeometry.storeJS(clipRegionSrid,m_connection));
      else
        pstmt.setNull(7,OracleTypes.STRUCT,"MDSYS.SDO_GEOMETRY");

      if(outputGeometry!=null)
        pstmt.setObject(8,JGeometry.storeJS(outputGeometry,m_connection));
      else
        pstmt.setNull(8,OracleTypes.STRUCT,"MDSYS.SDO_GEOMETRY");

      if(matchDimension)
        pstmt.setString(9,"True");
      else
        pstmt.setString(9,"False");

      if(maintainScale)
        pstmt.setString(10,"True");
      else
        pstmt.setString(10,"False");

      if(bgValueArrStr!=null)
        pstmt.setString(11,bgValueArrStr);
      else
        pstmt.setNull(11,OracleTypes.VARCHAR);

      if(badDataValues!=null)
        pstmt.setArray(12,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",badDataValues));
      else
        pstmt.setNull(12,OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(downsamplingStr!=null)
        pstmt.setString(13,downsamplingStr);
      else
        pstmt.setNull(13,OracleTypes.VARCHAR);

      if(filterStr!=null)
        pstmt.setString(14,filterStr);
      else
        pstmt.setNull(14,OracleTypes.VARCHAR);

      pstmt.registerOutParameter(15,OracleTypes.STRUCT,"MDSYS.SDO_GEOMETRY");
      pstmt.registerOutParameter(16,OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(resamplingStr!=null)
        pstmt.setString(17,resamplingStr);
      else
        pstmt.setNull(17,OracleTypes.VARCHAR);

      if(transformationMatrix!=null)
        pstmt.setArray(18,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",transformationMatrix));
      else
        pstmt.setNull(18,OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(bandBlank!=null)
        pstmt.setArray(19, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", bandBlank));
      else
        pstmt.setNull(19,OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(fill!=null)
        pstmt.setArray(20, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", fill));
      else
        pstmt.setNull(20,OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(histBlank!=null)
        pstmt.setArray(21, getHistoArray(histBlank));
      else
        pstmt.setNull(21,OracleTypes.ARRAY,"MDSYS.SDO_GEOR_HISTOGRAM_ARRAY");

      pstmt.registerOutParameter(22,OracleTypes.BLOB);
      pstmt.registerOutParameter(23,OracleTypes.VARCHAR);
      pstmt.execute();

      // process error message
      String error_message = pstmt.getString(23);
      // As in the cursor form, a non-null message other than 'null' is thrown before any output is
      // touched.
      if (error_message != null && !error_message.equals("null")) {
        pstmt.close();
        throw new Exception(error_message);
      }

      //get parameters
      Struct oracleStruct = JGeoRaster.getOracleSTRUCTJS(pstmt.getObject(15));
      BigDecimal[] bigDecimalNumberArray = (BigDecimal[])(pstmt.getArray(16).getArray());
      blob = pstmt.getBlob(22);
      outputExtentJGeom[0] = JGeometry.loadJS(oracleStruct);
      outputResolutions[0] = bigDecimalNumberArray[0].longValue();
      outputResolutions[1] = bigDecimalNumberArray[1].longValue();
      outputResolutions[2] = bigDecimalNumberArray[2].longValue();
      outputResolutions[3] = bigDecimalNumberArray[3].longValue();
      pstmt.close();

      return blob;
    }
  }

  /**
   * Writes a mosaic subset of the cursor's rasters into the existing outputGeor instead of
   * returning a BLOB. The block opens the cursor, validates and row-locks outputGeor into gr1,
   * runs sdo_geor_aggr.mosaicSubset into gr1, then writes gr1 back with getUpdateStmtStr. A null
   * outputGeor throws ERROR1 before any SQL. A failed validation or any other database error comes
   * back through bind 16 and is thrown as an Exception.
   */
  public void mosaicSubset(String cursorClause,Integer outputBandObj,Integer outputFormatObj,
                           Integer outputMaskObj,JGeometry clipRegionSrid,JGeometry outputGeometry,
                           boolean matchDimension,boolean maintainScale,String bgValueArrStr,
                           double[] badDataValues,String downsamplingStr,String filterStr,
                           String resamplingStr,SdoGeoRaster outputGeor,double[] transformationMatrix,
                           int max_job) throws Exception
  {
    String parallelStr = null;
    // max_job above 1 becomes the text 'parallel=N', so 4 gives 'parallel=4'. Values of 1, 0 or
    // below send NULL instead.
    if (max_job > 1)
      parallelStr = "parallel=" + max_job;    
    String stmt_block = "declare\n  gr1 sdo_georaster;\n  mycursor   sys_refcursor;\n";
    stmt_block += getValidateProcStr();
    stmt_block += "begin\n";
    stmt_block += "   OPEN mycursor FOR ?;\n";
    stmt_block += getValidateStmtStr(m_connection,outputGeor,"gr1",false,true);
    // Marks: 1 query, 2 to 13 inputs before gr1 (band through resampling), 14 matrix, 15 parallel
    // string, and 16 the error text from the handler.
    stmt_block += "   sdo_geor_aggr.mosaicSubset(mycursor,?,?,?,?,?,?,?,?,?,?,?,?,gr1,?,?);\n";
    stmt_block += getUpdateStmtStr(m_connection,outputGeor,"gr1");
    stmt_block += getExceptionStmtStr();
    stmt_block += "end;";
    try (CallableStatement pstmt = m_connection.prepareCall(stmt_block))
    {
      pstmt.setString(1,cursorClause);
      if(outputBandObj!=null)
        pstmt.setInt(2,outputBandObj.intValue());
      else
        pstmt.setNull(2,OracleTypes.INTEGER);
      
      if(outputFormatObj!=null)
        pstmt.setInt(3,outputFormatObj.intValue());
      else
        pstmt.setNull(3,OracleTypes.INTEGER);

      if(outputMaskObj!=null)
        pstmt.setInt(4,outputMaskObj.intValue());
      else
        pstmt.setNull(4,OracleTypes.INTEGER);

      if(clipRegionSrid!=null)
        pstmt.setObject(5,JGeometry.storeJS(clipRegionSrid,m_connection));
      else
        pstmt.setNull(5,OracleTypes.STRUCT,"MDSYS.SDO_GEOMETRY");

      if(outputGeometry!=null)
        pstmt.setObject(6,JGeometry.storeJS(outputGeometry,m_connection));
      else
        pstmt.setNull(6,OracleTypes.STRUCT,"MDSYS.SDO_GEOMETRY");

      if(matchDimension)
        pstmt.setString(7,"True");
      else
        pstmt.setString(7,"False");

      if(maintainScale)
        pstmt.setString(8,"True");
      else
        pstmt.setString(8,"False");

      if(bgValueArrStr!=null)
        pstmt.setString(9,bgValueArrStr);
      else
        pstmt.setNull(9,OracleTypes.VARCHAR);

      if(badDataValues!=null)
        pstmt.setArray(10,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",badDataValues));
      else
        pstmt.setNull(10,OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(downsamplingStr!=null)
        pstmt.setString(11,downsamplingStr);
      else
        pstmt.setNull(11,OracleTypes.VARCHAR);

      if(filterStr!=null)
        pstmt.setString(12,filterStr);
      else
        pstmt.setNull(12,OracleTypes.VARCHAR);

      if(resamplingStr!=null)
        pstmt.setString(13,resamplingStr);
      else
        pstmt.setNull(13,OracleTypes.VARCHAR);
      
      if(transformationMatrix!=null)
        pstmt.setArray(14,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",transformationMatrix));
      else
        pstmt.setNull(14,OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(parallelStr!=null)
        pstmt.setString(15,parallelStr);
      else
        pstmt.setNull(15,OracleTypes.VARCHAR);     

      pstmt.registerOutParameter(16,OracleTypes.VARCHAR);
      pstmt.execute();

      // process error message
      Object error_message = pstmt.getString(16);
      if (error_message != null && !error_message.equals("null")) {
        pstmt.close();
        throw new Exception((String)error_message);
      }

      pstmt.close();
    }
  }


  /**
   * Extended cursor form with layer, source georaster, and blank, fill and histogram arguments.
   * srcGeor is validated before outputGeor, so the out variables describe the output table when
   * getUpdateStmtStr runs. Swapping those two lines would aim the UPDATE at the source raster's
   * table. Marks: 1 query, 2 to 14 inputs before gr1, 15 matrix, 16 parallel, 17 to 19 blank, fill
   * and histograms, 20 error.
   */
  public void mosaicSubset(String cursorClause,Integer outputBandObj,String layerStr,Integer outputFormatObj,
                           Integer outputMaskObj,JGeometry clipRegionSrid,JGeometry outputGeometry,
                           boolean matchDimension,boolean maintainScale,String bgValueArrStr,
                           double[] badDataValues,String downsamplingStr,String filterStr,
                           String resamplingStr,SdoGeoRaster outputGeor,double[] transformationMatrix,
                           int max_job,SdoGeoRaster srcGeor,double[] bandBlank,
                           double[] fill, GeorHistogram[] histBlank) throws Exception
  {
    String parallelStr = null;
    if (max_job > 1)
      parallelStr = "parallel=" + max_job;    
    String stmt_block = "declare\n  gr1 sdo_georaster;\n  gr  sdo_georaster;\n  mycursor   sys_refcursor;\n";
    stmt_block += getValidateProcStr();
    stmt_block += "begin\n";
    stmt_block += "   OPEN mycursor FOR ?;\n";
    // Only srcGeor may be null; outputGeor uses raiseIfNull false and throws ERROR1 in Java when
    // null.
    stmt_block += getValidateStmtStr(m_connection,srcGeor,"gr",true,false);
    stmt_block += getValidateStmtStr(m_connection,outputGeor,"gr1",false,true);
    // gr1 is both the output of the procedure and the value written back by the UPDATE on the next
    // line.
    stmt_block += "   sdo_geor_aggr.mosaicSubset(mycursor,?,?,?,?,?,?,?,?,?,?,?,?,?,gr1,?,?,gr,?,?,?);\n";
    stmt_block += getUpdateStmtStr(m_connection,outputGeor,"gr1");
    stmt_block += getExceptionStmtStr();
    stmt_block += "end;";
    try (CallableStatement pstmt = m_connection.prepareCall(stmt_block))
    {
      pstmt.setString(1,cursorClause);
      if(outputBandObj!=null)
        pstmt.setInt(2,outputBandObj.intValue());
      else
        pstmt.setNull(2,Types.DECIMAL);

      if(layerStr!=null)
        pstmt.setString(3,layerStr);
      else
        pstmt.setNull(3,OracleTypes.VARCHAR);
      
      if(outputFormatObj!=null)
        pstmt.setInt(4,outputFormatObj.intValue());
      else
        pstmt.setNull(4,Types.DECIMAL);

      if(outputMaskObj!=null)
        pstmt.setInt(5,outputMaskObj.intValue());
      else
        pstmt.setNull(5,Types.DECIMAL);

      if(clipRegionSrid!=null)
        pstmt.setObject(6,JGeometry.storeJS(clipRegionSrid,m_connection));
      else
        pstmt.setNull(6,OracleTypes.STRUCT,"MDSYS.SDO_GEOMETRY");

      if(outputGeometry!=null)
        pstmt.setObject(7,JGeometry.storeJS(outputGeometry,m_connection));
      else
        pstmt.setNull(7,OracleTypes.STRUCT,"MDSYS.SDO_GEOMETRY");

      if(matchDimension)
        pstmt.setString(8,"True");
      else
        pstmt.setString(8,"False");

      if(maintainScale)
        pstmt.setString(9,"True");
      else
        pstmt.setString(9,"False");

      if(bgValueArrStr!=null)
        pstmt.setString(10,bgValueArrStr);
      else
        pstmt.setNull(10,OracleTypes.VARCHAR);

      if(badDataValues!=null)
        pstmt.setArray(11,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",badDataValues));
      else
        pstmt.setNull(11,OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(downsamplingStr!=null)
        pstmt.setString(12,downsamplingStr);
      else
        pstmt.setNull(12,OracleTypes.VARCHAR);

      if(filterStr!=null)
        pstmt.setString(13,filterStr);
      else
        pstmt.setNull(13,OracleTypes.VARCHAR);

      if(resamplingStr!=null)
        pstmt.setString(14,resamplingStr);
      else
        pstmt.setNull(14,OracleTypes.VARCHAR);
      
      if(transformationMatrix!=null)
        pstmt.setArray(15,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",transformationMatrix));
      else
        pstmt.setNull(15,OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(parallelStr!=null)
        pstmt.setString(16,parallelStr);
      else
        pstmt.setNull(16,OracleTypes.VARCHAR);     

      if(bandBlank!=null)
        pstmt.setArray(17, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", bandBlank));
      else
        pstmt.setNull(17,OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");     

      if(fill!=null)
        pstmt.setArray(18, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", fill));
      else
        pstmt.setNull(18,OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");     

      if(histBlank!=null)
        pstmt.setArray(19, getHistoArray(histBlank));
      else
        pstmt.setNull(19,OracleTypes.ARRAY,"MDSYS.SDO_GEOR_HISTOGRAM_ARRAY");     

      pstmt.registerOutParameter(20,OracleTypes.VARCHAR);
      pstmt.execute();

      // process error message
      Object error_message = pstmt.getString(20);
      if (error_message != null && !error_message.equals("null")) {
        pstmt.close();
        throw new Exception((String)error_message);
      }

      pstmt.close();
    }
  }

  /**
   * Where-clause form of mosaicSubset with the same validate, run and write-back sequence. Binds:
   * 1 and 2 clauses, 3 to 14 inputs before gr1, 15 matrix, 16 parallel string, 17 error text.
   */
  public void mosaicSubset(String whereClause,String extraClause,Integer outputBandObj,Integer outputFormatObj,
                           Integer outputMaskObj,JGeometry clipRegionSrid,JGeometry outputGeometry,
                           boolean matchDimension,boolean maintainScale,String bgValueArrStr,
                           double[] badDataValues,String downsamplingStr,String filterStr,
                           String resamplingStr,SdoGeoRaster outputGeor,double[] transformationMatrix,
                           int max_job) throws Exception
  {
    String parallelStr = null;
    if (max_job > 1)
      parallelStr = "parallel=" + max_job;
    String stmt_block = "declare\n  gr1 sdo_georaster;\n";
    stmt_block += getValidateProcStr();
    stmt_block += "begin\n";
    // The only validation in this block, so the out variables necessarily describe outputGeor for
    // the UPDATE.
    stmt_block += getValidateStmtStr(m_connection,outputGeor,"gr1",false,true);
    stmt_block += "   sdo_geor_aggr.mosaicSubset(?,?,?,?,?,?,?,?,?,?,?,?,?,?,gr1,?,?);\n";
    stmt_block += getUpdateStmtStr(m_connection,outputGeor,"gr1");
    stmt_block += getExceptionStmtStr();
    stmt_block += "end;";
    try (CallableStatement pstmt = m_connection.prepareCall(stmt_block))
    {
      pstmt.setString(1,whereClause);
      pstmt.setString(2,extraClause);
      if(outputBandObj!=null)
        pstmt.setInt(3,outputBandObj.intValue());
      else
        pstmt.setNull(3,Types.DECIMAL);

      if(outputFormatObj!=null)
        pstmt.setInt(4,outputFormatObj.intValue());
      else
        pstmt.setNull(4,Types.DECIMAL);

      if(outputMaskObj!=null)
        pstmt.setInt(5,outputMaskObj.intValue());
      else
        pstmt.setNull(5,Types.DECIMAL);

      if(clipRegionSrid!=null)
        pstmt.setObject(6,JGeometry.storeJS(clipRegionSrid,m_connection));
      else
        pstmt.setNull(6,OracleTypes.STRUCT,"MDSYS.SDO_GEOMETRY");

      if(outputGeometry!=null)
        pstmt.setObject(7,JGeometry.storeJS(outputGeometry,m_connection));
      else
        pstmt.setNull(7,OracleTypes.STRUCT,"MDSYS.SDO_GEOMETRY");

      if(matchDimension)
        pstmt.setString(8,"True");
      else
        pstmt.setString(8,"False");

      if(maintainScale)
        pstmt.setString(9,"True");
      else
        pstmt.setString(9,"False");

      if(bgValueArrStr!=null)
        pstmt.setString(10,bgValueArrStr);
      else
        pstmt.setNull(10,OracleTypes.VARCHAR);

      if(badDataValues!=null)
        pstmt.setArray(11,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",badDataValues));
      else
        pstmt.setNull(11,OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(downsamplingStr!=null)
        pstmt.setString(12,downsamplingStr);
      else
        pstmt.setNull(12,OracleTypes.VARCHAR);

      if(filterStr!=null)
        pstmt.setString(13,filterStr);
      else
        pstmt.setNull(13,OracleTypes.VARCHAR);

      if(resamplingStr!=null)
        pstmt.setString(14,resamplingStr);
      else
        pstmt.setNull(14,OracleTypes.VARCHAR);

      if(transformationMatrix!=null)
        pstmt.setArray(15,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",transformationMatrix));
      else
        pstmt.setNull(15,OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(parallelStr!=null)
        pstmt.setString(16,parallelStr);
      else
        pstmt.setNull(16,OracleTypes.VARCHAR);

      pstmt.registerOutParameter(17,OracleTypes.VARCHAR);
      pstmt.execute();

      // process error message
      String error_message = pstmt.getString(17);
      if (error_message != null && !error_message.equals("null")) {
        pstmt.close();
        throw new Exception(error_message);
      }

      pstmt.close();
    }
  }

  /**
   * Where-clause form of the extended mosaicSubset. srcGeor again precedes outputGeor so the
   * write-back targets the output table. Binds: 1 and 2 clauses, 3 to 15 inputs before gr1, 16
   * matrix, 17 parallel, 18 to 20 blank, fill and histograms, 21 error text.
   */
  public void mosaicSubset(String whereClause,String extraClause,Integer outputBandObj,String layerStr,
                           Integer outputFormatObj,Integer outputMaskObj,JGeometry clipRegionSrid,JGeometry outputGeometry,
                           boolean matchDimension,boolean maintainScale,String bgValueArrStr,
                           double[] badDataValues,String downsamplingStr,String filterStr,
                           String resamplingStr,SdoGeoRaster outputGeor,double[] transformationMatrix,
                           int max_job,SdoGeoRaster srcGeor,double[] bandBlank,
                           double[] fill, GeorHistogram[] histBlank) throws Exception
  {
    String parallelStr = null;
    if (max_job > 1)
      parallelStr = "parallel=" + max_job;
    String stmt_block = "declare\n  gr1 sdo_georaster;\n  gr  sdo_georaster;\n  mycursor   sys_refcursor;\n";
    stmt_block += getValidateProcStr();
    stmt_block += "begin\n";
    stmt_block += getValidateStmtStr(m_connection,srcGeor,"gr",true,false);
    stmt_block += getValidateStmtStr(m_connection,outputGeor,"gr1",false,true);
    // Fifteen marks precede gr1 here, one more than the basic where form, because of the layer
    // string at index 4.
    stmt_block += "   sdo_geor_aggr.mosaicSubset(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,gr1,?,?,gr,?,?,?);\n";
    stmt_block += getUpdateStmtStr(m_connection,outputGeor,"gr1");
    stmt_block += getExceptionStmtStr();
    stmt_block += "end;";
    try (CallableStatement pstmt = m_connection.prepareCall(stmt_block))
    {
      pstmt.setString(1,whereClause);
      pstmt.setString(2,extraClause);
      if(outputBandObj!=null)
        pstmt.setInt(3,outputBandObj.intValue());
      else
        pstmt.setNull(3,Types.DECIMAL);

      if(layerStr!=null)
        pstmt.setString(4,layerStr);
      else
        pstmt.setNull(4,OracleTypes.VARCHAR);

      if(outputFormatObj!=null)
        pstmt.setInt(5,outputFormatObj.intValue());
      else
        pstmt.setNull(5,Types.DECIMAL);

      if(outputMaskObj!=null)
        pstmt.setInt(6,outputMaskObj.intValue());
      else
        pstmt.setNull(6,Types.DECIMAL);

      if(clipRegionSrid!=null)
        pstmt.setObject(7,JGeometry.storeJS(clipRegionSrid,m_connection));
      else
        pstmt.setNull(7,OracleTypes.STRUCT,"MDSYS.SDO_GEOMETRY");

      if(outputGeometry!=null)
        pstmt.setObject(8,JGeometry.storeJS(outputGeometry,m_connection));
      else
        pstmt.setNull(8,OracleTypes.STRUCT,"MDSYS.SDO_GEOMETRY");

      if(matchDimension)
        pstmt.setString(9,"True");
      else
        pstmt.setString(9,"False");

      if(maintainScale)
        pstmt.setString(10,"True");
      else
        pstmt.setString(10,"False");

      if(bgValueArrStr!=null)
        pstmt.setString(11,bgValueArrStr);
      else
        pstmt.setNull(11,OracleTypes.VARCHAR);

      if(badDataValues!=null)
        pstmt.setArray(12,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",badDataValues));
      else
        pstmt.setNull(12,OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(downsamplingStr!=null)
        pstmt.setString(13,downsamplingStr);
      else
        pstmt.setNull(13,OracleTypes.VARCHAR);

      if(filterStr!=null)
        pstmt.setString(14,filterStr);
      else
        pstmt.setNull(14,OracleTypes.VARCHAR);

      if(resamplingStr!=null)
        pstmt.setString(15,resamplingStr);
      else
        pstmt.setNull(15,OracleTypes.VARCHAR);

      if(transformationMatrix!=null)
        pstmt.setArray(16,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",transformationMatrix));
      else
        pstmt.setNull(16,OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(parallelStr!=null)
        pstmt.setString(17,parallelStr);
      else
        pstmt.setNull(17,OracleTypes.VARCHAR);

      if(bandBlank!=null)
        pstmt.setArray(18, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", bandBlank));
      else
        pstmt.setNull(18,OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(fill!=null)
        pstmt.setArray(19, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", fill));
      else
        pstmt.setNull(19,OracleTypes.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

      if(histBlank!=null)
        pstmt.setArray(20, getHistoArray(histBlank));
      else
        pstmt.setNull(20,OracleTypes.ARRAY,"MDSYS.SDO_GEOR_HISTOGRAM_ARRAY");

      pstmt.registerOutParameter(21,OracleTypes.VARCHAR);
      pstmt.execute();

      // process error message
      String error_message = pstmt.getString(21);
      if (error_message != null && !error_message.equals("null")) {
        pstmt.close();
        throw new Exception(error_message);
      }

      pstmt.close();
    }
  }

  /**
   * Runs sdo_geor_aggr.validateForMosaicSubset over the rasters from the cursorClause query.
   * Nothing is returned and there is no exception section, so a problem the procedure signals
   * reaches Java as an SQLException from execute, and a normal return means the call completed.
   * exactStatistics is a double array sent as an SDO_NUMBER_ARRAY.
   */
  public void validateForMosaicSubset(String cursorClause,Integer sampleBase,double[] exactStatistics,
                                      String bgValueArrStr,String dimensionStr) throws Exception
  {
    try (CallableStatement pstmt = m_connection.prepareCall("declare\n"+
                                                            "  gr1 sdo_georaster;\n"+
                                                            "  mycursor   sys_refcursor;\n" +
                                                            "begin\n"+
                                                            "   OPEN mycursor FOR ?;\n"+
                                                            "   sdo_geor_aggr.validateForMosaicSubset(mycursor,?,?,?,?);\n"+
                                                            "end;"))
    {
      pstmt.setString(1,cursorClause);
      // A null sample base becomes a NULL number.
      if(sampleBase!=null)
        pstmt.setInt(2,sampleBase);
      else
        pstmt.setNull(2,Types.DECIMAL);
      // A null exactStatistics is bound as a typed NULL SDO_NUMBER_ARRAY.
      if(exactStatistics!=null)
        pstmt.setArray(3, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", exactStatistics));
      else
        pstmt.setNull(3, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if(bgValueArrStr!=null)
        pstmt.setString(4,bgValueArrStr);
      else
        pstmt.setNull(4,OracleTypes.VARCHAR);

      if(dimensionStr!=null)
        pstmt.setString(5,dimensionStr);
      else
        pstmt.setNull(5,OracleTypes.VARCHAR);
      
      pstmt.execute();
      pstmt.close();
    }
  }

  /**
   * Where-clause form of validateForMosaicSubset: binds 1 and 2 are the clauses, and 3 to 6 shift
   * by one from the cursor form. Failures likewise arrive only as SQLException.
   */
  public void validateForMosaicSubset(String whereClause,String extraClause,Integer sampleBase,double[] exactStatistics,
                                      String bgValueArrStr,String dimensionStr) throws Exception
  {
    try (CallableStatement pstmt = m_connection.prepareCall("declare\n"+
                                                            "  gr1 sdo_georaster;\n"+
                                                            "begin\n"+
                                                            "   sdo_geor_aggr.validateForMosaicSubset(?,?,?,?,?,?);\n"+
                                                            "end;"))
    {
      pstmt.setString(1,whereClause);
      pstmt.setString(2,extraClause);
      if(sampleBase!=null)
        pstmt.setInt(3,sampleBase);
      else
        pstmt.setNull(3,Types.DECIMAL);
      if(exactStatistics!=null)
        pstmt.setArray(4, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", exactStatistics));
      else
        pstmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if(bgValueArrStr!=null)
        pstmt.setString(5,bgValueArrStr);
      else
        pstmt.setNull(5,OracleTypes.VARCHAR);

      if(dimensionStr!=null)
        pstmt.setString(6,dimensionStr);
      else
        pstmt.setNull(6,OracleTypes.VARCHAR);
      
      pstmt.execute();
      pstmt.close();
    }
  }

  /**
   * Converts Java histograms into an MDSYS.SDO_GEOR_HISTOGRAM_ARRAY, one SDO_GEOR_HISTOGRAM struct
   * per element, built from two SDO_NUMBER_ARRAYs: values, then counts. Element order is kept. It
   * returns null for null or empty input, and abandons the whole conversion with null as soon as
   * one element is null or has an empty value-and-count table.
   */
  Array getHistoArray(GeorHistogram[] hists) throws Exception
  {
    if(hists == null) {
      return null;
    }
    int size = hists.length;
    if (size<1) {
      return null;
    }
    else {
      // Attribute 0 is the values array and attribute 1 the counts array, matching the struct's
      // attribute order. The same holder is refilled for each histogram.
      Object[] histAttr = new Object[2];
      Struct[]  histo = new Struct[size];
      ARRAY valueArr, countArr;
      for(int j=0;j<size;j++)
      {
        if(hists[j]==null) {
          return null;
        }
        // Emptiness is judged on getValueAndCount, while the arrays sent come from getValues and
        // getCounts.
        int n=hists[j].getValueAndCount().length;
        if (n<1) {
          return null;
        }
        valueArr=m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", hists[j].getValues());
        countArr=m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", hists[j].getCounts());
            
        histAttr[0] = valueArr;
        histAttr[1] = countArr;
            
        histo[j] = m_connection.createStruct("MDSYS.SDO_GEOR_HISTOGRAM", histAttr);
      }
      // create ARRAY for histogram[]
      return m_connection.createARRAY("MDSYS.SDO_GEOR_HISTOGRAM_ARRAY", histo);
    }
  }
  
  /**
   * Reverses getHistoArray. The two attributes of each SDO_GEOR_HISTOGRAM struct are read as
   * BigDecimal arrays; values are converted to double and counts to long, then loaded with
   * GeorHistogram.setValueAndCount. Any of these returns null for the whole result: null or empty
   * input, a null attribute array, or a false return from setValueAndCount. Callers therefore get
   * every histogram or none.
   */
  GeorHistogram[] getArrayToHist(Array hists) throws Exception
  {
    if(hists==null) 
      return null;
    Object[] tmp0=(Object[])hists.getArray();
    if(tmp0.length<1)
      return null;
    GeorHistogram[] output=new GeorHistogram[tmp0.length];
    Object[] tmp;
    Array tmp2;
    java.math.BigDecimal[] tmp3;
    double[] value0;
    long[] count0;
      
    for(int i=0;i<tmp0.length;i++) 
    {
      // Attributes come back in declaration order, so index 0 holds the values and index 1 the
      // counts.
      tmp=((Struct)tmp0[i]).getAttributes();
      value0=null;
      count0=null;
      tmp2=(Array)tmp[0];
      if(tmp2==null)
        return null;
      tmp3=(java.math.BigDecimal[])tmp2.getArray();
      value0=new double[tmp3.length];
      for(int j=0;j<tmp3.length;j++)
        value0[j]=tmp3[j].doubleValue();
      tmp2=(Array)tmp[1];
      if(tmp2==null)
        return null;
      tmp3=(java.math.BigDecimal[])tmp2.getArray();
      count0=new long[tmp3.length];
      // longValue truncates, so a count stored as 3.9 becomes 3.
      for(int j=0;j<tmp3.length;j++)
        count0[j]=tmp3[j].longValue();
      output[i]=new GeorHistogram();
      // A false return rejects the pair, discarding any histograms already converted.
      if(!output[i].setValueAndCount(value0,count0))
        return null;
    }
    return output;
  }

  /**
   * Turns an SDO_NUMBER_ARRAYSET into a jagged double array, one row per member array, in database
   * order. A null or empty set gives null. A member whose getArray returns null keeps a null row
   * rather than aborting, unlike getArrayToHist. For example, members {1,2} and {3} become
   * {{1.0,2.0},{3.0}}.
   */
  double[][] getArraysetToDouble(Array arraySet) throws Exception
  {
    if(arraySet==null) 
      return null;
    Object[] tmp0=(Object[])arraySet.getArray();
    if(tmp0.length<1)
      return null;
    double[][] output=new double[tmp0.length][];
    java.math.BigDecimal[] tmp;
      
    for(int i=0;i<tmp0.length;i++)  {
      // Each member is itself a collection, so its own getArray yields the BigDecimal values for
      // that row.
      tmp=(java.math.BigDecimal[])((Array)tmp0[i]).getArray();
      if(tmp!=null)
      {
        output[i]=new double[tmp.length];
        for(int j=0;j<tmp.length;j++)
          output[i][j]=tmp[j].doubleValue();
      }
      else
        {
          output[i]=null;
        }
    }
    return output;
  }
}
