package oracle.spatial.georaster.image;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.JAI;
import javax.media.jai.LookupTableJAI;
import javax.media.jai.RenderedOp;

public class GeoRasterImageProcessUtil
{
  private RenderedImage  m_img;
  private boolean          m_debug=false;  
  /**
   * Allocated afresh by each changeBrightness call: three bands of 256 byte entries.
   */
  private byte[][] m_lutData = new byte[3][256];;

  public GeoRasterImageProcessUtil(RenderedImage srcImg)
  {
    m_img = srcImg;    
  }

  public void setImage(RenderedImage img)
  {
    m_img = img;    
  }

  public RenderedImage getImage()
  {
    return m_img;
  }
     
  /**
   * Amplitude rescaling to 8-bit, need to call method before
   * displaying image by default.
   * 
   * @return RenderedImage
   */
  public RenderedImage amplitudeRescaling(double outMin, double outMax)
  {
    // Maps [outMin, outMax] to 0..256 on all bands but the fourth; e.g. 100..200 gives scale 2.56
    // and offset -256, so 150 becomes 128.
    return amplitudeRescaling(0.0, 256.0, outMin, outMax, false);
  }
  public RenderedImage amplitudeRescaling()
  {
    // Each band is stretched from its own measured minimum and maximum.
    return amplitudeRescaling(0.0, 256.0, 0.0, 0.0, true);
  }

  /**
   * Histogram matching to a Gaussian distribution
   * @return RenderedImage
   */
  public RenderedImage normalize()
  {
    // Sort of accomplishes "normalization" since it is a Gaussian pdf
    if(m_img== null) return null;
    
    /* Get the source image's band count and histogram. */
    int numBands = m_img.getSampleModel().getNumBands();
    int bins = 256;
   
    /*
     * Create a 'RenderedOp' encapsulating a histogram operator.
     */
    ParameterBlock pb = new ParameterBlock();
    // The first source of the parameter block (the only one) is the image
    pb.addSource(m_img);
    // The remaining parameters of the paramter block are:
    pb.add(null); // null ROI means whole image
    pb.add(1); // in x direction
    pb.add(1); // in y direction
    RenderedOp histoOp = JAI.create("histogram", pb, null);
    
    //Arrays for the actual values of mean and std. deviation to
    //use in the histogram transformation operation.
   
    double [] mean = new double[3];
    // Target is mean 128 and standard deviation 64; only three bands have targets, so the image
    // must have at most three bands.
    mean[0] = 128.0;
    mean[1] = 128.0;
    mean[2] = 128.0;

    double [] stdDev = new double[3];
    stdDev[0] = 64.0;
    stdDev[1] = 64.0;
    stdDev[2] = 64.0;

     /*
     Now we can construct an array of histogram bins that will
     equal the maximum byte value + 1 to make the gaussian 'bands'.
     */
    float [][] P = new float[numBands][];
    for(int band = 0; band < numBands; band++) {
      P[band] = new float[bins];
      // Each entry is the running sum of Gaussian weights, which makes P a nondecreasing
      // cumulative curve.
      P[band][0] =
          (float)Math.exp((-(mean[band]*mean[band])/(2*stdDev[band]*stdDev[band])));
      for(int i=1; i < bins; i++) {
        P[band][i] = P[band][i-1] +
            (float)Math.exp(-((i-mean[band])*(i-mean[band]))/(2*stdDev[band]*stdDev[band]));
      }
    }
    
    /*
     Now the array of gaussian bins is normalized to final value.
     */ 
    for(int band = 0; band < numBands; band++) {
      // Dividing by the last sum makes every curve end at exactly 1.0.
      double val = P[band][bins-1];
      for(int i=0; i < bins; i++) {
        P[band][i] /= val;
      }
    }
   
     /*
     Obtain a new 'RenderedOp' of the 'MatchCdf' operator with the
     histogram and P holding the cumulative gaussian distribution.
     */ 
     return JAI.create("matchcdf", histoOp, P);
  }  

