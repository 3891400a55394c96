package oracle.spatial.georaster.image;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGHuffmanTable;
import javax.imageio.plugins.jpeg.JPEGImageReadParam;
import javax.imageio.plugins.jpeg.JPEGQTable;
import javax.imageio.stream.ImageInputStream;
import javax.media.jai.JAI;
import javax.media.jai.operator.CompositeDescriptor;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.GeorColormap;
import oracle.spatial.georaster.GeorGrayscale;
import oracle.spatial.georaster.GeorHistogram;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.JGeoRasterMeta;
import oracle.spatial.georaster.JGeoRasterVM;
import oracle.spatial.georaster.RasterInfo;
import oracle.spatial.georaster.SubLayerInfo;
import oracle.spatial.georaster.util.MosaicParameters;

/**
 *  This class provides methods to get decompressed GeoRaster data
 *   as a Java RenderedImage. The RenderedImage can be used with Java Advanced
 *   Imaging (JAI) to view the raster image.
 */

public class GeoRasterImage
{
  // GeoRaster object and RenderedImage are associated with this object
  private JGeoRaster m_georaster = null;
 
  // Virtual Mosaic indicator
  private boolean isVM=false;
  
  // for VM support
  private JGeoRasterVM geoRasterVM = null;
  
  // these are used to select which layers to print
  private int m_red, m_green, m_blue;

  // Image Alpha value
  private int m_alpha = 0;

  /** IP_NONE
   */
  public final static int IP_NONE = 0;
  /** IP_AUTOMATIC_LINEAR_STRETCH
   */
  public final static int IP_AUTOMATIC_LINEAR_STRETCH = 1;
  /** IP_MANUAL_LINEAR_STRETCH
   */
  public final static int IP_MANUAL_LINEAR_STRETCH = 2;
  /** IP_PIECEWISE_LINEAR_STRETCH
   */
  public final static int IP_PIECEWISE_LINEAR_STRETCH = 3;
  /** IP_NORMALIZATION
   */
  public final static int IP_NORMALIZATION = 4;
  /** IP_EQUALIZATION
   */
  public final static int IP_EQUALIZATION = 5;


  // Image processing operation type
  private int m_IP_operation = IP_NONE;
  
  // The following ten variables are to store the configuration
  // of image processing fields.
  private double m_red_src_min;
  private double m_red_src_max;
  private double m_red_src_std;
  private double m_red_src_mean;
  private double m_green_src_min;
  private double m_green_src_max;
  private double m_green_src_std;
  private double m_green_src_mean;
  private double m_blue_src_min;
  private double m_blue_src_max;
  private double m_blue_src_std;
  private double m_blue_src_mean;
  
  private GeorHistogram m_red_histogram;
  private GeorHistogram m_green_histogram;
  private GeorHistogram m_blue_histogram;

  // Nodata Mapping
  private Vector<NodataMapping> m_nodataMapping = new Vector<NodataMapping>();
  // Copies of m_nodataMapping rescaled by adjustValues for the image being built, or null
  private Vector<NodataMapping> m_promotedNodataMapping = null;
  
  // returned geometry for reprojection MBR calculation
  protected JGeometry m_outArea = null;


  // Indicates that the Java stream data will not be converted from
  // the Georaster file
  private boolean keepValues = false;

  // The instance of JAI
  private static JAI jai;
  static {
    // The Operations class is looked up by reflection. If it is absent or fails, the default JAI
    // instance is used instead.
    try {
      jai = (JAI) Class.forName("oracle.ord.media.img.Operations")
                       .getMethod("getDefaultJAIInstance")
                       .invoke(null);
    } catch (Exception e) {
      jai = JAI.getDefaultInstance();
    }
  }

  // There is transparent feature for image
  private boolean setTransparent = false;

  /** Instantiates a GeoRasterImage object
   */
  private GeoRasterImage()
  {

  }

  /** Constructs a GeoRasterImage object for the given GeoRaster JGeoRaster object
   *  @param georaster A JGeoRaster object
   *  @throws GeoRasterException  if the raster object is not initialized
   */
  public GeoRasterImage(JGeoRaster georaster) throws GeoRasterException
  {
    if (georaster == null)
      throw new GeoRasterException("Invalid georaster object.");
    else
      m_georaster  = georaster;

    Long red   = m_georaster.getMetadataObject().getObjectInfo().getDefaultRed();
    Long green = m_georaster.getMetadataObject().getObjectInfo().getDefaultGreen();
    Long blue  = m_georaster.getMetadataObject().getObjectInfo().getDefaultBlue();
    Long zDimension = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(2);
    // When there are three or more bands and no default RGB is set in the metadata, layers 1, 2
    // and 3 are shown as RGB.
    if (zDimension != null && zDimension.intValue() >= 3 && (red == null
        && green == null && blue == null))
    {
      // for special case of 3 bands and no orientation, treat them as RGB!
      m_red   = 1;
      m_green = zDimension.intValue() > 2 ? 2 : 1;
      m_blue  = zDimension.intValue() > 2 ? 3 : 1;
      
    } else {
      // Each missing default falls back to layer 1 on its own, so a raster with only a default red
      // shows that layer together with layer 1.
      m_red   = red   == null ? 1 : red.intValue();
      m_green = green == null ? 1 : green.intValue();
      m_blue  = blue  == null ? 1 : blue.intValue();
    }

  }

  // constructor to support virtual mosaics
  public GeoRasterImage(JGeoRasterVM mosaic, MosaicParameters mosaicParams)
       throws GeoRasterException
  {
    // Band defaults and colormap checks come from the mosaic's first GeoRaster.
    this(mosaic.getFirstGeoRasterObject());  // use first image to setup params
    this.isVM = true;
    this.geoRasterVM = mosaic;
    // When no parameters are given, the mosaic keeps the parameters it already has.
    if (mosaicParams != null)
    {
      this.geoRasterVM.setMosaicParameters(mosaicParams);
    }
  }

  /** A flag to preserve the values in the Java stream data.
   * @param data Indicate the value in the Java stream data is kept or is
   *             changed to shift color model.
   */
  public void setKeepValues(boolean data)
  {
    keepValues = data;
  }

  /** Sets the GeoRaster image processing global object
   *  @param type image processing type
   *  @param srcMin minimum value of source pixels
   *  @param srcMax maximum value of source pixels
   *  @throws GeoRasterException  If there is a grayscale or colormap
   *  @return true on success
   */
  public boolean setGlobalIPOperation(int type, Double srcMin, Double srcMax)
    throws GeoRasterException
  {
    // Stretch, normalisation and equalisation are refused whenever the current red, green and blue
    // selection resolves to a colormap or grayscale. Choose the layers before calling this.
    if (type != IP_NONE)
    {
      if (this.hasColormap() || this.hasGrayscale())
        throw new GeoRasterException("Can't apply IP operations on a GeoRaster obeject with colormap or grayscale.");
    }

    // Statistics are read for the layers selected right now. Changing red, green or blue
    // afterwards keeps the old values until this is called again.
    if (isVM)
    {
      switch(type)
      {
        case IP_AUTOMATIC_LINEAR_STRETCH:
          if (geoRasterVM.getStatistics(m_red) != null &&
              geoRasterVM.getStatistics(m_green) != null &&
              geoRasterVM.getStatistics(m_blue) != null)
          {
            // Mosaic statistics arrays are indexed as [0] minimum, [1] maximum, [2] mean and [3]
            // standard deviation.
            m_red_src_min  = geoRasterVM.getStatistics(m_red)[0];
            m_red_src_max  = geoRasterVM.getStatistics(m_red)[1];
            m_green_src_min = geoRasterVM.getStatistics(m_green)[0];
            m_green_src_max = geoRasterVM.getStatistics(m_green)[1];
            m_blue_src_min  = geoRasterVM.getStatistics(m_blue)[0];
            m_blue_src_max  = geoRasterVM.getStatistics(m_blue)[1];
          }
          else
          {
            throw new GeoRasterException("Linear stretch requires statistics metadata from GeoRaster VM object.");
          }
          break;
        case IP_MANUAL_LINEAR_STRETCH:
          // A manual stretch applies the same source range to all three colours.
          if (srcMin != null && srcMax != null)
          {
            m_red_src_min = srcMin;
            m_red_src_max = srcMax;
            m_green_src_min = srcMin;
            m_green_src_max = srcMax;
            m_blue_src_min = srcMin;
            m_blue_src_max = srcMax;
          }
          else
          {
            throw new GeoRasterException("Parameters src_min and src_max are invalid.");
          }
          break;
        case IP_PIECEWISE_LINEAR_STRETCH:
          if (geoRasterVM.getStatistics(m_red) != null &&
              geoRasterVM.getStatistics(m_green) != null &&
              geoRasterVM.getStatistics(m_blue) != null)
          {
            m_red_src_min  = geoRasterVM.getStatistics(m_red)[0];
            m_red_src_max  = geoRasterVM.getStatistics(m_red)[1];
            m_green_src_min = geoRasterVM.getStatistics(m_green)[0];
            m_green_src_max = geoRasterVM.getStatistics(m_green)[1];
            m_blue_src_min  = geoRasterVM.getStatistics(m_blue)[0];
            m_blue_src_max  = geoRasterVM.getStatistics(m_blue)[1];
          }
          else
          {
            throw new GeoRasterException("Piecewise linear stretch requires statistics metadata from GeoRaster VM object.");
          }
          break;
        case IP_NORMALIZATION:
          if (geoRasterVM.getStatistics(m_red) != null &&
              geoRasterVM.getStatistics(m_green) != null &&
              geoRasterVM.getStatistics(m_blue) != null)
          {
            // Normalisation uses only the mean and standard deviation, and leaves the stored min
            // and max values as they were.
            m_red_src_mean  = geoRasterVM.getStatistics(m_red)[2];
            m_red_src_std   = geoRasterVM.getStatistics(m_red)[3];
            m_green_src_mean = geoRasterVM.getStatistics(m_green)[2];
            m_green_src_std  = geoRasterVM.getStatistics(m_green)[3];
            m_blue_src_mean  = geoRasterVM.getStatistics(m_blue)[2];
            m_blue_src_std   = geoRasterVM.getStatistics(m_blue)[3];
          }
          else
          {
            throw new GeoRasterException("Normalization requires statistics metadata from GeoRaster VM object.");
          }
          break;
        case IP_EQUALIZATION:
          if (geoRasterVM.getStatistics(m_red) != null &&
              geoRasterVM.getStatistics(m_green) != null &&
              geoRasterVM.getStatistics(m_blue) != null &&
              geoRasterVM.getHistogram(m_red) != null &&
              geoRasterVM.getHistogram(m_blue) != null &&
              geoRasterVM.getHistogram(m_green) != null)
          {
            m_red_histogram = geoRasterVM.getHistogram(m_red);
            m_green_histogram = geoRasterVM.getHistogram(m_green);
            m_blue_histogram = geoRasterVM.getHistogram(m_blue);
            m_red_src_min  = geoRasterVM.getStatistics(m_red)[0];
            m_red_src_max  = geoRasterVM.getStatistics(m_red)[1];
            m_green_src_min = geoRasterVM.getStatistics(m_green)[0];
            m_green_src_max = geoRasterVM.getStatistics(m_green)[1];
            m_blue_src_min  = geoRasterVM.getStatistics(m_blue)[0];
            m_blue_src_max  = geoRasterVM.getStatistics(m_blue)[1];
          }
          else
          {
            throw new GeoRasterException("EQUALIZATION requires statistics metadata from GeoRaster VM object.");
          }
          break;
        // An unknown type, as well as IP_NONE, clears the operation and reports success.
        default:
          m_IP_operation = IP_NONE;
          return true;
      }
    }
    else
    {
      // getting SubLayerInfo objects
      JGeoRasterMeta meta = m_georaster.getMetadataObject();
      
      switch(type)
      {
        case IP_AUTOMATIC_LINEAR_STRETCH:
          // Every check runs before any field is assigned, so a missing statistic throws and
          // leaves the previous settings untouched.
          if (meta.getLayerInfo() != null &&
            meta.getLayerInfo().getSubLayer(m_red) != null &&
            meta.getLayerInfo().getSubLayer(m_green) != null &&
            meta.getLayerInfo().getSubLayer(m_blue) != null &&
            meta.getLayerInfo().getSubLayer(m_red).getMin() != null &&
            meta.getLayerInfo().getSubLayer(m_red).getMax() != null &&
            meta.getLayerInfo().getSubLayer(m_green).getMin() != null &&
            meta.getLayerInfo().getSubLayer(m_green).getMax() != null &&
            meta.getLayerInfo().getSubLayer(m_blue).getMin() != null &&
            meta.getLayerInfo().getSubLayer(m_blue).getMax() != null)
          {
            m_red_src_min  = meta.getLayerInfo().getSubLayer(m_red).getMin();
            m_red_src_max  = meta.getLayerInfo().getSubLayer(m_red).getMax();
            m_green_src_min = meta.getLayerInfo().getSubLayer(m_green).getMin();
            m_green_src_max = meta.getLayerInfo().getSubLayer(m_green).getMax();
            m_blue_src_min  = meta.getLayerInfo().getSubLayer(m_blue).getMin();
            m_blue_src_max  = meta.getLayerInfo().getSubLayer(m_blue).getMax();
          }
          else
          {
            throw new GeoRasterException("Linear stretch requires statistics metadata from GeoRaster object.");
          }
          break;
        case IP_MANUAL_LINEAR_STRETCH:
          if (srcMin != null && srcMax != null)
          {
            m_red_src_min = srcMin;
            m_red_src_max = srcMax;
            m_green_src_min = srcMin;
            m_green_src_max = srcMax;
            m_blue_src_min = srcMin;
            m_blue_src_max = srcMax;
          }
          else
          {
            throw new GeoRasterException("Parameters src_min and src_max are invalid.");
          }
          break;
        case IP_PIECEWISE_LINEAR_STRETCH:
          if (meta.getLayerInfo() != null &&
            meta.getLayerInfo().getSubLayer(m_red) != null &&
            meta.getLayerInfo().getSubLayer(m_green) != null &&
            meta.getLayerInfo().getSubLayer(m_blue) != null &&
            meta.getLayerInfo().getSubLayer(m_red).getMin() != null &&
            meta.getLayerInfo().getSubLayer(m_red).getMax() != null &&
            meta.getLayerInfo().getSubLayer(m_green).getMin() != null &&
            meta.getLayerInfo().getSubLayer(m_green).getMax() != null &&
            meta.getLayerInfo().getSubLayer(m_blue).getMin() != null &&
            meta.getLayerInfo().getSubLayer(m_blue).getMax() != null)
          {
            m_red_src_min = meta.getLayerInfo().getSubLayer(m_red).getMin();
            m_red_src_max = meta.getLayerInfo().getSubLayer(m_red).getMax();
            m_green_src_min = meta.getLayerInfo().getSubLayer(m_green).getMin();
            m_green_src_max = meta.getLayerInfo().getSubLayer(m_green).getMax();
            m_blue_src_min = meta.getLayerInfo().getSubLayer(m_blue).getMin();
            m_blue_src_max = meta.getLayerInfo().getSubLayer(m_blue).getMax();
          }
          else
          {
            throw new GeoRasterException("Piecewise linear stretch requires statistics metadata from GeoRaster object.");
          }
          break;
        case IP_NORMALIZATION:
          if (meta.getLayerInfo() != null &&
            meta.getLayerInfo().getSubLayer(m_red) != null &&
            meta.getLayerInfo().getSubLayer(m_green) != null &&
            meta.getLayerInfo().getSubLayer(m_blue) != null &&
            meta.getLayerInfo().getSubLayer(m_red).getMean() != null &&
            meta.getLayerInfo().getSubLayer(m_red).getSTD() != null &&
            meta.getLayerInfo().getSubLayer(m_green).getMean() != null &&
            meta.getLayerInfo().getSubLayer(m_green).getSTD() != null &&
            meta.getLayerInfo().getSubLayer(m_blue).getMean() != null &&
            meta.getLayerInfo().getSubLayer(m_blue).getSTD() != null)
          {
            m_red_src_mean = meta.getLayerInfo().getSubLayer(m_red).getMean();
            m_red_src_std = meta.getLayerInfo().getSubLayer(m_red).getSTD();
            m_green_src_mean = meta.getLayerInfo().getSubLayer(m_green).getMean();
            m_green_src_std = meta.getLayerInfo().getSubLayer(m_green).getSTD();
            m_blue_src_mean = meta.getLayerInfo().getSubLayer(m_blue).getMean();
            m_blue_src_std = meta.getLayerInfo().getSubLayer(m_blue).getSTD();
          }
          else
          {
            throw new GeoRasterException("Normalization requires statistics data from GeoRaster object.");
          }
          break;
        case IP_EQUALIZATION:
          if (meta.getLayerInfo() != null &&
            meta.getLayerInfo().getSubLayer(m_red) != null &&
            meta.getLayerInfo().getSubLayer(m_green) != null &&
            meta.getLayerInfo().getSubLayer(m_blue) != null &&
            meta.getLayerInfo().getSubLayer(m_red).getHistogram() != null &&
            meta.getLayerInfo().getSubLayer(m_green).getHistogram() != null &&
            meta.getLayerInfo().getSubLayer(m_blue).getHistogram() != null &&
            meta.getLayerInfo().getSubLayer(m_red).getMin() != null &&
            meta.getLayerInfo().getSubLayer(m_red).getMax() != null &&
            meta.getLayerInfo().getSubLayer(m_green).getMin() != null &&
            meta.getLayerInfo().getSubLayer(m_green).getMax() != null &&
            meta.getLayerInfo().getSubLayer(m_blue).getMin() != null &&
            meta.getLayerInfo().getSubLayer(m_blue).getMax() != null)
          {
            m_red_histogram = meta.getLayerInfo().getSubLayer(m_red).getHistogram();
            m_green_histogram = (meta.getLayerInfo().getSubLayer(m_green).getHistogram());
            m_blue_histogram = (meta.getLayerInfo().getSubLayer(m_blue).getHistogram());
            m_red_src_min =  meta.getLayerInfo().getSubLayer(m_red).getMin();
            m_red_src_max =  meta.getLayerInfo().getSubLayer(m_red).getMax();
            m_green_src_min =  meta.getLayerInfo().getSubLayer(m_green).getMin();
            m_green_src_max =  meta.getLayerInfo().getSubLayer(m_green).getMax();
            m_blue_src_min =  meta.getLayerInfo().getSubLayer(m_blue).getMin();
            m_blue_src_max =  meta.getLayerInfo().getSubLayer(m_blue).getMax();
          }
          else
          {
            throw new GeoRasterException("Equalization requires statistics data from GeoRaster object.");
          }
          break;
        default:
          m_IP_operation = IP_NONE;
          return true;
      }
    }
    // The operation is recorded only after all of its statistics have been stored.
    m_IP_operation = type;
    return true;
  }

