package oracle.spatial.georaster;

import java.sql.Array;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Vector;

import oracle.jdbc.OracleConnection;
import oracle.spatial.georaster.util.GeorUtil;
import oracle.sql.ARRAY;
import oracle.sql.CHAR;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;

/**
 * The GeorSpatialReference class represents georectification information for
 * a GeoRaster object or for a RasterType  object.
 */

public class GeorSpatialReference
{
  /** Indicates the spatial referencing. */
  private Boolean isReferenced = null;

  /** Indicates if GCPs are used for georectification. */
  private Boolean isRectified = null;

  /** Indicates if ortho-rectification is used for georectification. */
  private Boolean isOrthoRectified = null;

  /** Spatial reference system identifier. */
  private Integer modelSRID = null;

  /** Spatial resolution for all dimensions.  */
  private Double[] spatialResolutions = null;

  /** Spatial tolerance used for spatial operations such as topological
      transformations on original data.  */
  private Double spatialTolerance = null;

  /** Center of a cell ("center") or upper-left of a cell ("upperleft")  */
  private String modelCoordinateLocation = null;

  /** Row offset.  */
  private Double rowOff = null;
  /** Column offset.  */
  private Double columnOff = null;
  /** X offset.  */
  private Double xOff = null;
  /** Y offset.  */
  private Double yOff = null;
  /** Z offset.  */
  private Double zOff = null;
  /** Row scale.  */
  private Double rowScale = null;
  /** Column scale.  */
  private Double columnScale = null;
  /** X scale.  */
  private Double xScale = null;
  /** Y scale.  */
  private Double yScale = null;
  /** Z scale.  */
  private Double zScale = null;

  /** Polynomial RMS for Row  in the rational polynomial model  */
  private Double rowRMS = null;
  /** Polynomial RMS for Column  in the rational polynomial model  */
  private Double columnRMS = null;
  /** Polynomial TotalRMS for Row and Column RMS */
  private Double totalRMS = null;

  /** 
   * Polynomial arrays (pType, nVars, order, coefficients) of the inverse
   * coordinate transformation model using the polynomial correction model: 
   *   Row = (rowNumerators/ rowDenominators) 
   *   Col = (colNumerators / colDenominators) 
   */
  private Double[] rowNumerators = null;
  /**
   * Each array holds pType, nVars and order in its first three entries and the coefficients after
   * them; null means no polynomial.
   */
  private Double[] colNumerators = null;
  private Double[] rowDenominators = null;
  private Double[] colDenominators = null;

  /** Polynomial RMS for X.  */
  private Double xRMS = null;
  /** Polynomial RMS for Y.  */
  private Double yRMS = null;
  /** Polynomial RMS for Z.  */
  private Double zRMS = null;
  /** Polynomial RMS total for X, Y, and Z.  */
  private Double modelTotalRMS = null;

  /** GcpGeoreference mapping object with GCP record points.  */
  private GCPGeoreference  gcpGeoreference = null;

  /** 
   * Create a GeorSpatialReference object. 
   */
  public GeorSpatialReference()
  {
  }

