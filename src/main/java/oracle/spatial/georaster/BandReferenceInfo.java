package oracle.spatial.georaster;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <code>BandReferenceInfo</code>  Java representation of GeoRaster Band Reference Info Metadata.
 */

public class BandReferenceInfo {
  private Boolean           m_isReferenced;
  private boolean           m_isReferencedDefault = false;
  private String            m_description;
  private String            m_radiometricResolutionDescription;
  private String            m_spectralUnit;
  private boolean           m_spectralUnitDefault = false;
  private Double            m_spectralTolerance;
  private String            m_spectralResolutionDescription;
  private ResolutionType    m_minSpectralResolution;
  private ExtentType        m_spectralExtent;
  private BandReferenceType m_bandReference;
  private JGeoRasterMeta    m_geoRasterMeta = null;

  /**
   * Holds one SegmentationDataType per "bands" child of the bandReference element, in document
   * order. Child elements with any other name are ignored.
   */
  class BandReferenceType {
    Vector m_bands;

    BandReferenceType() {
      m_bands = new Vector();
    }

    void populateMetadata(Node node) throws GeoRasterException {
      // Cleared first so that populating again replaces the list instead of appending to it.
      m_bands.removeAllElements();
      Element eBands = (Element) node;
      NodeList nList = eBands.getChildNodes();
      for (int i = 0; i < nList.getLength(); i++) {
        // Text, whitespace and comment nodes between elements are skipped.
        if(!(nList.item(i) instanceof Element)) continue;
        Element eItem = (Element) nList.item(i);
        String name = eItem.getNodeName();
        Node firstChild = eItem.getFirstChild();
        String value = (firstChild == null) ? null : firstChild.getNodeValue();
        try {
          if (name.equalsIgnoreCase("bands")) {
            // The entry is added before it is populated. If populate throws, the entry stays in
            // the list with whatever it read before the failure.
            SegmentationDataType sd = new SegmentationDataType("bands");
            m_bands.add(sd);
            sd.populateMetadata(eItem);
          }
        } catch (Exception ex) {
          // A failing child is skipped and the loop goes on to the next one. The stack trace
          // prints only when the debug flag is set.
          if (JGeoRaster.m_debug)
            ex.printStackTrace();
        }
      }
    }

    /**
     * Writes a JSON array under name, and each element is labelled "extent". A comma goes before
     * every element but the first. Two bands give "name": [\n<a>,\n<b>\n], and no bands give
     * "name": [\n\n].
     */
    protected void getJSONString(StringBuilder sb, String name) throws GeoRasterException {
      sb.append("\"").append(name).append("\": [\n");
      for( int i = 0; i < m_bands.size(); i++ ) {
        SegmentationDataType sd = (SegmentationDataType)m_bands.elementAt( i );
        if( i == 0 ) {
          sd.getJSONString( sb, "extent" ); 
        } else {
          sb.append( ",\n" );
          sd.getJSONString( sb, "extent" ); 
        }    
      }
      sb.append( "\n" ).append("]");      
    } 

    /**
     * The wrapper element is written even when the list is empty.
     */
    void getXMLString(String tab, StringBuilder sb ) throws GeoRasterException { 
      sb.append(tab).append("<bandReference>\n");
      for( int i=0; i<m_bands.size(); i++ ) {
        ((SegmentationDataType)m_bands.elementAt(i)).getXMLString(tab+"  ", sb );
      }  
      sb.append(tab).append("</bandReference>\n");
    }
      
    /**
     * Stops at the first band that fails. An empty list is valid.
     */
    boolean validate() throws GeoRasterException {
      for( int i=0; i<m_bands.size(); i++ ) {
        if(!((SegmentationDataType)m_bands.elementAt( i )).validate()) return false;
      }  
      return true;
    }  
  }
  
  /**
   * This constructor skips initialize, so the nested resolution, extent and band list stay null.
   * Any accessor that reaches into them then throws NullPointerException.
   */
  private BandReferenceInfo() 
  {
    
  }

