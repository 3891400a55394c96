package oracle.spatial.dep3prt.sdojson;

import oracle.spatial.util.jsonproc.annotation.JsonDeserialize;

/**
 * Parsed by KnotDeserializer from an object with value and multiplicity members.
 */
@JsonDeserialize(using = KnotDeserializer.class, as = KnotImpl.class)
public interface Knot {

    double value();

    int multiplicity();
}
