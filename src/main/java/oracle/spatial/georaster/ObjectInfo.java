/*
 * Holds the objectInfo section of GeoRaster metadata: raster type, user ID, description lines,
 * version strings, the blank flag with its cell value, and default red, green, blue, alpha and
 * pyramid-level values. populateMetadata rebuilds the state from a DOM node. The getters and
 * setters then read and change it, and getXMLString and getJSONString write it back out. validate
 * throws on the first missing required field, while validateContent collects readable problem
 * messages instead. Most properties are nullable wrappers where null means absent and the writers
 * skip them; rasterType and isBlank are required, and both writers throw without them.
 */
package oracle.spatial.georaster;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ObjectInfo describes the object information part of the GeoRaster metadata.
 */
public class ObjectInfo 
{  
  private JGeoRasterMeta m_geoRasterMeta = null;
  /**
   * Numeric code whose decimal digits validateContent checks; required by validate and by both
   * writers.
   */
  private Integer m_rasterType;
  private String m_ID;
  /**
   * The protected constructor calls initialize, which replaces this empty Vector with null, so a
   * new instance reports no description rather than an empty one.
   */
  private Vector m_description = new Vector();
  private String m_majorVersion;
  private String m_minorVersion;

  /**
   * Null until parsed or set through setBlank; validate and both writers reject null.
   */
  private Boolean m_isBlank;
  /**
   * True only when the parsed isBlank element was empty, so the XML writer can reproduce the empty
   * element instead of writing false.
   */
  private boolean m_isBlankDefault;
  private Double m_blankCellValue; 
  private Long   m_defaultRed;
  private Long   m_defaultGreen;
  private Long   m_defaultBlue;
  private Long   m_defaultAlpha;
  private Long   m_defaultPyramidLevel;


  /**
   * Hides the no-argument form so outside code must supply a JGeoRasterMeta.
   */
  private ObjectInfo()
  {
  }

  protected ObjectInfo(JGeoRasterMeta geoRasterMeta)
  {
    m_geoRasterMeta = geoRasterMeta;
    // Starts every property at null, the same state populateMetadata starts from.
    initialize();
  }

  /**
   * Get the raster type of the GeoRaster object.
   * 
   * @return raster type
   */
  public Integer getRasterType() 
  {
    return m_rasterType;
  }
 
  /**
   * Get user-defined Id for the GeoRaster object.
   *
   * @return Id
   */
  public String getUserID() 
  {
    return m_ID;
  }

  /**
   * Set user-defined Id for the GeoRaster object.
   *
   * @param ID - user-defined Id
   */
  public void setUserID(String ID) 
  {
    m_ID = ID;
  }

  /**
   * Get the optional description for the GeoRaster object.
   *
   * @return description
   */
  public String[] getDescription() 
  {
    // Null means no description was set or parsed; callers get null, not an empty array.
    if (m_description == null)
    {
      return null;
    }

    // Copies into a new array, so changing the returned array does not change the stored lines.
    String[] retDes = new String[m_description.size()];
    for (int i=0; i<m_description.size(); i++)
    {
      retDes[i] = (String) m_description.elementAt(i);
    }

    return retDes;
  }

  /**
   * Set the description for the GeoRaster object.
   *
   * @param description
   */
  public void setDescription(String[] description) 
  {
    // A null argument leaves the current description unchanged; an empty array leaves an empty
    // list, which both writers then skip.
    if (description == null)
    {
      return;
    }

    // Needed because initialize leaves the list null.
    if (m_description == null)
    {
      m_description = new Vector();
    }
    // Replaces rather than appends, so repeated calls keep only the latest lines.
    m_description.removeAllElements();
    for(int i=0; i<description.length; i++)
    {
      m_description.add(description[i]);
    }
  }

  /**
   * Get major version of the current GeoRaster object.
   *
   * @return major version
   */
  public String getMajorVersion() 
  {
    return m_majorVersion;
  }

  /**
   * Set major version of the current GeoRaster object.
   *
   * @param majorVersion - the major version of the GeoRaster object
   */
  public void setMajorVersion(String majorVersion) 
  {
    m_majorVersion = majorVersion;
  }

  /**
   * Get minor version of the current GeoRaster object.
   *
   * @return minor version
   */
  public String getMinorVersion() 
  {
    return m_minorVersion;
  }

  /**
   * Set minor version of the current GeoRaster object.
   *
   * @param minorVersion - the minor version of the GeoRaster object
   */
  public void setMinorVersion(String minorVersion) 
  {
    m_minorVersion = minorVersion;
  }

