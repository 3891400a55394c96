package oracle.spatial.georaster;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The <b>LayerInfo</b> class represents the <b>layerInfo</b> attribute in
 * <b>georasterMetadata</b> of Oracle GeoRaster, including <b>objectLayer</b>
 * and <b>subLayer</b>.
 * <p>
 * It provides methods for users to get the contents of the layer. 
 * <p>
 * There is no public constructor for a <b>LayerInfo</b>; it is created
 * with a <b>JGeoRasterMeta</b>.
 * 
 */
public class LayerInfo
{
  private JGeoRasterMeta m_geoRasterMeta = null;

  /**
  Names by which the 2+-dimensional band data planes can be addressed and interpreted.
  <p>
  Valid values are BAND, MAP, VIEW, REGION or user defined, such as DEPTH, TIME, 
  ELEVATION, etc. The default value is <b>BAND</b> if the metadata does not explicitly 
  include this element.
  */
  private String m_layerDimension;
  /**
   * True only when populateMetadata read an empty layerDimension element; getXMLString then writes
   * the element empty again, so the default round-trips.
   */
  private boolean m_layerDimensionDefault = false;
  
  /**
   * Using the <b>objectLayer</b> element to specify the layerNumber as "coverage", 
   * it defines bins of a single interval for the each band of the whole <b>GeoRaster</b> 
   * object. 
   */
  private SubLayerInfo m_objectLayer;

  /**
  Defines bins of single or multiple intervals on both single band or bands.
  */
  private Vector m_subLayer;

  /**
   * Hidden, so a LayerInfo always has its JGeoRasterMeta.
   */
  private LayerInfo() 
  {
  }

  protected LayerInfo(JGeoRasterMeta geoMeta)
  {
    m_geoRasterMeta = geoMeta;
    initialize();
  }

  public String getLayerDimension()
  {
    return m_layerDimension;
  }

  private void setLayerDimension(String layerDimension)
  {
    m_layerDimension = layerDimension;
  }

  public SubLayerInfo getObjectLayer()
  {
    return m_objectLayer;
  }

  public Vector getSubLayers()
  {
    return m_subLayer;
  }

  /**
   * Returns the first subLayer whose number equals layerNumber, or null if none does.
   */
  public SubLayerInfo getSubLayer(long layerNumber)
  {
    SubLayerInfo subLayer = null;

    for (int i=0; i < m_subLayer.size(); i++)
    {
      if ( ((SubLayerInfo)m_subLayer.elementAt(i)).getLayerNumber().longValue() == layerNumber )
      {
        subLayer = (SubLayerInfo)m_subLayer.elementAt(i);
        break;
      }
    }
    
    return subLayer;
  }

  /**
   * Appends an empty subLayer and returns the instance held in the list, so the caller fills it in
   * place.
   */
  public SubLayerInfo initSubLayer()
  {
    SubLayerInfo subLayerInfo = new SubLayerInfo("subLayer");
    m_subLayer.add(subLayerInfo);

    return subLayerInfo;
  }

  /**
   * Resets the dimension to BAND, not flagged as defaulted, empties the subLayer list and
   * clears m_objectLayer.
   */
  protected void initialize()
  {
    m_layerDimension        = "BAND";
    m_layerDimensionDefault = false;
    m_objectLayer           = null;
    m_subLayer              = new Vector();
  }

  /**
   * The dimension must be set. Each child's validate throws on its own errors, so the first
   * invalid layer stops the check.
   */
  protected boolean validate() throws GeoRasterException
  {
    if (m_layerDimension == null)
    {
      throw new GeoRasterException("Invalid metadata::layerInfo::layerDimension");
    }

    if (m_objectLayer != null)
    {
      m_objectLayer.validate();
    }

    if (m_subLayer != null)
    {
      for (int i=0; i < m_subLayer.size(); i++)
      {
        ((SubLayerInfo)m_subLayer.elementAt(i)).validate();
      }
    }

    return true;
  }

