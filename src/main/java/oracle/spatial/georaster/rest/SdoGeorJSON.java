/*
 * Builds the JSON text for a JGeoRaster by hand, one member per line: raster type, spatial extent,
 * raster data table, raster ID and metadata, in that order. Each member is written as null when
 * its value is absent.
 */
package oracle.spatial.georaster.rest;

import java.sql.SQLException;

import oracle.spatial.dep3prt.sdojson.Rsid;
import oracle.spatial.dep3prt.sdojson.SdoGeomJSON;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.JGeoRasterMeta;
import oracle.sql.NUMBER;

public class SdoGeorJSON {
    public static String toGeorJson(JGeoRaster georaster) throws SQLException, GeoRasterException{
        StringBuilder json = new StringBuilder();
        int rasterType = georaster.getRasterType();
        // A raster type of 0 is written as null.
        if(rasterType!=0)
            json.append("{\n\"rasterType\":").append(rasterType);
        else
            json.append("{\n\"rasterType\":null");

        JGeometry extent = georaster.getSpatialExtent();
        if(extent != null)
            json.append(",\n\"spatialExtent\":").append(SdoGeomJSON.toSdoGeomJson(extent, new Rsid(extent.getSRID())));
        else
            json.append(",\n\"spatialExtent\":null");

        String table = georaster.getRasterDataTable();
        if(table!=null) json.append(",\n\"rasterDataTable\":\"").append(table).append("\"");
        else json.append(",\n\"rasterDataTable\":null");
        NUMBER rid = georaster.getRasterID();
        // The raster ID is written as a plain long number.
        if(rid!=null) json.append(",\n\"rasterID\":").append(rid.longValue());
        else json.append(",\n\"rasterID\":null");
        JGeoRasterMeta meta = georaster.getMetadataObject();

        if(meta!=null) json.append(",\n\"metadata\":").append(meta.getJSONString(103));
        else json.append(",\n\"metadata\":null");

        json.append("\n}\n");

        return json.toString();
    }

}
