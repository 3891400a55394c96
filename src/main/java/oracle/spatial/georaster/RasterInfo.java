/*
 * Models the rasterInfo section of GeoRaster metadata and converts it between a DOM element and
 * JSON or XML text. populateMetadata first resets every field through initialize, then reads each
 * child element into scalar fields or into the nested holders for dimension sizes, upper-left
 * coordinate, blocking, pyramid and compression, each of which parses its own subtree. Each paired
 * boolean "Default" flag records that an element was present but empty, so a substitute value was
 * stored. getXMLString writes such a value back as an empty element, while getJSONString writes
 * the substitute itself. validate throws on the first missing required item, and validateContent
 * then checks the values against the constant sets.
 */
package oracle.spatial.georaster;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <code>rasterInfo</code> is a section within a <code>GeoRaster</code> metadata document. It contains sub-elements 
 * that describe, for example, the dimension size, pixel depth, blocking information, etc.
 */
public class RasterInfo {

	/**
	 * Dimension indices used as switch keys by the dimension-size, coordinate, block-count and
	 * block-size accessors; an index outside 0..4 makes getters return null and setters do
	 * nothing.
	 */
	public static final int ROW_DIMENSION = 0;
	public static final int COLUMN_DIMENSION = 1;
	public static final int BAND_DIMENSION = 2;
	public static final int VERTICAL_DIMENSION = 3;
	public static final int TEMPORAL_DIMENSION = 4;

	/**
	 * Set once by the protected constructor; none of the serialization or validation paths read
	 * it.
	 */
	private JGeoRasterMeta m_geoRasterMeta = null;

	/*
	 * RasterInfo attributes
	 */
	private String m_cellRepresentation;
	/**
	 * Each "Default" flag is set only by populateMetadata when the element exists but has no text,
	 * and is cleared by initialize. For example, an empty cellRepresentation element stores
	 * UNDEFINED with the flag true, so XML output is again an empty element while JSON output is
	 * "UNDEFINED". The writers also compare the value, so the flag only matters while the value
	 * still equals the substitute.
	 */
	private boolean m_cellRepresentationDefault = false;
	private String m_cellDepth;
	private boolean m_cellDepthDefault = false;
	/**
	 * Optional; when null it is left out of both JSON and XML output, and no validation step
	 * requires it.
	 */
	private Double m_NODATA;
	private Integer m_totalDimensions;
	private boolean m_totalDimensionsDefault = false;

	/**
	 * Replaced with a fresh instance by every initialize call, so any reference to an older holder
	 * stops reflecting this object after repopulation.
	 */
	private DimensionSizeType m_dimensionSize;
	/**
	 * Upper-left coordinate holder; parsing, validation and output are delegated to it, and the
	 * coordinate accessors read and write its per-dimension fields directly.
	 */
	private CellCoordinateType m_ULTCoordinate;
	private BlockingDescriptionType m_blocking;
	private String m_interleaving;
	private boolean m_interleavingDefault = false;
	private PyramidDescriptionType m_pyramid;
	private CompressionDescriptionType m_compression;

	/**
	 * The private representation names are consulted only by validateContent, which compares them
	 * with case-sensitive equals.
	 */
	private static final String CELL_REPRESENTION_POINT     = "POINT";
	private static final String CELL_REPRESENTION_SEGMENT   = "SEGMENT";
	private static final String CELL_REPRESENTION_TRIANGLE  = "TRIANGLE";
	private static final String CELL_REPRESENTION_SQUARE    = "SQUARE";
	private static final String CELL_REPRESENTION_RECTANGLE = "RECTANGLE";
	private static final String CELL_REPRESENTION_CUBE      = "CUBE";
	private static final String CELL_REPRESENTION_TETRAHEDRON = "TETRAHEDRON";
	private static final String CELL_REPRESENTION_HEXAHEDRON  = "HEXAHEDRON";
	/**
	 * Public because initialize and populateMetadata fall back to it; validateContent accepts it
	 * as a legal value.
	 */
	public  static final String CELL_REPRESENTION_UNDEFINED   = "UNDEFINED";

	/**
	 * Cell depth names map to bit counts in getCellDepthBits and getCellBits, and validateContent
	 * accepts exactly this set; all three compare case-sensitively, so "8bit_u" is treated as
	 * unknown.
	 */
	public static final String CELL_DEPTH_1BIT  = "1BIT";
	public static final String CELL_DEPTH_2BIT  = "2BIT";
	public static final String CELL_DEPTH_4BIT  = "4BIT";
	public static final String CELL_DEPTH_8BIT_U  = "8BIT_U";
	public static final String CELL_DEPTH_8BIT_S  = "8BIT_S";
	public static final String CELL_DEPTH_16BIT_U  = "16BIT_U";
	public static final String CELL_DEPTH_16BIT_S  = "16BIT_S";
	public static final String CELL_DEPTH_32BIT_U  = "32BIT_U";
	public static final String CELL_DEPTH_32BIT_S  = "32BIT_S";
	public static final String CELL_DEPTH_32BIT_REAL  = "32BIT_REAL";
	public static final String CELL_DEPTH_64BIT_REAL  = "64BIT_REAL";
	public static final String CELL_DEPTH_64BIT_COMPLEX  = "64BIT_COMPLEX";
	public static final String CELL_DEPTH_128BIT_COMPLEX  = "128BIT_COMPLEX";


	/**
	 * Matched case-insensitively against the type attribute of each dimensionSize element.
	 */
	public static final String CELL_DIMENSION_ROW       = "ROW";
	public static final String CELL_DIMENSION_COLUMN    = "COLUMN";
	public static final String CELL_DIMENSION_VERTICAL  = "VERTICAL";
	public static final String CELL_DIMENSION_BAND      = "BAND";
	public static final String CELL_DIMENSION_TEMPORAL  = "TEMPORAL";

	/**
	 * Compression type names; the compression holder stores whatever text it reads without
	 * comparing it to these.
	 */
	public static final String COMPRESSION_NONE      = "NONE";
	public static final String COMPRESSION_RLE       = "RLE";
	public static final String COMPRESSION_JPEG_B    = "JPEG-B";
	public static final String COMPRESSION_JPEG_F    = "JPEG-F";
	public static final String COMPRESSION_DEFLATE   = "DEFLATE";
	public static final String COMPRESSION_LT_MG2    = "LT-MG2";
	public static final String COMPRESSION_LT_MG3    = "LT-MG3";
	public static final String COMPRESSION_LT_JP2    = "LT-JP2";
	public static final String COMPRESSION_JP2_C     = "JP2-C";
	public static final String COMPRESSION_JP2_F     = "JP2-F";

	/**
	 * A blocking type equal to NONE, ignoring case, lets validation pass without block counts or
	 * sizes and lets the writers fill them in.
	 */
	public static final String BLOCKING_NONE      = "NONE";
	public static final String BLOCKING_REGULAR   = "REGULAR";

	/**
	 * BSQ is the value stored when the interleaving element is empty.
	 */
	public static final String CELL_INTERLEVING_BSQ  = "BSQ";
	public static final String CELL_INTERLEVING_BIL  = "BIL";
	public static final String CELL_INTERLEVING_BIP  = "BIP";

	/**
	 * A pyramid type exactly equal to NONE makes getPyramidMaxLevel report 0 regardless of the
	 * stored level.
	 */
	public static final String PYRAMID_NONE         = "NONE";
	public static final String PYRAMID_INCREASE     = "INCREASE";
	public static final String PYRAMID_DECREASE     = "DECREASE";
	public static final String PYRAMID_BIDIRECTION  = "BIDIRECTION";

	/**
	 * NN is the value stored when the pyramid resampling element is empty.
	 */
	public static final String RESAMPLING_NN         = "NN";
	public static final String RESAMPLING_BILINEAR   = "BILINEAR";
	public static final String RESAMPLING_CUBIC      = "CUBIC";
	public static final String RESAMPLING_AVERAGE4   = "AVERAGE4";
	public static final String RESAMPLING_AVERAGE16  = "AVERAGE16";

	/**
	 * Sizes of the raster dimensions.
	 */
	class DimensionSizeType {
		/**
		 * A size stays null until a dimensionSize element of the matching type is read; an empty
		 * size stores 1 and sets the paired flag.
		 */
		Long m_rowDimensionSize = null;
		boolean m_rowDimensionSizeDefault = false;
		Long m_columnDimensionSize = null;
		boolean m_columnDimensionSizeDefault = false;
		Long m_verticalDimensionSize = null;
		boolean m_verticalDimensionSizeDefault = false;
		Long m_bandDimensionSize = null;
		boolean m_bandDimensionSizeDefault = false;
		Long m_temporalDimensionSize = null;
		boolean m_temporalDimensionSizeDefault = false;

		DimensionSizeType() {
		}

		boolean validate() throws GeoRasterException {
			return true;
		}

