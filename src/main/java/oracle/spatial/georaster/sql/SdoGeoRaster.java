package oracle.spatial.georaster.sql;

import oracle.spatial.georaster.JGeoRaster;
import oracle.sql.NUMBER;

/**
 * Names one GeoRaster object for the SDO_GEOR package wrappers: by its raster data table and
 * raster ID, which is how the database finds it.
 */
public class SdoGeoRaster {

    private final String m_rasterDataTable;
    private final NUMBER m_rasterID;

    public SdoGeoRaster(String rasterDataTable, NUMBER rasterID) {
        m_rasterDataTable = rasterDataTable;
        m_rasterID = rasterID;
    }

    /**
     * The GeoRaster object a loaded raster stands for.
     */
    public SdoGeoRaster(JGeoRaster georaster) {
        this(georaster.getRasterDataTable(), georaster.getRasterID());
    }

    public String getRasterDataTable() {
        return m_rasterDataTable;
    }

    public NUMBER getRasterID() {
        return m_rasterID;
    }

    @Override
    public String toString() {
        // The result has the form table:id. A null raster ID prints as "null", so table RDT_1 with
        // no ID gives "RDT_1:null".
        return m_rasterDataTable + ":" + (m_rasterID == null ? null : m_rasterID.stringValue());
    }
}
