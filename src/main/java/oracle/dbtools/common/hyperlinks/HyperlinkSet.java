package oracle.dbtools.common.hyperlinks;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializable;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

/**
 * The links of a resource. In JSON it is written as the member {@code "links"} of the object
 * being written, an array of the links, for example
 * {@code "links":[{"rel":"self","href":"https://host/x/"}]}.
 */
public interface HyperlinkSet extends Iterable<Hyperlink>, JsonSerializable {
    /**
     * Collects the links of a resource, in the order added.
     */
    interface Builder {
        /**
         * Adds the link.
         *
         * @return this builder
         */
        Builder add(Hyperlink link);

        /**
         * Adds a link of the relation to the target.
         *
         * @return this builder
         */
        Builder add(String rel, String href);

        /**
         * Adds a link of the relation to the target.
         *
         * @return this builder
         */
        Builder add(String rel, URI href);

        /**
         * @return the links added.
         */
        HyperlinkSet build();
    }

    /**
     * Writes the member {@code "links"}, the array of the links, in the object being written.
     */
    @Override
    default void serialize(final JsonGenerator json, final SerializerProvider serializers) throws IOException {
        // This writes a field name, so it is valid only while the enclosing object is open;
        // Jackson rejects a field name written as a root value.
        json.writeFieldName("links");
        json.writeStartArray();
        // Links are written in iteration order; an empty set still writes "links":[].
        for (final Hyperlink link : this) {
            link.serialize(json, serializers);
        }
        json.writeEndArray();
    }

    @Override
    default void serializeWithType(final JsonGenerator json, final SerializerProvider serializers,
            final TypeSerializer typeSer) throws IOException {
        // The type serializer is not used because the output is a member of another object, not a
        // value that could carry a type id.
        serialize(json, serializers);
    }

    /**
     * @return the links, in the order added.
     */
    Collection<Hyperlink> values();
}
