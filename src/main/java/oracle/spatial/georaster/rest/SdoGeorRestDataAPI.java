/*
 * Serves one GeoRaster object over REST and offers static helpers that list GeoRaster tables and
 * objects as paged JSON. An instance loads its raster once in the constructor, by table and column
 * query or directly by raster data table and id, and keeps the connection and raster in fields
 * that every instance method reads. Image and data requests parse JSON into a GetDataParam, and
 * getRasterData dispatches on the operation name to RasterDataBuilder or to the GeoRaster SQL
 * package wrappers, yielding a RasterData with a blob, an output window and an optional mask.
 * getRasterImage turns that into a RasterImage, applies colormaps, statistics and masks, and
 * writes it with ImageIO. The listing path turns a JSON filter into WHERE text with bound
 * parameters through Filter, then writes items and pagination links with writePaginationElements.
 */
package oracle.spatial.georaster.rest;

import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.media.jai.JAI;
import javax.media.jai.operator.CompositeDescriptor;

import oracle.spatial.dep3prt.sdojson.Rsid;
import oracle.spatial.dep3prt.sdojson.SdoGeomJSON;
import oracle.spatial.esapi.DataValidator;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.GeorColormap;
import oracle.spatial.georaster.GeorGrayscale;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.JRaster;
import oracle.spatial.georaster.LayerInfo;
import oracle.spatial.georaster.ObjectInfo;
import oracle.spatial.georaster.RasterInfo;
import oracle.spatial.georaster.SubLayerInfo;
import oracle.spatial.georaster.image.GeoRasterImage;
import oracle.spatial.georaster.image.RasterImage;
import oracle.spatial.georaster.sql.SdoGeoRaster;
import oracle.spatial.georaster.sql.SdoGeorIpPKG;
import oracle.spatial.georaster.sql.SdoGeorPKG;
import oracle.spatial.georaster.sql.SdoGeorRaPKG;
import oracle.spatial.georaster.util.JsonParser;
import oracle.spatial.georaster.util.JsonParser.Event;
import oracle.spatial.util.Util;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import oracle.sql.NUMBER;

/**
 * Instances are tied to one connection and one loaded raster; the static members use only the
 * connection they are passed and need no instance.
 */
public class SdoGeorRestDataAPI
{
   /**
    * Connection used for the SQL package calls; setConnection replaces it together with the
    * raster's own connection.
    */
   private Connection   m_conn;
   /**
    * Enquoted names of the table and column the raster was found in; they stay null when the
    * constructor is given "NONE" for both.
    */
   private String       m_tableName;
   private String       m_columnName;
   /**
    * Raster data table name, stored uppercased.
    */
   private String       m_rdt;
   private long         m_rid;
   /**
    * The raster that every instance method reads metadata and cell data from; it is set once by
    * the constructor.
    */
   private JGeoRaster   m_geor;

   /**
    * When true, stack traces and diagnostic lines go to standard output; nothing in this class
    * assigns it, so it keeps its false value.
    */
   private static boolean _debug = false;

   /**
    * Constructor
    * 
    * @param conn
    *           Connection
    * @param tableName
    *           Table name
    * @param columnName
    *           Column name
    * @param rdt
    *           Raster Data Table
    * @param rid
    *           Column value
    * 
    * @throws SQLException
    * @throws GeoRasterException
    */
   public SdoGeorRestDataAPI(Connection conn, String tableName, String columnName, String rdt, long rid) throws SQLException, GeoRasterException
   {
      m_conn = conn;
      // Uppercasing happens before both the bind in the query and the direct lookup, so a
      // mixed-case rdt matches only a stored name in upper case.
      m_rdt  = rdt.toUpperCase();
      m_rid  = rid;

      // Both names equal to "NONE" (any case) skip the table query and load the raster straight
      // from rdt and rid, leaving the table and column fields null.
      if ("NONE".equalsIgnoreCase(tableName) &&  "NONE".equalsIgnoreCase(columnName))
      {
         m_geor = new JGeoRaster(m_conn, m_rdt, new NUMBER(m_rid));
         return;
      }
      
      m_tableName  = Util.enquoteTableName(conn, tableName);   // the names are concatenated into the query, so they are enquoted
      m_columnName = Util.enquoteTableName(conn, columnName);
      
      // Only the names are concatenated into the SQL; the raster data table and raster id go in as
      // binds :1 and :2 against the column's rasterDataTable and rasterid attributes.
      String geoSql  = "Select a."+ m_columnName + " from " + m_tableName + " a where a." + m_columnName + ".rasterDataTable=:1 and a."
                     +  m_columnName + ".rasterid=:2";

      try 
      {
         
         try (PreparedStatement pstmt = m_conn.prepareStatement(geoSql))
         {
            pstmt.setString(1, m_rdt);
            pstmt.setLong(2, m_rid);

            try (ResultSet rs = pstmt.executeQuery())
            {
               // The result of next() is not checked; with no matching row, reading column 1 fails
               // in JDBC, and the catch below turns that into "GeoRaster not found".
               rs.next();
               Struct georObj = (Struct)rs.getObject(1);
               
               // A matching row whose GeoRaster column is null is reported the same way as a
               // missing row.
               if (georObj == null)
                  throw new Exception("GeoRaster object does not exist");

               m_geor = new JGeoRaster(georObj, m_conn);
            }
         }
      }
      catch (Exception e)
      {
         if (_debug)
            e.printStackTrace();
         // Every failure in the lookup, SQL errors included, becomes this one message; the cause
         // is printed only when _debug is set.
         throw new GeoRasterException("GeoRaster not found");
      }

   }

   /**
    * Return true if this is a pseudocolor raster
    */
   public boolean isPseudocolor()
   {
      // Pseudocolor means exactly one band and a colormap on layer 1; layer numbers in the
      // metadata calls are 1-based.
      if ((getBandsNumber() == 1) && (getColormap(1) != null))
         return true;
      else
         return false;
   }

   /**
    * Get the number of bands
    */
   private long getBandsNumber()
   {
      // Dimension 2 holds the band count; a raster without that dimension size is counted as one
      // band.
      if (m_geor.getMetadataObject().getRasterInfo().getDimensionSize(2) == null)
         return 1;
      else
         return m_geor.getMetadataObject().getRasterInfo().getDimensionSize(2);
   }

   /**
    * Get the Colormap of specified layer
    * 
    * @param layerNumber
    * 
    * @return The Colormap
    */
   private GeorColormap getColormap(long layerNumber)
   {
      // check if it's object layer (bitmap), get colormap image
      if (m_geor.getMetadataObject().getLayerInfo().getSubLayer(layerNumber) == null)
         return null;
      else
         return m_geor.getMetadataObject().getLayerInfo().getSubLayer(layerNumber).getColormap();
   }

   /**
    * Get the Grayscale object for specified band
    * 
    * @param layerNumber
    * 
    * @return The GeorGrayscale
    */
   private GeorGrayscale getGrayscale(long layerNumber)
   {
      // check if it's object layer (bitmap), get colormap image
      if (m_geor.getMetadataObject().getLayerInfo().getSubLayer(layerNumber) == null)
         return null;
      else
         return m_geor.getMetadataObject().getLayerInfo().getSubLayer(layerNumber).getGrayscale();
   }

   /**
    * Both this object and the loaded raster are rebound, since SQL package calls use m_conn while
    * blob reads go through m_geor.
    */
   public void setConnection(Connection conn){
      this.m_conn=conn;
      if (m_geor != null){
         m_geor.setConnection(this.m_conn);
      }
   }

   /**
    * An empty result leaves isBeforeFirst false; with pagination and a nonzero offset that means
    * the offset lies past the data, e.g. offset 50 on 20 rows gives 400. It must run before the
    * first rs.next(), which would change the cursor position.
    */
   private static void validateOffset(ResultSet rs,RequestInfo info) throws SQLException, SdoGeorRS.GeorRestException{
      if (!rs.isBeforeFirst())
         if (info.hasPagination()) //looks like only those methods have offset
         if (info.getOffset() != 0)
            throw new SdoGeorRS.GeorRestException(HttpURLConnection.HTTP_BAD_REQUEST,"wrong offset parameter");
   }
   
   /**
    * Turns a JSON filter object into SQL WHERE text with '?' placeholders, a parameter list in
    * placeholder order, and an ORDER BY clause. Call processFilter once, then read
    * getWhereConditions, getParamList and getOrderBy; the ORDER BY columns are prefixed with alias
    * A.
    */
   public static class Filter
   {
      /**
       * Used only to enquote column names taken from the filter.
       */
      private Connection conn;
      /**
       * Parameters in the order their '?' was appended to sb; listGeoRasterObjects binds them at
       * positions 1, 2, ... in this order.
       */
      private List<Param> pList = new ArrayList<>();
      /**
       * WHERE text under construction; empty means no conditions.
       */
      private StringBuilder sb = new StringBuilder();
      /**
       * Either empty or text starting with " ORDER BY ", appended after the WHERE part by the
       * caller.
       */
      private String orderBy="";

      
      public Filter(Connection conn)
      {
         this.conn = conn;
      }
   
      public boolean isEmpty()
      {
         return sb.length()==0;
      }
      
      public String getWhereConditions()
      {
         return sb.toString();
      }
      
      /**
       * Rebuilds the WHERE text with values inlined, walking each '?' and consuming one parameter
       * per '?'. For "x = ? AND y > ?" with STRING abc and NUMBER 5 it gives "x = 'abc' AND y >
       * 5.0", because numbers pass through Double.
       */
      public String getWhereConditionValues() throws SdoGeorRS.GeorRestException
      {
         StringBuilder sbValues = new StringBuilder();
         
         int paramIndex = 0;
         int fromIndex = 0;
         int questionMarkPosition = sb.indexOf("?");
         while (questionMarkPosition > 0)
         {
            sbValues.append(sb.substring(fromIndex, questionMarkPosition));
            Param t = null;
            // More placeholders than parameters is reported as a 400 error.
            if (paramIndex >= pList.size())
               throw new SdoGeorRS.GeorRestException(HttpURLConnection.HTTP_BAD_REQUEST,"Error on filter parameter");

            t = pList.get(paramIndex);
            switch (t.type)
            {
               case NUMBER:
                  // Number text is reparsed, so "5" is written as "5.0" and non-numeric text
                  // throws NumberFormatException.
                  sbValues.append(Double.parseDouble(t.value));
                  break;
               case STRING:
                  sbValues.append("'"+t.value+"'");
                  break;
               case DATE:
                  // Date.valueOf throws IllegalArgumentException unless the text has the JDBC date
                  // form year-month-day; the returned value is discarded.
                  Date.valueOf(t.value); //check format
                  sbValues.append("'"+t.value+"'");
                  break;
               case NULL:
                  throw new SdoGeorRS.GeorRestException(HttpURLConnection.HTTP_BAD_REQUEST,"NULL filter parameter");
            }

            fromIndex = questionMarkPosition + 1;
            questionMarkPosition = sb.indexOf("?", fromIndex);
         }         
         return sbValues.toString();
      }
      
      public String getOrderBy()
      {
         return orderBy;
      }

      public List<Param> getParamList()
      {
         return pList;
      }

      /**
       * Walks the parser events; a "$orderby" key builds the ORDER BY text, and any other key
       * starts a run of conditions joined by AND that lasts until the object closes. "$orderby" is
       * thus recognized only before the first condition key, since every later key of the object
       * is read as a condition. For {"a":1,"b":{"$gt":2}} sb gets "a = ? AND b > ?" with enquoted
       * names and parameters NUMBER 1 and NUMBER 2.
       */
      public void processFilter(String filter) throws SdoGeorRS.GeorRestException
      {

         if ((filter != null) && !filter.isEmpty())
         {
            try (JsonParser jp = new JsonParser(new StringReader(filter)))
            {
               Event event;
               while (jp.hasNext())
               {
                  event = jp.next();
                  switch (event)
                  {
                     case KEY_NAME:
                        if ("$orderby".equalsIgnoreCase(jp.getString()))
                        {
                           orderBy=orderBy(jp);
                        } else
                        {
                           // Only keeps an AND from being written before the first condition.
                           boolean first = true;
                           do
                           {
                              if (!first)
                              {
                                 sb.append(" AND ");
                              } else
                              {
                                 first = false;
                              }
                              // wpair reads the key at the current event and consumes its whole
                              // value.
                              wpair(jp, sb, this.pList, null);
                              // After each pair the next event is either the next key, which
                              // continues the loop, or END_OBJECT, which ends the run.
                              event = jp.next();
                           } while (event != Event.END_OBJECT);

                        }
                        break;
                  }
               }
            } catch (IllegalStateException e)
            {
               throw new SdoGeorRS.GeorRestException(HttpURLConnection.HTTP_BAD_REQUEST, "Error on filter parameter: " + e.getMessage());
            } catch (Exception e)
            {
               e.printStackTrace();
               throw new SdoGeorRS.GeorRestException(HttpURLConnection.HTTP_BAD_REQUEST, "malformed json on filter parameter");
            }

         }
      }

