package oracle.spatial.georaster;

public class GCPPoint {
}