  /*********************************************************************************************************
   * <code>BandReferenceInfo</code> constructor to create an instance of <code>BandReferenceInfo</code>.
   *
   * @param m_geoRasterMeta parent geoRaster metadata
   *********************************************************************************************************/
  protected BandReferenceInfo(JGeoRasterMeta m_geoRasterMeta) 
  {
    this.m_geoRasterMeta = m_geoRasterMeta;
    // initialize creates the nested resolution, extent and band-reference objects. The accessors
    // below dereference them without null checks.
    initialize();
  }

  /*********************************************************************************************************
   * It returns the isReferenced parameter of BandReferenceInfo object.
   *
   * @return true, if the raster is spectrally referenced, false, otherwise.
   *********************************************************************************************************/
  public Boolean isReferenced() {
    // Null until it is set or read from metadata. validate and both writers reject null.
    return this.m_isReferenced;
  }

  /*********************************************************************************************************
   * It sets the isReferenced parameter of BandReferenceInfo object.
   *
   * @param m_isReferenced if true, the raster is spectrally referenced, false, otherwise.
   *********************************************************************************************************/
  protected void setReferenced(Boolean m_isReferenced) 
  {
    this.m_isReferenced = m_isReferenced;
  }

  /*********************************************************************************************************
   * It returns the description of this BandReferenceInfo object.
   *
   * @return the description of this BandReferenceInfo object.
   *********************************************************************************************************/
  public String getDescription() 
  {
    return this.m_description;
  }

  /*********************************************************************************************************
   * It sets the description of this BandReferenceInfo object.
   *
   * @param m_description of this BandReferenceInfo object.
   *********************************************************************************************************/
  protected void setDescription(String m_description) 
  {
    this.m_description = m_description;
  }

  /*********************************************************************************************************
   * It returns the radiometricResolutionDescription parameter of BandReferenceInfo object.
   *
   * @return the description of radiometric resolution of this BandReferenceInfo object, null, if not set.
   *********************************************************************************************************/
  public String getRadiometricResolutionDescription() 
  {
    return this.m_radiometricResolutionDescription;
  }

  /*********************************************************************************************************
   * It sets the radiometricResolutionDescription parameter of BandReferenceInfo object.
   *
   * @param m_radiometricResolutionDescription of this BandReferenceInfo object.
   *********************************************************************************************************/
  protected void setRadiometricResolutionDescription(String m_radiometricResolutionDescription) 
  {
    this.m_radiometricResolutionDescription = m_radiometricResolutionDescription;
  }

  /*********************************************************************************************************
   * It returns the spectralUnit parameter of BandReferenceInfo object.
   *
   * @return the spectral unit of this BandReferenceInfo object.
   *********************************************************************************************************/
  public String getSpectralUnit() 
  {
    return this.m_spectralUnit;
  }

  /*********************************************************************************************************
   * It sets the spectralUnit parameter of BandReferenceInfo object. By default spectralUnit is 
   * MICROMETER.
   *
   * @param m_spectralUnit spectralUnit of BandReferenceInfo object.
   *********************************************************************************************************/
  public void setSpectralUnit(String m_spectralUnit) 
  {
    this.m_spectralUnit = m_spectralUnit;
  }

  /*********************************************************************************************************
   * It returns the spectralTolerance parameter of BandReferenceInfo object.
   *
   * @return the spectral tolerance of this BandReferenceInfo object.
   *********************************************************************************************************/
  public Double getSpectralTolerance() 
  {
    return this.m_spectralTolerance;
  }

  /*********************************************************************************************************
   * It sets the spectralTolerance parameter of BandReferenceInfo object.
   *
   * @param m_spectralTolerance of BandReferenceInfo object.
   *********************************************************************************************************/
  protected void setSpectralTolerance(Double m_spectralTolerance) 
  {
    this.m_spectralTolerance = m_spectralTolerance;
  }

  /*********************************************************************************************************
   * It returns the spectralResolutionDescription parameter of BandReferenceInfo object.
   *
   * @return the spectral resolution description of this BandReferenceInfo object.
   *********************************************************************************************************/
  public String getSpectralResolutionDescription() 
  {
    return this.m_spectralResolutionDescription;
  }

