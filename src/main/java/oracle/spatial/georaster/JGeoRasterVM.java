package oracle.spatial.georaster;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.sql.SdoGeoRaster;
import oracle.spatial.georaster.sql.SdoGeorAggrPKG;
import oracle.spatial.georaster.util.MosaicParameters;
import oracle.spatial.util.Util;
import oracle.sql.STRUCT;

/**
 * JGeoRasterVM - a GeoRaster virtual mosaic class.
 *                This allows accessing GeoRaster virtual mosaic as 
 *                it is a single GeoRaster.
 */
public class JGeoRasterVM {    

  /**
   * chunk size (4k) used when reading the mosaic subset data.
  */
  public static final int CHUNKSIZE = 4 * 1024;

  // application view of mosaic layers
  private String[] tables        = null;
  private String[] columns       = null;

  // query for mosaic subset
  private String   sqlQuery      = null;

  private String[] conditions;

  private double[] resolutionRange   = new double[4];
  private double[] extent            = null;

  private Connection connection      = null;
  private MosaicParameters mosaicParam = null;

  // the first Geor object returned from the Mosaic Extent API
  private JGeoRaster firstGeoRaster= null;
  private JGeoRasterMeta metadata  = null;
  private JGeometry      outputArea = null;
  private String         unitName   = null;

  //GeoRaster Aggregation Package
  private SdoGeorAggrPKG aggrPkg = null;
  private String         elevationParam = null;

  // reference image and histograms for histogram matching
  private SdoGeoRaster    referenceImage = null;
  private double[]        referenceValue1 = null;
  private double[]        referenceValue2 = null;
  private GeorHistogram[] referenceHistograms = null;

  // Mosaic statistcs
  private double[][] statistics = null;
  private GeorHistogram[] histogram = null;
  // tolerance used when computing the mosaic dimensions
  private final static double EPSILON=1.0e-11;

  /**
   * Constructs a JGeoRasterVM instance based on a collection of one or 
   * more GeoRaster tables in the database.
   * 
   * @param connection       the JDBC connection to the database
   * @param tables           a list of mosaic tables. It can be null 
   *                         if sqlQuery is provided.
   * @param columns          a list of mosaic columns. It can be null 
   *                         if sqlQuery is provided.
   * @param conditions       a list of query conditions. It can be null.
   * @param srid             the target coordinate system SRID, 
   *                         "" means the SRID of the first GeoRaster
   * @param mosaicParam      mosaic parameter structure
   * @param resolutions      the spatial resolutions 
   * @param targetUnit       target unit
   * @exception GeoRasterException when failed to build internal SQL
   *                               query statement.
   */
  public JGeoRasterVM(Connection connection,
                      String[]   tables, String[] columns,
                      String[]   conditions,
                      String     srid, 
                      MosaicParameters mosaicParam,
                      double[]   resolutions,
                      String     targetUnit)
       throws GeoRasterException {    
    if (connection == null)
      throw new GeoRasterException("JGeoRasterVM() null connection parameter"); 
         
    this.connection = connection;
    this.tables     = tables;
    this.columns    = columns;        
    this.conditions = conditions;
    this.mosaicParam = mosaicParam;

    // generate query used by mosaic subset
    if (conditions != null)
    {        
      // A null result means the lists were inconsistent or a name failed, and the constructor
      // throws.
      this.sqlQuery = buildQuery(connection, this.tables, 
                                 this.columns,this.conditions); 
      if (this.sqlQuery == null)        
        throw new GeoRasterException("Invalid table, column or condition "+
                                     "specification for the virtual mosaic.");
    }      

    // initialize metadata, and extent for virtual mosaic
    initializeVM(srid, resolutions, targetUnit);
  }
    
  /**
   * Constructs a JGeoRasterVM instance based on a collection of one or 
   * more GeoRaster tables in the database. The spatial resolutions are 
   * the mosaic resolution computed by the database.
   * 
   * @param connection       the JDBC connection to the database
   * @param tables           a list of mosaic tables. It can be null if
   *                         sqlQuery is provided.
   * @param columns          a list of mosaic columns. It can be null if
   *                         sqlQuery is provided.
   * @param conditions       a list of query conditions. It can be null.
   * @param srid             the target coordinate system srid, 
   *                         "" means it is the srid of the first GeoRaster
   * @param mosaicParam      mosaic parameter structure
   * @exception GeoRasterException when failed to build internal SQL
   *                               query statement.
   */
  public JGeoRasterVM(Connection connection,
                      String[] tables, String[] columns,
                      String[] conditions,
                      String   srid,
                      MosaicParameters mosaicParam)
    throws GeoRasterException {    
    // With no resolutions and no target unit, the database-computed minimum resolution is used
    // unchanged.
    this(connection,tables,columns,conditions,srid,mosaicParam,null,null);
  }
  
  /**
   * Constructs a JGeoRasterVM instance based on SQL query.
   * 
   * @param connection       the JDBC connection to database
   * @param sqlQuery         a SQL query used for generating a mosaic
   * @param srid             the target coordinate system srid; 
   *                         null or "" means the mosaic retains 
   *                         the coordinate system srid of the first GeoRaster
   * @param mosaicParam      mosaic parameter structure
   * @param resolutions      the spatial resolutions 
   * @param targetUnit       target unit
   * @exception GeoRasterException when failed to build internal SQL
   *                               query statement.
   */
  public JGeoRasterVM(Connection connection,
                      String sqlQuery,
                      String   srid,
                      MosaicParameters mosaicParam,
                      double []resolutions,
                      String targetUnit)
       throws GeoRasterException   
  {
    if (connection == null)
      throw new GeoRasterException("JGeoRasterVM() null connection parameter");
         
    this.connection = connection;
    this.tables     = null;
    this.columns    = null;        
    this.conditions = null;
    this.mosaicParam = mosaicParam;
    this.sqlQuery   =  sqlQuery;
    // Unlike the list constructors, this one requires the query text.
    if (this.sqlQuery == null)        
      throw new GeoRasterException("Null SQL query string for the virtual "+
                                   "mosaic specification");
    
    // initialize metadata, and extent for virtual mosaic
    initializeVM(srid, resolutions, targetUnit);
  }