  /**
   * Create a new GeorSpatialReference object given a SpatialReferenceInfo
   * object.
   * 
   * @param srinfo The SpatialReferenceInfo object with the
   * spatialrelated information
   * @throws GeoRasterException
   */
  public GeorSpatialReference(SpatialReferenceInfo srinfo)
    throws GeoRasterException
  {
    // Spatial reference initialization
    setReferenced( srinfo.isReferenced() );
    setRectified( srinfo.isRectified() );
    setOrthoRectified( srinfo.isOrthoRectified() );
    setModelSRID( srinfo.getModelSRID() );

    // Resolutions are passed in X, Y, T, Z order, which is the order the stored array keeps.
    setSpatialResolutions(
       srinfo.getSpatialResolution("X"), srinfo.getSpatialResolution("Y"),
       srinfo.getSpatialResolution("T"), srinfo.getSpatialResolution("Z") );

    setSpatialTolerance( srinfo.getSpatialTolerance() );

    setModelCoordinateLocation( srinfo.getModelCoordinateLocation() );

    setRowOff( srinfo.getPolynomialRowOff() );
    setColumnOff( srinfo.getPolynomialColumnOff() );
    setXOff( srinfo.getPolynomialXOff() );
    setYOff( srinfo.getPolynomialYOff() );
    setZOff( srinfo.getPolynomialZOff() );

    setRowScale( srinfo.getPolynomialRowScale() );
    setColumnScale( srinfo.getPolynomialColumnScale() );
    setXScale( srinfo.getPolynomialXScale() );
    setYScale( srinfo.getPolynomialYScale() );
    setZScale( srinfo.getPolynomialZScale() );

    setRowRMS( srinfo.getPolynomialRowRMS() );
    setColumnRMS( srinfo.getPolynomialColumnRMS() );
    setTotalRMS( srinfo.getPolynomialTotalRMS() );

    // The p and q polynomials become the row numerator and denominator, and r and s the column
    // numerator and denominator. This matches Row = rowNumerators / rowDenominators and Col =
    // colNumerators / colDenominators. Any of these calls throws a GeoRasterException when a
    // polynomial header is out of range.
    setRowNumerator( srinfo.get_pPolynomial_pType(),
                     srinfo.get_pPolynomial_nVars(),
                     srinfo.get_pPolynomial_order(),
                     srinfo.get_pPolynomial_polynomialCoefficients() );

    setRowDenominator( srinfo.get_qPolynomial_pType(),
                     srinfo.get_qPolynomial_nVars(),
                     srinfo.get_qPolynomial_order(),
                     srinfo.get_qPolynomial_polynomialCoefficients() );

    setColNumerator( srinfo.get_rPolynomial_pType(),
                     srinfo.get_rPolynomial_nVars(),
                     srinfo.get_rPolynomial_order(),
                     srinfo.get_rPolynomial_polynomialCoefficients() );

    setColDenominator( srinfo.get_sPolynomial_pType(),
                       srinfo.get_sPolynomial_nVars(),
                       srinfo.get_sPolynomial_order(),
                       srinfo.get_sPolynomial_polynomialCoefficients() );

    setXRMS( srinfo.getPolynomialXRMS() );
    setYRMS( srinfo.getPolynomialYRMS() );
    setZRMS( srinfo.getPolynomialZRMS() );
    setModelTotalRMS( srinfo.getPolynomialModelTotalRMS() );
    
    // A GCP georeference is built only when GCP points are present. With none, the field stays
    // null and toSTRUCT writes a null GCP attribute.
    Vector ggps = srinfo.getGcpPoints();
    if ( ggps != null )
    {
      // The value from getGcpFFMethod is given when the georeference is created, and the points
      // are added to it afterwards.
      gcpGeoreference = 
            new GCPGeoreference( srinfo.getGcpFFMethod() );
      gcpGeoreference.addGCPs( ggps );
    }
  }

  /**
   * Check if GCPs are used for georectification.
   * @return true if the data is rectified; false otherwise.
   */
  public Boolean isRectified()
  {
    return isRectified;
  }

  /**
   * Set the value to indicate if GCPs are used for 
   * georectification.
   * @param rectified (true for rectified; false otherwise).
   */
  public void setRectified(Boolean rectified)
  {
    this.isRectified = rectified;
  }

  /**
   * Check if the data is referenced. 
   * @return true if referenced; false otherwise.
   */
  public Boolean isReferenced()
  {
    return isReferenced;
  }

  /**
   * Set the value to indicate if the data is referenced.
   * @param referenced (true for referenced; false otherwise).
   */
  public void setReferenced(Boolean referenced)
  {
    this.isReferenced = referenced;
  }
  
  /**
   * Check if the data is is ortho rectified. 
   * @return true is ortho rectified; false otherwise.
   */
  public Boolean isOrthoRectified()
  {
    return isOrthoRectified;
  }

  /**
   * Set the value to indicate how to use ortho rectification in the data.
   * @param orthoRectified (true for ortho rectified; false otherwise).
   */
  public void setOrthoRectified(Boolean orthoRectified)
  {
    this.isOrthoRectified = orthoRectified;
  }

  /**
   * Get the value to indicate the center of a cell 
   * if it equals ("center") or the upper-left of 
   * a cell  if it equals ("upperleft").
   * @return The model coordinate location.
   */
  public String getModelCoordinateLocation()
  {
    return modelCoordinateLocation;
  }

  /**
   * Set the value to indicate the center of a cell 
   * ("center") or the upper-left of a cell ("upperleft")  . 
   * @param modelCoordinateLocation center of a cell ("center") or 
   * upper-left of a cell  ("upperleft") .
   */
  public void setModelCoordinateLocation(String modelCoordinateLocation)
  {
    this.modelCoordinateLocation = modelCoordinateLocation;
  }

  /** Get the spatial referencing system identifier (SRID).
   * @return The SRID.
   */
  public Integer getModelSRID()
  {
    return this.modelSRID;
  }

  /**
   * Set the spatial referencing system identifier (SRID).
   * @param modelSRID The SRID.
   */
  public void setModelSRID(Integer modelSRID)
  {
    this.modelSRID = modelSRID;
  }
  
  /** 
   * Get the spatial tolerance for spatial operations such as 
   * topological transformations on original data. The tolerance 
   * is a value (in the units associated with the data) that 
   * the Oracle Spatial functional algorithms use. The tolerance 
   * value is helpful for operations such as sdo_within_distance 
   * and spatial clipping.
   * 
   * Different tolerance values might affect performance. 
   * Using a relatively large tolerance value can improve 
   * performance. However, using a value that is too large 
   * can yield incorrect results. 
   * @return The tolerance value.
   */
  public Double getSpatialTolerance()
  {
    return spatialTolerance;
  }