  /*********************************************************************************************************
   * It sets the spectralResolutionDescription parameter of BandReferenceInfo object.
   *
   * @param m_spectralResolutionDescription the spectral resolution description of this BandReferenceInfo object.
   *********************************************************************************************************/
  protected void setSpectralResolutionDescription(String m_spectralResolutionDescription) 
  {
    this.m_spectralResolutionDescription = m_spectralResolutionDescription;
  }

  /*********************************************************************************************************
   * It returns the spectralResolution parameter of BandReferenceInfo object.
   *
   * @return the spectral resolution of this BandReferenceInfo object.
   *********************************************************************************************************/
  private Double getSpectralResolution() 
  {
    return this.m_minSpectralResolution.m_sResolution;
  }

  /*********************************************************************************************************
   * It returns the minSpectralResolution parameter of BandReferenceInfo object, for given dimension.
   *
   * @param m_dim Dimension of spectral resolution, X, Y, Z, T or S.
   * @return the spectral resolution of this BandReferenceInfo object.
   *********************************************************************************************************/
  protected Double getMinSpectralResolution( String m_dim ) 
  {
    // Dimension codes are matched case-sensitively. Any other code returns null, and a null code
    // throws NullPointerException.
    if( m_dim.equals( "X" ) ) return this.m_minSpectralResolution.m_xResolution;
    else if( m_dim.equals( "Y" ) ) return this.m_minSpectralResolution.m_yResolution;
    else if( m_dim.equals( "Z" ) ) return this.m_minSpectralResolution.m_zResolution;
    else if( m_dim.equals( "T" ) ) return this.m_minSpectralResolution.m_tResolution;
    else if( m_dim.equals( "S" ) ) return this.m_minSpectralResolution.m_sResolution;
    else return null;             
  }

  /*********************************************************************************************************
   * It sets the spectralResolution parameter of BandReferenceInfo object.
   *
   * @param m_resolution spectral resolution of BandReferenceInfo object.
   *********************************************************************************************************/
  public void setSpectralResolution(double m_resolution) 
  {
    // Sets only the S component of minSpectralResolution and leaves X, Y, Z and T unchanged.
    this.m_minSpectralResolution.m_sResolution = new Double( m_resolution );
  }

  /*********************************************************************************************************
   * It sets the minSpectralResolution parameter of BandReferenceInfo object for given dimension.
   *
   * @param m_dim Dimension of spectral resolution, X, Y, Z, T or S.
   * @param m_value value of spectral resolution, for given dimension. 
   *********************************************************************************************************/
  protected void setMinSpectralResolution( String m_dim, double m_value ) 
  {
    // An unknown dimension code is ignored without error.
    if( m_dim.equals( "X" ) ) this.m_minSpectralResolution.m_xResolution = new Double( m_value );
    else if( m_dim.equals( "Y" ) ) this.m_minSpectralResolution.m_yResolution = new Double( m_value );
    else if( m_dim.equals( "Z" ) ) this.m_minSpectralResolution.m_zResolution = new Double( m_value );
    else if( m_dim.equals( "T" ) ) this.m_minSpectralResolution.m_tResolution = new Double( m_value );
    else if( m_dim.equals( "S" ) ) this.m_minSpectralResolution.m_sResolution = new Double( m_value );
  }

  /*********************************************************************************************************
   * It returns the extent minimum value of BandReferenceInfo object.
   *
   * @return the extent minimum value, null if not set.
   *********************************************************************************************************/
  public Double getSpectralExtent_Min() 
  {
    // Does not throw once initialize has run, since the extent object always exists. Returns null
    // if no min was read.
    return this.m_spectralExtent.m_min;
  }

  /*********************************************************************************************************
   * It sets the extent minimum value of BandReferenceInfo object.
   *
   * @param m_specturmExtent_Min extent minimum value.
   *********************************************************************************************************/
  protected void setSpectralExtent_Min(Double m_specturmExtent_Min) 
  {
    this.m_spectralExtent.m_min = m_specturmExtent_Min;
  }

