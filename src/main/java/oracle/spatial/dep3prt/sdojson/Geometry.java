/*
 * Defines the contract every geometry answers: its type, reference, dimensions and whether a
 * compact description exists. JSON goes through GeometrySerializer and GeometryDeserializer with
 * no type id, and these accessors are kept out of the output.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
@JsonDeserialize(using = GeometryDeserializer.class)
@JsonSerialize(using = GeometrySerializer.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public interface Geometry {


    @JsonIgnore
    default boolean isEmpty() {
        return getType() == GeometryType.EMPTY;
    }

    @JsonIgnore
    Rsid getRsid();

    @JsonIgnore
    int spatialDimension();

    /**
     * A getter for coordinateDimension.
     *
     * @return coordinateDimension
     */
    @JsonIgnore
    int coordinateDimension();

    @JsonIgnore
    int topologicalDimension();

    @JsonIgnore
    default boolean hasCompactDescription() {
        return false;
    }

    @JsonIgnore
    GeometryType getType();
}