  /**
   * set the spatial tolerance for spatial operations such as 
   * topological transformations on original data.
   * @param spatialTolerance The tolerance value.
   */
  public void setSpatialTolerance(Double spatialTolerance)
  {
    this.spatialTolerance = spatialTolerance;
  }

  /**
   * Set the Spatial Resolutions as an Array. 
   *  
   * @param xSpatialResolution X Spatial Resolution
   * @param ySpatialResolution Y Spatial Resolution
   * @param tSpatialResolution T Spatial Resolution
   * @param zSpatialResolution Z Spatial Resolution
   */
  public void setSpatialResolutions( Double xSpatialResolution, 
                                     Double ySpatialResolution,
                                     Double tSpatialResolution,
                                     Double zSpatialResolution )
  {
    // Validate input
    if ( xSpatialResolution == null && ySpatialResolution == null &&
         tSpatialResolution == null && zSpatialResolution == null  )
    {
      // With all four null there is no resolution, and toSTRUCT passes a null array for it.
      spatialResolutions = null;
    }
    else
    {
      // The array length follows T and Z. T null keeps only X and Y, and a Z value is dropped. T
      // set with Z null keeps X, Y and T, and both set keeps all four. For example (2.0, 2.0,
      // null, 5.0) stores [2.0, 2.0]. X and Y are always copied, even when null.
      if( tSpatialResolution == null )
      {
        spatialResolutions = new Double[2];
        spatialResolutions[0] = xSpatialResolution;
        spatialResolutions[1] = ySpatialResolution;
      }
      else if( zSpatialResolution == null )
      {
        spatialResolutions = new Double[3];
        spatialResolutions[0] = xSpatialResolution;
        spatialResolutions[1] = ySpatialResolution;
        spatialResolutions[2] = tSpatialResolution;
      }
      else
      {
        spatialResolutions = new Double[4];
        spatialResolutions[0] = xSpatialResolution;
        spatialResolutions[1] = ySpatialResolution;
        spatialResolutions[2] = tSpatialResolution;
        spatialResolutions[3] = zSpatialResolution;
      }
    }
  }
  
  /**
   * Get the Spatial Resolutions array in order XYTZ. 
   * @return The Spatial Resolutions.
   */
  public Double[] getSpatialResolutions( )
  {
    // Returns the stored array itself, so changes made by the caller are seen by this object.
    return spatialResolutions;
  }
  
  /**
   * Get the value of the Row offset.
   * @return The Row offset.
   */
  public Double getRowOff()
  {
    return rowOff;
  }

  /**
   * Set the value of the Row offset.
   * @param rowOff Row offset value.
   */
  public void setRowOff(Double rowOff)
  {
    this.rowOff = rowOff;
  }

  /**
   * Get the value of the Column offset.
   * @return The Column offset.
   */
  public Double getColumnOff()
  {
    return columnOff;
  }

  /**
   * Set the value of the Column offset.
   * @param columnOff The Column offset.
   */
  public void setColumnOff(Double columnOff)
  {
    this.columnOff = columnOff;
  }

  /**
   * Get the value of the X offset.
   * @return The X offset.
   */
  public Double getXOff()
  {
    return xOff;
  }

  /**
   * Set the value of the X offset.
   * @param xOff The X offset.
   */
  public void setXOff(Double xOff)
  {
    this.xOff = xOff;
  }

  /**
   * Get the value of the Y offset.
   * @return The Y offset.
   */
  public Double getYOff()
  {
    return yOff;
  }

  /**
   * Set the value of the Y offset.
   * @param yOff The Y offset.
   */
  public void setYOff(Double yOff)
  {
    this.yOff = yOff;
  }

  /**
   * Get the value of the Z offset.
   * @return The Z offset.
   */
  public Double getZOff()
  {
    return zOff;
  }

  /**
   * Set the value of the Z offset.
   * @param zOff The Z offset.
   */
  public void setZOff(Double zOff)
  {
    this.zOff = zOff;
  }

  /**
   * Get the Row Scale.
   * @return The Row Scale.
   */
  public Double getRowScale()
  {
    return rowScale;
  }

  /**
   * Set the value of the Row scaling value.
   * @param rowScale The Row scaling value.
   */
  public void setRowScale(Double rowScale)
  {
    this.rowScale = rowScale;
  }

  /**
   * Get the value of the Column scale.
   * @return The Column scale.
   */
  public Double getColumnScale()
  {
    return columnScale;
  }

  /**
   * Set the value of the Column scale.
   * @param columnScale The Column scale.
   */
  public void setColumnScale(Double columnScale)
  {
    this.columnScale = columnScale;
  }

  /**
   * Get the value of the X scale.
   * @return The X scale.
   */
  public Double getXScale()
  {
    return xScale;
  }