  /**
   * layerInfo is written as a one-element JSON array. The objectLayer is named; subLayers are
   * written unnamed inside a "subLayer" array, which is omitted when empty.
   */
  protected void getJSONString(StringBuilder out) throws GeoRasterException
  {
    out.append("\"layerInfo\"").append(":[");
    out.append("{");

    if (m_layerDimension == null)
    {
      throw new GeoRasterException("Invalid metadata::layerInfo::layerDimension");
    }
    // Both branches write BAND when defaulted; unlike the XML output, JSON has no empty form.
    if (m_layerDimension.equalsIgnoreCase("BAND") && m_layerDimensionDefault)
    {
      out.append("\"layerDimension\"").append(":")
        .append("\"").append("BAND").append("\"");
    }
    else
    {
      out.append("\"layerDimension\"").append(":")
        .append("\"").append(m_layerDimension).append("\"");
    }

    if (m_objectLayer != null)
    {
      out.append(",");
      m_objectLayer.getJSONString(out, "objectLayer");
    }

    if (m_subLayer != null)
    {
      if (m_subLayer.size() > 0)
      {
        out.append(",").append("\"subLayer\"").append(":[");
        for (int i = 0; i < m_subLayer.size(); i++)
        {
          if (i == 0)
          {
            ((SubLayerInfo)m_subLayer.elementAt(i)).getJSONString(out, null);
          }
          else
          {
            out.append(",");
            ((SubLayerInfo)m_subLayer.elementAt(i)).getJSONString(out, null);
          }
        }
        out.append("]");
      }
    }
    
    out.append("}");
    out.append("]");
  }

  /**
   * Each nesting level adds two spaces to tab.
   */
  protected void getXMLString(String tab, StringBuilder out)
                                                        throws GeoRasterException
  {
    out.append(tab).append("<layerInfo>").append("\n");

    if (m_layerDimension == null)
    {
      throw new GeoRasterException("Invalid metadata::layerInfo::layerDimension");
    }
    if (m_layerDimension.equalsIgnoreCase("BAND") && m_layerDimensionDefault)
    {
      out.append(tab).append("  ").append("<layerDimension></layerDimension>").append("\n");
    }
    else
    {
      out.append(tab).append("  ").append("<layerDimension>").append(m_layerDimension)
        .append("</layerDimension>").append("\n");
    }

    if (m_objectLayer != null)
    {
      m_objectLayer.getXMLString(tab+"  ", out);
    }

    if (m_subLayer != null)
    {
      for (int i = 0; i < m_subLayer.size(); i++)
      {
        ((SubLayerInfo)m_subLayer.elementAt(i)).getXMLString(tab+"  ", out);
      }
    }

    out.append(tab).append("</layerInfo>").append("\n");
  }

  /**
   * Rebuilds from a layerInfo element; a null node leaves the defaults set by initialize.
   */
  protected void populateMetadata(Node node)
  {
    this.initialize();

    if ( node == null )
    {
      return;
    }

    NodeList children = ((Element)node).getChildNodes(); 
    String value = "";
    Element child = null;
    String tagName = "";

    for (int i = 0; i < children.getLength(); i++)
    {
      // Text and comment nodes between elements are skipped.
      if ((children.item(i) instanceof Element) == false)
      {
        continue;
      }

      child = (Element)children.item(i);

      tagName = child.getNodeName();

      if (child.getFirstChild() == null)
      {
        value = null;
      }
      else
      {
        // Only the first child node's value is taken, so an element with no content gives null.
        value = child.getFirstChild().getNodeValue();
      }
      try
      {
        if (tagName.equalsIgnoreCase("layerDimension"))
        {
          // An empty layerDimension means BAND and is remembered as defaulted.
          if (value == null)
          {
            m_layerDimension = "BAND";
            m_layerDimensionDefault = true;
          }
          else
          {
            m_layerDimension = value;
          }
        }
        else if (tagName.equalsIgnoreCase("objectLayer"))
        {
          // A later objectLayer element replaces an earlier one, while subLayers accumulate in
          // document order.
          m_objectLayer = new SubLayerInfo("objectLayer");
          m_objectLayer.populateMetadata(child);
        }
        else if (tagName.equalsIgnoreCase("subLayer"))
        {
          SubLayerInfo subLayerInfo = new SubLayerInfo("subLayer");
          subLayerInfo.populateMetadata(child);
          m_subLayer.addElement(subLayerInfo);
        }
      }
      catch (Exception error)
      {
        // A failing child is skipped and the rest are still read; the error is printed only in
        // debug mode.
        if (JGeoRaster.m_debug)
        {
          error.printStackTrace();
        }
      }
    }
  }

}
