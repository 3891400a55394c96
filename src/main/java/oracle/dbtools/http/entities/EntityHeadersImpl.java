/*
 * Gives read access to a fixed set of HTTP headers stored in a multimap from header name to
 * values. Lookups build a Header snapshot that keeps the name as stored and a read-only copy of
 * its values, and can parse the first value as a date or an integer. Listings and the text form
 * read the map's keys and entries in the order the map gives. Changes go through the builder
 * returned by modify.
 */
package oracle.dbtools.http.entities;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableCollection;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.ords.embed.http.HeaderName;

/**
 * Headers held in an immutable multimap keyed by case-insensitive header names.
 */
class EntityHeadersImpl implements EntityHeaders {

    /**
     * Assigned once and never changed by this class; every method reads from it.
     */
    private final ImmutableMultiMap<HeaderName, String> headers;

    EntityHeadersImpl(ImmutableMultiMap<HeaderName, String> headers) {
        this.headers = headers;
    }

    @Override
    public ImmutableCollection<Map.Entry<HeaderName, String>> entries() {
        return headers.entries();
    }

    @Override
    public EntityHeader header(CharSequence name) {
        if (name == null) {
            return null;
        }
        // Turned into a key so it can be compared with the stored keys by their equality.
        HeaderName key = HeaderName.from(name);
        Collection<String> values = headers.values(key);
        // A name that is absent or has no values gives null, so a returned header always has at
        // least one value.
        if (values == null || values.isEmpty()) {
            return null;
        }
        // the name as first given is kept
        for (HeaderName existing : headers.keySet()) {
            if (existing.equals(key)) {
                key = existing;
                break;
            }
        }
        // The values are copied into a new list, so the header keeps its values whatever happens
        // to the map's view later.
        return new Header(key.toString(), new ArrayList<>(values));
    }

    @Override
    public Collection<String> headerNames() {
        List<String> names = new ArrayList<>();
        for (HeaderName name : headers.keySet()) {
            names.add(name.toString());
        }
        return Collections.unmodifiableList(names);
    }

    @Override
    public boolean isEmpty() {
        return headers.isEmpty();
    }

    @Override
    public EntityHeaders.Builder modify() {
        return new EntityHeadersBuilder(this);
    }

    /**
     * One line for each value, {@code Name: value}, as in an HTTP message.
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        // Entries hold one pair per value, so a name with two values prints on two lines.
        for (Map.Entry<HeaderName, String> header : headers.entries()) {
            text.append(header.getKey());
            text.append(": ");
            text.append(header.getValue());
            text.append('\n');
        }
        return text.toString();
    }

    /**
     * The list is wrapped, not copied, so later changes to it by the caller show through the
     * header.
     */
    static EntityHeader header(String name, List<String> values) {
        return new Header(name, values);
    }

    private static final class Header implements EntityHeader {

        private final String name;
        private final List<String> values;

        private Header(String name, List<String> values) {
            this.name = name;
            this.values = Collections.unmodifiableList(values);
        }

        @Override
        public long dateValue() {
            // Only the first value is parsed, and a header with no values gives -1.
            String value = value();
            if (value == null) {
                return -1;
            }
            try {
                // Leading and trailing spaces are trimmed first; for example, Sun, 06 Nov 1994
                // 08:49:37 GMT gives 784111777000.
                return ZonedDateTime.parse(value.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
            } catch (DateTimeParseException e) {
                // The message names the header and its raw value.
                throw new IllegalArgumentException(name + ": " + value, e);
            }
        }

        @Override
        public int intValue() {
            String value = value();
            if (value == null) {
                return -1;
            }
            // A value that is not a whole number throws NumberFormatException; only the first
            // value is read.
            return Integer.parseInt(value.trim());
        }

        @Override
        public boolean isEmpty() {
            return values.isEmpty();
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public String value() {
            return values.isEmpty() ? null : values.get(0);
        }

        @Override
        public List<String> values() {
            return values;
        }

        @Override
        public String toString() {
            // Values a and b print as Name: a, b, all on one line.
            return name + ": " + String.join(", ", values);
        }
    }
}