  /**
   * Constructs a JGeoRasterVM instance based on SQL query.
   * 
   * @param connection       the JDBC connection to database
   * @param sqlQuery         a SQL query used for generating a mosaic
   * @param srid             the target coordinate system srid; 
   *                         null or "" means the mosaic retains 
   *                         the coordinate system srid of the first GeoRaster
   * @param mosaicParam      mosaic parameter structure
   * @exception GeoRasterException when failed to build internal SQL
   *                               query statement.
   */
  public JGeoRasterVM(Connection connection,
                      String     sqlQuery,
                      String     srid,
                      MosaicParameters   mosaicParam)
       throws GeoRasterException   
  {
    this.connection = connection;
    this.tables     = null;
    this.columns    = null;        
    this.conditions = null;        
    this.mosaicParam = mosaicParam;
    this.sqlQuery   =  sqlQuery;

    if (this.sqlQuery == null)        
      throw new GeoRasterException("Null SQL query string for the virtual "+
                                   "mosaic specification");
          
    // initialize metadata, and extent for virtual mosaic
    initializeVM(srid, null, null);
  }
            
  // initialize metadata, and extent for virtual mosaic
  private void initializeVM(String  srid, 
                            double  resolutions [], 
                            String  targetUnit) 
                 throws GeoRasterException 
  {
    String         unit    = null;
    double []       exts   = new double[4];
    double []        res   = new double[4];
    double []        cnv   = new double[4];

    this.aggrPkg = new oracle.spatial.georaster.sql.SdoGeorAggrPKG(connection);

    // user did not enter srid
    int    i_srid = 999999;
    // 999999 marks a missing SRID. Both PL/SQL blocks test for this exact literal and replace it
    // with the model SRID of the first GeoRaster.
    if (srid != null && srid.length()>0)
      i_srid = Integer.parseInt(srid); 

    CallableStatement callStmt = null;
    try 
    {
      int              i = 1, n = 0;     // index of parameters
      String    part     = null;
      String    task1    = null;
      String    task2    = null;
      // The first constructor builds the query only when conditions are given, so a table/column
      // list without conditions arrives here with no query yet.
      if (sqlQuery == null)
          sqlQuery = buildQuery(connection,tables,columns,conditions);

      // query to fetch the first Geor object
      String query1 = String.format("select * from (%s) where rownum = 1", sqlQuery);
        
      // A table/column list without conditions uses the table/column-list forms of the aggregation
      // APIs; every other case goes through a query and a cursor. getMosaicSubset repeats this
      // same test, and the two must stay in agreement.
      boolean auto2 = (tables!=null && columns!=null && conditions==null);
      if (!auto2)
      {
        part = String.format("select * from (%s)", sqlQuery);
        // Bind order for this block is unit2, srid, query1, query2, then the thirteen outputs. The
        // binds further down follow that order, so a new "?" changes every later index.
        callStmt = connection.prepareCall(
        "DECLARE\n"+
        "  geor    sdo_georaster    := null;\n"+
        "  geom    sdo_geometry     := null;\n"+
        "  cur     sys_refcursor    := null;\n"+
        "  ids     sdo_number_array := sdo_number_array(0,0,0);\n"+
        "  res     sdo_range_array  := null;\n"+
        "  res2    sdo_range_array  := null;\n"+
        "  unit    varchar2(64)     := '';\n"+
        "  unit2   varchar2(64)     := ?;\n"+
        "  srid    number           := ?;\n"+
        "  query1  varchar2(2048)   := ?;\n"+
        "  query2  varchar2(2048)   := ?;\n"+
        "  cnt     number           := 0;\n"+
        "  cnvf    sdo_number_array := sdo_number_array(1.0,1.0);\n"+
        " -- ** invoke getMosaicResolution API based on ** \n"+
        " -- ** the availability of the API ** \n"+
        " Function getMosaicRes( query varchar2, \n"+
        "                        targetSRID number,  \n"+
        "                        unit    varchar2, \n"+
        "                        cnt     number) \n"+
        "  return mdsys.sdo_range_array \n"+
        "is \n"+
        "  ret sdo_range_array := null; \n"+
        "begin \n"+
        "  if cnt >=2 then \n"+
        "    -- invoke API with targetSRID \n"+
        "    execute immediate  \n"+
        "       'declare '|| \n"+
        "       '  cur sys_refcursor; ' || \n"+
        "       '  res mdsys.sdo_range_array; ' || \n"+
        "       '  qry varchar2(2048) := null; ' || \n"+
        "       'begin ' || \n"+
        "       '  OPEN cur FOR :1; ' || \n"+
        "       '  res := sdo_geor_aggr.getMosaicResolutions'||\n"+
        "       '        (cur, :2, :3); '|| \n"+
        "       '  :4 := res; '|| \n"+
        "       '  CLOSE cur; end;' \n"+
        "    using query, targetSRID, 'unit=' || unit, \n"+
        "          in out ret; \n"+
        "  else \n"+
        "    -- invoke API without targetSRID \n"+
        "    execute immediate  \n"+
        "       'declare '|| \n"+
        "       '  cur sys_refcursor; ' || \n"+
        "       '  res mdsys.sdo_range_array; ' || \n"+
        "       '  qry varchar2(2048) := null; ' || \n"+
        "       'begin ' || \n"+
        "       '  OPEN cur FOR :1; ' || \n"+
        "       '  res := sdo_geor_aggr.getMosaicResolutions'||\n"+
        "       '        (cur, :2); '|| \n"+
        "       '  :3 := res; '|| \n"+
        "       '  CLOSE cur; end;' \n"+
        "    using query, 'unit=' || unit, \n"+
        "          in out ret; \n"+
        "  end if; \n"+
        "  return ret; \n" +
        "end; \n"+
        "BEGIN\n"+
        "-- ** fetch first GeoRaster **\n"+
        "  OPEN cur FOR query1;\n"+
        "  FETCH cur INTO geor;\n"+
        "  CLOSE cur;\n"+
        "-- ** user did not enter srid use the one from the first GeoRaster **\n"+        
        "  IF srid = 999999 THEN\n"+
        "    srid := sdo_geor.getModelSRID(geor);\n"+
        "  END IF;\n"+
        "-- ** get the mosaic extents on the SRID **\n"+
        "  OPEN cur FOR query2;\n"+
        "  geom := sdo_geor_aggr.getMosaicExtent(cur, srid);\n"+
        "  CLOSE cur;\n"+
        "-- ** get SRID unit **\n"+
        "  sdo_cs.determine_srid_units(TO_CHAR(srid), ids(1), ids(2), ids(3));\n"+
        "  select short_name into unit from sdo_units_of_measure where uom_id = ids(1);\n"+
        "  IF UPPER(SUBSTR(unit, 1, 6)) = 'DEGREE' then\n"+
        "    unit := 'degree';\n"+
        "  END IF;\n"+
        "-- ** get mosaic resolution **\n"+
        "  select count(*) into cnt from sys.all_arguments \n" +
        "     where owner = 'MDSYS' and \n"+
        "     package_name = 'SDO_GEOR_AGGR' and \n"+
        "     object_name = 'GETMOSAICRESOLUTIONS' and \n"+
        "     argument_name = 'TARGETSRID'; \n"+
        "  res := getMosaicRes(query2, srid, unit, cnt);\n"+
        "-- ** convert resolutions if needed **\n"+
        "  IF unit2 <> 'NULL' AND unit2 <> unit THEN\n"+
        "    res2 := getMosaicRes(query2, srid, unit2, cnt);\n"+
        "    cnvf(1) := res(1).lb / res2(1).lb;\n"+
        "    cnvf(2) := res(2).lb / res2(2).lb;\n"+
        "  END IF;\n"+        
        "-- ** return values **\n"+
        "  ? := srid;\n"+
        "  ? := geor;\n"+
        "  ? := unit;\n"+
        "  ? := geom.sdo_ordinates(1);\n"+
        "  ? := geom.sdo_ordinates(2);\n"+
        "  ? := geom.sdo_ordinates(3);\n"+
        "  ? := geom.sdo_ordinates(4);\n"+
        "  ? := res(1).lb;\n"+
        "  ? := res(2).lb;\n"+
        "  ? := res(1).ub;\n"+
        "  ? := res(2).ub;\n"+
        "  ? := cnvf(1);\n"+
        "  ? := cnvf(2);\n"+
        "END;");
      }
      else
      {
        task1 = commaSeparated(tables);
        task2 = commaSeparated(columns);      
        // Same steps as the query block, but extent and resolutions come from the table and column
        // lists. The fetch of the first GeoRaster still runs query1 through a cursor.
        callStmt = connection.prepareCall(
        "DECLARE\n"+
        "  geor    sdo_georaster    := null;\n"+
        "  geom    sdo_geometry     := null;\n"+
        "  cur     sys_refcursor    := null;\n"+
        "  ids     sdo_number_array := sdo_number_array(0,0,0);\n"+
        "  res     sdo_range_array  := null;\n"+
        "  res2    sdo_range_array  := null;\n"+
        "  unit    varchar2(64)     := '';\n"+
        "  unit2   varchar2(64)     := ?;\n"+
        "  srid    number           := ?;\n"+
        "  query   varchar2(2048)   := ?;\n"+
        "  tablist varchar2(2048)   := ?;\n"+
        "  collist varchar2(2048)   := ?;\n"+
        "  cnt     number           := 0;\n"+
        "  cnvf    sdo_number_array := sdo_number_array(1.0,1.0);\n"+
        " -- ** invoke getMosaicResolution API based on ** \n"+
        " -- ** the availability of the API ** \n"+
        " Function getMosaicRes( tablist varchar2, \n"+
        "                        collist varchar2, \n"+
        "                        targetSRID number,  \n"+
        "                        unit    varchar2, \n"+
        "                        cnt     number) \n"+
        "  return mdsys.sdo_range_array \n"+
        "is \n"+
        "  ret sdo_range_array := null; \n"+
        "begin \n"+
        "  if cnt >=2 then \n"+
        "    -- invoke API with targetSRID \n"+
        "    execute immediate  \n"+
        "     ' select sdo_geor_aggr.getMosaicResolutions(\n"+
        "         :1, :2, :3, :4) from dual' \n"+
        "    into ret \n"+
        "    using tablist, collist, targetSRID, 'unit=' || unit; \n"+
        "  else \n"+
        "    -- invoke API without targetSRID \n"+
        "    execute immediate  \n"+
        "     ' select sdo_geor_aggr.getMosaicResolutions(\n"+
        "         :1, :2, :3) from dual' \n"+
        "    into ret \n"+
        "    using tablist, collist, 'unit=' || unit; \n"+
        "  end if; \n"+
        "  return ret; \n"+
        "end; \n"+
        "BEGIN\n"+
        "-- ** fetch first GeoRaster **\n"+
        "  OPEN cur FOR query;\n"+
        "  FETCH cur INTO geor;\n"+
        "  CLOSE cur;\n"+
        "-- ** user did not enter srid use the one from the first GeoRaster **\n"+        
        "  IF srid = 999999 THEN\n"+
        "    srid := sdo_geor.getModelSRID(geor);\n"+
        "  END IF;\n"+
        "-- ** get the mosaic extents on the SRID **\n"+
        "  geom := sdo_geor_aggr.getMosaicExtent(tablist, collist, srid);\n"+
        "-- ** get SRID unit **\n"+
        "  sdo_cs.determine_srid_units(TO_CHAR(srid), ids(1), ids(2), ids(3));\n"+
        "  select short_name into unit from sdo_units_of_measure where uom_id = ids(1);\n"+
        "  IF UPPER(SUBSTR(unit, 1, 6)) = 'DEGREE' then\n"+
        "    unit := 'degree';\n"+
        "  END IF;\n"+
        "-- ** get mosaic resolution **\n"+
        "  select count(*) into cnt from sys.all_arguments \n" +
        "     where owner = 'MDSYS' and \n"+
        "     package_name = 'SDO_GEOR_AGGR' and \n"+
        "     object_name = 'GETMOSAICRESOLUTIONS' and \n"+
        "     argument_name = 'TARGETSRID'; \n"+
        "  res := getMosaicRes(\n"+
        "     tablist, collist, srid, unit, cnt);\n"+
        "-- ** convert resolutions if needed **\n"+
        "  IF unit2 <> 'NULL' AND unit2 <> unit THEN\n"+
        "    res2 := getMosaicRes(\n"+
        "      tablist, collist, srid, unit2, cnt);\n"+
        "    cnvf(1) := res(1).lb / res2(1).lb;\n"+
        "    cnvf(2) := res(2).lb / res2(2).lb;\n"+
        "  END IF;\n"+        
        "-- ** return values **\n"+
        "  ? := srid;\n"+
        "  ? := geor;\n"+
        "  ? := unit;\n"+
        "  ? := geom.sdo_ordinates(1);\n"+
        "  ? := geom.sdo_ordinates(2);\n"+
        "  ? := geom.sdo_ordinates(3);\n"+
        "  ? := geom.sdo_ordinates(4);\n"+
        "  ? := res(1).lb;\n"+
        "  ? := res(2).lb;\n"+
        "  ? := res(1).ub;\n"+
        "  ? := res(2).ub;\n"+
        "  ? := cnvf(1);\n"+
        "  ? := cnvf(2);\n"+
        "END;");
      }	
  
      // set input values in the order defined in pl/sql block
      if (targetUnit == null)
      {
        // A SQL NULL target unit makes "unit2 <> 'NULL'" evaluate to unknown in the block, so the
        // second resolution lookup is skipped and both conversion factors stay 1.0.
        callStmt.setNull(i++, Types.VARCHAR);
      }
      else
      {
        callStmt.setString(i++, targetUnit);
      }
      callStmt.setInt(i++, i_srid);
      callStmt.setString(i++, query1);
      if (!auto2)
      {
        callStmt.setString(i++,part);
      }
      else
      {
        callStmt.setString(i++,task1);      
        callStmt.setString(i++,task2);      
      }

      // register output parameters in the order defined in pl/sql block
      n = i;
      callStmt.registerOutParameter(i++, Types.INTEGER);
      callStmt.registerOutParameter(i++, Types.STRUCT, "MDSYS.SDO_GEORASTER");
      callStmt.registerOutParameter(i++, Types.NVARCHAR);

      callStmt.registerOutParameter(i++, Types.DOUBLE);  //exts[0]
      callStmt.registerOutParameter(i++, Types.DOUBLE);  //exts[1]
      callStmt.registerOutParameter(i++, Types.DOUBLE);  //exts[2]
      callStmt.registerOutParameter(i++, Types.DOUBLE);  //exts[3]
      callStmt.registerOutParameter(i++, Types.DOUBLE);  //res[0]
      callStmt.registerOutParameter(i++, Types.DOUBLE);  //res[1]
      callStmt.registerOutParameter(i++, Types.DOUBLE);  //res[2]
      callStmt.registerOutParameter(i++, Types.DOUBLE);  //res[3]
      callStmt.registerOutParameter(i++, Types.DOUBLE);  //cnv[0]
      callStmt.registerOutParameter(i++, Types.DOUBLE);  //cnv[1]

      //Executes the call
      callStmt.execute() ; 

      // get all output values in sequence
      i = n;
      i_srid   = callStmt.getInt(i++);
      STRUCT struct = (STRUCT)callStmt.getObject(i++);
      unit     = callStmt.getString(i++);

      exts[0]  = callStmt.getDouble(i++);
      exts[1]  = callStmt.getDouble(i++);
      exts[2]  = callStmt.getDouble(i++);
      exts[3]  = callStmt.getDouble(i++);

      res[0]  = callStmt.getDouble(i++);
      res[1]  = callStmt.getDouble(i++);
      res[2]  = callStmt.getDouble(i++);
      res[3]  = callStmt.getDouble(i++);
      // Each factor is the resolution in the SRID unit divided by the one in the target unit. A 1
      // m cell that reads as 3.28 ft gives 1 / 3.28 ≈ 0.305, which converts user values given in
      // feet back into metres.
      cnv[0]  = callStmt.getDouble(i++);
      cnv[1]  = callStmt.getDouble(i++);
      firstGeoRaster = new JGeoRaster(struct);
      // set values
      this.extent = exts;
      this.unitName = unit;
      this.resolutionRange = res;
    } // END TRY BLOCK
    catch (SQLException sql) 
    {
      throw new GeoRasterException("JGeoRasterVM() failed to initialize the virtual mosaic: " + sql.getMessage());
    }
    catch (Exception e) 
    { e.printStackTrace();}
    finally 
    {  
      try  
      { 
        if (callStmt != null) 
          callStmt.close(); 
      }
      catch (SQLException sql) 
      {  sql.printStackTrace();}
    }

    // take the metadata of the first geor object    
    this.metadata = this.firstGeoRaster.getMetadataObject();
    JGeoRasterMeta meta = this.metadata;
    // Dimension 2 holds the band count. A missing band count or pyramid level falls back to 1.
    Long nBand = meta.getRasterInfo().getDimensionSize(2);
    Long mData = meta.getRasterInfo().getPyramidMaxLevel();
    String pInterleave = meta.getRasterInfo().getInterleaving();
    if (nBand == null)
      nBand = new Long(1);
    if (mData == null)
      mData = new Long(1);

    // reinitialize metadata with the mosaic storage settings
    meta.init(21001, 
                    String.format("interleaving=%s dimSize=(256,256,%d) cellDepth=%s", 
                    pInterleave, nBand.longValue(), meta.getRasterInfo().getCellDepth()));    
    // set source data SRID
    meta.getSpatialReferenceInfo().setModelSRID(i_srid);
    // set resolution
    if (resolutions==null || resolutions.length<=1)
    {
      resolutions    = new double[2];
      resolutions[0] = res[0];
      resolutions[1] = res[1];
    }
    else
    {
      // must apply conversion factor
      resolutions[0] *= cnv[0];
      resolutions[1] *= cnv[1];
    }
    // just in case that user-specified resolution is out of bounds
    if (resolutions[0]<resolutionRange[0] || resolutions[1]<resolutionRange[1])
    {
      resolutions[0] = resolutionRange[0];
      resolutions[1] = resolutionRange[1];
    }
    if (resolutions[0]>resolutionRange[2] || resolutions[1]>resolutionRange[3])
    {
      resolutions[0] = resolutionRange[2];
      resolutions[1] = resolutionRange[3];
    }
    // The resolution must be stored first, because the dimension, pyramid and extent steps all
    // read it back from the metadata.
    setResolutions(resolutions);

    // calculate blocks and dimensions
    calcDimensions();

    // set max pyramid level
    calcPyramidMaxLevel(mData);
    
    // set spatial extent
    calcExtent();
  }

