package oracle.spatial.georaster;

/**
 * This interface provides cell value to a pixel/cell/raster data fetched
 */

public interface CellValueInterface {
  
  /**
   * Returns the cell value of pixel/cell/raster data.
   * @return the cell value
   */
  public double getCellValue();
}
