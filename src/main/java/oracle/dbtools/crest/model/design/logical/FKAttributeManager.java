package oracle.dbtools.crest.model.design.logical;

/**
 * Keeps the FK attributes made by relations in step with the attributes they refer to.
 * Synchronization is off while a logical model loads.
 */
public class FKAttributeManager {

    /**
     * Static, so the flag applies to every logical model at once.
     */
    public static boolean CAN_SYNCHRONIZE = true;

    private FKAttributeManager() {
    }
}
