/*
 * Adds the in-memory options of Oracle Database 12c to the 11g table proxy: column store,
 * compression, distribution, duplication and priority, each a string with a setter only.
 */
package oracle.dbtools.crest.model.design.storage.oracle.v12c;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.v11g.TableProxyOraclev11g;

/**
 * Storage properties of a table on Oracle Database 12c and later, with the in-memory options.
 */
public class TableProxyOraclev12c extends TableProxyOraclev11g {

    /**
     * All five start as empty strings and keep whatever is set, with no check between them.
     */
    private String inMemory = "";
    private String inMemoryCompression = "";
    private String inMemoryDistribute = "";
    private String inMemoryDuplicate = "";
    private String inMemoryPriority = "";

    public TableProxyOraclev12c(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public void setInMemory(String inMemory) {
        this.inMemory = inMemory;
    }

    public void setInMemoryCompression(String inMemoryCompression) {
        this.inMemoryCompression = inMemoryCompression;
    }

    public void setInMemoryDistribute(String inMemoryDistribute) {
        this.inMemoryDistribute = inMemoryDistribute;
    }

    public void setInMemoryDuplicate(String inMemoryDuplicate) {
        this.inMemoryDuplicate = inMemoryDuplicate;
    }

    public void setInMemoryPriority(String inMemoryPriority) {
        this.inMemoryPriority = inMemoryPriority;
    }
}
