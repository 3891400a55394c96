/*
 * Holds a GeoRaster's metadata as a set of section objects parsed from an XML document, and turns
 * them back into XML, JSON or a label/value table. The constructor and setXMLString parse the XML
 * through populateMetadata, which gives the required object, raster and layer sections fresh
 * objects and then builds one section object per recognized top-level element; source entries are
 * kept as plain strings. init fills the object and raster sections from a whitespace-separated
 * rasterSpec string and applies defaults for keys left out. storeToDB and storeToDBJS serialize
 * the sections with getXMLString and write them back to the row of the owning JGeoRaster,
 * returning the updated database object.
 */
package oracle.spatial.georaster;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;
import oracle.sql.STRUCT;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * This class contains methods used to manipulate GeoRasters metadata in the
 * database.<BR>
 */
public class JGeoRasterMeta
{
  //#region fields
  /** Include <tt>objectInfo</tt> in metadata */
  public static final short OBJECT_INFO = 0x1;
  /** Include <tt>rasterInfo</tt> in metadata */
  public static final short RASTER_INFO = 0x2;
  /** Include <tt>spatialReferenceInfo</tt> in metadata */
  public static final short SPATIALREFERENCE_INFO = 0x4;
  /** Include <tt>temporalReferenceInfo</tt> in metadata */
  public static final short TEMPORALREFERENCE_INFO = 0x8;
  /** Include <tt>bandReferenceInfo</tt> in metadata */
  public static final short BANDREFERENCE_INFO = 0x10;
  /** Include <tt>layerInfo</tt> in metadata */
  public static final short LAYER_INFO = 0x20;
  /** Include <tt>sourceInfo</tt> in metadata */
  public static final short SOURCE_INFO = 0x40;

  /**
   * Message used when the metadata string passed in is null; Exception2 is the generic message for
   * any failure while parsing the XML or building the sections.
   */
  private static final String Exception1 = "Invalid GeoRaster metadata.";
  private static final String Exception2="Can not initialize GeoRaster metadata.";
  /** Indentation string */
  protected static final String INDENT = "  "; //$NON-NLS-1$


  /**
   * Section objects built by populateMetadata or the init methods; objectInfo, rasterInfo and
   * layerInfo are required by validate and getXMLString, while the spatial, temporal and band
   * reference sections may stay null and are then left out of the output.
   */
  private ObjectInfo m_objectInfo;
  private RasterInfo m_rasterInfo;
  private SpatialReferenceInfo m_spatialReferenceInfo;
  private TemporalReferenceInfo m_temporalReferenceInfo;
  private BandReferenceInfo m_bandReferenceInfo;
  private LayerInfo m_layerInfo;
  /**
   * One string per sourceInfo element, in document order; created empty by initialize and written
   * out as repeated sourceInfo elements in XML or as a JSON array.
   */
  private List<String> m_sourceInfo;

  /**
   * Owning raster whose connection, schema, table, column, raster ID and data table name updateDB
   * uses to find the row to update.
   */
  protected JGeoRaster m_jGeoRaster;
  // #endregion

  // #region Constructors
  protected JGeoRasterMeta( String metadata,JGeoRaster jGeoRaster ) throws GeoRasterException
  {
    // A null string is rejected before parsing, so a constructed object has always gone through
    // populateMetadata and holds at least the sections that initialize creates.
    if ( metadata==null )
      throw new GeoRasterException(Exception1);

    // Parsing runs before the raster is stored, so m_jGeoRaster is still null while the section
    // objects are being built from the XML.
    populateMetadata(metadata);
    m_jGeoRaster=jGeoRaster;
  }
  //#endregion

  //#region public methods
  /**
   * Gets <tt>objectInfo</tt> from metadata.
   * <P>
   * JGeoRasterMeta.OBJECT_INFO
   * 
   * @return <tt>ObjectInfo</tt> object
   */
  public ObjectInfo getObjectInfo()
  {
    return (m_objectInfo);
  }

  /**
   * Creates <tt>objectInfo</tt> if doen not exist already.
   *
   * @return <tt>ObjectInfo</tt> object
   */
  public ObjectInfo initObjectInfo()
  {
    // Creates the section only when absent, linked back to this object; repeated calls return the
    // same instance, and a section already parsed from XML is kept rather than replaced.
    if ( m_objectInfo ==null )
      m_objectInfo = new ObjectInfo(this);
    return (m_objectInfo);
  }

  /**
   * Gets <tt>rasterInfo</tt> from metadata.
   * <P>
   * JGeoRasterMeta.RASTER_INFO
   * 
   * @return <tt>RasterInfo</tt> object
   */
  public RasterInfo getRasterInfo()
  {
    return (m_rasterInfo);
  }

  /**
   * Creates <tt>rasterInfo</tt> if doen not exist already.
   * 
   * @return <tt>RasterInfo</tt> object
   */
  public RasterInfo initRasterInfo()
  {
    if ( m_rasterInfo ==null )
      m_rasterInfo = new RasterInfo(this);
    return (m_rasterInfo);
  }

  /**
   * Gets <tt>spatialReferenceInfo</tt> from metadata.
   * <P>
   * JGeoRasterMeta.SPATIALREFERENCE_INFO
   * 
   * @return <tt>SpatialReferenceInfo</tt> object
   */
  public SpatialReferenceInfo getSpatialReferenceInfo()
  {
    return (m_spatialReferenceInfo);
  }

  /**
   * Creates <tt>SpatialReferenceInfo</tt> if doen not exist already.
   * 
   * @return <tt>SpatialReferenceInfo</tt> object
   */
  public SpatialReferenceInfo initSpatialReferenceInfo()
  {
    if ( m_spatialReferenceInfo ==null )
      m_spatialReferenceInfo = new SpatialReferenceInfo(this);
    return (m_spatialReferenceInfo);
  }

  /**
   * Gets <tt>temporalReferenceInfo</tt> from metadata.
   * <P>
   * JGeoRasterMeta.TEMPORALREFERENCE_INFO
   *
   * @return <tt>TemporalReferenceInfo</tt> object
   */
  public TemporalReferenceInfo getTemporalReferenceInfo()
  {
    return (m_temporalReferenceInfo);
  }

  /**
   * Creates <tt>TemporalReferenceInfo</tt> if doen not exist already.
   *
   * @return <tt>TemporalReferenceInfo</tt> object
   */
  public TemporalReferenceInfo initTemporalReferenceInfo()
  {
    if ( m_temporalReferenceInfo ==null )
      m_temporalReferenceInfo = new TemporalReferenceInfo(this);
    return (m_temporalReferenceInfo);
  }

  /**
   * Gets <tt>bandReferenceInfo</tt> from metadata.
   * <P>
   * JGeoRasterMeta.BANDREFERENCE_INFO
   *
   * @return <tt>BandReferenceInfo</tt> object
   */
  public BandReferenceInfo getBandReferenceInfo()
  {
    return (m_bandReferenceInfo);
  }

  /**
   * Creates <tt>BandReferenceInfo</tt> if doen not exist already.
   *
   * @return <tt>BandReferenceInfo</tt> object
   */
  public BandReferenceInfo initBandReferenceInfo()
  {
    if ( m_bandReferenceInfo ==null )
      m_bandReferenceInfo = new BandReferenceInfo(this);
    return (m_bandReferenceInfo);
  }
  /**
   * Gets <tt>layerInfo</tt> from metadata.
   * <P>
   * JGeoRasterMeta.LAYER_INFO
   *
   * @return <tt>LayerInfo</tt> object
   */
  public LayerInfo getLayerInfo()
  {
    return (m_layerInfo);
  }

  /**
   * Creates <tt>LayerInfo</tt> if doen not exist already.
   *
   * @return <tt>LayerInfo</tt> object
   */
  public LayerInfo initLayerInfo()
  {
    if ( m_layerInfo ==null )
      m_layerInfo = new LayerInfo(this);
    return (m_layerInfo);
  }
  /**
   * Gets <tt>sourceInfo</tt> from metadata.
   * <P>
   * JGeoRasterMeta.SOURCE_INFO
   *
   * @return <tt>String[] </tt> object
   */
  public String[] getSourceInfo()
  {
    // Returns a new array on each call, so changing it does not alter the stored list; the list is
    // created by initialize or by setSourceInfo with a non-null array.
    return (m_sourceInfo.toArray(new String[m_sourceInfo.size()]));
  }

  /**
   * Stores <tt>sourceInfo</tt> in metadata.
   * <P>
   * JGeoRasterMeta.SOURCE_INFO
   *
   * @param values - an array of values to be stored
   */
  public void setSourceInfo(String[] values)
  {
    // A null array empties the current list; otherwise the list is replaced by a new ArrayList
    // holding the given strings, so an array of a and b yields two sourceInfo entries in that
    // order.
    if ( values==null )
      m_sourceInfo.clear();
    else
      m_sourceInfo = new ArrayList<String>(Arrays.asList(values));
  }

