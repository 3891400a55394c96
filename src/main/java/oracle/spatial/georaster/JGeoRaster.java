/*
 * Wraps one GeoRaster object stored in an Oracle database, found by its raster data table name and
 * raster ID. validateConn checks that exactly one matching entry exists in all_sdo_geor_sysdata.
 * It then fills in the owning schema, table and column names, which getData and storeToDB need to
 * build their SQL, so it must run first. The raster type, spatial extent and metadata XML are read
 * either from a passed-in object or by getData. They then feed JGeoRasterMeta and JRaster, which
 * receive this instance. storeToDB writes metadata, raster type and extent back with an UPDATE on
 * the same connection, which the constructors switch to manual commit.
 */
package oracle.spatial.georaster;

import java.io.Reader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLXML;
import java.sql.Struct;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.image.GeoRasterImage;
import oracle.spatial.georaster.sql.SdoGeorPKG;
import oracle.spatial.util.Util;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;

/**
 * JGeoRaster is a JDBC version of the <b>GeoRasterObject</b> of Oracle 
 * Spatial GeoRaster Data Model. It depends on the Oracle JDBC driver.
 * 
 * A JGeoRaster is composed of <b>JGeoRasterMeta</b> and a second
 * object called <b>JRaster</b>, similar to GeoRasterObject being composed of
 * GeoRasterObjectMetadata and GeoRasterCellData. It provides methods 
 * to manipulate a GeoRaster, including the metadata portion. 
 * 
 */
public class JGeoRaster
{

  /**
   * Every constructor turns auto-commit off on this connection, so the UPDATE from storeToDB is
   * not committed by this class.
   */
  private Connection  m_connection      = null;
  private String      m_rasterDataTable = null;
  /**
   * Bound into every query as a double, via doubleValue().
   */
  private NUMBER      m_rasterID        = null;

  /**
  SCHEMA of user table with georaster column
  */
  private String      m_schemaName      = null;
  /**
  Name of user table with georaster column
  */
  private String      m_tableName       = null;
  /**
  Name of GEORASTER column in the Table
  */
  private String      m_columnName      = null;
  /**
  Spatial extent of GeoRaster
  */
  private JGeometry   m_spatialExtent   = null;
  /**
  Type of Raster
  */
  private int         m_rasterType      = 0;

  private JGeoRasterMeta   m_meta       = null;
  /**
   * Raw metadata XML; when the stored metadata is null it holds a minimal empty georasterMetadata
   * document instead.
   */
  private String           m_metaString = null;

  private JRaster     m_raster          = null;

  private GeoRasterImage m_image        = null;

  private SdoGeorPKG m_sqlWrapper       = null;
  
  /**
   * Defaults kept when the third constructor gets a connection that is not an OracleConnection.
   */
  protected int m_dbMajorVersion = 11;
  protected int m_dbMinorVersion = 1;

  /**
   * validateConn requires this count to be exactly 1; 0 raises ERROR2 and more than 1 raises
   * ERROR3.
   */
  private final String QUERY1 =
    "select count(*) from all_sdo_geor_sysdata where raster_id=? "+
    "and rdt_table_name=?";

  /**
   * Gives the owner, user table and GeoRaster column that getData and storeToDB put into their
   * SQL.
   */
  private final String QUERY2 =
    "select owner,table_name, column_name from all_sdo_geor_sysdata where raster_id=? "+
    "and rdt_table_name=?";

  private final String ERROR1 = "RDT is invalid.";
  private final String ERROR2 = "Can not find a GeoRaster object with specified rdt and rid.";
  private final String ERROR3 = "Multiple GeoRaster objects associated with specified rdt and rid.";

  /**
   * When set, getData prints the loaded metadata XML, and LayerInfo prints stack traces of parse
   * errors.
   */
  protected static boolean m_debug = false;
  /**
   * Cached reflective "unwrap" method, shared by both STRUCT helpers and looked up from the class
   * of the first object that failed the direct cast.
   */
  private static Method struct_unwrap = null;

