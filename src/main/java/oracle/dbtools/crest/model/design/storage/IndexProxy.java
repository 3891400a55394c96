package oracle.dbtools.crest.model.design.storage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.crest.model.design.ContainedObject;
import oracle.dbtools.crest.model.design.KeyObject;

/**
 * The storage properties of an index or key.
 */
public class IndexProxy extends RelationalObjectProxy {

    private boolean commentChanged = false;

    public IndexProxy(StorageDesign storageDesign) {
        super(storageDesign);
    }

    /**
     * The proxy of the key's table.
     */
    public TableProxy getTableProxy() {
        if (getObject() instanceof KeyObject) {
            KeyObject key = (KeyObject) getObject();
            // A key in no container has no table proxy. Otherwise the proxy is made on first
            // request.
            if (key.getContainerWithKeyObject() != null) {
                return (TableProxy) getStorageDesign().getTableProxySet().getProxy(key.getContainerWithKeyObject());
            }
        }
        return null;
    }

    /**
     * The proxies of the key's columns, in key order.
     */
    public ColumnProxy[] getColumnProxies() {
        List<ColumnProxy> list = new ArrayList<ColumnProxy>();
        if (getObject() instanceof KeyObject) {
            ProxySet set = getStorageDesign().getColumnProxySet();
            for (Iterator it = ((KeyObject) getObject()).getElementsCollection().iterator(); it.hasNext();) {
                ColumnProxy cp = (ColumnProxy) set.getProxy((ContainedObject) it.next());
                // Columns whose proxy cannot be made (object missing or of another class) are left
                // out, so the array can be shorter than the key.
                if (cp != null) {
                    list.add(cp);
                }
            }
        }
        // Empty, never null, when the object is not a key.
        return list.toArray(new ColumnProxy[list.size()]);
    }

    /**
     * True when the comment of the index was changed in a compare.
     */
    public boolean isCommentChanged() {
        return commentChanged;
    }

    @Override
    public String getObjectTypeName() {
        return "IndexProxy"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "IP"; //NOT !10n
    }
}