		/**
		 * Emits a JSON member of the form "tag":{...} with no leading comma; the caller adds
		 * separators. Row and column sizes are required, while band, vertical and temporal sizes
		 * are written only when non-null. Example: row 1024 and column 768 with nothing else give
		 * "dimensionSize":{"rowDimensionSize":1024,"columnDimensionSize":768}.
		 */
		protected void getJSONString(StringBuilder sb, String tag) throws GeoRasterException {
			sb.append("\"").append(tag).append("\":{");
			// If the required value was not populated, try to use the default
			// or an empty/null value.
			if (m_rowDimensionSize != null) {
				if ((1 == m_rowDimensionSize) && m_rowDimensionSizeDefault) {
					sb.append("\"rowDimensionSize\":1");
				} else {
					sb.append("\"rowDimensionSize\":").append(m_rowDimensionSize);
				}
			} else {
				// The tag and opening brace are already in the builder at this point, so a caller
				// that catches this exception is left holding a partial document.
				throw new GeoRasterException("Invalid metadata::rasterInfo::rowDimensionSize");
			}
			if (m_columnDimensionSize != null) {
				if ((1 == m_columnDimensionSize) && m_columnDimensionSizeDefault) {
					sb.append(",\"columnDimensionSize\":1");
				} else {
					sb.append(",\"columnDimensionSize\":").append(m_columnDimensionSize);
				}
			} else {
				throw new GeoRasterException("Invalid metadata::rasterInfo::columnDimensionSize");
			}
			// Band and later sizes are optional and each is prefixed with a comma, which relies on
			// the row size always having been written first.
			if (m_bandDimensionSize != null) {
				if ((1 == m_bandDimensionSize) && m_bandDimensionSizeDefault) {
					sb.append(",\"bandDimensionSize\":1");
				} else {
					sb.append(",\"bandDimensionSize\":").append(m_bandDimensionSize);
				}
			}
			if (m_verticalDimensionSize != null) {
				if ((1 == m_verticalDimensionSize) && m_verticalDimensionSizeDefault) {
					sb.append(",\"verticalDimensionSize\":1");
				} else {
					sb.append(",\"verticalDimensionSize\":").append(m_verticalDimensionSize);
				}			
			}
			if (m_temporalDimensionSize != null) {
				if ((1 == m_temporalDimensionSize) && m_temporalDimensionSizeDefault) {
					sb.append(",\"temporalDimensionSize\":1");
				} else {
					sb.append(",\"temporalDimensionSize\":").append(m_temporalDimensionSize);
				}			
			}
			sb.append("}");
		}

		/**
		 * Writes one dimensionSize element per non-null size, in the order ROW, COLUMN, BAND,
		 * VERTICAL, TEMPORAL. Unlike the JSON writer, it throws nothing when the row or column
		 * size is missing. A defaulted size of 1 becomes an empty size element, so re-reading the
		 * output restores both the value and the flag.
		 */
		void getXMLString(String prefix, StringBuilder sb) throws GeoRasterException {
			if (m_rowDimensionSize != null) {
				// With prefix "    " and a row size of 512 read from text, the non-default branch
				// produces three lines: the opening tag with type ROW, an indented size element
				// holding 512, and the closing tag.
				if ((1 == m_rowDimensionSize) && m_rowDimensionSizeDefault) {
					sb.append(prefix).append("<dimensionSize type=\"ROW\">\n");
					sb.append(prefix).append("  ").append("<size></size>\n");
					sb.append(prefix).append("</dimensionSize>\n");
				} else {
					sb.append(prefix).append("<dimensionSize type=\"ROW\">\n");
					sb.append(prefix).append("  ").append("<size>").append(m_rowDimensionSize).append("</size>\n");
					sb.append(prefix).append("</dimensionSize>\n");
				}
			}
			if (m_columnDimensionSize != null) {
				if ((1 == m_columnDimensionSize) && m_columnDimensionSizeDefault) {
					sb.append(prefix).append("<dimensionSize type=\"COLUMN\">\n");
					sb.append(prefix).append("  ").append("<size></size>\n");
					sb.append(prefix).append("</dimensionSize>\n");
				} else {
					sb.append(prefix).append("<dimensionSize type=\"COLUMN\">\n");
					sb.append(prefix).append("  ").append("<size>").append(m_columnDimensionSize).append("</size>\n");
					sb.append(prefix).append("</dimensionSize>\n");
				}
			}
			if (m_bandDimensionSize != null) {
				if ((1 == m_bandDimensionSize) && m_bandDimensionSizeDefault) {
					sb.append(prefix).append("<dimensionSize type=\"BAND\">\n");
					sb.append(prefix).append("  ").append("<size></size>\n");
					sb.append(prefix).append("</dimensionSize>\n");
				} else {
					sb.append(prefix).append("<dimensionSize type=\"BAND\">\n");
					sb.append(prefix).append("  ").append("<size>").append(m_bandDimensionSize).append("</size>\n");
					sb.append(prefix).append("</dimensionSize>\n");
				}
			}
			if (m_verticalDimensionSize != null) {
				if ((1 == m_verticalDimensionSize) && m_verticalDimensionSizeDefault) {
					sb.append(prefix).append("<dimensionSize type=\"VERTICAL\">\n");
					sb.append(prefix).append("  ").append("<size></size>\n");
					sb.append(prefix).append("</dimensionSize>\n");
				} else {
					sb.append(prefix).append("<dimensionSize type=\"VERTICAL\">\n");
					sb.append(prefix).append("  ").append("<size>").append(m_verticalDimensionSize).append("</size>\n");
					sb.append(prefix).append("</dimensionSize>\n");
				}			
			}
			if (m_temporalDimensionSize != null) {
				if ((1 == m_temporalDimensionSize) && m_temporalDimensionSizeDefault) {
					sb.append(prefix).append("<dimensionSize type=\"TEMPORAL\">\n");
					sb.append(prefix).append("  ").append("<size></size>\n");
					sb.append(prefix).append("</dimensionSize>\n");
				} else {
					sb.append(prefix).append("<dimensionSize type=\"TEMPORAL\">\n");
					sb.append(prefix).append("  ").append("<size>").append(m_temporalDimensionSize).append("</size>\n");
					sb.append(prefix).append("</dimensionSize>\n");
				}			
			}
		}

		/**
		 * Called once for each dimensionSize element. The type attribute picks the field, and
		 * every child element, whatever its name, is read as that field's size. If a dimension
		 * appears twice, the last readable value wins.
		 */
		void populateMetadata(Node node) {

			//	<metadata>
			//		<rasterInfo>
			//			<dimensionSize type="ROW">
			//				<size>1</size>
			//			</dimensionSize>
			Element nodeElement = (Element) node;
			// getAttribute returns an empty string when the attribute is absent, so no branch
			// below matches and no size is stored.
			String type = nodeElement.getAttribute("type").toUpperCase();

			NodeList nodeList = nodeElement.getChildNodes();
			for (int i = 0; i < nodeList.getLength(); i++) {
				if (!(nodeList.item(i) instanceof Element)) {
					continue;
				}
				Element element = (Element) nodeList.item(i);

				element.getNodeName();
				String value = null;
				// Only the first child node is read. A missing child, as in an empty element,
				// gives null and triggers the default of 1. A first child that is itself an
				// element also yields a null node value.
				if (element.getFirstChild() != null) {
					value = element.getFirstChild().getNodeValue();
				}
				// new Long parses the text as decimal. Padding such as " 5 " or non-numeric text
				// throws NumberFormatException, which is caught so the field keeps its previous
				// value, null after initialize.
				try {
					if (type.equalsIgnoreCase(RasterInfo.CELL_DIMENSION_ROW)) {
						if (value == null) {
							m_rowDimensionSize = new Long(1);
							m_rowDimensionSizeDefault = true;
						} else {
							m_rowDimensionSize = new Long(value);
						}
					} else if (type.equalsIgnoreCase(RasterInfo.CELL_DIMENSION_COLUMN)) {
						if (value == null) {
							m_columnDimensionSize = new Long(1);
							m_columnDimensionSizeDefault = true;
						} else {
							m_columnDimensionSize = new Long(value);
						}
					} else if (type.equalsIgnoreCase(RasterInfo.CELL_DIMENSION_BAND)) {
						if (value == null) {
							m_bandDimensionSize = new Long(1);
							m_bandDimensionSizeDefault = true;
						} else {
							m_bandDimensionSize = new Long(value);
						}
					} else if (type.equalsIgnoreCase(RasterInfo.CELL_DIMENSION_VERTICAL)) {
						if (value == null) {
							m_verticalDimensionSize = new Long(1);
							m_verticalDimensionSizeDefault = true;
						} else {
							m_verticalDimensionSize = new Long(value);
						}
					} else if (type.equalsIgnoreCase(RasterInfo.CELL_DIMENSION_TEMPORAL)) {
						if (value == null) {
							m_temporalDimensionSize = new Long(1);
							m_temporalDimensionSizeDefault = true;
						} else {
							m_temporalDimensionSize = new Long(value);
						}					
					}
				} catch (Exception e) {
					// Parse errors are otherwise silent; only the global debug switch makes them
					// visible.
					if (JGeoRaster.m_debug) {
						e.printStackTrace();
					}
				}					

			}
		}
	}

