/*
 * Wraps functions and procedures of the database package SDO_GEOR_ADMIN as Java calls over one
 * JDBC Connection, which is held in a field that setConnection can swap. Most methods send an
 * anonymous PL/SQL block through a CallableStatement and read back a single VARCHAR out parameter;
 * for the list and check calls, the block first flattens the returned string collection into that
 * one text value. The two AsArray methods instead query the collection with TABLE() and return one
 * String[] per row. The two register methods run a procedure that has no output. Each call
 * prepares and closes its own statement, so the calls need no particular order and share nothing
 * but the connection.
 */
package oracle.spatial.georaster.sql;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class SdoGeorAdminPKG {
  /**
   * Used by every method. No method here opens or closes it, so the caller owns its lifetime.
   */
  private Connection m_connection;

  public SdoGeorAdminPKG(Connection connection) {
    m_connection = connection;
  }

  public void setConnection(Connection connection) {
    m_connection = connection;
  }

  public Connection getConnection() {
    return m_connection;
  }

  /**
   * The block joins each element of the returned SDO_STRING2_ARRAY with a leading space, so
   * elements A and B come back as " A B". The joined text must fit the 10240-character result
   * variable. With an empty array, result stays '', which Oracle treats as NULL, so getString
   * returns null.
   */
  public String checkSysdataEntries() throws Exception {
    String command =
        "declare\n" + "  ii number;\n" + "  result varchar2(10240);\n"
            + "  result1 SDO_STRING2_ARRAY;\n" + "begin\n"
            + "   result1:=SDO_GEOR_ADMIN.checkSysdataEntries;\n"
            + "   result:='';" + "   for ii in 1..result1.count loop\n"
            + "       result:=result||' '||result1(ii);" + "   end loop;\n"
            + "   ?:=result;" + "end;";
    CallableStatement cstmt = null;
    try {
      cstmt = m_connection.prepareCall(command);
      cstmt.registerOutParameter(1, java.sql.Types.VARCHAR);
      cstmt.execute();
      String result = cstmt.getString(1);
      // Closing here and then nulling the variable stops the finally block from closing the
      // statement a second time. The finally close runs only when an exception left the statement
      // open, and any error from that close is swallowed so the original exception is the one that
      // propagates.
      cstmt.close();
      cstmt = null;
      return result;
    } finally {
      try {
        if (cstmt != null)
          cstmt.close();
      } catch (Exception ignore) {
      }
    }
  }


  /**
   * Binds tableName as parameter 1 and reads the function's string answer from parameter 2. Only
   * the text TRUE, in any letter case, gives true; every other answer gives false.
   */
  public boolean isRDTNameUnique(String tableName) throws Exception {
    String command =
        "declare\n" + "  result varchar2(32);\n" + "begin\n"
            + "   result:=SDO_GEOR_ADMIN.isRDTNameUnique(?);\n" + "   ?:=result;"
            + "end;";
    CallableStatement cstmt = null;
    try {
      cstmt = m_connection.prepareCall(command);
      cstmt.setString(1, tableName);
      cstmt.registerOutParameter(2, java.sql.Types.VARCHAR);
      cstmt.execute();
      String result = cstmt.getString(2);
      cstmt.close();
      cstmt = null;
      if (result.toUpperCase().equals("TRUE")) {
        return true;
      } else {
        return false;
      }
    } finally {
      try {
        if (cstmt != null)
          cstmt.close();
      } catch (Exception ignore) {
      }
    }
  }


  /**
   * Uses the same space-joined, one-level flattening as checkSysdataEntries, applied to the array
   * that SDO_GEOR_ADMIN.isUpgradeNeeded returns.
   */
  public String isUpgradeNeeded() throws Exception {
    String command =
        "declare\n" + "  ii number;\n" + "  result varchar2(10240);\n"
            + "  result1 SDO_STRING2_ARRAY;\n" + "begin\n"
            + "   result1:=SDO_GEOR_ADMIN.isUpgradeNeeded;\n" + "   result:='';"
            + "   for ii in 1..result1.count loop\n"
            + "       result:=result||' '||result1(ii);" + "   end loop;\n"
            + "   ?:=result;" + "end;";
    CallableStatement cstmt = null;
    try {
      cstmt = m_connection.prepareCall(command);
      cstmt.registerOutParameter(1, java.sql.Types.VARCHAR);
      cstmt.execute();
      String result = cstmt.getString(1);
      cstmt.close();
      cstmt = null;
      return result;
    } finally {
      try {
        if (cstmt != null)
          cstmt.close();
      } catch (Exception ignore) {
      }
    }
  }


  /**
   * Flattens an SDO_STRING2_ARRAYSET two levels deep. Each element of an inner array gets a
   * leading space, and each inner array ends with a line break, so [[T1,C1],[T2,C2]] returns the
   * lines " T1 C1" and " T2 C2", each followed by a line break. The Java newline escape lands
   * inside the PL/SQL string literal, so the break reaches the output as a real newline character.
   */
  public String listGeoRasterColumns() throws Exception {
    String command =
        "declare\n" + "  ii number;\n" + "  jj number;\n"
            + "  result varchar2(10240);\n"
            + "  result1 SDO_STRING2_ARRAYSET;\n" + "begin\n"
            + "   result1:=SDO_GEOR_ADMIN.listGeoRasterColumns;\n"
            + "   result:='';" + "   for ii in 1..result1.count loop\n" 
            + "       for jj in 1..result1(ii).count loop\n"
            + "           result:=result||' '||result1(ii)(jj);" 
            + "       end loop;\n" +
            "       result:=result||'\n';"
            + "   end loop;\n" + "   ?:=result;" + "end;";
    CallableStatement cstmt = null;
    try {
      cstmt = m_connection.prepareCall(command);
      cstmt.registerOutParameter(1, java.sql.Types.VARCHAR);
      cstmt.execute();
      String result = cstmt.getString(1);
      cstmt.close();
      cstmt = null;
      return result;
    } finally {
      try {
        if (cstmt != null)
          cstmt.close();
      } catch (Exception ignore) {
      }
    }
  }


  /**
   * TABLE() turns the collection returned by listGeoRasterColumns into rows, one per inner array.
   * Each row's first column is a SQL ARRAY, and its getArray value is cast to String[]. Rows keep
   * the order the query returns them in, and an empty collection yields a zero-length outer array.
   * Try-with-resources closes both the statement and the result set.
   */
  public String[][] listGeoRasterColumnsAsArray() throws Exception {
    String query =
        "SELECT * FROM TABLE(SELECT SDO_GEOR_ADMIN.listGeoRasterColumns FROM DUAL)";
    List<String[]> list = new ArrayList<String[]>();
    try (PreparedStatement ppst = m_connection.prepareStatement(query);
        ResultSet rs = ppst.executeQuery()) {
      while (rs.next()) {
        String[] elements = (String[]) rs.getArray(1).getArray();
        list.add(elements);
      }
      return list.toArray(new String[list.size()][]);
    }
  }


  /**
   * Applies the same two-level flattening as listGeoRasterColumns to
   * SDO_GEOR_ADMIN.listGeoRasterObjects, giving one space-prefixed line per inner array.
   */
  public String listGeoRasterObjects() throws Exception {
    String command =
        "declare\n" + "  ii number;\n" + "  jj number;\n"
            + "  result varchar2(10240);\n"
            + "  result1 SDO_STRING2_ARRAYSET;\n" + "begin\n"
            + "   result1:=SDO_GEOR_ADMIN.listGeoRasterObjects;\n"
            + "   result:='';" + "   for ii in 1..result1.count loop\n"
            + "       for jj in 1..result1(ii).count loop\n"
            + "           result:=result||' '||result1(ii)(jj);" 
            + "       end loop;\n" + "       result:=result||'\n';"
            + "   end loop;\n" + "   ?:=result;" + "end;";
    CallableStatement cstmt = null;
    try {
      cstmt = m_connection.prepareCall(command);
      cstmt.registerOutParameter(1, java.sql.Types.VARCHAR);
      cstmt.execute();
      String result = cstmt.getString(1);
      cstmt.close();
      cstmt = null;
      return result;
    } finally {
      try {
        if (cstmt != null)
          cstmt.close();
      } catch (Exception ignore) {
      }
    }
  }


  /**
   * Row-per-inner-array counterpart of listGeoRasterObjects, built the same way as
   * listGeoRasterColumnsAsArray.
   */
  public String[][] listGeoRasterObjectsAsArray() throws Exception {
    String query =
        "SELECT * FROM TABLE(SELECT SDO_GEOR_ADMIN.listGeoRasterObjects FROM DUAL)";
    List<String[]> list = new ArrayList<String[]>();
    try (PreparedStatement ppst = m_connection.prepareStatement(query);
        ResultSet rs = ppst.executeQuery()) {
      while (rs.next()) {
        String[] elements = (String[]) rs.getArray(1).getArray();
        list.add(elements);
      }
      return list.toArray(new String[list.size()][]);
    }
  }


  /**
   * Applies the two-level, line-per-inner-array flattening to SDO_GEOR_ADMIN.listGeoRasterTables.
   * The whole text must fit in 10240 characters.
   */
  public String listGeoRasterTables() throws Exception {
    String command =
        "declare\n" + "  ii number;\n" + "  jj number;\n"
            + "  result varchar2(10240);\n"
            + "  result1 SDO_STRING2_ARRAYSET;\n" + "begin\n"
            + "   result1:=SDO_GEOR_ADMIN.listGeoRasterTables;\n"
            + "   result:='';" + "   for ii in 1..result1.count loop\n" 
            + "       for jj in 1..result1(ii).count loop\n"
            + "           result:=result||' '||result1(ii)(jj);" 
            + "       end loop;\n" + 
            "       result:=result||'\n';"
            + "   end loop;\n" + "   ?:=result;" + "end;";
    CallableStatement cstmt = null;
    try {
      cstmt = m_connection.prepareCall(command);
      cstmt.registerOutParameter(1, java.sql.Types.VARCHAR);
      cstmt.execute();
      String result = cstmt.getString(1);
      cstmt.close();
      cstmt = null;
      return result;
    } finally {
      try {
        if (cstmt != null)
          cstmt.close();
      } catch (Exception ignore) {
      }
    }
  }


  /**
   * Applies the two-level flattening to SDO_GEOR_ADMIN.listDanglingRasterData. If the collection
   * is empty, result stays NULL and the method returns null.
   */
  public String listDanglingRasterData() throws Exception {
    String command =
        "declare\n" + "  ii number;\n" + "  jj number;\n"
            + "  result varchar2(10240);\n"
            + "  result1 SDO_STRING2_ARRAYSET;\n" + "begin\n"
            + "   result1:=SDO_GEOR_ADMIN.listDanglingRasterData;\n"
            + "   result:='';" + "   for ii in 1..result1.count loop\n"
            + "       for jj in 1..result1(ii).count loop\n"
            + "           result:=result||' '||result1(ii)(jj);" 
            + "       end loop;\n" + "       result:=result||'\n';"
            + "   end loop;\n" + "   ?:=result;" + "end;";
    CallableStatement cstmt = null;
    try {
      cstmt = m_connection.prepareCall(command);
      cstmt.registerOutParameter(1, java.sql.Types.VARCHAR);
      cstmt.execute();
      String result = cstmt.getString(1);
      cstmt.close();
      cstmt = null;
      return result;
    } finally {
      try {
        if (cstmt != null)
          cstmt.close();
      } catch (Exception ignore) {
      }
    }
  }


  /**
   * Applies the two-level flattening to SDO_GEOR_ADMIN.listRDT, one line per inner array.
   */
  public String listRDT() throws Exception {
    String command =
        "declare\n" + "  ii number;\n" + "  jj number;\n"
            + "  result varchar2(10240);\n"
            + "  result1 SDO_STRING2_ARRAYSET;\n" + "begin\n"
            + "   result1:=SDO_GEOR_ADMIN.listRDT;\n" + "   result:='';"
            + "   for ii in 1..result1.count loop\n"
            + "       for jj in 1..result1(ii).count loop\n"
            + "           result:=result||' '||result1(ii)(jj);" 
            + "       end loop;\n" + "       result:=result||'\n';"
            + "   end loop;\n" + "   ?:=result;" + "end;";
    CallableStatement cstmt = null;
    try {
      cstmt = m_connection.prepareCall(command);
      cstmt.registerOutParameter(1, java.sql.Types.VARCHAR);
      cstmt.execute();
      String result = cstmt.getString(1);
      cstmt.close();
      cstmt = null;
      return result;
    } finally {
      try {
        if (cstmt != null)
          cstmt.close();
      } catch (Exception ignore) {
      }
    }
  }


  /**
   * Applies the two-level flattening to SDO_GEOR_ADMIN.listRegisteredRDT, one line per inner
   * array.
   */
  public String listRegisteredRDT() throws Exception {
    String command =
        "declare\n" + "  ii number;\n" + "  jj number;\n"
            + "  result varchar2(10240);\n"
            + "  result1 SDO_STRING2_ARRAYSET;\n" + "begin\n"
            + "   result1:=SDO_GEOR_ADMIN.listRegisteredRDT;\n" + "   result:='';"
            + "   for ii in 1..result1.count loop\n"
            + "       for jj in 1..result1(ii).count loop\n"
            + "           result:=result||' '||result1(ii)(jj);" 
            + "       end loop;\n" + "       result:=result||'\n';"
            + "   end loop;\n" + "   ?:=result;" + "end;";
    CallableStatement cstmt = null;
    try {
      cstmt = m_connection.prepareCall(command);
      cstmt.registerOutParameter(1, java.sql.Types.VARCHAR);
      cstmt.execute();
      String result = cstmt.getString(1);
      cstmt.close();
      cstmt = null;
      return result;
    } finally {
      try {
        if (cstmt != null)
          cstmt.close();
      } catch (Exception ignore) {
      }
    }
  }


  /**
   * Applies the two-level flattening to SDO_GEOR_ADMIN.listUnregisteredRDT, one line per inner
   * array.
   */
  public String listUnregisteredRDT() throws Exception {
    String command =
        "declare\n" + "  ii number;\n" + "  jj number;\n"
            + "  result varchar2(10240);\n"
            + "  result1 SDO_STRING2_ARRAYSET;\n" + "begin\n"
            + "   result1:=SDO_GEOR_ADMIN.listUnregisteredRDT;\n"
            + "   result:='';" + "   for ii in 1..result1.count loop\n"
            + "       for jj in 1..result1(ii).count loop\n"
            + "           result:=result||' '||result1(ii)(jj);" 
            + "       end loop;\n" + "       result:=result||'\n';"
            + "   end loop;\n" + "   ?:=result;" + "end;";
    CallableStatement cstmt = null;
    try {
      cstmt = m_connection.prepareCall(command);
      cstmt.registerOutParameter(1, java.sql.Types.VARCHAR);
      cstmt.execute();
      String result = cstmt.getString(1);
      cstmt.close();
      cstmt = null;
      return result;
    } finally {
      try {
        if (cstmt != null)
          cstmt.close();
      } catch (Exception ignore) {
      }
    }
  }


  /**
   * Uses the one-level, space-joined flattening on the array that
   * SDO_GEOR_ADMIN.maintainSysdataEntries returns.
   */
  public String maintainSysdataEntries() throws Exception {
    String command =
        "declare\n" + "  ii number;\n" + "  result varchar2(10240);\n"
            + "  result1 SDO_STRING2_ARRAY;\n" + "begin\n"
            + "   result1:=SDO_GEOR_ADMIN.maintainSysdataEntries;\n"
            + "   result:='';" + "   for ii in 1..result1.count loop\n"
            + "       result:=result||' '||result1(ii);" + "   end loop;\n"
            + "   ?:=result;" + "end;";
    CallableStatement cstmt = null;
    try {
      cstmt = m_connection.prepareCall(command);
      cstmt.registerOutParameter(1, java.sql.Types.VARCHAR);
      cstmt.execute();
      String result = cstmt.getString(1);
      cstmt.close();
      cstmt = null;
      return result;
    } finally {
      try {
        if (cstmt != null)
          cstmt.close();
      } catch (Exception ignore) {
      }
    }
  }


  /**
   * Runs the procedure with no bind parameters and returns nothing. Any database error reaches the
   * caller as the thrown exception, after the statement is closed.
   */
  public void registerGeoRasterColumns() throws Exception {
    String command =
        "declare\n" + "begin\n" + "   SDO_GEOR_ADMIN.registerGeoRasterColumns;\n"
            + "end;";
    CallableStatement cstmt = null;
    try {
      cstmt = m_connection.prepareCall(command);
      cstmt.execute();
      cstmt.close();
      cstmt = null;
    } finally {
      try {
        if (cstmt != null)
          cstmt.close();
      } catch (Exception ignore) {
      }
    }
  }


  /**
   * Runs the procedure with no bind parameters, in the same way as registerGeoRasterColumns.
   */
  public void registerGeoRasterObjects() throws Exception {
    String command =
        "declare\n" + "begin\n" + "   SDO_GEOR_ADMIN.registerGeoRasterObjects;\n"
            + "end;";
    CallableStatement cstmt = null;
    try {
      cstmt = m_connection.prepareCall(command);
      cstmt.execute();
      cstmt.close();
      cstmt = null;
    } finally {
      try {
        if (cstmt != null)
          cstmt.close();
      } catch (Exception ignore) {
      }
    }
  }


  /**
   * Uses the one-level, space-joined flattening on the array that SDO_GEOR_ADMIN.upgradeGeoRaster
   * returns.
   */
  public String upgradeGeoRaster() throws Exception {
    String command =
        "declare\n" + "  ii number;\n" + "  result varchar2(10240);\n"
            + "  result1 SDO_STRING2_ARRAY;\n" + "begin\n"
            + "   result1:=SDO_GEOR_ADMIN.upgradeGeoRaster;\n" + "   result:='';"
            + "   for ii in 1..result1.count loop\n"
            + "       result:=result||' '||result1(ii);" + "   end loop;\n"
            + "   ?:=result;" + "end;";
    CallableStatement cstmt = null;
    try {
      cstmt = m_connection.prepareCall(command);
      cstmt.registerOutParameter(1, java.sql.Types.VARCHAR);
      cstmt.execute();
      String result = cstmt.getString(1);
      cstmt.close();
      cstmt = null;
      return result;
    } finally {
      try {
        if (cstmt != null)
          cstmt.close();
      } catch (Exception ignore) {
      }
    }
  }

}
