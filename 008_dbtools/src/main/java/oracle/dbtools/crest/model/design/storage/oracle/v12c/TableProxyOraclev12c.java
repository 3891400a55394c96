package oracle.dbtools.crest.model.design.storage.oracle.v12c;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.TableProxyOraclev11g;

/**
 * Storage properties of a table on Oracle Database 12c and later, with the in-memory options.
 */
public class TableProxyOraclev12c extends TableProxyOraclev11g {

    private String inMemory = "";
    private String inMemoryCompression = "";
    private String inMemoryDistribute = "";
    private String inMemoryDuplicate = "";
    private String inMemoryPriority = "";

    public TableProxyOraclev12c(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public String getInMemory() {
        return inMemory;
    }

    public void setInMemory(String inMemory) {
        this.inMemory = inMemory;
    }

    public String getInMemoryCompression() {
        return inMemoryCompression;
    }

    public void setInMemoryCompression(String inMemoryCompression) {
        this.inMemoryCompression = inMemoryCompression;
    }

    public String getInMemoryDistribute() {
        return inMemoryDistribute;
    }

    public void setInMemoryDistribute(String inMemoryDistribute) {
        this.inMemoryDistribute = inMemoryDistribute;
    }

    public String getInMemoryDuplicate() {
        return inMemoryDuplicate;
    }

    public void setInMemoryDuplicate(String inMemoryDuplicate) {
        this.inMemoryDuplicate = inMemoryDuplicate;
    }

    public String getInMemoryPriority() {
        return inMemoryPriority;
    }

    public void setInMemoryPriority(String inMemoryPriority) {
        this.inMemoryPriority = inMemoryPriority;
    }
}