      /**
       * Handles one key and its value. "$or" and "$and" take either an array, written as a
       * parenthesized group joined by the operator, or a single object, written as one condition
       * without parentheses. Any other key is a column name whose value operatorObject turns into
       * a condition.
       */
      private void wpair(JsonParser jp, StringBuilder sb, List<Param> pList, String columnName) throws JsonParser.JsonParsingException, SQLException
      {
         String keyName = jp.getString();
         String joiner = null;
         switch (keyName)
         {
            case "$or":
               // "$or" falls through into the "$and" case so both share the group code; the joiner
               // stays " OR " because it is only defaulted when still null.
               joiner = " OR ";
            case "$and":
               if (joiner == null)
                  joiner = " AND ";
               switch (jp.next())
               {
                  case START_ARRAY:
                     // operatorObject returns false on the closing bracket, so a joiner follows
                     // every condition and the trailing one is removed below. For example, $or
                     // with [{"a":1},{"b":2}] gives (a = ? OR b = ?).
                     sb.append("(");
                     while (operatorObject(jp, sb, pList, columnName))
                     {
                        sb.append(joiner);
                     }
                     sb.delete(sb.length() - joiner.length(), sb.length());
                     sb.append(")");
                     break;
                  case START_OBJECT:
                     operatorObject(jp, sb, pList, columnName);
                     break;
               }
               break;
            default:
               // columnName rejects operator keys in column position; the name is then enquoted
               // before it is concatenated.
               operatorObject(jp, sb, pList, Util.enquoteTableName(conn, columnName(keyName)));
         }
      }

      /**
       * Throws for comparison and test operator keys, so a filter such as {"$gt":5} without a
       * column gives a 400 "missing columnName"; everything else is returned as a column name.
       */
      private static String columnName(String s)
      {
         switch (s)
         {
            case "$eq":
            case "$ne":
            case "$lt":
            case "$lte":
            case "$gt":
            case "$gte":
            case "$instr":
            case "$ninstr":
            case "$like":
            case "$null":
            case "$notnull":
            case "$between":
               throw new IllegalStateException("missing columnName");
            default:
               return s;
         }
      }

      /**
       * Reads the next event and appends one condition on columnName. A bare string or number
       * means equality; an object holds one operator key; inside a group array each element object
       * names its own column and is passed back to wpair. Returns false on END_ARRAY or END_OBJECT
       * without appending, which is how the group loop in wpair knows the array has ended.
       */
      private boolean operatorObject(JsonParser jp, StringBuilder sb, List<Param> pList, String columnName)
            throws JsonParser.JsonParsingException, SQLException
      {
         Event event = jp.next();
         switch (event)
         {
            case VALUE_STRING:
               sb.append(columnName).append(" = ?");
               pList.add(new Param(jp.getString(), ParamType.STRING));
               break;
            case VALUE_NUMBER:
               sb.append(columnName).append(" = ?");
               pList.add(new Param(jp.getString(), ParamType.NUMBER));
               break;
            case START_OBJECT: //operator
               // The nested call reads the single key in the object and its value, and the next()
               // after it consumes the object's closing brace. So {"b":{"$gt":2}} becomes b > ?,
               // and an operator object can hold only one operator.
               operatorObject(jp, sb, pList, columnName);
               jp.next();
               break;
            // The key is either an operator applied to columnName or, for elements of a group
            // array, a column name handled by wpair in the default branch.
            case KEY_NAME:
               switch (jp.getString())
               {
                  case "$and": //same filter
                  case "$or":
                     wpair(jp, sb, pList, columnName);
                     break;
                  case "$like": //value
                     sb.append(columnName).append(" LIKE ?");
                     // The Param constructor reads the value event itself and throws unless its
                     // type is one of those listed.
                     pList.add(new Param(jp, ParamType.STRING));
                     break;
                  case "$eq": //value
                     sb.append(columnName).append(" = ?");
                     // "$eq" and "$ne" accept a number, a string or a {"$date": text} object.
                     pList.add(new Param(jp, ParamType.NUMBER, ParamType.STRING, ParamType.DATE));
                     break;
                  case "$ne": //value
                     sb.append(columnName).append(" != ?");
                     pList.add(new Param(jp, ParamType.NUMBER, ParamType.STRING, ParamType.DATE));
                     break;
                  case "$lt": //value
                     sb.append(columnName).append(" < ?");
                     // Ordering operators accept only numbers and dates; a string value fails with
                     // "STRING not expected".
                     pList.add(new Param(jp, ParamType.NUMBER, ParamType.DATE));
                     break;
                  case "$instr":
                     pList.add(new Param(jp, ParamType.STRING));
                     // INSTR(column, value) > 0 keeps rows containing the value; "$ninstr" uses =
                     // 0 to keep rows that do not.
                     sb.append("INSTR(").append(columnName).append(",?) > 0");
                     break;
                  case "$ninstr":
                     pList.add(new Param(jp, ParamType.STRING));
                     sb.append("INSTR(").append(columnName).append(",?) = 0");
                     break;
                  case "$lte": //value
                     sb.append(columnName).append(" <= ?");
                     pList.add(new Param(jp, ParamType.NUMBER, ParamType.DATE));
                     break;
                  case "$gt": //value
                     sb.append(columnName).append(" > ?");
                     pList.add(new Param(jp, ParamType.NUMBER, ParamType.DATE));
                     break;
                  case "$gte": //value
                     sb.append(columnName).append(" >= ?");
                     pList.add(new Param(jp,ParamType.NUMBER, ParamType.DATE));
                     break;
                  // The value after "$date" is taken as DATE text without a type check; its format
                  // is checked only when it is bound through Date.valueOf.
                  case "$date": //value
                     sb.append(columnName).append(" = ?");
                     jp.next();
                     pList.add(new Param(jp.getString(), ParamType.DATE));
                     break;
                  // One value after "$null" is consumed and ignored, so {"col":{"$null":true}}
                  // becomes col IS NULL; the NOT NULL case works the same way.
                  case "$null":
                  {
                     sb.append(columnName).append(" IS NULL ");
                     jp.next();
                     break;
                  }
                  case "$notnull":
                  {
                     sb.append(columnName).append(" IS NOT NULL ");
                     jp.next();
                     break;
                  }
                  // Expects a two-element array; a null on one side becomes a one-sided
                  // comparison. [null,10] gives col <= ?, [5,null] gives col >= ?, [5,10] gives
                  // col BETWEEN ? AND ?, and [null,null] is rejected.
                  case "$between":
                  {
                     sb.append(columnName);
                     event = jp.next();
                     if (event!=Event.START_ARRAY) throw new IllegalStateException("Expected array in between filter");
                     Param p1 = new Param(jp,ParamType.NUMBER, ParamType.STRING, ParamType.DATE,ParamType.NULL);
                     Param p2 = new Param(jp,ParamType.NUMBER, ParamType.STRING, ParamType.DATE,ParamType.NULL);
                     // Consumes the END_ARRAY after the second element.
                     jp.next();
                     if ((p1.getType()==ParamType.NULL) && (p2.getType()==ParamType.NULL))
                        throw new IllegalStateException("Error on between filter");
                     if (p1.getType()==ParamType.NULL){
                        sb.append(" <= ?");
                        pList.add(p2);
                     }else if (p2.getType()==ParamType.NULL)
                     {
                        sb.append(" >= ?");
                        pList.add(p1);
                     }else{
                        sb.append(" BETWEEN ? AND ?");
                        pList.add(p1);
                        pList.add(p2);
                     }
                     break;
                  }
                  // An unknown key here is treated as a column name, which is how elements of a
                  // group array such as {"a":1} name their column.
                  default:
                     wpair(jp, sb, pList, columnName);
               }
               break;
            case END_ARRAY:
            case END_OBJECT:
               return false;
         }
         return true;
      }
      
      /**
       * Expects an object mapping column names to directions and builds " ORDER BY A.<col> <dir>"
       * with further columns after a comma. {"x":"DESC","y":1} gives " ORDER BY A.x DESC,A.y ASC"
       * with enquoted names; "ASC"/"1" and "DESC"/"-1" are the only directions accepted, and an
       * empty object gives an empty string.
       */
      private String orderBy(JsonParser jp) throws SQLException, JsonParser.JsonParsingException
      {
         Event mainEvent = jp.next();
         if (mainEvent != Event.START_OBJECT)
            throw new IllegalStateException("orderby should be an object");
         boolean moreTokens = true;
         String retVal="";
         while (moreTokens)
         {
            Event event = jp.next();
            switch (event)
            {
               case END_OBJECT:
                  moreTokens = false;
                  break;
               case KEY_NAME:
                  String retVal1="";
                  if (retVal.isEmpty())
                     retVal1=" ORDER BY ";
                  else
                     retVal1=retVal+',';
                  // The "A." prefix relies on listGeoRasterObjects giving the queried table the
                  // alias A.
                  retVal1+="A."+Util.enquoteTableName(conn, jp.getString());
                  event=jp.next();      //value  
                  switch (jp.getString()){
                  case "ASC":
                  case "1":
                     retVal=retVal1+" ASC";
                     break;
                  case "DESC":
                  case "-1":
                     retVal=retVal1+" DESC";
                     break;
                  default:
                     throw new IllegalStateException("invalid orderby value");
                  }
                  
                  break;
            }
         }  
         return retVal;
      }
      
      /**
       * One filter value with its type; the value stays as text and is converted only when bound
       * or inlined.
       */
      public static class Param{

         ParamType type;
         String value; //always store as string
         
         public Param(String value,ParamType type){
            this.value=value;
            this.type = type;            
         }
         
         /**
          * Reads the next value event: a {"$date": text} object gives DATE, then strings, numbers
          * and JSON null give STRING, NUMBER and NULL. The type must appear in valid, so "$lt"
          * with "abc" fails because STRING is not among NUMBER and DATE.
          */
         public Param(JsonParser jp,ParamType... valid) throws JsonParser.JsonParsingException{
            String key;
            switch (jp.next())
            {
               case START_OBJECT:
                  jp.next();
                  key=jp.getString();
                  if ("$date".equals(key))
                  {
                     type = ParamType.DATE;
                     jp.next();
                     value=jp.getString();
                     // Consumes the closing brace of the {"$date": ...} wrapper so the caller's
                     // next event is the one after it.
                     jp.next();
                  }else
                     throw new IllegalStateException("Date not found");
                  break;
               case VALUE_STRING:
                  type=ParamType.STRING;
                  value=jp.getString();
                  break;
                  case VALUE_NUMBER:
                  type = ParamType.NUMBER;
                  value=jp.getString();
                  break;
                  case VALUE_NULL:
                  type = ParamType.NULL;
                  value=null;
                  break;
               default:
                  throw new IllegalStateException("Unexpected Value");
            }
            // Linear membership check of the parsed type against the allowed types.
            boolean t=false;
            for (int i=0;(i<valid.length) && !t;i++)
            {
               if (this.type==valid[i])
               t=true;
            }
            if (!t) 
               throw new IllegalStateException(type.name()+" not expected");
         }
         
         /**
          * Binds at a 1-based index: NUMBER through Double.parseDouble, STRING as is, DATE through
          * Date.valueOf, which throws on text not in year-month-day form. A NULL parameter binds
          * nothing.
          */
         public void addToStatement(PreparedStatement pstmt,int index) throws NumberFormatException, SQLException
         {
            switch (type)
            {
               case NUMBER:
                  pstmt.setDouble(index, Double.parseDouble(value));
                  break;
               case STRING:
                  pstmt.setString(index, value);
                  break;
               case DATE:
                  pstmt.setDate(index, Date.valueOf(value));
                  break;
            }
         }

         public ParamType getType(){
            return type;
         }

         @Override
         public String toString(){
            return type.name()+" "+value;
         }
      }
      
      /**
       * NULL comes only from a JSON null, which only "$between" accepts, and it is never added to
       * the parameter list there.
       */
      private enum ParamType {
         NULL,NUMBER, STRING, DATE 
      }
      
   }
      
   /*************************************************************************
    * GeoRasterTables
    * 
    * @param conn         Oracle DB connection
    * @param schemaName   schema name
    * @param jsonGenerator json generator
    * @param info         RequestInfo parameters from RS call
    * 
    * @throws Exception
    *************************************************************************/   
   public static void listGeoRasterTables(Connection conn, String schemaName, JsonGenerator jsonGenerator, RequestInfo info)
         throws Exception
   {
      // The current schema decides below whether a table link needs a schema prefix.
      String current = conn.getSchema(); 
      // count(*) over () is computed before the row limiting clause, so every returned row carries
      // the total number of GeoRaster columns for the pagination fields.
      String geoSql = "SELECT owner, table_name, column_name, count(*) over () FROM all_tab_columns WHERE data_type='SDO_GEORASTER'  ORDER BY owner,table_name,column_name";
      long totalItems=0;
      // limit handling
      if (info.hasPagination())
         geoSql+=" OFFSET "+info.getOffset() +" ROWS FETCH NEXT "+info.getLimit()+" ROWS ONLY";
      // Offset and limit are appended as numbers from RequestInfo; when pagination is on, OFFSET n
      // ROWS FETCH NEXT m ROWS ONLY limits the page.
      try (PreparedStatement pstmt = conn.prepareStatement(geoSql))
      {
         try (ResultSet rs = pstmt.executeQuery())
         {
            // Must run before the first rs.next(), which would change what isBeforeFirst reports.
            validateOffset(rs, info);
            jsonGenerator.writeArrayFieldStart("items");
            while (rs.next()) { 
               jsonGenerator.writeStartObject();
               JSONUtil.writeField(jsonGenerator, "schema", rs.getString(1));
               JSONUtil.writeField(jsonGenerator, "georasterTableName", rs.getString(2));
               JSONUtil.writeField(jsonGenerator, "georasterColumnName", rs.getString(3));

               jsonGenerator.writeArrayFieldStart("links");
               String url = info.getURL();               
               // The link is the request URL, a slash if it lacks one, the owner and a dot when
               // the owner differs from the current schema, then table/column. With owner equal to
               // the current schema, ".../rasters" gives ".../rasters/T/C".
               JSONUtil.writeLink(jsonGenerator, "canonical", url + (url.endsWith("/")? "" : "/" )
                                      +((!current.equals(rs.getString(1)))?rs.getString(1)+".":"")+rs.getString(2)+"/"+rs.getString(3));
               jsonGenerator.writeEndArray();
               jsonGenerator.writeEndObject();
               // Each row holds the same total, so keeping the last one is enough; with no rows it
               // stays 0.
               totalItems=rs.getLong(4);
            }
         }
         catch (SQLSyntaxErrorException e)
         {
            throw e;
         }
      }
      
      // Only the items array and pagination fields are written here; the caller owns the enclosing
      // object, unlike listGeoRasterObjects, which opens and closes its own.
      jsonGenerator.writeEndArray(); // end items
      writePaginationElements(info,totalItems, jsonGenerator);

      jsonGenerator.flush();

   }
   
