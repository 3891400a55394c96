package oracle.dbtools.raptor.datatypes.metadata;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A stored procedure or function, standalone or in a package, with its signatures.
 */
public class ProgMetadata {

    /**
     * Names a stored procedure or function.
     */
    public static final class ProgIdentifier {

        /**
         * packageName is null for a standalone program. Any part may be null; equals and hashCode
         * accept nulls.
         */
        ProgIdentifier(String owner, String packageName, String name) {
            this.owner = owner;
            this.packageName = packageName;
            this.name = name;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ProgIdentifier)) {
                return false;
            }
            final ProgIdentifier other = (ProgIdentifier) obj;
            return Objects.equals(owner, other.owner) && Objects.equals(packageName, other.packageName)
                    && Objects.equals(name, other.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(owner, packageName, name);
        }

        @Override
        public String toString() {
            // For example OWNER.PKG.NAME, or OWNER.NAME for a standalone program.
            return owner + "." + (packageName == null ? "" : packageName + ".") + name;
        }

        private final String name;
        private final String owner;
        private final String packageName;
    }

    ProgMetadata(ProgIdentifier identifier) {
        this.identifier = identifier;
    }

    /**
     * @param overload the overload, null for a program that is not overloaded
     * @return the signature; when the program has one signature, that one whatever the overload
     *         asked; null if there is no such overload
     */
    public SigMetadata getSignature(Integer overload) {
        // The map allows a null key, so a program that is not overloaded is found under null. With
        // one signature, any overload asked falls back to it; with several, a missing one gives
        // null.
        final SigMetadata signature = signatures.get(overload);
        if (signature == null && signatures.size() == 1) {
            return signatures.values().iterator().next();
        }
        return signature;
    }

    /**
     * Made on first use, so signatures keep the order their first rows came in.
     */
    SigMetadata signature(Integer overload) {
        SigMetadata signature = signatures.get(overload);
        if (signature == null) {
            signature = new SigMetadata(overload);
            signatures.put(overload, signature);
        }
        return signature;
    }

    @Override
    public String toString() {
        return identifier + " " + signatures.values();
    }

    private final ProgIdentifier identifier;
    /**
     * Keyed by overload. The key is null for a program that is not overloaded.
     */
    private final Map<Integer, SigMetadata> signatures = new LinkedHashMap<>();
}