	/**
	 * Blocking description of the raster.
	 */
	class BlockingDescriptionType {
		/**
		 * Block counts get a default of 1 when their element is empty. The three block sizes have
		 * no default flag and stay null when empty or unparsable.
		 */
		String m_type = null;
		boolean m_typeDefault = false;
		Long m_totalRowBlocks = null;
		boolean m_totalRowBlocksDefault = false;
		Long m_totalColumnBlocks = null;
		boolean m_totalColumnBlocksDefault = false;
		Long m_totalBandBlocks = null;
		boolean m_totalBandBlocksDefault = false;
		Long m_rowBlockSize = null;
		Long m_columnBlockSize = null;
		Long m_bandBlockSize = null;

		BlockingDescriptionType() {
		}

		/**
		 * Only the type is always required. Unless the type is NONE, ignoring case, the row and
		 * column block counts and the row and column block sizes must also be present. The band
		 * count and band size are never required.
		 */
		boolean validate() throws GeoRasterException {
			if (m_type == null) {
				throw new GeoRasterException("Invalid metadata::blocking::type");
			}
			// The null check on type above guarantees that equalsIgnoreCase has a receiver here.
			if ((m_totalRowBlocks == null) && !(m_type.equalsIgnoreCase("NONE"))) {
				throw new GeoRasterException("Invalid metadata::blocking::totalRowBlocks");
			}
			if ((m_totalColumnBlocks == null)&& !(m_type.equalsIgnoreCase("NONE"))) {
				throw new GeoRasterException("Invalid metadata::blocking::totalColumnBlocks");
			}
			if ((m_rowBlockSize == null)&& !(m_type.equalsIgnoreCase("NONE"))) {
				throw new GeoRasterException("Invalid metadata::blocking::rowBlockSize");
			}
			if ((m_columnBlockSize == null) && !(m_type.equalsIgnoreCase("NONE"))) {
				throw new GeoRasterException("Invalid metadata::blocking::columnBlockSize");
			}
			return true;
		}

		/**
		 * Builds the blocking JSON object. For a NONE type, missing block counts become 1 and
		 * missing block sizes become the raster's full row and column sizes. For any other type,
		 * those missing values throw. Example: type NONE with 1024 rows and 768 columns and no
		 * sizes read gives rowBlockSize 1024 and columnBlockSize 768.
		 */
		void getJSONString(StringBuilder sb, String tag) throws GeoRasterException {
			sb.append("\"").append(tag).append("\":{");
			// If the required value was not populated, try to use the default
			// or an empty/null value.
			if (m_type != null) {
				// A defaulted type was stored as NONE, so both branches write NONE in that case;
				// the distinction matters only in the XML writer.
				if ("NONE".equalsIgnoreCase(m_type) && m_typeDefault) {
					sb.append("\"blockingType\":\"NONE\"");
				} else {
					sb.append("\"blockingType\":\"").append(m_type).append("\"");
				}
			} else {
				throw new GeoRasterException("Invalid metadata::blocking::type");
			}
			if (m_totalRowBlocks == null) {
				if (m_type.equalsIgnoreCase(RasterInfo.BLOCKING_NONE)) {
					sb.append(",\"totalRowBlocks\":").append((long) 1);
				} else {
					throw new GeoRasterException("Invalid metadata::blocking::totalRowBlocks");
				}
			} else {
				if ((1 == m_totalRowBlocks) && m_totalRowBlocksDefault) {
					sb.append(",\"totalRowBlocks\":").append((long) 1);
				} else {
					sb.append(",\"totalRowBlocks\":").append(m_totalRowBlocks);
				}
			}
			if (m_totalColumnBlocks == null) {
				if (m_type.equalsIgnoreCase(RasterInfo.BLOCKING_NONE)) {
					sb.append(",\"totalColumnBlocks\":").append((long) 1);
				} else {
					throw new GeoRasterException("Invalid metadata::blocking::totalColumnBlocks");
				}
			} else {
				if ((1 == m_totalColumnBlocks) && m_totalColumnBlocksDefault) {
					sb.append(",\"totalColumnBlocks\":").append((long) 1);
				} else {
					sb.append(",\"totalColumnBlocks\":").append(m_totalColumnBlocks);
				}
			}
			if (m_totalBandBlocks != null) {
				if ((1 == m_totalBandBlocks) && m_totalBandBlocksDefault) {
					sb.append(",\"totalBandBlocks\":").append((long) 1);
				} else {
					sb.append(",\"totalBandBlocks\":").append(m_totalBandBlocks);
				}
			}
			if (m_rowBlockSize == null) {
				if (m_type.equalsIgnoreCase(RasterInfo.BLOCKING_NONE)) {
					// getDimensionSize belongs to the enclosing RasterInfo and is reachable
					// because this class is a non-static inner class. If that dimension size is
					// itself null, StringBuilder writes the text null.
					sb.append(",\"rowBlockSize\":").append(getDimensionSize(RasterInfo.ROW_DIMENSION));
				} else {
					throw new GeoRasterException("Invalid metadata::blocking::rowBlockSize");
				}
			} else {
				sb.append(",\"rowBlockSize\":").append(m_rowBlockSize);
			}
			if (m_columnBlockSize == null) {
				if (m_type.equalsIgnoreCase(RasterInfo.BLOCKING_NONE)) {
					sb.append(",\"columnBlockSize\":").append(getDimensionSize(RasterInfo.COLUMN_DIMENSION));
				} else {
					throw new GeoRasterException("Invalid metadata::blocking::columnBlockSize");
				}
			} else {
				sb.append(",\"columnBlockSize\":").append(m_columnBlockSize);
			}
			if (m_bandBlockSize != null) {
				sb.append(",\"bandBlockSize\":").append(m_bandBlockSize);
			}
			sb.append("}");
		}

		/**
		 * Mirrors the JSON writer, with the same fill-ins for a NONE type and the same exceptions
		 * otherwise, but writes XML lines indented two spaces beyond the prefix. A defaulted type
		 * and a defaulted band count are written as empty elements, while defaulted row and column
		 * counts are written as 1.
		 */
		void getXMLString(String prefix, StringBuilder sb) throws GeoRasterException {
			sb.append(prefix).append("<blocking>\n");
			// If the required value was not populated, try to use the default
			// or an empty/null value.
			if (m_type != null) {
				if ("NONE".equalsIgnoreCase(m_type) && m_typeDefault) {
					sb.append(prefix).append("  ").append("<type></type>\n");
				} else {
					sb.append(prefix).append("  ").append("<type>").append(m_type).append("</type>\n");
				}
			} else {
				throw new GeoRasterException("Invalid metadata::blocking::type");
			}
			if (m_totalRowBlocks == null) {
				if (m_type.equalsIgnoreCase(RasterInfo.BLOCKING_NONE)) {
					sb.append(prefix).append("  ").append("<totalRowBlocks>");
					sb.append((long) 1).append("</totalRowBlocks>\n");
				} else {
					throw new GeoRasterException("Invalid metadata::blocking::totalRowBlocks");
				}
			} else {
				if ((1 == m_totalRowBlocks) && m_totalRowBlocksDefault) {
					sb.append(prefix).append("  ").append("<totalRowBlocks>");
					sb.append((long) 1).append("</totalRowBlocks>\n");
				} else {
					sb.append(prefix).append("  ").append("<totalRowBlocks>");
					sb.append(m_totalRowBlocks).append("</totalRowBlocks>\n");
				}
			}
			if (m_totalColumnBlocks == null) {
				if (m_type.equalsIgnoreCase(RasterInfo.BLOCKING_NONE)) {
					sb.append(prefix).append("  ").append("<totalColumnBlocks>");
					sb.append((long) 1).append("</totalColumnBlocks>\n");
				} else {
					throw new GeoRasterException("Invalid metadata::blocking::totalColumnBlocks");
				}
			} else {
				if ((1 == m_totalColumnBlocks) && m_totalColumnBlocksDefault) {
					sb.append(prefix).append("  ").append("<totalColumnBlocks>");
					sb.append((long) 1).append("</totalColumnBlocks>\n");
				} else {
					sb.append(prefix).append("  ").append("<totalColumnBlocks>");
					sb.append(m_totalColumnBlocks).append("</totalColumnBlocks>\n");
				}
			}
			if (m_totalBandBlocks != null) {
				if ((1 == m_totalBandBlocks) && m_totalBandBlocksDefault) {
					sb.append(prefix).append("  ").append("<totalBandBlocks></totalBandBlocks>\n");
				} else {
					sb.append(prefix).append("  ").append("<totalBandBlocks>");
					sb.append(m_totalBandBlocks).append("</totalBandBlocks>\n");
				}
			}
			if (m_rowBlockSize == null) {
				if (m_type.equalsIgnoreCase(RasterInfo.BLOCKING_NONE)) {
					sb.append(prefix).append("  ").append("<rowBlockSize>");
					sb.append(getDimensionSize(RasterInfo.ROW_DIMENSION)).append("</rowBlockSize>\n");
				} else {
					throw new GeoRasterException("Invalid metadata::blocking::rowBlockSize");
				}
			} else {
				sb.append(prefix).append("  ").append("<rowBlockSize>");
				sb.append(m_rowBlockSize).append("</rowBlockSize>\n");
			}
			if (m_columnBlockSize == null) {
				if (m_type.equalsIgnoreCase(RasterInfo.BLOCKING_NONE)) {
					sb.append(prefix).append("  ").append("<columnBlockSize>");
					sb.append(getDimensionSize(RasterInfo.COLUMN_DIMENSION)).append("</columnBlockSize>\n");
				} else {
					throw new GeoRasterException("Invalid metadata::blocking::columnBlockSize");
				}
			} else {
				sb.append(prefix).append("  ").append("<columnBlockSize>");
				sb.append(m_columnBlockSize).append("</columnBlockSize>\n");
			}
			if (m_bandBlockSize != null) {
				sb.append(prefix).append("  ").append("<bandBlockSize>");
				sb.append(m_bandBlockSize).append("</bandBlockSize>\n");
			}
			sb.append(prefix).append("</blocking>\n");
		}

