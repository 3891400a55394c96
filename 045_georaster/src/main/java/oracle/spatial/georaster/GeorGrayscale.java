package oracle.spatial.georaster;

public class GeorGrayscale {
}
