/*
 * Describes one PL/SQL procedure: its owner, package, name, overload count and arguments.
 * Construction by raw name resolves the name through DBMS_UTILITY.NAME_RESOLVE, then loads
 * argument metadata from all_arguments into two maps. One map groups arguments by overload index
 * and the other merges them by name. The static helpers keep resolved instances in a Guava
 * LoadingCache per JDBC URL, keyed by GetProcedureRequest. They also evict or reload entries when
 * a load fails or a caller asks for a refresh.
 */
package oracle.dbtools.apex;

import com.google.common.cache.LoadingCache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.pools.ConnectionType;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.Pair;
import oracle.jdbc.OracleCallableStatement;

/**
 * Discover the following for a procedure:
 *  -- owner, package (if any) and procedure name, args signature
 */
public class Procedure {
  /**
   * Arguments grouped by overload index string, then keyed by argument name; a row with a null
   * OVERLOAD is stored under "0".
   */
  private final Map<String, HashMap<String, Argument>> params = new HashMap<String, HashMap<String, Argument>>();
  /**
   * Arguments from every overload merged by name; when two overloads share a name, the row read
   * last replaces the earlier one.
   */
  private final Map<String, Argument> allParams = new HashMap<String, Argument>();  
  private String       _owner;
  private String       _pkgName;
  private String       _proc;
  private final String _plsqlVersion;
  // the name that was provided for loading
  private final String _rawName;
  /**
   * False when name resolution fails or the metadata query throws; getProcedure evicts such
   * instances from the cache.
   */
  private final boolean _valid;
  /**
   * Highest OVERLOAD value found in all_arguments, or 0 when the procedure has no overloads.
   */
  private int _overloadCount;
  public Procedure(Connection conn, String jdbcUserName, String name,
                   String version) {
    _rawName = name;
    _plsqlVersion = version;

    // load runs only after a successful resolution, because it needs the owner, package and
    // procedure name that resolveNameNew fills in.
    if (resolveNameNew(conn, jdbcUserName)) {
      _valid = load(conn);
    }
    else {
      _valid = false;
    }
  }

  /**
   *  Passing owner, packageName and procedureName short-cuts the name-resolution 
   *  that would otherwise be done by the constructor above. 
   */
  public Procedure(String owner, String packageName, String procedureName, String rawName, String version) {
    // No database access happens here, so the instance counts as valid with empty argument maps
    // and an overload count of 0; every getArgument call returns null.
    _rawName = rawName;
    _owner = owner;
    _pkgName = packageName;
    _proc = procedureName;
    _valid = true;
    _plsqlVersion = version;
  }
  
  public Argument getArgument(String name) {
    // The requested name is upper-cased before the lookup, so the caller's casing does not matter.
    return allParams.get(name.toUpperCase());
  }

  public Argument getArgument(String name, int overloadIdx) {
    // NO_OVERLOAD (-1) searches the merged map across all overloads; any other value selects a
    // single overload group, for example 2 becomes key "2".
    if (overloadIdx == NO_OVERLOAD) {
      return getArgument(name);
    } else {
      return getArgument(name, String.valueOf(overloadIdx));
    }
  }  
  public Argument getArgument(String name, String overloadIdx) {
    Map<String,Argument> procParams = params.get(overloadIdx);
    if (procParams != null) {
      return procParams.get(name.toUpperCase());
    }
    return null;
  }

  public Map<String, Argument> getArguments(int overloadIdx) {
    // There is no NO_OVERLOAD branch here, so -1 becomes key "-1", which load never stores, and
    // the result is null.
    return getArguments(String.valueOf(overloadIdx));
  }
  public Map<String, Argument> getArguments(String overloadIdx) {
    return params.get(overloadIdx);
  }

  public boolean isValid() {
    return _valid;
  }
  
  public String name() {
    return _rawName ;
  }

  public String owner() {
    return _owner;
  }

  public String packageName() {
    return _pkgName;
  }
  
