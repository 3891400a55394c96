/*
 * Declares a knot as a value with a multiplicity, read through KnotDeserializer.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(using = KnotDeserializer.class, as = KnotImpl.class)
public interface Knot {

    double value();

    int multiplicity();
}