  @Deprecated
  public JGeoRaster(STRUCT objSTRUCT) throws Exception
  {
    // Attribute order used here and in getData: 0 raster type, 1 spatial extent, 2 raster data
    // table name, 3 raster ID, 4 metadata.
    Datum nums[] = objSTRUCT.getOracleAttributes();
    OracleConnection conn = objSTRUCT.getOracleConnection();

    m_dbMajorVersion = objSTRUCT.getOracleConnection().getMetaData().getDatabaseMajorVersion();
    m_dbMinorVersion = objSTRUCT.getOracleConnection().getMetaData().getDatabaseMinorVersion();


    NUMBER rType = (NUMBER)nums[0];
    if (rType != null)
    {
      m_rasterType = rType.intValue();
    }

    // A single read of at most 80 characters; on an empty stream read returns -1, the loop does
    // not run and the name stays empty.
    Reader cloader = nums[2].characterStreamValue();
    String cNameTemp = "";
    char[] cRef = new char[80];
    int countX = cloader.read(cRef);
    for (int i=0; i<countX; i++)
    {
      cNameTemp+=cRef[i];
    }
    NUMBER rID = (NUMBER)nums[3];
    String cName = cNameTemp.toUpperCase();

    // Runs before any field is stored, so a missing or duplicated raster throws before the object
    // is built; it also sets the schema, table and column names.
    validateConn(conn, cName, rID);
    
    // The extent attribute may arrive wrapped; getOracleSTRUCT unwraps it, and a null extent
    // leaves m_spatialExtent null.
    STRUCT stx = getOracleSTRUCT(nums[1]);
                    
    if (stx != null)
    {
      m_spatialExtent = JGeometry.loadJS(stx);
    }
    
    SQLXML sx = (SQLXML)nums[4]; 
    // A null metadata value is replaced with an empty root element, so JGeoRasterMeta always gets
    // a parseable document.
    if (sx == null)
    {
      m_metaString = "<?xml version = '1.0' encoding = 'UTF-8'?><georasterMetadata xmlns=\"http://xmlns.oracle.com/spatial/georaster\"/>";
    }
    else
    {
      m_metaString = sx.getString(); 
    }

    m_connection      = conn;
    m_connection.setAutoCommit(false);
    m_rasterDataTable = cName;
    m_rasterID        = rID;

    // Created last because both constructors receive this and may read the fields set above.
    m_meta = new JGeoRasterMeta(m_metaString, this);
    m_raster = new JRaster(this);
    m_sqlWrapper = new SdoGeorPKG(conn);
  }

  /**
   * Standard JDBC variant: attributes arrive as plain Java types, so the raster type and ID are
   * BigDecimal and the table name is a String.
   */
  public JGeoRaster(Struct objSTRUCT, Connection conn) throws Exception
  {
    Object nums[] = objSTRUCT.getAttributes();
    
    m_dbMajorVersion = conn.getMetaData().getDatabaseMajorVersion();
    m_dbMinorVersion = conn.getMetaData().getDatabaseMinorVersion();

    BigDecimal rType = (BigDecimal)nums[0];
    if (rType != null)
    {
      m_rasterType = rType.intValue();
    }
    
    String cName = (String)nums[2];
    NUMBER rID = new NUMBER((BigDecimal)nums[3]);
    
    // Upper-cased because QUERY1 matches rdt_table_name exactly; for example "rdt_1" is looked up
    // as "RDT_1".
    String cNameTemp = cName.toUpperCase();
    
    validateConn(conn, cNameTemp, rID);
    
    Struct stx = getOracleSTRUCTJS(nums[1]);
                    
    if (stx != null)
    {
      m_spatialExtent = JGeometry.loadJS(stx);
    }
    
    SQLXML sx = (SQLXML)nums[4]; 
    if (sx == null)
    {
      m_metaString = "<?xml version = '1.0' encoding = 'UTF-8'?><georasterMetadata xmlns=\"http://xmlns.oracle.com/spatial/georaster\"/>";
    }
    else
    {
      m_metaString = sx.getString(); 
    }

    m_connection      = conn;
    m_connection.setAutoCommit(false);
    m_rasterDataTable = cNameTemp;
    m_rasterID        = rID;

    m_meta = new JGeoRasterMeta(m_metaString, this);
    m_raster = new JRaster(this);
    m_sqlWrapper = new SdoGeorPKG(conn);
  }

  /**
   * Loads everything from the database: validateConn resolves the row's location, then getData
   * reads it. Any other exception is rethrown as a GeoRasterException with the same message.
   */
  public JGeoRaster(Connection conn, String tablename, NUMBER RasterID) throws GeoRasterException
  {
    String tName = tablename.toUpperCase();

    validateConn(conn, tName, RasterID);

    try
    {
      m_connection      = conn;
      m_connection.setAutoCommit(false);

      m_rasterDataTable = tName;
      m_rasterID        = RasterID;

      if (conn instanceof OracleConnection)
      {
        m_dbMajorVersion = ((OracleConnection)conn).getMetaData().getDatabaseMajorVersion();
        m_dbMinorVersion = ((OracleConnection)conn).getMetaData().getDatabaseMinorVersion();
      }
      
      // Depends on the schema, table and column names that validateConn has just set.
      getData();

      m_meta = new JGeoRasterMeta(m_metaString, this);
      m_raster = new JRaster(this);
      m_sqlWrapper = new SdoGeorPKG(conn);
    }
    catch (Exception error)
    {
      if(error instanceof GeoRasterException)
      {
        throw (GeoRasterException)error;
      }
      else
      {
        throw new GeoRasterException(error.getMessage());
      }
    }
  }

