package oracle.spatial.georaster;

public class GeorHistogram {
}
