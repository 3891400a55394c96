/*
 * Reads a JSON request body into a map of fields by feeding the tokens from a JSONReader into an
 * unmarshal event handler that is built on each call. When the handler names an implied payload
 * property, the body is wrapped as that property's value inside a synthetic object. A start-object
 * and a property-name token are sent before the body and an end-object token after it. Data type
 * and illegal state errors become Bad Request errors with a "json" reason.
 */
package oracle.dbtools.rest.requests;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Maps;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.json.JSONParser;
import oracle.dbtools.json.JSONTokenImpl;
import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler.Acceptance;
import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.raptor.datatypes.DataTypeIllegalArgumentException;
import oracle.dbtools.rest.requests.marshal.JSONPayloadUnmarshalEventHandler;
import oracle.dbtools.rest.requests.marshal.JSONPayloadUnmarshalEventHandlerImpl;

class JSONPayload {
  
  private final JSONStreams json;
  private final Maps maps;
  private final JSONPayloadUnmarshalEventHandler.Builder unmarshalHanderBuilder;
  
  JSONPayload(JSONStreams json, Maps maps, JSONPayloadUnmarshalEventHandler.Builder unmarshalHanderBuilder) {
    this.json = json;
    this.maps = maps;
    this.unmarshalHanderBuilder = unmarshalHanderBuilder;
  }
  
  JSONPayload(JSONStreams json, Maps maps) {
    this(json, maps, JSONPayloadUnmarshalEventHandlerImpl.builder());
  }
  
  public Map<String, Object> read(InputStream body) throws IOException {
    // Starts as an empty builder, and is replaced only by results the handler produces.
    ImmutableMap.Builder<String, Object> fields = maps.builder();
    try (JSONReader jsonReader = json.jsonReader(body)) {
      // The shared handler builder is reconfigured with maps and built again on every read.
      JSONPayloadUnmarshalEventHandler unmarshalHander =
          unmarshalHanderBuilder
            .maps(maps)
            .build()
        ;
      if (unmarshalHander.impliedPayloadPropertyName() != null) {
        unmarshalHander.accept(JSONTokenImpl.startObject());
        unmarshalHander.accept(JSONTokenImpl.propertyName(unmarshalHander.impliedPayloadPropertyName()));
      }
      // The loop stops at the first token the handler answers with PRODUCED, REJECTED or FINISHED,
      // and any other answer reads the next token. Only PRODUCED replaces fields.
      while (jsonReader.hasNext()) {
        Acceptance acceptance = unmarshalHander.accept(jsonReader.next());
        switch (acceptance) {
          case PRODUCED:
            fields = (ImmutableMap.Builder<String, Object>) unmarshalHander.getResult();
            break;
          case REJECTED:
          case FINISHED:
            break;
        }
        if (acceptance == Acceptance.PRODUCED || acceptance == Acceptance.REJECTED || acceptance == Acceptance.FINISHED) break;
      }
      // In implied mode the closing token completes the synthetic object, and the result is taken
      // from the handler whatever the loop ended on.
      if (unmarshalHander.impliedPayloadPropertyName() != null) {
        unmarshalHander.accept(JSONTokenImpl.endObject());
        fields = (ImmutableMap.Builder<String, Object>) unmarshalHander.getResult();
      }
      // A null result means the object never closed, and it is reported as an unexpected end that
      // expected "}".
      if (fields == null) {
        throw JSONParser.eof("}");
      }
    } catch (DataTypeIllegalArgumentException e) {
      throw new BadRequestException(e, Reason.reason("json", new TranslatableMessage(e.getMessage())));
    } catch (IllegalStateException e) {
      throw new BadRequestException(e, Reason.reason("json", new TranslatableMessage(e.getMessage())));
    }
    // Built after try-with-resources has closed the reader.
    return fields.build();
  }
}
