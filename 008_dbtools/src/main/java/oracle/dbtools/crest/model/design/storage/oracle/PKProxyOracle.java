package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * Storage properties of a primary key on an Oracle database: constraint states and the index that
 * enforces it.
 */
public class PKProxyOracle extends IndexProxyOracle {

    private String deferrable = "";
    private String enable = "";
    private String initially = "";
    private String rely = "";
    private String validate = "";
    private String usingIndex = "";
    private IndexProxyOracle existingIndex;
    private SegmentOracle indexSegment;

    public PKProxyOracle(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public String getDeferrable() {
        return deferrable;
    }

    public void setDeferrable(String deferrable) {
        this.deferrable = deferrable;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getInitially() {
        return initially;
    }

    public void setInitially(String initially) {
        this.initially = initially;
    }

    public String getRely() {
        return rely;
    }

    public void setRely(String rely) {
        this.rely = rely;
    }

    public String getValidate() {
        return validate;
    }

    public void setValidate(String validate) {
        this.validate = validate;
    }

    public String getUsingIndex() {
        return usingIndex;
    }

    public void setUsingIndex(String usingIndex) {
        this.usingIndex = usingIndex;
    }

    public IndexProxyOracle getExistingIndex() {
        return existingIndex;
    }

    public void setExistingIndex(IndexProxyOracle existingIndex) {
        this.existingIndex = existingIndex;
    }

    public SegmentOracle getIndexSegment() {
        return indexSegment;
    }

    public void setIndexSegment(SegmentOracle indexSegment) {
        this.indexSegment = indexSegment;
    }

    @Override
    public String getObjectTypeName() {
        return "PKProxyOracle"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "PKP"; //NOT !10n
    }
}