  /**
   * Piecewise Linear Stretch 
   * @return RenderedImage
   */
   public RenderedImage piecewiseLinearStretch()
   {
     if(m_img==null) return null;
     
     ColorModel colorModel = m_img.getColorModel();
     // If image has indexed color model, return null
     if ( colorModel instanceof IndexColorModel )
     {
       return null;
     }

     /*
     One band of breakpoints: input values and output values.
     */
     float[][][] breakPointsList = new float[1][2][];
     // Inputs 0..32 go to 0..128, 32..64 fall back to 112, 64..255 rise to 255; e.g. input 16
     // gives 64.
     breakPointsList[0][0] = new float[] {0.0f, 32.0f, 64.0f, 255.0f};
     breakPointsList[0][1] = new float[] {0.0f, 128.0f, 112.0f, 255.0f};
     /*
     Call the 'piecewise' operator with the breakpoints list array 
     to perform the piecewise linear stretch.
     */
     return  JAI.create("piecewise",m_img,breakPointsList);
  }    

    
    
  /**
   * Histogram Equalize 
   * @return RenderedImage
   */
  public RenderedImage equalize()
  {
    int bins=256;
    if(m_img==null) return null;

  int numBands = m_img.getSampleModel().getNumBands();      
    
  /*
  Build the histogram operator on the image.
  */

  ParameterBlock pb = new ParameterBlock();
  pb.addSource(m_img);
  pb.add(null); //setting ROI to null=entire image
  pb.add(1); //'x' periodicity
  pb.add(1); //'y' periodicity
  RenderedOp opHistogram = JAI.create("histogram", pb, null);
  
  // Uniform cumulative distribution
  float [][] P = new float[numBands][];
  for(int band = 0; band < numBands; band++) {
    P[band] = new float[bins]; 
    for(int i = 0; i < bins; i++) {
        // Uniform target: entry i is (i+1)/256, so entry 255 is 1.0.
        P[band][i] = (float)(i+1)/(float)bins;
    } // End of bins.
  } // End of bands.
  
  /*
   Obtain a new 'RenderedOp' of the 'MatchCdf' operator with the
   histogram and P.
   */
  return JAI.create("matchcdf", opHistogram, P);     
  }

    
  /**
   * Change brightness 
   * @return RenderedImage
   */
  public RenderedImage changeBrightness(int offset)
  {
    LookupTableJAI lut;
    RenderedImage newimage;
         
    if(m_img== null) return null;

    int mapSize=256;
    m_lutData = new byte[3][mapSize];
                
    // Same table for all three bands; e.g. offset 40 sends 230 to 255, and offset -40 sends 20 to
    // 0.
    for(int i=0;i< mapSize;i++) 
    {
        m_lutData[0][i] = clampByte(i + offset);
        m_lutData[1][i] = clampByte(i + offset);
        m_lutData[2][i] = clampByte(i + offset);
    }

    // Create the lut
    lut = new LookupTableJAI(m_lutData);


    // If RendererOp, get the "real" image first
    RenderedImage m_img_orig = m_img; 
    // The palette path and the type check below need a concrete BufferedImage, so a lazy operation
    // is rendered first.
    if(m_img_orig instanceof RenderedOp)
      m_img_orig = ((RenderedOp)m_img_orig).createInstance().getAsBufferedImage();
        
    // At this point, the image needs to be a BufferedImage to continue
    if (!(m_img_orig instanceof BufferedImage))
      return null;
            
    // For indexed images the palette colours are shifted instead of the pixel indices, so each
    // pixel keeps its palette entry.
    if ( m_img_orig.getColorModel() instanceof IndexColorModel )
    {
      // Shift the colors of the IndexColorModel and wrap the
      // original raster in a new BufferedImage
      return rescale((BufferedImage)m_img_orig, (float)1.0, (float)offset);
    }

    // The lookup table is byte based, so non-byte data is converted first
    try
    {
      ParameterBlock pb3 = new ParameterBlock();
      if (m_img_orig.getData().getDataBuffer().getDataType() != DataBuffer.TYPE_BYTE)
      {          
        ParameterBlock pb4 = new ParameterBlock();
        pb4.addSource(m_img_orig);
        pb4.add(DataBuffer.TYPE_BYTE);
        m_img_orig = JAI.create("format", pb4, null);
      }
      pb3.addSource(m_img_orig);
      pb3.add(lut);
      newimage = (RenderedImage)JAI.create("lookup", pb3, null);
                       
      return newimage;
    }        
    catch(Exception e)
    {
      if(m_debug) e.printStackTrace();
      return null;
    }
  }
    