  /** Gets the type of global Image Processing operation
   *  @return one of the following:
   *            IP_NONE
   *            IP_AUTOMATIC_LINEAR_STRETCH
   *            IP_MANUAL_LINEAR_STRETCH
   *            IP_PIECEWISE_LINEAR_STRETCH
   *            IP_NORMALIZATION
   *            IP_EQUALIZATION
   */
  public int getGlobalIPOperation()
  {
    return m_IP_operation;
  }

  /** Add a new nodata value mapping for a range of values
   *  @param nodata_start start value of the nodata range.
   *  @param nodata_end   end value of the nodata range.
   *  @param new_value    new value that replaces the nodata value.
   *  @param isTransparent if true, the mapped values are set to be transparent.
   *  @return true on success
   */
  public boolean addNodataMapping( double nodata_start, double nodata_end, Double new_value, boolean isTransparent)
  {
    // A range needs a start strictly below its end.
    if (nodata_start >= nodata_end)
      return false;
    // A mapping must either replace the value or make it transparent. One that does neither is
    // refused.
    if (new_value == null && isTransparent == false)
      return false;

    m_nodataMapping.add(new NodataMapping(nodata_start, nodata_end, new_value, isTransparent));
    // Adding a mapping can only switch transparency on. It is switched off only when removal
    // leaves no transparent mapping.
    setTransparent = setTransparent || isTransparent;
    return true;
  }

  /** Add a new nodata value mapping. Use this method when byte values are mapped to a new value or
   *   are set to be transparent.
   *  @param nodata_start nodata value to be replaced.
   *  @param new_value    new value that replaces the nodata value.
   *  @param isTransparent if true, the mapped value is set to be transparent.
   *  @return true on success
   */
  public boolean addNodataMapping( double nodata_start, Double new_value, boolean isTransparent)
  {
    if (new_value == null && isTransparent == false)
      return false;

    m_nodataMapping.add(new NodataMapping(nodata_start, new_value, isTransparent));
    setTransparent = setTransparent || isTransparent;
    return true;
  }

  /** Removes an existing nodata mapping defiend by range values
   *  @param nodata_start the start value of the range. If there are multiple
   *                     nodata_start values defined, the one with range is removed.
   *  @param nodata_end end value of the range
   */
   public boolean removeNodataMapping( double nodata_start, double nodata_end )
   {
     if (nodata_start >= nodata_end)
       return false;

     int i;
     NodataMapping mapping;
     boolean new_setTransparent = false;
     
     Vector modified_nodataMapping = new Vector();
     for ( i=0; i<m_nodataMapping.size(); i++)
     {
       mapping = m_nodataMapping.elementAt(i);
       // Every range mapping with exactly these bounds is removed, not just the first. The method
       // returns true even when nothing matched.
       if (mapping.m_isRange == true && 
           mapping.m_nodata_start == nodata_start &&
           mapping.m_nodata_end == nodata_end)
         continue;
       modified_nodataMapping.add(mapping);
       new_setTransparent = new_setTransparent || mapping.m_isTransparent;
     }
     m_nodataMapping = modified_nodataMapping;
     // The transparency flag is recomputed from the mappings that remain.
     setTransparent = new_setTransparent;
     return true;
   }

  /** Removes an existing nodata mapping defiend by a specific value
   *  @param nodata_start the start value of the range. If there are multiple
   *                     nodata_start values defined, the one without range is removed.
   */
   public void removeNodataMapping( double nodata_start )
   {
     int i;
     NodataMapping mapping;
     boolean new_setTransparent = false;

     Vector modified_nodataMapping = new Vector();
     for ( i=0; i<m_nodataMapping.size(); i++)
     {
       mapping = m_nodataMapping.elementAt(i);
       // Every scalar mapping with this value is removed, while range mappings that start at it
       // are kept.
       if (mapping.m_isRange == false &&
           mapping.m_nodata_start == nodata_start)
         continue;
       modified_nodataMapping.add(mapping);
       new_setTransparent = new_setTransparent || mapping.m_isTransparent;         
     }
     m_nodataMapping = modified_nodataMapping;
     setTransparent = new_setTransparent;
   }

   /** Get the nodata mapping information
    *  @return nodata mapping vector
    */
   public Vector getNodataMapping()
   {
     // This is the live vector, so changes made through it affect this object. A removal replaces
     // the vector, and a reference taken earlier then no longer tracks it.
     return m_nodataMapping;
   }

  /** Get the Image Alpha value
   *  @return Image alpha value
   */
   public int getAlpha()
   {
     return m_alpha;
   }

  /** Sets the Image Alpha Value
   *  @param alpha Image Alpha Value
   */
   public void setAlpha(int alpha)
   {
     // Negative values are stored as 0, which means no alpha layer. A positive value is used as a
     // layer number when the bands are built.
     if (alpha < 0)
       m_alpha = 0;
     else
       m_alpha = alpha;
   }

  /** Gets the sublayer number which is assigned to RED in the generated RenderedImage (1-based)
   *  @return Sublayer number
   */
  public int getRed()
  {
    return m_red;
  }

  /** Sets the sublayer number which is assigned to RED in the generated RenderedImage (1-based)
   *  @param sl Sublayer number
   */
  public void setRed(int sl)
  {
    m_red = sl;
  }

  /** Gets the sublayer number which is assigned to GREEN in the generated RenderedImage (1-based)
   *  @return Sublayer number
   */
  public int getGreen()
  {
    return m_green;
  }

  /** Sets the sublayer number which is assigned to GREEN in the generated RenderedImage (1-based)
   *  @param sl Sublayer number
   */
  public void setGreen(int sl)
  {
    m_green = sl;
  }

  /** Gets the sublayer number which is assigned to BLUE in the generated RenderedImage (1-based)
   *  @return Sublayer number
   */
  public int getBlue()
  {
    return m_blue;
  }

  /** Sets the sublayer number which is assigned to BLUE in the generated RenderedImage (1-based)
   *  @param sl Sublayer number
   */
  public void setBlue(int sl)
  {
    m_blue = sl;
  }


  /** Returns true if GeoRaster has colormap
   *  @return flag indicating wheter GeoRaster has disjoint colormap
   */
  public boolean hasColormap()
  {
    // A colormap applies only when red, green and blue select one and the same layer.
    if (m_red == m_blue && m_red == m_green)
    {
      Vector subLayers = m_georaster.getMetadataObject().getLayerInfo().getSubLayers();
      SubLayerInfo sl = null;
      SubLayerInfo osl = m_georaster.getMetadataObject().getLayerInfo().getObjectLayer();
      // The layer number is 1-based here, so layer n is sublayer entry n-1. The object layer's
      // colormap is used when the sublayer has none.
      if (subLayers != null && subLayers.size() >= m_red)
        sl = (SubLayerInfo)subLayers.elementAt((m_red-1));

      if ((sl!=null && sl.getColormap()!=null && sl.getColormap().getColormapEntries().length > 0) ||
         (osl!=null && osl.getColormap()!=null && osl.getColormap().getColormapEntries().length > 0))
        return true;
      else
        return false;
    }
    else
      return false;
  }

  /** Returns true if GeoRaster has colormap on a given band
   *  @param bands array of a single band number
   *  @return flag indicating wheter GeoRaster has disjoint colormap
   */
  private boolean hasColormap(int[] bands)
  {
    GeorColormap colormap = getColormap(bands);
    if (colormap == null)
      return false;
    else
      return true;
  }

  // returns the colormap if any or null
  private GeorColormap getColormap(int[] bands)
  {
    // Only a single band can carry a colormap. Any other count returns null.
    if (bands == null || bands.length != 1)
      return null;

    Vector subLayers = m_georaster.getMetadataObject().getLayerInfo().getSubLayers();
    // Bands are 0-based here, so the number is used directly as the sublayer index. The sublayer's
    // colormap wins over the object layer's.
    if ( (subLayers != null) && (subLayers.size() > bands[0]) )
    {
      SubLayerInfo sl = (SubLayerInfo)subLayers.elementAt(bands[0]);
      if (sl != null && sl.getColormap() != null && sl.getColormap().getColormapEntries().length > 0)
        return sl.getColormap();      
    }
    SubLayerInfo osl = m_georaster.getMetadataObject().getLayerInfo().getObjectLayer();
    if (osl != null && osl.getColormap() != null && osl.getColormap().getColormapEntries().length > 0)
      return osl.getColormap();
    else
      return null;
  }

