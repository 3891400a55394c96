package oracle.spatial.geometry;

public class CoordSysInfo {
}
