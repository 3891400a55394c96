package oracle.spatial.georaster;

import java.util.Vector;

/**
 * A system datatype for SDO_GEORASTER.
 */
public class GeorFunctionalFittingModel 
{
   /** Creates a new instance of GeorFunctionalFittingModel */
   public GeorFunctionalFittingModel() 
   {
   }
   
   /**
    * Offsets start at 0.0 and scales at 1.0, so an unset pair leaves a coordinate unchanged by the
    * normalization in the transforms.
    */
   private double m_rowOff = 0.0;     /* ( [FWD] line_num-line_off) /line_scale */
   private double m_columnOff = 0.0;  /* ( [FWD] pixel_num-pixel_off) /pixel_scale */
   private double m_xOff = 0.0;       /* ( [REV] map_x-xoff)/xscale */
   private double m_yOff = 0.0;       /* ( [REV]map_y-y_off)/yscale */
   private double m_zOff = 0.0;       /* ( [REV] h-z_off)/z_scale */
   /**
    * Every transform divides by one of these scales. A scale of 0.0 gives Infinity or NaN in
    * double arithmetic, with no exception.
    */
   private double m_rowScale = 1.0;
   private double m_columnScale = 1.0;
   private double m_xScale = 1.0;
   private double m_yScale = 1.0;
   private double m_zScale = 1.0;
   /**
    * These stay null until set, unlike the primitive offsets and scales, so callers must allow for
    * a missing RMS value.
    */
   private Double m_rowRMS;
   private Double m_columnRMS;
   private Double m_totalRMS;
   /**
    * All four coefficient vectors start unset, and every transform reads all four. The vectors are
    * stored as given, so later changes by the caller show through.
    */
   private Vector m_rowNumerator;      /* pLineNumCoeff - [FWD] */
   private Vector m_rowDenominator;    /* pLineDenCoeff - [FWD] */
   private Vector m_colDenominator;    /* pPixelDenCoeff - [FWD] */
   private Vector m_colNumerator;      /* pPixelNumCoeff - [FWD] */

    /**
     * Returns the value of line offset.
     *
     * @return                  The value of line offset.
     */
   public double getRowOff()
   {
      return ( m_rowOff);
   }


    /**
     * Sets  the value of line offset.
     *
     * @param   offset                  The value of line offset.
     */
   public void setRowOff( double offset)
   {
      m_rowOff = offset;
   }


    /**
     * Returns the value of pixel offset.
     *
     * @return                  The value of pixel offset.
     */
   public double getColumnOff()
   {
      return ( m_columnOff);
   }


    /**
     * Sets  the value of pixel offset.
     *
     * @param   off                    The value of pixel offset.
     */
   public void setColumnOff( double off)
   {
      m_columnOff = off;
   }


    /**
     * Returns the value of X offset.
     *
     * @return                  The value of X offset.
     */
   public double getXOff()
   {
      return ( m_xOff);
   }


    /**
     * Sets  the value of X offset.
     *
     * @param   off                    The value of X offset.
     */
   public void setXOff( double off)
   {
      m_xOff = off;
   }


    /**
     * Returns the value of Y offset.
     *
     * @return                 The value of Y offset.
     */
   public double getYOff()
   {
      return ( m_yOff);
   }


    /**
     * Sets  the value of Y offset.
     *
     * @param   off                    The value of Y offset.
     */
   public void setYOff( double off)
   {
      m_yOff = off;
   }


    /**
     * Returns the value of Z offset.
     *
     * @return                 The value of Z offset.
     */
   public double getZOff()
   {
      return ( m_zOff);
   }


    /**
     * Sets  the value of Z offset.
     *
     * @param   off                    The value of Z offset.
     */
   public void setZOff( double off)
   {
      m_zOff = off;
   }
   
    
    /**
     * Returns the value of line scale.
     *
     * @return                 The value of line scale.
     */
   public double getRowScale()
   {
      return ( m_rowScale);
   }


    /**
     * Sets  the value of line scale.
     *
     * @param   scale                  The value of line scale.
     */
   public void setRowScale( double scale)
   {
      m_rowScale = scale;
   }
   
    /**
     * Returns the value of pixel scale.
     *
     * @return                 The value of pixel scale.
     */
   public double getColumnScale()
   {
      return ( m_columnScale);
   }


    /**
     * Sets  the value of pixel scale.
     *
     * @param   scale                  The value of pixel scale.
     */
   public void setColumnScale( double scale)
   {
      m_columnScale = scale;
   }


    /**
     * Returns the value of X scale.
     *
     * @return                 The value of X scale.
     */
   public double getXScale()
   {
      return ( m_xScale);
   }


    /**
     * Sets  the value of X scale.
     *
     * @param   scale                  The value of X scale.
     */
   public void setXScale( double scale)
   {
      m_xScale = scale;
   }