  /**
   * Return the blank flag to indicate a blank GeoRaster object.
   */
  public Boolean isBlank () 
  {
    return m_isBlank;
  }

  /**
   * Set the blank flag.
   *
   * The blank flag shows that every grid value of the GeoRaster object is same.
   */
  protected void setBlank (boolean isBlank) 
  {
    // Always stores a non-null value, so validate no longer fails on isBlank afterwards. The
    // default flag is not touched: if the parsed element was empty and false is set here, XML
    // still writes an empty isBlank element.
    m_isBlank = new Boolean(isBlank);
  }

  /**
   * Return the blankCellValue property for a blank GeoRaster object.
   * 
   * @return blankCellValue
   */
  public Double getBlankCellValue() 
  {
    return m_blankCellValue;
  }

  /**
   * Set the blankCellValue property for a blank GeoRaster object.
   */
  public void setBlankCellValue(Double blankCellValue) 
  {
    m_blankCellValue = blankCellValue;
  }

  /**
   * The default colour accessors only store and return values; no range is enforced, and a null
   * value is omitted by both writers.
   */
  public Long getDefaultRed() 
  {
    return m_defaultRed;
  }

  public void setDefaultRed(Long defaultRed) 
  {
    m_defaultRed = defaultRed;
  }

  public Long getDefaultGreen() 
  {
    return m_defaultGreen;
  }

  public void setDefaultGreen(Long defaultGreen) 
  {
    m_defaultGreen = defaultGreen;
  }

  public Long getDefaultBlue() 
  {
    return m_defaultBlue;
  }

  public void setDefaultBlue(Long defaultBlue) 
  {
    m_defaultBlue = defaultBlue;
  }

  /**
   * Also clears the blank-default flag. populateMetadata calls this first so elements missing from
   * a new node do not keep values from an earlier parse.
   */
  protected void initialize() 
  {
    m_rasterType = null;
    m_ID = null;         
    m_description = null;
    m_majorVersion = null;
    m_minorVersion = null;

    m_isBlank = null;
    m_isBlankDefault = false;
    m_blankCellValue = null; 
    m_defaultRed = null;
    m_defaultGreen = null;
    m_defaultBlue = null;
    m_defaultAlpha = null;
    m_defaultPyramidLevel = null;
  }

  /**
   * Protected, so only package code and subclasses change the raster type; otherwise it comes from
   * parsing.
   */
  protected void setRasterType(Integer rasterType) 
  {
    m_rasterType = rasterType;
  }

  protected String validateContent() 
  {
    // Stays empty when both checks pass; otherwise it holds one newline-terminated line per
    // problem, so callers can test for emptiness.
    String retStr = "";
    // class digit must be 2, mime type digit 0 or 1, content type digit 0
    if (m_rasterType == null
        || m_rasterType.intValue() / 10000 != 2
        || ((m_rasterType.intValue() % 10000) / 1000 != 0 && (m_rasterType.intValue() % 10000) / 1000 != 1)
        || (m_rasterType.intValue() % 1000) / 100 != 0)
    {
      // Reached for example with 20301: 20301/10000 is 2 and 301/1000 is 0, but 301/100 is 3. By
      // contrast 21001 passes, since 1001/1000 is 1 and 1/100 is 0. Any value outside 20000 to
      // 29999 fails the first test.
      retStr += "The objectInfo/rasterType is invalid.\n";
    }

    // Only an explicit true requires a blank cell value; a null flag is left for validate to
    // reject.
    if (Boolean.TRUE.equals(m_isBlank) && m_blankCellValue == null)
    {
      retStr += "The objectInfo/blankCellValue could not be found in the metadata of a blank GeoRaster object.\n";
    }

    return retStr;
  }

  /**
   * Unlike validateContent, stops at the first missing required field by throwing and never
   * returns false; the raster type's digits are not checked here.
   */
  protected boolean validate() throws GeoRasterException 
  {
    if (m_rasterType == null)
    {
      throw new GeoRasterException("Invalid metadata::objectInfo::rasterType");
    }

    if (m_isBlank == null)
    {
      throw new GeoRasterException("Invalid metadata::objectInfo::isBlank");
    }

    return true;
  }

