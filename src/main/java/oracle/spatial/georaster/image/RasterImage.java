package oracle.spatial.georaster.image;

import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.media.jai.ComponentSampleModelJAI;
import javax.media.jai.TiledImage;

import oracle.spatial.georaster.CellValueInterface;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.GeorColormap;
import oracle.spatial.georaster.GeorColormapEntry;
import oracle.spatial.georaster.GeorGrayscale;
import oracle.spatial.georaster.GeorGrayscaleEntry;
import oracle.spatial.georaster.GeorHistogram;
import oracle.spatial.georaster.GeorHistogramEntry;
import oracle.spatial.georaster.image.GeoRasterImage.NodataMapping;

/**
 * Class used to create a java image object from a renderable image, raster and data buffer.
 */
public class RasterImage {
  /*
   * Raster cell data, image height and width in pixels, band count, cell depth and interleaving
   */
  private final byte[] m_data;
  private final long m_height, m_width;
  private final int data_nbands;
  private final String data_cellDepth;
  private String m_interleaving;

  /*
   * Colormap or grayscale flag value. Only one can be used at a time.
   */
  private GeorColormap m_colormap = null;
  private GeorGrayscale m_grayscale = null;

  /* Nodata values and the values or transparency they are mapped to. */
  private List<NodataMapping> m_nodataMapping = Collections.emptyList();

  /*
   * 0=None - view the image in the normal, linear fashion 1=Linear Stretch - apply a linear brightness curve to the
   * image 2=Equalize Histogram - equalize the image histogram 3=Gaussian Stretch - apply a Gaussian stretch to the
   * image 4=Set Standard Deviation - compute the standard deviation of the image, set standard value of zero to equal
   * 128 and anything set to +or- 2 standard deviations to equal 255
   */
  private int m_IPMethod = 0;

  private static boolean s_debug = false;

  private boolean nodataTransparent = false;
  private boolean hasAlpha = false;

  /**
   * Class to hold the statistics used by the image processing methods
   */
  class Statistics {
    /**
     * Per-band values from setBandStatistics. m_lookupTable stays null unless a histogram was
     * given.
     */
    private double m_min;
    private double m_max;
    private double m_mean;
    private GeorHistogram m_histogram;
    private int[] m_lookupTable;
    private double m_stretchFactor;
    private double m_stdFactor;
  }

  /*
   * 3 element array, 0=R,1=G,2=B
   */
  private Statistics[] m_stats = new Statistics[3];

  /**
   * Class constructor.
   * 
   * @param data (The image data)
   * @param height (The height of the image)
   * @param width (The width of the image)
   * @param nbands The number of bands)
   * @param cellDepth The cellDepth of the image)
   * @param interleaving The interleaving of the image)
   */
  public RasterImage(byte[] data, long height, long width, long nbands, String cellDepth,
      String interleaving) throws GeoRasterException {
    if (s_debug)
      System.out.println("RasterImage constructor: data length: " + data.length);
    if (s_debug)
      System.out.println("RasterImage constructor: height: " + height + "  width: " + width
          + "  nbands: " + nbands);

    if (data == null || data.length == 0) {
      throw new GeoRasterException("Input Data is null or zero length");
    }
    if (width <= 0 || height <= 0) {
      throw new GeoRasterException("Invalid width or height");
    }
    if (nbands <= 0) {
      throw new GeoRasterException("Invalid number of bands");
    }

    // The array is kept, not copied. Some paths hand it straight to the DataBuffer, so later
    // changes by the caller show in the image.
    m_data = data;
    m_height = height;
    m_width = width;
    data_nbands = (int) nbands;
    data_cellDepth = cellDepth;
    m_interleaving = interleaving;
    m_colormap = null;
    m_grayscale = null;
  }

  /**
   * Class constructor
   * 
   * @param blob The blob holding the image data
   * @param height The height of the image
   * @param width The width of the image
   * @param nbands The number of bands
   * @param cellDepth The cellDepth of the image
   * @param interleaving The interleaving of the image
   */
  public RasterImage(Blob blob, long height, long width, long nbands, String cellDepth,
      String interleaving) throws GeoRasterException, SQLException {
    if (blob == null) {
      throw new GeoRasterException("Input Blob is null");
    }
    if (width <= 0 || height <= 0) {
      throw new GeoRasterException("Invalid width or height");
    }
    if (nbands <= 0) {
      throw new GeoRasterException("Invalid number of bands");
    }
    // JDBC blob positions start at 1, and the blob length must fit in an int.
    m_data = blob.getBytes(1, (int) blob.length());

    m_height = height;
    m_width = width;
    data_nbands = (int) nbands;
    data_cellDepth = cellDepth;
    m_interleaving = interleaving;
    m_colormap = null;
    m_grayscale = null;
  }

  /**
   * Sets whether the last band in the image is to be used as an alpha channel. Only valid for images that have either
   * 2 or 4 bands in the data
   * 
   * @param hasAlpha True if an alpha channel is to be used for the last band in data
   */
  public void setHasAlpha(boolean hasAlpha) throws GeoRasterException {
    // Alpha from data needs gray plus alpha (2 bands) or RGB plus alpha (4 bands).
    if (hasAlpha) {
      if (!(data_nbands == 2 || data_nbands == 4))
        throw new GeoRasterException(
            "only rasters with 2 or 4 bands can assign last band as alpha");
    }
    this.hasAlpha = hasAlpha;
  }

  /**
   * Sets the colormap to be used in the image
   * 
   * @param colormap The colormap to be used
   */
  public void setColormap(GeorColormap colormap) {
    m_colormap = colormap;
    // Colormap and grayscale are exclusive: setting one clears the other.
    m_grayscale = null;
  }

  /**
   * @return The colormap to be used
   */
  public GeorColormap getColormap() {
    return m_colormap;
  }

  /**
   * Sets the grayscale to be used in the image
   * 
   * @param grayscale The grayscale to be used
   */
  public void setGrayscale(GeorGrayscale grayscale) {
    m_grayscale = grayscale;
    m_colormap = null;
  }

  /**
   * @return The grayscale to be used
   */
  public GeorGrayscale getGrayScale() {
    return m_grayscale;
  }

  /**
   * @return True if the last band from data should be used as an alpha channel
   */
  public boolean hasAlphaFromData() {
    return hasAlpha;
  }

  /**
   * Sets the Nodata mapping. A list of NodataMapping objects containing the nodata values and the new values that they
   * should be mapped to
   * 
   * @param nodataMapping The nodata mapping to be used on the image
   */
  public void setNodataMappings(Vector<NodataMapping> nodataMapping) throws GeoRasterException {
    // Null or empty input clears all mappings and transparency.
    if (nodataMapping == null || nodataMapping.isEmpty()) {
      m_nodataMapping = Collections.emptyList();
      nodataTransparent = false;
    } else {
      if (nodataMapping.size() > 0) {
        nodataTransparent = false;
        for (NodataMapping n : nodataMapping) {
          // Each mapping must give a new value, mark transparency, or both.
          if (n.m_new_value == null && !n.m_isTransparent) {
            throw new GeoRasterException("No data new value was not defined.");
          } else if (n.m_isTransparent) {
            nodataTransparent = true;
          }
        }
        // Copied into a new list, so later changes to the caller's vector have no effect here.
        m_nodataMapping = new ArrayList<NodataMapping>(nodataMapping);
        // An added or data alpha band is interleaved per pixel, which only the BIP layout
        // supports.
        if ((!"BIP".equals(m_interleaving))
            && (hasNodataTransparent() || data_nbands == 2 || data_nbands == 4)) {
          throw new GeoRasterException("Only BIP interleaved data can have alpha channel");
        }
      }
    }
  }

  /**
   * @return The nodata mapping values
   */
  public Vector<NodataMapping> getNodataMappings() {
    // Returns a copy; changing it does not change the mappings.
    return new Vector<NodataMapping>(m_nodataMapping);
  }

  /**
   * @param method The image processing method to be applied Valid method codes ............... 0=None - view the image
   *          in the normal, linear fashion 1=Linear Stretch - apply a linear brightness curve to the image 2=Equalize
   *          Histogram - equalize the image histogram 3=Gaussian Stretch - apply a Gaussian stretch to the image
   *          4=Set Standard Deviation - compute the standard deviation of the image, set standard value of zero to
   *          equal 128 and anything set to +or- 2 standard deviations to equal 255
   */
  public void setImageProcessing(int method) throws GeoRasterException {
    // Accepts codes 0 to 5; code 5 applies the histogram lookup table from setBandStatistics.
    if (method < 0 || method > 5) {
      throw new GeoRasterException("Invalid Image Processing Method");
    }
    m_IPMethod = method;
  }