  /** Returns true GeoRaster has grayscale
   *  @return boolean true if GeoRaster has disjoint grayscale
   */
  public boolean hasGrayscale()
  {
    if (m_red == m_blue && m_red == m_green)
    {
      Vector subLayers = m_georaster.getMetadataObject().getLayerInfo().getSubLayers();

      if (subLayers != null && subLayers.size() >= m_red)
      {
        SubLayerInfo sl = (SubLayerInfo)subLayers.elementAt((m_red-1));
        if (sl!=null && sl.getGrayscale()!=null && sl.getGrayscale().getGrayscale().length > 0)
          return true;
      }

      SubLayerInfo osl = m_georaster.getMetadataObject().getLayerInfo().getObjectLayer();
      if (osl!=null && osl.getGrayscale() !=null && osl.getGrayscale().getGrayscale().length >0)
        return true;
      else
        return false;
    }
    else
      return false;
  }

  /** Returns true GeoRaster has grayscale on a given band
   *  @param bands a single band number in an array
   *  @return boolean true if GeoRaster has disjoint grayscale
   */
  private boolean hasGrayscale(int[] bands)
  {
    GeorGrayscale grayscale = getGreyscale(bands);
    if (grayscale == null)
      return false;
    else
      return true;
  }

  // returns the grayscale if any or null
  private GeorGrayscale getGreyscale(int[] bands)
  {
    if (bands == null || bands.length != 1)
      return null;

    // Bands are 0-based here. The sublayer's grayscale wins over the object layer's.
    Vector subLayers = m_georaster.getMetadataObject().getLayerInfo().getSubLayers();
    if ( (subLayers != null) && (subLayers.size() > bands[0]) )
    {
      SubLayerInfo sl = (SubLayerInfo)subLayers.elementAt(bands[0]);
      if (sl != null && sl.getGrayscale() != null && sl.getGrayscale().getGrayscale().length > 0)
        return sl.getGrayscale();
    }
    SubLayerInfo osl = m_georaster.getMetadataObject().getLayerInfo().getObjectLayer();
    if (osl != null && osl.getGrayscale() != null && osl.getGrayscale().getGrayscale().length > 0)
      return osl.getGrayscale();
    else
      return null;
  }

  /** Returns a non-cropped RenderedImage (fastest method)
   *  The level will reduce the original raster image size by a factor of 2^level.
   *  @param level detail level
   *  @throws GeoRasterException
   *  @throws IOException
   *  @throws Exception
   *  @return RenderedImage RenderedImage
   */
  public RenderedImage getRasterImage(int level) throws Exception
  {
    return getRasterImage(level, null);
  }

  /** Returns a non-cropped RenderedImage (fastest method)
   *  The level will reduce the original raster image size by a factor of 2^level.
   *  @param level detail level
   *  @param parameters an array of parameters for the extension.
   *  @throws GeoRasterException
   *  @throws IOException
   *  @throws Exception
   *  @return RenderedImage RenderedImage
   */
  public RenderedImage getRasterImage(int level, double[] parameters) throws Exception
  {
    return getRasterImage(level, "NONE", 75, parameters);
  }

  /** get a non-cropped compressed RenderedImage (with GeoRaster levels feature)
   *  The level will reduce the original raster image size by a factor of 2^level.
   *  You can use existing compressions: "NONE", "JPEG-B", "JPEG-F", or "DEFLATE".
   *  Use the compression "NONE" for Colormap and Grayscale images.
   *  @param level detail level
   *  @param compressiontype NONE, JPEG-B, JPEG-F or DEFLATE
   *  @param quality of the compression: 50 means 50% 
   *  @throws GeoRasterException
   *  @throws IOException
   *  @throws Exception
   *  @return decompressed RenderedImage
   *  
   */
  public RenderedImage getRasterImage(int level, String compressiontype,
                                      int quality) throws Exception
  {
    return getRasterImage(level, compressiontype, quality, null);
  }

  /** get a non-cropped compressed RenderedImage (with GeoRaster levels feature)
   *  The level will reduce the original raster image size by a factor of 2^level.
   *  You can use existing compressions: "NONE", "JPEG-B", "JPEG-F", or "DEFLATE".
   *  Use the compression "NONE" for Colormap and Grayscale images.
   *  @param level detail level
   *  @param compressiontype NONE, JPEG-B, JPEG-F or DEFLATE
   *  @param quality of the compression: 50 means 50% 
   *  @param parameters an array of parameters for the extension.
   *  @throws GeoRasterException
   *  @throws IOException
   *  @throws Exception
   *  @return decompressed RenderedImage
   *  
   */
  public RenderedImage getRasterImage(int level, String compressiontype,
                                      int quality, double[] parameters)
    throws Exception
  {
    // The full extent is requested from 0 up to the raster dimensions, and the bounds are
    // collected in a fresh four-entry array.
    return getRasterImage(level, 0, 0, (int)getDimension().getHeight(),
                          (int)getDimension().getWidth(),
                          compressiontype, quality, new long[4], parameters);
  }

  /** Returns a cropped RenderedImage.  The view is defined with an
   *  input geometry area (NOT in the Pyramid coordinate system)
   *  Additional parameters must be set on the GeoRasterImage object if
   *  more than one sublayer is seen in the GeoRaster. The level indicates
   *  the level of pyramiding (normally 0).
   *  The level will reduce the original raster image size by a factor of 2^level.
   *  @param level detail level (0=no pyramids) (2^level=paramlevel)
   *  @param geometry Cropping geometry area in raster coordinate system (not the pyramid coordinate system)
   *  @throws GeoRasterException
   *  @throws IOException
   *  @return RenderedImage
   */
   public RenderedImage getRasterImage(int level, JGeometry geometry, long[] bounds) throws
       GeoRasterException, IOException
   {
     return getRasterImage(level, geometry, bounds, null);
   }

   public RenderedImage getRasterImage(int level, JGeometry geometry, long[] bounds, double[] parameters) throws
       GeoRasterException, IOException
  {
     return  getRasterImage(level, geometry, "NONE", 75, bounds, parameters);  // no compression
  }

   public RenderedImage getRasterImage(int level, JGeometry geometry,
                                       String compressiontype, int quality, long[] bounds) throws
       GeoRasterException, IOException
   {
     return getRasterImage(level, geometry, compressiontype, quality, bounds, null);
   }

   public RenderedImage getRasterImage(int level, JGeometry geometry,
                                       String compressiontype, int quality, long[] bounds, double[] parameters)
       throws
       GeoRasterException, IOException
   {
     // Only two-dimensional geometries are used. A null or 3D geometry returns null.
     if (geometry != null && geometry.getDimensions() == 2)
     {
       // NEED TO CHANGE THIS TO COORDINATE CLASS ETC.!
       double[] mbr = m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(geometry, level).getMBR();
       // Cell coordinates are truncated toward zero when converted to long.
       long x1 = (long)mbr[0];
       long y1 = (long)mbr[1];
       long x2 = (long)mbr[2];
       long y2 = (long)mbr[3];
       if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null)
       {
         // The window is made relative to the raster's upper-left corner. With an upper-left
         // coordinate of 1000 and an MBR of 1010..1050, the request covers 10..50.
         x1 = x1 - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
         x2 = x2 - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
       }

       if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null)
       {
         y1 = y1 - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
         y2 = y2 - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
       }