		/**
		 * Children are matched by element name, ignoring case, and unknown names are skipped. An
		 * empty type stores NONE as the default. Empty total counts store 1 as the default.
		 */
		void populateMetadata(Node node) {

			NodeList nodeList = ((Element) node).getChildNodes();
			for (int i = 0; i < nodeList.getLength(); i++) {
				if (!(nodeList.item(i) instanceof Element)) {
					continue;
				}
				Element element = (Element) nodeList.item(i);

				String name = element.getNodeName();
				String value = null;
				if (element.getFirstChild() != null) {
					value = element.getFirstChild().getNodeValue();
				}
				try {
					if (name.equalsIgnoreCase("type")) {
						if (value == null) {
							m_type = "NONE";
							m_typeDefault = true;
						} else {
							m_type = value;
						}
					} else if 
					(name.equalsIgnoreCase("totalRowBlocks")) {
						if (value == null) {
							m_totalRowBlocks = new Long(1);
							m_totalRowBlocksDefault = true;
						} else {
							m_totalRowBlocks = new Long(value);
						}
					} else if (name.equalsIgnoreCase("totalColumnBlocks")) {
						if (value == null) {
							m_totalColumnBlocks = new Long(1);
							m_totalColumnBlocksDefault = true;
						} else {
							m_totalColumnBlocks = new Long(value);
						}
					} else if (name.equalsIgnoreCase("totalBandBlocks")) {
						if (value == null) {
							m_totalBandBlocks = new Long(1);
							m_totalBandBlocksDefault = true;
						} else {
							m_totalBandBlocks = new Long(value);
						}
					} else if (name.equalsIgnoreCase("rowBlockSize")) {
						// An empty element passes null to new Long, which throws
						// NumberFormatException; the catch below leaves the size null.
						m_rowBlockSize = new Long(value);
					} else if (name.equalsIgnoreCase("columnBlockSize")) {
						m_columnBlockSize = new Long(value);
					} else if (name.equalsIgnoreCase("bandBlockSize")) {
						m_bandBlockSize = new Long(value);
					}
				} catch (Exception e) {
					if (JGeoRaster.m_debug) {
						e.printStackTrace();
					}
				}					

			}
		}
	}

	/**
	 * Pyramid description of the raster.
	 */
	class PyramidDescriptionType {

		/**
		 * An empty type defaults to NONE, an empty resampling defaults to NN and an empty maxLevel
		 * defaults to 0, each with its flag set.
		 */
		String m_type = null;
		boolean m_typeDefault = false;
		String m_resampling = null;
		boolean m_resamplingDefault = false;
		Long m_maxLevel = null;
		boolean m_maxLevelDefault = false;

		PyramidDescriptionType() {
		}

		/**
		 * Only the pyramid type is required. Resampling and maxLevel may be absent and are then
		 * simply omitted by both writers.
		 */
		boolean validate() throws GeoRasterException {
			if (m_type == null) {
				throw new GeoRasterException("Invalid metadata::blocking::type");
			}

			return true;
		}

		/**
		 * Type is mandatory and written first, so the optional resampling and maxLevel members can
		 * each start with a comma. Example: type DECREASE, resampling BILINEAR and level 3 give
		 * "pyramid":{"pyramidType":"DECREASE","resampling":"BILINEAR","maxLevel":3}.
		 */
		protected void getJSONString(StringBuilder sb, String tag) throws GeoRasterException {
			sb.append("\"").append(tag).append("\":{");
			// If the required value was not populated, try to use the default
			// or an empty/null value.
			if (m_type != null) {
				if ("NONE".equalsIgnoreCase(m_type) && m_typeDefault) {
					sb.append("\"pyramidType\":\"NONE\"");
				} else {
					sb.append("\"pyramidType\":\"").append(m_type).append("\"");
				}
			} else {
				throw new GeoRasterException("Invalid metadata::pyramid::type");
			}
			if (m_resampling != null) {
				if ("NN".equalsIgnoreCase(m_resampling) && m_resamplingDefault) {
					sb.append(",\"resampling\":\"NN\"");
				} else {
					sb.append(",\"resampling\":\"").append(m_resampling).append("\"");
				}
			}
			if (m_maxLevel != null) {
				if ((0 == m_maxLevel) && m_maxLevelDefault) {
					sb.append(",\"maxLevel\":0");
				} else {
					sb.append(",\"maxLevel\":").append(m_maxLevel);
				}
			}
			sb.append("}");
		}

		/**
		 * A defaulted type, resampling or maxLevel is written as an empty element, so re-reading
		 * the output restores the same defaults and flags.
		 */
		void getXMLString(String prefix, StringBuilder sb) throws GeoRasterException {
			sb.append(prefix).append("<pyramid>\n");
			// If the required value was not populated, try to use the default
			// or an empty/null value.
			if (m_type != null) {
				if ("NONE".equalsIgnoreCase(m_type) && m_typeDefault) {
					sb.append(prefix).append("  ").append("<type></type>\n");
				} else {
					sb.append(prefix).append("  ").append("<type>").append(m_type).append("</type>\n");
				}
			} else {
				throw new GeoRasterException("Invalid metadata::pyramid::type");
			}
			if (m_resampling != null) {
				if ("NN".equalsIgnoreCase(m_resampling) && m_resamplingDefault) {
					sb.append(prefix).append("  ").append("<resampling></resampling>\n");
				} else {
					sb.append(prefix).append("  ").append("<resampling>").append(m_resampling).append("</resampling>\n");
				}
			}
			if (m_maxLevel != null) {
				if ((0 == m_maxLevel) && m_maxLevelDefault) {
					sb.append(prefix).append("  ").append("<maxLevel></maxLevel>\n");
				} else {
					sb.append(prefix).append("  ").append("<maxLevel>").append(m_maxLevel).append("</maxLevel>\n");
				}
			}
			sb.append(prefix).append("</pyramid>\n");
		}

		/**
		 * Same child-by-name reading as the blocking holder. Unparsable maxLevel text is swallowed
		 * and leaves the field as it was.
		 */
		void populateMetadata(Node node) {

			NodeList nodeList = ((Element) node).getChildNodes();
			for (int i = 0; i < nodeList.getLength(); i++) {
				if (!(nodeList.item(i) instanceof Element)) {
					continue;
				}
				Element element = (Element) nodeList.item(i);

				String name = element.getNodeName();
				String value = null;
				if (element.getFirstChild() != null) {
					value = element.getFirstChild().getNodeValue();
				}
				try {
					if (name.equalsIgnoreCase("type")) {
						if (value == null) {
							m_type = "NONE";
							m_typeDefault = true;
						} else {
							m_type = value;
						}
					} else if (name.equalsIgnoreCase("resampling")) {
						if (value == null) {
							m_resampling = "NN";
							m_resamplingDefault = true;
						} else {
							m_resampling = value;
						}
					} else if (name.equalsIgnoreCase("maxLevel")) {
						if (value == null) {
							m_maxLevel = new Long(0);
							m_maxLevelDefault = true;
						} else {
							m_maxLevel = new Long(value);
						}
					}
				} catch (Exception e) {
					if (JGeoRaster.m_debug) {
						e.printStackTrace();
					}
				}					

			}
		}
	}

	/**
	 * Compression description of the raster.
	 */
	class CompressionDescriptionType {

		/**
		 * Quality has no default flag; an empty quality element leaves it null, and it is then
		 * omitted from output.
		 */
		String m_type = null;
		boolean m_typeDefault = false;
		Integer m_quality = null;

