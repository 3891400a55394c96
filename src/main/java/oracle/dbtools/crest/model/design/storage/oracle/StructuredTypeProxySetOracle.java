package oracle.dbtools.crest.model.design.storage.oracle;

import java.util.Iterator;
import java.util.function.Function;

import oracle.dbtools.crest.model.design.datatypes.StructuredType;
import oracle.dbtools.crest.model.design.storage.ProxySet;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.StructuredTypeProxy;

/**
 * The storage properties of the structured types used by a relational model.
 */
public class StructuredTypeProxySetOracle extends ProxySet {

    public StructuredTypeProxySetOracle(StorageDesignOracle sd) {
        // The cast gives the method reference its target type; each proxy is made with the storage
        // design as its only argument.
        super(sd, StructuredTypeProxy.class, StructuredType.class, (Function<StorageDesign, StructuredTypeProxy>) StructuredTypeProxy::new);
    }

    /**
     * The proxy of the structured type with that name and owner (schema), made when the type
     * exists; null otherwise.
     */
    public StructuredTypeProxy getByLongName(String name, String owner) {
        // Without a design there is no type set to search.
        if (getDesign() == null) {
            return null;
        }
        for (Iterator it = getDesign().getDataTypesDesign().getStructuredTypeSet().iterator(); it.hasNext();) {
            StructuredType st = (StructuredType) it.next();
            // A null or empty owner matches a type in any schema. Names and owners compare
            // ignoring case.
            boolean ownerMatches = owner == null || owner.isEmpty() || owner.equalsIgnoreCase(st.getSchema());
            if (st.getName().equalsIgnoreCase(name) && ownerMatches) {
                // The first match in the set's iteration order wins. A null name never matches.
                return (StructuredTypeProxy) getProxy(st);
            }
        }
        return null;
    }
}
