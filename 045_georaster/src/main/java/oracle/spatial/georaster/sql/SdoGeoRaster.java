package oracle.spatial.georaster.sql;

public class SdoGeoRaster {
}
