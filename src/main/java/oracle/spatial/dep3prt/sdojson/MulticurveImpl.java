/*
 * Groups one or more curves into a collection geometry of topological dimension 1 and exposes them
 * as a list or by index. At construction it takes the coordinate dimension from the first curve
 * and pushes the collection's reference system down to each curve.
 */
package oracle.spatial.dep3prt.sdojson;

import java.util.Arrays;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class MulticurveImpl extends GeomObject implements Collection {


    /**
     * Serialized under the JSON name curves. Arrays.asList in geometries() returns a view backed
     * by this same array.
     */
    @JsonProperty("curves")
    private Curve[] curves;

    public MulticurveImpl(Curve[] curves, RsidRef rsref) {
        // An empty array is rejected because the coordinate dimension is read from element 0.
        if (curves.length < 1) {
            throw new IllegalArgumentException("Multicurve can not be created empty");
        }
        this.curves = curves;
        setRsidRef(rsref);
        setCoordinateDimension(actualCoordinateDimension());
    }

    @Override
    public GeometryType getType() {
        return GeometryType.COLLECTION;
    }

    @Override
    public int topologicalDimension() {
        return 1;
    }

    @Override
    public List<Geometry> geometries() {
        return Arrays.asList(curves);
    }

    @Override
    public int geometryCount() {
        return curves.length;
    }

    @Override
    public Geometry getGeometry(int i) {
        return curves[i];
    }

    @Override
    public GeometryType elementType(int i) {
        return curves[i].getType();
    }

    /**
     * Passes the inherited field, just set by the super call, to every curve so that all members
     * share one reference system. Each curve must be a GeomObject for the cast to succeed.
     */
    @Override
    void setRsidRef(RsidRef rsref) {
        super.setRsidRef(rsref);
        for(Curve curve :  curves) {
            ((GeomObject) curve).setRsidRef(rsidRef);
        }
    }
    
    @Override
    int actualCoordinateDimension() {
        return ((GeomObject) curves[0]).actualCoordinateDimension();
    }
}
