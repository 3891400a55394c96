/*
 * Adds three string options of Oracle Database 11g to the 10g table proxy. Compression type can be
 * read and written; the two schema-allow options can only be set here.
 */
package oracle.dbtools.crest.model.design.storage.oracle.v11g;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.TableProxyOraclev10g;

/**
 * Storage properties of a table on Oracle Database 11g and later.
 */
public class TableProxyOraclev11g extends TableProxyOraclev10g {

    private String allowAnySchema = "";
    private String allowNonSchema = "";
    /**
     * All three start as empty strings and take any value without a check.
     */
    private String compressionType = "";

    public TableProxyOraclev11g(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public void setAllowAnySchema(String allowAnySchema) {
        this.allowAnySchema = allowAnySchema;
    }

    public void setAllowNonSchema(String allowNonSchema) {
        this.allowNonSchema = allowNonSchema;
    }

    public String getCompressionType() {
        return compressionType;
    }

    public void setCompressionType(String compressionType) {
        this.compressionType = compressionType;
    }
}