  // calculate and set the image extent
  private void calcExtent() throws GeoRasterException
  {
    double dx = getResolutions(0);
    double rotx = 0.0;
    double roty = 0.0;
    // The y step is negative because rows run downward from the top edge.
    double dy = -getResolutions(1);    // signed value of resolution_y
    // The tie point is the centre of the upper-left cell. For extent [0,0,100,50] at resolution 10
    // it is (5, 45).
    double tie_x = extent[0]+getResolutions(0)/2.0;
    double tie_y = extent[3]-getResolutions(1)/2.0;
    metadata.getSpatialReferenceInfo().setWorldFile(dx, roty, tie_x, rotx, dy, tie_y);
  }

  // calculate and set the max pyramid level
  private void calcPyramidMaxLevel(long max_l)
  {
    double rx = getResolutionRange()[0];  // res min in x
    double ry = getResolutionRange()[1];  // res min in y
    double Rx = getResolutionRange()[2];  // res max in x
    double Ry = getResolutionRange()[3];  // res max in y
    int i = 1;
    int level = 0;
    while           ((i *= 2)*rx <= Rx && i*ry <= Ry) level++;
    metadata.getRasterInfo().setPyramidMaxLevel(new Long(level));
    metadata.getRasterInfo().setPyramidType("DECREASE");
    metadata.getRasterInfo().setPyramidResampling("NN");
  }