    /**
     * Returns the value of Y scale.
     *
     * @return                 The value of Y scale.
     */
   public double getYScale()
   {
      return ( m_yScale);
   }


    /**
     * Sets  the value of Y scale.
     *
     * @param   scale                  The value of Y scale.
     */
   public void setYScale( double scale)
   {
      m_yScale = scale;
   }


    /**
     * Returns the value of Z scale.
     *
     * @return                 The value of Z scale.
     */
   public double getZScale()
   {
      return ( m_zScale);
   }


    /**
     * Sets  the value of Z scale.
     *
     * @param   scale                  The value of Z scale.
     */
   public void setZScale( double scale)
   {
      m_zScale = scale;
   }
    
   
    /**
     * Returns the root mean square errors for row.
     *
     * @return                 The root mean square errors for row.
     */
   public Double getRowRMS()
   {
      return ( m_rowRMS);
   }


    /**
     * Sets  the root mean square errors for row.
     *
     * @param   rms                  Root mean square errors for row.
     */
   public void setRowRMS( Double rms)
   {
      m_rowRMS = rms;
   }
   
    /**
     * Returns the root mean square errors for column.
     *
     * @return                 The root mean square errors for column.
     */
   public Double getColumnRMS()
   {
      return ( m_columnRMS);
   }


    /**
     * Sets  the root mean square errors for column.
     *
     * @param   rms                 Root mean square errors for column.
     */
   public void setColumnRMS( Double rms)
   {
      m_columnRMS = rms;
   }


    /**
     * Returns the total root mean square errors.
     *
     * @return                 The total root mean square errors.
     */
   public Double getTotalRMS()
   {
      return ( m_totalRMS);
   }


    /**
     * Sets  the total root mean square errors.
     *
     * @param   rms                 Total root mean square errors.
     */
   public void setTotalRMS( Double rms)
   {
      m_totalRMS = rms;
   }


    /**
     * Returns the polynomial coefficients for the line (row) numerator.
     *
     * @return                 The polynomial coefficients for the line (row) numerator.
     */
   public Vector getRowNumerator()
   {
      return ( m_rowNumerator);
   }


    /**
     * Sets  the polynomial coefficients for the line (row) numerator.
     *
     * @param   rEln                 Polynomial coefficients for the line (row) numerator.
     */
   public void setRowNumerator( Vector rEln)
   {
      m_rowNumerator = rEln;
   }
   
    /**
     * Returns the polynomial coefficients for the line (row) denominator.
     *
     * @return                 The polynomial coefficients for the line (row) denominator.
     */
   public Vector getRowDenominator()
   {
      return ( m_rowDenominator);
   }


    /**
     * Sets  the polynomial coefficients for the line (row) denominator.
     *
     * @param   rEld                 Polynomial coefficients for the line (row) denominator.
     */
   public void setRowDenominator( Vector rEld)
   {
      m_rowDenominator = rEld;
   }


    /**
     * Returns the polynomial coefficients for the column numerator.
     *
     * @return                 The polynomial coefficients for the column numerator.
     */
   public Vector getColNumerator()
   {
      return ( m_colNumerator);
   }


    /**
     * Sets  the polynomial coefficients for the column numerator.
     *
     * @param   cEln                 Polynomial coefficients for the column numerator.
     */
   public void setColNumerator( Vector cEln)
   {
      m_colNumerator = cEln;
   }
   
    /**
     * Returns the polynomial coefficients for the column denominator.
     *
     * @return                 The polynomial coefficients for the column denominator.
     */
   public Vector getColDenominator()
   {
      return ( m_colDenominator);
   }