  /*********************************************************************************************************
   * It returns the extent maximum value of BandReferenceInfo object.
   *
   * @return the extent maximum value, null if not set.
   *********************************************************************************************************/
  public Double getSpectralExtent_Max() 
  {
    return this.m_spectralExtent.m_max;
  }

  /*********************************************************************************************************
   * It sets the extent maximum value of BandReferenceInfo object.
   *
   * @param m_spectralExtent_Max extent maximum value.
   *********************************************************************************************************/
  protected void setSpectralExtent_Max(Double m_spectralExtent_Max) 
  {
    this.m_spectralExtent.m_max = m_spectralExtent_Max;
  }

  /*********************************************************************************************************
   * It returns the bandReference list of BandReferenceInfo object.
   *
   * @return the bandReference.
   *********************************************************************************************************/
  public Vector getBandReference() 
  {
    // Flattens four values per band, in the order: total segment number, first segment number,
    // extent min, extent max. Two bands give 8 entries, and band i starts at index 4*i. The
    // returned Vector is built here, so adding to or removing from it leaves the band list
    // unchanged.
    Vector refs = new Vector();
    for(int i=0; i<m_bandReference.m_bands.size(); i++) {
      SegmentationDataType sd = (SegmentationDataType)m_bandReference.m_bands.elementAt( i );
      refs.add( sd.getTotalSegNumber() );
      refs.add( sd.getFirstSegNumber() );
      refs.add( sd.getExtent_Min() );
      refs.add( sd.getExtent_Max() );
    }
    return refs;
  }


  /*********************************************************************************************************
   * It initializes metadata of BandReferenceInfo object.
   *********************************************************************************************************/
  protected void initialize()
  {
    // The default flags are cleared too, so a flag set by an earlier empty element does not carry
    // into the next parse.
    this.m_isReferenced = null;
    this.m_isReferencedDefault = false;
    this.m_description = null;
    this.m_radiometricResolutionDescription = null;
    this.m_spectralUnit = null;
    this.m_spectralUnitDefault = false;
    this.m_spectralTolerance = null;
    this.m_spectralResolutionDescription = null;
    // Fresh nested objects replace the old ones, so nothing read before survives a reset.
    this.m_minSpectralResolution = new ResolutionType("minSpectralResolution");
    this.m_spectralExtent = new ExtentType("spectralExtent");
    this.m_bandReference = new BandReferenceType(); 
  }

  /*********************************************************************************************************
   * It validates metadata of BandReferenceInfo object.
   * @throws GeoRasterException
   *********************************************************************************************************/
  boolean validate() throws GeoRasterException 
  {
    // A missing required field throws, while a band that fails its own check makes this return
    // false. The extent check throws on a missing min or max.
    if( m_isReferenced == null )
      throw new GeoRasterException(GeoRasterException.meta_error+"bandReferenceInfo::isReferenced");
    if( m_spectralUnit == null )
      throw new GeoRasterException(GeoRasterException.meta_error+"bandReferenceInfo::spectralUnit");
    if( m_spectralExtent == null )
      throw new GeoRasterException(GeoRasterException.meta_error+"bandReferenceInfo::spectralExtent");
    if( !m_spectralExtent.validate() ) return false;
    if( m_bandReference != null && !m_bandReference.validate() ) return false;
    return true;      
  }  