  public int getRasterType()
  {
    return m_rasterType;
  }
  public void setRasterType(int type)
  {
    m_rasterType = type;
  }

  public JGeoRasterMeta getMetadataObject()
  {
    return m_meta;
  }

  public JRaster getRasterObject()
  {
    return m_raster;
  }

  /**
   * Built lazily on first call; a construction failure is swallowed, so null is returned and the
   * next call tries again.
   */
  @Deprecated
  public GeoRasterImage getGeoRasterImageObject()
  {
    if ( m_image == null)
    {
      try
      {
        m_image = new GeoRasterImage(this);
      }
      catch (Exception error)
      {
      }
    }
    return m_image;
  }

  public SdoGeorPKG getSdoGeorPKG()
  {
    return m_sqlWrapper;
  }

  public Connection getConnection()
  {
    return m_connection;
  }
  public String getSchemaName()
  {
    return m_schemaName;
  }
  public String getGeoRasterTable()
  {
    return m_tableName;
  }
  public String getGeoRasterColumn()
  {
    return m_columnName;
  }
  public String getRasterDataTable()
  {
    return m_rasterDataTable;
  }
  public NUMBER getRasterID()
  {
    return m_rasterID;
  }
  public void setSpatialExtent(JGeometry geo)
  {
    m_spatialExtent = geo;
  }
  public JGeometry getSpatialExtent()
  {
    return m_spatialExtent;
  }

  /**
   * The raster type written is the one held in the metadata object info, not m_rasterType. A null
   * extent is written as a literal null, so that statement has three parameters instead of four.
   */
  public void storeToDB() throws Exception
  {
  	String meta = m_meta.getXMLString();

  	String sql = "";
    if (m_spatialExtent == null)
    {
      // For example, with schema S, table T and column G this gives "update S.T a set
      // a.G.metadata=?,a.G.rastertype=?,a.G.spatialextent=null where a.G.RASTERID=?".
      sql = "update " + getSchemaName() + "." + getGeoRasterTable() + " a " + "set " +
    		"a." + getGeoRasterColumn() + ".metadata=?," +
    		"a." + getGeoRasterColumn() + ".rastertype=?," +
    		"a." + getGeoRasterColumn() + ".spatialextent=null " +
    		"where a." + getGeoRasterColumn() + ".RASTERID=?";
    }
    else
    {
      sql = "update " + getSchemaName() + "." + getGeoRasterTable() + " a " + "set " +
    		"a." + getGeoRasterColumn() + ".metadata=?," +
    		"a." + getGeoRasterColumn() + ".rastertype=?," +
    		"a." + getGeoRasterColumn() + ".spatialextent=? " +
    		"where a." + getGeoRasterColumn() + ".RASTERID=?";
    }

		// The casts below need the statement to be an Oracle driver statement.
		CallableStatement stmt = getConnection().prepareCall(sql);

    if (m_spatialExtent == null)
    {
    	((OracleCallableStatement)stmt).setString(1, meta);
    	((OracleCallableStatement)stmt).setNUMBER(2, new NUMBER(m_meta.getObjectInfo().getRasterType().longValue()));
    	((OracleCallableStatement)stmt).setNUMBER(3, getRasterID());
    }
    else
    {
    	((OracleCallableStatement)stmt).setString(1, meta);
    	((OracleCallableStatement)stmt).setNUMBER(2, new NUMBER(m_meta.getObjectInfo().getRasterType().longValue()));
    	// Converts the extent geometry into a database Struct bound to this connection.
    	Struct objSTRUCT = JGeometry.storeJS(m_spatialExtent, m_connection);
    	((OracleCallableStatement)stmt).setObject(3, objSTRUCT);
    	((OracleCallableStatement)stmt).setNUMBER(4, getRasterID());
    }

    stmt.execute();

    stmt.close();
  }

  /**
   * Re-reads the row for the current raster ID and table and rebuilds the metadata object; the
   * JRaster instance is kept.
   */
  public void loadFromDB() throws GeoRasterException
  {
    getData();

    m_meta = new JGeoRasterMeta(m_metaString, this);
    if ( m_meta == null)
    {
      throw new GeoRasterException("Can not initialize meta data.");
    }
  }