  /**
   * Set the statistics for the band. Used by the image processing method.
   * 
   * @param band The band the stats belong to: red, green or blue (case insensitive)
   * @param min The minimum value of the band
   * @param max The maximum value of the band
   * @param stdDev The standard deviation of the band
   * @param mean The mean value of the band
   * @param histogram The histogram of the band
   */
  public void setBandStatistics(String band, double min, double max, double stdDev, double mean,
      GeorHistogram histogram) {
    /* calculate factors */
    Statistics s = new Statistics();
    s.m_min = min;
    s.m_max = max;
    s.m_mean = mean;

    /* save the histogram */
    s.m_histogram = histogram;
    if (max == min) {
      s.m_stretchFactor = 0;
    } else {
      // Maps the value range onto 0..255. Equal min and max give 0, which the processing code
      // treats as no stretch.
      s.m_stretchFactor = 255.0f / (max - min);
    }

    // 64 levels per standard deviation, so the mean plus or minus 2 deviations spans 0 to 256
    // around 128.
    if (stdDev > 0)
      s.m_stdFactor = 64.0f / stdDev;
    else
      s.m_stdFactor = 0;

    // The lookup table needed by method 5 is built only when a histogram is given.
    if (histogram != null)
      calculateLookupTable(s);

    // Band names are matched ignoring case, and the slot is the band position used by
    // processPixel. Any other name stores nothing.
    if (band.equalsIgnoreCase("red")) {
      m_stats[0] = s;
    } else if (band.equalsIgnoreCase("green")) {
      m_stats[1] = s;
    } else if (band.equalsIgnoreCase("blue")) {
      m_stats[2] = s;
    }
  }

  /**
   * Builds a java base rendering object from a renderable image, raster and data buffer. Returns, as a RenderedImage
   * object, an image from the RasterImage data.
   * 
   * @param expandSamples True if the 1/2/4 bit samples of single band data are to be expanded upon retrieval. This is
   *          also done if there is a colormap/grayscale in effect.
   * @return RenderedImage object associated with the raster data.
   */
  public RenderedImage getRenderedImage(boolean expandSamples) throws GeoRasterException,
      IOException {
    int mynbands = data_nbands;
    String myCellDepth = data_cellDepth;
    /* create a grayscale for 1, 2, 4 bit images */
    if (getCellDepthBits(myCellDepth) < 8 && data_nbands == 1) {
      if (m_grayscale == null && m_colormap == null) {
        if (m_IPMethod != 0)
          myCellDepth = "8BIT_U";

        else {
          // Spreads the 2^bits levels evenly over 0..255, in steps of 255, 85 (255 / 3) and 17
          // (255 / 15).
          int[] values = null;
          switch (getCellDepthBits(myCellDepth)) {
          case 1:
            values = new int[] { 0, 255 };
            break;
          case 2:
            values = new int[] { 0, 85, 170, 255 };
            break;
          case 4:
            values =
                new int[] { 0, 17, 34, 51, 68, 85, 102, 119, 136, 153, 170, 187, 204, 221, 238, 255 };
            break;
          }
          GeorGrayscaleEntry[] entries = new GeorGrayscaleEntry[values.length];
          for (int x = 0; x < values.length; x++) {
            entries[x] = new GeorGrayscaleEntry(x, values[x]);
          }
          GeorGrayscale gs = new GeorGrayscale();
          gs.setGrayscale(entries);
          // This stores the grayscale on the object, so later calls and getGrayScale see it as if
          // a caller had set it.
          setGrayscale(gs);
        }
      }
    }

    /* Calculate the data buffer */
    DataBuffer db = buildDataBuffer(expandSamples, myCellDepth);

    /* Image processing always produces 8 bit unsigned data */
    if (m_IPMethod != 0) {
      myCellDepth = "8BIT_U";
    }

    // Transparency adds an alpha band only for 1- or 3-band data without a map; a mapped image
    // marks transparency in its palette instead. This must match dbsize in convertArrayType.
    if (hasNodataTransparent() && (data_nbands == 1 || data_nbands == 3)) {
      if (m_colormap == null && m_grayscale == null)
        mynbands = data_nbands + 1;
    }

    if (db == null) {
      throw new GeoRasterException("-13463;error constructing data buffer");
    }

    /* Build the renderable image */
    SampleModel sm = null;
    sm = getSampleModel(expandSamples, myCellDepth, mynbands);
    if (sm == null) {
      throw new GeoRasterException("-13463;error reconstructing sample model");
    }

    WritableRaster raster = Raster.createWritableRaster(sm, db, new Point(0, 0));
    RenderedImage renderedImage = null;

    // getColorModel returns a model only up to 4 bands, and for 4 bands only with alpha. So more
    // than 3 bands, or packed multi-band data, goes into a TiledImage, whose color model is set
    // only for 4 bands with alpha.
    if (mynbands > 3 || (mynbands > 1 && getCellDepthBits(myCellDepth) < 8)) {
      ColorModel cm = null;

      if (mynbands == 4 && (hasNodataTransparent() || hasAlphaFromData()))
        cm = getColorModel(mynbands, myCellDepth);
      TiledImage ti = null;
      ti =
          new TiledImage(0, 0, (int) m_width, (int) m_height, 0, 0, sm, cm);
      ti.setData(raster);
      renderedImage = ti;
      if (s_debug)
        System.out.println("Returning tiled image: " + ti);
    } else {

      /* Handles up to 3 bands of 8 bit or deeper data, or a single band */
      ColorModel cm = getColorModel(mynbands, myCellDepth);
      BufferedImage bi;
      // Packed samples with an indexed palette use TYPE_BYTE_BINARY, which takes 1, 2 or 4 bit
      // samples.
      if (sm instanceof MultiPixelPackedSampleModel && (cm instanceof IndexColorModel)) {
        bi =
            new BufferedImage((int) m_width, (int) m_height, BufferedImage.TYPE_BYTE_BINARY,
                (IndexColorModel) cm);
        bi.setData(raster);

      } else {
        // isRasterPremultiplied is false because alpha samples are stored straight.
        bi = new BufferedImage(cm, raster, false, null);
      }
      renderedImage = bi;
      if (s_debug)
        System.out.println("Returning raster image: " + bi);
    }
    return renderedImage;
  }

  /**
   * Abstact class InputData. Returns a next value as double.
   */
  abstract class InputData {
    /**
     * Reads the next sample from the shared stream as a double, so one loop serves every cell
     * depth. 32BIT_U is widened through long to stay unsigned.
     */
    protected abstract double nextVal() throws IOException;
  }

  /*
   * Builds a data buffer for the constructing renderable raster object. Returns a data buffer.
   */
  private DataBuffer buildDataBuffer(boolean expandSamples, String myCellDepth)
      throws GeoRasterException, IOException {
    // Image processing needs statistics for each processed band, at most the first three.
    if (!expandSamples && (m_IPMethod != 0)) {
      int bands = data_nbands > 3 ? 3 : data_nbands;
      for (int i = 0; i < bands; i++)
        if (m_stats[i] == null)
          throw new GeoRasterException("Cannot process image without statistics set");
    }

    /* Get the converted array */
    Object array = convertArrayType(expandSamples);

    int dbType = -1;
    int cellDepthInt = getCellDepthBits(myCellDepth);

    // Processed output is one unsigned byte per sample, matching the byte array convertArrayType
    // made.
    if (m_IPMethod != 0) {
      dbType = DataBuffer.TYPE_BYTE;
      cellDepthInt = 8;
      myCellDepth = "8BIT_U";
    }

    // With a map, data over 8 bits has been converted to palette indices: bytes for up to 256
    // entries, shorts above.
    if ((m_colormap != null || m_grayscale != null)) {
      switch (cellDepthInt) {

      case 1:
      case 2:
      case 4:
      case 8:
        // Always 8-bit for bit 1,2,4, and 8
        dbType = DataBuffer.TYPE_BYTE;
        break;
      case 16:
      case 32:
      case 64:
        // Unsigned short only if the map has more than 256 entries
        int mapSize = 0;
        if (m_colormap != null) {
          mapSize = getColormapSizeWithTransparency();
        } else if (m_grayscale != null) {
          mapSize = m_grayscale.getGrayscale().length;
        }
        if (mapSize > 256) {
          dbType = DataBuffer.TYPE_USHORT;
        } else {
          dbType = DataBuffer.TYPE_BYTE;
        }
        break;
      }
    }
    if (dbType == -1) {
      switch (cellDepthInt) {

      case 1:
      case 2:
      case 4:
        // 1, 2, and 4 are always byte
        dbType = DataBuffer.TYPE_BYTE;
        break;

      case 8:
        if (myCellDepth.equals("8BIT_S")) {
          dbType = DataBuffer.TYPE_BYTE;
        } else {
          dbType = DataBuffer.TYPE_BYTE;
        }
        break;

      case 16:
        if (myCellDepth.equals("16BIT_U")) {
          dbType = DataBuffer.TYPE_USHORT;
        } else if (myCellDepth.equals("16BIT_S")) {
          dbType = DataBuffer.TYPE_SHORT;
        }

      case 32:
        if (myCellDepth.equals("32BIT_U")) {
          dbType = DataBuffer.TYPE_INT;
          // Data type should actually be "unsigned int", but there is no such thing
        } else if (myCellDepth.equals("32BIT_S")) {
          dbType = DataBuffer.TYPE_INT;
        } else if (myCellDepth.equals("32BIT_REAL")) {
          dbType = DataBuffer.TYPE_FLOAT;
        }
        break;

      case 64:
        dbType = DataBuffer.TYPE_DOUBLE;
        break;
      }
    }
    DataBuffer db = null;

    // The buffer type must match the runtime type of array, or the cast throws ClassCastException.
    switch (dbType) {
    case DataBuffer.TYPE_BYTE:
      db = new DataBufferByte((byte[]) array, ((byte[]) array).length);
      break;

    case DataBuffer.TYPE_USHORT:
      db = new DataBufferUShort((short[]) array, ((short[]) array).length);
      break;

    case DataBuffer.TYPE_SHORT:
      db = new DataBufferShort((short[]) array, ((short[]) array).length);
      break;

    case DataBuffer.TYPE_INT:
      db = new DataBufferInt((int[]) array, ((int[]) array).length);
      break;

    case DataBuffer.TYPE_FLOAT:
      db = new DataBufferFloat((float[]) array, ((float[]) array).length);
      break;

    case DataBuffer.TYPE_DOUBLE:
      db = new DataBufferDouble((double[]) array, ((double[]) array).length);
      break;

    default:
      throw new GeoRasterException("-13467; The celldepth \"" + myCellDepth + "\" "
          + "is not supported for this operation.");
    }
    return db;
  }

