/*
 * Maps entry names to Resource objects and iterates over those names. Its Builder is the
 * ResourceBuilder that JarProcessor fills from a jar, and it collects entries in a TreeMap, so
 * iteration follows sorted name order.
 */
package oracle.dbtools.launcher.executable.jar;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

class Resources implements Iterable<String> {
    
    private final Map<String, Resource> resources;

    /**
     * The map is stored as given, without a copy.
     */
    protected Resources(Map<String, Resource> resources) {
        this.resources = resources;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Resources other = (Resources) obj;
        // Two instances are equal when their maps are equal, and two null maps count as equal.
        if (resources == null) {
            if (other.resources != null) {
                return false;
            }
        }
        else if (!resources.equals(other.resources)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((resources == null) ? 0 : resources.hashCode());
        return result;
    }

    @Override
    public Iterator<String> iterator() {
        return resources.keySet().iterator();
    }

    /**
     * Returns null for a name that was never added.
     */
    public Resource resource(String key) {
        return resources.get(key);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Resources [resources=");
        builder.append(resources);
        builder.append("]");
        return builder.toString();
    }

    static Builder builder() {
        return new Builder();
    }

    static class Builder implements ResourceBuilder<Resources> {
        private Map<String, Resource> resources = new TreeMap<>();

        protected Builder() {
        }

        @Override
        public Resources build() {
            return new Resources(resources);
        }

        @Override
        public Builder reset() {
            // Assigning a new map, rather than clearing the old one, keeps the entries of a
            // Resources that was already built.
            resources = new TreeMap<>();
            return this;
        }

        @Override
        public Builder resource(String name, InputStream content) throws IOException {
            // A second entry with the same name replaces the first.
            resources.put(name, new Resource(name, content));
            return this;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Builder [resources=");
            builder.append(resources);
            builder.append("]");
            return builder.toString();
        }

    }

}