		CompressionDescriptionType() {
		}

		boolean validate() throws GeoRasterException {
			if (m_type == null) {
				throw new GeoRasterException("Invalid metadata::compression::type");
			}
			return true;
		}

		/**
		 * Type is required; quality is appended only when set, for example
		 * "compression":{"compressionType":"JPEG-F","quality":75}.
		 */
		protected void getJSONString(StringBuilder sb, String tag) throws GeoRasterException {
			sb.append("\"").append(tag).append("\":{");
			// If the required value was not populated, try to use the default
			// or an empty/null value.
			if (m_type != null) {
				if ("NONE".equalsIgnoreCase(m_type) && m_typeDefault) {
					sb.append("\"compressionType\":\"NONE\"");
				} else {
					sb.append("\"compressionType\":\"").append(m_type).append("\"");
				}
			} else {
				throw new GeoRasterException("Invalid metadata::compression::type");
			}
			if (m_quality != null) {
				sb.append(",\"quality\":").append(m_quality);
			}
			sb.append("}");
		}

		void getXMLString(String prefix, StringBuilder sb) throws GeoRasterException {
			sb.append(prefix).append("<compression>\n");
			// If the required value was not populated, try to use the default
			// or an empty/null value.
			if (m_type != null) {
				if ("NONE".equalsIgnoreCase(m_type) && m_typeDefault) {
					sb.append(prefix).append("  ").append("<type></type>\n");
				} else {
					sb.append(prefix).append("  ").append("<type>").append(m_type).append("</type>\n");
				}
			} else {
				throw new GeoRasterException("Invalid metadata::compression::type");
			}
			if (m_quality != null) {
				sb.append(prefix).append("  ").append("<quality>").append(m_quality).append("</quality>\n");
			}
			sb.append(prefix).append("</compression>\n");
		}

		/**
		 * Declares GeoRasterException but catches every exception per child, so parse failures
		 * never propagate out of it.
		 */
		void populateMetadata(Node node) throws GeoRasterException {

			NodeList nodeList = ((Element) node).getChildNodes();
			for (int i = 0; i < nodeList.getLength(); i++) {
				if (!(nodeList.item(i) instanceof Element)) {
					continue;
				}
				Element element = (Element) nodeList.item(i);

				String name = element.getNodeName();
				String value = null;
				if (element.getFirstChild() != null) {
					value = element.getFirstChild().getNodeValue();
				}
				try {
					if (name.equalsIgnoreCase("type")) {
						if (value == null) {
							m_type = "NONE";
							m_typeDefault = true;
						} else {
							m_type = value;
						}
					} else if (name.equalsIgnoreCase("quality")) {
						// An empty quality element gives new Integer a null argument, which throws
						// NumberFormatException; the catch below keeps quality null.
						m_quality = new Integer(value);
					}
				} catch (Exception e) {
					if (JGeoRaster.m_debug) {
						e.printStackTrace();
					}
				}					

			}
		}
	}

	/**
	 * initialize must run here because every accessor dereferences the nested holders without a
	 * null check.
	 */
	protected RasterInfo(JGeoRasterMeta geoRasterMeta) {
		m_geoRasterMeta = geoRasterMeta;
		initialize();
	}

	/**
	 * Leaves the holder fields null, so any accessor reaching into them would throw
	 * NullPointerException until initialize is called.
	 */
	private RasterInfo() {
		super();
	}

	/**
	 * Returns a string that identifies the type of sample (such as a point or a pixel) that a cell represents.
	 * @return A string that identifies the type of sample that a cell represents
	 */
	public String getCellRepresentation() {
		return m_cellRepresentation;
	}

	/**
	 * Sets the cell representation type. 
	 */
	protected void setCellRepresentation(String _cellRepresentation) {
		// Setters leave the Default flags untouched. The writers also compare the value, so
		// setting a value other than the substitute effectively clears the defaulted output.
		m_cellRepresentation = _cellRepresentation;
	}

	/**
	 * Gets the cell depth. Valid values are those defined in the <code>CELL_DEPTH_</code> constants.
	 * @return A string that describes the pixel depth
	 */
	public String getCellDepth() {
		return m_cellDepth;
	}

	/**
	 * Sets the cell depth. 
	 */
	protected void setCellDepth(String _cellDepth) {
		m_cellDepth = _cellDepth;
	}

	/**
	 * Gets the cell depth as bits. 
	 * @return The cell depth bits, or -1 if the cell depth is unknown
	 */
	public int getCellDepthBits() {
		// A null cell depth, as after initialize when no cellDepth element was read, throws
		// NullPointerException here. An unrecognized depth returns -1, whereas getCellBits returns
		// 0. Example: "16BIT_S" returns 16, while "16bit_s" returns -1.
		if (m_cellDepth.equals(CELL_DEPTH_1BIT))        return 1;
        if (m_cellDepth.equals(CELL_DEPTH_2BIT))        return 2;
        if (m_cellDepth.equals(CELL_DEPTH_4BIT))        return 4;
        if (m_cellDepth.equals(CELL_DEPTH_8BIT_U))      return 8;
        if (m_cellDepth.equals(CELL_DEPTH_8BIT_S))      return 8;
        if (m_cellDepth.equals(CELL_DEPTH_16BIT_U))     return 16;
        if (m_cellDepth.equals(CELL_DEPTH_16BIT_S))     return 16;
        if (m_cellDepth.equals(CELL_DEPTH_32BIT_U))     return 32;
        if (m_cellDepth.equals(CELL_DEPTH_32BIT_S))     return 32;
        if (m_cellDepth.equals(CELL_DEPTH_32BIT_REAL))  return 32;
        if (m_cellDepth.equals(CELL_DEPTH_64BIT_REAL))  return 64;
        if (m_cellDepth.equals(CELL_DEPTH_64BIT_COMPLEX))  return 64;
        if (m_cellDepth.equals(CELL_DEPTH_128BIT_COMPLEX)) return 128;
		return -1;
	}
	
	/**
	 * Gets no data value. 
	 * @return The no data value
	 */
	protected Double getNODATA() {
		return m_NODATA;
	}

	/**
	 * Sets the no data value. 
	 */
	protected void setNODATA(Double _NODATA) {
		m_NODATA = _NODATA;
	}

	/**
	 * Gets the total dimensions. The default is 2; a raster layer can have up to 5 dimensions.
	 * @return The total dimensions
	 */
	public Integer getTotalDimensions() {
		return m_totalDimensions;
	}

	/**
	 * Sets the total dimensions. 
	 */
	protected void setTotalDimensions(Integer _totalDimensions) {
		// The comparison unboxes the argument, so passing null throws NullPointerException after
		// the field has already been assigned. A value of 2 clears the band size and its flag.
		// After that, the band size is dropped from both writers and
		// getDimensionSize(BAND_DIMENSION) returns null. Other values leave the band size as it
		// was.
		m_totalDimensions = _totalDimensions;
		if (m_totalDimensions == 2){
			// A two-dimensional raster has no band dimension.
			m_dimensionSize.m_bandDimensionSize = null;
			m_dimensionSize.m_bandDimensionSizeDefault = false;		    		
		}
	}

	/**
	 * Gets the dimension size. The valid dimensions are the <code>*_DIMENSION</code> constants.
	 * @param _dimension The dimension type (e.g. <code>ROW_DIMENSION</code>)
	 * @return The dimension size, or <code>null</code> for an unknown dimension
	 */
	public Long getDimensionSize(int _dimension) {
		// Returns null both for an unknown index and for a dimension that was never populated, so
		// callers cannot tell those cases apart.
		switch (_dimension) {
		case ROW_DIMENSION:
			return m_dimensionSize.m_rowDimensionSize;
		case COLUMN_DIMENSION:
			return m_dimensionSize.m_columnDimensionSize;
		case BAND_DIMENSION:
			return m_dimensionSize.m_bandDimensionSize;
		case VERTICAL_DIMENSION:
			return m_dimensionSize.m_verticalDimensionSize;
		case TEMPORAL_DIMENSION:
			return m_dimensionSize.m_temporalDimensionSize;
		}
		return null;		
	}

	/**
	 * Sets the dimension. 
	 */
	public void setDimensionSize(int _dimension, Long _newDimensionSize) {
		// The matching Default flag is not reset. If the row size was defaulted and 1L is set, XML
		// still writes an empty size element; if 512L is set, 512 is written.
		switch (_dimension) {
		case ROW_DIMENSION:
			m_dimensionSize.m_rowDimensionSize = _newDimensionSize;
			break;
		case COLUMN_DIMENSION:
			m_dimensionSize.m_columnDimensionSize = _newDimensionSize;
			break;
		case BAND_DIMENSION:
			m_dimensionSize.m_bandDimensionSize = _newDimensionSize;
			break;
		case VERTICAL_DIMENSION:
			m_dimensionSize.m_verticalDimensionSize = _newDimensionSize;
			break;
		case TEMPORAL_DIMENSION:
			m_dimensionSize.m_temporalDimensionSize = _newDimensionSize;
			break;
		}
	}

