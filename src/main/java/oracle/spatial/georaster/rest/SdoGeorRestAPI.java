/*
 * Turns a REST request into one anonymous PL/SQL block that calls a routine in an MDSYS GeoRaster
 * package, then runs that block and writes its result as JSON. The constructor rejects blocked
 * routine names, reads the routine's argument metadata from all_arguments into m_args and
 * m_signatures, and then streams the JSON request body. For each JSON key, processParameters picks
 * a matching overload and appends declarations, assignments, load steps and write-back steps to
 * separate builders. Each "?" it emits gets a BindParam in m_bindParams, in the same order as the
 * placeholders appear in m_stmt. executeAPI later binds those parameters positionally, executes
 * the block once and turns the first non-IN bind into the ReturnValue field.
 */
package oracle.spatial.georaster.rest;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;
import oracle.spatial.dep3prt.sdojson.Rsid;
import oracle.spatial.dep3prt.sdojson.SdoGeomJSON;
import oracle.spatial.esapi.DataValidator;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.GeorSpatialReference;
import oracle.spatial.georaster.rest.JSONUtil.RDT_RID;
import oracle.spatial.georaster.rest.SdoGeorRS.GeorRestException;
import oracle.spatial.georaster.util.JsonParser;
import oracle.spatial.georaster.util.JsonParser.Event;
import oracle.spatial.georaster.util.JsonParser.JsonParsingException;
import oracle.spatial.util.Util;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

public class SdoGeorRestAPI
{
  private Connection m_conn;
  /**
   * Stored upper-cased, because all_arguments is queried with these exact strings and the
   * blocked-name sets hold upper-case names.
   */
  private String m_pkg_name;
  private String m_func_name;
  /**
   * Set by processParameters when the chosen overload has a return-value row; it adds "ret := "
   * before the call and "? := ret" after it.
   */
  private boolean m_isFunction = false;
  private boolean m_outBLOB = false;
  /**
   * The generated PL/SQL block; it is assigned as the last step of processParameters and is
   * returned by getStatement.
   */
  private String m_stmt = null;
  /**
   * Entry overload-1 holds the mandatory argument names (defaulted = 'N') of that overload, so
   * overload 1 is at index 0.
   */
  private List<Set<String>> m_signatures = new ArrayList<Set<String>>();
  /**
   * Return-value rows have no argument name and are stored under the overload string alone, for
   * example "1", which is how processParameters detects a function.
   */
  private HashMap<String, Argument> m_args = new HashMap<String, Argument>(); // key: m_name + m_overload
  /**
   * The order must match the "?" placeholders in m_stmt: first the input assignments in parse
   * order, then the "? := vN" array outputs collected after the call, and last the "? := ret"
   * function result.
   */
  private ArrayList<BindParam> m_bindParams = new ArrayList<BindParam>();
  /**
   * Rows come ordered by numeric overload and then by position, because getArguments starts a new
   * signature set each time the overload number rises.
   */
  private static final String queryStmtStr =
                                "select argument_name, position, data_type, type_name, in_out, overload, defaulted " +
                                "from all_arguments where package_name=? and object_name = ? order by to_number(overload), position";
  /**
   * Two spaces, used to indent every line of the generated PL/SQL block.
   */
  private static String indent = "  ";

  /**
   * Bind kinds understood by executeAPI; each maps to a JDBC setter or registered out type and,
   * for objects and collections, to an MDSYS SQL type name. RANGE_ARRAY is registered only as an
   * output; input range arrays are expanded into NUMBER binds instead.
   */
  private enum TYPE 
  {
    NUMBER,
    VARCHAR2,
    VARCHAR2_ARRAY,
    VARCHAR2_ARRAYSET,
    NUMBER_ARRAY,
    GEOMETRY,
    SRS,
    RANGE_ARRAY
  }

  /**
   * Direction of an argument or bind; getArguments maps any in_out value other than "OUT" or "IN"
   * to INOUT.
   */
  private enum INOUT 
  {
    IN,
    OUT,
    INOUT
  }
  
  /**
   * When true, parsing steps and the final statement are printed to standard output.
   */
  private static boolean _debug = false;
  
  /**
   * Procedures that also accept an INGEORASTERS string: a query whose rows are fetched one raster
   * at a time and passed to the procedure in a loop.
   */
  public static final String[] CURSOR_PROCEDURES = {"ADDNODATA", "DELETENODATA", "DELETEPYRAMID", "GENERATEPYRAMID", "GENERATESTATISTICS"};
  public static final Set<String> CURSOR_PROC_SET = new HashSet<String>(Arrays.asList(CURSOR_PROCEDURES));
    
  /**
   * Routine names that begin with GET or SET are allowed only if they appear here; the constructor
   * rejects any other GET/SET name with status 501.
   */
  public static final String[] SUPPORTED_GETTER_SETTERS = {"GETBITMAPMASK", "GETBITMAPMASKVALUE", "GETBITMAPMASKVALUES",
    "GETCELLCOORDINATE", "GETCELLVALUE", "GETCELLVALUES", "GETJP2TILESIZE", "GETMODELCOORDINATE", "GETSRS", "HASBITMAPMASK",
    "SETBITMAPMASK", "SETRASTERTYPE", "SETSRS",
    "GETMOSAICEXTENT", "GETMOSAICRESOLUTIONS", "GETMOSAICSTATISTICS"};
  public static final Set<String> SUPPORTED_GET_SET = new HashSet<String>(Arrays.asList(SUPPORTED_GETTER_SETTERS));
  /**
   * Names that do not begin with GET or SET are rejected with status 501 when they appear in this
   * list.
   */
  public static final String[] UNSUPPORTED_PROCEDURES = {"CHANGEFORMAT", "CLEARREPORTTABLE", "CREATEDMLTRIGGER",  "CREATEREPORTTABLE", "DISABLEREPORT", "DROPREPORTTABLE", "ENABLEREPORT",
      "EXPORT", "EXPORTTO",
      "GENERATEBITMAPPYRAMID",
      "GETALLSTATUSREPORT", "GETMAXMEMSIZE", "GETREADBLOCKMEMSIZE","GETSTATUSREPORT", "GETPROGRESS", "GETWRITEBLOCKMEMSIZE",
      "IMPORTFROM", "INIT", "ISREPORTING", "ISUPGRADENEEDED", "SCALE", "SETCLIENTID", "SETMAXMEMSIZE", "SETREADBLOCKMEMSIZE", "SETSEQID", "SETWRITEBLOCKMEMSIZE", "TFM_TARGET_TO_SOURCE", "UPGRADEGEORASTER", "VALIDATEFORMMOSAIC"};
  public static final Set<String> UNSUPPORTED_PROC_SET = new HashSet<String>(Arrays.asList(UNSUPPORTED_PROCEDURES));

  
  /**
   * One row of all_arguments for the requested routine; the name is null for a function's return
   * value.
   */
  private class Argument
  {
    String m_name;
    int m_position;
    String m_dataType;
    String m_typeName;
      
    INOUT m_inout;
    String m_overload; // used as part of the key into the hashmap, initialized as "1" for non-overload

    public String toString()
    {
      return String.format("%s %s %s %s %s", m_name, m_dataType, m_typeName, m_inout, m_overload);
    }
  }
  
  /**
   * One lower/upper bound pair read from JSON for an SDO_RANGE_ARRAY argument; the bounds are kept
   * as text and become BigDecimal values only when bound.
   */
  private static class SdoRange 
  {
    String lb;
    String ub;
    public SdoRange() {}
    public SdoRange(String lb, String ub) {
      this.lb = lb;
      this.ub = ub;
    }
    