  public int overloadCount() {
    return _overloadCount;
  }
  
  public boolean isOverloaded() {
    // A procedure with two overloads has a MAX(OVERLOAD) of 2 and is overloaded; a standalone
    // procedure has 0.
    return _overloadCount > 0 ;
  }

  public String procedureName() {
    return _proc;
  }

  public Set<String> parameterNames(int overloadIdx) {
    if (overloadIdx == NO_OVERLOAD) {
      return parameterNames();
    } else {
      return parameterNames(String.valueOf(overloadIdx));
    }
  }

  public Set<String> parameterNames(String overloadIdx){
    // An unknown overload index gives an empty set. Otherwise the key set is copied so the caller
    // cannot change the stored map.
    Set<String> paramList = (params.get(overloadIdx) != null)? params.get(overloadIdx).keySet() : new HashSet<String>();
    Set<String> parameterNames = new LinkedHashSet<String>(paramList.size());
    for (String key : paramList) {
      parameterNames.add(key);
    }
    return parameterNames;
  }

  public Set<String> parameterNames() {
    Set<String> parameterNames =
      new LinkedHashSet<String>(params.keySet().size());
    // Names come from the merged map, so a name used by several overloads appears once.
    for (String key : allParams.keySet()) {
      parameterNames.add(key);
    }
    return parameterNames;
  }

  public String plsqlVersion() {
    return _plsqlVersion;
  }

  public String resolvedName() {
    return resolvedName(false);
  }
  
  public String resolvedName(boolean enquoteProcedureName) {  
    StringBuilder builder = new StringBuilder();
    // Each present part is followed by a dot. For example, owner HR, package EMP_API and procedure
    // HIRE give HR.EMP_API.HIRE, or HR.EMP_API."HIRE" when quoting is requested.
    if (_owner != null) {
      builder.append(_owner);
      
      builder.append('.');
    }
    if (_pkgName != null) {
      builder.append(_pkgName);
      builder.append('.');
    }
    if (_proc != null) {
      if (enquoteProcedureName){
        //quote the procedure name
        builder.append("\"");
        builder.append(_proc);
        builder.append("\"");
      } else {
        builder.append(_proc);
      }
    }
    
    return builder.toString();
  }

  //
  // Methods below talk to Oracle for resolution.
  //
  private boolean load(Connection conn) {
    boolean valid = false;
    LOG.fine("Procedure.load(), _pkgName=" + _pkgName + " _owner=" + _owner +
             " _proc=" + _proc);
    try {
      // The overload count is read first, in its own query, and a SQLException from it skips the
      // argument load.
      _overloadCount = getOverloadCount(conn, _pkgName, _owner, _proc);
      Pair<PreparedStatement, ResultSet> result = getProcedureColumns(conn, _pkgName, _owner, _proc);
      // getProcedureColumns hands back an open statement and result set, and this
      // try-with-resources is what closes both.
      try (Statement stmt = result.first(); ResultSet rs = result.second()) {
        while (rs.next()) {
          final Argument argument = new Argument(rs);
          allParams.put(argument.getCol(), argument);
          
          // Standalone procedures have a null OVERLOAD, so they share group "0"; overloaded ones
          // use their own numbers such as "1" and "2".
          final String overloadIdx = (rs.getString("OVERLOAD")==null)?"0":rs.getString("OVERLOAD");
          HashMap<String,Argument> paramList = params.get(overloadIdx);
          if(paramList == null)
            paramList = new HashMap<String,Argument>();
          
          paramList.put(argument.getCol(), argument);
          
          params.put(overloadIdx, paramList);
        }
        // A procedure with no named arguments still reaches this line with zero rows and counts as
        // valid.
        valid = true;
      }
    }
    catch (SQLException e) {
      // Any SQLException is logged and the method returns false, which leaves the instance
      // invalid.
      LOG.severe(e);
    }
    return valid;
  }

