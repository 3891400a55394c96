/*
 * Adds the encryption options of Oracle Database 11g to the 10g column proxy: encrypt, encryption
 * and integrity algorithms, salt, and the two schema-allow options. All six are strings set
 * through plain setters with no checks, and none has a getter in this class.
 */
package oracle.dbtools.crest.model.design.storage.oracle.v11g;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.ColumnProxyOraclev10g;

/**
 * Storage properties of a column on Oracle Database 11g and later, with encryption.
 */
public class ColumnProxyOraclev11g extends ColumnProxyOraclev10g {

    /**
     * Each field starts as an empty string and keeps whatever a setter passes, null included.
     */
    private String encrypt = "";
    private String encryptionAlgorithm = "";
    private String integrityAlgorithm = "";
    private String useSalt = "";
    private String allowAnySchema = "";
    private String allowNonSchema = "";

    public ColumnProxyOraclev11g(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public void setEncrypt(String encrypt) {
        this.encrypt = encrypt;
    }

    public void setEncryptionAlgorithm(String encryptionAlgorithm) {
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    public void setIntegrityAlgorithm(String integrityAlgorithm) {
        this.integrityAlgorithm = integrityAlgorithm;
    }

    public void setUseSalt(String useSalt) {
        this.useSalt = useSalt;
    }

    public void setAllowAnySchema(String allowAnySchema) {
        this.allowAnySchema = allowAnySchema;
    }

    public void setAllowNonSchema(String allowNonSchema) {
        this.allowNonSchema = allowNonSchema;
    }
}
