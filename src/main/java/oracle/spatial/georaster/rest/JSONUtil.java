/*
 * Serializes values to JSON through a Jackson generator and reads GeoRaster identifiers back from
 * a streaming JSON parser. The write helpers emit field names followed by strings, numbers,
 * booleans, arrays or link objects, and pass string text through DataValidator.sanitize first.
 * Callers must open the enclosing object or array themselves. The read helpers scan key events for
 * a raster data table and a raster ID, accepting either the short or the long key name, and turn
 * the pair into an SdoGeoRaster or an RDT_RID. Geometry JSON text is converted to a JGeometry
 * through SdoGeomJSON.
 */
package oracle.spatial.georaster.rest;

import java.io.IOException;

import oracle.spatial.dep3prt.sdojson.SdoGeomJSON;
import oracle.spatial.esapi.DataValidator;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.sql.SdoGeoRaster;
import oracle.spatial.georaster.util.JsonParser;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import oracle.sql.NUMBER;

class JSONUtil {


  /**
   * Writes a complete object {"rel":…, "href":…}; either value may be null, which becomes a JSON
   * null.
   */
  static void writeLink(JsonGenerator gen, String rel, String href
      )throws JsonGenerationException, IOException {

    gen.writeStartObject();
      writeField(gen, "rel", rel);
      writeField(gen, "href", href);
    gen.writeEndObject();
  }

  static void writeEmptyObject(JsonGenerator gen
      )throws JsonGenerationException, IOException {

    gen.writeStartObject();
    gen.writeEndObject();
  }


  /**
   * A null string is written as JSON null instead of being passed to sanitize, so callers can pass
   * optional values directly.
   */
  static void writeString(JsonGenerator gen, String value
      )throws JsonGenerationException, IOException {

    if (value == null) {

      gen.writeNull();
    }
    else {
      gen.writeString(DataValidator.sanitize(value, true));
    }
  }

  static void writeField(JsonGenerator gen, String name, String value
      )throws JsonGenerationException, IOException {

    gen.writeFieldName(name);
    writeString(gen, value);
  }

  static void writeField(JsonGenerator gen, String name, int value
      )throws JsonGenerationException, IOException {

    gen.writeFieldName(name);
    gen.writeNumber(value);
  }

  static void writeField(JsonGenerator gen, String name, long value
      )throws JsonGenerationException, IOException {

    gen.writeFieldName(name);
    gen.writeNumber(value);
  }

  static void writeField(JsonGenerator gen, String name, boolean value
      )throws JsonGenerationException, IOException {

    gen.writeFieldName(name);
    gen.writeBoolean(value);
  }

  static void writeField(JsonGenerator gen, String name, double value
      )throws JsonGenerationException, IOException {

    gen.writeFieldName(name);
    gen.writeNumber(value);
  }

  /**
   * A null array writes name: null; otherwise the field name is followed by the array from the
   * unnamed overload. Must be called inside an open object.
   */
  static void writeArray(JsonGenerator gen, String name, String[] value
      )throws JsonGenerationException, IOException {

    if (value == null) {

      gen.writeNullField(name);

    }
    else {

      gen.writeFieldName(name);
      writeArray(gen, value);
    }
  }

  static void writeArray(JsonGenerator gen, String name, int[] value
      )throws JsonGenerationException, IOException {

    if (value == null) {

      gen.writeNullField(name);

    }
    else {

      gen.writeFieldName(name);
      writeArray(gen, value);
    }
  }

  static void writeArray(JsonGenerator gen, String name, double[] value
      )throws JsonGenerationException, IOException {

    if (value == null) {

      gen.writeNullField(name);

    }
    else {

      gen.writeFieldName(name);
      writeArray(gen, value);
    }
  }

  /**
   * The value must not be null, since its length is read directly; null elements are written as
   * JSON null through writeString.
   */
  static void writeArray(JsonGenerator gen, String[] value
      )throws JsonGenerationException, IOException {

    gen.writeStartArray();

    for (int i=0; i<value.length; i++) {

      writeString(gen, value[i]);
    }

    gen.writeEndArray();
  }

  static void writeArray(JsonGenerator gen, int[] value
      )throws JsonGenerationException, IOException {

    gen.writeStartArray();

    for (int i=0; i<value.length; i++) {

      gen.writeNumber(value[i]);
    }

    gen.writeEndArray();
  }

  static void writeArray(JsonGenerator gen, double[] value
      )throws JsonGenerationException, IOException {

    gen.writeStartArray();

    for (int i=0; i<value.length; i++) {

      gen.writeNumber(value[i]);
    }

    gen.writeEndArray();
  }