  /**
   * Set the value of the X scale.
   * @param xScale The X scale.
   */
  public void setXScale(Double xScale)
  {
    this.xScale = xScale;
  }

  /**
   * Get the value of the Y scale.
   * @return The Y scale.
   */
  public Double getYScale()
  {
    return yScale;
  }

   /**
   * Set the value of the Y scale.
   * @param yScale The Y scale.
   */
  public void setYScale(Double yScale)
  {
    this.yScale = yScale;
  }
  
  /**
   * Get the value of the Z scale.
   * @return The Z scale.
   */
  public Double getZScale()
  {
    return zScale;
  }

  /**
   * Set the value of the Z scale.
   * @param zScale The Z scale.
   */
  public void setZScale(Double zScale)
  {
    this.zScale = zScale;
  }

  /**
   * Get the RMS of the numerator polynomial of Row used for 
   * the inverse coordinate transformation model in the 
   * polynomial correction model.
   * @return The RMS value.
   */
  public Double getRowRMS()
  {
    return rowRMS;
  }

  /**
   * Set the RMS of the numerator polynomial of Row. 
   * @param rowRMS the RMS value.
   */
  public void setRowRMS(Double rowRMS)
  {
    this.rowRMS = rowRMS;
  }

  /**
   * Get the RMS of the numerator polynomial of Column used for
   * the inverse coordinate transformation model in the
   * polynomial correction model.
   * @return The RMS value.
   */
  public Double getColumnRMS()
  {
    return columnRMS;
  }

  /**
   * Set the RMS of the numerator polynomial of Column. 
   * @param colRMS the RMS value.
   */
  public void setColumnRMS(Double colRMS)
  {
    this.columnRMS = colRMS;
  }
  
  /**
   * Get the total RMS for Row and Column used for
   * the inverse coordinate transformation model in the polynomial 
   * correction model.
   * @return The total RMS value.
   */
  public Double getTotalRMS()
  {
    return totalRMS;
  }

  /**
   * Set the total RMS for the inverse coordinate transformation 
   * and the polynomial correction model.
   * @param totalRMS the RMS total value.
   */
  public void setTotalRMS(Double totalRMS)
  {
    this.totalRMS = totalRMS;
  }
  

  
  /**
   * Get the Row numerator polynomial used to convert model coordinates
   * to pixel coordinates.
   * @return The row numerators.
   */
  public Double[] getRowNumerator()
  {
    // Returns the stored packed array itself, header entries included, so changes made by the
    // caller are seen by this object.
    return rowNumerators;
  }
  /**
   * Set the Row numerator polynomial used to convert model coordinates
   * to pixel coordinates.
   * @param pType Polynomial type.
   * @param nVars Number of variables.
   * @param order Order.
   * @param coefficients Polynomial coefficients.
   */
  public void setRowNumerator(Integer pType, 
                              Integer nVars, 
                              Integer order, 
                              Vector coefficients)
    throws GeoRasterException
  {
    rowNumerators = createPolynomialArray( pType, nVars, 
                                           order, coefficients );
  }
  
  /**
   * Get the Column numerator polynomial used to convert model coordinates
   * to pixel coordinates.
   * @return The column numerators.
   */
  public Double[] getColNumerator()
  {
    return colNumerators;
  }

  /**
   * Set the Column numerator polynomial used to convert model coordinates
   * to pixel coordinates.
   * @param pType Polynomial type.
   * @param nVars Number of variables.
   * @param order Order.
   * @param coefficients Polynomial coefficients.
   */
  public void setColNumerator(Integer pType,
                              Integer nVars,
                              Integer order,
                              Vector coefficients)
    throws GeoRasterException
  {
    colNumerators = createPolynomialArray( pType, nVars, 
                                           order, coefficients );   
  }

  /**
   * Get the Row denominator polynomial used to convert model coordinates
   * to pixel coordinates.
   * @return The row denominator.
   */
  public Double[] getRowDenominator()
  {
    return rowDenominators;
  }
  /**
   * Set the Row denominator polynomial used to convert model coordinates
   * to pixel coordinates.
   * @param pType Polynomial type.
   * @param nVars Number of variables.
   * @param order Order.
   * @param coefficients Polynomial coefficients.
   */
  public void setRowDenominator(Integer pType,
                              Integer nVars,
                              Integer order,
                              Vector coefficients)
    throws GeoRasterException
  {
    rowDenominators = createPolynomialArray( pType, nVars, 
                                             order, coefficients );
  }
  
  /**
   * Get the Column denominator polynomial used to convert model coordinates
   * to pixel coordinates.
   * @return The column denominator.
   */
  public Double[] getColDenominator()
  {
    return colDenominators;
  }
  /**
   * Set the Column denominator polynomial used to convert model coordinates
   * to pixel coordinates.
   * @param pType Polynomial type.
   * @param nVars Number of variables.
   * @param order Order.
   * @param coefficients Polynomial coefficients.
   */
  public void setColDenominator(Integer pType,
                              Integer nVars,
                              Integer order,
                              Vector coefficients)
    throws GeoRasterException
  {
    colDenominators = createPolynomialArray( pType, nVars, 
                                             order, coefficients );    
  }
  
