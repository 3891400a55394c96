/*
 * Carries the temporal reference section of GeoRaster metadata and converts it between a DOM node,
 * a JSON fragment and an XML fragment. populateMetadata resets every field through initialize and
 * then fills them from the node's child elements, while getJSONString and getXMLString write them
 * back out. A null isReferenced marks the section as absent, and validate rejects exactly that
 * case. m_isReferencedDefault records that the source held an empty isReferenced element, so the
 * XML writer can reproduce it.
 */
package oracle.spatial.georaster;

import java.util.Vector;

import oracle.sql.TIMESTAMP;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/***
* 
* <p>
* This class handles <B>TemporalReferenceInfo</B> tag of metadata xml for GeoRaster.
* 
*/

public
class TemporalReferenceInfo
{
  private JGeoRasterMeta  m_geoRasterMeta = null;  //point to parent
  
  private Boolean         m_isReferenced;
  /**
   * True only after populateMetadata reads an empty isReferenced element, which it stores as
   * false.
   */
  private boolean         m_isReferencedDefault = false;
  /**
   * The constructor's initialize call replaces this vector with null, so a new instance has no
   * description list until one is parsed or set.
   */
  private Vector<String>   m_description = new Vector<String>();
  private TIMESTAMP       m_beginDateTime;
  private TIMESTAMP       m_endDateTime;
  private String          m_temporalResolutionDescription;
  
  /**
   * Constructor needs to know which instance it belongs to.
   * Parent:  TemporalReferenceInfo instance runs under JGeoRasterMeta instance
   */
  private TemporalReferenceInfo()
  {}
  protected TemporalReferenceInfo(JGeoRasterMeta m)
  {
    m_geoRasterMeta = m;
    // Nulls every field, so a fresh instance reports isReferenced as null and getDescription as
    // null.
    initialize();
  }
/***
 * Indicates whether the data unambiguously conform to a specified time. If false, then the year, month,
 * day, hour, minute, and second are not known precisely. (An example of this would be a date of 2007 with
 * a precision of year.).
 * @return Boolean
 */
  public Boolean  isReferenced()
 {
    return m_isReferenced;
 }
  public void setReferenced (Boolean isReferenced)
  {
    m_isReferenced= isReferenced;
  }
  public String[] getDescription()
  {
    // Null means no description was parsed or set; otherwise a new array is built, so editing it
    // does not change the stored list.
    if(m_description == null)
      return null;
    String[] sa = new String[m_description.size()];
    for(int i=0; i<m_description.size(); i++)
    {
      sa[i] = m_description.elementAt(i);
    }
    return sa;
  }
  public void setDescription(String[] str)
  {
    // A null argument keeps the current descriptions, while an empty array clears them.
    if(str==null)
      return;
    
    if(m_description == null)
      m_description = new Vector<String>();
    m_description.removeAllElements();
    for(int i=0; i<str.length; i++)
      m_description.add(str[i]);
  }
  public TIMESTAMP getBeginDateTime()
  {
    return m_beginDateTime;
  }
  public void setBeginDateTime(TIMESTAMP beginDateTime)
  {
    m_beginDateTime = beginDateTime;
  }
  public TIMESTAMP getEndDateTime()
  {
    return m_endDateTime;
  }
  public void setEndDateTime(TIMESTAMP endDateTime)
  {
    m_endDateTime = endDateTime;
  }
  public String getTemporalResolutionDescription()
  {
    return m_temporalResolutionDescription;
  }
  public void setTemporalResolutionDescription(String description)
  {
    m_temporalResolutionDescription = description;
  }
  protected void initialize()
  {
    m_isReferenced=null;
    m_isReferencedDefault = false;
    m_description = null;
    m_beginDateTime = null;
    m_endDateTime = null;
    m_temporalResolutionDescription = null;
  }
  //check obvious errors at server side
  boolean validate() throws GeoRasterException
  {
    // Only isReferenced is required; every other field may stay null.
    if(m_isReferenced == null)
      throw new GeoRasterException("Invalid metadata::temporalReferenceInfo::isReferenced");
    return true;
  }
  protected void getJSONString(StringBuilder xml) throws GeoRasterException
  {
    xml.append("\"temporalReferenceInfo\":{");
    // A missing isReferenced gives an empty object here, whereas getXMLString writes nothing at
    // all.
    if(m_isReferenced == null)
    {
      xml.append("}");
      return;
    }
    
    // Both branches write the literal false for a defaulted value; the unboxing is reached only
    // after the null check above.
    if(!m_isReferenced && m_isReferencedDefault)
      xml.append("\"isReferenced\":false");
    else
      xml.append("\"isReferenced\":").append(m_isReferenced.booleanValue());
    
    // Appends the Vector's own text form, so descriptions "a" and "b" come out as the single
    // string "[a, b]".
    if(m_description != null)
      xml.append(",\"description\":\"").append(m_description).append("\"");
        
    if(m_beginDateTime != null)
      xml.append(",\"beginDateTime\":\"").append(m_beginDateTime.toString()).append("\"");
        
    if(m_endDateTime != null)
      xml.append(",\"endDateTime\":\"").append(m_endDateTime.toString()).append("\"");
        
    if(m_temporalResolutionDescription != null)
      xml.append(",\"temporalResolutionDescription\":\"").append(m_temporalResolutionDescription).append("\"");
          
    xml.append("}");
  }
  protected void getXMLString(String prefix, StringBuilder xml) throws GeoRasterException
  {
    // A null isReferenced omits the whole element, not just its children.
    if(m_isReferenced == null)
      return;
    
    xml.append(prefix).append("<temporalReferenceInfo>\n");
    // Writes an empty element when the source had one, so the value round-trips as empty rather
    // than as false.
    if(!m_isReferenced && m_isReferencedDefault)
      xml.append(prefix).append("  ").append("<isReferenced></isReferenced>\n");  //empty element in the source xml
    else
      xml.append(prefix).append("  ").append("<isReferenced>").append(m_isReferenced.booleanValue()).append("</isReferenced>\n");
    
    // Each entry becomes its own element, and a null entry from an empty source element becomes an
    // empty element.
    if(m_description != null)
      for(String desc : m_description)
        xml.append(prefix).append("  ").append("<description>").append(desc == null ? "" : desc).append("</description>\n");
        
    if(m_beginDateTime != null)
      xml.append(prefix).append("  ").append("<beginDateTime>").append(m_beginDateTime.toString()).append("</beginDateTime>\n");
        
    if(m_endDateTime != null)
      xml.append(prefix).append("  ").append("<endDateTime>").append(m_endDateTime.toString()).append("</endDateTime>\n");
        
    if(m_temporalResolutionDescription != null)
      xml.append(prefix).append("  ").append("<temporalResolutionDescription>").append(m_temporalResolutionDescription).append("</temporalResolutionDescription>\n");
        
    xml.append(prefix).append("</temporalReferenceInfo>\n");
  }
   
