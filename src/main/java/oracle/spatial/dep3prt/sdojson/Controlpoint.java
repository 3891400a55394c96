/*
 * Declares a control point exposing a weighted position and its weight, deserialized as
 * ControlpointImpl.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(as = ControlpointImpl.class)
public interface Controlpoint {

    Directposition weightedpoint();

    double weight();
}
