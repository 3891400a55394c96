package oracle.spatial.georaster;

/**
 * <code>GeorColormapEntry</code>  Class that stores a colormap entry for raster
 * 
 * @see  JGeoRaster  
 */
public class GeorColormapEntry implements CellValueInterface {
   /**
    * Values are stored as given, and no range is checked on the colour components. After the blank
    * constructor, the cell value and colours are 0 and alpha is null. alpha is boxed, so null is
    * allowed and is distinct from 0.0.
    */
   private double  m_cellValue;
   private int     m_red;
   private int     m_green;
   private int     m_blue;
   private Double  m_alpha;
  
  /**
  * Blank constructor of class GeorColormapEntry
  */  
  public GeorColormapEntry() {
    
  }
  
  /**
   * Constructor of class GeorColormapEntry
   */
  public GeorColormapEntry(double cellValue, int red, int green, int blue, Double alpha) {
    this.m_cellValue = cellValue;
    this.m_red = red;
    this.m_green = green;
    this.m_blue = blue;
    this.m_alpha = alpha;
  }
  
  /**
   * It returns the cell value of this GeorColormapEntry.
   * @return the cell value
   */  
  @Override
  public double getCellValue() {
    return m_cellValue;
  }

  /**
   * It sets the cell value of this GeorColormapEntry.
   * @param cellValue  value to set
   */  
  public void setCellValue(double cellValue) {
    this.m_cellValue = cellValue;
  }

  /**
   * It returns the red value of this GeorColormapEntry.
   * @return the red
   */  
  public int getRed() {
    return m_red;
  }

  /**
   * It sets the red value of this GeorColormapEntry.
   * @param red  value to set
   */
  public void setRed(int red) {
    this.m_red = red;
  }

  /**
   * It returns the green value of this GeorColormapEntry.
   * @return the green
   */  
  public int getGreen() {
    return m_green;
  }

  /**
   * It sets the green value of this GeorColormapEntry.
   * @param green  value to set
   */  
  public void setGreen(int green) {
    this.m_green = green;
  }

  /**
   * It returns the blue value of this GeorColormapEntry.
   * @return the blue
   */  
  public int getBlue() {
    return m_blue;
  }

  /**
   * It sets the blue value of this GeorColormapEntry.
   * @param blue  value to set
   */  
  public void setBlue(int blue) {
    this.m_blue = blue;
  }

  /**
   * It returns the opacity value of this GeorColormapEntry.
   * @return the opacity
   */  
  public Double getAlpha() {
    return m_alpha;
  }

  /**
   * It sets the opacity value of this GeorColormapEntry.
   * @param alpha  value to set
   */  
  public void setAlpha(Double alpha) {
    this.m_alpha = alpha;
  }
}
