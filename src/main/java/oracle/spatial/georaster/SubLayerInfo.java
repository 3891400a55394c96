package oracle.spatial.georaster;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SubLayerInfo
{
  /**
   * Required by validate and by both writers; it is null after initialize until it is parsed or
   * set.
   */
  private Integer			m_layerNumber;					/* Required */
  private Integer			m_layerDimensionOrdinate;	/* Required */
  private String				m_layerID;							/* optional */
  /**
   * Holds one String per description element; XML writes each string as its own element, while
   * JSON joins them all into one value.
   */
  private Vector				m_description;					/* optional */
  private Boolean				m_bitmapMask;						/* optional */
  /**
   * Set when the bitmapMask element was empty, in which case m_bitmapMask is FALSE; it lets the
   * XML writer emit the element back empty so that a reparse yields the same state.
   */
  private boolean				m_bitmapMaskDefault = false;
  /**
   * NODATA section; created by the first add or mask call, and while it is null the read getters
   * return an empty Vector or null.
   */
  private NODATAType			m_NODATA;								/* optional */
  private ScalingFunctionType		m_scalingFunction;			/* optional */
  private BinFunctionType				m_binFunction;			/* optional */
  private StatisticDatasetType	m_statisticDataset;			/* optional */
  private GrayscaleType					m_grayscale;					/* optional */
  private ColormapType					m_colormap;						/* optional */
  private String				m_vatTableName;				/* optional */
  /**
   * Tag name of this sublayer in XML output and the label used in every outer error message; only
   * the constructor sets it.
   */
  private String									m_name;						/* required */
  /**
   * Cache of the GeorColormap built by getColormap; it is cleared whenever setColormapVector or a
   * parsed colorMap replaces the color cells, so the next call rebuilds it from the new cells.
   */
  private GeorColormap 						current_colormap = null;

  public final static String BIN_TYPE_LINEAR = "LINEAR";
  public final static String BIN_TYPE_LOGARITHM = "LOGARITHM";
  public final static String BIN_TYPE_EXPLICIT = "EXPLICIT";

  private SubLayerInfo()
  {
  }

  /**
   * initialize resets the scalar fields; the section objects start null from their declarations.
   */
  protected SubLayerInfo(String name)
  {
    m_name = name;
    initialize();
  }

  public Integer getLayerNumber()
  {
    return m_layerNumber;
  }

  public void setLayerNumber(Integer layerNumber)
  {
    this.m_layerNumber = layerNumber;
  }

  public Integer getLayerDimensionOrdinate()
  {
    return m_layerDimensionOrdinate;
  }

  public void setLayerDimensionOrdinate(Integer layerDimensionOrdinate)
  {
    this.m_layerDimensionOrdinate = layerDimensionOrdinate;
  }

  public String getLayerID()
  {
    return m_layerID;
  }

  public void setLayerID(String layerID)
  {
    this.m_layerID = layerID;
  }

  public Vector getDescription()
  {
    return m_description;
  }

  public void setDescription(Vector description)
  {
    this.m_description = description;
  }

  /**
   * Returns null when no bitmapMask element was read or set, and both writers then omit the
   * element entirely.
   */
  public Boolean hasBitmapMask()
  {
    return m_bitmapMask;
  }

  public void setBitmapMask(Boolean bitmapMask)
  {
    this.m_bitmapMask = bitmapMask;
  }

  /**
   * With a section present this returns the section's own value list, so changes to the returned
   * Vector alter the stored NODATA values; without one a new empty Vector is returned and changes
   * to it are lost.
   */
  public Vector getNODATAValue()
  {
    return (m_NODATA == null) ? new Vector() : m_NODATA.m_value;
  }

  /**
   * Appends without checking for duplicates, so adding 0 twice stores two entries and both are
   * written out.
   */
  public void addNODATAValue(double value)
  {
    if (m_NODATA == null)
      m_NODATA = new NODATAType();
    m_NODATA.m_value.add(new Double(value));
  }

  /**
   * Rebuilds the list keeping only values unequal to the argument, so every copy goes: [0, 255, 0]
   * with value 0 leaves [255]. A missing section is left missing rather than created.
   */
  public void deleteNODATAValue(double value)
  {
    int i;
    if (m_NODATA == null)
      return;
    Vector vec = new Vector();
    for (i=0;i<m_NODATA.m_value.size();i++)
    {
      if (((Double)m_NODATA.m_value.elementAt(i)).doubleValue() != value)
        vec.add(m_NODATA.m_value.elementAt(i));
    }
    m_NODATA.m_value = vec;
  }

  /**
   * Flattens each range into a consecutive min, max pair: ranges (0, 10) and (250, 255) give [0,
   * 10, 250, 255]. A bound is null in the result if the range was added with null.
   */
  public Vector getNODATARange()
  {
    Vector ret = new Vector();
    if (m_NODATA == null)
      return ret;
    int i;
    ExtentType extent;
    for (i=0;i<m_NODATA.m_range.size();i++)
    {
      extent = (ExtentType)m_NODATA.m_range.elementAt(i);
      ret.add(extent.getMin());
      ret.add(extent.getMax());
    }
    return ret;
  }

  /**
   * Either bound may be null; ranges are appended in call order with no check for overlap,
   * ordering or min not exceeding max.
   */
  public void addNODATARange(Double min, Double max)
  {
    if (m_NODATA == null)
      m_NODATA = new NODATAType();
    ExtentType extent = new ExtentType("range");
    extent.setMin(min);
    extent.setMax(max);
    m_NODATA.m_range.add(extent);
  }

  public void deleteNODATARange(Double min, Double max)
  {
    int i;
    if (m_NODATA == null)
      return;
    Vector vec = new Vector();
    ExtentType extent;
    for (i=0;i<m_NODATA.m_range.size();i++)
    {
      extent = (ExtentType)m_NODATA.m_range.elementAt(i);
      Double extent_max = extent.getMax();
      Double extent_min = extent.getMin();
      // A range is dropped only when both bounds match the arguments, two nulls counting as equal
      // and non-null bounds compared by numeric value: deleting (null, 10) removes a stored (null,
      // 10) but not (0, 10). Ranges that do not match keep their order in the rebuilt list.
      if (((extent_max == null && max == null) ||
         (extent_max != null && max != null && extent_max.doubleValue() == max.doubleValue())) &&
          ((extent_min == null && min == null) ||
          (extent_min != null && min != null && extent_min.doubleValue() == min.doubleValue())))
        ;
      else
        vec.add(extent);
    }
    m_NODATA.m_range = vec;
  }

  /**
   * Returns null both when there is no NODATA section and when the section holds no mask flag.
   */
  public Boolean getNODATAMask()
  {
    return (m_NODATA == null) ? null : m_NODATA.m_mask;
  }

  /**
   * Creates the NODATA section when needed, so setting a mask alone makes both writers emit a
   * NODATA element holding only the mask.
   */
  public void setBitmapMaskAsNODATA(Boolean mask)
  {
    if (m_NODATA == null)
      m_NODATA = new NODATAType();
    m_NODATA.m_mask = mask;
  }

  public Vector getScalingFunction()
  {
    if (m_scalingFunction == null)
      return null;
    Vector ret = new Vector();
    // All four coefficients must be present; if any is null an empty Vector comes back, which a
    // caller can tell apart from the null returned when there is no scaling function. Otherwise
    // the order is a0, a1, b0, b1.
    if (m_scalingFunction.m_a0 != null && m_scalingFunction.m_a1 != null &&
        m_scalingFunction.m_b0 != null && m_scalingFunction.m_b1 != null)
    {
      ret.addElement(m_scalingFunction.m_a0);
      ret.addElement(m_scalingFunction.m_a1);
      ret.addElement(m_scalingFunction.m_b0);
      ret.addElement(m_scalingFunction.m_b1);
    }
    return ret;
  }

  /**
   * The primitives are boxed into the Double fields. The default flags from parsing stay as they
   * were, but the writers use a flag only while its value still equals the default.
   */
  public void setScalingFunction(double a0, double a1, double b0, double b1)
  {
    if (m_scalingFunction == null)
      m_scalingFunction = new ScalingFunctionType();
    m_scalingFunction.m_a0 = a0;
    m_scalingFunction.m_a1 = a1;
    m_scalingFunction.m_b0 = b0;
    m_scalingFunction.m_b1 = b1;
  }

  public String getBinFunctionType()
  {
    return (m_binFunction == null) ? null : m_binFunction.m_binType;
  }

  /**
   * Creating the bin function here also creates its segmentation data object through the
   * BinFunctionType constructor, so getBinFunctionData can read it afterwards.
   */
  public void setBinFunctionType(String type)
  {
    if (m_binFunction == null)
      m_binFunction = new BinFunctionType();
    m_binFunction.m_binType = type;
  }

  public Vector getBinFunctionData()
  {
    if (m_binFunction == null)
      return null;
    Vector ret = new Vector();
    // Returns total segment number, first segment number, extent minimum and extent maximum in
    // that order, each read from the segmentation data object.
    ret.add(m_binFunction.m_binFunctionData.getTotalSegNumber());
    ret.add(m_binFunction.m_binFunctionData.getFirstSegNumber());
    ret.add(m_binFunction.m_binFunctionData.getExtent_Min());
    ret.add(m_binFunction.m_binFunctionData.getExtent_Max());
    return ret;
  }

  public String getBinFunctionTableName()
  {
    return (m_binFunction == null) ? null : m_binFunction.m_binTableName;
  }

  public void setBinFunctionTableName(String tableName)
  {
    if (m_binFunction == null)
      m_binFunction = new BinFunctionType();
    m_binFunction.m_binTableName = tableName;
  }

  public Integer getSamplingFactor()
  {
    return (m_statisticDataset == null) ? null : m_statisticDataset.m_samplingFactor;
  }

  public void setSamplingFactor(Integer f)
  {
    if (m_statisticDataset == null)
      m_statisticDataset = new StatisticDatasetType();
    m_statisticDataset.m_samplingFactor = f;
  }

  public Long getSamplingWindowOrigin(int index)
  {
    if (m_statisticDataset == null || m_statisticDataset.m_samplingWindow == null ||
        m_statisticDataset.m_samplingWindow.m_origin == null)
      return null;
    // Index 0 to 4 selects row, column, band, vertical and temporal of the window origin; any
    // other index, or a missing dataset, window or origin, yields null.
    switch (index)
    {
    case 0 :
      return m_statisticDataset.m_samplingWindow.m_origin.m_row;
    case 1 :
      return m_statisticDataset.m_samplingWindow.m_origin.m_column;
    case 2 :
      return m_statisticDataset.m_samplingWindow.m_origin.m_band;
    case 3 :
      return m_statisticDataset.m_samplingWindow.m_origin.m_vertical;
    case 4 :
      return m_statisticDataset.m_samplingWindow.m_origin.m_temporal;
    }
    return null;
  }

  public void setSamplingWindowOrigin(int index, Long val)
  {
    if (m_statisticDataset == null)
      m_statisticDataset = new StatisticDatasetType();
    if (m_statisticDataset.m_samplingWindow == null)
      m_statisticDataset.m_samplingWindow = new RectangularWindowType();
    if (m_statisticDataset.m_samplingWindow.m_origin == null)
      m_statisticDataset.m_samplingWindow.m_origin = new CellCoordinateType("origin");
    // The dataset, window and origin chain is built before the switch, so even an index outside 0
    // to 4 leaves those objects created while storing nothing.
    switch (index)
    {
    case 0 :
      m_statisticDataset.m_samplingWindow.m_origin.m_row = val;
      break;
    case 1 :
      m_statisticDataset.m_samplingWindow.m_origin.m_column = val;
      break;
    case 2 :
      m_statisticDataset.m_samplingWindow.m_origin.m_band = val;
      break;
    case 3 :
      m_statisticDataset.m_samplingWindow.m_origin.m_vertical = val;
      break;
    case 4 :
      m_statisticDataset.m_samplingWindow.m_origin.m_temporal = val;
      break;
    }
  }

  public Integer getSamplingWindowRowHeight()
  {
    return (m_statisticDataset == null || m_statisticDataset.m_samplingWindow == null) ? null : m_statisticDataset.m_samplingWindow.m_rowHeight;
  }

  /**
   * Setting only the height creates a window whose origin and width are still null; validate and
   * both writers throw on such a window until those are set as well.
   */
  public void setSamplingWindowRowHeight(Integer ht)
  {
    if (m_statisticDataset == null)
      m_statisticDataset = new StatisticDatasetType();
    if (m_statisticDataset.m_samplingWindow == null)
      m_statisticDataset.m_samplingWindow = new RectangularWindowType();
    m_statisticDataset.m_samplingWindow.m_rowHeight = ht;
  }

  public Integer getSamplingWindowColumnWidth()
  {
    return (m_statisticDataset == null || m_statisticDataset.m_samplingWindow == null) ? null : m_statisticDataset.m_samplingWindow.m_columnWidth;
  }

  public void setSamplingWindowColumnWidth(Integer wd)
  {
    if (m_statisticDataset == null)
      m_statisticDataset = new StatisticDatasetType();
    if (m_statisticDataset.m_samplingWindow == null)
      m_statisticDataset.m_samplingWindow = new RectangularWindowType();
    m_statisticDataset.m_samplingWindow.m_columnWidth = wd;
  }

  public Double getMin()
  {
    return (m_statisticDataset == null) ? null : m_statisticDataset.m_min;
  }

  /**
   * Each statistic setter creates the dataset if needed; the dataset then validates only once
   * samplingFactor and all six statistics are non-null.
   */
  public void setMin(Double d)
  {
    if (m_statisticDataset == null)
      m_statisticDataset = new StatisticDatasetType();
    m_statisticDataset.m_min = d;
  }

  public Double getMax()
  {
    return (m_statisticDataset == null) ? null : m_statisticDataset.m_max;
  }

  public void setMax(Double d)
  {
    if (m_statisticDataset == null)
      m_statisticDataset = new StatisticDatasetType();
    m_statisticDataset.m_max = d;
  }

  public Double getMean()
  {
    return (m_statisticDataset == null) ? null : m_statisticDataset.m_mean;
  }

  public void setMean(Double d)
  {
    if (m_statisticDataset == null)
      m_statisticDataset = new StatisticDatasetType();
    m_statisticDataset.m_mean = d;
  }

  public Double getMedian()
  {
    return (m_statisticDataset == null) ? null : m_statisticDataset.m_median;
  }

  public void setMedian(Double d)
  {
    if (m_statisticDataset == null)
      m_statisticDataset = new StatisticDatasetType();
    m_statisticDataset.m_median = d;
  }

  public Double getModeValue()
  {
    return (m_statisticDataset == null) ? null : m_statisticDataset.m_modeValue;
  }

  public void setModeValue(Double d)
  {
    if (m_statisticDataset == null)
      m_statisticDataset = new StatisticDatasetType();
    m_statisticDataset.m_modeValue = d;
  }

  public Double getSTD()
  {
    return (m_statisticDataset == null) ? null : m_statisticDataset.m_STD;
  }

  public void setSTD(Double d)
  {
    if (m_statisticDataset == null)
      m_statisticDataset = new StatisticDatasetType();
    m_statisticDataset.m_STD = d;
  }

  public String getHistogramTableName()
  {
    if (m_statisticDataset == null || m_statisticDataset.m_histogram == null)
      return null;
    return m_statisticDataset.m_histogram.m_tableName;
  }

  /**
   * Creates the histogram with an empty count list when needed; with a table name set, the
   * histogram validates and writes without inline counts.
   */
  public void setHistogramTableName(String name)
  {
    if (m_statisticDataset == null)
      m_statisticDataset = new StatisticDatasetType();
    if (m_statisticDataset.m_histogram == null)
      m_statisticDataset.m_histogram = new HistogramType();
    m_statisticDataset.m_histogram.m_tableName = name;
  }

  protected Vector getHistogramVector()
  {
    if (m_statisticDataset == null || m_statisticDataset.m_histogram == null)
      return null;

    // Flattens the cells into value, count pairs: cells (0.0, 12) and (1.0, 40) give [0.0, 12,
    // 1.0, 40]. Returns null when there is no dataset or no histogram.
    Vector ret = new Vector();
    Vector cells = m_statisticDataset.m_histogram.m_counts.m_cells;

    for (int i=0;i<cells.size();i++)
    {
      ret.addElement(((CellCountType)cells.elementAt(i)).m_value);
      ret.addElement(((CellCountType)cells.elementAt(i)).m_count);
    }
    return ret;
  }

  public GeorHistogram getHistogram()
  {
    if (m_statisticDataset == null)
      return null;
    // Unlike the other getters, this creates an empty histogram on an existing dataset, so a later
    // write emits a histogram element; with an empty cell list and no table name that validate or
    // write throws.
    if (m_statisticDataset.m_histogram == null)
      m_statisticDataset.m_histogram = new HistogramType();

    Vector cells = m_statisticDataset.m_histogram.m_counts.m_cells;
    // The result is sized to the cell count and each entry is then filled through
    // getValueAndCount()[i], in stored cell order.
    GeorHistogram histogram = new GeorHistogram(cells.size());
    for (int i=0;i<cells.size();i++)
    {
      histogram.getValueAndCount()[i].setValue(((CellCountType)cells.elementAt(i)).m_value);
      histogram.getValueAndCount()[i].setCount(((CellCountType)cells.elementAt(i)).m_count.intValue());
    }
    return histogram;
  }

  protected void setHistogramVector(Vector value)
  {
    if (m_statisticDataset == null)
      m_statisticDataset = new StatisticDatasetType();
    if (m_statisticDataset.m_histogram == null)
      m_statisticDataset.m_histogram = new HistogramType();
    // The vector becomes the cell list itself, not the value, count pairs that getHistogramVector
    // returns; validate and the writers cast every element to CellCountType.
    m_statisticDataset.m_histogram.m_counts.m_cells = value;
  }

  /**
   * Stores one cell per entry, creating the dataset and histogram as needed.
   */
  public void setHistogram(GeorHistogram histogram)
  {
    if (m_statisticDataset == null)
      m_statisticDataset = new StatisticDatasetType();
    if (m_statisticDataset.m_histogram == null)
      m_statisticDataset.m_histogram = new HistogramType();
    // A new list replaces the old cells entirely rather than merging; an empty histogram leaves an
    // empty list, which validate rejects unless a table name is set.
    Vector cells = new Vector();
    GeorHistogramEntry entries[] = histogram.getValueAndCount();
    for (int i=0;i<entries.length;i++)
    {
      CellCountType cell = new CellCountType();
      cell.m_value = new Double(entries[i].getCellValue());
      // The count is narrowed to int, so a count above Integer.MAX_VALUE keeps only its low 32
      // bits.
      cell.m_count = new Long(entries[i].getCount()).intValue();
      cells.add(cell);
    }
    m_statisticDataset.m_histogram.m_counts.m_cells = cells;
  }

  public String getGrayscaleTableName()
  {
    return (m_grayscale == null) ? null : m_grayscale.m_tableName;
  }

  public void setGrayscaleTableName(String tableName)
  {
    if (m_grayscale == null)
      m_grayscale = new GrayscaleType();
    m_grayscale.m_tableName = tableName;
  }

  protected Vector getGrayscaleVector()
  {
    if (m_grayscale == null)
      return null;

    Vector ret = new Vector();
    // Flattens gray cells into value, gray pairs: cells (0.0, 0) and (255.0, 255) give [0.0, 0,
    // 255.0, 255]. Returns null when there is no grayscale section.
    Vector cells = m_grayscale.m_grays.m_cells;

    for (int i=0;i<cells.size();i++)
    {
      ret.addElement(((CellGrayType)cells.elementAt(i)).m_value);
      ret.addElement(((CellGrayType)cells.elementAt(i)).m_gray);
    }
    return ret;
  }

  /**
   * Builds a new GeorGrayscale on every call with one entry per stored cell, without the caching
   * that getColormap does.
   */
  public GeorGrayscale getGrayscale()
  {
    if (m_grayscale == null)
      return null;

    Vector cells = m_grayscale.m_grays.m_cells;
    GeorGrayscale ret = new GeorGrayscale(cells.size());
    for (int i=0;i<cells.size();i++)
    {
      ret.getGrayscale()[i].setCellValue(((CellGrayType)cells.elementAt(i)).m_value);
      ret.getGrayscale()[i].setGray(((CellGrayType)cells.elementAt(i)).m_gray);
    }
    return ret;
  }

  protected void setGrayscaleVector(Vector value)
  {
    if (m_grayscale == null)
      m_grayscale = new GrayscaleType();
    // The vector is stored as the gray cell list itself, so its elements must be CellGrayType
    // objects for validate and the writers, which cast each one.
    m_grayscale.m_grays.m_cells = value;
  }

  /**
   * Stores one gray cell per entry.
   */
  public void setGrayscale(GeorGrayscale grayscale)
  {
    if (m_grayscale == null)
      m_grayscale = new GrayscaleType();

    // Replaces the whole gray list; an empty grayscale leaves an empty list, which validate
    // accepts only alongside a table name.
    Vector cells = new Vector();
    for (int i=0;i<grayscale.getGrayscale().length;i++)
    {
      CellGrayType cell = new CellGrayType();
      cell.m_value = new Double(grayscale.getGrayscale()[i].getCellValue());
      cell.m_gray = new Integer(grayscale.getGrayscale()[i].getGray());
      cells.add(cell);
    }
    m_grayscale.m_grays.m_cells = cells;
  }

  public String getColormapTableName()
  {
    return (m_colormap == null) ? null : m_colormap.m_tableName;
  }

  /**
   * Setting the table name leaves the cached GeorColormap in place, since the color cells are
   * unchanged.
   */
  public void setColormapTableName(String tableName)
  {
    if (m_colormap == null)
      m_colormap = new ColormapType();
    m_colormap.m_tableName = tableName;
  }

  public GeorColormap getColormap()
  {
    if (m_colormap == null)
      return null;
    // The cached object is returned as is, so every caller shares one instance; edits to its
    // entries are not copied back into the cells, and only setColormap or setColormapVector
    // changes what the writers emit.
    if (current_colormap != null)
     return current_colormap;
    // create a GeorColormap based on the vector
    Vector vec = getColormapVector();
    if (vec == null)
      return null;

   // Every five flattened elements form one entry: a 10-element vector gives 2 entries, the second
   // read from positions 5 to 9. Any remainder of fewer than five elements is dropped by the
   // integer division.
   current_colormap = new GeorColormap(vec.size()/5);
    GeorColormapEntry ent[] = current_colormap.getColormapEntries();
    for (int i=0;i<(vec.size()/5);i++)
    {
      ent[i].setCellValue((Double)vec.elementAt(i*5));
      ent[i].setRed((Integer)vec.elementAt(i*5+1));
      ent[i].setGreen((Integer)vec.elementAt(i*5+2));
      ent[i].setBlue((Integer)vec.elementAt(i*5+3));
      // alpha is null for cells read without an alpha attribute and is passed through unchanged.
      ent[i].setAlpha((Double)vec.elementAt(i*5+4));
    }

    return current_colormap;
  }

  public void setColormap(GeorColormap colormap)
  {
    if (m_colormap == null)
      m_colormap = new ColormapType();
    // The colormap section is created before this check, so a null or empty argument still leaves
    // a section in place, with any earlier colors unchanged.
    if (colormap == null || colormap.getColormapEntries() == null ||colormap.getColormapEntries().length == 0)
        return;
    // create a vector based on GeorColormap array
    GeorColormapEntry ent[] = colormap.getColormapEntries();
    Vector vector = new Vector();
    CellPseudoColorType color;
    for (int i=0;i<ent.length;i++)
    {
      color = new CellPseudoColorType();
      color.m_value = ent[i].getCellValue();
      color.m_red = ent[i].getRed();
      color.m_green = ent[i].getGreen();
      color.m_blue = ent[i].getBlue();
      color.m_alpha = ent[i].getAlpha();
      vector.add(color);
    }
    // Going through setColormapVector also clears the cached GeorColormap.
    setColormapVector(vector);
  }

  protected Vector getColormapVector()
  {
    if (m_colormap == null)
      return null;

    if (m_colormap == null || m_colormap.m_colors == null || m_colormap.m_colors.m_cells == null)
      return null;
    // Flattens each cell into value, red, green, blue, alpha; getColormap decodes exactly this
    // five-element layout, so changing the order here breaks it.
    Vector ret = new Vector();
    Vector cells = m_colormap.m_colors.m_cells;

    for (int i=0;i<cells.size();i++)
    {
      ret.addElement(((CellPseudoColorType)cells.elementAt(i)).m_value);
      ret.addElement(((CellPseudoColorType)cells.elementAt(i)).m_red);
      ret.addElement(((CellPseudoColorType)cells.elementAt(i)).m_green);
      ret.addElement(((CellPseudoColorType)cells.elementAt(i)).m_blue);
      ret.addElement(((CellPseudoColorType)cells.elementAt(i)).m_alpha);
    }
    return ret;
  }

  protected void setColormapVector(Vector value)
  {
    if (m_colormap == null)
      m_colormap = new ColormapType();
    if (m_colormap.m_colors == null)
      m_colormap.m_colors = new RasterPseudoColorType();
    m_colormap.m_colors.m_cells = value;
    // Clearing the cache makes the next getColormap rebuild from the new cells instead of
    // returning the old entries.
    current_colormap = null;
  }

  public String getVATName()
  {
    return m_vatTableName;
  }

  public void setVATName(String tableName)
  {
    m_vatTableName = tableName;
  }

  /**
   * Resets only the scalar fields; the NODATA, scaling, bin, statistic, grayscale and colormap
   * sections and the colormap cache keep whatever they held.
   */
  protected void initialize()
  {
    m_layerNumber = null;
    m_layerDimensionOrdinate = null;
    m_layerID = null;
    m_description = null;
    m_bitmapMask = null;
    m_bitmapMaskDefault = false;
    m_vatTableName = null;
  }

  /**
   * Checks the two required numbers, then each present section in declaration order; the first
   * failure throws, so a returned true only signals success.
   */
  protected boolean validate() throws GeoRasterException
  {
    if (m_layerNumber == null)
      throw new GeoRasterException("Invalid metadata::"+m_name+"::layerNumber");
    if (m_layerDimensionOrdinate == null)
      throw new GeoRasterException("Invalid metadata::"+m_name+"::layerDimensionOrdinate");
    if (m_scalingFunction != null)
      m_scalingFunction.validate();
    if (m_binFunction != null)
      m_binFunction.validate();
    if (m_statisticDataset != null)
      m_statisticDataset.validate();
    if (m_grayscale != null)
      m_grayscale.validate();
    if (m_colormap != null)
      m_colormap.validate();
    return true;
  }

  /**
   * Writes this sublayer as a JSON object. With a null name only the bare object is written.
   * Required fields throw GeoRasterException, and buf then holds the text written so far. String
   * values are escaped for JSON.
   */
  protected void getJSONString(StringBuilder buf, String name) throws GeoRasterException
  {
    if (name != null)
      buf.append("\"").append(name).append("\":");
    buf.append("{");
    if (m_layerNumber == null)
      throw new GeoRasterException("Invalid metadata::"+m_name+"::layerNumber");
    buf.append("\"layerNumber\":").append(m_layerNumber.longValue());
    if (m_layerDimensionOrdinate == null)
      throw new GeoRasterException("Invalid metadata::"+m_name+"::layerDimensionOrdinate");
    buf.append(",\"layerDimensionOrdinate\":").append(m_layerDimensionOrdinate.longValue());
    buf.append(",\"layerID\":\"").append(JGeoRasterMeta.escapeJSON(m_layerID)).append("\"");
    if (m_description != null && m_description.size() > 0)
    {
      // Descriptions are joined without a separator: the strings "Red " and "band" become the
      // single value "Red band".
      String desc = "";
      for (int i=0;i<m_description.size();i++)
        desc += (String)m_description.elementAt(i);
      buf.append(",\"description\":\"").append(JGeoRasterMeta.escapeJSON(desc)).append("\"");
    }
    // A null mask omits the key; otherwise the Boolean is written as true or false.
    if (m_bitmapMask == null)
      ;
    else
    {
      if (m_bitmapMask == false && m_bitmapMaskDefault)
        buf.append(",\"bitmapMask\":false");
      else
        buf.append(",\"bitmapMask\":").append(m_bitmapMask);
    }
    // Each present section is prefixed with a comma, which stays valid because layerNumber is
    // always written first.
    if (m_NODATA != null)
    {
      buf.append(",");
      m_NODATA.getJSONString(buf, "NODATA");
    }
    if (m_scalingFunction != null)
    {
      buf.append(",");
      m_scalingFunction.getJSONString(buf, "scalingFunction");
    }
    if (m_binFunction != null)
    {
      buf.append(",");
      m_binFunction.getJSONString(buf, "binFunction");
    }
    if (m_statisticDataset != null)
    {
      buf.append(",");
      m_statisticDataset.getJSONString(buf, "statisticDataset");
    }
    if (m_grayscale != null)
    {
      buf.append(",");
      // The keys grayScale and colorMap use the same spelling as the element names
      // populateMetadata accepts.
      m_grayscale.getJSONString(buf, "grayScale");
    }
    if (m_colormap != null)
    {
      buf.append(",");
      m_colormap.getJSONString(buf, "colorMap");
    }
    if (m_vatTableName != null)
      buf.append(",\"vatTableName\":\"").append(JGeoRasterMeta.escapeJSON(m_vatTableName)).append("\"");
    buf.append("}");
  }

  protected void getXMLString(String indent, StringBuilder buf) throws GeoRasterException
  {
    // Opens the element named by m_name; each child element is indented two spaces deeper than
    // indent.
    buf.append(indent).append("<").append(m_name).append(">\n");
    if (m_layerNumber == null)
      throw new GeoRasterException("Invalid metadata::"+m_name+"::layerNumber");
    buf.append(indent).append("  ").append("<layerNumber>");
    buf.append(m_layerNumber.longValue()).append("</layerNumber>\n");
    if (m_layerDimensionOrdinate == null)
      throw new GeoRasterException("Invalid metadata::"+m_name+"::layerDimensionOrdinate");
    buf.append(indent).append("  ").append("<layerDimensionOrdinate>");
    buf.append(m_layerDimensionOrdinate.longValue()).append("</layerDimensionOrdinate>\n");
    // A null layerID still produces an empty layerID element, so that element is always present in
    // XML output.
    if (m_layerID == null)
      buf.append(indent).append("  ").append("<layerID/>\n");
    else
      buf.append(indent).append("  ").append("<layerID>").append(JGeoRasterMeta.escapeXML(m_layerID)).append("</layerID>\n");
    // Writes one description element per stored string, so parsing the output back yields the same
    // list, unlike the joined JSON form.
    if (m_description != null && m_description.size() > 0)
    {
      for (int i=0;i<m_description.size();i++)
      {
        buf.append(indent).append("  ").append("<description>");
        buf.append(JGeoRasterMeta.escapeXML((String)m_description.elementAt(i))).append("</description>\n");
      }
    }
    if (m_bitmapMask == null)
      ;
    else
    {
      // An empty bitmapMask element read from XML, with the default flag set and value false, is
      // written back empty so a reparse sets the same default.
      if (m_bitmapMask == false && m_bitmapMaskDefault)
        buf.append(indent).append("  ").append("<bitmapMask></bitmapMask>\n");
      else
      {
        buf.append(indent).append("  ").append("<bitmapMask>");
        buf.append(m_bitmapMask).append("</bitmapMask>\n");
      }
    }
    // Sections are written in a fixed order: NODATA, scaling function, bin function, statistics,
    // grayscale, colormap, then the VAT table name.
    if (m_NODATA != null)
      m_NODATA.getXMLString(indent+"  ", buf);
    if (m_scalingFunction != null)
      m_scalingFunction.getXMLString(indent+"  ", buf);
    if (m_binFunction != null)
      m_binFunction.getXMLString(indent+"  ", buf);
    if (m_statisticDataset != null)
      m_statisticDataset.getXMLString(indent+"  ", buf);
    if (m_grayscale != null)
      m_grayscale.getXMLString(indent+"  ", buf);
    if (m_colormap != null)
      m_colormap.getXMLString(indent+"  ", buf);
    if (m_vatTableName != null)
    {
      buf.append(indent).append("  ").append("<vatTableName>");
      buf.append(JGeoRasterMeta.escapeXML(m_vatTableName)).append("</vatTableName>\n");
    }
    buf.append(indent).append("</").append(m_name).append(">\n");
  }

  protected void populateMetadata(Node element)
  {
    // initialize runs before the null check, so a null element clears the scalar fields and leaves
    // the description list null.
    initialize();
    if (element == null)
      return;
    Element ele = (Element)element;
    NodeList eleList = ele.getChildNodes();
    String eleName;
    Element tempe;
    // A new list replaces any earlier descriptions, and repeated description elements are appended
    // in document order.
    m_description = new Vector();
    for (int i=0;i<eleList.getLength();i++)
    {
      // Text, comment and other non-element children are skipped.
      if (!(eleList.item(i) instanceof Element))
        continue;
      tempe = (Element)eleList.item(i);
      eleName = tempe.getNodeName();
      // Only the first child's node value is used, which is null for an empty element.
      String value = (tempe.getFirstChild() == null) ? null : tempe.getFirstChild().getNodeValue();
      // Each child is parsed in its own try, so one bad child does not stop the rest: a
      // layerNumber of "abc" throws NumberFormatException, is caught, and leaves the field null
      // for validate to report.
      try{
      // Element names match case-insensitively and unknown names are ignored; a repeated scalar
      // element overwrites the earlier value.
      if (eleName.equalsIgnoreCase("layerNumber"))
        m_layerNumber = Integer.valueOf(value);
      else if (eleName.equalsIgnoreCase("layerDimensionOrdinate"))
        m_layerDimensionOrdinate = Integer.valueOf(value);
      else if (eleName.equalsIgnoreCase("layerID"))
        m_layerID = value;
      else if (eleName.equalsIgnoreCase("description"))
        m_description.add(value);
      else if (eleName.equalsIgnoreCase("bitmapMask"))
      {
        // An empty bitmapMask element means FALSE with the default flag set; any other text goes
        // through Boolean.valueOf, which gives true only for "true" ignoring case.
        if (value == null)
        {
          m_bitmapMaskDefault = true;
          m_bitmapMask = Boolean.FALSE;
        }
        else
          m_bitmapMask = Boolean.valueOf(value);
      }
      else if (eleName.equalsIgnoreCase("NODATA"))
      {
        // A repeated section element replaces the earlier section with a freshly parsed one rather
        // than merging into it.
        m_NODATA = new NODATAType();
        m_NODATA.populateMetadata(tempe);
      }
      else if (eleName.equalsIgnoreCase("scalingFunction"))
      {
        m_scalingFunction = new ScalingFunctionType();
        m_scalingFunction.populateMetadata(tempe);
      }
      else if (eleName.equalsIgnoreCase("binFunction"))
      {
        m_binFunction = new BinFunctionType();
        m_binFunction.populateMetadata(tempe);
      }
      else if (eleName.equalsIgnoreCase("statisticDataset"))
      {
        m_statisticDataset = new StatisticDatasetType();
        m_statisticDataset.populateMetadata(tempe);
      }
      else if (eleName.equalsIgnoreCase("grayScale"))
      {
        m_grayscale = new GrayscaleType();
        m_grayscale.populateMetadata(tempe);
      }
      else if (eleName.equalsIgnoreCase("colorMap"))
      {
        m_colormap = new ColormapType();
        m_colormap.populateMetadata(tempe);
        // The parsed colors replace the cells, so the cached GeorColormap is cleared to keep
        // getColormap in step.
        current_colormap = null;
      }
      else if (eleName.equalsIgnoreCase("vatTableName"))
        m_vatTableName = value;
      }
      catch (Exception e)
      {
        if (JGeoRaster.m_debug)
          e.printStackTrace();
      }
    }
  }

  /**
   * NODATA section: a list of Double values, a list of range extents and an optional mask flag.
   */
  class NODATAType
  {
    Vector		m_value;
    Vector		m_range;
    Boolean		m_mask;

    NODATAType()
    {
      m_value = new Vector();
      m_range = new Vector();
      m_mask = null;
    }

    void populateMetadata(Node element) throws GeoRasterException
    {
      Element ele = (Element)element;
      // Both lists are cleared first so a parse replaces rather than appends; the mask keeps its
      // value unless a mask element is read.
      m_value.removeAllElements();
      m_range.removeAllElements();
      NodeList eleList = ele.getChildNodes();
      String eleName;
      Element tempe;
      for (int i=0;i<eleList.getLength();i++)
      {
        if (!(eleList.item(i) instanceof Element))
          continue;
        tempe = (Element)eleList.item(i);
        eleName = tempe.getNodeName();
        String value = (tempe.getFirstChild() == null) ? null : tempe.getFirstChild().getNodeValue();
        try {
        // Boolean.valueOf gives true only for the text true ignoring case; any other text, or an
        // empty mask element, gives false.
        if (eleName.equalsIgnoreCase("value"))
        {
          // An empty value element throws inside Double.valueOf and that value is skipped by the
          // catch.
          m_value.addElement(Double.valueOf(value));
        }
        else if (eleName.equalsIgnoreCase("range"))
        {
          ExtentType extent = new ExtentType("range");
          extent.populateMetadata(tempe);
          m_range.addElement(extent);
        }
        else if (eleName.equalsIgnoreCase("mask"))
          m_mask = Boolean.valueOf(value);
        }
        catch (Exception e)
        {
          if (JGeoRaster.m_debug)
            e.printStackTrace();
        }
      }
    }

    protected void getJSONString(StringBuilder buf, String name) throws GeoRasterException
    {
      buf.append("\"").append(name).append("\":{");
      // first tracks whether a member was written, so commas go only between members: values [0,
      // 255] with mask true give {"values":[0.0,255.0],"mask":true}, and an empty section gives
      // {}.
      boolean first = true;
      if (m_value != null && m_value.size() > 0)
      {
        buf.append("\"values\":[");
        for (int i=0;i<m_value.size();i++)
        {
          if (i == 0)
            buf.append(((Double)m_value.elementAt(i)).doubleValue());
          else
            buf.append(","+((Double)m_value.elementAt(i)).doubleValue());
        }
        buf.append("]");
        first = false;
      }
      if (m_range != null && m_range.size() > 0)
      {
        if (first)
          buf.append("\"ranges\":[");
        else
          buf.append(",\"ranges\":[");
        for (int i=0;i<m_range.size();i++)
        {
          // Ranges are written as bare objects, the null name suppressing a key, with commas
          // between them inside the array.
          if (i == 0)
            ((ExtentType)m_range.elementAt(i)).getJSONString(buf, null);
          else
          {
            buf.append(",");
            ((ExtentType)m_range.elementAt(i)).getJSONString(buf, null);
          }
        }
        buf.append("]");
        first = false;
      }
      if (m_mask != null)
      {
        if (first)
          buf.append("\"mask\":").append(m_mask);
        else
          buf.append(",\"mask\":").append(m_mask);
      }
      buf.append("}");
    }

    void getXMLString(String indent, StringBuilder buf) throws GeoRasterException
    {
      // Values come before ranges and mask, each value in its own element; an empty section gives
      // an empty NODATA element.
      buf.append(indent).append("<NODATA>\n");
      if (m_value != null && m_value.size() > 0)
      {
        for (int i=0;i<m_value.size();i++)
        {
          buf.append(indent).append("  ").append("<value>");
          buf.append(((Double)m_value.elementAt(i)).doubleValue()).append("</value>\n");
        }
      }
      if (m_range != null && m_range.size() > 0)
      {
        for (int i=0;i<m_range.size();i++)
          ((ExtentType)m_range.elementAt(i)).getXMLString(indent+"  ", buf);
      }
      if (m_mask != null)
      {
        buf.append(indent).append("  ").append("<mask>");
        buf.append(m_mask).append("</mask>\n");
      }
      buf.append(indent).append("</NODATA>\n");
    }
  }

  /**
   * Linear scaling coefficients a0, a1, b0 and b1; each Default flag records that the value came
   * from an empty element and was filled with its default.
   */
  class ScalingFunctionType
  {
    Double	m_a0;
    boolean	m_a0Default;
    Double	m_a1;
    boolean	m_a1Default;
    Double	m_b0;
    boolean	m_b0Default;
    Double	m_b1;
    boolean	m_b1Default;

    ScalingFunctionType()
    {
      m_a0 = null;
      m_a0Default = false;
      m_a1 = null;
      m_a1Default = false;
      m_b0 = null;
      m_b0Default = false;
      m_b1 = null;
      m_b1Default = false;
    }

    /**
     * All four coefficients are required once the section exists; the first null one throws.
     */
    boolean validate() throws GeoRasterException
    {
      if (m_a0 == null)
        throw new GeoRasterException("Invalid metadata::scalingFunction+::a0");
      if (m_a1 == null)
        throw new GeoRasterException("Invalid metadata::scalingFunction+::a1");
      if (m_b0 == null)
        throw new GeoRasterException("Invalid metadata::scalingFunction+::b0");
      if (m_b1 == null)
        throw new GeoRasterException("Invalid metadata::scalingFunction+::b1");
      return true;
    }

    protected void getJSONString(StringBuilder buf, String name) throws GeoRasterException
    {
      buf.append("\"").append(name).append("\":{");
      if (m_a0 == null)
        throw new GeoRasterException("Invalid metadata::scalingFunction+::a0");
      // The default shortcut applies only while the value still equals the default: an empty a0
      // element gives 1.0 and writes "a0":1, but after setScalingFunction(2, ...) it writes 2.0
      // even with the flag still set.
      if (m_a0.doubleValue() == 1.0 && m_a0Default)
        buf.append("\"a0\":1");
      else
        buf.append("\"a0\":").append(m_a0.doubleValue());
      if (m_a1 == null)
        throw new GeoRasterException("Invalid metadata::scalingFunction+::a1");
      if (m_a1.doubleValue() == 0.0 && m_a1Default)
        buf.append(",\"a1\":0");
      else
        buf.append(",\"a1\":").append(m_a1.doubleValue());
      if (m_b0 == null)
        throw new GeoRasterException("Invalid metadata::scalingFunction+::b0");
      if (m_b0.doubleValue() == 1.0 && m_b0Default)
        buf.append(",\"b0\":1");
      else
        buf.append(",\"b0\":").append(m_b0.doubleValue());
      if (m_b1 == null)
        throw new GeoRasterException("Invalid metadata::scalingFunction+::b1");
      if (m_b1.doubleValue() == 0.0 && m_b1Default)
        buf.append(",\"b1\":0");
      else
        buf.append(",\"b1\":").append(m_b1.doubleValue());
      buf.append("}");
    }

    void getXMLString(String indent, StringBuilder buf) throws GeoRasterException
    {
      buf.append(indent).append("<scalingFunction>\n");

      if (m_a0 == null)
        throw new GeoRasterException("Invalid metadata::scalingFunction+::a0");
      // A defaulted value is written as an empty element so that reparsing restores both the
      // default value and its flag.
      if (m_a0.doubleValue() == 1.0 && m_a0Default)
        buf.append(indent).append("  ").append("<a0></a0>\n");
      else
      {
        buf.append(indent).append("  ").append("<a0>");
        buf.append(m_a0.doubleValue()).append("</a0>\n");
      }

      if (m_a1 == null)
        throw new GeoRasterException("Invalid metadata::scalingFunction+::a1");
      if (m_a1.doubleValue() == 0.0 && m_a1Default)
        buf.append(indent).append("  ").append("<a1></a1>\n");
      else
      {
        buf.append(indent).append("  ").append("<a1>");
        buf.append(m_a1.doubleValue()).append("</a1>\n");
      }

      if (m_b0 == null)
        throw new GeoRasterException("Invalid metadata::scalingFunction+::b0");
      if (m_b0.doubleValue() == 1.0 && m_b0Default)
        buf.append(indent).append("  ").append("<b0></b0>\n");
      else
      {
        buf.append(indent).append("  ").append("<b0>");
        buf.append(m_b0.doubleValue()).append("</b0>\n");
      }

      if (m_b1 == null)
        throw new GeoRasterException("Invalid metadata::scalingFunction+::b1");
      if (m_b1.doubleValue() == 0.0 && m_b1Default)
        buf.append(indent).append("  ").append("<b1></b1>\n");
      else
      {
        buf.append(indent).append("  ").append("<b1>");
        buf.append(m_b1.doubleValue()).append("</b1>\n");
      }

      buf.append(indent).append("</scalingFunction>\n");
    }

    void populateMetadata(Node element) throws GeoRasterException
    {
      Element ele = (Element)element;
      NodeList eleList = ele.getChildNodes();
      String eleName;
      Element tempe;
      for (int i=0;i<eleList.getLength();i++)
      {
        if (!(eleList.item(i) instanceof Element))
          continue;
        tempe = (Element)eleList.item(i);
        eleName = tempe.getNodeName();
        String value = (tempe.getFirstChild() == null) ? null : tempe.getFirstChild().getNodeValue();
        try {
        if (eleName.equalsIgnoreCase("a0"))
        {
          // Empty a0 and b0 elements default to 1.0 and empty a1 and b1 to 0.0; non-numeric text
          // throws inside Double.valueOf and leaves the coefficient unchanged.
          if (value == null)
          {
            m_a0 = 1.0;
            m_a0Default = true;
          }
          else
            m_a0 = Double.valueOf(value);
        }
        else if (eleName.equalsIgnoreCase("a1"))
        {
          if (value == null)
          {
            m_a1 = 0.0;
            m_a1Default = true;
          }
          else
            m_a1 = Double.valueOf(value);
        }
        else if (eleName.equalsIgnoreCase("b0"))
        {
          if (value == null)
          {
            m_b0 = 1.0;
            m_b0Default = true;
          }
          else
            m_b0 = Double.valueOf(value);
        }
        else if (eleName.equalsIgnoreCase("b1"))
        {
          if (value == null)
          {
            m_b1 = 0.0;
            m_b1Default = true;
          }
          else
            m_b1 = Double.valueOf(value);
        }
        }
        catch (Exception e)
        {
          if (JGeoRaster.m_debug)
            e.printStackTrace();
        }
      }
    }
  }

  /**
   * Bin function: a type string from the type attribute, segmentation data created by the
   * constructor, and an optional table name.
   */
  class BinFunctionType
  {
    String							m_binType;
    SegmentationDataType		m_binFunctionData;
    String							m_binTableName;

    BinFunctionType()
    {
      m_binFunctionData = new SegmentationDataType("binFunctionData");
    }

    boolean validate() throws GeoRasterException
    {
      if (m_binFunctionData == null)
        throw new GeoRasterException("Invalid metadata::binFunction::binFunctionData");
      m_binFunctionData.validate();
      // The table name is required only when the type is EXPLICIT, compared case-insensitively;
      // LINEAR and LOGARITHM pass without it.
      if (m_binTableName == null)
      {
        if (BIN_TYPE_EXPLICIT.equalsIgnoreCase(m_binType))
          throw new GeoRasterException("Invalid metadata::binFunction::binTableName");
      }
      return true;
    }

    protected void getJSONString(StringBuilder buf, String name) throws GeoRasterException
    {
      buf.append("\"").append(name).append("\":{");
      buf.append("\"binType\":\"").append(m_binType).append("\"");
      if (m_binFunctionData == null)
        throw new GeoRasterException("Invalid metadata::binFunction::binFunctionData");
      buf.append(",");
      m_binFunctionData.getJSONString(buf, "binFunctionData");
      // JSON writes the table name under the key binDefinition, while XML uses a binTableName
      // element.
      if (m_binTableName == null)
      {
        if (BIN_TYPE_EXPLICIT.equalsIgnoreCase(m_binType))
          throw new GeoRasterException("Invalid metadata::binFunction::binTableName");
      }
      else
        buf.append(",\"binDefinition\":\"").append(JGeoRasterMeta.escapeJSON(m_binTableName)).append("\"");
      buf.append("}");
    }

    void getXMLString(String indent, StringBuilder buf) throws GeoRasterException
    {
      // The type is written as an attribute, which populateMetadata reads back with getAttribute.
      buf.append(indent).append("<binFunction type=\"").append(m_binType).append("\">\n");
      if (m_binFunctionData == null)
        throw new GeoRasterException("Invalid metadata::binFunction::binFunctionData");
      m_binFunctionData.getXMLString(indent+"  ", buf);
      if (m_binTableName == null)
      {
        if (BIN_TYPE_EXPLICIT.equalsIgnoreCase(m_binType))
          throw new GeoRasterException("Invalid metadata::binFunction::binTableName");
      }
      else
      {
        buf.append(indent).append("  ").append("<binTableName>");
        buf.append(JGeoRasterMeta.escapeXML(m_binTableName)).append("</binTableName>\n");
      }
      buf.append(indent).append("</binFunction>\n");
    }

    void populateMetadata(Node element) throws GeoRasterException
    {
      Element ele = (Element)element;
      // getAttribute returns an empty string rather than null when the attribute is absent.
      m_binType = ele.getAttribute("type");
      NodeList eleList = ele.getChildNodes();
      String eleName;
      Element tempe;
      for (int i=0;i<eleList.getLength();i++)
      {
        if (!(eleList.item(i) instanceof Element))
          continue;
        tempe = (Element)eleList.item(i);
        eleName = tempe.getNodeName();
        String value = (tempe.getFirstChild() == null) ? null : tempe.getFirstChild().getNodeValue();
        try {
        // binFunctionData children are parsed into the object made by the constructor, so repeated
        // elements update the same object.
        if (eleName.equalsIgnoreCase("binFunctionData"))
          m_binFunctionData.populateMetadata(tempe);
        else if (eleName.equalsIgnoreCase("binTableName"))
          m_binTableName = value;
        }
        catch (Exception e)
        {
          if (JGeoRaster.m_debug)
            e.printStackTrace();
        }
      }
    }
  }

  /**
   * Sampling window: an origin cell coordinate plus row height and column width, all three
   * required by validate and both writers.
   */
  class RectangularWindowType
  {
    CellCoordinateType	m_origin;
    Integer						m_rowHeight;
    Integer						m_columnWidth;

    RectangularWindowType()
    {
      m_origin = null;
    }

    boolean validate() throws GeoRasterException
    {
      if (m_origin == null)
        throw new GeoRasterException("Invalid metadata::samplingWindow::origin");
      m_origin.validate();
      if (m_rowHeight == null)
        throw new GeoRasterException("Invalid metadata::samplingWindow::rowHeight");
      if (m_columnWidth == null)
        throw new GeoRasterException("Invalid metadata::samplingWindow::columnWidth");
      return true;
    }

    protected void getJSONString(StringBuilder buf, String name) throws GeoRasterException
    {
      buf.append("\"").append(name).append("\":{\n");
      if (m_origin == null)
        throw new GeoRasterException("Invalid metadata::samplingWindow::origin");
      m_origin.getJSONString(buf, "origin");
      if (m_rowHeight == null)
        throw new GeoRasterException("Invalid metadata::samplingWindow::rowHeight");
      buf.append(",\"rowHeight\":").append(m_rowHeight.longValue());
      if (m_columnWidth == null)
        throw new GeoRasterException("Invalid metadata::samplingWindow::columnWidth");
      buf.append(",\"columnWidth\":").append(m_columnWidth.longValue());
      buf.append("\n").append("}");
    }

    void getXMLString(String indent, StringBuilder buf) throws GeoRasterException
    {
      buf.append(indent).append("<samplingWindow>\n");
      if (m_origin == null)
        throw new GeoRasterException("Invalid metadata::samplingWindow::origin");
      m_origin.getXMLString(indent+"  ", buf);
      if (m_rowHeight == null)
        throw new GeoRasterException("Invalid metadata::samplingWindow::rowHeight");
      buf.append(indent).append("  ").append("<rowHeight>").append(m_rowHeight.longValue()).append("</rowHeight>\n");
      if (m_columnWidth == null)
        throw new GeoRasterException("Invalid metadata::samplingWindow::columnWidth");
      buf.append(indent).append("  ").append("<columnWidth>").append(m_columnWidth.longValue()).append("</columnWidth>\n");
      buf.append(indent).append("</samplingWindow>\n");
    }

    void populateMetadata(Node element) throws GeoRasterException
    {
      Element ele = (Element)element;
      NodeList eleList = ele.getChildNodes();
      String eleName;
      Element tempe;
      for (int i=0;i<eleList.getLength();i++)
      {
        if (!(eleList.item(i) instanceof Element))
          continue;
        tempe = (Element)eleList.item(i);
        eleName = tempe.getNodeName();
        String value = (tempe.getFirstChild() == null) ? null : tempe.getFirstChild().getNodeValue();
        try {
        if (eleName.equalsIgnoreCase("origin"))
        {
          // The origin is created on first use and reused afterwards, so a second origin element
          // updates the same object.
          if (m_origin == null)
            m_origin = new CellCoordinateType("origin");
          m_origin.populateMetadata(tempe);
        }
        else if (eleName.equalsIgnoreCase("rowHeight"))
          m_rowHeight = Integer.valueOf(value);
        else if (eleName.equalsIgnoreCase("columnWidth"))
          m_columnWidth = Integer.valueOf(value);
        }
        catch (Exception e)
        {
          if (JGeoRaster.m_debug)
            e.printStackTrace();
        }
      }
    }
  }

  /**
   * One histogram bin: a cell value and its count, read from the value and count attributes of a
   * cell element.
   */
  class CellCountType
  {
    Double		m_value;
    Integer		m_count;

    boolean validate() throws GeoRasterException
    {
      if (m_value == null)
        throw new GeoRasterException("Invalid metadata::cell::value");
      if (m_count == null)
        throw new GeoRasterException("Invalid metadata::cell::count");
      return true;
    }

    protected void getJSONString(StringBuilder buf, String name) throws GeoRasterException
    {
      if (name != null)
        buf.append("\"").append(name).append("\":");
      buf.append("{");
      if (m_value == null)
        throw new GeoRasterException("Invalid metadata::cell::value");
      buf.append("\"value\":").append(m_value.doubleValue());
      if (m_count == null)
        throw new GeoRasterException("Invalid metadata::cell::count");
      // The count is written in double form, so a count of 12 appears as 12.0.
      buf.append(", ").append("\"count\":").append(m_count.doubleValue());
      buf.append("}");
    }

    void getXMLString(String indent, StringBuilder buf) throws GeoRasterException
    {
      buf.append(indent).append("<cell ");
      if (m_value == null)
        throw new GeoRasterException("Invalid metadata::cell::value");
      buf.append("value=\"").append(m_value.doubleValue()).append("\" ");
      if (m_count == null)
        throw new GeoRasterException("Invalid metadata::cell::count");
      // XML writes the count as a whole number, so a count of 12 appears as count="12".
      buf.append("count=\"").append(m_count.longValue()).append("\" ");
      buf.append("/>\n");
    }

    void populateMetadata(Node element) throws GeoRasterException
    {
      Element ele = (Element)element;
      try {
      // Both attributes are parsed in one try: if value fails to parse, count is never read and
      // stays null, which validate later rejects. An absent attribute yields an empty string,
      // which also fails to parse.
      m_value = Double.valueOf(ele.getAttribute("value"));
      m_count = Integer.valueOf(ele.getAttribute("count"));
      }
      catch (Exception e)
      {
        if (JGeoRaster.m_debug)
          e.printStackTrace();
      }
    }
  }

  /**
   * List of CellCountType histogram cells; an empty list fails validate and both writers.
   */
  class RasterCountType
  {
    Vector		m_cells;

    RasterCountType()
    {
      m_cells = new Vector();
    }

    boolean validate() throws GeoRasterException
    {
      if (m_cells == null || m_cells.size() == 0)
        throw new GeoRasterException("Invalid metadata::histogram::counts");
      for (int i=0;i<m_cells.size();i++)
        ((CellCountType)m_cells.elementAt(i)).validate();
      return true;
    }

    /**
     * The name argument is not used: this writes a bare array, and HistogramType writes the counts
     * key before calling it.
     */
    protected void getJSONString(StringBuilder buf, String name) throws GeoRasterException
    {
      buf.append("[\n");
      if (m_cells == null || m_cells.size() == 0)
        throw new GeoRasterException("Invalid metadata::histogram::counts");
      for (int i=0;i<m_cells.size();i++)
      {
        if (i == 0)
          ((CellCountType)m_cells.elementAt(i)).getJSONString(buf, null);
        else
        {
          buf.append(",\n");
          ((CellCountType)m_cells.elementAt(i)).getJSONString(buf, null);
        }
      }
      buf.append("\n").append("]");
    }

    void getXMLString(String indent, StringBuilder buf) throws GeoRasterException
    {
      buf.append(indent).append("<counts>\n");
      if (m_cells == null || m_cells.size() == 0)
        throw new GeoRasterException("Invalid metadata::histogram::counts");
      for (int i=0;i<m_cells.size();i++)
        ((CellCountType)m_cells.elementAt(i)).getXMLString(indent+"  ", buf);
      buf.append(indent).append("</counts>\n");
    }

    void populateMetadata(Node element) throws GeoRasterException
    {
      Element ele = (Element)element;
      // Existing cells are cleared so a reparse replaces them; each cell element is added even if
      // its attributes failed to parse.
      m_cells.removeAllElements();
      NodeList eleList = ele.getChildNodes();
      String eleName;
      Element tempe;
      for (int i=0;i<eleList.getLength();i++)
      {
        if (!(eleList.item(i) instanceof Element))
          continue;
        tempe = (Element)eleList.item(i);
        eleName = tempe.getNodeName();
        String value = (tempe.getFirstChild() == null) ? null : tempe.getFirstChild().getNodeValue();
        try {
        if (eleName.equalsIgnoreCase("cell"))
        {
          CellCountType cell = new CellCountType();
          cell.populateMetadata(tempe);
          m_cells.addElement(cell);
        }
        }
        catch (Exception e)
        {
          if (JGeoRaster.m_debug)
            e.printStackTrace();
        }
      }
    }
  }

  /**
   * Histogram of a statistic dataset: inline counts and/or a table name. The constructor always
   * creates m_counts, so the "neither present" check only fires if m_counts is cleared elsewhere.
   * When a table name is given, validate and both writers skip an empty cell list.
   */
  class HistogramType
  {
    RasterCountType		m_counts;
    String							m_tableName;

    HistogramType()
    {
      m_counts = new RasterCountType();
    }

    private boolean useCounts()
    {
      // With no table name the counts are always used; with a table name they are used only when
      // cells exist, so a table name plus two cells writes counts, while a table name plus no
      // cells writes the table name.
      return m_counts != null && (m_tableName == null || (m_counts.m_cells != null && m_counts.m_cells.size() > 0));
    }

    boolean validate() throws GeoRasterException
    {
      if (m_counts == null && m_tableName == null)
        throw new GeoRasterException("Invalid metadata::"+m_name+"::histogram");
      if (useCounts())
        m_counts.validate();
      return true;
    }

    protected void getJSONString(StringBuilder buf, String name) throws GeoRasterException
    {
      buf.append("\"").append(name).append("\":{\n");
      if (m_counts == null && m_tableName == null)
        throw new GeoRasterException("Invalid metadata::"+m_name+"::histogram");
      // JSON carries one form under the counts key: the cell array, or else the table name as a
      // string.
      if (useCounts())
      {
        buf.append("\"counts\":");
        m_counts.getJSONString(buf, null);
      }
      else if (m_tableName != null)
        buf.append("\"counts\":\"").append(JGeoRasterMeta.escapeJSON(m_tableName)).append("\"");
      buf.append("\n").append("}");
    }

    void getXMLString(String indent, StringBuilder buf) throws GeoRasterException
    {
      buf.append(indent).append("<histogram>\n");
      if (m_counts == null && m_tableName == null)
        throw new GeoRasterException("Invalid metadata::"+m_name+"::histogram");
      // XML can carry both forms at once: inline counts and a tableName element.
      if (useCounts())
        m_counts.getXMLString(indent+"  ", buf);
      if (m_tableName != null)
      {
        buf.append(indent).append("  ").append("<tableName>");
        buf.append(JGeoRasterMeta.escapeXML(m_tableName)).append("</tableName>\n");
      }
      buf.append(indent).append("</histogram>\n");
    }

    void populateMetadata(Node element) throws GeoRasterException
    {
      Element ele = (Element)element;
      NodeList eleList = ele.getChildNodes();
      String eleName;
      Element tempe;
      for (int i=0;i<eleList.getLength();i++)
      {
        if (!(eleList.item(i) instanceof Element))
          continue;
        tempe = (Element)eleList.item(i);
        eleName = tempe.getNodeName();
        String value = (tempe.getFirstChild() == null) ? null : tempe.getFirstChild().getNodeValue();
        try {
        // Counts are parsed into the list made by the constructor; the table name is the element's
        // first text node.
        if (eleName.equalsIgnoreCase("counts"))
          m_counts.populateMetadata(tempe);
        else if (eleName.equalsIgnoreCase("tableName"))
          m_tableName = value;
        }
        catch (Exception e)
        {
          if (JGeoRaster.m_debug)
            e.printStackTrace();
        }
      }
    }
  }

  /**
   * Statistics of the sublayer: sampling factor, optional sampling window, six summary values and
   * an optional histogram.
   */
  class StatisticDatasetType
  {
    Integer							m_samplingFactor;
    boolean							m_samplingFactorDefault;
    RectangularWindowType		m_samplingWindow;
    Double							m_min;
    Double							m_max;
    Double							m_mean;
    Double							m_median;
    Double							m_modeValue;
    Double							m_STD;
    HistogramType				m_histogram;

    StatisticDatasetType()
    {
      m_samplingFactor = null;
      m_samplingFactorDefault = false;
      m_samplingWindow = null;
      m_min = null;
      m_max = null;
      m_mean = null;
      m_median = null;
      m_modeValue = null;
      m_STD = null;
      m_histogram = null;
    }

    /**
     * samplingFactor and all six statistics are required; the window and the histogram are
     * validated only when present.
     */
    boolean validate() throws GeoRasterException
    {
      if (m_samplingFactor == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::samplingFactor");
      if (m_samplingWindow != null)
        m_samplingWindow.validate();
      if (m_min == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::min");
      if (m_max == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::max");
      if (m_mean == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::mean");
      if (m_median == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::median");
      if (m_modeValue == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::modeValue");
      if (m_STD == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::STD");
      if (m_histogram != null)
        m_histogram.validate();
      return true;
    }

    protected void getJSONString(StringBuilder buf, String name) throws GeoRasterException
    {
      buf.append("\"").append(name).append("\":{");
      if (m_samplingFactor == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::samplingFactor");
      // A factor of 1 read from an empty element is written as 1; any other value is written as a
      // long.
      if (m_samplingFactor.longValue() == 1 && m_samplingFactorDefault)
        buf.append("\"samplingFactor\":1");
      else
        buf.append("\"samplingFactor\":").append(m_samplingFactor.longValue());
      if (m_samplingWindow != null)
      {
        buf.append(",");
        m_samplingWindow.getJSONString(buf, "samplingWindow");
      }
      if (m_min == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::min");
      // JSON keys are upper case (MIN, MAX, MEAN, MEDIAN, MODELVALUE, STD), while XML uses the
      // element names populateMetadata reads.
      buf.append(",\"MIN\":").append(m_min.doubleValue());
      if (m_max == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::max");
      buf.append(",\"MAX\":").append(m_max.doubleValue());
      if (m_mean == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::mean");
      buf.append(",\"MEAN\":").append(m_mean.doubleValue());
      if (m_median == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::median");
      buf.append(",\"MEDIAN\":").append(m_median.doubleValue());
      if (m_modeValue == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::modeValue");
      buf.append(",\"MODELVALUE\":").append(m_modeValue.doubleValue());
      if (m_STD == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::STD");
      buf.append(",\"STD\":").append(m_STD.doubleValue());
      if (m_histogram != null)
      {
        buf.append(",");
        m_histogram.getJSONString(buf, "histogram");
      }
      buf.append("}");
    }

    void getXMLString(String indent, StringBuilder buf) throws GeoRasterException
    {
      buf.append(indent).append("<statisticDataset>\n");
      if (m_samplingFactor == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::samplingFactor");
      if (m_samplingFactor.longValue() == 1 && m_samplingFactorDefault)
      {
        buf.append(indent).append("  ").append("<samplingFactor></samplingFactor>\n");
      }
      else
      {
        buf.append(indent).append("  ").append("<samplingFactor>");
        buf.append(m_samplingFactor.longValue()).append("</samplingFactor>\n");
      }
      // The XML writer throws when the sampling window is missing, while the JSON writer simply
      // omits it, so a window must be set before XML output.
      if (m_samplingWindow == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::samplingWindow");
      m_samplingWindow.getXMLString(indent+"  ", buf);
      if (m_min == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::min");
      buf.append(indent).append("  ").append("<min>").append(m_min.doubleValue()).append("</min>\n");
      if (m_max == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::max");
      buf.append(indent).append("  ").append("<max>").append(m_max.doubleValue()).append("</max>\n");
      if (m_mean == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::mean");
      buf.append(indent).append("  ").append("<mean>").append(m_mean.doubleValue()).append("</mean>\n");
      if (m_median == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::median");
      buf.append(indent).append("  ").append("<median>").append(m_median.doubleValue()).append("</median>\n");
      if (m_modeValue == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::modeValue");
      buf.append(indent).append("  ").append("<modeValue>").append(m_modeValue.doubleValue()).append("</modeValue>\n");
      if (m_STD == null)
        throw new GeoRasterException("Invalid metadata::statisticDataset::STD");
      buf.append(indent).append("  ").append("<STD>").append(m_STD.doubleValue()).append("</STD>\n");
      if (m_histogram != null)
        m_histogram.getXMLString(indent+"  ", buf);
      buf.append(indent).append("</statisticDataset>\n");
    }

    void populateMetadata(Node element) throws GeoRasterException
    {
      Element ele = (Element)element;
      NodeList eleList = ele.getChildNodes();
      String eleName;
      Element tempe;
      for (int i=0;i<eleList.getLength();i++)
      {
        if (!(eleList.item(i) instanceof Element))
          continue;
        tempe = (Element)eleList.item(i);
        eleName = tempe.getNodeName();
        String value = (tempe.getFirstChild() == null) ? null : tempe.getFirstChild().getNodeValue();
        try {
        if (eleName.equalsIgnoreCase("samplingFactor"))
        {
          // An empty samplingFactor element defaults to 1 and sets the flag that both writers
          // check.
          if (value == null)
          {
            m_samplingFactor = 1;
            m_samplingFactorDefault = true;
          }
          else
            m_samplingFactor = Integer.valueOf(value);
        }
        else if (eleName.equalsIgnoreCase("samplingWindow"))
        {
          // The window and the histogram are created on first use and reused, so repeated elements
          // update the same objects.
          if (m_samplingWindow == null)
            m_samplingWindow = new RectangularWindowType();
          m_samplingWindow.populateMetadata(tempe);
        }
        else if (eleName.equalsIgnoreCase("min"))
          m_min = Double.valueOf(value);
        else if (eleName.equalsIgnoreCase("max"))
          m_max = Double.valueOf(value);
        else if (eleName.equalsIgnoreCase("mean"))
          m_mean = Double.valueOf(value);
        else if (eleName.equalsIgnoreCase("median"))
          m_median = Double.valueOf(value);
        else if (eleName.equalsIgnoreCase("modeValue"))
          m_modeValue = Double.valueOf(value);
        else if (eleName.equalsIgnoreCase("STD"))
          m_STD = Double.valueOf(value);
        else if (eleName.equalsIgnoreCase("histogram"))
        {
          if (m_histogram == null)
            m_histogram = new HistogramType();
          m_histogram.populateMetadata(tempe);
        }
        }
        catch (Exception e)
        {
          if (JGeoRaster.m_debug)
            e.printStackTrace();
        }
      }
    }
  }

  /**
   * One grayscale entry: a cell value and its gray level, read from attributes; error messages
   * name the enclosing sublayer through its m_name.
   */
  class CellGrayType
  {
    Double		m_value;
    Integer		m_gray;

    boolean validate() throws GeoRasterException
    {
      if (m_value == null)
        throw new GeoRasterException("Invalid metadata::"+m_name+"::cell::value");
      if (m_gray == null)
        throw new GeoRasterException("Invalid metadata::"+m_name+"::cell::gray");
      return true;
    }

    /**
     * The name argument is ignored; each cell is written as a bare object such as {"value":0.0,
     * "gray":0}.
     */
    protected void getJSONString(StringBuilder buf, String name) throws GeoRasterException
    {
      buf.append("{");
      if (m_value == null)
        throw new GeoRasterException("Invalid metadata::"+m_name+"::cell::value");
      buf.append("\"value\":").append(m_value.doubleValue());
      if (m_gray == null)
        throw new GeoRasterException("Invalid metadata::"+m_name+"::cell::gray");
      buf.append(", ").append("\"gray\":").append(m_gray.intValue());
      buf.append("}");
    }

    void getXMLString(String indent, StringBuilder buf) throws GeoRasterException
    {
      buf.append(indent).append("<cell ");
      if (m_value == null)
        throw new GeoRasterException("Invalid metadata::"+m_name+"::cell::value");
      buf.append("value=\"").append(m_value.doubleValue()).append("\" ");
      if (m_gray == null)
        throw new GeoRasterException("Invalid metadata::"+m_name+"::cell::gray");
      buf.append("gray=\"").append(m_gray.intValue()).append("\" ");
      buf.append("/>\n");
    }

    void populateMetadata(Node element) throws GeoRasterException
    {
      Element ele = (Element)element;
      try {
      // Parsed in one try: a bad value attribute leaves gray unread and null.
      m_value = Double.valueOf(ele.getAttribute("value"));
      m_gray = Integer.valueOf(ele.getAttribute("gray"));
      }
      catch (Exception e)
      {
        if (JGeoRaster.m_debug)
          e.printStackTrace();
      }
    }
  }

  /**
   * List of CellGrayType cells; an empty list fails validate and both writers.
   */
  class RasterGrayType
  {
    Vector		m_cells;

    RasterGrayType()
    {
      m_cells = new Vector();
    }

    boolean validate() throws GeoRasterException
    {
      if (m_cells == null || m_cells.size() == 0)
        throw new GeoRasterException("Invalid metadata::grays::cell");
      for (int i=0;i<m_cells.size();i++)
        ((CellGrayType)m_cells.elementAt(i)).validate();
      return true;
    }

    protected void getJSONString(StringBuilder buf, String name) throws GeoRasterException
    {
      // Unlike RasterCountType, this writes its own key from name before the array.
      buf.append("\"").append(name).append("\":").append("[\n");
      if (m_cells == null || m_cells.size() == 0)
        throw new GeoRasterException("Invalid metadata::grays::cell");
      for (int i=0;i<m_cells.size();i++)
      {
        if (i == 0)
          ((CellGrayType)m_cells.elementAt(i)).getJSONString(buf, "");
        else
        {
          buf.append(",\n");
          ((CellGrayType)m_cells.elementAt(i)).getJSONString(buf, "");
        }
      }
      buf.append("\n").append("]");
    }

    void getXMLString(String indent, StringBuilder buf) throws GeoRasterException
    {
      buf.append(indent).append("<grays>\n");
      if (m_cells == null || m_cells.size() == 0)
        throw new GeoRasterException("Invalid metadata::grays::cell");
      for (int i=0;i<m_cells.size();i++)
        ((CellGrayType)m_cells.elementAt(i)).getXMLString(indent+"  ", buf);
      buf.append(indent).append("</grays>\n");
    }

    void populateMetadata(Node element) throws GeoRasterException
    {
      Element ele = (Element)element;
      // Existing cells are cleared so a parse replaces them; each cell element is added even if
      // its attributes failed to parse.
      m_cells.removeAllElements();
      NodeList eleList = ele.getChildNodes();
      String eleName;
      Element tempe;
      for (int i=0;i<eleList.getLength();i++)
      {
        if (!(eleList.item(i) instanceof Element))
          continue;
        tempe = (Element)eleList.item(i);
        eleName = tempe.getNodeName();
        String value = (tempe.getFirstChild() == null) ? null : tempe.getFirstChild().getNodeValue();
        try {
        if (eleName.equalsIgnoreCase("cell"))
        {
          CellGrayType cell = new CellGrayType();
          cell.populateMetadata(tempe);
          m_cells.addElement(cell);
        }
        }
        catch (Exception e)
        {
          if (JGeoRaster.m_debug)
            e.printStackTrace();
        }
      }
    }
  }

  /**
   * Grayscale of a sublayer. The constructor always creates m_grays. When a table name is given,
   * validate and the writers skip an empty gray list.
   */
  class GrayscaleType
  {
    RasterGrayType		m_grays;
    String							m_tableName;

    GrayscaleType()
    {
      m_grays = new RasterGrayType();
    }

    private boolean useGrays()
    {
      return m_grays != null && (m_tableName == null || (m_grays.m_cells != null && m_grays.m_cells.size() > 0));
    }

    boolean validate() throws GeoRasterException
    {
      if (m_grays == null && m_tableName == null)
        throw new GeoRasterException("Invalid metadata::grayScale");
      if (useGrays())
        m_grays.validate();
      return true;
    }

    protected void getJSONString(StringBuilder buf, String name) throws GeoRasterException
    {
      buf.append("\"").append(name).append("\":{");
      if (m_grays == null && m_tableName == null)
        throw new GeoRasterException("Invalid metadata::grayScale");
      // JSON writes either the gray array or the table name string under the grays key, never
      // both.
      if (useGrays())
        m_grays.getJSONString(buf, "grays");
      else if (m_tableName != null)
        buf.append("\"grays\":\"").append(JGeoRasterMeta.escapeJSON(m_tableName)).append("\"");
      buf.append("}");
    }

    void getXMLString(String indent, StringBuilder buf) throws GeoRasterException
    {
      buf.append(indent).append("<grayScale>\n");
      if (m_grays == null && m_tableName == null)
        throw new GeoRasterException("Invalid metadata::grayScale");
      // XML may write both the gray list and a tableName element.
      if (useGrays())
        m_grays.getXMLString(indent+"  ", buf);
      if (m_tableName != null)
      {
        buf.append(indent).append("  ").append("<tableName>");
        buf.append(JGeoRasterMeta.escapeXML(m_tableName)).append("</tableName>\n");
      }
      buf.append(indent).append("</grayScale>\n");
    }

    void populateMetadata(Node element) throws GeoRasterException
    {
      Element ele = (Element)element;
      NodeList eleList = ele.getChildNodes();
      String eleName;
      Element tempe;
      for (int i=0;i<eleList.getLength();i++)
      {
        if (!(eleList.item(i) instanceof Element))
          continue;
        tempe = (Element)eleList.item(i);
        eleName = tempe.getNodeName();
        String value = (tempe.getFirstChild() == null) ? null : tempe.getFirstChild().getNodeValue();
        try {
        // Grays are parsed into the list created by the constructor, so repeated grays elements
        // each start from a cleared list.
        if (eleName.equalsIgnoreCase("grays"))
          m_grays.populateMetadata(tempe);
        else if (eleName.equalsIgnoreCase("tableName"))
          m_tableName = value;
        }
        catch (Exception e)
        {
          if (JGeoRaster.m_debug)
            e.printStackTrace();
        }
      }
    }
  }

  /**
   * One colormap entry: cell value, red, green, blue and an optional alpha.
   */
  class CellPseudoColorType
  {
    Double		m_value;
    Integer		m_red;
    Integer		m_green;
    Integer		m_blue;
    Double		m_alpha;

    CellPseudoColorType()
    {
      m_value = null;
      m_red = null;
      m_green = null;
      m_blue = null;
      m_alpha = null;
    }

    /**
     * alpha is optional and left unchecked; the other four fields are required.
     */
    boolean validate() throws GeoRasterException
    {
      if (m_value == null)
        throw new GeoRasterException("Invalid metadata::cell::value");
      if (m_red == null)
        throw new GeoRasterException("Invalid metadata::cell::red");
      if (m_green == null)
        throw new GeoRasterException("Invalid metadata::cell::green");
      if (m_blue == null)
        throw new GeoRasterException("Invalid metadata::cell::blue");
      return true;
    }

    protected void getJSONString(StringBuilder buf, String name) throws GeoRasterException
    {
      buf.append("{\n");
      if (m_value == null)
        throw new GeoRasterException("Invalid metadata::cell::value");
      if (m_value.doubleValue() == m_value.longValue())
        buf.append("\"value\":").append(m_value.doubleValue());
      else
        buf.append("\"value\":").append(m_value.doubleValue());
      if (m_red == null)
        throw new GeoRasterException("Invalid metadata::cell::red");
      buf.append(",\"red\":").append(m_red.intValue());
      if (m_green == null)
        throw new GeoRasterException("Invalid metadata::cell::green");
      buf.append(",\"green\":").append(m_green.intValue());
      if (m_blue == null)
        throw new GeoRasterException("Invalid metadata::cell::blue");
      buf.append(",\"blue\":").append(m_blue.intValue());
      // A whole-number alpha is written without a fraction: 1.0 becomes 1, while 0.5 stays 0.5.
      if (m_alpha != null)
      {
        if (m_alpha.doubleValue() == m_alpha.longValue())
          buf.append(",\"alpha\":").append(m_alpha.longValue());
        else
          buf.append(",\"alpha\":").append(m_alpha.doubleValue());
      }
      buf.append("\n").append("}");
    }

    void getXMLString(String indent, StringBuilder buf) throws GeoRasterException
    {
      buf.append(indent).append("<cell ");
      if (m_value == null)
        throw new GeoRasterException("Invalid metadata::cell::value");
      // XML writes a whole-number cell value as a long, so 3.0 appears as value="3"; fractional
      // values keep their double form.
      if (m_value.doubleValue() == m_value.longValue())
        buf.append("value=\"").append(m_value.longValue()).append("\" ");
      else
        buf.append("value=\"").append(m_value.doubleValue()).append("\" ");
      if (m_red == null)
        throw new GeoRasterException("Invalid metadata::cell::red");
      buf.append("red=\"").append(m_red.intValue()).append("\" ");
      if (m_green == null)
        throw new GeoRasterException("Invalid metadata::cell::green");
      buf.append("green=\"").append(m_green.intValue()).append("\" ");
      if (m_blue == null)
        throw new GeoRasterException("Invalid metadata::cell::blue");
      buf.append("blue=\"").append(m_blue.intValue()).append("\" ");
      if (m_alpha != null)
      {
        if (m_alpha.doubleValue() == m_alpha.longValue())
          buf.append("alpha=\"").append(m_alpha.longValue()).append("\" ");
        else
          buf.append("alpha=\"").append(m_alpha.doubleValue()).append("\" ");
      }
      buf.append("/>\n");
    }

    void populateMetadata(Node element) throws GeoRasterException
    {
      Element ele = (Element)element;
      try {
      // Attributes are read by walking the map and matching names case-sensitively; unknown
      // attributes are ignored, and a parse failure ends the loop while keeping the attributes
      // already read.
      NamedNodeMap nnm = ele.getAttributes();
      for (int i=0;i<nnm.getLength();i++)
      {
        if (nnm.item(i).getNodeName().equals("value"))
          m_value = Double.valueOf(nnm.item(i).getNodeValue());
        else if (nnm.item(i).getNodeName().equals("red"))
          m_red = Integer.valueOf(nnm.item(i).getNodeValue());
        else if (nnm.item(i).getNodeName().equals("green"))
          m_green = Integer.valueOf(nnm.item(i).getNodeValue());
        else if (nnm.item(i).getNodeName().equals("blue"))
          m_blue = Integer.valueOf(nnm.item(i).getNodeValue());
        else if (nnm.item(i).getNodeName().equals("alpha"))
          m_alpha = Double.valueOf(nnm.item(i).getNodeValue());
      }
      }
      catch (Exception e)
      {
        if (JGeoRaster.m_debug)
          e.printStackTrace();
      }
    }
  }

  /**
   * List of CellPseudoColorType cells; an empty list fails validate and both writers.
   */
  class RasterPseudoColorType
  {
    Vector		m_cells;

    RasterPseudoColorType()
    {
      m_cells = new Vector();
    }

    boolean validate() throws GeoRasterException
    {
      if (m_cells == null || m_cells.size() == 0)
        throw new GeoRasterException("Invalid metadata::colors::cell");
      for (int i=0;i<m_cells.size();i++)
        ((CellPseudoColorType)m_cells.elementAt(i)).validate();
      return true;
    }

    protected void getJSONString(StringBuilder buf, String name) throws GeoRasterException
    {
      // Writes name as the key followed by the array; ColormapType passes the key colors.
      buf.append("\"").append(name).append("\":[\n");
      if (m_cells == null || m_cells.size() == 0)
        throw new GeoRasterException("Invalid metadata::colors::cell");
      for (int i=0;i<m_cells.size();i++)
      {
        if (i == 0)
          ((CellPseudoColorType)m_cells.elementAt(i)).getJSONString(buf, "");
        else
        {
          buf.append(",\n");
          ((CellPseudoColorType)m_cells.elementAt(i)).getJSONString(buf, "");
        }
      }
      buf.append("\n").append("]");
    }

    void getXMLString(String indent, StringBuilder buf) throws GeoRasterException
    {
      buf.append(indent).append("<colors>\n");
      if (m_cells == null || m_cells.size() == 0)
        throw new GeoRasterException("Invalid metadata::colors::cell");
      for (int i=0;i<m_cells.size();i++)
        ((CellPseudoColorType)m_cells.elementAt(i)).getXMLString(indent+"  ", buf);
      buf.append(indent).append("</colors>\n");
    }

    void populateMetadata(Node element) throws GeoRasterException
    {
      Element ele = (Element)element;
      // Earlier cells are cleared, so a reparse replaces rather than appends.
      m_cells.removeAllElements();
      NodeList eleList = ele.getChildNodes();
      String eleName;
      Element tempe;
      for (int i=0;i<eleList.getLength();i++)
      {
        if (!(eleList.item(i) instanceof Element))
          continue;
        tempe = (Element)eleList.item(i);
        eleName = tempe.getNodeName();
        String value = (tempe.getFirstChild() == null) ? null : tempe.getFirstChild().getNodeValue();
        try {
        if (eleName.equalsIgnoreCase("cell"))
        {
          CellPseudoColorType cell = new CellPseudoColorType();
          cell.populateMetadata(tempe);
          m_cells.addElement(cell);
        }
        }
        catch (Exception e)
        {
          if (JGeoRaster.m_debug)
            e.printStackTrace();
        }
      }
    }
  }

  /**
   * Colormap section: optional inline colors and an optional table name, at least one of which
   * validate requires.
   */
  class ColormapType
  {
    RasterPseudoColorType		m_colors;
    String							m_tableName;

    ColormapType()
    {
      // Unlike the histogram and grayscale sections, the color list starts null, so a colormap
      // with only a table name validates without a list check; once colors exist they must be
      // non-empty.
      m_colors = null;
    }

    boolean validate() throws GeoRasterException
    {
      if (m_colors == null && m_tableName == null)
        throw new GeoRasterException("Invalid metadata::colormap");
      if (m_colors != null)
        m_colors.validate();
      return true;
    }

    protected void getJSONString(StringBuilder buf, String name) throws GeoRasterException
    {
      buf.append("\"").append(name).append("\":{");
      if (m_colors == null && m_tableName == null)
        throw new GeoRasterException("Invalid metadata::colormap");
      // JSON writes the colors array when present, otherwise the table name string under the
      // colors key.
      if (m_colors != null)
        m_colors.getJSONString(buf, "colors");
      else if (m_tableName != null)
        buf.append("\"colors\":\"").append(JGeoRasterMeta.escapeJSON(m_tableName)).append("\"");
      buf.append("}");
    }

    void getXMLString(String indent, StringBuilder buf) throws GeoRasterException
    {
      buf.append(indent).append("<colorMap>\n");
      if (m_colors == null && m_tableName == null)
        throw new GeoRasterException("Invalid metadata::colormap");
      // XML writes both the colors and a tableName element when both are present.
      if (m_colors != null)
        m_colors.getXMLString(indent+"  ", buf);
      if (m_tableName != null)
      {
        buf.append(indent).append("  ").append("<tableName>");
        buf.append(JGeoRasterMeta.escapeXML(m_tableName)).append("</tableName>\n");
      }
      buf.append(indent).append("</colorMap>\n");
    }

    void populateMetadata(Node element) throws GeoRasterException
    {
      Element ele = (Element)element;
      NodeList eleList = ele.getChildNodes();
      String eleName;
      Element tempe;
      for (int i=0;i<eleList.getLength();i++)
      {
        if (!(eleList.item(i) instanceof Element))
          continue;
        tempe = (Element)eleList.item(i);
        eleName = tempe.getNodeName();
        String value = (tempe.getFirstChild() == null) ? null : tempe.getFirstChild().getNodeValue();
        try {
        if (eleName.equalsIgnoreCase("colors"))
        {
          // The color list is created by the first colors element and reused afterwards, each
          // parse clearing it first.
          if (m_colors == null)
            m_colors = new RasterPseudoColorType();
          m_colors.populateMetadata(tempe);
        }
        else if (eleName.equalsIgnoreCase("tableName"))
          m_tableName = value;
        }
        catch (Exception e)
        {
          if (JGeoRaster.m_debug)
            e.printStackTrace();
        }
      }
    }
  }
}
