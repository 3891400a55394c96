package oracle.spatial.georaster.tools.etl.utilities;

public class DescriptionFileHandler {
}