  /**
   * Get the RMS of the X numerator polynomial used for the
   * inverse coordinate transformation model in the
   * polynomial correction model.
   * @return The RMS value.
   */
  public Double getXRMS()
  {
    return xRMS;
  }

  /**
   * Set the RMS of the X numerator polynomial. 
   * @param xrms the X RMS value.
   */
  public void setXRMS(Double xrms)
  {
    this.xRMS = xrms;
  }

  /**
   * Get the RMS of the Y numerator polynomial used for
   * the inverse coordinate transformation model in the  
   * polynomial correction model.
   * @return The RMS value.
   */
  public Double getYRMS()
  {
    return yRMS;
  }

  /**
   * Set the RMS of the Y numerator polynomial.
   * @param yrms RMS value.
   */
  public void setYRMS(Double yrms)
  {
    this.yRMS = yrms;
  }
  
  /**
   * Get the RMS of the Z numerator polynomial used for the  
   * inverse coordinate transformation model in the 
   * polynomial correction model.
   * @return The RMS value.
   */
  public Double getZRMS()
  {
    return zRMS;
  }

  /**
   * Set the RMS of the Z numerator polynomial.
   * @param zrms the Z RMS value.
   */
  public void setZRMS(Double zrms)
  {
    this.zRMS = zrms;
  }
  
  /**
   * Get the total RMS for X, Y, and Z used for 
   * the inverse coordinate transformation 
   * and the polynomial correction model.
   * @return The RMS total value.
   */
  public Double getModelTotalRMS()
  {
    return modelTotalRMS;
  }

  /**
   * Set the total RMS for X, Y, and Z. 
   * @param modelRMS the RMS total value.
   */
  public void setModelTotalRMS(Double modelRMS)
  {
    this.modelTotalRMS = modelRMS;
  }

  
  /**
   * Packs one polynomial into the flat layout stored in an SDO_NUMBER_ARRAY: [pType, nVars, order,
   * c0, c1, ...]. For pType 1, nVars 2, order 1 and coefficients 0.5, 1.0, 2.0, the result is
   * [1.0, 2.0, 1.0, 0.5, 1.0, 2.0], six entries. All four inputs null means no polynomial and
   * returns null. Otherwise pType must be 1 or 2, nVars 0, 2 or 3, order at most 6, and
   * coefficients non-null, or a GeoRasterException is thrown.
   */
  private Double[] createPolynomialArray( Integer pType, Integer nVars, 
                                          Integer order, Vector coefficients )
    throws GeoRasterException
  {
    Double array[];
    // No polynomial given at all
    if( pType == null && nVars == null && order == null && coefficients == null )
      return null;

     // Simple validation
    if( pType != 1 && pType != 2 )
      throw new GeoRasterException("Wrong polynomial pType " +
                                   pType + ". Should be 1 or 2");

    if( nVars != 0 && nVars != 2 && nVars != 3 )
      throw new GeoRasterException("Wrong polynomial nVars " +
                                   nVars + ". Should be 0, 2 or 3");

    if( order.intValue() > 6 )
      throw new GeoRasterException("Wrong polynomial order " +
                                    order + ". Should be less than 6");

    if( coefficients == null )
      throw new GeoRasterException("Wrong polynomial coefficients. " +
                                   "Empty vector");


    // Polynomial array will have 3 positions more then the number
    // of coefficients, one for each of these values. The first one
    // for pType, the second for nVars and the third for order. 
    array = new Double[ coefficients.size() + 3 ];
    array[0] = pType == null ? null : new Double(pType.intValue());
    array[1] = nVars == null ? null : new Double(nVars.intValue());
    array[2] = order == null ? null : new Double(order.intValue());
    for( int i = 0; i < coefficients.size(); i++ )
    {
       // Each element must already be a Double; any other element type fails this cast with a
       // ClassCastException.
       array[i+3] = (Double) coefficients.elementAt(i);
    }
    return array;
  }
  
