package oracle.dbtools.crest.model.design.storage;

import java.util.function.Function;

import oracle.dbtools.crest.model.ModelObject;
import oracle.dbtools.crest.model.design.DesignObject;

/**
 * The proxies of one kind of relational object in a storage design. A proxy is made the first
 * time it is asked for, when the relational object exists.
 */
public class ProxySet extends StorageObjectSet {

    private final Class relationalClass;
    private final Function<StorageDesign, ? extends RelationalObjectProxy> factory;

    public ProxySet(StorageDesign storageDesign, Class proxyClass, Class relationalClass,
            Function<StorageDesign, ? extends RelationalObjectProxy> factory) {
        this.relationalClass = relationalClass;
        this.factory = factory;
        setElementDescriptor(proxyClass);
        setDesign(storageDesign.getDesign());
        setStorageDesign(storageDesign);
    }

    /**
     * The proxy of the relational object with that id; made and added when the object exists and
     * has no proxy yet. Null when there is no such object.
     */
    public RelationalObjectProxy getProxy(String id) {
        // A null id finds nothing.
        if (id == null) {
            return null;
        }
        StorageObject existing = getStorageDesign().getStorageObject(id);
        // Only a proxy in this set counts. An object with the same id that is not in this set is
        // passed over, and a new proxy is made.
        if (existing instanceof RelationalObjectProxy && contains(existing)) {
            return (RelationalObjectProxy) existing;
        }
        DesignObject object = getStorageDesign().getRelationalObject(id);
        // The class check keeps an id of another kind of object (say a column's id in the table
        // set) from getting a proxy here.
        if (object == null || !relationalClass.isInstance(object)) {
            return null;
        }
        return createProxy(object);
    }

    public RelationalObjectProxy getProxy(DesignObject object) {
        return object == null ? null : getProxy(object.getObjectID());
    }

    /**
     * Makes the proxy of the object and adds it.
     */
    public RelationalObjectProxy createProxy(DesignObject object) {
        RelationalObjectProxy proxy = factory.apply(getStorageDesign());
        // setObject also gives the proxy the object's id, which is what getProxy finds it by
        // later.
        proxy.setObject(object);
        // Nothing here checks for an existing proxy, so calling this twice for one object adds
        // two. getProxy checks first.
        add(proxy);
        return proxy;
    }

    @Override
    protected ModelObject createNewElement() {
        return factory.apply(getStorageDesign());
    }

    @Override
    public Object[] getProtoTypeArray() {
        return new Object[0];
    }
}