  /**
   * Change thresholds 
   * @return RenderedImage
   */
  public RenderedImage changeThreshold(double minthre, double maxthre, double replacevaltmp)
  {
    double[] minthreshold = {minthre};
    double[] maxthreshold = {maxthre};
    double[] replaceval = {replacevaltmp};

    RenderedImage newimage;

    if(m_img== null)
      return null;

    // Create job description.
    ParameterBlock pb = new ParameterBlock();
    pb.addSource(m_img);
    pb.add(minthreshold);
    pb.add(maxthreshold);
    pb.add(replaceval);
    newimage = (RenderedImage) JAI.create("threshold", pb, null);
    return newimage;
  }
    
  /**
   * Change contrast
   * @return RenderedImage
   */
  public RenderedImage changeContrast(double c)
  {
    int b;
    int pixbyte = 0;
    double high;
    double low;
    double scale; 
    double offset;
    
    // The window [128 - c/2, 128 + c/2] is stretched over 0..256; e.g. c = 64 gives low 96, high
    // 160, scale 4, offset -384.
    high = 128.0 + c/2.0;
    low = 128.0 - c/2.0;

    if(m_img== null)
      return null;
    
    RenderedOp imageOp = null;
    RenderedImage j = null;

    int numBands = m_img.getSampleModel().getNumBands();
    
    byte lutData[][];

    int dataType, i, step;

    ParameterBlock pb;
    
    dataType = m_img.getSampleModel().getDataType();
    switch (dataType) 
    {
      case DataBuffer.TYPE_BYTE: // 0
        step = 256; // look up table size
        /*calculate scale and offset*/
        if(high!=low)
        {
          scale=256.0/(high-low);
          offset=256-(scale*high);
        }
        else
        {
          // With c == 0 the window is empty; zero scale and offset avoid dividing by zero, and
          // every entry becomes 0.
          scale=0;
          offset=0;
        }
        /*create look up table*/
        lutData = new byte[numBands][step];
        for(i=0;i<step;i++)
        {  
          for(b=0;b<numBands;b++)
          {
            pixbyte=(int)(scale*i+offset);
            if(pixbyte<(int)low)
              pixbyte=0;
            else if(pixbyte>(int)high)
              pixbyte=255;
            else
              pixbyte=(pixbyte&255);
            lutData[b][i]=(byte)pixbyte;
          }
        }
        
        LookupTableJAI lut = new LookupTableJAI(lutData);
        pb = new ParameterBlock();
        pb.addSource(m_img);
        pb.add(lut);
        imageOp = JAI.create("lookup", pb, null);
        break;

      case DataBuffer.TYPE_SHORT: // 2
      case DataBuffer.TYPE_USHORT: // 1
        // One entry for every 16-bit value.
        step = 65536; // look up table size
        /*calculate offset*/
        if(high!=low)
        {
          scale=256.0/(high-low);
          offset=256-(scale*high);
        }
        else
        {
          scale=0;
          offset=0;
        }
        /*create look up table*/
        lutData = new byte[numBands][step];
        
        for(int k=0;k<step;k++)
        {
          for(i=0;i<numBands;i++)
          {
            pixbyte=(int)(scale*k+offset);
            if(dataType == DataBuffer.TYPE_USHORT)
              pixbyte=pixbyte&0xFFFF;
            if( pixbyte<(int)low )
              pixbyte=0;
            else if( pixbyte>(int)high )
              pixbyte=255;
            else
              pixbyte=(pixbyte&255);
            lutData[i][k]=(byte)pixbyte;
          }
        }
        
        lut = new LookupTableJAI(lutData);
        pb = new ParameterBlock();
        pb.addSource(m_img);
        pb.add(lut);
        imageOp = JAI.create("lookup", pb, null);
        break;

      // A table would be too large for these types, so values are rescaled directly and then cast
      // to byte.
      case DataBuffer.TYPE_INT:       // 3
      case DataBuffer.TYPE_FLOAT:     // 4
      case DataBuffer.TYPE_DOUBLE:    // 5
        /*calculate offset*/
        if(high!=low)
        {
          scale=256.0/(high-low);
          offset=256-(scale*high);
        }
        else
        {
          scale=0;
          offset=0;
        }
        
        pb = new ParameterBlock();
        pb.addSource(m_img);
        pb.add(new double[] {scale});
        pb.add(new double[] {offset});
        j=JAI.create("rescale",pb,null);
      
        ParameterBlock pb2 = new ParameterBlock();
        pb2.addSource(j);
        pb2.add(DataBuffer.TYPE_BYTE);
        imageOp = JAI.create("format", pb2, null); // cast to BYTE
        break;
    } 
    // Any other data type leaves imageOp null.
    return imageOp;
  }
        
