/*
 * Reads a cell coordinate (a row and a column, plus optional vertical, band and temporal values)
 * from a DOM element, and writes it back out as JSON or XML. Call populateMetadata before
 * serializing, because both writers and validate throw when row or column is still null. An empty
 * ROW or COLUMN element is stored as 0 and flagged as a default, so the XML writer can emit it as
 * an empty element again.
 */
package oracle.spatial.georaster;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class CellCoordinateType {
  /**
   * Used as the XML tag and as the prefix in error messages; it does not appear in the JSON
   * output.
   */
  String m_name;
  Long   m_row = null;
  boolean m_rowDefault = false;
  Long   m_column = null;
  boolean m_columnDefault = false;
  Long   m_vertical = null;
  Long   m_band = null;
  Long   m_temporal = null;

  CellCoordinateType(String name)
  {
    this.m_name = name;
  }

  void populateMetadata( Node node )
  {
    Element eCellType = (Element) node;
    NodeList nList = eCellType.getChildNodes();
    for (int i = 0; i < nList.getLength(); i++) {
      if(!(nList.item(i) instanceof Element)) continue;
      Element eItem = (Element) nList.item(i);
      String name = eItem.getNodeName();
      Node firstChild = eItem.getFirstChild();
      // The value is null when the element has no child, for example <row/>.
      String value = (firstChild == null) ? null : firstChild.getNodeValue();
      // A non-numeric value makes the Long constructor throw NumberFormatException, so the field
      // keeps its previous value. An empty BAND, VERTICAL or TEMPORAL element also stays null,
      // because parsing null throws too.
      try {
        if (name.equalsIgnoreCase("ROW"))
          if( value == null ) {
            m_row = new Long(0);
            m_rowDefault = true;
          } else
            this.m_row = new Long(value); 
        else if (name.equalsIgnoreCase("COLUMN"))
          if( value == null ) {
            m_column = new Long(0);
            m_columnDefault = true;
          } else
            this.m_column =  new Long(value);
        else if (name.equalsIgnoreCase("BAND"))
            this.m_band = new Long(value);
        else if (name.equalsIgnoreCase("VERTICAL"))
            this.m_vertical = new Long(value);
        else if (name.equalsIgnoreCase("TEMPORAL"))
            this.m_temporal = new Long(value);
      } catch (Exception e) {
        if (JGeoRaster.m_debug)
          e.printStackTrace();       
      }
    }  
  }  

  /**
   * The caller's name becomes the JSON key. The optional coordinates are written only when they
   * are non-null.
   */
  protected void getJSONString(StringBuilder sb, String name) throws GeoRasterException 
  {
    sb.append("\"").append(name).append("\": {");
    if( m_row == null )
      throw new GeoRasterException(GeoRasterException.meta_error+m_name+"::row");
    // Both branches write 0 for a defaulted row, so in JSON the default flag changes nothing.
    if( m_row == 0 && m_rowDefault == true ) // use default value 
      sb.append("\"rowCellCoordinate\":0");
    else
      sb.append("\"rowCellCoordinate\":").append(m_row.longValue());
    if( m_column == null )
      throw new GeoRasterException(GeoRasterException.meta_error+m_name+"::column");
    if( m_column == 0  && m_columnDefault == true ) // use default value 
      sb.append(",\"columnCellCoordinate\":0");
    else
      sb.append(",\"columnCellCoordinate\":").append(m_column.longValue());
    if( m_vertical != null )
      sb.append(",\"verticalCellCoordinate\":").append(m_vertical.longValue());
    if( m_band != null )
      sb.append(",\"bandCellCoordinate\":").append(m_band.longValue());
    if( m_temporal != null )
        sb.append(",\"temporalCellCoordinate\":").append(m_temporal.longValue());
    sb.append("}");    
  }   

  void getXMLString(String tab, StringBuilder sb) throws GeoRasterException 
  {
    sb.append(tab).append("<").append(m_name).append(">\n");
    if( m_row == null )
      throw new GeoRasterException(GeoRasterException.meta_error+m_name+"::row");
    // A defaulted row is written as <row></row>, while an explicit 0 is written as <row>0</row>,
    // so a document that was read in comes back out in the same form.
    if( m_row == 0 && m_rowDefault == true ) // use default value 
      sb.append(tab).append("  ").append( "<row></row>\n" );      
    else
      sb.append(tab).append("  ").append( "<row>" ).append(m_row.longValue()).append("</row>\n");

    if( m_column == null )
      throw new GeoRasterException(GeoRasterException.meta_error+m_name+"::column");
    if( m_column == 0  && m_columnDefault == true ) // use default value 
      sb.append(tab).append("  ").append( "<column></column>\n" );
    else
      sb.append(tab).append("  ").append( "<column>" ).append(m_column.longValue()).append("</column>\n");
    if( m_vertical != null )
      sb.append(tab).append("  ").append( "<vertical>" ).append(m_vertical.longValue()).append("</vertical>\n");
    if( m_band != null )
      sb.append(tab).append("  ").append( "<band>" ).append(m_band.longValue()).append("</band>\n");
    if( m_temporal != null )
        sb.append(tab).append("  ").append( "<temporal>" ).append(m_temporal.longValue()).append("</temporal>\n");
    sb.append(tab).append("</" + m_name + ">\n");
  }   

  /**
   * Either throws or returns true; it never returns false.
   */
  boolean validate() throws GeoRasterException 
  {
    if( m_row == null )
      throw new GeoRasterException(GeoRasterException.meta_error+m_name+"::row");
    if( m_column == null )
      throw new GeoRasterException(GeoRasterException.meta_error+m_name+"::column");
    return true;      
  }  
}