    /**
     * Expects the parser to be just past the array's START_ARRAY token; it reads one object per
     * element until END_ARRAY. Any other token throws IllegalStateException, which the caller
     * turns into a 400 error.
     */
    public static SdoRange[] arrayFromJSON(JsonParser parser) throws JsonParsingException {
      boolean more = true;
      List<SdoRange> array = new ArrayList<>();
      while (more) {
        switch (parser.next()) {
        case END_ARRAY:
            more = false;
            break;
        case START_OBJECT:
            array.add(SdoRange.fromJSON(parser));
            break;
        default:
            throw new IllegalStateException();
        }
      }
      return array.toArray(new SdoRange[array.size()]);
    }
    /**
     * Reads keys until the object's END_OBJECT; a bound that does not appear stays null and is
     * later bound as SQL NULL.
     */
    public static SdoRange fromJSON(JsonParser parser) throws JsonParsingException 
    {        
      boolean more = true;
      String lb = null;
      String ub = null;
        while (more) {
            switch (parser.next()) {
            case END_OBJECT:
                more = false;
                break;
            case KEY_NAME:
                String key = parser.getString();
                // Key names are compared without regard to case, so "LB" and "lb" both set the
                // lower bound.
                if ("lb".equalsIgnoreCase(key)) {
                    parser.next();
                    lb = parser.getString();                    
                } else if ("ub".equalsIgnoreCase(key)) {
                    parser.next();
                    ub = parser.getString();
                }
                break;
            default:
                break;
            }                  
        }
        return new SdoRange(lb, ub);
    }
    public void setLB(String lb) {
        this.lb = lb;
    }
    public String getLB() {
        return lb;
    }
    public void setUB(String ub) {
        this.ub = ub;
    }
    public String getUB() {
        return ub;
    }
  }
  /**
   * One positional bind for the generated block. m_param holds the input value, or, for an array
   * output, the argument name used as its JSON field name, or null for a function result.
   */
  private static class BindParam
  {
    INOUT m_inout;
    TYPE m_dataType;
    Object m_param;
    
    BindParam(INOUT inout, TYPE dataType, Object obj)
    {
      m_inout = inout;
      m_dataType = dataType;
      m_param = obj;
    }
    
    public String toString()
    {
      return String.format("%s %s %s", m_param, m_dataType, m_inout);
    }
  }
  
  /**
   * Joins text with a prefix, delimiter and suffix, for example ("; ", "F(", ")") with "?" added
   * twice yields "F(?; ?)".
   */
  private class StringJoiner {
    StringBuilder m_sb = null;
    String m_delimiter = null;
    String m_prefix = null;
    String m_suffix = null;
    StringJoiner(String delimiter, String prefix, String suffix) {
      m_delimiter = delimiter;
      m_prefix = prefix;
      m_suffix = suffix;
    }
    
    public StringJoiner add(double dbl) {
      prepareSB().append(dbl);
      return this;
    }
    
    public StringJoiner add(String str) {
      prepareSB().append(str);
      return this;
    }
    
    /**
     * The prefix is written on the first add and the delimiter before each later one, so no
     * trailing delimiter can appear.
     */
    private StringBuilder prepareSB() {
      if (m_sb == null) {
        m_sb = new StringBuilder(m_prefix);
      } else {
        m_sb.append(m_delimiter);
      }
      return m_sb;
    }
    
    /**
     * Returns null when nothing has been added, so a join with no elements produces no prefix or
     * suffix.
     */
    public String toString() {
      if (m_sb == null) return null;
      if (m_suffix == null || m_suffix.equals("")) {
        return m_sb.toString();
      } else {
        // The suffix is appended only for the returned string and then trimmed off again, so more
        // elements can still be added after toString.
        int lastLen = m_sb.length();
        String ret = m_sb.append(m_suffix).toString();
        m_sb.setLength(lastLen);
        return ret;
      }
    }
  }

    /**
     * Validation runs before any database access. getArguments must run before processParameters,
     * because parsing matches each JSON key against the m_args and m_signatures it fills.
     */
    public SdoGeorRestAPI(Connection conn, String pkg_name, String func_name, Reader jsonReader) throws SQLException, GeoRasterException, IOException, GeorRestException 
    {
      m_conn = conn;
      m_pkg_name = pkg_name.toUpperCase();
      m_func_name = func_name.toUpperCase();

      // Names that begin with GET or SET are checked against the allowed list; all other names are
      // checked against the blocked list.
      if (m_func_name.matches("^GET.*|^SET.*")) {
        if ((!SUPPORTED_GET_SET.contains(m_func_name))) {
          throw new GeorRestException(501, "Unsupported method: " + m_pkg_name + "." + m_func_name);
        }    
      } else if (UNSUPPORTED_PROC_SET.contains(m_func_name)) {
          throw new GeorRestException(501, "Unsupported method: " + m_pkg_name + "." + m_func_name);         
      }
      getArguments(conn, m_pkg_name, m_func_name);
      processParameters(jsonReader);
    }
    /**
     * A null JSON string is passed on as a null Reader rather than as an empty one.
     */
    public SdoGeorRestAPI(Connection conn, String pkg_name, String func_name, String jsonStr) throws SQLException, GeoRasterException, IOException, GeorRestException 
    {
      this(conn, pkg_name, func_name, jsonStr == null ? null : new StringReader(jsonStr));
    }

    public String getStatement() 
    {
      return m_stmt;
    }

