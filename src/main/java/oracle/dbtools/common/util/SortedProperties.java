package oracle.dbtools.common.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * {@link Properties} that list their keys in sorted order, so that they are stored (see
 * {@link #store(java.io.Writer, String)} and {@link #storeToXML(java.io.OutputStream, String)})
 * in a stable order.
 */
public class SortedProperties extends Properties {
    public SortedProperties() {
        super();
    }

    /**
     * Creates an instance holding a copy of the given properties (not backed by them).
     */
    public SortedProperties(final Properties properties) {
        super();
        if (properties != null) {
            // stringPropertyNames includes the defaults of the given properties, which become
            // plain entries here, and skips any key or value that is not a String.
            for (final String name : properties.stringPropertyNames()) {
                setProperty(name, properties.getProperty(name));
            }
        }
    }

    /**
     * Creates an instance holding the given properties.
     *
     * @param keyValuePairs alternately a key and its value
     */
    public SortedProperties(final String... keyValuePairs) {
        super();
        // An odd count is rejected before any property is set.
        if (keyValuePairs.length % 2 == 1) {
            throw new IllegalArgumentException("Even number of key value pairs must be provided");
        }
        for (int i = 0; i < keyValuePairs.length; i += 2) {
            setProperty(keyValuePairs[i], keyValuePairs[i + 1]);
        }
    }

    @Override
    public synchronized Set<Map.Entry<Object, Object>> entrySet() {
        // Builds a new sorted copy on every call. The returned set cannot be changed, so removing
        // from it never changes these properties.
        final TreeMap<Object, Object> sorted = new TreeMap<>(ORDER);
        for (final Map.Entry<Object, Object> entry : super.entrySet()) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        return Collections.unmodifiableSet(sorted.entrySet());
    }

    @Override
    public synchronized Enumeration<Object> keys() {
        return Collections.enumeration(keySet());
    }

    @Override
    public Set<Object> keySet() {
        final Set<Object> sorted = new TreeSet<>(ORDER);
        // A snapshot, like the one from entrySet; removing keys through it is not possible.
        sorted.addAll(super.keySet());
        return Collections.unmodifiableSet(sorted);
    }

    /* keys are sorted by their text */
    private static final Comparator<Object> ORDER = Comparator.comparing(String::valueOf);

    private static final long serialVersionUID = 1L;
}