   /*************************************************************************
    * list all sdo_georaster objects in a given table
    * 
    * @param conn         Oracle DB connection
    * @param jsonGenerator json generator
    * @param info         RequestInfo parameters from RS call
    * @param tableName    table to get all Rasters from, optionally prefixed with the schema name
    * @param columnName   column to select from the Rasters table
    * @param filter       a JSON filter on the rasters table
    * 
    * @throws Exception
    *************************************************************************/
   public static void listGeoRasterObjects(Connection conn, JsonGenerator jsonGenerator, RequestInfo info, String tableName, String columnName,String filter) throws Exception
   {
      // A "schema.table" name is split at the first dot; without a dot the current schema is used.
      String schemaName=conn.getSchema();
      if (tableName.contains("."))
      {
         schemaName=tableName.substring(0, tableName.indexOf("."));
         tableName=tableName.substring(tableName.indexOf(".")+1);
      }
      // Schema, table and column are enquoted because all three are concatenated into the query.
      schemaName=Util.enquoteNameSQLName(conn, schemaName, true);
      
      tableName=Util.enquoteTableName(conn, tableName);
      columnName=Util.enquoteColumnName(conn, columnName);
      
      
      Filter f= new Filter(conn);
      f.processFilter(filter);
      // The statement reads the column plus the windowed total from the table under alias A, then
      // the filter's WHERE text with placeholders and its ORDER BY.
      String geoSql = "SELECT A." + columnName + ", count(*) over () FROM " + schemaName +"." +tableName + " A " + (f.isEmpty()?"":( " WHERE " + f.getWhereConditions()))+f.getOrderBy();
      long totalItems=0;
      // limit handling
      if (info.hasPagination())
         geoSql+=" OFFSET "+info.getOffset() +" ROWS FETCH NEXT "+info.getLimit()+" ROWS ONLY";
      try (PreparedStatement pstmt = conn.prepareStatement(geoSql))
      {
         List<Filter.Param> pList=f.getParamList();
         // Parameters are bound in the order their placeholders were appended, starting at index
         // 1.
         for (int i=0;i<pList.size();i++)
         {
            pList.get(i).addToStatement(pstmt, i+1);
         }         
         try (ResultSet rs = pstmt.executeQuery())
         {
            validateOffset(rs, info);
            // write out each item in the collection
            jsonGenerator.writeStartObject();
            jsonGenerator.writeArrayFieldStart("items");
            while (rs.next())
            {
               JGeoRaster r = null;
               try
               {
                  // Each row is written through writeGeoRasterObject without table info or
                  // metadata, linking under the request URL.
                  r = new JGeoRaster((Struct) rs.getObject(1), conn);
                  writeGeoRasterObject(jsonGenerator, info.getURL(), tableName, columnName, r, false, false);
               } catch (NullPointerException e)
               {
                  writeGeoRasterObject(jsonGenerator, info.getURL(), tableName, columnName, null, false, false);
               } catch (Exception e)
               {
                  // Any other failure becomes an {"Error": message} entry, so one bad row does not
                  // stop the listing.
                  e.printStackTrace();
                  jsonGenerator.writeStartObject();
                  JSONUtil.writeField(jsonGenerator, "Error", e.getMessage());
                  jsonGenerator.writeEndObject();
               }

               // getting the count
               totalItems = rs.getLong(2);
            } //ends while
            
            jsonGenerator.writeEndArray(); //end items
            writePaginationElements(info,totalItems, jsonGenerator);
            jsonGenerator.writeEndObject();

         } catch (SQLSyntaxErrorException e)
         {
            // ORA-00942 (table or view does not exist) and ORA-00904 (invalid identifier) become
            // 404 errors naming the bad parameter; other syntax errors become 400 with the
            // database message.
            if (e.getErrorCode()==942)
               throw new SdoGeorRS.GeorRestException(HttpURLConnection.HTTP_NOT_FOUND, "Invalid table name parameter");
            else if (e.getErrorCode()==904)
               throw new SdoGeorRS.GeorRestException(HttpURLConnection.HTTP_NOT_FOUND, "Invalid column name parameter");
            throw new SdoGeorRS.GeorRestException(HttpURLConnection.HTTP_BAD_REQUEST,e.getMessage());
         }
         catch (Exception e)
         { 
            throw e;
         }
      }
   }
   
   /**
    * Writes hasMore, totalResults and a links array with canonical, self and, when paging, next
    * and prev. With total 45, offset 20 and limit 20, 45 > 40 gives hasMore true, next at offset
    * 40 and prev at offset 0; without pagination hasMore is false.
    */
   static void writePaginationElements(RequestInfo info, long totalItems, JsonGenerator jsonGenerator) throws JsonGenerationException, IOException, SdoGeorRS.GeorRestException
  {
     boolean hasMore=false;
     boolean doPagination=info.hasPagination();
     if (doPagination)
        hasMore = (totalItems > (info.getOffset() + info.getLimit()));
     JSONUtil.writeField(jsonGenerator, "hasMore", hasMore);
     JSONUtil.writeField(jsonGenerator, "totalResults", totalItems);
     jsonGenerator.writeArrayFieldStart("links");
     // write "canonical" pointing to "total results".
     String url = info.getURL();
   
     JSONUtil.writeLink(jsonGenerator,"canonical", url);
     String s = info.getQ();
     // The base for the links ends in "?" or "&" so limit and offset can be appended; "q" is
     // carried over when present.
     s = s == null ? url+ "?" : url + "?q=" + s + "&";
  
     if (doPagination)
     {
        JSONUtil.writeLink(jsonGenerator, "self", s + "limit=" + info.getLimit() + "&offset=" + info.getOffset());
        if (hasMore)
           // no next value if this is the last page (no more data)
           JSONUtil.writeLink(jsonGenerator, "next", s + "limit=" + info.getLimit() + "&offset="
           + (info.getOffset() + info.getLimit()));
        // A prev link is written only when the offset is positive.
        if (info.getOffset() > 0)
           JSONUtil.writeLink(jsonGenerator, "prev", s + "limit=" + info.getLimit() + "&offset="
           + (info.getOffset() - info.getLimit()));  
     }else
        JSONUtil.writeLink(jsonGenerator, "self",s.substring(0,s.length()-1));
     jsonGenerator.writeEndArray();
  }

   
  /**
    * Write a GeoRaster as json using the provided JsonGenerator
    * 
    * @param jsonGenerator
    *           JsonGenerator
    * @param url
    *           this url is used to resolve relative url to absolute url. It should be the
    *           url used to access the service (ends with the key parameters)
    * @param tableName
    *           geor table name
    * @param columnName
    *           geor column name
    * @param r
    *           JGeoRaster
    * @param writeTableInfo
    *           Write the table name and column name
    * @param writeMetadata
    *           Control the writing of the metadata attribute
    * @throws Exception 
    */
   static public void writeGeoRasterObject(JsonGenerator jsonGenerator, String url, String tableName, String columnName, JGeoRaster r,
      boolean writeTableInfo, boolean writeMetadata) throws Exception
   {
      // Writes one JSON object per call; a null raster gives an object holding only a "null
      // raster" field.
      jsonGenerator.writeStartObject();
      if (writeTableInfo)
      {
         // tablename and columnname
         JSONUtil.writeField(jsonGenerator, "georasterTableName", tableName);
         JSONUtil.writeField(jsonGenerator, "georasterColumnName", columnName);
      }

      if (r == null)
      {
         JSONUtil.writeField(jsonGenerator, "GeoRaster Object", "null raster");
      } else
      {
         
         JSONUtil.writeField(jsonGenerator, "rasterType", r.getRasterType());

         // A null spatial extent is written as JSON null; otherwise the geometry is written as raw
         // JSON with its own SRID.
         if (r.getSpatialExtent() == null)
            JSONUtil.writeField(jsonGenerator, "spatialExtent", (String) null);
         else
            JSONUtil.writeFieldRawValue(jsonGenerator, "spatialExtent", SdoGeomJSON.toSdoGeomJson(r.getSpatialExtent(),new Rsid(r.getSpatialExtent().getSRID())));
         
         JSONUtil.writeField(jsonGenerator, "rasterDataTable", r.getRasterDataTable());
         JSONUtil.writeField(jsonGenerator, "rasterID", r.getRasterID().longValue());

         if (writeMetadata)
            JSONUtil.writeFieldRawValue(jsonGenerator, "metadata", r.getMetadataObject().getJSONString(127));

         jsonGenerator.writeArrayFieldStart("links");
         // A trailing slash is dropped, then the raster data table and raster id are appended
         // unless the URL already contains the table name. So ".../T/C" with table RDT and id 3
         // gives ".../T/C/RDT/3", while a URL of the object itself is reused as is.
         String link = url;
         if (link.endsWith("/"))
         {
            link = link.substring(0,link.length()-1);
         }
         if (!url.contains(r.getRasterDataTable()))
            link += (link.endsWith("/")?"":"/") + r.getRasterDataTable() + "/" +r.getRasterID().longValue();
         
         JSONUtil.writeLink(jsonGenerator, "self", link);
         // The query string is removed before "/metadata" is appended, so the metadata link
         // carries no request parameters.
         if (link.indexOf('?') != -1)
            link = link.substring(0, link.indexOf('?'));

         JSONUtil.writeLink(jsonGenerator, "metadata", link + "/" +"metadata");         

         jsonGenerator.writeEndArray();
      }

      jsonGenerator.writeEndObject(); // end georaster

   }


   /*************************************************************************
    * The return parameters changes depending on whether the parameter is in the
    * output window.
    * 
    *************************************************************************/
   // Internal RasterData class, which is returned by getRasterData call
   public static class RasterData
   {
      /**
       * Raster bytes as returned by the retrieval call; null when retrieval failed, with the cause
       * kept in blobNullExplanation.
       */
      private final Blob blob;
      /**
       * Set only by getRasterData when mask layers are requested; getRasterImage composites it as
       * alpha.
       */
      private RenderedImage mask;
      /**
       * Inclusive output window {start0, start1, end0, end1} in cell coordinates of dimensions 0
       * and 1, filled in by the retrieval call.
       */
      private final long []outWin;
      /**
       * Zero-based band specification such as "0,1,2" or "0-2".
       */
      private final String bands;
      private final String cellDepth;
      private final String interleaving;
      private JGeometry outArea;
      private JGeoRaster geor;
      /**
       * Pyramid level that getOutArea uses to convert the window into model coordinates.
       */
      private int pyramidLevel;
      private Exception blobNullExplanation;

      public void setGeoRaster(JGeoRaster geor){
         this.geor=geor;
      }
      
      public void setOutputArea(JGeometry outArea){
         this.outArea=outArea;
      }

      /**
       * Constructor
       * 
       * @param blob
       *           Blob
       * @param outWin
       *           output window
       * @param bands
       *           band numbers
       * @param cellDepth
       *           cell depth
       * @param interleaving
       *           interleaving
       */
      public RasterData(Blob blob, long[] outWin, String bands, String cellDepth, String interleaving)
      {
         this.blob = blob;
         this.outWin = outWin;
         this.bands = bands;
         this.cellDepth = cellDepth;
         this.interleaving=interleaving;
      }

      public RenderedImage getMask(){
         return this.mask;
      }
      
      /**
       * Set the mask image
       * 
       * @param mask
       */
      private void setMask(RenderedImage mask){
         this.mask=mask;
      }
      
      /**
       * Get output area
       * 
       * @return JGeometry
       */
      public JGeometry getOutArea(){
         // When no output area was set, one is derived on each call from outWin as a cell-space
         // rectangle at pyramidLevel, converted to model coordinates in the model SRID. This needs
         // setGeoRaster first; any failure, a missing raster included, is printed and null is
         // returned.
         if (this.outArea==null)
         {
            try
            {
               return geor.getMetadataObject().getSpatialReferenceInfo().getModelCoordinate
                  (new JGeometry(outWin[0],outWin[1],outWin[2],outWin[3],0),pyramidLevel,this.geor.getMetadataObject().getSpatialReferenceInfo().getModelSRID().intValue());
            } catch (Exception e)
            {
              e.printStackTrace();
            }            
         }
         return this.outArea;
      }
      
