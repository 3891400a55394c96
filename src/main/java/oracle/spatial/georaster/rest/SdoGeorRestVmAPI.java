/*
 * Provides REST operations for virtual mosaics. A virtual mosaic is a named set of georaster
 * tables, columns and conditions plus mosaic parameters, kept as a row of a registry table that is
 * created on the first registration. The static methods list, create, read, delete and report
 * statistics for registry rows, writing JSON through a Jackson generator; create and delete commit
 * the connection. One instance serves one image request: its constructor loads the registry row
 * into a VmObject, overlays the request's JSON parameters and runs the mosaic subset query at
 * once, and getRasterImageFromVm must be called afterwards to render the kept blob. VmObject is
 * the shared holder, filled either from a registry row or from request JSON, and it builds the
 * parameter strings the mosaic calls need.
 */
package oracle.spatial.georaster.rest;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Collections;
import java.util.Vector;

import javax.imageio.ImageIO;

import oracle.jdbc.OracleConnection;
import oracle.spatial.dep3prt.sdojson.Rsid;
import oracle.spatial.dep3prt.sdojson.SdoGeomJSON;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.GeorHistogram;
import oracle.spatial.georaster.JGeoRasterMeta;
import oracle.spatial.georaster.JGeoRasterVM;
import oracle.spatial.georaster.image.GeoRasterImage;
import oracle.spatial.georaster.image.RasterImage;
import oracle.spatial.georaster.sql.SdoGeoRaster;
import oracle.spatial.georaster.sql.SdoGeorAggrPKG;
import oracle.spatial.georaster.util.JsonParser;
import oracle.spatial.georaster.util.MosaicParameters;
import com.fasterxml.jackson.core.JsonGenerator;
import oracle.sql.NUMBER;

public class SdoGeorRestVmAPI {
	/**
	 * Every statement here concatenates this name into its SQL. registryExist compares it as a
	 * literal with user_tables, where an unquoted identifier created by createRegistry is stored
	 * in upper case, so the name must stay upper case for that lookup to find the table.
	 */
	private static final String REGISTRY_TABLE_NAME = "SDO_GEOR_VM_REGISTRY_$$";
	/**
	 * When true, stack traces and parameter dumps are printed to standard output; nothing else
	 * changes.
	 */
	private static boolean _debug = false;

	private static final double EPSILON = 1.0e-11;
	/**
	 * The instance fields below are assigned together at the end of the constructor, after the
	 * mosaic query has succeeded, and getRasterImageFromVm reads them.
	 */
	private Connection conn = null;
	private VmObject vmObject = null;
	private GetDataParam.RenderOps renderOps = null;
	/**
	 * Pixel window of the mosaic result, filled by getMosaicSubset as four longs and passed on to
	 * RasterData to interpret the blob.
	 */
	private long[] outWin = null;
	/**
	 * One-element array that getMosaicSubset fills with the output area geometry.
	 */
	private JGeometry[] outArea = null;

	// data returned by the getMosaicSubset method
	private Blob lobData = null;

	/**
	 * Chosen in the constructor: PNG for a single band with a colormap or for four bands, JPEG
	 * otherwise; used when the caller asks for no format or for DEFAULT.
	 */
	private SdoGeorRestDataAPI.Format defaultFormat = null;

	/**
	 * The constructor does the whole query up front. It reads the named registry row, applies
	 * "vm_param" and "renderOps" from paramJson, fixes band count, background values, interleaving
	 * and resolution, and then calls getMosaicSubset. Lookup failures map to 404, database errors
	 * to 500, and mosaic errors to 400.
	 */
	public SdoGeorRestVmAPI(Connection conn, String vmname, String paramJson)
		throws Exception {
		String sql = "SELECT * FROM " + REGISTRY_TABLE_NAME + " WHERE vmname = ?";

		if (vmname == null) {
			throw new SdoGeorRS.GeorRestException(400, 
				"Virtual mosaic name is required.");
		}

		// A missing registry table is reported like a missing name, as 404, because no mosaic can
		// exist without it.
		if (!registryExist(conn)) {
			throw new SdoGeorRS.GeorRestException(404, 
				"Virtual mosaic '" + vmname + "' not found.");
		}

		VmObject vmObj = null;
		try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
			pstmt.setString(1, vmname);
			try (ResultSet rset = pstmt.executeQuery()) {
				// The loop keeps the last row read; the registry declares vmName unique, so at
				// most one row comes back.
				while (rset.next()) {
					vmObj = new VmObject(rset);
				}
			}
		} catch (Exception e) {
			if (_debug) {
				e.printStackTrace();
			}
			throw new SdoGeorRS.GeorRestException(500, 
				e.getMessage());
		}
		if (vmObj == null) {
			throw new SdoGeorRS.GeorRestException(404, 
				"Virtual mosaic '" + vmname + "' not found.");
		}

		// Default render options, used unchanged when paramJson has no "renderOps" key.
		GetDataParam.RenderOps ops = new GetDataParam.RenderOps();
		// Only the keys "vm_param" and "renderOps" are acted on, matched without regard to case;
		// the events of all other keys pass through this loop and are ignored.
		JsonParser jp = new JsonParser(new StringReader(paramJson.toString()));
		while (jp.hasNext()) {
			JsonParser.Event event = jp.next();
			switch (event) {
			case KEY_NAME:
				String key = jp.getString();
				if ("vm_param".equalsIgnoreCase(key)) {
					parseVmImageParams(jp, vmObj);
				} else if ("renderOps".equalsIgnoreCase(key)) {
					ops = GetDataParam.RenderOps.fomJSON(jp);
				} 
				break;
			}
		}

		boolean haveColormap = false;
		if (ops.getColorMap() != null) {
			haveColormap = true;
		}
	
		int nbands = 0;
		// With no band selection, all stored bands are used. With a selection, bgValues must have
		// one entry per selected band; when it is missing or its length differs, it is replaced by
		// zeros of the selected length.
		if (vmObj.rBandNumbers == null) {
			// all bands
			nbands = vmObj.nbands;
		} else {
			nbands = SdoGeorRestDataAPI.RasterDataBuilder.getNumberOfBands(vmObj.rBandNumbers);
			if (vmObj.bgValues == null || vmObj.bgValues.length != nbands) {
				if (_debug) {
					System.out.println("Setting the default bgvalue to be 0.0");
				}

				vmObj.bgValues = new double[nbands];
				for (int i = 0; i < nbands; i++) {
					vmObj.bgValues[i] = 0.0;
				}
			}

		}

		SdoGeorAggrPKG vmMosaic = new SdoGeorAggrPKG(conn);
		Blob blobData = null;
		JGeometry[] outWins = new JGeometry[1];
		long[] outWinCoords = new long[4];

		// A transparent nodata mapping needs pixel-interleaved data, so any one mapping marked
		// transparent switches rInterleaving from the default BSQ to BIP before the query runs.
		GeoRasterImage.NodataMapping[] nodatamap = ops.getNodataMapping();
		if (nodatamap != null) {
			// a transparent nodata mapping needs pixel interleaved data
			for (GeoRasterImage.NodataMapping tmp: nodatamap) {
				if (tmp.m_isTransparent == true) {
					vmObj.rInterleaving = "BIP";
					break;
				}
			}			
		}

		// The base resolution is copied so that the stored outResolutions1 is not changed. It is
		// then scaled by 2 to the pyramid level. Example: a base of (30, 30) at pyramid level 2
		// gives a factor of 4 and a requested resolution of (120, 120).
		double[] newReso = new double[2];
		System.arraycopy(vmObj.outResolutions1, 0, newReso, 0, 2);
		if (vmObj.rPyramidLevel > 0) {
			int pyramidFactor = (int) Math.pow(2.0, vmObj.rPyramidLevel);
			newReso[0] = newReso[0] * pyramidFactor;
			newReso[1] = newReso[1] * pyramidFactor;
		}

		if (_debug) {
			System.out.println("mosaicparam: " + vmObj.mosaicParam.toStrings());
		}

		try {
			if (_debug) {
				System.out.println("MosaicSubset parameters: ");
				System.out.println("Tablenames: " + vmObj.getTableNames());
				System.out.println("Columnnames: " + vmObj.getColumnNames());
				System.out.println("Conditions: " + vmObj.getConditions());
				System.out.println("ElevationParam: " + vmObj.mosaicParam.getVmElevationParam());
				System.out.println("OutSRID: " + vmObj.outSRID);
				System.out.println("OutCoordLoc: " + vmObj.getOutModelCoordLocParam());
				System.out.println("ReferencePoint: " + vmObj.referencePoint);
				System.out.println("CropArea: " + vmObj.rCropArea);
				System.out.println("LayerNumbers: " + vmObj.getLayerNumbers());
				System.out.println("Resolution: " + newReso[0] + ", " + newReso[1]);
				System.out.println("MosaciParam: " + vmObj.mosaicParam.toStrings());
				System.out.println("Interleaving: " + vmObj.rInterleaving);
				if (vmObj.bgValues != null) {
					System.out.print("BgValues: (");
					for (int i = 0; i < vmObj.bgValues.length; i++) {
						System.out.print(vmObj.bgValues[i] + ",");
					}
					System.out.println(")");
				}
			}
			// Without conditions, the overload taking comma-joined table and column names is used.
			// With conditions, a full query built from names and conditions is passed instead. All
			// other arguments are the same in both calls.
			if (vmObj.conditions == null) {
				blobData =  vmMosaic.getMosaicSubset(vmObj.getTableNames(), vmObj.getColumnNames(), 
				null, vmObj.mosaicParam.getVmElevationParam(), 
				vmObj.outSRID,
				vmObj.getOutModelCoordLocParam(), vmObj.referencePoint, 
				vmObj.rCropArea, false, false, vmObj.getLayerNumbers(), // clip, compress, band number
				newReso,
				null, // resunit is not needed
				vmObj.mosaicParam.toStrings(), 
				outWins, outWinCoords, "interleaving=" + vmObj.rInterleaving, // format
				vmObj.bgValues, vmObj.cbRefRaster,
				vmObj.cbRefValues1, vmObj.cbRefValues2, 
				null); // histogram array
			} else {
				// Conditions here are the filter-rewritten strings stored at registration by
				// buildConditions.
				String mosaicQuery = vmObj.getQueryString(conn);
				if (_debug) {
					System.out.println("VM Query: " + mosaicQuery);
				}
				
				blobData =  vmMosaic.getMosaicSubset(mosaicQuery, 
						null, vmObj.mosaicParam.getVmElevationParam(), 
				vmObj.outSRID,
				vmObj.getOutModelCoordLocParam(), vmObj.referencePoint, 
				vmObj.rCropArea, false, false, vmObj.getLayerNumbers(), // clip, compress, band number
				newReso,
				null, // resunit is not needed
				vmObj.mosaicParam.toStrings(), 
				outWins, outWinCoords, "interleaving=" + vmObj.rInterleaving, // format
				vmObj.bgValues, vmObj.cbRefRaster,
				vmObj.cbRefValues1, vmObj.cbRefValues2, 
				null); // histogram array
			}
		} catch (Exception e) {
			if (_debug) {
				e.printStackTrace();
			}
			throw new SdoGeorRS.GeorRestException(400, 
				e.getMessage());
		}			
		// PNG is chosen where an alpha or palette image is likely, that is four bands or one band
		// with a colormap, since JPEG is rejected later for images with alpha.
		if ((nbands == 1 && haveColormap) || nbands == 4) {
			defaultFormat = SdoGeorRestDataAPI.Format.PNG;
		} else {
			defaultFormat = SdoGeorRestDataAPI.Format.JPEG;
		}

