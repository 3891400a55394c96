/*
 * Declares a mixed geometry collection with indexed access to its members and their types.
 */
package oracle.spatial.dep3prt.sdojson;

import java.util.List;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize()
public interface Collection extends Geometry {

    List<Geometry> geometries();



    int geometryCount();

    Geometry getGeometry(int index);

    GeometryType elementType(int index);

}