    // Not prepare cache, this just execute one and only once
    public void executeAPI(java.io.Writer out)  throws IOException, GeorRestException 
    {
      // Writes nothing at all when no statement was built.
      if (m_stmt == null) return;
      boolean hasOut = false;
      // The generator writes straight to the caller's Writer; it is finished and closed only when
      // the call succeeds, because every failure leaves through a GeorRestException.
      JsonGenerator generator = (new ObjectMapper()).createGenerator(out);
      generator.useDefaultPrettyPrinter();

      // The surrounding JSON object is opened before execution, so the Success status and
      // ReturnValue are written into it.
      generator.writeStartObject();
      try (CallableStatement call = m_conn.prepareCall(m_stmt)) {
        for (int i=0; i < m_bindParams.size(); i++) {
          int pos = i + 1;
          BindParam param = m_bindParams.get(i);
          // An INOUT parameter goes through both passes: it is given a value here and is
          // registered as an output in the block below.
          if (param.m_inout == INOUT.IN || param.m_inout == INOUT.INOUT) {
            switch (param.m_dataType)
            {
              case VARCHAR2:
                if (param.m_param != null) {
                  call.setString(pos, (String)(param.m_param));
                } else {
                  call.setNull(pos, OracleTypes.VARCHAR);
                }
                break;
              case NUMBER:
                if (param.m_param != null) {
                  call.setBigDecimal(pos, (BigDecimal)(param.m_param));
                } else {
                  call.setNull(pos, OracleTypes.DECIMAL);
                }
                break;
              case GEOMETRY:
                if (param.m_param != null) {
                  // Geometries and SRS objects are turned into database STRUCTs on the same
                  // connection before binding; a null value is bound as a typed NULL of the
                  // matching MDSYS type.
                  Object geom = JGeometry.storeJS((JGeometry)param.m_param, m_conn);
                  call.setObject(pos, geom);
                } else {
                  call.setNull(pos, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
                }
                break;
              case SRS:
                if (param.m_param != null) {
                  Object srs = ((GeorSpatialReference)param.m_param).toSTRUCT(m_conn);
                  call.setObject(pos, srs);
                } else {
                  call.setNull(pos, OracleTypes.STRUCT, "MDSYS.SDO_GEOR_SRS");
                }
                break;
              case NUMBER_ARRAY:
                if (param.m_param != null) {
                  // Arrays are built with the connection's createOracleArray, which requires
                  // m_conn to be an OracleConnection.
                  Array sdoArray = ((OracleConnection)m_conn).createOracleArray("MDSYS.SDO_NUMBER_ARRAY", param.m_param);
                  call.setArray(pos, sdoArray);
                } else {
                  call.setNull(pos, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
                }
                break;
              case VARCHAR2_ARRAY:
                if (param.m_param != null) {
                  Array sdoArray = ((OracleConnection)m_conn).createOracleArray("MDSYS.SDO_STRING2_ARRAY", param.m_param);
                  call.setArray(pos, sdoArray);
                } else {
                  call.setNull(pos, OracleTypes.ARRAY, "MDSYS.SDO_STRING2_ARRAY");
                }
                break;
              case VARCHAR2_ARRAYSET:
                if (param.m_param != null) {
                  Array sdoArray = ((OracleConnection)m_conn).createOracleArray("MDSYS.SDO_STRING2_ARRAYSET", param.m_param);
                  call.setArray(pos, sdoArray);
                } else {
                  call.setNull(pos, OracleTypes.ARRAY, "MDSYS.SDO_STRING2_ARRAYSET");
                }
                break;
              default:
                throw new GeoRasterException("Not Supported Bind Type:" + param.m_dataType); 
            }
          }
          // Registering any output sets hasOut; without it the result loop is skipped and only
          // ReturnStatus is written.
          if (param.m_inout == INOUT.OUT || param.m_inout == INOUT.INOUT){
            switch (param.m_dataType)
            {
              case VARCHAR2:
                call.registerOutParameter(pos, OracleTypes.VARCHAR);
                break;
              case NUMBER:
                call.registerOutParameter(pos, OracleTypes.NUMBER);
                break;
              case GEOMETRY:
                call.registerOutParameter(pos, OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
                break;
              case SRS:
                call.registerOutParameter(pos, OracleTypes.STRUCT, "MDSYS.SDO_GEOR_SRS");
                break;
              case NUMBER_ARRAY:
                call.registerOutParameter(pos, OracleTypes.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
                break;
              case VARCHAR2_ARRAY:
                call.registerOutParameter(pos, OracleTypes.ARRAY, "MDSYS.SDO_STRING2_ARRAY");
                break;
              case VARCHAR2_ARRAYSET:
                call.registerOutParameter(pos, OracleTypes.ARRAY, "MDSYS.SDO_STRING2_ARRAYSET");
                break;
              case RANGE_ARRAY:
                call.registerOutParameter(pos, OracleTypes.ARRAY, "MDSYS.SDO_RANGE_ARRAY");
                break;
            }
            hasOut = true;
          }
        }
            
        // The block runs once; the ReturnStatus field is written only if execute does not throw.
        call.execute();
        generator.writeStringField("ReturnStatus", "Success");
        
        // The loop goes through the binds in the same order as the placeholders; IN binds are
        // skipped.
        if (hasOut) {       
          for (int i = 0; i < m_bindParams.size(); i++) {
            int pos = i + 1;
            BindParam param = m_bindParams.get(i);
            // Input-only binds have nothing to read back.
            if (param.m_inout == INOUT.IN) continue;
            switch (param.m_dataType) {
            case VARCHAR2:
              JSONUtil.writeField(generator, "ReturnValue", DataValidator.sanitize(call.getString(pos), true));
              break;
            case NUMBER:
                generator.writeFieldName("ReturnValue");
                // The number is read as text and written as a double when it contains a decimal
                // point, for example "2.5" becomes 2.5 and "42" becomes the long 42.
                String value = call.getString(pos);
                if (value == null) {
                  generator.writeNull();
                } else if (value.contains(".")) {
                  generator.writeNumber(Double.parseDouble(value));
                } else {
                  generator.writeNumber(Long.parseLong(value));
                }
                break;
              case GEOMETRY:
                  // Geometries are converted to GeoJSON-like text with their own SRID and written
                  // raw after sanitizing.
                  Object obj = call.getObject(pos);
                  if (obj == null) {
                    generator.writeNullField("ReturnValue");
                  } else {
                    JGeometry geom = JGeometry.loadJS((Struct)obj);
                    Rsid rsid = new Rsid(geom.getSRID());
                    String jsonStr = SdoGeomJSON.toSdoGeomJson(geom, rsid);
                    generator.writeFieldName("ReturnValue");
                    generator.writeRawValue(DataValidator.sanitize(jsonStr, true));
                  }
                  break;
              case SRS:
                  obj = call.getObject(pos);
                  if (obj == null) {
                      generator.writeNullField("ReturnValue");
                    } else {
                        // The SRS struct is wrapped in an SdoGeorSrs and serialized with a new
                        // Jackson ObjectMapper before being written raw.
                        GeorSpatialReference srs = GeorSpatialReference.loadJS((Struct)obj);
                        SdoGeorSrs srsGeor = new SdoGeorSrs();
                        srsGeor.setSRS(srs);

                        JSONUtil.writeFieldRawValue(generator, "ReturnValue", DataValidator.sanitize((new ObjectMapper()).writeValueAsString(srsGeor), true));

                    }
                  break;
              case NUMBER_ARRAY:
                  Array sqlArray = call.getArray(pos);
                  if (sqlArray == null) {
                    // An array output from an argument is named after that argument; a function
                    // result has a null m_param and is named ReturnValue.
                    generator.writeNullField(param.m_param == null ? "ReturnValue" : param.m_param.toString());
                  } else {
                    // The array's result set gives one row per element; each element becomes a
                    // JSON number, using the same decimal-point rule as NUMBER.
                    ResultSet rs = sqlArray.getResultSet();
                    generator.writeArrayFieldStart(param.m_param == null ? "ReturnValue" : param.m_param.toString());
                    while(rs.next()) {
                      String v = rs.getString(2); // column 2 holds the element value
                      if (v != null && v.contains(".")) {
                        generator.writeNumber(Double.parseDouble(v));
                      } else {
                        generator.writeNumber(Long.parseLong(v));
                      }  
                    }
                    generator.writeEndArray();
                  }
                  break;
              case VARCHAR2_ARRAY:
                  sqlArray = call.getArray(pos);
                  if (sqlArray == null) {
                      generator.writeNullField(param.m_param == null ? "ReturnValue" : DataValidator.sanitize(param.m_param.toString(), true));
                  } else {
                      JSONUtil.writeArray(generator, param.m_param == null ? "ReturnValue" : DataValidator.sanitize(param.m_param.toString(), true), sanitizeArray((String[])sqlArray.getArray()));
                  }
                  break;
              case VARCHAR2_ARRAYSET:
                  sqlArray = call.getArray(pos);
                  if (sqlArray == null) {
                      generator.writeNullField(param.m_param == null ? "ReturnValue" : DataValidator.sanitize(param.m_param.toString(), true));
                  } else {
                      // An ARRAYSET is an array of nested SQL arrays; each inner array becomes a
                      // JSON array of sanitized strings.
                      Object[] array = (Object[])sqlArray.getArray();
                      generator.writeArrayFieldStart(param.m_param == null ? "ReturnValue" : DataValidator.sanitize(param.m_param.toString(), true));
                      for (int j = 0; j < array.length; j++) {
                          JSONUtil.writeArray(generator, sanitizeArray((String[])((Array)array[j]).getArray()));
                      }
                      generator.writeEndArray();
                  }
                  break;
              case RANGE_ARRAY:
                  sqlArray = call.getArray(pos);
                  if (sqlArray == null) {
                    generator.writeNullField("ReturnValue");
                  } else {
                      // Each SDO_RANGE element is a struct whose first two attributes are the
                      // bounds, written as {"lb":..,"ub":..}; a null element is written as JSON
                      // null.
                      ResultSet rs = sqlArray.getResultSet();
                      generator.writeArrayFieldStart(param.m_param == null ? "ReturnValue" : DataValidator.sanitize(param.m_param.toString(), true));
                      while(rs.next()) {
                          Object object = rs.getObject(2); // column 2 holds the element value
                          if (object != null) {
                              Object[] attributes = ((Struct)object).getAttributes();
                              generator.writeStartObject();
                              // The attributes are parsed from their string form, so any numeric
                              // attribute type gives the same double.
                              generator.writeNumberField("lb", Double.valueOf(attributes[0].toString()));
                              generator.writeNumberField("ub", Double.valueOf(attributes[1].toString()));
                              generator.writeEndObject();
                          } else {
                              generator.writeNull();
                          }
                      }
                      generator.writeEndArray();
                  }
                  break;
              } 
              // only one OUT allowed
              break;
        } 
          }
      } catch (SQLException ex) { 
        // For messages that begin with ORA-06550, the first line is dropped and the text after the
        // first newline is kept.
        String msg = ex.getLocalizedMessage();
        if (msg.startsWith("ORA-06550")) {
          // remove the extra text
          msg = msg.substring(msg.indexOf(10) + 1);
        }
        // Only the first line of an ORA- or PLS- message is kept, for example "PLS-00306: wrong
        // ...\nORA-06550 ..." becomes "PLS-00306: wrong ...".
        if (msg.startsWith("ORA") || msg.startsWith("PLS")) { // remove stack trace if any
          int pos = msg.indexOf(10);
          if (pos > 0) msg = msg.substring(0,pos);
        }
        // Database errors are reported as status 400 with the trimmed message.
        throw new GeorRestException(400, msg);
      } catch (Exception ex) {
        throw new GeorRestException(400, ex.getMessage());
      }

      // Reached only on success; it closes the object opened before the call and flushes the
      // generator.
      generator.writeEndObject();
      generator.close();
    }    

    /**
     * Returns a new array with each element passed through DataValidator.sanitize; the input array
     * is not changed.
     */
    private static String[] sanitizeArray(String[] orig) {
        String[] ret = new String[orig.length];
        for (int i=0; i < orig.length; i++) {
            ret[i] = DataValidator.sanitize(orig[i], true);
        }
        return ret;
    }

    /**
     * Builds m_stmt in one pass over the JSON events. functDecl collects DECLARE items, execpart
     * collects input assignments with placeholders, and loadpart collects raster loads and array
     * assembly. functCall collects the named arguments and outvalues collects post-call output and
     * write-back steps. The builders are joined in a fixed order, and the binds are kept in the
     * same order as the "?" marks.
     */
    private void processParameters(Reader jsonReader) throws GeoRasterException, IOException, SQLException, GeorRestException {
    String v = "v";
    if (_debug) System.out.println("Parsing the parameters");
    // Kept apart because each part lands in a different place in the block: declarations before
    // BEGIN, assignments first, then loads, then the call, then outputs.
    StringBuilder functDecl = new StringBuilder();
    StringBuilder functCall = new StringBuilder();
    StringBuilder execpart = new StringBuilder();
    StringBuilder loadpart = new StringBuilder();
    StringBuilder outvalues = new StringBuilder();
    // Counts every top-level key, null ones included, so each key gets a distinct variable name
    // "v" + count, for example the third key becomes v2.
    int count = 0;
    int validOverload = 1;
    // argsFound holds matched names and null names, for the mandatory-argument check. notpresent
    // holds null-valued keys that become NULL variables. wrongParams holds keys that no overload
    // accepts.
    HashSet<String> argsFound = new HashSet<String>();
    HashSet<String> notpresent = new HashSet<String>();
    HashSet<String> wrongParams = new HashSet<String>();
    ArrayList<BindParam> outBinds = new ArrayList<BindParam>();

    boolean fectchCursor = false;
    String fetchStmt = null;

    // Any JSON syntax error raised while parsing ends up in the JsonParsingException handler at
    // the end and becomes a 400 error.
    try (JsonParser parser = new JsonParser(jsonReader)) {
      while (parser.hasNext()) {
        Event event = parser.next();
        // Keys are upper-cased to match all_arguments names, so JSON keys are matched without
        // regard to case.
        if (Event.KEY_NAME.equals(event)) {
          String key = parser.getString();
          key = key.toUpperCase();
          if (_debug) System.out.println("key = " + key);
          event = parser.next();

          // we've found a null
          if (Event.VALUE_NULL.equals(event)) {
            // A JSON null counts as supplied for the mandatory check; once an overload is chosen
            // it is declared as a NULL variable.
            notpresent.add(key);
            argsFound.add(key);
          } else {
            // Name of the PL/SQL variable for this key; helper variables derive from it, such as
            // v3_stmt or v3_gr.
            String bindN = v + count;
            Object value = null;
            Object valueType = null;
            boolean found = false;

            // could be a std datatype
            for (int overload = 1; overload <= m_signatures.size(); overload++) {
              // Overloads are tried in ascending order and the first one whose argument type fits
              // the JSON value wins; a type mismatch moves on to the next overload.
              String argKey = key + overload; // argument name + overload
              Argument arg = this.m_args.get(argKey);
              if (arg == null) {
                // For the cursor procedures, INGEORASTERS is not an argument of the routine
                // itself; its string is a query whose rows feed the GEORASTER argument one at a
                // time.
                if ((key.equals("INGEORASTERS")) && (Event.VALUE_STRING.equals(event)) && (CURSOR_PROC_SET.contains(m_func_name))) {
                  if (_debug) System.out.println("Cursor procedure");
                  String sql = parser.getString();
                  String stmt = bindN + "_stmt";
                  // The variable is sized to the text length plus one, for example a 40-character
                  // query is declared VARCHAR2(41).
                  functDecl.append(indent + stmt + "  ").append("VARCHAR2(" + (sql.length() + 1) + "); \n");
                  execpart.append(indent + stmt + " := ?; \n");
                  m_bindParams.add(new BindParam(INOUT.IN, TYPE.VARCHAR2, sql));

                  // open stmt created above
                  functDecl.append(indent + bindN + "  " + "SYS_REFCURSOR; \n");
                  // The query text is bound to v<n>_stmt and opened as a SYS_REFCURSOR at run
                  // time.
                  execpart.append(indent + "OPEN " + bindN + " FOR " + stmt + " ; \n");

                  // now an implicit georaster
                  String gr = bindN + "_gr";
                  functDecl.append(indent + gr + "  SDO_GEORASTER := NULL; \n");
                  // The fetch opens a LOOP that is closed with END LOOP after the call and the
                  // write-back, so the routine runs once per fetched raster.
                  fetchStmt = "LOOP \n" + indent + "FETCH " + bindN + " INTO " + gr + "; \n" + indent + "EXIT WHEN " + bindN + "%NOTFOUND; \n";
                  // After each call in the loop, the changed raster is written back to the row it
                  // came from.
                  updateGeoRasterObject(gr, outvalues, functDecl);

                  fectchCursor = true;
                  if (count > 0) functCall.append(", ");
                  // The argument is passed under the quoted name "GEORASTER" and is counted as
                  // found, so it meets that overload's mandatory check.
                  functCall.append("\"GEORASTER\"=>").append(gr);
                  // validOverload keeps the highest overload that matched any key; the later
                  // mandatory check starts from it.
                  if (overload > validOverload) { 
                    validOverload = overload;
                  }
                  argsFound.add("GEORASTER");
                  found = true;
                  break;
                } else {
                  continue;
                }
              }
              if (_debug) System.out.println("found " + argKey + " with type: " + arg.m_dataType);
              switch (arg.m_dataType) 
              {
                case "BINARY_INTEGER":
                  // BINARY_INTEGER accepts only a JSON number; the value is read as an int and
                  // bound as a NUMBER BigDecimal.
                  if (Event.VALUE_NUMBER != event) {
                    continue;
                  }
                  
                  int i = parser.getInt();
                  functDecl.append(indent + bindN + "  ").append("NUMBER; \n");
                  execpart.append(indent + bindN + " := ?; \n");
                
                  value =  BigDecimal.valueOf(i);
                  valueType = TYPE.NUMBER;                  
                  m_bindParams.add(new BindParam(arg.m_inout, TYPE.NUMBER, value));
    
                  found = true;
                  break;
                case "NUMBER":
                  // NUMBER values are read as BigDecimal, so fractional and large values keep
                  // their full precision.
                  if (Event.VALUE_NUMBER != event) {
                    continue;
                  }
                  
                  BigDecimal dec = parser.getBigDecimal();
                  functDecl.append(indent + bindN + "  ").append("NUMBER; \n");
                  execpart.append(indent + bindN + " := ?; \n");
                
                  value =  dec;
                  valueType = TYPE.NUMBER;
                  
                  m_bindParams.add(new BindParam(arg.m_inout, TYPE.NUMBER, value));
    
                  found = true;
                  break;
                case "VARCHAR2":
                  if (!Event.VALUE_STRING.equals(event)) {
                    continue;
                  }
                  
                  String sql = parser.getString();
                  // The declared length follows the value, for example "abc" is declared
                  // VARCHAR2(4).
                  functDecl.append(indent + bindN + "  ").append("VARCHAR2(" + (sql.length() + 1) + "); \n");
                  execpart.append(indent + bindN + " := ?; \n");
                  value = sql;
                  valueType = TYPE.VARCHAR2;
                  m_bindParams.add(new BindParam(arg.m_inout, TYPE.VARCHAR2, value));
    
                  found = true;
                  break;
                case "VARRAY":
                  if (!Event.START_ARRAY.equals(event)) {
                    continue;
                  }
                  
                  // The VARRAY type name decides how the JSON array is turned into binds; SQL
                  // collection binds are used for some types and inline constructors with one "?"
                  // per element for others.
                  switch (arg.m_typeName) {
                    case "SDO_NUMBER_ARRAY": {
                      String[] strArray = parser.readStringArray();
                      
                      valueType = TYPE.NUMBER_ARRAY;
                      value = strArray;
                      // The array is always bound as an input; for OUT and INOUT arguments a "? :=
                      // vN" step after the call and a matching output bind are also queued.
                      m_bindParams.add(new BindParam(INOUT.IN, TYPE.NUMBER_ARRAY, strArray));
                      // The output bind goes into outBinds rather than m_bindParams, because its
                      // placeholder comes after every input placeholder in the block.
                      if (arg.m_inout == INOUT.OUT || arg.m_inout == INOUT.INOUT) {
                        outvalues.append(indent + "? := " + bindN + "; \n");
                        outBinds.add(new BindParam(INOUT.OUT, TYPE.NUMBER_ARRAY, arg.m_name));
                      }
                        
                      execpart.append(indent + bindN + " := ?;\n");
                      functDecl.append(indent + bindN + "  ").append("SDO_NUMBER_ARRAY := null; \n");
                      found = true;
                      break;
                    }
                    case "SDO_STRING2_ARRAY": {
                      String[] strArray = parser.readStringArray();

                      valueType = TYPE.VARCHAR2_ARRAY;
                      value = strArray;
                      m_bindParams.add(new BindParam(INOUT.IN, TYPE.VARCHAR2_ARRAY, strArray));
                      if (arg.m_inout == INOUT.OUT || arg.m_inout == INOUT.INOUT) {
                        outvalues.append(indent + "? := " + bindN + "; \n");
                        outBinds.add(new BindParam(INOUT.OUT, TYPE.VARCHAR2_ARRAY, arg.m_name));
                      }
                        
                      execpart.append(indent + bindN + " := ?;\n");
                      functDecl.append(indent + bindN + "  ").append("SDO_STRING2_ARRAY := null; \n");
                      found = true;
                      break;
                    }
                    case "SDO_STRING2_ARRAYSET": {
                      value = parser.readArrayOfStringArray();                           

                      valueType = TYPE.VARCHAR2_ARRAYSET;
                      m_bindParams.add(new BindParam(INOUT.IN, TYPE.VARCHAR2_ARRAYSET, value));
                      if (arg.m_inout == INOUT.OUT || arg.m_inout == INOUT.INOUT) { 
                            outvalues.append(indent + "? := " + bindN + "; \n");
                            outBinds.add(new BindParam(INOUT.OUT, TYPE.VARCHAR2_ARRAYSET, arg.m_name));
                        }
                        
                        execpart.append(indent + bindN + " := ?;\n");
                        functDecl.append(indent + bindN + "  ").append("SDO_STRING2_ARRAYSET := null; \n");
                        found = true;
                        break;
                    }
                    case "SDO_NUMBER_ARRAYSET":
                      // Builds an inline constructor, for example [[1,2],[3]] becomes "vN :=
                      // SDO_NUMBER_ARRAYSET(SDO_NUMBER_ARRAY(?, ?), SDO_NUMBER_ARRAY(?));" with
                      // three NUMBER binds.
                      StringJoiner concat = new StringJoiner(", ", indent + bindN + " := SDO_NUMBER_ARRAYSET(", ");\n");
                      String[][] sArray = parser.readArrayOfStringArray();
                      for (int j = 0; j < sArray.length; j++) {
                        StringJoiner concat2 = new StringJoiner(", ", "SDO_NUMBER_ARRAY(", ")");
                        for (int k = 0; k < sArray[j].length; k++) {
                          concat2.add("?");
                          // Each element is parsed with new BigDecimal, so a non-numeric string
                          // throws NumberFormatException here.
                          m_bindParams.add(new BindParam(arg.m_inout, TYPE.NUMBER, new BigDecimal(sArray[j][k])));
                        }
                        concat.add(concat2.toString());
                      }
                      execpart.append(concat.toString());                      
                      functDecl.append(indent + bindN + "  ").append("SDO_NUMBER_ARRAYSET := null; \n");
                      found = true;
                      break;
                    case "SDO_RANGE_ARRAY": {
                      // Each range adds "SDO_RANGE(?,?)" with two NUMBER binds, for example
                      // [{"lb":0,"ub":10}] binds 0 and 10, and a missing bound is bound as NULL.
                      concat = new StringJoiner(", ", indent + bindN + " := SDO_RANGE_ARRAY(", ");\n");
                      SdoRange[] array = null;
                      try {
                        array = SdoRange.arrayFromJSON(parser);
                      } catch (Exception ex) {
                        throw new GeorRestException(400, "Invalid SDO_RANGE_ARRAY value");
                      }
                      for (int j = 0; j < array.length; j++) {
                          // The lower bound's bind is added before the upper bound's, matching the
                          // order of the two "?" in SDO_RANGE(?,?).
                          if (array[j].lb == null) {
                            m_bindParams.add(new BindParam(arg.m_inout, TYPE.NUMBER, null));
                          } else {
                            m_bindParams.add(new BindParam(arg.m_inout, TYPE.NUMBER, new BigDecimal(array[j].lb)));
                          } 
                          if (array[j].ub == null) {
                            m_bindParams.add(new BindParam(arg.m_inout, TYPE.NUMBER, null));
                          } else {
                            m_bindParams.add(new BindParam(arg.m_inout, TYPE.NUMBER, new BigDecimal(array[j].ub)));
                          }                           
                          concat.add("SDO_RANGE(?,?)");                        
                      }
                      execpart.append(concat.toString());                      
                      functDecl.append(indent + bindN + "  ").append("SDO_RANGE_ARRAY := null; \n");
                      found = true;
                      break;
                    }
                    case "SDO_STRING_ARRAY": {
                      // Each string gets its own "?" and VARCHAR2 bind inside an SDO_STRING_ARRAY
                      // constructor.
                      concat = new StringJoiner(", ", indent + bindN + " := SDO_STRING_ARRAY(", "); \n");
                      String[] array = parser.readStringArray();
                      for (int j = 0; j < array.length; j++) {
                        concat.add("?");
                        m_bindParams.add(new BindParam(arg.m_inout, TYPE.VARCHAR2, array[j]));                        
                      }
                      execpart.append(concat.toString());                      
                      functDecl.append(indent + bindN + "  ").append("SDO_STRING_ARRAY := null; \n");
                      found = true;
                      break;
                    }
                    // These types leave found false, so unless a later overload accepts the key it
                    // is reported as an invalid argument.
                    case "SDO_GEOR_GCP_COLLECTION":
                    case "SDO_GEOR_HISTOGRAM_ARRAY": {
                      break;
                    }
                    // Each element is loaded into its own variable, vN0, vN1 and so on, and the
                    // collection is assembled from those variables.
                    case "SDO_GEORASTER_ARRAY": {
                      if (Event.START_ARRAY != event) {
                        throw new GeoRasterException("Invalid GeoRasterArray");
                      }
                      concat = new StringJoiner(", ", indent + bindN + " := SDO_GEORASTER_ARRAY(", "); \n");
                      boolean more = true;
                      int idx = 0;
                      while (more) {
                        // After each element the next event is read; END_ARRAY ends the loop and
                        // any other event continues with the next element.
                        getGeoRasterObject(parser, bindN + idx++, false, execpart, loadpart, outvalues, functDecl, m_bindParams);
                        concat.add(bindN + (idx-1));
                        switch (parser.next()) {
                            case END_ARRAY:
                              more = false;
                              break;
                            default:
                        }
                      }
                      // The constructor goes into loadpart after the elements' own load
                      // statements, so it runs only once every element variable holds its raster.
                      loadpart.append(concat.toString());  
                      functDecl.append(indent + bindN + "  ").append("SDO_GEORASTER_ARRAY := null; \n");
                      found = true;
                      break;
                    }
                  }
                  break;
                case "REF CURSOR":
                  break;
                case "OBJECT":
                  // Object types require a JSON object; any other value moves on to the next
                  // overload.
                  if (!Event.START_OBJECT.equals(event)) {
                    continue;
                  }
                  switch (arg.m_typeName) {
                    case "SDO_GEOMETRY": {
                      try {
                        // Any failure while reading or converting the geometry is rethrown as a
                        // GeoRasterException that keeps the original message.
                        JGeometry geom = JSONUtil.getJGeometry(parser.readJSONObject());
                        functDecl.append(indent + bindN + "  ").append("SDO_GEOMETRY := null; \n");
                        execpart.append(indent + bindN + " := ?; \n");
                        
                        valueType = TYPE.GEOMETRY;
                        value = geom;
                        m_bindParams.add(new BindParam(arg.m_inout, TYPE.GEOMETRY, geom));
      
                        found = true;
                        break;
                      } catch (Exception ex) {
                          throw new GeoRasterException(ex.getMessage(), ex);
                      }
                    }
                    case "SDO_GEOR_GCPGEOREFTYPE":
                    case "SDO_GEOR_GRAYSCALE":
                    case "SDO_GEOR_HISTOGRAM":
                    case "SDO_GEOR_COLORMAP":
                    case "SDO_GEOR_GCP": {
                      break;
                    }
                    case "SDO_GEOR_SRS": {
                      // The SRS is read from JSON through SdoGeorSrs and bound as a
                      // GeorSpatialReference, which executeAPI converts to a STRUCT.
                      SdoGeorSrs srsGeor =  SdoGeorSrs.fomJSON(parser);
                      GeorSpatialReference srs = srsGeor.getSRS();
                      functDecl.append(indent + bindN + "  ").append("SDO_GEOR_SRS := null; \n");
                      execpart.append(indent + bindN + " := ?; \n");
                      
                      valueType = TYPE.SRS;
                      value = srs;
                      m_bindParams.add(new BindParam(arg.m_inout, TYPE.SRS, srs));
    
                      found = true;
                      break;
                    }
                    case "SDO_GEORASTER": {                       
                      if (parser != null) {
                        // The raster is loaded from its table by data table and raster id; for an
                        // INOUT argument the row is locked and written back after the call.
                        getGeoRasterObject(parser, bindN, (arg.m_inout == INOUT.INOUT), execpart, loadpart, outvalues, functDecl, m_bindParams);
                        found = true;
                        break;
                      } else {
                        throw new GeoRasterException("GeoRater object cannot be null");
                      }
                    }                    
                  }
                  break;
                case "TIMESTAMP WITH TIME ZONE":
                  break;
                default:
                  break;
              }
              // On a match the argument is passed by name, for example "CELLVALUE=>v1", so the
              // order of the JSON keys does not matter to the call.
              if (found) {
                if (count > 0) functCall.append(", ");
                functCall.append(arg.m_name).append("=>").append(bindN);
                if (overload > validOverload) { 
                  validOverload = overload;
                }
                if (_debug) System.out.println("found key " + key + "for param " + count);
                argsFound.add(key);
                break;
              }
            }
            // A key with no matching overload is collected here, and all such keys are reported
            // together once parsing ends.
            if (!found) {
              wrongParams.add(key);
            }
          }
          count++;
        }
      } // while
      // Unknown or wrongly typed keys stop the request before any overload is chosen.
      if (wrongParams.size() > 0) {
        throw new GeorRestException(400, "Invalid or non-exist arguments: " + wrongParams.toString());
      }

      // overload missing keys
      StringBuilder errorMsg = new StringBuilder("Missing one of the following arguments: ");
      // Stays true until some overload's mandatory names are all present; only overloads from
      // validOverload upward are checked.
      boolean hasMissing = true;
      for (int i = validOverload; i <= m_signatures.size(); i++) {
        Set<String> sig = m_signatures.get(i-1);
        if (sig == null) throw new GeoRasterException("Cannot find the signature");
        // The first overload at or above validOverload that has all its mandatory names is chosen.
        // For example, with keys matching overload 2, overload 1 is never checked.
        if (argsFound.containsAll(sig)) {
          hasMissing = false;
          validOverload = i;
          break;
        }
        Set<String> diffs = new HashSet<String>();
        for (String key : sig) {
          if (!argsFound.contains(key)) {
            diffs.add(key);
          }
        }
        errorMsg.append(diffs.toString()).append(" for overload ").append(i).append(" or ");
      }
      if (hasMissing) {
        errorMsg.setLength(errorMsg.length() - 4); // drop the trailing " or "
        throw new GeorRestException(400, errorMsg.toString());
      }
      // Each null key gets a NULL variable declared with the chosen overload's type; names
      // continue from count, so they never clash with the variables made during parsing.
      for (Iterator<String> it = notpresent.iterator(); it.hasNext();) {
        String key = v + count; 
        String wrongKey = it.next();
        Argument arg = this.m_args.get(wrongKey + validOverload);
        // A null key that has no argument in the chosen overload is dropped silently.
        if (arg == null) continue;
        switch (arg.m_dataType) {
        case "BINARY_INTEGER":
        case "NUMBER":
          functDecl.append(indent + key + "  ").append(arg.m_dataType + " := NULL; \n");                  
          break;
        case "VARCHAR2":
          functDecl.append(indent + key + "  ").append("VARCHAR2(1) := NULL; \n");                  
          break;
        case "OBJECT": 
        case "VARRAY":
          functDecl.append(indent + key + "  ").append(arg.m_typeName + " := NULL; \n");
        default:
        }
        // Null arguments are also passed by name, so an explicit JSON null overrides the routine's
        // default with NULL.
        if (count > 0) functCall.append(", ");
        functCall.append(arg.m_name).append("=>").append(key);
        count++;
      }

      // Array output binds follow all input binds, matching their "? := vN" placeholders after the
      // call.
      m_bindParams.addAll(outBinds);
      if (_debug) System.out.println("Checking if it is function for: " + (validOverload));
      // A return-value row under the chosen overload's number marks the routine as a function.
      Argument retArg = this.m_args.get("" + validOverload);
      TYPE outType = null;
      if (retArg != null) {
        if (_debug) System.out.println("It is a function!");
          this.m_isFunction = true;
          switch (retArg.m_dataType) {
            case "BINARY_INTEGER":
            case "NUMBER":
              functDecl.append("  ret  NUMBER := NULL; \n");
              outType = TYPE.NUMBER;
              break;
            case "VARCHAR2":
              functDecl.append("  ret  VARCHAR2(256) := NULL; \n"); 
              outType = TYPE.VARCHAR2;
              break;
            case "TABLE":
              break;
            case "VARRAY":
              if (retArg.m_typeName.equals("SDO_NUMBER_ARRAY")) {
                outType = TYPE.NUMBER_ARRAY;
                functDecl.append("  ret " + retArg.m_typeName +" := NULL; \n");
              } else if (retArg.m_typeName.equals("SDO_STRING2_ARRAY")) {
                outType = TYPE.VARCHAR2_ARRAY;
                functDecl.append("  ret  " + retArg.m_typeName + " := NULL; \n"); 
              } else if (retArg.m_typeName.equals("SDO_STRING2_ARRAYSET")) {
                outType = TYPE.VARCHAR2_ARRAYSET;
                functDecl.append("  ret  " + retArg.m_typeName + " := NULL; \n"); 
              } else if (retArg.m_typeName.equals("SDO_RANGE_ARRAY")) {
                outType = TYPE.RANGE_ARRAY;
                functDecl.append("  ret  " + retArg.m_typeName + " := NULL; \n"); 
              }
              break;
            case "OBJECT":
              if (retArg.m_typeName.equals("SDO_GEOMETRY")) {
                outType = TYPE.GEOMETRY;
              } else if (retArg.m_typeName.equals("SDO_GEOR_SRS")) {
                outType = TYPE.SRS;
              }
              functDecl.append("  ret  ").append(retArg.m_typeName).append(" := NULL; \n"); 
              break;
            default:
              break;
          }
          // A return type with no bind mapping, such as TABLE, ends the request with
          // UnsupportedOperationException.
          if (outType == null) throw new UnsupportedOperationException();
          // The result bind is added last, matching the final "? := ret" placeholder.
          m_bindParams.add(new BindParam(retArg.m_inout, outType, null));
        }
        // The capacity is sized from the parts plus room for the fixed keywords, so the builder
        // usually does not have to grow.
        StringBuilder declpart = new StringBuilder(functDecl.length() + execpart.length() + loadpart.length() + (fetchStmt != null ? fetchStmt.length() : 0) + functCall.length() + outvalues.length() + 1000);
        // The block layout is: DECLARE, declarations, BEGIN, input assignments, raster loads, an
        // optional cursor LOOP, then the call.
        declpart.append("DECLARE \n").append(functDecl).append("BEGIN \n").append(execpart).append(loadpart).append(indent);  
        
        // For cursor procedures the call, outputs and write-back all run inside the fetch loop.
        if (fectchCursor) {
          declpart.append(fetchStmt).append(indent);
        }
        
        if (m_isFunction) {
          declpart.append("ret := ");
        }
        // The package and function names are passed through Util.enquoteNameSQLName before being
        // joined into the call; all values travel as binds or generated variable names.
        declpart.append("MDSYS.").append(Util.enquoteNameSQLName(m_conn, m_pkg_name)).append(".").append(Util.enquoteNameSQLName(m_conn, m_func_name)).append("(").append(functCall).append("); \n\n").append(outvalues);  
        if (m_isFunction) {
          declpart.append("  ? := ret; \n");
        } 
        // Closes the loop opened by fetchStmt after the write-back steps held in outvalues.
        if (fectchCursor) {
          declpart.append(indent).append("END LOOP; \n");
        } 
        declpart.append("END;\n");
        // The statement is built only once parsing and signature checks succeed; any earlier
        // failure throws, and the constructor throws with it.
        m_stmt = declpart.toString();
        if (_debug) {System.out.print("final statement: "); System.out.println(m_stmt);}
      } catch (JsonParsingException ex) {
        // JSON syntax errors are reported as status 400.
        throw new GeorRestException(400, ex.getMessage());
      }
    }

  /**
   * Fills m_args and m_signatures from all_arguments for one package routine. Every argument row
   * is checked with Util.checkSQLName before it is stored.
   */
  private void getArguments(Connection conn, String pkg_name, String func_name) throws SQLException 
  {

    // The package and routine names are bound as values, so they are matched exactly as they were
    // upper-cased by the constructor.
    try (PreparedStatement stmt = conn.prepareStatement(queryStmtStr)) {
      stmt.setString(1, pkg_name);
      stmt.setString(2, func_name);

      try (ResultSet rs = stmt.executeQuery()) {
        String optionalStr = "Y";
        HashSet<String> signature = new HashSet<String>();
        int overload = 1;
        while (rs.next()) {
            Argument arg = new Argument();
            // Names are limited to 128 characters and data types to 30 characters with the
            // SQL-type check.
            arg.m_name = Util.checkSQLName(rs.getString(1), 128);
            arg.m_position = rs.getInt(2);
            arg.m_dataType = Util.checkSQLName(rs.getString(3), 30, Util.CheckType.SQLType);
            arg.m_typeName = Util.checkSQLName(rs.getString(4), 128);
            // in_out values other than "OUT" and "IN" are taken as INOUT.
            String inout = rs.getString(5);
            if (inout.equals("OUT")) {
              arg.m_inout = INOUT.OUT;
            } else if (inout.equals("IN")) {
              arg.m_inout = INOUT.IN;
            } else {
              arg.m_inout = INOUT.INOUT;
            }
            arg.m_overload = rs.getString(6);
            // Non-overloaded routines have a null overload, which is stored as "1" so that every
            // key ends in an overload number.
            if (arg.m_overload == null) {
              arg.m_overload = "1";
            }
            String optional = rs.getString(7);
            if (arg.m_dataType.equals("BLOB") && (arg.m_inout == INOUT.INOUT)) {
              this.m_outBLOB = true;
            } 
            // The unnamed row is the function's return type, keyed by the overload number alone.
            if (arg.m_name == null) {
              m_args.put("" + arg.m_overload, arg);
            } else {
              m_args.put(arg.m_name + arg.m_overload, arg);
              
              // When the overload number goes up, the finished set for the previous overload is
              // stored and a new one begun; this relies on rows arriving in ascending overload
              // order.
              if (Integer.parseInt(arg.m_overload) > overload) {                  
                m_signatures.add(signature);
                signature = new HashSet<String>();
                overload++;
              } else {
                // Only arguments without a default are mandatory and added to the current
                // signature.
                if (optional.equals("N")) signature.add(arg.m_name);
              }
            }
            if (_debug) System.out.println("arg =" + arg.m_name + arg.m_overload);
        }
        // The last overload's set is stored after the loop, so a routine with no rows still has
        // one empty signature.
        m_signatures.add(signature);
        if (_debug) System.out.println("signtures: " + m_signatures.size());
      }
    }
    
    // A routine with no argument rows is taken as missing, except for these four names, which are
    // allowed to have no arguments.
    if ((m_args.size() == 0) && (!func_name.equals("REGISTERGEORASTERCOLUMNS")) && (!func_name.equals("REGISTERGEORASTEROBJECTS")) && (!func_name.equals("MAKERDTNAMESUNIQUE")) && (!func_name.equals("RECREATEDMLTRIGGERS")))
      throw new SQLException("Function/Procedure " + pkg_name + "." + func_name + " does not exist!");
  }

  /**
   * Adds, after each call in the cursor loop, steps that find the table and column holding the
   * fetched raster and write the changed object back into its row.
   */
  private void updateGeoRasterObject(String rastertName, StringBuilder outvalues, StringBuilder functDecl) {
    String owner = rastertName + "_owner";
    String tname = rastertName + "_tname";
    String cname = rastertName + "_cname";
    functDecl.append(indent + owner + indent).append("VARCHAR2(128);\n");
    functDecl.append(indent + tname + indent).append("VARCHAR2(128);\n");
    functDecl.append(indent + cname + indent).append("VARCHAR2(128);\n");
    // The owner, table and column are looked up in all_sdo_geor_sysdata by the raster's own
    // rasterDataTable and rasterid attributes.
    outvalues.append(indent).append("EXECUTE IMMEDIATE 'select owner, table_name, column_name from all_sdo_geor_sysdata where rdt_table_name=:1 and raster_id = :2' into " + owner + "," + tname + "," + cname + " USING " + rastertName + ".rasterDataTable, " + rastertName + ".rasterid;\n");
    // Each looked-up identifier is quoted with dbms_assert.enquote_name before being joined into
    // the dynamic UPDATE; the raster and its keys are passed through USING.
    outvalues.append(indent).append("EXECUTE IMMEDIATE 'update ' || sys.dbms_assert.enquote_name(" + owner + ") || '.' || sys.dbms_assert.enquote_name(" + tname + ") || ' t set ' || sys.dbms_assert.enquote_name(" + cname + ") || '= :1  where t.' || sys.dbms_assert.enquote_name(" + cname + ")||'.rasterdatatable=:2 and t.'|| sys.dbms_assert.enquote_name(" + cname + ")||'.rasterid=:3 ' USING " + rastertName + ", " + rastertName + ".rasterDataTable, " + rastertName + ".rasterid;\n\n");
  }

  /**
   * Declares a GeoRaster variable and generates the steps that load it from the table found
   * through all_sdo_geor_sysdata for the given raster data table and raster id. Only the raster
   * data table name is added to bindParams; the raster id is written into the block as a literal.
   */
  private static void getGeoRasterObject(JsonParser json, String objName, boolean isInOut, StringBuilder execpart, StringBuilder loadpart, StringBuilder outvalues, StringBuilder functDecl, ArrayList<BindParam> bindParams) throws GeoRasterException, JsonParsingException{
    if (json == null) throw new GeoRasterException("Null object encountered");
    functDecl.append(indent + objName + "  SDO_GEORASTER := null; \n");
    RDT_RID rdtRid = JSONUtil.getRDT_RID(json);
    String rdt = rdtRid.getRdt();
    // A missing or empty raster data table name is rejected before anything is declared for it
    // beyond the variable itself.
    if (rdt == null || rdt.equals(""))   throw new GeoRasterException("Invalid rasterDataTable value");
    long rid = rdtRid.getRid();
    String owner = objName + "_owner";
    String tname = objName + "_tname";
    String cname = objName + "_cname";
    String rdtName = objName + "_rdt";
    String rasterid = objName + "_rid";
    functDecl.append(indent + owner + indent).append("VARCHAR2(128);\n");
    functDecl.append(indent + tname + indent).append("VARCHAR2(128);\n");
    functDecl.append(indent + cname + indent).append("VARCHAR2(128);\n");
    functDecl.append(indent + rdtName + indent).append("VARCHAR2(128);\n");
    functDecl.append(indent + rasterid + indent).append("NUMBER;\n");
    // The raster data table name is bound upper-cased, so it matches the stored upper-case names
    // in all_sdo_geor_sysdata.
    execpart.append(indent + rdtName + " := ?; \n");
    bindParams.add(new BindParam(INOUT.IN, TYPE.VARCHAR2, rdt.toUpperCase()));
    // The raster id is a long, so its numeric text is written straight into the block instead of
    // being bound.
    execpart.append(indent + rasterid + " := " + rid + "; \n");
    loadpart.append(indent).append("EXECUTE IMMEDIATE 'select owner, table_name, column_name from all_sdo_geor_sysdata where rdt_table_name=:1 and raster_id = :2' into " + owner + "," + tname + "," + cname + " USING " + rdtName + ", " + rasterid + ";\n");
    // This dynamic SELECT is left open so that " for update" can be added before its INTO and
    // USING clause is appended.
    loadpart.append(indent).append("EXECUTE IMMEDIATE 'select t.' || sys.dbms_assert.enquote_name(" + cname + ") ||' FROM '|| sys.dbms_assert.enquote_name(" + owner + ") || '.' || sys.dbms_assert.enquote_name(" + tname + ") ||' t WHERE t.'|| sys.dbms_assert.enquote_name(" + cname + ")||'.rasterdatatable=:1 and t.'|| sys.dbms_assert.enquote_name(" + cname + ") || '.rasterid=:2 '");
        // For INOUT rasters the row is locked on load, and an UPDATE after the call stores the
        // changed object back into it.
        if (isInOut) {
            loadpart.append("||' for update '");
            outvalues.append(indent).append("EXECUTE IMMEDIATE 'update ' || sys.dbms_assert.enquote_name(" + owner + ") || '.' || sys.dbms_assert.enquote_name(" + tname + ") || ' t set ' || sys.dbms_assert.enquote_name(" + cname + ") || '= :1  where t.' || sys.dbms_assert.enquote_name(" + cname + ")||'.rasterdatatable=:2 and t.'|| sys.dbms_assert.enquote_name(" + cname + ")||'.rasterid=:3 ' USING " + objName + ", " + rdtName + ", " + rasterid + ";\n\n");
        }
        // Completes the open SELECT, loading the raster into objName using the data table and id
        // variables.
        loadpart.append(" INTO " + objName + " USING " + rdtName + ", " + rasterid + ";\n\n");
    }
}