  protected void getJSONString(StringBuilder sb) throws GeoRasterException 
  {
    // Writes a JSON member with no leading comma, so the caller places any separator. A missing
    // required field throws after this opening text is already in sb, leaving the builder partly
    // written.
    sb.append("\"objectInfo\":{");
    if (m_rasterType == null)
    {
      throw new GeoRasterException("Invalid metadata::objectInfo::rasterType");
    }
    // rasterType always comes first, which is why every later member starts with a comma.
    sb.append("\"rasterType\":").append(m_rasterType.intValue());

    if (m_ID != null)
    {
      sb.append(",\"ID\":\"").append(m_ID).append("\"");
    }

    // Description lines are joined with no separator into one string; nothing is written when the
    // list is null, empty, or holds only empty strings.
    String allDes = "";
    if(m_description != null && m_description.size() > 0)
    {
      for (int i=0; i<m_description.size(); i++)
      {
        allDes += (String) m_description.elementAt(i);
      }
    }
    if (allDes.length() > 0)
    {
      sb.append(",\"description\":\"").append(allDes).append("\"");
    }

    if (m_majorVersion != null)
    {
      sb.append(",\"majorVersion\":\"").append(m_majorVersion).append("\"");
    }

    if (m_minorVersion != null)
    {
      sb.append(",\"minorVersion\":\"").append(m_minorVersion).append("\"");
    }

    if (m_isBlank == null)
    {
      throw new GeoRasterException("Invalid metadata::objectInfo::isBlank");
    }
    // JSON has no empty form, so an empty parsed isBlank element is written as false.
    if (!m_isBlank && m_isBlankDefault)
    {
      sb.append(",\"isBlank\":false");
    }
    else
    {
      sb.append(",\"isBlank\":").append(m_isBlank.booleanValue());
    }

    // Written whenever present, whether or not the raster is blank.
    if (m_blankCellValue != null)
    {
      sb.append(",\"blankCellValue\":").append(m_blankCellValue);
    }

    if (m_defaultRed != null)
    {
      sb = sb.append(",\"defaultRed\":").append(m_defaultRed.longValue());
    }
    if (m_defaultGreen != null)
    {
      sb = sb.append(",\"defaultGreen\":").append(m_defaultGreen.longValue());
    }
    if (m_defaultBlue != null)
    {
      sb = sb.append(",\"defaultBlue\":").append(m_defaultBlue.longValue());
    }
    // Alpha and pyramid level have no setters here and only get values from populateMetadata.
    if (m_defaultAlpha != null)
    {
      sb = sb.append(",\"defaultAlpha\":").append(m_defaultAlpha.longValue());
    }
    if (m_defaultPyramidLevel != null)
    {
      sb = sb.append(",\"defaultPyramidLevel\":").append(m_defaultPyramidLevel.longValue());
    }

    sb.append("}");
  }

  protected void getXMLString(String blanks, StringBuilder sb) throws GeoRasterException 
  {
    // blanks is the caller's indentation prefix and child elements get two more spaces. As in the
    // JSON writer, a missing required field throws after the opening tag is already appended.
    sb.append(blanks).append("<objectInfo>\n");

    if (m_rasterType == null)
    {
      throw new GeoRasterException("Invalid metadata::objectInfo::rasterType");
    }
    sb.append(blanks).append("  ").append("<rasterType>").append(m_rasterType.intValue()).append("</rasterType>\n");

    if (m_ID != null)
    {
      sb.append(blanks).append("  ").append("<ID>").append(m_ID).append("</ID>\n");
    }

    // Each stored line becomes its own description element in list order, unlike the JSON form,
    // which joins them.
    if(m_description != null && m_description.size() > 0)
    {
      for(int i=0; i<m_description.size(); i++)
      {
        sb.append(blanks).append("  ").append("<description>").append((String) m_description.elementAt(i)).append("</description>\n");
      }
    }

    if (m_majorVersion != null)
    {
      sb.append(blanks).append("  ").append("<majorVersion>").append(m_majorVersion).append("</majorVersion>\n");
    }
    if (m_minorVersion != null)
    {
      sb.append(blanks).append("  ").append("<minorVersion>").append(m_minorVersion).append("</minorVersion>\n");
    }

    if (m_isBlank == null)
    {
      throw new GeoRasterException("Invalid metadata::objectInfo::isBlank");
    }
    // Writes an empty isBlank element when the parsed element was empty and the flag is still
    // false, so the output keeps the input's form.
    if (!m_isBlank && m_isBlankDefault)
    {
      sb.append(blanks).append("  ").append("<isBlank></isBlank>\n");
    }
    else
    {
      sb.append(blanks).append("  ").append("<isBlank>").append(m_isBlank.booleanValue()).append("</isBlank>\n");
    }

    if (m_blankCellValue != null)
    {
      sb.append(blanks).append("  ").append("<blankCellValue>").append(m_blankCellValue).append("</blankCellValue>\n");
    }

    if (m_defaultRed != null)
    {
      sb.append(blanks).append("  ").append("<defaultRed>").append(m_defaultRed.longValue()).append("</defaultRed>\n");
    }
    if (m_defaultGreen != null)
    {
      sb.append(blanks).append("  ").append("<defaultGreen>").append(m_defaultGreen.longValue()).append("</defaultGreen>\n");
    }
    if (m_defaultBlue != null)
    {
      sb.append(blanks).append("  ").append("<defaultBlue>").append(m_defaultBlue.longValue()).append("</defaultBlue>\n");
    }
    if (m_defaultAlpha != null)
    {
      sb.append(blanks).append("  ").append("<defaultAlpha>").append(m_defaultAlpha.longValue()).append("</defaultAlpha>\n");
    }
    if (m_defaultPyramidLevel != null)
    {
      sb.append(blanks).append("  ").append("<defaultPyramidLevel>").append(m_defaultPyramidLevel.longValue()).append("</defaultPyramidLevel>\n");
    }

    sb.append(blanks).append("</objectInfo>\n");
  }