	/**
	 * Gets the (upper, left) coordinate for a given dimension.
	 * @param _dimension The dimension
	 * @return The coordinate, or <code>null</code> for an unknown dimension
	 */
	public Long getULTCoordinate(int _dimension) {
		// Reads the coordinate holder's field for the given dimension; an unknown index returns
		// null.
		switch (_dimension) {
        case ROW_DIMENSION:
                return m_ULTCoordinate.m_row;
        case COLUMN_DIMENSION:
                return m_ULTCoordinate.m_column;
        case BAND_DIMENSION:
                return m_ULTCoordinate.m_band;
        case VERTICAL_DIMENSION:
                return m_ULTCoordinate.m_vertical;
        case TEMPORAL_DIMENSION:
                return m_ULTCoordinate.m_temporal;
		}
		return null;		
	}

	/**
	 * Sets the coordinate. 
	 */
	public void setULTCoordinate(int _dimension, Long coordinate) {
		// Writes straight into the coordinate holder; an unknown index is ignored.
		switch (_dimension) {
        case ROW_DIMENSION:
                m_ULTCoordinate.m_row = coordinate;
                break;
        case COLUMN_DIMENSION:
                m_ULTCoordinate.m_column = coordinate;
                break;
        case BAND_DIMENSION:
                m_ULTCoordinate.m_band = coordinate;
                break;
        case VERTICAL_DIMENSION:
                m_ULTCoordinate.m_vertical = coordinate;
                break;
        case TEMPORAL_DIMENSION:
                m_ULTCoordinate.m_temporal = coordinate;
                break;
        }
	}
	
	/**
	 * Gets the blocking type. Valid values are those defined in the <code>BLOCKING_</code> constants.
	 * @return The blocking type
	 */
	public String getBlockingType() {	
		// Null until a blocking element with a type child has been read or a type has been set.
		return m_blocking.m_type;
	}

	/**
	 * Sets the blocking type. 
	 */
	protected void setBlockingType(String _blockingType) {
		m_blocking.m_type = _blockingType;
	}

	/**
	 * Gets the total number of blocks for a given dimension type. The dimension can be <code>ROW_DIMENSION</code>,
	 * <code>COLUMN_DIMENSION</code> or  <code>BAND_DIMENSION</code>. 
	 * @return The total number of blocks
	 */
	public Long getTotalBlockNumber(int _dimension) {
		// Only row, column and band have block counts; the vertical, temporal and unknown indices
		// return null.
		switch (_dimension) {
		case ROW_DIMENSION:
			return m_blocking.m_totalRowBlocks;
		case COLUMN_DIMENSION:
			return m_blocking.m_totalColumnBlocks;
		case BAND_DIMENSION:
			return m_blocking.m_totalBandBlocks;
		}
		return null;		
	}

	/**
	 * Sets the total number of blocks for a given dimension. 
	 */
	protected void setTotalBlockNumber(int _dimension, Long _newBlockNumbers) {
		switch (_dimension) {
		case ROW_DIMENSION:
			m_blocking.m_totalRowBlocks = _newBlockNumbers;
			break;
		case COLUMN_DIMENSION:
			m_blocking.m_totalColumnBlocks = _newBlockNumbers;
			break;
		case BAND_DIMENSION:
			m_blocking.m_totalBandBlocks = _newBlockNumbers;
			break;
		}
	}

	/**
	 * Gets the size of the block for a given dimension. 
	 * @return The block size
	 */
	public Long getBlockSize(int _dimension) {
		// This getter returns the stored value only. For a NONE blocking type with no size
		// element, it returns null, whereas both writers substitute the full dimension size.
		switch (_dimension) {
		case ROW_DIMENSION:
			return m_blocking.m_rowBlockSize;
		case COLUMN_DIMENSION:
			return m_blocking.m_columnBlockSize;
		case BAND_DIMENSION:
			return m_blocking.m_bandBlockSize;
		}
		return null;		
	}

	/**
	 * Sets the block size for a given dimension. 
	 */
	protected void setBlocksSize(int _dimension, Long _newBlockSize) {
		// Row, column and band are the only dimensions with block sizes; other indices are
		// ignored.
		switch (_dimension) {
		case ROW_DIMENSION:
			m_blocking.m_rowBlockSize = _newBlockSize;
			break;
		case COLUMN_DIMENSION:
			m_blocking.m_columnBlockSize = _newBlockSize;
			break;
		case BAND_DIMENSION:
			m_blocking.m_bandBlockSize = _newBlockSize;
			break;
		}
	}

	/**
	 * Gets the cell data interleaving. Valid values are those defined in the 
	 * <code>CELL_INTERLEVING_</code> constants.
	 * @return The cell interleaving
	 */
	public String getInterleaving() {
		return m_interleaving;
	}

	/**
	 * Sets the cell interleaving. 
	 */
	protected void setInterleaving(String _interleaving) {
		m_interleaving = _interleaving;
	}

	/**
	 * Gets the pyramid type. Valid values are those defined in the <code>PYRAMID_</code> constants.
	 * @return The pyramid type
	 */
	public String getPyramidType() {
		return m_pyramid.m_type;
	}

	/**
	 * Sets the pyramid type 
	 */
	public void setPyramidType(String _pyramidType) {
		m_pyramid.m_type = _pyramidType;
	}

	/**
	 * Gets the resampling method for generating the pyramid. Valid values are those defined in the 
	 * <code>RESAMPLING_</code> constants.
	 * @return The resampling method
	 */
	public String getPyramidResampling() {
		return m_pyramid.m_resampling;
	}

	/**
	 * Sets the resampling method for generating the pyramid 
	 */
	protected void setPyramidResampling(String _pyramidResampling) {
		m_pyramid.m_resampling = _pyramidResampling;
	}

	/**
	 * Gets the pyramid levels of the raster layer.
	 * @return The pyramid levels, 0 if there is no pyramid
	 */
	public Long getPyramidMaxLevel() {
		// Compared with case-sensitive equals, so a stored "none" returns the stored level rather
		// than 0. A null type also returns the stored level.
		if (PYRAMID_NONE.equals(getPyramidType())) {
			return new Long(0);
		} else {
			return m_pyramid.m_maxLevel;
		}
	}

	/**
	 * Sets the pyramid levels. 
	 */
	public void setPyramidMaxLevel(Long _maxPyramid) {
		// The pyramid type is unchanged, so while it is exactly NONE the getter keeps reporting 0
		// whatever level is stored here.
		m_pyramid.m_maxLevel = _maxPyramid;
	}

	/**
	 * Gets the compression type. Valid values are those defined in the <code>COMPRESSION_</code> constants.
	 * @return The compression type
	 */
	public String getCompressionType() {
		return m_compression.m_type;
	}

	/**
	 * Sets the compression type. 
	 */
	public void setCompressionType(String _compressionType) {
		m_compression.m_type = _compressionType;
	}

	/**
	 * Gets the compression quality. 
	 * @return The compression quality
	 */
	public Integer getCompressionQuality() {
		return m_compression.m_quality;
	}

	/**
	 * Sets the compression quality. 
	 */
	public void setCompressionQuality(Integer _compressionQuality) {
		m_compression.m_quality = _compressionQuality;
	}

	/**
	 * (Re)initialize this object to the default values.
	 */
	protected void initialize() {
		// After this, cellRepresentation is non-null but cellDepth, totalDimensions and
		// interleaving are null, so validate fails at cellDepth unless population or setters fill
		// them. New holder instances discard all previously parsed nested state.
		m_cellRepresentation = CELL_REPRESENTION_UNDEFINED;
		m_cellRepresentationDefault = false;
		m_cellDepth = null;
		m_cellDepthDefault = false;
		m_NODATA = null;
		m_totalDimensions = null;
		m_totalDimensionsDefault = false;
		m_dimensionSize = new DimensionSizeType();
		m_ULTCoordinate = new CellCoordinateType("ULTCoordinate");
		m_blocking = new BlockingDescriptionType();
		m_interleaving = null;
		m_interleavingDefault = false;
		m_pyramid = new PyramidDescriptionType();
		m_compression = new CompressionDescriptionType();
	}