      /**
       * Get blob
       * 
       * @return
       *           Blob
       */
      public Blob getBlob()
      {
         return blob;
      }

      /**
       * Get output window
       * 
       * @return
       *           output window
       */
      public long[] getOutWin()
      {
         return outWin;
      }

      /**
       * Get number of bands
       * 
       * @return
       *           number of bands
       * @throws
       *           Throw an Exception if bands specification is invalid.
       */
      public long getNumberOfBands() throws GeoRasterException
      {
         // Counts bands from the specification, e.g. "0,2-4" gives 4; an invalid specification
         // throws.
         return RasterDataBuilder.getNumberOfBands(bands);
      }

      /**
       * Get cell depth
       * 
       * @return
       *           cell depth
       */
      public String getCellDepth()
      {
         return cellDepth;
      }

      /**
       * Get the bit depth
       * 
       * @return
       *           cell depth bits
       */
      public int getCellDepthBits()
      {
         // Maps each cell depth name to its bit count, complex types included; an unknown name
         // gives -1.
         if (cellDepth.equals("1BIT"))
            return 1;
         else if (cellDepth.equals("2BIT"))
            return 2;
         else if (cellDepth.equals("4BIT"))
            return 4;
         else if (cellDepth.equals("8BIT_U"))
            return 8;
         else if (cellDepth.equals("8BIT_S"))
            return 8;
         else if (cellDepth.equals("16BIT_U"))
            return 16;
         else if (cellDepth.equals("16BIT_S"))
            return 16;
         else if (cellDepth.equals("32BIT_U"))
            return 32;
         else if (cellDepth.equals("32BIT_S"))
            return 32;
         else if (cellDepth.equals("32BIT_REAL"))
            return 32;
         else if (cellDepth.equals("64BIT_REAL"))
            return 64;
         else if (cellDepth.equals("64BIT_COMPLEX"))
            return 64;
         else if (cellDepth.equals("128BIT_COMPLEX"))
            return 128;
         else
            return -1;
      }

      /**
       * Get array of band Indices
       * 
       * @return
       */
      public long[] getBandIndices()
      {
         // Expands the specification into explicit indices: "0,2-4" gives [0,2,3,4]. A token is a
         // range end only when the text between it and the previous token is exactly "-", so "2 -
         // 4" gives just [2,4].
         if (bands == null)
            return null;
         String tempString = bands;
         List l = new ArrayList();
         StringTokenizer st = new StringTokenizer(tempString, " ,-");
         int lastIndex = 0, tokenIndex;
         boolean rangeMode = false;

         while (st.hasMoreTokens())
         {
            String token = st.nextToken();
            // Searching from lastIndex finds this token after the previous one rather than an
            // earlier occurrence of the same digits.
            tokenIndex = tempString.indexOf(token, lastIndex);
            if (tokenIndex > lastIndex)
            { // check if delimiters is a
              // range (has - )
               rangeMode = false;
               String delimiters = tempString.substring(lastIndex, tokenIndex);
               if (delimiters.equals("-"))
                  rangeMode = true;
               lastIndex = tokenIndex;
            }

            if (rangeMode == true)
            {
               // A range adds the numbers from one past the last added index up to this token; a
               // leading range with nothing added yet has no previous number to start from.
               long number = Long.parseLong(token);
               long lastNumber = ((Long)l.get(l.size() - 1)).longValue();
               for (long i = lastNumber + 1; i <= number; i++)
                  l.add(i);
            } else
               l.add(Long.valueOf(token));
            lastIndex += token.length();
         }

         long[] ba = new long[l.size()];
         for (int i = 0; i < ba.length; i++)
            ba[i] = ((Long)l.get(i)).longValue();
         return ba;
      }

      /**
       * Get a RasterImage created from the returned parameter. If the output
       * window is out of the image (the client specified 0 size window), then an
       * exception is throw.
       * 
       * @return
       * @throws
       */
      public RasterImage getRasterImage() throws GeoRasterException
      {
         // Both checks come before any image is built: a null blob means retrieval failed, and a
         // window whose end is not greater than its start in either dimension, such as the
         // all-zero window of an empty result, is rejected.
         if (blob == null)
            throw new GeoRasterException("Failed to get the image");

         if ((outWin[2] <= outWin[0]) || (outWin[3] <= outWin[1]))
            throw new GeoRasterException("Failed to get the output image size");

         try
         {
            // The image size is end minus start plus one per dimension, so window [0,0,99,199]
            // gives 100 by 200 cells.
            RasterImage ri = new RasterImage(blob, outWin[2] - outWin[0] + 1, outWin[3] - outWin[1] + 1,
                                             getNumberOfBands(), cellDepth,interleaving);
            // Two bands are read as gray plus alpha and four as RGB plus alpha.
            if ((getNumberOfBands() == 2) || (getNumberOfBands() == 4))
               ri.setHasAlpha(true);
            return ri;
         }
         catch (SQLException e)
         {
            throw new GeoRasterException("Failed to create RasterImage");
         }
      }

      public void setPyramidLevel(int pyramidLevel)
      {
         this.pyramidLevel = pyramidLevel;        
      }

      public void setBlobNullExplanation(Exception e)
      {
         this.blobNullExplanation = e;
      }

      public Exception getBlobNullExplanation()
      {
         return blobNullExplanation;
      }
   }

   /*************************************************************************
    * Data Object builder
    *************************************************************************/
   static class RasterDataBuilder
   {
      /**
       * Collects retrieval options through chained setters, then build() fills in defaults and
       * calls the matching JRaster retrieval method.
       */
      private JGeoRaster geor;
      private int pyramidLevel;
      /**
       * -1 means no reprojection; build() chooses the reprojecting calls only for other values.
       */
      private int outSRID = -1;
      private String resample;
      private String bandsParam;
      /**
       * SRID handed to the reprojection calls; getRasterData sets it to the same value as outSRID.
       */
      private int outputSRID;
      private double[] bgValues;
      private long[] cropWin;
      private JGeometry cropArea;
      private String storageParameter;
      /**
       * No builder method sets this flag, so getRasterSubset always receives "FALSE".
       */
      private boolean poligonClip;

      public RasterDataBuilder(JGeoRaster geor)
      {
         this.geor = geor;
      }

      /**
       * Pyramid Level parameter
       * 
       * @param pyramidLevel
       * @return
       */
      public RasterDataBuilder pyramidLevel(int pyramidLevel)
      {
         this.pyramidLevel = pyramidLevel;
         return this;
      }

      /**
       * OutSRID parameters
       * 
       * @param outSRID
       * @return
       */
      public RasterDataBuilder outSRID(int outSRID)
      {
         this.outSRID = outSRID;
         return this;
      }

      /**
       * resample parameter
       * 
       * @param resample
       * @return
       */
      public RasterDataBuilder resample(String resample)
      {
         this.resample = resample;
         return this;
      }

      public RasterDataBuilder bands(String bandsParam)
      {
         // A null argument keeps any earlier value, so a later default still applies.
         if (bandsParam != null)
            this.bandsParam = bandsParam;
         return this;
      }

      public RasterDataBuilder layers(String layers)
      {
         // Layer numbers are 1-based and stored as 0-based bands, e.g. "1,3-4" becomes "0,2-3";
         // when chained after bands(), a non-null layer list replaces the band list.
         if (layers != null)
            this.bandsParam = toBandNumbers(layers);
         return this;
      }

      public RasterDataBuilder outputSRID(int outputSRID)
      {
         this.outputSRID = outputSRID;
         return this;
      }

      public RasterDataBuilder bgValues(double[] bgValues)
      {
         this.bgValues = bgValues;
         return this;
      }

      public RasterDataBuilder cropWin(long[] cropWin)
      {
         this.cropWin = cropWin;
         return this;
      }

      public RasterDataBuilder cropArea(JGeometry cropArea)
      {
         this.cropArea = cropArea;
         return this;
      }

      /**
       * set cropArea parameter
       * 
       * @param cropArea
       * @return
       */
      public RasterDataBuilder cropArea(Object cropArea)
      {
         // Dispatches on the runtime type, so a pixel window array sets cropWin and a geometry
         // sets cropArea; null changes nothing and any other type throws IllegalArgumentException.
         if (cropArea != null)
         {
            if (cropArea instanceof long[])
               this.cropWin = (long[])cropArea;
            else if (cropArea instanceof JGeometry)
               this.cropArea = (JGeometry)cropArea;
            else
               throw new IllegalArgumentException("Expect instance of long[] or JGeometry, found: "
                                                  + cropArea.getClass().getName());
         }
         return this;
      }

      public RasterDataBuilder storageParameter(String storageParameter)
      {
         this.storageParameter = storageParameter;
         return this;
      }

      /**
       * A single-band raster defaults to band "0". Otherwise the object info's default red, green
       * and blue layer numbers are turned into bands, so defaults 3,2,1 give "2,1,0"; if that
       * fails, two bands give "0" and more give "0,1,2".
       */
      private static String getDefaultBandParam(JGeoRaster geor)
      {
         long orgBndNo = 1;
         if (geor.getMetadataObject().getRasterInfo().getDimensionSize(2) != null)
            orgBndNo = geor.getMetadataObject().getRasterInfo().getDimensionSize(2);
         if (orgBndNo == 1)
            return "0";
         else
         {
            try
            {
               ObjectInfo oi = geor.getMetadataObject().getObjectInfo();
               return (oi.getDefaultRed().longValue() - 1) + ","
                      + (oi.getDefaultGreen().longValue() - 1) + "," 
                      + (oi.getDefaultBlue().longValue() - 1);
            } 
            catch (Exception e)
            {
               if (orgBndNo == 2)
                  return "0";
               else
                  return "0,1,2";
            }
         }
      }

      /**
       * Get number of bands
       */
      public static int getNumberOfBands(String bands) throws GeoRasterException
      {
         // Counts bands over a comma-separated list, recursing on the rest after each comma; a
         // single number counts 1 and "a-b" counts b-a+1. "0,2-4" gives 1+3=4; null input, empty
         // elements, non-numbers and descending ranges all end as "Invalid bands specification."
         int nbands = 0;
         String tempStr = bands;

         try
         {
            String next = null;

            if (tempStr.indexOf(",") >= 0)
            {
               next = tempStr.substring(0, tempStr.indexOf(",")).trim();
               tempStr = tempStr.substring(tempStr.indexOf(",") + 1).trim();
            } else
            {
               next = tempStr;
               tempStr = null;
            }

            if (next == null)
               throw new GeoRasterException("Invalid bands specification.");
            else if ((next.indexOf("-") == -1) && (Integer.parseInt(next) >= 0))
               nbands++;
            else if (next.indexOf("-") != -1)
            {
               String ns = next.substring(0, next.indexOf("-")).trim();
               String ne = next.substring(next.indexOf("-") + 1).trim();
               int ni = Integer.parseInt(ns);
               int ei = Integer.parseInt(ne);
               if (ei < ni)
                  throw new GeoRasterException("Invalid bands specification.");
               nbands += ei - ni + 1;
            }
         }
         catch (Exception e)
         {
            throw new GeoRasterException("Invalid bands specification.");
         }

         if (tempStr == null)
            return nbands;
         else
            return nbands + getNumberOfBands(tempStr);
      }

      /**
       * Build RasterData according to the instance methods
       * 
       * @return RasterData
       * @throws GeoRasterException
       */
      public RasterData build() throws GeoRasterException
      {
         // Fills in defaults, then retrieves along one of four paths: reprojected or not, by pixel
         // window or by geometry. The window paths take 0-based band lists; the geometry paths
         // take 1-based layer lists through toLayerNumbers. The called method fills outWin with
         // the window actually returned.
         RasterInfo ri = geor.getMetadataObject().getRasterInfo();
         
         // Without any crop the whole raster at level 0 cell coordinates is used.
         if ((this.cropWin == null) && (this.cropArea == null))
            this.cropWin = getDefaultWindow(geor);

         if ((this.bgValues == null))
         {
            // TODO - Do we need a const for cellnoval as well ?
            Double ocv = geor.getMetadataObject().getObjectInfo().getBlankCellValue(); 
            // Without explicit background values, the raster's blank cell value, if set, becomes
            // the single background value.
            if (ocv != null)
               this.bgValues = new double[]{ocv};
         }

         if (this.bandsParam == null)
            bandsParam = getDefaultBandParam(geor);

         String cellDepth = ri.getCellDepth();

         if (storageParameter != null)
         {
            // The storage parameter is read as space-separated name=value pairs; only cellDepth is
            // taken from it here, e.g. "cellDepth=8BIT_U" retrieves 8-bit unsigned cells.
            String[] params = storageParameter.split(" ");
            for(String param : params)
            {
               String[] nvPair = param.split("=");
               if (nvPair[0].equalsIgnoreCase("cellDepth"))
                  cellDepth = nvPair[1];
            }
         }

         long[] outWin = new long[4];
         JGeometry outputArea = null;
         Blob blob;
         JRaster raster= geor.getRasterObject();
         if (this.outSRID != -1)
         {
            // When both a window and a geometry are set, the window path is the one used.
            if (this.cropWin != null)
               blob = raster.getReprojectedRasterSubsetBlobJS(
                  pyramidLevel, this.cropWin[0], this.cropWin[1], this.cropWin[2], this.cropWin[3],
                  this.resample, this.bandsParam, cellDepth, "NONE", ri.getInterleaving(), 0, this.outputSRID,
                  outWin, this.bgValues);
            else
               blob = raster.getReprojectedRasterSubsetBlobJS(
                  pyramidLevel, this.cropArea, this.resample, toLayerNumbers(this.bandsParam),
                  cellDepth, "NONE", ri.getInterleaving(), 0, this.outputSRID,outWin, this.bgValues);
         } 
         else
         {
            if (this.cropWin != null)
               blob = raster.getRasterSubsetBlobJS(
                  pyramidLevel, this.cropWin[0], this.cropWin[1], this.cropWin[2], this.cropWin[3],
                   this.bandsParam, cellDepth, "NONE",  ri.getInterleaving(), 0, outWin, this.bgValues);
            else
            {
               // The geometry path without reprojection passes compression, cell depth and
               // interleaving as one comma-separated parameter string.
               String paramString = "compression=NONE" + ",cellDepth=" + cellDepth + ",interleaving="
                                    + ri.getInterleaving();
               blob = raster.getRasterSubset(pyramidLevel, this.cropArea, toLayerNumbers(this.bandsParam), outWin, paramString, this.bgValues, Boolean.toString(poligonClip).toUpperCase());
            }
         }

         RasterData rasterData;
         rasterData = new RasterData(blob, outWin, this.bandsParam, cellDepth, ri.getInterleaving());
         // A null blob keeps the raster's last recorded exception so getRasterData can report the
         // database error to the client.
         if (blob == null)
            rasterData.setBlobNullExplanation(raster.getLastException());
         rasterData.setPyramidLevel(pyramidLevel);
         // build itself never assigns outputArea, so this stores null and getOutArea derives the
         // area from outWin unless getRasterData later sets one.
         rasterData.setOutputArea(outputArea);
         
         
         return rasterData;
      }
   }

