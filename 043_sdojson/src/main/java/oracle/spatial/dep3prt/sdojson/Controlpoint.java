package oracle.spatial.dep3prt.sdojson;

import oracle.spatial.util.jsonproc.annotation.JsonDeserialize;

/**
 * Read through ControlpointImpl, as an object holding a nurbspoint.
 */
@JsonDeserialize(as = ControlpointImpl.class)
public interface Controlpoint {

    Directposition weightedpoint();

    double weight();
}
