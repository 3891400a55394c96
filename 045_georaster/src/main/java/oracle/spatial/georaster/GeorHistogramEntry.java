package oracle.spatial.georaster;

public class GeorHistogramEntry {
}
