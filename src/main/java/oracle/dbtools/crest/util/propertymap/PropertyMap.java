/*
 * Defines a string-to-string property store with lookup, presence tests, removal and name
 * iteration. NULL_INSTANCE is a shared stand-alone implementation that keeps nothing, so callers
 * can use it where no real map exists without checking for null.
 */
package oracle.dbtools.crest.util.propertymap;

import java.util.Collections;
import java.util.Iterator;

/**
 * String valued properties by name.
 */
public interface PropertyMap {

    /**
     * A map that holds nothing and ignores every change.
     */
    PropertyMap NULL_INSTANCE = new PropertyMap() {
        @Override
        public void setProperty(String key, String value) {
        }

        // Always null, because no setProperty call is ever kept.
        @Override
        public String getProperty(String key) {
            return null;
        }

        @Override
        public boolean hasProperty(String key) {
            return false;
        }

        @Override
        public boolean hasProperty(String key, String value) {
            return false;
        }

        @Override
        public void removeProperty(String key) {
        }

        @Override
        public void clearProperties() {
        }

        // An empty iterator, so loops over the names run zero times.
        @Override
        public Iterator getPropertyNames() {
            return Collections.emptyIterator();
        }
    };

    /**
     * Whether a null key or value is accepted depends on the implementation.
     */
    void setProperty(String key, String value);

    String getProperty(String key);

    boolean hasProperty(String key);

    /**
     * True when the key is present with this value.
     */
    boolean hasProperty(String key, String value);

    void removeProperty(String key);

    void clearProperties();

    Iterator getPropertyNames();
}
