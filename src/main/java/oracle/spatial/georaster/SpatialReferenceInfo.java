package oracle.spatial.georaster;

import java.sql.Struct;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.Util;
import oracle.sql.NUMBER;

/**
 * Describes information about the model and cell coordinate systems and provides
 * methods for transforming coordinates between the model and cell coordinate systems.
 * The Spatial Reference Information is initially empty (null) and is filled in as
 * the populateMetadata method or the various set methods of this class are called.
 */
public class SpatialReferenceInfo
{
    ///////////////////////////////////////////////////////////////////////////
    ///                      INSTANCE VARIABLES                             ///
    ///////////////////////////////////////////////////////////////////////////

    /**
     * X dimension of Model Dimension Description
     */
    public static final String MODEL_DIMENSION_X = "X";

    /**
     * Y dimension of Model Dimension Description
     */
    public static final String MODEL_DIMENSION_Y = "Y";

    /**
     * Z dimension of Model Dimension Description
     */
    public static final String MODEL_DIMENSION_Z = "Z";

    /**
     * T dimension of Model Dimension Description
     */
    public static final String MODEL_DIMENSION_T = "T";

    /**
     * S dimension of Model Dimension Description
     */
    public static final String MODEL_DIMENSION_S = "S";

    /**
     * Unknow type of Georeference Type
     */
    public static final int GEOREFERENCE_TYPE_UNKNOWN = 0;

    /**
     * Affine type of Georeference Type
     */
    public static final int GEOREFERENCE_TYPE_AFFINE = 1;

    /**
     * DLT type of Georeference Type
     */
    public static final int GEOREFERENCE_TYPE_DLT = 2;

    /**
     * RPC type of Georeference Type
     */
    public static final int GEOREFERENCE_TYPE_RPC = 3;

    /**
     * QuadraticPolynomial type of Georeference Type
     */
    public static final int GEOREFERENCE_TYPE_QUADRATICPOLYNOMIAL = 4;

    /**
     * CubicPolynomial type of Georeference Type
     */
    public static final int GEOREFERENCE_TYPE_CUBICPOLYNOMIAL = 5;

    /**
     * QuadraticRational type of Georeference Type
     */
    public static final int GEOREFERENCE_TYPE_QUADRATICRATIONAL = 6;

    /**
     * GCP ControlPoint
     */
    public static final int GCPPOINT_TYPE_CONTROLPOINT = 0;

    /**
     * GCP CheckPoint
     */
    public static final int GCPPOINT_TYPE_CHECKPOINT = 1;

    /**
     * GCP Measured
     */
    public static final int GCPPOINT_STATUS_MEASURED = 0;

    /**
     * GCP Removed
     */
    public static final int GCPPOINT_STATUS_REMOVED = 1;

    /**
     * GCP Estimated
     */
    public static final int GCPPOINT_STATUS_ESTIMATED = 2;

    /**
     * GCP Validated
     */
    public static final int GCPPOINT_STATUS_VALIDATED = 3;

    /**
     * GCP Invalid
     */
    public static final int GCPPOINT_STATUS_INVALID = 4;

    /**
     * MODELTYPE RigorousModel
     */
    public static final int MDGRX_SRM_RIGOROUS        = 0x01;
  
    /**
     * MODELTYPE StoredFunction
     */
    public static final int MDGRX_SRM_STOREDFUNC      = 0x02;
  
    /**
     * MODELTYPE FunctionalFitting
     */
    public static final int MDGRX_SRM_FUNCFITTING     = 0x04;

    /**
     * Owning metadata object, used to reach raster dimensions, the upper-left coordinate and the
     * database connection. The coordinate methods dereference it without a null check.
     */
    private JGeoRasterMeta m_geoRasterMeta = null;

    /**
     * Whether this GeoRaster object (raster-grid) is either spatially referenced
     * to a model space or ungeoreferenced cell space
     */
    private Boolean m_isReferenced = null;

    /**
     * Set to true by the populateMetadata method when the isReferenced element
     * has no value. The getXMLString method then writes an empty isReferenced element.
     */
    private boolean m_isReferencedDefault = false;

    /**
     * Whether this raster-grid is a Rectified image
     */
    private Boolean m_isRectified = null;

    /**
     * Whether this raster-grid is an Orthorectified image
     */
    private Boolean m_isOrthoRectified = null;

    /**
     * A description of this raster-grid.
     */
    private String m_description = null;

    /**
     * The Spatial Reference System identifier (SRID) for the model coordinate information in this raster-grid.
     */
    private Integer m_SRID = null;

    /**
     * Set to true by the populateMetadata method when the SRID element has no value.
     */
    private boolean m_SRIDDefault = false;

    /**
     * The Vertical SRID of the Spatial Reference Information.
     */
    private Integer m_verticalSRID = null;
     
    /**
     * Possible values:
     *  stdorder: X - Y - Z - T - S.
     *  stdorder-XY: X - Y - * - * - *.
     *  stdorder-3D: X - Y - Z - * - *.
     *  3D-YXZ: Y - X - Z - * - *.
     *  SPLS: N - E - L - * - *. - Interpretation of Y, X, and Z as North, East, and Level for Small-Scale Survey tools.
     *  NED: N - E - D - * - *. - Interpretation of Y, X, and Z as North, East, and Depth for Small-Scale Survey tools.
     *  NWU: N - W - U - * - *. - Interpretation of Y, X, and Z as North, West, and Up for Small-Scale Survey tools.
     *  ENU: E - N - U - * - * - Interpretation of X, Y, and Z as East, North, and Up for Small-Scale Survey tools.
     */
    private String m_modelDimensionDescription = null;

    /**
     * Information representing the minimum size of the smallest object detectable on this raster-grid.
     */
    private ResolutionType m_spatialResolution = null;

    /**
     * The spatial tolerance for implementing the model coordinate system for this raster-grid.
     */
    private Double m_spatialTolerance = null;

    /**
     * Indicates where the model coordinate for the UL corner of the UL cell is located.
     * Possible values:<br>
     *  CORNER - the model coordinate points to the UL corner of the UL cell.<br>
     *  CENTER - the model coordinate points to the center of the UL cell.<br>
     */
    private String m_modelCoordinateLocation = null;

    /**
     * Information representing the type flags for this raster-grid.<br>
     *  Value 1 (RigorousModel) indicates that this raster-grid contains a rigorous transformation model.<br>
     *  Value 2 (StoredFunction)  indicates that this raster-grid contains a stored function to be used with a generic photogrammetric model.<br>
     *  Value 4 (FunctionalFitting)  indicates that this raster-grid contains a set of coefficients that define a functional fitting model.<br>
     */
    private int m_modelType = 0;
    
    /**
     * Created on demand by the polynomial setters or by populateMetadata. While it is null, the
     * polynomial getters return null.
     */
    private RationalPolynomialType m_polynomialModel = null;

    private String m_gcpTableName = null; //The name of the table or view that has the GCP requirement

    /**
     * Created on demand by the GCP setters or by populateMetadata, which replaces it whenever the
     * element appears.
     */
    private GCPGeoreferenceType m_gcpGeoreferenceModel = null; //The GCP requirement if the members is not null

    ///////////////////////////////////////////////////////////////////////////
    ///                         CONSTRUCTORS                                ///
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Default constructor.
     *
     * Declared private so that no one can call it.  Use the constructor that
     * takes a JGeoRasterMeta object so that this object can create its XML data
     * structures properly.
     */
    private SpatialReferenceInfo() {
    }

    /**
     * Create a new instance of a SpatialReferenceInfo object.
     *
     * @param geoRasterMeta - The JGeoRasterMeta object this SpatialReferenceInfo object belongs to.
     */
    protected SpatialReferenceInfo(JGeoRasterMeta geoRasterMeta)
    {
        // The owner is stored before initialize runs, and initialize only resets fields.
        m_geoRasterMeta = geoRasterMeta;
        initialize();
    }


    ///////////////////////////////////////////////////////////////////////////
    ///                         PUBLIC METHODS                              ///
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Get whether this GeoRaster object (raster-grid) is either spatially referenced
     * to a model space or ungeoreferenced cell space
     *
     * @returns boolean whether this GeoRaster object (raster-grid) is either
     *          spatially referenced to a model space or ungeoreferenced cell space
     */
    public Boolean isReferenced()
    {
        // Null until set or loaded. The coordinate conversion methods unbox it and throw
        // NullPointerException while it is null.
        return m_isReferenced;
    }

    /**
     * Set whether this GeoRaster object (raster-grid) is either spatially referenced
     * to a model space or ungeoreferenced cell space.
     *
     * @param isReferenced - whether this GeoRaster object (raster-grid) is either
     *          spatially referenced to a model space or ungeoreferenced cell space
     */
    public void setReferenced(Boolean isReferenced)
    {
        m_isReferenced = isReferenced;
    }

    /**
     * Get whether this raster-grid consists of elements that have not been geometrically transformed
     * to fit onto a plane by photographic distortions, topographic relief, or relief displacement.
     *
     * The setReferenced and setRectified methods are used to set if a GeoRaster object (raster-grid) is either
     * spatially referenced to a model space or ungeoreferenced cell space,
     * and if a raster-grid consists of elements that have not been geometrically transformed.
     * <pre>
     * If isReferenced() returns false and isRectified() returns false,
     *  then you are working with a non-georectified image.<br>
     * If isReferenced() returns false and isRectified() returns true,
     *  then you are working with a georectified image.<br>
     * If isReferenced() returns true and isRectified() returns either true or false,
     *  then you are working with a georeferenced image.
     *  </pre>
     *
     * @returns boolean whether this raster-grid consists of elements that have
     *          not been geometrically transformed
     */
    public Boolean isRectified()
    {
        return m_isRectified;
    }

    /**
     * Set whether this raster-grid consists of elements that have
     * not been geometrically transformed to fit onto a plane by
     * photographic distortions, topographic relief, or relief displacement.
     *
     * @param isRectified - whether this raster-grid consists of elements that have
     *          not been geometrically transformed
     */
    public void setRectified(Boolean isRectified)
    {
        m_isRectified = isRectified;
    }

    /**
     * Get whether this raster-grid consists of elements that have been transformed to fit onto
     * a plane such that the effects of topographic relief and relief displacement have been removed.
     *
     * @returns boolean whether this raster-grid consists of elements that
     *          have been transformed
     */
    public Boolean isOrthoRectified()
    {
        return m_isOrthoRectified;
    }

    /**
     * Set whether this raster-grid consists of elements that have
     * been transformed to fit onto a plane such that the effects
     * of topographic relief and relief displacement have been removed.
     *
     * @param isOrthoRectified - whether this raster-grid consists of elements that
     *          have been transformed
     */
    public void setOrthoRectified(Boolean isOrthoRectified)
    {
        m_isOrthoRectified = isOrthoRectified;
    }

    /**
     * Get a description of this raster-grid.
     *
     * @returns string description of this raster-grid.
     */
    public String getDescription()
    {
        return m_description;
    }

    /**
     * Set a description of this raster-grid.
     *
     * @param description - string description of this raster-grid.
     */
    public void setDescription(String description)
    {
        m_description = description;
    }

    /**
     * Get the Spatial Reference System identifier (SRID) for the model coordinate information in this raster-grid.
     *
     * @returns integer Spatial Reference System identifier (SRID) for the model coordinate information in this raster-grid.
     */
    public Integer getModelSRID()
    {
        return m_SRID;
    }

    /**
     * Set the Spatial Reference System identifier (SRID) for the model coordinate information in this raster-grid.
     *
     * @param srid - Spatial Reference System identifier (SRID) for the model coordinate information in this raster-grid.
     */
    public void setModelSRID(Integer srid)
    {
        m_SRID = srid;
    }

   
    /**
     * Get the Vertical SRID for the model coordinate information in this raster-grid .
     *
     * @return integer Vertical Spatial Reference System identifier (SRID) for the model coordinate information in this raster-grid.
     */
    public Integer getVerticalSRID()
    {
         return m_verticalSRID;
    }

    /**
     * Set the Vertical SRID for the model coordinate information in this raster-grid .
     *
     * @param vertical_srid - Vertical Spatial Reference System identifier (SRID) for the model coordinate information in this raster-grid.
     */
    protected void setVerticalSRID(Integer vertical_srid)
    {
        m_verticalSRID =  vertical_srid;
    }
    

    /**
     * Get a description of the  model dimension for this raster-grid.
     *
     * @returns string description of the  model dimension for this raster-grid.
     */
    public String getModelDimensionDescription()
    {
        return m_modelDimensionDescription;
    }

    /**
     * Set a description of the  model dimension for this raster-grid.
     *
     * @param mdd - string description of the  model dimension for this raster-grid.
     */
    public void setModelDimensionDescription(String mdd)
    {
        m_modelDimensionDescription = mdd;
    }

    /**
     * Get information representing the  minimum size of the smallest object detectable on this raster-grid.
     *
     * @param dimension - the name of the dimension for the smallest object detectable on this raster-grid. Either X, Y, Z, T, or S.
     * @returns the spatial resolution.
     */
    public Double getSpatialResolution(String dimension)
    {
        // Names match X, Y, Z, T and S exactly and case-sensitively. Any other name returns null,
        // and a null name throws NullPointerException.
        if (dimension.equals(SpatialReferenceInfo.MODEL_DIMENSION_X))
        {
            return m_spatialResolution.m_xResolution;
        }
        if (dimension.equals(SpatialReferenceInfo.MODEL_DIMENSION_Y))
        {
            return m_spatialResolution.m_yResolution;
        }
        if (dimension.equals(SpatialReferenceInfo.MODEL_DIMENSION_Z))
        {
            return m_spatialResolution.m_zResolution;
        }
        if (dimension.equals(SpatialReferenceInfo.MODEL_DIMENSION_T))
        {
            return m_spatialResolution.m_tResolution;
        }
        if (dimension.equals(SpatialReferenceInfo.MODEL_DIMENSION_S))
        {
            return m_spatialResolution.m_sResolution;
        }
        else
        {
            return null;
        }
    }


