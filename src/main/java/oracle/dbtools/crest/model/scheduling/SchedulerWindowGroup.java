/*
 * Models a scheduler window group as properties plus a list of member window names. JSON string
 * values of the windows collection go through addWindow, which trims names and drops empty and
 * duplicate ones. Output describes that collection only when it has members, and the live list is
 * sorted whenever it is read. NUMBER_OF_WINDOWS is a property kept apart from the list.
 */
package oracle.dbtools.crest.model.scheduling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jakarta.json.JsonString;
import jakarta.json.JsonValue;

/**
 * Property model of a scheduler window group with the names of its member windows.
 */
public class SchedulerWindowGroup extends SchedulerObject {

    public static final String WINDOWS = "windows";

    /**
     * Member names are unique after trimming, but case-sensitive: "W1" and "w1" both stay.
     */
    private final List<String> windows = new ArrayList<String>();

    @Override
    public void initPropsList() {
        propsList.add(OWNER);
        propsList.add(WINDOW_GROUP_NAME);
        propsList.add(ENABLED);
        propsList.add(NUMBER_OF_WINDOWS);
        propsList.add(COMMENTS);
        // NUMBER_OF_WINDOWS is entered in excludeFromCompare, and getNumberOfWindows reads that
        // property rather than windows.size(), so the two can disagree.
        excludeFromCompare.put(NUMBER_OF_WINDOWS, NUMBER_OF_WINDOWS);
    }

    @Override
    public void initDataTypes() {
        dataTypes.put(OWNER, "VARCHAR2");
        dataTypes.put(WINDOW_GROUP_NAME, "VARCHAR2");
        dataTypes.put(ENABLED, "BOOLEAN");
        dataTypes.put(NUMBER_OF_WINDOWS, "NUMBER");
        dataTypes.put(COMMENTS, "VARCHAR2");
    }

    @Override
    public void initdefaults() {
        defaults.put(ENABLED, "FALSE");
    }

    @Override
    public String getName() {
        return getProperty(WINDOW_GROUP_NAME);
    }

    @Override
    public boolean isMinimumDefined() {
        return !isNullOrEmpty(WINDOW_GROUP_NAME);
    }

    /**
     * The NUMBER_OF_WINDOWS property; missing or non-numeric values give 0.
     */
    public int getNumberOfWindows() {
        String value = getProperty(NUMBER_OF_WINDOWS);
        if (value != null && !value.isEmpty()) {
            try {
                // " 3 " reads as 3, while "3.0" or "x" give 0.
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Adds a member window once; the name is trimmed.
     */
    public void addWindow(String name) {
        if (name != null) {
            String n = name.trim();
            // Example: adding "W1 ", "W1" and " " leaves one member, "W1"; contains compares the
            // exact trimmed text.
            if (!n.isEmpty() && !windows.contains(n)) {
                windows.add(n);
            }
        }
    }

    /**
     * Sorts the live list of member names and returns it.
     */
    public List<String> getSortedWindows() {
        // Sorts in place in natural String order, where uppercase letters come before lowercase
        // ones.
        Collections.sort(windows);
        return windows;
    }

    @Override
    public void addJSONValue(String collName, JsonValue value) {
        // Only JsonString values of the windows collection are taken; a number or object there, or
        // any other collection, goes to the base class.
        if (collName != null && WINDOWS.equalsIgnoreCase(collName) && value instanceof JsonString) {
            addWindow(((JsonString) value).getString());
            return;
        }
        super.addJSONValue(collName, value);
    }

    @Override
    public List<CollectionDescriptor> getCollectionDescriptors() {
        // An empty member list falls back to the base class's descriptors.
        if (windows.size() > 0) {
            List<CollectionDescriptor> list = new ArrayList<CollectionDescriptor>();
            CollectionDescriptor cd = new CollectionDescriptor();
            cd.name = WINDOWS;
            cd.coll = this::getSortedWindows;
            list.add(cd);
            return list;
        }
        return super.getCollectionDescriptors();
    }
}