  /**
   * writeRawValue inserts the sanitized text verbatim as the field's value, so it must already be
   * valid JSON, such as a nested object built elsewhere.
   */
  static void writeFieldRawValue(JsonGenerator gen, String name, 
      String value)throws JsonGenerationException, IOException {

    gen.writeFieldName(name);
    gen.writeRawValue(DataValidator.sanitize(value, true));  
  }

  /**
   * writeRaw inserts the sanitized text verbatim without the generator tracking it as the field's
   * value, unlike writeFieldRawValue.
   */
  static void writeFieldRaw(JsonGenerator gen, String name, 
      String value)throws JsonGenerationException, IOException {

    gen.writeFieldName(name);
    gen.writeRaw(DataValidator.sanitize(value, true));  
  }

  /**
   * Any failure from SdoGeomJSON, checked or not, is rethrown as an unchecked
   * IllegalStateException that keeps the original message and cause.
   */
  public static JGeometry getJGeometry(String json) {
    try {
      return SdoGeomJSON.toJGeometry(json);
    }
    catch (Exception e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /**
   * Reads the next event and proceeds only if it opens an object; otherwise null is returned. Keys
   * are compared ignoring case, and each matched key's value is taken from the following event as
   * a string. For {"rasterDataTable":"T","rasterID":"5"} it returns an SdoGeoRaster for table T
   * and ID 5; if either key is missing it returns null.
   */
  static SdoGeoRaster getSdoGeoRaster(JsonParser parser
      ) throws NumberFormatException, JsonParser.JsonException,
      JsonParser.JsonParsingException {

    SdoGeoRaster sgr = null;

    if (parser.next() == JsonParser.Event.START_OBJECT) {

      boolean more = true;
      String rdt = null;
      String rid = null;

      while (more) {

        switch (parser.next()) {

          case END_OBJECT:
            more = false;
            break;

          case KEY_NAME:

            String key = parser.getString();

            if ("RDT".equalsIgnoreCase(key)      ||
                "rasterDataTable".equalsIgnoreCase(key)) {

              parser.next();
              rdt = parser.getString();
            }
            else if ("RID".equalsIgnoreCase(key) ||
                "rasterID".equalsIgnoreCase(key)) {

              parser.next();
              rid = parser.getString();
            }

            break;

          default:
            break;
        }

        // Once both parts are seen a raster is built and both are reset, so a later complete pair
        // in the same object replaces the earlier one. A non-numeric ID makes Long.parseLong throw
        // NumberFormatException.
        if (rdt != null && rid != null) {

          sgr = new SdoGeoRaster(rdt, new NUMBER(Long.parseLong(rid)));
          rdt = null;
          rid = null;
        }
      }
    }

    return sgr;
  }


  /**
   * Expects the parser to be already inside the object, since it does not read a START_OBJECT; it
   * consumes events up to the first END_OBJECT. Unlike getSdoGeoRaster it always builds a result
   * and leaves validation to the RDT_RID constructor.
   */
  static RDT_RID getRDT_RID(JsonParser parser
      ) throws JsonParser.JsonParsingException, GeoRasterException {

      boolean more = true;
      String rdt = null;
      String rid = null;

      while (more) {

        switch (parser.next()) {

          case END_OBJECT:

            more = false;
            break;

          case KEY_NAME:

            String key = parser.getString();

            if ("RDT".equalsIgnoreCase(key)      ||
                "rasterDataTable".equalsIgnoreCase(key)) {

              parser.next();
              rdt = parser.getString();
            }
            else if ("RID".equalsIgnoreCase(key) ||
                     "rasterID".equalsIgnoreCase(key)) {

              parser.next();
              rid = parser.getString();
            }

          default:

            break;
        }
      }

    return new  RDT_RID(rdt, rid); 
  }

  public static class RDT_RID {

    private String rdt;
    private long rid;

    /**
     * A missing or non-numeric ID, for example null or "abc", is reported as a GeoRasterException;
     * a null table name is accepted as is.
     */
    private RDT_RID(String rdt, String rid) throws GeoRasterException {

      try {

        this.rdt = rdt;
        this.rid = Long.parseLong(rid);
      }
      catch (Exception e) {

        throw new GeoRasterException(
            "Invalid specification of GeoRaster Object");
      }
    }

    public String getRdt() {
      return rdt;
    }

    public long getRid() {
      return rid;
    }
  }

}