  private static void writeResult(Object result, double[] values, int pixel) {
    if (result instanceof byte[])
      writeResult((byte[]) result, values, pixel);
    else if (result instanceof short[])
      writeResult((short[]) result, values, pixel);
    else if (result instanceof int[])
      writeResult((int[]) result, values, pixel);
    else if (result instanceof float[])
      writeResult((float[]) result, values, pixel);
    else if (result instanceof double[])
      writeResult((double[]) result, values, pixel);
    else
      throw new IllegalArgumentException("result parameter should be of type byte[], short[], "
          + "int[], float[] or double[]");
  }

  private static void writeResult(byte[] result, double[] values, int pixel) {
    // Output is pixel-major: pixel p takes values.length consecutive samples from p *
    // values.length. Reads and writes run in the same order, so the input's sample order is kept
    // whatever the interleaving; only an added alpha slot changes the layout.
    int i = pixel * values.length;
    for (int j = 0; j < values.length; j++, i++)
      result[i] = (byte) (values[j] + (values[j] < 0 ? -0.5 : 0.5));
  }

  private static void writeResult(short[] result, double[] values, int pixel) {
    int i = pixel * values.length;
    for (int j = 0; j < values.length; j++, i++)
      result[i] = (short) (values[j] + (values[j] < 0 ? -0.5 : 0.5));
  }

  private static void writeResult(int[] result, double[] values, int pixel) {
    int i = pixel * values.length;
    for (int j = 0; j < values.length; j++, i++)
      result[i] = (int) (long) (values[j] + (values[j] < 0 ? -0.5 : 0.5));
  }

  private static void writeResult(float[] result, double[] values, int pixel) {
    int i = pixel * values.length;
    for (int j = 0; j < values.length; j++, i++)
      result[i] = (float) values[j];
  }

  private static void writeResult(double[] result, double[] values, int pixel) {
    int i = pixel * values.length;
    for (int j = 0; j < values.length; j++, i++)
      result[i] = values[j];
  }