	/**
	 * Check if the content of the metadata is valid
	 * @return An error message listing invalid metadata items
	 */
	protected String validateContent() {
		// Collects one line per failing check and returns an empty string when all checks pass.
		// cellDepth and totalDimensions are dereferenced and unboxed without null checks, so this
		// is meant to run after validate succeeds. Example: cellDepth "12BIT" with totalDimensions
		// 6 returns both the cellDepth line and the totalDimensions line.
		String result = "";
		if (!m_cellRepresentation.equals(CELL_REPRESENTION_POINT)
				&& !m_cellRepresentation.equals(CELL_REPRESENTION_SEGMENT)
				&& !m_cellRepresentation.equals(CELL_REPRESENTION_TRIANGLE)
				&& !m_cellRepresentation.equals(CELL_REPRESENTION_SQUARE)
				&& !m_cellRepresentation.equals(CELL_REPRESENTION_RECTANGLE)
				&& !m_cellRepresentation.equals(CELL_REPRESENTION_CUBE)
				&& !m_cellRepresentation.equals(CELL_REPRESENTION_TETRAHEDRON)
				&& !m_cellRepresentation.equals(CELL_REPRESENTION_HEXAHEDRON) 
				&& !m_cellRepresentation.equals(CELL_REPRESENTION_UNDEFINED)) {
			result += "The rasterInfo/cellRepresentation is not valid.\n";
		}
		if (!m_cellDepth.equals(CELL_DEPTH_1BIT) &&
			!m_cellDepth.equals(CELL_DEPTH_2BIT) &&
			!m_cellDepth.equals(CELL_DEPTH_4BIT) &&
            !m_cellDepth.equals(CELL_DEPTH_8BIT_U) &&
            !m_cellDepth.equals(CELL_DEPTH_8BIT_S) &&
            !m_cellDepth.equals(CELL_DEPTH_16BIT_U) &&
            !m_cellDepth.equals(CELL_DEPTH_16BIT_S) &&
            !m_cellDepth.equals(CELL_DEPTH_32BIT_U) &&
            !m_cellDepth.equals(CELL_DEPTH_32BIT_S) &&
            !m_cellDepth.equals(CELL_DEPTH_32BIT_REAL) &&
            !m_cellDepth.equals(CELL_DEPTH_64BIT_REAL) &&
            !m_cellDepth.equals(CELL_DEPTH_64BIT_COMPLEX) &&
            !m_cellDepth.equals(CELL_DEPTH_128BIT_COMPLEX)) {
			result += "The rasterInfo/cellDepth is not valid.\n";
		} 
        // The accepted range is 1 to 5 inclusive; unboxing throws NullPointerException if the
        // field is null.
        if (m_totalDimensions < 1 || m_totalDimensions > 5) {
			result += "The rasterInfo/totalDimensions is not valid.\n";
        }
		return result;
	}

	/**
	 * Validate the object
	 * @return <code>true</code> if the object is valid
	 */
	boolean validate() throws GeoRasterException {
		// Checks run in a fixed order and the first failure throws, so the message names only the
		// earliest missing item. The nested validators also throw rather than return false.
		// Dimension sizes are not examined here; a missing row or column size surfaces only when
		// getJSONString runs.
		if (m_cellRepresentation == null) {
			throw new GeoRasterException("Invalid metadata::rasterInfo::cellRepresentation");
		}
		if (m_cellDepth == null) {
			throw new GeoRasterException("Invalid metadata::rasterInfo::cellDepth");
		}
		if (m_totalDimensions == null) {
			throw new GeoRasterException("Invalid metadata::rasterInfo::totalDimensions");
		}
		if (m_ULTCoordinate != null) {
			m_ULTCoordinate.validate();
		} else {
			throw new GeoRasterException("Invalid metadata::rasterInfo::ULTCoordinate");
		}
		if (m_blocking != null) {
			m_blocking.validate();
		} else {
			throw new GeoRasterException("Invalid metadata::rasterInfo::blocking");
		}
		if (m_interleaving == null) {  
			throw new GeoRasterException("Invalid metadata::rasterInfo::interleaving");
		}
		if (m_pyramid != null) {  
			m_pyramid.validate();
		} else {
			throw new GeoRasterException("Invalid metadata::rasterInfo::pyramid");
		}
		if (m_compression != null) {  
			m_compression.validate();
		} else {
			throw new GeoRasterException("Invalid metadata::rasterInfo::compression");
		}
		return true;
	}

	/**
	 * Appends the metadata as a JSON string.
	 * @param sb Container for the resulting string data
	 */
	protected void getJSONString(StringBuilder sb) throws GeoRasterException {
		// Produces a member "rasterInfo":{...} without surrounding braces, so the caller must
		// embed it in an enclosing object. Members are written in a fixed order:
		// cellRepresentation, cellDepth, NODATA, totalDimensions, then the nested objects, with
		// interleaving between blocking and pyramid. Every member after the first begins with a
		// comma.
		sb.append("\"rasterInfo\":{");

		// If the required value was not populated, try to use the default
		// or an empty/null value.
		if (m_cellRepresentation != null) {
			if (CELL_REPRESENTION_UNDEFINED.equalsIgnoreCase(m_cellRepresentation) && m_cellRepresentationDefault) {
				sb.append("\"cellRepresentation\":\"UNDEFINED\"");
			} else {
				sb.append("\"cellRepresentation\":\"").append(m_cellRepresentation).append("\"");
			}
		} else {
			throw new GeoRasterException("Invalid metadata::rasterInfo::cellRepresentation");
		}
		if (m_cellDepth != null) {
			// A defaulted cell depth is always 8BIT_U, so JSON writes that literal, while XML
			// writes an empty element.
			if (CELL_DEPTH_8BIT_U.equalsIgnoreCase(m_cellDepth) && m_cellDepthDefault) {
				sb.append(",\"cellDepth\":\"8BIT_U\"");
			} else {
				sb.append(",\"cellDepth\":\"").append(m_cellDepth).append("\"");
			}
		} else {
			throw new GeoRasterException("Invalid metadata::rasterInfo::cellDepth");
		}
		if (m_NODATA != null) {
			// Written through Double's string form. For example, <NODATA>0</NODATA> is read as 0.0
			// and written back as 0.0 in both JSON and XML.
			sb.append(",\"NODATA\":").append(m_NODATA);
		} 
		if (m_totalDimensions != null) {
			if ((2 == m_totalDimensions) && m_totalDimensionsDefault) {
				sb.append(",\"totalDimensions\":").append(2);
			} else {
				sb.append(",\"totalDimensions\":").append(m_totalDimensions);
			}
		} else {
			throw new GeoRasterException("Invalid metadata::rasterInfo::totalDimensions");
		}
		if (m_dimensionSize != null) {
			// The comma is appended before the nested writer runs, because each nested writer
			// starts directly with its quoted tag.
			sb.append(",");
			m_dimensionSize.getJSONString(sb, "dimensionSize");
		} else {
			throw new GeoRasterException("Invalid metadata::rasterInfo::dimensionSize");
		}
		if (m_ULTCoordinate != null) {
			sb.append(",");
			m_ULTCoordinate.getJSONString(sb, "ULTCoordinate");
		} else {
			throw new GeoRasterException("Invalid metadata::rasterInfo::ULTCoordinate");
		}
		if (m_blocking != null) {
			sb.append(",");
			m_blocking.getJSONString(sb, "blocking");
		} else {
			throw new GeoRasterException("Invalid metadata::rasterInfo::blocking");
		}
		if (m_interleaving != null) {
			if (CELL_INTERLEVING_BSQ.equalsIgnoreCase(m_interleaving) && m_interleavingDefault) {
				sb.append(",\"interleaving\":\"").append(CELL_INTERLEVING_BSQ).append("\"");
			} else {
				sb.append(",\"interleaving\":\"").append(m_interleaving).append("\"");
			}
		} else {
			throw new GeoRasterException("Invalid metadata::rasterInfo::interleaving");
		}
		if (m_pyramid != null) {
			sb.append(",");
			m_pyramid.getJSONString(sb, "pyramid");
		} else {
			throw new GeoRasterException("Invalid metadata::rasterInfo::pyramid");
		}
		if (m_compression != null) {
			sb.append(",");
			m_compression.getJSONString(sb, "compression");
		} else {
			throw new GeoRasterException("Invalid metadata::rasterInfo::compression");
		}
		sb.append("}");
	}