  protected void populateMetadata(Node objectInfoNode) 
  {
    // Reset comes first, so a null node leaves every property null and any element absent from the
    // node stays null.
    initialize();

    if (objectInfoNode == null)
    {
      return;
    }

    NodeList propNodes =  objectInfoNode.getChildNodes();
    for(int i=0; i<propNodes.getLength(); i++)
    {
      if(!(propNodes.item(i) instanceof Element))
      {
        continue;
      }

      Element propNode = (Element) propNodes.item(i);
      String propNodeName = propNode.getNodeName();
      String propNodeVal  = null;
      // Only the first child's value is read; an element with no children yields null.
      if(propNode.getFirstChild() == null)
      {
        propNodeVal = null;
      }
      else
      {
        propNodeVal = propNode.getFirstChild().getNodeValue();
      }

      // Each element is parsed inside its own try, so a bad value, such as an empty rasterType
      // making new Integer(null) throw, leaves that field null and parsing continues with the next
      // element. The exception is printed only in debug mode.
      try
      {
        // Element names match case-insensitively and unknown names are ignored; a repeated
        // single-valued element overwrites the earlier one.
        if(propNodeName.equalsIgnoreCase("rasterType"))
        {
          m_rasterType = new Integer(propNodeVal);
        }
        else if(propNodeName.equalsIgnoreCase("ID"))
        {
          m_ID = propNodeVal;
        }
        else if(propNodeName.equalsIgnoreCase("description"))
        {
          if (m_description == null)
          {
            m_description = new Vector();
          }
          // Repeated description elements accumulate in document order.
          m_description.add(propNodeVal);
        }
        else if(propNodeName.equalsIgnoreCase("majorVersion"))
        {
          m_majorVersion = propNodeVal;
        }
        else if(propNodeName.equalsIgnoreCase("minorVersion"))
        {
          m_minorVersion = propNodeVal;
        }
        else if(propNodeName.equalsIgnoreCase("isBlank"))
        {
          // An empty element reads as false and sets the default flag; any text other than TRUE,
          // ignoring case and surrounding spaces, also reads as false but without the flag. For
          // example " true " gives true.
          if (propNodeVal == null)
          {
            m_isBlank = new Boolean(false);
            m_isBlankDefault = true;
          }
          else if (propNodeVal.trim().equalsIgnoreCase("TRUE"))
          {
            m_isBlank = new Boolean(true);
          }
          else
          {
            m_isBlank = new Boolean(false);
          }
        }
        else if(propNodeName.equalsIgnoreCase("blankCellValue"))
        {
          m_blankCellValue = new Double(propNodeVal);
        }
        else if(propNodeName.equalsIgnoreCase("defaultRed"))
        {
          m_defaultRed = new Long(propNodeVal);
        }
        else if(propNodeName.equalsIgnoreCase("defaultGreen"))
        {
          m_defaultGreen = new Long(propNodeVal);
        }
        else if(propNodeName.equalsIgnoreCase("defaultBlue"))
        {
          m_defaultBlue = new Long(propNodeVal);
        }
        else if(propNodeName.equalsIgnoreCase("defaultAlpha"))
        {
          m_defaultAlpha = new Long(propNodeVal);
        }
        else if(propNodeName.equalsIgnoreCase("defaultPyramidLevel"))
        {
          m_defaultPyramidLevel = new Long(propNodeVal);
        }
      }
      catch(Exception exp)
      {
        if (JGeoRaster.m_debug)
        {
          exp.printStackTrace();
        }
      }
    }
  }  

}
