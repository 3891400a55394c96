package oracle.spatial.georaster.tools.etl.gdal;

public class CommandlineProgressCallback {
}