  /**
   * Check if a particular layer has a bitmap mask
   *
   * @param layerNumber - layer number, the object layer has layerNumber zero ,
   * sub layers have non zero layer numbers
   * @return <tt>bitmask</tt>
   */
  @SuppressWarnings("nls")
  public boolean hasBitmapMask(int layerNumber){
    try{
      // Layer 0 is the object layer; its flag is a nullable Boolean, so null reads as false. Any
      // exception during the lookup, such as a missing layerInfo or object layer, is swallowed and
      // the method returns false.
      if(layerNumber==0)
        return getLayerInfo().getObjectLayer().hasBitmapMask() == null ? false
          : getLayerInfo().getObjectLayer().hasBitmapMask();

      // Other layer numbers are searched among the sub-layers; any entry with the matching layer
      // number and a true flag yields true, while an entry with a null or false flag lets the
      // search go on.
      Vector<SubLayerInfo> subLayers = getLayerInfo().getSubLayers();

      for(int i=0;i<subLayers.size();i++){
        SubLayerInfo subLayerInfo=subLayers.elementAt(i);
        if(subLayerInfo.getLayerNumber().intValue() == layerNumber
            && subLayerInfo.hasBitmapMask() != null && subLayerInfo.hasBitmapMask()){
          return true;
        }
      }

    }catch(Exception e){
    }

    // Reached when no sub-layer matched with its flag set, or when the lookup threw.
    return false;
  }

  /**
   * Checks if <tt>JGeoRasterMeta</tt> contains non-null <tt>objectInfo</tt>,
   * <tt>rasterInfo</tt>, and <tt>layerInfo</tt> objects. If a parameter
   * contains an invalid value, an <tt>Exception</tt> is thrown.
   * 
   * @throws Exception
   * @return "true" if all is ok
   */
  @SuppressWarnings("nls")
  public boolean validate() throws Exception
  {
    // Sections are checked in a fixed order, so the first missing or invalid one decides the
    // exception: objectInfo, rasterInfo, then the optional reference sections only when present,
    // then layerInfo. Each section's own validate may also throw for bad values.
    if ( m_objectInfo ==null )
      throw new GeoRasterException("Invalid metadata::objectInfo");
    m_objectInfo.validate();

    if ( m_rasterInfo ==null )
      throw new GeoRasterException("Invalid metadata::rasterInfo");
    m_rasterInfo.validate();

    if ( m_spatialReferenceInfo !=null )
      m_spatialReferenceInfo.validate();

    if ( m_temporalReferenceInfo !=null )
      m_temporalReferenceInfo.validate();

    if ( m_bandReferenceInfo !=null )
      m_bandReferenceInfo.validate();

    if ( m_layerInfo ==null )
      throw new GeoRasterException("Invalid metadata::layerInfo");
    m_layerInfo.validate();

    return true;
  }

  /**
   * Gets GeoRaster metadata as JSON format string.
   * 
   * @param infoFlag -
   *          optionally include object, raster, spatial, temporal, band
   *          reference, layer and source information in the JSON string
   * @throws GeoRasterException
   */
  @SuppressWarnings("nls")
  public String getJSONString( int infoFlag ) throws GeoRasterException
  {
    // Builds one JSON object whose members are appended by the selected sections in a fixed order;
    // e.g. infoFlag 0x41 (OBJECT_INFO | SOURCE_INFO) yields the object section plus the source
    // array when the source list is non-empty.
    StringBuilder resBuff = new StringBuilder();

    resBuff.append("{");
    // output objectInfo
    boolean first= true;

    // The first flag records whether a member has been written yet, so a comma goes before every
    // member except the first. Each flag constant is a single positive bit, so a nonzero AND means
    // the section was requested.
    if ( (infoFlag & OBJECT_INFO) > 0 )
    {
      // A requested required section that is null throws, while requested optional sections
      // (spatial, temporal, band reference and source) that are absent are skipped without error.
      if ( m_objectInfo ==null )
        throw new GeoRasterException("Invalid metadata::objectInfo");
      m_objectInfo.getJSONString((resBuff));
      first= false;
    }
    // output rasterInfo
    if ( (infoFlag & RASTER_INFO) > 0 )
    {
      if ( m_rasterInfo ==null )
        throw new GeoRasterException("Invalid metadata::rasterInfo");
      if( !first ) resBuff.append(",");
      else first=false;
      m_rasterInfo.getJSONString(resBuff);
    }
    // output spatialReferenceInfo
    if ( (infoFlag & SPATIALREFERENCE_INFO) > 0 )
    {
      if ( m_spatialReferenceInfo !=null )
      {
        if( !first ) resBuff.append(",");
        else first=false;
        m_spatialReferenceInfo.getJSONString(resBuff);
      }
    }
    // output temporalReferenceInfo
    if ( (infoFlag & TEMPORALREFERENCE_INFO) > 0 )
    {
      if ( m_temporalReferenceInfo !=null )
      {
        if( !first ) resBuff.append(",");
        else first=false;
        m_temporalReferenceInfo.getJSONString(resBuff);
      }
    }
    // output bandReferenceInfo
    if ( (infoFlag & BANDREFERENCE_INFO) > 0 )
    {
      if ( m_bandReferenceInfo !=null )
      {
        if( !first ) resBuff.append(",");
        else first=false;
        m_bandReferenceInfo.getJSONString(resBuff);
      }
    }
    // output layerInfo
    if ( (infoFlag & LAYER_INFO) > 0 )
    {
      if ( m_layerInfo ==null )
        throw new GeoRasterException("Invalid metadata::layerInfo");
      if( !first ) resBuff.append(",");
      else first=false;
      m_layerInfo.getJSONString(resBuff);
    }

    // Source strings are escaped with escapeJSON and written as a JSON array, each entry followed
    // by a comma; entries a and b give the member sourceInfo with the array of both strings.
    if ( (infoFlag & SOURCE_INFO) > 0 )
    {
      if ( m_sourceInfo !=null && m_sourceInfo.size()>0 )
      {
        if( !first ) resBuff.append(",");
        else first=false;

       resBuff.append("\"sourceInfo\"");
       resBuff.append(":");
       resBuff.append("[");
       for (int i = 0; i < m_sourceInfo.size(); i++)
       {
          resBuff.append("\"");
          resBuff.append(escapeJSON(m_sourceInfo.get(i)));
          resBuff.append("\",");
       }
       // Removes the comma left after the last entry, so the array closes without a trailing
       // separator before the closing bracket is added.
       if( m_sourceInfo.size() > 0 )
         resBuff.deleteCharAt(resBuff.length()-1);

       resBuff.append("]");
      }
    }

    // Closes the object; with infoFlag 0, or only absent optional sections requested, the result
    // is an empty JSON object.
    resBuff.append("}");
    return resBuff.toString();
  }
  /**
   * Gets GeoRaster metadata as XML string.
   * 
   * @throws GeoRasterException
   */
  @SuppressWarnings("nls")
  public String getXMLString() throws GeoRasterException
  {
    // Unlike getJSONString there is no flag: every present section is written, and the required
    // ones throw when null, in the order object, raster, spatial, temporal, band reference, layer,
    // source. 5000 is only the builder's starting capacity.
    StringBuilder resBuff = new StringBuilder(5000);
    // The root element declares the GeoRaster namespace as its default, so the section elements
    // written below inherit it.
    resBuff.append("<georasterMetadata xmlns=\"http://xmlns.oracle.com/spatial/georaster\">\n");

    // output objectInfo
    if ( m_objectInfo ==null )
      throw new GeoRasterException("Invalid metadata::objectInfo");
    // Each section appends its own element indented by INDENT, one level under the root element.
    m_objectInfo.getXMLString(INDENT,resBuff);

    // output rasterInfo
    if ( m_rasterInfo ==null )
      throw new GeoRasterException("Invalid metadata::rasterInfo");
    m_rasterInfo.getXMLString(INDENT,resBuff);

    // output spatialReferenceInfo
    if ( m_spatialReferenceInfo !=null )
      m_spatialReferenceInfo.getXMLString(INDENT,resBuff);

    // output temporalReferenceInfo
    if ( m_temporalReferenceInfo !=null )
      m_temporalReferenceInfo.getXMLString(INDENT,resBuff);

    // output bandReferenceInfo
    if ( m_bandReferenceInfo !=null )
      m_bandReferenceInfo.getXMLString(INDENT,resBuff);

    // output layerInfo
    if ( m_layerInfo ==null )
      throw new GeoRasterException("Invalid metadata::layerInfo");
    m_layerInfo.getXMLString(INDENT,resBuff);

    // output sourceInfo
    if ( m_sourceInfo !=null && m_sourceInfo.size()>0 )
    {
      // Each source string becomes its own sourceInfo element, escaped by escapeXML, matching how
      // populateMetadata collects them one per element.
      for (int i = 0; i < m_sourceInfo.size(); i++)
        resBuff.append(INDENT).append("<sourceInfo>").append(escapeXML(m_sourceInfo.get(i))).append("</sourceInfo>\n");
    }

    resBuff.append("</georasterMetadata>\n");
    return resBuff.toString();
  }

