package oracle.dbtools.crest.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the directory segment name under which each object of a set is stored.
 */
public class SegmentNameManager {

    /**
     * Keyed by object id, so each id has one segment and a later add replaces it.
     */
    private final Map<String, String> idToSegment = new HashMap<String, String>();

    public String getSegmentName(ModelIDObject object) {
        // A null object throws.
        return getSegmentName(object.getObjectID());
    }

    /**
     * "" for an id without a segment.
     */
    public String getSegmentName(String id) {
        String name = idToSegment.get(id);
        return name == null ? "" : name;
    }

    public void add(String segmentName, String id) {
        // Pairs with a null id or name are ignored, so the map never holds nulls.
        if (id != null && segmentName != null) {
            idToSegment.put(id, segmentName);
        }
    }

    public void removeID(String id) {
        idToSegment.remove(id);
    }
}
