package oracle.spatial.dep3prt.sdojson;

public class GeometrySerializer {
}
