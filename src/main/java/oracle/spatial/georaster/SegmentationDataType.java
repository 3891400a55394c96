/*
 * Holds a segmentation description: a total segment count, a first segment number and an
 * ExtentType child named extent. These are read from the child elements of an XML node and written
 * back as XML or JSON. The constructor always creates the extent, which the extent setters rely
 * on. Both writers and validate throw when either segment number is missing, and the extent's own
 * parsing, writing and validation are handed to ExtentType.
 */
package oracle.spatial.georaster;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class SegmentationDataType 
{
  /**
   * Null until set or parsed; each flag records that the parsed element was empty and the value
   * was taken as 1.
   */
  Integer m_totalSegNumber = null;
  boolean m_totalSegNumberDefault = false;
  Integer m_firstSegNumber = null;
  boolean m_firstSegNumberDefault = false;
  ExtentType m_extent = null;

  String m_name;
  
  public Integer getTotalSegNumber()
  {
    return m_totalSegNumber;
  }

  public void setTotalSegNumber(Integer totalSegNumber)
  {
    m_totalSegNumber = totalSegNumber;
  }

  public Integer getFirstSegNumber()
  {
    return m_firstSegNumber;
  }

  public void setfirstSegNumber(Integer firstSegNumber)
  {
    m_firstSegNumber = firstSegNumber;
  }

  /**
   * Returns null only if m_extent has been set to null, since the constructor always creates one;
   * otherwise it returns the extent's minimum, which may itself be null.
   */
  public Double getExtent_Min()
  {
    if (m_extent != null)
    {
      return m_extent.m_min;
    }
    else
    {
      return null;
    }
  }

  /**
   * Writes into the extent created by the constructor.
   */
  public void setExtent_Min(Double min)
  {
    m_extent.m_min = min;
  }

   public Double getExtent_Max()
  {
    if (m_extent != null)
    {
      return m_extent.m_max;
    }
    else
    {
      return null;
    }
  }

  public void setExtent_Max(Double max)
  {
    m_extent.m_max = max;
  }

  protected SegmentationDataType(String name)
  {
    m_name = name;
    m_extent = new ExtentType("extent");
  }

  protected void populateMetadata(Node propNode) throws GeoRasterException
  {
    // Same rules as the sibling parsers: case-insensitive names, first-child text, empty elements
    // become 1 with the default flag, and a bad number is caught so the loop goes on. A
    // non-Element node throws ClassCastException before the loop.
    NodeList nodes = ((Element) propNode).getChildNodes();
    for (int i=0; i<nodes.getLength(); i++)
    {
      if ((nodes.item(i) instanceof Element) == false)
      {
         continue;
      }

      Element propElement = (Element) nodes.item(i);
      String propName = propElement.getNodeName();
      String propContent = null;
      if (propElement.getFirstChild() == null)
      {
        propContent = null;
      }
      else
      {
        propContent = propElement.getFirstChild().getNodeValue();
      }

      try
      {
        if (propName.equalsIgnoreCase("totalSegNumber"))
        {
          if (propContent == null)
          {
            m_totalSegNumber = new Integer(1);
            m_totalSegNumberDefault = true;
          }
          else
          {
            m_totalSegNumber = new Integer(propContent);
          }
        }
        else if (propName.equalsIgnoreCase("firstSegNumber"))
        {
          if (propContent == null)
          {
            m_firstSegNumber = new Integer(1);
            m_firstSegNumberDefault = true;
          }
          else
          {
            m_firstSegNumber = new Integer(propContent);
          }
        }
        else if (propName.equalsIgnoreCase("extent"))
        {
          // The whole extent element goes to ExtentType, which reads its own children.
          m_extent.populateMetadata(propElement);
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
    // Unlike the resolution writer, this starts with no comma and puts newlines between members;
    // ExtentType appends the extent JSON after a comma and newline.
    sb.append("\"").append(name).append("\":{\n");

    if (m_totalSegNumber == null)
    {
      throw new GeoRasterException("Invalid metadata::" + m_name + "::totalSegNumber");
    }
    // The short form 1 is used only for a value of 0 carrying the default flag; any other value is
    // written as its number.
    if ((m_totalSegNumber.intValue() == 0) && m_totalSegNumberDefault)
    {
      sb.append("\"totalSegNumber\":1");
    }
    else
    {
      sb.append("\"totalSegNumber\":").append(m_totalSegNumber.intValue());
    }

    if (m_firstSegNumber == null)
    {
      throw new GeoRasterException("Invalid metadata::" + m_name + "::firstSegNumber");
    }
    if ((m_firstSegNumber.intValue() == 0) && m_firstSegNumberDefault)
    {
      sb.append(",\n\"firstSegNumber\":1");
    }
    else
    {
      sb.append(",\n\"firstSegNumber\":").append(m_firstSegNumber.intValue());
    }

    sb.append(",\n");
    m_extent.getJSONString(sb, "extent");

    sb.append("\n}");
  }

  void getXMLString(String blanks, StringBuilder sb) throws GeoRasterException
  {
    sb.append(blanks).append("<").append(m_name).append(">\n");
    if (m_totalSegNumber == null)
    {
      throw new GeoRasterException("Invalid metadata::" + m_name + "::totalSegNumber");
    }
    // The empty element is written only for a value of 0 carrying the default flag; any other
    // value is written as its number.
    if ((m_totalSegNumber.intValue() == 0) && m_totalSegNumberDefault)
    {
      sb.append(blanks).append("  ").append("<totalSegNumber></totalSegNumber>\n");
    }
    else
    {
      sb.append(blanks).append("  ").append("<totalSegNumber>").append(m_totalSegNumber.intValue()).append("</totalSegNumber>\n");
    }

    if (m_firstSegNumber == null)
    {
      throw new GeoRasterException("Invalid metadata::" + m_name + "::firstSegNumber");
    }
    if ((m_firstSegNumber.intValue() == 0) && m_firstSegNumberDefault)
    {
      sb.append(blanks).append("  ").append("<firstSegNumber></firstSegNumber>\n");
    }
    else
    {
      sb.append(blanks).append("  ").append("<firstSegNumber>").append(m_firstSegNumber.intValue()).append("</firstSegNumber>\n");
    }
    
    // The extent is nested two spaces deeper than this element's tag.
    m_extent.getXMLString(blanks + "  ", sb);

    sb.append(blanks).append("</").append(m_name).append(">\n");
  }

  /**
   * Throws on the first missing part, checking total, first, then extent; otherwise the result is
   * whatever ExtentType.validate returns.
   */
  boolean validate() throws GeoRasterException
  {
    if (m_totalSegNumber == null)
    {
      throw new GeoRasterException("Invalid metadata::" + m_name + "::totalSegNumber");
    }

    if (m_firstSegNumber == null)
    {
      throw new GeoRasterException("Invalid metadata::" + m_name + "::firstSegNumber");
    }

    if (m_extent == null)
    {
      throw new GeoRasterException("Invalid metadata::" + m_name + "::extent");
    }
 
    return m_extent.validate();
  }

}