  // Get raster metadata object
  //   returns the reference of metadata object      
  public JGeoRasterMeta getMetadataObject() {
     return metadata;
  } 

  // Get mosaic extent 
  /**
   *  @return 4-double array as [min_x, min_y, max_x, max_y]
   */
  public double[] getExtent() {
     return extent;
  }
  
  // Get mosaic statistcs
  public double[] getStatistics(int band) 
  {
    try
    {
      // Statistics and histograms are fetched together once and then cached, so later calls reuse
      // the first result. getHistogram tests the same field.
      if (statistics == null)
      {
        // initialize accepting stats
        double[][][] htogram_dst = new double[1][][];
        GeorHistogram[][] grHtogram_dst = new GeorHistogram[1][];
  
        this.aggrPkg = 
                new oracle.spatial.georaster.sql.SdoGeorAggrPKG(this.connection);
                
        // get max stats first
        this.aggrPkg.getMosaicStatistics(this.sqlQuery, 1, true, 
                                  htogram_dst, grHtogram_dst);
        statistics = htogram_dst[0];
        histogram = grHtogram_dst[0];
      }
      // band is 1-based. Band 0 indexes -1, which throws and is caught, so null is returned.
      if (statistics == null || statistics.length<=(band-1)) return null;
      // clone an array
      double [] stats = new double[statistics[band-1].length];
      for (int i=0;i<stats.length;i++)
      {
        stats[i] = statistics[band-1][i];
      }
      return stats;
    }
    catch(Exception ex)
    {
      return null;
    }
  }
      