  private int getOverloadCount(Connection conn, String pkgName, String owner, String proc) throws SQLException{
    final String sqlProc =
                    "SELECT max(OVERLOAD)\n"
                  + " FROM all_arguments WHERE argument_name is not null and owner = ? /*OWNER*/\n"
                  + " AND object_name =? /*PROC*/";
    
    final String sqlPackage =
                    "SELECT max(OVERLOAD)\n"
                  + " FROM all_arguments WHERE argument_name is not null and owner = ? /*OWNER*/\n"
                  + " AND object_name =? /*PROC*/ AND package_name =? /*PKG_NAME*/";

    PreparedStatement stmt = null;
    
    // A package name that is null or blank selects the two-parameter query; otherwise package_name
    // is added as the third bind.
    if (hasPackage(pkgName)) {
      stmt = conn.prepareStatement(sqlPackage);
    }
    else{
      stmt = conn.prepareStatement(sqlProc);
    }
    stmt.setString(1, owner);
    stmt.setString(2, proc);
    if (hasPackage(pkgName)) {
      stmt.setString(3, pkgName);
    }

    try (PreparedStatement query = stmt; ResultSet rs = stmt.executeQuery()) {  
      if(rs.next()){
        // MAX over no rows yields SQL NULL, and getInt reads that as 0, so a procedure with no
        // overloads reports 0.
        return rs.getInt(1);
      }
    }
    return 0;
  }
  
  
  
  private boolean resolveNameNew(Connection conn, String jdbcUserName) {

    // Emulator connections skip resolution entirely, so procedures built on them are always
    // invalid.
    if (ConnectionType.type(conn) == ConnectionType.EMULATOR) {
      return false;
    }

    try (OracleCallableStatement call = (OracleCallableStatement)conn.prepareCall(PLSQL_DBMS_UTILITY_RESOLVE)) {

      /*
       * Note: if PART1_TYPE=1 then At this point 
       * PART1 would be the package name 
       * PART2 would be the procedure 
       * SCHEMA would be the owner
       */

      call.registerOutParameter(2, Types.VARCHAR); 
      // All six out binds must be registered before execute, even though only the schema and the
      // two name parts are read afterward.
      call.registerOutParameter(3, Types.VARCHAR);
      call.registerOutParameter(4, Types.VARCHAR);
      call.registerOutParameter(5, Types.VARCHAR);
      call.registerOutParameter(6, Types.NUMERIC);
      call.registerOutParameter(7, Types.NUMERIC);

      call.setString(1, _rawName); // assume any qualifier provided here is capitalized correctly

      call.execute();

      final String schema = call.getString(2);
      final String part1 = call.getString(3);
      final String part2 = call.getString(4);

      // The resolved parts replace any casing or qualifiers in the raw name, and resolvedName
      // later builds on these values.
      _pkgName = part1;
      _proc = part2;
      _owner = schema;
      LOG.fine("==== Procedure.resolveName() FOUND procedure: _pkgName=" + _pkgName + " _owner=" + _owner + " _proc=" + _proc);
      return true;
    }
    catch (SQLException e) {
      final int errorCode = SQLExceptions.getErrorCode(e);
      // These four error codes mean the name could not be resolved for this user, so they return
      // false without logging. Any other error is logged as severe before returning false.
      if (OBJECT_DOES_NOT_EXIST == errorCode ||
          INSUFFICIENT_PRIVILEGES == errorCode ||
          MISSING_IDENTIFIER == errorCode ||
          OBJECT_INCOMPATIBLE == errorCode) {
        return false;
      }
      else {
        LOG.severe(e); // unexpected
      }
    }
    return false;
  }
  
  public static Procedure getProcedure(ModApexContext ctx, final String name) throws SQLException {
    return getProcedure(ctx, name, false);
  }

