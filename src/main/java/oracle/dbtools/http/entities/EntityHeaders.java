package oracle.dbtools.http.entities;

import java.util.Collection;
import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableCollection;
import oracle.dbtools.ords.embed.http.HeaderName;

/**
 * The headers of an HTTP message. Header names are case-insensitive; a header may have several
 * values. An instance does not change: changes are made with a {@link Builder}.
 */
public interface EntityHeaders {

    /**
     * @return every header value, one entry per value, headers in the order they were first given
     */
    ImmutableCollection<Map.Entry<HeaderName, String>> entries();

    /**
     * @param name a header name, in any case
     * @return the header, or null if there is none of that name
     */
    EntityHeader header(CharSequence name);

    /**
     * @return the names of the headers
     */
    Collection<String> headerNames();

    /**
     * @return true if there is no header
     */
    boolean isEmpty();

    /**
     * @return a builder starting from these headers
     */
    Builder modify();

    /**
     * Builds a set of headers. Nothing changes until {@link #build()}.
     */
    interface Builder {

        /**
         * Adds the values to the header of the name, null values are skipped.
         *
         * @return this builder
         */
        Builder add(CharSequence name, CharSequence... values);

        /**
         * Adds the values to the header of the name, null values are skipped.
         *
         * @return this builder
         */
        Builder add(CharSequence name, Iterable<? extends CharSequence> values);

        /**
         * Adds the value to the header of the name, nothing if the value is null.
         *
         * @return this builder
         */
        Builder add(CharSequence name, String value);

        /**
         * Adds every header value of the set.
         *
         * @return this builder
         */
        Builder add(EntityHeaders existing);

        /**
         * @param headerPairs header names and values, alternating
         * @return this builder
         */
        Builder addHeaders(CharSequence... headerPairs);

        /**
         * Makes the headers from everything added, removed or merged so far. The result does not
         * change, so later calls on this builder do not alter a set it already built; build() must
         * be called again to see them.
         */
        EntityHeaders build();

        /**
         * Each header of the replacements replaces the header of that name.
         *
         * @return this builder
         */
        Builder merge(EntityHeaders replacements);

        /**
         * Removes the header of the name.
         *
         * @return this builder
         */
        Builder remove(CharSequence name);

        /**
         * Removes the headers of the names.
         *
         * @return this builder
         */
        Builder remove(CharSequence name, CharSequence... additionalHeaders);

        /**
         * Replaces the header of the name by one with the value.
         *
         * @return this builder
         */
        Builder set(CharSequence name, String value);
    }
}
