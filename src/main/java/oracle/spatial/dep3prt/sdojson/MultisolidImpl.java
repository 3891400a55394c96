/*
 * Wraps a non-empty list of solids as a multisolid and takes its coordinate dimension from the
 * first solid. The list is stored as passed and returned directly by solids(), so callers share
 * that same list.
 */
package oracle.spatial.dep3prt.sdojson;

import java.util.List;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonDeserialize()
@JsonSerialize(using = GeometrySerializer.class)
public class MultisolidImpl extends GeomObject implements Multisolid {

    private List<Solid> solids;

    public MultisolidImpl(List<Solid> solids, RsidRef rsref) {
            // A null or empty list fails early, since the dimension lookup reads element 0.
            if (solids == null || solids.size() == 0 ) {
                throw new IllegalArgumentException("Multisolid requires a non-empty set of solids");
            }
            this.solids = solids;
            setRsidRef(rsref);
            setCoordinateDimension(actualCoordinateDimension());
    }

    @Override
    int actualCoordinateDimension() {
        return ((GeomObject) solids.get(0)).actualCoordinateDimension();
    }

    @Override
    public List<Solid> solids() {
        return solids;
    }

    @Override
    public int numSolids() {
        return solids.size();
    }

    @Override
    public Solid solid(int i) {
        return solids.get(i);
    }


}
