package oracle.dbtools.http.servlet;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;

/**
 * The attributes a changed request holds itself; those it does not hold are read from the request
 * it was made from.
 */
final class RequestAttributes {

    /**
     * Immutable, so one instance can be shared by every copy that did not change it.
     */
    private final ImmutableMap<String, Object> attributes;

    private RequestAttributes(ImmutableMap<String, Object> attributes) {
        this.attributes = attributes;
    }

    /**
     * @param request a request
     * @param uri the URI of the request
     * @return the attributes a copy of the request starts with: only the URI of the request
     */
    static RequestAttributes from(HttpServletRequest request, UriRequest uri) {
        ImmutableMap.Builder<String, Object> attributes = Immutables.maps().builder();
        // Holding the URI under URI_REQUEST_ATTRIBUTE makes UriRequest.uriRequest(...) answer it
        // rather than the URI of the wrapped request.
        attributes.add(UriRequest.URI_REQUEST_ATTRIBUTE, uri);
        return new RequestAttributes(attributes.build());
    }

    Object get(String name) {
        return attributes.get(name);
    }

    Set<String> keySet() {
        return attributes.keySet();
    }

    Builder modify() {
        return new Builder(this);
    }

    @Override
    public String toString() {
        return attributes.toString();
    }

    /**
     * Collects changes; {@link #build()} answers the same attributes when nothing changed.
     */
    static final class Builder {

        private final RequestAttributes existing;
        private boolean modified;
        private final Map<String, Object> values;

        private Builder(RequestAttributes existing) {
            this.existing = existing;
            this.values = new LinkedHashMap<>();
            // The LinkedHashMap keeps the existing order, and build() adds the entries back in
            // that order.
            for (String name : existing.keySet()) {
                values.put(name, existing.get(name));
            }
        }

        RequestAttributes build() {
            if (!modified) {
                return existing;
            }
            ImmutableMap.Builder<String, Object> attributes = Immutables.maps().builder();
            for (Map.Entry<String, Object> attribute : values.entrySet()) {
                attributes.add(attribute.getKey(), attribute.getValue());
            }
            return new RequestAttributes(attributes.build());
        }

        Builder remove(String name) {
            if (values.containsKey(name)) {
                values.remove(name);
                // Removing a name that is not held is no change.
                modified = true;
            }
            return this;
        }

        Builder set(String name, Object value) {
            // A null value removes the name, so set(...) never stores null.
            if (value == null) {
                return remove(name);
            }
            // Values are compared by identity: an equal but distinct object still counts as a
            // change and forces a new instance.
            if (values.get(name) != value) {
                values.put(name, value);
                modified = true;
            }
            return this;
        }
    }
}