  /*
   * Convert the types of the data array to the proper type to build a data buffer. Returns either a float, double, int,
   * short or byte array of raster data. Pixel interleaving can be BSQ, BIL and BIP
   */
  private Object convertArrayType(boolean expandSamples) throws IOException, GeoRasterException {
    int cellDepthInt = getCellDepthBits(data_cellDepth);
    boolean hasTransparent = hasNodataTransparent();
    // Image processing rewrites every value, so it counts as a change just like a nodata new
    // value.
    boolean nodataChanges = nodataValueChange() || m_IPMethod != 0;
    // Width times height must fit in an int.
    int npixels = (int) (m_width * m_height);
    int nbands = data_nbands;

    String myCellDepth = data_cellDepth;

    // One sample slot per band, plus an alpha slot for nodata transparency on 1- or 3-band data
    // without a map; getRenderedImage adds the same band.
    int dbsize = nbands;
    if (hasTransparent && (data_nbands == 1 || data_nbands == 3)) {
      if (m_colormap == null && m_grayscale == null)
        dbsize++;
    }

    double[] values = new double[dbsize];

    // DataInputStream reads m_data in big-endian byte order.
    try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(m_data))) {

      if (m_colormap != null || m_grayscale != null) {
        InputData id = null;
        int size = 0;
        // The cases fall through on purpose. The first matching case sets id and size, and every
        // later case skips its body because id is no longer null. size counts samples, e.g.
        // m_data.length / 4 for 32-bit cells.
        switch (myCellDepth) {
        case "8BIT_S":
          id = new InputData() {
            protected double nextVal() throws IOException {
              return dis.readByte();
            }
          };
          size = m_data.length;
        case "16BIT_U":
          if (id == null) {
            id = new InputData() {
              protected double nextVal() throws IOException {
                return dis.readUnsignedShort();
              }
            };
            size = m_data.length / 2;
          }
        case "16BIT_S":
          if (id == null) {
            id = new InputData() {
              protected double nextVal() throws IOException {
                return dis.readShort();
              }
            };
            size = m_data.length / 2;
          }
        case "32BIT_U":
          if (id == null) {
            id = new InputData() {
              protected double nextVal() throws IOException {
                return dis.readInt() & 0xffffffffL;
              }
            };
            size = m_data.length / 4;
          }
        case "32BIT_S":
          if (id == null) {
            id = new InputData() {
              protected double nextVal() throws IOException {
                return dis.readInt();
              }
            };
            size = m_data.length / 4;
          }
        case "32BIT_REAL":
          if (id == null) {
            id = new InputData() {
              protected double nextVal() throws IOException {
                return dis.readFloat();
              }
            };
            size = m_data.length / 4;
          }
        case "64BIT_REAL":
          if (id == null) {
            id = new InputData() {
              protected double nextVal() throws IOException {
                return dis.readDouble();
              }
            };
            size = m_data.length / 8;
          }
        }
        // 1, 2, 4 bit and 8BIT_U data are handled by the cell depth switch below
        if (id != null) {
          CellValueInterface[] mapEntries = null;
          int mapSize = 0;
          if (m_colormap != null) {
            mapEntries = m_colormap.getColormapEntries();
            mapSize = getColormapSizeWithTransparency();
          } else {
            mapEntries = m_grayscale.getGrayscale();
            mapSize = mapEntries.length;
          }
          return convertDataToIndex(id, size, mapEntries, mapSize);
        }
      }
      switch (cellDepthInt) {
      case 1: {
        byte[] out = null;
        if (m_colormap != null || m_grayscale != null || (expandSamples == true && data_nbands == 1)) {
          // Sub-byte samples in m_data are packed with no row padding, while the packed sample
          // model pads each row to a whole byte. With width 10 a row takes 2 output bytes
          // (width_packed), and rm_packed is 6 padding bits, so each output row spans 16 bit
          // positions.
          int width_packed = (int) ((m_width + 7) / 8);
          int rm_packed = (int) (m_width % 8);
          if (rm_packed != 0)
            rm_packed = 8 - rm_packed;

          out = new byte[(int) (width_packed * m_height)];
          boolean zero = false;
          boolean one = false;
          // With 1-bit data a mapping can only turn 1 into 0 (zero) or 0 into 1 (one). Ranges are
          // half-open: start inclusive, end exclusive. Both together swap every bit, so the byte
          // is inverted; one alone makes every bit 1, and zero alone makes every bit 0.
          for (NodataMapping n : m_nodataMapping) {
            if (n.m_new_value != null) {
              if (n.m_new_value == 0) {
                if (n.m_isRange && (n.m_nodata_start <= 1 && 1 < n.m_nodata_end))
                  zero = true;
                if (!n.m_isRange && 1 == n.m_nodata_start)
                  zero = true;
              }
              if (n.m_new_value == 1) {
                if (n.m_isRange && (n.m_nodata_start <= 0 && 0 < n.m_nodata_end))
                  one = true;
                if (!n.m_isRange && 0 == n.m_nodata_start)
                  one = true;
              }
            }
          }
          for (int i = 0; i < out.length; i++) {
            // Maps output byte i to its source bits. Row and column come from the padded layout,
            // ndx and rbit from the unpadded one. With width 10, i = 2 gives row 1, column 0 and
            // source bit 10, so ndx = 1 and rbit = 2.
            int row = (int) (((i * 8) / (m_width + rm_packed)));
            int column = (int) (((i * 8) % (m_width + rm_packed)));
            int ndx = (int) ((row * m_width + column) / 8);
            int rbit = (int) ((row * m_width + column) % 8);

            // The high bits come from m_data[ndx] shifted left by rbit, the low rbit bits from the
            // top of the next byte. With rbit 0 the mask is 0 and the next byte adds nothing. Bits
            // past the row end only fill the padding.
            byte rightpart = (byte) ((m_data[ndx] << rbit));
            byte leftpart = (0);
            if ((ndx + 1) < m_data.length) {
              leftpart = (byte) (((m_data[ndx + 1]) >>> (8 - rbit)) & ((0xFF) >>> (8 - rbit)));
            }
            out[i] = (byte) (rightpart | leftpart);
            if (nodataChanges && (one || zero)) {
              if (one && zero) {
                out[i] = (byte) (~out[i]);
              } else if (one) {
                out[i] = (byte) 0xff;
              } else if (zero) {
                out[i] = (byte) 0x00;
              }
            }
          }
        } else {
          out = m_data;
        }
        return out;
      }
      case 2: {
        byte[] out = null;
        if (m_colormap != null || m_grayscale != null || (expandSamples == true && data_nbands == 1)) {
          // Same repacking as the 1-bit case with 2 bits per sample, and column counts samples,
          // not bits. Width 5 needs 10 bits, so 2 bytes per output row with 6 padding bits.
          int width_packed = (int) ((((m_width * 2) + 7) / 8));
          int rm_packed = (int) (((m_width * 2) % 8));
          if (rm_packed != 0)
            rm_packed = 8 - rm_packed;

          out = new byte[(int) (width_packed * m_height)];

          for (int i = 0; i < out.length; i++) {
            int row = (int) (((i * 8) / (m_width * 2 + rm_packed)));
            int column = (int) (((i * 8) % (m_width * 2 + rm_packed)) / 2);
            int ndx = (int) ((row * m_width + column) * 2 / 8);
            int rbit = (int) (((row * m_width + column) * 2) % 8);

            byte rightpart = (byte) ((m_data[ndx] << rbit));
            byte leftpart = (0);
            if ((ndx + 1) < m_data.length) {
              leftpart = (byte) (((m_data[ndx + 1]) >>> (8 - rbit)) & ((0xff) >>> (8 - rbit)));
            }
            out[i] = (byte) (rightpart | leftpart);

            if (nodataChanges) {
              byte t = 0;
              byte u = 0;
              byte v = 0;
              byte w = 0;
              // Splits the byte into its four samples, t the most significant and w the least. The
              // repack below masks each back to 2 bits, so a new value wider than 2 bits keeps
              // only its low bits.
              t = (byte) (((out[i] & 0xff) >>> 6));
              u = (byte) (((out[i] & 48) >>> 4));
              v = (byte) (((out[i] & 12) >>> 2));
              w = (byte) ((out[i] & 3));
              for (NodataMapping n : m_nodataMapping) {
                if (n.m_new_value != null) {
                  if (n.m_isRange) {
                    if (t >= n.m_nodata_start && t < n.m_nodata_end)
                      t = (byte) (n.m_new_value.intValue());
                    if (u >= n.m_nodata_start && u < n.m_nodata_end)
                      u = (byte) (n.m_new_value.intValue());

                    if (v >= n.m_nodata_start && v < n.m_nodata_end)
                      v = (byte) (n.m_new_value.intValue());

                    if (w >= n.m_nodata_start && w < n.m_nodata_end)
                      w = (byte) (n.m_new_value.intValue());
                  } else {
                    if (t == n.m_nodata_start)
                      t = (byte) (n.m_new_value.intValue());
                    if (u == n.m_nodata_start)
                      u = (byte) (n.m_new_value.intValue());
                    if (v == n.m_nodata_start)
                      v = (byte) (n.m_new_value.intValue());
                    if (w == n.m_nodata_start)
                      w = (byte) (n.m_new_value.intValue());
                  }
                }
              }
              out[i] = (byte) (((t & 3) << 6) | ((u & 3) << 4) | ((v & 3) << 2) | (w & 3));
            }
          }
        } else {
          out = m_data;
        }
        return out;
      }
      case 4: {
        byte[] out = null;
        if (m_colormap != null || m_grayscale != null || (expandSamples == true && data_nbands == 1)) {
          // Same repacking with 4 bits per sample. Width 3 needs 12 bits, so 2 bytes per output
          // row with 4 padding bits.
          int width_packed = (int) ((((m_width * 4) + 7) / 8));
          int rm_packed = (int) (((m_width * 4) % 8));
          if (rm_packed != 0)
            rm_packed = 8 - rm_packed;

          out = new byte[(int) (width_packed * m_height)];

          for (int i = 0; i < out.length; i++) {
            int row = (int) (((i * 8) / (m_width * 4 + rm_packed)));
            int column = (int) (((i * 8) % (m_width * 4 + rm_packed)) / 4);
            int ndx = (int) ((row * m_width + column) * 4 / 8);
            int rbit = (int) (((row * m_width + column) * 4) % 8);

            byte rightpart = (byte) ((m_data[ndx] << rbit));
            byte leftpart = (0);
            if ((ndx + 1) < m_data.length) {
              leftpart = (byte) (((m_data[ndx + 1]) >>> (8 - rbit)) & ((0xff) >>> (8 - rbit)));
            }
            out[i] = (byte) (rightpart | leftpart);
            if (nodataChanges) {
              byte t = 0;
              byte u = 0;

              // Splits the byte into its two 4-bit samples, t the high nibble. The repack keeps
              // only the low 4 bits of a new value.
              t = (byte) (((out[i] & 0xff) >>> 4));
              u = (byte) ((out[i] & 15));
              for (NodataMapping n : m_nodataMapping) {
                if (n.m_new_value != null) {
                  if (n.m_isRange) {
                    if (t >= n.m_nodata_start && t < n.m_nodata_end)
                      t = (byte) (n.m_new_value.intValue());
                    if (u >= n.m_nodata_start && u < n.m_nodata_end)
                      u = (byte) (n.m_new_value.intValue());
                  } else {
                    if (t == n.m_nodata_start)
                      t = (byte) (n.m_new_value.intValue());
                    if (u == n.m_nodata_start)
                      u = (byte) (n.m_new_value.intValue());
                  }
                }
              }
              out[i] = (byte) (((t & 15) << 4) | ((u & 15)));
            }
          }
        } else {
          out = m_data;
        }
        return out;
      }
      case 8: {
        if (m_colormap == null && m_grayscale == null) {
          if (!hasTransparent && !nodataChanges) {
            // With no changes, m_data is returned as is, not copied.
            return m_data;
          } else {
            byte[] out = new byte[npixels * dbsize];

            if (myCellDepth.equals("8BIT_U")) {
              for (int i = 0; i < npixels; i++) {
                for (int j = 0; j < nbands; j++) {
                  values[j] = dis.readUnsignedByte();
                }
                setTransNodataIpVal(values, 0, 255);
                writeResult(out, values, i);
              }
            } else {
              for (int i = 0; i < npixels; i++) {
                for (int j = 0; j < nbands; j++) {
                  values[j] = dis.readByte();
                }
                setTransNodataIpVal(values, -128, 127);
                writeResult(out, values, i);
              }
            }
            return out;
          }
        } else {
          return m_data;
        }
      }
      case 16: {
        InputData id = null;
        double minVal = 0;
        double maxVal = 0;
        if ("16BIT_S".equals(myCellDepth)) {
          id = new InputData() {
            protected double nextVal() throws IOException {
              return dis.readShort();
            }
          };
          minVal = Short.MIN_VALUE;
          maxVal = Short.MAX_VALUE;
        } else {
          id = new InputData() {
            protected double nextVal() throws IOException {
              return dis.readUnsignedShort();
            }
          };
          minVal = 0;
          // 65535, the largest unsigned 16-bit value, used as opaque alpha.
          maxVal = 2 * Short.MAX_VALUE + 1;
        }
        // Processed output is 0..255 and goes into bytes. Otherwise shorts hold the 16-bit
        // samples, unsigned ones by bit pattern.
        Object out = m_IPMethod != 0 ? new byte[npixels * dbsize] : new short[npixels * dbsize];
        for (int i = 0; i < npixels; i++) {
          for (int j = 0; j < nbands; j++) {
            values[j] = id.nextVal();
          }
          setTransNodataIpVal(values, minVal, maxVal);
          writeResult(out, values, i);
        }
        return out;
      }
      case 32: {
        InputData id = null;
        double minVal = 0;
        double maxVal = 0;
        if ("32BIT_S".equals(myCellDepth)) {
          id = new InputData() {
            protected double nextVal() throws IOException {
              return dis.readInt();
            }
          };
          minVal = Integer.MIN_VALUE;
          maxVal = Integer.MAX_VALUE;
        } else if ("32BIT_U".equals(myCellDepth)) {
          id = new InputData() {
            protected double nextVal() throws IOException {
              return dis.readInt() & 0xffffffffL;
            }
          };
          minVal = 0;
          // 4294967295, the largest unsigned 32-bit value, used as opaque alpha.
          maxVal = 2 * ((double) Integer.MAX_VALUE) + 1;
        } else // Real 32
        {
          id = new InputData() {
            protected double nextVal() throws IOException {
              return dis.readFloat();
            }
          };
          // Real data uses 0 and 1 as transparent and opaque alpha.
          minVal = 0;
          maxVal = 1;
        }

        Object out = null;
        if (m_IPMethod != 0)
          out = new byte[npixels * dbsize];
        else if ("32BIT_REAL".equals(myCellDepth))
          out = new float[npixels * dbsize];
        else
          out = new int[npixels * dbsize];

        for (int i = 0; i < npixels; i++) {
          for (int j = 0; j < nbands; j++) {
            values[j] = id.nextVal();
          }
          setTransNodataIpVal(values, minVal, maxVal);
          writeResult(out, values, i);
        }
        return out;
      }
      case 64: {
        Object out = m_IPMethod != 0 ? new byte[npixels * dbsize] : new double[npixels * dbsize];
        for (int i = 0; i < npixels; i++) {
          for (int j = 0; j < nbands; j++) {
            values[j] = dis.readDouble();
          }
          setTransNodataIpVal(values, 0, 1);
          writeResult(out, values, i);
        }
        return out;
      }

      default:
        throw new GeoRasterException("-13467; The celldepth \"" + myCellDepth + "\" "
            + "is not supported for this operation.");
      }
    } finally {
      if (m_IPMethod != 0) {
        myCellDepth = "8BIT_U";
        dbsize = dbsize;
      }
    }
  }

  /**
   * Converts data to index values based on a list of CellValueInterface objects which represent a colormap or
   * grayscale.
   * 
   * @param id InputData implementation to read the values one at the time as double
   * @param size Size of data to read
   * @param mapEntries Color map entries or grayscale entries for the mapping
   * @param mapSize The size of the colormap, can differ from mapEntries.length if the extra transparent color is used
   * @return A byte array of indexes if mapSize is at most 256, a short array otherwise
   * @throws IOException If the data cannot be read
   */
  private Object convertDataToIndex(InputData id, int size, CellValueInterface[] mapEntries,
      int mapSize) throws IOException {

    Object out = null;
    byte[] outByte = null;
    short[] outShort = null;
    // Indices up to 255 fit a byte. 255 is stored as -1, but DataBufferByte and IndexColorModel
    // read bytes unsigned. Larger maps use shorts, read unsigned as TYPE_USHORT. One index is
    // written per sample, so sample order is kept.
    if (mapSize <= 256) {
      outByte = new byte[size];
      out = outByte;
      for (int i = 0; i < size; i++) {
        double val = id.nextVal();
        outByte[i] = (byte) (getRangeIndex(mapEntries, val));
      }
    } else {
      outShort = new short[size];
      out = outShort;
      for (int i = 0; i < size; i++) {
        double val = id.nextVal();
        outShort[i] = (short) (getRangeIndex(mapEntries, val));
      }
    }
    return out;
  }

  private void setTransNodataIpVal(double[] values, double minVal, double maxVal) {
    // values holds one pixel: the data bands, plus a trailing alpha slot when convertArrayType
    // added one for nodata transparency.
    int locMavens = values.length;

    if (!m_nodataMapping.isEmpty()) {
      // Alpha follows the type's range: opaque is maxVal (65535 for 16BIT_U, 1 for real data) and
      // transparent is minVal. Processed output is 8-bit, so 255 and 0 are used instead.
      double replacementValue = maxVal;
      double transparentValue = minVal;
      if (0 != m_IPMethod) {
        replacementValue = 255;
        transparentValue = 0;
      }
      // if raster has alpha then this changes number of bands without alpha
      int bands = locMavens;
      // The last slot is alpha, either added for transparency or taken from data. It is left out
      // of nodata matching and processing.
      if (hasAlphaFromData() || hasNodataTransparent())
        bands--;

      int alphaBand = -1;
      // An added alpha slot starts opaque. An alpha band from data keeps its value unless a
      // transparent nodata value matches.
      if (hasNodataTransparent()) {
        alphaBand = bands;
        if (!hasAlphaFromData())
          values[alphaBand] = replacementValue;
      }

      boolean hasNoDataChanges = false;
      for (int i = 0; i < bands; i++) {
        for (NodataMapping nodataMapping : m_nodataMapping) {
          double value = values[i];
          // Ranges are half-open. A transparent match clears alpha, and a new value replaces the
          // sample.
          if (nodataMapping.m_isRange) {
            if (value >= nodataMapping.m_nodata_start && value < nodataMapping.m_nodata_end) {
              if (nodataMapping.m_isTransparent)
                values[alphaBand] = transparentValue;

              if (nodataMapping.m_new_value != null) {
                hasNoDataChanges = true;
                values[i] = nodataMapping.m_new_value.doubleValue();
              }
            }
          } else if (value == nodataMapping.m_nodata_start) {
            if (nodataMapping.m_isTransparent)
              values[alphaBand] = transparentValue;

            if (nodataMapping.m_new_value != null) {
              hasNoDataChanges = true;
              values[i] = nodataMapping.m_new_value.doubleValue();
            }
          }
        }
        // Replaced values are kept as given. Once a replacement has happened in this pixel, the
        // remaining samples are not processed; any other sample is processed once, after all
        // mappings.
        if (!hasNoDataChanges)
          if (0 != m_IPMethod)
            values[i] = processPixel(values[i], m_IPMethod, i);
      }
    } else if (0 != m_IPMethod) {
      // the alpha band from data is not processed
      if (hasAlphaFromData())
        processPixels(values, locMavens - 1, m_IPMethod);
      else
        processPixels(values, locMavens, m_IPMethod);
    }
  }

  /**
   * Processes one sample using m_stats[band], so only band positions 0 to 2 have statistics.
   */
  private double processPixel(double value, int method, int band) {
    if (0 == method)
      return value;

    double modvalue = 0;
    switch (method) {
    // Linear stretch
    case 1:
      // Equalize histogram
    case 2:
      // Codes 1 and 2 share one linear stretch. With min 0 and max 1023 the factor is about 0.249,
      // so 512 maps to about 127.6. A zero factor (max equal to min) leaves every value at 0.
      if (m_stats[band].m_stretchFactor > 0.0f)
        modvalue = m_stats[band].m_stretchFactor * (value - m_stats[band].m_min);
      if (modvalue > 255.0)
        modvalue = 255.0;
      if (modvalue < 0.0)
        modvalue = 0.0;
      break;
    // Normalized histogram
    case 3:
      // The curve works on the stretched value. 0 to 32 rises to 128, 32 to 64 falls back to 112,
      // and 64 to 255 climbs to 255, since 0.7486910994764397 is 143 / 191. Stretched values are
      // not clamped first, so any value outside 0 to 64 takes the last segment.
      if (m_stats[band].m_stretchFactor > 0.0f)
        modvalue = m_stats[band].m_stretchFactor * (value - m_stats[band].m_min);
      // Piecewise linear curve
      if ((modvalue >= 0) && (modvalue < 32))
        modvalue = 4.0f * modvalue;
      else if ((modvalue >= 32) && (modvalue < 64))
        modvalue = -.5f * (modvalue - 32.0f) + 128.0f;
      else
        modvalue = 0.7486910994764397 * (modvalue - 64.0f) + 112.0f;
      break;
    // Standard deviation
    case 4:
      // One standard deviation is 64 levels, with the mean at 128. So mean 100, deviation 10 and
      // value 120 give 256, which is clamped to 255.
      if (m_stats[band].m_stdFactor > 0.0f)
        modvalue = m_stats[band].m_stdFactor * (value - m_stats[band].m_mean) + 128.0f;

      if (modvalue < 0)
        modvalue = 0;
      else if (modvalue > 255.0)
        modvalue = 255.0f;
      break;
    // Histogram lookup table
    case 5:
      // Code 5 stretches to 0..255, then looks up the equalized level. m_lookupTable exists only
      // when setBandStatistics was given a histogram.
      if (m_stats[band].m_stretchFactor > 0.0f)
        modvalue = m_stats[band].m_stretchFactor * (value - m_stats[band].m_min);

      if (modvalue < 0)
        modvalue = 0.0f;
      if (modvalue > 255.0)
        modvalue = 255.0f;
      modvalue = m_stats[band].m_lookupTable[(int) modvalue];
      break;
    }
    return modvalue;
  }

  /**
   * Applies the processPixel transforms to the first locMavens samples of one pixel, at most the
   * bands with statistics. The caller leaves out an alpha band from data.
   */
  private void processPixels(double[] values, int locMavens, int method) {
    double modvalue = 0.0f;
    locMavens = Math.min(locMavens, m_stats.length);
    switch (method) {
    // Linear stretch
    case 1:
      // Equalize histogram
    case 2:
      for (int band = 0; band < locMavens; band++) {
        modvalue = 0.0f;
        if (m_stats[band].m_stretchFactor > 0.0f)
          modvalue = m_stats[band].m_stretchFactor * (values[band] - m_stats[band].m_min);
        if (modvalue > 255.0)
          modvalue = 255.0;
        if (modvalue < 0.0)
          modvalue = 0.0;
        values[band] = modvalue;
      }
      break;
    // Normalized histogram
    case 3:
      for (int band = 0; band < locMavens; band++) {
        modvalue = 0.0f;
        if (m_stats[band].m_stretchFactor > 0.0f)
          modvalue = m_stats[band].m_stretchFactor * (values[band] - m_stats[band].m_min);
        // Piecewise linear curve
        if ((modvalue >= 0) && (modvalue < 32))
          modvalue = 4.0f * modvalue;
        else if ((modvalue >= 32) && (modvalue < 64))
          modvalue = -.5f * (modvalue - 32.0f) + 128.0f;
        else
          modvalue = 0.7486910994764397 * (modvalue - 64.0f) + 112.0f;
        values[band] = modvalue;
      }
      break;
    // Standard deviation
    case 4:
      for (int band = 0; band < locMavens; band++) {
        modvalue = 0.0f;
        if (m_stats[band].m_stdFactor > 0.0f)
          modvalue = m_stats[band].m_stdFactor * (values[band] - m_stats[band].m_mean) + 128.0f;

        if (modvalue < 0)
          modvalue = 0;
        else if (modvalue > 255.0)
          modvalue = 255.0f;
        values[band] = modvalue;
      }
      break;
    // Histogram lookup table
    case 5:
      for (int band = 0; band < locMavens; band++) {
        modvalue = 0.0f;
        if (m_stats[band].m_stretchFactor > 0.0f)
          modvalue = m_stats[band].m_stretchFactor * (values[band] - m_stats[band].m_min);

        if (modvalue < 0)
          modvalue = 0.0f;
        if (modvalue > 255.0)
          modvalue = 255.0f;
        values[band] = m_stats[band].m_lookupTable[(int) modvalue];
      }
      break;
    }
  }

  /*
   * Searches the specifed array for the entry whose value range contains val. Returns the index of the found value.
   */
  private int getRangeIndex(CellValueInterface[] array, double val) {
    // assumes array of values in sorted order
    if (isTransparent(val))
      return array.length;
    // Binary search for the entry i whose cell value is at most val and below the next entry's.
    // Transparent values have already returned array.length, one past the last entry, which is the
    // extra slot getColormapSizeWithTransparency adds for a colormap.
    int low = 0;
    int high = array.length - 1;
    while (high > low) {
      int mid = (low + high) / 2;
      if (val >= array[mid].getCellValue() && val < array[mid + 1].getCellValue()) {
        return mid;
      } else if (val > array[mid].getCellValue()) {
        low = mid + 1;
      } else if (val < array[mid].getCellValue()) {
        high = mid - 1;
      }
    }
    return low;
  }

  private boolean isTransparent(double val) {
    for (NodataMapping nodataMapping : m_nodataMapping) {
      if (nodataMapping.m_isTransparent) {
        if (nodataMapping.m_isRange) {
          if (val >= nodataMapping.m_nodata_start && val < nodataMapping.m_nodata_end)
            return true;
        } else if (val == nodataMapping.m_nodata_start)
          return true;
      }
    }
    return false;
  }

  private SampleModel getSampleModel(boolean expandSamples, String myCellDepth, int nbands)
      throws GeoRasterException {
    SampleModel sm = null;
    int myCellDepthInt = getCellDepthBits(myCellDepth);
    if (s_debug)
      System.out.println("SampleModel: cdb = " + myCellDepthInt);
    int dbType = getDataType(myCellDepth);
    switch (myCellDepthInt) {

    case 1:
      /*
       * If colormap or grayscale present (and thus 1 band), or single band samples are expanded, build a multi-pixel
       * packed sample model. Otherwise fall through to the sample models built by interleaving below.
       */
      if (m_colormap != null || m_grayscale != null || (expandSamples == true && nbands == 1)) {
        // case BILEVEL:
        sm =
            new MultiPixelPackedSampleModel(dbType, (int) m_width, (int) m_height, 1,
                (int) (m_width + 7) / 8, 0);
        return sm;
      }

    case 2:
      // The scanline stride in bytes must equal width_packed in convertArrayType; width 5 at 2
      // bits gives 2 bytes.
      if (m_colormap != null || m_grayscale != null || (expandSamples == true && nbands == 1)) {
        // Here means 2bit with colormap or grayscale present, so 1 band
        sm =
            new MultiPixelPackedSampleModel(dbType, (int) m_width, (int) m_height, 2,
                (int) (m_width * 2 + 7) / 8, 0);
        return sm;
      }

    case 4:
      if (m_colormap != null || m_grayscale != null || (expandSamples == true && nbands == 1)) {
        sm =
            new MultiPixelPackedSampleModel(dbType, (int) m_width, (int) m_height, 4,
                (int) (m_width * 4 + 7) / 8, 0);
        if (s_debug)
          System.out.println("SampleModel: MultiPixelPackedSampleModel created");
        return sm;
      }

    case 8:
    case 16:
    case 32:
    case 64:
      /* Construct offsets array */
      int[] bandoffs = new int[nbands];
      for (int i = 0; i < bandoffs.length; i++)
        bandoffs[i] = 0;

      // A pixel stride of 1 serves BSQ and BIL, where each band's samples within a row are
      // contiguous.
      int pixelStride = 1;

      /* Choose the sample model based upon interleaving */
      if (m_interleaving.equals("BSQ")) {
        /* Set line stride to width of band in pixels */
        int lineStride = (int) m_width;

        /* Set the starting offset of each band array */
        for (int i = 0; i < bandoffs.length; i++)
          bandoffs[i] = (int) (i * lineStride * m_height);

        // In BSQ, band i starts after i whole bands: width 100 and height 50 put band 1 at 5000.
        sm =
            new ComponentSampleModelJAI(dbType, (int) m_width, (int) m_height, pixelStride,
                lineStride, bandoffs);

      } else if (m_interleaving.equals("BIL")) {
        // In BIL each row holds one line of every band in turn. With width 100 and 3 bands the
        // line stride is 300, and band 2 starts at 200 in each row.
        for (int i = 0; i < bandoffs.length; i++)
          bandoffs[i] = (int) (i * m_width);

        int lineStride = (int) (m_width * nbands);

        sm =
            new ComponentSampleModelJAI(dbType, (int) m_width, (int) m_height, pixelStride,
                lineStride, bandoffs);
      } else if (m_interleaving.equals("BIP")) {
        // In BIP the bands of a pixel are adjacent: pixel stride nbands, band offset i, line
        // stride nbands * width.
        for (int i = 0; i < bandoffs.length; i++)
          bandoffs[i] = i;

        sm =
            new PixelInterleavedSampleModel(dbType, (int) m_width, (int) m_height, nbands,
                (int) (nbands * m_width), bandoffs);
      } else {
        throw new GeoRasterException("-13467; The interleaving \"" + m_interleaving + "\" "
            + "is not supported for this operation.");
      }
      return sm;

    default:
      throw new GeoRasterException("-13467; The celldepth \"" + myCellDepth + "\" "
          + "is not supported for this operation.");
    }
  }

  private int getColormapSizeWithTransparency() {
    // One extra palette slot for transparency, at index entries.length, where getRangeIndex puts
    // transparent values.
    return m_colormap.getColormapEntries().length + (hasNodataTransparent() ? 1 : 0);
  }

  /*
   * Checks if a colormap or grayscale is used, then determine the data type to make a databuffer with (BYTE, INT,
   * SHORT). Returns int type.
   */
  private int getDataType(String myCellDepth) throws GeoRasterException {
    // Must choose the same type as buildDataBuffer so the sample model fits the buffer.
    int type = -1;
    if (m_colormap != null || m_grayscale != null) {
      switch (myCellDepth) {
      case "8BIT_S":
      case "16BIT_S":
      case "16BIT_U":
      case "32BIT_S":
      case "32BIT_U":
      case "32BIT_REAL":
      case "64BIT_REAL":
        if (m_colormap != null) {
          int mapSize = getColormapSizeWithTransparency();
          if (mapSize <= 256) {
            type = DataBuffer.TYPE_BYTE;
          } else {
            type = DataBuffer.TYPE_USHORT;
          }
        } else if (m_grayscale != null) {
          int mapSize = m_grayscale.getGrayscale().length;
          if (mapSize <= 256) {
            type = DataBuffer.TYPE_BYTE;
          } else {
            type = DataBuffer.TYPE_USHORT;
          }
        }
        break;
      case "1BIT":
      case "2BIT":
      case "4BIT":
      // 1- to 4-bit and 8BIT_U samples serve as palette indices directly, so their type comes from
      // the cell depth.
      case "8BIT_U":
        break;
      }
    }
    if (type == -1) {
      switch (getCellDepthBits(myCellDepth)) {

      case 1:
      case 2:
      case 4:
        // 1, 2, and 4 are always byte
        type = DataBuffer.TYPE_BYTE;
        break;

      case 8:
        if (myCellDepth.equals("8BIT_S")) {
          type = DataBuffer.TYPE_BYTE;
        } else {
          type = DataBuffer.TYPE_BYTE;
        }
        break;

      case 16:
        if (myCellDepth.equals("16BIT_U")) {
          type = DataBuffer.TYPE_USHORT;
        } else if (myCellDepth.equals("16BIT_S")) {
          type = DataBuffer.TYPE_SHORT;
        }
        break;
      case 32:
        if (myCellDepth.equals("32BIT_U")) {
          type = DataBuffer.TYPE_INT;
          /*
           * Data type should actually be "unsigned int", but there is no such thing
           */
        } else if (myCellDepth.equals("32BIT_S")) {
          type = DataBuffer.TYPE_INT;
        } else if (myCellDepth.equals("32BIT_REAL")) {
          type = DataBuffer.TYPE_FLOAT;
        } else {
          throw new GeoRasterException("-13467; The celldepth \"" + myCellDepth + "\" "
              + "is not supported for this operation.");
        }
        break;

      case 64:
        if (myCellDepth.equals("64BIT_REAL")) {
          type = DataBuffer.TYPE_DOUBLE;
        } else {
          throw new GeoRasterException("-13467; The celldepth \"" + myCellDepth + "\" "
              + "is not supported for this operation.");
        }
        break;
      default:
        throw new GeoRasterException("-13467; The celldepth \"" + myCellDepth + "\" "
            + "is not supported for this operation.");
      }
    }
    return type;
  }

  /**
   * Creates a color model based on either a colormap/grayscale or the number of bands.
   * 
   * Returns null for more than 4 bands, for a colormap/grayscale with more than 1 band, and for 4 bands without an
   * alpha channel.
   * 
   * Returns a gray component color model for 1 or 2 bands without colormap/grayscale, and a RGB component color model
   * for 3 or 4 bands.
   * 
   * Returns an indexed color model if a colormap or grayscale is present, with an 8 bit palette if it has at most 256
   * entries and a 16 bit palette otherwise.
   */
  private ColorModel getColorModel(int nbands, String myCellDepth) throws GeoRasterException {
    // More than 4 bands get no color model, and the caller passes null to TiledImage.
    if (nbands > 4)
      return null;
    if ((m_colormap != null || m_grayscale != null) && nbands > 1)
      return null;

    ColorModel cm = null;
    int myCellDepthInt = getCellDepthBits(myCellDepth);
    int dbType = getDataType(myCellDepth);

    if (nbands < 3) {
      if (s_debug)
        System.out.println("ColorModel: nbands < 3");

      /*
       * If colormap present, build a indexed one as well. Otherwise, build a componant color model designed to handle
       * one or 2 (bilevel) bands.
       */
      if (m_colormap != null) {
        boolean minmax = false;
        if (s_debug)
          System.out.println("ColorModel: has colormap");
        byte[] r = null;
        byte[] g = null;
        byte[] b = null;
        byte[] alpha = null;
        switch (myCellDepthInt) {
        case 1:
          r = new byte[2];
          g = new byte[2];
          b = new byte[2];
          alpha = new byte[2];
          break;
        case 2:
          r = new byte[4];
          g = new byte[4];
          b = new byte[4];
          alpha = new byte[4];
          break;
        case 4:
          r = new byte[16];
          g = new byte[16];
          b = new byte[16];
          alpha = new byte[16];
          break;
        default:
          // 8-bit unsigned samples index a 256-entry palette by cell value. Other depths were
          // converted to entry positions, so entries are copied in order, and the slot after them
          // stays all zero, i.e. transparent.
          if ("8BIT_U".equals(myCellDepth)) {
            r = new byte[256];
            g = new byte[256];
            b = new byte[256];
            alpha = new byte[256];
          } else {
            int mapSize = getColormapSizeWithTransparency();
            r = new byte[mapSize];
            g = new byte[mapSize];
            b = new byte[mapSize];
            alpha = new byte[mapSize];
            GeorColormapEntry[] entries = m_colormap.getColormapEntries();
            int ne = entries.length;
            for (int i = 0; i < ne; i++) {
              GeorColormapEntry entry = entries[i];
              r[i] = (byte) entry.getRed();
              g[i] = (byte) entry.getGreen();
              b[i] = (byte) entry.getBlue();
              Double alphaVal = entry.getAlpha();
              // A missing alpha is opaque: 255, stored as byte 0xFF.
              alpha[i] = (byte) (alphaVal != null ? alphaVal.doubleValue() : 255);
            }
            minmax = true;
          }
          break;
        }
        // The palette is indexed by cell value. Each entry's color runs from its cell value up to
        // the next entry's; the first color also fills the indices below it, and the last fills
        // the rest. Entries at 0 (red) and 10 (blue) in 8-bit data give red for 0 to 9 and blue
        // for 10 to 255.
        if (!minmax) {
          short min = 0;
          short max = 0;
          for (int i = 0; i < m_colormap.getColormapEntries().length; i++) {

            /* Get cell value */
            double cellValue = m_colormap.getColormapEntry(i).getCellValue();

            /* Get colors */
            int cellRed = m_colormap.getColormapEntry(i).getRed();
            int cellGreen = m_colormap.getColormapEntry(i).getGreen();
            int cellBlue = m_colormap.getColormapEntry(i).getBlue();
            double alphaV2;
            if (m_colormap.getColormapEntry(i).getAlpha() != null)
              alphaV2 = m_colormap.getColormapEntry(i).getAlpha();
            else
              alphaV2 = (byte) 255;

            /* Set the max */
            max = (short) cellValue;

            if (myCellDepthInt >= 32)
              max = (short) i;

            if (i == 0) {
              min = max;
              r[min] = (byte) cellRed;
              g[min] = (byte) cellGreen;
              b[min] = (byte) cellBlue;
              alpha[min] = (byte) alphaV2;
              for (int k = 0; k < min; k++) {
                r[k] = (byte) cellRed;
                g[k] = (byte) cellGreen;
                b[k] = (byte) cellBlue;
                alpha[k] = (byte) alphaV2;
              }
            }

            /* Fill in the gap between min and max */
            for (int k = min; k < max; k++) {
              r[k] = r[min];
              g[k] = g[min];
              b[k] = b[min];
              alpha[k] = alpha[min];
            }

            /* set new min */
            min = max;

            /* set out the color */
            r[max] = (byte) cellRed;
            g[max] = (byte) cellGreen;
            b[max] = (byte) cellBlue;
            alpha[max] = (byte) alphaV2;

            /* For the last one, set remaining values to cell color */
            if (i == m_colormap.getColormapEntries().length - 1) {
              for (int k = max + 1; k < r.length; k++) {
                r[k] = (byte) cellRed;
                g[k] = (byte) cellGreen;
                b[k] = (byte) cellBlue;
                alpha[k] = (byte) alphaV2;
              }
            }
          }
          if (hasNodataTransparent()) {
            for (NodataMapping n : m_nodataMapping) {
              if (n.m_isTransparent) {
                if (n.m_isRange) {
                  // Transparent ranges are half-open, and their values are used directly as
                  // palette indices.
                  for (int start = Math.max(0, (int) n.m_nodata_start); start < n.m_nodata_end
                      && start < alpha.length; start++) {
                    alpha[start] = 0;
                  }
                } else {
                  int i = (int) n.m_nodata_start;
                  if (i >= 0 && i < alpha.length) {
                    alpha[i] = 0;
                  }
                }
              }
            }
          }
        }
        int bits;
        // IndexColorModel takes at most 16 bits per index, so larger palettes use 16.
        if (r.length <= 256) {
          bits = 8;
        } else {
          bits = 16;
        }
        cm = new IndexColorModel(bits, r.length, r, g, b, alpha);
      } else if (m_grayscale != null) {
        if (s_debug)
          System.out.println("ColorModel: has grayscale");
        byte[] gray = null;
        switch (myCellDepthInt) {
        case 1:
          gray = new byte[2];
          break;
        case 2:
          gray = new byte[4];
          break;
        case 4:
          gray = new byte[16];
          break;
        case 8:
          gray = new byte[256];
          break;
        case 16:
          gray = new byte[256 * 256];
          break;
        default:
          if (m_grayscale.getGrayscale().length > 255) {
            gray = new byte[256 * 256];
          } else {
            gray = new byte[256];
          }
          break;
        }
        short min = 0;
        short max = 0;
        for (int i = 0; i < m_grayscale.getGrayscale().length; i++) {
          double cellValue = m_grayscale.getGrayscale()[i].getCellValue();
          int grayVal = m_grayscale.getGrayscale()[i].getGray();
          max = (short) cellValue;

          if (myCellDepthInt >= 32)
            max = (short) i;
          double max1 = 2 * ((double) Short.MAX_VALUE) + 1;
          double min1 = 0;
          switch (myCellDepthInt) {
          case 32:
            if (myCellDepth.equals("32BIT_S")) {
              max = (short) (cellValue / 256.0 / 256.0);
              max = (short) (((cellValue - min1) / (max1 - min1)) * (2 * ((double) Short.MAX_VALUE) + 1));
            } else if (myCellDepth.equals("32BIT_U")) {
              max = (short) (cellValue / 256.0 / 256.0);
              max = (short) (((cellValue - min1) / (max1 - min1)) * (2 * ((double) Short.MAX_VALUE) + 1));
            } else if (myCellDepth.equals("32BIT_REAL")) {
              max = (short) (((cellValue - min1) / (max1 - min1)) * (2 * ((double) Short.MAX_VALUE) + 1));
            } else {
              max = (short) (((cellValue - min1) / (max1 - min1)) * (2 * ((double) Short.MAX_VALUE) + 1));
            }
            break;
          case 64:
            max = (short) (((cellValue - min1) / (max1 - min1)) * (2 * ((double) Short.MAX_VALUE) + 1));
            break;
          }
          if (i == 0) {
            min = max;
            gray[min] = (byte) grayVal;
            for (int k = 0; k < min; k++) {
              gray[k] = (byte) grayVal;
            }
          }

          /* Fill in the gap between min and max */
          for (int k = min; k < max; k++) {
            gray[k] = gray[min];
          }

          /* set new min */
          min = max;

          /* set out the color */
          gray[max] = (byte) grayVal;

          /* For the last one, set remaining values to cell color */
          if (i == m_grayscale.getGrayscale().length - 1) {
            for (int k = max + 1; k < gray.length; k++) {
              gray[k] = (byte) grayVal;
            }
          }
        }
        // For cell depths of 32 or more, the index width comes from the entry count: 8 bits below
        // 256 entries, 16 otherwise.
        if (myCellDepthInt >= 32) {
          if (m_grayscale.getGrayscale().length < 256) {
            myCellDepthInt = 8;
          } else {
            myCellDepthInt = 16;
          }
        }
        if (hasNodataTransparent()) {
          byte[] alpha = new byte[gray.length];
          for (int i = 0; i < alpha.length; i++) {
            alpha[i] = (byte) 255;
          }
          for (NodataMapping n : m_nodataMapping) {
            // Only the start value of each transparent mapping is cleared, and only when it falls
            // inside the palette.
            if (n.m_isTransparent && n.m_nodata_start >= 0 && n.m_nodata_start < alpha.length) {
              alpha[(int) n.m_nodata_start] = 0;
            }
          }
          cm = new IndexColorModel(myCellDepthInt, gray.length, gray, gray, gray, alpha);
        } else {
          cm = new IndexColorModel(myCellDepthInt, gray.length, gray, gray, gray);
        }
        if (s_debug)
          System.out.println("Colormodel: indexcolormodel created");
      } else {
        // Two bands are gray plus alpha; setHasAlpha allows an alpha band only for 2- or 4-band
        // data.
        boolean alp = false;
        if (nbands == 2)
          alp = true;

        cm =
            new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), null, alp, false,
                Transparency.TRANSLUCENT, dbType);
        if (s_debug)
          System.out.println("Colormodel: componant colormodel created for nbands<3");
      }
    } /*
       * nbanbs < 3
       */
    else {
      // Each color component takes the full width of the buffer type, e.g. 16 bits for
      // TYPE_USHORT.
      int[] sizes =
          new int[] { DataBuffer.getDataTypeSize(dbType), DataBuffer.getDataTypeSize(dbType),
              DataBuffer.getDataTypeSize(dbType) };

      boolean hasAlphaBand = false;
      // Four bands without an alpha source get no RGB model, and the caller builds a TiledImage
      // without one.
      if (nbands == 4 && !hasNodataTransparent() && !hasAlphaFromData())
        return null;
      if (nbands == 4 && (hasNodataTransparent() || hasAlphaFromData())) {
        hasAlphaBand = true;
        sizes =
            new int[] { DataBuffer.getDataTypeSize(dbType), DataBuffer.getDataTypeSize(dbType),
                DataBuffer.getDataTypeSize(dbType), DataBuffer.getDataTypeSize(dbType) };

      }
      /*
       * Build a RGB color model, with alpha for 4 bands.
       */
      cm =
          new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), sizes, hasAlphaBand, false,
              Transparency.TRANSLUCENT, dbType);
      if (s_debug)
        System.out.println("Colormodel: componant colormodel created ");
    } /*
       * nbands >= 3
       */
    return cm;
  }

  private void calculateLookupTable(Statistics stats) {
    GeorHistogramEntry[] histogram = stats.m_histogram.getValueAndCount();
    int numBins = 0;
    int[] binIndex = new int[histogram.length];
    int min = 0;
    int max = 255;
    // Scales cell values onto the 256 output levels. With m_min 0 and m_max 1000 the scale is
    // 0.255, so cell value 500 lands in level 127. Histogram entries must be in ascending value
    // order, since equal levels are merged only when adjacent.
    double scale = ((double) (max - min) / (stats.m_max - stats.m_min));
    double value;
    long[] cumBin;
    long[] binCount;
    long[] binPos;
    long binNo;
    long cumulative = 0;

    for (int i = 0; i < histogram.length; i++) {
      value = (histogram[i].getCellValue() - stats.m_min) * scale;
      if (value < 0)
        value = min;
      else if (value > max)
        value = max;
      binIndex[i] = (int) value;
      if (i == 0) {
        numBins++;
      } else {
        if (binIndex[i] != binIndex[i - 1])
          numBins++;
      }
    }
    cumBin = new long[numBins];
    binCount = new long[numBins];
    binPos = new long[numBins];
    cumulative = binNo = 0;
    // Merges neighbouring entries that land on the same level. binPos holds each merged bin's
    // level, and cumBin the running count through the end of that bin.
    for (int i = 0; i < histogram.length; i++) {
      if (i == 0) {
        binPos[(int) binNo] = binIndex[i];
        binCount[(int) binNo] = histogram[i].getCount();
        cumBin[(int) binNo] = binCount[(int) binNo];
        cumulative = cumulative + histogram[i].getCount();
        binNo++;
      } else {
        if (binIndex[i] != binIndex[i - 1]) {
          binPos[(int) binNo] = binIndex[i];
          binCount[(int) binNo] = histogram[i].getCount();
          cumBin[(int) binNo] = cumulative + binCount[(int) binNo];
          cumulative = cumulative + binCount[(int) binNo];
          binNo++;
        } else {
          binCount[(int) binNo - 1] = binCount[(int) binNo - 1] + histogram[i].getCount();
          cumBin[(int) binNo - 1] = cumulative + histogram[i].getCount();
          cumulative = cumulative + histogram[i].getCount();
        }
      }
    }
    // desHist is the count per level of a perfectly flat histogram. With 25600 cells it is 100, so
    // a bin with cumulative count 5000 maps to level 50; results are capped at 255.
    long desHist = Math.max(1, cumulative / (max + 1));
    stats.m_lookupTable = new int[max + 1];
    // All levels up to the first bin take its output value. Each later bin fills the levels after
    // the previous bin up to its own.
    for (int i = 0; i <= binPos[0]; i++) {
      stats.m_lookupTable[i] = (int) (cumBin[0] / desHist);
    }
    for (int i = 1; i < binPos.length; i++) {
      for (int j = (int) binPos[i - 1] + 1; j <= (int) binPos[i]; j++) {
        stats.m_lookupTable[j] = ((int) (cumBin[i] / desHist)) > 255 ? 255 : ((int) (cumBin[i] / desHist));
      }
    }
  }

  public boolean hasNodataTransparent() {
    return nodataTransparent;
  }

  /**
   * True when any mapping replaces values rather than only marking transparency.
   */
  private boolean nodataValueChange() {
    boolean m_nodataValueChange = false;

    for (NodataMapping nm : m_nodataMapping) {
      if (nm.m_new_value != null) {
        m_nodataValueChange = true;
        break;
      }
    }

    return m_nodataValueChange;
  }

  private int getCellDepthBits(String cd) throws GeoRasterException {
    // A null cell depth makes the string switch throw NullPointerException; unknown names throw
    // GeoRasterException.
    switch (cd) {
    case "1BIT":
      return 1;
    case "2BIT":
      return 2;
    case "4BIT":
      return 4;
    case "8BIT_U":
    case "8BIT_S":
      return 8;
    case "16BIT_U":
    case "16BIT_S":
      return 16;
    case "32BIT_U":
    case "32BIT_S":
    case "32BIT_REAL":
      return 32;
    case "64BIT_REAL":
      return 64;
    default:
      throw new GeoRasterException("cell depth not supported");
    }
  }
}