  // Get mosaic histogram
  public GeorHistogram getHistogram(int band) 
  {
    try
    {
      if (statistics == null)
      {
        // initialize accepting stats
        double[][][] htogram_dst = new double[1][][];
        GeorHistogram[][] grHtogram_dst = new GeorHistogram[1][];
        this.aggrPkg = 
                new oracle.spatial.georaster.sql.SdoGeorAggrPKG(this.connection);
                
        // get max stats first
        this.aggrPkg.getMosaicStatistics(this.sqlQuery, 1, true, 
                                  htogram_dst, grHtogram_dst);
        statistics = htogram_dst[0];
        histogram = grHtogram_dst[0];
      }
      if (histogram == null || histogram.length<=(band-1)) return null;

      // clone a histogram instance
      GeorHistogram htm = new GeorHistogram();
      // A new histogram is built from the cached values and counts instead of returning the cached
      // instance.
      htm.setValueAndCount(histogram[band-1].getValues(), histogram[band-1].getCounts());
      return htm;
    }
    catch(Exception ex)
    {
      return null;
    }
  }

  // Get mosaic extent 
  /**
   * @param index must be a value between 0 and 3, inclusively
   * @return extent along specific index (0: min_x, 1: min_y, 2: max_x, 3: max_y)
   */
  public double getExtent(int index){
       return extent[index];
   }

  // Get mosaic resolution range 
  /**
   * Get mosaic resolution range 
   * 
   * @return 4-double array as [min_x, min_y, max_x, max_y]
   */   
  public double[] getResolutionRange() {
     return resolutionRange;
  }

  /**
   * Get mosaic resolution range 
   * @param index must be a value between 0 and 3, inclusively
   * @return resolution range value along specific index (0: min_x, 1: min_y, 2: max_x, 3: max_y)
   */   
  public double getResolutionRange(int index){
       return resolutionRange[index];
  }

  /**
   * Get the resolution along x or along y axis
   * @param index value must be either 0 or 1 where 0 means x-axis,
   *              and 1 means y-axis
   * @return resolution along x or y
   */   
  public double getResolutions(int index) {
    // Any index other than 0 returns the y resolution.
    return (index==0) ? 
        metadata.getSpatialReferenceInfo().getSpatialResolution("X") :
        metadata.getSpatialReferenceInfo().getSpatialResolution("Y");
  }

  /**
   * Set the resolution along x and along y axis
   * @param resolutions resolutions value 
   */   
  private void setResolutions(double []resolutions) throws GeoRasterException 
  {
    metadata.getSpatialReferenceInfo().setSpatialResolution("X",resolutions[0]);
    metadata.getSpatialReferenceInfo().setSpatialResolution("Y",resolutions[1]);
  }

  /**
   * Returns the total number of bands in this GeoRaster mosaic.
   * @return  total number of bands in the GeoRaster mosaic
   */
  public long getBandCount() {
    return (long)getMetadataObject().getRasterInfo().getDimensionSize(2);
  }

  /**
   * Returns the SRID of the GeoRaster mosaic coordinate system. 
   * @return  the SRID.
   */
  public String getSrid() {
    return Integer.toString(getMetadataObject().getSpatialReferenceInfo().getModelSRID());
  }

  // calculate and set this mosaic dimensions and blocks based on the mbr
  private void calcDimensions()
  {
    // Subtracting EPSILON before ceil keeps an exact multiple from gaining a cell through
    // rounding. A span of 100 at resolution 10 that computes as 10.0000000000001 still gives 10.
    // The x span sets dimension 1 and the y span sets dimension 0.
    long mRow = (long)Math.ceil((extent[2]-extent[0])/getResolutions(0)-EPSILON);
    long mCol = (long)Math.ceil((extent[3]-extent[1])/getResolutions(1)-EPSILON);
    this.getMetadataObject().getRasterInfo().setDimensionSize(1,mRow);
    this.getMetadataObject().getRasterInfo().setDimensionSize(0,mCol);
    // The whole mosaic is described as one block, so the block size equals the dimension size and
    // there is one block on each axis.
    this.getMetadataObject().getRasterInfo().setBlockingType("REGULAR");
    this.getMetadataObject().getRasterInfo().setBlocksSize(1,mRow);
    this.getMetadataObject().getRasterInfo().setBlocksSize(0,mCol);
    this.getMetadataObject().getRasterInfo().setTotalBlockNumber(1,1L);
    this.getMetadataObject().getRasterInfo().setTotalBlockNumber(0,1L);
  }

  // set MosaicParameters object
  public void setMosaicParameters(MosaicParameters mParam)
  {
    mosaicParam = mParam;
  }
  