  private RenderedImage amplitudeRescaling(double lo, double hi, 
                                  double outMin, double outMax, 
                                  boolean minMaxMode)
  {
    RenderedOp dst = null;
    //For offsets and scale factors, each element of the arrays corresponds to a band.
    double [] mxmnBnds = new double[4];
    // Four entries per array, so at most four bands are handled.
    double [] constants = new double[4];

    if(m_img== null)
      return null;
    
    ColorModel colorModel = m_img.getColorModel();
    // If image has indexed color model, return null
    if ( colorModel instanceof IndexColorModel )
      return null;
   
    int currentBand =0;         

    ParameterBlock pb = new ParameterBlock();
    pb.addSource(m_img);
    pb.add(null); // (ROI) roi or null
    pb.add(1); // (int) xPeriod 
    pb.add(1); // (int) yPeriod 
    RenderedOp mxmn = JAI.create("extrema", pb, null);  

    double[][] ext=null;
    try
    {
      ext = (double[][])mxmn.getProperty("extrema");
    }
    catch(Exception e)
    {
      if(m_debug) e.printStackTrace();
      return null;
    }
    
    // ext[0] holds each band's minimum and ext[1] its maximum.
    for(int i=0;i<ext[0].length;i++)
    {
      // the 4th band (alpha of RGBA) always keeps its own extrema
      if(!minMaxMode && i != 3)
      {
        ext[0][i] = outMin;
        ext[1][i] = outMax;
      }

      // Maps the band minimum to 0 and the maximum to hi; e.g. min 10, max 20, hi 256 gives scale
      // 25.6, offset -256.
      constants[currentBand] = (hi) / (ext[1][i] - ext[0][i]);
      mxmnBnds[currentBand] = (hi)* ext[0][i] / (ext[0][i]- ext[1][i]);
      currentBand++;
    }

    //get dst image 
    ParameterBlock pb0 = new ParameterBlock();
    pb0.addSource(m_img);
    pb0.add(constants).add(mxmnBnds);
    RenderedOp o = JAI.create("rescale",pb0);
                
    /*
      Cast the rescaled raster data to byte type with the 'format' operator.
    */

    ParameterBlock pb3 = new ParameterBlock();
    pb3.addSource(o);  
    pb3.add(DataBuffer.TYPE_BYTE);    
    dst = JAI.create("format", pb3, null);
                
                
    return dst;
  }
        
  /**
   * Keeps i + offset within 0..255 before the byte cast.
   */
  private byte clampByte(int v) 
  {
    if (v> 255) return (byte)0xff;
    if (v < 0)return (byte)0x0;
    
    return (byte)v;
  }

  /**
   * Reds, greens and blues are changed; alpha is kept. The result is an 8-bit model, so the map
   * size must not exceed 256.
   */
  private IndexColorModel rescale(IndexColorModel icm, 
                          float scaleFactor, float offset) 
  {
    int size = icm.getMapSize();
    byte[] r = new byte[size];
    byte[] g = new byte[size];
    byte[] b = new byte[size];
    byte[] a = new byte[size];
    icm.getReds(r);
    icm.getGreens(g);
    icm.getBlues(b);
    icm.getAlphas(a);
    r=rescale(r,scaleFactor,offset);
    g=rescale(g,scaleFactor,offset);
    b=rescale(b,scaleFactor,offset);
    return new IndexColorModel(8, size, r, g, b, a); 
  }

  private byte[] rescale(byte[] val, float scaleFactor, 
                                     float offset) 
  {
    int size = val.length;
    int nv=0;
    for(int i=0; i<size; i++)
    {
      // The mask reads the signed byte as 0..255; e.g. offset 40 turns 230 into 270, which is
      // clamped to 255.
      nv = Math.round(((int)val[i]&0xFF)*scaleFactor+offset);
    
      if(nv<0) nv=0;
      if(nv>255) nv=255;
      // Writes into the passed array and returns that same array.
      val[i]=(byte)nv;
    }
    return val;
  }

  private BufferedImage rescale(BufferedImage image, 
                         float scaleFactor, float offset) 
  {
    IndexColorModel icm = (IndexColorModel)(image.getColorModel()); 
    IndexColorModel r_icm = rescale(icm, scaleFactor, offset);
    // The new image uses the source raster directly, so pixel indices are unchanged and only the
    // palette differs.
    return new BufferedImage(r_icm, image.getRaster(), false, null);
  }  
}