   /**
    * Supplies the request URL, pagination settings and query text used by the listing methods and
    * their links.
    */
   public interface RequestInfo
   {
      public abstract String getURL();
      /**
       * Pagination is on when this returns true; it may reject bad limit or offset values with a
       * REST error.
       */
      public abstract boolean hasPagination() throws SdoGeorRS.GeorRestException ;
      public abstract long getLimit();
      public abstract long getOffset();
      public abstract String getQ();  
   }   

   
   /**
    * Writes a multipart body with boundary "GeoRasterData": part 1 is JSON with the output window
    * and, when known, the output area; part 2 is the blob, raw or base64; then the closing
    * boundary. The part headers are written before the format is checked, so an unsupported format
    * fails after output has begun.
    */
   public void getRasterData(String format,String jsonMediaPart,String rawMediaPartName,OutputStream output) throws Exception{
      GetDataParam.RasterOps rasterOps;
      if ((jsonMediaPart==null) || (jsonMediaPart.isEmpty()))
         rasterOps = new GetDataParam.RasterOps();
      else
         rasterOps = GetDataParam.RasterOps.fomJSON(new JsonParser(new StringReader(jsonMediaPart)));

      // Empty render options mean no mask layers, so only the raster operation matters here.
      RasterData rd = getRasterData(new GetDataParam(new GetDataParam.RenderOps(),rasterOps));      
      Blob blob=rd.getBlob();
      String boundary="GeoRasterData";
      PrintWriter pw = new PrintWriter(output);
      pw.print("\r\n--" + boundary + "\r\n");
      pw.print("Content-type: application/json; Content-ID: part1\r\n");
      pw.print("\r\n");
      // outWindow uses Arrays.toString, so a window prints as [0, 0, 99, 199], which is a valid
      // JSON array.
      pw.print("{\"outWindow\":"+Arrays.toString(rd.getOutWin())+((rd.getOutArea()!=null)?(",\"outArea\":"+ SdoGeomJSON.toSdoGeomJson(rd.getOutArea(),new Rsid(rd.getOutArea().getSRID()))):"")+"}");
      pw.print("\r\n--" + boundary + "\r\n");
      if ("BASE64".equalsIgnoreCase(format))
      {
         pw.print("Content-type: application/octet-stream; Content-ID: part2\r\n");
         pw.print("Content-transfer-encoding: base64\r\n");
      }
      else 
         pw.print("Content-type: application/octet-stream; Content-ID: part2\r\n");
      pw.print("\r\n");

      // The PrintWriter buffers the text parts; flushing it here puts them ahead of the binary
      // bytes written directly to output.
      pw.flush();
      
      if ("BASE64".equalsIgnoreCase(format) ||
          "RAW".equalsIgnoreCase(format))   
      {
         try (InputStream blobStream = blob.getBinaryStream();)
         {
            byte buffer[] = new byte[1024];
            int count;
            if ("BASE64".equalsIgnoreCase(format))
            {
               // The wrapper forwards whole byte ranges and turns close into flush, so closing the
               // base64 stream emits its final padding without closing output, which the closing
               // boundary still needs.
               try (OutputStream os = Base64.getEncoder().wrap(new FilterOutputStream(output) {
                        @Override
                        public void write(byte[] b, int off, int len) throws IOException
                        {
                           out.write(b, off, len);
                        }
                        @Override
                        public void close() throws IOException
                        {
                           flush();
                        }
                     }))
               {
                  while ((count = blobStream.read(buffer)) > 0)
                     os.write(DataValidator.sanitize(buffer), 0, count);
                  os.flush();
               }
            }
            else 
            {
               DataInputStream dis=new DataInputStream(blobStream);
               // copy the blob content to the OutputStream
               while (true)
               {
                  try
                  {
                     count = dis.read(buffer);
                  }
                  catch (EOFException e)
                  {
                     System.out.println(e);
                     break;
                  } 
                  // read returns -1 at the end of the stream, which stops the copy.
                  if (count<=0)
                     break;
                  output.write(DataValidator.sanitize(buffer), 0, count);                  
               }
            }
         }
         catch (EOFException e)
         {
            System.out.println(e);
         }
         finally
         {
            try
            {
               // The blob is freed on every path out of the copy, errors included.
               blob.free();
            }
            catch (SQLException e)
            {
               e.printStackTrace();
            }
         }
      } else
         throw new SdoGeorRS.GeorRestException(HttpURLConnection.HTTP_BAD_REQUEST,"Format not supported");

      output.flush();

      // write the multipart boundary
      output.write(("\r\n--" + boundary + "--\r\n").getBytes());     
      output.flush();
   }
   /*************************************************************************
    * Function to get raster data.
    * 
    * 
    *************************************************************************/
   private RasterData getRasterData(GetDataParam gdp) throws Exception
   {
      // A null or "reproject" operation goes through RasterDataBuilder; every other name calls a
      // GeoRaster SQL package wrapper that fills the one-element out arrays, and a RasterData is
      // then built from them. Masks, the raster, the output area and error conversion are applied
      // the same way to every result.
      GetDataParam.RasterOps rasterOps = gdp.getRasterOps();
      String opName = rasterOps.getOpName();
      OpParam opParam = rasterOps.getOpParam();

      RasterData rasterData = null;
      // One-element arrays serve as output parameters that the package calls fill with the result
      // blob and its geometry.
      Blob[] outBlob = new Blob[1];
      JGeometry[] outGeom = new JGeometry[1];

      if ((opName == null) || opName.equalsIgnoreCase("reproject"))
      {
          // function to support "reproject" operation

          JGeometry cropWin = opParam.getCropAreaGeometry();
          long[] cropArea = opParam.getCropAreaNumberArray();

          // A geometry crop and a pixel window cannot be combined.
          if ((cropWin != null) && (cropArea != null))
              throw new GeoRasterException("Cannot specify cropWin and cropArea a the same time");
          else if ((opName != null) && opName.equalsIgnoreCase("reproject"))
          {
              // if operation is reproject then if srid is missing then throw exception.
              if (opParam.getOutSRID() <=0)
                  throw new GeoRasterException("No outSRID specified");
              
              // outSRID selects the reprojecting path in build(), and outputSRID is the value
              // passed to it; both get the requested SRID.
              rasterData = new RasterDataBuilder(m_geor)
                      .pyramidLevel(opParam.getPyramidLevel()).bands(opParam.getBandNumbers())
                      .cropArea(opParam.getCropAreaGeometry()).cropWin(opParam.getCropAreaNumberArray())
                      .resample(opParam.getResampleParamVal()).storageParameter(opParam.getStorageParam())
                      .outSRID(opParam.getOutSRID())
                      .outputSRID(opParam.getOutSRID()).bgValues(opParam.getBgValues()).build();
          }
          else
          {
              // Without outSRID the builder keeps -1 and retrieves without reprojection.
              rasterData = new RasterDataBuilder(m_geor).pyramidLevel(opParam.getPyramidLevel()).bands(opParam.getBandNumbers())
                      .cropArea(opParam.getCropAreaGeometry()).cropWin(opParam.getCropAreaNumberArray())
                      .storageParameter(opParam.getStorageParam()).bgValues(opParam.getBgValues()).build();
          }
      } else
      {        
        String cellDepth=m_geor.getMetadataObject().getRasterInfo().getCellDepth();
        SdoGeoRaster sdoGeor = new SdoGeoRaster(m_geor);
        
        JGeometry cropGeom = opParam.getCropAreaGeometry();
        long[] cropWin = opParam.getCropAreaNumberArray();

        // With neither crop given, the window covers the whole raster: {0, 0, size0-1, size1-1}.
        if ((cropGeom == null)   && (cropWin == null))
        {
            // default is the whole image
            cropWin    = new long[4];
            cropWin[0] = 0;
            cropWin[1] = 0;
            cropWin[2] = m_geor.getMetadataObject().getRasterInfo().getDimensionSize(0) - 1;
            cropWin[3] = m_geor.getMetadataObject().getRasterInfo().getDimensionSize(1) - 1;
        }
        
        double cropP[] = new double[4];
        String bandParam = opParam.getBandNumbers();
        
        if (opParam.getBandNumbers() != null)
           bandParam = opParam.getBandNumbers();

        if (bandParam == null)
           bandParam=RasterDataBuilder.getDefaultBandParam(m_geor);
        
        long[] OUT_WIN = new long[4];
        Integer pLevel = null;
        BigDecimal[] cropArea = null;
        // Only positive pyramid levels are passed on; level 0 or below is passed as null.
        if (opParam.getPyramidLevel() > 0)
        {
           pLevel = opParam.getPyramidLevel();
        }

        // Window-based image processing calls take the window as BigDecimal values.
        if (cropWin != null)
        {
           cropArea = new BigDecimal[4];
           for (int i = 0; i < 4; i++)
              cropArea[i] = new BigDecimal(cropWin[i]);
        }
        if (opName.equalsIgnoreCase("rectify"))
        {
            SdoGeorPKG sgp = new SdoGeorPKG(m_conn);
            Integer oSRID = null;
            // A non-positive outSRID is passed as null.
            if (opParam.getOutSRID() > 0)
                oSRID = opParam.getOutSRID();

            sgp.rectify(sdoGeor, pLevel, opParam.getElevationParam(), opParam.getDemGeor(), oSRID,
                        opParam.getOutModelCoordLoc(), opParam.getCropAreaGeometry(),  opParam.getPolygonClip(),
                        toLayerNumbers(bandParam), opParam.getOutResolutions(), opParam.getOutResolutionUnit(), opParam.getReferencePoint(),
                        opParam.getResampleParam(), opParam.getStorageParam(), outBlob, outGeom, 
                        OUT_WIN, opParam.getBgValues());
        }
        else if (opName.equalsIgnoreCase("warp"))
        {
            new SdoGeorPKG(m_conn).warp(sdoGeor, pLevel,  
                                        opParam.getOutSRS().getSRS(), opParam.getCropAreaGeometry(),
                                        opParam.getDimensionSize(), toLayerNumbers(bandParam), 
                                        opParam.getElevationParam(), opParam.getResampleParam(),
                                        opParam.getStorageParam(), outBlob, outGeom, OUT_WIN, 
                                        opParam.getBgValues());
        }
        else if (opName.equalsIgnoreCase("affineTransform"))
        {
            new SdoGeorPKG(m_conn).affineTransform(sdoGeor, 
                                                   opParam.getTranslation(), 
                                                   opParam.getScales(), opParam.getRotatePt(), opParam.getRotateAngle(), 
                                                   opParam.getShear(), opParam.getReflection(),
                                                   opParam.getStorageParam(),  outBlob, outGeom, 
                                                   OUT_WIN, opParam.getBgValues());
        }
        else if (opName.equalsIgnoreCase("filter"))
        {
            SdoGeorIpPKG sgp = new SdoGeorIpPKG(m_conn);
            
            // The geometry form takes 1-based layer numbers, the window form the 0-based band
            // list; either way the output window comes back as doubles in cropP.
            if (opParam.getCropAreaGeometry()!=null) 
            sgp.filter(sdoGeor, pLevel, opParam.getCropAreaGeometry(), toLayerNumbers(bandParam),
                       opParam.getFilterParam(), opParam.getFilterKernel(), opParam.getStorageParam(),
                       outBlob, outGeom, cropP);
            else                
            sgp.filter(sdoGeor, pLevel, cropArea, bandParam,
                           opParam.getFilterParam(), opParam.getFilterKernel(), opParam.getStorageParam(),
                           outBlob, outGeom, cropP);
            
            // The returned window is truncated to whole cells and copied into OUT_WIN.
            for (int i = 0; i < 4; i++)
               OUT_WIN[i] = (int)cropP[i];
        }
        else if (opName.equalsIgnoreCase("normalize"))
        {
           SdoGeorIpPKG sgp = new SdoGeorIpPKG(m_conn);
           if (opParam.getCropAreaGeometry()!=null) 
              sgp.normalize(sdoGeor, pLevel, opParam.getCropAreaGeometry(), 
                      toLayerNumbers(bandParam), opParam.getMeans(), opParam.getStds(), opParam.getStorageParam(),
                      outBlob, outGeom, cropP);
           else                
           sgp.normalize(sdoGeor, pLevel, cropArea, 
                   bandParam, opParam.getMeans(), opParam.getStds(), opParam.getStorageParam(),
                   outBlob, outGeom, cropP);
           
        for (int i = 0; i < 4; i++)
           OUT_WIN[i] = (int)cropP[i];
        }                
        else if (opName.equalsIgnoreCase("equalize"))
        {
            SdoGeorIpPKG sgp = new SdoGeorIpPKG(m_conn);
            if (opParam.getCropAreaGeometry()!=null) 
                sgp.equalize(sdoGeor, pLevel, opParam.getCropAreaGeometry(), 
                        toLayerNumbers(bandParam), opParam.getStorageParam(),
                        outBlob, outGeom, cropP);
             else                 
                sgp.equalize(sdoGeor, pLevel, cropArea, 
                      bandParam, opParam.getStorageParam(),
                      outBlob, outGeom, cropP);
             
            for (int i = 0; i < 4; i++)
               OUT_WIN[i] = (int)cropP[i];
        }
        else if (opName.equalsIgnoreCase("piecewiseStretch"))
        {
           SdoGeorIpPKG sgp = new SdoGeorIpPKG(m_conn);
           if (opParam.getCropAreaGeometry()!=null) 
              sgp.piecewiseStretch(sdoGeor, pLevel, opParam.getCropAreaGeometry(), 
                                   toLayerNumbers(bandParam), 
                                   opParam.getInValues(),opParam.getOutValues(), opParam.getStorageParam(),
                                   outBlob, outGeom, cropP);
           else                
              sgp.piecewiseStretch(sdoGeor, pLevel, cropArea, 
                                   bandParam, opParam.getInValues(),opParam.getOutValues(),
                                   opParam.getStorageParam(),
                                   outBlob, outGeom, cropP);
            
           for (int i = 0; i < 4; i++)
              OUT_WIN[i] = (int)cropP[i];
        }
        else if (opName.equalsIgnoreCase("stretch"))
        {
           SdoGeorIpPKG sgp = new SdoGeorIpPKG(m_conn);
           if (opParam.getCropAreaGeometry()!=null) 
              sgp.stretch(sdoGeor, pLevel, opParam.getCropAreaGeometry(), 
                          toLayerNumbers(bandParam), 
                          opParam.getMinValues(),opParam.getMaxValues(), opParam.getStorageParam(),
                          outBlob, outGeom, cropP);
           else                
              sgp.stretch(sdoGeor, pLevel, cropArea, 
                          bandParam, opParam.getMinValues(),opParam.getMaxValues(),
                          opParam.getStorageParam(),
                          outBlob, outGeom, cropP);
            
           for (int i = 0; i < 4; i++)
              OUT_WIN[i] = (int)cropP[i];
        }
        else if (opName.equalsIgnoreCase("getBitmapMaskSubset"))
        {
            JRaster raster = m_geor.getRasterObject();
               // The window may be absent (whole raster), a pixel window array or a geometry; any
               // other type leaves outBlob null.
               if ((opParam.getWindow() == null) || (opParam.getWindow() instanceof long[]))
               {
                   long[] window = (long[])opParam.getWindow();
                   if (window == null)
                      window = getDefaultWindow(m_geor);

                  outBlob[0] = raster.getBitmapMaskSubsetBlobJS(opParam.getPyramidLevel(), window[0], window[1], window[2], 
                                                                window[3],opParam.getLayerNumber(),
                                                                OUT_WIN,opParam.getStorageParam());
               }
               else 
                if (opParam.getWindow() instanceof JGeometry)
                  outBlob[0] = raster.getBitmapMaskSubsetBlobJS(opParam.getPyramidLevel(), (JGeometry)opParam.getWindow(),
                                                          opParam.getLayerNumber(), OUT_WIN, opParam.getStorageParam());

            // A null result with a recorded error rethrows that error instead of returning an
            // empty blob.
            if ((outBlob[0] == null) && (raster.getLastException() != null))
                throw raster.getLastException();
            // A bitmap mask is a single 1-bit band, so the depth and band list describing the
            // result are replaced.
            cellDepth="1BIT";
            bandParam = "0";
        }
        else if (opName.equalsIgnoreCase("getRasterData"))
        {
            // function to support "getRasterData" operation
           RasterDataBuilder rdb = new RasterDataBuilder(m_geor);
           // Only the pyramid level, storage parameter and background values are used; window and
           // bands take the builder's defaults.
           rdb.pyramidLevel(opParam.getPyramidLevel()).storageParameter(opParam.getStorageParam()).bgValues(opParam.getBgValues());
           
           rasterData=rdb.build();
        }
        else if (opName.equalsIgnoreCase("getRasterSubset"))
        {
            // function to support "getRasterSubset" operation
           
           RasterDataBuilder rdb = new RasterDataBuilder(m_geor);
           // bands() then layers(), so a layer list replaces a band list; the window may be a
           // pixel array or a geometry.
           rdb.pyramidLevel(opParam.getPyramidLevel()).bands(opParam.getBandNumbers()).layers(opParam.getLayerNumbers()).cropArea(opParam.getWindow()).storageParameter(opParam.getStorageParam()).bgValues(opParam.getBgValues());           
           rasterData=rdb.build();
        }
        // raster analysis operations
        else if (opName.equalsIgnoreCase("classify"))
        {
           SdoGeorRaPKG srp = new SdoGeorRaPKG(m_conn);
           
           // The geometry form is used only when no pixel window is given and a geometry is.
           if ((opParam.getCropAreaNumberArray()==null) && (opParam.getCropAreaGeometry()!=null))
           srp.classify(sdoGeor, opParam.getCropAreaGeometry(), opParam.getExpression(), opParam.getRangeArray(), 
                              opParam.getValueArray(), opParam.getStorageParam(), 
                              outBlob, outGeom, OUT_WIN, opParam.getNodata(), opParam.getNodataValue(), 
                              opParam.getPolygonClip());
           else           
           srp.classify(sdoGeor, opParam.getCropAreaNumberArray(), opParam.getExpression(), opParam.getRangeArray(), 
                        opParam.getValueArray(), opParam.getStorageParam(), 
                        outBlob, outGeom, OUT_WIN, opParam.getNodata(), opParam.getNodataValue());
           // The classified result has one band, so the band list becomes "0".
           bandParam="0";
        }
        else if (opName.equalsIgnoreCase("diff"))
        {
           SdoGeorRaPKG srp = new SdoGeorRaPKG(m_conn);
           
           if ((opParam.getCropAreaNumberArray()==null) && (opParam.getCropAreaGeometry()!=null))
           srp.diff(sdoGeor, opParam.getGeor1(), opParam.getCropAreaGeometry(), opParam.getStorageParam(), 
                    outBlob, outGeom, OUT_WIN, opParam.getNodata(), opParam.getNodataValue(), opParam.getPolygonClip());
           else
           srp.diff(sdoGeor, opParam.getGeor1(), opParam.getCropAreaNumberArray(), opParam.getStorageParam(), 
                    outBlob, outGeom, OUT_WIN, opParam.getNodata(), opParam.getNodataValue());
        }
        else if (opName.equalsIgnoreCase("findCells"))
        {
           SdoGeorRaPKG srp = new SdoGeorRaPKG(m_conn);
           
           if ((opParam.getCropAreaNumberArray()==null) && (opParam.getCropAreaGeometry()!=null))
           srp.findCells(sdoGeor, opParam.getCropAreaGeometry(), opParam.getCondition(),
                         opParam.getStorageParam(), outBlob, outGeom, OUT_WIN, 
                         opParam.getBgValues(),opParam.getNodata(),opParam.getPolygonClip());
           else
           srp.findCells(sdoGeor, opParam.getCropAreaNumberArray(), opParam.getCondition(),
                         opParam.getStorageParam(), outBlob, outGeom, OUT_WIN, 
                         opParam.getBgValues(),opParam.getNodata());
        }
        else if (opName.equalsIgnoreCase("over"))
        {
           SdoGeorRaPKG srp = new SdoGeorRaPKG(m_conn);
           
           if ((opParam.getCropAreaNumberArray()==null) && (opParam.getCropAreaGeometry()!=null))
           srp.over(sdoGeor, opParam.getGeor1(), opParam.getCropAreaGeometry(), 
                    opParam.getStorageParam(), outBlob, outGeom, OUT_WIN, opParam.getNodata(),
                    opParam.getNodataValue(), opParam.getPolygonClip());
           else
           srp.over(sdoGeor, opParam.getGeor1(), opParam.getCropAreaNumberArray(), 
                    opParam.getStorageParam(), outBlob, outGeom, OUT_WIN, opParam.getNodata(),
                    opParam.getNodataValue());
        }
        else if (opName.equalsIgnoreCase("rasterMathOp"))
        {
           SdoGeorRaPKG srp = new SdoGeorRaPKG(m_conn);
           
           if ((opParam.getCropAreaNumberArray()==null) && (opParam.getCropAreaGeometry()!=null))
           srp.rasterMathOp(sdoGeor, opParam.getCropAreaGeometry(), opParam.getOperation(),
                            opParam.getStorageParam(), outBlob, outGeom, OUT_WIN, opParam.getNodata(), 
                            opParam.getNodataValue(),opParam.getPolygonClip());
           else
           {
           srp.rasterMathOp(sdoGeor, opParam.getCropAreaNumberArray(), opParam.getOperation(),
                            opParam.getStorageParam(), outBlob, outGeom, OUT_WIN, opParam.getNodata(), 
                            opParam.getNodataValue());
           }
            int numberOfOperations=opParam.getOperation().length;
            // Each math operation yields one output band: three operations give "0-2" and one
            // gives "0".
            bandParam = "0"+ ((numberOfOperations > 1) ? ("-"+(numberOfOperations - 1)) : "");
        }
        else
            throw new GeoRasterException("Non-supported operation: " + opName);
      
        String interleaving= m_geor.getMetadataObject().getRasterInfo().getInterleaving();

      // Whitespace-separated tokens whose names match case-insensitively override the cell depth
      // and interleaving of the result, e.g. "celldepth=8BIT_U interleaving=BIP" gives 8BIT_U and
      // BIP with the value's case kept.
      if (opParam.getStorageParam() != null)
      {
         String[] params = opParam.getStorageParam().split("\\s");
         for (int i = 0; i < params.length; i++)
         {
            if (params[i].toLowerCase().startsWith("celldepth="))
               cellDepth = params[i].substring("celldepth=".length());
            
            if (params[i].toLowerCase().startsWith("interleaving="))
               interleaving = params[i].substring("interleaving=".length());
         }
      }
        
        // The builder-based operations have already produced rasterData; the rest build it from
        // the out parameters.
        if (rasterData==null)
            rasterData = new RasterData(outBlob[0], OUT_WIN, bandParam, cellDepth, interleaving);

        }

        if (_debug)
        {
            long[] outWin = rasterData.getOutWin();
            System.out.println("Outwin: " + outWin[0] + "," + outWin[1] + "," + outWin[2] + "," + outWin[3]);

        }

        // link the mask layer
        GetDataParam.RenderOps.Mask[] maskLinks = gdp.getRenderOps().getMask();
        // Masks need a non-empty output window; an all-zero window is answered with an error
        // naming the layer without a bitmap mask, or a generic one when the layer has it.
        if ((maskLinks != null) && (maskLinks.length > 0))
        {
            long[] outWin = rasterData.getOutWin();
            // check if outWin is empty and whether we have a bitmap mask
            if ((outWin[0] == 0) && (outWin[1] == 0) && (outWin[2] == 0) && (outWin[3] == 0))
            {
                IllegalArgumentException excep = null;
                SubLayerInfo sli = m_geor.getMetadataObject().getLayerInfo().getObjectLayer();

                // the outWin can be set if we have bitmap mask.
                if ((opParam.getLayerNumber() == 0))
                {
                    // we asked for bitmap mask in parameter
                    if ((sli == null) || (sli.hasBitmapMask() == null) || (!sli.hasBitmapMask().booleanValue()))
                        excep = new IllegalArgumentException("Object Layer does not have bitmap mask");
                }
                else
                {
                    int layerNumber = opParam.getLayerNumber();
                    sli = m_geor.getMetadataObject().getLayerInfo().getSubLayer(layerNumber);

                    if ((sli == null) || (sli.hasBitmapMask() == null) || (!sli.hasBitmapMask().booleanValue()))
                        excep = new IllegalArgumentException("Layer " + layerNumber + " does not have bitmap mask");
                }

                // if we do not have any mask, then throw proper exception.
                if (excep == null)
                    excep = new IllegalArgumentException("outputWindow can't be defined");
                throw excep;
            }
            RenderedImage ri = null;
            Vector layerNumbers = new Vector(maskLinks.length);

            for (int i = 0; i < maskLinks.length; i++)
                layerNumbers.add(maskLinks[i].getLayerNo());

            // Get bitmask ( can be a result of conjuction ( list of layers ) )
            try
            {
            	// Every listed mask layer feeds one mask image, but the zero and one mappings come
            	// from the first mask entry only. A failure is printed and leaves the mask null,
            	// so the image is then drawn without it.
            	ri = new GeoRasterImage(this.m_geor).getMaskImage(opParam.getPyramidLevel(), 
            			  outWin[0], outWin[1], outWin[2], outWin[3], layerNumbers, maskLinks[0].getZeroMapping(), 
                                maskLinks[0].getOneMapping(), "NONE", new long[4]);
			} catch (Exception e)
            {
            	e.printStackTrace();
			}
            rasterData.setMask(ri);
        }
        // The raster is attached so getOutArea can convert the window to model coordinates.
        rasterData.setGeoRaster(m_geor);

        // Only the package calls fill outGeom; for builder results this stays null and getOutArea
        // derives the area.
        rasterData.setOutputArea(outGeom[0]);
        
        // blob was null, throw exception with ora error message used. 
        if ((rasterData.blob==null) && (rasterData.getBlobNullExplanation()!=null)){
           Exception e = rasterData.getBlobNullExplanation();
           String errorMsg;
           if (e instanceof SQLException){
              errorMsg = e.getMessage();
              errorMsg = errorMsg.substring(errorMsg.indexOf(":")+1, errorMsg.indexOf("\n"));
              
           }else{
              errorMsg = e.getMessage();
           }
           throw new GeoRasterException(errorMsg,e);
        }
            
        return rasterData;
    }
   
