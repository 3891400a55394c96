package oracle.spatial.georaster;

public class GeorColormap {
}
