/*
 * Turns a JSON object into a Geometry. It accepts either GeoJSON, meaning a "type" plus
 * "coordinates" or "geometries", or an object whose field names name geometry kinds such as point,
 * polygon or solid. deserialize reads the whole input into a tree, and parseGeometry first tries
 * parseGeoJson; if that returns null, it scans every field and builds zero or more geometries from
 * each recognised one. Coordinate arrays go through CoordTree, while nested objects are handed
 * back to the mapper with treeToValue. All results share one RsidRef, and formGeometry decides
 * whether a single geometry or a CollectionImpl becomes the root recorded on it.
 */
package oracle.spatial.dep3prt.sdojson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import oracle.spatial.dep3prt.sdojson.CoordTree.CoordTreeArray;
import oracle.spatial.dep3prt.sdojson.CoordTree.CoordTreeInternal;
import oracle.spatial.dep3prt.sdojson.Rsid.Parameter;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

class GeometryDeserializer extends StdDeserializer<Geometry> {

   /**
    * Each call returns a fresh RsidRef built from two nulls, so each top-level deserialization
    * gets its own shared reference.
    */
   public RsidRef getInitialRsidRef() {
      return new RsidRef(null, null);
   }

   GeometryDeserializer() {
      super(Geometry.class);
   }

   @Override
   public Geometry deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
      // The codec cast requires a parser created by an ObjectMapper, and reading the full tree
      // first lets fields be inspected in any order.
      ObjectMapper mapper = (ObjectMapper) p.getCodec();
      JsonNode tree = mapper.readTree(p);