  /**
   * Populate GeoRaster metadata
   */
  protected void populateMetadata(Node node)
  {
    // Resetting first means any element missing from the node stays null, and a null node leaves
    // the object fully reset.
    initialize();
    if(node == null)
      return;
    
    NodeList nodeList = node.getChildNodes();
    for ( int i = 0 ; i < nodeList.getLength() ; i++ )
    {
      if (!(nodeList.item(i) instanceof Element))
        continue;
      Element element = (Element)nodeList.item(i);
      String name = element.getNodeName();
      Node firstChild = element.getFirstChild();
      // Only the first child's text is read, and an element with no children yields null.
      String val = firstChild==null ? null:element.getFirstChild().getNodeValue();
      // A value that fails to parse, such as a malformed timestamp, is skipped, and the remaining
      // elements are still read.
      try
      {
        if(name.equalsIgnoreCase("isReferenced"))
        {
          if(val == null)
          {
            m_isReferenced = new Boolean(false);  //indicate that the isReferenced is default value in metadata xml
            m_isReferencedDefault = true;
          }
          else
            m_isReferenced = new Boolean(val);
         }
        else if(name.equalsIgnoreCase("description"))
        {
          if(m_description == null)
            m_description = new Vector<String>();
          // Repeated description elements accumulate in document order.
          m_description.add(val);
        }
        else if(name.equalsIgnoreCase("beginDateTime"))
          m_beginDateTime = new TIMESTAMP(val);
        else if(name.equalsIgnoreCase("endDateTime"))
          m_endDateTime = new TIMESTAMP(val);
        else if(name.equalsIgnoreCase("temporalResolutionDescription"))
          m_temporalResolutionDescription = val; 
       }
       catch(Exception e) {if(JGeoRaster.m_debug)e.printStackTrace();}
    }
  }  
}