	/**
	 * Gets the rasterInfo metadata as an XML string.
	 * @param prefix prefix of each line. Used for pretty print.
	 * @param sb Container for the resulting string data
	 */
	void getXMLString(String prefix, StringBuilder sb) throws GeoRasterException{

		// Each line starts with the prefix, and children are indented two more spaces, including
		// the nested holders through prefix + "  ". As in the JSON writer, a missing required item
		// throws after earlier lines have already been appended.
		sb.append(prefix).append("<rasterInfo>\n");
		// If the required value was not populated, try to use the default
		// or an empty/null value.
		if (m_cellRepresentation != null) {
			if (CELL_REPRESENTION_UNDEFINED.equalsIgnoreCase(m_cellRepresentation) && m_cellRepresentationDefault) {
				sb.append(prefix).append("  ").append("<cellRepresentation></cellRepresentation>\n");
			} else {
				sb.append(prefix).append("  ").append("<cellRepresentation>").append(m_cellRepresentation).append("</cellRepresentation>\n");
			}
		} else {
			throw new GeoRasterException("Invalid metadata::rasterInfo::cellRepresentation");
		}
		if (m_cellDepth != null) {
			if (CELL_DEPTH_8BIT_U.equalsIgnoreCase(m_cellDepth) && m_cellDepthDefault) {
				sb.append(prefix).append("  ").append("<cellDepth></cellDepth>\n");
			} else {
				sb.append(prefix).append("  ").append("<cellDepth>").append(m_cellDepth).append("</cellDepth>\n");
			}
		} else {
			throw new GeoRasterException("Invalid metadata::rasterInfo::cellDepth");
		}
		if (m_NODATA != null) {
			sb.append(prefix).append("  ").append("<NODATA>").append(m_NODATA).append("</NODATA>\n");
		} 
		if (m_totalDimensions != null) {
			if ((2 == m_totalDimensions) && m_totalDimensionsDefault) {
				// A defaulted dimension count, stored as 2, is written back empty so that a later
				// read restores the same default and flag.
				sb.append(prefix).append("  ").append("<totalDimensions></totalDimensions>\n");
			} else {
				sb.append(prefix).append("  ").append("<totalDimensions>").append(m_totalDimensions).append("</totalDimensions>\n");
			}
		} else {
			throw new GeoRasterException("Invalid metadata::rasterInfo::totalDimensions");
		}
		if (m_dimensionSize != null) {
			m_dimensionSize.getXMLString(prefix + "  ", sb);
		} else {
			throw new GeoRasterException("Invalid metadata::rasterInfo::dimensionSize");
		}
		if (m_ULTCoordinate != null) {
			m_ULTCoordinate.getXMLString(prefix + "  ", sb);
		} else {
			throw new GeoRasterException("Invalid metadata::rasterInfo::ULTCoordinate");
		}
		if (m_blocking != null) {
			m_blocking.getXMLString(prefix + "  ", sb);
		} else {
			throw new GeoRasterException("Invalid metadata::rasterInfo::blocking");
		}
		if (m_interleaving != null) {
			if (CELL_INTERLEVING_BSQ.equalsIgnoreCase(m_interleaving) && m_interleavingDefault) {
				sb.append(prefix).append("  ").append("<interleaving></interleaving>\n");
			} else {
				sb.append(prefix).append("  ").append("<interleaving>").append(m_interleaving).append("</interleaving>\n");
			}
		} else {
			throw new GeoRasterException("Invalid metadata::rasterInfo::interleaving");
		}
		if (m_pyramid != null) {
			m_pyramid.getXMLString(prefix + "  ", sb);
		} else {
			throw new GeoRasterException("Invalid metadata::rasterInfo::pyramid");
		}
		if (m_compression != null) {
			m_compression.getXMLString(prefix + "  ", sb);
		} else {
			throw new GeoRasterException("Invalid metadata::rasterInfo::compression");
		}
		sb.append(prefix).append("</rasterInfo>\n");
	}

	/**
	 * Reinitializes this object and fills it from a <code>rasterInfo</code> node.
	 * @param node The <code>rasterInfo</code> node, may be <code>null</code>
	 */
	protected void populateMetadata(Node node) {

		// Resetting first lets the same object be repopulated without leftovers, and a null node
		// leaves just the initialize values. Items missing from the node keep those values with
		// their flags false. An absent cellRepresentation element is therefore written as
		// UNDEFINED, not as an empty element.
		initialize();
		if (node == null) {
			return;
		}
		//	<metadata>
		//		<rasterInfo>
		//			<cellRepresentation></cellRepresentation>
		//			<cellDepth>8BIT_U</cellDepth>
		//			<NODATA>0</NODATA>
		//			<totalDimensions>5</totalDimensions>
		//			<dimensionSize type="ROW">
		//				<size>1</size>
		//			</dimensionSize>
		//			<ULTCoordinate>
		//				<row>0</row>
		//				<column>0</column>
		//				<band></band>
		//			</ULTCoordinate>
		//			<blocking>
		//				<type>REGULAR</type>
		//				<totalRowBlocks>1</totalRowBlocks>
		//				<totalColumnBlocks>1</totalColumnBlocks>
		//				<totalBandBlocks>1</totalBandBlocks>
		//				<rowBlockSize>512</rowBlockSize>
		//				<columnBlockSize>512</columnBlockSize>
		//				<bandBlockSize>1</bandBlockSize>
		//			</blocking>
		//			<interleaving></interleaving>
		//			<pyramid>
		//				<type></type>
		//				<resampling></resampling>
		//				<maxLevel></maxLevel>
		//			</pyramid>
		//			<compression>
		//				<type>NONE</type>
		//				<quality>0</quality>
		//			</compression>
		//		</rasterInfo>
		//	</metadata>


		NodeList nodeList = ((Element) node).getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			if (!(nodeList.item(i) instanceof Element)) {
				continue;
			}
			Element element = (Element) nodeList.item(i);

			// getNodeName returns the qualified name, so a namespace prefix on an element name
			// prevents it from matching any of the names below.
			String name = element.getNodeName();
			String value = null;
			if (element.getFirstChild() != null) {
				value = element.getFirstChild().getNodeValue();
			}
			// Each child is handled in its own try, so a bad value affects only that item and the
			// loop continues with the rest.
			try {
				if (name.equalsIgnoreCase("cellRepresentation")) {
					if (value == null) {
						m_cellRepresentation = CELL_REPRESENTION_UNDEFINED;
						m_cellRepresentationDefault = true;
					} else {
						m_cellRepresentation = value;
					}
				} else if (name.equalsIgnoreCase("cellDepth")) {
					if (value == null) {
						m_cellDepth = CELL_DEPTH_8BIT_U;
						m_cellDepthDefault = true;
					} else {
						m_cellDepth = value;
					}
				} else if (name.equalsIgnoreCase("NODATA")) {
					// An empty NODATA element passes null to new Double, which throws; the catch
					// leaves NODATA null, so it is omitted from output.
					m_NODATA = new Double(value);
				} else if (name.equalsIgnoreCase("totalDimensions")) {
					if (value == null) {
						m_totalDimensions = new Integer(2);
						m_totalDimensionsDefault = true;
					} else {
						// Parsed as a decimal integer with no range check; range is enforced only
						// by validateContent.
						m_totalDimensions = new Integer(value);
					}
				} else if (name.equalsIgnoreCase("dimensionSize")) {
					// Each dimensionSize element is passed in turn to the same holder, which
					// accumulates the sizes one type attribute at a time.
					m_dimensionSize.populateMetadata(element);
				} else if (name.equalsIgnoreCase("ULTCoordinate")) {
					m_ULTCoordinate.populateMetadata(element);
				} else if (name.equalsIgnoreCase("blocking")) {
					// The holder reads the blocking children by name; block sizes it cannot parse
					// stay null.
					m_blocking.populateMetadata(element);
				} else if (name.equalsIgnoreCase("interleaving")) {
					if (value == null) {
						m_interleaving = CELL_INTERLEVING_BSQ;
						m_interleavingDefault = true;
					} else {
						m_interleaving = value;
					}
				} else if (name.equalsIgnoreCase("pyramid")) {
					m_pyramid.populateMetadata(element);
				} else if (name.equalsIgnoreCase("compression")) {
					m_compression.populateMetadata(element);
				} 
			} catch (Exception e) {
				if (JGeoRaster.m_debug) {
					e.printStackTrace();
				}
			}					

		}
	}

	/**
	 * 
	 * @param _cellDepth
	 * @return The number of bits corresponding to the cellDepth string, or 0 if it is unknown.
	 */
	public static int getCellBits(String _cellDepth) {
		// Static counterpart of getCellDepthBits for an arbitrary depth string. It uses
		// case-sensitive matching, returns 0 for an unknown depth and throws NullPointerException
		// for a null argument. Example: "64BIT_COMPLEX" returns 64 and "12BIT" returns 0.
		if (_cellDepth.equals(CELL_DEPTH_1BIT))         return 1;
        if (_cellDepth.equals(CELL_DEPTH_2BIT))         return 2;
        if (_cellDepth.equals(CELL_DEPTH_4BIT))         return 4;
        if (_cellDepth.equals(CELL_DEPTH_8BIT_U))       return 8;
        if (_cellDepth.equals(CELL_DEPTH_8BIT_S))       return 8;
        if (_cellDepth.equals(CELL_DEPTH_16BIT_U))      return 16;
        if (_cellDepth.equals(CELL_DEPTH_16BIT_S))      return 16;
        if (_cellDepth.equals(CELL_DEPTH_32BIT_U))      return 32;
        if (_cellDepth.equals(CELL_DEPTH_32BIT_S))      return 32;
        if (_cellDepth.equals(CELL_DEPTH_32BIT_REAL))   return 32;
        if (_cellDepth.equals(CELL_DEPTH_64BIT_REAL))   return 64;
        if (_cellDepth.equals(CELL_DEPTH_64BIT_COMPLEX))   return 64;
        if (_cellDepth.equals(CELL_DEPTH_128BIT_COMPLEX))  return 128;
        return 0;
	}


}