  public static Procedure getProcedure(ModApexContext ctx, final String name, boolean isLogging) throws SQLException {
    Procedure proc = null;
    @SuppressWarnings("resource")
    final Connection conn = ctx.getConnection();
    // The connection URL selects which per-database procedure cache is used.
    final String URL = conn.getMetaData().getURL();

    if (ctx.isMonitorInfo() && isLogging) {
     ctx.getRequest().setMonitorInfo("Procedure");
    }

    final LoadingCache<GetProcedureRequest, Procedure> procedureCache =
      ctx.getOWAProcedures().getJDBCURLToProceduresCache().getUnchecked(URL);
    if (procedureCache != null) {
      final GetProcedureRequest procedureRequest =
        new GetProcedureRequest(conn, ctx.getDatabaseUser(), name, ctx.getOWA().plsqlVersion());
      // The loader builds the Procedure on a cache miss. An invalid result is still returned but
      // evicted right away, so the next request retries resolution instead of reusing the failure.
      proc = procedureCache.getUnchecked(procedureRequest);
      if (!proc.isValid()) {
        procedureCache.invalidate(procedureRequest);
      }
    }

    // The count shown is params.size(), which is the number of overload groups held.
    if((ctx.isDebug() || ctx.isMonitorInfo()) && proc != null && proc.params != null){
      if(ctx.isDebug())
        ctx.debug("*** Total number of arguments: " + proc.params.size()+" ");
      if(ctx.isMonitorInfo() && isLogging)
        ctx.getRequest().setMonitorInfo("Args: " + proc.params.size()+" ");
    }

   return proc;
  }
  
  public static void invalidateCache(ModApexContext ctx) throws SQLException {
    final Connection conn = ctx.getConnection();
    final String URL = conn.getMetaData().getURL();
    
    final LoadingCache<GetProcedureRequest, Procedure> procedureCache =
      ctx.getOWAProcedures().getJDBCURLToProceduresCache().getUnchecked(URL);
    
    if (procedureCache != null) {
      //invalidate cache
      procedureCache.invalidateAll();      
    }
  }
  
  public static boolean reloadProcedure(ModApexContext ctx, final String name) throws SQLException {
    final Connection conn = ctx.getConnection();
    final String URL = conn.getMetaData().getURL();
    final LoadingCache<GetProcedureRequest, Procedure> procedureCache =
      ctx.getOWAProcedures().getJDBCURLToProceduresCache().getUnchecked(URL);
    
    if (procedureCache != null) {
      //reinsert cache value
      final GetProcedureRequest req = new GetProcedureRequest(conn, ctx.getDatabaseUser(), name, ctx.getOWA().plsqlVersion());
      // Invalidating before getUnchecked forces the loader to run again instead of returning the
      // cached instance.
      procedureCache.invalidate(req);
      Procedure newProc = procedureCache.getUnchecked(req);
      // The result is true whenever a cache exists and the loader produced an instance, even one
      // whose isValid() is false.
      return newProc!=null;
    } 
    return false;
  }