  /*********************************************************************************************************
   * Gets JSON string of BandReferenceInfo object.
   * @param sb string buffer
   * @throws GeoRasterException
   *********************************************************************************************************/
  protected void getJSONString(StringBuilder sb) throws GeoRasterException 
  {
    // The opening text is appended before the checks. If an exception is thrown, sb already holds
    // partial output and should be discarded.
    sb.append("\"bandReferenceInfo\":{");
    if( m_isReferenced == null )
      throw new GeoRasterException(GeoRasterException.meta_error+"bandReferenceInfo::isReferenced");
    // In JSON both branches write false. The default flag only changes the XML form.
    if( !m_isReferenced && m_isReferencedDefault == true ) // use default value 
      sb.append("\"isReferenced\":false");      
    else
      sb.append("\"isReferenced\":").append(m_isReferenced.booleanValue());
    if( m_description != null )
      sb.append(",\"description\":\"").append(m_description).append("\"");
    if( m_radiometricResolutionDescription != null )
      sb.append(",\"radiometricResolutionDescription\":").append("\"").append(m_radiometricResolutionDescription).append("\"");
    if( m_spectralUnit != null ) {
      // JSON writes MICROMETER whether the unit was given explicitly or defaulted.
      if( m_spectralUnit.equalsIgnoreCase("MICROMETER") && m_spectralUnitDefault == true ) // use default value
        sb.append(",\"spectralUnit\":\"MICROMETER\"");      
      else
        sb.append(",\"spectralUnit\":\"").append(m_spectralUnit).append("\""); 
    } else
      throw new GeoRasterException(GeoRasterException.meta_error+"bandReferenceInfo::spectralUnit");
    if( m_spectralTolerance != null )
      sb.append(",\"spectralTolerance\":").append(m_spectralTolerance.doubleValue());
    if( m_spectralResolutionDescription != null )
      sb.append(",\"spectralResolutionDescription\":").append("\"").append(m_spectralResolutionDescription).append("\"");
    if( m_minSpectralResolution != null )
      m_minSpectralResolution.getJSONString( sb, "minSpectralResolution" ); 
    if( m_spectralExtent == null )
      throw new GeoRasterException(GeoRasterException.meta_error+"bandReferenceInfo::spectralExtent");
    // The comma is written here because ExtentType and BandReferenceType start their output with
    // the quoted name, not with a separator.
    sb.append(",");
    m_spectralExtent.getJSONString( sb, "spectralExtent" );
    if( m_bandReference != null ) {
      sb.append(",");
      m_bandReference.getJSONString( sb, "bandReference" ); 
    }
    sb.append("}");    
  } 

  /*********************************************************************************************************
   * Gets XML string of BandReferenceInfo object.
   * @param tab amount of blanks
   * @param sb string buffer
   * @throws GeoRasterException
   *********************************************************************************************************/
  void getXMLString(String tab, StringBuilder sb) throws GeoRasterException 
  {
    // As with JSON, an exception leaves a partial element in sb.
    sb.append(tab).append("<bandReferenceInfo>\n");
    if( m_isReferenced == null )
      throw new GeoRasterException(GeoRasterException.meta_error+"bandReferenceInfo::isReferenced");
    // An isReferenced read from an empty element is written back empty, so the output has the same
    // form as the input.
    if( !m_isReferenced && m_isReferencedDefault == true ) // use default value
      sb.append(tab).append("  ").append( "<isReferenced></isReferenced>\n" );      
    else
      sb.append(tab).append("  ").append( "<isReferenced>" ).append(m_isReferenced.booleanValue()).append("</isReferenced>\n");
    if( m_description != null )
      sb.append(tab).append("  ").append( "<description>" ).append(m_description).append("</description>\n");
    if( m_radiometricResolutionDescription != null )
      sb.append(tab).append("  ").append( "<radiometricResolutionDescription>" ).append(m_radiometricResolutionDescription).append("</radiometricResolutionDescription>\n");
    if( m_spectralUnit != null ) {      
      // Only a defaulted MICROMETER is written empty. An explicit MICROMETER text is written back
      // as text.
      if( m_spectralUnit.equalsIgnoreCase("MICROMETER") && m_spectralUnitDefault == true ) // use default value
        sb.append(tab).append("  ").append( "<spectralUnit></spectralUnit>\n" );      
      else
        sb.append(tab).append("  ").append( "<spectralUnit>" ).append(m_spectralUnit).append("</spectralUnit>\n");      
    } else
      throw new GeoRasterException(GeoRasterException.meta_error+"bandReferenceInfo::spectralUnit");
    if( m_spectralTolerance != null )
      sb.append(tab).append("  ").append( "<spectralTolerance>" ).append(m_spectralTolerance.doubleValue()).append("</spectralTolerance>\n");
    if( m_spectralResolutionDescription != null )
      sb.append(tab).append("  ").append( "<spectralResolutionDescription>" ).append(m_spectralResolutionDescription).append("</spectralResolutionDescription>\n");
    if( m_minSpectralResolution != null )
      m_minSpectralResolution.getXMLString( tab+"  ", sb ); 
    if( m_spectralExtent == null )
      throw new GeoRasterException(GeoRasterException.meta_error+"bandReferenceInfo::spectralExtent");
    m_spectralExtent.getXMLString( tab+"  ", sb );
    if( m_bandReference != null )
      m_bandReference.getXMLString( tab+"  ", sb ); 
    sb.append(tab).append("</bandReferenceInfo>\n");
  }

