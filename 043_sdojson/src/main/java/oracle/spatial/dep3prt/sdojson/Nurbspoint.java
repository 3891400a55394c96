package oracle.spatial.dep3prt.sdojson;

import oracle.spatial.util.jsonproc.annotation.JsonDeserialize;

@JsonDeserialize(as = NurbspointImpl.class)
public interface Nurbspoint {

     Directposition weightedpoint();
     double weight();


}
