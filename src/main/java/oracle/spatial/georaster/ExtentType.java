package oracle.spatial.georaster;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <code>ExtentType</code>  Java representation of GeoRaster Extent Metadata.
 */
class ExtentType {
  /**
   * The name serves as the XML element name and the error label. min and max start null, and both
   * are required to write or validate.
   */
  String m_name;
  Double m_min = null;
  Double m_max = null;

  ExtentType(String name) 
  {
    this.m_name = name;
  }

  /********************************************************************************************************
   *  It returns min value of ExtentType object.
   *********************************************************************************************************/
  public Double getMin() 
  {
    return this.m_min;
  }

  /********************************************************************************************************
   *  It sets extent max value of ExtentType object.
   *
   * @param m_max value to set.
   *********************************************************************************************************/
  public void setMax(Double m_max) 
  {
    this.m_max = m_max;
  }

  /********************************************************************************************************
   *  It returns max value of ExtentType object.
   *********************************************************************************************************/
  public Double getMax() 
  {
    return this.m_max;
  }

  /********************************************************************************************************
   *  It sets extent min value of ExtentType object.
   *
   * @param m_min value to set.   
   *********************************************************************************************************/
  public void setMin(Double m_min) 
  {
    this.m_min = m_min;
  }

  /**********************************************************************************************************
   * Populates extent metadata with DB metadata.
   * @param node the metadata node from DB metadata, it should be a <code>NODE</code> object
   * @throws GeoRasterException
   ***********************************************************************************************************/
  void populateMetadata( Node node ) throws GeoRasterException
  {
    Element eExtent = (Element) node;
    NodeList nList = eExtent.getChildNodes();
    for (int i = 0; i < nList.getLength(); i++) {
      if(!(nList.item(i) instanceof Element)) continue;
      Element eItem = (Element) nList.item(i);
      String name = eItem.getNodeName();
      Node firstChild = eItem.getFirstChild();
      String value = (firstChild == null) ? null : firstChild.getNodeValue();
      try {
        // An empty or non-numeric min or max throws inside the try and leaves the field null,
        // which the writers and validate then reject. If min appears more than once, the last
        // value that parses wins.
        if (name.equalsIgnoreCase("min"))
          this.m_min = new Double( value );
        else if (name.equalsIgnoreCase("max"))
          this.m_max = new Double( value );
      } catch (Exception e) {
        if (JGeoRaster.m_debug)
          e.printStackTrace();       
      }
    }  
  }  

  /*********************************************************************************************************
   * Gets JSON string of extent object.
   * @param sb string buffer
   * @param name metadata name to get JSON string
   * @throws GeoRasterException
   *********************************************************************************************************/
  protected void getJSONString(StringBuilder sb, String name) throws GeoRasterException 
  {
    // A null name writes a bare object; for example, min 0.5 and max 2.0 give
    // {"min":0.5,"max":2.0}. A name of "spectralExtent" adds the prefix "spectralExtent": before
    // it.
    if( name != null )
      sb.append("\"").append(name).append("\":");
    sb.append("{");
    // min is checked and written before max is checked, so a missing max leaves a partial object
    // in sb.
    if( m_min == null )
      throw new GeoRasterException(GeoRasterException.meta_error+m_name+"::min");
    // Values follow Double.toString formatting, so 0.0001 is written as 1.0E-4 and 1e7 as 1.0E7.
    sb.append("\"min\":").append(m_min.doubleValue() );    
    if( m_max == null )
      throw new GeoRasterException(GeoRasterException.meta_error+m_name+"::max");
    sb.append(",\"max\":").append(m_max.doubleValue());    
    sb.append("}");    
  }   

  /*********************************************************************************************************
   * Gets XML string of extent object.
   * @param tab amount of blanks
   * @param sb string buffer
   * @throws GeoRasterException
   *********************************************************************************************************/
  void getXMLString(String tab, StringBuilder sb) throws GeoRasterException 
  {
    sb.append(tab).append("<").append(m_name).append(">\n");
    if( m_min == null )
      throw new GeoRasterException(GeoRasterException.meta_error+m_name+"::min");
    sb.append(tab).append("  ").append( "<min>" ).append(m_min.doubleValue()).append("</min>\n");
    if( m_max == null )
      throw new GeoRasterException(GeoRasterException.meta_error+m_name+"::max");
    sb.append(tab).append("  ").append( "<max>" ).append(m_max.doubleValue()).append("</max>\n");
    sb.append(tab).append("</").append(m_name).append(">\n");
  }   

  /*****************************************************************************************
   * Validates the extent metadata.
   * @throws GeoRasterException
   *****************************************************************************************/
  boolean validate() throws GeoRasterException 
  {
    // Never returns false; a missing min or max throws instead.
    if( m_min == null )
      throw new GeoRasterException(GeoRasterException.meta_error+m_name+"::min");
    if( m_max == null )
      throw new GeoRasterException(GeoRasterException.meta_error+m_name+"::max");
    return true;      
  }  
}
