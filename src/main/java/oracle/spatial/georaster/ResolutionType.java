/*
 * Stores one resolution value for each of the X, Y, Z, T and S dimensions, fills them from XML
 * elements that carry a dimensionType attribute, and writes them back as XML or JSON. Each
 * populateMetadata call sets only the dimension named by its element's attribute, so a full set
 * takes one call per element. Each value pairs with a flag recording that the source element was
 * empty; such a value is stored as 1.0 and written back in a short form, an empty resolution
 * element in XML or a bare 1 in JSON. Both writers skip null values.
 */
package oracle.spatial.georaster;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ResolutionType
{
  /**
   * Null means no element for this dimension was parsed; the flag beside each value is true only
   * when the parsed resolution element was empty.
   */
  Double m_xResolution = null;
  boolean m_xResolutionDefault = false;
  Double m_yResolution = null;
  boolean m_yResolutionDefault = false;
  Double m_zResolution = null;
  boolean m_zResolutionDefault = false;
  Double m_tResolution = null;
  boolean m_tResolutionDefault = false;
  Double m_sResolution = null;
  boolean m_sResolutionDefault = false;

  /**
   * Used as the element name by getXMLString; getJSONString takes its key from its own argument
   * instead.
   */
  String m_name;
  
  ResolutionType(String name)
  {
    m_name = name;
  }

  void populateMetadata(Node propNode) 
  {
    // The node must be an Element; any other node throws ClassCastException here, outside the try.
    // Under the DOM API a missing dimensionType attribute gives an empty string, which matches no
    // branch, so nothing is stored.
    Element propElement = (Element) propNode;
    String dimensionType = propElement.getAttribute("dimensionType").toUpperCase();

    NodeList resolutionPropNodes = propElement.getChildNodes();
    // Every child element is read regardless of its name, and each overwrites the same dimension,
    // so with several children the last parsed value wins.
    for (int i=0; i<resolutionPropNodes.getLength(); i++)
    {
      if ((resolutionPropNodes.item(i) instanceof Element) == false)
      {
         continue;
      }

      Element currentElement = (Element) resolutionPropNodes.item(i);
      String resolutionPropContent = null;
      if (currentElement.getFirstChild() == null)
      {
        resolutionPropContent = null;
      }
      else
      {
        resolutionPropContent = currentElement.getFirstChild().getNodeValue();
      }

      try
      {
        // Letters other than X, Y, Z, T and S are ignored. Text that is not a number makes the
        // Double constructor throw; the catch leaves that dimension as it was and moves on.
        if (dimensionType.equalsIgnoreCase("X"))
        {
          if (resolutionPropContent == null)
          {
            // An empty child element is taken as resolution 1.0 and flagged, so the writers can
            // echo it in its empty form.
            m_xResolution = new Double(1.0);
            m_xResolutionDefault = true;
          }
          else
          {
            m_xResolution = new Double(resolutionPropContent);
          }
        }
        else if (dimensionType.equalsIgnoreCase("Y"))
        {
          if (resolutionPropContent == null)
          {
            m_yResolution = new Double(1.0);
            m_yResolutionDefault = true;
          }
          else
          {
            m_yResolution = new Double(resolutionPropContent);
          }
        }
        else if (dimensionType.equalsIgnoreCase("Z"))
        {
          if (resolutionPropContent == null)
          {
            m_zResolution = new Double(1.0);
            m_zResolutionDefault = true;
          }
          else
          {
            m_zResolution = new Double(resolutionPropContent);
          }
        }
        else if (dimensionType.equalsIgnoreCase("T"))
        {
          if (resolutionPropContent == null)
          {
            m_tResolution = new Double(1.0);
            m_tResolutionDefault = true;
          }
          else
          {
            m_tResolution = new Double(resolutionPropContent);
          }
        }
        else if (dimensionType.equalsIgnoreCase("S"))
        {
          if (resolutionPropContent == null)
          {
            m_sResolution = new Double(1.0);
            m_sResolutionDefault = true;
          }
          else
          {
            m_sResolution = new Double(resolutionPropContent);
          }
        }
      }
      catch (Exception exp)
      {
        if (JGeoRaster.m_debug)
        {
          exp.printStackTrace();
        }
      }
    }
  }

  protected void getJSONString(StringBuilder sb, String name) throws GeoRasterException
  {
    // When no dimension is set nothing is written, not even the key.
    if (m_xResolution == null && m_yResolution == null && m_zResolution == null && m_sResolution == null && m_tResolution == null)
    {
      return;
    }

    // Starts with a comma, so the caller must already have written an earlier member of the
    // enclosing object.
    sb.append(",\"").append(name).append("\":{");

    // first tracks whether a member has been written yet, so commas go only between members; with
    // only Y at 0.5 and T at 2.0 set the output is ,"name":{"yResolution":0.5,"tResolution":2.0}
    // where name is the argument.
    boolean first = true;
    if (m_xResolution != null ) 
    {
     // Both conditions are checked so a flagged value later changed to something other than 1.0 is
     // written as its number; a flagged 1.0 is written as 1 rather than 1.0.
     if ((m_xResolution.doubleValue() == 1.0) && m_xResolutionDefault)
      {
        sb.append("\"xResolution\":1");
      }
      else
      {
        sb.append("\"xResolution\":").append(m_xResolution.doubleValue());
      }
      first = false;
    }

    if (m_yResolution != null)
    {
      if (first == false)
      {
        sb.append(",");
      }
      if ((m_yResolution.doubleValue() == 1.0) && m_yResolutionDefault)
      {
        sb.append("\"yResolution\":1");
      }
      else
      {
        sb.append("\"yResolution\":").append(m_yResolution.doubleValue());
      }
      first = false;
    }

    if (m_zResolution != null)
    {
      if (first == false)
      {
        sb.append(",");
      }
      if ((m_zResolution.doubleValue() == 1.0) && m_zResolutionDefault)
      {
        sb.append("\"zResolution\":1");
      }
      else
      {
        sb.append("\"zResolution\":").append(m_zResolution.doubleValue());
      }
      first = false;
    }

    // S is written before T, although parsing checks T first; output order is always X, Y, Z, S,
    // T.
    if (m_sResolution != null)
    {
      if (first == false)
      {
        sb.append(",");
      }
      if ((m_sResolution.doubleValue() == 1.0) && m_sResolutionDefault)
      {
        sb.append("\"sResolution\":1");
      }
      else
      {
        sb.append("\"sResolution\":").append(m_sResolution.doubleValue());
      }
      first = false;
    }

    if (m_tResolution != null)
    {
      if (first == false)
      {
        sb.append(",");
      }
      if ((m_tResolution.doubleValue() == 1.0) && m_tResolutionDefault)
      {
        sb.append("\"tResolution\":1");
      }
      else
      {
        sb.append("\"tResolution\":").append(m_tResolution.doubleValue());
      }
      first = false;
    }

    sb.append("}");
  }

  /**
   * Each set dimension becomes its own element named m_name with a dimensionType attribute and a
   * single resolution child, indented from blanks; a flagged 1.0 is written as an empty resolution
   * element, matching what was parsed.
   */
  void getXMLString(String blanks, StringBuilder sb) throws GeoRasterException
  {
   if (m_xResolution != null)
   {
     sb.append(blanks).append("<" + m_name + " dimensionType=\"X\">\n");
     if ((m_xResolution.doubleValue() == 1.0) && m_xResolutionDefault)
     {
       sb.append(blanks).append("  ").append("<resolution></resolution>\n");
     }
     else
     {
       sb.append(blanks).append("  ").append("<resolution>").append(m_xResolution.doubleValue()).append("</resolution>\n");
     }
    sb.append(blanks).append("</").append(m_name).append(">\n");
   }

    if (m_yResolution != null)
    {
      sb.append(blanks).append("<" + m_name + " dimensionType=\"Y\">\n");
      if ((m_yResolution.doubleValue() == 1.0) && m_yResolutionDefault)
      {
        sb.append(blanks).append("  ").append("<resolution></resolution>\n");
      }
      else
      {
        sb.append(blanks).append("  ").append("<resolution>").append(m_yResolution.doubleValue()).append("</resolution>\n");
      }
      sb.append(blanks).append("</").append(m_name).append(">\n");
    }

    if (m_zResolution != null)
    {
      sb.append(blanks).append("<" + m_name + " dimensionType=\"Z\">\n");
      if ((m_zResolution.doubleValue() == 1.0) && m_zResolutionDefault)
      {
        sb.append(blanks).append("  ").append("<resolution></resolution>\n");
      }
      else
      {
        sb.append(blanks).append("  ").append("<resolution>").append(m_zResolution.doubleValue()).append("</resolution>\n");
      }
      sb.append(blanks).append("</").append(m_name).append(">\n");
    }

    if (m_sResolution != null)
    {
      sb.append(blanks).append("<" + m_name + " dimensionType=\"S\">\n");
      if ((m_sResolution.doubleValue() == 1.0) && m_sResolutionDefault)
      {
        sb.append(blanks).append("  ").append("<resolution></resolution>\n");
      }
      else
      {
        sb.append(blanks).append("  ").append("<resolution>").append(m_sResolution.doubleValue()).append("</resolution>\n");
      }
      sb.append(blanks).append("</").append(m_name).append(">\n");
    }

    if (m_tResolution != null)
    {
      sb.append(blanks).append("<" + m_name + " dimensionType=\"T\">\n");
      if ((m_tResolution.doubleValue() == 1.0) && m_tResolutionDefault)
      {
        sb.append(blanks).append("  ").append("<resolution></resolution>\n");
      }
      else
      {
        sb.append(blanks).append("  ").append("<resolution>").append(m_tResolution.doubleValue()).append("</resolution>\n");
      }
      sb.append(blanks).append("</").append(m_name).append(">\n");
    }
  }
}