       return getRasterImage(level, x1, y1, x2, y2, compressiontype, quality, bounds, parameters);
     }
     return null;
   }

   /** Returns a cropped RenderedImage.  The view is defined with an
   *  input AOI (area-of-interest) rectangle (NOT in the Pyramid coordinate system)
   *  Additional parameters must be set on the GeoRasterImage object if
   *  more than one sublayer is seen in the GeoRaster. The level indicates
   *  the level of pyramiding (normally 0).
   *  @param minX Minimum X pixel location in AOI rectangle (NOT in the Pyramid coordinate system)
   *  @param minY Minimum Y pixel location in AOI rectangle (NOT in the Pyramid coordinate system)
   *  @param maxX Maximum X pixel location in AOI rectangle (NOT in the Pyramid coordinate system)
   *  @param maxY Maximum Y pixel location in AOI rectabgle (NOT in the Pyramid coordinate system)
   *  @throws GeoRasterException
   *  @throws IOException
   *  @return RenderedImage RenderedImage.
   */
   public RenderedImage getRasterImage(int level, long minX, long minY,
                                       long maxX, long maxY, long[] bounds)
       throws
       GeoRasterException, IOException
   {
     return getRasterImage(level, minX, minY, maxX, maxY, bounds, null);
   }

   /** Returns a cropped RenderedImage.  The view is defined with an
   *  input AOI (area-of-interest) rectangle (NOT in the Pyramid coordinate system)
   *  Additional parameters must be set on the GeoRaster Image object if
   *  more than one sublayer is seen in the GeoRaster. The level indicates
   *  the level of pyramiding (normally 0).
   *  @param minX Minimum X pixel location in AOI rectangle (NOT in the Pyramid coordinate system)
   *  @param minY Minimum Y pixel location in AOI rectangle (NOT in the Pyramid coordinate system)
   *  @param maxX Maximum X pixel location in AOI rectangle (NOT in the Pyramid coordinate system)
   *  @param maxY Maximum Y pixel location in AOI rectabgle (NOT in the Pyramid coordinate system)
   *  @param parameters an array of parameters for the extension.  
   *  @throws GeoRasterException
   *  @throws IOException
   *  @throws Exception
   *  @return RenderedImage RenderedImage.
   */
  public RenderedImage getRasterImage(int level, long minX,
                                      long minY, long maxX, long maxY,
                                      long[] bounds, double[] parameters)
    throws
    GeoRasterException, IOException
  {
    return getRasterImage(level, minX, minY, maxX, maxY, "NONE", 75, bounds, parameters);
  }

   /** Returns a cropped RenderedImage.  The view is defined with an
   *  input AOI (area-of-interest) rectangle (NOT in the Pyramid coordinate system)
   *  Additional parameters must be set on the GeoRasterImage object if
   *  more than one sublayer is seen in the GeoRaster. The level indicates
   *  the level of pyramiding (normally 0).
   *  The level will reduce the original raster image size by a factor of 2^level.
   *  @param minX Minimum X pixel location in AOI rectangle (NOT in the Pyramid coordinate system)
   *  @param minY Minimum Y pixel location in AOI rectangle (NOT in the Pyramid coordinate system)
   *  @param maxX Maximum X pixel location in AOI rectangle (NOT in the Pyramid coordinate system)
   *  @param maxY Maximum Y pixel location in AOI rectabgle (NOT in the Pyramid coordinate system)
   *  @param compressiontype NONE, JPEG-B, or JPEG-F 
   *  @param quality 1--100, JPEG quality index
   *  @throws GeoRasterException
   *  @throws IOException
   *  @throws Exception
   *  @return RenderedImage RenderedImage.
   */

   public RenderedImage getRasterImage(int level, long minX,
                                       long minY, long maxX, long maxY,
                                      String compressiontype, int quality, long[] bounds)
       throws
       GeoRasterException, IOException
   {
     return getRasterImage(level, minX, minY, maxX, maxY, compressiontype, quality, bounds, null);
   }

  /** Returns a cropped RenderedImage.  The view is defined with an
  *  input AOI (area-of-interest) rectangle (NOT in the Pyramid coordinate system)
  *  Additional parameters must be set on the GeoRasterImage object if
  *  more than one sublayer is seen in the GeoRaster. The level indicates
  *  the level of pyramiding (normally 0).
  *  The level will reduce the original raster image size by a factor of 2^level.
  *  @param minX Minimum X pixel location in AOI rectangle (NOT in the Pyramid coordinate system)
  *  @param minY Minimum Y pixel location in AOI rectangle (NOT in the Pyramid coordinate system)
  *  @param maxX Maximum X pixel location in AOI rectangle (NOT in the Pyramid coordinate system)
  *  @param maxY Maximum Y pixel location in AOI rectabgle (NOT in the Pyramid coordinate system)
  *  @param compressiontype NONE, JPEG-B, or JPEG-F 
  *  @param quality 1--100, JPEG quality index
  *  @param parameters an array of parameters for the extension. 
  *  @throws GeoRasterException
  *  @throws IOException
  *  @throws Exception
  *  @return RenderedImage RenderedImage.
  */

  public RenderedImage getRasterImage(int level, long minX,
                                      long minY, long maxX, long maxY,
                                      String compressiontype, int quality,
                                      long[] bounds,
                                      double[] parameters) throws
      GeoRasterException, IOException
  {
    String bands = getBandsString();
    if (isVM)  // use VM's extension
    {
      return getRasterImageVM(level, minX, minY, maxX, maxY, bands, compressiontype, quality, null, bounds, parameters);
    }

    //NEED TO CHECK THE MIN AND MAX COORDINATES
    //MAKE SURE THEY ARE IN THE GEORASTER IMAGE RANGE
    long y = minY;
    long x = minX;
    long h = maxY;
    long w = maxX;

    // Each pyramid level halves the size, so level 2 divides the dimensions by 4.
    int scale = (int)Math.pow(2, level);

    Dimension dim = getDimension();
    if (h > (int)(dim.getWidth() / scale) - 1)
      h = (int)(dim.getWidth() / scale) - 1;
    if (w > (int)(dim.getHeight() / scale) - 1)
      w = (int)(dim.getHeight() / scale) - 1;
    if (y < 0) y = 0;
    if (x < 0) x = 0;

    RasterInfo ri = m_georaster.getMetadataObject().getRasterInfo();
    int cell_depth = ri.getCellDepthBits();
    String cellDepth = ri.getCellDepth();
    String interleaving = ri.getInterleaving();

    int[] int_bands = getBandsFromString(bands);
    int nbands = int_bands.length;

    boolean isPromoted = false;

    // Image processing and transparency both request pixel-interleaved data, whatever interleaving
    // the raster is stored with.
    if ( (m_IP_operation != IP_NONE) || setTransparent)
    {
      interleaving = "BIP";
    }

    // ---------------------------------------------
    //     Image doesn't have color map
    //     or Grayscale
    // ---------------------------------------------
    if (!hasColormap(int_bands) && !hasGrayscale(int_bands))
    {
      // Sub-byte samples are requested as 8BIT_U, one sample per byte, whenever packed bits cannot
      // be used directly: multiple bands, transparency, JPEG compression, or an image-processing
      // step. isPromoted tells adjustValues to stretch them afterwards.
      if ( (cell_depth < 8) &&
          ( (nbands > 1) || setTransparent ||
           "JPEG-F".equalsIgnoreCase(compressiontype) ||
           "JPEG-B".equalsIgnoreCase(compressiontype) ||
           (m_IP_operation != IP_NONE)
          ))
      {
        cellDepth = "8BIT_U";
        isPromoted = true;
      }
    }
    // ------------------------------------
    //   Grayscale or colormap image
    // ------------------------------------
    else
    {
      // Colormap and grayscale data are always fetched uncompressed, because the palette indices
      // must arrive unchanged. Any requested compression is ignored.
      compressiontype = "NONE";
    }

    byte[] data = m_georaster.getRasterObject().
        getRasterSubset(level, x, y, w, h, bands, nbands, cellDepth,
                        compressiontype, interleaving, quality, bounds, parameters);
    // When the subset call returns no data, the method returns null, and adjustValues and image
    // construction are skipped.
    if (data == null) return null;

    // -----------------------------------
    //    Decompression
    // -----------------------------------
    if (!"NONE".equals(compressiontype))
    {
      if ("DEFLATE".equals(compressiontype))
      {
        data = decompressDataDeflate(data);
      }
      else if ("JPEG-B".equals(compressiontype))
      {
        data = decompressDataJPEG("JPEG-B",
                                  data, nbands, interleaving, quality);
      }
      else if ("JPEG-F".equals(compressiontype))
      {
        data = decompressDataJPEG("JPEG-F",
                                  data, nbands, interleaving, quality);
      }

    }

    // The bounds are inclusive, so a window from 0 to 255 produces 256 pixels.
    long ri_hght = h - y + 1;
    long ri_wdth = w - x + 1;

    adjustValues(data, isPromoted);

    return getRenderedImage(data, ri_wdth, ri_hght, int_bands, cellDepth, interleaving, false);
  }
  
  public RenderedImage getRasterImage(int level, long minX,
                                      long minY, long maxX, long maxY,
                                      String bands,
                                      long[] bounds) throws
                                        GeoRasterException, IOException
  {
    return getRasterImage(level, minX, minY, maxX, maxY, bands, "NONE",
                          75, bounds, null);
  }                                                    
  
 public RenderedImage getRasterImage(int level, long minX,
                                      long minY, long maxX, long maxY,
                                      String bands,
                                      long[] bounds,
                                      double[] parameters) throws
                                        GeoRasterException, IOException
  {
    return getRasterImage(level, minX, minY, maxX, maxY, bands, "NONE",
                          75, bounds, parameters);
  }                                

 public RenderedImage getRasterImage(int level, long minX,
                                      long minY, long maxX, long maxY,
                                      String bands,
                                      String compressiontype, int quality,
                                      long[] bounds) throws
                                        GeoRasterException, IOException
  {
    return getRasterImage(level, minX, minY, maxX, maxY, bands, compressiontype,
                          quality, bounds, null);
  }
  
  public RenderedImage getRasterImage(int level, long minX,
                                      long minY, long maxX, long maxY,
                                      String bands,
                                      String compressiontype, int quality,
                                      long[] bounds,
                                      double[] parameters) throws
                                          GeoRasterException, IOException
  {
     if (isVM)  // use VM's extension
     {
       return getRasterImageVM(level, minX, minY, maxX, maxY, bands, compressiontype, quality, null, bounds, parameters);
     }

    //NEED TO CHECK THE MIN AND MAX COORDINATES
    //MAKE SURE THEY ARE IN THE GEORASTER IMAGE RANGE
    long y = minY;
    long x = minX;
    long h = maxY;
    long w = maxX;

    int scale = (int)Math.pow(2, level);
    
    Dimension dim = getDimension();
    if (h > (int)(dim.getWidth() / scale) - 1)
      h = (int)(dim.getWidth() / scale) - 1;
    if (w > (int)(dim.getHeight() / scale) - 1)
      w = (int)(dim.getHeight() / scale) - 1;
    if (y < 0) y = 0;
    if (x < 0) x = 0;

    RasterInfo ri = m_georaster.getMetadataObject().getRasterInfo();
    int cell_depth = ri.getCellDepthBits();
    String cellDepth = ri.getCellDepth();
    String interleaving = ri.getInterleaving();

    int[] int_bands = getBandsFromString(bands);
    int nbands = int_bands.length;

    boolean isPromoted = false;

    if ( (m_IP_operation != IP_NONE) || setTransparent)
    {
      interleaving = "BIP";
    }

    // ---------------------------------------------
    //     Image doesn't have color map
    //     or Grayscale
    // ---------------------------------------------
    if (!hasColormap(int_bands) && !hasGrayscale(int_bands))
    {
      if ( (cell_depth < 8) &&
          ( (nbands > 1) || setTransparent ||
           "JPEG-F".equalsIgnoreCase(compressiontype) ||
           "JPEG-B".equalsIgnoreCase(compressiontype) ||
           (m_IP_operation != IP_NONE)
          ))
      {
        cellDepth = "8BIT_U";
        isPromoted = true;
      }
    }
    // ------------------------------------
    //   Grayscale or colormap image
    // ------------------------------------
    else
    {
      compressiontype = "NONE";
    }

    byte[] data = m_georaster.getRasterObject().
        getRasterSubset(level, x, y, w, h, bands, nbands, cellDepth,
                        compressiontype, interleaving, quality,
                        bounds, parameters);
    if (data == null) return null;

    // -----------------------------------
    //    Decompression
    // -----------------------------------
    if (!"NONE".equals(compressiontype))
    {
      if ("DEFLATE".equals(compressiontype))
      {
        data = decompressDataDeflate(data);
      }
      else if ("JPEG-B".equals(compressiontype))
      {
        data = decompressDataJPEG("JPEG-B",
                                  data, nbands, interleaving, quality);
      }
      else if ("JPEG-F".equals(compressiontype))
      {
        data = decompressDataJPEG("JPEG-F",
                                  data, nbands, interleaving, quality);
      }

    }

    long ri_hght = h - y + 1;
    long ri_wdth = w - x + 1;

    adjustValues(data, isPromoted);

    return getRenderedImage(data, ri_wdth, ri_hght, int_bands, cellDepth, interleaving, true);
  }

  // adjust pixel values if this is a promoted image (if no colors added)
  private void adjustValues(byte[] data, boolean promoted)
  {
    m_promotedNodataMapping = null;
    // Stretching happens only for data that was promoted to 8BIT_U. It is skipped when
    // setKeepValues(true) asks for raw values, and when an image-processing operation is active,
    // because the raw values and band statistics then go on to RasterImage.
    if (promoted && !keepValues && m_IP_operation == IP_NONE)
    {
      byte[] lut = null;
      int cell_depth = m_georaster.getMetadataObject().getRasterInfo().
          getCellDepthBits();
      // The step spreads the sub-byte range over 0..255, so that the top value maps to 255. For 1
      // bit the step is 255 (0, 255), for 2 bits it is 85 (0, 85, 170, 255), and for 4 bits it is
      // 17 (value*17).
      int colorStep = -1;
      if (cell_depth == 1)
      {
        colorStep = 255;
        lut = new byte[]
            {
            //
            (byte) 0, //0                  00000000
            (byte) (colorStep + 0) //1      11111111
        };
      }
      else if (cell_depth == 2)
      {
        colorStep = 85;
        lut = new byte[]
            {
            //
            (byte) 0, //00                 00000000
            (byte) (colorStep * 1), //01   01010101
            (byte) (colorStep * 2), //10   10101010
            (byte) (colorStep * 3) //11    11111111
        };
      }
      else if (cell_depth == 4)
      {
        colorStep = 17;
        lut = new byte[]
            {
            //
            (byte) 0, //0000               00000000 
            (byte) (colorStep * 1), //0001 00010001
            (byte) (colorStep * 2), //0010 00100010
            (byte) (colorStep * 3), //0011 00110011  
            (byte) (colorStep * 4), //0100 01000100
            (byte) (colorStep * 5), //0101 01010101
            (byte) (colorStep * 6), //0110 01100110
            (byte) (colorStep * 7), //0111 01110111
            (byte) (colorStep * 8), //1000 10001000
            (byte) (colorStep * 9), //1001 10011001
            (byte) (colorStep * 10), //1010 10101010
            (byte) (colorStep * 11), //1011 10111011
            (byte) (colorStep * 12), //1100 11001100
            (byte) (colorStep * 13), //1101 11011101
            (byte) (colorStep * 14), //1110 11101110
            (byte) (colorStep * 15) //1111   11111111

        };
      }
      // ----------------------------
      // Modified data values
      // ----------------------------
      int index = 0;
      while (index < data.length)
      {
        try
        {
          while (index < data.length)
          {
            // Each byte holds one promoted sample, 0 to 2^bits-1, and is replaced by its 8-bit
            // stretch. A byte outside the table, including any value of 128 or more (which reads
            // as a negative index), throws here.
            data[index] = lut[data[index]];
            index++;
          }
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
          // A value the table cannot map becomes 0xFF. The outer loop then resumes the inner one
          // at the next byte, so one bad value does not stop the rest of the conversion.
          data[index] = (byte) 0xFF;
          index++;
        }
      }
      // ----------------------------
      // Modified nodata mapping 
      // ----------------------------

      if (m_nodataMapping.size() > 0)
      {
        double input_max = 0;
        double input_min = 0;
        double output_max = 255;

        switch (cell_depth)
        {
          case 1:
            input_max = 1;
            break;
          case 2:
            input_max = 3;
            break;
          case 4:
            input_max = 15;
            break;
        }

        m_promotedNodataMapping = new Vector<NodataMapping>();
        Iterator mappingIt = m_nodataMapping.iterator();
        while ( mappingIt.hasNext() )
        {
          NodataMapping original = (NodataMapping) mappingIt.next();
          NodataMapping mapping = new NodataMapping(original.m_nodata_start, original.m_nodata_end,
              original.m_new_value, original.m_isTransparent);
          mapping.m_isRange = original.m_isRange;
          m_promotedNodataMapping.add(mapping);
          // Nodata values are rescaled onto the same 0..255 scale as the pixels, so that they
          // still match after the stretch. For 4-bit data a nodata value of 3 becomes 3*255/15 =
          // 51, which is what the table gives for 3 (17*3). Copies are rescaled, so the mappings
          // set on this object keep their values for the next fetch.
          mapping.m_nodata_start = mapping.m_nodata_start * output_max /
              input_max;
          if (mapping.m_isRange == true)
          {
            mapping.m_nodata_end = mapping.m_nodata_end * output_max /
                input_max;
          }
          if (mapping.m_new_value != null)
          {
            mapping.m_new_value = mapping.m_new_value * output_max /
                input_max;
          }
        }
      }
    }
  }

  // returns a RenderedImage
  private RenderedImage getRenderedImage(byte[] data,
                                         long width,
                                         long height, int[] bands, 
                                         String cellDepth, String interleaving, 
                                         boolean isWorldCoord)
      throws GeoRasterException, IOException
  {

    RasterImage ri = new RasterImage(data,
                                     width,
                                     height,
                                     bands.length, cellDepth, interleaving);
    // Any positive alpha value marks the image as having an alpha band.
    if (getAlpha() > 0)
    {
      ri.setHasAlpha(true);
    }

    // check if there is only one band and it contains color map img type
    if (hasColormap(bands)) {
      // A colormap or grayscale is attached only for single-band output, because the lookups
      // return null for any other band count.
      ri.setColormap(getColormap(bands));
    }

    // check if gray scale, set grayscale data
    if (hasGrayscale(bands)) {
      ri.setGrayscale(getGreyscale(bands));
    }

    if (m_nodataMapping.size() > 0)
    {
      // RasterImage receives this object's own mapping vector, or the copies adjustValues
      // rescaled for this image.
      ri.setNodataMappings(m_promotedNodataMapping != null ? m_promotedNodataMapping : m_nodataMapping);
    }
    
    if (m_IP_operation != IP_NONE)
    {
      // Image-processing output needs the band statistics captured by setGlobalIPOperation, which
      // are passed on here for each colour.
      ri.setImageProcessing(m_IP_operation);
      ri.setBandStatistics("red", m_red_src_min, m_red_src_max,
                           m_red_src_std, m_red_src_mean, m_red_histogram);
      ri.setBandStatistics("green", m_green_src_min, m_green_src_max,
                           m_green_src_std, m_green_src_mean, m_green_histogram);
      ri.setBandStatistics("blue", m_blue_src_min, m_blue_src_max,
                           m_blue_src_std, m_blue_src_mean, m_blue_histogram);

    }

    return ri.getRenderedImage(isWorldCoord);

  }
  
  // get the returned BMBR geometry
  public JGeometry getOutArea()
  {
    // This stays null until a reprojection has run, and afterwards holds the area from the last
    // reprojection.
    return m_outArea;
  }
  
  /** Reprojects a cropped RenderedImage.  The view is defined with an
   *  input geometry area (NOT in the Pyramid coordinate system)
   *  Additional parameters must be set on the GeoRasterImage object if
   *  more than one sublayer is seen in the GeoRaster. The level indicates
   *  the level of pyramiding (normally 0).
   *  The level will reduce the original raster image size by a factor of 2^level.
   *  @param level detail level (0=no pyramids) (2^level=paramlevel)
   *  @param geometry Cropping geometry area in raster coordinate system (not the pyramid coordinate system)
   *  @param srs        Spatial Reference System of the geometry
   *  @param srid       Spatial Reference ID of the geometry: if -1 use input geometry srs
   *  @param parameters an array of parameters for the extension.  
   *  @throws GeoRasterException
   *  @throws IOException
   *  @return RenderedImage
   */

  public RenderedImage getReprojectedRasterImage(int level, JGeometry geometry,
                                                 String srs, int srid, 
                                                 long[] bounds, double[] parameters) throws
      GeoRasterException, IOException
  {
    return getReprojectedRasterImage(level, geometry, srs, "NONE", 75, srid, bounds, parameters);
  }
  
  /**
   * Builds the same selection as getBandsString but keeps the 1-based layer numbers, because it
   * feeds the reprojection call that takes layers rather than bands.
   */
  private String getLayersString()
  {
    if ( m_IP_operation != IP_NONE)
    {
      if (m_red == m_green && m_red == m_blue)
      {
        return "" + m_red;
      }
      else
      {
        return m_red + "," + m_green + "," + m_blue;
      }
    }

    if ("32BIT_REAL".equals(m_georaster.getMetadataObject().getRasterInfo().
                            getCellDepth()))
    {
      if (hasColormap() || hasGrayscale())
      {
        return "" + m_red;
      }
      else
      {
        if (getAlpha() > 0)
        {
          return m_red + "," + m_green + "," + m_blue + "," +
              getAlpha();
        }
        else {
          return m_red + "," + m_green + "," + m_blue;
        }
      }
    }
    else
    {
      if (getAlpha() > 0)
      {
        if (m_red == m_green && m_red == m_blue)
          return m_red + "," + getAlpha();
        else
          return m_red + "," + m_green + "," + m_blue + "," +
              getAlpha();
      }
      else
      {
        if (m_red == m_green && m_red == m_blue)
          return m_red + "";
        else
          return m_red + "," + m_green + "," + m_blue;
      }
    }
 
  }

  /** Reprojects a cropped RenderedImage.  The view is defined with an
   *  input geometry area (NOT in the Pyramid coordinate system)
   *  Additional parameters must be set on the GeoRasterImage object if
   *  more than one sublayer is seen in the GeoRaster. The level indicates
   *  the level of pyramiding (normally 0).
   *  The level will reduce the original raster image size by a factor of 2^level.
   *  @param level detail level (0=no pyramids) (2^level=paramlevel)
   *  @param geometry Cropping geometry area in raster coordinate system (not the pyramid coordinate system)
   *  @param srs        Spatial Reference System of the geometry
   *  @param compressiontype NONE, JPEG-B, or JPEG-F 
   *  @param quality 1--100, JPEG quality index
   *  @param srid       Spatial Reference ID of the geometry: if -1 use input geometry srs
   *  @param parameters an array of parameters for the extension.  
   *  @throws GeoRasterException
   *  @throws IOException
   *  @throws Exception
   *  @return RenderedImage RenderedImage
   */

  public RenderedImage getReprojectedRasterImage(int level, JGeometry geometry,
                                                 String srs, String compressiontype,
                                                 int quality, int srid, long[] bounds, double[] parameters) throws
      GeoRasterException, IOException
  {
    if (geometry != null && geometry.getDimensions() == 2)
    {
      if (isVM)  // use VM's extension
      {
        double[] mbr = m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(geometry, level).getMBR();
        // In the mosaic path the cell MBR is passed without the upper-left offset, together with
        // the SRID as a string.
        return getRasterImageVM(level, (long)mbr[0], (long)mbr[1], (long)mbr[2], (long)mbr[3], null, compressiontype, quality, Integer.toString(srid), bounds, parameters);
      }


      RasterInfo ri = m_georaster.getMetadataObject().getRasterInfo();
      int cell_depth = ri.getCellDepthBits();
      String cellDepth = ri.getCellDepth();
      String interleaving = ri.getInterleaving();

      int[] int_bands = getBandsFromString(getBandsString());
      int nbands = int_bands.length;


      boolean isPromoted = false;

      if ( (m_IP_operation != IP_NONE) || setTransparent)
      {
        interleaving = "BIP";
      }

      // ---------------------------------------------
      //     Image doesn't have color map
      //     or Grayscale
      // ---------------------------------------------

      if (!hasColormap(int_bands) && !hasGrayscale(int_bands))
      {
        if ( (cell_depth < 8) &&
            ( (nbands > 1) || setTransparent ||
             "JPEG-F".equalsIgnoreCase(compressiontype) ||
             "JPEG-B".equalsIgnoreCase(compressiontype) ||
             (m_IP_operation != IP_NONE)
            ))
        {
          cellDepth = "8BIT_U";
          isPromoted = true;
        }
      }

      else
      {
        compressiontype = "NONE";
      }
      String layers = getLayersString();

      byte[] data = m_georaster.getRasterObject().getReprojectedRasterSubset(level,
          geometry, srs, layers, nbands, cellDepth,
          compressiontype, interleaving, quality, srid, bounds, parameters);

      if (data == null)
      {
        return null;
      }
      // -----------------------------------
      //    Decompression
      // -----------------------------------
      if (!"NONE".equals(compressiontype))
      {
        if ("DEFLATE".equals(compressiontype))
        {
          data = decompressDataDeflate(data);
        }
        else if ("JPEG-B".equals(compressiontype))
        {
          data = decompressDataJPEG("JPEG-B",
                                    data, nbands, interleaving, quality);
        }
        else if ("JPEG-F".equals(compressiontype))
        {
          data = decompressDataJPEG("JPEG-F",
                                    data, nbands, interleaving, quality);
        }
      }

      // This is the area reported by the last reprojection. getOutArea returns it until the next
      // reprojection replaces it.
      m_outArea = m_georaster.getRasterObject().getOutArea();
      long minX, minY, maxX, maxY;
      long hght, wdth;

      // The size of the reprojected image comes from bounds as it stands after the fetch, not from
      // the requested window, so bounds must be non-null with at least four entries. For example,
      // {10,20,109,69} gives a width of 100 and a height of 50.
      minX = bounds[0];
      minY = bounds[1];
      maxX = bounds[2];
      maxY = bounds[3];
      hght = maxY - minY + 1;
      wdth = maxX - minX + 1;

      adjustValues(data, isPromoted);

      return getRenderedImage(data, wdth, hght, int_bands, cellDepth, interleaving, false);
    }
    return null;
  }
  
  /** Reprojects a cropped RenderedImage.  The view is defined with an
   *  input AOI (area-of-interest) rectangle (NOT in the Pyramid coordinate system)
   *  Additional parameters must be set on the GeoRasterImage object if
   *  more than one sublayer is seen in the GeoRaster. The level indicates
   *  the level of pyramiding (normally 0).
   * The level will reduce the original raster image size by a factor of 2^level.
   *  @param level detail level (0=no pyramids) (2^level=paramlevel)
   *  @param minX Minimum X pixel location in AOI rectangle (NOT in the Pyramid coordinate system)
   *  @param minY Minimum Y pixel location in AOI rectangle (NOT in the Pyramid coordinate system)
   *  @param maxX Maximum X pixel location in AOI rectangle (NOT in the Pyramid coordinate system)
   *  @param maxY Maximum Y pixel location in AOI rectabgle (NOT in the Pyramid coordinate system)
   *  @param srs        Spatial Reference System of the geometry
   *  @param srid       Spatial Reference ID of the geometry: if -1 use input geometry srs
   *  @param parameters an array of parameters for the extension.  
   *  @throws GeoRasterException
   *  @throws IOException
   *  @throws Exception
   *  @return RenderedImage RenderedImage.
   */

  public RenderedImage getReprojectedRasterImage(int level,
                                                 long minX, long minY,
                                                 long maxX, long maxY,
                                                 String srs, int srid,
                                                 long[] bounds,
                                                 double[] parameters) throws
      GeoRasterException, IOException
  {
     return getReprojectedRasterImage(level, minX, minY, maxX, maxY, srs,
                                      getBandsString(), "NONE", 75, srid,
                                      bounds, parameters);
  }    
  
  /** Reprojects a cropped RenderedImage.  The view is defined with an
   *  input AOI (area-of-interest) rectangle (NOT in the Pyramid coordinate system)
   *  Additional parameters must be set on the GeoRasterImage object if
   *  more than one sublayer is seen in the GeoRaster. The level indicates
   *  the level of pyramiding (normally 0).
   * The level will reduce the original raster image size by a factor of 2^level.
   *  @param level detail level (0=no pyramids) (2^level=paramlevel)
   *  @param minX Minimum X pixel location in AOI rectangle (NOT in the Pyramid coordinate system)
   *  @param minY Minimum Y pixel location in AOI rectangle (NOT in the Pyramid coordinate system)
   *  @param maxX Maximum X pixel location in AOI rectangle (NOT in the Pyramid coordinate system)
   *  @param maxY Maximum Y pixel location in AOI rectabgle (NOT in the Pyramid coordinate system)
   *  @param srs        Spatial Reference System of the geometry
   *  @param bands      String designating which bands to use
   *  @param srid       Spatial Reference ID of the geometry: if -1 use input geometry srs
   *  @param compressiontype NONE, JPEG-B, or JPEG-F 
   *  @param quality 1--100, JPEG quality index
   *  @param parameters an array of parameters for the extension.  
   *  @throws GeoRasterException
   *  @throws IOException
   *  @throws Exception
   *  @return RenderedImage RenderedImage.
   */

  public RenderedImage getReprojectedRasterImage(int level,
                                                 long minX, long minY,
                                                 long maxX, long maxY,
                                                 String srs,
                                                 String bands, String compressiontype,
                                                 int quality, int srid,
                                                 long[] bounds,
                                                 double[] parameters) throws
      GeoRasterException, IOException
  {

    if (isVM)  // use VM's extension
    {
      return getRasterImageVM(level, minX, minY, maxX, maxY, bands,
                  compressiontype, quality, Integer.toString(srid), bounds, parameters);
    }

    // NEED TO CHECK THE MIN AND MAX COORDINATES
    // MAKE SURE THEY ARE IN THE GEORASTER IMAGE RANGE
    long y = minY;
    long x = minX;
    long h = maxY;
    long w = maxX;

    int scale = (int)Math.pow(2, level);
    if (h > (int)(getDimension().getWidth() / scale) - 1)
      h = (int)(getDimension().getWidth() / scale) - 1;
    if (w > (int)(getDimension().getHeight() / scale) - 1)
      w = (int)(getDimension().getHeight() / scale) - 1;
    if (y < 0) y = 0;
    if (x < 0) x = 0;

    RasterInfo ri = m_georaster.getMetadataObject().getRasterInfo();
    int cell_depth = ri.getCellDepthBits();
    String cellDepth = ri.getCellDepth();
    String interleaving = ri.getInterleaving();

    int[] int_bands = getBandsFromString(bands);
    int nbands = int_bands.length;

    boolean isPromoted = false;

    if ( (m_IP_operation != IP_NONE) || setTransparent)
    {
      interleaving = "BIP";
    }

    // ---------------------------------------------
    //     Image doesn't have color map
    //     or Grayscale
    // ---------------------------------------------

    if (!hasColormap(int_bands) && !hasGrayscale(int_bands))
    {
      if ( (cell_depth < 8) &&
          ( (nbands > 1) || setTransparent ||
           "JPEG-F".equalsIgnoreCase(compressiontype) ||
           "JPEG-B".equalsIgnoreCase(compressiontype) ||
           (m_IP_operation != IP_NONE)
          ))
      {
        cellDepth = "8BIT_U";
        isPromoted = true;
      }
    }

    // ------------------------------------
    //   Grayscale or colormap image
    // ------------------------------------
    else
    {
      compressiontype = "NONE";
    }

    byte[] data = m_georaster.getRasterObject().
        getReprojectedRasterSubset(level, x, y, w, h, srs, bands, nbands, cellDepth,
                        compressiontype, interleaving, quality, srid, bounds, parameters);
   // The output area is recorded before the null check, so it is updated even when no data comes
   // back.
   m_outArea = m_georaster.getRasterObject().getOutArea();
    if (data == null) return null;
    // -----------------------------------
    //    Decompression
    // -----------------------------------
    if (!"NONE".equalsIgnoreCase(compressiontype))
    {
      if ("DEFLATE".equalsIgnoreCase(compressiontype))
      {
        data = decompressDataDeflate(data);
      }
      else if ("JPEG-B".equalsIgnoreCase(compressiontype))
      {
        data = decompressDataJPEG("JPEG-B",
                                  data, nbands, interleaving, quality);
      }
      else if ("JPEG-F".equals(compressiontype))
      {
        data = decompressDataJPEG("JPEG-F",
                                  data, nbands, interleaving, quality);
      }
    }                    

    long minX1, minY1, maxX1, maxY1;
    long hght, wdth;

    // The size is taken from bounds after the fetch, as in the geometry variant. A null or short
    // bounds array fails here.
    minX1 = bounds[0];
    minY1 = bounds[1];
    maxX1 = bounds[2];
    maxY1 = bounds[3];
    hght = maxY1 - minY1 + 1;
    wdth = maxX1 - minX1 + 1;

    adjustValues(data, isPromoted);

    return getRenderedImage(data, wdth, hght, int_bands, cellDepth, interleaving, true);
  }

  /** Returns a cropped RenderedImage.  The view is defined with an
   *  input AOI (area-of-interest) rectangle (NOT in the Pyramid coordinate system)
   *  Additional parameters must be set on the GeoRasterImage object if
   *  more than one sublayer is seen in the GeoRaster. The level indicates
   *  the level of pyramiding (normally 0).
   *  The level will reduce the original raster image size by a factor of 2^level.
   *  @param level detail level (0=no pyramids) (2^level=paramlevel)
   *  @param geometry Cropping geometry area in raster coordinate system (not the pyramid coordinate system)
   *  @param mLayers Vector of the sublayer(s) (1 based)
   *  @param colorA mask color A, 0-255
   *  @param colorB mask color B, 0-255
   *  @throws Exception
   *  @return RenderedImage
   */              

  public RenderedImage getMaskImage(int level, JGeometry geometry,
                                      Vector mLayers,
                                      int colorA, int colorB, 
                                      long[] bounds) throws Exception
  {
    if (geometry != null && geometry.getDimensions() == 2)
    {
      // NEED TO CHANGE THIS TO COORDINATE CLASS ETC.!
      double[] mbr = m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(geometry, level).getMBR();
      long x1 = (long)mbr[0];
      long y1 = (long)mbr[1];
      long x2 = (long)mbr[2];
      long y2 = (long)mbr[3];
      if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null)
      {
        x1 = x1 - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
        x2 = x2 - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
      }

      if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null)
      {
        y1 = y1 - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
        y2 = y2 - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
      }
      return getMaskImage( level, x1, y1, x2, y2, mLayers, colorA, colorB, bounds );
    }
    return null;
  }

  
  /** Returns a cropped compressed RenderedImage.  The view is defined with an
   *  input geometry area (NOT in the Pyramid coordinate system)
   *  Additional parameters must be set on the GeoRasterImage object if
   *  more than one sublayer is seen in the GeoRaster. The level indicates
   *  the level of pyramiding (normally 0).
   *  The level will reduce the original raster image size by a factor of 2^level.
   *  @param level detail level (0=no pyramids) (2^level=paramlevel)
   *  @param geometry Cropping geometry area in raster coordinate system (not the pyramid coordinate system)
   *  @param mLayers Vector of the sublayer(s) (1 based)
   *  @param colorA mask color A, 0-255
   *  @param colorB mask color B, 0-255
   *  @throws Exception
   *  @return RenderedImage
   */              

  public RenderedImage getMaskImage(int level, JGeometry geometry,
                                      Vector mLayers,
                                      int colorA, int colorB, String compressionType, 
                                      long[] bounds) throws Exception
  {
    if (geometry != null && geometry.getDimensions() == 2)
    {
      // NEED TO CHANGE THIS TO COORDINATE CLASS ETC.!
      double[] mbr = m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(geometry, level).getMBR();
      long x1 = (long)mbr[0];
      long y1 = (long)mbr[1];
      long x2 = (long)mbr[2];
      long y2 = (long)mbr[3];
      if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null)
      {
        x1 = x1 - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
        x2 = x2 - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
      }

      if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null)
      {
        y1 = y1 - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
        y2 = y2 - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
      }
      return getMaskImage( level, x1, y1, x2, y2, mLayers, colorA, colorB, compressionType, bounds );
    }
    return null;
  }

  /** Returns a cropped RenderedImage.  The view is defined with an
   *  input AOI (area-of-interest) rectangle (NOT in the Pyramid coordinate system)
   *  Additional parameters must be set on the GeoRasterImage object if
   *  more than one sublayer is seen in the GeoRaster. The level indicates
   *  the level of pyramiding (normally 0).
   *  The level will reduce the original raster image size by a factor of 2^level.
   *  @param level detail level (0=no pyramids) (2^level=paramlevel)
   *  @param minX Minimum X pixel location in AOI rectangle (NOT in the Pyramid coordinate system)
   *  @param minY Minimum Y pixel location in AOI rectangle (NOT in the Pyramid coordinate system)
   *  @param maxX Maximum X pixel location in AOI rectangle (NOT in the Pyramid coordinate system)
   *  @param maxY Maximum Y pixel location in AOI rectabgle (NOT in the Pyramid coordinate system)
   *  @throws Exception
   *  @return RenderedImage RenderedImage.
   */
  
  public RenderedImage getMaskImage(int level,  long minX, long minY,
                                      long maxX, long maxY, Vector mLayers,
                                      int colorA, int colorB, long[] bounds)
      throws Exception
  {



    long y = minY;
    long x = minX;
    long h = maxY;
    long w = maxX;
    int scale = (int)Math.pow(2, level);
    if (h > (int)(getDimension().getWidth() / scale) - 1)
      h = (int)(getDimension().getWidth() / scale) - 1;
    if (w > (int)(getDimension().getHeight() / scale) - 1)
      w = (int)(getDimension().getHeight() / scale) - 1;
    if (y < 0) y = 0;
    if (x < 0) x = 0;

    BufferedImage mImage = null;
    byte[] mArray = null;
    // Without an explicit list, the masks of layer 0 and of the red, green and blue layers are
    // combined.
    if(mLayers==null)
    {
        mLayers = new Vector();
        mLayers.add(new Integer(0));
        mLayers.add(new Integer(getRed()));
        mLayers.add(new Integer(getGreen()));
        mLayers.add(new Integer(getBlue()));
    }
    if( mLayers.size()==0 )
        return null;
    int width = (int)(h - y + 1);
    int hght = (int)(w - x + 1);
    byte[] data = null;

    for( int i=0; i<mLayers.size(); i++)
    {
        int layerno = -1;
        try
        {
            layerno = ((Integer)mLayers.elementAt(i)).intValue();
        }
        catch(Exception e)
        {
            // Entries that are not Integers are skipped rather than rejected.
            continue;
        }
        if(m_georaster.getMetadataObject().hasBitmapMask(layerno) == true)
        {
            data = m_georaster.getRasterObject().
                    getBitmapMaskSubset(level, x, y, w, h, layerno, "8BIT_U", "NONE", bounds);
            if(data != null)
            {
                // The first mask found is used directly as the result array. Each later mask
                // clears a pixel wherever it is 0, so a pixel stays set only if every mask marks
                // it.
                if(mArray != null)
                {
                    for(int indexX = 0; indexX < hght; indexX++)
                        for(int indexY = 0; indexY < width; indexY++)
                        {
                            if(data[indexX*width + indexY] == (byte)0)
                                mArray[indexX*width + indexY] = (byte)0;
                        }
                }
                else
                    mArray = data;
            }
        }
    }

    // When none of the listed layers has a bitmap mask, the result is null.
    if(mArray!=null)
    {
        WritableRaster mRaster = Raster.createBandedRaster(DataBuffer.TYPE_BYTE,
                                   width, hght, width, new int[]{0}, new int[]{0},
                                   new Point(0, 0));
        mRaster.setDataElements(0, 0, width, hght, mArray);

        // The colours are clamped to 0..255 before being cast to bytes, so that 300 becomes 255
        // rather than wrapping to 44.
        if(colorA>255)
            colorA = 255;
        if(colorB>255)
            colorB = 255;
        if(colorA<0)
            colorA = 0;
        if(colorB<0)
            colorB = 0;

        byte bGM[] = new byte[]{(byte)colorA, (byte)colorB};
        // This is a two-entry grey palette: index 0 shows as colorA and index 1 as colorB.
        IndexColorModel mColorModel = new IndexColorModel(8, 2, bGM, bGM, bGM);

        mImage = new BufferedImage(mColorModel, mRaster, false, null);
    }

    return mImage;
  }

  /** Returns a cropped RenderedImage.  The view is defined with an
  *  input AOI (area-of-interest) rectangle (NOT in the Pyramid coordinate system)
  *  Additional parameters must be set on the GeoRasterImage object if
  *  more than one sublayer is seen in the GeoRaster. The level indicates
  *  the level of pyramiding (normally 0).
  *  The level will reduce the original raster image size by a factor of 2^level.
  *  @param level detail level (0=no pyramids) (2^level=paramlevel)
  *  @param minX Minimum X pixel location in AOI rectangle (NOT in the Pyramid coordinate system)
  *  @param minY Minimum Y pixel location in AOI rectangle (NOT in the Pyramid coordinate system)
  *  @param maxX Maximum X pixel location in AOI rectangle (NOT in the Pyramid coordinate system)
  *  @param maxY Maximum Y pixel location in AOI rectabgle (NOT in the Pyramid coordinate system)
  *  @throws Exception
  *  @return RenderedImage RenderedImage.
  */
    
  public RenderedImage getMaskImage(int level,  long minX, long minY,
                                      long maxX, long maxY, Vector mLayers,
                                      int colorA, int colorB, 
                                      String compressionType, long[] bounds)
      throws Exception
  {


     long y = minY;
     long x = minX;
     long h = maxY;
     long w = maxX;
     int scale = (int)Math.pow(2, level);
     if (h > (int)(getDimension().getWidth() / scale) - 1)
       h = (int)(getDimension().getWidth() / scale) - 1;
     if (w > (int)(getDimension().getHeight() / scale) - 1)
       w = (int)(getDimension().getHeight() / scale) - 1;
     if (y < 0) y = 0;
     if (x < 0) x = 0;

     BufferedImage mImage = null;
     byte[] mArray = null;
     if(mLayers==null)
     {
         mLayers = new Vector();
         // Without an explicit list, the masks of layer 0 and of the red, green and blue layers
         // are combined.
         mLayers.add(new Integer(0));
         mLayers.add(new Integer(getRed()));
         mLayers.add(new Integer(getGreen()));
         mLayers.add(new Integer(getBlue()));
     }
     if( mLayers.size()==0 )
         return null;
     int width = (int)(h - y + 1);
     int hght = (int)(w - x + 1);
     byte[] data = null;
     
     for( int i=0; i<mLayers.size(); i++)
     {
         int layerno = -1;
         try
         {
             layerno = ((Integer)mLayers.elementAt(i)).intValue();
         }
         catch(Exception e)
         {
             continue;
         }
         if(m_georaster.getMetadataObject().hasBitmapMask(layerno) == true)
         {
             data = m_georaster.getRasterObject().
                     getBitmapMaskSubset(level, x, y, w, h, layerno, "8BIT_U", compressionType, 
                                         bounds);
             if(data != null)
             {
                 // The first mask found is used directly as the result array. Each later mask
                 // clears a pixel wherever it is 0.
                 if(mArray != null)
                 {
                     for(int indexX = 0; indexX < hght; indexX++)
                         for(int indexY = 0; indexY < width; indexY++)
                         {
                             if(data[indexX*width + indexY] == (byte)0)
                                 mArray[indexX*width + indexY] = (byte)0;
                         }
                 }
                 else
                     mArray = data;
             }
         }
     }

     if(mArray!=null)
     {
         WritableRaster mRaster = Raster.createBandedRaster(DataBuffer.TYPE_BYTE,
                                    width, hght, width, new int[]{0}, new int[]{0},
                                    new Point(0, 0));
         mRaster.setDataElements(0, 0, width, hght, mArray);

         // The colours are clamped to 0..255 before being cast to bytes.
         if(colorA>255)
             colorA = 255;
         if(colorB>255)
             colorB = 255;
         if(colorA<0)
             colorA = 0;
         if(colorB<0)
             colorB = 0;
             
         byte bGM[] = new byte[]{(byte)colorA, (byte)colorB};
         IndexColorModel mColorModel = new IndexColorModel(8, 2, bGM, bGM, bGM);

         mImage = new BufferedImage(mColorModel, mRaster, false, null);
     }

     return mImage;
  }

  /** Returns a cropped RenderedImage with mask.  The view is defined with an
   *  input geometry area (NOT in the Pyramid coordinate system)
   *  Additional parameters must be set on the GeoRasterImage object if
   *  more than one sublayer is seen in the GeoRaster. The level indicates
   *  the level of pyramiding (normally 0).
   *  The level will reduce the original raster image size by a factor of 2^level.
   *  @param level detail level (0=no pyramids) (2^level=paramlevel)
   *  @param geometry Cropping geometry area in raster coordinate system (not the pyramid coordinate system)
   *  @param mLayers Vector of the sublayer(s) (1 based)
   *  @param colorA mask color A, 0-255
   *  @param colorB mask color B, 0-255
   *  @return RenderedImage
   */              

  public RenderedImage getRasterImageWithMask(int level, JGeometry geometry,
                                      Vector mLayers,
                                      int colorA, int colorB, long[] bounds)
  {
    if (geometry != null && geometry.getDimensions() == 2)
    {
      // NEED TO CHANGE THIS TO COORDINATE CLASS ETC.!
      double[] mbr = m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(geometry, level).getMBR();
      long x1 = (long)mbr[0];
      long y1 = (long)mbr[1];
      long x2 = (long)mbr[2];
      long y2 = (long)mbr[3];
      if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null)
      {
        x1 = x1 - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
        x2 = x2 - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
      }

      if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null)
      {
        y1 = y1 - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
        y2 = y2 - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
      }
      return getRasterImageWithMask( level, x1, y1, x2, y2, mLayers, colorA, colorB, bounds );
    }
    return null;
  }

  /** Returns a cropped compressed RenderedImage with mask.  The view is defined with an
   *  input geometry area (NOT in the Pyramid coordinate system)
   *  Additional parameters must be set on the GeoRasterImage object if
   *  more than one sublayer is seen in the GeoRaster. The level indicates
   *  the level of pyramiding (normally 0).
   *  The level will reduce the original raster image size by a factor of 2^level.
   *  @param level detail level (0=no pyramids) (2^level=paramlevel)
   *  @param geometry Cropping geometry area in raster coordinate system (not the pyramid coordinate system)
   *  @param mLayers Vector of the sublayer(s) (1 based)
   *  @param colorA mask color A, 0-255
   *  @param colorB mask color B, 0-255
   *  @param compressionType NONE, JPEG-B, JPEG-F or DEFLATE
   *  @param quality 1--100, JPEG quality index
   *  @return RenderedImage
   */

  public RenderedImage getRasterImageWithMask(int level, JGeometry geometry,
                                      Vector mLayers,
                                      int colorA, int colorB, String compressionType,
                                      int quality, long[] bounds)
  {
    if (geometry != null && geometry.getDimensions() == 2)
    {
      double[] mbr = m_georaster.getMetadataObject().getSpatialReferenceInfo().getCellCoordinate(geometry, level).getMBR();
      long x1 = (long)mbr[0];
      long y1 = (long)mbr[1];
      long x2 = (long)mbr[2];
      long y2 = (long)mbr[3];
      if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null)
      {
        x1 = x1 - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
        x2 = x2 - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
      }

      if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null)
      {
        y1 = y1 - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
        y2 = y2 - m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
      }
      return getRasterImageWithMask( level, x1, y1, x2, y2, mLayers, colorA, colorB,
                                     compressionType, quality, bounds );
    }
    return null;
  }

  /** Returns a cropped RenderedImage with mask.  The view is defined with an
   *  input AOI (area-of-interest) rectangle (NOT in the Pyramid coordinate system)
   *  Additional parameters must be set on the GeoRasterImage object if
   *  more than one sublayer is seen in the GeoRaster. The level indicates
   *  the level of pyramiding (normally 0).
   *  The level will reduce the original raster image size by a factor of 2^level.
   *  @param level detail level (0=no pyramids) (2^level=paramlevel)
   *  @param minX Minimum X pixel location in AOI rectangle (NOT in the Pyramid coordinate system)
   *  @param minY Minimum Y pixel location in AOI rectangle (NOT in the Pyramid coordinate system)
   *  @param maxX Maximum X pixel location in AOI rectangle (NOT in the Pyramid coordinate system)
   *  @param maxY Maximum Y pixel location in AOI rectabgle (NOT in the Pyramid coordinate system)
   *  @return RenderedImage
   */
  
  public RenderedImage getRasterImageWithMask(int level,  long minX, long minY,
                                      long maxX, long maxY, Vector mLayers,
                                      int colorA, int colorB, long[] bounds)
  {
      long y = minY;
      long x = minX;
      long h = maxY;
      long w = maxX;

      RenderedImage image_orig = null;

      try
      {
          image_orig = getRasterImage(level, x, y, w, h, bounds);
          RenderedImage bitmap = getMaskImage(level, x, y, w, h,
                                                            mLayers, colorA, colorB, 
                                                            bounds);

          // When there is no mask, the plain image is returned.
          if(bitmap==null)
          return image_orig;

          RenderedImage image_final = null;
          // The composite uses the image as both sources and the mask as the alpha for both. The
          // result is not premultiplied, and the alpha goes in as the last band.
          ParameterBlock pb = new ParameterBlock();
          pb.addSource(image_orig);
          pb.addSource(image_orig);

          pb.add(bitmap);
          pb.add(bitmap);
          pb.add(false);
          pb.add(CompositeDescriptor.DESTINATION_ALPHA_LAST);
          image_final = jai.create("composite", pb, null);

          return image_final;
          
      }
      catch (Exception e)
      {
          // Any failure while fetching or compositing returns null instead of throwing.
          return null;
      }
  }

  /** Returns a cropped RenderedImage with mask.  The view is defined with an
   *  input AOI (area-of-interest) rectangle (NOT in the Pyramid coordinate system)
   *  Additional parameters must be set on the GeoRasterImage object if
   *  more than one sublayer is seen in the GeoRaster. The level indicates
   *  the level of pyramiding (normally 0).
   *  The level will reduce the original raster image size by a factor of 2^level.
   *  @param level detail level (0=no pyramids) (2^level=paramlevel)
   *  @param minX Minimum X pixel location in AOI rectangle (NOT in the Pyramid coordinate system)
   *  @param minY Minimum Y pixel location in AOI rectangle (NOT in the Pyramid coordinate system)
   *  @param maxX Maximum X pixel location in AOI rectangle (NOT in the Pyramid coordinate system)
   *  @param maxY Maximum Y pixel location in AOI rectabgle (NOT in the Pyramid coordinate system)
   *  @return RenderedImage
   */
  
  public RenderedImage getRasterImageWithMask(int level,  long minX, long minY,
                                      long maxX, long maxY, Vector mLayers,
                                      int colorA, int colorB, String compressionType, 
                                      int quality, long[] bounds)
  {
      long y = minY;
      long x = minX;
      long h = maxY;
      long w = maxX;

      RenderedImage image_orig = null;

      try
      {
          image_orig = getRasterImage(level, x, y, w, h, compressionType, quality, bounds);
          // The mask is fetched either with DEFLATE or uncompressed. JPEG is used only for the
          // image.
          if (! compressionType.equals("DEFLATE"))
              compressionType = "NONE";
          RenderedImage bitmap = getMaskImage(level, x, y, w, h,
                                                            mLayers, colorA, colorB, 
                                                            compressionType, bounds);

          if(bitmap==null)
              return image_orig;

          RenderedImage image_final = null;
          ParameterBlock pb = new ParameterBlock();
          pb.addSource(image_orig);
          pb.addSource(image_orig);

          pb.add(bitmap);
          pb.add(bitmap);
          pb.add(false);
          pb.add(CompositeDescriptor.DESTINATION_ALPHA_LAST);
          image_final = jai.create("composite", pb, null);

          return image_final;
          
      }
      catch (Exception e)
      {
          return null;
      }
  }

  /** Gets the number of bands in RenderedImage
   *  @return number of bands
   */
  public int getTotalBandNumber()
  {
    int numBands = 0;
    boolean isTransparent = false;

    // With image processing active, the count is 1 for a single layer and 3 for RGB; alpha and
    // transparency are not counted.
    if (m_IP_operation != IP_NONE)
    {
      if (m_red == m_green && m_red == m_blue)
        numBands = 1;
      else
        numBands = 3;
      return numBands;
    }
    
    int i=0;
    // The scan stops at the first mapping marked transparent.
    while (i<m_nodataMapping.size() && !isTransparent)
    {
      NodataMapping mapping = m_nodataMapping.elementAt(i);
      isTransparent = mapping.m_isTransparent;
      i++;
    }

    if (m_georaster.getMetadataObject().getRasterInfo().getCellDepth() != null &&
        m_georaster.getMetadataObject().getRasterInfo().getCellDepth().equals("32BIT_REAL"))
    {
      // For 32BIT_REAL data, transparent nodata mappings do not add a band; only alpha does.
      if (!hasColormap() && !hasGrayscale())
      {
        if (getAlpha() > 0)
          numBands = 4;
        else
          numBands = 3;
      }
      else
        numBands = 1;
    }
    else
    {
      if (m_red == m_green && m_red == m_blue)
      {
        // A transparent or alpha band adds one band unless a colormap or grayscale is in use.
        if (getAlpha() > 0 || isTransparent)
        {
          if (hasColormap() || hasGrayscale())
          {
            numBands = 1;
          }
          else
            numBands = 2;
        }
        else
          numBands = 1;
      }
      else
      {
        if (getAlpha() > 0 || isTransparent)
        {
          if (hasColormap() || hasGrayscale())
            numBands = 3;
          else
            numBands = 4;
        }
        else
          numBands = 3;
      }
    }

    return ( numBands );
  }

  private DataBuffer buildMaskDataBuffer(byte[] mask, int width, int height)
      throws GeoRasterException, IOException
  {
    byte[] resRawData;

    int newWidth = (width + 7) / 8 * 8; //BITMAPED rasters are INTEGER number of bytes
    int diff = newWidth - width; //number of padded bits per line

    if (diff == 0)
    { //no adjustment required
      resRawData = mask;
    }
    else
    { //number of BYTES per line is not the integer, width count is greater then newWidth
      int numMask = newWidth * height / 8;
      resRawData = new byte[numMask];

      //decompress mask to cover for each line PAD, create DataBuffer with bytes per line in integer number
      for (int j=0; j<resRawData.length; j++)
      {
        int count = j*8/(diff+width);
        int reminder = j*8 % (diff+width);
        int from = (count*width + reminder)/8;
        int bits = (count*width + reminder)%8;

        byte byte1 = mask[from];
        byte1 = (byte)(byte1 << bits);
        byte byte2 = 0;
        if (from+1 < mask.length)
          byte2 = mask[from+1];
        byte2 = (byte)((byte2 & 0xFF) >>> 8-bits);
        resRawData[j] = (byte)(byte1 | byte2);
      }
    }
    return (new DataBufferByte(resRawData, resRawData.length));
  }

  private Dimension getDimension() {
    long width = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(1);
    long height = m_georaster.getMetadataObject().getRasterInfo().getDimensionSize(0);

    // Negative dimension sizes give an empty 0x0 dimension. Width comes from dimension 1 and
    // height from dimension 0.
    if (width < 0 || height < 0)
      return new Dimension(0, 0);

    return new Dimension((int) width, (int) height);
  }

  private int[] getBandsFromString(String bands) throws GeoRasterException
  {
    List<Integer> vbands = new ArrayList<Integer>();

    // A null band string yields an empty array rather than an error.
    while (bands != null)
    {
      try
      {
        String term = null;
        if (bands.indexOf(",") >= 0)
        {
          term = bands.substring(0, bands.indexOf(",")).trim();
          bands = bands.substring(bands.indexOf(",")+1).trim();
        }
        else
        {
          term = bands;
          bands = null;
        }

        if (term == null)
          throw new GeoRasterException("Invalid bands specification.");

        // A plain term must be a non-negative integer. A term with a dash is an inclusive range,
        // so "0,2-4" yields {0,2,3,4}.
        if (term.indexOf("-") == -1 && Integer.parseInt(term) >= 0)
        {
          vbands.add(Integer.parseInt(term));
        }
        else
        {
          if (term.indexOf("-") != -1)
          {
            String from = term.substring(0, term.indexOf("-")).trim();
            String to = term.substring(term.indexOf("-")+1).trim();
            int f = Integer.parseInt(from);
            int t = Integer.parseInt(to);
            // A range whose end is smaller than its start, such as "4-2", is rejected.
            if (t >= f)
            {
              int i;
              for (i=f; i<=t; i++)
                vbands.add(i);
            }
            else
              throw new GeoRasterException("Invalid bands specification.");
          }
        }
      }
      catch (Exception e)
      {
        // Any parse failure, including an empty term, a negative number or non-digits, surfaces as
        // the same "Invalid bands specification" error.
        throw new GeoRasterException("Invalid bands specification.");
      }
    }
    // convert to int array
    int[] int_bands = new int[vbands.size()];
    int j=0;
    Iterator it = vbands.iterator();
    while (it.hasNext())
    {
      Integer band = (Integer)it.next();
      int_bands[j] = band.intValue();
      j++;
    }
    return int_bands;
  }

  private String getBandsString()
  {
    String bands = "";

    if ( m_IP_operation != IP_NONE)
    {
      if (m_red == m_green && m_red == m_blue)
      {
        // Layer numbers held here are 1-based, while the band string is 0-based. With red=3,
        // green=2 and blue=1, this gives "2,1,0"; when all three are the same, one band is
        // requested.
        bands = (m_red -1) + "";
      }
      else
      {
        bands = (m_red - 1) + "," + (m_green - 1) + "," + (m_blue -1);
      }
    }
    else
    {
      if (m_georaster.getMetadataObject().getRasterInfo().getCellDepth() != null &&
          m_georaster.getMetadataObject().getRasterInfo().getCellDepth().equals("32BIT_REAL"))
      {
        // For 32BIT_REAL data with a colormap or grayscale, only the red layer is requested, even
        // when alpha is set.
        if (hasColormap() || hasGrayscale())
        {
          bands = (m_red - 1) + "";
        }
        else
        {
          bands = (m_red - 1) + "," + (m_green - 1) + "," + (m_blue - 1) +
              (getAlpha() > 0 ?  ("," + (getAlpha()-1)) : "");
        }
      }
      else
      {
        // The alpha value is used as a 1-based layer number and is appended as band alpha-1. For
        // example, alpha=4 with RGB 1,2,3 gives "0,1,2,3", and a single grey layer 1 with alpha 2
        // gives "0,1".
        if (getAlpha() > 0)
        {
          if (m_red == m_green && m_red == m_blue)
            bands = (m_red -1) + "," + (getAlpha()-1);
          else
            bands = (m_red - 1) + "," + (m_green -1) + "," + (m_blue -1) + "," +
              (getAlpha()-1);
        }
        else
        {
          if (m_red == m_green && m_red == m_blue)
            bands = (m_red -1) + "";
          else
            bands = (m_red - 1) + "," + (m_green - 1) + "," + (m_blue - 1);
        }
      }
    }
    return bands;
  }

  // decompress JPEG data
  private byte[] decompressDataJPEG(String compression, byte[] data,
                                    int nbands, String interleaving,
                                    int quality)
  {
    byte[] res = null;
    java.awt.image.Raster raster = null;
    ImageReader  reader      = null;
    ImageWriter  writer      = null;
    JPEGQTable   quantTables[] = null;

    ByteArrayInputStream baiStream = null;
    ImageInputStream iisStream = null;
    Iterator readers     = null;
    Iterator writers     = null;
    JPEGHuffmanTable dcht[]  = null;
    JPEGHuffmanTable acht[]  = null;

    try
    {
       // Obtain a jpeg writer
      writers = ImageIO.getImageWritersByFormatName("jpeg");
      while(writers.hasNext() == true)  
      {
          writer = (ImageWriter)writers.next();
      }
       // Obtain a jpeg reader
      readers = ImageIO.getImageReadersByFormatName("jpeg");
      // If no JPEG reader is registered, next() throws. The catch below then leaves the result
      // null.
      reader = (ImageReader) readers.next();
      // Apply the decoding parameters
      ImageReadParam readParam = reader.getDefaultReadParam();

      //  Get iisStream
      baiStream = new ByteArrayInputStream(data);
      iisStream = ImageIO.createImageInputStream(baiStream);
      // The stream is marked seek-forward-only, so only image 0 is read from it.
      reader.setInput(iisStream, true);

  
      // JPEG quantization tables
      int size = quality;
      quantTables = new JPEGQTable[nbands];

      // Quality is used as a fraction that scales the quantization tables, so 75 scales them by
      // 0.75. The decode tables must match the ones the data was encoded with, so quality must be
      // the value used when it was compressed.
      double scale = size/100.0;  // JQV range between 1 and 100
      float f = (float)scale;

      // For JPEG-B the quantization and Huffman tables are supplied to the reader here instead of
      // being read from the stream. For JPEG-F the stream's own tables are used.
      if (compression.equals("JPEG-B"))
      {
        for (int band=0; band <nbands; band++)
          quantTables[band] = JPEGQTable.K2Chrominance.getScaledInstance(f, true);
      }

      // Huffman tables for DCT coefficients
      if (compression.equals("JPEG-B"))
      {
         dcht = new JPEGHuffmanTable[nbands];
         acht = new JPEGHuffmanTable[nbands];
         for (int band=0; band <nbands; band++)
         {
           dcht[band] = JPEGHuffmanTable.StdDCChrominance;
           acht[band] = JPEGHuffmanTable.StdACChrominance;
         }
         ((JPEGImageReadParam)readParam).setDecodeTables(quantTables, dcht, acht);
      } 

      //  Create destination image band selector
      int[] srcBands = null; 
      int[] destBands = new int[nbands];     
      // With three bands the first and third source bands are swapped on decode. Every other band
      // count keeps its order.
      if (nbands == 3) 
      {  
        srcBands = new int[]
        {
        2, 1, 0
        };
        for (int band=0; band <srcBands.length; band++)
        destBands[band] = srcBands[band];
      }  
      else
      {
        for (int band=0; band <destBands.length; band++)
        destBands[band] = band;
      }  
      ((JPEGImageReadParam) readParam).setSourceBands(destBands);


      //  Read image and process raster
      BufferedImage image = reader.read(0, readParam);     
      raster = image.getData();
      long hght = raster.getWidth();
      long wdth = raster.getHeight();
      DataBuffer db = raster.getDataBuffer();
      byte[] resultData = null;
      // Byte buffers are returned as they are. Int buffers are expanded to four bytes per int. Any
      // other buffer type leaves resultData null.
      if (db.getDataType() == DataBuffer.TYPE_BYTE)
      {
        DataBufferByte dbb = (DataBufferByte)db;
        resultData = dbb.getData();
      }
      else if (db.getDataType() == DataBuffer.TYPE_INT)
      {
        DataBufferInt dbi = (DataBufferInt) db;
        resultData = convertIntToByteArray(dbi.getData());
      }
      
      // Decoded data is pixel-interleaved. It is reshaped only when BIL or BSQ was requested; BIP
      // data is returned unchanged.
      if (interleaving.equals("BIL"))
      {
        resultData = cvtBIPtoBIL(resultData, hght, nbands);
      }
      else if (interleaving.equals("BSQ"))
      {
        resultData = cvtBIPtoBSQ(resultData, hght, wdth, nbands);
      }
      res = resultData;
    }
    catch (Exception e)
    {
        // Any decoding failure is printed and the method returns null instead of throwing.
        e.printStackTrace();
    }
    finally
      {
          // The streams are closed and the reader and writer are disposed whether or not decoding
          // succeeded. Errors during cleanup are ignored.
          close(baiStream);
          close(iisStream);
          if(reader != null) try {reader.dispose();} catch(Exception e){}
          if(writer != null) try {writer.dispose();} catch(Exception e){}
      }

    return res;
  }

  private static void close(Closeable closeable) {
    // Close failures are swallowed, so that one failing stream does not stop the remaining ones
    // from being closed.
    if (closeable == null)
         return;
    try
    {
         closeable.close();
    }
    catch (Exception e)
    { }
  }

  // decompress zlib (Deflate) data
  private byte[] decompressDataDeflate(byte[] data)
  {
    byte[] buffer = new byte[512];
    int size = buffer.length;
    byte[] output = null;
    // nowrap=false means the input must carry a zlib header and checksum, not raw deflate blocks.
    Inflater decompresser = new Inflater(false);

    ByteArrayInputStream baiStream = null;
    ByteArrayOutputStream baoStream = new ByteArrayOutputStream();
    InflaterInputStream iiStream = null;

    try
    {
        baiStream = new ByteArrayInputStream(data);
        iiStream  = new InflaterInputStream(baiStream, decompresser);
        int len = size;
        int total = 0;
        // The data is inflated in 512-byte chunks until end of stream. A corrupt or truncated
        // stream makes the method return null rather than partial data.
        while ((len = iiStream.read(buffer,
                                    0,
                                    size)) != -1)
        {
            baoStream.write(buffer, 0, len);
            total += len;
        }
        output = baoStream.toByteArray();
    }
    catch (Exception e)
    {}
    finally
    {
      close(iiStream);
      close(baiStream);
      decompresser.end();
      close(baoStream);
    }
    return output;
  }

  // BIP to BSQ and BIP to BIL conversion
  private byte[] cvtBIPtoBSQ(byte[] data, long hght, long wdth, long nbands)
  {
    // Converts pixel-interleaved bytes (all bands of one pixel side by side) into band-sequential
    // order. The output is the same length as the input, and every input byte is written exactly
    // once.
    byte[] bsq = new byte[data.length];
    int y=0;
    int b=0;
    int x=0;
    int count = 0;

    for (int i=0; i<data.length; i++)
    {
      // One line holds hght pixels of nbands bytes each, so after hght*nbands bytes the next line
      // begins at pixel 0.
      if (count == hght*nbands)
      {
        // width finished
        y++;  //new width
        x = 0;
        count = 0;
      }
      // Band b of pixel x on line y goes to b*hght*wdth + y*hght + x, so each band becomes one
      // contiguous plane of hght*wdth bytes. With hght=2, wdth=2 and nbands=3, the first line R0
      // G0 B0 R1 G1 B1 lands at offsets 0, 4, 8, 1, 5, 9, and the next line starts at offset 2.
      bsq[(int)(b*hght*wdth + y*hght + x)] = data[i];
      b++;  // band finished
      count++;
      if (b == nbands)
      {
        b = 0;
        x++;  // next height count
      }
    }
    return bsq;
  }


  /**
   * Converts pixel-interleaved bytes into band-interleaved-by-line order. Each input line of hght
   * pixels becomes nbands consecutive runs of hght bytes, one run per band.
   */
  private byte[] cvtBIPtoBIL(byte[] data, long hght, long nbands)
   {
     byte[] bil = new byte[data.length];
     int y=0;
     int b=0;
     int x=0;
     int count = 0;

     for (int i=0; i<data.length; i++)
     {
       if (count == hght*nbands)
       {
         // height finished
         y += nbands;  //new line
         x = 0;
         count = 0;
       }
       // Row y+b holds band b of the current line. With hght=2 and nbands=3, the line R0 G0 B0 R1
       // G1 B1 is written to offsets 0, 2, 4, 1, 3, 5, giving R0 R1 G0 G1 B0 B1.
       bil[(int)((y+b)*hght + x)] = data[i];
       b++;  // band finished
       count++;
       if (b == nbands)
       {
         b = 0;
         x++;  // x count
       }

     }
     return bil;
   }


  /**
   * Each int is written big-endian as four bytes, so 0x00112233 becomes 00 11 22 33, and the
   * result is 4*length bytes long.
   */
  private byte[] convertIntToByteArray(int[] intarray) throws IOException
  {
    ByteArrayOutputStream baos = new
       ByteArrayOutputStream(4*intarray.length);
    DataOutputStream out = new DataOutputStream(baos);
    for (int i=0; i<intarray.length; i++)
    {
       out.writeInt(intarray[i]);
    }
    byte[] bytes = baos.toByteArray();
    baos.close();
    out.close();
    return bytes;
  }
  
  
  
  /**
   * Determine if this object is a virtual mosiac
   * @return     boolean
   */
  public boolean isVirtualMosaic()
  {
    return(this.isVM);
  }
  
  
   private RenderedImage getRasterImageVM(int level, long minX, long minY,
                                      long maxX, long maxY, String bands,
                                      String compressiontype, int quality,
                                      String outSRID,
                                      long[] bounds, double[] parameters) 
                                        throws GeoRasterException, IOException
  {
    long y = minY;
    long x = minX;
    long h = maxY;
    long w = maxX;
    
    // Clamping uses the mosaic's dimensions rather than those of the first GeoRaster.
    long scale = (long)Math.pow(2, level);
    if (h > geoRasterVM.getMetadataObject().getRasterInfo().getDimensionSize(1)/scale - 1)
      h = geoRasterVM.getMetadataObject().getRasterInfo().getDimensionSize(1)/scale - 1;
    if (w > geoRasterVM.getMetadataObject().getRasterInfo().getDimensionSize(0)/scale - 1)
      w = geoRasterVM.getMetadataObject().getRasterInfo().getDimensionSize(0)/scale - 1;
    if (y < 0) y = 0;
    if (x < 0) x = 0;
    
    RasterInfo ri = geoRasterVM.getMetadataObject().getRasterInfo();
    int cell_depth = ri.getCellDepthBits();
    String cellDepth = ri.getCellDepth(); 
    String interleaving = ri.getInterleaving();
   
    String bandsStr = bands;
    // A null or empty band string falls back to the current red, green, blue and alpha selection.
    if (bandsStr == null || bandsStr.isEmpty())
        bandsStr = getBandsString();
    
    int[] int_bands = getBandsFromString(bandsStr);
    int nbands = int_bands.length;

    boolean isPromoted = false;

    if ( (m_IP_operation != IP_NONE) || setTransparent)
    {
      interleaving = "BIP";
    }
    
   String cmpType = compressiontype;
   // A null or empty compression type is treated as NONE.
   if(cmpType == null || cmpType.isEmpty())
   {
       cmpType = "NONE";
   }
   
    // ---------------------------------------------
    //     Image doesn't have color map
    //     or Grayscale
    // ---------------------------------------------
    if (!hasColormap(int_bands) && !hasGrayscale(int_bands))
    {
      if ( (cell_depth < 8) &&
          ( (nbands > 1) || setTransparent ||
           "JPEG-F".equalsIgnoreCase(compressiontype) ||
           "JPEG-B".equalsIgnoreCase(compressiontype) ||
           (m_IP_operation != IP_NONE)
          ))
      {
        cellDepth = "8BIT_U";
        isPromoted = true;
      }
    }
    // ------------------------------------
    //   Grayscale or colormap image
    // ------------------------------------
    else
    {
      cmpType = "NONE";
    }
    

    // Mosaic data comes from the virtual mosaic rather than from the first GeoRaster. outSRID is
    // null for plain fetches and holds the target SRID for reprojection.
    byte[] data = geoRasterVM.getMosaicSubset(level, x, y, w, h, bandsStr, nbands, cellDepth,
                                      cmpType, interleaving, quality, outSRID, bounds, parameters);
    
    if (data == null) return null;

    // -----------------------------------
    //    Decompression
    // -----------------------------------
    if (!cmpType.equals("NONE"))
    {
      if (cmpType.equals("DEFLATE"))
      {
        data = decompressDataDeflate(data);
      }
      else if (cmpType.equals("JPEG-B"))
      {
        // The band count for JPEG decoding comes from getTotalBandNumber, which includes an alpha
        // band, rather than from the parsed band list.
        data = decompressDataJPEG("JPEG-B",
                                  data, this.getTotalBandNumber(), interleaving, quality);
      }
      else if (cmpType.equals("JPEG-F"))
      {
        data = decompressDataJPEG("JPEG-F",
                                  data, this.getTotalBandNumber(), interleaving, quality);
      }

    }
        
    long ri_hght = h - y + 1;
    // When bounds is given, its entries override the clamped window for the image size. For
    // example, bounds {0,0,511,255} gives a width of 512 and a height of 256.
    if (bounds != null)
        ri_hght = bounds[3] - bounds[1] + 1;
    
    long ri_wdth = w - x + 1;
    if (bounds != null)
        ri_wdth = bounds[2] - bounds[0] + 1;
    
    adjustValues(data, isPromoted);

    return getRenderedImage(data, ri_wdth, ri_hght, int_bands, cellDepth, interleaving, false);
    
  }


  /**
   * Associate a numberic value with the nodata value and transparent attribute
   */
  static public class NodataMapping {

    /**
     * original nodata value or range start
     */
    public double m_nodata_start;
    /**
     * nodata range end
     */
    public double m_nodata_end;
    /**
     * new value to replace nodata
     */
    public Double m_new_value;
    /**
     * nodata conversion to transparent flag
     */
    public boolean m_isTransparent;
    /**
     * nodata value is a range (start, end) or scalar
     */
    public boolean m_isRange;


    /**
     * nodata mapping (range of values)
     * @param nodata_start            range start value
     * @param nodata_end              range end value
     * @param new_value               new value to replace
     * @param isTransparent           indicates to set the new value to transparent
     */
    public NodataMapping(double nodata_start, double nodata_end, Double new_value, boolean isTransparent)
    {
      // The range form keeps both ends and is identified by m_isRange.
      m_nodata_start = nodata_start;
      m_nodata_end = nodata_end;
      m_new_value = new_value;
      m_isTransparent = isTransparent;
      m_isRange = true;
    }

    /**
     * nodata mapping (scalar mapping)
     * @param nodata_start            value to replace
     * @param new_value               new value
     * @param isTransparent           indicates to set the new value to transparent
     */
    public NodataMapping(double nodata_start, Double new_value, boolean isTransparent)
    {
      // The scalar form leaves m_nodata_end at 0.0, so m_isRange must be checked before the end
      // value is read.
      m_nodata_start = nodata_start;
      // A null new value means the value is only made transparent and not replaced.
      m_new_value = new_value;
      m_isTransparent = isTransparent;
      m_isRange = false;
    }
  }
}
