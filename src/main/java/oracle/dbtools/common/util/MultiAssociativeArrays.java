package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Factory for {@link MultiAssociativeArray}s, and for their serialized form.
 */
public abstract class MultiAssociativeArrays {
    private MultiAssociativeArrays() {
        /* prevent instantiation */
    }

    /**
     * Builds a {@link MultiAssociativeArray}.
     *
     * @param <K> the type of the keys
     * @param <V> the type of the values
     */
    public static final class Builder<K, V> {
        private Builder() {
        }

        /**
         * Adds a pair; pairs of the same key accumulate.
         *
         * @return this builder
         */
        public Builder<K, V> add(final K key, final V value) {
            entries.add(new AbstractMap.SimpleImmutableEntry<>(key, value));
            return this;
        }

        /**
         * Adds every pair of the array, in its order.
         *
         * @return this builder
         */
        public Builder<K, V> add(final MultiAssociativeArray<? extends K, ? extends V> values) {
            for (final Map.Entry<? extends K, ? extends V> entry : values) {
                add(entry.getKey(), entry.getValue());
            }
            return this;
        }

        /**
         * @return an immutable array of the pairs added.
         */
        public MultiAssociativeArray<K, V> build() {
            // The copy means later adds to this builder do not change arrays already built.
            return new ArrayImpl<>(new ArrayList<>(entries));
        }

        private final List<Map.Entry<K, V>> entries = new ArrayList<>();
    }

    /**
     * Reads and writes {@link MultiAssociativeArray}s.
     *
     * @param <K> the type of the keys
     * @param <V> the type of the values
     */
    public interface Serializer<K, V> {
        /**
         * Reads an array written by {@link #write(MultiAssociativeArray, OutputStream)}.
         */
        MultiAssociativeArray<K, V> read(InputStream in) throws IOException;

        /**
         * Writes the array.
         */
        void write(MultiAssociativeArray<K, V> values, OutputStream out) throws IOException;
    }

    /**
     * @return a new builder of an array.
     */
    public static <K, V> Builder<K, V> builder() {
        return new Builder<>();
    }

    /**
     * @return the serializer of arrays of text: the pairs are written as HTML form data
     *         ({@code application/x-www-form-urlencoded}) in UTF-8, for example
     *         {@code "u=scott&r=%2Fhome"}; a {@code null} value is written as a key without
     *         {@code =}.
     */
    public static Serializer<String, String> stringSerializer() {
        return STRING_SERIALIZER;
    }

    private static final class ArrayImpl<K, V> implements MultiAssociativeArray<K, V> {
        ArrayImpl(final List<Map.Entry<K, V>> entries) {
            // Unmodifiable, so removal through the entry iterator throws.
            this.entries = Collections.unmodifiableList(entries);
        }

        @Override
        public boolean equals(final Object obj) {
            // Equality follows pair order: (a,1),(b,2) is not equal to (b,2),(a,1).
            return obj instanceof ArrayImpl && entries.equals(((ArrayImpl<?, ?>) obj).entries);
        }

        @Override
        public V get(final K key) {
            // Linear scan where the first pair wins; a null key matches pairs with a null key. A
            // null result cannot tell an absent key from a null first value.
            for (final Map.Entry<K, V> entry : entries) {
                if (Objects.equals(key, entry.getKey())) {
                    return entry.getValue();
                }
            }
            return null;
        }

        @Override
        public int hashCode() {
            return entries.hashCode();
        }

        @Override
        public Iterator<Map.Entry<K, V>> iterator() {
            return entries.iterator();
        }

        @Override
        public Iterable<K> keys() {
            // LinkedHashSet keeps each key at its first occurrence. The set is rebuilt on every
            // call.
            final Set<K> keys = new LinkedHashSet<>();
            for (final Map.Entry<K, V> entry : entries) {
                keys.add(entry.getKey());
            }
            return Collections.unmodifiableSet(keys);
        }

        @Override
        public int size() {
            return entries.size();
        }

        @Override
        public String toString() {
            return entries.toString();
        }

        @Override
        public Iterable<V> values(final K key) {
            final List<V> values = new ArrayList<>();
            for (final Map.Entry<K, V> entry : entries) {
                if (Objects.equals(key, entry.getKey())) {
                    values.add(entry.getValue());
                }
            }
            return Collections.unmodifiableList(values);
        }

        private final List<Map.Entry<K, V>> entries;
    }

    private static final Serializer<String, String> STRING_SERIALIZER = new Serializer<String, String>() {
        @Override
        public MultiAssociativeArray<String, String> read(final InputStream in) throws IOException {
            final Builder<String, String> values = builder();
            // The whole stream is read into memory before parsing.
            final String text = StreamCopy.string(in);
            // Empty pairs, as in "a=1&&b=2", are skipped. Only the first '=' splits, so "k=a=b"
            // gives key k and value "a=b".
            for (final String pair : text.split("&")) {
                if (!pair.isEmpty()) {
                    final int eq = pair.indexOf('=');
                    final String key = eq == -1 ? pair : pair.substring(0, eq);
                    // A pair without '=' gives a null value, mirroring how write emits null
                    // values; "k=" gives the empty string.
                    final String value = eq == -1 ? null : pair.substring(eq + 1);
                    values.add(decode(key), decode(value));
                }
            }
            return values.build();
        }

        @Override
        public void write(final MultiAssociativeArray<String, String> values, final OutputStream out)
                throws IOException {
            final List<Pair<String, String>> pairs = new ArrayList<>();
            for (final Map.Entry<String, String> entry : values) {
                pairs.add(Pair.pair(entry.getKey(), entry.getValue()));
            }
            out.write(Text.getBytes(Forms.encode(pairs.iterator())));
            // The stream is flushed but not closed; the caller keeps ownership of it.
            out.flush();
        }

        private String decode(final String text) {
            // '+' must become a space before percent-decoding. A literal plus arrives as %2B, so
            // decoding after the replace still yields '+'.
            return text == null ? null : URLEncoding.decode(text.replace('+', ' '));
        }
    };
}
