package oracle.dbtools.common.json;

import com.fasterxml.jackson.databind.ser.PropertyFilter;

/**
 * A filter of the properties written to JSON, registered under an id: classes annotated with
 * {@code @JsonFilter(id)} are filtered by it (see {@link FilterProvider}).
 */
public interface NamedPropertyFilter {
    /**
     * @return the filter.
     */
    PropertyFilter filter();

    /**
     * @return the id the filter is registered under.
     */
    String id();
}