  // return comma-separated table names
  public String getTableNames() {
    return commaSeparated(tables);
  }

  // return comma-separated column names
  public String getColumnNames() {
    return commaSeparated(columns);
  }

  // get database connection
  public Connection getConnection() {
    return connection;
  }

  // construct comma-separated string
  private static String commaSeparated(String [] s) {
    // An empty array gives "", and {"A","B"} gives "A,B". A null array throws
    // NullPointerException.
    String targ = "";
    for (int i=0; i<s.length; i++)
    {
      targ += s[i];
      if (i+1<s.length)
        targ += ",";
    }
    return targ;
  }

  /**
   * Get SQL query string based on array of tables, columns and conditions
   * 
   * @return SQL query string based on array of tables, columns and conditions
  */  
  public String getSqlQuery() 
  {
    return this.sqlQuery;
  }
  
  /**
   * inaccessible method to set SQL query string
  */  
  private void setSqlQuery(String query) {
    this.sqlQuery = query;
  }

  /**
   * Produce SQL query string based on array of tables, columns and conditions
   * 
   * @param connection          connection
   * @param tables              tables
   * @param columns             columns
   * @param conditions          conditions
   * @return generated query statement
   */
  public static String buildQuery(Connection connection, 
                                  String[]      tables,
                                  String[]      columns,
                                  String[]      conditions) 
  {
    return buildQuery(connection,tables,columns,conditions,null);
  }
  
  /**
   * Produce SQL query string based on array of tables, columns, conditions, 
   * and an optional geometry
   * 
   * @param connection          connection
   * @param tables              tables
   * @param columns             columns
   * @param conditions          conditions
   * @param inClause            geometric clause
   * @return generated query statement
   */
  private static String buildQuery(Connection connection, 
                                   String[]      tables,
                                   String[]      columns,
                                   String[]      conditions,
                                   JGeometry     inClause) 
  {
    String   query = null;
    boolean terminal = true;

    // get and construct table and column names (with quation or user case corrected)
    if (tables  == null   || columns == null)
    {
        query = null;
    }
    else
    {
      // Returns null when the lists are missing or differ in length, when conditions are given but
      // not one per table, or when name handling throws SQLException.
      if (tables.length != columns.length)
      {
          query = null;
      }
      // if conditions are set, they must passed along with each table 
      else if (conditions!=null && (conditions.length!=tables.length))
      {
          query = null;
      }
      else
      {
        try { 
          if (tables.length == 1) 
          {
              query = buildQuery(connection, 
                                 tables[0], columns[0], 
                                 conditions==null ? null : conditions[0],
                                 inClause);
          }
          else
          {
            // Each table's query is wrapped in parentheses and joined with union all. Two tables
            // give "select * from ((q1) union all (q2))".
            query = "select * from (";
            for (int i = 0; i < tables.length; i++) 
            {
              if (terminal==false) query += " union all ";
              query += String.format("(%s)", 
                                 buildQuery(connection, 
                                            tables[i],columns[i],
                                            conditions==null ? null : conditions[i],
                                            inClause));
              terminal = false;
            }
            query += ")";
          }
        }
        catch (SQLException sql) 
        { 
          query = null;
        } 
      }
    }
    return query;
  }
    
  private static String buildQuery(Connection connection, 
                                    String table, 
                                    String column, 
                                    String condition,
                                    JGeometry inClause) 
    throws SQLException
  {
    // construct sql query
    String from   = Util.enquoteTableName(connection,Util.checkSQLName(table.toUpperCase(),130));
    String select = Util.enquoteTableName(connection,Util.checkSQLName(column.toUpperCase(),130));
    if (inClause == null) {
      if (condition != null)
        return String.format("select %s from %s where %s", select, from, condition);
      else
        return String.format("select %s from %s", select, from);
    }
    // With a geometry, the table gets alias A, so the filter can reach the spatialExtent attribute
    // of the GeoRaster column.
    if (condition != null)
      return String.format("select A.%s from %s A "+
                           "where %s AND SDO_ANYINTERACT(A.%s.spatialExtent,%s) = 'TRUE'", 
                           select, from, condition, select, JGeometryAsString(inClause));
    else
      return String.format("select A.%s from %s A "+ 
                           "where SDO_ANYINTERACT(A.%s.spatialExtent,%s) = 'TRUE'", 
                           select, from, select, JGeometryAsString(inClause));
  }
    
  private static String JGeometryAsString(JGeometry inClause) 
  {
    StringBuilder sb = new StringBuilder("SDO_GEOMETRY(");
    // SDO_GTYPE is built from digits: dimensions, LRS dimension, 0, then type. A 2D polygon gives
    // 2, 0, 0, 3, which is 2003.
    sb.append(inClause.getDimensions()).append(inClause.getLRMDimension()).append(0).append(inClause.getType()).append(',');
    sb.append(inClause.getSRID()).append(',');
    if (inClause.isPoint())
    {
      sb.append("SDO_POINT_TYPE(");
      double[] p = inClause.getLabelPointXYZ();
      sb.append(p[0]).append(',').append(p[1]).append(',');
      // A NaN z ordinate is written as NULL, so a 2D point stays 2D.
      if (Double.isNaN(p[2])) sb.append("NULL");
      else sb.append(p[2]);
      sb.append("),NULL,NULL)");
    }
    else 
    {
      sb.append("NULL,SDO_ELEM_INFO_ARRAY(");
      int[] elem = inClause.getElemInfo();
      for (int j = 0; j < elem.length; j++)
      {
        sb.append(elem[j]); sb.append(',');
      }
      // Removes the trailing comma left by the loop.
      sb.deleteCharAt(sb.length()-1);
      sb.append("),");
      sb.append("SDO_ORDINATE_ARRAY(");
      double[] ords = inClause.getOrdinatesArray();
      for (int j = 0; j < ords.length; j++)
      {
        sb.append(ords[j]); sb.append(',');
      }
      sb.deleteCharAt(sb.length()-1);
      sb.append("))");
    }
    return sb.toString();
  }
  
  public JGeoRaster getFirstGeoRasterObject() 
  {
    return firstGeoRaster;
  }