      return parseGeometry(tree, p, mapper, getInitialRsidRef());
   }

   private Geometry parseGeometry(@SuppressWarnings("hiding") JsonNode tree, JsonParser p, ObjectMapper mapper, RsidRef requestedRsid) throws JsonProcessingException {
      RsidRef rsid = requestedRsid;
      ArrayList<Geometry> geometries = new ArrayList<>();

      // geojson check
      JsonNode typename = tree.get("type");
      // Having "type" only makes GeoJSON a candidate. parseGeoJson returns null when the
      // coordinates don't fit the type, and parsing then falls through to the field-name form
      // below.
      if (typename != null) {
         Geometry geojsoned = parseGeoJson(tree, p, mapper, false, rsid);
         if (geojsoned != null) {
            return geojsoned;
         }
      }

      // non-geojson rsid parsing.
      Parameter descriptor = new Parameter();
      // descriptorUsed records whether rsid or srid was given. Only then do the dimension fields
      // go into a new Rsid; otherwise they adjust the existing reference directly.
      boolean descriptorUsed = false;
      JsonNode jstmp;

      if ((jstmp = tree.get("rsid")) != null) {
         descriptor.jsonRsid(jstmp.asText());
         descriptorUsed = true;
      }

      if ((jstmp = tree.get("srid")) != null) {
         descriptor.srid(jstmp.asInt());
         descriptorUsed = true;
      }

      if ((jstmp = tree.get("coordinatedimension")) != null) {
         if (descriptorUsed) {
            descriptor.coordinateDimension(jstmp.asInt());
         } else {
            rsid.setCoordinateDimension(jstmp.asInt());
         }
      }

      if ((jstmp = tree.get("spatialdimension")) != null) {
         if (descriptorUsed) {
            descriptor.spatialDimension(jstmp.asInt());
         } else {
            rsid.setSpatialDimension(jstmp.asInt());
         }
      }

      // The rsid is replaced before any geometry is built, so every geometry created below sees
      // the new descriptor.
      if (descriptorUsed) {
         rsid.setRsid(new Rsid(descriptor));
      }

      CoordTree tmpCoordinateTree;

      // Iterate over all fields, pulling out to appropriate geometry type.
      int fieldCount = 0;
      int unknownFieldCount = 0;
      int knownFieldCount = 0;

      // Fields are visited in the object's order, and one object can yield several geometries. For
      // example, {"point":[1,2],"line":[[0,0],[1,1]]} gives two, which formGeometry wraps in a
      // collection.
      for (Iterator<String> iterator = tree.fieldNames(); iterator.hasNext(); ) {
         String fieldname = iterator.next();
         JsonNode node = tree.get(fieldname);
         fieldCount++;

         // The tree is reset for each field so an earlier field's tree never carries over.
         // Non-array values, and arrays that wrap non-array entries, leave it null, and the cases
         // then look for nested fields instead.
         tmpCoordinateTree = null;
         if (node.isArray()) {
            try {
               tmpCoordinateTree = CoordTree.parseCoordinates(node);
            } catch (IllegalArgumentException ignored) {

            }
         }

         switch (fieldname) {
            // known but skipped here
            case "rsid":
            case "srid":
            case "coordinatedimension":
            case "spatialdimension": {
               // These fields are counted as known so that an object holding only descriptor
               // fields still reports that it has no geometry.
               knownFieldCount++;
               break;
            }
            case "point": {
               if (tmpCoordinateTree != null) {
                  CoordTreeArray val;
                  // A point takes either a flat list such as [1,2] or one wrapped position such as
                  // [[1,2]]. [[1,2],[3,4]] and deeper nesting are rejected.
                  if (tmpCoordinateTree.depth() == 0) {
                     val = (CoordTreeArray) tmpCoordinateTree;
                  } else if (tmpCoordinateTree.depth() == 1) {
                     ArrayList<CoordTree> children = ((CoordTreeInternal) tmpCoordinateTree).getChildren();
                     if (children.size() == 1) {
                        val = (CoordTreeArray) children.get(0);
                     } else {
                        throw new IllegalArgumentException("Malformed point");
                     }
                  } else {
                     throw new IllegalArgumentException("Malformed point");
                  }
                  geometries.add(new PointImpl(new Directposition(val.getCoords()), null, rsid, Boolean.valueOf(false)));
               } else {
                  // A non-array point, such as an object, is left to the mapper's PointImpl
                  // mapping.
                  Geometry   tmp = mapper.treeToValue(node, PointImpl.class);
                  geometries.add(tmp);
               }
               break;
            }
            case "multipoint": {
               // In the object form, coordinates come from a "datapoints" array inside the field,
               // so null after this means neither form was found.
               if (tmpCoordinateTree == null) {
                  tmpCoordinateTree = CoordTree.parseCoordinates(node, "datapoints");
               }

               if (tmpCoordinateTree != null) {
                  // A multipoint must be a list of positions at depth 1, for example
                  // [[0,0],[1,1]].
                  if (tmpCoordinateTree.depth() != 1) {
                     throw new IllegalArgumentException("Malformed multipoint");
                  } else {
                     geometries.add(new MultipointImpl(tmpCoordinateTree, rsid));
                  }
               } else {
                  throw new IllegalArgumentException("Unable to parse line");
               }

               break;
            }
            case "line":
            case "linestring": {
               if (tmpCoordinateTree == null) {
                  tmpCoordinateTree = CoordTree.parseCoordinates(node, "datapoints");
               }

               if (tmpCoordinateTree != null) {
                  // The optional "optimized" flag is read from the field's own object. For an
                  // array field, get by name returns null, so the flag is null.
                  geometries.add(new Line(CurveInterpolation.LINE, tmpCoordinateTree, rsid, parseOptionalField(mapper, node, "optimized", Boolean.class)));
               } else {
                  throw new IllegalArgumentException("Unable to parse line");
               }

               break;
            }
            case "rectangle": {
               if (tmpCoordinateTree == null) {
                  tmpCoordinateTree = CoordTree.parseCoordinates(node, "datapoints");
               }

               if (tmpCoordinateTree != null) {
                  geometries.add(new RectangleImpl(new DirectpositionArray(tmpCoordinateTree), rsid));
               } else {
                  throw new IllegalArgumentException("Unable to parse rectangle");
               }

               break;
            }
            case "circle": {
               if (tmpCoordinateTree == null) {
                  tmpCoordinateTree = CoordTree.parseCoordinates(node, "datapoints");
               }
               // Having no coordinate array at all selects the center/radius object form, which
               // needs both parts to be present.
               if (tmpCoordinateTree == null) {
                  // center/radius form
                  Directposition center = parseOptionalField(mapper, node, "center", Directposition.class);
                  Double         radius = parseOptionalField(mapper, node, "radius", Double.class);

                  if (center != null && radius != null) {
                     geometries.add(new CircleImpl(center, radius, rsid));
                  } else {
                     throw new IllegalArgumentException("Unable to parse circle form " + node);
                  }

               } else {
                  geometries.add(new CircleImpl(new DirectpositionArray(tmpCoordinateTree), rsid));
               }

               break;
            }
            case "circularstring":
            case "circulararc": {
               if (tmpCoordinateTree == null) {
                  tmpCoordinateTree = CoordTree.parseCoordinates(node, "datapoints");
               }
               // Coordinates are handled as for line, but with circular interpolation.
               geometries.add(new Line(CurveInterpolation.CIRCULAR, tmpCoordinateTree, rsid, parseOptionalField(mapper, node, "optimized", Boolean.class)));
               break;
            }
            case "nurbscurve": {
               // The mapper parses this entirely, and the result is then attached to the shared
               // rsid reference.
               Nurbscurve tmpNurbscurve = mapper.treeToValue(node, NurbscurveImpl.class);
               ((GeomObject) tmpNurbscurve).setRsidRef(rsid);
               geometries.add(tmpNurbscurve);
               break;
            }
            case "compoundcurve": {
               // Each segment gets the shared reference before the segments are combined into one
               // curve.
               Segment[] segments = mapper.treeToValue(node, Segment[].class);
               for (Segment segment : segments) {
                  ((GeomObject) segment).setRsidRef(rsid);
               }
               CurveImpl nurbscurve = new CurveImpl(segments, rsid);
               geometries.add(nurbscurve);
               break;
            }
            case "multicurve": {
               // Each curve is added as its own geometry rather than as one multicurve, so several
               // curves end up in a collection via formGeometry.
               Curve[] geoms = mapper.treeToValue(node, Curve[].class);
               for (Curve geom : geoms) {
                  ((GeomObject) geom).setRsidRef(rsid);
                  geometries.add(geom);
               }
               break;
            }
            case "polygon": {
               // An array gives a ring list with linear interpolation; otherwise an object with a
               // "boundary" array of curves is required.
               if (tmpCoordinateTree != null) {
                  geometries.add(new PolygonImpl(CurveInterpolation.LINE, tmpCoordinateTree, rsid, parseOptionalField(mapper, node, "optimized", Boolean.class)));
               } else {
                  JsonNode boundaryNode = node.get("boundary");

                  if (boundaryNode == null) {
                     throw new IllegalArgumentException("Surface without boundary field, found: " + node);
                  }

                  Curve[] rings = mapper.treeToValue(boundaryNode, Curve[].class);
                  for (Curve ring : rings) {
                     ((GeomObject) ring).setRsidRef(rsid);
                  }
                  // PolygonImpl gets null here instead of rsid, but formGeometry later attaches
                  // the shared reference to every geometry in the list.
                  geometries.add(new PolygonImpl(rings, null));
               }
               break;
            }
            case "curvepolygon": {
               if (tmpCoordinateTree == null) {
                  // The object form reads rings from a "circularstring" field rather than from
                  // "datapoints".
                  tmpCoordinateTree = CoordTree.parseCoordinates(node, "circularstring");
               }
               if (tmpCoordinateTree != null) {
                  geometries.add(new PolygonImpl(CurveInterpolation.CIRCULAR, tmpCoordinateTree, rsid, null));
               } else {
                  throw new IllegalArgumentException("Unable to parse curvepolygon");
               }

               break;
            }
            case "multilinestring": {
               if (tmpCoordinateTree != null) {
                  // Depth 2 means a list of lines, each a list of positions, and each child
                  // becomes a separate Line. For example, [[[0,0],[1,1]],[[2,2],[3,3]]] gives two
                  // lines.
                  if (tmpCoordinateTree.depth() == 2) {
                     ArrayList<CoordTree> children = ((CoordTreeInternal) tmpCoordinateTree).getChildren();
                     for (CoordTree child : children) {
                        geometries.add(new Line(new DirectpositionArray(child), rsid));
                     }
                  } else {
                     throw new IllegalArgumentException("Malformed multilinestring");
                  }
               } else {
                  throw new IllegalStateException("Malformed multilinestring");
               }

               break;
            }
            case "multipolygon": {
               if (tmpCoordinateTree != null) {
                  // Depth 3 means polygons made of rings made of positions, and each child polygon
                  // is added separately with the same optimized flag.
                  if (tmpCoordinateTree.depth() == 3) {
                     ArrayList<CoordTree> children = ((CoordTreeInternal) tmpCoordinateTree).getChildren();
                     for (CoordTree child : children) {
                        geometries.add(new PolygonImpl(CurveInterpolation.LINE, child, rsid, parseOptionalField(mapper, node, "optimized", Boolean.class)));
                     }
                  } else {
                     throw new IllegalArgumentException("Malformed multipolygon");
                  }
               } else {
                  throw new IllegalStateException("Malformed multipolygon");
               }

               break;
            }
            case "polygons": {
               // The mapper builds each entry, and the entries are collected as the polygons of
               // one surface.
               Geometry[] polygons = mapper.treeToValue(node, Geometry[].class);
               ArrayList<Polygon> manifolds = new ArrayList<Polygon>(polygons.length);

               for (int i = 0; i < polygons.length; i++) {
                  if ((polygons[i] instanceof Polygon) == false) {
                     System.out.println("polygons field must be an array of polygons");
                  }

                  manifolds.add((Polygon) polygons[i]);
               }

               geometries.add(new SurfaceImpl(manifolds, rsid));
               break;
            }
            case "surface": {
               // This works like "polygons", except that the array sits under a nested "polygons"
               // field.
               Geometry[] polygons = mapper.treeToValue(node.get("polygons"), Geometry[].class);
               ArrayList<Polygon> manifolds = new ArrayList<Polygon>(polygons.length);

               for (int i = 0; i < polygons.length; i++) {
                  if ((polygons[i] instanceof Polygon) == false) {
                     System.out.println("polygons field must be an array of polygons");
                  }

                  manifolds.add((Polygon) polygons[i]);
               }

               geometries.add(new SurfaceImpl(manifolds, rsid));
               break;
            }
            case "box": {
               if (tmpCoordinateTree == null) {
                  tmpCoordinateTree = CoordTree.parseCoordinates(node, "datapoints");
               }

               if (tmpCoordinateTree != null) {
                  geometries.add(new AxisorientedboxImpl(new DirectpositionArray(tmpCoordinateTree), rsid));
               } else {
                  throw new IllegalArgumentException("Unable to parse axisorientedbox");
               }

               break;
            }
            case "solid": {
               // A solid needs a "surfaces" array, and every entry must map to a Surface or
               // parsing stops with an exception.
               JsonNode boundaryNode = node.get("surfaces");

               if (boundaryNode == null) {
                  throw new IllegalArgumentException("solid without array of surfaces, found: " + node);
               }

               Geometry[] surfaces = mapper.treeToValue(boundaryNode, Geometry[].class);
               ArrayList<Surface> surfaceList = new ArrayList<Surface>(surfaces.length);

               for (int i = 0; i < surfaces.length; i++) {
                  if ((surfaces[i] instanceof Surface) == false) {
                     throw new IllegalArgumentException("Each boundary of a solid must be a Surface");
                  }

                  surfaceList.add((Surface) surfaces[i]);
               }

               geometries.add(new SolidImpl(surfaceList, rsid));
               break;
            }
            case "compositesolid": {
               JsonNode boundaryNode = node.get("solids");

               if (boundaryNode == null) {
                  throw new IllegalArgumentException("multisolid without array of solids, found: " + node);
               }

               Geometry[] solids = mapper.treeToValue(boundaryNode, Geometry[].class);
               ArrayList<Solid> solidList = new ArrayList<Solid>(solids.length);

               for (int i = 0; i < solids.length; i++) {
                  if ((solids[i] instanceof Solid) == false) {
                     throw new IllegalArgumentException("Each element of a multisolid must be a solid, got " + solids[i].getClass());
                  }

                  solidList.add((Solid) solids[i]);
               }

               geometries.add(new MultisolidImpl(solidList, rsid));
               break;
            }
            case "geometrycollection": {
               JsonNode subnode;
               if ((subnode = node.get("geometries")) != null) {
                  // Members are parsed by the mapper and added flat, so they join any geometries
                  // built from other fields.
                  geometries.addAll(Arrays.asList(mapper.treeToValue(subnode, Geometry[].class)));
               } else {
                  throw new IllegalArgumentException("geometrycollection without geometries field, found: " + node);
               }
               break;
            }
            case "optimized": {
               // this is a modifier, parsed by handler as necessary, do nothing
               break;
            }
            default: {

               // Unknown fields are tolerated and only matter when no geometry field is present at
               // all.
               unknownFieldCount += 1;
            }

         }
      }

      // Equality means every field was either unknown or a descriptor field. "optimized" counts as
      // neither, so an object whose only field is "optimized" goes on to formGeometry and fails
      // there as empty.
      if (unknownFieldCount + knownFieldCount == fieldCount) {
         StringBuffer found = new StringBuffer();

         for (Iterator<String> iterator = tree.fieldNames(); iterator.hasNext(); ) {
            if (found.length() > 0) {
               found.append(",");
            }
            found.append(iterator.next());
         }

         throw new IllegalArgumentException("No geometry field: (" + found + ")");
      } else {
         Geometry geom = formGeometry(geometries, rsid);
         return geom;
      }
   }

   /**
    * This SRID is applied to GeoJSON input that has no "crs" block.
    */
   private static final int GEOJSON_DEFAULT_SRID = 8307;

   private Geometry parseGeoJson(JsonNode tree, JsonParser p, ObjectMapper mapper, boolean nested, RsidRef requestedRsid) throws JsonProcessingException {
      RsidRef rsid = requestedRsid;

      // nested is true for members of a geometrycollection, which must come back as a Collection
      // so that their geometries can be merged.
      if (rsid == null) {
         rsid = new RsidRef(null, null);
      }

      ArrayList<Geometry> geometries = new ArrayList<>();
      JsonNode typenameNode = tree.get("type");

      if (typenameNode == null) {
         // not geojson
         return null;
      }

      // Lower-casing lets "Point" and "POINT" both match the cases below. An unlisted type leaves
      // the list empty and fails in formGeometry.
      String typename = typenameNode.asText().toLowerCase();

      JsonNode elementCoordinates = tree.get("coordinates");
      CoordTree elementCoords;

      if (elementCoordinates == null) {
         elementCoords = null;
      } else {
         elementCoords = CoordTree.parseCoordinates(elementCoordinates);
      }

      // Returns null (not GeoJSON) when coordinates are missing for a plain type or present on a
      // geometrycollection. For example, {"type":"point"} falls back to field-name parsing.
      if ((elementCoords == null) != typename.equals("geometrycollection")) {
         // if geometrycollection then we don't look for coords.
         return null;
      }

      switch (typename) {
         case "point": {
            CoordTreeArray val;
            if (elementCoords.depth() == 0) {
               val = (CoordTreeArray) elementCoords;
            } else if (elementCoords.depth() == 1) {
               ArrayList<CoordTree> children = ((CoordTreeInternal) elementCoords).getChildren();
               if (children.size() == 1) {
                  val = (CoordTreeArray) children.get(0);
               } else {
                  throw new IllegalArgumentException("Malformed point");
               }
            } else {
               throw new IllegalArgumentException("Malformed point");
            }
            geometries.add(new PointImpl(new Directposition(val.getCoords()), null, rsid, null));
            break;
         }
         case "multipoint": {
            if (elementCoords.depth() != 1) {
               throw new IllegalArgumentException("Malformed multipoint");
            }

            geometries.add(new MultipointImpl(elementCoords, rsid));
            break;
         }
         case "linestring": {
            geometries.add(new Line(new DirectpositionArray(elementCoords), rsid));
            break;
         }
         case "polygon": {
            geometries.add(new PolygonImpl(CurveInterpolation.LINE, elementCoords, rsid, parseOptionalField(mapper, typenameNode, "optimized", Boolean.class)));
            break;
         }
         case "multilinestring": {
            if (elementCoords.depth() == 2) {
               ArrayList<CoordTree> children = ((CoordTreeInternal) elementCoords).getChildren();
               for (CoordTree child : children) {
                  geometries.add(new Line(new DirectpositionArray(child), rsid));
               }
            } else {
               throw new IllegalArgumentException("Malformed multilinestring");
            }
            break;
         }
         case "multipolygon": {
            if (elementCoords.depth() == 3) {
               ArrayList<CoordTree> children = ((CoordTreeInternal) elementCoords).getChildren();
               for (CoordTree child : children) {
                  geometries.add(new PolygonImpl(CurveInterpolation.LINE, child, rsid, parseOptionalField(mapper, typenameNode, "optimized", Boolean.class)));
               }
            } else {
               throw new IllegalArgumentException("Malformed multilinestring");
            }
            break;
         }
         case "geometrycollection": {
            JsonNode node = tree.get("geometries");
            if (node == null) {
               return null;
            } else {
               Iterator<JsonNode> iter = node.elements();

               while (iter.hasNext()) {
                  JsonNode ent = iter.next();
                  // Each member is parsed as nested, so it comes back as a Collection whose
                  // geometries are merged here, and any member that is not GeoJSON makes the whole
                  // collection return null. The shared rsid is passed down, so each member's crs
                  // handling sets it before the outer object's crs handling below sets it again.
                  Collection temp = (Collection) parseGeoJson(ent, p, mapper, true, rsid);
                  if (temp == null) {
                     return null;
                  } else {
                     geometries.addAll(temp.geometries());
                  }
               }
            }
            break;
         }

      }

      // Now we handle crs blocks for srid
      Parameter descriptor = new Parameter();
      boolean descriptorUsed = false;
      JsonNode crsNode = tree.get("crs");

      // A missing crs block means the GeoJSON default SRID. A block that is present but not of
      // type name or srid leaves the rsid untouched.
      if (crsNode != null) {
         String crsType = crsNode.get("type").asText();
         JsonNode propertiesNode = crsNode.get("properties");
         if (crsType == null || propertiesNode == null ||
               !(crsType.toLowerCase().equals("name") || crsType.toLowerCase().equals("srid"))) {
            // not a valid name entry.
         } else {
            JsonNode nameNode = null;

            // properties.name wins over properties.srid when both are present.
            if (propertiesNode.get("name") != null) {
               nameNode = propertiesNode.get("name");
            } else if (propertiesNode.get("srid") != null) {
               nameNode = propertiesNode.get("srid");
            }

            if (nameNode != null) {
               // A number becomes the srid. Text becomes the srid only if it parses as an unsigned
               // int, so "4326" gives 4326, and any other text is kept as a named rsid.
               if (nameNode.isIntegralNumber()) {
                  descriptor.srid(nameNode.asInt());
                  descriptorUsed = true;
               } else if (nameNode.isTextual()) {
                  // note that we don't just use .asInt() here since the string may be something like epsg:8307, which asInt() parses and transforms into a number incorrectly
                  String value = nameNode.asText();
                  try {
                     // srids are positive, so an unsigned parse is enough
                     descriptor.srid(Integer.parseUnsignedInt(value));
                     descriptorUsed = true;
                  } catch (NumberFormatException e) {
                     // is not an integer
                     descriptor.jsonRsid(nameNode.asText());
                     descriptorUsed = true;
                  }
               }
            }
         }
      } else {
         // geojson default srid
         descriptor.srid(GEOJSON_DEFAULT_SRID);
         descriptorUsed = true;
      }

      if (descriptorUsed) {
         rsid.setRsid(new Rsid(descriptor));
      }

      Geometry top = formGeometry(geometries, rsid);

      // At top level the formed geometry is returned as it is, while a nested single geometry is
      // wrapped so that the caller's cast to Collection holds.
      if (nested == false || top instanceof Collection) {
         return top;
      } else {
         CollectionImpl collect = new CollectionImpl(geometries, rsid);
         rsid.setRootGeometry(collect);
         ((GeomObject) collect).setRsidRef(rsid);
         return collect;
      }
   }


   /**
    * Sets the shared reference on each geometry and counts them by topological dimension, then
    * picks the root. One geometry is returned itself, none is an error, and two or more become a
    * CollectionImpl. A Collection is allowed only as the sole entry.
    */
   static Geometry formGeometry(List<Geometry> geometries, RsidRef rsid) {
      int[]      topoDimSet = new int[4];

      for (Geometry node : geometries) {
         if (node instanceof Collection && geometries.size() > 1) {
            throw new IllegalArgumentException("Collection must be top-level geometry and can not be nested");
         }

         ((GeomObject) node).setRsidRef(rsid);

         // The index is the topological dimension, so it must lie between 0 and 3 or the array
         // access throws.
         topoDimSet[node.topologicalDimension()] += 1;
      }

      if (geometries.size() == 1) {
         // Note that sub-geometries collections parsed above and left in as a single object, get extracted here
         Geometry top = geometries.get(0);

         // The root is recorded on the shared reference so that every member can reach it.
         rsid.setRootGeometry(top);
         ((GeomObject) top).setRsidRef(rsid);

         return top;

      } else if (geometries.size() == 0) {
         // would be EMPTY
         throw new IllegalArgumentException("EMPTY geometry");
      } else {
         // uncombined collection
         CollectionImpl collection = new CollectionImpl(geometries, rsid);
         rsid.setRootGeometry(collection);
         ((GeomObject) collection).setRsidRef(rsid);
         return collection;
      }
   }

   /**
    * An absent field gives null instead of an exception, while a present one goes through the
    * mapper, so a value of the wrong type fails there.
    */
   private static <T> T parseOptionalField(ObjectMapper mapper, JsonNode parent, String fieldName, Class<T> type) throws JsonProcessingException {
      JsonNode node = parent.get(fieldName);
      T        ret;
      if (node == null) {
         ret = null;
      } else {
         Object val = mapper.treeToValue(node, type);
         ret = (T) val;
      }
      return ret;
   }
}
