package oracle.schema.analysis.core;

import java.util.HashMap;
import java.util.Locale;

/**
 * Gives the columns of all tables of a cube names that no other column has. A column is known by
 * its table id and column id; the first column to ask for a name keeps it, later ones get a
 * number appended ("Name_2"). Names are compared ignoring case.
 */
public class AutoCubeUniqNameManager {

    /**
     * Keys are upper-cased names, so "Name" and "NAME" count as one name.
     */
    private final HashMap<String, String> ownerOfName = new HashMap<String, String>();
    private final HashMap<String, String> nameOfOwner = new HashMap<String, String>();

    /**
     * @return the name the column keeps, the given one when no other column has it
     */
    public String add(String name, int tableId, int columnId) {
        String owner = tableId + ":" + columnId;
        String known = nameOfOwner.get(owner);
        // A column asking again for its own name, in any case, gets back the spelling it already
        // holds.
        if (known != null && known.equalsIgnoreCase(name)) {
            return known;
        }
        String unique = name;
        // Pre-incremented, so the first suffix is _2: "Name", then "Name_2", then "Name_3".
        int counter = 1;
        while (ownerOfName.containsKey(unique.toUpperCase(Locale.ROOT))
            && !owner.equals(ownerOfName.get(unique.toUpperCase(Locale.ROOT)))) {
            unique = name + "_" + (++counter);
        }
        ownerOfName.put(unique.toUpperCase(Locale.ROOT), owner);
        nameOfOwner.put(owner, unique);
        return unique;
    }

    @Override
    public String toString() {
        return nameOfOwner.toString();
    }
}