  /*********************************************************************************************************
   * Populates client metadata with DB metadata.
   * @param node Element DOM node
   *********************************************************************************************************/
  protected void populateMetadata( Node node )
  {
    // Resets first so that any element missing from this node falls back to null or fresh objects
    // instead of keeping earlier values. A null node leaves this reset state, and validate rejects
    // it because isReferenced and spectralUnit are null.
    initialize();
    if (node == null) return;

    // The node must be an Element. The cast is outside the try, so any other node type throws
    // ClassCastException to the caller.
    Element eSpectral = (Element) node;
    NodeList nList = eSpectral.getChildNodes();
    for (int i = 0; i < nList.getLength(); i++) {
      if(!(nList.item(i) instanceof Element)) continue;
      Element eItem = (Element) nList.item(i);
      String name = eItem.getNodeName();
      Node firstChild = eItem.getFirstChild();
      // Only the first child's text is read, and an empty element gives null. new Double(null)
      // throws, so an empty or non-numeric spectralTolerance leaves that field null.
      String value = (firstChild == null) ? null : firstChild.getNodeValue();
      try {
        // The inner if/else on value must keep its own else. The else that follows then binds to
        // this outer if; without the inner else, the description test would attach to the
        // empty-value check. spectralUnit below has the same shape. new Boolean gives true only
        // for "true" in any case, and any other text gives false.
        if (name.equalsIgnoreCase("isReferenced"))
        if( value == null ) {
          // An empty isReferenced element reads as false and is flagged, so XML output writes it
          // back as an empty element rather than "false".
          this.m_isReferenced = new Boolean(false);
          m_isReferencedDefault = true;
        } else
          this.m_isReferenced = new Boolean( value );
        else if (name.equalsIgnoreCase("description"))
          this.m_description = value;
        else if (name.equalsIgnoreCase("radiometricResolutionDescription"))
          this.m_radiometricResolutionDescription = value;
        else if (name.equalsIgnoreCase("spectralUnit") )
        if( value == null ) {
          // An empty spectralUnit element reads as MICROMETER and is flagged, so XML output writes
          // it back as an empty element.
          m_spectralUnit = "MICROMETER";                // use default value
          m_spectralUnitDefault = true;
        } else
          this.m_spectralUnit  = value;
        else if (name.equalsIgnoreCase("spectralTolerance"))
          this.m_spectralTolerance = new Double( value );
        else if (name.equalsIgnoreCase("spectralResolutionDescription"))
          this.m_spectralResolutionDescription = value;
        else if (name.equalsIgnoreCase("minSpectralResolution"))
          this.m_minSpectralResolution.populateMetadata( eItem ); 
        else if (name.equalsIgnoreCase("spectralExtent"))
          this.m_spectralExtent.populateMetadata( eItem );
        else if (name.equalsIgnoreCase("bandReference"))
          this.m_bandReference.populateMetadata( eItem );
      } catch (Exception e) {
        // A bad child is skipped without failing the whole parse, and later children are still
        // read.
        if (JGeoRaster.m_debug)
          e.printStackTrace();
      }
    }
  }
}
