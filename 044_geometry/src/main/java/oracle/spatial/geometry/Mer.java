package oracle.spatial.geometry;

public class Mer {
}
