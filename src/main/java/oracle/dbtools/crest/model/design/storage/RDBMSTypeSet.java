package oracle.dbtools.crest.model.design.storage;

import java.util.ArrayList;
import java.util.List;

/**
 * The known kinds of database.
 */
public class RDBMSTypeSet {

    private final List<RDBMSType> types = new ArrayList<RDBMSType>();

    public void add(RDBMSType type) {
        // Null is ignored. contains goes by identity, so a second instance with the same number is
        // still added.
        if (type != null && !types.contains(type)) {
            types.add(type);
        }
    }

    /**
     * The type saved with that number, or null when the set has none.
     */
    public RDBMSType get(int type) {
        for (RDBMSType t : types) {
            // The first type added with that number wins.
            if (t.getType() == type) {
                return t;
            }
        }
        return null;
    }

    public int indexOf(RDBMSType type) {
        return types.indexOf(type);
    }

    public int size() {
        return types.size();
    }
}
