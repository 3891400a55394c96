package oracle.dbtools.common.hyperlinks;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializable;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

/**
 * A link to a resource: its relation to the resource linking, its target and how to request it.
 * In JSON it is an object such as {@code {"rel":"self","href":"https://host/x/"}}.
 */
public interface Hyperlink extends JsonSerializable {
    /**
     * Builds a {@link Hyperlink}.
     */
    interface Builder {
        /**
         * @return the link built.
         */
        Hyperlink build();

        /**
         * Sets the media type of the target.
         *
         * @return this builder
         */
        Builder mediaType(CharSequence mediaType);
    }

    /**
     * @return the target.
     */
    String href();

    /**
     * @return the media type of the target, or {@code null} when not known.
     */
    String mediaType();

    /**
     * @return the HTTP method of requests of the target.
     */
    String method();

    /**
     * @return the relation of the target to the resource linking.
     */
    String rel();

    /**
     * Writes the link as a JSON object: {@code rel} and {@code href}, then {@code mediaType},
     * {@code method} and {@code templated} when they tell more than the defaults.
     */
    @Override
    default void serialize(final JsonGenerator json, final SerializerProvider serializers) throws IOException {
        json.writeStartObject();
        json.writeStringField("rel", rel());
        json.writeStringField("href", href());
        // The media type is written only when known, so a reader must treat a missing mediaType as
        // unknown.
        if (mediaType() != null) {
            json.writeStringField("mediaType", mediaType());
        }
        // GET is the default method and is left out, so a reader must assume GET when method is
        // absent.
        if (!"GET".equals(method())) {
            json.writeStringField("method", method());
        }
        // Only a templated link carries the flag; its absence means the href is used as it stands.
        if (templated()) {
            json.writeBooleanField("templated", true);
        }
        json.writeEndObject();
    }

    @Override
    default void serializeWithType(final JsonGenerator json, final SerializerProvider serializers,
            final TypeSerializer typeSer) throws IOException {
        // The type serializer is not used, so no type id is written even with polymorphic typing
        // on, and the JSON is the same as from serialize.
        serialize(json, serializers);
    }

    /**
     * @return {@code true} when the target is a URI template to be expanded before use.
     */
    boolean templated();
}
