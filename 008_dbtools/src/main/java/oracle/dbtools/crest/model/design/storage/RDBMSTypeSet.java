package oracle.dbtools.crest.model.design.storage;

import java.util.ArrayList;
import java.util.List;

/**
 * The known kinds of database, by position.
 */
public class RDBMSTypeSet {

    private final List<RDBMSType> types = new ArrayList<RDBMSType>();

    public void add(RDBMSType type) {
        if (type != null && !types.contains(type)) {
            types.add(type);
        }
    }

    /**
     * The type at the position, or null outside the set.
     */
    public RDBMSType get(int index) {
        if (index >= 0 && index < types.size()) {
            return types.get(index);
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
