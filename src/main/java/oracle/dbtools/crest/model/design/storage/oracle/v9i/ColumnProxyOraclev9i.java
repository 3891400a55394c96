/*
 * Adds three XMLType storage settings to the Oracle column storage properties; each starts empty
 * and its setter replaces it as given, with no checking.
 */
package oracle.dbtools.crest.model.design.storage.oracle.v9i;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.ColumnProxyOracle;

/**
 * Storage properties of a column on Oracle9i, with XMLType storage.
 */
public class ColumnProxyOraclev9i extends ColumnProxyOracle {

    /**
     * This is an empty string, not null, until setStoreAs is called.
     */
    private String storeAs = "";
    private String xmlSchemaElement = "";
    private String xmlSchemaUrl = "";

    public ColumnProxyOraclev9i(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public void setStoreAs(String storeAs) {
        this.storeAs = storeAs;
    }

    public void setXmlSchemaElement(String xmlSchemaElement) {
        this.xmlSchemaElement = xmlSchemaElement;
    }

    public void setXmlSchemaUrl(String xmlSchemaUrl) {
        this.xmlSchemaUrl = xmlSchemaUrl;
    }
}