   /**
    * Get the metadata for the GeoRaster having the specified key
    * 
    * @param include
    *           comma separated list of metadata attributes to return, e.g.
    *           "objectInfo,rasterInfo,layerInfo" could delimited by coma or space
    *           objectInfo, rasterInfo, spatialReferenceInfo, temporalReferenceInfo,
    *           bandReferenceInfo, layerInfo, sourceInfo
    * @param isJSON
    *           determines whether to return JSON (true) or XML (false)
    * @return the metadata as a string. It can then be returned to the client as text/xml or
    *           application/json
    * @throws GeoRasterException
    */
   public String getMetadata(String include, boolean isJSON) throws GeoRasterException
   {
      // Builds a bit mask with one bit per named section, found by substring match:
      // "objectInfo,layerInfo" gives 1+32=33. Empty or null selects all, 127; text naming no
      // section gives 0.
      int elements = 0;
      // if element is null then all
      if ((include == null) || (include.length() == 0))
         elements = 127;
      else
      {
         if (include.contains("objectInfo"))
            elements += 1;
         if (include.contains("rasterInfo"))
            elements += 2;
         if (include.contains("spatialReferenceInfo"))
            elements += 4;
         if (include.contains("temporalReferenceInfo"))
            elements += 8;
         if (include.contains("bandReferenceInfo"))
           elements += 16;
         if (include.contains("layerInfo"))
            elements += 32;
         if (include.contains("sourceInfo"))
            elements += 64;
      }

     if (isJSON)
     {
        try{
          return m_geor.getMetadataObject().getJSONString(elements);            
        }
        catch (GeoRasterException e) //metadata not present
        {
           // A raster without metadata gives an empty JSON object rather than an error.
           return "{}";  
        }
     }
      else
      {
         // The XML form always returns the full metadata; include is not used.
         return m_geor.getMetadataObject().getXMLString();
      }
   }