  /**
   * Runs the metadata's own validation, then requires the metadata raster type to equal
   * m_rasterType; a mismatch throws with an empty message.
   */
  public boolean validate() throws Exception
  {
    m_meta.validate();

    if (m_meta.getObjectInfo().getRasterType().intValue() != this.getRasterType())
    {
      throw new GeoRasterException("");
    }

    return true;
  }
  
  /**
   * Returns null for null input, casts directly when possible, and otherwise calls the object's
   * unwrap(STRUCT.class) through reflection.
   */
  public static STRUCT getOracleSTRUCT(Object obj) throws Exception
  {
    if (obj == null)
      return null;
    
    Object x = null;
    STRUCT stx = null;
    try
    {
      stx = (STRUCT)obj;
    }
    catch
      (java.lang.ClassCastException e)
    {
      if (struct_unwrap == null)
      {
        Class sCls = obj.getClass();
        struct_unwrap = sCls.getMethod("unwrap", new Class[]{Class.class});
      }
      if (struct_unwrap != null)
      {
        stx =  (STRUCT)struct_unwrap.invoke(obj, new Object[]{STRUCT.class});
      }
      else
      {
        throw e;
      }
    }
    return stx;
  }

  /**
   * Same steps as getOracleSTRUCT but targets java.sql.Struct, sharing the same cached unwrap
   * method.
   */
  public static java.sql.Struct getOracleSTRUCTJS(Object obj) throws Exception
  {
    if (obj == null)
      return null;
    
    Object x = null;
    java.sql.Struct stx = null;
    try
    {
      stx = (java.sql.Struct)obj;
    }
    catch
      (java.lang.ClassCastException e)
    {
      if (struct_unwrap == null)
      {
        Class sCls = obj.getClass();
        struct_unwrap = sCls.getMethod("unwrap", new Class[]{Class.class});
      }
      if (struct_unwrap != null)
      {
        stx =  (java.sql.Struct)struct_unwrap.invoke(obj, new Object[]{java.sql.Struct.class});
      }
      else
      {
        throw e;
      }
    }
    return stx;
  }
  
  /**
   * Does nothing for an equal ID. Otherwise validateConn runs before the assignment, so a failed
   * check leaves the current ID in place; on success the row and metadata are reloaded.
   */
  private void setRasterID(NUMBER RasterID) throws GeoRasterException
  {
    if (RasterID.compareTo(m_rasterID) == 0)
    {
      return;
    }
    
    validateConn(m_connection, m_rasterDataTable, RasterID);

    m_rasterID        = RasterID;

    getData();

    m_meta = new JGeoRasterMeta(m_metaString, this);
    if ( m_meta == null)
    {
      throw new GeoRasterException("Can not initialize meta data.");
    }
  }

  /**
   * Same steps as setRasterID for the table name; the equality test is case-sensitive.
   */
  private void setRasterDataTable(String RasterDataTable) throws GeoRasterException
  {
    if (RasterDataTable.equals(m_rasterDataTable))
    {
      return;
    }
    
    validateConn(m_connection, RasterDataTable, m_rasterID);
    
    m_rasterDataTable = RasterDataTable;

    getData();

    m_meta = new JGeoRasterMeta(m_metaString, this);
    if ( m_meta == null)
    {
      throw new GeoRasterException("Can not initialize meta data.");
    }
  }

  /**
   * Compares connections by reference, then revalidates and reloads through the new connection.
   */
  private void setConnectionDeprecated(Connection conn) throws GeoRasterException
  {
    if (conn == m_connection)
    {
      return;
    }
    
    validateConn(conn, m_rasterDataTable, m_rasterID);
    
    m_connection = conn;

    getData();

    m_meta = new JGeoRasterMeta(m_metaString, this);
    if ( m_meta == null)
    {
      throw new GeoRasterException("Can not initialize meta data.");
    }
  }
  
  /**
   * Swaps the connection with no validation, no reload and no change to auto-commit.
   */
  public void setConnection(Connection conn)
  {
    m_connection = conn;
  }
  