  private static Pair<PreparedStatement, ResultSet> getProcedureColumns(Connection conn, String pkgName, String owner, String proc) throws SQLException {
    
    
    final String sqlProc =
                   "SELECT \n OVERLOAD as OVERLOAD, DECODE(data_type, 'CHAR', 1, 'VARCHAR2', 12, 'NUMBER', 3, 'LONG', -1, 'DATE', 93, " +
                   " 'RAW', -3, 'LONG RAW', -4, 'TIMESTAMP', 93, 'TIMESTAMP WITH TIME ZONE', -101, " +
                   " 'TIMESTAMP WITH LOCAL TIME ZONE', -102, 'INTERVAL YEAR TO MONTH', -103, " +
                   " 'INTERVAL DAY TO SECOND', -104, 'BINARY_FLOAT', 100, 'BINARY_DOUBLE', 101, " +
                   " 1111) AS data_type,\n" +
                   " DECODE(data_type, 'OBJECT', type_owner || '.' || " +
                   " type_name, data_type) AS type_name,\n" +
                   " DECODE (data_precision, NULL, " +
                   " data_length, data_precision) AS precision,\n" +
                   " data_length AS length, " +
                   " data_scale  AS scale,\n" +
                   " DECODE (data_type, 'PL/SQL TABLE', type_name " +
                   " || '.' || type_subname, null) as type_subname, \n" +
                   " 'YES' AS nullable, argument_name AS column_name\n" +
                   " FROM all_arguments WHERE argument_name is not null and owner = ? /*OWNER*/\n"
                + " AND object_name =? /*PROC*/";
    
    final String sqlPackage =
                   "SELECT \n OVERLOAD as OVERLOAD, DECODE(data_type, 'CHAR', 1, 'VARCHAR2', 12, 'NUMBER', 3, 'LONG', -1, 'DATE', 93, " +
                   " 'RAW', -3, 'LONG RAW', -4, 'TIMESTAMP', 93, 'TIMESTAMP WITH TIME ZONE', -101, " +
                   " 'TIMESTAMP WITH LOCAL TIME ZONE', -102, 'INTERVAL YEAR TO MONTH', -103, " +
                   " 'INTERVAL DAY TO SECOND', -104, 'BINARY_FLOAT', 100, 'BINARY_DOUBLE', 101, " +
                   " 1111) AS data_type,\n" +
                   " DECODE(data_type, 'OBJECT', type_owner || '.' || " +
                   " type_name, data_type) AS type_name,\n" +
                   " DECODE (data_precision, NULL, " +
                   " data_length, data_precision) AS precision,\n" +
                   " data_length AS length, " +
                   " data_scale  AS scale,\n" +
                   " DECODE (data_type, 'PL/SQL TABLE', type_name " +
                   " || '.' || type_subname, null) as type_subname, \n" +
                   " 'YES' AS nullable, argument_name AS column_name\n" +
                   " FROM all_arguments WHERE argument_name is not null and owner = ? /*OWNER*/\n"
                   + " AND object_name =? /*PROC*/ AND package_name =? /*PKG_NAME*/";
    ResultSet rs = null;
    PreparedStatement stmt = null;
    
    if (hasPackage(pkgName)){
      stmt = conn.prepareStatement(sqlPackage);
    }
    else {
      stmt = conn.prepareStatement(sqlProc);
    }

    stmt.setString(1, owner);
    stmt.setString(2, proc);
    if (hasPackage(pkgName)) {
      stmt.setString(3, pkgName);
    }

    rs = stmt.executeQuery();
    // The caller takes ownership of both resources and must close them.
    return Pair.pair(stmt, rs);
  }
  
  private static boolean hasPackage(String pkgName) {
    // Whitespace-only names are treated like null, so they count as no package.
    return  pkgName!=null && !pkgName.trim().isEmpty();
  }

  /**
   * No overload
   */
  public static final int NO_OVERLOAD = -1;
  
  private static final Log LOG = Log.get(Procedure.class);
  private static final int OBJECT_DOES_NOT_EXIST     = 6564;  // Oracle
  private static final int INSUFFICIENT_PRIVILEGES   = 1031;  // Oracle
  private static final int MISSING_IDENTIFIER        = 931;   // Oracle
  private static final int OBJECT_INCOMPATIBLE       = 4047;  // Oracle
  
  /**
   * The bind order here matches the parameter indexes used in resolveNameNew: 1 is the name, 2 to
   * 5 are the string outputs and 6 to 7 are numeric.
   */
  private static final String PLSQL_DBMS_UTILITY_RESOLVE =
      "begin " + 
      " DBMS_UTILITY.NAME_RESOLVE (" +
      "   name          => :NAME, " +
      "   context       => 1," + 
      "   schema        => :SCHEMA, " +
      "   part1         => :PART1, " +
      "   part2         => :PART2," +
      "   dblink        => :DBLINK, " +
      "   part1_type    => :PART1_TYPE, " +
      "   object_number => :NUM);" +
      "end;";

}
