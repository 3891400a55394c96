package oracle.dbtools.crest.model.design.storage;

import java.util.ArrayList;
import java.util.List;

/**
 * A trigger of a storage design; its actions are the events that fire it.
 */
public abstract class Trigger extends StorageObject {

    public static final String[] ACTION_TYPES = { "INSERT", "UPDATE", "DELETE" };
    private final List<String> actions = new ArrayList<String>();

    public Trigger(StorageDesign storageDesign) {
        super(storageDesign);
    }

    /**
     * Adds an event (one of ACTION_TYPES) that fires the trigger.
     */
    public void setActions(String action) {
        // Adds to the list rather than replacing it. Null and repeated actions are ignored, and
        // first-added order is kept.
        if (action != null && !actions.contains(action)) {
            actions.add(action);
        }
    }

    /**
     * The events, such as "INSERT, UPDATE".
     */
    public String getActions() {
        // Example: "INSERT" then "UPDATE" gives "INSERT, UPDATE"; no actions give an empty string.
        return String.join(", ", actions);
    }
}