  /**
   * Gets a virtual mosaic subset represented by 
   * mosaic parameters and the database statement selecting rdtTable.
   * The caller's input arguments describe where the first 
   * grid has its origin and the output subset's dimensions. 
   * The subset's dimensions are expressed in cell units in the 
   * case of arguments nCol and nRow, and in spatial units in the case of 
   * arguments xMin, yMin, xMax, and yMax.
   * 
   * @param level        image pyramid level, 0,level of the base image; 1,the level 1
   * @param startRow     start Y
   * @param startCol     start X
   * @param endRow       end Y
   * @param endCol       end X
   * 
   * @param layers       0-based original image band numbers in comma-separated string. 
   *                     The subset's bands are taken from the image's bands 
   *                     in the order of this list. Eg, "2,1,0" means
   *                     the subset's band 1 is from the image's 3rd band,
   *                     the subset's band 2 is from the image's 2nd band,
   *                     the subset's band 3 is from the image's 1st band.
   * @param bandCount    total bands of the subset
   * @param cellDepth    subset cell depth
   * @param compression  subset compression type
   * @param interleaving subset Interleaving type
   * @param quality      subset compression quality.
   * @param targetSrid   subset SRID
   * 
   * @param boundsOut    pixel bounds as array of [minX, minY, maxX, maxY]
   * 
   * @return the bytes of the mosaic raster subset
   * @throws GeoRasterException
   */  
  public byte[] getMosaicSubset(
     int     level, 
     long    startRow, long startCol, long endRow, long endCol,      
     String  layers, int bandCount,
     String  cellDepth, String compression, String interleaving, int quality,
     String  targetSrid, 
     long[]  boundsOut, double[] outValues  
  ) throws GeoRasterException 
  {
    // Pixel positions at a pyramid level are scaled by 2^level from the mosaic resolution.
    // With level 1, resolution 10 and startCol 3, x1 is minX + 60.
    int scaleFactor = (int)Math.pow(2.0, (double)level);
    double x1 = this.getExtent(0) + (double)startCol * this.getResolutions(0)*scaleFactor;
    double y1 = this.getExtent(3) - (double)startRow * this.getResolutions(1)*scaleFactor;
    // endCol+1 and endRow+1 reach the far edge of the last requested cell, so that cell falls
    // inside the window.
    double x2 = this.getExtent(0) + (double)(endCol+1) * this.getResolutions(0)*scaleFactor;
    double y2 = this.getExtent(3) - (double)(endRow+1) * this.getResolutions(1)*scaleFactor;

    java.lang.String layerList = getLayerList(layers);
    String part;

    java.io.InputStream imageStream = null;
    java.io.ByteArrayOutputStream baos = null;
    Blob b_src = null;
  
    Connection connection = this.getConnection();
    String cSrid = this.getMetadataObject().getSpatialReferenceInfo().getModelSRID().toString();
    
    // unit from target subset's srid
    String refUnit = null;

    // Without a target SRID, the subset stays in the mosaic SRID and no unit is passed. With one,
    // the mosaic unit name is passed as "unit=<name>".
    if (targetSrid == null || targetSrid.length()==0)
      targetSrid = cSrid;
    else
      refUnit = "unit=" + this.unitName;

    int i_srid = Integer.valueOf(cSrid);
    int o_srid = Integer.valueOf(targetSrid);

    int inBitDepth = RasterInfo.getCellBits(cellDepth);
    
    if (compression == null || compression.length() ==0)
    {
      compression = "NONE";
    }

    // storage settings of the subset
    String dimSize ="";
    // cellDepth is written only when it differs from the mosaic's own cell depth.
    if (cellDepth.equalsIgnoreCase(getMetadataObject().getRasterInfo().getCellDepth()))
    {
      dimSize = "compression="+compression+",interleaving="+interleaving;
    }
    else
    {
      dimSize = "compression="+compression+",cellDepth="+cellDepth+",interleaving="+interleaving;
    }

    // quality is appended only for the two JPEG compression types.
    if (compression.equals("JPEG-B")||compression.equals("JPEG-F"))
    {
      dimSize+=",quality="+quality;
    }            
    
    String mParamStrings = this.getMosaicParameters().toStrings();
    
    try {
      // The element info describes one exterior ring given as a rectangle by its two opposite
      // corners.
      int []box = new int[]{1,1003,3}; // 1-ring polygon
      double []mbr = new double[]{x1,y1,x2,y2};
      // in case that the input points are indefinite
      // but illegal as to 3D mbr, rearrage y
      if (y1>y2) {mbr[1]=y2; mbr[3]=y1;}      
      JGeometry inClause = new JGeometry(2003, i_srid, box, mbr);
      double[] dimRes = new double[2];
      dimRes[0] = this.getResolutions(0) * scaleFactor; 
      dimRes[1] = this.getResolutions(1) * scaleFactor; 
  
      JGeometry [] retOutClause = new JGeometry[1];
      long [] bounds = new long[4];
      this.aggrPkg.setConnection(this.connection);

      // Must match the same test in initializeVM, so the subset is read the same way the extent
      // and resolutions were computed.
      boolean auto2 = (tables!=null && columns!=null && this.conditions==null);

      if (!auto2)
      {
        part = sqlQuery;
        // When conditions are present, the query is rebuilt with a spatial filter, so only rasters
        // touching the window are read.
        if (tables!=null && columns!=null && this.conditions!=null)
          part = buildQuery(connection,tables,columns,this.conditions,inClause);

        // The shorter call is used only when no elevation or reference setting is present. Any
        // single one of them switches to the call that passes all of them.
        if (elevationParam==null && referenceImage==null && referenceHistograms==null
            && referenceValue1==null && referenceValue2==null)              
          b_src = this.aggrPkg.getMosaicSubset(part, 
             new Integer(level),  new Integer(o_srid), null, null,
             inClause, 
             false, false, 
             layerList, dimRes,
             refUnit, mParamStrings,
             retOutClause, 
             bounds, dimSize,  outValues );
        else
          b_src = this.aggrPkg.getMosaicSubset(part, 
             new Integer(level),  
             this.elevationParam,
             new Integer(o_srid), null, null,
             inClause, 
             false, false, 
             layerList, dimRes,
             refUnit, mParamStrings,
             retOutClause, 
             bounds, dimSize,  outValues,
             referenceImage, referenceValue1, 
             referenceValue2,
             referenceHistograms); // histogram matching
      }
      else
      {
        String task1 = getTableNames();
        String task2 = getColumnNames();      
        if (elevationParam==null && referenceImage==null && referenceHistograms==null
            && referenceValue1==null && referenceValue2==null)              
          b_src = this.aggrPkg.getMosaicSubset(
             task1, task2,
             new Integer(level),  new Integer(o_srid), null, null,
             inClause, 
             false, false, 
             layerList, dimRes,
             refUnit, mParamStrings,
             retOutClause, 
             bounds, dimSize,  outValues );
        else
          b_src = this.aggrPkg.getMosaicSubset(
             task1, task2,
             new Integer(level),  
             this.elevationParam,
             new Integer(o_srid), null, null,
             inClause, 
             false, false, 
             layerList, dimRes,
             refUnit, mParamStrings,
             retOutClause, 
             bounds, dimSize,  outValues,
             referenceImage, referenceValue1, 
             referenceValue2,
             referenceHistograms);
      }
  
      // no geometry returned from Java virtual mosaic  
      if (bounds == null || retOutClause[0] == null)
        return null; 

      // save ouput geometry
      this.outputArea = retOutClause[0];
      long xMin = bounds[0];
      long yMin = bounds[1];
      long xMax = bounds[2];
      long yMax = bounds[3];
      
      // boundsOut is filled before the emptiness checks, so the caller receives the bounds even
      // when null is returned.
      if (boundsOut!=null) {
        boundsOut[0] = xMin;
        boundsOut[1] = yMin;
        boundsOut[2] = xMax;
        boundsOut[3] = yMax;
      }
  
      // output directly
      if (xMin>xMax && yMin>yMax)
        return null;

      // if blob is null
      if (b_src == null) return null;

      // length must be computed excluding metadata
      long len = ((xMax-xMin+1)*(yMax-yMin+1)*bandCount*inBitDepth+7)/8; 
      baos = new java.io.ByteArrayOutputStream();
      imageStream = b_src.getBinaryStream();
  
      int inNB = 0;
      int chunk = CHUNKSIZE;
      byte outbuf[] = new byte[chunk];
      long total = 0;
      // Copies the blob in CHUNKSIZE pieces until read reports no more bytes, so the result holds
      // everything the blob stream returns.
      do 
      {
        inNB = imageStream.read(outbuf, 0, chunk);
        if (inNB > 0)
          baos.write(outbuf, 0, inNB);
  
        total += inNB;
      } while (inNB > 0);

      return baos.toByteArray();
    } // end of TRY

    catch(Exception ex)
    {
      throw new GeoRasterException("Exception :" + ex.getMessage());
    }
    finally
    {        
      // free resources
      try { 
        if (imageStream != null) imageStream.close();
        if (baos != null) baos.close();
        if (b_src != null) b_src.free();
      } catch(Exception ex)
      {
        throw new GeoRasterException("Exception :" + ex.getMessage());
      }
    }
  }
  
