/*
 * Holds the storage properties of a structured type within a storage design, adding its own type
 * name and id prefix to the relational proxy behaviour.
 */
package oracle.dbtools.crest.model.design.storage;

import oracle.dbtools.crest.model.design.datatypes.StructuredType;

/**
 * The storage properties of a structured type.
 */
public class StructuredTypeProxy extends RelationalObjectProxy {

    public StructuredTypeProxy(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public StructuredType getStructuredType() {
        // Returns null instead of failing when the proxied object is absent or is not a
        // StructuredType.
        return getObject() instanceof StructuredType ? (StructuredType) getObject() : null;
    }

    @Override
    public String getObjectTypeName() {
        return "StructuredTypeProxy"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "STP"; //NOT !10n
    }
}
