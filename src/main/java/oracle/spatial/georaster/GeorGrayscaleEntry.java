package oracle.spatial.georaster;

/**
 * A system datatype for SDO_GEORASTER.
 */
public class GeorGrayscaleEntry
implements CellValueInterface
{
    
   /** Creates a new instance of GeorGrayscaleEntry */
   public GeorGrayscaleEntry() 
   {
   }
   
   /**
    * Pairs one cell value with one gray value. Neither value is range-checked, so any int is
    * accepted as the gray.
    */
   public GeorGrayscaleEntry(double cellValue, int gray)
   {
     m_cellValue = cellValue;
     m_gray = gray;
   }

   /**
    * With the no-argument constructor, these keep their defaults of 0.0 and 0 until set.
    */
   private double m_cellValue;
   private int m_gray;


    /**
     * Returns the Cell Values assigned to the specified grayscale value.
     *
     * @return                 The Cell Values assigned to the specified grayscale value.
     */
   public double getCellValue()
   {
      return ( m_cellValue);
   }


    /**
     * Sets the Cell Values assigned to the specified grayscale value.
     *
     * @param   _cellValue   The Cell Values to assign to the specified grayscale value.
     */
   public void setCellValue( double _cellValue)
   {
      m_cellValue = _cellValue;
   }


    /**
     * Returns the grayscale value to which the specified Cell Values are assigned.
     *
     * @return                 The grayscale value to which the specified Cell Values are assigned.
     */
   public int getGray()
   {
      return ( m_gray);
   }


    /**
     * Sets the grayscale value to which the specified Cell Values are assigned.
     *
     * @param   _gray   The grayscale value to which the  Cell Values are assigned.
     */
   public void setGray( int _gray)
   {
      m_gray = _gray;
   }

}