  /**
   * Convert the Java object to a SQL STRUCT object.
   */
  public Struct toSTRUCT(Connection connection)
    throws SQLException 
  {
    // This is just to cast the connection to the correct type
    OracleConnection conn = GeorUtil.getOracleConnection(connection);
   
    // Each flag becomes the text "TRUE" or "FALSE". A null flag stays null, so the attribute is
    // written as NULL rather than as false.
    CHAR   isReferenced = null;
    if ( isReferenced() != null)
      isReferenced = new CHAR( isReferenced().booleanValue() ? "TRUE" : "FALSE",
                               CHAR.DEFAULT_CHARSET );

    CHAR   isRectified = null;
    if ( isRectified() != null)
      isRectified = new CHAR( isRectified().booleanValue() ? "TRUE" : "FALSE",
                              CHAR.DEFAULT_CHARSET );

    CHAR   isOrthoRectified = null;
    if ( isOrthoRectified() != null)
      isOrthoRectified = new CHAR( isOrthoRectified().booleanValue() 
                                                    ? "TRUE" : "FALSE",
                              CHAR.DEFAULT_CHARSET );

    NUMBER srid = null;
    if( getModelSRID() != null )
      srid = new NUMBER( getModelSRID().intValue() );

    NUMBER sptResolution[] = null;
    // The resolution array goes out in XYTZ order, with the length chosen by
    // setSpatialResolutions.
    ARRAY  SptResolution = conn.createARRAY("MDSYS.SDO_NUMBER_ARRAY",
                                                getSpatialResolutions() );

    NUMBER sptolerance = null;
    if( getSpatialTolerance() != null )
      sptolerance = new NUMBER( getSpatialTolerance().doubleValue() );

    // Encodes the cell location as a number. "CENTER" in any case gives 0, and every other
    // non-null string gives 1. Only the two documented strings survive a store and load unchanged.
    NUMBER modelCLocation = null;
    if ( getModelCoordinateLocation() != null)
      modelCLocation = new NUMBER( 
                         getModelCoordinateLocation().equalsIgnoreCase("CENTER") 
                         ? 0 : 1 );

    // As with every scalar below, a null field is passed as null and never as 0. An unset value
    // therefore stays distinct from zero after a store and load.
    NUMBER rowOffset = null;
    if( getRowOff() != null )
      rowOffset = new NUMBER( getRowOff().doubleValue() );

    NUMBER colOffset = null;
    if( getColumnOff() != null )
      colOffset = new NUMBER( getColumnOff().doubleValue() );

    NUMBER xOffset = null;
    if( getXOff() != null )
      xOffset = new NUMBER( getXOff().doubleValue() );

    NUMBER yOffset = null;
    if( getYOff() != null )
      yOffset = new NUMBER( getYOff().doubleValue() );

    NUMBER zOffset = null;
    if( getZOff() != null )
      zOffset = new NUMBER( getZOff().doubleValue() );

    NUMBER rowScales = null;
    if( getRowScale() != null )
      rowScales = new NUMBER( getRowScale().doubleValue() );

    NUMBER colScales = null;
    if( getColumnScale() != null )
      colScales = new NUMBER( getColumnScale().doubleValue() );

    NUMBER xScales = null;
    if( getXScale() != null )
      xScales = new NUMBER( getXScale().doubleValue() );

    NUMBER yScales = null;
    if( getYScale() != null )
      yScales = new NUMBER( getYScale().doubleValue() );

    NUMBER zScales = null;
    if( getZScale() != null )
      zScales = new NUMBER( getZScale().doubleValue() );

    NUMBER rowRMS = null;
    if( getRowRMS() != null )
      rowRMS = new NUMBER( getRowRMS().doubleValue() );

    NUMBER columnRMS = null;
    if( getColumnRMS() != null )
      columnRMS = new NUMBER( getColumnRMS().doubleValue() );

    NUMBER totalRMS = null;
    if( getTotalRMS() != null )
      totalRMS = new NUMBER( getTotalRMS().doubleValue() );

    NUMBER rowNumeratorl[] = null;
    // The polynomial arrays go out in the packed [pType, nVars, order, coefficients...] layout,
    // which loadJS splits again at index 3.
    ARRAY  rowNumerator = conn.createARRAY("MDSYS.SDO_NUMBER_ARRAY",
                                                getRowNumerator() );

    NUMBER rowDenominatorl[] = null;
    ARRAY  rowDenominator = conn.createARRAY("MDSYS.SDO_NUMBER_ARRAY",
                                                getRowDenominator() );
    NUMBER colNumeratorl[] = null;
    ARRAY  colNumerator = conn.createARRAY("MDSYS.SDO_NUMBER_ARRAY",
                                                getColNumerator() );

    NUMBER colDenominatorl[] = null;
    ARRAY  colDenominator = conn.createARRAY("MDSYS.SDO_NUMBER_ARRAY",
                                                getColDenominator() );

    NUMBER xRMS = null;
    if( getXRMS() != null )
      xRMS = new NUMBER( getXRMS().doubleValue() );

    NUMBER yRMS = null;
    if( getYRMS() != null )
      yRMS = new NUMBER( getYRMS().doubleValue() );

    NUMBER zRMS = null;
    if( getZRMS() != null )
      zRMS = new NUMBER( getZRMS().doubleValue() );

    NUMBER modelTotalRMS = null;
    if( getModelTotalRMS() != null )
      modelTotalRMS = new NUMBER( getModelTotalRMS().doubleValue() );

    // The GCP georeference is written only when one was set; otherwise the last attribute is null.
    // The array below lists attributes in SDO_GEOR_SRS order, and loadJS reads them back by the
    // same positions. A new field must therefore go at the same position in both methods.
    STRUCT gcpGStruct = null;
    if (gcpGeoreference != null)
      gcpGStruct = gcpGeoreference.toSTRUCT( connection );

   // Return this object as a STRUCT
   return connection.createStruct("MDSYS.SDO_GEOR_SRS", 
     new Object[]{ isReferenced, isRectified, isOrthoRectified,
                   srid, SptResolution, sptolerance,  
                   modelCLocation, rowOffset, colOffset, 
                   xOffset, yOffset, zOffset, rowScales, colScales, 
                   xScales, yScales, zScales, 
                   rowRMS, columnRMS, totalRMS, rowNumerator,
                   rowDenominator, colNumerator, colDenominator, 
                   xRMS, yRMS, zRMS, 
                   modelTotalRMS, gcpGStruct});
  }