  /**
   * It constructs the comma-separated string representing a list of band numbers
   * 
   * @param  bandList    a set of 0-based image bands. 
   *                     eg, 2,1,0 means new image's 1st band is 
   *                     from old image band 3; and new image's 2nd band 
   *                     is from old image band 2, and so forth
   * @return the 1-based layer-list string that is used by the function getMosaicSubset
   */
  // construct layer list for mosaic subset
  private static String getLayerList(String bandList)
  {
    String targ = "";
    String sID = "";
    int    iID = 0;
    // Converts 0-based band numbers to 1-based layer numbers: "2,1,0" becomes "3,2,1". Each item
    // must parse as an integer, so an empty string or an item with spaces throws
    // NumberFormatException.
    if (bandList.indexOf(",")>-1)
    {
      sID = bandList.substring(0, bandList.indexOf(","));
      iID = Integer.valueOf(sID).intValue();
      // convert zero-based dimension ID to 1-based layer number
      targ += (iID+1);
      String targ2 = bandList.substring(bandList.indexOf(",")+1);
      while (targ2.indexOf(",")>-1)
      {
        sID = targ2.substring(0, targ2.indexOf(","));
        iID = Integer.valueOf(sID).intValue();
        // convert zero-based dimension ID to 1-based layer number
        targ += "," +(iID+1);        
        targ2 = targ2.substring(targ2.indexOf(",")+1);        
      }      
      iID = Integer.valueOf(targ2).intValue();
      targ += "," +(iID+1);        
    }
    else
    {
      iID = Integer.valueOf(bandList).intValue();
      targ += (iID+1);            
    }
    return targ;
  }

  // set a new connection
  public void setConnection(Connection connection)
  {
    this.connection = connection;
  }

  // refresh mosaic object, and in particular to account mosaic change
  public void refresh()
  {
    // initialize Metadata
    try
    {
      // Re-initializes in the current SRID with null resolutions, so the resolution goes back to
      // the database minimum and no unit conversion applies. Errors are only printed.
      initializeVM(this.getSrid(), null, null);
    }
    catch(GeoRasterException ex)
    {
      ex.printStackTrace();
    }
  }

  /*
  // get the spatial extent of the previous mosaicSubset call
  // a mosaic subset call must precede this call 
  */
  public JGeometry getOutArea()
  {
    // Holds the output geometry of the last subset call that returned one; it is null before any
    // such call.
    return this.outputArea;
  }

  /**
   * Retrieves mosaic parameters
   * 
   * @return mosaic parameters structure
  */
  public MosaicParameters getMosaicParameters()
  {
    return this.mosaicParam;
  }
  
  /**
   * Retrieves the reference image
   * 
   * @return reference imager for histogram matching
  */
  public SdoGeoRaster getReferenceImage()
  {
    return this.referenceImage;
  }
  /**
   * Sets the reference image
   * 
  */
  public void setReferenceImage(SdoGeoRaster img)
  {
    this.referenceImage = img;
  }

  /**
   * Retrieves the first extreme
   * 
  */
  public double [] getReferenceValue1()
  {
    return this.referenceValue1;
  }
  /**
   * Sets the first extreme
   * 
  */
  public void setReferenceValue1(double [] values)
  {
    this.referenceValue1 = values;
  }

  /**
   * Retrieves the second extreme
   * 
  */
  public double [] getReferenceValue2()
  {
    return this.referenceValue2;
  }
  /**
   * Sets the second extreme
   * 
  */
  public void setReferenceValue2(double [] values)
  {
    this.referenceValue2 = values;
  }

  /**
   * Retrieves the histograms.
   * 
  */
  public GeorHistogram [] getReferenceHistograms()
  {
    return this.referenceHistograms;
  }
  /**
   * Sets the histograms.
   * 
  */
  public void setReferenceHistograms(GeorHistogram [] values)
  {
    this.referenceHistograms = values;
  }
  
  /**
   * Returns elevation Parameter string
   * 
  */
  public String getElevationParam() 
  {
    return elevationParam; 
  }

  /**
   * Set elevation Parameter string
   * 
  */
  public void setElevationParam(String elevParam) 
  {
    this.elevationParam = elevParam;
  }
}