   /**
    * Write the cell values selected by the JSON parameter
    * 
    * @param param
    *           JSON with the cell value parameters, or null
    * @param writer
    *           Output writer
    */
   public void getCellValues(String param, Writer writer) throws GeoRasterException, Exception
   {
      // A null parameter passes a null reader, which getCellValues(Reader) rejects with a message
      // about the required fields.
      StringReader sr = null;
      if (param != null)
         sr = new StringReader(param);

      getCellValues(sr, writer);
   }

   /**
    * Write the cell values selected by the JSON parameter
    * 
    * @param param
    *           Reader with the JSON parameter, or null
    * @param writer
    *           Output writer
    */
   public void getCellValues(Reader param, Writer writer) throws GeoRasterException, Exception
   {
      BigDecimal[] cellValues = getCellValues(param);
      // Both resources are the same generator, since useDefaultPrettyPrinter configures it in
      // place and returns it.
      try (JsonGenerator generator = new ObjectMapper().createGenerator(writer);
           JsonGenerator jsonGenerator = generator.useDefaultPrettyPrinter())
      {
         jsonGenerator.writeStartObject();
         if (_debug)
         {
            if (cellValues == null)
               System.out.println("No cell values returned");
            else
               System.out.println("Returning " + cellValues.length + " values");
         }
         // A null result is written as "Cell Values": null rather than an empty array.
         if (cellValues == null)
            jsonGenerator.writeNullField("Cell Values");
         else
         {
            jsonGenerator.writeArrayFieldStart("Cell Values");
            for (int i = 0; i < cellValues.length; i++)
               jsonGenerator.writeNumber(cellValues[i]);
            jsonGenerator.writeEndArray();
         }
         jsonGenerator.writeEndObject();
      }
   }

   /**
    * Write the cell values of the GeoRaster identified by raster data table and raster id
    * 
    * @param conn
    *           Oracle DB connection
    * @param jsonGenerator
    *           json generator
    * @param url
    *           request url, ending with "/cellValues"
    * @param rdt
    *           Raster Data Table
    * @param rid
    *           raster id
    * @param ptGeom
    *           point geometry as JSON, or null
    * @param rowNumbers
    *           comma separated row numbers, or null
    * @param colNumbers
    *           comma separated column numbers, or null
    * @param pyramidLevel
    *           pyramid level
    * @param bandNumber
    *           band number
    */
   public static void getCellValues(Connection conn, JsonGenerator jsonGenerator, String url, String rdt, int rid,
         String ptGeom, String rowNumbers, String colNumbers, int pyramidLevel, int bandNumber)
      throws GeoRasterException, Exception
   {
      // Row and column lists come as comma-separated integers, spaces allowed, so "3, 5" gives
      // [3,5]; a non-integer throws NumberFormatException. The raster is addressed by its data
      // table and id alone, without a table or column.
      CvParam cvParam = new CvParam();
      if (ptGeom != null)
         cvParam.setPtGeom(JSONUtil.getJGeometry(ptGeom));
      if (rowNumbers != null)
         cvParam.setRowNumbers(Stream.of(rowNumbers.split(",")).map(String::trim).mapToInt(Integer::parseInt).toArray());
      if (colNumbers != null)
         cvParam.setColNumbers(Stream.of(colNumbers.split(",")).map(String::trim).mapToInt(Integer::parseInt).toArray());
      cvParam.setPyramidLevel(pyramidLevel);
      cvParam.setBandNumber(bandNumber);

      BigDecimal[] cellValues = getCellValues(conn, cvParam, new SdoGeoRaster(rdt, new NUMBER(rid)));

      jsonGenerator.writeStartObject();
      jsonGenerator.writeArrayFieldStart("cellValues");
      for (int i = 0; i < cellValues.length; i++)
         jsonGenerator.writeNumber(cellValues[i]);
      jsonGenerator.writeEndArray();
      jsonGenerator.writeArrayFieldStart("links");
      // The self link is the URL up to "/cellValues", which the URL must contain.
      JSONUtil.writeLink(jsonGenerator, "self", url.substring(0, url.indexOf("/cellValues")));
      jsonGenerator.writeEndArray();
      jsonGenerator.writeEndObject();
   }

   /**
    * Write the cell values selected by the parameter object
    * 
    * @param cvParam
    *           cell value parameters
    * @param writer
    *           Output writer
    */
   public void getCellValues(CvParam cvParam, Writer writer) throws GeoRasterException, Exception
   {
      BigDecimal[] cellValues = getCellValues(m_conn, cvParam, new SdoGeoRaster(m_geor));
      JsonGenerator jsonGenerator = new ObjectMapper().createGenerator(writer);
      // The pretty printer is set on this generator in place, so the returned value is not needed.
      jsonGenerator.useDefaultPrettyPrinter();
      jsonGenerator.writeStartObject();
      if (_debug)
      {
         if (cellValues == null)
            System.out.println("No cell values returned");
         else
            System.out.println("Returning " + cellValues.length + " values");
      }
      if (cellValues == null)
         jsonGenerator.writeNullField("Cell Values");
      else
      {
         jsonGenerator.writeArrayFieldStart("Cell Values");
         for (int i = 0; i < cellValues.length; i++)
            jsonGenerator.writeNumber(cellValues[i]);
         jsonGenerator.writeEndArray();
      }
      jsonGenerator.writeEndObject();
      jsonGenerator.close();
   }

   /**
    * A null reader is rejected before any parsing; otherwise the JSON becomes a CvParam and is run
    * against this object's raster.
    */
   private BigDecimal[] getCellValues(Reader param) throws Exception
   {
      if (param == null)
         throw new GeoRasterException("Need to provide either rowNumbers and colNumbers, or ptGeom in the param");

      CvParam cvParam;
      try (JsonParser jp = new JsonParser(param))
      {
         cvParam = CvParam.fomJSON(jp);
      }
      return getCellValues(m_conn, cvParam, new SdoGeoRaster(m_geor));
   }

   private static BigDecimal[] getCellValues(Connection conn, CvParam cvParam, SdoGeoRaster sdoGeor) throws Exception
   {
      int pyramidLevel = cvParam.getPyramidLevel();
      int[] rowNumbers = cvParam.getRowNumbers();
      int[] colNumbers = cvParam.getColNumbers();
      JGeometry ptGeom = cvParam.getPtGeom();
      int bandNumber = cvParam.getBandNumber();
      SdoGeorPKG sgp = new SdoGeorPKG(conn);

      BigDecimal[] cellValues;
      // Row and column lists win over a point geometry when both are given. The row and column
      // form takes the 0-based band number as is, while the point form takes a layer number, so
      // band 0 becomes layer 1.
      if ((rowNumbers != null) && (colNumbers != null))
         cellValues = sgp.getCellValues(sdoGeor, pyramidLevel, rowNumbers, colNumbers, bandNumber);
      else if (ptGeom != null)
         // the point geometry variant takes a layer number
         cellValues = sgp.getCellValues(sdoGeor, pyramidLevel, ptGeom, bandNumber + 1);
      else
         throw new SdoGeorRS.GeorRestException(HttpURLConnection.HTTP_BAD_REQUEST,
                                               "Need to provide either rowNumbers and colNumbers, or ptGeom");
      return cellValues;
   }

   /**
    * Call functions in JAI and writes the resulting image to the passed OutputStream
    * using the specified format
    * 
    * @param format
    *           Format (e.g. GIF, PNG, JPG, BMP)
    * @param isThumbnail
    *           Determines whether or not to return a thumbnail
    * @param param
    *           JSON with the parameter for the operation
    * @param output
    *           Output stream
    * @throws GeoRasterException
    * @throws Exception
    */
   public void getRasterImage(Format format, boolean isThumbnail, String param, OutputStream output)
      throws GeoRasterException, Exception
   {
      // An empty string counts as no parameter, so defaults are used.
      StringReader sr = null;
      if ((param != null) && (!param.isEmpty()))
         sr = new StringReader(param);

      getRasterImage(format, isThumbnail, sr, output);

   }

   /**
    * Constant names are passed to ImageIO as format names, so each needs an ImageIO writer of that
    * name or writing reports "Failed to render image".
    */
   public enum Format
   {
      DEFAULT, PNG, JPEG, BMP, GIF
   }

