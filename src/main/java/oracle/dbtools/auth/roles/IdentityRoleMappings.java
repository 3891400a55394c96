/*
 * Maps authenticated roles to held roles unchanged: each role given is held as itself, kept in the
 * order first seen, with duplicates collapsed into one entry.
 */
package oracle.dbtools.auth.roles;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * {@link RoleMappings} that hold each role as authenticated.
 */
@Provides(RoleMappings.class)
public class IdentityRoleMappings implements RoleMappings {

    @Inject
    public IdentityRoleMappings() {
    }

    @Override
    public Set<String> map(final Iterable<String> roles) {
        final Set<String> mapped = new LinkedHashSet<>();
        for (final String role : roles) {
            mapped.add(role);
        }
        // Returned read-only, so callers cannot alter the result of the mapping.
        return Collections.unmodifiableSet(mapped);
    }
}
