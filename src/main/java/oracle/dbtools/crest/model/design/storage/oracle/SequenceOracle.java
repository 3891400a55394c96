/*
 * Stores one sequence as its owning user plus seven option values, each kept as text with a getter
 * and setter. It also reports its type name and id prefix to the base class.
 */
package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * A sequence of an Oracle database.
 */
public class SequenceOracle extends AbstractStorageObjectOracle {

    /**
     * The owner reference, null until setUser is called.
     */
    private UserOracle user;
    /**
     * Numeric options are strings, so values beyond int or long range, or a negative increment
     * such as -1, are held as given with no parsing or range check here.
     */
    private String startWith = "";
    private String incrementBy = "";
    private String minValue = "";
    private String maxValue = "";
    private String cache = "";
    /**
     * Cycle and order are also free text rather than booleans, and each starts as an empty string.
     */
    private String cycle = "";
    private String order = "";

    public SequenceOracle(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public UserOracle getUser() {
        return user;
    }

    public void setUser(UserOracle user) {
        this.user = user;
    }

    public String getStartWith() {
        return startWith;
    }

    public void setStartWith(String startWith) {
        this.startWith = startWith;
    }

    public String getIncrementBy() {
        return incrementBy;
    }

    public void setIncrementBy(String incrementBy) {
        this.incrementBy = incrementBy;
    }

    public String getMinValue() {
        return minValue;
    }

    public void setMinValue(String minValue) {
        this.minValue = minValue;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(String maxValue) {
        this.maxValue = maxValue;
    }

    public String getCache() {
        return cache;
    }

    public void setCache(String cache) {
        this.cache = cache;
    }

    public String getCycle() {
        return cycle;
    }

    public void setCycle(String cycle) {
        this.cycle = cycle;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    @Override
    public String getObjectTypeName() {
        return "SequenceOracle"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "SEQ"; //NOT !10n
    }
}