  /**
   * Selects the GeoRaster column from the resolved user table for the row whose upper-cased data
   * table name and raster ID match. It then copies raster type, extent and metadata into the
   * fields; a null type or extent leaves the previous value in place.
   */
  private void getData() throws GeoRasterException
  {
    String g1 = "select a."+getGeoRasterColumn()+" from "+getSchemaName()+"."+getGeoRasterTable()+" a " +
                "where "+
                "((upper(a."+getGeoRasterColumn()+".RASTERDATATABLE)=?)"+
                " and "+
                "(a."+getGeoRasterColumn()+".RASTERID=?))";
    Connection conn = m_connection;
    PreparedStatement stmt = null;
    ResultSet rset = null;
    
    try
    {
      stmt = conn.prepareStatement(g1);
      stmt.setString(1, m_rasterDataTable.toUpperCase());
      stmt.setDouble(2, m_rasterID.doubleValue());

      rset = stmt.executeQuery();
      // Only the first row is read; validateConn has already required exactly one sysdata entry.
      rset.next();

      // The result column label is the column name without quotes, upper-cased; for example
      // "\"Raster\"" becomes RASTER.
      Object[] nums = ((Struct)getOracleSTRUCT(rset.getObject(getGeoRasterColumn().replaceAll("\"", "").toUpperCase()))).getAttributes();
      
      NUMBER rType = null;
      if (nums[0] == null)
      {
        rType = null;
      }
      else
      {
        rType = new NUMBER((BigDecimal) nums[0]);
      }
      if (rType != null)
      {
        m_rasterType = rType.intValue();
      }
                      
      Struct sdoStructJS = getOracleSTRUCTJS(nums[1]);
                    
      if (sdoStructJS != null)
      {
        m_spatialExtent = JGeometry.loadJS(sdoStructJS);
      }
      
      SQLXML sx1 = (SQLXML)nums[4]; 
      if (sx1 == null)
      {
        m_metaString = "<?xml version = '1.0' encoding = 'UTF-8'?><georasterMetadata xmlns=\"http://xmlns.oracle.com/spatial/georaster\"/>";
      }
      else
      {
        m_metaString = sx1.getString(); 
      }
      if (m_debug)
      {
        System.out.println(m_metaString);
      }
    }
    catch (Exception error)
    {
      // Every failure is printed and rethrown; non-GeoRaster errors carry their class name in the
      // message.
      error.printStackTrace();
      if(error instanceof GeoRasterException)
      {
        throw (GeoRasterException)error;
      }
      else
      {
        throw new GeoRasterException(error.getClass().getName() + ": "+error.getMessage());
      }
    }
    finally
    {
      // Close errors are ignored so they cannot hide the result or an earlier exception.
      try
      {
        rset.close();
        stmt.close();
      }
      catch(Exception error)
      {
      }
    }
  }

  /**
   * Throws ERROR1 for a null table name and requires exactly one sysdata match. As a side effect
   * it sets m_schemaName, m_tableName and m_columnName, which later SQL is built from.
   */
  private void validateConn(Connection conn, String tablename, NUMBER RasterID) throws GeoRasterException
  {
    PreparedStatement stmt = null;
    ResultSet x = null;

    try
    {
      if (tablename == null)
      {
        throw new GeoRasterException(ERROR1);
      }

      stmt = conn.prepareStatement(QUERY1);
      stmt.setDouble(1, RasterID.doubleValue());
      stmt.setString(2, tablename);

      x = stmt.executeQuery();

      int count = 0;
      // count(*) yields one row, so the loop reads that single value.
      while (x.next())
      {
        count = x.getInt(1);
      }
      
      if (count == 0)
      {
        throw new GeoRasterException(ERROR2);
      }
      else if (count > 1)
      {
        throw new GeoRasterException(ERROR3);
      }
      
      x.close();
      stmt.close();
      
      stmt = conn.prepareStatement(QUERY2);
      stmt.setDouble(1, RasterID.doubleValue());
      stmt.setString(2, tablename);

      x = stmt.executeQuery();

      x.next();
      // Each name is quoted for SQL, and the table and column names are first passed to
      // Util.checkSQLName with a limit of 130.
      m_schemaName = Util.enquoteNameSQLName(conn, x.getString(1), false);
      m_tableName = Util.enquoteTableName(conn,
                                          Util.checkSQLName(x.getString(2),
                                                            130));
      m_columnName = Util.enquoteTableName(conn,
                                           Util.checkSQLName(x.getString(3),
                                                             130));

      x.close();
      stmt.close();
    }
    catch (Exception error)
    {
      if(error instanceof GeoRasterException)
      {
        throw (GeoRasterException)error;
      }
      else
      {
        throw new GeoRasterException(error.getMessage());
      }
    }
    finally
    {
      try
      {
        x.close();
      }
      catch(Exception error)
      {
      }
      try
      {
        stmt.close();
      }
      catch(Exception error)
      {
      }
    }
  }


}