   /**
    * Call functions in JAI and writes the resulting image to the passed OutputStream
    * using the specified format
    * 
    * @param format 
    *             Format
    * @param isThumbnail
    *           Determines whether or not to return a thumbnail
    * @param param
    *           Reader with JSON or null for defaults
    *           
    * @param output
    *           Output stream
    * @throws GeoRasterException
    * @throws Exception
    */
   public void getRasterImage(Format format, boolean isThumbnail, Reader param, OutputStream output)
      throws GeoRasterException, Exception
   {
      // Flow: parse parameters, adjust them for thumbnails and low bit depths, retrieve the data,
      // build a RasterImage, choose colormap or image processing per band count, depth and format,
      // composite any mask, then write with ImageIO.
      if (format == null)
         throw new GeoRasterException("Output image format not specified!");

      if (_debug)
      {
         System.out.println("Format: " + format);
         System.out.println("thumbnail: " + (isThumbnail == true ? "true" : "false"));
         System.out.println("Param: " + param);
      }
      GetDataParam gdp = parseParam(param);
      GetDataParam.RasterOps rasterOps = gdp.getRasterOps();
      GetDataParam.RenderOps renderOps = gdp.getRenderOps();
      RasterInfo ri = m_geor.getMetadataObject().getRasterInfo();

      String cellDepth = ri.getCellDepth();

      /////////////////////////////////////////////////////////
      // if thumbnail then scale the raster so that its larger side is 99 cells
      /////////////////////////////////////////////////////////
      if (isThumbnail)
      {

         // get the raster width and height
         long height = ri.getDimensionSize(0);
         // Dimension 0 is taken as height and dimension 1 as width, matching the window order used
         // by getDefaultWindow.
         long width = ri.getDimensionSize(1);

         double scaleValue = 0;
         double scale[] = new double[2];

         // scale the larger side to 99
         if (height > width)
            scaleValue = 99.0 / height;
         else
            scaleValue = 99.0 / width;

         scale[0] = scaleValue;
         scale[1] = scaleValue;

         // A thumbnail always runs as an affine scale, replacing any operation the request named.
         rasterOps.setOpName("affineTransform");
         rasterOps.getOpParam().setScales(scale);

         
         if (_debug)
            System.out.println("height is " + height + "  width is " + width + "  scale = " + scaleValue);

         String cellDepthParamString = null;
         // Depths below 8 bits are retrieved as 8BIT_U; for all other depths the storage parameter
         // is set to null, replacing one from the request.
         switch (cellDepth)
         {
            case "1BIT":
            case "2BIT":
            case "4BIT":
         
               cellDepth="8BIT_U";
                  cellDepthParamString = "cellDepth=8BIT_U";
               break;
            default:
               break;
         }
            rasterOps.getOpParam().setStorageParam(cellDepthParamString);
      }

      /////////////////////////////////////////////////////////
      // Rasters with less than 8 bits per cell are retrieved
      // as 8-bit unsigned unless a storage parameter is given
      /////////////////////////////////////////////////////////
      int cellDepthBits = ri.getCellDepthBits();

      // Uses the stored depth's bits, not the promoted cellDepth, so sub-byte rasters get 8BIT_U
      // here unless a storage parameter was set.
      if ((cellDepthBits < 8) && 
           rasterOps.getOpParam().getStorageParam() == null)
              rasterOps.getOpParam().setStorageParam("cellDepth=8BIT_U");

      // call get raster data in this class
      RasterData rasterData = getRasterData(gdp);
      RasterImage rasterImage = rasterData.getRasterImage();

      ////////////////////////////////
      // set any colormap, grayscale 
      ////////////////////////////////

      //////////////////////////////////////////////////////////////////
      // Load the Colormap only for single band input
      //////////////////////////////////////////////////////////////////
      if (rasterData.getNumberOfBands() == 1)
      {
         // Band indices are 0-based and layer numbers 1-based, so band 0 reads layer 1's colormap
         // and grayscale.
         GeorColormap colormap = getColormap(rasterData.getBandIndices()[0] + 1);
         rasterImage.setColormap(colormap);

         GeorGrayscale grayscale = getGrayscale(rasterData.getBandIndices()[0] + 1);
         if (grayscale != null)
            rasterImage.setGrayscale(grayscale);
      }

      /////////////////////////////////////////
      // Perform requested IP or histogram EQ
      /////////////////////////////////////////
      if (renderOps.getColorMap() == null && renderOps.getGrayScale() == null)
      {
         // Do any required normalization
         if ((cellDepthBits < 8) && (renderOps.getIPType() == 0))
            renderOps.setIpMethod("normalize");
         // Without a client colormap or grayscale, sub-byte data is normalized and signed 8-bit
         // data is stretched, unless an image processing method was already chosen.
         if ("8BIT_S".equals(cellDepth) && (renderOps.getIPType() == 0))
            renderOps.setIpMethod("stretch");
      }

      // Do any required normalization and full range stretches at 16,32,64 bits
      switch (format)
      {
         case BMP:
         case JPEG:
            // BMP and JPEG get normalization for 16 bits and above.
            if ((cellDepthBits >= 16) && (renderOps.getIPType() == 0))
            {
               renderOps.setIpMethod("normalize");
            }
            break;
         case GIF:
            // full range for GIF
         case PNG:
            // full range except for 16BIT_S
            if ((format == Format.GIF && rasterData.getNumberOfBands() == 1 && rasterData.getCellDepth().equals("32BIT_S")) || ((cellDepthBits < 32) && !"16BIT_S".equals(cellDepth)))
            {
               break;
            }
            
            if (renderOps.getIPType() == 0)
               renderOps.setIpMethod("normalize");
            break;
         default:
            break;

      }

      //////////////////////////////////
      // Apply the colormap
      //////////////////////////////////

      if (renderOps.getIPType() != 0)
      {
         // Image processing uses statistics from the band metadata; otherwise a client colormap or
         // grayscale replaces the defaults set earlier.
         rasterImage.setImageProcessing(renderOps.getIPType());
         addStatistics(rasterImage, rasterData.getBandIndices(), m_geor);
      } else
      {
         if  (renderOps.getColorMap() != null)
            rasterImage.setColormap(renderOps.getColorMap());
         else if (  renderOps.getGrayScale() != null )
            rasterImage.setGrayscale(renderOps.getGrayScale());
      }

      //////////////////////////////////////
      // Set any nodata mappings
      //////////////////////////////////////
      if (renderOps.getNodataMapping() != null)
      {
         Vector nodataMapping = new Vector();
         Collections.addAll(nodataMapping, renderOps.getNodataMapping());
         rasterImage.setNodataMappings(nodataMapping);
      }

      // JPEG cannot hold alpha, so data with alpha or transparent nodata is refused with 400.
      if (format == Format.JPEG && (rasterImage.hasAlphaFromData() || rasterImage.hasNodataTransparent()))
         throw new SdoGeorRS.GeorRestException(HttpURLConnection.HTTP_BAD_REQUEST,"Cannot generate JPEG image with alpha band. Use other formats.");

      //////////////////////////////////////////
      // Render the image and send to client
      //////////////////////////////////////////
      RenderedImage ri2 = rasterImage.getRenderedImage(false);

      if (ri2 == null)
         throw new GeoRasterException("Failed to retrieve the image data");

      RenderedImage mask = rasterData.getMask();
      if (mask != null)
      {
         // The composite uses the image as both sources and the mask as both alphas, not
         // premultiplied, with alpha as the last band of the result.
         ParameterBlock pb = new ParameterBlock();
         pb.addSource(ri2);
         pb.addSource(ri2);
         pb.add(mask);
         pb.add(mask);
         pb.add(Boolean.FALSE);
         pb.add(CompositeDescriptor.DESTINATION_ALPHA_LAST);
         ri2 = JAI.create("composite", pb, null);
      }

      // write the image
      if (ri2 != null)
      {
         // ImageIO.write returns false when no writer exists for the format name.
         if (!ImageIO.write(ri2, format.name(), output)) 
            throw new GeoRasterException("Failed to render image");            
      } else
         throw new GeoRasterException("Failed to retrieve the image data");
   }

   /**
    * Get a parameter object based on the info in the reader (if non-null), if defaults are needed
    * initializes with defaults.
    * 
    * @param reader
    * @return
    * @throws SdoGeorRS.GeorRestException
    */
   GetDataParam parseParam(Reader reader) throws SdoGeorRS.GeorRestException, JsonParser.JsonParsingException
   {
      // Without a reader the default parameters are used.
      if (reader == null)
         return new GetDataParam();
      else
      {
         JsonParser jp = new JsonParser(reader);
         GetDataParam dp=GetDataParam.fomJSON(jp);
         return dp;
      }
   }

   /**
    * One value per sublayer, in the order the metadata lists them.
    */
   private double[] getMeans()
   {
      List sliL = m_geor.getMetadataObject().getLayerInfo().getSubLayers();
      double[] means = new double[sliL.size()];
      for (int i = 0; i < means.length; i++)
         means[i] = ((SubLayerInfo)sliL.get(i)).getMean();
      return means;
   }

   private double[] getStds()
   {
      List sliL = m_geor.getMetadataObject().getLayerInfo().getSubLayers();
      double[] std = new double[sliL.size()];
      for (int i = 0; i < std.length; i++)
         std[i] = ((SubLayerInfo)sliL.get(i)).getSTD();
      return std;
   }

   /**
    * Convert the list of band numbers to layer numbers: increase by 1 all numbers
    * in the string.
    */
   private static String toLayerNumbers(String bands)
   {
      // Adds 1 to every number and copies the delimiters between them, so "0,2-3" becomes "1,3-4";
      // tokens that are not integers are copied unchanged.
      if (bands == null)
         return null;
        
      StringBuilder sb = new StringBuilder();
      StringTokenizer st = new StringTokenizer(bands, " ,-");
      int lastIndex = 0, tokenIndex, extra = 0;

      while (st.hasMoreTokens()){
         String token = st.nextToken(); // holds a number
         // Searching from lastIndex finds this token after the previous one, keeping the
         // delimiters in their places.
         tokenIndex = bands.indexOf(token, lastIndex);
         if (tokenIndex > lastIndex){ // copy the delimiters
            String delimiters = bands.substring(lastIndex, tokenIndex);
            sb.append(delimiters);
            lastIndex = tokenIndex;
         }

         try
         {
            sb.append(Integer.parseInt(token)+1);            
         }catch (Exception e)
         {
            sb.append(token);            
         }
         lastIndex += token.length();
      }

      return sb.toString();      
   }

   /**
    * Convert the list of layer numbers to band numbers: decrease by 1 all numbers
    * in the string.
    */
   private static String toBandNumbers(String layers)
   {
      // Subtracts 1 from every number and keeps the delimiters, so "1,3-4" becomes "0,2-3".
      if (layers == null)
         return null;
        
      StringBuilder sb = new StringBuilder();
      StringTokenizer st = new StringTokenizer(layers, " ,-");
      int lastIndex = 0, tokenIndex, extra = 0;

      while (st.hasMoreTokens()){
         String token = st.nextToken(); // holds a number
         tokenIndex = layers.indexOf(token, lastIndex);
         if (tokenIndex > lastIndex){ // copy the delimiters
            String delimiters = layers.substring(lastIndex, tokenIndex);
            sb.append(delimiters);
            lastIndex = tokenIndex;
         }

         try
         {
            sb.append(Integer.parseInt(token)-1);            
         }catch (Exception e)
         {
            sb.append(token);            
         }
         lastIndex += token.length();
      }

      return sb.toString();      
   }

   /**
    * Inclusive last indices: a raster of 512 by 256 cells gives {0, 0, 511, 255}.
    */
   private static long[] getDefaultWindow(JGeoRaster geor)
   {
      long[] cropWin = new long[4];
      cropWin[0] = 0;
      cropWin[1] = 0;
      cropWin[2] = geor.getMetadataObject().getRasterInfo().getDimensionSize(0) - 1;
      cropWin[3] = geor.getMetadataObject().getRasterInfo().getDimensionSize(1) - 1;
      return cropWin;
   }

   /**
    * Add statistics for the image from its based on the band statistics rather
    * than from the data.
    * 
    * @param rasterImage
    * @param bands
    * @param geor
    */
   static void addStatistics(RasterImage rasterImage, long[] bands, JGeoRaster geor)
   {
      // Band indices are 0-based; with fewer than three bands only red statistics are set,
      // otherwise the first three bands feed red, green and blue.
      LayerInfo layerInfo = geor.getMetadataObject().getLayerInfo();
      SubLayerInfo sli = layerInfo.getSubLayer(bands[0] + 1);
      String cellDepth = geor.getMetadataObject().getRasterInfo().getCellDepth();
      addLayerStatistics(rasterImage, cellDepth, "red", sli);
      if (bands.length >= 3)
      {
         sli = layerInfo.getSubLayer(bands[1] + 1);
         addLayerStatistics(rasterImage, cellDepth, "green", sli);
         sli = layerInfo.getSubLayer(bands[2] + 1);
         addLayerStatistics(rasterImage, cellDepth, "blue", sli);
      }
   }

   /**
    * Add the statistics for a layer
    * 
    * @param rasterImage
    * @param cellDepth
    * @param bandName
    * @param sliLayer
    */
   static void addLayerStatistics(RasterImage rasterImage, String cellDepth, String bandName, SubLayerInfo sliLayer)
   {
      // Get Min and max 
      double min = 0, max = 0;
      double std = 0, mean = 0;
      // Metadata min and max are used only when both exist; otherwise the range comes from the
      // cell depth, e.g. 16BIT_S gives -32768 to 32767 and 4BIT gives 0 to 15.
      if (sliLayer != null && sliLayer.getMin() != null && sliLayer.getMax() != null)
      {
         min = sliLayer.getMin();
         max = sliLayer.getMax();
      }else{
         switch(cellDepth){
            case "1BIT":
               max = 1;
               break;
            case "2BIT":
               max = 3;
               break;
            case "4BIT":
               max = 15;
               break;
            case "8BIT_U":
               break;
            case "8BIT_S":
               min=  -128;
               max= 127;
               break;
            case "16BIT_U":
               max = 65535;
               break;
            case "16BIT_S":
               min = -32768;
               max = 32767;
               break;
            case "32BIT_U":
               max = 4294967294L;
               break;
            case "32BIT_S":
            case "32BIT_REAL":
               min = -2147483648;
               max = 2147483647;
               break;
            case "64BIT_REAL":
               min = -Long.MAX_VALUE-1;
               max = Long.MAX_VALUE;
               break;
            case "64BIT_COMPLEX":
               break;
         }
      }

      // Standard deviation and mean stay 0 when the layer lacks them, and the histogram is passed
      // only when the layer exists.
      if (sliLayer != null && sliLayer.getSTD() != null)
         std = sliLayer.getSTD();
      if (sliLayer != null && sliLayer.getMean() != null)
         mean = sliLayer.getMean();

      rasterImage.setBandStatistics(bandName, min, max, std, mean,sliLayer == null? null : sliLayer.getHistogram());
   }

}