    /*
     * Returns the X and Y spatial resolutions of this raster-grid
     * calculated from the SpatialReferenceInfo of this raster-grid.
     *
     * @param level - resolution level resolution of interest. 0 - full, 1 - 1/2, 2 - 1/4, 3 - 1/8 ...
     *                           if level is negative, the full resolution values are returned.
     * @return double[] - array with 2 elements describing the resolutions
     *                          First element is the X spatial resolution.
     *                          Second element is the Y spatial resolution.
     */
    public double[] computeSpatialResolutions(int level)
    {
        // Dimension 1 is read as the row count and dimension 0 as the column count. A missing
        // upper-left coordinate counts as 0.
        long h = m_geoRasterMeta.getRasterInfo().getDimensionSize(1);
        long w = m_geoRasterMeta.getRasterInfo().getDimensionSize(0);
        long ultX=0;
        if(m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
            ultX = m_geoRasterMeta.getRasterInfo().getULTCoordinate(0);
        long ultY=0;
        if(m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
            ultY = m_geoRasterMeta.getRasterInfo().getULTCoordinate(1);
        
        // Four samples sit at edge midpoints: top and bottom share column w/2, left and right
        // share row h/2. Integer division floors, so w = 1001 samples column 500.
        // getModelCoordinate returns null when the raster is not referenced, and the array reads
        // below then throw NullPointerException.
        double [] modelTop = m_geoRasterMeta.getSpatialReferenceInfo().getModelCoordinate(w/2 + ultX, 0 + ultY ,0); 
        double [] modelLeft = m_geoRasterMeta.getSpatialReferenceInfo().getModelCoordinate(0 + ultX, h/2 + ultY,0); 
        double [] modelBottom = m_geoRasterMeta.getSpatialReferenceInfo().getModelCoordinate(w/2 + ultX, (h-1) + ultY,0); 
        double [] modelRight = m_geoRasterMeta.getSpatialReferenceInfo().getModelCoordinate((w-1) + ultX, h/2 + ultY,0); 
        double [] spatialResolutions = new double[2];

        
        double diffX = modelBottom[0] - modelTop[0];
        double diffY = modelBottom[1] - modelTop[1];
        // Element 0 is the model distance from the top sample to the bottom sample over the h-1
        // row steps between them. Example: 1001 rows at 2 model units per row span 2000 units over
        // 1000 steps, giving 2.0. A one-row raster compares a point with itself and gives 0/0 =
        // NaN.
        spatialResolutions[0] = Math.sqrt(diffX*diffX + diffY*diffY) / (h-1);
        
        diffX = modelRight[0] - modelLeft[0];
        diffY = modelRight[1] - modelLeft[1];
        // Element 1 does the same with the left and right samples over w-1 column steps. A
        // one-column raster gives NaN.
        spatialResolutions[1] = Math.sqrt(diffX*diffX + diffY*diffY) / (w-1);

        // A negative level returns the full-resolution values. The samples above are always taken
        // at level 0.
        if( level < 0)
        {
           return spatialResolutions;
        }
        
        // At each level a cell covers twice the distance of the level below, so the factor is
        // 2^level: level 2 turns 2.0 into 8.0.
        double factor = Math.pow(2.0, (double) level);

        spatialResolutions[0] *= factor;
        spatialResolutions[1] *= factor;

        return spatialResolutions;
    }

    /**
     * Set information representing the minimum size of the smallest object detectable on this raster-grid.
     *
     * @param dimension - the name of the dimension for the smallest object detectable on this raster-grid. Either X, Y, Z, T, or S.
     * @param resolution - the spatial resolution.
     */
    public void setSpatialResolution(String dimension, Double resolution)
    {
        // An unrecognised dimension name is ignored.
        if (dimension.equals(SpatialReferenceInfo.MODEL_DIMENSION_X))
        {
            m_spatialResolution.m_xResolution = resolution;
        }
        else if (dimension.equals(SpatialReferenceInfo.MODEL_DIMENSION_Y))
        {
            m_spatialResolution.m_yResolution = resolution;
        }
        else if (dimension.equals(SpatialReferenceInfo.MODEL_DIMENSION_Z))
        {
            m_spatialResolution.m_zResolution = resolution;
        }
        else if (dimension.equals(SpatialReferenceInfo.MODEL_DIMENSION_T))
        {
            m_spatialResolution.m_tResolution = resolution;
        }
        else if (dimension.equals(SpatialReferenceInfo.MODEL_DIMENSION_S))
        {
            m_spatialResolution.m_sResolution = resolution;
        }
    }

    /**
     * Get the spatial tolerance for implementing the model coordinate system for this raster-grid.
     *
     * @returns Double spatial tolerance for implementing the model coordinate system for this raster-grid.
     */
    public Double getSpatialTolerance()
    {
        return m_spatialTolerance;
    }

    /**
     * Set the spatial tolerance for implementing the model coordinate system for this raster-grid.
     *
     * @param tolerance - spatial tolerance for implementing the model coordinate system for this raster-grid.
     */
    public void setSpatialTolerance(Double tolerance)
    {
        m_spatialTolerance = tolerance;
    }

    /**
     * Get whether where the model coordinate for the UL corner of the UL cell is located.
     *
     * Possible values:<br>
     *  "CORNER" - the model coordinate points to the UL corner of the UL cell.<br>
     *  "CENTER" - the model coordinate points to the center of the UL cell.<br>
     *
     * @returns String "CENTER" or "CORNER"
     */
    public String getModelCoordinateLocation()
    {
        return m_modelCoordinateLocation;
    }

    /**
     * Set where the model coordinate for the UL corner of the UL cell is located.
     *
     * Possible values:<br>
     *  "CORNER" - the model coordinate points to the UL corner of the UL cell.<br>
     *  "CENTER" - the model coordinate points to the center of the UL cell.<br>
     *
     * @param location
     */
    public void setModelCoordinateLocation(String location)
    {
        m_modelCoordinateLocation = location;
    }

    /**
     * Indicates if this SpatialReferenceInfo contains a Rigorous Model,
     * a Stored Functions or Functional Fitting.
     *
     * @returns add of 1 for Rigorous Model, 2 for Stored Functions,
     *                 4 for Functional Fitting
     */
    public int getModelType()
    {
        // A bit set of the MDGRX_SRM flags: 5 means a rigorous model plus functional fitting.
        return m_modelType;
    }

    /**
     * Set the model type this SpatialReferenceInfo contains a Rigorous Model,
     * a Stored Functions and Functional Fitting.
     *
     * @param modelType - add of 1 for Rigorous Model, 2 for Stored Functions,
     *                            4 for Functional Fitting
     */
    public void setModelType(int modelType)
    {
        // Stored as given, with no check against the defined bits. The writers emit one element
        // per known bit that is set.
        m_modelType = modelType;
    }

    /**
     * Get the rowOff coeffcient of the polynomialModel
     *
     * @return the rowOff coeffcient of the polynomialModel
     */
    protected Double getPolynomialRowOff(){
        // The getters return null while no polynomial model exists and never create one.
        return (m_polynomialModel==null)?null:m_polynomialModel.m_rowOff;
    }

    /**
     * Set the rowOff coeffcient of the polynomialModel
     *
     * @param rowOff coeffcient
     */
    protected void setPolynomialRowOff(Double rowOff){
        // The setters create the polynomial model on first use. Its four polynomials start with
        // pType 1 and a null nVars, order and nCoefficients, so validate and the writers fail
        // until those are set.
        if( m_polynomialModel==null )
            m_polynomialModel = new RationalPolynomialType();
        m_polynomialModel.m_rowOff = rowOff;
    }


    /**
     * Get the columnOff coeffcient of the polynomialModel
     *
     * @return the columnOff coeffcient
     */
    protected Double getPolynomialColumnOff(){
        return (m_polynomialModel==null)?null:m_polynomialModel.m_columnOff;
    }

    /**
     * Set the columnOff coeffcient of the polynomialModel
     *
     * @param columnOff coeffcient of the polynomialModel
     */
    protected void setPolynomialColumnOff(Double columnOff){
        if( m_polynomialModel==null )
            m_polynomialModel = new RationalPolynomialType();
        m_polynomialModel.m_columnOff = columnOff;
    }


   /**
     * Get the xOff coeffcient of the polynomialModel
     *
     * @return the xOff coefficient of the polynomialModel
     */
    protected Double getPolynomialXOff(){
        return (m_polynomialModel==null)?null:m_polynomialModel.m_xOff;
    }

    /**
     * Set the xOff coeffcient of the polynomialModel
     *
     * @param xOff coeffcient of the polynomialModel
     */
    protected void setPolynomialXOff(Double xOff){
        if( m_polynomialModel==null )
            m_polynomialModel = new RationalPolynomialType();
        m_polynomialModel.m_xOff = xOff;
    }


    /**
     * Get the yOff coeffcient of the polynomialModel
     *
     * @return the yOff coefficient of the polynomialModel
     */
    protected Double getPolynomialYOff(){
        return (m_polynomialModel==null)?null:m_polynomialModel.m_yOff;
    }

    /**
     * Set the yOff coeffcient of the polynomialModel
     *
     * @param yOff coeffcient of the polynomialModel
     */
    protected void setPolynomialYOff(Double yOff){
        if( m_polynomialModel==null )
            m_polynomialModel = new RationalPolynomialType();
        m_polynomialModel.m_yOff = yOff;
    }


    /**
     * Get the zOff coeffcient of the polynomialModel
     *
     * @return the zOff coefficient of the polynomialModel
     */
    protected Double getPolynomialZOff(){
        return (m_polynomialModel==null)?null:m_polynomialModel.m_zOff;
    }

    /**
     * Set the zOff coeffcient of the polynomialModel
     *
     * @param zOff coeffcient of the polynomialModel
     */
    protected void setPolynomialZOff(Double zOff){
        if( m_polynomialModel==null )
            m_polynomialModel = new RationalPolynomialType();
        m_polynomialModel.m_zOff = zOff;
    }


    /**
     * Get the rowScale coeffcient of the polynomialModel
     *
     * @return the rowScale coefficient of the polynomialModel
     */
    protected Double getPolynomialRowScale(){
        return (m_polynomialModel==null)?null:m_polynomialModel.m_rowScale;
    }

    /**
     * Set the rowScale coeffcient of the polynomialModel
     *
     * @param rowScale coeffcient of the polynomialModel
     */
    protected void setPolynomialRowScale(Double rowScale){
        if( m_polynomialModel==null )
            m_polynomialModel = new RationalPolynomialType();
        m_polynomialModel.m_rowScale = rowScale;
    }

    
    /**
     * Get the columnScale coeffcient of the polynomialModel
     *
     * @return the columnScale coeffcient of the polynomialModel
     */
    protected Double getPolynomialColumnScale(){
        return (m_polynomialModel==null)?null:m_polynomialModel.m_columnScale;
    }

    /**
     * Set the columnScale coeffcient of the polynomialModel
     *
     * @param columnScale coeffcient of the polynomialModel
     */
    protected void setPolynomialColumnScale(Double columnScale){
        if( m_polynomialModel==null )
            m_polynomialModel = new RationalPolynomialType();
        m_polynomialModel.m_columnScale = columnScale;
    }

    /**
     * Get the xScale coeffcient of the polynomialModel
     *
     * @return the xScale coeffcient of the polynomialModel
     */
    protected Double getPolynomialXScale(){
        return (m_polynomialModel==null)?null:m_polynomialModel.m_xScale;
    }

    /**
     * Set the xScale coeffcient of the polynomialModel
     *
     * @param xScale coeffcient of the polynomialModel
     */
    protected void setPolynomialXScale(Double xScale){
        if( m_polynomialModel==null )
            m_polynomialModel = new RationalPolynomialType();
        m_polynomialModel.m_xScale = xScale;
    }

    /**
     * Get the yScale coeffcient of the polynomialModel
     *
     * @return the yScale coeffcient of the polynomialModel
     */
    protected Double getPolynomialYScale(){
        return (m_polynomialModel==null)?null:m_polynomialModel.m_yScale;
    }

    /**
     * Set the yScale coeffcient of the polynomialModel
     *
     * @param yScale coeffcient of the polynomialModel
     */
    protected void setPolynomialYScale(Double yScale){
        if( m_polynomialModel==null )
            m_polynomialModel = new RationalPolynomialType();
        m_polynomialModel.m_yScale = yScale;
    }

    /**
     * Get the zScale coeffcient of the polynomialModel
     *
     * @return the zScale coeffcient of thepolynomialModel
     */
    protected Double getPolynomialZScale(){
        return (m_polynomialModel==null)?null:m_polynomialModel.m_zScale;
    }

    /**
     * Set the zScale coeffcient of the polynomialModel
     *
     * @param zScale coeffcient of the polynomialModel
     */
    protected void setPolynomialZScale(Double zScale){
        if( m_polynomialModel==null )
            m_polynomialModel = new RationalPolynomialType();
        m_polynomialModel.m_zScale = zScale;
    }

    /**
     * Get the rowRMS error of the polynomialModel
     *
     * @return the rowRMS error of the polynomialModel
     */
    protected Double getPolynomialRowRMS(){
        return (m_polynomialModel==null)?null:m_polynomialModel.m_rowRMS;
    }

    /**
     * Set the rowRMS coeffcient of the polynomialModel
     *
     * @param rowRMS coeffcient of the polynomialModel
     */
   protected void setPolynomialRowRMS(Double rowRMS){
       if( m_polynomialModel==null )
           m_polynomialModel = new RationalPolynomialType();
       m_polynomialModel.m_rowRMS = rowRMS;
   }

    /**
     * Get the columnRMS coeffcient of the polynomialModel
     *
     * @return the columnRMS coefficient of the polynomialModel
     */
    protected Double getPolynomialColumnRMS(){
        return (m_polynomialModel==null)?null:m_polynomialModel.m_columnRMS;
    }

    /**
     * Set the columnRMS coefficient of the polynomialModel
     *
     * @param columnRMS coeffcient of the polynomialModel
     */
    protected void setPolynomialColumnRMS(Double columnRMS){
        if( m_polynomialModel==null )
            m_polynomialModel = new RationalPolynomialType();
        m_polynomialModel.m_columnRMS = columnRMS;
    }

    /**
     * Get the total RMS of the polynomialModel
     *
     * @return the total RMS of the polynomialModel
     */
    protected Double getPolynomialTotalRMS(){
        return (m_polynomialModel==null)?null:m_polynomialModel.m_totalRMS;
    }


    /**
     * Get the xRMS coefficient of the polynomialModel
     *
     * @return the xRMS coefficient of the polynomialModel
     */
    Double getPolynomialXRMS(){
        return (m_polynomialModel==null)?null:m_polynomialModel.m_xRMS;
    }
    /**
     * Get the yRMS coefficient of the polynomialModel
     *
     * @return the yRMS coefficient of the polynomialModel
     */
    Double getPolynomialYRMS(){
        return (m_polynomialModel==null)?null:m_polynomialModel.m_yRMS;
    }
    /**
     * Get the zRMS coefficient of the polynomialModel
     *
     * @return the zRMS coefficient of the polynomialModel
     */
    Double getPolynomialZRMS(){
        return (m_polynomialModel==null)?null:m_polynomialModel.m_zRMS;
    }
    /**
     * Get the totalModelRMS of the polynomialModel
     *
     * @return the totalModelRMS of the polynomialModel
     */
    Double getPolynomialModelTotalRMS(){
        return (m_polynomialModel==null)?null:m_polynomialModel.m_totalModelRMS;
    }

    /**
     * Set the total RMS of the polynomialModel
     *
     * @param totalRMS coeffcient of the polynomialModel
     */
    protected void setPolynomialTotalRMS(Double totalRMS){
        if( m_polynomialModel==null )
            m_polynomialModel = new RationalPolynomialType();
        m_polynomialModel.m_totalRMS = totalRMS;
    }
   
    /**
     * Get the pType of polynomial p
     *
     * @return the pType of polynomial p
     */
    protected Integer get_pPolynomial_pType(){
        return (m_polynomialModel==null)?null:m_polynomialModel.m_pPolynomial.m_pType;
    }

    /**
     * Set the pType of polynomial p
     *
     * @param pType of polynomial p
     */
    protected void set_pPolynomial_pType(Integer pType){
        if( m_polynomialModel==null )
            m_polynomialModel = new RationalPolynomialType();
        m_polynomialModel.m_pPolynomial.m_pType = pType;
        // Clearing the default flag makes the writers emit pType.
        m_polynomialModel.m_pPolynomial.m_pTypeDefault = false;
    }

    /**
     * Get the nVars of polynomial p
     *
     * @return the nVars of polynomial p
     */
    protected Integer get_pPolynomial_nVars(){
        return (m_polynomialModel==null)?null:m_polynomialModel.m_pPolynomial.m_nVars;
    }

    /**
     * Set the nVars of polynomial p
     *
     * @param nVars of polynomial p
     */
    protected void set_pPolynomial_nVars(Integer nVars){
        if( m_polynomialModel==null )
            m_polynomialModel = new RationalPolynomialType();
        m_polynomialModel.m_pPolynomial.m_nVars = nVars;
    }

    /**
     * Get the order of polynomial p
     *
     * @return the order of polynomial p
     */
    protected Integer get_pPolynomial_order(){
        return (m_polynomialModel==null)?null:m_polynomialModel.m_pPolynomial.m_order;
    }

    /**
     * Set the order of polynomial p
     *
     * @param order of polynomial p
     */
    protected void set_pPolynomial_order(Integer order){
        if( m_polynomialModel==null )
            m_polynomialModel = new RationalPolynomialType();
        m_polynomialModel.m_pPolynomial.m_order = order;
    }


    /**
     * Get the nCoefficients of polynomial p
     *
     * @return the nCoefficients of polynomial p
     */
    protected Integer get_pPolynomial_nCoefficients(){
        return (m_polynomialModel==null)?null:m_polynomialModel.m_pPolynomial.m_nCoefficients;
    }


    /**
     * Set the nCoefficients of polynomial p
     *
     * @param nCoefficients of polynomial p
     */
    protected void set_pPolynomial_polynomial_nCoefficients(Integer nCoefficients){
        if( m_polynomialModel==null )
            m_polynomialModel = new RationalPolynomialType();
        m_polynomialModel.m_pPolynomial.m_nCoefficients = nCoefficients;
    }

    /**
     * Get the polynomial coefficients of polynomial p
     *
     * @return the coefficients of polynomial p
     */
    protected Vector get_pPolynomial_polynomialCoefficients(){
        // Returns the stored Vector itself, so changes made by the caller change the model.
        return (m_polynomialModel==null)?null:m_polynomialModel.m_pPolynomial.m_polynomialCoefficients;
    }

    /**
     * Set the polynomial coefficients of polynomial p
     *
     * @param PolynomialCoefficients coefficients of polynomial p
     */
    protected void set_pPolynomial_polynomialCoefficients(Vector PolynomialCoefficients){
        if( m_polynomialModel==null )
            m_polynomialModel = new RationalPolynomialType();
        // Stores the caller's Vector as given. Elements must be Double, because the writers cast
        // each one.
        m_polynomialModel.m_pPolynomial.m_polynomialCoefficients = PolynomialCoefficients;
    }

     /**
     * Get the pType of polynomial q
     *
     * @return the pType of polynomial q
     */
    protected Integer get_qPolynomial_pType(){
        return (m_polynomialModel==null)?null:m_polynomialModel.m_qPolynomial.m_pType;
    }

    /**
     * Set the pType of polynomial q
     *
     * @param pType of polynomial q
     */
    protected void set_qPolynomial_pType(Integer pType){
        if( m_polynomialModel==null )
            m_polynomialModel = new RationalPolynomialType();
        m_polynomialModel.m_qPolynomial.m_pType = pType;
        m_polynomialModel.m_qPolynomial.m_pTypeDefault = false;
    }

    /**
     * Get the nVars of polynomial q
     *
     * @return the nVars of polynomial q
     */
    protected Integer get_qPolynomial_nVars(){
        return (m_polynomialModel==null)?null:m_polynomialModel.m_qPolynomial.m_nVars;
    }

    /**
     * Set the nVars of polynomial q
     *
     * @param nVars of polynomial q
     */
    protected void set_qPolynomial_nVars(Integer nVars){
        if( m_polynomialModel==null )
            m_polynomialModel = new RationalPolynomialType();
        m_polynomialModel.m_qPolynomial.m_nVars = nVars;
    }

    /**
     * Get the order of polynomial q
     *
     * @return the order of polynomial q
     */
    protected Integer get_qPolynomial_order(){
        return (m_polynomialModel==null)?null:m_polynomialModel.m_qPolynomial.m_order;
    }

    /**
     * Set the order of polynomial q
     *
     * @param order of polynomial q
     */
    protected void set_qPolynomial_order(Integer order){
        if( m_polynomialModel==null )
            m_polynomialModel = new RationalPolynomialType();
        m_polynomialModel.m_qPolynomial.m_order = order;
    }

    /**
     * Get the nCoefficients of polynomial q
     *
     * @return the nCoefficients of polynomial q
     */
    protected Integer get_qPolynomial_nCoefficients(){
        return (m_polynomialModel==null)?null:m_polynomialModel.m_qPolynomial.m_nCoefficients;
    }

    /**
     * Set the nCoefficients of polynomial q
     *
     * @param nCoefficients of polynomial q
     */
    protected void set_qPolynomial_polynomial_nCoefficients(Integer nCoefficients){
        if( m_polynomialModel==null )
            m_polynomialModel = new RationalPolynomialType();
        m_polynomialModel.m_qPolynomial.m_nCoefficients = nCoefficients;
    }

    /**
     * Get the polynomial coefficients of polynomial q
     *
     * @return the polynomial coefficient of polynomial q
     */
    protected Vector get_qPolynomial_polynomialCoefficients(){
        return (m_polynomialModel==null)?null:m_polynomialModel.m_qPolynomial.m_polynomialCoefficients;
    }

    /**
     * Set the polynomial coefficients of polynomial q
     *
     * @param polynomial coefficient of polynomial q
     */
    protected void set_qPolynomial_polynomialCoefficients(Vector polynomialCoefficients){
        if( m_polynomialModel==null )
            m_polynomialModel = new RationalPolynomialType();
        m_polynomialModel.m_qPolynomial.m_polynomialCoefficients = polynomialCoefficients;
    }

    /**
     * Get the pType of polynomial r
     *
     * @return the pType of polynomial r
     */
    protected Integer get_rPolynomial_pType(){
        return (m_polynomialModel==null)?null:m_polynomialModel.m_rPolynomial.m_pType;
    }

    /**
     * Set the pType of polynomial r
     *
     * @param pType of polynomial r
     */
    protected void set_rPolynomial_pType(Integer pType){
        if( m_polynomialModel==null )
            m_polynomialModel = new RationalPolynomialType();
        m_polynomialModel.m_rPolynomial.m_pType = pType;
        m_polynomialModel.m_rPolynomial.m_pTypeDefault = false;
    }

    /**
     * Get the nVars of polynomial r
     *
     * @return the nVars of polynomial r
     */
    protected Integer get_rPolynomial_nVars(){
        return (m_polynomialModel==null)?null:m_polynomialModel.m_rPolynomial.m_nVars;
    }

    /**
     * Set the nVars of polynomial r
     *
     * @param nVars of polynomial r
     */
    protected void set_rPolynomial_nVars(Integer nVars){
        if( m_polynomialModel==null )
            m_polynomialModel = new RationalPolynomialType();
        m_polynomialModel.m_rPolynomial.m_nVars = nVars;
    }

    /**
     * Get the order of polynomial r
     *
     * @return the order of polynomial r
     */
    protected Integer get_rPolynomial_order(){
        return (m_polynomialModel==null)?null:m_polynomialModel.m_rPolynomial.m_order;
    }

    /**
     * Set the order of polynomial r
     *
     * @param order of polynomial r
     */
    protected void set_rPolynomial_order(Integer order){
        if( m_polynomialModel==null )
            m_polynomialModel = new RationalPolynomialType();
        m_polynomialModel.m_rPolynomial.m_order = order;
    }

    /**
     * Get the nCoefficients of polynomial r
     *
     * @return the nCoefficients of polynomial r
     */
    protected Integer get_rPolynomial_nCoefficients(){
        return (m_polynomialModel==null)?null:m_polynomialModel.m_rPolynomial.m_nCoefficients;
    }


    /**
     * Set the nCoefficients of polynomial r
     *
     * @param nCoefficients of polynomial r
     */
    protected void set_rPolynomial_polynomial_nCoefficients(Integer nCoefficients){
        if( m_polynomialModel==null )
            m_polynomialModel = new RationalPolynomialType();
        m_polynomialModel.m_rPolynomial.m_nCoefficients = nCoefficients;
    }

    /**
     * Get the polynomial coefficients of polynomial r
     *
     * @return the coefficients of polynomial r
     */
    protected Vector get_rPolynomial_polynomialCoefficients(){
        return (m_polynomialModel==null)?null:m_polynomialModel.m_rPolynomial.m_polynomialCoefficients;
    }

    /**
     * Set the polynomial coefficients of polynomial r
     *
     * @param polynomial coefficient of polynomial r
     */
    protected void set_rPolynomial_polynomialCoefficients(Vector polynomialCoefficients){
        if( m_polynomialModel==null )
            m_polynomialModel = new RationalPolynomialType();
        m_polynomialModel.m_rPolynomial.m_polynomialCoefficients = polynomialCoefficients;
    }

    /**
     * Get the pType of polynomial s
     *
     * @return the pType of polynomial s
     */
    protected Integer get_sPolynomial_pType(){
        return (m_polynomialModel==null)?null:m_polynomialModel.m_sPolynomial.m_pType;
    }

    /**
     * Set the pType of polynomial s
     *
     * @param pType of polynomial s
     */
    protected void set_sPolynomial_pType(Integer pType){
        if( m_polynomialModel==null )
            m_polynomialModel = new RationalPolynomialType();
        m_polynomialModel.m_sPolynomial.m_pType = pType;
        m_polynomialModel.m_sPolynomial.m_pTypeDefault = false;
    }

    /**
     * Get the nVars of polynomial s
     *
     * @return the nVars of polynomial s
     */
    protected Integer get_sPolynomial_nVars(){
        return (m_polynomialModel==null)?null:m_polynomialModel.m_sPolynomial.m_nVars;
    }

    /**
     * Set the nVars of polynomial s
     *
     * @param nVars of polynomial s
     */
    protected void set_sPolynomial_nVars(Integer nVars){
        if( m_polynomialModel==null )
            m_polynomialModel = new RationalPolynomialType();
        m_polynomialModel.m_sPolynomial.m_nVars = nVars;
    }

    /**
     * Get the order of polynomial s
     *
     * @return the order of polynomial s
     */
    protected Integer get_sPolynomial_order(){
        return (m_polynomialModel==null)?null:m_polynomialModel.m_sPolynomial.m_order;
    }

    /**
     * Set the order of polynomial s
     *
     * @param order of polynomial s
     */
    protected void set_sPolynomial_order(Integer order){
        if( m_polynomialModel==null )
            m_polynomialModel = new RationalPolynomialType();
        m_polynomialModel.m_sPolynomial.m_order = order;
    }

    /**
     * Get the nCoefficients of polynomial s
     *
     * @return the nCoefficients of polynomial s
     */
    protected Integer get_sPolynomial_nCoefficients(){
        return (m_polynomialModel==null)?null:m_polynomialModel.m_sPolynomial.m_nCoefficients;
    }


    /**
     * Set the nCoefficients of polynomial s
     *
     * @param nCoefficients of polynomial s
     */
    protected void set_sPolynomial_polynomial_nCoefficients(Integer nCoefficients){
        if( m_polynomialModel==null )
            m_polynomialModel = new RationalPolynomialType();
        m_polynomialModel.m_sPolynomial.m_nCoefficients = nCoefficients;
    }

    /**
     * Get the polynomial coefficients of polynomial s
     *
     * @return the coefficients of polynomial s
     */
    protected Vector get_sPolynomial_polynomialCoefficients(){
        return (m_polynomialModel==null)?null:m_polynomialModel.m_sPolynomial.m_polynomialCoefficients;
    }

    /**
     * Set the polynomial coefficients of polynomial s
     *
     * @param polynomial coefficient of polynomial s
     */
    protected void set_sPolynomial_polynomialCoefficients(Vector polynomialCoefficients){
        if( m_polynomialModel==null )
            m_polynomialModel = new RationalPolynomialType();
        m_polynomialModel.m_sPolynomial.m_polynomialCoefficients = polynomialCoefficients;
    }

    /**
     * Get the GcpFFMethod of the raster
     *
     * @return the GcpFFMethod of the raster, or -1 if there is no GCP georeference model
     */
    public int getGcpFFMethod(){
        // -1 means no GCP model. A model created by setGcpPoints or addGcpPoints has a null
        // FFMethod, which also returns -1.
        if(m_gcpGeoreferenceModel == null || m_gcpGeoreferenceModel.m_FFMethod == null) return -1;
        return m_gcpGeoreferenceModel.m_FFMethod;
    }

    /**
     * Set the GcpFFMethod of the raster
     *
     */
    public void setGcpFFMethod(int FFMethod){
         // Creates the GCP model on first use, with an empty point list.
         if( m_gcpGeoreferenceModel !=null )
             m_gcpGeoreferenceModel.m_FFMethod = FFMethod;
           else{
               m_gcpGeoreferenceModel = new GCPGeoreferenceType();
               m_gcpGeoreferenceModel.m_FFMethod = FFMethod;
           }
     }

    /**
     * Get the gcp points of the GcpGeoreference member
     *
     * @return the gcp points of the GcpGeoreference member
     */
    public Vector getGcpPoints(){
        // Returns null both when there is no GCP model and when the point list is empty. A null
        // entry in the stored list comes back as a null element.
        if(m_gcpGeoreferenceModel == null) return null;
        Vector retGcps = new Vector();
        Vector<GCPType> gcps = m_gcpGeoreferenceModel.m_gcp;
        if(gcps==null || gcps.size() == 0) return null;
        for(int i = 0; i <gcps.size(); i++){
            GCPPoint gcp = null;          
            GCPType g = gcps.elementAt(i);
            if(g!=null)
            {
                gcp = new GCPPoint(g.m_type, g.m_cellDimension, g.m_modelDimension);
                gcp.setID(g.m_ID);
                gcp.setDescription(g.m_description);
                gcp.setRow(g.m_row);
                gcp.setColumn(g.m_column);
                gcp.setVertical(g.m_vertical);
                gcp.setX(g.m_x);
                gcp.setY(g.m_y);
                gcp.setZ(g.m_z);
                gcp.setXRMS(g.m_xRMS);
                gcp.setYRMS(g.m_yRMS);
                gcp.setZRMS(g.m_zRMS);
                gcp.setStatus(g.m_status);
            }
            retGcps.add(gcp);
        }
        return retGcps;
     }

    /**
     * Replace the gcp points of the GcpGeoreference member
     *
     * @param gcps - vector of GCPPoint objects
     */
    public void setGcpPoints(Vector gcps){
        // A null or empty vector leaves the current points unchanged rather than clearing them.
        if(gcps==null || gcps.size() <1) return;
        if( m_gcpGeoreferenceModel==null)
             m_gcpGeoreferenceModel= new GCPGeoreferenceType();
        Vector vec= new Vector();
        for(int i = 0; i <gcps.size(); i++){
            GCPType g =null;
            // Every element must be a GCPPoint or ClassCastException is thrown. Null elements are
            // stored as null entries. The stored list is replaced only after every element has
            // been converted.
            GCPPoint gcp =(GCPPoint)gcps.elementAt(i);
            if(gcp != null){
                g = new GCPType();
               g.m_type = gcp.getGCPPointType();
               g.m_cellDimension = gcp.getcellDimension(); 
               g.m_modelDimension = gcp.getModelDimension();  
               g.m_ID = gcp.getID();  
               g.m_description = gcp.getDescription();  
               g.m_row = gcp.getRow();
               g.m_column = gcp.getColumn();
               g.m_vertical = gcp.getVertical(); 
               g.m_x = gcp.getX();  
               g.m_y = gcp.getY();
               g.m_z = gcp.getZ(); 
               g.m_xRMS = gcp.getXRMS();  
               g.m_yRMS = gcp.getYRMS();
               g.m_zRMS = gcp.getZRMS(); 
               g.m_status = gcp.getStatus();
            }
            vec.add(g);
        }
        m_gcpGeoreferenceModel.m_gcp = vec;
    }


    
    /**
     * Add the gcp points into the GcpGeoreference member
     *
     * @param vec (Vector) - vector of GCPPoint objects
     *
     */
    public void addGcpPoints(Vector vec)
     {

         if(vec==null || vec.size() <1) return;
         if( m_gcpGeoreferenceModel == null)
             m_gcpGeoreferenceModel= new GCPGeoreferenceType();

         // New points are appended to the model's existing list object.
         Vector gcp=  m_gcpGeoreferenceModel.m_gcp;
         if(gcp == null)
             gcp = new Vector();
         for(int i = 0; i <vec.size(); i++){
            GCPType g =null;
            // Elements are cast to GCPPoint. A ClassCastException partway through leaves the
            // earlier points already appended.
            GCPPoint p =(GCPPoint)vec.elementAt(i);
            if(p != null){
                g = new GCPType();
               g.m_type = p.getGCPPointType();
               g.m_cellDimension = p.getcellDimension();
               g.m_modelDimension = p.getModelDimension();
               g.m_ID = p.getID();
               g.m_description = p.getDescription();
               g.m_row = p.getRow();
               g.m_column = p.getColumn();
               g.m_vertical = p.getVertical();
               g.m_x = p.getX();
               g.m_y = p.getY();
               g.m_z = p.getZ();
               g.m_xRMS = p.getXRMS();
               g.m_yRMS = p.getYRMS();
               g.m_zRMS = p.getZRMS();
               g.m_status = p.getStatus();
            }
            gcp.add(g);
        }
     }

     /**
      * Get the GcpTableName of the SpatialReferenceInfo
      *
      */
     public String getGcpTableName(){
         return m_gcpTableName;
     }

     /**
      * Set the GcpTableName of the SpatialReferenceInfo
      *
      * @param tableName The name of the table or view which has GCP requirement
      */
     public void setGcpTableName(String tableName){
         m_gcpTableName = tableName;
     }

    ///////////////////////////////////////////////////////////////////////////
    ///                  PUBLIC METHODS - Functional fitting model          ///
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Get the GeorFunctionalFittingModel for the raster
     *
     * @return the GeorFunctionalFittingModel of the raster
     */
    public GeorFunctionalFittingModel getFunctionalFittingModel(){
        // A new model is built from the current polynomial values on every call. A polynomial
        // model must exist: with none, the coefficient getters return null and the loops below
        // throw NullPointerException.
        GeorFunctionalFittingModel funcModel = new GeorFunctionalFittingModel();
        funcModel.setRowOff(getPolynomialRowOff());
        funcModel.setRowScale(getPolynomialRowScale());
        funcModel.setRowRMS(getPolynomialTotalRMS());

        funcModel.setColumnOff(getPolynomialColumnOff());
        funcModel.setColumnScale(getPolynomialColumnScale());
        funcModel.setColumnRMS(getPolynomialColumnRMS());

        funcModel.setXOff(getPolynomialXOff());
        funcModel.setXScale(getPolynomialXScale());

        funcModel.setYOff(getPolynomialYOff());
        funcModel.setYScale(getPolynomialYScale());

        funcModel.setZOff(getPolynomialZOff());
        funcModel.setZScale(getPolynomialZScale());
        funcModel.setTotalRMS(getPolynomialTotalRMS());

        // Each vector holds pType, nVars, order, nCoefficients followed by the coefficients
        Vector vec = new Vector();
        vec.add(get_pPolynomial_pType());
        vec.add(get_pPolynomial_nVars());
        vec.add(get_pPolynomial_order());
        vec.add(get_pPolynomial_nCoefficients());
        Vector coefs = get_pPolynomial_polynomialCoefficients();
        for(int i =0; i<coefs.size(); i++)
        {
            vec.add(coefs.elementAt(i));
        }
        // setFunctionFittingModel reads this layout back, so the two methods must change together.
        funcModel.setRowNumerator(vec);

        vec = new Vector();
        vec.add(get_qPolynomial_pType());
        vec.add(get_qPolynomial_nVars());
        vec.add(get_qPolynomial_order());
        vec.add(get_qPolynomial_nCoefficients());
        coefs = get_qPolynomial_polynomialCoefficients();
        for(int i =0; i<coefs.size(); i++)
        {
            vec.add(coefs.elementAt(i));
        }
        funcModel.setRowDenominator(vec);

        vec = new Vector();
        vec.add(get_rPolynomial_pType());
        vec.add(get_rPolynomial_nVars());
        vec.add(get_rPolynomial_order());
        vec.add(get_rPolynomial_nCoefficients());
        coefs = get_rPolynomial_polynomialCoefficients();
        for(int i =0; i<coefs.size(); i++)
        {
            vec.add(coefs.elementAt(i));
        }
        funcModel.setColNumerator(vec);

        vec = new Vector();
        vec.add(get_sPolynomial_pType());
        vec.add(get_sPolynomial_nVars());
        vec.add(get_sPolynomial_order());
        vec.add(get_sPolynomial_nCoefficients());
        coefs = get_sPolynomial_polynomialCoefficients();
        for(int i =0; i<coefs.size(); i++)
        {
            vec.add(coefs.elementAt(i));
        }
        funcModel.setColDenominator(vec);
        return funcModel;
    }


    /**
     * Set the AFFINE model for the raster based on a standard
     * ESRI WLD - WorldFile transformation.
     *
     * x_map  = a*x_cell + b*y_cell + c<br>
     * y_map  = d*x_cell + e*y_cell + f<br>
     *
     * @param a
     * @param d
     * @param c
     * @param b
     * @param e
     * @param f
     */
    public void setWorldFile(double a, double d, double c, double b, double e,
        double f)throws GeoRasterException
    {
        // Offsets of 0 and scales of 1 make the normalization an identity, so the coefficients
        // apply to raw values. validate and both writers require all ten of these values to be
        // non-null.
        this.setPolynomialRowOff(new Double(0.0));
        this.setPolynomialRowScale(new Double(1.0));
        this.setPolynomialColumnOff(new Double(0.0));
        this.setPolynomialColumnScale(new Double(1.0));
        this.setPolynomialXOff( new Double(0.0));
        this.setPolynomialXScale( new Double(1.0));
        this.setPolynomialYOff( new Double(0.0));
        this.setPolynomialYScale( new Double(1.0));
        this.setPolynomialZOff( new Double(0.0));
        this.setPolynomialZScale( new Double(1.0));

        // a*e - b*d is the determinant of the linear part, and zero means the world file mapping
        // cannot be inverted. The offsets and scales above are already written when this throws,
        // but no polynomial has been changed.
        double detABDE = a*e - b*d;
        if(detABDE == 0)
              throw new GeoRasterException("-13464;The specified World File has incorrect parameters");
        double detCBFE = c*e - f*d;
        // r and p receive the inverse mapping, with each coefficient divided by the determinant.
        // With nVars 2 and order 1, each holds a constant followed by two linear terms, the layout
        // getModelCoordinate reads as c0, c1, c2.
        this.set_rPolynomial_pType(new Integer(1)); //numerator
        this.set_rPolynomial_nVars(new Integer(2));
        this.set_rPolynomial_order(new Integer(1));
        this.set_rPolynomial_polynomial_nCoefficients(new Integer(3));
        Vector coefs = new Vector();
        // Example: a = 2, e = -2, b = d = 0, c = 100, f = 500 gives det -4, detCBFE -200 and r =
        // [-50, 0.5, 0]. For the same inputs detCBAF is -1000, so p = [250, 0, -0.5].
        coefs.add(new Double(-detCBFE/detABDE));
        coefs.add(new Double(e/detABDE));
        coefs.add(new Double(-d/detABDE));
        this.set_rPolynomial_polynomialCoefficients(coefs);

        // s and q are constant denominators: nVars 0, order 0 and a single coefficient of 1.0.
        // Together with the linear numerators, this is the shape getGeoreferenceType reports as
        // AFFINE.
        this.set_sPolynomial_pType(new Integer(1)); //denominator
        this.set_sPolynomial_nVars(new Integer(0));
        this.set_sPolynomial_order(new Integer(0));
        this.set_sPolynomial_polynomial_nCoefficients(new Integer(1));
        coefs = new Vector();
        coefs.add(new Double(1.0));
        this.set_sPolynomial_polynomialCoefficients(coefs);

        double detCBAF = c*b -a*f;
        this.set_pPolynomial_pType(new Integer(1)); /*numerator*/
        this.set_pPolynomial_nVars(new Integer(2));
        this.set_pPolynomial_order(new Integer(1));
        this.set_pPolynomial_polynomial_nCoefficients(new Integer(3));
        coefs = new Vector();
        coefs.add(new Double(detCBAF/detABDE));
        coefs.add(new Double(-b/detABDE));
        coefs.add(new Double(a/detABDE));
        this.set_pPolynomial_polynomialCoefficients(coefs);

        this.set_qPolynomial_pType(new Integer(1)); //denominator
        this.set_qPolynomial_nVars(new Integer(0));
        this.set_qPolynomial_order(new Integer(0));
        this.set_qPolynomial_polynomial_nCoefficients(new Integer(1));
        coefs = new Vector();
        coefs.add(new Double(1.0));
        this.set_qPolynomial_polynomialCoefficients(coefs);
    }

    /**
     * Set a georeference model on the raster by passing a
     * GeoFunctionalFittingModel object to this method.
     * The GeoFunctionalFittingModel object contains the attributes
     * necessary to define the georeference model for the raster.
     * @param model the georeference model to set on the raster.
     */
   public void setFunctionFittingModel(GeorFunctionalFittingModel model)
    {
        this.setPolynomialRowOff(new Double(model.getRowOff()));
        this.setPolynomialRowScale(new Double(model.getRowScale()));
        this.setPolynomialRowRMS(model.getTotalRMS());
        this.setPolynomialColumnOff(new Double(model.getColumnOff()));
        this.setPolynomialColumnScale(new Double(model.getColumnScale()));
        this.setPolynomialColumnRMS(model.getColumnRMS());
        this.setPolynomialXOff(new Double(model.getXOff()));
        this.setPolynomialXScale( new Double (model.getXScale()));
        this.setPolynomialYOff(new Double(model.getYOff()));
        this.setPolynomialYScale(new Double(model.getYScale()));
        this.setPolynomialZOff(new Double(model.getZOff()));
        this.setPolynomialZScale( new Double (model.getZScale()));

        this.setPolynomialTotalRMS(model.getTotalRMS());

        // Each vector must hold Integers at indexes 0 to 3, followed by the coefficients. A
        // shorter vector throws ArrayIndexOutOfBoundsException, and a non-Integer at 0 to 3 throws
        // ClassCastException. In either case the fields set before the failure stay set.
        Vector vec = model.getRowNumerator();
        this.set_pPolynomial_pType((Integer)vec.elementAt(0)); //pType=vec[0]
        this.set_pPolynomial_nVars((Integer)vec.elementAt(1)); //nVars=vec[1]
        this.set_pPolynomial_order((Integer)vec.elementAt(2));//order=vec[2]
        this.set_pPolynomial_polynomial_nCoefficients((Integer)vec.elementAt(3)); //nCoefficients=vec[3]
        Vector coefs = new Vector();
        // Coefficients start at index 4. nCoefficients is stored as given and is not checked
        // against the number copied here.
        for(int i = 4; i<vec.size(); i++)
        {
            coefs.add(vec.elementAt(i));
        }
        this.set_pPolynomial_polynomialCoefficients(coefs);

        vec  = model.getRowDenominator();
        this.set_qPolynomial_pType((Integer) vec.elementAt(0)); //pType=vec[0]
        this.set_qPolynomial_nVars((Integer) vec.elementAt(1)); //nVars=vec[1]
        this.set_qPolynomial_order((Integer)vec.elementAt(2)); //order=vec[2]
        this.set_qPolynomial_polynomial_nCoefficients((Integer)vec.elementAt(3));//nCoefficients=vec[3]
        coefs = new Vector();
        for(int i = 4; i<vec.size(); i++)
        {
            coefs.add(vec.elementAt(i));
        }
        this.set_qPolynomial_polynomialCoefficients(coefs);

        vec = model.getColNumerator();
        this.set_rPolynomial_pType((Integer)vec.elementAt(0)); //pType=vec[0]
        this.set_rPolynomial_nVars((Integer)vec.elementAt(1)); //nVars=vec[1]
        this.set_rPolynomial_order((Integer)vec.elementAt(2)); //order=vec[2]
        this.set_rPolynomial_polynomial_nCoefficients((Integer)vec.elementAt(3)); //nCoefficients=vec[3]
        coefs = new Vector();
        for(int i = 4; i<vec.size(); i++)
        {
            coefs.add(vec.elementAt(i));
        }
        this.set_rPolynomial_polynomialCoefficients(coefs);

        vec = model.getColDenominator();
        this.set_sPolynomial_pType((Integer)vec.elementAt(0)); //pType=vec[0]
        this.set_sPolynomial_nVars((Integer)vec.elementAt(1)); //nVars=vec[1]
        this.set_sPolynomial_order((Integer)vec.elementAt(2)); //order=vec[2]
        this.set_sPolynomial_polynomial_nCoefficients((Integer)vec.elementAt(3)); //nCoefficients=vec[3]
        coefs = new Vector();
        for(int i = 4; i<vec.size(); i++)
        {
            coefs.add(vec.elementAt(i));
        }
        this.set_sPolynomial_polynomialCoefficients(coefs);
    }

    /**
     * Get the georeference type of the raster
     *
     * @return the Georeference type of the raster:
     * AFFINE, DLT, RPC or UNKNOWN
     */
    public int getGeoreferenceType()
    {
        int AFFINE = GEOREFERENCE_TYPE_AFFINE;
        int DLT = GEOREFERENCE_TYPE_DLT;
        int RPC = GEOREFERENCE_TYPE_RPC;
        int UNKNOW = GEOREFERENCE_TYPE_UNKNOWN;

        // Assigning each Integer getter to an int unboxes it. A missing polynomial model, or an
        // unset nVars or order, therefore throws NullPointerException rather than returning
        // UNKNOWN.
        int pType = get_pPolynomial_pType();
        int qType = get_qPolynomial_pType();
        int rType = get_rPolynomial_pType();
        int sType = get_sPolynomial_pType();

        int pVars = get_pPolynomial_nVars();
        int qVars = get_qPolynomial_nVars();
        int rVars = get_rPolynomial_nVars();
        int sVars = get_sPolynomial_nVars();

        int pOrder = get_pPolynomial_order();
        int qOrder = get_qPolynomial_order();
        int rOrder = get_rPolynomial_order();
        int sOrder = get_sPolynomial_order();
        // AFFINE needs p and r linear in two variables and q and s constant; qVars and sVars are
        // not checked. DLT needs all four polynomials linear in three variables. RPC needs all
        // four cubic in three variables with pType exactly 1. Any other combination, including
        // shapes for types 4 to 6, returns UNKNOWN.
        if( (pType ==1 || pType ==2) && (pVars==2) && (pOrder==1) &&
        ((qType ==1 || qType ==2) && (qOrder==0)) &&
        ((rType ==1 || rType ==2) && (rVars==2) && (rOrder==1)) &&
        ((sType ==1 || sType ==2) && (sOrder==0))
        ) return AFFINE;

        else if( (pType ==1 || pType ==2) && (pVars==3) && (pOrder==1) &&
        ((qType ==1|| qType ==2) && (qVars==3) && (qOrder==1)) &&
        ((rType ==1 || rType ==2) && (rVars==3) && (rOrder==1)) &&
        ((sType ==1 || sType ==2) && (sVars==3) && (sOrder==1))
        ) return DLT;

        else if((pType ==1) && (pVars==3) &&(pOrder==3)&&
        (qType ==1) && (qVars==3) && (qOrder==3)&&
        (rType ==1) && (rVars==3) && (rOrder==3)&&
        (sType ==1) && (sVars==3) && (sOrder==3)
        )return RPC;

        return UNKNOW;
    }

     /**
     * Convert a point from "cell-space" coordinates to "model-space"
     * coordinates using the georeference model in this SpatialReferenceInfo object.
     *
     * @param cellX - the X dimension in cell coordinates to be converted
     * @param cellY - the Y dimension in cell coordinates to be converted
     * @param level - resolution level of the passed cell coordinates
     *
     * @return a double[] array with two elements that contain the converted model coordinates.
     *         First element of array is X and second is Y.
     */
    public double[] getModelCoordinate(double cellX, double cellY, long level)
    {
        // Unboxing a null isReferenced throws NullPointerException, so it must be set first.
        // False, or a negative level, returns null.
        if(this.isReferenced() == false || level < 0)
            return null;
        // factor is 2^level held in an int. A level of 31 overflows it to a negative value, and 32
        // or more makes it 0.
        int factor = 1;
        for (int i=0; i<level; i++) factor *=2;
        
        // After the block below, modelX and modelY hold the full-resolution cell position, not
        // model values. They are the right-hand sides the model is solved for.
        double modelX;
        double modelY;
        // With CENTER, positions name cell centers, so the half-cell shift keeps centers aligned
        // across levels. Example: cell 3 at level 1 becomes (3 + 0.5) * 2 - 0.5 = 6.5.
        if( m_modelCoordinateLocation != null &&  
                    m_modelCoordinateLocation.equalsIgnoreCase("CENTER") )
        {         
            // Scaling pivots on the raster's upper-left coordinate: the ULT offset is removed, the
            // rest is scaled, and the offset is added back. Example with ULT 100 at level 1 under
            // CORNER: cell 103 becomes 3, scales to 6 and returns as 106.
            if(m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
                cellX -= m_geoRasterMeta.getRasterInfo().getULTCoordinate(0);
            modelX = (cellX + 0.5) * factor - 0.5;
            if(m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
                modelX += m_geoRasterMeta.getRasterInfo().getULTCoordinate(0);
            if(m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
                cellY -= m_geoRasterMeta.getRasterInfo().getULTCoordinate(1);
            modelY = (cellY + 0.5) * factor - 0.5;
            if(m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
               modelY += m_geoRasterMeta.getRasterInfo().getULTCoordinate(1);
        }
        else
        {    
            // With CORNER, or with no location set, the position is only scaled: cell 3 at level 1
            // becomes 6.
            if(m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
                cellX -= m_geoRasterMeta.getRasterInfo().getULTCoordinate(0);
            modelX = cellX * factor;
            if(m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
                modelX += m_geoRasterMeta.getRasterInfo().getULTCoordinate(0);

            if(m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
                cellY -= m_geoRasterMeta.getRasterInfo().getULTCoordinate(1);
            modelY = cellY * factor;
            if(m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
               modelY += m_geoRasterMeta.getRasterInfo().getULTCoordinate(1);             
        }

        // Only an AFFINE model is solved directly here. Every other type goes through the
        // functional fitting model's inverse transform.
        if(this.getGeoreferenceType() == GEOREFERENCE_TYPE_AFFINE)
        {
            double[] xy = new double[2];
            double det = 0;
            Vector poly = this.get_pPolynomial_polynomialCoefficients();
            double c0 = ((Double) poly.elementAt(0)).doubleValue();
            double c1 = ((Double) poly.elementAt(1)).doubleValue();
            double c2 = ((Double) poly.elementAt(2)).doubleValue();
            Vector poly2 = this.get_rPolynomial_polynomialCoefficients();
            double r0 = ((Double) poly2.elementAt(0)).doubleValue();
            double r1 = ((Double) poly2.elementAt(1)).doubleValue();
            double r2 = ((Double) poly2.elementAt(2)).doubleValue();
            // The stored p and r polynomials map model to cell, so going from cell to model means
            // solving p(u,v) = modelX and r(u,v) = modelY for (u,v) by Cramer's rule. det is the
            // determinant of the linear terms. A zero det returns null because the system then has
            // no unique solution.
            det = c1*r2 - c2*r1;
            if(det == 0) return null;
            // Example: with p = 0.5*u and r = 0.5*v, det is 0.25 and the cell point (10, 20) gives
            // (20, 40). Check: p(20, 40) = 10.
            xy[0] = (r2*modelX - c2*modelY - (c0*r2 - c2*r0)) /det;
            // This is Cramer's rule for v written with the numerator signs flipped, so the divisor
            // is the negated determinant.
            xy[1] = (r1*modelX - c1*modelY - (c0*r1 - c1*r0)) /(0-det);
            return xy;
        }
        else
        {
            GeorFunctionalFittingModel model = this.getFunctionalFittingModel();
            return model.inverseTransform2D(modelX, modelY);
        }
    }


    /**
     * Convert a point from "cell-space" coordinates to "model-space"
     * coordinates using the georeference model in this SpatialReferenceInfo object.
     *
     * @param cellX - the X dimension in cell coordinates to be converted
     * @param cellY - the Y dimension in cell coordinates to be converted
     * @param level - resolution level of the passed cell coordinates
     * @param aboveGroundLevel - the height in "model-space" to be converted
     *
     * @return a double[] array that contains the converted model coordinates.
     *         First element of array is X and second is Y.
     */
    public double[] getModelCoordinate(double cellX, double cellY, long level, double aboveGroundLevel)
    {
        if(this.isReferenced() == false || level < 0)
            return null;
        // Same level and ULT scaling as the 2D overload. The height always goes through the
        // functional fitting model's 3D inverse, even for an AFFINE model.
        int factor = 1;
        for (int i=0; i<level; i++) factor *=2;
        
        double modelX;
        double modelY;
        if( m_modelCoordinateLocation != null &&  
                    m_modelCoordinateLocation.equalsIgnoreCase("CENTER") )
        {         
            if(m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
                cellX -= m_geoRasterMeta.getRasterInfo().getULTCoordinate(0);
            modelX = (cellX + 0.5) * factor - 0.5;
            if(m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
                modelX += m_geoRasterMeta.getRasterInfo().getULTCoordinate(0);
            if(m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
                cellY -= m_geoRasterMeta.getRasterInfo().getULTCoordinate(1);
            modelY = (cellY + 0.5) * factor - 0.5;
            if(m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
               modelY += m_geoRasterMeta.getRasterInfo().getULTCoordinate(1);
        }
        else
        {    
            if(m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
                cellX -= m_geoRasterMeta.getRasterInfo().getULTCoordinate(0);
            modelX = cellX * factor;
            if(m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
                modelX += m_geoRasterMeta.getRasterInfo().getULTCoordinate(0);

            if(m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
                cellY -= m_geoRasterMeta.getRasterInfo().getULTCoordinate(1);
            modelY = cellY * factor;
            if(m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
               modelY += m_geoRasterMeta.getRasterInfo().getULTCoordinate(1);             
        }

        
        GeorFunctionalFittingModel model = this.getFunctionalFittingModel();
        return model.inverseTransform3D(modelX, modelY, aboveGroundLevel);
    }


    /**
     * Convert a geometry from "cell-space" coordinates to "model-space"
     * coordinates using the georeference model and target SRID parameter passed in.
     *
     * @param geometry - the geometry to be converted.
     *             Must be in "cell-space" (SRID 0).
     * @param level - the level of the geometry in "cell-space"
     * @param toSRID - Spatial Reference System identifier (SRID) of target model space.
     *
     * @return the geometry in "model-space", or null if the database conversion fails.
     */
    public JGeometry getModelCoordinate(JGeometry geometry,
                                                        int level,
                                                        int toSRID) throws Exception
    {

       
        // isReferenced must be set, since unboxing null throws. The input must be in cell space
        // (SRID 0) and the target SRID must be positive.
        if(this.isReferenced() == false)
            throw new GeoRasterException("The GeoRaster object is not GeoReferenced.");
        if(geometry.getSRID() != 0)
            throw new GeoRasterException("The geometry is not in the cell space.");
        if(toSRID <=0)
            throw new GeoRasterException("Invalid target SRID.");

        
        //Use SDO_GEOR.getModelCoordinate in the database on 11g or later
        JGeoRaster jgeoraster = this.m_geoRasterMeta.m_jGeoRaster;
        OracleCallableStatement cstmt = null;
        try
        {
           // On a database whose major version is 11 or later, the conversion runs in the database
           // and its result is returned. Any exception in this block returns null, so a database
           // failure never reaches the client-side conversion below. On older versions this block
           // does nothing.
           if( jgeoraster.getConnection().getMetaData().getDatabaseMajorVersion()>=11)
           {
                OracleConnection con = (OracleConnection)jgeoraster.getConnection();    
                String tablename=Util.enquoteTableName(con, jgeoraster.getGeoRasterTable());
                String schemaname=Util.enquoteNameSQLName(con, jgeoraster.getSchemaName(), false);
                String geoRaster_col=Util.enquoteTableName(con, jgeoraster.getGeoRasterColumn());

                // Table, schema and column names are quoted through Util before concatenation.
                // level is an int written into the text, while the raster ID, data table name and
                // geometry are bound as parameters.
                String sql = "declare\n   geor  sdo_georaster;\nbegin \n   select a." + geoRaster_col + " into geor from "
                    + schemaname + "." + tablename + " a where a."
                    + geoRaster_col + ".rasterid=?  and a." +
                    geoRaster_col + ".rasterdatatable =?;\n   SDO_GEOR.getModelCoordinate(geor,"
                    + level + ",?,?);\nend;\n";
                cstmt = (OracleCallableStatement)con.prepareCall(sql);

                cstmt.setDouble(1, jgeoraster.getRasterID().doubleValue());
                cstmt.setString(2, jgeoraster.getRasterDataTable().toUpperCase());
                cstmt.setObject(3, JGeometry.storeJS(geometry, con));
                cstmt.registerOutParameter(4,  OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
                cstmt.executeQuery();
                JGeometry validGeometry = JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(cstmt.getObject(4)));
            
                cstmt.close();
                return validGeometry;
          }
        }
        catch(Exception e)
        {
            return null;
        }
        finally
        {
           // cstmt is still null when the database path was skipped or failed before prepareCall.
           // The NullPointerException from closing it is swallowed here.
           try
              {
                 cstmt.close();
              }
              catch(Exception ee)
              {}
        }


        int factor = 1;
        for (int i=0; i<level; i++) factor *=2;

        // Client-side path: ordinates are read as X,Y pairs and overwritten in this array. A pair
        // whose conversion returns null keeps its cell values.
        double[] ordinateArray = geometry.getOrdinatesArray();
        int dim = 2;
        double[] validOrdinateArray = new double[2];
   
         for(int k=0; k<ordinateArray.length/dim; k++)
         {
            double[] out = getModelCoordinate(ordinateArray[k*dim],ordinateArray[k*dim+1],level); 
            if(out != null)
            {
                ordinateArray[k*dim] = out[0];
                ordinateArray[k*dim+1] = out[1];
            }
         }

        // The model SRID is checked only here, after every ordinate has been converted. Without it
        // the method throws.
        if(this.m_geoRasterMeta.getSpatialReferenceInfo().getModelSRID() == null)
            throw new GeoRasterException("The GeoRaster object is not GeoReferenced.");

        int fromSRID = this.m_geoRasterMeta.getSpatialReferenceInfo().getModelSRID();

        // The result is always rebuilt as a two-dimensional linear polygon in the model SRID,
        // whatever the input geometry type was.
        JGeometry g = JGeometry.createLinearPolygon(ordinateArray, 2, fromSRID);
        // When the source and target SRIDs match, no database call is made.
        if(fromSRID == toSRID)
              return g;

        try
        {
            OracleConnection con = (OracleConnection)m_geoRasterMeta.m_jGeoRaster.getConnection();
            // Bind index 2 is transform's third argument, the target SRID, and the literal 2 fills
            // its second argument. Index 3 receives the result.
            String sql = "declare\n  geometry  sdo_geometry;\nbegin\n    geometry:=mdsys.sdo_cs.transform(?,2,?);\n    ?:=geometry;\nend;";
            cstmt = (OracleCallableStatement)con.prepareCall(sql);
            cstmt.setObject(1, JGeometry.storeJS(g, con));
            cstmt.setInt(2, toSRID);
            cstmt.registerOutParameter(3,  OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
            cstmt.executeQuery();
            JGeometry validGeometry = JGeometry.loadJS((Struct)cstmt.getObject(3));

            cstmt.close();
            return validGeometry;
        }
        catch(Exception e)
        {
            // A failed transform returns null instead of the untransformed polygon.
            return null;
        }
        finally
        {
          try
          {
             cstmt.close();
          }
          catch(Exception ee)
          {}
        }
    }

    

    /**
     * Convert a geometry from "cell-space" coordinates to "model-space"
     * coordinates using the georeference model and target SRID parameter passed in.
     *
     * @param geometry - the geometry to be converted.
     *             Must be in "cell-space" (SRID 0).
     * @param level - the level of the geometry in "cell-space"
     * @param toSRID - Spatial Reference System identifier (SRID) of target model space.
     * @param aboveGroundLevel - the height in cell-space to be converted, height: The top of column that returned geometry
                                 is projected up in Z-axis direction beginning from aboveGroundLevel.
     *
     * @return the geometry in "model-space".
     */
    public JGeometry  getModelCoordinate(JGeometry geometry,
                                                        int level,
                                                        int toSRID,
                                                        double aboveGroundLevel) throws Exception
    {

       
        if(this.isReferenced() == false)
            throw new GeoRasterException("The GeoRaster object is not GeoReferenced.");
        if(geometry.getSRID() != 0)
            throw new GeoRasterException("The geometry is not in the cell space.");
        if(toSRID <=0)
            throw new GeoRasterException("Invalid target SRID.");
        
        
        //Use SDO_GEOR.getModelCoordinate in the database on 11g or later
        JGeoRaster jgeoraster = this.m_geoRasterMeta.m_jGeoRaster;
        OracleCallableStatement cstmt = null;
        try
        {
           // Unlike the overload without a height, an exception here is swallowed and execution
           // continues with the client-side conversion.
           if( jgeoraster.getConnection().getMetaData().getDatabaseMajorVersion()>=11)
           {
                OracleConnection con = (OracleConnection)jgeoraster.getConnection();    
                String tablename=Util.enquoteTableName(con, jgeoraster.getGeoRasterTable());
                String schemaname=Util.enquoteNameSQLName(con, jgeoraster.getSchemaName(), false);
                String geoRaster_col=Util.enquoteTableName(con, jgeoraster.getGeoRasterColumn());

                // level is written into the text. Placeholders 3, 4 and 5 are bound as the input
                // geometry, the output geometry and the height.
                String sql = "declare\n   geor  sdo_georaster;\nbegin \n   select a." + geoRaster_col + " into geor from "
                    + schemaname + "." + tablename + " a where a."
                    + geoRaster_col + ".rasterid=?  and a." +
                    geoRaster_col + ".rasterdatatable =?;\n   SDO_GEOR.getModelCoordinate(geor,"
                    + level + ",?,?,?);\nend;\n";
           
                cstmt = (OracleCallableStatement)con.prepareCall(sql);

                cstmt.setDouble(1, jgeoraster.getRasterID().doubleValue());
                cstmt.setString(2, jgeoraster.getRasterDataTable().toUpperCase());
                cstmt.setObject(3, JGeometry.storeJS(geometry, con));
                cstmt.registerOutParameter(4,  OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
                cstmt.setNUMBER(5, new NUMBER(aboveGroundLevel));
                cstmt.executeQuery();
                JGeometry validGeometry = JGeometry.loadJS(JGeoRaster.getOracleSTRUCT(cstmt.getObject(4)));
            
                cstmt.close();
                return validGeometry;
          }
        }
        catch(Exception e)
        {}
        finally
        {
           try
           {
              cstmt.close();
           }
           catch(Exception ee)
           {}
        }

        int factor = 1;
        for (int i=0; i<level; i++) factor *=2;

        // Same pairwise client-side conversion as the overload without a height, using the 3D
        // point conversion.
        double[] ordinateArray = geometry.getOrdinatesArray();
        int dim = 2;
        double[] validOrdinateArray = new double[2];
   
         for(int k=0; k<ordinateArray.length/dim; k++)
         {
            double[] out = getModelCoordinate(ordinateArray[k*dim],ordinateArray[k*dim+1],level,aboveGroundLevel); 
            if(out != null)
            {
                ordinateArray[k*dim] = out[0];
                ordinateArray[k*dim+1] = out[1];
            }
         }

        if(this.m_geoRasterMeta.getSpatialReferenceInfo().getModelSRID() == null)
            throw new GeoRasterException("The GeoRaster object is not GeoReferenced.");

        int fromSRID = this.m_geoRasterMeta.getSpatialReferenceInfo().getModelSRID();

        // The result is a two-dimensional linear polygon in the model SRID, and the height is not
        // kept in the ordinates.
        JGeometry g = JGeometry.createLinearPolygon(ordinateArray, 2, fromSRID);
        if(fromSRID == toSRID)
              return g;

        try
        {
            OracleConnection con = (OracleConnection)m_geoRasterMeta.m_jGeoRaster.getConnection();
            String sql = "declare\n  geometry  sdo_geometry;\nbegin\n    geometry:=mdsys.sdo_cs.transform(?,2,?);\n    ?:=geometry;\nend;";
            cstmt = (OracleCallableStatement)con.prepareCall(sql);
            cstmt.setObject(1, JGeometry.storeJS(g, con));
            cstmt.setInt(2, toSRID);
            cstmt.registerOutParameter(3,  OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
            cstmt.executeQuery();
            JGeometry validGeometry = JGeometry.loadJS((Struct)cstmt.getObject(3));

            cstmt.close();
            return validGeometry;
        }
        catch(Exception e)
        {
            return null;
        }
        finally
        {
          try
          {
             cstmt.close();
          }
          catch(Exception ee)
          {}
        }
    } 

    /**
     * Convert a point from "model-space" coordinates to "cell-space"
     * coordinates using the same georeference model used to "model-space"
     *
     * The cellSizeReductionLevel parameter indicates to what extend you
     * want the cellX,cellY coordinates scaled. If you pass 0, the converted
     * coordinates will be in full rsolution cell-space coordinates. If you pass 1,
     * the converted coordinates will be scaled to half the values of full resolution.
     * If you pass 2, the converted coordinates will be scaled to 1/4 the values of
     * full resolution..., and so on.
     *
     * @param modelX - the X dimension in model coordinates to be converted
     * @param modelY - the Y dimension in model coordinates to be converted
     * @param cellSizeReductionLevel - to what extend to scale the returned
     *                                 cell-space coordinates.
     *                                 0 => full resolution,
     *                                 1 => half of full resolution, 2 => 1/4 of full resolution,
     *                                 3 => 1/8 of full resolution, ...
     *
     * @return a double[] array with two elements that contain the converted cell-space coordinates.
     *         First element of array is X and second is Y.
     */
    public double[] getCellCoordinate(double modelX, double modelY, long cellSizeReductionLevel)
    {
        // isReferenced must be set, since unboxing null throws. False, or a negative level,
        // returns null.
        if(this.isReferenced() == false || cellSizeReductionLevel < 0)
            return null;

        //Compute cell without any offset being applied
        double[] out = new double[2];
        // The model-to-cell step uses the functional fitting model for every georeference type,
        // including AFFINE. This needs a polynomial model to be present.
        GeorFunctionalFittingModel model = this.getFunctionalFittingModel();
        out = model.directTransform2D(modelX, modelY);

        // factor overflows from level 31 as in getModelCoordinate. From level 32 it is 0, and the
        // divisions below give Infinity or NaN.
        int factor = 1;
        for (int i=0; i<cellSizeReductionLevel; i++) factor *=2;

        // This is the inverse of the level scaling in getModelCoordinate. With CENTER, a
        // full-resolution 6.5 at level 1 gives (6.5 + 0.5) / 2 - 0.5 = 3. The ULT offset is
        // removed before and restored after, so the scaling pivots on the upper-left coordinate.
        if( m_modelCoordinateLocation != null &&  
                    m_modelCoordinateLocation.equalsIgnoreCase("CENTER") )
        {         
            if(m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
                out[0] -= m_geoRasterMeta.getRasterInfo().getULTCoordinate(0);
            out[0] = (out[0] + 0.5) / factor - 0.5;
            if(m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
                out[0] += m_geoRasterMeta.getRasterInfo().getULTCoordinate(0);
            if(m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
                out[1] -= m_geoRasterMeta.getRasterInfo().getULTCoordinate(1);
            out[1] = (out[1] + 0.5) / factor - 0.5;
            if(m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
               out[1] += m_geoRasterMeta.getRasterInfo().getULTCoordinate(1);
        }
        else
        {    
              // With CORNER, or no location, the value is only divided: 6 at level 1 gives 3.
              if(m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
                out[0] -= m_geoRasterMeta.getRasterInfo().getULTCoordinate(0);
            out[0] = out[0] / factor;
            if(m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
                out[0] += m_geoRasterMeta.getRasterInfo().getULTCoordinate(0);

            if(m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
                out[1] -= m_geoRasterMeta.getRasterInfo().getULTCoordinate(1);
            out[1] = out[1] / factor;
            if(m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
               out[1] += m_geoRasterMeta.getRasterInfo().getULTCoordinate(1);             
        }
        return out;
    }


    /**
     * Convert a point from "model-space" coordinates to "cell-space"
     * coordinates using the same georeference model used to "model-space"
     *
     * The cellSizeReductionLevel parameter indicates to what extend you
     * want the cellX,cellY coordinates scaled. If you pass 0, the converted
     * coordinates will be in full rsolution cell-space coordinates. If you pass 1,
     * the converted coordinates will be scaled to half the values of full resolution.
     * If you pass 2, the converted coordinates will be scaled to 1/4 the values of
     * full resolution..., and so on.
     *
     * @param modelX - the X dimension in model coordinates to be converted
     * @param modelY - the Y dimension in model coordinates to be converted
     * @param cellSizeReductionLevel - to what extend to scale the returned
     *                                 cell-space coordinates.
     *                                 0 => full resolution,
     *                                 1 => half of full resolution, 2 => 1/4 of full resolution,
     *                                 3 => 1/8 of full resolution, ...
     * @param aboveGroundLevel - the height in cell-space to be converted
     * @return a double[] array that contains the converted cell-space coordinates.
     *         First element of array is X and second is Y.
     */
    public double[] getCellCoordinate(double modelX, double modelY, long cellSizeReductionLevel, double aboveGroundLevel)
    {
        if(this.isReferenced() == false || cellSizeReductionLevel < 0)
            return null;

        //Compute cell without any offset being applied
        double[] out = new double[2];
        GeorFunctionalFittingModel model = this.getFunctionalFittingModel();
        // Uses the 3D direct transform with the given height. The level scaling below matches the
        // 2D overload.
        out = model.directTransform3D(modelX, modelY, aboveGroundLevel);

        int factor = 1;
        for (int i=0; i<cellSizeReductionLevel; i++) factor *=2;

        if( m_modelCoordinateLocation != null &&  
                    m_modelCoordinateLocation.equalsIgnoreCase("CENTER") )
        {         
            if(m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
                out[0] -= m_geoRasterMeta.getRasterInfo().getULTCoordinate(0);
            out[0] = (out[0] + 0.5) / factor - 0.5;
            if(m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
                out[0] += m_geoRasterMeta.getRasterInfo().getULTCoordinate(0);
            if(m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
                out[1] -= m_geoRasterMeta.getRasterInfo().getULTCoordinate(1);
            out[1] = (out[1] + 0.5) / factor - 0.5;
            if(m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
               out[1] += m_geoRasterMeta.getRasterInfo().getULTCoordinate(1);
        }
        else
        {    
              if(m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
                out[0] -= m_geoRasterMeta.getRasterInfo().getULTCoordinate(0);
            out[0] = out[0] / factor;
            if(m_geoRasterMeta.getRasterInfo().getULTCoordinate(0) != null)
                out[0] += m_geoRasterMeta.getRasterInfo().getULTCoordinate(0);

            if(m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
                out[1] -= m_geoRasterMeta.getRasterInfo().getULTCoordinate(1);
            out[1] = out[1] / factor;
            if(m_geoRasterMeta.getRasterInfo().getULTCoordinate(1) != null)
               out[1] += m_geoRasterMeta.getRasterInfo().getULTCoordinate(1);             
        }
        return out;
    }

    /**
     * Convert a georeference geometry from "model-space" coordinates to "cell-space"
     * coordinates using the georeference model associated with calling this method
     * on the spatial reference object you are interested in.
     *
     * The cellSizeReductionLevel parameter indicates to what extend you
     * want the convert geometry coordinates scaled. If you pass 0, the converted
     * geometry will be in full rsolution cell-space coordinates. If you pass 1,
     * the converted coordinates will be scaled to half the values of full resolution geometry.
     * If you pass 2, the converted coordinates will be scaled to 1/4 the values of
     * full resolution..., and so on.
     *
     * @param jgeometry - the georeference geometry in model coordinates to be converted
     * @param cellSizeReductionLevel - to what extend to scale the returned
     *                                 cell-space coordinates.
     *                                 0 => full resolution,
     *                                 1 => half of full resolution, 2 => 1/4 of full resolution,
     *                                 3 => 1/8 of full resolution, ...
     *
     * @return JGeometry geometry in cell-space coordinates.
     */
    public JGeometry getCellCoordinate(JGeometry jgeometry, int cellSizeReductionLevel)
    {
       OracleCallableStatement cstmt = null;

       JGeometry g = null;
       // A null geometry, or one already in cell space (SRID 0), is returned unchanged as the same
       // object.
       if(jgeometry == null || jgeometry.getSRID() == 0)
          return jgeometry;
       //Use SDO_GEOR.getCellCoordinate in the database on 11g or later
       try
       {
           JGeoRaster jgeoraster = this.m_geoRasterMeta.m_jGeoRaster;
            // On major version 11 or later the database converts the geometry. Any exception is
            // swallowed, and the client-side path below runs instead.
            if( jgeoraster.getConnection().getMetaData().getDatabaseMajorVersion()>=11)
            {
                OracleConnection con = (OracleConnection)jgeoraster.getConnection();
                
                String tablename=Util.enquoteTableName(con, jgeoraster.getGeoRasterTable());
                String schemaname=Util.enquoteNameSQLName(con, jgeoraster.getSchemaName(), false);
                String geoRaster_col=Util.enquoteTableName(con, jgeoraster.getGeoRasterColumn());     

                // The three placeholders after geor are bound at 3, 4 and 5 as the level, the
                // input geometry and the output geometry.
                String sql = "declare\n   geor  sdo_georaster;\nbegin \n   select a." + geoRaster_col+ " into geor from "
                    + schemaname+"."+tablename + " a where a." 
                    + geoRaster_col + ".rasterid=?  and a." +
                    geoRaster_col + ".rasterdatatable =?;\n   SDO_GEOR.getCellCoordinate(geor,?,?,?);\nend;\n";

                cstmt = (OracleCallableStatement)con.prepareCall(sql);
                
                cstmt.setDouble(1, jgeoraster.getRasterID().doubleValue());
                cstmt.setString(2, jgeoraster.getRasterDataTable().toUpperCase());
                cstmt.setInt(3, cellSizeReductionLevel);
                cstmt.setObject(4, JGeometry.storeJS(jgeometry, con));
                cstmt.registerOutParameter(5,  OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
                cstmt.executeQuery();
                g = JGeometry.loadJS(JGeoRaster.getOracleSTRUCT(cstmt.getObject(5)));
            
                cstmt.close();
            return g;
            
            }
       }
       catch(Exception ee)
       {}
       finally
       {
          try
          {
            cstmt.close();
          }
          catch(Exception e)
          {}
       }

        // An unset model SRID counts as 0, so the geometry is then transformed toward SRID 0.
        int modelSRID = 0;
        if (this.m_geoRasterMeta.getSpatialReferenceInfo().getModelSRID() != null)
            modelSRID = this.m_geoRasterMeta.getSpatialReferenceInfo().getModelSRID();

        // A geometry in another SRID is first transformed into the model SRID. A failed transform
        // returns null.
        if(modelSRID != jgeometry.getSRID())
        {
            //Transform the geometry into the model SRID
              try
              {
                  OracleConnection con = (OracleConnection)m_geoRasterMeta.m_jGeoRaster.getConnection();
                  String sql = "declare\n  geometry  sdo_geometry;\nbegin\n    geometry:=mdsys.sdo_cs.transform(?,2,?);\n    ?:=geometry;\nend;";
                  cstmt = (OracleCallableStatement)con.prepareCall(sql);
                  cstmt.setObject(1, JGeometry.storeJS(jgeometry, con));
                  cstmt.setInt(2, modelSRID);
                  cstmt.registerOutParameter(3,  OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
                  cstmt.executeQuery();
                  JGeometry validGeometry = JGeometry.loadJS((Struct)cstmt.getObject(3));
                  jgeometry = validGeometry;
                  cstmt.close();
              }
              catch(Exception e)
              {
                    return null;
              }
              finally
              {
                  try
                  {
                     cstmt.close();
                  }
                  catch(Exception ee)
                  {}
              }
       }

       // Each X,Y pair is converted in turn. The raster must be referenced, because a null result
       // from getCellCoordinate throws NullPointerException at the reads below.
       double[] ordinateArray = jgeometry.getOrdinatesArray();
       double[] out = new double[2]; //2d
       int dim =2;
       for(int k=0; k<ordinateArray.length/dim; k++)
       {
          out = getCellCoordinate(ordinateArray[k*dim],ordinateArray[k*dim+1],cellSizeReductionLevel);
          ordinateArray[k*dim] = out[0]; 
          ordinateArray[k*dim+1] = out[1]; 
      }
     
      // The output is always a two-dimensional linear polygon with SRID 0.
      g = JGeometry.createLinearPolygon(ordinateArray, 2,0);
      return g;
    }

    /**
     * Convert a georeference geometry from "model-space" coordinates to "cell-space"
     * coordinates using the georeference model associated with calling this method
     * on the spatial reference object you are interested in.
     *
     * The cellSizeReductionLevel parameter indicates to what extend you
     * want the convert geometry coordinates scaled. If you pass 0, the converted
     * geometry will be in full rsolution cell-space coordinates. If you pass 1,
     * the converted coordinates will be scaled to half the values of full resolution geometry.
     * If you pass 2, the converted coordinates will be scaled to 1/4 the values of
     * full resolution..., and so on.
     *
     * @param jgeometry - the georeference geometry in model coordinates to be converted
     * @param cellSizeReductionLevel - to what extend to scale the returned
     *                                 cell-space coordinates.
     *                                 0 => full resolution,
     *                                 1 => half of full resolution, 2 => 1/4 of full resolution,
     *                                 3 => 1/8 of full resolution, ...
     * @param aboveGroundLevel - the height in cell-space to be converted
     *
     * @return JGeometry geometry in cell-space coordinates.
     */
    public JGeometry getCellCoordinate(JGeometry jgeometry, int cellSizeReductionLevel, double aboveGroundLevel)
    {
       OracleCallableStatement cstmt = null;

       JGeometry g = null;
       if(jgeometry == null || jgeometry.getSRID() == 0)
          return jgeometry;
       //Use SDO_GEOR.getCellCoordinate in the database on 11g or later
       try
       {
           JGeoRaster jgeoraster = this.m_geoRasterMeta.m_jGeoRaster;
           if( jgeoraster.getConnection().getMetaData().getDatabaseMajorVersion()>=11)
           {
                OracleConnection con = (OracleConnection)jgeoraster.getConnection();    
                String tablename=Util.enquoteTableName(con, jgeoraster.getGeoRasterTable());
                String schemaname=Util.enquoteNameSQLName(con, jgeoraster.getSchemaName(), false);
                String geoRaster_col=Util.enquoteTableName(con, jgeoraster.getGeoRasterColumn());

                // The level is written into the text, and the literal null fills the argument
                // between the output geometry and the height. Placeholders 3, 4 and 5 are the
                // input geometry, the output geometry and the height.
                String sql = "declare\n   geor  sdo_georaster;\nbegin \n   select a." + geoRaster_col + " into geor from "
                    + schemaname + "." + tablename + " a where a."
                    + geoRaster_col + ".rasterid=?  and a." +
                    geoRaster_col + ".rasterdatatable =?;\n   SDO_GEOR.getCellCoordinate(geor,"
                    + cellSizeReductionLevel + ",?,?,null,?);\nend;\n";
            
                cstmt = (OracleCallableStatement)con.prepareCall(sql);
                cstmt.setDouble(1, jgeoraster.getRasterID().doubleValue());
                cstmt.setString(2, jgeoraster.getRasterDataTable().toUpperCase());
                cstmt.setObject(3, JGeometry.storeJS(jgeometry, con));
                cstmt.registerOutParameter(4,  OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
                cstmt.setNUMBER(5, new NUMBER(aboveGroundLevel));
                cstmt.executeQuery();
                g = JGeometry.loadJS(JGeoRaster.getOracleSTRUCT(cstmt.getObject(4)));
            
                cstmt.close();
            return g;
            
            
            }
       }
        catch(Exception ee)
            {}
        finally
        {
           try
           {
              cstmt.close();
           }
           catch(Exception e)
           {}
        }

        int modelSRID = 0;
        if (this.m_geoRasterMeta.getSpatialReferenceInfo().getModelSRID() != null)
            modelSRID = this.m_geoRasterMeta.getSpatialReferenceInfo().getModelSRID();

        // Transformed into the model SRID first, as in the overload without a height. A failed
        // transform returns null.
        if(modelSRID != jgeometry.getSRID())
        {
            //Transform the geometry into the model SRID
              try
              {
                  OracleConnection con = (OracleConnection)m_geoRasterMeta.m_jGeoRaster.getConnection();
                  String sql = "declare\n  geometry  sdo_geometry;\nbegin\n    geometry:=mdsys.sdo_cs.transform(?,2,?);\n    ?:=geometry;\nend;";
                  cstmt = (OracleCallableStatement)con.prepareCall(sql);
                  cstmt.setObject(1, JGeometry.storeJS(jgeometry, con));
                  cstmt.setInt(2, modelSRID);
                  cstmt.registerOutParameter(3,  OracleTypes.STRUCT, "MDSYS.SDO_GEOMETRY");
                  cstmt.executeQuery();
                  JGeometry validGeometry = JGeometry.loadJS((Struct)cstmt.getObject(3));
                  jgeometry = validGeometry;
                  cstmt.close();
              }
              catch(Exception e)
              {
                    return null;
              }
              finally
              {
                  try
                  {
                      cstmt.close();
                  }
                  catch(Exception ee)
                  {}
              }
       }

       double[] ordinateArray = jgeometry.getOrdinatesArray();
       double[] out = new double[2]; //2d
       int dim =2;
       for(int k=0; k<ordinateArray.length/dim; k++)
       {
          // Each pair goes through the 3D point conversion with the same height.
          out = getCellCoordinate(ordinateArray[k*dim],ordinateArray[k*dim+1],cellSizeReductionLevel,aboveGroundLevel);
           ordinateArray[k*dim] = out[0]; 
          ordinateArray[k*dim+1] = out[1]; 
      }
     
      g = JGeometry.createLinearPolygon(ordinateArray, 2,0);
      return g;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    ///                 PROTECTED METHODS                                   ///
    ///////////////////////////////////////////////////////////////////////////

    /**
     * This method initialize the private data members to their
     * default values/null so that this object is
     * ready to be used or populated.
     */
    protected void initialize()
    {
        m_isReferenced = null;
        m_isReferencedDefault = false;
        m_isRectified = null;
        m_isOrthoRectified = null;
        m_description = null;
        m_SRID = null;
        m_SRIDDefault = false;
        m_verticalSRID =null;
        m_modelDimensionDescription = null;
        // spatialResolution is created here and nowhere set to null, so the resolution getters and
        // setters can dereference it after construction.
        m_spatialResolution = new ResolutionType("spatialResolution");
        m_spatialTolerance = null;
        m_modelCoordinateLocation = null;
        m_modelType = 0;
        m_polynomialModel = null;
        m_gcpTableName = null;
        m_gcpGeoreferenceModel = null;
    }

    /**
     * This method populates the data this class instance
     * from the passed in DOM tree. Any existing data in this
     * instance will be overwritten.
     *
     * @param node -the DOM tree containing the data to fill this class with
     */
    protected void populateMetadata(org.w3c.dom.Node node)
    {
        // Resetting first means any element missing from the node keeps its default rather than a
        // value from an earlier load.
        initialize(); //Initilalize the data

        if(node == null)
            return;
        org.w3c.dom.Element element = (org.w3c.dom.Element)node;

        //Loop through the element's child node and determine what
        //the child node's name is then populate the appropriate data  member
        org.w3c.dom.NodeList children = element.getChildNodes();
        for(int j=0; j<children.getLength(); j++)
        {
            if(children.item(j) instanceof org.w3c.dom.Element)
            {
                org.w3c.dom.Element child = (org.w3c.dom.Element)children.item(j);
                String name = child.getNodeName();

                String value = null;
                // Only the first child's value is read, so text split across several child nodes,
                // for example by a comment, yields just its first part.
                if(child.getFirstChild() != null)
                    value = child.getFirstChild().getNodeValue();

                // Exceptions are swallowed per element. A malformed number leaves that field at
                // its reset value, and parsing continues with the next element.
                try
                {
                    // new Boolean(String) is true only for "true", ignoring case; any other text,
                    // or none, gives false. An empty isReferenced becomes false with the default
                    // flag set, so getXMLString writes it back empty.
                    if(name.equalsIgnoreCase("isReferenced"))
                    {
                       if( value == null)
                       {
                           this.m_isReferenced = new Boolean(false);
                           m_isReferencedDefault = true;
                       }
                       else
                           this.m_isReferenced = new Boolean(value);
                    }
                    else  if(name.equalsIgnoreCase("isRectified"))
                            this.m_isRectified = new Boolean(value);
                    else if(name.equalsIgnoreCase("isOrthoRectified"))
                               this.m_isOrthoRectified = new Boolean(value);
                    else if(name.equalsIgnoreCase("description"))
                           this.m_description = value;
                    else if(name.equalsIgnoreCase("SRID"))
                    {
                        // An empty SRID element becomes 0 with the default flag set.
                        if(value == null)
                        {
                           this.m_SRID = new Integer(0);
                           m_SRIDDefault = true;
                        }
                        else
                           this.m_SRID = new Integer(value);
                    }
                    else if(name.equalsIgnoreCase("verticalSRID"))
                                this.m_verticalSRID = new Integer(value);
                    else if(name.equalsIgnoreCase("modelDimensionDescription"))
                                this.m_modelDimensionDescription = value;
                    else if(name.equalsIgnoreCase("spatialResolution"))
                              this.m_spatialResolution.populateMetadata(child);
                    else if(name.equalsIgnoreCase("spatialTolerance"))
                               this.m_spatialTolerance = new Double(value);
                    else if(name.equalsIgnoreCase("modelCoordinateLocation"))
                               this.m_modelCoordinateLocation = value;
                    else if(name.equalsIgnoreCase("modelType") )
                    {
                        // Repeated modelType elements combine their bits, and unknown names add no
                        // bit. An empty modelType leaves value null, and the resulting exception
                        // is swallowed.
                        if( value.equalsIgnoreCase("RigorousModel") )
                            this.m_modelType = m_modelType | MDGRX_SRM_RIGOROUS;
                        else if( value.equalsIgnoreCase("StoredFunction") )
                            this.m_modelType = m_modelType | MDGRX_SRM_STOREDFUNC;
                        else if( value.equalsIgnoreCase("FunctionalFitting") )
                            this.m_modelType = m_modelType | MDGRX_SRM_FUNCFITTING;
                    }
                    else if(name.equalsIgnoreCase("polynomialModel"))
                    {
                        // The nested populateMetadata fills only the values present in the
                        // element; the rest keep their construction defaults.
                        if(this.m_polynomialModel == null)
                           this.m_polynomialModel = new RationalPolynomialType();
                        this.m_polynomialModel.populateMetadata(child);
                    }
                    else if(name.equalsIgnoreCase("gcpTableName"))
                         this.m_gcpTableName = value;
                    else if(name.equalsIgnoreCase("gcpGeoreferenceModel"))
                    {
                         // A new GCP model replaces any earlier one, so with repeated elements the
                         // last one wins.
                         this.m_gcpGeoreferenceModel = new GCPGeoreferenceType();
                         this.m_gcpGeoreferenceModel.populateMetadata(child);
                    }
                }
                catch(Exception e) {}
            }//if child element
        }//for childnodes
    }


    /**
     * Check to make sure that this instance SpatialReferenceInfo
     * object contains the information it requires.
     *
     * @throws GeoRasterException - The first error found is thrown
     * @returns true - if this SpatialReferenceInfo object is valid
     *
     * This includes nested member objects.
     */
    protected boolean validate() throws GeoRasterException
    {
        // Only isReferenced is required here. SRID is required by getJSONString, but not here or
        // by getXMLString.
        if(this.m_isReferenced == null)
        {
            throw new GeoRasterException("Invalid metadata::spatialReferenceInfo::isReferenced");
        }

        // The polynomial model is checked only when present, and GCP data are not checked here.
        if(this.m_polynomialModel!=null){
            this.m_polynomialModel.validate();
        }
            return true;
    }

    /**
     * This method return the JSON string representation of
     * this instance.
     *
     * @param sb - StringBuilder to append this class JSON output to.
     * @throws GeoRasterException - Problem generating JSON
     */
    protected String getJSONString(StringBuilder sb) throws GeoRasterException
    {
        sb.append("\"spatialReferenceInfo\":{");
        // The opening text is already in sb when this throws, so callers must discard the builder
        // on failure.
        if(this.m_isReferenced == null)
            throw new GeoRasterException("Invalid metadata::spatialReferenceInfo::isReferenced");
        if(!this.m_isReferenced.booleanValue() && this.m_isReferencedDefault)
           sb.append("\"isReferenced\":false");
        else
            sb.append("\"isReferenced\":").append(this.m_isReferenced.booleanValue());

        if(this.m_isRectified != null)
            sb.append(",\"isRectified\":").append(this.m_isRectified.booleanValue());
        if(this.m_isOrthoRectified != null)
            sb.append(",\"isOrthoRectified\":").append(this.m_isOrthoRectified.booleanValue());
        if(this.m_description != null)
            sb.append(",\"description\":").append("\"").append( this.m_description).append("\"");
        // Every field from SRID onward is written only inside this block. JSON output without an
        // SRID therefore throws after the earlier fields have been appended.
        if(this.m_SRID != null)
        {
            sb.append(",\"SRID\":").append(this.m_SRID.longValue());
            if( this.m_verticalSRID != null)
                sb.append(",\"verticalSRID\":").append(this.m_verticalSRID.longValue());
            if(this.m_modelDimensionDescription != null)
            sb.append(",\"modelDimensionDescription\":").append("\"").append( this.m_modelDimensionDescription).append("\"");
            if(this.m_spatialResolution != null)
             this.m_spatialResolution.getJSONString(sb, "spatialResolution");
            if(this.m_spatialTolerance != null)
                 sb.append(",\"spatialTolerance\":").append(this.m_spatialTolerance.doubleValue());
            if(this.m_modelCoordinateLocation != null)
                 sb.append(",\"modelCoordinateLocation\":").append("\"").append(this.m_modelCoordinateLocation).append("\"");
            // Each set bit adds its own modelType key, so with more than one flag set the key
            // appears more than once.
            if( this.m_modelType !=0)
            {
                if( (this.m_modelType&MDGRX_SRM_RIGOROUS)!= 0)
                    sb.append(",\"modelType\":\"RigorousModel\"");
                if( (this.m_modelType&MDGRX_SRM_STOREDFUNC)!= 0)
                    sb.append(",\"modelType\":\"StoredFunction\"");
                if( (this.m_modelType&MDGRX_SRM_FUNCFITTING)!=0)
                    sb.append(",\"modelType\":\"FunctionalFitting\"");
            }
            if(this.m_polynomialModel != null){
                sb.append(",");
                this.m_polynomialModel.getJSONString(sb, "polynomialModel");
            }
            if( this.m_gcpTableName!=null)
            {
                sb.append(",\"gcpTableName\":").append("\"").append(this.m_gcpTableName).append("\"");
            }
            if(this.m_gcpGeoreferenceModel != null){
                sb.append(",");
                this.m_gcpGeoreferenceModel.getJSONString(sb, "gcpGeoreferenceModel");
            }
            sb.append("}");
            return sb.toString();
        }
        else
            throw new GeoRasterException("Invalid metadata::spatialReferenceInfo::SRID");
    }

    /**
     * This method appends the XML string representation of
     * this instance.<br><br>
     *
     * @param indent - indentation of the XML generated.<br>
     * @param sb - StringBuilder to append this class XML output to.<br>
     *
     * @throws GeoRasterException Invalid or null data.
     */
    protected void getXMLString(String indent, StringBuilder sb) throws GeoRasterException
    {
        String n1 = indent;
        String n2 = indent + "  ";

        sb.append(n1).append("<spatialReferenceInfo>\n");

        if(this.m_isReferenced == null)
            throw new GeoRasterException("Invalid metadata::spatialReferenceInfo::isReferenced");
        // Writing an empty element when the value came from an empty element keeps a load-and-save
        // round trip unchanged.
        if( !this.m_isReferenced.booleanValue()  && this.m_isReferencedDefault)
            sb.append(n2).append("<isReferenced></isReferenced>\n");
        else
            sb.append(n2).append("<isReferenced>").append(this.m_isReferenced.booleanValue()).append("</isReferenced>\n");

        if(this.m_isRectified != null)
            sb.append(n2).append("<isRectified>").append(this.m_isRectified.booleanValue()).append("</isRectified>\n");
        if(this.m_isOrthoRectified != null)
            sb.append(n2).append("<isOrthoRectified>").append(this.m_isOrthoRectified.booleanValue()).append("</isOrthoRectified>\n");
        if(this.m_description != null)
            sb.append(n2).append("<description>").append( this.m_description).append("</description>\n");
        if(this.m_SRID != null)
            sb.append(n2).append("<SRID>").append(this.m_SRID.longValue()).append("</SRID>\n");
        if( this.m_verticalSRID != null)
            sb.append(n2).append("<verticalSRID>").append(this.m_verticalSRID.longValue()).append("</verticalSRID>\n");
        if(this.m_modelDimensionDescription != null)
            sb.append(n2).append("<modelDimensionDescription>").append( this.m_modelDimensionDescription).append("</modelDimensionDescription>\n");
        if(this.m_spatialResolution != null)
              this.m_spatialResolution.getXMLString(n2, sb);
        if(this.m_spatialTolerance != null)
            sb.append(n2).append("<spatialTolerance>").append(this.m_spatialTolerance.doubleValue()).append("</spatialTolerance>\n");
        if(this.m_modelCoordinateLocation != null)
            sb.append(n2).append("<modelCoordinateLocation>").append(this.m_modelCoordinateLocation).append("</modelCoordinateLocation>\n");
        // Each set bit becomes its own modelType element, and populateMetadata ORs repeated
        // elements back together.
        if( this.m_modelType !=0)
        {
            if( (this.m_modelType&MDGRX_SRM_RIGOROUS)!= 0)
                sb.append(n2).append("<modelType>RigorousModel</modelType>\n");
            if( (this.m_modelType&MDGRX_SRM_STOREDFUNC)!= 0)
                sb.append(n2).append("<modelType>StoredFunction</modelType>\n");
            if( (this.m_modelType&MDGRX_SRM_FUNCFITTING)!=0)
                sb.append(n2).append("<modelType>FunctionalFitting</modelType>\n");
        }
        if(this.m_polynomialModel!=null){
            this.m_polynomialModel.getXMLString(n2, sb);
        }
        if( this.m_gcpTableName!=null)
            sb.append(n2).append("<gcpTableName>").append(this.m_gcpTableName).append("</gcpTableName>\n");
        if(this.m_gcpGeoreferenceModel != null){
            this.m_gcpGeoreferenceModel.getXMLString(n2, sb);
        }
        sb.append(n1).append("</spatialReferenceInfo>\n");
        return;
    }


    ////////////////////////////////////////////////////////////
    //                INNER CLASSES                           //
    ////////////////////////////////////////////////////////////

    /**
     * Inner class to hold the rational polynomial type.
     */
    class RationalPolynomialType
    {
         /* Polynomial p*/
         PolynomialType m_pPolynomial = new PolynomialType();
         /* Polynomial q*/
         PolynomialType m_qPolynomial = new PolynomialType();
         /* Polynomial r*/
         PolynomialType m_rPolynomial = new PolynomialType();
         /* Polynomial s*/
         PolynomialType m_sPolynomial = new PolynomialType();

        /* Polynomial row offset*/
         Double m_rowOff = null;

         /* Polynomial column offset*/
         Double m_columnOff = null;
        /* Polynomial xOff */
         Double m_xOff = null;
        /* Polynomial yOff */
         Double m_yOff = null;
        /* Polynomial zOff */
         Double m_zOff = null;

         /* Polynomial row scale*/
         Double m_rowScale = null;
         /* Polynomial column scale*/
         Double m_columnScale = null;
         /* Polynomial xScale */
         Double m_xScale = null;
         /* Polynomial yScale */
         Double m_yScale = null;
         /* Polynomial zScale */
         Double m_zScale = null;

        /* Polynomial Row RMS error */
         Double m_rowRMS = null;

        /* Polynomial Column RMS error */
        Double m_columnRMS = null;

        /* Polynomial Total RMS error */
        Double m_totalRMS = null;

        /* xRMS */
         Double m_xRMS = null;

        /*yRMS */
         Double m_yRMS = null;

        /*zRMS */
         Double m_zRMS = null;

        /*totalModelRMS */
         Double m_totalModelRMS = null;

        /**
         * Offsets and scales are mandatory and RMS values are optional. The polynomials are
         * checked in p, q, r, s order, and the first failure is thrown.
         */
        boolean validate() throws GeoRasterException
        {
             if(this.m_rowOff == null)
                 throw new GeoRasterException("Invalid metadata::polynomialModel::rowOff");
             if(this.m_columnOff == null)
               throw new GeoRasterException("Invalid metadata::polynomialModel::columnOff");
             if(this.m_xOff == null)
                 throw new GeoRasterException("Invalid metadata::polynomialModel::xOff");
             if(this.m_yOff == null)
                 throw new GeoRasterException("Invalid metadata::polynomialModel::yOff");
             if(this.m_zOff == null)
                 throw new GeoRasterException("Invalid metadata::polynomialModel::zOff");
             if(this.m_rowScale == null)
                 throw new GeoRasterException("Invalid metadata::polynomialModel::rowScale");
             if(this.m_columnScale == null)
                 throw new GeoRasterException("Invalid metadata::polynomialModel::columnScale");
             if(this.m_xScale == null)
                 throw new GeoRasterException("Invalid metadata::polynomialModel::xScale");
             if(this.m_yScale == null)
                 throw new GeoRasterException("Invalid metadata::polynomialModel::yScale");
             if(this.m_zScale == null)
                 throw new GeoRasterException("Invalid metadata::polynomialModel::zScale");

             if(this.m_pPolynomial == null)
                 throw new GeoRasterException("Invalid metadata::polynomialModel::pPolynomial");
             this.m_pPolynomial.validate("pPolynomial");
             if(this.m_qPolynomial == null)
                 throw new GeoRasterException("Invalid metadata::polynomialModel::qPolynomial");
             this.m_qPolynomial.validate("qPolynomial");
              if(this.m_rPolynomial == null)
                 throw new GeoRasterException("Invalid metadata::polynomialModel::rPolynomial");
             this.m_rPolynomial.validate("rPolynomial");
              if(this.m_sPolynomial == null)
                 throw new GeoRasterException("Invalid metadata::polynomialModel::sPolynomial");
             this.m_sPolynomial.validate("sPolynomial");
             return true;
        }

        /**
         * This method return the JSON string representation of
         * this instance.
         *
         * @param sb - StringBuilder to append this class JSON output to.
         * @throws GeoRasterException - Problem generating JSON data.
         */
        protected void getJSONString(StringBuilder sb, String tagName) throws GeoRasterException
        {
            // Mandatory values are checked as they are written, so an exception leaves a partial
            // object in sb.
            sb.append("\"").append(tagName).append("\":{");
            //mandantory

            if(this.m_rowOff == null)
                 throw new GeoRasterException("Invalid metadata::polynomialModel::rowOff");
            sb.append("\"rowOff\":").append(this.m_rowOff.doubleValue());

            if(this.m_columnOff == null)
                throw new GeoRasterException("Invalid metadata::polynomialModel::columnOff");
            sb.append(",\"columnOff\":").append(this.m_columnOff.doubleValue());

            if(this.m_xOff == null)
                throw new GeoRasterException("Invalid metadata::polynomialModel::xOff");
             sb.append(",\"xOff\":").append(this.m_xOff.doubleValue());

             if(this.m_yOff == null)
                throw new GeoRasterException("Invalid metadata::polynomialModel::yOff");
             sb.append(",\"yOff\":").append(this.m_yOff.doubleValue());

             if(this.m_zOff == null)
                throw new GeoRasterException("Invalid metadata::polynomialModel::zOff");
             sb.append(",\"zOff\":").append(this.m_zOff.doubleValue());

             if(this.m_rowScale == null)
                throw new GeoRasterException("Invalid metadata::polynomialModel::rowScale");
             sb.append(",\"rowScale\":").append(this.m_rowScale.doubleValue());

             if(this.m_columnScale == null)
                throw new GeoRasterException("Invalid metadata::polynomialModel::columnScale");
             sb.append(",\"columnScale\":").append(this.m_columnScale.doubleValue());

             if(this.m_xScale == null)
                throw new GeoRasterException("Invalid metadata::polynomialModel::xScale");
             sb.append(",\"xScale\":").append(this.m_xScale.doubleValue());

             if(this.m_yScale == null)
                throw new GeoRasterException("Invalid metadata::polynomialModel::yScale");
             sb.append(",\"yScale\":").append(this.m_yScale.doubleValue());

             if(this.m_zScale == null)
                throw new GeoRasterException("Invalid metadata::polynomialModel::zScale");
             sb.append(",\"zScale\":").append(this.m_zScale.doubleValue());

            if(this.m_rowRMS !=null)
                sb.append(",\"rowRMS\":").append(this.m_rowRMS.doubleValue());
            if(this.m_columnRMS != null)
                sb.append(",\"columnRMS\":").append(this.m_columnRMS.doubleValue());
            if(this.m_totalRMS != null)
                sb.append(",\"totalRMS\":").append(this.m_totalRMS.doubleValue());
            if(this.m_xRMS != null)
                sb.append(",\"xRMS\":").append(this.m_xRMS.doubleValue());
            if(this.m_yRMS != null)
                sb.append(",\"yRMS\":").append(this.m_yRMS.doubleValue());
            if(this.m_zRMS != null)
                sb.append(",\"zRMS\":").append(this.m_zRMS.doubleValue());
            if(this.m_totalModelRMS != null)
                sb.append(",\"totalModelRMS\":").append(this.m_totalModelRMS.doubleValue());

                if( this.m_pPolynomial!=null)
                {
                    sb.append(",");
                    this.m_pPolynomial.getJSONString(sb, "pPolynomial");
                }
                else
                    throw new GeoRasterException("Invalid metadata::polynomialModel::pPolynomial");
                if( this.m_qPolynomial!=null)
                {
                    sb.append(",");
                    this.m_qPolynomial.getJSONString(sb, "qPolynomial");
                }
                else
                    throw new GeoRasterException("Invalid metadata::polynomialModel::qPolynomial");
                if( this.m_rPolynomial!=null)
                {
                    sb.append(",");
                    this.m_rPolynomial.getJSONString(sb, "rPolynomial");
                }
                else
                    throw new GeoRasterException("Invalid metadata::polynomialModel::rPolynomial");
                if( this.m_sPolynomial!=null)
                {
                    sb.append(",");
                    this.m_sPolynomial.getJSONString(sb, "sPolynomial");
                }
                else throw new GeoRasterException("Invalid metadata::polynomialModel::sPolynomial");
                sb.append("}");
        }

        /**
         * This method appends the XML string representation of
         * this instance.<br><br>
         *
         * @param indent - indentation of the XML generated.<br>
         * @param sb - StringBuilder to append this class XML output to.<br>
         *
         * @throws GeoRasterException - If data is null or invalid.
         */
        void getXMLString(String indent, StringBuilder sb) throws GeoRasterException
        {
            String n1 = indent;
            // As in getJSONString, a missing mandatory value throws after part of the start tag is
            // already in sb.
            sb.append(n1).append("<polynomialModel ");
            //Mandantory

            if(this.m_rowOff == null)
                throw new GeoRasterException("Invalid metadata::polynomialModel::rowOff");
            sb.append(" rowOff=\"").append(this.m_rowOff.doubleValue()).append("\"");

            if(this.m_columnOff == null)
            throw new GeoRasterException("Invalid metadata::polynomialModel::columnOff");
            sb.append(" columnOff=\"").append(this.m_columnOff.doubleValue()).append("\"");

            if(this.m_xOff == null)
            throw new GeoRasterException("Invalid metadata::polynomialModel::xOff");
            sb.append(" xOff=\"").append(this.m_xOff.doubleValue()).append("\"");

            if(this.m_yOff == null)
            throw new GeoRasterException("Invalid metadata::polynomialModel::yOff");
            sb.append(" yOff=\"").append(this.m_yOff.doubleValue()).append("\"");

            if(this.m_zOff == null)
            throw new GeoRasterException("Invalid metadata::polynomialModel::zOff");
            sb.append(" zOff=\"").append(this.m_zOff.doubleValue()).append("\"");

            if(this.m_rowScale == null)
                throw new GeoRasterException("Invalid metadata::polynomialModel::rowScale");
            sb.append(" rowScale=\"").append(this.m_rowScale.doubleValue()).append("\"");

            if(this.m_columnScale == null)
                throw new GeoRasterException("Invalid metadata::polynomialModel::columnScale");
            sb.append(" columnScale=\"").append(this.m_columnScale.doubleValue()).append("\"");

            if(this.m_xScale == null)
                throw new GeoRasterException("Invalid metadata::polynomialModel::xScale");
            sb.append(" xScale=\"").append(this.m_xScale.doubleValue()).append("\"");

            if(this.m_yScale == null)
                throw new GeoRasterException("Invalid metadata::polynomialModel::yScale");
            sb.append(" yScale=\"").append(this.m_yScale.doubleValue()).append("\"");

            if(this.m_zScale == null)
                throw new GeoRasterException("Invalid metadata::polynomialModel::zScale");
            sb.append(" zScale=\"").append(this.m_zScale.doubleValue()).append("\"");

            if(this.m_rowRMS !=null)
              sb.append(" rowRMS=\"").append(this.m_rowRMS.doubleValue()).append("\"");

            if(this.m_columnRMS != null)
              sb.append(" columnRMS=\"").append(this.m_columnRMS.doubleValue()).append("\"");

            if(this.m_totalRMS != null)
             sb.append(" totalRMS=\"").append(this.m_totalRMS.doubleValue()).append("\"");

            if(this.m_xRMS != null)
              sb.append(" xRMS=\"").append(this.m_xRMS.doubleValue()).append("\"");

            if(this.m_yRMS != null)
              sb.append(" yRMS=\"").append(this.m_yRMS.doubleValue()).append("\"");

            if(this.m_zRMS != null)
             sb.append(" zRMS=\"").append(this.m_zRMS.doubleValue()).append("\"");

            if(this.m_totalModelRMS != null)
            sb.append(" totalModelRMS=\"").append(this.m_totalModelRMS.doubleValue()).append("\"");

            sb.append(">\n");
                if( this.m_pPolynomial != null )
                    this.m_pPolynomial.getXMLString(n1+"  ", "pPolynomial", sb);
                else
                    throw new GeoRasterException("Invalid metadata::polynomialModel::pPolynomial");

                if( this.m_qPolynomial != null )
                    this.m_qPolynomial.getXMLString(n1+"  ", "qPolynomial", sb);
                else
                    throw new GeoRasterException("Invalid metadata::polynomialModel::qPolynomial");

                if( this.m_rPolynomial != null )
                    this.m_rPolynomial.getXMLString(n1+"  ", "rPolynomial", sb);
                else
                    throw new GeoRasterException("Invalid metadata::polynomialModel::rPolynomial");

                if( this.m_sPolynomial != null )
                     this.m_sPolynomial.getXMLString(n1+"  ", "sPolynomial", sb);
                 else
                     throw new GeoRasterException("Invalid metadata::polynomialModel::sPolynomial");

                sb.append(n1).append("</polynomialModel>\n");
            return;
        }

         /**
         * This method populates the data this class instance
         * from the passed in DOM tree. Any existing data in this
         * instance will be overwritten.
         *
         * @param node - DOM tree containing the data to fill this class with.
         * @throws GeoRasterException - Problem occurred.
         */
        void populateMetadata( org.w3c.dom.Node node) throws GeoRasterException
        {
             // Values come from attributes, whose text is the attribute's first child node. Each
             // attribute is parsed separately, so one malformed number leaves only that field
             // unchanged.
             org.w3c.dom.Element root = (org.w3c.dom.Element)node;
             org.w3c.dom.NamedNodeMap nodeMap = root.getAttributes();
             for(int i = 0; i < nodeMap.getLength(); i++)
             {
                 org.w3c.dom.Node attr = nodeMap.item(i);
                 String name = attr.getNodeName();

                 String value = null;
                 if(attr.getFirstChild() != null)
                    value = attr.getFirstChild().getNodeValue();

                 try{
                   if(name.equalsIgnoreCase("rowOff"))
                            this.m_rowOff =  new Double(value);
                   else if(name.equalsIgnoreCase("columnOff"))
                             this.m_columnOff =  new Double(value);
                   else if(name.equalsIgnoreCase("xOff"))
                             this.m_xOff = new Double(value);
                   else if(name.equalsIgnoreCase("yOff"))
                             this.m_yOff = new Double(value);
                    else if(name.equalsIgnoreCase("zOff"))
                             this.m_zOff = new Double(value);
                   else if(name.equalsIgnoreCase("rowScale"))
                               this.m_rowScale =  new Double(value);
                    else if(name.equalsIgnoreCase("columnScale"))
                               this.m_columnScale =  new Double(value);
                   else if(name.equalsIgnoreCase("xScale"))
                               this.m_xScale =  new Double(value);
                   else if(name.equalsIgnoreCase("yScale"))
                               this.m_yScale =  new Double(value);
                   else if(name.equalsIgnoreCase("zScale"))
                               this.m_zScale =  new Double(value);
                   else if(name.equalsIgnoreCase("rowRMS"))
                              this.m_rowRMS	 =  new Double(value);
                   else if(name.equalsIgnoreCase("columnRMS"))
                               this.m_columnRMS =  new Double(value);
                   else if(name.equalsIgnoreCase("totalRMS"))
                               this.m_totalRMS =  new Double(value);
                    else if(name.equalsIgnoreCase("xRMS"))
                              this.m_xRMS =  new Double(value);
                   else if(name.equalsIgnoreCase("yRMS"))
                              this.m_yRMS =  new Double(value);
                   else if(name.equalsIgnoreCase("totalModelRMS"))
                               this.m_totalModelRMS =  new Double(value);
                 }
                 catch(Exception e){}
             }

             // Child polynomials are filled into the existing instances, so values a child element
             // lacks keep what they had.
             org.w3c.dom.NodeList nl = root.getChildNodes();
             for(int i = 0; i < nl.getLength(); i++)
             {
                if( nl.item(i) instanceof org.w3c.dom.Element )
                {
                    org.w3c.dom.Element ele = (org.w3c.dom.Element) nl.item(i);

                    String name = ele.getNodeName();
                    String value = null;
                    if(ele.getFirstChild() != null)
                        value = ele.getFirstChild().getNodeValue();

                    try{
                     if(name.equalsIgnoreCase("pPolynomial"))
                         this.m_pPolynomial.populateMetadata(ele);
                     else if(name.equalsIgnoreCase("qPolynomial"))
                         this.m_qPolynomial.populateMetadata(ele);
                     else if(name.equalsIgnoreCase("rPolynomial"))
                         this.m_rPolynomial.populateMetadata(ele);
                     else if(name.equalsIgnoreCase("sPolynomial"))
                         this.m_sPolynomial.populateMetadata(ele);
                    }
                    catch(Exception e){}
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///                 INNERCLASS - POLYNOMIAL TYPE                       ///
    ///////////////////////////////////////////////////////////////////////////
    class PolynomialType
    {
         /** The polynomial coefficients as a Vector of double.*/
         Vector m_polynomialCoefficients = new Vector();
         /**
          * Field initializers run before this body, so every new instance ends with m_pTypeDefault
          * false and pType 1 is written out.
          */
         PolynomialType(){
            m_pTypeDefault =false;
         }
         /** The polynomial type. */
         Integer m_pType = new Integer(1);
          /** If true use the default value for pType
         *  when generating JSON.  When generating JSON
         *  the default value for pType is not printed out*/
         boolean m_pTypeDefault = true;

         /** The number of dimensional data.*/
         Integer m_nVars = null;

         /** The term order of the polynomial expression.*/
         Integer m_order = null;

         /** The number of coefficients.*/
         Integer m_nCoefficients = null;

        // Validate the mandatory elements have data.
        boolean validate(String name)throws GeoRasterException {
            // pType is not required, because the writers skip it when it is null.
            if(this.m_nVars == null||
                this.m_order == null ||
                this.m_nCoefficients == null||
                this.m_polynomialCoefficients == null
             )
                throw new GeoRasterException("Invalid metadata::spatialReferenceInfo::" + name);
            else
                 return true;
        }

        /**
         * This method return the JSON string representation of
         * this instance.
         *
         * @param sb - StringBuilder to append this class instance JSON output to.
         * @throws GeoRasterException - Problem generating JSON.
         *
         */
       void getJSONString(StringBuilder sb, String tagName) throws GeoRasterException
        {
            sb.append("\"").append(tagName).append("\":{\n");
            boolean b = true;
            //mandantory data
            if(this.m_nVars == null||
                this.m_order == null ||
                this.m_nCoefficients == null||
                this. m_polynomialCoefficients == null)
                      throw new GeoRasterException("Invalid metadata::spatialReferenceInfo::" + tagName);

            // pType is omitted when null or flagged as default. b records whether it was written,
            // so that nVars gets a leading separator.
            if( this.m_pType != null && !m_pTypeDefault)
            {
                 sb.append("\"pType\":").append(this.m_pType.intValue());
                 b = false;
            }
            if(!b)
                 sb.append(",\n");
            b = false;
            sb.append("\"nVars\":").append(this.m_nVars.intValue());
            sb.append(",\"order\":").append(this.m_order.intValue());
            sb.append(",\"nCoefficients\":").append(this.m_nCoefficients.intValue());
            sb.append(",\"polynomialCoefficients\":[");
            // Coefficients must be Double; any other element throws ClassCastException.
            for(int i = 0; i < this.m_polynomialCoefficients.size(); i++)
            {
                if(i==0)
                    sb.append((((Double)this.m_polynomialCoefficients.elementAt(i)).doubleValue()));
                else
                     sb.append(",").append((((Double)this.m_polynomialCoefficients.elementAt(i)).doubleValue()));
            }
                sb.append("]");
            sb.append("\n").append("}");
        }

        /**
         * This method appends the XML string representation of
         * this instance.<br><br>
         *
         * @param indent - indentation of the XML generated.<br>
         * @param tagName - Tag name of the XML generated.
         * @param sb - StringBuilder to append this class XML output to.<br>
         *
         * @throws GeoRasterException Invalid or null data.
         */
        void getXMLString(String indent, String tagName, StringBuilder sb) throws GeoRasterException
        {
            String n1 = indent;
              //mandantory
            if(this.m_nVars == null||
                this.m_order == null ||
                this.m_nCoefficients == null||
                this.m_polynomialCoefficients == null)
                throw new GeoRasterException("Invalid metadata::spatialReferenceInfo::" + tagName);

            sb.append(n1).append("<").append(tagName);
            if( this.m_pType != null && !m_pTypeDefault)
                sb.append(" pType=\"").append(this.m_pType.intValue()).append("\"");

            sb.append(" nVars=\"").append(this.m_nVars.intValue()).append("\"");
            sb.append(" order=\"").append(this.m_order.intValue()).append("\"");
            sb.append(" nCoefficients=\"").append(this.m_nCoefficients.intValue()).append("\"");
            sb.append(">\n");

            // Coefficients are written space-separated inside one element, the form
            // populateMetadata splits with StringTokenizer.
            sb.append("<polynomialCoefficients>");
            for(int i = 0; i < this.m_polynomialCoefficients.size(); i++)
            {
                if(i==0)
                    sb.append((((Double)this.m_polynomialCoefficients.elementAt(i)).doubleValue()));
                else
                     sb.append(" ").append((((Double)this.m_polynomialCoefficients.elementAt(i)).doubleValue()));
            }
              sb.append("</polynomialCoefficients>\n");
              sb.append(n1).append("</").append(tagName).append(">\n");
            return ;
        }

         /**
         * This method populates the data this class instance
         * from the passed in DOM tree. Any existing data in this
         * instance will be overwritten.
         *
         * @param node - DOM tree containing the data to fill this class with.
         *
         */
        void populateMetadata( org.w3c.dom.Node node) throws GeoRasterException
        {
            org.w3c.dom.Element element = (org.w3c.dom.Element)node;
            // Coefficients are cleared before reading, while pType, nVars, order and nCoefficients
            // keep earlier values unless their attributes are present.
            this.m_polynomialCoefficients.removeAllElements();
            org.w3c.dom.NamedNodeMap nodeMap = element.getAttributes();
            for(int j=0; j<nodeMap.getLength(); j++)
            {
                String name = nodeMap.item(j).getNodeName();
                String value = nodeMap.item(j).getNodeValue();

                try
                {
                    // Attribute names match case-sensitively here, unlike the child element names
                    // below.
                    if(name.equals("pType"))
                    {
                        this.m_pType =  new Integer(value);
                        this.m_pTypeDefault = false;
                    }
                    else if(name.equals("nVars"))
                        this.m_nVars =  new Integer(value);
                    else if(name.equals("order"))
                       this.m_order =  new Integer(value);
                    else if(name.equals("nCoefficients"))
                        this.m_nCoefficients =  new Integer(value);
                }
                catch(Exception e) {}
            }

            //Loop through the element's child node and determine what
            //the child node's name is then populate the appropriate data  member
             org.w3c.dom.NodeList children = element.getChildNodes();
             for(int j=0; j<children.getLength(); j++)
             {
                 if(children.item(j) instanceof org.w3c.dom.Element)
                 {
                     org.w3c.dom.Element child = (org.w3c.dom.Element)children.item(j);
                     String name = child.getNodeName();

                     String value = null;
                     if(child.getFirstChild() != null)
                         value = child.getFirstChild().getNodeValue();

                     try
                     {
                        if(name.equalsIgnoreCase("polynomialCoefficients"))
                        {
                            if(value!=null)
                                {
                                    // Tokens are split on whitespace. A token that does not parse
                                    // ends the loop through the swallowed exception and keeps the
                                    // values before it, so "1.0 2.0 x 3.0" yields 1.0 and 2.0.
                                    StringTokenizer st = new StringTokenizer(value);
                                    while(st.hasMoreTokens())
                                        this.m_polynomialCoefficients.addElement(new Double(Double.parseDouble(st.nextToken())));
                                }
                        }
                     }//try
                   catch(Exception e) {}
                 }//if child element
             }//for childnodes
        }//populateMetadata
    }

      ///////////////////////////////////////////////////////////////////////////
      ///                   INNERCLASS - GCPType                              ///
      ///////////////////////////////////////////////////////////////////////////
      class GCPType
      {
          /**
           * row, column, x and y are primitives that default to 0 and are always written. The
           * other fields are written only when non-null.
           */
          String m_ID = null;
          String m_description = null;
          Integer m_type = null;
          Integer m_cellDimension = null;
          double m_row = 0;
          double m_column =0;
          Integer m_vertical = null;
          Integer m_modelDimension = null;
          double m_x = 0;
          double m_y =0;
          Double m_z = null;
          Double m_xRMS = null;
          Double m_yRMS = null;
          Double m_zRMS = null;
          Integer m_status = null;

          // Validate the mandatory elements have data.
          boolean validate(String name)throws GeoRasterException {
              if(this.m_type == null||
                  this.m_cellDimension == null||
                  this.m_modelDimension == null
               )
                  throw new GeoRasterException("Invalid metadata::spatialReferenceInfo::" + name);
              else
                   return true;
          }

          /**
           * This method return the JSON string representation of
           * this instance.
           *
           * @param sb - StringBuilder to append this class instance JSON output to.
           * @throws GeoRasterException - Problem generating JSON.
           *
           */
         void getJSONString(StringBuilder sb, String tagName) throws GeoRasterException
          {
              sb.append("{\n");
              // true while nothing has been written yet
              boolean b = true;
              if(this.m_ID!= null)
              {
                   sb.append("\"ID\":").append("\"").append(this.m_ID.toString()).append("\"");
                   b = false;
              }
              if( this.m_description!= null)
              {
                  if(!b)
                       sb.append(",\n");
                  else b =false;
                  sb.append("\"description\":").append("\"").append(this.m_description.toString()).append("\"");
              }

              if( this.m_type!= null)
              {
                  if(!b)
                       sb.append(",\n");

                   // Only codes 0 and 1, matching the GCPPOINT_TYPE constants, produce a
                   // gcpPointType value.
                   switch(m_type.intValue())
                   {
                       case 0:
                          sb.append("\"gcpPointType\":\"ControlPoint\"");
                          b = false;
                           break;
                       case 1:
                           sb.append("\"gcpPointType\":\"CheckPoint\"");
                           b = false;
                           break;
                   }
              }
              if( this.m_cellDimension!= null)
              {
                  if(!b)
                       sb.append(",\n");
                  else b =false;
                  sb.append("\"cellDimension\":").append(this.m_cellDimension.intValue());
              }
              if(!b)
              {
                    sb.append(",\n");
              }
              sb.append("\"row\":").append(this.m_row);
              sb.append(",\"column\":").append(this.m_column);
              if( this.m_vertical!= null)
                   sb.append(",\"vertical\":").append(this.m_vertical.intValue());
              if( this.m_modelDimension!= null)
                  sb.append(",\"modelDimension\":").append(this.m_modelDimension.intValue());

              sb.append(",\"x\":").append(this.m_x);
              sb.append(",\"y\":").append(this.m_y);
               if( this.m_z != null)
                    sb.append(",\"z\":").append(this.m_z);
              if( this.m_xRMS!= null)
                   sb.append(",\"xRMS\":").append(this.m_xRMS.doubleValue());
              if( this.m_yRMS!= null)
                    sb.append(",\"yRMS\":").append(this.m_yRMS.doubleValue());
              if( this.m_zRMS!= null)
                    sb.append(",\"zRMS\":").append(this.m_zRMS.doubleValue());
              if( this.m_status!= null)
              {
                   // Status codes 0 to 4 follow the GCPPOINT_STATUS constants; any other code
                   // writes nothing.
                   switch(m_status.intValue())
                   {
                       case 0:
                          sb.append(",\"status\":\"Measured\"");
                           break;
                       case 1:
                           sb.append(",\"status\":\"Removed\"");
                           break;
                       case 2:
                           sb.append(",\"status\":\"Estimated\"");
                           break;
                       case 3:
                           sb.append(",\"status\":\"Validated\"");
                           break;
                       case 4:
                           sb.append(",\"status\":\"Invalid\"");
                           break;
                   }
              }

              sb.append("\n").append("}");
          }

          /**
           * This method appends the XML string representation of
           * this instance.<br><br>
           *
           * @param indent - indentation of the XML generated.<br>
           * @param tagName - Tag name of the XML generated.
           * @param sb - StringBuilder to append this class XML output to.<br>
           *
           * @throws GeoRasterException Invalid or null data.
           */
          void getXMLString(String indent, String tagName, StringBuilder sb) throws GeoRasterException
          {
              String n1 = indent;

              sb.append(n1).append("<").append(tagName);
              if( this.m_ID!= null)
                   sb.append(" ID=\"").append(this.m_ID.toString()).append("\"");
              if( this.m_description!= null)
                    sb.append(" description=\"").append(this.m_description.toString()).append("\"");
              if( this.m_type!= null)
              {
                   switch(m_type.intValue())
                   {
                       case 0:
                            sb.append(" type=\"ControlPoint\"");
                           break;
                       case 1:
                           sb.append(" type=\"CheckPoint\"");
                           break;
                   }
              }

              if( this.m_cellDimension!= null)
                    sb.append(" cellDimension=\"").append(this.m_cellDimension.intValue()).append("\"");
              sb.append(" row=\"").append(this.m_row).append("\"");
              sb.append(" column=\"").append(this.m_column).append("\"");
              if( this.m_vertical!= null)
                    sb.append(" vertical=\"").append(this.m_vertical.intValue()).append("\"");
              if( this.m_modelDimension!= null)
                    sb.append(" modelDimension=\"").append(this.m_modelDimension.intValue()).append("\"");
              sb.append(" x=\"").append(this.m_x).append("\"");
              sb.append(" y=\"").append(this.m_y).append("\"");
              if( this.m_z != null)
                  sb.append(" z=\"").append(this.m_z.doubleValue()).append("\"");
              if( this.m_xRMS!= null)
                   sb.append(" xRMS=\"").append(this.m_xRMS.doubleValue()).append("\"");
              if( this.m_yRMS!= null)
                    sb.append(" yRMS=\"").append(this.m_yRMS.doubleValue()).append("\"");
              if( this.m_zRMS!= null)
                    sb.append(" zRMS=\"").append(this.m_zRMS.doubleValue()).append("\"");
              if( this.m_status!= null)
              {
                   switch(this.m_status.intValue())
                   {
                       case 0:
                          sb.append(" status=\"Measured\"");
                           break;
                       case 1:
                           sb.append(" status=\"Removed\"");
                           break;
                       case 2:
                           sb.append(" status=\"Estimated\"");
                           break;
                       case 3:
                           sb.append(" status=\"Validated\"");
                           break;
                       case 4:
                           sb.append(" status=\"Invalid\"");
                           break;
                   }
              }
              // Every value is an attribute, so each point is written as an element with no
              // content.
              sb.append(">\n").append(n1).append("</").append(tagName).append(">\n");
              return ;
          }

           /**
           * This method populates the data this class instance
           * from the passed in DOM tree. Any existing data in this
           * instance will be overwritten.
           *
           * @param node - DOM tree containing the data to fill this class with.
           *
           */
          void populateMetadata( org.w3c.dom.Node node) throws GeoRasterException
          {
              org.w3c.dom.Element element = (org.w3c.dom.Element)node;
              org.w3c.dom.NamedNodeMap nodeMap = element.getAttributes();
              for(int j=0; j<nodeMap.getLength(); j++)
              {
                  String name = nodeMap.item(j).getNodeName();
                  String value = nodeMap.item(j).getNodeValue();

                  try
                  {
                     // Attribute names match case-insensitively, so xRms also reads the xRMS
                     // attribute written by getXMLString.
                     if(name.equalsIgnoreCase("ID") )
                          this.m_ID = value;
                      else if(name.equalsIgnoreCase("description"))
                         this.m_description = value;
                      else if(name.equalsIgnoreCase("type"))
                      {
                          // Any type other than CheckPoint, ignoring case, is read as ControlPoint
                          // (0).
                          if(value.equalsIgnoreCase("CheckPoint"))
                              this.m_type =  new Integer(1);
                          else
                              this.m_type =  new Integer(0);
                      }
                      else if(name.equalsIgnoreCase("cellDimension"))
                             this.m_cellDimension =  new Integer(Integer.parseInt(value));
                    else if(name.equalsIgnoreCase("row"))
                              this.m_row =  new Double(Double.parseDouble(value));
                    else if(name.equalsIgnoreCase("column"))
                             this.m_column =  new Double(Double.parseDouble(value));
                    else if(name.equalsIgnoreCase("vertical"))
                         this.m_vertical =  new Integer(Integer.parseInt(value));
                     else if(name.equalsIgnoreCase("modelDimension"))
                             this.m_modelDimension =  new Integer(Integer.parseInt(value));
                     else if(name.equalsIgnoreCase("x"))
                               this.m_x = new Double(Double.parseDouble(value));
                     else if(name.equalsIgnoreCase("y"))
                               this.m_y =  new Double(Double.parseDouble(value));
                     else if(name.equalsIgnoreCase("z"))
                               this.m_z =  new Double(Double.parseDouble(value));
                     else if(name.equalsIgnoreCase("xRms"))
                               this.m_xRMS =  new Double(Double.parseDouble(value));
                     else if(name.equalsIgnoreCase("yRms"))
                               this.m_yRMS = new Double(Double.parseDouble(value));
                     else if(name.equalsIgnoreCase("zRms"))
                               this.m_zRMS =  new Double(Double.parseDouble(value));
                    else if(name.equalsIgnoreCase("status"))
                    {
                        // An unrecognised status leaves the earlier value.
                        if( value.equalsIgnoreCase("Estimated"))
                             this.m_status =  new Integer(2);
                        else if( value.equalsIgnoreCase("Invalid"))
                             this.m_status =  new Integer(4);
                        else if( value.equalsIgnoreCase("Measured"))
                             this.m_status =  new Integer(0);
                        else if( value.equalsIgnoreCase("Removed"))
                             this.m_status =  new Integer(1);
                        else if( value.equalsIgnoreCase("Validated"))
                             this.m_status =  new Integer(3);
                    }
                   }
                  catch(Exception e){}
              }
          }
      }
      ///////////////////////////////////////////////////////////////////////////
      ///                      INNERCLASS - GCP Georeference                  ///
      ///////////////////////////////////////////////////////////////////////////
      class GCPGeoreferenceType
      {
          /**
           * FFMethod codes 1 to 6 are the same numbers as the GEOREFERENCE_TYPE constants from
           * AFFINE to QUADRATICRATIONAL.
           */
          Integer m_FFMethod = null;
          Vector m_gcp = new Vector();

           // Validate the mandatory elements have data.
          boolean validate(String name)throws GeoRasterException {
              for(int i =0; i<this.m_gcp.size(); i++){
                ((GCPType) this.m_gcp.elementAt(i)).validate(name);
              }
              return true;
          }

          /**
           * This method return the JSON string representation of
           * this instance.
           *
           * @param sb - StringBuilder to append this class JSON output to.
           * @throws GeoRasterException Invalid or null data.
           */
          protected void getJSONString(StringBuilder sb, String tagName) throws GeoRasterException
          {
              sb.append("\"").append(tagName).append("\":{");
              if(this.m_FFMethod != null)
              {
                  switch(this.m_FFMethod.intValue())
                  {
                      case 1:
                        sb.append("\"FFMethod\":\"Affine\"");
                        break;
                      case 2:
                         sb.append("\"FFMethod\":\"DLT\"");
                        break;
                      case 3:
                          sb.append("\"FFMethod\":\"RPC\"");
                        break;
                      case 4:
                          sb.append("\"FFMethod\":\"QuadraticPolynomial\"");
                        break;
                      case 5:
                        sb.append("\"FFMethod\":\"CubicPolynomial\"");
                        break;
                      case 6:
                        sb.append("\"FFMethod\":\"QuadraticRational\"");
                        break;
                  }
                   sb.append(",");
              }
              sb.append("\"gcp\":[");
              for(int i =0; i<this.m_gcp.size(); i++){
                if(i==0)
                     ((GCPType)this.m_gcp.elementAt(i)).getJSONString(sb, "gcp");
                 else{
                        sb.append(",");
                        ((GCPType)this.m_gcp.elementAt(i)).getJSONString(sb, "gcp");
                    }
              }

             sb.append("]}");
          }


          /**
           * This method appends the XML string representation of
           * this instance.<br><br>
           *
           * @param indent - indentation of the XML generated.<br>
           * @param sb - StringBuilder to append this class XML output to.<br>
           *
           * @throws GeoRasterException Invalid or null data.
           */
          void getXMLString(String indent, StringBuilder sb) throws GeoRasterException
          {
              String n1 = indent;
              String tagName ="gcpGeoreferenceModel";
              sb.append(n1).append("<").append(tagName);
              if(this.m_FFMethod != null)
              {
                  // An FFMethod outside 1 to 6 writes no attribute.
                  switch(this.m_FFMethod.intValue())
                  {
                      case 1:
                          sb.append(" FFMethod=\"Affine\"");
                        break;
                      case 2:
                           sb.append(" FFMethod=\"DLT\"");
                        break;
                      case 3:
                          sb.append(" FFMethod=\"RPC\"");
                        break;
                      case 4:
                           sb.append(" FFMethod=\"QuadraticPolynomial\"");
                        break;
                      case 5:
                           sb.append(" FFMethod=\"CubicPolynomial\"");
                        break;
                      case 6:
                           sb.append(" FFMethod=\"QuadraticRational\"");
                        break;
                  }
              }
              sb.append(">\n");
              for(int i =0; i<this.m_gcp.size(); i++){
                 ((GCPType)this.m_gcp.elementAt(i)).getXMLString(n1+"  ", "gcp", sb);
              }
              sb.append(n1).append("</").append(tagName).append(">\n");
              return ;
          }

          /**
           * This method populates the data this class instance
           * from the passed in DOM tree. Any existing data in this
           * instance will be overwritten.
           *
           * @param node - DOM tree containing the data to fill this class with.
           *
           */
          void populateMetadata( org.w3c.dom.Node node) throws GeoRasterException
          {
              org.w3c.dom.Element element = (org.w3c.dom.Element)node;
              // Points are cleared first, so a reload replaces the old list instead of appending
              // to it.
              this.m_gcp.removeAllElements();

              org.w3c.dom.NamedNodeMap nodeMap = element.getAttributes();
              for(int j=0; j<nodeMap.getLength(); j++)
              {
                  String name = nodeMap.item(j).getNodeName();
                  String value = nodeMap.item(j).getNodeValue();

                  try
                  {
                       // An unknown FFMethod name leaves the earlier value.
                       if(name.equalsIgnoreCase("FFMethod"))
                       {
                            if( value.equalsIgnoreCase("Affine"))
                                 this.m_FFMethod =  new Integer(1);
                             else if( value.equalsIgnoreCase("DLT"))
                                 this.m_FFMethod = new Integer(2);
                             else if( value.equalsIgnoreCase("CubicPolynomial"))
                                 this.m_FFMethod = new Integer(5);
                             else if( value.equalsIgnoreCase("QuadraticPolynomial"))
                                 this.m_FFMethod = new Integer(4);
                             else if( value.equalsIgnoreCase("QuadraticRational"))
                                 this.m_FFMethod = new Integer(6);
                             else if( value.equalsIgnoreCase("RPC"))
                                 this.m_FFMethod = new Integer(3);
                        }
                  }
                  catch(Exception e) {}
              }

              //Loop through the gcp  element's child node and determine what
              //the child node's name is then populate the appropriate data  member
               org.w3c.dom.NodeList children = element.getChildNodes();
               for(int j=0; j<children.getLength(); j++)
               {
                   if(children.item(j) instanceof org.w3c.dom.Element)
                   {
                       org.w3c.dom.Element child = (org.w3c.dom.Element)children.item(j);
                       String name = child.getNodeName();

                       try
                       {
                               if(name.equalsIgnoreCase("gcp"))
                               {
                                    // The entry is added before it is filled, so if filling it
                                    // throws, the point stays in the list partly filled.
                                    GCPType polynomial = new GCPType();
                                    m_gcp.add(polynomial);
                                    polynomial.populateMetadata(child);
                               }
                       }
                       catch(Exception e) {  }
                   }
               }
          }
      }
}
