/*
 * Abstract base for Oracle primary and unique key proxies. It keeps the constraint states
 * deferrable, enable, initially, rely and validate, a usingIndex setting, a reference to an
 * existing index, and that index's segment. As an IndexProxyOracle, it also carries all the index
 * storage settings.
 */
package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * Storage properties of a primary or unique key on an Oracle database: constraint states and the
 * index that enforces it.
 */
public abstract class KeyProxyOracle extends IndexProxyOracle {

    private String deferrable = "";
    private String enable = "";
    private String initially = "";
    private String rely = "";
    private String validate = "";
    private String usingIndex = "";
    /**
     * existingIndex and indexSegment are set independently of usingIndex; nothing in this class
     * links them.
     */
    private IndexProxyOracle existingIndex;
    private SegmentOracle indexSegment;

    /**
     * Protected, so only subclasses in this package or elsewhere can construct key proxies.
     */
    protected KeyProxyOracle(StorageDesign storageDesign) {
        super(storageDesign);
    }

    /**
     * Each setter stores its value unchecked, and this class has no matching getters.
     */
    public void setDeferrable(String deferrable) {
        this.deferrable = deferrable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public void setInitially(String initially) {
        this.initially = initially;
    }

    public void setRely(String rely) {
        this.rely = rely;
    }

    public void setValidate(String validate) {
        this.validate = validate;
    }

    public void setUsingIndex(String usingIndex) {
        this.usingIndex = usingIndex;
    }

    public void setExistingIndex(IndexProxyOracle existingIndex) {
        this.existingIndex = existingIndex;
    }

    public void setIndexSegment(SegmentOracle indexSegment) {
        this.indexSegment = indexSegment;
    }
}
