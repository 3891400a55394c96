/*
 * Gives builders that collect privileges by name into an insertion-ordered map, each one a
 * Privilege annotation instance made at run time. build() freezes a copy of that map into a
 * read-only set that iterates in the order names were first added.
 */
package oracle.dbtools.auth.privileges;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.plugin.api.di.Annotations;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.PrivilegeSet;
import oracle.dbtools.plugin.api.security.PrivilegeSets;
import oracle.dbtools.plugin.api.security.annotations.Privilege;

/**
 * Creates {@link PrivilegeSet}s whose privileges are {@link Privilege} annotation instances.
 */
@Provides
public class PrivilegeSetsProvider implements PrivilegeSets {

    @Inject
    public PrivilegeSetsProvider() {
    }

    @Override
    public PrivilegeSet.Builder builder() {
        return new Builder();
    }

    private static final class Builder implements PrivilegeSet.Builder {
        @Override
        public PrivilegeSet.Builder add(final String name, final String... roles) {
            // The roles varargs array is cloned, so later changes by the caller to an array it
            // passed do not alter the annotation.
            final Privilege privilege = Annotations.instance().create(Privilege.class)
                .property("name", name)
                .property("roles", roles.clone())
                .build();
            // Adding a name again replaces its privilege but keeps its first position: add(a),
            // add(b), then add(a, r) iterates a (with role r), then b.
            privileges.put(name, privilege);
            return this;
        }

        @Override
        public PrivilegeSet build() {
            // Copies the map so the built set is unaffected by later add calls on the same
            // builder, which stays usable.
            return new PrivilegeSetImpl(new LinkedHashMap<>(privileges));
        }

        private final Map<String, Privilege> privileges = new LinkedHashMap<>();
    }

    private static final class PrivilegeSetImpl implements PrivilegeSet {
        PrivilegeSetImpl(final Map<String, Privilege> privileges) {
            // A read-only view, so remove through iterator() throws UnsupportedOperationException.
            this.privileges = Collections.unmodifiableMap(privileges);
        }

        @Override
        public Iterator<Privilege> iterator() {
            return privileges.values().iterator();
        }

        @Override
        public Privilege privilege(final String name) {
            // Null for a name never added.
            return privileges.get(name);
        }

        @Override
        public String toString() {
            return privileges.values().toString();
        }

        private final Map<String, Privilege> privileges;
    }
}
