/*
 * Declares a weighted NURBS position, deserialized as NurbspointImpl.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(as = NurbspointImpl.class)
public interface Nurbspoint {

     Directposition weightedpoint();
     double weight();


}
