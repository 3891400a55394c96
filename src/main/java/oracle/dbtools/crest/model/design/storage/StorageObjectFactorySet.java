/*
 * Builds a storage object set whose new elements come from a supplied function rather than a fixed
 * class. The constructor stores the factory and name prefix, then binds the set to a storage
 * design; createNewElement calls the factory with that design and attaches the result to it.
 */
package oracle.dbtools.crest.model.design.storage;

import java.util.function.Function;

import oracle.dbtools.crest.model.ModelObject;

/**
 * A storage design set whose new objects are made by a factory.
 */
public class StorageObjectFactorySet extends StorageObjectSet {

    private final Function<StorageDesign, ? extends StorageObject> factory;
    private final String namePrefix;

    public StorageObjectFactorySet(StorageDesign storageDesign, Class elementClass, String namePrefix,
            Function<StorageDesign, ? extends StorageObject> factory) {
        this.factory = factory;
        this.namePrefix = namePrefix;
        setElementDescriptor(elementClass);
        setDesign(storageDesign.getDesign());
        setStorageDesign(storageDesign);
    }

    @Override
    protected ModelObject createNewElement() {
        StorageObject object = factory.apply(getStorageDesign());
        // The design is set again on the new object, so it ends up attached whatever the factory
        // did with its argument.
        object.setStorageDesign(getStorageDesign());
        return object;
    }

    @Override
    public String getDefaultNamePrefix() {
        return namePrefix;
    }

    @Override
    public Object[] getProtoTypeArray() {
        // No prototypes are offered, because new elements come only from the factory.
        return new Object[0];
    }
}
