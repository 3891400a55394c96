/*
 * Builds a tree from nested JSON coordinate arrays and writes it back out as nested arrays.
 * parseCoordinates recurses over the array nesting. An array whose first element is a number
 * becomes a CoordTreeArray leaf of depth 0, and any other array becomes a CoordTreeInternal whose
 * depth is one more than its deepest child. depth and numOrdinates are answered only by the two
 * nested subclasses, since the base versions throw and the private constructor limits subclassing
 * to classes nested here. CoordinatesSerializer walks the same tree with a Jackson generator and
 * relies on depth 0 meaning a leaf.
 */
package oracle.spatial.dep3prt.sdojson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

public class CoordTree {

   private CoordTree() {
   }

   /**
    * The base version is never meant to run, because each concrete node type overrides both depth
    * and numOrdinates.
    */
   int depth() {
      throw new IllegalStateException("Internal error: Not subclassed");
   }

   long numOrdinates() {
      throw new IllegalStateException("Internal error: Not subclassed");
   }

   /**
    * Returns null when the field is absent so callers can try another form, while a field that is
    * present but not an array throws IllegalArgumentException from the one-argument overload.
    */
   public static CoordTree parseCoordinates(JsonNode tree, String fieldName ) throws IllegalArgumentException {
      // Support for either geojson points, geometries, rectangles.
      // Calls parseCoordinates(tree), below.
      JsonNode coordsNode = tree.get(fieldName);

      if (coordsNode == null) {
         return null;
      }

      return parseCoordinates(coordsNode);
   }

   public static CoordTree parseCoordinates(JsonNode tree) {

      // First, decide if this is a set of coordinates or sub arrays.
      if (tree.isArray()) {
         // An empty array yields a depth-0 leaf, so [] counts as a flat coordinate list rather
         // than as a nesting level.
         if (tree.size() == 0) {
            return new CoordTreeArray(new double[0]); // generally an error (empty linestring) but not our error
         } else if (tree.get(0).isNumber()) {
            // leaf node, get the array
            double[] coords = new double[tree.size()];

            // Only the first element is checked for being numeric, and asDouble converts every
            // entry, so [1, 2.5] gives {1.0, 2.5}.
            for (int i = 0; i < tree.size(); i++) {
               coords[i] = tree.get(i).asDouble();
            }

            return new CoordTreeArray(coords);

         } else {
            // Non-leaf
            int depth = Integer.MIN_VALUE;
            ArrayList<CoordTree> temp = new ArrayList<>(tree.size());
            for (Iterator<JsonNode> iterator = tree.iterator(); iterator.hasNext(); ) {
               JsonNode ent = iterator.next();
               CoordTree ent2 = parseCoordinates(ent);

               // Depth is one more than the deepest child. For [[[1,2],[3,4]]] the leaves are 0,
               // the middle array is 1 and the outer array is 2. A child that is not an array
               // throws from the recursive call.
               depth = Math.max(ent2.depth() + 1, depth);

               temp.add(ent2);
            }

            return new CoordTreeInternal(depth, temp);
         }
      } else {
         // Any non-array node, such as a bare number or an object, is rejected here, and the
         // deserializer catches this to fall back to other forms.
         throw new IllegalArgumentException("Unexpected json data: " + tree + " class=" + tree.getClass());
      }
   }

   public static class CoordTreeInternal extends CoordTree {
      public void setChildren(ArrayList<CoordTree> children) {
         this.children = children;
      }

      public ArrayList<CoordTree> getChildren() {
         return children;
      }

      private int             depth;
      private ArrayList<CoordTree> children;

      private CoordTreeInternal(int depth, ArrayList<CoordTree> children) {
         this.depth = depth;
         this.children = children;
      }

      int depth() {
         return depth;
      }

      /**
       * Sums the leaf lengths recursively, so [[1,2],[3,4,5]] gives 5.
       */
      long numOrdinates() {
         long result = 0;
         for (CoordTree i : this.children) {
            result += i.numOrdinates();
         }

         return result;
      }
   }

   public static class CoordTreeArray extends CoordTree {
      public void setCoords(double[] coords) {
         this.coords = coords;
      }

      public double[] getCoords() {
         return coords;
      }

      private double[] coords;

      CoordTreeArray(double[] coords) {
         this.coords = coords;
      }

      int depth() {
         return 0;
      }

      long numOrdinates() {
         return this.coords.length;
      }
   }

   public static class CoordinatesSerializer extends StdSerializer<CoordTree> {
      public CoordinatesSerializer() {
         this(null);
      }

      public CoordinatesSerializer(Class<CoordTree> t) {
         super(t);
      }

      @Override
      public void serialize(CoordTree value, JsonGenerator gen, SerializerProvider provider) throws IOException, JsonProcessingException {
         // we only serialize coordinates.
         gen.writeStartArray();

         // Depth 0 marks a leaf, which matches what parseCoordinates builds, and each level of
         // nesting becomes one JSON array level in the output.
         if (value.depth() == 0) {
            CoordTreeArray      val = (CoordTreeArray) value;

            for (int i = 0; i < val.coords.length; i++) {
               gen.writeNumber(val.coords[i]);
            }

         } else {
            CoordTreeInternal val = (CoordTreeInternal) value;
            for (CoordTree ent : val.children) {
               // The recursion writes each child as its own nested array inside the array opened
               // above.
               serialize(ent, gen, provider);
            }
         }
         gen.writeEndArray();

      }
   }
}
