/*
 * Gives Oracle9i an index storage class of its own; it adds nothing and is built through the
 * IndexProxyOracle constructor.
 */
package oracle.dbtools.crest.model.design.storage.oracle.v9i;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.IndexProxyOracle;

/**
 * Storage properties of an index on Oracle9i.
 */
public class IndexProxyOraclev9i extends IndexProxyOracle {

    public IndexProxyOraclev9i(StorageDesign storageDesign) {
        super(storageDesign);
    }
}