		// assign fields
		this.conn = conn;
		vmObject = vmObj;
		renderOps = ops;
		outWin = outWinCoords;
		outArea = outWins;
		lobData = blobData;	
	}

	/*
	 * Static functions for virtual mosaic
	 */
	public static void listVms(Connection conn, JsonGenerator gen, SdoGeorRestDataAPI.RequestInfo ri) throws Exception {
		if (!registryExist(conn)) {
			gen.writeStartObject();
			gen.writeArrayFieldStart("items");
			gen.writeEndArray();
			SdoGeorRestDataAPI.writePaginationElements(ri, 0L, gen);
			gen.writeEndObject();
			gen.flush();
			return;
		}

		long count = 0;
		// count(*) over the whole registry, used as the total for pagination.
		String sql = "SELECT count(*) FROM " + REGISTRY_TABLE_NAME;
		try (Statement stmt = conn.createStatement();
			ResultSet rset = stmt.executeQuery(sql);) {
			if (rset.next()) {	
				count = rset.getInt(1);
			}
		} catch (Exception e) {
			if (_debug) {
				e.printStackTrace();
			}
			throw new SdoGeorRS.GeorRestException(500, 
				e.getMessage());
		}

		// Rows are ordered by name so that OFFSET/FETCH paging is stable across requests; the
		// paging clause is added only when the request carries pagination.
		sql = "SELECT * FROM " + REGISTRY_TABLE_NAME + " ORDER BY VMNAME";
		boolean hasPagination = ri.hasPagination();
		if (hasPagination) {
			sql += " OFFSET " + ri.getOffset() + " ROWS FETCH NEXT " + ri.getLimit() + " ROWS ONLY";
		}
		try (Statement stmt = conn.createStatement();
			ResultSet rset = stmt.executeQuery(sql);) {
			// isBeforeFirst is false only when the result set has no rows. With paging, this means
			// the offset lies past the last row.
			if (!rset.isBeforeFirst() && hasPagination) {
				throw new SdoGeorRS.GeorRestException(400, 
					"wrong offset parameter");
			}
			gen.writeStartObject();
			gen.writeArrayFieldStart("items");
			while (rset.next()) {
				// Each row becomes an object with its name, definition, metadata and links built
				// under the request URL.
				generateVmObjectResponse(rset, gen, ri.getURL());
			}
			gen.writeEndArray();
			SdoGeorRestDataAPI.writePaginationElements(ri, count , gen);
			gen.writeEndObject();
		} catch (Exception e) {
			if (_debug) {
				e.printStackTrace();
			}
			throw new SdoGeorRS.GeorRestException(500, 
				e.getMessage());
		}
		gen.flush();
	}

	public static void createVirtualMosaic(Connection conn, String vmname, JsonGenerator gen,
		String json, String baseUrl) throws Exception {
		// Wraps the JSON text in a reader and delegates to the reader overload.
		createVirtualMosaic(conn, vmname, gen, new StringReader(json), baseUrl);
	}

	/**
	 * Steps run in a set order: create the registry if it is missing (or reject a name that is
	 * already used), parse the body, rewrite conditions through filters, validate against the
	 * database, insert the row with derived metadata, write the response and commit.
	 * buildConditions must run before validateVm because the validation query is built from the
	 * rewritten conditions.
	 */
	public static void createVirtualMosaic(Connection conn, String vmname, JsonGenerator gen,
		 Reader reader, String baseUrl) throws Exception {
		// The response object is opened before any check, so on failure the generator is left
		// holding an unfinished object.
		gen.writeStartObject();
		if (!registryExist(conn)) {
			createRegistry(conn);
		} else {
			if (vmRegistered(conn, vmname)) {
				throw new SdoGeorRS.GeorRestException(400, 
					"Virtual mosaic " + vmname + " already exists");
			}
		}

		// Parses the request body; the body must start with a JSON object, or a 400 is raised.
		VmObject vmObject = new VmObject(reader);
		vmObject.buildConditions(conn);

		// validate vm
		String errorMsg = validateVm(conn, vmObject, gen);
		if (errorMsg != null) {
			throw new SdoGeorRS.GeorRestException(400, errorMsg);
		}
		// registerVm also fills in the SRID and resolutions when the request left them out, so the
		// response written next shows those derived values.
		registerVm(conn, vmname, vmObject);
		JSONUtil.writeField(gen, "name", vmname);
		generateVmObjectResponse(vmObject, gen);
		generateLinksForVmObject(gen, baseUrl, vmname);
		gen.writeEndObject();
		gen.flush();
		// The commit comes last, so the insert is only made permanent after the response has been
		// written without error.
		conn.commit();
	}

	public static void deleteVirtualMosaic(Connection conn, String vmname, JsonGenerator gen,
		String baseUrl) throws Exception {
		// The anonymous block deletes the row and returns SQL%ROWCOUNT through the second bind,
		// which lets one round trip both delete the row and tell whether it existed.
		String sql = "BEGIN " +
			"  DELETE FROM " + REGISTRY_TABLE_NAME + " WHERE vmname = ?; " +
			" ? := sql%rowcount;" + 
			"END;";

		if (vmname == null) {
			throw new SdoGeorRS.GeorRestException(400, 
				"Virtual mosaic name is required.");
		}
		
		if (!registryExist(conn)) {
			throw new SdoGeorRS.GeorRestException(404, 
				"Virtual mosaic '" + vmname + "' not found.");
		}

		try (CallableStatement cstmt = conn.prepareCall(sql)) {
			cstmt.setString(1, vmname);
			cstmt.registerOutParameter(2, java.sql.Types.INTEGER);
			cstmt.execute();
			// A row count of 0 means no such name, reported as 404.
			if (cstmt.getInt(2) == 0) {
				throw new SdoGeorRS.GeorRestException(404, 
					"Virtual mosaic '" + vmname + "' not found.");
			}
			// The response is written before the commit.
			writeMsgWithLinks(gen, "Deleted", vmname, baseUrl);
			conn.commit();
		} catch (SQLException exc) {
			if (_debug) {
				exc.printStackTrace();
			}
			throw new SdoGeorRS.GeorRestException(500, 
				exc.getMessage());
		}
		gen.flush();
	} 
	
	/**
	 * Writes one registry entry as a JSON object with its definition, metadata and links; a
	 * missing name gives 404.
	 */
	public static void getVirtualMosaic(Connection conn, String vmname, JsonGenerator gen,
		String baseUrl) throws Exception {
		String sql = "SELECT * FROM " + REGISTRY_TABLE_NAME + " WHERE vmname = ?";

		if (vmname == null) {
			throw new SdoGeorRS.GeorRestException(400, 
				"Virtual mosaic name is required.");
		}
		if (!registryExist(conn)) {
			throw new SdoGeorRS.GeorRestException(404, 
				"Virtual mosaic '" + vmname + "' not found.");
		}

		try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
			pstmt.setString(1, vmname);
			try (ResultSet rset = pstmt.executeQuery()) {
				if (!rset.next()) {
					throw new SdoGeorRS.GeorRestException(404, 
						"Virtual mosaic '" + vmname + "' not found.");
				}
				generateVmObjectResponse(rset, gen, baseUrl);
			}
		} catch (SQLException exc) {
			if (_debug) {
				exc.printStackTrace();
			}
			throw new SdoGeorRS.GeorRestException(500, 
				exc.getMessage());
		}
		gen.flush();
	}

	
	public SdoGeorRestDataAPI.Format getDefaultFormat() {
		return defaultFormat;
	}

	/**
	 * Renders the mosaic blob fetched by the constructor into an image and writes it to out.
	 * Unless the request set a colormap, grayscale or processing method, a processing method is
	 * chosen from the cell depth and output format. The format falls back to defaultFormat. JPEG
	 * with alpha or transparent nodata is refused with 400.
	 */
	public void getRasterImageFromVm(SdoGeorRestDataAPI.Format format, OutputStream out) throws SdoGeorRS.GeorRestException, 
		IOException, GeoRasterException {
	
		if (_debug) {
			System.out.println("bandNumber: " + vmObject.rBandNumbers);
		}
		// The blob is read with the same window, band selection, cell depth and interleaving that
		// the query used, so that the layout of the bytes matches.
		SdoGeorRestDataAPI.RasterData data = new SdoGeorRestDataAPI.RasterData(lobData, outWin, vmObject.rBandNumbers, 
			vmObject.cellDepth, vmObject.rInterleaving); 
		RasterImage image = data.getRasterImage();
		// Bit depth drives the choice of processing method below.
		int numofBits = getCellDepthBits(vmObject.cellDepth);
		
		// Only when the request asks for no colormap or grayscale: depths under 8 bits are
		// normalized, and signed 8-bit is stretched. A processing method given by the request (IP
		// type not 0) is never overridden.
		if (renderOps.getColorMap() == null && renderOps.getGrayScale() == null) {
			if (numofBits < 8) {
				if (renderOps.getIPType() == 0)
					renderOps.setIpMethod("normalize");
			}
			if (vmObject.cellDepth.equals("8BIT_S") && renderOps.getIPType() == 0) {
				renderOps.setIpMethod("stretch");
			}
		}

		// Check the case where both render specification and image name extension are specified
		SdoGeorRestDataAPI.Format imf;
		// A null or DEFAULT format means the format chosen in the constructor.
		if (format == null || format == SdoGeorRestDataAPI.Format.DEFAULT) imf = defaultFormat;
		else imf = format;
		switch (imf) {
		case PNG:
		case GIF:
			// PNG and GIF get normalize for depths of 32 bits or more, and for signed 16-bit. The
			// one exception is a GIF of a single 32BIT_S band, which is left unprocessed. Example:
			// a PNG of 16BIT_U data is not normalized, but a PNG of 16BIT_S data is.
			if (!((imf == SdoGeorRestDataAPI.Format.GIF) && (data.getNumberOfBands() == 1) && (vmObject.cellDepth.equals("32BIT_S") == true))) {
				if ((numofBits >= 32 || vmObject.cellDepth.equals("16BIT_S") == true) && renderOps.getIPType() == 0) {
					renderOps.setIpMethod("normalize");
				} 
			}
			break;
		// JPEG and BMP hold 8 bits per channel here, so every depth of 16 bits or more is
		// normalized unless the request set a method.
		case JPEG:
		case BMP:
			if (numofBits >= 16) {
				if (renderOps.getIPType() == 0) {	
					renderOps.setIpMethod("normalize");
				}
			}
			break;
		}

		// Check if the render spec is set
		if (renderOps.getIPType() != 0) {
			image.setImageProcessing(renderOps.getIPType());
			addStatistics(image, vmObject);
		} else if (renderOps.getColorMap() != null) {
			image.setColormap(renderOps.getColorMap());
		} else if (renderOps.getGrayScale() != null) {
			image.setGrayscale(renderOps.getGrayScale());
		}

		// Nodata mappings apply on top of whatever rendering was chosen above.
		if (renderOps.getNodataMapping() != null) {
			Vector<GeoRasterImage.NodataMapping> nodatamappings = new Vector<GeoRasterImage.NodataMapping>();
			Collections.addAll(nodatamappings, renderOps.getNodataMapping());
			image.setNodataMappings(nodatamappings);
		}

		// JPEG does not support alpha band
		if (imf == SdoGeorRestDataAPI.Format.JPEG && (image.hasAlphaFromData() || image.hasNodataTransparent()))  {
			throw new SdoGeorRS.GeorRestException(400,
				"Cannot generate JPEG image with alpha band. Use other formats.");
		}

		// Use the render specification to render the image and write it into the stream out
		RenderedImage rendImage = image.getRenderedImage(false);
		if (rendImage != null) {
			// ImageIO.write returns false when no writer is registered for the format name. The
			// enum name, such as PNG or JPEG, is used as that informal name.
			if (!ImageIO.write(rendImage, imf.name(), out)) {
				throw new SdoGeorRS.GeorRestException(500,
					"Failed to render image");
			}
		} else {
			throw new SdoGeorRS.GeorRestException(500,
				"Failed to retrieve the image data");
		}
	}

	public static void getRasterDataFromVm(String vmname, OutputStream out) throws Exception {
	}

	/**
	 * Selects only the statistics columns, which generateVmStatsResponse reads by name, and writes
	 * them as JSON; a missing name gives 404.
	 */
	public static void getVmStatistics(Connection conn, String vmname, JsonGenerator gen,
		String baseUrl) throws Exception {
		String sql = "SELECT mins, maxs, means, stds, hist_vals, hist_counts " +
			"FROM " + REGISTRY_TABLE_NAME + " WHERE vmname = ?";

		if (vmname == null) {
			throw new SdoGeorRS.GeorRestException(400, 
				"Virtual mosaic name is required.");
		}
		if (!registryExist(conn)) {
			throw new SdoGeorRS.GeorRestException(404, 
				"Virtual mosaic '" + vmname + "' not found.");
		}

		try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
			pstmt.setString(1, vmname);
			try (ResultSet rset = pstmt.executeQuery()) {
				if (!rset.next()) {
					throw new SdoGeorRS.GeorRestException(404, 
						"Virtual mosaic '" + vmname + "' not found.");
				}
				generateVmStatsResponse(rset, gen, baseUrl);
			}
		} catch (SQLException exc) {
			if (_debug) {
				exc.printStackTrace();
			}
			throw new SdoGeorRS.GeorRestException(500, 
				exc.getMessage());
		}
		gen.flush();
	}

	/**
	 * True only when exactly one table with the registry name exists in user_tables, that is in
	 * the current schema; any query error becomes 500.
	 */
	private static boolean registryExist(Connection conn) throws Exception {
		final String checkSql = "SELECT count(*) FROM user_tables " +
			"WHERE table_name = '" + REGISTRY_TABLE_NAME + "'";

		int found = 0;
		try (Statement stmt = conn.createStatement();
			ResultSet rset = stmt.executeQuery(checkSql))
		{	
			if (rset.next()) 
				found = rset.getInt(1);
		} catch (Exception e) {
			if (_debug) {
				e.printStackTrace();
			}
			throw new SdoGeorRS.GeorRestException(500, 
				e.getMessage());
		}
		if (found == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The column order matters: registerVm inserts with 36 positional placeholders in exactly this
	 * order. Flags such as nodata, fillgap and resFilter are stored as the text true or false.
	 */
	private static void createRegistry(Connection conn) throws Exception {
		final String sql = 
			"CREATE TABLE " + REGISTRY_TABLE_NAME + "( " +
			"vmName          varchar2(128) not null unique, " + 
			"tableNames      mdsys.sdo_string2_array, " +
			"columnnames     mdsys.sdo_string2_array, " +
			"conditions      mdsys.sdo_string2_array, " +
			"outSRID     number, " +
			"elevationParam varchar2(32), " +
			"outModelCoordLoc varchar2(10), " +
			"outResolutions   mdsys.sdo_number_array, " + 
			"outResolutions1  mdsys.sdo_number_array, " +  
			"resolutionUnit   varchar2(32), " +
			"referencePoint   mdsys.sdo_geometry, " +
			"resamplingMethod varchar2(32), " +
			"resamplingTolerance    number, " +
			"commonPointRule  varchar2(8), " +
			"nodata      varchar2(8), " +
			"fillgap      varchar2(8), " +
			"resFilter  varchar2(8), " + 
			"cbMethod    varchar2(32), " +
			"cbRefMethod  varchar2(8), " +
			"cbRefImageRdt varchar2(128), " +
			"cbRefImageRid   number, " +
			"cbRefValues1     mdsys.sdo_number_array, " +
			"cbRefValues2     mdsys.sdo_number_array, " +
			"cbRefHistogram   mdsys.sdo_geor_histogram_array, " +
			"bgValues         mdsys.sdo_number_array, " +
			"spatialExtent    mdsys.sdo_geometry, " +
			"dimensionSize    mdsys.sdo_number_array, " +
			"pyramidMaxLevel  number, " +
			"maxNumberOfBand  number, " +
			"cellDepth        varchar2(20), " +
			"mins             mdsys.sdo_number_array, " + 
			"maxs             mdsys.sdo_number_array, " +
			"means            mdsys.sdo_number_array, " +
			"stds             mdsys.sdo_number_array, " +
			"hist_vals        mdsys.sdo_number_arrayset, " +
			"hist_counts      mdsys.sdo_number_arrayset) ";
		try (Statement stmt = conn.createStatement()) {
			stmt.executeUpdate(sql);
		} catch (Exception e) {
			if (_debug) {
				e.printStackTrace();
			}
			throw new SdoGeorRS.GeorRestException(500, 
				e.getMessage());				
		}
	}
	
	/**
	 * Returns whether a row with this name exists. More than one row raises an exception, which
	 * the catch reports as 500, as it does for any database error.
	 */
	private static boolean vmRegistered(Connection conn, String vmname) throws Exception {
		String sql = "SELECT count(*) from " + REGISTRY_TABLE_NAME + " WHERE vmName = ?";

		try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
			pstmt.setString(1, vmname);
			try (ResultSet rset = pstmt.executeQuery()) {
				if (rset.next()) {
					int count = rset.getInt(1);
					if (count > 1)
						throw new Exception("Mutliple virtual mosaic defined with name " + vmname);
					if (count < 1)
						return false;
					else
						return true;
				}
			}
		} catch (Exception e) {
			if (_debug) {
				e.printStackTrace();
			}
			throw new SdoGeorRS.GeorRestException(500, 
				e.getMessage());				
		}
		return false;
	}

	/**
	 * Derives metadata from the source rasters through JGeoRasterVM and inserts a row. That
	 * metadata covers the SRID and resolution defaults, extent, dimension sizes, pyramid level,
	 * band count, cell depth, and per-band statistics and histograms. The bind positions follow
	 * the column order of createRegistry. Any failure becomes 500.
	 */
	private static void registerVm(Connection conn, String vmname, VmObject vmObj) throws Exception {
		final String insertSql = "INSERT INTO " + REGISTRY_TABLE_NAME + " VALUES " +
			"(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " + // 10
			" ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " + // 20
			" ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " + // 30
			" ?, ?, ?, ?, ?, ?)";

		// The SRID is passed as text only when the request gave one; null lets the mosaic metadata
		// decide.
		JGeoRasterVM jvm = new JGeoRasterVM(conn, vmObj.tableNames,
			vmObj.columnNames, vmObj.conditions, vmObj.hasOutSRID ? Integer.toString(vmObj.outSRID) : null,
			vmObj.mosaicParam, vmObj.outResolutions1, vmObj.resolutionUnit);

		// collect meta data        
		JGeoRasterMeta gdMeta = jvm.getMetadataObject();

		// When no SRID was given, the model SRID of the combined metadata becomes the stored
		// outSRID.
		if (vmObj.hasOutSRID == false) {
			vmObj.outSRID = gdMeta.getSpatialReferenceInfo().getModelSRID();
			vmObj.hasOutSRID = true;
		}
		// When no resolution was given, the X and Y resolutions of the metadata are used, and both
		// arrays get the same values so that later image requests have a base resolution.
		if (vmObj.outResolutions == null) {
			vmObj.outResolutions = new double[2];
			vmObj.outResolutions[0] = gdMeta.getSpatialReferenceInfo().getSpatialResolution("X");
			vmObj.outResolutions[1] = gdMeta.getSpatialReferenceInfo().getSpatialResolution("Y");
			vmObj.outResolutions1 = new double[2];
			System.arraycopy(vmObj.outResolutions, 0, vmObj.outResolutions1, 0, 2);
		}

		int plevel = gdMeta.getRasterInfo().getPyramidMaxLevel().intValue();
		int nbands = (int) jvm.getBandCount();

		// Extent values, used as the four corners of the spatial extent rectangle stored in column
		// 26.
		double[] inmbr = jvm.getExtent();
		// Index 0 holds dimension 0 and index 1 holds dimension 1 of the raster metadata.
		long[] dimensize = new long[2];
		dimensize[1] = gdMeta.getRasterInfo().getDimensionSize(1);
		dimensize[0] = gdMeta.getRasterInfo().getDimensionSize(0);

		String cellDepth = gdMeta.getRasterInfo().getCellDepth();
		// get statistics
		boolean hasStatistics = true;
		double[] mins = new double[nbands];
		double[] maxs = new double[nbands];
		double[] means = new double[nbands];
		double[] stds = new double[nbands];

		GeorHistogram[] histograms = new GeorHistogram[nbands];
		for (int i = 0; i < nbands; i++) {
			double[] stats = jvm.getStatistics(i+1);
			if (stats == null) {
				hasStatistics = false;
				break;
			}
			// The statistics array is read as min, max, mean and std, in that order.
			mins[i] = stats[0];
			maxs[i] = stats[1];
			means[i] = stats[2];
			stds[i] = stats[3];
			
			histograms[i] = jvm.getHistogram(i+1);
			if (_debug) {
				System.out.println("GeoRaster object has statistics: " + hasStatistics);
			}
		}
		try (PreparedStatement pstmt = conn.prepareStatement(insertSql);) {
			// createOracleArray needs the Oracle connection type. Another connection type makes
			// the cast throw, which is reported as 500.
			OracleConnection oconn = (OracleConnection) conn;

			pstmt.setString(1, vmname); // 1. vmname varchar2(128) not null,
			pstmt.setArray(2, oconn.createOracleArray("MDSYS.SDO_STRING2_ARRAY", vmObj.tableNames));
			pstmt.setArray(3, oconn.createOracleArray("MDSYS.SDO_STRING2_ARRAY", vmObj.columnNames));
			if (vmObj.conditions == null)
				pstmt.setNull(4, java.sql.Types.ARRAY, "MDSYS.SDO_STRING2_ARRAY"); // 4. conditions
			else 
				pstmt.setArray(4, oconn.createOracleArray("MDSYS.SDO_STRING2_ARRAY", vmObj.conditions));
			pstmt.setLong(5, vmObj.outSRID);  // 5. outsrid number,
			if (vmObj.mosaicParam.hasVmElevationParam() == false)
				pstmt.setNull(6, java.sql.Types.VARCHAR);
			else 
				pstmt.setString(6, vmObj.mosaicParam.getVmElevationParam());
				
			if (vmObj.outModelCoordLoc == null)
				pstmt.setNull(7, java.sql.Types.VARCHAR); 
			else 
				pstmt.setString(7, vmObj.outModelCoordLoc);
			if (vmObj.outResolutions == null)
				pstmt.setNull(8, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
			else 
				pstmt.setArray(8, oconn.createOracleArray("MDSYS.SDO_NUMBER_ARRAY", vmObj.outResolutions));
				
			if (vmObj.outResolutions1 == null)
				pstmt.setNull(9, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
			else 
				pstmt.setArray(9, oconn.createOracleArray("MDSYS.SDO_NUMBER_ARRAY", vmObj.outResolutions1));			
			if (vmObj.resolutionUnit == null)
				pstmt.setNull(10, java.sql.Types.VARCHAR);
			else 
				pstmt.setString(10, vmObj.resolutionUnit);
			if (vmObj.referencePoint == null)		
				pstmt.setNull(11, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
			else 
				pstmt.setObject(11, JGeometry.storeJS(vmObj.referencePoint, conn));				
			// 12
			if (vmObj.mosaicParam.hasResamplingMode() == false)
				pstmt.setNull(12, java.sql.Types.VARCHAR);
			else 
				pstmt.setString(12, vmObj.mosaicParam.getResamplingMode());
				
			if (vmObj.mosaicParam.hasResamplingTolerance() == false)
				pstmt.setNull(13, java.sql.Types.DOUBLE);
			else 
				pstmt.setDouble(13, vmObj.mosaicParam.getResamplingTolerance());
			if (vmObj.mosaicParam.hasCommonPointRule() == false)
				pstmt.setNull(14, java.sql.Types.VARCHAR);
			else 
				pstmt.setString(14, vmObj.mosaicParam.getCommonPointRule());
			// Booleans are stored as the strings true or false, which the row constructor reads
			// back with Boolean.parseBoolean.
			pstmt.setString(15, Boolean.toString(vmObj.mosaicParam.getIncludeNODATA()));
			pstmt.setString(16, Boolean.toString(vmObj.mosaicParam.getFillGap()));
			pstmt.setString(17, Boolean.toString(vmObj.mosaicParam.getResFilter()));
			if (vmObj.mosaicParam.hasColorBalance() == false)
				pstmt.setNull(18, java.sql.Types.VARCHAR);
			else 
				pstmt.setString(18, vmObj.mosaicParam.getColorBalance());
			if (vmObj.mosaicParam.hasCBReference() == false)
				pstmt.setNull(19, java.sql.Types.VARCHAR);
			else 
				pstmt.setString(19, vmObj.mosaicParam.getCBReference());
			// A color-balance reference raster is stored as its raster data table and raster ID;
			// without one, both columns are null.
			if (vmObj.cbRefRaster == null) {
				pstmt.setNull(20, java.sql.Types.VARCHAR);				
				pstmt.setNull(21, java.sql.Types.NUMERIC);				
			} else {
				pstmt.setString(20, vmObj.cbRefRaster.getRasterDataTable());				
				pstmt.setLong(21, vmObj.cbRefRaster.getRasterID().longValue());
			}
			if (vmObj.cbRefValues1 == null) {
				pstmt.setNull(22, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
			} else {
				pstmt.setArray(22, oconn.createOracleArray("MDSYS.SDO_NUMBER_ARRAY", vmObj.cbRefValues1));
			}
			if (vmObj.cbRefValues2 == null) {
				pstmt.setNull(23, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
			} else {
				pstmt.setArray(23, oconn.createOracleArray("MDSYS.SDO_NUMBER_ARRAY", vmObj.cbRefValues2));
			}
	
			// The histogram column for the reference image is always bound as null here.
			pstmt.setNull(24, java.sql.Types.ARRAY, "MDSYS.SDO_GEOR_HISTOGRAM_ARRAY"); // 24
			
			if (vmObj.bgValues == null) {
				pstmt.setNull(25, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
			} else {
				pstmt.setArray(25, oconn.createOracleArray("MDSYS.SDO_NUMBER_ARRAY", vmObj.bgValues));
			}
			// The extent becomes an axis-aligned rectangle in the output SRID.
			pstmt.setObject(26, JGeometry.storeJS(new JGeometry(inmbr[0], inmbr[1], inmbr[2], 
				inmbr[3], vmObj.outSRID), conn));

			pstmt.setArray(27, oconn.createOracleArray("MDSYS.SDO_NUMBER_ARRAY", dimensize));
			pstmt.setInt(28, plevel);
			pstmt.setLong(29, nbands);
			pstmt.setString(30, cellDepth);

			if (hasStatistics == false) {

				pstmt.setNull(31, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
				pstmt.setNull(32, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
				pstmt.setNull(33, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
				pstmt.setNull(34, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

			} else {
				pstmt.setArray(31, oconn.createOracleArray("MDSYS.SDO_NUMBER_ARRAY", mins));
				pstmt.setArray(32, oconn.createOracleArray("MDSYS.SDO_NUMBER_ARRAY", maxs));
				pstmt.setArray(33, oconn.createOracleArray("MDSYS.SDO_NUMBER_ARRAY", means));
				pstmt.setArray(34, oconn.createOracleArray("MDSYS.SDO_NUMBER_ARRAY", stds));
			}
			
			if (hasStatistics == false) {
				pstmt.setNull(35, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAYSET");
				pstmt.setNull(36, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAYSET");
			} else {
				// One row per band, where a null row marks a band without a histogram. The values
				// and counts sets keep the same band order, so that index i in one matches index i
				// in the other when read back.
				double[][] vvs = new double[nbands][];
				long[][] ccs = new long[nbands][];
				for (int i = 0; i < nbands; i++) {
					if (histograms[i] == null) {
						vvs[i] = null;
						ccs[i] = null;
					} else {
						vvs[i] = histograms[i].getValues();
						ccs[i] = histograms[i].getCounts();
					}
				}
				pstmt.setArray(35, oconn.createOracleArray("MDSYS.SDO_NUMBER_ARRAYSET", vvs));			
				pstmt.setArray(36, oconn.createOracleArray("MDSYS.SDO_NUMBER_ARRAYSET", ccs));		
			}

			pstmt.executeUpdate();
		} catch (Exception e) {
			if (_debug) {
				e.printStackTrace();
			}
			throw new SdoGeorRS.GeorRestException(500, e.getMessage());
		}
	}
	
	/**
	 * Rejects bad table and column names through DBMS_ASSERT, builds the mosaic query, and asks
	 * validateForMosaicSubset to check it with the output SRID and resolution. Every problem is
	 * raised as 400, so the method returns null or throws.
	 */
	private static String validateVm(Connection conn, VmObject vmObject, JsonGenerator gen)  throws Exception {
		String msg = null;
		if (!areQualifiedSqlNames(conn, vmObject.tableNames) || 
			!areQualifiedSqlNames(conn, vmObject.columnNames)) {
			throw new SdoGeorRS.GeorRestException(400,
				"Invalid table, column or condition specification for the virtual mosaic");
		}
		String qString = vmObject.getQueryString(conn);
		if (qString == null)  {
			throw new SdoGeorRS.GeorRestException(400,
				"Invalid table, column or condition specification for the virtual mosaic");
		}

		if (_debug) {
			System.out.println("query: " + qString);
			System.out.println("outsrid:" + 
				(vmObject.hasOutSRID ? vmObject.outSRID : "null"));
			System.out.println("outRes: " + vmObject.outResolutions[0] + ", " + 
				vmObject.outResolutions[1]);
			System.out.println("outResUnit: " + vmObject.resolutionUnit);
		}
		SdoGeorAggrPKG georMosaic = new SdoGeorAggrPKG(conn);
		try {
			// The SRID is passed as null when none was given, and the resolution unit as a "unit="
			// string or null.
			georMosaic.validateForMosaicSubset(qString, 
				vmObject.hasOutSRID ? vmObject.outSRID : null,
				vmObject.outResolutions,
				vmObject.getResUnitParam(), 
				null); // histogram information	
		} catch (Exception e) {
			if (_debug) {
				e.printStackTrace();
			}
			throw new SdoGeorRS.GeorRestException(400,
				"Invalid virtual mosaic: " + e.getMessage());
		}
		return msg;
	}

	/**
	 * Checks each name with DBMS_ASSERT.QUALIFIED_SQL_NAME. A null array and null entries are
	 * accepted. Any SQLException from the function, which is how it rejects a name, makes the
	 * whole check false. One prepared statement is reused for all names.
	 */
	private static boolean areQualifiedSqlNames(Connection conn, String[] names) throws Exception {
		if (names == null)
			return true;
		final String sql = "SELECT SYS.DBMS_ASSERT.QUALIFIED_SQL_NAME(?) FROM dual";
		try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
			for (String name : names) {
				if (name == null)
					continue;
				pstmt.setString(1, name);
				try (ResultSet rset = pstmt.executeQuery()) {
					if (!rset.next())
						return false;
				} catch (SQLException e) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Applies the "vm_param" object of a raster request to vmObj. It handles the pyramid level,
	 * band selection, crop area, mosaic parameters, color balance and background values. It is
	 * entered just after the key, so the opening START_OBJECT falls through the switch. The loop
	 * ends at the first END_OBJECT at this level, since nested values are consumed by their own
	 * handlers.
	 */
	private static void parseVmImageParams(JsonParser jp, VmObject vmObj) throws Exception {
		int nest = 1;
		while (nest != 0) {
			JsonParser.Event event = jp.next();
			switch (event) {
			case KEY_NAME:
				String key = jp.getString();
				if ("pyramidLevel".equalsIgnoreCase(key)) {
					jp.next();
					// The pyramid level must not be negative; the constructor scales the
					// resolution by 2 to this power.
					vmObj.rPyramidLevel = jp.getInt();
					if (vmObj.rPyramidLevel < 0)
						throw new SdoGeorRS.GeorRestException(400,
							"Invalid PyramidLevel");

				} else if ("bandNumbers".equalsIgnoreCase(key)) {
					jp.next();
					// The band selection is a zero-based string of single bands and ranges, such
					// as "0-2" or "0,2". A null value becomes the full range; for example, three
					// stored bands give "0-2".
					vmObj.rBandNumbers = jp.getString();
					if (_debug) {
						System.out.println("Read bandNumbers: " + vmObj.rBandNumbers);
					}
					if (vmObj.rBandNumbers == null) {
						vmObj.rBandNumbers = vmObj.nbands > 0 ? "0-" + (vmObj.nbands - 1) : "0";
					}
				} else if ("cropArea".equalsIgnoreCase(key)) {
					// A crop area is either a four-number array, turned into a rectangle with SRID
					// 0 from min X, min Y, max X and max Y in that order, or a geometry JSON
					// object. An array of any other length is a 400.
					event = jp.next();
					if (event == JsonParser.Event.START_ARRAY) {
						double[] mbr = jp.readDoubleArray();
						if (mbr.length != 4) {
							throw new SdoGeorRS.GeorRestException(400,
								"Invalid Crop Window");
						}
						vmObj.rCropArea = new JGeometry(mbr[0], mbr[1], mbr[2], mbr[3], 0);
					} else {
						vmObj.rCropArea = JSONUtil.getJGeometry(jp.readJSONObject());
					}
				} else if ("resamplingMethod".equalsIgnoreCase(key)) {
					jp.next();
					vmObj.mosaicParam.setResamplingMode(jp.getString());
				} else if ("resamplingTolerance".equalsIgnoreCase(key)) {
					jp.next();
					double tolerance = jp.getDouble();
					// The tolerance must lie between 0 and 0.5 inclusive.
					if (tolerance < 0 || tolerance > 0.5)
						throw new SdoGeorRS.GeorRestException(400,
							"resamplingTolerance must between 0 and 0.5");
					else
						vmObj.mosaicParam.setResamplingTolerance(tolerance);
				} else if ("commonPointRule".equalsIgnoreCase(key)) {
					jp.next();
					vmObj.mosaicParam.setCommonPointRule(jp.getString());
				} else if ("considerNodata".equalsIgnoreCase(key)) {
					// These three flags are set true only by a JSON true; every other value,
					// including false or a string, sets them false.
					event = jp.next();
					vmObj.mosaicParam.setIncludeNODATA(event == JsonParser.Event.VALUE_TRUE);
				} else if ("fillGap".equalsIgnoreCase(key)) {
					event = jp.next();
					vmObj.mosaicParam.setFillGap(event == JsonParser.Event.VALUE_TRUE);
				} else if ("resFilter".equalsIgnoreCase(key)) {
					event = jp.next();
					vmObj.mosaicParam.setResFilter(event == JsonParser.Event.VALUE_TRUE);
			 	} else if ("colorBalance".equalsIgnoreCase(key)) {
					// colorBalance must be an object; inside it, balanceMethod, referenceMethod
					// and reference are read, and other keys are ignored.
					if (jp.next() != JsonParser.Event.START_OBJECT) {
						throw new SdoGeorRS.GeorRestException(400,
							"wrong colorBalance parameter");
					}
					int nest2 = 1;
					while (nest2 != 0 ){
						event = jp.next();
						switch (event) {
						case KEY_NAME:
							key = jp.getString();
							if ("balanceMethod".equalsIgnoreCase(key)) {
								jp.next();
								vmObj.mosaicParam.setColorBalance(jp.getString());
							} else if ("referenceMethod".equalsIgnoreCase(key)) {
								jp.next();
								vmObj.mosaicParam.setCBReference(jp.getString());
							} else if ("reference".equalsIgnoreCase(key)) {
								// A reference that is not an object ends handling of this key; its
								// events are then read by the enclosing loop.
								if (jp.next() != JsonParser.Event.START_OBJECT)
									break;	// format is not correct
								String rTable = null;
								String id = null;
								double[] vv1 = null;
								double[] vv2 = null;
								int nest3 = 1;
								while (nest3 != 0) {
									event = jp.next();
									switch (event) {
									case KEY_NAME:
										key = jp.getString();
										if ("rasterDataTable".equalsIgnoreCase(key)) {
											jp.next();
											rTable = jp.getString();
										} else if ("rasterID".equalsIgnoreCase(key)) 	{
											jp.next();
											id = jp.getString();
										} else if ("value1".equalsIgnoreCase(key)) {
											jp.next();
											vv1 = jp.readDoubleArray();
										} else if ("value2".equalsIgnoreCase(key)) {
											jp.next();
											vv2 = jp.readDoubleArray();
										}
										break;
									case END_OBJECT:
										nest3 =0;
										break;
									}
									// Checked after every event: once both table and ID have been
									// seen, the reference raster is set; once both value arrays
									// have been seen, they are set. The ID is parsed with
									// Integer.parseInt, so a non-numeric ID throws
									// NumberFormatException.
									if (rTable != null && id != null) {
										vmObj.cbRefRaster = new SdoGeoRaster(rTable, new NUMBER(Integer.parseInt(id)));		
										rTable = null;
										id = null;
										
									} else if (vv1 != null && vv2 != null) {
										vmObj.cbRefValues1 = vv1;
										vmObj.cbRefValues2 = vv2;
										vv1 = null;
										vv2 = null;
									}
								}
							} 
							break;
						case END_OBJECT:
							nest2 = 0;
							// Closing colorBalance requires a balanceMethod; an empty value is
							// rejected with 400.
							if (vmObj.mosaicParam.getColorBalance().isEmpty())
								throw new SdoGeorRS.GeorRestException(400,
									"Missing balanceMethod");
							break;
						}
					}
				} else if ("bgValues".equalsIgnoreCase(key)) {
					jp.next();
					vmObj.bgValues = jp.readDoubleArray();
				}
				break;
			case END_OBJECT:
				nest = 0;
				break;
			}
		}
	}	

	/**
	 * Writes an object holding key and msg, or a null field when msg is null, with a parent link.
	 * The parent is the URL up to and including "/vm": for example ".../vm/m1/" is trimmed to
	 * ".../vm/m1", and the parent becomes ".../vm".
	 */
	private static void writeMsgWithLinks(JsonGenerator gen, String key, String msg, String baseUrl) 
		throws Exception {
		gen.writeStartObject();
		if (msg == null) {
			gen.writeNullField(key);
		} else {
			JSONUtil.writeField(gen, key, msg);
		}
		gen.writeArrayFieldStart("links");
		String url = baseUrl;
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() -1);
		}
		int index = url.lastIndexOf("/vm/");
		JSONUtil.writeLink(gen, "parent", url.substring(0, index + 3));
		gen.writeEndArray();
		gen.writeEndObject();
	}

	/**
	 * Writes the links array for one mosaic under an object the caller has opened. The trailing
	 * slash is dropped, and the name is appended when it appears nowhere in the URL; for example
	 * ".../vm" with name m1 gives ".../vm/m1". Self, rasterImage, rasterData and statistics links
	 * are derived from that URL, and parent is the URL without its last segment.
	 */
	private static void generateLinksForVmObject(JsonGenerator gen, String baseUrl, String vmname) 
		throws Exception {
		gen.writeArrayFieldStart("links");
		String url = baseUrl;
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() -1);
		}
		if (url.lastIndexOf(vmname) < 0) {
			url = url + "/" + vmname;
		}
		JSONUtil.writeLink(gen, "self", url);
		JSONUtil.writeLink(gen, "rasterImage", url + "/rasterImage");
		JSONUtil.writeLink(gen, "rasterData", url + "/rasterData");
		JSONUtil.writeLink(gen, "statistics", url + "/statistics");
		JSONUtil.writeLink(gen, "parent", url.substring(0, url.lastIndexOf("/")));
		gen.writeEndArray();
	}
	
	/**
	 * Builds a VmObject from the current row and writes it as a complete object with name,
	 * definition, metadata and links.
	 */
	private static void generateVmObjectResponse(ResultSet rset, JsonGenerator gen, String baseUrl)
		throws Exception {
		VmObject vmObj = new VmObject(rset);
		gen.writeStartObject();
		JSONUtil.writeField(gen, "name", rset.getString("VMNAME"));
		generateVmObjectResponse(vmObj, gen);
		generateLinksForVmObject(gen, baseUrl, rset.getString("VMNAME"));
		gen.writeEndObject();
	}

	/**
	 * Writes into an object the caller has already opened: the vmDefinition object, then the
	 * registry metadata fields that are present.
	 */
	private static void generateVmObjectResponse(VmObject vmObj, JsonGenerator gen)
		throws Exception {
		gen.writeFieldName("vmDefinition");
		vmObj.generateJSON(gen);
		if (vmObj.hasMaxPlevel == true) {
			JSONUtil.writeField(gen, "pyramidMaxLevel", vmObj.maxPlevel);
		}
		if (vmObj.hasNBands == true) {
			JSONUtil.writeField(gen, "maxNumberOfBand", vmObj.nbands);
		}
		if (vmObj.cellDepth != null) {
			JSONUtil.writeField(gen, "cellDepth", vmObj.cellDepth);
		}
		if (vmObj.dimSize != null) {
			JSONUtil.writeArray(gen, "dimensionSize", vmObj.dimSize);
		}
		if (vmObj.spatialExtent != null) {
			// The extent is converted to geometry JSON text and written raw, so it appears as a
			// nested object rather than a string.
			String sen = SdoGeomJSON.toSdoGeomJson(vmObj.spatialExtent, 
				new Rsid(vmObj.spatialExtent.getSRID()));
			gen.writeFieldName("spatialExtent");
			gen.writeRawValue(sen);
		}
	}		

	/**
	 * Reads per-band statistics and histograms from the row, derives median, mode and sum from the
	 * histograms, and writes one statistics object per band plus self and parent links. Bands
	 * without a histogram get only min, max, mean and std.
	 */
	private static void generateVmStatsResponse(ResultSet rset, JsonGenerator gen, String baseUrl)
		throws Exception {
		double[] mins = null;
		double[] maxs = null;
		double[] means = null;
		double[] stds = null;
		double[] medians = null;
		double[] modes = null;
		double[] sums = null;
		double[][] histVals = null;
		long[][] histCounts = null;	

		Array array = rset.getArray("MINS");
		if (array != null) {
			BigDecimal[] bvalues = (BigDecimal[]) array.getArray();
			mins = new double[bvalues.length];
			for (int i = 0; i < bvalues.length; i++) {
				mins[i] = bvalues[i].doubleValue();
			}
		}
		array = rset.getArray("MAXS");
		if (array != null) {
			BigDecimal[] bvalues = (BigDecimal[]) array.getArray();
			maxs = new double[bvalues.length];
			for (int i = 0; i < bvalues.length; i++) {
				maxs[i] = bvalues[i].doubleValue();
			}
		}
		array = rset.getArray("MEANS");
		if (array != null) {
			BigDecimal[] bvalues = (BigDecimal[]) array.getArray();
			means = new double[bvalues.length];
			for (int i = 0; i < bvalues.length; i++) {
				means[i] = bvalues[i].doubleValue();
			}
		}
		array = rset.getArray("STDS");
		if (array != null) {
			BigDecimal[] bvalues = (BigDecimal[]) array.getArray();
			stds = new double[bvalues.length];
			for (int i = 0; i < bvalues.length; i++) {
				stds[i] = bvalues[i].doubleValue();
			}
		}
		array = rset.getArray("HIST_VALS");
		if (array != null) {
			Object[] dataArr_dst = (Object[]) array.getArray();
			histVals = new double[dataArr_dst.length][];
			for (int i = 0; i < dataArr_dst.length; i++) {
				BigDecimal[] bvalues = dataArr_dst[i] == null ? null : (BigDecimal[]) ((Array)dataArr_dst[i]).getArray();
				if (bvalues != null) {
					histVals[i] = new double[bvalues.length];
					for (int j = 0; j < bvalues.length; j++)
						histVals[i][j] = bvalues[j].doubleValue();
				} else {
					histVals[i] = null;
				}
			}
		}

		array = rset.getArray("HIST_COUNTS");
		if (array != null) {
			Object[] dataArr_dst = (Object[]) array.getArray();
			histCounts = new long[dataArr_dst.length][];			
			for (int i = 0; i < dataArr_dst.length; i++) {
				BigDecimal[] bvalues = dataArr_dst[i] == null ? null : (BigDecimal[]) ((Array)dataArr_dst[i]).getArray();
				if (bvalues != null) {
					histCounts[i] = new long[bvalues.length];
					for (int j = 0; j < bvalues.length; j++) {
						histCounts[i][j] = bvalues[j].longValue();
					}
				} else {
					histCounts[i] = null;				
				}
			}
		}
		
		// Compute medians, sums and modes.
		if (histCounts != null && histVals != null && histCounts.length == histVals.length) {
			modes = new double[mins.length];
			medians = new double[mins.length];
			sums = new double[mins.length];
			for (int i = 0; i < histCounts.length; i++) {
				if (histCounts[i] == null || histVals[i] == null)
					continue;
				// Mode is the value of the first bin with the highest count; the strict > keeps
				// the earlier bin on ties. Sum is the total of value times count. Example: values
				// [1, 2, 3] with counts [2, 5, 5] give mode 2, a total count of 12 and sum 2 + 10
				// + 15 = 27.
				long count = 0;
				long maxCount = -1;
				sums[i] = 0.0;
				for (int j = 0; j < histCounts[i].length; j++) {
					if (histCounts[i][j] > maxCount) {
						maxCount = histCounts[i][j];
						modes[i] = histVals[i][j];
					}
					count += histCounts[i][j];
					if (histCounts[i][j] > 0)
						sums[i] += histVals[i][j] * histCounts[i][j];
				}
				if (count != 0) {
					// half is (count + 1) / 2. Walking the cumulative counts, the median is the
					// first bin whose cumulative count exceeds half. If the count reaches exactly
					// half and the total is even, the median is the mean of that bin and the next.
					// Example: counts [3, 3] on values [10, 20] give a count of 6 and half of 3,
					// and the cumulative count hits 3 exactly, so the median is 15. Counts [2, 5,
					// 5] give a median of 2.
					long half = (count + 1) / 2;		
					boolean even = (half * 2 == count);
					long cvals = 0;
					for (int j = 0; j < histCounts[i].length; j++) {
						cvals += histCounts[i][j];
						medians[i] = histVals[i][j];
						if (cvals > half) {
							break;
						} else if (cvals == half) {
							if (even && j + 1 < histCounts[i].length)  {
								// using average
								medians[i] = (histVals[i][j] + histVals[i][j + 1]) / 2.0;
							}
							break;
						}
					}
				} else {
					// A band whose histogram counts sum to 0 gets a median and mode of 0.
					medians[i] = 0.0;
					modes[i] = 0.0;
				}
			}
		}
	
		// generate JSON
		gen.writeStartObject();
		// One object is written per entry of mins; with no stored statistics, the array is empty.
		gen.writeArrayFieldStart("statistics");
		if (mins != null && mins.length >= 0) {
			for (int i = 0; i < mins.length; i++) {
				gen.writeStartObject();
				JSONUtil.writeField(gen, "min", mins[i]);
				JSONUtil.writeField(gen, "max", maxs[i]);
				JSONUtil.writeField(gen, "mean", means[i]);
				JSONUtil.writeField(gen, "std", stds[i]);
				// A band without a histogram gets no median, mode or sum.
				if (medians != null && histCounts[i] != null && histVals[i] != null) {
					JSONUtil.writeField(gen, "median", medians[i]);
					JSONUtil.writeField(gen, "mode", modes[i]);
					JSONUtil.writeField(gen, "sum", sums[i]);
				}
				gen.writeEndObject();
			}
		}
		gen.writeEndArray();
		gen.writeArrayFieldStart("links");
		// Self is the request URL as given; parent drops its last path segment.
		JSONUtil.writeLink(gen, "self", baseUrl);	
		JSONUtil.writeLink(gen, "parent", baseUrl.substring(0, baseUrl.lastIndexOf("/")));	
		gen.writeEndArray();
		gen.writeEndObject();		
	}

	/**
	 * Maps a cell depth name to its bits per cell. An unknown name yields -1, which the numofBits
	 * < 8 test in getRasterImageFromVm treats like a sub-byte depth.
	 */
	private static int getCellDepthBits(String celldepth) {
		int numofBits = -1;
		if (celldepth.equals("1BIT"))
			numofBits = 1;
		else if (celldepth.equals("2BIT"))
			numofBits = 2;
		else if (celldepth.equals("4BIT"))
			numofBits = 4;
		else if (celldepth.equals("8BIT_U"))
			numofBits = 8;
		else if (celldepth.equals("8BIT_S"))
			numofBits = 8;
		else if (celldepth.equals("16BIT_U"))
			numofBits = 16;
		else if (celldepth.equals("16BIT_S"))
			numofBits = 16;
		else if (celldepth.equals("32BIT_U"))
			numofBits = 32;
		else if (celldepth.equals("32BIT_S"))
			numofBits = 32;
		else if (celldepth.equals("32BIT_REAL"))
			numofBits = 32;
		else if (celldepth.equals("64BIT_REAL"))
			numofBits = 64;
		else if (celldepth.equals("64BIT_COMPLEX"))
			numofBits = 64;
		else if (celldepth.equals("128BIT_COMPLEX"))
			numofBits = 128;
		return numofBits;
	}

	/**
	 * Supplies the red, green and blue band statistics that image processing needs. Without stored
	 * statistics, all three channels get the full value range of the cell depth with a mean and
	 * std of 0; depths without a case keep min and max at 0. With stored statistics, the first
	 * three selected bands, or stored bands 0 to 2, are used.
	 */
	private static void addStatistics(RasterImage image, VmObject vmObject) {

		if (vmObject.mins == null) {
			double min = 0.0;
			double max = 0.0;
			double mean= 0.0;
			double std = 0.0;
			switch (vmObject.cellDepth) {
			case "1BIT":
				max = 1.0;
				break;
			case "2BIT":
				max = 3.0;
				break;
			case "4BIT":
				max = 15.0;
				break;
			case "8BIT_S":
				min = -128.0;
				max = 127.0;
				break;
			case "16BIT_U":
				max = 65535.0;
				break;
			case "16BIT_S":
				min = -32768.0;
				max = 32767.0;
				break;
			case "32BIT_U":
				max = 4294967294.0;
				break;
			case "32BIT_S":
			case "32BIT_REAL":
				min = -2147483648.0;
				max = 2147483647.0;
				break;
			case "64BIT_REAL":
				min = -9223372036854775808.0;
				max = 9223372036854775807.0;
				break;
			case "64BIT_COMPLEX":
				break;
			}
			if (_debug) {
				System.out.println("Setting the default statistics");
			}
			image.setBandStatistics("red", min, max, mean, std, null);
			image.setBandStatistics("green", min, max, mean, std, null);
			image.setBandStatistics("blue", min, max, mean, std, null);
			return;
		}
		if (_debug) {
			System.out.println("Setting the statistics from GeoRaster object");
		}
		// Each comma-separated item is a single band or an inclusive range, and the bands are
		// taken in order as red, green and blue, stopping after three. The band numbers index the
		// stored arrays directly, so they are zero-based. Example: "3,0-1" gives red from band 3,
		// green from band 0 and blue from band 1.
		if (vmObject.rBandNumbers != null) {
			// parse the virtual mosaic band numbers
			String[] bns = vmObject.rBandNumbers.split(",");
			int nbs = 0;
			String band = null;
			for (int i = 0; i < bns.length; i++ ) {
				String[] rng = bns[i].split("-");
				int nstart = Integer.parseInt(rng[0]);
				int nend = Integer.parseInt(rng[rng.length -1]);
				for (int j = nstart; j <= nend; j++) {
					switch (nbs) {
					case 0:
						band = "red";
						break;
					case 1:
						band = "green";
						break;
					case 2:
						band = "blue";
						break;
					}
					if (_debug) {
						System.out.println("Setting band " + j +" statistics:" + band);
						System.out.println("min " + vmObject.mins[j] + " max " + vmObject.maxs[j]
							+ " std " + vmObject.stds[j] + " mean " + vmObject.means[j]);
					}
					image.setBandStatistics(band, vmObject.mins[j], vmObject.maxs[j], 
						vmObject.stds[j], vmObject.means[j], vmObject.histograms[j]);
					nbs++;
					if (nbs >= 3)
						break;
				}
				if (nbs >= 3)
					break;
			}
		} else {
			// Without a band selection, the statistics of stored bands 0, 1 and 2 are used. With
			// fewer stored bands, the last stored band is used for the remaining channels.
			int g = Math.min(1, vmObject.mins.length - 1);
			int b = Math.min(2, vmObject.mins.length - 1);
			image.setBandStatistics("red", vmObject.mins[0], vmObject.maxs[0], vmObject.stds[0], 
				vmObject.means[0], vmObject.histograms[0]);
			image.setBandStatistics("green", vmObject.mins[g], vmObject.maxs[g], vmObject.stds[g], 
				vmObject.means[g], vmObject.histograms[g]);
			image.setBandStatistics("blue", vmObject.mins[b], vmObject.maxs[b], vmObject.stds[b], 
				vmObject.means[b], vmObject.histograms[b]);
		}
	}

	/*
	 * VirtualMosaic Object Implementation
	 */
	private static class VmObject {
		// mosaicSubset essential parameters
		String[] tableNames = null;
		/**
		 * Source table names and raster column names, matched by position; both are required
		 * whether read from a row or from JSON.
		 */
		String[] columnNames = null;
		/**
		 * Optional per-source conditions; after buildConditions, an entry may be null when its
		 * filter was empty.
		 */
		String[] conditions = null;
		/**
		 * hasOutSRID separates "not given" from an SRID of 0, since getInt and the int field both
		 * default to 0.
		 */
		int outSRID = 0;
		boolean hasOutSRID = false;
		/**
		 * When parsed from request JSON, it holds center or upperleft in any case;
		 * getOutModelCoordLocParam turns it into 0 or 1.
		 */
		String outModelCoordLoc;
		boolean hasOutModelCoordLoc = false;
		/**
		 * Resolution as given at creation, used for validation and stored as given.
		 * outResolutions1 holds the same two values and is the base that the image constructor
		 * scales by the pyramid level.
		 */
		double[] outResolutions  = null;
		double[] outResolutions1 = null;
		String resolutionUnit = null;
		JGeometry referencePoint = null;
		/**
		 * Holds the mosaic options (resampling, common point rule, nodata, fill gap, resolution
		 * filter, color balance, elevation). Its toStrings form is passed to getMosaicSubset.
		 */
		MosaicParameters mosaicParam = new MosaicParameters();
		double[] cbRefValues1 = null;
		double[] cbRefValues2 = null;
		/**
		 * The color-balance reference is either this raster or the pair of value arrays; the row
		 * constructor and registerVm give the raster priority.
		 */
		SdoGeoRaster cbRefRaster = null;
		double[] bgValues = null;

		// regitry metadata
		int maxPlevel = 0;
		/**
		 * The has flags mark whether the registry column was non-null, so the response writes
		 * pyramidMaxLevel and maxNumberOfBand only when stored.
		 */
		boolean hasMaxPlevel = false;
		int nbands = 0;
		boolean hasNBands = false;
		String cellDepth = null;
		int[] dimSize = null;
		JGeometry spatialExtent = null;
	
		/**
		 * Per-band statistics indexed by zero-based band number, null when the registry stored
		 * none; addStatistics reads them by that index.
		 */
		double[] mins = null;
		double[] maxs = null;
		double[] means = null;
		double[] stds = null;
		GeorHistogram histograms[] = null;

		// render specific for Vm 
		int rPyramidLevel = 0;
		String rBandNumbers = null;
		JGeometry rCropArea = null;
		/**
		 * Interleaving passed to getMosaicSubset and RasterData; the constructor switches it to
		 * BIP when a nodata mapping is transparent.
		 */
		String rInterleaving = "BSQ";

		/**
		 * Loads a registry row by column name. Table and column names are required, and a null
		 * there is a 500. The color-balance fields are read only when a balance method is stored,
		 * and then a reference table wins over reference values. Histograms are built only for
		 * bands that have both values and counts.
		 */
		VmObject(ResultSet rset) throws Exception {
			Array array = rset.getArray("TABLENAMES");
			if (array == null) 
				throw new SdoGeorRS.GeorRestException(500, 
					"invalid table names definition in registry");
			tableNames = (String[]) array.getArray();

			array = rset.getArray("COLUMNNAMES");
			if (array == null)
				throw new SdoGeorRS.GeorRestException(500, 
					"invalid column names definition in registry");
			columnNames = (String[]) array.getArray();
			array = rset.getArray("CONDITIONS");
			if (array != null) {
				conditions = (String[]) array.getArray();
			}
			// getInt returns 0 for SQL NULL, so wasNull decides whether an SRID was stored.
			outSRID = rset.getInt("OUTSRID");
			if (!rset.wasNull()) {
				hasOutSRID = true;
			}
			String elevationParam = rset.getString("ELEVATIONPARAM");
			if (elevationParam != null)
				mosaicParam.setVmElevationParam(rset.getString("ELEVATIONPARAM"));
			outModelCoordLoc = rset.getString("OUTMODELCOORDLOC");
			Array resArray = rset.getArray("OUTRESOLUTIONS");
			if (resArray != null) {
				BigDecimal[] dvalues = (BigDecimal[]) resArray.getArray();
				outResolutions = new double[dvalues.length];
				for (int i = 0; i < dvalues.length; i++)
					outResolutions[i] = dvalues[i].doubleValue();
			}
			array = rset.getArray("OUTRESOLUTIONS1");
			if (resArray != null) {
				BigDecimal[] dvalues = (BigDecimal[]) array.getArray();
				outResolutions1 = new double[dvalues.length];
				for (int i = 0; i < dvalues.length; i++)
					outResolutions1[i] = dvalues[i].doubleValue();
			}
			resolutionUnit = rset.getString("RESOLUTIONUNIT");
			Struct struct = (Struct) rset.getObject("REFERENCEPOINT");
			if (struct != null) {			
				referencePoint = JGeometry.loadJS(struct);
			}
			String sparam = rset.getString("RESAMPLINGMETHOD");
			if (sparam != null)		
				mosaicParam.setResamplingMode(sparam);

			// The tolerance is read as a float and is set only when the column is not NULL.
			float fvalue = rset.getFloat("RESAMPLINGTOLERANCE");
			if (!rset.wasNull())
				mosaicParam.setResamplingTolerance(fvalue);

			sparam = rset.getString("COMMONPOINTRULE");
			if (sparam != null)
				mosaicParam.setCommonPointRule(sparam);
			
			sparam = rset.getString("NODATA");
			if (sparam != null)
				mosaicParam.setIncludeNODATA(Boolean.parseBoolean(sparam));

			sparam = rset.getString("FILLGAP");
			if (sparam != null)
				mosaicParam.setFillGap(Boolean.parseBoolean(sparam));
				
			sparam = rset.getString("RESFILTER");
			if (sparam != null)
				mosaicParam.setApplyResolutionFilter(Boolean.parseBoolean(sparam));
				
			sparam = rset.getString("CBMETHOD");
			if (sparam != null) {
				mosaicParam.setColorBalance(sparam);
				
				sparam = rset.getString("CBREFMETHOD");
				if (sparam != null)
					mosaicParam.setCBReference(sparam);
				
				// Once a reference table is stored, its raster ID must be present too; a NULL ID
				// is a 500.
				sparam = rset.getString("CBREFIMAGERDT");				
				if (sparam != null) {
					int nvalue = rset.getInt("CBREFIMAGERID");
					if (rset.wasNull()) 
						throw new SdoGeorRS.GeorRestException(500, 
							"nul reference image ID");
					cbRefRaster = new SdoGeoRaster(sparam, new NUMBER(nvalue));
				} else {
					array = rset.getArray("CBREFVALUES1");
					if (array != null) {
						BigDecimal[] dvalues = (BigDecimal[]) array.getArray();
						cbRefValues1 = new double[dvalues.length];
						for (int i = 0; i < dvalues.length; i++)
							cbRefValues1[i] = dvalues[i].doubleValue();
					}

					array = rset.getArray("CBREFVALUES2");
					if (array != null) {
						BigDecimal[] dvalues = (BigDecimal[]) array.getArray();
						cbRefValues2 = new double[dvalues.length];
						for (int i = 0; i < dvalues.length; i++)
							cbRefValues2[i] = dvalues[i].doubleValue();
					}
				}
			}
			array = rset.getArray("BGVALUES");
			if (array != null) {
				if (_debug) {
					System.out.println("Gettig bgvalues from registry ...");
				}
				BigDecimal[] dvalues = (BigDecimal[]) array.getArray();
				bgValues = new double[dvalues.length];
				for (int i = 0; i < dvalues.length; i++)
					bgValues[i] = dvalues[i].doubleValue();
			}

			maxPlevel = rset.getInt("PYRAMIDMAXLEVEL");
			if (!rset.wasNull()) 
				hasMaxPlevel = true;
			
			nbands = rset.getInt("MAXNUMBEROFBAND");
			if (!rset.wasNull())
				hasNBands = true;
			cellDepth = rset.getString("CELLDEPTH");
			array = rset.getArray("DIMENSIONSIZE");
			if (array != null) {
				BigDecimal[] bvalues = (BigDecimal[]) array.getArray();
				dimSize = new int[bvalues.length];
				for (int i = 0; i < bvalues.length; i++)
					dimSize[i] = bvalues[i].intValue();
			}
			struct = (Struct) rset.getObject("SPATIALEXTENT");
			if (struct != null) {			
				spatialExtent = JGeometry.loadJS(struct);
			}
			array = rset.getArray("MINS");
			if (array != null) {
				BigDecimal[] bvalues = (BigDecimal[]) array.getArray();
				mins = new double[bvalues.length];
				for (int i = 0; i < bvalues.length; i++)
					mins[i] = bvalues[i].doubleValue();
			}
			array = rset.getArray("MAXS");
			if (array != null) {
				BigDecimal[] bvalues = (BigDecimal[]) array.getArray();
				maxs = new double[bvalues.length];
				for (int i = 0; i < bvalues.length; i++)
					maxs[i] = bvalues[i].doubleValue();
			}
			array = rset.getArray("MEANS");
			if (array != null) {
				BigDecimal[] bvalues = (BigDecimal[]) array.getArray();
				means = new double[bvalues.length];
				for (int i = 0; i < bvalues.length; i++)
					means[i] = bvalues[i].doubleValue();
			}
			array = rset.getArray("STDS");
			if (array != null) {
				BigDecimal[] bvalues = (BigDecimal[]) array.getArray();
				stds = new double[bvalues.length];
				for (int i = 0; i < bvalues.length; i++)
					stds[i] = bvalues[i].doubleValue();
			}

			// Values and counts are read as sets of per-band arrays, where a null inner array
			// marks a band with no histogram.
			array = rset.getArray("HIST_VALS");
			double[][] histVals = null;
			long[][]   histCounts = null;
			if (array != null) {
				Object[] dataArr_dst = (Object[])array.getArray();
				histVals = new double[dataArr_dst.length][];
				for (int i = 0; i < dataArr_dst.length; i++) {
					BigDecimal[] bvalues = dataArr_dst[i] == null ? null : (BigDecimal[]) ((Array)dataArr_dst[i]).getArray();
					if (bvalues != null) {
						histVals[i] = new double[bvalues.length];
						for (int j = 0; j < bvalues.length; j++)
							histVals[i][j] = bvalues[j].doubleValue();
					} else {
						histVals[i] = null;
					}
				}
			}
			array = rset.getArray("HIST_COUNTS");
			if (array != null) {
				Object[] dataArr_dst = (Object[])array.getArray();
				histCounts = new long[dataArr_dst.length][];
				for (int i = 0; i < dataArr_dst.length; i++) {
					BigDecimal[] bvalues = dataArr_dst[i] == null ? null : (BigDecimal[]) ((Array)dataArr_dst[i]).getArray();
					if (bvalues != null) {
						histCounts[i] = new long[bvalues.length];
						for (int j = 0; j < bvalues.length; j++)
							histCounts[i][j] = bvalues[j].longValue();
					} else {
						histCounts[i] = null;
					}
				}
			}            
			// A GeorHistogram is made for a band only when both its values and its counts are
			// present; otherwise its slot is null.
			if (histCounts != null && histVals != null) {
				histograms = new GeorHistogram[histVals.length];
				for (int i = 0; i < histVals.length; i++) {
					if (histVals[i] != null && histCounts[i] != null) {
						histograms[i] = new GeorHistogram();
						histograms[i].setValueAndCount(histVals[i], histCounts[i]);
					} else {
						histograms[i] = null;
					}
				}
			}
		}

		/**
		 * Parses a creation request body, which must start with a JSON object. Keys are matched
		 * without regard to case, and keys not listed here are passed over. sourceImages must
		 * supply tableNames and columnNames. outModelCoordLoc must be center or upperleft. A
		 * colorBalance object must include balanceMethod. Violations raise 400.
		 */
		VmObject(Reader reader) throws Exception {
			try (JsonParser jp = new JsonParser(reader)) {
				if (jp.next() != JsonParser.Event.START_OBJECT)
					throw new SdoGeorRS.GeorRestException(400, 
						"missing request body");
				while (jp.hasNext()) {
					JsonParser.Event event = jp.next();
					switch (event) {
					case KEY_NAME:
						String key = jp.getString();
						// sourceImages must be an object; its nesting count ends at the first
						// END_OBJECT, because arrays inside it are consumed by readStringArray.
						if ("sourceImages".equalsIgnoreCase(key)) {
							if (jp.next() != JsonParser.Event.START_OBJECT)
								throw new SdoGeorRS.GeorRestException(400,
									"sourceImages must be specified");
							int nest = 1;
							while (nest != 0) {
								event = jp.next();
						 		switch (event) {
								case KEY_NAME:
									key = jp.getString();
									if ("tableNames".equalsIgnoreCase(key)) {
										jp.next();
										tableNames = jp.readStringArray();
									} else if ("columnNames".equalsIgnoreCase(key)) {
										jp.next();
										columnNames = jp.readStringArray();
									} else if ("conditions".equalsIgnoreCase(key)) {
										jp.next();
										conditions = jp.readStringArray();
									} 
									break;
								case END_OBJECT:
									nest = 0;
								}
							}
							if (tableNames == null || columnNames == null)
								throw new SdoGeorRS.GeorRestException(400,
									"invalid tableNames or columnNames");
						} else if ("outSRID".equalsIgnoreCase(key)) {
							jp.next();
							outSRID = jp.getInt();
							hasOutSRID = true;
						} else if ("elevationParam".equalsIgnoreCase(key)) {
							jp.next();
							mosaicParam.setVmElevationParam(jp.getString());
						} else if ("outModelCoordLoc".equalsIgnoreCase(key)) {
							jp.next();
							outModelCoordLoc = jp.getString();
							hasOutModelCoordLoc = true;
							if (!"center".equalsIgnoreCase(outModelCoordLoc) && 
								!"upperleft".equalsIgnoreCase(outModelCoordLoc)) {
								throw new SdoGeorRS.GeorRestException(400,
									"invalid outModelCoordLoc parameter");
							}
						} else if ("outResolutions".equalsIgnoreCase(key)) {
							// The value array must have exactly two numbers, X and Y. It is copied
							// into outResolutions1 so that image requests have a base resolution
							// apart from the stored request value.
							if (jp.next() != JsonParser.Event.START_OBJECT)
								throw new SdoGeorRS.GeorRestException(400,
									"sourceImages must be specified");		
							int nest = 1;
							while (nest != 0) {
								event = jp.next();
								switch (event) {
								case KEY_NAME:
									key = jp.getString();
									if ("value".equalsIgnoreCase(key)) {
										if (jp.next() != JsonParser.Event.START_ARRAY)
											throw new SdoGeorRS.GeorRestException(400, 
												"invalid out resolution value");
										outResolutions = jp.readDoubleArray();
										if (outResolutions.length != 2)
											throw new SdoGeorRS.GeorRestException(400, 
												"Invalid outResolutions");
										outResolutions1 = new double[2];
										System.arraycopy(outResolutions, 0, outResolutions1, 0, 2);
									} else if ("unit".equalsIgnoreCase(key)) {
										jp.next();
										resolutionUnit = jp.getString();
									}
									break;
								case END_OBJECT:
									nest = 0;
								}
							}
						} else if ("referencePoint".equalsIgnoreCase(key)) {
							jp.next();
							referencePoint = JSONUtil.getJGeometry(jp.readJSONObject());
						} else if ("resamplingMethod".equalsIgnoreCase(key)) {
							jp.next();
							mosaicParam.setResamplingMode(jp.getString());
						} else if ("resamplingTolerance".equalsIgnoreCase(key)) {
							jp.next();
							double tolerance = jp.getDouble();
							if (tolerance < 0 || tolerance > 0.5)
								throw new SdoGeorRS.GeorRestException(400,
									"resamplingTolerance must between 0 and 0.5");
							else
								mosaicParam.setResamplingTolerance(tolerance);
						} else if ("commonPointRule".equalsIgnoreCase(key)) {
							jp.next();
							mosaicParam.setCommonPointRule(jp.getString());
						} else if ("nodata".equalsIgnoreCase(key)) {
							jp.next();
							mosaicParam.setIncludeNODATA(jp.getBoolean());
						} else if ("fillGap".equalsIgnoreCase(key)) {
							jp.next();
							mosaicParam.setFillGap(jp.getBoolean());
						} else if ("resFilter".equalsIgnoreCase(key)) {
							jp.next();
							mosaicParam.setApplyResolutionFilter(jp.getBoolean());
						} else if ("colorBalance".equalsIgnoreCase(key)) {
							if (jp.next() != JsonParser.Event.START_OBJECT)
								throw new SdoGeorRS.GeorRestException(400,
									"sourceImages must be specified");
							int nest = 1;		
							while (nest != 0) {
								event = jp.next();
								switch (event) {
								case KEY_NAME:
									key = jp.getString();
									if ("balanceMethod".equalsIgnoreCase(key)) {
										jp.next();
										mosaicParam.setColorBalance(jp.getString());
									} else if ("referenceMethod".equalsIgnoreCase(key)) {
										jp.next();
										mosaicParam.setCBReference(jp.getString());
									} else if ("reference".equalsIgnoreCase(key)) {
										// The reference object takes either values1 and values2
										// arrays or rasterDataTable and rasterID. The raster is
										// set only when both table and ID are present, and the ID
										// must parse as an int.
										jp.next();
										int nest2 = 1;
										String rTable = null;
										String id = null;
										while (nest2 != 0) {
											event = jp.next();
											switch (event) {
											case KEY_NAME:
												key = jp.getString();
												if ("values1".equalsIgnoreCase(key)) {
													jp.next();
													cbRefValues1 = jp.readDoubleArray();
												} else if ("values2".equalsIgnoreCase(key)) {
													jp.next();
													cbRefValues2 = jp.readDoubleArray();
												} else if ("rasterDataTable".equalsIgnoreCase(key)) {
													jp.next();
													rTable = jp.getString();
												} else if ("rasterID".equalsIgnoreCase(key)) {
													jp.next();
													id = jp.getString();
												}
												break;
											case END_OBJECT:
												nest2 = 0;
												break;
											}
										}
										if (rTable != null && id != null)
											cbRefRaster = new SdoGeoRaster(rTable, 
												new NUMBER(Integer.parseInt(id)));
									}
									break;
								case END_OBJECT:
									nest = 0;
									break;
								}
							}
							// A colorBalance object without balanceMethod leaves the method null
							// and is rejected here.
							if (mosaicParam.getColorBalance() == null)
								throw new SdoGeorRS.GeorRestException(400,
									"Missing balanceMethod parameter");
						} else if ("bgValues".equalsIgnoreCase(key)) {
							jp.next();
							bgValues = jp.readDoubleArray();
						}
						break;
					default:					
					}
				}
			} 
		}

		/**
		 * Rewrites each condition through a request Filter into where-condition text plus any
		 * order-by text; a filter that comes out empty turns its entry into null. Must run before
		 * validateVm and registerVm, which use the rewritten conditions.
		 */
		void buildConditions(Connection conn) throws Exception {
			// validate conditions
			if (conditions == null) 
				return;
			for (int i = 0; i < conditions.length; i++) {
				SdoGeorRestDataAPI.Filter filter = new SdoGeorRestDataAPI.Filter(conn);
				filter.processFilter(conditions[i]);
				if (filter.isEmpty()) {
					conditions[i] = null;	
				} else {
					conditions[i] = filter.getWhereConditionValues() + filter.getOrderBy();
				}
				if (_debug) {
					System.out.println("condition is: " + conditions[i]);
				}
			}
		} 
	
		/**
		 * Writes the definition as one object: sourceImages, then only the options that are set,
		 * then color balance and background values. An unset SRID is written as an explicit null.
		 * Reference values are written as cbRefValues1 and cbRefValues2, and the raster ID as
		 * rasterid.
		 */
		void generateJSON(JsonGenerator gen) throws Exception {
			gen.writeStartObject();
			gen.writeFieldName("sourceImages");
			gen.writeStartObject();
			JSONUtil.writeArray(gen, "tableNames", tableNames);
			JSONUtil.writeArray(gen, "columnNames", columnNames);
			JSONUtil.writeArray(gen, "conditions", conditions);
			gen.writeEndObject();

			if (!hasOutSRID) {
				gen.writeNullField("outSRID");
			} else {
				JSONUtil.writeField(gen, "outSRID", outSRID);
			}
			if (mosaicParam.hasVmElevationParam() == true) {
				JSONUtil.writeField(gen, "elevationParam", mosaicParam.getVmElevationParam());
			}
			if (outModelCoordLoc != null)
				JSONUtil.writeField(gen, "OutModelCoordLoc", outModelCoordLoc);
			if (outResolutions != null)
				JSONUtil.writeArray(gen, "outResolutions", outResolutions);
			if (resolutionUnit != null)
				JSONUtil.writeField(gen, "resolutionUnit", resolutionUnit);
			if (referencePoint != null) {
				String jsonStr = SdoGeomJSON.toSdoGeomJson(referencePoint, 
					new Rsid(referencePoint.getSRID()));
				gen.writeFieldName("referencePoint");
				gen.writeRawValue(jsonStr);
			}
			if (mosaicParam.hasResamplingMode() == true) {
				JSONUtil.writeField(gen, "resamplingMethod", mosaicParam.getResamplingMode());
			}
			if (mosaicParam.hasResamplingTolerance() == true) {
				JSONUtil.writeField(gen, "resamplingTolerance", mosaicParam.getResamplingTolerance());
			}
			if (mosaicParam.hasCommonPointRule() == true) {
				JSONUtil.writeField(gen, "commonPointRule", mosaicParam.getCommonPointRule());
			}
			if (mosaicParam.hasIncludeNODATA() == true) {
				JSONUtil.writeField(gen, "nodata", mosaicParam.getIncludeNODATA());
			}
			if (mosaicParam.hasFillGap() == true) {
				JSONUtil.writeField(gen, "fillgap", mosaicParam.getFillGap());
			}
			if (mosaicParam.hasResolutionFilter() == true) {
				JSONUtil.writeField(gen, "resFilter", mosaicParam.getApplyResolutionFilter());
			}
			if (mosaicParam.hasColorBalance() == true) {
				gen.writeFieldName("colorBalance");
				gen.writeStartObject();
				JSONUtil.writeField(gen, "balanceMethod", mosaicParam.getColorBalance());
				if (mosaicParam.hasCBReference() == true) {
					JSONUtil.writeField(gen, "referenceMethod", mosaicParam.getCBReference());
				}
				if (cbRefRaster != null) {
					gen.writeFieldName("reference");
					gen.writeStartObject();
					JSONUtil.writeField(gen, "rasterDataTable", cbRefRaster.getRasterDataTable());
					JSONUtil.writeField(gen, "rasterid", cbRefRaster.getRasterID().longValue());
					gen.writeEndObject();
				} else {
					// When color balance is set but no reference raster exists, a reference object
					// is still written, holding whichever value arrays exist, possibly none.
					gen.writeFieldName("reference");
					gen.writeStartObject();
					if (cbRefValues1 != null) {
						JSONUtil.writeArray(gen,"cbRefValues1", cbRefValues1);
					}
					if (cbRefValues2 != null) {
						JSONUtil.writeArray(gen,"cbRefValues2", cbRefValues2);
					}
					gen.writeEndObject();
				}
			}
			if (bgValues != null) {
				JSONUtil.writeArray(gen, "bgValues", bgValues);
			}

			gen.writeEndObject();
		}
	
		/**
		 * JGeoRasterVM builds the mosaic query from names and conditions; validateVm treats a null
		 * result as an invalid definition.
		 */
		String getQueryString(Connection conn) {
			return JGeoRasterVM.buildQuery(conn, tableNames, columnNames, conditions);
		}

		/**
		 * Returns the unit as a "unit=..." parameter string for the validation call, or null.
		 */
		String getResUnitParam() {
			if (resolutionUnit != null) {
				return "unit=" + resolutionUnit;
			}
			return null;
		}

		/**
		 * upperleft in any case maps to 1, and any other stored value to 0; null is kept so that
		 * the mosaic call can use its own default.
		 */
		Integer getOutModelCoordLocParam() {
			if (outModelCoordLoc == null) 
				return null;
			if (outModelCoordLoc.equalsIgnoreCase("UPPERLEFT"))
				return new Integer(1);
			else 
				return new Integer(0);
		}

		/**
		 * Comma-joined form for the getMosaicSubset overload that takes names rather than a query.
		 */
		String getTableNames() {
			if (tableNames == null)
				return null;
			return String.join(",", tableNames);
		}

		String getColumnNames() {
			if (columnNames == null)
				return null;
			return String.join(",", columnNames);
		}

		String getConditions() {
			if (conditions == null)
				return null;
			return String.join(",", conditions);	
		}

		/**
		 * Turns the zero-based band selection into the one-based layer numbers that
		 * getMosaicSubset takes. Example: "0-2,4" becomes "1-3,5". An item with more than one
		 * hyphen adds only its separating comma, and a non-numeric item throws
		 * NumberFormatException.
		 */
		String getLayerNumbers() {
			if (rBandNumbers == null)
				return null;
			StringBuilder sb = new StringBuilder();
			String[] bns = rBandNumbers.split(",");
			for (int i = 0; i < bns.length; i++ ) {
				if (i > 0)
					sb.append(",");	
				String[] rng = bns[i].split("-");
				if (rng.length == 1) {
					sb.append(Integer.parseInt(rng[0]) + 1);
				} else if (rng.length == 2) {
					sb.append(Integer.parseInt(rng[0]) + 1);
					sb.append("-");
					sb.append(Integer.parseInt(rng[1]) + 1);
				}
			}
			return sb.toString();
		}
	}
}
