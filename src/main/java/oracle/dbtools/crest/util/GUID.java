package oracle.dbtools.crest.util;

import java.util.UUID;

/**
 * A new globally unique id, in the dash separated upper case form used for object ids.
 */
public class GUID {

    private final String value;

    public GUID() {
        // randomUUID gives the usual 36-character text of hex digits in groups of 8-4-4-4-12;
        // upper-casing changes only the letters a to f.
        value = UUID.randomUUID().toString().toUpperCase();
    }

    @Override
    public String toString() {
        return value;
    }
}
