package oracle.dbtools.crest.model.design.storage.oracle.v11g;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.ColumnProxyOraclev10g;

/**
 * Storage properties of a column on Oracle Database 11g and later, with encryption.
 */
public class ColumnProxyOraclev11g extends ColumnProxyOraclev10g {

    private String encrypt = "";
    private String encryptionAlgorithm = "";
    private String integrityAlgorithm = "";
    private String useSalt = "";

    public ColumnProxyOraclev11g(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public String getEncrypt() {
        return encrypt;
    }

    public void setEncrypt(String encrypt) {
        this.encrypt = encrypt;
    }

    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public void setEncryptionAlgorithm(String encryptionAlgorithm) {
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    public String getIntegrityAlgorithm() {
        return integrityAlgorithm;
    }

    public void setIntegrityAlgorithm(String integrityAlgorithm) {
        this.integrityAlgorithm = integrityAlgorithm;
    }

    public String getUseSalt() {
        return useSalt;
    }

    public void setUseSalt(String useSalt) {
        this.useSalt = useSalt;
    }
}
