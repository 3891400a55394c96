/*
 * Builds a single-line text form of any PropertyMap, reading its names and then looking up each
 * value. The output is the same whatever order the map's iterator gives.
 */
package oracle.dbtools.crest.util.propertymap;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * Text forms of property maps.
 */
public class PropertyMapComparer {

    private PropertyMapComparer() {
    }

    /**
     * {name=value, ...} with the names sorted.
     */
    public static String toString(PropertyMap map) {
        // A sorted set, so the names come out in ascending order and a name the iterator gives
        // twice is printed once.
        TreeSet<String> names = new TreeSet<String>();
        for (Iterator it = map.getPropertyNames(); it.hasNext();) {
            names.add(String.valueOf(it.next()));
        }
        StringBuilder sb = new StringBuilder("{");
        for (String name : names) {
            // The length is 1 only before the first entry, so the separator goes between entries
            // and never after the opening brace.
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(name).append('=').append(map.getProperty(name));
        }
        return sb.append('}').toString();
    }
}
