/*
 * Wraps procedures and functions of the SDO_GEOR_UTL PL/SQL package. Each method builds an
 * anonymous PL/SQL block, binds its arguments by placeholder position, runs it on the one shared
 * connection and reads back any outputs. Methods that take a georaster place validation and
 * exception text from SdoGeorAggrPKG around the call. A returned error text other than NULL or the
 * word null is turned into an Exception. The database major version, read once in the constructor,
 * decides whether the parallel overloads of fillEmptyBlocks and emptyBlocks make the
 * three-argument call or fall back to the two-argument one.
 */
package oracle.spatial.georaster.sql;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Struct;
import java.sql.Types;

import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.GeorColormap;
import oracle.spatial.georaster.GeorColormapEntry;
import oracle.spatial.georaster.GeorGrayscale;
import oracle.spatial.georaster.GeorGrayscaleEntry;
import oracle.spatial.georaster.util.GeorUtil;

/**
 * This class is a wrapper for the SDO_GEOR_UTL PL/SQL package.
 */
public class SdoGeorUtlPKG
{

  // Oracle java connection
  private OracleConnection m_connection;

  // database major version
  private int m_dbMajorVersion;

  /**
   * Constructor with a specific connection
   *
   * @param   conn  the database connection
   *
   */
  public SdoGeorUtlPKG(Connection conn)
  {
   // Both the unwrapping and the metadata lookup can fail. Either failure is rethrown unchecked as
   // IllegalArgumentException with the cause kept, so a caller never receives an instance without
   // a connection.
   try
   {
     // obtain the underlying oracle connection
     m_connection = GeorUtil.getOracleConnection(conn);
     // Only the major number is kept. For example, 23 lets the parallel overloads below bind a
     // parallel option, while 19 makes them delegate to the two-argument forms.
     m_dbMajorVersion=m_connection.getMetaData().getDatabaseMajorVersion();
   }
   catch (Exception e)
   {
     throw new IllegalArgumentException(e);
   }
  }

  /**
   * Set database connection.
   *
   * @param   conn  the database connection
   *
   */
  public void setConnection(Connection conn)
  {
    // Replaces the connection used by every later call. m_dbMajorVersion is not read again here,
    // so the version taken in the constructor still governs the parallel overloads.
    try
    {
      // obtain the underlying oracle connection
      m_connection = GeorUtil.getOracleConnection(conn);
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException(e);
    }
  }


  /**
   * Get database connection.
   *
   * @return The connection.
   *
   */
  public Connection getConnection()
  {
    // Returns the connection as unwrapped by GeorUtil, not necessarily the same object that was
    // passed in.
    return(m_connection);
  }