  /**
   * Return a GeorSpatialReference object given a STRUCT object.
   */
  public final static GeorSpatialReference loadJS( Struct   struct )
    throws SQLException, GeoRasterException
  {
    // Attributes are read by position and must follow the order written by toSTRUCT. Flags are at
    // 0-2, SRID at 3, resolutions at 4, tolerance at 5 and cell location at 6. Offsets are at 7-11
    // (row, column, X, Y, Z) and scales at 12-16 in the same order. Row, column and total RMS are
    // at 17-19. The polynomial arrays are at 20-23 (row numerator, row denominator, column
    // numerator, column denominator). X, Y, Z and model total RMS are at 24-27, and the GCP
    // georeference is at 28.
    Object[]  attributes    = struct.getAttributes();
    GeorSpatialReference     georSR = new GeorSpatialReference();

    // Flags are stored as the text "TRUE" or "FALSE". Boolean.valueOf ignores case and turns any
    // text other than "true" into false. A null attribute stays null, so "not set" is kept apart
    // from false.
    georSR.setReferenced( attributes[0] == null ? 
                             null : 
                             Boolean.valueOf( attributes[0].toString( ) ) );

    georSR.setRectified( attributes[1] == null ? 
                             null : 
                             Boolean.valueOf( attributes[1].toString( ) ) );

    georSR.setOrthoRectified( attributes[2] == null ? 
                               null : 
                               Boolean.valueOf( attributes[2].toString( ) ) );

    // The SRID is parsed from the attribute's text as an integer.
    georSR.setModelSRID(attributes[3] == null ? 
                             null : 
                             Integer.valueOf( attributes[3].toString() ));

    // A null array leaves the resolutions unset, the same as passing four nulls to
    // setSpatialResolutions.
    Array Sptresolution = (Array) attributes[4];
    if( Sptresolution != null )
    {
      // An array of length 2, 3 or 4 is read back as XY, XYT or XYTZ, mirroring the lengths
      // setSpatialResolutions produces. An empty array is rejected.
      Object objs[] = (Object[]) Sptresolution.getArray();
      if( objs.length < 1 )
        throw new GeoRasterException("Invalid Spatial Resolution Field");
      else
      {
        Double tRes = null;
        Double zRes = null;
        Double xRes = new Double( objs[0].toString() );
        Double yRes = new Double( objs[1].toString() );
        if( objs.length > 2 )
          tRes = new Double( objs[2].toString() );
        if( objs.length > 3 )
          zRes = new Double( objs[3].toString() );
        // The setter again decides the stored length from which of T and Z are null.
        georSR.setSpatialResolutions(xRes, yRes, tRes, zRes);
      }
    }
    else
      georSR.setSpatialResolutions(null, null, null, null);

    georSR.setSpatialTolerance(attributes[5] == null ? 
                               null : 
                               Double.valueOf( attributes[5].toString() ));

    // Reverses the encoding in toSTRUCT. Only the number 1 reads back as "UPPERLEFT", and any
    // other number reads back as "CENTER", always in upper case. So a location set as "upperleft"
    // comes back as "UPPERLEFT".
    georSR.setModelCoordinateLocation(
                 attributes[6] == null ? 
                 null : 
                 Integer.valueOf( attributes[6].toString() ).intValue() 
                 == 1 ? "UPPERLEFT" : "CENTER" );

    georSR.setRowOff(attributes[7] == null ? 
                                null : 
                                Double.valueOf( attributes[7].toString() ));

    georSR.setColumnOff(attributes[8] == null ? 
                               null : 
                               Double.valueOf( attributes[8].toString() ));

    georSR.setXOff(attributes[9] == null ? 
                               null : 
                               Double.valueOf( attributes[9].toString() ));

    georSR.setYOff(attributes[10] == null ? 
                               null : 
                               Double.valueOf( attributes[10].toString() ));

    georSR.setZOff(attributes[11] == null ? 
                               null : 
                               Double.valueOf( attributes[11].toString() ));

    georSR.setRowScale(attributes[12] == null ? 
                                    null : 
                                    Double.valueOf( attributes[12].toString() ));

    georSR.setColumnScale(attributes[13] == null ? 
                               null : 
                               Double.valueOf( attributes[13].toString() ));

    georSR.setXScale(attributes[14] == null ? 
                               null : 
                               Double.valueOf( attributes[14].toString() ));

    georSR.setYScale(attributes[15] == null ? 
                               null : 
                               Double.valueOf( attributes[15].toString() ));

    georSR.setZScale(attributes[16] == null ? 
                               null : 
                               Double.valueOf( attributes[16].toString() ));
 
    georSR.setRowRMS(attributes[17] == null ? 
                               null : 
                               Double.valueOf( attributes[17].toString() ));
    
    georSR.setColumnRMS(attributes[18] == null ? 
                               null : 
                               Double.valueOf( attributes[18].toString() ));

    georSR.setTotalRMS(attributes[19] == null ? 
                               null : 
                               Double.valueOf( attributes[19].toString() ));
 
    Array rowNumerator = (Array) attributes[20];
    if( rowNumerator != null )
    {
      // The first three entries hold pType, nVars and order and are parsed as integers from their
      // text; the rest are coefficients. Passing them through the setter re-runs the same
      // validation as createPolynomialArray. A stored polynomial with an out-of-range header makes
      // the whole load fail.
      Object objs[] = (Object[]) rowNumerator.getArray();
      // Only the header entries become Integer; the coefficients below are read as Double.
      Integer pType = new Integer( objs[0].toString() );
      Integer nVars = new Integer( objs[1].toString() );
      Integer order = new Integer( objs[2].toString() );
      Vector coefficients = new Vector();
      for( int i = 3; i < objs.length; i++ )
      {
        coefficients.add( new Double( objs[i].toString() ) );
      }
      georSR.setRowNumerator( pType, nVars, order, coefficients );
    }
    else
      georSR.setRowNumerator( null, null, null, null );

    Array rowDenominator = (Array) attributes[21];
    if( rowDenominator != null )
    {
      Object objs[] = (Object[]) rowDenominator.getArray();
      Integer pType = new Integer( objs[0].toString() );
      Integer nVars = new Integer( objs[1].toString() );
      Integer order = new Integer( objs[2].toString() );
      Vector coefficients = new Vector();
      for( int i = 3; i < objs.length; i++ )
      {
        coefficients.add( new Double( objs[i].toString() ) );
      }
      georSR.setRowDenominator( pType, nVars, order, coefficients );
    }
    else
      georSR.setRowDenominator( null, null, null, null );

    Array colNumerator = (Array) attributes[22];
    if( colNumerator != null )
    {
      Object objs[] = (Object[]) colNumerator.getArray();
      Integer pType = new Integer( objs[0].toString() );
      Integer nVars = new Integer( objs[1].toString() );
      Integer order = new Integer( objs[2].toString() );
      Vector coefficients = new Vector();
      for( int i = 3; i < objs.length; i++ )
      {
        coefficients.add( new Double( objs[i].toString() ) );
      }
      georSR.setColNumerator( pType, nVars, order, coefficients );
    }
    else
      georSR.setColNumerator( null, null, null, null );

    Array colDenominator = (Array) attributes[23];
    if( colDenominator != null )
    {
      Object objs[] = (Object[]) colDenominator.getArray();
      Integer pType = new Integer( objs[0].toString() );
      Integer nVars = new Integer( objs[1].toString() );
      Integer order = new Integer( objs[2].toString() );
      Vector coefficients = new Vector();
      for( int i = 3; i < objs.length; i++ )
      {
        coefficients.add( new Double( objs[i].toString() ) );
      }
      georSR.setColDenominator( pType, nVars, order, coefficients );
    }
    else
      georSR.setColDenominator( null, null, null, null );

    georSR.setXRMS(attributes[24] == null ? 
                               null : 
                               Double.valueOf( attributes[24].toString() ));

    georSR.setYRMS(attributes[25] == null ? 
                               null : 
                               Double.valueOf( attributes[25].toString() ));

    georSR.setZRMS(attributes[26] == null ? 
                               null : 
                               Double.valueOf( attributes[26].toString() ));

    georSR.setModelTotalRMS(attributes[27] == null ? 
                               null : 
                               Double.valueOf( attributes[27].toString() ));

    // The GCP georeference is read back from the last attribute in the layout toSTRUCT writes.
    georSR.gcpGeoreference = attributes[28] == null ? 
                               null : 
                               GCPGeoreference.loadJS( (Struct) attributes[28] );

    // Each field but the GCP georeference was set through its setter, so the same validation
    // applies as for objects built in Java.
    return georSR;
  }
}
