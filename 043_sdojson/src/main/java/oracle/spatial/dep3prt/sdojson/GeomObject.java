package oracle.spatial.dep3prt.sdojson;

public abstract class GeomObject {
}
