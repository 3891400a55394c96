package oracle.spatial.geometry;

public class UnitSphere {
}