  /**
   * Escapes a string for use inside a JSON string literal: a double quote or backslash gets a
   * preceding backslash, and each character below 0x20 becomes a backslash, the letter u and four
   * lower-case hex digits, so a tab (0x09) becomes u0009 after the backslash. Other characters
   * pass through unchanged and null yields null.
   */
  static String escapeJSON(String s)
  {
    if ( s==null )
      return null;
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if ( c=='"' || c=='\\' )
        sb.append('\\').append(c);
      else if ( c < 0x20 )
        sb.append(String.format("\\u%04x", (int) c));
      else
        sb.append(c);
    }
    return sb.toString();
  }

  /**
   * Replaces ampersand, less-than and greater-than with entity references for element text; the
   * ampersand is replaced first so the ampersands of the later entities are not escaped again,
   * e.g. a<b&c becomes a&lt;b&amp;c. Null yields null.
   */
  static String escapeXML(String s)
  {
    if ( s==null )
      return null;
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /**
   * Fills the object and raster sections from rasterSpec, a whitespace-separated list of KEY=VALUE
   * tokens such as DIMSIZE=(512,512,3) CELLDEPTH=8BIT_U BLOCKING=TRUE. The spec is upper-cased
   * first, so keys and values are case-insensitive. Needs getObjectInfo and getRasterInfo to
   * return non-null, as they do after initialize or a parse; DIMSIZE is mandatory and omitted keys
   * get the defaults set after the loop.
   */
  public void init( int rasterType,String rasterSpec ) throws GeoRasterException
  {
    String rSpec = rasterSpec.toUpperCase();

    // The thousands digit of rasterType marks a 3D type: 21001 gives 21001/1000 = 21 and 21 % 10 =
    // 1, so 3D; 20001 gives 20 % 10 = 0, so 2D. 3D types must give all three values in DIMSIZE and
    // BLOCKSIZE or parsing throws.
    boolean is3DType=((rasterType/1000) % 10)==1 ;

    // rasterType
    getObjectInfo().setRasterType(new Integer(rasterType));

    // objectInfo
    getObjectInfo().setBlank(false);

    if(rSpec == null)
      return;

    // bitmesg - used to hold present bit messages.
    int bitmesg = 0;

    // Bit positions recorded in bitmesg for each key seen, so the checks after the loop can tell
    // which keys were given and apply defaults to the rest; e.g. DIMSIZE and CELLDEPTH set bits 0
    // and 2, giving bitmesg 5.
    final int DIMSIZE=0,
    ULTCOORD=1,
    CELLDEPTH=2,
    INTERLEAVING=3,
    BLOCKING=4,
    BLOCKSIZE=5,
    RLEVEL=6,
    RESAMPLING=7,
    COMPRESSION=8,
    QUALITY=9;

    // StringTokenizer splits on whitespace only, so each KEY=VALUE must be written without inner
    // spaces: DIMSIZE = (512,512) becomes three tokens, and the lone DIMSIZE token fails to parse
    // and throws.
    StringTokenizer st=new StringTokenizer(rSpec);
    while(st.hasMoreTokens()) {
        // Keys are matched by prefix and the value is the rest of the token after the key; the
        // tests run in this order, so a token is handled by the first key it starts with and
        // tokens matching no key are ignored.
        String prop=st.nextToken().trim().toUpperCase();
        String msg = "";
        if(prop.startsWith("DIMSIZE")){
            bitmesg = bitmesg | (1<<DIMSIZE);
            try{
                // After the 7-character key is removed, the text between the first opening and the
                // first closing parenthesis is the value list; e.g. DIMSIZE=(512,1024,3) yields
                // 512,1024,3.
                prop=prop.substring(7).trim();
                if( !prop.equals("=") )
                  msg = prop.substring(prop.indexOf("(")+1,prop.indexOf(")")).trim();
                else
                  break;
                // Row is the number before the first comma; the remainder holds column and, when
                // present, band. For 2D types DIMSIZE=(512,1024) gives column 1024 and band 1, and
                // DIMSIZE=(512,1024,3) gives band 3. A missing comma or a non-number throws and is
                // reported as a dimeSize error.
                long row = Long.parseLong(msg.substring(0,msg.indexOf(",")));
                msg = msg.substring(msg.indexOf(",")+1).trim();
                long column = 1, band = 1;
                if (is3DType) {
                    column=Long.parseLong(msg.substring(0,msg.indexOf(",")));
                    band=Long.parseLong(msg.substring(msg.indexOf(",")+1));
                } else if(msg.indexOf(",")>-1) {
                    column=Long.parseLong(msg.substring(0,msg.indexOf(",")));
                    band=Long.parseLong(msg.substring(msg.indexOf(",")+1));
                }else{ // 2D type, 1 band
                    column=Long.parseLong(msg.trim());
                }
                // All three dimension sizes are stored, with band 1 when the spec gave only rows
                // and columns.
                getRasterInfo().setDimensionSize(0,new Long(row));
                getRasterInfo().setDimensionSize(1,new Long(column));
                getRasterInfo().setDimensionSize(2,new Long(band));
            }catch (Exception e){
              throw new GeoRasterException("Invalid rasterSpec for dimeSize.");
            }
        }else if (prop.startsWith("ULTCOORD")){
            bitmesg = bitmesg | (1<<ULTCOORD);
            try{
                prop = prop.substring(8).trim();
                if( !prop.equals("=") )
                  msg = prop.substring(prop.indexOf("(")+1,prop.indexOf(")")).trim();
                else
                  break;
                // Row and column are parsed as in DIMSIZE; only 3D types read the third value as
                // the band coordinate, and otherwise band stays 0.
                long row=Long.parseLong(msg.substring(0,msg.indexOf(",")));
                msg = msg.substring(msg.indexOf(",")+1).trim();
                long column=0;
                long band=0;
                if (is3DType) {
                    column=Long.parseLong(msg.substring(0,msg.indexOf(",")));
                    band=Long.parseLong(msg.substring(msg.indexOf(",")+1).trim());
                }
                else if (msg.indexOf(",")>-1) {
                   column = Long.parseLong(msg.substring(0,msg.indexOf(",")));
                }else{
                    column=Long.parseLong(msg.trim());
                }

                getRasterInfo().setULTCoordinate(0,new Long(row));
                getRasterInfo().setULTCoordinate(1,new Long(column));
                if (is3DType || band!=0) {
                    getRasterInfo().setULTCoordinate(2,new Long(band));
                }
            }catch (Exception e){
              throw new GeoRasterException("Invalid rasterSpec for ultCoord.");
            }
        }else if (prop.startsWith("CELLDEPTH")){
            bitmesg = bitmesg | (1<<CELLDEPTH);
            try {
                prop = prop.substring(9).trim();
                // CELLDEPTH and the keys after it take the text after the first equals sign as a
                // plain value; a value outside the accepted list throws inside the try and is
                // rethrown with the key's own message.
                if (!prop.equals("=")) {
                    msg = prop.substring(prop.indexOf("=") + 1).trim();
                } else {
                    break;
                }
                // Only these eleven depth names are accepted and stored as written, already
                // upper-case; e.g. CELLDEPTH=16BIT_S is kept while CELLDEPTH=12BIT throws.
                if (msg.equalsIgnoreCase("1BIT") || msg.equalsIgnoreCase("2BIT") ||
                    msg.equalsIgnoreCase("4BIT") || msg.equalsIgnoreCase("8BIT_U") ||
                    msg.equalsIgnoreCase("8BIT_S") || msg.equalsIgnoreCase("16BIT_U") ||
                    msg.equalsIgnoreCase("16BIT_S") || msg.equalsIgnoreCase("32BIT_U") ||
                    msg.equalsIgnoreCase("32BIT_S") || msg.equalsIgnoreCase("32BIT_REAL") ||
                    msg.equalsIgnoreCase("64BIT_REAL")){
                    getRasterInfo().setCellDepth(msg);
                }else{
                    throw new GeoRasterException("Invalid rasterSpec for cellDepth.");
                }
            } catch (Exception e) {
              throw new GeoRasterException("Invalid rasterSpec for cellDepth.");
            }
        }else if (prop.startsWith("INTERLEAVING")){
                bitmesg = bitmesg | (1<<INTERLEAVING) ;
                try {
                    prop = prop.substring(12).trim();
                    if( !prop.equals("=") )
                      msg = prop.substring(prop.indexOf("=")+1).trim();
                    else
                      break;
                    // Only BSQ, BIL and BIP are accepted; the stored value is the literal constant
                    // rather than the spec text.
                    if(msg.equalsIgnoreCase("BSQ")){
                        getRasterInfo().setInterleaving("BSQ");
                    }else if(msg.equalsIgnoreCase("BIL")){
                        getRasterInfo().setInterleaving("BIL");
                    }else if(msg.equalsIgnoreCase("BIP")){
                        getRasterInfo().setInterleaving("BIP");
                    }else {
                        throw new GeoRasterException("Invalid rasterSpec for interleaving.");
                    }
                }catch (Exception e){
              throw new GeoRasterException("Invalid rasterSpec for interleaving.");
            }
        }else if (prop.startsWith("BLOCKING")){
                bitmesg = bitmesg | (1<<BLOCKING) ;
                try {
                    prop=prop.substring(8).trim();
                    if( !prop.equals("=") )
                      msg = prop.substring(prop.indexOf("=")+1).trim();
                    else
                      break;
                    // BLOCKING=TRUE only marks the raster as regularly blocked; block sizes come
                    // from BLOCKSIZE or, failing that, from the 256-cell default applied after the
                    // loop.
                    if(msg.equalsIgnoreCase("true")){
                        getRasterInfo().setBlockingType("REGULAR");
                    }else if(msg.equalsIgnoreCase("false")){
                        // BLOCKING=FALSE makes one block per dimension spanning the full size, so
                        // a 1000x600x3 raster gets block sizes 1000, 600 and 3 with one block
                        // each. It reads the sizes stored so far, so DIMSIZE should appear earlier
                        // in the spec for these to match it.
                        getRasterInfo().setBlockingType("NONE");
                        getRasterInfo().setBlocksSize(0,getRasterInfo().getDimensionSize(0));
                        getRasterInfo().setTotalBlockNumber(0,new Long(1));
                        getRasterInfo().setBlocksSize(1,getRasterInfo().getDimensionSize(1));
                        getRasterInfo().setTotalBlockNumber(1,new Long(1));
                        getRasterInfo().setBlocksSize(2,getRasterInfo().getDimensionSize(2));
                        getRasterInfo().setTotalBlockNumber(2,new Long(1));

                   } else {
                        throw new GeoRasterException("Invalid rasterSpec for blocking.");
                    }
                }catch (Exception e){
              throw new GeoRasterException("Invalid rasterSpec for blocking.");
            }
        }else if (prop.startsWith("BLOCKSIZE")){
                bitmesg = bitmesg | (1<<BLOCKSIZE) ;
                try {
                    prop=prop.substring(9).trim();
                    if( !prop.equals("=") )
                      msg = prop.substring(prop.indexOf("(")+1,prop.indexOf(")")).trim();
                    else
                      break;
                    // Block sizes are parsed like DIMSIZE: row, then column and an optional band
                    // for 2D types, all three for 3D types; the band block size stays 0 when not
                    // given.
                    long rowSize = Long.parseLong(msg.substring(0,msg.indexOf(",")));
                    msg = msg.substring(msg.indexOf(",")+1).trim();
                    long columnSize = 0,bandSize = 0;
                    if (is3DType) {
                        columnSize = Long.parseLong(msg.substring(0,msg.indexOf(",")));
                        bandSize = Long.parseLong(msg.substring(msg.indexOf(",")+1));
                    }else if (msg.indexOf(",")>-1) {
                        columnSize = Long.parseLong(msg.substring(0,msg.indexOf(",")));
                        bandSize = Long.parseLong(msg.substring(msg.indexOf(",")+1));
                    }else{ // columnSize only
                        columnSize = Long.parseLong(msg.trim());
                    }
            // Like BLOCKING=FALSE, this reads the dimension sizes already stored, so it depends on
            // DIMSIZE having been parsed earlier in the spec.
            long dim = getRasterInfo().getDimensionSize(0);
                    // The block count is the dimension size divided by the block size, rounded up:
                    // 1000 rows with row blocks of 256 give ceil(3.906) = 4 blocks. A block size
                    // of 0 means one block covering the whole dimension.
                    if (rowSize!=0){
                      getRasterInfo().setBlocksSize(0,new Long(rowSize));
                        long tot = (long) Math.ceil(((double) dim) / rowSize);
                      getRasterInfo().setTotalBlockNumber(0,new Long(tot));
                    }else {
                      getRasterInfo().setBlocksSize(0,new Long(dim));
                        getRasterInfo().setTotalBlockNumber(0,new Long(1));
                    }
                    dim = getRasterInfo().getDimensionSize(1);
                    if (columnSize!=0){
                      getRasterInfo().setBlocksSize(1,new Long(columnSize));
                        long tot = (long) Math.ceil(((double) dim) / columnSize);
                      getRasterInfo().setTotalBlockNumber(1,new Long(tot));
                    }else {
                      getRasterInfo().setBlocksSize(1,new Long(dim));
                        getRasterInfo().setTotalBlockNumber(1,new Long(1));
                    }

                    dim = getRasterInfo().getDimensionSize(2);

                    // A band block size of 0 leaves band blocking untouched. Otherwise the size is
                    // stored only when it differs from the band count and the count only when it
                    // is not 1; e.g. 3 bands with band block 1 store size 1 and 3 blocks, while
                    // band block 3 stores neither.
                    if (bandSize!=0){
                        if (bandSize != dim) {
                          getRasterInfo().setBlocksSize(2,new Long(bandSize));
                        }
                        long tot = (long) Math.ceil(((double) dim) / bandSize);
                        if (tot != 1) {
                          getRasterInfo().setTotalBlockNumber(2,new Long(tot));
                        }
                    }
                }catch (Exception e){
              throw new GeoRasterException("Invalid rasterSpec for blocksize.");
            }
        }
        else if (prop.startsWith("RLEVEL")){
                bitmesg = bitmesg | (1<<RLEVEL);
                try {
                    prop = prop.substring(6).trim();
                    if( !prop.equals("=") )
                      msg = prop.substring(prop.indexOf("=")+1).trim();
                    else
                      break;
                    // RLEVEL gives the maximum pyramid level; 0 leaves the level unset, yet any
                    // RLEVEL still sets resampling to NN, which a later RESAMPLING token can
                    // override.
                    long maxLevel = Long.parseLong(msg);
                    if (!(maxLevel==0)) {
                      getRasterInfo().setPyramidMaxLevel(new Long(maxLevel));
                    }
                    // resampling defaults to NN
                    getRasterInfo().setPyramidResampling("NN");
                }catch (Exception e){
              throw new GeoRasterException("Invalid rasterSpec for rlevel.");
            }
        } else if (prop.startsWith("RESAMPLING")){
                // RESAMPLING records no bit in bitmesg, so it gets no default; the resampling it
                // sets is cleared after the loop when the pyramid type is NONE, as it is whenever
                // RLEVEL is absent.
                boolean resampling = true;
                try {
                    prop = prop.substring(10).trim();
                    if( !prop.equals("=") )
                      msg = prop.substring(prop.indexOf("=")+1).trim();
                    else
                      break;
                    // Only NN, CUBIC, BILINEAR, AVERAGE4 and AVERAGE16 are accepted.
                    if(msg.equalsIgnoreCase("NN")){
                        getRasterInfo().setPyramidResampling("NN");
                    }else if(msg.equalsIgnoreCase("CUBIC")){
                        getRasterInfo().setPyramidResampling("CUBIC");
                    }else if(msg.equalsIgnoreCase("BILINEAR")){
                        getRasterInfo().setPyramidResampling("BILINEAR");
                    }else if(msg.equalsIgnoreCase("AVERAGE4")){
                        getRasterInfo().setPyramidResampling("AVERAGE4");
                    }else if(msg.equalsIgnoreCase("AVERAGE16")){
                        getRasterInfo().setPyramidResampling("AVERAGE16");
                    }else{
                        throw new GeoRasterException("Invalid rasterSpec for resampling.");
                   }
                }catch (Exception e){
              throw new GeoRasterException("Invalid rasterSpec for resampling.");
            }
        }else if(prop.startsWith("COMPRESSION")){
                bitmesg = bitmesg | (1<<COMPRESSION);
                try {
                    prop=prop.substring(11).trim();
                    if( !prop.equals("=") )
                      msg = prop.substring(prop.indexOf("=")+1).trim();
                    else
                      break;
                    // Only NONE, DEFLATE, JPEG-B and JPEG-F are accepted; a quality value survives
                    // the checks after the loop only for the two JPEG types.
                    if(msg.equalsIgnoreCase("NONE")){
                        getRasterInfo().setCompressionType("NONE");
                    }else if(msg.equalsIgnoreCase("DEFLATE")){
                        getRasterInfo().setCompressionType("DEFLATE");
                    }else if(msg.equalsIgnoreCase("JPEG-B")){
                        getRasterInfo().setCompressionType("JPEG-B");
                    }else if(msg.equalsIgnoreCase("JPEG-F")){
                        getRasterInfo().setCompressionType("JPEG-F");
                    }else{
                        throw new GeoRasterException("Invalid rasterSpec for compression.");
                    }
                }catch (Exception e){
              throw new GeoRasterException("Invalid rasterSpec for compression.");
            }
        }else if(prop.startsWith("QUALITY")){
                bitmesg = bitmesg | (1<<QUALITY);
                try {
                    prop = prop.substring(7).trim();
                    if( !prop.equals("=") ) {
                      msg = prop.substring(prop.indexOf("=") + 1).trim();
                    }else
                      break;
                    // QUALITY must parse as an integer, e.g. QUALITY=75; it is stored as given and
                    // later discarded unless compression is JPEG-B or JPEG-F.
                    int quality = Integer.parseInt(msg);
                    getRasterInfo().setCompressionQuality(new Integer(quality));
                }catch (Exception e){
              throw new GeoRasterException("Invalid rasterSpec for quality.");
            }
        }
    }

    // DIMSIZE is the only mandatory key; every other missing key receives a default below.
    if (!((bitmesg & (1<<DIMSIZE)) == (1<<DIMSIZE)))
      throw new GeoRasterException("Invalid rasterSpec for dimeSize.");

    // Without ULTCOORD the upper-left coordinate is 0 in row, column and band.
    if (!((bitmesg & (1<<ULTCOORD)) == (1<<ULTCOORD))) {
        getRasterInfo().setULTCoordinate(0,new Long(0));
        getRasterInfo().setULTCoordinate(1,new Long(0));
      getRasterInfo().setULTCoordinate(2,new Long(0));
    }
    // Defaults when omitted: cell depth 8BIT_U, interleaving BSQ and blocking type NONE.
    if (!((bitmesg & (1<<CELLDEPTH)) == (1<<CELLDEPTH))) {
      getRasterInfo().setCellDepth("8BIT_U");  
    }
    if (!((bitmesg & (1<<INTERLEAVING)) == (1<<INTERLEAVING))) {
      getRasterInfo().setInterleaving("BSQ");
    }
    if (!((bitmesg & (1<<BLOCKING)) == (1<<BLOCKING))) {
        getRasterInfo().setBlockingType("NONE");
    }
    // For BLOCKING=TRUE without BLOCKSIZE, rows and columns use 256-cell blocks and all bands form
    // one block; e.g. 1000x600x3 gives ceil(1000/256) = 4 row blocks, ceil(600/256) = 3 column
    // blocks and one band block of size 3.
    if (((bitmesg & (1<<BLOCKING)) == (1<<BLOCKING)) &&
        (getRasterInfo().getBlockingType() == "REGULAR")) {
        if (!((bitmesg & (1<<BLOCKSIZE)) == (1<<BLOCKSIZE))){
            long blockSize = 256;
            long totalRowDim = getRasterInfo().getDimensionSize(0);
            long totalColumnDim = getRasterInfo().getDimensionSize(1);
            long totalBandDim = getRasterInfo().getDimensionSize(2);
          getRasterInfo().setBlocksSize(0,new Long(blockSize));
            getRasterInfo().setTotalBlockNumber(0,new Long((long) Math.ceil(((double) totalRowDim)/blockSize)));
            getRasterInfo().setBlocksSize(1,new Long(blockSize));
            getRasterInfo().setTotalBlockNumber(1,new Long((long) Math.ceil(((double) totalColumnDim)/blockSize)));
                    //band size with dim size if not entered
          getRasterInfo().setBlocksSize(2,new Long(totalBandDim));
            getRasterInfo().setTotalBlockNumber(2,new Long(1));
        }
    }
    // Collapses blocking to NONE when each dimension has at most one block (a null count counts as
    // one) and each block size is unset or equal to its dimension size; e.g. BLOCKSIZE=(0,0) makes
    // row and column blocks span their whole dimension, which meets the test when band blocking is
    // unset.
    if ( (getRasterInfo().getTotalBlockNumber(0)==null || getRasterInfo().getTotalBlockNumber(0) == 1)
        && (getRasterInfo().getTotalBlockNumber(1)==null || getRasterInfo().getTotalBlockNumber(1) == 1)
        && (getRasterInfo().getTotalBlockNumber(2)==null ||getRasterInfo().getTotalBlockNumber(2) == 1)){
      if ( (getRasterInfo().getBlockSize(0)==null || getRasterInfo().getBlockSize(0).longValue() == getRasterInfo().getDimensionSize(0).longValue())
          && (getRasterInfo().getBlockSize(1)==null || getRasterInfo().getBlockSize(1).longValue() == getRasterInfo().getDimensionSize(1).longValue())
        && (getRasterInfo().getBlockSize(2)==null || getRasterInfo().getBlockSize(2).longValue() == getRasterInfo().getDimensionSize(2).longValue()))
            getRasterInfo().setBlockingType("NONE");
    }
    // Without RLEVEL the pyramid type is NONE, and whenever the type is NONE the resampling is
    // cleared, so no resampling is kept for a raster without a pyramid.
    if (!((bitmesg & (1<<RLEVEL)) == (1<<RLEVEL))) {
        getRasterInfo().setPyramidType("NONE");
    }
    if(getRasterInfo().getPyramidType()!=null && getRasterInfo().getPyramidType().equalsIgnoreCase("NONE")){
      getRasterInfo().setPyramidResampling(null);
    }
    // Missing COMPRESSION means NONE, so getCompressionType is non-null for the quality check that
    // follows in every case.
    if (!((bitmesg & (1<<COMPRESSION)) == (1<<COMPRESSION))){
      getRasterInfo().setCompressionType("NONE");
    }
    if(!getRasterInfo().getCompressionType().equals("JPEG-B")&&
       !getRasterInfo().getCompressionType().equals("JPEG-F")){
      getRasterInfo().setCompressionQuality(null);
    }
    // totalDimensions is 3 for 3D types; a 2D type also reports 3 when its band block size exceeds
    // 1, e.g. BLOCKING=FALSE on a 3-band raster sets band block size 3 and gives 3, while a
    // single-band raster gives 2.
    if(is3DType){
      getRasterInfo().setTotalDimensions(new Integer(3));
    }
    else{
        if(getRasterInfo().getBlockSize(2)!=null&&getRasterInfo().getBlockSize(2)>1){
          getRasterInfo().setTotalDimensions(new Integer(3));
        }
        else{
          getRasterInfo().setTotalDimensions(new Integer(2));
        }
    }
  }

  /**
   * Store the GeoRaster metadata into database.
   * 
   * @throws Exception
   */ 
  @Deprecated
  public STRUCT storeToDB() throws Exception
  {
    // Writes the current metadata back through updateDB and casts the returned database object to
    // the driver-specific STRUCT type; storeToDBJS returns the same object as a standard JDBC
    // Struct.
    return (STRUCT)updateDB(m_jGeoRaster);
  }

  public Struct storeToDBJS() throws Exception
  {
    // Fails before the database is contacted when getXMLString throws for a missing required
    // section.
    return updateDB(m_jGeoRaster);
  }

  /**
	 * Returns metadata details in a table format.
	 * @return 2-dimensional array with element 
     */
  @SuppressWarnings("nls")
  public Object[][] display()	{
	  // Rows are first collected as alternating label and value entries in one vector, then folded
	  // into a two-column array at the end; indentation in the labels shows nesting, and values
	  // are null when their section is absent.
	  Vector<Object> data = new Vector<Object>();
	  // Fixed rows for the object, raster, spatial, temporal and band reference sections; rows
	  // whose value is an empty string act as group headings. modelType codes 1, 2 and 4 are shown
	  // by name, and any other code or an absent section shows as Unknown.
	  Object[][] metaArray = {
			  {"objectInfo",""},//0//$NON-NLS-2$
			  {"     rasterType",getObjectInfo()==null?null:getObjectInfo().getRasterType()},//1//$NON-NLS-2$
			  {"     ID",getObjectInfo()==null?null:getObjectInfo().getUserID()},//2//$NON-NLS-2$
			  {"     description",getObjectInfo()==null?null:getObjectInfo().getDescription()},//3//$NON-NLS-2$
			  {"     majorVersion",getObjectInfo()==null?null:getObjectInfo().getMajorVersion()},//4//$NON-NLS-2$
			  {"     minorVersion",getObjectInfo()==null?null:getObjectInfo().getMinorVersion()},//5//$NON-NLS-2$
			  {"     isBlank",getObjectInfo()==null?null:getObjectInfo().isBlank()},//6//$NON-NLS-2$
			  {"     blankCellValue",getObjectInfo()==null?null:getObjectInfo().getBlankCellValue()},//7//$NON-NLS-2$
			  {"     defaultRed",getObjectInfo()==null?null:getObjectInfo().getDefaultRed()},//8//$NON-NLS-2$
			  {"     defaultGreen",getObjectInfo()==null?null:getObjectInfo().getDefaultGreen()},//9//$NON-NLS-2$
			  {"     defaultBlue",getObjectInfo()==null?null:getObjectInfo().getDefaultBlue()},//10//$NON-NLS-2$
			  {"rasterInfo",""},//11//$NON-NLS-2$
			  {"     cellRepresentation",getRasterInfo()==null?null:getRasterInfo().getCellRepresentation()},//12//$NON-NLS-2$
			  {"     cellDepth",getRasterInfo()==null?null:new Integer(getRasterInfo().getCellDepthBits())},//13//$NON-NLS-2$
			  {"     cellDepth_text",getRasterInfo()==null?null:getRasterInfo().getCellDepth()},//14//$NON-NLS-2$
			  {"     NODATA",getRasterInfo()==null?null:getRasterInfo().getNODATA()},//15//$NON-NLS-2$
			  {"     totalDimensions",getRasterInfo()==null?null:getRasterInfo().getTotalDimensions()},//16//$NON-NLS-2$
			  {"     dimensionSize",""},//17//$NON-NLS-2$
			  {"          row",getRasterInfo()==null?null:getRasterInfo().getDimensionSize(0)},//18//$NON-NLS-2$
			  {"          column",getRasterInfo()==null?null:getRasterInfo().getDimensionSize(1)},//19//$NON-NLS-2$
			  {"          band",getRasterInfo()==null?null:getRasterInfo().getDimensionSize(2)},//20//$NON-NLS-2$
			  {"     ULTCoordinate",""},//21//$NON-NLS-2$
			  {"          row",getRasterInfo()==null?null:getRasterInfo().getULTCoordinate(0)},//22//$NON-NLS-2$
			  {"          column",getRasterInfo()==null?null:getRasterInfo().getULTCoordinate(1)},//23//$NON-NLS-2$
			  {"          band",getRasterInfo()==null?null:getRasterInfo().getULTCoordinate(2)},//24//$NON-NLS-2$
			  {"     blocking",""},//25//$NON-NLS-2$
			  {"          type",getRasterInfo()==null?null:getRasterInfo().getBlockingType()},//26//$NON-NLS-2$
			  {"          totalRowBlocks",getRasterInfo()==null?null:getRasterInfo().getTotalBlockNumber(0)},//27//$NON-NLS-2$
			  {"          totalColumnBlocks",getRasterInfo()==null?null:getRasterInfo().getTotalBlockNumber(1)},//28//$NON-NLS-2$
			  {"          totalBandBlocks",getRasterInfo()==null?null:getRasterInfo().getTotalBlockNumber(2)},//29//$NON-NLS-2$
			  {"          rowBlockSize",getRasterInfo()==null?null:getRasterInfo().getBlockSize(0)},//30//$NON-NLS-2$
			  {"          columnBlockSize",getRasterInfo()==null?null:getRasterInfo().getBlockSize(1)},//31//$NON-NLS-2$
			  {"          bandBlockSize",getRasterInfo()==null?null:getRasterInfo().getBlockSize(2)},//32//$NON-NLS-2$
			  {"     interleaving",getRasterInfo()==null?null:getRasterInfo().getInterleaving()},//33//$NON-NLS-2$
			  {"     pyramid",""},//34//$NON-NLS-2$
			  {"          type",getRasterInfo()==null?null:getRasterInfo().getPyramidType()},//35//$NON-NLS-2$
			  {"          resampling",getRasterInfo()==null?null:getRasterInfo().getPyramidResampling()},//36//$NON-NLS-2$
			  {"          maxLevel",getRasterInfo()==null?null:getRasterInfo().getPyramidMaxLevel()},//37//$NON-NLS-2$
			  {"     compression",""},//38//$NON-NLS-2$
			  {"          type",getRasterInfo()==null?null:getRasterInfo().getCompressionType()},//39//$NON-NLS-2$
			  {"          quality",getRasterInfo()==null?null:getRasterInfo().getCompressionQuality()},//40//$NON-NLS-2$
			  {"spatialReferenceInfo",""},//41//$NON-NLS-2$
			  {"     isReferenced",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().isReferenced()},//42//$NON-NLS-2$
			  {"     isRectified",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().isRectified()},//43//$NON-NLS-2$
			  {"     isOrthoRectified",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().isOrthoRectified()},//44//$NON-NLS-2$
			  {"     description",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().getDescription()},//45//$NON-NLS-2$
			  {"     SRID",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().getModelSRID()},//46//$NON-NLS-2$
			  {"     verticalSRID",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().getVerticalSRID()},//47//$NON-NLS-2$
			  {"     modelDimensionDescription",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().getModelDimensionDescription()},//48//$NON-NLS-2$
			  {"     spatialResolution",""},//49//$NON-NLS-2$
			  {"          X",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().getSpatialResolution("X")},//50//$NON-NLS-2$
			  {"          Y",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().getSpatialResolution("Y")},//51//$NON-NLS-2$
			  {"          Z",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().getSpatialResolution("Z")},//52//$NON-NLS-2$
			  {"          T",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().getSpatialResolution("T")},//53//$NON-NLS-2$
			  {"          S",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().getSpatialResolution("S")},//54//$NON-NLS-2$
			  {"     spatialTolerance",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().getSpatialTolerance()},//55//$NON-NLS-2$
			  {"     modelCoordinateLocation",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().getModelCoordinateLocation()},//56//$NON-NLS-2$
			  {"     modelType",(getSpatialReferenceInfo()==null?"Unknown":
				  getSpatialReferenceInfo().getModelType()==1?"Rigorous Model":
				  getSpatialReferenceInfo().getModelType()==2?"Stored Function":
				  getSpatialReferenceInfo().getModelType()==4?"Functional Fitting":"Unknown")},//57//$NON-NLS-2$
			  {"     polynomialModel",""},//58//$NON-NLS-2$
			  {"          rowOff",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().getPolynomialRowOff()},//59//$NON-NLS-2$
			  {"          columnOff",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().getPolynomialColumnOff()},//60//$NON-NLS-2$
			  {"          xOff",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().getPolynomialXOff()},//61//$NON-NLS-2$
			  {"          yOff",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().getPolynomialYOff()},//62//$NON-NLS-2$
			  {"          zOff",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().getPolynomialZOff()},//63//$NON-NLS-2$
			  {"          rowScale",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().getPolynomialRowScale()},//64//$NON-NLS-2$
			  {"          columnScale",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().getPolynomialColumnScale()},//65//$NON-NLS-2$
			  {"          xScale",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().getPolynomialXScale()},//66//$NON-NLS-2$
			  {"          yScale",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().getPolynomialYScale()},//67//$NON-NLS-2$
			  {"          zScale",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().getPolynomialZScale()},//68//$NON-NLS-2$
			  {"          rowRMS",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().getPolynomialRowRMS()},//69//$NON-NLS-2$
			  {"          columnRMS",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().getPolynomialColumnRMS()},//70//$NON-NLS-2$
			  {"          totalRMS",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().getPolynomialTotalRMS()},//71//$NON-NLS-2$
			  {"          pPolynomial",""},//72//$NON-NLS-2$
			  {"              pType",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().get_pPolynomial_pType()},//73//$NON-NLS-2$
			  {"              nVars",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().get_pPolynomial_nVars()},//74//$NON-NLS-2$
			  {"              order",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().get_pPolynomial_order()},//75//$NON-NLS-2$
			  {"              nCoefficients",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().get_pPolynomial_nCoefficients()},//76//$NON-NLS-2$
			  {"              coefficients",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().get_pPolynomial_polynomialCoefficients().toString()},//77//$NON-NLS-2$
			  {"          qPolynomial",""},//78//$NON-NLS-2$
			  {"              pType",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().get_qPolynomial_pType()},//79//$NON-NLS-2$
			  {"              nVars",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().get_qPolynomial_nVars()},//80//$NON-NLS-2$
			  {"              order",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().get_qPolynomial_order()},//81//$NON-NLS-2$
			  {"              nCoefficients",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().get_qPolynomial_nCoefficients()},//82//$NON-NLS-2$
			  {"              coefficients",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().get_qPolynomial_polynomialCoefficients().toString()},//83//$NON-NLS-2$
			  {"          rPolynomial",""},//84//$NON-NLS-2$
			  {"              pType",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().get_rPolynomial_pType()},//85//$NON-NLS-2$
			  {"              nVars",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().get_rPolynomial_nVars()},//86//$NON-NLS-2$
			  {"              order",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().get_rPolynomial_order()},//87//$NON-NLS-2$
			  {"              nCoefficients",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().get_rPolynomial_nCoefficients()},//88//$NON-NLS-2$
			  {"              coefficients",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().get_rPolynomial_polynomialCoefficients().toString()},//89//$NON-NLS-2$
			  {"          sPolynomial",""},//90//$NON-NLS-2$
			  {"              pType",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().get_sPolynomial_pType()},//91//$NON-NLS-2$
			  {"              nVars",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().get_sPolynomial_nVars()},//92//$NON-NLS-2$
			  {"              order",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().get_sPolynomial_order()},//93//$NON-NLS-2$
			  {"              nCoefficients",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().get_sPolynomial_nCoefficients()},//94//$NON-NLS-2$
			  {"              coefficients",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().get_sPolynomial_polynomialCoefficients().toString()},//95//$NON-NLS-2$
			  {"     gcpTableName",getSpatialReferenceInfo()==null?null:getSpatialReferenceInfo().getGcpTableName()},//96//$NON-NLS-2$
			  {"temporalReferenceInfo",""},//97//$NON-NLS-2$
			  {"     isReferenced",getTemporalReferenceInfo()==null?null:getTemporalReferenceInfo().isReferenced()},//98//$NON-NLS-2$
			  {"     description",getTemporalReferenceInfo()==null?null:getTemporalReferenceInfo().getDescription()},//99//$NON-NLS-2$
			  {"     beginDateTime",getTemporalReferenceInfo()==null?null:getTemporalReferenceInfo().getBeginDateTime()},//100//$NON-NLS-2$
			  {"     endDateTime",getTemporalReferenceInfo()==null?null:getTemporalReferenceInfo().getEndDateTime()},//101//$NON-NLS-2$
			  {"     temporalResolutionDescription",getTemporalReferenceInfo()==null?null:getTemporalReferenceInfo().getTemporalResolutionDescription()},//102//$NON-NLS-2$
			  {"bandReferenceInfo",""},//103//$NON-NLS-2$
			  {"     isReferenced",getBandReferenceInfo()==null?null:getBandReferenceInfo().isReferenced()},//104//$NON-NLS-2$
			  {"     description",getBandReferenceInfo()==null?null:getBandReferenceInfo().getDescription()},//105//$NON-NLS-2$
			  {"     radiometricResolutionDescription",getBandReferenceInfo()==null?null:getBandReferenceInfo().getRadiometricResolutionDescription()},//106//$NON-NLS-2$
			  {"     spectralUnit",getBandReferenceInfo()==null?null:getBandReferenceInfo().getSpectralUnit()},//107//$NON-NLS-2$
			  {"     spectralTolerance",getBandReferenceInfo()==null?null:getBandReferenceInfo().getSpectralTolerance()},//108//$NON-NLS-2$
			  {"     spectralResolutionDescription",getBandReferenceInfo()==null?null:getBandReferenceInfo().getSpectralResolutionDescription()},//109//$NON-NLS-2$
			  {"     minSpectralResolution",""},//110//$NON-NLS-2$
			  {"          S",getBandReferenceInfo()==null?null:getBandReferenceInfo().getMinSpectralResolution("S")},//111//$NON-NLS-2$
			  {"     spectralExtent",""},//112//$NON-NLS-2$
			  {"          min",getBandReferenceInfo()==null?null:getBandReferenceInfo().getSpectralExtent_Min()},//113//$NON-NLS-2$
			  {"          max",getBandReferenceInfo()==null?null:getBandReferenceInfo().getSpectralExtent_Max()},//114//$NON-NLS-2$
			  {"     bandReference",""},//115//$NON-NLS-2$
			  {"          bandReference",getBandReferenceInfo()==null?null:getBandReferenceInfo().getBandReference().toString()}};//116//$NON-NLS-2$
	  
	  // Copies each fixed row as its label followed by its value, keeping the label/value
	  // alternation that the final folding relies on.
	  for(int i=0; i<metaArray.length; i++){		  
		  data.addElement(metaArray[i][0]);
		  data.addElement(metaArray[i][1]);	  
	  }

	  // The layer rows vary in number, so they are appended directly to the vector; every
	  // addElement here comes as a label/value pair, and an odd count would shift every later row
	  // out of alignment.
	  data.addElement("layerInfo");
	  data.addElement("");
	  data.addElement("     layerDimension");
	  data.addElement(getLayerInfo()==null?null:getLayerInfo().getLayerDimension());
	  // Object-layer rows appear only when both layerInfo and its object layer exist; empty
	  // description, NODATA value and NODATA range vectors are shown as null.
	  if(getLayerInfo() != null && getLayerInfo().getObjectLayer() != null){
	  Vector<String> description = getLayerInfo()==null ||
	  	                            getLayerInfo().getObjectLayer()==null?null:
	    							getLayerInfo().getObjectLayer().getDescription();	    
	  Vector<Object> NODATAValue = getLayerInfo()==null ||
			  	                             getLayerInfo().getObjectLayer()==null ||
			  	                             getLayerInfo().getObjectLayer().getNODATAValue()==null ?null:
			  	                            	 getLayerInfo().getObjectLayer().getNODATAValue();	
	  Vector<Object[]> NODATARange = getLayerInfo()==null ||
  	                             getLayerInfo().getObjectLayer()==null ||
  	                             getLayerInfo().getObjectLayer().getNODATARange()==null?null:
  	                            	 getLayerInfo().getObjectLayer().getNODATARange();	
	  
	  SubLayerInfo subLayer = getLayerInfo()==null ? null : getLayerInfo().getObjectLayer();
		  
	  data.addElement("     objectLayer");
	  data.addElement("");
	  data.addElement("          layerNumber");
	  data.addElement(subLayer==null?null:subLayer.getLayerNumber());
	  data.addElement("          layerDimensionOrdinate");
	  data.addElement(subLayer==null?null:subLayer.getLayerDimensionOrdinate());
	  data.addElement("          layerID");
	  data.addElement(subLayer==null?null:subLayer.getLayerID());
	  data.addElement("          description");
	  data.addElement(description!=null && description.size()!=0 ?description : null);
	  data.addElement("          bitmapMask");
	  data.addElement(subLayer==null?null:subLayer.hasBitmapMask() );
		  
	  data.addElement("          NODATA");
	  data.addElement("");
	  data.addElement("               value");
	  data.addElement(NODATAValue!=null && NODATAValue.size()!=0?NODATAValue : null );
	  data.addElement("               range");
	  data.addElement(NODATARange!=null && NODATARange.size()!=0?NODATARange : null );
	  data.addElement("               mask");
	  data.addElement(subLayer==null?null:subLayer.getNODATAMask() );
	  
	  data.addElement("          scalingFunction");
	  data.addElement(subLayer==null?null:subLayer.getScalingFunction()==null?null:subLayer.getScalingFunction().toString());

	  data.addElement("          vatTableName");
	  data.addElement(subLayer==null?null:subLayer.getVATName());

	  // Grayscale and colormap rows for the object layer; fillColorMap adds nothing for a null
	  // layer.
	  fillGrayscale(data, subLayer);
	  fillColorMap(data, subLayer);
	  }
	  
	  //sub layers
	  if(getLayerInfo()!=null && getLayerInfo().getSubLayers().size()>0){
		  // All sub-layers are listed under one subLayers heading, each with the object layer's
		  // fields in sequence and no per-layer heading.
		  data.addElement("     subLayers");
		  data.addElement("");
		  for(int i=0; i<getLayerInfo().getSubLayers().size(); i++){
			  SubLayerInfo subLayerInfo = (SubLayerInfo) getLayerInfo().getSubLayers().elementAt(i);
			 
			  Vector<String> description = subLayerInfo.getDescription();
			  Vector<Object> NODATAValue = subLayerInfo.getNODATAValue();
			  Vector<Object[]> NODATARange = subLayerInfo.getNODATARange();
			 			  
			  	  data.addElement("          layerNumber");
			  	  data.addElement(subLayerInfo.getLayerNumber());
			  	  data.addElement("          layerDimensionOrdinate");
			  	  data.addElement(subLayerInfo.getLayerDimensionOrdinate());
			  	  data.addElement("          layerID");
			  	  data.addElement(subLayerInfo.getLayerID());
			  	  data.addElement("          description");
			  	  data.addElement(description.size()==0?null:description);
			  	  data.addElement("          bitmapMask");
			  	  data.addElement(subLayerInfo.hasBitmapMask());
			  	  data.addElement("          NODATA");
			  	  data.addElement("");
			  	  data.addElement("               value");
			  	  data.addElement(NODATAValue.size()==0?null:NODATAValue);
			  	  data.addElement("               range");
			  	  data.addElement(NODATARange.size()==0?null:NODATARange);
			  	  data.addElement("               mask");
			  	  data.addElement(subLayerInfo.getNODATAMask());
			  	  data.addElement("          scalingFunction");
			  	  data.addElement(subLayerInfo.getScalingFunction());

			  	  // Statistics rows appear only when the sub-layer has a minimum set; the sampling
			  	  // window origin is read with index 1 for the X row and index 0 for the Y row.
			  	  if(subLayerInfo.getMin()!=null){
			  	    data.addElement("          statisticDataset");
				    data.addElement("");
				    data.addElement("              samplingFactor");
				    data.addElement(subLayerInfo.getSamplingFactor());
				    data.addElement("              samplingWindow");
				    data.addElement("");
				    data.addElement("                starX");
				    data.addElement(subLayerInfo.getSamplingWindowOrigin(1));
				    data.addElement("                starY");
				    data.addElement(subLayerInfo.getSamplingWindowOrigin(0));
				    data.addElement("                width");
				    data.addElement(subLayerInfo.getSamplingWindowColumnWidth());
				    data.addElement("                height");
				    data.addElement(subLayerInfo.getSamplingWindowRowHeight());
			   	    data.addElement("              min");
			  	    data.addElement(subLayerInfo.getMin());
			  	    data.addElement("              max");
			  	    data.addElement(subLayerInfo.getMax());
			  	    data.addElement("              mean");
			  	    data.addElement(subLayerInfo.getMean());
			  	    data.addElement("              median");
			  	    data.addElement(subLayerInfo.getMedian());
			  	    data.addElement("              STD");
			  	    data.addElement(subLayerInfo.getSTD());
			  	    data.addElement("              MODEVALUE");
			  	    data.addElement(subLayerInfo.getModeValue());
			  	  }

			  	  fillGrayscale(data, subLayerInfo);
			  	  fillColorMap(data, subLayerInfo);
			  	  
			  	  data.addElement("          vatTableName");
			  	  data.addElement(subLayerInfo.getVATName());
			  			  
		  }
	  }	  
	  
	  // Folds the flat vector into rows: entry 2i is the label and entry 2i+1 the value, so 10
	  // entries give 5 rows; integer division drops an unpaired last entry.
	  Object[][] ret = new Object[data.size()/2][2];
	  for(int i=0; i<ret.length; i++){
		  ret[i][0] = data.elementAt(2*i);
		  ret[i][1] = data.elementAt(2*i+1);
	  }
	  return ret;
  }

  /**
   * Appends a grayscale heading and, when the layer has entries, two rows of comma-joined cell
   * values and gray values in entry order; entries (0,10) and (1,20) give 0,1 and 10,20.
   */
  private static void fillGrayscale(Vector<Object> data, SubLayerInfo subLayerInfo)
  {
	  data.addElement("          grayscale");
	  data.addElement("");
	  GeorGrayscale georGrayscale = subLayerInfo.getGrayscale();
	  if(georGrayscale != null && georGrayscale.getGrayscale() != null) {
		  @SuppressWarnings("nls")
		  StringBuilder cellValue = new StringBuilder(), gray = new StringBuilder();
		  final GeorGrayscaleEntry[] grayscaleEntries = georGrayscale.getGrayscale();
		  for(int i = 0, len = grayscaleEntries.length; i < len; i++) {
			  final GeorGrayscaleEntry entry = grayscaleEntries[i];
			  cellValue.append(entry.getCellValue()).append(',');
			  gray.append(entry.getGray()).append(',');
		  }
		  // Removes the comma left after the last entry; skipped for an empty array, where
		  // deleteCharAt(-1) would throw, so the rows stay empty strings.
		  if(grayscaleEntries.length > 0) {
			  cellValue.deleteCharAt(cellValue.length() - 1);
			  gray.deleteCharAt(gray.length() - 1);
		  }
		  data.addElement("               value");
		  data.addElement(cellValue.toString());
		  data.addElement("               gray");
		  data.addElement(gray.toString());
	  }
  }
  
  /**
   * Same layout as fillGrayscale for colormap entries, with rows for cell value, red, green, blue
   * and alpha; the heading is added whenever the layer is non-null, even when it has no colormap.
   */
  private static void fillColorMap(Vector<Object> data, SubLayerInfo subLayerInfo)
  {
	  if ( subLayerInfo == null )
	    return;

	  data.addElement("          colormap");
	  data.addElement("");
	  GeorColormap colormap = subLayerInfo.getColormap();
	  if(colormap != null && colormap.getColormapEntries() != null) {
		  @SuppressWarnings("nls")
		  StringBuilder cellValue = new StringBuilder(), red = new StringBuilder(), green = new StringBuilder(), blue = new StringBuilder(), alpha = new StringBuilder();
		  final GeorColormapEntry[] colormapEntries = colormap.getColormapEntries();
		  for(int i = 0, len = colormapEntries.length; i < len; i++) {
			  final GeorColormapEntry entry = colormapEntries[i];
			  cellValue.append(entry.getCellValue()).append(',');
			  red.append(entry.getRed()).append(',');
			  green.append(entry.getGreen()).append(',');
			  blue.append(entry.getBlue()).append(',');
			  alpha.append(entry.getAlpha()).append(',');
		  }
		  if(colormapEntries.length > 0) {
			  cellValue.deleteCharAt(cellValue.length() - 1);
			  red.deleteCharAt(red.length() - 1);
			  green.deleteCharAt(green.length() - 1);
			  blue.deleteCharAt(blue.length() - 1);
			  alpha.deleteCharAt(alpha.length() - 1);
		  }
		  data.addElement("               value");
		  data.addElement(cellValue.toString());
		  data.addElement("               red");
		  data.addElement(red.toString());
		  data.addElement("               green");
		  data.addElement(green.toString());
		  data.addElement("               blue");
		  data.addElement(blue);
		  data.addElement("               alpha");
		  data.addElement(alpha);
	  }
  }  
  // --------------------------------------------------------------
  // PROTECTED
  // --------------------------------------------------------------

  protected void initialize()
  {
    // Gives the required sections new objects and starts an empty source list; the optional
    // reference sections are left as they are, and initialize runs only after the XML has parsed,
    // so a document that fails to parse leaves the previous sections in place.
    m_objectInfo = new ObjectInfo(this);
    m_rasterInfo = new RasterInfo(this);
    m_layerInfo = new LayerInfo(this);
    m_sourceInfo = new ArrayList<String>();
  }

  /**
   * Replaces the current metadata by parsing a new XML string, with the same null rule and parsing
   * path as the constructor.
   */
  protected void setXMLString(String metadata) throws GeoRasterException
  {
    if ( metadata==null )
      throw new GeoRasterException(Exception1);

    populateMetadata(metadata);
  }

  /**
   * Serializes the metadata with getXMLString and runs an anonymous PL/SQL block that sets the
   * metadata of the row matching this raster's ID and data table, returning the updated georaster
   * object through the fourth bind.
   */
  protected Struct updateDB(JGeoRaster jGeoRaster) throws Exception
  {
    String metadata = getXMLString();
	 
    // Schema, table and column names are concatenated into the statement text, while the metadata,
    // raster ID and data table name are bound as parameters 1 to 3; parameter 4 is the out value
    // of type MDSYS.SDO_GEORASTER.
    String stat = "declare \n   geor sdo_georaster;\n"+               //$NON-NLS-1$
                        "begin\n"+                                        //$NON-NLS-1$
                        "   update "+jGeoRaster.getSchemaName()+"."+jGeoRaster.getGeoRasterTable()+" a set a."+jGeoRaster.getGeoRasterColumn()+".metadata=? where a."+jGeoRaster.getGeoRasterColumn()+".RASTERID=? and a."+jGeoRaster.getGeoRasterColumn()+".RASTERDATATABLE=? returning a."+jGeoRaster.getGeoRasterColumn()+" into geor;\n"+//$NON-NLS-1$
                        "  ?:=geor;\n"+                                   //$NON-NLS-1$
                        "end;"; //$NON-NLS-1$
    // Prepared on the owning raster's connection; the driver-specific callable statement interface
    // is used for setNUMBER, the STRUCT out parameter and getSTRUCT.
    CallableStatement cs = jGeoRaster.getConnection().prepareCall(stat);
    ((OracleCallableStatement) cs).setString(1, metadata);
    ((OracleCallableStatement) cs).setNUMBER(2, jGeoRaster.getRasterID());
    ((OracleCallableStatement) cs).setString(3, jGeoRaster.getRasterDataTable());
    ((OracleCallableStatement) cs).registerOutParameter(4,OracleTypes.STRUCT,"MDSYS.SDO_GEORASTER");
    // The updated object is read from the out parameter before the statement is closed, since
    // results are no longer available after closing.
    cs.execute();
    STRUCT iout = ((OracleCallableStatement) cs).getSTRUCT(4);
    cs.close();

    return (Struct)iout;
  }

  /**
   * Parses the XML into a DOM, resets the required sections with initialize, then walks the root's
   * direct children and hands each recognized element to a new section object; unknown elements
   * are ignored and names match without regard to case.
   */
  protected void populateMetadata(@SuppressWarnings("hiding")String metadata) throws GeoRasterException
  {
    DocumentBuilderFactory factory;
    DocumentBuilder builder;
    Document document;
    Node node;
    NodeList list;
    Element element;
    String name,value = null;

    try{
        // The factory is configured to refuse DOCTYPE declarations and to skip external entities,
        // external DTD loading and XInclude; each setting sits in its own try, so a parser
        // implementation that rejects one still applies the others.
        factory = DocumentBuilderFactory.newInstance();
        //#XML security issues - Start
        // Prevent injecting DOCTYPE declarations

        try{
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }catch(Exception e){
            ;
        }
        
        //#XXE
        // Ignore general external entities
        
        try{
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        }catch(Exception e){
            ;
        }
        //#XXE 
        // Ignore parameter external entities
        
        try{
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }catch(Exception e){
            ;
        }
        //#XXE
        // Ignore loading external DTDs
        
        try{
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }catch(Exception e){
            ;
        }
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
       
        //#XXE
        try{
            // Standard JAXP attribute restricting external DTD access; an unsupported attribute is
            // ignored like the features above.
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        }catch(Exception e){
            ;
        }
        // Limit entity expansion
        try{
            // Implementation-specific attribute capping entity expansion; ignored where the parser
            // does not recognize it.
            factory.setAttribute("http://www.oracle.com/xml/jaxp/properties/entityExpansionLimit", "1");
        }catch(Exception e){
            ;
        }
        
        // Ignore validations
        factory.setValidating(false);
        
        builder  = factory.newDocumentBuilder();
        // The string is parsed from memory through a StringReader; a malformed document throws
        // here, before initialize, so the existing sections stay unchanged.
        document = builder.parse(new InputSource(new StringReader(metadata)));

      // Initialization
      initialize();

      // Only direct children of the root element are examined; deeper elements belong to the
      // sections and are read by their own populateMetadata.
      list = document.getDocumentElement().getChildNodes();
      for (int i=0; i < list.getLength(); i++)
      {
        node = list.item(i);
        // Text, comment and other non-element nodes between the sections are skipped.
        if ( node instanceof Element )
        {
          element = (Element)node;
          name = element.getNodeName();
          // The first child's node value is used only for sourceInfo; for an empty element, or one
          // whose first child is not text, it is null and null is added to the list.
          value = (element.getFirstChild()==null)? null : element.getFirstChild().getNodeValue();

          try{
              // A repeated section element replaces the earlier one with a fresh object, while
              // each sourceInfo element adds another entry.
              if ( name.equalsIgnoreCase("objectInfo") ) //$NON-NLS-1$
              {
                m_objectInfo = new ObjectInfo(this);
                m_objectInfo.populateMetadata(element);
              }
              else if ( name.equalsIgnoreCase("rasterInfo") ) //$NON-NLS-1$
              {
                m_rasterInfo = new RasterInfo(this);
                m_rasterInfo.populateMetadata(element);
              }
              else if ( name.equalsIgnoreCase("spatialReferenceInfo") ) //$NON-NLS-1$
              {
                m_spatialReferenceInfo = new SpatialReferenceInfo(this);
                m_spatialReferenceInfo.populateMetadata(element);
              }
              else if ( name.equalsIgnoreCase("temporalReferenceInfo") ) //$NON-NLS-1$
              {
                m_temporalReferenceInfo = new TemporalReferenceInfo(this);
                m_temporalReferenceInfo.populateMetadata(element);
              }
              else if ( name.equalsIgnoreCase("bandReferenceInfo") ) //$NON-NLS-1$
              {
                m_bandReferenceInfo = new BandReferenceInfo(this);
                m_bandReferenceInfo.populateMetadata(element);
              }
              else if ( name.equalsIgnoreCase("layerInfo") ) //$NON-NLS-1$
              {
                m_layerInfo = new LayerInfo(this);
                m_layerInfo.populateMetadata(element);
              }
              else if ( name.equalsIgnoreCase("sourceInfo") ) //$NON-NLS-1$
              {
                m_sourceInfo.add(value);
              }
          }catch(Exception e){
            if( JGeoRaster.m_debug )
              e.printStackTrace();

            // A section's failure is rethrown with its own message, but the outer catch below also
            // catches it, so callers receive the generic initialization message; the original
            // trace is printed only when debugging is on.
            throw new GeoRasterException(e.getMessage());
          }

        }
      }

    } catch( Exception e ){
      if( JGeoRaster.m_debug )
        e.printStackTrace();
      // Every failure in this method, from parsing or from a section, reaches the caller as
      // GeoRasterException with the generic message.
      throw new GeoRasterException(Exception2);
    }
  }
  // #endregion

} // end JGeoRasterMeta