    /**
     * Sets  the polynomial coefficients for the column denominator.
     *
     * @param   cEld                 Polynomial coefficients for the column denominator.
     */
   public void setColDenominator( Vector cEld)
   {
      m_colDenominator = cEld;
   }

   
   /**
    * Maps ground x and y to image coordinates and returns {line, pixel}. Ground values are
    * normalized by offset and scale, and the result is scaled back.
    */
   public double[] directTransform2D(double lng,
                                     double lat)
   {
      // The rational function is rebuilt from the current coefficients on every call, so setter
      // changes take effect at once, at the cost of new objects per point.
      Polynomial lineNum = new Polynomial(getRowNumerator());
      Polynomial lineDen = new Polynomial(getRowDenominator());
      Polynomial pixelNum = new Polynomial(getColNumerator());
      Polynomial pixelDen = new Polynomial(getColDenominator());
      RationalFunction rf = new RationalFunction(lineNum, lineDen, pixelNum, pixelDen);

      double[] pvwWorldCoord = new double[2];

      // For example, with lng 120, X offset 100 and X scale 20, the normalized x is (120 - 100) /
      // 20 = 1.0.
      pvwWorldCoord[0] = (lng - getXOff()) / getXScale();
      pvwWorldCoord[1] = (lat - getYOff()) / getYScale();

      double[] pvLocation = new double[2];

      rf.directTransform2D(pvwWorldCoord, pvLocation);
      
      // This reverses the row normalization: a normalized 0.5 with row scale 1000 and row offset
      // 2000 gives line 2500. Index 0 is the row and index 1 the column throughout.
      double line = (pvLocation[0] * getRowScale()) + getRowOff();
      double pixel = (pvLocation[1] * getColumnScale()) + getColumnOff();
      double[] retval = new double[2];
      retval[0] = line;
      retval[1] = pixel;

      return retval;
   }
   

   
   /**
    * Same as the 2D form, but also normalizes the height with the Z offset and scale. The result
    * is still only {line, pixel}.
    */
   public double[] directTransform3D(double lng,
                                     double lat,
                                     double height)
   {
      Polynomial lineNum = new Polynomial(getRowNumerator());
      Polynomial lineDen = new Polynomial(getRowDenominator());
      Polynomial pixelNum = new Polynomial(getColNumerator());
      Polynomial pixelDen = new Polynomial(getColDenominator());

      RationalFunction rf = new RationalFunction(lineNum, lineDen, pixelNum, pixelDen);

      double[] pvwWorldCoord = new double[3];

      pvwWorldCoord[0] = (lng - getXOff()) / getXScale();
      pvwWorldCoord[1] = (lat - getYOff()) / getYScale();
      // Height uses its own Z offset and scale, so these must be set whenever the 3D forms are
      // used.
      pvwWorldCoord[2] = (height - getZOff()) / getZScale();
      

      double[] pvLocation = new double[2];

      rf.directTransform3D(pvwWorldCoord, pvLocation);
      
      double line = (pvLocation[0] * getRowScale()) + getRowOff();
      double pixel = (pvLocation[1] * getColumnScale()) + getColumnOff();
      double[] retval = new double[2];
      retval[0] = line;
      retval[1] = pixel;

      return retval;
   }
   
   
   /**
    * Inverse of directTransform2D: takes image line and pixel and returns ground {x, y}.
    */
   public double[] inverseTransform2D(double line,
                                      double pixel)
   {
      Polynomial lineNum = new Polynomial(getRowNumerator());
      Polynomial lineDen = new Polynomial(getRowDenominator());
      Polynomial pixelNum = new Polynomial(getColNumerator());
      Polynomial pixelDen = new Polynomial(getColDenominator());
      RationalFunction rf = new RationalFunction(lineNum, lineDen, pixelNum, pixelDen);

      double[] pvLocation = new double[2];
      // The image coordinates are normalized here with the same offsets and scales that the direct
      // transform uses to denormalize, so both directions stay consistent.
      pvLocation[0] = (line - getRowOff()) / getRowScale();
      pvLocation[1] = (pixel - getColumnOff()) / getColumnScale();

      double[] pvwWorldCoord = new double[2];
      rf.inverseTransform2D(pvLocation, pvwWorldCoord, 0.5d);
      
      double x = (pvwWorldCoord[0] * getXScale()) + getXOff();
      double y = (pvwWorldCoord[1] * getYScale()) + getYOff();
      double[] retval = new double[2];
      retval[0] = x;
      retval[1] = y;

      return retval;
   }
   
   
   
   /**
    * Inverse with a known height. The height only constrains the solution and is not returned. The
    * result is {x, y}.
    */
   public double[] inverseTransform3D(double line,
                                      double pixel,
                                      double height)
   {
      Polynomial lineNum = new Polynomial(getRowNumerator());
      Polynomial lineDen = new Polynomial(getRowDenominator());
      Polynomial pixelNum = new Polynomial(getColNumerator());
      Polynomial pixelDen = new Polynomial(getColDenominator());
      RationalFunction rf = new RationalFunction(lineNum, lineDen, pixelNum, pixelDen);

      double[] pvLocation = new double[2];
      pvLocation[0] = (line - getRowOff()) / getRowScale();
      pvLocation[1] = (pixel - getColumnOff()) / getColumnScale();

      // The height is normalized the same way as in directTransform3D before it is handed to the
      // rational function.
      double height1 = (height - getZOff()) / getZScale();
      
      // Only two slots are needed, since the height is an input here, not an output.
      double[] pvwWorldCoord = new double[2];
      rf.inverseTransform3D(pvLocation, pvwWorldCoord, height1, 0.5d);
      
      // The solved normalized x and y are scaled back to ground units in the reverse order of the
      // normalization.
      double x = (pvwWorldCoord[0] * getXScale()) + getXOff();
      double y = (pvwWorldCoord[1] * getYScale()) + getYOff();
      double[] retval = new double[2];
      retval[0] = x;
      retval[1] = y;

      return retval;
   }
   
}