  /**
   * Call SDO_GEOR_UTL.calcOptimizedBlockSize
   *
   * @param   dimensionSize  The dimension sizes
   * @param   blockSize      The initial suggested block sizes
   * @param   maxSize        The maximum block size
   *
   * @return  An array of optimized block sizes
   */
   public BigDecimal[] calcOptimizedBlockSize(long[] dimensionSize, long[] blockSize, long maxSize) throws Exception
   {
     // Placeholders are numbered by their position in this text. 1 seeds the blockSize variable, 2
     // is the dimension sizes, 3 the maximum size, and 4 reads blockSize back after the call. The
     // suggested sizes therefore go in, and the optimized sizes come out, through the same PL/SQL
     // variable.
     String stmtStr=
         "declare\n"+
         "   dimensionSize    sdo_number_array;\n"+
         "   blockSize        sdo_number_array;\n"+
         "BEGIN\n"+
         "   blockSize:=?;\n"+
         "   sdo_geor_utl.calcOptimizedBlockSize(?,blockSize,?);\n" +
         "   ?:=blockSize;\n" +
         "end;"   ;


     // try-with-resources closes the statement even when binding, execution or the array
     // conversion throws.
     try (CallableStatement stmt = m_connection.prepareCall(stmtStr))
     {
     // register input params
     if(blockSize !=null) stmt.setArray(1,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",blockSize));
     else  stmt.setNull(1,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

     // A null array is bound as a NULL tagged with the collection type name, so the NULL carries
     // the SDO_NUMBER_ARRAY type of the parameter.
     if(dimensionSize !=null) stmt.setArray(2,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",dimensionSize));
     else  stmt.setNull(2,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
     // maxSize is primitive and so is always bound as a number; there is no NULL path for it.
     stmt.setLong(3,maxSize);

     // register output params
     stmt.registerOutParameter(4, Types.ARRAY , "MDSYS.SDO_NUMBER_ARRAY");

      // execute
     stmt.execute();

     // set output values
     return (BigDecimal[])((stmt.getArray(4)).getArray());

     }
   }



  /**
   * Call SDO_GEOR_UTL.calcRasterNominalSize
   *
   * @param   georaster      The input georaster object
   * @param   unique         Passed as 'True' or 'False'
   * @param   redundant      Passed as 'True' or 'False'
   * @param   blockHier      Passed as 'True' or 'False'
   *
   * @return  The nominal raster size
   */
   public double calcRasterNominalSize(SdoGeoRaster georaster, boolean unique, boolean redundant, boolean blockHier) throws Exception
   {
     //validate georaster object
     String stmtTxt=
         "declare\n"+
         "  gr sdo_georaster;\n"+
         SdoGeorAggrPKG.getValidateProcStr()+
         "begin\n"+
         SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr", false, false)+
         "   ?:=sdo_geor_utl.calcRasterNominalSize(gr,?,?,?);\n"+
         SdoGeorAggrPKG.getExceptionStmtStr()+
         "end;";

     CallableStatement stmt =null;
     try
     {
       stmt = m_connection.prepareCall(stmtTxt);

       // Placeholder 1 is the function result because its assignment target is the first ? in the
       // call line. The three flags follow as 2 to 4.
       stmt.registerOutParameter(1 ,Types.DOUBLE);
       // Each boolean becomes the string True or False; for example, unique=true binds 'True' and
       // blockHier=false binds 'False'.
       if(unique==true)  stmt.setString(2,"True");
       else stmt.setString(2,"False");

       if(redundant==true)  stmt.setString(3,"True");
       else stmt.setString(3,"False");

       if(blockHier==true)  stmt.setString(4,"True");
       else stmt.setString(4,"False");

       // Index 5 is the first placeholder after the call line's four, so it lies in the text added
       // by getExceptionStmtStr and carries back any error text.
       stmt.registerOutParameter(5, Types.VARCHAR);

       stmt.execute();

       String errMsg=stmt.getString(5);

       // Success is a SQL NULL or the literal text null. Any other string becomes the message of a
       // checked Exception, and no size is returned.
       if((errMsg!=null) && !errMsg.equals("null") ) throw new Exception(errMsg);

       // Read only after the error check, so a failed validation or call never yields a size.
       return(stmt.getDouble(1));
     }
     finally
     {
       // Runs whether the size is returned or an exception is thrown, so the statement is released
       // on both paths.
       stmt.close();
     }
   }



  /**
   * Call SDO_GEOR_UTL.calcRasterStorageSize
   *
   * @param   georaster      The input georaster object
   *
   * @return  The raster storage size
   */
   public double calcRasterStorageSize(SdoGeoRaster georaster ) throws Exception
   {
     //validate georaster object
     String stmtTxt=
         "declare\n"+
         "  gr sdo_georaster;\n"+
         SdoGeorAggrPKG.getValidateProcStr()+
         "begin\n"+
         SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr", false, false)+
         "   ?:=sdo_geor_utl.calcRasterStorageSize(gr);\n"+
         SdoGeorAggrPKG.getExceptionStmtStr()+
         "end;";

     CallableStatement stmt =null;
     try
     {
        stmt = m_connection.prepareCall(stmtTxt);

        // With no flag inputs, the result is placeholder 1 and the error text is placeholder 2,
        // the first one after the call line.
        stmt.registerOutParameter(1 ,Types.DOUBLE);

        stmt.registerOutParameter(2, Types.VARCHAR);

        stmt.execute();

        String errMsg=stmt.getString(2);

        // Same success rule as calcRasterNominalSize: NULL or the text null means the size at
        // index 1 is valid.
        if((errMsg!=null) && !errMsg.equals("null") ) throw new Exception(errMsg);

        return(stmt.getDouble(1));
     }
     finally
     {
       stmt.close();
     }
   }





  /**
   * Call SDO_GEOR_UTL.createDMLTrigger.
   *
   * @param   tableName         The name of a table that stores a GeoRaster column
   * @param   geoRasterColumn   The name of a SDO_GEORASTER column
   *
   */
   public void createDMLTrigger(String tableName, String geoRasterColumn) throws Exception
   {
     // The table and column names travel as bind values and are never spliced into the PL/SQL
     // text.
     String stmtTxt=
         "declare\n"+
         "begin\n"+
         "   sdo_geor_utl.createDMLTrigger(?,?);\n"+
         "end;";

       CallableStatement myStmt=null;
       try
       {
     // create statement
     myStmt = m_connection.prepareCall(stmtTxt);

     // register input params
     if(tableName !=null) myStmt.setString(1,tableName);
     else  myStmt.setNull(1,Types.VARCHAR);

     // A null name is bound as a VARCHAR NULL and handed to the procedure without any check here.
     if(geoRasterColumn !=null) myStmt.setString(2,geoRasterColumn);
     else  myStmt.setNull(2,Types.VARCHAR);

     // execute
     myStmt.execute();
   }
   finally
   {
     // close statement
     myStmt.close();
   }
}


  /**
   * Call SDO_GEOR_UTL.fillEmptyBlocks.
   *
   * @param   georaster      The input georaster object
   * @param   fillValues     The specified values for each band
   *
   */
   public void fillEmptyBlocks(SdoGeoRaster georaster, double[] fillValues) throws Exception
   {
     String fillValueStr = "null";
     if ( fillValues != null && fillValues.length > 0 )
     {
         fillValueStr = "sdo_number_array(";
         for ( int jj = 0; jj < fillValues.length; jj++)
         {
             fillValueStr += fillValues[jj];
         }
         fillValueStr += ")";
     }
     //validate georaster object
     String stmtTxt=
         "declare\n"+
         "  gr sdo_georaster;\n"+
         SdoGeorAggrPKG.getValidateProcStr()+
         "begin\n"+
         SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr", false, true)+
         "  sdo_geor_utl.fillEmptyBlocks(gr,?);\n"+
         SdoGeorAggrPKG.getExceptionStmtStr() +
         "end;";

     CallableStatement stmt =null;
     try
     {

        // create statement
        stmt = m_connection.prepareCall(stmtTxt);

        // registerinput params

        if(fillValues !=null) stmt.setArray(1,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",fillValues));
        else  stmt.setNull(1,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

        // Index 2 follows the single fill-values placeholder in the call line and returns the
        // error text, which is checked below by the NULL-or-null rule.
        stmt.registerOutParameter(2, Types.VARCHAR);

        stmt.execute();

        String errMsg=stmt.getString(2);

        if((errMsg!=null) && !errMsg.equals("null") ) throw new Exception(errMsg);
      }
      finally
      {
        stmt.close();
      }
}

  /**
   * Call SDO_GEOR_UTL.fillEmptyBlocks.
   *
   * @param   georaster      The input georaster object
   * @param   fillValues     The specified values for each band
   * @param   parallel       degree of parallelism
   *
   */
   public void fillEmptyBlocks(SdoGeoRaster georaster, double[] fillValues, int parallel) throws Exception
   {
       // databases before major version 23 have no parallel variant
       if (m_dbMajorVersion < 23)
       {
           // Below major version 23 the parallel argument is dropped and the two-argument call is
           // made, so the request still runs on older databases but without a parallel option.
           fillEmptyBlocks(georaster, fillValues);
           return;
       }

       String fillValueStr = "null";
       if ( fillValues != null && fillValues.length > 0 )
       {
           fillValueStr = "sdo_number_array(";
           for ( int jj = 0; jj < fillValues.length; jj++)
           {
               fillValueStr += fillValues[jj];
           }        
           fillValueStr += ")";
       }
       String parallelStr = null;
       // Only a degree above 1 produces an option string; for example, parallel=4 binds
       // 'parallel=4'. Values of 1, 0 and any negative number bind NULL instead.
       if (parallel > 1)
       {
           parallelStr = "parallel=" + parallel;
       }
      // validate georaster object
      //
     String stmtTxt=
         "declare\n"+
         "  gr sdo_georaster;\n"+
         SdoGeorAggrPKG.getValidateProcStr()+
         "begin\n"+
         SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr", false, true)+
         "  sdo_geor_utl.fillEmptyBlocks(gr,?, ?);\n"+
         SdoGeorAggrPKG.getExceptionStmtStr() +
         "end;";

     // Placeholders here are 1 for the fill values, 2 for the parallel option and 3 for the error
     // text, the first one after the call line's two.
     try (CallableStatement stmt=m_connection.prepareCall(stmtTxt)) 
     {
        // register input params

        if(fillValues !=null) stmt.setArray(1,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",fillValues));
        else  stmt.setNull(1,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

        if (parallelStr != null)
        {
            stmt.setString(2, parallelStr);
        }
        else
        {
            // Typed as VARCHAR so the NULL matches the string parameter that carries the option.
            stmt.setNull(2, Types.VARCHAR);
        }

        stmt.registerOutParameter(3, Types.VARCHAR);

        stmt.execute();

        String errMsg=stmt.getString(3);

        // Same NULL-or-null success rule. Any other text aborts with an Exception.
        if((errMsg!=null) && !errMsg.equals("null") ) throw new Exception(errMsg);
      }
   }
  /**
   * Call SDO_GEOR_UTL.makeRDTNamesUnique.
   */
   public void makeRDTNamesUnique() throws Exception
   {
     // The procedure takes no arguments, so the block has no placeholders and only execute itself
     // can fail.
     String stmtTxt=
         "declare\n"+
         "begin\n"+
         "   sdo_geor_utl.makeRDTNamesUnique;\n"+
         "end;";

      CallableStatement stmt =null;
      try
      {

        // create statement
        stmt = m_connection.prepareCall(stmtTxt);

        // execute
        stmt.execute();
      }
      finally
      {
        stmt.close();
      }
   }

  /**
   * Call SDO_GEOR_UTL.renameRDT
   * @param   oldName  The original RDT name
   * @param   newName  The new RDT name
   */
 public void renameRDT(String oldName, String newName) throws Exception
  {
    // Both names are bind values. A null for either is passed as a VARCHAR NULL, not rejected
    // here.
    String stmtTxt =
         "declare\n"+
         "begin\n"+
         "   sdo_geor_utl.renameRDT(?,?);\n"+
         "end;";

      CallableStatement stmt=null;
      try
      {
        // create statement
        stmt = m_connection.prepareCall(stmtTxt);

        // register input params
        if(oldName != null) stmt.setString(1,oldName);
        else stmt.setNull(1,Types.VARCHAR);

        if(newName != null) stmt.setString(2,newName);
        else stmt.setNull(2,Types.VARCHAR);

        // execute
        stmt.execute();
    }
    finally
    {
      // close statement
      stmt.close();
    }

  }

  /**
   * Call SDO_GEOR_UTL.emptyBlocks(georaster, clutterValue)
   * clutterValue: cell value to determine null cells
   */
 public void emptyBlocks(SdoGeoRaster grGeor, double[] clutterValues) throws Exception
  {
    /* validate the georaster object */
    String emptyStmtTxt =
         "declare\n"+
         "  gr sdo_georaster;\n"+
         SdoGeorAggrPKG.getValidateProcStr()+
         "begin\n"+
         SdoGeorAggrPKG.getValidateStmtStr(m_connection, grGeor, "gr", false, true)+
         "  sdo_geor_utl.emptyBlocks(gr,?);\n"+
         SdoGeorAggrPKG.getExceptionStmtStr() +
         "end;";

     CallableStatement emptyStmt=null;
     try
     {
       emptyStmt=m_connection.prepareCall(emptyStmtTxt);

       // clutterValues become an SDO_NUMBER_ARRAY bound at index 1. A null array is bound as a
       // NULL carrying that type name.
       if(clutterValues !=null) emptyStmt.setArray(1,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",clutterValues));
       else  emptyStmt.setNull(1,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

       // The error text returns at index 2, the first placeholder after the call line's single
       // clutter-values placeholder.
       emptyStmt.registerOutParameter(2,Types.VARCHAR);

       emptyStmt.execute();

       String errMsg=emptyStmt.getString(2);
       // An error text other than NULL or null becomes an Exception.
       if((errMsg!=null) && !errMsg.equals("null")) throw new Exception(errMsg);
      }
      finally
      {
        emptyStmt.close();
      }
  }

/**
   * Call SDO_GEOR_UTL.emptyBlocks(georaster, clutterValues, parallel)
   * clutterValue: cell value to determine null cells
   */
 public void emptyBlocks(SdoGeoRaster grGeor, double[] clutterValues, int parallel) throws Exception
  {
      // databases before major version 23 have no parallel variant
      if (m_dbMajorVersion < 23)
      {
          // Same version rule as the parallel fillEmptyBlocks: below 23 the degree is ignored and
          // the two-argument form runs.
          emptyBlocks(grGeor, clutterValues);
          return;
      }

      String parallelStr = null;
      if (parallel > 1)
      {
          // For example, parallel 8 binds 'parallel=8'; a degree of 1 or less leaves the option
          // NULL.
          parallelStr = "parallel=" + parallel;
      }

    /* validate the georaster object */
    String emptyStmtTxt =
         "declare\n"+
         "  gr sdo_georaster;\n"+
         SdoGeorAggrPKG.getValidateProcStr()+
         "begin\n"+
         SdoGeorAggrPKG.getValidateStmtStr(m_connection, grGeor, "gr", false, true)+
         "  sdo_geor_utl.emptyBlocks(gr,?, ?);\n"+
         SdoGeorAggrPKG.getExceptionStmtStr() +
         "end;";

     try (CallableStatement emptyStmt=m_connection.prepareCall(emptyStmtTxt)) 
     {
       if(clutterValues !=null) emptyStmt.setArray(1,m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY",clutterValues));
       else  emptyStmt.setNull(1,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");

       if (parallelStr != null)
       {
           emptyStmt.setString(2, parallelStr);
       }
       else
       {
           emptyStmt.setNull(2, Types.VARCHAR);
       }

       // With the clutter values and the option taking 1 and 2, the error text moves to index 3.
       emptyStmt.registerOutParameter(3,Types.VARCHAR);

       emptyStmt.execute();

       String errMsg=emptyStmt.getString(3);
       if((errMsg!=null) && !errMsg.equals("null")) throw new Exception(errMsg);
      }
  }

       /**
   * Call SDO_GEOR_UTL.recreateDMLTriggers.
   */
   public void recreateDMLTriggers() throws Exception
   {
     // Argument-free call, so the block has no placeholders.
     String stmtTxt=
         "declare\n"+
         "begin\n"+
         "   sdo_geor_utl.recreateDMLTriggers;\n"+
         "end;";

      CallableStatement stmt=null;
      try
      {
        // create statement
        stmt = m_connection.prepareCall(stmtTxt);

        // execute
        stmt.execute();
    }
    finally
    {
      // close statement
      stmt.close();
    }
  }


  /**
   * Call SDO_GEOR_UTL.enableReport
   */
  public void enableReport() throws Exception
  {
        // Same argument-free pattern, so failures surface only as exceptions from execute.
        String stmtTxt=
         "declare\n"+
         "begin\n"+
         "   sdo_geor_utl.enableReport;\n"+
         "end;";


      CallableStatement stmt=null;
      try
      {

        // create statement
        stmt = m_connection.prepareCall(stmtTxt);

        // execute
        stmt.execute();
    }
    finally
    {
      // close statement
      stmt.close();
    }
  }

  /**
   * Call SDO_GEOR_UTL.clearReportTable
   * clientID: a unique id to distinguish multiple clients
   */
  public void clearReportTable(Long clientID) throws Exception
  {
    // clientID is boxed so callers can pass null, which binds a SQL NULL. Otherwise the value is
    // bound as a long.
    String stmtTxt=
         "declare\n"+
         "begin\n"+
         "   sdo_geor_utl.clearReportTable(?);\n"+
         "end;";

     CallableStatement stmt=null;
     try
     {
       // create statement
       stmt = m_connection.prepareCall(stmtTxt);

       // register input param
       if(clientID !=null) stmt.setLong(1,clientID.longValue());
       else stmt.setNull(1,Types.INTEGER);

       // execute
      stmt.execute();
  }
  finally
  {
    // close statement
    stmt.close();
 }
}


  /**
   * Call SDO_GEOR_UTL.createReportTable
   */
  public void createReportTable() throws Exception
  {
    // Argument-free call with no outputs; only execute can fail.
    String stmtTxt=
         "declare\n"+
         "begin\n"+
         "   sdo_geor_utl.createReportTable;\n"+
         "end;";

     CallableStatement stmt=null;
     try
     {
       // create statement
       stmt = m_connection.prepareCall(stmtTxt);

       // execute
       stmt.execute();
  }
  finally
  {
    // close statement
    stmt.close();
 }
 }

  /**
   * Call SDO_GEOR_UTL.disableReport
   */
  public void disableReport() throws Exception
  {
    // Argument-free call with no outputs; only execute can fail.
    String stmtTxt=
         "declare\n"+
         "begin\n"+
         "   sdo_geor_utl.disableReport;\n"+
         "end;";

     CallableStatement stmt=null;
     try
     {
       // create statement
       stmt = m_connection.prepareCall(stmtTxt);

       // execute
       stmt.execute();
  }
  finally
  {
    // close statement
    stmt.close();
 }
 }

  /**
   * Call SDO_GEOR_UTL.dropReportTable
   */
  public void dropReportTable() throws Exception
  {
    // Argument-free call with no outputs; only execute can fail.
    String stmtTxt=
         "declare\n"+
         "begin\n"+
         "   sdo_geor_utl.dropReportTable;\n"+
         "end;";

     CallableStatement stmt=null;
     try
     {
       // create statement
       stmt = m_connection.prepareCall(stmtTxt);

       // execute
       stmt.execute();
  }
  finally
  {
    // close statement
    stmt.close();
 }
  }

  /**
   * Call SDO_GEOR_UTL.getAllStatusReport
   */
  public String getAllStatusReport() throws Exception
  {
    // The nested SDO_STRING2_ARRAYSET is flattened in PL/SQL. Each inner string is preceded by a
    // space, and each inner array ends with a newline, so [[a,b],[c]] becomes ' a b' newline ' c'
    // newline. The text builds up in a variable declared varchar2(10240). With no entries, '' is
    // NULL in PL/SQL, so the method returns null.
    String stmtTxt=
         "declare\n"+
         "  ii number;\n"+
         "  jj number;\n"+
         "  result varchar2(10240);\n"+
         "  result1 SDO_STRING2_ARRAYSET;\n"+
         "begin\n"+
         "   result1:=sdo_geor_utl.getAllStatusReport;\n"+
         "   result:='';"+
         "   for ii in 1..result1.count loop\n"+
         "       for jj in 1..result1(ii).count loop\n"+
         "           result:=result||' '||result1(ii)(jj);"+
         "       end loop;\n"+
         "       result:=result||'\n';"+
         "   end loop;\n"+
         "   ?:=result;"+
         "end;";

    CallableStatement stmt= null;
    try
    {
      // create statement
      stmt = m_connection.prepareCall(stmtTxt);

    // register output params
      stmt.registerOutParameter(1, Types.VARCHAR);

    // execute
      stmt.execute();

   // get output values
      return stmt.getString(1);
 }
finally
 {
  // close statement
  stmt.close();
 }

}

  /**
   * Call SDO_GEOR_UTL.getProgress
   * clientID: a unique id to distinguish multiple clients
   * seqID: a unique id to distinguish multiple processes within a client
   */
  public double getProgress(long clientID, long seqID) throws Exception
  {
    // Placeholders 1 and 2 are the client and sequence IDs, and 3 is the progress read as a
    // double. Both IDs are primitives and so are always bound.
    String stmtTxt=
         "declare\n"+
         "  result number;\n"+
         "begin\n"+
         "   result:=sdo_geor_utl.getProgress(?,?);\n"+
         "   ?:=result;"+
         "end;";
    CallableStatement stmt=null;
    try
    {
      stmt=m_connection.prepareCall(stmtTxt);

      // register input params
      stmt.setLong(1,clientID);
      // The sequence ID is bound after the client ID, matching their order in the call line.
      stmt.setLong(2,seqID);

      // register output params
      stmt.registerOutParameter(3, Types.DOUBLE);

      // execute
      stmt.execute();

      // get output values
      return stmt.getDouble(3);
  }
  finally
  {
    // close statement
    stmt.close();
  }
 }

  /**
   * Call SDO_GEOR_UTL.getStatusReport
   * clientID: a unique id to distinguish multiple clients
   * seqID: a unique id to distinguish multiple processes within a client
   */
  public String getStatusReport(long clientID, long seqID) throws Exception
  {
    // Flat form of the joining in getAllStatusReport. ['a','b'] gives ' a b', with a leading space
    // and no newline. An empty array leaves the result NULL, so null is returned.
    String stmtTxt=
      "declare\n" +
      "  ii number;\n" +
      "  result varchar2(10240);\n" +
      "  result1 SDO_STRING2_ARRAY;\n" +
      "begin\n" +
      "   result1:=sdo_geor_utl.getStatusReport(?,?);\n" +
      "   result:='';" +
      "   for ii in 1..result1.count loop\n" +
      "       result:=result||' '||result1(ii);" +
      "   end loop;\n" +
      "   ?:=result;" +
      "end;";

    CallableStatement stmt=null;
     try
     {
        stmt=m_connection.prepareCall(stmtTxt);

        // bind input parameters
        stmt.setLong(1,clientID);
        // Same binding order as getProgress: client ID first, then sequence ID.
        stmt.setLong(2,seqID);

        // register output params
        stmt.registerOutParameter(3, Types.VARCHAR);

        // execute
        stmt.execute();

        // get output values
        return stmt.getString(3);
    }
    finally
    {
      // close statement
      stmt.close();
    }
  }

  /**
   * Call SDO_GEOR_UTL.isReporting
   */
  public int isReporting() throws Exception
  {
    // The function result is copied into a local number and returned through placeholder 1.
    String stmtTxt=
         "declare\n"+
         "  result number;\n"+
         "begin\n"+
         "   result:=sdo_geor_utl.isReporting;\n"+
         "   ?:=result;"+
         "end;";

    CallableStatement stmt=null;
    try
    {
      stmt=m_connection.prepareCall(stmtTxt);

      // register output parameter
      stmt.registerOutParameter(1, Types.INTEGER);

      // excute
      stmt.execute();

      // Read as an int and returned without interpretation; the caller decides what the number
      // means.
      return stmt.getInt(1);
  }
  finally
  {
    // close statement
    stmt.close();
  }
}

  /**
   * Call SDO_GEOR_UTL.setClientID
   * clientID: a unique id to distinguish multiple clients
   */
  public void setClientID(long clientID) throws Exception
  {
     // The ID is bound as a long and sent without any range check.
     String stmtTxt=
         "declare\n"+
         "begin\n"+
         "   sdo_geor_utl.setClientID(?);\n"+
         "end;";
    CallableStatement stmt=null;
    try
    {
      stmt=m_connection.prepareCall(stmtTxt);

      // register input params
      stmt.setLong(1,clientID);

       // execute
       stmt.execute();
  }
  finally
  {
    // close statement
    stmt.close();
  }
 }


  /**
   * Call SDO_GEOR_UTL.setSeqID
   * seqID: a unique id to distinguish multiple processes within a client
   */
  public void setSeqID(long seqID) throws Exception
  {
    // The sequence ID is bound as a long and sent without any range check.
    String stmtTxt=
         "declare\n"+
         "begin\n"+
         "   sdo_geor_utl.setSeqID(?);\n"+
         "end;";
    CallableStatement stmt=null;
    try
    {
      stmt=m_connection.prepareCall(stmtTxt);

      // register input params
      stmt.setLong(1,seqID);

      // execute
      stmt.execute();
  }
  finally
  {
    // close statement
    stmt.close();
  }
 }



  /**
   * Call SDO_GEOR_UTL.calcSurfaceArea
   */
 public double calcSurfaceArea(SdoGeoRaster georaster, JGeometry roi, int i) throws Exception
  {
   //validate georaster object
     String stmtTxt=
         "declare\n"+
         "  gr  sdo_georaster;\n"+
         SdoGeorAggrPKG.getValidateProcStr()+
         "begin\n"+
         SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr", false, false)+
         "   ?:=sdo_geor_utl.calcSurfaceArea(gr,?,?);\n"+
         SdoGeorAggrPKG.getExceptionStmtStr()+
         "end;";

     // Placeholder 1 is the area, 2 the region of interest, 3 the integer i, and 4 the error text
     // after the call line's three.
     try (CallableStatement stmt=m_connection.prepareCall(stmtTxt)) 
     {
       // register output parameters
     stmt.registerOutParameter(1,Types.DOUBLE);

       // register input parameters
      if (roi != null) {
           // JGeometry.storeJS converts the geometry into a database object on this connection. A
           // null roi is bound as a NULL of type 2002, the JDBC Types.STRUCT code, named
           // MDSYS.SDO_GEOMETRY.
           stmt.setObject(2, oracle.spatial.geometry.JGeometry.storeJS(roi, m_connection));
         } else {
           stmt.setNull(2, 2002, "MDSYS.SDO_GEOMETRY");
         }

         stmt.setInt(3,i);

         stmt.registerOutParameter(4,Types.VARCHAR);

         stmt.execute();

         String errMsg=stmt.getString(4);

         // The statement is closed before throwing. The later close by try-with-resources has no
         // effect, because closing an already closed JDBC statement does nothing.
         if((errMsg!=null) && !errMsg.equals("null") ) {stmt.close(); throw new Exception(errMsg);}

         // Read before the explicit close on the next line, because values cannot be read from a
         // closed statement.
         double result=stmt.getDouble(1);
         stmt.close();

       return(result);
     }
  }

/**
 * Call  SDO_GEOR_UTL.generateColorRamp.   
 */
  public GeorColormap generateColorRamp(GeorColormap colormap, BigDecimal[] ramps, String range, String rampOption) throws Exception
  {
    // Each entry's fields are copied into five parallel arrays with the same index; for example,
    // entry 2's red goes to red[2].
    GeorColormapEntry[] colormapEntries = colormap.getColormapEntries();
    int numEntries = colormapEntries.length;
    double[] cellValue = new double[numEntries];
    int[] red = new int[numEntries];
    int[] green = new int[numEntries];
    int[] blue = new int[numEntries];
    Double[] alpha = new Double[numEntries];
    for (int i = 0; i < numEntries; i++) {
      cellValue[i] = colormapEntries[i].getCellValue();
      red[i] = colormapEntries[i].getRed();
      green[i] = colormapEntries[i].getGreen();
      blue[i] = colormapEntries[i].getBlue();
      alpha[i] = colormapEntries[i].getAlpha();
    }
    // createStruct maps attributes by position, so the order cell value, red, green, blue, alpha
    // must match the SDO_GEOR_COLORMAP type.
    Object[] attrColorMap = new Object[5];
    attrColorMap[0] = m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", cellValue);
    attrColorMap[1] = m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", red);
    attrColorMap[2] = m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", green);
    attrColorMap[3] = m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", blue);
    attrColorMap[4] = m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", alpha);
    Struct stkColorMap = m_connection.createStruct("MDSYS.SDO_GEOR_COLORMAP", attrColorMap);
    // Placeholder 1 seeds the colorMap variable, 2 is the function result, and 3 to 5 are ramps,
    // range and rampOption. This is why the output is registered at 2 while the inputs skip it.
    String stmtTxt =
      "declare\n" +
      "   colorMap sdo_geor_colormap;\n" +
      "begin\n" +
      "   colorMap:=?;\n" +
      "   ?:=sdo_geor_utl.generateColorRamp(colorMap,?,?,?);\n" +
      "end;";
    try (CallableStatement stmt=m_connection.prepareCall(stmtTxt)) 
    {
      if (colormap != null) {
        stmt.setObject(1, stkColorMap);
      } else {
        // 2002, 2003 and 12 are the JDBC STRUCT, ARRAY and VARCHAR type codes, so each NULL
        // carries the type its parameter expects.
        stmt.setNull(1, 2002, "MDSYS.SDO_GEOR_COLORMAP");
      }
      if (ramps != null) {
        stmt.setArray(3, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", ramps));
      } else {
        stmt.setNull(3, 2003, "MDSYS.SDO_NUMBER_ARRAY");
      }
      if (range != null) {
        stmt.setString(4, range);
      } else {
        stmt.setNull(4, 12);
      }
      if (rampOption != null) {
        stmt.setString(5, rampOption);
      } else {
        stmt.setNull(5, 12);
      }
      // register output params
      stmt.registerOutParameter(2, 2002, "SDO_GEOR_COLORMAP");
      // execute
      stmt.execute();
      // The returned object is read back using the same attribute positions it was built with.
      // Each collection arrives as BigDecimal values.
      Object[] attrColorMapOut = ((Struct)stmt.getObject(2)).getAttributes();
      BigDecimal[] cellValues = (BigDecimal[]) ((Array)attrColorMapOut[0]).getArray();
      BigDecimal[] rValues = (BigDecimal[]) ((Array)attrColorMapOut[1]).getArray();
      BigDecimal[] gValues = (BigDecimal[]) ((Array)attrColorMapOut[2]).getArray();
      BigDecimal[] bValues = (BigDecimal[]) ((Array)attrColorMapOut[3]).getArray();
      BigDecimal[] oValues = (BigDecimal[]) ((Array)attrColorMapOut[4]).getArray();
      double[] cellValuesOut = new double[cellValues.length];
      int[] rValuesOut = new int[cellValues.length];
      int[] gValuesOut = new int[cellValues.length];
      int[] bValuesOut = new int[cellValues.length];
      Double[] oValuesOut = new Double[cellValues.length];
      // The loop length comes from the returned cell values, and the color arrays are indexed with
      // it too. intValue drops any fraction, so 254.9 becomes 254.
      for (int i = 0; i < rValuesOut.length; i++)
      {
        cellValuesOut[i] = cellValues[i].doubleValue();
        rValuesOut[i] = rValues[i].intValue();
        gValuesOut[i] = gValues[i].intValue();
        bValuesOut[i] = bValues[i].intValue();
        // A null alpha in the result stays null rather than becoming 0.
        if (oValues[i] == null)
          oValuesOut[i] = null;
        else
          oValuesOut[i] = new Double(oValues[i].doubleValue());
      }
      // A new GeorColormap is built from the converted arrays; the colormap passed in is not
      // modified here.
      GeorColormap colormapOut = new GeorColormap();
      colormapOut.setColormapEntries(cellValuesOut, rValuesOut, gValuesOut, bValuesOut, oValuesOut);
      stmt.close();
      return colormapOut;
    }
  }

/**
   * Call  SDO_GEOR_UTL.getMaxMemSize()
   */
 public long getMaxMemSize() throws Exception
 {
   // create statement
   String stmtTxt =
     "declare\n"+
     "begin\n"+
     "   ?:=sdo_geor_utl.getMaxMemSize;\n"+
     "end;";

   try (CallableStatement stmt=m_connection.prepareCall(stmtTxt)) 
   {
     // register output parameter
     stmt.registerOutParameter(1, Types.INTEGER);

     // execute statement
     stmt.execute();

     // Registered and read as INTEGER, then widened to long to fit the return type.
     long result = stmt.getInt(1);
     // Closed here and again by try-with-resources. The second close has no effect on a closed
     // JDBC statement.
     stmt.close();

     //return results
     return(result);
    }
 }


  /**
   * Call  SDO_GEOR_UTL.setMaxMemSize
   * maxMemSize: an input value for setting the max memory size
   */
  public void setMaxMemSize(Long maxMemSize) throws Exception
  {
    // create statment
    String stmtTxt =
    "declare\n" +
    "begin\n" +
    "   sdo_geor_utl.setMaxMemSize(?);\n" +
    "end;";

       // A null argument binds a NULL typed INTEGER; otherwise the long value is sent unchanged.
       try (CallableStatement stmt=m_connection.prepareCall(stmtTxt)) 
       {
        // register input param
        if(maxMemSize !=null)  stmt.setLong(1,maxMemSize.longValue());
        else stmt.setNull(1,Types.INTEGER);

        // execute statement
        stmt.execute();

        stmt.close();
      }
  }



   /**
   * Call  SDO_GEOR_UTL.getReadBlockMemSize
   */
 public long getReadBlockMemSize() throws Exception
  {
  // create statement
   String stmtTxt=
         "declare\n"+
         "begin\n"+
         "   ?:=sdo_geor_utl.getReadBlockMemSize;\n"+
         "end;";

   try (CallableStatement stmt=m_connection.prepareCall(stmtTxt)) 
   {
     // register output parameter
     stmt.registerOutParameter(1, Types.INTEGER);

    // execute statement
     stmt.execute();

     // Same INTEGER read widened to long as getMaxMemSize.
     long result=stmt.getInt(1);
     stmt.close();

    // return result
     return(result);
  }
}



  /**
   * Call  SDO_GEOR_UTL.setReadBlockMemSize
   * readBlockMemSize: an input value for setting the max memory size of read block
   */
  public void setReadBlockMemSize(Long readBlockMemSize) throws Exception
  {
    // create statment
    String stmtTxt =
         "declare\n" +
         "begin\n" +
         "   sdo_geor_utl.setReadBlockMemSize(?);\n" +
         "end;";

       // A null argument binds a NULL typed INTEGER; otherwise the long value is sent unchanged.
       try (CallableStatement stmt=m_connection.prepareCall(stmtTxt)) 
       {
        // register input param
        if(readBlockMemSize !=null)  stmt.setLong(1,readBlockMemSize.longValue());
        else stmt.setNull(1,Types.INTEGER);

      // execute statement
        stmt.execute();

        stmt.close();
   }
  }



   /**
   * Call  SDO_GEOR_UTL.getWriteBlockMemSize
   */
 public long getWriteBlockMemSize() throws Exception
  {

    String stmtTxt=
         "declare\n"+
         "begin\n"+
         "   ?:=sdo_geor_utl.getWriteBlockMemSize;\n"+
         "end;";

    try (CallableStatement stmt=m_connection.prepareCall(stmtTxt)) 
    {
        // register output parameter
        stmt.registerOutParameter(1, Types.INTEGER);

        // execute statement
        stmt.execute();

       // Same INTEGER read widened to long as getMaxMemSize.
       long result=stmt.getInt(1);
       stmt.close();

      // return result
      return result;
    }
}

  /**
   * Call  SDO_GEOR_UTL.setWriteBlockMemSize
   * writeBlockMemSize: an input value for setting the max memory size of write block
   */
  public void setWriteBlockMemSize(Long writeBlockMemSize) throws Exception
  {
    // create statment
    String stmtTxt =
         "declare\n" +
         "begin\n" +
         "   sdo_geor_utl.setWriteBlockMemSize(?);\n" +
         "end;";

    // A null argument binds a NULL typed INTEGER; otherwise the long value is sent unchanged.
    try (CallableStatement stmt=m_connection.prepareCall(stmtTxt)) 
    {
       // register input param
       if(writeBlockMemSize !=null)  stmt.setLong(1,writeBlockMemSize.longValue());
       else stmt.setNull(1,Types.INTEGER);

      // execute statement
      stmt.execute();

      stmt.close();
     }
  }

/**
 * Call  SDO_GEOR_UTL.generateGrayRamp.   
 */
  public GeorGrayscale generateGrayRamp(GeorGrayscale grayscale, BigDecimal[] ramps, String range, String rampOption) throws Exception
  {
    // Same flattening as generateColorRamp, but with two arrays: cell value and gray.
    GeorGrayscaleEntry[] colormapEntries = grayscale.getGrayscale();
    int numEntries = colormapEntries.length;
    double[] cellValue = new double[numEntries];
    int[] gray = new int[numEntries];

    for (int i = 0; i < numEntries; i++) {
      cellValue[i] = colormapEntries[i].getCellValue();
      gray[i] = colormapEntries[i].getGray();
    }

    // The struct's attribute order, cell value then gray, must match the SDO_GEOR_GRAYSCALE type,
    // because attributes are mapped by position.
    Object[] attrColorMap = new Object[2];
    attrColorMap[0] = m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", cellValue);
    attrColorMap[1] = m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", gray);
    Struct stkGrayscale = m_connection.createStruct("MDSYS.SDO_GEOR_GRAYSCALE", attrColorMap);
    // Here the result is placeholder 1 and the grayscale object is bound directly at 2, so the
    // inputs run from 2 to 5 with no seeding variable.
    String stmtTxt =
      "declare\n" +
      "begin\n" +
      "   ?:=sdo_geor_utl.generateGrayRamp(?,?,?,?);\n" +
      "end;";

    try (CallableStatement stmt=m_connection.prepareCall(stmtTxt)) 
    {
      if (grayscale != null){
        stmt.setObject(2, stkGrayscale);
      } else {
        stmt.setNull(2, 2002, "MDSYS.SDO_GEOR_GRAYSCALE");
      }
      if (ramps != null) {
        stmt.setArray(3, m_connection.createARRAY("MDSYS.SDO_NUMBER_ARRAY", ramps));
      } else {
        stmt.setNull(3, 2003, "MDSYS.SDO_NUMBER_ARRAY");
      }
      if (range != null) {
        stmt.setString(4, range);
      } else {
        stmt.setNull(4, 12);
      }
      if (rampOption != null) {
        stmt.setString(5, rampOption);
      } else {
        stmt.setNull(5, 12);
      }
      // register output params
      stmt.registerOutParameter(1, 2002, "SDO_GEOR_GRAYSCALE");
      // execute statement
      stmt.execute();
      // The output is read from placeholder 1, using the same two attribute positions the input
      // was built with.
      Object[] attrColorMapOut = ((Struct)stmt.getObject(1)).getAttributes();
      BigDecimal[] cellValues = (BigDecimal[]) ((Array)attrColorMapOut[0]).getArray();
      BigDecimal[] gValues = (BigDecimal[]) ((Array)attrColorMapOut[1]).getArray();
      double[] cellValuesOut = new double[cellValues.length];
      int[] gValuesOut = new int[cellValues.length];

      // intValue drops any fraction of the returned gray level, so 127.6 becomes 127.
      for (int i = 0; i < gValuesOut.length; i++)
      {
        cellValuesOut[i] = cellValues[i].doubleValue();
        gValuesOut[i] = gValues[i].intValue();
      }

      // The ramp is returned in a new GeorGrayscale; the object passed in is not modified here.
      GeorGrayscale colormapOut = new GeorGrayscale();
      colormapOut.setGrayscale(cellValuesOut, gValuesOut);
      stmt.close();
      return colormapOut;
    }
  }

}
