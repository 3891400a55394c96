package oracle.dbtools.http.entities;

import java.util.List;

import oracle.dbtools.common.util.MaybeEmpty;

/**
 * One header of an HTTP message: its name and its values, in the order they were given.
 */
public interface EntityHeader extends MaybeEmpty {

    /**
     * @return the value as a date, in milliseconds since the epoch
     * @throws IllegalArgumentException if the value is not an HTTP date
     */
    long dateValue();

    /**
     * @return the value as a number
     * @throws NumberFormatException if the value is not a number
     */
    int intValue();

    /**
     * @return the name of the header, as it was given
     */
    String name();

    /**
     * @return the first value, or null if the header has no value
     */
    String value();

    /**
     * @return every value of the header
     */
    List<String> values();
}
